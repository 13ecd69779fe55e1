import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// A new game, walking, escalators, holes, doors and the game menu, in the rooms of data/rooms.txt.
public class RoomsTest {
    // Play with no progress: both parts of the intro (skipped), room 0, the fall, the room's
    // first words with their portrait, then the player stands and the room's name shows.
    @Test
    public void newGameStartsWithTheIntroInTheHall() throws Exception {
        // No progress, so Play starts with the intro.
        GameController game = Phone.reset();
        Phone.choose(game, game.menuStrings[2]);
        // The intro has two parts. The first right soft key skips only the first.
        assertEquals(30, game.state);
        Phone.tap(game, Phone.RIGHT_SOFT);
        assertEquals(30, game.state);
        Phone.tap(game, Phone.RIGHT_SOFT);
        // State 5 is the player's fall into the hall.
        Phone.waitFor(() -> Phone.player() != null && Phone.player().state == 5, 10000);
        Phone.waitFor(() -> game.state == 4, 20000);
        Phone.talk(game);
        assertEquals(0, game.state);
        assertEquals(0, game.currentRoom);
        assertEquals(0, Phone.player().state);
        assertEquals("Hall", game.footnote);
    }

    // The arrows walk the player; walls stop him; the escalator carries him up and stops him
    // walking down against it.
    @Test
    public void walkingStopsAtWallsAndEscalatorsCarry() throws Exception {
        GameController game = Phone.warp(0);
        int x = Phone.player().getX();
        // Direction 2 is the one he faces after walking right.
        Phone.hold(game, Phone.RIGHT, 500);
        assertTrue(Phone.player().getX() > x);
        assertEquals(2, Phone.player().direction);
        // Two and a half seconds left is long enough to reach the wall, which stops him at x 10.
        Phone.hold(game, Phone.LEFT, 2500);
        assertEquals(10, Phone.player().getX());
        // The foot of the escalator. Up is then held just long enough to step on.
        Phone.walkTo(game, 144, 104);
        Phone.hold(game, Phone.UP, 400);
        int y = Phone.player().getY();
        Thread.sleep(500);
        // With no key held, the escalator lifts him more than 4 pixels in half a second.
        assertTrue(Phone.player().getY() < y - 4);
        y = Phone.player().getY();
        Phone.hold(game, Phone.DOWN, 500);
        // Walking down against the escalator does not take him lower.
        assertTrue(Phone.player().getY() <= y);
    }

    // The corridor is wider than the screen: the camera follows the player to the right.
    @Test
    public void cameraFollowsInAWideRoom() throws Exception {
        GameController game = Phone.warp(1);
        int camera = Sprite2.cameraX;
        // To the left end first, so the camera has its full way to go.
        Phone.walkTo(game, 32, 24);
        Phone.walkTo(game, 280, 24);
        assertTrue(Sprite2.cameraX > camera);
    }

    // Walking into the hole plays the fall and the room starts again at the door he came in by.
    @Test
    public void aHoleRestartsTheRoom() throws Exception {
        GameController game = doorToCorridor();
        // State 18 is the fall into the hole.
        Phone.walkUntil(game, Phone.RIGHT, () -> Phone.player().state == 18);
        Phone.waitFor(() -> game.state == 0 && Phone.player().state == 0, 15000);
        assertEquals(1, game.currentRoom);
        // Under x 40 is beside the corridor's left door, where he came in.
        assertTrue(Phone.player().getX() < 40);
    }

    // The hall's right door leads to the corridor, entering by its left door; and back.
    @Test
    public void doorsLeadToTheNextRoomAndBack() throws Exception {
        GameController game = doorToCorridor();
        assertEquals("Corridor", game.footnote);
        Phone.through(game, Phone.LEFT, 0);
        assertEquals("Hall", game.footnote);
        // Over x 150 is by the hall's right door.
        assertTrue(Phone.player().getX() > 150);
    }

    // The left soft key opens the menu; Play goes back to the room, the player where he stood.
    @Test
    public void gameMenuReturnsToTheRoom() throws Exception {
        GameController game = Phone.warp(0);
        // He moves away from where he was placed, so an unchanged x shows the menu kept his place.
        Phone.hold(game, Phone.RIGHT, 400);
        int x = Phone.player().getX();
        Phone.tap(game, Phone.LEFT_SOFT);
        Phone.waitFor(() -> game.state == 80 && game.menuKind == 0, 5000);
        Phone.choose(game, game.menuStrings[2]);
        Phone.waitFor(() -> game.state == 0, 5000);
        assertEquals(0, game.currentRoom);
        assertEquals(x, Phone.player().getX());
    }

    // Every room the warp offers loads the way the game loads a room: the player is placed.
    @Test
    public void everyRoomLoads() throws Exception {
        GameController game = Phone.menu();
        int room = game.currentRoom;
        int from = game.previousRoom;
        // Rooms 0 to 71, each loaded as if entered from nowhere (previousRoom -1).
        for (int r = 0; r < 72; r++) {
            game.currentRoom = r;
            game.previousRoom = -1;
            Phone.call(game, "reloadMap");
            assertNotNull("room " + r, Phone.player());
        }
        // The room and the one before it are restored so later tests find the game as it was.
        game.currentRoom = room;
        game.previousRoom = from;
        Phone.call(game, "reloadMap");
    }

    private static GameController doorToCorridor() throws Exception {
        GameController game = Phone.warp(0);
        // At y 72 he faces the hall's right door.
        Phone.walkTo(game, 170, 72);
        Phone.through(game, Phone.RIGHT, 1);
        assertTrue(Phone.player().getX() < 40);
        return game;
    }
}
