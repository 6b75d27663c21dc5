/*
 * Saves and restores game state in MIDP record stores, with the store name choosing what read and
 * write handle. Each pair must write and read the same fields in the same order and width, because
 * a record holds only raw values plus counts for the hash tables. save builds all the bytes in
 * memory before it opens the store, so a failure inside write never opens or changes the record.
 * load parses straight into the live static state, so a record that breaks off partway leaves the
 * fields before the break already overwritten. Each path closes the store in finally.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

// Record stores: SFIG holds the settings (the volume); SAII the scene and the player (position,
// stats, quick slots, inventory, backpack, flight); SZWW the world's progress (script variables
// and counters, quest states, unlocks, saved actor states)
public final class Storage {
   /**
    * Filled by an SAII load with position, stats and quick slots; the inventory, backpack and
    * other PlayerScene statics are restored in place instead.
    */
   public static PlayerScene savedPlayer;
   /**
    * Starts as two empty slots; an SAII load makes it the very same array as
    * savedPlayer.quickSlots.
    */
   public static GameItem[] startItems = new GameItem[2];

   // Reads record recordId of the store and restores what it holds; false when the store or the
   // record is missing or cannot be read
   public static final boolean load(String store, int recordId) {
      RecordStore rs = null;
      try {
         // With createIfNecessary false, a missing store throws instead of being created, and the
         // catch turns that into false.
         rs = RecordStore.openRecordStore(store, false);
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(recordId)));
         // A truncated record (EOFException) or an unknown store name (the IOException from read)
         // also ends up as false.
         read(store, in);
         return true;
      } catch (Exception e) {
         return false;
      } finally {
         close(rs);
      }
   }

   // Writes the state the store holds into record recordId, replacing it when it exists
   public static final void save(String store, int recordId) {
      RecordStore rs = null;
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         write(store, new DataOutputStream(bytes));
         byte[] data = bytes.toByteArray();
         rs = RecordStore.openRecordStore(store, true);
         // Record ids start at 1 and count up, so for recordId 1 an empty store takes addRecord,
         // which gives the new record id 1; every later save replaces that record through
         // setRecord.
         if (rs.getNumRecords() >= recordId) {
            rs.setRecord(recordId, data, 0, data.length);
         } else {
            rs.addRecord(data, 0, data.length);
         }
      } catch (Exception e) {
         System.out.println("save " + store + ": " + e);
      } finally {
         close(rs);
      }
   }

   public static final boolean hasSave() {
      return hasRecords("SAII");
   }

   public static final boolean hasSettings() {
      return hasRecords("SFIG");
   }

   private static boolean hasRecords(String store) {
      RecordStore rs = null;
      try {
         rs = RecordStore.openRecordStore(store, false);
         // A store that exists but holds no records counts as absent.
         return rs.getNumRecords() > 0;
      } catch (Exception e) {
         return false;
      } finally {
         close(rs);
      }
   }

   private static void read(String store, DataInputStream in) throws IOException {
      if (store.equals("SFIG")) {
         GameWorld.volume = in.readInt();
      } else if (store.equals("SAII")) {
         GameWorld.sceneId = in.readInt();
         savedPlayer = new PlayerScene();
         savedPlayer.posX = in.readInt();
         savedPlayer.posY = in.readInt();
         // readInts fills the existing stats array, so the record must hold exactly stats.length
         // ints, as writeInts wrote them.
         readInts(in, savedPlayer.stats);
         savedPlayer.quickSlots = new GameItem[2];
         for (int i = 0; i < 2; ++i) {
            savedPlayer.quickSlots[i] = readItem(in);
         }

         // Shared, not copied: a later change to either array shows in the other.
         startItems = savedPlayer.quickSlots;
         readItems(in, PlayerScene.inventory);
         readItems(in, PlayerScene.bagBar);
         PlayerScene.nextItemSlot = in.readInt();
         PlayerScene.itemCount = in.readInt();
         PlayerScene.flightUnlocked = in.readBoolean();
      } else if (store.equals("SZWW")) {
         // Sound.init must already have run and Quest.all must be loaded with no null entries,
         // since these loops take their lengths and statuses from them.
         for (int i = 0; i < Sound.vars.length; ++i) {
            Sound.vars[i] = in.readShort();
         }

         readInts(in, Sound.counts);
         for (int i = 0; i < Quest.all.length; ++i) {
            Quest.all[i].status = in.readInt();
         }

         for (int i = 0; i < 4; ++i) {
            CraftMenu.itemChecked[i] = in.readBoolean();
         }

         // Cleared first so that keys left from the running session but missing from the save do
         // not survive the load.
         GameWorld.savedStates.clear();
         for (int n = in.readInt(); n > 0; --n) {
            String key = in.readUTF();
            int[] values = new int[in.readInt()];
            readInts(in, values);
            GameWorld.savedStates.put(key, values);
         }

         PlayerScene.specialFlag = in.readBoolean();
         EnemyActor.followPlayer = in.readInt();
      } else {
         throw new IOException(store);
      }
   }

   private static void write(String store, DataOutputStream out) throws IOException {
      if (store.equals("SFIG")) {
         out.writeInt(GameWorld.volume);
      } else if (store.equals("SAII")) {
         PlayerScene player = GameWorld.player;
         out.writeInt(GameWorld.sceneId);
         out.writeInt(player.posX);
         out.writeInt(player.posY);
         writeInts(out, player.stats);
         for (int i = 0; i < 2; ++i) {
            writeItem(out, player.quickSlots[i]);
         }

         writeItems(out, PlayerScene.inventory);
         writeItems(out, PlayerScene.bagBar);
         out.writeInt(PlayerScene.nextItemSlot);
         out.writeInt(PlayerScene.itemCount);
         out.writeBoolean(PlayerScene.flightUnlocked);
      } else if (store.equals("SZWW")) {
         for (int i = 0; i < Sound.vars.length; ++i) {
            out.writeShort(Sound.vars[i]);
         }

         writeInts(out, Sound.counts);
         for (int i = 0; i < Quest.all.length; ++i) {
            out.writeInt(Quest.all[i].status);
         }

         for (int i = 0; i < 4; ++i) {
            out.writeBoolean(CraftMenu.itemChecked[i]);
         }

         // The count comes before the entries so that read knows how many key and value blocks
         // follow; Hashtable order is unspecified, but read rebuilds the same table.
         out.writeInt(GameWorld.savedStates.size());
         for (Enumeration keys = GameWorld.savedStates.keys(); keys.hasMoreElements(); ) {
            String key = (String)keys.nextElement();
            int[] values = (int[])GameWorld.savedStates.get(key);
            out.writeUTF(key);
            out.writeInt(values.length);
            writeInts(out, values);
         }

         out.writeBoolean(PlayerScene.specialFlag);
         out.writeInt(EnemyActor.followPlayer);
      } else {
         throw new IOException(store);
      }
   }

   private static void readInts(DataInputStream in, int[] values) throws IOException {
      for (int i = 0; i < values.length; ++i) {
         values[i] = in.readInt();
      }
   }

   private static void writeInts(DataOutputStream out, int[] values) throws IOException {
      for (int i = 0; i < values.length; ++i) {
         out.writeInt(values[i]);
      }
   }

   // An item is its data, base stats and stats; a missing item is a single false
   private static GameItem readItem(DataInputStream in) throws IOException {
      // One boolean marks an item as present; false stands for an empty slot and returns null.
      if (!in.readBoolean()) {
         return null;
      }

      GameItem item = new GameItem();
      // The three arrays a new GameItem already holds are filled in place, so their lengths fix
      // how many ints each item takes.
      readInts(in, item.data);
      readInts(in, item.baseStats);
      readInts(in, item.stats);
      return item;
   }

   private static void writeItem(DataOutputStream out, GameItem item) throws IOException {
      out.writeBoolean(item != null);
      if (item != null) {
         writeInts(out, item.data);
         writeInts(out, item.baseStats);
         writeInts(out, item.stats);
      }
   }

   // The inventory and the backpack are tables of items by slot key
   private static void readItems(DataInputStream in, Hashtable items) throws IOException {
      // Cleared before filling, so the table ends up with exactly the saved slots; a slot saved as
      // empty comes back with a null value.
      items.clear();
      for (int n = in.readInt(); n > 0; --n) {
         String key = in.readUTF();
         items.put(key, readItem(in));
      }
   }

   private static void writeItems(DataOutputStream out, Hashtable items) throws IOException {
      out.writeInt(items.size());
      for (Enumeration keys = items.keys(); keys.hasMoreElements(); ) {
         String key = (String)keys.nextElement();
         out.writeUTF(key);
         writeItem(out, (GameItem)items.get(key));
      }
   }

   private static void close(RecordStore rs) {
      if (rs != null) {
         try {
            // An error while closing is ignored, since the record has already been read or written
            // by then.
            rs.closeRecordStore();
         } catch (Exception e) {
         }
      }
   }
}
