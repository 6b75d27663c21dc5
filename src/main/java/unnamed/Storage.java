package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

// Record stores: SFIG holds the settings (the volume)
public final class Storage {
   public static PlayerScene savedPlayer;
   public static GameItem[] startItems = new GameItem[2];

   // Reads record recordId of the store and restores what it holds; false when the store or the
   // record is missing or cannot be read
   public static final boolean load(String store, int recordId) {
      RecordStore rs = null;
      try {
         rs = RecordStore.openRecordStore(store, false);
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(recordId)));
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
      } else {
         throw new IOException(store);
      }
   }

   private static void write(String store, DataOutputStream out) throws IOException {
      if (store.equals("SFIG")) {
         out.writeInt(GameWorld.volume);
      } else {
         throw new IOException(store);
      }
   }

   private static void close(RecordStore rs) {
      if (rs != null) {
         try {
            rs.closeRecordStore();
         } catch (Exception e) {
         }
      }
   }
}
