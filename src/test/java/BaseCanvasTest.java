/*
 * Tests BaseCanvas through a GameController built by Phone: word wrapping and line records, token
 * replacement, skipping pack blocks, save slots, and key routing in menus and on text pages.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class BaseCanvasTest {
    private static GameController withStrings() throws Exception {
        GameController canvas = Phone.controller();
        // The font is needed for layout, since every width comes from its advances.
        canvas.font = new BitmapFont("/font_12x12.cf");
        canvas.localePrefix = "en";
        canvas.loadStrings();
        return canvas;
    }

    // Words wrap at the width, \n breaks a line, the records close with a negative width.
    @Test
    public void layoutWrapsWordsAndBreaksLines() throws Exception {
        GameController canvas = withStrings();
        int[] m = new int[64];
        // The wrap width is exactly that of "aaa bbb", so "ccc" cannot join the first line.
        int width = canvas.font.width("aaa bbb");
        canvas.layoutText("aaa bbb ccc\nd", width, m);
        int line = canvas.font.lineHeight;
        assertEquals(width, m[0]);
        assertEquals(3 * line, m[1]);
        // First line: the width of "aaa bbb", y 0, start 0, length 7.
        assertArrayEquals(new int[] {width, 0, 0, 7}, new int[] {m[2], m[3], m[4], m[5]});
        // Second line "ccc": y one line down, start 8, length 3.
        assertArrayEquals(new int[] {line, 8, 3}, new int[] {m[7], m[8], m[9]});
        // Third line "d" starts at 12, just after the newline.
        assertArrayEquals(new int[] {2 * line, 12, 1}, new int[] {m[11], m[12], m[13]});
        assertTrue(m[14] < 0);
    }

    @Test
    public void replaceSubstitutesEveryToken() {
        assertEquals("3/5 and 3", BaseCanvas.replace("%n%/%t% and %n%", new String[] {"%n%", "%t%"}, new int[] {3, 5}));
        assertEquals("Version 1.0.0", BaseCanvas.replace("Version %version%", "%version%", "1.0.0"));
    }

    // skipBlocks skips whole blocks: the third block of preload.bin is the 240 x 32 band.
    @Test
    public void packSkipsBlocks() throws Exception {
        GameController canvas = Phone.controller();
        canvas.loadData("/preload.bin");
        canvas.skipBlocks(2);
        Image band = canvas.readImage();
        canvas.finishLoad();
        assertEquals(240, band.getWidth());
        assertEquals(32, band.getHeight());
        assertNull(canvas.loadLocalized("/missing.bin"));
    }

    @Test
    public void savedBytesComeBack() {
        byte[] data = {1, 2, 3};
        assertTrue(BaseCanvas.saveBytes(2, data));
        assertArrayEquals(data, BaseCanvas.loadBytes(2));
        // Only records up to slot 2 were created here, so slot 5 has none.
        assertNull(BaseCanvas.loadBytes(5));
        assertFalse(BaseCanvas.saveBytes(2, null));
    }

    // In a menu up wraps to the last item; a text page scrolls a line a press and back closes it.
    @Test
    public void menuAndTextPageInput() throws Exception {
        GameController canvas = withStrings();
        canvas.showMenu(4, new String[] {"a", "b", "c"});
        // Up from the first of 3 items wraps to index 2.
        Phone.press(canvas, Phone.UP);
        canvas.pollInput();
        assertEquals(2, canvas.cursorIndex);
        Phone.press(canvas, Phone.DOWN);
        canvas.pollInput();
        assertEquals(0, canvas.cursorIndex);

        canvas.setSoftkeys(new int[] {2, -1});
        canvas.layoutTextAt(99, "one\ntwo\nthree", new int[64], 200, 2);
        // 3 lines with 2 shown leave text only below; one press down leaves text only above.
        assertEquals(2, canvas.getFlags());
        Phone.press(canvas, Phone.DOWN);
        canvas.pollInput();
        assertEquals(1, canvas.getFlags());
        // The left soft key has code 2 (back), so the page gets event 8; the test expects the page
        // closed afterwards.
        Phone.press(canvas, Phone.LEFT_SOFT);
        canvas.pollInput();
        assertEquals(0, canvas.inputMode);
    }
}
