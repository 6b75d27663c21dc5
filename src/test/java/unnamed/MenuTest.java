/*
 * Drives the pause menu, the character menu and the quest log through real key presses in one
 * shared game. The @BeforeAll starts a new game once, and the tests run in @Order order. Each test
 * except the last leaves play (state 4) for the next; the last ends on the main menu.
 * GameHost.press waits out frames, so each assertion sees the state after the key was handled.
 * Private CraftMenu fields are read by reflection to learn the drawn mode and message, and
 * screen() renders the menu offscreen for pixel counting.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// The pause menu, the character menu (status, inventory, forge, skills), the quest log
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MenuTest {
   /**
    * Negative values are the device's direction and soft keys as the canvas receives them, and 42
    * is the character code of '*'.
    */
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, LSK = -6, RSK = -7, STAR = 42;
   /**
    * Cached once; every test reads and changes the player through this one object.
    */
   static PlayerScene player;

   @BeforeAll
   static void newGame() throws Exception {
      // From the main menu, OK on the first item starts the game, and loading may take up to 10 s.
      GameHost.startToMainMenu();
      GameHost.press(OK);
      assertTrue(GameHost.waitState(4, 10000), "new game leads to play");
      player = GameWorld.player;
   }

   // The CraftMenu mode on top of its stack (the one drawn)
   static int mode() throws Exception {
      // Reads the top entry of the int stack: 14 is the tab strip, and a tab number is the tab
      // entered (tab 4 excepted, see test 1).
      return ((int[]) field("modeStack"))[(Integer) field("modeStackTop")];
   }

   /**
    * Works only for static fields, since the instance passed to get is null; a misspelt name
    * throws NoSuchFieldException and fails the test.
    */
   static Object field(String name) throws Exception {
      java.lang.reflect.Field f = CraftMenu.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(null);
   }

   static boolean showing(String flag) throws Exception {
      return (Boolean) field(flag);
   }

   // From play: the character menu's tab, opened with Return
   static void openTab(int tab) throws Exception {
      // Relies on the strip opening at tab 0, which the assertion after the loop checks: tab 2
      // takes two Rights.
      GameHost.press(RSK);
      assertEquals(14, mode());
      for (int i = 0; i < tab; i++) {
         GameHost.press(RIGHT);
      }
      assertEquals(tab, CraftMenu.selectedTab);
      GameHost.press(OK);
      assertEquals(tab, mode());
   }

   // Back to play from a tab: back to the tabs, then out
   static void closeTab() throws Exception {
      // The first Return leaves the tab for the strip, the second leaves the menu, and play may
      // take some frames to come back.
      GameHost.press(RSK);
      assertEquals(14, mode());
      GameHost.press(RSK);
      assertTrue(GameHost.waitState(4, 1000));
   }

   // The menu as it is drawn now, in a picture of the screen
   static Image screen() {
      // 240x320 matches the device size GameHost starts with, so the menu's coordinates apply
      // unchanged.
      Image image = Image.createImage(240, 320);
      CraftMenu.render(image.getGraphics());
      return image;
   }

   @Test
   @Order(1)
   void characterMenuShowsEveryTabAndOpensIt() throws Exception {
      GameHost.press(RSK);
      assertEquals(20, GameWorld.state);
      assertEquals(14, mode());
      // Five Rights from tab 0 give 1, 2, 3, 4, then 0 again, hence tab % 5.
      for (int tab = 1; tab <= 5; tab++) {
         GameHost.press(RIGHT);
         assertEquals(tab % 5, CraftMenu.selectedTab, "right visits every tab, with wrap");
      }
      GameHost.press(LEFT);
      assertEquals(4, CraftMenu.selectedTab);
      GameHost.press(OK);
      assertEquals(14, mode(), "the quest tab is a preview only");
      // From tab 4, two Rights wrap through 0 to tab 1, the inventory, whose preview is drawn
      // while the strip is still on top.
      GameHost.press(RIGHT);
      GameHost.press(RIGHT);
      // the inventory preview shows the player's two pieces of gear on their tiles
      Image image = screen();
      // count sums the absolute red, green and blue differences and counts pixels under 48, so any
      // pixel near 0x60E060 in each 36x36 gear tile passes.
      assertTrue(GameHost.count(image, 30, 50, 36, 36, 0x60E060) > 0);
      assertTrue(GameHost.count(image, 78, 50, 36, 36, 0x60E060) > 0);
      GameHost.press(OK);
      assertEquals(1, mode());
      closeTab();
   }

   @Test
   @Order(2)
   void statusShowsTheNumbersAndTheUnlockedTreasures() throws Exception {
      // The menu takes up the request on a later frame, hence the wait before itemChecked[1] is
      // read.
      Sound.vars[8] = 2;
      GameHost.frames(2);
      assertTrue(CraftMenu.itemChecked[1], "the script's request unlocks the second treasure");
      openTab(0);
      // the attack, in as many 7 px digits as it has, from x 114 on the row at y 84
      Image image = screen();
      // Worked example: an attack of 25 has two digits, so the last digit lights x 126 (114 + 14 −
      // 2) and x 129, just past it, stays dark.
      int digits = MathUtil.digitCount(player.stats[4]);
      assertEquals(1, GameHost.count(image, 114 + 7 * digits - 2, 86, 1, 1, 0xF0F0F0));
      assertEquals(0, GameHost.count(image, 114 + 7 * digits + 1, 86, 1, 1, 0xF0F0F0));
      // the four treasures' places from x 30, 50 px apart; the description below them
      assertEquals(0, GameHost.count(image, 30, 190, 30, 30, 0x60E060), "the first is locked");
      assertTrue(GameHost.count(image, 80, 190, 30, 30, 0x60E060) > 0, "the second is unlocked");
      assertEquals(0, GameHost.count(image, 20, 232, 200, 50, 0x00FF00), "a locked treasure has no description");
      GameHost.press(RIGHT);
      assertTrue(GameHost.count(screen(), 20, 232, 200, 50, 0x00FF00) > 0, "the unlocked one has");
      closeTab();
   }

   @Test
   @Order(3)
   void inventoryEquipsBreaksDownAndUses() throws Exception {
      GameItem staff = GameItem.create(0, 5);
      player.addToInventory(staff);
      GameItem spare = GameItem.create(0, 1);
      player.addToInventory(spare);
      player.addToBackpack(GameItem.create(1, 0));
      player.addToBackpack(GameItem.create(1, 4));
      openTab(1);
      // gear in slot order, drawn from the end: the spare sword first, then the staff
      assertEquals(spare, CraftMenu.leftTab.current());
      GameHost.press(RIGHT);
      assertEquals(staff, CraftMenu.leftTab.current());
      // Two OKs equip the selected staff, and equipping puts the staff's slot into stats[20].
      GameHost.press(OK);
      GameHost.press(OK);
      assertTrue(player.isEquipped(staff), "equip");
      assertEquals(staff.getSlot(), player.stats[20]);
      GameHost.press(OK);
      assertTrue(GameHost.count(screen(), 100, 130, 80, 20, 0x00FF00) > 0, "(已装备)");
      GameHost.press(RSK);

      GameHost.press(LEFT);
      assertEquals(spare, CraftMenu.leftTab.current());
      // Breaking down may give a stone of id 25 or 26 or nothing, so both ids are summed and
      // exactly one of the two result flags must be set.
      int stones = player.countItems(25) + player.countItems(26);
      GameHost.press(OK);
      GameHost.press(RIGHT);
      GameHost.press(OK);
      assertFalse(PlayerScene.inventory.contains(spare), "broken down");
      boolean stone = showing("showingDecomposeResult");
      assertTrue(stone != showing("showingDecomposeFail"));
      assertEquals(stones + (stone ? 1 : 0), player.countItems(25) + player.countItems(26));
      GameHost.press(OK);
      assertFalse(showing("showingDecomposeResult") || showing("showingDecomposeFail"), "a key closes the message");

      // the backpack: the potion, then the soul
      GameHost.press(DOWN);
      // subMode 2 means the backpack list has focus.
      assertEquals(2, field("subMode"), "down leads to the backpack");
      ItemList bag = CraftMenu.rightTab;
      // Both loops depend on the setup having put items with ids 0 and 4 into the backpack;
      // without them the cursor would cycle forever.
      while (bag.current().getId() != 0) {
         GameHost.press(RIGHT);
      }
      // HP is dropped to 10 first, so a heal shows as a rise above it.
      player.stats[0] = 10;
      GameHost.press(OK);
      GameHost.press(OK);
      assertTrue(player.stats[0] > 10, "the potion restores HP");
      while (bag.current().getId() != 4) {
         GameHost.press(LEFT);
      }
      GameHost.press(OK);
      GameHost.press(OK);
      assertTrue(showing("showingNoUse"), "该物品不可在此界面使用！");
      GameHost.press(OK);
      GameHost.press(RSK);
      closeTab();
   }

   @Test
   @Order(4)
   void forgeUpgradesWithStonesWhileTheyLast() throws Exception {
      GameItem sword = player.getEquippedWeapon();
      openTab(2);
      assertEquals(sword, CraftMenu.equipList[CraftMenu.listIndex]);
      // Each call drops one item, until no id 25 is left and the forge reports missing material.
      while (player.countItems(25) > 0) {
         player.discardItem(0x1005, 1);
      }
      GameHost.press(OK);
      assertTrue(showing("showingNoMaterial"), "材料不够");
      GameHost.press(OK);
      for (int i = 0; i < 40; i++) {
         player.addToBackpack(GameItem.create(1, 5));
      }
      boolean won = false, lost = false;
      // Upgrades until both a success and a failure have been seen; each try costs one stone,
      // whatever the outcome.
      while (!(won && lost)) {
         int level = sword.getLevel(), attack = sword.stats[4], stones = player.countItems(25);
         GameHost.press(OK);
         assertEquals(stones - 1, player.countItems(25), "a stone is used either way");
         if (showing("showingUpgradeResult")) {
            won = true;
            assertEquals(level + 1, sword.getLevel());
            assertTrue(sword.stats[4] > attack);
            assertTrue(player.isEquipped(sword));
         } else {
            lost = true;
            assertTrue(showing("showingUpgradeFailure"));
            assertEquals(level, sword.getLevel());
         }
         GameHost.press(OK);
      }
      sword.setLevel((short) 10);
      GameHost.press(OK);
      assertTrue(showing("showingFullMsg"), "装备等级已满");
      GameHost.press(OK);
      closeTab();
   }

   @Test
   @Order(5)
   void skillPointsRaiseASkill() throws Exception {
      player.stats[36] = 0;
      openTab(3);
      GameItem skill = CraftMenu.leftTab.current();
      GameHost.press(OK);
      assertTrue(showing("showingNoSkillPoint"), "没有技能点了");
      GameHost.press(OK);
      // Each OK spends one point until the level-up shows, so 20 − data[4] remain; e.g. data[4] =
      // 3 leaves 17.
      player.stats[36] = 20;
      while (!showing("showingLevelUp")) {
         GameHost.press(OK);
      }
      assertEquals(20 - skill.data[4], player.stats[36], "a point for each practice");
      // The raised skill replaces quick slot 1, with the id that potionInfo lists at index 2 for
      // the old one.
      GameItem next = CraftMenu.player.quickSlots[1];
      assertNotSame(skill, next);
      assertEquals(GameData.potionInfo[skill.getId()][2], next.getId(), "the next level");
      GameHost.press(OK);
      assertEquals(next, CraftMenu.leftTab.current());

      // A create(2, 19) skill has no next level, so trying to raise it gives the maximum-level
      // message.
      player.quickSlots[1] = GameItem.create(2, 19);
      GameHost.press(RSK);
      GameHost.press(OK);
      GameHost.press(OK);
      assertTrue(showing("showingMaxSkill"), "技能已达最高等级");
      GameHost.press(OK);
      closeTab();
   }

   // With nothing worn and nothing carried, the forge and the inventory still go back
   @Test
   @Order(6)
   void emptyForgeAndInventoryGoBack() throws Exception {
      // With stats[20] and [21] both −1 nothing is worn, so the forge list is empty, yet Right and
      // Return must still reach the strip.
      player.stats[20] = player.stats[21] = -1;
      openTab(2);
      GameHost.press(RIGHT);
      GameHost.press(RSK);
      assertEquals(14, mode(), "the forge");
      // With both lists cleared, Left from tab 2 and OK still enter the inventory (mode 1).
      PlayerScene.inventory.clear();
      PlayerScene.bagBar.clear();
      GameHost.press(LEFT);
      GameHost.press(OK);
      assertEquals(1, mode());
      closeTab();
   }

   @Test
   @Order(7)
   void starShowsTheMainQuest() throws Exception {
      // Status 1 makes the log title carry the 未完成 suffix checked below.
      Quest.all[0].status = 1;
      GameHost.press(STAR);
      assertEquals(20, GameWorld.state);
      assertEquals(4, mode());
      String[] lines = (String[]) field("detailLines");
      assertEquals(Quest.all[0].title + "(未完成)", lines[0]);
      assertEquals(Quest.all[0].description, lines[1]);
      assertTrue(GameHost.count(screen(), 20, 60, 200, 20, 0xF3E79A) > 0, "the title is drawn");
      GameHost.press(RSK);
      assertTrue(GameHost.waitState(4, 1000));
   }

   @Test
   @Order(8)
   void pauseMenuResumesHelpsSetsAndQuits() throws Exception {
      GameHost.press(LSK);
      assertEquals(6, mode());
      GameHost.press(OK);
      assertTrue(GameHost.waitState(4, 1000), "resume");
      // Pause items 1 to 3 lead to states 9, 21 and 5 in turn; the menu reopens at index 0, so
      // item k takes k Downs.
      int[] states = {9, 21, 5};
      for (int item = 1; item <= 3; item++) {
         GameHost.press(LSK);
         assertEquals(0, CraftMenu.menuIndex);
         for (int i = 0; i < item; i++) {
            GameHost.press(DOWN);
         }
         GameHost.press(OK);
         assertTrue(GameHost.waitState(states[item - 1], 1000));
         GameHost.press(RSK);
         assertTrue(GameHost.waitState(20, 1000), "back to the pause menu");
         assertEquals(6, mode());
         GameHost.press(RSK);
         assertTrue(GameHost.waitState(4, 1000));
      }
      GameHost.press(LSK);
      // Up from index 0 wraps to the last item, whose confirmation then leads to the main menu, so
      // this class ends off play.
      GameHost.press(UP);
      GameHost.press(OK);
      assertTrue(GameHost.waitState(5, 1000), "是否返回主菜单?");
      GameHost.press(OK);
      assertTrue(GameHost.waitState(2, 2000), "the main menu");
   }
}
