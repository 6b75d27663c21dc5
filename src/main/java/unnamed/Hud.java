package unnamed;

import javax.microedition.lcdui.Graphics;

// Screen overlays drawn over the world: translucent windows, the flash, cinema bars, the boss
// health bar, the weather layer and the fade; also the frame clock
public final class Hud {
   /**
    * Set from outside each frame; fades are timed against it, so a fade advances only as this
    * value moves.
    */
   public static long frameTime;
   public static int flashTimer;
   public static int flashIndex;
   public static boolean slowMotion;
   // Handles of the windows GameWorld keeps open (-1 = none)
   public static int mainWindow = -1;
   public static int sideWindow = -1;
   public static int popupWindow = -1;
   public static int windowColor = -1341120448;
   // True once every open window has finished opening
   public static boolean windowsReady = true;

   /**
    * White and red; flashIndex picks one modulo the length.
    */
   private static final int[] flashColors = new int[]{16777215, 16711680};
   private static final int[][] windows = new int[4][];
   // Frames each window has been opening
   private static final int[] windowTicks = new int[4];

   // 0 none, 1 fade to fadeColor
   private static byte mode;
   private static int fadeColor;
   private static int fadeLength;
   private static long fadeStart;

   // Height of each cinema bar, and its goal (0 or 30)
   private static int cinemaBar;
   private static int cinemaGoal;

   private static int bossMaxHp;
   private static int bossHp;

   public static final long currentTime() {
      return System.currentTimeMillis();
   }

   // On scene entry
   public static final void reset() {
      clearEffects();
      slowMotion = false;
   }

   public static final void setMode(byte newMode) {
      mode = newMode;
      // The fade is timed from frameTime, not the system clock.
      fadeStart = frameTime;
   }

   public static final void startFade(byte type, int rgb, int ms) {
      setMode(type);
      fadeColor = rgb;
      fadeLength = ms;
   }

   // Stops the fade and the flash
   public static final void resetEffects() {
      setMode((byte)0);
      flashTimer = 0;
   }

   // Removes the flash, the cinema bars and the boss bar at once
   public static final void clearEffects() {
      flashTimer = 0;
      cinemaBar = 0;
      cinemaGoal = 0;
      bossMaxHp = 0;
   }

   // 0 brings the cinema bars in, 3 takes them out
   public static final void setCinemaMode(int cinemaMode) {
      // Any mode other than 0 takes the bars out, not only 3.
      cinemaGoal = cinemaMode == 0 ? 30 : 0;
   }

   public static final void showBossHealth(int maxHp) {
      bossMaxHp = maxHp;
      bossHp = maxHp;
   }

   public static final void updateBossHealth(int hp) {
      // A negative hp shows as an empty bar, never as a negative width.
      bossHp = hp < 0 ? 0 : hp;
   }

   public static final void hideBossHealth() {
      // bossHp is kept, and showBossHealth sets it again.
      bossMaxHp = 0;
   }

   // Once per frame
   public static final void update() {
      if (flashTimer > 0) {
         --flashTimer;
      }

      // Steps of 5 land exactly on 0 or 30 (six frames), so the bars never overshoot and flicker.
      if (cinemaBar < cinemaGoal) {
         cinemaBar += 5;
      } else if (cinemaBar > cinemaGoal) {
         cinemaBar -= 5;
      }

      // Worked out again every frame: true unless some window is still opening.
      windowsReady = true;

      for(int i = 0; i < windows.length; ++i) {
         // A window is fully open once its ticks reach its speed (win[6]).
         if (windows[i] != null && windowTicks[i] < windows[i][6]) {
            ++windowTicks[i];
            windowsReady = false;
         }
      }

   }

   // A window opens from its middle line over `speed` frames (0 = at once); returns its handle
   public static final int openWindow(int x, int y, int w, int h, int style, int argb, int speed) {
      // There are only four slots. The first free one is used, and -1 means all are taken.
      for(int i = 0; i < windows.length; ++i) {
         if (windows[i] == null) {
            windows[i] = new int[]{x, y, w, h, style, argb, speed};
            windowTicks[i] = 0;
            // A window with speed 0 is open at once, so it leaves readiness alone.
            if (speed > 0) {
               windowsReady = false;
            }

            return i;
         }
      }

      return -1;
   }

   public static final void removeWindow(int handle) {
      // The handle -1 ("none") is ignored, so a window that was never opened can be removed.
      if (handle >= 0) {
         windows[handle] = null;
      }

   }

   public static final void clearWindows() {
      for(int i = 0; i < windows.length; ++i) {
         windows[i] = null;
      }

      windowsReady = true;
   }

   // Style 1 has a plain border, style 6 a double one
   public static final void drawWindows(Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);

      for(int i = 0; i < windows.length; ++i) {
         int[] win = windows[i];
         int h;
         // The height grows as h * ticks / speed and is centred on the middle line. For h 60,
         // speed 10 and 3 ticks: 18 rows at y + 21. A height of 0 draws nothing.
         if (win != null && (h = win[6] > 0 && windowTicks[i] < win[6] ? win[3] * windowTicks[i] / win[6] : win[3]) > 0) {
            int y = win[1] + (win[3] - h) / 2;
            MathUtil.fillTranslucent(graphics, win[0], y, win[2], h, win[5]);
            graphics.setColor(16438810);
            graphics.drawRect(win[0], y, win[2], h);
            // The inner border needs h > 2 to have any size.
            if (win[4] == 6 && h > 2) {
               graphics.drawRect(win[0] + 1, y + 1, win[2] - 2, h - 2);
            }
         }
      }

   }

   // The scene's weather layer (TileRenderer.scrollImage), tiled across the screen
   public static final void drawBackground(Graphics graphics) {
      if (TileRenderer.scrollImage != null) {
         int w = TileRenderer.scrollImage.getWidth();
         graphics.setClip(0, 0, 240, 320);

         // Positive modulo, so a negative offset also starts at or left of 0. Width 100: offset
         // 250 gives x -50, and offset -30 gives x -70.
         for(int x = -(TileRenderer.scrollOffset % w + w) % w; x < 240; x += w) {
            graphics.drawImage(TileRenderer.scrollImage, x, 0, 20);
         }
      }

   }

   public static final void drawEffects(Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);
      if (flashTimer > 0) {
         graphics.setColor(flashColors[flashIndex % flashColors.length]);
         graphics.fillRect(0, 0, 240, 320);
      }

      if (cinemaBar > 0) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, cinemaBar);
         graphics.fillRect(0, 320 - cinemaBar, 240, cinemaBar);
      }

      if (bossMaxHp > 0) {
         graphics.setColor(0);
         // A black frame one pixel wider on each side than the 200x6 bar.
         graphics.fillRect(19, 299, 202, 8);
         graphics.setColor(16711680);
         // Width in proportion to health: 150 of 600 hp gives 50 pixels.
         graphics.fillRect(20, 300, 200 * bossHp / bossMaxHp, 6);
      }

   }

   public static final void drawFade(Graphics graphics) {
      if (mode != 0) {
         long elapsed = frameTime - fadeStart;
         // Alpha rises linearly. 250 ms into a 500 ms fade gives 127. The multiply is done in
         // long. A length of 0 or less is opaque at once.
         int alpha = fadeLength <= 0 || elapsed >= fadeLength ? 255 : (int)(elapsed * 255L / fadeLength);
         if (alpha > 0) {
            // Alpha goes in the top byte, and only the low 24 bits of fadeColor are kept.
            MathUtil.fillTranslucent(graphics, 0, 0, 240, 320, alpha << 24 | fadeColor & 16777215);
         }
      }

   }
}
