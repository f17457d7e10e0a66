import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.media.Player;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet headless, as the phone host does, and drives its screen with keys and soft
 * keys. One game per JVM: surefire forks a JVM per test class.
 */
class Game {
	static GameScreen screen;

	static GameScreen start() throws Exception {
		if (screen == null) {
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
					"GameMidlet" });
			until("the MIDlet shows its screen", new Check() {
				public boolean ok() {
					return GameMidlet.midlet != null && GameMidlet.midlet.screen != null;
				}
			});
			screen = GameMidlet.midlet.screen;
		}
		return screen;
	}

	interface Check {
		boolean ok();
	}

	static void until(String what, Check check) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting until " + what);
			Thread.sleep(20);
		}
	}

	/** The scene has loaded and is on screen. */
	static Check inPlay(final int scene) {
		return new Check() {
			public boolean ok() {
				return world().scene == scene && screen.state == 5;
			}
		};
	}

	static void untilState(final int state) throws InterruptedException {
		until("state " + state, new Check() {
			public boolean ok() {
				return screen.state == state;
			}
		});
	}

	/** Presses and releases a key, then gives the game loop a few ticks. */
	static void key(int keyCode) throws InterruptedException {
		screen.keyPressed(keyCode);
		screen.keyReleased(keyCode);
		Thread.sleep(200);
	}

	static void action(int gameAction) throws InterruptedException {
		key(screen.getKeyCode(gameAction));
	}

	static void fire() throws InterruptedException {
		action(Canvas.FIRE);
	}

	/** The soft key whose command carries this label. */
	static void soft(String label) throws InterruptedException {
		screen.commandAction(new Command(label, Command.OK, 1), screen);
		Thread.sleep(200);
	}

	/** Past the logos and the loading. */
	static GameScreen ready() throws Exception {
		start();
		if (screen.state < 2) {
			untilState(0);
			key(53);
			key(53);
		}
		until("loaded", new Check() {
			public boolean ok() {
				return screen.state > 2;
			}
		});
		return screen;
	}

	/** The title menu with its cover closed, from wherever the start is. */
	static GameScreen toTitle() throws Exception {
		ready();
		untilState(3);
		until("the cover is closed", new Check() {
			public boolean ok() {
				return ((Integer) field(screen, "animStep")).intValue() == 0;
			}
		});
		return screen;
	}

	/** Opens the cover, moves the choice to the item and opens it with FIRE. */
	static void choose(final int item) throws Exception {
		toTitle();
		fire();
		until("the cover is open", new Check() {
			public boolean ok() {
				return ((Integer) field(screen, "animStep")).intValue() == 11;
			}
		});
		while (screen.selectedIndex != item)
			action(Canvas.LEFT);
		fire();
		until("the chosen screen", new Check() {
			public boolean ok() {
				return screen.state != 3;
			}
		});
	}

	/**
	 * Loads a stage as the game's own loading does: the stage key and the subScene it keeps, with
	 * no cut-scene or dialog left running.
	 */
	static GameScene load(String stage, int subScene) throws Exception {
		GameScene world = world();
		world.eventPending = false;
		screen.autoPlay = false;
		world.subScene = subScene;
		world.nextStage = stage;
		screen.setState((byte) 4);
		untilState(5);
		return world;
	}

	/** Holds a key down, as a player does to walk, until the check holds. */
	static void holdUntil(int keyCode, String what, Check check) throws InterruptedException {
		screen.keyPressed(keyCode);
		try {
			until(what, check);
		} finally {
			screen.keyReleased(keyCode);
		}
	}

	static void hold(int keyCode, long millis) throws InterruptedException {
		screen.keyPressed(keyCode);
		Thread.sleep(millis);
		screen.keyReleased(keyCode);
	}

	/** Puts the player's feet on a cell, as the game places it at an arrival cell. */
	static void feetOn(int col, int row) {
		Sprite player = world().player;
		player.x = col * 16;
		player.y = (row - 1) * 16;
	}

	/** FIRE on a mini-game's help text, then its start banner runs out. */
	static void startPlay() throws InterruptedException {
		final GameScene world = world();
		fire();
		until("the game starts", new Check() {
			public boolean ok() {
				return world.overlayState == 0;
			}
		});
	}

	static Sprite[] sprites() {
		return (Sprite[]) field(world(), "sprites");
	}

	/** Pages the dialog with FIRE whenever one shows, until the check holds. */
	static void page(String what, Check done) throws Exception {
		long end = System.currentTimeMillis() + 90000;
		while (!done.ok()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out paging until " + what);
			if (screen.state == 5 && screen.autoPlay)
				fire();
			else
				Thread.sleep(50);
		}
	}

	/** Waits for the mini-game's loss banner. */
	static void untilLost() throws InterruptedException {
		final GameScene world = world();
		until("the loss", new Check() {
			public boolean ok() {
				return world.overlayState == 1;
			}
		});
	}

	/** A mini-game reloaded after its loss shows its help again. */
	static void untilRestarted() throws InterruptedException {
		final GameScene world = world();
		until("the game starts again", new Check() {
			public boolean ok() {
				return screen.state == 5 && world.overlayState == 3;
			}
		});
	}

	/** Moves a 60-second mini-game clock past its end. */
	static void timeOut() {
		set(world(), "lastTick", Long.valueOf(System.currentTimeMillis() - 61000));
	}

	/** A text screen's lines move up while it shows. */
	static void assertScrolls() throws InterruptedException {
		int y = ((Integer) field(screen, "textScrollY")).intValue();
		Thread.sleep(300);
		if (((Integer) field(screen, "textScrollY")).intValue() >= y)
			throw new AssertionError("the text does not scroll");
	}

	static Object field(Object target, String name) {
		for (Class c = target.getClass(); c != null; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(target);
			} catch (NoSuchFieldException e) {
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		throw new AssertionError("no field " + name);
	}

	static void set(Object target, String name, Object value) {
		try {
			Field f = target.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.set(target, value);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static GameScene world() {
		return (GameScene) field(screen, "world");
	}

	/** The sound that plays now, or -1. */
	static int playing() {
		Player[] sounds = (Player[]) field(screen, "sounds");
		for (int i = 0; i < sounds.length; i++)
			if (sounds[i] != null && sounds[i].getState() == Player.STARTED)
				return i;
		return -1;
	}
}
