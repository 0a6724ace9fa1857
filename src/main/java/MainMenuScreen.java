/*
 * Front-end menu screen run as a byte state machine: handleKey moves between states on key codes,
 * handlePointer turns touches into those same codes, and paint draws whichever screen the current
 * state selects, counting a tick per frame. init must run before paint or input, because it loads
 * the images and sprite frames and reads the two save records that decide whether continuing works
 * and which levels are offered. Text screens share the parent's textRenderer, which lays text out
 * only while it is empty, so states reset it on entry. Choices for the game are kept in static
 * fields that outlive the switch to MainCanvas.STATE_GAME.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.asset.SaveStore;
import app.image.ImageLoader;
import app.ui.GraphicsUtil;
import app.ui2.SkinFrame;

public class MainMenuScreen {

    /**
     * Current screen, one of the STATE_ constants below; handleKey, paint and handlePointer all
     * branch on it.
     */
    private byte state;
    /**
     * Incremented at the end of every paint; paintPressAnyKey uses it to blink its prompt.
     */
    private int tick;

    private final byte STATE_INTRO = 0; // 游戏启动动画
    private final byte STATE_SOUND_CHOICE = 1; // 游戏开始音效选择
    private final byte STATE_PRESS_ANY_KEY = 2; // 按任意键进入游戏
    private final byte STATE_MAIN_MENU = 3; // 主界面
    private final byte STATE_SOUND = 4; // 声音开关
    private final byte STATE_HELP = 5; // 游戏帮助
    private final byte STATE_CREDITS = 6; // 内容提供信息
    private final byte STATE_MORE_GAMES = 7; // 更多
    /**
     * STATE_OPTIONS, STATE_LOAD and STATE_ABOUT paint nothing and have no case in handleKey.
     */
    private final byte STATE_OPTIONS = 8;
    private final byte STATE_CONFIRM_NEW_GAME = 9; // 开始前确认
    private final byte STATE_START_OPTIONS = 10; // 开始游戏选项
    private final byte STATE_LOAD = 11;
    private final byte STATE_EXIT = 12; // 确认退出
    private final byte STATE_ABOUT = 13;
    private final byte STATE_COPYRIGHT = 14; // 版权声明
    private final byte STATE_LEVEL_SELECT = 15;  // 选关
    private final byte STATE_NO_SAVE = 16; // 提示信息

    Image logoImage;
    Image[] soundIcons; // 声音开/关
    Image menuBackground; // 界面背景
    Image[] uiImages; // ui按钮
    SkinFrame uiSprites;
    Image moreIcon; // 更多

    /**
     * Its range depends on the state: 0..MENU_COUNT-1 in the main menu, 0..1 in the start options,
     * 0..savedLevel in level select.
     */
    byte selection; // 被选中的选项
    /**
     * True only when the "qfyx" record exists and its first byte is non-zero; decides whether
     * continuing works and whether a new game asks for confirmation first.
     */
    boolean hasSave; // 有故事存档

    /**
     * Set on every main-menu confirm; drawScrollingText consumes it so its text is laid out once
     * per visit.
     */
    boolean firstFrame; // 第一帧画
    /**
     * Counts drawScrollingText calls; when it passes 30 the text scrolls one page and the count
     * restarts at 0.
     */
    int frameCounter; // 帧 计数
    /**
     * Highest level index offered in level select, so the default 0 offers exactly one level.
     */
    byte savedLevel; // 存档的等级

    /**
     * Set only when a level is confirmed in level select; init clears it.
     */
    public static boolean challengeChosen;
    public static byte challengeIndex;          //保存选项的索引
    /**
     * Set when an existing save is continued; init clears it, and being static it keeps its value
     * after this screen hands over to the game.
     */
    public static boolean continueSave;

    /**
     * Main-menu item count; selection wraps within 0..6, and both paintMainMenu and handlePointer
     * lay out this many items.
     */
    public static final byte MENU_COUNT = 7;

    MainCanvas parent;
    CMidlet midlet;

    /**
     * Shared by all instances, so only the first screen built plays the intro; later ones open
     * straight on the main menu.
     */
    private static boolean firstInstance = true; 

    /**
     * Chooses the starting state; constructions after the first skip the intro and the
     * press-any-key screen.
     */
    public MainMenuScreen() {
        state = STATE_INTRO;

        if (firstInstance) {
            state = STATE_INTRO;
            firstInstance = false;
        } else {
            state = STATE_MAIN_MENU; 
        }
    }

    /**
     * Loads images and sprite frames, resets the selection and the per-run flags, and reads the
     * save records; call it before paint, handleKey or release.
     */
    public void init(MainCanvas canvas, CMidlet midlet) {
    	// While MainCanvas.initialized is set, the canvas's mainScreen is initialized and released
    	// once and the flag is cleared, so later init calls skip this step.
    	if(MainCanvas.initialized){
    	    canvas.mainScreen.init();
    	    canvas.mainScreen.release();
    	    MainCanvas.initialized=false;
    		System.out.println("第一次读取。。。。");
    	}
        parent = canvas;
        this.midlet = midlet;

        soundIcons = new Image[2];
        soundIcons[0] = GameUi.loadImage("img/sound_0");
        soundIcons[1] = GameUi.loadImage("img/sound_1");

        menuBackground = GameUi.loadImage("img/menu");
        uiImages = ImageLoader.loadImages("/da/ui.dat");

        moreIcon = GameUi.loadImage("img/more");

        // If the ui.bin frame data fails to load, the exception is only printed and uiSprites
        // keeps whatever value it had.
        try {
            uiSprites = new SkinFrame(uiImages, "/ui.bin");

        } catch (IOException e) {
            e.printStackTrace();
        }
        
        
        
        selection = 0;

        hasSave = false;
        savedLevel = 0; // 默认进度

        firstFrame = true;
        frameCounter = 0;

        challengeChosen = false;
        challengeIndex = 0;

        continueSave = false;

        logoImage = GameUi.loadImage("img/sphinx");

        // 加载游戏进度
        if (SaveStore.load("tz")) {

            // The first byte of "tz" caps level select; SaveStore.save() follows the read before
            // the next record is loaded.
            savedLevel = SaveStore.readByte();
            SaveStore.save();
        } else {
            savedLevel = 0;
        }

        // A missing record and a zero first byte both mean there is no save.
        if (SaveStore.load("qfyx")) {
            if (SaveStore.readByte() != 0) {
                hasSave = true;
            } else {
                hasSave = false;
            }
            SaveStore.save();
        } else {
            hasSave = false;
        }
    }
    /**
     * Drops the image references and resets the sprite frames; init must run again before this
     * screen paints, since paint reads these arrays.
     */
    public void release() {
		
		if(uiImages!=null){
			for(int i=0;i<uiImages.length;i++){
				if(uiImages[i]!=null){
					uiImages[i] = null;
				}
			}uiImages = null;
		}
		logoImage = null;
		soundIcons[0]=null;
		soundIcons[1]=null;
		soundIcons =null;
		menuBackground=null;
		uiSprites.reset();
}

    /**
     * Result of the intro's key handling; paintIntro copies it into MainCanvas.soundEnabled once
     * the logo finishes.
     */
    static boolean soundChoice = false;

    /**
     * handlePointer also routes through here, so keys and touches share exactly these transitions.
     */
    public void handleKey(int key) {

        switch (state) {
            case STATE_INTRO:

                // Only the first of the four accepted keys is passed on once the logo is ready;
                // inputConsumed then blocks the rest.
                if (!inputConsumed && logo.readyToExit) {
                    if (key == -6 || key == -7 || key == 103 || key == 8) {
                        soundChoice = logo.handleGameKeys(key, -6, -7, 103, 8);
                        inputConsumed = true;
                    }
                }
                break;

            case STATE_SOUND_CHOICE:
                if (key == -6) {
                    MainCanvas.soundEnabled = true;
                    state = STATE_PRESS_ANY_KEY;
                } else if (key == -7) {
                    MainCanvas.soundEnabled = false;
                    state = STATE_PRESS_ANY_KEY;
                }
                break;

            // Any key at all leaves the title screen for the main menu.
            case STATE_PRESS_ANY_KEY:
                state = STATE_MAIN_MENU;


                break;

            case STATE_MAIN_MENU:
                // Left and right wrap: left from item 0 goes to item 6, right from item 6 goes to
                // item 0.
                if (GameUi.isLeftKey(key)) {
                    if (selection == 0) {
                        selection = MENU_COUNT - 1;
                    } else {
                        selection--;
                    }                    
                } else if (GameUi.isRightKey(key)) {
                    if (selection == MENU_COUNT - 1) {
                        selection = 0;
                    } else {
                        selection++;
                    }
                } else if (GameUi.isConfirmKey(key)) {
                    // 选择第一个
                    if (selection == 0) {
                        // With a save present the highlight starts on option 1, continue, so one
                        // confirm resumes play.
                        state = STATE_START_OPTIONS;
                        if (hasSave) {
                            selection = 1;
                        } else {
                            selection = 0;
                        }
                    } // 选择第二个
                    else if (selection == 1) {
                        state = STATE_LEVEL_SELECT;
                        selection = 0;
                    } // 选择第三个
                    else if (selection == 2) {
                        state = STATE_MORE_GAMES;
                    } // 选择第四个
                    else if (selection == 3) {
                        state = STATE_SOUND;
                    } // 选择第五个
                    else if (selection == 4) {
                        state = STATE_HELP;
                    } // 选择第六个
                    else if (selection == 5) {
                        state = STATE_CREDITS;
                    } // 选择第七个
                    else if (selection == 6) {
                        state = STATE_EXIT;
                    }
                    // Every confirmed choice empties the shared renderer and re-arms firstFrame,
                    // so the next screen lays out its own text instead of showing the previous
                    // one.
                    parent.textRenderer.reset();
                    firstFrame = true;
                }
                break;

            case STATE_SOUND:
                if (GameUi.isSoftRightCode(key)) {
                    state = STATE_MAIN_MENU;
                } else if (GameUi.isConfirmKey(key)) {
                    MainCanvas.soundEnabled = !MainCanvas.soundEnabled;

                }
                break;

            // Left and right move the help text one page at a time; the credits screen below does
            // the same.
            case STATE_HELP:
                if (GameUi.isRightKey(key)) {
                    parent.textRenderer.scrollDown();
                } else if (GameUi.isLeftKey(key)) {
                    parent.textRenderer.scrollUp();
                } else if (GameUi.isSoftRightCode(key)) {
                    state = STATE_MAIN_MENU;
                }
                break;

            case STATE_CREDITS:
                if (GameUi.isRightKey(key)) {
                    parent.textRenderer.scrollDown();
                } else if (GameUi.isLeftKey(key)) {
                    parent.textRenderer.scrollUp();
                } else if (GameUi.isSoftRightCode(key)) {
                    state = STATE_MAIN_MENU;
                }
                break;

            // A 0 from logo.handleExitKeysAlt returns to the main menu; any other result stays on
            // this page.
            case STATE_MORE_GAMES:
                if (logo.handleExitKeysAlt(key, -6, -7, 8, 103, midlet) == 0) {
                    state = STATE_MAIN_MENU;
                }
                break;

            // Shown only when a new game would start over an existing save; backing out returns to
            // the start options.
            case STATE_CONFIRM_NEW_GAME:
                if (GameUi.isConfirmKey(key)) {
                    MainCanvas.changeState(MainCanvas.STATE_GAME);
                } else if (GameUi.isSoftRightCode(key)) {
                    state = STATE_START_OPTIONS;
                }
                break;

            // Option 0 starts a new game and option 1 continues; left and right wrap between the
            // two.
            case STATE_START_OPTIONS:
                if (GameUi.isLeftKey(key)) {
                    if (selection == 0) {
                        selection = 1;
                    } else {
                        selection--;
                    }
                } else if (GameUi.isRightKey(key)) {
                    if (selection == 1) {
                        selection = 0;
                    } else {
                        selection++;
                    }
                } else if (GameUi.isSoftRightCode(key)) {
                    state = STATE_MAIN_MENU;
                    selection = 0;
                } else if (GameUi.isConfirmKey(key)) {
                    //进入第一项
                    if (selection == 0) {
                        // Starting over an existing save needs a confirmation; without a save the
                        // game starts at once.
                        if (hasSave) {
                            state = STATE_CONFIRM_NEW_GAME;
                        } else {
                            MainCanvas.changeState(MainCanvas.STATE_GAME);
                        }
                    }
                    // Continuing with no save shows the no-save notice instead of starting.
                    if (selection == 1) {
                        if (hasSave) {
                            continueSave = true;
                            MainCanvas.changeState(MainCanvas.STATE_GAME);
                        } else {
                            state = STATE_NO_SAVE;
                        }
                    }
                }
                break;

            // Same return rule as the more-games page, using logo.handleExitKeys.
            case STATE_EXIT:
                if (logo.handleExitKeys(key, -6, -7, 8, 103, midlet) == 0) {
                    state = STATE_MAIN_MENU;
                }
                break;

            case STATE_COPYRIGHT:
                handleCopyrightKey(key);
                break;

            // Selection runs over 0..savedLevel and wraps; with savedLevel 2, right from 2 goes
            // back to 0 and left from 0 goes to 2.
            case STATE_LEVEL_SELECT:
                if (GameUi.isLeftKey(key)) {
                    if (selection == 0) {
                        selection = savedLevel;
                    } else {
                        selection--;
                    }
                } else if (GameUi.isRightKey(key)) {
                    if (selection == savedLevel) {
                        selection = 0;
                    } else {
                        selection++;
                    }
                } else if (GameUi.isSoftRightCode(key)) {
                    state = STATE_MAIN_MENU;
                    selection = 0;
                } else if (GameUi.isConfirmKey(key)) {
                    // The chosen level index is stored in the static fields before the switch to
                    // the game state.
                    challengeChosen = true;
                    challengeIndex = selection;
                    MainCanvas.changeState(MainCanvas.STATE_GAME);
                }
                break;

            // Only the right soft key leaves the notice, returning to the start options.
            case STATE_NO_SAVE:
                if (GameUi.isSoftRightCode(key)) {
                    state = STATE_START_OPTIONS;
                }
                break;
        }
    }

    public void keyIdle(int key) { 
    }

    /**
     * Draws the current state's screen, then counts the frame; paintIntro can change the state
     * while it paints.
     */
    public void paint(Graphics g) {
        switch (state) {
            case STATE_INTRO:
                paintIntro(g);
                break;
            case STATE_SOUND_CHOICE:
                paintSoundChoice(g);
                break;
            case STATE_PRESS_ANY_KEY:
                paintPressAnyKey(g);
                break;
            case STATE_MAIN_MENU:
                paintMainMenu(g);
                break;
            case STATE_SOUND:
                paintSound(g);
                break;
            case STATE_HELP:
                paintHelp(g);
                break;
            case STATE_CREDITS:
                paintCredits(g);
                break;
            case STATE_MORE_GAMES:
                paintMoreGames(g);
                break;
            case STATE_OPTIONS:
                paintEmpty(g);
                break;
            case STATE_CONFIRM_NEW_GAME:
                paintConfirmNewGame(g);
                break;
            case STATE_START_OPTIONS:
                paintOptions(g);
                break;
            case STATE_LOAD:
                paintIdle(g);
                break;
            case STATE_EXIT:
                logo.drawExitPage(g);
                break;
            case STATE_ABOUT:
                paintStatic(g);
                break;
            case STATE_COPYRIGHT:
                paintCopyright(g);
                break;
            case STATE_LEVEL_SELECT:
                paintLevel(g);
                break;
            // No-save notice: a black screen with one centered message and the soft-key labels.
            case STATE_NO_SAVE:
                g.setColor(0x000000);
                g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                g.setColor(255, 255, 255);
                g.drawString(GameUi.SKILL_TEXTS[79], GameUi.HALF_WIDTH, GameUi.HALF_HEIGHT - 15, Graphics.TOP | Graphics.HCENTER);
                GameUi.drawSoftKeyLabels(g, (byte) -1, (byte) 1, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                break;
        }

        tick++;
    }
    /**
     * The notice is laid out only while the renderer is empty, to a height rounded down to whole
     * 25-pixel steps; a 320-pixel screen gives (270/25)*25 = 250. The page counter appears only
     * when the text runs over more than one page.
     */
    public void paintCopyright(Graphics g)
    {


        g.setColor(0x0);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        g.setColor(0xffffff);
        g.drawString("版权声明", MainCanvas.screenWidth>>1, 10, g.HCENTER | g.TOP);
        String str = "您正在使用的应用程序由星河游戏工作室开发，并拥有其全部知识产权和版权。此应用程序为演示版本，只提供于合作伙伴演示使用，任何未经本公司授权的传播和使用行为，本公司都将追究其相关的法律责任。";
        if ( parent.textRenderer.isEmpty() ){
        	parent.textRenderer.drawText(str ,MainCanvas.screenWidth-20,((MainCanvas.screenHeight-50)/25)*25,false,0,0xffffff);
        }
        parent.textRenderer.paintText(g, 10, 30);
        if ( parent.textRenderer.getPageCount() >1){
        g.drawString(""+ parent.textRenderer.getPage()+" / "+ parent.textRenderer.getPageCount(), MainCanvas.screenWidth/2, MainCanvas.screenHeight-25, Graphics.TOP|Graphics.HCENTER);}


        GameUi.drawSoftKeyLabels(g, (byte) 0, (byte) 5, 0, 0, MainCanvas.screenWidth,  MainCanvas.screenHeight);




    }
    /**
     * Keys 116 or 1 page up and 98 or 6 page down; -6, 8 or 53 move on to the sound choice and
     * empty the renderer; -7 exits the program.
     */
    public void handleCopyrightKey(int key){
        if( key==116||key==1){
        	parent.textRenderer.scrollUp();
        }else if( key==98||key==6){
        	parent.textRenderer.scrollDown();
        }else if ( key == -6||key == 8||key==53){
        	state=STATE_SOUND_CHOICE;
        	parent.textRenderer.reset();
        }else if( key == -7){
            midlet.exitGame();	
        }
   }
    private void paintEmpty(Graphics g) {
    }

    /**
     * The prompt is hidden on frames where tick is a multiple of 5, so it shows four frames in
     * five; ticks 10 and 15 hide it, ticks 11 to 14 show it.
     */
    private void paintPressAnyKey(Graphics g) {
        g.drawImage(menuBackground, 0, 0, 0);

        if (tick % 5 != 0) {
            g.setColor(0xffffff);
            g.drawString("按任意键开始", MainCanvas.screenWidth / 2, MainCanvas.screenHeight - 30, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Items run diagonally from a 202-pixel-wide block centered on screen, each 30 pixels right
     * and 5 down from the last; handlePointer repeats this layout for hit testing, so the two must
     * change together.
     */
    private void paintMainMenu(Graphics g) {
        int x = (MainCanvas.screenWidth - 202) / 2;
        int y = MainCanvas.screenHeight - 160;
        // 画出主菜单的背景图片
        g.drawImage(menuBackground, 0, 0, 0);
        // 菜单项
        for (byte i = 0; i < MENU_COUNT; i++) {
            // 所选项
            if (selection == i) {
                // Item 2 has its own frames (96 selected, 3 not) plus the moreIcon overlay; later
                // items use base + i - 1 so the frames stay consecutive, e.g. item 3 selected uses
                // 71, right after item 1's 70.
                if (i == 2) {
                    uiSprites.drawItems(g, 96, null, x, y);
                    g.drawImage(moreIcon, x + 5, y + 18, 0);
                } else {
                   if( i > 2){
                         uiSprites.drawItems(g, (69 + i) - 1, null, x, y);
                    } else{
                         uiSprites.drawItems(g, 69 + i, null, x, y);
                    }

                }
            } // 非所选项
            else {
                if (i == 2) {
                    uiSprites.drawItems(g, 3, null, x, y);
                    g.drawImage(moreIcon, x + 5, y + 18, 0);
                } else {
                    if( i > 2){
                        uiSprites.drawItems(g, (56 + i) - 1, null, x, y);
                   } else{
                        uiSprites.drawItems(g, 56 + i, null, x, y);
                   }
               }
            }
            x += 30;
            y += 5;
        }


        g.setColor(0xffffff);
        GameUi.drawSoftKeyLabels(g, (byte) 0, (byte) -1, 0, 0, MainCanvas.screenWidth,  MainCanvas.screenHeight);
    }

    /**
     * The title comes from HELP_TEXTS[34], lifted by half a line height; the state line shows
     * HELP_TEXTS[40] when sound is on and [41] when it is off.
     */
    private void paintSound(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

        g.setColor(0xffffff);
        g.drawString(GameUi.HELP_TEXTS[34],  GameUi.HALF_WIDTH, 20 - parent.textRenderer.getLineHeight() / 2, Graphics.TOP | Graphics.HCENTER);

        if (MainCanvas.soundEnabled) {
            g.drawString(GameUi.HELP_TEXTS[40], GameUi.HALF_WIDTH, GameUi.HALF_HEIGHT, Graphics.TOP | Graphics.HCENTER);
        } else {
            g.drawString(GameUi.HELP_TEXTS[41], GameUi.HALF_WIDTH, GameUi.HALF_HEIGHT, Graphics.TOP | Graphics.HCENTER);
        }
        GameUi.drawSoftKeyLabels(g, (byte) 0, (byte) 1, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    /**
     * HELP_TEXTS[50] is laid out only while the renderer is empty, 40 pixels narrower than the
     * screen and short enough to leave room for the soft keys; << and >> show whether earlier or
     * later pages exist.
     */
    private void paintHelp(Graphics g) {
       g.setColor(0x000000);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        g.setColor(0xffffff);

        g.drawString(GameUi.HELP_TEXTS[35],  GameUi.HALF_WIDTH, 20 - parent.textRenderer.getLineHeight() / 2, Graphics.TOP | Graphics.HCENTER);
        if (parent.textRenderer.isEmpty()) {
            parent.textRenderer.drawText(GameUi.HELP_TEXTS[50], MainCanvas.screenWidth - 40, MainCanvas.screenHeight - 30 - parent.textRenderer.getLineHeight() - 10, false, 0, 0xffffff);
        }
        parent.textRenderer.paintText(g, 20, 30);
        if (parent.textRenderer.hasPrev()) {
            g.drawString("<<", 10, GameUi.HALF_HEIGHT, Graphics.TOP | Graphics.HCENTER);
        }
        if (parent.textRenderer.hasMorePages()) {
            g.drawString(">>", MainCanvas.screenWidth - 10, GameUi.HALF_HEIGHT, Graphics.TOP | Graphics.HCENTER);
        }

        GameUi.drawSoftKeyLabels(g, (byte) -1, (byte) 1, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    /**
     * Same page layout as paintHelp, with a fixed text whose #r markers are passed through to the
     * renderer unchanged.
     */
    private void paintCredits(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        g.setColor(0xffffff);

        g.drawString(GameUi.HELP_TEXTS[36],  GameUi.HALF_WIDTH, 20 - parent.textRenderer.getLineHeight() / 2, Graphics.TOP | Graphics.HCENTER);
        if (parent.textRenderer.isEmpty()) {
            String text = "";
            text ="内容提供:星河游戏工作室#r远帆代理发行#r客服联系人:王明#r电话:4000000000 #r email: support@studio.example";
            parent.textRenderer.drawText(text, MainCanvas.screenWidth - 40, MainCanvas.screenHeight - 30 - parent.textRenderer.getLineHeight() - 10, false, 0, 0xffffff);
        }
        parent.textRenderer.paintText(g, 20, 30);
        if (parent.textRenderer.hasPrev()) {
            g.drawString("<<", 10, GameUi.HALF_HEIGHT, Graphics.TOP | Graphics.HCENTER);
        }
        if (parent.textRenderer.hasMorePages()) {
            g.drawString(">>", MainCanvas.screenWidth - 10, GameUi.HALF_HEIGHT, Graphics.TOP | Graphics.HCENTER);
        }

        GameUi.drawSoftKeyLabels(g, (byte) -1, (byte) 1, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    /**
     * Both sound icons are centered horizontally, 10 pixels above and 10 below the middle.
     */
    private void paintSoundChoice(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

        g.drawImage(soundIcons[0], MainCanvas.screenWidth / 2, (MainCanvas.screenHeight / 2 - 10), Graphics.VCENTER | Graphics.HCENTER);
        g.drawImage(soundIcons[1], MainCanvas.screenWidth / 2, (MainCanvas.screenHeight / 2 + 10), Graphics.VCENTER | Graphics.HCENTER);

        g.setColor(0xffffff);
        GameUi.drawSoftKeyLabels(g, (byte) 2, (byte) 3, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    /**
     * The two start options sit 50 pixels apart in a 72-pixel-wide block; handlePointer uses the
     * same positions.
     */
    private void paintOptions(Graphics g) {
        int x = (MainCanvas.screenWidth - 72) / 2;
        int y = MainCanvas.screenHeight - 150;
        g.drawImage(menuBackground, 0, 0, 0);

        // 菜单项
        for (byte i = 0; i < 2; i++) {
            // 所选项
            if (selection == i) {
                uiSprites.drawItems(g, 75 + i, null, x, y);
            } // 非所选项
            else {
                uiSprites.drawItems(g, 62 + i, null, x, y);
            }

            x += 50;
        }

        g.setColor(255, 255, 255);
        GameUi.drawSoftKeyLabels(g, (byte) 0, (byte) 1, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    /**
     * Shows the 1-based number of the highlighted level using digit images from 21 onward,
     * flanking arrows from image 14, and a 240-pixel panel with the scrolling text
     * SKILL_TEXTS[129].
     */
    private void paintLevel(Graphics g) {

        int x = (MainCanvas.screenWidth - 22) / 2;
        int y = MainCanvas.screenHeight - 200;
        g.drawImage(menuBackground, 0, 0, 0);
        uiSprites.drawItems(g, 64, null, x, y);

        // Only one digit place is drawn, so level 12 would appear as 2.
        drawDigits(g, 21, 9, selection + 1, x + 6, y + 60, 1, false, 0);

        g.drawImage(uiImages[14], x - 20, y + 60, 0);
        GameUi.drawImage(uiImages[14], g, 2, x + 22 + 3, y + 60);

        g.setColor(255, 255, 255);
        GameUi.drawSoftKeyLabels(g, (byte) 0, (byte) 1, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

        x = (MainCanvas.screenWidth - 240) / 2;
        uiSprites.drawItems(g, 41, null, x, MainCanvas.screenHeight - 64 - 20);

        drawScrollingText(g, 129, 255, 255, 255, 45, MainCanvas.screenHeight - 57 - 20, MainCanvas.screenWidth - 90, 50);
    }

    /**
     * The intro ends from inside painting: once the logo reports finished, the sound choice made
     * during it is applied, the logo is released and the title screen follows.
     */
    private void paintIntro(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

        logo.paint(g);

        if (logo.finished) {
            MainCanvas.soundEnabled = soundChoice;
            logo.release();
            state = STATE_PRESS_ANY_KEY;
        }
    }

    private void paintMoreGames(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        logo.drawExitPrompt(g);
    }

    private void paintStatic(Graphics g) {
    }
    
    private void paintIdle(Graphics g) {
    }
    
    private void paintConfirmNewGame(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        g.setColor(0xffffff);

        g.drawString(GameUi.SKILL_TEXTS[77],  GameUi.HALF_WIDTH,GameUi.HALF_HEIGHT-15, Graphics.TOP | Graphics.HCENTER);
        g.drawString(GameUi.SKILL_TEXTS[78],  GameUi.HALF_WIDTH,GameUi.HALF_HEIGHT+15, Graphics.TOP | Graphics.HCENTER);

        GameUi.drawSoftKeyLabels(g, (byte) 0, (byte) 1, 0, 0, MainCanvas.screenWidth,  MainCanvas.screenHeight);
    }

    /**
     * Draws number right-aligned in maxLength places, lowest place rightmost, each digit being
     * uiImages[firstDigitImage + digit]; overlap pulls every higher place left by that many
     * pixels. For 12 with maxLength 2, width 9 and overlap 0, place 1 draws 2 at x+9 and place 10
     * draws 1 at x.
     */
    void drawDigits(Graphics g, int firstDigitImage, int digitWidth, int number, int x, int y, int maxLength, boolean drawAll, int overlap) {
        int i;
        int place = 1;
        int higherDigits = 0;
        int digit = 0;
        for (i = 0; i < maxLength; i++) {
            int digitX = (x + (maxLength - 1 - i) * digitWidth) - (overlap * i);
            // For 12 at place 10: (12/10)/10 = 0 and 12/10 = 1, leaving digit 1; when place
            // exceeds number the digit stays 0.
            if (number >= place && number != 0 && place != 0) {
                higherDigits = (number / place) / 10;
                digit = number / place;
                digit -= higherDigits * 10;
            }
            if (drawAll) // 强制绘制
            {
                g.drawImage(uiImages[firstDigitImage + digit], digitX, y, 0);
            } else // 只画数字已有的位,整体为零时画一个零
            {
                // Without drawAll, leading zero places are skipped, yet a number of 0 still draws
                // a single 0 in the rightmost place.
                if (place <= number || (number == 0 && i == 0)) {
                    g.drawImage(uiImages[firstDigitImage + digit], digitX, y, 0);
                }
            }
            higherDigits = 0;
            digit = 0;
            place *= 10;
        }
    }

    /**
     * Lays the text out once whenever firstFrame is set, coloured through GraphicsUtil.argb with
     * alpha 0, then paints it on every call and scrolls one page every 31 calls, since
     * frameCounter must exceed 30.
     */
    public void drawScrollingText(Graphics g, int textIndex, int r, int gr, int b, int x, int y, int w, int h) {

        if (firstFrame) {
            firstFrame = false;
            parent.textRenderer.reset();
            parent.textRenderer.drawText(GameUi.SKILL_TEXTS[textIndex], w, h, false, 0, GraphicsUtil.argb((byte) 0, (byte) r, (byte) gr, (byte) b));
        }

        g.setColor(r, gr, b);
        parent.textRenderer.paintText(g, x, y);

        frameCounter++;
        if (frameCounter > 30) {
            parent.textRenderer.scrollDown();
            frameCounter = 0;
        }
    }

    /**
     * Intro and exit-page helper shared by all instances; this class never creates it, so it must
     * be set before the intro, exit or more-games screens run.
     */
    static ShowLogo logo;
    
    /**
     * Set once the intro accepts a key, so only one key ever reaches the logo.
     */
    static boolean inputConsumed = false;

    /**
     * Turns a touch into the key code handleKey expects: the soft-key areas send -6 and -7, a tap
     * on the highlighted item sends 8, and in help and level select the left half sends 2 and the
     * right half 5.
     */
    public void handlePointer(int x, int y) {
        if (state == STATE_SOUND_CHOICE) {
            if (GameUi.isLeftSoftKeyArea(x,y)) {
                handleKey(-6);
            } else if (GameUi.isRightSoftKeyArea(x,y)) {
                handleKey(-7);
            }
        } else if (state == STATE_PRESS_ANY_KEY) {
            handleKey(8);
        } else if (state == STATE_MAIN_MENU) {
            if (GameUi.isLeftSoftKeyArea(x,y)) {
                handleKey(-6);
            } else if (GameUi.isRightSoftKeyArea(x,y)) {
                handleKey(-7);
            } else {
                // A first tap on an item only highlights it and a second tap sends key 8; hit
                // boxes start at the same origin and step by 30 and 5 like paintMainMenu.
                int xx = (MainCanvas.screenWidth - 202) / 2;
                int yy = MainCanvas.screenHeight - 160;
                for (int i = 0; i < MENU_COUNT; i++) {
                    if (GameUi.inRect(x, y, xx, yy, 22, 96)) {
                        if (selection == i) {
                            handleKey(8);
                        } else {
                            selection = (byte) i;
                        }
                    }
                    xx += 30;
                    yy += 5;
                }
            }
        } else if (state == STATE_SOUND) {
            if (GameUi.isLeftSoftKeyArea(x,y)) {
                handleKey(-6);
            } else if (GameUi.isRightSoftKeyArea(x,y)) {
                handleKey(-7);
            }
        } else if (state == STATE_HELP) {
            if (GameUi.isLeftSoftKeyArea(x,y)) {
                handleKey(-6);
            } else if (GameUi.isRightSoftKeyArea(x,y)) {
                handleKey(-7);
            } else {
                if (x < GameUi.HALF_WIDTH) {
                    handleKey(2);
                } else {
                    handleKey(5);
                }
            }
        } else if (state == STATE_CREDITS) {
            if (GameUi.isRightSoftKeyArea(x,y)) {
                handleKey(-7);
            }
        } else if (state == STATE_START_OPTIONS) {
            if (GameUi.isLeftSoftKeyArea(x,y)) {
                handleKey(-6);
            } else if (GameUi.isRightSoftKeyArea(x,y)) {
                handleKey(-7);
            } else {
                // Same tap-to-highlight, tap-again rule for the two start options, 50 pixels apart
                // as in paintOptions.
                int xx = (MainCanvas.screenWidth - 72) / 2;
                int yy = MainCanvas.screenHeight  - 150;
                for (int i = 0; i < 2; i++) {
                    if (GameUi.inRect(x, y, xx, yy, 22, 96)) {
                        if (selection == i) {
                            handleKey(8);
                        } else {
                            selection = (byte) i;
                        }
                    }
                    xx += 50;
                }
            }
        } else if (state == STATE_CONFIRM_NEW_GAME) {
            if (GameUi.isLeftSoftKeyArea(x,y)) {
                handleKey(-6);
            } else if (GameUi.isRightSoftKeyArea(x,y)) {
                handleKey(-7);
            }
        } else if ( state == STATE_LEVEL_SELECT){
            if (GameUi.isLeftSoftKeyArea(x,y)) {
                handleKey(-6);
            } else if (GameUi.isRightSoftKeyArea(x,y)) {
                handleKey(-7);
            } else {
                if (x < GameUi.HALF_WIDTH) {
                    handleKey(2);
                } else {
                    handleKey(5);
                }
            }
        } else if ( state == STATE_EXIT){
            if (GameUi.isLeftSoftKeyArea(x,y)) {
                handleKey(-6);
            } else if (GameUi.isRightSoftKeyArea(x,y)) {
                handleKey(-7);
            }

        } else if ( state == STATE_NO_SAVE){
            if (GameUi.isLeftSoftKeyArea(x,y)) {
                handleKey(-6);
            } else if (GameUi.isRightSoftKeyArea(x,y)) {
                handleKey(-7);
            }

        }

    }
}
