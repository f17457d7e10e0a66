/*
 * Chooses title item 5, expects screen state 10, then waits until the MIDlet reports destroyed and
 * checks the screen stopped running.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitTest {
	@Test
	public void exitShowsTheThanksScreenThenEndsTheMidlet() throws Exception {
		final GameScreen screen = Game.toTitle();
		Game.choose(5);
		assertEquals(10, screen.state);
		Game.until("the MIDlet is destroyed", new Game.Check() {
			public boolean ok() {
				// Game.field searches the class and its superclasses for the field, so this works
				// wherever "destroyed" is declared.
				return ((Boolean) Game.field(GameMidlet.midlet, "destroyed")).booleanValue();
			}
		});
		assertEquals(Boolean.FALSE, Game.field(screen, "running"));
	}
}
