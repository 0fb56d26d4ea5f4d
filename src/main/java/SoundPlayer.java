/*
 * Plays MIDI tracks from resources through one Player at a time. When volume is above 0 and the
 * caller enables it, playTrack closes the current player, loads "/<track>.mid", sets it to loop
 * forever or play once, and starts it. Volume picks a level from a table, and vibration depends
 * only on soundOn.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
	
	public boolean soundOn = true;
	public int volume = 3;
	
	private GameWorld game;
	private Player player;
	private VolumeControl volumeControl;
	
	/**
	 * Indexed by volume, so volume must stay within 0..3.
	 */
	private int[] volumeLevels = {
		0, 15, 30, 45
	};

	public SoundPlayer(GameWorld game) {
		this.game = game;
	}

	public final void playTrack(int track, boolean isLoop, boolean enabled) {
		if (this.volume > 0 && enabled) {
			this.closePlayer();
			this.loadTrack(track);
	
			if (isLoop) {
				this.player.setLoopCount(-1);
			}
			else {	
				this.player.setLoopCount(1);
			}
	
			this.startPlayer();
		}
	}
	
	public final void closePlayer() {
		try {
			this.player.close();
		}
		catch (Exception ignored) {
		}
	}
	
	public final void stopPlayer() {
		try {
			this.player.stop();
		}
		catch (Exception ignored) {
		}
	}
	
	public final void startPlayer() {
		try {
			this.player.start();
		}
		catch (Exception ignored) {
		}
	}
	
	public final void vibrate() {
		if (this.soundOn) {	
			try {	
				this.game.display.vibrate(40);	
			}	
			catch (Exception ignored) {	
			}
		}
	}
	
	private void loadTrack(int track) {
		try { 
			this.player = Manager.createPlayer(new Object().getClass().getResourceAsStream("/" + track + ".mid"), "audio/midi");
			this.player.prefetch();
			this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
			
			// The level is applied only if the device offers a VolumeControl.
			if (this.volumeControl != null) {
				this.volumeControl.setLevel(this.volumeLevels[this.volume]);
			}
		}
		catch (Exception ignored) {
		}
	}
}
