/*
 * Starts a new game from the title menu, skips the intro text with FIRE and follows the opening
 * cut-scene into scene 1. While in auto play, the loop records each page index it reaches and
 * checks that page's text and portrait. It then presses FIRE, until the state returns to loading.
 * The pixel helper reads one ARGB value through Image.getRGB.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class NewGameTest {
	@Test
	public void newGameTellsTheIntroLoadsAndPlaysTheOpeningIntoSceneOne() throws Exception {
		final GameScreen screen = Game.toTitle();
		Game.choose(0);
		assertEquals("the intro text", 13, screen.state);
		Game.assertScrolls();
		Game.fire();
		assertEquals("FIRE skips to the level loading", 4, screen.state);
		Game.untilState(5);
		final GameScene world = Game.world();
		assertEquals(0, world.scene);
		assertTrue("the opening runs", world.eventPending);
		// Row 0 holds the event image index for each opening page, and -1 marks a page with no
		// portrait.
		int[][] portraits = (int[][]) Game.field(world, "frameTable");
		boolean[] shown = new boolean[18];
		Image frame = Image.createImage(screen.screenWidth, screen.screenHeight);
		// the opening's end sets scene 1 just before it starts the loading
		while (screen.state != 4) {
			if (screen.autoPlay && screen.state == 5) {
				int page = screen.pageIndex;
				shown[page] = true;
				assertEquals("剧情0 第" + page + "页", screen.pageLines[0]);
				world.paint(frame.getGraphics());
				int portrait = portraits[0][page];
				// The portrait's pixel (1, 1) must appear at (6, screenHeight - 99) of the painted
				// frame, so a wrong image or a wrong position changes the compared colour.
				if (portrait != -1)
					assertEquals("portrait of page " + page, pixel(world.eventImages[portrait], 1, 1),
							pixel(frame, 6, screen.screenHeight - 99));
				Game.fire();
			} else
				Thread.sleep(50);
		}
		// All 18 pages except page 6 must have been reached while paging.
		for (int page = 0; page < 18; page++)
			assertEquals("page " + page + " shown", page != 6, shown[page]);
		Game.untilState(5);
		assertEquals(1, world.scene);
		assertEquals(2, world.subScene);
		assertEquals("arrival cell of stage 1", 16, world.player.x);
		assertEquals(160, world.player.y);
	}

	private static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}
}
