import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

// Talking and giving, through the actors of data/actors.txt.
public class ActorsTest {
    // The janitor talks, hands over a coin and moves on in his script, and he remembers where
    // he got to when the player comes back.
    @Test
    public void talkingMovesTheScriptOn() throws Exception {
        GameController game = Phone.newGame();
        // From this spot the janitor, actor 1, is the one in reach.
        Phone.walkTo(game, 48, 66);
        assertEquals(1, Sprite2.getInteractTarget().actorIndex);
        Phone.tap(game, Phone.FIRE);
        Phone.waitFor(() -> game.state == 4, 3000);
        Phone.answer(game);
        assertTrue(game.hasItem(21));
        assertTrue(game.hasCounter(0));
        // Leaves the room to the right and returns through the left, so the janitor's script
        // position must outlast the room change.
        Phone.walkTo(game, 170, 72);
        Phone.through(game, Phone.RIGHT, 1);
        Phone.through(game, Phone.LEFT, 0);
        Phone.walkTo(game, 170, 110);
        Phone.walkTo(game, 48, 110);
        Phone.walkTo(game, 48, 66);
        Phone.tap(game, Phone.FIRE);
        Phone.waitFor(() -> game.state == 4, 3000);
        // The second talk gives his next line, not the coin again.
        assertEquals("The corridor is to the right. Mind the hole in the floor.", Phone.text(game));
        Phone.answer(game);
    }

    // The clerk wants the key card: with nothing to give he is told so, a coin is refused, the key
    // card is used (and kept) and his script goes on: a screwdriver, an extra life.
    @Test
    public void givingTheRightItemMovesTheScriptOn() throws Exception {
        GameController game = Phone.menu();
        Phone.clearItems(game);
        game.setFlagValue(21, 13);
        Phone.warp(2);
        Phone.walkTo(game, 40, 50);
        Phone.tap(game, Phone.FIRE);
        Phone.waitFor(() -> game.state == 3, 3000);
        assertEquals("You have nothing to offer.", Phone.text(game));
        Phone.answer(game);
        // Item 21 is the coin the janitor gives, which the clerk refuses.
        game.primarySlots[0] = 21;
        assertEquals("That is not my key card.", offer(game, 0));
        // Item 20 is the key card. It is still held after use, alongside item 23 from him.
        game.primarySlots[1] = 20;
        int lives = game.lifeCount;
        offer(game, 1);
        assertTrue(game.hasItem(20));
        assertTrue(game.hasItem(23));
        assertEquals(lives + 1, game.lifeCount);
    }

    // The collector takes three photos one by one, answers each, knows a photo he has seen, and
    // rewards a set of three photos of the building (counter 2).
    @Test
    public void theCollectorTakesPhotosOneByOne() throws Exception {
        GameController game = Phone.menu();
        Phone.clearItems(game);
        game.setFlagValue(26, 13);
        // Counters start from zero so only these three photos count towards the set.
        for (int counter : new int[] {2, 8, 9, 10, 11}) {
            game.setCounter(counter, 0);
        }
        System.arraycopy(new int[] {76, 77, 78}, 0, game.primarySlots, 0, 3);
        Phone.warp(2);
        int lives = game.lifeCount;
        Phone.walkTo(game, 96, 38);
        Phone.talk(game);
        assertEquals("What a view! Keep it, I only wanted to see it.", offer(game, 0));
        // The same slot still holds the photo he handed back, so he recognises it.
        assertEquals("You showed me that one already.", offer(game, 0));
        assertEquals("What a view! Keep it, I only wanted to see it.", offer(game, 1));
        offer(game, 2);
        // After the third photo, 78 is gone and slot 0 holds one of the other two.
        assertTrue(Arrays.asList(76, 77).contains(game.primarySlots[0]));
        assertFalse(game.hasItem(78));
        assertEquals(lives + 1, game.lifeCount);
    }

    // The electrician checks the power (counter 5): without it he says so and starts over; with it
    // his script goes on and he hands over a tile.
    @Test
    public void aCounterCheckFailsUntilTheCounterIsOn() throws Exception {
        GameController game = Phone.menu();
        game.setCounter(5, 0);
        game.setFlagValue(23, 13);
        Phone.warp(10);
        Phone.walkTo(game, 96, 120);
        Phone.walkTo(game, 40, 120);
        Phone.tap(game, Phone.FIRE);
        Phone.waitFor(() -> game.state == 4, 3000);
        assertEquals("The power is off. I can't work in the dark.", Phone.text(game));
        Phone.answer(game);
        // The failed check leaves his script value at 13, so talking again repeats the check.
        assertEquals(13, game.getFlagValue(23));
        game.setCounter(5, 1);
        Phone.talk(game);
        assertTrue(game.hasItem(87));
    }

    // Offers the item in that inventory slot to whoever asked and returns the answer, then
    // continues the texts that follow.
    private static String offer(GameController game, int slot) throws Exception {
        if (game.state == 0) {
            Phone.tap(game, Phone.FIRE);
        }
        Phone.waitFor(() -> game.state == 1, 3000);
        // Each RIGHT moves the choice one inventory slot along.
        for (int i = 0; i < slot; i++) {
            Phone.tap(game, Phone.RIGHT);
        }
        Phone.tap(game, Phone.FIRE);
        // The answer may arrive in either state 3 or 4.
        Phone.waitFor(() -> game.state == 3 || game.state == 4, 5000);
        String answer = Phone.text(game);
        Phone.answer(game);
        return answer;
    }

}
