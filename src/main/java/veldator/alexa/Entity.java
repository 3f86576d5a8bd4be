package veldator.alexa;

/**
 * A sprite that moves and draws itself: screen anchors in whole pixels and the previous y.
 */
public abstract class Entity extends BaseSprite {
	protected int prevY;

	public final int getScreenX() {
		return posX >> 10;
	}

	public final int getScreenY() {
		return posY >> 10;
	}

	public final int getDrawX() {
		return getLeft();
	}

	public final int getDrawY() {
		return getTop();
	}
}
