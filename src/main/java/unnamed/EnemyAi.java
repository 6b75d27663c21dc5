/*
 * Runs one of many per-frame scripted behaviours for a non-player actor, chosen in updateAi from
 * ActionScript.classIds[typeIndex]: pickups, switches, moving platforms, camera locks, a
 * boss-gated arena and a scrolling spawner. Most behaviours begin by testing flag 1074266112; when
 * it is set they clear it, read their settings with getParam(16399) onward, and usually return, so
 * their setup runs on a frame of its own. On later frames they compare the player's box with this
 * actor's box or region and change flags, animations, velocities or the player. Static fields
 * carry state between instances: chainCombo fills savedBox and Camera.limits, and waitForHit later
 * reads savedBox.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Each instance runs only the behaviour its class id selects, but the static fields below are
 * shared by every instance.
 */
public final class EnemyAi extends Actor {

    /**
     * Compared with input.flip in alignCheck; nothing in this class changes it from 1.
     */
    private int lane = 1;
    /**
     * Only column 0 is read. Rows 0 to 6 give the animation frames 0 to 6 that followPlayer picks
     * by distance bands.
     */
    private int[][] steerTable = new int[][] {{0,1},{1,1},{2,1},{3,1},{4,1},{5,1},{6,1}};
    /**
     * Home region from Actor.getRegion, read as left, top, right, bottom. It bounds how far a
     * platform in updateMovement may travel.
     */
    public short[] homeBox = new short[4];
    /**
     * The platform's current box 1, refreshed before each isOutside test.
     */
    public short[] curBox = new short[4];
    /**
     * Velocity recorded at launch. It is restored when a rider boards again and gives the return
     * speed toward the origin.
     */
    public int startVelX;
    public int startVelY;
    /**
     * Set during setup so that, in mode 1, the first frame in state 0 launches the platform once.
     */
    public boolean initPending;
    /**
     * Frames left to hold a platform still after it bounces off its home region. While positive,
     * updateMovement returns early.
     */
    public int cooldown;
    /**
     * Progress of the arena lock, shared by all instances. Setup sets 1; entering the first region
     * makes it 2; entering the second adds 2 (1 to 3, 2 to 4); clearing the bosses takes 2 back to
     * 1 and 4 back to 3.
     */
    public static int chainPhase = 0;
    /**
     * Region of the chainCombo actor, captured when the camera lock first turns on. waitForHit
     * tests the player against it.
     */
    private static short[] savedBox = new short[4];
    /**
     * Set by useUtility when a pickup is refused because the inventory holds more than 12 entries.
     * alertTimer is set to 20 at the same time.
     */
    public static boolean inventoryFull = false;
    public static int alertTimer = 0;
    /**
     * Row 1, column 0 holds the animation guard switches to when it is triggered.
     */
    private int[][] modeTable = new int[][] {{0},{1}};
    /**
     * Set by selectBehavior when the player confirms a choice while overlapping it.
     */
    public static boolean interacted = false;
    /**
     * Rows 0 and 1 are the two choice animations; rows 2 and 3 are the matching confirm
     * animations.
     */
    private int[][] actionTable = new int[][] {{0},{1},{2},{3}};
    /**
     * Assigned Camera.bounds itself, not a copy, so lowering spawnBounds[1] also changes
     * Camera.bounds.
     */
    private static short[] spawnBounds;
    public static boolean spawnWaveReady;
    private boolean triggered;
    public static boolean rewardGranted = false;
    public static int rewardTimer = 0;
    public static boolean rewardBlocked = false;
    /**
     * Cleared for good once Camera.targetY reaches 1 or below. Setup turns it back on.
     */
    private static boolean scrolling;
    private static short spawnTimer;
    /**
     * Frames to wait before the next wave. Zero means no wait has been drawn yet.
     */
    private static int spawnInterval;
    /**
     * Last value read from getParam(16399) in useItem; 1 to 4 select a backpack item.
     */
    public int itemChoice;


    /**
     * The physics and animation reset and the flag bits 16777217 (bits 0 and 24) are applied only
     * to actors with type flag 8. Stats are zeroed for every actor before the base reset.
     */
    public final void reset() {
        if((hasTypeFlag(8))){
            resetPhysics();
            resetAnimation();
            flags |= 16777217;
        }
        for(int z=0;z<stats.length;z++) stats[z] = 0;
        super.reset();
    }

    /**
     * Returns false and skips the behaviour when the base update refuses. An id without a case
     * runs nothing, but the method still returns true.
     */
    public final boolean updateAi() {
        if(!super.updateAi()) return false;
        // dispatch on the script command assigned to this actor
        switch(ActionScript.classIds[typeIndex]) {
            default:
                break;
            case 204:
                triggerDrop();
                break;
            case 300:
                pullNearby();
                break;
            case 721:
                useItem();
                break;
            case 722:
                summonSoldier();
                break;
            case 701:
                followPlayer();
                break;
            case 705:
                alignCheck();
                break;
            case 213:
                updateMovement();
                break;
            case 3:
                chainCombo();
                break;
            case 99:
                waitForHit();
                break;
            case 726:
                chaseCamera();
                break;
            case 8:
                castSkill();
                break;
            case 9:
                guard();
                break;
            case 7:
                useUtility();
                break;
            case 2001:
                selectBehavior();
                break;
            case 727:
                patrol();
                break;
            case 2003:
                updateSpawner();
                break;
            case 1000:
                onInteract();
                break;
        }
        return true;
    }

    /**
     * Keeps flag -2147483640 set exactly while the player's box 1 overlaps this actor's region,
     * and clears it otherwise. The test uses the region, not the animation box.
     */
    public final void patrol() {
        if(hasFlag(1074266112)){
            clearFlag(1074266112);
            return;
        }
        Actor.getRegion(actorId, boundsA);
        GameWorld.player.getBox(1, tempBoxB);
        if(MathUtil.intersects(boundsA, tempBoxB)) setFlag(-2147483640);
        else clearFlag(-2147483640);
    }

    /**
     * A block that falls, lands, then stops bosses and the player from walking into it and carries
     * anyone standing on it. State 0 does nothing. State 1 falls. State 2 pushes back and carries.
     */
    public final void pullNearby() {
        if(hasFlag(1074266112)){
            clearFlag(1074266112);
            return;
        }
        switch(state) {
            case 0:
                return;
            case 1: {
                applyGravity();
                getBox(1, boundsA);
                // posX has 8 fractional bits, so posX>>8 is pixels, and dividing by 16 gives the
                // tile column. For example, posX 20480 is 80 px, which is tile 5. The row comes
                // from the box bottom.
                int tileX = (posX>>8)/16;
                int tileY = boundsA[3]/16;
                // The fall continues only while the tile under the bottom edge is below 10 and the
                // block is not on the ground. Otherwise it stops dead and snaps its feet to the
                // box bottom.
                if(TileRenderer.map.tileAt(tileX, tileY) < 10 && !onGround) break;
                velY = 0;
                accX = 0;
                velX = 0;
                setMode(2, true);
                setAnim(2);
                posY = boundsA[3]<<8;
                return;
            }
            case 2: {
                applyGravity();
                // Walks the active actor list. Only BossEnemy and PlayerScene actors are affected.
                for(int index = GameWorld.activeHead; index != -1; index = GameWorld.nextActor[index]) {
                    Actor other = GameWorld.actors[index];
                    if(other instanceof BossEnemy || other instanceof PlayerScene) {
                        other.getBox(1, boundsA);
                        getBox(1, tempBoxB);
                        // only the upper half of this box, widened a little on both sides
                        tempBoxB[1] += (tempBoxB[3] - tempBoxB[1])/2;
                        tempBoxB[0] -= 10;
                        tempBoxB[2] += 10;
                        if(MathUtil.intersects(boundsA, tempBoxB)) {
                            // An actor facing this block from the right (direction -1, to the
                            // right of it) has this frame's velX undone. In state 3 it is also
                            // pushed back by its walk speed. The next branch mirrors this for the
                            // left side.
                            if(other.getDirection() == -1 && other.posX - posX > 0) {
                                other.posX -= other.velX;
                                if(other.state == 3) other.posX += other.getWalkSpeed()<<8;
                            }
                            if(other.getDirection() == 1 && other.posX - posX < 0) {
                                other.posX -= other.velX;
                                if(other.state == 3) other.posX -= other.getWalkSpeed()<<8;
                            }
                        }
                        // Called for every boss or player, overlapping or not, before the rider
                        // check below.
                        other.isTargetable(this);
                        // A rider is snapped to this block's anchor height and shifted by the
                        // block's velX. A downward velY is zeroed so it does not sink through.
                        if(other.platform != null && other.platform == this) {
                            if(other.velY > 0) other.velY = 0;
                            other.posY = posY + (input.anchor[1]<<8);
                            other.posX += velX;
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * A pickup that slides to a stop on the ground and goes into the player's inventory (dropType
     * 0) or backpack (dropType 1) on contact.
     */
    private void useUtility() {
        if(hasFlag(1074266112)){
            clearFlag(1074266112);
            return;
        }
        applyGravity();
        if(onGround) velX = 0;
        if(touches(GameWorld.player)) {
            // With more than 12 entries the pickup is refused, and the alert flag and its 20-frame
            // timer are raised. The item stays in the world.
            if(PlayerScene.inventory.size()>12) {
                inventoryFull = true;
                alertTimer = 20;
                return;
            }
            // The actor is removed only if the add succeeds. A dropType other than 0 or 1 creates
            // the item but stores nothing.
            GameItem item = GameItem.create(dropType,dropId);
            if (dropType == 0) {
                if(GameWorld.player.addToInventory(item)) {
                    remove(false);
                    GameWorld.player.showText(0, item.getName(), (byte)0);
                }
                return;
            }
            if (dropType == 1) {
                if(GameWorld.player.addToBackpack(item)) {
                    remove(false);
                    GameWorld.player.showText(0, item.getName(), (byte)0);
                }
                return;
            }
        }
    }

    /**
     * A token pickup. Each touch adds 1 to player.stats[39]. If params[0] is not negative, it also
     * gives 50 to stats[0]. Every 64 tokens trade for item (0,3).
     */
    public final void summonSoldier() {
        PlayerScene player = GameWorld.player;
        if (hasFlag(1074266112)) {
            clearFlag(1074266112);
            // params[0] decides whether touching also restores 50 to stats[0].
            params[0] = getParam(16399);
            ignoreSignal(0);
            setAnim(0);
            return;
        }
        switch (state) {
            default: return;
            case 0: {
                if (touches(player)) {
                    // stats[39] counts collected tokens across all instances, since it lives on
                    // the player.
                    player.stats[39] = player.stats[39] + 1;
                    if (params[0] >= 0) {
                        player.stats[0] = player.stats[0] + 50;
                        player.refreshStats();
                    }
                    GameItem item = null;
                    item = GameItem.create(1,4);
                    GameWorld.player.showText(0, item.getName()+"+"+1, (byte)0);
                    // At 64 tokens, the counter resets only if the reward fits (itemCount below
                    // 12). When blocked, it stays at 64 or more, so the next touch tries again.
                    // For example, 64 blocked becomes 65 and is retried.
                    if (player.stats[39] >= 64) {
                        if(PlayerScene.itemCount < 12) {
                            player.stats[39] = 0;
                            item = GameItem.create(0,3);
                            GameWorld.player.addToInventory(item);
                            rewardGranted = true;
                            rewardTimer = 20;
                            GameWorld.player.showText(0, item.getName()+"+"+item.getSubtype(), (byte)0);
                        } else {
                            rewardBlocked = true;
                            rewardTimer = 20;
                        }
                    }
                    // Signal 1 and animation 1 mark the token as taken. State 1 then removes it
                    // once input.pressed(4) reports true.
                    ignoreSignal(1);
                    setAnim(1);
                }
                
            }
            break;
            case 1: {
                // Runs in state 1 only, after the token was collected.
                if ((input.pressed(4))) remove(false);
            }
            break;
        }
    }

    /**
     * A chest that, while the player touches it and presses key 16384, puts one backpack item
     * chosen by getParam(16399) into the backpack.
     */
    public final void useItem() {
        PlayerScene player = GameWorld.player;
        if (hasFlag(1074266112)) {
            clearFlag(1074266112);
            itemChoice = getParam(16399);
            ignoreSignal(0);
            return;
        }
        switch (state) {
            default: return;
            case 0: {
                if (touches(player)) {
                    if ((Input.isPressed(16384))) {
                        // The choice is read again at use time, so a change made after setup still
                        // applies.
                        itemChoice = getParam(16399);
                        int amount = itemChoice;
                        // A choice of 0 or below returns before signalling, so the chest stays
                        // usable. Values 1 to 4 give backpack item subtypes 0 to 3. Any other
                        // positive value gives nothing but still signals 1.
                        if(amount <= 0) return;
                        GameItem item = null;
                        if (amount==1) {
                            item = null;
                            item = GameItem.create(1,0);
                            GameWorld.player.addToBackpack(item);
                        }
                        if (amount==2) {
                            item = null;
                            item = GameItem.create(1,1);
                            GameWorld.player.addToBackpack(item);
                        }
                        if (amount==3) {
                            item = null;
                            item = GameItem.create(1,2);
                            GameWorld.player.addToBackpack(item);
                        }
                        if (amount==4) {
                            item = null;
                            item = GameItem.create(1,3);
                            GameWorld.player.addToBackpack(item);
                        }
                        // The message is shown only when one of the four choices created an item.
                        if(item != null){
                            GameWorld.player.showText(0, item.getName()+"+"+1, (byte)0);
                        }
                        ignoreSignal(1);
                    }
                }
                
            }
            break;
            case 1: {
                if ((input.pressed(4))) remove(false);
            }
            break;
        }
    }

    /**
     * Keeps flag -2147483640 set, except that when input.flip equals lane it stays set only while
     * the player is less than 80 px away horizontally. For example, with selfX 200, playerX 279
     * sets the flag and 280 clears it.
     */
    public final void alignCheck() {
        if(hasFlag(1074266112)){
            clearFlag(1074266112);
            clearFlag(-2147483640);
            return;
        }
        // Without an input object the flag is left as it was.
        if(input == null) return;
        getBox(1, boundsA);
        GameWorld.player.getBox(1, tempBoxB);
        PlayerScene player = GameWorld.player;
        int playerX = player.posX>>8;
        int selfX = posX>>8;
        if(input.flip==lane) {
            if(playerX > selfX - 80 && playerX < selfX + 80) setFlag(-2147483640);
            else clearFlag(-2147483640);
        } else setFlag(-2147483640);
    }

    /**
     * An actor that tracks the player within 60 px. It signals 1 when the player is to its left
     * and 2 otherwise, then picks a frame from steerTable by distance band and by which way the
     * player faces.
     */
    public final void followPlayer() {
        if(hasFlag(1074266112)) {
            clearFlag(1074266112);
            ignoreSignal(0);
            return;
        }
        PlayerScene player = GameWorld.player;
        int selfX = posX>>8;
        int playerX = player.posX>>8;
        // Farther than 60 px in either direction, it falls back to signal 0 and animation 0 and
        // skips the bands.
        if(Math.abs(selfX - playerX) > 60){
            ignoreSignal(0);
            setAnim(0);
            return;
        }
        if(selfX - playerX > 0) {
            ignoreSignal(1);
        } else {
            ignoreSignal(2);
        }
        int playerFacing = GameWorld.player.getDirection();
        switch(state) {
            case 0: {
                setAnim(0);
                break;
            }
            // State 1 holds the actor to the right of the player, so selfX - playerX is the
            // distance. Bands are (40,60], (20,40], (10,20] and (0,10]. For example, a distance of
            // 30 with the player facing 1 gives steerTable[1][0], which is frame 1.
            case 1: {
                if(playerFacing==1) {
                    setAnim(1);
                    if(selfX - playerX <= 60 && selfX - playerX > 40) input.frame = steerTable[0][0];
                    else if(selfX - playerX <= 40 && selfX - playerX > 20) input.frame = steerTable[1][0];
                    else if(selfX - playerX <= 20 && selfX - playerX > 10) input.frame = steerTable[2][0];
                    else if(selfX - playerX <= 10 && selfX - playerX > 0) input.frame = steerTable[3][0];
                    else setAnim(0);
                } else {
                    setAnim(2);
                    if(selfX - playerX <= 60 && selfX - playerX > 40) input.frame = steerTable[6][0];
                    else if(selfX - playerX <= 40 && selfX - playerX > 20) input.frame = steerTable[5][0];
                    else if(selfX - playerX <= 20 && selfX - playerX > 10) input.frame = steerTable[4][0];
                    else if(selfX - playerX <= 10 && selfX - playerX > 0) input.frame = steerTable[3][0];
                    else setAnim(0);
                }
                break;
            }
            // State 2 mirrors state 1 using playerX - selfX. Here the last band also catches
            // distances of 10 or less, including 0 and negative values.
            case 2: {
                if(playerFacing==1) {
                    setAnim(1);
                    if(playerX - selfX <= 60 && playerX - selfX > 40) input.frame = steerTable[6][0];
                    else if(playerX - selfX <= 40 && playerX - selfX > 20) input.frame = steerTable[5][0];
                    else if(playerX - selfX <= 20 && playerX - selfX > 10) input.frame = steerTable[4][0];
                    else input.frame = steerTable[3][0];
                } else {
                    setAnim(2);
                    if(playerX - selfX <= 60 && playerX - selfX > 40) input.frame = steerTable[0][0];
                    else if(playerX - selfX <= 40 && playerX - selfX > 20) input.frame = steerTable[1][0];
                    else if(playerX - selfX <= 20 && playerX - selfX > 10) input.frame = steerTable[2][0];
                    else input.frame = steerTable[3][0];
                }
                break;
            }
        }
    }

    /**
     * Returns false only when curBox lies strictly inside homeBox on all four sides. Touching an
     * edge counts as outside. For example, homeBox {0,0,100,100} with curBox[0] equal to 0 is
     * outside.
     */
    public final boolean isOutside() {
        return !(curBox[0] > homeBox[0] && curBox[2] < homeBox[2] && curBox[1] > homeBox[1] && curBox[3] < homeBox[3]);
    }

    /**
     * A moving platform driven by params: [0] mode (0, 1 or 2), [1] speed in px per frame, [2]
     * delay and cooldown length, [3] launch direction, [4] return-to-origin switch in mode 0. It
     * carries the player when the player's platform is this actor.
     */
    public final void updateMovement() {
        if(hasFlag(1074266112)) {
            clearFlag(1074266112);
            params[0] = getParam(16399);
            params[1] = getParam(16400);
            params[2] = getParam(16401);
            params[3] = getParam(16402);
            params[4] = getParam(16403);
            // The home region bounds travel for the isOutside bounce in modes 0 and 1 and the
            // chase limits in mode 2.
            Actor.getRegion(actorId, homeBox);
            ignoreSignal(0);
            setAnim(0);
            initPending = true;
            cooldown = 0;
            setLayer(1);
            startVelX = startVelY = 0;
            return;
        }

        // Called every frame before the rider checks below.
        GameWorld.player.isTargetable(this);
        if(GameWorld.player.platform != null) {
            if(GameWorld.player.platform == this) {
                // Keeps a rider on the anchor even during cooldown. carrySpeed is zero while
                // cooldown is positive, so the player is not dragged during the pause.
                GameWorld.player.posY = posY + (input.anchor[1]<<8);
                if(cooldown == params[2]) GameWorld.player.posX -= velX;
                if(cooldown <= 0) GameWorld.player.carrySpeed = velX;
                else GameWorld.player.carrySpeed = 0;
            }
        }
        // tickCount keeps growing while the platform is paused. The launch delays below compare
        // against it.
        tickCount += getTickDelta();
        // While cooldown is positive, the rest of the frame is skipped, so the platform neither
        // moves nor changes animation.
        if(cooldown > 0) {
            cooldown--;
            return;
        }
        switch(params[0]) {
            default:
                break;
            // Mode 2 is a free-flying platform that chases the player inside its home region and
            // steers toward a rider. It bounces off walls, floor and ceiling.
            case 2: {
                GameWorld.player.isTargetable(this);
                switch(state) {
                    default: break;
                    case 0: {
                        ignoreSignal(1);
                        break;
                    }
                    case 1: {
                        getBox(1, boundsA);
                        resolveCollision(boundsA, getDirection(), 0);
                        getBox(1, curBox);
                        // A wall flips the horizontal velocity, the ground and the ceiling the
                        // vertical one; blockedDown, set with onGround, flips the horizontal too.
                        if((blockedX)) velX = -velX;
                        if((onGround)) velY = -velY;
                        if((blockedUp)) velY = -velY;
                        if((blockedDown)) velX = -velX;
                        if(GameWorld.player.platform == null || GameWorld.player.platform != this) {
                            setAnim(0);
                            GameWorld.player.getBox(1, tempBoxB);
                            // The chase stops when the platform is already past an edge of its
                            // home region on the side where the player is. This keeps it from
                            // leaving the region.
                            if(curBox[2] > homeBox[2] && GameWorld.player.posX > posX) return;
                            else if(curBox[0] < homeBox[0] && GameWorld.player.posX < posX) return;
                            else if(curBox[3] > homeBox[3] && GameWorld.player.posY > posY) return;
                            else if(curBox[1] < homeBox[1] && GameWorld.player.posY < posY) return;
                            // The chase runs only while the player is in its home region and in
                            // state 0. 2560 is 10 px, giving a horizontal dead zone of ±10 px.
                            if(MathUtil.intersects(homeBox, tempBoxB)){
                                if(GameWorld.player.state != 0) return;
                                if(posX > GameWorld.player.posX + 2560) velX = -(params[1]<<8);
                                else if(posX < GameWorld.player.posX - 2560) velX = params[1]<<8;
                                else velX = 0;
                                // 8192 and 16384 are 32 and 64 px. Vertical speed is zero only
                                // when posY lies between the player's posY minus 64 px and minus
                                // 32 px.
                                if(posY > GameWorld.player.posY - 8192) velY = -(params[1]<<8);
                                else if(posY < GameWorld.player.posY - 16384) velY = params[1]<<8;
                                else velY = 0;
                            }
                        }
                        // With a rider, the platform follows the player horizontally beyond 10 px
                        // using animations 3 and 4. Each direction stops at the matching home
                        // edge.
                        if(GameWorld.player.platform == this) {
                            Actor player = GameWorld.player;
                            // In player state 9 the platform moves with positive velY until its
                            // box bottom passes the home bottom. Otherwise, when centred, it moves
                            // with negative velY until its box top passes the home top.
                            if(player.state==9) {
                                if(posX + 2560 < player.posX) {
                                    setAnim(3);
                                    velX = params[1]<<8;
                                    if(curBox[2] > homeBox[2]) velX = 0;
                                } else if(posX - 2560 > player.posX) {
                                    setAnim(4);
                                    velX = -(params[1]<<8);
                                    if(curBox[0] < homeBox[0]) velX = 0;
                                } else {
                                    setAnim(1);
                                }
                                velY = params[1]<<8;
                                if(curBox[3] > homeBox[3]) velY = 0;
                            }
                            else {
                                if(posX + 2560 < player.posX) {
                                    setAnim(3);
                                    velX = params[1]<<8;
                                    if(curBox[2] > homeBox[2]) velX = 0;
                                } else if(posX - 2560 > player.posX) {
                                    setAnim(4);
                                    velX = -(params[1]<<8);
                                    if(curBox[0] < homeBox[0]) velX = 0;
                                } else {
                                    setAnim(1);
                                    velY = -(params[1]<<8);
                                    if(curBox[1] < homeBox[1]) velY = 0;
                                }
                            }
                        }
                        break;
                    }
                }
                if(GameWorld.player.platform != null) {
                    if(GameWorld.player.platform == this) {
                        // The rider is placed using velY before move() runs. This way the rider
                        // and the platform end this frame at the same offset.
                        GameWorld.player.posY = posY + velY + (input.anchor[1]<<8);
                        GameWorld.player.posX += velX;
                    }
                }
                move();
                break;
            }
            // Modes 0 and 1 are rail platforms that launch along params[3] (0: -x, 1: -y, 2: +x,
            // 3: +y) at params[1] px per frame. Only the chosen component is set.
            case 0:
            case 1: {
                GameWorld.player.isTargetable(this);
                switch(state) {
                    default: break;
                    case 0: {
                        // Mode 1 launches by itself on its first frame in state 0 and signals 1 to
                        // start moving.
                        if(1 == params[0]) {
                            if(initPending) {
                                initPending = false;
                                if(params[3]==0) velX = -(params[1]<<8);
                                else if(params[3]==1) velY = -(params[1]<<8);
                                else if(params[3]==2) velX = params[1]<<8;
                                else if(params[3]==3) velY = params[1]<<8;
                                startVelX = velX;
                                startVelY = velY;
                            }
                            ignoreSignal(1);
                            return;
                        } else {
                            // Mode 0 launches only with a rider, and once tickCount exceeds
                            // params[2] ticks' worth of getTickDelta. For example, with params[2]
                            // 30 and a delta of 1, it launches when tickCount passes 30.
                            if(GameWorld.player.platform == this)
                            {
                                if(currentAnim != 1 && tickCount > params[2] * getTickDelta()) {
                                    ignoreSignal(1);
                                    setAnim(1);
                                    if(params[3]==0) velX = -(params[1]<<8);
                                    else if(params[3]==1) velY = -(params[1]<<8);
                                    else if(params[3]==2) velX = params[1]<<8;
                                    else if(params[3]==3) velY = params[1]<<8;
                                    startVelX = velX;
                                    startVelY = velY;
                                }
                            }
                            else
                            {
                                if(currentAnim != 0) setAnim(0);
                            }
                        }
                        break;
                    }
                    case 1: {
                        // The platform moves first, then collision is resolved on the new box. The
                        // corrections below act on where it ended up this frame.
                        move();
                        getBox(1, boundsA);
                        resolveCollision(boundsA, getDirection(), 0);
                        if(blockedX) {
                            // When blocked, the platform is pushed further along its side of the
                            // origin by the box's width (height on the ground). Velocity is zeroed
                            // so it stops there.
                            if(posX > originX) posX += boundsA[2] - boundsA[0];
                            else if(posX < originX) posX -= boundsA[2] - boundsA[0];
                            velX = 0;
                        }
                        if(onGround) {
                            if(posY > originY) posY += boundsA[3] - boundsA[1];
                            else if(posY < originY) posY -= boundsA[3] - boundsA[1];
                            velY = 0;
                        }
                        // Unlike the wall and ground cases, a ceiling hit always adds the box
                        // height to posY, whatever the origin.
                        if(blockedUp) {
                            posY += boundsA[3] - boundsA[1];
                            velY = 0;
                        }
                        // Mode 1 shuttles back and forth between the home edges. On leaving the
                        // region it reverses and pauses for params[2] frames via cooldown.
                        if(1 == params[0]) {
                            int movesID = 1;
                            getBox(movesID, curBox);
                            if(isOutside()) {
                                int negCooldown = params[2];
                                cooldown = negCooldown;
                                velX = -velX;
                                velY = -velY;
                            }
                            if(GameWorld.player.platform == this)
                            {
                                if(currentAnim != 1) {
                                    // Velocity is saved around setAnim so that switching between
                                    // the ridden and idle animations does not alter the platform's
                                    // motion.
                                    int savedVx = velX;
                                    int savedVy = velY;
                                    setAnim(1);
                                    velX = savedVx;
                                    velY = savedVy;
                                }
                            }
                            else
                            {
                                if(currentAnim != 0) {
                                    int savedVx = velX;
                                    int savedVy = velY;
                                    setAnim(0);
                                    velX = savedVx;
                                    velY = savedVy;
                                }
                            }
                            if(GameWorld.player.platform != null) {
                                if(GameWorld.player.platform == this) {
                                    GameWorld.player.posY = posY + (input.anchor[1]<<8);
                                    if(cooldown == params[2]) GameWorld.player.posX -= velX;
                                    if(cooldown <= 0) GameWorld.player.carrySpeed = velX;
                                    else GameWorld.player.carrySpeed = 0;
                                }
                            }
                            // Mode 1 does its own rider update here and returns, so the shared
                            // update at the end of the case does not run a second time.
                            return;
                        }
                        // In mode 0, a ridden platform bounces like mode 1. If it is not in
                        // animation 1, it relaunches at its start velocity once the delay has
                        // passed.
                        if(GameWorld.player.platform == this) {
                            int movesID = 1;
                            getBox(movesID, curBox);
                            if(isOutside()) {
                                int negCooldown = params[2];
                                cooldown = negCooldown;
                                velX = -velX;
                                velY = -velY;
                            }
                            if(currentAnim != 1) {
                                if(tickCount > params[2] * getTickDelta()) {
                                    setAnim(1);
                                    velX = startVelX;
                                    velY = startVelY;
                                }
                            }
                        } else {
                            // In mode 0 with no rider, params[4] 0 just resets the animation. A
                            // positive params[4] sends the platform back toward originX and
                            // originY.
                            if(0 == params[0]) {
                                if(params[4]==0) setAnim(0);
                                else if(params[4] > 0) {
                                    if(currentAnim != 0) setAnim(0);
                                    getBox(1, curBox);
                                    // The closeness test uses the box width as the tolerance on
                                    // both axes.
                                    if(posX < originX + curBox[2]-curBox[0] && posX > originX - (curBox[2]-curBox[0]) && posY <= originY + curBox[2]-curBox[0] && posY >= originY - (curBox[2]-curBox[0])) {
                                        ignoreSignal(0);
                                        setAnim(0);
                                    } else {
                                        // x uses the box-width tolerance. y switches as soon as
                                        // posY differs from originY at all.
                                        if(posX > originX + curBox[2]-curBox[0]) {
                                            if(velX != startVelX) velX = startVelX;
                                        } else if(posX < originX - (curBox[2]-curBox[0])) {
                                            if(velX != -startVelX) velX = -startVelX;
                                        }
                                        if(posY > originY) {
                                            if(velY != startVelY) velY = startVelY;
                                        }
                                        if(posY < originY) {
                                            if(velY != -startVelY) velY = -startVelY;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
                // Rider update for modes 0 and 1, reached from every path except the mode 1 moving
                // branch.
                if(GameWorld.player.platform != null) {
                    if(GameWorld.player.platform == this) {
                        GameWorld.player.posY = posY + (input.anchor[1]<<8);
                        if(cooldown == params[2]) GameWorld.player.posX -= velX;
                        if(cooldown <= 0) GameWorld.player.carrySpeed = velX;
                        else GameWorld.player.carrySpeed = 0;
                    }
                }
                break;
            }
        }
    }

    /**
     * A boss-arena gate. Entering the region locks the camera to it. params[2] to params[5] list
     * BossEnemy actor ids. While any of them is in the active list, the lock holds and lockState
     * gets the current animation in bits 24 and up.
     */
    public final void chainCombo() {
        // Unlike the other behaviours, setup does not return, so the first frame also runs the
        // checks below.
        if(hasFlag(1074266112)){
            params[0] = getParam(16399);
            params[1] = getParam(16400);
            params[2] = getParam(16401);
            params[3] = getParam(16402);
            params[4] = getParam(16403);
            params[5] = getParam(16404);
            params[6] = getParam(16405);
            clearFlag(1074266112);
            chainPhase = 1;
        }
        Actor player = GameWorld.player;
        // A positive params[0] or params[1] requires overlap. Without it the method returns before
        // the boss scan. If both are positive, both overlaps are needed.
        if(params[0] > 0) {
            player.getBox(1, boundsA);
            Actor.getRegion(actorId, tempBoxB);
            boolean overlapping = MathUtil.intersects(boundsA, tempBoxB);
            if(!overlapping) return;
            // Only the first lock copies the region into Camera.limits and savedBox. Later frames
            // keep the limits already in place.
            if(!Camera.boundsEnabled){
                System.arraycopy(tempBoxB, 0, Camera.limits, 0, 4);
                Actor.getRegion(actorId, savedBox);
            }
            chainPhase = 2;
            Camera.boundsEnabled = true;
        }
        if(params[1] > 0) {
            player.getBox(1, boundsA);
            Actor.getRegion(actorId, tempBoxB);
            boolean overlapping = MathUtil.intersects(boundsA, tempBoxB);
            if(!overlapping) return;
            if(!Camera.boundsEnabled){
                System.arraycopy(tempBoxB, 0, Camera.limits, 0, 4);
                Actor.getRegion(actorId, savedBox);
            }
            if(chainPhase == 1 || chainPhase == 2) chainPhase += 2;
            Camera.boundsEnabled = true;
        }
        // If both are negative, nothing more runs. If both are 0, neither gate above applies and
        // the boss scan runs every frame.
        if(params[0] < 0 && params[1] < 0) return;
        boolean bossesCleared = true;
        for(int z=0;z<4;z++) {
            if(params[2+z] > 0) {
                Actor other = null;
                // Any listed id still active as a BossEnemy marks the arena as not cleared. A zero
                // or negative id is skipped.
                for(int index = GameWorld.activeHead; index >= 0; index = GameWorld.nextActor[index]){
                    other = GameWorld.actors[index];
                    if(other instanceof BossEnemy) if(other.actorId==params[2+z]) {
                        bossesCleared = false;
                        break;
                    }
                }
            }
        }
        // Once cleared, lockState resets, and the camera lock is released only when the player's x
        // in pixels is within 18 px of the left or right limit. For example, with limits[0] 100,
        // the lock is released at 118 but not at 119.
        if(bossesCleared) {
            if(chainPhase == 2 || chainPhase == 4) chainPhase--;
            Actor.lockState = 0;
            if(GameWorld.player.posX>>8 <= Camera.limits[0]+18) {
                Camera.boundsEnabled = false;
                return;
            }
            if(GameWorld.player.posX>>8 >= Camera.limits[2]-18) {
                Camera.boundsEnabled = false;
                return;
            }
            Camera.boundsEnabled = true;
        }
        else Actor.lockState |= currentAnim<<24;
    }

    /**
     * Marker that sets flag -2147483640 while the player's box overlaps savedBox and removes
     * itself as soon as it does not. Setup clears three flags.
     */
    public final void waitForHit() {
        if(hasFlag(1074266112)){
            clearFlag(1074266112);
            clearFlag(-2147483644);
            clearFlag(-2147483640);
            clearFlag(-2147483616);
            return;
        }
        // Inactive instances do nothing, not even the removal check.
        if(!active) return;
        PlayerScene player = GameWorld.player;
        player.getBox(1, boundsA);
        // Tests against savedBox, the region chainCombo captured, not this actor's own box.
        boolean overlapping = MathUtil.intersects(boundsA, savedBox);
        if(overlapping && !hasFlag(-2147483640)) {
            setFlag(-2147483640);
        }
        if(!overlapping) {
            remove(false);
        }
    }

    /**
     * While the player overlaps this actor and world flag 2 or 4 is set, it picks the scroll image
     * by side. tileImageA is used with the player at or left of it, and tileImageB, if loaded,
     * with the player to its right.
     */
    public final void chaseCamera() {
        if(hasFlag(1074266112)){
            clearFlag(1074266112);
            return;
        }
        PlayerScene player = GameWorld.player;
        player.getBox(1, boundsA);
        getBox(1, tempBoxB);
        boolean overlapping = MathUtil.intersects(boundsA, tempBoxB);
        if(!overlapping) return;

        if(GameWorld.isFlagSet((byte)2) || GameWorld.isFlagSet((byte)4)) {
            if(player.posX <= posX) {
                if (TileRenderer.scrollImage!=TileRenderer.tileImageA) TileRenderer.scrollImage = TileRenderer.tileImageA;
            } else if(player.posX > posX){
                if (TileRenderer.scrollImage!=TileRenderer.tileImageB) if (TileRenderer.tileImageB!=null) TileRenderer.scrollImage = TileRenderer.tileImageB;
            }
        }
    }

    /**
     * A soul pickup that falls and stops dead on the ground. On contact it gives params[0] through
     * addGold, shows it, removes itself and sets flag -2147483520.
     */
    public final void castSkill() {
        if(hasFlag(1074266112)){
            clearFlag(1074266112);
            ignoreSignal(0);
            params[0] = getParam(16399);
            return;
        }
        PlayerScene player = GameWorld.player;
        applyGravity();
        if(onGround) {
            accY = 0;
            velY = 0;
            accX = 0;
            velX = 0;
        }
        if(touches(player)) {
            GameWorld.player.showText(params[0], "技能魂+"+params[0], (byte)1);
            GameWorld.player.addGold(params[0]);
            remove(false);
            setFlag(-2147483520);
            return;
        }
    }

    /**
     * Waits for flag 1074790400. It then signals 4 and switches to animation modeTable[1][0].
     * While that animation plays, it removes itself once input.pressed(4) reports true.
     */
    public final void guard() {
        if(hasFlag(1074266112)){
            clearFlag(1074266112);
            return;
        }
        if(hasFlag(1074790400)) {
            ignoreSignal(4);
            setAnim(modeTable[1][0]);
            clearFlag(1074790400);
            return;
        }
        if(currentAnim == modeTable[1][0]) {
            if ((input.pressed(4))) {
                ignoreSignal(0);
                remove(false);
            }
        }
    }

    /**
     * A two-option shrine. Animations 0 and 1 are the choices, and input.pressed(4) toggles
     * between them. Key 16384 confirms while overlapping. Choice 0 leads to animation 2 (heal),
     * choice 1 to animation 3 (soul bonus), and the player goes to state 15.
     */
    public final void selectBehavior() {
        if(hasFlag(1074266112)){
            clearFlag(1074266112);
            return;
        }
        GameWorld.player.getBox(1, boundsA);
        getBox(1, tempBoxB);
        // Confirmation is accepted only while a choice animation is showing.
        if(currentAnim==0||currentAnim==1){
            boolean overlapping = MathUtil.intersects(boundsA, tempBoxB);
            if(overlapping) {
                if((Input.isPressed(16384))) {
                    setFlag(1074790400);
                    interacted = true;
                }
            }
        }
        // Flag 1075838976 is set when a reward is paid. Removal happens on the next frame, before
        // any further branch runs.
        if(hasFlag(1075838976)) {
            remove(false);
            return;
        }
        if(hasFlag(1074790400) && currentAnim==actionTable[0][0]) {
            ignoreSignal(4);
            setAnim(actionTable[2][0]);
            clearFlag(1074790400);
            GameWorld.player.changeState(15, -1, true);
        } else if(hasFlag(1074790400) && currentAnim==actionTable[1][0]) {
            ignoreSignal(4);
            setAnim(actionTable[3][0]);
            clearFlag(1074790400);
            GameWorld.player.changeState(15, -1, true);
        } else {
            if(currentAnim==actionTable[2][0] && input.pressed(4)) {
                // Adds 1000 to stats[0], capped at stats[1]. For example, 500 with a cap of 1200
                // becomes 1200.
                GameWorld.player.stats[0] = GameWorld.player.stats[0] + 1000;
                if (GameWorld.player.stats[0]>GameWorld.player.stats[1]) GameWorld.player.stats[0] = GameWorld.player.stats[1];
                GameWorld.player.showText(0, "生命已恢复", (byte)0);
                setFlag(1075838976);
                return;
            }
            if(currentAnim==actionTable[3][0] && input.pressed(4)) {
                GameWorld.player.stats[36] = GameWorld.player.stats[36] + 80;
                GameWorld.player.showText(0, "魂+"+80, (byte)0);
                setFlag(1075838976);
                return;
            }
        }
        // This runs after the confirm branch. A confirm has already moved the animation to 2 or 3,
        // so the same frame cannot also toggle the choice.
        if ((input.pressed(4))) {
            if(currentAnim == 0) {
                setAnim(actionTable[1][0]);
            } else if(currentAnim == 1) {
                setAnim(actionTable[0][0]);
            }
        }
    }

    public final void paint(Graphics graphics) {
        super.paint(graphics);
    }

    /**
     * A trap that is armed by the player's box entering its region. From then on it moves by its
     * own velocity and acceleration, and it is removed once input.pressed(4) reports true.
     */
    public final void triggerDrop() {
        if(hasFlag(1074266112)){
            clearFlag(1074266112);
            triggered = false;
            return;
        }
        Actor.getRegion(actorId, boundsA);
        GameWorld.player.getBox(1, tempBoxB);
        if(MathUtil.intersects(boundsA, tempBoxB) && !triggered) {
            setAnim(1);
            triggered = true;
        }
        if(triggered) {
            // Position is advanced before velocity, so a change of velocity shows up one frame
            // later.
            posX += velX;
            posY += velY;
            velX += accX;
            velY += accY;
        }
        if(triggered) {
            if(input.pressed(4)) {
                remove(false);
            }
        }
    }

    /**
     * A rising-arena spawner. It drops waves of four enemies at random intervals, forces the
     * player into state 4 when the player's y comes within 50 px of its own, and moves itself, the
     * camera and the bounds by one pixel per frame.
     */
    public final void updateSpawner() {
        if(hasFlag(1074266112)) {
            clearFlag(1074266112);
            // Shares the Camera.bounds array and copies its four values into Camera.limits as the
            // starting lock.
            spawnBounds = Camera.bounds;
            System.arraycopy(spawnBounds, 0, Camera.limits, 0, 4);
            spawnWaveReady = false;
            spawnTimer = 0;
            scrolling = true;
            return;
        }
        PlayerScene player = GameWorld.player;
        spawnTimer++;
        // A zero interval means no wave is scheduled yet. A new wait is drawn from randRange(50,
        // 80) each time one wave fires.
        if(spawnInterval == 0) spawnInterval = MathUtil.randRange(50, 80);
        if(spawnTimer > spawnInterval) {
            spawnInterval = 0;
            spawnTimer = 0;
            spawnWaveReady = true;
        }
        if(spawnWaveReady) {
            spawnWaveReady = false;
            boolean faceLeft = false;
            faceLeft = MathUtil.chance(50);
            for(int slot = 0; slot < 4; slot++) {
                // Enemies of type getParam(16399) spawn 15, 85, 155 and 225 px right of
                // spawnBounds[0], all 150 px above this actor's y.
                Actor enemy = spawn(getParam(16399), (15+70*slot+spawnBounds[0])<<8, ((posY>>8)-150)<<8, getDirection() == -1);
                if(enemy != null) {
                    // A coin flip picks animations 0..3 or 3..0 across the four slots. Each new
                    // enemy is updated once at once.
                    if(faceLeft) enemy.setAnim(slot);
                    else enemy.setAnim(3-slot);
                    enemy.updateAi();
                }
            }
        }
        // Once the player's y reaches this actor's y minus 50 px, the player is forced into state
        // 4 with animation 40. This happens once per entry, since a player already in state 4 is
        // skipped, and the frame skips scrolling.
        if((player.posY>>8) >= (posY>>8)-50 && player.state != 4) {
            player.changeState(4, -1, true);
            player.setAnim(40);
            return;
        }
        // Scrolling only continues while Camera.targetY is above 1 and Sound.vars[12] is
        // positive. Reaching the top clears scrolling for good, so it never resumes.
        if(Camera.targetY <= 1 || Sound.vars[12] <= 0) {
            if(Camera.targetY <= 1) scrolling = false;
            return;
        }
        if(!scrolling) return;
        // 2048 is 8 px. A player less than 30 px below targetY is pushed 8 px down each frame. The
        // actor, the bounds top and both vertical limits move by 1 px (256 in posY).
        if(player.posY < (Camera.targetY + 30)<<8) player.posY += 2048;
        posY -= 256;
        spawnBounds[1] -= 1;
        // The camera follows 183 px above the actor, and the horizontal limits span the whole map
        // width.
        Camera.cameraY = (posY>>8)-160-23;
        Camera.boundsEnabled = true;
        Camera.limits[0] = 0;
        Camera.limits[1] -= 1;
        Camera.limits[2] = (short)(TileRenderer.map.pixelWidth-1);
        Camera.limits[3] -= 1;
    }

    public final void onInteract() {
        // Has no setup step. It is removed with remove(true) once input.pressed(4) reports true.
        if ((input.pressed(4))) remove(true);
    }

}
