/*
 * Tests the scene 10 and 11 mice. catchOne puts the player 16 px above a mouse, facing the mouse's
 * direction, and holds UP. The first test catches until scene 10 gives way to scene 11 with 25
 * mice, then until scene 11 gives way to scene 8. The second checks that the clock's loss restarts
 * scene 10 at level 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Scenes 10 and 11: catch the mice. */
public class MiceTest {
	/** Steps the player onto a mouse, as a player walking into it does. Returns its slot. */
	private static int catchOne(GameScene world) throws Exception {
		Sprite[] sprites = Game.sprites();
		for (int i = 0; i < sprites.length; i++)
			if (sprites[i] != null && sprites[i].type == 242) {
				world.player.x = sprites[i].x;
				world.player.y = sprites[i].y - 16;
				world.player.dir = sprites[i].dir;
				Game.hold(Game.screen.getKeyCode(Canvas.UP), 70);
				return i;
			}
		// When no mouse is on screen, catchOne waits briefly and returns -1 so that callers can
		// loop.
		Thread.sleep(50);
		return -1;
	}

	@Test
	public void touchingMiceCatchesThemAndFifteenThenTwentyFiveWin() throws Exception {
		Game.ready();
		final GameScene world = Game.load("910", 13);
		Game.startPlay();
		int slot;
		// The loop runs until the first catch raises level; that mouse's slot must then be null.
		do
			slot = catchOne(world);
		while (world.level == 0);
		assertNull("a caught mouse is gone", Game.sprites()[slot]);
		while (world.scene == 10)
			catchOne(world);
		Game.untilState(5);
		assertEquals("15 catches lead to scene 11", 11, world.scene);
		int count = 0;
		for (Sprite s : Game.sprites())
			if (s != null && s.type == 242)
				count++;
		assertEquals(25, count);
		while (world.scene == 11)
			catchOne(world);
		Game.untilState(5);
		assertEquals("25 catches win", 8, world.scene);
		assertEquals(15, world.subScene);
		assertTrue(((Boolean) Game.field(world, "active")).booleanValue());
	}

	@Test
	public void theClockLosesAndTheMiceComeBack() throws Exception {
		Game.ready();
		final GameScene world = Game.load("910", 13);
		Game.startPlay();
		Game.timeOut();
		Game.untilLost();
		Game.untilRestarted();
		assertEquals(10, world.scene);
		assertEquals(0, world.level);
	}
}
