package unnamed;

import java.io.DataInputStream;

/**
 * The script and event system (not audio): the global script variables and kill counters, the
 * current scene's texts, scripts and actor programs, and the running script. The command
 * interpreter itself is not written yet; update() only hands play back while no script runs.
 */
public final class Sound {
   // Global script variables (7 flight request, 8 unlock request, 11 tutorial step, 12 scroll
   // spawner, 54 chosen companion + 1, 56-58 companions unlocked) and their types (2 = cleared on
   // every scene change)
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

   /** A running script. done = it waits for its driven actors. */
   public static final class Task {
      public boolean done;
   }

   public static void init() {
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
    * args...}; data/tables.py lists the opcodes the data uses (the interpreter is not written yet).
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
            in.readFully(programs[i][j] = new byte[in.readShort()]);
         }
      }
      return programs;
   }

   /** The actor of a record, or null for narration (id < 0) or when it is not in play. */
   public static Actor findActor(int actorId) {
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
         GameWorld.player.setLevel(GameWorld.player.stats[19] + value);
      } else {
         GameWorld.player.stats[type] += value;
      }
   }

   /** True while an actor still runs an event program. */
   public static boolean stepEvent() {
      return eventCount > 0;
   }

   /** True while an actor still runs a script program. */
   public static boolean stepScript() {
      return scriptCount > 0;
   }

   /** Runs in state 16. With no script running, play goes on. */
   public static void update() {
      if (current == null) {
         GameWorld.changeState(4);
      }
   }

   /** Indexes into Quest.all of the quests accepted and not yet submitted (status 1 or 99). */
   public static int[] getActiveOrders() {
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
