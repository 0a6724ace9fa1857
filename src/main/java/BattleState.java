/*
 * Drives the player sprite in battle, keeping its state in table 3 of CellGrid: cell value 0 is
 * the state code, cell value 1 the direction, and data cells 0 to 13 hold stats, bonuses, current
 * amounts and move points. Key handlers write new states or steps into those cells. onUpdate then
 * moves the sprite each frame, keeps a marker above the chosen target and applies a pending
 * request, while onRelease maps the current state to the next one. recalculate rebuilds the stat
 * cells from pattern values, level, rank and achievements, and addExp runs it on every level
 * gained. computeDamage and computeBonus read the same cells to produce outgoing amounts, so
 * initialize must run first to set the level, the threshold and the cells.
 */
import app.image.SpriteList;
import javax.microedition.lcdui.Graphics;

// Player sprite in battle. Moves by key input, buys special moves with the
// points kept in cell 13, levels up from accumulated values and computes the
// damage and bonus amounts. streak counts the frames moved in one direction.
public class BattleState extends SpriteList {
   private MainCanvas game;
   /**
    * State code that counts as moving; steps in onUpdate and direction keys only act while cell
    * value 0 equals it. reset and initialize set it to 1.
    */
   byte phase;
   /**
    * Set by the confirm key when no target is marked. While set, onUpdate forces state 4 unless
    * the state is 4, 5 or 6, and onRelease cycles 4, 5, 6. States 13 and 14, the fire key or any
    * bought move clear it.
    */
   boolean stalled;
   /**
    * Capped at 10 in onUpdate; checkMatch reads it and sets it back to 0.
    */
   short streak;
   /**
    * Entry index of the marked enemy, or -1 when none; it is narrowed to a byte, so indices must
    * fit in a byte.
    */
   byte target;
   /**
    * Slot in game.markers holding the marker shown above the target, or -1; setTarget(-1) hides
    * and frees it.
    */
   byte markerSlot;
   /**
    * Copy of the target taken when the confirm key strikes it; onRelease clears it when it returns
    * the sprite to state 0.
    */
   byte flashTarget;
   /**
    * Any value other than -1 makes the next onUpdate switch to state 12 and clear it again.
    */
   byte pending;
   long exp;
   long expToLevel;
   short level;
   /**
    * Selects the bonus row in recalculate for 0 to 7. The -1 set by reset matches no row, so cells
    * 5 to 9 keep whatever they held before the achievement bonuses are added.
    */
   byte rank;

   public BattleState(MainCanvas game) {
      super(true);
      this.game = game;
      this.allocate(1, (byte) 3);
   }

   public void onEnter() {
   }

   public void resetRank() {
      this.rank = 0;
   }

   public void reset() {
      this.phase = 1;
      // With -1 here, raiseRank accepts any rank of 0 or more.
      this.rank = -1;
   }

   public void initialize() {
      this.phase = 1;
      this.streak = 0;
      this.target = (byte) -1;
      this.markerSlot = -1;
      this.flashTarget = -1;
      this.pending = (byte) -1;
      this.exp = 0L;
      this.expToLevel = 0L;
      this.level = 1;
      // Runs after level is set to 1, so cells 0 to 4 hold plain base values and expToLevel
      // becomes 1000.
      this.recalculate();
      // Cleared after recalculate, so move points always start at zero.
      CellGrid.setCellData(3, 0, 13, 0);
   }

   public void onUpdate(int i) {
      short code = this.getCode(i);
      // States and directions come from the cell values, not from the sprite code, which only
      // filters entries.
      short state = (short) CellGrid.getCellValue(3, i, 0);
      byte direction = (byte) CellGrid.getCellValue(3, i, 1);
      if (code == 0) {
         if (state == this.phase) {
            // Pixels per frame: 9 normally, 14 while the speed boost timer runs. Directions 0 and
            // 1 step along y and 2 and 3 along x, matching the keys in handleKeyPress.
            int speed = 9;
            if (this.game.mainScreen.getSpeedBoostTimer() != 0) {
               speed = 14;
            }

            if (direction == 0) {
               this.setStep(i, (byte) 0, (byte) (-speed));
            } else if (direction == 1) {
               this.setStep(i, (byte) 0, (byte) speed);
            } else if (direction == 2) {
               this.setStep(i, (byte) (-speed), (byte) 0);
            } else if (direction == 3) {
               this.setStep(i, (byte) speed, (byte) 0);
            }

            if (this.streak < 10) {
               ++this.streak;
            }
         }

         // Checked before the stall check so that states 13 and 14 are not overwritten with state
         // 4 in the same frame.
         if (this.stalled && (state == 14 || state == 13)) {
            this.stalled = false;
         }

         if (this.stalled && (state != 4 && state != 5 && state != 6)) {
            CellGrid.setCellLevel(this, 3, 0, (byte) 4);
         }

         // Runs after setStep so that the step chosen this frame is the delta passed on.
         this.game.enemies.moveAlongPath(3, i, true, this.getDeltaX(i),
               this.getDeltaY(i), this.getPosX(i), this.getPosY(i), this.getBodyX(i),
               this.getBodyY(i), this.getBodyWidth(i), this.getBodyHeight(i));
         this.advance(i);
         // Creates the marker only once per target, 55 pixels above the sprite. Later frames drop
         // the target once its enemy entry is hidden or its cell 0 in table 1 falls to 0 or below.
         if (this.target != -1 && this.markerSlot == -1) {
            this.markerSlot = (byte) this.game.markers.allocateSlot(this.getPosX(i),
                  this.getPosY(i) - 55, (short) 5, (byte) 11, (byte) 0, false, "n",
                  (byte) 0, (byte) 0, (byte) 11, (short) 11);
         } else if (this.target != -1 && (this.game.enemies.isHidden(
               this.target) || CellGrid.getCellData(1, this.target, 0) <= 0)) {
            this.setTarget(-1);
         }

         if (this.pending != -1) {
            CellGrid.setCellLevel(this, 3, 0, (byte) 12);
            this.pending = -1;
         }
      }
   }

   public void onRelease(int i) {
      short code = this.getCode(i);
      // Reads the state of entry 0 whatever index is passed.
      short state = (short) CellGrid.getCellValue(3, 0, 0);
      if (code == 0) {
         if (this.game.scriptHandler.isOverlayOpen()) {
            return;
         }

         // Cell 12 is the current amount filled by recalculate; at 0 or below in state 14, the
         // death count grows and the screen switches to state 6.
         if (CellGrid.getCellData(3, 0, 12) <= 0 && state == 14) {
            this.game.mainScreen.setDeaths(this.game.mainScreen.getDeaths() + 1);
            this.game.mainScreen.setScreenState((byte) 6);
         } else if (state != 3 && state != 7 && state != 10
               && state != 16 && state != 13 && state != 15
               && state != 8 && state != 9 && state != 11
               && state != 12) {
            // Only states 0, 1, 2, 4, 5, 6 and 14 reach here. State 14 with a positive cell 12
            // moves to 15, and the listed states, 15 among them, then fall back to 0.
            if (state == 14) {
               CellGrid.setCellLevel(this, 3, 0, (byte) 15);
            } else if (this.stalled) {
               // Example: stalled in state 5 goes to 6. If the fire key then clears stalled, the
               // next release in state 6 goes to 7.
               if (state == 4) {
                  CellGrid.setCellLevel(this, 3, 0, (byte) 5);
               } else if (state == 5) {
                  CellGrid.setCellLevel(this, 3, 0, (byte) 6);
               } else if (state == 6) {
                  CellGrid.setCellLevel(this, 3, 0, (byte) 4);
               }
            } else if (!this.stalled) {
               if (state == 4) {
                  CellGrid.setCellLevel(this, 3, 0, (byte) 0);
               } else if (state == 5 || state == 6) {
                  CellGrid.setCellLevel(this, 3, 0, (byte) 7);
               }
            }
         } else {
            CellGrid.setCellLevel(this, 3, 0, (byte) 0);
            this.flashTarget = -1;
         }
      }

   }

   public void paintOverlay(Graphics g) {
      byte kind = (byte) CellGrid.getCellValue(3, 0, 0);
      short model = (short) this.getFrameId(0);
      // State 11, bought with key 106, or frame ids 59 to 61 fill the play area white. The clip
      // keeps the fill above BOTTOM_Y.
      if (kind == 11 || model == 59 || model == 60
            || model == 61) {
         g.setColor(255, 255, 255);
         g.setClip(0, 0, GameUi.SCREEN_WIDTH, GameUi.BOTTOM_Y);
         g.fillRect(0, 0, GameUi.SCREEN_WIDTH, GameUi.BOTTOM_Y);
      }

   }

   public void onTouch(int i) {
   }

   public void handleKeyPress(int keyCode) {
      byte kind = (byte) CellGrid.getCellValue(3, 0, 0);
      // Keys are ignored in any state above 7, so purchased or action states cannot be interrupted
      // by input.
      if (kind == 0 || kind == 1 || kind == 2 || kind == 3
            || kind == 4 || kind == 5 || kind == 6 || kind == 7) {
         if (GameUi.isConfirmKey(keyCode)) {
            // A marked target turns the confirm key into a strike: the target is copied to
            // flashTarget and dropped, the achievement level rises, and the state becomes 10 when
            // randomBetween(0, 2) returns 0, otherwise 16.
            if (this.target != -1 && this.markerSlot != -1) {
               this.flashTarget = this.target;
               this.setTarget(-1);
               this.game.mainScreen.setAchievementLevel(this.game.mainScreen.getAchievementLevel() + 1);
               if (GameUi.randomBetween(0, 2) == 0) {
                  CellGrid.setCellLevel(this, 3, 0, (byte) 10);
               } else {
                  CellGrid.setCellLevel(this, 3, 0, (byte) 16);
               }
            } else {
               this.stalled = true;
            }
         } else if (GameUi.isLeftKey(keyCode)) {
            // Direction codes 2, 3, 0 and 1 are the ones onUpdate turns into steps.
            CellGrid.setCellStep(this, 3, 0, this.phase, (byte) 2);
         } else if (GameUi.isRightKey(keyCode)) {
            CellGrid.setCellStep(this, 3, 0, this.phase, (byte) 3);
         } else if (GameUi.isUpKey(keyCode)) {
            CellGrid.setCellStep(this, 3, 0, this.phase, (byte) 0);
         } else if (GameUi.isDownKey(keyCode)) {
            CellGrid.setCellStep(this, 3, 0, this.phase, (byte) 1);
         // letter keys buy special moves with the points in cell 13
         } else if (keyCode == 118) {
            // Cost rises by 1 per level and the same amount is subtracted, so cell 13 never goes
            // negative. Example: at level 4 the cost is 18, so 20 points leave 2 and the state
            // becomes 8.
            if (CellGrid.getCellData(3, 0, 13) >= 15 + this.getLevel() - 1) {
               this.stalled = false;
               CellGrid.setCellLevel(this, 3, 0, (byte) 8);
               CellGrid.setCellData(3, 0, 13, CellGrid.getCellData(3, 0, 13)
                     - 15 - (this.getLevel() - 1));
            }
         } else if (keyCode == 110) {
            // Cost 25 plus level minus 1, leading to state 9.
            if (CellGrid.getCellData(3, 0, 13) >= 25 + this.getLevel() - 1) {
               this.stalled = false;
               CellGrid.setCellLevel(this, 3, 0, (byte) 9);
               CellGrid.setCellData(3, 0, 13, CellGrid.getCellData(3, 0, 13)
                     - 25 - (this.getLevel() - 1));
            }
         } else if (keyCode == 117) {
            // Cost grows by 2 per level, 50 at level 1 and 56 at level 4, and isPurchased4 must
            // also hold.
            if (CellGrid.getCellData(3, 0, 13) >= 50 + (this.getLevel() - 1) * 2
                  && this.game.mainScreen.isPurchased4()) {
               this.stalled = false;
               if (GameUi.randomBetween(0, 2) == 0) {
                  CellGrid.setCellLevel(this, 3, 0, (byte) 10);
               } else {
                  CellGrid.setCellLevel(this, 3, 0, (byte) 16);
               }

               CellGrid.setCellData(3, 0, 13, CellGrid.getCellData(3, 0, 13)
                     - 50 - (this.getLevel() - 1) * 2);
            }
         } else if (keyCode == 106
               && CellGrid.getCellData(3, 0, 13) >= 100 + (this.getLevel() - 1) * 2) {
            this.stalled = false;
            CellGrid.setCellLevel(this, 3, 0, (byte) 11);
            CellGrid.setCellData(3, 0, 13, CellGrid.getCellData(3, 0, 13)
                  - 100 - (this.getLevel() - 1) * 2);
         }
      }

   }

   public void checkMatch(int keyCode) {
      byte cellState = (byte) CellGrid.getCellValue(3, 0, 0);
      byte secondary = (byte) CellGrid.getCellValue(3, 0, 1);
      // Keys other than directions only matter if they are the fire key, which clears stalled.
      if (!GameUi.isLeftKey(keyCode) && !GameUi.isRightKey(keyCode)
            && !GameUi.isUpKey(keyCode) && !GameUi.isDownKey(keyCode)) {
         if (GameUi.isFireKey(keyCode)) {
            this.stalled = false;
         }
      } else if (cellState == this.phase) {
         // Moving for more than 5 frames horizontally (direction 2 or 3) ends in state 3. Any
         // shorter or vertical run goes back to 0. Example: 6 frames to the right followed by a
         // direction key gives state 3.
         if (this.streak > 5
               && (secondary == 2 || secondary == 3)) {
            CellGrid.setCellLevel(this, 3, 0, (byte) 3);
         } else {
            CellGrid.setCellLevel(this, 3, 0, (byte) 0);
         }

         this.streak = 0;
      }

   }

   /**
    * Passing -1 also hides and frees the marker. Any other value leaves an existing marker in
    * place, and onUpdate only creates one when none exists.
    */
   public void setTarget(int i) {
      this.target = (byte) i;
      if (this.target == -1 && this.markerSlot != -1) {
         this.game.markers.setHidden(this.markerSlot, true);
         this.markerSlot = -1;
      }

   }

   public int getTarget() {
      return this.target;
   }

   public int getFlashTarget() {
      return this.flashTarget;
   }

   public void setPending(int i) {
      this.pending = (byte) i;
   }

   public int getPending() {
      return this.pending;
   }

   public boolean isActionState() {
      byte cellState = (byte) CellGrid.getCellValue(3, 0, 0);
      // True for the states that bought moves, strikes, pending requests and state 14 and 15 set.
      return cellState == 10 || cellState == 16 || cellState == 9
            || cellState == 8 || cellState == 11
            || cellState == 12 || cellState == 14
            || cellState == 15;
   }

   public void recalculate() {
      // Row 0 of the pattern holds base values and row 2 their growth per level for cells 0 to 2.
      // Rows 1 and 3 do the same for cells 3 and 4.
      short w00 = (short) CellGrid.getPatternValue(3, 0, 0, 0);
      short w01 = (short) CellGrid.getPatternValue(3, 0, 0, 1);
      short w02 = (short) CellGrid.getPatternValue(3, 0, 0, 2);
      short w10 = (short) CellGrid.getPatternValue(3, 0, 1, 0);
      short w11 = (short) CellGrid.getPatternValue(3, 0, 1, 1);
      short w20 = (short) CellGrid.getPatternValue(3, 0, 2, 0);
      short w21 = (short) CellGrid.getPatternValue(3, 0, 2, 1);
      short w22 = (short) CellGrid.getPatternValue(3, 0, 2, 2);
      short w30 = (short) CellGrid.getPatternValue(3, 0, 3, 0);
      short w31 = (short) CellGrid.getPatternValue(3, 0, 3, 1);

      // Example: a base of 100 with a growth of 12 at level 5 gives 100 + 12 * 4 = 148.
      CellGrid.setCellData(3, 0, 0, w00 + w20 * (this.level - 1));
      CellGrid.setCellData(3, 0, 1, w01 + w21 * (this.level - 1));
      CellGrid.setCellData(3, 0, 2, w02 + w22 * (this.level - 1));
      CellGrid.setCellData(3, 0, 3, w10 + w30 * (this.level - 1));
      CellGrid.setCellData(3, 0, 4, w11 + w31 * (this.level - 1));

      // rank bonuses in cells 5 to 9
      if (this.rank == 0) {
         CellGrid.setCellData(3, 0, 5, 0);
         CellGrid.setCellData(3, 0, 6, 0);
         CellGrid.setCellData(3, 0, 7, 0);
         CellGrid.setCellData(3, 0, 8, 0);
         CellGrid.setCellData(3, 0, 9, 0);
      } else if (this.rank == 1) {
         CellGrid.setCellData(3, 0, 5, 10);
         CellGrid.setCellData(3, 0, 6, 0);
         CellGrid.setCellData(3, 0, 7, 0);
         CellGrid.setCellData(3, 0, 8, 0);
         CellGrid.setCellData(3, 0, 9, 0);
      } else if (this.rank == 2) {
         CellGrid.setCellData(3, 0, 5, 30);
         CellGrid.setCellData(3, 0, 6, 0);
         CellGrid.setCellData(3, 0, 7, 0);
         CellGrid.setCellData(3, 0, 8, 5);
         CellGrid.setCellData(3, 0, 9, 0);
      } else if (this.rank == 3) {
         CellGrid.setCellData(3, 0, 5, 100);
         CellGrid.setCellData(3, 0, 6, 0);
         CellGrid.setCellData(3, 0, 7, 5);
         CellGrid.setCellData(3, 0, 8, 5);
         CellGrid.setCellData(3, 0, 9, 0);
      } else if (this.rank == 4) {
         CellGrid.setCellData(3, 0, 5, 300);
         CellGrid.setCellData(3, 0, 6, 10);
         CellGrid.setCellData(3, 0, 7, 20);
         CellGrid.setCellData(3, 0, 8, 10);
         CellGrid.setCellData(3, 0, 9, 0);
      } else if (this.rank == 5) {
         CellGrid.setCellData(3, 0, 5, 500);
         CellGrid.setCellData(3, 0, 6, 30);
         CellGrid.setCellData(3, 0, 7, 50);
         CellGrid.setCellData(3, 0, 8, 30);
         CellGrid.setCellData(3, 0, 9, 1);
      } else if (this.rank == 6) {
         CellGrid.setCellData(3, 0, 5, 1000);
         CellGrid.setCellData(3, 0, 6, 50);
         CellGrid.setCellData(3, 0, 7, 100);
         CellGrid.setCellData(3, 0, 8, 50);
         CellGrid.setCellData(3, 0, 9, 3);
      } else if (this.rank == 7) {
         CellGrid.setCellData(3, 0, 5, 3000);
         CellGrid.setCellData(3, 0, 6, 100);
         CellGrid.setCellData(3, 0, 7, 300);
         CellGrid.setCellData(3, 0, 8, 150);
         CellGrid.setCellData(3, 0, 9, 10);
      }

      // each owned bonus adds to the bonus cells
      if (this.game.mainScreen.isAchievementDone((byte) 0)) {
         CellGrid.setCellData(3, 0, 9, CellGrid.getCellData(3, 0, 9) + 1);
      }

      if (this.game.mainScreen.isAchievementDone((byte) 1)) {
         CellGrid.setCellData(3, 0, 5, CellGrid.getCellData(3, 0, 5) + 50);
      }

      if (this.game.mainScreen.isAchievementDone((byte) 2)) {
         CellGrid.setCellData(3, 0, 6, CellGrid.getCellData(3, 0, 6) + 10);
         CellGrid.setCellData(3, 0, 7, CellGrid.getCellData(3, 0, 7) + 20);
      }

      if (this.game.mainScreen.isAchievementDone((byte) 3)) {
         CellGrid.setCellData(3, 0, 6, CellGrid.getCellData(3, 0, 6) + 20);
         CellGrid.setCellData(3, 0, 7, CellGrid.getCellData(3, 0, 7) + 30);
         CellGrid.setCellData(3, 0, 9, CellGrid.getCellData(3, 0, 9) + 1);
      }

      if (this.game.mainScreen.isAchievementDone((byte) 4)) {
         CellGrid.setCellData(3, 0, 5, CellGrid.getCellData(3, 0, 5) + 200);
         CellGrid.setCellData(3, 0, 6, CellGrid.getCellData(3, 0, 6) + 30);
         CellGrid.setCellData(3, 0, 7, CellGrid.getCellData(3, 0, 7) + 50);
         CellGrid.setCellData(3, 0, 8, CellGrid.getCellData(3, 0, 8) + 30);
         CellGrid.setCellData(3, 0, 9, CellGrid.getCellData(3, 0, 9) + 3);
      }

      if (this.game.mainScreen.isAchievementDone((byte) 5)) {
         CellGrid.setCellData(3, 0, 5, CellGrid.getCellData(3, 0, 5) + 100);
      }

      if (this.game.mainScreen.isAchievementDone((byte) 6)) {
         CellGrid.setCellData(3, 0, 5, CellGrid.getCellData(3, 0, 5) + 500);
         CellGrid.setCellData(3, 0, 7, CellGrid.getCellData(3, 0, 7) + 10);
      }

      if (this.game.mainScreen.isAchievementDone((byte) 7)) {
         CellGrid.setCellData(3, 0, 5, CellGrid.getCellData(3, 0, 5) + 1000);
         CellGrid.setCellData(3, 0, 7, CellGrid.getCellData(3, 0, 7) + 50);
         CellGrid.setCellData(3, 0, 8, CellGrid.getCellData(3, 0, 8) + 20);
      }

      if (this.game.mainScreen.isAchievementDone((byte) 8)) {
         CellGrid.setCellData(3, 0, 5, CellGrid.getCellData(3, 0, 5) + 3000);
         CellGrid.setCellData(3, 0, 6, CellGrid.getCellData(3, 0, 6) + 300);
         CellGrid.setCellData(3, 0, 8, CellGrid.getCellData(3, 0, 8) + 150);
         CellGrid.setCellData(3, 0, 9, CellGrid.getCellData(3, 0, 9) + 5);
      }

      if (this.game.mainScreen.isAchievementDone((byte) 9)) {
         CellGrid.setCellData(3, 0, 5, CellGrid.getCellData(3, 0, 5) + 150);
         CellGrid.setCellData(3, 0, 8, CellGrid.getCellData(3, 0, 8) + 50);
      }

      if (this.game.mainScreen.isAchievementDone((byte) 10)) {
         CellGrid.setCellData(3, 0, 6, CellGrid.getCellData(3, 0, 6) + 50);
         CellGrid.setCellData(3, 0, 9, CellGrid.getCellData(3, 0, 9) + 1);
      }

      if (this.game.mainScreen.isAchievementDone((byte) 11)) {
         CellGrid.setCellData(3, 0, 7, CellGrid.getCellData(3, 0, 7) + 100);
         CellGrid.setCellData(3, 0, 8, CellGrid.getCellData(3, 0, 8) + 20);
      }

      if (this.game.mainScreen.isAchievementDone((byte) 12)) {
         CellGrid.setCellData(3, 0, 5, CellGrid.getCellData(3, 0, 5) + 30);
         CellGrid.setCellData(3, 0, 9, CellGrid.getCellData(3, 0, 9) + 3);
      }

      if (this.game.mainScreen.isAchievementDone((byte) 13)) {
         CellGrid.setCellData(3, 0, 5, CellGrid.getCellData(3, 0, 5) + 80);
      }

      if (this.game.mainScreen.isAchievementDone((byte) 14)) {
         CellGrid.setCellData(3, 0, 6, CellGrid.getCellData(3, 0, 6) + 40);
      }

      if (this.game.mainScreen.isAchievementDone((byte) 15)) {
         CellGrid.setCellData(3, 0, 7, CellGrid.getCellData(3, 0, 7) + 150);
      }

      if (this.game.mainScreen.isAchievementDone((byte) 16)) {
         CellGrid.setCellData(3, 0, 8, CellGrid.getCellData(3, 0, 8) + 300);
      }

      if (this.game.mainScreen.isAchievementDone((byte) 17)) {
         CellGrid.setCellData(3, 0, 9, CellGrid.getCellData(3, 0, 9) + 10);
      }

      if (this.game.mainScreen.isAchievementDone((byte) 18)) {
         CellGrid.setCellData(3, 0, 5, CellGrid.getCellData(3, 0, 5) + 300);
         CellGrid.setCellData(3, 0, 6, CellGrid.getCellData(3, 0, 6) + 30);
         CellGrid.setCellData(3, 0, 7, CellGrid.getCellData(3, 0, 7) + 300);
         CellGrid.setCellData(3, 0, 8, CellGrid.getCellData(3, 0, 8) + 300);
         CellGrid.setCellData(3, 0, 9, CellGrid.getCellData(3, 0, 9) + 3);
      }

      // cells 10 to 12 start at base plus bonus
      CellGrid.setCellData(3, 0, 12,
            CellGrid.getCellData(3, 0, 0) + CellGrid.getCellData(3, 0, 5));
      CellGrid.setCellData(3, 0, 10,
            CellGrid.getCellData(3, 0, 0) + CellGrid.getCellData(3, 0, 5));
      CellGrid.setCellData(3, 0, 11,
            CellGrid.getCellData(3, 0, 1) + CellGrid.getCellData(3, 0, 6));
      // 1000 at level 1, plus 300 for each further level, so 1900 at level 4.
      this.expToLevel = 1000 + (this.level - 1) * 300;
   }

   /**
    * Overflow carries into the next level through recursion, one call per level gained, and
    * markHint runs once per level. Example: with exp 900, threshold 1000 and an amount of 1500,
    * the result is level 2 with 1400 left, then level 3 (threshold 1600) with 100 stored.
    */
   public void addExp(long amount) {
      long rest = 0L;
      if (amount + this.exp >= this.expToLevel) {
         rest = amount + this.exp - this.expToLevel;
         ++this.level;
         // Exp is zeroed before recalculate raises the threshold, so the carried rest is measured
         // against the new level only.
         this.exp = 0L;
         this.recalculate();
         this.addExp(rest);
         this.game.mainScreen.markHint();
      } else {
         this.exp += amount;
      }

   }

   public long computeDamage() {
      // Base from cell 2 plus bonus from cell 7. The chance is cells 4 and 9 narrowed to a byte,
      // so their sum must stay below 128.
      long amount = CellGrid.getCellData(3, 0, 2) + CellGrid.getCellData(3, 0, 7);
      byte kind = (byte) CellGrid.getCellValue(3, 0, 0);
      byte chance = (byte) (CellGrid.getCellData(3, 0, 4) + CellGrid.getCellData(3, 0,
            9));
      // State multipliers: 7 adds 20%, 8 adds 30%, 9 adds 50%, 10 and 16 triple the amount, and 12
      // doubles it and adds 30 to the chance. Integer division truncates, so 5 in state 7 stays 6.
      if (kind == 7) {
         amount += amount * 20L / 100L;
      } else if (kind == 8) {
         amount += amount * 30L / 100L;
      } else if (kind == 9) {
         amount += amount * 50L / 100L;
      } else if (kind != 10 && kind != 16) {
         if (kind == 12) {
            amount *= 2L;
            chance += 30;
         }
      } else {
         amount *= 3L;
      }

      // Example: 200 in state 9 becomes 300, and an attack boost of 50 makes it 450. A roll under
      // the chance then returns -900.
      if (this.game.mainScreen.getAttackBoostTimer() != 0) {
         amount += amount * this.game.mainScreen.getAttackBoost() / 100L;
      }

      if (this.game.mainScreen.getCriticalBoostTimer() != 0) {
         chance = (byte) (chance
               + chance * this.game.mainScreen.getCriticalBoost() / 100);
      }

      // a negative result marks a doubled hit
      if (GameUi.randomBetween(0, 100) < chance) {
         amount = -(amount * 2L);
      }

      return amount;
   }

   public long computeBonus() {
      // Example: cells 3 and 8 summing to 40 with a defence boost of 25 give 50.
      long bonus = CellGrid.getCellData(3, 0, 3)
            + CellGrid.getCellData(3, 0, 8);
      if (this.game.mainScreen.getDefenceBoostTimer() != 0) {
         bonus += bonus * this.game.mainScreen.getDefenceBoost() / 100L;
      }

      return bonus;
   }

   /**
    * Only stores the level; the stat cells and expToLevel follow it only after recalculate.
    */
   public void setLevel(int i) {
      this.level = (short) i;
   }

   public int getLevel() {
      return this.level;
   }

   /**
    * Stored as is with no threshold check, so a value at or above expToLevel levels up only on the
    * next addExp.
    */
   public void setExp(long value) {
      this.exp = value;
   }

   public long getExp() {
      return this.exp;
   }

   public long getExpToLevel() {
      return this.expToLevel;
   }

   public byte getRank() {
      return this.rank;
   }

   /**
    * Rank only rises, and the bonuses change only on the next recalculate.
    */
   public void raiseRank(byte newRank) {
      if (this.rank < newRank) {
         this.rank = newRank;
      }

   }

   public void checkIdle() {
      byte cellState = (byte) CellGrid.getCellValue(3, 0, 0);
      // Moving (state 1) and state 2 fall back to state 0; every other state is left alone.
      if (cellState == 1 || cellState == 2) {
         CellGrid.setCellLevel(this, 3, 0, (byte) 0);
      }

   }

   public void setStalled(boolean value) {
      this.stalled = value;
   }
}
