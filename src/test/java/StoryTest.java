/*
 * Plays each story cut-scene from an entry state, then pages it with FIRE through Game.page until
 * a check on the scene, the subScene and the screen state passes. The load helper readies the game
 * and keeps the loaded scene in the static world field, which the checks in pageInto and
 * pageToFreePlay read, so load must run before either of them. Several tests reach their entry
 * state by writing subScene, eventPending, overlayState or autoPlay directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The cut-scenes of the story, each from the state the game leaves at its entry, paged with FIRE
 * until it hands on.
 */
public class StoryTest {
	/**
	 * Reassigned by every load call and read from inside the anonymous checks.
	 */
	private static GameScene world;

	private static GameScene load(String stage, int subScene) throws Exception {
		Game.ready();
		return world = Game.load(stage, subScene);
	}

	/**
	 * Passes only when state 5 is reached with both the wanted scene and the wanted subScene, so
	 * paging stops at that hand-off and not at an earlier state-5 pause in another scene.
	 */
	private static void pageInto(final int scene, final int subScene) throws Exception {
		Game.page("scene " + scene + " in subScene " + subScene, new Game.Check() {
			public boolean ok() {
				return world.scene == scene && world.subScene == subScene && Game.screen.state == 5;
			}
		});
	}

	/**
	 * Marks the end of a cut-scene, with nothing queued and auto play off.
	 */
	private static void pageToFreePlay() throws Exception {
		Game.page("free play", new Game.Check() {
			public boolean ok() {
				return !world.eventPending && !Game.screen.autoPlay && Game.screen.state == 5;
			}
		});
	}

	@Test
	public void theBridgeWonLeadsToChapterTwoAndTheIntroInFifteen() throws Exception {
		load("1516", 2);
		Game.startPlay();
		for (int crossing = 0; crossing < 3; crossing++) {
			// Setting y to -16 puts the player above the top edge of the map. After three such
			// crossings, 300 ms apart, the bridge event is expected to be pending.
			world.player.y = -16;
			Thread.sleep(300);
		}
		assertTrue(world.eventPending);
		pageInto(15, 5);
		pageToFreePlay();
		assertEquals(0, world.overlayState);
		assertEquals("left where the intro put it", 176, world.player.x);
		assertEquals(128, world.player.y);
		assertEquals(1, Game.screen.stageIndex);
	}

	@Test
	public void crossingEventFiftyOneInSevenStartsTheDialogIntoTheChase() throws Exception {
		load("607", 5);
		Game.holdUntil(Game.screen.getKeyCode(Canvas.RIGHT), "event 51", new Game.Check() {
			public boolean ok() {
				return world.eventPending;
			}
		});
		assertEquals(2, Game.screen.stageIndex);
		pageInto(14, 5);
		assertEquals("the chase starts with its help", 3, world.overlayState);
		assertEquals(2, world.player.lane);
		// 50 * 16 - 40 = 760, which is 40 pixels above the top of row 50, where the chase is
		// expected to place the player.
		assertEquals(50 * 16 - 40, world.player.y);
	}

	@Test
	public void catchingTheRunnerPlaysTheBridgeAndChapterElevenIntoFifteen() throws Exception {
		load("14", 5);
		Game.startPlay();
		// as the catch leaves it (ChaseTest plays the catch)
		Game.set(world, "active", Boolean.TRUE);
		world.subScene = 7;
		world.eventPending = true;
		pageInto(27, 10);
		assertEquals(5, Game.screen.stageIndex);
		pageInto(15, 16);
		assertEquals("arrival cell of 615", 176, world.player.x);
		assertEquals(272, world.player.y);
	}

	@Test
	public void continuingAfterAChaseLostPlaysChapterFifteenIntoSeven() throws Exception {
		load("14", 5);
		Game.startPlay();
		// Putting sprite 0 150 pixels above the player is expected to lose the chase, which brings
		// state 17, whose confirm key then continues the story.
		Game.sprites()[0].y = world.player.y - 150;
		Game.untilState(17);
		Game.soft("确定");
		pageInto(7, 12);
		assertEquals("placed by setupStage(7)", 96, world.player.x);
		assertEquals(336, world.player.y);
	}

	@Test
	public void chapterSeventeenInEightFollowsEachRoute() throws Exception {
		load("708", 12);
		assertEquals(6, Game.screen.stageIndex);
		// The scene 12 route ends without a hand-off: subScene becomes 13, with no event pending
		// and the page index left at 9.
		Game.page("the scene 12 route stops", new Game.Check() {
			public boolean ok() {
				return world.subScene == 13;
			}
		});
		assertFalse(world.eventPending);
		assertEquals(9, Game.screen.pageIndex);

		load("708", 15);
		pageInto(6, 16);
		assertEquals("arrival cell of 706", 224, world.player.x);
		load("708", 17);
		pageInto(6, 20);

		load("708", 11);
		assertEquals(7, Game.screen.stageIndex);
		pageToFreePlay();
		assertEquals(8, world.scene);
		assertEquals(11, world.subScene);
	}

	@Test
	public void theStelesLostRetellChapterSeventeenIntoFifteen() throws Exception {
		Game.ready();
		Game.set(Game.world(), "active", Boolean.TRUE);
		load("1819", 20);
		Game.startPlay();
		// Taking 201 off timeRef makes the steles' clock run out. The check waits for the loss,
		// which sets subScene 11 and clears active.
		world.timeRef -= 201;
		Game.until("the loss", new Game.Check() {
			public boolean ok() {
				return world.subScene == 11;
			}
		});
		assertFalse(((Boolean) Game.field(world, "active")).booleanValue());
		pageInto(15, 11);
		assertEquals("arrival cell of 1715", 208, world.player.x);
		assertEquals(80, world.player.y);
	}

	@Test
	public void theFoxFallsInEighteen() throws Exception {
		load("1918", 25);
		assertEquals(10, Game.screen.stageIndex);
		pageToFreePlay();
		assertEquals(26, world.subScene);
		assertEquals(18, world.scene);
	}

	@Test
	public void theArrowsWonPlayChapterTwentyOneAndTheBattleIntoTheFields() throws Exception {
		load("2021", 26);
		// Standing at (7, 9) with subScene 35 and an event pending is the entry this test sets up
		// for the arrows won.
		Game.feetOn(7, 9);
		world.subScene = 35;
		world.eventPending = true;
		pageInto(4, 35);
		assertEquals(13, Game.screen.stageIndex);
		pageInto(5, 35);
		assertEquals(14, Game.screen.stageIndex);
	}

	@Test
	public void theFieldsWonLeadThroughFourIntoTheKeyGameAndOnToTheFoxes() throws Exception {
		load("5", 35);
		world.subScene = 40;
		world.overlayState = 2;
		world.eventPending = true;
		Game.screen.autoPlay = true;
		pageInto(4, 40);
		pageInto(22, 40);
		Game.page("the key game", new Game.Check() {
			public boolean ok() {
				return world.subScene == 41;
			}
		});
		Game.startPlay();
		// Once the key game is playing, timing it out leads the story through scene 23 and then
		// scene 24, both in subScene 45.
		Game.timeOut();
		pageInto(23, 45);
		assertEquals(17, Game.screen.stageIndex);
		pageInto(24, 45);
	}

	@Test
	public void theTwoFoxesAndTheEndingReturnToTheTitle() throws Exception {
		load("25", 50);
		assertEquals(18, Game.screen.stageIndex);
		pageInto(26, 50);
		Game.startPlay();
		// From cell (20, 6), holding RIGHT reaches event 56, which sets subScene 60. The paging
		// then runs through the ending until the title state 3.
		Game.feetOn(20, 6);
		Game.holdUntil(Game.screen.getKeyCode(Canvas.RIGHT), "event 56", new Game.Check() {
			public boolean ok() {
				return world.subScene == 60;
			}
		});
		Game.page("the title", new Game.Check() {
			public boolean ok() {
				return Game.screen.state == 3;
			}
		});
	}
}
