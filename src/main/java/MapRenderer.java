/*
 * Holds and draws one level made of a 5 by 8 grid of 64 by 48 pixel cells, each covering 4 by 3
 * tiles of 16 pixels in a 20 by 24 tile layer. loadResources must run first to supply images and
 * sprites. loadLevel then reads a level from the canvas stream, builds the cell, tile, door and
 * draw-order tables, links doors of a group, places the player and sets camera bounds. Each frame,
 * advanceAnim steps the animation counters and paint draws cells, animated tiles, placed objects
 * and then all Sprite2 sprites. The query methods answer collision, walkability, door and waypoint
 * questions from the same tables.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapRenderer implements LookupTables {

    /**
     * Four tile frames for each of the six animated tile numbers; paint picks
     * frameTable[tile][tileFrameCounters[tile]] and uses that frame as a 16-pixel row of the shrub
     * image, so tile numbers stored in map must be 0 to 5.
     */
    private static final int[][] frameTable = new int[][]{{3, 2, 1, 0}, {7, 6, 5, 4}, {11, 10, 9, 8}, {0, 1, 2, 3}, {4, 5, 6, 7}, {8, 9, 10, 11}};
    /**
     * Highlight frame sequences, one row per phase, with lengths 2, 16 and 2; animPhase selects
     * the row and animFrame walks along it.
     */
    private byte[][] animCycleTable = new byte[][]{{0, 1}, {2, 4, 2, 4, 2, 4, 2, 4, 3, 5, 3, 5, 3, 5, 3, 5}, {6, 7}};
    private Camera screen;
    private int picHandle;
    /**
     * Cell types of the 5 by 8 grid, row-major (x + y * 5); -1 is no cell, 0 draws from
     * pointStateImages, 1 from base, and 2 and up select a 48-pixel strip of tilesImage.
     */
    private final byte[] cell = new byte[40];
    /**
     * Edge bits per cell computed in loadLevel, indexed by direction: bits 0-7 mark open edges of
     * type 2 and up, bits 8-15 borders with a different type 2 and up, bits from dir + 12 and dir
     * + 16 side neighbours of type 0, and bits 24-31 open sides of type 1.
     */
    private final int[] cellFlags = new int[40];
    /**
     * Animated tile layer, 20 tiles per row, -1 when empty. A tile number sits on the left tile,
     * and the same number with the high bit set sits on the right tile, which makes that byte
     * negative so paint skips it.
     */
    private final byte[] map = new byte[480];
    /**
     * Entity index occupying each tile, parallel to map; -1 where there is none.
     */
    private final byte[] entityMap = new byte[480];
    /**
     * Waypoint paths as read from the level: a count, then per path a length, a pause and a point
     * count, then five bytes per point; findWaypoint parses them in this order.
     */
    private final byte[] pathData = new byte[128];
    /**
     * Extent of the used cells in tiles (4 per cell column, 3 per cell row); paint draws tiles
     * only inside it.
     */
    private int mapW;
    private int mapH;
    /**
     * Objects drawn each frame as triples of frame, x and y in world pixels, so the 96 slots hold
     * 32 entries; drawOrderCount counts triples.
     */
    private final int[] drawOrder = new int[96];
    private int drawOrderCount;
    private int animPhase;
    private int animFrame;
    /**
     * Current position in frameTable for each of the six tile numbers.
     */
    private int[] tileFrameCounters = new int[6];
    /**
     * Per-entity tables for up to eight entities, indexed by the id stored in entityMap: type,
     * group byte, and the direction towards a linked door.
     */
    private final byte[] kind = new byte[8];
    private final byte[] entityParam = new byte[8];
    private final byte[] entityDir = new byte[8];
    private int entityCount;
    public int currentZone;
    /**
     * Tile where the player is placed; markerDirStart is the entry door's own facing, or -1 to
     * place the player without a door.
     */
    private int markerX;
    private int markerY;
    private int markerDirStart;
    /**
     * Results of findWaypoint: the chosen path, which end is near (1 start, -1 end, 0 nothing in
     * range), the segment length, the pause, and the near and far points in full coordinates.
     */
    public int pathIndex;
    public int pathDirection;
    public int segmentLength;
    public int pathPause;
    public int nearX;
    public int nearY;
    public int farX;
    public int farY;
    private Image tilesImage;
    private Image base;
    private Image markImage;
    private Image gelImage;
    private Image shrub;
    private Image[] pointStateImages;
    private Sprite objectSprite;
    private Sprite cursor;
    private Sprite highlight;

    public MapRenderer(GameController controller, Camera camera) {
        this.screen = camera;
    }

    /**
     * Steps the animations once per call. frozen stops the six tile counters, but the highlight
     * cycle still advances; each counter wraps at its row length, so a counter at 3 goes back to
     * 0.
     */
    public final void advanceAnim(boolean frozen) {
        if (!frozen) {
            int index = 6;
            while (--index >= 0) {
                if (++this.tileFrameCounters[index] >= frameTable[index].length) {
                    this.tileFrameCounters[index] = 0;
                }
            }
        }
        // Wraps within the row chosen by animPhase, which loadLevel sets from a type 5 entity or
        // at random.
        if (++this.animFrame >= this.animCycleTable[this.animPhase].length) {
            this.animFrame = 0;
        }
    }

    /**
     * Reads resources from the canvas in a fixed order that must match the data: five images, a
     * PNG block for the five pointStateImages, the object sprite's image and frame data, then the
     * highlight and cursor sprites.
     */
    public final void loadResources(BaseCanvas canvas) {
        this.tilesImage = canvas.readImage();
        this.markImage = canvas.readImage();
        this.gelImage = canvas.readImage();
        this.base = canvas.readImage();
        this.shrub = canvas.readImage();
        this.pointStateImages = new Image[5];
        byte[] pngData = canvas.readBytes();
        for (int index = 0; index < 5; index++) {
            // The first image decodes the PNG bytes as read. Each later one first passes those
            // bytes and the next block to Main.findChunk under the PNG palette chunk name, then
            // decodes the same buffer.
            if (index > 0) {
                Main.findChunk("PLTE", pngData, canvas.readBytes());
            }
            this.pointStateImages[index] = Image.createImage(pngData, 0, pngData.length);
        }
        Image spriteImage = canvas.readImage();
        byte[] spriteData = canvas.readBytes();
        this.objectSprite = new Sprite(spriteImage, spriteData);
        this.highlight = canvas.readSprite(36, 25);
        this.cursor = canvas.readSprite(19, 20);
        // Shifts the cursor's origin 9 pixels left and 19 up within its 19 by 20 frame.
        this.cursor.originX = -9;
        this.cursor.originY = -19;
    }

    /**
     * Rebuilds all level state from canvas.stream, clearing the tables first because the data
     * lists only occupied entries. handle picks the pointStateImages entry for type 0 cells.
     * entryGroup and entryDir name the door the player arrives through; a negative entryGroup uses
     * the start marker, and useStart lets any door serve when the level has no start entity.
     */
    public final void loadLevel(BaseCanvas canvas, Camera camera, int handle, int entryGroup, int entryDir, boolean useStart) throws IOException {
        this.picHandle = handle;
        int index = 40;
        while (--index >= 0) {
            this.cellFlags[index] = 0;
        }
        index = 480;
        while (--index >= 0) {
            this.map[index] = -1;
            this.entityMap[index] = -1;
        }
        index = 8;
        while (--index >= 0) {
            this.entityDir[index] = -1;
        }
        this.entityCount = 0;
        this.drawOrderCount = 0;
        Sprite2.resetAll();
        this.markerDirStart = -1;
        this.currentZone = 0;
        this.animPhase = -1;
        DataInputStream stream = canvas.stream;
        // The int before the cell block and the one before the tile count are read and not used.
        stream.readInt();
        canvas.readInto(this.cell);
        stream.readInt();
        // The tile count is one unsigned byte; each tile record is x, y and tile number.
        int count = stream.read();
        while (--count >= 0) {
            int x = stream.read();
            int y = stream.read();
            byte tile = stream.readByte();
            int offset = x + y * 20;
            this.map[offset] = tile;
            // the right half of a two-wide tile is flagged with the high bit
            this.map[offset + 1] = (byte) (tile | 0x80);
        }
        // length counts ints in drawOrder, three per entry, each read from frame, x and y bytes.
        // Frames are stored 4 higher and coordinates doubled, so bytes 12, 10, 20 give frame 16 at
        // (20, 40).
        int length = stream.readInt();
        int slot = 0;
        while (slot < length) {
            int frame = stream.read();
            int x = stream.read();
            int y = stream.read();
            this.drawOrder[slot++] = frame + 4;
            this.drawOrder[slot++] = x << 1;
            this.drawOrder[slot++] = y << 1;
            this.drawOrderCount++;
        }
        // Three sprite groups with tile bases 103, 0 and 144; only the last carries two parameter
        // bytes per record, and each length is in bytes.
        readSprites(stream, 103, false, stream.readInt());
        readSprites(stream, 0, false, stream.readInt());
        readSprites(stream, 144, true, stream.readInt());
        int pathBytes = stream.readInt();
        stream.read(this.pathData, 0, pathBytes);
        int[] entityX = new int[8];
        int[] entityY = new int[8];
        int entityBytes = stream.readInt();
        boolean hasStart = false;
        // Entities are four bytes each: type, x, y and group. Type 0 is the start marker, and
        // hasStart records whether one exists.
        for (int offset = 0; offset < entityBytes; offset += 4) {
            byte type = stream.readByte();
            this.kind[this.entityCount] = type;
            entityX[this.entityCount] = stream.read();
            entityY[this.entityCount] = stream.read();
            this.entityParam[this.entityCount] = stream.readByte();
            if (type == 0) {
                hasStart = true;
            }
            this.entityCount++;
        }
        // Processes entities from the highest index down. Types 1 to 4 are doors: each adds a draw
        // entry with a MIDP anchor (33 bottom-centre, 17 top-centre, 24 top-right, 20 top-left),
        // claims one or both of its two tiles in entityMap, and sets dir to its own facing. Type 0
        // sets the start tile and zone, and type 5 sets the highlight phase.
        int entity = this.entityCount;
        while (--entity >= 0) {
            byte id = (byte) entity;
            byte type = this.kind[entity];
            int group = this.entityParam[entity] & 0xff;
            int dir = -1;
            int x = entityX[entity];
            int y = entityY[entity];
            // Tile offset in the 20-wide layer; px and py are the tile's pixel position.
            int offset = x + y * 20;
            int px = x << 4;
            int py = y << 4;
            switch (type) {
                case 0:
                    if (entryGroup < 0) {
                        this.markerX = x;
                        this.markerY = y;
                    }
                    this.currentZone = group;
                    break;
                case 1:
                    this.addDrawEntry(3, px + 16, py, 33);
                    dir = 1;
                    this.entityMap[offset] = id;
                    this.entityMap[offset + 1] = id;
                    break;
                case 2:
                    this.addDrawEntry(0, px + 16, py + 16, 17);
                    dir = 0;
                    this.entityMap[offset] = id;
                    this.entityMap[offset + 1] = id;
                    break;
                case 3:
                    this.addDrawEntry(2, px, py - 21, 24);
                    dir = 2;
                    this.entityMap[offset] = id;
                    break;
                case 4:
                    this.addDrawEntry(1, px + 32, py - 21, 20);
                    dir = 3;
                    this.entityMap[offset + 1] = id;
                    break;
                case 5:
                    this.animPhase = group;
                    break;
                default:
                    break;
            }
            if (dir != -1) {
                // link this door with the other doors of its group and face them towards each other
                int other = entity;
                // Only lower indices are scanned, so each pair is linked once. An entity's
                // entityDir is final once its own scan ends, which the entry check below relies
                // on.
                while (--other >= 0) {
                    byte otherType = this.kind[other];
                    if (otherType >= 1 && otherType <= 4 && this.entityParam[other] == group) {
                        int dx = entityX[other] - x;
                        int dy = entityY[other] - y;
                        int absX = dx < 0 ? -dx : dx;
                        int absY = dy < 0 ? -dy : dy;
                        // Doors of different types have their gap shrunk before the axes are
                        // compared: one row when either is type 2, and two tiles when either is
                        // type 3.
                        if (type != otherType) {
                            if (type == 2 || otherType == 2) {
                                absY--;
                            }
                            if (type == 3 || otherType == 3) {
                                absX -= 2;
                            }
                        }
                        // The larger gap picks the axis. If the other door is to the left, this
                        // door gets 3 and the other 2; to the right, the reverse. If the other
                        // door is above, this door gets 0 and the other 1; below, the reverse. For
                        // example, this door at (10,5) and the other at (2,5) give dx -8, so this
                        // door gets 3 and the other 2.
                        if (absX >= absY) {
                            if (dx < 0) {
                                this.entityDir[entity] = 3;
                                this.entityDir[other] = 2;
                            } else {
                                this.entityDir[entity] = 2;
                                this.entityDir[other] = 3;
                            }
                        } else if (dy < 0) {
                            this.entityDir[entity] = 0;
                            this.entityDir[other] = 1;
                        } else {
                            this.entityDir[entity] = 1;
                            this.entityDir[other] = 0;
                        }
                    }
                }
                // Chooses the entry door: any door when useStart is set and there is no start
                // marker, or else the door whose group and linked direction match the arrival.
                // Type 4 moves one tile right because it claims its right tile.
                if (useStart && !hasStart || group == entryGroup && this.entityDir[entity] == entryDir) {
                    if (type == 4) {
                        x++;
                    }
                    this.markerX = x;
                    this.markerY = y;
                    this.markerDirStart = dir;
                }
            }
        }
        // The player is allocated after the level sprites and enters through the chosen door, or
        // stands on the marker tile when none matched.
        Sprite2 player = Sprite2.allocate();
        player.init(0, -1);
        Sprite2.prepareScene();
        if (this.markerDirStart != -1) {
            player.enterFromDoor(this.markerX, this.markerY, this.markerDirStart);
        } else {
            player.setTilePosition(this.markerX, this.markerY, 1);
        }
        // Computes each cell's edge bits and the used extent; maxX and maxY end one past the
        // furthest non-empty column and row.
        int maxX = 0;
        int maxY = 0;
        int idx = 0;
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 5; x++, idx++) {
                int type = this.cell[idx];

                if (type < 0) {
                    continue;
                }

                if (x >= maxX) {
                    maxX = x + 1;
                }

                if (y >= maxY) {
                    maxY = y + 1;
                }

                // Looks at all eight neighbours through the Sprite2 step tables; getCell returns
                // -1 off the grid, so the outer border counts as missing.
                int flags = 0;
                int dir = 8;
                while (--dir >= 0) {
                    int stepX = Sprite2.stepX[dir];
                    int stepY = Sprite2.stepY[dir];
                    int neighbour = this.getCell(x + stepX, y + stepY);
                    int side = this.getCell(x + stepX, y);
                    int vertical = this.getCell(x, y + stepY);
                    if (type >= 2) {
                        // An open edge of a type 2 or higher cell has a neighbour that is missing,
                        // off-grid or type 0. A diagonal counts only when both orthogonal cells
                        // beside it are type 1 or higher, marking an inner corner.
                        if (neighbour <= 0 && (stepX == 0 || stepY == 0 || side > 0 && vertical > 0)) {
                            flags |= 1 << dir;
                        }
                        // An orthogonal border with another cell of a different type 2 or higher,
                        // which paint covers with gelImage.
                        if (neighbour >= 2 && type != neighbour && (stepX == 0 || stepY == 0)) {
                            flags |= 1 << dir + 8;
                        }
                    }
                    // Type 0 cells look only at neighbours in the same row: a missing one sets a
                    // bit from dir + 12, and one of type 1 or higher sets a bit from dir + 16.
                    if (type == 0 && stepY == 0) {
                        if (neighbour < 0 && stepY == 0) {
                            flags |= 1 << dir + 12;
                        }
                        if (neighbour > 0) {
                            flags |= 1 << dir + 16;
                        }
                    }
                    // Type 1 cells mark orthogonal sides next to a type 0 cell or a cell of type 2
                    // and higher.
                    if (type == 1 && (neighbour == 0 || neighbour >= 2) && (stepX == 0 || stepY == 0)) {
                        flags |= 1 << dir + 24;
                    }
                }
                this.cellFlags[idx] = flags;
            }
        }
        // Tile extent and camera bounds follow the used cells. With all 5 by 8 cells used, mapW is
        // 20 and mapH 24, and the bounds start at (-32, -16) with 352 and 416 as the other
        // arguments.
        this.mapW = maxX << 2;
        this.mapH = maxY * 3;
        camera.setBounds(-32, -16, (maxX << 6) + 32, (maxY * 48) + 32);

        if (Sprite2.hasLightPanel) {
            camera.shiftDown(0, 4);
        }
        // A level without a type 5 entity gets a random highlight phase.
        if (this.animPhase < 0) {
            this.animPhase = BaseCanvas.randomInt(3);
        }
        this.animFrame = 0;
    }

    /**
     * Cell type at cell coordinates, or -1 outside the 5 by 8 grid, the same value as an empty
     * cell.
     */
    public final int getCell(int x, int y) {
        int result = -1;
        if (x >= 0 && x < 5 && y >= 0 && y < 8) {
            result = this.cell[x + y * 5];
        }
        return result;
    }

    /**
     * Tile number at tile coordinates with the high bit cleared, so both halves of a two-wide tile
     * give the same number. Outside the grid the result is -1, but an empty tile stored as -1
     * gives 127.
     */
    public final int getTile(int x, int y) {
        int result = -1;
        if (x >= 0 && x < 20 && y >= 0 && y < 24) {
            result = this.map[x + y * 20] & Byte.MAX_VALUE;
        }
        return result;
    }

    /**
     * Groups tile numbers 0 to 2 as kind 0 and 3 to 5 as kind 1; off-grid tiles, empty tiles (127)
     * and other numbers give -1.
     */
    public final int getTileKind(int x, int y) {
        int result = -1;
        switch (this.getTile(x, y)) {
            case 0:
            case 1:
            case 2:
                result = 0;
                break;
            case 3:
            case 4:
            case 5:
                result = 1;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Reads length bytes of sprite records, three or five bytes each, and creates one positioned
     * Sprite2 per record. tileBase offsets the stored number, so a stored 2 in the first group
     * loads 105; missing parameters are passed as zero.
     */
    private static void readSprites(DataInputStream stream, int tileBase, boolean withParams, int length) throws IOException {
        int stride = withParams ? 5 : 3;
        for (int offset = 0; offset < length; offset += stride) {
            int tile = stream.read();
            int x = stream.read();
            int y = stream.read();
            int paramA = 0;
            int paramB = 0;
            if (withParams) {
                paramA = stream.read();
                paramB = stream.read();
            }
            Sprite2 sprite = Sprite2.allocate();
            sprite.load(tile + tileBase);
            sprite.setParams(paramA, paramB);
            sprite.setPosition(x, y, sprite.direction, true);
        }
    }

    /**
     * Appends one draw entry, shifting the point by the frame size according to MIDP anchor bits.
     * RIGHT (8) moves it left by the full width and HCENTER (1) by half; BOTTOM (0x20) moves it up
     * by the full height and VCENTER (2) by half. For example, anchor 33 with a 20 by 10 frame
     * moves (100, 50) to (90, 40).
     */
    private void addDrawEntry(int frame, int x, int y, int anchor) {
        int width = this.objectSprite.frameWidth(frame);
        int height = this.objectSprite.frameHeight(frame);
        if ((anchor & 8) > 0) {
            x -= width;
        } else if ((anchor & 1) > 0) {
            x -= width >> 1;
        }
        if ((anchor & 0x20) > 0) {
            y -= height;
        } else if ((anchor & 2) > 0) {
            y -= height >> 1;
        }

        int slot = this.drawOrderCount++ * 3;
        this.drawOrder[slot] = frame;
        this.drawOrder[slot + 1] = x;
        this.drawOrder[slot + 2] = y;
    }

    public final int getFrameWidth(int frame) {
        return this.objectSprite.frameWidth(frame);
    }

    /**
     * Tests a move to tile (x, y) in direction dir. For kind 0 sprites it first checks the tile
     * one step back against dir: a door whose type matches (dir 0 with type 1, 1 with 2, 2 with 4,
     * 3 with 3) returns 3. Otherwise it returns 1 when the tile lies outside the cell grid or in a
     * cell below type 1, and 0 when the tile is passable.
     */
    public final int checkCollision(Sprite2 sprite, int x, int y, int dir) {
        int result = 0;
        int offset = x - Sprite2.stepX[dir] + (y - Sprite2.stepY[dir]) * 20;
        byte entity;
        if (sprite.kind == 0 && (entity = this.entityMap[offset]) >= 0) {
            byte type = this.kind[entity];
            if (dir == 0 && type == 1 || dir == 1 && type == 2 || dir == 2 && type == 4 || dir == 3 && type == 3) {
                result = 3;
            }
        }
        int cellX = x / 4;
        int cellY = y / 3;
        // These bounds checks come first because Java division truncates toward zero, so x = -1
        // gives cellX 0 and would otherwise read column 0.
        if (result == 0 && (x < 0 || y < 0 || cellX >= 5 || cellY >= 8)) {
            result = 1;
        }
        if (result == 0 && this.cell[cellX + cellY * 5] < 1) {
            result = 1;
        }
        return result;
    }

    /**
     * Takes pixel coordinates, converts them to tiles and then to cells, and returns true only
     * inside the grid on a cell of type 2 or higher. Negative values are caught first because -5 /
     * 16 is 0.
     */
    public final boolean isWalkable(int x, int y) {
        boolean solid = true;

        int tileX = x / 16;
        int tileY = y / 16;
        int cellX = tileX / 4;
        int cellY = tileY / 3;
        if (tileX < 0 || tileY < 0 || cellX >= 5 || cellY >= 8) {
            solid = false;
        }

        if (solid) {
            solid = this.cell[cellX + cellY * 5] >= 2;
        }

        return solid;
    }

    /**
     * Entity lookups by tile; each returns -1 when no entity occupies the tile.
     */
    public final int getEntityKind(int x, int y) {
        int result = -1;
        byte entity = this.entityMap[x + y * 20];
        if (entity >= 0) {
            result = this.kind[entity];
        }
        return result;
    }

    /**
     * Returns the entity's group byte as a signed value.
     */
    public final int getGroup(int x, int y) {
        int result = -1;
        byte entity = this.entityMap[x + y * 20];
        if (entity >= 0) {
            result = this.entityParam[entity];
        }
        return result;
    }

    /**
     * Returns the direction towards the linked door set in loadLevel; a door with no partner in
     * its group gives -1.
     */
    public final int getDoorDirection(int x, int y) {
        int result = -1;
        byte entity = this.entityMap[x + y * 20];
        if (entity >= 0) {
            result = this.entityDir[entity];
        }
        return result;
    }

    /**
     * Draws in layers, each over the last: cell backgrounds, the animated tile layer, the
     * draw-order objects, then every Sprite2. The cell and tile layers each walk row by row from
     * the top-left entry under the view.
     */
    public final void paint(Graphics g) {
        int scrollX = this.screen.screenX();
        int scrollY = this.screen.screenY();
        int viewW = this.screen.viewWidth;
        int viewH = this.screen.viewHeight;
        g.setClip(0, 0, viewW, viewH);
        int firstCol;
        // Uses floor division for negative scroll. scrollX -10 gives (-10 - 63) / 64 = -1 and
        // startX = -64 + 10 = -54, so the partly visible column is drawn.
        if (scrollX < 0) {
            firstCol = (scrollX - 64 + 1) / 64;
        } else {
            firstCol = scrollX / 64;
        }
        int firstRow;
        if (scrollY < 0) {
            firstRow = (scrollY - 48 + 1) / 48;
        } else {
            firstRow = scrollY / 48;
        }
        int startX = (firstCol << 6) - scrollX;
        int startY = firstRow * 48 - scrollY;
        int rowIndex = firstCol + firstRow * 5;
        int drawX = startX;
        int drawY = startY;
        int col = 0;
        int row = 0;
        // When a column starts past the right edge, the walk moves to the next row; it ends when a
        // row starts below the view.
        while (true) {
            if (drawX >= viewW) {
                col = 0;
                row++;
                rowIndex += 5;
                drawX = startX;
                drawY += 48;
                if (drawY >= viewH) {
                    break;
                }
            }
            byte type;
            if (firstCol + col >= 0 && firstRow + row >= 0 && firstCol + col < 5 && firstRow + row < 8) {
                type = this.cell[rowIndex + col];
            } else {
                type = -1;
            }
            g.setClip(drawX, drawY, 64, 48);
            // Cells that are empty or outside the grid use the top strip of the base image.
            if (type == -1) {
                g.drawImage(this.base, drawX, drawY, 20);
            } else {
                int flags = this.cellFlags[rowIndex + col];
                // Type 1 shows one of two base strips: the one 48 pixels down when bit 24 is set,
                // and the one 96 down otherwise.
                if (type == 1) {
                    if ((flags >> 24 & 1) != 0) {
                        g.drawImage(this.base, drawX, drawY - 48, 20);
                    } else {
                        g.drawImage(this.base, drawX, drawY - 96, 20);
                    }
                } else if (type == 0) {
                    // Type 0 picks a strip for each half: bit 3 of each group for the left half
                    // and bit 2 for the right. A missing neighbour gives the strip at 48, and a
                    // filled one, checked last so it wins, gives the strip at 96. Equal halves
                    // draw in one pass; otherwise each 32-pixel half is clipped and drawn
                    // separately.
                    int lowEdges = flags >> 12 & 0xf;
                    int highEdges = flags >> 16 & 0xf;
                    int leftOffset = 0;
                    int rightOffset = 0;
                    if ((8 & lowEdges) != 0) {
                        leftOffset = 48;
                    }
                    if ((4 & lowEdges) != 0) {
                        rightOffset = 48;
                    }
                    if ((8 & highEdges) != 0) {
                        leftOffset = 96;
                    }
                    if ((4 & highEdges) != 0) {
                        rightOffset = 96;
                    }
                    Image image = this.pointStateImages[this.picHandle];
                    if (leftOffset == rightOffset) {
                        g.setClip(drawX, drawY, 64, 48);
                        g.drawImage(image, drawX, drawY - leftOffset, 20);
                    } else {
                        g.setClip(drawX, drawY, 32, 48);
                        g.drawImage(image, drawX, drawY - leftOffset, 20);
                        g.setClip(drawX + 32, drawY, 32, 48);
                        g.drawImage(image, drawX, drawY - rightOffset, 20);
                    }
                } else {
                    // Types 2 and up take strip type - 2 of tilesImage, so type 4 starts 96 pixels
                    // down; markImage is drawn from the same strip.
                    int sourceY = (type - 2) * 48;
                    g.drawImage(this.tilesImage, drawX, drawY - sourceY, 20);
                    // For each open-edge bit, markImage is clipped to a thin band on that side: 3
                    // pixels at the left or right, 1 at the top, or 6 at the bottom. A diagonal
                    // narrows both sides and leaves a corner patch.
                    int edges = flags & 0xff;
                    if (edges != 0) {
                        int dir = 8;
                        while (--dir >= 0) {
                            if ((1 << dir & edges) != 0) {
                                int stepX = Sprite2.stepX[dir];
                                int stepY = Sprite2.stepY[dir];
                                int clipX = drawX;
                                int clipY = drawY;
                                int clipW = 64;
                                int clipH = 48;
                                if (stepX < 0) {
                                    clipW = 3;
                                } else if (stepX > 0) {
                                    clipW = 3;
                                    clipX += 61;
                                }
                                if (stepY < 0) {
                                    clipH = 1;
                                } else if (stepY > 0) {
                                    clipH = 6;
                                    clipY += 42;
                                }
                                g.setClip(clipX, clipY, clipW, clipH);
                                g.drawImage(this.markImage, drawX, drawY - sourceY, 20);
                            }
                        }
                    }
                    // Borders with a different type are covered with gelImage. Bit 8 draws its
                    // first strip on the top half, bit 9 on the bottom half, and both on the whole
                    // cell. Bit 11 draws its second strip on the left half, bit 10 on the right
                    // half, and both on the whole cell.
                    int verticalEdges = flags >> 8 & 3;
                    int horizontalEdges = flags >> 8 & 0xc;
                    if (verticalEdges != 0) {
                        if (verticalEdges == 1) {
                            g.setClip(drawX, drawY, 64, 24);
                        } else if (verticalEdges == 2) {
                            g.setClip(drawX, drawY + 24, 64, 24);
                        } else {
                            g.setClip(drawX, drawY, 64, 48);
                        }
                        g.drawImage(this.gelImage, drawX, drawY, 20);
                    }
                    if (horizontalEdges != 0) {
                        if (horizontalEdges == 8) {
                            g.setClip(drawX, drawY, 32, 48);
                        } else if (horizontalEdges == 4) {
                            g.setClip(drawX + 32, drawY, 32, 48);
                        } else {
                            g.setClip(drawX, drawY, 64, 48);
                        }
                        g.drawImage(this.gelImage, drawX, drawY - 48, 20);
                    }
                }
            }
            col++;
            drawX += 64;
        }

        // For non-negative scroll the tile walk starts one column left of the view, so a two-wide
        // tile whose left half lies just off-screen is still drawn from that half; negative scroll
        // uses floor division instead.
        int firstTileX;
        if (scrollX < 0) {
            firstTileX = (scrollX - 16 + 1) / 16;
        } else {
            firstTileX = scrollX / 16 - 1;
        }
        int firstTileY;
        if (scrollY < 0) {
            firstTileY = (scrollY - 16 + 1) / 16;
        } else {
            firstTileY = scrollY / 16;
        }
        int tileStartX = (firstTileX << 4) - scrollX;
        int tileStartY = (firstTileY << 4) - scrollY;
        int tileIndex = firstTileX + firstTileY * 20;
        int tileX = tileStartX;
        int tileY = tileStartY;
        int tileCol = 0;
        int tileRow = 0;
        while (true) {
            if (tileX >= viewW) {
                tileCol = 0;
                tileRow++;
                tileIndex += 20;
                tileX = tileStartX;
                tileY += 16;
                if (tileY >= viewH) {
                    break;
                }
            }
            byte tile;
            // Only left halves are drawn, since right halves are negative bytes. Each is clipped
            // to 32 by 16 to cover both tiles and takes its frame as a 16-pixel row of the shrub
            // image; for example, tile 1 with counter 2 gives frame 5 and source row 80.
            if (firstTileX + tileCol >= 0 && firstTileY + tileRow >= 0 && firstTileX + tileCol < this.mapW && firstTileY + tileRow < this.mapH
                    && (tile = this.map[tileIndex + tileCol]) >= 0) {
                int frame = frameTable[tile][this.tileFrameCounters[tile]];
                g.setClip(tileX, tileY, 32, 16);
                g.drawImage(this.shrub, tileX, tileY - (frame << 4), 20);
            }
            tileCol++;
            tileX += 16;
        }

        int slot = 0;
        for (int remaining = this.drawOrderCount; remaining > 0; remaining--) {
            int frame = this.drawOrder[slot++];
            int x = this.drawOrder[slot++] - scrollX;
            int y = this.drawOrder[slot++] - scrollY;

            // A frame 16 entry first gets the highlight at a 3-pixel offset, using the current
            // highlight frame, and the object is then drawn over it.
            if (frame == 16) {
                this.highlight.draw(g, x + 3, y + 3, this.animCycleTable[this.animPhase][this.animFrame]);
            }

            this.objectSprite.draw(g, x, y, frame);
        }

        Sprite2.drawAll(g, viewW, viewH);
    }

    /**
     * Draws the cursor 36 pixels above the point, with its frame taken from the sprite's timeline.
     */
    public final void paintCursor(Graphics g, int x, int y, Sprite2 sprite) {
        int frame = sprite.peekTimeline();
        this.cursor.draw(g, x, y - 36, frame);
    }

    /**
     * Draws a sprite so that parts reaching into a lower cell row stay hidden unless that cell is
     * type 1. It finds the cell row holding the sprite's bottom pixel and draws once per 64-pixel
     * cell column, clipped at the top of that row. For example, a world top of 70 and height 40
     * ends at 109 in row 2, so the clip keeps the upper 26 pixels.
     */
    public final void paintSprite(Graphics g, Sprite sprite, int x, int y, int frame) {
        int cameraX = this.screen.cameraX;
        int cameraY = this.screen.cameraY;
        int offsetX = sprite.originX;
        if (sprite.frameData != null) {
            offsetX += sprite.frameX[frame];
        }
        int offsetY = sprite.originY;
        if (sprite.frameData != null) {
            offsetY += sprite.frameY[frame];
        }
        int width = sprite.frameWidth(frame);
        int height = sprite.frameHeight(frame);
        int cellX = (x + offsetX + cameraX) / 64;
        int cellY = (y + offsetY + height + cameraY - 1) / 48;
        int clipX = (cellX << 6) - cameraX;
        // After each column, width shrinks by the distance from x to the next column's left edge,
        // and drawing stops once it is no longer positive.
        for (; width > 0; width += x - clipX) {
            int clipH;
            if (this.getCell(cellX, cellY) != 1) {
                clipH = cellY * 48 - (y + offsetY + cameraY);
            } else {
                clipH = height;
            }
            Sprite.clipTo(g, clipX, y + offsetY, 64, clipH);
            sprite.draw(g, x, y, frame);
            cellX++;
            clipX += 64;
        }
    }

    /**
     * Finds the path endpoint nearest (x, y) at half resolution: the input is halved, compared
     * with the stored points, and the chosen points are doubled back. An endpoint must be closer
     * than 12, or tie with the current best when preferredDirection favours its end (positive for
     * starts, negative for ends). onlyPath below 0 allows every path. With nothing in range,
     * pathDirection stays 0 and the other results keep their earlier values.
     */
    public final void findWaypoint(int onlyPath, int preferredDirection, int x, int y) {
        int centerX = x / 2;
        int centerY = y / 2;
        byte pathCount = this.pathData[0];
        int closest = 12;
        this.pathDirection = 0;
        int j = 1;
        for (int i = 0; i < pathCount; i++) {
            byte baseDist = this.pathData[j++];
            byte pause = this.pathData[j++];
            // Skipped paths are still parsed so that j stays aligned with the next path.
            boolean skip = onlyPath >= 0 && onlyPath != i;
            byte pts = this.pathData[j++];
            int remaining = 0;
            for (int pIdx = 0; pIdx < pts; pIdx++) {
                // Segment length is baseDist scaled by (byte + 1) / 256 and rounded: baseDist 100
                // with byte 129 gives 13000 / 256 = 50.78, rounded to 51. The last point absorbs
                // the rounding, so all lengths of a path sum to baseDist.
                int segment = 1 + (this.pathData[j++] & 0xff);
                int segLen = ((segment * baseDist) >> 8) + (((segment * baseDist) >> 7) & 1);
                remaining += segLen;
                if (pIdx + 1 == pts) {
                    segLen += baseDist - remaining;
                }
                int startX = this.pathData[j++] & 0xff;
                int startY = this.pathData[j++] & 0xff;
                int endX = this.pathData[j++] & 0xff;
                int endY = this.pathData[j++] & 0xff;
                if (!skip) {
                    boolean hasBest = false;
                    int dist;
                    // A start point sets pathDirection to 1; an end point, checked second, sets -1
                    // and swaps near and far.
                    if ((dist = approxDistance(startX - centerX, startY - centerY)) < closest || dist == closest && preferredDirection > 0) {
                        closest = dist;
                        this.pathDirection = 1;
                        this.nearX = startX;
                        this.nearY = startY;
                        this.farX = endX;
                        this.farY = endY;
                        hasBest = true;
                    }
                    if ((dist = approxDistance(endX - centerX, endY - centerY)) < closest || dist == closest && preferredDirection < 0) {
                        closest = dist;
                        this.pathDirection = -1;
                        this.nearX = endX;
                        this.nearY = endY;
                        this.farX = startX;
                        this.farY = startY;
                        hasBest = true;
                    }
                    // The path index, the point's segment length and the path's pause are kept
                    // together with the latest best point.
                    if (hasBest) {
                        this.pathIndex = i;
                        this.segmentLength = segLen;
                        this.pathPause = pause;
                    }
                }
            }
        }

        if (this.pathDirection != 0) {
            this.nearX <<= 1;
            this.nearY <<= 1;
            this.farX <<= 1;
            this.farY <<= 1;
        }
    }

    // Octagonal approximation of the length of (dx, dy)
    public static int approxDistance(int dx, int dy) {
        // Adds 5/16 of the smaller absolute component to the larger, so (10, 20) gives 20 + 50 /
        // 16 = 23 against an exact 22.4; an axis-aligned vector returns its exact length.
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        if (dx == 0) {
            return dy;
        }
        if (dy == 0) {
            return dx;
        }
        if (dy < dx) {
            int swap = dx;
            dx = dy;
            dy = swap;
        }
        return dy + (dx * 5 >> 4);
    }
}
