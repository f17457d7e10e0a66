import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Scenes 12 and 13: push the boxes onto the marks. */
public class BoxesTest {
	private static Sprite boxIn(int row) {
		for (Sprite s : Game.sprites())
			if (s != null && s.type == 61 && (s.y + 8) / 16 == row)
				return s;
		throw new AssertionError("no box in row " + row);
	}

	/** Walks in from the left of the box row and pushes its box right onto the mark. */
	private static void pushRight(final GameScene world, int row) throws Exception {
		final int level = world.level, scene = world.scene;
		Game.feetOn(2, row);
		Game.holdUntil(Game.screen.getKeyCode(Canvas.RIGHT), "the box on its mark", new Game.Check() {
			public boolean ok() {
				return world.level > level || world.scene != scene;
			}
		});
	}

	@Test
	public void pushedBoxesOnTheMarksCountAndOneOffCountsDown() throws Exception {
		Game.ready();
		final GameScene world = Game.load("912", 13);
		Game.startPlay();
		Sprite box = boxIn(4);
		pushRight(world, 4);
		assertEquals(1, world.level);
		assertTrue("pushed right", box.x >= 7 * 16 - 8);
		Game.feetOn(7, 3);
		world.player.x = box.x;
		Game.holdUntil(Game.screen.getKeyCode(Canvas.DOWN), "the box off its mark", new Game.Check() {
			public boolean ok() {
				return world.level == 0;
			}
		});
		assertTrue("pushed down", box.y > 64);
	}

	@Test
	public void sevenBoxesThenSixWin() throws Exception {
		Game.ready();
		final GameScene world = Game.load("912", 13);
		Game.startPlay();
		for (int row = 4; row <= 16; row += 2)
			pushRight(world, row);
		// each last box may be seen on its mark just before the win starts the loading
		Game.until("scene 13 in play", Game.inPlay(13));
		for (int row = 4; row <= 14; row += 2)
			pushRight(world, row);
		Game.until("scene 8 in play", Game.inPlay(8));
		assertEquals(15, world.subScene);
	}

	@Test
	public void theClockLosesAndTheBoxesGoBack() throws Exception {
		Game.ready();
		final GameScene world = Game.load("912", 13);
		Game.startPlay();
		pushRight(world, 4);
		Game.timeOut();
		Game.untilLost();
		Game.untilRestarted();
		assertEquals(12, world.scene);
		assertEquals(4 * 16, boxIn(4).x);
	}
}
