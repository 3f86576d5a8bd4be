/*
 * All tests share one hero in level 1, which is entered once before the class. Each test starts at
 * full health and from a spot set by placeHero, which waits for the camera to follow and for the
 * hero to stand before any key is sent. Positions are checked in pixels and states by their
 * numbers, so a change to level 1's layout or to hero speeds moves these expectations.
 */
package veldator.alexa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The hero in level 1, moved with the keys from places beside the things it meets. */
public class HeroTest {
	/**
	 * Set once in enterLevelOne; anything except health and position carries over from one test to
	 * the next.
	 */
	static Hero hero;

	@BeforeClass
	public static void enterLevelOne() {
		Player.toMainMenu(false);
		Player.choose(7);
		Player.playLevel(0);
		hero = GameScreen2.hero;
	}

	@Before
	public void heal() {
		hero.addHealth(Hero.MAX_HEALTH);
	}

	/**
	 * Waits until the hero is between 60 and 180 pixels right of the camera's x, so the view has
	 * scrolled to it, and until its state is 0 or 42.
	 */
	static void placeHero(int x, int y) {
		hero.setPosition(x, y);
		Player.pause(200);
		Player.await("the camera", 8000, () -> hero.getX() - GameScreen2.getCameraX() > 60 && hero.getX() - GameScreen2.getCameraX() < 180);
		Player.await("the hero to stand", 2000, () -> hero.getState() == 0 || hero.getState() == 42);
	}

	@Test
	public void walksBothWaysAndStopsAtWalls() {
		placeHero(100, 360);
		Player.hold(Player.LEFT, 1500);
		// Walking left from x 100 must stop where the hero's left side reaches the wall at 20.
		assertEquals(20, hero.getLeft());
		assertEquals(1, hero.getFacing());
		Player.hold(Player.RIGHT, 500);
		assertTrue(hero.getX() > 40);
		assertEquals(0, hero.getFacing());
		placeHero(440, 360);
		Player.hold(Player.RIGHT, 1500);
		assertEquals(480, hero.getRight());
	}

	@Test
	public void jumpsOntoAPlatformAndFallsOffItsEdge() {
		placeHero(310, 360);
		Player.press(Player.UP);
		Player.await("the landing", 3000, () -> hero.getState() == 0);
		// Delta 1 lets the landing be a pixel off the platform top at 320.
		assertEquals(320, hero.getBottom(), 1);
		Player.hold(Player.RIGHT, 700);
		// The ground under the platform lies at about 360, so a bottom of at least 359 means the
		// hero has come down from the platform.
		Player.await("the fall", 3000, () -> hero.getState() == 0 && hero.getBottom() >= 359);
		assertTrue(hero.getX() > 340);
	}

	@Test
	public void climbsUpALedgeAndDropsDown() {
		placeHero(470, 360);
		Player.press(Player.UP);
		Player.await("the climb", 3000, () -> hero.getState() == 0 && hero.getBottom() == 300);
		Player.press(Player.DOWN);
		Player.await("the drop", 3000, () -> hero.getState() == 0 && hero.getBottom() >= 359);
	}

	@Test
	public void hidesAndComesOut() {
		placeHero(160, 360);
		// The hiding place next to x 160 must already be detected before DOWN is pressed.
		assertTrue(GameScreen2.nearTarget);
		Player.press(Player.DOWN);
		assertEquals(19, hero.getState());
		// While hidden, getPlayerState is 1, and ToggleItem.activate only raises an alarm when it
		// is 0.
		assertEquals(1, GameScreen2.getPlayerState());
		Player.press(Player.UP);
		assertEquals(0, hero.getState());
	}

	@Test
	public void changesWeaponAndShootsAnEnemy() {
		MapItem enemy = GameScreen.mapItems[6];
		placeHero(330, 360);
		Player.press(Player.RIGHT);
		int hitPoints = enemy.getHitPoints();
		Player.press('0');
		assertEquals(1, hero.getWeapon());
		Player.press(Player.FIRE);
		// One shot of weapon 1 takes exactly 2 hit points from the enemy.
		Player.await("the hit", 2000, () -> enemy.getHitPoints() == hitPoints - 2);
		assertEquals(GameScreen2.initialValue - 1, GameScreen2.model.ammo[1]);
		// Weapon 1 plus four more presses comes back to 0, so the key cycles through the five
		// SaveData slots.
		for (int i = 0; i < 4; i++) {
			Player.press('0');
		}
		assertEquals(0, hero.getWeapon());
	}

	@Test
	public void aimsWithWeaponThree() {
		placeHero(150, 360);
		Player.press(Player.LEFT);
		while (hero.getWeapon() != 3) {
			Player.press('0');
		}
		// FIRE is pressed through the display and held, so the aim can be moved with UP; releasing
		// it is what fires.
		Player.display().keyPressed(Player.FIRE);
		Player.await("the aim", 2000, () -> hero.isAiming());
		assertEquals(19, hero.aimPoint[0]);
		Player.hold(Player.UP, 600);
		assertTrue("the aim rose", hero.aimPoint[1] < hero.getY() + hero.getAimOffsetY());
		int ammo = GameScreen2.model.ammo[3];
		Player.display().keyReleased(Player.FIRE);
		Player.pause(200);
		assertFalse(hero.isAiming());
		// Releasing FIRE spends one unit of weapon 3's ammunition.
		assertEquals(ammo - 1, GameScreen2.model.ammo[3]);
	}
}
