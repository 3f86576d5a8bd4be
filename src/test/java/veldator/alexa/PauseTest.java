/*
 * In level 1 the left soft key opens the pause menu. Its second entry toggles sound and leaves the
 * menu open, and its first entry resumes the game and its music. With no key pressed the pause
 * menu opens by itself: it must still be closed after 9 s and appear within 3 s more.
 */
package veldator.alexa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
	@Test
	public void pauseTogglesSoundResumesAndOpensByItselfWhenIdle() {
		Player.toMainMenu(false);
		Player.choose(7);
		Player.playLevel(0);
		Player.press(Player.LEFT_SOFT);
		Player.await("the pause menu", 3000, () -> GameMIDlet.dialogParams.overlay != null);
		Player.press(Player.DOWN);
		Player.press(Player.LEFT_SOFT);
		assertTrue(GameMIDlet.soundEnabled);
		// Toggling sound must not close the pause menu.
		assertNotNull("the menu stays open", GameMIDlet.dialogParams.overlay);
		Player.press(Player.UP);
		Player.press(Player.LEFT_SOFT);
		Player.await("the game", 3000, () -> GameMIDlet.dialogParams.overlay == null);
		Player.await("the game music", 3000, Player::musicPlaying);
		assertEquals(GameScreen.GAME, GameScreen.state);
		// The idle time counts from the last key press, the one that resumed the game.
		Player.pause(9000);
		assertNull(GameMIDlet.dialogParams.overlay);
		Player.await("the pause menu after 10 s without a key", 3000, () -> GameMIDlet.dialogParams.overlay != null);
	}
}
