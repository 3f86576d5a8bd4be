/*
 * Plays the first level, leaves it through the pause menu, then returns to the level select and
 * plays it again to check that the restarted level still answers the right key.
 */
package veldator.alexa;

import org.junit.Test;

public class ReplayLevelTest {
	@Test
	public void quitToTheMainMenuThenPlayALevelAgain() {
		Player.toMainMenu(false);
		Player.choose(7);
		Player.playLevel(0);
		Player.quitToMainMenu();
		Player.choose(7);
		Player.choose(15);
		Player.await("the level select", 3000, () -> GameScreen.menuId == 7);
		Player.playLevel(0);
		Player.hold(Player.RIGHT, 500);
		Player.await("the hero to move", 3000, () -> GameScreen2.hero.getX() > 45);
	}
}
