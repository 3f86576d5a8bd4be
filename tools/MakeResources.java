/*
 * Generates the game's binary resources: flat-colour PNGs, tile-type tables, a one-bit bitmap font
 * rendered from a TrueType file, two one-track MIDI tunes, the .aej sprite files and eight levels
 * with their item lists. main calls each writer in turn. The PNGs go through ImageIO, and every
 * other writer passes its bytes to write; all files land under OUT. Sprites builds one file in
 * memory through chained calls that end in save. Levels writes each map and item list from a fixed
 * layout.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the binary resources into src/main/resources: the placeholder images, BitMap.bin from
 * DejaVu Sans, the .aej sprites, the music and the levels. Run from the project's top folder:
 * java tools/MakeResources.java /usr/share/fonts/truetype/dejavu/DejaVuSans.ttf
 */
public class MakeResources {
	/**
	 * Relative path, so the tool must be run from the project's top folder and the folder must
	 * already exist.
	 */
	static final String OUT = "src/main/resources/";

	/**
	 * Only args[0] is read, as the font path. Without it, font throws after the images and .nfo
	 * files have already been written.
	 */
	public static void main(String[] args) throws Exception {
		image("veldator.png", 126, 60, 0x2050A0);
		image("zed.png", 126, 40, 0x208040);
		image("m_bg.png", 240, 320, 0x3A2C18);
		image("splash.png", 240, 320, 0x4A6A8A);
		image("lose.png", 240, 200, 0x602020);
		image("pointer.png", 10, 12, 0xF0C030);
		image("lock.png", 10, 12, 0x808080);
		image("bg2.png", 360, 400, 0x8AB0D0);
		image("bg4.png", 360, 400, 0x6A5A7A);
		// Each tileset is 60 by 20, three 20-pixel tiles, matching the three type bytes of its
		// .nfo file.
		image("tileset0.png", 60, 20, 0x7A5A30);
		image("tileset1.png", 60, 20, 0x3A7A30);
		image("tileset2.png", 60, 20, 0x606070);
		// Tile types: 1 solid, 9 ledge (land on it from above, grab it from below); layer 1: 0 scenery, 5 bar
		write("graphicSet0.nfo", new byte[] { 1, 9, 1 });
		write("graphicSet1.nfo", new byte[] { 0, 5, 0 });
		write("graphicSet2.nfo", new byte[] { 1, 9, 1 });
		font(args[0]);
		midi("music0.mid", new int[] { 60, 64, 67, 72, 67, 64 });
		midi("music1.mid", new int[] { 57, 60, 64, 62, 60, 55 });
		Sprites.write();
		Levels.write();
	}

	/**
	 * Replaces any existing file of that name with exactly these bytes.
	 */
	static void write(String name, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(OUT + name);
		out.write(data);
		out.close();
	}

	static void image(String name, int w, int h, int rgb) throws IOException {
		// TYPE_INT_RGB has no alpha, so every image is fully opaque.
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		ImageIO.write(image, "png", new File(OUT + name));
	}

	// Glyphs 32 to 126, 10 rows high, with their advance.
	static void font(String ttf) throws Exception {
		Font font = Font.createFont(Font.TRUETYPE_FONT, new File(ttf)).deriveFont(Font.PLAIN, 10.5f);
		// A 1 by 1 image only supplies a Graphics from which the font's metrics are taken.
		BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		FontMetrics metrics = scratch.createGraphics().getFontMetrics(font);
		int rows = 10;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Header: row height, a constant 2, then the glyph count, 126 - 32 + 1 = 95.
		out.writeByte(rows);
		out.writeByte(2);
		out.writeShort(126 - 32 + 1);
		for (char c = 32; c <= 126; c++) {
			// The advance is raised to at least 2, so every glyph gets pixel columns and a width.
			int advance = Math.max(metrics.charWidth(c), 2);
			BufferedImage glyph = new BufferedImage(advance, rows, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = glyph.createGraphics();
			g.setFont(font);
			g.setColor(Color.WHITE);
			// Baseline at y 8 of 10 rows, leaving rows 8 and 9 below it.
			g.drawString(String.valueOf(c), 0, 8);
			// Each glyph record is its char, its advance, then rows times stride bytes of pixels.
			out.writeChar(c);
			out.writeByte(advance);
			// Bytes per row, rounded up: an advance of 9 needs 2 bytes.
			int stride = (advance + 7) / 8;
			for (int y = 0; y < rows; y++) {
				byte[] row = new byte[stride];
				for (int x = 0; x < advance; x++) {
					// Antialiased white is thresholded on the blue channel, and bits are packed
					// leftmost pixel first: x 0 sets 0x80 of byte 0, and x 9 sets 0x40 of byte 1.
					if ((glyph.getRGB(x, y) & 0xFF) > 96) {
						row[x >> 3] |= 0x80 >> (x & 7);
					}
				}
				out.write(row);
			}
		}
		write("BitMap.bin", bytes.toByteArray());
	}

	// One track of quarter notes on channel 0, 480 ticks a beat.
	static void midi(String name, int[] notes) throws IOException {
		ByteArrayOutputStream track = new ByteArrayOutputStream();
		for (int note : notes) {
			// Delta 0, note-on on channel 0 at velocity 100.
			track.write(new byte[] { 0, (byte) 0x90, (byte) note, 100 });
			// Delta 0x83 0x60 is a variable-length quantity, 3 × 128 + 96 = 480 ticks, one beat,
			// followed by the note-off.
			track.write(new byte[] { (byte) 0x83, 0x60, (byte) 0x80, (byte) note, 0 });
		}
		// End-of-track meta event, required to close the track.
		track.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("MThd");
		// Header chunk: length 6, format 0, one track, 480 ticks per quarter note.
		out.writeInt(6);
		out.writeShort(0);
		out.writeShort(1);
		out.writeShort(480);
		out.writeBytes("MTrk");
		// The track length counts only the event bytes, not the 8-byte chunk header.
		out.writeInt(track.size());
		out.write(track.toByteArray());
		write(name, bytes.toByteArray());
	}
}

/** The .aej sprites: each frame one box, bottom-centred unless placed. */
class Sprites {
	/**
	 * ARGB 0 is fully transparent.
	 */
	static final int NONE = 0;
	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	DataOutputStream out = new DataOutputStream(bytes);

	/**
	 * A file is the part count, each part's box, then the action count; the actions are appended
	 * by later calls. That count must equal the actions added afterwards. For 01.aej it is 1 + 2 +
	 * 94 + 1 = 98.
	 */
	Sprites(int[][] parts, int actions) throws IOException {
		out.writeByte(parts.length);
		for (int[] part : parts) {
			boxes(part);
		}
		out.writeByte(actions);
	}

	/**
	 * A box is x, y, width and height as shorts, then the ARGB colour as an int.
	 */
	void boxes(int[] box) throws IOException {
		for (int i = 0; i < 4; i++) {
			out.writeShort(box[i]);
		}
		out.writeInt(box[4]);
	}

	// An action of frames; each frame is {duration, w, h, argb} or {duration, dx, dy, w, h, argb}.
	Sprites action(int[]... frames) throws IOException {
		// Each action is its frame count, then per frame a duration, a box count that is always 1,
		// and the box.
		out.writeByte(frames.length);
		for (int[] f : frames) {
			out.writeShort(f[0]);
			out.writeByte(1);
			// Bottom-centred means the box sits above the origin. A 14 by 30 frame becomes x -7, y
			// -30, and division truncates, so width 25 gives -12.
			boxes(f.length == 4 ? new int[] { -f[1] / 2, -f[2], f[1], f[2], f[3] } : new int[] { f[1], f[2], f[3], f[4], f[5] });
		}
		return this;
	}

	Sprites still(int w, int h, int argb) throws IOException {
		return action(new int[] { 200, w, h, argb });
	}

	/**
	 * Transparent 1 by 1 placeholders that keep later actions at their indices.
	 */
	Sprites hidden(int count) throws IOException {
		for (int i = 0; i < count; i++) {
			still(1, 1, NONE);
		}
		return this;
	}

	void save(String name) throws IOException {
		MakeResources.write(name, bytes.toByteArray());
	}

	static Sprites of(int actions) throws IOException {
		return new Sprites(new int[0][], actions);
	}

	static void write() throws IOException {
		int orange = 0xFFE08020;
		// The first action moves an 8 by 8 box round the origin, with centres (-8,0), (0,-8),
		// (8,0) and (0,8). The last action ends up at index 97.
		of(98).action(new int[] { 150, -12, -4, 8, 8, orange }, new int[] { 150, -4, -12, 8, 8, orange }, new int[] { 150, 4, -4, 8, 8, orange },
				new int[] { 150, -4, 4, 8, 8, orange }).still(10, 10, 0xFF009900).still(10, 10, 0xFF000000).hidden(94)
				.action(new int[] { 100, 6, 2, 0xFFFFE040 }).save("01.aej");
		Sprites hero = of(52).still(14, 30, 0xFFE0A080).action(new int[] { 150, 14, 30, 0xFFE0A080 }, new int[] { 150, 14, 29, 0xFFD09070 })
				.action(new int[] { 100, 16, 28, 0xFFE0A080 }, new int[] { 100, 16, 27, 0xFFD09070 }).still(14, 26, 0xFFF0B090)
				.still(14, 30, 0xFFC08060).still(14, 30, 0xFFB07050).still(14, 30, 0xFFB07050).still(14, 30, 0xFF606060);
		// hidden(41) fills indices 10 to 50, so the final red still is action 51.
		hero.action(new int[] { 250, 14, 30, 0xFFE04040 }, new int[] { 250, 16, 20, 0xFFE04040 }, new int[] { 250, 20, 12, 0xFFC03030 },
				new int[] { 250, 30, 6, 0xFFA02020 }).still(30, 6, 0xFFA02020).hidden(41).still(14, 30, 0xFFFF4040).save("03.aej");
		enemy(0xFF406030).save("soldier.aej");
		enemy(0xFF305070).save("archer.aej");
		Sprites bombs = of(8);
		for (int i = 0; i < 8; i++) {
			bombs.still(6, 6, 0xFF303030);
		}
		bombs.save("arrow.aej");
		int spark = 0xFFFFE040, fire = 0xFFFF8020;
		of(4).action(new int[] { 100, 8, 8, spark }, new int[] { 100, 12, 12, spark }, new int[] { 100, 6, 6, spark }).hidden(2)
				.action(new int[] { 120, 16, 16, fire }, new int[] { 120, 24, 24, fire }, new int[] { 120, 12, 12, fire }).save("07_1.aej");
		of(3).action(new int[] { 200, -14, -10, 12, 10, 0xFFE02020 }).action(new int[] { 200, -5, -5, 10, 10, 0xFFF0C020 })
				.action(new int[] { 150, -5, -5, 10, 10, 0xFFFFFFFF }, new int[] { 150, -5, -5, 10, 10, 0xFFF0C020 }).save("fr.aej");
		// display.aej has eleven parts and no actions; parts 1 to 9 are transparent 1 by 1 boxes.
		int[][] parts = new int[11][];
		parts[0] = new int[] { -118, -12, 40, 20, 0xFF503820 };
		for (int i = 1; i < 10; i++) {
			parts[i] = new int[] { 0, 0, 1, 1, NONE };
		}
		parts[10] = new int[] { 80, 0, 240, 8, 0xFF202020 };
		new Sprites(parts, 0).save("display.aej");
		items();
	}

	/**
	 * Action 1 ORs 0x404040 into the colour: 0xFF406030 becomes 0xFF406070. Action 2 shrinks
	 * through heights 24, 14 and 6.
	 */
	static Sprites enemy(int argb) throws IOException {
		return of(3).still(22, 31, argb).action(new int[] { 300, 24, 31, argb | 0x404040 })
				.action(new int[] { 200, 22, 24, argb }, new int[] { 200, 22, 14, argb }, new int[] { 200, 22, 6, argb });
	}

	// 08.aej: the third enemy kind in actions 0 to 2, the doors in 36 to 38, and each item type
	// with its used look at type + 100.
	static void items() throws IOException {
		// The three enemy actions take indices 0 to 2 and the loop starts at 3, so each type's
		// action lands at index type. Types without a case get a hidden placeholder.
		Sprites s = of(181);
		s.action(new int[] { 200, 22, 31, 0xFF703080 }).action(new int[] { 300, 24, 31, 0xFFB070C0 })
				.action(new int[] { 200, 22, 24, 0xFF703080 }, new int[] { 200, 22, 14, 0xFF703080 }, new int[] { 200, 22, 6, 0xFF703080 });
		for (int type = 3; type < 181; type++) {
			switch (type) {
			case 7:
				s.still(24, 36, 0xFF2E5E2E);
				break;
			case 9:
				s.still(20, 40, 0xFF101010);
				break;
			case 13:
				s.action(new int[] { 150, 10, 10, 0xFFF0C020 }, new int[] { 150, 8, 10, 0xFFD0A010 });
				break;
			case 14:
				s.still(20, 40, 0xFF9A7A5A);
				break;
			case 15:
				s.still(20, 4, 0xFFC04040);
				break;
			case 115:
				s.still(20, 2, 0xFF40C040);
				break;
			case 18:
				s.action(new int[] { 200, -6, -12, 12, 12, 0xFFFFFFFF });
				break;
			case 118:
				s.action(new int[] { 200, -6, -12, 12, 12, 0xFF40C040 });
				break;
			case 36:
				s.still(20, 60, 0xFF5A3A1A);
				break;
			case 37:
				s.action(new int[] { 150, 20, 45, 0xFF5A3A1A }, new int[] { 150, 20, 30, 0xFF5A3A1A }, new int[] { 150, 20, 15, 0xFF5A3A1A });
				break;
			case 38:
				s.action(new int[] { 200, -10, -60, 20, 4, 0xFF5A3A1A });
				break;
			case 55:
				s.action(new int[] { 200, -20, -8, 40, 8, 0xFF808080 });
				break;
			case 80:
			case 180:
				s.action(new int[] { 200, -8, -16, 16, 16, 0xFF404040 });
				break;
			default:
				s.hidden(1);
			}
		}
		s.save("08.aej");
	}
}

/**
 * Eight levels of 48 by 20 tiles of 20 pixels: ground, walls at both ends, ledges to climb, and
 * every kind of item across them, ending at the exit.
 */
class Levels {
	/**
	 * 48 by 20 tiles of 20 pixels give a map of 960 by 400 pixels.
	 */
	static final int COLS = 48, ROWS = 20;

	static void write() throws IOException {
		for (int level = 0; level < 8; level++) {
			map(level);
			items(level);
		}
	}

	/**
	 * Layer 0 tile value v takes its type from byte v - 1 of the .nfo table. For level 0 the ledge
	 * value 2 at column 8, row 13 reads back as type 9 at (170, 265), and ground value 1 reads as
	 * 1.
	 */
	static void map(int level) throws IOException {
		byte[][] tiles = new byte[2][COLS * ROWS];
		for (int c = 0; c < COLS; c++) {
			// Rows 18 and 19 are ground, so its top is at y 360.
			for (int r = 18; r < ROWS; r++) {
				tiles[0][r * COLS + c] = 1;
			}
			// Layer 1 gets a 1 in row 17 at columns 0, 5, 10 … 45.
			tiles[1][17 * COLS + c] = (byte) (c % 5 == 0 ? 1 : 0);
		}
		// The first and last columns are solid for the full height, closing the map's sides.
		for (int r = 0; r < ROWS; r++) {
			tiles[0][r * COLS] = 1;
			tiles[0][r * COLS + COLS - 1] = 1;
		}
		// A wall three tiles high with a ledge in front of it to climb, and ledges above the way.
		for (int r = 15; r < 18; r++) {
			tiles[0][r * COLS + 24] = 3;
		}
		tiles[0][15 * COLS + 23] = 2;
		// The high ledge row is 13, 12 or 11, repeating every three levels.
		int high = 13 - level % 3;
		for (int c = 8; c < 12; c++) {
			tiles[0][high * COLS + c] = 2;
		}
		for (int c = 14; c < 17; c++) {
			tiles[0][16 * COLS + c] = 2;
		}
		for (int c = 30; c < 34; c++) {
			tiles[0][14 * COLS + c] = 2;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(COLS);
		out.writeShort(ROWS);
		// After columns and rows come tile width and height, then the tileset index (0 for levels
		// 0 to 3, 2 for 4 to 7), a constant 1, and the ints 40 and 360.
		out.writeByte(20);
		out.writeByte(20);
		out.writeByte(level < 4 ? 0 : 2);
		out.writeByte(1);
		out.writeInt(40);
		out.writeInt(360);
		// Each layer's tiles are followed by an equal-sized block of zeros.
		for (int layer = 0; layer < 2; layer++) {
			out.write(tiles[layer]);
			out.write(new byte[COLS * ROWS]);
		}
		MakeResources.write("level" + level + ".map", bytes.toByteArray());
	}

	/**
	 * Shared stream that items sets before calling item, so item works only within items.
	 */
	static DataOutputStream out;

	/**
	 * Each record is a type byte, x and y ints, then width, height and value bytes; the value -1
	 * is stored as 0xFF.
	 */
	static void item(int type, int x, int y, int w, int h, int value) throws IOException {
		out.writeByte(type);
		out.writeInt(x);
		out.writeInt(y);
		out.writeByte(w);
		out.writeByte(h);
		out.writeByte(value);
	}

	static void items(int level) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		out = new DataOutputStream(bytes);
		// Item count: the seventeen item calls below.
		out.writeShort(17);
		item(16, 620, 360, 20, 60, 0);          // 0 door, opened by the switch
		item(16, 860, 360, 20, 60, 0);          // 1 door, opened by the target
		item(13, 120, 340, 10, 10, 0);          // coins
		item(13, 200, 340, 10, 10, 0);
		// Ten pixels above the high ledge's top: for level 0, 20 × 13 - 10 = 250.
		item(13, 200, 20 * (13 - level % 3) - 10, 10, 10, 0);
		item(7, 160, 360, 24, 36, 0);           // hiding place
		item(43, 420, 360, 22, 31, level % 3);  // enemy
		item(15, 300, 360, 20, 4, 0);           // switch of door 0
		item(18, 560, 340, 12, 12, 1);          // target of door 1
		item(14, 700, 360, 20, 40, 3);          // breakable
		item(2, 760, 360, 40, 40, 0);           // hurting line
		item(19, 800, 360, 20, 60, -1);         // alarm zone
		item(0, 900, 360, 20, 40, 0);           // spawner
		item(55, 660, 300, 40, 8, 0);           // lift
		item(80, 460, 240, 16, 16, 0);          // hanging weight
		item(9, 920, 360, 20, 40, 0);           // exit
		item(13, 640, 340, 10, 10, 0);
		MakeResources.write("level" + level + ".map.items", bytes.toByteArray());
	}
}
