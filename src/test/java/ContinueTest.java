/*
 * Each test restarts BucketHead through Phone.start, plays it with keys and reads the canvas's
 * statics by reflection. By Phone.state, 1 is play, 3 hanging on a hook, 5 the menus and 13 a
 * message. DOWN during play opens the pause menu with CONTINUE, entry 11, selected; REPLAY is
 * entry 12.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** PLAY > CONTINUE from the main and the pause menu, PLAY > REPLAY, and pausing. */
public class ContinueTest {

	@Before
	public void start() throws Exception {
		Phone.start();
	}

	@Test
	public void continueLoadsCheckpointAfterRestart() throws Exception {
		Phone.menu(0, 0);
		Phone.press(Phone.FIRE);
		// walkTo stops at state 7, which the first stage's delivery reaches; the checkpoint keeps
		// the next level in its ten-thousands and the rating below, as 10101 is level 1 with
		// rating 101.
		Phone.walkTo(1000);
		int checkpoint = Phone.getInt("bonusCheckpoint");
		assertEquals(1, checkpoint / 10000);
		// A new process starts with the statics' first values: the checkpoint comes from the store.
		Phone.set("optionStore", new SettingsStore("buckehead2"));
		Phone.set("bonusCheckpoint", Integer.valueOf(0));
		Phone.set("gameOver", Boolean.TRUE);
		Phone.set("level", Byte.valueOf((byte) 0));
		// The host keeps its memory record stores, so the restarted game reads the checkpoint
		// saved above.
		Phone.start();
		assertEquals(checkpoint, Phone.getInt("bonusCheckpoint"));
		Phone.menu(0, 1);
		assertEquals(1, Phone.state());
		assertEquals(1, Phone.getInt("level"));
		assertEquals(checkpoint % 10000, Phone.getInt("rating"));
	}

	@Test
	public void pauseMenuContinuesWhereItWas() throws Exception {
		Phone.playStage(0);
		Phone.walkTo(200);
		int x = Phone.getInt("playerX");
		int origin = TileMap.origX;
		Phone.press(Phone.DOWN);
		assertEquals(5, Phone.state());
		assertEquals(11, Phone.getInt("menuItemCurrent"));
		Phone.press(Phone.FIRE);
		assertEquals(1, Phone.state());
		assertEquals(x, Phone.getInt("playerX"));
		// Continuing neither moves the player nor scrolls the map.
		assertEquals(origin, TileMap.origX);
	}

	@Test
	public void pauseOnHookStopsTheMusicAndContinueStartsIt() throws Exception {
		// Sound is on in a new store; REPLAY starts the music.
		Phone.playStage(5);
		assertNotNull(Phone.get("midiPlayer"));
		Phone.walkTo(370);
		Phone.hold(Phone.UP, 100);
		Phone.waitFor(3, 2000);
		Phone.press(Phone.DOWN);
		assertEquals(5, Phone.state());
		// The pause menu closes the music and drops its player; CONTINUE builds a new one and goes
		// back to the hook.
		assertNull(Phone.get("midiPlayer"));
		Phone.press(Phone.FIRE);
		assertEquals(3, Phone.state());
		assertNotNull(Phone.get("midiPlayer"));
	}

	@Test
	public void replayRestartsTheStage() throws Exception {
		Phone.playStage(2);
		Phone.walkTo(250);
		assertTrue(Phone.getInt("collected") > 0);
		Phone.press(Phone.DOWN);
		// The second DOWN moves from CONTINUE to REPLAY.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(1, Phone.state());
		assertEquals(2, Phone.getInt("level"));
		assertEquals(0, Phone.getInt("collected"));
		assertTrue(Phone.getInt("playerX") < 80);
	}

	@Test
	public void hostPauseShowsPauseAndFireResumes() throws Exception {
		Phone.playStage(0);
		Phone.walkTo(150);
		MIDletBridge.getMIDletAccess().pauseApp();
		assertEquals(13, Phone.state());
		assertEquals("PAUSE", Phone.get("messagePause"));
		// Started again after the pause, the game waits in state 13 for FIRE.
		MIDletBridge.getMIDletAccess().startApp();
		Phone.press(Phone.FIRE);
		assertEquals(1, Phone.state());
	}
}
