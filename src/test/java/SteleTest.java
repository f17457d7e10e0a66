/*
 * Puts paper on all 20 steles of scene 19 with key 35 and checks that the first one cannot be
 * taken straight back. After five seconds it takes them in order, with bookCount rising each time,
 * until the last one moves the story to scene 18, subScene 25. Reloading subScene 26 and pushing
 * timeRef back by 201 must then bring no loss.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Scene 19: paper on the steles. */
public class SteleTest {
	@Test
	public void paperOnTwentyStelesTakenFiveSecondsLaterWins() throws Exception {
		Game.ready();
		Game.set(Game.world(), "active", Boolean.TRUE);
		final GameScene world = Game.load("1819", 20);
		Game.startPlay();
		int[][] steles = new int[20][];
		for (int i = 0; i < 20; i++)
			steles[i] = i < 14 ? new int[] { i + 1, 3 } : new int[] { i - 13, 5 };
		for (int i = 0; i < 20; i++) {
			Game.feetOn(steles[i][0], steles[i][1]);
			Game.hold(35, 100);
		}
		Game.feetOn(1, 3);
		Game.hold(35, 100);
		assertEquals("too early to take it", 0, world.bookCount);
		Thread.sleep(5000);
		for (int i = 0; i < 19; i++) {
			Game.feetOn(steles[i][0], steles[i][1]);
			Game.hold(35, 100);
			assertEquals(i + 1, world.bookCount);
		}
		Game.feetOn(steles[19][0], steles[19][1]);
		Game.hold(35, 100);
		Game.untilState(5);
		assertEquals("20 papers win", 18, world.scene);
		assertEquals(25, world.subScene);

		// back in the library after the story has moved on, its clock no longer runs
		Game.load("1819", 26);
		Game.startPlay();
		world.timeRef -= 201;
		Thread.sleep(300);
		assertEquals("no loss", 0, world.overlayState);
		assertEquals(26, world.subScene);
	}
}
