/*
 * Walks the player in stage 201 onto a save point and holds key 35 there, then checks that the
 * Uprsave store holds one record. It moves right, away from the saved spot, and restores the game
 * twice: once through the in-game menu's second entry and once through title choice 1. Each
 * restore goes through loading state 4 to state 5 and must put the player back at the saved x and
 * y.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest {
	@Test
	public void hashOnASavePointSavesAndBothLoadsPutThePlayerBack() throws Exception {
		final GameScreen screen = Game.ready();
		final GameScene world = Game.load("201", 2);
		final Sprite player = world.player;
		Game.holdUntil(screen.getKeyCode(Canvas.LEFT), "at column 2", new Game.Check() {
			public boolean ok() {
				return player.x <= 40;
			}
		});
		Game.holdUntil(screen.getKeyCode(Canvas.DOWN), "at row 2", new Game.Check() {
			public boolean ok() {
				// The row is taken from the feet, at y plus 25, over 16-pixel cells. For example,
				// y = 7 gives 32 / 16 = 2.
				return (player.y + 25) / 16 == 2;
			}
		});
		final int x = player.x, y = player.y;
		Game.hold(35, 150);
		assertTrue("the save screen", ((Boolean) Game.field(world, "saving")).booleanValue());
		Game.until("the save screen ends", new Game.Check() {
			public boolean ok() {
				return !((Boolean) Game.field(world, "saving")).booleanValue();
			}
		});
		RecordStore store = RecordStore.openRecordStore("Uprsave", false);
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
		Game.hold(screen.getKeyCode(Canvas.RIGHT), 500);
		assertTrue(player.x > x);

		Game.soft("菜单");
		Game.action(Canvas.DOWN);
		Game.fire();
		assertEquals("读取记录 loads", 4, screen.state);
		Game.untilState(5);
		assertEquals(1, world.scene);
		assertEquals(2, world.subScene);
		assertEquals(x, world.player.x);
		assertEquals(y, world.player.y);

		screen.setState((byte) 3);
		Game.choose(1);
		assertEquals("继续游戏 loads", 4, screen.state);
		Game.untilState(5);
		assertEquals(1, world.scene);
		assertEquals(x, world.player.x);
		assertEquals(y, world.player.y);
	}
}
