/*
 * Plays scene 0's scripts by key presses in one game shared by fifteen tests, run in @Order order.
 * Several tests begin on the village head's choice menu, where the previous test left off, and
 * later ones rely on earlier effects. These include the removed trigger of record 22, the
 * requested key hint and the accepted quests, so a test cannot run alone. Helpers place the player
 * beside actor record 3 and wait for boxes to finish opening (CraftMenu.ready) before any key.
 * Private GameWorld, CraftMenu, Hud and PlayerScene fields are read by reflection. Effects show on
 * shared static state (Sound.vars and counts, quests, gold, items) and in pixel counts of
 * offscreen images.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.GameHost.until;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// Script events (and the save point): the village head of scene 0 (record 3) runs script 0,
// which opens every screen a script can open; the doors between scenes 0 and 1
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ScriptTest {
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, LSK = -6, RSK = -7;
   // tables.py: the NPC's menu (choice set 1)
   static final int QUEST = 0, SHOP = 1, EXCHANGE = 2, PARTNER = 3, STORY = 4, SAVE = 5, TIMER = 6, CREDITS = 7, ENDING = 8, WINGS = 9;
   /**
    * Positions hold pixels times 256, as the >> 8 and << 8 conversions throughout show, so GROUND
    * << 8 puts the player on the ground row.
    */
   static final int GROUND = 448;

   @BeforeAll
   static void start() throws Exception {
      GameHost.startToMainMenu();
      newGame();
   }

   static void newGame() throws Exception {
      // Forces the cursor onto New game, because after a quit the menu may select Continue; if a
      // save exists, the warning is confirmed, which deletes it.
      GameWorld.menuSelection = 0;
      GameHost.press(OK);
      if (GameWorld.showNewGameConfirm) {
         GameHost.press(OK);
      }
      assertTrue(GameHost.waitState(4, 15000), "new game leads to play");
      // Play alone is not enough; the player must also be active and in state 0 before moving or
      // talking works.
      assertTrue(until(() -> GameWorld.player.active && GameWorld.player.state == 0, 5000));
   }

   static Object field(String name) throws Exception {
      java.lang.reflect.Field f = GameWorld.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(null);
   }

   static Actor actor(int record) {
      // A negative entry means the record has no actor in the scene now, e.g. record 22 once its
      // trigger has fired.
      return GameWorld.shellOfActor[record] < 0 ? null : GameWorld.actors[GameWorld.shellOfActor[record]];
   }

   // Waits for a dialog or choice box to be open (it opens over four frames) and ready for keys
   static void ready(int state) throws Exception {
      assertTrue(GameHost.waitState(state, 3000), "state " + state);
      GameHost.frames(4);
      assertTrue(until(() -> CraftMenu.ready, 2000));
      GameHost.frames(1);
   }

   // Stands by the village head facing him and presses 5: his greeting
   static void talk() throws Exception {
      PlayerScene p = GameWorld.player;
      // 30 px left of the head, facing right, brings him in reach of OK.
      p.posX = actor(3).posX - (30 << 8);
      p.posY = GROUND << 8;
      p.setFacing(1);
      GameHost.frames(2);
      GameHost.press(OK);
      ready(15);
      // Index 0 is the greeting, the same entry test 1 reads as Sound.texts[0].
      assertEquals(0, GameWorld.dialogTextIndex);
   }

   // From play: the greeting's pages, the narration, "好的", then his menu
   static void menu() throws Exception {
      talk();
      // OK pages through mode 0 text; once the script reaches narration (mode 2) it moves on
      // without keys, so the loop stops there.
      while (GameWorld.state == 15 && GameWorld.dialogMode == 0) {
         GameHost.press(OK);
      }
      ready(18);
      // Choice set 0 is the yes/no question; its first option leads on to the menu, choice set 1.
      assertEquals(0, GameWorld.choiceSetId);
      GameHost.press(OK);
      toMenu();
   }

   static void toMenu() throws Exception {
      // Up to 8 s, since script steps run between the answer and the menu.
      assertTrue(until(() -> GameWorld.state == 18 && GameWorld.choiceSetId == 1, 8000), "the menu");
      ready(18);
   }

   static void pick(int item) throws Exception {
      // Relies on the cursor being at index 0, which the assertion catches if not.
      for (int i = 0; i < item; i++) {
         GameHost.press(DOWN);
      }
      assertEquals(item, GameWorld.choiceIndex);
      GameHost.press(OK);
   }

   // What GameWorld's draw method (the dialog of state 15: drawNameDialog) draws now; the game is
   // paused meanwhile, so nothing else draws
   static Image pausedScreen(String method) throws Exception {
      // The closing OK only resumes play and is not passed to the dialog, which test 1's next-page
      // check depends on.
      GameHost.canvas.hideNotify();
      GameHost.frames(2);
      Image image = Image.createImage(240, 320);
      java.lang.reflect.Method draw = GameWorld.class.getDeclaredMethod(method, javax.microedition.lcdui.Graphics.class);
      draw.setAccessible(true);
      draw.invoke(null, image.getGraphics());
      GameHost.press(OK);
      return image;
   }

   @Test
   @Order(1)
   void talkingOpensTheDialogWithPortraitAndNamePlateItPagesAndColoursAndMode2GoesOnByItself() throws Exception {
      talk();
      assertEquals(0, GameWorld.dialogMode);
      assertSame(actor(3), GameWorld.dialogActor, "the NPC speaks");
      assertEquals(1, actor(3).currentAnim, "his talk tag plays talk action 1");
      assertNotNull(GameWorld.avatarSprite, "his portrait");
      assertEquals(1, field("avatarResId"), "portrait action 0 names image name_1");

      Image page1 = pausedScreen("drawNameDialog");
      // More than 500 pixels near each colour mark the portrait in the lower left and the name
      // plate just above it.
      assertTrue(GameHost.count(page1, 0, 220, 90, 100, 0xE0B090) > 500, "the portrait is drawn");
      assertTrue(GameHost.count(page1, 0, 190, 130, 40, 0xE0C080) > 500, "the name plate is drawn");
      // Style 1 text is red and style 2 green, so page 1 must hold red and no green, and page 2
      // green.
      assertTrue(GameHost.count(page1, 84, 232, 156, 80, 0xFF0000) > 20, "黎明镇 in the colour of style 1");
      assertEquals(0, GameHost.count(page1, 84, 232, 156, 80, 0x00FF00));
      String text = Sound.texts[0];
      // The end index lies past the last character shown; the next page begins there, as
      // dialogStartChar shows after OK.
      int end = (Integer) field("dialogEndChar");
      assertTrue(end < text.length(), "the text is longer than a page");

      GameHost.press(OK);
      assertEquals(15, GameWorld.state, "5 shows the next page");
      assertEquals(end, field("dialogStartChar"));
      Image page2 = pausedScreen("drawNameDialog");
      assertTrue(GameHost.count(page2, 84, 232, 156, 80, 0x00FF00) > 20, "首领 in the colour of style 2");

      while ((Integer) field("dialogEndChar") < text.length()) {
         GameHost.press(OK);
      }
      // This OK closes the greeting; text 1 then runs as narration and opens the choice (state 18)
      // by itself.
      GameHost.press(OK);
      // Mode 2 (narration): no key, and after 19 frames it closes by itself
      assertTrue(until(() -> GameWorld.state == 15 && GameWorld.dialogMode == 2, 2000));
      assertEquals(1, GameWorld.dialogTextIndex);
      assertTrue(GameHost.waitState(18, 3000), "the narration goes on to the choice by itself");
   }

   @Test
   @Order(2)
   void aChoiceMovesWithWrapAndTheScriptBranchesOnTheAnswer() throws Exception {
      ready(18);
      assertEquals(0, GameWorld.choiceSetId);
      assertEquals(2, ((String[]) field("choiceTexts")).length);
      GameHost.press(DOWN);
      assertEquals(1, GameWorld.choiceIndex);
      GameHost.press(DOWN);
      assertEquals(0, GameWorld.choiceIndex, "Down from the last option wraps to the first");
      GameHost.press(UP);
      assertEquals(1, GameWorld.choiceIndex, "Up from the first wraps to the last");

      // "不了": he says goodbye and play goes on
      GameHost.press(OK);
      assertEquals(1, ActionScript.choiceResults[0]);
      ready(15);
      assertEquals("再见，勇士！", GameWorld.dialogText);
      GameHost.press(OK);
      assertTrue(GameHost.waitState(4, 2000));
      assertEquals(null, Sound.current);

      // "好的": his menu of eleven, three shown at a time
      menu();
      // With eleven options three at a time, Up from 0 wraps to 10 and scrolls to 8, so options 8
      // to 10 show; going up, each index i stays within scroll to scroll + 2.
      assertEquals(11, ((String[]) field("choiceTexts")).length);
      GameHost.press(UP);
      assertEquals(10, GameWorld.choiceIndex);
      assertEquals((byte) 8, field("choiceScroll"), "the list shows its last three");
      for (int i = 9; i >= 0; i--) {
         GameHost.press(UP);
         byte scroll = (Byte) field("choiceScroll");
         assertTrue(scroll <= i && i < scroll + 3, "option " + i + " is shown");
      }
      // Ends with the cursor back at 0, which pick expects.
      GameHost.press(UP);
      GameHost.press(DOWN);
      assertEquals(0, GameWorld.choiceIndex);
   }

   @Test
   @Order(3)
   void theQuestBoardAcceptsAndAFinishedQuestIsSubmittedForItsReward() throws Exception {
      pick(QUEST);
      assertTrue(GameHost.waitState(14, 2000), "the quest board");
      assertSame(QuestGroup.groups[0], GameWorld.questGroup);
      assertEquals(2, QuestGroup.groups[0].count);

      // Accept both quests
      for (int q = 0; q < 2; q++) {
         if (q == 1) {
            GameHost.press(DOWN);
         }
         assertEquals(q, GameWorld.questCursor);
         GameHost.press(OK);
         assertTrue(GameWorld.questAskAccept);
         GameHost.press(OK);
         assertTrue(GameWorld.questAccepted);
         assertEquals(1, Quest.all[q].status);
         GameHost.press(OK);
      }
      GameHost.press(RSK);
      toMenu();

      // The boss of scene 1 counts in counter 1 when it dies; then he finishes quest 0, and
      // visiting him finishes quest 1
      Sound.counts[1] = 1;
      pick(QUEST);
      ready(15);
      assertEquals("首领已被击败。去任务板提交任务吧！", GameWorld.dialogText);
      assertEquals(99, Quest.all[0].status);
      GameHost.press(OK);
      ready(15);
      assertEquals(99, Quest.all[1].status);
      GameHost.press(OK);
      assertTrue(GameHost.waitState(14, 2000));

      // Submit quest 1: its text, the reward popup, and closing it gives the reward
      PlayerScene p = GameWorld.player;
      // Snapshots taken before submitting; the rewards apply only when the popup closes, which the
      // gold check before that confirms.
      int gold = p.stats[14];
      int attack = p.stats[4];
      int potions = p.countItems(20 + 1);
      int swords = p.countItems(1);
      GameHost.press(DOWN);
      GameHost.press(OK);
      assertTrue(GameWorld.questSubmitted);
      assertEquals(100, Quest.all[1].status);
      GameHost.press(OK);
      assertTrue(GameWorld.questRewardShown);
      assertEquals("攻击力+5,金钱+200,大红药X2,铁剑X1", GameWorld.getQuestReward(1));
      assertEquals(gold, p.stats[14], "nothing before the popup closes");
      GameHost.press(OK);
      assertFalse(GameWorld.questRewardShown);
      assertEquals(gold + 200, p.stats[14], "gold");
      assertEquals(attack + 5, p.stats[4], "a stat");
      assertEquals(potions + 2, p.countItems(20 + 1), "bag items");
      assertEquals(swords + 1, p.countItems(1), "gear");
      GameHost.press(RSK);
      toMenu();
   }

   @Test
   @Order(4)
   void theShopBuysGearAndBagItemsAndExchangesWithItsMessages() throws Exception {
      PlayerScene p = GameWorld.player;
      // 150 gold affords the 100 sword, leaving 50, but not the 300 one.
      p.stats[14] = 150;
      pick(SHOP);
      assertTrue(GameHost.waitState(20, 2000));
      assertEquals(0, CraftMenu.shopType);
      int gear = PlayerScene.inventory.size();

      // 木剑 (100): bought into the inventory
      GameHost.press(OK);
      GameHost.press(OK);
      assertTrue((Boolean) menuField("showingBuySuccess"), "购买成功");
      assertEquals(50, p.stats[14]);
      assertEquals(gear + 1, PlayerScene.inventory.size());
      GameHost.press(OK);
      GameHost.press(RSK);
      // 铁剑 (300) is too dear
      GameHost.press(DOWN);
      GameHost.press(OK);
      GameHost.press(OK);
      assertTrue((Boolean) menuField("showingNotEnoughGold"), "金钱不足");
      assertEquals(gear + 1, PlayerScene.inventory.size());
      GameHost.press(OK);
      GameHost.press(RSK);

      // Right: the bag-item shop (ten places; the quest's 大红药 take one): eleven 小红药 do not
      // fit, nine do, and one more
      p.stats[14] = 10000;
      GameHost.press(RIGHT);
      assertEquals(1, CraftMenu.shopType);
      assertEquals(1, PlayerScene.bagBar.size());
      GameHost.press(UP);
      assertEquals("小红药", CraftMenu.rightTab.current().getName());
      GameHost.press(OK);
      for (int i = 1; i < 11; i++) {
         GameHost.press(RIGHT);
      }
      GameHost.press(OK);
      assertTrue((Boolean) menuField("showingBagFull"), "背包空间不足");
      GameHost.press(OK);
      int potions = p.countItems(20);
      GameHost.press(LEFT);
      GameHost.press(LEFT);
      GameHost.press(OK);
      assertTrue((Boolean) menuField("showingBuySuccess"));
      // Bought into the free places, so the count grows by the quantity.
      assertEquals(potions + 9, p.countItems(20));
      assertEquals(10000 - 9 * 20, p.stats[14]);
      GameHost.press(OK);
      GameHost.press(RSK);
      GameHost.press(OK);
      GameHost.press(OK);
      GameHost.press(OK);
      assertEquals(potions + 10, p.countItems(20));
      GameHost.press(RSK);
      GameHost.press(RSK);
      toMenu();

      // The exchange: ten 小红药 for 20 gold; twenty more are too few
      pick(EXCHANGE);
      assertTrue(GameHost.waitState(20, 2000));
      assertEquals(2, CraftMenu.shopType);
      int gold = p.stats[14];
      GameHost.press(OK);
      GameHost.press(OK);
      assertTrue((Boolean) menuField("showingExchangeSuccess"), "兑换成功");
      assertEquals(gold + 20, p.stats[14]);
      assertEquals(potions, p.countItems(20));
      GameHost.press(OK);
      GameHost.press(RIGHT);
      GameHost.press(OK);
      assertTrue((Boolean) menuField("showingNotEnoughItem"), "物品不足");
      GameHost.press(OK);
      GameHost.press(RSK);
      GameHost.press(RSK);
      toMenu();
   }

   /**
    * Same reflective read as field(), but on CraftMenu's statics.
    */
   static Object menuField(String name) throws Exception {
      java.lang.reflect.Field f = CraftMenu.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(null);
   }

   @Test
   @Order(5)
   void theCameraPansAndBackAndCutscenesRunWithLetterboxAndTheLeftSoftKeySkips() throws Exception {
      // STORY pans the camera (state 17) right to x 880, then runs cutscene 0 in state 19.
      pick(STORY);
      assertTrue(GameHost.waitState(17, 2000), "the camera pans");
      int x = Camera.targetX;
      assertTrue(until(() -> Camera.targetX > x + 100, 3000), "to the right");
      assertTrue(until(() -> GameWorld.state == 16, 8000));
      assertEquals(880, Camera.cameraX, "to the point of the script");

      // Cutscene 0: the controller leads the camera, the NPC walks after it
      assertTrue(GameHost.waitState(19, 3000), "the cutscene");
      Actor npc = actor(3);
      // bars() is the letterbox height in Hud: 30 when fully in, 0 when gone.
      assertTrue(until(() -> bars() == 30, 2000), "the letterbox bars come in");
      assertTrue(until(() -> npc.posX >> 8 == 280, 5000), "the NPC walks");
      // cutsceneId −1 means no cutscene is running.
      assertTrue(until(() -> GameWorld.state != 19, 5000), "the cutscene ends");
      assertEquals(-1, GameWorld.cutsceneId);
      // Then he walks back on his own (an actor program) while the player waits
      assertTrue(until(() -> npc.eventDriven, 1000));
      assertEquals(4, GameWorld.state);
      assertTrue(until(() -> bars() == 0, 2000), "the bars go");
      toMenu();
      assertEquals(120, npc.posX >> 8);
      assertFalse(npc.eventDriven);

      // Leaving him: play, and the camera back on the player
      GameHost.press(UP);
      GameHost.press(OK);
      ready(15);
      GameHost.press(OK);
      assertTrue(GameHost.waitState(4, 2000));
      PlayerScene p = GameWorld.player;
      assertTrue(until(() -> Math.abs(Camera.cameraX - (p.posX >> 8)) < 10, 3000), "the camera follows the player again");

      // Walking into record 22 (x 840..880) starts cutscene 1 in play, which F1 skips
      p.posX = 820 << 8;
      GameWorld.pressKey(8);
      assertTrue(until(() -> GameWorld.cutsceneId == 1, 3000), "the trigger's cutscene");
      GameWorld.releaseKey(8);
      assertTrue(until(() -> bars() == 30, 2000));
      assertEquals(1, p.cutsceneSlot, "the player takes part");
      // The left soft key clears the cutscene and the player's slot at once, and does not also
      // open the pause menu.
      GameHost.press(LSK);
      assertEquals(-1, GameWorld.cutsceneId, "skipped");
      assertEquals(-1, p.cutsceneSlot);
      GameHost.frames(2);
      assertEquals(4, GameWorld.state, "and no pause menu");
      assertTrue(until(() -> bars() == 0, 2000));
      // The trigger record stays removed once fired; test 6 checks that it survives a trip through
      // the doors.
      assertEquals(-1, GameWorld.shellOfActor[22], "the trigger is gone");
   }

   static int bars() throws Exception {
      java.lang.reflect.Field f = Hud.class.getDeclaredField("cinemaBar");
      f.setAccessible(true);
      return (Integer) f.get(null);
   }

   @Test
   @Order(6)
   void aChosenCompanionFollowsThePlayerThroughTheDoorsToScene1AndBack() throws Exception {
      menu();
      pick(PARTNER);
      // The message holds state 16 until OK; the companion choice (state 20) follows.
      assertTrue(until(() -> GameWorld.showMessage, 2000), "a message box");
      assertEquals("伙伴加入了！", GameWorld.messageText);
      GameHost.frames(3);
      assertEquals(16, GameWorld.state, "it waits for a key");
      GameHost.press(OK);
      assertFalse(GameWorld.showMessage);
      assertTrue(GameHost.waitState(20, 2000), "the companion choice");
      assertEquals(1, Sound.vars[56]);
      assertEquals(1, Sound.vars[57]);
      GameHost.press(RIGHT);
      GameHost.press(RIGHT);
      GameHost.press(OK);
      // The companion chosen for slot 0 is stored in Sound.vars[54].
      assertEquals(1, Sound.vars[54], "slot 0: Right went to 1, then wrapped past the locked 2");
      toMenu();
      GameHost.press(UP);
      GameHost.press(OK);
      ready(15);
      GameHost.press(OK);
      assertTrue(GameHost.waitState(4, 2000));

      Actor companion = actor(6);
      assertTrue(until(() -> companion.hasFlag(0x80000008), 1000), "companion 60 is seen");
      assertFalse(actor(7).hasFlag(0x80000008), "the others are not");
      PlayerScene p = GameWorld.player;
      GameWorld.pressKey(8);
      assertTrue(until(() -> p.posX >> 8 > 400, 8000));
      GameWorld.releaseKey(8);
      // Following 40 px behind means companion − player + 40 is near 0, within 8 px.
      assertTrue(until(() -> Math.abs((companion.posX >> 8) - (p.posX >> 8) + 40) < 8, 5000), "it walks after the player");

      // The door at x 980 leads to scene 1, entry (100, 448)
      p.posX = 950 << 8;
      walkThroughDoor(8);
      assertEquals(1, GameWorld.sceneId);
      assertEquals(100, p.posX >> 8);
      assertEquals(GROUND, p.posY >> 8);
      Actor follower = actor(18);
      assertNotNull(follower);
      // In scene 1 the companion is record 18 and should land near x 60, 40 px behind the entry at
      // x 100.
      assertTrue(until(() -> follower.hasFlag(0x80000008) && follower.onGround && Math.abs((follower.posX >> 8) - 60) < 8, 3000), "the companion came along");
      GameHost.press(RIGHT); // (the key hint after the door, test 14)

      // The door at the left wall leads back, entry (940, 448) facing left
      walkThroughDoor(4);
      assertEquals(0, GameWorld.sceneId);
      assertEquals(940, p.posX >> 8);
      assertEquals(-1, p.getDirection());
      assertTrue(until(() -> actor(6).hasFlag(0x80000008), 1000));
      assertEquals(-1, GameWorld.shellOfActor[22], "the cutscene trigger stays gone");
   }

   @Test
   @Order(7)
   void theSavePointWritesBothStoresAndSaysSo() throws Exception {
      // Starts without a save, so only the save point can make hasSave true.
      assertFalse(Storage.hasSave());
      menu();
      pick(SAVE);
      assertTrue(until(() -> GameWorld.showMessage, 2000));
      assertEquals("游戏已保存。", GameWorld.messageText);
      assertTrue(Storage.hasSave());
      assertTrue(java.util.Arrays.asList(javax.microedition.rms.RecordStore.listRecordStores()).contains("SZWW"));
      GameHost.press(OK);
      toMenu();
   }

   @Test
   @Order(8)
   void theEndingAsksToReturnToTheMainMenu() throws Exception {
      // ENDING opens the confirm state 5; Return there opens the pause menu instead, and a second
      // Return resumes play.
      pick(ENDING);
      assertTrue(GameHost.waitState(5, 2000), "是否返回主菜单?");
      assertEquals(null, Sound.current);
      GameHost.press(RSK);
      assertEquals(20, GameWorld.state, "F2: the pause menu");
      GameHost.press(RSK);
      assertTrue(GameHost.waitState(4, 2000));
      menu();
      pick(ENDING);
      assertTrue(GameHost.waitState(5, 2000));
      GameHost.press(OK);
      assertTrue(GameHost.waitState(2, 2000), "Return: the main menu");
   }

   @Test
   @Order(9)
   void aCountdownRunsOutIntoTheDeathScreen() throws Exception {
      // Test 8 ended on the main menu, so a new game is needed.
      newGame();
      menu();
      pick(TIMER);
      ready(15);
      assertTrue(GameWorld.showPlayTime);
      GameHost.press(OK);
      assertTrue(GameHost.waitState(4, 2000));
      // The countdown starts just under 10 s, so waiting up to 12 s covers it running out into the
      // death screen (state 23).
      int left = GameWorld.playTimeMs;
      assertTrue(left > 9000 && left <= 10000);
      assertTrue(until(() -> GameWorld.playTimeMs < left - 500, 2000), "it counts down in play");
      assertTrue(GameHost.waitState(23, 12000), "and ends in the death screen");
      assertFalse(GameWorld.showPlayTime);
      GameHost.press(OK);
      assertTrue(GameHost.waitState(2, 2000));
   }

   @Test
   @Order(10)
   void theCreditsTypeTheStoryAndReturnToTheMenu() throws Exception {
      newGame();
      menu();
      pick(CREDITS);
      ready(15);
      assertEquals(1, GameWorld.dialogMode, "a plain box");
      GameHost.press(OK);
      // The credits (state 6) type the story row by row through creditsRow, then return to the
      // main menu within 30 s.
      assertTrue(GameHost.waitState(6, 2000), "the credits");
      assertTrue(until(() -> (Integer) field("creditsRow") > 1, 8000), "typing the story line by line");
      assertTrue(GameHost.waitState(2, 30000), "then the main menu");
   }

   @Test
   @Order(11)
   void thePhoneInterruptingTheGamePausesPlayAndTheCountdownUntil5() throws Exception {
      newGame();
      menu();
      pick(TIMER);
      ready(15);
      GameHost.press(OK);
      assertTrue(GameHost.waitState(4, 2000));
      // The window minimised: MicroEmulator calls pauseApp, as a phone does on a call
      org.microemu.MIDletBridge.getMIDletAccess(game.CMIDlet.instance).pauseApp();
      GameHost.frames(2);
      int left = GameWorld.playTimeMs;
      Thread.sleep(1000);
      // While paused the countdown stays unchanged over a real second.
      assertEquals(left, GameWorld.playTimeMs, "the countdown waits");
      assertEquals(true, field("paused"), "游戏已暂停");
      // startApp alone leaves the game paused; only OK unpauses, and the countdown then resumes.
      org.microemu.MIDletBridge.getMIDletAccess(game.CMIDlet.instance).startApp();
      GameHost.frames(3);
      assertEquals(true, field("paused"), "back: still paused");
      GameHost.press(OK);
      assertEquals(false, field("paused"), "5 goes on");
      assertTrue(until(() -> GameWorld.playTimeMs < left - 300, 2000), "and so does the countdown");
   }

   @Test
   @Order(12)
   void talkingToTheVillageHeadDuringTheCountdownStopsIt() throws Exception {
      // Runs right after test 11 with the countdown live: talking now shows a different text, read
      // through dialogTextIndex, and stops the timer.
      PlayerScene p = GameWorld.player;
      p.posX = actor(3).posX - (30 << 8);
      p.setFacing(1);
      GameHost.frames(2);
      GameHost.press(OK);
      ready(15);
      assertEquals("好险！我把倒计时停住了。", Sound.texts[GameWorld.dialogTextIndex]);
      GameHost.press(OK);
      assertTrue(GameHost.waitState(4, 2000));
      int left = GameWorld.playTimeMs;
      Thread.sleep(1000);
      assertEquals(left, GameWorld.playTimeMs, "stopped");
      assertEquals(4, GameWorld.state);
   }

   @Test
   @Order(13)
   void theCutscenesJumpBackToTheStartRedrawsTheGround() throws Exception {
      menu();
      pick(STORY);
      // Above 700 means the pan reached the right end, and below 16 that the view jumped back; one
      // frame later TileRenderer.buffer holds the redrawn ground.
      assertTrue(until(() -> GameWorld.state == 16 && Camera.targetX > 700, 10000), "the camera at the right end");
      assertTrue(until(() -> GameWorld.state == 19 && Camera.targetX < 16, 5000), "the cutscene's view jumps to the start");
      GameHost.frames(1);
      // maps.py: the pit's deadly floor (x 640..704, rows 30-31) is red; the start has none, the
      // buffer holds rows 30-31 at y 128..159
      assertEquals(0, GameHost.count(TileRenderer.buffer, 0, 128, 256, 32, 0xC02020), "no pit at the start");
      // More than 4000 of the 256 × 32 = 8192 pixels near 0x805020 show the start's ground, not
      // the pit's.
      assertTrue(GameHost.count(TileRenderer.buffer, 0, 128, 256, 32, 0x805020) > 4000, "earth");
      assertTrue(until(() -> GameWorld.state == 18 && GameWorld.choiceSetId == 1, 15000), "back to his menu");
      ready(18);
      GameHost.press(UP);
      GameHost.press(OK);
      ready(15);
      GameHost.press(OK);
      assertTrue(GameHost.waitState(4, 2000));
   }

   @Test
   @Order(14)
   void afterADoorTheKeyHintHoldsEveryKeyButRight() throws Exception {
      // The village head's greeting (test 11) asked for the hint
      PlayerScene p = GameWorld.player;
      // The same door as test 6, from the same spot.
      p.posX = 950 << 8;
      walkThroughDoor(8);
      assertEquals(1, GameWorld.sceneId);
      GameHost.frames(2);
      assertEquals(true, hintShown(), "the hint icon");
      // Drawn while paused: more than 1000 pixels near 0x803030 in the top-left 60×40 show the HUD
      // frame beside the hint.
      Image image = pausedScreen("drawActors");
      assertTrue(GameHost.count(image, 0, 0, 60, 40, 0x803030) > 1000, "the HUD's status frame is drawn with the hint");
      int x = p.posX;
      // OK and Left are swallowed while the hint is up, so x is unchanged and the hint stays; only
      // Right ends it.
      GameHost.press(-5);
      GameHost.press(LEFT);
      assertEquals(x, p.posX, "other keys are swallowed");
      assertEquals(true, hintShown());
      GameHost.press(RIGHT);
      assertEquals(false, hintShown(), "right ends the hint");
      assertEquals(36, Sound.vars[11], "step 6 done");
      GameWorld.pressKey(8);
      assertTrue(until(() -> p.posX > x + (20 << 8), 2000), "and play goes on");
      GameWorld.releaseKey(8);
   }

   // Walks (game key bit) into a door: the next scene loads and play goes on there
   static void walkThroughDoor(int key) throws Exception {
      // The key is held until the scene starts loading (state 3), then released before play (state
      // 4) resumes, which may take up to 15 s.
      GameWorld.pressKey(key);
      assertTrue(GameHost.waitState(3, 5000), "the door loads a scene");
      GameWorld.releaseKey(key);
      assertTrue(GameHost.waitState(4, 15000));
   }

   static Object hintShown() throws Exception {
      // Returned as Object, so assertEquals(true, …) compares a boxed Boolean.
      java.lang.reflect.Field f = PlayerScene.class.getDeclaredField("hudActive");
      f.setAccessible(true);
      return f.get(null);
   }

   @Test
   @Order(15)
   void theVillageHeadsWingsUnlockFlight() throws Exception {
      // Back through the door at the left wall of scene 1
      walkThroughDoor(4);
      menu();
      pick(WINGS);
      assertTrue(until(() -> GameWorld.showMessage, 2000));
      assertEquals("送你一对天使之翼，按#键就能飞。", GameWorld.messageText);
      GameHost.press(OK);
      PlayerScene p = GameWorld.player;
      // After the message the player switches to state 19 and rises more than 8 px above GROUND;
      // holding key bit 1 lifts him another 40 px.
      assertTrue(until(() -> p.state == 19, 2000), "he takes off");
      assertTrue(until(() -> p.posY >> 8 < GROUND - 8, 2000), "off the ground");
      int y = p.posY;
      GameWorld.pressKey(1);
      assertTrue(until(() -> p.posY < y - (40 << 8), 2000), "up flies up");
      GameWorld.releaseKey(1);
      assertTrue(PlayerScene.flightUnlocked);
      assertTrue(CraftMenu.itemChecked[2], "the angel wings are among the treasures");
   }
}
