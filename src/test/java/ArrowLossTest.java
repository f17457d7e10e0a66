/*
 * Plays the scene 21 arrow game wrong four times and checks that the loss, once FIRE has paged its
 * dialog, ends in subScene 11 with the game inactive and the player free to walk; the game started
 * again begins at sequence 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ArrowLossTest {
	@Test
	public void fourErrorsLoseAndThePlayerWalksOn() throws Exception {
		final GameScene world = ArrowTest.start();
		String[] sequences = (String[]) Game.field(world, "arrowSequences");
		for (int error = 1; error <= 4; error++) {
			ArrowTest.untilSettled(world);
			// Each press is an error because it sends the opposite of the sequence's first
			// character; ArrowTest.arrow sends LEFT for '0' and RIGHT for '1'.
			ArrowTest.arrow(sequences[world.level].charAt(0) == '0' ? '1' : '0');
			assertEquals(error, world.errorCount);
		}
		Game.untilLost();
		// FIRE pages the dialog for as long as autoPlay is set.
		while (Game.screen.autoPlay)
			Game.fire();
		Game.until("the loss banner ends", new Game.Check() {
			public boolean ok() {
				return world.overlayState == 0;
			}
		});
		assertEquals(11, world.subScene);
		assertFalse(((Boolean) Game.field(world, "active")).booleanValue());
		int y = world.player.y;
		Game.hold(Game.screen.getKeyCode(Canvas.DOWN), 300);
		assertTrue("the player walks on", world.player.y > y);

		// played again, as after loading a save, it starts with the first sequence
		ArrowTest.start();
		ArrowTest.untilSettled(world);
		assertEquals(0, world.level);
	}

}
