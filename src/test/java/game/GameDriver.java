package game;

import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.IApplication;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.function.BooleanSupplier;

/**
 * Starts the game as the phone does (IApplication.main with game.Main) on a fresh scratchpad and
 * memory card, presses keys as the player does and waits for what the game shows. Each test class
 * runs in a JVM of its own (see the Surefire settings), so each starts from the boot.
 */
public final class GameDriver {
	public static final int SELECT = 20, LEFT = 16, UP = 17, RIGHT = 18, DOWN = 19;

	/** The temporary folder that holds scratchpad.bin and the memory card folder ext0. */
	public static Path home;

	private GameDriver() {
	}

	/** Starts the game once for this JVM. */
	public static void start() throws Exception {
		startAfter(() -> { });
	}

	/** Boots the game and holds select through the title's intro until its menu takes keys. */
	public static void toTitleMenu() throws Exception {
		start();
		Object title = scene.TitleScene2.getInstance();
		waitFor("the title intro", 30, () -> intField(title, "sceneState") == 5);
		long end = System.currentTimeMillis() + 30000;
		while (intField(title, "sceneState") != 1) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the title menu did not open");
			}
			if (intField(title, "sceneState") == 5) {
				press(SELECT);
			}
			Thread.sleep(100);
		}
	}

	/** Holds a key for a few frames, then lets it go. */
	public static void press(int code) throws InterruptedException {
		Display.keyPressed(code);
		Thread.sleep(120);
		Display.keyReleased(code);
		Thread.sleep(120);
	}

	/** Waits up to the given seconds for the condition; fails with the description otherwise. */
	public static void waitFor(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** Reads a field of a scene or object by name, private ones too. */
	public static Object field(Object target, String name) {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(target);
			} catch (NoSuchFieldException e) {
				continue;
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name + " in " + target.getClass());
	}

	public static int intField(Object target, String name) {
		return ((Integer) field(target, name)).intValue();
	}

	/**
	 * Like start, but runs the given step on the fresh scratchpad first (for example settings or a
	 * slot written through the game's own ScratchpadStorage or SaveData), then boots.
	 */
	public static synchronized void startAfter(Runnable prepare) throws Exception {
		if (home != null) {
			return;
		}
		Path dir = Files.createTempDirectory("game");
		Files.createDirectories(dir.resolve("ext0"));
		System.setProperty("doja.scratchpad", dir.resolve("scratchpad.bin").toString());
		System.setProperty("doja.ext0", dir.resolve("ext0").toString());
		prepare.run();
		home = dir;
		IApplication.main(new String[] {"game.Main"});
	}

	/** Reads a static field of a class by name, private ones too. */
	public static Object staticField(Class<?> c, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Steps of a test that may throw. */
	public interface Steps {
		void run() throws Exception;
	}

	/**
	 * Runs the steps while an exit from the game's thread (IApplication.terminate) is caught
	 * instead of ending the JVM, waits for that exit and returns its status.
	 */
	public static int exitStatusAfter(Steps steps) throws Exception {
		int[] exit = {-1};
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				if (Thread.currentThread().getName().equals("i-appli")) {
					exit[0] = status;
					throw new SecurityException("terminate");
				}
			}
		});
		try {
			steps.run();
			waitFor("terminate", 10, () -> exit[0] != -1);
			return exit[0];
		} finally {
			System.setSecurityManager(null);
		}
	}
}
