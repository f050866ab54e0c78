/*
 * Tests the world score list and score submission over HTTP. proxy points the JVM's HTTP proxy at
 * a free local port, where it can start the score service from stubs/ScoreServer.java as a child
 * process. Each test then reads the message shown in state 13, the list left in
 * ScoreSubmitter.message and the submitter's result codes. Without the service, the same requests
 * fail, and stopService ends the process after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** HIGHSCORE > WORLD and SUBMIT?, against the score service's stand-in in stubs/. */
public class OnlineTest {

	private Process service;

	@Before
	public void start() throws Exception {
		Phone.start();
	}

	@After
	public void stopService() {
		if (service != null) {
			service.destroy();
		}
	}

	/** Points the JVM's proxy at a free port, and starts the stand-in there when asked. */
	private void proxy(boolean serve) throws Exception {
		// Port 0 lets the system pick a free port; the socket is closed at once so the service can
		// bind it.
		ServerSocket free = new ServerSocket(0);
		String port = String.valueOf(free.getLocalPort());
		free.close();
		// HTTP made through java.net then goes to this port, whatever host the request names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
		if (serve) {
			String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
			// The java launcher of the running JDK runs the source file directly, with the port as
			// its argument.
			service = new ProcessBuilder(java, "stubs/ScoreServer.java", port).redirectErrorStream(true).start();
			// Blocks until the service writes its first line of output, so no request is sent
			// before it is up.
			new BufferedReader(new InputStreamReader(service.getInputStream())).readLine();
		}
	}

	/** Fails the fifth stage, whose score ranks, and enters the name. */
	private static void rankingScore() throws Exception {
		// Play index 4 is the fifth stage.
		Phone.rankingScore(4);
		Phone.press(Phone.FIRE);
		assertEquals(10, Phone.state());
	}

	@Test
	public void submitThenWorldListsScoresInOrder() throws Exception {
		proxy(true);
		rankingScore();
		// RIGHT after the name entry submits the score and shows the result in state 13.
		Phone.press(Phone.RIGHT);
		assertEquals(13, Phone.state());
		assertEquals("SCORE ONLINE", Phone.get("messagePause"));
		Phone.press(Phone.FIRE);
		Phone.set("rating", Integer.valueOf(95));
		Phone.set("level", Byte.valueOf((byte) 2));
		// State 10 is set directly to submit a second score, level 2 at 95%, without playing
		// again.
		Phone.set("worldStateStore", Integer.valueOf(10));
		Phone.press(Phone.RIGHT);
		assertEquals("SCORE ONLINE", Phone.get("messagePause"));
		Phone.press(Phone.FIRE);
		Phone.press(Phone.LEFT);
		Phone.menu(2, 1);
		assertEquals(14, Phone.state());
		// Each entry is the stage and percent, then the name, each part ended by ';', the higher
		// score first.
		assertEquals("4 - 100%;AAA;2 - 95%;AAA;", ScoreSubmitter.message);
		Phone.press(Phone.LEFT);
		assertEquals(5, Phone.state());
	}

	@Test
	public void worldWithoutServiceConnectFailed() throws Exception {
		proxy(false);
		Phone.menu(2, 1);
		// WORLD without a service ends in state 13 with this message.
		assertEquals(13, Phone.state());
		assertEquals("CONNECT FAILED!", Phone.get("messagePause"));
	}

	@Test
	public void submitWithoutServiceSendingFailed() throws Exception {
		proxy(false);
		rankingScore();
		Phone.press(Phone.RIGHT);
		assertEquals("SENDING FAILED!", Phone.get("messagePause"));
	}

	@Test
	public void submitterErrorPaths() throws Exception {
		proxy(true);
		ScoreSubmitter submitter = new ScoreSubmitter();
		// This submitter is not the game's, so its ids are set here.
		ScoreSubmitter.setCharacterId(15);
		ScoreSubmitter.setGameId(0);
		ScoreSubmitter.setPassword("");
		// An empty password is refused before any request: submit returns false and sets
		// ERROR_NO_PASSWORD.
		assertFalse(submitter.submit("mode=0", "list", 0));
		assertEquals(ScoreSubmitter.ERROR_NO_PASSWORD, ScoreSubmitter.resultCode);
		// The service answers a request it can't serve with a non-zero code.
		ScoreSubmitter.setPassword("your-account");
		submitter.submit("mode=0", "delete", 0);
		// The request runs in the background; the loop waits until the state leaves STATE_SND.
		while (ScoreSubmitter.state == ScoreSubmitter.STATE_SND) {
			Thread.sleep(10);
		}
		assertEquals(ScoreSubmitter.STATE_GOT_ANSWER, ScoreSubmitter.state);
		assertEquals(1, ScoreSubmitter.resultCode);
		// Resets and stops the submitter so no connection is left for the next test.
		ScoreSubmitter.resetConnection();
		ScoreSubmitter.stop();
	}
}
