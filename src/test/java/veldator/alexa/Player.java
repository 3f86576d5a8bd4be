package veldator.alexa;

import static org.junit.Assert.assertTrue;

import java.security.Permission;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in MicroEmulator, with record stores in memory, and plays it: keys go through
 * the emulator's display as the device sends them.
 */
final class Player {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	static volatile boolean exited;

	static void start() {
		// MicroEmulator ends the JVM when the MIDlet is destroyed; a test only notes it.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission permission) {
			}

			public void checkExit(int status) {
				for (StackTraceElement caller : new Throwable().getStackTrace()) {
					if (caller.getClassName().startsWith("org.microemu.")) {
						exited = true;
						throw new SecurityException("exit");
					}
				}
			}
		});
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "veldator.alexa.GameMIDlet" });
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(GameMIDlet.instance).getDisplayAccess();
	}

	static void press(int keyCode) {
		display().keyPressed(keyCode);
		pause(80);
		display().keyReleased(keyCode);
		pause(120);
	}

	static void hold(int keyCode, long millis) {
		display().keyPressed(keyCode);
		pause(millis);
		display().keyReleased(keyCode);
		pause(120);
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	interface Condition {
		boolean holds();
	}

	static void await(String what, long millis, Condition condition) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			pause(50);
		}
	}

	/** From the start to the main menu, answering the sound question with on or off. */
	static void toMainMenu(boolean sound) {
		start();
		await("the sound question", 60000, () -> GameScreen.state == GameScreen.MENU && GameScreen.menuId == 4);
		if (!sound) {
			press(DOWN);
		}
		press(LEFT_SOFT);
		await("the title screen", 5000, () -> GameScreen.state == GameScreen.TRANSITION);
		press(FIRE);
		await("the main menu", 5000, () -> GameScreen.state == GameScreen.MENU && GameScreen.menuId == 0
				&& GameScreen.textState == GameScreen.PHASE_COMPLETE);
	}
}
