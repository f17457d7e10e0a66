/*
 * Opens the in-play menu with the 菜单 soft key and checks that the tick pauses while it shows.
 * Checks that each entry and the 返回 soft key lead where their labels say. Also checks that
 * hideNotify during play opens the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameMenuTest {
	@Test
	public void theMenuSoftKeyOpensTheMenuAndEachEntryDoesWhatItSays() throws Exception {
		final GameScreen screen = Game.ready();
		final GameScene world = Game.load("201", 2);
		Game.soft("菜单");
		assertEquals(16, screen.state);
		int tick = world.tick;
		Thread.sleep(300);
		assertEquals("play is paused", tick, world.tick);
		Game.fire();
		assertEquals("返回游戏", 5, screen.state);
		Thread.sleep(300);
		assertTrue("play goes on", world.tick > tick);

		Game.soft("菜单");
		// Two DOWNs from the first entry reach the help entry. The first FIRE opens state 8, and
		// the second FIRE shows the text whose first line holds 游戏简介.
		Game.action(Canvas.DOWN);
		Game.action(Canvas.DOWN);
		Game.fire();
		assertEquals("游戏帮助", 8, screen.state);
		Game.fire();
		assertTrue(screen.lines[0].indexOf("游戏简介") >= 0);
		Game.soft("返回");
		assertEquals("back to the menu", 16, screen.state);
		Game.action(Canvas.UP);
		Game.action(Canvas.UP);
		Game.fire();
		assertEquals("游戏设置", 9, screen.state);
		Game.soft("返回");
		assertEquals(16, screen.state);
		Game.soft("返回");
		assertEquals("返回 resumes play", 5, screen.state);

		screen.hideNotify();
		Thread.sleep(200);
		assertEquals("hidden in play, the menu opens", 16, screen.state);
		screen.showNotify();
		Game.action(Canvas.UP);
		Game.fire();
		assertEquals("返回菜单", 3, screen.state);
	}
}
