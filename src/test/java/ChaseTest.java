/*
 * Tests the scene 14 chase after a runner and the scene 24 chase after two foxes. chase steps one
 * lane per call toward the target's lane, or runs on with UP. chaseUntil repeats chase while play
 * shows no overlay, until a check holds. The loss tests use other helpers: one keeps the player
 * behind the dropper until it is hit, and one puts the target 150 px ahead so the player falls
 * behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Scenes 14 and 24: run after the runner, then after the two foxes. */
public class ChaseTest {
	/**
	 * Moves with LEFT/RIGHT into the lane where the target runs (its x, which is a lane centre),
	 * else runs on with UP.
	 */
	private static void chase(GameScene world, Sprite target) throws Exception {
		Sprite player = world.player;
		// Lane centres start at laneOriginX + 8, with lane 1 first, and lie laneSpacing / 5 apart.
		// The loop stops at the first centre that reaches target.x. For example, with laneOriginX
		// 20 and laneSpacing 100 the centres are 28, 48 and 68, so a target at x 48 gives lane 2.
		int lane = 1;
		while (world.laneOriginX + (lane - 1) * world.laneSpacing / 5 + 8 < target.x)
			lane++;
		int before = player.lane;
		// Only one lane step is taken per call, so a distant lane takes several calls.
		int step = lane > before ? 1 : lane < before ? -1 : 0;
		Game.hold(Game.screen.getKeyCode(step > 0 ? Canvas.RIGHT : step < 0 ? Canvas.LEFT : Canvas.UP), 70);
		// The lane is checked only while play shows no overlay, because a catch or a loss during
		// the hold can change the screen.
		if (Game.screen.state == 5 && world.overlayState == 0)
			assertEquals("LEFT and RIGHT change lane", before + step, player.lane);
	}

	private static void chaseUntil(GameScene world, Game.Check caught, int slot) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!caught.ok()) {
			assertTrue("caught in time", System.currentTimeMillis() < end);
			assertTrue("not lost", world.overlayState != 1);
			Sprite[] sprites = Game.sprites();
			if (Game.screen.state == 5 && world.overlayState == 0)
				chase(world, slot >= 0 ? sprites[slot] : sprites[1].flagged ? sprites[1] : sprites[0]);
			else
				Thread.sleep(20);
		}
	}

	@Test
	public void followingTheRunnersLaneCatchesItAndTheBridgeRuns() throws Exception {
		Game.ready();
		final GameScene world = Game.load("14", 5);
		Game.startPlay();
		chaseUntil(world, new Game.Check() {
			public boolean ok() {
				return world.subScene != 5;
			}
		}, 0);
		assertEquals(7, world.subScene);
		Game.until("the bridge cut-scene places the player", new Game.Check() {
			public boolean ok() {
				return world.player.x == 80 && world.player.y == 48;
			}
		});
	}

	/** Keeps the player 40 px behind the dropper in slot 0, in its lane, until its drop lands. */
	private static void hitByTheNextDrop(GameScene world) throws Exception {
		// The test counts a change of frameCounter as a hit. The wait also ends if an overlay
		// shows.
		int hits = ((Integer) Game.field(world, "frameCounter")).intValue();
		world.levelStart -= 10000;
		long end = System.currentTimeMillis() + 10000;
		while (((Integer) Game.field(world, "frameCounter")).intValue() == hits
				&& world.overlayState == 0) {
			assertTrue("no hit", System.currentTimeMillis() < end);
			Sprite runner = Game.sprites()[0];
			// Every 10 ms the player is forced into the runner's lane and x, 40 px below it, so
			// the next drop lands on the player.
			world.player.lane = runner.lane;
			world.player.x = runner.x;
			world.player.y = runner.y + 40;
			Thread.sleep(10);
		}
	}

	private static void loseTheChase(GameScene world) throws Exception {
		// Putting the runner 150 px ahead of the player makes the player fall behind, which leads
		// to state 17.
		Game.sprites()[0].y = world.player.y - 150;
		Game.untilState(17);
	}

	@Test
	public void twoHitsOrFallingBehindLoseAndTheMenuAfterwardsWorks() throws Exception {
		final GameScreen screen = Game.ready();
		final GameScene world = Game.load("201", 2);
		// Key 35 ('#') at cell 2,2 of stage 201 starts a save. The test waits for saving to clear
		// so that the later 读取记录 entry has a save to load.
		Game.feetOn(2, 2);
		Game.hold(35, 150);
		Game.until("saved", new Game.Check() {
			public boolean ok() {
				return !((Boolean) Game.field(world, "saving")).booleanValue();
			}
		});

		Game.load("14", 5);
		Game.startPlay();
		hitByTheNextDrop(world);
		hitByTheNextDrop(world);
		Game.untilState(17);
		assertEquals("two hits tell dialog 3", 3, screen.stageIndex);

		// The loss menu's entries are chosen with UP and DOWN and confirmed with the 确定 soft key.
		// One DOWN gives 重新开始, two DOWNs give 读取记录 and UP gives 返回菜单, as the assertion labels
		// show.
		Game.action(Canvas.DOWN);
		Game.soft("确定");
		assertEquals("重新开始", 5, screen.state);
		assertEquals(0, world.overlayState);
		assertTrue("back at the start", world.player.y > 50 * 16 - 60);
		Thread.sleep(300);
		loseTheChase(world);
		assertEquals("falling behind tells dialog 4", 4, screen.stageIndex);

		Game.action(Canvas.DOWN);
		Game.action(Canvas.DOWN);
		Game.soft("确定");
		Game.untilState(5);
		assertEquals("读取记录", 1, world.scene);

		Game.load("14", 5);
		Game.startPlay();
		loseTheChase(world);
		Game.action(Canvas.UP);
		Game.soft("确定");
		assertEquals("返回菜单", 3, screen.state);
	}

	@Test
	public void theMarkerPassesAndCatchingAFoxWins() throws Exception {
		Game.ready();
		final GameScene world = Game.load("24", 45);
		Game.startPlay();
		final Sprite[] foxes = { Game.sprites()[0], Game.sprites()[1] };
		assertTrue(foxes[0].flagged);
		// Backdates nextInputTime by 9001 ms so the marker's handover is due without waiting.
		Game.set(world, "nextInputTime", Long.valueOf(System.currentTimeMillis() - 9001));
		Game.until("the marker passes", new Game.Check() {
			public boolean ok() {
				return foxes[1].flagged && !foxes[0].flagged;
			}
		});
		long end = System.currentTimeMillis() + 1000;
		// For one second fox 1 is held 4 px below fox 0 in the same lane, with the player 60 px
		// behind, so the two foxes overlap. The subScene must stay 45.
		while (System.currentTimeMillis() < end) {
			foxes[1].lane = foxes[0].lane;
			foxes[1].x = foxes[0].x;
			foxes[1].y = foxes[0].y + 4;
			world.player.y = foxes[0].y + 60;
			Thread.sleep(10);
		}
		assertEquals("foxes running into each other win nothing", 45, world.subScene);
		chaseUntil(world, new Game.Check() {
			public boolean ok() {
				return world.scene != 24;
			}
		}, -1);
		Game.untilState(5);
		assertEquals(25, world.scene);
		assertEquals(50, world.subScene);
	}

	@Test
	public void threeHitsOrFallingBehindTheFoxesLoseToTheTitle() throws Exception {
		Game.ready();
		final GameScene world = Game.load("24", 45);
		Game.startPlay();
		// Scene 24 takes three hits to lose, one more than scene 14, and the loss goes to state 3
		// instead of the loss menu.
		for (int hit = 0; hit < 3; hit++)
			hitByTheNextDrop(world);
		Game.untilState(3);

		Game.load("24", 45);
		Game.startPlay();
		Game.sprites()[1].y = world.player.y - 150;
		Game.untilState(3);
	}
}
