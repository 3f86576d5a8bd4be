/*
 * Each instance holds one projectile's motion and drawing; the init method decides which motion
 * runs. update dispatches on type each tick, and paint picks a sprite frame for arrows and bombs
 * or a small black rectangle for drops.
 */
package veldator.alexa;

import javax.microedition.lcdui.Graphics;

/**
 * Projectile with three motions chosen by type: straight steps, a rise and fall, and a gravity
 * arc.
 */
public final class Projectile extends Entity {
	final static byte TYPE_DROP = 11;
	final static byte TYPE_ARROW = 10;
	final static byte TYPE_BOMB = 82;
	final static byte OWNER_HERO = 0;
	private byte owner;
	private int targetX, targetY;
	private int velX, velY;
	private byte type;
	private int peak, vSpeed;
	private int startY;
	private long startTime;
	private boolean rising;

	public final void reverse() {
		this.velX *= -1;
		this.velY *= -1;
	}

	public final void initShot(int worldX, int worldY, int vx, int vy, byte owner) {
		// The launch point is kept shifted left 10 bits for stepLinear's exact match.
		this.targetX = worldX << 10;
		this.targetY = worldY << 10;
		setX(worldX);
		setY(worldY);
		this.velX = vx;
		this.velY = vy;
		this.owner = owner;
		this.type = TYPE_ARROW;
		this.active = true;
	}

	public final void initBomb(int worldX, int worldY, int vx, int vy, byte owner, int unused) {
		this.targetX = worldX << 10;
		this.targetY = worldY << 10;
		setX(worldX);
		setY(worldY);
		this.velX = vx;
		this.velY = vy;
		this.owner = owner;
		this.type = TYPE_BOMB;
		this.active = true;
	}

	public final void initDrop(int fromX, int fromY, int vx, int vy) {
		setX(fromX);
		setY(fromY);
		this.velX = vx;
		this.velY = vy;
		this.owner = OWNER_HERO;
		this.type = TYPE_DROP;
		initFall();
		this.active = true;
	}

	public final byte getOwner() {
		return this.owner;
	}

	public final byte getFacing() {
		// 1 when moving left, 0 otherwise.
		return this.velX < 0 ? (byte) 1 : (byte) 0;
	}

	public final int getFrameCount() {
		switch (this.type) {
		case TYPE_ARROW: {
			return 3;
		}
		case TYPE_DROP: {
			return 3;
		}
		case TYPE_BOMB: {
			return 3;
		}
		default: {
			return 3;
		}
		}
	}

	public final byte getType() {
		return this.type;
	}

	/**
	 * Drops get radius 5; every other type gets 2.
	 */
	public final int getHitRadius() {
		switch (this.type) {
		case TYPE_ARROW: {
			return 2;
		}
		case TYPE_DROP: {
			return 5;
		}
		case TYPE_BOMB: {
			return 2;
		}
		default: {
			return 2;
		}
		}
	}

	public final void update(long timeDelta) {
		switch (this.type) {
		case TYPE_ARROW: {
			stepLinear();
			break;
		}
		case TYPE_DROP: {
			stepFall(timeDelta);
			break;
		}
		case TYPE_BOMB: {
			stepArc();
			break;
		}
		}
	}

	private final void stepLinear() {
		this.posX = this.posX + this.velX;
		this.posY = this.posY + this.velY;
		// The match must be exact, such as when reverse() brings the shot back onto its launch
		// point. A hero's shot also flags the model.
		if (this.posX == this.targetX && this.posY == this.targetY) {
			setActive(false);
			if (this.owner == OWNER_HERO) {
				GameScreen2.model.targetReached = true;
			}
		}
	}

	private final void initFall() {
		// vSpeed starts at peak, so the first offset is 0.
		this.peak = 20480;
		this.vSpeed = this.peak;
		this.startY = this.posY;
		this.rising = true;
		this.startTime = GameScreen2.getElapsedMillis();
	}

	/**
	 * The offset is taken before vSpeed changes, so the position lags one tick. While rising,
	 * vSpeed drops by elapsed squared plus 1000 per tick, moving the offset below startY. Once
	 * vSpeed turns negative the timer restarts and it grows by elapsed * 9, bringing the drop back
	 * past startY.
	 */
	private final void stepFall(long currentTime) {
		long elapsed = currentTime - this.startTime;
		int fallOffset;
		if (this.rising) {
			fallOffset = this.vSpeed - this.peak;
			this.vSpeed = (int) (this.vSpeed - (elapsed * elapsed + 1000L));
			if (this.vSpeed < 0) {
				this.rising = false;
				this.startTime = currentTime;
			}
		} else {
			fallOffset = this.vSpeed - this.peak;
			this.vSpeed = (int) (this.vSpeed + elapsed * 9L);
		}
		this.prevY = this.posY;
		this.posY = this.startY + fallOffset;
		this.posX = this.posX + this.velX;
	}

	private final void stepArc() {
		this.posY = this.posY + this.velY;
		this.posX = this.posX + this.velX;
		// Adds 256 to velY each tick as gravity.
		this.velY = this.velY + 256;
	}

	public final void paint(Graphics g, long time, int worldOffsetX, int worldOffsetY) {
		// Clips drawing to the playfield strip.
		g.setClip(0, GameScreen2.viewTop, 240, GameScreen2.viewHeight);
		switch (this.type) {
		case TYPE_ARROW: {
			GameScreen.titleSprite.draw(g, 97, time, this.getScreenX() - worldOffsetX, this.getScreenY() - worldOffsetY, true);
			return;
		}
		case TYPE_DROP: {
			g.setColor(0);
			g.fillRect(this.getDrawX() - worldOffsetX, this.getDrawY() - worldOffsetY, 3, 5);
			break;
		}
		case TYPE_BOMB: {
			int frame = 0;
			// Integer ratios pick the frame. For example, velX 512 with velY 256 gives 256/512 =
			// 0, so frame 1 (flatter). velX 256 with velY 768 gives frame 2 (steeper). Equal
			// magnitudes give frame 3, and a rising shot gives frame 0.
			if (this.velY < 0) {
				frame = 0;
			} else if (this.velY != 0) {
				if (Math.abs(this.velX / this.velY) * 3 < 1) {
					frame = 2;
				} else if (Math.abs(this.velY / this.velX) * 5 < 1) {
					frame = 1;
				} else {
					frame = 3;
				}
			}
			// Rightward shots use frames 4 to 7.
			if (this.velX > 0) {
				frame += 4;
			}
			GameScreen.arrowSprite.draw(g, frame, time, this.getScreenX() - worldOffsetX, this.getScreenY() - worldOffsetY, true);
			return;
		}
		}
	}
}
