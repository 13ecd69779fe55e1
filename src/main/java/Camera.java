/*
 * Keeps a view rectangle over a map, clamps it to limits, and each tick hands its corner, less any
 * shake offset, to the Sprite2 camera fields before calling Sprite2.sortByDepth. setViewSize and
 * setBounds fix the geometry, follow snaps onto a target, and decay eases toward that target
 * through a dead zone. shiftDown must follow setBounds, because setBounds calls setViewSize and so
 * resets halfHeight.
 */
import javax.microedition.lcdui.Graphics;

public final class Camera {
    /**
     * Read from last entry to first as the tick counter falls.
     */
    private static final int[] SHAKE_OFFSETS_Y = {1, 0, -1, 0, 2, -2, 3, -2, 4};
    private static final int[] SHAKE_OFFSETS_X = {2, 0, -3, 1, 0, 3, -1};
    /**
     * Lets the view scroll this many pixels past the map's bottom edge.
     */
    public static int bottomOverlayHeight;
    public int cameraX;
    public int cameraY;
    public int viewWidth;
    public int viewHeight;
    private int minX;
    private int minY;
    private int maxX;
    private int maxY;
    private int halfWidth;
    private int halfHeight;
    private int marginX;
    private int marginY;
    private int shakeTicksY;
    private int shakeTicksX;
    private int offsetX;
    private int offsetY;
    private Sprite2 target;

    public final void setViewSize(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
        this.halfWidth = this.viewWidth >> 1;
        this.halfHeight = this.viewHeight >> 1;
        // An eighth of the view is the dead zone, e.g. width 240 gives marginX 30.
        this.marginX = this.viewWidth >> 3;
        this.marginY = this.viewHeight >> 3;
    }

    public final void shiftDown(int mapWidth, int mapHeight) {
        // Moves the followed point down a quarter view, so the target sits three quarters down the
        // screen.
        this.halfHeight += this.viewHeight / 4;
    }

    public final void setBounds(int left, int top, int right, int bottom) {
        this.setViewSize(this.viewWidth, this.viewHeight);
        this.minX = -32;
        this.minY = -16;
        this.maxX = right - this.viewWidth;
        this.maxY = bottom + bottomOverlayHeight - this.viewHeight;
        if (this.maxX < 0) {
            // A map narrower than the view pins both limits to their midpoint; the shift binds
            // after the addition, so maxX -40 gives (-40 - 32) >> 1 = -36.
            this.minX = this.maxX = this.maxX + this.minX >> 1;
        }

        if (this.maxY < 0) {
            this.minY = this.maxY = this.maxY + this.minY >> 1;
        }

    }

    public final void follow(Sprite2 target) {
        this.target = target;
        this.moveTowards(target, true);
        this.applyToSprites();
    }

    public final int screenX() {
        return this.cameraX - this.offsetX;
    }

    public final int screenY() {
        return this.cameraY - this.offsetY;
    }

    private void applyToSprites() {
        Sprite2.cameraX = this.screenX();
        Sprite2.cameraY = this.screenY();
        Sprite2.sortByDepth();
    }

    private void moveTowards(Sprite2 target, boolean immediate) {
        int centerX = this.cameraX + this.halfWidth;
        int centerY = this.cameraY + this.halfHeight;
        int dx = 0;
        int dy = 0;
        int posX = target.getX();
        int posY = target.getY();
        if (immediate) {
            dx = computeDelta(centerX, posX, 0);
            dy = computeDelta(centerY, posY, 0);
        } else {
            dx = computeDelta(centerX, posX, this.marginX);
            dy = computeDelta(centerY, posY, this.marginY);
        }

        this.cameraX += dx;
        this.cameraY += dy;
        this.cameraX = this.cameraX < this.minX ? this.minX : (this.cameraX > this.maxX ? this.maxX : this.cameraX);
        this.cameraY = this.cameraY < this.minY ? this.minY : (this.cameraY > this.maxY ? this.maxY : this.cameraY);
    }

    private static int computeDelta(int cameraPos, int targetPos, int margin) {
        int delta = targetPos - cameraPos;
        int half = margin >> 1;
        int result;
        // Moves only until the target is half a margin from center: margin 30 turns delta 40 into
        // 25, -20 into -5 and 10 into 0; margin 0 returns delta itself.
        if (-delta >= half) {
            result = delta + half;
        } else if (delta >= half) {
            result = delta - half;
        } else {
            result = 0;
        }

        return result;
    }

    public final void decay() {
        // Offsets clear every tick, so a shake lasts as many ticks as its array has entries.
        this.offsetX = this.offsetY = 0;
        if (this.shakeTicksY > 0) {
            this.offsetY = SHAKE_OFFSETS_Y[--this.shakeTicksY];
        }

        if (this.shakeTicksX > 0) {
            this.offsetX = SHAKE_OFFSETS_X[--this.shakeTicksX];
        }

        // target is set by follow, which must run first.
        this.moveTowards(this.target, false);
        this.applyToSprites();
    }

    public final void clip(Graphics g) {
        g.setClip(0, 0, this.viewWidth, this.viewHeight);
    }

    public final void shakeVertical() {
        // A running shake is rewound to full length, not stacked.
        if (this.shakeTicksY < SHAKE_OFFSETS_Y.length) {
            this.shakeTicksY = SHAKE_OFFSETS_Y.length;
        }

    }

    public final void shakeHorizontal() {
        if (this.shakeTicksX < SHAKE_OFFSETS_X.length) {
            this.shakeTicksX = SHAKE_OFFSETS_X.length;
        }

    }
}
