/*
 * Starts the game and drives it from one thread. startApp shows the canvas and starts that thread
 * only while nothing is current; a later call pauses the game instead. Each pass of the loop
 * copies app properties into the game once it exists, stops when the game asks to exit, pauses it
 * while the canvas is hidden, advances one canvas frame and pads the frame time. After the loop it
 * tears down through destroyApp.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet implements Runnable {

	public Display display;
	private GameCanvasView canvas;
	
	private Thread gameThread;
	private boolean finished = false;
	
	private boolean firstRun = true;
	
	public Midlet() {
		this.display = Display.getDisplay(this);
		this.canvas = new GameCanvasView(this.display);
		this.gameThread = new Thread(this);
	}

	public void startApp() {
		if (this.display.getCurrent() == null) {	
			this.display.setCurrent(this.canvas);
			this.gameThread.start();
		}
		else {
			if (this.canvas.game != null) {
				this.canvas.game.pause();
			}
		}
	}

	public void pauseApp() {

	}

	public void destroyApp(boolean unconditional) {
		if (this.canvas.game != null) {
			this.canvas.game.sound.closePlayer();
			this.canvas.game.dispose();
		}
		notifyDestroyed();
	}
	
	public void run() {
		long openTime;
		long elapsed;
		
		while (!this.finished) {
			openTime = System.currentTimeMillis();
			
			// This first runs on the pass where the game exists, which comes after the canvas's
			// third frame. A missing or non-numeric property leaves the field unchanged.
			if (this.firstRun && this.canvas.game != null) {
				this.canvas.game.version = this.getAppProperty("MIDlet-Version");
				try {
					this.canvas.game.language = Integer.parseInt(this.getAppProperty("Gyrox-Language"));
				}
				catch (Exception ignored) {
				}
				try {
					this.canvas.game.buildId = Integer.parseInt(this.getAppProperty("Gyrox-Build_ID"));
				}
				catch (Exception ignored) {
				}
				this.firstRun = false;
			}
			
			if (this.canvas.game != null && this.canvas.game.exitRequested) {
				this.finished = true;
			}
			
			if (!this.canvas.isShown() && this.canvas.game != null) {
				this.canvas.game.pause();
			}
			
			this.canvas.nextFrame();
			System.gc();
			
			// Keep each frame at least 80 ms long
			if (this.canvas.game != null && this.canvas.game.frameLimited && ((elapsed = System.currentTimeMillis() - openTime) < 80)) {	
				try {
					// For example, a 30 ms frame sleeps 50 ms more, and slower frames run without
					// padding.
					Thread.sleep(80 - (int)elapsed);
				}	
				catch (Exception ignored) {
				}
			}
		}
		
		this.destroyApp(false);
	}
}
