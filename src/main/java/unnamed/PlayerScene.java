/*
 * Drives the player-controlled actor. Each updateAi call reacts to pending hits, moves the actor,
 * then runs updateState, which handles the on-screen key hint, combos, flight toggling and stamina
 * before handing off to one update method chosen by the current state number. State changes go
 * through changeState or direct ignoreSignal calls, and the update methods then branch on
 * currentAnim and on the animation's pressed(4) bit to chain clips. attackNearbyEnemies applies
 * hits and spawns effects, while paint draws the sprite and overlays and also advances several
 * timers. Equipment lives in the static inventory table keyed by slot string and stackable items
 * in bagBar, and equipping adds or subtracts item stat bonuses directly in the stats array.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PlayerScene extends Actor implements PlayerMachine {

    /**
     * Update counter used by updateStamina; it is reset to 0 whenever a stamina point is regained,
     * and also by reset and startNewGame.
     */
    public static int frameTicks;

    // Flight mode flag
    public static boolean flightUnlocked = false;

    // Key hint display state
    private static boolean hudActive = false;

    // Hint step finished, advance to next step
    public static boolean pendingAction = false;

    // Hint key was pressed
    public static boolean actionDone = false;

    // Flight stamina draining flag
    public static boolean staminaDraining;

    // Flight start animation pending
    public static boolean transitionPending;

    /**
     * Set by checkStateChange when the player is hit during flight; paint then hides the sprite on
     * alternate paints and, once the counter passes 5, turns draining back on and restores the
     * flight loop clip.
     */
    private static boolean restDelayed = false;

    /**
     * Paint count for the restDelayed flicker; cleared when flight starts, when the dying clip
     * ends and when the flicker finishes.
     */
    private static int restDelayCounter;

    // Flight movement direction
    // -1=none, 0=left, 1=right, 2=up, 3=down, 4=top-left, 5=top-right, 6=bottom-left, 7=bottom-right
    private static int moveDirection = -1;

    // Flight target tile X index
    private static int tileX;

    // Flight target tile Y index
    private static int tileY;

    /**
     * Recomputed on each walking update: true unless some BossEnemy passes isTargetable, and only
     * while true can updateWalk fall back to state 0 when velX is zero.
     */
    public boolean isIdle;

    /**
     * One-use air action guard: the first jump or alt-key press in the air sets it in
     * tryDoubleJump, and tryLand clears it, so only one extra jump fits between landings.
     */
    public static boolean actionHeld;

    /**
     * Reference value in posY's fixed-point units that changeState compares with posY to choose
     * between the two state-10 clips.
     */
    public int startX;

    /**
     * Threshold in 16-pixel tiles for the state-10 clip choice; see changeState for the worked
     * numbers.
     */
    public static byte attackRange = 7;

    /**
     * Updates left in which advanceCombo still accepts the next combo key; startCombo and
     * fireCombo set it to 12, advanceCombo counts it down, and an accepted key forces it to -1 so
     * the window stays shut until the next fireCombo.
     */
    public int comboTimer;

    /**
     * One row per combo and one column per step; advanceCombo tests comboKeyMasks[i][comboStep]
     * with Input.isPressed, and since all entries are equal the rows differ only in which
     * comboMask bit allows them.
     */
    public static final int[][] comboKeyMasks = {
            {16384, 16384, 16384},
            {16384, 16384, 16384},
            {16384, 16384, 16384}
    };

    // animation indices for combo attacks (3-step combo)
    public static final int[][] comboStates = {
            {18, 19, 20},
            {21, 22, 23},
            {24, 25, 26}
    };

    /**
     * Number of combos, here 3; advanceCombo loops over this many comboMask bits, and activeCombo
     * values below it index comboStates.
     */
    public static final int comboCount = PlayerScene.comboKeyMasks.length;

    // Combo candidates still possible (bit per combo)
    public static int comboMask;

    /**
     * Index of the next step to play; fireCombo reads comboStates[activeCombo][comboStep] and then
     * increments it, and only startCombo puts it back to 0.
     */
    public static byte comboStep;

    /**
     * Combo chosen by advanceCombo for the next fireCombo call, or -1 for none; fireCombo resets
     * it to -1 after use, so each accepted press plays at most one step.
     */
    public static int activeCombo;

    /**
     * Set when the dying clip ends in updateDying; cleared by reset and at the start of every
     * active updateAi.
     */
    public static boolean inTown;

    /**
     * While true, updateTip counts tipTimer up and clears both after a fixed number of calls.
     */
    public static boolean tipVisible;

    /**
     * Counter for tipVisible; only advances while the tip is shown.
     */
    public static int tipTimer;

    /**
     * Front aura layer (frame set 11 of animation set 7), created together with auraBackSprite in
     * renderAura and painted by both renderAura and renderGlow.
     */
    public Animation auraSprite;

    /**
     * Created on demand by renderHitFlash; reset nulls it so the next flash builds it again.
     */
    public Animation hitSprite;

    /**
     * Cleared by tryUseSkill when the full-bar skill starts and by renderHitFlash when its clip
     * ends; while true each paint shows the flash and pauses BossEnemy.
     */
    public boolean hitEffectActive;

    /**
     * Equipment keyed by String.valueOf(slot); static, so every PlayerScene instance reads the
     * same table.
     */
    public static Hashtable inventory = new Hashtable();

    /**
     * Stackable items keyed by the decimal string of the item's slot, with the stack count in
     * data[2]; addToBackpack keeps at most 11 distinct stacks.
     */
    public static Hashtable bagBar = new Hashtable();

    /**
     * Last slot number handed out; addToInventory pre-increments it, so the first item gets slot 0
     * and removed slots are never given out again.
     */
    public static int nextItemSlot = -1;

    /**
     * Running count of inventory entries, raised in addToInventory and lowered in
     * removeFromInventory.
     */
    public static int itemCount = 0;

    /**
     * Two quick-use items; index 4 of quickSlots[1]'s stats becomes stats[4] of every bullet
     * spawned by updateGather and updateFlight.
     */
    public GameItem[] quickSlots = new GameItem[2];

    /**
     * Restores per-scene defaults without touching stats or items: ORs a fixed mask into flags,
     * flips the facing, returns to state 0 with its clip, and clears the surface flag, town flag
     * and tick counter.
     */
    public final void reset() {
        super.reset();

        flags |= 0x1000001;

        flip();

        changeState(0, -1, true);

        // With auraBackSprite null, renderAura builds both aura layers again the next time the
        // aura is shown.
        auraBackSprite = null;

        hitSprite = null;

        Actor.belowSurface = false;

        PlayerScene.inTown = false;

        PlayerScene.frameTicks = 0;
    }

    /**
     * Builds a fresh character: clears both item tables and slot counters, zeroes and then seeds
     * stats, sets level 1 and equips the starting gear.
     */
    public final void startNewGame() {
        inventory.clear();

        bagBar.clear();

        nextItemSlot = -1;

        itemCount = 0;

        quickSlots = new GameItem[2];

        for (int i = 0; i < stats.length; i++)
            stats[i] = 0;
        // The -1 values written to stats[20] to stats[24] mark empty equipment indexes, which lets
        // equipItem skip unequipping; they must be in place before the equipment loop below.
        stats[41] = 1;
        stats[21] = -1;
        stats[22] = -1;
        stats[23] = -1;
        stats[20] = -1;
        stats[24] = -1;
        stats[27] = -1;
        stats[31] = 1;
        stats[33] = 1;
        stats[34] = 0;
        stats[1] = 300;
        stats[0] = 300;
        stats[3] = 100;
        stats[2] = 100;
        stats[4] = 18;
        stats[5] = -2;
        stats[11] = 0;
        stats[6] = 10;
        stats[14] = 0;
        // Equipment bonuses are added only later, by equipItem in the loop below, on top of the
        // values set here.
        setLevel(1);

        auraActive = false;

        targetList.removeAllElements();

        stats[37] = 0;

        // equip the starting items
        for (short s = 0; s < GameData.initialEquipment[0].length; s++) {
            // Negative entries in the starting row are skipped. Each item goes through
            // addToInventory first because equipItem looks the item up in inventory by the slot
            // addToInventory assigns.
            if (GameData.initialEquipment[0][s] >= 0) {
                GameItem item = GameItem.create(0, GameData.initialEquipment[0][s]);
                addToInventory(item);
                equipItem(item.getSlot());
            }
        }

        // Quick slots come from GameData.table row 0, columns 3 and 5, created with type 2; they
        // are stored neither in inventory nor in bagBar.
        quickSlots[0] = GameItem.create(2, GameData.table[0][3]);

        quickSlots[1] = GameItem.create(2, GameData.table[0][5]);

        stats[38] = 0;

        stats[39] = 0;

        frameTicks = 0;
    }

    /**
     * Rebuilds the sprite for the current spriteSet at pixel position (posX >> 8, posY >> 8),
     * forcing set 0 for map 0. With needFade it enters state 14 without the default clip and plays
     * ANIMS[9][0] for map 0 or ANIMS[15][0] otherwise, which updateTransform then runs to the end;
     * without it the player goes straight to state 0. stats[37] records the map, and blinkTimer is
     * zeroed only when the map actually changes.
     */
    public final void changeScene(int tilemapId, boolean needFade) {
        if (tilemapId == 0) this.spriteSet = 0;
        this.input = new Animation(ActionScript.animations[this.spriteSet], this.posX >> 8, this.posY >> 8);
        this.palette = this.input.resource.createPalette();
        if (needFade) {
            this.changeState(14, -1, false);
            if (tilemapId == 0) {
                this.setAnim(ANIMS[9][0]);
            } else {
                this.setAnim(ANIMS[15][0]);
            }
        } else {
            this.changeState(0, -1, true);
        }
        if (this.stats[37] != tilemapId) {
            this.stats[37] = (short) tilemapId;
            this.blinkTimer = 0;
        }
    }

    /**
     * Carries the player over to a new instance: stats and quickSlots become the same array
     * objects as prev's, so later changes show through both. Re-equipping the item in slot
     * stats[20] leaves totals unchanged, because equipItem first unequips that same slot,
     * subtracting its bonuses, and then adds them back. That slot must be present in inventory,
     * since getSlot is called on the lookup result.
     */
    public final void copyStateFrom(PlayerScene prev) {
        inventory = PlayerScene.inventory;
        bagBar = PlayerScene.bagBar;
        quickSlots = prev.quickSlots;
        stats = prev.stats;
        displayName = stats[19] + "";

        GameItem weapon = (GameItem) inventory.get(stats[20] + "");
        equipItem(weapon.getSlot());
    }

    /**
     * Runs at the start of every changeState, and many update methods call it directly, followed
     * by their own setAnim, instead of changeState. It always rewrites collisionMask to 1548 and
     * always returns true.
     */
    public final boolean ignoreSignal(int state) {
        super.ignoreSignal(state);
        // passable only in these states and when not attached to anything
        if (state != 0 && state != 2 && state != 18 || platform != null)
            this.flags &= ~1;
        else
            this.flags |= 1;
        this.collisionMask = 1548;
        return true;
    }

    /**
     * A param other than -1 sets the frame of input before the clip is chosen. With reset false
     * the whole switch is skipped, so the clip set by the caller just before or after stays.
     * States not listed, such as 3, 14, 17, 18 and 19, get no default clip even with reset true.
     */
    public final boolean changeState(int state, int param, boolean reset) {
        ignoreSignal(state);
        if (reset) {
            if (param != -1) {
                this.input.setFrame(param);
            }
            switch (state) {
                case 0:
                    setAnim(ANIMS[0][0]);
                    break;
                case 2:
                    setAnim(ANIMS[2][0]);
                    break;
                case 4:
                    setAnim(ANIMS[4][0]);
                    break;
                case 5:
                    setAnim(ANIMS[5][0]);
                    break;
                case 6:
                    setAnim(ANIMS[6][1]);
                    break;
                case 9:
                    setAnim(ANIMS[9][2]);
                    break;
                case 10:
                    // With attackRange 7 the threshold is 16 * 7 = 112 pixels, shifted to 28672:
                    // posY - startX = 30000 picks ANIMS[10][1], while 20000 picks ANIMS[10][0].
                    if (posY - startX > 16 * attackRange << 8)
                        setAnim(ANIMS[10][1]);
                    else
                        setAnim(ANIMS[10][0]);
                    break;
                case 11:
                    setAnim(ANIMS[11][0]);
                    break;
                case 12:
                    setAnim(ANIMS[12][0]);
                    break;
                case 13:
                    setAnim(ANIMS[13][0]);
                    break;
                case 15:
                    setAnim(ANIMS[15][0]);
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Returns 8 when exactly one of attackKey and the tested flag is true and 4 otherwise, so the
     * masks for true and false swap whenever that flag flips. tryWalk uses the true mask to move
     * and tryTurn the false mask to turn.
     */
    public final int getActionKeyMask(boolean attackKey) {
        if (attackKey ^ hasFlag(-2147483647)) {
            return 8;
        } else {
            return 4;
        }
    }

    /**
     * Same rule as getActionKeyMask, since != on booleans equals ^, giving 64 or 32; tryJump uses
     * the true mask for a forward jump and the false mask for a turning jump.
     */
    public final int getAltKeyMask(boolean attackKey) {
        if (attackKey != hasFlag(-2147483647)) {
            return 64;
        } else {
            return 32;
        }
    }

    /**
     * Input and state step, run from updateAi after checkStateChange and applyMovement. The order
     * is fixed: a pending EnemyAi interaction uses up the whole update, the key hint can block
     * everything after it, combos advance before any handler reads them, and stamina changes
     * before the handler runs, so a drain flag set by the previous flight update is applied first.
     */
    private void updateState() {
        if (EnemyAi.interacted) {
            EnemyAi.interacted = false;
            return;
        }
        if (state == 15) {
            Input.clear();
        }
        // While the hint waits for its key, no combo, flight, stamina or state update happens in
        // this call.
        if (updateKeyHint()) {
            return;
        }
        advanceCombo();
        // Key 1024 switches GameWorld to state 20 and pushes CraftMenu mode 4, but the rest of
        // this update still runs.
        if (Input.isPressed(1024)) {
            GameWorld.changeState(20);
            CraftMenu.pushMode(4);
        }
        // Starting flight needs state 0 and at least 20 stamina and costs 10; transitionPending
        // makes updateFlight hold until the start clip ends. Outside state 0 the key does nothing
        // once flight is unlocked.
        if (Input.isPressed(2048) && flightUnlocked) {
            if (state == 0) {
                if (stats[2] >= 20) {
                    ignoreSignal(19);
                    setAnim(ANIMS[19][0]);
                    stats[2] -= 10;
                    PlayerScene.transitionPending = true;
                    moveDirection = -1;
                }
                else {
                    showText(0, "体力不足", (byte) 0);
                }
            }
        }
        else if (Input.isPressed(2048)) {
            showText(0, "飞行尚未开启", (byte) 0);
        }
        // Sound.vars[7] is a one-shot request: 1 unlocks and starts flight from state 0, paying 10
        // stamina with no minimum check, and 2 locks flight again and leaves it through
        // ignoreSignal(2). Each is reset to 0 once handled; if the state does not match, the
        // request stays pending.
        if (Sound.vars[7] == 1 && state == 0) {
            flightUnlocked = true;
            Sound.vars[7] = 0;
            ignoreSignal(19);
            setAnim(ANIMS[19][0]);
            stats[2] -= 10;
            PlayerScene.transitionPending = true;
            moveDirection = -1;
        }
        else if (Sound.vars[7] == 2 && state == 19) {
            flightUnlocked = false;
            Sound.vars[7] = 0;
            ignoreSignal(2);
            staminaDraining = false;
        }

        updateStamina();

        handleDebugCommand(getDebugCommand());

        // States 12 and 13 force blinkTimer to 2 on every update, and updateGather and
        // updateRetreat zero it when their clip ends. States 17, 18 and any unlisted state get no
        // handler here.
        switch (this.state) {
            case 0:
                updateIdle();
                return;
            case 2:
                updateWalk();
                return;
            case 3:
                updateAttack();
                return;
            case 4:
                updateDying();
                return;
            case 5:
                updateHurt();
                return;
            case 6:
                updateJump();
                return;
            case 9:
                updateCrouch();
                return;
            case 10:
                updateLanding();
                return;
            case 12:
                this.blinkTimer = 2;
                updateGather();
                return;
            case 13:
                this.blinkTimer = 2;
                updateRetreat();
                return;
            case 14:
                updateTransform();
                return;
            case 15:
                updateRecover();
                break;
            case 17:
                return;
            case 18:
                return;
            case 19:
                updateFlight();
                return;
            default:
                break;
        }
    }

    /**
     * Handles the on-screen key hint; returns true while input is blocked
     * waiting for the hinted key.
     */
    private boolean updateKeyHint() {
        // Hints run only with loadMode 2 and a step number in Sound.vars[11] from 1 to 29, and the
        // step picks the expected key mask in the switch below. Adding 30 later moves the step out
        // of this range, which stops a finished step from being shown.
        if (GameWorld.loadMode == 2 && Sound.vars[11] > 0 && Sound.vars[11] < 30) {
            hudActive = true;
            int key = 0;
            switch (Sound.vars[11]) {
                case 0:
                    key = 16;
                    break;
                case 1:
                    key = 32;
                    break;
                case 2:
                    key = 1;
                    break;
                case 3:
                    key = 64;
                    break;
                case 4:
                    key = 4;
                    break;
                case 5:
                    key = 16384;
                    break;
                case 6:
                    key = 8;
                    break;
                case 7:
                    key = 256;
                    break;
                case 8:
                    key = 2;
                    break;
                case 9:
                    key = 512;
                    break;
                case 10:
                    key = 16;
                    break;
                case 11:
                    key = 32;
                    break;
                case 12:
                    key = 1;
                    break;
                case 13:
                    key = 64;
                    break;
                default:
                    break;
            }
            // Any other key is swallowed by Input.clear and input stays blocked. On the right key,
            // steps 4 and 6 finish at once through pendingAction; other steps set only actionDone
            // and wait for gameplay code to set pendingAction (updateLanding for step 2,
            // updateAttack for 5, updateRetreat for 9). Either way the overlay is switched off.
            if (Input.anyPressed()) {
                if (!Input.isPressed(key)) {
                    Input.clear();
                    return true;
                }
                if (Sound.vars[11] != 4 && Sound.vars[11] != 6) {
                    pendingAction = false;
                    actionDone = true;
                } else {
                    pendingAction = true;
                    actionDone = true;
                }
                hudActive = false;
            } else if (!pendingAction) {
                if (actionDone) {
                    return false;
                }
                return true;
            }
        }
        // Finishing a step adds 30, and when the result passes 40 while grounded the 30 is taken
        // back. Example: step 5 becomes 35 and stays; step 11 becomes 41 and returns to 11 unless
        // airborne.
        if (pendingAction) {
            pendingAction = false;
            hudActive = false;
            Sound.vars[11] += 30;
            if (Sound.vars[11] > 40 && !airborne) {
                Sound.vars[11] -= 30;
            }
        }
        return false;
    }

    /** Update stamina: flight stamina drain and idle recovery */
    public final void updateStamina() {
        // Nothing changes in state 4. Outside state 19 the drain flag is switched off first, so it
        // never drains after flight has ended. While draining, each update takes 2 and the regain
        // below gives 1 back, a net loss of 1, so a full bar of 100 lasts about 100 flight
        // updates; going below zero clamps to 0 and calls ignoreSignal(2).
        if (state != 4) {
            frameTicks++;
            if (state != 19) {
                staminaDraining = false;
            }
            if (staminaDraining) {
                stats[2] -= 2;
                if (stats[2] < 0) {
                    stats[2] = 0;
                    ignoreSignal(2);
                    staminaDraining = false;
                }
            }
            // 总时间，毫秒
            int time = frameTicks * 50;
            // Seconds are rounded up, so any nonzero tick count already makes seconds at least 1.
            // Example: 1 tick is 50 ms, giving 0 s with remainder 50, then 1 s.
            int seconds = time / 1000, remainder = time % 1000;
            seconds += (remainder > 0 ? 1 : 0);
            // With seconds rounded up, this holds on every call where seconds is not a multiple of
            // 60. In practice stamina regains one point per update and frameTicks restarts from
            // zero each time.
            if (seconds % 60 >= 1) {
                frameTicks = 0;
                stats[2]++;
                if (stats[2] >= 100) {
                    stats[2] = 100;
                } // 最高体力为100
            }
        }
    }

    /**
     * Flight handler for state 19. Clip order: start, held until it ends, then loop, with shoot
     * and tired branching off loop and land leading back to state 0. After the clip logic one
     * direction key is read, the first match winning, the tile one pixel ahead is probed, and the
     * player moves only into tiles 0, 13 or 17 inside the map edges.
     */
    private void updateFlight() {
        int start = ANIMS[19][0];
        int land = ANIMS[19][1];
        int loop = ANIMS[19][2];
        int shoot = ANIMS[19][3];
        int tired = ANIMS[19][4];
        // While transitionPending, nothing else runs until the start clip reports pressed(4); then
        // the flicker state is cleared and the loop clip begins.
        if (transitionPending && currentAnim == start && !input.pressed(4)) {
            return;
        }
        if (transitionPending && currentAnim == start) {
            restDelayed = false;
            restDelayCounter = 0;
            transitionPending = false;
            setAnim(loop);
        }
        moveDirection = -1;
        // The land clip must also finish before control goes on; at its end the player gets state
        // 0 with the idle clip and draining stops, though the rest of this update still runs.
        if (currentAnim == land && input.pressed(4)) {
            ignoreSignal(0);
            setAnim(ANIMS[0][0]);
            staminaDraining = false;
        } else if (currentAnim == land && !input.pressed(4)) {
            return;
        }
        // Every update where canAct holds during the shoot clip spawns a bullet at the centre of
        // attack box 2 plus 2 pixels, shifted into fixed point: a box from x 100 to 120 gives 100
        // + 10 + 2 = 112, so 28672. The bullet copies all stats, takes stats[4] from quickSlots[1]
        // and the player's team. The shoot clip must end before movement input is read again.
        if (currentAnim == shoot) {
            if (canAct()) {
                getBox(2, Actor.boundsA);
                Actor bullet;
                if ((bullet = Actor.spawn(getParam(16399),
                        Actor.boundsA[0] + (Actor.boundsA[2] - Actor.boundsA[0]) / 2 + 2 << 8,
                        Actor.boundsA[1] + (Actor.boundsA[3] - Actor.boundsA[1]) / 2 + 2 << 8,
                        getDirection() == -1)) != null) {
                    bullet.setAnim(1);
                    System.arraycopy(stats, 0, bullet.stats, 0, stats.length);
                    bullet.stats[4] = GameWorld.player.quickSlots[1].getStats()[4];
                    bullet.team = getTeam();
                    if (bullet.hasTypeFlag(8)) {
                        bullet.flip();
                    }
                    bullet.updateAi();
                }
            }
            if (!input.pressed(4)) {
                return;
            }
            ignoreSignal(19);
            setAnim(loop);
        }
        // Under 20 stamina the loop clip is swapped for the tired clip; a shot still only needs
        // more than 0.
        if (currentAnim == loop && stats[2] < 20) {
            setAnim(tired);
        }
        if (Input.isPressed(16384) && stats[2] > 0) {
            setAnim(shoot);
            return;
        }
        // Reaching this point marks flight as draining for the next updateStamina call. Key 2048
        // starts the land clip, as does the stats[2] < 0 branch.
        staminaDraining = true;
        if (stats[2] < 0) {
            stats[2] = 0;
            ignoreSignal(19);
            setAnim(land);
            staminaDraining = false;
        } else if (Input.isPressed(2048)) {
            ignoreSignal(19);
            setAnim(land);
            staminaDraining = false;
        }
        // The order sets priority: 4, 8, 1 and 2 for the straight directions, then 32, 64, 256 and
        // 512 for the diagonals; horizontal and diagonal moves also turn the sprite to match.
        if (Input.isPressed(4) || Input.isHeld(4)) {
            moveDirection = 0;
            if (getDirection() != -1) {
                setFacing(-1);
            }
        } else if (Input.isPressed(8) || Input.isHeld(8)) {
            moveDirection = 1;
            if (getDirection() != 1) {
                setFacing(1);
            }
        } else if (Input.isPressed(1) || Input.isHeld(1)) {
            moveDirection = 2;
        } else if (Input.isPressed(2) || Input.isHeld(2)) {
            moveDirection = 3;
        } else if (Input.isPressed(32) || Input.isHeld(32)) {
            moveDirection = 4;
            if (getDirection() != -1) {
                setFacing(-1);
            }
        } else if (Input.isPressed(64) || Input.isHeld(64)) {
            moveDirection = 5;
            if (getDirection() != 1) {
                setFacing(1);
            }
        } else if (Input.isPressed(256) || Input.isHeld(256)) {
            moveDirection = 6;
            if (getDirection() != -1) {
                setFacing(-1);
            }
        } else if (Input.isPressed(512) || Input.isHeld(512)) {
            moveDirection = 7;
            if (getDirection() != 1) {
                setFacing(1);
            }
        }
        // tile one pixel ahead in the movement direction
        switch (moveDirection) {
            // Example: at pixel (40, 50) moving up-left the probe is ((40 - 1) / 16, (50 - 1) /
            // 16) = (2, 3), the player's own tile, while at (32, 48) it becomes (1, 2), the next
            // tile over.
            case -1:
                tileX = ((posX >> 8) + 0) / 16;
                tileY = ((posY >> 8) + 0) / 16;
                break;
            case 0:
                tileX = ((posX >> 8) - 1) / 16;
                tileY = ((posY >> 8) + 0) / 16;
                break;
            case 1:
                tileX = ((posX >> 8) + 1) / 16;
                tileY = ((posY >> 8) + 0) / 16;
                break;
            case 2:
                tileX = ((posX >> 8) + 0) / 16;
                tileY = ((posY >> 8) - 1) / 16;
                break;
            case 3:
                tileX = ((posX >> 8) + 0) / 16;
                tileY = ((posY >> 8) + 1) / 16;
                break;
            case 4:
                tileX = ((posX >> 8) - 1) / 16;
                tileY = ((posY >> 8) - 1) / 16;
                break;
            case 5:
                tileX = ((posX >> 8) + 1) / 16;
                tileY = ((posY >> 8) - 1) / 16;
                break;
            case 6:
                tileX = ((posX >> 8) - 1) / 16;
                tileY = ((posY >> 8) + 1) / 16;
                break;
            case 7:
                tileX = ((posX >> 8) + 1) / 16;
                tileY = ((posY >> 8) + 1) / 16;
                break;
            default:
                break;
        }
        // The probe tile decides: 0 or 17 allows the moves below, 13 ends flight with the dying
        // clip via ignoreSignal(4), and any other tile stops movement this update. Each move also
        // checks the tile beyond the probe and the map edge (column above 0, below the width, row
        // above 3 going up, below the height going down), shifting 2048 (8 pixels) straight or
        // 1536 (6 pixels) per axis diagonally.
        if (state == 19) {
            if (TileRenderer.map.tileAt(tileX, tileY) != 0 && TileRenderer.map.tileAt(tileX, tileY) != 17) {
                if (TileRenderer.map.tileAt(tileX, tileY) == 13) {
                    ignoreSignal(4);
                    setAnim(ANIMS[4][0]);
                    staminaDraining = false;
                }
            } else {
                switch (moveDirection) {
                    case 0:
                        if (tileX > 0 && (TileRenderer.map.tileAt(tileX - 1, tileY) == 0
                                || TileRenderer.map.tileAt(tileX - 1, tileY) == 13
                                || TileRenderer.map.tileAt(tileX - 1, tileY) == 17)) {
                            posX -= 2048;
                        }
                        break;
                    case 1:
                        if (tileX < Level.widthInTiles && (TileRenderer.map.tileAt(tileX + 1, tileY) == 0
                                || TileRenderer.map.tileAt(tileX + 1, tileY) == 13
                                || TileRenderer.map.tileAt(tileX + 1, tileY) == 17)) {
                            posX += 2048;
                        }
                        break;
                    case 2:
                        if (tileY > 3 && (TileRenderer.map.tileAt(tileX, tileY - 1) == 0
                                || TileRenderer.map.tileAt(tileX, tileY - 1) == 13
                                || TileRenderer.map.tileAt(tileX, tileY - 1) == 17)) {
                            posY -= 2048;
                        }
                        break;
                    // Going down, when the tile beyond the probe is neither 0 nor 13 (tile 17
                    // included), the player still moves 8 pixels and the land clip starts.
                    case 3: {
                        if (tileY < Level.heightInTiles && (TileRenderer.map.tileAt(tileX, tileY + 1) == 0
                                || TileRenderer.map.tileAt(tileX, tileY + 1) == 13)) {
                            posY += 2048;
                            break;
                        }
                        posY += 2048;
                        ignoreSignal(19);
                        setAnim(land);
                        break;
                    }
                    case 4:
                        if (tileX > 0 && (TileRenderer.map.tileAt(tileX - 1, tileY) == 0
                                || TileRenderer.map.tileAt(tileX - 1, tileY) == 13
                                || TileRenderer.map.tileAt(tileX - 1, tileY) == 17)) {
                            posX -= 1536;
                        }
                        if (tileY > 3 && (TileRenderer.map.tileAt(tileX, tileY - 1) == 0
                                || TileRenderer.map.tileAt(tileX, tileY - 1) == 13
                                || TileRenderer.map.tileAt(tileX, tileY - 1) == 17)) {
                            posY -= 1536;
                        }
                        break;
                    case 5:
                        if (tileX < Level.widthInTiles && (TileRenderer.map.tileAt(tileX + 1, tileY) == 0
                                || TileRenderer.map.tileAt(tileX + 1, tileY) == 13
                                || TileRenderer.map.tileAt(tileX + 1, tileY) == 17)) {
                            posX += 1536;
                        }
                        if (tileY > 3 && (TileRenderer.map.tileAt(tileX, tileY - 1) == 0
                                || TileRenderer.map.tileAt(tileX, tileY - 1) == 13
                                || TileRenderer.map.tileAt(tileX, tileY - 1) == 17)) {
                            posY -= 1536;
                        }
                        break;
                    // The two downward diagonals follow the same landing rule as case 3 for their
                    // vertical part, with 6-pixel steps.
                    case 6: {
                        if (tileX > 0 && (TileRenderer.map.tileAt(tileX - 1, tileY) == 0
                                || TileRenderer.map.tileAt(tileX - 1, tileY) == 13)) {
                            posX -= 1536;
                        }
                        if (tileY < Level.heightInTiles && (TileRenderer.map.tileAt(tileX, tileY + 1) == 0
                                || TileRenderer.map.tileAt(tileX, tileY + 1) == 13)) {
                            posY += 1536;
                            break;
                        }
                        posY += 1536;
                        ignoreSignal(19);
                        setAnim(land);
                        break;
                    }
                    case 7: {
                        if (tileX < Level.widthInTiles && (TileRenderer.map.tileAt(tileX + 1, tileY) == 0
                                || TileRenderer.map.tileAt(tileX + 1, tileY) == 13)) {
                            posX += 1536;
                        }
                        if (tileY < Level.heightInTiles && (TileRenderer.map.tileAt(tileX, tileY + 1) == 0
                                || TileRenderer.map.tileAt(tileX, tileY + 1) == 13)) {
                            posY += 1536;
                            break;
                        }
                        posY += 1536;
                        ignoreSignal(19);
                        setAnim(land);
                        break;
                    }
                    default:
                        break;
                }
                // Clamping to the camera limits runs only after a move attempt, and ends the
                // update.
                if (Camera.boundsEnabled) {
                    clampTo(Camera.limits);
                    return;
                }
            }
        }
    }

    /**
     * At the end of the dying clip inTown is set and all flight bookkeeping is cleared; nothing
     * here leaves state 4.
     */
    private void updateDying() {
        if (currentAnim == ANIMS[4][0] && input.pressed(4)) {
            inTown = true;
            staminaDraining = false;
            restDelayed = false;
            restDelayCounter = 0;
            transitionPending = false;
        }
    }

    /**
     * State 15 handler: once ANIMS[15][0] ends the player returns to state 0. updateState also
     * clears input on every update in this state.
     */
    private void updateRecover() {
        if (currentAnim == ANIMS[15][0] && input.pressed(4)) {
            changeState(0, -1, true);
        }
    }

    /**
     * Enters state 2 while the key from getActionKeyMask(true) is held or pressed, and reports
     * whether it did.
     */
    private boolean tryWalk() {
        if (Input.isHeld(getActionKeyMask(true))
                || Input.isPressed(getActionKeyMask(true))) {
            changeState(2, -1, true);
            return true;
        }
        return false;
    }

    /**
     * The opposite key turns the sprite in place without a state change.
     */
    private boolean tryTurn() {
        if (Input.isHeld(getActionKeyMask(false))
                || Input.isPressed(getActionKeyMask(false))) {
            turnAround();
            return true;
        }
        return false;
    }

    /**
     * Key 1 uses changeState's default rise clip ANIMS[6][1]; the alt keys enter state 6 without
     * it and play the forward clip ANIMS[6][3], the backward alt key turning first. Checks run in
     * that order, so key 1 wins when several are down.
     */
    private boolean tryJump() {
        if (Input.isPressed(1) || Input.isHeld(1)) {
            changeState(6, -1, true);
            return true;
        }
        if (Input.isPressed(getAltKeyMask(true)) || Input.isHeld(getAltKeyMask(true))) {
            changeState(6, -1, false);
            setAnim(ANIMS[6][3]);
            return true;
        }
        if (Input.isPressed(getAltKeyMask(false)) || Input.isHeld(getAltKeyMask(false))) {
            turnAround();
            changeState(6, -1, false);
            setAnim(ANIMS[6][3]);
            return true;
        }
        return false;
    }

    /**
     * Key 2 enters state 9, whose default clip is ANIMS[9][2], the entry clip updateCrouch calls
     * crouchDown.
     */
    private boolean tryCrouch() {
        if (!Input.isPressed(2) && !Input.isHeld(2)) {
            return false;
        }
        changeState(9, -1, true);
        return true;
    }

    /** Starts falling when unsupported; handles dropping through or sinking into special tiles. */
    private boolean tryInteract() {
        // With neither ground nor platform the player starts falling: the fall clip ANIMS[6][2]
        // under ignoreSignal(6), and callers stop their update because true is returned.
        if (!onGround && platform == null) {
            airborne = true;
            ignoreSignal(6);
            setAnim(ANIMS[6][2]);
            return true;
        }
        // Tile under the feet: the row of the pixel just below posY. Example: posY at pixel 47
        // gives row (47 + 1) / 16 = 3, the tile just below a player standing on a 16-pixel
        // boundary.
        int col = (posX >> 8) / 16;
        int row = ((posY >> 8) + 1) / 16;
        // Only in state 9: pressing key 2 on tile 17 drops the player 4096 (16 pixels, one tile)
        // into a fall, while tile 13 starts the dying clip but returns false, so the caller goes
        // on with its own update.
        if (state == 9) {
            if (TileRenderer.map.tileAt(col, row) == 17) {
                if (Input.isPressed(2)) {
                    onPlatform = false;
                    posY += 4096;
                    airborne = true;
                    ignoreSignal(6);
                    setAnim(ANIMS[6][2]);
                    return true;
                }
            } else if (TileRenderer.map.tileAt(col, row) == 13) {
                ignoreSignal(4);
                setAnim(ANIMS[4][0]);
            }
        }
        return false;
    }

    /**
     * Skills are paid from stats[2]. Key 256 costs 22 and plays ANIMS[3][11] in state 6 or
     * ANIMS[3][8] otherwise, then enters state 12; changeState is called with reset false so that
     * clip is kept. A refused key-256 attempt shows a message and still lets key 512 be checked.
     */
    private boolean tryUseSkill() {
        if (Input.isPressed(256)) {
            if (stats[2] >= 22) {
                stats[2] -= 22;
                if (state == 6) {
                    setAnim(ANIMS[3][11]);
                } else {
                    setAnim(ANIMS[3][8]);
                }
                changeState(12, -1, false);
                return true;
            }
            showText(0, "体力不足", (byte) 1);
        }
        // Key 512 needs the full bar of 100 (stamina is capped at 100) and is refused in the air
        // without a message; it enters state 13 with ANIMS[13][0] and clears hitEffectActive.
        if (Input.isPressed(512)) {
            if (airborne) {
                return false;
            }
            if (stats[2] >= 100) {
                stats[2] -= 100;
                changeState(13, -1, false);
                hitEffectActive = false;
                getEquippedWeapon();
                setAnim(ANIMS[13][0]);
                return true;
            }
            showText(0, "体力不足", (byte) 1);
        }
        return false;
    }

    /**
     * State 0 handler. Actions are tried in priority order: falling and tile effects, skills,
     * attack through tryCast, then turn, crouch, jump and walk; the first one that acts ends the
     * update.
     */
    private void updateIdle() {
        int idle = ANIMS[0][0];
        // Reaching the surface snaps posY to surfaceY in whole pixels and enters state 17; the
        // rest of this update still runs.
        if (!Actor.belowSurface && Actor.surfaceReached) {
            posY = Actor.surfaceY << 8;
            changeState(17, -1, true);
        }
        // If ANIMS[15][0] is still playing in state 0, the idle clip replaces it.
        if (currentAnim == ANIMS[15][0]) {
            changeState(0, -1, true);
            return;
        }
        if (tryInteract()) {
            return;
        }
        if (tryUseSkill()) {
            return;
        }
        if (tryCast()) {
            return;
        }
        // Jump and walk are tried only in the plain idle animation, and only when neither turn
        // nor crouch was taken.
        if (currentAnim == idle && !tryTurn() && !tryCrouch()) {
            if (!tryJump()) {
                tryWalk();
            }
        }
    }

    /**
     * State 14 handler, reached through changeScene with a fade; BossEnemy stays paused
     * throughout. Clip chain: the end of ANIMS[14][0] calls changeScene for the other map,
     * (stats[37] + 1) % 2 so 0 and 1 alternate, which plays ANIMS[9][0] for map 0 or ANIMS[15][0]
     * for map 1; ANIMS[9][0] leads to ANIMS[9][1] and then state 0, and ANIMS[15][0] leads to
     * state 0.
     */
    private void updateTransform() {
        BossEnemy.paused = true;
        boolean finished = input.pressed(4);
        if (currentAnim == ANIMS[14][0]) {
            if (finished) {
                changeScene((stats[37] + 1) % 2, true);
                return;
            }
        } else if (currentAnim == ANIMS[15][0]) {
            if (finished) {
                changeState(0, -1, true);
                return;
            }
        } else if (currentAnim == ANIMS[9][0]) {
            if (finished) {
                setAnim(ANIMS[9][1]);
                return;
            }
        } else if (currentAnim == ANIMS[9][1] && finished) {
            changeState(0, -1, true);
        }
    }

    /**
     * State 2 handler. tickCount counts walking updates and decides whether the stop clip plays;
     * the priority chain matches updateIdle, with crouch checked before movement.
     */
    private void updateWalk() {
        tickCount++;
        int walk = ANIMS[2][0];
        int stop = ANIMS[2][1];
        if (!Actor.belowSurface && Actor.surfaceReached) {
            posY = Actor.surfaceY << 8;
            changeState(17, -1, true);
        }
        if (tryInteract()) {
            return;
        }
        if (tryUseSkill()) {
            return;
        }
        if (tryCast()) {
            return;
        }
        if (tryCrouch()) {
            return;
        }
        isIdle = true;
        // isTargetable runs on BossEnemy actors until one passes, and for platform classes it can
        // attach or detach a platform as a side effect; a passing one keeps the player out of
        // idle.
        for (int index = GameWorld.activeHead; index != -1; index = GameWorld.nextActor[index]) {
            Actor actor;
            if ((actor = GameWorld.actors[index]) instanceof BossEnemy && isTargetable(actor)) {
                isIdle = false;
                break;
            }
        }
        if (Camera.boundsEnabled) {
            clampTo(Camera.limits);
        }
        if (isIdle && velX == 0) {
            changeState(0, -1, true);
        }
        // Releasing the key after more than 8 walking updates plays the stop clip and resets
        // tickCount; a shorter walk returns straight to state 0 and keeps its count. While the key
        // is held only a jump can interrupt.
        if (currentAnim == walk) {
            if (!Input.isHeld(getActionKeyMask(true))) {
                if (tickCount > 8) {
                    tickCount = 0;
                    setAnim(stop);
                    return;
                }
                changeState(0, -1, true);
                return;
            }
            tryJump();
            return;
        }
        // During the stop clip a turn ends it at once; otherwise the clip's end returns to state
        // 0.
        if (currentAnim == stop) {
            if (!tryTurn()) {
                if (input.pressed(4)) {
                    changeState(0, -1, true);
                    return;
                }
            } else {
                changeState(0, -1, true);
            }
        }
    }

    /**
     * True when touching any active actor whose class id is 721 or 722; tryCast then refuses to
     * start an attack.
     */
    private boolean isNearEnemy() {
        for (int index = GameWorld.activeHead; index != -1; index = GameWorld.nextActor[index]) {
            Actor actor = GameWorld.actors[index];
            if ((ActionScript.classIds[actor.typeIndex] == 721 || ActionScript.classIds[actor.typeIndex] == 722)
                    && touches(actor))
                return true;
        }
        return false;
    }

    /**
     * In the crouch idle clip, key 1 starts ANIMS[9][1] and clears all input so the same press is
     * not read again this update.
     */
    private boolean tryQuickAction() {
        if (Input.isPressed(1)) {
            setAnim(ANIMS[9][1]);
            Input.clear();
            return true;
        }
        return false;
    }

    /**
     * State 9 handler using the named clips of row 9: the entry clip leads to idle, idle branches
     * to walking, attacks or a turn, and the attack clips hit enemies on every update and return
     * to idle at their end. tryInteract runs before the surface check here, so falls and drops
     * take effect first.
     */
    private void updateCrouch() {
        int idle = ANIMS[9][0];

        int walking = ANIMS[9][1];

        int crouchDown = ANIMS[9][2];

        int spin = ANIMS[9][3];

        int cancel = ANIMS[9][4];

        int pickup = ANIMS[9][5];

        int flash = ANIMS[9][6];

        int strike = ANIMS[9][7];
        if (tryInteract()) {
            return;
        }
        if (Actor.belowSurface == false && Actor.surfaceReached) {
            this.posY = Actor.surfaceY << 8;

            changeState(17, -1, true);
        }

        if (tryUseSkill()) {
            return;
        }
        if (currentAnim == crouchDown) {
            if (input.pressed(4)) {
                setAnim(idle);
                return;
            }
        }
        else if (currentAnim == walking) {
            // Walking goes on only while tryMoveTo finds no collision; when blocked it returns to
            // the idle clip at once, and the end of the walking clip leaves state 9 for state 0.
            if (tryMoveTo()) {
                if (input.pressed(4)) {
                    changeState(0, -1, true);
                    return;
                }
            }
            else {
                setAnim(idle);
                return;
            }
        }
        else if (currentAnim == idle) {
            if (!tryQuickAction()) {
                // The attack key picks the clip by weapon id: 0 to 4 pickup, 5 to 9 flash; any
                // other id plays nothing but still ends the update. getEquippedWeapon must find a
                // weapon here.
                if (Input.isPressed(16384)) {
                    int weaponId = getEquippedWeapon().getId();
                    if (weaponId >= 0 && weaponId < 5)
                        setAnim(pickup);
                    else if (weaponId >= 5 && weaponId < 10)
                        setAnim(flash);
                    return;
                }
                if (Input.isPressed(getActionKeyMask(false))) {
                    turnAround();
                    return;
                }
                if (Input.isPressed(getActionKeyMask(true))
                        || Input.isHeld(getActionKeyMask(true))) {
                    setAnim(walking);
                    return;
                }
            }
        }
        else if (currentAnim == spin) {
            if (input.pressed(4)) {
                setAnim(idle);
            }
            attackNearbyEnemies();
        }
        else if (currentAnim == cancel) {
            if (input.pressed(4)) {
                setAnim(idle);
            }
        }
        else if (currentAnim == pickup
                || currentAnim == flash
                || currentAnim == strike) {
            if (input.pressed(4)) {
                setAnim(idle);
            }
            attackNearbyEnemies();
        }
    }

    /**
     * Attack entry used by updateIdle and updateWalk. Key 16384 pressed or held enters state 3
     * unless a 721 or 722 actor is touched. Weapon ids 0 to 4 open combo 0 (mask 1) and 5 to 9
     * combo 1 (mask 2); other ids keep the old mask. advanceCombo and fireCombo run at once, and
     * with the key only held isPressed is false, activeCombo stays -1 and no combo clip starts.
     */
    private boolean tryCast() {
        if (Input.isPressed(16384)
                || Input.isHeld(16384)) {
            if (isNearEnemy()) {
                return false;
            }

            ignoreSignal(3);
            int equipped = (getEquippedWeapon()).getId();
            if (equipped >= 0 && equipped < 5) {
                startCombo(1);
            } else if (equipped >= 5 && equipped < 10) {
                startCombo(2);
            }
            advanceCombo();
            fireCombo();

            return true;
        }
        return false;
    }

    /**
     * State 3 handler. On the ground each clip end plays the next combo step if advanceCombo
     * picked one during the clip, otherwise returns to state 0, and the flag attackNearbyEnemies
     * sets on a hit is cleared. In the air a clip end only calls tryInteract, which starts the
     * fall.
     */
    private void updateAttack() {
        if (Actor.belowSurface == false && Actor.surfaceReached) {
            this.posY = Actor.surfaceY << 8;

            this.changeState(17, -1, true);
        }
        if (this.tryUseSkill()) {
            return;
        }
        if (this.onGround || this.platform != null) {
            if (input.pressed(4)) {
                if (Sound.vars[11] == 5) pendingAction = true;
                if (!this.fireCombo()) {
                    changeState(0, -1, true);
                }
                clearFlag(1073807360);
            }
            attackNearbyEnemies();
        }
        else {
            if (input.pressed(4)) {
                tryInteract();
            }
        }
    }

    /**
     * State 13 handler: hits on every update while canAct holds, and at clip end reports hint step
     * 9, returns to state 0 and zeroes blinkTimer.
     */
    private void updateRetreat() {
        if (canAct()) {
            attackNearbyEnemies();
        }
        if (input.pressed(4)) {
            if (Sound.vars[11] == 9) {
                pendingAction = true;
            }
            changeState(0, -1, true);
            blinkTimer = 0;
        }
    }

    /**
     * State 12 handler: while canAct holds it spawns a bullet each update with clip 0, set up like
     * the flight shot (centre of attack box 2 plus 2 pixels, copied stats, stats[4] from
     * quickSlots[1], same team, flipped for type flag 8). The clip end returns to state 0.
     */
    private void updateGather() {
        if (canAct()) {
            getBox(2, Actor.boundsA);
            Actor bullet;
            if ((bullet = Actor.spawn(getParam(16399),
                    Actor.boundsA[0] + (Actor.boundsA[2] - Actor.boundsA[0]) / 2 + 2 << 8,
                    Actor.boundsA[1] + (Actor.boundsA[3] - Actor.boundsA[1]) / 2 + 2 << 8,
                    getDirection() == -1)) != null) {
                bullet.setAnim(0);
                System.arraycopy(stats, 0, bullet.stats, 0, stats.length);
                bullet.stats[4] = GameWorld.player.quickSlots[1].getStats()[4];
                bullet.team = getTeam();
                if (bullet.hasTypeFlag(8)) {
                    bullet.flip();
                }
                bullet.updateAi();
            }
        }
        if (input.pressed(4)) {
            changeState(0, -1, true);
            blinkTimer = 0;
        }
    }

    /**
     * State 5 handler. Surface checks come first, then movement; becoming airborne turns the hurt
     * into landing state 10 at once, otherwise the clip end returns to state 0.
     */
    private void updateHurt() {
        if (!Actor.belowSurface && Actor.surfaceReached) {
            posY = Actor.surfaceY << 8;
            changeState(17, -1, true);
        }
        if (Actor.belowSurface) {
            changeState(18, -1, true);
        }
        applyMovement();
        if (airborne) {
            changeState(10, -1, true);
            return;
        }
        if (input.pressed(4)) {
            changeState(0, -1, true);
        }
    }

    /** Reacts to a pending hit: death, hurt or in-air hurt animation. */
    public final void checkStateChange() {
        // attackNearbyEnemies sets this same value on the actors it hits. In state 15 the hit is
        // dropped. Otherwise death wins; in states 6 and 10 the air hurt clip plays, in flight the
        // loop clip plays and the restDelayed flicker starts, and anywhere else the player goes to
        // state 5. The flag and suppressHurtAnim are cleared in every case but the first return.
        if (!hasFlag(1074790400)) {
            return;
        }
        if (state == 15) {
            clearFlag(1074790400);
            return;
        }
        if (!handleDeath()) {
            if (state != 6 && state != 10) {
                if (state == 19) {
                    ignoreSignal(19);
                    setAnim(ANIMS[19][2]);
                    restDelayed = true;
                } else {
                    ignoreSignal(5);
                    if (!suppressHurtAnim) {
                        setAnim(ANIMS[5][0]);
                    }
                }
            } else {
                setAnim(ANIMS[6][9]);
            }
        }
        clearFlag(1074790400);
        suppressHurtAnim = false;
    }

    private void updateJumpVelocity() {
        if (velY > 0) {
            // Gravity stays at 768 once it equals 768 and otherwise grows by 256 while falling:
            // from 256 it goes 512, 768 and then holds.
            gravity = gravity == 768 ? 768 : gravity + 256;
        }
        // holding the key extends the rise for a limited time
        if (velY <= 0 && tickCount < 4 * GameWorld.frameScale()) {
            if (currentAnim == ANIMS[6][1]) {
                if (Input.isHeld(1)) {
                    velY -= 256;
                    return;
                }
                velY += gravity >> 1;
                return;
            }
            if (currentAnim == ANIMS[6][3]) {
                // Reads as alt key held, or both forward and jump held, since && binds tighter
                // than ||.
                if (Input.isHeld(getAltKeyMask(true)) || Input.isHeld(getActionKeyMask(true)) && Input.isHeld(1)) {
                    velY -= 256;
                    return;
                }
                velY += gravity >> 1;
            }
        }
    }

    /**
     * Key 1 works once per airtime even before airborne is set; the alt keys only when airborne.
     * All enter state 6 without reset and set actionHeld, and the backward alt key turns after its
     * clip starts.
     */
    private void tryDoubleJump() {
        if (Input.isPressed(1) && !actionHeld) {
            actionHeld = true;
            changeState(6, -1, false);
            setAnim(ANIMS[6][6]);
            return;
        }
        if (!actionHeld && airborne) {
            if (Input.isPressed(getAltKeyMask(true))) {
                actionHeld = true;
                changeState(6, -1, false);
                setAnim(ANIMS[6][5]);
                return;
            }
            if (Input.isPressed(getAltKeyMask(false))) {
                actionHeld = true;
                changeState(6, -1, false);
                setAnim(ANIMS[6][5]);
                turnAround();
            }
        }
    }

    /**
     * Starts an air attack unless one of the three air-attack clips is already playing: ids 0 to 4
     * play first and 5 to 9 second. third is the airborne key-256 skill clip and is listed only to
     * block a restart. Any other id still returns true, which skips the rest of air control this
     * update.
     */
    private boolean tryAirAttack() {
        int first = ANIMS[3][3];
        int second = ANIMS[3][7];
        int third = ANIMS[3][11];
        if (currentAnim != first && currentAnim != second && currentAnim != third && Input.isPressed(16384)) {
            clearFlag(1077936128);
            int weaponId;
            if ((weaponId = getEquippedWeapon().getId()) >= 0 && weaponId < 5) {
                setAnim(first);
            } else if (weaponId >= 5 && weaponId < 10) {
                setAnim(second);
            }
            return true;
        }
        return false;
    }

    /**
     * The forward key held or pressed sets velX to 2048 in the facing direction on each update;
     * turning is blocked during ANIMS[3][3].
     */
    private void updateAirControl() {
        int airAttack = ANIMS[3][3];
        if (Input.isPressed(getActionKeyMask(false)) && currentAnim != airAttack) {
            turnAround();
        }
        if (Input.isPressed(getActionKeyMask(true)) || Input.isHeld(getActionKeyMask(true))) {
            velX = getDirection() * 2048;
        }
    }

    /**
     * State 6 handler. updateAirborne handles landing and air input first, then the current clip
     * decides: rise and the forward, double and side jumps switch clip when velY reaches 0 or
     * more; the air-attack clips (ANIMS[3][3] and the next two indexes) hit enemies and fall at
     * their end; the air hurt clip keeps moving and can fall or land; any other clip waits for
     * tryLand.
     */
    private void updateJump() {
        int rise = ANIMS[6][1];
        int fall = ANIMS[6][2];
        int airAttack = ANIMS[3][3];
        int forward = ANIMS[6][3];
        int doubleJump = ANIMS[6][6];
        int peak = ANIMS[6][4];
        int sideJump = ANIMS[6][5];
        int hurt = ANIMS[6][9];
        if (!Actor.belowSurface && Actor.surfaceReached) {
            posY = Actor.surfaceY << 8;
            changeState(17, -1, true);
        }
        if (updateAirborne()) {
            return;
        }
        if (tryUseSkill()) {
            return;
        }
        // Only fast falls, with velY above 10240 (40 pixels in fixed point), update the camera
        // here.
        if (velY > 10240) {
            Camera.updateCamera(false);
        }
        if (currentAnim == rise) {
            if (currentAnim != ANIMS[6][0]) {
                airborne = true;
            }
            if (velY >= 0) {
                clearFlag(1077936128);
                setAnim(fall);
                return;
            }
        } else if (currentAnim != forward && currentAnim != doubleJump && currentAnim != sideJump) {
            if (currentAnim != airAttack && currentAnim != airAttack + 1 && currentAnim != airAttack + 2) {
                if (currentAnim == hurt) {
                    applyMovement();
                    if (input.pressed(4)) {
                        tryInteract();
                    }
                    tryLand();
                    return;
                }
                if (currentAnim == fall) {
                    tryLand();
                    return;
                }
                tryLand();
            } else {
                if (canAct()) {
                    attackNearbyEnemies();
                }
                if (input.pressed(4)) {
                    clearFlag(1077936128);
                    setAnim(fall);
                    return;
                }
            }
        } else {
            if (currentAnim != ANIMS[6][0]) {
                airborne = true;
            }
            if (velY >= 0) {
                clearFlag(1077936128);
                input.clearState(8);
                setAnim(peak);
                return;
            }
        }
    }

    /**
     * Landing on ground clears actionHeld and airborne, then goes to state 0 directly while
     * GameWorld is in state 17, otherwise to landing state 10 unless the surface was reached, in
     * which case it returns true with no state change. Landing on a platform always goes to state
     * 10.
     */
    private boolean tryLand() {
        if (onGround) {
            actionHeld = false;
            airborne = false;
            if (GameWorld.state == 17) {
                changeState(0, -1, true);
                return true;
            }
            if (!Actor.surfaceReached) {
                changeState(10, -1, true);
            }
            return true;
        }
        if (platform != null) {
            actionHeld = false;
            airborne = false;
            changeState(10, -1, true);
            return true;
        }
        return false;
    }

    /**
     * Returns true only when the player landed in this update. Otherwise an air attack replaces
     * double jump, air control and jump velocity for the update, and a collision while velY is 0
     * or less sets velY to 0.
     */
    private boolean updateAirborne() {
        if (airborne) {
            if (tryLand()) {
                return true;
            }
            if (!tryAirAttack()) {
                tryDoubleJump();
                updateAirControl();
                updateJumpVelocity();
            }
            if (velY <= 0 && collided) {
                velY = 0;
            }
        }
        return false;
    }

    /**
     * State 10 handler. Tile 13 one pixel below the feet sends the player to state 4; at the clip
     * end a turn key turns, then the forward key walks, else state 0. Being in this state
     * completes hint step 2.
     */
    private void updateLanding() {
        if (!Actor.belowSurface && Actor.surfaceReached) {
            posY = Actor.surfaceY << 8;
            changeState(17, -1, true);
        }
        if (tryInteract()) {
            return;
        }
        tileX = ((posX >> 8) + 0) / 16;
        tileY = ((posY >> 8) + 1) / 16;
        if (TileRenderer.map.tileAt(tileX, tileY) == 13) {
            changeState(4, -1, true);
            return;
        }
        if (input.pressed(4)) {
            tryTurn();
            if (!tryWalk()) {
                changeState(0, -1, true);
            }
        }
        if (Sound.vars[11] == 2) {
            pendingAction = true;
        }
    }

    /** Opens the combo window; type -1 allows every combo. */
    public final void startCombo(int type) {
        // type is ORed in as a bit mask, not used as an index: startCombo(1) allows combo 0 and
        // startCombo(2) combo 1. comboStep restarts at 0 and activeCombo is cleared, so a combo
        // left halfway is dropped.
        comboTimer = 12;
        activeCombo = -1;
        comboMask = 0;
        if (type == -1) {
            comboMask = -1;
        } else {
            comboMask |= type;
        }
        comboStep = 0;
    }

    /**
     * Runs from updateState and again from tryCast. While the window is open, the first allowed
     * combo whose key for the current step was just pressed becomes activeCombo, and the other
     * allowed combos leave comboMask if their key was not pressed or they are on their last step.
     * Example: mask 1, step 0 and key 16384 pressed give activeCombo 0, and comboTimer -1 shuts
     * the window until fireCombo.
     */
    public final void advanceCombo() {
        if (comboTimer <= 0) {
            return;
        }
        comboTimer--;
        for (int i = 0; i < comboCount; i++) {
            if ((comboMask & 1 << i) != 0 && Input.isPressed(comboKeyMasks[i][comboStep])) {
                activeCombo = i;
                for (int j = 0; j < comboCount; j++) {
                    if (i != j && (comboMask & 1 << j) != 0
                            && (!Input.isPressed(comboKeyMasks[j][comboStep]) || comboStep >= comboKeyMasks[j].length - 1)) {
                        comboMask &= ~(1 << j);
                    }
                }
                comboTimer = -1;
                return;
            }
        }
    }

    /**
     * Commands from getDebugCommand: 4 vibrates, 5 pauses BossEnemy, 6 to 8 toggle Settings flags,
     * 9 toggles sound; 2, 3 and others do nothing here, though attackNearbyEnemies vibrates on
     * hits while the command is 3.
     */
    private void handleDebugCommand(int command) {
        switch (command) {
            case 2:
                return;
            case 3:
                return;
            case 4:
                Settings.vibrate(20, 200, 2);
                return;
            case 5:
                BossEnemy.paused = true;
                return;
            case 6:
                Settings.showFps = !Settings.showFps;
                return;
            case 7:
                Settings.showBounds = !Settings.showBounds;
                return;
            case 8:
                Settings.freezeEnemies = !Settings.freezeEnemies;
                return;
            case 9:
                Settings.setSoundEnabled(!Settings.soundEnabled);
                break;
            default:
                break;
        }
    }

    /**
     * Plays the chosen step and moves on: activeCombo 0 at step 0 plays comboStates[0][0] = 18 and
     * leaves step 1 with a new 12-update window. When the step count reaches the row length of 3,
     * the combo's bit leaves comboMask, so advanceCombo cannot pick it again until startCombo.
     * With no combo chosen it returns false and changes nothing.
     */
    public final boolean fireCombo() {
        if (activeCombo < 0) {
            return false;
        }
        setAnim(comboStates[activeCombo][comboStep]);
        comboTimer = 12;
        comboStep++;
        if (comboStep >= comboStates[activeCombo].length) {
            comboMask &= ~(1 << activeCombo);
        }
        activeCombo = -1;
        return true;
    }

    /** Applies the current attack frame to every actor it overlaps. */
    private void attackNearbyEnemies() {
        // Attack box 2 must have nonzero width and height, and canAct must hold, before any actor
        // is tested.
        getBox(2, Actor.boundsA);
        if (Actor.boundsA[0] != Actor.boundsA[2] && Actor.boundsA[1] != Actor.boundsA[3]) {
            if (!canAct()) {
                return;
            }
            // Hit rules by class id: 9 only while its currentAnim is 0, and 107, 301 and 105 on
            // overlap, each getting just the hit flag; 801 needs flag -2147483640 and gets full
            // resolution with effects, while an 801 in state 7 ends the whole scan and leaves
            // later actors untested.
            for (int index = GameWorld.activeHead; index != -1; index = GameWorld.nextActor[index]) {
                Actor target = GameWorld.actors[index];
                if (ActionScript.classIds[target.typeIndex] == 9) {
                    if (target.currentAnim == 0 && hits(target)) {
                        target.setFlag(1074790400);
                    }
                } else if (ActionScript.classIds[target.typeIndex] == 107) {
                    if (hits(target)) {
                        target.setFlag(1074790400);
                    }
                } else if (ActionScript.classIds[target.typeIndex] == 801) {
                    if (hits(target) && target.hasFlag(-2147483640)) {
                        if (target.state == 7) {
                            return;
                        }
                        if (getDebugCommand() == 3) {
                            Settings.vibrate(10, 100, 1);
                        }
                        setFlag(1073807360);
                        onHit();
                        boolean critical = target.resolveHit(target, this);
                        target.getBox(1, Actor.boundsA);
                        Actor spark = null;
                        Actor flash = null;
                        if (getParam(16400) >= 0) {
                            // The spawn point is the box centre in fixed point, since (left +
                            // right) << 7 equals their average times 256: a box from x 10 to 30
                            // gives 40 << 7 = 5120, pixel 20.
                            spark = Actor.spawn(getParam(16400), Actor.boundsA[0] + Actor.boundsA[2] << 7,
                                    Actor.boundsA[3] + Actor.boundsA[1] << 7, getDirection() == -1);
                            flash = Actor.spawn(getParam(16400), Actor.boundsA[0] + Actor.boundsA[2] << 7,
                                    Actor.boundsA[3] + Actor.boundsA[1] << 7, getDirection() == -1);
                            getEquippedWeapon();
                            flash.setAnim(19);
                            flash.input.playMode = 1;
                            flash.lifetime = 100;
                            // A normal hit shows a spark with a clip chosen by
                            // MathUtil.randRange(0, 6); a critical hit instead shows a label using
                            // MathUtil.randRange(8, 9), placed 120 pixels right of Camera.targetX,
                            // and switches the flash to clip 7. Each shown effect gets playMode 1
                            // and lifetime 100.
                            if (!critical) {
                                spark.setAnim(MathUtil.randRange(0, 6));
                                spark.input.playMode = 1;
                                spark.lifetime = 100;
                            } else {
                                Actor label;
                                (label = Actor.spawn(getParam(16400), Camera.targetX + 120 << 8,
                                        Actor.boundsA[3] + Actor.boundsA[1] << 7, getDirection() == -1))
                                        .setAnim(MathUtil.randRange(8, 9));
                                label.input.playMode = 1;
                                flash.setAnim(7);
                                flash.input.playMode = 1;
                                flash.lifetime = 100;
                                label.lifetime = 100;
                            }
                        }
                        target.setFlag(1074790400);
                    }
                } else if (ActionScript.classIds[target.typeIndex] == 301) {
                    if (hits(target)) {
                        target.setFlag(1074790400);
                    }
                } else if (ActionScript.classIds[target.typeIndex] == 105 && hits(target)) {
                    target.setFlag(1074790400);
                }
                // General rule for actors with type flag bit 1: stats[0] above 0, blinkTimer not
                // positive, flag -2147483640 set, not a class-100 actor in either excluded
                // BossEnemy clip, and overlapping. Such a hit marks the player, calls resolveHit
                // and spawns the same effects as above, but gives the target 1082130432 instead of
                // the plain hit flag.
                if ((ActionScript.typeFlags[target.typeIndex] & 1) != 0 && target.stats[0] > 0
                        && target.blinkTimer <= 0 && target.hasFlag(-2147483640)
                        && (ActionScript.classIds[target.typeIndex] != 100
                                || target.currentAnim != BossEnemy.animIndexTable[12][0]
                                        && target.currentAnim != BossEnemy.animIndexTable[13][0])
                        && hits(target)) {
                    if (getDebugCommand() == 3) {
                        Settings.vibrate(10, 100, 1);
                    }
                    setFlag(1073807360);
                    onHit();
                    target.setFlag(1082130432);
                    boolean critical = target.resolveHit(target, this);
                    target.getBox(1, Actor.boundsA);
                    Actor spark = null;
                    Actor flash = null;
                    if (getParam(16400) >= 0) {
                        spark = Actor.spawn(getParam(16400), Actor.boundsA[0] + Actor.boundsA[2] << 7,
                                Actor.boundsA[3] + Actor.boundsA[1] << 7, getDirection() == -1);
                        flash = Actor.spawn(getParam(16400), Actor.boundsA[0] + Actor.boundsA[2] << 7,
                                Actor.boundsA[3] + Actor.boundsA[1] << 7, getDirection() == -1);
                        getEquippedWeapon();
                        flash.setAnim(19);
                        flash.input.playMode = 1;
                        flash.lifetime = 100;
                        if (!critical) {
                            spark.setAnim(MathUtil.randRange(0, 6));
                            spark.input.playMode = 1;
                            spark.lifetime = 100;
                        } else {
                            Actor label;
                            (label = Actor.spawn(getParam(16400), Camera.targetX + 120 << 8,
                                    Actor.boundsA[3] + Actor.boundsA[1] << 7, getDirection() == -1))
                                    .setAnim(MathUtil.randRange(8, 9));
                            label.input.playMode = 1;
                            flash.setAnim(7);
                            flash.input.playMode = 1;
                            flash.lifetime = 100;
                            label.lifetime = 100;
                        }
                    }
                }
            }
            return;
        }
    }

    /**
     * Stops horizontal motion and calls resetMenuState for the first BossEnemy that isTargetable
     * accepts; isTargetable may attach a platform along the way.
     */
    public final void onEnemyContact() {
        for (int index = GameWorld.activeHead; index != -1; index = GameWorld.nextActor[index]) {
            Actor bossEnemy = GameWorld.actors[index];
            if (!(bossEnemy instanceof BossEnemy)) {
                continue;
            }
            if (isTargetable(bossEnemy)) {
                resetMenuState();// 重置状态
                velX = 0;
                return;
            }
        }
    }

    /**
     * Class 100: true when its box 1 overlaps the player's and it is not in the
     * BossEnemy.animIndexTable clips of rows 12 or 13. Classes 213 and 300 are handled as
     * platforms: if already attached it is dropped once the boxes stop overlapping, and false is
     * returned either way; otherwise a testAction(target, 2) result with bit 2 set attaches it, is
     * kept in attachResult and gives true. Other classes give false.
     */
    public final boolean isTargetable(Actor target) {
        switch (ActionScript.classIds[target.typeIndex]) {
            case 100:
                if (ActionScript.classIds[target.typeIndex] == 100
                        && (target.currentAnim == BossEnemy.animIndexTable[12][0] || target.currentAnim == BossEnemy.animIndexTable[13][0])) {
                    return false;
                }
                target.getBox(1, Actor.boundsA);
                getBox(1, Actor.tempBoxB);
                if (MathUtil.intersects(Actor.boundsA, Actor.tempBoxB)) {
                    return true;
                }
                break;
            case 213: {
                if (this.platform == target && this.platform != null) {
                    // already attached: drop it once out of range
                    this.platform.getBox(1, Actor.boundsA);
                    getBox(1, Actor.tempBoxB);
                    if (this.platform == target && !MathUtil.intersects(Actor.boundsA, Actor.tempBoxB)) {
                        attachResult = 0;
                        this.platform = null;
                        return false;
                    }
                    break;
                }
                int result;
                if (((result = testAction(target, 2)) & 2) != 0) {
                    attachResult = result;
                    this.platform = target;
                    return true;
                }
                break;
            }
            case 300: {
                if (this.platform == target && this.platform != null) {
                    this.platform.getBox(1, Actor.boundsA);
                    getBox(1, Actor.tempBoxB);
                    if (this.platform == target && !MathUtil.intersects(Actor.boundsA, Actor.tempBoxB)) {
                        attachResult = 0;
                        this.platform = null;
                        return false;
                    }
                    break;
                }
                int result;
                if (((result = testAction(target, 2)) & 2) != 0) {
                    attachResult = result;
                    this.platform = target;
                    return true;
                }
                break;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * World states 15, 16 and 17 only move the player and let it land. Otherwise, when
     * super.updateAi returns true, the order is instant kill or poison, checkFall, level-up,
     * checkStateChange, applyMovement and then updateState, so hits are handled before this
     * update's input. Poison takes poisonDamage from stats[0] per update: 7 with damage 3 goes 4,
     * 1, then -2 and the dying clip. World states 2 and 23 skip the final clamp and return false.
     */
    public final boolean updateAi() {
        if (GameWorld.state != 17 && GameWorld.state != 15 && GameWorld.state != 16) {
            inTown = false;
            TileRenderer.drawEnabled = true;
            BossEnemy.paused = false;
            if (super.updateAi()) {
                if (instantKill) {
                    if (state != 4) {
                        changeState(4, -1, true);
                        setAnim(40);
                    }
                }
                else if (poisoned) {
                    stats[0] -= 1 * poisonDamage;
                    if (stats[0] <= 0) {
                        poisonDamage = 0;
                        poisoned = false;
                        if (state != 4) {
                            changeState(4, -1, true);
                            setAnim(40);
                        }
                    }
                }
                else {
                    poisonDamage = 0;
                }

                if (checkFall) tryInteract();
                if (hasLevelUp()) {
                    GameWorld.keyLocked = false;
                    // level up
                    setLevel(stats[19] + 1);
                }
                checkStateChange();
                applyMovement();
                updateState();
                if (GameWorld.state == 2 || GameWorld.state == 23)
                    return false;

                if (Camera.boundsEnabled)
                    clampTo(Camera.limits);
            }
            return true;
        }
        applyMovement();
        tryLand();
        return true;
    }

    /**
     * tipTimer is compared before it is incremented and only counts while tipVisible: calls seeing
     * 0 through 10 keep the tip, and the twelfth call sees 11 and hides it.
     */
    public final void updateTip() {
        if (tipVisible && tipTimer++ > 10) {
            tipVisible = false;
            tipTimer = 0;
        }
    }

    /**
     * Nothing is drawn until changeScene has built input. The shadow is drawn at posY minus 28
     * pixels, relative to the camera. Besides drawing, paint advances the restDelayed flicker, the
     * tip timer, the aura end and the EnemyAi reward and alert timers.
     */
    public final void paint(Graphics g) {
        if (input == null) return;
        drawShadow(g, (posX >> 8) - Camera.targetX, (posY >> 8) - Camera.targetY - 48 + 20);
        drawStatus(g);
        // blink while invulnerable
        if (this.blinkTimer <= 0 || this.blinkTimer % 2 == 0) {
            renderAura(g);
            // Flicker trace: the paints with counter 0, 2 and 4 return early, which also skips the
            // hint overlay and EnemyAi timers below; the paint that raises the counter from 5 to 6
            // turns draining back on with the loop clip.
            if (restDelayed) {
                if (restDelayCounter++ % 2 == 0) {
                    return;
                }
                if (restDelayCounter >= 5) {
                    staminaDraining = true;
                    restDelayed = false;
                    restDelayCounter = 0;
                    ignoreSignal(19);
                    setAnim(ANIMS[19][2]);
                }
            }
            updateTip();
            input.setPosition(posX >> 8, posY >> 8);
            input.paint(g, palette);
            renderHitFlash(g);
            renderGlow(g);
        }
        // The hint picture is frame Sound.vars[11] - 1 of UiLayout.hintIcons, drawn at (120, 130).
        if (hudActive) {
            UiLayout.drawFrame(UiLayout.hintIcons, g, Sound.vars[11] - 1, 120, 130, false);
        }
        // The reward flags are cleared once rewardTimer has run down, and inventoryFull once
        // alertTimer has; the full-bag message shows only while the alert timer runs and the flag
        // is still set.
        if (EnemyAi.rewardTimer > 0) {
            EnemyAi.rewardTimer--;
        }
        else {
            if (EnemyAi.rewardTimer <= 0) {
                if (EnemyAi.rewardGranted || EnemyAi.rewardBlocked) {
                    EnemyAi.rewardGranted = false;
                    EnemyAi.rewardBlocked = false;
                }
            }
        }
        if (EnemyAi.alertTimer > 0) {
            EnemyAi.alertTimer--;
        }
        else {
            if (EnemyAi.inventoryFull) {
                EnemyAi.inventoryFull = false;
            }
        }
        if (EnemyAi.alertTimer > 0 && EnemyAi.inventoryFull) {
            MathUtil.showMessage(g, "背包空间不足", null, null, 65280, 0);
        }
    }

    /**
     * While auraActive, draws the back and front layers at posX and the bottom of box 1, advancing
     * one frame per paint, and builds them on first use or after reset. When the back layer ends
     * the aura stops, keys are unlocked and an airborne player goes to landing state 10.
     */
    public final void renderAura(Graphics g) {
        if (auraActive) {
            if (auraBackSprite == null || auraBackSprite.resource == null) {
                auraBackSprite = new Animation(ActionScript.animations[7], 0, 0, 10);
                auraSprite = new Animation(ActionScript.animations[7], 0, 0, 11);
            }
            getBox(1, Actor.boundsA);
            auraBackSprite.setPosition(posX >> 8, Actor.boundsA[3]);
            auraSprite.setPosition(posX >> 8, Actor.boundsA[3]);
            auraBackSprite.playMode = 1;
            auraBackSprite.paint(g, null);
            auraBackSprite.advance();
            auraSprite.playMode = 1;
            auraSprite.paint(g, null);
            auraSprite.advance();
            if (auraBackSprite.pressed(4)) {
                auraBackSprite.clearState(4);
                auraSprite.clearState(4);
                auraActive = false;
                GameWorld.keyLocked = false;
                if (airborne) {
                    changeState(10, -1, true);
                    return;
                }
            }
        }
    }

    /**
     * Runs after renderAura in paint, so while the aura is active auraSprite is painted and
     * advanced in both methods. Its end check reads auraBackSprite, whose end bit renderAura
     * clears when it ends the aura first.
     */
    public final void renderGlow(Graphics g) {
        if (auraActive) {
            if (auraBackSprite == null || auraBackSprite.resource == null) {
                auraSprite = new Animation(ActionScript.animations[7], 0, 0, 11);
            }
            getBox(1, Actor.boundsA);
            auraSprite.setPosition(posX >> 8, Actor.boundsA[3]);
            auraSprite.playMode = 1;
            auraSprite.paint(g, null);
            auraSprite.advance();
            if (auraBackSprite.pressed(4)) {
                auraSprite.clearState(4);
                auraActive = false;
                GameWorld.keyLocked = false;
            }
        }
    }

    /**
     * While hitEffectActive, pauses BossEnemy and plays frame set 15 of animation set 7 at the
     * top-left corner of attack box 2, one frame per paint, clearing the flag when the clip ends.
     */
    public final void renderHitFlash(Graphics g) {
        if (hitEffectActive) {
            BossEnemy.paused = true;
            if (hitSprite == null || hitSprite.resource == null)
                hitSprite = new Animation(ActionScript.animations[7], 0, 0, 15);
            getBox(2, Actor.boundsA);
            hitSprite.setPosition(Actor.boundsA[0], Actor.boundsA[1]);
            hitSprite.playMode = 1;
            hitSprite.paint(g, null);
            hitSprite.advance();
            if (hitSprite.pressed(4)) {
                hitSprite.clearState(4);
                hitEffectActive = false;
            }
        }
    }

    /**
     * Runs collision on box 1 in the facing direction with no vertical offset and returns true
     * when resolveCollision leaves collided false.
     */
    private boolean tryMoveTo() {
        getBox(1, Actor.boundsA);
        resolveCollision(Actor.boundsA, getDirection(), 0);
        if (collided) {
            return false;
        }
        return true;
    }

    /**
     * Adds i to stats[36] with no cap; a negative i subtracts. Always returns true.
     */
    public final boolean addGold(int i) {
        stats[36] += i;
        return true;
    }

    /**
     * Sets the item's count to 1, gives it the next slot number and stores it under that slot as a
     * string: on a new game the first starting item gets slot 0 and key "0". The println lines
     * write to the console.
     */
    public final boolean addToInventory(GameItem gameitem) {
        gameitem.data[2] = 1;
        gameitem.setSlot(++nextItemSlot);
        inventory.put(String.valueOf(gameitem.getSlot()), gameitem);
        itemCount++;

        System.out.println("增加一个装备到背包： " + gameitem.getName());
        System.out.println(gameitem.getName() + "的key： " + String.valueOf(gameitem.getSlot()));

        return true;
    }

    /**
     * Matches by key, so by slot number rather than item id: it parses every key and returns the
     * entry whose slot equals id, or null, the same result as inventory.get(String.valueOf(id)).
     */
    public final GameItem findItemById(int id) {
        GameItem user = null;
        Enumeration keys = inventory.keys();

        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            int foundId = Integer.parseInt(key);

            if (foundId == id) {
                user = (GameItem) inventory.get(key);
                break; // 找到后立即退出循环
            }
        }

        return user;
    }

    /**
     * Searches by item id and returns that item's slot, or -1. Hashtable enumeration order is
     * unspecified, so with several items of one id any of their slots may be returned.
     */
    public final int findSlotById(int id) {

        Enumeration keys = inventory.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            GameItem item = (GameItem) inventory.get(key);
            if (item.getId() == id) {
                return item.getSlot();
            }
        }

        return -1;
    }

    /**
     * Removes by slot; negative slots, including the empty marker -1, return false at once.
     * Equipment indexes in stats are not changed here.
     */
    public final boolean removeFromInventory(int id) {
        if (id < 0) {
            return false;
        }
        GameItem item = (GameItem) inventory.get(String.valueOf(id));
        if (item != null) {
            inventory.remove(String.valueOf(id));
            itemCount--;
            return true;
        }
        return false;
    }

    /**
     * Returns null when stats[20] is -1 or names a slot no longer in inventory; tryCast,
     * updateCrouch and tryAirAttack call getId on the result directly.
     */
    public final GameItem getEquippedWeapon() {
        int slot = stats[20];
        return (GameItem) inventory.get(String.valueOf(slot));
    }

    /**
     * Maps category 0 to 4 to equipment index 20 to 24 in stats. An item already at that index is
     * unequipped first, so its bonuses come off before the new ones go on, and each nonzero entry
     * of the item's stat array is added to the stats entry with the same index. Example: replacing
     * a weapon with bonus 5 at index 4 by one with 8 raises stats[4] by 3. The slot must be in
     * inventory and the category 0 to 4, or the lookup or stats[-1] throws.
     */
    public final boolean equipItem(int id) {
        GameItem gameItem = (GameItem) inventory.get(String.valueOf(id));
        int equipType = -1;

        switch (gameItem.getCategory()) {
            case 0:
                equipType = 20;//0x14
                break;
            case 1:
                equipType = 21;//0x15
                break;
            case 2:
                equipType = 22;//0x16
                break;

            case 3:
                equipType = 23;//0x17
                break;

            case 4:
                equipType = 24;//0x18
                break;

            default:
        }

        if (stats[equipType] != -1) {
            unequipItem(stats[equipType]);
        }
        stats[equipType] = (short) id;
        int[] stat = gameItem.getStats();

        for (int i = 0; i < stat.length; i++) {
            if (stat[i] != 0) {
                stats[i] += stat[i];
            }
        }

        System.out.println("穿上装备：" + gameItem.getName());
        System.out.println("装备key：" + gameItem.getSlot());

        return true;
    }

    /**
     * Checks only equipment indexes 20, 21 and 24, so items of categories 2 and 3 never count as
     * equipped and unequip turns them down.
     */
    public final boolean isEquipped(GameItem item) {
        if (item == null) {
            return false;
        }

        if (item.getSlot() == stats[20]
                || item.getSlot() == stats[21]
                || item.getSlot() == stats[24]) {
            return true;
        }
        return false;
    }

    /**
     * Reverse of equipItem: writes -1 to the category's index and subtracts the item's bonuses,
     * returning false for a missing slot. It does not check that this item is the one equipped;
     * unequip does that through isEquipped.
     */
    public final boolean unequipItem(int id) {
        GameItem gameItem = (GameItem) inventory.get(String.valueOf(id));

        if (gameItem == null) {
            return false; // 装备不存在
        }

        int equipType = -1;

        switch (gameItem.getCategory()) {
            case 0:
                equipType = 20;//0x14
                break;
            case 1:
                equipType = 21;//0x15
                break;
            case 2:
                equipType = 22;//0x16
                break;
            case 3:
                equipType = 23;//0x17
                break;
            case 4:
                equipType = 24;//0x18
                break;
            default:
        }

        stats[equipType] = -1;// 卸下装备

        int[] stat = gameItem.getStats();

        for (int i = 0; i < stat.length; i++) {
            if (stat[i] != 0) {
                stats[i] -= stat[i];
            }
        }

        System.out.println("脱下装备：" + gameItem.getName());
        System.out.println("装备key：" + gameItem.getSlot());

        return true;
    }

    public final boolean unequip(GameItem item) {
        if (item == null) {
            return false;
        }
        if (!isEquipped(item)) {
            return false;
        }
        return unequipItem(item.getSlot());
    }

    /**
     * Ids at or past equipmentDefs.length name bag items: kind becomes 1 and the id is made
     * relative, giving key (1 << 12) | id; with 20 equipment definitions, id 23 becomes 3 and key
     * 4099. Equipment is counted by name across inventory, so same-named copies add up, while a
     * bag item gives the stack count of that one bagBar entry, or 0 when absent.
     */
    public final int countItems(int id) {
        int count = 0;
        int kind = 0;
        GameItem owned = null;
        if (id >= GameData.equipmentDefs.length) {
            kind = 1;
            id -= GameData.equipmentDefs.length;
        }
        short key = (short) (kind << 12 | id);
        if (kind == 0) {
            GameItem target = GameItem.create(0, (short) id);
            if (target == null) {
                return count;
            } else {
                String targetName = target.getName();
                Enumeration keys = inventory.keys();
                while (keys.hasMoreElements()) {
                    owned = (GameItem) inventory.get(keys.nextElement());
                    if (owned.getName().equals(targetName)) {
                        count++;
                    }
                }
            }
        } else {
            GameItem item = (GameItem) bagBar.get(key + "");
            if (item == null) {
                return 0;
            }
            count = item.data[2];
        }
        return count;
    }

    /**
     * Collects only the items at equipment indexes 20 and 21, in that order, and returns null, not
     * an empty array, when neither is in inventory.
     */
    public final GameItem[] getEquippedItems() {
        Vector v = new Vector();
        GameItem item1 = (GameItem) inventory.get(stats[20] + "");
        if (item1 != null) {
            v.addElement(item1);
        }
        GameItem item2 = (GameItem) inventory.get(stats[21] + "");
        if (item2 != null) {
            v.addElement(item2);
        }
        GameItem[] evs = null;
        if (v.size() > 0) {
            evs = new GameItem[v.size()];
            for (int i = 0; i < evs.length; i++) {
                evs[i] = (GameItem) v.elementAt(i);
            }
        }
        return evs;
    }

    /**
     * Ids below 10 give 5 and all others 6.
     */
    public final int getItemSlotType(GameItem item) {
        int slotType = 0;
        if (item.getId() < 10) {
            slotType = 5;
        } else if (item.getId() >= 10) {
            slotType = 6;
        }
        return slotType;
    }

    /**
     * Uses the same 5 or 6 rule and reads the stack count under bagBar key 0x1000 | that value, so
     * "4101" or "4102", or 0 when absent.
     */
    public final int countPotions(GameItem potion) {

        int potionLevel = 0;
        int slotType = 0;

        if (potion.getId() < 10) {
            slotType = 5;
            potionLevel = slotType;
        } else if (potion.getId() >= 10) {
            slotType = 6;
            potionLevel = slotType;
        }
        int count = 0;
        GameItem item = (GameItem) bagBar.get((0x1000 | potionLevel) + "");
        if (item == null) {
            return 0;
        }
        count = item.data[2];
        return count;
    }

    /**
     * Merges by name: a matching stack grows by one, capped at 999, whatever the new item's own
     * count. A new stack is refused once bagBar holds more than 10 entries, so at most 11 stacks
     * exist; otherwise the new item's count is incremented, 0 becoming 1, and it is stored under
     * its slot.
     */
    public final boolean addToBackpack(GameItem item) {
        Enumeration keys = bagBar.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            GameItem gameItem = (GameItem) bagBar.get(key);
            if (GameItem.isSameName(gameItem, item)) {
                gameItem.data[2]++;
                if (gameItem.data[2] > 999) {
                    gameItem.data[2] = 999;
                }

                System.out.println("增加一个物品到背包： " + item.getName());
                System.out.println(item.getName() + "的key： " + item.getSlot());

                return true;
            }
        }
        if (bagBar.size() > 10) {
            GameWorld.player.showText(0, "背包已经满了", (byte) 0);

            System.out.println("背包已经满了： " + item.getName());
            System.out.println(item.getName() + "的key： " + item.getSlot());

            return false;
        }

        item.data[2]++;
        bagBar.put(String.valueOf(item.getSlot()), item);

        System.out.println("增加一个物品到背包： " + item.getName());
        System.out.println(item.getName() + "的key： " + item.getSlot());

        return true;
    }

    /**
     * Uses one unit from the stack under key id: each nonzero stat is added to stats, indexes 0
     * and 2 also showing a popup with the amount, then refreshStats runs and an emptied stack is
     * removed. Returns false for a missing or empty stack.
     */
    public final boolean useBagItem(int id) {
        GameItem item = (GameItem) bagBar.get(id + "");
        if (item == null) {
            return false;
        }
        if (item.data[2] > 0) {
            item.data[2]--;
            int[] stat = item.getStats();
            for (int i = 0; i < stat.length; i++) {
                if (stat[i] != 0) {
                    stats[i] += stat[i];
                    String colorStr = null;
                    switch (i) {
                        case 0:
                            colorStr = "生命 + ";
                            break;
                        case 2:
                            colorStr = "魔法 + ";
                            break;
                        default:
                            break;
                    }

                    if (colorStr != null) {
                        showText(0, colorStr + stat[i], (byte) 1);
                    }
                }
            }
            refreshStats();
            if (item.data[2] <= 0) {
                // 移除该物品
                bagBar.remove(id + "");
            }
            return true;
        }
        return false;
    }

    /**
     * Looks the stack up by the item's slot, which must equal its bagBar key.
     */
    public final boolean useItem(GameItem item) {
        return useBagItem(item.getSlot());
    }

    /**
     * Takes count units off the stack and removes it when the result is 0 or below, storing that
     * result first. The log masks the id with 0x0FFF, dropping the 0x1000 kind bit used by
     * countItems keys.
     */
    public final boolean discardItem(int id, int count) {
        GameItem item = (GameItem) bagBar.get(id + "");
        if (item == null) {
            System.out.println("丢弃的物品不存在，id =  " + (id & 0x0FFF));
            return false;
        }
        int tmpNum = item.data[2] - count;
        if (tmpNum > 0) {
            item.data[2] = (short) tmpNum;
        } else {
            item.data[2] = (short) tmpNum;
            bagBar.remove(id + "");
        }
        return true;
    }

    /**
     * Enters state 4 with the dying clip whenever stats[0] is 0 or below, and checkStateChange
     * then skips its hurt reaction.
     */
    public final boolean handleDeath() {
        if (stats[0] <= 0) {
            ignoreSignal(4);
            setAnim(ANIMS[4][0]);
            return true;
        }
        return false;
    }
}
