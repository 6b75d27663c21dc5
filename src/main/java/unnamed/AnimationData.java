package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An animation resource: frames (a region of an image, drawn at an offset from the sprite's
 * origin, for a number of ticks, with a body box and an attack box) and actions (lists of
 * frames). The frames of a pack name their image by its index in the image bank that
 * ResourceLoader.useImages selected. A tile set is the same class over one image of 16x16 cells.
 */
public final class AnimationData {
   // per frame: {image, x, y, w, h, offsetX, offsetY, ticks}
   short[][] frames;
   // per frame: {left, top, right, bottom} relative to the origin; attack box null for none
   private short[][] bodyBoxes;
   private short[][] attackBoxes;
   // per action: its frames in order
   short[][] actions;
   // a tile set's own image (null for pack animations)
   private Image image;

   /**
    * Reads one animation of a pack:
    * s16 frameCount, frameCount × {s8 image, s16 x, s16 y, s16 w, s16 h, s16 offsetX, s16 offsetY,
    * s8 ticks, 4 × s16 body box, 4 × s16 attack box (left == right: none)};
    * s8 actionCount, actionCount × {s8 n, n × s16 frame}.
    */
   AnimationData(DataInputStream in) throws IOException {
      int count = in.readShort();
      this.frames = new short[count][8];
      this.bodyBoxes = new short[count][];
      this.attackBoxes = new short[count][];
      for (int i = 0; i < count; ++i) {
         // The image index is a signed byte, so a pack can name banks 0 to 127.
         this.frames[i][0] = in.readByte();
         for (int j = 1; j < 7; ++j) {
            this.frames[i][j] = in.readShort();
         }
         this.frames[i][7] = in.readByte();
         this.bodyBoxes[i] = readBox(in);
         short[] attack = readBox(in);
         // A box with left == right has no width and is kept as null, so callers of getAttackBox
         // must test for null.
         this.attackBoxes[i] = attack[0] == attack[2] ? null : attack;
      }
      // Both counts are signed bytes, so a pack holds at most 127 actions of at most 127 frames.
      this.actions = new short[in.readByte()][];
      for (int i = 0; i < this.actions.length; ++i) {
         this.actions[i] = new short[in.readByte()];
         for (int j = 0; j < this.actions[i].length; ++j) {
            this.actions[i][j] = in.readShort();
         }
      }
   }

   // A tile set: frame k is the k-th 16x16 cell of the image, row by row
   public AnimationData(Image tiles) {
      this.image = tiles;
      int columns = tiles.getWidth() / 16;
      this.frames = new short[columns * (tiles.getHeight() / 16)][];
      for (int i = 0; i < this.frames.length; ++i) {
         this.frames[i] = new short[]{0, (short)(i % columns * 16), (short)(i / columns * 16), 16, 16, 0, 0, 1};
      }
   }

   private static short[] readBox(DataInputStream in) throws IOException {
      return new short[]{in.readShort(), in.readShort(), in.readShort(), in.readShort()};
   }

   // The body box of the frame at index of action: {left, top, right, bottom} from the origin,
   // unmirrored (shared; do not change it)
   public final short[] getBodyBox(int action, int index) {
      return this.bodyBoxes[this.actions[action][index]];
   }

   // The attack box of that frame, as getBodyBox, or null when the frame does not hit
   public final short[] getAttackBox(int action, int index) {
      return this.attackBoxes[this.actions[action][index]];
   }

   /**
    * Draws a frame at (x, y) moved by the frame's offset (mirrored with it for
    * Sprite.TRANS_MIRROR) and placed by anchor; transform is a MIDP Sprite transform code. The
    * frame is drawn with the clip set to its own rect, whatever clip was left before (the tile
    * map leaves part of the screen clipped); the caller's clip is restored after.
    */
   public final void drawFrame(Graphics g, int frame, int x, int y, int anchor, int transform) {
      short[] f = this.frames[frame];
      Image source = this.image != null ? this.image : ResourceLoader.bank[f[0]].image;
      // Transforms 4 to 7 turn the art by 90 or 270 degrees, so its width and height swap on
      // screen.
      boolean turned = transform >= Sprite.TRANS_MIRROR_ROT270;
      int w = turned ? f[4] : f[3];
      int h = turned ? f[3] : f[4];
      // Mirroring flips the offset about x. With x 100, offsetX 10 and w 30, the frame spans
      // 110..140, or 60..90 when mirrored. Only TRANS_MIRROR flips it.
      int left = (transform == Sprite.TRANS_MIRROR ? x - f[5] - w : x + f[5]) - ((anchor & Graphics.HCENTER) != 0 ? w / 2 : (anchor & Graphics.RIGHT) != 0 ? w : 0);
      int top = y + f[6] - ((anchor & Graphics.VCENTER) != 0 ? h / 2 : (anchor & Graphics.BOTTOM) != 0 ? h : 0);
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipW = g.getClipWidth();
      int clipH = g.getClipHeight();
      g.setClip(left, top, w, h);
      // The region is given unturned (f[3] by f[4]); anchor 20 makes left and top its corner on
      // screen.
      g.drawRegion(source, f[1], f[2], f[3], f[4], transform, left, top, 20);
      g.setClip(clipX, clipY, clipW, clipH);
   }

   // The art has one palette, so every sprite draws with the default one (null)
   public final Object createPalette() {
      return null;
   }

   /**
    * Any later draw or box lookup on this resource throws a NullPointerException.
    */
   public final void dispose() {
      this.frames = null;
      this.bodyBoxes = null;
      this.attackBoxes = null;
      this.actions = null;
      this.image = null;
   }
}
