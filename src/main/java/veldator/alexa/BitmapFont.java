package veldator.alexa;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font of BitMap.bin, drawn white with a black outline. The file holds: byte glyph height,
 * byte line gap, short glyph count, then each glyph as short character, byte advance and its rows,
 * each row (advance + 7) / 8 bytes, high bit first. Anchors are those of Graphics.
 */
public final class BitmapFont {
	public int lineHeight;
	public int lineGap;
	public int height;
	private final Image[] glyphs = new Image[256];
	private final byte[] advances = new byte[256];
	private char[] animText;
	private int animX, animY, animWidth, animHeight, animAnchor, animSpeed;
	private long animStart;

	public static BitmapFont load(byte[] data) {
		BitmapFont font = new BitmapFont();
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			int rows = in.readUnsignedByte();
			font.lineGap = in.readUnsignedByte();
			font.lineHeight = rows + 2;
			font.height = font.lineHeight;
			for (int count = in.readShort(); count > 0; count--) {
				char code = in.readChar();
				int advance = in.readUnsignedByte();
				int stride = (advance + 7) / 8;
				byte[] bits = new byte[rows * stride];
				in.readFully(bits);
				font.advances[code] = (byte) advance;
				font.glyphs[code] = outlined(bits, advance, rows, stride);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return font;
	}

	// A white glyph, one pixel larger on each side for the black outline around it.
	private static Image outlined(byte[] bits, int width, int rows, int stride) {
		int w = width + 2;
		int[] argb = new int[w * (rows + 2)];
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < width; x++) {
				if ((bits[y * stride + (x >> 3)] & (0x80 >> (x & 7))) != 0) {
					for (int dy = 0; dy < 3; dy++) {
						for (int dx = 0; dx < 3; dx++) {
							int i = (y + dy) * w + x + dx;
							if (argb[i] == 0) {
								argb[i] = 0xFF000000;
							}
						}
					}
					argb[(y + 1) * w + x + 1] = 0xFFFFFFFF;
				}
			}
		}
		return Image.createRGBImage(argb, w, rows + 2, true);
	}

	public int charsWidth(char[] text) {
		return charsWidth(text, 0, text.length);
	}

	private int charsWidth(char[] text, int start, int length) {
		int width = 0;
		for (int i = start; i < start + length; i++) {
			width += text[i] < 256 ? advances[text[i]] : 0;
		}
		return width;
	}

	/** Breaks the text at '\n' and between words into lines no wider than width: {start, length}. */
	public short[][] wrapLines(char[] text, int width) {
		short[][] lines = new short[text.length + 1][];
		int count = 0;
		int start = 0;
		while (start <= text.length) {
			int end = start;
			int lastSpace = -1;
			while (end < text.length && text[end] != '\n') {
				if (text[end] == ' ') {
					lastSpace = end;
				}
				if (charsWidth(text, start, end - start + 1) > width && end > start) {
					break;
				}
				end++;
			}
			if (end < text.length && text[end] != '\n' && lastSpace > start) {
				end = lastSpace;
			}
			lines[count++] = new short[] { (short) start, (short) (end - start) };
			start = end < text.length && (text[end] == '\n' || text[end] == ' ') ? end + 1 : end;
			if (end == text.length) {
				break;
			}
		}
		short[][] result = new short[count][];
		System.arraycopy(lines, 0, result, 0, count);
		return result;
	}

	/** Draws count rows from line first on, one under the other; rows before line 0 stay empty. Anchor 1 centres them in width. */
	public void drawLines(Graphics g, char[] text, short[][] lines, int x, int y, int width, int anchor, int first, int count) {
		for (int i = first; i < first + count && i < lines.length; i++, y += lineHeight + lineGap) {
			if (i < 0) {
				continue;
			}
			int lineX = x;
			if ((anchor & Graphics.HCENTER) != 0) {
				lineX += (width - charsWidth(text, lines[i][0], lines[i][1])) / 2;
			} else if ((anchor & Graphics.RIGHT) != 0) {
				lineX += width - charsWidth(text, lines[i][0], lines[i][1]);
			}
			drawChars(g, text, lines[i][0], lines[i][1], lineX, y);
		}
	}

	/** Wraps the text into the box and aligns the block of lines there by the anchor. */
	public void drawText(Graphics g, char[] text, int x, int y, int width, int height, int anchor) {
		short[][] lines = wrapLines(text, width);
		int blockHeight = lines.length * (lineHeight + lineGap) - lineGap;
		if ((anchor & Graphics.VCENTER) != 0) {
			y += (height - blockHeight) / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y += height - blockHeight;
		}
		drawLines(g, text, lines, x, y, width, anchor, 0, lines.length);
	}

	public void drawText(Graphics g, String text, int x, int y, int width, int height, int anchor) {
		drawText(g, text.toCharArray(), x, y, width, height, anchor);
	}

	/** One line anchored at the point, as Graphics.drawString; VCENTER centres it on y. */
	public void drawString(Graphics g, String text, int x, int y, int anchor) {
		char[] chars = text.toCharArray();
		int width = charsWidth(chars);
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= width / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= width;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= lineHeight / 2;
		} else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
			y -= lineHeight;
		}
		drawChars(g, chars, 0, chars.length, x, y);
	}

	private void drawChars(Graphics g, char[] text, int start, int length, int x, int y) {
		for (int i = start; i < start + length; i++) {
			char c = text[i];
			if (c < 256 && glyphs[c] != null) {
				g.drawImage(glyphs[c], x, y, Graphics.TOP | Graphics.LEFT);
				x += advances[c];
			}
		}
	}

	/** The text paintAnimation types out into the box, a character at a time. */
	public void setAnimatedText(String text, int x, int y, int width, int height, int anchor) {
		animText = text.toCharArray();
		animX = x;
		animY = y;
		animWidth = width;
		animHeight = height;
		animAnchor = anchor;
	}

	public void setAnimationStart(long start) {
		animStart = start;
	}

	/** Milliseconds for each character. */
	public void setAnimationSpeed(int speed) {
		animSpeed = speed;
	}

	public void paintAnimation(Graphics g, long now) {
		if (animText == null) {
			return;
		}
		long shown = animSpeed > 0 ? (now - animStart) / animSpeed : animText.length;
		char[] text = animText;
		if (shown < text.length) {
			text = new char[(int) Math.max(shown, 0)];
			System.arraycopy(animText, 0, text, 0, text.length);
		}
		drawText(g, text, animX, animY, animWidth, animHeight, animAnchor);
	}
}
