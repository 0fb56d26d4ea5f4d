/**
 * Runs one tick of movement logic for entity slot i. It looks up a behaviour id from the entity's
 * kind and writes velocities, positions, animation frames, phase counters and world-wide flags
 * directly into the GameWorld arrays. Many branches use entity 0's position or velocity as the
 * reference that they follow, chase, aim at or mirror. Several branches read and write shared
 * world flags such as reversing, bouncing, chasing, waitingLeft, focusIndex and alignedX/alignedY,
 * so the order in which slots are executed within a tick changes the outcome. Behaviour ids with
 * no case here are passed to the EntityBehavior fallback, which is built over the same world.
 */
public final class ActionHandler {
    /**
     * Shared state holding parallel per-entity arrays indexed by slot, plus the world-level flags
     * that several branches use to coordinate.
     */
    public GameWorld world;
    /**
     * Handles every behaviour id without a case in execute; the constructor builds it over the
     * same world so both see identical arrays.
     */
    public EntityBehavior fallback;

    /**
     * Binds this handler and its fallback to one world, so every later call works on that world's
     * arrays.
     */
    public ActionHandler(GameWorld gw) {
        world = gw;
        fallback = new EntityBehavior(gw);
    }

    /**
     * Slot i must be valid in all the parallel arrays, because every branch indexes them with i.
     * Several branches return from inside the switch; since nothing follows the switch, a return
     * has the same effect as a break.
     */
    public final void execute(int i) {
        // Two lookups pick the branch: entityKinds gives the kind of slot i, and behaviorIds maps
        // that kind to a case label, so different kinds can share one behaviour.
        switch (world.behaviorIds[world.entityKinds[i]]) {
        case 0x00:
            // A queued refresh runs before the stage check and before any movement for this slot.
            if (world.refreshPending)
                world.refresh();
            // The stage advances at most once per call. If progress jumps past several limits at
            // once, it takes that many calls to catch up.
            if (world.progress >= world.stageLimits[world.stageIndex]) {
                world.stageCount++;
                world.stageIndex++;
                world.stageAdvanced = true;
            }
            // Kind 1 takes the steered path below, which always returns. Any other kind with this
            // behaviour only checks whether its frame is the last one of its animation set, and
            // calls switchAction(5) when it is.
            if (world.entityKinds[i] == 0x01) {
                // accel serves two purposes: it is the speed used on each axis and the half-width
                // of the dead zone for AI steering, so a larger jitter value both speeds up
                // movement and loosens the steering target.
                short accel = world.rand(world.jitterTable[world.jitterIndex]);
                // Under aiControl the move flags are rebuilt each tick to steer entity 0 towards
                // the point a quarter of the view width across and half its height down, in
                // thousandths. Example: viewWidth 240 puts the x target at 60000. With accel 2000,
                // moveRight is set above 62000 and moveLeft below 58000, and neither flag is set
                // between those values.
                if (world.aiControl) {
                    world.moveUp = false;
                    world.moveDown = false;
                    world.moveRight = false;
                    world.moveLeft = false;
                    world.moveFire = false;
                    // While aiControl is on, reverseQueued is held at the opposite of reversing
                    // every tick; the companion behaviour (case 4) reads and clears it.
                    if (world.reversing)
                        world.reverseQueued = false;
                    else
                        world.reverseQueued = true;
                    if (world.posX[0x00] > (((world.viewWidth / 4) * 1000) + accel))
                        world.moveRight = true;
                    else if (world.posX[0x00] < (((world.viewWidth / 4) * 1000) - accel))
                        world.moveLeft = true;
                    // The vertical rule mirrors the horizontal one: moveUp is set when posY
                    // exceeds the midpoint by more than accel, and moveDown when it falls short by
                    // more than accel.
                    if (world.posY[0x00] > (((world.viewHeight / 2) * 1000) + accel))
                        world.moveUp = true;
                    else if (world.posY[0x00] < (((world.viewHeight / 2) * 1000) - accel))
                        world.moveDown = true;
                }
                // autoPilot overrides any flags set above. In phase 0 it only sets moveLeft and
                // jitterIndex 1. Later it reads velX from the previous tick, because velX is
                // zeroed only afterwards: it keeps moveLeft while entity 0 is short of the level's
                // far end and that velocity is positive; at or past the end it sets moveRight,
                // resets jitterIndex and removes the companion; past a third of the level with
                // negative velocity it sets moveRight; otherwise autoPilot switches off.
                if (world.autoPilot) {
                    world.moveUp = false;
                    world.moveDown = false;
                    world.moveRight = false;
                    world.moveLeft = false;
                    if (world.phase[0x00] == 0x00) {
                        world.moveLeft = true;
                        world.jitterIndex = 0x01;
                    } else {
                        // The far end is the level width in thousandths minus twice entity 0's
                        // half-width, so the whole sprite has to fit before the direction flips.
                        if ((world.posX[0x00] < (((world.levelWidth * 1000) - (world.halfWidth(0x00) * 0x02)))) && (world.velX[0x00] > 0x00)) {
                            world.moveLeft = true;
                            // The frame follows progress across the level in fifths.
                            // posX/1000/(levelWidth/5) gives 0 to 4, subtracting that from 4
                            // reverses it, and the result is scaled by a quarter of the last frame
                            // index. Example: levelWidth 500, posX 250000 and a 9-frame set give
                            // 250/100 = 2, then (4-2)×(8/4) = 4.
                            world.animIndex[0x00] = (byte) ((4 - (world.posX[i] / 1000 / (world.levelWidth / 5)))
                                    * ((world.animations[0x00].length - 0x01) / 0x04));
                        } else if (world.posX[0x00] >= ((world.levelWidth * 1000) - (world.halfWidth(0x00) * 0x02))) {
                            world.moveRight = true;
                            world.jitterIndex = 0x00;
                            world.removeEntity(world.companionIndex);
                        } else if ((world.posX[0x00] > (((world.levelWidth / 3) * 1000))) && (world.velX[0x00] < 0x00)) {
                            world.moveRight = true;
                        } else
                            world.autoPilot = false;
                    }
                }
                // Velocity is rebuilt from the move flags every tick, so entity 0 stops dead on
                // any tick when no flag is set.
                world.velX[0x00] = 0x00;
                world.velY[0x00] = 0x00;
                // wobble stays true only when no vertical move is applied below; only in that case
                // is the frame eased towards the middle of the set.
                boolean wobble = true;
                // Each move applies only while the sprite's edge stays in bounds, in thousandths.
                // The top edge must be above 0 for moveUp, and the bottom edge must be below
                // viewHeight for moveDown.
                if (world.moveUp && ((world.posY[0x00] - world.halfHeight(0x00)) > 0x00)) {
                    // Moving up steps the frame down one per tick and stops at frame 0.
                    if (world.animIndex[0x00] > 0x00)
                        world.animIndex[0x00]--;
                    wobble = false;
                    world.velY[0x00] = (short) -accel;
                }
                if (world.moveDown
                        && (((world.posY[0x00] + world.halfHeight(0x00)) / 1000) < world.viewHeight)) {
                    // Moving down steps the frame up one per tick and stops at the last index, so
                    // the frame never goes past the end of the set.
                    if (world.animIndex[0x00] < (world.animations[0x00].length - 0x01))
                        world.animIndex[0x00]++;
                    wobble = false;
                    world.velY[0x00] = accel;
                }
                // moveRight produces a negative x velocity and is allowed only while the left edge
                // is above 0.
                if (world.moveRight && ((world.posX[0x00] - world.halfWidth(0x00)) > 0x00))
                    world.velX[0x00] = (short) -accel;
                // moveLeft produces a positive x velocity and is allowed only while the right edge
                // is inside viewWidth; levelType 2 removes that limit.
                if (world.moveLeft
                        && ((((world.posX[0x00] + world.halfWidth(0x00)) / 1000) < world.viewWidth)
                                || (world.levelType == 0x02)))
                    world.velX[0x00] = accel;
                // After a vertical move the frame keeps the value just stepped, so the easing
                // below runs only on ticks without vertical movement.
                if (!wobble)
                    return;
                // ease the frame back towards the level pose
                if (world.animIndex[0x00] < (world.animations[0x00].length - 0x01) / 0x02)
                    world.animIndex[0x00]++;
                else if (world.animIndex[0x00] > (world.animations[0x00].length - 0x01) / 0x02)
                    world.animIndex[0x00]--;
                return;
            } else if (world.animIndex[i] == (world.animations[world.animSetOf[world.entityKinds[i]]].length - 1))
                world.switchAction(0x05);
            break;
        case 0x01:
            world.verticalOverride = true;
            break;
        // Behaviour 2 deliberately does nothing; having its own case also keeps it away from the
        // fallback.
        case 0x02:
            break;
        // Copies the velocity of the slot named in targetIndex[i], so the two move together.
        // targetIndex[i] must hold a valid slot.
        case 0x03:
            world.velX[i] = world.velX[world.targetIndex[i]];
            world.velY[i] = world.velY[world.targetIndex[i]];
            break;
        // Companion logic built on shared flags. A queued reverse becomes reverseNext when already
        // reversing, and chasing otherwise. Chasing homes in on entity 0's x. Bouncing keeps the
        // previous x velocity until the sprite would leave the view. Reversing copies entity 0
        // until reverseNext launches a bounce. Otherwise the entity hovers near a scatter point.
        // Every branch is followed by probe-based collision corrections on x and then y.
        case 0x04: {
            short dispersion = world.rand(0x2bf0);
            short jumpSeed = world.rand(-0x61b);
            short chaseSpeed = world.rand(0x753);
            short cushion = world.rand(0x7d0);
            // The scatter points sit at a quarter and three quarters of the view width, and both
            // edges at half of it; all four are scaled to thousandths below. Example: viewWidth
            // 240 gives 60000, 180000 and 120000.
            int scatterLeft = world.viewWidth / 4;
            int scatterRight = world.viewWidth / 4 * 3;
            int leftEdge = world.viewWidth / 2;
            int rightEdge = world.viewWidth / 2;
            scatterLeft *= 1000;
            scatterRight *= 1000;
            leftEdge *= 1000;
            rightEdge *= 1000;
            boolean blocked = false;
            // While bouncing, x velocity is kept from the previous tick so the bounce carries on;
            // y velocity is always reset.
            if (!world.bouncing)
                world.velX[i] = 0x00;
            world.velY[i] = 0x00;
            // The queued request is consumed here the same tick it is seen, so each request
            // changes state only once.
            if (world.reverseQueued) {
                if (world.reversing)
                    world.reverseNext = true;
                else
                    world.chasing = true;
                world.reverseQueued = false;
            }
            if ((world.chasing) && (!world.bouncing)) {
                if (world.posX[i] < world.posX[0x00])
                    world.velX[i] = chaseSpeed;
                else if (world.posX[i] > world.posX[0x00])
                    world.velX[i] = jumpSeed;
            } else if (world.bouncing) {
                // A bounce ends once the sprite, widened by dispersion, would cross either side of
                // the view.
                if (((world.posX[i] - world.halfWidth(i)) - dispersion) < 0x00)
                    world.bouncing = false;
                else if ((world.posX[i] + world.halfWidth(i)) + dispersion > (world.viewWidth * 1000)) {
                    world.bouncing = false;
                }
            } else if (world.reversing) {
                // The launch speed is dispersion, with its sign chosen by which side of entity 0
                // the entity is on. The side also sets waitingLeft. On one side only, a partner
                // slot, if one is set, is shifted by 12000. Reversing then ends and bouncing
                // begins.
                if (world.reverseNext) {
                    if (world.posX[i] > world.posX[0x00]) {
                        world.velX[i] = dispersion;
                        world.waitingLeft = false;
                        if (world.partnerIndex != -1)
                            world.posX[world.partnerIndex] -= 12000;
                    } else {
                        world.velX[i] = (short) -dispersion;
                        world.waitingLeft = true;
                    }
                    world.bouncing = true;
                    world.reverseNext = false;
                    world.reversing = false;
                } else {
                    // Until the launch, the entity copies entity 0's velocity exactly.
                    world.velX[i] = world.velX[0x00];
                    world.velY[i] = world.velY[0x00];
                }
            } else {
                // The idle entity steers to its chosen scatter point with a dead zone of 3000 on
                // each side. Example: scatterLeft 60000 leaves it still between 57000 and 63000.
                if (world.waitingLeft) {
                    if (world.posX[i] < (scatterLeft - 3000))
                        world.velX[i] = chaseSpeed;
                    else if (world.posX[i] > (scatterLeft + 3000))
                        world.velX[i] = jumpSeed;
                } else if (world.posX[i] < (scatterRight - 3000))
                    world.velX[i] = chaseSpeed;
                else if (world.posX[i] > (scatterRight + 3000))
                    world.velX[i] = jumpSeed;
                // waitingLeft flips according to the direction entity 0 is moving relative to this
                // entity. While this entity is still, a flip also needs entity 0 to be past the
                // view's midpoint.
                if (world.velX[i] != 0x00) {
                    if ((world.moveLeft) && (world.posX[0x00] > world.posX[i]))
                        world.waitingLeft = true;
                    if ((world.moveRight) && (world.posX[0x00] < world.posX[i]))
                        world.waitingLeft = false;
                } else {
                    if ((world.moveLeft) && (world.posX[0x00] > rightEdge) && (!world.waitingLeft))
                        world.waitingLeft = true;
                    if ((world.moveRight) && (world.posX[0x00] < leftEdge) && (world.waitingLeft))
                        world.waitingLeft = false;
                }
            }
            // If probe finds a nonzero tile at the leading edge plus the look-ahead for that
            // direction, and the second probe does not return 4, then velX plus one scroll step is
            // subtracted from x and blocked is set. A still entity is tested against the scroll
            // step alone.
            if (!world.reversing) {
                if (((world.velX[i] < 0x00)
                        && (((0x00 < world.probe((world.posX[i] - world.halfWidth(i)) + jumpSeed, world.posY[i], false))
                                && (world.probe((world.posX[i] - world.halfWidth(i)) + jumpSeed, world.posY[i], true) != 4)))
                        || ((world.velX[i] > 0x00)
                                && ((0x00 < world.probe(((world.posX[i] + world.halfWidth(i)) + chaseSpeed), world.posY[i], false))
                                        && (world.probe(((world.posX[i] + world.halfWidth(i)) + chaseSpeed), world.posY[i], true) != 4))))) {
                    world.posX[i] -= world.velX[i] + (world.scrollSpeed * 1000);
                    world.bouncing = false;
                    blocked = true;
                } else if ((world.velX[i] == 0x00)
                        && (0x00 < world.probe((world.posX[i] + world.halfWidth(i)) + (world.scrollSpeed * 1000), world.posY[i], false))
                        && (world.probe((world.posX[i] + world.halfWidth(i)) + (world.scrollSpeed * 1000), world.posY[i], true) != 4)) {
                    world.posX[i] -= world.scrollSpeed * 1000;
                    blocked = true;
                }
            }
            // Vertical following runs only when x velocity is zero, the x move was blocked, or
            // chasing is on. It closes on entity 0's y with a dead zone of 3000.
            if ((!world.reversing)
                    && ((world.velX[i] == 0x00) || (((world.velX[i] != 0x00) && (blocked)) || (world.chasing)))) {
                if (world.posY[i] < (world.posY[0x00] - 3000))
                    world.velY[i] = cushion;
                else if (world.posY[i] > (world.posY[0x00] + 3000))
                    world.velY[i] = (short) -cushion;
            }
            // y uses the same two-probe test, with cushion as the look-ahead, and subtracts velY
            // when something is hit.
            if (!world.reversing) {
                if (((world.velY[i] < 0x00)
                        && (((0x00 < world.probe(world.posX[i], (world.posY[i] - world.halfHeight(i)) - cushion, false))
                                && (world.probe(world.posX[i], (world.posY[i] - world.halfHeight(i)) - cushion, true) != 4)))
                        || ((world.velY[i] > 0x00)
                                && (0x00 < world.probe(world.posX[i], (world.posY[i] + world.halfHeight(i)) + cushion, false))
                                && (world.probe(world.posX[i], (world.posY[i] + world.halfHeight(i)) + cushion, true) != 4))))
                    world.posY[i] -= world.velY[i];
                // Once the sprite's right edge is below 0, it is parked one sprite width left of 0
                // at mid level height; outside chasing it is then set to wait on the left.
                if (world.posX[i] + (world.spriteWidth(i) * 1000) < 0x00) {
                    world.posX[i] = -(world.spriteWidth(i) * 1000);
                    world.posY[i] = (world.levelHeight / 2) * 1000;
                    if (!world.chasing)
                        world.waitingLeft = true;
                }
            }
        }
            break;
        // Copies entity 0's velocity.
        case 0x08:
            world.velX[i] = world.velX[0x00];
            world.velY[i] = world.velY[0x00];
            break;
        // Follows entity 0 at an offset. xDist and yDist are this entity's position minus its
        // kind's anchor (in thousandths) minus entity 0's position. While entity 0 moves along an
        // axis, belt is added only while that distance stays inside the drift range. On an idle
        // axis, belt is added when the distance is negative and subtracted when it is positive.
        // Example: posX 50000, anchor 10, entity 0 at 45000 gives -5000, so velX gains belt.
        case 0x09: {
            world.velX[i] = world.velX[0x00];
            world.velY[i] = world.velY[0x00];
            int xDist = world.posX[i] - (world.anchorX[world.entityKinds[i]] * 1000);
            xDist -= world.posX[0x00];
            int yDist = world.posY[i] - (world.anchorY[world.entityKinds[i]] * 1000);
            yDist -= world.posY[0x00];
            short xDrift = world.rand(0x4e20);
            short yDrift = world.rand(0x3a98);
            short belt = world.rand(0x1388);
            if (world.moveRight || world.moveLeft) {
                if (world.moveRight && xDist < xDrift)
                    world.velX[i] += belt;
                else if (world.moveLeft && xDist > -xDrift)
                    world.velX[i] -= belt;
            } else if (xDist < 0x00)
                world.velX[i] += belt;
            else if (xDist > 0x00)
                world.velX[i] -= belt;
            if (world.moveUp || world.moveDown) {
                if (world.moveUp && yDist < yDrift)
                    world.velY[i] += belt;
                else if (world.moveDown && yDist > -yDrift)
                    world.velY[i] -= belt;
            } else if (yDist < 0x00)
                world.velY[i] += belt;
            else if (yDist > 0x00)
                world.velY[i] -= belt;
        }
            break;
        // Kinds 0x42 and 0x10 get smaller limits than the default. For phases below 64, y velocity
        // is the negated rand of a ramp fed phase+32. From phase 64 on, the existing y velocity is
        // scaled each tick by mulFixed with 0x4b0. The frame is pinned to the last.
        case 0x10: {
            int limit = 0x1388;
            if (world.entityKinds[i] == 0x42)
                limit = 0xfa0;
            else if (world.entityKinds[i] == 0x10)
                limit = 0xbb8;
            if (world.phase[i] < 64)
                world.velY[i] = (short) -world.rand(world.ramp(limit, 0xafc, world.phase[i] + 32));
            else
                world.velY[i] = (short) GameWorld.mulFixed(world.velY[i], 0x4b0);
            world.animIndex[i] = (byte) (world.animationLength(i) - 0x01);
        }
            break;
        // Each drift speed grows with difficulty, read in thousandths: base plus
        // base×difficulty/1000. Example: difficulty 500 turns -10000 into -15000. Kind 0x44 takes
        // the fast drift, 0x11 the slow drift, and all other kinds the positive one.
        case 0x11: {
            int fastDrift = -10000 + ((-10000 * world.difficulty) / 1000);
            int slowDrift = -6000 + ((-6000 * world.difficulty) / 1000);
            int backDrift = 3000 + ((3000 * world.difficulty) / 1000);
            if (world.entityKinds[i] == 0x44)
                world.velX[i] = world.rand(fastDrift);
            else if (world.entityKinds[i] == 0x11)
                world.velX[i] = world.rand(slowDrift);
            else
                world.velX[i] = world.rand(backDrift);
        }
            break;
        // Moves with its target slot like behaviour 3; for phases below 4 the frame is forced to
        // -1.
        case 0x16:
            world.velX[i] = world.velX[world.targetIndex[i]];
            world.velY[i] = world.velY[world.targetIndex[i]];
            if (world.phase[i] < 0x04)
                world.animIndex[i] = -0x01;
            break;
        // This case and the next three set only x velocity from a constant, leaving y as it was.
        case 0x17:
            world.velX[i] = world.rand(0x2849);
            break;
        case 0x1c:
            world.velX[i] = world.rand(0x2710);
            break;
        case 0x1f:
            world.velX[i] = world.rand(0x3f7a);
            break;
        case 0x21:
            world.velX[i] = world.rand(0x57e4);
            break;
        // Same effect as behaviour 1.
        case 0x28:
            world.verticalOverride = true;
            break;
        // Behaviours 0x2a and 0x2b differ only in the sign of the y constant.
        case 0x2a:
            world.velX[i] = world.rand(0x3a98);
            world.velY[i] = world.rand(-0x1194);
            break;
        case 0x2b:
            world.velX[i] = world.rand(0x3a98);
            world.velY[i] = world.rand(0x1194);
            break;
        // Behaviours 0x2c and 0x2d set only y velocity, with opposite signs.
        case 0x2c:
            world.velY[i] = world.rand(-0x4e20);
            break;
        case 0x2d:
            world.velY[i] = world.rand(0x4e20);
            break;
        // Only x velocity is set, from a negative constant.
        case 0x36:
            world.velX[i] = world.rand(-0x2710);
            break;
        // Runs a 192-phase cycle. Below 96 it walks, choosing a new speed every sixth phase. From
        // 96 to 99 it sets verticalOverride with frame 0. From 100 to 107 it holds frame 17 and
        // stores a horizontal shot speed in targetIndex, with the sign set by entity 0's side.
        // From 108 to 179 it calls spawnMoving each time the frame reaches 27. From 180 to 191 it
        // holds frames, and at 192 or above the phase resets to 0.
        case 0x41: {
            short step = world.rand(0xb3b);
            if (world.phase[i] < 96) {
                // On each such phase, velocity starts at minus the scroll step. It gets step when
                // the entity is less than a third of the level ahead of entity 0, or loses step
                // when it is more than half the level ahead, but only if probe six steps ahead
                // does not return 1.
                if (world.phase[i] % 6 == 0x00) {
                    world.velX[i] = (short) -(world.scrollSpeed * 1000);
                    if (world.posX[i] < (world.posX[0x00] + ((world.levelWidth / 3) * 1000))) {
                        if (world.probe(world.posX[i] + world.halfWidth(i) + step * 6, world.posY[i], false) != 0x01)
                            world.velX[i] = step;
                    } else if ((world.posX[i] > (world.posX[0x00] + ((world.levelWidth / 2) * 1000)))
                            && (world.probe(world.posX[i] - world.halfWidth(i) - step * 6, world.posY[i], false) != 0x01))
                        world.velX[i] -= step;
                }
                // A velocity left at minus the scroll step means no walk speed was chosen, and the
                // frame is decremented. Frames 17 and above wrap to -1.
                if (world.velX[i] == (short) -(world.scrollSpeed * 1000))
                    world.animIndex[i]--;
                if (world.animIndex[i] >= 17)
                    world.animIndex[i] = -0x01;
            } else if (world.phase[i] < 100) {
                world.verticalOverride = true;
                world.animIndex[i] = 0x00;
            } else if (world.phase[i] < 108) {
                world.animIndex[i] = 17;
                if (world.posX[0x00] < world.posX[i])
                    world.targetIndex[i] = world.rand(-0x7d0);
                else
                    world.targetIndex[i] = world.rand(0x3e8);
            } else if (world.phase[i] < 180) {
                // Frame 27 rewinds to 18, so a spawn happens once per pass from frame 18 to 27
                // during this window.
                if (world.animIndex[i] == 27) {
                    world.animIndex[i] = 18;
                    // spawns one of three kinds at random
                    int choice = Math.abs(world.random.nextInt() % 3);
                    // The remainder of nextInt by 3 lies in -2..2, so abs gives 0, 1 or 2. Each
                    // value spawns kind 16, 66 or 67, using the speed stored earlier in
                    // targetIndex.
                    if (choice == 0x00)
                        world.spawnMoving(world.posX[i], world.posY[i], world.targetIndex[i], 0x00, 16, -0x01);
                    else if (choice == 0x01)
                        world.spawnMoving(world.posX[i], world.posY[i], world.targetIndex[i], 0x00, 66, -0x01);
                    else
                        world.spawnMoving(world.posX[i], world.posY[i], world.targetIndex[i], 0x00, 67, -0x01);
                }
            } else if (world.phase[i] < 188)
                world.animIndex[i] = 17;
            else if (world.phase[i] < 192)
                world.animIndex[i] = 0x00;
            else
                world.phase[i] = 0x00;
        }
            break;
        // Kind 83 moves on every phase. Kind 94 waits until phase reaches rand(8), and its ramp
        // input is phase minus rand(8), so it follows kind 83's curve delayed whenever both calls
        // return the same value. Other kinds keep their velocity. The frame is always set to the
        // last one.
        case 0x43:
            if (world.entityKinds[i] == 83) {
                world.velX[i] = world.rand(-0xc35);
                world.velY[i] = world.rand(world.ramp(0x7d0, 0x1f40, world.phase[i]));
            } else if (world.entityKinds[i] == 94 && world.phase[i] >= world.rand(8)) {
                world.velX[i] = world.rand(-0xc35);
                world.velY[i] = world.rand(world.ramp(0x7d0, 0x1f40, world.phase[i] - world.rand(8)));
            }
            world.animIndex[i] = (byte) (world.animationLength(i) - 0x01);
            break;
        // At phase 0 it picks a sign on each axis from entity 0's side and sets autonomous unless
        // mode is 4. On every tick, a probe above 0 at the leading edge plus the push distance
        // moves it back by that distance. At phase 64 the phase is set to -1.
        case 0x44: {
            short pushX = world.rand(0x5dc);
            short pushY = world.rand(0x7d0);
            if (world.phase[i] == 0x00) {
                if (world.mode != 4)
                    world.autonomous = true;
                if (world.posX[0x00] < world.posX[i])
                    world.velX[i] = (short) -pushX;
                else
                    world.velX[i] = pushX;
                if (world.posY[0x00] < world.posY[i])
                    world.velY[i] = (short) -pushY;
                else
                    world.velY[i] = pushY;
            }
            if (world.velX[i] < 0x00 && world.probe(world.posX[i] - world.halfWidth(i) - pushX, world.posY[i], false) > 0x00)
                world.posX[i] += pushX;
            else if (world.velX[i] > 0x00 && world.probe(world.posX[i] + world.halfWidth(i) + pushX, world.posY[i], false) > 0x00)
                world.posX[i] -= pushX;
            if (world.velY[i] < 0x00 && world.probe(world.posX[i], world.posY[i] - world.halfHeight(i) - pushY, false) > 0x00)
                world.posY[i] += pushY;
            else if (world.velY[i] > 0x00 && world.probe(world.posX[i], world.posY[i] + world.halfHeight(i) + pushY, false) > 0x00)
                world.posY[i] -= pushY;
            if (world.phase[i] == 64)
                world.phase[i] = -0x01;
        }
            break;
        // Kind 125 does nothing for phases below 8, keeping its current velocity; after that it
        // behaves like the other kinds here.
        case 0x45:
            if (world.entityKinds[i] == 125 && world.phase[i] < 8)
                break;
            world.autonomous = true;
            world.velX[i] = world.rand(-0x753);
            break;
        // Uses the same ramp as behaviour 0x43 with the phase offset by 8.
        case 0x46:
            world.velX[i] = world.rand(-0xc35);
            world.velY[i] = world.rand(world.ramp(0x7d0, 0x1f40, world.phase[i] + 8));
            break;
        // Picks a facing frame towards entity 0: 1 or -1 by the sign of dx when the horizontal
        // distance is larger, and 0 otherwise, including ties.
        case 0x48: {
            world.verticalOverride = true;
            int dx = world.posX[i] - world.posX[0x00];
            int dy = world.posY[i] - world.posY[0x00];
            if (Math.abs(dx) > Math.abs(dy)) {
                if (dx < 0x00)
                    world.animIndex[i] = 0x01;
                else
                    world.animIndex[i] = -0x01;
            } else
                world.animIndex[i] = 0x00;
        }
            break;
        case 0x4b:
            world.autonomous = true;
            world.velX[i] = world.rand(-0x271);
            break;
        // Walker state machine keyed on phase. Phase 0 and above is a jump arc. Phase -1 searches
        // for ground below. Phase -2 walks, turning at walls and stopping at drops. Phases -9 to
        // -3 are a short hop with fixed frames. A kind-250 entity without a set direction is made
        // to face right first.
        case 0x51: {
            if (!world.hasDirection[i] && world.entityKinds[i] == 250)
                world.facingRight[i] = true;
            world.autonomous = true;
            world.velX[i] = 0x00;
            short stride = world.rand(0x2a3);
            short run = world.rand(0x4e2);
            // During the arc, x moves at run speed in the facing direction and y follows the ramp.
            // If probe finds something at the edge the arc is heading for, y stops and the phase
            // becomes -2.
            if (world.phase[i] >= 0x00) {
                if (!world.facingRight[i])
                    world.velX[i] -= run;
                else
                    world.velX[i] += run;
                world.velY[i] = world.rand(world.ramp(0xfa0, 0x1f40, world.phase[i]));
                if ((world.velY[i] > 0x00 && world.probe(world.posX[i], world.posY[i] + world.halfHeight(i) + world.velY[i], false) > 0x00)
                        || (world.velY[i] < 0x00 && world.probe(world.posX[i], world.posY[i] - world.halfHeight(i) + world.velY[i], false) > 0x00)) {
                    world.velY[i] = 0x00;
                    world.phase[i] = -0x02;
                }
                if (world.animIndex[i] != 12)
                    world.animIndex[i] = 12;
            } else if (world.phase[i] == -0x01) {
                // look for ground one or two units below the feet
                short drop;
                // drop tests 1000 and then 2000 below the feet at both bottom corners. It stops
                // early when either corner's probe returns 1, and ends at 3000 when neither finds
                // ground.
                for (drop = 1000; drop <= 2000
                        && (world.probe(world.posX[i] - world.halfWidth(i), world.posY[i] + world.halfHeight(i) + drop, false) != 0x01
                                && world.probe(world.posX[i] + world.halfWidth(i), world.posY[i] + world.halfHeight(i) + drop, false) != 0x01); drop += 1000) {
                }
                // Ground found at 2000, or not found at all, gives a fall of 2000 and a
                // decremented phase. Ground found at 1000 gives a fall of 1000 and phase -3.
                if (drop >= 2000) {
                    world.velY[i] = 2000;
                    world.phase[i]--;
                } else {
                    world.velY[i] = 1000;
                    world.phase[i] = -0x03;
                }
                if (world.animIndex[i] != 12)
                    world.animIndex[i] = 12;
            } else if (world.phase[i] == -0x02) {
                int aheadX;
                if (!world.facingRight[i])
                    aheadX = world.posX[i] - world.halfWidth(i) - stride;
                else
                    aheadX = world.posX[i] + world.halfWidth(i) + stride;
                // Looks ahead one stride at a third of the sprite height. A probe result of 1
                // there turns the walker round, and a result of 0 twelve units lower sets phase
                // -10 without turning; in both cases it takes no step.
                if (world.probe(aheadX, world.posY[i] + world.spriteHeight(i) / 3 * 1000, false) == 0x01) {
                    if (!world.facingRight[i])
                        world.facingRight[i] = true;
                    else
                        world.facingRight[i] = false;
                    world.phase[i] = -10;
                } else if (world.probe(aheadX, world.posY[i] + world.spriteHeight(i) / 3 * 1000 + 12000, false) == 0x00)
                    world.phase[i] = -10;
                else if (!world.facingRight[i])
                    world.velX[i] -= stride;
                else
                    world.velX[i] += stride;
                world.velY[i] = 0x00;
                world.phase[i]--;
                // While walking, frames 11 and above wrap to -1.
                if (world.animIndex[i] >= 11)
                    world.animIndex[i] = -0x01;
            } else if (world.phase[i] >= -9 && world.phase[i] <= -3) {
                if (!world.facingRight[i])
                    world.velX[i] -= run;
                else
                    world.velX[i] += run;
                world.velY[i] = -1000;
                if (world.phase[i] < -7)
                    world.animIndex[i] = 13;
                else if (world.phase[i] < -5)
                    world.animIndex[i] = 11;
                else
                    world.animIndex[i] = 12;
                // The hop ends by setting phase to 25, which re-enters the arc branch partway
                // along its ramp.
                if (world.phase[i] == -3)
                    world.phase[i] = 25;
            }
        }
            break;
        // At phase 0, kinds 98, 100, 102, 104 and 106 take their phase from rand(-9), and every
        // other kind starts at 1. Phase -1 is turned into 1. Positive phases run a schedule: below
        // 16 only y moves; from 16 to 35 both axes follow ramps offset by -16 and +4; from 36 on x
        // drifts at a constant rate and y is zero.
        case 0x52:
            if (world.phase[i] == 0x00) {
                switch (world.entityKinds[i]) {
                case 98:
                case 100:
                case 102:
                case 104:
                case 106:
                    world.phase[i] = world.rand(-9);
                    break;
                default:
                    world.phase[i] = 0x01;
                    break;
                }
            }
            if (world.phase[i] == -0x01)
                world.phase[i] = 0x01;
            world.autonomous = true;
            world.velX[i] = 0x00;
            if (world.phase[i] > 0x00) {
                if (world.phase[i] < 16)
                    world.velY[i] = world.rand(0xfa0);
                else if (world.phase[i] < 36) {
                    world.velX[i] -= world.rand(world.ramp(0xfa0, 0x1194, world.phase[i] - 16));
                    world.velY[i] = world.rand(world.ramp(0xfa0, 0x1194, world.phase[i] + 4));
                } else {
                    world.velX[i] -= world.rand(0xfa0);
                    world.velY[i] = 0x00;
                }
            }
            world.animIndex[i] = (byte) (world.animationLength(i) - 0x01);
            break;
        // Kind 108 takes its phase from rand(-9) at phase 0, while kind 109 at phase 0 and any
        // kind at phase -1 go to 1. Only positive phases move. The y schedule thresholds come from
        // rand(37) and rand(63) on every call.
        case 0x5d:
            if (world.phase[i] == 0x00 && world.entityKinds[i] == 108)
                world.phase[i] = world.rand(-9);
            if (world.phase[i] == -0x01 || (world.entityKinds[i] == 109 && world.phase[i] == 0x00))
                world.phase[i] = 0x01;
            if (world.phase[i] > 0x00) {
                world.autonomous = true;
                world.velX[i] = 0x00;
                world.velX[i] -= world.rand(0x9c4);
                if (world.phase[i] < world.rand(37))
                    world.velY[i] = world.rand(-0x7d0);
                else if (world.phase[i] < world.rand(63))
                    world.velY[i] = world.rand(world.ramp(0xfa0, 0x1194, world.phase[i] + 37));
                else
                    world.velY[i] = world.rand(0xfa0);
            }
            world.animIndex[i] = (byte) (world.animationLength(i) - 0x01);
            break;
        // Follows a timeline built cumulatively from rand(128) plus 24, 20, 24 and 64. Phases
        // before delay stay still. Then it climbs, hovers at rise, climbs again and drifts at half
        // rise, and after that x jumps one view width left of 0. Example: if rand(128) returns
        // 128, the boundaries fall at 152, 172, 196 and 260.
        case 0x5e: {
            short rise = world.rand(-0xfa0);
            short delay = world.rand(128);
            int climbEnd = world.rand(128) + 24;
            int hoverEnd = world.rand(128) + 24 + 20;
            int secondClimbEnd = world.rand(128) + 24 + 20 + 24;
            int driftEnd = world.rand(128) + 24 + 20 + 24 + 64;
            world.velX[i] = 0x00;
            world.velY[i] = 0x00;
            if (!world.hurt[i]) {
                if (world.phase[i] >= delay) {
                    if (world.phase[i] < climbEnd)
                        world.velY[i] = world.rand(-world.ramp(0xfa0, 0xaf0, world.phase[i] - delay));
                    else if (world.phase[i] < hoverEnd)
                        world.velY[i] = rise;
                    else if (world.phase[i] < secondClimbEnd)
                        world.velY[i] = world.rand(-world.ramp(0xfa0, 0xaf0, world.phase[i] - climbEnd));
                    else if (world.phase[i] < driftEnd)
                        world.velY[i] = (short) (rise / 2);
                    else
                        world.posX[i] = 0 - world.viewWidth * 1000;
                }
                // x velocity is coupled to y through mulFixed with 0x1e8. Kinds 111 and 113 mirror
                // x, and kinds 112 and 113 mirror y. The scroll step is subtracted even when hurt.
                world.velX[i] -= GameWorld.mulFixed(0x1e8, world.velY[i]);
                if (world.entityKinds[i] == 111 || world.entityKinds[i] == 113)
                    world.velX[i] = (short) -world.velX[i];
                if (world.entityKinds[i] == 113 || world.entityKinds[i] == 112)
                    world.velY[i] = (short) -world.velY[i];
            }
            world.velX[i] += (short) -(world.scrollSpeed * 1000);
        }
            break;
        case 0x62: {
            // step advances by one every four phases (3×phase/12), so phase 40 gives 10. Kinds not
            // listed keep fireStep 99, which is reached only at phase 396.
            int step = 3 * world.phase[i] / 12;
            int fireStep = 99;
            switch (world.entityKinds[i]) {
            case 115:
                fireStep = 2;
                break;
            case 165:
                fireStep = 9;
                break;
            case 166:
                fireStep = 14;
                break;
            case 167:
                fireStep = 18;
                break;
            case 168:
                fireStep = 21;
                break;
            default:
                break;
            }
            // 999 marks a shot that was already aimed
            if (world.phase[i] >= 999)
                return;
            // Aiming also needs lives above 0. dx is moved off zero before dividing. The angle
            // comes from arctan of |1000·dy/dx|, the speeds scale with difficulty (difficulty 1000
            // gives 5000 and 7500), and the signs come from entity 0's side. Phase 999 then
            // freezes this velocity.
            if (step >= fireStep && world.lives > 0x00) {
                int dy = world.posY[0x00] - world.posY[i];
                int dx = world.posX[0x00] - world.posX[i];
                if (dx == 0x00)
                    dx++;
                int slope = Math.abs(1000 * dy / dx);
                int angle = GameWorld.arctan(slope);
                int speedX = 2500 + 2500 * world.difficulty / 1000;
                int speedY = 3750 + 3750 * world.difficulty / 1000;
                int shotX = world.rand(GameWorld.mulFixed(world.cos(angle), speedX));
                int shotY = world.rand(GameWorld.mulFixed(world.sin(angle), speedY));
                if (world.posX[0x00] < world.posX[i])
                    shotX = -shotX;
                if (world.posY[0x00] < world.posY[i])
                    shotY = -shotY;
                world.velX[i] = (short) shotX;
                world.velY[i] = (short) shotY;
                world.phase[i] = 999;
                return;
            }
            // Before firing, it drifts left with y taken from a negated ramp of the phase.
            world.autonomous = true;
            world.velX[i] = world.rand(-0x753);
            world.velY[i] = world.rand(-world.ramp(0x320, 0x1b58, world.phase[i]));
        }
            break;
        // Builds a chain. At phase 0 it records its position as the chain origin, shifts itself
        // 12000 for each remaining link and decrements chainRemaining. At phase 12, while links
        // remain, it spawns another entity of the same kind at the origin minus rand(64)×1000, and
        // that entity runs this same case.
        case 0x6a:
            world.autonomous = true;
            world.velY[i] = world.rand(world.ramp(0xaf0, 0x75a, world.phase[i]));
            world.velX[i] = world.rand(world.ramp(0xbb8, 0x75a, world.phase[i] + 48));
            if (world.phase[i] == 0x00) {
                world.chainOriginX = world.posX[i];
                world.chainOriginY = world.posY[i];
                world.posX[i] += 12000 * world.chainRemaining;
                world.posX[i] += 0;
                world.chainRemaining--;
            }
            if (world.phase[i] == 12 && world.chainRemaining > 0x00)
                world.spawn(world.chainOriginX - world.rand(64) * 1000, world.chainOriginY, (int) world.entityKinds[i]);
            break;
        // If neither left corner's probe returns 1, it moves left with no y velocity and returns.
        // Otherwise x stops and it moves vertically: negative for kind 123, positive for others.
        case 0x6b:
            world.autonomous = true;
            if (world.probe(world.posX[i] - world.halfWidth(i), world.posY[i] - world.halfHeight(i), false) != 0x01
                    && world.probe(world.posX[i] - world.halfWidth(i), world.posY[i] + world.halfHeight(i), false) != 0x01) {
                world.velY[i] = 0x00;
                world.velX[i] = world.rand(-0x4e2);
                return;
            }
            world.velX[i] = 0x00;
            if (world.entityKinds[i] == 123)
                world.velY[i] = world.rand(-0x7d0);
            else
                world.velY[i] = world.rand(0x7d0);
            break;
        case 0xc6:
            break;
        // Replaces itself with 8 entities of kind 284 whose phases are 0, -8, …, -56, then removes
        // its own slot.
        case 0xca:
            for (int n = 0x00; n < 8; n++) {
                int spawned = world.spawn(world.posX[i], world.posY[i], 284);
                world.phase[spawned] = (short) -(n * 8);
            }
            world.removeEntity(i);
            break;
        // This case and the next three differ only in velocity. Each writes tile 4 at its position
        // when probe with true returns 0 there.
        case 0xcb:
            world.autonomous = true;
            world.velX[i] = world.rand(-0xc35);
            if (world.probe(world.posX[i], world.posY[i], true) == 0x00)
                world.setTile(world.posX[i], world.posY[i], (short) 0x04);
            break;
        case 0xcc:
            world.autonomous = true;
            world.velX[i] = world.rand(0xc35);
            if (world.probe(world.posX[i], world.posY[i], true) == 0x00)
                world.setTile(world.posX[i], world.posY[i], (short) 0x04);
            break;
        case 0xcd:
            world.autonomous = true;
            world.velX[i] = 0x00;
            world.velY[i] = world.rand(0x1388);
            if (world.probe(world.posX[i], world.posY[i], true) == 0x00)
                world.setTile(world.posX[i], world.posY[i], (short) 0x04);
            break;
        case 0xce:
            world.autonomous = true;
            world.velX[i] = 0x00;
            world.velY[i] = world.rand(-0x1388);
            if (world.probe(world.posX[i], world.posY[i], true) == 0x00)
                world.setTile(world.posX[i], world.posY[i], (short) 0x04);
            break;
        // Before patternStart[1] it moves only on y. For patternSteps[1]×7 phases after that,
        // applyPattern drives it with the phase measured from the start. Afterwards autonomous is
        // cleared. Example: start 20 with 4 steps covers phases 20 to 47.
        case 0xd0: {
            world.autonomous = true;
            int patternBegin = world.patternStart[0x01];
            int patternEnd = patternBegin + world.patternSteps[0x01] * 7;
            if (world.phase[i] < patternBegin) {
                world.velX[i] = 0x00;
                world.velY[i] = world.rand(0x1068);
            } else if (world.phase[i] < patternEnd)
                world.applyPattern(0x01, 0x00, world.phase[i] - patternBegin, true, i);
            else
                world.autonomous = false;
            if (world.probe(world.posX[i], world.posY[i], true) == 0x00)
                world.setTile(world.posX[i], world.posY[i], (short) 0x04);
        }
            break;
        // Phase 0 sets up the swarm. Kind 300 records its hit points and clears swarmFree. While
        // its top edge after the next move is still above 0, it gets an upward speed, clears the
        // focus and decrements phase. Otherwise it makes the first kind-301 slot among the first
        // 60 the focus and leaves phase at 0. Other kinds set swarmFree and move in while x after
        // the move is within the level.
        case 0xfb:
            if (world.phase[i] == 0x00) {
                if (world.entityKinds[i] == 300) {
                    world.swarmFree = false;
                    world.leaderHitPoints = world.hitPoints[i];
                    if (world.posY[i] + world.velY[i] - world.halfHeight(i) > 0x00) {
                        world.velY[i] = world.rand(-0x7d0);
                        world.focusIndex = -0x01;
                        world.phase[i]--;
                        return;
                    }
                    for (int n = 0x00; n < 60; n++) {
                        if (world.entityKinds[n] == 301) {
                            world.focusIndex = n;
                            return;
                        }
                    }
                    return;
                }
                world.swarmFree = true;
                if (world.posX[i] + world.velX[i] <= world.levelWidth * 1000) {
                    world.velX[i] = world.rand(0x7d0);
                    world.phase[i]--;
                    return;
                }
                break;
            }
            // pick a new random heading when about to leave the level
            if (world.posX[i] - world.halfWidth(i) + world.velX[i] < 0x00
                    || world.posX[i] + world.halfWidth(i) + world.velX[i] > world.levelWidth * 1000
                    || world.posY[i] - world.halfHeight(i) + world.velY[i] < 0x00
                    || world.posY[i] + world.halfHeight(i) + world.velY[i] > world.levelHeight * 1000) {
                // spread is half of base, scaled by difficulty. Example: base 3200 and difficulty
                // 500 give 1600+800 = 2400. Each axis gets nextInt % spread, halved for the
                // leader. Components within ±500 are pushed out by 320 (0 becomes 320). A
                // component pointing further into the outer eighth of the level is negated.
                short base = world.rand(0xc80);
                int spread = base / 2 + base / 2 * world.difficulty / 1000;
                world.velX[i] = (short) (world.random.nextInt() % spread);
                world.velY[i] = (short) (world.random.nextInt() % spread);
                if (world.entityKinds[i] == 300) {
                    world.velX[i] /= 2;
                    world.velY[i] /= 2;
                }
                if (world.velX[i] > -500 && world.velX[i] < 500) {
                    if (world.velX[i] < 0x00)
                        world.velX[i] -= 320;
                    else
                        world.velX[i] += 320;
                }
                if (world.velY[i] > -500 && world.velY[i] < 500) {
                    if (world.velY[i] < 0x00)
                        world.velY[i] -= 320;
                    else
                        world.velY[i] += 320;
                }
                if ((world.posX[i] < world.levelWidth / 8 * 1000 && world.velX[i] < 0x00)
                        || (world.posX[i] > (world.levelWidth - world.levelWidth / 8) * 1000 && world.velX[i] > 0x00))
                    world.velX[i] = (short) -world.velX[i];
                if ((world.posY[i] < world.levelHeight / 8 * 1000 && world.velY[i] < 0x00)
                        || (world.posY[i] > (world.levelHeight - world.levelHeight / 8) * 1000 && world.velY[i] > 0x00))
                    world.velY[i] = (short) -world.velY[i];
            }
            // The leader sets swarmFree once no entity of kinds 301 to 310 remains.
            if (world.entityKinds[i] == 300 && world.countOf(301) + world.countOf(302) + world.countOf(303)
                    + world.countOf(304) + world.countOf(305) + world.countOf(306) + world.countOf(307)
                    + world.countOf(308) + world.countOf(309) + world.countOf(310) == 0x00)
                world.swarmFree = true;
            break;
        // Swarm member. The leader is the first kind-300 slot among the first 60. Phase 0 copies
        // the leader's velocity, and for the focus member it records the offset from the leader
        // and clears alignment. Phase 1 heads for entity 0 through pathTo. Phase 2 holds while
        // still inside the level. Phase 3 heads back to the formation spot. Phase 4 snaps to the
        // spot and passes the focus on.
        case 0x104: {
            short base = world.rand(0x1518);
            int speed = base / 2 + base / 2 * world.difficulty / 1000;
            int leader = -0x01;
            for (int n = 0x00; n < 60; n++) {
                if (world.entityKinds[n] == 300) {
                    leader = n;
                    break;
                }
            }
            // If the current focus belongs to a kind whose category is not 6, this entity takes
            // the focus.
            if (world.focusIndex != -0x01 && world.kindCategory[world.entityKinds[world.focusIndex]] != 6)
                world.focusIndex = i;
            if (world.phase[i] == 0x00) {
                world.velX[i] = world.velX[leader];
                world.velY[i] = world.velY[leader];
                if (world.focusIndex != i) {
                    world.phase[i]--;
                    return;
                }
                world.formationOffsetX = world.posX[i] - world.posX[leader];
                world.formationOffsetY = world.posY[i] - world.posY[leader];
                world.alignedX = false;
                world.alignedY = false;
                return;
            }
            if (world.phase[i] == 0x01) {
                int[] path = world.pathTo(world.posX[i], world.posY[i], world.posX[0x00], world.posY[0x00], speed);
                world.velX[i] = (short) path[0x00];
                world.velY[i] = (short) path[0x01];
                return;
            }
            if (world.phase[i] == 0x02) {
                if (world.posX[i] + world.velX[i] > 0x00 && world.posX[i] + world.velX[i] < world.levelWidth * 1000
                        && world.posY[i] + world.velY[i] > 0x00 && world.posY[i] + world.velY[i] < world.levelHeight * 1000) {
                    world.phase[i]--;
                    return;
                }
                break;
            }
            if (world.phase[i] == 0x03) {
                int[] path = world.pathTo(world.posX[i], world.posY[i], world.posX[leader] + world.formationOffsetX,
                        world.posY[leader] + world.formationOffsetY, speed);
                world.velX[i] = (short) path[0x00];
                world.velY[i] = (short) path[0x01];
                return;
            }
            // An axis counts as aligned when the entity is strictly within speed of the spot.
            // Example: spot 50000 and speed 2000 accept 48001 to 51999. Once an axis is aligned,
            // position and velocity are locked to the leader plus the offset.
            if (world.phase[i] == 0x04) {
                if (world.posX[i] > world.posX[leader] + world.formationOffsetX - speed
                        && world.posX[i] < world.posX[leader] + world.formationOffsetX + speed)
                    world.alignedX = true;
                if (world.posY[i] > world.posY[leader] + world.formationOffsetY - speed
                        && world.posY[i] < world.posY[leader] + world.formationOffsetY + speed)
                    world.alignedY = true;
                // If the next move would leave the level, it heads back towards the spot through
                // pathTo and both alignment flags are cleared.
                if (world.posX[i] + world.velX[i] < 0x00 || world.posX[i] + world.velX[i] > world.levelWidth * 1000
                        || world.posY[i] + world.velY[i] < 0x00 || world.posY[i] + world.velY[i] > world.levelHeight * 1000) {
                    int[] path = world.pathTo(world.posX[i], world.posY[i], world.posX[leader] + world.formationOffsetX,
                            world.posY[leader] + world.formationOffsetY, speed);
                    world.velX[i] = (short) path[0x00];
                    world.velY[i] = (short) path[0x01];
                    world.alignedX = false;
                    world.alignedY = false;
                }
                if (world.alignedX) {
                    world.posX[i] = world.posX[leader] + world.formationOffsetX;
                    world.velX[i] = world.velX[leader];
                }
                if (world.alignedY) {
                    world.posY[i] = world.posY[leader] + world.formationOffsetY;
                    world.velY[i] = world.velY[leader];
                }
                if (world.alignedX && world.alignedY) {
                    world.phase[i] = -0x01;
                    // hand the focus to the next swarm member, wrapping to the first
                    int firstMember = 0x00;
                    for (int n = 0x00; n < 60; n++) {
                        if (world.entityKinds[n] == 301 || world.entityKinds[n] == 302 || world.entityKinds[n] == 303
                                || world.entityKinds[n] == 304 || world.entityKinds[n] == 305 || world.entityKinds[n] == 306
                                || world.entityKinds[n] == 307 || world.entityKinds[n] == 308 || world.entityKinds[n] == 309
                                || world.entityKinds[n] == 310) {
                            if (firstMember == 0x00)
                                firstMember = n;
                            if (n > i) {
                                world.focusIndex = n;
                                break;
                            }
                        }
                    }
                    if (world.focusIndex == i)
                        world.focusIndex = firstMember;
                    return;
                }
                world.phase[i]--;
                return;
            }
        }
            break;
        // Any behaviour id not handled above is delegated to the fallback.
        default:
            fallback.updateEntity(i);
            break;
        }
    }
}
