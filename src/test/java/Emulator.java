import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator with no window, once per JVM, as the phone would with its JAD. */
final class Emulator {

	static Midlet midlet;
	static Graphics screen;

	/**
	 * Synchronized so that only one MIDlet starts per JVM, even with tests running side by side.
	 * All the tests share the 176 by 220 screen.
	 */
	static synchronized Midlet midlet() {
		if (midlet == null) {
			Headless.main(new String[] {"--propertiesjad", "target/Gyrox.jad", "--appclassloader", "system", "Midlet"});
			midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
			screen = Image.createImage(176, 220).getGraphics();
		}
		return midlet;
	}

	static GameCanvasView canvas() {
		return (GameCanvasView) midlet().display.getCurrent();
	}

	/** The game the MIDlet's own loop runs. */
	static GameWorld game() throws InterruptedException {
		await(() -> canvas() != null && canvas().game != null);
		return canvas().game;
	}

	/** A game of its own, driven tick by tick by the test, on the MIDlet's display. */
	static GameWorld world() {
		// A separate game that does not run on the MIDlet's loop. Volume 0 keeps it quiet.
		GameWorld world = new GameWorld(midlet().display, null);
		world.sound.volume = 0;
		return world;
	}

	/** A new game at level 1, the ship in control. */
	static GameWorld playing() {
		GameWorld world = world();
		// Press and release fire on the title, then tick until the steering-in ends.
		world.onKey(-5, true, true);
		world.onKey(-5, false, true);
		ticks(world, 1);
		while (world.aiControl) {
			ticks(world, 1);
		}
		return world;
	}

	static void ticks(GameWorld world, int n) {
		for (int i = 0; i < n; i++) {
			// Each paint is exactly one game tick.
			world.paint(screen);
		}
	}

	static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// Polls up to 200 times, 50 ms apart, so it gives up after about 10 s and returns false.
		for (int n = 0; n < 200 && !condition.getAsBoolean(); n++) {
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}
}
