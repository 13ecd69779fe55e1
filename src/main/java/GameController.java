/*
 * Runs the game's main loop and ties its screens together: loading, menus, room play, dialogue
 * scripts, the sliding puzzle and the saved game. The loop in run polls keys every 100 ms frame
 * and sends them by the current state number to movement, menu or puzzle handlers. It then
 * advances the frame and drives the transitions that the state calls for. setState picks the
 * softkeys, tooltip and music for each state. processDialogue and onTextDone call each other to
 * step an actor's script until a step needs the player. restoreState and persistState move the
 * progress fields through one record in a fixed order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameController extends GameScreen implements Runnable {

	/**
	 * Indexed by text-page id: pageTitleIds gives the menuStrings entry used as the page title in
	 * state 82, and pageTextIds lists the miscStrings entries for each page. For example,
	 * showTextPage(3, 1) shows miscStrings[6].
	 */
	private static final int[]   pageTitleIds 	 = {4, 5, 22, 10};
	private static final int[][] pageTextIds   = {{0, 1, 2}, {3}, {4}, {5, 6, 7}};
	/**
	 * Each row lists the menuStrings indexes that buildMenu shows for one menu kind. Row 9 is the
	 * five-entry cheat menu, whose length sets cheatItemCount. For menu kind 10, buildMenu takes
	 * its rows from langNames instead of this table.
	 */
	private static final int[][] menuItemTable   = {{2, 3, 4, 6, 5, 39, 7, 8}, {9, 10, 11, 12}, {13, 14, 15}, {16, 17, 18}, {19, 20, 21, 22}, {24, 26}, {23, 24}, {0, 1}, {0, 1}, {27, 28, 29, 30, 31}, {31}};
	private int cheatItemCount = menuItemTable[9].length;

	/**
	 * stateBuffer is filled from "/s.bin" during loading. The countdown digits start at
	 * countdownStart and count down within countdownLimits. playTime counts up within
	 * playTimeLimits and is cleared from zeroDefaults.
	 */
	private static final int[] stateBuffer = {0, 0, 0, 0}, countdownStart = new int[] {2, 0, 0, 0}, countdownLimits = {9, 5, 9, 9}, zeroDefaults = new int[] {0, 0, 0}, playTimeLimits = {9, 5, 9};
	private static final int stateBufferLength = stateBuffer.length;
	/**
	 * Upper bounds that the increment handler in handlePress uses for cheat entries 0 and 1: entry
	 * 0 stops below stateBuffer's length (4) and entry 1 stops below 72.
	 */
	private static final int[] maxIndexes = new int[] {stateBufferLength, 72, 0, 8};

	private Main    midlet;
	private int     lastScreen;		
	private int     elapsedTime;
	private Thread  loopThread;
	private boolean running;
	/**
	 * Set by the constructor when the stored record can neither be read nor written, after which
	 * persistState does nothing.
	 */
	private boolean saveDisabled = false;		
	/**
	 * Both pause flags are static, so requestPause can set pauseRequested from outside. The loop
	 * clears each flag as soon as it acts on it.
	 */
	private static boolean pauseRequested;
	private static boolean resumeRequested;
	private int splashIndex = -1;
	private String catalogUrl = null;
	private boolean hasCatalogUrl = false;
	private String[] localeNames;
	private String[] langNames;
	private int selectedLang = -1;
	private boolean hasSubMenu;
	private MapRenderer mapView;	
	private Camera camera;
	private Sprite2 hero;			
	private boolean inGame, puzzleOpen;
	private boolean firstVisit;
	private boolean actionPending;
	private Sprite2 dialogue;					
	private boolean  succeeded, needsRefresh, pendingFallback;
	private int      roomsVisited, progressB, saveCounter, frameCounter;
	private int[]    flagValues    = new int[112];
	private int[]    counters      = new int[24];
	/**
	 * One word of bit flags per room, indexed by currentRoom. Bit 1 marks a visited room, bit 8 is
	 * set by a star pickup, and bit 4 is cleared when play restarts at room 64.
	 */
	private int[]    seenFlags     = new int[72];		
	/**
	 * Holds items taken away from primarySlots when actor 5's script runs. Actor 73's script later
	 * puts them back, and the save record stores them.
	 */
	private int[]    savedSlots    = new int[20];
	private int delayTimer, goalsAtStart, sceneStep;
	private int shakeDelay, cycleTimer;
	private int[] cheatValues  = new int[cheatItemCount];
	private boolean showExtras = false;

	/**
	 * Starts from empty progress, then tries to read the saved record. If that fails, it tries to
	 * write the defaults, and if that also fails, saving is turned off for the session. State 92
	 * then runs the loading steps from the game loop.
	 */
	public GameController(Main midlet, Display display) {
		super(midlet);
		this.midlet = midlet;
		resetState(false);
		if (!restoreState() && !persistState()) saveDisabled = true;
		setState(92);
	}

	public final boolean isPuzzleOpen() {return puzzleOpen;}

	/**
	 * Clears progress. With complete set, it fills in the maximum counts instead: 5 lives, 40
	 * stars, 72 rooms, progressB 37, and all three puzzle levels unlocked. Those counts make
	 * getBonusValue return 100.
	 */
	private void resetState(boolean complete) {
		super.floor = 0;
		super.currentRoom = 0;
		super.previousRoom = -1;
		super.confirmed = false;				
		if (complete) {
			super.lifeCount = 5;
			super.starCount = 40;
			roomsVisited = 72;
			progressB = 37;
		}
		else	{
			super.lifeCount = 0;
			super.starCount = 0;
			roomsVisited = 0;
			progressB = 0;
		}
		int seenIndex = 72; while(--seenIndex >= 0) seenFlags[seenIndex] = 0;
		int flagIndex = 112;  	while(--flagIndex >= 0) flagValues[flagIndex] = 0;
		// A slot value of -1 means empty. The item methods treat any negative value as empty.
		int slotIndex = 20; 	while(--slotIndex >= 0) {super.primarySlots[slotIndex] = -1; super.secondarySlots[slotIndex] = -1;}
		int counterIndex = 24;		while(--counterIndex >= 0) counters[counterIndex] = 0;
		int levelIndex = 3; while(--levelIndex >= 0) {super.unlocked[levelIndex] = complete; super.puzzleRecords[levelIndex] = 0;}
		System.arraycopy(zeroDefaults, 0, super.playTime, 0, 3);		
		saveCounter = 0;
		frameCounter = 10;
		super.countdownRunning = false;
		inGame = false;		
	}	

	/**
	 * Sums four weighted parts into a score out of 100. Lives count for 15, stars for 20, rooms
	 * for 20 and progressB for 45, each with integer division. For example, 2 lives, 10 stars, 36
	 * rooms and progressB 10 give 6 + 5 + 10 + 12 = 33.
	 */
	public final int getBonusValue() {
		int lifeScore = 0, ammoScore = lifeScore + (super.lifeCount * 15 / 5), progressScore = ammoScore + (super.starCount * 20 / 40), bonusScore = progressScore + (roomsVisited * 20 / 72);
		return bonusScore + (progressB * 45 / 37);
	}


	/**
	 * Goals 0 to 2 are thresholds on getBonusValue: at least 25, at least 50, and exactly 100.
	 * Goals 3 and 4 need the full life and star counts. Any other goal number returns false.
	 */
	public final boolean isUnlocked(int goal) {
		int bonus = getBonusValue();
		boolean result = false;
		switch (goal) {
			case 0: result = bonus >= 25; break;
			case 1: result = bonus >= 50; break;
			case 2: result = bonus == 100; break;
			case 3: result = super.lifeCount == 5; break;
			case 4: result = super.starCount == 40; break;
			default: break;
		}
		return result;
	}

	/**
	 * Counts how many of the five goals in isUnlocked are met. onTextDone compares this count with
	 * goalsAtStart to tell whether the last interaction reached a new goal.
	 */
	private int countGoals() {
		int count = 0, goalIndex = 5;
		while(--goalIndex >= 0) if (isUnlocked(goalIndex)) count++;
		return count;
	}

	/**
	 * Sets up the player after a room loads. The first time a room is seen, it sets the room's
	 * visited bit and adds to roomsVisited.
	 */
	private void startTurn() {
		hero = Sprite2.playerSprite; 
		firstVisit = !isFlagSet(1);
		if (firstVisit) {setFlag(1); roomsVisited++;}
		int atStart = super.currentRoom == 0 || super.currentRoom == 33 ? 1 : 0;
		// On the first visit to room 0 or 33 the hero plays action 5, unless the cheat room jump
		// set skipAllowed. Otherwise action 4 plays when the room was entered with a floor index.
		if (firstVisit && atStart != 0 && !super.skipAllowed) 	hero.playAction(5); 	
		else if (super.confirmed) 								hero.playAction(4); 
		delayTimer = 0;
		dialogue = null;
		needsRefresh = false;
		camera.follow(hero);
		shakeDelay = 16;
		cycleTimer = 0;
		sceneStep = 0;
		// With no previous room, the slide uses direction 4 instead of the hero's facing.
		if (super.previousRoom < 0) {startSlide(-1, 4);}	else {startSlide(-1, hero.direction);}
		actionPending = false;
		super.skipAllowed = false;
	}	

	/**
	 * Marks play as active and enters state 0. The footnote shows the room name, but only while no
	 * countdown runs and the room has an entry in roomNames.
	 */
	private void prepareScreen() {inGame = true; footnote = super.countdownRunning ? null : super.currentRoom < roomNames.length ? roomNames[super.currentRoom] : null; setState(0);}
	
	/**
	 * On the first visit to a room whose zone is above 0, it starts event 255 for that zone. It
	 * then sets actionPending so that setState plays music for play states, using track 3 instead
	 * of 1 while a countdown runs.
	 */
	public final void resumeControl() {
		int zone = mapView.currentZone;		
		if (firstVisit && zone > 0) startEvent(255, zone);
		actionPending = true;
		if (super.countdownRunning) playTrack(3, 0); else playTrack(1, 0);
	}

	
	/**
	 * A negative index leaves the floor unchanged and clears confirmed. The room change takes
	 * effect when the slide ends and sceneStep 2 is handled in the loop.
	 */
	public final void enterScreen(int screen, int action, int index, boolean slide) {
		super.previousRoom = super.currentRoom;
		super.currentRoom = screen;
		super.lastAction = action;
		super.confirmed = index >= 0;		
		if (super.confirmed) super.floor = index;			
		// Items collected in the room being left are copied into primarySlots so they carry over.
		// reloadMap then clears secondarySlots for the new room.
		int slotIndex = 20; while(--slotIndex >= 0) if (super.secondarySlots[slotIndex] >= 0) super.primarySlots[slotIndex] = super.secondarySlots[slotIndex];
		sceneStep = 2;		
		if (slide) startSlide(1, hero.direction); else startSlide(1, 4);		
	}
	
	/**
	 * Replays the current room: sceneStep 1 makes the loop reload the map and call startTurn once
	 * the slide finishes.
	 */
	public final void restartRoom() {sceneStep = 1; startSlide(1, 4);}

	/**
	 * With item -1 it reports whether any slot is occupied. Otherwise it reports whether the item
	 * is in either list. Once the loop has stopped, slot is -1 only if nothing matched.
	 */
	public final boolean hasItem(int item) {
		int slot = 20;	while (--slot >= 0) {
			int primary = super.primarySlots[slot], secondary = super.secondarySlots[slot];
			if (item < 0 ? primary >= 0 || secondary >= 0 : primary == item || secondary == item) break;
		}
		if (slot >= 0) return true;
		return false;
	}

	/**
	 * Actor 75 is never stored: it adds a star and sets bit 8 on the current room instead.
	 * Otherwise the actor goes into the first slot where both lists are empty. When all 20 slots
	 * are taken, nothing is stored.
	 */
	private void addActor(int actor, boolean secondary) {
		if (actor == 75) {super.starCount++; setFlag(8); return;}
		for (int slot = 0; slot <20; slot++) {
			if (super.primarySlots[slot] < 0 && super.secondarySlots[slot] < 0) {
				if (secondary) super.secondarySlots[slot] = actor; else super.primarySlots[slot] = actor;
				return;
			}
		}
	}

	
	/**
	 * Removes the actor from both lists, packs the remaining slots toward index 0, and then marks
	 * the actor's script slot as -1 for good.
	 */
	public final void removeActor(int actor) {
		int slot = 20;		
		while (--slot >= 0) {
			if (super.primarySlots[slot] == actor) 		super.primarySlots[slot] = -1;
			if (super.secondarySlots[slot] == actor)	super.secondarySlots[slot] = -1;
		}
		// move the remaining items towards the front
		int src = 0; for (slot = 0; slot < 20; slot++) {
			if (!(super.primarySlots[slot] < 0 && super.secondarySlots[slot] < 0)) {
				for (; src < slot; src++) {
					if (super.primarySlots[src] < 0 && super.secondarySlots[src] < 0) {
						if (super.primarySlots[slot] >= 0) {
							super.primarySlots[src] = super.primarySlots[slot];
							super.primarySlots[slot] = -1;
						}
						if (super.secondarySlots[slot] >= 0) {
							super.secondarySlots[src] = super.secondarySlots[slot];
							super.secondarySlots[slot] = -1;
						}
						break;
					}
				}
			}
		}
		// setFlagValue never changes a negative value, so after this the actor's flag stays -1.
		// findFreeIndex then skips that actor.
		setFlagValue(Sprite2.getScriptSlot(actor), -1);
	}

	
	/**
	 * Despite the name, the actor stays in the same slot index. It only moves from the secondary
	 * list to the primary one, so it survives reloadMap's clearing of secondarySlots.
	 */
	public final void moveActorToFront(int actor) {
		int slot = 20; while(--slot >= 0) {
			if (super.secondarySlots[slot] == actor) {
				super.primarySlots[slot] = actor; super.secondarySlots[slot] = -1;
				break;
			}
		}
	}
	
	/**
	 * Only one loop thread is started; further calls do nothing while loopThread is set.
	 */
	public final void startLoop() {
		if (loopThread == null) {
			loopThread = new Thread(this);
			loopThread.start();
		}
	}

	
	/**
	 * Clearing running ends the while loop in run, which then saves and ends the app.
	 */
	public final void stopLoop() {stop(); running = false; loopThread = null;}
	
	public final void markTime() {lastFrameTime = System.currentTimeMillis();}
	
	public final void requestPause() {pauseRequested = true;}
	
	/**
	 * Each pass is one frame. It does timing, pause and resume, key handling, advanceFrame, and
	 * state-specific work. For the play states 0, 2, 3 and 4 it then updates the world. Every
	 * other state ends its pass with continue before the world update.
	 */
	public final void run() {
		running = true;	
		try {			
			while (running) {				
				tick();
				long currentTimeMillis = System.currentTimeMillis();				
				// With no previous frame time, the frame counts as a full 100 ms, so the first
				// pass does not sleep.
				if (lastFrameTime == 0L) elapsedMs = 100;
				else elapsedMs = (int)(currentTimeMillis - lastFrameTime);
				// sleep for the rest of a 100 ms frame
				int delay = 100 - (elapsedMs + 5);
				// For example, an elapsed time of 30 ms gives a 65 ms sleep. After sleeping,
				// elapsedMs is measured again so it includes the sleep.
				if (delay < 0) delay = 0;				
				if (delay > 0) {
					try {Thread.sleep(delay);}	catch (Exception ex) {}
					currentTimeMillis = System.currentTimeMillis();
					if (lastFrameTime > 0L) elapsedMs = (int) (currentTimeMillis - lastFrameTime);
				}				
				elapsedTime += elapsedMs;
				lastFrameTime = currentTimeMillis;				
				// Pausing saves the current state in lastScreen and shows state 90, but only once
				// the backdrop is loaded and the game is in a state below 90. Otherwise the pause
				// only calls stop.
				if (pauseRequested) {
					pauseRequested = false;
					stop();
					if (super.showBackdrop && super.state < 90) {
						lastScreen = super.state;
						clearMenu();
						setState(90);
					}
				}				
				// Menu states 80 and 82 are restored together with their input mode. Any other
				// saved state is restored with setState alone.
				if (resumeRequested) {
					resumeRequested = false;
					if (lastScreen == 80) {inputMode = 1; setState(80);}
					else if (lastScreen == 82) {inputMode = 2; setState(82);}
					else setState(lastScreen);
				}				
				pollInput();
				int dir = -1, key;
				// Drains every queued key. In state 0 only the first of the four direction keys in
				// the queue sets dir: 4096 gives 3, 8192 gives 2, 1024 gives 0 and 2048 gives 1.
				while ((key = nextKey()) != 0) {
					switch (super.state) {
						default: break;
						case 0:
							if (dir == -1) {
								if (key == 4096) 	dir = 3;
								if (key == 8192) 	dir = 2;
								if (key == 1024) 	dir = 0;
								if (key == 2048)  	dir = 1;
							}
							break;
						case 1:							
							if (key == 1024) 		{moveCursor( 0, -1); break;}
							if (key == 2048) 		{moveCursor( 0,  1); break;}
							if (key == 4096)		{moveCursor(-1,  0); break;}
							if (key == 8192) 		{moveCursor( 1,  0); break;}
							break;
						case 10:
							SlidingPuzzle.handleKey(key);
							break;
						case 71:
						case 72:
							if (key == 4096) 		{shiftChoice(-1); break;}	
							if (key == 8192) 		{shiftChoice( 1); break;}
							break;
						case 90:
							if (key == 1) 		{resumeRequested = true;}
							break;
						case 91:
							if (key == 16384) 		{requestExit();}
							break;
					}
				}				
				// A held key, tested on the same bits as the key codes, overrides the queued
				// direction. A tap that was pressed and released within one frame still moves the
				// hero through the queued value.
				if (state == 0) {
					if ((keyState & 0x400) > 0) 	dir = 0;
					else if ((keyState & 0x800) > 0)	dir = 1;
					else if ((keyState & 0x1000) > 0)		dir = 3;
					else if ((keyState & 0x2000) > 0)	dir = 2;
					Sprite2.setQueuedDirection(dir);
				}
				advanceFrame(super.state);				
				// Only a break in this switch lets a frame reach the world update below. Every
				// other branch ends with continue.
				switch (super.state) {
					case 0:
						// With no actor in reach, the right softkey is set to 0, and fire code 4
						// is added when any item is held. With an actor in reach, they become 4
						// and 0.
						if (Sprite2.getInteractTarget() == null) {
							setRightSoftkey(0);							
							if (hasItem(-1)) setFireCode(4);
						} else {setRightSoftkey(4); setFireCode(0);}
						break; 
					case 2:
					case 3:
					case 4: break;
					case 5:
						// Once the slide ends, sceneStep decides what follows. Steps 1 and 2 (an
						// unconfirmed entry to a room other than 72) reload the map and restart
						// the turn. Step 0 enters play, step 3 finishes the text, and step 4 plays
						// cutscene 3.
						if (super.slideFinished) {
							switch (sceneStep) {
								default: continue;
								case 0: prepareScreen(); if (hero.state == 0) resumeControl(); continue;
								case 1: break;
								case 2:
									if (super.confirmed) {showFloorChange(); continue;}
									if (super.currentRoom == 72) {
										if (super.starCount < 35) loadCutscene(1); else loadCutscene(2);
										continue;
									}
									break;
								case 3: onTextDone(); continue;
								case 4: loadCutscene(3); continue;
							}
							reloadMap();
							startTurn();
						}
						continue;
					// Cutscene 0 goes back into the room. Any other cutscene leaves play and
					// returns to the main menu.
					case 6: if (super.finished) {reloadMap(); startTurn();} continue;
					case 10: SlidingPuzzle.update(this); continue;
					case 30:
						if (super.finished) {
							switch (super.cutsceneIndex) {
								case 0: reloadMap(); startTurn(); break;
								default: inGame = false; buildMenu(0, false); break;
							}
						}
						continue;
					case 31: 
						if (super.finished) {
							super.cartoonImage = null;
							BaseCanvas.releaseMemory();
							onTextDone();
						}
						continue;
					// Loads the game one step per frame by loadStep. If a step throws, the
					// exception is dropped and loadStep is not advanced, so the same step runs
					// again next frame.
					case 92: {
						try {
							switch (loadStep) {
							default: break;
							case 0x0:
								String catalog = null;
								if ((catalog = midlet.getAppProperty("UNITYGAMECATALOGURL")) != null) catalogUrl = catalog.trim();
								if (catalogUrl != null) hasCatalogUrl = true;								
								localeNames = loadLocalized("/locales.bin");
								langNames = loadLocalized("/langs.bin");
								readInts("/s.bin", stateBuffer);
								loadGameAssets();
								String defaultLang;
								// A language index from the app property is used only when no
								// locale or language has been chosen yet. Integer.parseInt throws
								// on a non-numeric value, which makes this step run again.
								if (localePrefix == null && selectedLang == -1&& (defaultLang = midlet.getAppProperty("default-lang")) != null) {
									int langIndex = Integer.parseInt(defaultLang);
									selectedLang = langIndex;
									localePrefix = localeNames[langIndex];
								}
								if (selectedLang != -1 && langNames != null) localePrefix = localeNames[selectedLang];
								// With no locale chosen, the first one is used. When more than one
								// language exists, the language menu is also shown.
								if (localePrefix == null && langNames != null) {
									localePrefix = localeNames[0];
									if (langNames.length > 1) buildMenu(10, false);
								}
								break;
							case 0x1:
								loadStrings();
								break;
							case 0x2:
								// Shows one splash per frame until showSplash returns false. This
								// step continues early, so it skips the memory release and the
								// increment below.
								if (!showSplash(++splashIndex)) loadStep++;
								continue;
							case 0x3:
								backgroundImage = null;
								buildMenu(6, false);
								break;
							case 0x4:
								loadMenuAssets();
								break;
							case 0x5:
								camera = new Camera();
								camera.setViewSize(viewWidth, viewHeight);
								mapView = new MapRenderer(this, camera); 
								break;
							case 0x6:
								loadData("/map.bin");
								mapView.loadResources(this);
								finishLoad();
								break;
							case 0x7:
								loadData("/actors.bin");
								Sprite2.loadResources(this);									 
								finishLoad();
								break;
							case 0x8: 
								loadData("/johnny.bin");
								Sprite2.loadPlayerResources(this);
								finishLoad();
								break;									
							case 0x9:
								SlidingPuzzle.load(this);
								break;
							case 0xa:
								Sprite2.setup(this, mapView, camera);
								showBackdrop = true;
								break;
						}
						// Step 0xa sets showBackdrop, and from then on each pass through this
						// state builds the main menu.
						loadStep++;
						} catch (Exception ex) {}
						BaseCanvas.releaseMemory();
						if (showBackdrop) buildMenu(0, false);
						continue;
					}
					default: continue;
				}    
				// While the puzzle is open, the world, timers and countdown all stop.
				if (!puzzleOpen) {
					// frameCounter counts 10 frames and saveCounter counts 60 of those, so
					// playTime goes up by one every 600 frames.
					if (--frameCounter <= 0) {
						if (++saveCounter >= 60) {Main.increment(playTime, playTimeLimits);  saveCounter = 0;} 
						frameCounter = 10;
					}
					// gotoStage arms delayTimer. When it reaches zero, the pending script
					// continues through onTextDone.
					if (delayTimer > 0) if (--delayTimer <= 0) onTextDone();
					// Sprites stay frozen whenever the state is not 0. If setFrozen returns true,
					// or no countdown is active, the countdown step is skipped for this frame.
					boolean moved = Sprite2.setFrozen(state != 0);	
					Sprite2.updateAll();
					camera.decay();
					mapView.advanceAnim(moved);
					if (moved || !countdownRunning) continue;
					// When Main.decrement returns false, the room is left with sceneStep 4, which
					// plays cutscene 3. The footnote shows the digits with a last digit appended:
					// '0' on that final frame, a random digit on the others.
					boolean timeUp = !Main.decrement(countdown, countdownLimits);
					footnote = GameScreen.formatDigits(countdown, GameScreen.COUNTDOWN_COLONS);
					if (timeUp) {sceneStep = 4; startSlide(1, 4); footnote = footnote + '0'; continue;}
					footnote = footnote + GameScreen.DIGITS[BaseCanvas.randomInt(GameScreen.DIGITS.length)];
					if (--shakeDelay < 0) {camera.shakeHorizontal(); shakeDelay = 16 + BaseCanvas.randomInt(12);}
					if (--cycleTimer < 0) cycleTimer = 15;
				}
			}
			
		} catch (Exception ex) {ex.printStackTrace();}
		persistState(); midlet.notifyDestroyed();
	}


	/**
	 * Every screen change goes through here. It resets the tooltip, scrolling and paused flag,
	 * then picks up to two softkeys, a tooltip text and a music track for the new state. States
	 * not listed get no softkeys, no tooltip and no music change.
	 */
	public final void setState(int state) {
		super.state = state; 
		int[] softkeys = {-1, -1};
		int keyIndex = 0; 
		super.flashTimer += 2;		
		super.tooltip = null;
		int text = -1, track = -1;
		super.paused = false;
		super.scrollRight = super.scrollLeft = 0;
		switch (super.state) {
			default: break;
			case 0:
				if (actionPending) track = 1;
				softkeys[0] = 3;
				break;
			case 1:
				if (actionPending) track = 1; 	
				// The extra softkey 0 appears only when an interaction is in progress and the
				// selected slot holds an item. Otherwise softkey 2 is the only one.
				if (dialogue != null && getSlotItem(super.selectedSlot) >= 0) {softkeys[keyIndex++] = 0;}
				softkeys[keyIndex] = 2;
				break;
			case 3:
			case 4:
				if (actionPending) track = 1; 
				softkeys[0] = 1;
				break;
			case 10:
				super.paused = true;
				softkeys[0] = 3;
				break;
			case 30:
				if (!finished) {track = 2; softkeys[0] = 1; softkeys[1] = 5;}
				break; 
			case 31:
				if (!finished) softkeys[0] = 1;
				break;			
			case 70:
				text = 13;
				softkeys[0] = 2;
				break;
			case 71:
				text = 14; shiftChoice(0);
				softkeys[0] = 2;
				break;
			case 72:
				text = 38; shiftChoice(0);
				if (unlocked[puzzleIndex]) {softkeys[keyIndex++] = 0;}
				softkeys[keyIndex] = 2;
				break;				
			case 80:
				if (super.showBackdrop) track = 0;
				// No break follows, so state 80 also takes its tooltip from menuKind, just as
				// state 81 does.
				softkeys[0] = 0; if (hasSubMenu) softkeys[1] = 2;
			case 81:
				text = GameScreen.STATE_INDICES[menuKind];
				break;
			case 82:
				text = pageTitleIds[pageId];
				if (!inGame) track = 0;
				softkeys[0] = 2; 
				break;
		}
		// Track 1 stands for "play music", and a running countdown replaces it with track 3.
		if (track == 1) if (super.countdownRunning) track = 3;
		if (track >= 0) {playTrack(track, 0);}
		if (text >= 0) super.tooltip = super.menuStrings[text];
		setSoftkeys(softkeys);
		refresh();
		elapsedTime = 0;
	}	

	
	/**
	 * Room data sits in "/lvs.bin" at currentRoom << 3 blocks from the start, so room 5 skips 40
	 * blocks. Any load error is dropped.
	 */
	private void reloadMap() {
		int index = 20; 
		while (--index >= 0) super.secondarySlots[index] = -1;
		try {
			loadData("/lvs.bin");
			skipBlocks(super.currentRoom << 3);
			this.mapView.loadLevel(this, this.camera, super.floor, super.previousRoom, super.lastAction, super.skipAllowed);
			finishLoad();		   
		} catch (Exception ex) {}
	}
	
	/**
	 * Runs the current step of the actor's script. It returns when a step waits on the player.
	 * Otherwise, when refresh is set, onTextDone moves to the next step.
	 */
	private void processDialogue() {
		if (this.dialogue == null) return;
		boolean refresh = this.needsRefresh;
		succeeded = true;
		this.needsRefresh = false;
		this.pendingFallback = false;
		// Two values are read from the script: the step kind from peekTimeline and its argument
		// from peekScript(1).
		int kind = this.dialogue.peekTimeline(), arg = this.dialogue.peekScript(1);
		switch (kind) {
			default: break; 
			// Kind 0 gives an item to the player. For an actor of kind 7, the actor itself is
			// taken and removed from the room. Otherwise the argument item is given, or text 15 is
			// shown if the player already holds it.
			case 0: {
				int target;
				if (this.dialogue.kind == 7) 
				{
					target = this.dialogue.actorIndex;
					this.dialogue.markDead();
				} else 
					{
						if (this.hasItem(arg))
						{
							showMiscText(15); 
							break;
						}
						target = arg;
					}
				addActor(target, true); 
				showItemEntry(13, target);
				break;
			}
			case 1:
			case 2:
			case 7: {
				// For actor 154, the actor's param is added to the event number. A negative result
				// starts no event and just moves on.
				if (this.dialogue.actorIndex == 154) arg += this.dialogue.param;
				if (arg < 0) {refresh = true; break;}				
				startEvent(this.dialogue.actorIndex, arg);
				hero.setAnimation(7);
				break;
			}						
			case 3:		refresh = this.dialogue.activate(); break;						
			case 4:
			case 5:
			case 6: {
				// Kinds 4 to 6 open the inventory so the player can hand over an item. With no
				// items at all, they show text 16 and fail instead.
				if (!hasItem(-1)) {
					showMiscText(16);
					succeeded = false;
					break;
				}
				// If the focused target changed, the fallback event from peekScript(3) runs
				// instead. pendingFallback makes onTextDone run the next step even though the step
				// failed.
				if (!Sprite2.isFocusUnchanged()) {
					int fallbackArg = this.dialogue.peekScript(3);
					startEvent(this.dialogue.actorIndex, fallbackArg);										
					succeeded = false;
					pendingFallback = true;
					break;
				}
				if (kind == 6) footnote = super.miscStrings[23]; else footnote = super.miscStrings[22];
				showInventory();
				break;
			}
			case 8:	addActor(arg, false);	showItemEntry(14, arg);	break;
			case 10:
				this.dialogue.startVanish(arg);			
				refresh = true;
				break;
			case 11: this.dialogue.markDead(); refresh = true; break;
			case 12:	this.dialogue.startOverlay(arg);	refresh = true;	break;
			case 13:	this.dialogue.stopOverlay(arg);	refresh = true;	break;
			case 14:
				toggleCounter(arg);
				refresh = true;
				break;
			// Tests counter arg against peekScript(2). On a match the script goes on. Otherwise it
			// runs the fallback event and rewinds, so the same test is made again next time.
			case 15: {
				boolean matched = getCounter(arg) == this.dialogue.peekScript(2);
				if (matched) {refresh = true; break;}
				int fallbackArg = this.dialogue.peekScript(3);
				startEvent(this.dialogue.actorIndex, fallbackArg);
				this.dialogue.rewindScript();
				succeeded = false;
				break;
			}
			case 16:	setFlag(arg); setState(2); break;
			case 17:	hero.playAction(arg); setState(2); break;							
			case 18: sceneStep = 3; startSlide(arg, 4); break;								
			case 19: loadCartoon(arg); break;
			case 20: {
				int param = this.dialogue.headerByte(11);				
				switch (this.dialogue.actorIndex) {
					default: break;
					// Moves every held item into savedSlots and empties all 20 slots, except that
					// item 74 is kept in slot 0. It then changes two counters and moves to room
					// 33.
					case 5: {
						boolean found = false;
						for (int slot = 0; slot < 20; slot++) {
							int item;
							if ((item = primarySlots[slot]) == 74) {found = true; item = -1;}
							primarySlots[slot] = -1; 
							savedSlots[slot] = item;
						}
						if (found) primarySlots[0] = 74;
						setFlagValue(param, -1);
						toggleCounter(1);
						toggleCounter(3);
						// With currentRoom at -1, enterScreen records -1 as the previous room, so
						// startTurn slides in with direction 4.
						currentRoom = -1;
						enterScreen(33, -1, -1, false);
						break;
					}
					// Starts the countdown from countdownStart and lets the script go on.
					case 59: System.arraycopy(countdownStart, 0, countdown, 0, 4);
							 countdownRunning = true;
							 onTextDone();
							 break;
					case 73: {
						// refill cleared slots from the saved items
						int next = 0;
						for (int slot = 0; slot < 20; slot++) {
							int item;
							// Items that are in Sprite2.collectorPhotos are removed first. The
							// emptied slots are then filled in order from savedSlots, and next
							// never goes backwards, so each saved item is used at most once.
							if (Sprite2.contains(item = primarySlots[slot], Sprite2.collectorPhotos)) {primarySlots[slot] = -1; item = -1;}
							if (item < 0) {
								for (; next < 20; next++) {
									if (savedSlots[next] >= 0) {primarySlots[slot] = savedSlots[next++]; break;}
								}
							}
						}
						onTextDone();
						break;
					}
					case 154: showMiscText(19); break;
				}
				break; }
			case 21: super.lifeCount++; showMiscText(17); break;
			case 22:  progressB++; refresh = true;	break;
			case 23: this.dialogue.setFloorLayer(false, true); refresh = true; break;
			case 24: gotoStage(arg); break;							
			case 25: this.needsRefresh = true; refresh = true; break;
			case 26: this.dialogue.rewindScript(); succeeded = false; refresh = true; break;
			// When counter arg is positive, the script jumps ahead by peekScript(2) and the new
			// step runs at once. Otherwise the script simply goes on.
			case 27: 
				if (hasCounter(arg)) {
					int fallbackArg = this.dialogue.peekScript(2);
					this.dialogue.advanceScript(fallbackArg);				
					processDialogue();
				} else refresh = true;
				break;				
			// Rewinds the script and then advances it by arg - 1, which lands on a fixed step.
			case 28:
				this.dialogue.rewindScript();
				this.dialogue.advanceScript(arg - 1);
				refresh = true;
				break;
		}
		// Each step that completes at once ends here, and onTextDone may run the next one.
		if (refresh) onTextDone();
	}


	/**
	 * A failure in selectFrame is dropped, so the puzzle still starts with its init settings.
	 */
	public final void startPuzzle(int index, boolean flag) {
		try {SlidingPuzzle.selectFrame(index);} catch (Exception ex) {}
		SlidingPuzzle.init(index, flag);
		puzzleOpen = true;
		setState(10);
	}
	
	/**
	 * In advanced mode the result is handed back to the script as success or failure and also sets
	 * whether that level is unlocked. Otherwise a solved puzzle keeps the higher of the new and
	 * the stored record, and the puzzle list is shown.
	 */
	public final void finishPuzzle(boolean ok) {
		puzzleOpen = false;
		SlidingPuzzle.release();
		if (SlidingPuzzle.advanced) {this.succeeded = ok; onTextDone(); super.unlocked[SlidingPuzzle.mode] = ok; return;}
		int value;
		// The record is written only when ok is true, so computeValue is only called for a solved
		// puzzle.
		if (ok && (value = SlidingPuzzle.computeValue()) >= super.puzzleRecords[SlidingPuzzle.mode]) super.puzzleRecords[SlidingPuzzle.mode] = value;
		setState(72);
	}
	

	public final int getRecord(int index) {return super.puzzleRecords[index];}

	/**
	 * Returns variant 3 only while counter 1 is positive, and -1 otherwise.
	 */
	public final int pickVariant() {if (hasCounter(1)) return 3; return -1;}

	public final int getFlagValue(int index) {return flagValues[index]; }
	/**
	 * A negative flag value is never overwritten, so -1 works as a permanent mark.
	 */
	public final void setFlagValue(int index, int value) {if (flagValues[index] >= 0) flagValues[index] = value;  }
	/**
	 * Two indexes are virtual: 100 reads lifeCount, and 101 reads 1 while a countdown runs and 0
	 * otherwise. All other indexes read the counters array.
	 */
	public final int getCounter(int index) {if (index == 100) return super.lifeCount; if (index == 101) if  (super.countdownRunning) return 1; else return 0; return counters[index];}
	public final boolean hasCounter(int index) {if (getCounter(index) > 0) return true; return false;}
	public final void setCounter(int index, int value) {counters[index] = value;}
	public final int incrementCounter(int index) {int next = counters[8] + 1; counters[8] = next; return next;}
	/**
	 * Flips between 0 and 1 and returns true when the new value is 1. For example, 0 becomes 1 and
	 * returns true.
	 */
	public final boolean toggleCounter(int index) {int value = 1 - this.counters[index]; counters[index] = value; if (value > 0) return true; return false; }
	/**
	 * These three methods act only on the flag word of the current room.
	 */
	public final boolean isFlagSet(int flag) {if ((seenFlags[super.currentRoom] & flag) != 0) return true; return false;} 
	public final void setFlag(int flag) {seenFlags[super.currentRoom] |= flag;}
	public final void clearEvent(int flag) {seenFlags[super.currentRoom] &= ~flag;}
	
	public final void lockControls() {setState(2);} 
	
	public final void giveSelectedItem() {int kind = dialogue.peekTimeline(), item = getSlotItem(super.selectedSlot);	dialogue.receiveItem(kind, item);}

	public final void gotoStage(int delay) {this.delayTimer = delay; setState(2);}
	
	public final boolean hasDialogue() {if (dialogue != null) return true; return false;}
	
	/**
	 * Closes a text or interaction and returns to play, or to the puzzle while it is open. After a
	 * failure the script stops, unless a fallback is pending. After a success it goes on only if
	 * the next timeline kind is 7 or above.
	 */
	public final void onTextDone() {
		if (puzzleOpen) {setState(10); return;}
		setState(0);
		if (dialogue == null) return;
		dialogue.finishInteraction(succeeded);
		boolean process = false; int check;
		if (pendingFallback) {check = 1; process = true;} 
		else if (succeeded) {check = dialogue.peekTimeline() >= 7 ? 1 : 0; process = check != 0;}
		if (process) {processDialogue(); return;}
		dialogue = null;
		hero.setAnimation(0);
		// When the interaction raised the number of goals met, text 18 is shown.
		if (countGoals() > goalsAtStart) showMiscText(18);
	}
	
	/**
	 * After the map is painted, the clip is set back to the full canvas for whatever is drawn
	 * next.
	 */
	public final void drawRoom(Graphics graphics) {
		graphics.translate(0, 0);
		mapView.paint(graphics);
		graphics.translate(0, 0);
		graphics.setClip(0, 0, width, height);
	}
	
	/**
	 * slot selects within a page's list in pageTextIds. For example, page 0 has three texts,
	 * chosen by the selected row of menu 3.
	 */
	private void showTextPage(int index, int slot) {showTitledText(index, super.miscStrings[pageTextIds[index][slot]]);}
	
	/**
	 * Builds the visible lines of a menu, leaving out hidden entries. Outside the cheat and
	 * language menus, the lines are the menuStrings objects themselves, which lets handlePress
	 * identify a choice by reference. When flag is false, enterStage is also called.
	 */
	private void buildMenu(int menu, boolean flag) {
		hasSubMenu = false;
		int[] items = null; 
		if (menu == 10) {
			if (langNames != null && langNames.length > 1) items = new int[langNames.length];
		} else items = menuItemTable[menu];		
		String[] lines = new String[items.length];
		// On opening, the cheat menu's room entry starts at the current room and its item entry
		// moves to the next free actor.
		if (menu == 9) {
			cheatValues[1] = super.currentRoom;
			cheatValues[2] = findFreeIndex(cheatValues[2], 1);
		}
		String name;
		int count = 0; for (int idx = 0; idx < items.length; idx++) {
			int item = items[idx];			
			String text = null;
			if (menu == 9) {
				name = super.menuStrings[item];
				if (idx == 2) text = BaseCanvas.replace(name, "%n%", getItemName(cheatValues[idx])); 
				else text = BaseCanvas.replace(name, "%n%", cheatValues[idx]);
				if (idx == 3) text = BaseCanvas.replace(text, "%b%", counters[cheatValues[idx]]);
			} else if (menu == 10) {
				text = this.langNames[idx];
			} else {
				boolean visible = true; switch (item) {
					default: break;
					case 20: if (langNames != null && langNames.length > 1) visible = true; else visible = false; break;
					case 7: if (!showExtras) visible = false; break;
					case 39: if (!hasCatalogUrl) visible = false; break;
					case 12: if (!(showExtras && inGame)) visible = false; break;
					case 26:visible = false; break;
					// Outside menu 6, entry 24 shows text 23 whenever sound is on. Entry 26 is
					// always hidden.
					case 24:if (menu != 6)
							if (soundSetting > 0) item = 23; break;
				}
				if (!visible) continue;
			}
			if (text == null) text = super.menuStrings[item];
			lines[count++] = text;
		}		
		String[] trimmed = new String[count];
		System.arraycopy(lines, 0, trimmed, 0, count);
		// Only these menu kinds get a back softkey in state 80.
		this.hasSubMenu = menu == 2 || menu == 4 || menu == 3 || menu == 5 || menu == 9; 
		showMenu(menu, trimmed);
		if (!flag) enterStage();		
	}
	
	/**
	 * Walks the actor indexes by step, wrapping around, and returns the first one whose script
	 * byte 0 is 7, that is not held, and whose flag slot is not -1.
	 */
	private int findFreeIndex(int index, int step) {
		while (true) {
			// wrap around the 155 actor kinds
			if (index < 0) index = 154; else if (index >= 155) index = 0;
			if (Sprite2.readScriptByte(index, 0) == 7) {if (!hasItem(index)) {int scriptSlot = Sprite2.getScriptSlot(index); 
				if (flagValues[scriptSlot] != -1) return index;}			}
			index +=  step;
		}
	}	
	
	/**
	 * Handles menu events. Events 2 and 3 change the value of the highlighted cheat entry and
	 * relabel it. Event 4 acts on the chosen item of the current menuKind. Event 5 goes back one
	 * menu level. Event 8 leaves a text page, and event 9 turns on the extra menu items.
	 */
	public final void handlePress(int event, int selectedIndex) {
		String text = null;
		switch(event) {
			default: break;
			case 0: case 1: shakeTimer = 2; break;
			case 2: if (menuKind == 9) {
				int value = --cheatValues[cursorIndex];
				String name = super.menuStrings[menuItemTable[9][cursorIndex]];
				// The item entry skips to the next free actor below or above. Other entries stop
				// at 0 when lowered, and at the counter count or maxIndexes when raised.
				if (cursorIndex == 2) {value = findFreeIndex(value, -1);	text = BaseCanvas.replace(name, "%n%", getItemName(value));}
				else if (cursorIndex == 3) {if (value < 0) value = 0; text = BaseCanvas.replace(BaseCanvas.replace(name, "%n%", value), "%b%", counters[value]);}
				else {if (value < 0) value = 0; text = BaseCanvas.replace(name, "%n%", value);} 
				cheatValues[cursorIndex] = value;
			} break;
			case 3: if (menuKind == 9) {
				int value = ++cheatValues[cursorIndex];
				String name = super.menuStrings[menuItemTable[9][cursorIndex]];
				if (cursorIndex == 2) {value = findFreeIndex(value, 1); text = BaseCanvas.replace(name, "%n%", getItemName(value));} 
				else if (cursorIndex == 3) {if (value >= counters.length) value--; text = BaseCanvas.replace(BaseCanvas.replace(name, "%n%", value), "%b%", counters[value]);}
				else {if (value >= maxIndexes[cursorIndex]) value--; text = BaseCanvas.replace(name, "%n%", value);} cheatValues[cursorIndex] = value;} break;
			case 4: {
				clearMenu();
				String name = menuItems[selectedIndex];
				// The chosen line is matched against menuStrings by reference, which works because
				// buildMenu stored those same objects. The language menu keeps idx 0 and uses
				// selectedIndex instead.
				int idx = 0; if (menuKind != 10) {
					idx = super.menuStrings.length;
					while (--idx >= 0) {
						if (name == super.menuStrings[idx]) break;
					}
				}
				switch (menuKind) {
					default: break;
					case 0:
						switch (idx) {default: break;
							case 2: {
								stop();
								// With nothing visited, the opening cutscene plays. After a
								// countdown, or from room 72 or above, play restarts in room 64:
								// its bit 4 is cleared, two actors' flags are set to 0, actor 28
								// is given, and the countdown stops.
								final boolean noProgress = roomsVisited == 0;
								if (inGame) {prepareScreen(); break;}
								if (noProgress) {loadCutscene(0); break;}
								if (super.countdownRunning || super.currentRoom >= 72) {	
									super.previousRoom = -1; currentRoom = 64;
									confirmed = false;
									seenFlags[currentRoom] &= ~4;
									setFlagValue(Sprite2.getScriptSlot(59), 0);
									setFlagValue(Sprite2.getScriptSlot(102), 0);
									addActor(28, false);
									countdownRunning = false;
								} 
								reloadMap(); startTurn();												
								break;
							}
							case 3: buildMenu(2, false); break;
							case 4: buildMenu(3, false); break;
							case 5: showTextPage(1, 0);	break;
							case 6: buildMenu(4, false); break;
							case 7: buildMenu(9, false); break;
							case 8: buildMenu(7, false); break;
							case 39: try {midlet.platformRequest(catalogUrl); stopLoop();} catch (Exception ex) {} break;
						}
						break;
					case 1:
						switch (idx) {default: break;
								case 9: setState(10); break;
								case 10: showTextPage(3, SlidingPuzzle.mode); break;
								case 11: finishPuzzle(false); break;
								case 12: finishPuzzle(true); break;
							}
						break;
					case 2:
						switch (idx) {default: break;
								case 13: showStatistics(); break;
								case 14: awardIndex = 0; setState(71); break;
								case 15: puzzleIndex = 0; setState(72); break;
							}
						break;
					case 3: showTextPage(0, selectedIndex); break;
					case 4: 
						switch (idx) {default: break;
							case 19: buildMenu(5, false); break;
							case 20: buildMenu(10, false); break;
							case 21: buildMenu(8, false); break;
							case 22: showTextPage(2, 0);	break;
						}
						break;
					case 5:
						switch (idx) {default: break;
							// soundSetting switches between 33 and 0. The sound menu is then
							// rebuilt in place, and the cursor stays on the same row.
							case 23: case 24: soundSetting = 33 - soundSetting;
								if (soundSetting == 0)  soundOff(); else soundOn(); break;
							case 25: case 26: vibration = !vibration; break;
						}
						buildMenu(5, true);
						cursorIndex = selectedIndex;
						break;				
					case 6:
						switch (idx) {default: break;
							case 23: soundSetting = 33; break;
							case 24: soundSetting = 0; break;
						}
						setState(92);						
						break;				
					case 7:
						switch (idx) {default: break;
							case 0: stopLoop(); break;
							case 1: buildMenu(0, false); focusMenuItem(8); break;
						}
						break;
					case 8:
						switch (idx) {default: break;
							case 0: resetState(false); buildMenu(0, false); break;
							case 1: buildMenu(4, false); focusMenuItem(21); break;
						} 
						break;
					case 9: {
						// Cheat actions use the entry's current value: play track value, jump to
						// room value, give actor value, toggle counter value, or fill progress to
						// the maximum.
						int value = cheatValues[selectedIndex];
						switch (selectedIndex) {
							default: break;
							case 0:
								playTrack(value, 1);
								inputMode = 1;
								break;
							case 1:
								previousRoom = -1;
								confirmed = false;
								currentRoom = value;
								skipAllowed = true;
								reloadMap();
								startTurn();
								break;
							case 2: {
								addActor(value, false);
								int next;
								cheatValues[selectedIndex] = next = findFreeIndex(value, 1);
								text = BaseCanvas.replace(super.menuStrings[29], "%n%", getItemName(next));
								inputMode = 1;
								break;
							}
							case 3: {
								toggleCounter(value);
								int count = getCounter(value);
								text = BaseCanvas.replace(BaseCanvas.replace(super.menuStrings[30], "%n%", value), "%b%", count);
								inputMode = 1;
								break;
							}
							case 4:
								resetState(true);
								buildMenu(0, false);
								break;
						} break;
					}
					case 10:
						// The choice is saved at once. If loading is finished, the strings are
						// reloaded in the new language. Otherwise state 92 resumes the loading
						// steps.
						localePrefix = localeNames[selectedIndex];		
						selectedLang = selectedIndex;				
						persistState();		
						if (showBackdrop) {
							try {loadStrings();} catch (Exception ex) {}
							buildMenu(4, false);
							break;
						}
						setState(92);
						break;
				}
				break;
			}
			case 5: {
				String tip = super.tooltip;
				// The tooltip is read before the rebuild because buildMenu clears it. It then
				// serves to highlight the menu entry that was left.
				if (menuKind == 5) buildMenu(4, false); else buildMenu(0, false);
				selectItem(tip);
				break;
			}
			case 6: case 7: shakeTimer = 2; break;
			// Returns from a text page to the menu that opened it and highlights the matching
			// entry.
			case 8: clearMenu(); switch (pageId) {default: break;
				case 0: buildMenu(3, false); break;
				case 1: buildMenu(0, false); focusMenuItem(5); break;
				case 2: buildMenu(4, false); focusMenuItem(22); break;
				case 3: buildMenu(1, false); focusMenuItem(10); break;
			}
			break;
			case 9: showExtras = true; buildMenu(0, false); break;
		} 
		if (text != null) {menuItems[cursorIndex] = text; shakeTimer = 2;}
	}
	
	private void focusMenuItem(int index) {selectItem(super.menuStrings[index]);}

	/**
	 * Softkey 0 starts an interaction in play, offers the selected item in inventory, or starts
	 * the chosen puzzle level. Softkey 1 advances text, 2 goes back, 3 opens the pause or puzzle
	 * menu, 4 opens the inventory, and 5 skips part of a cutscene.
	 */
	public final void onSoftKey(int key) {switch (key) {
		default: break;
		case 0:
			if (state == 0) {
				dialogue = Sprite2.getInteractTarget();
				goalsAtStart = countGoals();
				processDialogue();
				return;
			}
			if (state == 1) {
				int item = getSlotItem(super.selectedSlot);
				boolean matched = dialogue.acceptsItem(item);
				if (matched) {
					// When the hero's direction is 0, the item is given through animation 8.
					// Otherwise the actor receives it at once.
					if (hero.direction == 0) {hero.setAnimation(8); setState(2);}
					else {int kind = dialogue.peekTimeline(); dialogue.receiveItem(kind, item);}
				} else {succeeded = false; dialogue.showItemDialogue(item);}
				footnote = currentRoom < roomNames.length ? roomNames[currentRoom] : null;
				return;
			}
			if (state == 72) {
				startPuzzle(puzzleIndex, false); 
				setState(10);
				return;
			}
			break;
		case 1:
			if (state == 3) {onTextDone(); return;}
			if (state != 4 && state != 30 && state != 31) break;
			advanceText();
			return;
		case 2:
			if (state == 1) {
				if (dialogue == null) {setState(0);} 
				else {succeeded = false; onTextDone();}
				footnote = currentRoom < roomNames.length ? roomNames[currentRoom] : null;
				return;
			}
			if (state == 72) {buildMenu(2, false); focusMenuItem(15); return;}
			if (state == 71) {buildMenu(2, false); focusMenuItem(14); return;}
			if (state == 70) {buildMenu(2, false); return;}
			break;
		case 3: 
			if (state == 0) {	
				stop();
				buildMenu(0, false);
				return;
			}
			if (state == 10) {buildMenu(1, false); return;}
			break;
		case 4: showInventory();	return;
		case 5:  skipCutscenePart(); break;			
	}}
   
	/**
	 * Reads the fields in exactly the order persistState writes them, with arrays in descending
	 * index order. Any read error returns false, and the fields read before the error keep their
	 * loaded values.
	 */
	private boolean restoreState() {
		boolean ok = false;	byte[] data;
		if ((data = BaseCanvas.loadBytes(0)) != null) {
			ByteArrayInputStream stream = new ByteArrayInputStream(data);
			DataInputStream stream1 = new DataInputStream(stream);
			try {
				super.floor = stream1.readInt();
				super.currentRoom = stream1.readInt();
				super.previousRoom = stream1.readInt();
				super.lastAction = stream1.readInt();
				super.confirmed = stream1.readBoolean();
				super.lifeCount = stream1.readInt();
				super.starCount = stream1.readInt();
				roomsVisited = stream1.readInt();
				progressB = stream1.readInt(); 
				int seenIndex = 72;				while(--seenIndex >= 0) seenFlags[seenIndex] = stream1.readInt();
				int flagIndex = 112;			while(--flagIndex >= 0) flagValues[flagIndex] = stream1.readInt();
				// Each slot holds a pair of values: the primary item, then the saved item.
				int slotIndex = 20;				while(--slotIndex >= 0) {super.primarySlots[slotIndex] = stream1.readInt(); savedSlots[slotIndex] = stream1.readInt();}
				int counterIndex = 24;			while(--counterIndex >= 0) counters[counterIndex] = stream1.readInt(); 
				int levelIndex = 3;				while(--levelIndex >= 0) {super.unlocked[levelIndex] = stream1.readBoolean(); super.puzzleRecords[levelIndex] = stream1.readInt();}
				int partyIndex = 3;				while(--partyIndex >= 0) super.playTime[partyIndex] = stream1.readInt();
				super.countdownRunning = stream1.readBoolean();
				soundSetting = stream1.readInt();
				vibration = stream1.readBoolean();
				selectedLang = stream1.readInt();
				ok = true;
			} catch (Exception ex) {}
		}
		return ok;
	}

	/**
	 * Writes progress and settings as one record in slot 0. Any change to the order or count of
	 * fields has to be made in restoreState as well, or older records will read wrongly.
	 */
	private boolean persistState() {
		if (saveDisabled) return false;
		byte[] data = null;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream stream1 = new DataOutputStream(stream);
		try {
			stream1.writeInt(super.floor);
			stream1.writeInt(super.currentRoom);
			stream1.writeInt(super.previousRoom);
			stream1.writeInt(super.lastAction);
			stream1.writeBoolean(super.confirmed);
			stream1.writeInt(super.lifeCount);
			stream1.writeInt(super.starCount);
			stream1.writeInt(roomsVisited);
			stream1.writeInt(progressB); 
			int seenIndex = 72;	while(--seenIndex >= 0) stream1.writeInt(seenFlags[seenIndex]);
			int flagIndex = 112; while(--flagIndex >= 0) stream1.writeInt(flagValues[flagIndex]);
			int slotIndex = 20;  while(--slotIndex >= 0) {stream1.writeInt(super.primarySlots[slotIndex]); stream1.writeInt(savedSlots[slotIndex]);}
			int counterIndex = 24;  while(--counterIndex >= 0) stream1.writeInt(counters[counterIndex]); 
			int levelIndex = 3;		while(--levelIndex >= 0) {stream1.writeBoolean(super.unlocked[levelIndex]); stream1.writeInt(super.puzzleRecords[levelIndex]);}
			int partyIndex = 3; 	while(--partyIndex >= 0) stream1.writeInt(super.playTime[partyIndex]);
			stream1.writeBoolean(super.countdownRunning);
			stream1.writeInt(soundSetting);
			stream1.writeBoolean(vibration);
			stream1.writeInt(selectedLang);
			data = stream.toByteArray();
			stream1.close();
		} catch (Exception ex) {}
		return BaseCanvas.saveBytes(0, data);
	}
}
