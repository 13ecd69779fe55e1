import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Progress in the record store, Reset progress, and the hidden cheat menu.
public class SaveTest {
    // The first start made a record; the state the running game writes (here when the language is
    // chosen) is what the next game object reads when it starts.
    @Test
    public void theNextGameContinuesWhereThisOneWas() throws Exception {
        // The record has to exist before any progress is written, or the next game would have
        // nothing to read.
        assertNotNull(BaseCanvas.loadBytes(0));
        GameController game = someProgress(1);
        Phone.choose(game, game.menuStrings[6]);
        Phone.choose(game, game.menuStrings[20]);
        // Choosing the language is what writes the record here; without it the next controller
        // would read the older state.
        Phone.choose(game, "English");
        // A fresh controller, so every value below comes from the record and not from memory.
        GameController next = Phone.controller();
        assertEquals(1, next.currentRoom);
        assertEquals(23, next.primarySlots[0]);
        assertTrue(next.hasCounter(5));
        assertEquals(3, next.lifeCount);
        assertEquals(7, next.starCount);
        assertEquals(480, next.puzzleRecords[0]);
        // Flag 20, the sound setting and flag 1 are not set by someProgress, so they are compared
        // with the writer's values rather than fixed numbers.
        assertEquals(game.getFlagValue(20), next.getFlagValue(20));
        assertEquals(game.soundSetting, next.soundSetting);
        assertEquals(game.isFlagSet(1), next.isFlagSet(1));
    }

    // Reset progress (Options) clears items, counters, lives, stars and records; Play then starts
    // with the intro.
    @Test
    public void resetClearsTheProgress() throws Exception {
        GameController game = someProgress(2);
        Phone.reset();
        // Reset acts on this same object, so the old reference shows the cleared values.
        assertEquals(-1, game.primarySlots[0]);
        assertFalse(game.hasCounter(5));
        assertEquals(0, game.lifeCount);
        assertEquals(0, game.starCount);
        assertEquals(0, game.puzzleRecords[0]);
        assertFalse(game.unlocked[0]);
        assertEquals(0, game.currentRoom);
        Phone.choose(game, game.menuStrings[2]);
        assertEquals(30, game.state);
        Phone.menu();
    }

    // The cheat menu: left and right change a line's value; the music plays the chosen track, an
    // item is added (the line moves on to the next item not held), a counter is chosen (left stops
    // at the first) and toggled, and "max everything" fills lives, stars, progress and the puzzles.
    @Test
    public void theCheatMenu() throws Exception {
        GameController game = Phone.warp(0);
        // Items are cleared and counter 3 is turned off so that adding item 20 and toggling
        // counter 3 start from a known state.
        Phone.clearItems(game);
        game.setCounter(3, 0);
        Phone.menu();
        Phone.choose(game, game.menuStrings[7]);
        assertEquals(9, game.menuKind);
        Phone.tap(game, Phone.RIGHT);
        assertEquals("Music 1", game.menuItems[0]);
        Phone.tap(game, Phone.FIRE);
        assertEquals(1, Phone.read(BaseCanvas.class, "track", game));
        Phone.tap(game, Phone.DOWN);
        Phone.tap(game, Phone.DOWN);
        assertEquals("Item Key card", game.menuItems[2]);
        Phone.tap(game, Phone.FIRE);
        assertTrue(game.hasItem(20));
        // The line moves past the item just added to the next one not held.
        assertEquals("Item Coin", game.menuItems[2]);
        Phone.tap(game, Phone.DOWN);
        Phone.tap(game, Phone.LEFT);
        assertEquals("Switch 0: 0", game.menuItems[3]);
        // Three steps right from Switch 0 land on counter 3.
        for (int i = 0; i < 3; i++) {
            Phone.tap(game, Phone.RIGHT);
        }
        assertEquals("Switch 3: 0", game.menuItems[3]);
        Phone.tap(game, Phone.FIRE);
        assertTrue(game.hasCounter(3));
        assertEquals("Switch 3: 1", game.menuItems[3]);
        Phone.tap(game, Phone.DOWN);
        Phone.tap(game, Phone.FIRE);
        // Max everything closes the menu asynchronously, so the test waits up to 3000 ms for
        // menuKind 0.
        Phone.waitFor(() -> game.menuKind == 0, 3000);
        assertEquals(5, game.lifeCount);
        assertEquals(40, game.starCount);
        assertTrue(game.unlocked[0] && game.unlocked[1] && game.unlocked[2]);
        assertEquals(100, game.getBonusValue());
    }

    // The play time, counted up a minute at a time while the player walks, stops at 9:59.
    @Test
    public void thePlayTimeStopsAtItsMaximum() throws Exception {
        GameController game = Phone.warp(0);
        game.playTime = new int[] {9, 5, 9};
        // At 59 the next count finishes a minute; once saveCounter is back at 0 that step has run,
        // and the time must still read 9, 5, 9.
        Phone.field(GameController.class, "saveCounter").set(game, 59);
        Phone.waitFor(() -> (int) Phone.read(GameController.class, "saveCounter", game) == 0, 3000);
        assertArrayEquals(new int[] {9, 5, 9}, game.playTime);
    }

    // A game in that room with a screwdriver, counter 5 on, three extra lives, seven stars and a
    // puzzle won; returns at the main menu.
    private static GameController someProgress(int room) throws Exception {
        GameController game = Phone.warp(room);
        game.primarySlots[0] = 23;
        game.setCounter(5, 1);
        game.lifeCount = 3;
        game.starCount = 7;
        game.puzzleRecords[0] = 480;
        game.unlocked[0] = true;
        return Phone.menu();
    }
}
