/*
 * Drives the title menu: opening the cover, stepping through its items, and the settings, help and
 * about screens. animStep reads the private animation counter through Game.field. The first test
 * waits for it to reach 11 with the cover open and expects 0 once the cover has closed before the
 * about screen opens. The settings test checks that the sound choice is written to the
 * HipHop_Sound store, is read back on a fresh loading pass and silences the title music.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class TitleMenuTest {
	private static int animStep() {
		return ((Integer) Game.field(Game.screen, "animStep")).intValue();
	}

	@Test
	public void fireOpensTheCoverAndTheChoiceStepsOverContinueWithoutASave() throws Exception {
		final GameScreen screen = Game.toTitle();
		Game.soft("确定");
		Game.until("the cover is open", new Game.Check() {
			public boolean ok() {
				return animStep() == 11;
			}
		});
		assertEquals(0, screen.selectedIndex);
		// With no save, LEFT from item 0 skips item 1 and lands on item 2, so LEFT moves towards
		// higher indices and RIGHT towards lower ones.
		Game.action(Canvas.LEFT);
		assertEquals("继续游戏 is stepped over", 2, screen.selectedIndex);
		Game.action(Canvas.RIGHT);
		assertEquals(0, screen.selectedIndex);
		Game.action(Canvas.RIGHT);
		assertEquals("RIGHT wraps to the last item", 5, screen.selectedIndex);
		Game.action(Canvas.LEFT);
		assertEquals("LEFT wraps to the first item", 0, screen.selectedIndex);
		// Three LEFT steps from 0 give 2, 3 and 4, with item 1 skipped again.
		Game.action(Canvas.LEFT);
		Game.action(Canvas.LEFT);
		Game.action(Canvas.LEFT);
		assertEquals(4, screen.selectedIndex);
		Game.fire();
		Game.untilState(6);
		assertEquals("the cover closed before the screen opened", 0, animStep());
		Game.soft("返回");
		assertEquals(3, screen.state);
	}

	@Test
	public void settingsSwitchTheSoundAndTheChoiceIsKept() throws Exception {
		final GameScreen screen = Game.toTitle();
		Game.choose(2);
		assertEquals(9, screen.state);
		Game.soft("变更");
		int[] settings = (int[]) Game.field(screen, "settingValues");
		assertEquals("sound off", 1, settings[0]);
		RecordStore store = RecordStore.openRecordStore("HipHop_Sound", false);
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
		Game.soft("返回");
		Game.untilState(3);
		Thread.sleep(300);
		assertEquals("no music with sound off", -1, Game.playing());

		// a new start reads the setting back at its loading step 8
		settings[0] = 0;
		// Setting state 2 makes the game run its loading pass again before returning to the title.
		screen.setState((byte) 2);
		Game.untilState(3);
		assertEquals(1, ((int[]) Game.field(screen, "settingValues"))[0]);
		Thread.sleep(300);
		// The stored setting keeps the title music silent after the reload as well.
		assertEquals(-1, Game.playing());

		Game.choose(2);
		Game.soft("变更");
		assertEquals("sound on", 0, ((int[]) Game.field(screen, "settingValues"))[0]);
		Game.soft("返回");
		Game.until("the title music plays", new Game.Check() {
			public boolean ok() {
				return Game.playing() == 0;
			}
		});
	}

	@Test
	public void helpShowsStoryOrControlsAndBackLeadsToTheListThenTheTitle() throws Exception {
		final GameScreen screen = Game.toTitle();
		Game.choose(3);
		assertEquals(8, screen.state);
		// The help list has two entries, so DOWN from 1 wraps to 0 and UP goes back to 1.
		Game.action(Canvas.DOWN);
		assertEquals(1, screen.selectedIndex);
		Game.action(Canvas.DOWN);
		assertEquals("DOWN wraps", 0, screen.selectedIndex);
		Game.action(Canvas.UP);
		assertEquals(1, screen.selectedIndex);
		Game.fire();
		assertTrue("the controls text", screen.lines[0].indexOf("操作方法") >= 0);
		Game.assertScrolls();
		Game.soft("返回");
		assertEquals(8, screen.state);
		assertEquals("back in the list", 1, ((Integer) Game.field(screen, "menuMode")).intValue());
		Game.fire();
		assertTrue("the story text", screen.lines[0].indexOf("游戏简介") >= 0);
		// Two back presses are needed here: the first returns to the list, the second to the title
		// state 3.
		Game.soft("返回");
		Game.soft("返回");
		assertEquals(3, screen.state);
	}

	@Test
	public void aboutScrollsItsTextAndBackReturnsToTheTitle() throws Exception {
		final GameScreen screen = Game.toTitle();
		Game.choose(4);
		assertEquals(6, screen.state);
		assertTrue(screen.lines[0].indexOf("应用程序名称") >= 0);
		Game.assertScrolls();
		Game.soft("返回");
		assertEquals(3, screen.state);
	}
}
