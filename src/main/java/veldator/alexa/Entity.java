package veldator.alexa;

/**
 * A sprite that moves and draws itself: screen anchors in whole pixels and the previous y.
 */
public abstract class Entity extends BaseSprite {
	protected int prevY;

	public final int getScreenX() {
		return getX();
	}

	public final int getScreenY() {
		return getY();
	}

	public final int getDrawX() {
		return getLeft();
	}

	public final int getDrawY() {
		return getTop();
	}
}
