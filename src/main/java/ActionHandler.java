import app.image.SpriteList;

// Sprite list whose entries in states 1, 3 and 4 hide themselves when they are
// not selected or once they hit the player; entries in state 12
// hide on release.
public class ActionHandler extends SpriteList {
   private MainCanvas game;

   public ActionHandler(boolean preserveScroll, MainCanvas game) {
      super(preserveScroll);
      this.game = game;
   }

   public void onStart() {
   }

   public void onResume() {
   }

   public void onPause() {
   }

   public void onUpdate(int i) {
      short state = this.getCode(i);
      if (state == 1) {
         // || skips tryAttackUnit for off-screen entries, so they are hidden without an attack
         // attempt.
         if (!this.isOnScreen(i) || this.game.enemies.tryAttackUnit(this, 4, i)) {
            this.setHidden(i, true);
         }
      } else if (state == 3) {
         if (!this.isOnScreen(i) || this.game.enemies.tryAttackUnit(this, 4, i)) {
            this.setHidden(i, true);
         }
      } else if (state == 4 && (!this.isOnScreen(i) || this.game.enemies.tryAttackUnit(this, 4, i))) {
         this.setHidden(i, true);
      }

      // Runs for every entry, including one hidden on this frame and any state other than 1, 3 or
      // 4.
      this.advance(i);
   }

   public void onRelease(int i) {
      if (this.getCode(i) == 12) {
         this.setHidden(i, true);
      }
   }
}
