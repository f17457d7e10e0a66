/*
 * Runs one game world on a Java ME canvas: it reads a tile map for each scene, keeps up to 30
 * sprites in an array sorted by y, and drives scripted cutscenes as well as several mini-games
 * (lane chases, mouse catching, box pushing, book collecting, rain gauges, arrow and keypad
 * sequences). update advances the running mini-game or, while eventPending is set, the cutscene
 * step picked by scene and subScene. paint then draws the map layers, the sprites and the overlay
 * for the current state. A win or a loss sets overlayState and usually nextStage, and enterScene
 * prepares the next scene by clearing images, resetting counters and calling loadScene to read the
 * map file. A java.util.Timer runs SpawnTask on its own thread to move the flyer back or drop a
 * bomb, and many int and byte fields are shared between the games and mean different things in
 * each scene.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameScene {

    /**
     * The owning canvas. It supplies the screen size, fonts, loaded images and the dialog pager
     * (pageIndex, autoPlay, loadStageText). It also takes state changes, and its saveGame is
     * called from the save screen.
     */
    private GameScreen canvas;
    /**
     * Bold medium system font, used only for the start banner in paintOverlay; everything else
     * uses canvas.font.
     */
    protected Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /**
     * Sprite slots, rebuilt with 30 entries by loadScene. addSprite keeps them ordered by y, so
     * later slots draw over earlier ones. Slot 29 is reserved for the type 239 flyer. In scene 5,
     * slots 0 to 2 hold type 1000 lane holders that paintMap never draws, because only types below
     * 500 are drawn.
     */
    private Sprite[] sprites;
    /**
     * Player sprite, type 228. It is not kept in sprites: paintMap draws it just before slot
     * playerSlot. A script may set it to null, and most methods read it without a null check.
     */
    protected Sprite player;

    /**
     * tileImages and overlayImages are indexed by the id in a cell's tile or overlay layer minus
     * one, and id 0 means an empty layer.
     */
    protected Image[] tileImages;
    public Image[] overlayImages;
    /**
     * itemImages is indexed the same way by the item layer, and entry 60 also draws the pushable
     * boxes (type 61). effectImages replace field tiles in scene 5 only.
     */
    protected Image[] itemImages, effectImages;
    /**
     * Frame sheets per sprite type, indexed [type - 225][frame]. parseTile and loadSceneImages
     * fill them from canvas.loadedImages while a scene loads.
     */
    protected Image[][] spriteFrames;
    /**
     * playerFrames is indexed by player.frame, and entry 3 is drawn once after the player pushes a
     * box. eventImages are dialog portraits chosen through frameTable.
     */
    protected Image[] playerFrames, uiImages, eventImages;
    /**
     * Packed map cells, [row][col], read by loadScene. parseTile removes the item digits of cells
     * whose item became a sprite, so those cells no longer block movement.
     */
    protected long[][] mapData = null;
    /**
     * Maps a stage key from stageCodes to the player's start cell in the next map; loadScene looks
     * up nextStage here.
     */
    private Hashtable<String, String> stageIdMap;
    /**
     * Stage key for the next load, set by map events, wins, losses and scripts. It is usually
     * scene * 100 + event, and enterScene sets it back to null once the scene has loaded.
     */
    protected String nextStage;
    /**
     * Read as pairs: a stage key (scene * 100 + event, as blockedByMap builds nextStage) and the
     * player's start cell written as column * 100 + row. For example "206" maps to "0818", which
     * parses as 818, so the player starts at column 8, row 18, that is x 128, y 288.
     */
    private String stageCodes[] = {
        "1", "110", "100", "1505", "102", "918",
        "201", "800", "203", "107", "206", "0818",
        "302", "1508", "304", "1018", "322", "407",
        "403", "2809", "602", "801", "607", "101", "615",
        "1117", "706", "1409", "708", "306", "807",
        "520", "809", "503", "908", "802", "910", "502",
        "912", "701", "1009", "204", "1209", "803",
        "911", "401", "913", "701", "1109", "204",
        "1309", "904", "1506", "801", "1516", "718",
        "1617", "715", "1715", "1305", "1718", "718",
        "1720", "1506", "1817", "401", "1819", "1424",
        "1918", "712", "2017", "105", "2021", "818",
        "2120", "501", "2203", "2010", "2324", "824",
        "727", "406", "2707", "608"
    };

    /**
     * Portrait per dialog page: the row is canvas.stageIndex, the column is canvas.pageIndex, and
     * each value is an index into eventImages, with -1 meaning no portrait. playOpeningMovie also
     * reads row 0 to decide whom the camera follows.
     */
    private int frameTable[][] = {
        {
            -1, 6, 6, 6, 3, 6, -1,
            6, -1, 3, 6, 3, 3, 6,
            3, 6, 3, 6
        }, {
            -1, 3, -1, 3, -1, 3, -1, 16, 3, 16, 3, 16, 3,
            16, 3, 16, 3, 16, 3, 16, 3,
            16, 3, 16, 3, 3
        }, {
            -1, -1, 3, 3, 3, -1, 2, 1,
            -1, 1
        }, {
            -1, 2, 1, 3, 2, 3,
            2, 3
        }, {
            -1, 3, 2, 1,
            3
        }, {
            2, 1, 9, 1, 2,
            9, -1, 9, 15, 2,
            9, 2, 9, 2,
            9, 15, 9, 15,
            9, 2
        }, {
            -1, 10, 3, 10, 3, 10, 3,
            10, 3, 10, 3
        }, {
            3, 10, 3
        }, {
            -1, 3
        }, {
            3, -1
        }, {
            -1, 3, -1, 16, 3, 16, 3
        }, {
            3, -1
        }, {
            -1, 3,
            16, -1, 16,
            3, 16, 3,
            3, 3, 16,
            3, 16, 3
        }, {
            -1, 4,
            8, 5, 3,
            8, 5, -1,
            12, 13, -1,
            3, 12, 3,
            14, 13, 3,
            12, 3, -1,
            -1, 5, 4,
            -1, 3
        }, {
            13, 12, 14,
            3, 11, -1, 3, 11, 3, 11, -1, 11,
            7, 11, 3,
            -1, 3, -1, 3
        }, {
            3, -1
        }, {
            7, 11, 3, -1, 7, 11, 7, 11, 3, 11, 3, -1, 8
        }, {
            -1, 3, -1, -1, -1, 3, -1, 3, 3, 3, 3
        }, {
            -1, 3, -1, 3, 4, 3, 4
        }, {
            4,
            -1, 3, -1,
            4, -1, 4, 4
        }
    };
    /**
     * Edge of a map cell in pixels. Every conversion between pixels and cells here divides or
     * multiplies by it.
     */
    private final int TILE_SIZE = 16;
    /**
     * Scene number. It is the map file name, the selector for per-scene logic and the hundreds
     * part of stage keys.
     */
    protected int scene;
    /**
     * mapRows and mapCols come from the map header; the screen size is copied from the canvas
     * once, in the constructor.
     */
    private int mapRows, mapCols, screenWidth, screenHeight;
    /**
     * Right and bottom limits, in screen pixels, for the tile loops in paintMap. When the map is
     * smaller than the screen they are set so the centred map ends exactly there. updateEnemy also
     * uses viewEndY as the distance beyond which sprites stand still.
     */
    public int viewEndX, viewEndY;
    /**
     * Map size minus screen size in pixels. A negative value means the map fits on the screen, and
     * both camera methods then centre it.
     */
    private int maxScrollX, maxScrollY;
    /**
     * World position of the screen's top-left corner. Every draw subtracts it from world
     * coordinates.
     */
    protected int cameraX, cameraY;
    protected int phase;
    private int stepLimit;
    /**
     * First line of canvas.pageLines shown in the dialog panel; paintHud shows at most three lines
     * from here.
     */
    protected int textStart;
    /**
     * While true, update runs the cutscene step in updateScript instead of game logic, and
     * onKeyPressed ignores all keys.
     */
    boolean eventPending;
    private Random random;
    private int bgColor;
    /**
     * Slot before whose sprite the player is drawn, so the player appears behind sprites that
     * stand lower. findNextSprite sets it, -1 hides the player, and 28 draws the player before
     * slots 28 and 29.
     */
    private int playerSlot;
    /**
     * Sprites added by addSprite, not counting the flyer, since enterScene reset it. It serves as
     * the mouse quota in parseTile and as the box id.
     */
    private int spriteCount;
    /**
     * Step of the story within a scene. Together with scene it picks the cutscene, the mini-game
     * and which map events apply.
     */
    protected int subScene;
    /**
     * Starts at 2 and drops by one on each win in scenes 11 and 13. Scenes 19 and 21 return to the
     * title only once it reaches 0.
     */
    private byte retriesLeft;
    /**
     * Book spots for events 79 to 99, one slot each. eventSpots packs event * 1000000 + x * 1000 +
     * y, and eventStart holds the second the spot was started, or 0 once it has been counted.
     */
    private long[] eventSpots;
    private long[] eventStart;
    /**
     * Books finished in the book game; 20 win the level.
     */
    protected int bookCount;
    /**
     * Set by some wins and cleared by losses in scenes 19 and 21. It unlocks map event 19, the
     * book game and event 55.
     */
    private boolean active;
    /**
     * One sequence per arrow level 0 to 19: '0' needs a LEFT press and '1' a RIGHT press. For
     * "101" the player must press RIGHT, LEFT, RIGHT.
     */
    private static final String[] arrowSequences = {
        "01", "001", "101", "0011", "1100",
        "11011", "00100", "11010", "10110", "111000", "000101", "101101", "101010", "010001", "1110001",
        "1101001", "1011011", "1100010", "00110010", "11001101"
    };
    /**
     * Help lines shown while overlayState is 3, wrapped to screenWidth - 40 pixels from one of
     * canvas.tipTexts.
     */
    private String[] helpText;
    /**
     * Counter shared by the mini-games: mice caught in scenes 10 and 11, boxes on targets in 12
     * and 13, the arrow sequence index in subScene 27 and the target key (1 to 7) in the keypad
     * game.
     */
    protected byte level;
    /**
     * Next character of arrowSequences[level] that the player must match.
     */
    protected byte charIndex;
    /**
     * Set when the whole sequence was typed; paintTypingPrompt then moves on to the next level.
     */
    protected boolean levelCleared;
    /**
     * Set when a sequence ends, by success, a wrong key or time running out. While set,
     * paintTypingPrompt shows feedback instead of waiting for keys.
     */
    protected boolean arrowPending;
    /**
     * Mistakes in the arrow and keypad games; 4 lose the game.
     */
    protected byte errorCount;
    /**
     * Marks that the pending end of a sequence was a failure, which selects the warning text and
     * stops the typed prefix from being drawn in the done colour.
     */
    private boolean errorFlag;
    /**
     * Keypad game state: 0 before any round, 1 while a round waits or after a wrong key, 2 after
     * the right key. paintKeypad also uses it as the cell column of the target marker.
     */
    private byte inputState;
    /**
     * Current and target position of the marker that paintSlide moves between the two foxes in
     * scene 24.
     */
    private int slideX;
    private int slideY;
    private int targetX;
    private int targetY;
    /**
     * True while the marker slides; startSlide will not start another one until it arrives.
     */
    protected boolean slideActive;
    /**
     * Book game clock in seconds: the game is lost 200 s after timeRef, and nowSeconds is
     * refreshed on every paint.
     */
    protected long timeRef;
    protected long nowSeconds;
    /**
     * Paint frames since the current bomb appeared; paintBomb uses it for the shadow, the flash
     * and the reset.
     */
    private byte bombTimer;
    /**
     * Runs SpawnTask instances on its own background thread, apart from update and paint.
     */
    private Timer timer;
    /**
     * Blocks scheduleOnce while a bomb is pending or showing; paintBomb clears it when the bomb
     * ends.
     */
    private boolean spawnScheduled;
    /**
     * True from the bomb drop until paintBomb has played it out.
     */
    private boolean bombActive;
    /**
     * Sideways drift in the range -2 to 2 that swayPlayer applies to the player on the bridge.
     */
    protected byte sway;
    /**
     * Climb round in scene 16, from 1 to 4. paintBossPhase moves it on each time the player
     * reaches the top.
     */
    protected byte bossPhase;
    /**
     * World position of the current bomb, taken from the player or from the dropping sprite.
     */
    protected int bombX;
    protected int bombY;
    protected int spare;
    /**
     * Screen overlay: 0 none, 1 lost, 2 won, 3 help text, 4 start banner. Values 1 to 4 also block
     * keys.
     */
    protected byte overlayState;
    /**
     * Gauge refresh ticks each lane has spent draining in a row; the drain per tick is 8 times
     * this count, so it speeds up.
     */
    private int[] drainTicks;
    /**
     * Rain gauges for the three lanes of scene 5, in thousandths of a pixel of bar width: 50000
     * draws a 50 px bar, and 100000 with rain done fills the lane.
     */
    private int[] gauges;
    /**
     * Set once the player has stayed in a lane for more than 500 ms; only then does the active
     * lane's gauge fill.
     */
    private boolean gaugeReady;
    /**
     * True while a '#' hold is in progress in scene 5; a movement key clears it.
     */
    private boolean actionHeld;
    /**
     * Step of the running cutscene. Each play method runs one case per update and increments it,
     * and enterScene resets it to 0.
     */
    private int subStep;
    /**
     * Sprite slots of the actors in the running cutscene, as returned by addSprite. A later
     * addSprite with a smaller y shifts slots, which is why some scripts look actors up again by
     * type.
     */
    private byte[] actorIds;
    /**
     * Point the cutscene camera centres on.
     */
    private int focusX;
    private int focusY;
    /**
     * Time base for the ten-second bomb drops in the lane chases.
     */
    protected long levelStart;
    /**
     * Lane 0 to 2 the player stands in during scene 5, or 4 when between lanes.
     */
    protected int activeLane;
    /**
     * Lane layout for scenes 14 and 24: lane n (1 to 5) is centred at laneOriginX + (n - 1) *
     * laneSpacing / 5 + 8. For lane 3 that is 64 + 224 / 5 + 8 = 64 + 44 + 8 = 116.
     */
    protected int laneOriginX;
    protected int startY;
    protected int laneSpacing;
    /**
     * Start of the current time limit, and in scene 5 the time of the last gauge refresh.
     */
    private long lastTick;
    /**
     * Shared time stamp: the last lane change of a chaser, the start of a keypad round and the
     * last movement key in scene 5.
     */
    private long lastSpawnTime;
    /**
     * Start of the current '#' hold in scene 5 and of the wait before the next slide in scene 24.
     */
    private long nextInputTime;
    /**
     * Length of the running time limit in milliseconds, checked against lastTick.
     */
    private long timeLimit;
    /**
     * General counters that different games reuse: paint or update frames, bomb hits and the
     * keypad round count.
     */
    private int counter;
    private int frameCounter;
    /**
     * While true, paintMap draws uiImages[3] below every type 227 sprite.
     */
    private boolean carrying;
    /**
     * While true, paint shows the save screen in place of the map.
     */
    private boolean saving;
    private boolean nstop;
    private String[] menuItems;
    /**
     * Incremented once per update. Overlays and the save screen time themselves by it and set it
     * back to 0 when they start.
     */
    protected int tick;
    /**
     * Player position read by readState; it is stored here and does not move the player.
     */
    protected int savedX;
    protected int savedY;

    /**
     * Sets the defaults, copies the screen size from the canvas and builds stageIdMap. No map or
     * image is loaded here; enterScene does that.
     */
    GameScene(GameScreen game) {
        phase = 0;
        stepLimit = 2;
        textStart = 0;
        eventPending = false;
        retriesLeft = 2;
        active = false;
        helpText = null;
        levelCleared = false;
        arrowPending = false;
        errorCount = 0;
        errorFlag = false;
        inputState = 0;
        slideActive = false;
        timer = new Timer();
        spawnScheduled = false;
        bombActive = false;
        sway = 0;
        bossPhase = 1;
        bombX = 0;
        bombY = 0;
        spare = 0;
        overlayState = 0;
        drainTicks = new int[]{0, 0, 0};
        // Every gauge starts half full: 50000 is 50 of 100 px.
        gauges = new int[]{50000, 50000, 50000};
        gaugeReady = false;
        actionHeld = false;
        laneOriginX = 64;
        startY = 176;
        laneSpacing = 112;
        saving = false;
        nstop = false;
        menuItems = new String[]{
            "\u7EE7\u7EED\u6E38\u620F", "\u91CD\u65B0\u5F00\u59CB",
            "\u8BFB\u53D6\u8BB0\u5F55", "\u8FD4\u56DE\u83DC\u5355"
        };
        canvas = game;
        screenWidth = game.screenWidth;
        screenHeight = game.screenHeight;
        scene = 0;
        subScene = 0;
        random = new Random();
        stageIdMap = new Hashtable<String, String>();
        // The 84 entries of stageCodes make 42 pairs, read as key at index 2i and position at 2i +
        // 1.
        for (int i = 0; i < 42; i++) {
            stageIdMap.put(stageCodes[i * 2], stageCodes[i * 2 + 1]);
        }

    }

    public int getScene() {
        return scene;
    }

    public void setScene(int s) {
        scene = s;
    }

    /**
     * Expects itemImages, tileImages and overlayImages to be set. It nulls their entries and the
     * sprite array, then asks for a garbage collection so the next scene can load its images.
     */
    protected void clearImages() {
        for (int i = 0; i < itemImages.length; i++) {
            itemImages[i] = null;
        }
        for (int i = 0; i < tileImages.length; i++) {
            tileImages[i] = null;
        }
        for (int i = 0; i < overlayImages.length; i++) {
            overlayImages[i] = null;
        }
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                sprites[i] = null;
            }
        }
        sprites = null;
        System.gc();
    }

    /**
     * Draws one frame in layers: background, scene-specific colour strip, map (or save screen),
     * the overlay or scene-specific extras, and the dialog panel while canvas.autoPlay is set.
     */
    public void paint(Graphics g) {
        g.setFont(canvas.font);

        g.setColor(bgColor);
        // Scenes 8, 22 and 27 are black apart from a 150 x 160 panel at (10, 12) in the scene
        // colour.
        if (scene != 8 && scene != 22 && scene != 27) {
            g.fillRect(0, 0, screenWidth, screenHeight);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(bgColor);
            g.fillRect(10, 12, 150, 160);
        }

        // The strip colour marks a fixed band of the map, so its size follows the camera. In
        // scenes 4 and 15 it covers the top 64 map pixels, and 64 - cameraY is how many of them
        // are still on screen.
        g.setColor(14399676);

        if (scene == 4 || scene == 15) {
            g.fillRect(0, 0, screenWidth, 64 - cameraY);
        } else if (scene == 17) {
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(bgColor);
            g.fillRect(0, 0, 224 - cameraX, 286 - cameraY);
        } else if (scene == 18) {
            g.fillRect(0, 0, screenWidth, 160 - cameraY);
        } else if (scene == 20) {
            // Colours the bottom 66 map pixels. At full scroll (cameraY = maxScrollY) the strip is
            // 66 px high, and each pixel scrolled up makes it one pixel shorter.
            g.fillRect(0, screenHeight - (66 - (maxScrollY - cameraY)), screenWidth, 66 - (maxScrollY - cameraY));
        }

        // The save screen is timed by tick, which checkMapEvents sets to 0 when the save starts.
        if (saving) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (tick < 8) {
                g.drawImage(uiImages[7], screenWidth / 2, 100, 17);
                g.setColor(3496159);
                // The bar grows 7 px per tick: 7 px at tick 1 and 49 px at tick 7.
                g.fillRect(37, 109, 7 * tick, 7);
                g.setColor(16777215);
                g.drawString("\u5B58\u50A8\u4E2D...", 60, 75, 20);
                // Saves on tick 2, once the save screen has already been shown.
                if (tick == 2) {
                    canvas.saveGame();
                }
            } else if (tick < 20) {
                g.setColor(16777215);
                g.drawString("\u4FDD\u5B58\u6210\u529F", 65, 90, 20);
            } else if (tick == 20) {
                // Ends the save screen only when paint sees tick exactly 20.
                saving = false;
            }
        } else {
            // Draws the map around the current camera position.
            paintMap(g, cameraX, cameraY);
        }

        // overlayState 1 follows loseLevel. Ticks 0..14 show the banner, 15..29 apply per-scene
        // handling, and from 30 on scenes 10..13 reload their mini-game stage while scenes 5, 21
        // and 22 clear the overlay.
        if (overlayState == 1) {
            if (tick < 15) {
                g.drawImage(uiImages[2], canvas.screenWidth / 2, canvas.screenHeight / 2, 3);
            } else if (tick < 30) {
                // tick is pushed past 15 so this switch to the world menu happens once, even if
                // paint runs again before the next update.
                if (tick == 15 && (scene == 16 && subScene == 2 || scene == 14)) {
                    tick += 1;
                    eventPending = true;
                    canvas.setState(GameScreen.STATE_WORLD_MENU);
                }

                // Scenes 5, 10 to 13 and 22 show the restart message. Scenes 24 and 26, and scene
                // 16 in subScene 16, return to the title.
                if (scene != 5 && scene != 10 && scene != 11 && scene != 12 && scene != 13 && scene != 22) {
                    if ((scene != 16 || subScene != 16) && scene != 24 && scene != 26) {
                        // Scenes 19 and 21 only return to the title here once retriesLeft is 0
                        // or below. It starts at 2 and each win in scenes 11 and 13 lowers it by
                        // one.
                        if ((scene == 19 || scene == 21) && retriesLeft <= 0) {
                            canvas.setState(GameScreen.STATE_TITLE);
                        }
                    } else {
                        canvas.setState(GameScreen.STATE_TITLE);
                    }
                } else {
                    g.setColor(0);
                    g.drawString("\u6E38\u620F\u91CD\u65B0\u5F00\u59CB", canvas.screenWidth / 2 - 3, canvas.screenHeight / 2 - 3, 17);
                }
            } else if (scene == 5 || scene == 21 || scene == 22) {
                overlayState = 0;
            } else if (scene == 10 || scene == 11) {
                nextStage = "910";
                canvas.setState(GameScreen.STATE_LEVEL_LOADING);
            } else if (scene == 12 || scene == 13) {
                nextStage = "912";
                canvas.setState(GameScreen.STATE_LEVEL_LOADING);
            }
        } else if (overlayState == 2) {
            if (tick < 10) {
                g.drawImage(uiImages[5], canvas.screenWidth / 2, canvas.screenHeight / 2, 3);
            } else if (scene == 26 && subScene == 90) {
                if (tick > 25) {
                    canvas.setState(GameScreen.STATE_TITLE);
                }
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, tick * 10);
                g.fillRect(0, screenHeight - tick * 10, screenWidth, tick * 10);
                g.setColor(16711680);
                g.drawString("\u672A\u5B8C\u5F85\u7EED...", canvas.screenWidth / 2 - 3, canvas.screenHeight / 2 - 3, 17);
            }
        } else if (overlayState >= 3) {
            paintOverlay(g);
        } else if (scene == 16 || scene == 26) {
            paintLongScene(g);
        } else if (scene == 14 || scene == 24) {
            paintScene24(g);
        } else if (scene == 19) {
            paintTimers(g);
        } else if (scene == 22 && subScene == 41) {
            paintLogo(g);
            paintKeypad(g);
        } else if (subScene == 27 && overlayState == 0) {
            paintTypingPrompt(g);
        } else if (scene == 5) {
            System.out.println("===== draw field =====");
            paintScene5(g);
        }

        // Draws nothing, for any scene.
        if (eventPending) {
            paintPendingEvent(g);
        }

        // The dialog panel goes over everything else while a dialog is shown.
        if (canvas.autoPlay) {
            paintHud(g);
        }

    }

    /**
     * Pause menu: four entries 25 px apart from y 50. The entry at canvas.selectedIndex is
     * outlined, the others are plain white.
     */
    protected void paintMenu(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        for (int i = 0; i < 4; i++) {
            if (canvas.selectedIndex == i) {
                canvas.drawOutlinedString(g, menuItems[i], screenWidth / 2, i * 25 + 50, 17, 16776960, 0);
            } else {
                g.setColor(16777215);
                g.drawString(menuItems[i], screenWidth / 2, 50 + i * 25, 17);
            }
        }

    }

    /**
     * Draws the help page (state 3) or the start banner (state 4). Only the banner ends by itself
     * here.
     */
    private void paintOverlay(Graphics g) {
        if (overlayState == 3) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            g.drawString("[\u6E38\u620F\u89C4\u5219]", 20, 3, 20);

            // Lines are 18 px apart, starting at y 24 under the title.
            for (int i = 0; i < helpText.length; i++) {
                g.drawString(helpText[i], 30, 24 + i * 18, 20);
            }
        } else if (overlayState == 4) {
            if (tick < 15) {
                g.setFont(font);
                g.setColor(0);
                g.drawString("\u6E38\u620F\u5F00\u59CB\uFF01", 60, 80, 20);
            } else {
                // The start banner lasts 15 ticks; resetting the timers then keeps the time spent
                // reading the help from counting against the level.
                resetTimers();
                overlayState = 0;
            }
        }

    }

    /**
     * Bottom dialog panel: two corner caps, bevelled borders, the speaker portrait and up to three
     * text lines.
     */
    private void paintHud(Graphics g) {
        // The clip shows only a 9 x 12 part of uiImages[6]; its left half on the left edge and,
        // shifted 18 px, its right half on the right edge.
        g.setClip(0, screenHeight - 70, 9, 12);
        g.drawImage(uiImages[6], 0, screenHeight - 70, 20);
        g.setClip(screenWidth - 9, screenHeight - 70, 9, 12);
        g.drawImage(uiImages[6], screenWidth - 18, screenHeight - 70, 20);
        g.setClip(0, screenHeight - 100, screenWidth, 100);
        paintBorder(g, 0, 1);
        paintBorder(g, screenWidth - 1, -1);

        g.setColor(10459782);
        g.drawLine(9, screenHeight - 67, screenWidth - 10, screenHeight - 67);
        g.setColor(13946036);
        g.drawLine(9, screenHeight - 66, screenWidth - 10, screenHeight - 66);
        g.setColor(12499106);
        g.drawLine(9, screenHeight - 65, screenWidth - 10, screenHeight - 65);
        g.setColor(15459273);
        g.fillRect(6, screenHeight - 64, screenWidth - 12, 64);

        // Portrait for the current page, from frameTable; -1 draws none.
        if (frameTable[canvas.stageIndex][canvas.pageIndex] != -1) {
            g.drawImage(eventImages[frameTable[canvas.stageIndex][canvas.pageIndex]], 5, screenHeight - 100, 20);
        }

        g.setColor(0);

        // Line i is drawn at row i % 3 of the panel. With a 12 px font on a 208 px screen the
        // first line sits at 208 - 41 = 167, then 181 and 195.
        for (int i = textStart; i < textStart + 3 && i < canvas.pageLines.length; i++) {
            g.drawString(canvas.pageLines[i], 5, canvas.screenHeight - (canvas.font.getHeight() * 3 + 5) + (canvas.font.getHeight() + 2) * (i % 3), 0);
        }

        // Leaves the clip set to the bottom 80 px; paintMap sets it back to the full screen on the
        // next frame.
        g.setClip(0, screenHeight - 80, screenWidth, 80);
    }

    /**
     * Advances one step: the running mini-game with its sprites and the follow camera, or the
     * cutscene step while eventPending is set. Game logic is skipped while any overlay is up.
     */
    public void update() {

        tick += 1;

        if (!eventPending) {
            if (overlayState == 0) {
                // Scenes 10 to 13 only check the clock; mice, boxes and the player move through
                // key presses and updateEnemy.
                if (scene >= 10 && scene <= 13) {
                    checkTimeout();
                } else if (scene == 16) {
                    checkFellDown();
                    swayPlayer();
                } else if (scene == 14) {
                    checkTimeout();
                    // The chase scenes run the player forward on every other tick.
                    pollMove();
                } else if (scene == 24 && subScene == 45) {
                    pollMove();
                    checkTimeout();
                    startSlide();
                } else if (subScene == 27) {
                    updateArrowTimer();
                } else if (scene == 5) {

                    updateLaneSelect();

                    // Finishes or cancels a '#' hold on every lane that is holding.
                    for (int i = 0; i < sprites.length; i++) {
                        if (sprites[i] != null && sprites[i].holding) {
                            checkRainDone(i);
                        }
                    }
                } else if (scene == 22 && subScene == 41) {
                    updateCounter();
                } else if (scene == 26 && subScene == 50) {
                    scheduleOnce(0);
                }

                // Each sprite gets its own try block, so one failing sprite does not stop the
                // others.
                for (int i = 0; i < sprites.length; i++) {
                    if (sprites[i] != null) {
                        try {
                            updateEnemy(sprites[i]);
                        } catch (Exception e) {
                            System.out.println("enemyAI err!" + sprites[i].type);
                        }
                    }
                }
            }

            // Needs a player; during cutscenes the play methods move the camera instead.
            followPlayerCamera();
        } else {
            updateScript();
        }
    }

    /**
     * Per-sprite behaviour by type, then a move and interactWith. A sprite farther than viewEndY
     * from the player on either axis does nothing this tick.
     */
    private void updateEnemy(Sprite sprite) {
        int dx = player.x - sprite.x;
        int dy = player.y - sprite.y;
        if (Math.max(Math.abs(dx), Math.abs(dy)) > viewEndY) {
            return;
        }

        switch (sprite.type) {
            // Chaser in scene 14. It moves on odd ticks only and is lost once it is more than 32
            // px above the view or above y 16.
            case 225:
                if (tick % 2 == 0) {
                    return;
                }
                if (sprite.y + 32 < cameraY || sprite.y < 16) {
                    System.out.println("game lost 14!!");
                    loseLevel();
                }

                // Lane distance sets the speeds: same lane, player 3 and chaser 2; next lane, both
                // 2; farther, player 1 and chaser 3. The chaser pulls away unless the player keeps
                // close to its lane.
                if (Math.abs(sprite.lane - player.lane) == 0) {
                    player.speed = 3;
                    sprite.speed = 2;
                } else if (Math.abs(sprite.lane - player.lane) == 1) {
                    player.speed = 2;
                    sprite.speed = 2;
                } else {
                    player.speed = 1;
                    sprite.speed = 3;
                }

                // Unless the chaser is dropping a bomb, it may take a random step of one lane
                // every 600 ms, staying in lanes 1 to 5.
                if (!sprites[0].hit) {
                    updateBombTimer();
                    if (System.currentTimeMillis() - 600L >= lastSpawnTime) {
                        lastSpawnTime = System.currentTimeMillis();
                        switch (Math.abs(random.nextInt() % 3)) {
                            case 1:
                                if (sprite.lane < 5) {
                                    sprite.lane++;
                                }
                                break;
                            case 2:
                                if (sprite.lane > 1) {
                                    sprite.lane--;
                                }
                        }

                        // Snaps x to the lane centre; lane 1 gives 64 + 0 + 8 = 72 and lane 5
                        // gives 64 + 448 / 5 + 8 = 161.
                        sprite.x = laneOriginX + (sprite.lane - 1) * laneSpacing / 5 + 8;
                    }
                }
                break;
            // Two foxes in scene 24. Only the flagged one sets speeds by lane distance, and the
            // other always runs at 2.
            case 226:
            case 227:
                if (tick % 2 == 0) {
                    return;
                }
                if (sprite.y + 32 < cameraY || sprite.y < 16) {
                    loseLevel();
                }

                if (sprite.flagged) {
                    if (Math.abs(sprite.lane - player.lane) == 0) {
                        player.speed = 3;
                        sprite.speed = 2;
                    } else if (Math.abs(sprite.lane - player.lane) == 1) {
                        player.speed = 2;
                        sprite.speed = 2;
                    } else {
                        player.speed = 1;
                        sprite.speed = 3;
                    }
                } else {
                    sprite.speed = 2;
                }

                if (!sprite.hit) {
                    updateBombTimer();
                    if (System.currentTimeMillis() - 600L >= lastSpawnTime) {
                        // Picks fox 0 or 1 to shift by a lane. The shift is undone when the fox
                        // being updated is not in the same lane as slot 0 (for 226) or slot 1 (for
                        // 227).
                        int idx = Math.abs(random.nextInt() % 2);
                        switch (Math.abs(random.nextInt() % 3)) {
                            case 1:
                                if (sprites[idx].lane < 5) {
                                    sprites[idx].lane++;
                                }

                                if (sprite.type == 226 && sprite.lane != sprites[0].lane) {
                                    sprites[idx].lane--;
                                }

                                if (sprite.type == 227 && sprite.lane != sprites[1].lane) {
                                    sprites[idx].lane--;
                                }
                                break;
                            case 2:
                                if (sprites[idx].lane > 1) {
                                    sprites[idx].lane--;
                                }

                                if (sprite.type == 226 && sprite.lane != sprites[0].lane) {
                                    sprites[idx].lane++;
                                }

                                if (sprite.type == 227 && sprite.lane != sprites[1].lane) {
                                    sprites[idx].lane++;
                                }
                        }

                        sprite.x = laneOriginX + (sprite.lane - 1) * laneSpacing / 5 + 8;
                        lastSpawnTime = System.currentTimeMillis();
                    }
                }
                break;
            // This type only moves and is checked against the bomb in interactWith.
            case 237:
                break;
            // The flyer moves 3 px right per update on top of its own move.
            case 239:
                sprite.x += 3;
                break;
            // A mouse within 30 px on both axes turns away from the player: along x or y depending
            // on whether the signed dx is less than dy, using direction 3 right, 2 left, 0 down, 1
            // up.
            case 242:
                if (Math.abs(dx) < 30 && Math.abs(dy) < 30) {
                    if (dx < dy) {
                        sprite.dir = sprite.x - player.x > 0 ? 3 : 2;
                    } else {
                        sprite.dir = sprite.y - player.y > 0 ? 0 : 1;
                    }
                }
                break;
            // Any other type stands still and is not checked for collisions.
            default:
                return;
        }

        sprite.move(sprite.speed);
        interactWith(sprite);
    }

    /**
     * Tests the moved sprite against every other sprite. For the player it applies the effect of
     * the first one it overlaps. It then returns true so the caller restores the previous
     * position. The sprite itself is skipped by comparing spriteId and type together.
     */
    private boolean checkItemCollision(Sprite sprite) {
        // Widths and heights depend only on type; overlaps compares these right and bottom edges.
        int width = spriteWidth(sprite.type);
        int height = spriteHeight(sprite.type);
        if (player == null) {
            return false;
        }
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null && (sprite.spriteId != sprites[i].spriteId || sprite.type != sprites[i].type)) {
                int otherWidth = spriteWidth(sprites[i].type);
                int otherHeight = spriteHeight(sprites[i].type);
                // Example: player (width 6) at x 100 and mouse (width 6) at x 110 give edges 106
                // and 116; 10 < 12, so they overlap if their bottoms are less than 8 px apart.
                if (overlaps(sprites[i].x + otherWidth, sprites[i].y + otherHeight, sprite.x + width, sprite.y + height, otherWidth + width)) {
                    // Only the player's own touch pushes, catches, wins or loses; any other
                    // sprite is just put back.
                    if (sprite.type != 228) {
                        return true;
                    }
                    switch (sprites[i].type) {
                        case 61:
                            // the player pushes a box in its own facing direction
                            if (sprite.type == 228) {
                                sprites[i].dir = player.dir;
                                interactWith(sprites[i]);
                            }
                            break;
                        // Touching the chaser wins the chase and starts the subScene 7 cutscene.
                        case 225:
                            active = true;
                            eventPending = true;
                            subScene = 7;
                            winLevel();
                            break;
                        // Catching either fox loads stage 25 with subScene 50 before showing the
                        // win.
                        case 226:
                        case 227:
                            nextStage = "25";
                            subScene = 50;
                            canvas.setState(GameScreen.STATE_LEVEL_LOADING);
                            winLevel();
                            break;
                        // Walking into this sprite loses the level.
                        case 237:
                            System.out.println("-----------gamelost!");
                            loseLevel();
                            break;
                        // Each caught mouse disappears. The quota is 15 in scene 10 and 25 in
                        // scene 11, the same number parseTile spawns.
                        case 242:
                            level++;
                            System.out.println("-----------laoshu num!" + level);
                            sprites[i] = null;
                            if (level >= 15 + (scene - 10) * 10) {
                                level = 0;
                                winLevel();
                            }
                            break;
                        default:
                            break;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when the x values are closer than range and the y values closer than 8 px; callers pass
     * right and bottom edges.
     */
    private boolean overlaps(int x1, int y1, int x2, int y2, int range) {
        return Math.abs(x2 - x1) < range && Math.abs(y2 - y1) < 8;
    }

    /**
     * True when the sprite's new position leaves the map or touches a cell whose item layer is not
     * empty. For the player it also fires the event of a newly entered cell. Probes sit at x + 6
     * and x + 9 and at three quarters of the height and height - 2: for the 32 px player that is y
     * + 24 and y + 30.
     */
    private boolean blockedByMap(Sprite sprite) {

        int topY = sprite.y;
        int leftCol = (sprite.x + 6) / TILE_SIZE;
        int upperRow = (sprite.y + spriteHeight(sprite.type) * 3 / 4) / TILE_SIZE;
        int rightCol = (sprite.x + 9) / TILE_SIZE;
        int lowerRow = (sprite.y + spriteHeight(sprite.type) - 2) / TILE_SIZE;
        // The player may stand up to 15 px above the map top; small sprites probe at y + 6 and y +
        // 12.
        if (sprite.type == 228) {
            topY = player.y + 15;
        } else if (sprite.type == 242) {
            upperRow = (sprite.y + 6) / TILE_SIZE;
            lowerRow = (sprite.y + 12) / TILE_SIZE;
        } else if (sprite.type == 61) {
            upperRow = (sprite.y + 6) / TILE_SIZE;
            lowerRow = (sprite.y + 12) / TILE_SIZE;
        }

        // Outside the map counts as blocked and the caller restores the previous position.
        if (sprite.x >= 0 && sprite.x + 16 - 1 <= mapCols * TILE_SIZE && topY >= 0 && sprite.y + spriteHeight(sprite.type) - 1 < mapRows * TILE_SIZE) {
            // Only the item layer blocks. Items of type 225 and above were removed from cells by
            // parseTile, so only items below 225 remain as obstacles.
            if (this.mapData[lowerRow][leftCol] / 100L % 1000L <= 0L && this.mapData[lowerRow][rightCol] / 100L % 1000L <= 0L && this.mapData[upperRow][leftCol] / 100L % 1000L <= 0L && this.mapData[upperRow][rightCol] / 100L % 1000L <= 0L) {
                // the player entered a new tile: check the event layer
                if (sprite.type == 228 && ((sprite.x + 8) / TILE_SIZE != (sprite.prevX + 8) / TILE_SIZE || (sprite.y + 25) / TILE_SIZE != (sprite.prevY + 25) / TILE_SIZE)) {
                    // The event layer is read at the foot point (x + 8, y + 25); for example x
                    // 100, y 60 reads cell column 6, row 5.
                    int event = (int) (this.mapData[(sprite.y + 25) / TILE_SIZE][(sprite.x + 8) / TILE_SIZE] / 100L / 1000L / 1000L);
                    // Events 1 to 27 load another map. Events 10 and 12 only do so in subScenes 11
                    // and 13, and event 19 only once active is set.
                    if (event > 0 && event < 28) {
                        if ((event == 10 || event == 12) && subScene != 11 && subScene != 13) {
                            return false;
                        }

                        if (event == 19 && !active) {
                            return false;
                        }

                        // For example event 16 in scene 15 gives "1516", which outside subScenes 2
                        // and 16 becomes "1617".
                        nextStage = String.valueOf(scene * 100 + event);
                        if (subScene != 2 && subScene != 16) {
                            if (nextStage.equals("1516")) {
                                nextStage = "1617";
                            } else if (nextStage.equals("1716")) {
                                nextStage = "1715";
                            }
                        }
                        canvas.setState(GameScreen.STATE_LEVEL_LOADING);
                    } else if (subScene == 5 && event == 51) {
                        eventPending = true;
                    } else if (subScene == 26 && event == 55 && active) {
                        overlayState = 3;
                        helpText = canvas.wrapText(canvas.tipTexts[9], screenWidth - 40, canvas.font);
                        bombTimer = 0;
                        errorCount = 0;
                        // a game lost earlier leaves its last error pending
                        arrowPending = false;
                        errorFlag = false;
                        subScene = 27;
                    } else if (event == 56) {
                        subScene = 60;
                        eventPending = true;
                        winLevel();
                    }
                }

                return false;
            } else {
                System.out.println("map touch 222! " + sprite.type);
                return true;
            }
        } else {
            System.out.println(sprite.y + 30 + ",map touch 111! " + mapRows * TILE_SIZE);
            return true;
        }
    }

    /**
     * Half-widths for overlaps: 14 for types 232, 233 and 239, 6 for all others.
     */
    private int spriteWidth(int type) {
        return type != 232 && type != 233 && type != 239 ? 6 : 14;
    }

    /**
     * Heights: 48 for type 236, 16 for mice and boxes, 32 for everything else, the player
     * included.
     */
    private int spriteHeight(int type) {
        return type == 236 ? 48 : (type != 242 && type != 61 ? 32 : 16);
    }

    /**
     * Applies a sprite's effect on others, then resolves map and sprite collisions by putting it
     * back at prevX/prevY. For a box it also keeps the count of boxes on targets.
     */
    private void interactWith(Sprite sprite) {
        switch (sprite.type) {
            // A box only moves when the player pushes it. The push frame is flagged for the next
            // paint and the box moves once at its own speed.
            case 61:
                player.hit = true;
                sprite.move(sprite.speed);
                break;
            case 237:
                // First removes any sprite whose alive flag is off.
                for (int i = 0; i < this.sprites.length; ++i) {
                    if (this.sprites[i] != null && !this.sprites[i].alive) {
                        this.sprites[i] = null;
                    }
                }

                // A bomb shown for more than 3 frames kills this sprite when it is within 10 px on
                // both axes.
                if (bombTimer > 3 && Math.abs(bombX - sprite.x) < 10 && Math.abs(bombY - sprite.y) < 10) {
                    sprite.alive = false;
                }
                break;
            case 239:
                // Hit test between the flyer in slot 29 and the player, which loses the level; in
                // subScene 2 it also starts the cutscene.
                if (Math.abs(sprites[29].y - player.y - 8) < 7 && Math.abs(sprites[29].x - player.x + 28) < 30) {
                    if (subScene == 2) {
                        eventPending = true;
                    }
                    loseLevel();
                }
                break;
        }

        // The flyer passes through walls and other sprites.
        if (sprite.type != 239) {
            if (blockedByMap(sprite)) {
                sprite.x = sprite.prevX;
                sprite.y = sprite.prevY;
                if (sprite.type == 61) {
                    System.out.println("box map touch!!!");
                    return;
                }

                if (sprite.type != 242 && sprite.type != 237) {
                    // A runner in a chase scene that hits a wall moves one lane right, or one lane
                    // left when already in lane 5.
                    if (scene == 14 || scene == 24) {
                        if (sprite.lane < 5) {
                            sprite.lane++;
                        } else if (sprite.lane > 1) {
                            sprite.lane--;
                        }
                    }
                } else {
                    // Mice and type 237 pick a new random direction 0 to 3 after hitting a wall.
                    sprite.dir = Math.abs(random.nextInt() % 4);
                }
            }

            // Sprites overlapping after the move are put back.
            if (checkItemCollision(sprite)) {
                sprite.x = sprite.prevX;
                sprite.y = sprite.prevY;
                if (sprite.type == 61) {
                    System.out.println("box item touch!!!");
                    return;
                }
            }

            // count boxes pushed onto or off target tiles (tile 29)
            if (sprite.type == 61) {
                int prevTile = (int) this.mapData[(sprite.prevY + 8) / TILE_SIZE][(sprite.prevX + 8) / TILE_SIZE] % 100;
                int curTile = (int) this.mapData[(sprite.y + 8) / TILE_SIZE][(sprite.x + 8) / TILE_SIZE] % 100;
                System.out.println("box_s Nums :" + level);
                if (prevTile != 29) {
                    if (curTile == 29) {
                        ++level;
                        System.out.println("222 box_s Nums +++++ " + level);
                    }

                    // Scene 12 is won with 7 boxes on targets, scene 13 with 6; the win check runs
                    // only after a move that started off a target.
                    if (level == 7 && scene == 12 || level == 6 && scene == 13) {
                        winLevel();
                        level = 0;
                    }
                } else if (curTile != 29) {
                    --level;
                    System.out.println("box_s Nums ---- " + level);
                }
            }

        }
    }

    /**
     * Runs the cutscene for the current scene and subScene, one step per update. Each play method
     * reads subStep, waits on canvas.pageIndex or for canvas.autoPlay to go false when the dialog
     * ends, and moves actors and the camera.
     */
    private void updateScript() {
        if (scene == 0 && subScene == 0) {
            playOpeningMovie();
        } else if (scene == 16 && subScene == 2) {
            playChapter2();
        } else if (scene == 15 && subScene == 5) {
            playPlayerIntro();
        } else if (scene == 7 && subScene == 5) {
            playStartDialog();
        } else if (scene == 18 && subScene == 25) {
            playChapter18Fox();
        } else if (scene == 19 && subScene == 11) {
            playChapter17();
        } else if (scene == 21 && subScene == 35) {
            playChapter21();
        } else if (scene == 14 && subScene == 7) {
            playChapter14Bridge();
        } else if (scene == 14 && subScene == 12) {
            playChapter15();
        } else if (scene == 27 && subScene == 10) {
            playChapter11();
        } else if (scene == 4 && subScene == 35) {
            playChapter4Battle();
        } else if (scene == 4 && subScene == 40) {
            playChapter4Sequence();
        } else if (scene == 5 && subScene == 40) {
            playChapter18();
        } else if (scene == 22 && subScene == 40) {
            playChapter22();
        } else if (scene == 22 && subScene == 45) {
            playChapter10();
        } else if (scene == 8 && (subScene == 12 || subScene == 11 || subScene == 15 || subScene == 17)) {
            playChapter17();
        } else if (scene == 22 && subScene == 42) {
            playChapter17();
        } else if (scene == 23 && subScene == 45) {
            playChapter12();
        } else if (scene == 25 && subScene == 50) {
            playTwoFoxes();
        } else if (scene == 26 && subScene == 60) {
            playChapter14Foxes();
        }

    }

    /**
     * Opening dialog of scene 7: starts stage text 0 and loads stage "14" once page 4 is reached.
     */
    private void playStartDialog() {
        switch (subStep) {
            case 0:
                canvas.autoPlay = true;
                canvas.loadStageText(0);
                subStep += 1;
                break;
            case 1:
                if (canvas.pageIndex > 3) {
                    nextStage = "14";
                    eventPending = false;
                    canvas.autoPlay = false;
                    canvas.setState(GameScreen.STATE_LEVEL_LOADING);
                }
            default:
        }
    }

    /**
     * After the rain game is won: loads stage "4" once the dialog is past page 3, keeping the
     * camera on the player.
     */
    private void playChapter18() {
        System.out.println("Charpter18 ===");
        if (canvas.pageIndex > 3) {
            canvas.autoPlay = false;
            nextStage = "4";
            canvas.setState(GameScreen.STATE_LEVEL_LOADING);
        }

        centerCamera(player.x, player.y);
    }

    /**
     * Short dialog cutscene shared by scenes 8, 19 and 22. The stage text depends on subScene, and
     * when the dialog ends the next subScene or stage is chosen the same way.
     */
    private void playChapter17() {
        switch (subStep) {
            case 0:
                System.out.println("Charpter17 start!!");
                if (scene == 8) {
                    player.place(3 * TILE_SIZE, 80, 1);
                    if (subScene == 15 || subScene == 17) {
                        canvas.loadStageText(9);
                    } else if (subScene == 12 || subScene == 11) {
                        canvas.loadStageText(0);
                    }
                } else if (scene == 19 && subScene == 11) {
                    canvas.loadStageText(0);
                }

                canvas.autoPlay = true;
                subStep += 1;
                break;
            case 1:
                // subScene 12 does not wait for the dialog to end; it moves to subScene 13 after
                // page 8.
                if (scene == 8 && subScene == 12) {
                    if (canvas.pageIndex > 8) {
                        eventPending = false;
                        canvas.autoPlay = false;
                        subScene = 13;
                    }
                } else if (!canvas.autoPlay) {
                    if (scene == 22 && subScene == 42) {
                        System.out.println("gameprocess 41:");
                        subScene = 41;
                        // Scene 22 starts the keypad game again in subScene 41 after its loss
                        // dialog.
                        setupStage(22);
                    } else if (scene == 8 && (subScene == 15 || subScene == 17)) {
                        if (subScene == 15) {
                            subScene = 16;
                        } else if (subScene == 17) {
                            subScene = 20;
                        }

                        nextStage = "706";
                        canvas.setState(GameScreen.STATE_LEVEL_LOADING);
                    } else if (scene == 19 && subScene == 11) {
                        nextStage = "1715";
                        canvas.setState(GameScreen.STATE_LEVEL_LOADING);
                    }

                    eventPending = false;
                }
                break;
            default:
                break;
        }

        centerCamera(focusX, focusY);
    }

    /**
     * Cutscene after the chase is lost: two actors walk up from the bottom of the map to the
     * player, talk, and stage "7" loads.
     */
    private void playChapter15() {
        System.out.println("Charpter15 sequence:" + subStep);
        switch (subStep) {
            case 0:
                this.sprites[0] = null;

                this.player.place(80, 96, 1);
                this.player.frame = 0;
                this.player.animFrame = 0;
                this.actorIds = new byte[2];
                this.actorIds[0] = -1;
                Sprite actor = new Sprite(233);
                actor.frame = 1;
                // Actors start at (mapCols - 1) * 16 and mapCols * 16, the map width used as a
                // height, so they enter from far below.
                actor.place(this.player.x, (mapCols - 1) * TILE_SIZE, 1);
                this.actorIds[0] = (byte) addSprite(actor);
                Sprite actor2 = new Sprite(236);
                actor2.frame = 1;
                actor2.place(this.player.x + 32, mapCols * TILE_SIZE, 1);
                this.actorIds[1] = (byte) addSprite(actor2);

                subStep += 1;
                break;
            case 1:
                sprites[actorIds[0]].move(3);
                interactWith(sprites[actorIds[0]]);

                sprites[actorIds[1]].move(3);
                interactWith(sprites[actorIds[1]]);
                // Walking stops once the second actor reaches the player's height.
                if (sprites[actorIds[1]].y <= player.y) {
                    sprites[actorIds[0]].dir = 3;
                    sprites[actorIds[1]].dir = 2;
                    sprites[actorIds[0]].frame = 0;
                    sprites[actorIds[1]].frame = 0;

                    canvas.pageIndex = 0;
                    canvas.loadStageText(0);
                    canvas.autoPlay = true;
                    subStep += 1;
                }

                break;
            case 2:
                if (!canvas.autoPlay) {
                    eventPending = false;
                    nextStage = "7";
                    canvas.setState(GameScreen.STATE_LEVEL_LOADING);
                }
                break;
        }

        // The camera follows the first actor in every step.
        focusX = sprites[actorIds[0]].x;
        focusY = sprites[actorIds[0]].y;
        centerCamera(focusX, focusY);
    }

    /**
     * End cutscene in scene 26, subScene 60: two foxes and a bomb, two more actors walk in, and
     * the end screen follows with subScene 90.
     */
    private void playChapter14Foxes() {
        switch (subStep) {
            case 0:

                actorIds = new byte[3];

                Sprite actor = new Sprite(226);
                actor.place(192, 16, 0);
                actorIds[0] = (byte) addSprite(actor);

                Sprite actor2 = new Sprite(227);
                actor2.place(208, 16, 0);
                addSprite(actor2);

                canvas.pageIndex = 0;
                canvas.loadStageText(0);
                canvas.autoPlay = true;

                player.x = 208;
                player.y = 80;
                player.dir = 1;

                focusX = player.x;
                focusY = player.y;

                subStep += 1;
                break;
            case 1:
                if (canvas.pageIndex > 0) {

                    // Drops a bomb at the player's position; paintBomb plays it out.
                    bombX = player.x;
                    bombY = player.y;
                    bombActive = true;

                    player.dir = 0;
                    canvas.autoPlay = false;
                    subStep += 1;
                }
                break;
            case 2:
                canvas.autoPlay = true;
                canvas.loadStageText(1);
                canvas.pageIndex = 1;
                subStep += 1;

                break;
            case 3:
                if (canvas.pageIndex > 4) {
                    Sprite actor3 = new Sprite(237);
                    actor3.place(192, 112, 1);
                    actor3.frame = 1;
                    actorIds[1] = (byte) addSprite(actor3);

                    Sprite actor4 = new Sprite(237);
                    actor4.place(224, 112, 1);
                    actor4.frame = 1;
                    actorIds[2] = (byte) addSprite(actor4);

                    canvas.autoPlay = false;
                    subStep += 1;
                }
                break;
            case 4:
                sprites[actorIds[1]].move(2);
                sprites[actorIds[2]].move(2);
                // Walks the two actors down to row 5, then turns both right.
                if (sprites[actorIds[2]].y / TILE_SIZE == 5) {
                    sprites[actorIds[2]].dir = 3;
                    sprites[actorIds[1]].dir = 3;
                    subStep += 1;
                }
                break;
            case 5:
                sprites[actorIds[1]].move(2);
                sprites[actorIds[2]].move(2);
                // The player is pushed right 4 px per update along with them.
                player.x += 4;
                if (sprites[actorIds[1]].x / TILE_SIZE == 20) {
                    canvas.autoPlay = true;
                    canvas.loadStageText(5);
                    canvas.pageIndex = 5;
                    subStep += 1;
                }

                break;
            case 6:
                if (!canvas.autoPlay) {
                    eventPending = false;
                    tick = 0;
                    // subScene 90 with tick 0 starts the closing bars that paint draws under
                    // overlayState 2.
                    subScene = 90;

                }
                break;
        }

        centerCamera(focusX, focusY);
    }

    /**
     * Two foxes appear after page 2 of the dialog, and stage "26" loads when it ends.
     */
    private void playTwoFoxes() {
        switch (subStep) {
            case 0:
                actorIds = new byte[2];
                player.x = 176;
                player.y = 112;
                player.dir = 1;

                canvas.pageIndex = 0;
                canvas.loadStageText(0);
                canvas.autoPlay = true;

                focusX = player.x;
                focusY = player.y;

                subStep += 1;
                break;
            case 1:
                if (canvas.pageIndex > 2) {
                    System.out.println("create 2 Fox");
                    Sprite actor = new Sprite(226);
                    actor.place(144, 16, 0);
                    actorIds[0] = (byte) addSprite(actor);
                    System.out.println("----create2 another Fox");
                    Sprite actor2 = new Sprite(227);
                    actor2.place(160, 16, 0);
                    actorIds[1] = (byte) addSprite(actor2);
                    subStep += 1;
                }
                break;
            case 2:
                if (!canvas.autoPlay) {
                    eventPending = false;
                    nextStage = "26";
                    canvas.setState(GameScreen.STATE_LEVEL_LOADING);
                }
                break;
        }

        centerCamera(focusX, focusY);
    }

    /**
     * The player walks a fixed path of turns. movePlayer returns true when a wall or sprite stops
     * the step, and that is the cue to take the next turn. A third actor then appears, and stage
     * "24" loads.
     */
    private void playChapter12() {
        switch (subStep) {
            case 0:

                player.x = 128;
                player.y = 144;
                player.dir = 0;

                canvas.pageIndex = 0;
                canvas.loadStageText(0);
                canvas.autoPlay = true;

                focusX = player.x;
                focusY = player.y;

                subStep += 1;
                break;
            case 1:
                if (canvas.pageIndex > 5) {
                    player.dir = 3;
                    player.frame = 4;

                    canvas.autoPlay = false;

                    subStep += 1;
                }

                break;
            case 2:
                if (movePlayer()) {
                    player.dir = 0;
                    subStep += 1;
                }
                break;
            case 3:
                if (movePlayer()) {
                    player.dir = 2;
                    subStep += 1;
                }
                break;
            case 4:
                if (movePlayer()) {
                    player.dir = 0;
                    subStep += 1;
                }
                break;
            case 5:
                // Dialog 6 starts when the walk is blocked; the code continues into case 6 in the
                // same update.
                if (movePlayer()) {
                    canvas.pageIndex = 6;
                    canvas.loadStageText(6);
                    canvas.autoPlay = true;

                    player.dir = 1;

                    focusX = player.x;
                    focusY = player.y;
                    subStep += 1;
                }

            case 6:
                if (canvas.pageIndex > 8) {
                    canvas.autoPlay = false;
                    subStep += 1;
                }
                break;
            case 7:
                if (movePlayer()) {
                    player.dir = 3;

                    subStep += 1;
                }
                focusX = player.x;
                focusY = player.y;
                break;
            case 8:
                if (movePlayer()) {
                    player.dir = 1;

                    subStep += 1;
                }
                focusX = player.x;
                focusY = player.y;
                break;

            case 9:
                movePlayer();
                // Here the walk ends by row: at row 9 or above the player turns left.
                if (player.y / TILE_SIZE <= 9) {
                    player.dir = 2;

                    subStep += 1;
                }
                focusX = player.x;
                focusY = player.y;

                break;
            case 10:
                if (movePlayer()) {

                    player.dir = 1;
                    player.frame = 0;
                    player.animFrame = 0;

                    actorIds = new byte[1];
                    actorIds[0] = -1;
                    Sprite actor = new Sprite(227);
                    actor.place(96, 176, 1);
                    actor.frame = 1;
                    actorIds[0] = (byte) addSprite(actor);

                    canvas.pageIndex = 8;
                    canvas.loadStageText(8);
                    canvas.autoPlay = true;

                    subStep += 1;
                }

                focusX = player.x;
                focusY = player.y;

                break;
            case 11:
                // The actor keeps walking until the dialog ends, with the camera on it.
                sprites[actorIds[0]].move(3);

                if (!canvas.autoPlay) {
                    System.out.println("Charpter12 over!!:");

                    player.frame = 4;
                    eventPending = false;
                    nextStage = "24";
                    canvas.setState(GameScreen.STATE_LEVEL_LOADING);
                }
                focusX = sprites[actorIds[0]].x;
                focusY = sprites[actorIds[0]].y;
                break;
        }

        centerCamera(focusX, focusY);
    }

    /**
     * Finds the four actors by type, runs a dialog, walks actor 0 down to row 5, then loads stage
     * "615" with subScene 16.
     */
    private void playChapter11() {
        switch (subStep) {
            case 0:
                System.out.println("11 111");
                actorIds = new byte[4];
                actorIds[0] = -1;
                for (int i = 0; i < this.sprites.length; ++i) {
                    if (this.sprites[i] != null) {
                        if (this.sprites[i].type == 232) {
                            actorIds[0] = (byte) i;
                        }
                        if (this.sprites[i].type == 233) {
                            actorIds[1] = (byte) i;
                        }

                        if (this.sprites[i].type == 234) {
                            actorIds[2] = (byte) i;
                        }
                        if (this.sprites[i].type == 235) {
                            actorIds[3] = (byte) i;
                        }
                    }
                }

                canvas.pageIndex = 0;
                canvas.loadStageText(0);
                canvas.autoPlay = true;
                subStep += 1;

                break;
            case 1:
                System.out.println("11 222");
                if (canvas.pageIndex > 6) {
                    sprites[actorIds[0]].dir = 0;
                    sprites[actorIds[0]].frame = 1;

                    canvas.autoPlay = false;
                    subStep += 1;
                }
                break;
            case 2:
                System.out.println("11 333");
                sprites[actorIds[0]].move(2);
                interactWith(sprites[actorIds[0]]);

                // Walking stops at row 5 or below; interactWith keeps the actor out of walls.
                if (sprites[actorIds[0]].y / TILE_SIZE >= 5) {
                    sprites[actorIds[0]].frame = 0;
                    sprites[actorIds[0]].animFrame = 0;
                    sprites[actorIds[0]].dir = 0;

                    canvas.loadStageText(7);
                    canvas.autoPlay = true;
                    subStep += 1;
                }
                break;
            case 3:
                if (!canvas.autoPlay) {
                    nextStage = "615";
                    subScene = 16;
                    canvas.setState(GameScreen.STATE_LEVEL_LOADING);
                    eventPending = false;
                }
                break;
        }

        centerCamera(focusX, focusY);
    }

    /**
     * Keypad-game intro in scene 22, subScene 45: an actor of type 235 walks down, appears in
     * place for the dialog and walks back up, then stage "23" loads.
     */
    private void playChapter10() {
        System.out.println("Charpter10 sequence:" + subStep);
        switch (subStep) {
            case 0:
                player.dir = 1;
                player.frame = 4;
                player.animFrame = 0;

                findNextSprite();

                canvas.pageIndex = 0;
                canvas.loadStageText(0);
                canvas.autoPlay = true;

                subStep += 1;
                break;
            case 1:
                if (canvas.pageIndex > 1) {
                    actorIds = new byte[1];
                    actorIds[0] = -1;
                    for (int i = 0; i < sprites.length; i++) {
                        if (sprites[i] != null) {
                            if (sprites[i].type == 235) {
                                actorIds[0] = (byte) i;
                            }

                        }
                    }

                    sprites[actorIds[0]].dir = 0;
                    sprites[actorIds[0]].frame = 1;

                    canvas.autoPlay = false;
                    subStep += 1;
                }

                break;
            case 2:
                sprites[actorIds[0]].move(2);
                if (sprites[actorIds[0]].y / TILE_SIZE >= 8) {
                    // Pushes the actor 50 px further down in one step once it reaches row 8.
                    sprites[actorIds[0]].y = sprites[actorIds[0]].y + 50;

                    canvas.loadStageText(2);
                    canvas.autoPlay = true;
                    subStep += 1;
                }
                break;
            case 3:
                System.out.println("10 sequence: " + subStep);
                if (canvas.pageIndex > 2) {
                    System.out.println("10 countDlg: " + canvas.pageIndex);
                    sprites[actorIds[0]].y = 128;
                    sprites[actorIds[0]].x = 96;
                    subStep = 4;
                }
                break;
            case 4:
                System.out.println("10 sequence: 444 " + subStep);
                if (canvas.pageIndex > 3) {
                    canvas.autoPlay = false;
                    subStep += 1;
                }
                break;
            case 5:
                System.out.println("li move!!");
                // A negative step moves the actor back the opposite way.
                sprites[actorIds[0]].move(-2);
                if (sprites[actorIds[0]].y / TILE_SIZE <= 4) {
                    System.out.println("li move over!!");

                    canvas.pageIndex = 4;
                    canvas.loadStageText(4);
                    canvas.autoPlay = true;
                    subStep += 1;
                }
                break;
            case 6:
                if (!canvas.autoPlay) {
                    nextStage = "23";
                    canvas.setState(GameScreen.STATE_LEVEL_LOADING);
                }
                break;
        }

    }

    /**
     * Scene 22 before the keypad game: dialog from page 11, a walk up to row 2, dialog 16, then
     * the help overlay for the game.
     */
    private void playChapter22() {
        switch (subStep) {
            case 0:
                player.dir = 1;
                player.x = 112;
                player.y = 128;
                player.frame = 4;
                player.animFrame = 0;

                findNextSprite();

                canvas.pageIndex = 11;
                canvas.loadStageText(11);
                canvas.autoPlay = true;

                subStep += 1;
                break;
            case 1:
                if (canvas.pageIndex > 15) {
                    canvas.autoPlay = false;
                    subStep += 1;
                }
                break;
            case 2:
                movePlayer();

                if (player.y / TILE_SIZE <= 2) {
                    canvas.pageIndex = 16;
                    canvas.loadStageText(16);
                    canvas.autoPlay = true;

                    subStep += 1;
                }
                break;
            case 3:
                if (!canvas.autoPlay) {
                    subScene = 41;
                    overlayState = 3;
                    helpText = canvas.wrapText(canvas.tipTexts[10], screenWidth - 40, canvas.font);
                    eventPending = false;

                    canvas.autoPlay = false;

                    // Both clocks start when the dialog ends, so the first keypad round and the 60
                    // s limit begin when the help page opens.
                    lastSpawnTime = System.currentTimeMillis();
                    lastTick = System.currentTimeMillis();

                }
                break;
        }

        centerCamera(player.x, player.y);
    }

    /**
     * The player walks left to column 5, an actor walks down to row 14, and stage "22" loads after
     * page 10.
     */
    private void playChapter4Sequence() {
        System.out.println("sequence" + subStep);
        switch (subStep) {
            case 0:
                player.dir = 2;
                player.frame = 4;
                player.animFrame = 0;
                player.x = 128;
                player.y = 240;

                subStep += 1;
                break;
            case 1:
                movePlayer();
                if (player.x / TILE_SIZE <= 5) {
                    player.dir = 1;

                    actorIds = new byte[1];
                    Sprite actor = new Sprite(235);
                    // The actor starts half a screen above the player.
                    actor.place(96, player.y - canvas.screenHeight / 2, 0);
                    actor.frame = 1;
                    actorIds[0] = (byte) addSprite(actor);

                    canvas.pageIndex = 4;
                    canvas.loadStageText(4);
                    canvas.autoPlay = true;
                    subStep += 1;
                }
                break;
            case 2:
                if (canvas.pageIndex > 5) {
                    canvas.autoPlay = false;
                    subStep += 1;
                }
                break;
            case 3:
                sprites[actorIds[0]].move(2);
                interactWith(sprites[actorIds[0]]);

                player.dir = 1;
                if (sprites[actorIds[0]].y / TILE_SIZE >= 14) {
                    canvas.pageIndex = 7;
                    canvas.loadStageText(7);
                    canvas.autoPlay = true;

                    subStep += 1;
                }
                break;
            case 4:
                if (canvas.pageIndex > 10) {
                    nextStage = "22";
                    canvas.setState(GameScreen.STATE_LEVEL_LOADING);
                }
                break;

        }
        centerCamera(player.x, player.y);
    }

    /**
     * Chapter 4 set piece: three actors, then seven more after page 7. The first three are moved,
     * the player walks right to column 10, and the camera follows the dialog until stage "5"
     * loads.
     */
    private void playChapter4Battle() {

        switch (subStep) {
            case 0:
                actorIds = new byte[10];
                actorIds[0] = -1;
                Sprite actor = new Sprite(225);
                actor.place(128, 144, 3);
                actorIds[0] = (byte) addSprite(actor);

                Sprite actor2 = new Sprite(227);
                actor2.place(160, 128, 0);
                actorIds[1] = (byte) addSprite(actor2);

                Sprite actor3 = new Sprite(226);
                actor3.place(176, 144, 2);
                actorIds[2] = (byte) addSprite(actor3);

                player.dir = 0;
                player.frame = 4;
                player.animFrame = 0;

                canvas.pageIndex = 0;
                canvas.loadStageText(0);
                canvas.autoPlay = true;

                subStep += 1;
                break;

            case 1:

                if (canvas.pageIndex > 7) {
                    Sprite actor4 = new Sprite(238);
                    actor4.place(96, 224, 0);
                    actorIds[3] = (byte) addSprite(actor4);

                    Sprite actor5 = new Sprite(238);
                    actor5.place(144, 256, 0);
                    actorIds[4] = (byte) addSprite(actor5);

                    Sprite actor6 = new Sprite(240);
                    actor6.place(64, 240, 0);
                    actorIds[5] = (byte) addSprite(actor6);

                    Sprite actor7 = new Sprite(240);
                    actor7.place(128, 208, 0);
                    actorIds[6] = (byte) addSprite(actor7);

                    Sprite actor8 = new Sprite(240);
                    actor8.place(224, 208, 0);
                    actorIds[7] = (byte) addSprite(actor8);

                    Sprite actor9 = new Sprite(241);
                    actor9.place(176, 240, 0);
                    actorIds[8] = (byte) addSprite(actor9);

                    Sprite actor10 = new Sprite(241);
                    actor10.place(208, 208, 0);
                    actorIds[9] = (byte) addSprite(actor10);

                    // Looks the first three actors up again by type, because adding seven sprites
                    // has moved their slots.
                    for (int i = 0; i < this.sprites.length; ++i) {
                        if (this.sprites[i] != null) {
                            if (this.sprites[i].type == 225) {
                                actorIds[0] = (byte) i;
                            }

                            if (this.sprites[i].type == 227) {
                                actorIds[1] = (byte) i;
                            }

                            if (this.sprites[i].type == 226) {
                                actorIds[2] = (byte) i;
                            }
                        }
                    }
                    sprites[actorIds[0]].x = 240;
                    sprites[actorIds[0]].y = 64;
                    sprites[actorIds[1]].x = 288;
                    sprites[actorIds[1]].y = 64;
                    sprites[actorIds[2]].x = 304;
                    sprites[actorIds[2]].y = 74;

                    player.x = 16;
                    player.y = 192;
                    player.dir = 3;
                    player.animFrame = 0;

                    findNextSprite();

                    subStep += 1;
                }

                // Page 4 keeps the camera on the player; otherwise it follows actor 1.
                if (canvas.pageIndex == 4) {
                    focusX = player.x;
                    focusY = player.y;

                } else {
                    focusX = sprites[actorIds[1]].x;
                    focusY = sprites[actorIds[1]].y;

                }

                break;

            case 2:
                if (player.x / TILE_SIZE < 10) {
                    movePlayer();
                } else {
                    player.frame = 0;
                    player.animFrame = 0;
                    player.dir = 0;
                }

                if (player.x / TILE_SIZE >= 10) {
                    if (canvas.pageIndex > 10) {
                        subStep += 1;
                    }
                }
                focusX = player.x;
                focusY = player.y;

                break;
            case 3:
                if (canvas.pageIndex > 19) {

                    subStep += 1;
                }
                break;
            case 4:
                if (canvas.pageIndex > 23) {
                    subStep += 1;
                }

                focusX = sprites[actorIds[0]].x;
                focusY = sprites[actorIds[0]].y;

                break;
            case 5:
                focusX = sprites[actorIds[9]].x;
                focusY = sprites[actorIds[9]].y;

                if (!canvas.autoPlay) {
                    nextStage = "5";
                    eventPending = false;
                    canvas.setState(GameScreen.STATE_LEVEL_LOADING);
                }
                break;
        }

        centerCamera(focusX, focusY);
    }

    /**
     * The player walks to column 6, turns down and keeps walking until row 9 while the dialog
     * runs, then stage "4" loads.
     */
    private void playChapter21() {
        switch (subStep) {
            case 0:
                player.dir = 1;
                player.frame = 0;
                player.animFrame = 0;
                findNextSprite();

                actorIds = new byte[1];
                actorIds[0] = -1;
                Sprite actor = new Sprite(229);
                actor.place(80, 160, 1);
                actorIds[0] = (byte) addSprite(actor);

                subStep += 1;
                break;
            case 1:
                // Faces the player towards column 6 from either side.
                if (player.x / TILE_SIZE < 6) {
                    player.dir = 3;
                } else if (player.x / TILE_SIZE > 6) {
                    player.dir = 2;
                }

                player.frame = 4;
                subStep += 1;
                break;
            case 2:
                movePlayer();
                if (player.x / TILE_SIZE == 6) {
                    player.dir = 0;
                    player.frame = 4;
                    player.animFrame = 0;

                    canvas.pageIndex = 0;
                    canvas.loadStageText(0);
                    canvas.autoPlay = true;

                    subStep += 1;
                }
                break;
            case 3:
                if (player.y / TILE_SIZE < 9) {
                    movePlayer();
                }

                if (!canvas.autoPlay) {
                    System.out.println("sdghshfjk");
                    eventPending = false;
                    nextStage = "4";
                    canvas.setState(GameScreen.STATE_LEVEL_LOADING);
                }
                break;

        }

        focusX = player.x;
        focusY = player.y;

        centerCamera(focusX, focusY);
    }

    /**
     * Places the player and an actor at the map top. After page 3 the actor walks down to row 13,
     * and when the dialog ends subScene 26 opens the arrow game event.
     */
    private void playChapter18Fox() {
        switch (subStep) {
            case 0:
                player.place(112, 176, 0);
                player.frame = 0;
                player.animFrame = 0;
                findNextSprite();

                actorIds = new byte[4];
                actorIds[0] = -1;
                Sprite actor = new Sprite(229);
                actor.place(128, 0, 0);
                actorIds[0] = (byte) addSprite(actor);

                canvas.pageIndex = 0;
                canvas.loadStageText(1);
                canvas.autoPlay = true;

                focusX = player.x;
                focusY = player.y;

                subStep += 1;
            case 1:
                if (canvas.pageIndex > 3) {
                    canvas.autoPlay = false;
                    player.dir = 1;
                    subStep += 1;
                }

                focusX = player.x;
                focusY = player.y;
                break;
            case 2:
                // Moves the actor by y directly, without map or sprite checks.
                sprites[actorIds[0]].y += 2;
                if (sprites[actorIds[0]].y / TILE_SIZE == 13) {
                    sprites[actorIds[0]].dir = 2;
                    player.dir = 3;
                    canvas.pageIndex = 4;
                    canvas.loadStageText(4);
                    canvas.autoPlay = true;
                    subStep += 1;
                }

                focusX = sprites[actorIds[0]].x;
                focusY = sprites[actorIds[0]].y;
                break;
            case 3:
                if (!canvas.autoPlay) {
                    subScene = 26;
                    eventPending = false;
                    player.frame = 4;
                }
                break;
        }

        centerCamera(focusX, focusY);
    }

    /**
     * Bridge cutscene after the chase is won. The player carries the chaser, then turns into an
     * actor (the player becomes null), the chaser leaves up the map, two actors arrive, and all
     * walk off before stage "27" loads.
     */
    private void playChapter14Bridge() {
        switch (subStep) {
            case 0:
                player.place(80, 48, 1);
                player.frame = 0;
                player.animFrame = 0;
                findNextSprite();

                actorIds = new byte[4];
                for (int i = 0; i < this.sprites.length; ++i) {
                    if (this.sprites[i] != null && this.sprites[i].type == 225) {
                        sprites[i].place(80, 32, 1);
                        actorIds[0] = (byte) i;
                    }
                }

                System.out.println("actor[0]: " + actorIds[0]);
                sprites[actorIds[0]].dir = 0;

                canvas.loadStageText(4);
                canvas.autoPlay = true;

                focusX = player.x;
                focusY = player.y;

                subStep += 1;
                break;
            case 1:
                if (canvas.pageIndex > 5) {
                    player.dir = 0;
                    player.animFrame = 0;
                    player.frame = 1;

                    canvas.autoPlay = false;
                    // Steps 2 to 9 have no case and fall to default, which toggles one frame per
                    // update; step 10 follows eight updates later.
                    carrying = true;

                    subStep += 1;
                }
                break;
            case 10:
                Sprite actor = new Sprite(234);
                actor.place(player.x, player.y, 0);
                actorIds[1] = (byte) addSprite(actor);

                // With no player, checkItemCollision returns false and update is not reached,
                // because eventPending stays set.
                player = null;
                playerSlot = -1;

                carrying = false;
                sprites[actorIds[0]].dir = 1;
                subStep += 1;
                break;
            case 11:
                sprites[actorIds[0]].move(3);
                interactWith(sprites[actorIds[0]]);

                if (sprites[actorIds[0]].y / TILE_SIZE == 0) {
                    sprites[actorIds[0]] = null;

                    Sprite actor2 = new Sprite(233);
                    // The two new actors start far down the map and walk up to the carried actor.
                    actor2.place(sprites[actorIds[1]].x, (mapCols - 1) * TILE_SIZE, 1);
                    actorIds[2] = (byte) addSprite(actor2);

                    Sprite actor3 = new Sprite(236);
                    actor3.place(sprites[actorIds[1]].x + 32, mapCols * TILE_SIZE, 1);
                    actorIds[3] = (byte) addSprite(actor3);

                    canvas.pageIndex = 7;
                    canvas.loadStageText(7);
                    canvas.autoPlay = true;

                    focusX = sprites[actorIds[2]].x;
                    focusY = sprites[actorIds[2]].y;

                    subStep += 1;
                }
                break;
            case 12:
                if (canvas.pageIndex > 8) {
                    canvas.autoPlay = false;

                    sprites[actorIds[2]].frame = 1;
                    sprites[actorIds[3]].frame = 1;

                    subStep += 1;
                }

                focusX = sprites[actorIds[2]].x;
                focusY = sprites[actorIds[2]].y;
                break;
            case 13:
                sprites[actorIds[2]].move(3);
                interactWith(sprites[actorIds[2]]);
                sprites[actorIds[3]].move(3);
                interactWith(sprites[actorIds[3]]);

                if (sprites[actorIds[2]].y <= sprites[actorIds[1]].y) {
                    sprites[actorIds[2]].dir = 3;
                    sprites[actorIds[3]].dir = 2;
                    sprites[actorIds[2]].frame = 0;
                    sprites[actorIds[3]].frame = 0;

                    canvas.pageIndex = 9;
                    canvas.loadStageText(9);
                    canvas.autoPlay = true;

                    subStep += 1;
                }

                focusX = sprites[actorIds[2]].x;
                focusY = sprites[actorIds[2]].y;
                break;
            case 14:
                if (!canvas.autoPlay) {
                    sprites[actorIds[2]].dir = 1;
                    sprites[actorIds[3]].dir = 1;
                    sprites[actorIds[2]].frame = 1;
                    sprites[actorIds[3]].frame = 1;
                    subStep += 1;
                }
                break;
            case 15:
                // The carried actor rises 4 px per update; reaching row 0 loads stage "27" with
                // stageIndex 5.
                sprites[actorIds[1]].y -= 4;
                sprites[actorIds[2]].move(2);
                interactWith(sprites[actorIds[2]]);
                sprites[actorIds[3]].move(2);
                interactWith(sprites[actorIds[3]]);
                if (sprites[actorIds[1]].y / TILE_SIZE == 0) {
                    subScene = 10;
                    nextStage = "27";
                    canvas.stageIndex = 5;
                    canvas.setState(GameScreen.STATE_LEVEL_LOADING);
                }

                focusX = sprites[actorIds[2]].x;
                focusY = sprites[actorIds[2]].y;
                break;
            default:
                sprites[actorIds[1]].frame = sprites[actorIds[1]].frame + 1;
                sprites[actorIds[1]].frame = sprites[actorIds[1]].frame % 2;
                subStep += 1;
        }

        centerCamera(focusX, focusY);
    }

    /**
     * Creates the player and a companion. The stage text depends on the overlay left by the
     * previous scene (2 after a win, 1 after a loss), which enterScene keeps for scene 15,
     * subScene 5. The player then turns and poses on set pages until the dialog ends.
     */
    private void playPlayerIntro() {
        switch (subStep) {
            case 0:
                player = new Sprite(228);
                player.place(176, 128, 2);
                player.frame = 0;
                player.animFrame = 0;
                findNextSprite();

                System.out.println("Player: DONE");

                actorIds = new byte[1];
                actorIds[0] = -1;
                Sprite actor = new Sprite(229);
                actor.place(144, 128, 3);
                actorIds[0] = (byte) addSprite(actor);
                System.out.println("actor[0]: " + actorIds[0]);
                if (overlayState == 2) {
                    canvas.loadStageText(7);
                } else if (overlayState == 1) {
                    canvas.loadStageText(9);
                }

                canvas.autoPlay = true;

                subStep += 1;
                break;
            case 1:
                // Only after a win does page 9 chain into text 11; after a loss this step passes
                // at once.
                if (overlayState == 2) {
                    if (canvas.pageIndex > 8) {
                        canvas.loadStageText(11);
                        canvas.autoPlay = true;

                        subStep += 1;
                    }
                } else {
                    subStep += 1;
                }
                break;
            case 2:
                if (canvas.pageIndex > 18) {
                    sprites[actorIds[0]].dir = 1;
                    player.dir = 1;

                    subStep += 1;
                }
                break;
            case 3:
                if (canvas.pageIndex > 21) {
                    player.dir = 0;
                    player.frame = 5;
                    player.animFrame = 0;
                    subStep += 1;
                }
                break;
            case 4:
                if (canvas.pageIndex == 23) {
                    player.dir = 1;
                    player.frame = 0;
                    player.animFrame = 0;
                }
                if (canvas.pageIndex == 24) {
                    // The companion leaves at page 24; the camera then stays on its last position.
                    sprites[actorIds[0]] = null;

                    player.dir = 0;
                    player.frame = 5;
                    player.animFrame = 0;
                    subStep += 1;
                }
                break;
            case 5:
                if (!canvas.autoPlay) {
                    overlayState = 0;

                    eventPending = false;
                    player.frame = 4;

                }
                break;
        }

        if (sprites[actorIds[0]] != null) {
            focusX = sprites[actorIds[0]].x;
            focusY = sprites[actorIds[0]].y;
        }
        centerCamera(focusX, focusY);
    }

    /**
     * An actor walks in from the left; once it is 16 px past the player, the player is dragged 16
     * px behind it until it reaches column 15, and stage "15" loads.
     */
    private void playChapter2() {
        switch (subStep) {
            case 0:
                player.dir = 0;
                System.out.println("Charpter2 000" + player.dir);

                actorIds = new byte[1];
                Sprite actor = new Sprite(229);
                actor.place(0, player.y, 3);
                actorIds[0] = (byte) addSprite(actor);

                subStep += 1;
                break;
            case 1:
                System.out.println("Charpter2 111" + player.dir);
                sprites[actorIds[0]].move(2);
                if (sprites[actorIds[0]].x - 16 > player.x) {
                    subStep += 1;
                }
                break;
            case 2:
                System.out.println("Charpter2 222" + player.dir);
                sprites[actorIds[0]].move(2);
                player.x = sprites[actorIds[0]].x - 16;

                if (sprites[actorIds[0]].x / TILE_SIZE == 15) {
                    System.out.println("Charpter2 over!:");
                    subScene = 5;
                    nextStage = "15";
                    canvas.setState(GameScreen.STATE_LEVEL_LOADING);
                }
                break;
        }

        focusX = sprites[actorIds[0]].x;
        focusY = sprites[actorIds[0]].y;

        centerCamera(focusX, focusY);
    }

    /**
     * Opening movie: an actor of type 230 walks in, a dialog runs, then the player appears and
     * walks a fixed path to column 15, and stage "1" loads with scene 1, subScene 2.
     */
    private void playOpeningMovie() {

        switch (subStep) {
            case 0:
                actorIds = new byte[1];
                actorIds[0] = -1;
                for (int i = 0; i < sprites.length; i++) {
                    if (sprites[i] != null) {
                        if (sprites[i].type == 230) {
                            actorIds[0] = (byte) i;
                        }

                    }
                }

                sprites[actorIds[0]].dir = 3;
                sprites[actorIds[0]].x = 0;
                sprites[actorIds[0]].y = 64;
                sprites[actorIds[0]].frame = 1;

                focusX = sprites[actorIds[0]].x;
                focusY = sprites[actorIds[0]].y;

                subStep += 1;
                break;
            case 1:
                System.out.println("movie 11111111");
                sprites[actorIds[0]].move(1);
                if (sprites[actorIds[0]].x / TILE_SIZE == 4) {
                    System.out.println("movie 11111111 dialog");
                    canvas.loadStageText(0);
                    sprites[actorIds[0]].animFrame = 0;
                    canvas.autoPlay = true;
                    subStep += 1;
                }
                focusX = sprites[actorIds[0]].x;
                focusY = sprites[actorIds[0]].y;

                break;
            case 2:
                System.out.println("movie 2222:" + canvas.pageIndex);
                if (canvas.pageIndex == 6) {
                    System.out.println("movie 2222 countDlg:" + canvas.pageIndex);
                    canvas.autoPlay = false;
                    subStep += 1;
                }
                break;
            case 3:
                System.out.println("movie 33333");
                player = new Sprite(228);
                player.place(80, 75, 0);
                player.frame = 0;
                player.animFrame = 0;
                findNextSprite();

                canvas.loadStageText(7);
                canvas.autoPlay = true;
                subStep += 1;

                break;
            case 4:
                System.out.println("movie 4444");
                if (canvas.pageIndex == 8) {
                    canvas.autoPlay = false;
                    player.frame = 5;
                    subStep += 1;
                }
                // The camera follows the actor while the page's portrait is image 6 and the player
                // otherwise.
                if (frameTable[0][canvas.pageIndex] == 6) {
                    focusX = sprites[actorIds[0]].x;
                    focusY = sprites[actorIds[0]].y;

                } else {
                    focusX = player.x;
                    focusY = player.y;
                }
                break;
            case 5:
                System.out.println("movie 55555");
                canvas.loadStageText(8);
                canvas.autoPlay = true;
                subStep += 1;
                break;
            case 6:
                System.out.println("movie 66666666");
                if (canvas.pageIndex == 13) {
                    canvas.autoPlay = false;
                    player.frame = 4;
                    player.dir = 3;
                    subStep += 1;
                }
                if (frameTable[0][canvas.pageIndex] == 6) {
                    focusX = sprites[actorIds[0]].x;
                    focusY = sprites[actorIds[0]].y;

                } else {
                    focusX = player.x;
                    focusY = player.y;
                }
                break;
            case 7:
                System.out.println("movie 7777");
                movePlayer();
                if (player.x / TILE_SIZE == 5) {
                    player.dir = 2;
                    canvas.loadStageText(13);
                    canvas.autoPlay = true;
                    subStep += 1;
                }

                focusX = player.x;
                focusY = player.y;
                break;
            case 8:
                if (!canvas.autoPlay) {
                    player.dir = 3;

                    focusX = player.x;
                    focusY = player.y;
                    subStep += 1;
                }
                if (frameTable[0][canvas.pageIndex] == 6) {
                    focusX = sprites[actorIds[0]].x;
                    focusY = sprites[actorIds[0]].y;

                } else {
                    focusX = player.x;
                    focusY = player.y;
                }
                break;
            case 9:
                movePlayer();
                if (player.x / TILE_SIZE == 9) {
                    player.dir = 1;
                    subStep += 1;
                }

                focusX = player.x;
                focusY = player.y;
                break;
            case 10:
                movePlayer();
                if (player.y / TILE_SIZE <= 3) {
                    System.out.println("movie 10");
                    player.dir = 3;
                    subStep += 1;
                }

                focusX = player.x;
                focusY = player.y;
                break;
            case 11:
                // Moves the player directly, without collision checks, towards the right edge.
                player.move(2);
                if (player.x / TILE_SIZE == 15) {
                    System.out.println("movie 11");

                    eventPending = false;
                    subScene = 2;
                    scene = 1;
                    nextStage = "1";
                    canvas.setState(GameScreen.STATE_LEVEL_LOADING);
                }

                focusX = player.x;
                focusY = player.y;
                break;
        }

        centerCamera(focusX, focusY);
    }

    private void paintPendingEvent(Graphics g) {

        if (scene == 0) {
        }

    }

    /**
     * Six 1-px vertical lines in graded shades form a border. step is the direction: +1 from the
     * left edge, -1 from the right edge.
     */
    private void paintBorder(Graphics g, int x, int step) {
        g.setColor(12499106);
        g.drawLine(x, screenHeight - 58, x, screenHeight);
        g.setColor(13946036);
        g.drawLine(x + step, screenHeight - 58, x + step, screenHeight);
        g.setColor(15459273);
        g.drawLine(x + 2 * step, screenHeight - 58, x + 2 * step, screenHeight);
        g.setColor(13946036);
        g.drawLine(x + 3 * step, screenHeight - 58, x + 3 * step, screenHeight);
        g.setColor(12499106);
        g.drawLine(x + 4 * step, screenHeight - 58, x + 4 * step, screenHeight);
        g.setColor(10459782);
        g.drawLine(x + 5 * step, screenHeight - 58, x + 5 * step, screenHeight);
    }

    // each map cell packs several layers as decimal digits:
    // tile (% 100), item (/ 100 % 1000), overlay (/ 100000 % 1000) and event (/ 100000000)
    private void paintMap(Graphics g, int x, int y) {
        // Draws the tile and item layers, then the sprites with the player, then the overlay layer
        // on top. startCol and startRow are the first visible cells, and the negative offset is
        // how much of that cell lies left of or above the screen.
        int startCol = x / TILE_SIZE;
        int startRow = y / TILE_SIZE;
        int offsetX = startCol * TILE_SIZE - x;
        int offsetY = startRow * TILE_SIZE - y;
        // When the map is smaller than the screen, drawing starts at cell 0 shifted by the
        // negative camera. For example a 160 px wide map on a 176 px screen has cameraX -8, so
        // tiles start at x 8 and the ten columns end before viewEndX 168.
        if (maxScrollX < 0) {
            startCol = 0;
            offsetX = -x;
        }

        if (maxScrollY < 0) {
            startRow = 0;
            offsetY = -y;
        }

        int tileY = offsetY;
        try {
            int row = 0;
            // With cameraX 12 on a 176 px screen, columns are drawn at x -12, 4 and so on up to
            // 164: twelve columns, the outer two partly off screen.
            while (tileY < viewEndY) {
                int tileX = offsetX;
                int col = 0;
                while (tileX < viewEndX) {
                    int id = (int) (mapData[startRow + row][startCol + col] % 100L);
                    if (id != 0 && tileImages[id - 1] != null) {
                        // Scene 5 swaps field tiles by lane state in paintFieldTile.
                        if (scene == 5) {
                            paintFieldTile(startRow, row, tileX, tileY, id, g);
                        } else {
                            g.drawImage(tileImages[id - 1], tileX, tileY, 20);
                        }
                    }

                    int itemId = (int) (mapData[startRow + row][startCol + col] / 100L % 1000L);
                    if (itemId != 0 && itemImages[itemId - 1] != null) {
                        g.drawImage(itemImages[itemId - 1], tileX, tileY, 20);
                    }

                    tileX += TILE_SIZE;
                    col++;
                }

                tileY += TILE_SIZE;
                row++;
            }
        } catch (Exception e) {
            System.out.println("map layer1 err!");
        }

        // Fixed prop in scene 22, drawn under the sprites.
        if (scene == 22) {
            g.drawImage(spriteFrames[4][1], 114, 61, 20);
        }

        try {
            // Draws slots 0 to 29 in order; the player goes in just before slot playerSlot, so
            // sprites in later slots draw over it.
            for (int i = 0; i < 30; i++) {
                if (i == playerSlot && player != null) {
                    if (player.hit) {
                        // Push frame, shown for exactly one paint after interactWith marks a push.
                        drawFrame(g, playerFrames[3], player.dir, 0, 16, 32, player.x - cameraX, player.y - cameraY);
                        player.hit = false;
                    } else {
                        // Sheets hold one 16 x 32 column per direction and one row per animation
                        // frame.
                        drawFrame(g, playerFrames[player.frame], player.dir, player.animFrame, 16, 32, player.x + 3 - cameraX, player.y - cameraY);
                    }
                }

                if (sprites[i] != null && sprites[i].type < 500) {
                    if (sprites[i].type == 239) {
                        // The flyer's column is its animation frame, and it bobs: frame 0 draws 9
                        // px lower, frame 1 in place.
                        drawFrame(g, spriteFrames[14][0], sprites[i].animFrame, 0, 32, 32, sprites[i].x - cameraX, sprites[i].y + (sprites[i].animFrame + 1) % 2 * 9 - cameraY);
                    } else if (sprites[i].type >= 232 && sprites[i].type <= 234) {
                        drawFrame(g, spriteFrames[sprites[i].type - 225][sprites[i].frame], sprites[i].dir, sprites[i].animFrame, 32, 32, sprites[i].x - cameraX, sprites[i].y - cameraY);
                    } else if (sprites[i].type == 236) {
                        drawFrame(g, spriteFrames[sprites[i].type - 225][sprites[i].frame], sprites[i].dir, sprites[i].animFrame, 16, 48, sprites[i].x - cameraX, sprites[i].y - cameraY);
                    } else if (sprites[i].type == 242) {
                        drawFrame(g, spriteFrames[sprites[i].type - 225][sprites[i].frame], sprites[i].dir, sprites[i].animFrame, 16, 16, sprites[i].x - cameraX, sprites[i].y - cameraY);
                    } else if (sprites[i].type == 61) {
                        drawFrame(g, itemImages[60], 0, 0, 16, 16, sprites[i].x - cameraX, sprites[i].y - cameraY);
                    } else if (sprites[i].type == 229) {
                        // This actor is drawn with two overlay tiles under it, one below and one
                        // to its lower left.
                        drawFrame(g, spriteFrames[sprites[i].type - 225][sprites[i].frame], sprites[i].dir, 0, 16, 32, sprites[i].x - cameraX, sprites[i].y - cameraY);
                        drawFrame(g, overlayImages[99], 0, 0, 16, 16, sprites[i].x - cameraX, sprites[i].y - cameraY + 30);
                        drawFrame(g, overlayImages[98], 0, 0, 16, 16, sprites[i].x - cameraX - 16, sprites[i].y - cameraY + 30);
                    } else {
                        drawFrame(g, spriteFrames[sprites[i].type - 225][sprites[i].frame], sprites[i].dir, sprites[i].animFrame, 16, 32, sprites[i].x - cameraX, sprites[i].y - cameraY);
                    }

                    if (sprites[i].type == 227 && carrying) {
                        drawFrame(g, uiImages[3], sprites[i].dir, sprites[i].animFrame, 16, 80, sprites[i].x - cameraX, sprites[i].y - cameraY + 32);
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("draw item err!");
        }

        // Clears the clip left by drawFrame before the overlay layer.
        g.setClip(0, 0, screenWidth, screenHeight);
        tileY = offsetY;

        // Overlay tiles go last, so they cover the sprites.
        try {
            int row = 0;
            while (tileY < viewEndY) {
                int tileX = offsetX;
                int col = 0;
                while (tileX < viewEndX) {
                    int id = (int) (mapData[startRow + row][startCol + col] / 100000L % 1000L);
                    if (id != 0 && overlayImages[id - 1] != null) {
                        g.drawImage(overlayImages[id - 1], tileX, tileY, 20);
                    }

                    tileX += TILE_SIZE;
                    col++;
                }

                tileY += TILE_SIZE;
                row++;
            }

        } catch (Exception e) {
            System.out.println("map layer 3 err!");
        }

    }

    /**
     * The book game (scene 19, subScene 20) is lost 200 s after timeRef. Each started slot shows a
     * marker at its stored position and a bar growing 3 px per second, red for the first 5 s and
     * green after.
     */
    private void paintTimers(Graphics g) {

        if (active && scene == 19 && subScene == 20) {
            nowSeconds = System.currentTimeMillis() / 1000L;
            System.out.println((nowSeconds - timeRef));
            if (nowSeconds - timeRef > 200L) {
                loseLevel();
                eventPending = true;
            }

            // Spot x and y come back out of the packed value: for 80096144, (v / 1000) % 1000 is
            // 96 and v % 1000 is 144.
            for (int i = 0; i < 21; i++) {
                if (eventSpots[i] != 0L) {
                    drawFrame(g, uiImages[1], canvas.frameTick % 3, 0, 16, 32, (int) (eventSpots[i] / 1000L) % 1000 - cameraX, (int) eventSpots[i] % 1000 - cameraY - 32);
                    if (eventStart[i] != 0L) {
                        int barLength;
                        int barColor;

                        // After 5 s the bar stays 15 px long and turns green; a spot can then be
                        // counted with '#'.
                        if (nowSeconds - eventStart[i] > 5L) {
                            barLength = 5;
                            barColor = 65280;
                        } else {
                            barLength = (int) (nowSeconds - eventStart[i]);
                            barColor = 16711680;
                        }

                        g.setClip((int) (eventSpots[i] / 1000L) % 1000 - cameraX, (int) eventSpots[i] % 1000 - cameraY + 2, barLength * 3, 3);
                        g.setColor(barColor);
                        g.fillRect((int) (eventSpots[i] / 1000L) % 1000 - cameraX, (int) eventSpots[i] % 1000 - cameraY + 2, barLength * 3, 3);
                    }
                }
            }
        }
    }

    /**
     * Per-scene setup after the map has loaded, so mapRows and the player from the map are
     * available. Scenes not listed need nothing.
     */
    public void setupStage(int stage) {
        switch (stage) {
            // Stage 0 resets the story state for a new game and drops the player.
            case 0:
                scene = 0;
                subScene = 0;
                eventPending = false;
                canvas.autoPlay = false;
                active = false;
                retriesLeft = 2;
                nextStage = null;
                player = null;
                break;
            // Rain field: the player is placed and slots 0 to 2 get fresh lane holders with
            // half-full gauges. It runs again after each lost lane to restart the game.
            case 5:
                player.place(145, 60, 0);
                player.speed = 4;
                for (int i = 0; i < 3; ++i) {
                    this.sprites[i] = new Sprite(1000);
                    this.drainTicks[i] = 0;
                    this.gauges[i] = 50000;
                }

                gaugeReady = false;
                effectImages = GameMidlet.midlet.loadFrames("/groundeffect.msr");
                effectImages[18] = null;
                effectImages[19] = null;

                break;
            case 7:
                if (subScene == 12) {
                    player.place(96, 336, 1);
                    player.frame = 4;
                }
                break;
            case 10:
            case 11:
                // Scenes 10 and 11 give 60 s; resetTimers sets the start time when the banner
                // ends.
                timeLimit = 60000L;
                break;
            case 12:
            case 13:
                // 250 s are set here, but resetTimers sets 60000 for scenes 10 to 13 when the
                // start banner ends.
                timeLimit = 250000L;
                lastTick = System.currentTimeMillis();
                break;
            // Chase: the player starts in lane 2, 40 px above the map bottom; the chaser starts 80
            // px further up. The limit is 72 s, and bombs drop every 10 s from levelStart.
            case 14:
                player.speed = 2;
                player.lane = 2;
                player.place(laneOriginX + (player.lane - 1) * laneSpacing / 5 + 8, this.mapRows * TILE_SIZE - 40, 1);
                Sprite enemy = new Sprite(225);
                enemy.frame = 1;
                enemy.speed = 2;
                enemy.lane = 4;
                enemy.place(laneOriginX + (player.lane - 1) * laneSpacing / 5 + 8, this.mapRows * TILE_SIZE - 120, 1);
                this.sprites[0] = enemy;
                timeLimit = 72000L;
                lastTick = levelStart = System.currentTimeMillis();
                break;
            // Bridge: the player starts at x 112, inside the 104 to 116 band that checkFellDown
            // allows, and the flyer goes into slot 29.
            case 16:
                bossPhase = 1;
                player.place(112, 288, 1);
                Sprite flyer = new Sprite(239);
                flyer.speed = 2;
                flyer.dir = 3;
                flyer.frame = 0;
                addSprite(flyer);

                player.speed = 2;
                player.dir = 1;

                break;
            // Keypad game: clears every counter and starts the 60 s limit and the 2 s round clock.
            case 22:
                inputState = 0;
                errorCount = 0;
                level = 0;
                arrowPending = false;
                charIndex = 0;
                errorFlag = false;
                levelCleared = false;
                timeLimit = 60000L;
                lastSpawnTime = System.currentTimeMillis();
                lastTick = System.currentTimeMillis();
                break;
            // Fox chase: the player starts in lane 3, the flagged fox in lane 5 and the other in
            // lane 2, with 90 s on the clock.
            case 24:
                player.lane = 3;
                player.place(laneOriginX + (player.lane - 1) * laneSpacing / 5 + 8, this.mapRows * TILE_SIZE - 40, 1);
                player.speed = 2;
                Sprite fox = new Sprite(226);
                fox.speed = 2;
                fox.lane = 5;
                fox.frame = 1;
                fox.flagged = true;
                fox.place(laneOriginX + (fox.lane - 1) * laneSpacing / 5 + 8, this.mapRows * TILE_SIZE - 120, 1);
                addSprite(fox);
                Sprite fox2 = new Sprite(227);
                fox2.speed = 2;
                fox2.lane = 2;
                fox2.frame = 1;
                fox2.place(laneOriginX + (fox2.lane - 1) * laneSpacing / 5 + 8, this.mapRows * TILE_SIZE - 120, 1);
                addSprite(fox2);
                timeLimit = 90000L;
                lastTick = System.currentTimeMillis();
                levelStart = System.currentTimeMillis();
                break;
            default:
                break;
        }

    }

    /**
     * Centres the camera on the player, clamped to 0 to maxScroll. On a map smaller than the
     * screen it uses maxScroll / 2, a negative value that centres the map. For example player.x
     * 100 on a 176 px screen gives cameraX 12.
     */
    private void followPlayerCamera() {
        cameraX = maxScrollX > 0 ? Math.min(Math.max(player.x - screenWidth / 2, 0), maxScrollX) : maxScrollX / 2;
        cameraY = maxScrollY > 0 ? Math.min(Math.max(player.y - screenHeight / 2, 0), maxScrollY) : maxScrollY / 2;
    }

    private void idle() {
    }

    /**
     * Same clamp as followPlayerCamera for any point; cutscenes call it with focusX/focusY.
     */
    private void centerCamera(int x, int y) {
        cameraX = maxScrollX > 0 ? Math.min(Math.max(x - screenWidth / 2, 0), maxScrollX) : maxScrollX / 2;
        cameraY = maxScrollY > 0 ? Math.min(Math.max(y - screenHeight / 2, 0), maxScrollY) : maxScrollY / 2;
    }

    /**
     * Moves the player one step and undoes it when a wall or sprite stops it. It returns true when
     * blocked, which scripts use to detect the end of a walk. In the chase scenes x is first
     * snapped to the lane centre. A step that goes through updates the draw order.
     */
    protected boolean movePlayer() {
        switch (scene) {
            case 14:
            case 24:
                player.x = laneOriginX + (player.lane - 1) * laneSpacing / 5 + 8;
                player.move(player.speed);
                break;
            case 16:
                player.move(player.speed);
                break;
            default:
                player.move(2);
        }

        if (blockedByMap(player)) {
            player.x = player.prevX;
            player.y = player.prevY;
            return true;
        } else if (checkItemCollision(player)) {
            player.x = player.prevX;
            player.y = player.prevY;
            return true;
        } else {
            findNextSprite();
            return false;
        }
    }

    /**
     * In the chase scenes the player runs forward on every other update.
     */
    private void pollMove() {
        if (tick % 2 == 0) {
            movePlayer();
        }
    }

    /**
     * Draws cell (col, row) of a sheet made of w x h cells. The clip is set to the target cell and
     * the sheet is shifted left by col * w and up by row * h; for example col 2 with w 16 draws the
     * sheet 32 px to the left. The clip is not restored afterwards. Anchor 20 is TOP | LEFT.
     */
    private void drawFrame(Graphics g, Image frames, int col, int row, int w, int h, int x, int y) {
        g.setClip(x, y, w, h);
        g.drawImage(frames, x - col * w, y - row * h, 20);
    }

    /**
     * Handles '#' on the cell at the player's foot (x + 6, y + 25). In the book game it starts or
     * completes a book spot; event 68 opens the save screen.
     */
    private void checkMapEvents() {
        int event = (int) (this.mapData[(this.player.y + 25) / TILE_SIZE][(this.player.x + 6) / TILE_SIZE] / 100000000L);
        System.out.println((this.player.x + 6) / TILE_SIZE + "," + (this.player.y + 25) / TILE_SIZE + ",event:" + event);

        // Book spots are events 79 to 99, stored at index event - 79.
        if (subScene == 20 && active && event >= 79) {
            if (eventSpots[event - 79] == 0L) {
                // Example: event 80 at x 96, y 144 is stored as 80096144; x and y must stay below
                // 1000 to survive the packing.
                eventSpots[event - 79] = event * 1000000 + player.x * 1000 + player.y;
                System.out.println("eventMap:" + eventSpots[event - 79]);
                eventStart[event - 79] = System.currentTimeMillis() / 1000L;
            } else if (eventStart[event - 79] != 0L && System.currentTimeMillis() / 1000L - eventStart[event - 79] >= 5L) {
                ++bookCount;
                System.out.println("game bookNum!" + bookCount);
                eventStart[event - 79] = 0L;
                if (bookCount >= 20) {
                    winLevel();
                    subScene = 25;
                    nextStage = "18";
                    canvas.setState(GameScreen.STATE_LEVEL_LOADING);
                }
            }
        } else if (event == 68) {
            this.tick = 0;
            this.saving = true;
        }

    }

    /**
     * Keys are ignored while a dialog or script runs and while overlayState is 1..4. Some scenes
     * route keys to their own handler. Otherwise game actions turn and move the player (UP 1, LEFT
     * 2, RIGHT 3, DOWN 0), and '#' acts on the current cell when it has no game action.
     */
    public void onKeyPressed(int keyCode) {
        if (!canvas.autoPlay && !eventPending) {
            if (overlayState >= 1 && overlayState <= 4) {
                return;
            }

            if (scene == 16) {
                onMoveKey(keyCode);
                return;
            }

            if (scene == 14 || scene == 24) {
                onActionKey(keyCode);
                return;
            }

            if (subScene == 27) {
                onInputKey(keyCode);
                return;
            }

            if (scene == 22 && subScene == 41) {
                onSequenceKey(keyCode);
                return;
            }

            switch (canvas.getGameAction(keyCode)) {
                case 0:
                    if (keyCode == Canvas.KEY_POUND) {
                        if (scene == 5) {
                            // In scene 5, '#' starts a hold on the active lane once its gauge is
                            // above 90000 (90 of 100 px). checkRainDone completes the hold after 3
                            // s. Off the lanes (activeLane 4) it does nothing.
                            if (activeLane > 2) {
                                break;
                            }
                            if (gauges[activeLane] > 90000) {
                                this.sprites[activeLane].holding = true;
                                this.player.frame = 2;
                                this.player.animFrame = 0;
                                this.player.dir = 0;
                                this.actionHeld = true;
                                this.nextInputTime = System.currentTimeMillis();
                            } else if (gauges[activeLane] >= 90000) {
                                this.sprites[activeLane].holding = false;
                                this.player.frame = 4;
                                this.actionHeld = false;
                            }
                        } else {
                            checkMapEvents();
                        }
                    }
                    break;
                case Canvas.UP:
                case Canvas.LEFT:
                case Canvas.RIGHT:
                case Canvas.DOWN:
                    // In the rain game any movement cancels a hold and restarts the 500 ms wait
                    // before the gauge may fill.
                    if (scene == 5) {
                        this.player.frame = 4;
                        this.lastSpawnTime = System.currentTimeMillis();
                        this.nextInputTime = System.currentTimeMillis();
                        this.actionHeld = false;
                    }

                    // The direction codes are 1 up, 2 left, 3 right and 0 down; the step follows
                    // at once.
                    switch (canvas.getGameAction(keyCode)) {
                        case Canvas.UP:
                            this.player.dir = 1;
                            break;
                        case Canvas.LEFT:
                            this.player.dir = 2;
                            break;
                        default:
                            break;
                        case Canvas.RIGHT:
                            this.player.dir = 3;
                            break;
                        case Canvas.DOWN:
                            this.player.dir = 0;
                    }

                    this.movePlayer();
            }
        }

    }

    /**
     * Keypad game keys: 2, 5, 8, 4, 6, '#' and '*' answer targets 1 to 7 in that order. A right
     * press sets inputState 2; a wrong one sets 1 and counts an error, and 4 errors lose. Any key
     * restarts the 2 s round clock.
     */
    public void onSequenceKey(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_POUND:
                if (this.level != 6) {
                    this.inputState = 1;
                    ++this.errorCount;
                } else {
                    this.inputState = 2;
                }
                break;
            case Canvas.KEY_STAR:
                if (this.level != 7) {
                    this.inputState = 1;
                    ++this.errorCount;
                } else {
                    this.inputState = 2;
                }
                break;
            case Canvas.KEY_NUM2:
                if (this.level != 1) {
                    this.inputState = 1;
                    ++this.errorCount;
                } else {
                    this.inputState = 2;
                }
                break;
            case Canvas.KEY_NUM4:
                if (this.level != 4) {
                    this.inputState = 1;
                    ++this.errorCount;
                } else {
                    this.inputState = 2;
                }
                break;
            case Canvas.KEY_NUM5:
                if (this.level != 2) {
                    this.inputState = 1;
                    ++this.errorCount;
                } else {
                    this.inputState = 2;
                }
                break;
            case Canvas.KEY_NUM6:
                if (this.level != 5) {
                    this.inputState = 1;
                    ++this.errorCount;
                } else {
                    this.inputState = 2;
                }
                break;
            case Canvas.KEY_NUM8:
                if (this.level != 3) {
                    this.inputState = 1;
                    ++this.errorCount;
                } else {
                    this.inputState = 2;
                }
                break;
            default:
        }

        if (this.errorCount >= 4) {
            System.out.println("point game lost !");
            this.loseLevel();
        }

        this.lastSpawnTime = System.currentTimeMillis();
        this.canvas.lastKey = -100;
    }

    /**
     * Arrow game keys: LEFT must match '0' and RIGHT '1' at charIndex. A wrong key restarts the
     * sequence, counts an error and marks it pending; the last right key marks it cleared.
     */
    public void onInputKey(int keyCode) {
        int action = this.canvas.getGameAction(keyCode);
        System.out.println("-------keyPressed -----");
        switch (action) {
            case Canvas.UP:
            case Canvas.DOWN:
            default:
                break;
            case Canvas.LEFT:
                if (arrowSequences[this.level].charAt(this.charIndex) != '0') {
                    this.charIndex = 0;
                    this.arrowPending = true;
                    ++this.errorCount;
                    this.errorFlag = true;
                } else {
                    System.out.println("input correct");
                    ++this.charIndex;
                    if (this.charIndex >= arrowSequences[this.level].length()) {
                        this.arrowPending = true;
                        this.levelCleared = true;
                        System.out.println("input correct over");
                        this.charIndex = 0;
                    }
                }
                break;
            case Canvas.RIGHT:
                if (arrowSequences[this.level].charAt(this.charIndex) != '1') {
                    this.charIndex = 0;
                    this.arrowPending = true;
                    this.errorFlag = true;
                    ++this.errorCount;
                } else {
                    System.out.println("input correct");
                    ++this.charIndex;
                    if (this.charIndex >= arrowSequences[this.level].length()) {
                        this.arrowPending = true;
                        this.levelCleared = true;
                        System.out.println("input correct over");
                        this.charIndex = 0;
                    }
                }
        }

        canvas.lastKey = -100;
    }

    /**
     * Bridge keys: up and down climb 3 px with a facing change, left and right nudge 1 px against
     * the sway. Every key advances the two-frame walk cycle.
     */
    public void onMoveKey(int keyCode) {
        switch (canvas.getGameAction(keyCode)) {
            case Canvas.UP:
                player.dir = 1;
                player.y -= 3;
                break;
            case Canvas.LEFT:
                player.x--;
                break;
            default:
                break;
            case Canvas.RIGHT:
                player.x++;
                break;
            case Canvas.DOWN:
                player.dir = 0;
                player.y += 3;
                break;
        }

        player.animFrame++;
        player.animFrame %= 2;

    }

    /**
     * Chase keys: left and right change lane within 1 to 5, up and down keep the lane, and each of
     * them then takes a forward step. Any other key does nothing.
     */
    public void onActionKey(int keyCode) {

        switch (canvas.getGameAction(keyCode)) {
            case Canvas.UP:
                break;
            case Canvas.LEFT:
                player.dir = 1;
                if (player.lane > 1) {
                    player.lane--;
                }
                break;
            default:
                return;
            case Canvas.RIGHT:
                player.dir = 1;
                if (player.lane < 5) {
                    player.lane++;
                }
                break;
            case Canvas.DOWN:
                break;
        }

        this.movePlayer();
        this.canvas.lastKey = -100;
    }

    /**
     * Loads map "<scene>.map" from the class's resources. The format is two ints, columns then
     * rows, followed by rows * columns longs in row order; each cell passes through parseTile. It
     * then sets the camera limits, images and per-scene setup.
     */
    private void loadScene(int scene) {
        this.scene = scene;
        mapRows = 0;

        mapCols = 0;
        DataInputStream stream = null;
        long value = 0L;
        // A player is created unless this is the opening (subScene 0) or scene 27; parseTile needs
        // one to place a player cell.
        if (player == null) {
            System.out.println("=========");
            if (subScene != 0 && scene != 27) {
                System.out.println("=====create player!====");
                player = new Sprite(228);
                player.place(64, 64, 1);
                player.frame = 4;
            }
        }

        String position = null;
        if (nextStage != null) {
            position = this.stageIdMap.get(nextStage);
        }

        // Places the player from stageIdMap for the stage being entered. A player cell in the map,
        // read later by parseTile, still moves it again.
        if (position != null) {
            player.place(Integer.parseInt(position) / 100 * TILE_SIZE, Integer.parseInt(position) % 100 * TILE_SIZE, player.dir);
        }

        // Background colour by scene range.
        if (scene >= 23) {
            bgColor = 9400446;
        } else if (scene >= 17 && scene <= 21) {
            bgColor = 13218999;
        } else if (scene >= 7 && scene <= 14 || scene == 22) {
            bgColor = 15523799;
        } else if (scene == 16) {
            bgColor = 14399676;
        } else {
            bgColor = 15780274;
        }

        // A fresh book game gets empty spot arrays.
        if (scene == 19 && subScene == 20 && active) {
            eventSpots = new long[21];
            eventStart = new long[21];
        }

        try {
            stream = new DataInputStream(this.getClass().getResourceAsStream(this.scene + ".map"));
            System.out.println("----------load map-----------" + scene);
            mapCols = stream.readInt();
            mapRows = stream.readInt();
            // Example: a 12-row map on a 208 px high screen gives maxScrollY -16 and viewEndY 192
            // + 8 = 200, so rows are drawn from 8 to 199.
            this.maxScrollY = mapRows * TILE_SIZE - screenHeight;
            maxScrollX = mapCols * TILE_SIZE - screenWidth;
            viewEndY = maxScrollY < 0 ? mapRows * TILE_SIZE - maxScrollY / 2 : screenHeight;
            viewEndX = maxScrollX < 0 ? mapCols * TILE_SIZE - maxScrollX / 2 : screenWidth;
            mapData = new long[mapRows][mapCols];
            // The sprite array must exist before the cells are parsed, because parseTile adds
            // sprites as it reads them.
            sprites = new Sprite[30];

            for (int row = 0; row < mapRows; ++row) {
                for (int col = 0; col < mapCols; ++col) {
                    value = stream.readLong();
                    if (value / 100000000L > 0L) {
                        System.out.println("value:" + value);
                    }

                    mapData[row][col] = this.parseTile(value, row, col);
                }
            }

            loadSceneImages();
            if (this.scene != 0) {
                setupStage(this.scene);
            }
        } catch (Exception e) {
            return;
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
            }

        }

    }

    /**
     * Loads the sprite sheets that cutscenes and per-scene setup need but that the map's cells do
     * not create.
     */
    private void loadSceneImages() {
        switch (this.scene) {
            case 4:
                this.spriteFrames[0][0] = this.canvas.loadedImages[13];
                this.spriteFrames[0][1] = this.canvas.loadedImages[14];
                this.spriteFrames[1][0] = this.canvas.loadedImages[11];
                this.spriteFrames[1][1] = this.canvas.loadedImages[12];
                this.spriteFrames[2][0] = this.canvas.loadedImages[21];
                this.spriteFrames[2][1] = this.canvas.loadedImages[22];
                if (this.subScene == 40) {
                    this.spriteFrames[10][0] = this.canvas.loadedImages[26];
                    this.spriteFrames[10][1] = this.canvas.loadedImages[27];
                }
                break;
            case 5:
                this.effectImages = GameMidlet.midlet.loadFrames("/groundeffect.msr");
                this.effectImages[18] = null;
                this.effectImages[19] = null;
                break;
            case 10:
            case 11:
                this.spriteFrames[17][0] = this.canvas.loadedImages[20];
                break;
            case 14:
                this.spriteFrames[0][0] = this.canvas.loadedImages[13];
                this.spriteFrames[0][1] = this.canvas.loadedImages[14];
                this.spriteFrames[8][0] = this.canvas.loadedImages[1];
                this.spriteFrames[8][1] = this.canvas.loadedImages[2];
                this.spriteFrames[9][0] = this.canvas.loadedImages[31];
                this.spriteFrames[9][1] = this.canvas.loadedImages[32];
                this.spriteFrames[11][0] = this.canvas.loadedImages[3];
                this.spriteFrames[11][1] = this.canvas.loadedImages[4];
                break;
            case 16:
                this.spriteFrames[14][0] = this.canvas.loadedImages[0];
                break;
            case 21:
                this.spriteFrames[4][0] = this.canvas.loadedImages[33];
                break;
            case 22:
                this.spriteFrames[4][1] = this.canvas.loadedImages[19];
                break;
            case 23:
                if (this.subScene == 45) {
                    this.spriteFrames[2][0] = this.canvas.loadedImages[21];
                    this.spriteFrames[2][1] = this.canvas.loadedImages[22];
                }
                break;
            case 24:
                this.spriteFrames[1][0] = this.canvas.loadedImages[11];
                this.spriteFrames[1][1] = this.canvas.loadedImages[12];
                this.spriteFrames[2][0] = this.canvas.loadedImages[21];
                this.spriteFrames[2][1] = this.canvas.loadedImages[22];
                break;
            case 25:
                this.spriteFrames[1][0] = this.canvas.loadedImages[11];
                this.spriteFrames[1][1] = this.canvas.loadedImages[12];
                this.spriteFrames[2][0] = this.canvas.loadedImages[21];
                this.spriteFrames[2][1] = this.canvas.loadedImages[22];
                break;
            case 26:
                this.spriteFrames[1][0] = this.canvas.loadedImages[11];
                this.spriteFrames[2][0] = this.canvas.loadedImages[21];
        }

    }

    /**
     * Turns one map cell into its stored value, creating sprites for cells that hold one. The
     * returned value keeps the other layers but drops the item digits of the sprite: for example
     * 22701 creates a 227 and returns 1.
     */
    private long parseTile(long tile, int row, int col) {
        int itemId = (int) (tile / 100L) % 1000;
        try {
            Sprite sprite;

            // Boxes in scenes 12 and 13 become pushable sprites at speed 3, numbered by
            // spriteCount.
            if (itemId == 61 && (scene == 12 || scene == 13)) {
                sprite = new Sprite(61);
                sprite.place(col * TILE_SIZE, row * TILE_SIZE, 2);
                sprite.speed = 3;
                this.addSprite(sprite);
                sprite.setSpriteId(spriteCount);
                System.out.println("create a box" + this.spriteCount);
                return tile - itemId * 100;
            }

            // Every empty cell in scenes 10 and 11 spawns a mouse until spriteCount reaches the
            // quota: 15 in scene 10, 25 in scene 11.
            if (tile == 0L && (scene == 10 || scene == 11)) {
                if (this.spriteCount < 15 + (scene - 10) * 10) {
                    System.out.println("enemyNum" + this.spriteCount);
                    sprite = new Sprite(242);
                    sprite.speed = 4;
                    sprite.frame = 0;
                    sprite.place(col * TILE_SIZE, row * TILE_SIZE, 2);
                    addSprite(sprite);
                }

                return tile;
            }

            // Items below 225 stay in the cell as plain items and block movement.
            if (itemId < 225) {
                return tile;
            }

            if (itemId != 228) {
                // In scene 4, subScenes 35 and 40, item ids 238 and up are not created, because
                // playChapter4Battle adds them itself. Their sheets are still loaded and their
                // item digits removed.
                if (scene != 4 || subScene != 35 && subScene != 40 || itemId < 238) {
                    sprite = new Sprite(itemId);
                    sprite.place(col * TILE_SIZE, row * TILE_SIZE, 0);
                    // Type 229 is created but not added to sprites.
                    if (itemId != 229) {
                        addSprite(sprite);
                    }

                    sprite.setSpriteId(spriteCount);
                    // Type 237 starts one cell higher, showing frame 1, at speed 2.
                    if (sprite.type == 237) {
                        sprite.frame = 1;
                        sprite.y -= TILE_SIZE;
                        sprite.speed = 2;
                    }

                }
                System.out.println(this.spriteCount + " ,-----------------------------sprite create:" + itemId);
                // Loads the sheets for the sprite's type from canvas.loadedImages.
                switch (itemId) {
                    case 225:
                        this.spriteFrames[itemId - 225][0] = this.canvas.loadedImages[13];
                        this.spriteFrames[itemId - 225][1] = this.canvas.loadedImages[14];
                        break;
                    case 226:
                        this.spriteFrames[itemId - 225][0] = this.canvas.loadedImages[11];
                        this.spriteFrames[itemId - 225][1] = this.canvas.loadedImages[12];
                        break;
                    case 227:
                        this.spriteFrames[itemId - 225][0] = this.canvas.loadedImages[21];
                        this.spriteFrames[itemId - 225][1] = this.canvas.loadedImages[22];
                        break;
                    case 228:
                        System.out.println("======create player======");
                        break;
                    case 229:
                        this.spriteFrames[itemId - 225][0] = this.canvas.loadedImages[33];
                        break;
                    case 230:
                        this.spriteFrames[itemId - 225][0] = this.canvas.loadedImages[15];
                        this.spriteFrames[itemId - 225][1] = this.canvas.loadedImages[16];
                        break;
                    case 231:
                        this.spriteFrames[itemId - 225][0] = this.canvas.loadedImages[25];
                        break;
                    case 232:
                        this.spriteFrames[itemId - 225][0] = this.canvas.loadedImages[23];
                        this.spriteFrames[itemId - 225][1] = this.canvas.loadedImages[24];
                        break;
                    case 233:
                        this.spriteFrames[itemId - 225][0] = this.canvas.loadedImages[1];
                        this.spriteFrames[itemId - 225][1] = this.canvas.loadedImages[2];
                        break;
                    case 234:
                        this.spriteFrames[itemId - 225][0] = this.canvas.loadedImages[31];
                        this.spriteFrames[itemId - 225][1] = this.canvas.loadedImages[32];
                        break;
                    case 235:
                        this.spriteFrames[itemId - 225][0] = this.canvas.loadedImages[26];
                        this.spriteFrames[itemId - 225][1] = this.canvas.loadedImages[27];
                        break;
                    case 236:
                        this.spriteFrames[itemId - 225][0] = this.canvas.loadedImages[3];
                        this.spriteFrames[itemId - 225][1] = this.canvas.loadedImages[4];
                        break;
                    case 237:
                        this.spriteFrames[itemId - 225][0] = this.canvas.loadedImages[17];
                        this.spriteFrames[itemId - 225][1] = this.canvas.loadedImages[18];
                        break;
                    case 238:
                        this.spriteFrames[itemId - 225][0] = this.canvas.loadedImages[28];
                        break;
                    case 239:
                        this.spriteFrames[itemId - 225][0] = this.canvas.loadedImages[0];
                        break;
                    case 240:
                        this.spriteFrames[itemId - 225][0] = this.canvas.loadedImages[29];
                        break;
                    case 241:
                        this.spriteFrames[itemId - 225][0] = this.canvas.loadedImages[30];
                        break;
                    case 242:
                        this.spriteFrames[itemId - 225][0] = this.canvas.loadedImages[19];
                        break;
                    default:

                }
                return tile - itemId * 100;
            }

            // A player cell (228) moves the existing player there; scene 26 shifts it 16 px down.
            System.out.println("create player:" + col * TILE_SIZE);
            this.player.place(col * TILE_SIZE, row * TILE_SIZE, 2);
            if (scene == 26) {
                this.player.y += 16;
            }
        } catch (Exception e) {
            System.out.println("parseMap err!");
            return tile;
        }

        return tile - itemId * 100;
    }

    /**
     * Picks the first slot whose sprite's bottom is at least 8 px below the player's bottom (y +
     * 32), so the player is drawn behind it. When there is none, slot 28 puts the player almost
     * last.
     */
    private void findNextSprite() {
        for (int i = 0; i < this.spriteCount; ++i) {
            if (this.sprites[i] != null && this.sprites[i].y + this.spriteHeight(this.sprites[i].type) - (this.player.y + 32) >= 8) {
                this.playerSlot = i;
                return;
            }
        }

        this.playerSlot = 28;
    }

    // keeps the sprite list sorted by y so that lower sprites are drawn later
    private int addSprite(Sprite sprite) {
        // The flyer always takes slot 29 and is not counted.
        if (sprite.type == 239) {
            this.sprites[29] = sprite;
            return 29;
        } else {
            ++this.spriteCount;
            int i = 0;

            while (true) {
                if (i < 30) {
                    if (this.sprites[i] == null) {
                        this.sprites[i] = sprite;
                        return i;
                    }

                    // Walks past sprites at or above the new one's y; the first empty slot or
                    // lower sprite is where it goes.
                    if (sprite.y >= this.sprites[i].y) {
                        ++i;
                        continue;
                    }

                    // Shifts slots i to 28 down by one to free slot i; a sprite in slot 28 moves
                    // into 29.
                    for (int j = 28; j >= i; j--) {
                        if (this.sprites[j] != null) {
                            this.sprites[j + 1] = this.sprites[j];
                        } else if (j < 28) {
                            // the sprite above a gap has already moved on
                            this.sprites[j + 1] = null;
                        }
                    }

                    this.sprites[i] = sprite;
                    return i;
                }

                // Only reached when all 30 slots are full; the sprite is not stored and 0 is
                // returned.
                return 0;
            }
        }
    }

    /**
     * Reads the layout writeState writes, in the same order; the player position goes to
     * savedX/savedY.
     */
    void readState(DataInputStream in) throws IOException {
        this.subScene = in.readInt();
        this.scene = in.readInt();
        this.savedX = in.readInt();
        this.savedY = in.readInt();
        this.retriesLeft = in.readByte();
        this.active = in.readBoolean();
        System.out.println("====read DATA====");
    }

    /**
     * Layout: subScene, scene, player x and player y as ints, retriesLeft as a byte, active as a
     * boolean. Needs a player.
     */
    void writeState(DataOutputStream out) throws IOException {
        out.writeInt(this.subScene);
        out.writeInt(this.scene);
        out.writeInt(this.player.x);
        out.writeInt(this.player.y);
        out.writeByte(this.retriesLeft);
        out.writeBoolean(this.active);
        System.out.println("write DATA");
    }

    /**
     * Bridge extras: the climb rounds in scene 16, then the bomb in both scenes.
     */
    private void paintLongScene(Graphics g) {
        if (scene == 16) {
            paintBossPhase(g);
        }

        paintBomb(g);
    }

    /**
     * Scene 24, subScene 45 draws the fox slide and drops; scene 14 and the other subScenes draw
     * the chaser's bomb.
     */
    private void paintScene24(Graphics g) {
        g.setColor(255, 0, 0);
        if (scene == 24 && subScene == 45) {
            paintSlide(g);
            paintDrops(g);
        } else {
            paintBombHit(g);
        }

    }

    /**
     * Rain field extras: lane markers and gauges.
     */
    private void paintScene5(Graphics g) {
        paintHearts(g);
        paintGauges(g);
    }

    /**
     * On the bridge the player must keep x within 104 to 116; swayPlayer and the left and right
     * keys move it.
     */
    protected void checkFellDown() {
        if (scene == 16 && (player.x > 116 || player.x < 104)) {
            System.out.println("be down" + player.x);
            loseLevel();
        }

    }

    /**
     * Queues a SpawnTask after a random delay of 1 ms, 1 s, 2 s or 3 s; paintBossPhase calls it on
     * every paint.
     */
    protected void scheduleSpawn(int spriteType) {
        switch (Math.abs(random.nextInt() % 4)) {
            case 0:
                timer.schedule(new SpawnTask(spriteType), 1L);
                break;
            case 1:
                timer.schedule(new SpawnTask(spriteType), 1000L);
                break;
            case 2:
                timer.schedule(new SpawnTask(spriteType), 2000L);
                break;
            case 3:
                timer.schedule(new SpawnTask(spriteType), 3000L);
        }

    }

    /**
     * Queues one bomb after 1 to 3 s unless one is already pending; paintBomb allows the next one
     * when the bomb ends.
     */
    protected void scheduleOnce(int spriteType) {
        if (!spawnScheduled) {
            spawnScheduled = true;
            switch (Math.abs(random.nextInt() % 4)) {
                case 0:
                    timer.schedule(new SpawnTask(spriteType), 3000L);
                    break;
                case 1:
                    timer.schedule(new SpawnTask(spriteType), 1000L);
                    break;
                case 2:
                    timer.schedule(new SpawnTask(spriteType), 1000L);
                    break;
                case 3:
                    timer.schedule(new SpawnTask(spriteType), 2000L);
            }
        }

    }

    /**
     * Plays out a bomb by paint frame: frames 1 to 4 show a shadow at bombX, then the blast
     * flashes on odd frames. A player standing exactly on the bomb point from frame 5 on loses,
     * and after frame 7 the bomb is cleared.
     */
    private void paintBomb(Graphics g) {
        if (bombActive) {
            bombTimer++;
            if (bombTimer > 4) {
                if (bombTimer > 7) {
                    spawnScheduled = false;
                    bombActive = false;
                    bombTimer = 0;
                }
                if (bombTimer % 2 != 0) {
                    g.drawImage(uiImages[0], bombX - 35 - cameraX, bombY - 20 - cameraY, 20);
                }
                if (Math.abs(bombX - player.x) < 1 && Math.abs(bombY - player.y) < 1) {
                    eventPending = true;
                    loseLevel();
                }
            } else {
                // shadow of the falling bomb
                g.setColor(16777215);
                g.fillArc(bombX - cameraX, bombY + 30 - cameraY, 16, 4, 0, 360);
                g.setColor(15780274);
            }
        }
    }

    /**
     * Every ninth update the drift is reset to 0, or moved one step within -2 to 2 at random, and
     * applied to the player's x.
     */
    protected void swayPlayer() {
        counter++;
        if (counter > 8) {
            switch (Math.abs(random.nextInt() % 3)) {
                case 0:
                    sway = 0;
                    break;
                case 1:
                    if (sway < 2) {
                        sway++;
                    }
                    break;
                case 2:
                    if (sway > -2) {
                        sway--;
                    }
                    break;
                default:
                    break;
            }
            player.x -= sway;
            counter = 0;
        }
    }

    /**
     * Each time the player climbs past the top (y + 16 <= 0) it goes back to (112, 290) and the
     * round advances. After round 3, subScene 2 wins; other subScenes go on to round 4, whose next
     * climb loads stage "1617". Rounds 1 to 3 keep spawning flyers, and round 3 adds bombs.
     */
    private void paintBossPhase(Graphics g) {
        if (player.y + 16 <= 0 && bossPhase == 1) {
            bossPhase = 2;
            player.x = 112;
            player.y = 290;
        } else if (player.y + 16 <= 0 && bossPhase == 2) {
            bossPhase = 3;
            player.x = 112;
            player.y = 290;
        } else if (player.y + 16 <= 0 && bossPhase == 3) {
            player.x = 112;
            player.y = 290;
            if (subScene == 2) {
                eventPending = true;
                winLevel();
            } else {
                bossPhase = 4;
            }
        } else if (player.y + 16 <= 0 && bossPhase == 4) {
            subScene = 20;
            nextStage = "1617";
            canvas.setState(GameScreen.STATE_LEVEL_LOADING);
        }
        switch (bossPhase) {
            case 1:
                scheduleSpawn(239);
                break;
            case 2:
                scheduleSpawn(239);
                break;
            case 3:
                scheduleOnce(0);
                scheduleSpawn(239);
                break;
            default:
                break;
        }
    }

    /**
     * Shows the loss overlay and sets up the scene-specific follow-up. Scene 14 picks its loss
     * text by how it was lost, scene 22 starts its loss dialog, and scenes 19 and 21 clear active
     * and go to subScene 11.
     */
    private void loseLevel() {
        tick = 0;
        System.out.println("-------------------------game lost");
        overlayState = 1;
        canvas.saveSetting(4, (byte) 1);
        if (scene == 14) {
            // frameCounter 2 means two bomb hits, which picks stage text 3; a timeout or an escape
            // picks 4.
            if (frameCounter == 2) {
                canvas.stageIndex = 3;
            } else {
                canvas.stageIndex = 4;
            }

            canvas.stageData = GameMidlet.midlet.loadTexts(canvas.stageIndex);
            frameCounter = 0;
            subScene = 12;
        } else if (scene != 19 && scene != 21) {
            if (scene == 22) {
                System.out.println("point game lost !");
                subStep = 0;
                canvas.stageIndex = 15;
                canvas.stageData = GameMidlet.midlet.loadTexts(15);
                canvas.loadStageText(0);
                eventPending = true;
                subScene = 42;
            }
        } else {
            active = false;
            subScene = 11;
        }

    }

    /**
     * Shows the win overlay and sets the next stage for the scene. Wins in scenes 11 and 13 also
     * set active and lower retriesLeft. Scene 22 starts the subScene 45 dialog at once.
     */
    private void winLevel() {
        tick = 0;
        System.out.println("------------------------game win");
        overlayState = 2;
        canvas.saveSetting(2, (byte) 1);
        switch (scene) {
            case 10:
                nextStage = "911";
                canvas.setState(GameScreen.STATE_LEVEL_LOADING);
                break;
            case 11:
            case 13:
                System.out.println("=====lao shu game win====");
                if (subScene == 13) {
                    subScene = 15;
                } else if (subScene == 11) {
                    subScene = 17;
                }
                active = true;
                eventPending = true;
                retriesLeft--;
                nextStage = "708";
                canvas.setState(GameScreen.STATE_LEVEL_LOADING);

                break;
            case 12:
                nextStage = "913";
                canvas.setState(GameScreen.STATE_LEVEL_LOADING);
                break;
            case 22:
                this.subScene = 45;
                this.subStep = 0;
                this.canvas.stageIndex = 16;
                this.canvas.stageData = GameMidlet.midlet.loadTexts(16);
                this.canvas.loadStageText(0);
                eventPending = true;
                canvas.autoPlay = true;
        }

    }

    /**
     * Called when the start banner ends: sets the time limit and restarts the clocks, so the limit
     * counts from the end of the banner.
     */
    private void resetTimers() {
        switch (scene) {
            case 10:
            case 11:
            case 12:
            case 13:
                timeLimit = 60000L;
                break;
            case 14:
                timeLimit = 250000L;
                levelStart = System.currentTimeMillis();
                break;
            case 24:
                timeLimit = 90000L;
                levelStart = System.currentTimeMillis();
        }

        lastTick = System.currentTimeMillis();
    }

    /**
     * Prepares the scene in scene/subScene: releases images, resets per-scene counters, shows the
     * help page for the game scenes and loads the map. Only the opening movie starts with
     * eventPending already set.
     */
    public void enterScene() {

        clearImages();
        if (scene == 0 && subScene == 0) {
            playerSlot = -1;
            eventPending = true;
        } else {
            playerSlot = 0;
        }

        frameCounter = 0;
        level = 0;
        focusX = 0;
        focusY = 0;
        subStep = 0;
        spriteCount = 0;
        switch (scene) {
            case 5:
            case 10:
            case 12:
            case 14:
            case 16:
            case 19:
            case 24:
            case 26:
                // Help text index is scene / 2 - 1: scene 5 uses tip 1, 19 uses 8, 26 uses 12.
                helpText = canvas.wrapText(canvas.tipTexts[scene / 2 - 1], screenWidth - 40, canvas.font);
                overlayState = 3;
                break;
            // Scene 15, subScene 5 keeps overlayState from the previous scene, because
            // playPlayerIntro picks its text by it.
            case 15:
                if (subScene == 5) {
                    break;
                }

                overlayState = 0;
                break;
            default:
                overlayState = 0;
        }

        loadScene(this.scene);
        // Cleared after loadScene has used it to place the player.
        nextStage = null;
    }

    /**
     * Sets the drop flag on slot 0 every 10 s after levelStart.
     */
    private void updateBombTimer() {
        if (System.currentTimeMillis() - 10000L >= levelStart) {
            levelStart = System.currentTimeMillis();
            sprites[0].dropping = true;
        }

    }

    /**
     * While slot 0 is dropping it shows its drop frame for 3 paints; on the 4th the bomb lands 32
     * px below it. A player in the same lane (same x) and less than 60 px below is hit, and the
     * second hit loses.
     */
    private void paintBombHit(Graphics g) {
        if (sprites[0].dropping) {
            counter++;
            sprites[0].hit = true;
            sprites[0].frame = 0;
            if (counter > 3) {
                bombX = sprites[0].x;
                bombY = sprites[0].y + 32;
                g.drawImage(uiImages[3], sprites[0].x - cameraX, sprites[0].y + 32 - cameraY, 20);
                if (player.x == bombX && player.y - bombY < 60) {
                    System.out.println("-------------be bomb hit");
                    frameCounter++;
                    if (frameCounter == 2) {
                        loseLevel();
                    }
                }
                counter = 0;
                sprites[0].dropping = false;
                sprites[0].hit = false;
                sprites[0].frame = 1;
            }
        }
    }

    /**
     * Marks the flagged fox with a dot. A dropping fox lands its bomb after 8 paints, and the
     * third hit on a player in its lane loses.
     */
    private void paintDrops(Graphics g) {
        g.setColor(255, 0, 255);

        for (int i = 0; i < 2; i++) {
            if (sprites[i].flagged) {
                g.fillArc(sprites[i].x + 5 - cameraX, sprites[i].y - cameraY, 6, 6, 0, 360);
            }

            if (sprites[i].dropping) {
                ++counter;

                sprites[i].hit = true;
                if (counter > 8) {
                    sprites[i].dropping = false;

                    if (player.x == sprites[i].x) {
                        ++frameCounter;
                        if (frameCounter == 3) {
                            frameCounter = 0;
                            loseLevel();
                        }
                    }

                    g.drawImage(uiImages[3], sprites[i].x - cameraX, sprites[i].y + 32 - cameraY, 20);
                    counter = 0;

                    sprites[i].hit = false;
                }
            }
        }

    }

    /**
     * Lost once more than timeLimit ms have passed since lastTick.
     */
    private void checkTimeout() {
        if (System.currentTimeMillis() - lastTick > timeLimit) {
            System.out.println("111 point game lost !");
            loseLevel();
        }

    }

    /**
     * Draws the current arrow sequence above the player and handles the end of a sequence. A
     * cleared one moves straight to the next level; a failed one shows a warning by errorCount and
     * lets updateTypingTimer move on. After level 19 the game is won.
     */
    private void paintTypingPrompt(Graphics g) {
        if (!arrowPending) {
            g.setColor(16711680);
        } else {
            if (levelCleared) {
                arrowPending = false;
                counter = 0;
                frameCounter = 0;
                levelCleared = false;
                if (level < 19) {
                    ++level;
                    System.out.println("turnNext:" + level);
                    return;
                }

                subScene = 35;
                eventPending = true;
                winLevel();
                return;
            }

            g.setColor(16711680);
            // Warnings grow with each mistake, and the fourth loads stage text 11 and loses.
            if (errorFlag) {
                System.out.println("errorNums:" + errorCount);
                if (errorCount == 1) {
                    g.drawString("\u54CE\u5440\uFF01\u5DEE\u70B9\u88AB\u6C34\u51B2\u8D70\u2026\u2026", 0, canvas.screenHeight / 2 + canvas.font.getHeight() - cameraY, 20);
                }

                if (errorCount == 2) {
                    g.drawString("\u54DF\uFF01\u5F97\u5C0F\u5FC3\u4E86\uFF0C\u4E0D\u80FD\u88AB\u51B2\u8D70.", 0, canvas.screenHeight / 2 + canvas.font.getHeight() - cameraY, 20);
                }

                if (errorCount == 3) {
                    g.drawString("\u518D\u6709\u4E00\u6B21\u5931\u8BEF\uFF0C\u8FD9\u4E9B\u7EB8\u5C31\u8981\u6563\u5566\uFF01", 0, canvas.screenHeight / 2 + canvas.font.getHeight() - cameraY, 20);
                }

                if (errorCount >= 4) {
                    canvas.stageData = GameMidlet.midlet.loadTexts(11);
                    canvas.loadStageText(0);
                    canvas.autoPlay = true;
                    loseLevel();
                }
            }

            g.setColor(7829367);
            // Counts feedback frames; it is called from paint, so the pause is measured in paint
            // frames.
            updateTypingTimer();
        }

        String arrows = "";
        int doneWidth = 0;

        // The typed prefix is drawn in the done colour and the rest after it. For "0011" with
        // charIndex 2 the code draws "<<" in green, records its width, then draws ">" and ">>" in
        // red from that width, so the full rest "<<>>" reads as "<<" done and ">>" to go.
        for (int i = 0; i < arrowSequences[level].length(); ++i) {
            if (arrowSequences[level].charAt(i) == '0') {
                arrows = arrows.concat("<");
            } else {
                arrows = arrows.concat(">");
            }

            if (i == charIndex - 1 && !errorFlag) {
                g.setColor(26112);
                g.drawString(arrows, player.x - 2 - cameraX, player.y - 15 - cameraY, 20);
                doneWidth = canvas.font.stringWidth(arrows);
                arrows = "";
                g.setColor(16711680);
            } else {
                g.drawString(arrows, player.x - 2 + doneWidth - cameraX, player.y - 15 - cameraY, 20);
            }
        }

    }

    /**
     * Each sequence gets 60 ticks. Running out counts as an error, and updateTypingTimer then moves
     * to the next level, as after a wrong key.
     */
    private void updateArrowTimer() {
        // Each sequence gets 60 updates. Running out counts as an error, and updateTypingTimer
        // then moves on to the next level, as after a wrong key.
        ++counter;
        if (counter > 60) {
            System.out.println("change_Arrow:" + level);
            arrowPending = true;
            ++errorCount;
            errorFlag = true;
            counter = 0;
        }

    }

    /**
     * After 18 feedback frames the pending state ends and the next level starts, or the game is
     * won after level 19.
     */
    private void updateTypingTimer() {
        ++frameCounter;
        if (frameCounter > 18) {
            arrowPending = false;
            errorFlag = false;
            if (level >= 19) {
                subScene = 35;
                eventPending = true;
                winLevel();
                return;
            }

            ++level;
            System.out.println("turnNext:" + level);
            counter = 0;
            frameCounter = 0;
        }

    }

    /**
     * Moves the marker up to 45 px per axis per paint and snaps it once within 45 px. When it
     * arrives the flag passes to the other fox and the 9 s wait starts again. Example: from x 157
     * to 90 it goes 157, 112, 90.
     */
    private void paintSlide(Graphics g) {
     if(slideActive){
     if(Math.abs(slideX - targetX)<45){
     slideX = targetX;}
     else{
     if(slideX < targetX)
     slideX += 45;
     else
     slideX -= 45;}

     if(Math.abs(slideY - targetY)<45){
     slideY = targetY;}
     else{
     if(slideY < targetY)
     slideY += 45;
     else
     slideY -= 45;}
     g.setColor(255,0,255);
     g.fillRect(slideX,slideY-cameraY,8,8);
     g.setColor(255,0,0);

     if(slideX == targetX &&slideY == targetY){
     slideActive=false;
     this.nextInputTime=System.currentTimeMillis();
     if(this.sprites[0].flagged){
     this.sprites[0].flagged = false;
     this.sprites[1].flagged = true;}
     else{
     this.sprites[0].flagged = true;
     this.sprites[1].flagged = false;}
     }}
     }

    /**
     * Every 9 s after nextInputTime, starts a slide from the flagged fox (4 px left of its x) to
     * the other.
     */
    private void startSlide() {
        if(!slideActive && System.currentTimeMillis() - this.nextInputTime>9000L){
            for(int i =0; i<2;i++){
                if(this.sprites[i].flagged){
                    this.slideX = this.sprites[i].x-4;
                    this.slideY = this.sprites[i].y;
                }
                else{
                    this.targetX = this.sprites[i].x-4;
                    this.targetY = this.sprites[i].y;
                }
            }
            this.slideActive = true;
        }
    }

    /**
     * Centres uiImages[9] on the canvas; anchor 0 is treated as TOP | LEFT.
     */
    private void paintLogo(Graphics g) {
        g.drawImage(uiImages[9], (canvas.getWidth() - uiImages[9].getWidth()) / 2, (canvas.getHeight() - uiImages[9].getHeight()) / 2, 0);
    }

    /**
     * Draws a marker for each of the seven keys around the logo, then redraws the current target's
     * marker with column inputState of uiImages[4]. For example level 3 lights the centre marker
     * for key 8.
     */
    private void paintKeypad(Graphics g) {
        g.setColor(255, 0, 0);

        drawFrame(g, uiImages[4], 0, 0, 4, 4, canvas.screenWidth / 2 - 2, canvas.screenHeight / 2 - 60);
        g.drawChar('2', canvas.screenWidth / 2 - 6, canvas.screenHeight / 2 - 70, 20);
        drawFrame(g, uiImages[4], 0, 0, 4, 4, canvas.screenWidth / 2 - 2, canvas.screenHeight / 2 - 30);
        g.drawChar('5', canvas.screenWidth / 2 - 6, canvas.screenHeight / 2 - 40, 20);
        drawFrame(g, uiImages[4], 0, 0, 4, 4, canvas.screenWidth / 2 - 2, canvas.screenHeight / 2);
        g.drawChar('8', canvas.screenWidth / 2 - 6, canvas.screenHeight / 2 - 10, 20);
        drawFrame(g, uiImages[4], 0, 0, 4, 4, canvas.screenWidth / 2 - uiImages[9].getWidth() / 2 + 3, canvas.screenHeight / 2);
        g.drawChar('4', canvas.screenWidth / 2 - uiImages[9].getWidth() / 2 - 3, canvas.screenHeight / 2 - 10, 20);
        drawFrame(g, uiImages[4], 0, 0, 4, 4, canvas.screenWidth / 2 + uiImages[9].getWidth() / 2 - 8, canvas.screenHeight / 2);
        g.drawChar('6', canvas.screenWidth / 2 + uiImages[9].getWidth() / 2 - 2, canvas.screenHeight / 2 - 10, 20);
        drawFrame(g, uiImages[4], 0, 0, 4, 4, canvas.screenWidth / 2 + 2, canvas.screenHeight / 2 + 30);
        g.drawChar('#', canvas.screenWidth / 2 + 10, canvas.screenHeight / 2 + 30, 20);
        drawFrame(g, uiImages[4], 0, 0, 4, 4, canvas.screenWidth / 2 - 8, canvas.screenHeight / 2 + 30);
        g.drawChar('*', canvas.screenWidth / 2 - 20, canvas.screenHeight / 2 + 30, 20);
        switch (level) {
            case 1:
                drawFrame(g, uiImages[4], inputState, 0, 4, 4, canvas.screenWidth / 2 - 2, canvas.screenHeight / 2 - 60);
                break;
            case 2:
                drawFrame(g, uiImages[4], inputState, 0, 4, 4, canvas.screenWidth / 2 - 2, canvas.screenHeight / 2 - 30);
                break;
            case 3:
                drawFrame(g, uiImages[4], inputState, 0, 4, 4, canvas.screenWidth / 2 - 2, canvas.screenHeight / 2);
                break;
            case 4:
                drawFrame(g, uiImages[4], inputState, 0, 4, 4, canvas.screenWidth / 2 - uiImages[9].getWidth() / 2 + 3, canvas.screenHeight / 2);
                break;
            case 5:
                drawFrame(g, uiImages[4], inputState, 0, 4, 4, canvas.screenWidth / 2 + uiImages[9].getWidth() / 2 - 8, canvas.screenHeight / 2);
                break;
            case 6:
                drawFrame(g, uiImages[4], inputState, 0, 4, 4, canvas.screenWidth / 2 + 2, canvas.screenHeight / 2 + 30);
                break;
            case 7:
                drawFrame(g, uiImages[4], inputState, 0, 4, 4, canvas.screenWidth / 2 - 8, canvas.screenHeight / 2 + 30);
        }

    }

    /**
     * Blocks the calling thread for 3 s.
     */
    private void pause() {

        try {
            Thread.sleep(3000L);
        } catch (Exception e) {
        }

    }

    /**
     * Keypad game clock. The game is won once the time limit is reached. Every 2 s without a key
     * press, a round whose target was not hit counts an error, a new target 1 to 7 is drawn and
     * inputState goes back to 1. Every tenth round pauses for 3 s.
     */
    private void updateCounter() {
        if (System.currentTimeMillis() - lastTick > timeLimit) {
            winLevel();
        }

        if (System.currentTimeMillis() - lastSpawnTime >= 2000L) {
            // level 0, before the first round, shows no key to miss
            if (inputState != 2 && level != 0) {
                ++errorCount;
            }

            if (errorCount >= 4) {
                System.out.println("222 point game lost !");
                loseLevel();
            }

            // abs(nextInt % 7) is 0 to 6, so level is 1 to 7.
            level = (byte) (Math.abs(random.nextInt() % 7) + 1);
            ++counter;
            System.out.println("counter_1" + counter);
            if (counter == 10) {
                counter = 0;

                this.pause();
            }

            inputState = 1;
            lastSpawnTime = System.currentTimeMillis();
        }

    }

    /**
     * Lanes are y bands of the player's centre (y + 16): 31 to 99 is lane 0, 131 to 199 lane 1,
     * 231 to 299 lane 2, anything else 4. Standing in a lane more than 500 ms after the last
     * movement key lets its gauge fill.
     */
    private void updateLaneSelect() {
        if (player.y + 16 > 30 && player.y + 16 < 100) {
            activeLane = 0;
            if (System.currentTimeMillis() - lastSpawnTime > 500L) {
                gaugeReady = true;
            }
        } else if (player.y + 16 > 130 && player.y + 16 < 200) {
            activeLane = 1;
            if (System.currentTimeMillis() - lastSpawnTime > 500L) {
                gaugeReady = true;
            }
        } else if (player.y + 16 > 230 && player.y + 16 < 300) {
            activeLane = 2;
            if (System.currentTimeMillis() - lastSpawnTime > 500L) {
                gaugeReady = true;
            }
        } else {
            activeLane = 4;
        }

    }

    /**
     * Draws one field tile by the lane its map row belongs to: rows 1 to 7 lane 0, 9 to 13 lane 1,
     * 15 to 19 lane 2. A live lane uses effect tile id - 30, a full lane effect tile id - 21, and
     * a failed lane the plain tile. Tiles in other rows are not drawn.
     */
    public void paintFieldTile(int startRow, int row, int x, int y, int tile, Graphics g) {
        if (startRow + row < 8 && startRow + row > 0) {
            if (this.sprites[0].full && !this.sprites[0].alive && tile != 0) {
                g.drawImage(this.effectImages[tile - 21], x, y, 20);
            } else if (!this.sprites[0].full && !this.sprites[0].alive) {
                g.drawImage(this.tileImages[tile - 1], x, y, 20);
            } else {
                g.drawImage(this.effectImages[tile - 30], x, y, 20);
            }
        }

        if (startRow + row > 8 && startRow + row < 14) {
            if (this.sprites[1].full && !this.sprites[1].alive && tile != 0) {
                g.drawImage(this.effectImages[tile - 21], x, y, 20);
            } else if (!this.sprites[1].full && !this.sprites[1].alive) {
                g.drawImage(this.tileImages[tile - 1], x, y, 20);
            } else {
                g.drawImage(this.effectImages[tile - 30], x, y, 20);
            }
        }

        if (startRow + row > 14 && startRow + row < 20) {
            if (this.sprites[2].full && !this.sprites[2].alive && tile != 0) {
                g.drawImage(this.effectImages[tile - 21], x, y, 20);
            } else if (!this.sprites[2].full && !this.sprites[2].alive) {
                g.drawImage(this.tileImages[tile - 1], x, y, 20);
            } else {
                g.drawImage(this.effectImages[tile - 30], x, y, 20);
            }
        }

    }

    /**
     * Marker for each live lane, the middle one 16 px further left.
     */
    private void paintHearts(Graphics g) {
        for (int i = 0; i < 3; ++i) {
            if (this.sprites[i].alive) {
                if (i == 1) {
                    g.drawImage(uiImages[8], 62 - cameraX, 40 + 98 * i - cameraY, 0);
                } else {
                    g.drawImage(uiImages[8], 78 - cameraX, 40 + 98 * i - cameraY, 0);
                }
            }
        }

    }

    /**
     * A hold kept for more than 3 s finishes the lane's rain; a hold whose action was cancelled by
     * a movement key is dropped.
     */
    private void checkRainDone(int i) {
        if (System.currentTimeMillis() - nextInputTime > 3000L && this.actionHeld) {
            this.sprites[i].rainDone = true;
            this.sprites[i].holding = false;
            this.player.frame = 4;
            this.actionHeld = false;
            System.out.println("rain success");
            this.nextInputTime = System.currentTimeMillis();
        } else {
            if (this.sprites[i].holding) {
                if (!this.actionHeld) {
                    this.sprites[i].holding = false;
                }
            }
        }

    }

    /**
     * Refreshes the gauges at most once per 100 ms, then draws each as a bar, red below 90000 and
     * green above, and checks for full or empty lanes.
     */
    private void paintGauges(Graphics g) {
        int i;

        if (System.currentTimeMillis() - lastTick > 100L) {
            lastTick = System.currentTimeMillis();
            for (i = 0; i < 3; ++i) {
                if (sprites[i].alive) {
                    // The active lane fills by 1000 per tick, so from 50000 it needs 50 ticks
                    // (about 5 s) to pass 100000, and it can reach 101000. The other lanes drain
                    // 0, 8, 16 and so on, 4n(n - 1) after n ticks, so a half-full gauge empties
                    // after 113 ticks, about 11 s.
                    if (i == activeLane && gaugeReady && !sprites[i].holding && gauges[i] <= 100000) {
                        gauges[i] += 1000;
                        drainTicks[i] = 0;
                    } else {
                        if (i == activeLane) {
                            drainTicks[i] = 0;
                        } else if (!sprites[i].rainDone) {
                            gauges[i] -= 8 * drainTicks[i];
                            drainTicks[i] += 1;
                        }
                    }
                } else {
                    gauges[i] = 0;

                }
            }

            lastTick = System.currentTimeMillis();
        }

        g.setColor(255, 0, 0);
        for (i = 0; i < 3; ++i) {
            if (gauges[i] < 90000) {
                if (i == 1) {
                    g.fillRect(68 - cameraX, 49 + 98 * i - cameraY, gauges[i] / 1000, 7);
                } else {
                    g.fillRect(84 - cameraX, 49 + 98 * i - cameraY, gauges[i] / 1000, 7);
                }
            } else {
                g.setColor(0, 255, 0);
                if (i == 1) {
                    g.fillRect(68 - cameraX, 49 + 98 * i - cameraY, gauges[i] / 1000, 7);
                } else {
                    g.fillRect(84 - cameraX, 49 + 98 * i - cameraY, gauges[i] / 1000, 7);
                }

                g.setColor(255, 0, 0);
            }

            // A lane is done once it is full and its rain was finished by a hold; all three done
            // wins and starts the subScene 40 cutscene.
            if (gauges[i] >= 100000 && sprites[i].rainDone) {
                sprites[i].full = true;

                clearGauge(i);
                if (sprites[0].full && sprites[1].full && sprites[2].full) {
                    subScene = 40;
                    winLevel();
                    eventPending = true;
                    canvas.autoPlay = true;
                }
            }

            // An empty lane that is not done loses and restarts the whole field.
            if (gauges[i] <= 0 && !sprites[i].full) {
                clearGauge(i);
                loseLevel();
                setupStage(5);
            }
        }

    }

    /**
     * Ends a lane: its gauge then stays at 0 and its tiles switch image in paintFieldTile.
     */
    private void clearGauge(int i) {
        this.sprites[i].alive = false;
    }

    /**
     * Timer task for delayed spawns; type 239 moves the flyer back, and any other type drops a
     * bomb at the player.
     */
    private class SpawnTask extends TimerTask {

        int spawnType;

        private SpawnTask(int type) {
            this.spawnType = type;
        }

        public void run() {
            // A task can outlast its scene; with no player or no flyer left it does nothing.
            if (player == null || spawnType == 239 && (sprites == null || sprites[29] == null)) {
                return;
            }
            if (spawnType == 239) {
                // put the flyer back at the left edge once it leaves the view
                if (sprites[29].x >= canvas.getWidth() || sprites[29].y < cameraY || sprites[29].y > cameraY + canvas.getHeight()) {
                    sprites[29].x = 0;
                    // The flyer comes back at x 0 at one of three heights around the player. With
                    // a 176 px wide screen these are player.y + 118, + 30 or - 58.
                    sprites[29].y = player.y +
                            canvas.screenWidth / 2 + 30 - Math.abs(random.nextInt() % 3) * canvas.screenWidth / 2;
                }

            } else {
                bombX = player.x;
                bombY = player.y;
                bombActive = true;
            }

        }
    }
}
