import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, run through the game's own code on the first stage, with the game
 * loop stopped so each step is taken here.
 */
public class RulesTest {

	@BeforeClass
	public static void firstStage() throws Exception {
		Phone.start();
		Phone.menu(0, 0);
		Phone.press(Phone.FIRE);
		// With the loop stopped, only the calls made here move the game.
		Phone.canvas().stop();
		Thread.sleep(300);
	}

	private static Object call(String name, Object... args) throws Exception {
		Class<?>[] types = new Class<?>[args.length];
		for (int i = 0; i < args.length; i++) {
			// Every argument is passed as a char, so only methods with no parameters or with char
			// parameters can be called.
			types[i] = char.class;
		}
		Method m = StoneFactoryCanvas.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(null, args);
	}

	private static void set(String name, int value) throws Exception {
		Phone.set(name, Integer.valueOf(value));
	}

	/** Puts the player at the first stage's exit, as it is after the given play, and steps once. */
	private static void deliver(int level, int collected, int timeLeft, int red, int green, int filled,
			int rating, int previous) throws Exception {
		Phone.set("level", Byte.valueOf((byte) level));
		Phone.set("gameOver", Boolean.FALSE);
		Phone.set("direction", Byte.valueOf((byte) 0));
		set("worldStateStore", 1);
		set("playerX", 408);
		set("playerY", 130);
		set("positionX", 0);
		set("positionY", 0);
		TileMap.setOrigin(0, 0);
		set("collected", collected);
		set("timeLeft", timeLeft);
		set("playerColorRed", red);
		set("playerColorGreen", green);
		set("playerColorBlue", 0);
		set("filledSlots", filled);
		set("rating", rating);
		set("previousBonus", previous);
		// One step at x 408 on the floor reaches the first stage's exit, state 7.
		call("updatePlayer");
		assertEquals(7, Phone.state());
	}

	private static int message() throws Exception {
		return Phone.getInt("messageFrame");
	}

	private static String checkpoint() throws Exception {
		return ((SettingsStore) Phone.get("optionStore")).getSettings()[2];
	}

	@Test
	public void ratingBandsMessagesAndCheckpoint() throws Exception {
		// All stones, the ordered red, 31 seconds left: 100, 100 and 110.
		deliver(0, 2, 31, 255, 0, 1, 100, 100);
		// This is the integer mean of the three: (100 + 100 + 110) / 3 = 103.
		assertEquals(103, Phone.getInt("totalBonus"));
		assertEquals(35, message());
		// The rating averages the old rating and the total: (100 + 103) / 2 = 101.
		assertEquals(101, Phone.getInt("rating"));
		// This is the next stage times 10000 plus the rating: 1 * 10000 + 101.
		assertEquals("10101", checkpoint());
		assertEquals(10101, Phone.getInt("bonusCheckpoint"));
		// An unfilled slot costs 20; 21 seconds give 80.
		deliver(0, 2, 21, 255, 0, 0, 100, 100);
		assertEquals(80, Phone.getInt("colorBonus"));
		assertEquals(80, Phone.getInt("timeBonus"));
		assertEquals(36, message());
		// Half the stones, half the colour and 30 seconds fail the first stage.
		deliver(0, 1, 30, 191, 64, 1, 100, 100);
		assertEquals(50, Phone.getInt("resourceBonus"));
		assertEquals(50, Phone.getInt("colorBonus"));
		assertEquals(100, Phone.getInt("timeBonus"));
		assertEquals(26, message());
		assertTrue(((Boolean) Phone.get("gameOver")).booleanValue());
		// A failed stage stores its own index, 0, with the rating it began with, 100.
		assertEquals("00100", checkpoint());
		// Later stages choose the group by this rating and the one before.
		deliver(3, 2, 6, 255, 0, 1, 80, 80);
		assertEquals(73, Phone.getInt("totalBonus"));
		assertTrue(message() >= 26 && message() <= 28);
		// (80 + 73) / 2 = 76, and with stage 4 next that gives 40076.
		assertEquals("40076", checkpoint());
		deliver(3, 2, 31, 255, 0, 1, 100, 100);
		assertTrue(message() >= 2 && message() <= 4);
		deliver(3, 2, 5, 255, 0, 1, 100, 100);
		// Five seconds leave no time bonus.
		assertEquals(0, Phone.getInt("timeBonus"));
		assertTrue(message() >= 29 && message() <= 31);
	}

	private static int[] mix(int first, int second, int third, int red, int green, int boost)
			throws Exception {
		int[] slots = (int[]) Phone.get("colorSlots");
		// The slots, offsets and boost are all overwritten, so each mix starts from its own state
		// and not from the last call's.
		slots[0] = first;
		slots[1] = second;
		slots[2] = third;
		set("filledSlots", (first > 0 ? 1 : 0) + (second > 0 ? 1 : 0) + (third > 0 ? 1 : 0));
		set("progressbarColorOffsetRed", red);
		set("progressbarColorOffsetGreen", green);
		set("progressbarColorOffsetBlue", 0);
		set("boostCounter", boost);
		Method m = StoneFactoryCanvas.class.getDeclaredMethod("addColor");
		m.setAccessible(true);
		m.invoke(null);
		return new int[] { Phone.getInt("playerColorRed"), Phone.getInt("playerColorGreen"),
				Phone.getInt("playerColorBlue") };
	}

	@Test
	public void colourMixing() throws Exception {
		assertArrayEquals(new int[] { 0x64, 0x64, 0x64 }, mix(1, 2, 3, 0, 0, 0));
		assertArrayEquals(new int[] { 0xFF, 0x00, 0xFF }, mix(3, 1, 0, 0, 0, 0));
		// A green step adds to red and green.
		assertArrayEquals(new int[] { 96, 32, 0 }, mix(0, 0, 0, 1, 1, 0));
		// Red past 255 is clipped and takes half the excess from the others.
		assertArrayEquals(new int[] { 255, 0, 0 }, mix(1, 0, 0, 1, 0, 0));
		assertEquals(6, Phone.getInt("fillHeight"));
		// The boost moves the colour towards the ordered red.
		assertArrayEquals(new int[] { 64, 0, 0 }, mix(0, 0, 0, 0, 0, 1));
		assertEquals(1, Phone.getInt("fillHeight"));
	}

	private static int fall(int x, int y) throws Exception {
		// Direction 2, state 2 and jump frame 11 put the player in a fall from the given point.
		Phone.set("direction", Byte.valueOf((byte) 2));
		set("worldStateStore", 2);
		set("jumpFrame", 11);
		set("playerX", x);
		set("playerY", y);
		set("positionX", 0);
		set("positionY", 0);
		TileMap.setOrigin(0, 0);
		int frames = 0;
		// The loop stops at 100 frames, so a fall that never ends cannot hang the test.
		while (Phone.state() == 2 && frames < 100) {
			call("updatePlayer");
			frames++;
		}
		return frames;
	}

	@Test
	public void landingAndFallTooDeep() throws Exception {
		// From 40 px above the floor the player lands with his feet on it.
		assertEquals(11, fall(200, 90));
		assertEquals(1, Phone.state());
		assertEquals(130, Phone.getInt("playerY"));
		// Into the pit: the fall is too deep.
		assertEquals(25, fall(8, 98));
		assertEquals(8, Phone.state());
		assertEquals(33, message());
	}

	@Test
	public void nameLettersCycleAtBothEnds() throws Exception {
		assertEquals(Character.valueOf('1'), call("nextChar", Character.valueOf('-')));
		assertEquals(Character.valueOf('-'), call("prevChar", Character.valueOf('1')));
		// The cycle is not in ASCII order: Z is followed by '!', and A is preceded by '0'.
		assertEquals(Character.valueOf('!'), call("nextChar", Character.valueOf('Z')));
		assertEquals(Character.valueOf('0'), call("prevChar", Character.valueOf('A')));
	}

	@Test
	public void highScoreRankShiftAndRecordsReadBack() throws Exception {
		HighScores scores = new HighScores("rules-scores");
		scores.open();
		// A store with a new name holds the initial table, with AAA at 30100 first. Calling open
		// and then close loads it.
		scores.close();
		assertEquals(0, scores.rankOf(30101));
		// Equal scores rank below the stored one, so 30100 goes second and 30101 goes first.
		assertEquals(1, scores.rankOf(30100));
		assertEquals(2, scores.rankOf(20080));
		// A rank of -1 means the score is too low for the table.
		assertEquals(-1, scores.rankOf(10050));
		scores.updateScores(25000, "NEW");
		scores.updateScores(40000, "TOP");
		// This score ranks nowhere, so nothing changes.
		scores.updateScores(5, "LOW");
		HighScores stored = new HighScores("rules-scores");
		stored.open();
		stored.close();
		assertArrayEquals(new int[] { 40000, 30100, 25000 }, stored.getScores());
		assertArrayEquals(new String[] { "TOP", "AAA", "NEW" }, stored.getNames());

		// This writes one setting without calling open, and a new object then reads all four back.
		new SettingsStore("rules-settings").setSetting(2, "30085");
		SettingsStore settings = new SettingsStore("rules-settings");
		settings.open();
		settings.close();
		assertArrayEquals(new String[] { "1", "AAA", "30085", "0" }, settings.getSettings());
	}
}
