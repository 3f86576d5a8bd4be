/*
 * Takes the coin in level 1, reaches the exit and checks the level's score and that two levels are
 * unlocked, then follows level 2's intro into level 2.
 */
package veldator.alexa;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelCompleteTest {
	@Test
	public void theExitEndsTheLevelWithItsScoreThenLevelTwoFollows() {
		Player.toMainMenu(false);
		Player.choose(7);
		Player.playLevel(0);
		Player.placeHero(116);
		Player.await("a coin", 2000, () -> GameScreen2.coins == 1);
		int health = GameScreen2.hero.getHealth();
		Player.finishLevel();
		assertEquals(2, GameScreen.levelsUnlocked);
		// 500 for the level, 10 for the one coin, and 100 at full health of 50 or 25 otherwise;
		// for example, health 50 gives 610.
		assertEquals(500 + 10 + (health == 50 ? 100 : 25), GameScreen.score);
		Player.press(Player.LEFT_SOFT);
		Player.await("level 2's intro", 5000, () -> GameScreen.texts[60].equals(Player.dialogText()));
		Player.press(Player.LEFT_SOFT);
		Player.await("level 2", 30000, () -> GameScreen.state == GameScreen.GAME && !GameScreen.loading && GameScreen.levelIndex == 1);
	}
}
