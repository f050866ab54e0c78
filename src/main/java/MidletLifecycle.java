import javax.microedition.midlet.MIDlet;

/**
 * Tells BucketHead how the host's start and destroy calls are to be taken.
 */
public final class MidletLifecycle {

	/** The MIDlet that was started last. */
	private static MIDlet started;

	/**
	 * Returns 0 on the first start of a MIDlet, when its canvas is built, and 2 on a start after
	 * a pause.
	 */
	public static int onStart(final MIDlet midlet) {
		// MIDlets are compared by identity, so a new instance from a restart of the host counts as
		// a first start.
		if (started == midlet) {
			return 2;
		}
		started = midlet;
		return 0;
	}

	/** A conditional destroy is refused while a score request is under way. */
	public static boolean refuseDestroy(final boolean unconditional) {
		// An unconditional destroy is never refused.
		return !unconditional && isBusy();
	}

	/** Whether a score request is under way, which destroying now would cut off. */
	public static boolean isBusy() {
		return ScoreSubmitter.state == ScoreSubmitter.STATE_SND;
	}
}
