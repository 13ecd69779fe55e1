/*
 * Runs the game's full-screen modes from one shared `state` value: splash and title screens, an
 * inventory grid, message boxes, scripted dialogue with sliding portraits, tile wipes, cutscenes,
 * statistics, award and puzzle pages, and an animated menu. Each tick `advanceFrame` moves timers
 * and the current state's animation, while `renderScreen` draws that same state and then the
 * common overlays. Public show/start/load methods lay text into `textMetrics`, size the shared box
 * fields, and finish by calling the subclass's `setState`. `loadGameAssets` must run first,
 * because it fills the font, tiles, panel frames and layout values. `loadMenuAssets` and
 * `loadStrings` supply the sprites, script bytes and string tables that later screens index.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameScreen extends BaseCanvas implements LookupTables {
	private static String spareText = null;

	private Main app;
	/**
	 * Set by `showSplash` once a mode beyond the last splash is requested; it gates the tooltip
	 * blink update and the state-92 text.
	 */
	private boolean splashesDone;
	
	/**
	 * Turns on the scrolling tile backdrop, the box growth animation, the bottom vignette and the
	 * walking sprite on menu entry.
	 */
	public boolean showBackdrop;
	
	/**
	 * Only `requestExit` sets this, and only while the title splash is up; state 91 waits on it
	 * instead of on `idleTimer`.
	 */
	private boolean exitRequested;
	
	/**
	 * Chooses how many trailing characters of the state-92 text are hidden; see that case in
	 * `renderScreen`.
	 */
	public int loadStep;
	public boolean paused;
	public int state;
	public int flashTimer;
	public int shakeTimer;
	public int pendingAction;
	public String localePrefix;
	
	private int splashIndex;
	private int idleTimer;
	public int floor;
	public int currentRoom;
	public int previousRoom;
	public int lastAction;
	public boolean confirmed;
	public boolean skipAllowed;
	/**
	 * Twenty inventory slots, where a negative entry means empty; `getSlotItem` reads the primary
	 * array first and falls back to the secondary one.
	 */
	public int[] primarySlots = new int[20];
	public int[] secondarySlots = new int[20];
	public int lifeCount;
	public int starCount;
	/**
	 * One digit (0 to 9) per entry, because `formatDigits` indexes `DIGITS` with each value.
	 */
	public int[] playTime = new int[3];
	public boolean countdownRunning;
	public int[] countdown = new int[4];
	public boolean[] unlocked = new boolean[3];
	public int[] puzzleRecords = new int[3];
	/**
	 * Once `showStatistics` finds the full row list too tall, this is set and nothing here clears
	 * it, so later statistics screens keep the short row list.
	 */
	private boolean compactLayout;
	
	public int centerX;
	private int titleY;
	private int bottomBound;
	public int midY;
	private int headerY;
	private int listTop;
	private int listHeight;
	public int cameraX;
	public int cameraY;
	
	public int viewWidth;
	public int viewHeight;
	private int textWidth;
	private int optionWidth;
	private int optionHeight;
	private int awardRowHeight;
	
	private int tileCols;
	private int tileRows;
	
	public String[] menuStrings;
	public String[] miscStrings;
	private String[] itemNames;
	private String[] itemDescriptions;
	private String[] dialogueLines;
	public String[] roomNames;
	private String[] sceneTexts;
	
	/**
	 * Scratch layout buffer handed to `layoutTextAt` by `showTitledText`.
	 */
	private int[] lineBuffer = new int[256];
	/**
	 * Wipe position for state 5: it moves by four times `slideVelocity` per tick between
	 * `slideMin` and `slideMax`, and `renderScreen` turns it into per-cell square sizes.
	 */
	private int slideOffset;
	private int slideMin;
	private int slideMax;
	private int slideVelocity;
	private int slideDir;
	public boolean slideFinished;
	/**
	 * Shared message box geometry: `advanceFrame` grows `boxWidth` by `boxStep` until it reaches
	 * `boxTargetWidth`, `drawBox` keeps the growing box centred inside the target width, and
	 * `onPress` ignores keys until the two are equal.
	 */
	private int boxX;
	private int boxY;
	private int boxWidth;
	private int boxHeight;
	private int boxTargetWidth;
	private int boxStep;
	private int bgScrollX;
	public int phase;
	private int frameTick;
	/**
	 * Dialogue records of five bytes: event, value, a part byte (speaker type in the high nibble,
	 * portrait index in the low nibble), then a 16-bit index into `dialogueLines`, high byte
	 * first.
	 */
	private byte[] scriptData;
	private int targetEvent;
	private int targetValue;
	private int scriptPos;
	
	private int currentPart;
	
	private int partType;
	private int currentPartIndex;
	private int partIndex;
	
	/**
	 * Number of characters of `currentText` drawn by `drawWrappedText`; -1 means nothing is shown
	 * yet.
	 */
	private int revealedChars;
	public int cutsceneIndex;
	private Image cutsceneImage;
	private int cutsceneId;
	private int cutsceneFrame;
	private int cutsceneHeight;
	public Image cartoonImage;
	
	public int selectedSlot;
	public String tooltip;
	
	private int pageStart;
	private int gridCol;
	private int gridRow;
	private String currentText;
	public String footnote;
	private int portraitId;
	/**
	 * Filled by the layout calls: [0] holds the block width and [1] its height, and from index 2
	 * come groups of four (line width, y offset, start character, length), ended by a negative
	 * width.
	 */
	private int[] textMetrics = new int[256];
	private Image walkSprite;
	/**
	 * `walkState` indexes `DIRECTION_DX` (4 gives dx 0 and means at rest), `walkFacing` is the
	 * side the sprite is drawn from, and `walkX` is its offset from that edge, reaching 0 when
	 * fully in view.
	 */
	private int walkState;
	private int walkFacing;
	private int walkX;
	private int walkStep;
	private int menuTimer;
	public boolean finished;
	private int spriteIndex;
	private int itemCount;
	private int blinkIndex;
	/**
	 * Sized to match the 80 entries of `font.charOffsets`: in state 81 one entry per menu
	 * character, in state 70 one per statistics row.
	 */
	private boolean[] itemRevealed = new boolean[80];
	private int[] itemTimers = new int[80];
	private int bobIndex;
	public int scrollLeft;
	public int scrollRight;
	public int puzzleIndex;
	public int awardIndex;
	
	public Image backgroundImage;
	private Image tileImage;
	private Image logoImage;
	private Image cursorImage;
	private Image[][] portraitImages;
	private Image[] spriteImages;
	private Sprite buttonIcons;
	private Sprite arrowSprites;
	private Sprite[] boxFrames;
	private Sprite slotFrame;
	private Image vignetteImage;
	/**
	 * Two-frame cycle; its current frame selects the second bank of eight panel frames in style-1
	 * panels.
	 */
	private Queue tooltipBlink;
	private Sprite statIcons;
	private Image[] awardImages;
	private Image[] awardImagesLocked;

	public GameScreen(Main midlet) {
		super(midlet);
		this.app = midlet;
	}
	
	/**
	 * Per-tick update. Counters shared by all states run first, then the switch animates whatever
	 * the current state shows.
	 */
	public final void advanceFrame(int delta) {
		// `frameTick` counts 11 down to 0 and wraps, a 12-tick cycle that times the title hint
		// blink.
		if (--this.frameTick < 0) {
			this.frameTick = 11;
		}
		
		// Arrow nudge timers set by `shiftChoice`; the render code reads `SCROLL_OFFSETS` at these
		// values.
		if (this.scrollLeft > 0) {
			this.scrollLeft--;
		}
		if (this.scrollRight > 0) {
			this.scrollRight--;
		}

		if (this.splashesDone) {
			this.tooltipBlink.update();
		}

		if (this.showBackdrop && !this.paused) {
			int w = this.tileImage.getWidth();

			// Wrapping at the tile width keeps `bgScrollX` within [0, width), which
			// `drawBackground` needs so every row still covers the left edge.
			this.bgScrollX += 4;
			if (this.bgScrollX >= w) {
				this.bgScrollX -= w;
			}
			// Clamping stops the last step from overshooting, so `onPress` sees an exact match
			// once growth ends.
			if (this.boxWidth < this.boxTargetWidth) {
				this.boxWidth += this.boxStep;
				if (this.boxWidth > this.boxTargetWidth) {
					this.boxWidth = this.boxTargetWidth;
				}
			}
		}

		switch (this.state) {
			default:
				break;
			case 5:
				//$FALL-THROUGH$
			case 91:
				// States 5 and 91 share a label; this test splits the wipe (5) from the splash
				// (91).
				if (this.state == 5) {
					// A forward wipe is judged finished before it moves, a backward one after
					// moving, so each stops on the first tick past its bound.
					if (this.slideOffset >= this.slideMax && this.slideVelocity > 0) {
						this.slideFinished = true;
						break;
					}
	
					this.slideOffset += 4 * this.slideVelocity;
					if (this.slideOffset <= this.slideMin && this.slideVelocity < 0) {
						this.slideFinished = true;
						break;
					}
	
					break;
				}

				// The title splash (index 3) stays until `requestExit` was called; the other
				// splashes leave when `idleTimer`, started from `IMAGE_DELAYS`, runs below zero.
				if (this.splashIndex == 3) {
					if (!this.exitRequested) {
						break;
					}
				} else {
					if (this.idleTimer >= 0) {
						this.idleTimer -= delta;
					}
					if (this.idleTimer >= 0) {
						break;
					}
				}
	
				setState(92);
				break;
			case 6:
				// Short-circuit order matters: `menuTimer` only counts down once `revealNextChar`
				// reports no more text, so the full line stays for the `HOLD_FRAMES` ticks set by
				// `showFloorChange` before `finished` turns true.
				this.finished = !revealNextChar()
					&& --this.menuTimer <= 0;
				break;
			case 30:
				// The cutscene reveals text until `advanceCutscene` marks it finished; after that
				// it falls into the idle case 31.
				if (!this.finished) {
					revealNextChar();
					break;
				} 
				//$FALL-THROUGH$
			case 31:
				break;
			case 4:
				boolean cycle = false;

				// A change of speaker is made when no portrait is on screen but one is wanted, or
				// when the outgoing portrait has moved a full sprite width off its edge (walking
				// outward means `walkState` equals `walkFacing`).
				if (this.currentPart < 0 && this.partType >= 0) {
					cycle = true;
				}
				if (!cycle && this.walkState == this.walkFacing) {
					cycle = this.walkX * DIRECTION_DX[this.walkState] >= this.walkSprite.getWidth();
				}
	
				if (cycle) {
					this.currentPart = this.partType;
					this.currentPartIndex = this.partIndex;
					// A negative part clears the portrait. Part 0 enters from the left (drawn from
					// the left edge, moving +x) and the other parts enter from the right, each
					// starting one sprite width outside the screen.
					if (this.currentPart < 0) {
						this.walkSprite = null;
						this.walkState = 4;
					} else {
						this.walkStep = 0;
						if (this.currentPart == 0) {
							this.walkFacing = 3;
							this.walkState = 2;
						} else {
							this.walkFacing = 2;
							this.walkState = 3;
						}
						this.walkSprite = this.portraitImages[this.currentPart][this.currentPartIndex];
						this.walkX = DIRECTION_DX[this.walkFacing] * this.walkSprite.getWidth();
					}
				}
				// Text reveal and `onTextDone` wait until the portrait has stopped moving.
				if (this.walkState == 4) {
					if (this.finished) {
						onTextDone();
					} else {
						revealNextChar();
					}
				} else {
					stepWalk();
				}
				break;
			case 70:
				if (this.boxWidth == this.boxTargetWidth) {
					// After the box has grown, one more row is revealed each tick. Its shake timer
					// is set to `SHAKE_OFFSETS.length` and then decremented in the same pass, so
					// the renderer reads indexes 4 down to 0.
					int i;
					for (i = 0; i < this.itemCount; i++) {
						if (!this.itemRevealed[i]) {
							this.itemRevealed[i] = true;
							this.itemTimers[i] = SHAKE_OFFSETS.length;
							break;
						}
					}
					for (i = this.itemCount; --i >= 0;) {
						if (this.itemTimers[i] > 0) {
							this.itemTimers[i]--;
						}
					}
				}
				break;
			case 80:
				if (this.walkState != 4) {
					stepWalk();
				}
				// `bobIndex` cycles through `BOB_OFFSETS` for the menu cursor.
				this.bobIndex++;
				if (this.bobIndex >= BOB_OFFSETS.length) {
					this.bobIndex = 0;
				}
				break;
			case 81:
				boolean done = true;

				// Each tick takes the next group from `BLINK_ORDER` and reveals every eighth
				// character from it; for example, with 20 characters group 4 reveals characters 4
				// and 12.
				if (this.blinkIndex < BLINK_ORDER.length) {
					int group = BLINK_ORDER[this.blinkIndex++];
					for (int i = group; i < this.itemCount; i += BLINK_ORDER.length) {
						this.itemRevealed[i] = true;
						this.itemTimers[i] = BLINK_DELTAS.length;
					}
				}
	
				// Timers are decremented before they are read, so a timer set to 3 writes
				// `BLINK_DELTAS` 2, -4 and 0 into that character's offset over three ticks. When
				// none stays at zero or above, the menu accepts input and moves to state 80.
				for (int i = this.itemCount; --i >= 0;) {
					if (--this.itemTimers[i] >= 0) {
						this.font.charOffsets[i] = BLINK_DELTAS[this.itemTimers[i]];
						done = false;
					}
				}
	
				if (done) {
					this.inputMode = 1;
					setState(80);
				}
				break;
		}
	}
	
	/**
	 * Moves the sprite one step along `SLIDE_SPEEDS`, whose zero entry is replaced by the sprite's
	 * size minus 56. The other entries sum to 56, so the five steps cover exactly one sprite size.
	 * For a 100-px-wide sprite that starts at -100, `walkX` goes -92, -72, -28, -8 and then 0,
	 * where it stops.
	 */
	private void stepWalk() {
		int delta = SLIDE_SPEEDS[walkStep++];
		int dir = DIRECTION_DX[walkState];
		if (delta == 0) {
			delta = (dir != 0 ? walkSprite.getWidth() : walkSprite.getHeight()) - 56;
		}
		walkX += dir * delta;
		// Reaching 0 means fully on screen; outward walks start at 0 and move away, so this test
		// only ends inward walks.
		if (walkX == 0) {
			walkState = 4;
		}
	}
	
	public final void onPress(int key, int mode) {
		// Key presses are dropped while a message box is still growing.
		if (this.boxWidth != this.boxTargetWidth) {
			return;
		}
		handlePress(key, mode);
	}

	/**
	 * Draws the current state, then the shared overlays: tooltip panel, vignette, footnote and
	 * softkey icons. `flashTimer` and `shakeTimer` are counted down here, once per draw, rather
	 * than in `advanceFrame`.
	 */
	public final void renderScreen(Graphics g) {
		g.setClip(0, 0, this.width, this.height);

		switch (this.state) {
			case 0:
				//$FALL-THROUGH$
			case 2:
				drawRoom(g);
				break;
			case 1: {
				drawRoom(g);
				drawBox(g);
	
				// Inventory grid of 4 columns by 3 rows starting at row `pageStart`, so the first
				// visible slot is `pageStart` times 4. Frame 0 marks the selected slot, 1 a filled
				// slot and 2 an empty one.
				int arrowX = this.centerX - 11;
				int pageTop = this.boxY - 3;
				if (this.pageStart > 0) {
					this.arrowSprites.draw(g, arrowX, pageTop, 0);
				}
	
				int slotStartX = 12;
				int slotStartY = 25;
				int slotGapX = 38;
				int slotGapY = 35;
	
				int gridTop = pageTop + slotStartY;
				int slotIndex = this.pageStart << 2;
				for (int row = 0; row < 3; row++) {
					int gridLeft = this.boxX + slotStartX;
	
					for (int col = 0; col < 4; col++) {
						// Slots 20 and up, which appear when the page shows rows 3 to 5, come back
						// as -1 from `getSlotItem` and draw empty.
						int item = getSlotItem(slotIndex);
						int frameIdx = slotIndex == this.selectedSlot ?
							0 : (item >= 0 ? 1 : 2);
						this.slotFrame.draw(g, gridLeft, gridTop, frameIdx);
	
						if (item >= 0) {
							Sprite2.drawIcon(g, item, gridLeft + 13, gridTop + 13);
						}
	
						gridLeft += slotGapX;
						slotIndex++;
					}
	
					gridTop += slotGapY;
				}

				gridTop -= 5;
				int lastSlot = findLastFilledSlot();
				// The down arrow shows while the last filled slot lies below the visible rows; for
				// example, last slot 13 is row 3, and with `pageStart` 0 that gives 3 >= 3.
				if (lastSlot / 4 >= this.pageStart + 3) {
					this.arrowSprites.draw(g, arrowX, gridTop, 1);
				}

				int infoTop = gridTop + 25;
				int item = getSlotItem(this.selectedSlot);
	
				if (item >= 0) {
					// The clip is reset because `drawPanel` leaves it at the box bounds, and the
					// item name and description may reach outside them.
					g.setClip(0, 0, this.width, this.height);
					String itemName = getItemName(item);
					this.font.drawText(g, itemName, this.width >> 1, infoTop, 17);
					int textY = infoTop + 12 + this.font.lineHeight;
					drawText(g, this.currentText, this.textMetrics, this.width >> 1, textY, 1);
				}
			}
			break;
			case 3:
				drawRoom(g);
				drawBox(g);

				// Text waits until the box has finished growing. `portraitId`, set by
				// `showItemEntry`, adds that item's icon below the laid-out text height.
				if (this.boxWidth >= this.boxTargetWidth) {
					int MARGIN = 10;
					int textY = this.boxY + MARGIN;
					drawText(g, this.currentText, this.textMetrics, this.centerX, textY, 1);

					if (this.portraitId >= 0) {
						textY += this.textMetrics[1];
						Sprite2.drawIcon(g, this.portraitId, this.centerX, textY + 2 + 12);
					}
				}
				break;
			case 4:
				if (isPuzzleOpen()) {
					drawBackground(g);
					SlidingPuzzle.paint(g);
				} else {
					drawRoom(g);
				}
				g.setClip(0, 0, this.width, this.height);
				if (this.walkSprite != null) {
					// The portrait sits on the screen bottom but no lower than half of `boxY`.
					// Anchor 20 (TOP|LEFT) places the left-side speaker, and 24 (TOP|RIGHT)
					// measures `walkX` from the right edge.
					int spriteY = this.height - this.walkSprite.getHeight();
					int spriteTop = this.boxY >> 1;
					if (spriteY > spriteTop) {
						spriteY = spriteTop;
					}
					if (this.walkFacing == 3) {
						g.drawImage(this.walkSprite, this.walkX, spriteY, 20);
					} else {
						g.drawImage(this.walkSprite, this.width + this.walkX, spriteY, 24);
					}
				}
				drawBox(g);
				drawWrappedText(g, 18, this.boxY + 10, 4);
				break;

			case 5: {
				drawRoom(g);
				g.setClip(0, 0, this.viewWidth, this.viewHeight);
				g.setColor(-16777216);

				// Wipe drawn as a grid of 24-px cells, each filled with a centred square whose
				// side falls by `stepX` per column and by `stepY` per row. It is capped at 24 and
				// skipped at zero or below; for example, offset 26 and `stepX` 1 give sides 24,
				// 24, 24, 23, 22 and so on.
				int size = this.slideOffset;
				int tileSize = 24;
				int originX = 0 + (tileSize >> 1);
				int originY = 0 + (tileSize >> 1);
	
				int stepX = DIRECTION_DX[this.slideDir] * this.slideVelocity;
				int stepY = DIRECTION_DY[this.slideDir] * this.slideVelocity;
	
				for (int y = 0; y < this.viewHeight; y += tileSize) {
					int cellY = y + originY;
					int wave = size;
	
					// Horizontal wipes start each row from `slideOffset`, while vertical ones use
					// `size`, which drops by `stepY` per row.
					if (stepX != 0) {
						wave = this.slideOffset;
					}
	
					for (int x = 0; x < this.viewWidth; x += tileSize) {
						int w = wave > tileSize ? tileSize : wave;
						if (w > 0) {
							g.fillRect(x + originX - (w >> 1), cellY - (w >> 1), w, w);
						}
						wave -= stepX;
					}
	
					size -= stepY;
				}
				break;
			}

			case 6: {
				g.setColor(-16777216);
				g.fillRect(0, 0, this.width, this.height);

				int lineHeight = this.textMetrics[1];
				// Centres the laid-out text block vertically on `midY`.
				int textY = this.midY - (lineHeight >> 1);
				drawWrappedText(g, this.centerX, textY, 1);
				break;
			}
			case 10:
				drawBackground(g);
				SlidingPuzzle.paint(g);
				break;
			case 30: {
				g.setColor(-16777216);
				g.fillRect(0, 0, this.width, this.height);

				int lineHeight = this.font.lineHeight;
				// The text area is at least five lines tall and starts centred in the space above
				// `bottomBound`.
				int textHeight = lineHeight * 5;

				if (this.textMetrics[1] > textHeight) {
					textHeight = this.textMetrics[1];
				}

				int textTop = (this.bottomBound >> 1) - (textHeight >> 1);
				if (this.cutsceneImage != null) {
					int imageTop = this.height / 3;

					// With an image, the text moves down by half the image's centre y plus a
					// quarter of its height, but not past `bottomBound`. If the image's bottom
					// edge plus 2 px would then overlap the text, the image centre is raised by
					// the overlap (anchor 3 centres the image).
					if ((textTop += (imageTop >> 1) + (this.cutsceneHeight >> 2)) + textHeight > this.bottomBound) {
						textTop = this.bottomBound - textHeight;
					}

					int bottomLimit = textTop - (imageTop + (this.cutsceneHeight >> 1) + 2);
					if (bottomLimit < 0) {
						imageTop += bottomLimit;
					}

					g.drawImage(this.cutsceneImage, this.centerX, imageTop, 3);
				}
				g.setClip(0, 0, this.width, this.height);
				drawWrappedText(g, 12, textTop, 4);
				break;
			}
			case 31:
				g.setColor(-16777216);
				g.fillRect(0, 0, this.width, this.height);
				g.drawImage(this.cartoonImage, this.centerX, this.titleY, 3);
				break;
			case 70: {
				int itemMargin = 8;
				
				int OPTION_CLIP = 2;

				drawBackground(g);
				drawBox(g);

				// Rows appear one by one as `advanceFrame` marks them revealed. Each fills a
				// panel, draws its border and a 2-px shadow strip (the clip is 2 px taller to
				// include it), then a label and value whose sides alternate between rows.
				if (this.boxWidth == this.boxTargetWidth) {
					int optionX = this.boxX + itemMargin + 5;
					int optionY = this.boxY + itemMargin + 5;
					int DRAW_OFFS = this.optionHeight - 35;
					int[] items = this.compactLayout ? SHORT_INFO_ROWS : INFO_ROWS;
					int index = 0;

					for (int i = 0; i < items.length && this.itemRevealed[i]; i++) {
						String valueText = null;
						switch (items[i]) {
							// Codes 9 and 11 format a count against fixed totals of 5 and 40, 10
							// formats `playTime` with a colon after the first digit, and 12 asks
							// the subclass for its bonus value.
							case 9:
								valueText = BaseCanvas.replace(this.miscStrings[20],
									new String[]{"%n%", "%t%"},
									new int[]{this.lifeCount, 5});
								break;
							case 10:
								valueText = formatDigits(this.playTime, PLAY_TIME_COLONS);
								break;
							case 11:
								valueText = BaseCanvas.replace(this.miscStrings[20],
									new String[]{"%n%", "%t%"},
									new int[]{this.starCount, 40});
								break;
							case 12:
								valueText = BaseCanvas.replace(this.miscStrings[21],
									"%n%", getBonusValue());
								break;
						}

						int rowWidth = this.optionWidth;
						int rowHeight = this.optionHeight;
						int rowX = optionX;
						int rowY = optionY;

						int textY = rowY + 3;

						g.setClip(rowX, rowY, rowWidth, rowHeight + OPTION_CLIP);
						g.setColor(PANEL_COLORS[2][0]);
						g.fillRect(rowX, rowY, rowWidth, rowHeight);
						g.setColor(PANEL_COLORS[2][1]);
						g.fillRect(rowX + 1, rowY, rowWidth - 2, 1);
						g.fillRect(rowX + 1, rowY + rowHeight - 1, rowWidth - 2, 1);
						g.fillRect(rowX, rowY + 1, 1, rowHeight - 2);
						g.fillRect(rowX + rowWidth - 1, rowY + 1, 1, rowHeight - 2);
						g.setColor(PANEL_COLORS[2][2]);
						g.fillRect(rowX, rowY + rowHeight, rowWidth, 2);

						int iconX;
						int ICON_SIZE;
						if (index == 0) {
							ICON_SIZE = 32;
							iconX = optionX + 4;

							int textX = iconX + ICON_SIZE + 4;
							this.font.drawText(g, this.miscStrings[items[i]], textX, textY, 20);
							this.font.drawText(g, valueText, textX, textY + 3 + this.font.charHeight, 20);

						} else {
							ICON_SIZE = 32;
							iconX = optionX + this.optionWidth - ICON_SIZE - 4;

							int textX = iconX - 4;
							this.font.drawText(g, this.miscStrings[items[i]], textX, textY, 24);
							this.font.drawText(g, valueText, textX, textY + 3 + this.font.charHeight, 24);
						}
						index = 1 - index;

						// The icon frame follows the row position `i`, and the bounce comes from
						// `SHAKE_OFFSETS` at the row's timer.
						int iconY = rowY + DRAW_OFFS + SHAKE_OFFSETS[this.itemTimers[i]];
						this.statIcons.draw(g, iconX, iconY, i);
						optionY += this.optionHeight + itemMargin;
					}
				}
				break;
			}
			case 71: {
				drawBackground(g);

				int ARROW_H = 22;

				boolean isUnlocked = isUnlocked(this.awardIndex);
				// The description box sits at 7/8 of the list area and is pulled up so its bottom
				// plus 2 px stays above `bottomBound`.
				int y = this.listHeight * 7 >> 3;

				this.boxY = this.listTop + y;
				if (this.boxY + this.boxHeight + 2 > this.bottomBound) {
					this.boxY = this.bottomBound - (this.boxHeight + 2);
				}

				// The award image is bottom-anchored (33) at 4/5 of the list area, but no lower
				// than leaves room for two text lines plus 20 px above `bottomBound`. Locked
				// awards use the palette-cleared copy built in `loadMenuAssets`.
				int scrollMax = this.bottomBound - (2 + 2 * this.font.lineHeight + 20);
				int imageTop = this.listTop + (this.listHeight << 2) / 5;
				if (imageTop > scrollMax) {
					imageTop = scrollMax;
				}
				g.drawImage(isUnlocked ? this.awardImages[this.awardIndex]
					: this.awardImagesLocked[this.awardIndex], this.centerX, imageTop, 33);

				int titleY = this.listTop + (this.listHeight >> 4);
				int titleId = AWARD_TITLES[this.awardIndex];
				String title = this.miscStrings[titleId];
				this.font.drawText(g, title, this.centerX, titleY, 17);

				int descY = this.boxY + 10;
				drawBox(g);
				drawText(g, this.currentText, this.textMetrics, this.centerX, descY, 1);

				if (!isUnlocked) {
					g.setClip(0, 0, this.width, this.height);
					this.font.drawText(g, this.miscStrings[26],
						this.centerX, this.midY, 3);
				}

				y = this.midY - 11;

				// The left arrow shows unless this is the first of the five awards and the right
				// one unless it is the last; each arrow is pushed outward by `SCROLL_OFFSETS`
				// while its timer from `shiftChoice` runs.
				if (this.awardIndex > 0) {
					int ox = 10 - SCROLL_OFFSETS[this.scrollLeft];
					this.arrowSprites.draw(g, ox, y, 2);
				}
				if (this.awardIndex + 1 < 5) {
					int ox = this.width + SCROLL_OFFSETS[this.scrollRight]
						- ARROW_H - 10;
					this.arrowSprites.draw(g, ox, y, 3);
				}
				break;
			}
			case 72: {
				drawBackground(g);

				int PUZZLE_MARGIN = 10;
				int ARROW_H = 22;

				String puzzleLabel = BaseCanvas.replace(this.miscStrings[27],
					"%n%", this.puzzleIndex + 1);

				int y = this.listTop + (this.listHeight >> 4);
				int titleId = PUZZLE_TITLES[this.puzzleIndex];
				String puzzleTitle = this.miscStrings[titleId];
				this.font.drawText(g, puzzleLabel, this.centerX, y, 17);

				y += this.font.lineHeight + 3;
				this.font.drawText(g, puzzleTitle, this.centerX, y, 17);

				String scoreText;
				// The record is zero-padded to four digits (37 becomes "0037"). The font alignment
				// is changed just for this line and then set back to 0.
				this.font.align = 2;
				if (this.unlocked[this.puzzleIndex]) {
					scoreText = Integer.toString(this.puzzleRecords[this.puzzleIndex]);
					while (scoreText.length() < 4) {
						scoreText = "0" + scoreText;
					}
					scoreText = this.miscStrings[33] + " " + scoreText;
				} else {
					scoreText = this.miscStrings[26];
				}
				this.font.drawText(g, scoreText, this.centerX, this.midY, 3);
				this.font.align = 0;

				int afterScoreY = this.listTop + (this.listHeight * 5 >> 3);
				this.boxY = afterScoreY - PUZZLE_MARGIN;
				drawBox(g);
				drawText(g, this.currentText, this.textMetrics, this.centerX, afterScoreY, 1);

				int arrowY = this.midY - 11;
				if (this.puzzleIndex > 0) {
					int ox = 10 - SCROLL_OFFSETS[this.scrollLeft];
					this.arrowSprites.draw(g, ox, arrowY, 2);
				}
				if (this.puzzleIndex + 1 < 3) {
					int ox = this.width + SCROLL_OFFSETS[this.scrollRight]
						- ARROW_H - 10;
					this.arrowSprites.draw(g, ox, arrowY, 3);
				}
				break;
			}
			case 80: {
				drawBackground(g);
				drawStage(g);

				int itemWidth = this.font.width(this.menuItems[this.cursorIndex]);
				int stepX = 6;
				int OFFSET_SCALE = 2;
				int BOB_CENTER = 3;
				int lineHeight = this.font.charHeight;
				int rowHeight = 12 + lineHeight;

				// The cursor goes left of the selected item with the same per-row offsets and `12
				// + charHeight` row spacing as `drawStage`. Anchor 10 (VCENTER|RIGHT) puts its
				// right edge at `cursorX`, and `BOB_OFFSETS` makes it bob.
				int cursorX = this.menuX - (itemWidth >> 1) + stepX * MENU_OFFSETS_X[this.cursorIndex] - BOB_CENTER;
				int cursorY = this.menuY + this.cursorIndex * rowHeight + OFFSET_SCALE * MENU_OFFSETS_Y[this.cursorIndex] +
					(lineHeight >> 1);

				cursorX += BOB_OFFSETS[this.bobIndex];
				g.drawImage(this.cursorImage, cursorX, cursorY, 10);
				break;
			}

			case 81:
				drawBackground(g);
				drawStage(g);
				break;

			case 82: {
				int y;
				drawBackground(g);
				drawBox(g);

				if (this.boxWidth == this.boxTargetWidth) {
					drawMessage(g, 22, this.boxY + 10, 1);

					int ARROW_SIZE = 22;
					int ARROW_TEXT_GAP = 8;
					int flags = getFlags();
					int arrowX = this.centerX - (ARROW_SIZE >> 1);

					// `getFlags` bit 1 shows the up arrow above the box and bit 2 the down arrow
					// below it.
					if ((flags & 1) > 0) {
						y = this.boxY - (ARROW_SIZE + ARROW_TEXT_GAP);
						this.arrowSprites.draw(g, arrowX, y, 0);
					}

					if ((flags & 2) > 0) {
						y = this.boxY + this.boxHeight + ARROW_TEXT_GAP;
						this.arrowSprites.draw(g, arrowX, y, 1);
					}
				}
				break;
			}
			case 90: {
				g.setColor(-16777216);
				g.fillRect(0, 0, this.width, this.height);

				String secondLine = this.miscStrings[25];
				String firstLine = this.miscStrings[24];
				int y = this.titleY - this.font.lineHeight;
				this.font.drawText(g, firstLine, this.centerX, y, 17);
				this.font.drawText(g, secondLine, this.centerX, y + this.font.lineHeight, 17);
				break;
			}
			case 91:
				g.setColor(-1);
				g.fillRect(0, 0, this.width, this.height);
				g.drawImage(this.backgroundImage, this.centerX, this.titleY, 3);

				if (this.splashIndex == 3) {
					String hint = this.miscStrings[8];
					int BLINK_MASK = 4080;
					int EDGE = this.height >> 4;
					// Mask bits 4 to 11 are set, so the hint shows while `frameTick` is 4 to 11: 8
					// of every 12 ticks.
					if ((1 << this.frameTick & BLINK_MASK) != 0) {
						this.font.drawText(g, hint, this.centerX, this.height - (EDGE + this.font.charHeight), 17);
					}
				}
				break;
			case 92:
				if (this.splashesDone) {
					drawBackground(g);
					String base = this.miscStrings[51];

					int w = this.font.width(this.miscStrings[51]);
					// `len` runs 1, 2, 3 as `loadStep` rises from 3, hiding 2, 1 and then 0
					// trailing characters. The width is measured on the full string, so the left
					// edge stays put while the shown text changes.
					int len = 1 + (this.loadStep - 3) % 3;
					String shown = base.substring(0, (base.length() + len) - 3);

					int x = this.centerX - (w >> 1);
					this.font.drawText(g, shown, x, this.midY, 6);
				}
		}

		if (this.tooltip != null) {
			int boxWidth = this.font.width(this.tooltip) + 40;
			int boxHeight = this.font.charHeight + 32;
			int boxX = this.centerX - (boxWidth >> 1);
			int boxY = this.headerY - 16;

			drawPanel(g, boxX, boxY, boxWidth, boxHeight, 1);

			this.font.drawText(g, this.tooltip, this.centerX, this.headerY, 17);
		}

		// The bottom vignette is left out in dialogue, cutscene, cartoon, floor-text and
		// splash/title states.
		boolean hideOverlay = (this.state == 4 || this.state == 31 || this.state == 30
			|| this.state == 6 || this.state >= 90);

		if (this.showBackdrop && !hideOverlay) {
			int overlayWidth = this.vignetteImage.getWidth();
			int overlayHeight = this.vignetteImage.getHeight();
			int overlayY = this.height - overlayHeight;

			// An image as wide as the screen is drawn once. Otherwise the left half of the screen
			// shows it anchored left and the right half shows it anchored right.
			if (overlayWidth == this.width) {
				g.setClip(0, 0, this.width, this.height);
				g.drawImage(this.vignetteImage, 0, overlayY, 20);
			} else {
				g.setClip(0, overlayY, this.centerX, overlayHeight);
				g.drawImage(this.vignetteImage, 0, overlayY, 20);
				g.setClip(this.centerX, overlayY, this.centerX, overlayHeight);
				g.drawImage(this.vignetteImage, this.width, overlayY, 24);
			}
		}

		int OVERLAY_TEXT_Y = 4;
		
		if (this.state == 0 || this.state == 2 || this.state == 3
			|| this.state == 1) {
			g.setClip(0, 0, this.width, this.height);
			int textY = this.height - OVERLAY_TEXT_Y;

			if (this.footnote != null) {
				this.font.align = 2;
				this.font.drawText(g, this.footnote, this.centerX, textY, 33);
				this.font.align = 0;
			}
		}

		// A negative softkey state draws no icon; the others map through `SOFTKEY_ICONS` to a
		// sprite frame.
		int leftKeyState = getSoftkey(0);
		int rightKeyState = getSoftkey(1);
		int y = this.height - 22;
		
		if (leftKeyState >= 0) {
			this.buttonIcons.draw(g, 4, y, SOFTKEY_ICONS[leftKeyState]);
		}
		if (rightKeyState >= 0) {
			this.buttonIcons.draw(g, this.width - 22 - 4, y, SOFTKEY_ICONS[rightKeyState]);
		}

		if (this.flashTimer > 0) {
			this.flashTimer--;
		}

		if (this.shakeTimer > 0) {
			this.shakeTimer--;
		}
	}

	/**
	 * Tiles the backdrop with alternate rows scrolling in opposite directions. Since `bgScrollX`
	 * is in [0, tileW), both row starts (-bgScrollX and bgScrollX - tileW) are at or left of 0, so
	 * the left edge is always covered.
	 */
	private void drawBackground(Graphics g) {
		Image tile = this.tileImage;
		int tileW = tile.getWidth();
		int tileH = tile.getHeight();
		int rowShift = 0;

		for (int y = 0; y < this.height; y += tileH) {
			int baseX = rowShift == 0 ? -this.bgScrollX : this.bgScrollX - tileW;
			for (int x = baseX; x < this.width; x += tileW) {
				g.drawImage(tile, x, y, 20);
			}
			rowShift = 1 - rowShift;
		}
	}

	/**
	 * Draws the menu: walking sprite, optional logo, menu lines and optional message box. Drawing
	 * is clipped to `bottomBound` so the sprite stays out of the vignette strip.
	 */
	private void drawStage(Graphics g) {
		int HEADER_GAP = 20;
		int LOGO_GAP = 10;

		g.setClip(0, 0, this.width, this.bottomBound);
		if (this.walkSprite != null) {
			int y = this.titleY - (this.walkSprite.getHeight() >> 1);
			// On menu kind 0 the sprite is kept below the logo.
			if (this.menuKind == 0) {
				int minY = HEADER_GAP + this.logoImage.getHeight() + LOGO_GAP;
				if (y < minY) {
					y = minY;
				}
			}
			if (this.walkFacing == 3) {
				g.drawImage(this.walkSprite, this.walkX, y, 20);
			} else {
				g.drawImage(this.walkSprite, this.width + this.walkX, y, 24);
			}
		}
		if (this.menuKind == 0) {
			g.drawImage(this.logoImage, this.centerX, HEADER_GAP, 17);
		}

		g.setClip(0, 0, this.width, this.height);
		// The reveal mask applies only during the state-81 intro and is cleared afterwards, so no
		// other text is affected.
		if (this.state == 81) {
			this.font.setRevealMask(this.itemRevealed);
		}
		int ox = 6;
		int OY_SCALE = 2;
		int ANCHOR = 17;
		int STEP = 12;
		int lineY = this.menuY;
		for (int i = 0; i < this.menuItems.length; i++) {
			int lineX = this.menuX + ox * MENU_OFFSETS_X[i];
			int lineDy = lineY + OY_SCALE * MENU_OFFSETS_Y[i];
			this.font.drawText(g, this.menuItems[i], lineX, lineDy, ANCHOR);
			lineY += STEP + this.font.charHeight;
		}
		if (this.state == 81) {
			this.font.setRevealMask(null);
		}
		if (this.currentText != null) {
			drawBox(g);
			int MARGIN = 10;
			drawText(g, this.currentText, this.textMetrics, this.centerX, this.boxY + MARGIN, 1);
		}
		g.setClip(0, 0, this.width, this.height);
	}

	/**
	 * Appends one digit per value and a colon after each index listed in `dots`, which must be
	 * ascending. For example, {1, 2, 3} with {0} gives "1:23".
	 */
	public static String formatDigits(int[] values, int[] dots) {
		String out = "";
		int mark = 0;
		for (int i = 0; i < values.length; i++) {
			out += DIGITS[values[i]];
			if (mark < dots.length && i == dots[mark]) {
				out += ':';
				mark++;
			}
		}
		return out;
	}

	private void drawBox(Graphics g) {
		// Shift binds looser than minus here, so the growing box is offset by half of (target
		// width minus current width) and stays centred.
		drawPanel(g, this.boxX + (this.boxTargetWidth - this.boxWidth >> 1),
			this.boxY, this.boxWidth, this.boxHeight, 0);
	}

	/**
	 * Fills the inside inset 5 px, draws the four 32x16 corner frames (base+4 to base+7), then
	 * tiles the top and bottom edges in 32-px steps and the sides in 16-px steps, cropping the
	 * last piece to what remains. It ends with the clip set to the panel, so later drawing is
	 * confined until a caller resets it.
	 */
	private void drawPanel(Graphics g, int x, int y, int width, int height, int style) {
		int CENTER_FLAG = 1;
		int ANIM_BORDER = 8;

		Sprite box = this.boxFrames[style];
		int base = 0;
		int w = width;
		int h = height;

		// Style 1 rounds both sizes up to a multiple of 8 (93 becomes 96), recentres horizontally
		// on `centerX`, moves up by half the added height, and uses frames 8 to 15 while the blink
		// queue is on frame 1.
		if (style == CENTER_FLAG) {
			int extra = w % ANIM_BORDER;
			if (extra != 0) {
				w += ANIM_BORDER - extra;
				x = this.centerX - (w >> 1);
			}

			extra = h % ANIM_BORDER;
			if (extra != 0) {
				int grow = ANIM_BORDER - extra;
				h += grow;
				y -= grow >> 1;
			}

			base += this.tooltipBlink.frame << 3;
		}

		int fill = -12445683;
		int BORDER = 5;
		int BORDER_2 = BORDER << 1;

		int innerWidth = w - BORDER_2;
		int innerHeight = h - BORDER_2;
		g.setClip(x + BORDER, y + BORDER, innerWidth, innerHeight);
		g.setColor(fill);
		g.fillRect(x + BORDER, y + BORDER, innerWidth, innerHeight);

		int cornerW = 32;
		int cornerH = 16;
		int rightX = x + w - cornerW;
		int bottomY = y + h - cornerH;
		int BORDER_PAD = 8;
		int wStep = 32;
		int hStep = 16;

		box.draw(g, x, y, base + 4);
		box.draw(g, rightX, y, base + 5);
		box.draw(g, x, bottomY, base + 6);
		box.draw(g, rightX, bottomY, base + 7);

		int tx = x + BORDER_PAD;
		for (int remaining = w - 2 * BORDER_PAD; remaining > 0; remaining -= wStep) {
			box.drawCropped(g, tx, y, remaining, 0, base);
			box.drawCropped(g, tx, bottomY, remaining, 0, base + 1);
			tx += wStep;
		}

		int ty = y + hStep;
		for (int remaining = h - cornerW; remaining > 0; remaining -= hStep) {
			box.drawCropped(g, x, ty, 0, remaining, base + 2);
			box.drawCropped(g, rightX, ty, 0, remaining, base + 3);
			ty += hStep;
		}

		g.setClip(x, y, w, h);
	}

	/**
	 * Walks the `textMetrics` line groups from index 2 until a negative width or until
	 * `revealedChars` is used up; the last visible line is cut to the remaining count. Anchor 1
	 * centres each line on `x` by its own width, and any other value left-aligns at `x`.
	 */
	private void drawWrappedText(Graphics g, int x, int topY, int anchor) {
		int lineGap = 2;
		int y = lineGap;
		int remaining = this.revealedChars;

		while (remaining > 0) {
			if (y <= 0) {
				y = lineGap;
			}

			int lineWidth = this.textMetrics[y++];
			int lineOffset = this.textMetrics[y++];
			int drawY = topY + lineOffset;

			if (lineWidth < 0) {
				break;
			}

			int startFrom = this.textMetrics[y++];
			int len = this.textMetrics[y++];
			if (len > remaining) {
				len = remaining;
			}

			int drawX = anchor == 1 ? x - (lineWidth >> 1) : x;
			this.font.drawRange(g, this.currentText, startFrom, len, drawX, drawY, 4);
			remaining -= len;
		}
	}

	public final String getItemName(int code) {
		int index = Sprite2.readScriptByte(code, 1);
		return this.itemNames[index];
	}

	/**
	 * Columns wrap from 0 to 3. Rows are clamped between 0 and the row of the last filled slot,
	 * but always allow at least rows 0 to 2; for example, last slot 5 is row 1, which still allows
	 * a maximum row of 2.
	 */
	public final void moveCursor(int dx, int dy) {
		this.gridCol += dx;
		this.gridRow += dy;

		int GRID_MOD = 1;
		int VISIBLE_ROWS = 3;
		int COLS = 4;
		int lastRow = findLastFilledSlot() / COLS;
		int maxRow = lastRow + GRID_MOD < VISIBLE_ROWS ? VISIBLE_ROWS - GRID_MOD : lastRow;

		if (this.gridCol < 0) {
			this.gridCol = COLS - GRID_MOD;
		} else if (this.gridCol >= COLS) {
			this.gridCol = 0;
		}

		if (this.gridRow < 0) {
			this.gridRow = 0;
		} else if (this.gridRow > maxRow) {
			this.gridRow = maxRow;
		}

		// When the cursor reaches or passes the bottom visible row, `pageStart` becomes the cursor
		// row minus 1. For example, row 3 on page 0 gives overflow 1 and moves `pageStart` to 2,
		// keeping one row below the cursor visible.
		if (this.gridRow < this.pageStart) {
			this.pageStart = this.gridRow;
		} else {
			int overflow = this.gridRow - (this.pageStart + VISIBLE_ROWS - 1);
			if (overflow >= 0) {
				this.pageStart += GRID_MOD + overflow;
			}
		}

		// Loads the selected item's description and lays it out at 140 px; `setState` with the
		// current state is then called again.
		this.currentText = null;
		this.selectedSlot = this.gridCol + (this.gridRow << 2);
		int slotValue = getSlotItem(this.selectedSlot);

		if (slotValue >= 0) {
			int descIndex = Sprite2.readScriptByte(slotValue, 2);
			this.currentText = this.itemDescriptions[descIndex];
			int MAX_WIDTH = 140;
			layoutText(this.currentText, MAX_WIDTH, this.textMetrics);
		}

		setState(this.state);
	}

	public final void shiftChoice(int delta) {
		int MESSAGE_MARGIN = 20;
		int SHIFT_STEP = 1;
		int I_PUZZLES = 72;
		
		this.currentText = null;
		if (this.state == I_PUZZLES) {
			this.puzzleIndex += delta;
			int step = SHIFT_STEP;
			int min = 0;
			// Clamped to the range 0 to 2; for example, index 2 plus 1 gives 3, which is pulled
			// back to 2. The award branch does the same over five entries.
			int max = 3 - step;
			if (this.puzzleIndex < min) {
				this.puzzleIndex = min;
			} else if (this.puzzleIndex >= max + step) {
				this.puzzleIndex = max;
			}
			this.currentText = this.miscStrings[32];
		} else if (this.state == 71) {
			this.awardIndex += delta;
			int step = SHIFT_STEP;
			int min = 0;
			int max = 5 - step;
			if (this.awardIndex < min) {
				this.awardIndex = min;
			} else if (this.awardIndex >= max + step) {
				this.awardIndex = max;
			}
			this.currentText = this.miscStrings[AWARD_DESCS[this.awardIndex]];
		}

		if (this.currentText != null) {
			layoutText(this.currentText, this.textWidth, this.textMetrics);
			// The box is sized to the text plus 20 px. Its target width equals its width, so it
			// appears at once without growing.
			this.boxWidth = this.textMetrics[0] + MESSAGE_MARGIN;
			this.boxHeight = this.textMetrics[1] + MESSAGE_MARGIN;
			this.boxX = this.centerX - (this.boxWidth >> 1);
			this.boxTargetWidth = this.boxWidth;
		}

		// The timer for the arrow on the side moved toward is set, so that arrow nudges outward.
		if (delta < 0) {
			this.scrollLeft = SCROLL_OFFSETS.length;
		} else if (delta > 0) {
			this.scrollRight = SCROLL_OFFSETS.length;
		}

		if (delta != 0) {
			setState(this.state);
		}
	}

	public final int getSlotItem(int index) {
		int MAX_SLOTS = 20;
		int NO_ITEM = -1;
		
		int item = NO_ITEM;
		if (index < MAX_SLOTS && (item = this.primarySlots[index]) < 0) {
			item = this.secondarySlots[index];
		}
		return item;
	}

	/**
	 * Returns 0 when no slot is filled, the same result as when only slot 0 is filled.
	 */
	private int findLastFilledSlot() {
		int MAX_SLOTS = 20;
		int last = 0;

		for (int i = 0; i < MAX_SLOTS; i++) {
			if (this.primarySlots[i] >= 0 || this.secondarySlots[i] >= 0) {
				last = i;
			}
		}
		return last;
	}

	/**
	 * Modes 0 to 3 load that splash image, start its delay and enter state 91, returning true. Any
	 * higher mode marks the splashes done and returns false. The previous image is dropped and
	 * memory released before loading.
	 */
	public final boolean showSplash(int mode) throws IOException {
		int SPLASH_COUNT = 4;
		int TITLE_SPLASH = 3;
		int LOOP_FRAME = 11;
		int FLOW_DISPLAY = 91;

		this.splashIndex = mode;
		this.backgroundImage = null;
		BaseCanvas.releaseMemory();
		this.splashesDone = mode >= SPLASH_COUNT;
		if (!this.splashesDone) {
			String path = IMAGE_PATHS[mode];
			if (mode == TITLE_SPLASH) {
				this.backgroundImage = Image.createImage(path);
			} else {
				this.backgroundImage = Image.createImage(path);
			}
			this.idleTimer = IMAGE_DELAYS[mode];
			this.frameTick = LOOP_FRAME;
			setState(FLOW_DISPLAY);
		}

		return !this.splashesDone;
	}

	public final void requestExit() {
		int TITLE_SPLASH = 3;
		
		if (this.splashIndex == TITLE_SPLASH) {
			this.exitRequested = true;
		}
	}

	public final void enterStage() {
		int MENU_PAD = 20;
		int NO_MENU = 0;
		
		// Places the menu: below centre by half the logo height plus padding for kind 0, otherwise
		// by half `headerY`.
		beginLayout();

		int y = this.midY;
		if (this.menuKind == NO_MENU) {
			y += (this.logoImage.getHeight() + MENU_PAD >> 1);
		} else {
			y += (this.headerY >> 1);
		}

		this.currentText = null;
		int textId = MENU_TEXT[this.menuKind];
		// Only menu kinds with a `MENU_TEXT` entry get a box. It sits below the menu at two thirds
		// of the spare height; for example, bottomBound 280, y 150, menuHeight 100 and boxHeight
		// 60 leave 20 spare, giving `boxY` = 150 + 50 + 13 = 213. The menu is then raised by half
		// the box height.
		if (textId >= 0) {
			this.currentText = this.menuStrings[textId];
			layoutText(this.currentText, this.textWidth, this.textMetrics);

			this.boxWidth = this.textMetrics[0] + MENU_PAD;
			this.boxHeight = this.textMetrics[1] + MENU_PAD;

			int spare = this.bottomBound - (y + (this.menuHeight >> 1) + this.boxHeight);
			this.boxX = this.centerX - (this.boxWidth >> 1);
			this.boxY = y + (this.menuHeight >> 1) + (spare << 1) / 3;
			this.boxTargetWidth = this.boxWidth;
			y -= this.boxHeight >> 1;
		}

		setOrigin(this.centerX, y);

		// Counts every menu character for the state-81 reveal. The total must stay within the
		// 80-entry reveal, timer and offset arrays.
		this.itemCount = 0;
		int menuIndex;
		for (menuIndex = this.menuItems.length; --menuIndex >= 0;) {
			this.itemCount += this.menuItems[menuIndex].length();
		}
		for (menuIndex = this.itemCount; --menuIndex >= 0;) {
			this.itemRevealed[menuIndex] = false;
			this.itemTimers[menuIndex] = 0;
		}

		this.blinkIndex = 0;

		// One of four sprites walks in from the side given by `SLIDE_STARTS`, starting a full
		// width off screen so `stepWalk` brings `walkX` to 0.
		if (this.showBackdrop) {
			this.spriteIndex = BaseCanvas.randomInt(4);
			this.walkSprite = this.spriteImages[this.spriteIndex];
			this.walkState = SLIDE_STARTS[this.spriteIndex];
			this.walkFacing = this.walkState == 3 ? 2 : 3;
			this.walkX = -(DIRECTION_DX[this.walkState] *
								this.walkSprite.getWidth());
			this.walkStep = 0;
		} else {
			this.walkSprite = null;
			this.walkState = 4;
		}

		this.bobIndex = 0;
		setState(81);
	}

	public final void showTitledText(int id, String message) {
		int TEXT_MARGIN = 12;
		int SMALL_PAD = 24;
		int BOX_PAD = 20;
		
		layoutTextAt(id, message, this.lineBuffer, this.textWidth, 9);

		this.boxX = TEXT_MARGIN;
		this.boxWidth = this.width - SMALL_PAD;
		// Full-width box (12-px margins) centred vertically in the list area, using the height
		// from the layout call.
		this.boxHeight = this.panelHeight + BOX_PAD;
		this.boxY = this.listTop + 2 + (this.listHeight - this.boxHeight >> 1);

		computeBoxGrowth();
		setState(82);
	}

	private void computeBoxGrowth() {
		int BOX_INITIAL_STEP = 24;
		int BOX_GROW_MARGIN = 16;
		int BOX_GROW_DIVISOR = 3;
		int BOX_GROW_OFFSET = 1;
		
		this.boxTargetWidth = this.boxWidth;
		this.boxStep = BOX_INITIAL_STEP;
		// The step is the smaller of 24 and (width - 16) / 3 + 1. For example, a 200-px box uses
		// step 24 and starts at 32, reaching 200 after seven ticks; a 40-px box uses step 9 and
		// starts at 22.
		int limit = (this.boxWidth - BOX_GROW_MARGIN) / BOX_GROW_DIVISOR + BOX_GROW_OFFSET;
		if (this.boxStep > limit) {
			this.boxStep = limit;
		}
		// The box starts at the smallest width above the margin and grows back to the target
		for (int i = this.boxWidth; i > BOX_GROW_MARGIN; i -= this.boxStep) {
			this.boxWidth = i;
		}
	}

	/**
	 * Begins a scripted conversation. `scriptPos` -1 makes `findScriptEntry` search every record,
	 * and the portrait state is cleared so the first speaker enters fresh. The box spans the width
	 * less 8 px per side.
	 */
	public final void startEvent(int eventType, int eventValue) {
		this.targetEvent = eventType;
		this.targetValue = eventValue;
		this.scriptPos = -1;
		this.finished = false;
		this.currentPart = -1;
		this.currentPartIndex = -1;
		this.walkSprite = null;
		this.walkState = 4;
		int EDGE_PAD = 8;
		int MIN_WIDTH = -16;
		
		this.boxX = EDGE_PAD;
		this.boxWidth = this.width + MIN_WIDTH;
		this.boxTargetWidth = this.boxWidth;
		findScriptEntry();
	}

	public final void showMiscText(int miscIndex) {
		showText(this.miscStrings[miscIndex]);
	}

	/**
	 * Centres a message box in the view, lays the text out at the screen width less 20, clears any
	 * icon and starts the grow animation in state 3.
	 */
	private void showText(String text) {
		int BUBBLE_MIN_W = 20;
		int BUBBLE_MIN_H = 20;
		
		this.currentText = text;
		this.portraitId = -1;

		layoutText(this.currentText, this.width - BUBBLE_MIN_W, this.textMetrics);
		this.boxWidth = this.textMetrics[0] + BUBBLE_MIN_W;
		this.boxHeight = this.textMetrics[1] + BUBBLE_MIN_H;
		this.boxX = this.width - this.boxWidth >> 1;
		this.boxY = 0 + (this.viewHeight >> 1) - (this.boxHeight >> 1);

		computeBoxGrowth();
		setState(3);
	}

	public final void showItemEntry(int miscIndex, int code) {
		String itemName = this.itemNames[Sprite2.readScriptByte(code, 1)];
		this.currentText = BaseCanvas.replace(this.miscStrings[miscIndex], "%name%", itemName);
		showText(this.currentText);
		// Set after `showText`, which resets it. The extra 26 px are added above, leaving room for
		// the icon that case 3 draws below the text.
		this.portraitId = code;
		int EXTRA_HEIGHT = 26;
		this.boxHeight += EXTRA_HEIGHT;
		this.boxY -= EXTRA_HEIGHT;
	}

	public final void showInventory() {
		// 164 px equals the 12-px grid inset plus four 38-px slot steps. `moveCursor(0, 0)` loads
		// the first slot's description and page.
		this.infoHeight = this.font.lineHeight * 3;
		this.boxWidth = 164;
		this.boxHeight = 154 + this.font.lineHeight + this.infoHeight;
		this.boxHeight += 41;
		this.boxX = this.centerX - (this.boxWidth >> 1);
		this.boxY = this.midY - (this.boxHeight >> 1);
		this.boxTargetWidth = this.boxWidth;
		this.gridRow = 0;
		this.gridCol = 0;
		this.pageStart = 0;
		this.selectedSlot = 0;
		moveCursor(0, 0);
		setState(1);
	}

	public final void startSlide(int steps, int dir) {
		int SLIDE_START = 24;
		int HALF = 1;
		int CENTER_OFFSET = 5;
		
		this.slideVelocity = steps;
		this.slideDir = dir;

		this.slideMin = 0;
		this.slideMax = SLIDE_START;

		// `dimension` is the cell count along the wipe axis. Directions with positive dx or dy run
		// from 1 - dimension to dimension + 24; negative ones run from 5 - dimension up to 24.
		// Positive velocity starts at the low start and grows, while negative velocity starts at
		// 24 minus it and shrinks.
		int dx = DIRECTION_DX[this.slideDir];
		int dy = DIRECTION_DY[this.slideDir];
		int startOffset = 0;
		int dimension = dx != 0 ? this.tileCols : this.tileRows;

		if (dx > 0 || dy > 0) {
			startOffset = 0;
			this.slideMin = HALF - dimension;
			this.slideMax = dimension + SLIDE_START;
		} else if (dx < 0 || dy < 0) {
			startOffset = CENTER_OFFSET - dimension;
		}

		if (this.slideVelocity > 0) {
			this.slideOffset = startOffset;
		} else {
			this.slideOffset = SLIDE_START - startOffset;
		}

		this.slideFinished = false;
		setState(5);
	}

	public final void loadCutscene(int index) {
		this.cutsceneIndex = index;
		// `SCENE_IDS` maps the cutscene number to its first scene; `NEXT_SCENE` continues from
		// there.
		loadCutsceneImage(SCENE_IDS[this.cutsceneIndex]);
	}

	private void loadCutsceneImage(int cutsceneCode) {
		this.cutsceneId = cutsceneCode;
		this.cutsceneFrame = -1;
		this.finished = false;
		// The old image is dropped and memory released before the next one loads. A missing image
		// leaves `cutsceneImage` null, and state 30 then lays out text alone.
		this.cutsceneImage = null;
		BaseCanvas.releaseMemory();
		try {
			this.cutsceneImage =
				Image.createImage("/cutscene" + this.cutsceneId + ".png");
			this.cutsceneHeight = this.cutsceneImage.getHeight();
		} catch (Exception ignored) {
			
		}

		this.phase = 0;
		// `cutsceneFrame` starts at -1, so this first advance shows frame 0's text.
		advanceCutscene();
		setState(30);
	}

	public final void loadCartoon(int cartoonIndex) {
		// A load failure is swallowed and the state is entered anyway.
		try {
			this.cartoonImage =
				Image.createImage("/cartoon" + cartoonIndex + ".png");
		} catch (Exception ignored) {
		}

		this.phase = 0;
		this.finished = false;
		setState(31);
	}

	private void advanceCutscene() {
		int REWIND = -1;

		int[] steps = SCENE_FRAMES[this.cutsceneId];
		this.cutsceneFrame++;
		// For a scene with frames, done means moving past its last text. A scene with none (7)
		// shows its image without text for one step, because frame 0 fails the `> 0` test.
		// Following `NEXT_SCENE`, the chains are 0→1, 2→3→7, 4→5→7 and 6; each ends at -1, which
		// calls `finishAll`.
		boolean done = this.cutsceneFrame >= steps.length
			&& this.cutsceneFrame > 0;
		this.revealedChars = REWIND;
		if (done) {
			this.currentText = null;
			this.cutsceneId = NEXT_SCENE[this.cutsceneId];
			this.cutsceneImage = null;
			BaseCanvas.releaseMemory();
			if (this.cutsceneId >= 0) {
				loadCutsceneImage(this.cutsceneId);
			} else {
				finishAll();
				this.finished = true;
			}
		} else if (this.cutsceneFrame < steps.length) {
			int id = steps[this.cutsceneFrame];
			this.currentText = this.sceneTexts[id];

			int MARGIN = 24;
			int marginW = this.width - MARGIN;
			layoutText(this.currentText, marginW, this.textMetrics);
		}

		setState(30);
	}

	private void findScriptEntry() {
		int HEADER_BYTES = 5;
		
		int HIGH_BYTE_SHIFT = 8;
		
		int REWIND = -1;
		
		this.finished = true;

		int originalPos = this.scriptPos;

		// From the start every entry is scanned, otherwise only the next one is checked
		do {
			if (this.scriptPos < 0) {
				this.scriptPos = 0;
			} else {
				this.scriptPos += HEADER_BYTES;
			}
			if (this.scriptPos >= this.scriptData.length) {
				break;
			}
			// The event byte is read unsigned and the value byte signed. The text index combines a
			// signed high byte and an unsigned low one, so bytes 1 and 44 give 300.
			int event = this.scriptData[this.scriptPos] & 255;
			int value = this.scriptData[this.scriptPos + 1];
			if (event == this.targetEvent && value == this.targetValue) {
				this.finished = false;
				break;
			}
		} while (originalPos < 0);

		if (this.finished) {
			this.partType = -1;
			this.currentText = null;
		} else {
			int part = this.scriptData[this.scriptPos + 2];
			this.partType = part >> 4;
			this.partIndex = part & 15;

			// For speaker type 0, a non-negative `pickVariant` result replaces the portrait index.
			if (this.partType == 0) {
				int v = pickVariant();
				if (v >= 0) {
					this.partIndex = v;
				}
			}

			int textIndex = (this.scriptData[this.scriptPos + 3] << HIGH_BYTE_SHIFT)
				| (this.scriptData[this.scriptPos + 4] & 255);
			int TEXT_PADDING = 20;
			int BOTTOM_PADDING = 10;
			
			this.currentText = this.dialogueLines[textIndex];

			// The box is at least four lines tall and is placed with its bottom 10 px below
			// `bottomBound`.
			int MAX_HEIGHT = this.font.lineHeight << 2;
			layoutText(this.currentText, this.boxWidth - TEXT_PADDING, this.textMetrics);
			if (this.textMetrics[1] > MAX_HEIGHT) {
				MAX_HEIGHT = this.textMetrics[1];
			}

			this.boxHeight = MAX_HEIGHT + TEXT_PADDING;
			this.boxY = this.bottomBound + BOTTOM_PADDING - this.boxHeight;
		}

		this.revealedChars = REWIND;

		// On a change of speaker the walk restarts, and a visible portrait first walks back out
		// its own side (`walkState` = `walkFacing`). After the last line, type -1 lets state 4
		// clear the portrait and then call `onTextDone`.
		if (this.partType != this.currentPart || this.partIndex != this.currentPartIndex) {
			this.walkStep = 0;
			if (this.currentPart >= 0) {
				this.walkState = this.walkFacing;
			}
		}

		setState(4);
	}

	/**
	 * The first press shows the rest of the current text at once; the next press fetches the next
	 * dialogue record or cutscene frame. On the cartoon screen any press just sets `finished`.
	 */
	public final void advanceText() {
		if (this.state == 31) {
			this.finished = true;
			return;
		}

		boolean revealing = this.currentText != null && this.revealedChars < this.currentText.length();

		if (revealing) {
			this.revealedChars = this.currentText.length();
			return;
		}

		if (this.state == 4) {
			findScriptEntry();
			return;
		}

		if (this.state == 30) {
			advanceCutscene();
		}
	}

	public final void skipCutscenePart() {
		// Setting the frame to the scene length makes the next advance count as done and move on
		// to the following scene.
		this.cutsceneFrame = SCENE_FRAMES[this.cutsceneId].length;
		advanceCutscene();
		setState(this.state);
	}

	/**
	 * Returns true only when it stopped after two non-space characters with text still left; it
	 * returns false once the end is reached. For "ab cd" from -1, successive calls leave
	 * `revealedChars` at 1, then 4, then 5 (false), so "a", then "ab c", then the whole string is
	 * drawn.
	 */
	private boolean revealNextChar() {
		int CHARS_PER_FRAME = 2;
		
		boolean moreToReveal = false;
		if (this.currentText != null &&
			this.revealedChars < this.currentText.length()) {

			// Spaces are revealed for free; stops after CHARS_PER_FRAME visible characters
			for (int remaining = CHARS_PER_FRAME; this.revealedChars < this.currentText.length();) {
				this.revealedChars++;
				if (this.revealedChars < this.currentText.length() && this.currentText.charAt(this.revealedChars) != ' ') {
					--remaining;
					if (remaining > 0) {
						continue;
					}

					moreToReveal = true;
					break;
				}
			}
		}

		return moreToReveal;
	}

	public final void showStatistics() {
		int boxPad = 18;
		int[] info = this.compactLayout ? SHORT_INFO_ROWS : INFO_ROWS;

		this.boxWidth = this.optionWidth + 26;
		// Height is 18 plus one row (`optionHeight` + 8) per entry. If the full list doesn't fit
		// in the list area less 4 px, the short list is used through a single recursive call,
		// which `compactLayout` keeps from repeating.
		this.boxHeight = boxPad + info.length * (8 + this.optionHeight);
		if (!this.compactLayout && this.boxHeight + 4 >= this.listHeight) {
			this.compactLayout = true;
			showStatistics();
		} else {
			int PARTITION = 3;
			int PARTITION_OFF = 1;
			
			this.boxX = this.centerX - (this.boxWidth >> 1);
			// The box is placed one third of the way down the free space in the list area.
			this.boxY = this.listTop + PARTITION_OFF + (this.listHeight - this.boxHeight) / PARTITION;

			computeBoxGrowth();
			this.itemCount = info.length;
			for (int i = this.itemCount; --i >= 0;) {
				this.itemRevealed[i] = false;
			}
			setState(70);
		}
	}

	public final void showFloorChange() {
		int WIDTH_PAD = 24;
		int HOLD_FRAMES = 10;
		int I_FLOOR_MESSAGE = 45;

		// `floor` indexes `FLOOR_NAMES`, so it must be 0 to 4. The text starts fully hidden (-1)
		// and is held for ten ticks after it is complete.
		this.currentText = BaseCanvas.replace(this.miscStrings[I_FLOOR_MESSAGE], "%n%", this.miscStrings[FLOOR_NAMES[this.floor]]);
		int textWidth = this.width - WIDTH_PAD;
		layoutText(this.currentText, textWidth, this.textMetrics);
		this.revealedChars = -1;
		this.menuTimer = HOLD_FRAMES;
		this.finished = false;
		setState(6);
	}

	public final void loadGameAssets() {
		int TILE_SIZE = 24;

		initScreen();

		this.font = new BitmapFont("/font_12x12.cf");
		this.font.setCharset(DIGITS);
		this.font.charOffsets = new int[80];

		loadData("/preload.bin");
		// Reads must follow the packed order of the data file. Calls whose results are not kept
		// still consume their entries, so the later reads line up.
		this.tileImage = readImage();
		readImage();
		this.vignetteImage = readImage();

		int assetHeight = this.vignetteImage.getHeight();
		readSprite(50, 40);
		readSprite(45, 40);
		this.buttonIcons = readSprite(22, 20);
		this.arrowSprites = readSprite(22, 22);
		this.cursorImage = readImage();

		this.boxFrames = new Sprite[2];
		for (int i = 0; i < this.boxFrames.length; i++) {
			this.boxFrames[i] = readSprite(32, 16);
		}
		readImage();
		finishLoad();

		// The layout comes from the screen size. The vignette height marks `bottomBound`, options
		// are 9/16 of the width and two character lines plus 9 px tall, and the wipe grid is
		// rounded up, so a 176-px width gives 8 columns of 24.
		this.headerY = this.height >> 3;
		this.bottomBound = this.height - assetHeight;
		this.midY = this.bottomBound >> 1;
		this.listTop = this.headerY + this.font.charHeight + 16;
		this.listHeight = this.bottomBound - this.listTop;
		this.cameraX = 0;
		this.cameraY = 0;
		this.centerX = this.width >> 1;
		this.titleY = this.height >> 1;
		this.viewWidth = this.width;
		this.viewHeight = this.height;
		this.textWidth = this.width - 44;
		this.optionWidth = this.width * 9 >> 4;
		this.optionHeight = (this.font.charHeight << 1) + 6 + 3;

		this.tileCols = this.width / TILE_SIZE + (this.width % TILE_SIZE == 0 ? 0 : 1);
		this.tileRows = this.height / TILE_SIZE + (this.height % TILE_SIZE == 0 ? 0 : 1);

		Camera.bottomOverlayHeight = assetHeight;
		this.tooltipBlink = new Queue();
		this.tooltipBlink.start(TOOLTIP_BLINK_FRAMES, 2, 0);
	}

	public final void loadMenuAssets() throws IOException {
		int MENU_ASSET_COUNT = 4;
		int SLOT_W = 26;
		int SLOT_H = 27;
		int ICON = 32;
		int PREVIEW = 48;

		this.logoImage = Image.createImage("/menu-logo.png");

		loadData("/ui.bin");
		this.spriteImages = new Image[MENU_ASSET_COUNT];
		for (int i = 0; i < MENU_ASSET_COUNT; i++) {
			this.spriteImages[i] = readImage();
		}
		this.slotFrame = readSprite(SLOT_W, SLOT_H);
		this.statIcons = readSprite(ICON, ICON);
		readSprite(PREVIEW, PREVIEW);
		readImage();
		this.scriptData = readBytes();
		finishLoad();

		// Portraits are stored row by row, one row per speaker type with `PORTRAIT_COUNTS` images
		// each, which limits valid part indexes.
		this.portraitImages = new Image[PORTRAIT_COUNTS.length][];
		int rows = PORTRAIT_COUNTS.length;

		loadData("/portraits.bin");
		for (int i = 0; i < rows; i++) {
			int count = PORTRAIT_COUNTS[i];
			Image[] row = new Image[count];
			for (int j = 0; j < count; j++) {
				row[j] = readImage();
			}
			this.portraitImages[i] = row;
		}

		finishLoad();

		this.awardImages = new Image[5];
		this.awardImagesLocked = new Image[this.awardImages.length];
		this.awardRowHeight = 0;

		loadData("/awards.bin");

		for (int i = 0; i < this.awardImages.length; i++) {
			byte[] data = readBytes();
			// The unlocked image is decoded before its bytes are changed. The palette chunk is
			// then zeroed and passed back to `findChunk`, and the same bytes are decoded again for
			// the locked copy.
			Image image = Image.createImage(data, 0, data.length);
			this.awardRowHeight += image.getHeight();

			// A zeroed palette gives the locked version of the award
			byte[] palette = Main.findChunk("PLTE", data, null);

			int j;
			for (j = 0; j < palette.length; j++) {
				palette[j] = 0;
			}

			Main.findChunk("PLTE", data, palette);
			this.awardImages[i] = image;
			this.awardImagesLocked[i] = Image.createImage(data, 0, data.length);
		}

		finishLoad();

		// Ends as the mean award image height.
		this.awardRowHeight /= this.awardImages.length;
	}

	public final void loadStrings() {
		int I_VERSION = 3;
		
		// The old tables are dropped before `releaseMemory`, so they can be reclaimed before the
		// new ones load.
		this.menuStrings = null;
		this.miscStrings = null;
		this.itemNames = null;
		this.itemDescriptions = null;
		this.dialogueLines = null;
		this.roomNames = null;
		this.sceneTexts = null;
		BaseCanvas.releaseMemory();
		this.menuStrings = loadLocalized("/menu.bin");
		this.miscStrings = loadLocalized("/misc.bin");
		this.itemNames = loadLocalized("/names.bin");
		this.itemDescriptions = loadLocalized("/descriptions.bin");
		this.dialogueLines = loadLocalized("/dialogue.bin");
		this.roomNames = loadLocalized("/rooms.bin");
		this.sceneTexts = loadLocalized("/scenes.bin");
		String token = "%version%";
		String version = this.app.getAppProperty("MIDlet-Version");
		// Replaces the version token in misc string 3 with the `MIDlet-Version` application
		// property.
		this.miscStrings[I_VERSION] = BaseCanvas.replace(this.miscStrings[I_VERSION], token, version);
	}

	public final String[] loadLocalized(String filename) {
		String key = "/locales.bin";
		String langs = "/langs.bin";
		String localized = filename;

		// Every table except the two locale index files gets the locale prefix; for example,
		// "/menu.bin" with prefix "de" becomes "/de_menu.bin".
		if (filename != key && filename != langs && this.localePrefix != null) {
			localized = "/" + this.localePrefix + "_" + filename.substring(1);
		}

		return super.loadLocalized(localized);
	}

	/**
	 * Every show/start/load method ends by calling this, and `moveCursor` and `shiftChoice` call
	 * it again with the current state.
	 */
	public abstract void setState(int newState);

	public abstract void handlePress(int key, int mode);

	public abstract void onTextDone();

	public abstract int getBonusValue();

	public abstract void drawRoom(Graphics g);

	public abstract boolean isPuzzleOpen();

	public abstract boolean isUnlocked(int index);

	public abstract int pickVariant();

	private static final String[] IMAGE_PATHS = new String[]{"/cn.png", "/gf.png", "/rsg.png", "/title.png"};
	/**
	 * Indexed by splash mode. The title's 0 delay is not used, because state 91 waits for
	 * `exitRequested` instead.
	 */
	private static final int[] IMAGE_DELAYS = new int[]{3000, 2000, 2000, 0};

	public static final int[] STATE_INDICES = new int[]{-1, 32, 3, 4, 6, 19, 33, 34, 35, 7, -1};

	private static final int[] MENU_TEXT = new int[]{-1, -1, -1, -1, -1, -1, -1, 36, 37, -1, -1};

	private static final int[] INFO_ROWS = new int[]{9, 10, 11, 12};

	private static final int[] SHORT_INFO_ROWS = new int[]{9, 11, 12};

	private static final int[] PUZZLE_TITLES = new int[]{28, 29, 30};

	private static final int[] AWARD_TITLES = new int[]{35, 36, 37, 38, 39};
	private static final int[] AWARD_DESCS = new int[]{40, 41, 42, 43, 44};

	private static final int[] FLOOR_NAMES = new int[]{46, 47, 48, 49, 50};

	/**
	 * Per scene, the `sceneTexts` indexes shown in order; scene 7 has none.
	 */
	private static final int[][] SCENE_FRAMES = new int[][]{{0, 1, 2, 3}, {4, 5, 6, 7}, {8, 9}, {10, 11, 12, 13},
		{14, 15}, {16, 17, 18, 19}, {20, 21, 22}, new int[0]};

	private static final int[][] PANEL_COLORS = new int[][]{{-12445683, -498944, -16777216},
		{-12445683, -468480, -16777216}, {-16765596, -16775681, -16777216}};

	private static final int[] SOFTKEY_ICONS = new int[]{0, 0, 1, 2, 4, 3};

	public static final char[] DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};

	/**
	 * Index 4 gives (0, 0), the at-rest walk state; 2 and 3 move along x, and 0 and 1 along y.
	 */
	private static final int[] DIRECTION_DX = new int[]{0, 0, 1, -1, 0};
	private static final int[] DIRECTION_DY = new int[]{-1, 1, 0, 0, 0};

	private static final int[] PORTRAIT_COUNTS = new int[]{4, 1, 1, 1, 1, 1, 1, 6};

	private static final int[] SCENE_IDS = new int[]{0, 2, 4, 6};

	private static final int[] NEXT_SCENE = new int[]{1, -1, 3, 7, 5, 7, -1, -1};

	private static final int[] SLIDE_STARTS = new int[]{2, 3, 2, 3};

	private static final int[] MENU_OFFSETS_X = new int[]{-1, 2, 0, 1, -2, 1, 0, -1};
	private static final int[] MENU_OFFSETS_Y = new int[]{-1, 1, 0, 1, -1, 0, 1, 0};

	public static final int[] COUNTDOWN_COLONS = {0, 2};

	private static int[] PLAY_TIME_COLONS = {0};

	/**
	 * The 0 entry stands for the sprite size minus 56, which makes the five steps sum to exactly
	 * that size.
	 */
	private static final int[] SLIDE_SPEEDS = new int[]{8, 20, 0, 20, 8};

	/**
	 * Each of 0 to 7 appears once, so after eight ticks every character has been revealed.
	 */
	private static final int[] BLINK_ORDER = new int[]{4, 2, 7, 1, 3, 0, 6, 5};
	private static final int[] BLINK_DELTAS = new int[]{0, -4, 2};

	/**
	 * Read from index 4 down to 0, so a row bounces by 2, -6, -8, -6 and then rests at 0.
	 */
	private static final int[] SHAKE_OFFSETS = new int[]{0, -6, -8, -6, 2};

	private static final int[] SCROLL_OFFSETS = new int[]{0, 1, 3, 6};

	private static final int[] BOB_OFFSETS = new int[]{-2, -4, -5, -6, -6, -2, 0};

	private static final byte[] TOOLTIP_BLINK_FRAMES = new byte[]{0, 1};
}
