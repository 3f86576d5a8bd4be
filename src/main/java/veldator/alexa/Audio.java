/*
 * Keeps each loaded MIDI file as bytes, indexed by load order, and plays them through one Player
 * at a time. Each new track closes the previous player first. pause and resume stop and restart
 * that same player, while stop and disabling sound release it.
 */
package veldator.alexa;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import com.veldator.j2me.util.ResourceLoader;

/**
 * Plays one MIDI track at a time. load gives an id for a file; play starts that track unless it
 * is already playing.
 */
public final class Audio {
	private static Audio instance;
	private final Vector tracks = new Vector();
	Player player;
	private int playingId = -1;
	private boolean enabled = true;
	private boolean paused;

	public static Audio getInstance() {
		if (instance == null) {
			instance = new Audio();
		}
		return instance;
	}

	public int load(String file) {
		tracks.addElement(ResourceLoader.getInstance().loadBytes(file));
		return tracks.size() - 1;
	}

	public void play(int id) {
		if (!enabled || id < 0 || id >= tracks.size()) {
			return;
		}
		// A request for the track that is already running does nothing, so it keeps playing
		// instead of starting over.
		if (player != null && playingId == id && player.getState() == Player.STARTED) {
			return;
		}
		// stop sets playingId to -1, so if creating or starting the new player fails, no track is
		// marked as playing.
		stop();
		try {
			player = Manager.createPlayer(new ByteArrayInputStream((byte[]) tracks.elementAt(id)), "audio/midi");
			player.start();
			playingId = id;
		} catch (Exception e) {
			player = null;
		}
	}

	public void stop() {
		paused = false;
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e) {
			}
			player.close();
			player = null;
		}
		playingId = -1;
	}

	public void pause() {
		if (player != null && player.getState() == Player.STARTED) {
			try {
				player.stop();
				paused = true;
			} catch (Exception e) {
			}
		}
	}

	/** Restarts a paused track when play is true; otherwise drops it. */
	public void resume(boolean play) {
		if (paused && player != null && play && enabled) {
			try {
				player.start();
				paused = false;
				return;
			} catch (Exception e) {
			}
		}
		// Reached when nothing is paused, when play or sound is off, or when start failed; the
		// track is then released.
		stop();
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (!enabled) {
			stop();
		}
	}
}
