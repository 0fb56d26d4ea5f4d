/**
 * Class that handles unique behavior for an entity
 */
public final class EntityBehavior {
	
	public GameWorld world;
	public EntityUpdater fallback;
	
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
    	switch (world.typeBehavior[world.entityType[q]])
    	{
    	case 20:
    	{
    		world.velX[q] = world.scaleSpeed(-9000);
    		if (world.tileAt(world.posX[q], world.posY[q], false) == 1)
    			world.health[q]--;
    		return;
    	}
    	case 21:
    	{
			short ntt = world.scaleSpeed(4000);
			world.steerTowards(q, 0, ntt, 4000);
    		if (world.tileAt(world.posX[q], world.posY[q], false) == 1)
    			world.health[q]--;
    		world.frame[q] = (byte)(world.frameCount(q) - 1);
    		return;
    	}
    	case 29:
    	{
			short ntm = world.scaleSpeed(2000), nto = world.scaleSpeed(6000);
			if (world.timer[q] < 4) {
				world.velX[q] = ntm;
				world.velY[q] = (short)ntm;
				if (world.entityType[q] == 29)
					world.velY[q] = (short)(-world.velY[q]);
				world.firstHomingTarget = -1;
				world.secondHomingTarget = -1;
			}	// Don't start looking for targets until a slight delay
			else if (world.timer[q] >= 4) {
				if (world.entityType[q] == 29 && world.firstHomingTarget == -1 ||
					world.entityType[q] == 30 && world.secondHomingTarget == -1) {
					if (world.velX[q] < GameWorld.scaleBy(nto, 1200))
						world.velX[q] = (short)GameWorld.scaleBy(world.velX[q], 1200);
					world.velY[q] = world.scaleSpeed(125);
					if (world.entityType[q] == 29)
						world.velY[q] = (short)(-world.velY[q]);
					if (world.velX[q] >= nto)
						for (int va = 0; va < 60; va++)
							if ((world.typeCategory[world.entityType[va]] == 5 || world.typeCategory[world.entityType[va]] == 6) &&
								GameWorld.rectsOverlap(world.posX[q], 0, world.posX[q] + world.tileWidth(q)*1000, world.mapHeight*1000, world.posX[va] - world.halfWidth(va), world.posY[va] - world.halfHeight(va), world.posX[va] + world.halfWidth(va), world.posY[va] + world.halfHeight(va)) &&
								world.health[va] > 0 && va != world.firstHomingTarget && va != world.secondHomingTarget) {
								if (world.entityType[q] == 29)
									world.firstHomingTarget = va;
								else
									world.secondHomingTarget = va;
								break;
							}
				}	// Look for target
				else if (world.entityType[q] == 29) {
					if (world.firstHomingTarget != -2)
						if (world.health[world.firstHomingTarget] <= 0)
							world.firstHomingTarget = -2;
						else
							world.steerTowards(q, world.firstHomingTarget, nto, 15000);
				}	// Turn towards target
				else
					if (world.secondHomingTarget != -2)
						if (world.health[world.secondHomingTarget] <= 0)
							world.secondHomingTarget = -2;
						else
							world.steerTowards(q, world.secondHomingTarget, nto, 15000);
			}
			world.frame[q] = (byte)(world.frameCount(q) - 1 + (world.frameTick * world.frameStep));
			return;
		}
    	case 34:
		{
			short ntn = world.scaleSpeed(16000);
			int va = 1, vb = -1;
			if (world.entityType[q] == 62 || world.entityType[q] == 63 ||
				world.entityType[q] == 64 || world.entityType[q] == 65)
				va = -1;
			if (world.entityType[q] == 58 || world.entityType[q] == 59 ||
				world.entityType[q] == 64 || world.entityType[q] == 65)
				vb = 1;
			if (world.timer[q] >= 0) {
				if (world.timer[q] == 32)
					world.health[q] = 0;	// Despawn when the timer runs out
				if (world.tileAt(world.posX[q], world.posY[q] + ntn*vb, false) == 0 &&
					world.velY[q] != ntn*-vb) {
					world.velY[q] = (short)(ntn*vb);
					world.verticalOverride = true;
				}	// Up/Down
				else if (world.tileAt(world.posX[q] - world.scrollSpeed*1000 + ntn*va, world.posY[q], false) == 0 &&
						 world.velX[q]*va + world.scrollSpeed*1000 >= 0) {
					world.velY[q] = 0;
					world.velX[q] = (short)(ntn*va);
					world.horizontalOverride = true;
				}	// Right/Left
				else if (world.tileAt(world.posX[q], world.posY[q] + ntn*-vb, false) == 0) {
					world.verticalOverride = true;
					world.velY[q] = (short)(ntn*-vb);
				}	// Down/Up
				else if (world.tileAt(world.posX[q] - world.scrollSpeed*1000 - ntn*va, world.posY[q], false) == 0) {
					world.velY[q] = 0;
					world.velX[q] = (short)(-(ntn*va));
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
			short ntg = world.scaleSpeed(-938), nth = world.scaleSpeed(1563), ctr, nti = ntg;
			if (world.facingRight[q])
				nti = nth;
			world.velX[q] = (short)-(world.scrollSpeed*1000);
			if (world.timer[q] == 0) {
				for (ctr = 1000; ctr <= 6000; ctr += 1000)
					if (world.tileAt(world.posX[q] - world.tileWidth(q)/3*1000, world.posY[q] + world.halfHeight(q) + ctr, false) == 1 ||
						world.tileAt(world.posX[q] + world.tileWidth(q)/3*1000, world.posY[q] + world.halfHeight(q) + ctr, false) == 1)
						break;
				if (ctr >= 6000) {
					world.velY[q] = 6000;
					world.timer[q]--;
				}	// Fall down trigger (no blocks nearby)
				else
					world.velY[q] = ctr;	// Jump up
				if (world.frame[q] >= 5)
					world.frame[q] = (byte)-1;	// Set frame to "Y-Increasing" before AI starts
			}
			else if (world.timer[q] == 1) {
				world.frame[q] = 17;		// Set frame to "Falling" (platform frame)
				world.velY[q] = 0;		// End AI
			}
			else if (world.timer[q] == 2) {
				int nwa = -1;
				if (world.facingRight[q])
					nwa = 1;
				if (world.tileAt(world.posX[q] + nwa*world.halfWidth(q) + nti, world.posY[q] + world.tileHeight(q)/3*1000, false) == 1)
					world.timer[q] = 3;	// Check for wall in way
				else if (world.tileAt(world.posX[q] + nwa*world.halfWidth(q) + nti, world.posY[q] + world.tileHeight(q)/3*1000 + 12000, false) == 0)
					world.timer[q] = 4;	// Check for hole in way
				else {
					world.velX[q] += nti;
					world.timer[q]--;
					if (world.frame[q] >= 17)
						world.frame[q] = (byte)5;
				}
				world.velY[q] = 0;
			}	// Forward move
			else if (world.timer[q] == 4) {
				world.velY[q] = 0;		// Move ended
				world.frame[q] = 18;		// Set frame to "Shocked"
				world.timer[q]--;
			}
			else if (world.timer[q] >= 5 && world.timer[q] < 7) {
				world.frame[q] = 16;		// Wait frames before jump
			}
			else if (world.timer[q] >= 7 && world.timer[q] < 30) {
				world.velX[q] += nti*2;	// Jump move here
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
			short ntr = world.scaleSpeed(48), nts = world.scaleSpeed(80), ntt2 = world.scaleSpeed(128), nu = world.scaleSpeed(160), nv = world.scaleSpeed(2000), nuz = world.scaleSpeed(2700), nwz = world.scaleSpeed(1500);
			int ntt, ntu, x;
			if (world.timer[q] != 0 && world.timer[q] != 16) {
				if (world.timer[q] < 32) {
					if ((world.timer[q] == 15) || (world.timer[q] == 31))
						world.timer[q] = -1;
					else if (world.timer[q] < 15 &&
							(ntu = (world.posY[q] - world.posY[0])/1000) >= -1 &&
							 ntu <= 1) {
						world.velX[q] = 0;
						world.velY[q] = 0;
						world.timer[q] = 31;
					}	// Stop when level with the player
				}
				else if (world.timer[q] >= 32) {
					x = world.timer[q] - 32;
					world.velY[q] = 0;
					if (x >= 2 && x <= 13) {
						if (x > 1 && x < 8) {
							if (x == 2) {
								if (world.linkedEntity[q] == -1 && world.skillLevel <= 0)
									world.linkedEntity[q] = -2;
								else {
									world.spawnProjectile(world.posX[q], world.posY[q], -6000, 0, 18, -1);
									world.spawnProjectile(world.posX[q], world.posY[q], 0, 0, 19, -1);
								}
							}
							world.velX[q] = world.scaleSpeed(2000);	// Move right
						}
						else if (x > 7 && x < 14)
							world.velX[q] = world.scaleSpeed(-2000);	// Move left
					}
					else {	// Back to normal
						world.velX[q] = 0;
						if (x == 15)
							world.timer[q] = 15;
					}
				}
			} else {	// Move towards player
				if ((ntt = (world.posX[q] - world.posX[0])/1000) >= ntr &&
					ntt <= nu) {
					if (ntt >= nts &&
						ntt <= ntt2) {
						world.velX[q] = 0;
						if (world.posY[q] < world.posY[0])
							world.velY[q] = nuz;	// Set movement
						else
							world.velY[q] = (short)-nuz;
					}
					else {
						if (ntt < nts)
							world.velX[q] = nwz;
						else
							world.velX[q] = (short)-nwz;
						if (world.posY[q] < world.posY[0])
							world.velY[q] = nwz;
						else
							world.velY[q] = (short)-nwz;
					}
				}
				else {
					world.velY[q] = 0;
					if (ntt < ntr)
						world.velX[q] = nv;
					else
						world.velX[q] = (short)-nv;
				}
			}
			if ((world.velX[q] < 0 && world.tileAt(world.posX[q] - world.halfWidth(q) + world.velX[q], world.posY[q], false) > 0) ||
				((world.velX[q] > 0 && world.tileAt(world.posX[q] + world.halfWidth(q) + world.velX[q], world.posY[q], false) > 0)))
				world.posX[q] -= world.velX[q];		// Blocked horizontally
			if ((world.velY[q] < 0 && world.tileAt(world.posX[q], world.posY[q] - world.halfHeight(q) + world.velY[q], false) > 0) ||
				((world.velY[q] > 0 && world.tileAt(world.posX[q], world.posY[q] + world.halfHeight(q) + world.velY[q], false) > 0)))
				world.posY[q] -= world.velY[q];		// Blocked vertically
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
			int ntq = 0;
			short ctr;
			world.velX[q] = 0;
			world.horizontalOverride = true;
			world.velY[q] = 0;
			if (world.timer[q] < 1) {
				for (ctr = 1000; ctr <= 2000; ctr += 1000)
					if (world.tileAt(world.posX[q], world.posY[q] + world.halfHeight(q) + ctr, false) == 1)
						break;	// Jump up trigger
				if (ctr >= 2000) {
					world.velY[q] = 2000;
					world.timer[q]--;
				}	// Fall down
				else
					world.velY[q] = 1000;	// Jump up
				if (world.frame[q] < 1)
					world.frame[q] = (byte)1;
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
					for (ctr = 1000; ctr <= 2000; ctr += 1000)
						if (world.tileAt(world.posX[q], world.posY[q] + world.halfHeight(q) + ctr, false) == 1)
							break;	// Jump up trigger
					if (ctr >= 2000) {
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
			if (world.timer[q] % 80 == 0) {
				world.spawnProjectile(world.posX[q], world.posY[q], -1, 0, 21, -1);
				if (world.skillLevel > 0 || world.extraDifficulty > 0)
					world.spawnProjectile(world.posX[q], world.posY[q], -1, -1, 21, -1);
				if (world.skillLevel > 1 || world.extraDifficulty > 1)
					world.spawnProjectile(world.posX[q], world.posY[q], 0, -1, 21, -1);
				if (world.skillLevel > 2 || world.extraDifficulty > 2)
					world.spawnProjectile(world.posX[q], world.posY[q], 1, -1, 21, -1);
			}
			ntq = 9 - world.skillLevel;
			if (world.timer[q] % ntq == 0 &&
				world.posX[0] < world.posX[q] &&
				world.posY[0] > world.posY[q] - world.halfHeight(q)*2 &&
				world.posY[0] < world.posY[q] + world.halfHeight(q)/2) {
				world.spawnEntity(world.posX[q], world.posY[q], 20);
			}
			break;
		}
    	case 76:
    	{
			short ntktc = 0;
			int ntk, mom, x;
			if (!world.scrollStopped)
				ntktc = (short)(-world.scrollSpeed*250);
			ntk = world.percent(41000, 75);
			if (world.entityType[q] == 186 || world.entityType[q] == 187)
				mom = 6;
			else
				mom = 4;	// Number of movement steps this frame
			if (world.timer[q] == 0) {
				world.velX[q] = ntktc;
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
			switch (world.entityType[q]) {
			case 175:
				x = 1;	break;
			case 176:
				x = 1;	break;
			case 178:
				x = 1;	break;
			case 179:
				x = 1;	break;
			case 181:
				x = 1;	break;
			case 182:
				x = 1;	break;
			case 185:
				x = 1;	break;
			case 200:
				x = 1;	break;
			default:
				x = 0;
			}
			for (int gtg = 0; gtg < mom; gtg++) {
				if ((x != 0 && world.velX[q] < ntktc && world.tileAt(world.posX[q] - world.halfWidth(q) - ntk + world.velX[q], world.posY[q] - world.tileHeight(q)/3*1000, false) > 0) || 
					(x == 0 && world.velX[q] > ntktc && world.tileAt(world.posX[q] + world.halfWidth(q) + world.velX[q], world.posY[q] - world.tileHeight(q)/3*1000, false) > 0)) {
					world.velX[q] = ntktc;
					world.velY[q] = (short)-1000;
				}
				else if ((x != 0 && world.velY[q] > 0 && world.tileAt(world.posX[q] - ntk/2, world.posY[q] + world.halfHeight(q) + world.velY[q], false) > 0) ||
						 (x == 0 && world.velY[q] < 0 && world.tileAt(world.posX[q] - ntk/2, world.posY[q] - world.halfHeight(q) + world.velY[q], false) > 0)) {
					world.velX[q] = (short)(ntktc - 1000);
					world.velY[q] = 0;
				}
				else if ((x != 0 && world.velX[q] > ntktc && world.tileAt(world.posX[q] + world.halfWidth(q) + world.velX[q], world.posY[q] - world.tileHeight(q)/3*1000, false) > 0) ||
					     (x == 0 && world.velX[q] < ntktc && world.tileAt(world.posX[q] - world.halfWidth(q) - ntk + world.velX[q], world.posY[q] - world.tileHeight(q)/3*1000, false) > 0)) {
					world.velX[q] = ntktc;
					world.velY[q] = (short)1000;
				}
				else if ((x != 0 && world.velY[q] < 0 && world.tileAt(world.posX[q] - ntk/2, world.posY[q] - world.halfHeight(q) + world.velY[q], false) > 0) ||
						 (x == 0 && world.velY[q] > 0 && world.tileAt(world.posX[q] - ntk/2, world.posY[q] + world.halfHeight(q) + world.velY[q], false) > 0)) {
					world.velX[q] = (short)(ntktc + 1000);
					world.velY[q] = 0;
				}
				int ntg = 0;
				for (int seg = 0; seg < 60; seg++)
					if (world.entityType[seg] == 199 && world.linkedEntity[seg] == q) {
						ntg = seg;
						break;
					}	// Find the segment linked to this entity
				if (ntg > 0) {
					world.velX[ntg] = world.velX[q];
					world.velY[ntg] = world.velY[q];
				}
				if (mom - 1 != gtg) {
					world.posX[q] += world.velX[q];
					world.posY[q] += world.velY[q];
					if (ntg > 0) {
						world.posX[ntg] += world.velX[q];
						world.posY[ntg] += world.velY[q];
					}
				}
			}
			return;
		}
    	case 77:
			world.velX[q] = 0;
			world.horizontalOverride = true;
			if (world.tileAt(world.posX[q] + world.halfWidth(q) + world.velX[q], world.posY[q], false) == 0)
				world.velX[q] = 1500;
			break;
    	case 100:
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
			short ntru = world.scaleSpeed(96);
			short ntk = (short)(ntru + 32);
			short ntkta = (short)(ntk + (short)(world.arcDurations[0]*3));
			short ntktb = (short)(ntkta + (short)world.moveDurations[2]);
			short ntktc = (short)(ntktb + 16);
			short ntktd = (short)(ntktc + 64);
			if (world.timer[q] < ntru) {
				world.horizontalOverride = true;
				world.velX[q] = 0;
				world.frame[q] = (byte)-1;
			}
			else if (world.timer[q] < ntk) {
				world.horizontalOverride = true;
				world.velX[q] = 0;
				world.velY[q] = world.scaleSpeed(-5000);
				if (world.hurt[q])
					world.timer[q] = ntktb;
				if (world.frame[q] == 7)
					world.frame[q] = (byte)-1;
				if (world.entityType[q] > 118)
					world.velY[q] = (short)(-world.velY[q]);
			}
			else if (world.timer[q] < ntkta) {
				world.horizontalOverride = true;
				world.movePattern(0, 4, world.timer[q] - ntk, false, q);
				if (world.hurt[q])
					world.timer[q] = ntktb;
				if (world.frame[q] == 7)
					world.frame[q] = (byte)-1;
				if (world.entityType[q] > 118)
					world.velY[q] = (short)(-world.velY[q]);
			}
			else if (world.timer[q] < ntktb) {
				world.horizontalOverride = true;
				world.movePattern(2, 6, world.timer[q] - ntkta, true, q);
				if (world.hurt[q])
					world.timer[q] = ntktb;
				if (world.frame[q] == 7)
					world.frame[q] = (byte)-1;
				if (world.entityType[q] > 118)
					world.velY[q] = (short)(-world.velY[q]);
			}
			else if (world.timer[q] < ntktc) {
				world.horizontalOverride = true;
				world.velX[q] = 0;
				world.velY[q] = 0;
				if (world.frame[q] <= 7)
					world.frame[q] = (byte)8;
				if (world.hurt[q])
					world.health[q]++;
			}
			else if (world.timer[q] <= ntktd) {
				world.horizontalOverride = false;
				if (world.timer[q] == ntktd)
					world.timer[q] = (short)(ntktc - 1);
				if (world.frame[q] == 35)
					world.frame[q] = (byte)23;
				if (world.velY[q] == 8000) {
					world.frame[q] = (byte)23;
					if (world.posY[q] > world.mapHeight*1000 - 8000) {
						world.timer[q] = (short)(ntktc - 1);
						world.velY[q] = 0;
					}
				}	// Falling down
				else if (world.hurt[q]) {
					world.velX[q] = 0;
					world.velY[q] = 8000;
				}	// Start falling down
				else if (world.timer[q] == ntktc) {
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
			short ntk = world.scaleSpeed(2000);
			world.horizontalOverride = true;
			world.velX[q] = 0;
			if (world.timer[q] == 0) {
				if (world.entityType[q] == 174)
					world.timer[q] = 1;
				else
					world.timer[q] = 2;	// Diff. AI for vert/horiz
			}
			if (world.timer[q] == 2) {	// Vertical movement
				if (world.velY[q] == 0) {
					if (world.posY[q] < world.posY[0])
						world.velY[q] = ntk;
					else if (world.posY[q] > world.posY[0])
						world.velY[q] = (short)-ntk;
				}	// Set direction towards player
				if (world.posY[q] >= world.posY[0] - ntk &&
					world.posY[q] <= world.posY[0] + ntk) {
					world.velY[q] = 0;
					world.timer[q] = 1;
				}	// Lined up with player, go horizontal next
			}
			else {	// Horiz here
				if (world.velX[q] == 0) {
					if (world.posX[q] < world.posX[0])
						world.velX[q] += ntk;
					else if (world.posX[q] > world.posX[0])
						world.velX[q] -= ntk;
				}	// Set direction towards player
				if (world.posX[q] >= world.posX[0] - ntk &&
					world.posX[q] <= world.posX[0] + ntk)
					world.timer[q] = 2;
			}
			world.timer[q]--;
			break;
		}
    	case 173:
    	{
			short ntv = world.scaleSpeed(1750), nvb = world.scaleSpeed(2000);
			if (world.timer[q] == 0) {
				world.horizontalOverride = true;
				world.velX[q] = 0;
				switch (world.entityType[q]) {
				case 189:
					world.velX[q] -= nvb; break;
				case 190:
					world.velY[q] = (short)-ntv; break;
				case 191:
					world.velY[q] = (short)ntv; break;
				}
				break;
			}
			if (world.entityType[q] == 189) {	// Horiz
				if (world.scrollStopped && world.velX[q] + nvb != 0 && world.velX[q] - nvb != 0)
					world.velX[q] += world.scrollSpeed*1000;
				if ((world.posX[q] + world.velX[q] - world.halfWidth(q) < 0 || world.posX[q] + world.velX[q] + world.halfWidth(q) > world.mapWidth*1000) ||
					((world.tileAt(world.posX[q] + world.velX[q] + world.halfWidth(q), world.posY[q], false) == 0 && world.velX[q] + world.scrollSpeed*1000 > 0) ||
					(world.tileAt(world.posX[q] + world.velX[q] - world.halfWidth(q), world.posY[q], false) == 0 && world.velX[q] + world.scrollSpeed*1000 < 0))) {
					if (!world.scrollStopped)
						world.velX[q] += world.scrollSpeed*1000;
					world.velX[q] = (short)-world.velX[q];
					if (!world.scrollStopped)
						world.velX[q] -= world.scrollSpeed*1000;
				}
			}
			else {	// Vert - reverse when either side is open
				if ((world.tileAt(world.posX[q], world.posY[q] + world.velY[q] + world.halfHeight(q), false) == 0) ||
					(world.tileAt(world.posX[q], world.posY[q] + world.velY[q] - world.halfHeight(q), false) == 0))
					world.velY[q] = (short)-world.velY[q];
			}
			break;
		}
    	case 192:
		{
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
			short ntv = world.scaleSpeed(4500);
			world.steerTowards(q, 0, ntv, 3500);
			world.frame[q] = (byte)(world.frameCount(q) - 1);
			return;
		}
    	case 199:
    		return;
    	case 210:
    	{
    		for (short gr6 = 0; gr6 < 6; gr6++)
    			if (gr6 == 0)
    				world.spawnEntity(world.posX[q], world.posY[q], world.entityType[q] + 1);
    			else {
    				int x = world.spawnEntity(world.posX[q], world.posY[q], world.entityType[q] + 2);
    				world.timer[x] = (short)(gr6 * -5);
    			}
    		world.removeEntity(q);
    		return;
    	}
    	case 211:
    	{
    		if (world.timer[q] >= 0) {
        		int	ntk, ntktb, ntktc;
        		ntk = world.moveDurations[1];
        		ntktb = ntk + world.arcDurations[1];
        		ntktc = ntktb + world.moveDurations[1] * 3;
        		if (world.timer[q] < ntk)
        			world.movePattern(1, 2, world.timer[q] - 0, true, q);
        		else if (world.timer[q] < ntktb)
    				world.movePattern(1, 5, world.timer[q] - ntk, false, q);
        		else if (world.timer[q] <= ntktc)
    				world.movePattern(1, 1, world.timer[q] - ntktb, true, q);
    		}
    		return;
    	}
    	case 212:
    	{
    		if (world.timer[q] >= 0) {
        		int	ntk, ntktb, ntktc, ntktd, ntktp, ntkte, ntktf, ntktg, ntkth;
        		ntk = world.moveDurations[0];
        		ntktb = ntk + world.arcDurations[1];
        		ntktc = ntktb + world.moveDurations[1] * 2;
        		ntktd = ntktc + world.moveDurations[1] * 3;
        		ntktp = ntktd + world.moveDurations[0];
        		ntkte = ntktp + world.moveDurations[0] * 3;
        		ntktf = ntkte + world.moveDurations[0];
        		ntktg = ntktf + world.arcDurations[1];
        		ntkth = ntktg + world.arcDurations[0] * 2;
        		if (world.timer[q] < ntk)
            		world.movePattern(0, 3, world.timer[q] - 0, true, q);
        		else if (world.timer[q] < ntktb)
    				world.movePattern(1, 5, world.timer[q] - ntk, false, q);
        		else if (world.timer[q] < ntktc)
        		 	;	// Pause
        		else if (world.timer[q] < ntktd)
    				world.movePattern(1, 1, world.timer[q] - ntktc, true, q);
        		else if (world.timer[q] < ntktp)
        			;	// Pause
        		else if (world.timer[q] < ntkte)
    				world.movePattern(0, 4, world.timer[q] - ntktp, true, q);
        		else if (world.timer[q] < ntktf)
    				world.movePattern(0, 1, world.timer[q] - ntkte, false, q);
        		else if (world.timer[q] < ntktg)
    				world.movePattern(1, 6, world.timer[q] - ntktf, true, q);
        		else if (world.timer[q] <= ntkth)
    				world.movePattern(0, 0, world.timer[q] - ntktg, false, q);
    		}
    		return;
    	}
    	case 213:
    	{
    		if (world.timer[q] >= 0) {
        		int	nkt, ntktb;
        		nkt = world.arcDurations[1];
        		ntktb = nkt + world.arcDurations[0] * 2;
        		if (world.timer[q] < nkt)
        			world.velY[q] = world.scaleSpeed(-4200);
        		else if (world.timer[q] <= ntktb) {
    				world.movePattern(0, 4, world.timer[q] - nkt, true, q);
    			}
    		}
    		return;
    	}
    	case 214:
    	{
    		if (world.timer[q] >= 0) {
        		int	nkt, ntktb, ntktc, ntktd;
        		nkt = world.arcDurations[1]*2;
        		ntktb = nkt + world.arcDurations[0] * 2;
        		ntktc = ntktb + world.arcDurations[1] + world.moveDurations[0];
        		ntktd = ntktc + world.arcDurations[0];
        		if (world.timer[q] < nkt) {
        			world.velY[q] = world.scaleSpeed(4200);
        		}
        		else if (world.timer[q] <= ntktb) {
    				world.movePattern(0, 0, world.timer[q] - nkt, false, q);
        		}
        		else if (world.timer[q] <= ntktc)
        		 	;	// Pause
        		else if (world.timer[q] <= ntktd) {
    				world.movePattern(0, 4, world.timer[q] - ntktc, true, q);
        		}
    		}
    		return;
    	}
    	case 215:
    	{
    		if (world.timer[q] >= 0) {
        		int	ntk, ntktb, ntktc;
        		ntk = world.moveDurations[0];
        		ntktb = ntk + world.arcDurations[1];
        		ntktc = ntktb + world.arcDurations[1];
        		if (world.timer[q] < ntk)
            		world.movePattern(0, 2, world.timer[q] - 0, true, q);
        		else if (world.timer[q] < ntktb)
    				world.movePattern(1, 5, world.timer[q] - ntk, false, q);
        		else {
        			world.movePattern(1, 1, world.timer[q] - ntktb, true, q);
                	if (world.timer[q] == ntktc - 1)
                		world.timer[q] = (short)(ntk - 1);	// Loop back
        		}
    		}
    		return;
    	}
    	case 216:
    	{
    		if (world.timer[q] >= 0) {
        		int	nkt, ntktb;
        		nkt = world.arcDurations[1];
        		ntktb = nkt + world.arcDurations[0] * 2;
        		if (world.timer[q] < nkt) {
        			world.velY[q] = world.scaleSpeed(4200);
        		}
        		else if (world.timer[q] <= ntktb)
    				world.movePattern(0, 0, world.timer[q] - nkt, true, q);
    		}
    		return;
    	}
    	case 217:
    	{
    		if (world.timer[q] >= 0) {
        		int	nkt, ntktb;
        		nkt = world.arcDurations[1]*2;
        		ntktb = nkt + world.arcDurations[0] * 2;
        		if (world.timer[q] < nkt) {
        			world.velX[q] = world.scaleSpeed(-4200);
        		}
        		else if (world.timer[q] <= ntktb)
    				world.movePattern(0, 6, world.timer[q] - nkt, false, q);
    		}
    		if (world.entityType[q] == 235|| world.entityType[q] == 236)
    			world.velY[q] = (short)(-world.velY[q]);
    		return;
    	}
    	case 240:
    	{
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
    		if (world.timer[q] == -1)
				world.timer[q] = 1;
    		world.horizontalOverride = true;
			world.velX[q] = 0;
    		if (world.timer[q] >= 0) {
        		int	ntk, ntkta, ntktb, ntktc, ntktd;
        		ntk = world.moveDurations[1];
        		ntkta = ntk + world.arcDurations[1];
        		ntktb = ntkta + world.moveDurations[1];
        		ntktc = ntktb + world.arcDurations[2];
        		ntktd = ntktc + world.arcDurations[1];
        		if (world.timer[q] < ntk)
        			world.velY[q] = world.scaleSpeed(4200);
        		else if (world.timer[q] <= ntkta)
    				world.movePattern(1, 0, world.timer[q] - ntk, true, q);
        		else if (world.timer[q] < ntktb)
        			world.velX[q] = world.scaleSpeed(-4200);
        		else if (world.timer[q] < ntktc)
    				world.movePattern(2, 6, world.timer[q] - ntktb, false, q);
        		else if (world.timer[q] <= ntktd)
    				world.movePattern(1, 0, world.timer[q] - ntktc, true, q);
    		}
    		world.frame[q] = (byte)(world.frameCount(q) - 1);
    		return;
    	}
    	default:
    		fallback.updateEntity(q);
    		break;

    	}
	}
}
