/*
 * Two ordered tests against the running game, started once through GameHost. The first loads scene
 * 1's map through Level, checks its size and the collision codes at chosen tiles, then paints one
 * view with TileRenderer onto a 240x320 image and checks pixel colours. The second drives the main
 * menu by key presses to open the Intro portal and checks that closing its exit page ends the
 * MIDlet, so it must run last.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Image;

import game.CMIDlet;
import org.microemu.MIDletBridge;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// The map of a scene (Level, TileRenderer) and the Intro portal stand-in
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EngineTest {
   @BeforeAll
   static void start() throws Exception {
      assertNotNull(GameHost.start());
      // Every test begins from game state 21, reached within 5 seconds of start.
      assertTrue(GameHost.waitState(21, 5000));
   }

   // Scene 1's map as the loading steps read it (15: Level.load, 80: TileRenderer.loadScene)
   @Test
   @Order(1)
   void mapLoadsWithItsCollisionCodesAndIsDrawn() {
      Level level = Level.getInstance();
      level.load(1, "map.bin");
      TileRenderer renderer = new TileRenderer(level);
      TileRenderer.resetViewport(1);
      // The tile counts and pixel sizes agree at 16 px a tile: 48 × 16 = 768 and 32 × 16 = 512.
      assertEquals(48, Level.widthInTiles);
      assertEquals(32, Level.heightInTiles);
      assertEquals(768, level.pixelWidth);
      assertEquals(512, level.pixelHeight);
      assertEquals(768, TileRenderer.mapPixelWidth);
      assertEquals(0, level.tileAt(5, 10), "open air");
      assertEquals(10, level.tileAt(5, 28), "ground");
      assertEquals(10, level.tileAt(0, 10), "wall");
      assertEquals(17, level.tileAt(6, 24), "one-way platform");
      assertEquals(10, level.tileAt(18, 21), "solid platform");
      assertEquals(0, level.tileAt(30, 28), "pit");
      assertEquals(13, level.tileAt(30, 30), "deadly pit floor");
      // Column 48 lies one past the last column (0..47), so an out-of-range tile reads as open air
      // rather than failing.
      assertEquals(0, level.tileAt(48, 28), "outside the map");

      // The lowest view the camera allows: the ground row (y 448) is 257 px down the screen
      Image screen = Image.createImage(240, 320);
      TileRenderer.drawEnabled = true;
      renderer.updateView(0, 191, true);
      renderer.paint(screen.getGraphics(), 0, 191);
      assertEquals(0x40A040, pixel(screen, 120, 265), "grass");
      assertEquals(0x805020, pixel(screen, 120, 300), "earth");
      assertEquals(0x302050, pixel(screen, 120, 100), "night sky");
      // With the view top at 191, the plank row at y 384 shows 384 - 191 = 193 px down; +8 samples
      // inside that row.
      assertEquals(0xC09050, pixel(screen, 120, 384 - 191 + 8), "one-way plank (front layer)");
   }

   // A portal page closes on any key and the game goes on; closing the exit page ends it
   @Test
   @Order(2)
   void introPagesCloseOnAnyKeyAndTheExitPageEndsTheGame() throws Exception {
      GameHost.press(-5);
      assertTrue(GameHost.waitState(2, 2000));
      Thread.sleep(300);
      GameWorld.introEnabled = true;
      // From item 0, three downs select item 3, the value checked after the portal closes.
      for (int i = 0; i < 3; i++) {
         GameHost.press(-2);
      }
      GameHost.press(-5);
      assertTrue(Intro.isActive(), "更多游戏 opens the portal");
      GameHost.press(-2);
      assertFalse(Intro.isActive());
      assertEquals(2, GameWorld.state);
      assertEquals(3, GameWorld.menuSelection, "the closing key does not reach the menu");

      for (int i = 0; i < 3; i++) {
         GameHost.press(-2);
      }
      GameHost.press(-5);
      assertTrue(Intro.isActive(), "退出 opens the portal's exit page");
      // The MIDlet context is present before the key and gone after it, which shows that this key
      // ended the MIDlet.
      assertNotNull(MIDletBridge.getMIDletContext(CMIDlet.instance));
      GameHost.press(-5);
      assertFalse(Intro.isActive());
      assertNull(MIDletBridge.getMIDletContext(CMIDlet.instance), "the MIDlet has ended");
   }

   private static int pixel(Image image, int x, int y) {
      int[] rgb = new int[1];
      image.getRGB(rgb, 0, 1, x, y, 1, 1);
      // The mask drops the alpha byte so the result compares with plain 0xRRGGBB constants.
      return rgb[0] & 0xFFFFFF;
   }
}
