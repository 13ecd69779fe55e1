/*
 * Draws strings from one glyph sheet, measuring them with per-character advance widths. The
 * constructor reads the character list, the width bytes and the sheet. glyph finds a character's
 * cell by its position in that list, with unknown characters using cell 0. advance gives the
 * width, fixed to the widest charset character when align is nonzero, and width sums the advances.
 * drawRange shows each glyph by clipping to its 12-px cell and shifting the sheet, and with a
 * reveal mask set it counts characters across calls to hide some and offset others vertically.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Text drawn from a sheet of 12 x 12 glyph cells. The font file holds the characters in cell order
// (writeUTF), one advance width a character, then the glyph sheet as a PNG block.
public final class BitmapFont {
    private static final int CELL = 12;

    public int charHeight = CELL;
    /**
     * Lines are spaced 2 px further apart than the glyph height; BaseCanvas lays out text with
     * this value.
     */
    public int lineHeight = CELL + 2;
    // 0: proportional; otherwise the characters of the charset all take the widest one's width
    public int align;
    // y offset of each character while a reveal mask is set
    public int[] charOffsets;
    private String chars;
    private byte[] widths;
    private Image sheet;
    private int columns;
    private char[] charset;
    private int charsetWidth;
    private boolean[] revealMask;
    private int revealIndex;

    public BitmapFont(String path) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
            this.chars = in.readUTF();
            this.widths = new byte[this.chars.length()];
            in.readFully(this.widths);
            byte[] png = new byte[in.readInt()];
            in.readFully(png);
            in.close();
            this.sheet = Image.createImage(png, 0, png.length);
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        // The number of cells in a sheet row, used to turn a glyph index into a row and a column.
        this.columns = this.sheet.getWidth() / CELL;
    }

    public final void setCharset(char[] set) {
        this.charset = set;
        this.charsetWidth = 0;
        for (int i = set.length; --i >= 0;) {
            // charsetWidth becomes the largest advance among the charset characters.
            int w = this.widths[this.glyph(set[i])];
            if (w > this.charsetWidth) {
                this.charsetWidth = w;
            }
        }
    }

    // While a mask is set, the character index runs on across drawText calls and hidden characters are skipped.
    public final void setRevealMask(boolean[] mask) {
        this.revealMask = mask;
        this.revealIndex = 0;
    }

    private int glyph(char c) {
        int index = this.chars.indexOf(c);
        return index < 0 ? 0 : index;
    }

    private int advance(char c) {
        // The charset is scanned for each character measured or drawn.
        if (this.align != 0 && this.charset != null) {
            for (int i = this.charset.length; --i >= 0;) {
                if (this.charset[i] == c) {
                    return this.charsetWidth;
                }
            }
        }
        return this.widths[this.glyph(c)];
    }

    public final int width(String s) {
        int w = 0;
        for (int i = s.length(); --i >= 0;) {
            w += this.advance(s.charAt(i));
        }
        return w;
    }

    public final void drawText(Graphics g, String s, int x, int y, int anchor) {
        this.drawRange(g, s, 0, s.length(), x, y, anchor);
    }

    public final void drawRange(Graphics g, String s, int start, int len, int x, int y, int anchor) {
        if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0) {
            // HCENTER subtracts half the width and RIGHT the full width: a 30-px string centred on
            // x starts at x-15.
            int w = this.width(s.substring(start, start + len));
            x -= (anchor & Graphics.HCENTER) != 0 ? w >> 1 : w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= this.charHeight >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= this.charHeight;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        for (int i = start; i < start + len; i++) {
            char c = s.charAt(i);
            int dy = y;
            boolean shown = true;
            if (this.revealMask != null) {
                // revealIndex is not reset between calls, so the mask and charOffsets must be as
                // long as all characters drawn since setRevealMask.
                int index = this.revealIndex++;
                shown = this.revealMask[index];
                dy += this.charOffsets[index];
            }
            // Spaces and hidden characters still advance x.
            if (shown && c != ' ') {
                int glyph = this.glyph(c);
                // The clip is narrowed to one cell, then the saved clip is restored, so
                // neighbouring glyphs on the sheet never show.
                g.clipRect(x, dy, CELL, CELL);
                // For glyph 14 with 10 columns (cell column 4, row 1), the sheet is drawn at x-48,
                // dy-12.
                g.drawImage(this.sheet, x - glyph % this.columns * CELL, dy - glyph / this.columns * CELL,
                        Graphics.TOP | Graphics.LEFT);
                g.setClip(clipX, clipY, clipW, clipH);
            }
            x += this.advance(c);
        }
    }
}
