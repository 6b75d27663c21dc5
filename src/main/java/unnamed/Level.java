package unnamed;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

// The map of the current scene: three tile layers of 16x16 cells (row-major, y * widthInTiles + x),
// the tables TileRenderer draws them with, and the tile sets
public final class Level {
   public static int widthInTiles;
   public static int heightInTiles;
   public static int tileWidth = 16;
   public static int tileHeight = 16;
   public static AnimationData[] tileSets;
   // Tile sets by id, kept between scenes unless everything is released
   public static Hashtable cache;
   private static Level instance;

   public int layerCount;
   public int pixelWidth;
   public int pixelHeight;
   // Tile index per cell; -1 = none
   public byte[] backLayer;
   public byte[] frontLayer;
   // Two bytes per tile index: frame-table index, transform (Sprite.TRANS_*)
   public byte[] backTiles;
   public byte[] frontTiles;
   // Two bytes per frame entry: index into tileSets, frame in that set
   public byte[] backFrames;
   public byte[] frontFrames;
   // Collision code per cell: 0 open, 13 deadly, 17 one-way platform, 10 and up solid
   private byte[] objectLayer;

   public static final Level getInstance() {
      if (instance == null) {
         instance = new Level();
      }

      return instance;
   }

   /**
    * Reads map number sceneId of /bin/&lt;file&gt;. Layout (DataInputStream): byte mapCount, then
    * per map: int byteLength (of the rest of that map), byte layerCount, short widthInTiles,
    * short heightInTiles, w*h bytes back layer, w*h bytes front layer, w*h bytes object layer,
    * then four tables, each short n and 2n bytes: backTiles, backFrames, frontTiles,
    * frontFrames; last byte setCount and setCount shorts: the tile-set ids (tile set id N is the
    * image "tiles"+N, a row of 16x16 frames).
    */
   public final void load(int sceneId, String file) {
      try {
         DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/bin/" + file));
         // The map count is skipped; sceneId must be below it.
         in.readByte();

         for(int i = 0; i < sceneId; ++i) {
            // Each earlier map is skipped by its length prefix.
            in.skipBytes(in.readInt());
         }

         // This map's own length is not needed.
         in.readInt();
         this.layerCount = in.readByte();
         widthInTiles = in.readShort();
         heightInTiles = in.readShort();
         this.pixelWidth = widthInTiles * tileWidth;
         this.pixelHeight = heightInTiles * tileHeight;
         in.readFully(this.backLayer = new byte[widthInTiles * heightInTiles]);
         in.readFully(this.frontLayer = new byte[widthInTiles * heightInTiles]);
         in.readFully(this.objectLayer = new byte[widthInTiles * heightInTiles]);
         // Each table is a count n followed by 2n bytes: two bytes per entry.
         in.readFully(this.backTiles = new byte[in.readShort() * 2]);
         in.readFully(this.backFrames = new byte[in.readShort() * 2]);
         in.readFully(this.frontTiles = new byte[in.readShort() * 2]);
         in.readFully(this.frontFrames = new byte[in.readShort() * 2]);
         tileSets = new AnimationData[in.readByte()];
         if (cache == null) {
            cache = new Hashtable();
         }

         for(int i = 0; i < tileSets.length; ++i) {
            // Tile sets are shared through the cache by id, so a set used by several maps is
            // loaded once.
            Integer id = new Integer(in.readShort());
            if ((tileSets[i] = (AnimationData)cache.get(id)) == null) {
               tileSets[i] = new AnimationData(MathUtil.loadImage("tiles" + id));
               cache.put(id, tileSets[i]);
            }
         }

         in.close();
      } catch (Exception e) {
         // On failure, fields already read keep their new values and the rest keep the previous
         // map's.
         Debug.log("map " + sceneId + ": " + e);
      }

   }

   // Drops the layers and tables; with all, the tile sets too
   public final void release(boolean all) {
      this.backLayer = null;
      this.frontLayer = null;
      this.objectLayer = null;
      this.backTiles = null;
      this.backFrames = null;
      this.frontTiles = null;
      this.frontFrames = null;
      // With all, every cached set is disposed, not only this map's.
      if (all) {
         if (cache != null) {
            for(Enumeration e = cache.elements(); e.hasMoreElements(); ) {
               ((AnimationData)e.nextElement()).dispose();
            }
         }

         tileSets = null;
         cache = null;
      }

   }

   // Collision code of cell (x, y); 0 outside the map
   public final int tileAt(int x, int y) {
      // Cell (3, 2) of a 20-wide map is index 43. Outside the map reads as open (0), so the map
      // edges do not block.
      return x >= 0 && y >= 0 && x < widthInTiles && y < heightInTiles ? this.objectLayer[y * widthInTiles + x] : 0;
   }
}
