/*
 * Checks the start-up main menu, which every test reaches through Phone.menu(): the first start
 * shows the backdrop with Play first and sound setting 33, and no "More games" item. It also
 * checks that hideNotify moves the game to state 90 until a key returns it to state 80, and that
 * typing 1 3 7 9 adds a Cheats item.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartupTest {
    @Test
    public void firstStartReachesTheMainMenu() throws Exception {
        GameController game = Phone.menu();
        assertTrue(game.showBackdrop);
        assertEquals("Play", game.menuItems[0]);
        assertEquals(33, game.soundSetting);
        assertFalse(Arrays.asList(game.menuItems).contains("More games"));
    }

    // The phone hiding the game shows the pause screen; any other key brings the menu back.
    @Test
    public void hidingTheGamePausesIt() throws Exception {
        GameController game = Phone.menu();
        game.hideNotify();
        Phone.waitFor(() -> game.state == 90, 2000);
        Phone.press(game, Canvas.KEY_NUM0);
        Phone.waitFor(() -> game.state == 80 && game.inputMode == 1, 2000);
    }

    // 1 3 7 9 typed on the main menu adds the hidden Cheats item.
    @Test
    public void secretKeysShowTheCheats() throws Exception {
        GameController game = Phone.menu();
        // showExtras is cleared by reflection before the menu is built again, so the count taken
        // below is the one the secret keys must grow by exactly one.
        Phone.field(GameController.class, "showExtras").set(game, false);
        Phone.choose(game, game.menuStrings[4]);
        Phone.menu();
        int count = game.menuItems.length;
        Phone.press(game, Canvas.KEY_NUM1);
        Phone.press(game, Canvas.KEY_NUM3);
        Phone.press(game, Canvas.KEY_NUM7);
        Phone.press(game, Canvas.KEY_NUM9);
        Phone.waitFor(() -> game.menuItems.length == count + 1, 2000);
        // Cheats lands before the last existing item, not at the end: with count 5 the list grows
        // to 6 and Cheats sits at index 4.
        assertEquals("Cheats", game.menuItems[count - 1]);
    }
}
