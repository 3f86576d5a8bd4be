/*
 * Checks that the about dialog shows the version. Then, for each pair in topics, it closes the
 * open dialog, chooses the first number and expects the text at the second index.
 */
package veldator.alexa;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpAboutTest {
	@Test
	public void aboutShowsTheVersionAndEachHelpTopicOpens() {
		Player.toMainMenu(false);
		Player.choose(11);
		Player.await("the help menu", 3000, () -> GameScreen.menuId == 5);
		Player.choose(12);
		Player.await("about", 3000, () -> Player.dialogText() != null);
		assertTrue(Player.dialogText().contains("V." + GameMIDlet.version));
		// Each pair is the entry to choose and the index in GameScreen.texts of the dialog that
		// entry must show.
		int[][] topics = { { 23, 39 }, { 25, 41 } };
		for (int[] topic : topics) {
			Player.press(Player.LEFT_SOFT);
			Player.await("the dialog to close", 3000, () -> Player.dialogText() == null);
			Player.choose(topic[0]);
			Player.await("topic " + topic[0], 3000, () -> GameScreen.texts[topic[1]].equals(Player.dialogText()));
		}
	}
}
