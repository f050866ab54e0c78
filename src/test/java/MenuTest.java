/*
 * The tests walk the menus with key presses and check menuItemCurrent, where the top menu counts 0
 * to 4, PLAY's entries 10 to 13 and HIGHSCORE's 30 and 31, while the state stays 5. Other tests
 * check what the sound option, the name entry and the high scores write to the record stores,
 * which the host keeps across Phone.start. The last two end the MIDlet through the host, by EXIT
 * or by destroyApp.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.midlet.MIDletStateChangeException;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The menus, HELP, ABOUT, SOUND, the high-score entry, YOURS and EXIT. */
public class MenuTest {

	@Before
	public void start() throws Exception {
		Phone.start();
	}

	/**
	 * Which menu entry is selected, numbered as in the overview.
	 */
	private static int entry() throws Exception {
		return Phone.getInt("menuItemCurrent");
	}

	/**
	 * myHiName is an instance field, so it is read from the current canvas, not through Phone.get.
	 */
	private static String name() throws Exception {
		return Phone.field(StoneFactoryCanvas.class, "myHiName").get(Phone.canvas()).toString();
	}

	@Test
	public void upDownMoveFireRightOpenLeftGoesBack() throws Exception {
		for (int i = 1; i <= 5; i++) {
			Phone.press(Phone.DOWN);
			// DOWN on the last top entry, 4, stays there, so the fifth press still gives 4.
			assertEquals(Math.min(i, 4), entry());
		}
		Phone.press(Phone.UP);
		assertEquals(3, entry());
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		// Likewise UP stops at 0.
		assertEquals(0, entry());
		// PLAY opens its four entries.
		Phone.press(Phone.RIGHT);
		assertEquals(10, entry());
		for (int i = 0; i < 4; i++) {
			Phone.press(Phone.DOWN);
		}
		// Four presses from 10 stop at 13.
		assertEquals(13, entry());
		Phone.press(Phone.LEFT);
		assertEquals(0, entry());
		// HIGHSCORE opens YOURS and WORLD.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		// FIRE opens a submenu as RIGHT does; entry 2 opens HIGHSCORE at 30.
		assertEquals(30, entry());
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		assertEquals(31, entry());
		assertEquals(5, Phone.state());
	}

	@Test
	public void helpPages() throws Exception {
		// menu(0, 3) fires entry 13, which opens the help pages in state 4 at frame 0; DOWN
		// scrolls them and FIRE goes back.
		Phone.menu(0, 3);
		assertEquals(4, Phone.state());
		assertEquals(0, Phone.getInt("messageFrame"));
		Phone.press(Phone.DOWN);
		assertTrue(Phone.getInt("messageStart") > 0);
		Phone.press(Phone.FIRE);
		assertEquals(5, Phone.state());
	}

	@Test
	public void aboutShowsIntro() throws Exception {
		for (int i = 0; i < 3; i++) {
			Phone.press(Phone.DOWN);
		}
		// Entry 3 opens ABOUT in state 12, which LEFT and FIRE both leave.
		Phone.press(Phone.FIRE);
		assertEquals(12, Phone.state());
		Phone.press(Phone.LEFT);
		assertEquals(5, Phone.state());
		Phone.press(Phone.FIRE);
		assertEquals(12, Phone.state());
		Phone.press(Phone.FIRE);
		assertEquals(5, Phone.state());
	}

	@Test
	public void soundToggleIsSavedAndPlaysMusic() throws Exception {
		// The test holds this array across the restart below, so the later checks read the labels
		// written into this same object.
		String[] menuText = (String[]) Phone.get("menuText");
		assertEquals("SOUND ON", menuText[9]);
		// The first entry under top entry 1 toggles the sound.
		Phone.menu(1, 0);
		assertEquals("SOUND OFF", menuText[9]);
		// Read at the next start, from the store.
		Phone.set("optionStore", new SettingsStore("buckehead2"));
		Phone.set("onOffSound", Boolean.TRUE);
		Phone.start();
		assertEquals("SOUND OFF", menuText[9]);
		// Setting 0 holds the sound flag, "0" for off; a new store starts with "1".
		assertEquals("0", ((SettingsStore) Phone.get("optionStore")).getSettings()[0]);
		Phone.menu(1, 0);
		assertEquals("SOUND ON", menuText[9]);
		// With sound on, a stage starts the music; this machine has no sound device, and the game
		// goes on.
		Phone.press(Phone.LEFT);
		Phone.menu(0, 0);
		MidiPlayer music = (MidiPlayer) Phone.get("midiPlayer");
		assertNotNull(music);
		assertTrue(music.isReady());
		Phone.press(Phone.FIRE);
		assertEquals(1, Phone.state());
	}

	@Test
	public void rankingScoreAsksForNameThenYoursListsIt() throws Exception {
		// The first stage index 1 lost by time ranks, and the name entry opens with AAA.
		Phone.rankingScore(1);
		assertEquals("AAA", name());
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.LEFT);
		// UP twice and DOWN leave the first letter at B; DOWN on the second turns A into 0, the
		// letter before A; moving right past the third letter adds a fourth A, which LEFT keeps.
		assertEquals("B0AA", name());
		// FIRE stores the name and ends the entry in state 10.
		Phone.press(Phone.FIRE);
		assertEquals(10, Phone.state());
		Phone.press(Phone.LEFT);
		assertEquals(5, Phone.state());
		assertEquals("B0AA", ((SettingsStore) Phone.get("optionStore")).getSettings()[1]);
		HighScores stored = new HighScores("buckehead1");
		// open and close read the records into this new object, so it shows what the game saved
		// under "buckehead1".
		stored.open();
		stored.close();
		assertEquals("B0AA", stored.getNames()[2]);
		// The score takes index 2, the third place.
		assertEquals(10100, stored.getScores()[2]);
		Phone.press(Phone.LEFT);
		// HIGHSCORE > YOURS, state 11, lists the names from the canvas's hiNames.
		Phone.menu(2, 0);
		assertEquals(11, Phone.state());
		String[] names = (String[]) Phone.field(StoneFactoryCanvas.class, "hiNames").get(Phone.canvas());
		assertEquals("AAA", names[0]);
		assertEquals("B0AA", names[2]);
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		Object game = MIDletBridge.getCurrentMIDlet();
		for (int i = 0; i < 4; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		// The host needs a moment to end the game and show its launcher.
		Thread.sleep(300);
		assertFalse(game == MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void conditionalDestroyRefusedWhileSending() throws Exception {
		// STATE_SND makes MidletLifecycle.isBusy true, so a conditional destroy must throw;
		// finally sets the state back so the unconditional destroy and later tests run as usual.
		ScoreSubmitter.state = ScoreSubmitter.STATE_SND;
		try {
			MIDletBridge.getMIDletAccess().destroyApp(false);
			fail("destroyed while sending");
		} catch (MIDletStateChangeException expected) {
		} finally {
			ScoreSubmitter.state = ScoreSubmitter.STATE_IDLE;
		}
		Object game = MIDletBridge.getCurrentMIDlet();
		MIDletBridge.getMIDletAccess().destroyApp(true);
		Thread.sleep(300);
		assertFalse(game == MIDletBridge.getCurrentMIDlet());
	}
}
