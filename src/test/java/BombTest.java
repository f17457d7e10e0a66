/*
 * Loads scene 26 and waits for a bomb. Checks that the bomb lands on the player's x and y, and
 * that standing still loses and leads back to the title state 3.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Scene 26: the bombs. */
public class BombTest {
	@Test
	public void aBombFallsWhereThePlayerStandsAndStandingStillLoses() throws Exception {
		Game.ready();
		final GameScene world = Game.load("26", 50);
		Game.startPlay();
		Game.until("a bomb", new Game.Check() {
			public boolean ok() {
				return ((Boolean) Game.field(world, "bombActive")).booleanValue();
			}
		});
		assertEquals(world.player.x, world.bombX);
		assertEquals(world.player.y, world.bombY);
		Game.untilLost();
		Game.untilState(3);
	}
}
