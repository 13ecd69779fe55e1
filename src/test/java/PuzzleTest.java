import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

// The sliding puzzle from Extras and in the story.
public class PuzzleTest {
    // Extras, Minigames: right and left browse the puzzles, a locked one offers no select; the
    // swap puzzle (mode 0) starts, and when the picture is whole the new record is announced and
    // kept, and the list comes back.
    @Test
    public void solvingFromExtrasKeepsTheRecord() throws Exception {
        GameController game = minigames();
        // A record of 0 makes any finishing time a new record.
        game.puzzleRecords[0] = 0;
        // Puzzle 1 is locked, so soft key 0 shows 2, no select.
        Phone.tap(game, Phone.RIGHT);
        assertEquals(1, game.puzzleIndex);
        assertEquals(2, game.getSoftkey(0));
        Phone.tap(game, Phone.LEFT);
        // Back on the open puzzle, soft key 0 is 0 and it can be selected.
        assertEquals(0, game.getSoftkey(0));
        Phone.tap(game, Phone.LEFT_SOFT);
        // In the swap puzzle fire then right swaps the cursor's tile with the last one.
        solve(game, Phone.FIRE, Phone.RIGHT);
        Phone.waitFor(() -> game.state == 4, 5000);
        assertEquals("Solved, and a new record!", Phone.text(game));
        Phone.answer(game);
        // State 72 is the puzzle list.
        Phone.waitFor(() -> game.state == 72, 5000);
        assertTrue(game.puzzleRecords[0] > 0);
    }

    // The puzzle's menu: the instructions of its mode, resume, quit, and with the cheats Solve.
    @Test
    public void thePuzzleMenu() throws Exception {
        GameController game = minigames();
        Phone.tap(game, Phone.LEFT_SOFT);
        Phone.waitFor(() -> game.state == 10, 3000);
        // From the puzzle, state 10, the left soft key opens its menu, kind 1.
        Phone.tap(game, Phone.LEFT_SOFT);
        Phone.waitFor(() -> game.state == 80 && game.menuKind == 1, 3000);
        // menuStrings[12] is Solve, shown because the warp in minigames turned the cheats on.
        assertTrue(Arrays.asList(game.menuItems).contains(game.menuStrings[12]));
        // menuStrings[10] shows the instructions (state 82) with the item's label as the tooltip.
        Phone.choose(game, game.menuStrings[10]);
        assertEquals(82, game.state);
        assertEquals(game.menuStrings[10], game.tooltip);
        // keys count once the text box has grown to its width
        Phone.waitFor(() -> Phone.read(GameScreen.class, "boxWidth", game).equals(Phone.read(GameScreen.class, "boxTargetWidth", game)), 3000);
        Phone.tap(game, Phone.LEFT_SOFT);
        // menuStrings[9] resumes the puzzle. menuStrings[11] below quits it to the list.
        Phone.choose(game, game.menuStrings[9]);
        assertEquals(10, game.state);
        Phone.tap(game, Phone.LEFT_SOFT);
        Phone.choose(game, game.menuStrings[11]);
        assertEquals(72, game.state);
    }

    // The machine in the office: its words, then fire opens its puzzle (mode 1) with the
    // instructions; solving it moves the machine's script on (room flag 2, then misc 19) and
    // unlocks the puzzle in Extras.
    @Test
    public void theStoryPuzzleUnlocksItInExtras() throws Exception {
        GameController game = Phone.menu();
        // Locked first, so the assertion shows the story unlocked it.
        game.unlocked[1] = false;
        // The room is set before the flag is cleared so the machine's script starts over in room
        // 2.
        game.currentRoom = 2;
        game.clearEvent(2);
        Phone.warp(2);
        Phone.walkTo(game, 120, 97);
        Phone.walkTo(game, 120, 125);
        Phone.walkTo(game, 150, 125);
        Phone.talk(game);
        // After the machine's words, the second fire opens the puzzle.
        Phone.tap(game, Phone.FIRE);
        Phone.waitFor(() -> game.state == 4, 10000);
        assertEquals("Put the picture back together before the time runs out.", Phone.text(game));
        Phone.answer(game);
        // In mode 1 a single left press makes the last move.
        solve(game, Phone.LEFT);
        Phone.waitFor(() -> game.state == 4, 5000);
        assertEquals("Solved! You can play it again from the Extras menu.", Phone.text(game));
        Phone.answer(game);
        assertTrue(game.unlocked[1]);
        assertTrue(game.isFlagSet(2));
    }

    // A game in progress with the cheats on, then the main menu, Extras, Minigames, the swap
    // puzzle unlocked.
    private static GameController minigames() throws Exception {
        // The warp starts a game and turns the cheats on before going back to the menu.
        Phone.warp(0);
        GameController game = Phone.menu();
        // The swap puzzle is open and puzzle 1 locked, so browsing meets one of each.
        game.unlocked[0] = true;
        game.unlocked[1] = false;
        Phone.choose(game, game.menuStrings[3]);
        Phone.choose(game, game.menuStrings[15]);
        assertEquals(72, game.state);
        assertEquals(0, game.puzzleIndex);
        return game;
    }

    // Once the board is shuffled, lays it out whole but for the last two tiles and the cursor on
    // the first of them; the keys then make the last move.
    private static void solve(GameController game, int... keys) throws Exception {
        // The shuffle must be over, or it would scramble the layout set below.
        Phone.waitFor(() -> game.state == 10 && (Integer) Phone.read(SlidingPuzzle.class, "shuffleLeft", null) == 0
                && (Integer) Phone.read(SlidingPuzzle.class, "delay", null) == 0, 10000);
        int[][] grid = (int[][]) Phone.read(SlidingPuzzle.class, "grid", null);
        for (int cell = 0; cell < 16; cell++) {
            // Row-major: cell 6 lands in row 1, column 2.
            grid[cell / 4][cell % 4] = cell;
        }
        // Tiles 14 and 15 are exchanged in the bottom row, the only cells out of place.
        grid[3][2] = 15;
        grid[3][3] = 14;
        for (String name : new String[] {"blankX", "homeX"}) {
            // Column 2 and, below, row 3 put the cursor on grid[3][2].
            Phone.field(SlidingPuzzle.class, name).set(null, 2);
        }
        for (String name : new String[] {"blankY", "homeY"}) {
            Phone.field(SlidingPuzzle.class, name).set(null, 3);
        }
        for (int key : keys) {
            Phone.tap(game, key);
        }
    }
}
