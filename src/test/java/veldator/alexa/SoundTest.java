/*
 * Answers the sound question with on, then turns sound off and on again through the menus. Each
 * time it checks GameMIDlet.soundEnabled and whether menu music is playing.
 */
package veldator.alexa;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundTest {
	@Test
	public void soundOnPlaysMusicAndOffStopsIt() {
		Player.toMainMenu(true);
		assertTrue(GameMIDlet.soundEnabled);
		Player.await("the menu music", 5000, Player::musicPlaying);
		Player.choose(17);
		Player.choose(20);
		Player.await("the main menu", 3000, () -> GameScreen.menuId == 0);
		assertFalse(GameMIDlet.soundEnabled);
		assertFalse(Player.musicPlaying());
		// choose reads the current menu, so it must wait until the panel has finished opening.
		Player.await("the panel", 5000, () -> GameScreen.textState == GameScreen.PHASE_COMPLETE);
		Player.choose(17);
		Player.choose(19);
		assertTrue(GameMIDlet.soundEnabled);
		Player.await("the menu music", 5000, Player::musicPlaying);
	}
}
