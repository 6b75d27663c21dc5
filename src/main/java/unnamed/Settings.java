package unnamed;

import game.CMIDlet;

import javax.microedition.lcdui.Display;

// Switches of the in-game debug commands, and the phone's vibrator
public final class Settings {
   public static boolean showFps;
   public static boolean showBounds;
   public static boolean freezeEnemies;
   public static boolean soundEnabled = true;

   // Turns the music off, or back on for the current screen
   public static final void setSoundEnabled(boolean on) {
      soundEnabled = on;
      if (on) {
         // Turning sound on restarts the track that GameWorld picks for the current screen.
         // Turning it off closes the player.
         GameWorld.updateSoftKeys();
      } else {
         SoftKeys.stop();
      }
   }

   // The phone vibrates durationMs once; strength and count are not offered by MIDP
   public static final void vibrate(int strength, int durationMs, int count) {
      Display.getDisplay(CMIDlet.instance).vibrate(durationMs);
   }
}
