/*
 * Creates one MainCanvas on the first start and reuses it afterwards, shows it and starts its loop
 * on every start; on destroy it stops the loop and the music, and exitGame destroys before telling
 * the platform the MIDlet is done.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMidlet extends MIDlet {
   private MainCanvas canvas;

   protected void startApp() {
      if(this.canvas == null) {
         this.canvas = new MainCanvas(this);
      }

      Display.getDisplay(this).setCurrent(this.canvas);
      this.canvas.startLoop();
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
      if(this.canvas != null) {
         this.canvas.stopLoop();
      }

      MainCanvas.stopMusic();
   }

   public void exitGame() {
      this.destroyApp(true);
      this.notifyDestroyed();
   }
}
