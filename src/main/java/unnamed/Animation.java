package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite: one animation resource played at a position. advance() steps the frames of the
 * current action by their ticks; at the end of the action it sets flag 4 and either starts the
 * action again (flag 8: back on frame 0) or, in play-once mode (playMode 1), holds the last frame.
 */
public final class Animation {
   // null once released
   public AnimationData resource;
   public int action;
   // index in the current action
   public int frame;
   public int x;
   public int y;
   // 1, or -1 for mirrored
   public int flip = 1;
   // body box of the current frame, {left, top, right, bottom} from the origin
   public short[] anchor;
   // 0 loops the action, 1 plays it once and holds the last frame
   public int playMode;
   private int flags;
   private int ticks;

   public Animation(AnimationData resource, int x, int y, int action) {
      this.resource = resource;
      this.x = x;
      this.y = y;
      this.setAction(action);
   }

   public Animation(AnimationData resource, int x, int y) {
      this(resource, x, y, 0);
   }

   // Starts an action from its first frame
   public final void setAction(int action) {
      this.action = action;
      this.frame = 0;
      this.ticks = 0;
      // Only flag 4 is cleared here; flag 8 stays set until the owner calls clearState(8).
      this.flags &= ~4;
      this.updateAnchor();
   }

   public final void setFrame(int frame) {
      this.frame = frame;
      this.ticks = 0;
      this.updateAnchor();
   }

   public final void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   // Draws the current frame at (x, y) on the screen
   public final void paint(Graphics g) {
      // Anchor 20 is Graphics.TOP | Graphics.LEFT; the frame's own offset places the art around
      // (x, y).
      this.resource.drawFrame(g, this.resource.actions[this.action][this.frame], this.x, this.y, 20, this.flip == -1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
   }

   // Draws the current frame at (x, y) in the world, so shifted by the camera's view; the art
   // has one palette, so palette is not used
   public final void paint(Graphics g, Object palette) {
      this.resource.drawFrame(g, this.resource.actions[this.action][this.frame], this.x - Camera.targetX, this.y - Camera.targetY, 20, this.flip == -1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
   }

   // One tick of the current action
   public final void advance() {
      short[] frames = this.resource.actions[this.action];
      // Index 7 of a frame is its ticks: a frame of 3 ticks shows for 3 calls, and one of 0 or 1
      // ticks moves on at every call.
      if (++this.ticks < this.resource.frames[frames[this.frame]][7]) {
         return;
      }
      this.ticks = 0;
      if (this.frame + 1 < frames.length) {
         ++this.frame;
      } else {
         this.flags |= 4;
         // In play-once mode the frame stays on the last one, and flag 4 is set again each time
         // its ticks run out.
         if (this.playMode != 1) {
            this.frame = 0;
            this.flags |= 8;
         }
      }
      this.updateAnchor();
   }

   // Whether any of the flag bits in mask is set (4 action ended, 8 back on frame 0)
   public final boolean pressed(int mask) {
      return (this.flags & mask) != 0;
   }

   // Whether a play-once action has ended and holds its last frame
   public final boolean held() {
      return this.playMode == 1 && (this.flags & 4) != 0;
   }

   public final void setFlag(int mask) {
      this.flags |= mask;
   }

   public final void clearState(int mask) {
      this.flags &= ~mask;
   }

   public final boolean hasFrame(int action, int index) {
      short[][] actions = this.resource.actions;
      // Checks bounds so getFrame can be called without an index exception.
      return action >= 0 && action < actions.length && index >= 0 && index < actions[action].length;
   }

   // The frame number at index of action
   public final int getFrame(int action, int index) {
      return this.resource.actions[action][index];
   }

   // Lets go of the resource; a released sprite is made again by its owner
   public final void release() {
      // After this, paint and advance throw a NullPointerException; updateAnchor alone checks for
      // null.
      this.resource = null;
   }

   // A released sprite (or one made while its pack could not be read) keeps its last box
   private void updateAnchor() {
      if (this.resource != null) {
         // The box array is shared with the resource, so the sprite must not change it.
         this.anchor = this.resource.getBodyBox(this.action, this.frame);
      }
   }
}
