import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts HeroMIDlet on MicroEmulator's headless phone, as the
 * phone does, and presses keys on the FightingCanvas it shows.
 */
class Phone {
	/**
	 * These are key codes as the canvas receives them; digit and '#' keys use their char codes.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -6,
			BACK = -7;
	/**
	 * These are values of the canvas's screenState.
	 */
	static final int SPLASH = 6, TITLE = 10, MENU = 15, SELECT = 20,
			FIGHT = 25, PAUSE = 30, WIN = 35, LOSE = 40, HELP = 45,
			ABOUT = 60, ACHIEVEMENTS = 65, ROUND_SETTINGS = 70;
	static final int LEFT_FACING = 8192;

	final MIDlet midlet;
	final FightingCanvas canvas;

	Phone() throws Exception {
		// The cast below and the reflective reads need the MIDlet's classes from the test's own
		// class loader.
		Headless.main(new String[] { "--usesystemclassloader", "HeroMIDlet" });
		midlet = MIDletBridge.getCurrentMIDlet();
		waitFor(() -> Display.getDisplay(midlet).getCurrent() != null, 5000);
		canvas = (FightingCanvas) Display.getDisplay(midlet).getCurrent();
	}

	/**
	 * Holds a key until the game thread has taken it, then lets it go and
	 * gives the thread time to finish handling it.
	 */
	void press(int key) throws Exception {
		canvas.keyPressed(key);
		waitFor(() -> !(Boolean) get("inputPending"), 1000);
		canvas.keyReleased(key);
		Thread.sleep(20);
	}

	void pressAll(int... keys) throws Exception {
		for (int key : keys) {
			press(key);
		}
	}

	Phone toMenu() throws Exception {
		waitForState(MENU, 15000);
		return this;
	}

	/** From the main menu: Start, the hero under the cursor, 3 rounds. */
	Phone toFight() throws Exception {
		press(OK);
		waitForState(SELECT, 2000);
		press(OK);
		waitForState(ROUND_SETTINGS, 2000);
		press(OK);
		waitForState(FIGHT, 10000);
		waitFor(() -> (Boolean) get("fightReady"), 2000);
		return this;
	}

	int state() {
		return num("screenState");
	}

	void waitForState(int state, long millis) throws Exception {
		waitFor(() -> state() == state, millis);
		if (state() != state) {
			throw new AssertionError("screen " + state() + ", not " + state);
		}
	}

	/**
	 * This returns quietly on timeout, so callers must check the condition again.
	 */
	static void waitFor(BooleanSupplier condition, long millis)
			throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
	}

	short[][] fighters() {
		return (short[][]) get("fighterState");
	}

	int player() {
		return num("playerIndex");
	}

	int cpu() {
		return num("cpuIndex");
	}

	int num(String name) {
		return ((Number) get(name)).intValue();
	}

	/**
	 * This reads a private field by name; a name the canvas does not declare throws
	 * IllegalStateException.
	 */
	Object get(String name) {
		try {
			return field(name).get(canvas);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	void set(String name, Object value) {
		try {
			// The value must match the field's type or widen to it, hence the short casts in the
			// tests.
			field(name).set(canvas, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Field field(String name) {
		try {
			Field field = FightingCanvas.class.getDeclaredField(name);
			field.setAccessible(true);
			return field;
		} catch (NoSuchFieldException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Ends the game the way its Exit entries do. The headless phone leaves the
	 * game thread waiting on a repaint once the MIDlet is gone: wake it up.
	 */
	void close() throws Exception {
		if (!(Boolean) get("exitRequested")) {
			canvas.quitGame();
		}
		Thread thread = (Thread) get("gameThread");
		// join(100) can return with the thread still alive, so it is interrupted again until it
		// ends.
		while (thread.isAlive()) {
			thread.interrupt();
			thread.join(100);
		}
	}
}
