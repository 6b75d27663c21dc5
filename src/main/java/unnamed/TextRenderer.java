package unnamed;

import javax.microedition.lcdui.Graphics;

// Outlined text, single lines and wrapped boxes, in screen coordinates
public final class TextRenderer {
   public static final void drawString(Graphics g, String text, int x, int y, int anchor, int color, int outline) {
      MathUtil.drawString(g, text, x, y, anchor, color, outline);
   }

   // Wraps text into the box x, y, w, h ('&' breaks a line) and draws the lines from its top,
   // centred in w for anchor 17 and left-aligned otherwise; lineGap is the extra space between
   // lines. A null text draws nothing.
   public static final void drawBox(Graphics g, String text, int lineGap, int x, int y, int w, int h, int anchor, int color, int outline) {
      if (text == null) {
         return;
      }
      String[] lines = MathUtil.splitLines(text, g.getFont(), w);
      // Graphics.HCENTER is 1. Anchor 17 is HCENTER|TOP and anchor 20 is LEFT|TOP.
      boolean centred = (anchor & Graphics.HCENTER) != 0;
      int step = g.getFont().getHeight() + lineGap;
      for (int i = 0; i < lines.length; ++i) {
         // Centred lines are anchored at the middle of w, the others at x.
         MathUtil.drawString(g, lines[i], centred ? x + w / 2 : x, y + i * step, centred ? 17 : 20, color, outline);
      }
   }
}
