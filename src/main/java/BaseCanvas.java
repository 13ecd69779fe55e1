/*
 * Turns the MIDP Canvas into the base of a game screen: subclasses draw in renderScreen and get
 * input as onPress events and onSoftKey codes. keyPressed buffers raw key codes on the event
 * thread, and pollInput drains them, routing each by inputMode to the menu, the text page, the
 * soft-key handler or the queue read by nextKey. layoutText wraps text into an int array of line
 * records, and drawText and drawMessage replay those records through BitmapFont. Packs are read
 * block by block from the shared stream field, saves go through one record store, and music keeps
 * at most one looping Player.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// The framework under the game: a full-screen canvas with resource packs, localized strings,
// saving, random numbers, keys and soft keys, menu and text-page input, text layout and music.
public abstract class BaseCanvas extends Canvas {
    /**
     * The bits are distinct powers of two, so keyState can hold several held keys at once;
     * KEY_OTHER (1) stands in the queue for any key without a game action.
     */
    private static final int KEY_UP = 1024;
    private static final int KEY_DOWN = 2048;
    private static final int KEY_LEFT = 4096;
    private static final int KEY_RIGHT = 8192;
    private static final int KEY_FIRE = 16384;
    private static final int KEY_OTHER = 1;
    /**
     * gameBit maps both soft key codes to 0, so they never set a bit in keyState.
     */
    private static final int SOFT_LEFT = -6;
    private static final int SOFT_RIGHT = -7;
    // pressed in turn on the main menu, unlocks the cheat items
    private static final int[] CHEAT_KEYS = {KEY_NUM1, KEY_NUM3, KEY_NUM7, KEY_NUM9};
    private static final String STORE = "save";
    /**
     * Shared by every randomInt call.
     */
    private static Random random = new Random();

    public int width;
    public int height;
    public BitmapFont font;
    public DataInputStream stream;
    public long lastFrameTime;
    public int elapsedMs;
    // game keys held: 1024 up, 2048 down, 4096 left, 8192 right, 16384 fire
    public int keyState;

    public String[] menuItems;
    public int cursorIndex;
    public int menuKind;
    // input mode: 0 off, 1 menu, 2 text page
    public int inputMode;
    public int pageId;
    public int menuHeight;
    public int menuX;
    public int menuY;
    public int panelHeight;
    public int infoHeight;

    // music: 0 off, 33 on
    public int soundSetting;
    public boolean vibration;

    /**
     * Filled by keyPressed and drained in arrival order by takeRawKey; presses beyond 16 before
     * pollInput runs are dropped.
     */
    private int[] rawKeys = new int[16];
    private int rawCount;
    /**
     * Game key bits that pollInput did not consume, read by nextKey; also capped at 16, with extra
     * keys dropped.
     */
    private int[] keys = new int[16];
    private int keyCount;
    /**
     * Index 0 is the left soft key and 1 the right; -1 lets that key fall through to the other
     * branches of pollInput.
     */
    private int[] softkeys = {-1, -1};
    /**
     * -1 means fire sends no soft code of its own.
     */
    private int fireCode = -1;
    /**
     * Index into CHEAT_KEYS of the next key expected.
     */
    private int cheatStep;

    private String pageText;
    /**
     * Line records of the current page, in the layout that layoutText writes.
     */
    private int[] pageMetrics;
    private int pageWidth;
    private int pageLines;
    /**
     * Index of the top visible line; drawMessage and getFlags both read it.
     */
    private int firstLine;
    private int lineCount;

    private Player player;
    /**
     * -1 means no track has been chosen, so soundOn does nothing.
     */
    private int track = -1;

    public BaseCanvas(Main midlet) {
    }

    protected final void paint(Graphics g) {
        renderScreen(g);
    }

    /**
     * markTime runs each time the canvas becomes visible and requestPause each time it is hidden,
     * so subclasses can handle both.
     */
    protected final void showNotify() {
        markTime();
    }

    protected final void hideNotify() {
        requestPause();
    }

    public abstract void renderScreen(Graphics g);

    public abstract void onPress(int event, int index);

    public abstract void onSoftKey(int code);

    public abstract void markTime();

    public abstract void requestPause();

    public final void initScreen() {
        // width and height are read after full-screen mode is set so they reflect the full-screen
        // size; call this before any layout that uses them.
        setFullScreenMode(true);
        this.width = getWidth();
        this.height = getHeight();
    }

    public final void tick() {
        // serviceRepaints blocks until the pending paint has run, so a frame is drawn before tick
        // returns; refresh only queues the repaint.
        repaint();
        serviceRepaints();
    }

    public final void refresh() {
        repaint();
    }

    public final void finishAll() {
        stop();
    }

    // ---- keys

    protected final synchronized void keyPressed(int keyCode) {
        // The held bit is set at once, so keyState is current even before pollInput runs; the raw
        // code is also buffered, or dropped if 16 codes are already waiting.
        this.keyState |= gameBit(keyCode);
        if (this.rawCount < this.rawKeys.length) {
            this.rawKeys[this.rawCount++] = keyCode;
        }
    }

    protected final synchronized void keyReleased(int keyCode) {
        // A release only clears the held bit; the buffered press is still handled by pollInput.
        this.keyState &= ~gameBit(keyCode);
    }

    private int gameBit(int keyCode) {
        // Soft keys are caught before getGameAction, so they can never count as a game key.
        if (keyCode == SOFT_LEFT || keyCode == SOFT_RIGHT) {
            return 0;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return KEY_UP;
            case DOWN:
                return KEY_DOWN;
            case LEFT:
                return KEY_LEFT;
            case RIGHT:
                return KEY_RIGHT;
            case FIRE:
                return KEY_FIRE;
        }
        // Keys without one of the five game actions give 0, which pollInput queues as KEY_OTHER.
        return 0;
    }

    private synchronized int takeRawKey() {
        // 0 is the end marker that pollInput's loop stops on.
        if (this.rawCount == 0) {
            return 0;
        }
        int key = this.rawKeys[0];
        // --rawCount yields both the new count and the number of entries to shift; for example,
        // with 3 buffered, entries 1 and 2 move down to 0 and 1.
        System.arraycopy(this.rawKeys, 1, this.rawKeys, 0, --this.rawCount);
        return key;
    }

    // Handles the keys pressed since the last frame: soft keys, menus and text pages here,
    // the rest is queued for nextKey().
    public final void pollInput() {
        int keyCode;
        while ((keyCode = takeRawKey()) != 0) {
            // 0 for the left soft key, 1 for the right, -1 for any other key.
            int side = keyCode == SOFT_LEFT ? 0 : keyCode == SOFT_RIGHT ? 1 : -1;
            int bit = gameBit(keyCode);
            // The order of branches sets precedence: a soft key that has a code wins, then menu
            // input, then text-page input, then fire codes, and only otherwise is the key queued.
            // A soft key with code -1 falls through, so in menu mode it reaches menuKey with bit
            // 0.
            if (side >= 0 && this.softkeys[side] >= 0) {
                softKey(this.softkeys[side]);
            } else if (this.inputMode == 1) {
                menuKey(keyCode, bit);
            } else if (this.inputMode == 2) {
                // On a text page, up scrolls back until the top line is reached and down scrolls
                // only while getFlags reports lines below; all other keys are ignored and not
                // queued.
                if (bit == KEY_UP && this.firstLine > 0) {
                    this.firstLine--;
                    onPress(6, this.firstLine);
                } else if (bit == KEY_DOWN && (getFlags() & 2) != 0) {
                    this.firstLine++;
                    onPress(7, this.firstLine);
                }
            } else if (bit == KEY_FIRE && this.fireCode >= 0) {
                softKey(this.fireCode);
            } else if (bit == KEY_FIRE && (this.softkeys[0] == 0 || this.softkeys[0] == 1)) {
                softKey(this.softkeys[0]);
            } else if (this.keyCount < this.keys.length) {
                // Non-game keys are queued as KEY_OTHER, so nextKey returns 0 only when the queue
                // is empty.
                this.keys[this.keyCount++] = bit != 0 ? bit : KEY_OTHER;
            }
        }
    }

    private void menuKey(int keyCode, int bit) {
        // menuItems must not be empty, or the modulo divides by zero. The modulo wraps the cursor:
        // with 3 items, up from 0 gives (0+3-1)%3 = 2, and down from 2 gives 0.
        int count = this.menuItems.length;
        if (bit == KEY_UP) {
            this.cursorIndex = (this.cursorIndex + count - 1) % count;
            onPress(0, this.cursorIndex);
        } else if (bit == KEY_DOWN) {
            this.cursorIndex = (this.cursorIndex + 1) % count;
            onPress(1, this.cursorIndex);
        } else if (bit == KEY_LEFT || bit == KEY_RIGHT) {
            // Event codes sent from the menu are 0 up, 1 down, 2 left, 3 right, 4 select and 9
            // cheat.
            onPress(bit == KEY_LEFT ? 2 : 3, this.cursorIndex);
        } else if (bit == KEY_FIRE) {
            onPress(4, this.cursorIndex);
        } else if (this.menuKind == 0) {
            // A wrong key restarts the count at 1 if it is the first cheat key, else at 0. For
            // example, 1, 3, 1, 3, 7, 9 gives the steps 1, 2, 1, 2, 3, 4, and the last key fires
            // event 9.
            this.cheatStep = keyCode == CHEAT_KEYS[this.cheatStep] ? this.cheatStep + 1 : keyCode == CHEAT_KEYS[0] ? 1 : 0;
            if (this.cheatStep == CHEAT_KEYS.length) {
                this.cheatStep = 0;
                onPress(9, this.cursorIndex);
            }
        }
    }

    private void softKey(int code) {
        // In a menu, select (0) acts like fire as event 4 and back (2) sends event 5; on a page,
        // back sends event 8 with pageId. Every other code goes to onSoftKey.
        if (this.inputMode == 1 && (code == 0 || code == 2)) {
            onPress(code == 0 ? 4 : 5, this.cursorIndex);
        } else if (this.inputMode == 2 && code == 2) {
            onPress(8, this.pageId);
        } else {
            onSoftKey(code);
        }
    }

    // The next queued key (a game key bit, or 1 for any other key), 0 when there is none.
    public final int nextKey() {
        if (this.keyCount == 0) {
            return 0;
        }
        int key = this.keys[0];
        System.arraycopy(this.keys, 1, this.keys, 0, --this.keyCount);
        return key;
    }

    // Codes of the left and right soft keys (-1 none): 0 select, 1 continue, 2 back, 3 menu, 4 inventory, 5 skip.
    public final void setSoftkeys(int[] codes) {
        // The two codes are copied, so the caller's array is not kept. Clearing fireCode makes
        // fire fall back to the left soft key rule in pollInput.
        this.softkeys[0] = codes[0];
        this.softkeys[1] = codes[1];
        this.fireCode = -1;
    }

    public final int getSoftkey(int side) {
        return this.softkeys[side];
    }

    // While walking: the right soft key's code; fire does nothing until setFireCode.
    public final void setRightSoftkey(int code) {
        // The left soft key's code is left unchanged.
        this.softkeys[1] = code;
        this.fireCode = -1;
    }

    // While walking: the code fire sends.
    public final void setFireCode(int code) {
        this.fireCode = code;
    }

    // ---- menus and text pages

    public final void showMenu(int kind, String[] items) {
        // The cursor is reset to the first item; onPress later reports positions as indexes into
        // this array.
        this.menuKind = kind;
        this.menuItems = items;
        this.cursorIndex = 0;
        this.inputMode = 1;
    }

    public final void clearMenu() {
        // Also ends text-page input, since both modes share inputMode.
        this.inputMode = 0;
    }

    public final void beginLayout() {
        // Items are charHeight tall with 12 px between them, and the gap after the last item is
        // removed: with 3 items and charHeight 12, the height is 3*24-12 = 60.
        this.menuHeight = this.menuItems.length * (this.font.charHeight + 12) - 12;
    }

    public final void setOrigin(int x, int y) {
        this.menuX = x;
        // y is the menu's vertical centre, so beginLayout must run first; with menuHeight 60,
        // menuY = y-30.
        this.menuY = y - (this.menuHeight >> 1);
    }

    // Puts the cursor on the item showing that label.
    public final void selectItem(String label) {
        // The loop runs downward without breaking, so the lowest matching index wins. Labels are
        // compared with ==, so label must be the very String object held in menuItems. With no
        // match, the cursor stays where it is.
        for (int i = this.menuItems.length; --i >= 0;) {
            if (this.menuItems[i] == label) {
                this.cursorIndex = i;
            }
        }
    }

    // Lays out a text page shown maxLines lines at a time.
    public final void layoutTextAt(int id, String text, int[] metrics, int maxWidth, int maxLines) {
        this.pageId = id;
        this.pageText = text;
        this.pageMetrics = metrics;
        this.pageWidth = maxWidth;
        this.pageLines = maxLines;
        this.firstLine = 0;
        // metrics must have room for 2 header entries, 4 per line and the 2-entry terminator.
        layoutText(text, maxWidth, metrics);
        // Each line adds lineHeight to the total height, so dividing by it gives the line count.
        this.lineCount = metrics[1] / this.font.lineHeight;
        // The panel shows at most maxLines lines: with 3 lines, maxLines 2 and lineHeight 14, the
        // height is 28.
        this.panelHeight = (this.lineCount < maxLines ? this.lineCount : maxLines) * this.font.lineHeight;
        this.inputMode = 2;
    }

    public final void drawMessage(Graphics g, int x, int y, int anchor) {
        int[] m = this.pageMetrics;
        // Only lines firstLine to firstLine+pageLines-1 are drawn; the record of a line starts at
        // 2 + 4*line.
        for (int line = this.firstLine; line < this.lineCount && line < this.firstLine + this.pageLines; line++) {
            int r = 2 + (line << 2);
            int lineX = anchor == Graphics.HCENTER ? x + (this.pageWidth - m[r] >> 1) : x;
            // Lines are raised by firstLine lines, so the first visible line lands at y.
            this.font.drawRange(g, this.pageText, m[r + 2], m[r + 3], lineX,
                    y + m[r + 1] - this.firstLine * this.font.lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    // 1: more text above, 2: more text below.
    public final int getFlags() {
        // With 3 lines and 2 shown: firstLine 0 gives 2, and firstLine 1 gives 1, since 1+2 is not
        // below 3.
        return (this.firstLine > 0 ? 1 : 0) | (this.firstLine + this.pageLines < this.lineCount ? 2 : 0);
    }

    // ---- text

    // Wraps text to maxWidth: out[0] widest line, out[1] height, then {width, y, start, length}
    // a line, closed by a negative width.
    public final void layoutText(String text, int maxWidth, int[] out) {
        int length = text.length();
        int record = 2;
        int widest = 0;
        int y = 0;
        int start = 0;
        while (start < length) {
            int end = start;
            int scan = start;
            // Grows the line word by word while it fits. The first word is always taken, even when
            // it is wider than maxWidth, so each record advances start.
            while (true) {
                int next = scan;
                while (next < length && text.charAt(next) != ' ' && text.charAt(next) != '\n') {
                    next++;
                }
                // Measures from the line start to the end of the candidate word, including the
                // spaces between words.
                if (end > start && this.font.width(text.substring(start, next)) > maxWidth) {
                    break;
                }
                end = next;
                // A newline ends the line after its word, even when more text would fit.
                if (next >= length || text.charAt(next) == '\n') {
                    break;
                }
                scan = next + 1;
            }
            int w = this.font.width(text.substring(start, end));
            if (w > widest) {
                widest = w;
            }
            out[record++] = w;
            out[record++] = y;
            out[record++] = start;
            out[record++] = end - start;
            // Each line's y is its index times lineHeight, so out[1] ends as lines × lineHeight.
            y += this.font.lineHeight;
            // Steps past the single space or newline that ended the line; at the end of the text,
            // start stays at length.
            start = end < length ? end + 1 : end;
        }
        // The negative width is what drawText stops on.
        out[record] = -1;
        out[record + 1] = 0;
        out[0] = widest;
        out[1] = y;
    }

    // Draws a laid out text, each line centred on x (anchor HCENTER) or starting at x.
    public final void drawText(Graphics g, String text, int[] metrics, int x, int y, int anchor) {
        for (int r = 2; metrics[r] >= 0; r += 4) {
            // For HCENTER, x is the centre of every line here.
            int lineX = anchor == Graphics.HCENTER ? x - (metrics[r] >> 1) : x;
            this.font.drawRange(g, text, metrics[r + 2], metrics[r + 3], lineX, y + metrics[r + 1],
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    public static String replace(String text, String token, String value) {
        int at = 0;
        while ((at = text.indexOf(token, at)) >= 0) {
            // The search resumes after the inserted value, so a value that contains the token is
            // not replaced again.
            text = text.substring(0, at) + value + text.substring(at + token.length());
            at += value.length();
        }
        return text;
    }

    public static String replace(String text, String token, int value) {
        return replace(text, token, String.valueOf(value));
    }

    public static String replace(String text, String[] tokens, int[] values) {
        // Tokens and values are paired by index; values must be at least as long as tokens.
        for (int i = 0; i < tokens.length; i++) {
            text = replace(text, tokens[i], values[i]);
        }
        return text;
    }

    // A table of strings: u16 count, then each string as writeUTF. Null when the file is missing.
    public String[] loadLocalized(String path) {
        InputStream in = getClass().getResourceAsStream(path);
        // A missing resource and a read error both give null.
        if (in == null) {
            return null;
        }
        try {
            DataInputStream data = new DataInputStream(in);
            String[] strings = new String[data.readUnsignedShort()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = data.readUTF();
            }
            data.close();
            return strings;
        } catch (IOException e) {
            return null;
        }
    }

    // ---- packs: blocks of a 4-byte length followed by the bytes

    public final void loadData(String path) {
        // Closes the previous pack first, so at most one pack stream is open.
        finishLoad();
        // The stream is shared by readBytes, readInto, readImage and skipBlocks, so blocks must be
        // read in pack order.
        this.stream = new DataInputStream(getClass().getResourceAsStream(path));
    }

    public final void finishLoad() {
        if (this.stream != null) {
            try {
                this.stream.close();
            } catch (IOException e) {
            }
            this.stream = null;
        }
    }

    public final byte[] readBytes() {
        try {
            // The big-endian length comes first; a short pack makes readFully throw, which is
            // rethrown unchecked.
            byte[] block = new byte[this.stream.readInt()];
            this.stream.readFully(block);
            return block;
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public final void readInto(byte[] buffer) throws IOException {
        // No length prefix is read here; buffer.length decides how many bytes are taken.
        this.stream.readFully(buffer);
    }

    public final Image readImage() {
        byte[] block = readBytes();
        return Image.createImage(block, 0, block.length);
    }

    // One image cut into frames of width x height.
    public final Sprite readSprite(int width, int height) {
        return new Sprite(readImage(), width, height);
    }

    // Skips the next blocks.
    public final void skipBlocks(int blocks) throws IOException {
        // skipBytes may skip fewer bytes than asked, so each block is skipped in a loop until its
        // whole length is passed.
        while (--blocks >= 0) {
            int left = this.stream.readInt();
            while (left > 0) {
                left -= this.stream.skipBytes(left);
            }
        }
    }

    public final void readInts(String path, int[] values) throws IOException {
        // Reads values.length big-endian ints from a separate resource; the pack stream is not
        // touched.
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
        in.close();
    }

    // ---- saving (record slot + 1 of the record store)

    public static byte[] loadBytes(int slot) {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            // Record store IDs start at 1, so slot n is record n+1; any failure gives null.
            byte[] data = store.getNumRecords() > slot ? store.getRecord(slot + 1) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean saveBytes(int slot, byte[] data) {
        if (data == null) {
            return false;
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE, true);
            // Pads with empty records so the new record gets ID slot+1: saving slot 2 to an empty
            // store adds records 1 and 2, then the data as record 3. This relies on IDs being
            // handed out in order with none deleted.
            while (store.getNumRecords() < slot) {
                store.addRecord(null, 0, 0);
            }
            if (store.getNumRecords() > slot) {
                store.setRecord(slot + 1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // The store is closed on the success path and the failure path alike.
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    // ---- random numbers and memory

    // Uniform in [0, n); 0 when n <= 0.
    public static int randomInt(int n) {
        // Random.nextInt needs n > 0, hence the guard.
        return n > 0 ? random.nextInt(n) : 0;
    }

    public static void releaseMemory() {
        System.gc();
    }

    // ---- music: track 0 menu, 1 game, 2 cutscene, 3 countdown

    // Plays the track, unless it is already playing and restart is 0.
    public final void playTrack(int track, int restart) {
        // Any other call closes the current player and records the track. If music is off, only
        // the track is kept, so soundOn can play it later.
        if (track == this.track && this.player != null && restart == 0) {
            return;
        }
        stop();
        this.track = track;
        if (this.soundSetting > 0) {
            soundOn();
        }
    }

    public final void stop() {
        if (this.player != null) {
            try {
                // Errors on close are ignored; player is then cleared so soundOn can create a new
                // one.
                this.player.close();
            } catch (Throwable e) {
            }
            this.player = null;
        }
    }

    // Music off.
    public final void soundOff() {
        // soundSetting and track are left as they are, so a later soundOn plays the track again
        // from the beginning.
        stop();
    }

    // Music on: plays the current track.
    public final void soundOn() {
        // Does nothing without a chosen track or while a player exists, so repeated calls never
        // stack players.
        if (this.track < 0 || this.player != null) {
            return;
        }
        try {
            // For example, track 1 reads /music1.wav.
            this.player = Manager.createPlayer(getClass().getResourceAsStream("/music" + this.track + ".wav"), "audio/x-wav");
            // A loop count of -1 repeats without end.
            this.player.setLoopCount(-1);
            this.player.start();
        } catch (Throwable e) {
            // On any failure, player stays null and no music plays.
            this.player = null;
        }
    }
}
