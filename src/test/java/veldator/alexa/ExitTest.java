/*
 * Checks that the exit entry asks first. The right soft key dismisses the question and leaves the
 * main menu running. The left soft key ends the MIDlet.
 */
package veldator.alexa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ExitTest {
	@Test
	public void exitAsksFirstThenEndsTheMidlet() {
		Player.toMainMenu(false);
		Player.choose(13);
		Player.await("the question", 3000, () -> GameScreen.texts[38].equals(Player.dialogText()));
		Player.press(Player.RIGHT_SOFT);
		Player.await("the dialog to close", 3000, () -> Player.dialogText() == null);
		assertEquals(0, GameScreen.menuId);
		assertFalse(Player.ended());
		Player.choose(13);
		Player.await("the question", 3000, () -> Player.dialogText() != null);
		Player.press(Player.LEFT_SOFT);
		Player.await("the MIDlet to end", 5000, Player::ended);
	}
}
