package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Job 3: the main menu with its sprite, the sprites' frame flags, and continue without a save
class UiTest {
   @BeforeAll
   static void toMainMenu() throws Exception {
      assertNotNull(GameHost.start());
      assertTrue(GameHost.waitState(21, 5000), "the splash leads to the volume screen");
      GameHost.press(-5);
      assertTrue(GameHost.waitState(2, 2000), "OK leads on to the main menu");
   }

   // Puts the cursor on item, going down
   private static void select(int item) throws Exception {
      while (GameWorld.menuSelection != item) {
         GameHost.press(-2);
      }
   }

   @Test
   void mainMenuMovesOverSevenItemsWithWrapAndItsSpriteFollows() throws Exception {
      select(0);
      for (int i = 1; i <= 7; i++) {
         GameHost.press(-2);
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
      Animation sprite = new Animation(UiLayout.animations[3], 120, 160, 2);
      int ticks = 0;
      while (!sprite.pressed(4)) {
         assertFalse(sprite.pressed(8), "flag 8 only once the action starts again");
         sprite.advance();
         assertTrue(++ticks < 100);
      }
      assertEquals(0, sprite.frame);
      assertTrue(sprite.pressed(8), "looping back sets flag 8");

      sprite.playMode = 1;
      sprite.setAction(2);
      sprite.clearState(8);
      assertFalse(sprite.pressed(4), "a new action clears flag 4");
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
}
