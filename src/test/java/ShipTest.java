/*
 * Starts a fresh game and lets aiControl steer the ship in to about (45000, 90000) within 60
 * ticks. It then checks arrow moves of 2000 per tick, the ship's animation frame, and that key -5
 * fires one kind 8.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShipTest {

	@Test
	public void theShipIsSteeredInThenFliesWithTheArrowsAndFires() {
		GameWorld world = Emulator.world();
		world.onKey(-5, true, true);
		assertTrue(world.aiControl);
		assertEquals(0, world.posX[0]);
		Emulator.ticks(world, 60);
		assertTrue(!world.aiControl);
		assertEquals(45000, world.posX[0], 2000);
		assertEquals(90000, world.posY[0], 2000);

		int x = world.posX[0], y = world.posY[0];
		world.onKey(-4, true, true);
		Emulator.ticks(world, 5);
		world.onKey(-4, false, true);
		// Key -4 for 5 ticks adds 10000; key -3 for 2 ticks takes back 4000, leaving x + 6000.
		assertEquals(x + 5 * 2000, world.posX[0]);
		world.onKey(-3, true, true);
		Emulator.ticks(world, 2);
		world.onKey(-3, false, true);
		assertEquals(x + 3 * 2000, world.posX[0]);

		world.onKey(-1, true, true);
		Emulator.ticks(world, 2);
		assertEquals(y - 2 * 2000, world.posY[0]);
		// animIndex is 0 while key -1 is held and 2 two ticks after release, with no further
		// movement.
		assertEquals(0, world.animIndex[0]);
		world.onKey(-1, false, true);
		Emulator.ticks(world, 2);
		assertEquals(y - 2 * 2000, world.posY[0]);
		assertEquals(2, world.animIndex[0]);

		world.onKey(-5, true, true);
		Emulator.ticks(world, 4);
		assertEquals(1, world.countOf(8));
		world.onKey(-5, false, true);
	}
}
