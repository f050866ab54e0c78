/*
 * Drives the game through Phone's helpers to check how a stage ends: a delivery at the exit that
 * earns a rating and loads the next stage, the closing message after the tenth stage, and three
 * failures. Each test reaches a stage, then checks the state number and named values, pressing
 * FIRE to move past each screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Delivering at the exit, and the three ways to fail. */
public class StageEndTest {

	/**
	 * Runs before every test, so each begins from a freshly started game.
	 */
	@Before
	public void start() throws Exception {
		Phone.start();
	}

	@Test
	public void deliverRatesThenLoadsNextStage() throws Exception {
		Phone.menu(0, 0);
		Phone.press(Phone.FIRE);
		Phone.walkTo(1000);
		assertEquals(7, Phone.state());
		assertEquals(100, Phone.getInt("resourceBonus"));
		assertEquals(110, Phone.getInt("timeBonus"));
		int total = Phone.getInt("totalBonus");
		assertTrue(total >= 70);
		int rating = Phone.getInt("rating");
		// Shift binds looser than addition, so this is (100 + total) / 2 rounded down; a total of
		// 70 gives 85.
		assertEquals(100 + total >> 1, rating);
		// The checkpoint is the next level and the rating.
		assertEquals(10000 + rating, Phone.getInt("bonusCheckpoint"));
		Phone.press(Phone.FIRE);
		assertEquals(8, Phone.state());
		int message = Phone.getInt("messageFrame");
		assertTrue(message >= 35 && message <= 37);
		Phone.press(Phone.FIRE);
		assertEquals(1, Phone.state());
		// The second FIRE starts the next stage, and the rating carries over unchanged.
		assertEquals(1, Phone.getInt("level"));
		assertEquals(rating, Phone.getInt("rating"));
		assertEquals("0-2", Phone.get("stoneCounterText"));
	}

	@Test
	public void tenthStageEndsWithClosingMessage() throws Exception {
		Phone.playStage(9);
		Phone.walkTo(1000);
		assertEquals(7, Phone.state());
		Phone.press(Phone.FIRE);
		assertEquals(16, Phone.state());
		assertEquals(32, Phone.getInt("messageFrame"));
		// A normal delivery sets 10000 plus the rating here; -1 means no checkpoint follows the
		// last stage.
		assertEquals(-1, Phone.getInt("bonusCheckpoint"));
		Phone.press(Phone.FIRE);
		Phone.waitFor(15, 1000);
	}

	@Test
	public void ratingBelow70Fails() throws Exception {
		Phone.playStage(0);
		Phone.walkTo(380);
		// Cutting timeLeft partway keeps the total bonus under 70.
		Phone.set("timeLeft", Integer.valueOf(3));
		Phone.walkTo(1000);
		assertEquals(7, Phone.state());
		assertTrue(Phone.getInt("totalBonus") < 70);
		assertEquals(26, Phone.getInt("messageFrame"));
		Phone.press(Phone.FIRE);
		assertEquals(8, Phone.state());
		Phone.press(Phone.FIRE);
		// The curtain, then the high-score check: this score does not rank.
		Phone.waitFor(15, 1000);
		Phone.waitFor(5, 6000);
	}

	@Test
	public void fallTooDeepFails() throws Exception {
		Phone.playStage(0);
		Phone.hold(Phone.LEFT, 800);
		Phone.waitFor(8, 4000);
		assertEquals(33, Phone.getInt("messageFrame"));
		Phone.press(Phone.FIRE);
		Phone.waitFor(15, 1000);
		Phone.waitFor(5, 6000);
	}

	@Test
	public void timeRunningOutFails() throws Exception {
		Phone.playStage(0);
		Phone.set("timeLeft", Integer.valueOf(0));
		Phone.waitFor(8, 2000);
		assertEquals(34, Phone.getInt("messageFrame"));
		Phone.press(Phone.FIRE);
		Phone.waitFor(15, 1000);
	}
}
