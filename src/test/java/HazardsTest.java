import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

// Enemies, lasers, the light panel, platforms, the lift, the arrest, the countdown and the ending.
public class HazardsTest {
    // The chaser runs at the player when he comes near and catches him: the room starts again.
    @Test
    public void anEnemyCatchesThePlayer() throws Exception {
        GameController game = Phone.warp(3);
        Phone.walkTo(game, 150, 72);
        Phone.walkTo(game, 150, 160);
        Phone.waitFor(() -> Phone.player().state == 16, 5000);
        Phone.waitFor(() -> game.state == 0 && Phone.player().state == 0, 10000);
        assertEquals(3, game.lastEvent);
        assertEquals(32, Phone.player().getX());
    }

    // The guard starts his round once counter 0 is on. The switch turns the lasers off: the beam
    // goes, and it stays gone when the player comes back (room flag 2).
    @Test
    public void theSwitchTurnsTheLasersOff() throws Exception {
        GameController game = Phone.menu();
        game.setCounter(0, 0);
        game.lastEvent = 4;
        game.clearEvent(2);
        Phone.warp(4);
        assertNotNull(Phone.actor(-2));
        assertEquals(50, Phone.actor(12).state);
        game.setCounter(0, 1);
        Phone.waitFor(() -> Phone.actor(12).state == 54, 2000);
        Phone.walkTo(game, 32, 183);
        Phone.walkTo(game, 220, 183);
        Phone.tap(game, Phone.FIRE);
        assertTrue(game.isFlagSet(2));
        Phone.waitFor(() -> Phone.actor(-2) == null, 6000);
        Phone.warp(4);
        assertNull(Phone.actor(-2));
    }

    // Switches 2 and 3 light all nine lights of the panel: room flag 4 opens the doors.
    @Test
    public void theLightPanelOpensTheDoors() throws Exception {
        GameController game = Phone.menu();
        for (int counter = 16; counter < 20; counter++) {
            game.setCounter(counter, 0);
        }
        game.lastEvent = 64;
        game.clearEvent(4);
        Phone.warp(64);
        assertTrue(Sprite2.sceneDirty);
        assertEquals(58, Phone.actor(151).state);
        Phone.walkTo(game, 184, 76);
        Phone.tap(game, Phone.FIRE);
        Phone.walkTo(game, 208, 76);
        Phone.tap(game, Phone.FIRE);
        Phone.waitFor(() -> game.isFlagSet(4) && Phone.actor(151).state == 59, 3000);
    }

    // The platform carries the player across the holes.
    @Test
    public void thePlatformCarriesThePlayer() throws Exception {
        GameController game = Phone.warp(6);
        Phone.walkTo(game, 40, 24);
        Phone.waitFor(() -> Phone.actor(148).getX() == 86, 10000);
        Phone.hold(game, Phone.RIGHT, 700);
        Phone.waitFor(() -> Phone.actor(148).getX() == 170, 10000);
        Phone.hold(game, Phone.RIGHT, 800);
        Thread.sleep(300);
        assertTrue(Phone.player().getX() > 192);
        assertEquals(6, game.lastEvent);
        assertTrue(Phone.player().state < 14);
    }

    // Walking into the lift opens it; fire takes the player to the floor it names, where he steps
    // out of that room's lift.
    @Test
    public void theLiftTakesThePlayerUp() throws Exception {
        GameController game = Phone.warp(7);
        Phone.walkTo(game, 96, 100);
        Phone.hold(game, Phone.UP, 1600);
        Phone.waitFor(() -> Sprite2.getInteractTarget() != null && Sprite2.getInteractTarget().opcode == 145, 3000);
        Phone.tap(game, Phone.FIRE);
        Phone.waitFor(() -> game.state == 6, 5000);
        Phone.waitFor(() -> "Going to the first floor...".equals(Phone.text(game)), 3000);
        Phone.waitFor(() -> game.lastEvent == 10 && game.state == 0 && Phone.player().state == 0, 10000);
        assertEquals(2, game.selection);
        assertEquals(96, Phone.player().getX());
    }

    // The officer arrests the player: everything but the badge is taken, he is dizzy (counter 1)
    // in the cell; the jailer gives it back.
    @Test
    public void theArrestAndTheJailer() throws Exception {
        GameController game = Phone.menu();
        Arrays.fill(game.primarySlots, -1);
        game.primarySlots[0] = 20;
        game.primarySlots[1] = 74;
        game.setCounter(1, 0);
        game.setFlagValue(24, 13);
        game.setFlagValue(27, 13);
        Phone.warp(3);
        Phone.walkTo(game, 280, 84);
        Phone.walkTo(game, 304, 84);
        Phone.talk(game);
        Phone.waitFor(() -> game.lastEvent == 33 && game.state == 4, 20000);
        assertEquals(74, game.primarySlots[0]);
        assertFalse(game.loadCutsceneImage(20));
        assertTrue(game.hasCounter(1));
        Phone.answer(game);
        Phone.walkTo(game, 96, 56);
        Phone.walkTo(game, 96, 50);
        Phone.talk(game);
        assertTrue(game.loadCutsceneImage(20));
        assertFalse(game.hasCounter(1));
    }

    // The lever starts the countdown; when it runs out the time-out cutscene plays, the menu comes
    // back, and Play starts again in the control room with the visitor pass.
    @Test
    public void theCountdownRunsOut() throws Exception {
        GameController game = Phone.menu();
        game.setCounter(18, 1);
        game.setCounter(19, 1);
        game.setFlagValue(29, 13);
        Arrays.fill(game.primarySlots, -1);
        Phone.warp(64);
        Phone.waitFor(() -> Phone.actor(151).state == 59, 3000);
        Phone.walkTo(game, 245, 160);
        Phone.walkTo(game, 245, 182);
        Phone.walkTo(game, 224, 182);
        Phone.talk(game);
        assertTrue(game.dirty);
        assertTrue(game.footnote.matches("\\d:\\d\\d:\\d+"));
        game.slotCounts[0] = 0;
        game.slotCounts[1] = 0;
        game.slotCounts[2] = 1;
        Phone.waitFor(() -> game.state == 30 && game.cutsceneIndex == 3, 5000);
        Phone.menu();
        Phone.choose(game, game.menuStrings[2]);
        Phone.waitFor(() -> game.state == 0 && Phone.player().state == 0, 10000);
        assertEquals(64, game.lastEvent);
        assertFalse(game.dirty);
        assertEquals(28, game.primarySlots[0]);
    }

    // With the alarm on the night guard lets the player pass; the door at the top of the hall is
    // the exit: with 35 stars or more the good ending plays, then the menu.
    @Test
    public void theExitPlaysTheEnding() throws Exception {
        GameController game = Phone.menu();
        game.setFlagValue(28, 13);
        game.ammoCount = 40;
        game.slotCounts[0] = 2;
        game.dirty = true;
        Phone.warp(0);
        Phone.walkTo(game, 80, 24);
        Phone.talk(game);
        Phone.waitFor(() -> Phone.actor(102) == null, 5000);
        Phone.hold(game, Phone.UP, 800);
        Phone.waitFor(() -> game.state == 30 && game.cutsceneIndex == 2, 10000);
        Phone.menu();
        game.dirty = false;
    }
}
