/*
 * Checks that progress survives a restart of the MIDlet. The test method runs main in a child JVM
 * with a fresh temporary user.home and file-backed record stores. That session finishes level 1,
 * enters level 2, quits to the main menu, exits the MIDlet and prints its score. The test then
 * points user.home at the same directory and starts again in this JVM. It expects the continue
 * menu, the same score, two unlocked levels and the level select opened on the second level.
 */
package veldator.alexa;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ContinueTest {
	/**
	 * The first session, in a JVM of its own: finishes level 1, quits level 2 to the main menu and
	 * exits.
	 */
	public static void main(String[] args) {
		// Must be set before the MIDlet starts, so that this session's progress is written to
		// files the second session can find.
		Player.recordStores = "file";
		Player.toMainMenu(false);
		Player.choose(7);
		Player.playLevel(0);
		Player.finishLevel();
		Player.press(Player.LEFT_SOFT);
		Player.await("level 2's intro", 5000, () -> GameScreen.texts[60].equals(Player.dialogText()));
		Player.press(Player.LEFT_SOFT);
		Player.await("level 2", 30000, () -> GameScreen.state == GameScreen.GAME && !GameScreen.loading && GameScreen.levelIndex == 1);
		Player.quitToMainMenu();
		Player.choose(13);
		Player.await("the question", 3000, () -> Player.dialogText() != null);
		Player.press(Player.LEFT_SOFT);
		Player.await("the MIDlet to end", 5000, Player::ended);
		// The parent searches the child's output for this line to learn the score that was saved.
		System.out.println("SCORE " + GameScreen.score);
		// Exit code 0 is what the parent asserts through waitFor, so any earlier failure or
		// timeout shows up as a different code.
		System.exit(0);
	}

	@Test
	public void afterQuittingAndStartingAgainContinueOpensTheLastUnlockedLevel() throws Exception {
		File home = Files.createTempDirectory("alexa-home").toFile();
		Process first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
				"-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), ContinueTest.class.getName()).redirectErrorStream(true).start();
		// The whole output is read before waitFor, with stderr merged into it, so the child never
		// blocks on a full pipe.
		String output = new String(readAll(first), "UTF-8");
		// The child's output is the failure message, so a failing first session shows its own log
		// and stack trace.
		assertEquals(output, 0, first.waitFor());
		// Takes the first word after "SCORE "; for output containing "SCORE 610" followed by more
		// lines, this yields 610.
		int score = Integer.parseInt(output.substring(output.indexOf("SCORE ") + 6).trim().split("\\s")[0]);
		System.setProperty("user.home", home.getPath());
		Player.recordStores = "file";
		Player.toMainMenu(false);
		Player.choose(7);
		Player.await("continue or new game", 3000, () -> GameScreen.menuId == 1);
		assertEquals(score, GameScreen.score);
		assertEquals(2, GameScreen.levelsUnlocked);
		Player.choose(15);
		Player.await("the level select", 3000, () -> GameScreen.menuId == 7);
		assertEquals(1, GameMIDlet.dialogParams.selectedIndex);
	}

	private static byte[] readAll(Process process) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Reads until the stream ends, which happens once the child closes its output.
		for (int n; (n = process.getInputStream().read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
