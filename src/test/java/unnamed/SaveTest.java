/*
 * Plays one long scenario. A started game has its gold, script variable, quest and treasure values
 * changed, and both stores are saved. The test then quits to the menu, resets those values in
 * memory, continues, and checks each one came back. Next it pauses play through hideNotify and
 * checks that only OK resumes. Last, it checks that New game asks first, and that only confirming
 * deletes both the save and the SZWW store. Keys are the raw codes that MenuTest names: −5 OK, −6
 * and −7 the left and right soft keys, −1 Up.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

// A saved game is continued as it was, a new game asks before deleting the save,
// and an interruption pauses play
class SaveTest {
   @Test
   void continueRestoresTheSavedGameAndNewGameAsksBeforeDeletingIt() throws Exception {
      GameHost.startToMainMenu();
      GameHost.press(-5);
      assertTrue(GameHost.waitState(4, 20000), "new game starts play");

      PlayerScene player = GameWorld.player;
      // Values a new game would not have, so only a real restore can reproduce them.
      player.stats[14] = 1234;
      player.stats[19] = 3;
      int x = player.posX;
      int weapon = player.stats[20];
      int items = PlayerScene.inventory.size();
      Sound.vars[20] = 7;
      Quest.all[0].status = 1;
      CraftMenu.itemChecked[2] = true;
      // Both stores are written here, so the end can check that the second one is deleted together
      // with the save that hasSave reports.
      Storage.save("SAII", 1);
      Storage.save("SZWW", 1);

      // Quit through the pause menu's last item and "return to main menu?"
      GameHost.press(-6);
      GameHost.press(-1);
      GameHost.press(-5);
      assertTrue(GameHost.waitState(5, 2000));
      GameHost.press(-5);
      assertTrue(GameHost.waitState(2, 2000));
      assertEquals(1, GameWorld.menuSelection, "the menu selects Continue");

      // Cleared in memory so that only loading can bring them back for the checks below.
      Sound.vars[20] = 0;
      Quest.all[0].status = 0;
      CraftMenu.itemChecked[2] = false;
      GameHost.press(-5);
      GameHost.press(-5);
      assertTrue(GameHost.waitState(4, 20000), "continue loads the saved scene");
      player = GameWorld.player;
      assertEquals(1234, player.stats[14]);
      assertEquals(3, player.stats[19]);
      assertEquals(x, player.posX);
      assertEquals(weapon, player.stats[20]);
      assertEquals(items, PlayerScene.inventory.size());
      assertNotNull(player.quickSlots[1]);
      assertEquals(7, Sound.vars[20]);
      assertEquals(1, Quest.all[0].status);
      assertTrue(CraftMenu.itemChecked[2]);

      // An interruption pauses play until 5/fire
      GameHost.canvas.hideNotify();
      GameHost.press(-6);
      assertEquals(4, GameWorld.state, "keys other than 5/fire do nothing while paused");
      GameHost.press(-5);
      GameHost.press(-6);
      assertEquals(20, GameWorld.state, "play goes on after 5/fire");

      // Back to the menu; New game warns, F2 keeps the save, Return deletes both stores
      GameHost.press(-1);
      GameHost.press(-5);
      assertTrue(GameHost.waitState(5, 2000));
      GameHost.press(-5);
      assertTrue(GameHost.waitState(2, 2000));
      // Up moves from Continue to New game; Return dismisses the warning and keeps the save, then
      // OK reopens it and OK confirms.
      GameHost.press(-1);
      GameHost.press(-5);
      assertTrue(GameWorld.showNewGameConfirm);
      GameHost.press(-7);
      assertTrue(Storage.hasSave());
      GameHost.press(-5);
      GameHost.press(-5);
      assertTrue(GameHost.waitState(4, 20000));
      assertFalse(Storage.hasSave());
      assertFalse(storeExists("SZWW"));
   }

   private static boolean storeExists(String name) {
      // listRecordStores returns null when the MIDlet owns no store, hence the null test in the
      // loop condition.
      String[] names = RecordStore.listRecordStores();
      for (int i = 0; names != null && i < names.length; i++) {
         if (names[i].equals(name)) {
            return true;
         }
      }
      return false;
   }
}
