/*
 * Runs several enemy, hazard and projectile behaviours on one Actor subclass. updateAi picks a
 * handler each frame from ActionScript.classIds[typeIndex]. Most handlers spend one setup frame
 * while flag 1074266112 is set, then run a switch on `state` that mostly advances when
 * input.pressed(4) fires. The scripted enemy (class 100) loads tuning values from getParam once,
 * then each frame runs handleHurt, updateByState and a per-state handler that calls
 * chooseNextAction, which rolls pickAction. The static fields tileX, tileY, paused and
 * spawnCooldown are shared by every instance.
 */
package unnamed;

/**
 * Actor subclass whose behaviour is picked each frame by ActionScript.classIds[typeIndex]; one class
 * serves several enemy kinds (boss, trap, switch, spawner, mover, projectiles), and many fields
 * are only used by one of those kinds.
 */
public final class BossEnemy extends Actor
{
    /**
     * Allows one dodge roll per hurt sequence. rollDodge clears it on its first call, and
     * handleHurtState sets it back to true when input 4 fires.
     */
    private boolean firstRoll = true;
    /**
     * Thresholds that pickAction tests in order against a single roll, loaded from params
     * 16412..16419 in handleSpecial. They only split the range cleanly when they do not decrease.
     * With 20, 40 and 60 for the first three, a roll of 35 fails 20, passes 40 and picks attack
     * variant 1.
     */
    private short choiceChance0;
    private short choiceChance1;
    private short choiceChance2;
    private short choiceChance3;
    private short choiceChance4;
    private short choiceChance5;
    private short choiceChance6;
    private short choiceChance7;
    /**
     * Limit for rollDodge, from param 16421. A roll at or below it starts the dodge.
     */
    private short dodgeChance;
    /**
     * Limit for the roll in handleHurtState that picks state 8 over state 0 at the end of the hurt
     * sequence, from param 16422.
     */
    private short guardChance;
    /**
     * Starts at 40, and handleSpecial overwrites it with param 16424. chooseNextAction uses it as
     * the chance to turn and re-enter state 1 when the target id is not near.
     */
    private short retreatChance = 40;
    /**
     * Wait limits for the timed states. approachLimit is used in state 1, waitLimit in 9,
     * chaseLimit in 2 and patrolLimit in 0, each multiplied by getTickDelta. idleLimit is compared
     * with the raw tickCount in state 8.
     */
    private short approachLimit;
    private short waitLimit;
    private short chaseLimit;
    private short patrolLimit;
    private short idleLimit;
    /**
     * Attack variant 0..2 written by the latest pickAction. setAnimState reads it in state 3 to
     * pick a column of animIndexTable row 3.
     */
    private short chosenVariant;
    /**
     * Id passed to isNear with true before an attack is committed. It is copied from
     * variantAnim0..2 by setNextAnim.
     */
    private short variantAnim;
    private short variantAnim0;
    private short variantAnim1;
    private short variantAnim2;
    /**
     * Ids handed to isNear. targetId gates turning and the approach and back-off choices.
     * closeRangeId sends the actor into state 9 when near.
     */
    private short targetId;
    private short closeRangeId;
    /**
     * Rows are indexed by state, and setAnimState plays [state][0]. Row 3 holds the three attack
     * animations chosen by chosenVariant. Row 4 holds the two-step dying pair, and row 5 the hurt
     * sequence that handleHurtState walks. setAnimState has no case for states 6 and 11, so the
     * empty rows are never indexed there.
     */
    public static final int[][] animIndexTable = new int[][] {{4, 5}, {6}, {7}, {8, 9, 10}, {21, 23}, {0, 1, 2, 18, 20}, new int[0], {14}, {19}, {6}, {-1}, new int[0], {24}, {25}}; 
    /**
     * Static scratch tile coordinates overwritten by updateByState and handleDyingState. Because
     * every instance shares them, they only hold meaning within a single call.
     */
    private static int tileX;
    private static int tileY;
    /**
     * Static, so setting it stops the handlers of every BossEnemy. updateAi then returns false and
     * leaves updatedThisFrame untouched.
     */
    public static boolean paused;
    /**
     * Passed to ignoreSignal in updateSpawner's setup frame. It is 0 unless changed elsewhere.
     */
    private int initialState = 0;

    /**
     * Runs the spawn hooks when type flag 8 is set and zeroes every stat slot. Actor.reset is
     * called last, so the base reset sees the zeroed stats.
     */
    public final void reset()
    {
        // Run the spawn hooks if just spawned
        if (hasTypeFlag(8))
        {
            resetPhysics();
            resetAnimation();

            // Sets bits 0 and 24 of flags after the physics and animation resets.
            flags |= 0x1000001;
        }

        // Reset stats to 0
        for (int i = 0; i < stats.length; i++)
        {
            stats[i] = 0;
        }

        // Default Actor reset
        super.reset();
    }

    /**
     * The base result is discarded, so this override returns false whatever Actor.ignoreSignal
     * decides.
     */
    public final boolean ignoreSignal(int nextState)
    {
        // Do default Actor ignore thingies
        super.ignoreSignal(nextState);

        // Don't use state mode change thing
        return false;
    }

    /**
     * Dispatches to the behaviour selected by the actor's script code.
     */
    public final boolean updateAi()
    {
        // The base update must succeed first. If it fails, no handler runs and updatedThisFrame is
        // not cleared.
        if (!super.updateAi())
        {
            return false;
        }
        
        if (paused)
        {
            return false;
        }

        // The script class id of this actor's type chooses the handler. Ids with no case run
        // nothing, but still clear updatedThisFrame and return true.
        switch (ActionScript.classIds[typeIndex])
        {
            case 5:
                handleWander();
                break;

            case 100:
                handleSpecial();
                break;

            case 101:
                handleExit();
                break;

            case 102:
                updateTrap();
                break;

            case 105:
                handleChase();
                break;

            case 107:
                updateSwitch();
                break;

            case 301:
                updateBossAi();
                break;

            case 801:
                updateMover();
                break;

            case 999:
                updateSpawner();
                break;

            case 2002:
                handleWaitInput();
                break;

            default:
                break;
        }

        // Clear update flag
        updatedThisFrame = false;

        // All done
        return true;
    }

    /**
     * Two-frame toggle: animation 0 advances to 1 when input 4 fires; animation 1 hurts the player
     * on contact and loops back.
     */
    public final void handleWaitInput()
    {
        if (currentAnim == 0)
        {
            if (input.pressed(4))
            {
                setAnim(1);
                return;
            }
        }
        else if (currentAnim == 1)
        {
            // Damage comes from param 16399. The player's animation is reset to 0 only when canAct
            // holds and applyDamage reports true.
            if (touches(GameWorld.player) && canAct() && GameWorld.player.applyDamage(getParam(16399)))
            {
                GameWorld.player.setAnim(0);
            }

            if (input.pressed(4))
            {
                setAnim(1);
            }
        }
    }

    /**
     * Draws one roll and returns at the first threshold the roll does not exceed. The result is 3
     * for an attack variant, or 1, 2, 9, 0 or 6 for the other actions. A roll above every
     * threshold gives -1, which chooseNextAction's default ignores. With thresholds 10, 20, 30 and
     * a roll of 25, the first two fail and the third picks variant 2.
     */
    private int pickAction()
    {
        int roll = MathUtil.randRange(0, 100);
        // The three attack variants also set variantAnim, which chooseNextAction uses as the
        // range-check id before committing to state 3.
        if (isAtMost(roll, choiceChance0)) { chosenVariant = 0; setNextAnim(chosenVariant); return 3; }
        if (isAtMost(roll, choiceChance1)) { chosenVariant = 1; setNextAnim(chosenVariant); return 3; }
        if (isAtMost(roll, choiceChance2)) { chosenVariant = 2; setNextAnim(chosenVariant); return 3; }
        if (isAtMost(roll, choiceChance3)) return 1;
        if (isAtMost(roll, choiceChance4)) return 2;
        if (isAtMost(roll, choiceChance5)) return 9;
        if (isAtMost(roll, choiceChance6)) return 0;
        if (isAtMost(roll, choiceChance7)) return 6;
        return -1;
    }

    /**
     * nextState is only handed to Actor.ignoreSignal; the animation picked below follows the
     * resulting state, so callers must pass the state they want. Always returns true.
     */
    public final boolean setAnimState(int nextState, boolean active)
    {
        // Call default method
        super.ignoreSignal(nextState);

        // When active is false, only the signal is sent. States 5, 6 and 11 have no case, so
        // entering them changes no animation here.
        if (active)
        {
            switch (state)
            {
                case 0:
                    setAnim(animIndexTable[0][0]);
                    break;

                case 1:
                    setAnim(animIndexTable[1][0]);
                    break;

                case 2:
                    setAnim(animIndexTable[2][0]);
                    break;

                case 3:
                    // Uses the variant from the most recent pickAction, which may be the second
                    // roll made in chooseNextAction's case 3.
                    playAttackAnim(chosenVariant);
                    break;

                case 4:
                    setAnim(animIndexTable[4][0]);
                    break;

                case 7:
                    setAnim(animIndexTable[7][0]);
                    break;

                case 8:
                    setAnim(animIndexTable[8][0]);
                    break;

                case 9:
                    setAnim(animIndexTable[9][0]);
                    // Reverse direction
                    this.velX = -this.velX;
                    break;

                case 10:
                    setAnim(animIndexTable[10][0]);
                    break;

                case 12:
                    setAnim(animIndexTable[12][0]);
                    break;

                case 13:
                    setAnim(animIndexTable[13][0]);
                    break;

                default:
                    break;
            }

        }
        return true;

    }

    private boolean isAtMost(int roll, int limit)
    {
        // Inclusive comparison, so a roll equal to the limit passes.
        return roll <= limit;
    }

    /**
     * Draws its own roll each call, so its result is independent of any pickAction roll made in
     * the same frame. The comparison is inclusive, as in isAtMost.
     */
    private boolean rollChance(int limit) 
    {
        int roll = MathUtil.randRange(0, 100);
        return roll <= limit;
    }


    /**
     * Values other than 0..2 leave variantAnim unchanged.
     */
    private void setNextAnim(int chosen)
    {
        if (chosen == 0)
        {
            variantAnim = variantAnim0;
        }
        else if (chosen == 1)
        {
            variantAnim = variantAnim1;
        }
        else if (chosen == 2)
        {
            variantAnim = variantAnim2;
        }
    }

    /**
     * Only the first call after firstRoll is reset can succeed. Later calls return false until
     * handleHurtState sets firstRoll again.
     */
    private boolean rollDodge()
    {
        if (firstRoll)
        {
            firstRoll = false;

            // 0-to-100 roll
            int roll = MathUtil.randRange(0, 100);

            // Check against the dodge chance
            if (roll <= dodgeChance)
            {
                // Set next action
                stunTimer = 10;
                return true;
            }
        }

        return false;
    }

    /**
     * Values other than 0..2 leave the animation unchanged.
     */
    private void playAttackAnim(int chosen)
    {
        if (chosen == 0)
        {
            setAnim(animIndexTable[3][0]);
        }
        else if (chosen == 1)
        {
            setAnim(animIndexTable[3][1]);
        }
        else if (chosen == 2)
        {
            setAnim(animIndexTable[3][2]);
        }
    }

    private boolean canStep()
    {
        // Get tile position
        int tx = (posX >> 8) / 16;
        // Converts 8.8 fixed point to pixels, then to 16-pixel tiles. For example, posX 8192 is 32
        // pixels and tile 2.
        int ty = (posY >> 8) / 16;

        // Check for wall hit or a passable tile
        int tile = TileRenderer.map.tileAt(tx, ty);
        // Reads as wallHit || (!waterTile && !solid). A wall hit always allows the step; otherwise
        // the actor must be out of water and on a tile that is not solid.
        if (wallHit || !waterTile && !Actor.isSolid(tile))
        {
            return true;
        }

        return false;
    }

    /**
     * True when the ceiling was hit or no pit is ahead, letting handleBackOff leave its wait early.
     */
    private boolean canEndBackOff()
    {
        // Either condition alone is enough, so a ceiling hit ends the back-off even when a pit is
        // ahead.
        if (ceilingHit || !pitAhead)
        {
            return true;
        }

        return false;
    }

    /**
     * Acts only while flag 1074790400 is set and clears it at the end, so each hit is handled
     * once. The order of checks is zero or less health, then a queued hit, then the plain hurt
     * signal 5.
     */
    private void handleHurt()
    {
        // Check for flag
        if (hasFlag(1074790400))
        {
            // Check for no health left
            if (stats[0] <= 0)
            {
                setAnimState(4, true);
                // stunTimer 4 is set after entering the dying state.
                stunTimer = 4;
            }
            // Check for queued hit
            else if (hitQueued)
            {
                hitQueued = false;
                
                setAnimState(7, true);
            }
            else
            {
                ignoreSignal(5);
            }

            clearFlag(1074790400);
            // Input states 4 and 8 are cleared so a press from before the hit does not advance the
            // new state at once.
            input.clearState(4);
            input.clearState(8);

            if (!facesTarget(GameWorld.player))
            {
                faceTarget();
            }
        }
    }

    private void chooseNextAction()
    {
        // While row 12's animation plays, state is set to 12 directly with no roll and no
        // animation change.
        if (currentAnim == animIndexTable[12][0])
        {
            state = 12;
            return;
        }

        // A single pickAction result picks the branch. A result of -1, or a value with no case,
        // changes nothing in this call.
        switch (pickAction())
        {
            case 0:
                // The actor turns only when the target id reports near and it is not already
                // facing the player.
                if (!facesTarget(GameWorld.player) && isNear(targetId, false))
                {
                    faceTarget();
                }
                setAnimState(0, true);
                break;

            case 1:
                if (!facesTarget(GameWorld.player) && isNear(targetId, false))
                {
                    faceTarget();
                }

                // Near closeRangeId overrides the rolled action with state 9. setAnimState
                // reverses velX for that state.
                if (isNear(closeRangeId, false))
                {
                    setAnimState(9, true);
                }
                else
                {
                    setAnimState(1, true);
                }
                break;

            case 2:
                if (!facesTarget(GameWorld.player) && isNear(targetId, false))
                {
                    faceTarget();
                }

                // Tried in order: close range gives back-off 9, near target gives approach 2,
                // otherwise a retreatChance roll turns and re-enters state 1. When every test
                // fails, nothing changes.
                if (isNear(closeRangeId, false))
                {
                    setAnimState(9, true);
                }
                else if (isNear(targetId, false))
                {
                    setAnimState(2, true);
                }
                else if (rollChance(retreatChance))
                {
                    faceTarget();
                    setAnimState(1, true);
                }
                break;

            case 3:
                // A second pickAction roll must also come out as an attack, so the attack is rarer
                // than choiceChance0..2 alone suggest. That second roll also replaces
                // chosenVariant and variantAnim.
                if (isNear(variantAnim, true) && pickAction() == 3)
                {
                    setAnimState(3, true);
                }
                break;

            // State 6 has no animation case in setAnimState and no handler in updateByState.
            case 6:
                setAnimState(6, true);
                break;

            case 9:
                // When the target is not near, a back-off roll falls back to the same
                // retreatChance turn used by case 2.
                if (isNear(targetId, false))
                {
                    setAnimState(9, true);
                }
                else if (rollChance(retreatChance))
                {
                    faceTarget();
                    setAnimState(1, true);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Dying (state 4) is forced when the actor's bottom edge nears the top or bottom map row or
     * stands on tile 13; the state != 4 tests keep it from restarting every frame.
     */
    private void updateByState()
    {
        // Box 1 goes into the shared boundsA. Index 3 is compared with the map's pixel height and
        // with 1.
        getBox(1, Actor.boundsA);

        // Check for leaving the map vertically
        if ((Actor.boundsA[3] >= TileRenderer.map.pixelHeight - 1 || Actor.boundsA[3] < 1) && state != 4)
        {
            setAnimState(4, true);
        }

        // Uses the actor's position, not the box, to find the tile tested against 13.
        tileX = (posX >> 8) / 16;
        tileY = (posY >> 8) / 16;

        // tileY is checked against Level.heightInTiles before tileAt; tileX has no range check here.
        if (tileY < Level.heightInTiles && TileRenderer.map.tileAt(tileX, tileY) == 13 && state != 4) 
        {
            setAnimState(4, true);
        }

        // States 6 and 10 fall to the default and run no handler this frame.
        switch (state) 
        {
            case 0:
                handleWait();
                return;

            case 1:
                handleAlert();
                return;

            case 2:
                handleApproach();
                return;

            case 3:
                handleAttackState();
                return;

            case 4:
                handleDyingState();
                return;

            case 5:
                handleHurtState();
                return;

            case 7:
                handleKnockDown();
                return;

            case 8:
                handleRetreat();
                return;

            case 9:
                handleBackOff();
                return;

            case 11:
                handleWarn();
                return;

            case 12:
                handleEnrage();
                return;

            case 13:
                handleExitState();
                break;

            default:
                break;
        }

    }

    private void handleExitState()
    {
        // Input 4 clears the target and returns to state 0.
        if (input != null && input.pressed(4))
        {
            resetTarget();

            setAnimState(0, true);
        }
    }

    private void handleEnrage()
    {
        // The return to state 0 and the overlap test below are independent, so both can run in one
        // frame.
        if (input.pressed(-2147483646))
        {
            setAnimState(0, true);
        }

        if (input != null && input.pressed(4))
        {
            // Update player box
            GameWorld.player.getBox(1, Actor.boundsA);

            // Copy sprite bounds
            Actor.getRegion(actorId, Actor.tempBoxB);

            // Check for overlap
            if (currentAnim == 24 && MathUtil.intersects(Actor.boundsA, Actor.tempBoxB))
            {
                setAnimState(13, true);
            }
        }
    }

    private void handleDyingState()
    {
        tileX = (posX >> 8) / 16;
        // Tests the tile one pixel below the position, then the tile beneath it.
        tileY = (((posY >> 8) + 1) / 16);

        // Fall while there is nothing below
        if (tileY < Level.heightInTiles 
                && TileRenderer.map.tileAt(tileX, tileY) == 0 
                && TileRenderer.map.tileAt(tileX, tileY + 1) == 0) 
        {
            // Falls with half of accY added to velY each frame. For example, accY 100 adds 50 per
            // frame until a nonzero tile is found.
            this.velY += this.accY >> 1;
            this.posY += this.velY;
        }

        if (input != null && input.pressed(4))
        {
            // Row 4 is {21, 23}. Input 4 on animation 21 moves to 23, sets flag 1075838976 and
            // counts the reward. Input 4 on any other animation deactivates the actor.
            if (currentAnim == animIndexTable[4][0])
            {
                setAnim(animIndexTable[4][1]);
                setFlag(1075838976);
                
                if (this.rewardId > 0)
                {
                    // rewardId indexes Sound.counts directly, so a positive id must be below that
                    // array's length.
                    Sound.counts[this.rewardId]++;
                }
                
                // A positive parameter stops the game loop and returns at once.
                if (getParam(16437) > 0)
                {
                    GameWorld.running = false;
                    return;
                }
            }
            else
            {
                setActive(false);
            }
        }
    }

    private void handleWait()
    {
        // tickCount grows by getTickDelta, and the limit is multiplied by the same delta. With a
        // fixed delta the limit therefore counts frames: patrolLimit 30 with delta 2 is reached
        // after 30 frames at 60.
        this.tickCount += getTickDelta();

        if (!facesTarget(GameWorld.player) && isNear(this.targetId, false)) 
        {
            faceTarget();
        }

        if (this.tickCount >= this.patrolLimit * getTickDelta()) 
        {
            chooseNextAction();
        }
    }

    private void handleAlert() 
    {
        this.tickCount += getTickDelta();

        // Turning toward the player happens only when canStep allows it.
        if (canStep()) 
        {
            faceTarget();
        }

        // Wait to do next action
        if (this.tickCount >= this.approachLimit * getTickDelta()) 
        {
            chooseNextAction();
        }
    }

    private void handleApproach() 
    {
        this.tickCount += getTickDelta();

        // Same wait-and-turn pattern as handleAlert, but limited by chaseLimit.
        if (canStep()) 
        {
            faceTarget();
        }

        // Wait to do next action
        if (this.tickCount >= this.chaseLimit * getTickDelta()) 
        {
            chooseNextAction();
        }
    }

    /**
     * Leaves early as soon as canEndBackOff holds, without waiting for waitLimit.
     */
    private void handleBackOff() 
    {
        this.tickCount += getTickDelta();

        // Move on once the wait is over or the back-off can end
        if (this.tickCount >= this.waitLimit * getTickDelta() || canEndBackOff()) 
        {
            // Choose next action
            chooseNextAction();
        }
    }

    private void handleAttackState() 
    {
        // The next action is chosen first, but the spawn check below still runs in the same frame.
        if (input.pressed(4)) 
        {
            chooseNextAction();
        }

        int lowerTile = getMapTile();

        // Spawning needs param 16438 to be non-negative and getMapTile to give 11. Any other tile
        // clears the target instead.
        if (getParam(16438) >= 0 && lowerTile == 11) 
        {
            if (canAct()) 
            {
                getBox(2, Actor.boundsA);
                // Spawn the actor
                Actor proj = Actor.spawn(getParam(16438), Actor.boundsA[0] << 8, Actor.boundsA[1] << 8, this.getTeam() == -1);

                // Check spawn
                if (proj != null) 
                {
                    // The projectile takes every stat slot, including damage in slot 4, and then
                    // has slots 6 and 0 zeroed. Its stats array must be at least as long as this
                    // one.
                    System.arraycopy(stats, 0, proj.stats, 0, stats.length);

                    proj.stats[6] = 0;
                    proj.stats[0] = 0;
                }
            }
        } 
        else 
        {
            resetTarget();
        }

    }

    private void handleHurtState()
    {
        // Try a dodge while in the first guard frames
        if ((currentAnim == animIndexTable[5][0] || currentAnim == animIndexTable[5][1]) && rollDodge()) 
        {
            setAnimState(3, true);
        }
        else
        {
            if (input.pressed(4))
            {
                // Reset first roll
                firstRoll = true;

                // On input 4 the hurt sequence runs 2 to 20 to 18. From 0 or 1 it returns to state
                // 0, and from 18 a guardChance roll picks state 8 over state 0.
                if (currentAnim == animIndexTable[5][0] || currentAnim == animIndexTable[5][1])
                {
                    setAnimState(0, true);
                    // Clears input state 8 only on the early return to state 0.
                    input.clearState(8);
                    return;
                }
                else if (currentAnim == animIndexTable[5][2])
                {
                    setAnim(animIndexTable[5][4]);
                }
                else if (currentAnim == animIndexTable[5][4])
                {
                    setAnim(animIndexTable[5][3]);
                }
                else if (currentAnim == animIndexTable[5][3])
                {
                    // Roll for guard
                    if (rollChance(guardChance))
                    {
                        setAnimState(8, true);
                    }
                    else
                    {
                        setAnimState(0, true);
                    }
                }
            }
        }
    }

    private void handleRetreat() 
    {
        // Finish on idle end
        tickCount++;
        if (tickCount >= idleLimit) 
        {
            // Choose next action
            chooseNextAction();
        }
    }

    private void handleKnockDown() 
    {
        // Choose next action
        if (input.pressed(4)) 
        {
            chooseNextAction();
        }
    }

    private void handleWarn() 
    {
        // getRegion's return value is used directly as the box tested against Camera.bounds. The
        // actor deactivates once the two stop overlapping.
        boolean onscreen = MathUtil.intersects(Camera.bounds, Actor.getRegion(actorId, Actor.boundsA));
        if (!onscreen) 
        {
            setActive(false);
        }
    }

    /**
     * Short-lived chaser with fixed 300 health; deactivates on negative health, on fatal damage or
     * when outOfView(80, 80) is true.
     */
    public final void handleChase()
    {
        // Check for start
        if (hasFlag(1074266112))
        {
            // The setup frame sets health, damage from param 16399, state 0 and animation 0, then
            // returns. No damage or view checks run on the spawn frame.
            clearFlag(1074266112);

            // Apply custom stats
            stats[1] = stats[0] = 300;
            stats[4] = getParam(16399);

            ignoreSignal(0);

            setAnim(0);
            return;
        }

        // Only from state 0 does input 4 start the run. It switches to state 1 and keeps the
        // speed's size while pointing velX at the player, so velX 300 with the player to the left
        // becomes -300.
        if (state == 0 && input.pressed(4))
        {
            ignoreSignal(1);

            setAnim(1);

            // Head towards the player
            if (posX > GameWorld.player.posX)
            {
                this.velX = -Math.abs(this.velX);
            }
            else
            {
                this.velX = Math.abs(this.velX);
            }
        }
        
        // Check for no health
        if (this.stats[0] < 0)
        {
            setActive(false);
        }
        
        // Update lifetime
        updateTimers();

        // Apply damage to target
        if (hits(GameWorld.player) && canAct())
        {
            GameWorld.player.applyDamage(stats[4]);
        }

        // Check for attacked
        if (hasFlag(1074790400))
        {
            // The damage taken equals the player's stats[4].
            applyDamage(GameWorld.player.stats[4]);

            // Check for no health
            if (this.stats[0] <= 0)
            {
                setActive(false);
            }

            clearFlag(1074790400);
        }

        if (outOfView(80, 80))
        {
            setActive(false);
        }
    }

    /**
     * One-hit projectile: on player contact it damages, maybe leaves an effect, then deactivates;
     * it also deactivates on a wall hit or when outOfView(40, 40) is true.
     */
    public final void handleWander()
    {
        // Check for start
        if (hasFlag(1074266112))
        {
            // The setup frame only clears the flag and returns.
            clearFlag(1074266112);
            return;
        }

        // Animation 1 only waits for input 4 and then deactivates, skipping the timer, contact and
        // view checks.
        if (currentAnim == 1)
        {
            if (input.pressed(4))
            {
                setActive(false);
            }
            return;
        }

        updateTimers();

        // Hit the player and leave an effect behind
        if (hits(GameWorld.player))
        {
            Actor effect = null;
            if (getParam(16400) >= 0)
            {
                // Uses the player's 16400 parameter as the effect id while the guard checks this
                // actor's own. The position is the centre of Actor.boundsA: (a + b) << 7 halves the
                // sum and converts to 8.8. For example a 10..30 span gives 40 << 7 = 5120, pixel
                // 20.
                effect = Actor.spawn(GameWorld.player.getParam(16400), Actor.boundsA[0] + Actor.boundsA[2] << 7, Actor.boundsA[3] + Actor.boundsA[1] << 7, this.getTeam() == -1);
            }

            // The effect gets animation 20 and lifetime 100 only when the damage lands. Otherwise
            // it stays as spawned.
            if (GameWorld.player.applyDamage(stats[4]) && effect != null)
            {
                effect.setAnim(20);
                effect.lifetime = 100;
            }

            // Deactivating does not return, so the wall and view checks below still run this
            // frame.
            setActive(false);
        }

        if (wallHit)
        {
            setActive(false);
        }

        if (outOfView(40, 40))
        {
            setActive(false);
        }
    }

    public final void handleSpecial()
    {
        // Check for start
        if (hasFlag(1074266112))
        {
            // Setup order matters: initialize runs first, then the type and stat values, then
            // every tuning value. A first action is chosen before any hit handling.
            clearFlag(1074266112);

            initialize();

            // Apply custom health
            short type = getParam(16410);
            this.stats[40] = getParam(16411);
            applyType(type);
            this.stats[35] = getParam(16404);
            setStatsForType(type);

            // Get properties
            this.choiceChance0 = getParam(16412);
            this.choiceChance1 = getParam(16413);
            this.choiceChance2 = getParam(16414);
            this.choiceChance3 = getParam(16415);
            this.choiceChance4 = getParam(16416);
            this.choiceChance5 = getParam(16417);
            this.choiceChance6 = getParam(16418);
            this.choiceChance7 = getParam(16419);
            // specialParam comes from param 16420, and the others are read in param order.
            // retreatChance replaces its default of 40 here.
            this.specialParam = getParam(16420);
            this.dodgeChance = getParam(16421);
            this.guardChance = getParam(16422);
            this.retreatChance = getParam(16424);
            this.approachLimit = getParam(16426);
            this.waitLimit = getParam(16427);
            this.chaseLimit = getParam(16428);
            this.patrolLimit = getParam(16429);
            this.targetId = getParam(16430);
            this.variantAnim0 = getParam(16431);
            this.variantAnim1 = getParam(16432);
            this.variantAnim2 = getParam(16433);
            this.closeRangeId = getParam(16434);
            // rewardId is later used by handleDyingState to bump Sound.counts.
            this.spawnIds[0] = getParam(16436);
            this.rewardId = getParam(16435);

            // Handle next action
            chooseNextAction();

            // Show boss health
            if (lastResult == -1)
            {
                Hud.showBossHealth(stats[1]);
            }

            // All done
            return;
        }

        // Handle result
        handleHurt();

        // Check for boss state
        if (lastResult == -1)
        {
            Hud.updateBossHealth(stats[0]);
        }

        // Update state
        updateByState();

        // Timers do not advance while flag -2147483520 is set.
        if (!hasFlag(-2147483520))
        {
            updateTimers();
        }
    }

    /**
     * Flying helper that hovers beside the player and shoots. Animation 6 makes it a plain
     * straight shot that deactivates on contact or when outOfView(10, 10) is true.
     */
    public final void handleExit()
    {
        // Row 12's animation forces state 12 and animation 3 at once and skips everything else
        // this frame.
        if (currentAnim == BossEnemy.animIndexTable[12][0])
        {
            state = 12;
            setAnim(3);
            return;
        }

        // Flying shot
        if (currentAnim == 6)
        {
            if (hasFlag(1074266112))
            {
                clearFlag(1074266112);
                return;
            }

            // The shot adds acceleration into velocity, then velocity into position. It never
            // reaches the setup or state logic below.
            velX += accX;
            velY += accY;
            posX += velX;
            posY += velY;

            if (hits(GameWorld.player))
            {
                if (GameWorld.player.applyDamage(stats[4]))
                {
                    GameWorld.player.setAnim(0);
                }
                setActive(false);
            }

            if (outOfView(10, 10))
            {
                setActive(false);
            }
            return;
        }

        // Check for start
        if (hasFlag(1074266112))
        {
            // setStatsForType supplies damage and stats[5], and health is then forced to 10 for
            // both current and max. ignoreTerrain lets the helper fly freely.
            short type = getParam(16410);
            applyType(type);
            stats[35] = getParam(16404);
            setStatsForType(type);
            clearFlag(1074266112);
            ignoreSignal(0);
            randomizeOffset();
            stats[1] = stats[0] = 10;
            ignoreTerrain = true;
            return;
        }

        if (hasFlag(1074790400))
        {
            // A hit with no health left goes to state 4 with animation 5. Any other hit goes to
            // state 5, which waits for input 4 below.
            if (stats[0] <= 0)
            {
                ignoreSignal(4);
                setAnim(5);
            }
            else
            {
                ignoreSignal(5);
            }
            clearFlag(1074790400);
        }

        // Aim for a point beside the player
        Actor target = GameWorld.player;
        target.getBox(1, Actor.boundsA);
        // The player's box 1 centre and bottom are taken in 8.8. The goal lies offsets[2] pixels
        // to the side of the player this actor is on, and two-thirds of offsets[3] above the
        // bottom. Offsets 70 and 110 give 70 pixels sideways and 110*2/3 = 73 pixels up.
        int centerX = (Actor.boundsA[0] + Actor.boundsA[2]) / 2 << 8;
        int centerY = (Actor.boundsA[1] + Actor.boundsA[3]) / 2 << 8;
        int bottom = Actor.boundsA[3] << 8;
        int goalX = centerX + ((posX <= centerX ? -offsets[2] : offsets[2]) << 8);
        int goalY = bottom - (offsets[3] * 2 / 3 << 8);

        setFlag(-2147483392);

        // The helper looks at the player only while its own health is positive.
        if (stats[0] > 0)
        {
            lookAt(target);
        }

        // tickCount is never reset in this method, so the 20- and 15-tick tests below hold from
        // then on.
        tickCount++;

        // Skips state handling and movement while outOfView(80, 80) holds, but still counts ticks.
        if (outOfView(80, 80))
        {
            return;
        }

        switch (state)
        {
            case 0:
                // The helper moves while the goal is farther than one frame's travel plus one
                // pixel, which is 256 in 8.8. Direction is rebuilt each frame from angleTo at
                // speed factor 4.
                if (MathUtil.distance(goalX - posX, goalY - posY) > MathUtil.distance(velX, velY) + 256)
                {
                    // When the player's posY is greater and its velY is negative, the helper stops
                    // completely for this frame.
                    if (target.posY > posY && target.velY < 0)
                    {
                        accX = 0;
                        velX = 0;
                        accY = 0;
                        velY = 0;
                        break;
                    }

                    int angle = MathUtil.angleTo(goalX - posX, goalY - posY);
                    velX = MathUtil.cos(4, angle) << 8;
                    velY = MathUtil.sin(4, angle) << 8;
                    break;
                }

                // At the goal, with a living player and at least 20 ticks counted, the helper
                // halts and moves to state 9.
                if (target.stats[0] > 0 && tickCount >= 20)
                {
                    ignoreSignal(9);
                    velY = 0;
                    velX = 0;
                    accY = 0;
                    accX = 0;
                }
                break;

            case 3:
                // A shot fires on every frame of state 3 where box 2 has nonzero width and height.
                // It is aimed from box 2's corner at the player's centre. Horizontal and vertical
                // speeds use different factors, 17 for cos and 27 for sin.
                getBox(2, Actor.boundsA);
                if (Actor.boundsA[0] != Actor.boundsA[2] && Actor.boundsA[1] != Actor.boundsA[3])
                {
                    int angle = MathUtil.angleTo(centerX - (Actor.boundsA[0] << 8), centerY - (Actor.boundsA[1] << 8));
                    Actor shot = Actor.spawn(getParam(16438), Actor.boundsA[0] << 8, Actor.boundsA[1] << 8, this.getTeam() == -1);
                    if (shot != null)
                    {
                        shot.velX = MathUtil.cos(17, angle) << 8;
                        shot.velY = MathUtil.sin(27, angle) << 8;
                        // Like the ground attack, the shot takes this actor's stats with slots 0
                        // and 6 zeroed. It also passes through terrain and uses hitMode 1.
                        System.arraycopy(stats, 0, shot.stats, 0, stats.length);
                        shot.stats[6] = 0;
                        shot.stats[0] = 0;
                        shot.ignoreTerrain = true;
                        shot.hitMode = 1;
                    }
                }

                // Input 4 ends the volley, returns to state 0 with animation 3 and picks fresh
                // offsets for the next approach.
                if (input.pressed(4))
                {
                    ignoreSignal(0);
                    setAnim(3);
                    randomizeOffset();
                }
                break;

            case 4:
                // Deactivation comes on the frame after input 4 sets flag 1075838976, or at once
                // if the helper leaves view.
                if (hasFlag(1075838976))
                {
                    setActive(false);
                    return;
                }

                if (input.pressed(4))
                {
                    setFlag(1075838976);
                    return;
                }

                if (outOfView(10, 10))
                {
                    setActive(false);
                    return;
                }
                break;

            case 5:
                if (input.pressed(4))
                {
                    ignoreSignal(0);
                    setAnim(3);
                }
                break;

            case 9:
                // With tickCount already past 20 from state 0, this usually switches to attack
                // state 3 with animation 4 on the first frame.
                if (tickCount >= 15)
                {
                    ignoreSignal(3);
                    setAnim(4);
                }
                break;

            default:
                break;
        }

        // Every path that breaks out of the switch reaches this step. The return paths skip it.
        velX += accX;
        velY += accY;
        posX += velX;
        posY += velY;
    }

    public final void randomizeOffset()
    {
        // If randRange includes both ends, the horizontal offset lies in 50..90 and the vertical
        // one in 90..130.
        offsets[2] = 70 + MathUtil.randRange(-20, 20);
        offsets[3] = 110 + MathUtil.randRange(-20, 20);
    }

    public final void resolveCollisions()
    {
        // Walks the active actor list. For each other actor with type flag 32, pushSpeed is added
        // to velX as a trial and removed again unless the two touch. Each touching actor keeps one
        // push, so pushSpeed 64 with two touching actors leaves velX 128 higher.
        for (int i = GameWorld.activeHead; i != -1; i = GameWorld.nextActor[i])
        {
            Actor other;
            if ((other = GameWorld.actors[i]) != this && other.hasTypeFlag(32))
            {
                if (pushSpeed != 0)
                {
                    velX += pushSpeed;
                }

                if (other != this && touches(other))
                {
                    onCollide();
                }
                else if (pushSpeed != 0)
                {
                    velX -= pushSpeed;
                }
            }
        }
    }

    public final void updateSpawner()
    {
        // Check for start
        if (hasFlag(1074266112))
        {
            // Setup sets damage 100, state initialState and animation 0.
            clearFlag(1074266112);

            // Set stats
            stats[4] = 100;

            ignoreSignal(initialState);

            // Set animation
            setAnim(0);
            
            // Check for player
            if (GameWorld.player != null)
            {
                // Fills the shared Actor.boundsA with the player box, but nothing below reads it.
                GameWorld.player.getBox(1, Actor.boundsA);
            }
        }
        
        // Check for player in range
        if (GameWorld.player != null && touches(GameWorld.player) && GameWorld.player.applyDamage(stats[4]))
        {
            GameWorld.player.setAnim(0);
        }
        
        if (input.pressed(4))
        {
            // Clear active
            setActive(false);
        }
    }

    public final void updateTrap()
    {
        // Unlike handleWaitInput, input 4 in animation 1 returns to animation 0 here, so the
        // animation cycles 0, 1, 0.
        if (currentAnim == 0)
        {
            if (input.pressed(4))
            {
                setAnim(1);
                return;
            }
        }
        else if (currentAnim == 1)
        {
            if (touches(GameWorld.player) && canAct() && GameWorld.player.applyDamage(getParam(16399)))
            {
                GameWorld.player.setAnim(0);
            }

            if (input.pressed(4))
            {
                setAnim(0);
            }
        }
    }

    public final void updateBossAi()
    {
        // Check for just spawning
        if (hasFlag(1074266112))
        {
            clearFlag(1074266112);

            // Get parameters
            setStatsForType(getParam(16410));
            // Health is fixed at 4000 after setStatsForType, so the type only decides damage and
            // stats[5].
            stats[1] = 4000;
            this.stats[0] = 4000;
            this.strikeShotId = getParam(16438);
            this.bonusProjectileId = getParam(16436);
            this.targetId = getParam(16430);

            // Set animation
            ignoreSignal(0);
            setAnim(idleIndex);
            
            // Show boss health
            Hud.showBossHealth(stats[1]);

            this.moveCount = 0;
            this.phase = 1;
            this.burstCount = 0;
            // Starts at -1 so the first increment in state 12 gives 0.
            this.attemptCount = -1;
            this.blocked = false;
            this.reached85 = false;
            this.reached65 = false;
            this.reached45 = false;
            this.reached25 = false;
            return;
        }
        
        // Update lifetime
        updateTimers();
        
        // Keep inside the camera limits
        if (Camera.boundsEnabled && !hasFlag(-2147483520))
        {
            // Keeps the boss inside Camera.limits unless flag -2147483520 is set.
            clampTo(Camera.limits);
        }
        
        // Show boss health
        Hud.updateBossHealth(stats[0]);
        
        // Check for attacked
        if (hasFlag(1074790400))
        {
            // Check for death
            if (this.stats[0] <= 0)
            {
                ignoreSignal(7);
                setAnim(deathIndex);
            }
            else if (MathUtil.randRange(0, 100) > 50)
            {
                ignoreSignal(10);
                setAnim(alertIndex);
            }
            else 
            {
                ignoreSignal(5);
                setAnim(hurtIndex);
            }
            
            clearFlag(1074790400);
        }
        
        // Each health band fires warn state 11 once, and only on a frame where input 4 fires
        // inside the band. It sets phase 2, which pauses these checks until state 13 restores
        // phase 1. With max health 4000 the bands are 2601..3400, 1801..2600, 1001..1800 and
        // 201..1000. A band passed over without such a frame never fires.
        if (this.phase == 1)
        {
            if (this.stats[0] <= (85 * this.stats[1] / 100) && this.stats[0] > (65 * this.stats[1] / 100)) 
            {
                if (input.pressed(4) && !this.reached85) 
                {
                    this.reached85 = true;
                    ignoreSignal(11);
                    setAnim(warnIndex);
                    this.phase = 2;
                }
            }
            else if (this.stats[0] <= (65 * this.stats[1] / 100) && this.stats[0] > (45 * this.stats[1] / 100)) 
            {
                if (input.pressed(4) && !this.reached65) 
                {
                    this.reached65 = true;
                    ignoreSignal(11);
                    setAnim(warnIndex);
                    this.phase = 2;
                }
            }
            else if (this.stats[0] <= (45 * this.stats[1] / 100) && this.stats[0] > (25 * this.stats[1] / 100)) 
            {
                if (input.pressed(4) && !this.reached45) 
                {
                    this.reached45 = true;
                    ignoreSignal(11);
                    setAnim(warnIndex);
                    this.phase = 2;
                }
            }
            else if (this.stats[0] <= (25 * this.stats[1] / 100) && this.stats[0] > (5 * this.stats[1] / 100)) 
            {
                if (input.pressed(4) && !this.reached25) 
                {
                    this.reached25 = true;
                    ignoreSignal(11);
                    setAnim(warnIndex);
                    this.phase = 2;
                }
            }
        }
        
        // State machine
        switch (state)
        {
            case 0:
                if (!facesTarget(GameWorld.player))
                {
                    faceTarget();
                }
                // State 0 lasts one frame: it faces the player and moves straight to state 1 with
                // the walk animation.
                ignoreSignal(1);
                setAnim(walkIndex);
                break;
                
            case 1:
            {
                if (!facesTarget(GameWorld.player))
                {
                    faceTarget();
                }   
                // Three frames roll for an action, then the fourth resets the counter and returns
                // before rolling, ending the frame early.
                if (moveCount > 2)
                {
                    moveCount = 0;
                    return;
                }
                
                moveCount++;
                int num = MathUtil.randRange(0, 100);
                Actor target = GameWorld.player;
                // The roll picks a band. Below 30, the player must be within 7680 (30 pixels); an
                // attackRoll above 80 then gives state 8, and anything else gives chase state 2.
                // From 30 to 59, the player must be 23040 (90 pixels) or farther for state 8. From
                // 60 to 89, a distance of 30 to 90 pixels gives ranged state 4. Higher rolls do
                // nothing.
                if (num >= 0 && num < 30)
                {
                    if (Math.abs(posX - target.posX) < 7680)
                    {
                        int attackRoll = MathUtil.randRange(0, 100);
                        if (attackRoll > 80)
                        {
                            ignoreSignal(8);
                            setAnim(attackIndex);
                        }
                        else
                        {
                            ignoreSignal(2);
                            setAnim(chaseIndex);
                        }
                    }
                }
                else if (num >= 30 && num < 60)
                {
                    if (Math.abs(posX - target.posX) >= 23040)
                    {
                        ignoreSignal(8);
                        setAnim(attackIndex);
                    }
                }
                else if (num >= 60 && num < 90)
                {
                    if (Math.abs(posX - target.posX) < 23040 && Math.abs(posX - target.posX) >= 7680)
                    {
                        ignoreSignal(4);
                        setAnim(rangedIndex);
                    }
                }
                break;
            }

            case 2:
                resetTarget();
                if (input.pressed(4))
                {
                    // Reset to wait
                    ignoreSignal(0);
                    setAnim(idleIndex);
                }
                break;

            case 3:
                // A strike shot spawns on every canAct frame. It gets 1 health and this boss's
                // damage.
                if (strikeShotId >= 0 && canAct())
                {
                    getBox(2, Actor.boundsA);
                    Actor shot = Actor.spawn(strikeShotId, Actor.boundsA[0] << 8, Actor.boundsA[1] << 8, this.getTeam() == -1);
                    if (shot != null)
                    {
                        shot.stats[0] = 1;
                        shot.stats[4] = stats[4];
                    }
                }

                if (input.pressed(4))
                {
                    // Reset to wait
                    ignoreSignal(0);
                    setAnim(idleIndex);
                }
                break;

            case 4:
                resetTarget();
                if (input.pressed(4))
                {
                    // Reset to wait
                    ignoreSignal(0);
                    setAnim(idleIndex);
                }
                break;

            case 5:
                if (input.pressed(4))
                {
                    // Reset to wait
                    ignoreSignal(0);
                    setAnim(idleIndex);
                }
                break;
                
            case 6:
                if (!facesTarget(GameWorld.player))
                {
                    faceTarget();
                }
                
                if (input.pressed(4))
                {
                    // Reset to wait
                    ignoreSignal(0);
                    setAnim(idleIndex);
                }
                break;

            case 7:
                // The boss deactivates and hides the health bar on the same input 4 frame.
                if (input.pressed(4))
                {
                    setActive(false);

                    // Hide the boss health
                    Hud.hideBossHealth();
                }
                break;
                
            case 8:
                if (input.pressed(4))
                {
                    Actor target = GameWorld.player;

                    // Jump to the far side of the player
                    if (Math.abs(posX - target.posX) < 23040)
                    {
                        if (target.posX >> 8 < 180)
                        {
                            posX = target.posX + 23040;
                            if (posX >> 8 >= 240)
                            {
                                posX = 58880;
                            }
                        }
                        else
                        {
                            posX = target.posX - 23040;
                            if (posX >> 8 <= 0)
                            {
                                posX = 2560;
                            }
                        }
                    }
                    
                    ignoreSignal(9);
                    setAnim(dashIndex);
                }
                break;
                
            case 9:
                if (!facesTarget(GameWorld.player))
                {
                    faceTarget();
                }

                if (input.pressed(4))
                {
                    ignoreSignal(3);
                    setAnim(strikeIndex);
                }
                break;
                    
            case 10:
                if (input.pressed(4))
                {
                    ignoreSignal(6);
                    setAnim(stunIndex);
                }
                break;
                
            case 11:
                if (input.pressed(4))
                {
                    ignoreSignal(12);
                    setAnim(retreatIndex);
                }
                break;

            case 12:
                // Wait while another chaser of this kind is still alive
                for (int i = GameWorld.activeHead; i != -1; i = GameWorld.nextActor[i])
                {
                    Actor other;
                    if ((other = GameWorld.actors[i]) instanceof BossEnemy 
                            && ActionScript.classIds[other.typeIndex] == 105
                            && !other.hasFlag(-2147483616)
                            && this.blocked)
                    {
                        return;
                    }
                }
                
                // Once no such chaser remains, the block lifts and the attempt count restarts from
                // -1.
                if (this.blocked)
                {
                    this.attemptCount = -1;
                    this.blocked = false;
                }
                
                // A trace from setup: frame 1 gives attempt 0 and burst 1, frame 2 gives attempt 1
                // and burst 2, and frame 3 reaches attempt 2 and sets blocked. After the chasers
                // clear, bursts 3 and 4 spawn, the next frame blocks again, and the following one
                // reaches burst 5.
                this.attemptCount++;
                
                if (this.attemptCount >= 2)
                {
                    this.blocked = true;
                    return;                    
                }
                
                this.burstCount++;
                
                // The fifth burst spawns nothing. It resets the counters and switches to state 13.
                if (this.burstCount >= 5)
                {
                    this.moveCount = 0;
                    this.burstCount = 0;
                    this.attemptCount = -1;
                    this.blocked = false;
                    
                    ignoreSignal(13);
                    setAnim(enrageIndex);
                    return;
                }
                // Odd bursts spawn at Camera.bounds[2] and even ones at Camera.bounds[0], both 80
                // pixels below cameraY.
                int spawnX = (this.burstCount % 2 == 0) ? Camera.bounds[0] << 8 : Camera.bounds[2] << 8;
                // Get starting center y
                int spawnY = (Camera.cameraY + 80) << 8;
                
                Actor.spawn(this.bonusProjectileId, spawnX, spawnY, this.getTeam() == -1);
                
                this.shotCount++;
                
                System.out.println("aaaaaaaaa_test ----"+ this.shotCount);
                
                break;
                    
            case 13:
                if (input.pressed(4))
                {
                    // Reset to wait
                    ignoreSignal(0);
                    setAnim(idleIndex);
                    // Restores phase 1 so the remaining health bands can fire again.
                    this.phase = 1;
                }
                break;

            default:
                break;
        }
        
        System.out.println("cameraBox[0]"+Camera.bounds[0]);
        System.out.println("cameraCenterX"+Camera.cameraX);
    }
    
    /**
     * Animation ids used by updateBossAi, each set alongside its matching signal. For example,
     * dashIndex goes with state 9 and strikeIndex with state 3.
     */
    public int idleIndex = 4;
    public int walkIndex = 6;
    public int chaseIndex = 8;
    public int strikeIndex = 9;
    public int rangedIndex = 10;
    public int hurtIndex = 14;
    public int stunIndex = 18;
    public int deathIndex = 21;
    public int attackIndex = 31;
    public int dashIndex = 32;
    public int alertIndex = 2;
    public int warnIndex = 26;
    public int retreatIndex = 27;
    public int enrageIndex = 30;
    
    /**
     * Counts bonus projectiles spawned in state 12. Setup does not reset it.
     */
    public int shotCount = 0;

    /**
     * Phase 1 lets the health band checks run. Phase 2 pauses them until state 13 ends.
     */
    public int phase;
    /**
     * Counts state 1 rolls up to three before a skip frame.
     */
    public int moveCount;
    /**
     * attemptCount and blocked throttle state 12's spawns, and burstCount ends the volley at 5.
     */
    public int attemptCount;
    public int burstCount;
    public boolean blocked;
    /**
     * One flag per health band, so each band fires at most once per fight.
     */
    public boolean reached85;
    public boolean reached65;
    public boolean reached45;
    public boolean reached25;

    /**
     * strikeShotId comes from param 16438 and is spawned in state 3. bonusProjectileId comes from
     * param 16436 and is spawned in state 12.
     */
    public int strikeShotId;
    public int bonusProjectileId;
    
    /**
     * Percentages of max health that split updateMover's state 1 choices into bands. They come
     * from params 16402..16404.
     */
    private int hpHigh;
    private int hpMid;
    private int hpLow;
    /**
     * Actor ids from params 16405..16408, fetched through getOrCreateActor when a minion spawn is
     * pending.
     */
    private int minionId0;
    private int minionId1;
    private int minionId2;
    private int minionId3;

    /**
     * Raised by one state in updateMover and consumed near the start of the next call, before the
     * state switch runs.
     */
    private boolean spawnPending = false;
    private boolean summonPending = false;
    private boolean callPending = false;

    /**
     * Spawned minions. A slot becomes null once its minion is removed at zero health, or when
     * getOrCreateActor returned null.
     */
    private Actor minion0 = null;
    private Actor minion1 = null;
    private Actor minion2 = null;
    private Actor minion3 = null;

    /**
     * Static, so every instance shares one cooldown, and each mover's setup resets it.
     */
    private static int spawnCooldown = 0;
    /**
     * Flipped each time state 4 or 5 ends on input 4.
     */
    private boolean toggleFlag = false;
    /**
     * idleTimer counts frames of pause. While it is positive, updateMover pins posY and returns
     * before the state switch. waitTimer is read by updateSwitch's state 1 test.
     */
    private int idleTimer;
    private int waitTimer;

    /**
     * Drives a hovering boss. Each call applies contact damage and hit handling, spawns any
     * pending minions, runs the minion cooldown, any bullet burst and any summon, then pins posY.
     * After that, the state switch queues those actions for the next call. In state 1, health
     * bands from hpHigh, hpMid and hpLow choose the attack mix.
     */
    public final void updateMover()
    {
        // Check for just spawning
        if (hasFlag(1074266112))
        {
            clearFlag(1074266112);

            // Load stats
            setStatsForType(getParam(16399));
            // stats[35] comes from param 16400, and type stats from param 16399.
            stats[35] = getParam(16400);

            // Get custom stat
            this.hpHigh = getParam(16402);
            this.hpMid = getParam(16403);
            this.hpLow = getParam(16404);
            this.minionId0 = getParam(16405);
            this.minionId1 = getParam(16406);
            this.minionId2 = getParam(16407);
            this.minionId3 = getParam(16408);

            // Set flag and animation
            setFlag(-2147483640);
            ignoreSignal(1);
            setAnim(1);
            
            // Show boss health
            Hud.showBossHealth(stats[1]);
            
            this.minion0 = null;
            this.minion1 = null;
            this.minion2 = null;
            this.minion3 = null;
            this.toggleFlag = false;
            this.idleTimer = 30;
            this.spawnPending = false;
            this.summonPending = false;
            this.callPending = false;
            spawnCooldown = 0;
        }

        // Update bounds
        getBox(2, Actor.boundsA);
        // Player box goes into tempBoxB so it does not overwrite this actor's box in boundsA.
        GameWorld.player.getBox(1, Actor.tempBoxB);
        // Check for player intersection and damage
        if (MathUtil.intersects(Actor.boundsA, Actor.tempBoxB) && GameWorld.player.applyDamage(stats[4]))
        {
            GameWorld.player.ignoreSignal(5);
            GameWorld.player.setAnim(0);
        }
        
        // Check for attacked
        if (this.state == 1 && hasFlag(1074790400))
        {
            // Apply damage from player
            if (applyDamage(GameWorld.player.stats[4]))
            {
                // Check for no health
                if (this.stats[0] <= 0)
                {
                    ignoreSignal(7);
                    setAnim(8);
                }
                
                clearFlag(1074790400);
            }
        }

        if (2 == this.state)
        {
            // Input 4 in state 2 clears flag -2147483640, which setup and states 1 and 3 set.
            if (input.pressed(4))
            {
                clearFlag(-2147483640);
            }
        }
        
        // Check for minion spawn
        if (this.spawnPending)
        {
            this.spawnPending = false;
            
            // Spawn minions
            this.minion0 = GameWorld.getOrCreateActor(this.minionId0);
            this.minion1 = GameWorld.getOrCreateActor(this.minionId1);
            this.minion2 = GameWorld.getOrCreateActor(this.minionId2);
            this.minion3 = GameWorld.getOrCreateActor(this.minionId3);
            
            // Setup minions
            if (this.minion0 != null)
            {
                this.minion0.setFlag(-2147483640);
                this.minion0.clearFlag(-2147483646);
                this.minion0.clearFlag(-2147483616);
                this.minion0.setSpriteAnim((short) 2, this.minion0.lastAnim);
                this.minion0.setFacing(1);
                
                // Set position
                this.minion0.posX = (Camera.cameraX - 80) << 8;
                this.minion0.posY = (Camera.cameraY - 80) << 8;
                
                if (this.minion0.hasTypeFlag(8))
                {
                    this.minion0.initialize();
                }
                
                this.minion0.updateAi();
            }
            if (this.minion1 != null)
            {
                this.minion1.setFlag(-2147483640);
                this.minion1.clearFlag(-2147483646);
                this.minion1.clearFlag(-2147483616);
                this.minion1.setSpriteAnim((short) 2, this.minion1.lastAnim);
                this.minion1.setFacing(1);
                
                // Set position
                this.minion1.posX = (Camera.cameraX - 80) << 8;
                this.minion1.posY = (Camera.cameraY + 80) << 8;
                
                if (this.minion1.hasTypeFlag(8))
                {
                    this.minion1.initialize();
                }
                
                this.minion1.updateAi();
            }
            if (this.minion2 != null)
            {
                this.minion2.setFlag(-2147483640);
                this.minion2.clearFlag(-2147483646);
                this.minion2.clearFlag(-2147483616);
                this.minion2.setSpriteAnim((short) 2, this.minion2.lastAnim);
                this.minion2.setFacing(1);
                
                // Set position
                this.minion2.posX = (Camera.cameraX + 80) << 8;
                this.minion2.posY = (Camera.cameraY - 80) << 8;
                
                if (this.minion2.hasTypeFlag(8))
                {
                    this.minion2.initialize();
                }
                
                this.minion2.updateAi();
            }
            
            if (this.minion3 != null)
            {
                this.minion3.setFlag(-2147483640);
                this.minion3.clearFlag(-2147483646);
                this.minion3.clearFlag(-2147483616);
                this.minion3.setSpriteAnim((short) 2, this.minion3.lastAnim);
                this.minion3.setFacing(1);
                
                // Set position
                this.minion3.posX = (Camera.cameraX + 80) << 8;
                this.minion3.posY = (Camera.cameraY + 80) << 8;
                
                if (this.minion3.hasTypeFlag(8))
                {
                    this.minion3.initialize();
                }
                
                this.minion3.updateAi();
            }
            
            // The cooldown starts at 100 frames even if some slots came back null.
            spawnCooldown = 100;
        }
        
        // Once the cooldown is above 50 and every slot is empty, it drops to 0. This happens when
        // no minion spawned, or when all died early, and lets state 2 end at once.
        if (spawnCooldown > 50 && this.minion0 == null && this.minion1 == null && this.minion2 == null && this.minion3 == null)
        {
            spawnCooldown = 0;
        }
        
        // While the cooldown runs, state 2 counts it down and the cleanup below removes dead
        // minions; the warp waits for the cooldown's end.
        if (2 == this.state && spawnCooldown > 0)
        {
            spawnCooldown--;
        }
        else if (2 == this.state)
        {
            // When the cooldown is over in state 2, the boss warps 50 pixels to a random side of
            // the player. It faces 1 when placed on the left and -1 on the right, then enters
            // state 3 with a 30-frame pause.
            clearFlag(-2147483640);
            ignoreSignal(3);
            setAnim(3);
            
            // Get random number
            int num = MathUtil.randRange(0, 100);
            
            if (num > 50)
            {
                // Set facing and position
                setFacing(1);
                this.posX = GameWorld.player.posX - 50 * 256;
            }
            else
            {
                // Set facing and position
                setFacing(-1);
                this.posX = GameWorld.player.posX + 50 * 256;
            }
            this.idleTimer = 30;
        }
        
        if (2 == this.state && spawnCooldown > 0)
        {
            // During the cooldown, minions with no health are deactivated, removed and cleared.
            // The return below skips bursts, summons and the posY pin until the cooldown ends.
            if (this.minion0 != null)
            {
                if (this.minion0.stats[0] <= 0)
                {
                    this.minion0.setActive(false);
                    this.minion0.remove();
                    this.minion0 = null;
                }
            }
            if (this.minion1 != null)
            {
                if (this.minion1.stats[0] <= 0)
                {
                    this.minion1.setActive(false);
                    this.minion1.remove();
                    this.minion1 = null;
                }
            }
            if (this.minion2 != null)
            {
                if (this.minion2.stats[0] <= 0)
                {
                    this.minion2.setActive(false);
                    this.minion2.remove();
                    this.minion2 = null;
                }
            }
            
            if (this.minion3 != null)
            {
                if (this.minion3.stats[0] <= 0)
                {
                    this.minion3.setActive(false);
                    this.minion3.remove();
                    this.minion3 = null;
                }
            }
            
            return;
        }
        
        // Check for bullet burst
        if (this.summonPending)
        {
            this.summonPending = false;
            
            // Get middle of box
            getBox(1, Actor.boundsA);
            // Six bullets start from the centre of box 1, in 8.8, at angles 40*i for i = 0..5 with
            // speed factor 8. Each has damage 50, slot 37 set to 0 and lifetime 100. The burst
            // then returns to state 1.
            int x = (Actor.boundsA[0] + Actor.boundsA[2]) / 2;
            int y = (Actor.boundsA[1] + Actor.boundsA[3]) / 2;
            
            x = x << 8;
            y = y << 8;
            
            for (int i = 0; i < 6; i++)
            {
                Actor bullet = Actor.spawn(getParam(16410), x, y, this.getTeam() == -1);
                
                if (bullet != null)
                {
                    // Set stats
                    bullet.stats[4] = 50;
                    bullet.stats[37] = 0;
                    bullet.velX = MathUtil.cos(8, 40 * i) << 8;
                    bullet.velY = MathUtil.sin(8, 40 * i) << 8;
                    bullet.lifetime = 100;
                }
            }
            
            ignoreSignal(1);
            setAnim(1);
        }
        
        // Check for summon
        if (this.callPending)
        {
            this.callPending = false;
            
            // Create minion
            Actor zombie = GameWorld.getOrCreateActor(getParam(16409));
            
            if (zombie != null)
            {
                zombie.setFlag(-2147483640);
                zombie.clearFlag(-2147483646);
                zombie.clearFlag(-2147483616);
                zombie.setSpriteAnim((short) 2, zombie.lastAnim);
                
                // Set position
                zombie.posY = (Camera.cameraY + 160) << 8;
                zombie.posX = GameWorld.player.posX;
            }
        }
        
        if (this.idleTimer > 0)
        {
            // posY follows cameraY when Camera.targetY is above 1, and otherwise sits at 40960,
            // which is pixel 160.
            if (Camera.targetY > 1)
            {
                this.posY = Camera.cameraY << 8;
            }
            else
            {
                this.posY = 40960;
            }
            
            this.idleTimer--;
            return;
        }
        
        if (Camera.targetY > 1)
        {
            this.posY = Camera.cameraY << 8;
        }
        else
        {
            this.posY = 40960;
        }
                
        // State machine
        int num = 0;
        switch (this.state)
        {
            case 0:
                // Input 4 in state 0 picks state 1 or state 5 with a single roll.
                if (input.pressed(4))
                {
                    // Get random number
                    num = MathUtil.randRange(0, 100);
                    
                    if (num > 50)
                    {
                        ignoreSignal(1);
                        setAnim(1);
                        return;
                    }

                    ignoreSignal(5);
                    setAnim(5);
                    return;
                }
                break;
                
            case 1:
                setFlag(-2147483640);
                
                // Update pause timer
                if (this.idleTimer > 0)
                {
                    this.idleTimer--;
                    
                    if (input.pressed(4))
                    {
                        ignoreSignal(1);
                        setAnim(1);
                    }
                    
                    // Don't continue
                    return;
                }
                
                if (input.pressed(4))
                {
                    // Check for above high health threshold
                    if (stats[0] >= hpHigh * this.stats[1] / 100)
                    {
                        num = MathUtil.randRange(0, 100);
                        if (num > 50)
                        {
                            ignoreSignal(6);
                            setAnim(6);
                        }
                        else if (MathUtil.randRange(0, 100) > 40)
                        {
                            ignoreSignal(4);
                            setAnim(4);
                        }
                        else
                        {
                            ignoreSignal(2);
                            setAnim(2);
                        }
                        return;
                    }
                    // Check for mid health threshold
                    else if (stats[0] > hpMid * this.stats[1] / 100 && 
                            stats[0] < hpHigh * this.stats[1] / 100)
                    {
                        // Pick next animation
                        num = MathUtil.randRange(0, 100);
                        if (num > 50)
                        {
                            ignoreSignal(4);
                            setAnim(4);
                        }
                        else if (MathUtil.randRange(0, 100) > 40)
                        {
                            ignoreSignal(5);
                            setAnim(5);
                        }
                        else
                        {
                            ignoreSignal(2);
                            setAnim(2);
                        }
                        return;
                    }
                    // Check for low threshold
                    else if (stats[0] > hpLow * this.stats[1] / 100 && 
                            stats[0] <= hpMid * this.stats[1] / 100)
                    {
                        // Pick next animation
                        num = MathUtil.randRange(0, 100);
                        if (num > 50)
                        {
                            ignoreSignal(4);
                            setAnim(4);
                        }
                        else if (MathUtil.randRange(0, 100) > 40)
                        {
                            ignoreSignal(6);
                            setAnim(6);
                        }
                        else
                        {
                            ignoreSignal(2);
                            setAnim(2);
                        }
                        return;
                    }
                    // Check for last threshold
                    else if (stats[0] > 0 && 
                            stats[0] <= hpLow * this.stats[1] / 100)
                    {
                        // Pick next animation
                        num = MathUtil.randRange(0, 100);
                        if (num > 60)
                        {
                            ignoreSignal(4);
                            setAnim(4);
                        }
                        else if (MathUtil.randRange(0, 100) > 50)
                        {
                            ignoreSignal(5);
                            setAnim(5);
                        }
                        else if (MathUtil.randRange(0, 100) > 40)
                        {
                            ignoreSignal(6);
                            setAnim(6);
                        }
                        else
                        {
                            ignoreSignal(2);
                            setAnim(2);
                        }
                        return;
                    }
                }
                break;
                
            case 2:
                if (input.pressed(4))
                {
                    clearFlag(-2147483640);
                    
                    // Reposition unless minions are about to spawn
                    if (!this.spawnPending)
                    {
                        ignoreSignal(3);
                        setAnim(3);
                        
                        // Get random number
                        num = MathUtil.randRange(0, 100);

                        if (num > 50)
                        {
                            // Set facing and position
                            setFacing(1);
                            this.posX = GameWorld.player.posX - 50 * 256;
                        }
                        else
                        {
                            // Set facing and position
                            setFacing(-1);
                            this.posX = GameWorld.player.posX + 50 * 256;
                        }
                        
                        // Set pause timer
                        this.idleTimer = 30;
                        return;
                    }
                }
                break;
                
            case 3:
                setFlag(-2147483640);
                
                if (input.pressed(4))
                {
                    ignoreSignal(1);
                    setAnim(1);
                    return;
                }
                break;
                
            case 4:
                // callPending is raised on each canAct frame, and each one yields a single summon
                // on the next call.
                if (canAct())
                {
                    this.callPending = true;
                }
                
                if (input.pressed(4))
                {
                    ignoreSignal(1);
                    setAnim(1);
                    // Ending the summon returns to state 1 with a 30-frame pause.
                    this.idleTimer = 30;
                    
                    // Toggle flag
                    if (this.toggleFlag)
                    {
                        this.toggleFlag = false;
                        return;
                    }

                    this.toggleFlag = true;
                    return;
                }
                break;
                
            case 5:
                // The pending burst itself also returns the boss to state 1 when it fires on the
                // next call.
                if (canAct())
                {
                    this.summonPending = true;
                }
                
                if (input.pressed(4))
                {
                    ignoreSignal(1);
                    setAnim(1);
                    this.idleTimer = 50;
                    
                    // Toggle flag
                    if (this.toggleFlag)
                    {
                        this.toggleFlag = false;
                        return;
                    }

                    this.toggleFlag = true;
                    return;
                }
                break;
                
            case 6:
                if (input.pressed(4))
                {
                    // Queues the minion spawn for the next call and moves to state 2, where the
                    // cooldown holds the boss until minions die or time runs out.
                    this.spawnPending = true;
                                
                    ignoreSignal(2);
                    setAnim(2);  
                    return;
                }
                break;
                
            case 7:
                // Deactivation comes on the frame after input 4 sets flag 1075838976. Input state
                // 8 is cleared every frame here.
                if (hasFlag(1075838976))
                {
                    setActive(false);
                }

                input.clearState(8);

                if (input.pressed(4))
                {
                    setFlag(1075838976);
                }
                break;

            default:
                break;
        }
    }

    public final void updateSwitch()
    {
        // Check for just spawning
        if (hasFlag(1074266112))
        {
            // Setup loads type stats from param 16399 and enters state 1.
            clearFlag(1074266112);

            // Load stats
            setStatsForType(getParam(16399));

            // Set state
            ignoreSignal(1);
        }

        // Update bounds
        getBox(1, Actor.boundsA);
        // The player's box 2 goes into tempBoxB, so this actor's box 1 in boundsA is kept.
        GameWorld.player.getBox(2, Actor.tempBoxB);

        // Knock the player back on contact
        if (hits(GameWorld.player) && GameWorld.player.applyDamage(stats[4]))
        {
            // When contact damage lands, the player is pushed 30 pixels away from this actor and
            // takes 50 more damage. The player then gets signal 5 and animation 0.
            if (GameWorld.player.posX > this.posX)
            {
                GameWorld.player.posX += 30 * 256;
            }
            else
            {
                GameWorld.player.posX -= 30 * 256;
            }
            
            GameWorld.player.applyDamage(50);
            GameWorld.player.ignoreSignal(5);
            GameWorld.player.setAnim(0);
        }
        
        // Check for attacked
        if (hasFlag(1074790400) && applyDamage(GameWorld.player.stats[4]))
        {
            if (this.stats[0] <= 0)
            {
                ignoreSignal(3);
            }
            else
            {
                ignoreSignal(0);
            }
            
            clearFlag(1074790400);
        }

        // State machine
        switch (this.state)
        {
            case 0:
                if (input.pressed(4))
                {
                    ignoreSignal(1);
                    return;
                }
                break;
                
            case 1:
                // Moving on to state 2 needs waitTimer to be positive. State 2 then returns at
                // once every frame.
                if (input.pressed(4) && this.waitTimer > 0)
                {
                    ignoreSignal(2);
                    return;
                }
                break;
                
            case 2:
                return;
                
            case 3:
                // A held input sets flag 1075838976, and input 4 deactivates the actor.
                if (input.held())
                {
                    setFlag(1075838976);
                }   
                 
                if (input.pressed(4))
                {
                    setActive(false);
                }
                break;

            default:
                break;
        }
    }
    
    /**
     * Sets max and current health, damage (stats[4]) and stats[5] per type. Types outside the
     * listed cases leave stats untouched, so they keep whatever was there (zero after reset).
     */
    private void setStatsForType(int type)
    {
        // Set stat level depending on type
        switch (type)
        {
            // Types 1..20 raise health from 400 to 200000 and damage from 5 to 350. Type 100 has
            // 5000000 health, no damage and stats[5] 5. Types 101 and 102 are small, and 102 alone
            // sets stats[5] to 10.
            case 1:
                stats[1] = stats[0] = 400;
                stats[4] = 5;
                stats[5] = 0;
                return;

            case 2:
                stats[1] = stats[0] = 800;
                stats[4] = 80;
                stats[5] = 0;
                return;

            case 3:
                stats[1] = stats[0] = 1000;
                stats[4] = 40;
                stats[5] = 0;
                return;

            case 4:
                stats[1] = stats[0] = 1500;
                stats[4] = 60;
                stats[5] = 0;
                return;

            case 5:
                stats[1] = stats[0] = 2000;
                stats[4] = 60;
                stats[5] = 0;
                return;

            case 6:
                stats[1] = stats[0] = 3000;
                stats[4] = 110;
                stats[5] = 0;
                return;

            case 7:
                stats[1] = stats[0] = 5000;
                stats[4] = 100;
                stats[5] = 0;
                return;

            case 8:
                stats[1] = stats[0] = 8000;
                stats[4] = 120;
                stats[5] = 0;
                return;

            case 9:
                stats[1] = stats[0] = 10000;
                stats[4] = 150;
                stats[5] = 0;
                return;

            case 10:
                stats[1] = stats[0] = 15000;
                stats[4] = 200;
                stats[5] = 0;
                return;

            case 11:
                stats[1] = stats[0] = 30000;
                stats[4] = 200;
                stats[5] = 0;
                return;

            case 12:
                stats[1] = stats[0] = 40000;
                stats[4] = 200;
                stats[5] = 0;
                return;

            case 13:
                stats[1] = stats[0] = 50000;
                stats[4] = 200;
                stats[5] = 0;
                return;

            case 14:
                stats[1] = stats[0] = 60000;
                stats[4] = 200;
                stats[5] = 0;
                return;

            case 15:
                stats[1] = stats[0] = 70000;
                stats[4] = 200;
                stats[5] = 0;
                return;

            case 16:
                stats[1] = stats[0] = 80000;
                stats[4] = 250;
                stats[5] = 0;
                return;

            case 17:
                stats[1] = stats[0] = 90000;
                stats[4] = 250;
                stats[5] = 0;
                return;

            case 18:
                stats[1] = stats[0] = 100000;
                stats[4] = 300;
                stats[5] = 0;
                return;

            case 19:
                stats[1] = stats[0] = 150000;
                stats[4] = 350;
                stats[5] = 0;
                return;

            case 20:
                stats[1] = stats[0] = 200000;
                stats[4] = 350;
                stats[5] = 0;
                return;

            case 100:
                stats[1] = stats[0] = 5000000;
                stats[4] = 0;
                stats[5] = 5;
                return;

            case 101:
                stats[1] = stats[0] = 100;
                stats[4] = 100;
                stats[5] = 0;
                return;

            case 102:
                stats[1] = stats[0] = 500;
                stats[4] = 20;
                stats[5] = 10;
                break;

            default:
                break;
        }
    }
}
