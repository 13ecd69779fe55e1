import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

// Runs on a phone started with Catalog.jad (the pom's second surefire execution).
public class CatalogTest {
    // With UNITYGAMECATALOGURL the main menu offers More games; choosing it hands the address
    // to the phone and ends the game.
    @Test
    public void moreGamesHandsTheAddressToThePhone() throws Exception {
        List<String> requests = new ArrayList<>();
        Message.addListener((level, title, text, error) -> requests.add(text));
        GameController game = Phone.mainMenu();
        Main midlet = Phone.midlet();
        int item = Arrays.asList(game.menuItems).indexOf("More games");
        assertTrue(item > 0);
        for (int i = 0; i < item; i++) {
            Phone.press(game, Phone.DOWN);
        }
        Phone.waitFor(() -> game.cursorIndex == item, 2000);
        Phone.press(game, Phone.FIRE);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
        assertTrue(requests.toString(), requests.toString().contains("http://localhost:8000/games.html"));
    }
}
