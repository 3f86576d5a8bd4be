/*
 * Takes the game from the main menu into the first level and checks the map's width, two painted
 * colours and that holding right moves the hero and makes the camera follow.
 */
package veldator.alexa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayLevelTest {
	@Test
	public void levelOneLoadsDrawsAndScrollsAfterTheHero() {
		Player.toMainMenu(false);
		Player.choose(7);
		Player.playLevel(0);
		assertEquals(48, GameScreen.levelMap.getColumns());
		// 0x7A5A30 is the fill colour of tileset0.png, the tileset that level 0's map selects.
		assertEquals(0x7A5A30, Player.pixel(120, 300));
		assertEquals(0xE0A080, Player.pixel(GameScreen2.hero.getX() - GameScreen2.getCameraX(), 265));
		int cameraX = GameScreen2.getCameraX();
		Player.hold(Player.RIGHT, 3000);
		assertTrue("the hero walked", GameScreen2.hero.getX() > 200);
		assertTrue("the camera followed", GameScreen2.getCameraX() > cameraX + 100);
		Player.pause(500);
		WorldRulesTest.assertWindowShowsTheMap();
		assertEquals(0x7A5A30, Player.pixel(120, 300));
	}
}
