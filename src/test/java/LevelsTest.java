/*
 * Checks levels, map queries and movement helpers. One long run plays levels 1 to 7 with a fixed
 * seed and records every behaviour code that a live entity carries, then compares the record
 * against CODES. Other tests call probe, setTile, applyPattern, pathTo, steerTowards, a hopper's
 * action and spawn at chosen values, with worked numbers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.BitSet;
import java.util.Random;

import org.junit.Test;

public class LevelsTest {

	/** The behaviour codes of ActionHandler, EntityBehavior and EntityUpdater. */
	static final int[] CODES = {0x00, 0x01, 0x02, 0x03, 0x04, 0x08, 0x09, 0x10, 0x11, 0x16, 0x17, 0x1c, 0x1f, 0x21,
		0x28, 0x2a, 0x2b, 0x2c, 0x2d, 0x36, 0x41, 0x43, 0x44, 0x45, 0x46, 0x48, 0x4b, 0x51, 0x52, 0x5d, 0x5e, 0x62,
		0x6a, 0x6b, 0xc6, 0xca, 0xcb, 0xcc, 0xcd, 0xce, 0xd0, 0xfb, 0x104,
		20, 21, 29, 34, 66, 73, 74, 76, 77, 100, 101, 108, 109, 110, 111, 113, 114, 116, 117, 118, 119, 120, 121,
		153, 173, 192, 199, 210, 211, 212, 213, 214, 215, 216, 217, 240,
		230, 231, 232, 233, 243, 244, 245, 252, 271, 272, 273, 274, 275, 276, 282, 283, 285, 286, 287, 288, 289};

	@Test
	public void everyLevelRunsLeavesAWayThroughAndTogetherTheyPlayEveryBehaviour() {
		GameWorld world = Emulator.playing();
		// Seed 7 makes the run repeatable, 1000 lives keep the ship from ending the game, and
		// stage 4 with progress at stageLimits[3] keeps the top stage.
		world.random = new Random(7);
		world.lives = 1000;
		world.stageIndex = world.stageCount = 4;
		world.progress = world.stageLimits[3];
		BitSet executed = new BitSet();
		for (int level = 1; level <= 7; level++) {
			world.startLevel(level);
			// shoot until the last entry has come, then leave the boss time to act
			for (int after = 0; after < 2600; ) {
				// Levels are 1-based, so the spawn list is at level - 1. The loop has no tick
				// limit while entries remain; after counts only the 2600 ticks that follow the
				// last entry.
				boolean entriesLeft = world.spawnIndex < GameWorld.LEVEL_SPAWNS[world.level - 1].length;
				world.moveFire = entriesLeft;
				// Before each tick, records the behaviorIds entry of every live kind in slots 0 to
				// 59 into executed.
				for (int i = 0; i < 60; i++) {
					if (world.entityKinds[i] != 0) {
						executed.set(world.behaviorIds[world.entityKinds[i]]);
					}
				}
				Emulator.ticks(world, 1);
				if (!entriesLeft) {
					after++;
				}
			}
			// The level must still be the one started, so no change of level happened in the 2600
			// ticks.
			assertEquals(level, world.level);
			// the blocks that the layers lay leave the ship a way through
			for (short[] column : world.map) {
				// Counts the zero tiles of each column; a column with none fails the test and
				// names the level.
				int open = 0;
				for (short tile : column) {
					open += tile == 0 ? 1 : 0;
				}
				assertTrue("a column of level " + level + " is closed", open > 0);
			}
		}
		StringBuilder missing = new StringBuilder();
		for (int n = 0; n < CODES.length; n++) {
			if (!executed.get(CODES[n])) {
				missing.append(' ').append(CODES[n]);
			}
		}
		assertEquals("codes never executed:", "", missing.toString());
	}

	@Test
	public void probeAndSetTileFindTheMapCellUnderAPointAfterScrolling() {
		GameWorld world = Emulator.playing();
		world.lives = 1000;
		// Stops at the first tick with scrollColumn at least 24 and pixelOffset exactly 5.
		while (world.scrollColumn < 24 || world.pixelOffset != 5) {
			Emulator.ticks(world, 1);
		}
		// level 1: columns 0..23 are open, 24..53 have a one-row ceiling and a two-row floor
		assertEquals(1, world.probe(10000, 6000, false));
		// The asserts fit 1000 units per pixel, 12 pixels per column and 12000 units per row. For
		// example, x 10000 is 10 + 5 = 15 pixels in, column 25, and y 18000 is row 1, which is
		// where setTile writes map[25][1]. x -4000 falls in column 24's ceiling and x -8000 in
		// open column 23.
		assertEquals(0, world.probe(10000, 18000, false));
		assertEquals(1, world.probe(10000, 13 * 12000, true));
		assertEquals(0, world.probe(-8000, 6000, false));
		assertEquals(1, world.probe(-4000, 6000, false));
		// Points above row 0 or below the map give 0.
		assertEquals(0, world.probe(10000, -1000, false));
		assertEquals(0, world.probe(10000, 180000, false));

		world.setTile(10000, 18000, (short) 4);
		assertEquals(4, world.map[25][1]);
		assertEquals(4, world.probe(16000, 23000, true));
		// After 12 more ticks, x -2000 reaches the written tile: probe with true sees 4 there,
		// while false gives 1.
		Emulator.ticks(world, 12);
		assertEquals(4, world.probe(-2000, 18000, true));
		assertEquals(1, world.probe(-2000, 18000, false));
	}

	@Test
	public void aMovePatternTurnsAQuarterEveryPatternStepsTicks() {
		GameWorld world = Emulator.world();
		int slot = world.spawn(90000, 90000, 17);
		int steps = world.patternSteps[0];
		// Velocity 4200 runs along x until step steps - 1. At step steps it turns to y, and false
		// reverses it to -4200. Pattern 1 at 5 gives 4200 × 0.7071 = 2969.8, truncated to -2969 on
		// both axes.
		world.applyPattern(0, 2, steps - 1, true, slot);
		assertEquals(4200, world.velX[slot]);
		assertEquals(0, world.velY[slot]);
		world.applyPattern(0, 2, steps, true, slot);
		assertEquals(0, world.velX[slot]);
		assertEquals(4200, world.velY[slot]);
		world.applyPattern(0, 2, steps, false, slot);
		assertEquals(-4200, world.velY[slot]);
		world.applyPattern(1, 5, 0, true, slot);
		assertEquals(-2969, world.velX[slot]);
		assertEquals(-2969, world.velY[slot]);
	}

	@Test
	public void aimingPointsAtTheTargetAndSteeringTurnsAtMostItsLimit() {
		GameWorld world = Emulator.world();
		// The offset (-30000, -40000) is 50000 long, so scaling it to length 5000 gives (-3000,
		// -4000), within 60. Zero distance gives a zero vector.
		assertArrayEquals(new int[] {3000, 0}, world.pathTo(0, 0, 50000, 0, 3000));
		int[] velocity = world.pathTo(90000, 90000, 60000, 50000, 5000);
		assertEquals(-3000, velocity[0], 60);
		assertEquals(-4000, velocity[1], 60);
		assertArrayEquals(new int[2], world.pathTo(1000, 2000, 1000, 2000, 3000));

		int target = world.spawn(50000, 150000, 17);
		int missile = world.spawnMoving(50000, 50000, 4000, 0, 21, -1);
		// The missile flies along +x with the target straight below, so one call turns it only to
		// (998, 70)/1000 of 4000, about 4 degrees. From rest it points straight at the target at
		// 4000.
		world.steerTowards(missile, target, 4000, 4000);
		assertEquals(4000 * 998 / 1000, world.velX[missile]);
		assertEquals(4000 * 70 / 1000, world.velY[missile]);
		world.velX[missile] = world.velY[missile] = 0;
		world.steerTowards(missile, target, 4000, 4000);
		assertEquals(0, world.velX[missile]);
		assertEquals(4000, world.velY[missile]);
	}

	@Test
	public void aHopperRisingUnderTheCeilingStopsThere() {
		GameWorld world = Emulator.playing();
		int slot = world.spawn(90000, 0, 250);
		// The tile set at y 50000 fills row 4, whose bottom is 60000, so the hopper's top sits
		// 1000 below the ceiling. Executing its action at phase 30 zeroes velY and sets phase -2.
		world.posY[slot] = 60000 + world.halfHeight(slot) + 1000;
		world.setTile(90000, 50000, (short) 1);
		world.phase[slot] = 30;
		world.actions.execute(slot);
		assertEquals(0, world.velY[slot]);
		assertEquals(-2, world.phase[slot]);
	}

	@Test
	public void spawningWithEverySlotLiveHandsOutASpareSlotThatIsNotLive() {
		GameWorld world = Emulator.playing();
		// With slots 1 to 59 cleared, spawn fills them in order 1 to 59, lowest free slot first.
		for (int n = 1; n < 60; n++) {
			world.entityKinds[n] = 0;
		}
		for (int n = 1; n < 60; n++) {
			assertEquals(n, world.spawn(90000, 90000, 17));
		}
		// With every slot live, spawnMoving returns an index outside 0 to 59. Writing its phase
		// counts no kind 15 and leaves slot 0 as the ship.
		int spare = world.spawnMoving(90000, 90000, 1000, 0, 15, 3);
		assertTrue(spare < 0 || spare >= 60);
		world.phase[spare] = 5;
		assertEquals(0, world.countOf(15));
		assertEquals(59, world.countOf(17));
		assertEquals(1, world.entityKinds[0]);
	}
}
