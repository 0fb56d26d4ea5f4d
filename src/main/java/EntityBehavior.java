/**
 * Class that handles unique behavior for an entity
 */
public final class EntityBehavior {
	
	/**
	 * Shared game state that every behavior reads and writes; per-entity data sits in parallel
	 * arrays indexed by the slot number passed to updateEntity.
	 */
	public GameWorld world;
	/**
	 * Handles every behavior id that the switch in updateEntity does not match, and works on the
	 * same world arrays.
	 */
	public EntityUpdater fallback;
	
	/**
	 * The fallback updater is built from the same GameWorld, so both objects write the same entity
	 * arrays.
	 */
	public EntityBehavior(GameWorld gw)
	{
		this.world = gw;
		this.fallback = new EntityUpdater(gw);
	}

    /**
     * The method that does per-frame updating for an entity in the "entity list"
     * 
     * @param q The value in the entity list
     */
	public final void updateEntity(int q)
	{
    	// The entity's type is looked up in typeBehavior, so several types can share one behavior
    	// id, and many cases test entityType again to vary direction or timing. Most cases only
    	// set velX, velY, frame, timer or the world override flags and leave the actual movement
    	// to other code. Cases 73 and 76 also move posX and posY directly.
    	switch (world.typeBehavior[world.entityType[q]])
    	{
    	// Holds a fixed velocity of scaleSpeed(-9000) and loses one health on each call while the
    	// tile under its center has value 1.
    	case 20:
    	{
    		world.velX[q] = world.scaleSpeed(-9000);
    		if (world.tileAt(world.posX[q], world.posY[q], false) == 1)
    			world.health[q]--;
    		return;
    	}
    	case 21:
    	{
			// Steers toward slot 0 at a scaled 4000, passing 4000 as the last argument. Health
			// drains on tile value 1 the same way as in case 20.
			short speed = world.scaleSpeed(4000);
			world.steerTowards(q, 0, speed, 4000);
    		if (world.tileAt(world.posX[q], world.posY[q], false) == 1)
    			world.health[q]--;
    		// Pins the animation to the last frame of its sprite on every call.
    		world.frame[q] = (byte)(world.frameCount(q) - 1);
    		return;
    	}
    	case 29:
    	{
			// Used by types 29 and 30. Type 29 negates its vertical velocity and stores its target
			// in firstHomingTarget, and type 30 uses secondHomingTarget. Both target fields belong
			// to the world, not to the entity, so any projectile in its first four ticks resets
			// both fields to -1.
			short startSpeed = world.scaleSpeed(2000), topSpeed = world.scaleSpeed(6000);
			// During timer 0 to 3 it launches diagonally at startSpeed on both axes before it
			// starts searching.
			if (world.timer[q] < 4) {
				world.velX[q] = startSpeed;
				world.velY[q] = startSpeed;
				if (world.entityType[q] == 29)
					world.velY[q] = (short)(-world.velY[q]);
				world.firstHomingTarget = -1;
				world.secondHomingTarget = -1;
			}	// Don't start looking for targets until a slight delay
			else if (world.timer[q] >= 4) {
				// Runs the search phase while this type's target field is -1. Each tick velX is
				// scaled by scaleBy(..., 1200) while it stays below scaleBy(topSpeed, 1200), and
				// velY gets a small scaled drift of 125.
				if (world.entityType[q] == 29 && world.firstHomingTarget == -1 ||
					world.entityType[q] == 30 && world.secondHomingTarget == -1) {
					if (world.velX[q] < GameWorld.scaleBy(topSpeed, 1200))
						world.velX[q] = (short)GameWorld.scaleBy(world.velX[q], 1200);
					world.velY[q] = world.scaleSpeed(125);
					if (world.entityType[q] == 29)
						world.velY[q] = (short)(-world.velY[q]);
					// The scan starts only once velX reaches topSpeed. It checks slots 0 to 59 for
					// a live entity of category 5 or 6 whose box overlaps a full-map-height column
					// from posX to posX plus tileWidth*1000. It skips both stored targets, so the
					// two projectile types never pick the same slot.
					if (world.velX[q] >= topSpeed)
						for (int n = 0; n < 60; n++)
							if ((world.typeCategory[world.entityType[n]] == 5 || world.typeCategory[world.entityType[n]] == 6) &&
								GameWorld.rectsOverlap(world.posX[q], 0, world.posX[q] + world.tileWidth(q)*1000, world.mapHeight*1000, world.posX[n] - world.halfWidth(n), world.posY[n] - world.halfHeight(n), world.posX[n] + world.halfWidth(n), world.posY[n] + world.halfHeight(n)) &&
								world.health[n] > 0 && n != world.firstHomingTarget && n != world.secondHomingTarget) {
								if (world.entityType[q] == 29)
									world.firstHomingTarget = n;
								else
									world.secondHomingTarget = n;
								// The first match wins, so lower slot numbers take priority.
								break;
							}
				}	// Look for target
				else if (world.entityType[q] == 29) {
					// -2 marks a target that has died. The projectile then stops steering and
					// keeps its last velocity, and it never searches again because the search runs
					// only on -1.
					if (world.firstHomingTarget != -2)
						if (world.health[world.firstHomingTarget] <= 0)
							world.firstHomingTarget = -2;
						else
							world.steerTowards(q, world.firstHomingTarget, topSpeed, 15000);
				}	// Turn towards target
				else
					if (world.secondHomingTarget != -2)
						if (world.health[world.secondHomingTarget] <= 0)
							world.secondHomingTarget = -2;
						else
							world.steerTowards(q, world.secondHomingTarget, topSpeed, 15000);
			}
			// frameTick and frameStep are world-wide values, so every entity using this case adds
			// the same offset to its last frame.
			world.frame[q] = (byte)(world.frameCount(q) - 1 + (world.frameTick * world.frameStep));
			return;
		}
    	case 34:
		{
			// Follows walls. dirX and dirY are the preferred directions. The default is +1
			// horizontally and -1 vertically. Types 62 to 65 flip dirX, and types 58, 59, 64 and
			// 65 flip dirY.
			short speed = world.scaleSpeed(16000);
			int dirX = 1, dirY = -1;
			if (world.entityType[q] == 62 || world.entityType[q] == 63 ||
				world.entityType[q] == 64 || world.entityType[q] == 65)
				dirX = -1;
			if (world.entityType[q] == 58 || world.entityType[q] == 59 ||
				world.entityType[q] == 64 || world.entityType[q] == 65)
				dirY = 1;
			// A negative timer leaves every value untouched.
			if (world.timer[q] >= 0) {
				// At timer 32 health is set to 0, but the direction choice below still runs on
				// this call.
				if (world.timer[q] == 32)
					world.health[q] = 0;	// Despawn when the timer runs out
				// Candidates are tried in order: preferred vertical, preferred horizontal,
				// opposite vertical, opposite horizontal, then stop. Each probe looks one speed
				// step ahead for tile value 0. The velY test stops it from switching to the
				// preferred vertical direction while it is already moving the opposite way.
				if (world.tileAt(world.posX[q], world.posY[q] + speed*dirY, false) == 0 &&
					world.velY[q] != speed*-dirY) {
					world.velY[q] = (short)(speed*dirY);
					world.verticalOverride = true;
				}	// Up/Down
				else if (world.tileAt(world.posX[q] - world.scrollSpeed*1000 + speed*dirX, world.posY[q], false) == 0 &&
						 world.velX[q]*dirX + world.scrollSpeed*1000 >= 0) {
					world.velY[q] = 0;
					world.velX[q] = (short)(speed*dirX);
					world.horizontalOverride = true;
				}	// Right/Left
				else if (world.tileAt(world.posX[q], world.posY[q] + speed*-dirY, false) == 0) {
					world.verticalOverride = true;
					world.velY[q] = (short)(speed*-dirY);
				}	// Down/Up
				else if (world.tileAt(world.posX[q] - world.scrollSpeed*1000 - speed*dirX, world.posY[q], false) == 0) {
					world.velY[q] = 0;
					world.velX[q] = (short)(-(speed*dirX));
					world.horizontalOverride = true;
				}	// Left/Right
				else {
					world.verticalOverride = true;		// Stop
					world.velY[q] = 0;
				}
			}
			return;
		}
    	case 66:
		{
			// The steps are asymmetric (scaled -938 left versus 1563 right) and are chosen by
			// facingRight.
			short stepLeft = world.scaleSpeed(-938), stepRight = world.scaleSpeed(1563), drop, step = stepLeft;
			if (world.facingRight[q])
				step = stepRight;
			// velX restarts each call at minus the scroll, so any step is added on top of that
			// scroll cancellation.
			world.velX[q] = (short)-(world.scrollSpeed*1000);
			if (world.timer[q] == 0) {
				// Probes at depths 1000 to 6000 below the bottom edge, at a third of the tile
				// width to each side. The first depth with tile value 1 on either side ends the
				// loop. For example, ground 3000 below gives drop=3000, and no hit leaves drop at
				// 7000.
				for (drop = 1000; drop <= 6000; drop += 1000)
					if (world.tileAt(world.posX[q] - world.tileWidth(q)/3*1000, world.posY[q] + world.halfHeight(q) + drop, false) == 1 ||
						world.tileAt(world.posX[q] + world.tileWidth(q)/3*1000, world.posY[q] + world.halfHeight(q) + drop, false) == 1)
						break;
				// A hit only at the deepest probe (6000) also takes this branch. The timer is
				// stepped back so the entity stays in state 0 while falling at 6000.
				if (drop >= 6000) {
					world.velY[q] = 6000;
					world.timer[q]--;
				}	// Fall down trigger (no blocks nearby)
				else
					world.velY[q] = drop;	// Jump up
				if (world.frame[q] >= 5)
					world.frame[q] = (byte)-1;	// Set frame to "Y-Increasing" before AI starts
			}
			else if (world.timer[q] == 1) {
				world.frame[q] = 17;		// Set frame to "Falling" (platform frame)
				world.velY[q] = 0;		// End AI
			}
			else if (world.timer[q] == 2) {
				// Probes one step ahead of its leading edge at a third of its height below center.
				// Tile value 1 there sends it to state 3. Tile value 0 a further 12000 down means
				// a drop ahead and sends it to state 4.
				int facing = -1;
				if (world.facingRight[q])
					facing = 1;
				if (world.tileAt(world.posX[q] + facing*world.halfWidth(q) + step, world.posY[q] + world.tileHeight(q)/3*1000, false) == 1)
					world.timer[q] = 3;	// Check for wall in way
				else if (world.tileAt(world.posX[q] + facing*world.halfWidth(q) + step, world.posY[q] + world.tileHeight(q)/3*1000 + 12000, false) == 0)
					world.timer[q] = 4;	// Check for hole in way
				else {
					// With a clear path it steps forward and steps the timer back, so it stays in
					// state 2 for the next call.
					world.velX[q] += step;
					world.timer[q]--;
					if (world.frame[q] >= 17)
						world.frame[q] = (byte)5;
				}
				world.velY[q] = 0;
			}	// Forward move
			else if (world.timer[q] == 4) {
				// State 4 shows frame 18, then steps the timer back to 3.
				world.velY[q] = 0;		// Move ended
				world.frame[q] = 18;		// Set frame to "Shocked"
				world.timer[q]--;
			}
			else if (world.timer[q] >= 5 && world.timer[q] < 7) {
				world.frame[q] = 16;		// Wait frames before jump
			}
			else if (world.timer[q] >= 7 && world.timer[q] < 30) {
				// States 7 to 29 form the jump. velX gets two steps, and velY is the negated
				// interpolate(2000, 16000, timer-7), so timer 7 passes 0 as the last argument.
				world.velX[q] += step*2;	// Jump move here
				world.velY[q] = (short)-world.interpolate(2000, 16000, world.timer[q] - 7);
				if (world.frame[q] >= 5)
					world.frame[q] = (byte)-1;	// Set frame to "Y-increasing"
			}
			else if (world.timer[q] == 30)
				world.timer[q] = -1;	// Reset AI
			break;
		}
    	case 73:
		{
			// Distances are posX or posY differences divided by 1000 and compared with these
			// scaled thresholds. Example: distanceX 100 lies in the 80 to 128 band, so velX is 0
			// and velY aligns toward slot 0. A value of 60 drifts right, away from slot 0. A value
			// of 200, or any negative value, is outside 48 to 160 and gets the approach branch.
			short minDistance = world.scaleSpeed(48), bandStart = world.scaleSpeed(80), bandEnd = world.scaleSpeed(128), maxDistance = world.scaleSpeed(160), approachSpeed = world.scaleSpeed(2000), alignSpeed = world.scaleSpeed(2700), driftSpeed = world.scaleSpeed(1500);
			int distanceX, distanceY, attackTick;
			// Only timer 0 and 16 run the positioning logic in the else branch. Every other value
			// belongs to the stop or attack sequence.
			if (world.timer[q] != 0 && world.timer[q] != 16) {
				if (world.timer[q] < 32) {
					if ((world.timer[q] == 15) || (world.timer[q] == 31))
						world.timer[q] = -1;
					else if (world.timer[q] < 15 &&
							(distanceY = (world.posY[q] - world.posY[0])/1000) >= -1 &&
							 distanceY <= 1) {
						world.velX[q] = 0;
						world.velY[q] = 0;
						world.timer[q] = 31;
					}	// Stop when level with the player
				}
				else if (world.timer[q] >= 32) {
					// attackTick counts from timer 32. Ticks 2 to 7 move right and ticks 8 to 13
					// move left. At tick 2, an entity with linkedEntity -1 and skillLevel at 0 or
					// below only sets linkedEntity to -2 and fires nothing, so on that skill level
					// its first attack has no shots.
					attackTick = world.timer[q] - 32;
					world.velY[q] = 0;
					if (attackTick >= 2 && attackTick <= 13) {
						if (attackTick > 1 && attackTick < 8) {
							if (attackTick == 2) {
								if (world.linkedEntity[q] == -1 && world.skillLevel <= 0)
									world.linkedEntity[q] = -2;
								else {
									world.spawnProjectile(world.posX[q], world.posY[q], -6000, 0, 18, -1);
									world.spawnProjectile(world.posX[q], world.posY[q], 0, 0, 19, -1);
								}
							}
							world.velX[q] = world.scaleSpeed(2000);	// Move right
						}
						else if (attackTick > 7 && attackTick < 14)
							world.velX[q] = world.scaleSpeed(-2000);	// Move left
					}
					else {	// Back to normal
						world.velX[q] = 0;
						// Timer 47 (attackTick 15) jumps to 15, and a later pass turns 15 into -1.
						if (attackTick == 15)
							world.timer[q] = 15;
					}
				}
			} else {	// Move towards player
				if ((distanceX = (world.posX[q] - world.posX[0])/1000) >= minDistance &&
					distanceX <= maxDistance) {
					if (distanceX >= bandStart &&
						distanceX <= bandEnd) {
						world.velX[q] = 0;
						if (world.posY[q] < world.posY[0])
							world.velY[q] = alignSpeed;	// Set movement
						else
							world.velY[q] = (short)-alignSpeed;
					}
					else {
						if (distanceX < bandStart)
							world.velX[q] = driftSpeed;
						else
							world.velX[q] = (short)-driftSpeed;
						if (world.posY[q] < world.posY[0])
							world.velY[q] = driftSpeed;
						else
							world.velY[q] = (short)-driftSpeed;
					}
				}
				else {
					world.velY[q] = 0;
					if (distanceX < minDistance)
						world.velX[q] = approachSpeed;
					else
						world.velX[q] = (short)-approachSpeed;
				}
			}
			// When the tile one velocity step past the leading edge is nonzero, velX is subtracted
			// from posX. velX itself keeps its value.
			if ((world.velX[q] < 0 && world.tileAt(world.posX[q] - world.halfWidth(q) + world.velX[q], world.posY[q], false) > 0) ||
				((world.velX[q] > 0 && world.tileAt(world.posX[q] + world.halfWidth(q) + world.velX[q], world.posY[q], false) > 0)))
				world.posX[q] -= world.velX[q];		// Blocked horizontally
			if ((world.velY[q] < 0 && world.tileAt(world.posX[q], world.posY[q] - world.halfHeight(q) + world.velY[q], false) > 0) ||
				((world.velY[q] > 0 && world.tileAt(world.posX[q], world.posY[q] + world.halfHeight(q) + world.velY[q], false) > 0)))
				world.posY[q] -= world.velY[q];		// Blocked vertically
			// Horizontal velocity decides the frame last, so it overrides the vertical choice: 0
			// for positive, 1 for negative, and 2 only when both velocities are zero.
			world.frame[q] = (byte)2;
			if (world.velY[q] < 0)
				world.frame[q] = (byte)1;
			else if (world.velY[q] > 0)
				world.frame[q] = (byte)0;
			if (world.velX[q] < 0) {
				world.frame[q] = (byte)1;
				return;
			} else if (world.velX[q] > 0) {
				world.frame[q] = (byte)0;
				return;
			}	// Set frame based on direction
			break;
		}
    	case 74:
		{
			int shotInterval = 0;
			short drop;
			// Both velocities and the horizontal override are reset on every call, so each branch
			// below sets only what it needs.
			world.velX[q] = 0;
			world.horizontalOverride = true;
			world.velY[q] = 0;
			if (world.timer[q] < 1) {
				// Uses the same ground probe as case 66, but only 1000 and 2000 deep. A hit at
				// 2000, or no hit, counts as falling.
				for (drop = 1000; drop <= 2000; drop += 1000)
					if (world.tileAt(world.posX[q], world.posY[q] + world.halfHeight(q) + drop, false) == 1)
						break;	// Jump up trigger
				if (drop >= 2000) {
					world.velY[q] = 2000;
					world.timer[q]--;
				}	// Fall down
				else
					world.velY[q] = 1000;	// Jump up
				if (world.frame[q] < 1)
					world.frame[q] = (byte)1;
				// Once the frame reaches the last index of the sprite's frame list it wraps to 1,
				// so the loop never shows frame 0.
				if (world.frame[q] == world.spriteFrames[world.typeSprite[world.entityType[q]]].length - 1)
					world.frame[q] = (byte)1;	// Fell down
			}
			else if (world.timer[q] < 3) {	// Wait a few frames
				world.frame[q] = (byte)0;
			}
			else if (world.timer[q] < 35 || world.timer[q] < 71) {
				world.frame[q] = (byte)-1;
			}
			else {
				// From timer 71 a fixed script runs: 71 to 102 jump back, 103 to 134 pause, 135 to
				// 198 long jump, 199 to 230 pause, 231 ground probe, 232 and 233 wait, and frame
				// -1 after that.
				if (world.timer[q] < 103) {
					world.velY[q] = world.scaleSpeed(-2000);
					world.velX[q] += 1000;
					if (world.frame[q] < 1)
						world.frame[q] = (byte)1;
					if (world.frame[q] == world.spriteFrames[world.typeSprite[world.entityType[q]]].length - 1)
						world.frame[q] = (byte)1;
				}	// Short jump backwards
				else if (world.timer[q] < 135) {
					if (world.frame[q] < 1)
						world.frame[q] = (byte)1;
					if (world.frame[q] == world.spriteFrames[world.typeSprite[world.entityType[q]]].length - 1)
						world.frame[q] = (byte)1;
				}	// Pause
				else if (world.timer[q] < 199) {
					world.velX[q] += world.scaleSpeed(3000);
					if (world.frame[q] < 1)
						world.frame[q] = (byte)1;
					if (world.frame[q] == world.spriteFrames[world.typeSprite[world.entityType[q]]].length - 1)
						world.frame[q] = (byte)1;
				}	// Long jump across room
				else if (world.timer[q] < 231) {
					if (world.frame[q] < 1)
						world.frame[q] = (byte)1;
					if (world.frame[q] == world.spriteFrames[world.typeSprite[world.entityType[q]]].length - 1)
						world.frame[q] = (byte)1;
				}	// Pause
				else if (world.timer[q] < 232) {
					world.velX[q] += world.scaleSpeed(2000);
					for (drop = 1000; drop <= 2000; drop += 1000)
						if (world.tileAt(world.posX[q], world.posY[q] + world.halfHeight(q) + drop, false) == 1)
							break;	// Jump up trigger
					if (drop >= 2000) {
						world.velY[q] = 2000;
						world.timer[q]--;
					}	// Fall down
					else
						world.velY[q] = 1000;	// Jump up
					if (world.frame[q] < 1)
						world.frame[q] = (byte)1;
					if (world.frame[q] == world.spriteFrames[world.typeSprite[world.entityType[q]]].length - 1)
						world.frame[q] = (byte)1;	// Fell down
				}	// Short jump
				else if (world.timer[q] < 234) {
					world.frame[q] = (byte)0;
				}	// Wait a few frames
				else
					world.frame[q] = (byte)-1;
			}
			// Every 80th timer value fires one type 21 projectile toward (-1, 0). Each of
			// skillLevel or extraDifficulty above 0, 1 and 2 adds one more direction, up to four
			// shots.
			if (world.timer[q] % 80 == 0) {
				world.spawnProjectile(world.posX[q], world.posY[q], -1, 0, 21, -1);
				if (world.skillLevel > 0 || world.extraDifficulty > 0)
					world.spawnProjectile(world.posX[q], world.posY[q], -1, -1, 21, -1);
				if (world.skillLevel > 1 || world.extraDifficulty > 1)
					world.spawnProjectile(world.posX[q], world.posY[q], 0, -1, 21, -1);
				if (world.skillLevel > 2 || world.extraDifficulty > 2)
					world.spawnProjectile(world.posX[q], world.posY[q], 1, -1, 21, -1);
			}
			// For example, skillLevel 2 gives an interval of 7.
			shotInterval = 9 - world.skillLevel;
			// Spawns a type 20 entity only when slot 0 is to its left and vertically between two
			// half-heights above and half a half-height below its center.
			if (world.timer[q] % shotInterval == 0 &&
				world.posX[0] < world.posX[q] &&
				world.posY[0] > world.posY[q] - world.halfHeight(q)*2 &&
				world.posY[0] < world.posY[q] + world.halfHeight(q)/2) {
				world.spawnEntity(world.posX[q], world.posY[q], 20);
			}
			break;
		}
    	case 76:
    	{
			// drift cancels the scroll, at -scrollSpeed*250 unless scrolling has stopped. Every
			// direction test compares velX with drift instead of with 0.
			short drift = 0;
			int probeOffset, moves, mirrored;
			if (!world.scrollStopped)
				drift = (short)(-world.scrollSpeed*250);
			probeOffset = world.percent(41000, 75);
			// Types 186 and 187 take 6 sub-steps per call, and the others take 4.
			if (world.entityType[q] == 186 || world.entityType[q] == 187)
				moves = 6;
			else
				moves = 4;	// Number of movement steps this frame
			// At timer 0 the type picks one axis: types 92, 175 and 187 move toward -X, types 176,
			// 177 and 186 toward +X, the listed types toward +Y, and the rest toward -Y.
			if (world.timer[q] == 0) {
				world.velX[q] = drift;
				if (world.entityType[q] == 92 || world.entityType[q] == 175 ||
					world.entityType[q] == 187)
					world.velX[q] -= 1000;
				else if (world.entityType[q] == 176 || world.entityType[q] == 177 ||
						 world.entityType[q] == 186)
					world.velX[q] += 1000;
				else if (world.entityType[q] == 178 || world.entityType[q] == 179 ||
						 world.entityType[q] == 185 || world.entityType[q] == 180 ||
						 world.entityType[q] == 200 || world.entityType[q] == 201)
					world.velY[q] = 1000;
				else
					world.velY[q] = (short)-1000;
			}	// Initial direction on spawn
			// The types listed here set mirrored, which swaps the sign tests in each pair of turn
			// rules below.
			switch (world.entityType[q]) {
			case 175:
				mirrored = 1;	break;
			case 176:
				mirrored = 1;	break;
			case 178:
				mirrored = 1;	break;
			case 179:
				mirrored = 1;	break;
			case 181:
				mirrored = 1;	break;
			case 182:
				mirrored = 1;	break;
			case 185:
				mirrored = 1;	break;
			case 200:
				mirrored = 1;	break;
			default:
				mirrored = 0;
			}
			// On each sub-step the first matching rule turns the entity when the tile ahead on its
			// current axis is nonzero. Example: an unmirrored entity moving right into a tile
			// switches to velY -1000, with velX back at drift.
			for (int move = 0; move < moves; move++) {
				if ((mirrored != 0 && world.velX[q] < drift && world.tileAt(world.posX[q] - world.halfWidth(q) - probeOffset + world.velX[q], world.posY[q] - world.tileHeight(q)/3*1000, false) > 0) || 
					(mirrored == 0 && world.velX[q] > drift && world.tileAt(world.posX[q] + world.halfWidth(q) + world.velX[q], world.posY[q] - world.tileHeight(q)/3*1000, false) > 0)) {
					world.velX[q] = drift;
					world.velY[q] = (short)-1000;
				}
				else if ((mirrored != 0 && world.velY[q] > 0 && world.tileAt(world.posX[q] - probeOffset/2, world.posY[q] + world.halfHeight(q) + world.velY[q], false) > 0) ||
						 (mirrored == 0 && world.velY[q] < 0 && world.tileAt(world.posX[q] - probeOffset/2, world.posY[q] - world.halfHeight(q) + world.velY[q], false) > 0)) {
					world.velX[q] = (short)(drift - 1000);
					world.velY[q] = 0;
				}
				else if ((mirrored != 0 && world.velX[q] > drift && world.tileAt(world.posX[q] + world.halfWidth(q) + world.velX[q], world.posY[q] - world.tileHeight(q)/3*1000, false) > 0) ||
					     (mirrored == 0 && world.velX[q] < drift && world.tileAt(world.posX[q] - world.halfWidth(q) - probeOffset + world.velX[q], world.posY[q] - world.tileHeight(q)/3*1000, false) > 0)) {
					world.velX[q] = drift;
					world.velY[q] = (short)1000;
				}
				else if ((mirrored != 0 && world.velY[q] < 0 && world.tileAt(world.posX[q] - probeOffset/2, world.posY[q] - world.halfHeight(q) + world.velY[q], false) > 0) ||
						 (mirrored == 0 && world.velY[q] > 0 && world.tileAt(world.posX[q] - probeOffset/2, world.posY[q] + world.halfHeight(q) + world.velY[q], false) > 0)) {
					world.velX[q] = (short)(drift + 1000);
					world.velY[q] = 0;
				}
				// A type 199 entity whose linkedEntity is q gets the same velocity. linked stays 0
				// when none is found, so slot 0 is never treated as a linked segment.
				int linked = 0;
				for (int seg = 0; seg < 60; seg++)
					if (world.entityType[seg] == 199 && world.linkedEntity[seg] == q) {
						linked = seg;
						break;
					}	// Find the segment linked to this entity
				if (linked > 0) {
					world.velX[linked] = world.velX[q];
					world.velY[linked] = world.velY[q];
				}
				// Position advances on every sub-step except the last. With 4 moves, three steps
				// are applied here.
				if (moves - 1 != move) {
					world.posX[q] += world.velX[q];
					world.posY[q] += world.velY[q];
					if (linked > 0) {
						world.posX[linked] += world.velX[q];
						world.posY[linked] += world.velY[q];
					}
				}
			}
			return;
		}
    	case 77:
			// velX is zeroed first, so the probe sits exactly at the right edge. An empty tile (0)
			// there gives velX 1500; otherwise the entity stays still.
			world.velX[q] = 0;
			world.horizontalOverride = true;
			if (world.tileAt(world.posX[q] + world.halfWidth(q) + world.velX[q], world.posY[q], false) == 0)
				world.velX[q] = 1500;
			break;
    	case 100:
			// Timer under 32 shows frame -1. From 32 to 47 it moves vertically, with type 116
			// going the negative way. From 48 to 127 it stops. After that the frame steps back by
			// two per call until it reaches -1.
			world.verticalOverride = true;
			if (world.timer[q] < 32)
				world.frame[q] = (byte)-1;
			else if (world.timer[q] < 48) {
				if (world.entityType[q] == 116)
					world.velY[q] = world.scaleSpeed(-1000);
				else
					world.velY[q] = world.scaleSpeed(1000);
				world.frame[q] = (byte)-1;
			}
			else if (world.timer[q] < 128) {
				world.velY[q] = 0;
				// Holding the frame one before the last keeps the animation from running past its
				// final frame.
				if (world.frame[q] == world.spriteFrames[world.typeSprite[world.entityType[q]]].length - 1)
					world.frame[q]--;
			}	// Animate
			else if (world.frame[q] > 1)
				world.frame[q] -= 2;
			else
				world.frame[q] = (byte)-1;
			break;
    	case 101:
		{
			// Each phase end adds its duration to the previous one. The third phase takes three
			// times arcDurations[0], and the fourth takes moveDurations[2].
			short phase1End = world.scaleSpeed(96);
			short phase2End = (short)(phase1End + 32);
			short phase3End = (short)(phase2End + world.arcDurations[0]*3);
			short phase4End = (short)(phase3End + world.moveDurations[2]);
			short phase5End = (short)(phase4End + 16);
			short phase6End = (short)(phase5End + 64);
			if (world.timer[q] < phase1End) {
				world.horizontalOverride = true;
				world.velX[q] = 0;
				world.frame[q] = (byte)-1;
			}
			else if (world.timer[q] < phase2End) {
				world.horizontalOverride = true;
				world.velX[q] = 0;
				world.velY[q] = world.scaleSpeed(-5000);
				// Being hurt in any of the first three movement phases skips straight to
				// phase4End.
				if (world.hurt[q])
					world.timer[q] = phase4End;
				if (world.frame[q] == 7)
					world.frame[q] = (byte)-1;
				if (world.entityType[q] > 118)
					world.velY[q] = (short)(-world.velY[q]);
			}
			else if (world.timer[q] < phase3End) {
				world.horizontalOverride = true;
				world.movePattern(0, 4, world.timer[q] - phase2End, false, q);
				if (world.hurt[q])
					world.timer[q] = phase4End;
				if (world.frame[q] == 7)
					world.frame[q] = (byte)-1;
				if (world.entityType[q] > 118)
					world.velY[q] = (short)(-world.velY[q]);
			}
			else if (world.timer[q] < phase4End) {
				world.horizontalOverride = true;
				world.movePattern(2, 6, world.timer[q] - phase3End, true, q);
				if (world.hurt[q])
					world.timer[q] = phase4End;
				if (world.frame[q] == 7)
					world.frame[q] = (byte)-1;
				if (world.entityType[q] > 118)
					world.velY[q] = (short)(-world.velY[q]);
			}
			else if (world.timer[q] < phase5End) {
				world.horizontalOverride = true;
				world.velX[q] = 0;
				world.velY[q] = 0;
				if (world.frame[q] <= 7)
					world.frame[q] = (byte)8;
				// Each hurt call in this phase adds one health.
				if (world.hurt[q])
					world.health[q]++;
			}
			else if (world.timer[q] <= phase6End) {
				world.horizontalOverride = false;
				// Reaching phase6End rewinds the timer to phase5End-1, so phases 5 and 6 repeat.
				if (world.timer[q] == phase6End)
					world.timer[q] = (short)(phase5End - 1);
				if (world.frame[q] == 35)
					world.frame[q] = (byte)23;
				// A velY of exactly 8000 marks the fall. It ends within 8000 of the map bottom by
				// stopping and rewinding to phase5End-1.
				if (world.velY[q] == 8000) {
					world.frame[q] = (byte)23;
					if (world.posY[q] > world.mapHeight*1000 - 8000) {
						world.timer[q] = (short)(phase5End - 1);
						world.velY[q] = 0;
					}
				}	// Falling down
				else if (world.hurt[q]) {
					world.velX[q] = 0;
					world.velY[q] = 8000;
				}	// Start falling down
				else if (world.timer[q] == phase5End) {
					// nextInt()%3250 ranges from -3249 to 3249 before scaling. A velocity is
					// redrawn until 64 calls of travel would still stay one tile width inside the
					// map.
					do {
						world.velX[q] = world.scaleSpeed(world.random.nextInt()%3250);
					} while (world.posX[q] + world.velX[q]*64 - world.tileWidth(q)*1000 < 0 ||
							 world.posX[q] + world.velX[q]*64 + world.tileWidth(q)*1000 > world.mapWidth*1000);
					do {
						world.velY[q] = world.scaleSpeed(world.random.nextInt()%2000);
					} while (world.posY[q] + world.velY[q]*64 - world.tileHeight(q)*1000 < 0 ||
							 world.posY[q] + world.velY[q]*64 + world.tileHeight(q)*1000 > world.mapHeight*1000);
				}	// New attack direction
			}
			break;
		}
    	// Behavior ids 108 to 121 each set one constant scaled velocity pair and never touch timer
    	// or frame.
    	case 108:
			world.velX[q] = 0;
			world.velY[q] = world.scaleSpeed(-4500);
			break;
    	case 109:
			world.velX[q] = world.scaleSpeed(1750);
			world.velY[q] = world.scaleSpeed(-4250);
			break;
    	case 110:
			world.velX[q] = world.scaleSpeed(3500);
			world.velY[q] = world.scaleSpeed(-3500);
			break;
    	case 111:
			world.velX[q] = world.scaleSpeed(4500);
			world.velY[q] = world.scaleSpeed(-2000);
			break;
    	case 113:
			world.velX[q] = world.scaleSpeed(3500);
			world.velY[q] = world.scaleSpeed(3500);
			break;
    	case 114:
			world.velX[q] = world.scaleSpeed(1750);
			world.velY[q] = world.scaleSpeed(4250);
			break;
    	case 116:
			world.velX[q] = world.scaleSpeed(-1750);
			world.velY[q] = world.scaleSpeed(4250);
			break;
    	case 117:
			world.velX[q] = world.scaleSpeed(-3500);
			world.velY[q] = world.scaleSpeed(3500);
			break;
    	case 118:
			world.velX[q] = world.scaleSpeed(-4500);
			world.velY[q] = world.scaleSpeed(2000);
			break;
    	case 119:
			world.velX[q] = world.scaleSpeed(-4500);
			world.velY[q] = world.scaleSpeed(-2000);
			break;
    	case 120:
			world.velX[q] = world.scaleSpeed(-3500);
			world.velY[q] = world.scaleSpeed(-3500);
			break;
    	case 121:
			world.velX[q] = world.scaleSpeed(-1750);
			world.velY[q] = world.scaleSpeed(-4250);
			break;
    	case 153:
    	{
			short speed = world.scaleSpeed(2000);
			// velX is zeroed on every call, so the horizontal branch re-aims at slot 0 on every
			// call, while velY is kept and set only when it is 0.
			world.horizontalOverride = true;
			world.velX[q] = 0;
			// At timer 0, type 174 starts horizontal (1) and the other types start vertical (2).
			if (world.timer[q] == 0) {
				if (world.entityType[q] == 174)
					world.timer[q] = 1;
				else
					world.timer[q] = 2;	// Diff. AI for vert/horiz
			}
			if (world.timer[q] == 2) {	// Vertical movement
				if (world.velY[q] == 0) {
					if (world.posY[q] < world.posY[0])
						world.velY[q] = speed;
					else if (world.posY[q] > world.posY[0])
						world.velY[q] = (short)-speed;
				}	// Set direction towards player
				// Being within one speed step of slot 0 vertically counts as lined up, and sets
				// timer 1 for horizontal movement.
				if (world.posY[q] >= world.posY[0] - speed &&
					world.posY[q] <= world.posY[0] + speed) {
					world.velY[q] = 0;
					world.timer[q] = 1;
				}	// Lined up with player, go horizontal next
			}
			else {	// Horiz here
				if (world.velX[q] == 0) {
					if (world.posX[q] < world.posX[0])
						world.velX[q] += speed;
					else if (world.posX[q] > world.posX[0])
						world.velX[q] -= speed;
				}	// Set direction towards player
				if (world.posX[q] >= world.posX[0] - speed &&
					world.posX[q] <= world.posX[0] + speed)
					world.timer[q] = 2;
			}
			// The timer is decremented at the end of every call. For example, type 174 at timer 0
			// is set to 1, runs horizontally, and is stored as 0.
			world.timer[q]--;
			break;
		}
    	case 173:
    	{
			short verticalSpeed = world.scaleSpeed(1750), horizontalSpeed = world.scaleSpeed(2000);
			// Timer 0 only sets the starting velocity by type (189 toward -X, 190 toward -Y, 191
			// toward +Y) and returns from the case.
			if (world.timer[q] == 0) {
				world.horizontalOverride = true;
				world.velX[q] = 0;
				switch (world.entityType[q]) {
				case 189:
					world.velX[q] -= horizontalSpeed; break;
				case 190:
					world.velY[q] = (short)-verticalSpeed; break;
				case 191:
					world.velY[q] = verticalSpeed; break;
				}
				break;
			}
			if (world.entityType[q] == 189) {	// Horiz
				// While scrolling has stopped and velX is not exactly plus or minus the horizontal
				// speed, the scroll is added back.
				if (world.scrollStopped && world.velX[q] + horizontalSpeed != 0 && world.velX[q] - horizontalSpeed != 0)
					world.velX[q] += world.scrollSpeed*1000;
				// Reverses at either map edge, or where the tile just past the leading edge is
				// empty (0).
				if ((world.posX[q] + world.velX[q] - world.halfWidth(q) < 0 || world.posX[q] + world.velX[q] + world.halfWidth(q) > world.mapWidth*1000) ||
					((world.tileAt(world.posX[q] + world.velX[q] + world.halfWidth(q), world.posY[q], false) == 0 && world.velX[q] + world.scrollSpeed*1000 > 0) ||
					(world.tileAt(world.posX[q] + world.velX[q] - world.halfWidth(q), world.posY[q], false) == 0 && world.velX[q] + world.scrollSpeed*1000 < 0))) {
					// The scroll is added back before negating and removed after, so the reversal
					// happens without scroll. Example with scrollSpeed 1: -3000 becomes -2000,
					// then 2000, then 1000.
					if (!world.scrollStopped)
						world.velX[q] += world.scrollSpeed*1000;
					world.velX[q] = (short)-world.velX[q];
					if (!world.scrollStopped)
						world.velX[q] -= world.scrollSpeed*1000;
				}
			}
			else {	// Vert - reverse when either side is open
				// A vertical mover reverses when either the tile past its next top or its next
				// bottom is empty.
				if ((world.tileAt(world.posX[q], world.posY[q] + world.velY[q] + world.halfHeight(q), false) == 0) ||
					(world.tileAt(world.posX[q], world.posY[q] + world.velY[q] - world.halfHeight(q), false) == 0))
					world.velY[q] = (short)-world.velY[q];
			}
			break;
		}
    	case 192:
		{
			// At timer 0 only the velocity signs are set by type. Types not listed keep their
			// current velocity.
			if (world.timer[q] == 0) {
				switch (world.entityType[q]) {
				case 192:
					world.velX[q] = 1; world.velY[q] = 1; break;
				case 251:
					world.velY[q] = 1; break;
				case 252:
					world.velX[q] = -1; world.velY[q] = 1; break;
				case 253:
					world.velX[q] = -1; world.velY[q] = 1; break;
				case 254:
					world.velX[q] = -1; world.velY[q] = -1; break;
				case 255:
					world.velX[q] = -1; world.velY[q] = -1; break;
				case 256:
					world.velY[q] = -1; break;
				}
			}
			short speed = world.scaleSpeed(4500);
			// Steers toward slot 0 at a scaled 4500, passing 3500 as the last argument.
			world.steerTowards(q, 0, speed, 3500);
			world.frame[q] = (byte)(world.frameCount(q) - 1);
			return;
		}
    	case 199:
    		// Does nothing on its own. Case 76 sets the velocity and position of type 199 entities
    		// linked to their owner.
    		return;
    	case 210:
    	{
    		// Spawns one entity of type+1 and five of type+2, whose timers start at -5, -10, -15,
    		// -20 and -25, then removes itself.
    		for (short n = 0; n < 6; n++)
    			if (n == 0)
    				world.spawnEntity(world.posX[q], world.posY[q], world.entityType[q] + 1);
    			else {
    				int slot = world.spawnEntity(world.posX[q], world.posY[q], world.entityType[q] + 2);
    				world.timer[slot] = (short)(n * -5);
    			}
    		world.removeEntity(q);
    		return;
    	}
    	case 211:
    	{
    		// Behaviors 211 to 217 do nothing while the timer is negative, which is how the
    		// staggered starts from case 210 are kept. Each phase end adds a duration to the
    		// previous one, and movePattern gets the time elapsed within its phase.
    		if (world.timer[q] >= 0) {
        		int	phase1End, phase2End, phase3End;
        		phase1End = world.moveDurations[1];
        		phase2End = phase1End + world.arcDurations[1];
        		phase3End = phase2End + world.moveDurations[1] * 3;
        		if (world.timer[q] < phase1End)
        			world.movePattern(1, 2, world.timer[q] - 0, true, q);
        		else if (world.timer[q] < phase2End)
    				world.movePattern(1, 5, world.timer[q] - phase1End, false, q);
        		else if (world.timer[q] <= phase3End)
    				world.movePattern(1, 1, world.timer[q] - phase2End, true, q);
    		}
    		return;
    	}
    	case 212:
    	{
    		if (world.timer[q] >= 0) {
        		int	phase1End, phase2End, phase3End, phase4End, phase5End, phase6End, phase7End, phase8End, phase9End;
        		phase1End = world.moveDurations[0];
        		phase2End = phase1End + world.arcDurations[1];
        		phase3End = phase2End + world.moveDurations[1] * 2;
        		phase4End = phase3End + world.moveDurations[1] * 3;
        		phase5End = phase4End + world.moveDurations[0];
        		phase6End = phase5End + world.moveDurations[0] * 3;
        		phase7End = phase6End + world.moveDurations[0];
        		phase8End = phase7End + world.arcDurations[1];
        		phase9End = phase8End + world.arcDurations[0] * 2;
        		// The gaps between phase 2 and 3 and between phase 4 and 5 set nothing, so the
        		// entity keeps its last velocity. After phase9End nothing is set either.
        		if (world.timer[q] < phase1End)
            		world.movePattern(0, 3, world.timer[q] - 0, true, q);
        		else if (world.timer[q] < phase2End)
    				world.movePattern(1, 5, world.timer[q] - phase1End, false, q);
        		else if (world.timer[q] < phase3End)
        		 	;	// Pause
        		else if (world.timer[q] < phase4End)
    				world.movePattern(1, 1, world.timer[q] - phase3End, true, q);
        		else if (world.timer[q] < phase5End)
        			;	// Pause
        		else if (world.timer[q] < phase6End)
    				world.movePattern(0, 4, world.timer[q] - phase5End, true, q);
        		else if (world.timer[q] < phase7End)
    				world.movePattern(0, 1, world.timer[q] - phase6End, false, q);
        		else if (world.timer[q] < phase8End)
    				world.movePattern(1, 6, world.timer[q] - phase7End, true, q);
        		else if (world.timer[q] <= phase9End)
    				world.movePattern(0, 0, world.timer[q] - phase8End, false, q);
    		}
    		return;
    	}
    	case 213:
    	{
    		if (world.timer[q] >= 0) {
        		int	phase1End, phase2End;
        		phase1End = world.arcDurations[1];
        		phase2End = phase1End + world.arcDurations[0] * 2;
        		if (world.timer[q] < phase1End)
        			world.velY[q] = world.scaleSpeed(-4200);
        		else if (world.timer[q] <= phase2End) {
    				world.movePattern(0, 4, world.timer[q] - phase1End, true, q);
    			}
    		}
    		return;
    	}
    	case 214:
    	{
    		if (world.timer[q] >= 0) {
        		int	phase1End, phase2End, phase3End, phase4End;
        		phase1End = world.arcDurations[1]*2;
        		phase2End = phase1End + world.arcDurations[0] * 2;
        		phase3End = phase2End + world.arcDurations[1] + world.moveDurations[0];
        		phase4End = phase3End + world.arcDurations[0];
        		if (world.timer[q] < phase1End) {
        			world.velY[q] = world.scaleSpeed(4200);
        		}
        		else if (world.timer[q] <= phase2End) {
    				world.movePattern(0, 0, world.timer[q] - phase1End, false, q);
        		}
        		else if (world.timer[q] <= phase3End)
        		 	;	// Pause
        		else if (world.timer[q] <= phase4End) {
    				world.movePattern(0, 4, world.timer[q] - phase3End, true, q);
        		}
    		}
    		return;
    	}
    	case 215:
    	{
    		if (world.timer[q] >= 0) {
        		int	phase1End, phase2End, phase3End;
        		phase1End = world.moveDurations[0];
        		phase2End = phase1End + world.arcDurations[1];
        		phase3End = phase2End + world.arcDurations[1];
        		if (world.timer[q] < phase1End)
            		world.movePattern(0, 2, world.timer[q] - 0, true, q);
        		else if (world.timer[q] < phase2End)
    				world.movePattern(1, 5, world.timer[q] - phase1End, false, q);
        		else {
        			world.movePattern(1, 1, world.timer[q] - phase2End, true, q);
                	// On the last tick of phase 3 the timer rewinds to phase1End-1, so phases 2
                	// and 3 loop with no end.
                	if (world.timer[q] == phase3End - 1)
                		world.timer[q] = (short)(phase1End - 1);	// Loop back
        		}
    		}
    		return;
    	}
    	case 216:
    	{
    		if (world.timer[q] >= 0) {
        		int	phase1End, phase2End;
        		phase1End = world.arcDurations[1];
        		phase2End = phase1End + world.arcDurations[0] * 2;
        		if (world.timer[q] < phase1End) {
        			world.velY[q] = world.scaleSpeed(4200);
        		}
        		else if (world.timer[q] <= phase2End)
    				world.movePattern(0, 0, world.timer[q] - phase1End, true, q);
    		}
    		return;
    	}
    	case 217:
    	{
    		if (world.timer[q] >= 0) {
        		int	phase1End, phase2End;
        		phase1End = world.arcDurations[1]*2;
        		phase2End = phase1End + world.arcDurations[0] * 2;
        		if (world.timer[q] < phase1End) {
        			world.velX[q] = world.scaleSpeed(-4200);
        		}
        		else if (world.timer[q] <= phase2End)
    				world.movePattern(0, 6, world.timer[q] - phase1End, false, q);
    		}
    		// Types 235 and 236 negate velY on every call, even while the timer is negative.
    		if (world.entityType[q] == 235|| world.entityType[q] == 236)
    			world.velY[q] = (short)(-world.velY[q]);
    		return;
    	}
    	case 240:
    	{
    		// At timer 0, types 240, 242, 244, 246 and 248 start at a scaled delay of -9. The
    		// others start at 1.
    		if (world.timer[q] == 0) {
    			switch (world.entityType[q]) {
    			case 240:
    				world.timer[q] = world.scaleSpeed(-9); break;
    			case 242:
    				world.timer[q] = world.scaleSpeed(-9); break;
    			case 244:
    				world.timer[q] = world.scaleSpeed(-9); break;
    			case 246:
    				world.timer[q] = world.scaleSpeed(-9); break;
    			case 248:
    				world.timer[q] = world.scaleSpeed(-9); break;
    			default:
    				world.timer[q] = 1;
    			}
    		}
    		// The timer goes from -1 straight to 1 and skips 0, which would rerun the setup above
    		// and restart the delay.
    		if (world.timer[q] == -1)
				world.timer[q] = 1;
    		world.horizontalOverride = true;
			world.velX[q] = 0;
    		if (world.timer[q] >= 0) {
        		int	phase1End, phase2End, phase3End, phase4End, phase5End;
        		phase1End = world.moveDurations[1];
        		phase2End = phase1End + world.arcDurations[1];
        		phase3End = phase2End + world.moveDurations[1];
        		phase4End = phase3End + world.arcDurations[2];
        		phase5End = phase4End + world.arcDurations[1];
        		// The first phase moves along Y at a scaled 4200, and the third along X at a
        		// scaled -4200. The other phases hand over to movePattern.
        		if (world.timer[q] < phase1End)
        			world.velY[q] = world.scaleSpeed(4200);
        		else if (world.timer[q] <= phase2End)
    				world.movePattern(1, 0, world.timer[q] - phase1End, true, q);
        		else if (world.timer[q] < phase3End)
        			world.velX[q] = world.scaleSpeed(-4200);
        		else if (world.timer[q] < phase4End)
    				world.movePattern(2, 6, world.timer[q] - phase3End, false, q);
        		else if (world.timer[q] <= phase5End)
    				world.movePattern(1, 0, world.timer[q] - phase4End, true, q);
    		}
    		world.frame[q] = (byte)(world.frameCount(q) - 1);
    		return;
    	}
    	default:
    		// Every behavior id not listed here is passed to the fallback updater.
    		fallback.updateEntity(q);
    		break;

    	}
	}
}
