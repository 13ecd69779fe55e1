import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartupTest {
    private static final int FIRE = -5;

    // First start: language menu, splashes, title (fire), sound question, loading, main menu.
    static GameController mainMenu() throws Exception {
        GameController game = Phone.game();
        if (!game.showBackdrop) {
            Phone.waitFor(() -> game.state == 80 && game.menuKind == 10, 20000);
            assertEquals("Deutsch", game.menuItems[1]);
            Phone.press(game, FIRE);
            Phone.waitFor(() -> {
                if (game.state == 91) {
                    Phone.press(game, FIRE);
                }
                return game.state == 80 && game.menuKind == 6;
            }, 30000);
            Phone.press(game, FIRE);
        }
        Phone.waitFor(() -> game.state == 80 && game.menuKind == 0, 20000);
        return game;
    }

    @Test
    public void firstStartReachesTheMainMenu() throws Exception {
        GameController game = mainMenu();
        assertTrue(game.showBackdrop);
        assertEquals("Play", game.menuItems[0]);
        assertEquals(33, game.scrollPos);
        assertFalse(Arrays.asList(game.menuItems).contains("More games"));
    }

    // The phone hiding the game shows the pause screen; any other key brings the menu back.
    @Test
    public void hidingTheGamePausesIt() throws Exception {
        GameController game = mainMenu();
        game.hideNotify();
        Phone.waitFor(() -> game.state == 90, 2000);
        Phone.press(game, Canvas.KEY_NUM0);
        Phone.waitFor(() -> game.state == 80 && game.nextState == 1, 2000);
    }

    // 1 3 7 9 typed on the main menu adds the hidden Cheats item.
    @Test
    public void secretKeysShowTheCheats() throws Exception {
        GameController game = mainMenu();
        int count = game.menuItems.length;
        Phone.press(game, Canvas.KEY_NUM1);
        Phone.press(game, Canvas.KEY_NUM3);
        Phone.press(game, Canvas.KEY_NUM7);
        Phone.press(game, Canvas.KEY_NUM9);
        Phone.waitFor(() -> game.menuItems.length == count + 1, 2000);
        assertEquals("Cheats", game.menuItems[count - 1]);
    }
}
