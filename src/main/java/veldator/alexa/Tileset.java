package veldator.alexa;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import com.veldator.j2me.util.ResourceLoader;

/**
 * A tileset image cut into tiles, numbered row by row from 0, and the type of each tile, read from
 * graphicSetN.nfo, a byte a tile.
 */
public final class Tileset {
	private static final int[] TRANSFORMS = { Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180 };
	private final Image image;
	private final int tileWidth, tileHeight, columns;
	private byte[] types = new byte[0];

	public Tileset(String png, int tileWidth, int tileHeight) {
		this.image = ResourceLoader.getInstance().loadImage(png);
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		this.columns = image.getWidth() / tileWidth;
	}

	public static void loadInfo(String nfo, Tileset tileset) {
		tileset.types = ResourceLoader.getInstance().loadBytes(nfo);
	}

	public byte getTileType(int index) {
		return index < types.length ? types[index] : 0;
	}

	/** flags bit 0 mirrors the tile left to right and bit 1 top to bottom. */
	public void drawTile(Graphics g, int x, int y, int index, byte flags) {
		g.drawRegion(image, index % columns * tileWidth, index / columns * tileHeight, tileWidth, tileHeight, TRANSFORMS[flags & 3], x, y,
				Graphics.TOP | Graphics.LEFT);
	}
}
