import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Lasers and their switch, the light panel, the platform and the lift.
public class DevicesTest {
    // The guard starts his round once counter 0 is on. The switch turns the lasers off: the beam
    // goes, and it stays gone when the player comes back (room flag 2).
    @Test
    public void theSwitchTurnsTheLasersOff() throws Exception {
        GameController game = Phone.menu();
        // Counter 0 off holds the guard back, so his state 50 can be checked before his round
        // starts.
        game.setCounter(0, 0);
        // The room is set before the flag is cleared, here and in the other tests, so that flag 2
        // is room 4's and the lasers are on again.
        game.currentRoom = 4;
        game.clearEvent(2);
        Phone.warp(4);
        // Actor -2 is the beam and must be there before the switch.
        assertNotNull(Phone.actor(-2));
        assertEquals(50, Phone.actor(12).state);
        game.setCounter(0, 1);
        // Turning counter 0 on moves the guard from 50 to 54, the start of his round.
        Phone.waitFor(() -> Phone.actor(12).state == 54, 2000);
        Phone.walkTo(game, 32, 183);
        Phone.walkTo(game, 220, 183);
        Phone.tap(game, Phone.FIRE);
        // Fire sets the flag at once. The beam then takes up to six seconds to go.
        assertTrue(game.isFlagSet(2));
        Phone.waitFor(() -> Phone.actor(-2) == null, 6000);
        // Re-entering the room checks that the flag keeps the beam away.
        Phone.warp(4);
        assertNull(Phone.actor(-2));
    }

    // The doors say they are locked; switches 2 and 3 light all nine lights of the panel: room
    // flag 4 opens the doors.
    @Test
    public void theLightPanelOpensTheDoors() throws Exception {
        GameController game = Phone.menu();
        // Counters 16 to 19 are zeroed so the panel starts unlit and the doors (actor 151) stand
        // at 58, closed. The countdown test sets 18 and 19 to find them at 59.
        for (int counter = 16; counter < 20; counter++) {
            game.setCounter(counter, 0);
        }
        game.currentRoom = 64;
        game.clearEvent(4);
        Phone.warp(64);
        assertTrue(Sprite2.hasLightPanel);
        assertEquals(58, Phone.actor(151).state);
        Phone.walkTo(game, 272, 62);
        Phone.tap(game, Phone.FIRE);
        Phone.waitFor(() -> "Locked. The light panel opens it.".equals(Phone.text(game)), 3000);
        Phone.answer(game);
        // walkTo moves across first, so the player drops to y 100 to cross, then goes up to the
        // switch at 184, 76.
        Phone.walkTo(game, 272, 100);
        Phone.walkTo(game, 184, 76);
        Phone.tap(game, Phone.FIRE);
        Phone.walkTo(game, 208, 76);
        Phone.tap(game, Phone.FIRE);
        // The flag and the door state 59 may come a few frames after the second switch.
        Phone.waitFor(() -> game.isFlagSet(4) && Phone.actor(151).state == 59, 3000);
    }

    // The platform carries the player across the holes.
    @Test
    public void thePlatformCarriesThePlayer() throws Exception {
        GameController game = Phone.warp(6);
        Phone.walkTo(game, 40, 24);
        // The player steps on only when the platform stands at x 86 beside him, and off once it
        // has reached 170.
        Phone.waitFor(() -> Phone.actor(148).getX() == 86, 10000);
        Phone.walkUntil(game, Phone.RIGHT, () -> Phone.player().getX() >= 72);
        Phone.waitFor(() -> Phone.actor(148).getX() == 170, 10000);
        Phone.walkUntil(game, Phone.RIGHT, () -> Phone.player().getX() >= 200);
        // Lets the last step finish before his place is checked.
        Thread.sleep(300);
        assertTrue(Phone.player().getX() > 192);
        assertEquals(6, game.currentRoom);
        // Below 14 means he is neither caught (16) nor falling (18).
        assertTrue(Phone.player().state < 14);
    }

    // Walking into the lift opens it; fire takes the player to the floor it names, where he steps
    // out of that room's lift.
    @Test
    public void theLiftTakesThePlayerUp() throws Exception {
        GameController game = Phone.warp(7);
        Phone.walkTo(game, 96, 100);
        // He walks up until the lift, actor 145, is what fire would act on.
        Phone.walkUntil(game, Phone.UP, () -> Sprite2.getInteractTarget() != null && Sprite2.getInteractTarget().actorIndex == 145);
        // Fire is bound to the one nearby only from the next frame on.
        Thread.sleep(300);
        Phone.tap(game, Phone.FIRE);
        // State 6 is the lift's ride. The text follows within it.
        Phone.waitFor(() -> game.state == 6, 5000);
        Phone.waitFor(() -> "Going to the first floor...".equals(Phone.text(game)), 3000);
        Phone.waitFor(() -> game.currentRoom == 10 && game.state == 0 && Phone.player().state == 0, 10000);
        assertEquals(2, game.floor);
        // He keeps x 96 because he leaves by the lift at the same place in the new room.
        assertEquals(96, Phone.player().getX());
    }
}
