import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the MIDlet once in MicroEmulator's headless phone (240 x 320, memory RMS) and drives it.
// The MIDlet's properties come from Program.jad, or the JAD named by the system property jad.
final class Phone {
    private static Main midlet;

    static synchronized Main midlet() throws InterruptedException {
        if (midlet == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "Main",
                    "--propertiesjad", System.getProperty("jad", "Program.jad")});
            waitFor(() -> MIDletBridge.getCurrentMIDlet() != null, 10000);
            midlet = (Main) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    // The game's own canvas, running its loop.
    static GameController game() throws InterruptedException {
        Display display = Display.getDisplay(midlet());
        waitFor(() -> display.getCurrent() != null, 10000);
        return (GameController) display.getCurrent();
    }

    // Another controller made the way Main makes one, its loop not started.
    static GameController controller() throws InterruptedException {
        GameController controller = new GameController(midlet(), Display.getDisplay(midlet()));
        controller.reset();
        return controller;
    }

    static void press(BaseCanvas canvas, int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(Condition condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
