/*
 * Loses every life in level 1 and checks that the game-over screen resets lives to 3 and the score
 * to 0. Afterwards the level select must start from the first level.
 */
package veldator.alexa;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameOverRestartTest {
	@Test
	public void restartGoesBackToLevelOneWithThreeLives() {
		Player.toMainMenu(false);
		Player.choose(7);
		Player.playLevel(0);
		// A non-zero score, so that the later check for 0 shows the reset.
		GameScreen.score = 700;
		Player.dieInTheLine();
		Player.press(Player.RIGHT_SOFT);
		Player.await("the game over screen", 10000, () -> GameScreen.texts[57].equals(Player.dialogText()));
		assertEquals(3, GameScreen.lives);
		assertEquals(0, GameScreen.score);
		Player.pause(2200);
		Player.press(Player.LEFT_SOFT);
		Player.await("the main menu", 5000, () -> GameScreen.menuId == 0 && Player.dialogText() == null);
		// The next choose waits until the main menu panel has finished appearing.
		Player.await("the panel", 5000, () -> GameScreen.textState == GameScreen.PHASE_COMPLETE);
		Player.choose(7);
		Player.choose(15);
		Player.await("the level select", 3000, () -> GameScreen.menuId == 7);
		assertEquals(0, GameMIDlet.dialogParams.selectedIndex);
	}
}
