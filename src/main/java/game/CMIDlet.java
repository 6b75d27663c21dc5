package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameWorld;
import unnamed.SoftKeys;

// The start class: the phone (MicroEmulator) creates it and drives its life cycle
public class CMIDlet extends MIDlet {
   public static CMIDlet instance;
   private GameWorld canvas;

   public CMIDlet() {
      instance = this;
   }

   protected void startApp() {
      // startApp runs again on every resume after pauseApp, so the canvas is made only once and a
      // resume keeps the running game.
      if (this.canvas == null) {
         this.canvas = new GameWorld();
      }

      Display.getDisplay(this).setCurrent(this.canvas);
   }

   // The phone interrupts the game (the window minimised): it pauses, as when the canvas is hidden
   protected void pauseApp() {
      if (this.canvas != null) {
         this.canvas.hideNotify();
      }
   }

   public void destroyApp(boolean unconditional) {
      SoftKeys.stop();
      this.notifyDestroyed();
   }
}
