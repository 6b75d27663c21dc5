package unnamed;

import javax.microedition.lcdui.Graphics;

// Floating notices ("体力不足", "+item", stat gains) that rise from an actor and fade after a second
public final class Dialogs {
   /**
    * In frames: a notice rises 20 pixels, then its slot is free.
    */
   private static final int LIFE = 20;
   private static final String[] texts = new String[8];
   // World position in pixels, age in frames and style of each notice
   private static final int[][] notices = new int[8][4];
   // Style 0 yellow, style 1 green
   private static final int[] colors = new int[]{16776960, 65280};

   // Shows text above world point (x, y); Actor.showText hands its notices over here
   public static final void show(int x, int y, String text, byte style) {
      int slot = 0;

      // A free slot, else the oldest notice is replaced
      for(int i = 0; i < texts.length; ++i) {
         if (texts[i] == null) {
            slot = i;
            break;
         }

         // With every slot taken, the notice with the highest age is replaced.
         if (notices[i][2] > notices[slot][2]) {
            slot = i;
         }
      }

      // A new notice starts above the ones still rising from the same point
      for(int i = 0; i < texts.length; ++i) {
         if (texts[i] != null && i != slot && notices[i][0] == x && notices[i][1] == y) {
            // Each notice still stored at this point raises the new one by a line. The check uses
            // y as already raised, so a stack of notices goes up one line each.
            y -= Fonts.lineHeight;
         }
      }

      texts[slot] = text;
      notices[slot][0] = x;
      notices[slot][1] = y;
      notices[slot][2] = 0;
      notices[slot][3] = style;
   }

   /**
    * Only the texts are dropped; show overwrites the old positions.
    */
   public static final void reset() {
      for(int i = 0; i < texts.length; ++i) {
         texts[i] = null;
      }

   }

   // Draws and ages the notices; each rises one pixel a frame
   public static final void paint(Graphics graphics) {
      // The whole 240x320 screen, so clips left by the tile map cannot cut the text.
      graphics.setClip(0, 0, 240, 320);

      for(int i = 0; i < texts.length; ++i) {
         if (texts[i] != null) {
            int[] notice = notices[i];
            // 33 is Graphics.HCENTER | Graphics.BOTTOM.
            MathUtil.drawString(graphics, texts[i], notice[0] - Camera.targetX, notice[1] - Camera.targetY - notice[2], 33, colors[notice[3]], 0);
            if (++notice[2] >= LIFE) {
               texts[i] = null;
            }
         }
      }

   }
}
