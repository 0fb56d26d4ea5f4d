/*
 * Checks pausing and music. Hiding the canvas or pressing key -6 pauses the game's ticks and drops
 * its music player from STARTED to PREFETCHED, and a key press resumes both. A separate game
 * checks that each level start replaces the player and that key 35 cycles the volume.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

public class PauseTest {

	/** SoundPlayer's current player. */
	static Player player(SoundPlayer sound) throws Exception {
		// Reads the private player field by reflection, since SoundPlayer exposes no getter.
		Field field = SoundPlayer.class.getDeclaredField("player");
		field.setAccessible(true);
		return (Player) field.get(sound);
	}

	static int scrolled(GameWorld game) {
		// One scroll position in pixels, 12 per column, so progress can be compared across ticks.
		return game.scrollColumn * 12 + game.pixelOffset;
	}

	@Test
	public void hidingTheCanvasOrTheLeftSoftKeyPausesTicksAndMusicAndAKeyResumes() throws Exception {
		GameWorld game = Emulator.game();
		Emulator.canvas().keyPressed(-5);
		Emulator.canvas().keyReleased(-5);
		assertTrue(Emulator.await(() -> game.mode == 1 && scrolled(game) > 0));
		Player music = player(game.sound);
		assertEquals(Player.STARTED, music.getState());

		Emulator.canvas().hideNotify();
		assertTrue(game.paused);
		assertEquals(Player.PREFETCHED, music.getState());
		// Sleeps 200 ms to let a tick already under way finish; over the next 500 ms the scroll
		// position must not move.
		Thread.sleep(200);
		int at = scrolled(game);
		Thread.sleep(500);
		assertEquals(at, scrolled(game));

		Emulator.canvas().keyPressed(-1);
		Emulator.canvas().keyReleased(-1);
		assertFalse(game.paused);
		assertEquals(Player.STARTED, music.getState());
		assertTrue(Emulator.await(() -> scrolled(game) > at));

		// Key -6 pauses as hideNotify does, without a hide.
		Emulator.canvas().keyPressed(-6);
		assertTrue(game.paused);
		assertEquals(Player.PREFETCHED, music.getState());
	}

	@Test
	public void eachLevelStartPlaysItsTrackAndTheHashKeyCyclesTheVolume() throws Exception {
		GameWorld world = Emulator.world();
		world.sound.volume = 3;
		world.onKey(-5, true, true);
		Player first = player(world.sound);
		assertEquals(Player.STARTED, first.getState());
		world.startLevel(2);
		Player second = player(world.sound);
		assertNotSame(first, second);
		assertEquals(Player.CLOSED, first.getState());
		assertEquals(Player.STARTED, second.getState());

		// From volume 3 one press of key 35 wraps to 0 and sound off; the next goes to 1 and
		// starts a player again.
		world.onKey(35, true, true);
		assertEquals(0, world.sound.volume);
		assertFalse(world.sound.soundOn);
		assertEquals(Player.PREFETCHED, second.getState());
		world.onKey(35, true, true);
		assertEquals(1, world.sound.volume);
		assertTrue(world.sound.soundOn);
		assertEquals(Player.STARTED, player(world.sound).getState());
	}
}
