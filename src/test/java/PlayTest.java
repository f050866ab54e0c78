import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** PLAY > NEW, playing, delivering, failing, CONTINUE, REPLAY and pause. */
public class PlayTest {

	@Before
	public void start() throws Exception {
		Phone.start();
	}

	@Test
	public void newGameShowsWelcomeThenFirstStage() throws Exception {
		Phone.menu(0, 0);
		// State 8 shows a message. Frame 1 is the welcome text, started at its top.
		assertEquals(8, Phone.state());
		assertEquals(1, Phone.getInt("messageFrame"));
		assertEquals(0, Phone.getInt("messageStart"));
		Phone.press(Phone.DOWN);
		assertTrue(Phone.getInt("messageStart") > 0);
		Phone.press(Phone.FIRE);
		assertEquals(1, Phone.state());
		assertEquals(0, Phone.getInt("level"));
		// The first stage asks for two stones.
		assertEquals(2, Phone.getInt("stoneCountTarget"));
	}

	@Test
	public void walkFallJumpAndPickUp() throws Exception {
		Phone.playStage(0);
		int time = Phone.getInt("timeLeft");
		// Off the start platform's edge onto the floor two tiles lower.
		Phone.walkTo(150);
		assertEquals(1, Phone.state());
		// Landing on the floor two tiles below puts the player's y at 130.
		assertEquals(130, Phone.getInt("playerY"));
		// The order pickup opens NEW ORDER.
		Phone.hold(Phone.RIGHT, 400);
		Phone.waitFor(6, 2000);
		Phone.press(Phone.FIRE);
		assertEquals(1, Phone.state());
		// A stone counts up.
		Phone.walkTo(230);
		assertEquals(1, Phone.getInt("collected"));
		// The counter shows collected, then target.
		assertEquals("1-2", Phone.get("stoneCounterText"));
		// The red fountain colours the bucket.
		Phone.walkTo(250);
		fountainFills();
		assertEquals(255, Phone.getInt("playerColorRed"));
		assertEquals(0, Phone.getInt("playerColorBlue"));
		// A jump rises and lands again.
		Phone.hold(Phone.UP, 100);
		Thread.sleep(300);
		// 300 ms into the jump the player is above 120, and 1.8 s in he is back on the floor at
		// 130.
		assertTrue(Phone.getInt("playerY") < 120);
		Thread.sleep(1500);
		assertEquals(1, Phone.state());
		assertEquals(130, Phone.getInt("playerY"));
		assertTrue(Phone.getInt("timeLeft") < time);
	}

	@Test
	public void hangOnHookAndLetGo() throws Exception {
		Phone.playStage(5);
		Phone.walkTo(370);
		Phone.hold(Phone.UP, 100);
		Phone.waitFor(3, 2000);
		int x = Phone.getInt("playerX");
		Thread.sleep(500);
		// The hook carries the player.
		assertTrue(Phone.getInt("playerX") > x);
		Phone.hold(Phone.LEFT, 100);
		Phone.waitFor(1, 2000);
		// A hookIndex of -1 means the player is not on a hook.
		assertEquals(-1, Phone.getInt("hookIndex"));
		assertEquals(130, Phone.getInt("playerY"));
	}

	@Test
	public void stonesMiceAndBucketsColourAndPacmanEmpties() throws Exception {
		// A colour boost, then a green stone.
		Phone.playStage(1);
		Phone.walkTo(206);
		assertEquals(1, Phone.getInt("boostCounter"));
		Phone.walkTo(290);
		int green = Phone.getInt("progressbarColorOffsetGreen");
		Phone.walkTo(330);
		assertEquals(green + 1, Phone.getInt("progressbarColorOffsetGreen"));
		// Extra time, then a blue mouse.
		Phone.playStage(2);
		Phone.walkTo(160);
		int time = Phone.getInt("timeLeft");
		Phone.walkTo(200);
		// The pickup adds at least nine seconds, and the clock keeps running, hence >=.
		assertTrue(Phone.getInt("timeLeft") >= time + 9);
		Phone.walkTo(290);
		int blue = Phone.getInt("progressbarColorOffsetBlue");
		Phone.walkTo(340);
		assertEquals(blue + 1, Phone.getInt("progressbarColorOffsetBlue"));
		// A green bucket tips over.
		Phone.playStage(4);
		Phone.walkTo(290);
		green = Phone.getInt("progressbarColorOffsetGreen");
		Phone.walkTo(330);
		assertEquals(green + 1, Phone.getInt("progressbarColorOffsetGreen"));
		// The tipped bucket's mover entry drops to 0.
		assertEquals(0, ((int[]) Phone.get("movers"))[2]);
		// The pacman empties the bucket filled at the fountain.
		Phone.playStage(3);
		Phone.walkTo(250);
		fountainFills();
		assertEquals(1, Phone.getInt("filledSlots"));
		Phone.walkTo(340);
		// Emptying clears the slot and the bucket's red.
		assertEquals(0, Phone.getInt("filledSlots"));
		assertEquals(0, Phone.getInt("playerColorRed"));
	}

	/** Stands under the fountain until it fills the bucket. */
	private static void fountainFills() throws Exception {
		long end = System.currentTimeMillis() + 5000;
		// It ends after 5 seconds without failing, and the assertions after it show a bucket that
		// stayed empty.
		while (Phone.getInt("filledSlots") == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
	}
}
