/*
 * The helpers reach the arrow game and send '0' as LEFT and '1' as RIGHT. The tests then check two
 * outcomes. Playing each of the twenty arrowSequences, read by reflection, wins in subScene 35
 * with no errors. A timeout counts one error and moves on one sequence, and the timeout after the
 * last sequence also wins.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The arrow game in scene 21 (subScene 27). The loss, and the game played again after it, are in
 * ArrowLossTest.
 */
public class ArrowTest {
	/**
	 * Sets active first, loads stage 2021 in subScene 26, then walks UP from cell 7,10 until event
	 * 55 switches to subScene 27. ArrowLossTest calls it a second time to replay the game.
	 */
	static GameScene start() throws Exception {
		final GameScreen screen = Game.ready();
		Game.set(Game.world(), "active", Boolean.TRUE);
		final GameScene world = Game.load("2021", 26);
		Game.feetOn(7, 10);
		Game.holdUntil(screen.getKeyCode(Canvas.UP), "event 55", new Game.Check() {
			public boolean ok() {
				return world.subScene == 27;
			}
		});
		Game.startPlay();
		return world;
	}

	/**
	 * The tests treat a cleared arrowPending as the next sequence being ready for input.
	 */
	static void untilSettled(final GameScene world) throws Exception {
		Game.until("the next sequence", new Game.Check() {
			public boolean ok() {
				return !world.arrowPending;
			}
		});
	}

	static void arrow(char c) throws Exception {
		Game.hold(Game.screen.getKeyCode(c == '0' ? Canvas.LEFT : Canvas.RIGHT), 100);
	}

	@Test
	public void followingTwentySequencesWins() throws Exception {
		GameScene world = start();
		String[] sequences = (String[]) Game.field(world, "arrowSequences");
		for (int level = 0; level < 20; level++) {
			untilSettled(world);
			assertEquals(level, world.level);
			for (int i = 0; i < sequences[level].length(); i++)
				arrow(sequences[level].charAt(i));
		}
		Game.until("the win", new Game.Check() {
			public boolean ok() {
				return Game.world().subScene == 35;
			}
		});
		assertTrue("chapter 21 runs", world.eventPending);
		assertEquals(0, world.errorCount);
	}

	@Test
	public void aTimeoutCountsAnErrorAndMovesOnOneSequenceAndWinsAfterTheLast() throws Exception {
		final GameScene world = start();
		Game.until("the timeout", new Game.Check() {
			public boolean ok() {
				return world.errorCount == 1;
			}
		});
		untilSettled(world);
		assertEquals("one sequence on", 1, world.level);
		// Jumps to the last of the twenty sequences, so the next timeout is the final one.
		world.level = 19;
		Game.until("the last timeout wins", new Game.Check() {
			public boolean ok() {
				return world.subScene == 35;
			}
		});
		int tick = world.tick;
		Thread.sleep(300);
		assertTrue("the game goes on", world.tick > tick);
	}
}
