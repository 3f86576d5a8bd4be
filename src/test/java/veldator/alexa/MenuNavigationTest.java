/*
 * Moves the selection with DOWN and UP. For each pair, it opens the entry, expects its menu id,
 * goes back with the right soft key and waits for the main menu panel to finish.
 */
package veldator.alexa;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuNavigationTest {
	@Test
	public void everyMenuOpensAndGoesBack() {
		Player.toMainMenu(false);
		GameScreen game = GameMIDlet.dialogParams;
		Player.press(Player.DOWN);
		Player.press(Player.DOWN);
		assertEquals(2, game.selectedIndex);
		Player.press(Player.UP);
		assertEquals(1, game.selectedIndex);
		// Each pair is the entry to choose and the menu id it must open.
		int[][] entries = { { 7, 7 }, { 17, 4 }, { 11, 5 } };
		for (int[] entry : entries) {
			Player.choose(entry[0]);
			Player.await("menu " + entry[1], 3000, () -> GameScreen.menuId == entry[1]);
			Player.press(Player.RIGHT_SOFT);
			Player.await("the main menu", 3000, () -> GameScreen.menuId == 0);
			Player.await("the panel", 5000, () -> GameScreen.textState == GameScreen.PHASE_COMPLETE);
		}
	}
}
