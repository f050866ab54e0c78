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

	/** Starts the host with BucketHead, as Headless.main does, and waits for the main menu. */
	static void start() throws Exception {
		List<String> args = new ArrayList<String>();
		args.add("--usesystemclassloader");
		args.add("--rms");
		args.add("memory");
		args.add("BucketHead");
		emulator = (Common) field(Headless.class, "emulator").get(new Headless());
		emulator.initParams(args, new DeviceEntry("Default device", null,
				"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		emulator.initMIDlet(true);
		waitFor(5, 6000);
	}

	/** Starts BucketHead anew in the same host, which keeps its record stores. */
	static void restart() throws Exception {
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
		int key = canvas().getKeyCode(action);
		display().keyPressed(key);
		Thread.sleep(ms);
		display().keyReleased(key);
	}

	/** Taps the key and waits out the game's input cooldown. */
	static void press(int action) throws Exception {
		hold(action, 80);
		Thread.sleep(450);
	}

	static int state() throws Exception {
		return ((Integer) get("worldStateStore")).intValue();
	}

	static void waitFor(int state, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (state() != state) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("state " + state() + ", waited for " + state);
			}
			Thread.sleep(20);
		}
	}

	/** A static field of the canvas. */
	static Object get(String name) throws Exception {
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
