package unnamed;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import game.CMIDlet;
import org.microemu.app.Headless;

// Starts the game headless in MicroEmulator, as the phone would, and plays keys into it
final class GameHost {
   /**
    * Set by start once the game's canvas is current; press calls into it, so start must have
    * returned it first.
    */
   static GameWorld canvas;

   // Starts game.CMIDlet (record stores in memory) and waits for its canvas
   static GameWorld start() throws InterruptedException {
      // The device is resized to 240×320, the same size as the pictures the tests draw into and
      // count pixels in.
      Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "game.CMIDlet"});
      // Polls up to 200 × 50 ms = 10 s; if the canvas never shows, this returns null and
      // startToMainMenu's assert fails.
      for (int i = 0; i < 200 && canvas == null; i++) {
         Thread.sleep(50);
         // CMIDlet.instance stays null until the MIDlet exists, and getDisplay needs it, so it is
         // checked first.
         if (CMIDlet.instance != null && Display.getDisplay(CMIDlet.instance).getCurrent() instanceof GameWorld) {
            canvas = (GameWorld) Display.getDisplay(CMIDlet.instance).getCurrent();
         }
      }
      return canvas;
   }

   // Starts the game and confirms the volume screen: the main menu
   static void startToMainMenu() throws InterruptedException {
      assertNotNull(start());
      assertTrue(waitState(21, 5000), "the splash leads to the volume screen");
      press(-5);
      assertTrue(waitState(2, 2000), "OK leads on to the main menu");
   }

   // One key press held for two frames, then released
   static void press(int keyCode) throws InterruptedException {
      canvas.keyPressed(keyCode);
      // Waiting for painted frames rather than a fixed time keeps a press the same length in game
      // frames, however slow the emulator runs.
      frames(2);
      canvas.keyReleased(keyCode);
      frames(1);
   }

   // Waits until the game is in the state, at most ms milliseconds, and until the new screen has
   // been painted; true when it got there
   static boolean waitState(int state, long ms) throws InterruptedException {
      // The sleep is the loop's step, so the state is read every 20 ms until it matches or the
      // time runs out.
      for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
         if (GameWorld.state == state) {
            break;
         }
      }
      // These frames are waited for even after a timeout, so the result is always read after a
      // paint.
      frames(2);
      return GameWorld.state == state;
   }

   // Waits until the game has painted n more frames (a frame that loads or plays music is slow)
   static void frames(int n) throws InterruptedException {
      for (int i = 0; i < n; i++) {
         // Each frame waits for Hud.frameTime to change, at most 500 × 10 ms = 5 s; if it never
         // changes, this returns without failing.
         long frame = Hud.frameTime;
         for (int wait = 0; wait < 500 && Hud.frameTime == frame; wait++) {
            Thread.sleep(10);
         }
      }
   }

   interface Check {
      boolean holds() throws Exception;
   }

   // Polls the check every 20 ms for at most ms milliseconds; true once it holds
   static boolean until(Check check, long ms) throws Exception {
      for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
         if (check.holds()) {
            return true;
         }
      }
      // One last check after the deadline, so a check that came true during the final sleep still
      // counts.
      return check.holds();
   }

   // Pixels near the colour rgb in the area of the image
   static int count(Image image, int x, int y, int w, int h, int rgb) {
      int[] px = new int[w * h];
      image.getRGB(px, 0, w, x, y, w, h);
      int n = 0;
      for (int p : px) {
         // Sum of the red, green and blue differences, with alpha ignored: 0x70E060 against
         // 0x60E060 gives 16 and counts; 0x90E060 gives 48 and does not.
         int d = Math.abs((p >> 16 & 255) - (rgb >> 16 & 255)) + Math.abs((p >> 8 & 255) - (rgb >> 8 & 255)) + Math.abs((p & 255) - (rgb & 255));
         n += d < 48 ? 1 : 0;
      }
      return n;
   }
}
