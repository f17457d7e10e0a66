/*
 * Tests the scene 5 fields through the three lane sprites and the gauges array, read by
 * reflection. One test marks lanes 1 and 2 as done, lets gauge 0 pass 90000, rains with '#' and
 * checks the win in subScene 40. Another drains gauge 2 and checks that every lane restarts at
 * 50000. A third presses '#' between the lanes and checks that nothing starts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Scene 5: rain on the three fields. */
public class FieldsTest {
	private static int[] gauges(GameScene world) {
		return (int[]) Game.field(world, "gauges");
	}

	@Test
	public void aLaneFilledRainedOnAndFullWinsWhenAllThreeAre() throws Exception {
		Game.ready();
		final GameScene world = Game.load("5", 35);
		Game.startPlay();
		final Sprite[] lanes = Game.sprites();
		for (int i = 1; i < 3; i++) {
			// lanes 1 and 2 were played already
			lanes[i].rainDone = true;
			lanes[i].full = true;
			lanes[i].alive = false;
		}
		assertEquals("the player stands on lane 0", 0, world.activeLane);
		Game.until("the gauge passes 90", new Game.Check() {
			public boolean ok() {
				// The wait's name reads 90 while the check uses 90000, and the restart check later
				// uses 50000 for 50.
				return gauges(world)[0] > 90000;
			}
		});
		// Key 35 is the '#' key that the assertion names.
		Game.hold(35, 100);
		assertTrue("'#' starts the rain", lanes[0].holding);
		// The 2 s wait falls inside the 3 s of rain, so rainDone must still be false.
		Thread.sleep(2000);
		assertFalse("not yet 3 s", lanes[0].rainDone);
		Game.until("it has rained", new Game.Check() {
			public boolean ok() {
				return lanes[0].rainDone;
			}
		});
		Game.until("the lane is full", new Game.Check() {
			public boolean ok() {
				return lanes[0].full;
			}
		});
		assertEquals("three full lanes win", 40, world.subScene);
		assertTrue("the cut-scene runs", world.eventPending && Game.screen.autoPlay);
	}

	@Test
	public void aLaneDrainedToZeroLosesAndTheFieldsRestart() throws Exception {
		Game.ready();
		final GameScene world = Game.load("5", 35);
		Game.startPlay();
		// Setting gauge 2 to 100 lets it drain to zero within the wait, and an empty lane loses.
		gauges(world)[2] = 100;
		Game.untilLost();
		// loseLevel shows the banner just before setupStage(5) resets the lanes
		Game.until("every lane starts again at 50", new Game.Check() {
			public boolean ok() {
				for (int i = 0; i < 3; i++)
					if (gauges(world)[i] != 50000 || !Game.sprites()[i].alive)
						return false;
				return world.overlayState == 1;
			}
		});
		Game.until("play goes on", new Game.Check() {
			public boolean ok() {
				return world.overlayState == 0;
			}
		});
		assertEquals(35, world.subScene);
	}

	@Test
	public void hashOffTheLanesDoesNothing() throws Exception {
		Game.ready();
		final GameScene world = Game.load("5", 35);
		Game.startPlay();
		// At y 99 the player stands between lanes, which activeLane reports as 4.
		world.player.y = 99;
		Thread.sleep(200);
		assertEquals("between the lanes", 4, world.activeLane);
		Game.hold(35, 150);
		// After '#' pressed there, the tick must still advance and no lane may start holding.
		int tick = world.tick;
		Thread.sleep(300);
		assertTrue("the game goes on", world.tick > tick);
		for (int i = 0; i < 3; i++)
			assertFalse(Game.sprites()[i].holding);
	}
}
