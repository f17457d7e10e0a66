/*
 * Each chase stage is expected to switch the playing sound to 3, and stage 201 to switch it back
 * to 1. Loads alternate between the two, so every expected sound differs from the one before it.
 */
import org.junit.Test;

public class MusicTest {
	private static void plays(String stage, int subScene, final int sound) throws Exception {
		Game.load(stage, subScene);
		Game.until("sound " + sound + " in " + stage, new Game.Check() {
			public boolean ok() {
				return Game.playing() == sound;
			}
		});
	}

	@Test
	public void chaseScenesPlayTheChaseMusicAndTheOthersTheWorldMusic() throws Exception {
		Game.ready();
		String[] chases = { "14", "1516", "1819", "2021", "24", "26" };
		int[] subScenes = { 5, 2, 20, 26, 45, 50 };
		for (int i = 0; i < chases.length; i++) {
			plays("201", 2, 1);
			plays(chases[i], subScenes[i], 3);
		}
	}
}
