import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {
    private static final int FIRE = -5;

    // First start: language menu, splashes, title (fire), sound question, loading, main menu.
    @Test
    public void firstStartReachesTheMainMenu() throws Exception {
        GameController game = Phone.game();
        Phone.waitFor(() -> game.state == 80 && game.menuKind == 10, 10000);
        assertEquals("Deutsch", game.menuItems[1]);
        Phone.press(game, FIRE);
        Phone.waitFor(() -> {
            if (game.state == 91) {
                Phone.press(game, FIRE);
            }
            return game.state == 80 && game.menuKind == 6;
        }, 15000);
        Phone.press(game, FIRE);
        Phone.waitFor(() -> game.state == 80 && game.menuKind == 0, 10000);
        assertTrue(game.showBackdrop);
        assertEquals("Play", game.menuItems[0]);
        assertEquals(33, game.scrollPos);
    }
}
