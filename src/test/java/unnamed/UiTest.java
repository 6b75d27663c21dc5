/*
 * Drives one running MIDlet through the main menu by simulated key presses, checking the game's
 * static state after each. The @BeforeAll step starts the MIDlet and reaches the main menu (state
 * 2) once, so every test shares that instance and starts from wherever the previous test left the
 * cursor. The select helper makes each test independent of that position, and the exit test is
 * ordered last because it ends the MIDlet. Key codes follow the Nokia constants: -1 up, -2 down,
 * -3 left, -4 right, -5 centre soft key, -7 right soft key.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import game.CMIDlet;
import org.microemu.MIDletBridge;

// The main menu with its sprite, the sprites' frame flags, continue without a save,
// help, about, settings, more games without the portal, and exit
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UiTest {
   @BeforeAll
   static void toMainMenu() throws Exception {
      // Runs once for the class, so no test restarts the MIDlet.
      GameHost.startToMainMenu();
   }

   // Puts the cursor on item, going down
   private static void select(int item) throws Exception {
      // Only returns for an item the menu can reach; with wrap over seven items any of 0 to 6 is
      // reached within six presses.
      while (GameWorld.menuSelection != item) {
         GameHost.press(-2);
      }
   }

   @Test
   void mainMenuMovesOverSevenItemsWithWrapAndItsSpriteFollows() throws Exception {
      select(0);
      for (int i = 1; i <= 7; i++) {
         GameHost.press(-2);
         // The seventh press wraps back, so for i = 7 the expected index is 7 % 7 = 0.
         assertEquals(i % 7, GameWorld.menuSelection);
         assertEquals(i % 7, UiLayout.menuSprite.action, "the menu sprite shows the highlighted item");
      }
      GameHost.press(-1);
      assertEquals(6, GameWorld.menuSelection, "up from the first item wraps to the last");
      assertEquals(6, UiLayout.menuSprite.action);
      assertEquals(2, GameWorld.state);
   }

   @Test
   void spriteFlagsTheEndOfItsActionAndPlayOnceHoldsTheLastFrame() {
      // Built directly rather than taken from the menu, so advancing it does not touch the running
      // game.
      Animation sprite = new Animation(UiLayout.animations[3], 120, 160, 2);
      int ticks = 0;
      while (!sprite.pressed(4)) {
         assertFalse(sprite.pressed(8), "flag 8 only once the action starts again");
         sprite.advance();
         // Bounds the loop so an action that never raises flag 4 fails rather than hanging.
         assertTrue(++ticks < 100);
      }
      assertEquals(0, sprite.frame);
      assertTrue(sprite.pressed(8), "looping back sets flag 8");

      sprite.playMode = 1;
      sprite.setAction(2);
      // Flag 8 is cleared by hand because the test only relies on setAction clearing flag 4.
      sprite.clearState(8);
      assertFalse(sprite.pressed(4), "a new action clears flag 4");
      // Uses the tick count measured for action 3 as its budget for reaching the end of action 2.
      for (int i = 0; i < ticks; i++) {
         sprite.advance();
      }
      int last = sprite.frame;
      assertTrue(sprite.pressed(4));
      assertTrue(last > 0);
      for (int i = 0; i < ticks; i++) {
         sprite.advance();
      }
      assertEquals(last, sprite.frame, "play-once holds the last frame");
      assertFalse(sprite.pressed(8));
   }

   @Test
   void continueWithoutSaveShowsTheNoSaveBoxUntilAKey() throws Exception {
      select(1);
      GameHost.press(-5);
      assertTrue(GameWorld.showNoSaveDialog, "no save: the no-save box");
      assertEquals("没 有 存 档。", GameWorld.noSaveText);
      GameHost.press(-2);
      assertFalse(GameWorld.showNoSaveDialog, "any key closes it");
      assertEquals(1, GameWorld.menuSelection, "the key that closes it does not move the cursor");
      assertEquals(2, GameWorld.state);
   }

   @Test
   void helpAndAboutPageAndSettingsAndMoreGamesReturnToTheMenu() throws Exception {
      select(4);
      GameHost.press(-5);
      assertTrue(GameHost.waitState(9, 2000));
      GameHost.press(-4);
      assertEquals(1, GameWorld.pageIndex, "right turns the page");
      GameHost.press(-3);
      assertEquals(0, GameWorld.pageIndex, "left turns it back");
      GameHost.press(-7);
      assertTrue(GameHost.waitState(2, 2000));

      select(5);
      GameHost.press(-5);
      assertTrue(GameHost.waitState(10, 2000));
      assertEquals("版本 1.0", GameWorld.textLines[1], "the lines of /bin/80.bin");
      GameHost.press(-7);
      assertTrue(GameHost.waitState(2, 2000));

      select(2);
      GameHost.press(-5);
      assertTrue(GameHost.waitState(21, 2000), "settings opens the volume screen");
      GameHost.press(-7);
      assertTrue(GameHost.waitState(2, 2000));

      select(3);
      GameHost.press(-5);
      assertFalse(Intro.isActive(), "without the portal, more games does nothing");
      assertEquals(2, GameWorld.state);
   }

   @Test
   @Order(Integer.MAX_VALUE)
   void exitAsksAndReturnEndsTheMidlet() throws Exception {
      select(6);
      GameHost.press(-5);
      assertTrue(GameHost.waitState(8, 2000), "是否退出游戏?");
      GameHost.press(-7);
      assertTrue(GameHost.waitState(2, 2000), "F2 returns to the menu");
      GameHost.press(-5);
      assertTrue(GameHost.waitState(8, 2000));
      GameHost.press(-5);
      // A null context means the emulator no longer holds the MIDlet as running.
      assertNull(MIDletBridge.getMIDletContext(CMIDlet.instance), "the MIDlet has ended");
   }
}
