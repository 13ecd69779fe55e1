/*
 * Runs a 4 by 4 tile puzzle held in shared static state: init lays the sixteen values out in
 * order, then update spends eight rounds of sixteen random moves scrambling them before it drives
 * the slide animation, the timer or score digits and the commands sent to GameController.
 * handleKey either moves a cursor or starts a move through tryMove, which swaps two cells, or in
 * mode 2 rotates a whole row or column, and then rechecks the order. paint cuts each tile out of a
 * picture image, offset by the distance the slide still has to cover. load must run before
 * selectFrame, and selectFrame before paint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SlidingPuzzle implements LookupTables {
    private static final int[] TIMER_DIGIT_MAX = {0, 9, 5, 9};
    private static final int[] SCORE_DIGIT_MAX = {9, 9, 9, 9};
    /**
     * Direction 0 to 3 moves by row -1, row +1, column -1, column +1; OPPOSITE_DIR maps each
     * direction to its reverse.
     */
    private static final int[] DELTA_X = {0, 0, -1, 1};
    private static final int[] DELTA_Y = {-1, 1, 0, 0};
    private static final int[] OPPOSITE_DIR = {1, 0, 3, 2};
    /**
     * Pixels the slide closes per tick: 4 on the first tick, then 12, so a 25 pixel vertical move
     * takes 3 ticks (21, 9, -3) and a 35 pixel horizontal one takes 4.
     */
    private static final int[] MOVE_STEP_SIZES = {4, 12};
    /**
     * Corner offsets of the four arrows around the cursor cell; ANIM_DX and ANIM_DY push each
     * corner outward by the current ANIM_FRAMES value.
     */
    private static final int[] ARROW_X = {-1, 27, -1, 27};
    private static final int[] ARROW_Y = {-1, -1, 18, 18};
    private static final int[] ANIM_DX = {-1, 1, -1, 1};
    private static final int[] ANIM_DY = {-1, -1, 1, 1};
    private static final byte[] ANIM_FRAMES = {0, 1, 2, 2, 1, 0};
    private static final int[][] TIMER_STARTS = {{0, 3, 0, 0}, {0, 5, 0, 0}, {1, 2, 0, 0}};
    private static final int[] SCORE_START = {1, 0, 0, 0};
    private static Image backgroundImage;
    private static Image tileImage;
    private static Image[] tileImages;
    private static Sprite arrowSprite;
    private static Sprite digitSprite;
    private static Sprite indicatorSprite;
    public static int mode;
    public static boolean advanced;
    private static int boardX;
    private static int boardY;
    private static int overlayX;
    private static int overlayY;
    /**
     * grid[row][col] holds values 0 to 15; value v is in place at row v / 4, column v % 4.
     */
    private static int[][] grid;
    /**
     * Cursor cell; after a swap move it follows the moved tile to its new cell.
     */
    private static int blankX;
    private static int blankY;
    /**
     * In swap moves this tracks the cell holding value 15, which starts at 3, 3; rotations in mode
     * 2 leave it unchanged.
     */
    private static int homeX;
    private static int homeY;
    private static boolean grabbed;
    private static int animIndex;
    /**
     * Values of the two cells swapped by the last move, used by paint to animate one and hide the
     * other; both are -1 after a rotation.
     */
    private static int swappedValueA;
    private static int swappedValueB;
    /**
     * Column or row rotated by the last mode 2 move, else -1.
     */
    private static int slidingCol;
    private static int slidingRow;
    private static boolean moving;
    private static int moveRemaining;
    private static int moveDir;
    private static int moveStep;
    private static boolean solved;
    private static boolean timed;
    private static int[] timerDigits;
    private static int digitTimer;
    private static boolean timeUp;
    private static int[] scoreDigits;
    /**
     * Command passed to startEvent once delay runs out; -1 means none.
     */
    private static int pendingCommand;
    /**
     * True only during the tick a command went out; paint hides the arrows then.
     */
    private static boolean commandSent;
    private static int delay;
    private static int shuffleLeft;

    static {
        grid = new int[4][4];
        timerDigits = new int[4];
        scoreDigits = new int[4];
    }

    public static void init(int gameMode, boolean advancedMode) {
        mode = gameMode;
        advanced = advancedMode;
        int cellValue = 0;

        int row;
        int col;
        for (row = 0; row < 4; ++row) {
            for (col = 0; col < 4; ++col) {
                // Starts in order, with value = row * 4 + col.
                grid[row][col] = cellValue++;
            }
        }

        blankX = 3;
        homeX = 3;
        blankY = 3;
        homeY = 3;
        shuffleLeft = 8;
        // Mode 1 is always grabbed and cannot toggle, see handleKey.
        grabbed = gameMode == 1;
        moving = false;
        commandSent = false;
        solved = false;
        timeUp = false;
        pendingCommand = -1;
        if (advancedMode) {
            pendingCommand = 3;
            delay = 10;
            timed = true;

            for (row = 0; row < 4; ++row) {
                // The starting timer digits come from TIMER_STARTS by mode, so gameMode must be 0,
                // 1 or 2 when advancedMode is set.
                timerDigits[row] = TIMER_STARTS[gameMode][row];
            }
        } else {
            timed = false;

            for (col = 0; col < 4; ++col) {
                scoreDigits[col] = SCORE_START[col];
            }
        }

        digitTimer = 10;
        delay = 30;
    }

    /**
     * selectFrame must run again before the next paint.
     */
    public static void release() {
        tileImage = null;
        BaseCanvas.releaseMemory();
    }

    public static void update(GameController controller) {
        commandSent = false;
        // Skips until delay reaches zero: a delay of 30 returns on 29 calls and acts on the 30th.
        if (delay > 0 && --delay > 0) {
            return;
        }

        int step;
        int nextDir;
        if (shuffleLeft > 0) {
            step = 16;
            int lastDir = -1;

            // Perform random moves, never immediately undoing the previous one
            while (step > 0) {
                nextDir = BaseCanvas.randomInt(4);
                // Outside mode 2, tryMove fails at the board edge, so the loop retries until 16
                // moves succeed; lastDir holds the reverse of the last move.
                if (nextDir != lastDir && tryMove(nextDir)) {
                    lastDir = OPPOSITE_DIR[nextDir];
                    --step;
                    if (mode != 1) {
                        // Outside mode 1 the cursor jumps to a random cell; in mode 1 it stays on
                        // value 15.
                        blankX = BaseCanvas.randomInt(4);
                        blankY = BaseCanvas.randomInt(4);
                    }
                }
            }

            --shuffleLeft;
            if (shuffleLeft <= 0) {
                // The cursor restarts at the top left cell once scrambling ends.
                blankX = 0;
                blankY = 0;
                if (advanced) {
                    pendingCommand = 3;
                    delay = 10;
                }
            }

        } else {
            if (pendingCommand >= 0) {
                // A queued command is sent and the rest of the tick is skipped.
                controller.startEvent(154, pendingCommand);
                pendingCommand = -1;
                commandSent = true;
            } else {
                if (!moving && (solved || timeUp)) {
                    controller.finishPuzzle(solved);
                }

                ++animIndex;
                if (animIndex >= ANIM_FRAMES.length) {
                    animIndex = 0;
                }

                if (timed) {
                    if (!timeUp && --digitTimer <= 0) {
                        // A false result from Main.decrement on the timer digits marks time as up,
                        // and the timer stops counting after that.
                        timeUp = !Main.decrement(timerDigits, TIMER_DIGIT_MAX);
                        digitTimer = 10;
                    }
                } else if (--digitTimer <= 0) {
                    // Without a timer, the score digits, starting at 1, 0, 0, 0, go through
                    // Main.decrement every 10 ticks.
                    Main.decrement(scoreDigits, SCORE_DIGIT_MAX);
                    digitTimer = 10;
                }

                if (moving) {
                    moveRemaining -= MOVE_STEP_SIZES[moveStep];
                    if (moveRemaining <= 0) {
                        moving = false;
                    }

                    // moveStep stays on the last MOVE_STEP_SIZES entry after the first tick.
                    ++moveStep;
                    if (moveStep >= MOVE_STEP_SIZES.length) {
                        --moveStep;
                    }
                }

                if (!moving) {
                    // Once a slide ends, the result picks the next command: 5 in advanced mode, 7
                    // when computeValue beats the stored record for this mode, else 6; running out
                    // of time queues 4. A delay of 12 holds it back for 11 ticks.
                    if (solved) {
                        if (advanced) {
                            pendingCommand = 5;
                        } else if (computeValue() > controller.getRecord(mode)) {
                            pendingCommand = 7;
                        } else {
                            pendingCommand = 6;
                        }

                        delay = 12;
                    } else if (timeUp) {
                        pendingCommand = 4;
                        delay = 12;
                    }
                }

            }
        }
    }

    /**
     * Reads the four score digits as a decimal number with slot 0 most significant, e.g. 0, 9, 8,
     * 0 gives 980.
     */
    public static int computeValue() {
        int result = 0;
        int scale = 1;
        int count = 4;

        while (--count >= 0) {
            result += scoreDigits[count] * scale;
            scale *= 10;
        }

        return result;
    }

    public static void paint(Graphics g) {
        // Anchor 20 is TOP | LEFT; the full picture lies under the board, and tiles are later cut
        // from it by clipping.
        g.drawImage(backgroundImage, boardX, boardY, 20);
        g.drawImage(tileImage, overlayX, overlayY, 20);
        int startX = overlayX + 11;
        int startY = overlayY + 11;
        int moveDx = 0;
        int moveDy = 0;
        if (moving) {
            // tryMove has already moved the cells, so moving tiles are drawn back toward their old
            // place by the distance still left, which shrinks to 0.
            moveDx = -(DELTA_X[moveDir] * moveRemaining);
            moveDy = -(DELTA_Y[moveDir] * moveRemaining);
        }

        g.setColor(-16777216);
        // In mode 1 value 15 is the gap, drawn only once the grid is in order and still.
        boolean hideBlank = mode == 1 && (!solved || moving);

        int col;
        int row;
        int drawX;
        int drawY;
        // The first pass blacks out each cell whose tile is animating or hidden, so the picture
        // underneath does not show through.
        for (drawX = startX, col = 0; col < 4; drawX += 35) {
            drawY = startY;
            row = 0;

            while (true) {
                if (row < 4) {
                    int cellValue = grid[row][col];
                    boolean needsClip = false;
                    if (moving && (cellValue == swappedValueA || cellValue == swappedValueB)) {
                        needsClip = true;
                    }

                    if (hideBlank && cellValue == 15) {
                        needsClip = true;
                    }

                    if (needsClip) {
                        g.setClip(drawX, drawY, 35, 25);
                        g.fillRect(drawX, drawY, 35, 25);
                    }

                    drawY += 25;
                    ++row;
                    continue;
                }

                ++col;
                break;
            }
        }

        for (drawX = startX, col = 0; col < 4; drawX += 35) {
            drawY = startY;

            for (row = 0; row < 4; drawY += 25) {
                int cellValue = grid[row][col];
                int offsetX = 0;
                int offsetY = 0;
                // Drawing the whole picture shifted by the tile's source corner, inside a one cell
                // clip, shows just that tile, e.g. value 6 comes from 81, 36.
                int srcX = 11 + cellValue % 4 * 35;
                int srcY = 11 + cellValue / 4 * 25;
                boolean visible = true;
                if (hideBlank && cellValue == 15) {
                    visible = false;
                } else if (!moving) {
                    offsetX = 0;
                    offsetY = 0;
                } else if (cellValue == swappedValueA) {
                    offsetX = moveDx;
                    offsetY = moveDy;
                } else if (cellValue == swappedValueB) {
                    visible = false;
                } else if (col == slidingCol) {
                    offsetX = 0;
                    offsetY = moveDy;
                } else if (row == slidingRow) {
                    offsetX = moveDx;
                    offsetY = 0;
                }

                // Tiles sliding past the border are drawn a second time wrapped to the opposite side
                boolean atEdge = col == 0 && offsetX < 0 || col == 3 && offsetX > 0 || row == 0 && offsetY < 0 || row == 3 && offsetY > 0;
                // The clip to the board keeps the first copy inside it; e.g. a rotation to the
                // right leaves column 0 with offset -35, so its wrapped copy starts at +105, over
                // column 3, and slides out to the right.
                if (visible) {
                    g.setClip(drawX + offsetX, drawY + offsetY, 35, 25);
                    if (atEdge) {
                        g.clipRect(startX, startY, 139, 99);
                    }

                    g.drawImage(tileImage, drawX + offsetX - srcX, drawY + offsetY - srcY, 20);
                }

                if (atEdge) {
                    if (offsetX < 0) {
                        offsetX += 140;
                    } else if (offsetX > 0) {
                        offsetX -= 140;
                    }

                    if (offsetY < 0) {
                        offsetY += 100;
                    } else if (offsetY > 0) {
                        offsetY -= 100;
                    }

                    g.setClip(drawX + offsetX, drawY + offsetY, 35, 25);
                    g.clipRect(startX, startY, 139, 99);
                    g.drawImage(tileImage, drawX + offsetX - srcX, drawY + offsetY - srcY, 20);
                }

                ++row;
            }

            ++col;
        }

        // Arrows show only while the board is idle and outside mode 1; cursorX and cursorY are the
        // corner of the cursor cell.
        if (delay == 0 && shuffleLeft == 0 && !timeUp && !commandSent && mode != 1) {
            int cursorX = startX + blankX * 35;
            int cursorY = startY + blankY * 25;

            int dir = 4;
            while (--dir >= 0) {
                int offsetX = ARROW_X[dir];
                int offsetY = ARROW_Y[dir];
                if (!grabbed) {
                    // Arrows bob outward while free and hold still while a tile is grabbed; in
                    // mode 0 they also ride along with the sliding tile.
                    offsetX += ANIM_FRAMES[animIndex] * ANIM_DX[dir];
                    offsetY += ANIM_FRAMES[animIndex] * ANIM_DY[dir];
                }

                if (mode == 0) {
                    offsetX += moveDx;
                    offsetY += moveDy;
                }

                arrowSprite.draw(g, cursorX + offsetX, cursorY + offsetY, dir);
            }
        }

        int digitX;
        int slot;
        if (timed) {
            digitX = boardX + 56;

            for (slot = 0; slot < 4; ++slot) {
                // The timer draws digit frame 10 between slots 1 and 2 and shifts the later digits
                // 6 pixels right.
                if (slot == 2) {
                    digitSprite.draw(g, digitX, boardY + 41, 10);
                    digitX += 6;
                }

                digitSprite.draw(g, digitX, boardY + 41, timerDigits[slot]);
                digitX += 15;
            }
        } else {
            digitX = boardX + 59;

            for (slot = 0; slot < 4; ++slot) {
                digitSprite.draw(g, digitX, boardY + 41, scoreDigits[slot]);
                digitX += 15;
            }
        }

        // Frame 1 once the grid is in order.
        indicatorSprite.draw(g, boardX + 162, boardY + 44, solved ? 1 : 0);
    }

    public static void handleKey(int key) {
        // Keys are ignored while scrambling or while delay is counting.
        if (shuffleLeft <= 0 && delay <= 0) {
            int dir = -1;
            boolean toggleMode = false;
            switch (key) {
                case 1024 -> dir = 0;
                case 2048 -> dir = 1;
                case 4096 -> dir = 2;
                case 8192 -> dir = 3;
                case 16384 -> toggleMode = true;
            }

            if (dir >= 0) {
                boolean canMove;
                if (!grabbed) {
                    // A free cursor wraps around the board: moving left from column 0 lands on
                    // column 3.
                    blankX += DELTA_X[dir];
                    blankY += DELTA_Y[dir];
                    if (blankX < 0) {
                        blankX += 4;
                    } else if (blankX >= 4) {
                        blankX -= 4;
                    }

                    if (blankY < 0) {
                        blankY += 4;
                    } else if (blankY >= 4) {
                        blankY -= 4;
                    }
                } else if (!moving) {
                    canMove = true;
                    if (mode == 1) {
                        // The cursor becomes the neighbour of the gap on the side opposite the
                        // key, so tryMove slides that tile into the gap; with no neighbour on that
                        // side, nothing moves.
                        int reverseDir = OPPOSITE_DIR[dir];
                        blankX = homeX + DELTA_X[reverseDir];
                        blankY = homeY + DELTA_Y[reverseDir];
                        canMove = blankX >= 0 && blankX < 4 && blankY >= 0 && blankY < 4;
                    }

                    if (canMove) {
                        if (tryMove(dir)) {
                            moving = true;
                            // The slide distance is one cell: 35 pixels for directions 2 and 3, 25
                            // for directions 0 and 1.
                            moveRemaining = dir != 0 && dir != 1 ? 35 : 25;
                            moveDir = dir;
                            moveStep = 0;
                        }
                    }

                }
            }

            // Grab cannot be toggled in mode 1; grabbing restarts the arrow bob.
            if (mode != 1 && toggleMode) {
                grabbed = !grabbed;
                if (grabbed) {
                    animIndex = 0;
                }

            }
        }
    }

    public static void load(GameScreen screen) {
        // Reads must stay in this order to match the data: three pictures, the background, then
        // the digit, indicator and arrow sprites.
        screen.loadData("/minigames.bin");
        tileImages = new Image[3];

        for (int index = 0; index < 3; ++index) {
            tileImages[index] = screen.readImage();
        }

        backgroundImage = screen.readImage();
        digitSprite = screen.readSprite(13, 19);
        indicatorSprite = screen.readSprite(10, 10);
        arrowSprite = screen.readSprite(9, 8);
        // The board is placed relative to the screen centre, and the picture sits 9, 71 inside it.
        boardX = screen.centerX - 89;
        boardY = screen.midY - 101;
        overlayX = boardX + 9;
        overlayY = boardY + 71;
        screen.finishLoad();
    }

    /**
     * frame picks one of the three pictures read by load.
     */
    public static void selectFrame(int frame) {
        tileImage = tileImages[frame];
    }

    private static boolean tryMove(int dir) {
        int deltaX = DELTA_X[dir];
        int deltaY = DELTA_Y[dir];
        int targetX = blankX + deltaX;
        int targetY = blankY + deltaY;
        // Markers reset before the bounds check, so a rejected move also clears the previous
        // animation data.
        swappedValueB = -1;
        swappedValueA = -1;
        slidingRow = -1;
        slidingCol = -1;
        int probe;
        int row;
        int tmpValue;
        // Mode 2 never fails and leaves the cursor in place.
        if (mode == 2) {
            // Rotate the whole row or column by one cell with wrap-around
            probe = -1;
            int count;
            if (deltaX != 0) {
                row = blankX;

                // Five passes cover four cells: the first only reads, and each later pass writes
                // the previous value one step on, so row a, b, c, d with the cursor at column 1
                // moving right ends as d, a, b, c.
                for (count = 4; count >= 0; --count) {
                    if (row < 0) {
                        row = 3;
                    } else if (row >= 4) {
                        row = 0;
                    }

                    tmpValue = grid[blankY][row];
                    if (probe >= 0) {
                        grid[blankY][row] = probe;
                    }

                    probe = tmpValue;
                    row += deltaX;
                }

                slidingRow = blankY;
            } else {
                row = blankY;

                for (count = 4; count >= 0; --count) {
                    if (row < 0) {
                        row = 3;
                    } else if (row >= 4) {
                        row = 0;
                    }

                    tmpValue = grid[row][blankX];
                    if (probe >= 0) {
                        grid[row][blankX] = probe;
                    }

                    probe = tmpValue;
                    row += deltaY;
                }

                slidingCol = blankX;
            }
        } else {
            if (targetX < 0 || targetX >= 4 || targetY < 0 || targetY >= 4) {
                return false;
            }

            swappedValueA = grid[blankY][blankX];
            swappedValueB = grid[targetY][targetX];
            grid[blankY][blankX] = swappedValueB;
            grid[targetY][targetX] = swappedValueA;
            // If either swapped cell is the home cell, home moves to the other one.
            if (targetX == homeX && targetY == homeY) {
                homeX = blankX;
                homeY = blankY;
            } else if (blankX == homeX && blankY == homeY) {
                homeX = targetX;
                homeY = targetY;
            }

            blankX = targetX;
            blankY = targetY;
        }

        // solved is recomputed after every successful move, scramble moves included; probe runs 0
        // to 15 in row-major order, matching the starting layout.
        solved = true;
        probe = 0;

        for (row = 0; row < 4; ++row) {
            for (tmpValue = 0; tmpValue < 4; ++probe) {
                if (grid[row][tmpValue] >= 0 && grid[row][tmpValue] != probe) {
                    solved = false;
                }

                ++tmpValue;
            }
        }

        return true;
    }

}
