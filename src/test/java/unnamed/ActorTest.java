package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.GameHost.until;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// Play and enemies (the actor part): the player's moves on the map, damage both ways and death
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ActorTest {
   // maps.py: the ground of both scenes, the one-way platform of scene 0
   static final int GROUND = 448;
   static final int ONE_WAY = 384;

   /**
    * startToMainMenu runs once for the whole class, so each test has to begin at the main menu;
    * tests 1 and 2 end there for newGame to use.
    */
   @BeforeAll
   static void start() throws Exception {
      GameHost.startToMainMenu();
   }

   // From the main menu: new game, then scene 0 with the player standing
   static PlayerScene newGame() throws Exception {
      // The selection is set directly rather than by keys: item 0 is the new game, and -5 confirms
      // it.
      GameWorld.menuSelection = 0;
      GameHost.press(-5);
      assertTrue(GameHost.waitState(4, 10000), "new game leads to play");
      // Also waits for state 0 (standing), since the test's first position checks come straight
      // after.
      assertTrue(until(() -> GameWorld.player != null && GameWorld.player.active && GameWorld.player.state == 0, 5000));
      return GameWorld.player;
   }

   static int x(Actor a) {
      // Positions are 8.8 fixed point: 200 << 8 = 51200 is pixel 200, and >> 8 drops the fraction.
      return a.posX >> 8;
   }

   static int y(Actor a) {
      return a.posY >> 8;
   }

   @Test
   @Order(1)
   void playerWalksJumpsLandsDropsThroughOneWayTilesRidesPlatformsAndDiesOnDeadlyTiles() throws Exception {
      PlayerScene p = newGame();
      assertEquals(GROUND, y(p), "the player stands on the ground");
      int x0 = x(p);

      // Right held: walking right; released: standing again
      GameHost.canvas.keyPressed(-4);
      assertTrue(until(() -> x(p) > x0 + 20, 2000), "holding right walks");
      assertEquals(2, p.state);
      assertEquals(GROUND, y(p));
      GameHost.canvas.keyReleased(-4);
      assertTrue(until(() -> p.state == 0, 2000), "releasing it stops");
      int x1 = x(p);
      // After 200 ms the x must not have changed, so the player does not slide after stopping.
      Thread.sleep(200);
      assertEquals(x1, x(p));

      // Up: a jump that rises over 40 px and comes back down to the ground
      int[] top = {GROUND};
      GameHost.press(-1);
      assertTrue(until(() -> {
         // y grows downward, so the minimum is the jump's peak; a rise over 40 px means a y under
         // 408.
         top[0] = Math.min(top[0], y(p));
         return top[0] < GROUND - 40 && p.onGround;
      }, 3000), "the jump rises and lands, top " + top[0]);
      assertEquals(GROUND, y(p));

      // Left: turns round, then walks left
      GameHost.canvas.keyPressed(-3);
      assertTrue(until(() -> x(p) < x1 - 20, 2000), "holding left walks left");
      assertEquals(-1, p.getDirection());
      GameHost.canvas.keyReleased(-3);
      assertTrue(until(() -> p.state == 0, 2000));

      // Falling onto the one-way platform holds; crouch, then down again drops through it
      p.posX = 200 << 8;
      // Dropped from y 300 at x 200, above the one-way platform at 384.
      p.posY = 300 << 8;
      assertTrue(until(() -> p.onGround && y(p) == ONE_WAY && p.state == 0, 3000), "a fall lands on the one-way platform");
      GameHost.press(-2);
      assertTrue(until(() -> p.state == 9, 1000), "down crouches");
      Thread.sleep(200);
      GameHost.press(-2);
      assertTrue(until(() -> y(p) == GROUND && p.onGround, 3000), "down again drops through to the ground");

      // The moving platform (record 16, over the pit) carries the player standing on it
      p.posX = 600 << 8;
      assertTrue(until(() -> GameWorld.shellOfActor[16] >= 0, 3000));
      Actor platform = GameWorld.actors[GameWorld.shellOfActor[16]];
      p.posX = platform.posX;
      // Placed 40 px above the platform so that it lands on it rather than starting inside it.
      p.posY = platform.posY - (40 << 8);
      assertTrue(until(() -> p.platform == platform && p.state == 0, 3000), "the player lands on the platform");
      int offset = p.posX - platform.posX;
      int start = platform.posX;
      assertTrue(until(() -> Math.abs(platform.posX - start) > 10 << 8, 3000), "the platform moves");
      // (the test reads the two positions while the game runs: one frame's step of slack)
      assertTrue(Math.abs(p.posX - platform.posX - offset) <= 256, "and the player with it");
      assertEquals(y(platform) + platform.input.anchor[1], y(p));

      // The wall at the left edge of the map stops the walk
      p.posX = 40 << 8;
      GameHost.canvas.keyPressed(-3);
      Thread.sleep(800);
      GameHost.canvas.keyReleased(-3);
      // 26 = the wall tile's 16 px plus the 10 px from the player's x to the side of its body.
      assertEquals(16 + 10, x(p), "the body stops at the wall's side");

      // The deadly floor of the pit (x 640..704) ends in the death screen
      p.posX = 660 << 8;
      p.posY = 400 << 8;
      assertTrue(GameHost.waitState(23, 5000), "a deadly tile kills");
      GameHost.press(-5);
      assertTrue(GameHost.waitState(2, 3000), "any key leads to the main menu");
   }

   @Test
   @Order(2)
   void hitsHurtBothWaysAKillGivesExperienceAndNoHpEndsInDeath() throws Exception {
      PlayerScene p = newGame();
      GameWorld.enterSceneAt(1, 100, GROUND, 1, false);
      assertTrue(until(() -> GameWorld.state == 4 && GameWorld.sceneId == 1 && p.active && p.state == 0, 10000));

      // A trap (scene 1 record 7 at x 250, 20 damage) hurts on contact; the blink keeps a second
      // hit off for a while
      Actor trap = GameWorld.actors[GameWorld.shellOfActor[7]];
      int hp = p.stats[0];
      // 10 px past the trap's x, so that the two bodies overlap.
      p.posX = trap.posX + (10 << 8);
      assertTrue(until(() -> p.stats[0] < hp, 5000), "the trap hurts");
      // With defence d, HP drops by 20 − d.
      assertEquals(hp - (20 - p.stats[5]), p.stats[0], "damage less defence");
      assertTrue(p.blinkTimer > 0);
      int hurt = p.stats[0];
      // While blinkTimer runs, applyDamage returns false and leaves HP alone.
      assertFalse(p.applyDamage(20), "no damage while blinking");
      assertEquals(hurt, p.stats[0]);

      // The boss (record 5, 400 HP, 100 experience) falls to the player's attacks; the
      // experience raises the level
      p.posX = 600 << 8;
      assertTrue(until(() -> GameWorld.shellOfActor[5] >= 0, 3000), "the boss comes into view");
      Actor boss = GameWorld.actors[GameWorld.shellOfActor[5]];
      assertTrue(until(() -> hud("bossMaxHp") == boss.stats[1], 3000), "the boss shows its health bar");
      // HP and its maximum are both raised to 5000 so the boss cannot end the run.
      p.stats[1] = p.stats[0] = 5000;
      p.stats[4] = 150;
      // The level starts at 1, and the kill has to raise it to 2.
      assertEquals(1, p.stats[19]);
      assertTrue(until(() -> {
         if (boss.active) {
            // On every poll the player is put 30 px left of the boss and turned to face it, so
            // that the attacks reach it.
            p.posX = boss.posX - (30 << 8);
            p.setFacing(1);
            // Attacks only from standing, and refills HP each time against the boss's hits.
            if (p.state == 0) {
               GameWorld.player.stats[0] = 5000;
               GameHost.canvas.keyPressed(-5);
               GameHost.canvas.keyReleased(-5);
            }
         }
         // Ends once the boss's HP is down to 0, whether or not its actor is still active.
         return boss.stats[0] <= 0;
      }, 15000), "the attacks kill the boss");
      assertTrue(until(() -> p.stats[19] == 2, 2000), "its experience raises the level");

      // No HP left: dying, then the death screen, then any key to the main menu
      p.stats[0] = 0;
      p.setFlag(0x40100000);
      assertTrue(GameHost.waitState(23, 5000), "HP 0 ends in the death screen");
      GameHost.press(-5);
      assertTrue(GameHost.waitState(2, 3000));
   }

   @Test
   @Order(3)
   void skillsTakeStaminaFlightWaitsForItsUnlockTheShrineHealsAndTheCameraStopsAtTheEdges() throws Exception {
      PlayerScene p = newGame();
      assertEquals(0, Camera.targetX, "at the left end the view stops at the map's edge");
      p.stats[2] = 30;
      // 55 is the key code of 7.
      GameHost.press(55);
      assertTrue(until(() -> p.state == 12, 1000), "7 uses the skill");
      // From 30, a 22 cost leaves 8 plus whatever slowly comes back; anything under 22 shows the
      // cost was taken.
      assertTrue(p.stats[2] < 22, "and takes 22 stamina, which it gets back slowly");
      assertTrue(until(() -> p.state == 0, 5000));

      // 10 stamina is below the 100 that key 9 (57) needs; 35 is the # key.
      p.stats[2] = 10;
      GameHost.press(57);
      assertEquals(0, p.state, "9 needs 100 stamina");
      assertTrue(notices().contains("体力不足"), "and says there is too little");
      GameHost.press(35);
      assertEquals(0, p.state);
      assertTrue(notices().contains("飞行尚未开启"), "# before flight is unlocked");

      // Up twice: the second jump in the air goes higher than one jump
      int one = jumpTop(p, false);
      assertTrue(jumpTop(p, true) < one - 20, "a second jump in the air");

      // Return again and again: the weapon's combo plays its three attacks in turn
      java.util.Set<Integer> anims = new java.util.HashSet<>();
      // Twelve presses, with the animation recorded after each one.
      for (int i = 0; i < 12; i++) {
         GameHost.press(-5);
         anims.add(p.currentAnim);
      }
      boolean combo = false;
      // A combo counts if any single triple from comboStates was seen in full.
      for (int[] steps : PlayerScene.comboStates) {
         combo |= anims.contains(steps[0]) && anims.contains(steps[1]) && anims.contains(steps[2]);
      }
      assertTrue(combo, "a three-step combo, seen " + anims);
      assertTrue(until(() -> p.state == 0, 3000));

      // The shrine (record 13) heals when 5 is pressed on it in its first idle action
      p.stats[0] = 100;
      p.posX = 400 << 8;
      assertTrue(until(() -> GameWorld.shellOfActor[13] >= 0 && GameWorld.actors[GameWorld.shellOfActor[13]].currentAnim == 0, 5000));
      GameHost.press(-5);
      assertTrue(until(() -> p.stats[0] == p.stats[1], 5000), "the shrine heals");

      GameHost.canvas.keyPressed(-4);
      assertTrue(until(() -> Camera.targetX > 0, 5000), "the camera follows the player");
      GameHost.canvas.keyReleased(-4);
      // Puts the player 84 px short of the map's right end.
      p.posX = (TileRenderer.map.pixelWidth - 84) << 8; // short of the door at 980
      // 240 is the screen width: the view's right limit is pixelWidth − 240 − 1.
      assertTrue(until(() -> Camera.targetX == TileRenderer.map.pixelWidth - 240 - 1, 3000), "and stops at the right edge");
   }

   @Test
   @Order(4)
   void aWalkShorterThan9FramesStopsAtOnceALongerOnePlaysTheStop() throws Exception {
      // (by the door at the right end, where test 3 left the player: walking left)
      PlayerScene p = GameWorld.player;
      // Each frame counted once: 6 frames of walking end without the stop animation
      assertFalse(walkStops(p, 6), "stopped at once");
      assertTrue(walkStops(p, 15), "the stop animation");
   }

   // Walks left for n frames; true when the stop animation shows (for one frame) after it
   static boolean walkStops(PlayerScene p, int n) throws Exception {
      // Waits for standing so that each walk starts from rest.
      assertTrue(until(() -> p.state == 0, 2000));
      GameHost.canvas.keyPressed(-3);
      GameHost.frames(n);
      GameHost.canvas.keyReleased(-3);
      boolean stop = false;
      // Polls every 1 ms for 500 ms, because the stop animation lasts a single frame and a slower
      // check could miss it.
      for (long end = System.currentTimeMillis() + 500; System.currentTimeMillis() < end; Thread.sleep(1)) {
         stop |= p.currentAnim == PlayerScene.ANIMS[2][1];
      }
      return stop;
   }

   // The highest point of a jump from the ground, with a second jump at its top or not
   static int jumpTop(PlayerScene p, boolean twice) throws Exception {
      assertTrue(until(() -> p.onGround && p.state == 0, 3000));
      int[] top = {y(p)};
      // For a single jump, again starts true, so no second press happens; the loop can only end
      // once again[0] is true.
      boolean[] again = {!twice};
      GameHost.press(-1);
      assertTrue(until(() -> {
         top[0] = Math.min(top[0], y(p));
         // velY >= 0 means the rise has ended, so the second jump comes at the top.
         if (!again[0] && p.velY >= 0) {
            again[0] = true;
            GameHost.canvas.keyPressed(-1);
            GameHost.canvas.keyReleased(-1);
         }
         return p.onGround && p.state == 0 && again[0];
      }, 5000));
      return top[0];
   }

   static int hud(String name) {
      try {
         java.lang.reflect.Field f = Hud.class.getDeclaredField(name);
         f.setAccessible(true);
         // null because the field is static.
         return f.getInt(null);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   // The floating notices shown now
   static String notices() throws Exception {
      java.lang.reflect.Field f = Dialogs.class.getDeclaredField("texts");
      f.setAccessible(true);
      // Joins every notice into one string, so contains finds a text in any slot.
      return java.util.Arrays.toString((String[]) f.get(null));
   }
}
