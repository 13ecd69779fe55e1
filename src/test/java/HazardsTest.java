import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Enemies, the arrest, the countdown and the ending.
public class HazardsTest {
    // The chaser runs at the player when he comes near and catches him: the room starts again.
    @Test
    public void anEnemyCatchesThePlayer() throws Exception {
        GameController game = Phone.warp(3);
        Phone.walkTo(game, 150, 72);
        // Across at y 72 first, then down into the chaser's reach.
        Phone.walkTo(game, 150, 160);
        // State 16 is the catch.
        Phone.waitFor(() -> Phone.player().state == 16, 5000);
        Phone.waitFor(() -> game.state == 0 && Phone.player().state == 0, 10000);
        assertEquals(3, game.currentRoom);
        // x 32 is where the restarted room places him.
        assertEquals(32, Phone.player().getX());
    }

    // The officer arrests the player: everything but the badge is taken, he is dizzy (counter 1)
    // in the cell; the jailer gives it back.
    @Test
    public void theArrestAndTheJailer() throws Exception {
        GameController game = Phone.menu();
        // Only the key card (20) and the badge (74) are carried. After the arrest the badge alone
        // is left and has moved up to slot 0.
        Phone.clearItems(game);
        game.primarySlots[0] = 20;
        game.primarySlots[1] = 74;
        // Not dizzy beforehand, so the counter afterwards comes from the arrest.
        game.setCounter(1, 0);
        game.setFlagValue(24, 13);
        game.setFlagValue(27, 13);
        Phone.warp(3);
        Phone.walkTo(game, 280, 84);
        Phone.walkTo(game, 304, 84);
        Phone.talk(game);
        // Room 33 with its text showing. The arrest and the way to the cell can take many seconds.
        Phone.waitFor(() -> game.currentRoom == 33 && game.state == 4, 20000);
        assertEquals(74, game.primarySlots[0]);
        assertFalse(game.hasItem(20));
        assertTrue(game.hasCounter(1));
        Phone.answer(game);
        // dizzy: the left arrow walks right, towards the jailer, wobbling on the way
        Phone.walkUntil(game, Phone.LEFT, () -> Phone.player().getX() >= 90);
        Phone.waitFor(() -> Sprite2.getInteractTarget() != null, 2000);
        // fire is bound to the one nearby from the next frame on
        Thread.sleep(300);
        Phone.talk(game);
        assertTrue(game.hasItem(20));
        assertFalse(game.hasCounter(1));
    }

    // The lever starts the countdown; when it runs out the time-out cutscene plays, the menu comes
    // back, and Play starts again in the control room with the visitor pass.
    @Test
    public void theCountdownRunsOut() throws Exception {
        GameController game = Phone.menu();
        // Counters 18 and 19 on open the light panel's doors, which the wait below shows as state
        // 59.
        game.setCounter(18, 1);
        game.setCounter(19, 1);
        game.setFlagValue(29, 13);
        // With no items, slot 0 after the restart can only hold the pass Play gives.
        Phone.clearItems(game);
        Phone.warp(64);
        Phone.waitFor(() -> Phone.actor(151).state == 59, 3000);
        Phone.walkTo(game, 288, 22);
        Phone.talk(game);
        assertTrue(game.countdownRunning);
        // The footnote shows the clock as a digit, two digits and more digits, colon separated.
        assertTrue(game.footnote.matches("\\d:\\d\\d:\\d+"));
        // Cut down to a single unit so the clock runs out within the five-second wait.
        game.countdown[0] = 0;
        game.countdown[1] = 0;
        game.countdown[2] = 1;
        Phone.waitFor(() -> game.state == 30 && game.cutsceneIndex == 3, 5000);
        Phone.menu();
        Phone.choose(game, game.menuStrings[2]);
        Phone.waitFor(() -> game.state == 0 && Phone.player().state == 0, 10000);
        assertEquals(64, game.currentRoom);
        assertFalse(game.countdownRunning);
        // Item 28 is the visitor pass the restart hands out.
        assertEquals(28, game.primarySlots[0]);
    }

    // With the alarm on the night guard lets the player pass; the door at the top of the hall is
    // the exit: with 35 stars or more the good ending plays, then the menu.
    @Test
    public void theExitPlaysTheEnding() throws Exception {
        GameController game = Phone.menu();
        game.setFlagValue(28, 13);
        // 40 is over the 35 stars the good ending needs.
        game.starCount = 40;
        // A running countdown is the alarm. Two in its first place leaves time to reach the door.
        game.countdown[0] = 2;
        game.countdownRunning = true;
        Phone.warp(0);
        Phone.walkTo(game, 80, 24);
        Phone.talk(game);
        // The night guard, actor 102, goes once spoken to.
        Phone.waitFor(() -> Phone.actor(102) == null, 5000);
        Phone.walkUntil(game, Phone.UP, () -> game.state != 0);
        Phone.waitFor(() -> game.state == 30 && game.cutsceneIndex == 2, 10000);
        Phone.menu();
        // Stopped so later tests do not start with the clock going.
        game.countdownRunning = false;
    }
}
