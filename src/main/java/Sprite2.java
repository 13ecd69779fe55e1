import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite2 implements LookupTables
{
	private static final byte[] physicsBytes = new byte[] { -4, 4, 10, -10 };

	public static final int[] hitFrames = new int[] { 76, 77, 78, 79, 80, 81 };

	private static int[] choiceIds = new int[] { 76, 77, 78 };
	private static int[] pursuitFrames = new int[] { 83, 84, 87, 86, 85 };
	private static final int[] opcodeSizes = new int[] { 1, 1, 1, 0, 3, 3, 3, 1, 1, 2, 1, 0, 1, 1, 1, 3, 1, 1, 1, 1, 0, 0, 0, 0, 1, 0, 0, 2, 1 };
	public static final int[] stepX = new int[] { 0, 0, 1, -1, 1, -1, -1, 1 };
	public static final int[] stepY = new int[] { -1, 1, 0, 0, -1, 1, -1, 1 };
	private static int[] facingOffsetA = new int[] { 0, 0, 1, 1 };
	private static int[] facingOffsetB = new int[] { 1, 1, 0, 0 };
	private static int[] facingTurnLeft = new int[] { 2, 3, 1, 0 };
	private static int[] facingTurnRight = new int[] { 3, 2, 0, 1 };
	private static int[] facingReverse = new int[] { 1, 0, 3, 2 };
	private static final byte[] pathDeltas = new byte[] { -2, -1, 0, 1, 2, 2, 1, 0, -1, -2 };
	private static final int[] walkSpeeds = new int[] { 4, 4, 6, 6 };
	private static final int[] leftFrames = new int[] { 0, 0, 2, 2 };
	private static final int[] rightFrames = new int[] { 0, 0, 4, 4 };
	private static final byte[] jumpFrameBytes = new byte[] { -6, 6, 52, -53 };
	private static final byte[] pushBoxBytes = new byte[] { -2, 2, 52, -53 };
	private static final byte[] ladderBytes = new byte[] { -30, 19, 14, -15 };
	private static final byte[] dropBytes = new byte[] { -30, -12, 14, -15 };
	private static final byte[] carryBytes = new byte[] { -13, 12, 21, -22 };

	private static final int[] shadowOffsets = new int[] { -25, -18, -11 };
	private static final int[] shadeColors = new int[] { -16771585, -7013633, -16727569, -16771585 };
	private static final int[] fadeTable = new int[] { 0, 0, 0, 0, 0, 0, 12, 24, 40, 64, 96, 144, 144, 96, 64, 40, 24, 12 };
	private static final int[][][] collisionMasks = new int[][][] { { { 3, 4, 5 }, { 0, 1, 3 }, { 0, 4, 8 }, { 5, 7, 8 } }, { { 0, 1, 2 }, { 0, 4, 8 }, { 2, 4, 6 }, { 0, 1, 7, 8 }, { 3, 4, 5 } } };
	private static final int[][] solidTable = new int[][] { { 0, 1, 1, 1, 0, 0, 1, 0, 1 }, { 1, 0, 1, 0, 1, 0, 1, 0, 1 } };

	private static GameController inputSource;
	private static MapRenderer levelSource;
	private static Camera effectSource;
	private static int spriteCount;
	private static Sprite2[] spritePool = new Sprite2[48];
	public static int cameraX;
	public static int cameraY;
	private static boolean freezeFlag;
	private static Sprite[] frameBanks;
	private static Sprite[] animBanks;
	private static Sprite[] ladderBanks;
	private static Sprite[] ladderBanksAlt;
	private static Sprite bigFrame;
	private static Image[] bannerImages;
	public static Sprite2 playerSprite;
	private static Sprite2 lastInteractor;
	private static Sprite2 focusSprite;
	private static Sprite2 pendingFocus;
	private static Sprite2 lastFocus;
	private static Sprite2 attachedSprite;
	private static Sprite2 activeSprite;
	private static Sprite2 drawHead;
	private static boolean suspendedFlag;
	private static Queue actionQueue;
	private static int pendingDir;
	private static int queuedDir;
	private static int moveRemaining;
	private static int wobbleIndex;
	private static int deltaY;
	private static int targetTileX;
	private static int targetTileY;
	private static int bounceOffset;
	private static int fallSpeed;
	private static int stairTile;
	private static boolean cutsceneFlag;
	private static boolean alarmFlag;
	private static boolean turnFlag;
	private static int goalTileX;
	private static int goalTileY;
	private static int animCounter;
	private static int animLimit;
	private static int nextOpcode;
	private static int blinkPhase;
	private static boolean[] blockFlags;
	public static boolean sceneDirty;
	private static boolean tickPending;
	private static int waitTimer;
	private static int swayIndex;
	private static int holdTimer;
	private static int lastTimer;
	private static byte[][] scriptData;
	private static int scrollOffset;
	public int kind;
	public int opcode;
	public int state;
	public int direction;
	private byte[] script;
	private int pc;
	private int frameIndex;
	private int bannerIndex;
	private int posX;
	private int posY;
	private int jumpHeight;
	private int depthKey;
	private byte[] boxA = new byte[4];
	private byte[] boxB = new byte[4];
	private byte[] scratchBox = new byte[4];
	private byte[] activeBox;
	public int param;
	private int paramMax;
	private boolean hidden;
	private boolean hasBox;
	private int timer;
	private boolean wasBlocked;
	private boolean dead;
	private Sprite2 standingOn;
	private int pathStartX;
	private int pathStartY;
	private int pathFromX;
	private int pathFromY;
	private int pathDx;
	private int pathDy;
	private int pathStep;
	private int pathLength;
	private int pathPause;
	private int[] timeoutIndex = new int[2];
	private int[] timeoutLeft = new int[2];
	private int[] timeoutStage = new int[2];
	private Sprite currentFrame;
	private Sprite2 nextSprite;

	private void reset()
	{
		this.script = null;
		int slot = 2;
		while (--slot >= 0)
		{
			this.timeoutIndex[slot] = 0;
		}
		this.currentFrame = null;
		this.jumpHeight = 0;
		this.frameIndex = 0;
		this.bannerIndex = -1;
		this.wasBlocked = false;
		this.dead = false;
		this.pathStartX = -1;
		this.pathStartY = 1;
		this.activeBox = null;
		this.hasBox = false;
		this.standingOn = null;
		int axis = 4;
		while (--axis >= 0)
		{
			this.scratchBox[axis] = 0;
		}
		this.saveState(0);
	}

	public final void load(int scriptIndex)
	{
		this.reset();
		this.script = scriptData[scriptIndex];
		this.opcode = scriptIndex;
		this.kind = this.script[0];
		this.direction = this.script[8];
		this.bannerIndex = this.script[10];
		this.setFrameFromTable(scriptIndex);
		int sideFlag = this.script[12] > 13 ? 1 : 0;
		this.hidden = this.direction == -2;
		int hasCeiling = this.direction < 0 && sideFlag != 0 ? 1 : 0;
		if (this.direction < 0)
		{
			this.direction = 1;
		}
		this.setBox(this.script[3], this.script[4]);
		this.depthKey = this.boxB[1];
		this.pc = 13;
		byte paletteSlot = this.script[11];
		boolean flagSet = inputSource.isFlagSet(4);
		if (this.kind == 2)
		{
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
			this.saveState(50);
		}
		else if (this.kind == 4)
		{
			this.saveState(51);
			switch (scriptIndex)
			{
			case 52 :
			{
				waitTimer += 1;
				if (tickPending)
				{
					this.saveState(52);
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
				if (tickPending)
				{
					this.startOverlay(1);
				}
				break;
			case 144 :
				this.activeBox = jumpFrameBytes;
				break;
			case 145 :
				this.activeBox = ladderBytes;
				lastInteractor = this;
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
					this.saveState(59);
					this.setFloorLayer(false, true);
				}
				else
				{
					this.setTriggerBox(12, 0, 0, 0);
					this.saveState(58);
				}
			}
		}
		else if (this.kind == 5)
		{
			if (scriptIndex == 143)
			{
				pendingDir = 0;
			}
			int rise;
			if ((rise = this.getDelta(5)) > 0)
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
		if (paletteSlot >= 0)
		{
			int target;
			if (scriptIndex == 154)
			{
				target = tickPending ? (int) this.script[12] : 13;
			}
			else
			{
				target = inputSource.getFlagValue(paletteSlot);
			}
			int stop = target;
			Sprite2 self = this;
			if (self.kind == 7 && inputSource.loadCutsceneImage(self.opcode))
			{
				stop = -1;
			}
			if (stop == -1)
			{
				self.dead = true;
			}
			if (stop >= 13)
			{
				// Replays the already executed script steps up to the saved position.
				while (self.pc < stop)
				{
					byte op = self.script[self.pc++];
					byte arg = self.pc >= self.script.length ? (byte) 0 : self.script[self.pc];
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
					self.pc += opcodeSizes[op];
				}
			}
		}
	}

	private void setFrameFromTable(int scriptIndex)
	{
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
		this.currentFrame = frameBanks[bank];
	}

	public final void rewindScript()
	{
		byte paletteSlot = this.script[11];
		this.pc = 13;
		inputSource.setFlagValue(paletteSlot, 13);
	}

	public final boolean advanceScript(int steps)
	{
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
		this.reset();
		this.opcode = scriptIndex;
		this.kind = kindValue;
		this.direction = 1;
		if (scriptIndex == -1)
		{
			this.bannerIndex = 1;
			byte[] offsets = physicsBytes;
			Sprite2 self = this;
			self.boxB[0] = offsets[0];
			self.boxB[1] = offsets[1];
			self.boxA[2] = offsets[2];
			self.boxA[3] = offsets[3];
			playerSprite = this;
			this.setAnimation(0);
		}
		this.hidden = false;
		this.depthKey = this.boxB[1];
	}

	private void setBox(int width, int height)
	{
		this.boxA[2] = (byte) ((width >> 1) + (width & 1) - 1);
		this.boxA[3] = (byte) (-(width >> 1));
		this.boxB[0] = (byte) (-(height >> 1));
		this.boxB[1] = (byte) ((height >> 1) + (height & 1) - 1);
	}

	private void setTriggerBox(int dx, int dy, int padX, int padY)
	{
		this.scratchBox[2] = this.boxA[2];
		this.scratchBox[3] = this.boxA[3];
		this.scratchBox[0] = this.boxB[0];
		this.scratchBox[1] = this.boxB[1];
		if (dx < 0)
		{
			this.scratchBox[1] = this.scratchBox[0];
			this.scratchBox[0] += dx;
		}
		else if (dx > 0)
		{
			this.scratchBox[0] = ++this.scratchBox[1];
			this.scratchBox[1] += dx - 1;
		}
		else if (dy != 0)
		{
			this.scratchBox[0] += dy;
			this.scratchBox[1] += dy;
		}
		this.scratchBox[2] += padX;
		this.scratchBox[3] -= padX;
		this.scratchBox[0] -= padY;
		this.scratchBox[1] += padY;
	}

	public final void startVanish(int animIndex)
	{
		activeSprite = this;
		animCounter = 0;
		Sprite bank = this.currentFrame;
		int frame = animIndex;
		Sprite2 self = this;
		int baseFrame = this.frameIndex;
		int slot = 2;
		while (--slot >= 0)
		{
			int offset;
			byte arg;
			if ((offset = self.timeoutIndex[slot]) != 0 && (arg = self.script[offset + 1]) == frame)
			{
				baseFrame += self.script[offset + 6];
			}
		}
		int pos = baseFrame;
		Sprite current = bank;
		int widthA = bank.frameWidth(pos);
		int widthB = current.frameHeight(pos);
		animLimit = (widthA > widthB ? widthA : widthB) >> 1;
		nextOpcode = animIndex;
		this.saveState(70);
	}

	public final void markDead()
	{
		this.dead = true;
	}

	public static void setQueuedDirection(int frameScale)
	{
		queuedDir = frameScale;
	}

	public final void setAnimation(int animIndex)
	{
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
			this.frameIndex = LookupTables.SEQUENCE_D[this.direction];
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
			flag = 1;
		}
		case 10 :
		case 17 :
		{
			bankIndex = 2;
		}
		}
		this.currentFrame = animBanks[bankIndex];
		actionQueue.start(seq, count, flag);
		if (animIndex == 11)
		{
			actionQueue.repeatMode = 1;
		}
		this.saveState(animIndex);
	}

	public final void playAction(int frameDelta)
	{
		switch (frameDelta)
		{
		case 0 :
		{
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
				int dy;
				if (blocked != 0)
				{
					if ((dy = pendingFocus.posY - this.posY) < 0)
					{
						this.direction = 0;
					}
				}
			}
			break;
		}
		case 4 :
		{
			this.setPosition(lastInteractor.posX, lastInteractor.posY - 21, 1, false);
			alarmFlag = true;
			cutsceneFlag = true;
			frameDelta = 13;
			break;
		}
		case 5 :
		{
			fallSpeed = -12;
			this.jumpHeight = 180;
			break;
		}
		case 9 :
		case 12 :
			this.direction = 1;
		}
		this.setAnimation(frameDelta);
	}

	private void saveState(int newState)
	{
		this.state = newState;
		this.timer = 0;
	}

	private void startPathSegment()
	{
		this.pathStartX = levelSource.pathIndex;
		this.pathStartY = levelSource.pathDirection;
		this.pathFromX = this.posX;
		this.pathFromY = this.posY;
		this.pathDx = levelSource.originX - this.posX;
		this.pathDy = levelSource.originY - this.posY;
		this.pathStep = 0;
		this.pathLength = levelSource.segmentLength;
		this.pathPause = levelSource.pathEdge;
	}

	public final void setFloorLayer(boolean suspended, boolean hideFlag)
	{
		this.hasBox = true;
		this.hidden = hideFlag;
		if (suspended)
		{
			this.activeBox = new byte[] { this.boxB[0], this.boxB[1], this.boxA[2], this.boxA[3] };
		}
		this.depthKey = this.boxB[0];
	}

	private boolean updatePuzzle()
	{
		boolean allSet = true;
		int slot = 9;
		while (--slot >= 0)
		{
			allSet = allSet && blockFlags[slot];
			blockFlags[slot] = solidTable[this.param][slot] > 0;
		}
		int[][] groups;
		int groupCount = (groups = collisionMasks[this.param]).length;
		while (--groupCount >= 0)
		{
			int[] group = groups[groupCount];
			boolean flagOn;
			if (flagOn = inputSource.hasCounter(groupCount + scrollOffset))
			{
				int cell = group.length;
				while (--cell >= 0)
				{
					int index = group[cell];
					blockFlags[index] = !blockFlags[index];
				}
			}
		}
		return allSet;
	}

	private void endAction()
	{
		inputSource.onTextDone();
		this.playAction(0);
	}

	public final void startOverlay(int flagCode)
	{
		int entry = this.script[12];
		while (true)
		{
			if (entry >= this.script.length)
			{
				return;
			}
			byte op;
			if ((op = this.script[entry + 1]) == flagCode)
			{
				break;
			}
			entry += this.script[entry];
		}
		byte slot = this.script[entry + 2];
		if (this.timeoutIndex[slot] == entry)
		{
			return;
		}
		byte length = this.script[entry + 5];
		this.timeoutIndex[slot] = entry;
		this.timeoutLeft[slot] = length;
		this.timeoutStage[slot] = 0;
	}

	public final void stopOverlay(int flagCode)
	{
		int entry;
		byte op;
		for (entry = this.script[12]; (op = this.script[entry + 1]) != flagCode; entry += this.script[entry])
		{
		}
		byte slot = this.script[entry + 2];
		if (this.timeoutIndex[slot] == entry)
		{
			this.timeoutIndex[slot] = 0;
		}
	}

	public final void setPosition(int x, int y, int dir, boolean absolute)
	{
		if (absolute)
		{
			int px = x << 1;
			int py = y << 1;
			x = px + this.script[6];
			y = py + this.script[7];
		}
		this.posX = x;
		this.posY = y;
		this.direction = dir;
		checkGround(false);
	}

	public final void setTilePosition(int tileX, int tileY, int dir)
	{
		this.setPosition((tileX << 4) + 16, (tileY << 4) + 8, dir, false);
	}

	public final void setParams(int newParam, int newMax)
	{
		this.param = newParam;
		this.paramMax = newMax;
		if (this.opcode == 144)
		{
			this.direction = 1;
			this.timer = (newParam * newMax) / 64;
			return;
		}
		if (this.opcode == 149)
		{
			scrollOffset = newMax;
			return;
		}
		if (this.opcode == 147)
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
			if (this.state >= 14)
			{
				return;
			}
			stairTile = -1;
			boolean attached;
			if (attachedSprite != null && !(attached = overlapsBox(attachedSprite, attachedSprite.activeBox)))
			{
				attachedSprite = null;
				this.depthKey = this.boxB[1];
			}
			if (attachedSprite == null && (attachedSprite = findOverlapping(16)) != null && attachedSprite.activeBox == null)
			{
				attachedSprite = null;
			}
			if (attachedSprite == null)
			{
				int groupX = this.posX / 64;
				int groupY = this.posY / 48;
				int group = levelSource.getCell(groupX, groupY);
				int tileCell = levelSource.getTile(tileX, tileY);
				if (group == 1 && tileCell == 127)
				{
					this.setAnimation(18);
				}
			}
			else if (attachedSprite.opcode == 145)
			{
				this.depthKey = 1 + attachedSprite.posY + attachedSprite.depthKey - this.posY;
			}
		}
		int cell;
		if (!freezeFlag && checkTile && (cell = levelSource.getTileKind(tileX, tileY)) != -1)
		{
			this.push(cell, 2);
			if (this.opcode == -1)
			{
				stairTile = cell;
			}
		}
	}

	private boolean containsPoint(int x, int y, byte[] boxX, byte[] boxY)
	{
		if (x <= this.posX + boxX[2] && x >= this.posX + boxX[3] && y <= this.posY + boxY[1] && y >= this.posY + boxY[0])
		{
			return true;
		}
		return false;
	}

	private boolean touchesTrigger(Sprite2 other)
	{
		return containsPoint(other.posX, other.posY, this.scratchBox, this.scratchBox);
	}

	private boolean overlaps(Sprite2 other)
	{
		return overlapsAt(other.posX, other.posY, other.boxA, other.boxB);
	}

	private boolean overlapsBox(Sprite2 other, byte[] box)
	{
		return overlapsAt(other.posX, other.posY, box, box);
	}

	private boolean overlapsAt(int x, int y, byte[] boxX, byte[] boxY)
	{
		byte[] box = boxX;
		int otherX = x;
		Sprite2 self = this;
		int right = otherX + box[2] - (self.posX + self.boxA[3]);
		int left = self.posX + self.boxA[2] - (otherX + box[3]);
		if ((right >= 0 && left >= 0 ? 1 : 0) != 0 && overlapsVertically(y, boxY))
		{
			return true;
		}
		return false;
	}

	private boolean overlapsVertically(int y, byte[] box)
	{
		int below = this.posY + this.boxB[1] - (y + box[0]);
		int above = y + box[1] - (this.posY + this.boxB[0]);
		if (below >= 0 && above >= 0)
		{
			return true;
		}
		return false;
	}

	private boolean isBlockedAt(int dx, int dy, boolean checkSolid)
	{
		this.posX += dx;
		this.posY += dy;
		Sprite2 blocker;
		boolean blocked;
		if (!(blocked = (blocker = findOverlapping(126)) != null))
		{
			Sprite2 self = this;
			int probeX = self.posX + self.boxA[3];
			int probeY = self.posY + self.boxB[0];
			boolean walkable;
			if (walkable = levelSource.isSolid(probeX, probeY))
			{
				probeX = self.posX + self.boxA[2];
				walkable = levelSource.isSolid(probeX, probeY);
			}
			if (walkable)
			{
				probeY = self.posY + self.boxB[1];
				walkable = levelSource.isSolid(probeX, probeY);
			}
			if (walkable)
			{
				probeX = self.posX + self.boxA[3];
				walkable = levelSource.isSolid(probeX, probeY);
			}
			blocked = !walkable;
		}
		this.posX -= dx;
		this.posY -= dy;
		return blocked;
	}

	private boolean edgeMatches(byte[] box, int axis)
	{
		if (this.boxA[axis] + this.boxB[axis] == box[axis])
		{
			return true;
		}
		return false;
	}

	private boolean isInside(int x, int y, byte[] box)
	{
		if (this.posX + this.boxA[3] >= x + box[3] && this.posX + this.boxA[2] <= x + box[2] && this.posY + this.boxB[0] >= y + box[0] && this.posY + this.boxB[1] <= y + box[1])
		{
			return true;
		}
		return false;
	}

	private Sprite2 findOverlapping(int kindMask)
	{
		if (this.boxA != null && this.boxB != null)
		{
			Sprite2 found = null;
			int index = spriteCount;
			while (--index >= 0)
			{
				Sprite2 candidate = spritePool[index];
				if (this != candidate && (1 << candidate.kind & kindMask) != 0 && !candidate.hidden && candidate.standingOn == null)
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
		Sprite2 found = null;
		int index = spriteCount;
		while (--index >= 0)
		{
			Sprite2 candidate = spritePool[index];
			if (this != candidate && excluded != candidate && (1 << candidate.kind & kindMask) != 0 && !candidate.hidden
					&& candidate.standingOn == null
					&& candidate.containsPoint(x, y, candidate.boxA, candidate.boxB))
			{
				found = candidate;
				break;
			}
		}
		return found;
	}

	private void findSupport()
	{
		int index = spriteCount;
		while (--index >= 0)
		{
			Sprite2 candidate = spritePool[index];
			int rise;
			boolean touching;
			if (this != candidate && (rise = candidate.getDelta(5)) > 0 && (touching = candidate.touchesTrigger(this)))
			{
				this.standingOn = candidate;
				break;
			}
		}
		if (this.standingOn != null)
		{
			this.jumpHeight = this.standingOn.getDelta(5);
			this.posY += this.jumpHeight;
			this.depthKey = 1 + this.standingOn.posY + this.standingOn.depthKey - this.posY;
			this.hidden = false;
		}
	}

	private void push(int dir, int steps)
	{
		int tile;
		step(dir, (tile = probeMove(dir, steps, false)) >> 4 & 15);
	}

	private boolean walk(int distance, boolean commit)
	{
		if (this.opcode == -1 && moveRemaining > 0 && moveRemaining < distance)
		{
			distance = moveRemaining;
		}
		boolean moved;
		if (!commit)
		{
			step(this.direction, distance);
			moved = true;
		}
		else
		{
			int probe;
			int flags = (probe = probeMove(direction, distance, true)) & 15;
			int stepsTaken = probe >> 4 & 15;
			int side = probe >> 8 & 15;
			int cellX = 0;
			int cellY = 0;
			if (flags == 3)
			{
				cellX = (this.posX + this.boxA[side]) / 16;
				cellY = (this.posY + this.boxB[side]) / 16;
			}
			step(side, stepsTaken);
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
					int door;
					if ((sideIdx == 0 || sideIdx == 1) && (door = levelSource.getSideType(cx - 1, cy)) >= 0)
					{
						cx -= 1;
					}
					self.moveRemaining = (((cx << 4) + 8) - self.posX) * stepX[sideIdx] + (((cy << 4) + 8) - self.posY) * stepY[sideIdx] + (30 * facingOffsetA[sideIdx]) + (24 * facingOffsetB[sideIdx]);
					self.goalTileX = levelSource.getGroup(cx, cy);
					self.goalTileY = levelSource.getSideState(cx, cy);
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
		if (this.opcode == -1 && (this.moveRemaining -= distance) < 0)
		{
			this.moveRemaining = 0;
		}
		return moved;
	}

	public final void enterFromDoor(int tileX, int tileY, int dir)
	{
		int px = (tileX << 4) + 8;
		int py = (tileY << 4) + 8;
		this.moveRemaining = (30 * facingOffsetA[dir]) + (24 * facingOffsetB[dir]);
		int sx = px - stepX[dir] * this.moveRemaining;
		int sy = py - stepY[dir] * this.moveRemaining;
		this.moveRemaining += facingOffsetA[dir] << 3;
		this.setPosition(sx + (facingOffsetB[dir] << 3), sy, dir, false);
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
		int probeSide = 0;
		int edgeX = this.posX + this.boxA[side];
		int edgeY = this.posY + this.boxB[side];
		int tileX = edgeX / 16;
		int tileY = edgeY / 16;
		int nextX = edgeX + stepX[side] * amount;
		int nextY = edgeY + stepY[side] * amount;
		int nextTileX = nextX / 16;
		int nextTileY = nextY / 16;
		if (nextX < 0)
		{
			nextTileX = -1;
		}
		if (nextY < 0)
		{
			nextTileY = -1;
		}
		boolean crossed = tileX != nextTileX || tileY != nextTileY;
		int bA = probeEdge(side, facingTurnRight[side], amount, crossed);
		int bB = probeEdge(side, facingTurnLeft[side], amount, crossed);
		int flagA = bA & 15;
		int flagB = bB & 15;
		int stepA = bA >> 4 & 15;
		int stepB = bB >> 4 & 15;
		int minStep = stepA < stepB ? stepA : stepB;
		int turnRight = 0;
		int turnLeft = 0;
		int blockA = flagA == 0 || flagA == 3 ? 1 : 0;
		int blockB = flagB == 0 || flagB == 3 ? 1 : 0;
		if (blockA != 0 && blockB != 0)
		{
			int bC;
			minStep = (bC = probeEdge(side, -1, amount, crossed)) >> 4 & 15;
			probeSide = bC & 15;
		}
		else if (flagA == 2 && flagB == 2)
		{
			if (minStep == 0)
			{
				probeSide = 0;
				minStep = amount;
			}
		}
		else if (flagA == 2 && flagB != 2)
		{
			turnRight = 1;
		}
		else if (flagA != 2 && flagB == 2)
		{
			turnLeft = 1;
		}
		else if (blockA != 0 && flagB == 1)
		{
			if (this.kind == 0)
			{
				turnRight = 1;
			}
			else
			{
				probeSide = 1;
			}
		}
		else if (flagA == 1 && blockB != 0)
		{
			if (this.kind == 0)
			{
				turnLeft = 1;
			}
			else
			{
				probeSide = 1;
			}
		}
		else if (flagA == flagB)
		{
			probeSide = flagA;
		}
		if ((turnRight != 0 || turnLeft != 0) && (!commit || minStep > 0))
		{
			if (!commit)
			{
				probeSide = 1;
			}
			else
			{
				probeSide = 0;
			}
			turnLeft = 0;
			turnRight = 0;
		}
		if (turnRight != 0)
		{
			side = facingTurnRight[side];
			int bD;
			int flagD;
			if ((flagD = (bD = probeMove(side, 1, false)) & 15) == 0)
			{
				probeSide = 6;
				minStep = 1;
			}
			else
			{
				probeSide = 1;
			}
		}
		else if (turnLeft != 0)
		{
			side = facingTurnLeft[side];
			int bD;
			int flagD;
			if ((flagD = (bD = probeMove(side, 1, false)) & 15) == 0)
			{
				probeSide = 6;
				minStep = 1;
			}
			else
			{
				probeSide = 1;
			}
		}
		int packed;
		return packed = probeSide | (minStep << 4 | side << 8);
	}

	// Result packs the outcome (bits 0-3) and the distance that can be moved (from bit 4).
	private int probeEdge(int side, int dirIndex, int amount, boolean commit)
	{
		int result = 0;
		int stepped = amount;
		int baseX = this.posX + this.boxA[side] + stepX[side] * amount;
		int baseY = this.posY + this.boxB[side] + stepY[side] * amount;
		int probeX = baseX;
		int probeY = baseY;
		if (dirIndex >= 0)
		{
			probeX += this.boxA[dirIndex];
			probeY += this.boxB[dirIndex];
		}
		Sprite2 attached;
		if ((attached = this == playerSprite ? attachedSprite : null) != null)
		{
			byte[] attachedBox = attached.activeBox;
			boolean inside;
			if (!(inside = attached.edgeMatches(attachedBox, side)))
			{
				int limit = side;
				int cy = baseY;
				int cx = baseX;
				byte[] bs = attachedBox;
				Sprite2 owner = attached;
				int delta = 1;
				switch (limit)
				{
				case 3 :
					delta = -1;
				case 2 :
				{
					delta *= owner.posX + bs[limit] - cx;
					break;
				}
				case 0 :
					delta = -1;
				case 1 :
					delta *= owner.posY + bs[limit] - cy;
				}
				int clip = delta;
				if (delta < 0)
				{
					probeX += stepX[side] * clip;
					probeY += stepY[side] * clip;
					stepped = clip + amount;
					result = 1;
					commit = false;
				}
				else
				{
					stepped = amount;
				}
			}
		}
		if (commit)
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
			if ((result = levelSource.findNearest(this, cellX, cellY, side)) == 1)
			{
				int cy = side;
				int cx = baseY;
				int cz = baseX;
				int snap = 0;
				switch (cy)
				{
				case 0 :
					snap = cx - ((cx / 16 + 1) << 4);
					break;
				case 1 :
				{
					int tileR;
					snap = ((tileR = cx / 16) << 4) - (cx + 1);
					break;
				}
				case 2 :
				{
					int tileR;
					snap = ((tileR = cz / 16) << 4) - (cz + 1);
					break;
				}
				case 3 :
					snap = cz - ((cz / 16 + 1) << 4);
				}
				int offset = snap;
				probeX += stepX[side] * offset;
				probeY += stepY[side] * offset;
				stepped = offset + amount;
			}
		}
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
			if (blocker != null && blocker.hasBox)
			{
				blocker = null;
			}
			if (blocker != null)
			{
				int keep = result;
				result = 1;
				byte[] bBox;
				boolean overlap;
				if ((bBox = blocker.activeBox) != null && blocker.containsPoint(probeX, probeY, bBox, bBox)
						&& (overlap = blocker.edgeMatches(bBox, facingReverse[side])))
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
				int cy = side;
				int cx = baseY;
				int cz = baseX;
				Sprite2 other = blocker;
				int delta = 1;
				int reverse = facingReverse[cy];
				switch (cy)
				{
				case 3 :
					delta = -1;
				case 2 :
				{
					delta *= other.posX + other.boxA[reverse] - cz;
					break;
				}
				case 0 :
					delta = -1;
				case 1 :
					delta *= other.posY + other.boxB[reverse] - cx;
				}
				int limit;
				if ((limit = delta - 1 + amount) < stepped)
				{
					stepped = limit;
				}
			}
		}
		int packed;
		return packed = result | (stepped << 4);
	}

	public final int peekTimeline()
	{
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
		if (suspendedFlag)
		{
			return null;
		}
		return pendingFocus;
	}

	public final int getDelta(int steps)
	{
		return readScriptByte(this.opcode, steps);
	}

	public final int peekScript(int offset)
	{
		return readScriptByte(this.opcode, this.pc + offset);
	}

	public static int getScriptSlot(int scriptIndex)
	{
		return readScriptByte(scriptIndex, 11);
	}

	public static int readScriptByte(int scriptIndex, int offset)
	{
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

	public final boolean acceptsItem(int kindArg)
	{
		int nextOp = peekScript(1);
		boolean matched = false;
		if (nextOp >= 0)
		{
			matched = kindArg == nextOp;
		}
		else if (this.opcode == 88)
		{
			if (matched = contains(kindArg,
							hitFrames))
			{
				int count;
				int slot = count = inputSource.getCounter(8);
				while (--slot >= 0)
				{
					int other;
					if ((other = inputSource.getCounter(slot + 9)) == kindArg)
					{
						matched = false;
					}
				}
			}
		}
		else if (this.opcode == 100)
		{
			matched = contains(kindArg, pursuitFrames);
		}
		return matched;
	}

	public final void receiveItem(int arg, int target)
	{
		int sendFlag = (arg != 5 ? 1 : 0);
		int action = -1;
		if (this.opcode == 88)
		{
			int state;
			int first = (state = inputSource.incrementCounter(8)) == 1 ? 1 : 0;
			int last = state == choiceIds.length ? 1 : 0;
			if (target == 76 || target == 77)
			{
				action = 2;
			}
			else if (target == 80)
			{
				action = 3;
				sendFlag = 0;
			}
			else
			{
				action = 4;
				sendFlag = 0;
			}
			inputSource.setCounter(state + 8, target);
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
			int length = choiceIds.length;
			while (--length >= 0)
			{
				if (choiceIds[length] == target)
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
			inputSource.moveActorToFront(target);
		}
		else
		{
			inputSource.removeActor(target);
		}
		if (action >= 0)
		{
			((GameScreen) inputSource).startEvent(this.opcode, action);
		}
		else
		{
			inputSource.onTextDone();
		}
	}

	public final void showItemDialogue(int arg)
	{
		int target = peekScript(2);
		int owner = this.opcode;
		int code;
		for (int pos = 13; (code = readScriptByte(arg, pos)) >= 0; pos += 1 + opcodeSizes[code])
		{
			int sub;
			if (code == 9)
			{
				if ((sub = readScriptByte(arg, pos + 1)) < 0 || sub == this.opcode)
				{
					target = readScriptByte(arg, pos + 2);
					owner = arg;
					break;
				}
			}
		}
		boolean inList;
		if (this.opcode == 88 && (inList = contains(arg,
											hitFrames)))
		{
			target = 5;
		}
		((GameScreen) inputSource).startEvent(owner, target);
	}

	public final boolean activate()
	{
		boolean handled = false;
		if (this.opcode == 145)
		{
			this.startOverlay(2);
			this.startOverlay(3);
			this.saveState(56);
			playerSprite.setAnimation(3);
		}
		else if (this.opcode == 152)
		{
			this.setFrameFromTable(152);
			boolean advance = true;
			if (waitTimer > 0)
			{
				inputSource.findScriptEntry();
				inputSource.setFlag(2);
			}
			else
			{
				advance = inputSource.toggleCounter(scrollOffset + this.param);
			}
			if (advance)
			{
				frameIndex += 1;
			}
			handled = true;
		}
		else if (this.opcode == 154)
		{
			inputSource.handleEvent(this.param, true);
		}
		else
		{
			handled = true;
		}
		return handled;
	}

	public final void finishInteraction(boolean skipFrame)
	{
		int hasSteps = this.script[12] > 13 ? 1 : 0;
		if (skipFrame)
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
				suspendedFlag = true;
			}
		}
		lastFocus = this;
	}

	private int screenX()
	{
		int sx;
		return (sx = this.posX) - cameraX;
	}

	private int screenY()
	{
		int sy = this.posY - jumpHeight;
		if (this.opcode == -1)
		{
			sy += bounceOffset;
		}
		return sy - cameraY;
	}

	public final int getX()
	{
		int x;
		return x = this.posX;
	}

	public final int getY()
	{
		int y;
		return y = this.posY;
	}

	private void drawFrame(Graphics graphics, int baseX, int baseY, int frameOffset, int variant)
	{
		int flag = (this.opcode == 148) ? 1 : 0;
		int frame = frameOffset + frameIndex;
		if (flag != 0)
		{
			levelSource.paintSprite(graphics, this.currentFrame, baseX, baseY, frame);
			return;
		}
		if (this == activeSprite && nextOpcode == variant)
		{
			// Shrinks the visible area of the frame while the vanish effect runs.
			Sprite bank = this.currentFrame;
			int animC = animCounter;
			int fr = frame;
			int py = baseY;
			int px = baseX;
			Graphics g2 = graphics;
			Sprite owner = bank;
			int w = ((owner.frameSizes[fr] >> 7) & 0x7F) - (animC << 1);
			int h = (owner.frameSizes[fr] & 0x7F) - (animC << 1);
			Sprite.clipTo(g2, px + (owner.originX + owner.frameX[fr]) + animC,
						py + (owner.originY + owner.frameY[fr]) + animC,
						w, h);
		}
		this.currentFrame.draw(graphics, baseX, baseY, frame);
	}

	private void render(Graphics graphics)
	{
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
			switch (self.opcode)
			{
			case -2 :
			{
				if (!tickPending || (1 << holdTimer & 0xFEEEAAAA) != 0)
				{
					int boxW = self.boxA[2] - self.boxA[3];
					int boxH = self.boxB[1] - self.boxB[0];
					effectSource.clip(g);
					if (boxW > boxH)
					{
						int startX = s2 + self.boxA[3];
						int entry = shadowOffsets.length;
						while (--entry >= 0)
						{
							int rowY = t2 + shadowOffsets[entry];
							int row = 0;
							int curY = rowY;
							while (row < shadeColors.length)
							{
								setShadedColor(g, shadeColors[row], fadeTable[swayIndex]);
								g.fillRect(startX, curY, boxW, 1);
								row++;
								curY++;
							}
						}
						return;
					}
					byte baseY = self.boxB[0];
					s2 -= 2;
					int startY = t2 + (baseY + shadowOffsets[0]);
					int col = 0;
					int curX = s2;
					while (col < shadeColors.length)
					{
						setShadedColor(g, shadeColors[col], fadeTable[swayIndex]);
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
		if (this.opcode == -1)
		{
			int drawFrame = frameIndex + actionQueue.frame;
			int drawY = sy;
			int drawX = sx;
			Graphics g = graphics;
			Sprite2 self = this;
			if (!cutsceneFlag)
			{
				if (getInteractTarget() != null && !inputSource.isMenuOpen())
				{
					int dy = drawY;
					if (focusSprite.opcode == 147)
					{
						dy -= 6;
					}
					levelSource.paintCursor(g, drawX, dy, focusSprite);
				}
				Sprite pose = animBanks[1];
				Sprite overlay = pendingDir >= 0 && self.currentFrame == animBanks[0] ? ladderBanks[pendingDir] : null;
				if (self.state == 18)
				{
					levelSource.paintSprite(g, self.currentFrame, drawX, drawY, drawFrame);
				}
				else if (self.state == 5)
				{
					if (self.jumpHeight < 180)
					{
						self.currentFrame.draw(g, drawX, drawY, drawFrame);
					}
				}
				else if (self.state == 14 || self.state == 15)
				{
					// Passing through a door: clip the sprite against the door frame.
					int dirCode = self.direction;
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
						int rowH;
						int rowProduct;
						if ((rowProduct = (rowH = rowY + self.boxB[facingReverse[dirCode]]) * stepY[dirCode]) < 0)
						{
							self.currentFrame.draw(g, drawX, drawY, drawFrame);
							if (overlay != null)
							{
								overlay.draw(g, drawX + self.currentFrame.originX, drawY + self.currentFrame.originY, drawFrame);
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
						ladderBanksAlt[pendingDir].draw(g, drawX + self.currentFrame.originX, drawY + self.currentFrame.originY, drawFrame);
					}
					else if (dirCode == 2 || dirCode == 3)
					{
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
							ladderBanksAlt[pendingDir].draw(g, drawX + self.currentFrame.originX, drawY + self.currentFrame.originY, drawFrame);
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
						self.currentFrame.draw(g, drawX, drawY, drawFrame);
						if (overlay != null)
						{
							Sprite.clipTo(g, splitX, maskY, 32, 60);
							overlay.draw(g, drawX + self.currentFrame.originX, drawY + self.currentFrame.originY, drawFrame);
						}
					}
				}
				else
				{
					self.currentFrame.draw(g, drawX, drawY, drawFrame);
					if (overlay != null)
					{
						overlay.draw(g, drawX + self.currentFrame.originX, drawY + self.currentFrame.originY, drawFrame);
					}
				}
			}
			return;
		}
		int drawBase = 0;
		int slot = 2;
		while (--slot >= 0)
		{
			int timeoutRow;
			byte op;
			byte arg;
			if ((timeoutRow = this.timeoutIndex[slot]) != 0 && (op = this.script[timeoutRow + 3]) == 0 && (arg = this.script[timeoutRow + 6 + this.timeoutStage[slot]]) >= 0)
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
				switch (self.opcode)
				{
				case 100 :
				{
					self.currentFrame.draw(g, dx, dy, self.frameIndex);
					if (!inputSource.hasCounter(6))
					{
						for (int idx = 0; idx < pursuitFrames.length; idx++)
						{
							int code;
							int cell = readScriptByte(code = pursuitFrames[idx], 11);
							int seen;
							if ((seen = inputSource.getFlagValue(cell) == -1 ? 1 : 0) != 0)
							{
								self.currentFrame.draw(g, dx, dy, self.frameIndex + 2 + idx);
							}
						}
					}
					break;
				}
				case 144 :
				{
					int off = (self.param << 5) / 64;
					self.currentFrame.draw(g, dx, dy + off, self.frameIndex + 2 + (blinkPhase << 1));
					self.currentFrame.draw(g, dx, dy + off, self.frameIndex + 3 + (blinkPhase << 1));
					self.currentFrame.draw(g, dx, dy + off, self.frameIndex + 6 + blinkPhase);
					self.currentFrame.draw(g, dx, dy, self.frameIndex + 8);
					self.currentFrame.draw(g, dx, dy, self.frameIndex);
					self.currentFrame.draw(g, dx, dy, self.frameIndex + 1);
					break;
				}
				case 147 :
					bigFrame.draw(g, dx, dy, 0);
					bigFrame.draw(g, dx, dy, 1);
					break;
				case 148 :
					levelSource.paintSprite(g, self.currentFrame, dx, dy, self.frameIndex);
					break;
				case 149 :
					self.currentFrame.draw(g, dx, dy, self.frameIndex);
					for (int flagIdx = 0; flagIdx < 9; flagIdx++)
					{
						if (blockFlags[flagIdx])
						{
							self.currentFrame.draw(g, dx, dy, self.frameIndex + 1 + flagIdx);
						}
					}
					break;
				case 151 :
					if (self.state != 59)
					{
						int sway = (13 * self.timer) / 8;
						if (self.state == 60)
						{
							sway = 13 - sway;
						}
						Sprite.clipTo(g, dx + 3, dy + 3, 30, 41);
						self.currentFrame.draw(g, dx - sway, dy, self.frameIndex + 1);
						Sprite.clipTo(g, dx + 3, dy + 3, 30, 41);
						self.currentFrame.draw(g, dx + sway, dy, self.frameIndex + 2);
						self.currentFrame.draw(g, dx, dy, self.frameIndex);
					}
					break;
				default :
					self.currentFrame.draw(g, dx, dy, self.frameIndex);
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
			byte op;
			if ((ovRow = this.timeoutIndex[overlaySlot]) != 0 && (op = this.script[ovRow + 3]) == 1)
			{
				byte ovArg = this.script[ovRow + 1];
				byte ovFrame;
				if ((ovFrame = this.script[ovRow + 6 + this.timeoutStage[overlaySlot]]) >= 0)
				{
					this.drawFrame(graphics, ix, iy, ovFrame, ovArg);
				}
			}
		}
	}

	public static void drawIcon(Graphics graphics, int spriteIndex, int frameX, int frameY)
	{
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
		Sprite drawBank;
		(drawBank = frameBanks[bank]).drawAnchored(graphics, frameX, frameY, frame);
	}

	public static void setup(GameController gameController, MapRenderer mapRenderer, Camera camera)
	{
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
		spriteCount = 0;
		waitTimer = 0;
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
		pendingDir = -1;
		turnFlag = false;
		alarmFlag = false;
		cutsceneFlag = false;
		tickPending = inputSource.isFlagSet(2);
		swayIndex = 0;
		blinkPhase = 0;
		scrollOffset = 0;
		sceneDirty = false;
	}

	public static Sprite2 allocate()
	{
		return spritePool[spriteCount++];
	}

	public static void prepareScene()
	{
		int index = spriteCount;
		while (--index >= 0)
		{
			Sprite2 sprite;
			if ((sprite = spritePool[index]).kind == 7)
			{
				sprite.findSupport();
				if (sprite.standingOn != null)
				{
					sprite.setTriggerBox(0, 0, 15, 15);
				}
			}
			else if (sprite.kind == 6 || sprite.opcode == 125 || sprite.opcode == 126)
			{
				sprite.findSupport();
			}
			else if (sprite.opcode == 152)
			{
				boolean advanced;
				if (waitTimer > 0)
				{
					advanced = tickPending;
				}
				else
				{
					advanced = inputSource.hasCounter(scrollOffset + sprite.param);
				}
				if (advanced)
				{
					sprite.frameIndex += 1;
				}
			}
			else if (sprite.opcode == 148)
			{
				levelSource.advanceTile(-1, 1, sprite.posX, sprite.posY);
				sprite.posX = levelSource.targetX;
				sprite.posY = levelSource.targetY;
			}
			else if (sprite.opcode == 149)
			{
				sprite.updatePuzzle();
				sceneDirty = true;
			}
			else if (sprite.opcode == 52 && sprite.state == 51)
			{
				// Spawns a barrier sprite spanning the gap to the next post.
				levelSource.advanceTile(-1, 1, sprite.posX, sprite.posY);
				Sprite2 near;
				if (levelSource.pathDirection == 1 && (near = sprite.findAt(levelSource.originX, levelSource.originY, 16, null)) != null)
				{
					int ax = sprite.posX;
					int ay = sprite.posY;
					int dxNear = near.posX - ax;
					int dyNear = near.posY - ay;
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
					spawned.depthKey = -1;
				}
			}
			else if (sprite.opcode == 151 && sprite.state == 58 && sprite.param > 0)
			{
				sprite.timer = 2;
			}
		}
	}

	// Builds the draw list ordered by posY + depthKey.
	public static void sortByDepth()
	{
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
		Sprite2 cur = drawHead;
		while (cur != null)
		{
			if (cur.hidden)
			{
				cur.render(graphics);
			}
			cur = cur.nextSprite;
		}
		graphics.setClip(0, 0, clipW, clipH);
		cur = drawHead;
		while (cur != null)
		{
			Graphics g = graphics;
			Sprite2 sprite = cur;
			if ((cur.opcode != -1 || sprite.state != 18) && sprite.bannerIndex >= 0 && !sprite.dead)
			{
				int y = sprite.posY;
				Image bannerImage;
				int height = (bannerImage = bannerImages[sprite.bannerIndex]).getHeight();
				byte bottom;
				int drawY = (bottom = sprite.boxB[1]) - (height >> 1);
				if ((height & 1) == 0)
				{
					drawY++;
				}
				if (drawY < 0)
				{
					drawY = 0;
				}
				g.drawImage(bannerImage, sprite.screenX(), y + drawY - cameraY, 3);
			}
			cur = cur.nextSprite;
		}
		cur = drawHead;
		while (cur != null)
		{
			if (!cur.hidden)
			{
				cur.render(graphics);
			}
			cur = cur.nextSprite;
		}
	}

	public static boolean setFrozen(boolean forced)
	{
		boolean result = forced || playerSprite.state >= 14;
		boolean same = result;
		freezeFlag = result;
		return result;
	}

	public static void updateAll()
	{
		lastTimer = BaseCanvas.randomInt(waitTimer);
		focusSprite = null;
		int index = spriteCount;
		while (--index >= 0)
		{
			Sprite2 sprite = spritePool[index];
			Sprite2 pooled = sprite;
			Sprite2 current = sprite;
			Sprite2 owner = sprite;
			if (sprite.kind == 0)
			{
				actionQueue.update();
			}
			else
			{
				int slot = 2;
				while (--slot >= 0)
				{
					int timeoutRow;
					if ((timeoutRow = owner.timeoutIndex[slot]) != 0)
					{
						int[] left = owner.timeoutLeft;
						int newLeft = left[slot] - 1;
						left[slot] = newLeft;
						if (newLeft <= 0)
						{
							int stageCount = owner.script[timeoutRow] - 6;
							byte loop = owner.script[timeoutRow + 4];
							int[] stages = owner.timeoutStage;
							int nextStage = stages[slot] + 1;
							stages[slot] = nextStage;
							int st = nextStage;
							if (nextStage >= stageCount)
							{
								if (loop == 0)
								{
									owner.timeoutStage[slot] = 0;
								}
								else
								{
									byte last;
									if ((last = owner.script[timeoutRow + 6 + st - 1]) < 0)
									{
										owner.timeoutIndex[slot] = 0;
									}
									else
									{
										owner.timeoutStage[slot] = st - 1;
									}
								}
							}
							owner.timeoutLeft[slot] = owner.script[timeoutRow + 5];
						}
					}
				}
			}
			if (!current.dead)
			{
				if (current.state == 70)
				{
					if (++current.timer >= 4 && ++animCounter >= animLimit)
					{
						activeSprite = null;
						if (nextOpcode < 0)
						{
							current.dead = true;
						}
						else
						{
							current.stopOverlay(nextOpcode);
						}
						current.saveState(0);
					}
				}
				else
				{
					switch (current.kind)
					{
					case 0 :
					{
						Sprite2 self = current;
						if (turnFlag = inputSource.hasCounter(1))
						{
							pendingDir = 1;
						}
						else if (pendingDir == 1)
						{
							pendingDir = -1;
						}
						int startY = self.posY;
						switch (self.state)
						{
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
								if (queuedDir == -1)
								{
									if (pendingFocus == null && self.direction != 0 && self.direction != 1)
									{
										self.setAnimation(1);
										break;
									}
									self.playAction(0);
									break;
								}
								if (turnFlag)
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
							if (stairTile != -1 && self.direction == facingReverse[stairTile])
							{
								speed = 2;
							}
							self.walk(speed, true);
							if (turnFlag)
							{
								int dStep = pathDeltas[wobbleIndex];
								int dDir = facingTurnLeft[self.direction];
								if (dStep < 0)
								{
									dStep = -dStep;
									dDir = facingReverse[dDir];
								}
								self.push(dDir, dStep);
								if (++wobbleIndex >= pathDeltas.length)
								{
									wobbleIndex = 0;
								}
							}
							break;
						}
						case 5 :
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
								effectSource.boostX();
							}
							break;
						case 6 :
							if (++self.timer >= 20)
							{
								self.setAnimation(0);
								inputSource.stepWalk();
							}
							break;
						case 8 :
							if (++self.timer >= 12)
							{
								inputSource.revealNextChar();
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
							self.walk(walkSpeeds[self.direction], false);
							if (moveRemaining <= 0)
							{
								self.setAnimation(0);
								inputSource.stepWalk();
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
								inputSource.enterScreen(goalTileX, goalTileY, -1, true);
							}
							break;
						}
						case 16 :
						{
							Queue queue;
							if (((queue = actionQueue).sequence != null && (queue.position != queue.length || queue.length == 0) ? 0 : 1) != 0)
							{
								self.depthKey = self.boxB[0];
							}
						}
						case 17 :
							if (++self.timer >= 20)
							{
								inputSource.findLastFilledSlot();
							}
							break;
						case 18 :
							self.timer += 1;
							if (self.timer >= 20)
							{
								inputSource.findLastFilledSlot();
							}
							else if (self.timer >= 6)
							{
								self.jumpHeight -= 6;
							}
						}
						deltaY = self.posY - startY;
						self.checkGround(true);
						queuedDir = -1;
						break;
					}
					case 3 :
					{
						Sprite2 self = current;
						boolean wasOn = freezeFlag;
						boolean near = playerSprite.overlaps(self);
						if (!wasOn && near)
						{
							if (self.opcode == 12)
							{
								playerSprite.setAnimation(17);
							}
							else
							{
								playerSprite.setAnimation(16);
							}
							wasOn = true;
						}
						int dx = playerSprite.posX - self.posX;
						int dy = playerSprite.posY - self.posY;
						int adx = dx < 0 ? -dx : dx;
						int ady = dy < 0 ? -dy : dy;
						int dist = MapRenderer.approxDistance(dx, dy);
						int moved = 0;
						switch (self.opcode)
						{
						case 12 :
						{
							if (wasOn)
							{
								if (!self.wasBlocked)
								{
									self.stopOverlay(0);
								}
								break;
							}
							if (self.wasBlocked && self.state == 54)
							{
								self.startOverlay(0);
							}
							boolean flag0 = inputSource.hasCounter(0);
							if (self.state == 50)
							{
								if (flag0)
								{
									self.startOverlay(0);
									self.startOverlay(1);
									moved = 1;
									self.saveState(54);
								}
							}
							else if (self.state == 54)
							{
								self.pathStep += 1;
								self.posX = self.pathFromX + (self.pathDx * self.pathStep / self.pathLength);
								self.posY = self.pathFromY + (self.pathDy * self.pathStep / self.pathLength);
								if (self.pathStep >= self.pathLength)
								{
									moved = 1;
									if (self.pathPause > 0)
									{
										self.stopOverlay(0);
										self.saveState(53);
									}
								}
							}
							else if (self.state == 53)
							{
								if (++self.timer >= self.pathPause)
								{
									self.startOverlay(0);
									self.saveState(54);
								}
							}
							if (moved != 0)
							{
								levelSource.advanceTile(self.pathStartX, self.pathStartY, self.posX, self.posY);
								self.startPathSegment();
							}
							break;
						}
						case 13 :
						{
							if (wasOn)
							{
								if (!self.wasBlocked)
								{
									self.startOverlay(0);
								}
								break;
							}
							if (self.wasBlocked && self.state == 54)
							{
								self.startOverlay(1);
							}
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
								boolean blocked;
								if (blocked = self.isBlockedAt(moveX, moveY, true))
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
								int newDist;
								if ((newDist = MapRenderer.approxDistance(playerSprite.posX - self.posX, playerSprite.posY - self.posY)) >= dist)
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
							if (wasOn)
							{
								if (!self.wasBlocked)
								{
									Sprite2 clearer = self;
									int slotIndex = 2;
									while (--slotIndex >= 0)
									{
										clearer.timeoutIndex[slotIndex] = 0;
									}
								}
								break;
							}
							if (self.wasBlocked)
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
							int blockedX = 0;
							int blockedY = 0;
							if (ady < 20)
							{
								boolean nearY;
								blockedX = (nearY = playerSprite.overlapsVertically(self.posY, self.boxB)) || deltaY < 0 && dy > 0 || deltaY > 0 && dy < 0 ? 1 : 0;
							}
							if (self.state == 50)
							{
								self.startOverlay(0);
								self.saveState(54);
							}
							else if (self.state == 54)
							{
								if ((blockedY = !self.walk(leftFrames[self.direction], true) ? 1 : 0) != 0)
								{
									self.direction = facingReverse[self.direction];
								}
								if (blockedX != 0)
								{
									self.direction = dx > 0 ? 2 : 3;
									blockedY = 1;
									self.startOverlay(1);
									self.saveState(51);
								}
							}
							else if (self.state == 51)
							{
								if ((blockedY = !self.walk(rightFrames[self.direction], true) ? 1 : 0) != 0)
								{
									self.direction = facingReverse[self.direction];
								}
								if (blockedX == 0)
								{
									self.startOverlay(0);
									self.saveState(54);
								}
							}
							if (blockedY != 0)
							{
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
						self.wasBlocked = wasOn;
						break;
					}
					case 4 :
					{
						Sprite2 self = current;
						boolean blockedNow;
						if ((blockedNow = freezeFlag) && playerSprite.state < 14 && self.opcode != 144 && self.opcode != 148 && self.opcode != 145)
						{
							blockedNow = false;
						}
						if (!blockedNow)
						{
							boolean flagOn = inputSource.isFlagSet(4);
							switch (self.opcode)
							{
							case 52 :
							{
								if (self.state == 51)
								{
									if (tickPending)
									{
										if (holdTimer <= 0)
										{
											self.state = 52;
											self.stopOverlay(0);
										}
									}
									int roll;
									if ((roll = BaseCanvas.randomInt(waitTimer)) == lastTimer)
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
								int reach;
								if ((reach = self.pc < self.script[12] ? 1 : 0) != 0)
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
								if (tickPending)
								{
									self.startOverlay(1);
								}
								break;
							case 144 :
							{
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
								int hit;
								if ((hit = self.param >= 9 && playerSprite.overlapsBox(self, pushBoxBytes) ? 1 : 0) != 0)
								{
									playerSprite.setAnimation(17);
								}
								break;
							}
							case 145 :
							{
								int touched = playerSprite.isInside(self.posX, self.posY, dropBytes) && self == attachedSprite ? 1 : 0;
								if (self.state == 51)
								{
									if (touched != 0)
									{
										self.startOverlay(0);
										if (alarmFlag)
										{
											self.saveState(55);
											break;
										}
										self.saveState(53);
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
									self.saveState(51);
									break;
								}
								if (self.state == 55)
								{
									if (++self.timer >= 10)
									{
										self.startOverlay(2);
										self.startOverlay(3);
										self.saveState(56);
									}
									break;
								}
								if (self.state == 56)
								{
									self.timer += 1;
									if (alarmFlag)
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
											alarmFlag = false;
											self.saveState(53);
											playerSprite.setAnimation(0);
											inputSource.stepWalk();
										}
										break;
									}
									if (self.timer >= 20)
									{
										inputSource.enterScreen(self.param, -1, self.paramMax, false);
										self.stopOverlay(2);
										self.stopOverlay(3);
										self.saveState(57);
										cutsceneFlag = true;
									}
								}
								break;
							}
							case 148 :
								if (self.state == 51)
								{
									if (++self.timer >= self.pathPause)
									{
										int fromX = self.posX;
										int fromY = self.posY;
										levelSource.advanceTile(self.pathStartX, self.pathStartY, fromX, fromY);
										self.startPathSegment();
										self.saveState(54);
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
										self.saveState(51);
									}
								}
								break;
							case 149 :
							{
								boolean pushed;
								if ((pushed = self.updatePuzzle()) && !flagOn)
								{
									inputSource.setFlag(4);
									inputSource.clearEvent(8);
								}
								break;
							}
							case 151 :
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
										self.saveState(59);
										inputSource.onTextDone();
									}
								}
								break;
							case 152 :
							{
								boolean flag6 = inputSource.isFlagSet(6);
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
						Sprite2 self = current;
						if (!freezeFlag)
						{
							switch (self.opcode)
							{
							case -2 :
								if (tickPending)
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
						Sprite2 self = current;
						int opcodeNow;
						if ((opcodeNow = current.peekTimeline()) >= 0)
						{
							if (self.touchesTrigger(playerSprite))
							{
								focusSprite = self;
							}
						}
						if (self.opcode == 4)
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
			if (pooled.dead && pooled != playerSprite)
			{
				spritePool[index] = spritePool[--spriteCount];
				spritePool[spriteCount] = pooled;
			}
		}
		if (playerSprite.state >= 14)
		{
			focusSprite = null;
		}
		pendingFocus = focusSprite;
		if (focusSprite != lastFocus)
		{
			suspendedFlag = false;
		}
		if (focusSprite == null)
		{
			lastFocus = null;
		}
		blinkPhase = 1 - blinkPhase;
		int held;
		if ((held = !cutsceneFlag && inputSource.isFlagSet(2) ? 1 : 0) != 0)
		{
			if (!tickPending)
			{
				if (waitTimer == 0)
				{
					inputSource.onTextDone();
				}
				else
				{
					holdTimer = 32;
					swayIndex = 0;
				}
				tickPending = true;
			}
			if (holdTimer > 0)
			{
				if (--holdTimer <= 0)
				{
					inputSource.onTextDone();
				}
			}
		}
		else if (++swayIndex >= fadeTable.length)
		{
			swayIndex = 0;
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
		for (int index = 0; index < 1; index++)
		{
			Image image = canvas.readImage();
			byte[] data = canvas.readBytes();
			frameBanks[0] = new Sprite(image, data);
		}
		bigFrame = canvas.readSprite(62, 36);
		for (int index = 0; index < 3; index++)
		{
			bannerImages[index] = canvas.readImage();
		}
		canvas.stream.readInt();
		for (int index = 0; index < 155; index++)
		{
			int read;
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
		for (int index = 0; index < 4; index++)
		{
			animBanks[index] = canvas.readSprite(LookupTables.PALETTE_A[index], LookupTables.PALETTE_B[index]);
			animBanks[index].originX = -LookupTables.PALETTE_C[index];
			animBanks[index].originY = -LookupTables.PALETTE_D[index];
		}
		Image image = canvas.readImage();
		Image image1 = canvas.readImage();
		for (int index = 0; index < 2; index++)
		{
			byte[] data = canvas.readBytes();
			Sprite sprite;
			(sprite = new Sprite(image, data)).originX = 0;
			sprite.originY = 0;
			ladderBanks[index] = sprite;
			Sprite sprite1;
			(sprite1 = new Sprite(image1, data)).originX = 0;
			sprite1.originY = 0;
			ladderBanksAlt[index] = sprite1;
		}
	}

	static
	{
		frameBanks = new Sprite[1];
		actionQueue = new Queue();
		blockFlags = new boolean[9];
		scriptData = new byte[155][];
		animBanks = new Sprite[4];
		ladderBanks = new Sprite[2];
		ladderBanksAlt = new Sprite[2];
		bannerImages = new Image[3];
	}

	// Blends the colour toward white by shade / 256.
	private static void setShadedColor(Graphics graphics, int color, int shade)
	{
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
