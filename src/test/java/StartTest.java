/*
 * Waits for the MIDlet's own game to show mode 0 with version "1.0.0". Pressing key -5 must then
 * bring mode 1 at level 1 on a 260-column map, and the scroll position must advance by more than
 * 24 pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void theMidletShowsTheTitleAndFireStartsAScrollingLevelOne() throws Exception {
		GameWorld game = Emulator.game();
		assertTrue(Emulator.await(() -> game.version != null));
		assertEquals(0, game.mode);
		assertEquals("1.0.0", game.version);

		Emulator.canvas().keyPressed(-5);
		Emulator.canvas().keyReleased(-5);
		assertTrue(Emulator.await(() -> game.mode == 1));
		assertEquals(1, game.level);
		assertEquals(260, game.map.length);
		assertEquals(1, game.entityKinds[0]);
		int scrolled = game.scrollColumn * 12 + game.pixelOffset;
		assertTrue(Emulator.await(() -> game.scrollColumn * 12 + game.pixelOffset > scrolled + 24));
	}
}
