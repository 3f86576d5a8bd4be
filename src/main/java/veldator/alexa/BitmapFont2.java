package veldator.alexa;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Animated sprite of an .aej file: parts, single boxes that drawPart places, and actions, lists of
 * timed frames made of coloured boxes. Box offsets are from the anchor, the bottom centre of the
 * sprite; a colour with alpha 0 is not drawn. The file holds: byte part count, each part as short
 * dx, dy, w, h and int ARGB; byte action count, each action as byte frame count and each frame as
 * short duration in ms, byte box count and the boxes in the layout of a part.
 */
public final class BitmapFont2 {
	private int[][] parts;
	private int[][][] frames;
	private short[][] durations;
	private int action;

	public BitmapFont2(byte[] data, int frameTime) {
		this(data, null, false, frameTime);
	}

	/**
	 * palette: a non-zero entry i replaces the colour of part i. mirrored flips every box. frameTime:
	 * the duration of frames stored with 0, -1 for none.
	 */
	public BitmapFont2(byte[] data, int[] palette, boolean mirrored, int frameTime) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			parts = new int[in.readUnsignedByte()][];
			for (int i = 0; i < parts.length; i++) {
				parts[i] = readBoxes(in, 1, mirrored);
				if (palette != null && i < palette.length && palette[i] != 0) {
					parts[i][4] = palette[i];
				}
			}
			frames = new int[in.readUnsignedByte()][][];
			durations = new short[frames.length][];
			for (int a = 0; a < frames.length; a++) {
				frames[a] = new int[in.readUnsignedByte()][];
				durations[a] = new short[frames[a].length];
				for (int f = 0; f < frames[a].length; f++) {
					durations[a][f] = in.readShort();
					if (durations[a][f] == 0 && frameTime > 0) {
						durations[a][f] = (short) frameTime;
					}
					frames[a][f] = readBoxes(in, in.readUnsignedByte(), mirrored);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static int[] readBoxes(DataInputStream in, int count, boolean mirrored) throws Exception {
		int[] boxes = new int[count * 5];
		for (int i = 0; i < boxes.length; i += 5) {
			boxes[i] = in.readShort();
			boxes[i + 1] = in.readShort();
			boxes[i + 2] = in.readShort();
			boxes[i + 3] = in.readShort();
			boxes[i + 4] = in.readInt();
			if (mirrored) {
				boxes[i] = -boxes[i] - boxes[i + 2];
			}
		}
		return boxes;
	}

	private static void fillBoxes(Graphics g, int[] boxes, int x, int y, boolean flip) {
		for (int i = 0; i < boxes.length; i += 5) {
			if (boxes[i + 4] >>> 24 == 0) {
				continue;
			}
			g.setColor(boxes[i + 4] & 0xFFFFFF);
			g.fillRect(flip ? x - boxes[i] - boxes[i + 2] : x + boxes[i], y + boxes[i + 1], boxes[i + 2], boxes[i + 3]);
		}
	}

	/**
	 * Draws the frame of the action that time, in ms from the action's start, falls on; flags 1
	 * mirrors it. Returns the frame's index, or -1 once an action that does not loop has ended.
	 */
	public int draw(Graphics g, int action, long time, int x, int y, byte flags, boolean loop) {
		short[] times = durations[action];
		long total = 0;
		for (int f = 0; f < times.length; f++) {
			total += times[f];
		}
		if (time < 0) {
			time = 0;
		}
		if (time >= total) {
			if (!loop) {
				return -1;
			}
			time %= total;
		}
		int frame = 0;
		while (time >= times[frame]) {
			time -= times[frame];
			frame++;
		}
		fillBoxes(g, frames[action][frame], x, y, (flags & 1) == 1);
		return frame;
	}

	public int draw(Graphics g, int action, long time, int x, int y, boolean loop) {
		return draw(g, action, time, x, y, (byte) 0, loop);
	}

	/** Draws the action chosen by setAction. */
	public int paint(Graphics g, int flags, long time, int x, int y, boolean loop) {
		return draw(g, action, time, x, y, (byte) flags, loop);
	}

	public void setAction(int action) {
		this.action = action;
	}

	/** Gives every box of the action drawn in colour from the colour to. */
	public void setFrameColors(int action, int from, int to) {
		for (int f = 0; f < frames[action].length; f++) {
			int[] boxes = frames[action][f];
			for (int i = 4; i < boxes.length; i += 5) {
				if (boxes[i] == from) {
					boxes[i] = to;
				}
			}
		}
	}

	public void drawPart(Graphics g, int part, int x, int y, byte flags) {
		fillBoxes(g, parts[part], x, y, (flags & 1) == 1);
	}

	/** The part's height. */
	public int getPartSize(int part) {
		return parts[part][3];
	}
}
