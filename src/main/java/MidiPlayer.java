import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays a MIDI resource through the host's MMAPI.
 */
public final class MidiPlayer {

	private Player player;

	/**
	 * Creates and prefetches the player for the resource, so it is ready when this returns. The
	 * second parameter is not read. Throws if the resource cannot be played.
	 */
	public final void load(final String name, final byte slot) throws Exception {
		final InputStream stream = getClass().getResourceAsStream(name);
		player = Manager.createPlayer(stream, "audio/midi");
		player.realize();
		player.prefetch();
	}

	public final boolean isReady() {
		// STARTED ranks above PREFETCHED in MMAPI, so a playing player also counts as ready.
		return player != null && player.getState() >= Player.PREFETCHED;
	}

	/** Starts the music, loopCount times, or looping with -1. */
	public final void play(final int loopCount) throws Exception {
		// MMAPI refuses a loop count change on a started player, so the count is set before start.
		// load must have run first.
		player.setLoopCount(loopCount);
		player.start();
	}

	public final void close() {
		if (player != null) {
			player.close();
			// The field is cleared so that isReady turns false and a second close does nothing.
			player = null;
		}
	}
}
