package veldator.alexa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class WorldRulesTest {
	@BeforeClass
	public static void enterLevelOne() {
		Player.toMainMenu(false);
		Player.choose(7);
		Player.playLevel(0);
	}

	/**
	 * With the hero on the ground the camera is held at the map's bottom, 400 - 284 = 116 px down:
	 * the tile window starts at row 5 and is drawn 16 px up; it holds the map's cells from the
	 * camera's cell on, and is drawn shifted by less than a tile.
	 */
	static void assertWindowShowsTheMap() {
		LevelMap map = GameScreen.levelMap;
		assertEquals(16, GameScreen.gameWorld.getOffsetY());
		int column = GameScreen2.getCameraX() / map.getTileWidth();
		for (int r = 0; r < GameScreen.mapRows && 5 + r < map.getRows(); r++) {
			for (int c = 0; c < GameScreen.mapCols && column + c < map.getColumns(); c++) {
				assertEquals(map.getTile(0, (5 + r) * map.getColumns() + column + c), GameScreen.tileLayers[0][r][c]);
			}
		}
		assertEquals(GameScreen2.getCameraX() % map.getTileWidth(), GameScreen.gameWorld.getOffsetX());
	}

	@Test
	public void tileTypesComeFromTheMapAndItsTileset() {
		assertEquals(1, GameScreen2.getTileValue(100, 365, 0));
		assertEquals(0, GameScreen2.getTileValue(100, 355, 0));
		assertEquals(9, GameScreen2.getTileValue(170, 20 * 13 + 5, 0));
		assertEquals(0, GameScreen2.getTileValue(100, 400, 0));
		assertEquals(0, GameScreen2.getTileValue(960, 365, 0));
		assertEquals(0, GameScreen2.getTileValue(-1, 365, 0));
		assertTrue(GameScreen2.isBlockedTile(485, 310));
		assertFalse(GameScreen2.isBlockedTile(465, 310));
	}

	@Test
	public void aRayStopsAtTheFirstWall() {
		int[] end = new int[2];
		assertTrue(GameScreen2.castRay(300, 340, 400, 0, end));
		assertEquals(480, end[0]);
		assertFalse(GameScreen2.castRay(300, 340, 100, 0, end));
		assertTrue(GameScreen2.castRay(300, 340, 100, 90, end));
		assertEquals(360, end[1]);
	}

	@Test
	public void theCameraStartsAtTheMapsCorner() {
		assertEquals(0, GameScreen2.getCameraX());
		assertWindowShowsTheMap();
	}
}
