/*
 * Checks that with no saved game only level 1 is unlocked. Choosing entry 43 keeps the level
 * select open with no dialog, while entry 42 shows the story text.
 */
package veldator.alexa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LevelSelectTest {
	@Test
	public void withoutASavedGameOnlyTheFirstLevelOpens() {
		Player.toMainMenu(false);
		Player.choose(7);
		Player.await("the level select", 3000, () -> GameScreen.menuId == 7);
		assertEquals(1, GameScreen.levelsUnlocked);
		Player.choose(43);
		Player.pause(300);
		assertEquals(7, GameScreen.menuId);
		assertNull(Player.dialogText());
		Player.choose(42);
		Player.await("the story", 3000, () -> GameScreen.texts[57].equals(Player.dialogText()));
	}
}
