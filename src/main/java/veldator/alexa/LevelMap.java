package veldator.alexa;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import com.veldator.j2me.util.ResourceLoader;

/**
 * A level's two tile layers, each cell a tile number (0 empty) and a flags byte. levelN.map holds:
 * short columns, short rows, byte tile width, byte tile height, the tileset id of each layer as a
 * byte, the hero's start point as two ints, then for each layer its tiles and its flags, a byte a
 * cell, row by row. levelN.map.items holds a short count and the item records.
 */
public final class LevelMap {
	private int columns, rows;
	private byte tileWidth, tileHeight;
	private final byte[] tilesetIds = new byte[2];
	private final byte[][] tiles = new byte[2][];
	public final byte[][] tileFlags = new byte[2][];

	public static LevelMap load(String name) {
		LevelMap map = new LevelMap();
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceLoader.getInstance().loadBytes(name)));
			map.columns = in.readShort();
			map.rows = in.readShort();
			map.tileWidth = in.readByte();
			map.tileHeight = in.readByte();
			in.readFully(map.tilesetIds);
			GameScreen2.startX = in.readInt();
			GameScreen2.startY = in.readInt();
			for (int layer = 0; layer < 2; layer++) {
				map.tiles[layer] = new byte[map.columns * map.rows];
				map.tileFlags[layer] = new byte[map.columns * map.rows];
				in.readFully(map.tiles[layer]);
				in.readFully(map.tileFlags[layer]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}

	/** Reads each record into the class of its type; every record starts with its type byte. */
	public static MapItem[] loadItems(String name) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceLoader.getInstance().loadBytes(name)));
			MapItem[] items = new MapItem[in.readShort()];
			for (int i = 0; i < items.length; i++) {
				in.mark(1);
				byte type = in.readByte();
				in.reset();
				switch (type) {
				case 14:
					items[i] = new BreakableItem(in);
					break;
				case 15:
					items[i] = new SwitchItem(in);
					break;
				case 16:
					items[i] = new AnimSprite(in);
					break;
				case 18:
					items[i] = new TargetItem(in);
					break;
				case 19:
					items[i] = new ToggleItem(in);
					break;
				default:
					items[i] = new MapItem(in);
					break;
				}
			}
			return items;
		} catch (Exception e) {
			e.printStackTrace();
			return new MapItem[0];
		}
	}

	/** The tile number of a cell's byte: its low seven bits. */
	public static byte toTileIndex(byte value) {
		return (byte) (value & 0x7F);
	}

	public byte getTile(int layer, int index) {
		return tiles[layer][index];
	}

	public int getColumns() {
		return columns;
	}

	public int getRows() {
		return rows;
	}

	public byte getTileWidth() {
		return tileWidth;
	}

	public byte getTileHeight() {
		return tileHeight;
	}

	public byte getTilesetId(int layer) {
		return tilesetIds[layer];
	}
}
