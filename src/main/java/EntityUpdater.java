/**
 * Runs one step of an entity's script. The script is picked by the behaviour code the entity's
 * type maps to, and it is driven almost entirely by that entity's own timer value. Each script
 * compares the timer with fixed windows, or with phase ends built from beatLengths and
 * phraseLengths. It then sets frames and velocities, spawns entities, or rewinds the timer to
 * loop. All state lives in the GameWorld held in world, as parallel arrays indexed by entity id,
 * with index 0 read as the player's position. Some scripts share world-wide state: playerDir is
 * reset to 99 by behaviour 232 and picked by 231, spawnerHidden links the windows of 282,
 * cameraLocked is written by 232, 243, 272 and 282, and bossHitPoints by 232, 243 and 272.
 * Behaviours 272 and 273 leave the switch with break and share the walk cycle after it, while
 * every other case returns.
 */
public final class EntityUpdater
{

    /**
     * Holds every array and flag that updateEntity reads and writes; being public, whichever world
     * it references at call time is the one changed.
     */
    public GameWorld world;

    /**
     * Stores the world without checks, so a null world only fails later, with a
     * NullPointerException at the first field access in updateEntity.
     */
    public EntityUpdater(GameWorld world)
    {
        this.world = world;
    }

    /**
     * Applies one script step for entity id, which must index the per-entity arrays; entity 0 must
     * be the player, since scripts read entityX[0] and entityY[0] as its position. The timer is
     * never increased here: scripts only read it, reset it to loop, or in behaviour 289 step it
     * back.
     */
    public final void updateEntity(int id)
    {
        // Types reach scripts through behaviorCodes, so several entity types can share one script,
        // and some scripts below branch again on the exact type.
        switch (world.behaviorCodes[world.entityTypes[id]])
        {
            // Frame sequence by timer: -1 below fixed(64), then 0, 1 and 0 in the windows ending
            // at fixed(80), fixed(144) and fixed(160); past that both timer and frame become -1.
            case 230:
                world.verticalOverride = true;
                if (world.entityTimers[id] < world.fixed(64))
                {
                    world.entityFrames[id] = -1;
                    return;
                }
                if (world.entityTimers[id] < world.fixed(80))
                {
                    world.entityFrames[id] = 0;
                    return;
                }
                if (world.entityTimers[id] < world.fixed(144))
                {
                    world.entityFrames[id] = 1;
                    return;
                }
                if (world.entityTimers[id] < world.fixed(160))
                {
                    world.entityFrames[id] = 0;
                    return;
                }
                world.entityTimers[id] = -1;
                world.entityFrames[id] = -1;
                return;

            // Moves left at fixed(-8000) from the first call and, from timer 6 on, also vertically
            // by the shared playerDir. The first such entity to reach timer 6 while playerDir
            // still holds 99 sets that direction for all of them.
            case 231:
                // Pick the vertical direction once, relative to the player
                if (world.entityTimers[id] == 6 && world.playerDir == 99)
                {
                    // The player counts as level within tileHeight(id)*1000 on either side of this
                    // entity's Y, giving playerDir 0; beyond that band it is -1 when the player's
                    // Y is smaller and 1 when it is larger.
                    if (world.entityY[0] < world.entityY[id] - world.tileHeight(id) * 1000)
                        world.playerDir = -1;
                    else if (world.entityY[0] > world.entityY[id] + world.tileHeight(id) * 1000)
                        world.playerDir = 1;
                    else
                        world.playerDir = 0;
                }
                world.entityVelX[id] = world.fixed(-8000);
                if (world.entityTimers[id] >= 6)
                {
                    // The lerp result is signed by playerDir; its input is 0 at timer 6 and grows
                    // with the timer. With playerDir 0 the product is 0, so the entity keeps
                    // moving straight left.
                    world.entityVelY[id] = world.fixed(world.lerp(3000, 6000, world.entityTimers[id] - 6) * world.playerDir);
                    return;
                }
                return;

            // Stages: frame -1 until fixed(256) with three type-39 spawns at fixed(128), a quiet
            // stage to fixed(280), a 24-value burst of type-271 spawns, a frame-24 stage lasting
            // fixed(64), then a rewind to the start of the burst.
            case 232:
                world.verticalOverride = true;
                if (world.entityTimers[id] < world.fixed(256))
                {
                    // playerDir is set to 99 on every call of this stage, so behaviour 231
                    // entities pick a fresh direction at their timer 6; bossHitPoints mirrors this
                    // entity's hitPoints while the camera is unlocked.
                    world.playerDir = 99;
                    world.cameraLocked = false;
                    world.bossHitPoints = world.hitPoints[id];
                    world.entityFrames[id] = -1;
                    if (world.entityTimers[id] == world.fixed(128))
                    {
                        // Spawns happen only on the call whose timer equals fixed(128) exactly.
                        // The three points lie half of halfHeight above the centre, half of
                        // halfWidth to the left, and half of both to the right and below.
                        world.spawnEntity(world.entityX[id], world.entityY[id] - world.halfHeight(id) / 2, 39);
                        world.spawnEntity(world.entityX[id] - world.halfWidth(id) / 2, world.entityY[id], 39);
                        world.spawnEntity(world.entityX[id] + world.halfWidth(id) / 2, world.entityY[id] + world.halfHeight(id) / 2, 39);
                        return;
                    }
                    return;
                }
                if (world.entityTimers[id] < world.fixed(280))
                {
                    return;
                }
                if (world.entityTimers[id] < world.fixed(280) + 24)
                {
                    // Spawning starts 12 values into the 24-value window and only on timers
                    // divisible by 3. Any 12 consecutive integers hold exactly four such values,
                    // so a pass that steps through the window one by one spawns four type-271
                    // entities.
                    if (world.entityTimers[id] >= world.fixed(280) + 12 && world.entityTimers[id] % 3 == 0)
                    {
                        world.spawnEntity(world.entityX[id], world.entityY[id], 271);
                        return;
                    }
                    return;
                }
                if (world.entityTimers[id] < world.fixed(280) + 24 + world.fixed(64))
                {
                    world.entityFrames[id] = 24;
                    return;
                }
                // Rewinding to fixed(280) lands at the start of the burst window, so bursts and
                // the frame-24 stage alternate from here on; playerDir is reset to 99 again and
                // the camera locked.
                world.playerDir = 99;
                world.cameraLocked = true;
                world.entityFrames[id] = 24;
                world.entityTimers[id] = world.fixed(280);
                return;

            // Both velocities come from a lerp scaled by the entity's place in a type range
            // starting at 273. order is 1 for type 273, 2 for 274, and so on.
            case 233:
                {
                    world.horizontalOverride = true;
                    int order;
                    // scale is order*1000/entityCapacity. For example, with an entityCapacity of
                    // 50, type 275 gives order 3 and scale 3000/50 = 60.
                    int scale = (order = world.entityTypes[id] - 273 + 1) * 1000 / world.entityCapacity;
                    // Each step up in order moves the lerp input forward by 2, so consecutive
                    // types run the same curve slightly apart in time.
                    world.entityVelX[id] = world.fixed(GameWorld.mulFixed(scale, world.lerp(3000, 5000, world.entityTimers[id] + order * 2 - 18)));
                    // The vertical input is 2 lower than the horizontal one and the lerp is
                    // negated, so y follows x's curve two values behind and with the opposite
                    // sign.
                    world.entityVelY[id] = world.fixed(GameWorld.mulFixed(scale, -world.lerp(3000, 5000, world.entityTimers[id] + order * 2 - 20)));
                    return;
                }

            // Alternates between two states. In the negative countdown, the camera is unlocked and
            // bossHitPoints follows hitPoints. In the non-negative state, the camera is locked and
            // the timer tracks hitPoints. The volley check after them runs in both.
            case 243:
                world.verticalOverride = true;
                // A timer of 0 starts the countdown at fixed(-128), and a timer of -1 switches to
                // tracking by storing hitPoints+1.
                if (world.entityTimers[id] == 0)
                {
                    world.entityTimers[id] = world.fixed(-128);
                }
                if (world.entityTimers[id] == -1)
                {
                    // Worked case: with hitPoints 5 and timer -1, the timer becomes 6. The check
                    // below then finds 6-1 equal to 5 and stores 5, all within this same call.
                    world.entityTimers[id] = (short) (world.hitPoints[id] + 1);
                }
                if (world.entityTimers[id] < 0)
                {
                    world.cameraLocked = false;
                    world.bossHitPoints = world.hitPoints[id];
                    // During the countdown only frame 0 is replaced by -1; other frames are left
                    // as they are.
                    if (world.entityFrames[id] == 0)
                    {
                        world.entityFrames[id] = -1;
                    }
                }
                else
                {
                    world.cameraLocked = true;
                    // On any call, a non-negative timer is set to hitPoints only when timer-1
                    // equals hitPoints; any other value restarts the countdown at fixed(-128).
                    if (world.entityTimers[id] - 1 != world.hitPoints[id])
                    {
                        world.entityTimers[id] = world.fixed(-128);
                    }
                    else
                    {
                        world.entityTimers[id] = (short) world.hitPoints[id];
                    }
                }

                // Let a random cannon fire a ring of six shots
                if (world.running && ++world.shotTimer >= world.shotPeriod - world.shotPeriod / 2 * world.difficulty / 1000)
                {
                    // The volley comes only when shotTimer, counted up only while running is true,
                    // reaches shotPeriod minus shotPeriod/2*difficulty/1000. With shotPeriod 90
                    // that is 90 at difficulty 0 and 90-31 = 59 at difficulty 700. The scan for
                    // type-284 slots covers indices 0 to 59. At least one must be found, since a
                    // cannonCount of 0 makes the modulo below throw ArithmeticException.
                    int[] cannons = new int[world.entityCapacity];
                    int cannonCount = 0;
                    for (int j = 0; j < 60; j++)
                    {
                        if (world.entityTypes[j] == 284)
                        {
                            cannons[cannonCount] = j;
                            cannonCount++;
                        }
                    }
                    // nextInt() % cannonCount lies between -(cannonCount-1) and cannonCount-1, and
                    // Math.abs folds it into a valid index 0..cannonCount-1.
                    int pick = Math.abs(world.random.nextInt() % cannonCount);
                    // Speed grows with difficulty before fixed is applied: 3000 at 0, 4500 at 500,
                    // 6000 at 1000.
                    short speed = world.fixed(3000 + 3000 * world.difficulty / 1000);
                    // Each of the six type-290 shots starts at the chosen cannon, with velocity
                    // from offsetX and offsetY of one shared argument, scaled by speed; the
                    // arguments step by 60000 from 0 to 300000.
                    world.spawnEntityWithVelocity(world.entityX[cannons[pick]], world.entityY[cannons[pick]], GameWorld.mulFixed(world.offsetX(0), speed), GameWorld.mulFixed(world.offsetY(0), speed), 290, -1);
                    world.spawnEntityWithVelocity(world.entityX[cannons[pick]], world.entityY[cannons[pick]], GameWorld.mulFixed(world.offsetX(60000), speed), GameWorld.mulFixed(world.offsetY(60000), speed), 290, -1);
                    world.spawnEntityWithVelocity(world.entityX[cannons[pick]], world.entityY[cannons[pick]], GameWorld.mulFixed(world.offsetX(120000), speed), GameWorld.mulFixed(world.offsetY(120000), speed), 290, -1);
                    world.spawnEntityWithVelocity(world.entityX[cannons[pick]], world.entityY[cannons[pick]], GameWorld.mulFixed(world.offsetX(180000), speed), GameWorld.mulFixed(world.offsetY(180000), speed), 290, -1);
                    world.spawnEntityWithVelocity(world.entityX[cannons[pick]], world.entityY[cannons[pick]], GameWorld.mulFixed(world.offsetX(240000), speed), GameWorld.mulFixed(world.offsetY(240000), speed), 290, -1);
                    world.spawnEntityWithVelocity(world.entityX[cannons[pick]], world.entityY[cannons[pick]], GameWorld.mulFixed(world.offsetX(300000), speed), GameWorld.mulFixed(world.offsetY(300000), speed), 290, -1);
                    // shotTimer restarts only after a volley, so the period is measured from the
                    // last volley.
                    world.shotTimer = 0;
                    return;
                }
                return;

            // Plays 37 consecutive phases whose lengths are sums of beatLengths and phraseLengths
            // entries. Each phase is a playMovePattern call with the time inside that phase, a
            // pause, or a position hold. After the last phase the script repeats from phase 25
            // until patternRepeats reaches maxPatternRepeats, then sets hitPoints to 0.
            case 244:
                {
                    // End times of the consecutive movement phases
                    int phase1End = world.beatLengths[0];
                    // Each end is the previous end plus one phase length, so phase N covers timers
                    // from phase(N-1)End up to but not including phaseNEnd. With beatLengths[0] 10
                    // and phraseLengths[0] 40, phase 5 runs from 40 to 89.
                    int phase2End = phase1End + world.beatLengths[0];
                    int phase3End = phase2End + world.beatLengths[0];
                    int phase4End = phase3End + world.beatLengths[0];
                    int phase5End = phase4End + world.beatLengths[0] + world.phraseLengths[0];
                    int phase6End = phase5End + world.beatLengths[0];
                    int phase7End = phase6End + world.beatLengths[1] * 2;
                    int phase8End = phase7End + world.beatLengths[1];
                    int phase9End = phase8End + world.beatLengths[0] * 2;
                    int phase10End = phase9End + world.beatLengths[0];
                    int phase11End = phase10End + world.phraseLengths[0];
                    int phase12End = phase11End + world.phraseLengths[1] * 7;
                    int phase13End = phase12End + world.phraseLengths[1] * 5 + world.phraseLengths[0];
                    int phase14End = phase13End + world.beatLengths[1] * 2;
                    int phase15End = phase14End + world.beatLengths[1] * 3 + world.phraseLengths[1];
                    int phase16End = phase15End + world.beatLengths[1] * 3;
                    int phase17End = phase16End + world.phraseLengths[1] + world.beatLengths[1];
                    int phase18End = phase17End + world.beatLengths[0] * 4;
                    int phase19End = phase18End + world.beatLengths[0] * 2;
                    int phase20End = phase19End + world.beatLengths[1];
                    int phase21End = phase20End + world.beatLengths[1] * 3;
                    int phase22End = phase21End + world.beatLengths[0] * 2;
                    int phase23End = phase22End + world.beatLengths[0] * 5;
                    int phase24End = phase23End + world.beatLengths[1];
                    int phase25End = phase24End + world.beatLengths[1] * 8;
                    int phase26End = phase25End + world.phraseLengths[2];
                    int phase27End = phase26End + world.beatLengths[0] * 5;
                    int phase28End = phase27End + world.beatLengths[1] + world.beatLengths[0];
                    int phase29End = phase28End + world.beatLengths[1];
                    int phase30End = phase29End + world.beatLengths[1];
                    int phase31End = phase30End + world.beatLengths[1] * 8;
                    int phase32End = phase31End + world.beatLengths[2];
                    int phase33End = phase32End + world.phraseLengths[0];
                    int phase34End = phase33End + world.beatLengths[0] * 4;
                    int phase35End = phase34End + world.beatLengths[2];
                    int phase36End = phase35End + world.beatLengths[0];
                    int phase37End = phase36End + world.beatLengths[1];

                    // Negative timers skip every phase and only get the frame wrap at the end.
                    if (world.entityTimers[id] >= 0)
                    {
                        if (world.entityTimers[id] < phase1End)
                        {
                            // Every call in phase 1 resets both hold points to -1 and clears the
                            // repeat count. As a result, a fresh run captures new hold points in
                            // phases 25 and 31.
                            world.holdX = -1;
                            world.holdY = -1;
                            world.holdX2 = -1;
                            world.holdY2 = -1;
                            world.patternRepeats = 0;
                            world.playMovePattern(0, 5, world.entityTimers[id] - 0, false, id);
                        }
                        else if (world.entityTimers[id] < phase2End)
                            world.playMovePattern(0, 1, world.entityTimers[id] - phase1End, true, id);
                        else if (world.entityTimers[id] < phase3End)
                            world.playMovePattern(0, 5, world.entityTimers[id] - phase2End, false, id);
                        else if (world.entityTimers[id] < phase4End)
                            world.playMovePattern(0, 1, world.entityTimers[id] - phase3End, true, id);
                        else if (world.entityTimers[id] < phase5End)
                            world.playMovePattern(0, 5, world.entityTimers[id] - phase4End, false, id);
                        else if (world.entityTimers[id] < phase6End)
                        {
                            // Called only on the first value of the phase, with local time 0; the
                            // rest of the phase does nothing.
                            if (world.entityTimers[id] == phase5End)
                                world.playMovePattern(0, 0, world.entityTimers[id] - phase5End, false, id);
                        }
                        else if (world.entityTimers[id] < phase7End)
                            world.playMovePattern(1, 0, world.entityTimers[id] - phase6End, false, id);
                        else if (world.entityTimers[id] < phase8End)
                        {
                            // Same one-call rule as phase 6, on the first value of phase 8.
                            if (world.entityTimers[id] == phase7End)
                                world.playMovePattern(1, 4, world.entityTimers[id] - phase7End, false, id);
                        }
                        else if (world.entityTimers[id] < phase9End)
                            world.playMovePattern(0, 4, world.entityTimers[id] - phase8End, true, id);
                        else if (world.entityTimers[id] < phase10End)
                        {
                            // pause
                        }
                        else if (world.entityTimers[id] < phase11End)
                        {
                            // Called only on the last value of the phase, so the local time passed
                            // is phraseLengths[0]-1.
                            if (world.entityTimers[id] == phase11End - 1)
                                world.playMovePattern(0, 7, world.entityTimers[id] - phase10End, true, id);
                        }
                        else if (world.entityTimers[id] < phase12End)
                            world.playMovePattern(1, 0, world.entityTimers[id] - phase11End, true, id);
                        else if (world.entityTimers[id] < phase13End)
                            world.playMovePattern(1, 1, world.entityTimers[id] - phase12End, false, id);
                        else if (world.entityTimers[id] < phase14End)
                        {
                            // pause
                        }
                        else if (world.entityTimers[id] < phase15End)
                            world.playMovePattern(1, 7, world.entityTimers[id] - phase14End, false, id);
                        else if (world.entityTimers[id] < phase16End)
                            world.playMovePattern(1, 2, world.entityTimers[id] - phase15End, true, id);
                        else if (world.entityTimers[id] < phase17End)
                            world.playMovePattern(1, 0, world.entityTimers[id] - phase16End, false, id);
                        else if (world.entityTimers[id] < phase18End)
                            world.playMovePattern(0, 5, world.entityTimers[id] - phase17End, true, id);
                        else if (world.entityTimers[id] < phase19End)
                            world.playMovePattern(0, 3, world.entityTimers[id] - phase18End, false, id);
                        else if (world.entityTimers[id] < phase20End)
                        {
                            // pause
                        }
                        else if (world.entityTimers[id] < phase21End)
                            world.playMovePattern(1, 1, world.entityTimers[id] - phase20End, true, id);
                        else if (world.entityTimers[id] < phase22End)
                        {
                            // pause
                        }
                        else if (world.entityTimers[id] < phase23End)
                            world.playMovePattern(0, 1, world.entityTimers[id] - phase22End, false, id);
                        else if (world.entityTimers[id] < phase24End)
                        {
                            // pause
                        }
                        else if (world.entityTimers[id] < phase25End)
                        {
                            // Hold the position reached at the start of this phase
                            if (world.holdX == -1)
                            {
                                // The hold point is captured the first time this phase runs after
                                // phase 1. Repeats jump to phase24End without passing phase 1, so
                                // every repeat snaps back to that first captured position.
                                world.holdX = world.entityX[id];
                                world.holdY = world.entityY[id];
                            }
                            world.entityX[id] = world.holdX;
                            world.entityY[id] = world.holdY;
                        }
                        else if (world.entityTimers[id] < phase26End)
                            world.playMovePattern(2, 6, world.entityTimers[id] - phase25End, false, id);
                        else if (world.entityTimers[id] < phase27End)
                            world.playMovePattern(0, 0, world.entityTimers[id] - phase26End, true, id);
                        else if (world.entityTimers[id] < phase28End)
                        {
                            // pause
                        }
                        else if (world.entityTimers[id] < phase29End)
                            world.playMovePattern(1, 6, world.entityTimers[id] - phase28End, false, id);
                        else if (world.entityTimers[id] < phase30End)
                            world.playMovePattern(1, 0, world.entityTimers[id] - phase29End, true, id);
                        else if (world.entityTimers[id] < phase31End)
                        {
                            // Hold the position reached at the start of this phase
                            if (world.holdX2 == -1)
                            {
                                // Same capture-once rule as holdX, kept in separate fields so
                                // phase 31 holds its own point.
                                world.holdX2 = world.entityX[id];
                                world.holdY2 = world.entityY[id];
                            }
                            world.entityX[id] = world.holdX2;
                            world.entityY[id] = world.holdY2;
                        }
                        else if (world.entityTimers[id] < phase32End)
                            world.playMovePattern(2, 2, world.entityTimers[id] - phase31End, false, id);
                        else if (world.entityTimers[id] < phase33End)
                            world.playMovePattern(0, 4, world.entityTimers[id] - phase32End, true, id);
                        else if (world.entityTimers[id] < phase34End)
                            world.playMovePattern(0, 3, world.entityTimers[id] - phase33End, false, id);
                        else if (world.entityTimers[id] < phase35End)
                            world.playMovePattern(2, 5, world.entityTimers[id] - phase34End, true, id);
                        else if (world.entityTimers[id] < phase36End)
                            world.playMovePattern(0, 1, world.entityTimers[id] - phase35End, false, id);
                        else if (world.entityTimers[id] < phase37End)
                        {
                            // pause
                        }
                        else
                        {
                            // Repeat from phase 25 on, or end after the last repetition
                            if (++world.patternRepeats < world.maxPatternRepeats)
                                world.entityTimers[id] = (short) phase24End;
                            else
                                world.hitPoints[id] = 0;
                        }
                    }
                    // Runs for every timer, negative ones included. When the frame has reached the
                    // last index of the table chosen through frameIndexByType, it wraps to 0.
                    if (world.entityFrames[id] + 1 == world.frameTables[world.frameIndexByType[world.entityTypes[id]]].length)
                    {
                        world.entityFrames[id] = 0;
                        return;
                    }
                    return;
                }

            // No script: the entity is left unchanged.
            case 245:
                return;

            // Copies its parent's velocity on each call. Depending on type, it fires at the player
            // or aims first, with a reload wait measured by the timer.
            case 252:
                {
                    short interval;
                    // reloadTime shrinks with difficulty toward half of fixed(80). Were fixed(80)
                    // 80, difficulty 500 gives 80 - 40*500/1000 = 60.
                    int reloadTime = (interval = world.fixed(80)) - interval / 2 * world.difficulty / 1000;
                    // Copying the parent's velocity keeps it moving with the parent;
                    // entityParents[id] must be a valid index.
                    world.entityVelX[id] = world.entityVelX[world.entityParents[id]];
                    world.entityVelY[id] = world.entityVelY[world.entityParents[id]];
                    // Types 292 and 296 fire a type-69 entity when the player is farther away
                    // horizontally than vertically, has a larger X, and the timer exceeds
                    // reloadTime. Resetting the timer to 0 starts the next wait.
                    if ((world.entityTypes[id] == 292 || world.entityTypes[id] == 296)
                            && Math.abs(world.entityY[id] - world.entityY[0]) < Math.abs(world.entityX[id] - world.entityX[0])
                            && world.entityX[0] > world.entityX[id] && world.entityTimers[id] > reloadTime)
                    {
                        world.spawnEntity(world.entityX[id], world.entityY[id], 69);
                        world.entityTimers[id] = 0;
                    }
                    // Only types 297, 298 and 299 go on to the facing and aimed-shot logic.
                    if (world.entityTypes[id] != 299 && world.entityTypes[id] != 297 && world.entityTypes[id] != 298)
                    {
                        return;
                    }
                    int dx = world.entityX[id] - world.entityX[0];
                    int dy;
                    // When vertical distance dominates, only the frame is set and nothing is
                    // fired; equal distances fall to the horizontal branch.
                    if (Math.abs(dy = world.entityY[id] - world.entityY[0]) > Math.abs(dx))
                    {
                        // dy is this entity's Y minus the player's and cannot be 0 here. Frame 1
                        // means the player's Y is larger, and -1 means this entity's Y is larger.
                        if (dy < 0)
                        {
                            world.entityFrames[id] = 1;
                            return;
                        }
                        world.entityFrames[id] = -1;
                        return;
                    }
                    world.entityFrames[id] = 0;
                    // Horizontal branch: frame 0, plus a type-15 shot aimed by findPath when the
                    // player has a smaller X and the reload wait is over. Shot speed runs from
                    // 3000 at difficulty 0 to 6000 at 1000.
                    if (world.entityX[0] < world.entityX[id] && world.entityTimers[id] > reloadTime)
                    {
                        int speed = 3000 + 3000 * world.difficulty / 1000;
                        int[] velocity = world.findPath(world.entityX[id], world.entityY[id], world.entityX[0], world.entityY[0], speed);
                        world.spawnEntityWithVelocity(world.entityX[id], world.entityY[id], velocity[0], velocity[1], 15, -1);
                        world.entityTimers[id] = 0;
                    }
                    return;
                }

            // Frame -1 until fixed(256), idle up to and including fixed(315), then decrements its
            // frame on each call. On timer multiples of spawnInterval it spawns, on a coin flip,
            // one of types 314 to 319 and possibly a type 321.
            case 271:
                {
                    short interval;
                    // spawnInterval runs from fixed(90) at difficulty 0 down to about half at
                    // 1000. Were fixed(90) 90, difficulty 600 gives 45 + 45*400/1000 = 63.
                    int spawnInterval = (interval = world.fixed(90)) / 2 + interval / 2 * (1000 - world.difficulty) / 1000;
                    world.verticalOverride = true;
                    if (world.entityTimers[id] < world.fixed(256))
                    {
                        world.entityFrames[id] = -1;
                        return;
                    }
                    if (world.entityTimers[id] > world.fixed(315))
                    {
                        world.entityFrames[id]--;
                        // nextInt() % 2 is -1, 0 or 1, so == 0 holds exactly for even numbers,
                        // half the time.
                        if (world.entityTimers[id] % spawnInterval == 0 && world.random.nextInt() % 2 == 0)
                        {
                            int variant;
                            // nextInt() % 6 lies in -5..5; negating the negatives gives 0..5, so
                            // the spawned type is 314 to 319.
                            if ((variant = world.random.nextInt() % 6) < 0)
                            {
                                variant = -variant;
                            }
                            world.spawnEntity(world.entityX[id], world.entityY[id], 314 + variant);
                            // A second coin flip adds a type-321 entity, but only when countType
                            // reports none at all.
                            if (world.random.nextInt() % 2 == 0 && world.countType(321) == 0)
                            {
                                world.spawnEntity(world.entityX[id], world.entityY[id], 321);
                            }
                            return;
                        }
                    }
                    return;
                }

            // Rides with its parent and then shares the walk cycle below. While running, it locks
            // the camera when its left edge, entityX minus halfWidth, is smaller than
            // scrollX*1000, and unlocks it once the edge reaches that point.
            case 272:
                world.entityVelX[id] = world.entityVelX[world.entityParents[id]];
                world.entityVelY[id] = world.entityVelY[world.entityParents[id]];
                // At timer 0 the camera is unlocked and bossHitPoints refreshed, without the edge
                // test.
                if (world.entityTimers[id] == 0)
                {
                    world.cameraLocked = false;
                    world.bossHitPoints = world.hitPoints[id];
                    break;
                }
                if (world.running)
                {
                    // bossHitPoints is refreshed only on the call that unlocks, not on later calls
                    // while the camera stays unlocked.
                    if (world.cameraLocked && world.entityX[id] - world.halfWidth(id) >= world.scrollX * 1000)
                    {
                        world.cameraLocked = false;
                        world.bossHitPoints = world.hitPoints[id];
                        break;
                    }
                    if (!world.cameraLocked && world.entityX[id] - world.halfWidth(id) < world.scrollX * 1000)
                    {
                        world.cameraLocked = true;
                    }
                }
                break;

            // Uses only the shared walk cycle.
            case 273:
                break;

            // Falls at a speed scaled by difficulty and loses one hit point on each call where it
            // touches ground or goes past a limit.
            case 274:
                {
                    short fallSpeed;
                    // Speed runs from half of fixed(5000) at difficulty 0 to all of it at 1000.
                    // Were fixed(5000) 5000, difficulty 400 gives 2500 + 2500*400/1000 = 3500.
                    int speed = (fallSpeed = world.fixed(5000)) / 2 + fallSpeed / 2 * world.difficulty / 1000;
                    world.entityVelY[id] = (short) speed;
                    // Damage is skipped only when both hold: probeAt does not return 1 and Y is at
                    // most scrollY*1000. Otherwise one hit point is lost on every call.
                    if (world.probeAt(world.entityX[id], world.entityY[id], false) != 1 && world.entityY[id] <= world.scrollY * 1000)
                    {
                        return;
                    }
                    world.hitPoints[id]--;
                    return;
                }

            // Only follows its parent's velocity; entityParents[id] must be a valid index.
            case 275:
                world.entityVelX[id] = world.entityVelX[world.entityParents[id]];
                world.entityVelY[id] = world.entityVelY[world.entityParents[id]];
                return;

            // Rises at fixed(-1000) for timers below 62 and stays still until 190, firing at the
            // player at 105 and 148. It then descends at fixed(1000) until 252 and after that sets
            // hitPoints to 0. The rise and descent windows are both 62 long, with opposite speeds.
            case 276:
                {
                    if (world.entityTimers[id] < 62)
                    {
                        world.entityVelY[id] = world.fixed(-1000);
                    }
                    else if (world.entityTimers[id] < 190)
                    {
                        world.entityVelY[id] = 0;
                        if (world.entityTimers[id] == 105 || world.entityTimers[id] == 148)
                        {
                            int speed = 3000 + 3000 * world.difficulty / 1000;
                            int[] velocity = world.findPath(world.entityX[id], world.entityY[id], world.entityX[0], world.entityY[0], speed);
                            // Unlike behaviour 252, this passes the findPath result through fixed
                            // before spawning the type-15 shot.
                            world.spawnEntityWithVelocity(world.entityX[id], world.entityY[id], world.fixed(velocity[0]), world.fixed(velocity[1]), 15, -1);
                        }
                    }
                    else if (world.entityTimers[id] < 252)
                    {
                        world.entityVelY[id] = world.fixed(1000);
                    }
                    else
                    {
                        world.hitPoints[id] = 0;
                    }
                    // Face the player
                    int dx = world.entityX[id] - world.entityX[0];
                    int dy = world.entityY[id] - world.entityY[0];
                    // When horizontal distance dominates, frame 1 if the player's X is larger and
                    // -1 otherwise. When vertical distance dominates or the two are equal, frame
                    // 0.
                    if (Math.abs(dx) > Math.abs(dy))
                    {
                        if (dx < 0)
                        {
                            world.entityFrames[id] = 1;
                            return;
                        }
                        world.entityFrames[id] = -1;
                        return;
                    }
                    world.entityFrames[id] = 0;
                    return;
                }

            // Keeps the camera locked and runs a cycle: a wave decision at 162, frame rules in the
            // windows 163 to 226 and 227 to 307, then a reset to -1.
            case 282:
                world.verticalOverride = true;
                world.cameraLocked = true;
                if (world.entityTimers[id] < 163)
                {
                    world.entityFrames[id] = -1;
                    // The wave decision happens only on the call whose timer is 162.
                    if (world.entityTimers[id] + 1 == 163)
                    {
                        // waveCounter counts decisions until it equals 3 - skillLevel. With
                        // skillLevel 1 it goes 0, 1, 2, the third decision spawns, and the counter
                        // returns to 0; with skillLevel 3 every decision spawns.
                        if (world.waveCounter == 3 - world.skillLevel)
                        {
                            // Spawns the first of types 325, 326 and 327 that countType reports
                            // absent; if all three exist nothing spawns, but waveCounter still
                            // resets. Spawning 325 clears spawnerHidden, so the windows below stop
                            // forcing frame -1.
                            if (world.countType(325) == 0)
                            {
                                world.spawnEntity(world.entityX[id], world.entityY[id], 325);
                                world.spawnerHidden = false;
                            }
                            else if (world.countType(326) == 0)
                            {
                                world.spawnEntity(world.entityX[id], world.entityY[id], 326);
                            }
                            else if (world.countType(327) == 0)
                            {
                                world.spawnEntity(world.entityX[id], world.entityY[id], 327);
                            }
                            world.waveCounter = 0;
                            return;
                        }
                        world.waveCounter++;
                        return;
                    }
                    return;
                }
                // From 163 to 226: frame -1 while spawnerHidden; otherwise frames above 28 are
                // clamped to 28.
                if (world.entityTimers[id] < 227)
                {
                    if (world.spawnerHidden)
                    {
                        world.entityFrames[id] = -1;
                        return;
                    }
                    if (world.entityFrames[id] > 28)
                    {
                        world.entityFrames[id] = 28;
                        return;
                    }
                    return;
                }
                // From 227 to 307: frame -1 while spawnerHidden; otherwise frame 0 becomes -1.
                if (world.entityTimers[id] < 308)
                {
                    if (world.spawnerHidden)
                    {
                        world.entityFrames[id] = -1;
                        return;
                    }
                    if (world.entityFrames[id] == 0)
                    {
                        world.entityFrames[id] = -1;
                        return;
                    }
                    return;
                }
                // Exactly one type-327 entity sets spawnerHidden. The frame windows then stay at
                // -1 until a new 325 is spawned.
                if (world.countType(327) == 1)
                {
                    world.spawnerHidden = true;
                }
                world.entityTimers[id] = -1;
                world.entityFrames[id] = -1;
                return;

            // Uses the same 163 and 308 boundaries as behaviour 282, with frame rules per window
            // and an X shift for the middle of the cycle.
            case 283:
                world.verticalOverride = true;
                if (world.entityTimers[id] < 152)
                {
                    // Below 152 the frame resets to 0 on multiples of 19: 0, 19, 38, 57, 76, 95,
                    // 114 and 133, eight times.
                    if (world.entityTimers[id] % 19 == 0)
                    {
                        world.entityFrames[id] = 0;
                        return;
                    }
                    return;
                }
                if (world.entityTimers[id] < 163)
                {
                    if (world.entityTimers[id] == 152)
                    {
                        world.entityFrames[id] = 19;
                    }
                    if (world.entityTimers[id] + 1 == 163)
                    {
                        // X gains scrollX*1000 at 162 and loses it at 290, each using scrollX as
                        // it is on that call; frame 32 is forced in between.
                        world.entityX[id] += world.scrollX * 1000;
                        return;
                    }
                    return;
                }
                if (world.entityTimers[id] < 291)
                {
                    world.entityFrames[id] = 32;
                    if (world.entityTimers[id] + 1 == 291)
                    {
                        world.entityX[id] -= world.scrollX * 1000;
                        return;
                    }
                    return;
                }
                // From 291 to 307 the frame is reduced modulo 175 and stored back as a byte.
                if (world.entityTimers[id] < 308)
                {
                    world.entityFrames[id] = (byte) (world.entityFrames[id] % 175);
                    return;
                }
                // At 308 or later the cycle resets to timer -1 and frame 0.
                world.entityTimers[id] = -1;
                world.entityFrames[id] = 0;
                return;

            // Four phases: drift left at fixed(-6800) for phraseLengths[1]*2, pattern (0, 2) for
            // phraseLengths[0], a pause of phraseLengths[0], then pattern (0, 3) for
            // beatLengths[0]*4. The last phase loops.
            case 285:
                {
                    short phase1End;
                    short phase2End;
                    short phase3End;
                    // The chained assignments build cumulative ends as shorts. With
                    // phraseLengths[1] 64, phraseLengths[0] 40 and beatLengths[0] 10, the ends are
                    // 128, 168, 208 and 248.
                    short phase4End = (short) ((phase3End = (short) ((phase2End = (short) ((phase1End = (short) (world.phraseLengths[1] * 2)) + world.phraseLengths[0]))
                            + world.phraseLengths[0])) + world.beatLengths[0] * 4);
                    if (world.entityTimers[id] < phase1End)
                    {
                        world.entityVelX[id] = world.fixed(-6800);
                        return;
                    }
                    if (world.entityTimers[id] < phase2End)
                    {
                        world.playMovePattern(0, 2, world.entityTimers[id] - phase1End, true, id);
                        return;
                    }
                    if (world.entityTimers[id] < phase3End)
                    {
                        return;
                    }
                    world.playMovePattern(0, 3, world.entityTimers[id] - phase3End, true, id);
                    // Loop the last phase
                    if (world.entityTimers[id] == phase4End - 1)
                    {
                        // After pattern (0, 3) runs at local time beatLengths[0]*4-1, the timer is
                        // set to phase3End-1, the last pause value. The next larger value then
                        // restarts the pattern at local time 0.
                        world.entityTimers[id] = (short) (phase3End - 1);
                        return;
                    }
                    return;
                }

            // Like behaviour 285, but with a longer pattern (0, 3) phase of phraseLengths[0]*3.
            // After it, pattern (1, 6) runs for beatLengths[1]*4 and loops.
            case 286:
                {
                    short phase1End;
                    short phase2End;
                    short phase3End;
                    short phase4End;
                    short phase5End = (short) ((phase4End = (short) ((phase3End = (short) ((phase2End = (short) ((phase1End = (short) (world.phraseLengths[1] * 2))
                            + world.phraseLengths[0])) + world.phraseLengths[0])) + world.phraseLengths[0] * 3)) + world.beatLengths[1] * 4);
                    if (world.entityTimers[id] < phase1End)
                    {
                        world.entityVelX[id] = world.fixed(-6800);
                        return;
                    }
                    if (world.entityTimers[id] < phase2End)
                    {
                        world.playMovePattern(0, 2, world.entityTimers[id] - phase1End, true, id);
                        return;
                    }
                    if (world.entityTimers[id] < phase3End)
                    {
                        return;
                    }
                    if (world.entityTimers[id] < phase4End)
                    {
                        world.playMovePattern(0, 3, world.entityTimers[id] - phase3End, true, id);
                        return;
                    }
                    world.playMovePattern(1, 6, world.entityTimers[id] - phase4End, true, id);
                    // Loop the last phase
                    if (world.entityTimers[id] == phase5End - 1)
                    {
                        // Loops only the pattern (1, 6) phase, by rewinding to one below its
                        // start.
                        world.entityTimers[id] = (short) (phase4End - 1);
                        return;
                    }
                    return;
                }

            // Drift left, then patterns (0, 6), (0, 7) and (0, 3) separated by pauses, with the
            // last four phases looping. Type 198 drifts faster at fixed(-9800) and negates the
            // vertical velocity after each pattern call.
            case 287:
                {
                    // Type 327 halves the two pauses after patterns (0, 7) and (0, 3), to
                    // beatLengths[0] instead of beatLengths[0]*2.
                    int beatFactor = 2;
                    if (world.entityTypes[id] == 327)
                    {
                        beatFactor = 1;
                    }
                    short phase1End;
                    short phase2End;
                    short phase3End;
                    short phase4End;
                    short phase5End;
                    short phase6End;
                    // Phase lengths in order: phraseLengths[1]*2 drift, phraseLengths[0] pattern,
                    // phraseLengths[0]*2 pause, beatLengths[0]*2 pattern,
                    // beatLengths[0]*beatFactor pause, beatLengths[0]*2 pattern,
                    // beatLengths[0]*beatFactor pause.
                    short phase7End = (short) ((phase6End = (short) ((phase5End = (short) ((phase4End = (short) ((phase3End = (short) ((phase2End = (short) ((phase1End = (short) (world.phraseLengths[1]
                            * 2)) + world.phraseLengths[0])) + world.phraseLengths[0] * 2)) + world.beatLengths[0] * 2)) + world.beatLengths[0] * beatFactor)) + world.beatLengths[0] * 2))
                            + world.beatLengths[0] * beatFactor);
                    if (world.entityTimers[id] < phase1End)
                    {
                        world.entityVelX[id] = world.fixed(-6800);
                        if (world.entityTypes[id] == 198)
                        {
                            world.entityVelX[id] = world.fixed(-9800);
                            return;
                        }
                        return;
                    }
                    if (world.entityTimers[id] < phase2End)
                    {
                        world.playMovePattern(0, 6, world.entityTimers[id] - phase1End, false, id);
                        if (world.entityTypes[id] == 198)
                        {
                            // The negation runs after playMovePattern, so it flips the vertical
                            // velocity as it stands after the pattern call.
                            world.entityVelY[id] = (short) -world.entityVelY[id];
                            return;
                        }
                        return;
                    }
                    if (world.entityTimers[id] < phase3End)
                    {
                        return;
                    }
                    if (world.entityTimers[id] < phase4End)
                    {
                        world.playMovePattern(0, 7, world.entityTimers[id] - phase3End, false, id);
                        if (world.entityTypes[id] == 198)
                        {
                            world.entityVelY[id] = (short) -world.entityVelY[id];
                            return;
                        }
                        return;
                    }
                    if (world.entityTimers[id] < phase5End)
                    {
                        return;
                    }
                    if (world.entityTimers[id] < phase6End)
                    {
                        world.playMovePattern(0, 3, world.entityTimers[id] - phase5End, false, id);
                        if (world.entityTypes[id] == 198)
                        {
                            world.entityVelY[id] = (short) -world.entityVelY[id];
                            return;
                        }
                        return;
                    }
                    // Loop back to the pause after the first pattern
                    if (world.entityTimers[id] == phase7End - 1)
                    {
                        // Timers from phase6End to phase7End-2 do nothing and form the last pause.
                        // At phase7End-1 the timer rewinds to phase3End-1, so the loop replays
                        // from the pattern (0, 7) phase.
                        world.entityTimers[id] = (short) (phase3End - 1);
                        return;
                    }
                    return;
                }

            // Moves left at fixed(-2000) below 32 and stops until 64. After that it moves left at
            // fixed(-2500) while raising vertical velocity to a lerp between 4000 and 4500.
            case 288:
                if (world.entityTimers[id] < 32)
                {
                    world.entityVelX[id] = world.fixed(-2000);
                    return;
                }
                if (world.entityTimers[id] < 64)
                {
                    world.entityVelX[id] = 0;
                    return;
                }
                world.entityVelX[id] = world.fixed(-2500);
                // The vertical velocity is only ever raised to the lerp value, never lowered, so a
                // larger value already set is kept.
                if (world.fixed(world.lerp(4000, 4500, world.entityTimers[id] - 64)) > world.entityVelY[id])
                {
                    world.entityVelY[id] = world.fixed(world.lerp(4000, 4500, world.entityTimers[id] - 64));
                    return;
                }
                return;

            // While running is false, the timer is stepped back by one on each call and nothing
            // spawns. Otherwise, every 64 values from 64 to 1024 it spawns type 200 or 201 at X
            // scrollX*1000 and Y 0, eight of each.
            case 289:
                if (!world.running)
                {
                    world.entityTimers[id]--;
                    return;
                }
                // Scripted spawns at the right screen edge
                if (world.entityTimers[id] == 64)
                {
                    world.spawnEntity(world.scrollX * 1000, 0, 200);
                    return;
                }
                if (world.entityTimers[id] == 128)
                {
                    world.spawnEntity(world.scrollX * 1000, 0, 201);
                    return;
                }
                if (world.entityTimers[id] == 192)
                {
                    world.spawnEntity(world.scrollX * 1000, 0, 201);
                    return;
                }
                if (world.entityTimers[id] == 256)
                {
                    world.spawnEntity(world.scrollX * 1000, 0, 200);
                    return;
                }
                if (world.entityTimers[id] == 320)
                {
                    world.spawnEntity(world.scrollX * 1000, 0, 201);
                    return;
                }
                if (world.entityTimers[id] == 384)
                {
                    world.spawnEntity(world.scrollX * 1000, 0, 200);
                    return;
                }
                if (world.entityTimers[id] == 448)
                {
                    world.spawnEntity(world.scrollX * 1000, 0, 200);
                    return;
                }
                if (world.entityTimers[id] == 512)
                {
                    world.spawnEntity(world.scrollX * 1000, 0, 201);
                    return;
                }
                if (world.entityTimers[id] == 576)
                {
                    world.spawnEntity(world.scrollX * 1000, 0, 200);
                    return;
                }
                if (world.entityTimers[id] == 640)
                {
                    world.spawnEntity(world.scrollX * 1000, 0, 201);
                    return;
                }
                if (world.entityTimers[id] == 704)
                {
                    world.spawnEntity(world.scrollX * 1000, 0, 201);
                    return;
                }
                if (world.entityTimers[id] == 768)
                {
                    world.spawnEntity(world.scrollX * 1000, 0, 201);
                    return;
                }
                if (world.entityTimers[id] == 832)
                {
                    world.spawnEntity(world.scrollX * 1000, 0, 200);
                    return;
                }
                if (world.entityTimers[id] == 896)
                {
                    world.spawnEntity(world.scrollX * 1000, 0, 201);
                    return;
                }
                if (world.entityTimers[id] == 960)
                {
                    world.spawnEntity(world.scrollX * 1000, 0, 200);
                    return;
                }
                if (world.entityTimers[id] == 1024)
                {
                    world.spawnEntity(world.scrollX * 1000, 0, 200);
                    return;
                }
                // sequenceDone is set only on the call whose timer is exactly 1280, 256 values
                // after the last spawn.
                if (world.entityTimers[id] == 1280)
                {
                    world.sequenceDone = true;
                }
                return;

            // Behaviour codes without a case do nothing.
            default:
                return;
        }

        // Shared walk cycle for behaviours 272 and 273
        world.horizontalOverride = true;
        // Stands still below 256, walks left at fixed(-2000) until 288, and pauses until 352. It
        // then walks right at fixed(2000) until 384 and pauses until 448. Both walks last 32
        // values at equal speed, so a full cycle nets no horizontal velocity.
        if (world.entityTimers[id] < 256)
        {
            world.entityVelX[id] = 0;
            return;
        }
        if (world.entityTimers[id] < 288)
        {
            // Type 313 spawns a type-328 entity on each call whose timer is exactly 256, which
            // includes each pass after the rewind below.
            if (world.entityTimers[id] == 256 && world.entityTypes[id] == 313)
            {
                world.spawnEntity(world.entityX[id], world.entityY[id], 328);
            }
            world.entityVelX[id] = world.fixed(-2000);
            return;
        }
        if (world.entityTimers[id] < 352)
        {
            world.entityVelX[id] = 0;
            return;
        }
        if (world.entityTimers[id] < 384)
        {
            world.entityVelX[id] = world.fixed(2000);
            return;
        }
        if (world.entityTimers[id] < 448)
        {
            world.entityVelX[id] = 0;
            return;
        }
        // Rewinding to 255 rather than 0 skips the initial wait, since the next larger value, 256,
        // starts the left walk again.
        world.entityTimers[id] = 255;
    }

}
