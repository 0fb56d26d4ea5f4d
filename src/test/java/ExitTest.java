/*
 * Presses key -7 on the canvas of the MIDlet's own game loop. It checks that the game sets
 * exitRequested, that the emulator's current MIDlet changes, and that animations, map and tiles
 * end up null.
 */
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

	@Test
	public void theRightSoftKeyEndsTheMidletWhichDisposesTheGame() throws Exception {
		Midlet midlet = Emulator.midlet();
		GameWorld game = Emulator.game();
		Emulator.canvas().keyPressed(-7);
		assertTrue(game.exitRequested);
		assertTrue(Emulator.await(() -> MIDletBridge.getCurrentMIDlet() != midlet));
		assertNull(game.animations);
		assertNull(game.map);
		assertNull(game.tiles);
	}
}
