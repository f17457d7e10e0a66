import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It shows the one GameScreen and loads the frame packs and the
 * dialog texts for it.
 */
public class GameMidlet extends MIDlet {
	public static GameMidlet midlet;
	GameScreen screen;

	public GameMidlet() {
		midlet = this;
	}

	/** Runs at the start and again after a pause, so the screen is created once. */
	protected void startApp() {
		if (this.screen == null)
			this.screen = new GameScreen();
		Display.getDisplay(this).setCurrent(this.screen);
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	/**
	 * A frame pack has the layout of the sound pack (see GameScreen.readChunks), and each
	 * chunk is one PNG frame.
	 */
	public Image[] loadFrames(String resourceName) {
		byte[][] chunks = this.screen.readChunks(resourceName);
		Image[] frames = new Image[chunks.length];
		for (int i = 0; i < chunks.length; i++)
			frames[i] = Image.createImage(chunks[i], 0, chunks[i].length);
		return frames;
	}

	/** The dialog pages of one stage: "/dialog<stageIndex>.txt" in UTF-8, one page a line. */
	public String[] loadTexts(int stageIndex) {
		Vector pages = new Vector();
		StringBuffer page = new StringBuffer();
		try {
			InputStreamReader reader = new InputStreamReader(getClass()
					.getResourceAsStream("/dialog" + stageIndex + ".txt"), "UTF-8");
			for (int c = reader.read(); c != -1; c = reader.read())
				if (c != '\n')
					page.append((char) c);
				else {
					pages.addElement(page.toString());
					page.setLength(0);
				}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (page.length() > 0)
			pages.addElement(page.toString());
		String[] texts = new String[pages.size()];
		pages.copyInto(texts);
		return texts;
	}
}
