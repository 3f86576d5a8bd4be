package veldator.alexa;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameContinueTest {
	@Test
	public void aSavedGameOffersContinueAndNewGameAsksFirst() {
		Player.toMainMenu(false);
		Player.choose(7);
		Player.playLevel(0);
		Player.quitToMainMenu();
		Player.choose(7);
		Player.await("continue or new game", 3000, () -> GameScreen.menuId == 1);
		Player.choose(15);
		Player.await("the level select", 3000, () -> GameScreen.menuId == 7);
		assertEquals(GameScreen.levelsUnlocked - 1, GameMIDlet.dialogParams.selectedIndex);
		Player.press(Player.RIGHT_SOFT);
		Player.await("continue or new game", 3000, () -> GameScreen.menuId == 1);
		Player.choose(14);
		Player.await("the question", 3000, () -> GameScreen.texts[16].equals(Player.dialogText()));
		GameScreen.score = 1234;
		Player.press(Player.LEFT_SOFT);
		Player.await("the level select", 3000, () -> GameScreen.menuId == 7);
		assertEquals(0, GameScreen.score);
		assertEquals(1, GameScreen.levelsUnlocked);
	}
}
