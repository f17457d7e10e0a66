/*
 * Runs a mobile game's screens as a byte-coded state machine on one MIDP Canvas. setState swaps
 * the soft-key commands, loads the images a state needs, and resets frameTick; paint then sends
 * each frame to that state's draw method, and many draw methods change state once frameTick
 * reaches a count. A thread started in the constructor loops in run: while running, in play it
 * feeds the held key to the world and updates it, then repaints, waits for the paint, and sleeps
 * frameDelay. Splash loading and level loading are spread over frames, one step per paint, through
 * loadStep. Keys arrive in keyPressed as game actions, and soft keys arrive in commandAction,
 * matched by label text. Settings, the save game and high scores are kept in RecordStores, and
 * music comes from a chunked resource played through MMAPI Players.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameScreen extends Canvas implements CommandListener, Runnable {
	/**
	 * Created when the splash state is entered; the loading steps fill its image arrays, and play,
	 * world-menu and loading drawing read from it.
	 */
	private GameScene world = null;
	protected Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC,
			Font.SIZE_LARGE);
	/**
	 * Measured once from the large italic font and used for line spacing and wrapping, even where
	 * drawing switches the Graphics to a small system font.
	 */
	private int fontHeight = font.getHeight();
	/**
	 * Number of paints since the last setState. paint increments it after drawing, so the first
	 * frame of a state sees 0 and tests such as frameTick == 1 fire on the second frame.
	 */
	protected int frameTick = 0;
	public byte state = 0;
	public static final byte STATE_FIRST_LOGO = 0;
	public static final byte STATE_LOGO = 1;
	public static final byte STATE_SPLASH = 2;
	public static final byte STATE_TITLE = 3;
	public static final byte STATE_LEVEL_LOADING = 4;
	public static final byte STATE_PLAY = 5;
	public static final byte STATE_INFO = 6;
	public static final byte STATE_TRANSITION = 7;
	public static final byte STATE_HELP = 8;
	public static final byte STATE_SETTINGS = 9;
	public static final byte STATE_THANKS = 10;
	public static final byte STATE_STORY = 11;
	public static final byte STATE_TEXT = 13;
	public static final byte STATE_GAME_MENU = 16;
	public static final byte STATE_WORLD_MENU = 17;
	/**
	 * Seven players built by loadSounds: indexes 0 to 4 hold MIDI data and 5 to 6 hold WAV data.
	 */
	private Player[] sounds;
	/**
	 * Index of the player last asked to play, or -1 when none; stopSound clears it.
	 */
	private int currentSound;
	/**
	 * Set at splash load step 9 and by saveGame. While false, the title skips the continue item
	 * and the load-save menu choices do nothing.
	 */
	private boolean hasSave;
	protected int screenWidth;
	protected int screenHeight;
	private Thread thread;
	/**
	 * Milliseconds the game thread sleeps after each repaint.
	 */
	private long frameDelay;
	/**
	 * Cleared by hideNotify and by the thanks screen. While false, run stops updating and
	 * painting.
	 */
	private boolean running;
	/**
	 * True while a menu was opened from inside play. It stops world updates in run and makes Back
	 * return to the game menu.
	 */
	protected boolean finished;
	/**
	 * Step counter shared by the splash loader (loadStage) and the level loader (loadGameData);
	 * each is reset to 0 when its state is entered.
	 */
	private int loadStep;
	/**
	 * Highlighted row for whichever menu is showing; the title, help, game, world and settings
	 * menus all share it.
	 */
	protected int selectedIndex;
	private int optionCount;
	/**
	 * Wrapped lines that drawText scrolls.
	 */
	protected String[] lines;
	protected int stageIndex;
	/**
	 * Pages of stage text for stageIndex; pageLines holds the wrapped lines of page pageIndex.
	 */
	protected String[] stageData;
	protected String[] pageLines;
	/**
	 * Y of the first scrolled line. It starts near the bottom and moves up until it passes
	 * -textScrollLimit.
	 */
	private int textScrollY;
	private int textScrollLimit;

	private Image logoImage;
	private Image logoImage2;
	private Image menuImage;
	private Image coverImage;
	/**
	 * Title menu slide position, from 0 (closed, cover shown) to 11 (fully open). slideOpen says
	 * which way drawTitle moves it.
	 */
	private int animStep;
	private boolean slideOpen;
	/**
	 * When true, key presses are not stored in lastKey, and FIRE in play pages through the stage
	 * text.
	 */
	boolean autoPlay;
	protected int pageIndex;
	private Command leftCommand;
	private Command rightCommand;
	private static final String[] mainMenuItems = { "新游戏", "继续游戏", "游戏设置",
			"游戏帮助", "关于", "退出" };
	/**
	 * Row format: label, then the text for value 0, then the text for value 1. drawSettings picks
	 * the column with settingValues[i] + 1.
	 */
	private static final String[][] soundOptions = { { "音效:  ", "开启", "关闭" } };
	/**
	 * settingValues[0] == 0 means sound is on; playSound does nothing for any other value.
	 */
	private int[] settingValues;
	private static RecordStore recordStore;
	/**
	 * Store names are indexed by the settingType passed to saveSetting and loadSetting.
	 */
	private static String[] recordStoreNames = { "HipHop_Sound",
			"HipHop_Game" };
	private static byte[] recordBytes;
	protected String[] tipTexts;
	private static final String[] gameMenuItems = { "返回游戏", "读取记录", "游戏帮助",
			"游戏设置", "返回菜单" };
	private static final String[] helpMenuItems = { "游戏剧情", "操作说明" };
	private String[] menuItems;
	protected int[] scores;
	private String[] storyText;
	/**
	 * 1 shows the help list, 2 shows one help text, and 0 is set when Back leaves help for the
	 * title.
	 */
	private int menuMode;
	/**
	 * Temporary frame pool filled from a resource during one loading step, copied into the world's
	 * arrays, then released.
	 */
	protected Image[] loadedImages;
	/**
	 * Flags, one per ground and covering image, that level loading step 3 sets for images the map
	 * uses; steps 4 and 5 load only the flagged ones.
	 */
	int[] groundLoaded;
	int[] coveringLoaded;
	public static boolean musicEnabled = true;
	public static boolean sfxEnabled = true;
	public Random random;
	/**
	 * Last key code pressed, or -100 for none. run passes it to the world every frame until
	 * keyReleased clears it.
	 */
	int lastKey;
	public int lastAction;
	public int eventCount;
	private byte[][] soundData;
	/**
	 * Sound id and loop count last started, so showNotify can restart it. setState clears the id
	 * to -1.
	 */
	private int[] savedSound;
	private boolean pendingResume;
	/**
	 * Set before entering level loading from a continue or load choice. loadGameData then reads
	 * the save at step 0 and restores the player position at step 7.
	 */
	private boolean loadingSave;

	public GameScreen() {
		// One setting slot: sound on (0) by default until loadSetting reads the stored value.
		this.settingValues = new int[] { 0 };
		this.tipTexts = new String[] {
				"",
				"成功驱除三块田地中的蝗虫，并为每块田地降雨，就算成功。有一块田地被蝗虫吃光就算失败。当进度槽增长到90%处，玩家按调查键可为此田地降雨。",
				"",
				"",
				"60秒内，玩家抓住所有老鼠即告胜利。60秒内没有抓住所有老鼠即失败。",
				"60秒内，玩家将箱子压住所有地面上的标识，就算胜利。60秒内没有压住所有标识就算失败\n",
				"90秒内，狐狸精没有离开蛋生视线，并且没被臭气喷到，或者碰到狐狸精就算胜利。狐狸精离开视线或被臭气两次喷到即告失败。",
				"玩家需要按键来保持自己的中心位置，避免掉下绳索桥。玩家需要按键来躲避闪电、飞鸟。",
				"60秒内玩家对所有的“石碑”调查两次（放上纸、拿下纸），就算胜利。反之，则算失败。",
				"按照屏幕提示的漂书方向，漂20次就算胜利！注意如果失误太多纸张就会被水流冲走！",
				"成功按照提示按键，失误小于4次就算成功。失误四次就算失败。",
				"90秒内，两只狐狸精没有离开蛋生视线，并且没被臭气喷到，或者碰到其中一只狐狸精就算胜利。  狐狸精离开视线或被臭气喷到三次即告失败。",
				"到达高塔前位置，就算胜利。被草人碰到，或被闪电击中就算失败。", };
		this.storyText = new String[] {
				"[游戏简介]\n天宫《秘书阁》执事袁公为使天书造福于民，私自将天书刻于云梦山的石壁上。玉帝大怒，便将其革职，并命他终身看守其洞。 \n有一天，袁公接到一只仙鹤蛋，将其放入炼丹炉中一起修炼。而云梦山有有三只狐狸，知道天书这一回事，一心想要偷取天书。于是，它们趁袁公上天述职之机，偷吃仙丹，变成人型并将蛋一并带下山下人间。蛋中生出一个孩子，名为“蛋生”。在袁公指点之下，蛋生成功将刻在石壁上的天书拓下并装订成册，学习其中的108种法术，造福人民。但是三只狐狸精却最终发现天书的下落，设计偷取天书，蛋生为寻找和夺回天书，与狐狸精展开法术大战。\n",
				"[操作方法]\n左功能键：\n返回\n右功能键：\n确认键或游戏菜单\n方向键上、数字键2:\n角色向上移动\n方向键下、数字键8:\n角色向下移动\n方向键左、数字键4:\n角色向左移动\n方向键右、数字键6:\n角色向右移动\n数字键 #\n调查键\n", };
		this.optionCount = 0;
		this.frameTick = 0;
		this.lastKey = -100;
		this.savedSound = new int[] { -1, -1 };
		this.pendingResume = false;
		// 223 slots, matching the item index bound tested in loadGameData step 3.
		this.loadedImages = new Image[223];
		this.screenWidth = getWidth();
		this.screenHeight = getHeight();
		this.currentSound = -1;
		this.frameDelay = 60L;
		this.loadingSave = false;
		// Loads the first logo and sets the state before the thread starts, so the first paint
		// finds both in place.
		setState(STATE_FIRST_LOGO);
		setCommandListener(this);
		// The thread is started last, after every field that run and paint read has been set.
		this.thread = new Thread(this);
		this.running = true;
		this.thread.start();
	}

	/**
	 * Sends the frame to the draw method for the current state. Both logo states share drawLogo,
	 * and help shows either its list or a text depending on menuMode.
	 */
	protected void paint(Graphics g) {
		switch (this.state) {
		case STATE_FIRST_LOGO:
		case STATE_LOGO:
			drawLogo(g);
			break;
		case STATE_SPLASH:
			drawLoading(g);
			break;
		case STATE_TITLE:
			drawTitle(g);
			break;
		case STATE_LEVEL_LOADING:
			drawReading(g);
			break;
		case STATE_PLAY:
			this.world.paint(g);
			break;
		case STATE_TRANSITION:
			drawTransition(g);
			break;
		case STATE_INFO:
			drawText(g);
			break;
		case STATE_HELP:
			if (this.menuMode == 1)
				drawHelpMenu(g);
			else
				drawText(g);
			break;
		case STATE_SETTINGS:
			drawSettings(g);
			break;
		case STATE_THANKS:
			drawThanks(g);
			break;
		case STATE_TEXT:
			drawText(g);
			break;
		case STATE_GAME_MENU:
			drawGameMenu(g);
			break;
		case STATE_WORLD_MENU:
			this.world.paintMenu(g);
			break;
		default:
			break;
		}
		this.frameTick += 1;
		if (this.frameTick > Integer.MAX_VALUE)
			this.frameTick = 0;
	}

	/**
	 * In-game menu: rows are centred and placed fontHeight + 10 apart from y 25, with the selected
	 * row drawn outlined.
	 */
	private void drawGameMenu(Graphics g) {
		if (this.frameTick == 1)
			playSound(1, -1);
		g.setColor(0);
		g.fillRect(0, 0, this.screenWidth, this.screenHeight);
		for (int i = 0; i < gameMenuItems.length; i++)
			if (i == this.selectedIndex)
				drawOutlinedString(g, gameMenuItems[i], this.screenWidth / 2,
						25 + i * (this.fontHeight + 10), 17, 16776960, 0);
			else {
				g.setColor(16777215);
				g.drawString(gameMenuItems[i], this.screenWidth / 2, 25 + i
						* (this.fontHeight + 10), 17);
			}
	}

	/**
	 * Help list built from menuItems and optionCount, which setState(STATE_HELP) sets in mode 1;
	 * rows are 25 px apart from y 60.
	 */
	private void drawHelpMenu(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, this.screenWidth, this.screenHeight);
		for (int i = 0; i < this.optionCount; i++)
			if (this.selectedIndex == i)
				drawOutlinedString(g, this.menuItems[i], this.screenWidth / 2,
						60 + i * 25, 17, 16776960, 0);
			else {
				g.setColor(16777215);
				g.drawString(this.menuItems[i], this.screenWidth / 2, 60 + i
						* 25, 17);
			}
	}

	/**
	 * Shows the closing text for 20 frames, then stops the frame loop and asks the midlet to
	 * destroy itself.
	 */
	private void drawThanks(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, this.screenWidth, this.screenHeight);
		g.setColor(16777215);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		int y = this.screenHeight / 2 - 40;
		g.drawString("感谢使用", this.screenWidth / 2, y, 17);
		g.drawString("示例工作室产品！", this.screenWidth / 2, y + 20, 17);
		g.drawString("请访问", this.screenWidth / 2, y + 40, 17);
		g.drawString("game.studio.example", this.screenWidth / 2, y + 60, 17);
		if (this.frameTick > 20) {
			this.running = false;
			GameMidlet.midlet.destroyApp(true);
		}
	}

	/**
	 * Shared by both logo states. After 20 frames the first logo moves to the second, and the
	 * second moves to splash loading.
	 */
	private void drawLogo(Graphics g) {
		g.setColor(16777215);
		g.fillRect(0, 0, this.screenWidth, this.screenHeight);
		// If the image failed to load, this returns before the timer test, so only a key press
		// (handled in keyPressed) leaves the logo.
		if (this.logoImage == null)
			return;
		g.drawImage(this.logoImage, this.screenWidth / 2,
				this.screenHeight / 2, 3);
		if (this.state == STATE_LOGO)
			g.drawImage(this.logoImage2, 25, 0, 20);
		if (this.frameTick >= 20) {
			if (this.state == STATE_FIRST_LOGO)
				setState(STATE_LOGO);
			else
				setState(STATE_SPLASH);
		}
	}

	/**
	 * Title screen: the menu image slides open from the centre over animStep 0 to 11, and the menu
	 * words are drawn as vertical columns.
	 */
	private void drawTitle(Graphics g) {
		if (this.frameTick == 1)
			playSound(0, -1);
		if (this.logoImage == null)
			return;
		g.drawImage(this.logoImage, this.screenWidth / 2,
				this.screenHeight / 2, 3);
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		// At step 0 the cover shows, at 11 the whole menu image shows, and in between two clipped
		// copies grow outward. For step 5 the right clip starts at the centre and is 52 px wide;
		// the left clip ends near the centre and is 65 px wide.
		if (this.animStep == 0)
			g.drawImage(this.coverImage, this.screenWidth / 2,
					this.screenHeight - 102, 17);
		else if (this.animStep == 11)
			g.drawImage(this.menuImage, this.screenWidth / 2,
					this.screenHeight - 100, 17);
		else if (this.animStep < 11) {
			g.setClip(this.screenWidth / 2, this.screenHeight - 100,
					17 + this.animStep * 7, 80);
			g.drawImage(
					this.menuImage,
					this.screenWidth / 2 - this.menuImage.getWidth() + 17
							+ this.animStep * 4, this.screenHeight - 100, 20);
			g.setClip(this.screenWidth / 2 - 17 - this.animStep * 7,
					this.screenHeight - 100, 30 + this.animStep * 7, 80);
			g.drawImage(this.menuImage, this.screenWidth / 2 - 17
					- this.animStep * 4, this.screenHeight - 100, 20);
		}
		// Text clip of width animStep * 10 centred near the middle, so at step 0 no menu text is
		// visible.
		g.setClip(this.screenWidth / 2 - this.animStep * 4, this.screenHeight
				- 100, this.animStep * 10, 80);
		for (int i = 0; i < mainMenuItems.length; i++) {
			g.setColor(6386011);
			// Each item is one column at x = screenWidth - 45 - i * 17, so items run right to
			// left. Its characters are stacked 17 px apart and centred in about 55 px; continue is
			// greyed when there is no save.
			for (int j = 0; j < mainMenuItems[i].length(); j++)
				if ((!this.hasSave) && (i == 1))
					drawOutlinedChar(
							g,
							mainMenuItems[i].charAt(j),
							this.screenWidth - 45 - i * 17,
							this.screenHeight
									- 92
									+ (55 - (this.fontHeight - 2)
											* mainMenuItems[i].length()) / 2
									+ j * 17, 20, 7368816, 0);
				else if (this.selectedIndex == i)
					drawOutlinedChar(
							g,
							mainMenuItems[i].charAt(j),
							this.screenWidth - 45 - i * 17,
							this.screenHeight
									- 92
									+ (55 - (this.fontHeight - 2)
											* mainMenuItems[i].length()) / 2
									+ j * 17, 20, 0, 16776960);
				else
					g.drawChar(
							mainMenuItems[i].charAt(j),
							this.screenWidth - 45 - i * 17,
							this.screenHeight
									- 92
									+ (55 - (this.fontHeight - 2)
											* mainMenuItems[i].length()) / 2
									+ j * 17, 20);
		}
		// Opening advances one step per frame up to 11. Closing steps back, and only on reaching 0
		// is the chosen item acted on.
		if (this.slideOpen) {
			if (this.animStep < 11)
				this.animStep += 1;
		} else if (this.animStep > 0) {
			this.animStep -= 1;
			if (this.animStep == 0)
				if (this.selectedIndex == 0) {
					this.world.setupStage(0);
					setState(STATE_TEXT);
				} else if ((this.selectedIndex == 1) && (this.hasSave)) {
					this.world.setupStage(0);
					this.loadingSave = true;
					setState(STATE_LEVEL_LOADING);
				} else if (this.selectedIndex == 2) {
					setState(STATE_SETTINGS);
				} else if (this.selectedIndex == 3) {
					this.menuMode = 1;
					this.selectedIndex = 0;
					setState(STATE_HELP);
				} else if (this.selectedIndex == 4) {
					setState(STATE_INFO);
				} else if (this.selectedIndex == 5)
					setState(STATE_THANKS);
		}
	}

	/**
	 * Each paint runs one splash load step before drawing. Steps 0 to 9 run, and at loadStep 10
	 * the bar is full (10 * 8 = 80 px) and the title is entered in the same frame.
	 */
	private void drawLoading(Graphics g) {
		// Centres the logo together with the roughly 50 px of text and bar below it; this needs
		// logoImage from the splash load.
		int startY = (this.screenHeight - this.logoImage.getHeight() - 50) / 2;
		loadNextFrame();
		g.setColor(16777215);
		g.fillRect(0, 0, this.screenWidth, this.screenHeight);
		g.drawImage(this.logoImage, this.screenWidth / 2, startY, 17);
		startY += this.logoImage.getHeight() + 5;
		g.setColor(29372);
		g.fillRect(20, startY, this.screenWidth - 40, 2);
		startY += 4;
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.setColor(0);
		g.drawString("www.studio.example", this.screenWidth / 2, startY, 17);
		startY += 20;
		g.setColor(29372);
		g.drawString("加载中...", this.screenWidth / 2, startY, 17);
		startY += 20;
		g.setColor(29372);
		g.fillRect(this.screenWidth / 2 - 40, startY, this.loadStep * 8, 5);
		g.setColor(0);
		g.drawRect(this.screenWidth / 2 - 40, startY, 80, 5);
		if (this.loadStep == 10)
			setState(STATE_TITLE);
	}

	/**
	 * Level-loading screen: the bar grows 7 px per frame, and each paint runs one loadGameData
	 * step.
	 */
	private void drawReading(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, this.screenWidth, this.screenHeight);
		// uiImages[8] was filled at splash step 4, which copies the first ten effect frames.
		g.drawImage(this.world.uiImages[8], this.screenWidth / 2, 100, 17);
		g.setColor(3496159);
		g.fillRect(37, 109, 7 * this.frameTick, 7);
		g.setColor(16777215);
		g.drawString("读取中...", 60, 75, 20);
		loadGameData();
	}

	/**
	 * Shows the result image over the menu background for 40 frames, then returns to play.
	 */
	private void drawTransition(Graphics g) {
		if (this.menuImage == null)
			return;
		if (this.frameTick == 1)
			playSound(2, 1);
		g.drawImage(this.menuImage, 0, 0, 20);
		g.drawImage(this.logoImage, (this.screenWidth - this.logoImage
				.getWidth()) / 2, (this.screenHeight - this.logoImage
				.getHeight()) / 2, 20);
		if (this.frameTick > 40)
			setState(STATE_PLAY);
	}

	/**
	 * Scrolls lines up 2 px per frame. For example, 10 lines with fontHeight 20 give a limit of
	 * 230, so a start of 310 takes 270 frames to finish.
	 */
	private void drawText(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, this.screenWidth, this.screenHeight);
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		g.setColor(16777215);
		for (int i = 0; i < this.lines.length; i++)
			g.drawString(this.lines[i], 10, this.textScrollY + i
					* (this.fontHeight + 5), 0);
		// When scrolling ends, the story screen starts level loading; other text screens restart
		// from the bottom.
		if (this.textScrollY > -this.textScrollLimit)
			this.textScrollY -= 2;
		else if (this.state == STATE_TEXT)
			setState(STATE_LEVEL_LOADING);
		else
			this.textScrollY = (this.screenHeight - 10);
	}

	/**
	 * Draws each sound option row at y 50, then fontHeight + 18 further down; the selected row
	 * uses the brighter colour.
	 */
	private void drawSettings(Graphics g) {
		int yPos = 50;
		g.fillRect(0, 0, this.screenWidth, this.screenHeight);
		for (int i = 0; i < soundOptions.length; i++) {
			if (this.selectedIndex == i)
				g.setColor(16777215);
			else
				g.setColor(12303291);
			g.drawString(soundOptions[i][0]
					+ soundOptions[i][(this.settingValues[i] + 1)], 40, yPos,
					20);
			yPos += this.fontHeight + 18;
		}
	}

	/**
	 * Draws the text over the menu image and enters level loading after 40 frames, unless a menu
	 * from play is open.
	 */
	protected void drawStoryIntro(Graphics g) {
		g.drawImage(this.menuImage, 0, 0, 20);
		g.setColor(0);
		for (int i = 0; i < this.lines.length; i++)
			g.drawString(this.lines[i], 10, 10 + i * (this.fontHeight + 5), 0);
		if ((this.frameTick > 40) && (!this.finished))
			setState(STATE_LEVEL_LOADING);
	}

	/**
	 * Central state switch. Every state change stops sound and forgets the saved sound, and the
	 * new state and a zero frameTick are written only after the setup. The setup code therefore
	 * still sees the old state, and callers must set menuMode and selectedIndex before calling.
	 */
	protected void setState(byte newState) {
		this.lastKey = -100;
		stopSound();
		this.savedSound[0] = -1;
		switch (newState) {
		case STATE_FIRST_LOGO:
			loadImages(STATE_FIRST_LOGO);
			break;
		case STATE_LOGO:
			loadImages(STATE_LOGO);
			break;
		case STATE_SPLASH:
			loadImages(STATE_SPLASH);
			// A new world is created here, so the splash steps that allocate and fill its arrays
			// start from an empty world.
			this.world = new GameScene(this);
			this.loadStep = 0;
			break;
		case STATE_TITLE:
			// Commands are removed and rebuilt for each state; commandAction matches them by label
			// text, so the labels used here must stay the same there.
			removeCommand(this.leftCommand);
			removeCommand(this.rightCommand);
			this.leftCommand = new Command("确定", Command.OK, 1);
			addCommand(this.leftCommand);
			loadImages(STATE_TITLE);
			this.selectedIndex = 0;
			this.autoPlay = false;
			break;
		case STATE_LEVEL_LOADING:
			removeCommand(this.leftCommand);
			removeCommand(this.rightCommand);
			loadImages(STATE_LEVEL_LOADING);
			this.loadStep = 0;
			break;
		case STATE_PLAY:
			removeCommand(this.leftCommand);
			removeCommand(this.rightCommand);
			this.leftCommand = new Command("菜单", Command.OK, 1);
			addCommand(this.leftCommand);
			this.finished = false;
			stopSound();
			// The logo image is dropped in play, leaving drawReading and drawTransition to load
			// their own images.
			this.logoImage = null;
			break;
		case STATE_INFO:
			removeCommand(this.leftCommand);
			removeCommand(this.rightCommand);
			// A blank-label command matches neither branch of commandAction and does nothing.
			this.leftCommand = new Command(" ", Command.OK, 1);
			this.rightCommand = new Command("返回", Command.BACK, 1);
			addCommand(this.rightCommand);
			addCommand(this.leftCommand);
			this.selectedIndex = 0;
			this.lines = wrapText("应用程序名称:\n天书奇谭\n版本号:1.0.0\n中国总发行：示例发行公司 \n客服电话：\n000-00000000\n客服信箱：\nservice@publisher.example\n内容提供：\n示例工作室\n网址:\nwww.studio.example",
					this.screenWidth - 15, this.font);
			initTextScroll();
			break;
		case STATE_TRANSITION:
			removeCommand(this.leftCommand);
			removeCommand(this.rightCommand);
			// The transition sound plays once; loadImages then replaces menuImage and logoImage.
			playSound(2, 1);
			this.loadStep = 0;
			loadImages(STATE_TRANSITION);
			break;
		case STATE_HELP:
			if (this.menuMode == 1) {
				removeCommand(this.leftCommand);
				removeCommand(this.rightCommand);
				this.leftCommand = new Command("确定", Command.OK, 1);
				this.rightCommand = new Command("返回", Command.BACK, 1);
				addCommand(this.rightCommand);
				addCommand(this.leftCommand);
				this.optionCount = helpMenuItems.length;
				this.menuItems = helpMenuItems;
			} else {
				removeCommand(this.leftCommand);
				removeCommand(this.rightCommand);
				this.leftCommand = new Command(" ", Command.OK, 1);
				this.rightCommand = new Command("返回", Command.BACK, 1);
				addCommand(this.rightCommand);
				addCommand(this.leftCommand);
				// selectedIndex from the help list picks the text: 0 for the story, 1 for the
				// controls.
				this.lines = wrapText(this.storyText[this.selectedIndex],
						this.screenWidth - 10, this.font);
				initTextScroll();
			}
			break;
		case STATE_SETTINGS:
			removeCommand(this.leftCommand);
			removeCommand(this.rightCommand);
			this.leftCommand = new Command("变更", Command.OK, 1);
			this.rightCommand = new Command("返回", Command.BACK, 1);
			addCommand(this.leftCommand);
			addCommand(this.rightCommand);
			this.selectedIndex = 0;
			break;
		case STATE_TEXT:
			removeCommand(this.leftCommand);
			removeCommand(this.rightCommand);
			if (!this.finished) {
				this.leftCommand = new Command("确定", Command.OK, 1);
				addCommand(this.leftCommand);
			}
			this.rightCommand = new Command("返回", Command.BACK, 1);
			addCommand(this.rightCommand);
			this.lines = wrapText(this.storyText[0], this.screenWidth - 15,
					this.font);
			initTextScroll();
			break;
		case STATE_GAME_MENU:
			removeCommand(this.leftCommand);
			removeCommand(this.rightCommand);
			this.leftCommand = new Command("确定", Command.OK, 1);
			this.rightCommand = new Command("返回", Command.BACK, 1);
			addCommand(this.leftCommand);
			addCommand(this.rightCommand);
			playSound(1, -1);
			// Marks that play is paused behind a menu, which stops world updates in run and makes
			// Back return here.
			this.finished = true;
			this.selectedIndex = 0;
			loadImages(STATE_GAME_MENU);
			break;
		case STATE_WORLD_MENU:
			removeCommand(this.leftCommand);
			removeCommand(this.rightCommand);
			this.leftCommand = new Command("确定", Command.OK, 1);
			addCommand(this.leftCommand);
			this.finished = true;
			this.selectedIndex = 0;
			break;
		default:
			break;
		}
		this.state = newState;
		this.frameTick = 0;
	}

	/**
	 * MIDP lets removeCommand(null) do nothing, and setState relies on it before the first
	 * commands exist. MicroEmulator throws instead, so null is passed over here.
	 */
	public void removeCommand(Command cmd) {
		if (cmd != null)
			super.removeCommand(cmd);
	}

	/**
	 * Starts the text 10 px above the bottom edge. The limit is the total text height minus 20, so
	 * scrolling stops with the last line near the top.
	 */
	private void initTextScroll() {
		this.textScrollY = (this.screenHeight - 10);
		this.textScrollLimit = ((this.fontHeight + 5) * this.lines.length - 20);
	}

	/**
	 * One splash step per call; called from drawLoading once per frame.
	 */
	private void loadNextFrame() {
		loadStage(this.loadStep);
		this.loadStep += 1;
	}

	/**
	 * Step 1 must run before steps 2 and 4, because they write into the arrays it allocates. Steps
	 * 0, 5 and 6 load nothing, so they only advance the progress bar.
	 */
	public void loadStage(int step) {
		switch (step) {
		case 1:
			this.world.tileImages = new Image[38];
			this.world.itemImages = new Image[222];
			this.world.overlayImages = new Image[104];
			this.world.effectImages = new Image[20];
			this.world.uiImages = new Image[10];
			this.world.playerFrames = new Image[20];
			this.world.spriteFrames = new Image[18][2];
			this.world.eventImages = new Image[17];
			break;
		case 2:
			this.loadedImages = GameMidlet.midlet.loadFrames("/actor.msr");
			// Copies actor frames 5 to 10 into player frames 0 to 5.
			for (int i = 0; i < 6; i += 1)
				this.world.playerFrames[i] = this.loadedImages[(i + 5)];
			this.loadedImages = null;
			System.out.println("loading 2");
			break;
		case 3:
			this.world.eventImages = GameMidlet.midlet.loadFrames("/effigy.msr");
			System.out.println("loading 3");
			this.loadedImages = null;
			break;
		case 4:
			this.loadedImages = GameMidlet.midlet.loadFrames("/effect.msr");
			for (int i = 0; i < 10; i += 1)
				this.world.uiImages[i] = this.loadedImages[i];
			System.out.println("loading 4");
			this.loadedImages = null;
			break;
		case 5:
			this.loadedImages = null;
			break;
		case 7:
			loadSounds();
			System.out.println("loading 7");
			break;
		case 8:
			// Reads the sound setting; this also creates the store, which saveSetting later opens
			// without creating.
			loadSetting((byte) 0);
			System.out.println("loading 8");
			break;
		case 9:
			// loadingSave is false here, so this only reports whether a save record exists.
			this.hasSave = loadSaveData();
			System.out.println("loading 9");
			break;
		default:
			break;
		}
	}

	/**
	 * Clears logoImage first, so a state without a case (level loading) ends with it null. Load
	 * failures are swallowed and leave the image null; drawLogo, drawTitle and drawTransition
	 * return early in that case.
	 */
	private void loadImages(byte type) {
		this.logoImage = null;
		switch (type) {
		case STATE_FIRST_LOGO:
			try {
				this.logoImage = Image.createImage("/MSPLogo.png");
			} catch (Exception e) {
			}
			break;
		case STATE_LOGO:
			try {
				this.logoImage = Image.createImage("/SPLogo1.png");
				this.logoImage2 = Image.createImage("/SPLogo2.png");
			} catch (Exception e) {
			}
			break;
		case STATE_SPLASH:
			try {
				this.logoImage = Image.createImage("/CPLogo.png");
			} catch (Exception e) {
			}
			break;
		case STATE_TITLE:
			try {
				this.logoImage = Image.createImage("/title.png");
				this.menuImage = Image.createImage("/menu.png");
				this.coverImage = Image.createImage("/cover.png");
			} catch (Exception e) {
			}
			break;
		case STATE_TRANSITION:
			try {
				this.menuImage = Image.createImage("/menu.png");
				this.logoImage = Image.createImage("/winui.png");
			} catch (Exception e) {
			}
			break;
		case STATE_GAME_MENU:
			try {
				this.menuImage = Image.createImage("/menu.png");
			} catch (Exception e) {
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Wraps one page of the stage text to the screen width minus 10 and records which page is
	 * current.
	 */
	protected void loadStageText(int page) {
		this.pageLines = null;
		this.pageIndex = page;
		this.pageLines = wrapText(this.stageData[page],
				this.screenWidth - 10, this.font);
	}

	/**
	 * Handles a key press. It first resumes from a pause, then records the key for the world, then
	 * moves menu selections or confirms. FIRE mostly repeats the actions of the OK soft key in
	 * commandAction.
	 */
	protected void keyPressed(int keyCode) {
		// While paused, any key only resumes and rebuilds the current state; the key itself is not
		// used.
		if (!this.running) {
			this.running = true;
			this.pendingResume = false;
			if (this.state != STATE_PLAY)
				setState(this.state);
			return;
		}
		if (!this.autoPlay)
			this.lastKey = keyCode;
		// Any key skips the current logo: state + 1 moves from the first logo to the second, and
		// from the second to splash.
		if ((this.state == STATE_LOGO) || (this.state == STATE_FIRST_LOGO)) {
			setState((byte) (this.state + 1));
			return;
		}
		int action = getGameAction(keyCode);
		// Each level accepts a game action or the matching number key: UP or 2, DOWN or 8, FIRE or
		// 5, LEFT or 4, RIGHT or 6.
		if ((action != UP) && (keyCode != KEY_NUM2)) {
			if ((action != DOWN) && (keyCode != KEY_NUM8)) {
				if ((action != FIRE) && (keyCode != KEY_NUM5)) {
					if ((action != LEFT) && (keyCode != KEY_NUM4)) {
						if ((action != RIGHT) && (keyCode != KEY_NUM6))
							return;
						// Because title items run right to left, RIGHT moves to a lower index. For
						// example, with no save, 2 goes to 1, skips to 0, and a further press
						// wraps to 5.
						if (this.state == STATE_TITLE) {
							this.selectedIndex -= 1;
							if ((!this.hasSave) && (this.selectedIndex == 1))
								this.selectedIndex -= 1;
							if (this.selectedIndex < 0)
								this.selectedIndex = (mainMenuItems.length - 1);
						}
					} else if (this.state == STATE_TITLE) {
						if (this.slideOpen)
							this.selectedIndex += 1;
						if ((!this.hasSave) && (this.selectedIndex == 1))
							this.selectedIndex += 1;
						if (this.selectedIndex > mainMenuItems.length - 1)
							this.selectedIndex = 0;
					}
				} else if (this.state == STATE_PLAY) {
					// FIRE in play first dismisses overlay state 3 by moving it to 4 with its tick
					// reset. In auto play it moves the text window three lines on, and after the
					// last window it goes to the next page or ends auto play.
					if (this.pageLines == null)
						return;
					if (this.world.overlayState == 3) {
						System.out.println("playCanvas gameState:"
								+ this.world.overlayState);
						this.world.tick = 0;
						this.world.overlayState = 4;
					}
					if (this.autoPlay)
						if (this.world.textStart + 3 < this.pageLines.length)
							this.world.textStart += 3;
						else {
							this.world.textStart = 0;
							if (this.pageIndex < this.stageData.length - 1) {
								this.pageIndex += 1;
								loadStageText(this.pageIndex);
							} else {
								this.stageData = null;
								this.autoPlay = false;
							}
						}
				} else
					switch (this.state) {
					case STATE_HELP:
						if (this.menuMode == 1) {
							this.menuMode = 2;
							setState(STATE_HELP);
						}
						break;
					case STATE_TEXT:
						if (!this.finished)
							setState(STATE_LEVEL_LOADING);
						break;
					case STATE_GAME_MENU:
						switch (this.selectedIndex) {
						case 0:
							setState(STATE_PLAY);
							break;
						case 1:
							if (this.hasSave) {
								this.world.setupStage(0);
								this.loadingSave = true;
								setState(STATE_LEVEL_LOADING);
							}
							break;
						case 2:
							this.menuMode = 1;
							this.selectedIndex = 0;
							setState(STATE_HELP);
							break;
						case 3:
							setState(STATE_SETTINGS);
							break;
						case 4:
							// The title state is assigned before setState; setState then clears
							// finished and rebuilds the title commands.
							this.state = STATE_TITLE;
							this.finished = false;
							setState(STATE_TITLE);
						}
						break;
					case STATE_TITLE:
						// The first press opens the slide. A second press closes it only once
						// fully open, and drawTitle acts on the selection when the close reaches
						// step 0.
						if (!this.slideOpen)
							this.slideOpen = true;
						else if (this.animStep >= 11)
							this.slideOpen = false;
						break;
					default:
						break;
					}
			} else
				switch (this.state) {
				case STATE_INFO:
				case STATE_HELP:
					// In the info case this test is false unless menuMode is still 1, so only the
					// help list moves its selection.
					if (this.menuMode == 1) {
						this.selectedIndex += 1;
						if (this.selectedIndex > helpMenuItems.length - 1)
							this.selectedIndex = 0;
					}
					break;
				case STATE_WORLD_MENU:
					// The world menu has four rows, 0 to 3, matching the choices in commandAction.
					this.selectedIndex += 1;
					if (this.selectedIndex > 3)
						this.selectedIndex = 0;
					break;
				case STATE_GAME_MENU:
					this.selectedIndex += 1;
					if (this.selectedIndex > gameMenuItems.length - 1)
						this.selectedIndex = 0;
					break;
				default:
					break;
				}
		} else
			switch (this.state) {
			case STATE_INFO:
			case STATE_HELP:
				if (this.menuMode == 1) {
					this.selectedIndex -= 1;
					if (this.selectedIndex < 0)
						this.selectedIndex = (helpMenuItems.length - 1);
				}
				break;
			case STATE_WORLD_MENU:
				this.selectedIndex -= 1;
				if (this.selectedIndex < 0)
					this.selectedIndex = 3;
				break;
			case STATE_GAME_MENU:
				this.selectedIndex -= 1;
				if (this.selectedIndex < 0)
					this.selectedIndex = (gameMenuItems.length - 1);
				break;
			default:
				break;
			}
	}

	/**
	 * Clearing the key only in play means that a held key is passed to the world on every frame
	 * until release.
	 */
	public void keyReleased(int keyCode) {
		if (this.state == STATE_PLAY)
			this.lastKey = -100;
	}

	/**
	 * Pauses when the screen is hidden. A state other than play is rebuilt, and unfinished play is
	 * moved behind the game menu, which sets savedSound back to the game-menu music.
	 */
	protected void hideNotify() {
		this.running = false;
		this.pendingResume = true;
		this.lastKey = -100;
		stopSound();
		if (this.state != STATE_PLAY)
			setState(this.state);
		else if ((this.state == STATE_PLAY) && (!this.finished))
			setState(STATE_GAME_MENU);
	}

	protected void showNotify() {
		if (!this.running)
			this.running = true;
		// Restarts the sound recorded in savedSound; after a rebuild that cleared it to -1,
		// playSound returns at once.
		playSound(this.savedSound[0], this.savedSound[1]);
		this.pendingResume = false;
	}

	/**
	 * Game loop. Because hideNotify sets both running false and pendingResume true, the next pass
	 * resumes and rebuilds a state other than play. serviceRepaints makes this thread wait for
	 * paint, so update and paint never overlap.
	 */
	public void run() {
		while (true) {
			if (this.running) {
				if ((this.state == STATE_PLAY) && (!this.finished)) {
					if (this.lastKey != -100)
						this.world.onKeyPressed(this.lastKey);
					this.world.update();
				}
				repaint();
				serviceRepaints();
				try {
					Thread.sleep(this.frameDelay);
				} catch (Exception e) {
				}
			} else if (this.pendingResume) {
				this.running = true;
				if (this.state != STATE_PLAY)
					setState(this.state);
				this.pendingResume = false;
			}
		}
	}

	/**
	 * Draws the character at the eight neighbouring offsets in the outline colour, then once in
	 * the centre in the fill colour, which gives a 1 px outline.
	 */
	protected void drawOutlinedChar(Graphics g, char ch, int x, int y,
			int anchor, int outlineColor, int fillColor) {
		g.setColor(outlineColor);
		g.drawChar(ch, x - 1, y - 1, anchor);
		g.drawChar(ch, x - 1, y + 1, anchor);
		g.drawChar(ch, x - 1, y, anchor);
		g.drawChar(ch, x, y - 1, anchor);
		g.drawChar(ch, x, y + 1, anchor);
		g.drawChar(ch, x + 1, y - 1, anchor);
		g.drawChar(ch, x + 1, y + 1, anchor);
		g.drawChar(ch, x + 1, y, anchor);
		g.setColor(fillColor);
		g.drawChar(ch, x, y, anchor);
	}

	/**
	 * Same eight-offset outline as drawOutlinedChar, applied to a whole string.
	 */
	protected void drawOutlinedString(Graphics g, String text, int x, int y,
			int anchor, int outlineColor, int fillColor) {
		g.setColor(outlineColor);
		g.drawString(text, x - 1, y - 1, anchor);
		g.drawString(text, x - 1, y + 1, anchor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.drawString(text, x + 1, y - 1, anchor);
		g.drawString(text, x + 1, y + 1, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.setColor(fillColor);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Greedy wrap that measures one character at a time. A line ends at a newline, which is
	 * dropped, or at the first character that would push the width past maxWidth; that character
	 * starts the next line. For example, "ab\ncd" gives "ab" and "cd", and an empty text gives one
	 * empty line.
	 */
	public String[] wrapText(String text, int maxWidth, Font font) {
		Vector resultVector = new Vector();
		int lineCount = 0;
		int textLength = text.length();
		int tempWidth = 0;
		int lineStart = 0;
		do {
			tempWidth = 0;
			int newLineFlag = 0;
			int lineEnd = lineStart;
			for (; lineEnd < textLength; lineEnd++) {
				if (text.charAt(lineEnd) == '\n') {
					lineEnd++;
					newLineFlag = 1;
					break;
				}
				tempWidth += font.stringWidth("" + text.charAt(lineEnd));
				if (tempWidth > maxWidth) {
					break;
				}
			}
			++lineCount;
			if (newLineFlag != 0) {
				resultVector
						.addElement(text.substring(lineStart, lineEnd - 1));
			} else {
				resultVector.addElement(text.substring(lineStart, lineEnd));
			}
			lineStart = lineEnd;
		} while (lineStart < textLength);
		String[] resultArray = new String[lineCount];
		resultVector.copyInto(resultArray);
		return resultArray;
	}

	/**
	 * Opens the store without creating it, so loadSetting must already have created it; otherwise
	 * the exception is printed and nothing is saved. The value is kept as one int in record 1.
	 */
	public void saveSetting(int value, byte settingType) {
		try {
			recordStore = RecordStore.openRecordStore(
					recordStoreNames[settingType], false);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			try {
				dos.writeInt(value);
				recordBytes = bos.toByteArray();
				if (recordStore.getNumRecords() == 0)
					recordStore.addRecord(recordBytes, 0, recordBytes.length);
				else
					recordStore.setRecord(1, recordBytes, 0, recordBytes.length);
				recordStore.closeRecordStore();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the store if needed. With no record the setting becomes 0 (sound on); otherwise the
	 * int in record 1 is read.
	 */
	public void loadSetting(byte settingType) {
		try {
			try {
				recordStore = RecordStore.openRecordStore(
						recordStoreNames[settingType], true);
				if (recordStore.getNumRecords() > 0) {
					recordBytes = recordStore.getRecord(1);
					DataInputStream dis = new DataInputStream(
							new ByteArrayInputStream(recordBytes));
					this.settingValues[settingType] = dis.readInt();
				} else if ((settingType == 0) || (settingType == 1))
					this.settingValues[settingType] = 0;
				recordStore.closeRecordStore();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes scores in order until five are written or a zero is reached. Each record holds the
	 * score twice as two ints; existing records are overwritten from record 1 and missing ones are
	 * appended.
	 */
	public void saveHiscore() {
		try {
			recordStore = RecordStore.openRecordStore("hiscore", true);
			int recordCount = recordStore.getNumRecords();
			for (int i = 0; (i < 5) && (this.scores[i] != 0); i++) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);
				dos.writeInt(this.scores[i]);
				dos.writeInt(this.scores[i]);
				recordBytes = bos.toByteArray();
				if (i >= recordCount) {
					recordStore.addRecord(recordBytes, 0, recordBytes.length);
				} else
					recordStore.setRecord(i + 1, recordBytes, 0,
							recordBytes.length);
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * One level-loading step per paint, run from drawReading. Step 10 enters play, picks the music
	 * by scene, and stamps the start time in seconds. Steps 6, 8 and 9 do nothing, so they only
	 * advance the bar.
	 */
	public void loadGameData() {
		int offset = 0;
		if (this.loadStep == 10) {
			setState(STATE_PLAY);
			switch (this.world.scene) {
			case 26:
			case 24:
			case 21:
			case 19:
			case 16:
			case 14:
				playSound(3, -1);
				break;
			default:
				playSound(1, -1);
				break;
			}
			this.world.timeRef = (System.currentTimeMillis() / 1000L);
			return;
		}
		switch (this.loadStep) {
		case 0:
			this.groundLoaded = new int[38];
			this.coveringLoaded = new int[104];
			if (this.loadingSave) {
				// Reading the save into the world here comes before step 1, so setScene and
				// chooseStage see the loaded scene.
				loadSaveData();
			}
			this.loadedImages = GameMidlet.midlet.loadFrames("/actor.msr");
			break;
		case 1:
			// The scene number is the last two decimal digits of nextStage; for example, "1205"
			// gives scene 5.
			if (this.world.nextStage != null)
				this.world.setScene(Integer.parseInt(this.world.nextStage)
						% 100);
			chooseStage();
			// Loads the text for the stageIndex that chooseStage picked, even when chooseStage
			// already loaded it.
			this.stageData = GameMidlet.midlet.loadTexts(this.stageIndex);
			loadStageText(0);
			this.world.enterScene();
			this.loadedImages = null;
			break;
		case 2:
			this.loadedImages = GameMidlet.midlet.loadFrames("/item.msr");
			break;
		case 3:
			if ((this.world.scene == 12) || (this.world.scene == 13)) {
				this.world.itemImages[60] = this.loadedImages[60];
			}
			// Each map cell packs three 1-based indexes, with 0 meaning none. For example, 5012003
			// gives ground 3, item 120 and covering 50. Items are copied now; ground and covering
			// are only flagged here and loaded in steps 4 and 5.
			for (int row = 0; row < this.world.mapData.length; row++) {
				for (int col = 0; col < this.world.mapData[0].length; col++)
					try {
						// map cell packs ground, item and covering indices
						offset = (int) (this.world.mapData[row][col] % 100L);
						if (offset > 0) {
							this.groundLoaded[(offset - 1)] = 1;
						}
						offset = (int) (this.world.mapData[row][col] / 100L % 1000L);
						if ((offset > 0) && (offset < 223)
								&& (this.loadedImages[(offset - 1)] != null)) {
							this.world.itemImages[(offset - 1)] = this.loadedImages[(offset - 1)];
							// The slot is cleared after copying, so a second cell with the same
							// item passes the null test and is not copied again.
							this.loadedImages[(offset - 1)] = null;
						}
						offset = (int) (this.world.mapData[row][col] / 100000L % 1000L);
						if (offset > 0) {
							this.coveringLoaded[(offset - 1)] = 1;
						}
					} catch (Exception e) {
						System.out.println("gameLoad 3 err!"
								+ this.world.mapData[row][col]);
						e.printStackTrace();
					}
			}
			this.loadedImages = null;
			break;
		case 5:
			this.loadedImages = GameMidlet.midlet.loadFrames("/covering.msr");
			for (int i = 0; i < this.coveringLoaded.length; i++) {
				if (this.coveringLoaded[i] != 0) {
					this.world.overlayImages[i] = this.loadedImages[i];
					this.loadedImages[i] = null;
				}
			}
			this.coveringLoaded = null;
			this.loadedImages = null;
			break;
		case 4:
			System.out.println("====create ground image!======");
			this.loadedImages = GameMidlet.midlet.loadFrames("/ground.msr");
			for (int i = 0; i < this.groundLoaded.length; i++) {
				if (this.groundLoaded[i] != 0) {
					this.world.tileImages[i] = this.loadedImages[i];
				}
			}
			this.groundLoaded = null;
			this.loadedImages = null;
			break;
		case 7:
			// Restores the saved position after enterScene has set up the scene.
			if (this.loadingSave) {
				this.world.player.x = this.world.savedX;
				this.world.player.y = this.world.savedY;
				this.loadingSave = false;
			}
			break;
		default:
			break;
		}
		this.loadStep += 1;
	}

	/**
	 * Maps the world's scene and sub-scene to the stage text bank, and for some stages also sets
	 * eventPending or auto play. A pair that matches no branch keeps the previous stageIndex. For
	 * example, scene 15 with sub-scene 10 picks bank 8 and turns on auto play.
	 */
	private void chooseStage() {
		if ((this.world.scene == 0) && (this.world.subScene == 0)) {
			this.world.eventPending = true;
			this.stageIndex = 0;
		} else if ((this.world.scene == 15) || (this.world.scene == 16)) {
			if (this.world.subScene == 10) {
				this.autoPlay = true;
				this.stageIndex = 8;
			} else {
				this.stageIndex = 1;
			}
		} else if (((this.world.scene == 7) || (this.world.scene == 14))
				&& (this.world.subScene == 5)) {
			this.stageIndex = 2;
		} else if ((this.world.scene == 8)
				&& ((this.world.subScene == 12) || (this.world.subScene == 15) || (this.world.subScene == 17))) {
			this.stageIndex = 6;
			this.stageData = GameMidlet.midlet.loadTexts(this.stageIndex);
			loadStageText(0);
			this.world.eventPending = true;
			this.autoPlay = true;
		} else if ((this.world.scene == 8) && (this.world.subScene == 11)) {
			this.stageIndex = 7;
			this.stageData = GameMidlet.midlet.loadTexts(this.stageIndex);
			this.world.eventPending = true;
			this.autoPlay = true;
		} else if ((this.world.scene == 18) && (this.world.subScene == 25)) {
			this.stageIndex = 10;
			this.world.eventPending = true;
		} else if ((this.world.scene == 19) && (this.world.subScene == 20)) {
			this.world.bookCount = 0;
			this.stageIndex = 9;
		} else if ((this.world.scene == 21) && (this.world.subScene == 26)) {
			this.stageIndex = 12;
		} else if ((this.world.scene == 4)
				&& ((this.world.subScene == 35) || (this.world.subScene == 40))) {
			if (this.world.subScene == 35) {
				this.stageIndex = 13;
				this.world.eventPending = true;
				this.autoPlay = true;
			} else if (this.world.subScene == 40) {
				this.stageIndex = 14;
			}
		} else if (this.world.scene == 5) {
			this.stageIndex = 14;
		} else if ((this.world.scene == 22) && (this.world.subScene == 40)) {
			this.world.eventPending = true;
			this.autoPlay = true;
			this.stageIndex = 14;
		} else if ((this.world.scene == 23) && (this.world.subScene == 45)) {
			this.world.eventPending = true;
			this.stageIndex = 17;
		} else if ((this.world.scene == 25) && (this.world.subScene == 50)) {
			this.world.eventPending = true;
			this.stageIndex = 18;
		} else if (this.world.scene == 26) {
			this.world.eventPending = false;
			this.stageIndex = 19;
		}
	}

	/**
	 * Does nothing for id -1 or when sound is off. A looping request (-1) for the sound already
	 * current is ignored, so repeated calls from draw methods do not restart the music.
	 */
	protected void playSound(int soundId, int repeatCount) {
		if (soundId == -1)
			return;
		if (this.settingValues[0] == 0) {
			if ((this.currentSound != soundId) || (repeatCount != -1)) {
				stopSound();
				try {
					// A player that is already started is left alone, and savedSound is not
					// updated.
					if (this.sounds[soundId].getState() == Player.UNREALIZED)
						this.sounds[soundId].realize();
					if (this.sounds[soundId].getState() == Player.REALIZED)
						this.sounds[soundId].prefetch();
					if (this.sounds[soundId].getState() == Player.STARTED)
						return;
					this.sounds[soundId].setLoopCount(repeatCount);
					this.sounds[soundId].start();
					this.savedSound[0] = soundId;
					this.savedSound[1] = repeatCount;
				} catch (Exception e) {
					loadSounds();
					try {
						this.sounds[soundId].start();
					} catch (MediaException e1) {
					}
				}
			}
			this.currentSound = soundId;
		}
	}

	/**
	 * Stops and frees only a started player, but clears currentSound whenever that player exists.
	 */
	protected void stopSound() {
		if ((this.currentSound != -1) && (this.sounds[this.currentSound] != null)) {
			if (this.sounds[this.currentSound].getState() == Player.STARTED)
				try {
					this.sounds[this.currentSound].stop();
					this.sounds[this.currentSound].deallocate();
				} catch (MediaException e) {
				}
			this.currentSound = -1;
		}
	}

	/**
	 * Returns null if the player cannot be created; the exception is printed.
	 */
	private Player createPlayer(byte[] data, String soundType) {
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		Player player = null;
		try {
			player = Manager.createPlayer(bis, soundType);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (MediaException e) {
			e.printStackTrace();
		}
		return player;
	}

	/**
	 * Reads a count, skips one int, then reads that many cumulative end offsets. Chunk i is the
	 * bytes between end i - 1 and end i; for example, ends 100, 250 and 400 give chunks of 100,
	 * 150 and 150 bytes. On an IOException the partly filled array is returned.
	 */
	byte[][] readChunks(String resourceName) {
		byte[][] chunkList = null;
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(getClass().getResourceAsStream(
					resourceName));
			int chunkCount = dis.readInt();
			int[] sizeArray = new int[chunkCount];
			chunkList = new byte[chunkCount][];
			for (int i = 0; i < chunkCount; i++) {
				// the first offset entry is preceded by a value that is skipped
				if (i == 0)
					dis.readInt();
				sizeArray[i] = dis.readInt();
			}
			int prevSize = sizeArray[0];
			for (int i = 0; i < sizeArray.length; i++) {
				byte[] buf;
				if (i == 0)
					buf = new byte[sizeArray[i]];
				else
					buf = new byte[sizeArray[i] - sizeArray[(i - 1)]];
				if (prevSize > sizeArray[i])
					dis.close();
				dis.readFully(buf);
				prevSize = sizeArray[i];
				chunkList[i] = buf;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				dis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return chunkList;
	}

	/**
	 * Called at splash step 7 and again from playSound after a playback failure.
	 */
	private void loadSounds() {
		// Players from an earlier load are closed before they are replaced.
		for (int i = 0; sounds != null && i < sounds.length; i++)
			if (sounds[i] != null)
				sounds[i].close();
		sounds = new Player[7];
		soundData = readChunks("sound.osr");
		sounds[0] = createPlayer(soundData[0], "audio/midi");
		sounds[1] = createPlayer(soundData[1], "audio/midi");
		sounds[2] = createPlayer(soundData[2], "audio/midi");
		sounds[3] = createPlayer(soundData[3], "audio/midi");
		sounds[4] = createPlayer(soundData[4], "audio/midi");
		sounds[5] = createPlayer(soundData[5], "audio/x-wav");
		sounds[6] = createPlayer(soundData[6], "audio/x-wav");
	}

	/**
	 * Returns true when record 1 of the save store exists and, if loadingSave is set, the world
	 * read it without error. It collects garbage and waits 300 ms before touching the store.
	 */
	public boolean loadSaveData() {
		try {
			Runtime.getRuntime().gc();
			Thread.sleep(300L);
		} catch (Exception e) {
		}
		byte[] saveData = null;
		try {
			RecordStore rs = RecordStore.openRecordStore("Uprsave", true);
			if (rs.getNumRecords() != 0)
				saveData = rs.getRecord(1);
			rs.closeRecordStore();
		} catch (Exception e) {
			System.out.println("222222222222222222222");
			e.printStackTrace();
			return false;
		}
		if (saveData != null) {
			try {
				// Without loadingSave this only reports whether a save record exists, which is how
				// hasSave is set at load step 9.
				if (this.loadingSave) {
					this.world.readState(new DataInputStream(
							new ByteArrayInputStream(saveData)));

				}
				return true;
			} catch (Exception e) {
				System.out.println("333333333333333333333");
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

	/**
	 * Serialises the whole world into memory first, then writes it as record 1 (adding it the
	 * first time). It sets hasSave so that the continue and load choices become active.
	 */
	public void saveGame() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			this.world.writeState(dos);
			byte[] newSaveData = bos.toByteArray();
			RecordStore rs = RecordStore.openRecordStore("Uprsave", true);
			if (rs.getNumRecords() == 0)
				rs.addRecord(newSaveData, 0, newSaveData.length);
			else
				rs.setRecord(1, newSaveData, 0, newSaveData.length);
			rs.closeRecordStore();
			this.hasSave = true;
			try {
				bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			System.out.println("writeData success");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Soft-key handler that matches on label text: OK-type labels confirm, and the back label goes
	 * back. The blank command matches neither branch.
	 */
	public void commandAction(Command c, Displayable s) {
		if ((c.getLabel().equals("确定")) || (c.getLabel().equals("变更"))
				|| (c.getLabel().equals("菜单"))) {
			switch (this.state) {
			case STATE_SETTINGS:
				// Turning sound off stops the current player at once; the new value is stored
				// under the store chosen by the row index.
				if (this.settingValues[this.selectedIndex] == 0) {
					this.settingValues[this.selectedIndex] = 1;
					stopSound();
				} else {
					this.settingValues[this.selectedIndex] = 0;
				}
				saveSetting(this.settingValues[this.selectedIndex],
						(byte) this.selectedIndex);
				break;
			case STATE_TEXT:
				if (!this.finished)
					setState(STATE_LEVEL_LOADING);
				break;
			case STATE_PLAY:
				if (!this.finished)
					setState(STATE_GAME_MENU);
				break;
			case STATE_GAME_MENU:
				switch (this.selectedIndex) {
				case 0:
					setState(STATE_PLAY);
					break;
				case 1:
					if (this.hasSave) {
						this.world.setupStage(0);
						this.loadingSave = true;
						setState(STATE_LEVEL_LOADING);
					}
					break;
				case 2:
					this.menuMode = 1;
					this.selectedIndex = 0;
					setState(STATE_HELP);
					break;
				case 3:
					setState(STATE_SETTINGS);
					break;
				case 4:
					this.state = STATE_TITLE;
					this.finished = false;
					setState(STATE_TITLE);
				}
				break;
			case STATE_WORLD_MENU:
				switch (this.selectedIndex) {
				case 0:
					setState(STATE_PLAY);
					break;
				case 1:
					// Restarts the current scene and clears overlay, event and auto-play flags
					// before returning to play.
					this.world.setupStage(this.world.scene);
					this.world.overlayState = 0;
					this.finished = false;
					this.world.eventPending = false;
					this.autoPlay = false;
					setState(STATE_PLAY);
					break;
				case 2:
					if (this.hasSave) {
						this.world.setupStage(0);
						this.loadingSave = true;
						setState(STATE_LEVEL_LOADING);
					}
					break;
				case 3:
					this.state = STATE_TITLE;
					this.finished = false;
					setState(STATE_TITLE);
				}
				break;
			case STATE_HELP:
				if (this.menuMode == 1) {
					this.menuMode = 2;
					setState(STATE_HELP);
				}
				break;
			case STATE_TITLE:
				if (!this.slideOpen)
					this.slideOpen = true;
				else if (this.animStep >= 11) {
					this.slideOpen = false;
				}
				break;
			default:
				break;
			}
		} else if (c.getLabel().equals("返回")) {
			switch (this.state) {
			case STATE_INFO:
			case STATE_HELP:
			case STATE_SETTINGS:
			case STATE_TEXT:
				// Sound 6 is played once as feedback before the state change; setState then stops
				// it along with any other sound.
				playSound(6, 1);
				// finished is true only while a screen was opened from the in-game menu (the game
				// menu and the world menu set it, and play clears it). Back then returns to that
				// menu rather than to the title.
				if ((this.world != null) && (this.finished)) {
					setState(STATE_GAME_MENU);
				} else if ((this.state == STATE_HELP) && (this.menuMode == 2)) {
					this.selectedIndex = 0;
					this.menuMode = 1;
					setState(STATE_HELP);
				} else {
					this.menuMode = 0;
					setState(STATE_TITLE);
				}
				// The scrolled text is dropped; each text state wraps its own lines again on
				// entry.
				this.lines = null;
				break;
			case STATE_GAME_MENU:
				playSound(6, 1);
				setState(STATE_PLAY);
				break;
			default:
				break;
			}
		}
	}
}
