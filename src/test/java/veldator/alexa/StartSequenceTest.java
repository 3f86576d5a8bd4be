/*
 * Follows a cold start stage by stage: the loading bar, the two logo sub-states, the sound
 * question, the title screen after the left soft key and the main menu after fire. It ends by
 * checking the opened panel's clip bottom.
 */
package veldator.alexa;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartSequenceTest {
	@Test
	public void logosSoundQuestionTitleScreenThenTheMainMenuPanel() {
		Player.start();
		Player.await("the loading bar", 30000, () -> GameScreen.loading);
		Player.await("the logo", 10000, () -> GameScreen.subState == 1 && GameScreen.logoImage != null);
		Player.await("the second logo", 10000, () -> GameScreen.subState == 2);
		Player.await("the sound question", 30000, () -> GameScreen.state == GameScreen.MENU && GameScreen.menuId == 4);
		// The sound question's menu id is also the index of its text.
		assertEquals("Enable sound?", GameScreen.texts[GameScreen.menuId]);
		Player.press(Player.LEFT_SOFT);
		Player.await("the title screen", 5000, () -> GameScreen.state == GameScreen.TRANSITION);
		Player.press(Player.FIRE);
		Player.await("the main menu", 5000, () -> GameScreen.state == GameScreen.MENU && GameScreen.menuId == 0);
		Player.await("the panel to open", 5000, () -> GameScreen.textState == GameScreen.PHASE_COMPLETE);
		assertEquals(279, GameScreen.clipBottom);
	}
}
