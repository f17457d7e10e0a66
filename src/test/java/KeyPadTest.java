/*
 * Pages the scene 22 dialog until the key game starts. Presses the key for the highlighted pad in
 * three rounds, then presses a wrong key. Checks that the misses lead to subScene 42, then to a
 * new game with no errors.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The key pad in scene 22 (subScene 41). */
public class KeyPadTest {
	/** The key for each highlighted pad 1..7. */
	private static final int[] KEYS = { 0, '2', '5', '8', '4', '6', '#', '*' };

	@Test
	public void theHighlightedKeyScoresAndFourMissesLoseAndRestart() throws Exception {
		Game.ready();
		final GameScene world = Game.load("22", 40);
		Game.page("the key game", new Game.Check() {
			public boolean ok() {
				return world.subScene == 41;
			}
		});
		Game.startPlay();
		// round is an array so that the anonymous Check can read its value after each update. A
		// round starts when lastSpawnTime changes.
		final long[] round = new long[1];
		for (int i = 0; i < 3; i++) {
			round[0] = ((Long) Game.field(world, "lastSpawnTime")).longValue();
			Game.until("a new round", new Game.Check() {
				public boolean ok() {
					return ((Long) Game.field(world, "lastSpawnTime")).longValue() != round[0];
				}
			});
			int errors = world.errorCount;
			if (i == 0)
				assertEquals("no key was shown before the first round", 0, errors);
			Game.hold(KEYS[world.level], 100);
			assertEquals("the right key", errors, world.errorCount);
		}
		int errors = world.errorCount;
		// level % 7 + 1 is the next pad, wrapping 7 back to 1 (1 gives 2, 7 gives 1), so the key
		// always differs from the highlighted one.
		Game.hold(KEYS[world.level % 7 + 1], 100);
		assertEquals("a wrong key", errors + 1, world.errorCount);
		Game.until("the misses lose", new Game.Check() {
			public boolean ok() {
				return world.subScene == 42;
			}
		});
		assertTrue(world.eventPending);
		Game.page("the key game again", new Game.Check() {
			public boolean ok() {
				return world.subScene == 41 && !world.eventPending;
			}
		});
		assertEquals(0, world.errorCount);
	}
}
