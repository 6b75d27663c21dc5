package unnamed;

import javax.microedition.lcdui.Graphics;

// A spark on the main-menu cover: it rises through its rect, twinkling, and starts again at a
// random place at the bottom when it leaves the top
public final class MenuButton {
   private final short[] rect;
   private int x;
   private int y;
   private int speed;
   private int phase;

   // rect is {x, y, w, h} on the screen
   public MenuButton(short[] rect) {
      this.rect = rect;
      this.restart();
      // The first height is random across the whole rect, so the sparks do not all start at the
      // bottom.
      this.y = rect[1] + MathUtil.randRange(0, rect[3] - 1);
   }

   private void restart() {
      // rect width and height must be at least 1 for randRange.
      this.x = this.rect[0] + MathUtil.randRange(0, this.rect[2] - 1);
      this.y = this.rect[1] + this.rect[3] - 1;
      this.speed = MathUtil.randRange(1, 3);
      this.phase = MathUtil.randRange(0, 7);
   }

   // Moves the spark one frame and draws it
   public final void paint(Graphics g) {
      this.y -= this.speed;
      if (this.y < this.rect[1]) {
         this.restart();
      }
      // Parsed as (phase + 1) & 7, cycling 0..7: bright for four frames, dim for four.
      this.phase = this.phase + 1 & 7;
      g.setColor(this.phase < 4 ? 0xFFF6A0 : 0xC08A20);
      g.fillRect(this.x, this.y, 2, 2);
      // The cross flashes once every eight frames.
      if (this.phase == 0) {
         g.drawLine(this.x - 2, this.y, this.x + 3, this.y);
         g.drawLine(this.x, this.y - 2, this.x, this.y + 3);
      }
   }
}
