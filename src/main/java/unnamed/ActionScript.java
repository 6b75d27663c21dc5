package unnamed;

import java.io.DataInputStream;

/**
 * The game's data tables: actor templates, the current scene's actor records and cutscenes, text
 * styles, choices, and the animation and image slots the scenes fill. All tables are static; the
 * one instance only runs the loaders.
 *
 * <p>Every file is read with DataInputStream. In the layouts below, {@code shorts} is an s16 count
 * followed by that many s16 values, and {@code table} is an s16 row count followed by that many
 * {@code shorts}.
 */
public final class ActionScript {
   private static ActionScript instance;

   // Templates, indexed by the template id in record word 0
   public static short[] classIds;
   public static short[] typeFlags;

   // Animation slots (animation id in amn.bin) and the image banks they draw from
   public static int animationCount;
   public static AnimationData[] animations;
   public static ImageBank[] images;
   // Animation id of the portrait sheet, and of the item-icon sheet
   public static short portraitAnim;
   public static short iconAnim;

   // [style] = {colour index, font index}
   public static short[][] signStyles;
   public static String[] choicePrompts;
   public static short[][] choiceSigns;
   public static String[][] choiceOptions;
   public static int[] choiceResults;

   // The current scene: actor records, cutscenes and scene flags
   public static int actorCount;
   public static short[] actorData;
   public static int[] actorOffsets;
   public static int cutsceneCount;
   public static short[] cutsceneLengths;
   public static byte[] cutsceneActorCounts;
   public static short[][] cutsceneActors;
   public static byte[][][] cutsceneData;
   public static int sceneFlags;

   public static ActionScript getInstance() {
      if (instance == null) {
         instance = new ActionScript();
      }
      return instance;
   }

   /** Nothing is loaded yet: portraits and item icons stay off until loadData. */
   public void init() {
      portraitAnim = -1;
      iconAnim = -1;
   }

   /**
    * Reads /bin/data.bin:
    * <pre>
    * s16 animationCount, s16 imageCount
    * s16 nTemplate, nTemplate x {s16 classId, s16 typeFlags}
    * s16 portraitAnim, s16 iconAnim
    * table signStyles            row = {colour index (0 = the dialog colour, else Fonts.colors), font 0..2}
    * shorts varTypes             Sound.varTypes[i] (2 = cleared on every scene change)
    * </pre>
    */
   public void loadData() {
      // A missing file gives a null stream; the first read then throws, and the catch below only
      // logs it.
      DataInputStream in = open("/bin/data.bin");
      try {
         animationCount = in.readShort();
         // The slots start empty; loading a scene fills the ones it uses, so any slot may still be
         // null.
         animations = new AnimationData[animationCount];
         images = new ImageBank[in.readShort()];
         int count = in.readShort();
         classIds = new short[count];
         typeFlags = new short[count];
         for (int i = 0; i < count; ++i) {
            classIds[i] = in.readShort();
            typeFlags[i] = in.readShort();
         }
         portraitAnim = in.readShort();
         iconAnim = in.readShort();
         signStyles = readTable(in);
         short[] types = readShorts(in);
         // Sound.varTypes must have at least types.length entries; a longer list throws, and the
         // catch only logs it.
         for (int i = 0; i < types.length; ++i) {
            Sound.varTypes[i] = (byte)types[i];
         }
         in.close();
      } catch (Exception e) {
         System.out.println("loadData: " + e);
      }
   }

   /**
    * Reads /bin/text.bin:
    * <pre>
    * s16 nChoice, nChoice x {UTF prompt, shorts signs (triples), s16 nOption, nOption x UTF}
    * s16 nQuest, nQuest x {s8 present, if 1: s16 kind, UTF title, UTF description, UTF acceptText,
    *     UTF completeText, s16 firstRewardType, firstRewardValue, secondRewardType,
    *     secondRewardValue, itemId, itemCount, equipId, equipCount}      (-32768 = none)
    * s16 nGroup, nGroup x {s16 count, shorts questIds (at least 3)}
    * </pre>
    */
   public void loadText() {
      DataInputStream in = open("/bin/text.bin");
      try {
         int count = in.readShort();
         choicePrompts = new String[count];
         choiceSigns = new short[count][];
         choiceOptions = new String[count][];
         choiceResults = new int[count];
         for (int i = 0; i < count; ++i) {
            choicePrompts[i] = in.readUTF();
            choiceSigns[i] = readShorts(in);
            choiceOptions[i] = new String[in.readShort()];
            for (int j = 0; j < choiceOptions[i].length; ++j) {
               choiceOptions[i][j] = in.readUTF();
            }
         }
         Quest.all = new Quest[in.readShort()];
         for (int i = 0; i < Quest.all.length; ++i) {
            // An absent quest leaves its slot null, so readers of Quest.all must skip null
            // entries.
            if (in.readByte() == 1) {
               Quest quest = Quest.all[i] = new Quest();
               quest.kind = in.readShort();
               quest.title = in.readUTF();
               quest.description = in.readUTF();
               quest.acceptText = in.readUTF();
               quest.completeText = in.readUTF();
               quest.firstRewardType = in.readShort();
               quest.firstRewardValue = in.readShort();
               quest.secondRewardType = in.readShort();
               quest.secondRewardValue = in.readShort();
               quest.itemId = in.readShort();
               quest.itemCount = in.readShort();
               quest.equipId = in.readShort();
               quest.equipCount = in.readShort();
            }
         }
         QuestGroup.groups = new QuestGroup[in.readShort()];
         for (int i = 0; i < QuestGroup.groups.length; ++i) {
            QuestGroup group = QuestGroup.groups[i] = new QuestGroup();
            group.count = in.readShort();
            group.questIds = readShorts(in);
         }
         in.close();
      } catch (Exception e) {
         System.out.println("loadText: " + e);
      }
   }

   /**
    * Reads /bin/a&lt;sceneId&gt;.bin and makes room for the scene's actors in GameWorld:
    * <pre>
    * s16 sceneFlags              bits 2/4: the scene has a parallax scroll background
    * s16 nActor, nActor x shorts record
    *     record words: 0 template, 1 animation id, 2 flags (2 dormant, 4 always active,
    *     16 kept across scenes, 64 wakes when out of view), 3 action, 4-6 unused, 7 facing -1/1,
    *     8-9 x,y in px, 10-13 bounds left,top,right,bottom in px, 14 param count, 15.. params
    * s16 nCutscene, nCutscene x {s16 length in steps, shorts actor record ids,
    *     one track per actor: s16 nByte, nByte x s8}
    * </pre>
    * A track (read by Actor.updateCutscene) is keyframes {u16 step, u8 op, s16 args...} in step
    * order, with the ops of the actor programs (see Sound.loadScene).
    */
   public void loadScene(int sceneId) {
      DataInputStream in = open("/bin/a" + sceneId + ".bin");
      try {
         sceneFlags = in.readShort();
         actorCount = in.readShort();
         // Records are first kept apart because the total length is known only after all are read.
         // Offsets are running sums: records of 17 and 20 words give offsets 0 and 17 and 37 words
         // in actorData.
         short[][] records = new short[actorCount][];
         actorOffsets = new int[actorCount];
         int length = 0;
         for (int i = 0; i < actorCount; ++i) {
            records[i] = readShorts(in);
            actorOffsets[i] = length;
            length += records[i].length;
         }
         actorData = new short[length];
         for (int i = 0; i < actorCount; ++i) {
            System.arraycopy(records[i], 0, actorData, actorOffsets[i], records[i].length);
         }
         cutsceneCount = in.readShort();
         cutsceneLengths = new short[cutsceneCount];
         cutsceneActorCounts = new byte[cutsceneCount];
         cutsceneActors = new short[cutsceneCount][];
         cutsceneData = new byte[cutsceneCount][][];
         for (int i = 0; i < cutsceneCount; ++i) {
            cutsceneLengths[i] = in.readShort();
            cutsceneActors[i] = readShorts(in);
            // A byte holds at most 127, so a cutscene lists no more actors than that.
            cutsceneActorCounts[i] = (byte)cutsceneActors[i].length;
            cutsceneData[i] = new byte[cutsceneActors[i].length][];
            for (int j = 0; j < cutsceneData[i].length; ++j) {
               // A track shorter in the file than its length makes readFully throw, which ends the
               // whole scene read.
               in.readFully(cutsceneData[i][j] = new byte[in.readShort()]);
            }
         }
         in.close();
      } catch (Exception e) {
         System.out.println("loadScene " + sceneId + ": " + e);
      }
      // This runs even when the read failed: both arrays are new, sized by whatever actorCount
      // holds then, and every earlier per-actor entry is dropped.
      GameWorld.shellOfActor = new short[actorCount];
      GameWorld.actorTileMask = new long[actorCount];
   }

   static DataInputStream open(String path) {
      return new DataInputStream(ActionScript.class.getResourceAsStream(path));
   }

   static short[] readShorts(DataInputStream in) throws java.io.IOException {
      // The count is a signed s16: at most 32767 values, and a negative count throws.
      short[] values = new short[in.readShort()];
      for (int i = 0; i < values.length; ++i) {
         values[i] = in.readShort();
      }
      return values;
   }

   static short[][] readTable(DataInputStream in) throws java.io.IOException {
      short[][] rows = new short[in.readShort()][];
      for (int i = 0; i < rows.length; ++i) {
         rows[i] = readShorts(in);
      }
      return rows;
   }
}
