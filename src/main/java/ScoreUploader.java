/**
 * Builds the score service's requests and sends them through a ScoreSubmitter.
 */
public final class ScoreUploader {

	/** The connection the requests are sent through. */
	private static ScoreSubmitter conn;

	/** The list that requests read from or add to. */
	private static int mode;

	public ScoreUploader(final ScoreSubmitter submitter) {
		// The fields are static, so the last submitter constructed serves every call.
		conn = submitter;
	}

	/** Chooses the list. */
	public static void setMode(final int newMode) {
		mode = newMode;
	}

	/** Asks the service for the entries first to last of the list. */
	public static void setRange(final int first, final int last) {
		conn.submit("mode=" + mode + "&first=" + first + "&last=" + last, "list", 0);
	}

	/** Sends a score: the number orders it, the text is what a list shows. */
	public static void upload(final String name, final int score, final String scoreText) {
		conn.submit("mode=" + mode + "&name=" + encode(name) + "&score=" + score + "&text=" + encode(scoreText),
				"upload", 0);
	}

	/** Encodes a form value: letters and digits stay, every other byte becomes %XX. */
	private static String encode(final String value) {
		final String hex = "0123456789ABCDEF";
		final byte[] bytes = value.getBytes();
		final StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			// The mask keeps the byte in 0..255, so both hex digits index the 16-character table.
			// The bytes come in the platform's default encoding.
			final char c = (char) (bytes[i] & 0xFF);
			if (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9') {
				buffer.append(c);
			} else {
				// A space, byte 0x20, becomes %20.
				buffer.append('%').append(hex.charAt(c >> 4)).append(hex.charAt(c & 0xF));
			}
		}
		return buffer.toString();
	}
}
