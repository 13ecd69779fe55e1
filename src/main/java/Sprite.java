import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A sheet of frames. Frame f is drawn with its top-left corner at
// (x + originX + frameX[f], y + originY + frameY[f]).
public final class Sprite {
    private static int clipX;
    private static int clipY;
    /**
     * -1 means no pending clip.
     */
    private static int clipW = -1;
    private static int clipH;

    public int frameCount;
    public int originX;
    public int originY;
    public int[] frameX;
    public int[] frameY;
    // width << 7 | height of each frame
    public int[] frameSizes;
    public byte[] frameData;
    private Image image;
    private int[] sourceX;
    private int[] sourceY;

    // Frames from a table of 8 bytes a frame: u16 source x, u16 source y, u8 width, u8 height,
    // s8 offset x, s8 offset y.
    public Sprite(Image image, byte[] frameData) {
        this.image = image;
        this.frameData = frameData;
        this.allocate(frameData.length / 8);
        for (int f = 0, p = 0; f < this.frameCount; f++, p += 8) {
            this.sourceX[f] = (frameData[p] & 255) << 8 | frameData[p + 1] & 255;
            this.sourceY[f] = (frameData[p + 2] & 255) << 8 | frameData[p + 3] & 255;
            // Height must stay below 128 to fit its 7 bits; width takes the bits above.
            this.frameSizes[f] = (frameData[p + 4] & 255) << 7 | frameData[p + 5] & 255;
            // Signed bytes give offsets from -128 to 127.
            this.frameX[f] = frameData[p + 6];
            this.frameY[f] = frameData[p + 7];
        }
    }

    // Frames of width x height cut from the image left to right, row by row.
    public Sprite(Image image, int width, int height) {
        this.image = image;
        int columns = image.getWidth() / width;
        // Partial columns and rows are left out. A 100 x 30 image cut into 24 x 12 frames gives 4
        // columns, 2 rows, 8 frames.
        this.allocate(columns * (image.getHeight() / height));
        for (int f = 0; f < this.frameCount; f++) {
            this.sourceX[f] = f % columns * width;
            this.sourceY[f] = f / columns * height;
            this.frameSizes[f] = width << 7 | height;
        }
    }

    private void allocate(int count) {
        this.frameCount = count;
        this.sourceX = new int[count];
        this.sourceY = new int[count];
        this.frameSizes = new int[count];
        this.frameX = new int[count];
        this.frameY = new int[count];
    }

    public final int frameWidth(int frame) {
        return this.frameSizes[frame] >> 7;
    }

    public final int frameHeight(int frame) {
        return this.frameSizes[frame] & 127;
    }

    // Limits the next draw to this rectangle.
    public static void clipTo(Graphics g, int x, int y, int width, int height) {
        // Applies to the next draw only; drawPart clears it afterwards.
        clipX = x;
        clipY = y;
        clipW = width;
        clipH = height;
    }

    public final void draw(Graphics g, int x, int y, int frame) {
        this.drawPart(g, x + this.originX + this.frameX[frame], y + this.originY + this.frameY[frame],
                this.frameWidth(frame), this.frameHeight(frame), frame);
    }

    // Draws the frame centred on (x, y).
    public final void drawCentered(Graphics g, int x, int y, int frame) {
        int width = this.frameWidth(frame);
        int height = this.frameHeight(frame);
        // Centres on the frame's size alone; origin and frame offsets are not applied.
        this.drawPart(g, x - (width >> 1), y - (height >> 1), width, height, frame);
    }

    // Draws the frame at (x, y) cut to the given width (height 0) or height (width 0).
    public final void drawCropped(Graphics g, int x, int y, int width, int height, int frame) {
        int frameW = this.frameWidth(frame);
        int frameH = this.frameHeight(frame);
        // A width or height of 0, or one at least the frame's size, keeps the full size.
        this.drawPart(g, x, y, width > 0 && width < frameW ? width : frameW,
                height > 0 && height < frameH ? height : frameH, frame);
    }

    private void drawPart(Graphics g, int x, int y, int width, int height, int frame) {
        // Replaces the caller's clip, and leaves the Graphics clipped to this frame afterwards.
        g.setClip(x, y, width, height);
        if (clipW >= 0) {
            g.clipRect(clipX, clipY, clipW, clipH);
            clipW = -1;
        }
        // The whole image is drawn shifted so the frame's source corner falls on (x, y) inside the
        // clip.
        g.drawImage(this.image, x - this.sourceX[frame], y - this.sourceY[frame], Graphics.TOP | Graphics.LEFT);
    }
}
