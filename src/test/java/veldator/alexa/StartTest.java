/*
 * Starts the MIDlet and waits for the game canvas to become current, then checks that it is
 * GameMIDlet.dialogParams. The start-up loop must have set the clock and left no key flags behind,
 * and the game thread must run on to the sound question.
 */
package veldator.alexa;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {
	@Test
	public void startUpCanvasHandsOverToTheGameCanvas() {
		Player.start();
		Player.await("the game canvas", 30000, () -> Player.display().getCurrent() instanceof GameScreen);
		assertSame(GameMIDlet.dialogParams, Player.display().getCurrent());
		assertTrue("the start-up loop has ended", GameScreen2.currentTimeMillis() > 0);
		assertFalse(GameScreen2.checkKey0());
		assertFalse(GameScreen2.checkKey1());
		assertFalse(GameScreen2.checkKey2());
		Player.await("the game thread", 5000, () -> GameScreen.running);
		Player.await("the sound question", 60000, () -> GameScreen.state == GameScreen.MENU && GameScreen.menuId == 4);
	}
}
