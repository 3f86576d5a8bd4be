package veldator.alexa;

import javax.microedition.lcdui.Graphics;

/**
 * A box in the world. The position is the bottom centre in 1/1024 pixels; next links the sprites
 * a SpritePool has handed out.
 */
public abstract class BaseSprite {
	protected int posX, posY;
	protected int width, height;
	protected boolean active;
	BaseSprite next;
	SpritePool pool;

	public final int getX() {
		return posX >> 10;
	}

	public final int getY() {
		return posY >> 10;
	}

	public final void setX(int x) {
		posX = x << 10;
	}

	public final void setY(int y) {
		posY = y << 10;
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	public final void setWidth(int width) {
		this.width = width;
	}

	public final void setHeight(int height) {
		this.height = height;
	}

	public final int getLeft() {
		return getX() - (width >> 1);
	}

	public final int getRight() {
		return getLeft() + width;
	}

	public final int getTop() {
		return getY() - height;
	}

	public final int getBottom() {
		return getY();
	}

	public final boolean isActive() {
		return active;
	}

	public final void setActive(boolean active) {
		this.active = active;
	}

	public final BaseSprite getNext() {
		return next;
	}

	/** Deactivates the sprite and gives it back to its pool. */
	public final void remove() {
		active = false;
		if (pool != null) {
			pool.release(this);
		}
	}

	public abstract void paint(Graphics g, long time, int offsetX, int offsetY);
}
