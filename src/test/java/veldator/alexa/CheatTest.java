/*
 * Checks that pressing the 1 key three times on the main menu unlocks all eight levels, and that
 * the last one can then be started from the level select to its intro text.
 */
package veldator.alexa;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CheatTest {
	@Test
	public void oneOneOneOpensEveryLevel() {
		Player.toMainMenu(false);
		for (int i = 0; i < 3; i++) {
			Player.press('1');
		}
		assertEquals(8, GameScreen.levelsUnlocked);
		Player.choose(7);
		Player.await("the level select", 3000, () -> GameScreen.menuId == 7);
		Player.choose(49);
		Player.await("the intro of level 8", 3000, () -> GameScreen.texts[66].equals(Player.dialogText()));
	}
}
