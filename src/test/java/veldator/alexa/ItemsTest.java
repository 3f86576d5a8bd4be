/*
 * Each test moves the hero next to one item of level 1 and checks that item's effect. The items
 * are taken from GameScreen.mapItems by index once before the class, and the hero's health is
 * refilled before each test. Tests leave the level changed, such as a taken coin, a dead enemy or
 * an open door.
 */
package veldator.alexa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The items of level 1, each met by putting the hero beside it. */
public class ItemsTest {
	static MapItem door0, door1, enemy, breakable;

	@BeforeClass
	public static void enterLevelOne() {
		Player.toMainMenu(false);
		Player.choose(7);
		Player.playLevel(0);
		door0 = GameScreen.mapItems[0];
		door1 = GameScreen.mapItems[1];
		enemy = GameScreen.mapItems[6];
		breakable = GameScreen.mapItems[9];
	}

	@Before
	public void healTheHero() {
		GameScreen2.hero.addHealth(Hero.MAX_HEALTH);
	}

	static void shoot(int times) {
		for (int i = 0; i < times; i++) {
			Player.press(Player.FIRE);
		}
	}

	@Test
	public void aCoinIsCollectedAndCounted() {
		int coins = GameScreen2.coins;
		Player.placeHero(116);
		Player.await("the coin", 2000, () -> GameScreen2.coins == coins + 1);
		assertTrue(GameScreen2.coinFlash);
		// For a coin, changeHealth clears active and raises the coin count and the flash.
		assertFalse(GameScreen.mapItems[2].isActive());
	}

	@Test
	public void anEnemyShootsTheHeroAndDiesToTheHerosShots() {
		Player.placeHero(330);
		Player.press(Player.RIGHT);
		// One enemy shot takes 34 health from the hero.
		Player.await("the enemy's shot", 6000, () -> GameScreen2.hero.getHealth() == Hero.MAX_HEALTH - 34);
		int kills = GameScreen2.kills;
		shoot(10);
		Player.await("the enemy to die", 3000, () -> !enemy.isActive());
		// changeHealth counts the kill once as the enemy reaches 0 and starts dying; updateEnemy
		// clears active 600 ms later.
		assertEquals(kills + 1, GameScreen2.kills);
	}

	@Test
	public void aBreakableBreaksAfterItsHitPoints() {
		Player.placeHero(640);
		Player.press(Player.RIGHT);
		shoot(2);
		// Two shots are not enough, so the breakable must still take hits before the third.
		assertTrue(breakable.isHittable());
		shoot(1);
		Player.await("the breakable to break", 2000, () -> !breakable.isHittable());
	}

	@Test
	public void theSwitchOpensItsDoor() {
		// The door must be idle first, because startLinked only starts an AnimSprite that is idle.
		assertTrue(door0.isActive() && ((AnimSprite) door0).isIdle());
		Player.placeHero(300);
		Player.await("the door to open", 2000, () -> !((AnimSprite) door0).isIdle());
	}

	@Test
	public void theTargetOpensItsDoor() {
		Player.placeHero(520);
		Player.press(Player.RIGHT);
		// One shot is enough: TargetItem.activate starts its link only while its status is still
		// 0.
		shoot(1);
		Player.await("the door to open", 2000, () -> !((AnimSprite) door1).isIdle());
	}

	@Test
	public void theLineHurtsWhileItIsOn() {
		MapItem line = GameScreen.mapItems[10];
		// Across the hero's sides, then upright across its top and bottom.
		for (byte upright = 0; upright < 2; upright++) {
			// getLinePoint reads value directly, so setting 1 turns the same line upright.
			line.value = upright;
			Player.placeHero(760);
			int health = GameScreen2.hero.getHealth();
			// isDangerous holds for the first 2000 ms of each 3000 ms cycle, so a 4 s wait always
			// covers a time when the line is on.
			Player.await("the line to hurt", 4000, () -> GameScreen2.hero.getHealth() < health);
			// Moves the hero off the line before the next pass.
			Player.placeHero(720);
		}
	}

	@Test
	public void theAlarmZoneRaisesTheAlarmAndTheSpawnerSendsEnemies() {
		int items = GameScreen.mapItems.length;
		Player.placeHero(800);
		Player.await("the alarm", 2000, () -> GameScreen2.pulseActive);
		Player.await("a spawned enemy", 3000, () -> GameScreen.mapItems.length > items);
		// The spawned enemy is appended to the list, so it sits at the old length.
		MapItem spawned = GameScreen.mapItems[items];
		assertEquals(43, spawned.getType());
		assertTrue(spawned.isActive() && spawned.isDamageable());
		// Leaving the zone lets it be armed again for any later test.
		Player.placeHero(720);
	}
}
