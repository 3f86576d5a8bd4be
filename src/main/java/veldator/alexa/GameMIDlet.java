package veldator.alexa;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet. startApp shows the start-up canvas GameScreen2, whose loop hands over to
 * finishSplash and startGame; those create the game canvas, show it and run its thread.
 */
public final class GameMIDlet extends MIDlet {
	public static GameMIDlet instance;
	public static boolean soundEnabled = true;
	public static boolean showSecondLogo = true;
	public static final String version = "1.0.0";
	/** The game canvas, the parent of the dialogs GameScreen2 opens. */
	public static GameScreen dialogParams;
	// Entries, labels and titles of the custom menu 3
	public static short[] customMenu = {};
	public static String[] customLabels = {};
	public static String[] customTitles = {""};
	public static int customTitleIndex = 0;

	protected void startApp() {
		if (instance == null) {
			instance = this;
			new GameScreen2(this).start2();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		Audio.getInstance().stop();
	}

	public void finishSplash() {
		dialogParams = new GameScreen(this);
	}

	public void startGame() {
		Display.getDisplay(this).setCurrent(dialogParams);
		new Thread(dialogParams).start();
	}

	public void quit() {
		destroyApp(true);
		notifyDestroyed();
	}

	/** Replaces the single record of the store named key with the stream's bytes. */
	public static void saveRecord(String key, ByteArrayOutputStream data) {
		try {
			RecordStore store = RecordStore.openRecordStore(key, true);
			byte[] bytes = data.toByteArray();
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			if (records.hasNextElement()) {
				store.setRecord(records.nextRecordId(), bytes, 0, bytes.length);
			} else {
				store.addRecord(bytes, 0, bytes.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The record of the store named key, or null when there is none. */
	public static DataInputStream loadRecord(String key) {
		try {
			RecordStore store = RecordStore.openRecordStore(key, false);
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			byte[] bytes = records.hasNextElement() ? records.nextRecord() : null;
			store.closeRecordStore();
			return bytes == null ? null : new DataInputStream(new ByteArrayInputStream(bytes));
		} catch (Exception e) {
			return null;
		}
	}

	public static void deleteRecordStore(String key) {
		try {
			RecordStore.deleteRecordStore(key);
		} catch (Exception e) {
		}
	}
}
