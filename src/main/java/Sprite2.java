/*
 * Runs every actor of a room from a fixed pool of 48 reusable objects, each configured from a byte
 * script. A script's header fixes the actor's kind, box, facing, frame, shadow and save slot. Its
 * timeline, from offset 13 up to the offset stored in byte 12, holds interaction opcodes, and its
 * tail holds overlay animation entries. setup fills the pool once; per room, resetAll clears
 * shared state, allocate with load or init fills slots, and prepareScene links actors to supports,
 * waypoints and each other. Each tick updateAll moves actors through probeMove and probeEdge
 * collision, runs each kind's state machine and removes dead actors, then sortByDepth and drawAll
 * draw them back to front. Static fields (player, focus, attached platform, laser countdown, one
 * shared action queue) carry state between actors and ticks.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite2 implements LookupTables
{
	/**
	 * Player body box in the edge layout used by every box here: index 0 top, 1 bottom, 2 right, 3
	 * left, all as offsets from the position.
	 */
	private static final byte[] playerBox = new byte[] { -4, 4, 10, -10 };

	/**
	 * Item actor indices that actor 88 accepts; an item already stored in counters 9 onward is
	 * refused the second time.
	 */
	public static final int[] collectorPhotos = new int[] { 76, 77, 78, 79, 80, 81 };

	/**
	 * Subset of collectorPhotos that keeps counter 2 at 1 in receiveItem; its length is also the
	 * gift count at which counter 8 goes back to 0.
	 */
	private static int[] perfectPhotos = new int[] { 76, 77, 78 };
	/**
	 * Item actor indices accepted by actor 100; render draws frame offset 2 + i on the board for
	 * entry i whose saved slot reads -1.
	 */
	private static int[] boardTiles = new int[] { 83, 84, 87, 86, 85 };
	/**
	 * Operand byte count per timeline opcode; each opcode takes 1 + opcodeSizes[op] bytes, so
	 * every timeline walk (advanceScript, the replay in load, playAction, showItemDialogue) steps
	 * by that amount.
	 */
	private static final int[] opcodeSizes = new int[] { 1, 1, 1, 0, 3, 3, 3, 1, 1, 2, 1, 0, 1, 1, 1, 3, 1, 1, 1, 1, 0, 0, 0, 0, 1, 0, 0, 2, 1 };
	/**
	 * Unit steps per side index: 0 up, 1 down, 2 right, 3 left, then four diagonals; sides 0 to 3
	 * double as edge indices into the box arrays.
	 */
	public static final int[] stepX = new int[] { 0, 0, 1, -1, 1, -1, -1, 1 };
	public static final int[] stepY = new int[] { -1, 1, 0, 0, -1, 1, -1, 1 };
	/**
	 * facingOffsetA is 1 for the horizontal sides and facingOffsetB for the vertical ones, so door
	 * walks come out as 30 pixels sideways and 24 pixels vertically.
	 */
	private static int[] facingOffsetA = new int[] { 0, 0, 1, 1 };
	private static int[] facingOffsetB = new int[] { 1, 1, 0, 0 };
	/**
	 * facingClockwise turns up to right, right to down, down to left and left to up;
	 * facingAnticlockwise is its inverse and facingReverse gives the opposite side.
	 */
	private static int[] facingClockwise = new int[] { 2, 3, 1, 0 };
	private static int[] facingAnticlockwise = new int[] { 3, 2, 0, 1 };
	private static int[] facingReverse = new int[] { 1, 0, 3, 2 };
	/**
	 * Sideways push sizes applied in turn while the player is dizzy; they sum to zero, so a full
	 * ten-tick cycle comes back to the starting line unless a push is blocked.
	 */
	private static final byte[] wobbleDeltas = new byte[] { -2, -1, 0, 1, 2, 2, 1, 0, -1, -2 };
	/**
	 * Pixels per tick, indexed by side: the player walks 4 vertically and 6 horizontally, while
	 * patrol and chase speeds are zero for vertical facings, so those actors only move sideways.
	 */
	private static final int[] walkSpeeds = new int[] { 4, 4, 6, 6 };
	private static final int[] patrolSpeeds = new int[] { 0, 0, 2, 2 };
	private static final int[] chaseSpeeds = new int[] { 0, 0, 4, 4 };
	/**
	 * bridgeFloorBox becomes the standable area of actor 144; crusherHitBox is tested against the
	 * player once that actor's param reaches 9; the two lift boxes give actor 145 its standable
	 * floor and the cabin the player must lie fully inside.
	 */
	private static final byte[] bridgeFloorBox = new byte[] { -6, 6, 52, -53 };
	private static final byte[] crusherHitBox = new byte[] { -2, 2, 52, -53 };
	private static final byte[] liftFloorBox = new byte[] { -30, 19, 14, -15 };
	private static final byte[] liftCabinBox = new byte[] { -30, -12, 14, -15 };
	/**
	 * Area around actor 148 that the player's whole body must lie inside to be carried along with
	 * it.
	 */
	private static final byte[] carryBytes = new byte[] { -13, 12, 21, -22 };

	/**
	 * Offsets above the position of the three horizontal beam bands drawn for a barrier; the first
	 * also sets the top of a vertical beam.
	 */
	private static final int[] beamOffsets = new int[] { -25, -18, -11 };
	/**
	 * Colours of the four lines in each beam band, lightened by setShadedColor with the current
	 * fadeTable entry.
	 */
	private static final int[] shadeColors = new int[] { -16771585, -7013633, -16727569, -16771585 };
	/**
	 * Whitening strength out of 256; fadeIndex cycles through these 18 entries while the lasers
	 * are on, giving a pulse that peaks at 144.
	 */
	private static final int[] fadeTable = new int[] { 0, 0, 0, 0, 0, 0, 12, 24, 40, 64, 96, 144, 144, 96, 64, 40, 24, 12 };
	/**
	 * For each layout (param of actor 149), the cells each group flips when counter counterBase +
	 * group index is set.
	 */
	private static final int[][][] panelGroups = new int[][][] { { { 3, 4, 5 }, { 0, 1, 3 }, { 0, 4, 8 }, { 5, 7, 8 } }, { { 0, 1, 2 }, { 0, 4, 8 }, { 2, 4, 6 }, { 0, 1, 7, 8 }, { 3, 4, 5 } } };
	/**
	 * Starting lit state of the nine cells per layout, before any group flips them.
	 */
	private static final int[][] panelLayouts = new int[][] { { 0, 1, 1, 1, 0, 0, 1, 0, 1 }, { 1, 0, 1, 0, 1, 0, 1, 0, 1 } };

	private static GameController inputSource;
	private static MapRenderer levelSource;
	private static Camera effectSource;
	private static int spriteCount;
	/**
	 * Entries 0 to spriteCount - 1 are live; dead ones are swapped past that range and handed out
	 * again by allocate.
	 */
	private static Sprite2[] spritePool = new Sprite2[48];
	public static int cameraX;
	public static int cameraY;
	private static boolean freezeFlag;
	/**
	 * frameBanks holds actor frames addressed by one global frame number, animBanks the four
	 * player banks chosen by setAnimation; overlayBanks and overlayBanksAlt share frame data but
	 * use different images.
	 */
	private static Sprite[] frameBanks;
	private static Sprite[] animBanks;
	private static Sprite[] overlayBanks;
	private static Sprite[] overlayBanksAlt;
	private static Sprite bigFrame;
	private static Image[] shadowImages;
	public static Sprite2 playerSprite;
	private static Sprite2 liftSprite;
	/**
	 * focusSprite is rebuilt during each updateAll, pendingFocus is the result published at the
	 * end of the tick, and lastFocus is the actor whose interaction last finished.
	 */
	private static Sprite2 focusSprite;
	private static Sprite2 pendingFocus;
	private static Sprite2 lastFocus;
	/**
	 * The platform the player stands on, kept only while it has an activeBox; probeEdge holds the
	 * player inside that box.
	 */
	private static Sprite2 attachedSprite;
	/**
	 * The single actor whose vanish effect is running; animCounter counts the pixels trimmed from
	 * each side and animLimit is where the trim ends.
	 */
	private static Sprite2 activeSprite;
	private static Sprite2 drawHead;
	/**
	 * Set when an interaction used up a timeline; it hides the interact target until the focus
	 * moves to another actor.
	 */
	private static boolean suspendedFlag;
	/**
	 * One shared sequencer: only kind-0 updates tick it, and every setAnimation call restarts it.
	 */
	private static Queue actionQueue;
	/**
	 * -1 for none, otherwise the index into overlayBanks drawn over the player; updateAll sets 1
	 * while counter 1 is set.
	 */
	private static int playerOverlay;
	/**
	 * Direction requested for this tick, or -1; updateAll clears it after the player's update, so
	 * input must be queued every tick.
	 */
	private static int queuedDir;
	/**
	 * Pixels the player still has to walk for a door walk; walk cuts each step to it and never
	 * lets it go below zero.
	 */
	private static int moveRemaining;
	private static int wobbleIndex;
	/**
	 * Player's vertical movement in the last tick, which patrolling actors use to tell whether the
	 * player is heading toward their row.
	 */
	private static int deltaY;
	/**
	 * Tile just past the door in use; render clips the player against it during door walks.
	 */
	private static int targetTileX;
	private static int targetTileY;
	/**
	 * Extra downward draw offset for the player: 10 for animations 5, 6 and 12, otherwise 0.
	 */
	private static int bounceOffset;
	private static int fallSpeed;
	/**
	 * Side index of the push tile under the player this tick, or -1; walking against that side
	 * slows the player to 2 pixels.
	 */
	private static int stairTile;
	/**
	 * cutsceneFlag stops the player and its cursor from drawing and holds off the laser switch;
	 * liftArrival marks that the lift is delivering the player rather than sending it away.
	 */
	private static boolean cutsceneFlag;
	private static boolean liftArrival;
	private static boolean dizzy;
	/**
	 * Group and entry direction read from the door cell; passed to enterScreen when the door walk
	 * ends.
	 */
	private static int doorRoom;
	private static int doorEntry;
	private static int animCounter;
	private static int animLimit;
	/**
	 * Flag code of the overlay being vanished, or negative to vanish the whole actor.
	 */
	private static int vanishCode;
	/**
	 * Flips between 0 and 1 every tick to alternate frames of actor 144.
	 */
	private static int blinkPhase;
	private static boolean[] litCells;
	public static boolean hasLightPanel;
	/**
	 * lasersOff follows flag 2; laserPostCount counts the actor-52 posts loaded in this room.
	 */
	private static boolean lasersOff;
	private static int laserPostCount;
	/**
	 * Index into fadeTable; holdTimer counts 32 ticks after the switch-off before the text
	 * resumes.
	 */
	private static int fadeIndex;
	private static int holdTimer;
	/**
	 * Random post number for this tick; a post whose own roll matches it starts its glint overlay.
	 */
	private static int glintRoll;
	/**
	 * All 155 actor scripts, indexed by actor index.
	 */
	private static byte[][] scriptData;
	/**
	 * Counter offset shared by the light panel and the switches, set through setParams on actor
	 * 149.
	 */
	private static int counterBase;
	public int kind;
	public int actorIndex;
	/**
	 * For the player, state equals the last animation index; other actors use 0 or values from 50
	 * up.
	 */
	public int state;
	public int direction;
	/**
	 * This is the scriptData entry itself, so writes into it, as in setParams for actor 147,
	 * change the shared data for later loads.
	 */
	private byte[] script;
	/**
	 * Timeline position: 13 at the start, and at or past byte 12 once the timeline is used up.
	 */
	private int pc;
	/**
	 * Frame within sheet; for actors it starts at the bank-relative frame from script byte 9, and
	 * overlays add offsets to it.
	 */
	private int frameIndex;
	private int shadowIndex;
	private int posX;
	private int posY;
	/**
	 * Height above the ground, subtracted from posY when drawing, so raising it lifts the image
	 * without moving the collision box.
	 */
	private int jumpHeight;
	/**
	 * Offset added to posY for draw order: the bottom edge by default, the top edge for
	 * floor-layer actors, and one past the support for riders.
	 */
	private int depthKey;
	/**
	 * edgesX only ever holds indices 2 (right) and 3 (left) and edgesY only 0 (top) and 1
	 * (bottom), so a side index picks the matching edge from either array.
	 */
	private byte[] edgesX = new byte[4];
	private byte[] edgesY = new byte[4];
	/**
	 * Area in which the player's position counts as touching this actor, built by setTriggerBox in
	 * the same layout.
	 */
	private byte[] triggerBox = new byte[4];
	/**
	 * Standable area in edge layout, or null; a kind-4 actor with one can become the player's
	 * attachedSprite.
	 */
	private byte[] activeBox;
	public int param;
	private int paramMax;
	/**
	 * Floor-layer actors are drawn before the shadows and skipped by the collision searches;
	 * passable ones are ignored as blockers in probeEdge.
	 */
	private boolean floorLayer;
	private boolean passable;
	private int timer;
	private boolean wasFrozen;
	private boolean dead;
	/**
	 * Actor whose raised trigger this one rests on; the search methods skip such riders.
	 */
	private Sprite2 standingOn;
	/**
	 * Path state copied from the map by startPathSegment: the segment start, its delta to the far
	 * waypoint, progress and length in ticks, and the pause before the next segment.
	 */
	private int pathIndex;
	private int pathDirection;
	private int pathFromX;
	private int pathFromY;
	private int pathDx;
	private int pathDy;
	private int pathStep;
	private int pathLength;
	private int pathPause;
	/**
	 * Two overlay slots: the script offset of the running entry (0 means empty, since entries
	 * start past the header), ticks left on the current stage, and the stage number.
	 */
	private int[] overlayEntry = new int[2];
	private int[] overlayTicks = new int[2];
	private int[] overlayStage = new int[2];
	private Sprite sheet;
	private Sprite2 nextSprite;

	private void reset()
	{
		// Clears per-actor state so a pooled object can be reused; shadowIndex -1 means no shadow.
		this.script = null;
		int slot = 2;
		while (--slot >= 0)
		{
			this.overlayEntry[slot] = 0;
		}
		this.sheet = null;
		this.jumpHeight = 0;
		this.frameIndex = 0;
		this.shadowIndex = -1;
		this.wasFrozen = false;
		this.dead = false;
		this.pathIndex = -1;
		this.pathDirection = 1;
		this.activeBox = null;
		this.passable = false;
		this.standingOn = null;
		int axis = 4;
		while (--axis >= 0)
		{
			this.triggerBox[axis] = 0;
		}
		this.setState(0);
	}

	public final void load(int scriptIndex)
	{
		// Header bytes read here: 0 kind, 3 and 4 width and height, 8 facing, 9 frame, 10 shadow,
		// 11 save slot, 12 end of the timeline.
		this.reset();
		this.script = scriptData[scriptIndex];
		this.actorIndex = scriptIndex;
		this.kind = this.script[0];
		this.direction = this.script[8];
		this.shadowIndex = this.script[10];
		this.setFrameFromTable(scriptIndex);
		// sideFlag is 1 when the timeline holds at least one byte.
		int sideFlag = this.script[12] > 13 ? 1 : 0;
		// Both flags are taken from the raw facing before any negative facing is replaced by 1
		// (down).
		this.floorLayer = this.direction == -2;
		int hasCeiling = this.direction < 0 && sideFlag != 0 ? 1 : 0;
		if (this.direction < 0)
		{
			this.direction = 1;
		}
		this.setBox(this.script[3], this.script[4]);
		// depthKey starts at the bottom edge, so the actor sorts by its feet.
		this.depthKey = this.edgesY[1];
		this.pc = 13;
		byte paletteSlot = this.script[11];
		boolean flagSet = inputSource.isFlagSet(4);
		if (this.kind == 2)
		{
			// Kinds 1 and 2 get a trigger made of the 12 rows below the body.
			this.setTriggerBox(12, 0, 0, 0);
			this.startOverlay(0);
			this.startOverlay(1);
		}
		else if (this.kind == 1)
		{
			this.setTriggerBox(12, 0, 0, 0);
			this.startOverlay(0);
			if (scriptIndex == 4)
			{
				if (inputSource.hasCounter(5))
				{
					this.startOverlay(1);
				}
			}
		}
		else if (this.kind == 3)
		{
			switch (scriptIndex)
			{
			case 12 :
			{
				this.startOverlay(2);
				break;
			}
			case 13 :
			{
				this.startOverlay(0);
				break;
			}
			case 15 :
				this.direction = 3;
				break;
			case 16 :
				this.direction = 2;
			}
			// After their per-actor setup, all kind-3 actors start in state 50.
			this.setState(50);
		}
		else if (this.kind == 4)
		{
			// Kind-4 actors default to state 51; particular actor indices then change state,
			// trigger or overlays.
			this.setState(51);
			switch (scriptIndex)
			{
			case 52 :
			{
				// Each post counts itself, so updateAll can time the laser shutdown and pick one
				// post to glint.
				laserPostCount += 1;
				if (lasersOff)
				{
					this.setState(52);
				}
				this.setTriggerBox(0, 0, 11, 5);
				break;
			}
			case 100 :
			case 152 :
			case 154 :
			{
				this.setTriggerBox(12, 0, 0, 0);
				break;
			}
			case 125 :
				if (flagSet)
				{
					this.startOverlay(1);
				}
				break;
			case 126 :
				if (lasersOff)
				{
					this.startOverlay(1);
				}
				break;
			case 144 :
				// These boxes make the actor standable; the lift also registers itself for
				// playAction(4).
				this.activeBox = bridgeFloorBox;
				break;
			case 145 :
				this.activeBox = liftFloorBox;
				liftSprite = this;
				break;
			case 147 :
				this.setTriggerBox(8, 0, -8, 0);
				break;
			case 148 :
				this.setFloorLayer(true, false);
				this.startOverlay(0);
				break;
			case 151 :
				if (flagSet)
				{
					// With flag 4 set, actor 151 starts in its end state as a floor-layer actor;
					// otherwise it waits in state 58 with a trigger below.
					this.setState(59);
					this.setFloorLayer(false, true);
				}
				else
				{
					this.setTriggerBox(12, 0, 0, 0);
					this.setState(58);
				}
			}
		}
		else if (this.kind == 5)
		{
			if (scriptIndex == 143)
			{
				playerOverlay = 0;
			}
			int rise;
			// A positive byte 5 shifts the trigger up by that many pixels, making this a support
			// that findSupport can attach others to.
			if ((rise = this.headerByte(5)) > 0)
			{
				this.setTriggerBox(0, -rise, 0, 0);
			}
			else if (hasCeiling != 0)
			{
				this.setTriggerBox(0, 0, 0, 12);
			}
			else if (sideFlag != 0)
			{
				this.setTriggerBox(12 * stepY[this.direction], 0, 0, 0);
			}
			this.startOverlay(0);
		}
		else if (this.kind == 6)
		{
			if (sideFlag != 0)
			{
				this.setTriggerBox(12 * stepY[this.direction], 0, 0, 0);
			}
			this.startOverlay(0);
		}
		else if (this.kind == 7)
		{
			if (scriptIndex == 75)
			{
				this.dead = inputSource.isFlagSet(8);
			}
			this.setTriggerBox(0, 0, 10, 10);
		}
		// A save slot restores progress: it holds the timeline position reached before, or -1 for
		// a removed actor.
		if (paletteSlot >= 0)
		{
			int target;
			if (scriptIndex == 154)
			{
				// Actor 154 follows the laser state instead of its slot: fully advanced when the
				// lasers are off, at the start otherwise.
				target = lasersOff ? this.script[12] : 13;
			}
			else
			{
				target = inputSource.getFlagValue(paletteSlot);
			}
			int stop = target;
			Sprite2 self = this;
			// A collectible the player already holds is treated like a removed actor.
			if (self.kind == 7 && inputSource.hasItem(self.actorIndex))
			{
				stop = -1;
			}
			if (stop == -1)
			{
				self.dead = true;
			}
			// A position below 13 means nothing was done yet, so nothing is replayed.
			if (stop >= 13)
			{
				// Replays the already executed script steps up to the saved position.
				while (self.pc < stop)
				{
					// Only overlay and layer opcodes take effect here, so the actor looks as it
					// did; opcode 10 with a negative operand ends the actor at once. The operand
					// read is guarded because the last opcode may end the array.
					byte op = self.script[self.pc++];
					byte arg = self.pc >= self.script.length ? 0 : self.script[self.pc];
					if (op == 10)
					{
						if (arg < 0)
						{
							self.dead = true;
							return;
						}
						self.stopOverlay(arg);
					}
					if (op == 12)
					{
						self.startOverlay(arg);
					}
					else if (op == 13)
					{
						self.stopOverlay(arg);
					}
					else if (op == 23)
					{
						self.setFloorLayer(false, true);
					}
					// Skips the operands, whose byte counts come from opcodeSizes.
					self.pc += opcodeSizes[op];
				}
			}
		}
	}

	private void setFrameFromTable(int scriptIndex)
	{
		// Byte 9 is a frame number across all banks; each bank's frameCount is subtracted in turn
		// until the rest fits, so frame 45 with a first bank of 40 frames would be frame 5 of the
		// second bank.
		this.frameIndex = scriptData[scriptIndex][9] & 255;
		int bank = 0;
		while (true)
		{
			int count = frameBanks[bank].frameCount;
			if (this.frameIndex < count)
			{
				break;
			}
			this.frameIndex -= count;
			bank += 1;
		}
		this.sheet = frameBanks[bank];
	}

	public final void rewindScript()
	{
		// Back to the timeline start, and 13 is saved so the next load replays nothing.
		byte paletteSlot = this.script[11];
		this.pc = 13;
		inputSource.setFlagValue(paletteSlot, 13);
	}

	public final boolean advanceScript(int steps)
	{
		// Moves pc over the given number of opcodes and returns false once pc reaches byte 12; an
		// opcode below 7 that would run off the end stays current. For example pc 13, end 15 and
		// opcode 1 with one operand: pc becomes 15, opcode 1 is below 7, so pc returns to 13 and
		// false is returned.
		boolean ok = true;
		byte end = this.script[12];
		int remaining = steps;
		while (--remaining >= 0)
		{
			int op = this.peekTimeline();
			int size = 1 + opcodeSizes[op];
			this.pc += size;
			if (this.pc < end)
			{
				continue;
			}
			if (op < 7)
			{
				this.pc -= size;
			}
			ok = false;
			break;
		}
		return ok;
	}

	public final void init(int kindValue, int scriptIndex)
	{
		// Sets up an actor with no script; index -1 is the player, which registers itself and
		// takes playerBox, while callers such as the barrier in prepareScene set the box
		// afterwards.
		this.reset();
		this.actorIndex = scriptIndex;
		this.kind = kindValue;
		this.direction = 1;
		if (scriptIndex == -1)
		{
			this.shadowIndex = 1;
			this.edgesY[0] = playerBox[0];
			this.edgesY[1] = playerBox[1];
			this.edgesX[2] = playerBox[2];
			this.edgesX[3] = playerBox[3];
			playerSprite = this;
			this.setAnimation(0);
		}
		this.floorLayer = false;
		this.depthKey = this.edgesY[1];
	}

	private void setBox(int width, int height)
	{
		// An odd size leans toward the right and bottom: width 5 gives edges -2..2 and width 4
		// gives -2..1, so the span always covers exactly that many pixels, both ends included.
		this.edgesX[2] = (byte) ((width >> 1) + (width & 1) - 1);
		this.edgesX[3] = (byte) (-(width >> 1));
		this.edgesY[0] = (byte) (-(height >> 1));
		this.edgesY[1] = (byte) ((height >> 1) + (height & 1) - 1);
	}

	private void setTriggerBox(int dx, int dy, int padX, int padY)
	{
		// Starts from the body box. A negative first argument turns it into the strip from top +
		// dx up to the top row; a positive one into the dx rows just below the bottom; otherwise
		// dy shifts it; padX and padY then widen both sides. For example top -4, bottom 4 and a
		// first argument of 12 give rows 5 to 16.
		this.triggerBox[2] = this.edgesX[2];
		this.triggerBox[3] = this.edgesX[3];
		this.triggerBox[0] = this.edgesY[0];
		this.triggerBox[1] = this.edgesY[1];
		if (dx < 0)
		{
			this.triggerBox[1] = this.triggerBox[0];
			this.triggerBox[0] += dx;
		}
		else if (dx > 0)
		{
			this.triggerBox[0] = ++this.triggerBox[1];
			this.triggerBox[1] += dx - 1;
		}
		else if (dy != 0)
		{
			this.triggerBox[0] += dy;
			this.triggerBox[1] += dy;
		}
		this.triggerBox[2] += padX;
		this.triggerBox[3] -= padX;
		this.triggerBox[0] -= padY;
		this.triggerBox[1] += padY;
	}

	public final void startVanish(int flagCode)
	{
		// activeSprite and animCounter are static, so only one vanish runs at a time.
		activeSprite = this;
		animCounter = 0;
		Sprite bank = this.sheet;
		int baseFrame = this.frameIndex;
		int slot = 2;
		while (--slot >= 0)
		{
			int offset;
			if ((offset = this.overlayEntry[slot]) != 0 && this.script[offset + 1] == flagCode)
			{
				baseFrame += this.script[offset + 6];
			}
		}
		int widthA = bank.frameWidth(baseFrame);
		int widthB = bank.frameHeight(baseFrame);
		// Half the larger side bounds the trim: a 20 by 12 frame gives 10 steps, after which
		// nothing is left of the 20-pixel side.
		animLimit = (widthA > widthB ? widthA : widthB) >> 1;
		vanishCode = flagCode;
		this.setState(70);
	}

	public final void markDead()
	{
		this.dead = true;
	}

	public static void setQueuedDirection(int dir)
	{
		queuedDir = dir;
	}

	public final void setAnimation(int animIndex)
	{
		// Picks the frame sequence, bank and queue mode from the animation index and sets state to
		// that same index, which is what the player's update switch is keyed on.
		byte[] seq = LookupTables.FRAME_TABLE[animIndex];
		int count = 1;
		this.frameIndex = 0;
		int flag = 0;
		bounceOffset = 0;
		int bankIndex = 0;
		switch (animIndex)
		{
		case 0 :
		case 7 :
		{
			// Facing up uses the alternate idle sequence with three frames.
			if (this.direction == 0)
			{
				seq = LookupTables.SEQUENCE_C;
			}
			count = 3;
			break;
		}
		case 1 :
		case 2 :
		case 14 :
		case 15 :
		{
			// Walk and door animations start at the frame for the current facing.
			this.frameIndex = LookupTables.DIRECTION_FRAMES[this.direction];
			break;
		}
		case 3 :
		case 4 :
		{
			bankIndex = 3;
			flag = 1;
			break;
		}
		case 5 :
		case 6 :
		case 12 :
		{
			bankIndex = 2;
			bounceOffset = 10;
			break;
		}
		case 8 :
		case 9 :
		{
			count = 2;
			break;
		}
		case 16 :
		case 18 :
		{
			// 16 and 18 fall through so they also pick bank 2.
			flag = 1;
		}
		case 10 :
		case 17 :
		{
			bankIndex = 2;
		}
		}
		this.sheet = animBanks[bankIndex];
		actionQueue.start(seq, count, flag);
		if (animIndex == 11)
		{
			actionQueue.repeatMode = 1;
		}
		this.setState(animIndex);
	}

	public final void playAction(int anim)
	{
		switch (anim)
		{
		case 0 :
		{
			// Faces the player up toward a pending target above it, but only when that target has
			// no timeline or still has an opcode below 7 ahead.
			if (pendingFocus != null)
			{
				Sprite2 other;
				byte end;
				int hasSteps = (end = (other = pendingFocus).script[12]) > 13 ? 1 : 0;
				int blocked = 0;
				if (hasSteps != 0)
				{
					byte op;
					for (int scan = other.pc; scan < end; scan += 1 + opcodeSizes[op])
					{
						if ((op = other.script[scan]) < 7)
						{
							blocked = 1;
							break;
						}
					}
				}
				else
				{
					blocked = 1;
				}
				if (blocked != 0)
				{
					if (pendingFocus.posY - this.posY < 0)
					{
						this.direction = 0;
					}
				}
			}
			break;
		}
		case 4 :
		{
			// Places the player 21 pixels above the lift and plays animation 13 instead of 4.
			this.setPosition(liftSprite.posX, liftSprite.posY - 21, 1, false);
			liftArrival = true;
			cutsceneFlag = true;
			anim = 13;
			break;
		}
		case 5 :
		{
			// The player starts 180 pixels up and stays hidden until the fall begins; the state 5
			// update then brings it down.
			fallSpeed = -12;
			this.jumpHeight = 180;
			break;
		}
		case 9 :
		case 12 :
			this.direction = 1;
		}
		this.setAnimation(anim);
	}

	private void setState(int newState)
	{
		this.state = newState;
		this.timer = 0;
	}

	private void startPathSegment()
	{
		// Copies the waypoint the map's findWaypoint just produced; movers then place themselves
		// at pathFrom + delta * step / length each tick, landing exactly on the far waypoint at
		// the last step.
		this.pathIndex = levelSource.pathIndex;
		this.pathDirection = levelSource.pathDirection;
		this.pathFromX = this.posX;
		this.pathFromY = this.posY;
		this.pathDx = levelSource.farX - this.posX;
		this.pathDy = levelSource.farY - this.posY;
		this.pathStep = 0;
		this.pathLength = levelSource.segmentLength;
		this.pathPause = levelSource.pathPause;
	}

	public final void setFloorLayer(boolean walkable, boolean floorLayer)
	{
		// Stops the actor blocking movement and, when walkable, gives it a standable box equal to
		// its body; depthKey moves to the top edge so it sorts before actors standing on it.
		this.passable = true;
		this.floorLayer = floorLayer;
		if (walkable)
		{
			this.activeBox = new byte[] { this.edgesY[0], this.edgesY[1], this.edgesX[2], this.edgesX[3] };
		}
		this.depthKey = this.edgesY[0];
	}

	private boolean updatePuzzle()
	{
		// Returns whether all nine cells were lit as of the previous call: each cell is read
		// before being reset, then the cells are rebuilt from the layout and every group whose
		// counter is set flips its cells.
		boolean allSet = true;
		int slot = 9;
		while (--slot >= 0)
		{
			allSet = allSet && litCells[slot];
			litCells[slot] = panelLayouts[this.param][slot] > 0;
		}
		int[][] groups;
		int groupCount = (groups = panelGroups[this.param]).length;
		while (--groupCount >= 0)
		{
			int[] group = groups[groupCount];
			if (inputSource.hasCounter(groupCount + counterBase))
			{
				int cell = group.length;
				while (--cell >= 0)
				{
					int index = group[cell];
					// For example layout 0 with group 0 set flips cells 3, 4 and 5 from lit,
					// unlit, unlit to unlit, lit, lit.
					litCells[index] = !litCells[index];
				}
			}
		}
		return allSet;
	}

	private void endAction()
	{
		// Called by player states 9 to 11 once their hold ends.
		inputSource.onTextDone();
		this.playAction(0);
	}

	public final void startOverlay(int flagCode)
	{
		// Entries follow the timeline: byte 0 is the entry length, 1 the flag code, 2 the slot, 3
		// the layer, 4 the loop mode, 5 ticks per stage and 6 onward the stage frames. Entries are
		// walked by their length until the flag code matches; an unknown code does nothing.
		int entry = this.script[12];
		while (true)
		{
			if (entry >= this.script.length)
			{
				return;
			}
			if (this.script[entry + 1] == flagCode)
			{
				break;
			}
			entry += this.script[entry];
		}
		byte slot = this.script[entry + 2];
		// An entry already running is not restarted, so calling this every tick does not reset the
		// animation.
		if (this.overlayEntry[slot] == entry)
		{
			return;
		}
		byte length = this.script[entry + 5];
		this.overlayEntry[slot] = entry;
		this.overlayTicks[slot] = length;
		this.overlayStage[slot] = 0;
	}

	public final void stopOverlay(int flagCode)
	{
		// Finds the entry as startOverlay does but without the end check, so it relies on the flag
		// code being present in the script.
		int entry;
		for (entry = this.script[12]; this.script[entry + 1] != flagCode; entry += this.script[entry])
		{
		}
		byte slot = this.script[entry + 2];
		// Clears the slot only while it still runs this entry, so another overlay that took the
		// slot keeps going.
		if (this.overlayEntry[slot] == entry)
		{
			this.overlayEntry[slot] = 0;
		}
	}

	public final void setPosition(int x, int y, int dir, boolean absolute)
	{
		// Absolute coordinates are doubled and shifted by script bytes 6 and 7, which render
		// subtracts again; checkGround without tile pushes then refreshes the player's platform
		// link.
		if (absolute)
		{
			x = (x << 1) + this.script[6];
			y = (y << 1) + this.script[7];
		}
		this.posX = x;
		this.posY = y;
		this.direction = dir;
		checkGround(false);
	}

	public final void setTilePosition(int tileX, int tileY, int dir)
	{
		// Tiles are 16 pixels, so tile (3, 2) gives position (64, 40).
		this.setPosition((tileX << 4) + 16, (tileY << 4) + 8, dir, false);
	}

	public final void setParams(int newParam, int newMax)
	{
		// The meaning depends on the actor: for 144, param is a position in 64ths of newMax (param
		// 32 with max 20 gives timer 10); for 149, newMax becomes counterBase; for 147, param
		// overwrites the operand after the current opcode in the shared script.
		this.param = newParam;
		this.paramMax = newMax;
		if (this.actorIndex == 144)
		{
			this.direction = 1;
			this.timer = (newParam * newMax) / 64;
			return;
		}
		if (this.actorIndex == 149)
		{
			counterBase = newMax;
			return;
		}
		if (this.actorIndex == 147)
		{
			this.script[this.pc + 1] = (byte) newParam;
		}
	}

	private void checkGround(boolean checkTile)
	{
		int tileX = this.posX / 16;
		int tileY = this.posY / 16;
		if (this == playerSprite)
		{
			// The player's ground checks stop in door and end states, from 14 up.
			if (this.state >= 14)
			{
				return;
			}
			stairTile = -1;
			// Leaves the platform once the body no longer overlaps its standable box, restoring
			// the normal depth.
			if (attachedSprite != null && !overlapsBox(attachedSprite, attachedSprite.activeBox))
			{
				attachedSprite = null;
				this.depthKey = this.edgesY[1];
			}
			// Looks for a kind-4 actor (mask 16) overlapping the body, kept only if it has a
			// standable box.
			if (attachedSprite == null && (attachedSprite = findOverlapping(16)) != null && attachedSprite.activeBox == null)
			{
				attachedSprite = null;
			}
			if (attachedSprite == null)
			{
				// Map groups here are 64 by 48 pixels; group 1 with tile 127 under the player
				// starts animation 18.
				int groupX = this.posX / 64;
				int groupY = this.posY / 48;
				int group = levelSource.getCell(groupX, groupY);
				int tileCell = levelSource.getTile(tileX, tileY);
				if (group == 1 && tileCell == 127)
				{
					this.setAnimation(18);
				}
			}
			else if (attachedSprite.actorIndex == 145)
			{
				// On the lift the player sorts one pixel after the lift's own key, so it is drawn
				// over it.
				this.depthKey = 1 + attachedSprite.posY + attachedSprite.depthKey - this.posY;
			}
		}
		int cell;
		// Tile kinds act as side indices: the actor is pushed 2 pixels that way within collision
		// limits, and the player records the side as stairTile.
		if (!freezeFlag && checkTile && (cell = levelSource.getTileKind(tileX, tileY)) != -1)
		{
			this.push(cell, 2);
			if (this.actorIndex == -1)
			{
				stairTile = cell;
			}
		}
	}

	private boolean containsPoint(int x, int y, byte[] boxX, byte[] boxY)
	{
		// Inclusive test, so a point on any edge counts as inside.
		if (x <= this.posX + boxX[2] && x >= this.posX + boxX[3] && y <= this.posY + boxY[1] && y >= this.posY + boxY[0])
		{
			return true;
		}
		return false;
	}

	private boolean touchesTrigger(Sprite2 other)
	{
		return containsPoint(other.posX, other.posY, this.triggerBox, this.triggerBox);
	}

	private boolean overlaps(Sprite2 other)
	{
		return overlapsAt(other.posX, other.posY, other.edgesX, other.edgesY);
	}

	private boolean overlapsBox(Sprite2 other, byte[] box)
	{
		return overlapsAt(other.posX, other.posY, box, box);
	}

	private boolean overlapsAt(int x, int y, byte[] boxX, byte[] boxY)
	{
		// Both differences are non-negative exactly when the horizontal spans overlap, touching
		// included; spans 0..9 and 9..20 overlap by one pixel.
		int right = x + boxX[2] - (this.posX + this.edgesX[3]);
		int left = this.posX + this.edgesX[2] - (x + boxX[3]);
		if ((right >= 0 && left >= 0 ? 1 : 0) != 0 && overlapsVertically(y, boxY))
		{
			return true;
		}
		return false;
	}

	private boolean overlapsVertically(int y, byte[] box)
	{
		int below = this.posY + this.edgesY[1] - (y + box[0]);
		int above = y + box[1] - (this.posY + this.edgesY[0]);
		if (below >= 0 && above >= 0)
		{
			return true;
		}
		return false;
	}

	private boolean isBlockedAt(int dx, int dy, boolean checkSolid)
	{
		// Tries the body offset by (dx, dy): blocked by any actor of kinds 1 to 6 (mask 126) or by
		// any of the four corners landing on a point the map reports as not walkable. The position
		// is restored before returning in every case.
		this.posX += dx;
		this.posY += dy;
		boolean blocked;
		if (!(blocked = findOverlapping(126) != null))
		{
			int probeX = this.posX + this.edgesX[3];
			int probeY = this.posY + this.edgesY[0];
			boolean walkable;
			if (walkable = levelSource.isWalkable(probeX, probeY))
			{
				probeX = this.posX + this.edgesX[2];
				walkable = levelSource.isWalkable(probeX, probeY);
			}
			if (walkable)
			{
				probeY = this.posY + this.edgesY[1];
				walkable = levelSource.isWalkable(probeX, probeY);
			}
			if (walkable)
			{
				probeX = this.posX + this.edgesX[3];
				walkable = levelSource.isWalkable(probeX, probeY);
			}
			blocked = !walkable;
		}
		this.posX -= dx;
		this.posY -= dy;
		return blocked;
	}

	private boolean edgeMatches(byte[] box, int axis)
	{
		// Each edge array fills only its own two indices, so the sum is the body edge on that
		// side, which is compared with the same side of the box.
		if (this.edgesX[axis] + this.edgesY[axis] == box[axis])
		{
			return true;
		}
		return false;
	}

	private boolean isInside(int x, int y, byte[] box)
	{
		// The whole body must lie within the box placed at (x, y), edges included.
		if (this.posX + this.edgesX[3] >= x + box[3] && this.posX + this.edgesX[2] <= x + box[2] && this.posY + this.edgesY[0] >= y + box[0] && this.posY + this.edgesY[1] <= y + box[1])
		{
			return true;
		}
		return false;
	}

	private Sprite2 findOverlapping(int kindMask)
	{
		// Scans from the end of the pool and returns the first other actor whose kind bit is in
		// the mask and whose body overlaps; floor-layer actors and riders are skipped.
		if (this.edgesX != null && this.edgesY != null)
		{
			Sprite2 found = null;
			int index = spriteCount;
			while (--index >= 0)
			{
				Sprite2 candidate = spritePool[index];
				if (this != candidate && (1 << candidate.kind & kindMask) != 0 && !candidate.floorLayer && candidate.standingOn == null)
				{
					if (this.overlaps(candidate))
					{
						found = candidate;
						break;
					}
				}
			}
			return found;
		}
		return null;
	}

	private Sprite2 findAt(int x, int y, int kindMask, Sprite2 excluded)
	{
		// Like findOverlapping, but tests a point inside the candidate's body and skips one more
		// actor, which probeEdge uses to ignore the player's own platform.
		Sprite2 found = null;
		int index = spriteCount;
		while (--index >= 0)
		{
			Sprite2 candidate = spritePool[index];
			if (this != candidate && excluded != candidate && (1 << candidate.kind & kindMask) != 0 && !candidate.floorLayer
					&& candidate.standingOn == null
					&& candidate.containsPoint(x, y, candidate.edgesX, candidate.edgesY))
			{
				found = candidate;
				break;
			}
		}
		return found;
	}

	private void findSupport()
	{
		// Attaches to the first actor with a positive byte 5 whose trigger contains this position.
		int index = spriteCount;
		while (--index >= 0)
		{
			Sprite2 candidate = spritePool[index];
			if (this != candidate && candidate.headerByte(5) > 0 && candidate.touchesTrigger(this))
			{
				this.standingOn = candidate;
				break;
			}
		}
		if (this.standingOn != null)
		{
			this.jumpHeight = this.standingOn.headerByte(5);
			// Raising posY and jumpHeight by the same amount leaves the image in place but moves
			// the sort point down; depthKey then puts the rider one past the support so it draws
			// on top.
			this.posY += this.jumpHeight;
			this.depthKey = 1 + this.standingOn.posY + this.standingOn.depthKey - this.posY;
			this.floorLayer = false;
		}
	}

	private void push(int dir, int steps)
	{
		// Moves as far as probeMove allows along one side, without doors or corner turns.
		step(dir, probeMove(dir, steps, false) >> 4 & 15);
	}

	private boolean walk(int distance, boolean commit)
	{
		// The player's step is cut to the remaining door distance, so a step of 6 with 2 left
		// walks 2.
		if (this.actorIndex == -1 && moveRemaining > 0 && moveRemaining < distance)
		{
			distance = moveRemaining;
		}
		boolean moved;
		if (!commit)
		{
			// Uncommitted walks ignore collision entirely; door walks use them.
			step(this.direction, distance);
			moved = true;
		}
		else
		{
			int probe;
			// A committed walk may come back with another side when probeMove slides around a
			// corner, and the step uses that side.
			int flags = (probe = probeMove(direction, distance, true)) & 15;
			int stepsTaken = probe >> 4 & 15;
			int side = probe >> 8 & 15;
			int cellX = 0;
			int cellY = 0;
			if (flags == 3)
			{
				cellX = (this.posX + this.edgesX[side]) / 16;
				cellY = (this.posY + this.edgesY[side]) / 16;
			}
			step(side, stepsTaken);
			// A door outcome always counts as moved, other outcomes except 0 and 6 only when the
			// full distance was covered, and 0 or 6 whenever any distance was.
			if (flags != 0 && flags != 6)
			{
				boolean done;
				if (flags == 3)
				{
					// Walked into a door: aim for its centre and remember the destination.
					int sideIdx = side;
					int cy = cellY;
					int cx = cellX;
					Sprite2 self = this;
					// For vertical sides, when the cell to the left also reports an entity kind,
					// that left cell is used as the door cell.
					if ((sideIdx == 0 || sideIdx == 1) && levelSource.getEntityKind(cx - 1, cy) >= 0)
					{
						cx -= 1;
					}
					// Distance to the door cell centre along the side, plus 30 sideways or 24
					// vertically: facing right at x 80 toward cell 5 gives 88 - 80 + 30 = 38.
					self.moveRemaining = (((cx << 4) + 8) - self.posX) * stepX[sideIdx] + (((cy << 4) + 8) - self.posY) * stepY[sideIdx] + (30 * facingOffsetA[sideIdx]) + (24 * facingOffsetB[sideIdx]);
					self.doorRoom = levelSource.getGroup(cx, cy);
					self.doorEntry = levelSource.getDoorDirection(cx, cy);
					self.targetTileX = cx + stepX[sideIdx];
					self.targetTileY = cy + stepY[sideIdx];
					self.setAnimation(15);
					done = true;
				}
				else
				{
					done = stepsTaken == distance;
				}
				moved = done;
			}
			else
			{
				moved = stepsTaken > 0;
			}
			distance = stepsTaken;
		}
		// The remaining distance never goes below zero; states 14 and 15 end when it reaches zero.
		if (this.actorIndex == -1 && (this.moveRemaining -= distance) < 0)
		{
			this.moveRemaining = 0;
		}
		return moved;
	}

	public final void enterFromDoor(int tileX, int tileY, int dir)
	{
		// Starts the player outside the door by the same 30 or 24 pixels a leaving walk uses.
		// Facing down at tile (4, 2), the centre is (72, 40), the start is (72, 16) shifted 8
		// right to (80, 16), with 24 pixels to walk; facing right adds 8 to the distance instead
		// of the shift.
		int px = (tileX << 4) + 8;
		int py = (tileY << 4) + 8;
		this.moveRemaining = (30 * facingOffsetA[dir]) + (24 * facingOffsetB[dir]);
		int sx = px - stepX[dir] * this.moveRemaining;
		int sy = py - stepY[dir] * this.moveRemaining;
		this.moveRemaining += facingOffsetA[dir] << 3;
		this.setPosition(sx + (facingOffsetB[dir] << 3), sy, dir, false);
		// The clip tile is the one behind the door, opposite the walking direction.
		int reverse = facingReverse[dir];
		this.targetTileX = tileX + stepX[reverse];
		this.targetTileY = tileY + stepY[reverse];
		cutsceneFlag = true;
		this.setAnimation(14);
	}

	private void step(int side, int amount)
	{
		this.posX += stepX[side] * amount;
		this.posY += stepY[side] * amount;
	}

	// Result packs the outcome (bits 0-3), the distance moved (bits 4-7) and the side used (bits 8-11).
	private int probeMove(int side, int amount, boolean commit)
	{
		// Probes the two front corners at the point the move would reach; tile collision is
		// checked only when the front edge would enter another tile.
		int outcome = 0;
		int edgeX = this.posX + this.edgesX[side];
		int edgeY = this.posY + this.edgesY[side];
		int tileX = edgeX / 16;
		int tileY = edgeY / 16;
		int nextX = edgeX + stepX[side] * amount;
		int nextY = edgeY + stepY[side] * amount;
		int nextTileX = nextX / 16;
		int nextTileY = nextY / 16;
		// Negative coordinates map to cell -1, since integer division rounds toward zero and would
		// put them in cell 0.
		if (nextX < 0)
		{
			nextTileX = -1;
		}
		if (nextY < 0)
		{
			nextTileY = -1;
		}
		boolean crossed = tileX != nextTileX || tileY != nextTileY;
		// bA probes the front edge's anticlockwise end, bB its clockwise end.
		int bA = probeEdge(side, facingAnticlockwise[side], amount, crossed);
		int bB = probeEdge(side, facingClockwise[side], amount, crossed);
		int flagA = bA & 15;
		int flagB = bB & 15;
		int stepA = bA >> 4 & 15;
		int stepB = bB >> 4 & 15;
		int minStep = stepA < stepB ? stepA : stepB;
		int turnAnticlockwise = 0;
		int turnClockwise = 0;
		// Outcomes 0 and 3 count as open here; when both corners are open, the middle of the edge
		// decides.
		int blockA = flagA == 0 || flagA == 3 ? 1 : 0;
		int blockB = flagB == 0 || flagB == 3 ? 1 : 0;
		if (blockA != 0 && blockB != 0)
		{
			int bC;
			minStep = (bC = probeEdge(side, -1, amount, crossed)) >> 4 & 15;
			outcome = bC & 15;
		}
		else if (flagA == 2 && flagB == 2)
		{
			// Two corners on outcome 2 with no distance allowed still move the full amount.
			if (minStep == 0)
			{
				outcome = 0;
				minStep = amount;
			}
		}
		else if (flagA == 2 && flagB != 2)
		{
			// A single corner with outcome 2 turns toward that corner's side.
			turnAnticlockwise = 1;
		}
		else if (flagA != 2 && flagB == 2)
		{
			turnClockwise = 1;
		}
		else if (blockA != 0 && flagB == 1)
		{
			// One open corner and one blocked one make a kind-0 actor slide toward the open side;
			// other kinds simply stop.
			if (this.kind == 0)
			{
				turnAnticlockwise = 1;
			}
			else
			{
				outcome = 1;
			}
		}
		else if (flagA == 1 && blockB != 0)
		{
			if (this.kind == 0)
			{
				turnClockwise = 1;
			}
			else
			{
				outcome = 1;
			}
		}
		else if (flagA == flagB)
		{
			outcome = flagA;
		}
		// Turns happen only in committed moves that can make no progress ahead; otherwise the turn
		// is dropped and the move reports 1 when only probing or 0 when committing.
		if ((turnAnticlockwise != 0 || turnClockwise != 0) && (!commit || minStep > 0))
		{
			if (!commit)
			{
				outcome = 1;
			}
			else
			{
				outcome = 0;
			}
			turnClockwise = 0;
			turnAnticlockwise = 0;
		}
		// Example: a kind-0 actor moving up with its left corner open and its right corner blocked
		// tries one pixel to the left and reports outcome 6 if that step is clear.
		if (turnAnticlockwise != 0)
		{
			side = facingAnticlockwise[side];
			if ((probeMove(side, 1, false) & 15) == 0)
			{
				outcome = 6;
				minStep = 1;
			}
			else
			{
				outcome = 1;
			}
		}
		else if (turnClockwise != 0)
		{
			side = facingClockwise[side];
			if ((probeMove(side, 1, false) & 15) == 0)
			{
				outcome = 6;
				minStep = 1;
			}
			else
			{
				outcome = 1;
			}
		}
		return outcome | (minStep << 4 | side << 8);
	}

	// Result packs the outcome (bits 0-3) and the distance that can be moved (from bit 4).
	private int probeEdge(int side, int dirIndex, int amount, boolean checkTiles)
	{
		// Measures how far the front edge can advance: base is the edge after the full move, and
		// the probe point is that edge's end on the dirIndex side, or its middle when dirIndex is
		// -1.
		int result = 0;
		int stepped = amount;
		int baseX = this.posX + this.edgesX[side] + stepX[side] * amount;
		int baseY = this.posY + this.edgesY[side] + stepY[side] * amount;
		int probeX = baseX;
		int probeY = baseY;
		if (dirIndex >= 0)
		{
			probeX += this.edgesX[dirIndex];
			probeY += this.edgesY[dirIndex];
		}
		Sprite2 attached;
		// While the player rides a platform, a move past the platform box edge is cut to end on it
		// and reported as 1, unless the body edge already lies on that edge.
		if ((attached = this == playerSprite ? attachedSprite : null) != null)
		{
			byte[] attachedBox = attached.activeBox;
			if (!attached.edgeMatches(attachedBox, side))
			{
				int delta = 1;
				switch (side)
				{
				case 3 :
					delta = -1;
				case 2 :
				{
					// The case fall-through makes delta negative when the edge would pass the box:
					// moving right with a box edge at 100 and base at 103 gives -3, so the step
					// shrinks by 3.
					delta *= attached.posX + attachedBox[side] - baseX;
					break;
				}
				case 0 :
					delta = -1;
				case 1 :
					delta *= attached.posY + attachedBox[side] - baseY;
				}
				if (delta < 0)
				{
					probeX += stepX[side] * delta;
					probeY += stepY[side] * delta;
					stepped = delta + amount;
					result = 1;
					checkTiles = false;
				}
				else
				{
					stepped = amount;
				}
			}
		}
		if (checkTiles)
		{
			int cellX = probeX / 16;
			int cellY = probeY / 16;
			if (probeX < 0)
			{
				cellX = -1;
			}
			if (probeY < 0)
			{
				cellY = -1;
			}
			// Result 1 pulls the probe back to the last free pixel before the tile boundary:
			// moving up by 4 from edge 49, base 45 lies in the blocked tile from 32, snap is 45 -
			// 48 = -3, so the edge moves 1 pixel to 48.
			if ((result = levelSource.checkCollision(this, cellX, cellY, side)) == 1)
			{
				int snap = 0;
				switch (side)
				{
				case 0 :
					snap = baseY - ((baseY / 16 + 1) << 4);
					break;
				case 1 :
				{
					snap = ((baseY / 16) << 4) - (baseY + 1);
					break;
				}
				case 2 :
				{
					snap = ((baseX / 16) << 4) - (baseX + 1);
					break;
				}
				case 3 :
					snap = baseX - ((baseX / 16 + 1) << 4);
				}
				probeX += stepX[side] * snap;
				probeY += stepY[side] * snap;
				stepped = snap + amount;
			}
		}
		// Kind-4 actors are not stopped by other actors. Blockers are kinds 1, 2, 4, 5 and 6, or
		// kind 3 only in state 50; passable actors are ignored.
		if (this.kind != 4)
		{
			Sprite2 blocker;
			if ((blocker = findAt(probeX, probeY, 118, attached)) == null)
			{
				if ((blocker = findAt(probeX, probeY, 8, attached)) != null && blocker.state != 50)
				{
					blocker = null;
				}
			}
			if (blocker != null && blocker.passable)
			{
				blocker = null;
			}
			if (blocker != null)
			{
				// A blocker gives 1, or 2 when the probe lands on its standable box and that box's
				// facing edge equals its body edge; a door result from the tiles stays 3.
				int keep = result;
				result = 1;
				byte[] bBox;
				if ((bBox = blocker.activeBox) != null && blocker.containsPoint(probeX, probeY, bBox, bBox)
						&& blocker.edgeMatches(bBox, facingReverse[side]))
				{
					if (keep == 3)
					{
						result = 3;
					}
					else
					{
						result = 2;
					}
				}
			}
			if (blocker != null)
			{
				int delta = 1;
				int reverse = facingReverse[side];
				switch (side)
				{
				case 3 :
					delta = -1;
				case 2 :
				{
					delta *= blocker.posX + blocker.edgesX[reverse] - baseX;
					break;
				}
				case 0 :
					delta = -1;
				case 1 :
					delta *= blocker.posY + blocker.edgesY[reverse] - baseY;
				}
				int limit;
				// Stops one pixel short of the blocker: moving right by 4 from edge 99 toward a
				// left edge at 100 gives delta -3 and a limit of 0.
				if ((limit = delta - 1 + amount) < stepped)
				{
					stepped = limit;
				}
			}
		}
		return result | (stepped << 4);
	}

	public final int peekTimeline()
	{
		// Returns the opcode at pc, or -1 once the timeline is used up; kind 7 always reports 0,
		// and a kind-4 actor without a timeline reports 3.
		byte op = -1;
		byte end;
		int hasSteps = (end = this.script[12]) > 13 ? 1 : 0;
		if (this.kind == 7)
		{
			op = 0;
		}
		else if (hasSteps != 0)
		{
			if (this.pc < end)
			{
				op = this.script[this.pc];
			}
		}
		else if (this.kind == 4)
		{
			op = 3;
		}
		return op;
	}

	public static Sprite2 getInteractTarget()
	{
		// No target while an used-up interaction is suspended.
		if (suspendedFlag)
		{
			return null;
		}
		return pendingFocus;
	}

	public final int headerByte(int offset)
	{
		return readScriptByte(this.actorIndex, offset);
	}

	public final int peekScript(int offset)
	{
		return readScriptByte(this.actorIndex, this.pc + offset);
	}

	public static int getScriptSlot(int scriptIndex)
	{
		return readScriptByte(scriptIndex, 11);
	}

	public static int readScriptByte(int scriptIndex, int offset)
	{
		// Bytes are read unsigned; a byte of 255, an offset past the end and a negative actor
		// index all give -1.
		int value = -1;
		if (scriptIndex >= 0)
		{
			byte[] bytes = scriptData[scriptIndex];
			if (offset < bytes.length && (value = bytes[offset] & 255) == 255)
			{
				value = -1;
			}
		}
		return value;
	}

	public static boolean contains(int value, int[] values)
	{
		boolean found = false;
		int length = values.length;
		while (--length >= 0)
		{
			if (value == values[length])
			{
				found = true;
				break;
			}
		}
		return found;
	}

	public final boolean acceptsItem(int item)
	{
		// A non-negative operand after the current opcode names the single item accepted;
		// otherwise actors 88 and 100 accept from their lists.
		int nextOp = peekScript(1);
		boolean matched = false;
		if (nextOp >= 0)
		{
			matched = item == nextOp;
		}
		else if (this.actorIndex == 88)
		{
			if (matched = contains(item,
							collectorPhotos))
			{
				// Counter 8 counts photos given and counters 9 onward store them, so a photo given
				// before is refused.
				int slot = inputSource.getCounter(8);
				while (--slot >= 0)
				{
					if (inputSource.getCounter(slot + 9) == item)
					{
						matched = false;
					}
				}
			}
		}
		else if (this.actorIndex == 100)
		{
			matched = contains(item, boardTiles);
		}
		return matched;
	}

	public final void receiveItem(int op, int item)
	{
		// Operation 5 removes the item and any other moves it to the front, except that the
		// collector's cases for 80 and other photos also remove it.
		int sendFlag = (op != 5 ? 1 : 0);
		int action = -1;
		if (this.actorIndex == 88)
		{
			int given;
			// The first gift sets counter 2 and any gift outside perfectPhotos clears it, so it
			// stays 1 only while every gift so far was one of them. Giving 76 first stores it in
			// counter 9 and starts event 2; 79 next goes to counter 10, clears counter 2 and
			// starts event 4; at the third gift counter 8 returns to 0 and no event starts.
			int first = (given = inputSource.incrementCounter(8)) == 1 ? 1 : 0;
			int last = given == perfectPhotos.length ? 1 : 0;
			if (item == 76 || item == 77)
			{
				action = 2;
			}
			else if (item == 80)
			{
				action = 3;
				sendFlag = 0;
			}
			else
			{
				action = 4;
				sendFlag = 0;
			}
			inputSource.setCounter(given + 8, item);
			if (first != 0)
			{
				inputSource.setCounter(2, 1);
			}
			else if (last != 0)
			{
				inputSource.setCounter(8, 0);
				action = -1;
			}
			int found = 0;
			int length = perfectPhotos.length;
			while (--length >= 0)
			{
				if (perfectPhotos[length] == item)
				{
					found = 1;
					break;
				}
			}
			if (found == 0)
			{
				inputSource.setCounter(2, 0);
			}
		}
		if (sendFlag != 0)
		{
			inputSource.moveActorToFront(item);
		}
		else
		{
			inputSource.removeActor(item);
		}
		// Either an event for this actor, or a plain end of the text when no action was chosen.
		if (action >= 0)
		{
			((GameScreen) inputSource).startEvent(this.actorIndex, action);
		}
		else
		{
			inputSource.onTextDone();
		}
	}

	public final void showItemDialogue(int item)
	{
		// The default reply is the operand two bytes after pc. The item's own timeline can
		// override it: the first opcode 9 naming this actor, or any actor through a negative
		// operand, gives the event owner and number. The scan stops at the first -1 byte, which
		// includes the end of the script.
		int target = peekScript(2);
		int owner = this.actorIndex;
		int code;
		for (int pos = 13; (code = readScriptByte(item, pos)) >= 0; pos += 1 + opcodeSizes[code])
		{
			int sub;
			if (code == 9)
			{
				if ((sub = readScriptByte(item, pos + 1)) < 0 || sub == this.actorIndex)
				{
					target = readScriptByte(item, pos + 2);
					owner = item;
					break;
				}
			}
		}
		// Photos shown to the collector always use event 5.
		if (this.actorIndex == 88 && contains(item,
											collectorPhotos))
		{
			target = 5;
		}
		((GameScreen) inputSource).startEvent(owner, target);
	}

	public final boolean activate()
	{
		// Returns true when the action finishes on the spot; actor 154 hands over to the puzzle
		// and returns false.
		boolean handled = false;
		if (this.actorIndex == 145)
		{
			// The lift enters state 56, whose update calls enterScreen after 20 ticks.
			this.startOverlay(2);
			this.startOverlay(3);
			this.setState(56);
			playerSprite.setAnimation(3);
		}
		else if (this.actorIndex == 152)
		{
			// The base frame is restored first so the +1 below cannot pile up. With posts in the
			// room, flag 2 is set and updateAll turns the lasers off; without posts the switch
			// toggles its counter.
			this.setFrameFromTable(152);
			boolean advance = true;
			if (laserPostCount > 0)
			{
				inputSource.lockControls();
				inputSource.setFlag(2);
			}
			else
			{
				advance = inputSource.toggleCounter(counterBase + this.param);
			}
			if (advance)
			{
				frameIndex += 1;
			}
			handled = true;
		}
		else if (this.actorIndex == 154)
		{
			inputSource.startPuzzle(this.param, true);
		}
		else
		{
			handled = true;
		}
		return handled;
	}

	public final void finishInteraction(boolean succeeded)
	{
		// On success the current opcode is passed and the new position saved in the slot, or -1
		// after opcode 11, so the next load removes the actor.
		int hasSteps = this.script[12] > 13 ? 1 : 0;
		if (succeeded)
		{
			int op = this.peekTimeline();
			boolean ok = advanceScript(1);
			int pos = this.pc;
			if (op == 11)
			{
				pos = -1;
			}
			byte paletteSlot;
			if ((paletteSlot = this.script[11]) >= 0)
			{
				inputSource.setFlagValue(paletteSlot, pos);
			}
			if (!ok && hasSteps != 0)
			{
				// A used-up timeline suspends the interact target until the focus moves to another
				// actor.
				suspendedFlag = true;
			}
		}
		lastFocus = this;
	}

	private int screenX()
	{
		return this.posX - cameraX;
	}

	private int screenY()
	{
		// jumpHeight lifts the image; the player also gets bounceOffset.
		int sy = this.posY - jumpHeight;
		if (this.actorIndex == -1)
		{
			sy += bounceOffset;
		}
		return sy - cameraY;
	}

	public final int getX()
	{
		return this.posX;
	}

	public final int getY()
	{
		return this.posY;
	}

	private void drawFrame(Graphics graphics, int baseX, int baseY, int frameOffset, int flagCode)
	{
		// Actor 148 is always drawn through the map renderer.
		int flag = (this.actorIndex == 148) ? 1 : 0;
		int frame = frameOffset + frameIndex;
		if (flag != 0)
		{
			levelSource.paintSprite(graphics, this.sheet, baseX, baseY, frame);
			return;
		}
		if (this == activeSprite && vanishCode == flagCode)
		{
			// Shrinks the visible area of the frame while the vanish effect runs.
			Sprite bank = this.sheet;
			// frameSizes packs width in bits 7 to 13 and height in bits 0 to 6; a 20 by 12 frame
			// with animCounter 3 is clipped to 14 by 6, starting 3 pixels in on each side.
			int w = ((bank.frameSizes[frame] >> 7) & 0x7F) - (animCounter << 1);
			int h = (bank.frameSizes[frame] & 0x7F) - (animCounter << 1);
			Sprite.clipTo(graphics, baseX + (bank.originX + bank.frameX[frame]) + animCounter,
						baseY + (bank.originY + bank.frameY[frame]) + animCounter,
						w, h);
		}
		this.sheet.draw(graphics, baseX, baseY, frame);
	}

	private void render(Graphics graphics)
	{
		// Drawing uses the position minus jumpHeight and the camera; ix and iy also subtract
		// script bytes 6 and 7.
		if (this.dead)
		{
			return;
		}
		int sx = screenX();
		int sy = screenY();
		int ix = sx;
		int iy = sy;
		if (this.script != null)
		{
			byte offX = this.script[6];
			byte offY = this.script[7];
			ix -= offX;
			iy -= offY;
		}
		if (this.kind == 8)
		{
			Graphics g = graphics;
			Sprite2 self = this;
			int s2 = screenX();
			int t2 = self.screenY();
			switch (self.actorIndex)
			{
			case -2 :
			{
				// While the lasers are on the beam always shows; after the switch-off it shows
				// only on ticks whose holdTimer bit is set in the constant mask, until the barrier
				// dies.
				if (!lasersOff || (1 << holdTimer & 0xFEEEAAAA) != 0)
				{
					int boxW = self.edgesX[2] - self.edgesX[3];
					int boxH = self.edgesY[1] - self.edgesY[0];
					effectSource.clip(g);
					// A wide barrier draws three bands of four 1-pixel lines; a tall one draws one
					// column of four lines over its full height.
					if (boxW > boxH)
					{
						int startX = s2 + self.edgesX[3];
						int entry = beamOffsets.length;
						while (--entry >= 0)
						{
							int rowY = t2 + beamOffsets[entry];
							int row = 0;
							int curY = rowY;
							while (row < shadeColors.length)
							{
								setShadedColor(g, shadeColors[row], fadeTable[fadeIndex]);
								g.fillRect(startX, curY, boxW, 1);
								row++;
								curY++;
							}
						}
						return;
					}
					byte baseY = self.edgesY[0];
					s2 -= 2;
					int startY = t2 + (baseY + beamOffsets[0]);
					int col = 0;
					int curX = s2;
					while (col < shadeColors.length)
					{
						setShadedColor(g, shadeColors[col], fadeTable[fadeIndex]);
						g.fillRect(curX, startY, 1, boxH);
						col++;
						curX++;
					}
				}
				break;
			}
			}
			return;
		}
		if (this.actorIndex == -1)
		{
			// The player draws frameIndex plus the queue's current frame, and nothing at all while
			// cutsceneFlag is set.
			int drawFrame = frameIndex + actionQueue.frame;
			int drawY = sy;
			int drawX = sx;
			Graphics g = graphics;
			Sprite2 self = this;
			if (!cutsceneFlag)
			{
				if (getInteractTarget() != null && !inputSource.isPuzzleOpen())
				{
					int dy = drawY;
					if (focusSprite.actorIndex == 147)
					{
						dy -= 6;
					}
					levelSource.paintCursor(g, drawX, dy, focusSprite);
				}
				Sprite pose = animBanks[1];
				// The overlay only applies while the sheet is bank 0.
				Sprite overlay = playerOverlay >= 0 && self.sheet == animBanks[0] ? overlayBanks[playerOverlay] : null;
				if (self.state == 18)
				{
					levelSource.paintSprite(g, self.sheet, drawX, drawY, drawFrame);
				}
				else if (self.state == 5)
				{
					// Hidden for the ticks the fall waits at height 180.
					if (self.jumpHeight < 180)
					{
						self.sheet.draw(g, drawX, drawY, drawFrame);
					}
				}
				else if (self.state == 14 || self.state == 15)
				{
					// Passing through a door: clip the sprite against the door frame.
					int dirCode = self.direction;
					// Entering (state 14) walks away from the door, so the clip side is reversed.
					if (self.state == 14)
					{
						dirCode = facingReverse[dirCode];
					}
					int cx = targetTileX * 16 - cameraX;
					int cy = targetTileY * 16 - cameraY;
					if (dirCode == 0 || dirCode == 1)
					{
						int rowY = self.posY - targetTileY * 16;
						if (dirCode == 0)
						{
							rowY -= 15;
						}
						// Until the trailing body edge reaches the door tile row the sprite is
						// drawn whole; after that the pose bank is drawn, clipped to the opening
						// for an upward door.
						if ((rowY + self.edgesY[facingReverse[dirCode]]) * stepY[dirCode] < 0)
						{
							self.sheet.draw(g, drawX, drawY, drawFrame);
							if (overlay != null)
							{
								overlay.draw(g, drawX + self.sheet.originX, drawY + self.sheet.originY, drawFrame);
							}
							return;
						}
						if (dirCode == 0)
						{
							Sprite.clipTo(g, cx + 4, cy - 22, 24, 48);
						}
						pose.draw(g, drawX, drawY, drawFrame);
						if (overlay == null)
						{
							return;
						}
						if (dirCode == 0)
						{
							Sprite.clipTo(g, cx + 4, cy - 22, 24, 48);
						}
						overlayBanksAlt[playerOverlay].draw(g, drawX + self.sheet.originX, drawY + self.sheet.originY, drawFrame);
					}
					else if (dirCode == 2 || dirCode == 3)
					{
						// Side doors split the image: the part inside the door mask uses the pose
						// bank, and a 32-pixel strip outside it uses the normal sheet.
						int maskX;
						int maskW;
						if (dirCode == 2)
						{
							maskX = cx;
							maskW = levelSource.getFrameWidth(1);
						}
						else
						{
							maskW = levelSource.getFrameWidth(2);
							maskX = cx + 16 - maskW;
						}
						int maskY = cy + 16 - 60;
						Sprite.clipTo(g, maskX, maskY, maskW, 60);
						pose.draw(g, drawX, drawY, drawFrame);
						if (overlay != null)
						{
							Sprite.clipTo(g, maskX, maskY, maskW, 60);
							overlayBanksAlt[playerOverlay].draw(g, drawX + self.sheet.originX, drawY + self.sheet.originY, drawFrame);
						}
						int splitX;
						if (dirCode == 2)
						{
							splitX = cx - 32;
						}
						else
						{
							splitX = maskX + maskW;
						}
						Sprite.clipTo(g, splitX, maskY, 32, 60);
						self.sheet.draw(g, drawX, drawY, drawFrame);
						if (overlay != null)
						{
							Sprite.clipTo(g, splitX, maskY, 32, 60);
							overlay.draw(g, drawX + self.sheet.originX, drawY + self.sheet.originY, drawFrame);
						}
					}
				}
				else
				{
					self.sheet.draw(g, drawX, drawY, drawFrame);
					if (overlay != null)
					{
						overlay.draw(g, drawX + self.sheet.originX, drawY + self.sheet.originY, drawFrame);
					}
				}
			}
			return;
		}
		int drawBase = 0;
		int slot = 2;
		while (--slot >= 0)
		{
			int overlayRow;
			byte arg;
			// Layer-0 overlays replace the base image; a negative stage frame draws nothing for
			// that stage.
			if ((overlayRow = this.overlayEntry[slot]) != 0 && this.script[overlayRow + 3] == 0 && (arg = this.script[overlayRow + 6 + this.overlayStage[slot]]) >= 0)
			{
				this.drawFrame(graphics, ix, iy, arg, -1);
				drawBase = 1;
			}
		}
		if (drawBase == 0)
		{
			if (this.kind == 4)
			{
				int dy = iy;
				int dx = ix;
				Graphics g = graphics;
				Sprite2 self = this;
				switch (self.actorIndex)
				{
				case 100 :
				{
					self.sheet.draw(g, dx, dy, self.frameIndex);
					// Unless counter 6 is set, board tiles whose save slot reads -1 are drawn on
					// the board.
					if (!inputSource.hasCounter(6))
					{
						for (int idx = 0; idx < boardTiles.length; idx++)
						{
							int cell = readScriptByte(boardTiles[idx], 11);
							if (inputSource.getFlagValue(cell) == -1)
							{
								self.sheet.draw(g, dx, dy, self.frameIndex + 2 + idx);
							}
						}
					}
					break;
				}
				case 144 :
				{
					// The moving parts sit param / 2 pixels lower, so param 64 is 32 pixels; the
					// alternating frames follow blinkPhase.
					int off = (self.param << 5) / 64;
					self.sheet.draw(g, dx, dy + off, self.frameIndex + 2 + (blinkPhase << 1));
					self.sheet.draw(g, dx, dy + off, self.frameIndex + 3 + (blinkPhase << 1));
					self.sheet.draw(g, dx, dy + off, self.frameIndex + 6 + blinkPhase);
					self.sheet.draw(g, dx, dy, self.frameIndex + 8);
					self.sheet.draw(g, dx, dy, self.frameIndex);
					self.sheet.draw(g, dx, dy, self.frameIndex + 1);
					break;
				}
				case 147 :
					bigFrame.draw(g, dx, dy, 0);
					bigFrame.draw(g, dx, dy, 1);
					break;
				case 148 :
					levelSource.paintSprite(g, self.sheet, dx, dy, self.frameIndex);
					break;
				case 149 :
					self.sheet.draw(g, dx, dy, self.frameIndex);
					// Each cell lit by updatePuzzle adds one of frames 1 to 9.
					for (int flagIdx = 0; flagIdx < 9; flagIdx++)
					{
						if (litCells[flagIdx])
						{
							self.sheet.draw(g, dx, dy, self.frameIndex + 1 + flagIdx);
						}
					}
					break;
				case 151 :
					if (self.state != 59)
					{
						// The two halves slide apart by up to 13 pixels over 8 ticks: timer 4
						// gives 6; state 60 runs the other way.
						int sway = (13 * self.timer) / 8;
						if (self.state == 60)
						{
							sway = 13 - sway;
						}
						Sprite.clipTo(g, dx + 3, dy + 3, 30, 41);
						self.sheet.draw(g, dx - sway, dy, self.frameIndex + 1);
						Sprite.clipTo(g, dx + 3, dy + 3, 30, 41);
						self.sheet.draw(g, dx + sway, dy, self.frameIndex + 2);
						self.sheet.draw(g, dx, dy, self.frameIndex);
					}
					break;
				default :
					self.sheet.draw(g, dx, dy, self.frameIndex);
				}
			}
			else
			{
				this.drawFrame(graphics, ix, iy, 0, -1);
			}
		}
		int overlaySlot = 2;
		while (--overlaySlot >= 0)
		{
			int ovRow;
			if ((ovRow = this.overlayEntry[overlaySlot]) != 0 && this.script[ovRow + 3] == 1)
			{
				// Layer-1 overlays draw on top and pass their flag code, so a vanish for that code
				// clips only them.
				byte ovArg = this.script[ovRow + 1];
				byte ovFrame;
				if ((ovFrame = this.script[ovRow + 6 + this.overlayStage[overlaySlot]]) >= 0)
				{
					this.drawFrame(graphics, ix, iy, ovFrame, ovArg);
				}
			}
		}
	}

	public static void drawIcon(Graphics graphics, int spriteIndex, int x, int y)
	{
		// Same global frame lookup as setFrameFromTable, drawn centred at (x, y).
		int frame = scriptData[spriteIndex][9] & 255;
		int bank = 0;
		while (true)
		{
			int count = frameBanks[bank].frameCount;
			if (frame < count)
			{
				break;
			}
			frame -= count;
			bank++;
		}
		frameBanks[bank].drawCentered(graphics, x, y, frame);
	}

	public static void setup(GameController gameController, MapRenderer mapRenderer, Camera camera)
	{
		// Must run before any other use; it creates the 48 pooled actors once, and later rooms
		// reuse them.
		inputSource = gameController;
		levelSource = mapRenderer;
		effectSource = camera;
		int index = 48;
		while (--index >= 0)
		{
			spritePool[index] = new Sprite2();
		}
	}

	public static void resetAll()
	{
		// Per-room reset before allocating actors; the laser state comes from flag 2, so lasers
		// stay off once switched.
		spriteCount = 0;
		laserPostCount = 0;
		playerSprite = null;
		lastFocus = null;
		pendingFocus = null;
		focusSprite = null;
		suspendedFlag = false;
		attachedSprite = null;
		activeSprite = null;
		deltaY = 0;
		queuedDir = -1;
		moveRemaining = 0;
		playerOverlay = -1;
		dizzy = false;
		liftArrival = false;
		cutsceneFlag = false;
		lasersOff = inputSource.isFlagSet(2);
		fadeIndex = 0;
		blinkPhase = 0;
		counterBase = 0;
		hasLightPanel = false;
	}

	public static Sprite2 allocate()
	{
		// Hands out the next pooled object, which keeps old state until load or init resets it.
		return spritePool[spriteCount++];
	}

	public static void prepareScene()
	{
		// Runs after every actor is loaded, since several cases look for other actors.
		int index = spriteCount;
		while (--index >= 0)
		{
			Sprite2 sprite;
			if ((sprite = spritePool[index]).kind == 7)
			{
				sprite.findSupport();
				if (sprite.standingOn != null)
				{
					// A collectible resting on a support gets a trigger widened by 15 on every
					// side.
					sprite.setTriggerBox(0, 0, 15, 15);
				}
			}
			else if (sprite.kind == 6 || sprite.actorIndex == 125 || sprite.actorIndex == 126)
			{
				sprite.findSupport();
			}
			else if (sprite.actorIndex == 152)
			{
				boolean advanced;
				if (laserPostCount > 0)
				{
					// Switches show their on frame when the lasers are already off, or when their
					// counter is set.
					advanced = lasersOff;
				}
				else
				{
					advanced = inputSource.hasCounter(counterBase + sprite.param);
				}
				if (advanced)
				{
					sprite.frameIndex += 1;
				}
			}
			else if (sprite.actorIndex == 148)
			{
				levelSource.findWaypoint(-1, 1, sprite.posX, sprite.posY);
				// The moving platform moves to the nearest waypoint the map reports.
				sprite.posX = levelSource.nearX;
				sprite.posY = levelSource.nearY;
			}
			else if (sprite.actorIndex == 149)
			{
				sprite.updatePuzzle();
				hasLightPanel = true;
			}
			else if (sprite.actorIndex == 52 && sprite.state == 51)
			{
				// Spawns a barrier sprite spanning the gap to the next post.
				levelSource.findWaypoint(-1, 1, sprite.posX, sprite.posY);
				Sprite2 near;
				// Only posts whose far waypoint holds another kind-4 actor get a barrier.
				if (levelSource.pathDirection == 1 && (near = sprite.findAt(levelSource.farX, levelSource.farY, 16, null)) != null)
				{
					int ax = sprite.posX;
					int ay = sprite.posY;
					int dxNear = near.posX - ax;
					int dyNear = near.posY - ay;
					// The barrier runs along the longer axis from the smaller coordinate: posts at
					// (100, 50) and (160, 54) give a 60 by 8 box centred at (130, 50).
					if (dxNear < 0)
					{
						ax += dxNear;
						dxNear = -dxNear;
					}
					if (dyNear < 0)
					{
						ay += dyNear;
						dyNear = -dyNear;
					}
					if (dxNear > dyNear)
					{
						dyNear = 0;
					}
					else
					{
						dxNear = 0;
					}
					Sprite2 spawned;
					(spawned = allocate()).init(8, -2);
					if (dyNear == 0)
					{
						spawned.setBox(dxNear, 8);
						spawned.setPosition(ax + (dxNear >> 1), ay, -1, false);
					}
					else
					{
						spawned.setBox(8, dyNear);
						spawned.setPosition(ax, ay + (dyNear >> 1), -1, false);
					}
					// The barrier sorts by a point one pixel above its position; it sits past the
					// part of the pool this downward loop has still to visit, so it is not
					// prepared itself.
					spawned.depthKey = -1;
				}
			}
			else if (sprite.actorIndex == 151 && sprite.state == 58 && sprite.param > 0)
			{
				// An actor 151 that can be opened starts with timer 2.
				sprite.timer = 2;
			}
		}
	}

	// Builds the draw list ordered by posY + depthKey.
	public static void sortByDepth()
	{
		// Each live actor is inserted before the first entry whose key is not smaller, so keys
		// ascend and, among equal keys, actors earlier in the pool come first.
		drawHead = null;
		int index = spriteCount;
		while (--index >= 0)
		{
			Sprite2 sprite;
			if (!(sprite = spritePool[index]).dead)
			{
				Sprite2 prev = null;
				Sprite2 cur = drawHead;
				while (true)
				{
					int delta = 0;
					if (cur != null)
					{
						delta = (sprite.posY + sprite.depthKey) - (cur.posY + cur.depthKey);
					}
					if (delta <= 0)
					{
						break;
					}
					prev = cur;
					cur = cur.nextSprite;
				}
				sprite.nextSprite = cur;
				if (prev == null)
				{
					drawHead = sprite;
				}
				else
				{
					prev.nextSprite = sprite;
				}
			}
		}
	}

	public static void drawAll(Graphics graphics, int clipW, int clipH)
	{
		// Three passes over the sorted list: floor-layer actors, then shadows for every live actor
		// that has one (not the player in state 18), then all other actors, so shadows lie over
		// the floor and under upright actors.
		Sprite2 cur = drawHead;
		while (cur != null)
		{
			if (cur.floorLayer)
			{
				cur.render(graphics);
			}
			cur = cur.nextSprite;
		}
		// Restores the full clip before the shadows and upright actors are drawn.
		graphics.setClip(0, 0, clipW, clipH);
		cur = drawHead;
		while (cur != null)
		{
			if ((cur.actorIndex != -1 || cur.state != 18) && cur.shadowIndex >= 0 && !cur.dead)
			{
				int y = cur.posY;
				Image shadowImage;
				int height = (shadowImage = shadowImages[cur.shadowIndex]).getHeight();
				// The shadow centre sits half its height above the bottom edge, one lower for even
				// heights, never above the position: bottom 4 with height 6 gives 2. Anchor 3
				// centres the image both ways.
				int drawY = cur.edgesY[1] - (height >> 1);
				if ((height & 1) == 0)
				{
					drawY++;
				}
				if (drawY < 0)
				{
					drawY = 0;
				}
				graphics.drawImage(shadowImage, cur.screenX(), y + drawY - cameraY, 3);
			}
			cur = cur.nextSprite;
		}
		cur = drawHead;
		while (cur != null)
		{
			if (!cur.floorLayer)
			{
				cur.render(graphics);
			}
			cur = cur.nextSprite;
		}
	}

	public static boolean setFrozen(boolean forced)
	{
		// Freezes when forced or while the player is in a door or end state; kind 3, 4 and 8
		// updates and tile pushes check it.
		boolean result = forced || playerSprite.state >= 14;
		freezeFlag = result;
		return result;
	}

	public static void updateAll()
	{
		// glintRoll picks this tick's glinting post number out of laserPostCount.
		glintRoll = BaseCanvas.randomInt(laserPostCount);
		focusSprite = null;
		int index = spriteCount;
		// Iterates downward, so swapping a dead actor with the last live one never skips an actor
		// still to be updated.
		while (--index >= 0)
		{
			Sprite2 sprite = spritePool[index];
			if (sprite.kind == 0)
			{
				// Kind-0 actors tick the shared queue; all others step their overlay slots.
				actionQueue.update();
			}
			else
			{
				int slot = 2;
				while (--slot >= 0)
				{
					int overlayRow;
					if ((overlayRow = sprite.overlayEntry[slot]) != 0)
					{
						int newLeft = sprite.overlayTicks[slot] - 1;
						sprite.overlayTicks[slot] = newLeft;
						if (newLeft <= 0)
						{
							// Stages are the entry length minus 6. Past the last stage, loop mode
							// 0 restarts; otherwise the entry ends if its last frame is negative,
							// or holds on the last stage.
							int stageCount = sprite.script[overlayRow] - 6;
							byte loop = sprite.script[overlayRow + 4];
							int nextStage = sprite.overlayStage[slot] + 1;
							sprite.overlayStage[slot] = nextStage;
							if (nextStage >= stageCount)
							{
								if (loop == 0)
								{
									sprite.overlayStage[slot] = 0;
								}
								else
								{
									if (sprite.script[overlayRow + 6 + nextStage - 1] < 0)
									{
										sprite.overlayEntry[slot] = 0;
									}
									else
									{
										sprite.overlayStage[slot] = nextStage - 1;
									}
								}
							}
							sprite.overlayTicks[slot] = sprite.script[overlayRow + 5];
						}
					}
				}
			}
			if (!sprite.dead)
			{
				if (sprite.state == 70)
				{
					// The vanish starts trimming after 4 ticks and trims one pixel per side each
					// tick until animLimit.
					if (++sprite.timer >= 4 && ++animCounter >= animLimit)
					{
						activeSprite = null;
						if (vanishCode < 0)
						{
							sprite.dead = true;
						}
						else
						{
							sprite.stopOverlay(vanishCode);
						}
						sprite.setState(0);
					}
				}
				else
				{
					switch (sprite.kind)
					{
					case 0 :
					{
						Sprite2 self = sprite;
						// Counter 1 makes the player dizzy: overlay 1 shows, input directions are
						// reversed and each step wobbles sideways.
						if (dizzy = inputSource.hasCounter(1))
						{
							playerOverlay = 1;
						}
						else if (playerOverlay == 1)
						{
							playerOverlay = -1;
						}
						int startY = self.posY;
						switch (self.state)
						{
						// The cases fall through: the idle state after 6 ticks, or any queued
						// direction, leads into walking.
						case 1 :
							if (++self.timer >= 6)
							{
								self.setAnimation(0);
							}
						case 0 :
							if (queuedDir == -1)
							{
								break;
							}
							moveRemaining = 0;
							wobbleIndex = 0;
							self.setAnimation(2);
						case 2 :
						{
							if (moveRemaining == 0)
							{
								// Direction changes only take effect once a door distance is used
								// up.
								if (queuedDir == -1)
								{
									// With no input the player stays in animation 1 while facing
									// sideways without a target; otherwise playAction(0) may turn
									// it up toward the target.
									if (pendingFocus == null && self.direction != 0 && self.direction != 1)
									{
										self.setAnimation(1);
										break;
									}
									self.playAction(0);
									break;
								}
								if (dizzy)
								{
									queuedDir = facingReverse[queuedDir];
								}
								if (queuedDir != self.direction)
								{
									self.direction = queuedDir;
									self.setAnimation(2);
								}
							}
							int speed = walkSpeeds[self.direction];
							// Walking against the recorded push tile direction slows the player to
							// 2 pixels.
							if (stairTile != -1 && self.direction == facingReverse[stairTile])
							{
								speed = 2;
							}
							self.walk(speed, true);
							if (dizzy)
							{
								// Negative deltas push to the other side; facing up, -2 pushes 2
								// pixels left.
								int dStep = wobbleDeltas[wobbleIndex];
								int dDir = facingClockwise[self.direction];
								if (dStep < 0)
								{
									dStep = -dStep;
									dDir = facingReverse[dDir];
								}
								self.push(dDir, dStep);
								if (++wobbleIndex >= wobbleDeltas.length)
								{
									wobbleIndex = 0;
								}
							}
							break;
						}
						case 5 :
							// Falling from 180: after 10 waiting ticks fallSpeed goes -24, -36,
							// -48, -60, -72, giving heights 156, 120, 72, 12, then below zero,
							// where the player lands, plays animation 6 and the camera shakes.
							if (self.timer < 10)
							{
								self.timer += 1;
								break;
							}
							fallSpeed -= 12;
							self.jumpHeight += fallSpeed;
							if (self.jumpHeight <= 0)
							{
								self.jumpHeight = 0;
								self.setAnimation(6);
								effectSource.shakeVertical();
							}
							break;
						case 6 :
							if (++self.timer >= 20)
							{
								self.setAnimation(0);
								inputSource.resumeControl();
							}
							break;
						case 8 :
							if (++self.timer >= 12)
							{
								inputSource.giveSelectedItem();
								self.setAnimation(0);
							}
							break;
						case 9 :
							if (++self.timer >= 30)
							{
								self.endAction();
							}
							break;
						case 10 :
							if (++self.timer >= 20)
							{
								self.endAction();
							}
							break;
						case 11 :
							if (++self.timer >= 30)
							{
								self.endAction();
							}
							break;
						case 14 :
						{
							// Door walks ignore collision and end when moveRemaining runs out;
							// state 14 hands control back and state 15 enters the next screen.
							self.walk(walkSpeeds[self.direction], false);
							if (moveRemaining <= 0)
							{
								self.setAnimation(0);
								inputSource.resumeControl();
							}
							cutsceneFlag = false;
							break;
						}
						case 15 :
						{
							self.walk(walkSpeeds[self.direction], false);
							if (moveRemaining <= 0)
							{
								cutsceneFlag = true;
								inputSource.enterScreen(doorRoom, doorEntry, -1, true);
							}
							break;
						}
						case 16 :
						{
							Queue queue;
							// Once the queue has finished its sequence the player sorts by its top
							// edge; then, as in 17, the room restarts after 20 ticks.
							if (((queue = actionQueue).sequence != null && (queue.position != queue.length || queue.length == 0) ? 0 : 1) != 0)
							{
								self.depthKey = self.edgesY[0];
							}
						}
						case 17 :
							if (++self.timer >= 20)
							{
								inputSource.restartRoom();
							}
							break;
						case 18 :
							self.timer += 1;
							if (self.timer >= 20)
							{
								inputSource.restartRoom();
							}
							else if (self.timer >= 6)
							{
								// From tick 6 the image sinks 6 pixels per tick until the restart
								// at 20.
								self.jumpHeight -= 6;
							}
						}
						// deltaY feeds the patrolling actors; queuedDir is consumed here.
						deltaY = self.posY - startY;
						self.checkGround(true);
						queuedDir = -1;
						break;
					}
					case 3 :
					{
						Sprite2 self = sprite;
						boolean frozen = freezeFlag;
						// Touching a kind-3 actor sets the player's animation 17 for actor 12 or
						// 16 for others, and treats the rest of this tick as frozen.
						boolean near = playerSprite.overlaps(self);
						if (!frozen && near)
						{
							if (self.actorIndex == 12)
							{
								playerSprite.setAnimation(17);
							}
							else
							{
								playerSprite.setAnimation(16);
							}
							frozen = true;
						}
						int dx = playerSprite.posX - self.posX;
						int dy = playerSprite.posY - self.posY;
						int adx = dx < 0 ? -dx : dx;
						int ady = dy < 0 ? -dy : dy;
						int dist = MapRenderer.approxDistance(dx, dy);
						int moved = 0;
						switch (self.actorIndex)
						{
						case 12 :
						{
							if (frozen)
							{
								// Overlay changes happen only on the first frozen tick and the
								// first tick after it, which wasFrozen tracks.
								if (!self.wasFrozen)
								{
									self.stopOverlay(0);
								}
								break;
							}
							if (self.wasFrozen && self.state == 54)
							{
								self.startOverlay(0);
							}
							boolean flag0 = inputSource.hasCounter(0);
							// State 50 waits for counter 0; after that, 54 moves one path step per
							// tick and 53 pauses pathPause ticks at waypoints that ask for it.
							if (self.state == 50)
							{
								if (flag0)
								{
									self.startOverlay(0);
									self.startOverlay(1);
									moved = 1;
									self.setState(54);
								}
							}
							else if (self.state == 54)
							{
								self.pathStep += 1;
								// Interpolating from the segment start lands exactly on the far
								// waypoint when pathStep reaches pathLength.
								self.posX = self.pathFromX + (self.pathDx * self.pathStep / self.pathLength);
								self.posY = self.pathFromY + (self.pathDy * self.pathStep / self.pathLength);
								if (self.pathStep >= self.pathLength)
								{
									moved = 1;
									if (self.pathPause > 0)
									{
										self.stopOverlay(0);
										self.setState(53);
									}
								}
							}
							else if (self.state == 53)
							{
								if (++self.timer >= self.pathPause)
								{
									self.startOverlay(0);
									self.setState(54);
								}
							}
							if (moved != 0)
							{
								levelSource.findWaypoint(self.pathIndex, self.pathDirection, self.posX, self.posY);
								self.startPathSegment();
							}
							break;
						}
						case 13 :
						{
							if (frozen)
							{
								if (!self.wasFrozen)
								{
									self.startOverlay(0);
								}
								break;
							}
							if (self.wasFrozen && self.state == 54)
							{
								self.startOverlay(1);
							}
							// State 53 counts an 8-tick rest, then starts an 18-tick chase when
							// the player is within 80.
							if (self.state == 50)
							{
								self.state = 53;
								self.timer = 8;
							}
							else if (self.state == 53)
							{
								if (self.timer == 0)
								{
									if (dist < 80)
									{
										self.timer = 18;
										self.startOverlay(1);
										self.state = 54;
									}
								}
								else
								{
									self.timer -= 1;
								}
							}
							if (self.state == 54)
							{
								// Chases the player, falling back to single-axis moves when blocked.
								int moveX = (dx << 2) / dist;
								int moveY = (dy << 2) / dist;
								// Steps are about 4 pixels along the line to the player: dx 30 and
								// dy 40 with a distance of 50 give (2, 3). If that is blocked, a
								// 4-pixel move along the longer axis is tried first, then the
								// other axis.
								if (self.isBlockedAt(moveX, moveY, true))
								{
									moveX = dx < 0 ? -4 : 4;
									moveY = dy < 0 ? -4 : 4;
									boolean xBlocked = self.isBlockedAt(moveX, 0, true);
									boolean yBlocked = self.isBlockedAt(0, moveY, true);
									int axisDiff;
									if ((axisDiff = adx - ady) >= 0 && !xBlocked)
									{
										moveY = 0;
									}
									else if (axisDiff <= 0 && !yBlocked)
									{
										moveX = 0;
									}
									else if (!xBlocked)
									{
										moveY = 0;
									}
									else if (!yBlocked)
									{
										moveX = 0;
									}
									else
									{
										moveY = moveX = 0;
									}
								}
								self.posX += moveX;
								self.posY += moveY;
								if (moveX == 0 && moveY == 0)
								{
									self.timer = 0;
								}
								// The chase ends early when it stalls or fails to close in, and
								// then rests 8 ticks.
								if (MapRenderer.approxDistance(playerSprite.posX - self.posX, playerSprite.posY - self.posY) >= dist)
								{
									self.timer = 0;
								}
								if (--self.timer <= 0)
								{
									self.timer = 8;
									self.startOverlay(0);
									self.state = 53;
								}
							}
							break;
						}
						case 15 :
						case 16 :
						{
							if (frozen)
							{
								if (!self.wasFrozen)
								{
									int slotIndex = 2;
									while (--slotIndex >= 0)
									{
										self.overlayEntry[slotIndex] = 0;
									}
								}
								break;
							}
							if (self.wasFrozen)
							{
								if (self.state == 54)
								{
									self.startOverlay(0);
								}
								else if (self.state == 51)
								{
									self.startOverlay(1);
								}
							}
							int levelWithPlayer = 0;
							int turned = 0;
							// The player counts as level when within 20 rows and either
							// overlapping this row or moving toward it during the last tick.
							if (ady < 20)
							{
								levelWithPlayer = playerSprite.overlapsVertically(self.posY, self.edgesY) || deltaY < 0 && dy > 0 || deltaY > 0 && dy < 0 ? 1 : 0;
							}
							if (self.state == 50)
							{
								self.startOverlay(0);
								self.setState(54);
							}
							else if (self.state == 54)
							{
								// Patrolling at 2 pixels turns around whenever a walk fails;
								// seeing the player switches to state 51, faces toward it and
								// chases at 4.
								if ((turned = !self.walk(patrolSpeeds[self.direction], true) ? 1 : 0) != 0)
								{
									self.direction = facingReverse[self.direction];
								}
								if (levelWithPlayer != 0)
								{
									self.direction = dx > 0 ? 2 : 3;
									turned = 1;
									self.startOverlay(1);
									self.setState(51);
								}
							}
							else if (self.state == 51)
							{
								if ((turned = !self.walk(chaseSpeeds[self.direction], true) ? 1 : 0) != 0)
								{
									self.direction = facingReverse[self.direction];
								}
								if (levelWithPlayer == 0)
								{
									self.startOverlay(0);
									self.setState(54);
								}
							}
							if (turned != 0)
							{
								// A turn reloads the frame from script 15 or 16 to match the new
								// facing.
								if (self.direction == 3)
								{
									self.setFrameFromTable(15);
								}
								else
								{
									self.setFrameFromTable(16);
								}
							}
						}
						}
						self.checkGround(true);
						self.wasFrozen = frozen;
						break;
					}
					case 4 :
					{
						Sprite2 self = sprite;
						boolean blockedNow;
						// A freeze stops actors 144, 145 and 148 in normal play, and every kind-4
						// actor while the player is in a state of 14 or more.
						if ((blockedNow = freezeFlag) && playerSprite.state < 14 && self.actorIndex != 144 && self.actorIndex != 148 && self.actorIndex != 145)
						{
							blockedNow = false;
						}
						if (!blockedNow)
						{
							boolean flagOn = inputSource.isFlagSet(4);
							switch (self.actorIndex)
							{
							case 52 :
							{
								if (self.state == 51)
								{
									// Posts stop glinting once the lasers are off and the
									// countdown has ended; while lit, touching a post's trigger
									// sets player animation 17.
									if (lasersOff)
									{
										if (holdTimer <= 0)
										{
											self.state = 52;
											self.stopOverlay(0);
										}
									}
									if (BaseCanvas.randomInt(laserPostCount) == glintRoll)
									{
										self.startOverlay(0);
									}
									if (self.touchesTrigger(playerSprite))
									{
										playerSprite.setAnimation(17);
									}
								}
								break;
							}
							case 100 :
							case 147 :
							case 154 :
							{
								// These actors offer interaction only while their timeline has
								// something left.
								if (self.pc < self.script[12])
								{
									if (self.touchesTrigger(playerSprite))
									{
										focusSprite = self;
									}
								}
								break;
							}
							case 125 :
								if (flagOn)
								{
									self.startOverlay(1);
								}
								break;
							case 126 :
								if (lasersOff)
								{
									self.startOverlay(1);
								}
								break;
							case 144 :
							{
								// Direction 0 is a pause counted down from paramMax - 3; then it
								// moves toward the other end one timer unit per tick, with param =
								// timer * 64 / paramMax, so paramMax 20 and timer 10 give param
								// 32.
								if (self.direction == 0)
								{
									if (--self.timer <= 0)
									{
										if (self.param == 0)
										{
											self.direction = 1;
										}
										else
										{
											self.direction = -1;
											self.timer = self.paramMax;
										}
									}
								}
								else
								{
									self.timer += self.direction;
									self.param = (self.timer << 6) / self.paramMax;
									if (self.timer <= 0 || self.timer >= self.paramMax)
									{
										self.direction = 0;
										self.timer = self.paramMax - 3;
									}
								}
								// The hit box only applies once param reaches 9.
								if (self.param >= 9 && playerSprite.overlapsBox(self, crusherHitBox))
								{
									playerSprite.setAnimation(17);
								}
								break;
							}
							case 145 :
							{
								// The player counts as inside only while standing on this lift
								// with the whole body in the cabin box.
								int touched = playerSprite.isInside(self.posX, self.posY, liftCabinBox) && self == attachedSprite ? 1 : 0;
								// State 51 waits for the player; 53 holds the player facing down
								// and offers interaction; 55 delays an arrival by 10 ticks; 56
								// then either lets the player out (animation 4 at tick 12, control
								// back at 20) or calls enterScreen at 20 and rests in state 57.
								if (self.state == 51)
								{
									if (touched != 0)
									{
										self.startOverlay(0);
										if (liftArrival)
										{
											self.setState(55);
											break;
										}
										self.setState(53);
									}
									break;
								}
								if (self.state == 53)
								{
									if (touched != 0)
									{
										focusSprite = self;
										if (playerSprite.state <= 1 && playerSprite.direction != 1)
										{
											playerSprite.direction = 1;
											playerSprite.setAnimation(0);
										}
										break;
									}
									self.startOverlay(1);
									self.setState(51);
									break;
								}
								if (self.state == 55)
								{
									if (++self.timer >= 10)
									{
										self.startOverlay(2);
										self.startOverlay(3);
										self.setState(56);
									}
									break;
								}
								if (self.state == 56)
								{
									self.timer += 1;
									if (liftArrival)
									{
										if (self.timer >= 12 && cutsceneFlag)
										{
											playerSprite.setAnimation(4);
											cutsceneFlag = false;
										}
										if (self.timer >= 20)
										{
											self.stopOverlay(2);
											self.startOverlay(4);
											liftArrival = false;
											self.setState(53);
											playerSprite.setAnimation(0);
											inputSource.resumeControl();
										}
										break;
									}
									if (self.timer >= 20)
									{
										inputSource.enterScreen(self.param, -1, self.paramMax, false);
										self.stopOverlay(2);
										self.stopOverlay(3);
										self.setState(57);
										cutsceneFlag = true;
									}
								}
								break;
							}
							case 148 :
								// Waits pathPause ticks, then takes the next segment; the carry
								// check comes before the move, so the player follows the platform
								// as it leaves.
								if (self.state == 51)
								{
									if (++self.timer >= self.pathPause)
									{
										int fromX = self.posX;
										int fromY = self.posY;
										levelSource.findWaypoint(self.pathIndex, self.pathDirection, fromX, fromY);
										self.startPathSegment();
										self.setState(54);
									}
								}
								else if (self.state == 54)
								{
									self.pathStep += 1;
									int dxMove = self.pathFromX + (self.pathDx * self.pathStep / self.pathLength) - self.posX;
									int dyMove = self.pathFromY + (self.pathDy * self.pathStep / self.pathLength) - self.posY;
									boolean carries = playerSprite.isInside(self.posX, self.posY, carryBytes);
									int done = self.pathStep >= self.pathLength ? 1 : 0;
									self.posX += dxMove;
									self.posY += dyMove;
									if (carries)
									{
										playerSprite.posX += dxMove;
										playerSprite.posY += dyMove;
									}
									if (done != 0)
									{
										self.setState(51);
									}
								}
								break;
							case 149 :
							{
								// The first tick all cells are lit sets flag 4, once.
								if (self.updatePuzzle() && !flagOn)
								{
									inputSource.setFlag(4);
									inputSource.clearEvent(8);
								}
								break;
							}
							case 151 :
								// Once flag 4 is set the actor moves to state 61, and 8 ticks
								// later lies flat as a floor-layer actor in state 59.
								if (self.state == 58)
								{
									if (flagOn)
									{
										self.state = 61;
									}
									else if (self.param > 0 && self.touchesTrigger(playerSprite))
									{
										focusSprite = self;
									}
									break;
								}
								if (self.state != 59)
								{
									if (++self.timer >= 8)
									{
										self.setFloorLayer(false, true);
										self.setState(59);
										inputSource.onTextDone();
									}
								}
								break;
							case 152 :
							{
								boolean flag6 = inputSource.isFlagSet(6);
								// With flag 6 set, touching this actor clears any focus chosen
								// earlier in the tick.
								if (self.touchesTrigger(playerSprite))
								{
									if (flag6)
									{
										focusSprite = null;
										break;
									}
									focusSprite = self;
								}
							}
							}
						}
						break;
					}
					case 8 :
					{
						Sprite2 self = sprite;
						if (!freezeFlag)
						{
							switch (self.actorIndex)
							{
							case -2 :
								// The barrier dies when the countdown ends; while the lasers are
								// on, touching it sets animation 17.
								if (lasersOff)
								{
									if (holdTimer <= 0)
									{
										self.dead = true;
									}
								}
								else if (playerSprite.overlaps(self))
								{
									playerSprite.setAnimation(17);
								}
							}
						}
						break;
					}
					default :
					{
						Sprite2 self = sprite;
						// Other kinds are interactive while peekTimeline reports an opcode.
						if (sprite.peekTimeline() >= 0)
						{
							if (self.touchesTrigger(playerSprite))
							{
								focusSprite = self;
							}
						}
						if (self.actorIndex == 4)
						{
							if (inputSource.hasCounter(5))
							{
								self.startOverlay(1);
							}
						}
					}
					}
				}
			}
			if (sprite.dead && sprite != playerSprite)
			{
				// Swaps the dead actor past the live range; the player is never removed.
				spritePool[index] = spritePool[--spriteCount];
				spritePool[spriteCount] = sprite;
			}
		}
		// No interaction during door and end states.
		if (playerSprite.state >= 14)
		{
			focusSprite = null;
		}
		pendingFocus = focusSprite;
		// A new focus clears the suspension set by finishInteraction.
		if (focusSprite != lastFocus)
		{
			suspendedFlag = false;
		}
		if (focusSprite == null)
		{
			lastFocus = null;
		}
		blinkPhase = 1 - blinkPhase;
		// When flag 2 appears, rooms with posts start a 32-tick countdown that ends the text, and
		// rooms without posts end it at once; otherwise the beam fade keeps cycling.
		if (!cutsceneFlag && inputSource.isFlagSet(2))
		{
			if (!lasersOff)
			{
				if (laserPostCount == 0)
				{
					inputSource.onTextDone();
				}
				else
				{
					holdTimer = 32;
					fadeIndex = 0;
				}
				lasersOff = true;
			}
			if (holdTimer > 0)
			{
				if (--holdTimer <= 0)
				{
					inputSource.onTextDone();
				}
			}
		}
		else if (++fadeIndex >= fadeTable.length)
		{
			fadeIndex = 0;
		}
	}

	public static boolean isFocusUnchanged()
	{
		if (focusSprite == lastFocus)
		{
			return true;
		}
		return false;
	}

	public static void loadResources(BaseCanvas canvas) throws IOException
	{
		// Stream order: one frame bank image and its data, the 62 by 36 sprite, three shadow
		// images, a skipped int, then 155 scripts, each prefixed by an unsigned length byte.
		for (int index = 0; index < 1; index++)
		{
			Image image = canvas.readImage();
			byte[] data = canvas.readBytes();
			frameBanks[0] = new Sprite(image, data);
		}
		bigFrame = canvas.readSprite(62, 36);
		for (int index = 0; index < 3; index++)
		{
			shadowImages[index] = canvas.readImage();
		}
		canvas.stream.readInt();
		for (int index = 0; index < 155; index++)
		{
			int read;
			// A zero length gives an empty script.
			byte[] data = new byte[read = canvas.stream.read()];
			if (read > 0)
			{
				canvas.readInto(data);
			}
			scriptData[index] = data;
		}
	}

	public static void loadPlayerResources(BaseCanvas canvas)
	{
		// Four player banks with origins negated from the tables, then two images shared by two
		// overlay data blocks, so overlayBanks[i] and overlayBanksAlt[i] have the same frames on
		// different images.
		for (int index = 0; index < 4; index++)
		{
			animBanks[index] = canvas.readSprite(LookupTables.PLAYER_FRAME_WIDTHS[index], LookupTables.PLAYER_FRAME_HEIGHTS[index]);
			animBanks[index].originX = -LookupTables.PLAYER_ORIGIN_X[index];
			animBanks[index].originY = -LookupTables.PLAYER_ORIGIN_Y[index];
		}
		Image image = canvas.readImage();
		Image image1 = canvas.readImage();
		for (int index = 0; index < 2; index++)
		{
			byte[] data = canvas.readBytes();
			Sprite sprite;
			(sprite = new Sprite(image, data)).originX = 0;
			sprite.originY = 0;
			overlayBanks[index] = sprite;
			Sprite sprite1;
			(sprite1 = new Sprite(image1, data)).originX = 0;
			sprite1.originY = 0;
			overlayBanksAlt[index] = sprite1;
		}
	}

	static
	{
		// Fixed sizes: one actor frame bank, four player banks, two overlay banks of each kind,
		// three shadows and 155 scripts.
		frameBanks = new Sprite[1];
		actionQueue = new Queue();
		litCells = new boolean[9];
		scriptData = new byte[155][];
		animBanks = new Sprite[4];
		overlayBanks = new Sprite[2];
		overlayBanksAlt = new Sprite[2];
		shadowImages = new Image[3];
	}

	// Blends the colour toward white by shade / 256.
	private static void setShadedColor(Graphics graphics, int color, int shade)
	{
		// Each channel moves toward 255 by shade / 256 and alpha is forced opaque; a red of 64
		// with shade 64 becomes 64 + (191 * 64 >> 8) = 111.
		int red = 0xFF & (color >> 16);
		int green = 0xFF & (color >> 8);
		int blue = 0xFF & color;
		graphics.setColor(
				0xFF000000
						| (red + (((255 - red) * shade) >> 8)) << 16
						| (green + (((255 - green) * shade) >> 8)) << 8
						| blue + (((255 - blue) * shade) >> 8));
	}
}
