package unnamed;

// A rectangle in layout coordinates, as UiLayout.drawText takes it
public final class Rect {
   public int x;
   public int y;
   public int w;
   public int h;

   /**
    * Layout coordinates: drawText subtracts UiLayout.offsetX and offsetY before drawing.
    */
   public Rect(int x, int y, int w, int h) {
      this.x = x;
      this.y = y;
      this.w = w;
      this.h = h;
   }
}
