package unnamed;

import java.io.DataInputStream;

/**
 * The script and event system (not audio): the global script variables and kill counters, the
 * current scene's texts, scripts and actor programs, and the interpreter of the running script
 * (state 16). A command that opens a screen (dialog, choice, camera, cutscene, quest board, menu)
 * sets it up and changes state; that screen changes back to state 16 when it closes, and the script
 * goes on with its next command.
 */
public final class Sound {
   // Global script variables (7 flight request, 8 unlock request, 11 tutorial step, 12 scroll
   // spawner, 13 the content's countdown running, 54 chosen companion + 1, 56-58 companions
   // unlocked) and their types (2 = cleared on every scene change)
   public static short[] vars;
   public static byte[] varTypes;
   // Kill counters, raised by bosses with a reward id
   public static int[] counts;

   // The current scene's dialog texts with their sign triples, scripts and actor programs
   public static String[] texts;
   public static short[][] textSigns;
   public static byte[][][] scriptData;
   public static byte[][][] eventData;

   // Actors running a script or an event program
   public static int scriptCount;
   public static int eventCount;
   // The running script; busy while the interpreter waits inside state 16
   public static Task current;
   public static boolean busy;

   // Script commands (data/tables.py writes them): {u8 op, s16 args...}; an IF_* jumps to its
   // last argument (a command index) when its condition is false
   private static final int END = 0, DIALOG = 1, CHOICE = 2, IF_CHOICE = 3, CAMERA = 4, CUTSCENE = 5;
   private static final int QUEST_BOARD = 6, MENU = 7, CREDITS = 8, ENDING = 9, SCENE = 10, MESSAGE = 11;
   private static final int TIMER = 12, STOP_TIMER = 13, SET_VAR = 14, IF_VAR = 16, GOTO = 17, SET_QUEST = 18;
   private static final int IF_QUEST = 19, IF_COUNT = 20, WAIT = 21, ACTOR_EVENT = 22, ACTOR_SCRIPT = 23, SAVE = 26;

   /**
    * A running script: its commands, the next one (pc) and the frames left of a WAIT.
    * waitingForActors: it waits, in play (state 4), for the actors it handed a program; GameWorld
    * changes back to state 16 when the last one ends.
    */
   public static final class Task {
      public boolean waitingForActors;
      byte[][] cmds;
      int pc;
      int timer;

      Task(byte[][] cmds) {
         this.cmds = cmds;
      }
   }

   public static void init() {
      // These lengths fix the layout of the SZWW record: 64 shorts, then 32 ints.
      vars = new short[64];
      varTypes = new byte[64];
      counts = new int[32];
      current = null;
      busy = false;
      scriptCount = 0;
      eventCount = 0;
   }

   /**
    * Reads /bin/e&lt;sceneId&gt;.bin (the running script is kept):
    * <pre>
    * s16 nText, nText x {UTF text, shorts signs (triples: char index, tag type, argument)}
    * s16 nScript, nScript x {s16 nCommand, nCommand x {s16 nByte, nByte x s8}}
    * s16 nEvent, nEvent x {s16 nCommand, nCommand x {s16 nByte, nByte x s8}}
    * </pre>
    * where shorts is an s16 count followed by that many s16 values. A command is {u8 op, s16
    * args...}: the script commands are listed at execute(), the actor programs' at
    * Actor.updateEvent.
    */
   public static void loadScene(int sceneId) {
      DataInputStream in = ActionScript.open("/bin/e" + sceneId + ".bin");
      try {
         texts = new String[in.readShort()];
         textSigns = new short[texts.length][];
         for (int i = 0; i < texts.length; ++i) {
            texts[i] = in.readUTF();
            textSigns[i] = ActionScript.readShorts(in);
         }
         // Scripts come first, then the actor programs, in file order.
         scriptData = readPrograms(in);
         eventData = readPrograms(in);
         in.close();
      } catch (Exception e) {
         System.out.println("Sound.loadScene " + sceneId + ": " + e);
      }
   }

   private static byte[][][] readPrograms(DataInputStream in) throws java.io.IOException {
      byte[][][] programs = new byte[in.readShort()][][];
      for (int i = 0; i < programs.length; ++i) {
         programs[i] = new byte[in.readShort()][];
         for (int j = 0; j < programs[i].length; ++j) {
            // Each command keeps its raw bytes; arg decodes them when the command runs.
            in.readFully(programs[i][j] = new byte[in.readShort()]);
         }
      }
      return programs;
   }

   /** The actor of a record, or null for narration (id < 0) or when it is not in play. */
   public static Actor findActor(int actorId) {
      // shellOfActor gives the record's slot in GameWorld.actors, or a negative value when the
      // record has no actor in play.
      if (actorId < 0 || GameWorld.shellOfActor[actorId] < 0) {
         return null;
      }
      return GameWorld.actors[GameWorld.shellOfActor[actorId]];
   }

   /**
    * Gives a submitted quest's rewards. Reward types are player stat indexes (19, the level, goes
    * through setLevel); items are bag items, equipment is gear. -32768 = none.
    */
   public static void giveQuestReward(int questId) {
      Quest quest = Quest.all[questId];
      giveStat(quest.firstRewardType, quest.firstRewardValue);
      giveStat(quest.secondRewardType, quest.secondRewardValue);
      // For both the item and the equipment, -32768 means none and the count is then ignored. Each
      // unit gets its own GameItem.
      if (quest.itemId != -32768) {
         for (int i = 0; i < quest.itemCount; ++i) {
            GameWorld.player.addToBackpack(GameItem.create(1, quest.itemId));
         }
      }
      if (quest.equipId != -32768) {
         for (int i = 0; i < quest.equipCount; ++i) {
            GameWorld.player.addToInventory(GameItem.create(0, quest.equipId));
         }
      }
   }

   private static void giveStat(int type, int value) {
      if (type == -32768) {
         return;
      }
      if (type == 19) {
         // The level is never added directly; setLevel receives the new total.
         GameWorld.player.setLevel(GameWorld.player.stats[19] + value);
      } else {
         GameWorld.player.stats[type] += value;
      }
   }

   /** True while an actor still runs an event program. */
   public static boolean eventsRunning() {
      return eventCount > 0;
   }

   /** True while an actor still runs a script program. */
   public static boolean scriptsRunning() {
      return scriptCount > 0;
   }

   /** Starts script scriptId of the scene. */
   public static void start(int scriptId) {
      start(scriptData[scriptId]);
   }

   /** Runs the commands as the current script, from the next frame on (state 16). */
   public static void start(byte[][] cmds) {
      // Replaces any running script, starting at command 0. busy is cleared so that a WAIT left by
      // the old script does not carry over.
      current = new Task(cmds);
      busy = false;
      GameWorld.changeState(16);
   }

   /**
    * Runs in state 16: the script's commands one after another until one opens a screen, waits,
    * shows a message or ends the script. With no script running, play goes on.
    */
   public static void update() {
      if (current == null) {
         GameWorld.changeState(4);
         return;
      }

      if (busy) {
         // WAIT n counts down once per frame. Example: WAIT 30 returns for 29 frames and goes on
         // at the 30th. WAIT 0 or 1 goes on at the next frame.
         if (--current.timer > 0) {
            return;
         }

         busy = false;
      }

      // Cleared each time the interpreter runs. A waiting ACTOR command sets it again and leaves
      // state 16.
      current.waitingForActors = false;
      // Stops as soon as a command changes state, sets busy, shows a message or ends the script.
      // pc moves on before execute, so a jump made by the command takes precedence.
      while (current != null && GameWorld.state == 16 && !busy && !GameWorld.showMessage) {
         execute(current.cmds[current.pc++]);
      }
   }

   /**
    * One command. Arguments in brackets:
    * <pre>
    * 0 END                   play goes on (state 4)
    * 1 DIALOG [mode, speaker record (-1 none), portrait side 0/1, portrait action (-1 none), text]
    *                         mode 0/3 box with portrait and name plate, 1 plain box, 2 no box and
    *                         it goes on by itself (state 15)
    * 2 CHOICE [set]          the options of ActionScript choice set (state 18)
    * 3 IF_CHOICE [set, answer, jump]
    * 4 CAMERA [x, y, speed]  pans the screen centre to (x, y) px, speed in 1/256 px a frame (state 17)
    * 5 CUTSCENE [cutscene, controller record] (state 19)
    * 6 QUEST_BOARD [group]   group 1.. of QuestGroup.groups (state 14)
    * 7 MENU [mode, shop type] CraftMenu mode: 5 shop (type 0 gear, 1 bag items, 2 exchange), 13
    *                         companions (state 20)
    * 8 CREDITS, 9 ENDING     end the script (states 6 and 5)
    * 10 SCENE [scene, x, y, facing, keep]  goes to the scene; with keep the script goes on there
    * 11 MESSAGE [text]       a message box until a key is pressed
    * 12 TIMER [ms]           a countdown; at its end the player dies
    * 13 STOP_TIMER           stops the countdown (its time stays shown)
    * 14 SET_VAR [var, value], 16 IF_VAR [var, test (0 ==, 1 !=, 2 <, 3 >=), value, jump]
    * 17 GOTO [command], 18 SET_QUEST [quest, status], 19 IF_QUEST [quest, status, jump]
    * 20 IF_COUNT [counter, at least, jump]
    * 21 WAIT [frames]
    * 22 ACTOR_EVENT, 23 ACTOR_SCRIPT [record, program, wait]  the actor runs program of eventData;
    *                         with wait the script goes on when it is done, meanwhile play runs
    *                         with the player held
    * 26 SAVE                 writes the save (records SAII and SZWW)
    * </pre>
    */
   private static void execute(byte[] c) {
      switch(c[0]) {
      case END -> {
         current = null;
         GameWorld.changeState(4);
      }
      case DIALOG -> {
         GameWorld.dialogMode = arg(c, 0);
         GameWorld.dialogId = arg(c, 1);
         GameWorld.portraitSide = arg(c, 2);
         GameWorld.portraitIndex = arg(c, 3);
         GameWorld.dialogTextIndex = arg(c, 4);
         GameWorld.changeState(15);
      }
      case CHOICE -> {
         // The choice set id is kept as a byte.
         GameWorld.choiceSetId = (byte)arg(c, 0);
         GameWorld.changeState(18);
      }
      case IF_CHOICE -> jumpUnless(ActionScript.choiceResults[arg(c, 0)] == arg(c, 1), c, 2);
      case CAMERA -> {
         // Shifting by 8 gives the 1/256 px units that speed uses. Example: x 100 becomes 25600.
         GameWorld.toX = arg(c, 0) << 8;
         GameWorld.toY = arg(c, 1) << 8;
         GameWorld.cameraSpeed = arg(c, 2);
         GameWorld.changeState(17);
      }
      case CUTSCENE -> {
         GameWorld.cutsceneId = arg(c, 0);
         GameWorld.cutsceneFocusId = arg(c, 1);
         // The controller's actor is created if it is not in play.
         GameWorld.cutsceneActor = GameWorld.getOrCreateActor(arg(c, 1));
         GameWorld.cutsceneStep = -1;
         GameWorld.changeState(19);
      }
      case QUEST_BOARD -> {
         GameWorld.questGroupIndex = arg(c, 0);
         GameWorld.changeState(14);
      }
      case MENU -> {
         CraftMenu.shopType = arg(c, 1);
         GameWorld.changeState(20);
         CraftMenu.pushMode(arg(c, 0));
      }
      case CREDITS -> {
         current = null;
         GameWorld.changeState(6);
      }
      case ENDING -> {
         current = null;
         GameWorld.changeState(5);
      }
      case SCENE -> {
         // Without keep the script ends here. With keep it stays current and goes on in the new
         // scene.
         if (arg(c, 4) == 0) {
            current = null;
         }

         GameWorld.enterSceneAt(arg(c, 0), arg(c, 1), arg(c, 2), arg(c, 3), arg(c, 4) != 0);
      }
      case MESSAGE -> {
         GameWorld.messageText = texts[arg(c, 0)];
         // showMessage holds the loop in update until the message box closes.
         GameWorld.showMessage = true;
      }
      case TIMER -> {
         // The argument is an s16, so the countdown runs at most 32767 ms. A value of 0 or less
         // hides the time.
         GameWorld.playTimeMs = arg(c, 0);
         GameWorld.showPlayTime = GameWorld.playTimeMs > 0;
         GameWorld.timeStopped = false;
      }
      case STOP_TIMER -> GameWorld.timeStopped = true;
      case SET_VAR -> vars[arg(c, 0)] = arg(c, 1);
      case IF_VAR -> {
         int v = vars[arg(c, 0)];
         int value = arg(c, 2);
         int test = arg(c, 1);
         // Every test value above 2 means >=.
         jumpUnless(test == 0 ? v == value : test == 1 ? v != value : test == 2 ? v < value : v >= value, c, 3);
      }
      case GOTO -> current.pc = arg(c, 0);
      case SET_QUEST -> Quest.all[arg(c, 0)].status = arg(c, 1);
      case IF_QUEST -> jumpUnless(Quest.all[arg(c, 0)].status == arg(c, 1), c, 2);
      case IF_COUNT -> jumpUnless(counts[arg(c, 0)] >= arg(c, 1), c, 2);
      case WAIT -> {
         current.timer = arg(c, 0);
         busy = true;
      }
      case ACTOR_EVENT, ACTOR_SCRIPT -> {
         Actor actor = GameWorld.getOrCreateActor(arg(c, 0));
         // Both commands take their program from eventData; only the boolean tells them apart.
         actor.runProgram(eventData[arg(c, 1)], c[0] == ACTOR_SCRIPT);
         if (arg(c, 2) != 0) {
            current.waitingForActors = true;
            GameWorld.changeState(4);
         }
      }
      case SAVE -> {
         // Both records are written together, so the scene and player stay in step with the
         // world's progress.
         Storage.save("SAII", 1);
         Storage.save("SZWW", 1);
      }
      // An unknown opcode is only logged. pc has already moved past it.
      default -> System.out.println("Sound: no command " + c[0]);
      }
   }

   // Argument i of a command: an s16 after the opcode
   private static short arg(byte[] c, int i) {
      // The opcode is one byte, so argument i starts at byte 1 + 2i. Example: argument 2 is bytes
      // 5 and 6.
      return word(c, 1 + 2 * i);
   }

   // The s16 at b[at]
   static short word(byte[] b, int at) {
      // Big-endian. The high byte keeps its sign and the low byte is masked so it is not
      // sign-extended. Example: 0x01, 0xFF gives 511, and 0xFF, 0xFE gives -2.
      return (short)(b[at] << 8 | b[at + 1] & 255);
   }

   private static void jumpUnless(boolean condition, byte[] c, int jumpArg) {
      if (!condition) {
         current.pc = arg(c, jumpArg);
      }
   }

   /** Indexes into Quest.all of the quests accepted and not yet submitted (status 1 or 99). */
   public static int[] getActiveOrders() {
      // Two passes: the first counts to size the array exactly, the second fills it in ascending
      // quest order.
      int count = 0;
      for (int i = 0; i < Quest.all.length; ++i) {
         if (Quest.all[i] != null && (Quest.all[i].status == 1 || Quest.all[i].status == 99)) {
            ++count;
         }
      }
      int[] orders = new int[count];
      count = 0;
      for (int i = 0; i < Quest.all.length; ++i) {
         if (Quest.all[i] != null && (Quest.all[i].status == 1 || Quest.all[i].status == 99)) {
            orders[count++] = i;
         }
      }
      return orders;
   }
}
