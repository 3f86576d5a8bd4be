/*
 * Drives the hero from the key calls GameScreen2 makes: hold calls set a direction or act on each
 * call, press calls mostly switch states or weapon, and update applies walking, gravity, landing
 * and pickups. Position and vertical speed are fixed point with 10 fraction bits, and collision
 * asks GameScreen2's tile queries one pixel at a time. A state byte and its start time drive both
 * the logic and the animation that paint draws, from heroAltSprite when set, else heroSprite.
 * Weapons and ammo live in GameScreen2.model, and shots are spawned in GameScreen.gameWorld.
 */
package veldator.alexa;

import javax.microedition.lcdui.Graphics;

/**
 * The hero, 14 by 30 pixels, moved by the keys GameScreen2 hands on. States: 0 standing, 2
 * walking, 3 running (after walking 600 ms), 35 sprinting (a side tapped twice), 24 jumping, 33
 * falling, 34 hanging under a ledge (tile type 9 on layer 0, or 5 and 7 on layer 1), 31 climbing,
 * 19 hidden, 39 caught, 40 dying, 41 dead, 42 standing at the level start, where the camera
 * centres it. Health is out of 50.
 */
public final class Hero extends Entity {
	public static final int MAX_HEALTH = 50;
	private static final int GRAVITY = 600;
	/**
	 * This is 8 pixels per update upward. fall adds GRAVITY before moving, so after 14 updates
	 * velY is -8192 + 8400 = 208, and the jump turns into a fall.
	 */
	private static final int JUMP_SPEED = -8 << 10;
	public boolean canShoot = true;
	public final int[] aimPoint = new int[2];
	private byte state;
	private long stateStart;
	private byte facing;
	private int health;
	private int weapon;
	private int velY;
	private int aimAngle;
	private int moveDir;
	private long lastRelease;
	private boolean firing;
	private int forcedAction = -1;
	private int climbX, climbY;
	/**
	 * A one-element out-parameter: findGroundBelow writes the y that the hero's bottom is then set
	 * to.
	 */
	private final int[] ledge = new int[1];

	public Hero() {
		setWidth(14);
		setHeight(30);
		reset();
	}

	public void reset() {
		health = MAX_HEALTH;
		weapon = 0;
		facing = 0;
		velY = 0;
		canShoot = true;
		firing = false;
		forcedAction = -1;
		// State 42 counts as standing, so the hero waits at the level start until the first move
		// switches it to walking.
		state = 42;
		stateStart = 0;
		active = true;
	}

	public void setPosition(int x, int y) {
		setX(x);
		setY(y);
	}

	public byte getState() {
		return state;
	}

	public void setState(byte state, long time) {
		this.state = state;
		this.stateStart = time;
	}

	public long getStateStartTime() {
		return stateStart;
	}

	public byte getFacing() {
		return facing;
	}

	public int getHealth() {
		return health;
	}

	public void addHealth(int amount) {
		if (!isDead()) {
			// Health is clamped to 0..50, and a dead hero gains nothing. Once health reaches 0,
			// the next update calls die.
			health = Math.max(0, Math.min(MAX_HEALTH, health + amount));
		}
	}

	public boolean isDead() {
		return health <= 0;
	}

	public void die(long time) {
		// Only the first call starts dying, so the 1000 ms timer in update is not restarted.
		if (state != 40 && state != 41) {
			health = 0;
			setState((byte) 40, time);
		}
	}

	/** 1 while the hero can't be seen: hidden, dying or dead. */
	public byte getMode() {
		return (byte) (state == 19 || state == 40 || state == 41 ? 1 : 0);
	}

	public int getWeapon() {
		return weapon;
	}

	/** Weapon 3 aims while fire is held. */
	public boolean isAiming() {
		return weapon == 3 && firing && onGround();
	}

	public int getAimOffsetX() {
		return facing == 1 ? -8 : 8;
	}

	public int getAimOffsetY() {
		return -20;
	}

	public void playAnimation(byte layer, int action, boolean loop) {
		// layer and loop are ignored, and the action is shown only in state 39.
		forcedAction = action;
	}

	private boolean onGround() {
		return state == 0 || state == 2 || state == 3 || state == 35 || state == 42;
	}

	private boolean busy() {
		return state == 19 || state == 31 || state == 34 || state == 39 || state == 40 || state == 41;
	}

	public void holdLeft(long time) {
		moveDir = -1;
	}

	public void holdRight(long time) {
		moveDir = 1;
	}

	/** Up climbs onto an item or grabs a ledge above, or else jumps. */
	public void holdUp(long time) {
		if (isAiming()) {
			// holdFire starts the angle at 180 facing left and 0 facing right. Up and down then
			// move it 3 per call and keep it within 60 of that start: 120..240 facing left,
			// -60..60 facing right.
			aimAngle = facing == 1 ? Math.min(aimAngle + 3, 240) : Math.max(aimAngle - 3, -60);
			return;
		}
		if (!onGround()) {
			return;
		}
		if (GameScreen2.findHitTarget()) {
			climbX = GameScreen2.scrollTargetX;
			climbY = GameScreen2.scrollTargetY;
			setState((byte) 31, time);
		} else if (GameScreen2.findGroundBelow(getX(), getTop(), ledge)) {
			// The hero hangs under the ledge's cell and climbs onto its top.
			int tileHeight = GameScreen.levelMap.getTileHeight();
			climbX = getX();
			// With 16-pixel tiles and ledge[0] 100, climbY is 92 / 16 * 16 - 16 = 64, the top of
			// the row above the one holding y 92.
			climbY = (ledge[0] - 8) / tileHeight * tileHeight - tileHeight;
			// The hero hangs here until pressUp climbs to climbX, climbY or pressDown drops it.
			setY(ledge[0]);
			setState((byte) 34, time);
		} else {
			velY = JUMP_SPEED;
			setState((byte) 24, time);
		}
	}

	/** Down hides at a hiding place, drops through a ledge or steps off an edge. */
	public void holdDown(long time) {
		if (isAiming()) {
			aimAngle = facing == 1 ? Math.max(aimAngle - 3, 120) : Math.min(aimAngle + 3, 60);
			return;
		}
		if (!onGround()) {
			return;
		}
		if (GameScreen2.nearTarget || GameScreen2.findFacingTarget()) {
			setState((byte) 19, time);
		} else if (GameScreen2.isTileValue(getX(), getBottom() + 1, 0, (byte) 9)) {
			posY += 2 << 10;
			velY = 0;
			setState((byte) 33, time);
		} else if (!GameScreen2.adjustFallTarget() && GameScreen2.scrollTargetY != 0) {
			setX(GameScreen2.scrollTargetX);
			velY = 0;
			setState((byte) 33, time);
		}
	}

	public void holdFire(long time) {
		// On the first call of a hold, weapon 3 starts aiming straight ahead.
		if (!firing && weapon == 3) {
			aimAngle = facing == 1 ? 180 : 0;
		}
		firing = true;
		// The other weapons try to shoot on every call, and canShoot limits weapons 2 and 4 to one
		// shot per hold.
		if (weapon != 3) {
			shoot();
		}
	}

	/** Changes to the next weapon owned. */
	public void pressSpecial(long time) {
		SaveData weapons = GameScreen2.model;
		do {
			weapon = (weapon + 1) % SaveData.SLOTS;
		} while (!weapons.owned[weapon]);
	}

	public void pressUp(long time) {
		if (state == 19) {
			setState((byte) 0, time);
		} else if (state == 34) {
			setState((byte) 31, time);
		}
	}

	public void pressDown(long time) {
		if (state == 34) {
			velY = 0;
			setState((byte) 33, time);
		}
	}

	public void pressLeft(long time) {
		pressSide(time);
	}

	public void pressRight(long time) {
		pressSide(time);
	}

	// A side released and pressed again within 250 ms sprints.
	private void pressSide(long time) {
		lastRelease = time;
		if (state == 19) {
			setState((byte) 0, time);
		}
	}

	public void pressFire(long time) {
		// Weapon 3 fires only here, when firing ends, at the aimed angle. This call also re-arms
		// canShoot for the next hold.
		if (weapon == 3 && firing) {
			shoot();
		}
		firing = false;
		canShoot = true;
	}

	private void shoot() {
		// Standing, walking and airborne states can shoot; hanging, climbing, hidden, caught and
		// dying states cannot.
		if (!canShoot || !onGround() && state != 24 && state != 33) {
			return;
		}
		SaveData weapons = GameScreen2.model;
		if (weapon != 0 && weapons.ammo[weapon] <= 0) {
			return;
		}
		int side = facing == 1 ? -1 : 1;
		int x = getX() + getAimOffsetX();
		int y = getY() + getAimOffsetY();
		switch (weapon) {
		case 0:
		case 1:
			// side * 8 is shifted as a whole, so weapon 0 facing left gives -8 << 10 = -8192.
			GameScreen.gameWorld.spawnShot(x, y, side * (weapon == 0 ? 8 : 12) << 10, 0, (byte) 0);
			break;
		case 2:
			GameScreen.gameWorld.spawnBomb(x, y, side * 4 << 10, -4 << 10, (byte) 0, 0);
			canShoot = false;
			break;
		case 3:
			GameScreen2.castRay(x, y, 200, aimAngle, aimPoint);
			GameScreen.gameWorld.spawnShot(x, y, GameScreen2.cosOf(aimAngle) * 10, GameScreen2.sinOf(aimAngle) * 10, (byte) 0);
			break;
		case 4:
			GameScreen.gameWorld.spawnDrop(x, y, side * 3 << 10, 0);
			canShoot = false;
			break;
		}
		// Ammo is taken only when canShoot was cleared above, which happens for weapons 2 and 4.
		if (weapon != 0 && !canShoot) {
			weapons.ammo[weapon]--;
		}
	}

	public void update(long time) {
		int dir = moveDir;
		// moveDir is used up here, so a direction counts only if holdLeft or holdRight ran since
		// the last update.
		moveDir = 0;
		if (state == 40) {
			if (time - stateStart > 1000L) {
				setState((byte) 41, time);
			}
			return;
		}
		if (isDead()) {
			die(time);
			return;
		}
		// While caught, nothing moves until setState changes the state.
		if (state == 39) {
			return;
		}
		if (isAiming()) {
			GameScreen2.castRay(getX() + getAimOffsetX(), getY() + getAimOffsetY(), 200, aimAngle, aimPoint);
			dir = 0;
		}
		switch (state) {
		case 31:
			// Climbing takes 300 ms.
			if (time - stateStart > 300L) {
				setPosition(climbX, climbY);
				setState((byte) 0, time);
			}
			return;
		case 34:
		case 19:
			return;
		}
		if (dir != 0) {
			facing = (byte) (dir < 0 ? 1 : 0);
			if (onGround()) {
				if (state != 2 && state != 3 && state != 35) {
					// A move started within 250 ms of the last pressSide call sprints; otherwise
					// the hero walks, and after 600 ms of walking it runs.
					setState(time - lastRelease < 250L ? (byte) 35 : (byte) 2, time);
				} else if (state == 2 && time - stateStart > 600L) {
					setState((byte) 3, time);
				}
			}
			// Pixels moved this update: 4 sprinting, 3 running, 2 walking or in the air.
			int speed = state == 35 ? 4 : state == 3 ? 3 : 2;
			moveSideways(dir * speed);
		} else if (state == 2 || state == 3 || state == 35) {
			setState((byte) 0, time);
		}
		fall(time);
		MapItem under = GameScreen2.findInteractable(getLeft(), getBottom() - 2, width, 4);
		// A type-9 item that is stepped on fires once: it is deactivated and sets actionFlags[0].
		if (under != null && under.getType() == 9 && under.isActive()) {
			under.setActive(false);
			GameScreen2.actionFlags[0] = true;
		}
		MapItem coin = GameScreen2.findCollectable();
		if (coin != null) {
			coin.changeHealth((byte) -coin.getHitPoints());
		}
	}

	// Pixel by pixel, up to a wall or the map's edge.
	private void moveSideways(int dx) {
		int step = dx < 0 ? -1 : 1;
		for (int i = 0; i != dx; i += step) {
			int edge = dx < 0 ? getLeft() - 1 : getRight();
			// For a 30-pixel hero, the samples are top+1, +8, +15, +22 and +29, and the check
			// below tests bottom-1 again.
			for (int y = getTop() + 1; y < getBottom(); y += 7) {
				if (GameScreen2.isBlockedTile(edge, y)) {
					return;
				}
			}
			if (GameScreen2.isBlockedTile(edge, getBottom() - 1) || edge < 0
					|| edge >= GameScreen.levelMap.getColumns() * GameScreen.levelMap.getTileWidth()) {
				return;
			}
			posX += step << 10;
		}
	}

	private boolean standsAt(int y) {
		return GameScreen2.isBlockedTile(getLeft() + 1, y) || GameScreen2.isBlockedTile(getRight() - 1, y)
				|| GameScreen2.isTileValue(getX(), y, 0, (byte) 9) && getBottom() <= y - y % GameScreen.levelMap.getTileHeight();
	}

	// Gravity, landing on floors, ledges and lifts, and bumping the head on ceilings.
	private void fall(long time) {
		if (onGround()) {
			// A ground state with no floor or lift under it starts falling.
			if (standsAt(getBottom() + 1) || GameScreen2.tryRide(getX(), getBottom() + 2)) {
				return;
			}
			velY = 0;
			setState((byte) 33, time);
		}
		velY += GRAVITY;
		if (velY > 0 && state == 24) {
			setState((byte) 33, time);
		}
		// This is whole pixels this update. Just after leaving an edge, velY is 600 and no step is
		// taken; at 1200 the hero moves one pixel.
		int steps = Math.abs(velY >> 10);
		for (int i = 0; i < steps; i++) {
			if (velY < 0) {
				if (GameScreen2.isBlockedTile(getX(), getTop() - 1)) {
					velY = 0;
					return;
				}
				posY -= 1 << 10;
			} else {
				if (standsAt(getBottom() + 1) || GameScreen2.tryRide(getX(), getBottom() + 2)) {
					// Clearing the 10 fraction bits puts the bottom exactly on a pixel.
					posY &= ~1023;
					velY = 0;
					setState((byte) 0, time);
					return;
				}
				posY += 1 << 10;
			}
		}
		// Dropping fully below the map's last row kills the hero.
		if (getTop() > GameScreen.levelMap.getRows() * GameScreen.levelMap.getTileHeight()) {
			die(time);
		}
	}

	private int action() {
		switch (state) {
		case 2:
			return 1;
		case 3:
		case 35:
			return 2;
		case 24:
			return 3;
		case 33:
			return 4;
		case 31:
			return 5;
		case 34:
			return 6;
		case 19:
			return 7;
		case 40:
			return 8;
		case 41:
			return 9;
		case 39:
			// State 39 shows the action last passed to playAnimation.
			return forcedAction;
		}
		return 0;
	}

	public void paint(Graphics g, long time, int offsetX, int offsetY) {
		BitmapFont2 sprite = GameScreen.heroAltSprite != null ? GameScreen.heroAltSprite : GameScreen.heroSprite;
		// The time since the state began picks the frame, so each state change restarts its
		// animation, and facing 1 mirrors it. Dying does not loop, so once its action ends nothing
		// is drawn until state 41.
		sprite.draw(g, action(), time - stateStart, getScreenX() - offsetX, getScreenY() - offsetY, facing, state != 40);
	}
}
