package veldator.alexa;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A thing placed in a level. A record of levelN.map.items is: byte type, int x, int y (the bottom
 * centre), byte width, byte height, byte value. The value is the linked item's index for switches
 * (15), targets (18) and alarm zones (19), -1 linking the alarm; hit points for breakables (14);
 * the enemy kind for enemies (43); 1 for an upright hurting line (2). Types: 0 spawner, 2 hurting
 * line, 7 hiding place, 9 exit, 13 coin, 14 breakable, 15 switch, 16 door (AnimSprite), 18
 * target, 19 alarm zone, 43 enemy, 55 lift, 80 hanging weight. Items draw with the actions of
 * 08.aej numbered as their type, and type + 100 once used; enemies with soldier.aej (kind 0),
 * archer.aej (kind 1) and 08.aej (kind 2).
 */
public class MapItem extends Entity {
	static final byte STATUS_DYING = 1;
	static final byte STATUS_HEAVY = 14;
	protected byte type;
	protected byte status;
	protected byte value;
	protected byte kind;
	protected byte dir;
	protected int hitPoints;
	protected int delay;
	protected int speed;
	protected long startTime;
	protected long animStart;
	public byte hitPhase;
	public boolean collidable = true;

	public MapItem() {
	}

	public MapItem(DataInputStream stream) {
		try {
			type = stream.readByte();
			setX(stream.readInt());
			setY(stream.readInt());
			setWidth(stream.readByte());
			setHeight(stream.readByte());
			value = stream.readByte();
		} catch (Exception e) {
			e.printStackTrace();
		}
		active = true;
		switch (type) {
		case 0:
			status = 10;
			break;
		case 14:
			hitPoints = value;
			break;
		case 43:
			init(type, value, (byte) height, (byte) 0, 10, 2500, getX(), getY(), (byte) width);
			speed = 1;
			break;
		case 55:
			speed = 1;
			break;
		}
	}

	/** Makes the item an enemy of the kind that fires every delay ms. */
	public final void init(byte type, byte kind, byte height, byte dir, int hitPoints, int delay, int x, int y, byte width) {
		this.type = type;
		this.kind = kind;
		this.dir = dir;
		this.hitPoints = hitPoints;
		this.delay = delay;
		this.status = kind == 2 ? STATUS_HEAVY : 0;
		setWidth(width);
		setHeight(height);
		setX(x);
		setY(y);
	}

	public final void setEnabled(byte enabled) {
		active = enabled != 0;
	}

	/** Places the item; speed is how many pixels a step it walks, 0 to stand. */
	public final void moveTo(int x, int y, int speed) {
		setX(x);
		setY(y);
		this.speed = speed;
	}

	public final void setStartTime(long time) {
		startTime = time;
	}

	/** Starts a hurting line's cycle: on for 2 s, then off for 1 s. */
	public final void initTime(long time) {
		setStartTime(time);
	}

	public final byte getType() {
		return type;
	}

	public final byte getStatus() {
		return status;
	}

	public final void setStatus(byte status) {
		this.status = status;
		startTime = GameScreen2.getElapsedMillis();
	}

	public final int getHitPoints() {
		return hitPoints;
	}

	/** Enemies die at 0 and count as a kill; a coin is taken; a hanging weight falls. */
	public final void changeHealth(byte amount) {
		hitPoints += amount;
		if (hitPoints > 0) {
			return;
		}
		switch (type) {
		case 43:
			if (status != STATUS_DYING) {
				status = STATUS_DYING;
				animStart = GameScreen2.getElapsedMillis();
				GameScreen2.kills++;
			}
			break;
		case 13:
			active = false;
			GameScreen2.coins++;
			GameScreen2.coinFlash = true;
			GameScreen2.coinFlashTime = GameScreen2.getElapsedMillis();
			break;
		case 80:
			hitPhase = 2;
			collidable = false;
			break;
		}
	}

	public final boolean isHittable() {
		switch (type) {
		case 14:
		case 18:
		case 80:
			return collidable && status == 0;
		case 43:
			return status != STATUS_DYING;
		}
		return false;
	}

	public final boolean isDamageable() {
		return type == 43 && status != STATUS_DYING;
	}

	public final boolean isInteractable() {
		switch (type) {
		case 9:
		case 13:
		case 15:
		case 19:
		case 55:
			return true;
		case 14:
		case 18:
		case 80:
			return collidable && status == 0;
		}
		return false;
	}

	public final boolean isRideable() {
		return type == 55;
	}

	/** A living enemy near the hero strikes in front of it; a falling weight hits under it. */
	public final boolean hasAttackBox() {
		if (type == 43) {
			return status != STATUS_DYING && Math.abs(GameScreen2.hero.getX() - getX()) < 30;
		}
		return type == 80 && hitPhase == 2;
	}

	public final int getAttackX() {
		return type == 80 ? getLeft() : dir == 1 ? getLeft() - 10 : getRight();
	}

	public final int getAttackY() {
		return type == 80 ? getBottom() - 4 : getTop() + 8;
	}

	public final int getAttackWidth() {
		return type == 80 ? width : 10;
	}

	public final int getAttackHeight() {
		return type == 80 ? 4 : 10;
	}

	/** The hurting line's x1, y1, x2, y2: across the middle of its box, or upright with value 1. */
	public final int getLinePoint(int index) {
		if (value == 1) {
			return index == 0 || index == 2 ? getX() : index == 1 ? getTop() : getBottom();
		}
		return index == 0 ? getLeft() : index == 2 ? getRight() : getY() - (height >> 1);
	}

	public final boolean isDangerous() {
		return (GameScreen2.getElapsedMillis() - startTime) % 3000L < 2000L;
	}

	/** False for the doors and breakables drawn over the hero. */
	public final boolean isFrontLayer() {
		return type != 16 && type != 14;
	}

	/** Opens the linked door, or raises the alarm when the link is -1. */
	protected final void startLinked() {
		if (value < 0) {
			GameScreen2.startPulse();
		} else if (GameScreen.mapItems[value] instanceof AnimSprite && ((AnimSprite) GameScreen.mapItems[value]).isIdle()) {
			((AnimSprite) GameScreen.mapItems[value]).startPhase();
		}
	}

	public void update(long time) {
		switch (type) {
		case 0:
			if (status == 11 && time - startTime > 1500L) {
				status = 10;
			}
			break;
		case 43:
			updateEnemy(time);
			break;
		case 55:
			// A lift goes up and down four tiles.
			if (GameScreen2.isBlockedTile(getX(), getTop() - 1) || GameScreen2.isBlockedTile(getX(), getBottom() + 1)
					|| (time - startTime) > 1600L) {
				speed = -speed;
				startTime = time;
			}
			posY += speed << 10;
			break;
		case 80:
			if (hitPhase == 2) {
				if (GameScreen2.isBlockedTile(getX(), getBottom() + 4)) {
					hitPhase = 3;
				} else {
					posY += 4 << 10;
				}
			}
			break;
		}
	}

	private void updateEnemy(long time) {
		if (status == STATUS_DYING) {
			if (time - animStart > 600L) {
				active = false;
			}
			return;
		}
		Hero hero = GameScreen2.hero;
		dir = (byte) (hero.getX() < getX() ? 1 : 0);
		int step = dir == 1 ? -speed : speed;
		if (speed != 0 && Math.abs(hero.getX() - getX()) > 60 && GameScreen2.isBlockedTile(getX() + step * 8, getBottom() + 2)
				&& !GameScreen2.isBlockedTile(getX() + step * 8, getY() - 4)) {
			posX += step << 10;
		}
		if (time - startTime < delay) {
			return;
		}
		startTime = time;
		int shotY = getY() - (height >> 1);
		if (!GameScreen2.canShootAt(getX(), shotY, 160, dir == 1 ? 180 : 0)) {
			return;
		}
		int velocity = dir == 1 ? -1 : 1;
		animStart = time;
		if (kind == 2) {
			GameScreen.gameWorld.spawnBomb(getX(), getTop(), velocity * 3 << 10, -5 << 10, (byte) 1, 0);
		} else {
			GameScreen.gameWorld.spawnShot(getX() + velocity * (width >> 1), shotY, velocity * 5 << 10, 0, (byte) 1);
		}
	}

	public void paint(Graphics g, long time, int offsetX, int offsetY) {
		int x = getScreenX() - offsetX;
		int y = getScreenY() - offsetY;
		switch (type) {
		case 0:
			return;
		case 43:
			BitmapFont2 sprite = kind == 0 ? GameScreen.soldierSprite : kind == 1 ? GameScreen.archerSprite : GameScreen.bossSprite;
			int action = status == STATUS_DYING ? 2 : time - animStart < 300L ? 1 : 0;
			sprite.draw(g, action, time - animStart, x, y, dir, action != 2);
			return;
		case 2:
			if (isDangerous()) {
				g.setColor(0xFF0000);
				g.drawLine(getLinePoint(0) - offsetX, getLinePoint(1) - offsetY, getLinePoint(2) - offsetX, getLinePoint(3) - offsetY);
			}
			return;
		}
		boolean used = status != 0 && status != 10 || hitPhase != 0;
		GameScreen.bossSprite.draw(g, used ? type + 100 : type, time - startTime, x, y, (byte) 0, true);
	}
}
