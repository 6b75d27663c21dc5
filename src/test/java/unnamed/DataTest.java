package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// The data: the starting equipment and an item from a drop, and each scene's records with
// their templates, from which GameWorld makes an actor of every class
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DataTest {
   // The class codes GameWorld.initActorClass dispatches on
   private static final int[] CODES = {3, 7, 8, 9, 204, 213, 300, 701, 705, 721, 722, 726, 727, 1000, 2001, 2003,
         5, 100, 101, 102, 105, 107, 301, 801, 999, 2002, 4, 106, 998, 60, 61, 62};
   /**
    * Filled by checkScene over both scenes; CODES is checked only after both, so each class needs
    * a record in just one of them.
    */
   private static final Set<Integer> seen = new HashSet<>();

   @BeforeAll
   static void newGame() throws Exception {
      GameHost.startToMainMenu();
      // Ends only once pressing down brings the selection round to item 0.
      while (GameWorld.menuSelection != 0) {
         GameHost.press(-2);
      }
      GameHost.press(-5);
      assertTrue(GameHost.waitState(4, 15000), "新游戏 loads scene 0 and play begins");
      assertEquals(0, GameWorld.sceneId);
   }

   // Stops the game loop between frames (hideNotify), so the test can touch the actors
   private static void pause() throws Exception {
      GameHost.canvas.hideNotify();
      Thread.sleep(200);
   }

   @Test
   @Order(1)
   void newGameEquipsTheStartingGearAndSkillsAndAPickupGivesItsItem() throws Exception {
      PlayerScene player = GameWorld.player;
      GameItem weapon = player.getEquippedWeapon();
      assertEquals("木剑", weapon.getName());
      assertEquals(0, weapon.getCategory());
      assertEquals(10, weapon.getStats()[4]);
      assertEquals(1, weapon.getLevel());
      assertEquals(2, PlayerScene.inventory.size(), "the wooden sword and the cloth armour");
      // The inventory is keyed by the string form of an id; stats[21] supplies the armour's key.
      assertEquals("布甲", ((GameItem) PlayerScene.inventory.get(String.valueOf(player.stats[21]))).getName());
      assertEquals(0, player.quickSlots[0].getId());
      assertEquals(10, player.quickSlots[1].getId());
      assertEquals(50, player.quickSlots[1].getStats()[4], "skill damage at level 1");
      assertEquals(11, player.quickSlots[1].getRequiredClass(), "the next level's id");
      assertEquals(10, Storage.startItems[1].getId());

      // Record 11 of scene 0 is a class-7 pickup holding gear 5; the player walks onto it
      pause();
      Actor pickup = GameWorld.getOrCreateActor(11);
      assertEquals(7, ActionScript.classIds[pickup.typeIndex]);
      player.posX = pickup.posX;
      player.posY = pickup.posY;
      GameHost.press(-5);
      // Waits up to 40 × 50 ms = 2 s for the third item.
      for (int i = 0; i < 40 && PlayerScene.inventory.size() < 3; i++) {
         Thread.sleep(50);
      }
      assertEquals(3, PlayerScene.inventory.size());
      GameItem staff = null;
      for (Object item : java.util.Collections.list(PlayerScene.inventory.elements())) {
         if (((GameItem) item).getId() == 5) {
            staff = (GameItem) item;
         }
      }
      assertNotNull(staff, "the pickup's gear is in the inventory");
      assertEquals("法杖", staff.getName());
      assertEquals(25, staff.getStats()[4]);
      assertEquals(500, staff.getPrice());
      // -1 in shellOfActor means the record has no actor.
      assertEquals(-1, GameWorld.shellOfActor[11], "the pickup is gone");
   }

   @Test
   @Order(2)
   void eachSceneLoadsItsRecordsAndGameWorldMakesAnActorOfEveryClass() throws Exception {
      pause();
      // Scene 0 has 23 records and scene 1 has 22.
      checkScene(23);
      GameWorld.enterSceneAt(1, 40, 448, 1, false);
      GameHost.press(-5);
      // The load passes through state 3 before play (state 4) resumes.
      assertTrue(GameHost.waitState(3, 2000));
      assertTrue(GameHost.waitState(4, 15000), "the door's scene 1 loads");
      assertEquals(1, GameWorld.sceneId);
      pause();
      checkScene(22);
      for (int code : CODES) {
         assertTrue(seen.contains(code), "a record of class " + code);
      }
   }

   // Through play in scene 1: boss 301 (record 13) strikes with hazard 999 (record 15);
   // mover 801 (record 14) fires rings of projectile 5 (record 11) and calls flier 101 (record 12),
   // which shoots (record 17); the man by the arena's wall (record 21) wakes riser 2003 (record 16):
   // it rises while his script holds variable 12 above 0, and drops waves of hazard 999
   @Test
   @Order(3)
   void scene1sDormantClassesActInPlay() throws Exception {
      GameWorld.enterSceneAt(1, 170, 448, 1, false);
      GameHost.press(-5);
      assertTrue(GameHost.waitState(3, 2000));
      assertTrue(GameHost.waitState(4, 15000));
      PlayerScene p = GameWorld.player;
      // 100000 HP keeps the player alive through the whole fight.
      p.stats[1] = p.stats[0] = 100000;
      assertTrue(GameHost.until(() -> spawned(999, 0), 15000), "301 strikes");
      assertTrue(GameHost.until(() -> GameWorld.shellOfActor[8] >= 0
            && GameWorld.actors[GameWorld.shellOfActor[8]].currentAnim == 1, 5000), "2002 comes to its hurting frame");
      // 801 stays in play while the camera shows its place: the player is held at 430 against hits
      boolean[] seen = new boolean[3];
      assertTrue(GameHost.until(() -> {
         // Reset on every poll because hits push the player away from x 430, where the camera
         // shows 801.
         p.posX = 430 << 8;
         seen[0] |= spawned(5, 0);
         seen[1] |= GameWorld.shellOfActor[12] >= 0;
         seen[2] |= spawned(101, 6);
         return seen[0] && seen[1] && seen[2];
      }, 90000), "801's ring and flier, and the flier's shot");
      // A minion that dies while 801 waits after calling its four is taken away, and 801 goes on
      java.lang.reflect.Field cooldown = BossEnemy.class.getDeclaredField("spawnCooldown");
      cooldown.setAccessible(true);
      assertTrue(GameHost.until(() -> {
         p.posX = 430 << 8;
         // A cooldown above 80 marks 801's wait after it has called its minions.
         return cooldown.getInt(null) > 80;
      }, 90000), "801 calls its minions");
      // Zeroing its HP kills minion record 12; five frames give the game time to remove it.
      GameWorld.actors[GameWorld.shellOfActor[12]].stats[0] = 0;
      GameHost.frames(5);
      assertEquals(-1, GameWorld.shellOfActor[12]);
      assertEquals(0, cooldown.getInt(null));

      // He is activated once the camera has scrolled to him; a hit may push the player back
      assertTrue(GameHost.until(() -> {
         // Stands at x 706, facing right, and presses until the dialogue state 15 appears.
         p.posX = 706 << 8;
         p.setFacing(1);
         GameHost.press(-5);
         return GameWorld.state == 15;
      }, 15000), "he talks");
      // Up to ten more presses to page through the talk.
      for (int i = 0; i < 10 && GameWorld.state == 15; i++) {
         GameHost.press(-5);
      }
      assertTrue(GameHost.until(() -> Sound.vars[12] == 1, 2000), "his script sets variable 12");
      Actor riser = GameWorld.actors[GameWorld.shellOfActor[16]];
      assertTrue(GameHost.until(() -> Sound.vars[12] == -1, 5000), "and stops it");
      // y grows downward, so a top under 530 means it rose at least 30 px from 560.
      int top = riser.posY >> 8;
      assertTrue(top < 530, "the riser rose from 560 to " + top);
      assertTrue(GameHost.until(() -> spawned(999, 0), 6000), "its wave");
      assertEquals(top, riser.posY >> 8, "and stays");
      assertTrue(p.state != 4 && GameWorld.state == 4, "the player stands 50 px and more above it");
   }

   // An unnamed actor (made by spawn) of the class, in the action
   private static boolean spawned(int code, int action) {
      // Walks the active list from activeHead through nextActor, stopping at a negative index.
      for (int i = GameWorld.activeHead; i >= 0; i = GameWorld.nextActor[i]) {
         Actor a = GameWorld.actors[i];
         // actorId < 0 marks actors made by spawn rather than scene records.
         if (a.actorId < 0 && ActionScript.classIds[a.typeIndex] == code && a.currentAnim == action) {
            return true;
         }
      }
      return false;
   }

   // Every record of the scene: the player is record 0, and GameWorld builds each record's class
   private static void checkScene(int records) {
      assertEquals(records, ActionScript.actorCount);
      assertEquals(records, GameWorld.shellOfActor.length);
      assertEquals(records, GameWorld.actorTileMask.length);
      assertSame(GameWorld.player, GameWorld.actors[GameWorld.shellOfActor[0]]);
      assertEquals(4, ActionScript.actorData[ActionScript.actorOffsets[0] + 2] & 4, "the player is always active");
      for (int id = 0; id < records; id++) {
         // Read before getOrCreateActor, because an existing actor may have moved; only newly made
         // actors are checked against the record's x.
         boolean created = GameWorld.shellOfActor[id] < 0;
         Actor actor = GameWorld.getOrCreateActor(id);
         int word = ActionScript.actorOffsets[id];
         // Word 0 of a record is the template index, word 8 the starting x, and bit 4 of word 2
         // the always-active flag.
         assertEquals(ActionScript.actorData[word], actor.typeIndex);
         if (created) {
            assertEquals(ActionScript.actorData[word + 8], actor.posX >> 8, "record " + id + " starts at its x");
         }
         int code = ActionScript.classIds[actor.typeIndex];
         seen.add(code);
         Class<?> expected = switch (code) {
            case 3, 7, 8, 9, 204, 213, 300, 701, 705, 721, 722, 726, 727, 1000, 2001, 2003 -> EnemyAi.class;
            case 5, 100, 101, 102, 105, 107, 301, 801, 999, 2002 -> BossEnemy.class;
            case 4, 106, 998 -> NpcActor.class;
            case 60, 61, 62 -> EnemyActor.class;
            // Class codes not listed give a plain Actor, except record 0, which is the player.
            default -> id == 0 ? PlayerScene.class : Actor.class;
         };
         assertEquals(expected, actor.getClass(), "record " + id + ", class " + code);
      }
   }
}
