import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The game as MicroEmulator runs it: GameMidlet started by the Headless launcher, reached by reflection. */
final class Phone {
	/**
	 * These are negative raw key codes as passed to keyPressed. Digits are sent as their char
	 * values, so '9' is 57.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	final Object midlet, game, canvas;

	private Phone(Object midlet) throws Exception {
		this.midlet = midlet;
		game = midlet.getClass().getField("game").get(midlet);
		canvas = get(game, "canvas");
	}

	/** Starts the MIDlet (record store in memory unless the arguments say otherwise). */
	static Phone start(String... rms) throws Exception {
		// The MIDlet that was current before the launch is remembered, so a MIDlet left over from
		// an earlier test is never taken.
		Object before = MIDletBridge.getCurrentMIDlet();
		// Example: with rms = {"--rms", "file"}, args becomes --rms file --appclasspath
		// target/classes GameMidlet.
		final String[] args = new String[rms.length + 3];
		System.arraycopy(rms, 0, args, 0, rms.length);
		args[rms.length] = "--appclasspath";
		args[rms.length + 1] = "target/classes";
		args[rms.length + 2] = "GameMidlet";
		Thread t = new Thread(() -> Headless.main(args));
		// The thread is a daemon, so a running launcher never keeps the JVM alive after the tests.
		t.setDaemon(true);
		t.start();
		// Polls for up to 400 × 50 ms = 20 s until the new MIDlet has set its game field.
		for (int i = 0; i < 400; i++) {
			Object m = MIDletBridge.getCurrentMIDlet();
			if (m != null && m != before && m.getClass().getName().equals("GameMidlet") && m.getClass().getField("game").get(m) != null) {
				return new Phone(m);
			}
			Thread.sleep(50);
		}
		throw new AssertionError("GameMidlet did not start");
	}

	/** First run: English, sound on, main menu. */
	static Phone atMenu() throws Exception {
		Phone p = start();
		p.waitFor(13);
		p.key(RIGHT);
		// Picks index 1 (English), and the next FIRE keeps the sound answer that is already set.
		p.key(FIRE);
		p.waitFor(22);
		p.key(FIRE);
		p.waitFor(1);
		return p;
	}

	/** New game from the main menu through both intro pages to level 1-1. */
	static Phone playing() throws Exception {
		Phone p = atMenu();
		p.key(FIRE);
		p.waitFor(30);
		// The two FIREs page through both intro pages.
		p.key(FIRE);
		p.key(FIRE);
		p.waitFor(6);
		return p;
	}

	void stop() throws Exception {
		set(game, "running", false);
		// Gives the loop time to see running set to false.
		Thread.sleep(300);
	}

	/** A key as the phone sends it: pressed, held a moment, released. */
	void key(int code) throws Exception {
		// The sleeps let the game's own thread act on the press and then the release before the
		// next key arrives.
		call(canvas, "keyPressed", code);
		Thread.sleep(200);
		call(canvas, "keyReleased", code);
		Thread.sleep(150);
	}

	void keys(String digits) throws Exception {
		for (char c : digits.toCharArray()) {
			key(c);
		}
	}

	/** The pause-menu code, typed in the pause menu and confirmed on its first row. */
	void code(String digits) throws Exception {
		key(SOFT_RIGHT);
		waitFor(7);
		keys(digits);
		key(FIRE);
		waitFor(6);
	}

	int state() throws Exception {
		return (Integer) get("state");
	}

	void waitFor(int state) throws Exception {
		// Waits up to 600 × 50 ms = 30 s, then asserts the state. A timeout fails here with the
		// state it actually reached.
		for (int i = 0; i < 600 && state() != state; i++) {
			Thread.sleep(50);
		}
		assertEquals("state", state, state());
	}

	void waitWhile(int state) throws Exception {
		// Waits up to 1200 × 50 ms = 60 s without asserting. The caller checks what comes next.
		for (int i = 0; i < 1200 && state() == state; i++) {
			Thread.sleep(50);
		}
	}

	/** A GameLoop field, static or of the game. */
	Object get(String name) throws Exception {
		return get(game, name);
	}

	int num(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	void set(String name, Object value) throws Exception {
		set(game, name, value);
	}

	Object bubble(int i) throws Exception {
		return ((Object[]) get("bubbles"))[i];
	}

	/** A new ball of the game's own PathWalker class, put at a point of the path. */
	Object ball(int color, int point) throws Exception {
		Class<?> c = cls("PathWalker");
		// The ball is made at point 0 and then advanced to the requested point.
		Object b = c.getConstructor(short.class, short.class).newInstance((short) color, (short) 0);
		call(b, "advance", point);
		return b;
	}

	/** Puts a chain of balls of these colours on the path, the front one at the given point, each touching the next. */
	void chain(int front, int... colors) throws Exception {
		Object[] bubbles = (Object[]) get("bubbles");
		// Every slot is cleared first. colors() counts balls up to the first null, so chain(front)
		// with no colours empties the chain.
		java.util.Arrays.fill(bubbles, null);
		// Balls are laid from the last index, which is the front of the chain. Each earlier ball
		// steps back one point at a time until it no longer overlaps the ball ahead.
		for (int i = colors.length - 1; i >= 0; i--) {
			bubbles[i] = ball(colors[i], front);
			while (i < colors.length - 1 && (Boolean) call(cls("GameLoop"), "bubblesOverlap", bubbles[i], bubbles[i + 1])) {
				call(bubbles[i], "advance", -1);
			}
			front = ((Number) get(bubbles[i], "pathIndex")).intValue();
		}
	}

	int[] colors() throws Exception {
		Object[] bubbles = (Object[]) get("bubbles");
		int n = 0;
		while (bubbles[n] != null) {
			n++;
		}
		int[] c = new int[n];
		for (int i = 0; i < n; i++) {
			c[i] = ((Number) get(bubbles[i], "color")).intValue();
		}
		return c;
	}

	Class<?> cls(String name) throws Exception {
		// Game classes are loaded through the MIDlet's own class loader, the one the emulator
		// used.
		return Class.forName(name, true, midlet.getClass().getClassLoader());
	}

	static Object get(Object target, String name) throws Exception {
		// A Class target means a static field, so the receiver is null.
		return field(target, name).get(target instanceof Class ? null : target);
	}

	static void set(Object target, String name, Object value) throws Exception {
		field(target, name).set(target instanceof Class ? null : target, value);
	}

	private static Field field(Object target, String name) throws Exception {
		Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
		// getDeclaredField only sees fields declared in that class itself, not in its
		// superclasses.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Calls a method, private or not, by name and argument count. */
	static Object call(Object target, String name, Object... args) throws Exception {
		Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
		for (Method m : c.getDeclaredMethods()) {
			// The first method with a matching name and argument count is used, so overloads with
			// the same count cannot be told apart.
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				if (m.getParameterTypes().length == 1 && m.getParameterTypes()[0] == short.class) {
					// Method.invoke does not narrow an Integer to short, so a single short
					// parameter gets its argument converted here.
					args[0] = ((Number) args[0]).shortValue();
				}
				return m.invoke(target instanceof Class ? null : target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}
}
