/*
 * Unlocks every level with the cheat, starts level 8 and checks that its first tileset id is 2 and
 * that one screen pixel has the expected colour.
 */
package veldator.alexa;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LastLevelTest {
	@Test
	public void afterTheCheatLevelEightLoads() {
		Player.toMainMenu(false);
		for (int i = 0; i < 3; i++) {
			Player.press('1');
		}
		Player.choose(7);
		Player.playLevel(7);
		assertEquals(2, GameScreen.levelMap.getTilesetId(0));
		assertEquals(0x606070, Player.pixel(120, 300));
	}
}
