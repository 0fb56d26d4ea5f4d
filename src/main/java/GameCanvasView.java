/*
 * Full-screen canvas run by a stage counter. The first two frames clear a 176x220 area to black
 * and draw the logo. The third frame creates the GameWorld, and each later frame paints that world
 * and flushes. Pause and key events go straight to the world.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameCanvasView extends GameCanvas {
	
	public GameWorld game;
	
	private Display display;
	private int stage;
	
	public Image logo;
	
	private Graphics graphics;

	public GameCanvasView(Display display) {
		super(false);
		this.display = display;
		this.setFullScreenMode(true);
		
		try {
			this.logo = Image.createImage("/01gyroxlogo.png");
		}
		catch (Exception ignored) {
		}
		
		this.graphics = this.getGraphics();
	}
	
	public final void nextFrame() {
		this.setFullScreenMode(true);

		// Stage 3 returns before the increment, so the counter stays at 3.
		if (this.stage == 3) {	
			for (int i = 0; i < 2; i++) {	
				this.game.paint(this.graphics);
			}	
			this.flushGraphics();	
			return;
		}	
		else if (this.stage == 2) {	
			this.game = new GameWorld(this.display, this.logo);	
		}	
		else {	
			this.graphics.setColor(0);	
			this.graphics.fillRect(0, 0, 176, 220);	
			
			if (this.logo != null) {	
				// Anchor 3 combines horizontal and vertical centring, which puts the logo's centre
				// at (88, 110).
				this.graphics.drawImage(this.logo, 176 / 2, 220 / 2, 3);	
			}	
		}
		
		this.stage += 1;
	}
	
	public final void hideNotify() {	
		this.game.pause();	
	}	
	
	public final void keyPressed(int key) {	
		this.game.onKey(key, true, true);	
	}	
	
	public final void keyReleased(int key) {	
		this.game.onKey(key, false, true);	
	}
}
