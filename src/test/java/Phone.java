import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs BucketHead in MicroEmulator, headless in the test's JVM, and plays it with keys as the
 * host delivers them.
 */
final class Phone {

	static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT,
			FIRE = Canvas.FIRE;

	private static Common emulator;

	/**
	 * Starts the host with BucketHead, as Headless.main does, and waits for the main menu. Called
	 * again, it starts BucketHead anew in the same host, which keeps its record stores.
	 */
	static void start() throws Exception {
		// Later calls restart the game in the same host, which keeps the record stores and the
		// statics.
		if (emulator != null) {
			// The game ends as a player ends it, and the host shows its launcher.
			MIDletBridge.getMIDletAccess().destroyApp(true);
			// This gives the host time to tear the old MIDlet down.
			Thread.sleep(300);
			emulator.initMIDlet(true);
			// State 5 is the main menu.
			waitFor(5, 6000);
			return;
		}
		List<String> args = new ArrayList<String>();
		// This loads the game with the test's own class loader, so the fields read by reflection
		// here are the ones the game uses.
		args.add("--usesystemclassloader");
		args.add("--rms");
		// Record stores live in memory, so they survive restarts in this JVM and vanish with it.
		args.add("memory");
		args.add("BucketHead");
		// The emulator field of Headless is private, so it is read by reflection.
		emulator = (Common) field(Headless.class, "emulator").get(new Headless());
		emulator.initParams(args, new DeviceEntry("Default device", null,
				"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		emulator.initMIDlet(true);
		waitFor(5, 6000);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static StoneFactoryCanvas canvas() {
		return (StoneFactoryCanvas) display().getCurrent();
	}

	/** Holds the key for ms milliseconds. */
	static void hold(int action, long ms) throws Exception {
		// This translates the game action into the device's key code.
		int key = canvas().getKeyCode(action);
		display().keyPressed(key);
		Thread.sleep(ms);
		display().keyReleased(key);
	}

	/** Taps the key and waits out the game's input cooldown. */
	static void press(int action) throws Exception {
		// It waits both before and after the tap, so the next key falls outside the cooldown.
		cooledDown();
		hold(action, 80);
		Thread.sleep(100);
		cooledDown();
		Thread.sleep(80);
	}

	private static void cooledDown() throws Exception {
		long end = System.currentTimeMillis() + 5000;
		// It gives up after 5 seconds without failing, and the caller's next check shows what went
		// wrong.
		while (getInt("keyDelay") > 0 && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
	}

	/** From the main menu, opens the entry at the given places down the menu and its submenu. */
	static void menu(int top, int sub) throws Exception {
		// For example, menu(2, 1) opens HIGHSCORE > WORLD, and menu(0, 2) opens PLAY > REPLAY.
		for (int i = 0; i < top; i++) {
			press(DOWN);
		}
		press(FIRE);
		for (int i = 0; i < sub; i++) {
			press(DOWN);
		}
		press(FIRE);
	}

	/** Walks right until the player reaches x, closing the order screen on the way. */
	static void walkTo(int x) throws Exception {
		int key = canvas().getKeyCode(RIGHT);
		display().keyPressed(key);
		long end = System.currentTimeMillis() + 15000;
		// State 7 means the player has reached the exit, where walking stops.
		while (((Integer) get("playerX")).intValue() < x && state() != 7) {
			// The order screen takes FIRE, so the key is lifted for it and held again afterwards.
			if (state() == 6) {
				display().keyReleased(key);
				press(FIRE);
				display().keyPressed(key);
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("stuck at x " + get("playerX") + " in state " + state());
			}
			Thread.sleep(10);
		}
		display().keyReleased(key);
		// This lets the last step settle before the caller reads the state.
		Thread.sleep(150);
	}

	/** Plays the stage of that play index from its start, through PLAY > REPLAY. */
	static void playStage(int level) throws Exception {
		set("level", Byte.valueOf((byte) level));
		// REPLAY restarts the stage at the level just set.
		menu(0, 2);
		waitFor(1, 2000);
	}

	/** Lets the time run out on that stage; its score ranks, so the name entry follows. */
	static void rankingScore(int level) throws Exception {
		playStage(level);
		set("timeLeft", Integer.valueOf(0));
		// With no time left the stage fails. Its message comes first, and then FIRE leads to the
		// name entry, state 9.
		waitFor(8, 2000);
		press(FIRE);
		waitFor(9, 6000);
	}

	static int getInt(String name) throws Exception {
		// Reading through Number lets Byte and Integer fields be read alike.
		return ((Number) get(name)).intValue();
	}

	static int state() throws Exception {
		return ((Integer) get("worldStateStore")).intValue();
	}

	static void waitFor(int state, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (state() != state) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("state " + state() + ", waited for " + state + ", menu entry " + get("menuItemCurrent"));
			}
			Thread.sleep(20);
		}
	}

	/** A static field of the canvas. */
	static Object get(String name) throws Exception {
		// Only static fields are read, hence the null target.
		return field(StoneFactoryCanvas.class, name).get(null);
	}

	static void set(String name, Object value) throws Exception {
		field(StoneFactoryCanvas.class, name).set(null, value);
	}

	static Field field(Class<?> type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
