/*
 * Runs the game-side commands of a cutscene or tutorial script and draws and takes input for the
 * overlays those commands open. ScriptRunner calls runAction with a command code, and the
 * arguments are read back from the runner. Simple commands finish at once and return true.
 * Stateful ones (messages, titles, hints, text lines, waits, moves, scrolls, enemy waves, skill
 * prompts) keep their progress in fields and return false until their condition holds. Each frame,
 * paint advances the runner and draws the first visible overlay, while handleKey sends a key to
 * the first overlay that takes it. The show* methods, the paint* methods and the handle*Key
 * methods talk to each other only through the shared flag pairs such as messageShown/messageAck.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import engine.logic.script.ScriptHandler;
import engine.logic.script.ScriptRunner;
import app.image.TileMap;

public class GameScreen2 implements ScriptHandler {
    /**
     * Source of every world object this class drives: the items, enemies, markers, player and
     * effects groups, plus the text renderer and main screen. dispose sets it to null, so no
     * command, paint or key call may run after dispose.
     */
    MainCanvas canvas;
    /**
     * Script interpreter that calls back into runAction; this object is passed to it as the
     * handler in the constructor.
     */
    public ScriptRunner runner;
    int reservedValue = 0;
    boolean reservedFlag = false;
    int pendingCount = 0;
    int countB = 0;
    /**
     * Static, so it is shared by every instance. The constructor, dispose and resetState all set
     * it back to false.
     */
    static boolean active = false;
    int counterH = 0;
    int counterV = 0;
    /**
     * Command codes accepted by runAction. Each value must match the number the script files use
     * for that command.
     */
    public static final byte ACTION_OPEN_MENU = 0;
    public static final byte ACTION_CLOSE_MENU = 1;
    public static final byte ACTION_SELECT_RANGE = 2;
    public static final byte ACTION_CHECK_ENEMY_COUNT = 3;
    public static final byte ACTION_SPAWN_UNIT = 4;
    public static final byte ACTION_CHECK_ALL_DEAD = 5;
    public static final byte ACTION_QUEUE_ENEMY = 6;
    public static final byte ACTION_SHOW_MESSAGE = 7;
    public static final byte ACTION_SHOW_TITLE = 8;
    public static final byte ACTION_SET_DELAY = 9;
    public static final byte ACTION_SET_POSITION = 10;
    public static final byte ACTION_MOVE_UNIT = 11;
    public static final byte ACTION_REMOVE_UNIT = 12;
    public static final byte ACTION_CREATE_UNIT = 13;
    public static final byte ACTION_MOVE_TOWARD_X = 14;
    public static final byte ACTION_MOVE_TOWARD_Y = 15;
    public static final byte ACTION_SCROLL_TO = 16;
    public static final byte ACTION_NOTIFY_CLICK = 17;
    public static final byte ACTION_WAIT_FRAMES = 18;
    public static final byte ACTION_QUEUE_MOVE = 19;
    public static final byte ACTION_RUN_SCRIPT = 20;
    public static final byte ACTION_SET_FACING = 21;
    public static final byte ACTION_CHANGE_SCENE = 22;
    public static final byte ACTION_SHOW_LINE = 23;
    public static final byte ACTION_SHOW_HINT = 24;
    public static final byte ACTION_OPEN_OVERLAY = 25;
    public static final byte ACTION_CLOSE_OVERLAY = 26;
    public static final byte ACTION_APPLY_ORDER = 27;
    public static final byte ACTION_PAUSE_OPTIONS = 28;
    public static final byte ACTION_SET_BUSY = 29;
    public static final byte ACTION_CLEAR_BUSY = 30;
    public static final byte ACTION_REQUEST_ACTION = 31;
    public static final byte ACTION_CHECK_ACTION = 32;
    public static final byte ACTION_IS_UNIT_REMOVED = 33;
    public static final byte ACTION_APPROACH_UNIT = 34;
    public static final byte ACTION_SHOW_SKILL_PROMPT = 35;
    public static final byte ACTION_PAUSE_WITH_TIP = 36;
    public static final byte ACTION_SET_READY = 37;
    public static final byte ACTION_CLEAR_READY = 38;
    public static final byte ACTION_RETURN_TO_MENU = 39;
    public static final byte ACTION_CLEAR_MENU = 40;
    /**
     * Enemy slot watched by queueEnemy. -1 means the tagged unit has not been looked up yet;
     * resetState sets it to -1 and queueEnemy sets it back to -1 when the wave sequence ends.
     */
    byte unitSlot;
    /**
     * Index of the next wave script among the string arguments of the queue command, counted from
     * argument 3 and wrapping at the wave count.
     */
    byte waveIndex;
    /**
     * Calls left before queueEnemy may start another wave.
     */
    byte cooldown;
    boolean messageShown;
    boolean messageAck;
    /**
     * Index of the next string argument to show as a message page; argument 0 holds the page
     * count, so pages are arguments 1 through pageCount.
     */
    byte messageStep;
    /**
     * Number of paint calls still to fill the screen black, set through setDelay.
     */
    short fadeFrames;
    boolean titleShown;
    boolean titleAck;
    boolean titleIsWin;
    /**
     * Call counter for ACTION_WAIT_FRAMES; it is cleared when the wait ends.
     */
    short stepCounter;
    byte nextSceneId;
    byte nextRegionType;
    /**
     * Scene-change and menu delays are only stored and exposed here; whatever counts them down
     * lives outside this class.
     */
    short sceneDelay;
    short textFrames;
    boolean textDone;
    boolean hintShown;
    boolean hintAck;
    /**
     * Tutorial action the player is being asked to perform; resetState sets it to -1 to mean none
     * pending.
     */
    byte pendingAction;
    boolean readyFlag;
    byte menuDelay;
    /**
     * True between the first call of a camera scroll and the call that sees it reach STATE_IDLE,
     * so the target is set only once per scroll.
     */
    boolean scrolling;
    boolean overlayOpen;
    boolean busy;
    boolean menuOpen;
    boolean textShown = false;
    boolean textAck = false;
    /**
     * Line drawn by paintText; cleared when the line is dismissed.
     */
    String textLine;

    public GameScreen2(MainCanvas canvas) {
        // Registers this object as the handler, so commands run by the runner come back to
        // runAction.
        this.runner = new ScriptRunner(this, false, 3, 10, 10);
        this.canvas = canvas;
        this.runner.setActive(true);
        active = false;
    }

    public void dispose() {
        // The runner is reset before the canvas is released, so no script command can reach the
        // null canvas through it.
        this.runner.reset();
        active = false;
        this.canvas = null;
    }

    @Override
    public int resetRound(int threadIndex) {
        // Clears the pending counter between rounds; the thread index is ignored and the result is
        // always 0.
        pendingCount = 0;
        return 0;
    }

    // Executes one script command; the arguments are read from the script runner.
    @Override
    public boolean runAction(int actionCode) {
        // Codes with no explicit return fall through to the final true, so they finish on the same
        // call. Codes not listed are ignored and also report true.
        if (actionCode == ACTION_OPEN_MENU) {
            this.openMenu();
        } else if (actionCode == ACTION_CLOSE_MENU) {
            this.closeMenu();
        } else if (actionCode == ACTION_SELECT_RANGE) {
            return this.selectRange(this.runner.getIntArg(0), this.runner.getIntArg(1));
        } else if (actionCode == ACTION_CHECK_ENEMY_COUNT) {
            return this.checkEnemyCount(this.runner.getIntArg(0));
        } else if (actionCode == ACTION_SPAWN_UNIT) {
            return this.spawnUnit(this.runner.getIntArg(0), this.runner.getIntArg(1), this.runner.getIntArg(2),
                    this.runner.getIntArg(3), this.runner.getIntArg(4));
        } else if (actionCode == ACTION_CHECK_ALL_DEAD) {
            return this.checkAllDead();
        } else if (actionCode == ACTION_QUEUE_ENEMY) {
            return this.queueEnemy(this.runner.getIntArg(0), this.runner.getIntArg(1), this.runner.getIntArg(2));
        } else if (actionCode == ACTION_SHOW_MESSAGE) {
            return this.showMessage(this.runner.getIntArg(0));
        } else if (actionCode == ACTION_SHOW_TITLE) {
            return this.showTitle(this.runner.getIntArg(0), this.runner.getStringArg(1), this.runner.getStringArg(2));
        } else if (actionCode == ACTION_SET_DELAY) {
            return this.setDelay(this.runner.getIntArg(0));
        } else if (actionCode == ACTION_SET_POSITION) {
            return this.setPosition(this.runner.getIntArg(0), this.runner.getIntArg(1), this.runner.getIntArg(2),
                    this.runner.getIntArg(3));
        } else if (actionCode == ACTION_MOVE_UNIT) {
            return this.moveUnit(this.runner.getIntArg(0), this.runner.getIntArg(1), this.runner.getIntArg(2),
                    this.runner.getIntArg(3));
        } else if (actionCode == ACTION_REMOVE_UNIT) {
            return this.removeUnit(this.runner.getIntArg(0), this.runner.getIntArg(1));
        } else if (actionCode == ACTION_CREATE_UNIT) {
            return this.createUnit(this.runner.getIntArg(0), this.runner.getIntArg(1), this.runner.getIntArg(2),
                    this.runner.getIntArg(3), this.runner.getIntArg(4), this.runner.getIntArg(5));
        } else if (actionCode == ACTION_MOVE_TOWARD_X) {
            return this.moveTowardX(this.runner.getIntArg(0), this.runner.getIntArg(1), this.runner.getIntArg(2));
        } else if (actionCode == ACTION_MOVE_TOWARD_Y) {
            return this.moveTowardY(this.runner.getIntArg(0), this.runner.getIntArg(1), this.runner.getIntArg(2));
        } else if (actionCode == ACTION_SCROLL_TO) {
            return this.scrollToCenter(this.runner.getIntArg(0), this.runner.getIntArg(1), this.runner.getIntArg(2));
        } else if (actionCode == ACTION_NOTIFY_CLICK) {
            return this.notifyClick(this.runner.getIntArg(0), this.runner.getIntArg(1));
        } else if (actionCode == ACTION_WAIT_FRAMES) {
            // The counter is incremented before it is compared, so a wait of N returns true on
            // call N+1. For example, with N=3 calls 1–3 return false (counter 1, 2, 3 is not above
            // 3), and call 4 returns true and clears the counter.
            this.stepCounter = (short) (this.stepCounter + 1);
            if (this.stepCounter > this.runner.getIntArg(0)) {
                this.stepCounter = 0;
                return true;
            } else {
                return false;
            }
        } else if (actionCode == ACTION_QUEUE_MOVE) {
            ActorSprite.queueMove(this.runner.getIntArg(0), this.runner.getIntArg(1));
        } else if (actionCode == ACTION_RUN_SCRIPT) {
            // Starts the script named by string argument 0 on the same runner.
            this.runner.runScript(this.runner.getStringArg(0));
        } else if (actionCode == ACTION_SET_FACING) {
            return this.setFacing(this.runner.getIntArg(0), this.runner.getIntArg(1), this.runner.getIntArg(2),
                    this.runner.getIntArg(3));
        } else if (actionCode == ACTION_CHANGE_SCENE) {
            return this.changeScene(this.runner.getIntArg(0), this.runner.getIntArg(1));
        } else if (actionCode == ACTION_SHOW_LINE) {
            return this.showLine(this.runner.getStringArg(0));
        } else if (actionCode == ACTION_SHOW_HINT) {
            return this.showHint(this.runner.getIntArg(0));
        } else if (actionCode == ACTION_OPEN_OVERLAY) {
            this.overlayOpen = true;
        } else if (actionCode == ACTION_CLOSE_OVERLAY) {
            this.overlayOpen = false;
        } else if (actionCode == ACTION_APPLY_ORDER) {
            this.applyOrder(this.runner.getIntArg(0), this.runner.getIntArg(1), this.runner.getIntArg(2));
        } else if (actionCode == ACTION_PAUSE_OPTIONS) {
            // Freezes the enemies group only; nothing in this class unfreezes it.
            this.canvas.enemies.setFrozen(true);
        } else if (actionCode == ACTION_SET_BUSY) {
            this.busy = true;
        } else if (actionCode == ACTION_CLEAR_BUSY) {
            this.busy = false;
        } else if (actionCode == ACTION_REQUEST_ACTION) {
            return this.requestAction(this.runner.getIntArg(0));
        } else if (actionCode == ACTION_CHECK_ACTION) {
            return this.checkAction();
        } else if (actionCode == ACTION_IS_UNIT_REMOVED) {
            return this.isUnitRemoved(this.runner.getIntArg(0), this.runner.getIntArg(1));
        } else if (actionCode == ACTION_APPROACH_UNIT) {
            return this.approachUnit(this.runner.getIntArg(0), this.runner.getIntArg(1));
        } else if (actionCode == ACTION_SHOW_SKILL_PROMPT) {
            this.showSkillPrompt(this.runner.getIntArg(0));
        } else if (actionCode == ACTION_PAUSE_WITH_TIP) {
            this.canvas.enemies.setFrozen(true);
            this.canvas.mainScreen.showTip((byte) 1);
        } else if (actionCode == ACTION_SET_READY) {
            this.readyFlag = true;
        } else if (actionCode == ACTION_CLEAR_READY) {
            this.readyFlag = false;
        } else if (actionCode == ACTION_RETURN_TO_MENU) {
            this.returnToMenu();
        } else if (actionCode == ACTION_CLEAR_MENU) {
            this.menuOpen = false;
        }

        // Reached by every code whose branch has no return of its own.
        return true;
    }

    /**
     * Sets unitSlot and pendingAction to -1, their "none" sentinels, rather than 0. menuOpen,
     * textAck, textLine and menuDelay are not touched here.
     */
    public void resetState() {
        this.pendingCount = 0;
        this.counterV = 0;
        this.countB = 0;
        active = false;
        this.counterH = 0;
        this.unitSlot = -1;
        this.waveIndex = 0;
        this.cooldown = 0;
        this.messageShown = false;
        this.messageAck = false;
        this.messageStep = 0;
        this.fadeFrames = 0;
        this.titleShown = false;
        this.titleAck = false;
        this.titleIsWin = false;
        this.overlayOpen = false;
        this.busy = false;
        this.stepCounter = 0;
        this.nextSceneId = 0;
        this.nextRegionType = 0;
        this.sceneDelay = 0;
        this.textFrames = 0;
        this.textShown = false;
        this.textDone = false;
        this.hintShown = false;
        this.hintAck = false;
        this.pendingAction = -1;
        this.readyFlag = false;
        this.scrolling = false;
    }

    /**
     * The script is loaded before it is run. An IOException is printed and swallowed, so a script
     * that fails to load leaves the runner as it was and the caller is not told.
     */
    public void playScript(String name) {
        try {
            this.runner.loadScript(name);
            this.runner.runScript(name);
        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }

    public boolean paint(Graphics g) {
        // The runner advances once per frame before drawing, so commands that change overlay state
        // take effect in the same frame.
        this.runner.update();
        // The || short-circuits, so at most one overlay is drawn per frame, in this priority
        // order. Overlays lower in the chain are not called at all. Their counters (the fadeFrames
        // countdown, the textFrames count) only tick once everything above them has closed. For
        // example, a fade set while a message is still showing starts counting down only after the
        // message closes.
        if (this.paintDialog(g) || this.paintMessage(g) || this.paintFade(g)
                || this.paintText(g) || this.paintHint(g)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean handleKey(int keyCode) {
        // Keys go first to the title dialog, then the message, then the hint, and finally the
        // pending tutorial action. An open overlay therefore takes confirm and soft keys before an
        // action prompt can see them.
        if (this.handleDialogKey(keyCode) || this.handleMessageKey(keyCode) || this.handleHintKey(keyCode) || this.handleActionKey(keyCode)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reports the menu flag set by openMenu and cleared by closeMenu or ACTION_CLEAR_MENU.
     */
    public boolean isActive() {
        return this.menuOpen;
    }

    public boolean isOverlayOpen() {
        return this.overlayOpen;
    }

    public boolean isBusy() {
        return this.busy;
    }

    public void openMenu() {
        // Sets all three flags together, so isBusy, isOverlayOpen and isActive turn true at once.
        this.busy = true;
        this.overlayOpen = true;
        this.menuOpen = true;
        this.canvas.player.setStalled(false);
        this.canvas.player.checkIdle();
    }

    public void closeMenu() {
        this.busy = false;
        this.overlayOpen = false;
        this.menuOpen = false;
        // Besides clearing the flags, stops the script runner, which ends the script that opened
        // the menu.
        this.runner.stop();
    }

    /**
     * Start and end are tile columns 16 px wide. When start < end, the area is accepted only if
     * the column one to the left of the screen's left edge passes GameUi.inRange with start and
     * end. For example, start=10 and end=30 give an enemy area at x=160 that is 320 px wide and
     * 300 px high. When end < start, the column one to the right of the screen's right edge is
     * tested instead and the area runs from end. Equal values always return false.
     */
    public boolean selectRange(int start, int end) {
        if (start < end) {
            if (GameUi.inRange(TileMap.getOffsetX() / 16 - 1, start, end)) {
                this.canvas.enemies.setArea(start * 16, 0, (end - start) * 16, 300);
                // On screens taller than 320 px, actor bounds reach GameUi.BOTTOM_Y; otherwise
                // they use the fixed 300 px height that the enemy area also uses.
                if (MainCanvas.screenHeight > 320) {
                    ActorSprite.setBounds(start * 16, 0, (end - start) * 16, GameUi.BOTTOM_Y);
                } else {
                    ActorSprite.setBounds(start * 16, 0, (end - start) * 16, 300);
                }

                return true;
            }
        } else if (end < start && GameUi.inRange((TileMap.getOffsetX() + GameUi.SCREEN_WIDTH) / 16 + 1, end, start)) {
            this.canvas.enemies.setArea(end * 16, 0, (start - end) * 16, 300);
            if (MainCanvas.screenHeight > 320) {
                ActorSprite.setBounds(end * 16, 0, (start - end) * 16, GameUi.BOTTOM_Y);
            } else {
                ActorSprite.setBounds(end * 16, 0, (start - end) * 16, 300);
            }

            return true;
        }

        return false;
    }

    public boolean checkEnemyCount(int maxCount) {
        // Passes once the active enemy count has dropped to maxCount or below, and shows tip 2 at
        // that moment.
        if (this.canvas.enemies.getActiveCount() <= maxCount) {
            this.canvas.mainScreen.showTip((byte) 2);
            return true;
        }

        return false;
    }

    /**
     * Tile coordinates are multiplied by 16 to get pixels; note that the row comes before the
     * column. The result is true even when no slot was free, so the script never waits on a spawn.
     */
    public boolean spawnUnit(int tileY, int tileX, int spriteId, int subtype, int level) {
        int slot = this.canvas.enemies.allocateSlot(tileX * 16, tileY * 16, (short) spriteId, (byte) subtype, (byte) 0, true, "n",
                (byte) level, (byte) 0, (byte) 0, (short) 0);
        if (slot >= 0) {
            // A new enemy gets the same setup as in createUnit: refresh its cell, apply its stat
            // gain, then write 0 into cell data field 5.
            CellGrid.refreshOne(this.canvas.enemies, 1, slot);
            this.canvas.enemies.applyStatGain(slot);
            CellGrid.setCellData(1, slot, 5, 0);
        }

        return true;
    }

    public boolean checkAllDead() {
        // When no enemies are active, the actor bounds widen back to the full map width, undoing
        // the limit set by selectRange, and tip 3 is shown.
        if (this.canvas.enemies.getActiveCount() == 0) {
            if (MainCanvas.screenHeight > 320) {
                ActorSprite.setBounds(0, 0, TileMap.getMapPixelWidth(), GameUi.BOTTOM_Y);
            } else {
                ActorSprite.setBounds(0, 0, TileMap.getMapPixelWidth(), 300);
            }

            this.canvas.mainScreen.showTip((byte) 3);
            return true;
        }

        return false;
    }

    /**
     * Runs enemy waves until the unit with the given tag is hidden, and only then returns true.
     * String arguments from index 3 name the wave scripts, and waveCount says how many there are.
     */
    public boolean queueEnemy(int tag, int threshold, int waveCount) {
        // The tagged unit is looked up once per sequence; later calls reuse the stored slot until
        // it is reset to -1.
        if (this.unitSlot == -1) {
            this.unitSlot = (byte) this.canvas.enemies.indexOfTag((short) tag);
            this.waveIndex = 0;
            this.cooldown = 0;
        }

        // End condition. Tip 3 is shown only if the field is also empty of active enemies when the
        // tagged unit goes.
        if (this.canvas.enemies.isHidden(this.unitSlot)) {
            if (this.canvas.enemies.getActiveCount() == 0) {
                this.canvas.mainScreen.showTip((byte) 3);
            }

            this.unitSlot = -1;
            return true;
        }

        // A wave starts when the active count is at or below the threshold and no cooldown is
        // running. For example, with waveCount 3, waveIndex goes 0, 1, 2, 0, …, picking string
        // arguments 3, 4, 5, 3, ….
        if (this.canvas.enemies.getActiveCount() <= threshold && this.cooldown == 0) {
            this.runner.runScript(this.runner.getStringArg(3 + this.waveIndex));
            this.canvas.mainScreen.showTip((byte) 2);
            ++this.waveIndex;
            if (this.waveIndex >= waveCount) {
                this.waveIndex = 0;
            }

            // The cooldown is set to 10 and then decremented once in this same call, so the next
            // wave can start no sooner than 10 calls later.
            this.cooldown = 10;
        }

        if (this.cooldown != 0) {
            --this.cooldown;
        }

        return false;
    }

    /**
     * On the first call, draws page 1 (string argument 1) and sets messageStep to 1. Each later
     * call after the player acknowledges draws the next page until messageStep + 1 exceeds
     * pageCount. For example, with pageCount=2: page 1 is shown, then page 2 after the first
     * acknowledgement; after the second acknowledgement, 3 > 2 ends the message and starts the
     * main screen's fade-in.
     */
    public boolean showMessage(int pageCount) {
        if (!this.messageShown) {
            this.messageStep = 0;
            this.messageShown = true;
            this.messageAck = false;
            this.canvas.textRenderer.reset();
            // The text box width is the screen width minus 10 px, and the height is the screen
            // height minus 35 px; 16777215 is 0xFFFFFF, white.
            this.canvas.textRenderer.drawText(this.runner.getStringArg(this.messageStep + 1), MainCanvas.screenWidth - 10, MainCanvas.screenHeight - 35, false, 0, 16777215);
            ++this.messageStep;
        } else if (this.messageAck) {
            if (this.messageStep + 1 > pageCount) {
                this.messageStep = 0;
                this.messageShown = false;
                this.messageAck = false;
                this.canvas.textRenderer.reset();
                this.canvas.mainScreen.setupFadeIn();
                return true;
            }

            this.canvas.textRenderer.reset();
            this.canvas.textRenderer.drawText(this.runner.getStringArg(this.messageStep + 1), MainCanvas.screenWidth - 10, MainCanvas.screenHeight - 35, false, 0, 16777215);
            ++this.messageStep;
            this.messageAck = false;
        }

        return false;
    }

    public boolean paintMessage(Graphics g) {
        if (this.messageShown) {
            g.setColor(0, 0, 0);
            // Messages cover the whole screen in black, with white text placed 5 px from the
            // top-left corner.
            g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            g.setColor(255, 255, 255);
            this.canvas.textRenderer.paintText(g, 5, 5);
            g.setColor(16777215);
            GameUi.drawSoftKeyLabels(g, (byte) 0, (byte) 4, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            return true;
        } else {
            return false;
        }
    }

    public boolean handleMessageKey(int keyCode) {
        if (this.messageShown) {
            if (GameUi.isConfirmKey(keyCode)) {
                // Confirm first pages through the renderer's text. Only on the last renderer page
                // does it acknowledge the script page, adding a two-frame black delay.
                if (this.canvas.textRenderer.hasMorePages()) {
                    this.canvas.textRenderer.scrollDown();
                } else {
                    this.setDelay(2);
                    this.messageAck = true;
                }

                return true;
            }

            if (GameUi.isSoftRightCode(keyCode)) {
                this.messageAck = true;
                // Skip: a step of 100 makes messageStep + 1 exceed any page count below 101, so
                // the next showMessage call ends the whole message.
                this.messageStep = 100;
                this.setDelay(2);
                return true;
            }
        }

        return false;
    }

    /**
     * Kind 1 marks the title as a win. Header and body are joined with a colon into one text box
     * that is 120 px narrower than the screen. The call returns true only on the first call after
     * the player acknowledges the dialog, and it clears the state at that point.
     */
    public boolean showTitle(int kind, String header, String body) {
        if (!this.titleShown) {
            this.titleShown = true;
            this.titleAck = false;
            this.titleIsWin = kind == 1;
            this.canvas.textRenderer.reset();
            this.canvas.textRenderer.drawText(header + ":" + body, MainCanvas.screenWidth - 30 - 90, 50, false, 0, 16777215);
        } else if (this.titleAck) {
            this.titleShown = false;
            this.titleAck = false;
            this.titleIsWin = false;
            this.canvas.textRenderer.reset();
            return true;
        }

        return false;
    }

    public boolean paintDialog(Graphics g) {
        if (this.titleShown) {
            // Centres a 240 px wide frame. The screen is filled black from GameUi.BOTTOM_Y
            // downward before the frame is drawn over it.
            int dialogX = (MainCanvas.screenWidth - 240) / 2;
            g.setColor(0);
            g.fillRect(0, GameUi.BOTTOM_Y, MainCanvas.screenWidth, GameUi.BOTTOM_Y);
            this.canvas.mainScreen.skin.drawItems(g, 41, null, dialogX, GameUi.BOTTOM_Y);
            g.setColor(255, 255, 255);
            this.canvas.textRenderer.paintText(g, 55, MainCanvas.screenHeight - 60);
            this.canvas.mainScreen.paintKeyHint(g, (byte) 5, MainCanvas.screenWidth - 14 - 40,
                    MainCanvas.screenHeight - 20);
            return true;
        } else {
            return false;
        }
    }

    public boolean handleDialogKey(int keyCode) {
        // Both the soft-right key and the fire key page through the text. The last page sets the
        // acknowledgement that showTitle polls for.
        if (this.titleShown && (GameUi.isSoftRightCode(keyCode) || GameUi.isFireKey(keyCode))) {
            if (this.canvas.textRenderer.hasMorePages()) {
                this.canvas.textRenderer.scrollDown();
            } else {
                this.titleAck = true;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * The duration is counted in paint calls, not time; paintFade uses up one per call that
     * reaches it. The command always finishes at once.
     */
    public boolean setDelay(int duration) {
        this.fadeFrames = (short) duration;
        return true;
    }

    public boolean paintFade(Graphics g) {
        // Each call paints black and uses up one frame. For example, setDelay(2) blanks the next
        // two paint calls that get this far in the chain.
        if (this.fadeFrames > 0) {
            this.fadeFrames = (short) (this.fadeFrames - 1);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Panel kinds: 0 is items, 1 is enemies, 2 is markers, 3 is the player (always slot 0, with
     * unitId ignored), 4 is effects. Other kinds do nothing. The unit is found by its tag through
     * indexOfTag, and the call always finishes at once.
     */
    public boolean setPosition(int panelKind, int unitId, int x, int y) {
        int slot;
        if (panelKind == 0) {
            slot = this.canvas.items.indexOfTag((short) unitId);
            this.canvas.items.setPosition(slot, x, y);
        } else if (panelKind == 2) {
            slot = this.canvas.markers.indexOfTag((short) unitId);
            this.canvas.markers.setPosition(slot, x, y);
        } else if (panelKind == 1) {
            slot = this.canvas.enemies.indexOfTag((short) unitId);
            this.canvas.enemies.setPosition(slot, x, y);
        } else if (panelKind == 3) {
            this.canvas.player.setPosition(0, x, y);
        } else if (panelKind == 4) {
            slot = this.canvas.effects.indexOfTag((short) unitId);
            this.canvas.effects.setPosition(slot, x, y);
        }

        return true;
    }

    /**
     * Uses the same panel-kind mapping as setPosition and writes the given state and direction
     * into the unit's cell through CellGrid.setCellStep.
     */
    public boolean moveUnit(int panelKind, int unitId, int state, int direction) {
        int slot;
        if (panelKind == 0) {
            slot = this.canvas.items.indexOfTag((short) unitId);
            CellGrid.setCellStep(this.canvas.items, panelKind, slot, (byte) state, (byte) direction);
        } else if (panelKind == 2) {
            slot = this.canvas.markers.indexOfTag((short) unitId);
            CellGrid.setCellStep(this.canvas.markers, panelKind, slot, (byte) state, (byte) direction);
        } else if (panelKind == 1) {
            slot = this.canvas.enemies.indexOfTag((short) unitId);
            CellGrid.setCellStep(this.canvas.enemies, panelKind, slot, (byte) state, (byte) direction);
        } else if (panelKind == 3) {
            CellGrid.setCellStep(this.canvas.player, panelKind, 0, (byte) state, (byte) direction);
        } else if (panelKind == 4) {
            slot = this.canvas.effects.indexOfTag((short) unitId);
            CellGrid.setCellStep(this.canvas.effects, panelKind, slot, (byte) state, (byte) direction);
        }

        return true;
    }

    /**
     * Removal only hides the unit; isUnitRemoved and queueEnemy check the same hidden flag.
     */
    public boolean removeUnit(int panelKind, int unitId) {
        int slot;
        if (panelKind == 0) {
            slot = this.canvas.items.indexOfTag((short) unitId);
            this.canvas.items.setHidden(slot, true);
        } else if (panelKind == 2) {
            slot = this.canvas.markers.indexOfTag((short) unitId);
            this.canvas.markers.setHidden(slot, true);
        } else if (panelKind == 1) {
            slot = this.canvas.enemies.indexOfTag((short) unitId);
            this.canvas.enemies.setHidden(slot, true);
        } else if (panelKind == 3) {
            this.canvas.player.setHidden(0, true);
        } else if (panelKind == 4) {
            slot = this.canvas.effects.indexOfTag((short) unitId);
            this.canvas.effects.setHidden(slot, true);
        }

        return true;
    }

    /**
     * Units are created at (0, 0) with the given tag, so that later commands can find them through
     * indexOfTag. Only enemies (kind 1) get the extra cell refresh, stat gain and field-5 setup
     * that spawnUnit also applies.
     */
    public boolean createUnit(int panelKind, int spriteId, int subtype, int tag, int level, int palette) {
        int newSlot;
        if (panelKind == 0) {
            this.canvas.items.allocateSlot(0, 0, (short) spriteId, (byte) subtype, (byte) 0, false, "null", (byte) level,
                    (byte) palette, (byte) 0, (short) tag);
        } else if (panelKind == 2) {
            this.canvas.markers.allocateSlot(0, 0, (short) spriteId, (byte) subtype, (byte) 0, false, "null", (byte) level,
                    (byte) palette, (byte) 0, (short) tag);
        } else if (panelKind == 1) {
            newSlot = this.canvas.enemies.allocateSlot(0, 0, (short) spriteId, (byte) subtype, (byte) 0, false, "null",
                    (byte) level, (byte) palette, (byte) 0, (short) tag);
            if (newSlot >= 0 && panelKind == 1) {
                CellGrid.refreshOne(this.canvas.enemies, 1, newSlot);
                this.canvas.enemies.applyStatGain(newSlot);
                CellGrid.setCellData(1, newSlot, 5, 0);
            }
        } else if (panelKind == 3) {
            this.canvas.player.allocateSlot(0, 0, (short) spriteId, (byte) subtype, (byte) 0, false, "null", (byte) level,
                    (byte) palette, (byte) 0, (short) tag);
        } else if (panelKind == 4) {
            this.canvas.effects.allocateSlot(0, 0, (short) spriteId, (byte) subtype, (byte) 0, false, "null", (byte) level,
                    (byte) palette, (byte) 0, (short) tag);
        }

        return true;
    }

    /**
     * One step of a horizontal walk, meant to be called repeatedly. Within 16 px of the target,
     * the unit's level is set to 0 and the call returns true. Otherwise it gets state 1 with
     * direction 3 when it is left of the target or 2 when it is right, and the call returns false.
     * For example, x=100 with target 150 gives direction 3; once x reaches 140, |−10| < 16
     * completes the walk. Unknown kinds always return false.
     */
    public boolean moveTowardX(int panelKind, int unitId, int targetX) {
        int slot;
        int currentX;
        if (panelKind == 0) {
            slot = this.canvas.items.indexOfTag((short) unitId);
            currentX = this.canvas.items.getPosX(slot);
            if (GameUi.absolute(currentX - targetX) < 16) {
                CellGrid.setCellLevel(this.canvas.items, panelKind, slot, (byte) 0);
                return true;
            }

            if (currentX < targetX) {
                CellGrid.setCellStep(this.canvas.items, panelKind, slot, (byte) 1, (byte) 3);
            } else if (currentX > targetX) {
                CellGrid.setCellStep(this.canvas.items, panelKind, slot, (byte) 1, (byte) 2);
            }
        } else if (panelKind == 2) {
            slot = this.canvas.markers.indexOfTag((short) unitId);
            currentX = this.canvas.markers.getPosX(slot);
            if (GameUi.absolute(currentX - targetX) < 16) {
                CellGrid.setCellLevel(this.canvas.markers, panelKind, slot, (byte) 0);
                return true;
            }

            if (currentX < targetX) {
                CellGrid.setCellStep(this.canvas.markers, panelKind, slot, (byte) 1, (byte) 3);
            } else if (currentX > targetX) {
                CellGrid.setCellStep(this.canvas.markers, panelKind, slot, (byte) 1, (byte) 2);
            }
        } else if (panelKind == 1) {
            slot = this.canvas.enemies.indexOfTag((short) unitId);
            currentX = this.canvas.enemies.getPosX(slot);
            if (GameUi.absolute(currentX - targetX) < 16) {
                CellGrid.setCellLevel(this.canvas.enemies, panelKind, slot, (byte) 0);
                return true;
            }

            if (currentX < targetX) {
                CellGrid.setCellStep(this.canvas.enemies, panelKind, slot, (byte) 1, (byte) 3);
            } else if (currentX > targetX) {
                CellGrid.setCellStep(this.canvas.enemies, panelKind, slot, (byte) 1, (byte) 2);
            }
        } else if (panelKind == 3) {
            slot = 0;
            currentX = this.canvas.player.getPosX(slot);
            if (GameUi.absolute(currentX - targetX) < 16) {
                CellGrid.setCellLevel(this.canvas.player, panelKind, slot, (byte) 0);
                return true;
            }

            if (currentX < targetX) {
                CellGrid.setCellStep(this.canvas.player, panelKind, slot, (byte) 1, (byte) 3);
            } else if (currentX > targetX) {
                CellGrid.setCellStep(this.canvas.player, panelKind, slot, (byte) 1, (byte) 2);
            }
        } else if (panelKind == 4) {
            slot = this.canvas.effects.indexOfTag((short) unitId);
            currentX = this.canvas.effects.getPosX(slot);
            if (GameUi.absolute(currentX - targetX) < 16) {
                CellGrid.setCellLevel(this.canvas.effects, panelKind, slot, (byte) 0);
                return true;
            }

            if (currentX < targetX) {
                CellGrid.setCellStep(this.canvas.effects, panelKind, slot, (byte) 1, (byte) 3);
            } else if (currentX > targetX) {
                CellGrid.setCellStep(this.canvas.effects, panelKind, slot, (byte) 1, (byte) 2);
            }
        }

        return false;
    }

    /**
     * Vertical counterpart of moveTowardX with the same 16 px tolerance. Direction 1 is used when
     * the unit is above the target (y increasing) and direction 0 when it is below.
     */
    public boolean moveTowardY(int panelKind, int unitId, int targetY) {
        int slot;
        int currentY;
        if (panelKind == 0) {
            slot = this.canvas.items.indexOfTag((short) unitId);
            currentY = this.canvas.items.getPosY(slot);
            if (GameUi.absolute(currentY - targetY) < 16) {
                CellGrid.setCellLevel(this.canvas.items, panelKind, slot, (byte) 0);
                return true;
            }

            if (currentY < targetY) {
                CellGrid.setCellStep(this.canvas.items, panelKind, slot, (byte) 1, (byte) 1);
            } else if (currentY > targetY) {
                CellGrid.setCellStep(this.canvas.items, panelKind, slot, (byte) 1, (byte) 0);
            }
        } else if (panelKind == 2) {
            slot = this.canvas.markers.indexOfTag((short) unitId);
            currentY = this.canvas.markers.getPosY(slot);
            if (GameUi.absolute(currentY - targetY) < 16) {
                CellGrid.setCellLevel(this.canvas.markers, panelKind, slot, (byte) 0);
                return true;
            }

            if (currentY < targetY) {
                CellGrid.setCellStep(this.canvas.markers, panelKind, slot, (byte) 1, (byte) 1);
            } else if (currentY > targetY) {
                CellGrid.setCellStep(this.canvas.markers, panelKind, slot, (byte) 1, (byte) 0);
            }
        } else if (panelKind == 1) {
            slot = this.canvas.enemies.indexOfTag((short) unitId);
            currentY = this.canvas.enemies.getPosY(slot);
            if (GameUi.absolute(currentY - targetY) < 16) {
                CellGrid.setCellLevel(this.canvas.enemies, panelKind, slot, (byte) 0);
                return true;
            }

            if (currentY < targetY) {
                CellGrid.setCellStep(this.canvas.enemies, panelKind, slot, (byte) 1, (byte) 1);
            } else if (currentY > targetY) {
                CellGrid.setCellStep(this.canvas.enemies, panelKind, slot, (byte) 1, (byte) 0);
            }
        } else if (panelKind == 3) {
            slot = 0;
            currentY = this.canvas.player.getPosY(slot);
            if (GameUi.absolute(currentY - targetY) < 16) {
                CellGrid.setCellLevel(this.canvas.player, panelKind, slot, (byte) 0);
                return true;
            }

            if (currentY < targetY) {
                CellGrid.setCellStep(this.canvas.player, panelKind, slot, (byte) 1, (byte) 1);
            } else if (currentY > targetY) {
                CellGrid.setCellStep(this.canvas.player, panelKind, slot, (byte) 1, (byte) 0);
            }
        } else if (panelKind == 4) {
            slot = this.canvas.effects.indexOfTag((short) unitId);
            currentY = this.canvas.effects.getPosY(slot);
            if (GameUi.absolute(currentY - targetY) < 16) {
                CellGrid.setCellLevel(this.canvas.effects, panelKind, slot, (byte) 0);
                return true;
            }

            if (currentY < targetY) {
                CellGrid.setCellStep(this.canvas.effects, panelKind, slot, (byte) 1, (byte) 1);
            } else if (currentY > targetY) {
                CellGrid.setCellStep(this.canvas.effects, panelKind, slot, (byte) 1, (byte) 0);
            }
        }

        return false;
    }

    /**
     * Clamps the focus point so that the view centre stays at least half a screen from every map
     * edge. For example, with a 240 px screen and a 1000 px map, focusX 50 becomes 120 and focusX
     * 950 becomes 880.
     */
    public boolean scrollToCenter(int focusX, int focusY, int panSpeed) {
        int targetX;
        if (focusX < MainCanvas.screenWidth >> 1) {
            targetX = MainCanvas.screenWidth >> 1;
        } else if (focusX > TileMap.getMapPixelWidth() - (MainCanvas.screenWidth >> 1)) {
            targetX = TileMap.getMapPixelWidth() - (MainCanvas.screenWidth >> 1);
        } else {
            targetX = focusX;
        }

        int targetY;
        if (focusY < MainCanvas.screenHeight >> 1) {
            targetY = MainCanvas.screenHeight >> 1;
        } else if (focusY > TileMap.getMapPixelHeight() - (MainCanvas.screenHeight >> 1)) {
            targetY = TileMap.getMapPixelHeight() - (MainCanvas.screenHeight >> 1);
        } else {
            targetY = focusY;
        }

        // The camera target is set only on the first call of a scroll; later calls just poll until
        // ActorSprite reports STATE_IDLE.
        if (!this.scrolling) {
            this.scrolling = true;
            ActorSprite.setTarget(targetX, targetY, panSpeed, panSpeed);
        }

        if (ActorSprite.getState() == ActorSprite.STATE_IDLE) {
            this.scrolling = false;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Centres the canvas actor on the point and finishes at once.
     */
    public boolean notifyClick(int x, int y) {
        this.canvas.actor.centerOn(x, y);
        return true;
    }

    /**
     * For the chosen unit, refreshes its cell with the given band and frame 0, then sets it
     * flipped only when flip equals 1.
     */
    public boolean setFacing(int panelKind, int unitId, int band, int flip) {
        int slot;
        if (panelKind == 0) {
            slot = this.canvas.items.indexOfTag((short) unitId);
            this.canvas.items.refresh(slot, band, 0);
            this.canvas.items.setFlipped(slot, flip == 1);
        } else if (panelKind == 2) {
            slot = this.canvas.markers.indexOfTag((short) unitId);
            this.canvas.markers.refresh(slot, band, 0);
            this.canvas.markers.setFlipped(slot, flip == 1);
        } else if (panelKind == 1) {
            slot = this.canvas.enemies.indexOfTag((short) unitId);
            this.canvas.enemies.refresh(slot, band, 0);
            this.canvas.enemies.setFlipped(slot, flip == 1);
        } else if (panelKind == 3) {
            slot = 0;
            this.canvas.player.refresh(slot, band, 0);
            this.canvas.player.setFlipped(slot, flip == 1);
        } else if (panelKind == 4) {
            slot = this.canvas.effects.indexOfTag((short) unitId);
            this.canvas.effects.refresh(slot, band, 0);
            this.canvas.effects.setFlipped(slot, flip == 1);
        }

        return true;
    }

    /**
     * Stores the target scene and region on the main screen and switches the canvas to STATE_GAME.
     * The 10-step scene delay is only exposed through the getters below.
     */
    public boolean changeScene(int sceneId, int regionType) {
        this.nextSceneId = (byte) sceneId;
        this.nextRegionType = (byte) regionType;
        this.sceneDelay = 10;
        this.canvas.mainScreen.sceneId = this.nextSceneId;
        this.canvas.mainScreen.regionType = this.nextRegionType;
        MainCanvas.changeState(MainCanvas.STATE_GAME);
        return true;
    }

    public void setSceneDelay(int t) {
        this.sceneDelay = (short) t;
    }

    public int getSceneDelay() {
        return this.sceneDelay;
    }

    public int getNextSceneId() {
        return this.nextSceneId;
    }

    public int getNextRegionType() {
        return this.nextRegionType;
    }

    /**
     * The first call stores the line and starts its frame count. It returns true only on the first
     * call after paintText sets textAck; that call also queues a two-frame black delay and the
     * main screen's fade-in.
     */
    public boolean showLine(String text) {
        if (!this.textShown) {
            this.textShown = true;
            this.textAck = false;
            this.textDone = false;
            this.textFrames = 0;
            this.textLine = text;
        } else if (this.textAck) {
            this.textLine = null;
            this.textShown = false;
            this.textDone = true;
            this.setDelay(2);
            this.canvas.mainScreen.setupFadeIn();
            return true;
        }

        return false;
    }

    public boolean paintText(Graphics g) {
        if (this.textShown) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            g.setColor(255, 255, 255);
            // Anchor 17 combines Graphics.HCENTER and Graphics.TOP, so the line is centred
            // horizontally below the half-height point.
            g.drawString(this.textLine, GameUi.HALF_WIDTH, GameUi.HALF_HEIGHT, 17);
            ++this.textFrames;
            // The line closes on its own after 40 frames
            if (this.textFrames > 40) {
                this.textAck = true;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows help text 67 + index in a box 120 px narrower than the screen. The player is unstalled
     * and reset to level 0 so that it does not keep acting behind the hint.
     */
    public boolean showHint(int index) {
        if (!this.hintShown) {
            this.hintShown = true;
            this.hintAck = false;
            this.canvas.textRenderer.reset();
            this.canvas.textRenderer.drawText(GameUi.HELP_TEXTS[67 + index], MainCanvas.screenWidth - 20 - 100, 50, false, 0, 16777215);
            this.canvas.player.setStalled(false);
            CellGrid.setCellLevel(this.canvas.player, 3, 0, (byte) 0);
        } else if (this.hintAck) {
            this.hintShown = false;
            this.hintAck = false;
            this.canvas.textRenderer.reset();
            return true;
        }

        return false;
    }

    public boolean paintHint(Graphics g) {
        if (this.hintShown) {
            // Same frame and layout as paintDialog; the two overlays are told apart only by which
            // flag is set.
            int dialogX = (MainCanvas.screenWidth - 240) / 2;
            g.setColor(0);
            g.fillRect(0, GameUi.BOTTOM_Y, MainCanvas.screenWidth, GameUi.BOTTOM_Y);
            this.canvas.mainScreen.skin.drawItems(g, 41, null, dialogX, GameUi.BOTTOM_Y);
            g.setColor(255, 255, 255);
            this.canvas.textRenderer.paintText(g, 55, MainCanvas.screenHeight - 60);
            this.canvas.mainScreen.paintKeyHint(g, (byte) 5, MainCanvas.screenWidth - 14 - 40,
                    MainCanvas.screenHeight - 20);
            return true;
        } else {
            return false;
        }
    }

    public boolean handleHintKey(int keyCode) {
        // Uses the same keys and paging as handleDialogKey, but acknowledges the hint instead.
        if (this.hintShown && (GameUi.isSoftRightCode(keyCode) || GameUi.isFireKey(keyCode))) {
            if (this.canvas.textRenderer.hasMorePages()) {
                this.canvas.textRenderer.scrollDown();
            } else {
                this.hintAck = true;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Writes the order into both cell data fields 0 and 1. The slot stays 0 for unknown panel
     * kinds, and the write still happens.
     */
    public void applyOrder(int panelKind, int unitId, int order) {
        int slot = 0;
        if (panelKind == 0) {
            slot = this.canvas.items.indexOfTag((short) unitId);
        } else if (panelKind == 2) {
            slot = this.canvas.markers.indexOfTag((short) unitId);
        } else if (panelKind == 1) {
            slot = this.canvas.enemies.indexOfTag((short) unitId);
        } else if (panelKind == 3) {
            slot = 0;
        } else if (panelKind == 4) {
            slot = this.canvas.effects.indexOfTag((short) unitId);
        }

        CellGrid.setCellData(panelKind, slot, 0, order);
        CellGrid.setCellData(panelKind, slot, 1, order);
    }

    /**
     * A new request is refused while another one is pending; passing -1 is always accepted and
     * cancels the pending one. Every accepted request unsuspends the main screen.
     */
    public boolean requestAction(int actionId) {
        if (this.pendingAction != -1 && actionId != -1) {
            return false;
        } else {
            this.pendingAction = (byte) actionId;
            this.canvas.mainScreen.setSuspended(false);
            return true;
        }
    }

    /**
     * Polls whether the pending action can be offered. Action 0 waits until the player has a
     * target, then suspends the main screen. Actions 1–3 wait until player cell data 13 reaches
     * 15, 30 or 100 (actions 2 and 3 also need cell value 0 to be 0), then show skill prompt 0, 1
     * or 2.
     */
    public boolean checkAction() {
        if (this.pendingAction == 0) {
            if (this.canvas.player.getTarget() != -1) {
                this.canvas.mainScreen.setSuspended(true);
                return true;
            }
        } else if (this.pendingAction == 1) {
            if (CellGrid.getCellData(3, 0, 13) >= 15) {
                this.showSkillPrompt(0);
                return true;
            }
        } else if (this.pendingAction == 2) {
            if (CellGrid.getCellValue(3, 0, 0) == 0 && CellGrid.getCellData(3, 0, 13) >= 30) {
                this.showSkillPrompt(1);
                return true;
            }
        } else if (this.pendingAction == 3 && CellGrid.getCellValue(3, 0, 0) == 0 && CellGrid.getCellData(3, 0, 13) >= 100) {
            this.showSkillPrompt(2);
            return true;
        }

        return false;
    }

    public boolean handleActionKey(int keyCode) {
        // While action 0 is pending, this branch returns true for every key, so no key reaches
        // anything else. Fire completes the action only when the player has a target and neither
        // the hint nor an overlay is open.
        if (this.pendingAction == 0) {
            if (this.canvas.player.getTarget() != -1 && GameUi.isFireKey(keyCode)
                    && !this.hintShown && !this.overlayOpen) {
                this.canvas.player.setStalled(false);
                CellGrid.setCellLevel(this.canvas.player, 3, 0, (byte) 10);
                this.canvas.player.setTarget(-1);
                this.pendingAction = -1;
                this.canvas.mainScreen.setSuspended(false);
            }

            return true;
        } else if (this.pendingAction == 1) {
            // A matching key sets the player's level and overwrites cell data 13. Action 1 leaves
            // it at 30 and action 2 leaves it at 100, which are exactly the thresholds that
            // actions 2 and 3 check next; action 3 resets it to 0.
            if (CellGrid.getCellData(3, 0, 13) >= 15 && keyCode == 118 && !this.hintShown) {
                this.canvas.player.setStalled(false);
                CellGrid.setCellLevel(this.canvas.player, 3, 0, (byte) 8);
                this.pendingAction = -1;
                CellGrid.setCellData(3, 0, 13, 30);
                this.canvas.mainScreen.setSuspended(false);
                return true;
            }
        } else if (this.pendingAction == 2) {
            if (CellGrid.getCellData(3, 0, 13) >= 30 && keyCode == 110 && !this.hintShown) {
                this.canvas.player.setStalled(false);
                CellGrid.setCellLevel(this.canvas.player, 3, 0, (byte) 9);
                this.pendingAction = -1;
                CellGrid.setCellData(3, 0, 13, 100);
                this.canvas.mainScreen.setSuspended(false);
                return true;
            }
        } else if (this.pendingAction == 3) {
            if (CellGrid.getCellData(3, 0, 13) >= 100 && keyCode == 106 && !this.hintShown) {
                this.canvas.player.setStalled(false);
                CellGrid.setCellLevel(this.canvas.player, 3, 0, (byte) 11);
                this.pendingAction = -1;
                CellGrid.setCellData(3, 0, 13, 0);
                this.canvas.mainScreen.setSuspended(false);
                return true;
            }
        }

        return false;
    }

    /**
     * Uses the same panel-kind mapping as removeUnit. Unknown kinds always report false.
     */
    public boolean isUnitRemoved(int panelKind, int unitId) {
        int slot;
        if (panelKind == 0) {
            slot = this.canvas.items.indexOfTag((short) unitId);
            if (this.canvas.items.isHidden(slot)) {
                return true;
            }
        } else if (panelKind == 2) {
            slot = this.canvas.markers.indexOfTag((short) unitId);
            if (this.canvas.markers.isHidden(slot)) {
                return true;
            }
        } else if (panelKind == 1) {
            slot = this.canvas.enemies.indexOfTag((short) unitId);
            if (this.canvas.enemies.isHidden(slot)) {
                return true;
            }
        } else if (panelKind == 3) {
            if (this.canvas.player.isHidden(0)) {
                return true;
            }
        } else if (panelKind == 4) {
            slot = this.canvas.effects.indexOfTag((short) unitId);
            if (this.canvas.effects.isHidden(slot)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Walks the player to stand 50 px from the tagged enemy on the player's side; targetKind is
     * ignored. For example, an enemy at x=300 with the player at x=100 gives standX=250. X is
     * walked first and Y only once X is within 16 px, so each call returns false until both are
     * done.
     */
    public boolean approachUnit(int targetKind, int unitId) {
        int standX = 0;
        int playerX = 0;
        int slot = this.canvas.enemies.indexOfTag((short) unitId);
        if (this.canvas.enemies.getPosX(slot) > this.canvas.player.getPosX(0)) {
            standX = this.canvas.enemies.getPosX(slot) - 50;
        } else {
            standX = this.canvas.enemies.getPosX(slot) + 50;
        }

        if (!this.moveTowardX(3, 0, standX)) {
            return false;
        } else if (!this.moveTowardY(3, 0, this.canvas.enemies.getPosY(slot))) {
            return false;
        } else {
            playerX = this.canvas.player.getPosX(0);
            // On arrival, the player's level is set to 3 or 2 so it faces the enemy; these are the
            // same codes moveTowardX uses for increasing and decreasing x.
            if (this.canvas.enemies.getPosX(slot) > playerX) {
                CellGrid.setCellLevel(this.canvas.player, 3, 0, (byte) 3);
            } else {
                CellGrid.setCellLevel(this.canvas.player, 3, 0, (byte) 2);
            }

            return true;
        }
    }

    public void showSkillPrompt(int skill) {
        // All markers are cleared first, so only one skill prompt exists at a time. The player's
        // target is also dropped.
        this.canvas.markers.resetAll();
        this.canvas.player.setTarget(-1);
        if (skill == 0) {
            // The marker appears 55 px above the player with tag 111. The three skills differ only
            // in the value passed just before the tag.
            this.canvas.markers.allocateSlot(this.canvas.player.getPosX(0), this.canvas.player.getPosY(0) - 55, (short) 5, (byte) 0, (byte) 0, false, "n", (byte) 0,
                    (byte) 0, (byte) 38, (short) 111);
        } else if (skill == 1) {
            this.canvas.markers.allocateSlot(this.canvas.player.getPosX(0), this.canvas.player.getPosY(0) - 55, (short) 5, (byte) 0, (byte) 0, false, "n", (byte) 0,
                    (byte) 0, (byte) 39, (short) 111);
        } else if (skill == 2) {
            this.canvas.markers.allocateSlot(this.canvas.player.getPosX(0), this.canvas.player.getPosY(0) - 55, (short) 5, (byte) 0, (byte) 0, false, "n", (byte) 0,
                    (byte) 0, (byte) 41, (short) 111);
        }

    }

    public boolean isSelectedReady() {
        return this.readyFlag;
    }

    public boolean returnToMenu() {
        // The menu delay of 10 is stored for the menu state to read through getMenuDelay.
        this.menuDelay = 10;
        MainCanvas.changeState(MainCanvas.STATE_MENU);
        return true;
    }

    public void setMenuDelay(int value) {
        this.menuDelay = (byte) value;
    }

    public int getMenuDelay() {
        return this.menuDelay;
    }
}
