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

	/** Where record stores live: "memory", or "file" under user.home. */
	static String recordStores = "memory";

	static void start() {
		Headless.main(new String[] { "--rms", recordStores, "--appclassloader", "system", "veldator.alexa.GameMIDlet" });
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

	/** As await, pressing # meanwhile so that the game does not pause for want of a key. */
	static void awaitPlaying(String what, long millis, Condition condition) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			press('#');
		}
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

	/** The screen as the game paints it now, 240 by 320 RGB values row by row. */
	static int[] screen() {
		javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(240, 320);
		display().paint(screen.getGraphics());
		int[] rgb = new int[240 * 320];
		screen.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		return rgb;
	}

	static int pixel(int x, int y) {
		return screen()[y * 240 + x] & 0xFFFFFF;
	}

	/** Whether a white pixel lies in the rectangle of the painted screen rgb. */
	static boolean whiteIn(int[] rgb, int left, int right, int top, int bottom) {
		for (int y = top; y < bottom; y++) {
			for (int x = left; x < right; x++) {
				if ((rgb[y * 240 + x] & 0xFFFFFF) == 0xFFFFFF) {
					return true;
				}
			}
		}
		return false;
	}

	/** Puts the hero at x on the ground and waits for the camera to follow it. */
	static void placeHero(int x) {
		GameScreen2.hero.setPosition(x, 360);
		pause(200);
		awaitPlaying("the camera", 20000, () -> GameScreen2.hero.getX() - GameScreen2.getCameraX() > 60
				&& GameScreen2.hero.getX() - GameScreen2.getCameraX() < 180);
	}

	/** Stands the hero in level 1's hurting line until the game over question. */
	static void dieInTheLine() {
		placeHero(760);
		awaitPlaying("the game over", 15000, () -> GameScreen.texts[78].equals(dialogText()));
	}

	/** Walks the hero from beside the exit into it, sees the message and waits for the score screen. */
	static void finishLevel() {
		placeHero(890);
		hold(RIGHT, 600);
		// the message's white glyphs in the middle of the screen
		await("the level-complete message", 2000, () -> whiteIn(screen(), 0, 240, 150, 170));
		await("the score screen", 10000, () -> GameScreen.state == GameScreen.MENU && GameScreen.menuId == 12
				&& GameScreen.textState == GameScreen.PHASE_COMPLETE);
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
