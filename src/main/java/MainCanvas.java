/*
 * Runs the game as a full-screen MIDP canvas with its own loop thread. Each loop pass acts on the
 * static state by starting or stopping music or stepping a transition, repaints synchronously,
 * then waits out frameDelay and counts frames. changeState only enters the transition state.
 * updateTransition then stops music, unloads the previous state and loads the next over several
 * passes while a progress value grows, and finally switches state. Key and pointer events go to
 * the menu screen or the game screen according to that same state. The canvas also owns the shared
 * object groups built in initGame, a screen-shake offset, soft-key captions, MIDI playback and a
 * packed resource reader.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import app.ui.text.TextRenderer;
import app.image.ImageLoader;
import app.image.SpriteManager;
import app.image.TileMap;

public class MainCanvas extends Canvas implements Runnable {
   private Thread loopThread;
   /**
    * Loop condition for run; stopLoop clears it and the thread ends after its current pass.
    */
   public static boolean running;
   /**
    * Minimum frame length in milliseconds; 70 ms caps the loop at about 14 frames per second.
    */
   private byte frameDelay = 70;
   private static long lastFpsTime;
   private static long frameStart;
   private static byte frameCount;
   /**
    * Number of frames counted in the last one-second window.
    */
   private static byte lastFps;
   public static int screenWidth;
   public static int screenHeight;
   /**
    * Holds one of the STATE_ constants; savedState is the state that a key or pointer press
    * returns to after a pause.
    */
   public static byte state;
   public static byte savedState;
   private static final byte STATE_PAUSED = 0;
   private static final byte STATE_TRANSITION = 1;
   public static final byte STATE_MENU = 2;
   public static final byte STATE_GAME = 3;
   public static final byte STATE_OVERLAY = 4;
   /**
    * Transition phases 0 to 4 run one per loop pass; previousState is unloaded and nextState
    * loaded along the way.
    */
   private static byte transitionPhase;
   private static byte previousState;
   private static byte nextState;
   /**
    * Loading progress from 0 to transitionSteps, also advanced by advanceLoader during long loads.
    */
   private static byte transitionProgress;
   private static byte transitionSteps = 50;
   public static byte tileSize = 16;
   public static Font font = Font.getFont(0, 0, 8);
   /**
    * True until loadGameWorld runs and again after enterMenu; beginSession uses it to choose
    * between a full world load and resetLevel.
    */
   private static boolean worldUnloaded = true;
   /**
    * Set while the platform hides the canvas; while it is set, input in the paused state does not
    * resume the game.
    */
   private boolean hidden = false;
   private final byte defaultFlag = 0;
   public static final byte DIR_NONE = 0;
   public static final byte DIR_UP = 1;
   public static final byte DIR_DOWN = 2;
   public static final byte DIR_LEFT = 3;
   public static final byte DIR_RIGHT = 4;
   public static final byte KEY_FIRE = 5;
   public static final byte KEY_SOFT = 6;
   public static final byte KEY_NONE = -1;
   /**
    * Soft-key captions, indexed by drawSoftKeys.
    */
   private static String[] labels = new String[]{"确认", "返回", "是", "否", "跳过", "退出", "变更"};
   private static Image bgImage = null;
   public static Random random;
   public TextRenderer textRenderer;
   public GameScreen2 scriptHandler;
   public MainMenuScreen subScreen;
   public CMidlet midlet;
   public GameScreen mainScreen;
   public BattleState player;
   public ControlPanel markers;
   public EventHandler items;
   public MonsterAi enemies;
   public ActionHandler effects;
   public ActorSprite actor;
   public MapTile spriteLayers;
   /**
    * Shake effect: shakeIndex walks the offset table, shakeStep counts finished passes over it,
    * and shakeRepeat is the limit.
    */
   private boolean shaking = false;
   private byte shakeIndex = 0;
   private byte shakeStep = 0;
   private byte shakeRepeat = 0;
   public DataSource dataSource;
   public boolean ready;
   public Image cachedImage;
   public String pendingText;
   public String statusText = "";
   public int cursorX = 0;
   public int cursorY = 0;
   public int cursorIndex = 0;
   public static boolean gameOver = false;
   public static String message = "";
   public static int score = 0;
   public static int startMode = DataSource.initialMode;
   private byte stateBeforeOverlay;
   private boolean transitionDone;
   public static boolean initialized = false;
   public static boolean soundEnabled = false;
   public static Player musicPlayer = null;
   /**
    * Tracks whether musicPlayer was started, so that playMusic and stopMusic act only once per
    * change.
    */
   private static boolean musicPlaying;
   /**
    * Range 0 to 4, mapped by setVolume to VolumeControl levels 0 to 40.
    */
   public static byte volumeLevel = 4;
   public static String bgMusicFile = "bg.mid";
   /**
    * Filled by loadPackedImage; each call replaces both arrays.
    */
   public static String[] dataStrings;
   public static byte[] headerBytes;

   /**
    * The screen size is fixed at 320 by 240. state is still 0 (paused) here, so the transition
    * started by changeState unloads nothing before it loads the menu.
    */
   public MainCanvas(CMidlet midlet) {
      this.stateBeforeOverlay = this.defaultFlag;
      this.transitionDone = false;
      this.midlet = midlet;
      this.setFullScreenMode(true);
      screenWidth = 320;
      screenHeight = 240;
      MainMenuScreen.logo = new ShowLogo(screenWidth, screenHeight, -1, true, true);
      random = new Random();
      this.textRenderer = new TextRenderer(font, 0, 0);
      TextRenderer.configure(GameScreen.COLORS);
      this.scriptHandler = new GameScreen2(this);
      this.initGame();
      this.changeState(STATE_MENU);
      initialized = true;
   }

   /**
    * Builds the shared groups in order, calling advanceLoader between steps. Each group gets
    * capacity 30 and a group id of 0, 1, 2 or 4. These are the same codes ActorSprite uses as
    * target kinds for items, enemies, markers and effects.
    */
   private void initGame() {
      ImageLoader.loadPalette("pt.plte");
      SpriteManager.initSprites(30, 15);
      this.advanceLoader();
      this.spriteLayers = new MapTile(4, 20, screenWidth, screenHeight, this);
      this.items = new EventHandler(true, this);
      this.advanceLoader();
      this.enemies = new MonsterAi(true, this);
      this.advanceLoader();
      this.markers = new ControlPanel(false, this);
      this.advanceLoader();
      this.effects = new ActionHandler(true, this);
      this.advanceLoader();
      this.items.allocate(30, (byte)0);
      this.advanceLoader();
      this.enemies.allocate(30, (byte)1);
      this.advanceLoader();
      this.markers.allocate(30, (byte)2);
      this.advanceLoader();
      this.effects.allocate(30, (byte)4);
      this.advanceLoader();
      this.player = new BattleState(this);
      this.advanceLoader();
      this.mainScreen = new GameScreen(this);
      TileMap.loadSceneIndex();
      this.mainScreen.onShow();
   }

   /**
    * Needs actor, which only loadGameWorld creates. Each part is released before its reference is
    * dropped, then the screen and the sprite pool are disposed.
    */
   public void unloadGame() {
      this.mainScreen.onHide();
      this.player.release();
      this.markers.release();
      this.items.release();
      this.enemies.release();
      this.effects.release();
      this.actor.detach();
      this.spriteLayers.reset();
      TileMap.releaseScenes();
      this.player = null;
      this.markers = null;
      this.items = null;
      this.enemies = null;
      this.effects = null;
      this.spriteLayers = null;
      this.actor = null;
      bgImage = null;
      this.mainScreen.dispose();
      SpriteManager.destroy();
   }

   /**
    * loopThread is only assigned here, so at most one loop thread is created for this canvas.
    */
   synchronized void startLoop() {
      if(this.loopThread == null) {
         running = true;
         this.loopThread = new Thread(this);
         this.loopThread.start();
      }

   }

   public void stopLoop() {
      running = false;
   }

   /**
    * The overlay state is left as it is. savedState is not overwritten when the game is already
    * paused, so a second hide keeps the state to resume to.
    */
   protected void hideNotify() {
      if(state == STATE_OVERLAY) {
         return;
      }

      if(state != STATE_PAUSED) {
         savedState = state;
      }

      if(state == STATE_GAME) {
         this.mainScreen.resetInput();
      }

      state = STATE_PAUSED;
      this.hidden = true;
   }

   /**
    * Does not resume; the game stays paused until a key or pointer press.
    */
   protected void showNotify() {
      this.hidden = false;
   }

   public void run() {
      lastFpsTime = System.currentTimeMillis();

      while(running) {
         frameStart = System.currentTimeMillis();
         // playMusic returns at once while music is already playing, so calling it on every pass
         // starts the track only once.
         switch(state) {
         case STATE_PAUSED:
            stopMusic();
            break;
         case STATE_TRANSITION:
            this.updateTransition();
            stopMusic();
            break;
         case STATE_MENU:
            playMusic((byte)-1);
            break;
         case STATE_GAME:
            playMusic((byte)-1);
            break;
         case STATE_OVERLAY:
            stopMusic();
         }

         // serviceRepaints blocks until paint has run, so the wait below measures the full frame.
         this.repaint();
         this.serviceRepaints();

         // busy-wait until the frame time has elapsed
         while(System.currentTimeMillis() - frameStart < this.frameDelay) {
            Thread.yield();
         }

         // frameCount is a byte; at the frame cap above it stays far below 127.
         if(System.currentTimeMillis() - lastFpsTime >= 1000L) {
            lastFps = frameCount;
            frameCount = 0;
            lastFpsTime = System.currentTimeMillis();
         } else {
            ++frameCount;
         }
      }

   }

   /**
    * Only records the states and enters the transition; the loop thread does the unloading and
    * loading. If this is called during a transition, previousState becomes the transition state,
    * which unloadState ignores.
    */
   public static void changeState(byte newState) {
      previousState = state;
      nextState = newState;
      transitionPhase = 0;
      transitionProgress = 0;
      state = STATE_TRANSITION;
   }

   /**
    * The menu screen is created once and re-initialised on each entry; the game state goes through
    * beginSession.
    */
   public void loadState(byte stateId) {
      switch(stateId) {
      case STATE_MENU:
         if(this.subScreen == null) {
            this.subScreen = new MainMenuScreen();
         }

         this.subScreen.init(this, this.midlet);
         break;
      case STATE_GAME:
         this.beginSession();
      }

   }

   /**
    * Leaving the menu drops its screen, so loadState builds a new one the next time.
    */
   public void unloadState(byte stateId) {
      switch(stateId) {
      case STATE_MENU:
         this.subScreen.release();
         this.subScreen = null;
         break;
      case STATE_GAME:
         this.leaveGame();
      }

   }

   /**
    * Stops at transitionSteps minus 5 (45 with the default of 50), so loading alone never
    * completes the bar. The synchronous repaint draws progress while the caller is still busy.
    */
   public void advanceLoader() {
      if(transitionProgress < transitionSteps - 5) {
         ++transitionProgress;
         this.repaint();
         this.serviceRepaints();
      }

   }

   /**
    * Each pass runs one phase and then adds 1 to progress, capped at transitionSteps. In phase 3,
    * a pass adds 5 more. Starting from 20, progress reaches 50 after five passes, phase 4 is set
    * on the sixth, and the state switches on the seventh.
    */
   private void updateTransition() {
      if(transitionPhase == 0) {
         stopMusic();
         transitionPhase = 1;
      } else if(transitionPhase == 1) {
         this.unloadState(previousState);
         // Collects garbage between unloading the old state and loading the new one.
         System.gc();
         transitionPhase = 2;
      } else if(transitionPhase == 2) {
         this.loadState(nextState);
         System.gc();
         transitionPhase = 3;
      } else if(transitionPhase == 3) {
         transitionProgress += transitionSteps / 10;
         if(transitionProgress >= transitionSteps) {
            transitionPhase = 4;
         }
      } else if(transitionProgress >= transitionSteps && transitionPhase == 4) {
         // From here on transitionDone stays true, which lets paint draw the loading screen in
         // later transitions.
         state = nextState;
         this.transitionDone = true;
      }

      ++transitionProgress;
      if(transitionProgress > transitionSteps) {
         transitionProgress = transitionSteps;
      }

   }

   /**
    * The first entry builds the world; later entries with the world kept only reset the level.
    */
   private void beginSession() {
      if(worldUnloaded) {
         this.loadGameWorld();
      } else {
         this.resetLevel();
      }

   }

   /**
    * Going to the menu tears the world down; going back to the game state only clears scene
    * objects and keeps the world loaded.
    */
   private void leaveGame() {
      if(nextState == 2) {
         this.enterMenu();
      } else if(nextState == 3) {
         this.leaveScene();
      }

   }

   /**
    * worldUnloaded is cleared first. The actor's height is GameUi.BOTTOM_Y, the viewport height
    * ActorSprite uses for its vertical limits. The method ends with resetLevel, the same step used
    * for re-entry.
    */
   private void loadGameWorld() {
      worldUnloaded = false;
      this.advanceLoader();
      this.actor = new ActorSprite(screenWidth, GameUi.BOTTOM_Y, tileSize, false, this);
      this.advanceLoader();
      TileMap.setKeepImages(true);
      this.advanceLoader();
      this.mainScreen.init();
      this.advanceLoader();
      this.player.reset();
      this.advanceLoader();
      this.enemies.clearActiveCount();
      this.advanceLoader();
      this.items.onStart();
      this.markers.onShow();
      this.advanceLoader();
      this.effects.onStart();
      this.advanceLoader();
      this.resetLevel();
      this.advanceLoader();
   }

   /**
    * Marks the world unloaded, so the next game entry calls loadGameWorld and gets a new actor,
    * since detach leaves this one without its canvas.
    */
   private void enterMenu() {
      worldUnloaded = true;
      this.resetUi();
      this.advanceLoader();
      this.items.resetAll();
      this.advanceLoader();
      this.enemies.resetAll();
      this.advanceLoader();
      this.markers.resetAll();
      this.advanceLoader();
      this.player.resetAll();
      this.advanceLoader();
      this.effects.resetAll();
      this.advanceLoader();
      this.enemies.clearActiveCount();
      this.advanceLoader();
      this.player.resetRank();
      this.advanceLoader();
      this.items.onPause();
      this.items.onPause();
      this.advanceLoader();
      this.effects.onResume();
      this.advanceLoader();
      this.mainScreen.release();
      this.advanceLoader();
      this.actor.detach();
      this.advanceLoader();
      SpriteManager.clearSprites(true);
      this.advanceLoader();
   }

   /**
    * Shared by the first load and by re-entry; resets counts, the UI, the last tab index and the
    * scene.
    */
   private void resetLevel() {
      this.spriteLayers.resetCounts();
      this.advanceLoader();
      this.resetUi();
      this.advanceLoader();
      GameScreen.lastTab = 0;
      this.advanceLoader();
      this.mainScreen.refreshScene();
      this.advanceLoader();
   }

   private void leaveScene() {
      this.items.resetAll();
      this.advanceLoader();
      this.enemies.resetAll();
      this.advanceLoader();
      this.markers.resetAll();
      this.advanceLoader();
      this.effects.resetAll();
      this.advanceLoader();
      this.mainScreen.clearAll();
      this.advanceLoader();
   }

   /**
    * Resets the script runner, the object groups and the shake effect, and drops cachedImage.
    */
   private void resetUi() {
      this.scriptHandler.runner.reset();
      this.scriptHandler.resetState();
      this.player.onEnter();
      this.enemies.clearActiveCount();
      this.effects.onPause();
      this.items.onStop();
      this.markers.onHide();
      this.shaking = false;
      this.shakeIndex = 0;
      this.shakeStep = 0;
      this.shakeRepeat = 0;
      if(this.cachedImage != null) {
         this.cachedImage = null;
      }

   }

   /**
    * Clears to black on every paint. During a transition, nothing more is drawn until one
    * transition has completed.
    */
   protected void paint(Graphics graphics) {
      graphics.setFont(font);
      graphics.translate(0, 0);
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      switch(state) {
      case STATE_PAUSED:
         this.paintPause(graphics);
         break;
      case STATE_TRANSITION:
         if(!this.transitionDone) {
            return;
         }

         this.mainScreen.paintLoading(graphics, transitionProgress, transitionSteps);
         break;
      case STATE_MENU:
         this.subScreen.paint(graphics);
         break;
      case STATE_GAME:
         this.mainScreen.paintAll(graphics);
         break;
      case STATE_OVERLAY:
         this.mainScreen.paintEmpty(graphics);
      }

   }

   /**
    * Anchor 17 is HCENTER|TOP and color 16777215 is white; only the left caption, at index 0, is
    * shown.
    */
   private void paintPause(Graphics graphics) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.setColor(16777215);
      graphics.drawString("暂停", screenWidth / 2, screenHeight / 2 - 10, 17);
      drawSoftKeys(graphics, (byte)0, (byte)-1, 16777215);
   }

   /**
    * In the paused state any key resumes savedState unless hidden is set; in the transition state
    * keys are dropped.
    */
   protected void keyPressed(int keyCode) {
      int mappedKey = this.mapKey(keyCode);
      switch(state) {
      case STATE_PAUSED:
         if(!this.hidden) {
            state = savedState;
         }
         break;
      case STATE_MENU:
         this.subScreen.handleKey(mappedKey);
         break;
      case STATE_GAME:
         this.mainScreen.handleKey(mappedKey);
         break;
      case STATE_OVERLAY:
         this.mainScreen.onKeyDown(mappedKey);
      }

   }

   /**
    * Releases go to the same screens as presses; the paused and transition states ignore them.
    */
   protected void keyReleased(int keyCode) {
      int mappedKey = this.mapKey(keyCode);
      switch(state) {
      case STATE_MENU:
         this.subScreen.keyIdle(mappedKey);
         break;
      case STATE_GAME:
         this.mainScreen.handleKeyRelease(mappedKey);
         break;
      case STATE_OVERLAY:
         this.mainScreen.onKeyUp(mappedKey);
      }

   }

   // raw codes listed here are passed through; all others are mapped to game actions
   public int mapKey(int keyCode) {
      return keyCode != 109 && keyCode != 114 && keyCode != 116 && keyCode != 121 && keyCode != 102 && keyCode != 103 && keyCode != 104 && keyCode != 118 && keyCode != 98 && keyCode != 110 && keyCode != 106 && keyCode != 117 && keyCode != -6 && keyCode != -7 && keyCode != 2 && keyCode != 5 && keyCode != 1 && keyCode != 6 && keyCode != 8?this.getGameAction(keyCode):keyCode;
   }

   /**
    * Same pause rule as keyPressed; presses in the overlay state go to handlePointerUp.
    */
   protected void pointerPressed(int x, int y) {
      switch(state) {
      case STATE_PAUSED:
         if(!this.hidden) {
            state = savedState;
         }
         break;
      case STATE_MENU:
         this.subScreen.handlePointer(x, y);
         break;
      case STATE_GAME:
         this.mainScreen.handlePointerDown(x, y);
         break;
      case STATE_OVERLAY:
         this.mainScreen.handlePointerUp(x, y);
      }

   }

   /**
    * Releases go to the game screen's releaseAllKeys, or in the overlay state to
    * handlePointerDrag.
    */
   protected void pointerReleased(int x, int y) {
      switch(state) {
      case STATE_GAME:
         this.mainScreen.releaseAllKeys(x, y);
         break;
      case STATE_OVERLAY:
         this.mainScreen.handlePointerDrag(x, y);
      }

   }

   /**
    * Each call shifts the drawing origin by the next table entry. After both entries shakeStep
    * grows, and shaking ends once it exceeds shakeRepeat, so startShake(2) shakes for six calls.
    */
   public void applyShake(Graphics graphics) {
      if(!this.shaking) {
         return;
      }

      int[][] shakeOffsets = new int[][]{{-5, 0}, {0, -5}};
      graphics.translate(0 + shakeOffsets[this.shakeIndex][0], 0 + shakeOffsets[this.shakeIndex][1]);
      ++this.shakeIndex;
      if(this.shakeIndex > shakeOffsets.length - 1) {
         ++this.shakeStep;
         this.shakeIndex = 0;
         if(this.shakeStep > this.shakeRepeat) {
            this.shakeStep = 0;
            this.shaking = false;
         }
      }

   }

   /**
    * Ignored while a shake is running; repeat is narrowed to byte.
    */
   public void startShake(int repeat) {
      if(this.shaking) {
         return;
      }

      this.shaking = true;
      this.shakeIndex = 0;
      this.shakeRepeat = (byte)repeat;
      this.shakeStep = 0;
   }

   /**
    * Pass -1 to leave a side empty; any other value indexes labels.
    */
   public static void drawSoftKeys(Graphics graphics, byte leftKey, byte rightKey, int color) {
      if(leftKey != -1) {
         drawLabel(graphics, labels[leftKey], true, color);
      }

      if(rightKey != -1) {
         drawLabel(graphics, labels[rightKey], false, color);
      }

   }

   /**
    * Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, placed 5 pixels in from the corners.
    */
   private static void drawLabel(Graphics graphics, String text, boolean left, int color) {
      graphics.setColor(color);
      if(left) {
         graphics.drawString(text, 5, screenHeight - 5, 36);
      } else {
         graphics.drawString(text, screenWidth - 5, screenHeight - 5, 40);
      }

   }

   /**
    * Clips a 24 by 12 area at the bottom left only for a left key other than 2 or 3; otherwise the
    * clip is unchanged.
    */
   private static void clipSoftKey(Graphics graphics, byte key, boolean left) {
      int clipX = 0;
      int clipY = screenHeight - 12;
      if(left && key != 2 && key != 3) {
         graphics.setClip(clipX, clipY, 24, 12);
      }

   }

   /**
    * musicPlayer must exist and be realized. A level outside 0 to 4 is stored but leaves the
    * control's level unchanged.
    */
   public static void setVolume(int level) {
      VolumeControl control = (VolumeControl)musicPlayer.getControl("VolumeControl");
      volumeLevel = (byte)level;
      switch(volumeLevel) {
      case 0:
         control.setLevel(0);
         break;
      case 1:
         control.setLevel(10);
         break;
      case 2:
         control.setLevel(20);
         break;
      case 3:
         control.setLevel(30);
         break;
      case 4:
         control.setLevel(40);
      }

   }

   /**
    * A loop count of -1 makes the Player repeat indefinitely. The track is read from /mid/ plus
    * bgMusicFile on the classpath. If sound is turned off while a track plays, the track is
    * stopped instead.
    */
   public static void playMusic(byte loopCount) {
      if(soundEnabled && !musicPlaying) {
         String path = null;
         Object probe = new Object();

         try {
            path = new StringBuffer().append("/mid/").append(bgMusicFile).toString();
            musicPlayer = Manager.createPlayer(probe.getClass().getResourceAsStream(path), "audio/midi");
            musicPlayer.setLoopCount(loopCount);
            musicPlayer.prefetch();
            setVolume(volumeLevel);
            musicPlayer.start();
            musicPlaying = true;
         } catch (Exception e) {
            System.out.println(new StringBuffer().append("Open mid Err ").append(e).append(" FileName:").append(bgMusicFile).toString());
            // close the player that failed; the game loop calls playMusic again next frame
            if(musicPlayer != null) {
               musicPlayer.close();
            }
            // -18: retried once; the retry starts with no player, so a failure to create one is not retried again
            if(e.toString().equals("javax.microedition.media.MediaException: -18") && musicPlayer != null) {
               musicPlayer = null;
               stopMusic();
               playMusic(loopCount);
            }
         }
      } else if(!soundEnabled && musicPlaying) {
         stopMusic();
      }

   }

   /**
    * musicPlaying is cleared only after close succeeds, so a failure leaves it set and the next
    * call tries again.
    */
   public static void stopMusic() {
      try {
         if(musicPlaying) {
            musicPlayer.realize();
            musicPlayer.close();
            musicPlaying = false;
         }
      } catch (Exception e) {
         System.out.println(new StringBuffer().append("Close Mid Err ").append(e).toString());
      }

   }

   // layout: two header bytes, nine length-prefixed UTF-8 strings, then a length-prefixed image
   public static Image loadPackedImage(String path) {
      Image image = null;
      int blockCount = 9;
      dataStrings = new String[blockCount];
      headerBytes = new byte[2];
      Object probe = new Object();
      DataInputStream resourceAsStream = null;

      // A missing resource fails on the first read inside the try block, so the error is logged
      // and null is returned.
      try {
         resourceAsStream = new DataInputStream(probe.getClass().getResourceAsStream(path));
         byte[] oneByte = new byte[1];
         resourceAsStream.read(oneByte);
         headerBytes[0] = oneByte[0];
         resourceAsStream.read(oneByte);
         headerBytes[1] = oneByte[0];

         for(int i = 0; i < blockCount; ++i) {
            byte[] lenBuf = new byte[2];
            resourceAsStream.readFully(lenBuf);
            // The length is little-endian; values above 32767 come back negative.
            short len = readShortLE(lenBuf);
            byte[] data = new byte[len];
            resourceAsStream.readFully(data);
            dataStrings[i] = decodeUtf8(data);
            System.out.println(new StringBuffer().append("data=").append(dataStrings[i]).toString());
         }

         byte[] lenBuf = new byte[2];
         resourceAsStream.readFully(lenBuf);
         // Masks to an unsigned size of up to 65535; a size of 0 leaves the image null.
         int size = readShortLE(lenBuf) & 65535;
         if(size != 0) {
            byte[] data = new byte[size];
            resourceAsStream.readFully(data);
            image = Image.createImage(data, 0, data.length);
         }

         System.gc();
      } catch (Exception e) {
         System.out.println(new StringBuffer().append("LoadData:").append(e.toString()).toString());
         e.printStackTrace();
      } finally {
         try {
            resourceAsStream.close();
         } catch (Exception e) {
         }
      }

      return image;
   }

   /**
    * Example: the bytes 0x34 and 0x12 give 0x1234, which is 4660.
    */
   public static short readShortLE(byte[] bytes) {
      int value = 0 | bytes[0] & 255 | (bytes[1] & 255) << 8;
      return (short)value;
   }

   /**
    * Trims surrounding whitespace; on a decoding error it returns the empty string.
    */
   public static String decodeUtf8(byte[] bytes) {
      String text = "";

      try {
         text = new String(bytes, "UTF-8");
         text = text.trim();
      } catch (Exception e) {
         System.out.println(new StringBuffer().append("getString:").append(e.toString()).toString());
      }

      return text;
   }

   /**
    * Jumps straight to the overlay state without a transition; restoreState returns to the saved
    * state.
    */
   public void saveStateAndPause() {
      this.stateBeforeOverlay = state;
      state = 4;
   }

   public void restoreState() {
      state = this.stateBeforeOverlay;
   }

   /**
    * Acts on dataSource.mode, which must be assigned before this is called. Returns true for mode
    * 1 with -7, mode 3 with -7 after cancel, and mode 5 with -6, 8 or 53. In mode 1, -6 switches
    * to homeMode, and in mode 3 those keys confirm; both cases return false.
    */
   public boolean handleBackKey(int keyCode) {
      switch(this.dataSource.mode) {
      case 1:
         if(keyCode == -6) {
            this.dataSource.mode = this.dataSource.homeMode;
         } else if(keyCode == -7) {
            return true;
         }
         break;
      case 3:
         if(keyCode == -6 || keyCode == 8 || keyCode == 53) {
            this.dataSource.confirm();
            break;
         }

         if(keyCode == -7) {
            this.dataSource.cancel();
            return true;
         }
         break;
      case 5:
         if(keyCode == -6 || keyCode == 8 || keyCode == 53) {
            return true;
         }
      }

      return false;
   }
}
