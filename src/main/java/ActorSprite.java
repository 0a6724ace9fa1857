/*
 * Keeps a tracked target inside a box on screen by scrolling the tile map this class extends. The
 * target is chosen through static fields: queueMove names an object group and an index, setTarget
 * gives a free world point, and centerOn jumps the view and switches tracking off. On each
 * scrollTowardTarget call, loadTarget turns the target into screen coordinates and a step size.
 * That step is then trimmed against the box, the optional static bounds and the map edges before
 * applyScroll. The static state field records whether that call moved the view.
 */
import app.image.TileMap;

public class ActorSprite extends TileMap {
   /**
    * Target position in screen pixels: the world position minus the current map offset, rewritten
    * by loadTarget.
    */
   public int spriteX;
   public int spriteY;
   public int width;
   public int height;
   /**
    * Scroll step per call in pixels; loadTarget sets it to the magnitude of the target's own
    * speed.
    */
   public byte dx;
   public byte dy;
   /**
    * Step used when the target reports zero speed, so a target that is standing still can still be
    * reached.
    */
   public byte fallbackSpeed = 8;
   /**
    * Extra scroll limits in world pixels, shared by all instances; when all four are zero,
    * scrollTowardTarget ignores them.
    */
   public static int boundLeft;
   public static int boundTop;
   public static int boundWidth;
   public static int boundHeight;
   /**
    * Free target point and speed, read only when targetKind is -1.
    */
   public static int targetX;
   public static int targetY;
   public static int targetSpeedX;
   public static int targetSpeedY;
   /**
    * Target selector: 0 items, 1 enemies, 2 markers, 3 player, 4 effects, -1 the free point, 100
    * tracking off. Any other value is passed to mainScreen.onEvent instead.
    */
   public static byte targetKind;
   public static byte targetIndex;
   public static byte STATE_IDLE = 0;
   public static byte STATE_MOVING = 1;
   /**
    * STATE_MOVING when the last scrollTowardTarget call left a non-zero step on either axis,
    * otherwise STATE_IDLE.
    */
   public static byte state;
   MainCanvas game;

   public ActorSprite(int width, int height, int tileSize, boolean fullScreen, MainCanvas game) {
      super(width, height, tileSize, fullScreen);
      this.game = game;
   }

   /**
    * After this, methods that read game throw NullPointerException, so this instance is not
    * reused; MainCanvas.loadGameWorld creates a new one.
    */
   public void detach() {
      this.game = null;
      this.clearMap(true);
   }

   /**
    * The scene id is narrowed to short and the selection to byte, so larger values wrap;
    * withObjects also fills the item, enemy and marker groups.
    */
   public void enterScene(int sceneId, int selection, boolean withObjects) {
      this.loadScene((short)sceneId, (byte)selection);
      if(withObjects) {
         this.loadObjects(this.game.items, this.game.enemies, this.game.markers);
      }

   }

   /**
    * Every known kind follows the same recipe. The screen position is the group's world position
    * minus the map offset, the target is a 1x1 point, and the step is the absolute speed, or
    * fallbackSpeed when that is zero. For example, a delta of -3 gives dx 3 and a delta of 0 gives
    * dx 8. For an unknown kind nothing is written here, so the previous position and step remain.
    */
   private void loadTarget(byte kind, int index) {
      if(kind == 0) {
         this.spriteX = this.game.items.getPosX(index) - getOffsetX();
         this.spriteY = this.game.items.getPosY(index) - getOffsetY();
         this.width = 1;
         this.height = 1;
         this.dx = (byte)(GameUi.absolute(this.game.items.getDeltaX(index)) == 0?this.fallbackSpeed:(byte)GameUi.absolute(this.game.items.getDeltaX(index)));
         this.dy = (byte)(GameUi.absolute(this.game.items.getDeltaY(index)) == 0?this.fallbackSpeed:(byte)GameUi.absolute(this.game.items.getDeltaY(index)));
      } else if(kind == 2) {
         this.spriteX = this.game.markers.getPosX(index) - getOffsetX();
         this.spriteY = this.game.markers.getPosY(index) - getOffsetY();
         this.width = 1;
         this.height = 1;
         this.dx = (byte)(GameUi.absolute(this.game.markers.getDeltaX(index)) == 0?this.fallbackSpeed:(byte)GameUi.absolute(this.game.markers.getDeltaX(index)));
         this.dy = (byte)(GameUi.absolute(this.game.markers.getDeltaY(index)) == 0?this.fallbackSpeed:(byte)GameUi.absolute(this.game.markers.getDeltaY(index)));
      } else if(kind == 1) {
         this.spriteX = this.game.enemies.getPosX(index) - getOffsetX();
         this.spriteY = this.game.enemies.getPosY(index) - getOffsetY();
         this.width = 1;
         this.height = 1;
         this.dx = (byte)(GameUi.absolute(this.game.enemies.getDeltaX(index)) == 0?this.fallbackSpeed:(byte)GameUi.absolute(this.game.enemies.getDeltaX(index)));
         this.dy = (byte)(GameUi.absolute(this.game.enemies.getDeltaY(index)) == 0?this.fallbackSpeed:(byte)GameUi.absolute(this.game.enemies.getDeltaY(index)));
      } else if(kind == 3) {
         this.spriteX = this.game.player.getPosX(index) - getOffsetX();
         this.spriteY = this.game.player.getPosY(index) - getOffsetY();
         this.width = 1;
         this.height = 1;
         this.dx = (byte)(GameUi.absolute(this.game.player.getDeltaX(index)) == 0?this.fallbackSpeed:(byte)GameUi.absolute(this.game.player.getDeltaX(index)));
         this.dy = (byte)(GameUi.absolute(this.game.player.getDeltaY(index)) == 0?this.fallbackSpeed:(byte)GameUi.absolute(this.game.player.getDeltaY(index)));
      } else if(kind == 4) {
         this.spriteX = this.game.effects.getPosX(index) - getOffsetX();
         this.spriteY = this.game.effects.getPosY(index) - getOffsetY();
         this.width = 1;
         this.height = 1;
         this.dx = (byte)(GameUi.absolute(this.game.effects.getDeltaX(index)) == 0?this.fallbackSpeed:(byte)GameUi.absolute(this.game.effects.getDeltaX(index)));
         this.dy = (byte)(GameUi.absolute(this.game.effects.getDeltaY(index)) == 0?this.fallbackSpeed:(byte)GameUi.absolute(this.game.effects.getDeltaY(index)));
      } else if(kind == -1) {
         this.spriteX = targetX - getOffsetX();
         this.spriteY = targetY - getOffsetY();
         this.width = 1;
         this.height = 1;
         this.dx = (byte)(GameUi.absolute(targetSpeedX) == 0?this.fallbackSpeed:(byte)GameUi.absolute(targetSpeedX));
         this.dy = (byte)(GameUi.absolute(targetSpeedY) == 0?this.fallbackSpeed:(byte)GameUi.absolute(targetSpeedY));
      } else {
         this.game.mainScreen.onEvent(kind, index);
      }

   }

   public void scrollTowardTarget(int originX, int originY, int minX, int minY, int boxW, int boxH) {
      // 100 is set by centerOn; the view stays where it is and state is left as it was.
      if(targetKind == 100) {
         return;
      }

      this.loadTarget(targetKind, targetIndex);
      // Repeated because an unknown kind leaves dx and dy untouched, and both start at zero.
      this.dx = (byte)(this.dx == 0?this.fallbackSpeed:this.dx);
      this.dy = (byte)(this.dy == 0?this.fallbackSpeed:this.dy);
      // Caps the step below one tile: with tileSize 16, a step of 20 becomes 14.
      this.dx = (byte)(this.dx >= MainCanvas.tileSize?MainCanvas.tileSize - 2:this.dx);
      this.dy = (byte)(this.dy >= MainCanvas.tileSize?MainCanvas.tileSize - 2:this.dy);
      int moveX;
      // Right edge past the box: scroll by the full step while the overshoot exceeds it, otherwise
      // by exactly the overshoot so the edge lands on the box. Example: minX 100 and boxW 120 put
      // the box edge at 220. A target at 231 overshoots by 12, so a step of 8 scrolls 8, and on
      // the next call the recomputed overshoot of 4 scrolls 4.
      if(this.spriteX + this.width > minX + boxW && GameUi.absolute(this.spriteX + this.width - (minX + boxW)) > this.dx) {
         setScrollDx(this.dx);
         moveX = this.dx;
      } else if(this.spriteX + this.width > minX + boxW && GameUi.absolute(this.spriteX + this.width - (minX + boxW)) <= this.dx) {
         setScrollDx(GameUi.absolute(this.spriteX + this.width - (minX + boxW)));
         moveX = GameUi.absolute(this.spriteX + this.width - (minX + boxW));
      } else if(this.spriteX < minX && GameUi.absolute(this.spriteX - minX) > this.dx) {
         setScrollDx(-this.dx);
         moveX = -this.dx;
      } else if(this.spriteX < minX && GameUi.absolute(this.spriteX - minX) <= this.dx) {
         setScrollDx(-GameUi.absolute(this.spriteX - minX));
         moveX = -GameUi.absolute(this.spriteX - minX);
      } else {
         setScrollDx(0);
         moveX = 0;
      }

      int moveY;
      // Same rules vertically, against minY and boxH.
      if(this.spriteY + this.height > minY + boxH && GameUi.absolute(this.spriteY + this.height - (minY + boxH)) > this.dy) {
         setScrollDy(this.dy);
         moveY = this.dy;
      } else if(this.spriteY + this.height > minY + boxH && GameUi.absolute(this.spriteY + this.height - (minY + boxH)) <= this.dy) {
         setScrollDy(GameUi.absolute(this.spriteY + this.height - (minY + boxH)));
         moveY = GameUi.absolute(this.spriteY + this.height - (minY + boxH));
      } else if(this.spriteY < minY && GameUi.absolute(this.spriteY - minY) > this.dy) {
         setScrollDy(-this.dy);
         moveY = -this.dy;
      } else if(this.spriteY < minY && GameUi.absolute(this.spriteY - minY) <= this.dy) {
         setScrollDy(-GameUi.absolute(this.spriteY - minY));
         moveY = -GameUi.absolute(this.spriteY - minY);
      } else {
         setScrollDy(0);
         moveY = 0;
      }

      // The bounds test uses the offset from before this call's step. Vertically, the viewport
      // height is GameUi.BOTTOM_Y, the height MainCanvas gives this map.
      if(boundLeft != 0 || boundTop != 0 || boundWidth != 0 || boundHeight != 0) {
         if(moveX > 0) {
            if(getOffsetX() + MainCanvas.screenWidth > boundLeft + boundWidth) {
               setScrollDx(0);
               moveX = 0;
            }
         } else if(moveX < 0 && getOffsetX() < boundLeft) {
            setScrollDx(0);
            moveX = 0;
         }

         if(moveY > 0) {
            if(getOffsetY() + GameUi.BOTTOM_Y > boundTop + boundHeight) {
               setScrollDy(0);
               moveY = 0;
            }
         } else if(moveY < 0 && getOffsetY() < boundTop) {
            setScrollDy(0);
            moveY = 0;
         }
      }

      // Map edges: no scrolling right once the viewport reaches the map's pixel width, and none
      // left at offset 0 or below; the vertical check works the same way with BOTTOM_Y.
      if(moveX > 0) {
         if(getOffsetX() + MainCanvas.screenWidth >= getMapPixelWidth()) {
            setScrollDx(0);
            moveX = 0;
         }
      } else if(moveX < 0 && getOffsetX() <= 0) {
         setScrollDx(0);
         moveX = 0;
      }

      if(moveY > 0) {
         if(getOffsetY() + GameUi.BOTTOM_Y >= getMapPixelHeight()) {
            setScrollDy(0);
            moveY = 0;
         }
      } else if(moveY < 0 && getOffsetY() <= 0) {
         setScrollDy(0);
         moveY = 0;
      }

      if(moveX == 0 && moveY == 0) {
         state = STATE_IDLE;
      } else {
         state = STATE_MOVING;
      }

      applyScroll();
   }

   /**
    * Places (x, y) at the screen centre, then clamps so the view stays at least one pixel inside
    * the map on every side. For example, if left plus a 320-pixel screen reaches a 1000-pixel map
    * width, left becomes 679.
    */
   public void centerOn(int x, int y) {
      int left = x - GameUi.HALF_WIDTH;
      int top = y - GameUi.HALF_HEIGHT;
      if(left <= 0) {
         left = 1;
      }

      if(top <= 0) {
         top = 1;
      }

      if(left + MainCanvas.screenWidth >= getMapPixelWidth()) {
         left = getMapPixelWidth() - MainCanvas.screenWidth - 1;
      }

      if(top + MainCanvas.screenHeight >= getMapPixelHeight()) {
         top = getMapPixelHeight() - MainCanvas.screenHeight - 1;
      }

      this.scrollToPixel(left, top);
      // Switches tracking off until queueMove or setTarget picks a new target.
      targetKind = 100;
   }

   /**
    * Pass four zeros to remove the limits.
    */
   public static void setBounds(int left, int top, int width, int height) {
      boundLeft = left;
      boundTop = top;
      boundWidth = width;
      boundHeight = height;
   }

   /**
    * Coordinates are world pixels; only the magnitude of each speed is used as the step.
    */
   public static void setTarget(int x, int y, int speedX, int speedY) {
      targetKind = -1;
      targetX = x;
      targetY = y;
      targetSpeedX = speedX;
      targetSpeedY = speedY;
   }

   public static byte getState() {
      return state;
   }

   /**
    * Both values are narrowed to byte; the target takes effect on the next scrollTowardTarget
    * call.
    */
   public static void queueMove(int kind, int index) {
      targetKind = (byte)kind;
      targetIndex = (byte)index;
   }
}
