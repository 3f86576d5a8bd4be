/*
 * After leaving level 1 a saved game exists, so the game entry offers continue or new game.
 * Continue opens the level select on the last unlocked level. New game asks first, then resets the
 * score and unlocked levels and rewrites the one record in the alexaDA store.
 */
package veldator.alexa;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class NewGameContinueTest {
	@Test
	public void aSavedGameOffersContinueAndNewGameAsksFirst() throws Exception {
		Player.toMainMenu(false);
		Player.choose(7);
		Player.playLevel(0);
		Player.quitToMainMenu();
		Player.choose(7);
		Player.await("continue or new game", 3000, () -> GameScreen.menuId == 1);
		Player.choose(15);
		Player.await("the level select", 3000, () -> GameScreen.menuId == 7);
		assertEquals(GameScreen.levelsUnlocked - 1, GameMIDlet.dialogParams.selectedIndex);
		Player.press(Player.RIGHT_SOFT);
		Player.await("continue or new game", 3000, () -> GameScreen.menuId == 1);
		Player.choose(14);
		Player.await("the question", 3000, () -> GameScreen.texts[16].equals(Player.dialogText()));
		// Set just before confirming, so that the later 0 shows new game cleared it.
		GameScreen.score = 1234;
		Player.press(Player.LEFT_SOFT);
		Player.await("the level select", 3000, () -> GameScreen.menuId == 7);
		assertEquals(0, GameScreen.score);
		assertEquals(1, GameScreen.levelsUnlocked);
		// The record: level, levels unlocked, score, then each weapon slot's owned flag and ammunition.
		RecordStore store = RecordStore.openRecordStore("alexaDA", false);
		// The store must hold exactly one record.
		assertEquals(1, store.getNumRecords());
		DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.enumerateRecords(null, null, false).nextRecord()));
		assertEquals(0, record.readByte());
		assertEquals(1, record.readByte());
		assertEquals(0, record.readInt());
		for (int slot = 0; slot < SaveData.SLOTS; slot++) {
			assertEquals(GameScreen2.model.owned[slot], record.readBoolean());
			assertEquals(GameScreen2.model.ammo[slot], record.readInt());
		}
		// read returns -1 at the end of the stream, so nothing may follow the five weapon slots.
		assertEquals(-1, record.read());
	}
}
