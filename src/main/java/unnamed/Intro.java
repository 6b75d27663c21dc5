package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// STAND-IN for the third-party portal (start page, "more games", exit page) that the game
// linked in. It shows a plain page and closes on any key; closing the exit page (7) ends the game.
public final class Intro {
   private static short page = -1;

   // The real portal needed the MIDlet; the stand-in does not
   public static final void init(MIDlet midlet) {
      page = -1;
   }

   public static final void open(short pageId) {
      page = pageId;
   }

   public static final boolean isActive() {
      return page >= 0;
   }

   public static final void paint(Graphics graphics) {
      GameWorld.fillScreen(graphics, 0);
      graphics.setFont(Fonts.defaultFont);
      graphics.setColor(16777215);
      String title;
      // Pages 6 and 7 have their own titles. Any other page shows the default one.
      if (page == 6) {
         title = "更多游戏";
      } else if (page == 7) {
         title = "谢谢使用";
      } else {
         title = "欢迎";
      }

      // Anchor 33 is HCENTER | BOTTOM, so both lines are centred on x 120.
      graphics.drawString(title, 120, 150, 33);
      graphics.drawString("按任意键继续", 120, 300, 33);
   }

   public static final void keyPressed(int keyCode) {
      // The page is read before it is cleared, so the exit check sees the page just closed. Any
      // key closes any page.
      short closed = page;
      page = -1;
      if (closed == 7) {
         GameWorld.exitGame();
      }
   }
}
