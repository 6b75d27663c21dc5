package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One thing in a scene: the player, an enemy, an object or an effect. GameWorld keeps 80 of them
 * in shells; each frame it runs animate(), updateAi() and move() on the active ones and paint()s
 * the visible ones. Positions and speeds are 8.8 fixed point (posX >> 8 is the pixel); posY is the
 * feet. The record of a named actor is its words in ActionScript.actorData (see loadScene).
 *
 * <p>Flag constants carry a tag: bit 31 for the record's flags (bits 0..15, saved as record word
 * 2), bit 30 for run-time signals (bits 16..23); the tag is dropped and the rest kept in flags.
 */
public class Actor {
   // Stats: 0 HP, 1 max HP, 2 stamina, 3 max stamina, 4 attack, 5 defence, 6 critical %, 11
   // experience for the next level, 19 level, 20..24 equipment slots, 35 experience, 36 souls
   private static final int STAT_COUNT = 42;
   private static final int GRAVITY = 192;
   private static final int MAX_FALL = 3072;
   // Invulnerable frames after a hit
   private static final int BLINK = 16;
   // Record words kept across scenes: flags, action, facing, x, y (GameWorld.restoreActorState)
   private static final byte[][] SAVE_LAYOUT = new byte[][]{{2, 3, 7, 8, 9}, null};

   public static int spawnCount;
   // Camera-lock bookkeeping of the chain triggers (EnemyAi class 3)
   public static int lockState;
   // Water: the player's head is under the surface; its feet have just reached it from above; the
   // surface's height in pixels
   public static boolean belowSurface;
   public static boolean surfaceReached;
   public static int surfaceY;
   // The player's: input blocked by a screen, and the special unlock a new game clears (GameWorld
   // only writes them)
   public static boolean inputBlocked;
   public static boolean specialFlag;
   // Scratch boxes {left, top, right, bottom} in pixels
   public static short[] boundsA = new short[4];
   public static short[] tempBoxB = new short[4];
   public static short[] tmpBounds = new short[4];
   private static short[] ownBox = new short[4];
   private static short[] otherBox = new short[4];
   private static final short[] DEFAULT_BODY = new short[]{-8, -32, 8, 0};
   private static final short[] NO_BOX = new short[4];
   // The record a spawned (unnamed) actor is made from, read by activate
   private static int spawnSource;
   // Per template and action: {velX, velY, accX, accY}, from /bin/motion.bin
   private static short[][][] motion;
   // Arguments of each actor-program command
   private static final int[] ARG_COUNTS = new int[]{0, 2, 1, 1, 2, 1};

   public int posX;
   public int posY;
   public int velX;
   public int velY;
   public int accX;
   public int accY;
   public int gravity;
   public int pushSpeed;
   // Speed of the platform under the player, added to its movement
   public int carrySpeed;
   public int originX;
   public int originY;
   public int state;
   public int tickCount;
   public int currentAnim;
   public int lastAnim;
   public Animation input;
   // The current frame began this tick (set by animate and setAnim); the actor moved this frame
   private boolean frameStarted;
   private boolean moved;
   public Animation attachment;
   // Animation id (ActionScript.animations) and the palette it is drawn with
   public int spriteSet;
   public Object palette;
   public int flags;
   public int collisionMask;
   public int[] stats = new int[STAT_COUNT];
   public int[] params = new int[7];
   public int[] offsets = new int[4];
   public int[] spawnIds = new int[1];
   public int specialParam;
   public int rewardId;
   public int lastResult = -1;
   public boolean hitQueued;
   public int stunTimer;
   public int blinkTimer;
   public int lifetime;
   public int hitMode;
   public boolean ignoreTerrain;
   public boolean updatedThisFrame;
   public int team;
   public int facing = 1;
   public int actorId;
   // The record this actor reads (its own, or the spawn source of an unnamed actor)
   private int recordId;
   private int shell;
   public int typeIndex;
   public int listState;
   // Draw order: lower first; setLayer changes it
   public int depth = 2;
   public int cutsceneSlot = -1;
   public int cutsceneDelay;
   public boolean eventDriven;
   public boolean scriptDriven;
   // The program the actor runs (Sound), its next command, the frames left of a WAIT, a walk's
   // goal (px) and speed (px a frame, 0 = not walking), and the cutscene step last done
   private byte[][] program;
   private int programPc;
   private int waitTicks;
   private int walkToX;
   private int walkSpeed;
   private int trackStep = -1;
   public boolean active;
   public Actor platform;
   public int attachResult;
   public boolean onGround;
   public boolean airborne;
   public boolean onPlatform;
   public boolean collided;
   public boolean blockedX;
   public boolean blockedUp;
   public boolean blockedDown;
   public boolean wallHit;
   public boolean ceilingHit;
   public boolean pitAhead;
   public boolean waterTile;
   public int dropType;
   public int dropId;
   public String displayName;
   public boolean auraActive;
   public Animation auraBackSprite;
   public Vector targetList = new Vector();
   public boolean suppressHurtAnim;
   public boolean instantKill;
   public boolean poisoned;
   public boolean checkFall;
   public int poisonDamage;

   // ---- records -------------------------------------------------------------------------------

   /**
    * Binds this object to shell and record actorId (negative: an unnamed actor made by spawn).
    * Returns false when GameWorld.initActorClass made no object for it, which then must not be
    * linked.
    */
   public boolean activate(int shell, int actorId, boolean force) {
      // An unnamed actor reads the record spawn stored in spawnSource just before createActor, so
      // that field must be set first.
      int rec = actorId >= 0 ? actorId : spawnSource;
      if (actorId < 0 && !force) {
         return false;
      }

      int off = ActionScript.actorOffsets[rec];
      short[] data = ActionScript.actorData;
      // This groups as (dormant && !force) || no class: force wakes a dormant record, but a
      // negative class id refuses even when forced.
      if ((data[off + 2] & 2) != 0 && !force || ActionScript.classIds[data[off]] < 0) {
         return false;
      }

      this.shell = shell;
      this.actorId = actorId;
      this.recordId = rec;
      this.typeIndex = data[off];
      this.spriteSet = data[off + 1];
      // The mask stops a negative word from sign-extending into the run-time bits: word -1 gives
      // 0xFFFF, not 0xFFFFFFFF.
      this.flags = data[off + 2] & 0xFFFF;
      this.currentAnim = this.lastAnim = data[off + 3];
      // Pixels to 8.8: x = 100 becomes 25600.
      this.posX = this.originX = data[off + 8] << 8;
      this.posY = this.originY = data[off + 9] << 8;
      AnimationData res = this.spriteSet >= 0 && this.spriteSet < ActionScript.animations.length ? ActionScript.animations[this.spriteSet] : null;
      this.input = res == null ? null : new Animation(res, this.posX >> 8, this.posY >> 8, 0);
      this.active = true;
      // The player's side is team 1; its shots take it over (PlayerScene)
      this.team = this == GameWorld.player ? 1 : 0;
      this.cutsceneSlot = -1;
      this.eventDriven = this.scriptDriven = false;
      // A pickup's drop: parameters 0 (kind: 0 gear, 1 bag item) and 1 (item id)
      this.dropType = this.getParam(16399);
      this.dropId = this.getParam(16400);
      // reset clears the speeds before setAnim loads the action's motion. The facing is set before
      // setAnim so that the motion's x is mirrored the right way.
      this.reset();
      this.setFacing(data[off + 7] < 0 ? -1 : 1);
      this.setAnim(this.currentAnim);
      // Every behaviour initialises itself on its first frame
      this.setFlag(0x40080000);
      return true;
   }

   // Called before the shell is unlinked; the player is never removed
   public boolean deactivate() {
      if (this == GameWorld.player) {
         return false;
      }

      this.active = false;
      this.platform = null;
      return true;
   }

   public void onActivated() {
   }

   public void onRemoved() {
   }

   /**
    * Creates an unnamed actor from record srcActorId at (x, y) (8.8) facing left or right, or
    * returns null when no shell is free.
    */
   public static Actor spawn(int srcActorId, int x, int y, boolean faceLeft) {
      if (srcActorId < 0 || GameWorld.freeHead < 0) {
         return null;
      }

      GameWorld.setActiveClass(srcActorId);
      spawnSource = srcActorId;
      // Unnamed ids run -1, -2, -3 and so on, so they never meet a record id, which is 0 or more.
      Actor actor = GameWorld.createActor(-1 - spawnCount++, true);
      if (actor != null) {
         actor.onActivated();
         actor.posX = actor.originX = x;
         actor.posY = actor.originY = y;
         actor.setFacing(faceLeft ? -1 : 1);
         // Again, for the motion of the facing
         actor.resetAnimation();
      }

      return actor;
   }

   // Writes word prop of record actorId
   public static void setProperty(int actorId, short prop, int value) {
      // The value is cut to a short, so anything outside -32768..32767 wraps.
      ActionScript.actorData[ActionScript.actorOffsets[actorId] + prop] = (short)value;
   }

   public static byte[][] getSaveLayout() {
      return SAVE_LAYOUT;
   }

   // The region (record words 10..13) of actor actorId; an unnamed actor has its source's
   public static short[] getRegion(int actorId, short[] out) {
      if (actorId < 0) {
         // If no active actor has this id, the negative id is passed on as it is.
         for(int i = GameWorld.activeHead; i >= 0; i = GameWorld.nextActor[i]) {
            if (GameWorld.actors[i].actorId == actorId) {
               actorId = GameWorld.actors[i].recordId;
               break;
            }
         }
      }

      return GameWorld.readActorBounds(actorId, out);
   }

   /**
    * Parameter prop: ids from 0x4000 are record words (prop - 0x4000), so parameter k is 16399 + k
    * (word 15 + k). A parameter past the record's count (word 14) reads -1.
    */
   public short getParam(int prop) {
      int off = ActionScript.actorOffsets[this.recordId];
      // 16399 is 0x400F: word 15, parameter 0. Words below 15 are always read. A parameter past
      // the count reads -1, just like a stored -1.
      int word = prop & 0x3FFF;
      if (word >= 15 && word - 15 >= ActionScript.actorData[off + 14]) {
         return -1;
      }

      return ActionScript.actorData[off + word];
   }

   // ---- flags ---------------------------------------------------------------------------------

   public boolean hasFlag(int mask) {
      // Bits 30 and 31 are only tags; hasFlag is true only when every remaining bit of mask is
      // set.
      mask &= 0x3FFFFFFF;
      return (this.flags & mask) == mask;
   }

   public void setFlag(int mask) {
      this.flags |= mask & 0x3FFFFFFF;
   }

   public void clearFlag(int mask) {
      this.flags &= ~(mask & 0x3FFFFFFF);
   }

   // Template flag: 1 the player's attacks hurt it, 8 spawn reset, 32 pushes others
   public boolean hasTypeFlag(int bit) {
      return (ActionScript.typeFlags[this.typeIndex] & bit) != 0;
   }

   // ---- life cycle ----------------------------------------------------------------------------

   // Run-time state back to the start; stats and flags are left to the caller
   public void reset() {
      this.state = 0;
      this.tickCount = 0;
      this.velX = this.velY = this.accX = this.accY = 0;
      this.carrySpeed = this.pushSpeed = 0;
      this.blinkTimer = this.lifetime = this.stunTimer = 0;
      this.platform = null;
      this.onGround = this.airborne = this.collided = false;
      this.hitQueued = false;
      this.ignoreTerrain = false;
   }

   public void resetPhysics() {
      this.velX = this.velY = this.accX = this.accY = 0;
      this.onGround = this.collided = this.blockedX = this.blockedUp = this.blockedDown = false;
   }

   public void resetAnimation() {
      this.setAnim(this.currentAnim);
   }

   public void initialize() {
      this.resetPhysics();
      this.resetAnimation();
   }

   public boolean ignoreSignal(int state) {
      this.state = state;
      this.tickCount = 0;
      return true;
   }

   public void setMode(int state, boolean restart) {
      this.ignoreSignal(state);
      if (restart) {
         this.resetAnimation();
      }
   }

   public void setActive(boolean on) {
      if (!on) {
         this.remove(false);
      }
   }

   /**
    * Takes the actor out of the scene now. Unless respawn, its record turns dormant (bit 2), so it
    * is not made again while in view.
    */
   public void remove(boolean respawn) {
      if (!this.active) {
         return;
      }

      // Unnamed actors have no record of their own, so only named ones turn dormant.
      if (!respawn && this.actorId >= 0) {
         setProperty(this.actorId, (short)2, ActionScript.actorData[ActionScript.actorOffsets[this.actorId] + 2] | 2);
      }

      GameWorld.removeActor(this.shell);
   }

   public void remove() {
      this.remove(false);
   }

   // Advances the animation one frame and starts the actor's frame; it does not move the actor (it
   // also runs in dialogs)
   public void animate() {
      this.moved = false;
      if (this.active && this.input != null) {
         int action = this.input.action;
         int frame = this.input.frame;
         this.input.advance();
         // frameStarted is true only on the tick the frame or the action changes; canAct relies on
         // this to act once per frame.
         this.frameStarted = this.input.frame != frame || this.input.action != action;
      }
   }

   /**
    * The per-frame behaviour; subclasses run theirs after it. It counts the frames in the state
    * (tickCount) where the subclass doesn't (BossEnemy and EnemyAi count theirs, the player its
    * walk) and the timers where BossEnemy doesn't run its own, keeps the mirror flag on the facing,
    * and lets a shot of the player's side hit. False declines the frame.
    */
   public boolean updateAi() {
      if (!this.active) {
         return false;
      }

      this.flip();
      this.updatedThisFrame = true;
      // The player counts its own ticks only in state 2; in other states it is counted here.
      if (!(this instanceof BossEnemy || this instanceof EnemyAi || this instanceof PlayerScene && this.state == 2)) {
         this.tickCount += this.getTickDelta();
      }

      if (this.blinkTimer > 0) {
         --this.blinkTimer;
      }

      if (!(this instanceof BossEnemy)) {
         this.updateTimers();
      }
      // updateTimers can remove the actor when its lifetime runs out, so the frame stops here.
      if (!this.active) {
         return false;
      }

      // An actor of the player's side other than the player is a shot.
      if (this.team > 0 && this != GameWorld.player) {
         this.updateShot();
      }

      return this.active;
   }

   // Counts down the life time (the actor goes at 0) and the stun time
   public void updateTimers() {
      if (this.stunTimer > 0) {
         --this.stunTimer;
      }

      if (this.lifetime > 0 && --this.lifetime == 0) {
         this.remove(true);
      }
   }

   // A shot of the player's side hurts the first damageable actor its attack box reaches, then goes
   private void updateShot() {
      for(int i = GameWorld.activeHead; i >= 0; i = GameWorld.nextActor[i]) {
         Actor target = GameWorld.actors[i];
         // resolveHit does not check blinking, so the check is made here. A shot's hit blinks the
         // target BLINK / 2 = 8 frames.
         if (target.team <= 0 && target.hasTypeFlag(1) && target.stats[0] > 0 && target.blinkTimer <= 0 && this.hits(target)) {
            target.resolveHit(target, this);
            target.setFlag(0x40100000);
            // remove(true) so the shot's source record does not turn dormant.
            this.remove(true);
            return;
         }
      }

      if (this.wallHit || this.outOfView(40, 40)) {
         this.remove(true);
      }
   }

   // ---- animation -----------------------------------------------------------------------------

   /**
    * Plays the action from its first frame and takes the action's motion for this template
    * (velocity and acceleration, x mirrored by the facing). A negative action keeps the
    * animation.
    */
   public void setAnim(int action) {
      this.currentAnim = action;
      if (action < 0 || this.input == null) {
         return;
      }

      this.input.setAction(action);
      // The velocities are replaced only when the template has a row for this action; otherwise
      // the actor keeps its speed.
      this.input.clearState(12);
      // Set so that canAct also fires on the first frame of the new action.
      this.frameStarted = true;
      short[] m = motionOf(this.typeIndex, action);
      if (m != null) {
         this.velX = m[0] * this.facing;
         this.velY = m[1];
         this.accX = m[2] * this.facing;
         this.accY = m[3];
      }
   }

   public void setSpriteAnim(short mode, int anim) {
      // mode 2 restarts the animation, which setAnim always does
      this.setAnim(anim);
   }

   public void setLayer(int layer) {
      this.depth = layer;
   }

   // True in the first tick of a frame that carries an attack box, so one frame acts once
   public boolean canAct() {
      this.getBox(2, ownBox);
      // A box with zero width or height means the frame carries no attack.
      return this.frameStarted && ownBox[0] != ownBox[2] && ownBox[1] != ownBox[3];
   }

   public int getTickDelta() {
      return 1;
   }

   /**
    * Box kind (1 body, 2 attack) of the current frame in world pixels, mirrored by the facing.
    * Without a frame box the body is 16x32 over the feet and the attack box is empty (zero size).
    */
   public short[] getBox(int kind, short[] out) {
      short[] box = null;
      if (this.input != null && this.input.resource != null && this.input.hasFrame(this.input.action, this.input.frame)) {
         box = kind == 1 ? this.input.resource.getBodyBox(this.input.action, this.input.frame) : this.input.resource.getAttackBox(this.input.action, this.input.frame);
      }

      // DEFAULT_BODY {-8, -32, 8, 0}: 16 px wide and 32 px tall, with the feet at the bottom edge.
      return this.place(box == null ? (kind == 1 ? DEFAULT_BODY : NO_BOX) : box, out);
   }

   // box (from the origin, facing right) at the actor's position and facing
   private short[] place(short[] box, short[] out) {
      int x = this.posX >> 8;
      int y = this.posY >> 8;
      // Facing left mirrors the box about x: an attack box {4, -20, 30, -4} at x = 100 spans
      // 104..130 facing right and 70..96 facing left.
      out[0] = (short)(x + (this.facing < 0 ? -box[2] : box[0]));
      out[1] = (short)(y + box[1]);
      out[2] = (short)(x + (this.facing < 0 ? -box[0] : box[2]));
      out[3] = (short)(y + box[3]);
      return out;
   }

   // Mirror flag (bit 0) and the sprite follow the facing
   public void flip() {
      if (this.facing < 0) {
         this.flags |= 1;
      } else {
         this.flags &= ~1;
      }

      if (this.input != null) {
         this.input.flip = this.facing;
      }
   }

   public int getDirection() {
      return this.facing;
   }

   public void setFacing(int dir) {
      this.facing = dir < 0 ? -1 : 1;
      this.flip();
   }

   public int toDirection(int arg) {
      return arg < 0 ? -1 : 1;
   }

   // Turns around (the player's backward key)
   public void turnAround() {
      this.setFacing(-this.facing);
   }

   public void faceTarget() {
      this.lookAt(GameWorld.player);
   }

   public void lookAt(Actor a) {
      // When both are at the same x, the facing is kept.
      if (a.posX != this.posX) {
         this.setFacing(a.posX < this.posX ? -1 : 1);
      }
   }

   public boolean facesTarget(Actor a) {
      return (a.posX - this.posX) * this.facing >= 0;
   }

   public int getTeam() {
      return this.team;
   }

   public int getWalkSpeed() {
      return 3;
   }

   // ---- contact -------------------------------------------------------------------------------

   // The body boxes overlap
   public boolean touches(Actor a) {
      return MathUtil.intersects(this.getBox(1, ownBox), a.getBox(1, otherBox));
   }

   // This actor's attack box reaches a's body; a's body box is left in boundsA
   public boolean hits(Actor a) {
      // ownBox, otherBox and boundsA are shared statics, so every call overwrites the previous
      // result.
      this.getBox(2, ownBox);
      a.getBox(1, boundsA);
      return ownBox[0] != ownBox[2] && ownBox[1] != ownBox[3] && MathUtil.intersects(ownBox, boundsA);
   }

   /**
    * Whether the player's body is inside the box of action rangeId as this actor would play it
    * here: its first attack box if attackBox, else its first body box.
    */
   public boolean isNear(int rangeId, boolean attackBox) {
      if (this.input == null || this.input.resource == null || !this.input.hasFrame(rangeId, 0)) {
         return false;
      }

      // Only the first frame of the action that has a box of the wanted kind counts.
      for(int i = 0; this.input.hasFrame(rangeId, i); ++i) {
         short[] box = attackBox ? this.input.resource.getAttackBox(rangeId, i) : this.input.resource.getBodyBox(rangeId, i);
         if (box != null) {
            return MathUtil.intersects(this.place(box, ownBox), GameWorld.player.getBox(1, otherBox));
         }
      }

      return false;
   }

   // Whether the actor is farther than (mx, my) pixels outside the view
   public boolean outOfView(int mx, int my) {
      int x = this.posX >> 8;
      int y = this.posY >> 8;
      return x < Camera.bounds[0] - mx || x > Camera.bounds[2] + mx || y < Camera.bounds[1] - my || y > Camera.bounds[3] + my;
   }

   /**
    * Whether this actor stands on target: bit 2 of the result when its feet are at the top of the
    * target's body and it is not rising.
    */
   public int testAction(Actor target, int kind) {
      this.getBox(1, ownBox);
      target.getBox(1, otherBox);
      // The feet must be between 2 px above and 10 px below the target's top, with the two boxes
      // overlapping horizontally.
      return this.velY >= 0 && ownBox[0] < otherBox[2] && ownBox[2] > otherBox[0] && ownBox[3] >= otherBox[1] - 2 && ownBox[3] <= otherBox[1] + 10 ? 2 : 0;
   }

   // Rides target while standing on it; lets go once the boxes no longer overlap
   public boolean isTargetable(Actor target) {
      if (this.platform == target) {
         if (!MathUtil.intersects(target.getBox(1, otherBox), this.getBox(1, ownBox))) {
            this.platform = null;
            return false;
         }

         return true;
      }

      if ((this.testAction(target, 2) & 2) != 0) {
         this.platform = target;
         return true;
      }

      return false;
   }

   public void resetTarget() {
   }

   public void onCollide() {
   }

   public void onHit() {
   }

   public void applyType(int type) {
   }

   // ---- damage --------------------------------------------------------------------------------

   /**
    * Takes amount less defence (at least 1) off HP unless blinking or dead; true when taken. The
    * hit is signalled (0x40100000) for the actor's own reaction, and it blinks a while. Others than
    * the player take it from the player, who gets their experience (stat 35) for a kill.
    */
   public boolean applyDamage(int amount) {
      if (this.blinkTimer > 0 || this.stats[0] <= 0) {
         return false;
      }

      int damage = amount - this.stats[5];
      // Every hit takes at least 1: an amount of 10 against a defence of 12 still takes 1.
      this.stats[0] -= damage < 1 ? 1 : damage;
      if (this.stats[0] <= 0) {
         this.stats[0] = 0;
         // The player's blows kill: its experience
         if (this != GameWorld.player) {
            GameWorld.player.stats[35] += this.stats[35];
         }
      }

      this.blinkTimer = BLINK;
      this.setFlag(0x40100000);
      return true;
   }

   /**
    * attacker's hit on target: its attack less the target's defence, doubled on a critical hit
    * (attacker's stat 6 in percent), which also queues a knock-down. A kill gives the player the
    * target's experience (stat 35). Returns whether the hit was critical.
    */
   public boolean resolveHit(Actor target, Actor attacker) {
      boolean critical = MathUtil.randRange(1, 100) <= attacker.stats[6];
      // Attack 20 on a critical hit gives 40, less a defence of 15: 25 damage.
      int damage = (critical ? 2 * attacker.stats[4] : attacker.stats[4]) - target.stats[5];
      int before = target.stats[0];
      target.stats[0] -= damage < 1 ? 1 : damage;
      if (target.stats[0] <= 0) {
         target.stats[0] = 0;
         // Only the hit that takes HP from above zero to zero gives experience, so hitting an
         // actor that is already dead gives none.
         if (before > 0) {
            GameWorld.player.stats[35] += target.stats[35];
         }
      }

      target.blinkTimer = BLINK / 2;
      if (critical) {
         // A critical hit also knocks down (BossEnemy plays its queued-hit state)
         target.hitQueued = true;
         target.showText(0, "暴击", (byte)0);
      }

      return critical;
   }

   // HP and stamina back under their maximums
   public void refreshStats() {
      if (this.stats[0] > this.stats[1]) {
         this.stats[0] = this.stats[1];
      }

      if (this.stats[2] > this.stats[3]) {
         this.stats[2] = this.stats[3];
      }
   }

   /**
    * Sets the level; experience for the next one is 100 per level. Each level past the first
    * adds 50 max HP and 3 attack and heals.
    */
   public void setLevel(int lv) {
      // The old threshold is spent first. With 250 experience at level 2 (threshold 200),
      // setLevel(3) leaves 50 and sets the threshold to 300.
      this.stats[35] -= this.stats[11];
      if (this.stats[35] < 0) {
         this.stats[35] = 0;
      }

      // The first call, with the level still 0, sets the level without the bonus.
      if (lv > this.stats[19] && this.stats[19] > 0) {
         this.stats[1] += 50;
         this.stats[4] += 3;
         this.stats[0] = this.stats[1];
         this.showText(0, "等级提升", (byte)1);
      }

      this.stats[19] = lv;
      this.stats[11] = 100 * lv;
      this.displayName = lv + "";
   }

   // Whether the experience reaches the next level
   public boolean hasLevelUp() {
      // Before the first setLevel the threshold is 0, so this is false.
      return this.stats[11] > 0 && this.stats[35] >= this.stats[11];
   }

   public int getDebugCommand() {
      return 0;
   }

   public void resetMenuState() {
   }

   // A notice rising from above the actor (Dialogs draws it); value is already in text
   public void showText(int value, String text, byte style) {
      this.getBox(1, ownBox);
      Dialogs.show(this.posX >> 8, ownBox[1] - 4, text, style);
   }

   // ---- movement ------------------------------------------------------------------------------

   public static boolean isSolid(int tile) {
      // Codes 1..9 are water, 17 is a one-way floor (it holds only from above), and 10 and up are
      // solid.
      return tile >= 10 && tile != 17;
   }

   // The collision code under the feet
   public int getMapTile() {
      return TileRenderer.map.tileAt((this.posX >> 8) / 16, ((this.posY >> 8) + 1) / 16);
   }

   // Gravity for things whose actions carry none (pickups, falling platforms)
   public void applyGravity() {
      if (!this.onGround || this.velY < 0) {
         this.velY += GRAVITY;
         // 3072 in 8.8 is 12 px a frame; GRAVITY 192 adds 0.75 px a frame each frame.
         if (this.velY > MAX_FALL) {
            this.velY = MAX_FALL;
         }
      }
   }

   /**
    * The ground under the feet as it is now, before the state logic reads it (a platform may
    * have moved the actor): onGround on a solid or one-way cell top or on a platform; the water
    * state too. It does not move the actor; the player's gravity comes with its actions' motion.
    */
   public void applyMovement() {
      int feet = this.posY >> 8;
      this.onGround = false;
      if (this.platform != null) {
         this.onGround = true;
      } else if ((feet & 15) == 0 && this.velY >= 0) {
         this.getBox(1, ownBox);
         // The edge columns are moved inward by 1 px, so a box edge lying on a cell line does not
         // count the neighbour cell: a box 92..108 checks columns 5 and 6.
         for(int col = ownBox[0] + 1 >> 4; col <= ownBox[2] - 1 >> 4; ++col) {
            int tile = TileRenderer.map.tileAt(col, feet >> 4);
            if (isSolid(tile) || tile == 17) {
               this.onGround = true;
            }
         }
      }

      this.checkWater();
   }

   /**
    * The physics step after updateAi: speed plus acceleration (gravity is an action's accY),
    * then the move against the tiles (solid cells block, one-way cells hold from above), which
    * sets the ground, wall, ceiling and pit-ahead state. Actors with ignoreTerrain move
    * themselves. It runs once a frame: a behaviour that moves itself first (moving platforms) is
    * not moved again.
    */
   public void move() {
      if (!this.active || this.ignoreTerrain || this.moved) {
         return;
      }

      this.moved = true;
      this.velX += this.accX;
      this.velY += this.accY;
      if (this.velY > MAX_FALL) {
         this.velY = MAX_FALL;
      }

      this.wallHit = this.ceilingHit = this.collided = false;
      this.moveX(this.velX + this.carrySpeed);
      this.moveY(this.velY);
      // The carry lasts one frame; the platform sets it again each frame.
      this.carrySpeed = 0;
      // No floor under the front edge
      this.getBox(1, ownBox);
      // posY >> 12 is the row of the cell whose top is at the feet.
      int tile = TileRenderer.map.tileAt((this.facing > 0 ? ownBox[2] : ownBox[0] - 1) >> 4, this.posY >> 12);
      this.pitAhead = !isSolid(tile) && tile != 17;
   }

   // The body against the cells: its sides and top from the frame box, its bottom at the feet
   private void moveX(int dx) {
      if (dx == 0) {
         return;
      }

      this.getBox(1, ownBox);
      int feet = this.posY >> 8;
      // The step is rounded away from zero to whole pixels: 1.5 px (0x180) gives 2, and -1.5 px
      // gives -2 through the arithmetic shift.
      int step = (dx >> 8) + (dx > 0 && (dx & 255) != 0 ? 1 : 0);
      int edge = dx > 0 ? ownBox[2] + step - 1 : ownBox[0] + step;
      int col = edge >> 4;
      // The map edges block like a wall.
      if (edge < 0 || edge >= TileRenderer.map.pixelWidth || this.blocks(col, ownBox[1], feet)) {
         // Up to the cell's side
         int limit = dx > 0 ? (col << 4) - ownBox[2] : (col + 1 << 4) - ownBox[0];
         // The max and min keep a blocked body from being pushed backwards.
         this.posX += (dx > 0 ? Math.max(0, limit) : Math.min(0, limit)) << 8;
         this.wallHit = this.collided = this.blockedX = true;
         return;
      }

      this.blockedX = false;
      this.posX += dx;
   }

   // Whether a solid cell lies in column col between pixel rows top and bottom
   private boolean blocks(int col, int top, int bottom) {
      for(int row = top + 1 >> 4; row <= bottom - 1 >> 4; ++row) {
         if (isSolid(TileRenderer.map.tileAt(col, row))) {
            return true;
         }
      }

      return false;
   }

   private void moveY(int dy) {
      this.getBox(1, ownBox);
      int feet = this.posY >> 8;
      if (dy < 0) {
         // Only solid cells block upward, so a one-way floor (17) lets the actor jump through.
         int row = ownBox[1] + (dy >> 8) >> 4;
         for(int col = ownBox[0] + 1 >> 4; col <= ownBox[2] - 1 >> 4; ++col) {
            if (isSolid(TileRenderer.map.tileAt(col, row))) {
               this.posY += (row + 1 << 4) - ownBox[1] << 8;
               this.velY = 0;
               this.ceilingHit = this.collided = this.blockedUp = true;
               this.onGround = false;
               return;
            }
         }

         this.blockedUp = false;
         this.posY += dy;
         this.onGround = false;
         return;
      }

      // A rider is held on its platform by the platform itself
      if (this.platform != null) {
         this.velY = 0;
         return;
      }

      // Falling or standing: the first cell top between the feet and the new feet holds
      int newFeet = (this.posY + dy >> 8) + 1;
      for(int row = feet + 15 >> 4; row << 4 <= newFeet; ++row) {
         for(int col = ownBox[0] + 1 >> 4; col <= ownBox[2] - 1 >> 4; ++col) {
            int tile = TileRenderer.map.tileAt(col, row);
            if (isSolid(tile) || tile == 17) {
               this.posY = row << 4 << 8;
               this.velY = 0;
               this.onGround = true;
               return;
            }
         }
      }

      this.posY += dy;
      this.onGround = false;
   }

   // Water cells are codes 1..9: the surface is reached when the feet enter one from above
   private void checkWater() {
      // Only the centre column is probed.
      int col = (this.posX >> 8) >> 4;
      int feet = this.posY >> 8;
      int tile = TileRenderer.map.tileAt(col, feet >> 4);
      boolean water = tile > 0 && tile < 10;
      this.waterTile = water;
      this.getBox(1, ownBox);
      int head = TileRenderer.map.tileAt(col, ownBox[1] >> 4);
      // These are statics, so every actor that runs applyMovement overwrites them.
      belowSurface = head > 0 && head < 10;
      surfaceReached = water && !belowSurface;
      if (surfaceReached) {
         int row = feet >> 4;
         // The walk goes up through the connected water cells to the top one; surfaceY keeps its
         // old value while the surface is not reached.
         while(row > 0 && TileRenderer.map.tileAt(col, row - 1) > 0 && TileRenderer.map.tileAt(col, row - 1) < 10) {
            --row;
         }

         surfaceY = row << 4;
      }
   }

   /**
    * Probes the cells next to box: blockedX ahead in dir, blockedUp above, onGround and
    * blockedDown below; collided when ahead or above is blocked. margin widens the probe.
    */
   public void resolveCollision(short[] box, int dir, int margin) {
      int ahead = dir > 0 ? box[2] + 1 + margin : box[0] - 1 - margin;
      this.blockedX = this.blocks(ahead >> 4, box[1], box[3]);
      this.blockedUp = false;
      this.onGround = this.blockedDown = false;

      for(int col = box[0] + 1 >> 4; col <= box[2] - 1 >> 4; ++col) {
         if (isSolid(TileRenderer.map.tileAt(col, box[1] - 1 - margin >> 4))) {
            this.blockedUp = true;
         }

         int below = TileRenderer.map.tileAt(col, box[3] + margin >> 4);
         if (isSolid(below) || below == 17) {
            this.onGround = this.blockedDown = true;
         }
      }

      this.collided = this.blockedX || this.blockedUp;
   }

   // Keeps the body inside limits {left, top, right, bottom} horizontally
   public void clampTo(short[] limits) {
      this.getBox(1, ownBox);
      if (ownBox[0] < limits[0]) {
         this.posX += limits[0] - ownBox[0] << 8;
      } else if (ownBox[2] > limits[2]) {
         this.posX -= ownBox[2] - limits[2] << 8;
      }
   }

   public void setPosition(int x, int y) {
      this.posX = x << 8;
      this.posY = y << 8;
   }

   // Puts the camera's wanted centre on the actor
   public void followCamera() {
      Camera.setCameraPosition(this.posX >> 8, (this.posY >> 8) - 40);
   }

   // ---- drawing -------------------------------------------------------------------------------

   // Draws the animation at the actor's world position
   public void paint(Graphics g) {
      if (this.input == null) {
         return;
      }

      this.input.setPosition(this.posX >> 8, this.posY >> 8);
      this.input.paint(g, this.palette);
   }

   // An oval shadow; (x, y) is 28 px above the feet on screen
   public void drawShadow(Graphics g, int x, int y) {
      g.setColor(0x202020);
      // The oval's centre is at y + 28, the feet.
      g.fillArc(x - 12, y + 24, 24, 8, 0, 360);
   }

   public void drawStatus(Graphics g) {
   }

   // ---- scripts -------------------------------------------------------------------------------

   /**
    * Hands the actor a program of Sound.eventData: as a script program (updateScript, which
    * GameWorld does not animate) or an event program (updateEvent).
    */
   public void runProgram(byte[][] program, boolean script) {
      // The program must end with END (op 0), or the pc runs past its last command. Each END
      // undoes the count added below.
      this.program = program;
      this.programPc = 0;
      this.waitTicks = 0;
      this.walkSpeed = 0;
      if (script) {
         this.scriptDriven = true;
         ++Sound.scriptCount;
      } else {
         this.eventDriven = true;
         ++Sound.eventCount;
      }
   }

   /**
    * One frame of the event program. Its commands {u8 op, s16 args...}: 0 END, 1 POS [x, y] px,
    * 2 ACTION [action], 3 FACE [-1/1], 4 WALK [x, px a frame] (goes on when there), 5 WAIT
    * [frames]. At its END the actor is no longer driven.
    */
   public void updateEvent() {
      while (this.eventDriven && this.stepProgram()) {
      }
   }

   public void updateScript() {
      this.animate();
      // The program keeps running commands in the same frame until a WAIT or a WALK uses up the
      // frame.
      while (this.scriptDriven && this.stepProgram()) {
      }
   }

   // Walks, waits or runs the next command; false when the frame is used up
   private boolean stepProgram() {
      // When a walk arrives, walk returns false and the next command runs in the same frame.
      if (this.walkSpeed > 0 && this.walk()) {
         return false;
      }

      if (this.waitTicks > 0) {
         --this.waitTicks;
         return false;
      }

      byte[] c = this.program[this.programPc++];
      if (c[0] == 0) {
         if (this.eventDriven) {
            this.eventDriven = false;
            --Sound.eventCount;
         } else {
            this.scriptDriven = false;
            --Sound.scriptCount;
         }

         return false;
      }

      this.command(c, 0);
      return true;
   }

   // Command of an actor program or cutscene track: its op at c[at], s16 arguments after it
   private void command(byte[] c, int at) {
      int arg = Sound.word(c, at + 1);
      switch(c[at]) {
      case 1 -> {
         this.posX = arg << 8;
         this.posY = Sound.word(c, at + 3) << 8;
      }
      case 2 -> this.setAnim(arg);
      case 3 -> this.setFacing(arg);
      case 4 -> {
         this.walkToX = arg;
         this.walkSpeed = Sound.word(c, at + 3);
         // The actor faces the goal; a goal at its own x faces right.
         this.setFacing(arg - (this.posX >> 8));
      }
      // WAIT n holds n frames: set on frame F, the next command runs on F + n.
      case 5 -> this.waitTicks = arg;
      default -> System.out.println("Actor: no command " + c[at]);
      }
   }

   // One step toward walkToX; true while it is not there yet
   private boolean walk() {
      int dx = this.walkToX - (this.posX >> 8);
      if (Math.abs(dx) <= this.walkSpeed) {
         this.posX = this.walkToX << 8;
         this.walkSpeed = 0;
         return false;
      }

      this.posX += (dx > 0 ? this.walkSpeed : -this.walkSpeed) << 8;
      return true;
   }

   /**
    * The actor's track of the running cutscene at GameWorld.cutsceneStep: keyframes {u16 step,
    * u8 op, s16 args...} in step order, with the commands of the actor programs; each is done once
    * when its step comes. cutsceneDelay is the steps left of a walk (the camera holds on the
    * controller while it walks).
    */
   public void updateCutscene() {
      byte[] track = ActionScript.cutsceneData[GameWorld.cutsceneId][this.cutsceneSlot];
      int step = GameWorld.cutsceneStep;
      if (step != this.trackStep) {
         if (step < this.trackStep) {
            // A step going back, such as a restart, stops a walk in progress.
            this.walkSpeed = 0;
         }

         this.trackStep = step;
         // Keyframe size is 3 + 2 × args: 7 bytes for POS and WALK, 5 for ACTION, FACE and WAIT, 3
         // for END. The op must be 0..5, or ARG_COUNTS throws. Every keyframe of the step runs, in
         // track order.
         for(int at = 0; at < track.length; at += 3 + 2 * ARG_COUNTS[track[at + 2]]) {
            if (Sound.word(track, at) == step) {
               this.command(track, at + 2);
            }
         }
      }

      // The steps still needed: 50 px left at 4 px a frame gives 50 / 4 + 1 = 13.
      this.cutsceneDelay = this.walkSpeed > 0 && this.walk() ? Math.abs(this.walkToX - (this.posX >> 8)) / this.walkSpeed + 1 : 0;
   }

   // Talk tag of a dialog text: the speaker plays action idx
   public void playTalkAction(int idx) {
      this.setAnim(idx);
   }

   // The player's cutscene part ends (GameWorld then gives it back its state)
   public void leaveCutscene() {
      this.cutsceneSlot = -1;
      this.walkSpeed = 0;
   }

   // ---- motion table --------------------------------------------------------------------------

   /**
    * Motion of the action for actors of template tpl, or null. /bin/motion.bin: s16 nTemplate, per
    * template s16 nAction, per action s16 velX, velY, accX, accY (8.8 per frame; x for facing
    * right; gravity is accY).
    */
   private static short[] motionOf(int tpl, int action) {
      if (motion == null) {
         // It is set to empty before reading, so a missing file is tried only once and every
         // lookup then gives null.
         motion = new short[0][][];
         try {
            java.io.DataInputStream in = new java.io.DataInputStream(Actor.class.getResourceAsStream("/bin/motion.bin"));
            motion = new short[in.readShort()][][];
            for(int i = 0; i < motion.length; ++i) {
               motion[i] = new short[in.readShort()][4];
               for(int j = 0; j < motion[i].length; ++j) {
                  for(int k = 0; k < 4; ++k) {
                     motion[i][j][k] = in.readShort();
                  }
               }
            }

            in.close();
         } catch (Exception e) {
            Debug.log("motion: " + e);
         }
      }

      return tpl >= 0 && tpl < motion.length && action < motion[tpl].length ? motion[tpl][action] : null;
   }
}
