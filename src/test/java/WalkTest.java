/*
 * Checks walking in two tests. The first covers how arrow keys set dir and move the player, how a
 * wall stops the player and how the camera follows. The second tries every exit of every scene
 * listed in ENTRY. The exit test scans each loaded map for cells whose event number is from 1 to
 * 27. For each one, step walks onto it from a free neighbouring cell and compares where the player
 * arrives with the cell stored in stageIdMap under the key scene * 100 + event.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class WalkTest {
	@Test
	public void arrowsTurnAndMoveThePlayerWallsBlockAndTheCameraFollows() throws Exception {
		Game.ready();
		final GameScene world = Game.load("203", 2);
		final Sprite player = world.player;
		assertEquals("arrival cell of 203", 16, player.x);
		assertEquals(7 * 16, player.y);
		final int right = Game.screen.getKeyCode(Canvas.RIGHT);
		Game.holdUntil(right, "walked right", new Game.Check() {
			public boolean ok() {
				return player.x >= 160;
			}
		});
		assertEquals(3, player.dir);
		Thread.sleep(200);
		// cameraX trails the player by 88 pixels; for example, a player at x = 160 gives cameraX =
		// 72.
		assertEquals("the camera follows", player.x - 88, world.cameraX);
		// a wall at (10, 5) and (11, 5): walking up column 10 stops below it
		Game.feetOn(10, 8);
		Game.hold(Game.screen.getKeyCode(Canvas.UP), 1500);
		assertEquals(1, player.dir);
		// With the feet at y plus 25, y = 72 gives (72 + 25) / 16 = 6, which is the row just below
		// the wall in row 5.
		assertEquals("stopped with the feet in row 6", 72, player.y);
		assertEquals(160, player.x);
		Game.hold(Game.screen.getKeyCode(Canvas.DOWN), 300);
		assertEquals(0, player.dir);
		assertTrue(player.y > 72);
	}

	/** An arrival key into each scene that has exits. */
	private static final String[] ENTRY = { null, "201", "102", "203", "304", null, "206", "607",
			"708", "809", "910", "911", "912", "913", null, "1715", null, "1817", "1718", "1819",
			"1720", "2021", "322", null, null, null, null, "727" };

	@Test
	public void everyExitLeadsToItsSceneAtTheArrivalCell() throws Exception {
		Game.ready();
		int tried = 0;
		for (int scene = 0; scene < ENTRY.length; scene++) {
			if (ENTRY[scene] == null)
				continue;
			long[][] map = Game.load(ENTRY[scene], 13).mapData;
			int before = tried;
			for (int row = 0; row < map.length; row++)
				for (int col = 0; col < map[0].length; col++) {
					// The hundred-millions part of a cell value is its event number; for example,
					// 1500000000 gives 15.
					int event = (int) (map[row][col] / 100000000L);
					if (event > 0 && event < 28)
						step(scene, col, row, event, tried++ > before);
				}
		}
		assertEquals(36, tried);
	}

	/** Walks onto the exit from a floor cell beside it and checks where the player arrives. */
	private static void step(int scene, int col, int row, int event, boolean reload)
			throws Exception {
		// Event 19 is always tried from a fresh load at subScene 20 with active set to true. Every
		// other exit uses subScene 13 with active set to false.
		final GameScene world = reload || event == 19 ? Game.load(ENTRY[scene], event == 19 ? 20
				: 13) : Game.world();
		Game.set(world, "active", Boolean.valueOf(event == 19));
		if (world.overlayState == 3) {
			Game.fire();
			Game.until("the banner ends", new Game.Check() {
				public boolean ok() {
					return world.overlayState == 0;
				}
			});
		}
		long[][] map = world.mapData;
		// Each entry gives the offset to a neighbour and the key that walks from it onto the exit:
		// UP from the cell below, DOWN from the cell above, LEFT from the right-hand cell and
		// RIGHT from the left-hand cell.
		int[][] sides = { { 0, 1, Canvas.UP }, { 0, -1, Canvas.DOWN }, { 1, 0, Canvas.LEFT },
				{ -1, 0, Canvas.RIGHT } };
		for (int i = 0; i < sides.length; i++) {
			int c = col + sides[i][0], r = row + sides[i][1];
			// A neighbour is used only inside the map and below row 0, with the hundreds to
			// hundred-thousands digits of its value all zero and no event.
			if (c < 0 || r < 1 || r >= map.length || c >= map[0].length || map[r][c] / 100 % 1000 != 0
					|| map[r][c] / 100000000L != 0)
				continue;
			Game.feetOn(c, r);
			String key = String.valueOf(scene * 100 + event);
			// Exit 16 of scene 15 is checked under key 1617, so it must lead to scene 17.
			if (key.equals("1516"))
				key = "1617";
			final int to = Integer.parseInt(key) % 100;
			Game.holdUntil(Game.screen.getKeyCode(sides[i][2]), "exit " + event + " of scene " + scene,
					Game.inPlay(to));
			int arrival = Integer.parseInt((String) ((java.util.Hashtable) Game.field(world,
					"stageIdMap")).get(key));
			// The arrival value is the column times 100 plus the row; for example, 1007 gives x =
			// 10 * 16 = 160 and y = 7 * 16 = 112.
			assertEquals("x after " + key, arrival / 100 * 16, world.player.x);
			assertEquals("y after " + key, arrival % 100 * 16, world.player.y);
			return;
		}
		throw new AssertionError("no floor beside exit " + event + " of scene " + scene);
	}
}
