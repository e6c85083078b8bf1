import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the background music. Each tune id has one MIDI resource in FOLDER, e.g. id 4 (the
 * battle) is /music/4.mid. Only one tune plays at a time: playMidi stops the current one first.
 * A machine without a sound device prints the error and the game goes on without music.
 */
public final class MidiPlayer {
	static final String FOLDER = "/music/";
	static Player player;
	/** Id of the tune last asked for, -1 when none. */
	static int currentId = -1;

	/**
	 * Stops the playing tune and plays tune id; loop is the MMAPI loop count (-1 for ever,
	 * n for n times).
	 */
	public static void playMidi(int id, int loop) {
		releasePlayer();
		currentId = id;
		System.out.println("playMidi:" + id + " loop:" + loop);
		try {
			InputStream in = MidiPlayer.class.getResourceAsStream(FOLDER + id + ".mid");
			if (in == null) {
				System.out.println("no midi:" + FOLDER + id + ".mid");
				return;
			}
			player = Manager.createPlayer(in, "audio/midi");
			player.realize();
			player.prefetch();
			player.setLoopCount(loop == 0 ? 1 : loop);
			player.start();
		} catch (Exception e) {
			System.out.println("midi error:" + id);
			e.printStackTrace();
		}
	}

	/**
	 * Stops the playing tune and frees its player.
	 */
	public static void releasePlayer() {
		currentId = -1;
		if (player == null) {
			return;
		}
		try {
			player.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			player.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		player = null;
	}
}
