import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the MIDlet once in MicroEmulator's headless phone (240 x 320, memory RMS) and drives it.
// The MIDlet's properties come from Program.jad, or the JAD named by the system property jad.
final class Phone {
    /**
     * Codes passed straight to keyPressed for the arrows, fire and the soft keys. The number keys
     * use Canvas.KEY_NUM constants.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    /**
     * One MIDlet for the whole test run. Tests share its state, so each sets up what it needs.
     */
    private static Main midlet;

    static synchronized Main midlet() throws InterruptedException {
        if (midlet == null) {
            // The system class loader is what lets the MIDlet be cast to the tests' Main and its
            // fields be read.
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "Main",
                    "--propertiesjad", System.getProperty("jad", "Program.jad")});
            // The MIDlet becomes current only after Headless.main has begun starting it.
            waitFor(() -> MIDletBridge.getCurrentMIDlet() != null, 10000);
            midlet = (Main) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    // The game's own canvas, running its loop.
    static GameController game() throws InterruptedException {
        Display display = Display.getDisplay(midlet());
        // Nothing is current until the MIDlet has set its canvas.
        waitFor(() -> display.getCurrent() != null, 10000);
        return (GameController) display.getCurrent();
    }

    // Another controller made the way Main makes one, its loop not started.
    static GameController controller() throws InterruptedException {
        // Never shown and never looping, so loading can be driven step by step.
        GameController controller = new GameController(midlet(), Display.getDisplay(midlet()));
        controller.initScreen();
        return controller;
    }

    /**
     * Down and up at once, with no wait for a frame. tap waits between presses.
     */
    static void press(BaseCanvas canvas, int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    // Presses a key and waits two frames, so that each press is read on its own.
    static void tap(BaseCanvas canvas, int keyCode) throws InterruptedException {
        press(canvas, keyCode);
        Thread.sleep(220);
    }

    /**
     * Kept down for the whole time, so the player walks for as long as it lasts.
     */
    static void hold(BaseCanvas canvas, int keyCode, long millis) throws InterruptedException {
        canvas.keyPressed(keyCode);
        Thread.sleep(millis);
        canvas.keyReleased(keyCode);
    }

    interface Condition {
        boolean holds();
    }

    /**
     * Polls every 20 ms and fails the test once the time is over. The condition is checked at
     * least once, even with no time given.
     */
    static void waitFor(Condition condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    // First start: language menu, splashes, title (fire), sound question, loading, main menu.
    static GameController mainMenu() throws Exception {
        GameController game = game();
        // Once showBackdrop is set the start-up screens are behind, and only the wait for the main
        // menu is left.
        if (!game.showBackdrop) {
            // Menu kind 10 is the language menu. Fire takes the highlighted language.
            waitFor(() -> game.state == 80 && game.menuKind == 10, 20000);
            press(game, FIRE);
            waitFor(() -> {
                // The title, state 91, needs fire. It is pressed at every poll until the sound
                // question (kind 6) shows.
                if (game.state == 91) {
                    press(game, FIRE);
                }
                return game.state == 80 && game.menuKind == 6;
            }, 30000);
            press(game, FIRE);
        }
        waitFor(() -> game.state == 80 && game.menuKind == 0, 20000);
        return game;
    }

    // Back to the main menu from wherever a test left the game.
    static GameController menu() throws Exception {
        GameController game = game().showBackdrop ? game() : mainMenu();
        long end = System.currentTimeMillis() + 30000;
        // The loop ends only on the main menu with input mode 1, when it takes keys.
        while (!(game.state == 80 && game.menuKind == 0 && game.inputMode == 1)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no way back to the menu from state " + game.state);
            }
            int state = game.state;
            // Walking (0) or a puzzle (10): the left soft key opens the menu.
            if (state == 0 || state == 10) {
                press(game, LEFT_SOFT);
            } else if (state == 1 || state == 70 || state == 71 || state == 72 || state == 82) {
                // Which soft key leaves depends on soft key 0: the left one when it is 2,
                // otherwise the right.
                press(game, game.getSoftkey(0) == 2 ? LEFT_SOFT : RIGHT_SOFT);
            } else if (state == 3 || state == 4 || state == 30 || state == 31) {
                // Texts and cutscenes go on with fire.
                press(game, FIRE);
            } else if (state == 80 && game.inputMode == 1 && game.menuKind == 1) {
                // Menu kind 1 is the puzzle's menu, left by its Quit item.
                choose(game, game.menuStrings[11]);
            } else if (state == 80 && game.inputMode == 1 && game.menuKind != 0) {
                press(game, RIGHT_SOFT);
            }
            // Gives the screen time to change before the state is read again.
            Thread.sleep(250);
        }
        return game;
    }

    // Moves the menu cursor to the item showing that label and chooses it.
    static void choose(GameController game, String label) throws Exception {
        // The menu must be in state 80 or 81 and take keys before the cursor is moved.
        waitFor(() -> (game.state == 80 || game.state == 81) && game.inputMode == 1, 10000);
        int item = Arrays.asList(game.menuItems).indexOf(label);
        if (item < 0) {
            throw new AssertionError(label + " not in " + Arrays.toString(game.menuItems));
        }
        // Presses only down, counting round the end. With 8 items, cursor 6 and item 2, that is (2
        // - 6 + 8) % 8 = 4 presses.
        for (int i = (item - game.cursorIndex + game.menuItems.length) % game.menuItems.length; i > 0; i--) {
            press(game, DOWN);
        }
        waitFor(() -> game.cursorIndex == item, 2000);
        // Choosing has worked once the state changes or a new item array replaces this one.
        String[] items = game.menuItems;
        tap(game, FIRE);
        waitFor(() -> game.state != 80 || game.menuItems != items, 10000);
    }

    // Options, Reset progress, Yes: back at the main menu with no progress.
    static GameController reset() throws Exception {
        GameController game = menu();
        // Options, then Reset progress, then Yes.
        choose(game, game.menuStrings[6]);
        choose(game, game.menuStrings[21]);
        choose(game, game.menuStrings[0]);
        return game;
    }

    // Reset, then Play: the intro (skipped), room 0, the landing and the room's first words;
    // returns when the player can walk.
    static GameController newGame() throws Exception {
        GameController game = reset();
        choose(game, game.menuStrings[2]);
        // Each right soft key skips one part of the intro.
        while (game.state == 30) {
            tap(game, RIGHT_SOFT);
        }
        // State 4 is the room's first words after the landing.
        waitFor(() -> game.state == 4, 20000);
        talk(game);
        return game;
    }

    // 1 3 7 9 typed on the main menu: the hidden Cheats item shows.
    static void cheats(GameController game) throws InterruptedException {
        for (int key : new int[] {Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM9}) {
            press(game, key);
        }
        // menuStrings[7] is the Cheats item.
        waitFor(() -> Arrays.asList(game.menuItems).contains(game.menuStrings[7]), 2000);
    }

    // The hidden cheat menu's warp: the main menu, 1 3 7 9, Cheats, Room.
    static GameController warp(int room) throws Exception {
        GameController game = menu();
        if (!Arrays.asList(game.menuItems).contains(game.menuStrings[7])) {
            cheats(game);
        }
        // The Room item names the current room, so the room is set first and the label is looked
        // for with the same number.
        game.currentRoom = room;
        choose(game, game.menuStrings[7]);
        choose(game, BaseCanvas.replace(game.menuStrings[28], "%n%", room));
        // State 4 is a room that opens with words. They are answered below.
        waitFor(() -> (game.state == 0 || game.state == 4) && player().state == 0, 20000);
        // Fire is read only from a frame after the room has settled.
        Thread.sleep(300);
        if (game.state == 4) {
            talk(game);
        }
        return game;
    }

    // Fire, then continues the text until the game is back to walking (or waits in another state).
    static void talk(GameController game) throws Exception {
        tap(game, FIRE);
        answer(game);
    }

    // Waits out the animations and continues the texts until the game waits for something else.
    static void answer(GameController game) throws Exception {
        do {
            // States 2 and 5 are animations that take no keys.
            waitFor(() -> game.state != 5 && game.state != 2, 10000);
            // Text states 3, 4 and 31 each go on with fire.
            while (game.state == 3 || game.state == 4 || game.state == 31) {
                tap(game, FIRE);
                Thread.sleep(100);
            }
            // Three frames give a following text or animation time to start before the loop
            // decides it is done.
            frames(game, 3);
        } while (game.state == 2 || game.state == 5 || game.state == 3 || game.state == 4 || game.state == 31);
    }

    // Waits until the game's loop has run that many more frames (slower on a busy machine).
    static void frames(GameController game, int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            // lastFrameTime changes with every frame the loop runs.
            long frame = game.lastFrameTime;
            waitFor(() -> game.lastFrameTime != frame, 5000);
        }
    }

    // The text the game shows in its box (a dialogue page, a message, an item's description).
    static String text(GameController game) {
        return (String) read(GameScreen.class, "currentText", game);
    }

    static Sprite2 player() {
        return Sprite2.playerSprite;
    }

    // Walks the player with the arrow keys towards (x, y), across then down or up, until he is
    // there, stuck or out of steps.
    static void walkTo(GameController game, int x, int y) throws Exception {
        // Gives up after three steps in a row with no move, or after 100 steps.
        for (int stuck = 0, steps = 0; stuck < 3 && steps < 100; steps++) {
            int dx = x - player().getX();
            int dy = y - player().getY();
            // Within 2 pixels on both axes counts as there.
            if (Math.abs(dx) <= 2 && Math.abs(dy) <= 2) {
                return;
            }
            // x * 1000 + y packs the position into one number, which holds while y stays below
            // 1000.
            int before = player().getX() * 1000 + player().getY();
            // while dizzy (counter 1) the arrows are the other way round
            boolean dizzy = game.hasCounter(1);
            // x first while it is more than 2 pixels off, then y.
            int key = Math.abs(dx) > 2 ? (dx > 0 != dizzy ? RIGHT : LEFT) : (dy > 0 != dizzy ? DOWN : UP);
            hold(game, key, 100);
            // Lets the loop finish the move before the position is compared.
            Thread.sleep(120);
            stuck = before == player().getX() * 1000 + player().getY() ? stuck + 1 : 0;
        }
    }

    // Holds the arrow key down until the condition holds.
    static void walkUntil(GameController game, int keyCode, Condition condition) throws Exception {
        game.keyPressed(keyCode);
        try {
            waitFor(condition, 5000);
        } finally {
            // Released even on a timeout, so no later test finds the key stuck down.
            game.keyReleased(keyCode);
        }
    }

    // Walks with that arrow key through a door and waits until the player stands in the room.
    static void through(GameController game, int keyCode, int room) throws Exception {
        // Stepping into the door takes the game out of state 0.
        walkUntil(game, keyCode, () -> game.state != 0);
        waitFor(() -> game.currentRoom == room && game.state == 0 && player().state == 0, 15000);
    }

    static void clearItems(GameController game) {
        // -1 marks an empty slot.
        Arrays.fill(game.primarySlots, -1);
        Arrays.fill(game.secondarySlots, -1);
    }

    // The room's living actor with that script index, or null.
    static Sprite2 actor(int index) {
        // Only the first spriteCount entries of the pool are in use. Dead ones are skipped and the
        // first match is returned.
        int count = (Integer) read(Sprite2.class, "spriteCount", null);
        Sprite2[] pool = (Sprite2[]) read(Sprite2.class, "spritePool", null);
        for (int i = 0; i < count; i++) {
            if (pool[i].actorIndex == index && !(Boolean) read(Sprite2.class, "dead", pool[i])) {
                return pool[i];
            }
        }
        return null;
    }

    // A field the game keeps to itself.
    static Object read(Class<?> type, String name, Object owner) {
        try {
            // A null owner reads a static field.
            return field(type, name).get(owner);
        } catch (Exception e) {
            // Rethrown as an AssertionError so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static Object call(Object target, String name) throws Exception {
        // Only methods with no parameters, declared on the object's own class.
        Method method = target.getClass().getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(target);
    }
}
