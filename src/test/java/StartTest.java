/*
 * Covers the start-up and the pause. The first test skips both logos with keys and waits for the
 * title state. It then checks what loading left behind: six player frames, 17 event images, every
 * UI image, seven sounds, no save and a cover image. Finally it waits for sound 0. The second test
 * hides and shows the screen: no sound may play while hidden, sound 0 must start again afterwards,
 * and the title state, the running flag and the logo image must remain.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
	@Test
	public void logosAndLoadingLeadToTheTitleWithItsMusic() throws Exception {
		final GameScreen screen = Game.start();
		Game.untilState(0);
		Game.key(53);
		assertEquals("a key skips the first logo", 1, screen.state);
		Game.key(35);
		assertEquals("a key skips the second logo", 2, screen.state);
		Game.untilState(3);
		GameScene world = Game.world();
		for (int i = 0; i < 6; i++)
			assertNotNull("player frame " + i, world.playerFrames[i]);
		assertEquals(17, world.eventImages.length);
		for (int i = 0; i < world.uiImages.length; i++)
			assertNotNull("ui image " + i, world.uiImages[i]);
		assertEquals(7, ((Object[]) Game.field(screen, "sounds")).length);
		assertFalse("no save yet", ((Boolean) Game.field(screen, "hasSave")).booleanValue());
		assertNotNull(Game.field(screen, "coverImage"));
		Game.until("the title music plays", new Game.Check() {
			public boolean ok() {
				return Game.playing() == 0;
			}
		});
	}

	@Test
	public void pauseStopsTheSoundAndResumeRestartsTheTitleMusic() throws Exception {
		final GameScreen screen = Game.toTitle();
		Game.until("the title music plays", new Game.Check() {
			public boolean ok() {
				return Game.playing() == 0;
			}
		});
		// hideNotify and showNotify are called directly, in the same way the platform calls them
		// when the canvas leaves and regains the display.
		screen.hideNotify();
		assertEquals("hidden, no sound plays", -1, Game.playing());
		screen.showNotify();
		Game.until("the title music plays again", new Game.Check() {
			public boolean ok() {
				return Game.playing() == 0;
			}
		});
		assertEquals(3, screen.state);
		assertTrue(((Boolean) Game.field(screen, "running")).booleanValue());
		assertTrue(Game.field(screen, "logoImage") instanceof Image);
	}
}
