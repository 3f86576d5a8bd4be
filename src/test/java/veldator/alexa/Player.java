package veldator.alexa;

import static org.junit.Assert.assertTrue;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in MicroEmulator, with record stores in memory, and plays it: keys go through
 * the emulator's display as the device sends them.
 */
final class Player {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	static void start() {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "veldator.alexa.GameMIDlet" });
	}

	/** Whether the MIDlet has been destroyed. */
	static boolean ended() {
		return MIDletBridge.getMIDletContext(GameMIDlet.instance) == null;
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(GameMIDlet.instance).getDisplayAccess();
	}

	static void press(int keyCode) {
		DisplayAccess display = display();
		display.keyPressed(keyCode);
		pause(80);
		display.keyReleased(keyCode);
		pause(120);
	}

	static void hold(int keyCode, long millis) {
		DisplayAccess display = display();
		display.keyPressed(keyCode);
		pause(millis);
		display.keyReleased(keyCode);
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

	/** The text of the dialog open on the game canvas, or null. */
	static String dialogText() {
		Dialog dialog = GameMIDlet.dialogParams.overlay;
		return dialog == null || dialog.text == null ? null : new String(dialog.text);
	}

	static boolean musicPlaying() {
		return Audio.getInstance().player != null && Audio.getInstance().player.getState() == javax.microedition.media.Player.STARTED;
	}

	/** Chooses the entry of the current menu that shows the text of index item. */
	static void choose(int item) {
		GameScreen game = GameMIDlet.dialogParams;
		while (game.currentMenu[game.selectedIndex] != item) {
			press(indexOf(item) > game.selectedIndex ? DOWN : UP);
		}
		press(FIRE);
	}

	private static int indexOf(int item) {
		short[] menu = GameMIDlet.dialogParams.currentMenu;
		for (int i = 0; i < menu.length; i++) {
			if (menu[i] == item) {
				return i;
			}
		}
		throw new AssertionError("no entry " + item + " in menu " + GameScreen.menuId);
	}

	/** From the level select, through the level's intro, into the level. */
	static void playLevel(int level) {
		choose(42 + level);
		if (level == 0) {
			await("the story", 3000, () -> GameScreen.texts[57].equals(dialogText()));
			press(LEFT_SOFT);
		}
		await("the level's intro", 3000, () -> GameScreen.texts[59 + level].equals(dialogText()));
		press(LEFT_SOFT);
		await("the level", 30000, () -> GameScreen.state == GameScreen.GAME && !GameScreen.loading && GameScreen.gameWorld != null
				&& GameScreen.levelIndex == level);
		pause(300);
	}

	/** The colour of a pixel of the screen as the game paints it now. */
	static int pixel(int x, int y) {
		javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(240, 320);
		display().paint(screen.getGraphics());
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/** Pauses the level and leaves it for the main menu. */
	static void quitToMainMenu() {
		press(LEFT_SOFT);
		await("the pause menu", 3000, () -> GameMIDlet.dialogParams.overlay != null);
		press(DOWN);
		press(DOWN);
		press(LEFT_SOFT);
		await("the main menu", 30000, () -> GameScreen.state == GameScreen.MENU && GameScreen.menuId == 0
				&& GameScreen.textState == GameScreen.PHASE_COMPLETE);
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
