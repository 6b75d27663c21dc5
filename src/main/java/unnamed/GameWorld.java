/*
 * Runs the game as one full-screen canvas: a thread repaints about every 50 ms, and paint
 * dispatches on state to an update routine and then a draw routine, skipping the draw if the
 * update switched state. changeState calls the old state's leave routine and the new state's enter
 * routine, which load and drop that screen's images. A scene load steps loadSceneStep to 100 on a
 * background thread while the loading screen counts frames, then updateSceneTransition builds the
 * actors by loadMode. Actors live in 80 shells on active and free lists that updateActorVisibility
 * refreshes from the camera each frame.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import game.CMIDlet;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameWorld extends FullCanvas implements Runnable {
   /**
    * Created once by resetActorShells and kept across scenes; each scene setup places it back into
    * shell 0 of actors.
    */
   public static PlayerScene player;
   // Stores the current main state (menu/story/battle) for the game
   public static int state;
   /**
    * Set by changeState to the state being left; back and cancel keys on the help, about, volume
    * and exit screens return to it, and enterMainMenu reads it to pick the default entry.
    */
   public static int prevState;
   /**
    * The Graphics of the latest paint call; enterDialogScene reads its font height to size the
    * choice box, so that state can only be entered after at least one paint.
    */
   public static Graphics g;
   public static DirectGraphics dg;
   public static boolean pendingFlag = false;
   /**
    * Zeroed on every state change; the splash screen counts frames in it to time its two images.
    */
   public static int frameCounter;
   public static Config config = Config.getInstance();
   public static ActionScript actionScript = ActionScript.getInstance();
   /**
    * Built at load step 15 from the scene's Level; updateScene and drawActors use it on every
    * frame of a scene.
    */
   public static TileRenderer mapRenderer;
   // Resource IDs and toggle flags loaded from bin/80.bin
   public static int configLength;
   /**
    * One signed byte per entry from the config file; entries 0 and 1 decide whether the two splash
    * images load, and entry 2 turns on the intro screens.
    */
   public static int[] configValues;
   public static boolean introEnabled;
   public static String configPath = "/bin/80.bin";
   private static String aboutText = null;
   /**
    * Set when the canvas is hidden; while it is true, paint draws only the pause screen until key
    * mask 16384 is pressed.
    */
   private static boolean paused = false;
   /**
    * Countdown shown in the top-right corner while showPlayTime is set; drawGameWorld takes 50 off
    * per drawn frame unless timeStopped, and a negative value switches to state 23.
    */
   public static int playTimeMs = 0;
   public static boolean showPlayTime = false;
   public static boolean timeStopped = false;

   /**
    * The splash image shown this frame, chosen by updateSplash from the two images below.
    */
   private static Image splashImage;
   private static Image splashSpImage;
   private static Image splashCpImage;

   /**
    * Three groups of menu buttons that exist only while the main menu is up; createMenuButtons
    * fills them and leaveMainMenu drops them.
    */
   public static MenuButton[] rightButtons = null;
   public static MenuButton[] leftButtons = null;
   public static MenuButton[] cornerButtons = null;
   private static Image coverImage;

   /**
    * Order matches the cases of handleMenuAction and the actions of the menu animation, which
    * updateMainMenu sets to menuSelection.
    */
   public static String[] mainMenuItems = new String[]{"新游戏", "继续游戏", "设置", "更多游戏", "帮助", "关于", "退出"};

   /**
    * Order matches the cases 0 to 3 in updateSettingsScreen.
    */
   public static final String[] pauseMenuItems = new String[]{"继续游戏", "游戏帮助", "游戏设置", "退出游戏"};

   /**
    * Shared by the main menu and the in-game settings menu; selectNextMenuItem wraps it within the
    * item count.
    */
   public static int menuSelection;

   /**
    * This and the two flags below put a modal dialog over the main menu; handleMenuAction checks
    * them in order and menu navigation stops while any is set.
    */
   public static boolean showNoSaveDialog;

   public static String noSaveText = "没 有 存 档。";

   public static boolean showNewGameConfirm;

   public static String newGameWarning = "新游戏将删除存档!";

   public static boolean showContinueConfirm;

   public static String continuePrompt = "继续游戏?";

   /**
    * Written by the loader thread through loadSceneStep and read by the paint thread; the scene is
    * ready once it reaches 100.
    */
   private static int loadStep;

   /**
    * Grows by one per loading frame up to 100, so the loading screen shows for at least 100 frames
    * even when loading finishes sooner.
    */
   private static int loadProgress;

   /**
    * Camera pan speed in fixed point with 8 fraction bits: 1280 >> 8 gives 5 pixels per frame.
    */
   public static int cameraSpeed = 1280;

   /**
    * Per-frame pan deltas in the same fixed point, computed by computeCameraTarget.
    */
   public static int moveStepX;

   public static int moveStepY;

   /**
    * Pan target in fixed point that computeCameraTarget aims at and stepCamera snaps to.
    */
   public static int toX;

   public static int toY;

   /**
    * Current pan position in fixed point, starting at the centre of the view.
    */
   public static int cameraX;

   public static int cameraY;

   /**
    * Frames left in the pan; stepCamera snaps to the target when it reaches zero.
    */
   public static int cameraSteps;

   /**
    * Chosen before a scene load: 0 from a new game, 1 from continuing a save, 2 from enterSceneAt;
    * updateSceneTransition branches on it.
    */
   public static byte loadMode;

   /**
    * Actor id that enterGameScene creates first, with force.
    */
   private static int spawnActorId = 0;

   /**
    * Number of dots drawn after the loading text, cycling 1, 2, 3, 4, 0.
    */
   private static int dotIndex;

   /**
    * One of these is picked at random for each loading screen.
    */
   private static final String[] tips = new String[]{"提示：&按*键可以查看任务。", "提示：&游戏中7、9键是技能键。", "提示：&关掉音乐可以更加流畅", "提示：&游戏中主角的体力值是随时间增长的。", "提示：&技能可以加点，等级越高的技能，伤害就越高。", "提示：&技能威力巨大，但释放需消耗体力值。"};

   private static int tipIndex = 0;

   private static short[] tipRect = new short[]{60, 70, 120, 160};

   /**
    * Line buffer shared by the help, about and credits screens; each enter routine rebuilds it
    * wrapped at 210 pixels.
    */
   public static String[] textLines;

   public static Image backImage;

   public static Image okImage;

   /**
    * Recomputed by the draw routines, so the paging keys use the count from the previous frame.
    */
   private static int pageCount;

   public static int pageIndex = 0;

   /**
    * Top-left of the settings window; menuY also places the item text.
    */
   private static int menuX;

   private static int menuY;

   private static Image musicBgImage;

   private static Image musicBarImage;

   private static Image musicMuteImage;

   /**
    * Kept between 0 and 100 in steps of 10 by updateVolumeScreen; savedVolume holds the value on
    * entry so cancel can put it back.
    */
   public static int volume = 0;

   public static int savedVolume;

   /**
    * Selects the dialog box layout in enterNameDialog and drawNameDialog; mode 2 also advances the
    * text on its own.
    */
   public static short dialogMode;

   /**
    * Script actor id looked up with Sound.findActor so tags can play talk actions on it.
    */
   public static short dialogId;

   /**
    * 0 draws the portrait on the left; 1 mirrors it to the right.
    */
   public static short portraitSide;

   public static int portraitIndex;

   /**
    * Index into Sound.texts and Sound.textSigns.
    */
   public static short dialogTextIndex;

   public static Actor dialogActor;

   public static String dialogText;

   /**
    * Format tags as triples of character index, kind and argument, read by drawDialogText.
    */
   private static short[] dialogSigns;

   private static int dialogTextColor;

   /**
    * Color in use when the last draw ended; the next page starts with it, so a color tag carries
    * over a page break.
    */
   private static int savedColor;

   /**
    * The slice of text drawn this frame; the draw lowers dialogEndChar to where the box runs out
    * of lines, and the confirm key then moves dialogStartChar there.
    */
   private static int dialogStartChar;

   private static int dialogEndChar;

   /**
    * Five ints like the other rect arrays here: element 0 is not read by the drawing code,
    * elements 1 to 4 are x, y, width and height.
    */
   private static int[] dialogBoxRect;

   private static int[] dialogChoiceRect;

   /**
    * Frames since the last confirm in dialog mode 2.
    */
   private static int blinkTimer;

   public static int lastZoneId;

   /**
    * Selected option in the choice menu; -1 blocks the confirm in updateChoiceScene.
    */
   public static int choiceIndex;

   private static String[] choiceTexts;

   private static String choicePrompt;

   /**
    * Selects the prompt, tags and options of the choice menu and the slot of
    * ActionScript.choiceResults that receives the answer.
    */
   public static byte choiceSetId;

   private static short[] choiceSigns;

   /**
    * Rows shown at once, 2 or 3; choiceCount is the option total and choiceScroll the first option
    * shown.
    */
   private static byte choiceVisible;

   private static byte choiceCount;

   private static byte choiceScroll;

   /**
    * Portrait animation for the current speech; showAvatarDialog builds it only while it is null,
    * and leaveNameDialog releases it.
    */
   public static Animation avatarSprite;

   private static boolean avatarVisible;

   /**
    * 15 slots filled from index 1 (name_1 to name_14), index 0 stays null; indexed by avatarResId.
    */
   private static Image[] nameImages;

   /**
    * Frame id of the portrait, used to choose a name image; -1 when there is none.
    */
   private static int avatarResId;

   public static String pauseTitle;

   public static String pauseHint;

   /**
    * While set, mapped key presses and releases are ignored; the intro still gets presses.
    */
   public static boolean keyLocked;

   /**
    * Once false, paint does nothing and run leaves its loop and exits the app.
    */
   public static boolean running;

   /**
    * Animation ids of the scene being loaded, filled at load step 25 and loaded at step 59.
    */
   private static int[] animData;

   /**
    * Animation ids of the previous scene, unloaded at load step 1.
    */
   private static int[] animTableData;

   /**
    * -1 means there is no earlier scene, so load step 1 has no animations to unload.
    */
   public static int prevSceneId;

   public static int sceneId;

   // 活动链表：已创建、在当前场景可见的角色
   public static int[] nextActor;
   /**
    * Links of the active and free lists; a shell is on exactly one of them, and -1 ends a list.
    */
   public static int[] prevActor;
   /**
    * First shell of the active list, -1 when no actor is active.
    */
   public static int activeHead;
   // 未使用链表：未创建/ 在当前场景不可见角色会被回收到此链表
   public static int freeHead;
   // Draw order list, sorted by depth
   public static int[] drawNext;
   /**
    * Shell that an actor loop visits next, saved before calling into the current actor so removing
    * that actor does not break the walk; drawSortedActors reuses it as its cursor.
    */
   public static int iterNext;
   /**
    * Maps a script actor id to its shell, or -1 while that actor is not active.
    */
   public static short[] shellOfActor;
   /**
    * Per actor, the tile mask of its data bounds, built in enterGameScene and tested against the
    * camera's mask.
    */
   public static long[] actorTileMask;
   /**
    * The 80 shells; shell 0 holds the player after resetActorShells.
    */
   public static Actor[] actors;
   /**
    * Class used when createActor gets a negative id; initActorClass resets it to -1 after one use.
    */
   public static int pendingClassId;
   /**
    * Makes the next updateView redraw the whole view; cleared after each update.
    */
   public static boolean forceRedraw;
   /**
    * Running cutscene or -1; cutsceneStep stays -1 until stepCutscene starts it.
    */
   public static int cutsceneId;
   public static int cutsceneStep;
   public static int cutsceneTick;
   /**
    * Actor id whose shell endCutscene deactivates.
    */
   public static int cutsceneFocusId;
   public static Actor cutsceneActor;
   /**
    * Player position and direction for loadMode 2, set by enterSceneAt.
    */
   public static int enterX;
   public static int enterY;
   private static int enterArg;
   private static boolean enterBool;
   /**
    * Keys are decimal strings of packActorKey; values are the int arrays built by saveSceneActors.
    */
   public static Hashtable savedStates;

   /**
    * The border image and three transformed copies made in loadSceneImages.
    */
   public static Image[] borderImages;
   public static Image[] numberImages;
   public static Image okButtonImage;
   public static Image noButtonImage;
   public static Image mainUiImage;

   /**
    * 1-based index into QuestGroup.groups.
    */
   public static int questGroupIndex;
   public static QuestGroup questGroup;
   /**
    * First quest row shown; questCursor is the row 0 to 2 within the three shown.
    */
   public static int questScroll;
   public static int questCursor;
   /**
    * These flags pick which prompt or popup the quest screen shows; updateQuestScreen checks them
    * in a fixed order.
    */
   public static boolean questAskAccept;
   public static int questAcceptChoice;
   public static boolean questAlreadyAccepted;
   public static boolean questAlreadyDone;
   public static boolean questAccepted;
   public static boolean questSubmitted;
   public static boolean questRewardShown;
   public static int[] questMessageRect;
   public static int[] questDetailRect;
   public static int[] questListRect;
   /**
    * Vertical offset of the scrolling quest detail text, starting at the box height so the text
    * enters from below.
    */
   public static int questTextY;
   public static String acceptQuestText;

   private static Font messageFont;
   /**
    * Message box drawn by paint over everything; no state updates run until any key closes it.
    */
   public static boolean showMessage;
   public static String messageText;

   private static String storyText;
   private static int creditsTick;
   private static int creditsLine;
   private static int creditsRow;
   private static int creditsChar;
   private static boolean creditsDone;

   // Entry point: reads config, sets up UI/data, loads intro or menu state
   public GameWorld() {
      // Config must be read first, since introEnabled and configValues are used below and by the
      // splash screen.
      this.loadConfig();
      this.setFullScreenMode(true);
      actionScript.init();
      Sound.init();
      actionScript.loadData();
      actionScript.loadText();
      new UiLayout();
      GameData.load();
      SoftKeys.playing = false;
      SoftKeys.load("/bin/so", (byte)8);
      // With the intro enabled the game starts on the main menu behind intro screen 3; otherwise
      // it starts on the splash screen.
      if (introEnabled) {
         Intro.init(CMIDlet.instance);
         Intro.open((short)3);
         changeState(2);
      } else {
         changeState(0);
      }

      // The frame loop starts last, after the first state is set, so the first paint has a state
      // to draw.
      new Thread(this).start();
   }

   // Reads the config flags and the about text from the resource file
   public final void loadConfig() {
      // Layout read: a count byte, that many value bytes, a line count byte, then that many UTF
      // strings, each followed by '&'.
      DataInputStream resourceAsStream = new DataInputStream(this.getClass().getResourceAsStream(configPath));

      try {
         configLength = resourceAsStream.readByte();
         configValues = new int[configLength];

         for(int i = 0; i < configLength; ++i) {
            configValues[i] = resourceAsStream.readByte();
         }

         // Files must hold at least three config values, because indexes 0..2 are read here and in
         // loadSplashImages.
         if (configValues[2] == 1) {
            introEnabled = true;
         }

         byte lineCount = resourceAsStream.readByte();
         StringBuffer aboutBuffer = new StringBuffer("关于&");

         for(int i = 0; i < lineCount; ++i) {
            aboutBuffer.append(resourceAsStream.readUTF());
            aboutBuffer.append("&");
         }

         resourceAsStream.close();
         aboutText = aboutBuffer.toString();
      } catch (Exception e) {
         // Any read error, including a missing resource, ends the application.
         exitGame();
         System.out.println("非法操作->>" + e.getMessage());
      }
   }

   // Swaps screen state, loading/unloading assets and layout presets
   public static final void changeState(int nextState) {
      // prevState becomes the state being left, so going back with changeState(prevState) swaps
      // the two; calling it with the current state runs both its leave and enter routine.
      prevState = state;
      frameCounter = 0;
      // States without a leave routine keep whatever their enter routine loaded.
      switch(prevState) {
      case 0 -> unloadSplashImages();
      case 2 -> leaveMainMenu();
      case 3 -> leaveLoadingScreen();
      case 6 -> leaveCredits();
      case 7 -> leaveSettingsScreen();
      case 10 -> leaveAboutScreen();
      case 14 -> leaveQuestScreen();
      case 15 -> leaveNameDialog();
      case 16 -> leaveGameState();
      case 18 -> resetInput();
      case 20 -> unloadImages();
      case 21 -> leaveMusicScreen();
      default -> { }
      }

      state = nextState;
      // States not listed here have no enter routine; state 1 does its work directly in paint.
      switch(state) {
      case 0 -> loadSplashImages();
      case 2 -> enterMainMenu();
      case 3 -> enterLoadingScreen();
      case 4 -> enterPlainScreen();
      case 6 -> enterCreditsData();
      case 7 -> enterSettingsScreen();
      case 9 -> enterHelpScreen();
      case 10 -> enterAboutScreen();
      case 14 -> enterQuestScreen();
      case 15 -> enterNameDialog();
      case 16 -> enterGameState();
      case 17 -> computeCameraTarget();
      case 18 -> enterDialogScene();
      case 20 -> loadButtonImages();
      case 21 -> enterMusicScreen();
      default -> { }
      }

      // Re-enabled after every switch, whatever the two states are.
      TileRenderer.drawEnabled = true;
   }

   /**
    * A config value of 1 loads the image; anything else leaves it null so updateSplash skips it.
    */
   private static void loadSplashImages() {
      frameCounter = 0;
      if (configValues[0] == 1) {
         splashSpImage = MathUtil.loadImage("sp");
      } else {
         splashSpImage = null;
      }

      if (configValues[1] == 1) {
         splashCpImage = MathUtil.loadImage("cp");
      } else {
         splashCpImage = null;
      }

   }

   private static void unloadSplashImages() {
      splashCpImage = null;
      splashSpImage = null;
      splashImage = null;
   }

   /**
    * Worked timing with both images: frames 1 to 19 show sp, 20 to 39 show cp, and frame 40
    * switches to the volume screen (state 21). With neither image the first frame switches.
    */
   private static void updateSplash() {
      ++frameCounter;
      if (splashSpImage != null && frameCounter < 20) {
         if (splashSpImage != splashImage) {
            splashImage = splashSpImage;
         }

      } else if (splashCpImage != null && frameCounter < 40) {
         if (splashCpImage != splashImage) {
            splashImage = splashCpImage;
         }

      } else {
         changeState(21);
      }
   }

   /**
    * White background with the image centred; anchor 3 is HCENTER | VCENTER.
    */
   private static void drawSplash(Graphics graphics) {
      fillScreen(graphics, 16777215);
      if (splashImage != null) {
         graphics.drawImage(splashImage, 120, 160, 3);
      }

   }

   /**
    * State 1 lasts one frame: it clears the game variables and loads scene 0 with loadMode 0.
    */
   private static void beginNewGame() {
      resetGameVars();
      loadMode = 0;
      setCurrentScene(0);
   }

   /**
    * Each group's buttons share one rect array.
    */
   private static void createMenuButtons() {
      short[] rightRect = new short[]{188, 45, 50, 60};
      short[] leftRect = new short[]{0, 176, 62, 100};
      short[] cornerRect = new short[]{176, 244, 64, 56};
      rightButtons = new MenuButton[3];
      leftButtons = new MenuButton[6];
      cornerButtons = new MenuButton[5];

      for(int i = 0; i < 3; ++i) {
         rightButtons[i] = new MenuButton(rightRect);
      }

      for(int i = 0; i < 6; ++i) {
         leftButtons[i] = new MenuButton(leftRect);
      }

      for(int i = 0; i < 5; ++i) {
         cornerButtons[i] = new MenuButton(cornerRect);
      }

   }

   private static void clearMenuButtons() {
      rightButtons = null;
      leftButtons = null;
      cornerButtons = null;
   }

   /**
    * Requires createMenuButtons to have run; the arrays are null outside the main menu.
    */
   private static void drawMenuButtons(Graphics graphics) {
      for(int i = 0; i < rightButtons.length; ++i) {
         rightButtons[i].paint(graphics);
      }

      for(int i = 0; i < leftButtons.length; ++i) {
         leftButtons[i].paint(graphics);
      }

      for(int i = 0; i < cornerButtons.length; ++i) {
         cornerButtons[i].paint(graphics);
      }

   }

   /**
    * The entry is reset only when arriving from the volume, credits or ending screen, and then
    * moves to continue when the SAII store loads; returning from help or about keeps the old
    * entry.
    */
   private static void enterMainMenu() {
      coverImage = MathUtil.loadImage("fengmian");
      if (prevState == 21 || prevState == 6 || prevState == 5) {
         menuSelection = 0;
      }

      if (Storage.load("SAII", 1) && (prevState == 21 || prevState == 6 || prevState == 5)) {
         menuSelection = 1;
      }

      // Loaded once and kept across visits; only its action is reset here.
      if (UiLayout.menuSprite == null) {
         ResourceLoader.loadAnimations("uires.bin", new int[]{3}, UiLayout.animations, UiLayout.images);
         UiLayout.menuSprite = new Animation(UiLayout.animations[3], 0, 0, 0);
      }

      UiLayout.menuSprite.setAction(0);
      updateSoftKeys();
      createMenuButtons();
   }

   private static void leaveMainMenu() {
      coverImage = null;
      clearMenuButtons();
   }

   /**
    * Navigation stops while a dialog is open, but handleMenuAction runs on every frame so the
    * dialog still gets its keys.
    */
   private static void updateMainMenu() {
      // 更新主菜单
      if (!showNewGameConfirm && !showNoSaveDialog && !showContinueConfirm) {
         selectNextMenuItem(mainMenuItems.length);
      }

      handleMenuAction(menuSelection);
      if (UiLayout.menuSprite != null) {
         // Each menu entry has an animation action of the same index.
         if (UiLayout.menuSprite.action != menuSelection) {
            UiLayout.menuSprite.setAction(menuSelection);
         }

      }
   }

   private static void drawMainMenu(Graphics graphics) {
      // 绘制主菜单
      fillScreen(graphics, 0);
      if (coverImage != null) {
         // The cover is scaled to the full 240 by 320 screen on every frame it is drawn.
         graphics.drawImage(MathUtil.scaleImage(coverImage, 240, 320), 120, 160, 3);
      }

      // useImages chooses the image set the UI animation is painted from.
      ResourceLoader.useImages(UiLayout.images);
      UiLayout.menuSprite.setPosition(120, 160);
      UiLayout.menuSprite.paint(graphics);
      UiLayout.menuSprite.advance();
      // Dialogs are drawn after the animation so they appear on top.
      if (showNoSaveDialog) {
         MathUtil.showMessage(graphics, noSaveText, null, "取消", 8729094, 0);
      }

      if (showNewGameConfirm) {
         MathUtil.showMessage(graphics, newGameWarning, "确定", "取消", 13686171, 0);
      }

      if (showContinueConfirm) {
         MathUtil.showMessage(graphics, continuePrompt, "确定", "取消", 13686171, 0);
      }

      drawMenuButtons(graphics);
   }

   /**
    * Mask 5 moves back and returns true; mask 10 moves forward and returns false. Both wrap: with
    * 7 items, back from 0 gives 6 and forward from 6 gives 0.
    */
   public static final boolean selectNextMenuItem(int itemCount) {
      if (Input.isPressed(5)) {
         menuSelection = menuSelection == 0 ? itemCount - 1 : --menuSelection;
         return true;
      } else {
         if (Input.isPressed(10)) {
            menuSelection = menuSelection == itemCount - 1 ? 0 : ++menuSelection;
         }

         return false;
      }
   }

   /**
    * Open dialogs are handled first in a fixed order, each returning before the menu entry is
    * read; a menu entry acts only on mask 20480, and mask 8192 closes a confirm dialog.
    */
   public static final void handleMenuAction(int selection) {
      if (showNoSaveDialog) {
         if (Input.anyPressed()) {
            showNoSaveDialog = false;
         }

      } else {
         if (showNewGameConfirm) {
            // An exception from deleting a store is ignored, so the new game starts either way.
            if (Input.isPressed(20480)) {
               try {
                  RecordStore.deleteRecordStore("SAII");
                  RecordStore.deleteRecordStore("SZWW");
               } catch (RecordStoreException ignored) {
                  ;
               }

               resetGameVars();
               loadMode = 0;
               // State 1 then runs beginNewGame on the next frame.
               changeState(1);
               showNewGameConfirm = false;
               Input.clear();
               return;
            }

            if (Input.isPressed(8192)) {
               showNewGameConfirm = false;
               Input.clear();
            }

            return;
         }

         if (showContinueConfirm) {
            if (Input.isPressed(20480)) {
               // The scene loaded is whatever sceneId holds after Storage.load returns.
               Storage.load("SZWW", 1);
               loadMode = 1;
               setCurrentScene(sceneId);
               showContinueConfirm = false;
               Input.clear();
               return;
            }

            if (Input.isPressed(8192)) {
               showContinueConfirm = false;
               Input.clear();
            }

            return;
         }

         if (!Input.isPressed(20480)) {
            return;
         }

         switch(selection) {
         case 0 -> {
            if (!isAlwaysTrue()) {
               return;
            }

            // An existing save needs confirmation first, because confirming deletes it.
            if (Storage.hasSave()) {
               showNewGameConfirm = true;
               return;
            }

            resetGameVars();
            loadMode = 0;
            changeState(1);
            return;
         }

         case 1 -> {
            // Loading SAII doubles as the test for a save.
            if (Storage.load("SAII", 1)) {
               showContinueConfirm = true;
               return;
            }

            showNoSaveDialog = true;
            return;
         }

         case 2 -> {
            changeState(21);
            return;
         }

         // Without the intro this entry does nothing.
         case 3 -> {
            if (introEnabled) {
               Intro.open((short)6);
               return;
            }
         }

         case 4 -> {
            changeState(9);
            return;
         }

         case 5 -> {
            changeState(10);
            return;
         }

         case 6 -> {
            // Without the intro, exit asks for confirmation in state 8; with it, intro screen 7
            // opens.
            if (!introEnabled) {
               changeState(8);
               return;
            }

            Intro.open((short)7);
         }

         default -> { }
         }

      }
   }

   /**
    * Mask 20480 confirms: coming from the settings menu (state 7) first unloads the scene, then
    * running = false ends the frame loop, which exits the app. Mask 8192 goes back.
    */
   private static void updateExitConfirm() {
      if (Input.isPressed(20480)) {
         if (prevState == 7) {
            unloadScene(true);
         }

         running = false;
      } else if (Input.isPressed(8192)) {
         changeState(prevState);
      }

   }

   private static void drawExitConfirm(Graphics graphics) {
      fillScreen(graphics, 0);
      String str = "是否退出游戏?";
      MathUtil.drawString(graphics, str, 120, 160, 33, 16777215, -1);
      graphics.drawString("确定", 0, 302, 0);
      // The right label is right-aligned by its char count times Fonts.charWidth.
      graphics.drawString("返回", 240 - "返回".length() * Fonts.charWidth, 302, 0);
   }

   /**
    * Calls advanceLoadStep until loadStep reaches 100, alongside the paint thread; only steps 1,
    * 15, 25, 59 and 80 do work, the rest only count.
    */
   private static void startLoadingThread() {
      (new Thread() {
         public final void run() {
            try {
               while(GameWorld.getLoadStep() < 100) {
                  GameWorld.advanceLoadStep();
               }
            } catch (Exception e) {
               // An exception is printed and ends the thread.
               e.printStackTrace();
            }

         }
      }).start();
   }

   /**
    * Turns the camera's top-left into the view centre in fixed point: + binds tighter than <<, so
    * this is (targetX + 120) << 8.
    */
   private static void computeCameraTarget() {
      cameraX = Camera.targetX + 120 << 8;
      cameraY = Camera.targetY + 160 << 8;
      // Direction from the current centre to toX/toY; the steps below are its cosine and sine
      // scaled by cameraSpeed.
      int dir = MathUtil.angleTo(toX - cameraX, toY - cameraY);
      moveStepX = MathUtil.cos(cameraSpeed, dir);
      moveStepY = MathUtil.sin(cameraSpeed, dir);
      // A non-positive speed is replaced before it becomes the divisor below.
      if (cameraSpeed <= 0) {
         cameraSpeed = 1280;
      }

      // Steps = distance in pixels divided by pixels per step. Example: a 100-pixel pan at speed
      // 1280 (5 pixels) takes 20 frames.
      cameraSteps = MathUtil.distance(Math.abs(cameraX - toX) >> 8, Math.abs(cameraY - toY) >> 8) / (cameraSpeed >> 8);
   }

   /**
    * Each frame moves the centre by one step and runs the scene; at zero steps the horizontal
    * position snaps to toX, converted back from fixed point, Camera.cameraY is passed on as it
    * stands, and play resumes in state 16.
    */
   private void stepCamera() {
      if (cameraSteps == 0) {
         Camera.cameraX = toX >> 8;
         Camera.targetX = (toX >> 8) - 120;
         Camera.setCameraPosition(Camera.cameraX, Camera.cameraY);
         changeState(16);
      } else {
         --cameraSteps;
         cameraX += moveStepX;
         cameraY += moveStepY;
         Camera.setCameraPosition(cameraX >> 8, cameraY >> 8);
         // In state 17 updateScene calls Camera.updateCamera(false), while actors still run their
         // AI and movement.
         updateScene();
      }
   }

   private void drawCamera(Graphics graphics) {
      drawGameWorld(graphics);
   }

   /**
    * Rebuilds the actor pool for a freshly loaded scene; it reads actor data and the map size, so
    * it must follow the loader's steps.
    */
   public static final void enterGameScene() {
      // Shells are replaced before the lists are rebuilt, because resetActorList writes listState
      // on each shell.
      resetActorShells();
      resetActorList();

      // Every script actor starts inactive with a tile mask from its data bounds, which
      // updateActorVisibility then tests.
      for(int i = 0; i < ActionScript.actorCount; ++i) {
         shellOfActor[i] = -1;
         readActorBounds(i, Actor.tmpBounds);
         actorTileMask[i] = computeTileMask(Actor.tmpBounds);
      }

      Actor.spawnCount = 0;
      Camera.boundsEnabled = false;
      Hud.reset();
      // The free list starts at shell 0, which holds the player, so this first creation lands
      // there; initActorClass replaces the player object only for the class ids it lists.
      createActor(spawnActorId, true);
      player.onActivated();
      Sound.busy = false;
      player.followCamera();
      Camera.updateCamera(false);
      Sound.scriptCount = 0;
      Sound.eventCount = 0;
      forceRedraw = true;
      Hud.flashTimer = 0;
      Hud.flashIndex = 0;
      Input.clear();
      // forceRedraw is true here, so the whole view is drawn.
      mapRenderer.updateView(Camera.targetX, Camera.targetY, forceRedraw);
      System.gc();
      CraftMenu.player = player;
      updateActorVisibility();
      updateSoftKeys();
   }

   /**
    * Called once by the loading screen when both counters reach 100, to place the player and
    * actors according to loadMode.
    */
   public static final void updateSceneTransition() {
      switch(loadMode) {
      // New game: plain play state (4), fresh scene, then the player's start setup.
      case 0 -> {
         changeState(4);
         enterGameScene();
         player.startNewGame();
      }
      // Continue: the player takes the saved player's state and position, then saved actor state
      // for this scene is applied.
      case 1 -> {
         Dialogs.reset();
         enterGameScene();
         player.copyStateFrom(Storage.savedPlayer);
         player.posX = Storage.savedPlayer.posX;
         player.posY = Storage.savedPlayer.posY;
         player.followCamera();
         Camera.updateCamera(false);
         // Restoring needs the actors active, so it follows enterGameScene and the camera update.
         restoreActorState(sceneId);
         changeState(4);
         // Every EnemyActor is placed at the player position minus 10240 in x and 20480 in y,
         // which is 40 and 80 pixels at 8 fraction bits.
         if (EnemyActor.followPlayer == 1) {
            Actor companion = null;

            for(int index = activeHead; index >= 0; index = nextActor[index]) {
               companion = actors[index];
               if (companion instanceof EnemyActor) {
                  companion.posX = player.posX - 10240;
                  companion.posY = player.posY - 20480;
               }
            }
         }
      }
      // Scene change: the player appears at the entry point, visibility is refreshed for the new
      // position, and saved actor state is applied; enterBool picks state 16 over state 4.
      case 2 -> {
         Dialogs.reset();
         enterGameScene();
         player.setPosition(enterX, enterY);
         player.setFacing(player.toDirection(enterArg));
         player.changeState(0, -1, true);
         updateActorVisibility();
         restoreActorState(sceneId);
         player.followCamera();
         Camera.updateCamera(false);
         if (enterBool) {
            changeState(16);
         } else {
            changeState(4);
         }

         // With var 54 positive, vars 56 to 58 choose which of classes 60, 61 and 62 are placed
         // beside the player.
         if (Sound.vars[54] > 0) {
            Actor companion = null;

            for(int index = activeHead; index >= 0; index = nextActor[index]) {
               companion = actors[index];
               if (companion instanceof EnemyActor) {
                  if (Sound.vars[56] == 1 && ActionScript.classIds[companion.typeIndex] == 60) {
                     companion.posX = player.posX - 10240;
                     companion.posY = player.posY - 20480;
                  } else if (Sound.vars[57] == 1 && ActionScript.classIds[companion.typeIndex] == 61) {
                     companion.posX = player.posX - 10240;
                     companion.posY = player.posY - 20480;
                  } else if (Sound.vars[58] == 1 && ActionScript.classIds[companion.typeIndex] == 62) {
                     companion.posX = player.posX - 10240;
                     companion.posY = player.posY - 20480;
                  }
               }
            }
         }
      }
      default -> { }
      }

      // Vars of type 2 are cleared after every load, whatever the mode.
      for(int i = 0; i < Sound.vars.length; ++i) {
         if (Sound.varTypes[i] == 2) {
            Sound.vars[i] = 0;
         }
      }

      Input.clear();
      Camera.updateCamera(false);
      Hud.setMode((byte)0);
   }

   /**
    * Loads the shared scene images before the loader thread starts, and resets both counters so
    * each load starts from zero.
    */
   private static void enterLoadingScreen() {
      loadSceneImages();
      loadStep = 0;
      loadProgress = 0;
      tipIndex = MathUtil.randRange(0, tips.length - 1);
      startLoadingThread();
      dotIndex = 0;
   }

   private static void leaveLoadingScreen() {
      textLines = null;
      dotIndex = 0;
      Hud.clearEffects();
      Hud.clearWindows();
   }

   /**
    * The transition waits for both the loader (loadStep) and the minimum display time
    * (loadProgress); progress is zeroed before it so it fires once.
    */
   private static void updateLoadingTick() {
      if (++dotIndex > 4) {
         dotIndex = 0;
      }

      ++loadProgress;
      loadProgress = Math.min(100, loadProgress);
      if (loadProgress >= 100 && loadStep >= 100) {
         loadProgress = 0;
         updateSceneTransition();
      }

   }

   /**
    * Draws a random tip, the loading text with up to four dots 3 pixels apart, and a 146-pixel
    * bar.
    */
   private static void drawLoadingScreen(Graphics graphics) {
      fillScreen(graphics, 0);
      MathUtil.drawTextInRect(graphics, tips[tipIndex], 1, tipRect, 17, 5893631, 4325631);
      String loadingText = "加载中";
      String dotText = ".";
      MathUtil.drawString(graphics, loadingText, 240 - loadingText.length() * Fonts.charWidth - 30, 295, 20, 16764672, 9262607);

      for(int x = 0; x < dotIndex; ++x) {
         MathUtil.drawString(graphics, dotText, 210 + 3 * x, 295, 20, 16764672, 9262607);
      }

      graphics.setColor(8105471);
      graphics.setColor(16749761);
      graphics.fillRect(47, 220, 146, 10);
      graphics.setColor(0);
      // Paints the unfilled part black over the full bar. At progress 50 the black part starts at
      // x 120 with width 73, and at 100 its width is 0.
      graphics.fillRect(47 + 146 * loadProgress / 100, 220, 146 - 146 * loadProgress / 100, 10);
      UiLayout.drawAnim(UiLayout.loadingAnim, graphics, 2, 0, 120, 220, false);
   }

   private static void drawLoadingScreenAlt(Graphics graphics) {
      drawLoadingScreen(graphics);
   }

   /**
    * Help text is wrapped at 210 pixels and shown 10 lines per page.
    */
   public static final void enterHelpScreen() {
      textLines = null;
      pageIndex = 0;
      textLines = MathUtil.splitLines(Fonts.helpText, Fonts.defaultFont, 210);
      backImage = MathUtil.loadImage("back");
   }

   /**
    * Back returns to the state that opened help; paging uses the pageCount of the last draw and
    * stops at the first and last page.
    */
   public static final void updateHelpPaging() {
      if (Input.isPressed(8192)) {
         changeState(prevState);
         Input.clear();
      }

      if (Input.isPressed(8)) {
         if (pageIndex < pageCount - 1) {
            ++pageIndex;
         }
      } else if (Input.isPressed(4) && pageIndex > 0) {
         --pageIndex;
      }

   }

   public static final void drawHelpScreen(Graphics graphics) {
      fillScreen(graphics, 0);
      drawHelpPage(graphics);
      graphics.drawImage(backImage, 240 - backImage.getWidth() + 6, 320 - backImage.getHeight() + 6, 3);
   }

   /**
    * Pages hold 10 lines: 23 lines give (23 - 1) / 10 + 1 = 3 pages. An out-of-range index wraps,
    * e.g. index 3 of 3 pages becomes 0.
    */
   private static void drawHelpPage(Graphics graphics) {
      MathUtil.drawString(graphics, "帮助", 120, 10, 17, 16777215, 255);
      pageCount = (textLines.length - 1) / 10 + 1;
      if (pageIndex >= pageCount || pageIndex < 0) {
         pageIndex = (pageIndex + pageCount) % pageCount;
      }

      int startIdx = pageIndex * 10;

      // Line y is 50 + (lineHeight + 3) * line; the last page may hold fewer than 10 lines.
      for(int line = 0; line < 10 && startIdx + line < textLines.length; ++line) {
         MathUtil.drawString(graphics, textLines[startIdx + line], 20, 50 + (Fonts.lineHeight + 3) * line, 20, 16764023, -1);
      }

      // Arrows show only where a further page exists in that direction.
      if (pageIndex != 0) {
         MathUtil.drawString(graphics, "<<", 105, 295, 17, 8729094, -1);
      }

      if (pageIndex != pageCount - 1) {
         MathUtil.drawString(graphics, ">>", 135, 295, 17, 8729094, -1);
      }

   }

   /**
    * Same paging as help, over the about text read by loadConfig.
    */
   public static final void enterAboutScreen() {
      textLines = null;
      pageIndex = 0;
      textLines = MathUtil.splitLines(aboutText, Fonts.defaultFont, 210);
      backImage = MathUtil.loadImage("back");
   }

   public static final void leaveAboutScreen() {
      textLines = null;
      backImage = null;
   }

   public static final void updateAboutPaging() {
      frameCounter += 2;

      if (Input.isPressed(8192)) {
         changeState(prevState);
         Input.clear();
      }

      if (Input.isPressed(8)) {
         if (pageIndex < pageCount - 1) {
            ++pageIndex;
         }
      } else if (Input.isPressed(4) && pageIndex > 0) {
         --pageIndex;
      }

   }

   public static final void drawAboutScreen(Graphics graphics) {
      fillScreen(graphics, 0);
      MathUtil.drawString(graphics, "关于", 120, 10, 17, 16777215, 255);
      pageCount = (textLines.length - 1) / 10 + 1;
      if (pageIndex >= pageCount || pageIndex < 0) {
         pageIndex = (pageIndex + pageCount) % pageCount;
      }

      int startIdx = pageIndex * 10;

      for(int line = 0; line < 10 && startIdx + line < textLines.length; ++line) {
         MathUtil.drawString(graphics, textLines[startIdx + line], 20, 50 + (Fonts.lineHeight + 3) * line, 20, 16764023, -1);
      }

      if (pageIndex != 0) {
         MathUtil.drawString(graphics, "<<", 105, 295, 17, 8729094, -1);
      }

      if (pageIndex != pageCount - 1) {
         MathUtil.drawString(graphics, ">>", 135, 295, 17, 8729094, -1);
      }

      graphics.drawImage(backImage, 240 - backImage.getWidth(), 320 - backImage.getHeight(), 3);
   }

   /**
    * The in-game pause menu, centred vertically for four items. Example with lineHeight 16: each
    * row is 21, so menuY = (320 - 84 - 20) / 2 = 108 and the window is 94 high.
    */
   public static final void enterSettingsScreen() {
      menuSelection = 0;
      SoftKeys.stop();
      menuX = 60;
      menuY = (320 - pauseMenuItems.length * (Fonts.lineHeight + 5) - 20) / 2;
      Hud.mainWindow = Hud.openWindow(menuX, menuY, 120, pauseMenuItems.length * (Fonts.lineHeight + 5) + 10, 1, -1879048192, 3);
   }

   public static final void leaveSettingsScreen() {
      Hud.removeWindow(Hud.mainWindow);
   }

   /**
    * Resume goes back to the earlier state when it was 4 or 16, else to 4; quit unloads everything
    * and goes to the main menu; mask 8192 resumes in state 4.
    */
   public static final void updateSettingsScreen() {
      selectNextMenuItem(pauseMenuItems.length);
      if (Input.isPressed(20480)) {
         switch(menuSelection) {
         case -102 -> {
            CraftMenu.setPhase((byte)0);
            changeState(20);
            CraftMenu.selectedTab = 0;
            Input.clear();
         }

         case 0 -> {
            if (prevState != 4 && prevState != 16) {
               changeState(4);
            } else {
               changeState(prevState);
            }
         }

         case 1 -> changeState(9);
         case 2 -> changeState(21);
         case 3 -> {
            unloadScene(true);
            changeState(2);
         }
         default -> { }
         }

      } else {
         if (Input.isPressed(8192)) {
            changeState(4);
         }

      }
   }

   /**
    * The world keeps drawing beneath; item text is added only once the HUD reports its windows
    * ready.
    */
   public static final void drawSettingsScreen(Graphics graphics) {
      drawGameWorld(graphics);
      graphics.setClip(0, 0, 240, 320);
      if (!Hud.windowsReady) {
         return;
      }

      for(int i = 0; i < pauseMenuItems.length; ++i) {
         int itemColor;
         if (menuSelection == i) {
            itemColor = 16711692;
         } else {
            itemColor = 16764672;
         }

         MathUtil.drawString(graphics, pauseMenuItems[i], 120, menuY + 6 + (Fonts.lineHeight + 5) * i, 17, itemColor, 9262607);
      }

   }

   /**
    * Any key returns to the main menu and resets the HUD effects.
    */
   private static void updateDeathScreen() {
      if (Input.anyPressed()) {
         changeState(2);
         Hud.resetEffects();
      }

   }

   private static void drawDeathScreen(Graphics graphics) {
      fillScreen(graphics, 0);
      MathUtil.drawString(graphics, "你已经死亡。", 120, 160, 33, 16764672, 9262607);
      MathUtil.drawString(graphics, "任意键继续", 120, 290, 33, 16764672, 9262607);
   }

   /**
    * Saved settings are loaded from SFIG when present, else the volume starts at 0; savedVolume
    * keeps the entry value for cancel.
    */
   private static void enterMusicScreen() {
      if (Storage.hasSettings()) {
         Storage.load("SFIG", 1);
      } else {
         volume = 0;
      }

      musicBgImage = MathUtil.loadImage("music1");
      musicBarImage = MathUtil.loadImage("music2");
      musicMuteImage = MathUtil.loadImage("music3");
      okImage = MathUtil.loadImage("ok");
      backImage = MathUtil.loadImage("back");
      savedVolume = volume;
   }

   private static void leaveMusicScreen() {
      musicBgImage = null;
      musicBarImage = null;
      musicMuteImage = null;
      okImage = null;
      backImage = null;
   }

   /**
    * Masks 4 and 8 change the volume by 10 within 0 to 100; confirm saves to SFIG and cancel
    * restores savedVolume. Both return to prevState, except after the splash (state 0) they go to
    * the main menu.
    */
   private static void updateVolumeScreen() {
      if (Input.isPressed(4)) {
         volume -= 10;
         if (volume < 0) {
            volume = 0;
         }

         updateSoftKeys();
         Input.clear();
      } else if (Input.isPressed(8)) {
         volume += 10;
         if (volume > 100) {
            volume = 100;
         }

         updateSoftKeys();
         Input.clear();
      } else if (Input.isPressed(20480)) {
         Storage.save("SFIG", 1);
         updateSoftKeys();
         if (prevState != 0) {
            changeState(prevState);
         } else {
            changeState(2);
         }
      } else if (Input.isPressed(8192)) {
         volume = savedVolume;
         updateSoftKeys();
         if (prevState != 0) {
            changeState(prevState);
         } else {
            changeState(2);
         }
      }

   }

   private static void drawVolumeScreen(Graphics graphics) {
      fillScreen(graphics, 1515055);
      graphics.drawImage(musicBgImage, 120, 160, 3);
      // Draws the bar's left part in proportion to volume: at 30 with a 150-pixel image, 45
      // pixels.
      graphics.drawRegion(musicBarImage, 0, 0, volume * musicBarImage.getWidth() / 100, musicBarImage.getHeight(), 0, 120, 142, 0);
      if (volume == 0) {
         graphics.drawImage(musicMuteImage, 64, 160, 3);
      }

      graphics.drawImage(okImage, okImage.getWidth() - 10, 320 - okImage.getHeight() + 5, 3);
      graphics.drawImage(backImage, 240 - backImage.getWidth() + 5, 320 - backImage.getHeight() + 5, 3);
   }

   /**
    * Plain play state: input is unblocked and the scene image set selected.
    */
   private static void enterPlainScreen() {
      PlayerScene.inputBlocked = false;
      ResourceLoader.useImages(ActionScript.images);
      Dialogs.reset();
   }

   /**
    * The cutscene flag is taken before updateScene, which may end the cutscene, and
    * checkCutsceneSkip uses that earlier value. PlayerScene.inTown unloads the scene and switches
    * to state 23.
    */
   private static void updateTalkStep() {
      boolean inCutscene = cutsceneId >= 0;
      updateScene();
      if (PlayerScene.inTown) {
         player.setAnim(0);
         PlayerScene.inTown = false;
         unloadScene(true);
         changeState(23);
         Input.clear();
      } else {
         checkCutsceneSkip(inCutscene);
      }

   }

   /**
    * Masks 4096 and 8192 open CraftMenu modes 6 and 14 while player stat 0 is positive; a cutscene
    * skip in updateTalkStep clears input first, so that press does not also open a menu.
    */
   private static void updateTalkScreen() {
      updateTalkStep();
      if (Input.isPressed(4096) && player.stats[0] > 0) {
         changeState(20);
         CraftMenu.pushMode(6);
         CraftMenu.selectedTab = 0;
         Input.clear();
      } else if (Input.isPressed(8192) && player.stats[0] > 0) {
         changeState(20);
         CraftMenu.pushMode(14);
         CraftMenu.selectedTab = 0;
         Input.clear();
      }

   }

   private static void drawTalkScreen(Graphics graphics) {
      drawGameWorld(graphics);
   }

   /**
    * Hours and minutes appear only when non-zero, seconds always. Example: 3,725,000 ms is 3725 s,
    * giving 1 hour, then 125 s gives 2 minutes, leaving 5 seconds.
    */
   private static String formatPlayTime(long millis) {
      String result = "";
      long seconds;
      if ((seconds = millis / 1000L) / 3600L > 0L) {
         result = result + seconds / 3600L + "小时";
         seconds %= 3600L;
      }

      if (seconds / 60L > 0L) {
         result = result + seconds / 60L + "分";
         seconds %= 60L;
      }

      result = result + seconds + "秒";
      return result;
   }

   /**
    * Layers from back to front: fill, map and actors with the status panel, HUD windows, dialogs,
    * HUD effects, then the timer.
    */
   public static final void drawGameWorld(Graphics graphics) {
      fillScreen(graphics, 0);
      Hud.update();
      drawActors(graphics);
      Hud.drawWindows(graphics);
      Dialogs.paint(graphics);
      Hud.drawEffects(graphics);
      if (showPlayTime) {
         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(16777215);
         graphics.drawString(formatPlayTime(playTimeMs), 235, 10, 24);
         if (!timeStopped) {
            // 50 per frame matches the 50 ms frame of run, so the countdown follows real time
            // while frames keep up.
            playTimeMs -= 50;
         }

         if (playTimeMs < 0) {
            showPlayTime = false;
            changeState(23);
         }
      }

      // The fade is drawn only in scenes 0, 2, 3, 7 and 12.
      if (sceneId == 0 || sceneId == 2 || sceneId == 3 || sceneId == 7 || sceneId == 12) {
         Hud.drawFade(graphics);
      }

   }

   /**
    * State 19 runs the actors and the cutscene without the free camera; stepCutscene returns to
    * prevState when the cutscene ends.
    */
   private void updateWorldPause() {
      updateActorVisibility();
      stepCutscene();
      mapRenderer.updateView(Camera.targetX, Camera.targetY, forceRedraw);
      forceRedraw = false;
   }

   private void drawWorldPause(Graphics graphics) {
      drawGameWorld(graphics);
   }

   /**
    * Sets up the choice menu of set choiceSetId: 3 rows show when there are 3 or more options,
    * else 2. Example: font height 16 gives choiceH = max(56, 64) = 64, top 128 and the option box
    * at y 138.
    */
   private static void enterDialogScene() {
      choicePrompt = ActionScript.choicePrompts[choiceSetId];
      choiceSigns = ActionScript.choiceSigns[choiceSetId];
      choiceTexts = ActionScript.choiceOptions[choiceSetId];
      dialogStartChar = 0;
      dialogEndChar = choicePrompt.length();
      if (choiceTexts.length >= 3) {
         setChoiceRange((byte)3, (byte)choiceTexts.length);
      } else {
         setChoiceRange((byte)2, (byte)choiceTexts.length);
      }

      dialogBoxRect = new int[]{0, 30, 145, 220, 80};
      int choiceH = Math.max(g.getFont().getHeight() * 3 + 8, 64);
      int choiceTop = 160 - choiceH / 2;
      dialogChoiceRect = new int[]{0, 145, choiceTop + 10, 140, choiceH};
      Input.clear();
      CraftMenu.resetHelpCursor();
   }

   private static void resetInput() {
      Input.clear();
   }

   /**
    * Resets the selection and scroll together with the row counts.
    */
   private static void setChoiceRange(byte visible, byte count) {
      choiceVisible = visible;
      choiceCount = count;
      choiceIndex = 0;
      choiceScroll = 0;
   }

   /**
    * Only actor animation runs under the menu, and keys are ignored until CraftMenu reports ready.
    */
   private static void updateChoiceScene() {
      updateActors();
      if (!CraftMenu.ready) {
         return;
      }

      // Going up past the first option wraps to the last and scrolls to the end: with 5 options
      // and 3 rows, index 4 and scroll 2.
      if (Input.isPressed(1)) {
         --choiceIndex;
         if (choiceIndex < choiceScroll) {
            --choiceScroll;
         }

         if (choiceIndex == -1) {
            choiceIndex = choiceTexts.length - 1;
            choiceScroll = (byte)(choiceCount - choiceVisible);
         }

         Input.clear();
      } else if (Input.isPressed(2)) {
         ++choiceIndex;
         if (choiceIndex >= choiceVisible && choiceIndex <= choiceCount && choiceScroll + choiceVisible < choiceCount) {
            ++choiceScroll;
         }

         if (choiceIndex == choiceTexts.length) {
            choiceIndex = 0;
            choiceScroll = 0;
         }

         Input.clear();
      }

      // Mask 8 pages the prompt: after the last page it starts again from 0, otherwise it
      // continues where the last draw stopped.
      if (Input.isPressed(8)) {
         if (dialogEndChar == choicePrompt.length()) {
            dialogStartChar = 0;
            dialogEndChar = choicePrompt.length();
         } else {
            dialogStartChar = dialogEndChar;
            dialogEndChar = choicePrompt.length();
         }

         Input.clear();
      }

      // The chosen index is stored in ActionScript.choiceResults for the script and control
      // returns to state 16.
      if (Input.isPressed(16384) && choiceIndex != -1) {
         ActionScript.choiceResults[choiceSetId] = choiceIndex;
         changeState(16);
         Input.clear();
      }

   }

   private static void drawChoiceScene(Graphics graphics) {
      drawGameWorld(graphics);
      CraftMenu.renderHint(graphics, 0);
      if (CraftMenu.ready) {
         drawRichText(graphics, choicePrompt, choiceSigns, 4, dialogBoxRect, 65535);
         drawChoiceLines(graphics, dialogChoiceRect, 16777215, 0);
      }
   }

   /**
    * Draws the visible rows from choiceScroll onward; the selected one uses color 65535.
    */
   private static void drawChoiceLines(Graphics graphics, int[] rect, int color, int outlineColor) {
      int rectX = rect[1];
      int rectY = rect[2] + 3;
      int rectW = rect[3];
      int lineH = Fonts.lineHeight;

      for(int itemIdx = choiceScroll; itemIdx < choiceVisible + choiceScroll; ++itemIdx) {
         if (choiceIndex == itemIdx) {
            MathUtil.drawOutlinedText(graphics, choiceTexts[itemIdx], rectX, rectY + lineH * (itemIdx - choiceScroll), rectW, Fonts.lineHeight, 65535, outlineColor);
         } else {
            MathUtil.drawOutlinedText(graphics, choiceTexts[itemIdx], rectX, rectY + lineH * (itemIdx - choiceScroll), rectW, Fonts.lineHeight, color, outlineColor);
         }
      }

   }

   /**
    * Draws text from dialogStartChar one char at a time, wrapping at the box's right edge,
    * applying tags as it goes and adding a one-pixel outline when outlineColor is not negative.
    */
   private static void drawRichText(Graphics graphics, String text, short[] tags, int maxLines, int[] rect, int outlineColor) {
      int drawX = rect[1];
      int drawY = rect[2] + 3;
      int lineIndex = 0;
      graphics.setColor(dialogTextColor);
      graphics.setFont(Fonts.defaultFont);

      for(int charIndex = dialogStartChar; charIndex < dialogEndChar; ++charIndex) {
         boolean forceBreak = false;
         int offset = 0;
         int tagIndex = 0;

         // Applies the formatting tag found at this character, if any
         while(tagIndex < tags.length / 3) {
            if (charIndex != tags[offset + 0]) {
               offset += 3;
               ++tagIndex;
               continue;
            }

            // Kind 0 breaks the line, 2 sets color and font from the signStyles entry given by the
            // argument, 3 returns to style 0, 1 changes nothing here. Only the first tag matching
            // a char is applied.
            switch(tags[offset + 1]) {
            case 0 -> forceBreak = true;
            case 1 -> {
            }
            case 2 -> {
               short signType = tags[offset + 2];
               graphics.setColor(getColorForSign(signType));
               graphics.setFont(getFontForSign(signType));
            }
            case 3 -> {
               graphics.setColor(getColorForSign(0));
               graphics.setFont(getFontForSign(0));
            }
            default -> System.out.println("matchDialogSign():no match the dialog text sign = " + tags[tagIndex + 1]);
            }
            break;
         }

         char curChar = text.charAt(charIndex);
         // A line is full when the next char would pass x + width.
         if (forceBreak || drawX + graphics.getFont().charWidth(curChar) > rect[1] + rect[3]) {
            ++lineIndex;
            drawX = rect[1];
            drawY += Fonts.lineHeight;
            // Lowering dialogEndChar to this char also ends the loop, because the loop bound is
            // that field; the next page starts here.
            if (lineIndex >= maxLines) {
               dialogEndChar = charIndex;
               continue;
            }
         }

         savedColor = graphics.getColor();
         if (outlineColor >= 0) {
            graphics.setColor(outlineColor);
            graphics.drawChar(curChar, drawX + 1, drawY, 20);
            graphics.drawChar(curChar, drawX - 1, drawY, 20);
            graphics.drawChar(curChar, drawX, drawY + 1, 20);
            graphics.drawChar(curChar, drawX, drawY - 1, 20);
         }

         graphics.setColor(savedColor);
         graphics.drawChar(curChar, drawX, drawY, 20);
         drawX += graphics.getFont().charWidth(curChar);
         // Reaching the last char marks the whole text as shown.
         if (charIndex == text.length() - 1) {
            dialogEndChar = text.length();
         }
      }

   }

   // 初始化头像
   public static final void showAvatarDialog(int resourceId) {
      // Builds the portrait only when none exists, at x 30 or, on side 1, at 200; avatarVisible is
      // set once the sprite reports pressed(8).
      if (resourceId != -1 && ActionScript.portraitAnim >= 0) {
         short animIdx = ActionScript.portraitAnim;
         int offsetX = 30;
         int offsetY = 0;
         if (portraitSide == 1) {
            offsetX = 200;
         }

         if (avatarSprite == null) {
            avatarSprite = new Animation(ActionScript.animations[animIdx], offsetX, 242, resourceId);
         }

         if (avatarSprite != null && avatarSprite.pressed(8)) {
            avatarVisible = true;
         }

      }
   }

   /**
    * Speech dialog setup: finds the speaking actor, its text and tags, builds the portrait and
    * takes the name image index from the portrait's first frame. Modes 0, 2 and 3 use box 4 of
    * UiLayout group 7, mode 1 uses box 5 moved 8 down, both made relative to the UiLayout offsets.
    */
   private static void enterNameDialog() {
      Hud.clearWindows();
      dialogActor = Sound.findActor(dialogId);
      dialogText = Sound.texts[dialogTextIndex];
      dialogSigns = Sound.textSigns[dialogTextIndex];
      showAvatarDialog(portraitIndex);
      avatarResId = -1;
      if (portraitIndex >= 0 && avatarSprite != null && avatarSprite.hasFrame(portraitIndex, 0)) {
         // A failing getFrame leaves avatarResId at -1, so no name image is drawn.
         try {
            avatarResId = avatarSprite.getFrame(portraitIndex, 0);
         } catch (Exception ignored) {
            ;
         }
      }

      dialogStartChar = 0;
      dialogEndChar = dialogText.length();
      dialogTextColor = 6362122;
      short[] pos;
      switch(dialogMode) {
      case 0, 2, 3 -> {
         pos = UiLayout.getRect(7, 4);
         dialogBoxRect = new int[]{0, pos[0] - UiLayout.offsetX, pos[1] - UiLayout.offsetY, pos[2], pos[3]};
      }
      case 1 -> {
         pos = UiLayout.getRect(7, 5);
         dialogBoxRect = new int[]{0, pos[0] - UiLayout.offsetX, pos[1] - UiLayout.offsetY + 8, pos[2], pos[3]};
      }
      default -> { }
      }

      // Reloads any name image that was dropped; needs nameImages, which loadSceneImages creates.
      for(int i = 1; i < nameImages.length; ++i) {
         if (nameImages[i] == null) {
            nameImages[i] = MathUtil.loadImage("name_" + i);
         }
      }

      CraftMenu.resetHelpCursor();
   }

   /**
    * Releasing the portrait here lets the next dialog build a fresh one, since showAvatarDialog
    * creates it only when null.
    */
   private static void leaveNameDialog() {
      if (dialogActor != null) {
         dialogActor = null;
      }

      dialogText = null;
      dialogSigns = null;
      dialogBoxRect = null;
      if (avatarVisible && avatarSprite != null) {
         avatarSprite.clearState(8);
      }

      if (avatarSprite != null) {
         avatarSprite.release();
         avatarSprite = null;
      }

      avatarResId = -1;
   }

   /**
    * Animation only; AI, movement and scripts do not run.
    */
   public static final void updateActors() {
      for(int index = activeHead; index >= 0; index = iterNext) {
         iterNext = nextActor[index];
         actors[index].animate();
      }

   }

   /**
    * Mode 2 presses the confirm mask itself after 19 frames without it. The confirm closes the
    * dialog into state 16 once the whole text has been shown, else shows the next page in the
    * color the last page ended with.
    */
   private static void updateNameDialog() {
      updateActors();
      if (!CraftMenu.ready) {
         return;
      }

      switch(dialogMode) {
      case 2 -> {
         if (Input.isPressed(16384)) {
            blinkTimer = 0;
         } else {
            ++blinkTimer;
            if (blinkTimer > 18) {
               blinkTimer = 0;
               Input.keys |= 16384;
            }
         }
      }
      default -> { }
      }

      if (Input.isPressed(16384)) {
         if (dialogEndChar == dialogText.length()) {
            changeState(16);
         } else {
            dialogStartChar = dialogEndChar;
            dialogEndChar = dialogText.length();
            dialogTextColor = savedColor;
         }

         Input.clear();
      }

   }

   /**
    * Modes 0 and 3 draw portrait, frame, name and two lines of text; side 1 mirrors their x around
    * 240 and flips the portrait for this draw. Mode 1 draws outlined text without portrait; mode 2
    * adds nothing to the world.
    */
   private static void drawNameDialog(Graphics graphics) {
      fillScreen(graphics, 0);
      ResourceLoader.useImages(ActionScript.images);
      drawGameWorld(graphics);
      switch(dialogMode) {
      case 0, 3 -> {
         if (portraitSide == 0) {
            CraftMenu.renderHint(graphics, 1);
            if (CraftMenu.ready) {
               // 绘制角色开口头像部分
               if (avatarSprite != null) {
                  short[] avatarRect = UiLayout.getRect(7, 6);
                  // Portrait x is the centre of UiLayout rect 6 with fixed nudges, y its bottom
                  // edge.
                  int avatarX = avatarRect[0] + avatarRect[2] / 2 - UiLayout.offsetX - 6 + 20;
                  int avatarY = avatarRect[1] + avatarRect[3] - UiLayout.offsetY + 6 - 4;
                  avatarSprite.x = avatarX;
                  avatarSprite.y = avatarY;
                  drawSprite(graphics, avatarSprite);
               }

               CraftMenu.renderFrame(graphics, 7, 3, false);
               short[] nameRect = UiLayout.getRect(7, 3);
               if (avatarResId > 0 && nameImages[avatarResId] != null) {
                  graphics.drawImage(nameImages[avatarResId], nameRect[0] - UiLayout.offsetX + 33 + 20, nameRect[1] - UiLayout.offsetY + 18 - 2, 3);
               }

               drawDialogText(graphics, 2, -1, dialogBoxRect, -1);
            }
         } else {
            CraftMenu.renderHint(graphics, 1);
            if (CraftMenu.ready) {
               if (avatarSprite != null) {
                  short[] avatarRect = UiLayout.getRect(7, 6);
                  int avatarX = 240 - (avatarRect[0] + avatarRect[2] / 2 - UiLayout.offsetX - 6 + 20);
                  int avatarY = avatarRect[1] + avatarRect[3] - UiLayout.offsetY + 6 - 4;
                  avatarSprite.x = avatarX;
                  avatarSprite.y = avatarY;
                  // Flip is set back to 1 right after drawing, so the mirror affects only this
                  // draw.
                  avatarSprite.flip = -1;
                  drawSprite(graphics, avatarSprite);
                  avatarSprite.flip = 1;
               }

               CraftMenu.renderFrame(graphics, 7, 3, true);
               short[] nameRect = UiLayout.getRect(7, 3);
               if (avatarResId > 0) {
                  graphics.drawImage(nameImages[avatarResId], 240 - (nameRect[0] - UiLayout.offsetX + 33 + 20), nameRect[1] - UiLayout.offsetY + 18 - 2, 3);
               }

               drawDialogText(graphics, 2, -1, dialogBoxRect, -1);
            }
         }
      }
      case 1 -> {
         CraftMenu.renderHint(graphics, 0);
         if (CraftMenu.ready) {
            drawDialogText(graphics, 2, -1, dialogBoxRect, 16777215);
         }
      }
      case 2 -> {
      }
      default -> { }
      }

   }

   /**
    * Same wrapping as drawRichText over dialogText, with a 20-pixel inset on both sides; a tag of
    * kind 1 plays talk action argument - 1 on the speaking actor on each frame that char is drawn.
    * highlightLine above 0 fills a band behind that line.
    */
   public static final void drawDialogText(Graphics graphics, int maxLines, int highlightLine, int[] rect, int outlineColor) {
      int curX = rect[1] + 20;
      int curY = rect[2] + 5;
      int lineIdx = 0;
      if (highlightLine > 0) {
         graphics.setColor(16711680);
         graphics.fillRect(curX, curY + highlightLine * Fonts.lineHeight, rect[3], Fonts.lineHeight);
      }

      graphics.setColor(dialogTextColor);
      graphics.setFont(Fonts.defaultFont);

      for(int charIndex = dialogStartChar; charIndex < dialogEndChar; ++charIndex) {
         boolean breakLine = false;
         int offset = 0;
         int tagIndex = 0;

         // Applies the formatting tag found at this character, if any
         while(tagIndex < dialogSigns.length / 3) {
            if (charIndex != dialogSigns[offset + 0]) {
               offset += 3;
               ++tagIndex;
               continue;
            }

            switch(dialogSigns[offset + 1]) {
            case 0 -> breakLine = true;
            case 1 -> {
               if (dialogActor != null) {
                  dialogActor.playTalkAction(dialogSigns[offset + 2] - 1);
               }
            }

            case 2 -> {
               short signIdx = dialogSigns[offset + 2];
               graphics.setColor(getColorForSign(signIdx));
               graphics.setFont(getFontForSign(signIdx));
            }

            case 3 -> {
               graphics.setColor(getColorForSign(0));
               graphics.setFont(getFontForSign(0));
            }

            default -> System.out.println("matchDialogSign():no match the dialog text sign = " + dialogSigns[tagIndex + 1]);
            }
            break;
         }

         char curC = dialogText.charAt(charIndex);
         if (breakLine || curX + graphics.getFont().charWidth(curC) > rect[1] + rect[3] - 20) {
            ++lineIdx;
            curX = rect[1] + 20;
            curY += Fonts.lineHeight;
            if (lineIdx >= maxLines) {
               dialogEndChar = charIndex;
               continue;
            }
         }

         savedColor = graphics.getColor();
         if (outlineColor >= 0) {
            graphics.setColor(outlineColor);
            graphics.drawChar(curC, curX + 1, curY, 20);
            graphics.drawChar(curC, curX - 1, curY, 20);
            graphics.drawChar(curC, curX, curY + 1, 20);
            graphics.drawChar(curC, curX, curY - 1, 20);
         }

         graphics.setColor(savedColor);
         graphics.drawChar(curC, curX, curY, 20);
         curX += graphics.getFont().charWidth(curC);
         if (charIndex == dialogText.length() - 1) {
            dialogEndChar = dialogText.length();
         }
      }

      // The color left at the end becomes the starting color of the next page.
      savedColor = graphics.getColor();
   }

   /**
    * Entry 1 of the sign style chooses among three fonts; other values fall back to the default
    * font.
    */
   public static final Font getFontForSign(int idx) {
      switch(ActionScript.signStyles[idx][1]) {
      case 0 -> {
         return Fonts.defaultFont;
      }

      case 1 -> {
         return Fonts.secondFont;
      }

      case 2 -> {
         return Fonts.thirdFont;
      }

      default -> {
         return Fonts.defaultFont;
      }
      }
   }

   /**
    * Entry 0 of the sign style indexes Fonts.colors; 0 gives 6362122, the same value
    * enterNameDialog sets as the default text color.
    */
   public static final int getColorForSign(int idx) {
      short colorIndex = ActionScript.signStyles[idx][0];
      switch(colorIndex) {
      case 0 -> {
         return 6362122;
      }
      default -> {
         return Fonts.colors[colorIndex];
      }
      }
   }

   /**
    * Type 0 gives 20; other types index Fonts.sizes.
    */
   public static final int getSignSize(int signType) {
      switch(signType) {
      case 0 -> {
         return 20;
      }
      default -> {
         return Fonts.sizes[signType];
      }
      }
   }

   /**
    * Advances before painting and returns the sprite's pressed(4) result, or false for null.
    */
   public static final boolean drawSpriteCheck(Graphics graphics, Animation sprite) {
      if (sprite == null) {
         return false;
      } else {
         sprite.advance();
         sprite.paint(graphics, null);
         return sprite.pressed(4);
      }
   }

   /**
    * Paints, then advances; flag 8 is set only while the new frame is 0.
    */
   public static final void drawSprite(Graphics graphics, Animation sprite) {
      ResourceLoader.useImages(ActionScript.images);
      if (sprite != null) {
         sprite.paint(graphics);
         sprite.advance();
         if (sprite.frame != 0)
            sprite.clearState(8);
         else
            sprite.setFlag(8);
      }

   }

   /**
    * State 16 hands each frame to Sound.update and draws like play.
    */
   private static void enterGameState() {
      ResourceLoader.useImages(ActionScript.images);
   }

   private static void leaveGameState() {
      Sound.busy = false;
      Input.clear();
   }

   private static void updateGameState() {
      Sound.update();
   }

   private static void drawGameScene(Graphics graphics) {
      drawGameWorld(graphics);
   }

   /**
    * Runs on the loader thread, one step per call, while the paint thread only draws the loading
    * screen. Step 1 unloads the old scene and its animations, 15 loads the map and calls
    * Sound.loadScene, 25 reads the animation ids, 59 loads them, 80 loads scripts and resets the
    * viewport.
    */
   private static int loadSceneStep() {
      long freeMemory = 0L;
      if (loadStep == 1) {
         if (loadStep == 1) {
            unloadScene(false);
            if (prevSceneId != -1) {
               animTableData = ResourceLoader.getPreviousAnimIds(prevSceneId);
               ResourceLoader.unloadAnimations(animTableData, ActionScript.animations, ActionScript.images);
            }

            System.gc();
         }
      } else if (loadStep == 15) {
         freeMemory = Runtime.getRuntime().freeMemory();
         Level level;
         (level = Level.getInstance()).load(sceneId, "map.bin");
         mapRenderer = new TileRenderer(level);
         // Memory use is printed in units of 1023 bytes.
         System.out.println("Map Mem  :" + (freeMemory - Runtime.getRuntime().freeMemory()) / 1023L + "k");
         Sound.loadScene(sceneId);
      } else if (loadStep == 25) {
         animData = ResourceLoader.getSceneAnimIds(sceneId);
      } else if (loadStep == 59) {
         freeMemory = Runtime.getRuntime().freeMemory();
         ResourceLoader.loadAnimations("amn.bin", animData, ActionScript.animations, ActionScript.images);
         ResourceLoader.useImages(ActionScript.images);
         loadStep = 59;
         System.out.println("Animation Mem  :" + (freeMemory - Runtime.getRuntime().freeMemory()) / 1023L + "k");
      } else if (loadStep == 80) {
         freeMemory = Runtime.getRuntime().freeMemory();
         actionScript.loadScene(sceneId);
         TileRenderer.resetViewport(sceneId);
         System.out.println("Scenes+Script Mem  :" + (freeMemory - Runtime.getRuntime().freeMemory()) / 1023L + "k");
      }

      // Returns the step after this call; the loader stops once it reaches 100.
      ++loadStep;
      return loadStep;
   }

   /**
    * Bit test: with sceneFlags 6, flag 4 gives true and flag 1 false.
    */
   public static final boolean isFlagSet(byte flag) {
      return (ActionScript.sceneFlags & flag) != 0;
   }

   // Logic ticks per 50 ms frame (the jump-hold window is counted in them).
   public static final int frameScale() {
      return 1;
   }

   /**
    * Drops scene scripts, actor and cutscene data; the loader passes false, quitting to the menu
    * passes true, which also disposes all animations, images and the level cache.
    */
   public static final void unloadScene(boolean forceUnloadAll) {
      ActionScript.actorData = null;
      ActionScript.actorOffsets = null;
      shellOfActor = null;
      actorTileMask = null;
      if (mapRenderer != null) {
         TileRenderer.map.release(forceUnloadAll);
      }

      releaseAnimations(forceUnloadAll);
      ActionScript.cutsceneLengths = null;
      ActionScript.cutsceneActorCounts = null;
      ActionScript.cutsceneActors = null;
      ActionScript.cutsceneData = null;
      cutsceneId = -1;
      cutsceneStep = -1;
      cutsceneFocusId = -1;
      Sound.scriptData = null;
      Sound.eventData = null;
      Sound.texts = null;
      if (CraftMenu.popup != null) {
         CraftMenu.popup.release();
         CraftMenu.popup = null;
      }

      Hud.resetEffects();
      System.gc();
   }

   /**
    * With false nothing is released.
    */
   public static final void releaseAnimations(boolean releaseAll) {
      if (releaseAll) {
         for(int i = 0; i < ActionScript.animationCount; ++i) {
            if (ActionScript.animations[i] != null) {
               ActionScript.animations[i].dispose();
               ActionScript.animations[i] = null;
               System.out.println("DEBUG >>\u3000realse animation[" + i + "].");
            }
         }

         for(int i = 0; i < ActionScript.images.length; ++i) {
            if (ActionScript.images[i] != null) {
               ActionScript.images[i].release();
               ActionScript.images[i] = null;
            }
         }

         Level.cache = null;
      }

   }

   /**
    * The first short of an actor's data block is its template id; ids past the offset table fall
    * back to actorData[0], negative ids give -1.
    */
   public static final short getTemplateId(int actorId) {
      if (actorId < 0) {
         return -1;
      } else {
         return actorId > ActionScript.actorOffsets.length ? ActionScript.actorData[0] : ActionScript.actorData[0 + ActionScript.actorOffsets[actorId]];
      }
   }

   /**
    * The stored class is used by the next createActor call with a negative id.
    */
   public static final void setActiveClass(int actorId) {
      pendingClassId = ActionScript.classIds[getTemplateId(actorId)];
   }

   /**
    * Takes the shell at the free head, lets initActorClass pick its object, and on a successful
    * activate moves it to the head of the active list. Preconditions: a free shell exists and the
    * actor is not already active.
    */
   public static final Actor createActor(int actorId, boolean force) {
      Debug.check(freeHead >= 0, "No available actor shells!");
      Debug.check(actorId < 0 || shellOfActor[actorId] < 0, "actor #" + actorId + " has been already activated.");
      short shell = (short)freeHead;
      if (shell == -1) {
         System.out.println("actorID======" + actorId);
      }

      initActorClass(actorId, shell, force);
      if (shell < 0) {
         return null;
      } else if (actors[shell].activate(shell, actorId, force)) {
         if (actorId >= 0) {
            shellOfActor[actorId] = shell;
         }

         // Moves the shell from the free list to the head of the active list
         freeHead = nextActor[shell];
         if (freeHead >= 0) {
            prevActor[freeHead] = -1;
         }

         nextActor[shell] = activeHead;
         if (activeHead >= 0) {
            prevActor[activeHead] = shell;
         }

         activeHead = shell;
         Debug.countActor();
         return actors[shell];
      } else {
         return null;
      }
   }

   /**
    * Chooses the Actor subclass from the class id. Negative ids need force and use pendingClassId;
    * data flag 2 at offset 2 blocks creation unless forced. Unlisted classes get a plain Actor,
    * except that the player object is kept.
    */
   public static final void initActorClass(int actorId, int shell, boolean force) {
      if (actorId < 0 && !force) {
         return;
      }

      int classId;
      if (actorId >= 0) {
         if ((ActionScript.actorData[2 + ActionScript.actorOffsets[actorId]] & 2) != 0 && !force) {
            return;
         }

         short templateId = ActionScript.actorData[0 + ActionScript.actorOffsets[actorId]];
         classId = ActionScript.classIds[templateId];
      } else {
         classId = pendingClassId;
      }

      if (classId < 0) {
         Debug.log("ClassID 不存在 ");
         return;
      }

      switch(classId) {
      case 3:
      case 7:
      case 8:
      case 9:
      case 204:
      case 213:
      case 300:
      case 701:
      case 705:
      case 721:
      case 722:
      case 726:
      case 727:
      case 1000:
      case 2001:
      case 2003:
         actors[shell] = new EnemyAi();
         break;
      case 4:
      case 106:
      case 998:
         actors[shell] = new NpcActor();
         break;
      case 5:
      case 100:
      case 101:
      case 102:
      case 105:
      case 107:
      case 301:
      case 801:
      case 999:
      case 2002:
         actors[shell] = new BossEnemy();
         break;
      case 60:
      case 61:
      case 62:
         actors[shell] = new EnemyActor();
         break;
      default:
         try {
            if (actors[shell] != player) {
               actors[shell] = new Actor();
            }
            break;
         } catch (Exception e) {
            e.printStackTrace();
            break;
         }
      }

      // listState is reset on every shell that reaches this line.
      actors[shell].listState = -1;
      if (pendingClassId >= 0) {
         pendingClassId = -1;
      }
   }

   /**
    * Opposite of createActor: if deactivate agrees, unlinks the shell from the active list, clears
    * its id mapping and pushes it on the free head; otherwise returns null and leaves it active.
    */
   public static final Actor removeActor(int shell) {
      int actorId = actors[shell].actorId;
      Debug.check(actorId < 0 || shellOfActor[actorId] >= 0, "actor " + actorId + " has not been activated yet.");
      if (actors[shell].deactivate()) {
         if (actorId >= 0) {
            shellOfActor[actorId] = -1;
         }

         // Unlinks the shell from the active list and pushes it onto the free list
         if (prevActor[shell] >= 0) {
            nextActor[prevActor[shell]] = nextActor[shell];
         } else {
            activeHead = nextActor[shell];
         }

         if (nextActor[shell] >= 0) {
            prevActor[nextActor[shell]] = prevActor[shell];
         }

         prevActor[shell] = -1;
         nextActor[shell] = freeHead;
         if (freeHead >= 0) {
            prevActor[freeHead] = (short)shell;
         }

         if (shell == -1) {
            System.out.println();
         }

         freeHead = (short)shell;
         --Debug.activeActors;
         if (Debug.enabled) {
            Debug.log(" -- _active_actors_count " + Debug.activeActors);
         }

         return actors[shell];
      } else {
         return null;
      }
   }

   /**
    * Forces the actor active with onActivated if needed, so cutscenes can use actors outside the
    * view.
    */
   public static final Actor getOrCreateActor(int actorId) {
      if (shellOfActor[actorId] < 0) {
         createActor(actorId, true).onActivated();
      }

      return actors[shellOfActor[actorId]];
   }

   public static final void drawActors(Graphics graphics) {
      ResourceLoader.useImages(ActionScript.images);
      mapRenderer.paint(graphics, Camera.targetX, Camera.targetY);
      Hud.drawBackground(graphics);
      drawSortedActors(graphics);
      drawDialogBox(graphics);
   }

   /**
    * Builds a list ordered by increasing depth by insertion, so larger depths paint later and on
    * top. Example: depths 5, 2, 8 in list order give 2, 5, 8. Negative depth or a missing flag
    * leaves an actor out.
    */
   public static final void drawSortedActors(Graphics graphics) {
      int sortedHead = -1;

      // Inserts every visible actor into a list ordered by depth
      for(int index = activeHead; index >= 0; index = nextActor[index]) {
         int depth = actors[index].depth;
         if (depth >= 0 && actors[index].hasFlag(-2147483640)) {
            int cursor = sortedHead;
            int previous = -1;

            // Stops at the first entry whose depth is not smaller, so a new actor goes before
            // equal ones.
            for(; cursor >= 0 && actors[cursor].depth < depth; cursor = drawNext[cursor]) {
               previous = cursor;
            }

            if (previous < 0) {
               sortedHead = index;
            } else {
               drawNext[previous] = index;
            }

            drawNext[index] = cursor;
         }
      }

      iterNext = sortedHead;
      while(iterNext >= 0) {
         actors[iterNext].paint(graphics);
         iterNext = drawNext[iterNext];
      }

   }

   /**
    * Per-frame scene tick: actors first, then the camera, then the map view with forceRedraw.
    * During a pan (state 17) the camera does not follow.
    */
   public static final void updateScene() {
      updateActorVisibility();
      if (cutsceneId >= 0) {
         stepCutscene();
      } else if (state == 17) {
         Camera.updateCamera(false);
      } else {
         // The camera follows freely only while no event is running. During a cutscene,
         // stepCutscene drives it instead.
         Camera.updateCamera(Sound.eventCount <= 0);
      }

      mapRenderer.updateView(Camera.targetX, Camera.targetY, forceRedraw);
      forceRedraw = false;
   }

   /**
    * The player object survives: it is made once and always returned to shell 0.
    */
   private static void resetActorShells() {
      for(int i = 0; i < actors.length; ++i) {
         actors[i] = new Actor();
         if (actors[i].attachment != null) {
            actors[i].attachment.release();
            actors[i].attachment = null;
         }
      }

      if (player == null) {
         player = new PlayerScene();
      }

      player.attachment = null;
      actors[0] = player;
   }

   /**
    * Chains shells 0 to 79 into the free list in order and empties the active list.
    */
   private static void resetActorList() {
      if (Debug.enabled) {
         Debug.activeActors = 0;
      }

      for(int i = 0; i < 80; ++i) {
         nextActor[i] = (short)(i + 1);
         prevActor[i] = (short)(i - 1);
         actors[i].listState = -1;
      }

      prevActor[0] = -1;
      nextActor[79] = -1;
      activeHead = -1;
      freeHead = 0;
   }

   /**
    * The first pass activates each script actor that is always active (data flag 4) or whose tile
    * mask and bounds both meet the camera, and removes the rest; the tile mask is a cheap test
    * before the exact one. The second pass updates active actors by priority: cutscene, event,
    * script, then normal AI and movement.
    */
   private static void updateActorVisibility() {
      long viewMask = computeTileMask(Camera.bounds);

      for(int i = ActionScript.actorCount - 1; i >= 0; --i) {
         short actorFlags = ActionScript.actorData[2 + ActionScript.actorOffsets[i]];
         boolean alwaysActive = (actorFlags & 4) == 4;
         boolean inView = (actorTileMask[i] & viewMask) != 0L;
         boolean overlaps = MathUtil.intersects(Camera.bounds, readActorBounds(i, Actor.tmpBounds));
         boolean activate = alwaysActive || (inView && overlaps);
         boolean deactivate = !activate;
         short shell = shellOfActor[i];
         Actor actor;
         if (activate) {
            if (shell < 0 && (actor = createActor(i, false)) != null) {
               actor.onActivated();
            }
         } else if (deactivate) {
            if (shell >= 0 && (actor = removeActor(shell)) != null) {
               actor.onRemoved();
            }

            // With data flags 2 and 64 both set, leaving the view clears flag 2 in the stored
            // data.
            if ((actorFlags & 66) == 66) {
               Actor.setProperty(i, (short)2, actorFlags & -3);
            }
         }
      }

      boolean inCutscene = cutsceneStep >= 0 && cutsceneId >= 0;

      for(int index = activeHead; index >= 0; index = iterNext) {
         iterNext = nextActor[index];
         Actor actor = actors[index];
         if (inCutscene && actor.cutsceneSlot >= 0) {
            actor.animate();
            actor.updateCutscene();
         } else if (Sound.eventCount > 0 && actor.eventDriven && state != 19) {
            actor.animate();
            actor.updateEvent();
            // When no event still runs and the current one waits for actors, control goes to state
            // 16 and the remaining actors wait for the next frame.
            if (!Sound.eventsRunning() && Sound.current != null && Sound.current.waitingForActors) {
               changeState(16);
               return;
            }
         } else if (Sound.scriptCount > 0 && actor.scriptDriven && state != 19) {
            actor.updateScript();
            if (!Sound.scriptsRunning() && Sound.current != null && Sound.current.waitingForActors) {
               changeState(16);
               return;
            }
         } else {
            if (!BossEnemy.paused || !(actor instanceof BossEnemy)) {
               actor.animate();
            }

            if (state == 17) {
               actor.updateAi();
               actor.move();
            } else {
               // While a script or event runs, the walk stops at the player, leaving later actors
               // for the next frame.
               if ((Sound.scriptCount > 0 || Sound.eventCount > 0) && actor == player) {
                  return;
               }

               actor.updateAi();
               actor.move();
               // In state 16 the walk ends after the first actor handled in this branch.
               if (state == 16) {
                  return;
               }

               // A set Camera.target takes the camera instead of the player.
               if (Camera.target != null) {
                  Camera.target.followCamera();
               } else if (player == actor) {
                  player.followCamera();
               }
            }
         }
      }

   }

   // One bit per map tile (256 units each) covered by the given bounds
   public static final long computeTileMask(short[] bounds) {
      // Bit index is row * columns + column. Example: a map 1024 wide and 768 high gives 4 columns
      // and 3 rows; bounds (300, 10, 700, 300) cover columns 1 to 2 of rows 0 to 1, bits 1, 2, 5
      // and 6, mask 102.
      long mask = 0L;
      // Last column and row, used to clamp the bounds to the map.
      int maxCol = TileRenderer.map.pixelWidth - 1 >> 8;
      int maxRow = TileRenderer.map.pixelHeight - 1 >> 8;
      int right;
      if ((right = bounds[2] >> 8) > maxCol) {
         right = maxCol;
      }

      int bottom;
      if ((bottom = bounds[3] >> 8) > maxRow) {
         bottom = maxRow;
      }

      int top;
      if ((top = bounds[1] >> 8) < 0) {
         top = 0;
      }

      int left;
      if ((left = bounds[0] >> 8) < 0) {
         left = 0;
      }

      int rowStride = maxCol + 1;
      long rowBit = 1L << top * rowStride;

      for(; top <= bottom; ++top) {
         for(int col = left; col <= right; ++col) {
            mask |= rowBit << col;
         }

         rowBit <<= rowStride;
      }

      return mask;
   }

   /**
    * Copies the four bound values at offset 10 of the actor's data into bounds and returns it;
    * callers pass the shared Actor.tmpBounds.
    */
   public static final short[] readActorBounds(int actorId, short[] bounds) {
      System.arraycopy(ActionScript.actorData, ActionScript.actorOffsets[actorId] + 10, bounds, 0, 4);
      return bounds;
   }

   /**
    * Returns the first cutscene that lists the actor, or -1.
    */
   public static final int findCutsceneOf(int actorId) {
      for(int i = 0; i < ActionScript.cutsceneCount; ++i) {
         for(int j = 0; j < ActionScript.cutsceneActorCounts[i]; ++j) {
            if (ActionScript.cutsceneActors[i][j] == actorId) {
               return i;
            }
         }
      }

      return -1;
   }

   /**
    * Clears cutscene slots on active actors, then forces each participant active and gives it its
    * slot in list order. Needs cutsceneId and cutsceneActor set. Param 16399 of 0 or 1 switches
    * the HUD to cinema mode 0.
    */
   public static final void startCutscene() {
      for(int index = activeHead; index >= 0; index = nextActor[index]) {
         actors[index].cutsceneSlot = -1;
      }

      cutsceneStep = 0;
      cutsceneTick = 0;

      for(int i = 0; i < ActionScript.cutsceneActorCounts[cutsceneId]; ++i) {
         Actor actor = getOrCreateActor(ActionScript.cutsceneActors[cutsceneId][i]);
         actor.cutsceneSlot = i;
         actor.cutsceneDelay = 0;
         actor.updateCutscene();
      }

      if (cutsceneActor.getParam(16399) == 0 || cutsceneActor.getParam(16399) == 1) {
         Hud.setCinemaMode(0);
      }

   }

   /**
    * Clears the cutscene, deactivates the focus actor's shell and sets HUD mode 3; a player that
    * took part returns to state 0 with its flags masked.
    */
   public static final void endCutscene() {
      cutsceneId = -1;
      cutsceneStep = -1;
      cutsceneTick = -1;
      short shell = shellOfActor[cutsceneFocusId];
      if (shell >= 0) {
         actors[shell].setActive(false);
      }

      cutsceneFocusId = -1;
      cutsceneActor = null;
      Hud.setCinemaMode(3);
      if (player.cutsceneSlot >= 0) {
         player.leaveCutscene();
         player.changeState(0, -1, true);
         // Keeps the low 8 bits and bits 28 and 29 of the player's flags.
         player.flags &= 0x300000ff;
         player.setFlag(1077936128);
      }

   }

   /**
    * Runs updateScene in place until stepCutscene ends the cutscene: a length of N steps takes N
    * passes, or 3N in slow motion.
    */
   public static final void finishCutscene() {
      while(cutsceneId >= 0 && cutsceneStep >= 0) {
         updateScene();
      }

   }

   /**
    * Only a cutscene whose actor has param 16399 equal to 0 can be skipped, and only when one was
    * running at the start of the frame.
    */
   public static final void checkCutsceneSkip(boolean inCutscene) {
      if (cutsceneActor != null && cutsceneActor.getParam(16399) == 0 && inCutscene && Input.isPressed(4096)) {
         finishCutscene();
         // The key skipped the cutscene; it does not open the pause menu too
         Input.clear();
      }

   }

   /**
    * The first call starts the cutscene. Later calls advance one step per frame, or in slow motion
    * one step per three ticks, a third of the speed, and end the cutscene at its length.
    */
   public static final void stepCutscene() {
      if (cutsceneStep < 0) {
         startCutscene();
      } else {
         if (Hud.slowMotion) {
            ++cutsceneTick;
            if (cutsceneTick % 3 == 0) {
               ++cutsceneStep;
            }
         } else {
            cutsceneTick += 3;
            ++cutsceneStep;
         }

         if (cutsceneStep >= ActionScript.cutsceneLengths[cutsceneId]) {
            endCutscene();
            // A cutscene run from state 19 returns to the state before it.
            if (state == 19) {
               changeState(prevState);
            }
         } else {
            // Param 16399 other than 1 or 2 pins the camera to the cutscene actor, calling
            // updateCamera(true) only while its cutsceneDelay is 0; 1 and 2 leave the camera free,
            // and 1 also has the player follow it.
            if (cutsceneActor.getParam(16399) != 2 && cutsceneActor.getParam(16399) != 1) {
               Camera.cameraX = cutsceneActor.posX >> 8;
               Camera.cameraY = cutsceneActor.posY >> 8;
               if (cutsceneActor.cutsceneDelay == 0) {
                  Camera.updateCamera(true);
               } else {
                  Camera.updateCamera(false);
               }
            } else {
               Camera.updateCamera(true);
               if (cutsceneActor.getParam(16399) == 1) {
                  player.followCamera();
               }
            }

         }
      }
   }

   /**
    * Records the entry, then saves actor state under the current sceneId before setCurrentScene
    * changes it.
    */
   public static final void enterSceneAt(int destSceneId, int px, int py, int arg, boolean reenterScene) {
      enterX = px;
      enterY = py;
      enterArg = arg;
      enterBool = reenterScene;
      loadMode = 2;
      saveActorState();
      saveSceneActors(sceneId);
      setCurrentScene(destSceneId);
   }

   public static final void setCurrentScene(int newSceneId) {
      // prevSceneId tells load step 1 which animations to unload.
      prevSceneId = sceneId;
      sceneId = newSceneId;
      // 加载新的场景
      changeState(3);
   }

   /**
    * Copies flags, pixel position, facing and animation of flagged active actors into their data
    * as properties 2, 8, 9, 7 and 3, the same numbers restoreActorState reads back.
    */
   private static final void saveActorState() {
      for(int index = activeHead; index >= 0; index = nextActor[index]) {
         Actor actor = actors[index];
         if (actor != null && actor.hasFlag(-2147483628)) {
            Actor.setProperty(actor.actorId, (short)2, actor.flags);
            Actor.setProperty(actor.actorId, (short)8, actor.posX >> 8);
            Actor.setProperty(actor.actorId, (short)9, actor.posY >> 8);
            Actor.setProperty(actor.actorId, (short)7, actor.facing);
            Actor.setProperty(actor.actorId, (short)3, actor.currentAnim);
         }
      }

   }

   /**
    * Persistent actors have data flags 4 and 16. Their values are the data entries listed in
    * layout[0] followed by the stats listed in layout[1], stored under kind 0 for the given scene.
    */
   public static final void saveSceneActors(int targetSceneId) {
      for(int actorId = ActionScript.actorCount - 1; actorId >= 0; --actorId) {
         short actorFlags;
         byte[][] layout;
         boolean persistent = ((actorFlags = ActionScript.actorData[2 + ActionScript.actorOffsets[actorId]]) & 4) == 4 && (actorFlags & 16) == 16;
         if (persistent && (layout = Actor.getSaveLayout()) != null) {
            if (layout.length != 2) {
               System.out.println("ERROR: , 获得保存信息出错！约定返回为2维数组");
            } else {
               int propertyCount = layout[0] == null ? 0 : layout[0].length;
               int[] values = new int[propertyCount + (layout[1] == null ? 0 : layout[1].length)];
               int pos = 0;
               if (layout[0] != null) {
                  for(int i = 0; i < propertyCount; ++i) {
                     values[pos++] = ActionScript.actorData[(layout[0][i] & 255) + ActionScript.actorOffsets[actorId]];
                  }
               }

               // The attributes come from the live actor's stats, which restoreActorState writes back.
               Actor live = Sound.findActor(actorId);
               // Without a live actor the stat slots stay 0.
               if (layout[1] != null && live != null) {
                  for(int i = 0; i < layout[1].length; ++i) {
                     values[pos++] = live.stats[layout[1][i]];
                  }
               }

               storeActorState(0, targetSceneId, actorId, values);
            }
         }
      }
   }

   // Packs kind (2 bits), scene (6 bits) and actor id (24 bits) into one key
   public static final int packActorKey(int kind, int scene, int actorId) {
      // Example: kind 0, scene 5, actor 12 gives (5 << 24) | 12 = 83886092. Kinds 2 and 3 set the
      // sign bit, which the shifts and masks in restoreActorState still decode.
      int result = 0;
      result |= (kind & 3) << 30;
      result |= (scene & 63) << 24;
      return result | actorId & 16777215;
   }

   /**
    * A later store with the same key replaces the earlier one.
    */
   public static final void storeActorState(int kind, int scene, int actorId, int[] values) {
      savedStates.put(String.valueOf(packActorKey(kind, scene, actorId)), values);
   }

   /**
    * Applies every kind-0 entry of the scene to its active actor, reading values in the order
    * saveSceneActors wrote them and copying flags, position, facing and animation into the live
    * object.
    */
   private static final void restoreActorState(int targetSceneId) {
      Enumeration keys = savedStates.keys();

      while(keys.hasMoreElements()) {
         String key = (String)keys.nextElement();
         int packed = Integer.parseInt(key);
         if (targetSceneId == (packed >> 24 & 63)) {
            int kind = packed >> 30 & 3;
            int actorId = packed & 16777215;
            int[] values = (int[])savedStates.get(key);
            switch(kind) {
            case 0:
               if (shellOfActor[actorId] < 0) {
                  System.out.println("永久性对象没有全局激活，actorId = " + actorId);
                  return;
               }

               Actor actor;
               byte[][] layout;
               if ((actor = actors[shellOfActor[actorId]]) != null && actor.hasFlag(-2147483628) && (layout = Actor.getSaveLayout()) != null) {
                  int pos = 0;
                  if (layout[0] != null) {
                     int count = layout[0].length;

                     for(int i = 0; i < count; ++i) {
                        int value = values[pos++];
                        Actor.setProperty(actor.actorId, (short)layout[0][i], value);
                        if (layout[0][i] == 2) {
                           actor.flags = value;
                        } else if (layout[0][i] == 8) {
                           // Stored positions are in pixels and are shifted back to fixed point
                           // here.
                           actor.posX = value << 8;
                        } else if (layout[0][i] == 9) {
                           actor.posY = value << 8;
                        } else if (layout[0][i] == 7) {
                           actor.facing = value;
                           actor.setFacing(actor.facing);
                        } else if (layout[0][i] == 3) {
                           actor.currentAnim = value;
                           actor.setAnim(actor.currentAnim);
                        }
                     }
                  }

                  // An actor whose restored flags carry this mask is deactivated and gets no
                  // stats.
                  if (actor.hasFlag(-2147483520)) {
                     actor.setActive(false);
                     continue;
                  }

                  if (layout[1] != null) {
                     int count = layout[1].length;

                     for(int i = 0; i < count; ++i) {
                        actor.stats[layout[1][i]] = values[pos++];
                     }
                  }

                  System.out.println("更改对象，actorID = " + actor.actorId);
               }
               continue;
            default:
               continue;
            }
         }
      }

   }

   /**
    * Loads each shared UI image once and keeps it across scenes.
    */
   public static final void loadSceneImages() {
      if (numberImages == null) {
         numberImages = new Image[7];
      }

      if (mainUiImage == null) {
         mainUiImage = MathUtil.loadImage("zhujiemian");
      }

      // Images num1 to num7 go into slots 0 to 6.
      if (numberImages[0] == null) {
         for(int i = 1; i <= 7; ++i) {
            numberImages[i - 1] = MathUtil.loadImage("num" + i);
            System.out.println(i);
         }
      }

      if (nameImages == null) {
         nameImages = new Image[15];

         for(int i = 1; i < nameImages.length; ++i) {
            nameImages[i] = MathUtil.loadImage("name_" + i);
         }
      }

      if (borderImages == null) {
         borderImages = new Image[4];
      }

      if (borderImages[0] == null) {
         borderImages[0] = MathUtil.loadImage("border");
         int width = borderImages[0].getWidth();
         int height = borderImages[0].getHeight();
         // Transforms 6, 5 and 7 are MIDP Sprite rotation and mirror constants, so one file serves
         // four border orientations.
         borderImages[1] = Image.createImage(borderImages[0], 0, 0, width, height, 6);
         borderImages[2] = Image.createImage(borderImages[0], 0, 0, width, height, 5);
         borderImages[3] = Image.createImage(borderImages[0], 0, 0, width, height, 7);
      }
   }

   /**
    * Skipped without a scene and in state 20.
    */
   public static final void drawDialogBox(Graphics graphics) {
      if (sceneId != -1 && state != 20) {
         CraftMenu.renderStatusPanel(graphics);
      }

   }

   /**
    * Clears what a new game must not inherit: variables, quest status, checked items and saved
    * actor state, then sets the two start items from GameData.
    */
   public static final void resetGameVars() {
      for(int i = 0; i < Sound.vars.length; ++i) {
         Sound.vars[i] = 0;
      }

      PlayerScene.specialFlag = false;

      for(int i = 0; i < Quest.all.length; ++i) {
         if (Quest.all[i] != null) {
            Quest.all[i].status = 0;
         }
      }

      for(int i = 0; i < 4; ++i) {
         CraftMenu.itemChecked[i] = false;
      }

      savedStates.clear();
      Storage.startItems[0] = GameItem.create(2, GameData.table[1][3]);
      Storage.startItems[1] = GameItem.create(2, GameData.table[1][5]);
   }

   private static void unloadImages() {
      okButtonImage = null;
      noButtonImage = null;
      System.gc();
   }

   private static void updateSaveSlot() {
      CraftMenu.update();
   }

   private static void drawSaveSlot(Graphics graphics) {
      CraftMenu.render(graphics);
   }

   /**
    * Entering state 20 loads the two button images once; leaving it drops them.
    */
   private static void loadButtonImages() {
      if (okButtonImage == null) {
         okButtonImage = MathUtil.loadImage("okbutton");
      }

      if (noButtonImage == null) {
         noButtonImage = MathUtil.loadImage("nobutton");
      }
   }

   /**
    * Clears keys so none counts as held when the canvas returns.
    */
   public final void showNotify() {
      Input.clear();
   }

   /**
    * paint shows the pause screen until mask 16384 is pressed.
    */
   public final void hideNotify() {
      paused = true;
      SoftKeys.pause();
      if (SoftKeys.playing) {
         SoftKeys.pause();
      }
   }

   // 加载任务面板
   private static void enterQuestScreen() {
      // Input is cleared so the opening key does not act; questGroupIndex is 1-based, and the
      // detail text starts at the bottom of its box.
      Input.clear();
      questGroup = QuestGroup.groups[questGroupIndex - 1];
      questScroll = 0;
      questCursor = 0;
      Hud.mainWindow = Hud.openWindow(questDetailRect[1], questDetailRect[2], questDetailRect[3], questDetailRect[4], 6, Hud.windowColor, 3);
      questTextY = questDetailRect[4];
      Hud.sideWindow = Hud.openWindow(questListRect[1], questListRect[2], questListRect[3], questListRect[4], 6, Hud.windowColor, 3);
   }

   private static void leaveQuestScreen() {
      Input.clear();
      Hud.removeWindow(Hud.mainWindow);
      Hud.removeWindow(Hud.sideWindow);
   }

   /**
    * Checks its flags in order: popup after accepting, completion text, reward text, the two
    * notices, the accept question, and otherwise the list. Quest status 0 is not accepted, 1
    * accepted, 99 finished but not handed in, 100 handed in, matching the labels in
    * drawQuestDetail.
    */
   private static void updateQuestScreen() {
      if (questAccepted) {
         if (Input.isPressed(16384)) {
            questAccepted = false;
            Hud.removeWindow(Hud.popupWindow);
            Hud.mainWindow = Hud.openWindow(questDetailRect[1], questDetailRect[2], questDetailRect[3], questDetailRect[4], 6, Hud.windowColor, 3);
            Hud.sideWindow = Hud.openWindow(questListRect[1], questListRect[2], questListRect[3], questListRect[4], 6, Hud.windowColor, 3);
         }
      } else if (questSubmitted) {
         if (Input.isPressed(16384)) {
            questSubmitted = false;
            questRewardShown = true;
         }

      } else if (questRewardShown) {
         if (Input.isPressed(16384)) {
            questRewardShown = false;
            Hud.removeWindow(Hud.popupWindow);
            Hud.mainWindow = Hud.openWindow(questDetailRect[1], questDetailRect[2], questDetailRect[3], questDetailRect[4], 6, Hud.windowColor, 3);
            Hud.sideWindow = Hud.openWindow(questListRect[1], questListRect[2], questListRect[3], questListRect[4], 6, Hud.windowColor, 3);
            // The reward is given only when the reward popup is dismissed.
            Sound.giveQuestReward(questGroup.questIds[questScroll + questCursor]);
         }

      } else if (questAlreadyAccepted) {
         if (Input.isPressed(16384)) {
            questAlreadyAccepted = false;
         }

      } else if (questAlreadyDone) {
         if (Input.isPressed(16384)) {
            questAlreadyDone = false;
         }

      } else if (questAskAccept) {
         if (Input.isPressed(1)) {
            questAcceptChoice = 0;
         }

         if (Input.isPressed(2)) {
            questAcceptChoice = 1;
         }

         if (Input.isPressed(16384)) {
            switch(questAcceptChoice) {
            case 0 -> {
               Quest.all[questGroup.questIds[questScroll + questCursor]].status = 1;
               questAskAccept = false;
               questAcceptChoice = 0;
               questAccepted = true;
               Hud.removeWindow(Hud.mainWindow);
               Hud.removeWindow(Hud.sideWindow);
               Hud.popupWindow = Hud.openWindow(questMessageRect[1], questMessageRect[2], questMessageRect[3], questMessageRect[4], 6, Hud.windowColor, 3);
            }

            case 1 -> {
               questAskAccept = false;
               questAcceptChoice = 0;
            }

            default -> { }
            }

         }
      } else {
         // The cursor moves within three rows and scrolling takes over at the edges: with 5
         // quests, down from row 2 at scroll 0 gives scroll 1 and the fourth quest.
         if (Input.isPressed(1)) {
            questAlreadyDone = false;
            questAlreadyAccepted = false;
            if (questCursor == 0) {
               if (questScroll != 0) {
                  --questScroll;
               }
            } else {
               --questCursor;
            }
         } else if (Input.isPressed(2)) {
            questAlreadyDone = false;
            questAlreadyAccepted = false;
            // Stops at the last quest: scroll + cursor + 1 must stay below count.
            if (questScroll + questCursor + 1 < questGroup.count) {
               if (questCursor < 2) {
                  ++questCursor;
               } else {
                  ++questScroll;
               }
            }
         }

         if (Input.isPressed(16384)) {
            if (Quest.all[questGroup.questIds[questScroll + questCursor]].status == 0) {
               questAskAccept = true;
            } else if (Quest.all[questGroup.questIds[questScroll + questCursor]].status == 99) {
               Quest.all[questGroup.questIds[questScroll + questCursor]].status = 100;
               questSubmitted = true;
               Hud.removeWindow(Hud.mainWindow);
               Hud.removeWindow(Hud.sideWindow);
               Hud.popupWindow = Hud.openWindow(questMessageRect[1], questMessageRect[2], questMessageRect[3], questMessageRect[4], 6, Hud.windowColor, 3);
            } else if (Quest.all[questGroup.questIds[questScroll + questCursor]].status == 100) {
               questAlreadyDone = true;
            } else {
               questAlreadyAccepted = true;
            }
         }

         if (Input.isPressed(8192)) {
            changeState(16);
         }

      }
   }

   /**
    * A popup's text replaces the list and detail while it is open.
    */
   private static void drawQuestScreen(Graphics graphics) {
      drawGameWorld(graphics);
      if (Hud.windowsReady) {
         if (questAccepted) {
            graphics.setColor(16711680);
            drawWrappedText(graphics, Quest.all[questGroup.questIds[questScroll + questCursor]].acceptText, questMessageRect, 16776960, 16776960, false);
            return;
         }

         if (questSubmitted) {
            graphics.setColor(16711680);
            drawWrappedText(graphics, Quest.all[questGroup.questIds[questScroll + questCursor]].completeText, questMessageRect, 16776960, 16776960, false);
            return;
         }

         if (questRewardShown) {
            graphics.setColor(16711680);
            drawWrappedText(graphics, "获得奖励：" + getQuestReward(questGroup.questIds[questScroll + questCursor]), questMessageRect, 16776960, 16776960, false);
            return;
         }

         drawQuestList(graphics, questListRect, 16777215, 65535);
         drawQuestDetail(graphics, questDetailRect, 16777215, 65535);
      }
   }

   /**
    * Builds a comma-separated reward text; -32768 marks an absent part, and unknown reward types
    * add nothing. Example: type 14 with 500 plus 2 of an item gives 金钱+500,<item name>X2.
    */
   public static final String getQuestReward(int questId) {
      Quest quest = Quest.all[questId];
      String result = "";
      if (quest.firstRewardType != -32768) {
         switch(quest.firstRewardType) {
         case 1 -> result = result + "最大生命+" + quest.firstRewardValue;
         case 3 -> result = result + "最大魔法+" + quest.firstRewardValue;
         case 4 -> result = result + "攻击力+" + quest.firstRewardValue;
         case 5 -> result = result + "防御力+" + quest.firstRewardValue;
         case 14 -> result = result + "金钱+" + quest.firstRewardValue;
         case 19 -> result = result + "等级+" + quest.firstRewardValue;
         case 35 -> result = result + "经验值+" + quest.firstRewardValue;
         default -> { }
         }
      }

      if (quest.secondRewardType != -32768) {
         // result still refers to the initial literal only while nothing was appended, so this
         // reference test tells whether a comma is needed.
         if (result != "") {
            result = result + ",";
         }

         switch(quest.secondRewardType) {
         case 1 -> result = result + "最大生命+" + quest.secondRewardValue;
         case 3 -> result = result + "最大魔法+" + quest.secondRewardValue;
         case 4 -> result = result + "攻击力+" + quest.secondRewardValue;
         case 5 -> result = result + "防御力+" + quest.secondRewardValue;
         case 14 -> result = result + "金钱+" + quest.secondRewardValue;
         case 19 -> result = result + "等级+" + quest.secondRewardValue;
         case 35 -> result = result + "经验值+" + quest.secondRewardValue;
         default -> { }
         }
      }

      if (quest.itemId != -32768) {
         if (result != "") {
            result = result + ",";
         }

         GameItem item = GameItem.create(1, quest.itemId);
         result = result + item.getName() + "X" + quest.itemCount;
      }

      if (quest.equipId != -32768) {
         if (result != "") {
            result = result + ",";
         }

         GameItem item = GameItem.create(0, quest.equipId);
         result = result + item.getName() + "X" + quest.equipCount;
      }

      return result;
   }

   /**
    * Three rows 20 pixels apart, numbered from 1 by position; the cursor row uses selectedColor,
    * handed-in quests grey, the rest color.
    */
   public static final void drawQuestList(Graphics graphics, int[] rect, int selectedColor, int color) {
      for(int i = 0; i < 3; ++i) {
         Quest quest = Quest.all[questGroup.questIds[questScroll + i]];
         if (questScroll + i >= questGroup.count) {
            return;
         }

         String line;
         if (quest.kind == 0) {
            line = (questScroll + i + 1) + "." + "主线:" + quest.title;
         } else {
            line = (questScroll + i + 1) + "." + "支线:" + quest.title;
         }

         if (questCursor == i) {
            graphics.setColor(selectedColor);
            graphics.drawString(line, rect[1], rect[2] + i * 20, 0);
         } else if (quest.status == 100) {
            graphics.setColor(125, 125, 125);
            graphics.drawString(line, rect[1], rect[2] + i * 20, 0);
         } else {
            graphics.setColor(color);
            graphics.drawString(line, rect[1], rect[2] + i * 20, 0);
         }
      }
   }

   /**
    * The notices and the accept question take the box over; otherwise the description, status and
    * rewards scroll upward 2 pixels per frame.
    */
   public static final void drawQuestDetail(Graphics graphics, int[] rect, int selectedColor, int color) {
      if (questAlreadyAccepted) {
         graphics.setColor(color);
         graphics.drawString("你已经接受了这个任务！", rect[1], rect[2], 0);
         return;
      }

      if (questAlreadyDone) {
         graphics.setColor(color);
         graphics.drawString("你已经完成了这个任务！", rect[1], rect[2], 0);
         return;
      }

      if (questAskAccept) {
         graphics.setColor(color);
         graphics.drawString(acceptQuestText, rect[1], rect[2], 0);
         switch(questAcceptChoice) {
         case 0 -> {
            graphics.setColor(selectedColor);
            graphics.drawString("是", rect[1], rect[2] + 20, 0);
            graphics.setColor(color);
            graphics.drawString("否", rect[1], rect[2] + 40, 0);
         }
         case 1 -> {
            graphics.setColor(color);
            graphics.drawString("是", rect[1], rect[2] + 20, 0);
            graphics.setColor(selectedColor);
            graphics.drawString("否", rect[1], rect[2] + 40, 0);
         }
         default -> { }
         }
         return;
      }

      Quest quest = Quest.all[questGroup.questIds[questScroll + questCursor]];
      String statusText = "";
      switch(quest.status) {
      case 0 -> statusText = "未接受";
      case 1 -> statusText = "未完成";
      case 99 -> statusText = "已完成,未提交";
      case 100 -> statusText = "已完成";
      default -> { }
      }

      String detail = quest.description + "|" + "任务状态：" + statusText;
      String fullText = detail + "|任务奖励：|" + getQuestReward(questGroup.questIds[questScroll + questCursor]);
      graphics.setColor(color);
      // Scrolls the text upwards and restarts it once it has left the box
      int textBottom = drawScrollingText(graphics, fullText, questTextY -= 2, rect, 20);
      // Restarts once the offset passes the text height: for 90 pixels of text in an 80-high box
      // the offset runs from 80 down past -90, about 86 frames.
      if (-questTextY > textBottom - rect[2]) {
         questTextY = rect[4];
      }
   }

   // Draws text split at '|' or at the box width; returns the y below the last line
   public static final int drawScrollingText(Graphics graphics, String text, int offsetY, int[] rect, int anchor) {
      // Width includes the current char; on overflow the index steps back so that char begins the
      // next line. '|' ends a line and is not drawn. Only anchors 17 and 20 draw, but every line
      // moves y down by font height plus 2, and the result ignores offsetY.
      String line = null;
      int lineWidth = 0;
      int x = rect[1];
      int y = rect[2];
      int maxWidth = rect[3];
      int bottom = 0;
      int lineStart = 0;

      for(int i = 0; i < text.length(); ++i) {
         lineWidth += graphics.getFont().charWidth(text.charAt(i));
         if (text.charAt(i) == '|') {
            line = text.substring(lineStart, i);
            lineStart = i + 1;
            lineWidth = 0;
         } else if (lineWidth > maxWidth) {
            --i;
            line = text.substring(lineStart, i + 1);
            lineWidth = 0;
            lineStart = i + 1;
         } else if (i == text.length() - 1) {
            line = text.substring(lineStart, i + 1);
            lineWidth = 0;
         }

         if (line != null) {
            graphics.setClip(rect[1], rect[2], rect[3], rect[4]);
            switch(anchor) {
            case 17:
               x = rect[1] + rect[3] / 2;
               graphics.drawString(line, x, y + offsetY, anchor);
               break;
            case 20:
               graphics.drawString(line, x, y + offsetY, anchor);
               break;
            default:
               break;
            }

            bottom = y += graphics.getFont().getHeight() + 2;
            line = null;
            graphics.setClip(0, 0, 240, 320);
         }
      }

      return bottom;
   }

   // Draws text wrapped to the box width; '#' forces a line break
   public static final void drawWrappedText(Graphics graphics, String text, int[] rect, int color, int innerColor, boolean outlined) {
      // Lines grow while narrower than width - 4 in the small system font; the char that made a
      // line too wide is taken back. A '#' ends the line and is skipped. Rows are spaced by the
      // font height.
      messageFont = Font.getFont(0, 0, 8);
      int start = 0;
      int end = 0;
      int lineHeight = messageFont.getHeight();
      int left = rect[1];
      int width = rect[3];
      int top = rect[2];
      int textX = left + 2;
      graphics.setClip(rect[1], rect[2], rect[3], rect[4]);
      graphics.setFont(messageFont);
      graphics.setColor(color);
      boolean finished = false;
      boolean hitMark = false;
      int row = 0;

      while(!finished) {
         while(messageFont.stringWidth(text.substring(start, end)) < width - 4) {
            ++end;
            if (end > text.length()) {
               finished = true;
               break;
            }

            if (end < text.length() && text.charAt(end) == '#') {
               hitMark = true;
               break;
            }
         }

         if (!hitMark) {
            --end;
         }

         if (outlined) {
            drawOutlined(graphics, text.substring(start, end), textX, top + row * lineHeight + 2, color, innerColor, 0);
         } else {
            graphics.drawString(text.substring(start, end), textX, top + row * lineHeight + 2, 20);
         }

         if (hitMark) {
            ++end;
         }

         start = end;
         ++row;
         hitMark = false;
      }
   }

   /**
    * Four one-pixel offsets in the outline color, then the text on top.
    */
   static void drawOutlined(Graphics graphics, String text, int x, int y, int outlineColor, int textColor, int anchor) {
      graphics.setColor(outlineColor);
      graphics.drawString(text, x - 1, y, anchor);
      graphics.drawString(text, x + 1, y, anchor);
      graphics.drawString(text, x, y - 1, anchor);
      graphics.drawString(text, x, y + 1, anchor);
      graphics.setColor(textColor);
      graphics.drawString(text, x, y, anchor);
   }

   private static boolean isAlwaysTrue() {
      return true;
   }

   /**
    * Picks the SoftKeys.play argument: no call on the way from splash to volume, 1 for the main
    * menu and the volume screen opened from it, 0 outside play, then by scene in play: 0 for scene
    * 0, 2 for scenes 7 to 9, else 1.
    */
   public static final void updateSoftKeys() {
      if (prevState == 0 && state == 21) {
         return;
      }

      if (state == 2) {
         SoftKeys.play(1);
         return;
      }

      if (prevState == 2 && state == 21) {
         SoftKeys.play(1);
         return;
      }

      if (prevState != 4 && state != 4 && state != 16 && state != 17 && state != 18 && state != 19 && state != 3 && state != 21) {
         SoftKeys.play(0);
         return;
      }

      if (sceneId == 0) {
         SoftKeys.play(0);
         return;
      }

      if (sceneId != 7 && sceneId != 8 && sceneId != 9) {
         SoftKeys.play(1);
         return;
      }

      SoftKeys.play(2);
   }

   /**
    * Prepares the story text typed out in state 6, wrapped at 210 pixels.
    */
   private static void enterCreditsData() {
      creditsTick = 0;
      creditsRow = 0;
      creditsChar = 0;
      creditsDone = false;
      textLines = null;
      creditsLine = 0;
      textLines = MathUtil.splitLines(storyText, Fonts.defaultFont, 210);
   }

   /**
    * The tick cycles up to 100 and back to 0; mask 8192 or the end of the text returns to the main
    * menu.
    */
   private static void updateCreditsTick() {
      ++creditsTick;
      if (creditsTick > 100) {
         creditsTick = 0;
      }

      if (Input.isPressed(8192) || creditsDone) {
         changeState(2);
         Hud.resetEffects();
      }

   }

   private static void leaveCredits() {
      creditsTick = 0;
      creditsRow = 0;
      creditsChar = 0;
      creditsDone = false;
      textLines = null;
      creditsLine = 0;
      Hud.resetEffects();
      Hud.clearEffects();
   }

   // Types the story text out character by character
   private static void drawCredits(Graphics graphics) {
      // One char is added every 4 ticks; a row counts as done when the count reaches its length
      // minus one. On the last row creditsLine counts frames: at 60 a fade starts and after 90 the
      // screen ends.
      fillScreen(graphics, 0);
      pageCount = (textLines.length - 1) / 10 + 1;
      if (pageIndex >= pageCount || pageIndex < 0) {
         pageIndex = (pageIndex + pageCount) % pageCount;
      }

      if (textLines != null) {
         for(int row = 0; row < creditsRow; ++row) {
            MathUtil.drawString(graphics, textLines[row], 30, 60 + 25 * row, 36, 16777215, 0);
         }

         if (!creditsDone) {
            MathUtil.drawString(graphics, textLines[creditsRow].substring(0, creditsChar), 30, 60 + 25 * creditsRow, 36, 16777215, 0);
         }

         if (creditsTick % 4 == 0 && creditsChar < textLines[creditsRow].length()) {
            ++creditsChar;
         }

         if (creditsChar == textLines[creditsRow].length() - 1 && creditsRow < textLines.length - 1) {
            ++creditsRow;
            creditsChar = 0;
         }

         if (creditsRow == textLines.length - 1) {
            ++creditsLine;
            if (creditsLine == 60) {
               Hud.startFade((byte)1, 0, 1000);
            }

            if (creditsLine > 90) {
               creditsDone = true;
            }
         }
      }

      Hud.drawFade(graphics);

      Hud.drawWindows(graphics);
   }

   /**
    * Confirm unloads the scene and goes to the main menu; mask 8192 opens CraftMenu mode 6 on tab
    * 3.
    */
   private static void updateEndingScreen() {
      if (Input.isPressed(20480)) {
         unloadScene(true);
         changeState(2);
      }

      if (Input.isPressed(8192)) {
         changeState(20);
         CraftMenu.pushMode(6);
         CraftMenu.selectedTab = 3;
      }

   }

   private static void drawEndingScreen(Graphics graphics) {
      fillScreen(graphics, 0);
      String str = "是否返回主菜单?";
      MathUtil.drawString(graphics, str, 120, 160, 33, 16777215, -1);
      graphics.drawString("确定", 0, 295, 0);
      graphics.drawString("返回", 240 - "返回".length() * Fonts.charWidth, 295, 0);
   }

   /**
    * Accessor used by the loader thread to test for completion.
    */
   public static final int getLoadStep() {
      return loadStep;
   }

   public static final int advanceLoadStep() {
      return loadSceneStep();
   }

   /**
    * Per frame: stores the Graphics, then lets the intro, the pause screen or the message box take
    * the frame before the state runs. Each state runs its update and draws only if the update kept
    * the state, since a leave routine may have dropped images the old draw uses.
    */
   public final void paint(Graphics g1) {
      if (!running) {
         return;
      }

      g = g1;
      dg = DirectUtils.getDirectGraphics(g1);
      Hud.frameTime = Hud.currentTime();
      if (Intro.isActive()) {
         Intro.paint(g1);
         return;
      }

      if (paused) {
         if (Input.isPressed(16384)) {
            updateSoftKeys();
            paused = !paused;
         }

         fillScreen(g1, 0);
         g1.setClip(0, 0, 240, 320);
         g1.setFont(Fonts.defaultFont);
         g1.setColor(65535);
         MathUtil.drawCenteredText(g1, Fonts.defaultFont, pauseTitle, 120, 160);
         g1.drawString(pauseHint, 120, 220, 33);
         return;
      }

      // Var 8 is a 1-based item index to mark checked; it is cleared after use.
      if (Sound.vars[8] > 0) {
         CraftMenu.itemChecked[Sound.vars[8] - 1] = true;
         Sound.vars[8] = 0;
      }

      if (showMessage) {
         g1.setColor(0);
         MathUtil.fillTranslucent(g1, 10, 106, 220, 106, 268435456);
         g1.setColor(16438810);
         g1.drawRect(10, 106, 220, 106);
         g1.drawRect(11, 107, 218, 104);
         g1.setFont(Fonts.defaultFont);
         g1.drawString(messageText, 120, 150, 33);
         if (Input.anyPressed()) {
            showMessage = false;
            messageText = null;
         }

         return;
      }

      g1.setFont(Fonts.defaultFont);
      switch(state) {
      case 0 -> {
         updateSplash();
         if (state == 0) {
            drawSplash(g1);
         }
      }
      // State 1 has no draw.
      case 1 -> beginNewGame();
      case 2 -> {
         updateMainMenu();
         if (state == 2) {
            drawMainMenu(g1);
         }
      }
      case 3 -> {
         updateLoadingTick();
         if (state == 3) {
            drawLoadingScreenAlt(g1);
         }
      }
      case 4 -> {
         updateTalkScreen();
         if (state == 4) {
            drawTalkScreen(g1);
         }
      }
      case 5 -> {
         updateEndingScreen();
         if (5 == state) {
            drawEndingScreen(g1);
         }
      }
      case 6 -> {
         updateCreditsTick();
         if (6 == state) {
            drawCredits(g1);
         }
      }
      case 7 -> {
         updateSettingsScreen();
         if (state == 7) {
            drawSettingsScreen(g1);
         }
      }
      case 8 -> {
         updateExitConfirm();
         if (state == 8) {
            drawExitConfirm(g1);
         }
      }
      case 9 -> {
         updateHelpPaging();
         if (state == 9) {
            drawHelpScreen(g1);
         }
      }
      case 10 -> {
         updateAboutPaging();
         if (state == 10) {
            drawAboutScreen(g1);
         }
      }
      case 14 -> {
         updateQuestScreen();
         if (14 == state) {
            drawQuestScreen(g1);
         }
      }
      case 15 -> {
         updateNameDialog();
         if (state == 15) {
            drawNameDialog(g1);
         }
      }
      case 16 -> {
         updateGameState();
         if (state == 16) {
            drawGameScene(g1);
         }
      }
      case 17 -> {
         stepCamera();
         if (state == 17) {
            drawCamera(g1);
         }
      }
      case 18 -> {
         updateChoiceScene();
         if (state == 18) {
            drawChoiceScene(g1);
         }
      }
      case 19 -> {
         updateWorldPause();
         if (state == 19) {
            drawWorldPause(g1);
         }
      }
      case 20 -> {
         updateSaveSlot();
         if (state == 20) {
            drawSaveSlot(g1);
         }
      }
      case 21 -> {
         updateVolumeScreen();
         if (state == 21) {
            drawVolumeScreen(g1);
         }
      }
      case 23 -> {
         updateDeathScreen();
         if (state == 23) {
            drawDeathScreen(g1);
         }
      }
      case 24 -> {
      }
      default -> { }
      }

   }

   /**
    * The intro gets raw key codes; otherwise keys are mapped to masks unless locked. While paused
    * the mapped keys reach Input, so the pause screen can see mask 16384.
    */
   public final void keyPressed(int keyCode) {
      if (Intro.isActive() && !paused) {
         Intro.keyPressed(keyCode);
      } else {
         if (keyLocked) {
            return;
         }

         pressKey(Input.mapKeyCode(keyCode));
      }

   }

   /**
    * Sets the mask's bits in Input.keys and passes the result on; releaseKey clears them.
    */
   public static final void pressKey(int keyMask) {
      Input.keys |= keyMask;
      if (Debug.keyLog) {
         System.out.print("press -----> ");
      }

      Input.setKeys(Input.keys);
   }

   public final void keyReleased(int keyCode) {
      if (keyLocked) {
         return;
      }

      releaseKey(Input.mapKeyCode(keyCode));
   }

   public static final void releaseKey(int keyMask) {
      Input.keys &= ~keyMask;
      if (Debug.keyLog) {
         System.out.print("release <----- ");
      }

      Input.setKeys(Input.keys);
   }

   /**
    * Fixed 50 ms frames: poll, repaint and wait for the paint, then yield until the frame's end. A
    * slow frame starts the next one at once without catching up.
    */
   public final void run() {
      long nextInterval = 50L;

      while(running) {
         long frameEnd = System.currentTimeMillis() + nextInterval;
         Input.poll();
         this.repaint();
         this.serviceRepaints();

         while(frameEnd > System.currentTimeMillis()) {
            Thread.yield();
         }
      }

      // After the loop ends the app is destroyed.
      if (!running) {
         exitGame();
      }

   }

   public static final void exitGame() {
      CMIDlet.instance.destroyApp(true);
   }

   /**
    * Resets the clip to the full 240 by 320 screen before filling, so the fill is not cut by a
    * clip left from earlier drawing.
    */
   public static final void fillScreen(Graphics graphics, int color) {
      graphics.setColor(color);
      graphics.setClip(0, 0, 240, 320);
      graphics.fillRect(0, 0, 240, 320);
   }

   static {
      // Sets the starting values: the frame loop runs, scene 0 is current with no previous scene,
      // and the actor pools have 80 entries.
      int[] styleColors = new int[]{255, 255, 65280, 16711680, 16777215};
      Font[] styleFonts = new Font[]{Fonts.defaultFont, Fonts.secondFont, Fonts.thirdFont};
      int[] colorIds = new int[]{0, 1, 2};
      int[] fontIds = new int[]{0, 1, 2};
      int[] sizeIds = new int[]{0, 1, 2};
      avatarVisible = false;
      pauseTitle = "游戏已暂停";
      pauseHint = "按中键或5键继续";
      running = true;
      prevSceneId = -1;
      sceneId = 0;
      actors = new Actor[80];
      nextActor = new int[80];
      prevActor = new int[80];
      drawNext = new int[80];
      TileRenderer.initBuffer();
      pendingClassId = -1;
      String[] mapNames = new String[]{"", "枯树之林", "海底世界", "古猿之洞", "瓦岗寨", "山贼巢穴", "洞穴迷踪一", "海底深处", "沙漠绿洲", "洛阳", "沙漠中部", "洞穴迷踪二", "海底迷宫", "长安郊外", "长安", "沙漠深处", "怨灵之路", "邪灵之墓"};
      forceRedraw = true;
      savedStates = new Hashtable();
      int[] questBoxRect = new int[]{29, 213, 176, 76};
      questMessageRect = new int[]{0, 45, 125, 150, 70};
      questDetailRect = new int[]{0, 10, 230, 220, 80};
      // A box 12 chars wide centred on the screen: with charWidth 12, x 48 and width 144; its
      // height is max(3 lines + 8, 64), centred on y 160.
      questListRect = new int[]{0, (240 - 12 * Fonts.charWidth) / 2, 160 - Math.max(Fonts.lineHeight * 3 + 8, 64) / 2, 240 - (240 - 12 * Fonts.charWidth), Math.max(Fonts.lineHeight * 3 + 8, 64)};
      acceptQuestText = "接受此任务吗？";
      showMessage = false;
      messageText = null;
      storyText = "一场恶战后，&萨斯蒂尔身体被摧毁了，&灵魂也险些被打散。&艾瓦娜从此走上了&孤独的道路，&她的目的地又在哪儿？&见过她的人都称其为&黑暗游侠！";
   }
}
