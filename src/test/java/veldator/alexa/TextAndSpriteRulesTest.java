/*
 * Checks text wrapping and sprite timing against the generated resources. The emulator is started
 * once so that the canvas and resource loading exist. wrapLines returns each line as a
 * start-and-length pair into the text, and draw returns a frame index, or -1 once a non-looping
 * action has run out.
 */
package veldator.alexa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.veldator.j2me.util.ResourceLoader;

public class TextAndSpriteRulesTest {
	/**
	 * Off-screen 240 by 320 target for sprite drawing; nothing reads back what is painted.
	 */
	static Graphics g;

	@BeforeClass
	public static void startTheEmulator() {
		Player.start();
		Player.await("the game canvas", 30000, () -> Player.display().getCurrent() instanceof GameScreen);
		g = Image.createImage(240, 320).getGraphics();
	}

	@Test
	public void linesBreakBetweenWordsAndAtLineBreaks() {
		BitmapFont font = BitmapFont.load(ResourceLoader.getInstance().loadBytes("BitMap.bin"));
		char[] text = "one two three\nfour".toCharArray();
		// The width fits "one two" exactly, so "three" has to wrap, and the newline puts "four" on
		// its own line.
		int width = font.charsWidth("one two".toCharArray());
		short[][] lines = font.wrapLines(text, width);
		assertEquals(3, lines.length);
		assertEquals("one two", new String(text, lines[0][0], lines[0][1]));
		assertEquals("three", new String(text, lines[1][0], lines[1][1]));
		assertEquals("four", new String(text, lines[2][0], lines[2][1]));
		assertTrue(font.charsWidth("W".toCharArray()) > font.charsWidth("i".toCharArray()));
	}

	@Test
	public void anEndingActionReportsItsEndAndALoopingOneGoesRound() {
		BitmapFont2 popups = new BitmapFont2(ResourceLoader.getInstance().loadBytes("07_1.aej"), -1);
		assertEquals(0, popups.draw(g, 0, 0L, 0, 0, (byte) 0, false));
		// The first action of 07_1.aej has three 100 ms frames. So 150 ms falls in frame 1, and
		// 300 ms is just past the 300 ms total: -1 without looping, frame 0 again with it.
		assertEquals(1, popups.draw(g, 0, 150L, 0, 0, (byte) 0, false));
		assertEquals(-1, popups.draw(g, 0, 300L, 0, 0, (byte) 0, false));
		assertEquals(0, popups.draw(g, 0, 300L, 0, 0, (byte) 0, true));
	}
}
