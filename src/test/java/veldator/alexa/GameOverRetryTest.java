/*
 * Checks that losing all health in level 1 costs one life. The left soft key must replay the level
 * with full health from x 40, and the hero must then walk right.
 */
package veldator.alexa;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameOverRetryTest {
	@Test
	public void losingAllHealthAsksAndRetryReplaysTheLevelForALife() {
		Player.toMainMenu(false);
		Player.choose(7);
		Player.playLevel(0);
		Player.dieInTheLine();
		assertEquals(2, GameScreen.lives);
		Player.press(Player.LEFT_SOFT);
		Player.await("the level again", 10000, () -> GameScreen2.hero.getHealth() == Hero.MAX_HEALTH && GameScreen2.hero.getX() == 40);
		assertEquals(GameScreen.GAME, GameScreen.state);
		assertEquals(0, GameScreen.levelIndex);
		Player.hold(Player.RIGHT, 500);
		Player.await("the hero to move", 3000, () -> GameScreen2.hero.getX() > 45);
	}
}
