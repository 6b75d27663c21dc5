package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Loads animations from the packs /bin/uires.bin (the menus) and /bin/amn.bin (the scenes), and
 * keeps the image bank the frames are drawn from. A pack is read with DataInputStream:
 * s16 imageCount, imageCount × UTF image name (the PNG /img/<name>.png, bank index = its place);
 * s8 sceneCount, sceneCount × {s8 n, n × s16 animation id} (the animations each scene uses);
 * s16 animationCount, animationCount × {s16 id, the animation (see AnimationData)}.
 */
public final class ResourceLoader {
   // the bank that frames are drawn from
   static ImageBank[] bank;
   // amn.bin's scene lists, read on first use
   private static short[][] sceneAnimIds;

   // Selects the bank that sprites and frames are drawn from until the next call
   public static final void useImages(ImageBank[] images) {
      bank = images;
   }

   /**
    * Loads the animations of ids that are not loaded yet from the pack into animations[id], and
    * every image they use that is not loaded into images[]. A pack that cannot be read leaves
    * them as they were.
    */
   public static final void loadAnimations(String file, int[] ids, AnimationData[] animations, ImageBank[] images) {
      try {
         // A missing pack gives a null stream, so the first read throws and the catch below logs
         // it.
         DataInputStream in = new DataInputStream(ResourceLoader.class.getResourceAsStream("/bin/" + file));
         String[] names = new String[in.readShort()];
         for (int i = 0; i < names.length; ++i) {
            names[i] = in.readUTF();
         }
         // The scene lists sit between the names and the animations, so they are read here only to
         // reach the animations.
         readSceneLists(in);
         for (int n = in.readShort(); n > 0; --n) {
            int id = in.readShort();
            // Every animation is parsed to move the stream on, but only a requested id that is not
            // loaded yet is kept.
            AnimationData animation = new AnimationData(in);
            if (contains(ids, id) && animations[id] == null) {
               animations[id] = animation;
            }
         }
         in.close();
         // Images are loaded after the whole pack is read, so ids that were already loaded get
         // their images too. frames[f][0] is the bank index of the frame's image.
         for (int i = 0; i < ids.length; ++i) {
            short[][] frames = animations[ids[i]].frames;
            for (int f = 0; f < frames.length; ++f) {
               if (images[frames[f][0]] == null) {
                  images[frames[f][0]] = new ImageBank(MathUtil.loadImage(names[frames[f][0]]));
               }
            }
         }
      } catch (Exception e) {
         System.out.println("cannot read " + file + ": " + e);
      }
   }

   // Disposes the animations of ids and releases the images no other loaded animation uses
   public static final void unloadAnimations(int[] ids, AnimationData[] animations, ImageBank[] images) {
      // Marks the images still needed by the animations that stay loaded.
      boolean[] used = new boolean[images.length];
      for (int i = 0; i < animations.length; ++i) {
         if (animations[i] != null && !contains(ids, i)) {
            short[][] frames = animations[i].frames;
            for (int f = 0; f < frames.length; ++f) {
               used[frames[f][0]] = true;
            }
         }
      }
      // Disposal comes after the marking, so an image shared with an animation that stays is kept.
      for (int i = 0; i < ids.length; ++i) {
         if (animations[ids[i]] != null) {
            animations[ids[i]].dispose();
            animations[ids[i]] = null;
         }
      }
      // Every unmarked image is released, including ones that none of ids used.
      for (int i = 0; i < images.length; ++i) {
         if (images[i] != null && !used[i]) {
            images[i].release();
            images[i] = null;
         }
      }
   }

   // The animations (of amn.bin) the scene uses
   public static final int[] getSceneAnimIds(int sceneId) {
      // Read once and cached, so later calls reuse the lists.
      if (sceneAnimIds == null) {
         try {
            DataInputStream in = new DataInputStream(ResourceLoader.class.getResourceAsStream("/bin/amn.bin"));
            // Only the name list is skipped here; the scene lists follow it.
            for (int n = in.readShort(); n > 0; --n) {
               in.readUTF();
            }
            sceneAnimIds = readSceneLists(in);
            in.close();
         } catch (IOException e) {
            System.out.println("cannot read amn.bin: " + e);
         }
      }
      short[] list = sceneAnimIds[sceneId];
      // A fresh int[] each call, so callers may overwrite it; getPreviousAnimIds compacts it in
      // place.
      int[] ids = new int[list.length];
      for (int i = 0; i < ids.length; ++i) {
         ids[i] = list[i];
      }
      return ids;
   }

   // The animations of the scene left behind that the current scene (GameWorld.sceneId) does not
   // use, so the ones both use stay loaded
   public static final int[] getPreviousAnimIds(int sceneId) {
      int[] previous = getSceneAnimIds(sceneId);
      int[] current = getSceneAnimIds(GameWorld.sceneId);
      int count = 0;
      // Compacts in place and keeps the order. Example: previous {3, 5, 7} and current {5} give
      // {3, 7}.
      for (int i = 0; i < previous.length; ++i) {
         if (!contains(current, previous[i])) {
            previous[count++] = previous[i];
         }
      }
      int[] ids = new int[count];
      System.arraycopy(previous, 0, ids, 0, count);
      return ids;
   }

   private static short[][] readSceneLists(DataInputStream in) throws IOException {
      // Counts are signed bytes, so a pack holds at most 127 scenes of 127 animations each.
      short[][] lists = new short[in.readByte()][];
      for (int i = 0; i < lists.length; ++i) {
         lists[i] = new short[in.readByte()];
         for (int j = 0; j < lists[i].length; ++j) {
            lists[i][j] = in.readShort();
         }
      }
      return lists;
   }

   private static boolean contains(int[] ids, int id) {
      for (int i = 0; i < ids.length; ++i) {
         if (ids[i] == id) {
            return true;
         }
      }
      return false;
   }
}
