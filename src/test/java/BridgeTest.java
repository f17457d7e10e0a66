/*
 * Tests the scene 16 rope bridge. Walking UP while steering back to x 110 against the sway wins
 * after three crossings. A fourth crossing in subScene 16 moves on to scene 17. Stepping off the
 * bridge loses, and so does touching the flyer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Scene 16: the rope bridge. */
public class BridgeTest {
	@Test
	public void walkingUpAndCounteringTheSwayThreeCrossingsWin() throws Exception {
		final GameScreen screen = Game.ready();
		final GameScene world = Game.load("1516", 2);
		Game.startPlay();
		final Sprite player = world.player;
		int up = screen.getKeyCode(Canvas.UP);
		int x = player.x;
		Game.set(world, "counter", Integer.valueOf(0)); // no sway for the next nine ticks
		Game.hold(screen.getKeyCode(Canvas.LEFT), 60);
		assertTrue("LEFT nudges left", player.x < x);
		long end = System.currentTimeMillis() + 60000;
		screen.keyPressed(up);
		while (!world.eventPending) {
			assertTrue("three crossings in time", System.currentTimeMillis() < end);
			assertEquals("not lost", 0, world.overlayState);
			// the flyer is kept away, as a player dodges it
			Sprite flyer = Game.sprites()[29];
			flyer.y = player.y + 100;
			// Whenever the sway moves the player off x 110, one arrow press steers back toward it
			// and UP is pressed again so the walk goes on.
			if (player.x != 110) {
				screen.keyPressed(screen.getKeyCode(player.x < 110 ? Canvas.RIGHT : Canvas.LEFT));
				Thread.sleep(70);
				screen.keyPressed(up);
			}
			Thread.sleep(10);
		}
		screen.keyReleased(up);
		assertEquals("the win", 2, world.overlayState);
		assertEquals(3, world.bossPhase);
	}

	@Test
	public void theFourthCrossingInSubSceneSixteenLeadsToSeventeen() throws Exception {
		Game.ready();
		final GameScene world = Game.load("1516", 16);
		Game.startPlay();
		for (int crossing = 0; crossing < 4; crossing++) {
			// Putting the player at y -16 stands in for reaching the top. The 300 ms wait lets the
			// game count each crossing.
			world.player.y = -16;
			Thread.sleep(300);
		}
		Game.untilState(5);
		assertEquals(17, world.scene);
		assertEquals(20, world.subScene);

		// the flyer's moves still pending from the bridge run in scene 17, which has no flyer;
		// the next crossing's flyer must still come back
		Thread.sleep(3100);
		Game.load("1516", 16);
		Game.startPlay();
		// Slot 29 holds the flyer. Moving it to the right edge checks that it still comes back on
		// screen.
		final Sprite flyer = Game.sprites()[29];
		flyer.x = Game.screen.getWidth();
		Game.until("the flyer comes back", new Game.Check() {
			public boolean ok() {
				return flyer.x < Game.screen.getWidth();
			}
		});
	}

	@Test
	public void steppingOffOrTheFlyerLoses() throws Exception {
		final GameScreen screen = Game.ready();
		final GameScene world = Game.load("1516", 2);
		Game.startPlay();
		// At x 120 the player is off the bridge, which loses and leads to state 17.
		world.player.x = 120;
		Game.untilLost();
		Game.untilState(17);

		Game.load("1516", 16);
		Game.startPlay();
		Sprite flyer = Game.sprites()[29];
		// The flyer is placed 28 px left of the player and 8 px below, so they touch; this loses
		// and leads to state 3.
		flyer.x = world.player.x - 28;
		flyer.y = world.player.y + 8;
		Game.untilLost();
		Game.untilState(3);
	}
}
