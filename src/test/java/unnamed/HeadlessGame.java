/*
 * Runs the game as a test fixture. start writes a temporary JAD that holds only the version, then
 * points MicroEmulator's headless Common at the compiled classes with in-memory record stores, and
 * wraps whatever MIDlet the bridge then reports as current. Every other helper reaches the game by
 * reflection, either on the canvas or on classes fetched from the MIDlet's class loader. Input
 * helpers sleep between press and release and then poll state, so tests move forward by waiting
 * for screen numbers rather than by stepping the game loop themselves.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/*
 * Starts the game as the phone does, in MicroEmulator without a window, and reaches it through
 * the MIDlet class loader: keys go to the canvas, statics are read and set by reflection.
 */
final class HeadlessGame
{
	/**
	 * Written into the JAD as MIDlet-Version; the about screen's text is checked against it.
	 */
	static final String VERSION = "9.9";
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, LEFT = -3, RIGHT = -4, FIRE = 50;

	final MIDlet midlet;
	final Object canvas;
	final ClassLoader loader;

	private HeadlessGame(MIDlet midlet) throws Exception
	{
		this.midlet = midlet;
		// Read once here, so every helper works on the canvas the MIDlet had created by the time
		// start returned.
		this.canvas = field(midlet, "canvas");
		// type loads through this loader, which the header comment gives as the way into the
		// game's classes.
		this.loader = midlet.getClass().getClassLoader();
	}

	/* Starts the MIDlet; keepRecords hands the last start's record stores on, as a phone keeps them. */
	static HeadlessGame start(boolean keepRecords) throws Exception
	{
		// Taken before the new emulator is set up, so the last start's manager and its
		// memory-backed stores can be handed on; null lets the emulator make a fresh one.
		RecordStoreManager records = keepRecords ? MIDletBridge.getRecordStoreManager() : null;
		File jad = File.createTempFile("tyson", ".jad");
		jad.deleteOnExit();
		// The writer is closed before the emulator reads the JAD.
		try (FileWriter out = new FileWriter(jad))
		{
			out.write("MIDlet-Version: " + VERSION + "\n");
		}
		// Resolved against the working directory, so the tests need the main classes compiled
		// under target/classes of the directory they run from.
		String classpath = new File("target/classes").getAbsolutePath();
		Headless headless = new Headless();
		// Headless keeps its Common in a private field, which can only be reached by reflection.
		Common emulator = (Common) field(headless, "emulator");
		List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclasspath", classpath,
				"--propertiesjad", jad.getPath(), "MikeTysonBoxing.MikeTysonBoxing2"));
		emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		if (records != null)
			emulator.setRecordStoreManager(records);
		emulator.initMIDlet(true);
		return new HeadlessGame(MIDletBridge.getCurrentMIDlet());
	}

	/* Starts the game and passes the intro and the title, to the main menu. */
	static HeadlessGame toMenu(boolean keepRecords) throws Exception
	{
		HeadlessGame game = start(keepRecords);
		game.skipTo(2);
		return game;
	}

	void stop()
	{
		// gameThread is null if the canvas never started it; stopping it keeps one test's game
		// loop from running into the next test.
		Thread thread = (Thread) field(canvas, "gameThread");
		if (thread != null)
			thread.stop();
	}

	Class<?> type(String name) throws Exception
	{
		return loader.loadClass("unnamed." + name);
	}

	/* A TysonCanvas field, static or the canvas's own. */
	Object get(String name)
	{
		return field(canvas, name);
	}

	void set(String name, Object value)
	{
		setField(canvas, name, value);
	}

	int screen()
	{
		// intValue accepts whatever numeric type screen_ is declared with.
		return ((Number) get("screen_")).intValue();
	}

	Object fighterStatic(String name) throws Exception
	{
		return field(type("Fighter"), name);
	}

	int[][] stats() throws Exception
	{
		return (int[][]) fighterStatic("statsTable");
	}

	String text(int index)
	{
		return ((String[]) get("texts"))[index];
	}

	/* Presses a key for a few frames, as a thumb does, then lets go. */
	void press(int keyCode) throws Exception
	{
		call(canvas, "keyPressed", keyCode);
		Thread.sleep(200);
		call(canvas, "keyReleased", keyCode);
		Thread.sleep(100);
	}

	void pressAll(int... keyCodes) throws Exception
	{
		for (int keyCode : keyCodes)
			press(keyCode);
	}

	void waitFor(String what, Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 15000;
		// Polls every 20 ms, and the assertion fails the test once 15 seconds pass without the
		// condition holding.
		while (!condition.call())
		{
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	void waitForScreen(final int screen) throws Exception
	{
		// The message is built once, before waiting, so it reports the screen shown when the wait
		// began.
		waitFor("screen " + screen + " (on " + screen() + ")", () -> screen() == screen);
	}

	/* Presses fire until the given screen shows. */
	void skipTo(final int screen) throws Exception
	{
		// Each press takes about 300 ms, so the 20-second limit allows roughly 66 fire presses.
		long end = System.currentTimeMillis() + 20000;
		while (screen() != screen)
		{
			assertTrue("never reached screen " + screen + ", on " + screen(), System.currentTimeMillis() < end);
			press(FIRE);
		}
	}

	/* Moves the menu cursor to an item and confirms it. */
	void choose(int item) throws Exception
	{
		set("selection", item);
		// The cursor is written straight into selection rather than moved with keys, so item must
		// be an index the menu on screen accepts.
		press(FIRE);
	}

	void chooseTo(int item, int screen) throws Exception
	{
		choose(item);
		waitForScreen(screen);
	}

	void pressTo(int keyCode, int screen) throws Exception
	{
		press(keyCode);
		waitForScreen(screen);
	}

	private static Field find(Object target, String name)
	{
		// A Class target stands for a static field, anything else for an instance field.
		// Superclasses are searched upward, so inherited private fields are found, and the first
		// match from the subclass up wins.
		Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
		for (; type != null; type = type.getSuperclass())
			for (Field f : type.getDeclaredFields())
				if (f.getName().equals(name))
				{
					f.setAccessible(true);
					return f;
				}
		// An unknown name fails with the name as the message.
		throw new IllegalArgumentException(name);
	}

	static Object field(Object target, String name)
	{
		try
		{
			// Static fields are read with a null receiver.
			return find(target, name).get(target instanceof Class ? null : target);
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
	}

	static void setField(Object target, String name, Object value)
	{
		try
		{
			find(target, name).set(target instanceof Class ? null : target, value);
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
	}

	static Object call(Object target, String name, Object... args) throws Exception
	{
		// Methods are matched by name and argument count only, so among overloads of equal arity
		// the first one found wins. Boxed arguments are unboxed by invoke for primitive
		// parameters.
		Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
		for (; type != null; type = type.getSuperclass())
			for (Method m : type.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
				{
					m.setAccessible(true);
					return m.invoke(target instanceof Class ? null : target, args);
				}
		throw new IllegalArgumentException(name);
	}
}
