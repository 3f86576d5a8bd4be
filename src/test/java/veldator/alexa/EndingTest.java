/*
 * Unlocks every level with the cheat and finishes level 8. It checks that the ending dialog begins
 * with text 28 and the version, that white pixels show in the box-text and OK-label regions, and
 * that OK returns to the main menu.
 */
package veldator.alexa;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndingTest {
	@Test
	public void finishingLevelEightShowsTheEndingThenTheMainMenu() {
		Player.toMainMenu(false);
		for (int i = 0; i < 3; i++) {
			Player.press('1');
		}
		Player.choose(7);
		Player.playLevel(7);
		Player.finishLevel();
		Player.press(Player.LEFT_SOFT);
		Player.await("the ending", 5000, () -> Player.dialogText() != null);
		assertTrue(Player.dialogText().startsWith(GameScreen.texts[28] + " V." + GameMIDlet.version));
		Player.pause(500);
		int[] rgb = Player.screen();
		assertTrue("the text in the box", Player.whiteIn(rgb, 0, 240, 190, 260));
		assertTrue("the OK label", Player.whiteIn(rgb, 0, 60, 300, 320));
		Player.press(Player.LEFT_SOFT);
		Player.await("the main menu", 5000, () -> GameScreen.menuId == 0 && Player.dialogText() == null);
	}
}
