import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

// Talking, taking, the inventory and giving, through the actors of data/actors.txt.
public class ActorsTest {
    // The janitor talks, hands over a coin and moves on in his script, and he remembers where
    // he got to when the player comes back.
    @Test
    public void talkingMovesTheScriptOn() throws Exception {
        GameController game = Phone.newGame();
        Phone.walkTo(game, 48, 66);
        assertEquals(1, Sprite2.getInteractTarget().opcode);
        Phone.tap(game, Phone.FIRE);
        Phone.waitFor(() -> game.state == 4, 3000);
        Phone.answer(game);
        assertTrue(game.loadCutsceneImage(21));
        assertTrue(game.hasCounter(0));
        Phone.walkTo(game, 170, 72);
        Phone.through(game, Phone.RIGHT, 1);
        Phone.through(game, Phone.LEFT, 0);
        Phone.walkTo(game, 170, 110);
        Phone.walkTo(game, 48, 110);
        Phone.walkTo(game, 48, 66);
        Phone.tap(game, Phone.FIRE);
        Phone.waitFor(() -> game.state == 4, 3000);
        assertEquals("The corridor is to the right. Mind the hole in the floor.", Phone.text(game));
        Phone.answer(game);
    }

    // The key card is taken with fire, shows its name, and is not in the corridor again once the
    // player has left it and come back.
    @Test
    public void aTakenItemStaysGone() throws Exception {
        clearItems(Phone.menu());
        GameController game = Phone.warp(1);
        Phone.walkTo(game, 96, 72);
        Phone.walkTo(game, 96, 108);
        assertEquals(20, Sprite2.getInteractTarget().opcode);
        Phone.tap(game, Phone.FIRE);
        Phone.waitFor(() -> game.state == 3, 3000);
        assertEquals("You take: Key card", Phone.text(game));
        Phone.answer(game);
        assertEquals(20, game.secondarySlots[0]);
        Phone.walkTo(game, 96, 72);
        Phone.walkTo(game, 16, 72);
        Phone.through(game, Phone.LEFT, 0);
        Phone.through(game, Phone.RIGHT, 1);
        assertEquals(20, game.primarySlots[0]);
        assertNull(Phone.actor(20));
    }

    // A star counts in the statistics instead of the inventory and stays gone.
    @Test
    public void aStarCountsAndStaysGone() throws Exception {
        GameController game = Phone.warp(0);
        if (Phone.actor(75) == null) {
            game.clearEvent(8);
            Phone.warp(0);
        }
        int stars = game.ammoCount;
        Phone.walkTo(game, 170, 110);
        Phone.talk(game);
        assertEquals(stars + 1, game.ammoCount);
        assertFalse(game.loadCutsceneImage(75));
        Phone.warp(0);
        assertNull(Phone.actor(75));
    }

    // Thirteen items: the grid shows three rows of four, the fourth row scrolls into view; back
    // closes it.
    @Test
    public void theInventoryPagesBeyondTwelveItems() throws Exception {
        GameController game = Phone.warp(0);
        int[] items = {20, 21, 22, 23, 28, 74, 76, 77, 78, 80, 83, 84, 85};
        clearItems(game);
        System.arraycopy(items, 0, game.primarySlots, 0, items.length);
        Thread.sleep(300);
        Phone.tap(game, Phone.FIRE);
        assertEquals(1, game.state);
        assertEquals("A plastic card with a magnetic stripe.", Phone.text(game));
        for (int i = 0; i < 3; i++) {
            Phone.tap(game, Phone.DOWN);
        }
        assertEquals(12, game.selectedSlot);
        assertTrue((Integer) Phone.field(GameScreen.class, "pageStart").get(game) > 0);
        assertEquals("A blue tile for a board.", Phone.text(game));
        Phone.tap(game, Phone.LEFT_SOFT);
        assertEquals(0, game.state);
    }

    // The clerk wants the key card: with nothing to give he is told so, a coin is refused, the key
    // card is used (and kept) and his script goes on: a screwdriver, an extra life.
    @Test
    public void givingTheRightItemMovesTheScriptOn() throws Exception {
        GameController game = Phone.menu();
        clearItems(game);
        game.setFlagValue(21, 13);
        Phone.warp(2);
        Phone.walkTo(game, 40, 50);
        Phone.tap(game, Phone.FIRE);
        Phone.waitFor(() -> game.state == 3, 3000);
        assertEquals("You have nothing to offer.", Phone.text(game));
        Phone.answer(game);
        game.primarySlots[0] = 21;
        assertEquals("That is not my key card.", offer(game, 0));
        Phone.answer(game);
        game.primarySlots[1] = 20;
        int lives = game.lifeCount;
        offer(game, 1);
        Phone.answer(game);
        assertTrue(game.loadCutsceneImage(20));
        assertTrue(game.loadCutsceneImage(23));
        assertEquals(lives + 1, game.lifeCount);
    }

    // The collector takes three photos one by one, answers each, knows a photo he has seen, and
    // rewards a set of three photos of the building (counter 2).
    @Test
    public void theCollectorTakesPhotosOneByOne() throws Exception {
        GameController game = Phone.menu();
        clearItems(game);
        game.setFlagValue(26, 13);
        for (int counter : new int[] {2, 8, 9, 10, 11}) {
            game.setCounter(counter, 0);
        }
        System.arraycopy(new int[] {76, 77, 78}, 0, game.primarySlots, 0, 3);
        Phone.warp(2);
        int lives = game.lifeCount;
        Phone.walkTo(game, 96, 38);
        Phone.talk(game);
        assertEquals("What a view! Keep it, I only wanted to see it.", offer(game, 0));
        assertEquals("You showed me that one already.", offer(game, 0));
        assertEquals("What a view! Keep it, I only wanted to see it.", offer(game, 1));
        offer(game, 2);
        Phone.answer(game);
        assertTrue(Arrays.asList(76, 77).contains(game.primarySlots[0]));
        assertFalse(game.loadCutsceneImage(78));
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
        assertEquals(13, game.getFlagValue(23));
        game.setCounter(5, 1);
        Phone.talk(game);
        assertTrue(game.loadCutsceneImage(87));
    }

    // Offers the item in that inventory slot to whoever asked and returns the answer.
    private static String offer(GameController game, int slot) throws Exception {
        if (game.state == 0) {
            Phone.tap(game, Phone.FIRE);
        }
        Phone.waitFor(() -> game.state == 1, 3000);
        for (int i = 0; i < slot; i++) {
            Phone.tap(game, Phone.RIGHT);
        }
        Phone.tap(game, Phone.FIRE);
        Phone.waitFor(() -> game.state != 1 && game.state != 2, 5000);
        String answer = Phone.text(game);
        while (game.state == 4) {
            Phone.tap(game, Phone.FIRE);
        }
        return answer;
    }

    private static void clearItems(GameController game) {
        Arrays.fill(game.primarySlots, -1);
        Arrays.fill(game.secondarySlots, -1);
    }
}
