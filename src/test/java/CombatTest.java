/*
 * Drives a game tick by tick through combat: shots, collisions with the ship, losing the last
 * life, stage raises, the companion, level changes, shielded and pausing enemies, and culling at
 * the screen edges. Each test starts from Emulator.playing(), which leaves the ship in control at
 * level 1. It changes fields directly to reach a state quickly and then reads kinds, counts, lives
 * and positions back. until() bounds every wait, so an effect that never arrives fails the test
 * instead of hanging it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CombatTest {

	/**
	 * Checks the condition before each tick, so an already true condition costs no ticks. The
	 * final assert turns running out of the limit into a failure.
	 */
	static void until(GameWorld world, java.util.function.BooleanSupplier condition, int limit) {
		for (int t = 0; t < limit && !condition.getAsBoolean(); t++) {
			Emulator.ticks(world, 1);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void aShotKillsAnEnemyWhichScoresAndExplodes() {
		GameWorld world = Emulator.playing();
		// Places kind 17 100000 units ahead of the ship, slot 0, on the same row, so the shot from
		// key -5 meets it within 20 ticks.
		world.spawn(world.posX[0] + 100000, world.posY[0], 17);
		world.onKey(-5, true, true);
		until(world, () -> world.countOf(17) == 0, 20);
		// The kill adds 50 to progress and leaves one kind 3 behind, while lives stay at 3.
		assertEquals(50, world.progress);
		assertEquals(1, world.countOf(3));
		assertEquals(3, world.lives);
	}

	@Test
	public void aHitShipExplodesLosesALifeAndComesBackEquipped() {
		GameWorld world = Emulator.playing();
		// Kind 15 starts on top of the ship, so the overlap is found on the first ticks.
		world.spawn(world.posX[0], world.posY[0], 15);
		Emulator.ticks(world, 2);
		// Slot 0 is freed to kind 0 and a kind 2 appears, while kind 4, which the culling test
		// shows the companion slot holds, is gone until the ship returns.
		assertEquals(0, world.entityKinds[0]);
		assertEquals(1, world.countOf(2));
		assertEquals(0, world.countOf(4));
		// The ship comes back as kind 1 at x 0 under aiControl, with lives down from 3 to 2; kind
		// 4 returns only one tick later.
		until(world, () -> world.entityKinds[0] == 1, 10);
		assertEquals(2, world.lives);
		assertEquals(0, world.posX[0]);
		assertTrue(world.aiControl);
		Emulator.ticks(world, 1);
		assertEquals(1, world.countOf(4));
	}

	@Test
	public void theLastLifeEndsTheGameAndFireReturnsToTheTitle() {
		GameWorld world = Emulator.playing();
		// With one life left, the same hit leads to mode 2 and lives 0.
		world.lives = 1;
		world.spawn(world.posX[0], world.posY[0], 15);
		until(world, () -> world.mode == 2, 20);
		assertEquals(0, world.lives);
		// Combines column and pixel offset into one scroll position, which must stay fixed over 20
		// ticks in mode 2.
		int scrolled = world.scrollColumn * 12 + world.pixelOffset;
		Emulator.ticks(world, 20);
		assertEquals(scrolled, world.scrollColumn * 12 + world.pixelOffset);
		world.onKey(-5, true, true);
		assertEquals(0, world.mode);

		// a game lost while the cleared level is flown out of: the next one is steered in as usual
		world.onKey(-5, true, true);
		// Setting spawnIndex to the length of level 1's spawn list and scrollColumn to map.length
		// - columnCount puts the level at its cleared end, so the next tick turns on autoPilot
		// before the ship is lost.
		world.lives = 1;
		world.spawnIndex = GameWorld.LEVEL_SPAWNS[0].length;
		world.scrollColumn = world.map.length - world.columnCount;
		Emulator.ticks(world, 1);
		assertTrue(world.autoPilot);
		world.spawn(world.posX[0], world.posY[0], 15);
		until(world, () -> world.mode == 2, 20);
		// The first press leaves mode 2 for the title and the second starts a game, which must
		// reach running within 40 ticks.
		world.onKey(-5, true, true);
		world.onKey(-5, true, true);
		until(world, () -> world.running, 40);
	}

	@Test
	public void aScoreThresholdRaisesTheStageWhichReequipsAndFiresMore() {
		GameWorld world = Emulator.playing();
		assertEquals(1, world.countOf(4));
		assertEquals(0, world.countOf(5));
		// Reaching stageLimits[1] raises stageCount to 2 within 3 ticks and puts kind 5 into the
		// partnerIndex slot.
		world.progress = world.stageLimits[1];
		Emulator.ticks(world, 3);
		assertEquals(2, world.stageCount);
		assertEquals(1, world.countOf(5));
		assertEquals(5, world.entityKinds[world.partnerIndex]);
		world.onKey(-5, true, true);
		Emulator.ticks(world, 4);
		// After one press and four ticks, each weapon kind listed for stage 2 is present once and
		// kind 8 is absent.
		for (short kind : GameWorld.STAGE_WEAPONS[2]) {
			assertEquals(1, world.countOf(kind));
		}
		assertEquals(0, world.countOf(8));
	}

	@Test
	public void theCompanionLaunchesIsRecalledAndDocks() {
		GameWorld world = Emulator.playing();
		int pod = world.companionIndex;
		assertTrue(world.reversing);
		// Key 48 clears reversing and sets bouncing; 30 ticks later the companion is more than
		// 50000 units ahead of the ship.
		world.onKey(48, true, true);
		Emulator.ticks(world, 2);
		assertFalse(world.reversing);
		assertTrue(world.bouncing);
		Emulator.ticks(world, 30);
		assertTrue(world.posX[pod] > world.posX[0] + 50000);

		// A second press of key 48 sets chasing, which holds until reversing returns within 150
		// ticks.
		world.onKey(48, true, true);
		Emulator.ticks(world, 2);
		assertTrue(world.chasing);
		until(world, () -> world.reversing, 150);
		assertFalse(world.chasing);
		// Once docked, the companion keeps its offset from the ship while key -1 moves the ship
		// for 5 ticks.
		int offset = world.posX[pod] - world.posX[0];
		world.onKey(-1, true, true);
		Emulator.ticks(world, 5);
		assertEquals(offset, world.posX[pod] - world.posX[0]);
	}

	@Test
	public void aClearedLevelIsFlownOutOfAndTheNextLoadsAfterSevenAHarderRound() {
		GameWorld world = Emulator.playing();
		// Same cleared-end setup: mode 4 with autoPilot, then level 2 in mode 1 with a 240-column
		// map and the ship back as kind 1.
		world.spawnIndex = GameWorld.LEVEL_SPAWNS[0].length;
		world.scrollColumn = world.map.length - world.columnCount;
		Emulator.ticks(world, 1);
		assertEquals(4, world.mode);
		assertTrue(world.autoPilot);
		until(world, () -> world.level == 2, 200);
		assertEquals(1, world.mode);
		assertEquals(240, world.map.length);
		assertEquals(1, world.entityKinds[0]);
		until(world, () -> !world.autoPilot && !world.aiControl, 200);

		// Clearing level 7 wraps to level 1 with difficulty 250 and extraDifficulty 1.
		world.startLevel(7);
		world.spawnIndex = GameWorld.LEVEL_SPAWNS[6].length;
		world.scrollColumn = world.map.length - world.columnCount;
		until(world, () -> world.level == 1, 200);
		assertEquals(250, world.difficulty);
		assertEquals(1, world.extraDifficulty);
	}

	@Test
	public void theSwarmLeaderIsShieldedWhileAMemberLives() {
		GameWorld world = Emulator.playing();
		// spawn returns the slot it filled; kind 300 is the leader and kind 301 the member.
		int leader = world.spawn(120000, 16000, 300);
		int member = world.spawn(120000, 100000, 301);
		Emulator.ticks(world, 2);
		int full = world.hitPoints[leader];
		// While the member lives, the kind 8 on the leader is used up but the leader's hitPoints
		// stay at full.
		world.spawn(world.posX[leader], world.posY[leader], 8);
		Emulator.ticks(world, 1);
		assertEquals(0, world.countOf(8));
		assertEquals(full, world.hitPoints[leader]);

		// After the member is removed, one tick sets swarmFree and the next shot takes one hit
		// point.
		world.removeEntity(member);
		Emulator.ticks(world, 1);
		assertTrue(world.swarmFree);
		world.spawn(world.posX[leader], world.posY[leader], 8);
		Emulator.ticks(world, 1);
		assertEquals(full - 1, world.hitPoints[leader]);
	}

	@Test
	public void aMiniBossUndoesItsHurtOnlyInItsPause() {
		GameWorld world = Emulator.playing();
		int boss = world.spawn(120000, 90000, 117);
		int full = world.hitPoints[boss];
		world.spawn(world.posX[boss], world.posY[boss], 8);
		Emulator.ticks(world, 2);
		assertEquals(full - 1, world.hitPoints[boss]);

		// Sets phase to 96 + 32 + arcDurations[0]*3 + moveDurations[2]. A shot there drops
		// hitPoints to full - 2, and the next tick puts them back to full - 1.
		world.phase[boss] = (short) (96 + 32 + world.arcDurations[0] * 3 + world.moveDurations[2]);
		world.spawn(world.posX[boss], world.posY[boss], 8);
		Emulator.ticks(world, 1);
		assertEquals(full - 2, world.hitPoints[boss]);
		Emulator.ticks(world, 1);
		assertEquals(full - 1, world.hitPoints[boss]);
	}

	@Test
	public void cullingSparesTheCompanionAndWaitingSlotsAndShotsGoAtTheRightEdge() {
		GameWorld world = Emulator.playing();
		int pod = world.companionIndex;
		// With reversing false and x -30000, the companion sits off the left edge yet keeps kind
		// 4.
		world.reversing = false;
		world.posX[pod] = -30000;
		int gone = world.spawn(-30000, 90000, 17);
		int waiting = world.spawn(-30000, 90000, 284);
		// A phase of -8 keeps kind 284 in place, while kind 17 at the same point is culled.
		world.phase[waiting] = -8;
		// At x 190000 kind 8 is removed within one tick, but kind 17 at 250000 survives until
		// moved to 400000.
		int shot = world.spawnMoving(190000, 90000, 1000, 0, 8, -1);
		int beyond = world.spawnMoving(250000, 90000, 1000, 0, 17, -1);
		Emulator.ticks(world, 1);
		assertEquals(4, world.entityKinds[pod]);
		assertTrue(world.posX[pod] < -world.halfWidth(pod));
		assertEquals(0, world.entityKinds[gone]);
		assertEquals(284, world.entityKinds[waiting]);
		assertEquals(0, world.entityKinds[shot]);
		assertEquals(17, world.entityKinds[beyond]);
		world.posX[beyond] = 400000;
		Emulator.ticks(world, 1);
		assertEquals(0, world.entityKinds[beyond]);
	}
}
