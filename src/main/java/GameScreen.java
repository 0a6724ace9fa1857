/*
 * Runs the in-game screen of the game: it loads the player and UI assets, enters scenes, paints
 * the map, sprites and HUD each frame, and turns key and touch input into player actions or menu
 * moves. Each frame paintAll calls paintScene, which branches on the static screenState (0 is live
 * play, other values are menu, panel, result and popup screens), counts down per-frame timers,
 * then checks for region-triggered scene changes and queued actions. init must run before
 * refreshScene, which places the player, plays the next cutscene script in the scriptStep chain
 * and starts a fade-in; while a fade runs, input is ignored. Progress, counters and purchase flags
 * go through SaveStore records, and each writer and its matching reader must keep the same field
 * order.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.asset.SaveStore;
import app.ui.GraphicsUtil;
import app.ui2.SkinFrame;
import app.image.ImageLoader;
import app.image.SpriteManager;
import app.image.TileMap;

/**
 * Holds all per-session game state as plain fields. The MainCanvas passed to the constructor
 * supplies the player, enemy, item, effect and marker groups, the script handler and the shared
 * text renderer that almost every method reaches through canvas.
 */
public class GameScreen{
	static final byte MARGIN = 30, PAD = 15;

	static final int[] COLORS = { 0xffffff, 0xff0000, 0x0000ff, 0xffff00 };

	static final byte ROW_START = 0, COL_START = 0, ROW_LIMIT = 30, COL_LIMIT = 30, SLOT_LIMIT = 30, STEP_LIMIT = 30;

	static final String SAVE_TAG = "jmd";

	static final byte KIND_MAX = 3;

	static final boolean
		SOUND_DEFAULT = true, AUTO_SAVE = true, DEBUG_MODE = false, SHOW_HINTS = true, USE_CACHE = true;

	static final byte LINE_HEIGHT = 12, LINE_GAP = 12;

	static final boolean TRIAL_MODE = false;

	static final String ZERO_CODE = "000", TITLE = "绝命岛", DATA_FILE = "/jmd.dat";

	public static final String DEVICE_MODEL = "N73", GAME_CODE = "jmd";

	public static final boolean DEBUG = false;
	
	public static final byte SAVE_SLOTS = 20, COMBO_MAX = 5,
	MODE_0 = 0, MODE_1 = 1, MODE_2 = 2, MODE_3 = 3, MODE_4 = 4, SUB_0 = 0, SUB_1 = 1, SUB_2 =2,
	SUB_3 = 0, SUB_4 = 1, SUB_5 = 2, SUB_6 = 3, SUB_7 = 4;
	public static boolean active;
	SkinFrame skin;
	GameScreen2 game2;
	/**
	 * Static and shared by every instance. 0 (PHASE_0) is live play; 1 is the menu opened from
	 * play, 2 paged help text, 3 the sound toggle, 11 the return-to-main-menu confirmation; 4 is
	 * the tabbed character panel; 6 a message screen that only soft-right leaves; 7 the result
	 * tally; 8 an achievement popup; 9 the screen painted by paintUnlock; 10 the offer screen
	 * chosen by payIndex. menuCursor is also static, so the menu reopens on its last choice.
	 */
	static byte screenState, prevState, menuCursor;
	Image[] images;
	/**
	 * A ring of 20 floating numbers, one row each: [0] x, [1] y, [2] signed value, [3] remaining
	 * paints, [4] printed length. A row is drawn only while both [0] and [1] are nonzero, and
	 * zeroing them is how a spent row is freed.
	 */
	int[][] damageTexts;
	byte damageTextIndex;
	int score, kills, achievementLevel, bonus, deaths;
	/**
	 * Incremented once per painted play frame; paintStats divides it by 15 to get seconds.
	 */
	long elapsedTicks;
	/**
	 * combo is cleared when comboTimer runs out; subState is the character-panel tab (0..3),
	 * negated while the cursor is inside that tab's list, and subIndex is the cursor in that list;
	 * frame counts every paintScene call and its parity drives the one-pixel bob of arrows and
	 * icons.
	 */
	int combo, comboTimer, bannerTimer, bannerKind, subState, subIndex, frame;
	/**
	 * firstDraw and scrollTicks belong to the single shared canvas.textRenderer, so only one
	 * auto-scrolling text block can be live at a time; resetTimer clears both before new text is
	 * shown.
	 */
	boolean firstDraw;
	int scrollTicks;
	public byte sceneId, subScene, regionType;
	/**
	 * Cutscene progress counter: refreshScene plays a scene's script only when scriptStep has the
	 * value the previous cutscene left, then advances it, so each cutscene plays once and in
	 * order. It is stored by saveGame.
	 */
	byte scriptStep;
	/**
	 * When true, paintScene draws every visible group member directly instead of going through the
	 * layer painter.
	 */
	boolean suspended;
	//item buffs
	byte attackBoost;
	/**
	 * Each boost keeps its strength in the byte and its remaining ticks in the short; addBadge
	 * sets the timer to 450, and paintHud counts it down only during play.
	 */
	short attackBoostTimer;
	byte criticalBoost;
	short criticalBoostTimer;
	byte defenceBoost;
	short defenceBoostTimer;
	byte speedBoost;
	short speedBoostTimer;
	//item text
	int itemTextKind;
	/**
	 * Floating pickup text: kind selects the string, position is in map coordinates, and the timer
	 * runs 15 paints.
	 */
	short itemTextX, itemTextY, itemTextTimer;
	/**
	 * fadeStep is the strip width and fadeOffset the frame counter; fadeIn counts 32 down to 0 and
	 * fadeOut 0 up to 32.
	 */
	byte fadeStep, fadeOffset;
	boolean fadingIn, fadingOut;
	/**
	 * Set when the result tally is confirmed and consumed by checkQueuedAction at the end of the
	 * next paintScene.
	 */
	boolean actionQueued;
	/**
	 * entryRegion is the region type the scene was entered through, or -1 at a chapter start, and
	 * keeps that region from firing checkSceneTrigger; maxLevel is the highest player level ever
	 * seen, which the level achievements test.
	 */
	byte entryRegion, maxLevel;
	/**
	 * Lifetime counters kept across scenes and stored by saveGame; the four rating counters grow
	 * by at most one per scene entry through paintStats.
	 */
	int totalKills, type1Kills, type2Kills, type3Kills, type4Kills, cRatings, bRatings, aRatings, sRatings;
	boolean achieved0, achieved1, achieved2, achieved3, achieved4, achieved5, achieved6, achieved7, achieved8, achieved9, achieved10, achieved11, achieved12, achieved13, achieved14, achieved15, achieved16, achieved17, achieved18; 
	/**
	 * Reset to true by refreshScene and cleared by paintStats the first time it counts a rating,
	 * so a tally repainted every frame adds only one rating.
	 */
	boolean ratingUncounted;
	/**
	 * achIndex selects the achievement shown in state 8 and achStep the page (0 title, 1 and 2
	 * text pages).
	 */
	byte achIndex, achStep;
	/**
	 * Copy of the last position written by saveGame(true) or read by loadState; saveGame(false)
	 * writes this copy so the resume point does not move.
	 */
	byte savedScene, savedSubScene, savedRegion, savedScriptStep;
	//tips
	boolean tipActive;
	byte tipKind;
	/**
	 * tipTimer and tipOffset are per-kind animation counters that paintTip interprets differently
	 * for each tipKind.
	 */
	int tipTimer, tipOffset;
	/**
	 * facingLeft is set when the player is placed and decides which side tip kind 3 spawns its
	 * item on.
	 */
	boolean facingLeft, hintVisible;
	int hintTimer;
	boolean enemyBarVisible;
	byte enemyBarUnit;
	int enemyBarTicks;
	boolean popupVisible;
	/**
	 * popupLen is the printed length of the value, sign included, and popupOffset moves the number
	 * 4 pixels up and right per paint.
	 */
	int popupValue, popupLen, popupOffset;
	boolean firstTip;
	/**
	 * Flags 0 to 6 gate features and offers; they are read and written as a block by loadPayState
	 * and savePayState.
	 */
	boolean purchased0, purchased1, purchased2, purchased3, purchased4, purchased5, purchased6;
	/**
	 * Counts down once per play frame; while nonzero enemies are held frozen and the player
	 * blinks.
	 */
	short freezeTimer;
	boolean flashOn;
	int flashTimer;
	/**
	 * Which of the four offers state 10 shows (0..3); the offer screen's confirm calls onEnter
	 * with payIndex + 1.
	 */
	int payIndex;
	/**
	 * checkUnlocks sets these when it shows an offer and saves them, so each of the four offers is
	 * prompted at most once.
	 */
	boolean purchased7, purchased8, purchased9, purchased10;
	MainCanvas canvas;
	static byte lastTab = 0;
	private int paintCount = 0;
	
	/**
	 * Names for screenState values 0 to 3; the other screen states are used as bare numbers
	 * throughout.
	 */
	static final byte PHASE_0 = 0, PHASE_1 = 1, PHASE_2 = 2, PHASE_3 = 3;
	
	public void onHide()
	{ 
		
	}
	
	public void onShow()
	{
		
	}
	
	public void init(){
		
		// The hero sprite is loaded before the player entry is inserted, and advanceLoader is
		// called between steps to move the loading progress on.
		SpriteManager.loadCharacter((short)0, "hero", 0);

		canvas.advanceLoader();
		// Creates the single player entry at index 0; every later player call in this class uses
		// index 0.
		canvas.player.insertItem(0, 150, 150, (short)0, (byte)0, (byte)0, false, "null", (byte)0, (byte)0, (byte)0, (short)10000);
		canvas.advanceLoader();

		// CellGrid row 3 holds the player's stats; it is sized from the player group and slot 0 is
		// filled before GameScreen2 is built on the same canvas.
		CellGrid.init(5);
		CellGrid.setCellCount(3, canvas.player.getLength());
		CellGrid.refreshOne(canvas.player, 3, 0);	
		game2 = new GameScreen2(canvas);
		screenState = 0;
		
		// The image table must exist before SkinFrame is built, since the skin draws from these
		// same images; indices into images are fixed throughout this class.
		images = ImageLoader.loadImages("/da/ui.dat");
		
		// On IOException the stack trace is printed and init carries on with the remaining setup.
		try{
			skin = new SkinFrame(images, "/ui.bin");
		}catch (IOException e){
			e.printStackTrace();
		}
		// Twenty rows of five columns, matching the ring size that addDamageText wraps at and
		// paintDamageTexts walks.
		damageTexts = new int[20][5];
		damageTextIndex = 0;
		for (byte t = 0; t < 20; t++)
			for (byte j = 0; j < 5; j++)
				damageTexts[t][j] = 0;

		actionQueued = false;

		maxLevel = 0;

		totalKills = 0;
		type1Kills = 0;
		type2Kills = 0;
		type3Kills = 0;
		type4Kills = 0;
		cRatings = 0;
		bRatings = 0;
		aRatings = 0;
		sRatings = 0;

		achieved0 = false;
		achieved1 = false;
		achieved2 = false;
		achieved3 = false;
		achieved4 = false;
		achieved5 = false;
		achieved6 = false;
		achieved7 = false;
		achieved8 = false;
		achieved9 = false;
		achieved10 = false;
		achieved11 = false;
		achieved12 = false;
		achieved13 = false;
		achieved14 = false;
		achieved15 = false;
		achieved16 = false;
		achieved17 = false;
		achieved18 = false;
		
		sceneId = 0;
		subScene = 0;
		regionType = 0;
		scriptStep = 0;
		savedScene = 0;
		savedSubScene = 0;
		savedRegion = 0;
		savedScriptStep = 0;
		
		tipActive = false;
		tipKind = 0;
		tipTimer = 0;
		tipOffset = 0;
		
		purchased0 = false;
		purchased1 = false;
		purchased2 = false;
		purchased3 = false;
		purchased4 = false;
		purchased5 = false;
		purchased6 = false;
		purchased7 = false;
		purchased8 = false;
		purchased9 = false;
		purchased10 = false;
		
		// Purchase flags are read from the "pay" record after being cleared, then purchased4 is
		// forced on, so whatever was stored for it is ignored in memory and the third HUD skill is
		// never blocked by that flag.
		loadPayState();
		purchased4 = true;
		SpriteManager.loadCharacter((short)5, "goods", 1);
		SpriteManager.loadCharacter((short)12, "tx", 2);
	}
	
	public void release()
	{
		// GameScreen2 is disposed before the skin and images are dropped; the damage text rows are
		// nulled one by one before the array itself.
		game2.dispose();	
		skin.reset();
		if(images != null)
		{
			for (int i = 0; i < images.length; i++)
			{
				if (images[i] != null)
				{
					images[i] = null;
				}
			}
			images = null;
		}
		for (int t = 0; t < 20; t++)
		{
			damageTexts[t] = null;
		}
		damageTexts = null;
		
		// Clears the player group and the loaded sprites, undoing what init loaded through
		// SpriteManager.
		canvas.player.resetAll();
		SpriteManager.clearSprites(true);
	}
	
	public void refreshScene(){
		// Called on each scene entry: clears GameScreen2 state, picks the scene to enter, places
		// the player, chains cutscene scripts and resets per-scene fields before starting the
		// fade-in.
		game2.runner.reset();
		game2.resetState();

		int chapterStart = 0;
		// A challenge start first loads the save for player stats, then overrides sceneId:
		// challenge 0 to 5 maps to scenes 34, 40, 46, 52, 58 and 64, six apart.
		if (MainMenuScreen.challengeChosen){
			MainMenuScreen.challengeChosen = false;
			loadState();
			if (MainMenuScreen.challengeIndex == 0) sceneId = 34;
			else if (MainMenuScreen.challengeIndex == 1) sceneId = 40;
			else if (MainMenuScreen.challengeIndex == 2) sceneId = 46;
			else if (MainMenuScreen.challengeIndex == 3) sceneId = 52;
			else if (MainMenuScreen.challengeIndex == 4) sceneId = 58;
			else if (MainMenuScreen.challengeIndex == 5) sceneId = 64;
		}
		// Continuing reads the save; otherwise entering any story scene from 1 to 32 autosaves its
		// position first. Challenge scenes start at 34, so they never autosave here.
		if (MainMenuScreen.continueSave){
			loadState();
			MainMenuScreen.continueSave = false;
		}else {
			if (sceneId >= 1 && sceneId <= 32){
				System.out.println("========================================自动保存");
				saveGame(true);
				System.out.println("========================================自动保存完成");
			}
		}

		// The actor loads the scene before CellGrid row 1 is resized to the enemy group it
		// produced.
		canvas.actor.enterScene(sceneId, subScene, true);
		CellGrid.setCellCount(1, canvas.enemies.getLength());
		CellGrid.refreshAll(canvas.enemies, 1);

		// entryRegion starts as the region type entered through; the chapter-start branches set it
		// to -1 so no region is excluded.
		short[] spawnRegion = TileMap.getRegionByType(regionType);
		entryRegion = regionType;
		// Chapter-start scenes put the player at x 70 on the left, facing right with step 3; the
		// next list puts the player 70 pixels from the right edge facing left with step 2.
		if (sceneId == 1 || sceneId == 6 || sceneId == 25 || sceneId == 34 || sceneId == 46 || sceneId == 58 || sceneId == 64){
			canvas.player.setPosition(0, 70, 225);
			chapterStart = 1;
			entryRegion = -1;
			CellGrid.setCellStep(canvas.player, 3, 0, (byte) 0, (byte) 3);
			facingLeft = false;
		}else if (sceneId == 12 || sceneId == 18 || sceneId == 40 || sceneId == 52){
			canvas.player.setPosition(0, TileMap.getMapPixelWidth() - 70, 225);
			chapterStart = 1;
			entryRegion = -1;
			CellGrid.setCellStep(canvas.player, 3, 0, (byte) 0, (byte) 2);
			facingLeft = true;
		}else if (spawnRegion[4] == 2){
			canvas.player.setPosition(0, TileMap.getMapPixelWidth() - 70, 225);
			CellGrid.setCellStep(canvas.player, 3, 0, (byte) 0, (byte) 2);
			facingLeft = true;
		}else{
			canvas.player.setPosition(0, 70, 225);
			CellGrid.setCellStep(canvas.player, 3, 0, (byte) 0, (byte) 3);
			facingLeft = false;
		}
		// The view is centred on the player's x before enemies are reset, so the first painted
		// frame already shows the spawn point.
		canvas.actor.centerOn(canvas.player.getPosX(0), 0);
		canvas.enemies.resetState();

		// Screens taller than 320 pixels use GameUi.BOTTOM_Y as the lower limit; smaller ones use
		// 300.
		if (MainCanvas.screenHeight > 320)
			ActorSprite.setBounds(0, 0, TileMap.getMapPixelWidth(), GameUi.BOTTOM_Y);
		else
			ActorSprite.setBounds(0, 0, TileMap.getMapPixelWidth(), 300);

		ActorSprite.queueMove(3, 0);
		// Scenes 0 and 33 have no scene script; for others the name is "scene" plus sceneId plus
		// subScene, for example "scene120" for scene 12, subScene 0.
		if (sceneId != 0 && sceneId != 33)
			loadScript();

		// Scene 0, 11 and 32 each hold two cutscenes: the first entry plays one and advances
		// scriptStep, the next entry plays the second. Scene 0 also counts as a chapter start.
		if (sceneId == 0){
			if (scriptStep == 0){
				scriptStep = 1;
				canvas.scriptHandler.playScript("script1");
			}else if (scriptStep == 1){
				scriptStep = 2;
				canvas.scriptHandler.playScript("script2");
			}
			chapterStart = 1;
		}else if (sceneId == 1)
		{
			if (scriptStep == 2)
			{
				scriptStep = 3;
				canvas.scriptHandler.playScript("script3");
			}
		}else if (sceneId == 3)
		{
			if (scriptStep == 3)
			{
				scriptStep = 4;
				canvas.scriptHandler.playScript("script16");
			}
		}else if (sceneId == 4)
		{
			if (scriptStep == 4)
			{
				scriptStep = 5;
				canvas.scriptHandler.playScript("script17");
			}
		}else if (sceneId == 5)
		{
			if (scriptStep == 5)
			{
				scriptStep = 6;
				canvas.scriptHandler.playScript("script4");
			}
		}
		else if (sceneId == 33)
		{
			if (scriptStep == 6)
			{
				scriptStep = 7;
				canvas.scriptHandler.playScript("script5");
			}
		}else if (sceneId == 6)
		{
			if (scriptStep == 7)
			{
				scriptStep = 8;
				canvas.scriptHandler.playScript("script6");
			}
		}
		else if (sceneId == 11)
		{
			if (scriptStep == 8)
			{
				scriptStep = 9;
				canvas.scriptHandler.playScript("script7");
			}else if (scriptStep == 9){
				scriptStep = 10;
				canvas.scriptHandler.playScript("script8");
			}
		}
		else if (sceneId == 12)
		{
			if (scriptStep == 10)
			{
				scriptStep = 11;
				canvas.scriptHandler.playScript("script9");
			}
		}
		else if (sceneId == 17)
		{
			if (scriptStep == 11)
			{
				scriptStep = 12;
				canvas.scriptHandler.playScript("script10");
			}
		}
		else if (sceneId == 18)
		{
			if (scriptStep == 12)
			{
				scriptStep = 13;
				canvas.scriptHandler.playScript("script11");
			}
		}
		else if (sceneId == 24)
		{
			if (scriptStep == 13)
			{
				scriptStep = 14;
				canvas.scriptHandler.playScript("script12");
			}
		}
		else if (sceneId == 25)
		{
			if (scriptStep == 14)
			{
				scriptStep = 15;
				canvas.scriptHandler.playScript("script13");
			}
		}
		else if (sceneId == 32)
		{
			if (scriptStep == 15)
			{
				scriptStep = 16;
				canvas.scriptHandler.playScript("script14");
			}else if (scriptStep == 16)
			{
				scriptStep = 17;
				canvas.scriptHandler.playScript("script15");
			}
		}
		// A chapter start reinitialises the player and clears the run's score counters and all
		// four boosts; ordinary scene changes keep them.
		if (chapterStart != 0){
			canvas.player.initialize();
			score = 0;
			kills = 0;
			achievementLevel = 0;
			bonus = 0;
			deaths = 0;
			elapsedTicks = 0L;
			attackBoost = 0;
			attackBoostTimer = 0;
			criticalBoost = 0;
			criticalBoostTimer = 0;
			defenceBoost = 0;
			defenceBoostTimer = 0;
			speedBoost = 0;
			speedBoostTimer = 0;
		}

		// -1 marks no pickup text.
		itemTextKind = -1;
		itemTextX = 0;
		itemTextY = 0;
		itemTextTimer = 0;

		combo = 0;
		bannerTimer = 0;
		bannerKind = 0;
		subState = 0;
		subIndex = 0;
		frame = 0;
		firstDraw = true;
		scrollTicks = 0;
		suspended = false;
		fadeStep = 0;
		fadeOffset = 0;
		fadingOut = false;
		fadingIn = false;
		// Re-arms the one-time rating count for this scene's result tally.
		ratingUncounted = true;
		achIndex = 0;
		achStep = 0;
		hintVisible = false;
		hintTimer = 0;
		enemyBarVisible = false;
		enemyBarUnit = 0;
		enemyBarTicks = 0;
		popupVisible = false;
		popupValue = 0;
		popupLen = 0;
		popupOffset = 0;
		freezeTimer = 0;
		// Lets showPendingTip fire once for this scene.
		firstTip = true;
		flashOn = false;
		flashTimer = 0;

		// Player target and pending action are cleared and the script handler reset with a delay
		// of 5 so the new scene starts without carried-over input.
		canvas.player.setTarget(-1);
		canvas.player.setPending(-1);
		canvas.scriptHandler.resetState();
		canvas.scriptHandler.setDelay(5);

		// Play starts under a fade-in, during which handleKey, checkAchievements and checkUnlocks
		// do nothing.
		screenState = PHASE_0;
		setupFadeIn();
	}
	
	public void clearAll()
	{
		canvas.items.resetAll();
		canvas.enemies.resetAll();
		canvas.markers.resetAll();
		canvas.effects.resetAll();
	}
	
	/**
	 * Only during play: stops the player's current input-driven motion, as the state changes in
	 * handleKey also do.
	 */
	public void resetInput()
	{
		if(screenState == PHASE_0)
		{
			canvas.player.checkIdle();
			canvas.player.setStalled(false);
		}
	}
	
	public void paintLoading(Graphics g, int progress, int total)
	{
		// The random tip (help text 51 to 64) is laid out once, at the first progress step, and
		// repainted on every later call.
		if(progress == 1)
		{
			canvas.textRenderer.reset();
			canvas.textRenderer.drawText(GameUi.HELP_TEXTS[GameUi.randomBetween(51, 64)],
					MainCanvas.screenWidth - 10, MainCanvas.screenHeight - 10
							- canvas.textRenderer.getLineHeight() - 60, false, 0,
					0x00FFFFFF);
		}

		g.setColor(0x00FFFFFF);
		g.drawString("游戏提示", GameUi.HALF_WIDTH, 5, Graphics.TOP | Graphics.HCENTER);
		canvas.textRenderer.paintText(g, 5,
				5 + canvas.textRenderer.getLineHeight() + 5);

		g.setColor(255, 255, 255);
		// The percentage printed is progress times 2, so 50 steps read 100%, while the bar width
		// is scaled from progress over total.
		g.drawString((progress * 2) + "%", GameUi.HALF_WIDTH, MainCanvas.screenHeight - 50,
				Graphics.TOP | Graphics.HCENTER);
		g.fillRect(0, MainCanvas.screenHeight - 30,
				GameUi.scaleByRatio(progress, total, MainCanvas.screenWidth), 4);
			
	}

    public void onEnter(int index) {
    }

    public void paintEmpty(Graphics g) {
    }

    public void paintMenu(Graphics g)
	{
		// The frame is 176 by 200 centred on screen; the four menu icons sit in a 112 by 96 area
		// inside it, 30 pixels apart.
		short x = (short) ((MainCanvas.screenWidth - 176) / 2);
		short y = (short) ((MainCanvas.screenHeight - 200) / 2);
		
		skin.drawItems(g, 14, null, x, y);

		if (screenState == PHASE_1)
		{
			short itemX = (short) ((MainCanvas.screenWidth - 112) / 2);
			short itemY = (short) ((MainCanvas.screenHeight - 96) / 2);
			
			// The selected icon uses skin items 78 onward, the others 65 onward; handlePointerDown
			// hit-tests the same columns.
			for (byte iter = 0; iter < 4; iter++)
			{
				if (menuCursor == iter)
				{
					skin.drawItems(g, 78 + iter, null, itemX, itemY);
				}
				else
				{
					skin.drawItems(g, 65 + iter, null, itemX, itemY);
				}
				itemX += 30;
			}
			g.setColor(0x00FFFFFF);
			GameUi.drawSoftKeyLabels(g, (byte)0, (byte)1, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		}
		else if (screenState == PHASE_2)
		{
			g.setColor(255, 255, 255);
			g.drawString(GameUi.HELP_TEXTS[35], GameUi.HALF_WIDTH, y + 5, Graphics.TOP | Graphics.HCENTER);

			// The help text is laid out only when the renderer is empty, which is why handleKey
			// resets it when a menu entry is confirmed; the arrows appear when pages exist before
			// or after.
			if (canvas.textRenderer.isEmpty())
			{
				canvas.textRenderer.drawText(GameUi.HELP_TEXTS[50], 136,
						170, false, 0, 0x00FFFFFF);
			}

			canvas.textRenderer.paintText(g, x + 20, y + 30);

			if (canvas.textRenderer.hasPrev())
			{
				g.drawString("<<", x + 10, GameUi.HALF_HEIGHT, Graphics.TOP | Graphics.HCENTER);
			}

			if (canvas.textRenderer.hasMorePages())
			{
				g.drawString(">>", x + 176 - 10, GameUi.HALF_HEIGHT,
						Graphics.TOP | Graphics.HCENTER);
			}

			GameUi.drawSoftKeyLabels(g, (byte)-1, (byte)1, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		}
		else if (screenState == PHASE_3)
		{
			g.setColor(255, 255, 255);
			g.drawString(GameUi.HELP_TEXTS[34], GameUi.HALF_WIDTH, y + 5, Graphics.TOP | Graphics.HCENTER);

			if (MainCanvas.soundEnabled)
			{
				g.drawString(GameUi.HELP_TEXTS[40], GameUi.HALF_WIDTH,
						GameUi.HALF_HEIGHT, Graphics.TOP | Graphics.HCENTER);
			}
			else
			{
				g.drawString(GameUi.HELP_TEXTS[41], GameUi.HALF_WIDTH,
						GameUi.HALF_HEIGHT, Graphics.TOP | Graphics.HCENTER);
			}
			g.setColor(0x00FFFFFF);
			GameUi.drawSoftKeyLabels(g, (byte)0, (byte)1, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		}
		else if (screenState == 11)
		{
			// The clip is reset to the whole screen before clearing it, since earlier drawing may
			// have narrowed it.
			g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

			g.setColor(0x00000000);
			g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			g.setColor(255, 255, 255);
			g.drawString("返回主菜单", GameUi.HALF_WIDTH, GameUi.HALF_HEIGHT - 15,
					Graphics.TOP | Graphics.HCENTER);
			GameUi.drawSoftKeyLabels(g, (byte)0, (byte)1, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		}
	}

	public void clearScreen(Graphics g)
	{
		g.setColor(0x00000000);
		g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
	}
	
	private void paintScene(Graphics g)
	{
		// Live play: map first, then sprites, floating numbers, hint and enemy bar, then either
		// the script overlay or the tips, pickup text and HUD, and last the fade strips so they
		// cover everything.
		if (screenState == PHASE_0)
		{
			canvas.actor.scrollTowardTarget(0, 0, MainCanvas.screenWidth / 2, (GameUi.BOTTOM_Y / 2), 1, 1);
			canvas.enemies.setActiveCount(0);
			
			TileMap.paint(g);
			
			canvas.player.paintOverlay(g);
			
			// When suspended, each visible member is painted directly in a fixed order: items,
			// enemies, player, effects, markers.
			if (suspended)
			{
				for (byte i = 0x00; i < canvas.items.getLength(); i++)
					if (!canvas.items.isHidden(i))
						canvas.items.paintItem(g, i);

				for (byte i = 0x00; i < canvas.enemies.getLength(); i++)
					if (!canvas.enemies.isHidden(i))
						canvas.enemies.paintItem(g, i);

				for (byte i = 0x00; i < canvas.player.getLength(); i++)
					if (!canvas.player.isHidden(i))
						canvas.player.paintItem(g, i);

				for (byte i = 0x00; i < canvas.effects.getLength(); i++)
					if (!canvas.effects.isHidden(i))
						canvas.effects.paintItem(g, i);

				for (byte i = 0x00; i < canvas.markers.getLength(); i++)
					if (!canvas.markers.isHidden(i))
						canvas.markers.paintItem(g, i);
			}
			else
			{
				// In normal play the items, enemies and player go to canvas.spriteLayers and are
				// drawn together by paintRows; effects and markers follow.
				canvas.items.paintLayers(g, canvas.spriteLayers, false);
				canvas.enemies.paintLayers(g, canvas.spriteLayers, true);

				// while frozen the player blinks: on odd ticks it is only updated, not painted
				if (getFreezeTimer() % 2 != 0)
				{
					for (byte i = 0x00; i < canvas.player.getLength(); i++)
					{
						canvas.player.step(i);
						canvas.player.onUpdate(i);
					}
				}			
				else
				{
					canvas.player.paintLayers(g, canvas.spriteLayers, true);
				}
				
				canvas.spriteLayers.paintRows(g);
				
				//UI
				canvas.effects.paintVisible(g);
				canvas.markers.paintVisible(g);
			}
			
			paintDamageTexts(g);

			// The hint and the enemy bar are hidden while a script is active.
			if (!canvas.scriptHandler.isActive())
			{
				paintHint(g);
				paintEnemyBar(g);
			}

			// paintSprite narrows the clip, so it is widened again before the overlay and HUD
			// draw.
			g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

			// The HUD, tips and pickup text appear only when the script handler's paint returns
			// false.
			if (!canvas.scriptHandler.paint(g))
			{
				paintTip(g);
				paintItemText(g);
				paintHud(g);
			}
			paintFadeIn(g);
			paintFadeOut(g);
			
			// Timers tick after painting: the banner, then the combo, which drops to 0 when its
			// timer reaches 0, 20 paints after the last addCombo.
			if (bannerTimer != 0)
			{
				bannerTimer--;
			}

			if (comboTimer != 0)
			{
				comboTimer--;
				if (comboTimer <= 0) combo = 0;
			}
			
			elapsedTicks += 1L;
			
			// Enemies are set frozen on every tick the timer is still running and unfrozen on the
			// tick it reaches 0.
			if (freezeTimer != 0)
			{
				freezeTimer--;
				if (freezeTimer == 0) canvas.enemies.setFrozen(false);
				else
				{			
					canvas.enemies.setFrozen(true);
				}
			}
			
			if (canvas.enemies.getEnergy() != 0)
			{
				canvas.enemies.setEnergy(canvas.enemies.getEnergy() - 1);
			}
			
			// Runs last so an achievement popup (state 8) takes over from the next frame.
			checkAchievements();
		}
		else if (screenState == PHASE_1 || screenState == PHASE_2 || screenState == PHASE_3 || screenState == 4 || screenState == 5 || screenState == 7 || screenState == 8 || screenState == 9 || screenState == 10 || screenState == 11)
		{
			// Every non-play screen except the message screen, state 6, clears to black and paints
			// its own panel; state 5 paints nothing over the black.
			clearScreen(g);
			
			if (screenState == 4)
			{
				paintCharacterPanel(g);
			}
			else if (screenState == PHASE_1 || screenState == PHASE_2 || screenState == PHASE_3 || screenState == 11)
			{
				paintMenu(g);
			}
			else if (screenState == 5)
			{
			}
			else if (screenState == 7)
			{
				paintStats(g);
			}
			else if (screenState == 8)
			{
				paintAchievement(g);
			}
			else if (screenState == 9)
			{
				paintUnlock(g);
			}
			else if (screenState == 10)
			{
				paintHelp(g);
			}
		}
		else if (screenState == 6)
		{
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			g.setColor(255, 255, 255);
			g.drawString("游戏结束", GameUi.HALF_WIDTH, GameUi.HALF_HEIGHT, Graphics.TOP | Graphics.HCENTER);
			g.setColor(0x00FFFFFF);
			GameUi.drawSoftKeyLabels(g, (byte)-1, (byte)1, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		}
		
		// Runs for every state, so frame keeps ticking in menus; a region change or a queued
		// action found here switches state only after this frame is painted.
		frame++;
		checkSceneTrigger();
		checkQueuedAction();
	}
	
	public void showPendingTip()
	{
		boolean pendingBattle = false;

		if (firstTip)
		{
			firstTip = false;
			// Java's && binds tighter than ||, so this is true for scene 1 at scriptStep 3, or for
			// scene 40 at any step.
			if (scriptStep == 3 && sceneId == 1 || sceneId == 40)
			{
				pendingBattle = true;
			}
			
			if (pendingBattle && !purchased0)
			{
				onEnter(0);
			}
		}
	}

	public void handleKey(int keyCode)
	{
		// Both key paths drop input while a fade runs.
		if (fadingOut || fadingIn)
			return;

		if (screenState == PHASE_0)
		{
			// The script handler sees keys first; if it consumes the key or is busy, the player
			// gets nothing.
			if (canvas.scriptHandler.handleKey(keyCode)
					|| canvas.scriptHandler.isBusy())
				return;
			
			// -7 opens the character panel and -6 the menu, each only when no script is active;
			// both stop the player's motion first.
			if (keyCode == -7)
			{
				if (!canvas.scriptHandler.isActive())
				{
					screenState = 4;
					resetTimer();
					canvas.player.checkIdle();
					canvas.player.setStalled(false);					
				}
			}
			else if (keyCode == -6)
			{
				if (!canvas.scriptHandler.isActive())
				{
					screenState = PHASE_1;
					resetTimer();
					canvas.player.checkIdle();
					canvas.player.setStalled(false);
				}				
			}
			else
			{
				canvas.player.handleKeyPress(keyCode);				
			}

		}
		else if (screenState == PHASE_1)
		{
			// The cursor wraps over four entries: 0 resume, 1 sound, 2 help, 3 back to main menu.
			if (GameUi.isLeftKey(keyCode))
			{
				if (menuCursor == 0x00)
				{
					menuCursor = 0x03;
				}
				else
				{
					menuCursor--;
				}
			}
			else if (GameUi.isRightKey(keyCode))
			{
				if (menuCursor == 0x03)
				{
					menuCursor = 0x00;
				}
				else
				{
					menuCursor++;
				}
			}
			else if (GameUi.isConfirmKey(keyCode))
			{
				// The text renderer is cleared so the help screen lays its text out afresh.
				canvas.textRenderer.reset();

				if (menuCursor == 0)
				{
					screenState = PHASE_0;
					resetTimer();
				}
				else if (menuCursor == 1)
				{
					screenState = PHASE_3;
				}
				else if (menuCursor == 2)
				{
					screenState = PHASE_2;
				}
				else if (menuCursor == 0x03)
				{
					screenState = 11;
				}
			}			
			else if (GameUi.isSoftRightCode(keyCode))
			{
				screenState = PHASE_0;
				resetTimer();	
			}
		}
		else if (screenState == PHASE_2)
		{
			if (GameUi.isRightKey(keyCode))
			{
				canvas.textRenderer.scrollDown();
			}
			else if (GameUi.isLeftKey(keyCode))
			{
				canvas.textRenderer.scrollUp();
			}			
			else if (GameUi.isSoftRightCode(keyCode))
			{
				screenState = PHASE_1;			
			}
		}
		else if (screenState == PHASE_3)
		{
			if (GameUi.isSoftRightCode(keyCode))
			{
				screenState = PHASE_1;
			}
			else if (GameUi.isConfirmKey(keyCode))
			{
				// The sound screen's confirm flips the static MainCanvas.soundEnabled, which
				// paintMenu reads for its label.
				MainCanvas.soundEnabled  = !MainCanvas.soundEnabled;
			}
		}
		else if (screenState == 11)
		{
			if (GameUi.isSoftRightCode(keyCode))
			{
				screenState = PHASE_1;
			}
			else if (GameUi.isConfirmKey(keyCode))
			{
				MainCanvas.changeState(MainCanvas.STATE_MENU);
			}
		}
		else if (screenState == 4)
		{
			// With subState at 0..3, left and right cycle the four tabs; confirm or down enters
			// tabs 1 to 3 by negating subState (for example 2 becomes -2), and tab 0 has no list
			// to enter.
			if (subState >= 0)
			{
				if (GameUi.isRightKey(keyCode))
				{
					subState++;
					if (subState > 3)
						subState = 0;
					resetTimer();
				}
				else if (GameUi.isLeftKey(keyCode))
				{
					subState--;
					if (subState < 0)
						subState = 3;
					resetTimer();
				}
				else if (GameUi.isConfirmKey(keyCode) || GameUi.isDownKey(keyCode))
				{
					if (subState >= 1)
					{
						subState = -subState;
						subIndex = 0;
						resetTimer();
					}
				}
				else if (GameUi.isSoftRightCode(keyCode))
				{
					resetTimer();
					screenState = PHASE_0;
				}
			}
			else if (subState == -1)
			{
				if (GameUi.isRightKey(keyCode))
				{
					subIndex++;
					if (subIndex > 3)
						subIndex = 0;
					resetTimer();
				}
				else if (GameUi.isLeftKey(keyCode))
				{
					subIndex--;
					if (subIndex < 0)
						subIndex = 3;
					resetTimer();
				}
				else if (GameUi.isSoftRightCode(keyCode))
				{
					subState = 1;
					subIndex = 0;
				}
			}
			else if (subState == -2)
			{
				// The achievement list wraps over 19 entries (0..18), matching isAchievementDone's
				// range.
				if (GameUi.isUpKey(keyCode))
				{
					subIndex--;
					if (subIndex < 0)
						subIndex = 18;
					resetTimer();
				}
				else if (GameUi.isDownKey(keyCode))
				{
					subIndex++;
					if (subIndex > 18)
						subIndex = 0;
					resetTimer();
				}
				else if (GameUi.isSoftRightCode(keyCode))
				{
					subState = 2;
					subIndex = 0;
				}
			}
			else if (subState == -3)
			{
				// The rank list wraps over 8 entries (0..7).
				if (GameUi.isUpKey(keyCode))
				{
					subIndex--;
					if (subIndex < 0)
						subIndex = 7;
					resetTimer();
				}
				else if (GameUi.isDownKey(keyCode))
				{
					subIndex++;
					if (subIndex > 7)
						subIndex = 0;
					resetTimer();
				}
				else if (GameUi.isSoftRightCode(keyCode))
				{
					subState = 3;
					subIndex = 0;
				}
			}
			else if (subState == -4)
			{
				// When subState is -4 the cursor runs over five offers with left and right.
				if (GameUi.isLeftKey(keyCode))
				{
					subIndex--;
					if (subIndex < 0)
						subIndex = 4;
					resetTimer();
				}
				else if (GameUi.isRightKey(keyCode))
				{
					subIndex++;
					if (subIndex > 4)
						subIndex = 0;
					resetTimer();
				}
				else if (GameUi.isSoftRightCode(keyCode))
				{
					subState = 4;
					subIndex = 0;
				}
				else if (GameUi.isConfirmKey(keyCode))
				{
					// Confirm on an offer whose flag is not yet set calls onEnter with its number
					// (1 to 5); an already set one shows the 50-paint banner in
					// paintCharacterPanel instead.
					if (subIndex == 0)
					{
						if (!purchased1)
						{
							onEnter(1);
						}
						else
						{
							flashOn = true;
							flashTimer = 0;
						}
					}
					else if (subIndex == 1)
					{
						if (!purchased2)
						{
							onEnter(2);
						}
						else
						// 已经开通
						{
							flashOn = true;
							flashTimer = 0;
						}
					}
					else if (subIndex == 2)
					{
						if (!purchased3)
						{
							onEnter(3);
						}
						else
						// 已经开通
						{
							flashOn = true;
							flashTimer = 0;
						}
					}
					else if (subIndex == 3)
					{
						if (!purchased4)
						{
							onEnter(4);
						}
						else
						// 已经开通
						{
							flashOn = true;
							flashTimer = 0;
						}
					}
					else if (subIndex == 4)
					{
						if (!purchased5)
						{
							onEnter(5);
						}
						else
						// 已经开通
						{
							flashOn = true;
							flashTimer = 0;
						}
					}
				}
			}
		}
		else if (screenState == 6)
		{
			// Only soft-right leaves this screen; a key that also counts as confirm is ignored.
			if (!GameUi.isConfirmKey(keyCode) && GameUi.isSoftRightCode(keyCode))
			{
				MainCanvas.changeState(MainCanvas.STATE_MENU);
			}
		}
		else if (screenState == 7)
		{
			// The result tally does not act at once: the flag is handled by checkQueuedAction at
			// the end of the next paintScene.
			if (GameUi.isConfirmKey(keyCode))
				actionQueued = true;
		}
		else if (screenState == 8)
		{
			if (GameUi.isConfirmKey(keyCode))
			{
				// Confirm steps from the title to the two text pages, then returns to play.
				if (achStep < 2)
				{
					achStep++;
					resetTimer();
				}
				else
				{
					screenState = PHASE_0;
					achStep = 0;
					canvas.player.checkIdle();	
					canvas.player.setStalled(false);
				}
			}
		}
		else if (screenState == 9)
		{
			// The offer number passed on is payIndex + 1, so offers 0 to 3 line up with the flags
			// purchased1 to purchased4 tested by checkUnlocks.
			if (-6 == keyCode)
			{
				onEnter(6);
			}
			else if (GameUi.isSoftRightCode(keyCode))
			{
				screenState = PHASE_0;
				canvas.player.checkIdle();
				canvas.player.setStalled(false);
			}
		}
		else if (screenState == 10)
		{
			if (-6 == keyCode)
			{
				onEnter(payIndex + 1);
			}
			else if (GameUi.isSoftRightCode(keyCode))
			{
				screenState = PHASE_0;
				canvas.player.checkIdle();
				canvas.player.setStalled(false);
			}
		}
	}

	public void handleKeyRelease(int keyCode)
	{
		if (fadingOut || fadingIn)
			return;

		if (screenState == PHASE_0)
		{
			if (canvas.scriptHandler.isBusy())
				return;

			// Only in play, and not while a script is busy, are releases passed to the player.
			canvas.player.checkMatch(keyCode);
		}
	}
	
	public void onKeyDown(int keyCode) {
	}

	public void onKeyUp(int keyCode) {
	}

	public void handlePointerDown(int x, int y)
	{
		if (screenState == PHASE_0)
		{
			if (GameUi.isLeftSoftKeyArea(x, y))
			{
				handleKey(GameUi.SOFT_KEY_LEFT);
			}
			else if (GameUi.isRightSoftKeyArea(x, y))
			{
				handleKey(GameUi.SOFT_KEY_RIGHT);
			}
			else
			{
				// The skill buttons are placed exactly like the icons drawn by paintHud: 20 by 20,
				// at panel x + 99, 119, 139 and 159, 2 pixels below the panel top.
				int panelX = (MainCanvas.screenWidth - 176) / 2;
				int panelY;

				if (MainCanvas.screenWidth == 176)
				{
					panelY = GameUi.BOTTOM_Y + 5;
				}
				else
				{
					panelY = GameUi.BOTTOM_Y + 13;
				}

				// The player's body centre in screen coordinates, used for the direction fallback
				// below.
				int centerX = canvas.player.getPosX(0) + canvas.player.getBodyX(0) + canvas.player.getBodyWidth(0) / 2 - TileMap.getOffsetX();
				int centerY = canvas.player.getPosY(0) + canvas.player.getBodyY(0) + canvas.player.getBodyHeight(0) / 2 - TileMap.getOffsetY();
				int deltaX = centerX - x;
				int deltaY = centerY - y;

				if (GameUi.inRect(x, y, panelX + 99, panelY + 2, 20, 20))
				{
					handleKey(GameUi.KEY_V);
				}
				else if (GameUi.inRect(x, y, panelX + 119, panelY + 2, 20, 20))
				{
					handleKey(GameUi.KEY_N);
				}
				else if (GameUi.inRect(x, y, panelX + 139, panelY + 2, 20, 20))
				{
					handleKey(GameUi.KEY_U);
				}
				else if (GameUi.inRect(x, y, panelX + 159, panelY + 2, 20, 20))
				{
					handleKey(GameUi.KEY_J);
				}
				else if (
						GameUi.inRect(x, y, canvas.player.getPosX(0)
								- 20 - TileMap.getOffsetX(), canvas.player.getPosY(0) - 20
								- TileMap.getOffsetY(), 40, 40))
				{
					// A touch within 20 pixels of the player's origin, or anywhere on the body
					// box, becomes KEY_G.
					handleKey(GameUi.KEY_G);
				}
				else if (x >= canvas.player.getPosX(0)
						+ canvas.player.getBodyX(0) - TileMap.getOffsetX()
						&& x <= canvas.player.getPosX(0) + canvas.player.getBodyX(0)
								+ canvas.player.getBodyWidth(0) - TileMap.getOffsetX()
						&& y >= canvas.player.getPosY(0)
								+ canvas.player.getBodyY(0) - TileMap.getOffsetY()
						&& y <= canvas.player.getPosY(0) + canvas.player.getBodyY(0)
								+ canvas.player.getBodyHeight(0) - TileMap.getOffsetY())
				{
					handleKey(GameUi.KEY_G);
				}
				else
				{
					// move towards the touched point along the dominant axis
					if (GameUi.absolute(deltaX) > GameUi.absolute(deltaY))
					{
						// deltaX is player minus touch, so a positive value means the touch is
						// left of the player. For example, centre (100, 150) and touch (160, 140)
						// give deltaX -60 and deltaY 10; the x axis dominates and the move is
						// right.
						if (deltaX > 0)
						{
							handleKey(GameUi.ACTION_LEFT);
						}
						else
						{
							handleKey(GameUi.ACTION_RIGHT);
						}
					}
					else
					{
						if (deltaY > 0)
						{
							handleKey(GameUi.ACTION_UP);
						}
						else
						{
							handleKey(GameUi.ACTION_DOWN);
						}
					}
				}
			}
		}
		else if (screenState == PHASE_1)
		{
			if (GameUi.isLeftSoftKeyArea(x, y))
			{
				handleKey(GameUi.SOFT_KEY_LEFT);
			}
			else if (GameUi.isRightSoftKeyArea(x, y))
			{
				handleKey(GameUi.SOFT_KEY_RIGHT);
			}
			else
			{
				int itemX = (MainCanvas.screenWidth - 112) / 2;
				int itemY = (MainCanvas.screenHeight - 96) / 2;

				// Each menu column is 22 wide and 96 tall, 30 apart; tapping the selected one
				// sends KEY_G, tapping another only moves the cursor.
				for (byte item = 0x00; item < 4; item++)
				{
					if (GameUi.inRect(x, y, itemX, itemY, 22, 96))
					{
						if (menuCursor == item)
						{
							handleKey(GameUi.KEY_G);
						}
						else
						{
							menuCursor = item;
						}
					}
					itemX += 30;
				}
			}
		}
		else if (screenState == PHASE_2)
		{
			if (GameUi.isLeftSoftKeyArea(x, y))
			{
				handleKey(-6);
			}
			else if (GameUi.isRightSoftKeyArea(x, y))
			{
				handleKey(-7);
			}
			else
			{
				// Touches on the left half and right half of the help text send 2 and 5, and
				// handleKey decides what those codes do.
				if (x < GameUi.HALF_WIDTH)
				{
					handleKey(2);
				}
				else
				{
					handleKey(5);
				}
			}
		}
		else if (screenState == PHASE_3)
		{
			if (GameUi.isLeftSoftKeyArea(x, y))
			{
				handleKey(-6);
			}
			else if (GameUi.isRightSoftKeyArea(x, y))
			{
				handleKey(-7);
			}
		}
		else if (screenState == 11)
		{
			if (GameUi.isLeftSoftKeyArea(x, y))
			{
				handleKey(-6);
			}
			else if (GameUi.isRightSoftKeyArea(x, y))
			{
				handleKey(-7);
			}
		}
		else if (screenState == 4)
		{
			// Touches in the panel are turned into the raw key codes handleKey already handles for
			// each subState, so both input paths share one set of rules.
			int frameX = (MainCanvas.screenWidth - 176) / 2;
			int frameY = (MainCanvas.screenHeight - 200) / 2;

			if (subState >= 0)
			{
				if (GameUi.isLeftSoftKeyArea(x, y))
				{
					handleKey(-6);
				}
				else if (GameUi.isRightSoftKeyArea(x, y))
				{
					handleKey(-7);
				}
				else if (GameUi.inRect(x, y, frameX + 5, frameY + 5, 20, 10))
				{
					handleKey(2);
				}
				else if (GameUi.inRect(x, y,
						frameX + 176 - 17 - 5, frameY + 5, 20, 10))
				{
					handleKey(5);
				}
				else if (GameUi.inRect(x, y, frameX, frameY, 176, 200))
				{
					// Any other touch inside the 176 by 200 frame sends 8.
					handleKey(0x08);
				}
			}
			else if (subState == -1)
			{
				if (GameUi.isLeftSoftKeyArea(x, y))
				{
					handleKey(-6);
				}
				else if (GameUi.isRightSoftKeyArea(x, y))
				{
					handleKey(-7);
				}
				else
				{
					// The four icons of the first list are 20 pixels square, 34 apart from frame x
					// + 27; a second tap on the selected one sends 8.
					for (byte item = 0x00; item < 0x04; item++)
					{
						if (GameUi.inRect(x, y, frameX + 27 + item * 34, frameY + 35, 20, 20))
						{
							if (subIndex == item)
							{
								handleKey(0x08);
							}
							else
							{
								subIndex = item;
								resetTimer();
							}
						}
					}
				}
			}
			else if (subState == -2)
			{
				if (GameUi.isLeftSoftKeyArea(x, y))
				{
					handleKey(-6);
				}
				else if (GameUi.isRightSoftKeyArea(x, y))
				{
					handleKey(-7);
				}
				else if (GameUi.inRect(x, y, frameX + 156, frameY + 28, 15, 15))
				{
					handleKey(1);
				}
				else if (GameUi.inRect(x, y, frameX + 156, frameY + 82, 15, 15))
				{
					handleKey(6);
				}
			}
			else if (subState == -3)
			{
				if (GameUi.isLeftSoftKeyArea(x, y))
				{
					handleKey(-6);
				}
				else if (GameUi.isRightSoftKeyArea(x, y))
				{
					handleKey(-7);
				}
				else if (GameUi.inRect(x, y, frameX + 156, frameY + 28, 15, 15))
				{
					handleKey(1);
				}
				else if (GameUi.inRect(x, y, frameX + 156, frameY + 82, 15, 15))
				{
					handleKey(6);
				}
			}
			else if (subState == -4)
			{
				if (GameUi.isLeftSoftKeyArea(x, y))
				{
					handleKey(-6);
				}
				else if (GameUi.isRightSoftKeyArea(x, y))
				{
					handleKey(-7);
				}
				else if (GameUi.inRect(x, y, frameX + 5, frameY + 60, 20, 10))
				{
					handleKey(2);
				}
				else if (GameUi.inRect(x, y,
						frameX + 176 - 17 - 5, frameY + 60, 20, 10))
				{
					handleKey(5);
				}
				else
				{
					for (byte item = 0x00; item < 0x05; item++)
					{
						// The five offer columns are 22 by 96, 30 apart from frame x + 17, as
						// paintCharacterPanel draws them; a second tap sends 103.
						if (GameUi.inRect(x, y, 17 + frameX + item * 30, frameY + 20, 22, 96))
						{
							if (subIndex == item)
							{
								handleKey(103);
							}
							else
							{
								subIndex = item;
								resetTimer();
							}
						}
					}
				}
			}
		}
		else if (screenState == 6)
		{
			if (GameUi.isLeftSoftKeyArea(x, y))
			{
				handleKey(-6);
			}
			else if (GameUi.isRightSoftKeyArea(x, y))
			{
				handleKey(-7);
			}
		}
		else if (screenState == 7)
		{
			handleKey(0x08);
		}
		else if (screenState == 8)
		{
			handleKey(0x08);
		}
		else if (screenState == 9)
		{
			if (GameUi.isLeftSoftKeyArea(x, y))
			{
				handleKey(-6);
			}
			else if (GameUi.isRightSoftKeyArea(x, y))
			{
				handleKey(-7);
			}
		}
		else if (screenState == 10)
		{
			if (GameUi.isLeftSoftKeyArea(x, y))
			{
				handleKey(-6);
			}
			else if (GameUi.isRightSoftKeyArea(x, y))
			{
				handleKey(-7);
			}
		}
	}

	public void releaseAllKeys(int x, int y)
	{
		// Sends a release for every key the touch code can press, so a lifted finger stops
		// whatever action it started.
		handleKeyRelease(GameUi.KEY_M);
		handleKeyRelease(GameUi.KEY_R);
		handleKeyRelease(GameUi.KEY_T);
		handleKeyRelease(GameUi.KEY_Y);
		handleKeyRelease(GameUi.KEY_F);
		handleKeyRelease(GameUi.KEY_G);
		handleKeyRelease(GameUi.KEY_H);
		handleKeyRelease(GameUi.KEY_V);
		handleKeyRelease(GameUi.KEY_B);
		handleKeyRelease(GameUi.KEY_N);
		handleKeyRelease(GameUi.KEY_U);
		handleKeyRelease(GameUi.KEY_J);
		handleKeyRelease(GameUi.ACTION_UP);
		handleKeyRelease(GameUi.ACTION_DOWN);
		handleKeyRelease(GameUi.ACTION_LEFT);
		handleKeyRelease(GameUi.ACTION_RIGHT);
	}
	
	public void addDamageText(int x, int y, int value)
	{
		damageTexts[damageTextIndex][2] = value;
		damageTexts[damageTextIndex][3] = 10;
		// The printed length includes the minus sign, so -25 gets length 3; paintDamageTexts then
		// draws its absolute value in three slots and leaves the leftmost slot blank.
		damageTexts[damageTextIndex][4] = ("" + value).length();
		damageTexts[damageTextIndex][1] = y;

		// Negative values use 12-pixel glyphs and rise 20 to 40 pixels; positive values use
		// 9-pixel glyphs and rise 0 to 20. x is centred on the length, for example x - 18 for -25.
		if (damageTexts[damageTextIndex][2] < 0)
		{
			damageTexts[damageTextIndex][0] = x - (damageTexts[damageTextIndex][4] * 12) / 2;
			damageTexts[damageTextIndex][1] = damageTexts[damageTextIndex][1]
					- GameUi.randomBetween(20, 40);
		}
		else if (damageTexts[damageTextIndex][2] > 0)
		{
			damageTexts[damageTextIndex][0] = x - (damageTexts[damageTextIndex][4] * 9) / 2;
			damageTexts[damageTextIndex][1] = damageTexts[damageTextIndex][1]
					- GameUi.randomBetween(0, 20);
		}
		// A random -15 to 15 pixel jitter keeps hits in the same spot from stacking exactly.
		damageTexts[damageTextIndex][0] = damageTexts[damageTextIndex][0]
				+ GameUi.randomBetween(-15, 15);

		// The ring wraps at 20, overwriting the oldest entry.
		damageTextIndex++;
		if (damageTextIndex >= 20) damageTextIndex = 0;
	}
		
	public void paintDamageTexts(Graphics g)
	{
		for (byte i = 0; i < 20; i++)
		{
			// Each shown entry lives 10 paints and rises one pixel per paint.
			if (damageTexts[i][0] != 0 && damageTexts[i][1] != 0)
			{
				if (damageTexts[i][2] < 0)
				{
					drawNumber(g, 92, 12, GameUi.absolute(damageTexts[i][2]), damageTexts[i][0], damageTexts[i][1],
							damageTexts[i][4], false, 0);
				}
				else if (damageTexts[i][2] > 0)
				{
					drawNumber(g, 21, 9, damageTexts[i][2], damageTexts[i][0], damageTexts[i][1],
							damageTexts[i][4], false, 0);
				}
				damageTexts[i][3]--;
				damageTexts[i][1]--;
				if (damageTexts[i][3] <= 0)
				{
					damageTexts[i][0] = 0;
					damageTexts[i][1] = 0;
				}
			}
		}
	}
	
	public void drawNumber(Graphics g, int sheetIdx, int glyphW, int value, int posX, int posY, int length, boolean forceRender, int gap)
	{
		int place = 1;
		int digit = 0;

		// digits are laid out right to left, least significant first
		for (byte t = 0; t < length; t++)
		{
			// Digits are placed right to left, the t-th lowest at posX + (length - 1 - t) *
			// glyphW, and each higher digit moves a further gap pixels left. Value 305, length 5,
			// glyphW 7 at posX 0 draws 5 at 28, 0 at 21 and 3 at 14, leaving 0 and 7 empty.
			int drawX = posX + (length - 1 - t) * glyphW - t * gap;

			// digit stays 0 once place passes value, so the leading positions carry zeros.
			if (value >= place && value != 0 && place != 0)
			{
				digit = value / place % 10;
			}

			// forceRender draws those leading zeros, giving a fixed width such as 05 for a
			// two-digit hour; otherwise only places up to value are drawn, plus a single 0 for a
			// zero value.
			if (forceRender)
			{
				g.drawImage(images[sheetIdx + digit], drawX, posY, 0);
			}
			else if (place <= value || (value == 0 && t == 0))
			{
				g.drawImage(images[sheetIdx + digit], drawX, posY, 0);
			}

			place = place * 10;
			digit = 0;
		}
	}
	
	public void paintHud(Graphics g)
	{
		// The HUD art is 240 wide and centred; the black fill starts at GameUi.BOTTOM_Y below the
		// play area.
		int x = (MainCanvas.screenWidth - 240) / 2;

		g.setColor(0x00000000);
		g.fillRect(0, GameUi.BOTTOM_Y, MainCanvas.screenWidth, GameUi.BOTTOM_Y);

		skin.drawItems(g, 41, null, x, GameUi.BOTTOM_Y);

		// LEFT COMMAND
		if (GameUi.softKeyLeftCode == -6)
		{
			g.drawImage(images[13], 0, MainCanvas.screenHeight - 15, 0);
			g.drawImage(images[12], MainCanvas.screenWidth - 28, MainCanvas.screenHeight
					- 15, 0);
		}
		else
		{
			g.drawImage(images[12], 0, MainCanvas.screenHeight - 15, 0);
			g.drawImage(images[13], MainCanvas.screenWidth - 28, MainCanvas.screenHeight
					- 15, 0);
		}

		// Narrower offset on 176-pixel-wide screens; handlePointerDown uses the same panel
		// placement.
		int panelX = (MainCanvas.screenWidth - 176) / 2;
		int panelY;

		if (MainCanvas.screenWidth == 176)
		{
			panelY = GameUi.BOTTOM_Y + 5;
		}
		else
		{
			panelY = GameUi.BOTTOM_Y + 13;
		}

		g.drawImage(images[20], panelX, panelY, 0);

		skin.drawItems(g, 42, null, panelX + 33, panelY + 1);
		skin.drawItems(g, 43, null, panelX + 33, panelY + 14);
		skin.drawItems(g, 44, null, panelX + 33, panelY + 27);

		skin.drawItems(g, 46, null, panelX, panelY + 28);

		skin.drawItems(g, 49, null, panelX + 98, panelY + 1);
		skin.drawItems(g, 50, null, panelX + 118, panelY + 1);
		skin.drawItems(g, 47, null, panelX + 138, panelY + 1);
		skin.drawItems(g, 48, null, panelX + 158, panelY + 1);

		// CellGrid row 3, slot 0, column 13 is the player's energy; each skill lights when it
		// reaches its level-scaled cost. At level 5 the costs are 19, 29, 58 and 108, and the
		// third also needs purchased4.
		int energy = CellGrid.getCellData(3, 0, 13);
		if (energy >= 15 + (canvas.player.getLevel() - 1))
			skin.drawItems(g, 39, null, panelX + 99, panelY + 2);
		else
			skin.drawItems(g, 51, null, panelX + 99, panelY + 2);

		if (energy >= 25 + (canvas.player.getLevel() - 1))
			skin.drawItems(g, 40, null, panelX + 119, panelY + 2);
		else
			skin.drawItems(g, 52, null, panelX + 119, panelY + 2);

		if (energy >= 50 + (canvas.player.getLevel() - 1) * 2 && isPurchased4())
			skin.drawItems(g, 37, null, panelX + 139, panelY + 2);
		else
			skin.drawItems(g, 53, null, panelX + 139, panelY + 2);

		if (energy >= 100 + (canvas.player.getLevel() - 1) * 2)
			skin.drawItems(g, 38, null, panelX + 159, panelY + 2);
		else
			skin.drawItems(g, 54, null, panelX + 159, panelY + 2);

		skin.drawItems(g, 45, null, panelX + 98, panelY + 27);

		drawNumber(g, 43, 7, canvas.player.getLevel(), panelX + 18, panelY + 29, 2, false, 0);// level

		// Columns 12 and 10 (current over max, drawn red) and 13 over 11 (yellow) feed 60-pixel
		// bars through GameUi.scaleByRatio, with the numbers right-aligned beside them.
		int hpBar = GameUi.scaleByRatio(CellGrid.getCellData(3, 0, 12), CellGrid.getCellData(3, 0, 10), 60L);

		drawDoubleNumber(g, 88, 70, 5, CellGrid.getCellData(3, 0, 12), CellGrid.getCellData(3,
				0, 10), panelX + 97, panelY + 1);
		g.setColor(255, 0, 0);
		g.fillRect(panelX + 35, panelY + 8, hpBar, 4);

		int rageBar = GameUi.scaleByRatio(CellGrid.getCellData(3, 0, 13), CellGrid.getCellData(3, 0, 11), 60L);

		drawDoubleNumber(g, 88, 70, 5, CellGrid.getCellData(3, 0, 13), CellGrid.getCellData(3,
				0, 11), panelX + 97, panelY + 14);
		g.setColor(255, 255, 0);
		g.fillRect(panelX + 35, panelY + 21, rageBar, 4);

		// EXP
		int expBar = GameUi.scaleByRatio(canvas.player.getExp(), canvas.player.getExpToLevel(), 60L);

		drawDoubleNumber(g, 88, 70, 5, (int) canvas.player.getExp(), (int) canvas.player
				.getExpToLevel(), panelX + 97, panelY + 27);
		g.setColor(0, 255, 0);
		g.fillRect(panelX + 35, panelY + 34, expBar, 4);

		// SCORE
		drawNumber(g, 70, 5, score, panelX + 125, panelY + 29, 10, false, 0);

		// For two paints after a new hit (comboTimer 20 and 19), digits get a 4-pixel gap and the
		// labels shift right, so a fresh combo visibly widens.
		if (combo > 0)
		{
			int comboX = MainCanvas.screenWidth - 170;
			int comboY = 50;

			if (comboTimer > 18)
			{
				drawNumber(g, 92, 12, combo, comboX, comboY, 10, false, 4);
				g.drawImage(images[90], comboX + 124, comboY - 3, 0);
				g.drawImage(images[91], comboX + 149, comboY - 3, 0);
			}
			else
			{
				drawNumber(g, 92, 12, combo, comboX, comboY, 10, false, 0);
				g.drawImage(images[90], comboX + 120, comboY - 3, 0);
				g.drawImage(images[91], comboX + 141, comboY - 3, 0);
			}
		}

		// buff icons; they blink during the last 20 ticks
		int iconX = 0;

		if (attackBoostTimer != 0)
		{
			// Boost timers count down only during play, so menus pause them; each icon is drawn
			// every paint until its last 20 ticks, then only on even ticks.
			if (screenState == PHASE_0) attackBoostTimer--;
			if (attackBoostTimer % 2 == 0 || attackBoostTimer > 20)
			{
				g.drawImage(images[5], iconX, GameUi.BOTTOM_Y - 16, 0);
				g.drawImage(images[9], iconX + 16, GameUi.BOTTOM_Y - 16, 0);
			}
			// Active boosts are packed left to right, 32 pixels apart.
			iconX += 0x20;
		}

		if (defenceBoostTimer != 0)
		{
			if (screenState == PHASE_0) defenceBoostTimer--;
			if (defenceBoostTimer % 2 == 0 || defenceBoostTimer > 20)
			{
				g.drawImage(images[6], iconX, GameUi.BOTTOM_Y - 16, 0);
				g.drawImage(images[9], iconX + 16, GameUi.BOTTOM_Y - 16, 0);
			}
			iconX += 0x20;
		}

		if (criticalBoostTimer != 0)
		{
			if (screenState == PHASE_0) criticalBoostTimer--;
			if (criticalBoostTimer % 2 == 0 || criticalBoostTimer > 20)
			{
				g.drawImage(images[7], iconX, GameUi.BOTTOM_Y - 16, 0);
				g.drawImage(images[9], iconX + 16, GameUi.BOTTOM_Y - 16, 0);
			}
			iconX += 0x20;
		}

		if (speedBoostTimer != 0)
		{
			if (screenState == PHASE_0) speedBoostTimer--;
			if (speedBoostTimer % 2 == 0 || speedBoostTimer > 20)
			{
				g.drawImage(images[8], iconX, GameUi.BOTTOM_Y - 16, 0);
				g.drawImage(images[9], iconX + 16, GameUi.BOTTOM_Y - 16, 0);
			}
		}

		// The popup number is anchored 16 pixels into the skill panel.
		int popupX = (MainCanvas.screenWidth - 176) / 2;
		int popupY;

		if (MainCanvas.screenWidth == 176)
		{
			popupY = GameUi.BOTTOM_Y + 5;
		}
		else
		{
			popupY = GameUi.BOTTOM_Y + 13;
		}

		paintNumberPopup(g, popupX + 16, popupY);
	}
	
	public void drawDoubleNumber(Graphics g, int separatorIdx, int sheetIdx, int glyphW, int firstVal, int secondVal, int rightX, int y)
	{
		// draws "first/second" right-aligned at rightX
		int firstLen = ("" + firstVal).length();
		int secondLen = ("" + secondVal).length();

		// Lays out "first/second" ending at rightX: the start is rightX minus (firstLen +
		// secondLen + 1) glyph widths, the extra one being the separator. For 45/120 with 5-pixel
		// glyphs the start is rightX - 30, the separator is at rightX - 20 and 120 starts at
		// rightX - 15.
		int startX = rightX - firstLen * glyphW - secondLen * glyphW - glyphW;

		drawNumber(g, sheetIdx, glyphW, firstVal, startX, y, firstLen, false, 0);

		startX += firstLen * glyphW;

		g.drawImage(images[separatorIdx], startX, y, 0);

		drawNumber(g, sheetIdx, glyphW, secondVal, startX + glyphW, y, secondLen,
				false, 0);
	}
	
	public void addScore(int amount)
	{
		score += amount;
	}

	/**
	 * Each hit restarts the 20-paint window after which paintScene clears the combo.
	 */
	public void addCombo(int value)
	{
		combo += value;
		comboTimer = 20;
	}

	public void setBanner(int kind, int duration)
	{
		bannerKind = kind;
		bannerTimer = duration;
	}
	
	public void paintCharacterPanel(Graphics g)
	{
		int x = (MainCanvas.screenWidth - 176) / 2;
		int y = (MainCanvas.screenHeight - 200) / 2;

		int progress = 0;
		int goal = 0;

		// The absolute value picks the tab, so a tab looks the same whether or not its list is
		// entered; the negative sign only adds the cursor.
		if (GameUi.absolute(subState) == 0)
		{
			skin.drawItems(g, 2, null, x, y);

			g.setColor(255, 255, 255);
			if (canvas.player.getRank() != -1)
			{
				g.drawString(GameUi.SKILL_TEXTS[44
					+ canvas.player.getRank()], x + 100, y + 35 - canvas.textRenderer.getLineHeight()
					/ 2, Graphics.TOP | Graphics.HCENTER);
			}

			// level
			drawNumber(g, 43, 7, canvas.player.getLevel(), x + 80, y + 53, 2, false, 0);

			drawDoubleNumber(g, 68, 58, 7, (int) canvas.player.getExp(), (int) canvas.player
					.getExpToLevel(), x + 160, y + 69);

			// Columns 0 to 4 of the player's stat row are drawn in one column and 5 to 9 in a
			// second column 39 pixels to the right.
			drawNumber(g, 58, 7, CellGrid.getCellData(3, 0, 0), x + 85, y + 103, 5, false, 0);
			drawNumber(g, 58, 7, CellGrid.getCellData(3, 0, 1), x + 85, y + 119, 5, false, 0);
			drawNumber(g, 58, 7, CellGrid.getCellData(3, 0, 2), x + 85, y + 135, 5, false, 0);
			drawNumber(g, 58, 7, CellGrid.getCellData(3, 0, 3), x + 85, y + 151, 5, false, 0);
			drawNumber(g, 58, 7, CellGrid.getCellData(3, 0, 4), x + 78, y + 167, 5, false, 0);
			g.drawImage(images[69], x + 113, y + 167, 0);

			drawNumber(g, 43, 7, CellGrid.getCellData(3, 0, 5), x + 124, y + 103, 5, false, 0);
			drawNumber(g, 43, 7, CellGrid.getCellData(3, 0, 6), x + 124, y + 119, 5, false, 0);
			drawNumber(g, 43, 7, CellGrid.getCellData(3, 0, 7), x + 124, y + 135, 5, false, 0);
			drawNumber(g, 43, 7, CellGrid.getCellData(3, 0, 8), x + 124, y + 151, 5, false, 0);
			drawNumber(g, 43, 7, CellGrid.getCellData(3, 0, 9), x + 117, y + 167, 5, false, 0);
			g.drawImage(images[57], x + 152, y + 167, 0);

			g.drawImage(images[56], x + 124, y + 103, 0);
			g.drawImage(images[56], x + 124, y + 119, 0);
			g.drawImage(images[56], x + 124, y + 135, 0);
			g.drawImage(images[56], x + 124, y + 151, 0);
			g.drawImage(images[56], x + 124, y + 167, 0);

		}
		else if (GameUi.absolute(subState) == 1)
		{
			skin.drawItems(g, 0, null, x, y);

			// Tab 1 shows text 2 + subIndex; changing subIndex goes through resetTimer so the text
			// is laid out again.
			drawTextColor(g, 2 + subIndex,
					255, 255, 255, x + 7, y + 77, 162, 102);

			if (subState == -1)
			{
				GameUi.drawImage(images[14], g, 2, x + 10 - frame % 2
						+ subIndex * 34, y + 35);
			}
		}
		else if (GameUi.absolute(subState) == 2)
		{
			skin.drawItems(g, 15, null, x, y);

			// Only rows whose y falls in [y + 30, y + 108) show, two rows 39 apart. subIndex 5
			// shows rows 5 and 6; the first visible row stops at 17 so the end shows rows 17 and
			// 18.
			byte firstVisible;
			if (subIndex >= 18)
			{
				firstVisible = 17;
			}
			else
			{
				firstVisible = (byte) subIndex;
			}

			for (byte iter = 0; iter < 19; iter++)
			{
				int yy = y + 30 + (iter - firstVisible) * 39;

				if (yy >= y + 30 && yy < y + 108)
				{
					if (isAchievementDone(iter))
					{
						g.setColor(0, 255, 0);
					}
					else
					{
						g.setColor(255, 255, 255);
					}

					g.drawString(GameUi.SKILL_TEXTS[6 + iter],
							GameUi.HALF_WIDTH, yy + 15 - canvas.textRenderer.getLineHeight() / 2,
							Graphics.TOP | Graphics.HCENTER);
					if (subIndex == iter && subState < 0)
					{
						GameUi.drawImage(images[14], g, 2, x + 10 - frame % 2, yy + 5);
					}
				}
			}

			drawTextColor(g, 25 + subIndex,
					255, 255, 255, x + 7, y + 107, 163, 70);

			// Progress and goal repeat the thresholds in checkAchievements and are capped at the
			// goal, so level 20 against goal 15 shows 15/15.
			if (subIndex == 0)
			{
				progress = canvas.player.getLevel();
				goal = 2;
				if (progress > goal) progress = goal;
			}
			else if (subIndex == 1)
			{
				progress = canvas.player.getLevel();
				goal = 8;
				if (progress > goal) progress = goal;
			}
			else if (subIndex == 2)
			{
				progress = canvas.player.getLevel();
				goal = 15;
				if (progress > goal) progress = goal;
			}
			else if (subIndex == 3)
			{
				progress = canvas.player.getLevel();
				goal = 30;
				if (progress > goal) progress = goal;
			}
			else if (subIndex == 4)
			{
				progress = canvas.player.getLevel();
				goal = 50;
				if (progress > goal) progress = goal;
			}
			else if (subIndex == 5)
			{
				progress = totalKills;
				goal = 100;
				if (progress > goal) progress = goal;
			}
			else if (subIndex == 6)
			{
				progress = totalKills;
				goal = 500;
				if (progress > goal) progress = goal;
			}
			else if (subIndex == 7)
			{
				progress = totalKills;
				goal = 1000;
				if (progress > goal) progress = goal;
			}
			else if (subIndex == 8)
			{
				progress = totalKills;
				goal = 5000;
				if (progress > goal) progress = goal;
			}
			else if (subIndex == 9)
			{
				progress = type1Kills;
				goal = 300;
				if (progress > goal) progress = goal;
			}
			else if (subIndex == 10)
			{
				progress = type2Kills;
				goal = 300;
				if (progress > goal) progress = goal;
			}
			else if (subIndex == 11)
			{
				progress = type3Kills;
				goal = 300;
				if (progress > goal) progress = goal;
			}
			else if (subIndex == 12)
			{
				progress = type4Kills;
				goal = 300;
				if (progress > goal) progress = goal;
			}
			else if (subIndex == 13)
			{
				progress = cRatings;
				goal = 3;
				if (progress > goal) progress = goal;
			}
			else if (subIndex == 14)
			{
				progress = bRatings;
				goal = 3;
				if (progress > goal) progress = goal;
			}
			else if (subIndex == 15)
			{
				progress = aRatings;
				goal = 3;
				if (progress > goal) progress = goal;
			}
			else if (subIndex == 16)
			{
				progress = sRatings;
				goal = 3;
				if (progress > goal) progress = goal;
			}
			else if (subIndex == 17)
			{
				progress = sRatings;
				goal = 10;
				if (progress > goal) progress = goal;
			}
			else if (subIndex == 18)
			{
				// The last entry counts how many of the other 18 are done.
				for (byte iter = 0; iter < 18; iter++)
				{
					if (isAchievementDone(iter))
					{
						progress++;
					}
				}
				goal = 18;
			}

			g.drawImage(images[125], x + 30, y + 200 - 20, 0);
			g.drawImage(images[126], x + 45, y + 200 - 20, 0);
			g.drawImage(images[105], x + 60, y + 200 - 18, 0);

			drawDoubleNumber(g, 68, 58, 7, progress, goal, x + 176
				- 30, y + 200 - 18);

		}
		else if (GameUi.absolute(subState) == 3)
		{
			skin.drawItems(g, 5, null, x, y);

			// Same two-row window over 8 ranks, stopping at 6 so the end shows ranks 6 and 7.
			byte firstVisible;
			if (subIndex >= 7)
			{
				firstVisible = 6;
			}
			else
			{
				firstVisible = (byte) subIndex;
			}

			for (byte iter = 0; iter < 8; iter++)
			{
				int yy = y + 30 + (iter - firstVisible) * 39;

				if (yy >= y + 30 && yy < y + 108)
				{
					// The current rank is green, ranks above it red and ranks below it white.
					if (canvas.player.getRank() == iter)
					{
						g.setColor(0, 255, 0);
					}
					else if (canvas.player.getRank() < iter)
					{
						g.setColor(255, 0, 0);
					}
					else if (canvas.player.getRank() > iter)
					{
						g.setColor(255, 255, 255);
					}

					g.drawString(GameUi.SKILL_TEXTS[44 + iter],
							GameUi.HALF_WIDTH, yy + 8, Graphics.TOP | Graphics.HCENTER);
					if (subIndex == iter && subState < 0)
					{
						GameUi.drawImage(images[14], g, 2, x + 10 - frame % 2, yy + 5);
					}
				}
			}

			drawTextColor(g, 52 + subIndex,
					255, 255, 255, x + 7, y + 107, 163, 70);

		}
		else if (GameUi.absolute(subState) == 4)
		{
			skin.drawItems(g, 13, null, x, y);

			// The selected offer uses its highlight art (25 + index); the others draw a base (3)
			// with their icon (16 + index).
			for (byte iter = 0; iter < 5; iter++)
			{
				if (subIndex == iter && subState < 0)
				{
					skin.drawItems(g, 25 + iter, null, 17 + x + iter * 30, y + 20);
				}
				else
				{
					skin.drawItems(g, 3, null, 17 + x + iter * 30, y + 20);
					skin.drawItems(g, 16 + iter, null, 17 + x + iter * 30, y + 20);
				}
			}

			if (subState < 0)
			{
				g.drawImage(images[14], x + 5 + frame % 2, y + 60, 0);
				GameUi.drawImage(images[14], g, 2,
						x + 176 - 17 - 5 - frame % 2, y + 60);
			}

			drawTextRgb(g, GameUi.HELP_TEXTS[73 + subIndex],
					255, 255, 255, x + 7, y + 122, 160, 50);

			// The banner stays 51 paints: flashTimer goes 1 to 51 and is cleared on the paint it
			// passes 50.
			if (flashOn)
			{
				flashTimer++;

				if (flashTimer > 50)
				{
					flashTimer = 0;
					flashOn = false;
				}

				skin.drawItems(g, 35, null, (MainCanvas.screenWidth - 125) / 2,
						(MainCanvas.screenHeight - 32) / 2);

				g.setColor(255, 255, 255);

				g.drawString(GameUi.SKILL_TEXTS[80], MainCanvas.screenWidth / 2, MainCanvas.screenHeight
					/ 2 - canvas.textRenderer.getLineHeight()
					/ 2, Graphics.TOP | Graphics.HCENTER);
			}
		}

		// The tab arrows show only at tab level; inside a list they are replaced by the list
		// cursor.
		if (subState >= 0)
		{
			g.drawImage(images[14], x + 5 + frame % 2, y + 5, 0);
			GameUi.drawImage(images[14], g, 2, x + 176 - 17 - 5
					- frame % 2, y + 5);
		}

		g.setColor(0x00FFFFFF);

		GameUi.drawSoftKeyLabels(g, (byte)0, (byte)1, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
	}

	public void drawTextColor(Graphics g, int textIdx,
			int r, int gr, int b, int x, int y, int width, int height)
	{
		// The text is laid out once per firstDraw, so textIdx is read only on that paint; a new
		// index has no effect until resetTimer sets firstDraw again.
		if (firstDraw)
		{
			firstDraw = false;
			
			canvas.textRenderer.reset();
			canvas.textRenderer.drawText(GameUi.SKILL_TEXTS[textIdx], width, height, false, 0,
					GraphicsUtil.argb((byte)0, (byte)r, (byte)gr, (byte)b));
	
		}

		g.setColor(r, gr, b);

		canvas.textRenderer.paintText(g, x, y);
		
		// scrollTicks must pass 30, so the text pages down once every 31 paints.
		scrollTicks++;

		// auto-scroll the text every 30 frames
		if (scrollTicks > 30)
		{
			canvas.textRenderer.scrollDown();
			scrollTicks = 0;
		}
	}

	public void drawTextRgb(Graphics g, String text,
			int r, int gr, int b, int x, int y, int width, int height)
	{
		// Same layout-once rule as drawTextColor, but with a string instead of an index.
		if (firstDraw)
		{
			firstDraw = false;
			canvas.textRenderer.reset();
			canvas.textRenderer.drawText(text, width, height, false, 0,
					GraphicsUtil.argb((byte)0, (byte)r, (byte)gr, (byte)b));

		}

		g.setColor(r, gr, b);

		canvas.textRenderer.paintText(g, x, y);
		
		scrollTicks++;

		if (scrollTicks > 30)
		{
			canvas.textRenderer.scrollDown();
			scrollTicks = 0;
		}
	}

	public void resetTimer()
	{
		// Must be called whenever the text to show changes; otherwise the renderer keeps the old
		// text.
		scrollTicks = 0;
		firstDraw = true;
		canvas.textRenderer.reset();
	}

	public void checkSceneTrigger()
	{
		if (screenState == PHASE_0 && (canvas.player.getDeltaX(0) != 0 || canvas.player.getDeltaY(0) != 0))
		{
			short[] region = TileMap.getRegionAt(canvas.player.getPosX(0),
					canvas.player.getPosY(0));
			// Runs only while the player is moving. A region whose first value is not -1 sends the
			// game to that scene with its second value as the new region type, unless its third
			// value equals entryRegion.
			if (region[0] != -1 && entryRegion != region[2])
			{
				sceneId = (byte) region[0];
				subScene = 0;
				regionType = (byte) region[1];
				MainCanvas.changeState(MainCanvas.STATE_GAME);
			}
		}
	}

	public void checkQueuedScene()
	{
		// Counts down the delay set on the script handler and, on reaching 0, moves to the scene
		// and region type the handler holds.
		if (canvas.scriptHandler.getSceneDelay() != 0)
		{
			canvas.scriptHandler.setSceneDelay(canvas.scriptHandler.getSceneDelay() - 1);
			if (canvas.scriptHandler.getSceneDelay() == 0)
			{
				sceneId = (byte) canvas.scriptHandler.getNextSceneId();
				subScene = 0;
				regionType = (byte) canvas.scriptHandler.getNextRegionType();
				MainCanvas.changeState(MainCanvas.STATE_GAME);
			}
		}
	}

	public void checkPendingScene()
	{
		// Same countdown for the handler's menu delay, ending in the main menu.
		if (canvas.scriptHandler.getMenuDelay() != 0)
		{
			canvas.scriptHandler.setMenuDelay(canvas.scriptHandler.getMenuDelay() - 1);
			if (canvas.scriptHandler.getMenuDelay() == 0)
			{
				MainCanvas.changeState(MainCanvas.STATE_MENU);
			}
		}
	}

	public void loadScript()
	{
		canvas.scriptHandler.playScript("scene" + sceneId + ""
				+ subScene);
	}

	public void setSuspended(boolean value)
	{
		suspended = value;
	}
	
	/**
	 * A new boost always starts when none of that kind is running; a running one is replaced only
	 * by an equal or stronger percent. Either way the timer restarts at 450 ticks, 30 seconds at
	 * the 15 ticks per second used by paintStats.
	 */
	public void addBadge(byte id, byte percent)
	{
	    // a running badge is only replaced by one of equal or higher level
	    if (id == 0)
		{
			if (attackBoostTimer != 0)
			{
				if (percent >= attackBoost)
				{
				    attackBoost = percent;
					attackBoostTimer = 30 * 15;
				}
			}
			else if (attackBoostTimer == 0)
			{
			    attackBoost = percent;
				attackBoostTimer = 30 * 15;
			}
		}
		else if (id == 1)
		{
			if (criticalBoostTimer != 0)
			{
				if (percent >= criticalBoost)
				{
				    criticalBoost = percent;
					criticalBoostTimer = 30 * 15;
				}
			}
			else if (criticalBoostTimer == 0)
			{
			    criticalBoost = percent;
				criticalBoostTimer = 30 * 15;
			}
		}
		else if (id == 2)
		{
			if (defenceBoostTimer != 0)
			{
				if (percent >= defenceBoost)
				{
				    defenceBoost = percent;
					defenceBoostTimer = 30 * 15;
				}
			}
			else if (defenceBoostTimer == 0)
			{
			    defenceBoost = percent;
				defenceBoostTimer = 30 * 15;
			}
		}
		else if (id == 3)
		{
			if (speedBoostTimer != 0)
			{
				if (percent >= speedBoost)
				{
				    speedBoost = percent;
					speedBoostTimer = 30 * 15;
				}
			}
			else if (speedBoostTimer == 0)
			{
			    speedBoost = percent;
				speedBoostTimer = 30 * 15;
			}
		}
	}

	public byte getAttackBoost()
	{
		return attackBoost;
	}
	
	public short getAttackBoostTimer()
	{
		return attackBoostTimer;
	}
	
	public byte getCriticalBoost()
	{
		return criticalBoost;
	}
	
	public short getCriticalBoostTimer()
	{
		return criticalBoostTimer;
	}
	
	public byte getDefenceBoost()
	{
		return defenceBoost;
	}
	
	public short getDefenceBoostTimer()
	{
		return defenceBoostTimer;
	}
	
	public byte getSpeedBoost()
	{
		return speedBoost;
	}
	
	public short getSpeedBoostTimer()
	{
		return speedBoostTimer;
	}
	
	public void showItemText(byte kind)
	{
		// Captures the player's position once, so the text stays where the pickup happened while
		// the player moves on.
		itemTextKind = kind;
		itemTextX = (short) canvas.player.getPosX(0);
		itemTextY = (short) (canvas.player.getPosY(0) - 40);
		itemTextTimer = 15;
	}

	public void paintItemText(Graphics g)
	{
		if (itemTextTimer > 0)
		{
			itemTextTimer--;

			// The colour cycles red, green, blue with the timer, and the text rises 2 pixels per
			// paint for its 15 paints.
			if (itemTextTimer % 3 == 0)
			{
				g.setColor(255, 0, 0);
			}
			else if (itemTextTimer % 3 == 1)
			{
				g.setColor(0, 255, 0);
			}
			else if (itemTextTimer % 3 == 2)
			{
				g.setColor(0, 0, 255);
			}

			itemTextY -= 2;
			
			// purchased6 switches between two string sets, SKILL_TEXTS from 61 or from 130 plus
			// the kind.
			if( isPurchased6() ){
				g.drawString(GameUi.SKILL_TEXTS[itemTextKind + 61],
					itemTextX - TileMap.getOffsetX(), itemTextY - TileMap.getOffsetY()
					- canvas.textRenderer.getLineHeight() / 2, Graphics.TOP | Graphics.HCENTER);	
			}else{
				g.drawString(GameUi.SKILL_TEXTS[itemTextKind + 130],
					itemTextX - TileMap.getOffsetX(), itemTextY - TileMap.getOffsetY()
					- canvas.textRenderer.getLineHeight() / 2, Graphics.TOP | Graphics.HCENTER);						
			}
		}
	}

	public byte getScene()
	{
		return sceneId;
	}

	public void setupFadeIn()
	{
		// The strip state starts fully covered and uncovers over 32 paints.
		fadeStep = 16;
		fadeOffset = 32;
		fadingIn = true;
	}
	
	public void setupFadeOut()
	{
		fadeStep = 16;
		fadeOffset = 0;
		fadingOut = true;
	}
	
	/**
	 * Draws black strips fadeStep wide from the right edge; strip i is drawn while fadeOffset -
	 * fadeStep / 2 > i, with width fadeOffset - i. On a 240-wide screen at offset 20, strips 0 to
	 * 11 are drawn, strip 0 at x 224 with width 20 and strip 11 at x 48 with width 9, and the
	 * three leftmost are already clear.
	 */
	void paintFadeIn(Graphics g)
	{
		if (fadingIn)
		{
			g.setColor(0, 0, 0);

			for (byte i = 0; i < MainCanvas.screenWidth / fadeStep; i++)
			{
				if (fadeOffset - (fadeStep >> 1) > i)
					g.fillRect(MainCanvas.screenWidth - i * fadeStep - fadeStep, 0,
							fadeOffset - i, MainCanvas.screenHeight);
			}
			fadeOffset--;

			if (fadeOffset <= 0) fadingIn = false;
		}
	}
	
	public void paintFadeOut(Graphics g)
	{
		if (fadingOut)
		{
			g.setColor(0, 0, 0);

			for (byte i = 0; i < MainCanvas.screenWidth / fadeStep; i++)
			{
				if (fadeOffset - (fadeStep >> 1) > i)
					g.fillRect(MainCanvas.screenWidth - i * fadeStep - fadeStep, 0,
							fadeOffset - i, MainCanvas.screenHeight);
			}
			fadeOffset++;

			// Fade-out covers in the reverse order, ending once the offset reaches 32.
			if (fadeOffset >= fadeStep << 1) fadingOut = false;
		}
	}
	
	public void setScreenState(byte state)
	{
		screenState = state;
	}
	
	public void setKills(int value)
	{
		kills = value;
	}
	
	public int getKills()
	{
		return kills;
	}
	
	public void setAchievementLevel(int value)
	{
		achievementLevel = value;
	}
	
	public int getAchievementLevel()
	{
		return achievementLevel;
	}
	
	public void setBonus(int value)
	{
		bonus = value;
	}
	
	public int getBonus()
	{
		return bonus;
	}
	
	public void setDeaths(int value)
	{
		deaths = value;
	}
	
	public int getDeaths()
	{
		return deaths;
	}
	
	public long getElapsedTime()
	{
		return elapsedTicks;
	}
	
    public void paintStats(Graphics g)
	{
		int startX = (MainCanvas.screenWidth - 176) / 2;
		int startY = (MainCanvas.screenHeight - 200) / 2;
		skin.drawItems(g, 1, null, startX, startY);

		//score
		drawNumber(g, 58, 7, score, startX + 102, startY
				+ 25, 8, false, 0);
		//kills
		drawNumber(g, 58, 7, kills, startX + 102, startY
				+ 41, 8, false, 0);
		drawNumber(g, 58, 7, achievementLevel, startX + 102,
				startY + 57, 8, false, 0);
		drawNumber(g, 58, 7, bonus, startX + 102,
				startY + 73, 8, false, 0);
		drawNumber(g, 58, 7, deaths, startX + 102,
				startY + 89, 8, false, 0);

		// 15 ticks per second
		int seconds = (int) (elapsedTicks / 15L);
		int h = seconds / 3600;
		int rest = seconds % 3600;
		int m = rest / 60;
		int s = rest % 60;

		// With purchased5 the shown time is fixed at 0:02:59, which also puts the time bonus below
		// in its top tier.
		if (isPurchased5())
		{
			h = 0;
			m = 2;
			s = 59;
		}
		
		drawNumber(g, 58, 7, h, startX + 102,
				startY + 105, 2, true, 0);
		g.drawImage(images[105], startX + 118, startY + 105, 0);
		drawNumber(g, 58, 7, m, startX + 123,
				startY + 105, 2, true, 0);
		g.drawImage(images[105], startX + 139, startY + 105, 0);
		drawNumber(g, 58, 7, s, startX + 144,
				startY + 105, 2, true, 0);

		// The tally is score / 100 + kills * 10, a time bonus from minutes alone, then bonus * 30
		// and achievementLevel * 30. For example score 12000, 40 kills, 2 minutes, bonus 2 and
		// level 3 give 120 + 400 + 1000 + 60 + 90 = 1670.
		int points = score / 100 + kills * 10;

		if (m < 3) points += 1000;
		else if (m < 5) points += 500;
		else if (m < 8) points += 300;
		else points += 100;
		
		int subtotal = points + bonus * 30 + achievementLevel * 30;
		int total;
		
		// Deaths add 200 for none, 1000 per death for 1 to 5, and 8000 for 6 or more; the example
		// above with no deaths totals 1870.
		if (deaths == 0)
		{
			total = subtotal + 200;
		}
		else if (deaths == 1)
		{
			total = subtotal + 1000;
		}
		else if (deaths == 2)
		{
			total = subtotal + 2000;
		}
		else if (deaths == 3)
		{
			total = subtotal + 3000;
		}
		else if (deaths == 4)
		{
			total = subtotal + 4000;
		}
		else if (deaths == 5)
		{
			total = subtotal + 5000;
		}
		else
		{
			total = subtotal + 8000;
		}

		drawNumber(g, 58, 7, total, startX + 102, startY
				+ 121, 8, false, 0);
		
		// STARS
		if (total <= 1000)
		{
			// Thresholds map the total to ranks 0 to 7; 1870 falls under 2500 and gives rank 2.
			// raiseRank is called with it on every paint of this screen.
			canvas.player.raiseRank((byte) 0);
			g.drawImage(images[39], startX + 130, startY + 137, 0);
		}
		else if (total <= 1500)
		{
			canvas.player.raiseRank((byte) 1);
			g.drawImage(images[38], startX + 130, startY + 137, 0);
		}
		else if (total <= 2500)
		{
			canvas.player.raiseRank((byte) 2);
			g.drawImage(images[37], startX + 130, startY + 137, 0);
		}
		else if (total <= 4000)
		{
			// Totals from 2501 to 10000 also count one C, B, A or S rating, once per scene entry.
			if (ratingUncounted)
			{
				ratingUncounted = false;
				cRatings++;
			}
			canvas.player.raiseRank((byte) 3);
			g.drawImage(images[36], startX + 130, startY + 137, 0);
		}
		else if (total <= 6000)
		{
			if (ratingUncounted)
			{
				ratingUncounted = false;
				bRatings++;
			}
			canvas.player.raiseRank((byte) 4);
			g.drawImage(images[35], startX + 130, startY + 137, 0);
		}
		else if (total <= 8000)
		{
			if (ratingUncounted)
			{
				ratingUncounted = false;
				aRatings++;
			}
			canvas.player.raiseRank((byte) 5);
			g.drawImage(images[34], startX + 130, startY + 137, 0);
		}
		else if (total <= 10000)
		{
			if (ratingUncounted)
			{
				ratingUncounted = false;
				sRatings++;
			}
			canvas.player.raiseRank((byte) 6);
			g.drawImage(images[33], startX + 130, startY + 137, 0);
		}
		else
		{
			canvas.player.raiseRank((byte) 7);
			g.drawImage(images[33], startX + 135, startY + 137, 0);
			g.drawImage(images[33], startX + 125, startY + 137, 0);
		}

		// This band is filled over the panel after the rows are drawn, covering the panel area at
		// startY + 86.
		g.setColor(0x1D4654);
		g.fillRect(startX + 15, startY + 86, 144, 14);

		g.setColor(255, 255, 255);
		g.drawString(GameUi.SKILL_TEXTS[44 + canvas.player.getRank()],
			startX + 100, startY + 170 - canvas.textRenderer.getLineHeight() / 2,
			Graphics.TOP | Graphics.HCENTER);

		g.setColor(0x00FFFFFF);
		GameUi.drawSoftKeyLabels(g, (byte)0, (byte)-1, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
	}

	public void checkQueuedAction()
	{
		if (actionQueued)
		{
			// The last scene of each challenge (each start plus 5) records the highest challenge
			// finished. The "tz" byte only grows: a stored 3 stays 3 after scene 45.
			if (sceneId == 39 || sceneId == 45 || sceneId == 51
					|| sceneId == 57 || sceneId == 63 || sceneId == 69)
			{
				byte unlocked = 0;
				if (SaveStore.load("tz"))
					unlocked = SaveStore.readByte();
				SaveStore.create("tz", 1);
				if (sceneId == 39)
				{
					SaveStore.writeByte((byte) Math.max(unlocked, 1));
				}
				else if (sceneId == 45)
				{
					SaveStore.writeByte((byte) Math.max(unlocked, 2));
				}
				else if (sceneId == 51)
				{
					SaveStore.writeByte((byte) Math.max(unlocked, 3));
				}
				else if (sceneId == 57)
				{
					SaveStore.writeByte((byte) Math.max(unlocked, 4));
				}
				else
				{
					SaveStore.writeByte((byte) Math.max(unlocked, 5));
				}
				SaveStore.save();

				// saveGame(false) stores the updated counters with the last saved story position,
				// so a challenge never becomes the resume point.
				saveGame(false);
				MainCanvas.changeState(MainCanvas.STATE_MENU);
				return;
			}
			else if (sceneId == 5)
			{
				// Scene 5 continues in 33, 17 in 18 and 24 in 25; any other scene, including 11
				// and 32, is re-entered under the same id.
				sceneId = 33;
			}
			else if (sceneId == 11)
			{
				sceneId = 11;
			}
			else if (sceneId == 17)
			{
				sceneId = 18;
			}
			else if (sceneId == 24)
			{
				sceneId = 25;
			}
			else if (sceneId == 32)
			{
				sceneId = 32;
			}
			
			// The new scene starts at subScene 0 and region type 0; changeState to STATE_GAME
			// makes the canvas enter it.
			subScene = 0;
			regionType = 0;
			actionQueued = false;
	        MainCanvas.changeState(MainCanvas.STATE_GAME);
		}
	}

	public void addKillCount()
	{
		totalKills++;
	}

	public void addType1Kill()
	{
		type1Kills++;
	}

	public void addType2Kill()
	{
		type2Kills++;
	}

	public void addType3Kill()
	{
		type3Kills++;
	}

	public void addType4Kill()
	{
		type4Kills++;
	}

	public void checkAchievements()
	{
		// Checks only during play with no script or fade, and shows at most one achievement per
		// call because the branches are chained; once state 8 is set no further checks run until
		// play resumes.
		if (screenState != PHASE_0 || canvas.scriptHandler.isActive() || fadingOut ||
				fadingIn) return;

		// maxLevel only grows, so a level achievement stays earned even if the level later drops.
		if (canvas.player.getLevel() > maxLevel)
		{
			maxLevel = (byte) canvas.player.getLevel();
		}

		// Each achievement switches to the popup with its index, clears the page and text state,
		// and asks the player to recalculate.
		if (!achieved0 && maxLevel >= 2)
		{
			achieved0 = true;
			screenState = 8;	
			achIndex = 0;
			achStep = 0;
			resetTimer();
			canvas.player.recalculate();
		}
		else if (!achieved1 && maxLevel >= 8)
		{
			achieved1 = true;
			screenState = 8;	
			achIndex = 1;
			achStep = 0;
			resetTimer();
			canvas.player.recalculate();
		}
		else if (!achieved2 && maxLevel >= 15)
		{
			achieved2 = true;
			screenState = 8;	
			achIndex = 2;
			achStep = 0;
			resetTimer();
			canvas.player.recalculate();
		}
		else if (!achieved3 && maxLevel >= 30)
		{
			achieved3 = true;
			screenState = 8;	
			achIndex = 3;
			achStep = 0;
			resetTimer();
			canvas.player.recalculate();
		}
		else if (!achieved4 && maxLevel >= 50)
		{
			achieved4 = true;
			screenState = 8;	
			achIndex = 4;
			achStep = 0;
			resetTimer();
			canvas.player.recalculate();
		}
		else if (!achieved5 && totalKills >= 100)
		{
			achieved5 = true;
			screenState = 8;	
			achIndex = 5;
			achStep = 0;
			resetTimer();
			canvas.player.recalculate();
		}
		else if (!achieved6 && totalKills >= 500)
		{
			achieved6 = true;
			screenState = 8;	
			achIndex = 6;
			achStep = 0;
			resetTimer();
			canvas.player.recalculate();
		}
		else if (!achieved7 && totalKills >= 1000)
		{
			achieved7 = true;
			screenState = 8;	
			achIndex = 7;
			achStep = 0;
			resetTimer();
			canvas.player.recalculate();
		}
		else if (!achieved8 && totalKills >= 5000)
		{
			achieved8 = true;
			screenState = 8;	
			achIndex = 8;
			achStep = 0;
			resetTimer();
			canvas.player.recalculate();
		}
		else if (!achieved9 && type1Kills >= 300)
		{
			achieved9 = true;
			screenState = 8;	
			achIndex = 9;
			achStep = 0;
			resetTimer();
			canvas.player.recalculate();
		}
		else if (!achieved10 && type2Kills >= 300)
		{
			achieved10 = true;
			screenState = 8;
			achIndex = 10;
			achStep = 0;
			resetTimer();
			canvas.player.recalculate();
		}
		else if (!achieved11 && type3Kills >= 300)
		{
			achieved11 = true;
			screenState = 8;
			achIndex = 11;
			achStep = 0;
			resetTimer();
			canvas.player.recalculate();
		}
		else if (!achieved12 && type4Kills >= 300)
		{
			achieved12 = true;
			screenState = 8;
			achIndex = 12;
			achStep = 0;
			resetTimer();
			canvas.player.recalculate();
		}
		else if (!achieved13 && cRatings >= 3)
		{
			achieved13 = true;
			screenState = 8;
			achIndex = 13;
			achStep = 0;
			resetTimer();
			canvas.player.recalculate();
		}
		else if (!achieved14 && bRatings >= 3)
		{
			achieved14 = true;
			screenState = 8;
			achIndex = 14;
			achStep = 0;
			resetTimer();
			canvas.player.recalculate();
		}
		else if (!achieved15 && aRatings >= 3)
		{
			achieved15 = true;
			screenState = 8;
			achIndex = 15;
			achStep = 0;
			resetTimer();
			canvas.player.recalculate();
		}
		else if (!achieved16 && sRatings >= 3)
		{
			achieved16 = true;
			screenState = 8;
			achIndex = 16;
			achStep = 0;
			resetTimer();
			canvas.player.recalculate();
		}
		else if (!achieved17 && sRatings >= 10)
		{
			achieved17 = true;
			screenState = 8;
			achIndex = 17;
			achStep = 0;
			resetTimer();
			canvas.player.recalculate();
		}
		else if (!achieved18 && achieved0 && achieved1 && achieved2 && achieved3 && achieved4 && achieved5 && achieved6 && achieved7 && achieved8 && achieved9 && achieved10 && achieved11 & achieved12 && achieved13 && achieved14 && achieved15 && achieved16 && achieved17)
		{
			// The last achievement needs all 18 others.
			achieved18 = true;
			screenState = 8;
			achIndex = 18;
			achStep = 0;
			resetTimer();
			canvas.player.recalculate();
		}
	}

	public boolean isAchievementDone(byte index)
	{
		// Any index outside 0..18 reads as not done.
		if (index == 0) return achieved0;
		else if (index == 1) return achieved1;
		else if (index == 2) return achieved2;
		else if (index == 3) return achieved3;
		else if (index == 4) return achieved4;
		else if (index == 5) return achieved5;
		else if (index == 6) return achieved6;
		else if (index == 7) return achieved7;
		else if (index == 8) return achieved8;
		else if (index == 9) return achieved9;
		else if (index == 10) return achieved10;
		else if (index == 11) return achieved11;
		else if (index == 12) return achieved12;
		else if (index == 13) return achieved13;
		else if (index == 14) return achieved14;
		else if (index == 15) return achieved15;
		else if (index == 16) return achieved16;
		else if (index == 17) return achieved17;
		else if (index == 18) return achieved18;
		else return false;
	}

	public void paintAchievement(Graphics g)
	{
		int x = (MainCanvas.screenWidth - 176) / 2;
		int y = (MainCanvas.screenHeight - 200) / 2;
		skin.drawItems(g, 14, null, x, y);

		g.setColor(0x00FFFFFF);
		GameUi.drawSoftKeyLabels(g, (byte)0, (byte)-1, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

		g.setColor(255, 255, 255);
		g.drawString(GameUi.SKILL_TEXTS[76], GameUi.HALF_WIDTH, y + 5, Graphics.TOP | Graphics.HCENTER);
		// Page 0 shows the name; pages 1 and 2 show texts starting at SKILL_TEXTS 83 and 102 for
		// the same index, laid out once each through drawTextRgb.
		if (achStep == 0)
		{
			g.setColor(0, 255, 0);
			g.drawString(GameUi.SKILL_TEXTS[6 + achIndex], GameUi.HALF_WIDTH, GameUi.HALF_HEIGHT - canvas.textRenderer.getLineHeight() / 2, Graphics.TOP | Graphics.HCENTER);
		} else if (achStep == 1)
		{
			drawTextRgb(g, GameUi.SKILL_TEXTS[83 + achIndex], 255, 255, 255, x + 10, y + 50, 156, 120);	
		} else if (achStep == 2)
		{
			drawTextRgb(g, GameUi.SKILL_TEXTS[102 + achIndex], 255, 255, 255, x + 10, y + 50, 156, 120);		
		}	
	}

	public void paintUnlock(Graphics g)
	{
		int x = (MainCanvas.screenWidth - 176) / 2;
		int y = (MainCanvas.screenHeight - 200) / 2;
		skin.drawItems(g, 14, null, x, y);

		g.setColor(0x00FFFFFF);
		GameUi.drawSoftKeyLabels(g, (byte)0, (byte)1, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

		g.setColor(255, 255, 255);
		g.drawString(GameUi.SKILL_TEXTS[82], GameUi.HALF_WIDTH, y + 5, Graphics.TOP | Graphics.HCENTER);

		g.setColor(0, 255, 0);
		drawTextRgb(g, GameUi.HELP_TEXTS[78], 255, 255, 255, x + 10, y + 50, 156, 120);	
	}
	
	public void savePayState()
	{
		// An 11-byte record, one byte per flag in field order; loadPayState reads the same order.
		SaveStore.create("pay", 11);
		SaveStore.writeByte((byte) (purchased0 ? 1 : 0));
		SaveStore.writeByte((byte) (purchased1 ? 1 : 0));
		SaveStore.writeByte((byte) (purchased2 ? 1 : 0));
		SaveStore.writeByte((byte) (purchased3 ? 1 : 0));
		SaveStore.writeByte((byte) (purchased4 ? 1 : 0));
		SaveStore.writeByte((byte) (purchased5 ? 1 : 0));
		SaveStore.writeByte((byte) (purchased6 ? 1 : 0));
		SaveStore.writeByte((byte) (purchased7 ? 1 : 0));
		SaveStore.writeByte((byte) (purchased8 ? 1 : 0));
		SaveStore.writeByte((byte) (purchased9 ? 1 : 0));
		SaveStore.writeByte((byte) (purchased10 ? 1 : 0));
		SaveStore.save();
	}
	
	public void loadPayState()
	{
		// Nothing changes if the record does not exist, so the flags keep the false values init
		// just set.
		if (SaveStore.load("pay"))
		{
			purchased0 = SaveStore.readByte() == 1;
			purchased1 = SaveStore.readByte() == 1;
			purchased2 = SaveStore.readByte() == 1;
			purchased3 = SaveStore.readByte() == 1;
			purchased4 = SaveStore.readByte() == 1;
			purchased5 = SaveStore.readByte() == 1;
			purchased6 = SaveStore.readByte() == 1;
			purchased7 = SaveStore.readByte() == 1;
			purchased8 = SaveStore.readByte() == 1;
			purchased9 = SaveStore.readByte() == 1;
			purchased10 = SaveStore.readByte() == 1;
			SaveStore.save();
		}
	}

	/**
	 * The "qfyx" record order must match loadState exactly: four position bytes, six run ints,
	 * maxLevel, nine counters, 19 achievement bytes, exp, level, rank, then hp and rage shorts.
	 */
	public void saveGame(boolean current)
	{
		SaveStore.create("qfyx", 100);
		// current writes the live position and makes it the new saved copy; otherwise the last
		// saved copy is written again.
		if (current)
		{
			SaveStore.writeByte(sceneId);
			SaveStore.writeByte(subScene);
			SaveStore.writeByte(regionType);
			SaveStore.writeByte(scriptStep);
			savedScene = sceneId;
			savedSubScene = subScene;
			savedRegion = regionType;
			savedScriptStep = scriptStep;
		}
		else
		{
			SaveStore.writeByte(savedScene);
			SaveStore.writeByte(savedSubScene);
			SaveStore.writeByte(savedRegion);
			SaveStore.writeByte(savedScriptStep);
		}
		SaveStore.writeInt(score);
		SaveStore.writeInt(kills);
		SaveStore.writeInt(achievementLevel);
		SaveStore.writeInt(bonus);
		SaveStore.writeInt(deaths);
		// elapsedTicks is stored as an int, and loadState reads it back the same way.
		SaveStore.writeInt((int) elapsedTicks);
		SaveStore.writeByte(maxLevel);
		SaveStore.writeInt(totalKills);
		SaveStore.writeInt(type1Kills);
		SaveStore.writeInt(type2Kills);
		SaveStore.writeInt(type3Kills);
		SaveStore.writeInt(type4Kills);
		SaveStore.writeInt(cRatings);
		SaveStore.writeInt(bRatings);
		SaveStore.writeInt(aRatings);
		SaveStore.writeInt(sRatings);
		SaveStore.writeByte((byte) (achieved0 ? 1 : 0));
		SaveStore.writeByte((byte) (achieved1 ? 1 : 0));
		SaveStore.writeByte((byte) (achieved2 ? 1 : 0));
		SaveStore.writeByte((byte) (achieved3 ? 1 : 0));
		SaveStore.writeByte((byte) (achieved4 ? 1 : 0));
		SaveStore.writeByte((byte) (achieved5 ? 1 : 0));
		SaveStore.writeByte((byte) (achieved6 ? 1 : 0));
		SaveStore.writeByte((byte) (achieved7 ? 1 : 0));
		SaveStore.writeByte((byte) (achieved8 ? 1 : 0));
		SaveStore.writeByte((byte) (achieved9 ? 1 : 0));
		SaveStore.writeByte((byte) (achieved10 ? 1 : 0));
		SaveStore.writeByte((byte) (achieved11 ? 1 : 0));
		SaveStore.writeByte((byte) (achieved12 ? 1 : 0));
		SaveStore.writeByte((byte) (achieved13 ? 1 : 0));
		SaveStore.writeByte((byte) (achieved14 ? 1 : 0));
		SaveStore.writeByte((byte) (achieved15 ? 1 : 0));
		SaveStore.writeByte((byte) (achieved16 ? 1 : 0));
		SaveStore.writeByte((byte) (achieved17 ? 1 : 0));
		SaveStore.writeByte((byte) (achieved18 ? 1 : 0));
		SaveStore.writeInt((int) canvas.player.getExp());
		SaveStore.writeByte((byte) canvas.player.getLevel());
		SaveStore.writeByte(canvas.player.getRank());
		SaveStore.writeShort((short) CellGrid.getCellData(3, 0, 12));
		SaveStore.writeShort((short) CellGrid.getCellData(3, 0, 13));
		SaveStore.save();
	}

	public void loadState()
	{
		if (SaveStore.load("qfyx"))
		{
			// The four position bytes are restored first; a challenge start then overrides sceneId
			// in refreshScene.
			sceneId = SaveStore.readByte();
			subScene = SaveStore.readByte();
			regionType = SaveStore.readByte();
			scriptStep = SaveStore.readByte();

			score = SaveStore.readInt();
			kills = SaveStore.readInt();
			achievementLevel = SaveStore.readInt();
			bonus = SaveStore.readInt();
			deaths = SaveStore.readInt();
			elapsedTicks = SaveStore.readInt();

			maxLevel = SaveStore.readByte();

			totalKills = SaveStore.readInt();
			type1Kills = SaveStore.readInt();
			type2Kills = SaveStore.readInt();
			type3Kills = SaveStore.readInt();
			type4Kills = SaveStore.readInt();
			cRatings = SaveStore.readInt();
			bRatings = SaveStore.readInt();
			aRatings = SaveStore.readInt();
			sRatings = SaveStore.readInt();

			achieved0 = SaveStore.readByte() == 1;
			achieved1 = SaveStore.readByte() == 1;
			achieved2 = SaveStore.readByte() == 1;
			achieved3 = SaveStore.readByte() == 1;
			achieved4 = SaveStore.readByte() == 1;
			achieved5 = SaveStore.readByte() == 1;
			achieved6 = SaveStore.readByte() == 1;
			achieved7 = SaveStore.readByte() == 1;
			achieved8 = SaveStore.readByte() == 1;
			achieved9 = SaveStore.readByte() == 1;
			achieved10 = SaveStore.readByte() == 1;
			achieved11 = SaveStore.readByte() == 1;
			achieved12 = SaveStore.readByte() == 1;
			achieved13 = SaveStore.readByte() == 1;
			achieved14 = SaveStore.readByte() == 1;
			achieved15 = SaveStore.readByte() == 1;
			achieved16 = SaveStore.readByte() == 1;
			achieved17 = SaveStore.readByte() == 1;
			achieved18 = SaveStore.readByte() == 1;

			// Level and rank are applied at once, but exp, hp and rage are written only after
			// recalculate() runs, so whatever recalculate leaves in those cells is replaced by the
			// saved values.
			int exp = SaveStore.readInt();
			canvas.player.setLevel(SaveStore.readByte());
			canvas.player.raiseRank(SaveStore.readByte());
			short hp = SaveStore.readShort();
			short rage = SaveStore.readShort();
			
			SaveStore.save();

			canvas.player.recalculate();
			canvas.player.setExp(exp);
			CellGrid.setCellData(3, 0, 12, hp);
			CellGrid.setCellData(3, 0, 13, rage);
			savedScene = sceneId;
			savedSubScene = subScene;
			savedRegion = regionType;
			savedScriptStep = scriptStep;
		}
	}
	
	public void showTip(byte kind)
	{
		tipActive = true;
		tipKind = kind;
		tipOffset = 0;
		tipTimer = 0;
	}
	
	public void paintTip(Graphics g)
	{
		if (!tipActive || canvas.scriptHandler.isActive()) return;

		// Kinds 0 and 1 slide in at 20 pixels per paint from x -100, hold at HALF_WIDTH - 37 for
		// 30 paints, then slide on until past the right edge; kind 1 then opens the result tally.
		if (tipKind == 0 || tipKind == 1)
		{
			// slides in from the left, pauses in the middle, then leaves to the right
			int x = -100 + tipTimer;
			int y = 30;

			if (x >= GameUi.HALF_WIDTH - 37 && tipOffset < 30)
			{
				x = GameUi.HALF_WIDTH - 37;
				tipOffset++;
			}
			else if (x > MainCanvas.screenWidth)
			{
				tipOffset = 0;
				tipTimer = 0;
				tipActive = false;

				if (tipKind == 1)
				{
					setScreenState((byte) 7);
				}
			}
			else
			{
				tipTimer += 20;
			}

			g.drawImage(images[102 + tipKind], x, y, 0);
		}
		else if (tipKind == 2)
		{
			// Kind 2 blinks its image, hidden on every fifth tick, and ends at tick 55, the first
			// multiple of 5 past 50.
			int y = 30;

			if (tipTimer % 5 != 0)
				g.drawImage(images[211], GameUi.HALF_WIDTH - 37, y, 0);
			else
			{
				if (tipTimer > 50)
				{
					tipOffset = 0;
					tipTimer = 0;
					tipActive = false;
				}
			}

			tipTimer++;
		}
		else if (tipKind == 3)
		{
			// Kind 3 draws nothing: it places one item 50 pixels ahead of the player and ends at
			// once.
			if (facingLeft)
			{
				canvas.items.allocateSlot(canvas.player.getPosX(0) - 50, canvas.player.getPosY(0),
						(short) 5, (byte) 100, (byte) 0, false, "n", (byte) 50, (byte) 0,
						(byte) 31, (short) 0);
			}
			else
			{
				canvas.items.allocateSlot(canvas.player.getPosX(0) + 50, canvas.player.getPosY(0),
						(short) 5, (byte) 100, (byte) 0, false, "n", (byte) 50, (byte) 0,
						(byte) 32, (short) 0);
			}

			tipOffset = 0;
			tipTimer = 0;
			tipActive = false;
		}
	}
	
	public void paintSprite(Graphics g, byte icon, int x, int y)
	{
		// The clip is narrowed to the sprite, which is why paintScene resets it later.
		g.setClip(x, y + frame % 2, images[211 + icon].getWidth(),
				images[211 + icon].getHeight());
		g.drawImage(images[211 + icon], x, y + frame % 2, 0);
	}
	
	public void paintKeyHint(Graphics g, byte value, int originX, int originY)
	{
		// The key cap is built from a left image and its mirrored copy 7 pixels over, bobbing one
		// pixel with frame, with a single digit drawn on it.
		g.drawImage(images[42], originX, originY + 11, 0);
		GameUi.drawImage(images[42], g, 2, originX + 7, originY + 11);
		g.drawImage(images[41], originX, originY + frame % 2, 0);
		GameUi.drawImage(images[41], g, 2, originX + 7, originY
				+ frame % 2);

		drawNumber(g, 58, 7, value, originX + 4, originY + 3 + frame
				% 2, 1, false, 0);
	}

	public void markHint()
	{
		hintVisible = true;
		hintTimer = 0;
	}

	public void paintHint(Graphics g)
	{
		if (hintVisible)
		{
			hintTimer++;

			// The hint shows for 31 paints above the player, including the paint on which it turns
			// itself off.
			if (hintTimer > 30)
			{
				hintTimer = 0;
				hintVisible = false;
			}

			g.drawImage(images[218], canvas.player.getPosX(0)
					- 30 - TileMap.getOffsetX(), canvas.player.getPosY(0) - 70
					- TileMap.getOffsetY(), 0);
		}
	}

	public void showEnemyBar(byte slot)
	{
		enemyBarVisible = true;
		enemyBarUnit = slot;
		enemyBarTicks = 0;
	}

	public void paintEnemyBar(Graphics g)
	{
		if (!enemyBarVisible) return;

		enemyBarTicks++;
		// Lasts 51 paints; the bar is drawn only while that enemy slot is not hidden.
		if (enemyBarTicks > 50)
		{
			enemyBarTicks = 0;
			enemyBarVisible = false;
		}

		if (!canvas.enemies.isHidden(enemyBarUnit))
		{
			// When column 0 of the enemy's CellGrid value is 6 the portrait blinks between two
			// skin items and no energy bar is drawn.
			if (CellGrid.getCellValue(1, enemyBarUnit, 0) == 6)
			{
				if (canvas.enemies.getCode(enemyBarUnit) != 6
						&& canvas.enemies.getCode(enemyBarUnit) != 7)
				{
					if (enemyBarTicks % 2 == 0)
					{
						skin.drawItems(g, 83 + canvas.enemies.getCode(enemyBarUnit), null, 0, 0);
					}
					else
					{
						skin.drawItems(g, 89 + canvas.enemies.getCode(enemyBarUnit), null, 0, 0);
					}
					skin.drawItems(g, 82, null, 16, 2);
				}
				else
				{
					if (enemyBarTicks % 2 == 0)
					{
						skin.drawItems(g, 82 + canvas.enemies.getCode(enemyBarUnit), null, 0, 0);
					}
					else
					{
						skin.drawItems(g, 88 + canvas.enemies.getCode(enemyBarUnit), null, 0, 0);
					}
					skin.drawItems(g, 83, null, 16, 2);
				}
			}
			else if (canvas.enemies.getCode(enemyBarUnit) != 6
					&& canvas.enemies.getCode(enemyBarUnit) != 7)
			{
				// Codes 6 and 7 use the other art set (82 and 88 plus the code) and a 94-pixel
				// bar; all other codes use 83 and 89 plus the code and a 44-pixel bar, filled from
				// CellGrid columns 0 over 1.
				skin.drawItems(g, 83 + canvas.enemies.getCode(enemyBarUnit), null, 0, 0);
				skin.drawItems(g, 82, null, 16, 2);
				// Enemy Energy
				g.setColor(255, 0, 0);
				g.fillRect(19, 5, GameUi.scaleByRatio(
						CellGrid.getCellData(1, enemyBarUnit, 0), CellGrid.getCellData(1, enemyBarUnit, 1),
						44L), 5);
			}
			else
			{
				skin.drawItems(g, 82 + canvas.enemies.getCode(enemyBarUnit), null, 0, 0);
				skin.drawItems(g, 83, null, 16, 2);
				// Enemy Energy
				g.setColor(255, 0, 0);
				g.fillRect(19, 5, GameUi.scaleByRatio(
						CellGrid.getCellData(1, enemyBarUnit, 0), CellGrid.getCellData(1, enemyBarUnit, 1),
						94L), 5);
			}
		}
	}

	public void showNumberPopup(short value)
	{
		popupVisible = true;
		popupValue = value;
		popupOffset = 0;
		popupLen = ("" + value).length();
	}

	public void paintNumberPopup(Graphics g, int x, int y) {
		if (popupVisible) {
			drawNumber(g, 21, 9, popupValue,
					x + popupOffset, y - popupOffset, popupLen, false, 0);

			// Drawn at offsets 0, 4, 8, 12, 16 and 20, so the popup lasts six paints.
			popupOffset = popupOffset + 4;

			if (popupOffset > 20) {
				popupOffset = 0;
				popupVisible = false;
			}
		}
	}

	public boolean isPurchased1()
	{
		return purchased1;
	}

	public boolean isPurchased2()
	{
		return purchased2;
	}

	public boolean isPurchased3()
	{
		return purchased3;
	}

	public boolean isPurchased4()
	{
		return purchased4;
	}

	public boolean isPurchased5()
	{
		return purchased5;
	}

	public boolean isPurchased6()
	{
		return purchased6;
	}

	public short getFreezeTimer()
	{
		return freezeTimer;
	}

	void setFreezeTimer(short value)
	{
		freezeTimer = value;
	}
	
	public void checkUnlocks()
	{
		// Only during play and outside fades; the four scene ranges 6..11, 1..5, 12..17 and 18..24
		// do not overlap, so at most one offer can be chosen per call.
		if (screenState != PHASE_0 || fadingOut || fadingIn) return;

		// An offer is prompted when its feature flag is off, it was never prompted, and the scene
		// and level or achievementLevel condition holds; the prompt flag is saved at once.
		if (purchased1 == false && purchased7 == false
				&& (sceneId >= 6 && sceneId <= 11)
				&& achievementLevel >= 3)
		{
			screenState = 10;	
			payIndex = 0;
			resetTimer();
			purchased7 = true;
			savePayState();
		}

		if (purchased2 == false && purchased8 == false
				&& (sceneId >= 1 && sceneId <= 5)
				&& canvas.player.getLevel() >= 3)
		{
			screenState = 10;	
			payIndex = 1;
			resetTimer();
			purchased8 = true;
			savePayState();
		}

		if (purchased3 == false && purchased9 == false
				&& (sceneId >= 12 && sceneId <= 17)
				&& achievementLevel >= 3)
		{
			screenState = 10;	
			payIndex = 2;
			resetTimer();
			purchased9 = true;
			savePayState();
		}

		if (purchased4 == false && purchased10 == false
				&& (sceneId >= 18 && sceneId <= 24)
				&& achievementLevel >= 1)
		{
			screenState = 10;	
			payIndex = 3;
			resetTimer();
			purchased10 = true;
			savePayState();
		}
	}
	
	public void paintHelp(Graphics g)
	{		
		int x = (MainCanvas.screenWidth - 176) / 2;
		int y = (MainCanvas.screenHeight - 200) / 2;
		skin.drawItems(g, 14, null, x, y);

		g.setColor(0x00FFFFFF);
		GameUi.drawSoftKeyLabels(g, (byte)0, (byte)1, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

		g.setColor(255, 255, 255);
		// Title and body texts are chosen by payIndex from SKILL_TEXTS 121 and 125 onward.
		g.drawString(GameUi.SKILL_TEXTS[121 + payIndex], GameUi.HALF_WIDTH, y + 5, Graphics.TOP | Graphics.HCENTER);

		g.setColor(0, 255, 0);
		drawTextRgb(g, GameUi.SKILL_TEXTS[125 + payIndex], 255, 255, 255, x + 10, y + 50, 156, 120);			
	}

	public void handlePointerUp(int x, int y) {
	}

	public void handlePointerDrag(int x, int y) {
	}

	public void onEvent(byte eventType, int arg) {
		// Event type 1 resets the actor's state, sprite offset and dx to 0; other event types are
		// ignored.
		if (eventType == 1) {
			canvas.actor.state = 0;
			canvas.actor.spriteX = 0;
			canvas.actor.spriteY = 0;
			canvas.actor.dx = 0;
		}
	}
	
	public void paintAll(Graphics g)
	{
		// The shake is applied to the Graphics before the scene is painted, so every layer of this
		// frame shares the same offset.
		canvas.applyShake(g);
		paintScene(g);
		
		paintCount++;
	}	

	public GameScreen(MainCanvas canvas){
		this.canvas = canvas;
	}
	
	public void dispose()
	{
		// Drops the canvas reference; no method that goes through canvas can run after this.
		canvas = null;
	}
}
