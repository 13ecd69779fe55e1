import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

// Runs on a phone started with Catalog.jad (the pom's second surefire execution); More games,
// which ends the game, comes last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CatalogTest {
    // With More games, 1 3 7 9 makes a main menu of eight lines; it paints, the pointer on the last.
    @Test
    public void eightLinesPaintWithTheCheats() throws Exception {
        GameController game = Phone.mainMenu();
        Phone.cheats(game);
        assertEquals(8, game.menuItems.length);
        Phone.press(game, Phone.UP);
        // The paint below happens only once the pointer has reached index 7, the last of the eight
        // lines.
        Phone.waitFor(() -> game.cursorIndex == 7, 2000);
        // The screen is painted onto a 240 x 320 image, the size of the headless phone. The test
        // passes if painting throws nothing.
        game.renderScreen(Image.createImage(240, 320).getGraphics());
        Phone.press(game, Phone.DOWN);
    }

    // With UNITYGAMECATALOGURL the main menu offers More games; choosing it hands the address
    // to the phone and ends the game.
    @Test
    public void moreGamesHandsTheAddressToThePhone() throws Exception {
        List<String> requests = new ArrayList<>();
        // Collects the text of every message the emulator reports. The address handed to the phone
        // turns up in one of them.
        Message.addListener((level, title, text, error) -> requests.add(text));
        GameController game = Phone.mainMenu();
        // Kept so the end of the game shows as the bridge holding a different MIDlet.
        Main midlet = Phone.midlet();
        int item = Arrays.asList(game.menuItems).indexOf("More games");
        // Above zero means More games is listed and is not the first line, so at least one press
        // down is needed.
        assertTrue(item > 0);
        for (int i = 0; i < item; i++) {
            Phone.press(game, Phone.DOWN);
        }
        Phone.waitFor(() -> game.cursorIndex == item, 2000);
        Phone.press(game, Phone.FIRE);
        // The game has ended once this MIDlet is no longer current. That is why this test must
        // sort last.
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
        assertTrue(requests.toString(), requests.toString().contains("http://localhost:8000/games.html"));
    }
}
