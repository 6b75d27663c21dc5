package unnamed;

import java.io.DataInputStream;

/**
 * Item tables for the three item types GameItem knows: gear (weapon*), bag items (equipment*) and
 * skills (potion*), the shops, the starting equipment and the starting skills.
 */
public final class GameData {
   // Gear: info {icon, price, 0, category (0 weapon, 1 armour, 4 ring)}, stat deltas, {name}
   public static short[][] weaponInfo;
   public static int[][] weaponStats;
   public static String[][] weaponTexts;
   // Bag items: info {icon, price, 0, category 4}, stats added on use, {name, description}
   public static short[][] equipmentInfo;
   public static int[][] equipmentStats;
   public static String[][] equipmentTexts;
   // Skills: info {icon, category, next level id (-1 = max), 0, 0, 0, proficiency cost}, stats
   // ([4] = damage), {name, description}
   public static short[][] potionInfo;
   public static int[][] potionStats;
   public static String[][] potionTexts;
   // The gear table; its length is where bag ids begin in PlayerScene.countItems
   public static short[][] equipmentDefs;
   // [map] = ids on sale: gear, bag items, bag items taken in exchange
   public static short[][] shopWeapons;
   public static short[][] shopEquipment;
   public static short[][] shopPotions;
   // [0] = gear ids created and equipped on a new game (-1 = none)
   public static short[][] initialEquipment;
   // [row][3] and [row][5] = the two starting skills
   public static short[][] table;

   /**
    * Reads /bin/item.bin:
    * <pre>
    * gear, bag items, skills: each s16 n, n x {shorts info, shorts stats (12), s16 nText, nText x UTF}
    * table shopWeapons, table shopEquipment, table shopPotions    (one row per map)
    * table initialEquipment, table table
    * </pre>
    * where shorts is an s16 count followed by that many s16 values, and table an s16 row count
    * followed by that many shorts.
    */
   public static void load() {
      // On any read error the message is printed and the stream is left open. Tables read before
      // the error keep their new values, and the others keep their old ones (null on first load).
      DataInputStream in = ActionScript.open("/bin/item.bin");
      try {
         int count = in.readShort();
         weaponInfo = new short[count][];
         weaponStats = new int[count][];
         weaponTexts = new String[count][];
         readItems(in, weaponInfo, weaponStats, weaponTexts);
         count = in.readShort();
         equipmentInfo = new short[count][];
         equipmentStats = new int[count][];
         equipmentTexts = new String[count][];
         readItems(in, equipmentInfo, equipmentStats, equipmentTexts);
         count = in.readShort();
         potionInfo = new short[count][];
         potionStats = new int[count][];
         potionTexts = new String[count][];
         readItems(in, potionInfo, potionStats, potionTexts);
         // The same array, not a copy: a change through either name shows in both.
         equipmentDefs = weaponInfo;
         // Each shop table has one row per map, so a map's index must be below its row count.
         shopWeapons = ActionScript.readTable(in);
         shopEquipment = ActionScript.readTable(in);
         shopPotions = ActionScript.readTable(in);
         initialEquipment = ActionScript.readTable(in);
         table = ActionScript.readTable(in);
         in.close();
      } catch (Exception e) {
         System.out.println("GameData.load: " + e);
      }
   }

   /**
    * Fills the arrays the caller sized; their lengths come from the count read just before.
    */
   private static void readItems(DataInputStream in, short[][] info, int[][] stats, String[][] texts) throws java.io.IOException {
      for (int i = 0; i < info.length; ++i) {
         info[i] = ActionScript.readShorts(in);
         short[] values = ActionScript.readShorts(in);
         // Stats are signed 16-bit in the file and are widened to int in memory.
         stats[i] = new int[values.length];
         for (int j = 0; j < values.length; ++j) {
            stats[i][j] = values[j];
         }
         // Gear items carry one text (name) and bag items and skills two (name, description); the
         // count is read per item.
         texts[i] = new String[in.readShort()];
         for (int j = 0; j < texts[i].length; ++j) {
            texts[i][j] = in.readUTF();
         }
      }
   }
}
