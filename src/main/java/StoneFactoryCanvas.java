/*
 * Runs the whole game on a MIDP GameCanvas. A thread started by start() loops in run(): each pass
 * merges the held keys with the last pressed key, handles input for the current worldStateStore
 * value, moves the player through updatePlayer(), draws that state's screen and then sleeps so
 * frames stay about 70 ms apart. Nearly all state is static and shared between these steps. Level
 * data arrives through the public static fields and the flat int arrays movers, particles and
 * bonusItems, and drawItems, drawParticles and drawBonis both draw these objects and apply pickups
 * and collisions. When the player reaches the exit tile, updatePlayer scores the delivery, picks a
 * boss message and stores a checkpoint. layoutMessage renders messages page by page into an
 * off-screen buffer, scores are kept through HighScores and SettingsStore, and scores can be sent
 * to or fetched from an online list.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// Hauptklasse des Spiels
public final class StoneFactoryCanvas extends GameCanvas implements Runnable {

    /**
     * Shared generator for drawTransition, which takes the curtain colour and the random growth of
     * each curtain column from it; updatePlayer and drawParticles build their own local Random
     * instead.
     */
    private static Random random = new Random();

    // Aktuelle Levelwerte, die vom StageLoader gesetzt werden
    public static int bucketMax = 2;
    /**
     * Target bucket colour of the current order as RGB components. Their sum is the denominator of
     * colorBonus at the exit, the NEW ORDER screen and the HUD draw a swatch of it, and the boost
     * steps in addColor move the bucket colour towards it.
     */
    public static int bucketRed = 0;
    public static int bucketGreen = 0;
    public static int bucketBlue = 0;
    /**
     * Number of stones the order asks for. resourceBonus is 100 * collected / stoneCountTarget, so
     * 6 of 8 stones give 75, and more stones than ordered give more than 100.
     */
    public static int stoneCountTarget = 0;
    /**
     * Level time in the same units as timeLeft; the DELIVER screen shows the time used, timelimit
     * - timeLeft, next to it.
     */
    public static int timelimit = 0;
    /**
     * Percentages computed at the exit tile for colour match, collected stones and remaining time.
     * totalBonus is their integer mean; it decides the message band and the colour of the result
     * on the DELIVER screen.
     */
    private static int colorBonus = 0;
    private static int resourceBonus = 0;
    private static int timeBonus = 0;
    private static int totalBonus;
    /**
     * Running rating carried from level to level. It is averaged with each new totalBonus, starts
     * at 100 on a new game and is part of the stored score level * 10000 + rating.
     */
    private static int rating = 100;
    /**
     * Holds the rating from before the latest delivery. It selects the second part of the boss
     * message band, is written into the checkpoint on game over and is restored as rating by
     * REPLAY or CONTINUE.
     */
    private static int previousBonus = 100;
    /**
     * Starts true so that the menu's CONTINUE entry can resume from a stored checkpoint before any
     * game has been played. NEW, REPLAY and a successful CONTINUE set it to false.
     */
    private static boolean gameOver = true;
    /**
     * Three layers of the level. backgroundMap is drawn first, solidMap is drawn over it and is
     * the layer all shown collision queries read, and foregroundMap is drawn after the player so
     * it can cover the sprite. In solidMap, tile 0 and tiles above 15 let the player pass, tiles 1
     * to 15 block, and tile 45 marks the exit.
     */
    public static TileMap backgroundMap;
    public static TileMap foregroundMap;
    public static TileMap solidMap;
    /**
     * Scratch tile coordinates written by charToTile and read right after it by updatePlayer.
     */
    private static int tileX = 0;
    private static int tileY = 0;
    /**
     * Number of colorSlots filled by fountain colours, between 0 and bucketMax. Each unfilled slot
     * costs 20 points of colorBonus at the exit, and fillHeight is derived from this count.
     */
    public static int filledSlots = 0;
    /**
     * Height of the bucket's colour fill in pixels. addColor sets it to 6 / bucketMax *
     * filledSlots, with a minimum of 1; the HUD and the DELIVER screen draw it doubled.
     */
    public static int fillHeight = 0;
    /**
     * Counts of extra brightness steps per channel. They are raised by stone, mouse and bucket
     * pickups, by falling drops, and by fountain colours that find no free slot. addColor turns
     * them into additions to the base colour, and touching a pacman resets them to 0.
     */
    public static int progressbarColorOffsetRed = 0;
    public static int progressbarColorOffsetGreen = 0;
    public static int progressbarColorOffsetBlue = 0;
    /**
     * Three colour slots, filled in order by fountain colours. Each holds 0 for empty or 1, 2 or 3
     * for the fountain's colour, and addColor turns the combination into a row index of colorSet.
     */
    public static int[] colorSlots = new int[3];
    /**
     * Current bucket colour computed by addColor, clamped to 0..255 per channel; at the exit it is
     * compared with bucketRed, bucketGreen and bucketBlue.
     */
    public static int playerColorRed = 0;
    public static int playerColorGreen = 0;
    public static int playerColorBlue = 0;

    // Sprite-Sequenzen des Spielers (eimer.png)
    private static final int[] playerFrameIdle = { 0, 1, 2, 3, 4, 5 };
    /**
     * Player frame sequences. setSequence swaps them as the player turns, walks off an edge, jumps
     * or hangs on a hook, and facing decides between the idle set and the carry set after landing.
     */
    private static final int[] playerFrameCarry = { 8, 9, 10, 11, 12, 13 };
    private static final int[] playerFrameLeft = { 15, 14 };
    private static final int[] playerFrameRight = { 7, 6 };
    private static final int[] playerFrameJump = { 14, 14, 16, 16, 16, 14, 14, 17, 17 };
    /**
     * Used with setFrame(1) when walking off a ledge to the left and with setFrame(3) when walking
     * off to the right.
     */
    private static final int[] playerFrameDrop = { 6, 17, 14, 18 };
    // Hoehenaenderung pro Frame beim Springen und Fallen
    private static final int[] playerFrameDropDist = { 0, 0, 0, 14, 8, 6, 4, 2, 2, 0, -2, -4, -4, -4 };
    // Frames des Boss
    private static final int[] playerFrameBoss = { 19, 20, 21, 22, 0, 23 };
    // Symbole im Hilfetext (stones.png)
    private static final int[] itemFrameMark = { 6, 7, 8, 12, 14, 20, 24, 0, 1, 3 };

    /**
     * Pixels scrolled in the current updatePlayer call; the same variable is reused for each axis.
     */
    private static int scrollDelta = 0;
    /**
     * Movement code shared by updatePlayer and run: 0 standing, 1 jumping up, 2 falling straight,
     * 3 left, 4 right. In state 2 the values 3 and 4 mean a diagonal drop off a ledge.
     */
    private static byte direction = 0;
    /**
     * Last horizontal direction, 3 or 4. After landing, 3 picks the carry sequence and anything
     * else the idle sequence; it is set from the arrow key when the player lets go of a hook.
     */
    private static byte facing = 0;
    /**
     * Current screen or game state. Every branch of run() and updatePlayer() switches on this value,
     * so a new state needs handling in both.
     */
    private static int worldStateStore = 5;
    /**
     * Player position in scrolled coordinates. playerX - positionX is the sprite's screen x, and
     * subtracting TileMap.origX from that gives the map x. updatePlayer keeps the map position
     * unchanged when it scrolls, because positionX and the origin move by the same amount in
     * opposite directions.
     */
    public static int playerX;
    public static int playerY;
    /**
     * Total scroll applied so far; each map load resets it to 0.
     */
    private static int positionX;
    private static int positionY;
    /**
     * Step counter of a jump or fall. While jumping it indexes playerFrameDropDist; during a
     * straight fall past index 10 it counts frames, and a count above 35 ends the game with the
     * broken-leg message.
     */
    private static int jumpFrame;

    // Startfarbpalette fuer die Eimerfarbe
    public static final int[][] colorSet = { { 0x00, 0x00, 0x00 },
            { 0xFF, 0x00, 0x00 }, { 0xFF, 0x00, 0x00 }, { 0xFF, 0x00, 0x00 },
            { 0xFF, 0x40, 0x00 }, { 0xFF, 0x00, 0x80 }, { 0xFF, 0x80, 0x00 },
            { 0xFF, 0x40, 0x00 }, { 0xFF, 0xA0, 0x00 },
            { 0x64, 0x64, 0x64 }, { 0xFF, 0x00, 0xFF },
            { 0xFF, 0x00, 0x80 }, { 0x64, 0x64, 0x64 },
            { 0x80, 0x00, 0xFF }, { 0xFF, 0xFF, 0x00 },
            { 0xFF, 0x80, 0x00 }, { 0xFF, 0x40, 0x00 },
            { 0xFF, 0xA0, 0x00 }, { 0x64, 0x64, 0x64 },
            { 0xFF, 0xFF, 0x00 }, { 0xFF, 0xA0, 0x00 },
            { 0xFF, 0xFF, 0x00 }, { 0xBE, 0xFF, 0x40 }, { 0x00, 0xFF, 0x00 },
            { 0x64, 0x64, 0x64 }, { 0xBE, 0xFF, 0x40 }, { 0x00, 0x80, 0x80 },
            { 0x00, 0x00, 0xFF }, { 0xFF, 0x00, 0xFF }, { 0xFF, 0x00, 0x80 },
            { 0x64, 0x64, 0x64 }, { 0x80, 0x00, 0xFF }, { 0x00, 0xFF, 0x00 },
            { 0x64, 0x64, 0x64 }, { 0xBE, 0xFF, 0x40 }, { 0x00, 0x80, 0x80 },
            { 0x00, 0x00, 0xFF }, { 0x80, 0x00, 0xFF }, { 0x00, 0x80, 0x80 },
            { 0x00, 0x00, 0xFF } };

    /**
     * Zero-based level number. NEW sets it to -1, and the message screen increments it before
     * loading the map. The DELIVER screen ends the game with the final message once level is 9 or
     * more and the delivery passed.
     */
    private static byte level = 0;
    // Hoehenkurve der Farbfontaenen
    private static int[] fountainHeights = { 0, 0, 0, 0, 12, 20, 26, 30, 34, 36, 38, 38, 36, 34, 30, 26, 20,
            12, 0, 0, 0, 0 };
    /**
     * Fountain table with 7 ints per entry: map x, map y, active flag (0 off, 1 removed after one
     * catch, other values repeat), pattern 0 to 6, colour frame, restart frame and current frame.
     * Pickups in drawItems overwrite the first entry with a one-shot burst of pattern 4 that
     * starts at frame 8.
     */
    public static int[] particles = new int[0];
    /**
     * Floating pickups with 4 ints per entry: map x, map y, sprite frame, and a visible flag that
     * must be 1 for the item to be drawn and collected.
     */
    public static int[] bonusItems = new int[0];
    /**
     * Animation counter for the bobbing of bonus items; drawBonis cycles it from 0 to 11 and turns
     * it into a vertical offset.
     */
    private static int bobCounter = 0;
    /**
     * Moving objects with 8 ints per entry: map x, map y, animation state (0 means gone, or tipped
     * over for buckets), direction +1 or -1, travel range, current offset, type, and a colour or,
     * for hooks, a parked direction. Type 0 is a stone, 1 a mouse, 2 a pacman and 3 a bucket;
     * types 4 to 7 are hooks moving sideways, down-right, up-right or straight up.
     */
    public static int[] movers = new int[0];
    /**
     * Base index in movers of the hook the player hangs from, or -1 while not hanging; state 3
     * reads it every frame.
     */
    private static int hookIndex = -1;
    /**
     * Screen position of the object drawn last; drawParticles leaves the head of each fountain in
     * it for its catch test.
     */
    private static int drawX;
    private static int drawY;
    /**
     * Left edges of the time and stone counters, set by init; the time counter leaves room for a
     * three-digit value.
     */
    private static int timeTextX;
    private static int stoneTextX;
    /**
     * Number of level starts. startLevel persists it as setting 3, and it is sent with each
     * upload.
     */
    private static int attempt = 0;
    /**
     * Scratch text and its width for one-off labels.
     */
    private static int textW;
    private static String text;
    /**
     * Name and score of the online row being drawn.
     */
    private String onlineName;
    private String onlineScore;
    /**
     * Message texts. A leading "#n" selects a boss face, ';' starts a new line, '%' starts a new
     * page, and "#n" inside the text draws a symbol from itemFrameMark.
     */
    private static StringBuffer[] info = new StringBuffer[38];
    /**
     * Texts of the HUD counters. infoTimeText is rebuilt with each step of the level timer and
     * stoneCounterText on each stone pickup.
     */
    public static String infoTimeText = "0";
    public static String stoneCounterText = "0";
    /**
     * State to resume after an interruption: the play state before the order screen, pause or
     * menu, and the state the pause screen's BACK key returns to. 5, the menu, is the fallback.
     */
    private static int saveGamestate = 5;
    /**
     * Text on the pause screen (state 13): a pause notice or the result of a network call.
     */
    private static String messagePause = "";
    /**
     * Characters of the large and medium fonts in glyph order. The width arrays in the constructor
     * follow this order, and nextChar and prevChar cycle through it for name entry, wrapping from
     * '-' back to '1'.
     */
    private static final char[] fontChar = { '1', '2', '3', '4', '5', '6', '7',
            '8', '9', '0', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J',
            'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W',
            'X', 'Y', 'Z', '!', '?', '+', '-' };

    /**
     * Gap in pixels that each MGGFont adds between characters.
     */
    private final static int fontSpacing = 3;

    private int namePrevOffset = 0;
    /**
     * Highscore name being edited. It is loaded from setting 1 and written back before a score is
     * submitted or declined.
     */
    private StringBuffer myHiName = new StringBuffer("AAA");
    private String theirName = "";
    /**
     * Index of the character being edited in myHiName.
     */
    private int myHiNamePos = 0;
    /**
     * Largest cursor index. RIGHT on the last character appends an 'A' while the cursor is below
     * this value, so "AAA" can grow to nine characters.
     */
    private int namePrevLength = 8;
    /**
     * Drawing context of the canvas, refreshed in run and init; most draw helpers write into it
     * directly.
     */
    private static Graphics g;
    /**
     * Remaining level time, decreased by one every 12 frames in the play states; when it would
     * drop below 0, the game ends with the timeout message.
     */
    public static int timeLeft = 0;
    /**
     * Frame countdown to the next timeLeft step.
     */
    public static int tick = 0;
    /**
     * Music player. It is created when a game starts with sound on, and closed and cleared on
     * hide, pause, sound off and the end curtain.
     */
    private static MidiPlayer midiPlayer;
    /**
     * Sound flag, read from setting 0, where "1" means on; the menu toggles and saves it.
     */
    private static boolean onOffSound = false;
    /**
     * Frames to wait before menu and message screens accept another key; run lowers it once per
     * frame after updatePlayer. The play states ignore it.
     */
    private static int keyDelay = 0;
    /**
     * Loads level maps by number; stop clears it.
     */
    private static StageLoader sl = null;

    // Highscore-Speicherung
    private HighScores hiScoreStore = new HighScores("buckehead1");

    // Optionen-Speicherung
    private static SettingsStore optionStore = new SettingsStore("buckehead2");
    /**
     * hiValues entries encode level * 10000 + percentage. drawHighScores splits them up again.
     */
    private int[] hiValues;
    /**
     * Names matching hiValues index for index, loaded once in the constructor.
     */
    private String[] hiNames;

    // Derzeit gedrueckte Tasten
    private static int keyStates = -1;

    // Zuletzt gedrueckte Taste
    private int keyPrevious = -1;

    // Zeiger auf den Eigentuemer
    private BucketHead peer = null;

    /**
     * Bitmap fonts in three sizes, kept static so that static helpers such as layoutMessage can
     * draw text.
     */
    private static MGGFont fontSmall = null;
    private static MGGFont fontMedium = null;
    private static MGGFont fontLarge = null;
    /**
     * Line heights of the fonts, used for menu rows, screen layout and message pages.
     */
    private static int fontLargeH;
    private static int fontMediumH;
    private static int fontSmallH;
    /**
     * Top of the menu block, about three large lines above the vertical centre.
     */
    private static int menuPosY;
    /**
     * Extra offset of the menu rows, a third of the small font's line height.
     */
    private static int menuItemSpacing;
    /**
     * Menu labels, parallel to menuItem; index 9 is rewritten to SOUND ON or SOUND OFF.
     */
    private static String[] menuText = { "PLAY", "SETTINGS", "HIGHSCORE", "ABOUT", "EXIT", "NEW", "CONTINUE",
            "REPLAY", "HELP", "SOUND ON", "YOURS", "WORLD" };
    /**
     * Menu codes. Top-level entries use 1 to 5, and entry n opens a submenu with codes 10n + 1 to
     * 10n + 8. PLAY (1) leads to NEW, CONTINUE, REPLAY and HELP (11 to 14), SETTINGS (2) to SOUND
     * (21), and HIGHSCORE (3) to YOURS and WORLD (31 and 32).
     */
    private static int[] menuItem = { 1, 2, 3, 4, 5, 11, 12, 13, 14, 21, 31, 32 };
    /**
     * 1 for the top menu and 10n inside submenu n; drawMenu shows the codes from menuLevel to
     * menuLevel + 8.
     */
    private int menuLevel = 1;
    /**
     * Number of entries drawMenu drew in the last frame, used as the lower bound for DOWN.
     */
    private int menuCount = 0;
    /**
     * Selected menu code minus 1, so 0 selects PLAY and 10 selects NEW.
     */
    private static int menuItemCurrent;
    /**
     * Keeps the run loop going; stop and the EXIT entry clear it.
     */
    private boolean running = false;
    /**
     * Screen size, read in the constructor and in run and updated by sizeChanged.
     */
    public static int width;
    private static int widthHalf;
    public static int height;
    /**
     * Images loaded when the canvas is built, before the constructor body runs. imgLogo is dropped
     * after use, and drawLogoScreen and drawIntro reload it on demand.
     */
    private final Image fontSmallImg = Image.createImage("/font_10.png");
    private final Image fontMediumImg = Image.createImage("/font_12.png");
    private final Image fontLargeImg = Image.createImage("/font_14.png");
    private Image imgLogo = Image.createImage("/logo.png");
    private final Image imgSplash = Image.createImage("/bh.png");
    // sprites
    private static AnimatedSprite playerSgfx = null;
    /**
     * itemParticSgfx draws the 8 x 8 fountain puffs and curtain drops; itemSgfx draws the 16 x 16
     * items, HUD icons and inline message symbols.
     */
    private static AnimatedSprite itemParticSgfx = null;
    private static AnimatedSprite itemSgfx = null;
    /**
     * Game-loop thread, created by start and cleared by stop.
     */
    private Thread thread = null;
    /**
     * Frame timing of run, in milliseconds.
     */
    private static long millisEnd;
    private static long millisDelta;
    private static long millisStart;
    // Netzwerkverbindung
    private ScoreSubmitter conn;
    /**
     * Index into info of the message being shown.
     */
    private static int messageFrame = 0;
    /**
     * Character offset in the message where the current page starts.
     */
    private static int messageStart = 0;
    /**
     * Offset where the next page starts, as returned by layoutMessage, or -1 on the last page;
     * DOWN pages only while it is positive.
     */
    private static int nextMessageStart = 0;
    /**
     * Stones picked up in this level.
     */
    public static int collected = 0;
    /**
     * Pixel widths of the HUD counter texts.
     */
    private static int timeTextW;
    private static int stoneTextW;
    /**
     * Frame counter of the end-of-game curtain; drawTransition resets it to 0 when the curtain is
     * finished.
     */
    private static int transitionFrame;
    /**
     * Current length of each 4-pixel curtain column.
     */
    private static int[] transitionColumns;
    /**
     * Tile map origin saved when the player opens the menu from play. CONTINUE restores it,
     * because drawMenu moves the origin to draw its own tiles.
     */
    private int savedOrigX;
    private int savedOrigY;
    /**
     * Saved progress as a number: the level digits, a 0, then the rating padded to three digits.
     * Level 3 with rating 87 gives "3" + "0" + "087" = 30087, which decodes as 30087 / 10000 = 3
     * and 30087 % 10000 = 87. 0 means no checkpoint and -1 a completed game.
     */
    private static int bonusCheckpoint;
    /**
     * Text margins. marginW centres a 160-pixel column, and marginH leaves more room on screens
     * taller than 160 pixels.
     */
    private static int marginW;
    private static int marginH;
    /**
     * Curtain colour 0, 1 or 2, chosen once per curtain.
     */
    private static int transitionColor;
    /**
     * Turns on the HUD counters and colour gauge; it is set when the order pickup is collected and
     * cleared at the end of a level.
     */
    private static boolean showInfoBar = false;
    /**
     * Number of collected boost pickups; each one lets addColor move every channel 64 more steps
     * towards the target colour.
     */
    public static int boostCounter = 0;
    /**
     * Off-screen buffers. The 20-pixel HUD strip is redrawn only when its content changes, and the
     * full-screen message buffer holds the laid-out page that states 4, 8, 15 and 16 copy to the
     * screen.
     */
    private static Graphics gHud;
    private static Image hudBuffer;
    private static Image messageBuffer;
    private static Graphics gMessage;
    /**
     * Sideways steering while airborne: 3 left, 4 right, 0 none. updatePlayer moves the player 2
     * pixels per frame in that direction unless a solid tile is in the way.
     */
    private static int walkDirection;

    /**
     * Builds the three fonts, the sprites and the buffers, loads level map 0, opens and closes
     * both stores once, reads the saved settings and fills the message texts. A failure opening a
     * store is rethrown as an Exception, so the canvas is not created.
     */
    public StoneFactoryCanvas(BucketHead peer) throws Exception {
        super(false);
        this.peer = peer;

        // One width per glyph, in the order of fontChar; 40 entries.
        int[] charWidthsLarge = {
            6, 6, 7, 8, 7, 7, 8, 8, 8, 8,
            9, 9, 8, 11, 8, 8, 10, 11, 5, 6,
            10, 7, 11, 9, 10, 9, 10, 10, 8, 9,
            10, 10, 14, 10, 9, 9, 6, 7, 8, 4
        };
        fontLarge = new MGGFont(fontLargeImg, fontChar, charWidthsLarge, fontSpacing);
        fontLargeH = fontLarge.getLineHeight();

        int[] charWidthsMedium = {
            5, 6, 6, 7, 6, 6, 6, 7, 7, 8,
            7, 8, 7, 10, 7, 7, 8, 9, 5, 5,
            9, 6, 11, 9, 9, 8, 9, 8, 7, 7,
            9, 8, 12, 9, 9, 8, 5, 6, 7, 4
        };
        fontMedium = new MGGFont(fontMediumImg, fontChar, charWidthsMedium, fontSpacing);
        fontMediumH = fontMedium.getLineHeight();

        // The small font has 48 glyphs: the 39 characters of fontChar up to '+', then key symbols
        // and punctuation, then '-'. The lowercase letters in prompts such as "cSTART", "lBACK"
        // and "dMORE" therefore draw key symbols.
        final int charWidthsSmall[] = {
            4, 5, 5, 6, 5, 5, 5, 6, 6, 6,
            6, 7, 6, 9, 6, 5, 7, 8, 4, 5,
            7, 5, 9, 8, 8, 7, 8, 7, 6, 6,
            8, 6, 10, 7, 6, 6, 4, 5, 6,
            12, 12, 12, 12, 13, 4, 4, 8, 4
        };

        // Kleine Schrift enthaelt zusaetzlich die Tastensymbole
        char[] charFont = {
            '1', '2', '3', '4', '5', '6', '7', '8', '9', '0',
            'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J',
            'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T',
            'U', 'V', 'W', 'X', 'Y', 'Z', '!', '?', '+',
            'r', 'd', 'l', 'u', 'c', '.', ',', '%', '-'
        };

        fontSmall = new MGGFont(fontSmallImg, charFont, charWidthsSmall, fontSpacing);
        fontSmallH = fontSmall.getLineHeight();
        // Menu rows are offset by a third of the small line height.
        menuItemSpacing = fontSmallH / 3;

        width = getWidth();
        height = getHeight();

        // Sprite sheets are cut into fixed frame sizes: 8 x 8 puffs, 16 x 16 items and 32 x 32
        // player frames.
        Image img = Image.createImage("/small.png");
        itemParticSgfx = new AnimatedSprite(img, 8, 8);
        itemParticSgfx.setFrame(0);
        img = Image.createImage("/stones.png");
        itemSgfx = new AnimatedSprite(img, 16, 16);
        img = Image.createImage("/eimer.png");
        playerSgfx = new AnimatedSprite(img, 32, 32);
        playerSgfx.setSequence(playerFrameIdle);
        // init creates both buffers again for the new screen size.
        messageBuffer = Image.createImage(width, height);
        hudBuffer = Image.createImage(width, 20);
        sl = new StageLoader(getWidth(), getHeight());
        // Loads map 0 here, before any game starts.
        sl.loadLevelMap(0);

        positionX = 0;
        positionY = 0;
        menuItemCurrent = 0;
        // The menu top sits half a screen down, three large lines up, plus 10 pixels for the logo;
        // init recomputes it and adds the 10 pixels only on screens taller than 128.
        menuPosY = height >> 1;
        menuPosY -= fontLargeH * 3;
        menuPosY += 10; // + for logo

        RecordStoreHolder holder;

        // Lade Highscores und entsprechende Namen
        holder = hiScoreStore;

        // Opens the highscore store once and closes it again if it opened; the scores are read
        // through hiScoreStore further down.
        try {
            holder.open();
            if (holder.getStore() != null) {
                holder.close();
            }
        } catch (Exception exception) {
            throw new Exception("Error loading Scores" + exception);
        }

        holder = optionStore;

        // Same open-and-close step for the settings store.
        try {
            holder.open();
            if (holder.getStore() != null) {
                holder.close();
            }
        } catch (Exception exception) {
            throw new Exception("Error loading Scores" + exception);
        }
        try {
            // Setting 3 holds the attempt counter; an unreadable value starts it at 0.
            attempt = Integer.parseInt(optionStore.getSettings()[3]);
        } catch (Exception e) {
            attempt = 0;
        }
        // Setting 1 holds the last highscore name.
        myHiName = new StringBuffer(optionStore.getSettings()[1]);
        try {
            // Setting 0 holds the sound flag. Only "1" switches sound on, and any error leaves it
            // off.
            String o = optionStore.getSettings()[0];
            if (o.equals("1")) {
                onOffSound = true;
            } else {
                onOffSound = false;
            }
        } catch (Exception e) {
            onOffSound = false;
        }

        try {
            // Setting 2 holds the checkpoint described at bonusCheckpoint; an unreadable value
            // means there is none.
            bonusCheckpoint = Integer.parseInt(optionStore.getSettings()[2]);
        } catch (Exception e) {
            bonusCheckpoint = 0;
        }
        // Loaded once here; drawHighScores and setNet read these arrays.
        hiValues = hiScoreStore.getScores();
        hiNames = hiScoreStore.getNames();

        // Lade Hilfetexte ins System
        info[0] = new StringBuffer(
                "l r;WALK AND GET OFF HOOKS; ;u;JUMP UP AND GET ONTO HOOKS; ;d;PAUSE GAME%PICKUPS; ;#0 SHOW ORDER; ;#2 TIMEBONUS; ;#1 FIX COLORS%OTHERS; ;#3 MOUSE;GIVES A COLOR FOUNTAIN IF TOUCHED!; ;#4 BUCKET;THEY TUMBLE OVER EASILY!; ;#5 PACMAN;EATS YOUR BUCKET EMPTY; ;#6 WORM;NO ONE WANTS TO TOUCH WORMS!");
        // Message indexes: 0 is the help, 1 the welcome, 2 to 28 the rating comments, 29 to 31 the
        // dismissals, 32 the final message, 33 the fall, 34 the timeout, and 35 to 37 the verdicts
        // after the first level. Comments 2 to 28 come in groups of three, chosen by the bands of
        // the current total and of previousBonus.
        info[1] = new StringBuffer(
                "#0 WELCOME TO THE LAST LICENSED TETRIS STONE FACTORY. PICK UP THE #0  TO SEE THE NEXT ORDER. YOU HAVE TO COLLECT THE #7 #8 #9  AND MIX THE CORRECT COLORS.;WHEN YOUR BUCKET IS FULL, YOU HAVE TO FIND THE EXIT, BUT BE CAREFUL WITH THE TIME!");
        info[2] = new StringBuffer(
                "#0 CLOSE TO PERFECT! I AM A HARD MAN TO PLEASE. BUT YOU DID IT. THAT WAS A REAL EYE CANDY.");
        info[3] = new StringBuffer(
                "#0 EXCELLENT! YOU ARE A BUSY BEE AND FAST AS LIGHTNING. WELL DONE IN YOUR COLLECTING!");
        info[4] = new StringBuffer(
                "#0 TERRIFIC! WHAT MORE COULD ONE WANT! YOU MADE IT USING EVERY TRICK IN THE BOOK!");
        info[5] = new StringBuffer(
                "#1 NOT AS GOOD AS LAST TIME! BUT I STILL BELIEVE IN YOU, THERE IS STILL ROOM FOR IMPROVEMENT.");
        info[6] = new StringBuffer(
                "#1 YOU SHOW A DOWNWARD TREND. THAT IS NOT GOOD. BUT I AM SURE I WILL BE HAPPY AGAIN NEXT TIME!");
        info[7] = new StringBuffer(
                "#1 ARE YOU FEELING ALRIGHT? I HAD HIGHER EXPECTATIONS AFTER YOUR GREAT SHIPMENT LAST TIME. YOU HAVE TO IMPROVE THAT!");
        info[8] = new StringBuffer(
                "#2 DO NOT MAKE SUCH A FUSS! THAT IS A PRETTY KETTLE OF FISH! YOU ARE A POOR INVESTMENT.");
        info[9] = new StringBuffer(
                "#2 REAL BAD JOB! YOU ARE WASTING MY TIME. I AM AFRAID IT IS HOPELESS");
        info[10] = new StringBuffer(
                "#2 RUBBISH! HOW CAN YOU DO SO BAD. TODAY IS NOT YOUR DAY! YOU HAVE TO GO BACK TO THE BASICS. THINGS CAN ONLY GET BETTER.");
        info[11] = new StringBuffer(
                "#0 OUTSTANDING! THERE IS A WORLD OF DIFFERENCE BETWEEN THIS AND YOUR LAST DELIVERY! GET A LOAD OF THAT.");
        info[12] = new StringBuffer(
                "#0 BRILLIANT! THAT WAS NOT EXPECTED. YOU ARE A GOOD BET FOR THE NEXT PROMOTION.");
        info[13] = new StringBuffer(
                "#0 GREAT! THAT WAS AN ABOVE-PAR PERFORMANCE! NOW YOU ARE BACK ON THE SURE ROAD TO SUCCESS. GIVE ME MORE OF THAT!");
        info[14] = new StringBuffer(
                "#1 YOU PERFORMED WELL UNDER PRESSURE! NICELY DONE AND YOU FINISHED IT AT A GOOD PACE.");
        info[15] = new StringBuffer(
                "#1 DO NOT BE DOWN! NOBODY IS PERFECT. IT WAS A DECENT PIECE OF WORK.");
        info[16] = new StringBuffer(
                "#1 TRY AGAIN RATHER THAN GIVE UP HOPE! THAT WAS NOT TO BAD. GIVE IT YOUR BEST SHOT NEXT TIME.");
        info[17] = new StringBuffer(
                "#2 A CHAIN IS ONLY AS STRONG AS ITS WEAKEST LINK. THAT IS THE LAST THING I NEEDED! BETTER LUCK NEXT TIME.");
        info[18] = new StringBuffer(
                "#2 A DEAD BEE MAKES NO HONEY! THAT DELIVERY WAS A COMPLETE MIX-UP. WHAT A NASTY EXPERIENCE.");
        info[19] = new StringBuffer(
                "#2 FOR THE DOZENTH TIME, YOU HAVE TO MATCH THE COLORS! YOU NEED YOUR HEAD EXAMINED. WHAT A BUMMER OF A DAY.");
        info[20] = new StringBuffer(
                "#0 MARVELLOUS! EVERYTHING YOU TOUCH TURNS TO GOLD! ! THAT WAS A TOP PERFORMANCE, A BRILLIANT ACHIEVEMENT.");
        info[21] = new StringBuffer(
                "#0 A GOOD DAYS WAGES FOR A GOOD DAYS WORK. THIS IS THE SURE WAY TO SUCCESS! I AM VERY PROUD.");
        info[22] = new StringBuffer(
                "#0 GREAT SCOTT! THAT WAS A ROARING SUCCESS! THIS DELIVERY HAS THE TOUCH OF A MASTER. BUT DO NOT LET IT GO TO YOUR HEAD.");
        info[23] = new StringBuffer(
                "#1 A JOURNEY OF A THOUSAND MILES BEGINS WITH A SINGLE STEP. YOU WILL NEVER SET THE WORLD ON FIRE, BUT THERE IS STILL ROOM FOR IMPROVEMENT.");
        info[24] = new StringBuffer(
                "#1 THIS IS A GREAT LEAP FORWARD! YOU ARE A MAN TO BE RECKONED WITH. YOU JUST MADE MY DAY!");
        info[25] = new StringBuffer(
                "#1 THERE IS FAINT HOPE! WE ARE ALL LIABLE TO MAKE MISTAKES, BUT YOU HAVE LEARNED FROM YOUR MISTAKES. BULLY FOR YOU!");
        info[26] = new StringBuffer(
                "#2 WHAT A MESS! YOUR LEFT HAND DOES NOT KNOW WHAT THE RIGHT HAND IS DOING! NEXT TIME THIS HAS TO BE BETTER. GET ON WITH IT!");
        info[27] = new StringBuffer(
                "#2 FOR CHARITYS SAKE! A BLIND MAN SHOULD NOT JUDGE COLORS. YOU WILL BE THE DEATH OF ME!");
        info[28] = new StringBuffer(
                "#2 YOU DRIVE ME CRAZY! YOU WILL NOT GET AWAY WITH THIS. YOU ARE AS BLIND AS A MOLE. YOU CAN PUT THAT WHERE THE SUN DOES NOT SHINE! DO YOU FOLLOW ME?");
        // Messages 29 to 31 go with gameOver; they follow a delivery total or a previousBonus
        // below 70.
        info[29] = new StringBuffer(
                "#3 WHAT BUSINESS HAVE YOU TO BE HERE? GO JUMP IN THE LAKE!");
        info[30] = new StringBuffer(
                "#3 ENOUGH IS ENOUGH! YOU ARE FIRED!");
        info[31] = new StringBuffer(
                "#3 YOUR NUMBER IS UP! GO TO GRASS AND EAT HAY!");
        info[32] = new StringBuffer(
                "#0 THAT WAS AN AMAZING START HERE IN MY FACTORY! YOU HAVE DONE A REAL GOOD JOB. I AM IMPRESSED. NOW, IT IS TIME TO HAVE A BREAK. I WILL SEE YOU TOMORROW FOR ANOTHER SUCCESSFUL DAY. GOOD NIGHT, MR. BUCKETHEAD...");
        // Shown when a free fall lasts too long. Its "#5" header makes layoutMessage draw the OUCH
        // caption instead of THE BOSS.
        info[33] = new StringBuffer(
                "#5 THAT WAS A BIT TO HIGH TO JUMP DOWN. AFTER CURING YOUR BROKEN LEG, YOU CAN TRY IT AGAIN. GET WELL SOON!!");
        info[34] = new StringBuffer(
                "#3 YOU ARE TO SLOW! OUR CUSTOMER CANCELED THE ORDER. START AGAIN, THIS TIME FASTER, PLEASE!!");
        // Messages 35 to 37 replace the grouped comments after the first delivery, for totals of
        // at least 95, 85 and 70.
        info[35] = new StringBuffer(
                "#0 BRILLIANT! WHAT A GREAT FIRST DELIVERY! THAT WAS NOT EXPECTED.");
        info[36] = new StringBuffer(
                "#1 DO NOT BE DOWN! IT WAS A DECENT PIECE OF WORK FOR THE FIRST TRY.");
        info[37] = new StringBuffer(
                "#2 NOBODY IS PERFECT! THE SECOND TIME THIS HAS TO BE BETTER.");
    }

    // Setzt die Scroll-Position zurueck (Parameter werden nicht ausgewertet)
    public static final void setScrollPos(int ox, int oy) {
        TileMap.setOrigin(0, 0);
    }

    /**
     * Moves the tile map origin and keeps it at or below 0, so the view never passes the map's top
     * or left edge; updatePlayer limits scrolling at the other edges before calling this.
     */
    private static void scroll(int dx, int dy) {
        if ((TileMap.origX += dx) > 0) {
            TileMap.origX = 0;
        }
        if ((TileMap.origY += dy) > 0) {
            TileMap.origY = 0;
        }
    }

    /**
     * Stores the game action of a key press so that run can add it to the polled key state in the
     * next frame; without it, a press and release between two polls would be lost. A failing
     * getGameAction leaves keyPrevious at -1.
     */
    protected final void keyPressed(int key) {
        keyPrevious = -1;
        try {
            keyPrevious = getGameAction(key);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Takes the new size and lays the screen out again through init, which also returns to the
     * logo screen.
     */
    public final void sizeChanged(int w, int h) {
        width = w;
        height = h;
        init();
    }

    // Nach Groessenaenderung des Bildschirms
    public final void init() {
        // Brings the SOUND label in line with the saved flag.
        if (onOffSound) {
            menuText[9] = "SOUND ON";
        } else {
            menuText[9] = "SOUND OFF";
        }
        try {
            // Buffers and positions depend on the screen size, so all of them are recomputed here.
            g = getGraphics();
            widthHalf = width >> 1;
            messageBuffer = Image.createImage(width, height);
            hudBuffer = Image.createImage(width, 20);
            menuPosY = (height >> 1) - fontLargeH * 3;
            if (height > 128) {
                menuPosY += 10;
            }
            // (width - 160) / 2 centres a 160-pixel text column. A width of 240 gives 40, while
            // 128 gives -16 and falls back to 10.
            if ((marginW = width - 160 >> 1) < 0) {
                marginW = 10;
            }
            if (height > 160) {
                marginH = 30;
            } else {
                marginH = 10;
            }
            if (marginH < 0) {
                marginH = 10;
            }
            // Measures "100" so that timeTextX leaves room for a three-digit time and the counter
            // stays right-aligned as it counts down.
            infoTimeText = "100";
            timeTextW = fontMedium.stringWidth(infoTimeText);
            timeTextX = width - timeTextW;
            // The stone counter starts 10 pixels left of the centre; drawHUD puts its icon 18
            // pixels further left.
            stoneTextX = (width >> 1) - 10;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // State 17 shows the logo once in run and then moves to the menu. For that state,
        // updatePlayer only applies the scroll limits and places the sprite.
        worldStateStore = 17;
        updatePlayer();
        playerSgfx.setPosition(playerX, playerY);
    }

    // Bewegung des Spielers und Scrolling je nach Spielstatus
    private static final void updatePlayer() {
        // Advances the player by one frame in the play states: 1 on the ground, 2 in the air and 3
        // on a hook. After the switch, every state runs the same scrolling and places the sprite
        // on the screen.
        switch (worldStateStore) {
        // Walking: tileY and tileY + 1 are the two body rows of the 32-pixel sprite, and tileY + 2
        // is the ground below it.
        case 1:
            if (direction == 3) {
                // Gehe nach links
                charToTile(-4, 0);
                // Steps 4 pixels left only when both body tiles in the probed column are passable,
                // that is 0 or above 15.
                if ((solidMap.getTile(tileX, tileY + 1) > 15 || solidMap.getTile(tileX, tileY + 1) == 0)
                        && (solidMap.getTile(tileX, tileY) > 15 || solidMap.getTile(tileX, tileY) == 0)) {
                    playerX -= 4;
                }
                // Starts a diagonal drop when the ground under the left column is empty and the
                // sprite is at least 10 pixels into its tile. (mapX & 0xf) is the position inside
                // a 16-pixel tile, so map x 37 gives 5 and no drop yet. jumpFrame 11 makes the
                // fall that follows run at 4 pixels per frame.
                if (solidMap.getTile(tileX, tileY + 2) == 0 && (playerX - positionX - TileMap.origX & 0xf) >= 10) {
                    facing = direction;
                    direction = 3;
                    worldStateStore = 2;
                    jumpFrame = 11;
                    playerSgfx.setSequence(playerFrameDrop);
                    playerSgfx.setFrame(1);
                    break;
                }
            } else if (direction == 4) {
                // Gehe nach rechts
                charToTile(4, 0);
                // Same test to the right, probing the column at tileX + 1.
                if ((solidMap.getTile(tileX + 1, tileY + 1) > 15 || solidMap.getTile(tileX + 1, tileY + 1) == 0)
                        && (solidMap.getTile(tileX + 1, tileY) > 15 || solidMap.getTile(tileX + 1, tileY) == 0)) {
                    playerX += 4;
                }
                // The drop to the right uses the sprite's x minus 4 and a threshold of 12.
                if (solidMap.getTile(tileX + 1, tileY + 2) == 0
                        && (playerX - positionX - TileMap.origX - 4 & 0xf) >= 12) {
                    facing = direction;
                    direction = 4;
                    worldStateStore = 2;
                    jumpFrame = 11;
                    playerSgfx.setSequence(playerFrameDrop);
                    playerSgfx.setFrame(3);
                    break;
                }
            }
            // Standing over empty ground in both columns starts a straight fall; the walking
            // direction is kept in facing for the landing.
            charToTile();
            if (solidMap.getTile(tileX, tileY + 2) == 0 && solidMap.getTile(tileX + 1, tileY + 2) == 0) {
                facing = direction;
                direction = 2;
                worldStateStore = 2;
                jumpFrame = 11;
            }
            // Tile 45 in either column of the lower body row is the exit; anything else ends the
            // step here.
            if (solidMap.getTile(tileX, tileY + 1) != 45 && solidMap.getTile(tileX + 1, tileY + 1) != 45) {
                break;
            }
            // Ausgang erreicht: Lieferung bewerten
            worldStateStore = 7;
            // Scores the delivery. For example, 6 of 8 stones give resourceBonus 75, and timeLeft
            // 22 gives timeBonus 80.
            transitionFrame = 0;
            resourceBonus = 100 * collected / stoneCountTarget;
            // Time bands: more than 30 gives 110 and 25 to 30 gives 100; then 80, 60, 40 and 20
            // follow in steps of 5, and 5 or less gives 0.
            if (timeLeft > 30) {
                timeBonus = 110;
            } else if (timeLeft >= 25) {
                timeBonus = 100;
            } else if (timeLeft > 20) {
                timeBonus = 80;
            } else if (timeLeft > 15) {
                timeBonus = 60;
            } else if (timeLeft > 10) {
                timeBonus = 40;
            } else if (timeLeft > 5) {
                timeBonus = 20;
            } else {
                timeBonus = 0;
            }
            // Sum of the absolute channel differences between the bucket colour and the order
            // colour.
            int colorDiff = Math.abs(playerColorRed - bucketRed) + Math.abs(playerColorGreen - bucketGreen)
                    + Math.abs(playerColorBlue - bucketBlue);
            // The colour score falls in proportion to that difference: a target of (255, 0, 0) and
            // a bucket of (191, 0, 0) give 100 - 6400 / 255 = 75. Each unfilled slot then takes 20
            // more, so with bucketMax 2 and one slot filled the score drops to 55. It is not
            // allowed below 0.
            colorBonus = 100 - colorDiff * 100 / (bucketRed + bucketGreen + bucketBlue);
            if ((colorBonus = colorBonus - (bucketMax - filledSlots) * 20) < 0) {
                colorBonus = 0;
            }
            // Integer mean of the three parts; 75, 55 and 80 give 70.
            totalBonus = (resourceBonus + colorBonus + timeBonus) / 3;
            Random rnd = new Random();
            // Base index of the grouped comments. The bands below add 0, 3 or 6 for the current
            // total and 0, 9 or 18 for previousBonus, and then a random 0 to 2 picks one of three
            // texts. A total of 88 after a previous 72 gives 2 + 3 + 18 = 23, so message 23, 24 or
            // 25.
            int nxt = 2;
            // The first delivery chooses among messages 35 to 37; a total below 70 shows message
            // 26 and ends the game.
            if (level == 0) {
                int first;
                if (totalBonus >= 95) {
                    first = 35;
                } else if (totalBonus >= 85) {
                    first = 36;
                } else if (totalBonus >= 70) {
                    first = 37;
                } else {
                    first = 26;
                    gameOver = true;
                }
                messageFrame = first;
            } else {
                // A total below 70 selects the dismissal messages 29 to 31 and ends the game.
                if (totalBonus < 95) {
                    if (totalBonus >= 85) {
                        nxt += 3;
                    } else if (totalBonus >= 70) {
                        nxt += 6;
                    } else {
                        nxt = 29;
                        gameOver = true;
                    }
                }
                // previousBonus is graded only when the current total passed; a value below 70
                // also ends the game.
                if (!gameOver && previousBonus < 95) {
                    if (previousBonus >= 85) {
                        nxt += 9;
                    } else if (previousBonus >= 70) {
                        nxt += 18;
                    } else {
                        nxt = 29;
                        gameOver = true;
                    }
                }
                messageFrame = nxt + Math.abs(rnd.nextInt()) % 3;
            }
            // previousBonus keeps the rating from before this delivery, then rating becomes the
            // halved sum of rating and totalBonus; 90 and 70 give 80.
            previousBonus = rating;
            rating = rating + totalBonus >> 1;
            // Clears the page offset, the slot count and the HUD counters before the result
            // screens.
            messageStart = 0;
            filledSlots = 0;
            showInfoBar = false;
            try {
                String playerSaveGame;
                // On game over, the checkpoint keeps this level and the rating from before it, so
                // CONTINUE replays the failed level; otherwise it points at the next level with
                // the new rating. The format is described at bonusCheckpoint.
                if (gameOver) {
                    String prefix = level + "0";
                    if (previousBonus < 100) {
                        prefix = prefix + "0";
                    }
                    playerSaveGame = prefix + previousBonus;
                } else {
                    String prefix = (level + 1) + "0";
                    if (rating < 100) {
                        prefix = prefix + "0";
                    }
                    playerSaveGame = prefix + rating;
                }
                // Saved as setting 2, then read back as the number CONTINUE uses.
                optionStore.setSetting(2, playerSaveGame);
                bonusCheckpoint = Integer.parseInt(playerSaveGame);
                break;
            } catch (Exception e) {
                // If saving or parsing fails, there is no checkpoint.
                bonusCheckpoint = 0;
                break;
            }
        // In the air: diagonal drops, the jump and the straight fall advance here, then the
        // sideways steering from walkDirection is applied.
        case 2:
            // Diagonal drop: 4 pixels right and down per frame. Once jumpFrame reaches 12 it turns
            // into a straight fall, which the direction 2 block below handles in the same frame.
            if (direction == 4) {
                if (jumpFrame >= 12) {
                    direction = 2;
                    playerSgfx.setFrame(0);
                }
                jumpFrame++;
                playerX += 4;
                playerY += 4;
                walkDirection = 0;
            } else if (direction == 3) {
                if (jumpFrame >= 12) {
                    direction = 2;
                    playerSgfx.setFrame(2);
                }
                jumpFrame++;
                playerX -= 4;
                playerY += 4;
                walkDirection = 0;
            } else if (direction == 1) {
                if (++jumpFrame <= 2) {
                    playerSgfx.setFrame(0);
                } else {
                    playerSgfx.setFrame(1);
                    if (jumpFrame < 12) {
                        playerY -= playerFrameDropDist[jumpFrame];
                    } else {
                        direction = 2;
                    }
                }
            }
            // Falling: an empty tile under both columns means the fall goes on; otherwise the
            // player snaps onto the ground.
            if (direction == 2) {
                charToTile();
                if (solidMap.getTile(tileX, tileY + 2) == 0 && solidMap.getTile(tileX + 1, tileY + 2) == 0) {
                    // Below index 10 the fall speed follows playerFrameDropDist. If a probe 15
                    // pixels lower finds ground, the step is undone and the player lands.
                    if (jumpFrame < 10) {
                        jumpFrame++;
                        playerY += playerFrameDropDist[jumpFrame];
                        charToTile(0, 15);
                        if (solidMap.getTile(tileX, tileY + 2) != 0 || solidMap.getTile(tileX + 1, tileY + 2) != 0) {
                            playerY -= playerFrameDropDist[jumpFrame];
                            direction = 0;
                            worldStateStore = 1;
                            walkDirection = 0;
                            if (facing == 3) {
                                playerSgfx.setSequence(playerFrameCarry);
                            } else {
                                playerSgfx.setSequence(playerFrameIdle);
                            }
                        }
                    } else if (++jumpFrame > 35) {
                        // Zu tief gefallen
                        gameOver = true;
                        // A fall of more than 35 steps ends the game: the broken-leg message is
                        // laid out, and state 8 shows it. For a straight fall starting at
                        // jumpFrame 11, that is 24 frames of 4 pixels, about 96 pixels.
                        messageFrame = 33;
                        messageStart = 0;
                        filledSlots = 0;
                        fillHeight = 0;
                        showInfoBar = false;
                        worldStateStore = 8;
                        nextMessageStart = layoutMessage(messageFrame);
                    } else {
                        playerY += 4;
                    }
                } else {
                    // (mapY & 0xf) - 2 is how far the feet are past the resting height inside the
                    // tile. More than 6 keeps the fall going by 4 pixels; otherwise the player
                    // moves up by that amount and stands. Map y 35 gives 3 - 2 = 1, so the player
                    // rises to 34; after landing, map y & 0xf is 2.
                    int landing;
                    if ((landing = (playerY - positionY - TileMap.origY & 0xf) - 2) > 6) {
                        playerY += 4;
                    } else {
                        playerY -= landing;
                        direction = 0;
                        worldStateStore = 1;
                        walkDirection = 0;
                        if (facing == 3) {
                            playerSgfx.setSequence(playerFrameCarry);
                        } else {
                            playerSgfx.setSequence(playerFrameIdle);
                        }
                        playerSgfx.setFrame(0);
                    }
                }
            }
            // Air steering to the right: 2 pixels, unless a solid tile (1 to 15) is beside either
            // body row.
            if (walkDirection == 4) {
                playerSgfx.setSequence(playerFrameRight);
                playerSgfx.setFrame(1);
                charToTile(2, 0);
                if (solidMap.getTile(tileX + 1, tileY + 1) <= 15 && solidMap.getTile(tileX + 1, tileY + 1) != 0
                        || solidMap.getTile(tileX + 1, tileY) <= 15 && solidMap.getTile(tileX + 1, tileY) != 0) {
                    break;
                }
                playerX += 2;
                break;
            }
            // Same to the left.
            if (walkDirection == 3) {
                playerSgfx.setSequence(playerFrameLeft);
                playerSgfx.setFrame(1);
                charToTile(-2, 0);
                if (solidMap.getTile(tileX, tileY + 1) <= 15 && solidMap.getTile(tileX, tileY + 1) != 0
                        || solidMap.getTile(tileX, tileY) <= 15 && solidMap.getTile(tileX, tileY) != 0) {
                    break;
                }
                playerX -= 2;
            }
            break;
        // Hanging: each frame the player follows the hook with the same path formulas drawItems
        // uses, shifted so the sprite hangs below and beside the hook.
        case 3:
            {
                // Spieler haengt an einem Haken
                int hook = hookIndex;
                playerSgfx.nextFrame();
                // Hook map y plus the scroll terms gives the player's scrolled y; 8 pixels lower
                // puts the sprite under the hook.
                playerY = movers[hook + 1] + TileMap.origY + positionY + 8;
                playerX = movers[hook] + TileMap.origX + movers[hook + 5] + positionX;
                // Diagonal and vertical hooks also shift y by the offset, matching their drawn
                // position; type 7 keeps x fixed.
                if (movers[hook + 6] == 5) {
                    playerY += movers[hook + 5];
                } else if (movers[hook + 6] == 6) {
                    playerY -= movers[hook + 5];
                } else if (movers[hook + 6] == 7) {
                    playerY -= movers[hook + 5];
                    playerX = movers[hook] + TileMap.origX + positionX;
                }
                // The sprite is placed differently depending on the hook's direction: 6 pixels
                // left while the hook moves forward and 14 pixels left otherwise, with small extra
                // corrections per path type.
                if (movers[hook + 3] > 0) {
                    playerX -= 6;
                    if (movers[hook + 6] == 5) {
                        playerY += 4;
                    } else if (movers[hook + 6] == 6) {
                        playerY -= 4;
                    } else if (movers[hook + 6] == 7) {
                        playerY -= 4;
                        playerX -= 4;
                    }
                    break;
                }
                playerX -= 14;
                if (movers[hook + 6] == 5) {
                    playerY -= 6;
                } else if (movers[hook + 6] == 6) {
                    playerY += 6;
                } else if (movers[hook + 6] == 7) {
                    playerY += 6;
                    playerX += 4;
                }
                break;
            }
        default:
            break;
        }
        // Scrolls vertically to keep the player at least 38 pixels below the top and less than 70
        // pixels above the bottom; on a 160-pixel screen, scrolling down starts at screen y 90.
        // The second test stops at the map's lower edge.
        int screenY;
        if ((screenY = playerY - positionY) <= 38 && TileMap.origY < 0) {
            scrollDelta = 38 - screenY;
            positionY -= scrollDelta;
            scroll(0, scrollDelta);
        } else if (screenY >= height - 70 && -TileMap.origY < TileMap.mapHeight - height) {
            scrollDelta = -(height - 70 - screenY);
            positionY += scrollDelta;
            scroll(0, -scrollDelta);
        }
        // Same rule for x, with the map's right edge as the limit.
        int screenX;
        if ((screenX = playerX - positionX) <= 38 && TileMap.origX < 0) {
            scrollDelta = 38 - screenX;
            positionX -= scrollDelta;
            scroll(scrollDelta, 0);
        } else if (screenX >= width - 70 && -TileMap.origX < TileMap.mapWidth - width) {
            scrollDelta = -(width - 70 - screenX);
            positionX += scrollDelta;
            scroll(-scrollDelta, 0);
        }
        // The sprite's screen position is the scrolled position minus the scroll total.
        playerSgfx.setPosition(playerX - positionX, playerY - positionY);
    }

    // Berechnet das Tile unter dem Charakter
    private static void charToTile() {
        // Finds the column 8 pixels into the sprite and its top row, in 16-pixel tiles; map
        // position (40, 50) gives tile (3, 3).
        tileX = playerX + 8 - positionX - TileMap.origX >> 4;
        tileY = playerY - positionY - TileMap.origY >> 4;
    }

    // Berechnet das Tile um einen gewissen Offset
    // unter dem Charakter
    private static void charToTile(int ox, int oy) {
        // Same with a probe offset, such as (-4, 0) for the next step left or (0, 15) for a point
        // almost one tile lower.
        tileX = playerX + 8 - positionX - TileMap.origX + ox >> 4;
        tileY = playerY - positionY - TileMap.origY + oy >> 4;
    }

    // Spiele eine MIDI aus der MIDI-Engine
    private static void play(String resourceName, byte audioLoopCount, byte audioVolume) {
        // Plays only with sound on. It spins until the player reports ready, then starts it with
        // -1. Any exception is dropped, so a failed load leaves the game silent, and the caller
        // must create midiPlayer first.
        if (onOffSound) {
            try {
                midiPlayer.load(resourceName, (byte) 0);
                while (!midiPlayer.isReady()) {
                }
                midiPlayer.play(-1);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    // Thread-Methode
    public final void start() {
        // The thread is created only while the field is empty; stop clears the field, so a later
        // start creates a new thread.
        running = true;
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    // Thread-Methode
    public final void stop() {
        // The loop ends at its next check; the thread reference and the stage loader are cleared.
        sl = null;
        running = false;
        thread = null;
    }

    protected final void hideNotify() {
        // When the canvas is hidden, the music is closed and play goes to the pause screen,
        // remembering the current state for BACK. Nothing happens if the pause screen is already
        // up or the player sprite does not exist yet.
        if (midiPlayer != null) {
            midiPlayer.close();
            midiPlayer = null;
        }
        if (playerSgfx != null && worldStateStore != 13) {
            saveGamestate = worldStateStore;
            messagePause = "PAUSE";
            worldStateStore = 13;
            playerSgfx.setFrame(0);
        }
    }

    /**
     * Nothing resumes here; the player leaves the pause screen with LEFT or FIRE.
     */
    protected final void showNotify() {
    }

    public final void run() {
        // Game loop: each pass is one frame, and while the canvas is not shown the loop only
        // waits.
        g = getGraphics();
        width = getWidth();
        height = getHeight();
        while (running) {
            if (isShown()) {
                millisStart = System.currentTimeMillis();
                // getKeyStates reports held keys; the press remembered by keyPressed is ORed in
                // and then cleared.
                keyStates = getKeyStates();
                switch (keyPrevious) {
                case UP:
                    keyStates |= UP_PRESSED;
                    break;
                case LEFT:
                    keyStates |= LEFT_PRESSED;
                    break;
                case RIGHT:
                    keyStates |= RIGHT_PRESSED;
                    break;
                case DOWN:
                    keyStates |= DOWN_PRESSED;
                    break;
                case FIRE:
                    keyStates |= FIRE_PRESSED;
                    break;
                default:
                    break;
                }
                keyPrevious = -1;

                // Menu and message states handle single presses behind the keyDelay cooldown. The
                // play states 1 to 3 read held keys every frame.
                if (worldStateStore != 1 && worldStateStore != 3 && worldStateStore != 2) {
                    // Order screen: FIRE returns to the state drawBonis saved when the order was
                    // picked up.
                    if (worldStateStore == 6) {
                        if (keyDelay == 0 && (keyStates & FIRE_PRESSED) != 0) {
                            keyDelay = 5;
                            worldStateStore = saveGamestate;
                        }
                    } else if (worldStateStore == 7) {
                        // DELIVER screen: FIRE leads to the final message after level 9 if the
                        // delivery passed, and otherwise to the boss comment chosen in
                        // updatePlayer.
                        if (keyDelay == 0 && (keyStates & FIRE_PRESSED) != 0) {
                            keyDelay = 5;
                            if (level >= 9 && !gameOver) {
                                messageFrame = 32;
                                messageStart = 0;
                                worldStateStore = 16;
                                nextMessageStart = layoutMessage(messageFrame);
                                // -1 makes CONTINUE do nothing, because it resumes only from a
                                // positive checkpoint.
                                bonusCheckpoint = -1;
                                gameOver = true;
                            } else {
                                nextMessageStart = layoutMessage(messageFrame);
                                worldStateStore = 8;
                            }
                        }
                    } else if (worldStateStore == 8) {
                        // Message screen: FIRE starts the next level unless the game is over; in
                        // that case the end curtain (state 15) runs over the message.
                        if (keyDelay == 0 && (keyStates & FIRE_PRESSED) != 0) {
                            keyDelay = 5;
                            // Clears the symbol sequence that layoutMessage put on itemSgfx.
                            itemSgfx.setSequence(null);
                            if (!gameOver) {
                                worldStateStore = 1;
                                direction = 4;
                                playerSgfx.setSequence(playerFrameIdle);
                                playerSgfx.setFrame(0);
                                // NEW set level to -1, so the first FIRE loads map 0.
                                level++;
                                sl.loadLevelMap(level);
                                positionX = 0;
                                positionY = 0;
                            } else {
                                nextMessageStart = layoutMessage(messageFrame);
                                worldStateStore = 15;
                            }
                        }
                        // DOWN shows the next page while there is one.
                        if (keyDelay == 0 && (keyStates & DOWN_PRESSED) != 0) {
                            keyDelay = 5;
                            if (nextMessageStart > 0) {
                                messageStart = nextMessageStart;
                                nextMessageStart = layoutMessage(messageFrame);
                            }
                        }
                    } else if (worldStateStore == 4) {
                        // Help screen: FIRE returns to the menu, and DOWN pages.
                        if (keyDelay == 0 && (keyStates & FIRE_PRESSED) != 0) {
                            keyDelay = 5;
                            worldStateStore = 5;
                        }
                        if (keyDelay == 0 && (keyStates & DOWN_PRESSED) != 0) {
                            keyDelay = 5;
                            if (nextMessageStart > 0) {
                                messageStart = nextMessageStart;
                                nextMessageStart = layoutMessage(messageFrame);
                            }
                        }
                    } else if (worldStateStore == 16) {
                        // Final message after the last level: FIRE starts the end curtain.
                        if (keyDelay == 0 && (keyStates & FIRE_PRESSED) != 0) {
                            keyDelay = 5;
                            nextMessageStart = layoutMessage(messageFrame);
                            worldStateStore = 15;
                        }
                        if (keyDelay == 0 && (keyStates & DOWN_PRESSED) != 0) {
                            keyDelay = 5;
                            if (nextMessageStart > 0) {
                                messageStart = nextMessageStart;
                                nextMessageStart = layoutMessage(messageFrame);
                            }
                        }
                    } else if (keyDelay == 0 && worldStateStore == 10) {
                        // Submit question: LEFT declines and RIGHT uploads, and both save the name
                        // first. setNet leaves the pause screen up with its result, and BACK from
                        // there goes to the menu.
                        if ((keyStates & LEFT_PRESSED) != 0) {
                            try {
                                optionStore.setSetting(1, myHiName.toString());
                            } catch (Exception e) {
                            }
                            keyDelay = 5;
                            worldStateStore = 5;
                        }
                        if ((keyStates & RIGHT_PRESSED) != 0) {
                            try {
                                optionStore.setSetting(1, myHiName.toString());
                            } catch (Exception e) {
                            }
                            keyDelay = 5;
                            setNet();
                            saveGamestate = 5;
                        }
                    } else if (keyDelay == 0 && worldStateStore == 9) {
                        handleNameInput();
                    } else if (keyDelay == 0
                            && (worldStateStore == 12 || worldStateStore == 11 || worldStateStore == 14)) {
                        // The about and score screens return to the menu with LEFT or FIRE; the
                        // logo image is dropped to free memory.
                        if ((keyStates & LEFT_PRESSED) != 0 || (keyStates & FIRE_PRESSED) != 0) {
                            imgLogo = null;
                            worldStateStore = 5;
                            keyDelay = 5;
                        }
                    } else if (keyDelay == 0 && worldStateStore == 13) {
                        // Pause screen: BACK resumes the saved state.
                        if ((keyStates & LEFT_PRESSED) != 0 || (keyStates & FIRE_PRESSED) != 0) {
                            keyDelay = 5;
                            if (saveGamestate > 0) {
                                worldStateStore = saveGamestate;
                            } else {
                                worldStateStore = 5;
                            }
                            saveGamestate = 5;
                        }
                    } else if (keyDelay == 0 && worldStateStore == 5) {
                        handleMenuInput();
                    }
                } else if (worldStateStore == 1) {
                    // Walking: pressing a direction the player is not facing turns the player
                    // around and switches the sequence; otherwise the walk animation advances.
                    if ((keyStates & LEFT_PRESSED) != 0) {
                        if (direction != 3 && facing != 3) {
                            facing = 3;
                            direction = 3;
                            worldStateStore = 1;
                            playerSgfx.setSequence(playerFrameCarry);
                        } else {
                            playerSgfx.nextFrame();
                            direction = 3;
                            worldStateStore = 1;
                        }
                    } else if ((keyStates & RIGHT_PRESSED) != 0) {
                        if (direction != 4 && facing != 4) {
                            facing = 4;
                            direction = 4;
                            worldStateStore = 1;
                            playerSgfx.setSequence(playerFrameIdle);
                        } else {
                            playerSgfx.nextFrame();
                            direction = 4;
                            worldStateStore = 1;
                        }
                    } else if ((keyStates & DOWN_PRESSED) != 0) {
                        // Pause: ins Menue wechseln
                        saveGamestate = worldStateStore;
                        // DOWN opens the PLAY submenu with CONTINUE (code 12) selected, saves the
                        // map origin that drawMenu will overwrite, and stops the music.
                        menuItemCurrent = 11;
                        menuLevel = 10;
                        worldStateStore = 5;
                        keyDelay = 5;
                        savedOrigX = TileMap.origX;
                        savedOrigY = TileMap.origY;
                        if (midiPlayer != null) {
                            midiPlayer.close();
                            midiPlayer = null;
                        }
                    } else {
                        // No key: the player stands still.
                        direction = 0;
                    }
                    // UP starts a jump even in the same frame as a direction key; the sequence
                    // follows facing.
                    if ((keyStates & UP_PRESSED) != 0) {
                        direction = 1;
                        worldStateStore = 2;
                        jumpFrame = 0;
                        if (facing == 3) {
                            playerSgfx.setSequence(playerFrameLeft);
                        } else {
                            playerSgfx.setSequence(playerFrameRight);
                        }
                    }
                } else {
                    if (worldStateStore == 3) {
                        // On a hook, LEFT or RIGHT lets go and starts a straight fall (jumpFrame
                        // 11) facing that way. A hook with a parked direction stores its moving
                        // direction in [7] and stops, and drawItems restarts it when it is grabbed
                        // again.
                        if ((keyStates & RIGHT_PRESSED) != 0) {
                            facing = 4;
                            direction = 2;
                            worldStateStore = 2;
                            jumpFrame = 11;
                            if (movers[hookIndex + 7] != 0) {
                                movers[hookIndex + 7] = movers[hookIndex + 3];
                                movers[hookIndex + 3] = 0;
                            }
                            hookIndex = -1;
                        } else if ((keyStates & LEFT_PRESSED) != 0) {
                            facing = 3;
                            direction = 2;
                            worldStateStore = 2;
                            jumpFrame = 11;
                            if (movers[hookIndex + 7] != 0) {
                                movers[hookIndex + 7] = movers[hookIndex + 3];
                                movers[hookIndex + 3] = 0;
                            }
                            hookIndex = -1;
                        } else if ((keyStates & DOWN_PRESSED) != 0) {
                            saveGamestate = worldStateStore;
                            menuItemCurrent = 11;
                            menuLevel = 10;
                            worldStateStore = 5;
                            keyDelay = 5;
                            savedOrigX = TileMap.origX;
                            savedOrigY = TileMap.origY;
                            if (midiPlayer != null) {
                                midiPlayer.close();
                                midiPlayer = null;
                            }
                        }
                    }
                    // Steuerung in der Luft
                    if ((keyStates & RIGHT_PRESSED) != 0) {
                        // Air steering; updatePlayer reads walkDirection in state 2.
                        walkDirection = 4;
                    } else if ((keyStates & LEFT_PRESSED) != 0) {
                        walkDirection = 3;
                    } else {
                        walkDirection = 0;
                    }
                }

                // Movement runs after input, so a state change from a key already shows in this
                // frame's drawing.
                updatePlayer();
                if (keyDelay > 0) {
                    keyDelay--;
                }

                switch (worldStateStore) {
                case 1:
                case 2:
                case 3:
                    {
                        // One unit of time passes every 12 frames; at about 70 ms per frame, that
                        // is about 0.84 seconds.
                        if (--tick <= 0) {
                            tick = 12;
                            // Running out of time ends the game with the timeout message.
                            if (--timeLeft < 0) {
                                // Zeit abgelaufen
                                timeLeft = 0;
                                gameOver = true;
                                messageFrame = 34;
                                messageStart = 0;
                                filledSlots = 0;
                                fillHeight = 0;
                                showInfoBar = false;
                                worldStateStore = 8;
                                nextMessageStart = layoutMessage(messageFrame);
                            }
                            infoTimeText = "" + timeLeft;
                            timeTextW = fontMedium.stringWidth(infoTimeText);
                        }
                        // Play screen drawing order: background, solid tiles, moving objects
                        // (which also apply pickups), bucket colour, player, fountains, bonus
                        // items, foreground, and the HUD strip with the live time. The fill starts
                        // at y 20 because the HUD covers the top.
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 20, width, height);
                        backgroundMap.draw(g);
                        solidMap.draw(g);
                        drawItems();
                        g.setColor(0, 0, 0);
                        // The bucket is cleared to black, then filled from the bottom up to
                        // fillHeight px in the mixed colour.
                        int bucketX = playerX - positionX + 11;
                        int bucketY = playerY - positionY + 12;
                        // With fillHeight 3, the colour starts 4 pixels into the cleared box and
                        // is 7 pixels tall.
                        g.fillRect(bucketX, bucketY, 10, 10);
                        if (fillHeight > 0) {
                            g.setColor(playerColorRed, playerColorGreen, playerColorBlue);
                            g.fillRect(bucketX, bucketY + 7 - fillHeight, 12, fillHeight + 4);
                        }
                        playerSgfx.draw(g);
                        drawParticles();
                        drawBonis();
                        foregroundMap.draw(g);
                        g.drawImage(hudBuffer, 0, 0, 0);
                        // The time is drawn fresh each frame; the HUD buffer holds only the static
                        // parts and the stone counter.
                        fontMedium.draw(g, infoTimeText, timeTextX, 2, timeTextW, fontMediumH, 8);
                        break;
                    }
                case 4:
                    // Help page, pre-rendered by layoutMessage.
                    g.drawImage(messageBuffer, 0, 0, 0);
                    break;
                case 5:
                    clearScreen();
                    drawMenu();
                    break;
                // New order screen: the stone target and a swatch of the target colour.
                case 6:
                    {
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 0, width, height);
                        // The labels share the x of the centred "STONES  " width, so they line up.
                        int textX = width - fontMedium.stringWidth("STONES  ") >> 1;
                        String title = "NEW ORDER";
                        fontLarge.draw(g, title, width - fontLarge.stringWidth(title) >> 1, marginH,
                                fontLarge.stringWidth(title), fontLargeH, 8);
                        String stones = "STONES " + stoneCountTarget;
                        fontMedium.draw(g, stones, textX, marginH + 50, fontMedium.stringWidth(stones), fontMediumH, 8);
                        String color = "COLOR";
                        fontMedium.draw(g, color, textX, marginH + 30, fontMedium.stringWidth(color), fontMediumH, 8);
                        g.setColor(bucketRed, bucketGreen, bucketBlue);
                        g.fillRect(textX + fontMedium.stringWidth(color) + 20, marginH + 32, 10, 10);
                        // On screens 128 pixels high or less, the key prompt is left out here and
                        // on the other screens.
                        if (height > 128) {
                            textW = fontSmall.stringWidth("cSTART");
                            fontSmall.draw(g, "cSTART", width - textW >> 1, height - 20, textW, fontSmallH, 8);
                        }
                        break;
                    }
                case 7:
                    {
                        // Delivery result: for colour, stones and time, the value on the left and
                        // the percentage 55 pixels further right, then the total and the new
                        // rating.
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 0, width, height);
                        String title = "DELIVER";
                        fontLarge.draw(g, title, width - fontLarge.stringWidth(title) >> 1, 0,
                                fontLarge.stringWidth(title), fontLargeH, 8);
                        int layoutOfs = marginH + fontLargeH;
                        String label = "COLOR";
                        int labelW = fontMedium.stringWidth(label);
                        int x = marginW;
                        int valueOfs = marginW + 55;
                        fontMedium.draw(g, label, x, layoutOfs, labelW, fontMediumH, 8);
                        g.setColor(playerColorRed, playerColorGreen, playerColorBlue);
                        // Bucket colour bar, fillHeight * 2 pixels tall and bottom-aligned in a
                        // 12-pixel box, beside the target colour.
                        g.fillRect(x, layoutOfs + fontMediumH + (12 - (fillHeight << 1)), 10,
                                fillHeight << 1);
                        g.setColor(bucketRed, bucketGreen, bucketBlue);
                        g.fillRect(x + 12, layoutOfs + fontMediumH, 10, 12);
                        String value = colorBonus + "%";
                        fontSmall.draw(g, value, x + valueOfs, layoutOfs + fontMediumH, fontSmall.stringWidth(value),
                                fontSmallH, 8);
                        layoutOfs += 27;
                        label = "STONES";
                        labelW = fontMedium.stringWidth(label);
                        fontMedium.draw(g, label, x, layoutOfs, labelW, fontMediumH, 8);
                        value = collected + " " + stoneCountTarget;
                        fontSmall.draw(g, value, x, layoutOfs + fontMediumH, fontSmall.stringWidth(value), fontSmallH, 8);
                        value = resourceBonus + "%";
                        fontSmall.draw(g, value, x + valueOfs, layoutOfs + fontMediumH, fontSmall.stringWidth(value),
                                fontSmallH, 8);
                        label = "TIME";
                        labelW = fontMedium.stringWidth(label);
                        layoutOfs += 27;
                        fontMedium.draw(g, label, x, layoutOfs, labelW, fontMediumH, 8);
                        // Time used, followed by the limit.
                        value = (timelimit - timeLeft) + " " + timelimit;
                        fontSmall.draw(g, value, x, layoutOfs + fontMediumH, fontSmall.stringWidth(value), fontSmallH, 8);
                        value = timeBonus + "%";
                        fontSmall.draw(g, value, x + valueOfs, layoutOfs + fontMediumH, fontSmall.stringWidth(value),
                                fontSmallH, 8);
                        layoutOfs += 27;
                        String total = totalBonus + "% " + rating + "%";
                        // Red below 70, yellow below 85 and green otherwise, the same bands that
                        // choose the messages.
                        if (totalBonus < 70) {
                            g.setColor(255, 80, 80);
                        } else if (totalBonus < 85) {
                            g.setColor(180, 180, 0);
                        } else {
                            g.setColor(0, 100, 0);
                        }
                        // On small screens the total row and the OK prompt are left out.
                        if (height > 128) {
                            g.fillRect(x + valueOfs - 3, layoutOfs + fontMediumH,
                                    fontSmall.stringWidth(totalBonus + "%") + 6, fontMediumH + 2);
                            g.setColor(150, 150, 150);
                            g.drawLine(x, layoutOfs, x + valueOfs + fontSmall.stringWidth(total), layoutOfs);
                            layoutOfs += 3;
                            fontSmall.draw(g, total, x + valueOfs, layoutOfs + fontMediumH, fontSmall.stringWidth(total),
                                    fontSmallH, 8);
                            textW = fontSmall.stringWidth("cOK");
                            fontSmall.draw(g, "cOK", width - textW >> 1, height - 20, textW, fontSmallH, 8);
                        }
                        break;
                    }
                case 8:
                    // Message page, pre-rendered by layoutMessage.
                    g.drawImage(messageBuffer, 0, 0, 0);
                    break;
                case 9:
                    drawNameInput();
                    break;
                case 10:
                    {
                        // Asks whether to upload the score.
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 0, width, height);
                        clearScreen();
                        text = "SCORE " + level + " - " + rating + "%";
                        fontSmall.draw(g, text, width - fontSmall.stringWidth(text) >> 1, widthHalf - (fontSmallH << 1),
                                fontSmall.stringWidth(text), fontSmallH, 8);
                        text = "SUBMIT?";
                        fontMedium.draw(g, text, widthHalf - (fontMedium.stringWidth(text) >> 1), height >> 1,
                                fontMedium.stringWidth(text), fontMediumH, 8);
                        String keys = "lNO  YESr";
                        fontSmall.draw(g, keys, width - fontSmall.stringWidth(keys) >> 1, height - 20,
                                fontSmall.stringWidth(keys), fontSmallH, 8);
                        break;
                    }
                case 11:
                    drawHighScores();
                    break;
                case 12:
                    clearScreen();
                    drawIntro();
                    break;
                case 13:
                    {
                        // Pause or network result screen.
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 0, width, height);
                        clearScreen();
                        if (messagePause != null) {
                            fontMedium.draw(g, messagePause, widthHalf - (fontMedium.stringWidth(messagePause) >> 1),
                                    height >> 1, fontMedium.stringWidth(messagePause), fontMediumH, 8);
                        }
                        String back = "lBACK";
                        fontSmall.draw(g, back, width - fontSmall.stringWidth(back) >> 1, height - fontSmallH,
                                fontSmall.stringWidth(back), fontSmallH, 8);
                        break;
                    }
                case 14:
                    drawOnlineScores();
                    break;
                case 15:
                    // End of game: the music stops and the curtain from drawTransition grows over
                    // the last message. When the curtain is done, a score that ranks in the local
                    // list leads to name entry (state 9), and any other score leads to the menu.
                    if (midiPlayer != null) {
                        midiPlayer.close();
                        midiPlayer = null;
                    }
                    g.drawImage(messageBuffer, 0, 0, 0);
                    if (!drawTransition()) {
                        clearScreen();
                        try {
                            // Score code: level 4 with rating 87 gives 40087, so the level decides
                            // the order before the rating.
                            int score = level * 10000 + rating;
                            if (hiScoreStore.rankOf(score) >= 0) {
                                worldStateStore = 9;
                            } else {
                                worldStateStore = 5;
                            }
                        } catch (Exception e) {
                            worldStateStore = 5;
                            e.printStackTrace();
                        }
                        keyDelay = 5;
                    }
                    break;
                case 16:
                    g.drawImage(messageBuffer, 0, 0, 0);
                    break;
                case 17:
                    // Logo screen: drawn and shown at once, then the loop thread sleeps 2 seconds
                    // before the menu. Afterwards the image is dropped and a garbage collection is
                    // requested.
                    drawLogoScreen();
                    flushGraphics();
                    try {
                        Thread.sleep(2000L);
                    } catch (InterruptedException e) {
                        worldStateStore = 5;
                    }
                    imgLogo = null;
                    worldStateStore = 5;
                    System.gc();
                    break;
                default:
                    break;
                }
                flushGraphics();
                // Keeps frames about 70 ms apart: a frame that took 30 ms sleeps 40 ms, and a
                // frame of 70 ms or more still sleeps 5 ms.
                millisDelta = (millisEnd = System.currentTimeMillis()) - millisStart;
                synchronized (this) {
                    if (millisDelta < 70L) {
                        try {
                            Thread.sleep(70L - millisDelta);
                        } catch (InterruptedException e) {
                        }
                    } else {
                        try {
                            Thread.sleep(5L);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            } else {
                // Not shown yet or any more: wait a frame, so the loop sees the screen come back.
                try {
                    Thread.sleep(70L);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    // Gibt das naechste Zeichen zurueck
    private static char nextChar(char c) {
        // Searches fontChar for c and returns the next character, wrapping from '-' to '1'; a
        // character outside fontChar gives a space.
        for (int i = 0; i < fontChar.length; i++) {
            if (fontChar[i] == c) {
                if (i < (fontChar.length - 1)) {
                    return fontChar[i + 1];
                } else {
                    // zyklisch wieder beim ersten Zeichen beginnen
                    return fontChar[0];
                }
            }
        }
        return ' ';
    }

    // Gibt das vorherige Zeichen zurueck
    private static char prevChar(char c) {
        // Reverse of nextChar, wrapping from '1' to '-'. A character outside fontChar gives '_',
        // which drawNameInput shows as a blank.
        for (int i = 0; i < fontChar.length; i++) {
            if (fontChar[i] == c) {
                if (i > 0) {
                    return fontChar[i - 1];
                } else {
                    // zyklisch beim letzten Zeichen weitermachen
                    return fontChar[fontChar.length - 1];
                }
            }
        }
        return '_';
    }

    // Eingabe des Namens fuer die Highscore
    private final void handleNameInput() {
        System.out.println("handle input");
        // LEFT and RIGHT move the cursor; RIGHT at the end appends an 'A' until the cursor reaches
        // namePrevLength.
        if ((keyStates & LEFT_PRESSED) != 0) {
            keyDelay = 5;
            if (myHiNamePos > 0) {
                myHiNamePos--;
            }
        }
        if ((keyStates & RIGHT_PRESSED) != 0) {
            keyDelay = 5;
            if (myHiNamePos < myHiName.length() - 1) {
                myHiNamePos++;
            } else if (myHiNamePos < namePrevLength) {
                myHiName.append("A");
                myHiNamePos++;
            }
        }
        // UP and DOWN cycle the character; their shorter delay of 3 frames lets a held key scroll
        // faster.
        if ((keyStates & UP_PRESSED) != 0) {
            keyDelay = 3;
            char nextChar = nextChar(myHiName.charAt(myHiNamePos));
            myHiName.setCharAt(myHiNamePos, nextChar);
        }
        if ((keyStates & DOWN_PRESSED) != 0) {
            keyDelay = 3;
            char prevChar = prevChar(myHiName.charAt(myHiNamePos));
            myHiName.setCharAt(myHiNamePos, prevChar);
        }
        // FIRE stores the trimmed name with the score code level * 10000 + rating, keeps the name
        // for the upload and asks whether to submit.
        if ((keyStates & FIRE_PRESSED) != 0) {
            keyDelay = 5;
            try {
                String name = myHiName.toString().trim();
                hiScoreStore.updateScores(level * 10000 + rating, name);
                theirName = name;
            } catch (Exception e) {
                e.printStackTrace();
            }
            worldStateStore = 10;
        }
    }

    // Menuesteuerung
    private final void handleMenuInput() {
        // UP stops at the first entry of a submenu, because current - 1 must be at least
        // menuLevel; so NEW at 10 is the top of PLAY. At the top level, menuItemCurrent == 1
        // allows the step to PLAY at 0.
        if ((keyStates & UP_PRESSED) != 0 && (menuItemCurrent - 1 >= menuLevel || menuItemCurrent == 1)) {
            keyDelay = 3;
            menuItemCurrent--;
            return;
        }
        // DOWN stops at the last entry drawn. In the PLAY submenu menuCount is 4, so current runs
        // from 10 to 13 (HELP); at the top level it runs from 0 to 4 (EXIT).
        if ((keyStates & DOWN_PRESSED) != 0 && (menuItemCurrent + 1 < menuLevel + menuCount && menuLevel != 1
                || menuLevel == 1 && menuItemCurrent + 1 < menuCount)) {
            keyDelay = 3;
            menuItemCurrent++;
            return;
        }
        // RIGHT or FIRE first looks for codes between 10 * code and 10 * code + 9. If there are
        // any, the submenu opens on its first entry: PLAY (code 1) opens with menuLevel 10 and NEW
        // selected.
        if ((keyStates & RIGHT_PRESSED) != 0 || (keyStates & FIRE_PRESSED) != 0) {
            keyDelay = 5;
            boolean subMenuFound = false;
            for (int i = 0; i < menuItem.length; i++) {
                if (menuItem[i] > 10 * (menuItemCurrent + 1) && menuItem[i] < 10 * (menuItemCurrent + 1) + 9) {
                    menuLevel = (menuItemCurrent + 1) * 10;
                    menuItemCurrent = menuLevel;
                    subMenuFound = true;
                    break;
                }
            }
            if (!subMenuFound) {
                // Entries without a submenu act according to their code.
                switch (menuItemCurrent + 1) {
                case 1:
                    return;
                case 2:
                    return;
                case 3:
                    return;
                case 4: // about
                    worldStateStore = 12;
                    keyDelay = 7;
                    return;
                case 5: // Anwendung beenden
                    // Stops the loop and hands the shutdown to the owner.
                    running = false;
                    peer.tryHandleDestroy(true);
                    return;
                case 11: // neues Spiel
                    // level -1 becomes 0 when the FIRE handler of the message screen increments it
                    // after the welcome text. gameOver is false, so that FIRE loads the first
                    // map.
                    level = -1;
                    // Ratings restart at 100, and the map, sprites and music are reset before the
                    // welcome page shows.
                    worldStateStore = 8;
                    messageFrame = 1;
                    messageStart = 0;
                    nextMessageStart = layoutMessage(messageFrame);
                    itemSgfx.setSequence(null);
                    sl.loadLevelMap(0);
                    positionX = 0;
                    positionY = 0;
                    rating = 100;
                    previousBonus = 100;
                    gameOver = false;
                    showInfoBar = false;
                    direction = 4;
                    playerSgfx.setSequence(playerFrameIdle);
                    playerSgfx.setFrame(0);
                    // A new player is created for each start, since pausing and the end curtain
                    // close and clear it.
                    if (onOffSound) {
                        midiPlayer = new MidiPlayer();
                        play("/arcade.mid", (byte) 0, (byte) -1);
                    }
                    // Counts the attempt and clears the stone counter and the bucket fill.
                    startLevel();
                    return;
                case 12: // Continue
                    // CONTINUE has two paths. After a game over with a positive checkpoint, it
                    // restarts the saved level with the saved rating; otherwise it resumes the
                    // paused game.
                    itemSgfx.setSequence(null);
                    if (gameOver && bonusCheckpoint != 0) {
                        if (bonusCheckpoint > 0) {
                            // Decodes the checkpoint: 30087 gives level 3 and rating 87, and &
                            // 0xff leaves values below 256 unchanged.
                            level = (byte) (bonusCheckpoint / 10000);
                            previousBonus = bonusCheckpoint % 10000 & 0xff;
                            System.out.println("continue level " + level + " score " + previousBonus);
                            sl.loadLevelMap(level);
                            positionX = 0;
                            positionY = 0;
                            showInfoBar = false;
                            playerSgfx.setSequence(playerFrameCarry);
                            playerSgfx.setFrame(0);
                            rating = previousBonus;
                            gameOver = false;
                            worldStateStore = 1;
                            if (onOffSound) {
                                midiPlayer = new MidiPlayer();
                                play("/arcade.mid", (byte) 0, (byte) -1);
                            }
                            startLevel();
                            return;
                        }
                        // A checkpoint of -1, a completed game, does nothing.
                        return;
                    }
                    // Returning to the paused game restores the state, the sequence and the map
                    // origin that drawMenu replaced.
                    worldStateStore = saveGamestate;
                    if (direction == 4) {
                        playerSgfx.setSequence(playerFrameIdle);
                    } else {
                        playerSgfx.setSequence(playerFrameCarry);
                    }
                    TileMap.setOrigin(savedOrigX, savedOrigY);
                    playerSgfx.setFrame(0);
                    if (onOffSound) {
                        midiPlayer = new MidiPlayer();
                        play("/arcade.mid", (byte) 0, (byte) -1);
                        return;
                    }
                    return;
                case 13: // Level wiederholen
                    // REPLAY reloads the current level. After a game over, the rating goes back to
                    // its value before the failed delivery and play resumes.
                    itemSgfx.setSequence(null);
                    sl.loadLevelMap(level);
                    positionX = 0;
                    positionY = 0;
                    showInfoBar = false;
                    playerSgfx.setSequence(playerFrameIdle);
                    playerSgfx.setFrame(0);
                    if (gameOver) {
                        rating = previousBonus;
                        gameOver = false;
                    }
                    direction = 4;
                    worldStateStore = 1;
                    if (onOffSound) {
                        midiPlayer = new MidiPlayer();
                        play("/arcade.mid", (byte) 0, (byte) -1);
                    }
                    startLevel();
                    return;
                case 14: // Hilfe
                    // Help text from message 0, shown in state 4.
                    worldStateStore = 4;
                    messageFrame = 0;
                    messageStart = 0;
                    nextMessageStart = layoutMessage(messageFrame);
                    return;
                case 21: // Sound
                    // Toggles sound and saves the flag as setting 0; switching off also closes the
                    // music.
                    onOffSound = !onOffSound;
                    if (onOffSound) {
                        try {
                            optionStore.setSetting(0, "1");
                            menuText[9] = "SOUND ON";
                            return;
                        } catch (Exception e) {
                            return;
                        }
                    }
                    try {
                        optionStore.setSetting(0, "0");
                        menuText[9] = "SOUND OFF";
                        if (midiPlayer == null) {
                            return;
                        }
                        midiPlayer.close();
                        midiPlayer = null;
                        return;
                    } catch (Exception e) {
                        return;
                    }
                case 31: // eigene Highscores
                    // Local list, drawn by drawHighScores.
                    worldStateStore = 11;
                    keyDelay = 5;
                    return;
                case 32: // Online-Highscores
                    // Fetches the online list; getNet blocks until the request finishes and then
                    // sets the state itself.
                    keyDelay = 5;
                    getNet();
                    return;
                default:
                    return;
                }
            }
            return;
        }
        if ((keyStates & LEFT_PRESSED) != 0) {
            keyDelay = 5;
            // LEFT goes up one level. menuLevel 10 / 10 = 1, which is below 10, so it returns to the
            // top menu.
            menuLevel /= 10;
            if (menuLevel < 10) {
                menuLevel = 1;
                menuItemCurrent = 0;
                return;
            }
            // Reached only from a deeper menu level: 110 / 10 = 11, decremented to 10, reopens
            // submenu 1 at its first entry.
            menuLevel--;
            menuItemCurrent = menuLevel;
        }
    }

    // Online-Highscores laden
    private void getNet() {
        // Draws a waiting notice and flushes it at once, because the loop does not draw again
        // until the request ends.
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, width, height);
        String msg = "DOWNLOAD...";
        fontSmall.draw(g, msg, width - fontSmall.stringWidth(msg) >> 1, height >> 1, fontSmall.stringWidth(msg),
                fontSmallH, 8);
        flushGraphics();
        // After a failed download, the pause screen's BACK leads to state 14.
        saveGamestate = 14;
        try {
            // Any previous connection is reset and stopped before a new one is set up.
            if (conn != null) {
                ScoreSubmitter.resetConnection();
                ScoreSubmitter.stop();
            }
            // Configures the static ScoreSubmitter with account and game values, then starts a
            // ScoreUploader set to mode 0 for rows 0 to 5.
            conn = new ScoreSubmitter();
            ScoreSubmitter.setCharacterId(15);
            ScoreSubmitter.setPassword("your-account");
            // Spiel-ID beim Highscore-Dienst
            ScoreSubmitter.setGameId(0);
            new ScoreUploader(conn);
            ScoreUploader.setMode(0);
            ScoreUploader.setRange(0, 5);
            // Auf Statusaenderung warten
            while (ScoreSubmitter.state != 1 && ScoreSubmitter.state != 3 && ScoreSubmitter.resultCode == 0) {
                try {
                    Thread.sleep(5L);
                } catch (InterruptedException ie) {
                    messagePause = "CONNECT FAILED!";
                    worldStateStore = 13;
                }
            }
            // A positive result code shows the failure text on the pause screen; otherwise the
            // list screen parses ScoreSubmitter.message.
            if (ScoreSubmitter.resultCode > 0) {
                messagePause = "CONNECT FAILED!";
                worldStateStore = 13;
            } else {
                worldStateStore = 14;
            }
            ScoreSubmitter.resetConnection();
            ScoreSubmitter.stop();
            return;
        } catch (SecurityException se) {
            messagePause = "CONNECT FAILED!";
            worldStateStore = 13;
            return;
        } catch (Exception e) {
            messagePause = "CONNECT FAILED!";
            worldStateStore = 13;
            return;
        }
    }

    // Highscores versenden
    private final void setNet() {
        // Uploads the score with the same blocking pattern as getNet and reports the outcome on
        // the pause screen.
        try {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, width, height);
            String msg = "UPLOADING...";
            fontSmall.draw(g, msg, width - fontSmall.stringWidth(msg) >> 1, height >> 1, fontSmall.stringWidth(msg),
                    fontSmallH, 8);
            flushGraphics();
            if (conn != null) {
                ScoreSubmitter.resetConnection();
                ScoreSubmitter.stop();
            }
            conn = new ScoreSubmitter();
            ScoreSubmitter.setCharacterId(15);
            ScoreSubmitter.setPassword("your-account");
            // Spiel-ID beim Highscore-Dienst
            ScoreSubmitter.setGameId(0);
            String soundDump;
            // Extra data sent with the score: the sound flag and the attempt count, such as "1 7".
            if (onOffSound) {
                soundDump = "1 ";
            } else {
                soundDump = "0 ";
            }
            ScoreSubmitter.setDump(soundDump + attempt);
            new ScoreUploader(conn);
            // Without a name entered in this session, the first local highscore name is used.
            if (theirName.equals("")) {
                theirName = hiNames[0];
            }
            // Score as text and as number, such as "4 - 87%" and 40087.
            String scoreText = level + " - " + rating + "%";
            int score = level * 10000 + rating;
            ScoreUploader.upload(theirName, score, scoreText);
            // Auf Statusaenderung warten
            while (ScoreSubmitter.state != 1 && ScoreSubmitter.state != 3 && ScoreSubmitter.resultCode == 0) {
                try {
                    Thread.sleep(5L);
                } catch (InterruptedException ie) {
                    messagePause = "SENDING FAILED!";
                    worldStateStore = 13;
                }
            }
            if (ScoreSubmitter.resultCode > 0) {
                messagePause = "SENDING FAILED!";
                worldStateStore = 13;
            } else {
                messagePause = "SCORE ONLINE";
                worldStateStore = 13;
            }
            ScoreSubmitter.resetConnection();
            ScoreSubmitter.stop();
            return;
        } catch (SecurityException se) {
            messagePause = "SENDING FAILED!";
            worldStateStore = 13;
            return;
        } catch (Exception e) {
            messagePause = "SENDING FAILED!";
            worldStateStore = 13;
            return;
        }
    }

    private static void startLevel() {
        // Requests a garbage collection, counts and saves the attempt (errors are ignored) and
        // clears the per-level counters.
        System.gc();
        try {
            attempt++;
            optionStore.setSetting(3, "" + attempt);
        } catch (Exception e) {
        }
        collected = 0;
        fillHeight = 0;
        stoneTextW = fontMedium.stringWidth(stoneCounterText);
    }

    private static final void clearScreen() {
        // Fills the whole screen with black.
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, width, height);
    }

    // Startbildschirm mit Logo
    private final void drawLogoScreen() {
        // Draws the logo on a green background. The image is reloaded if a previous screen dropped
        // it, and a failed load leaves only the background.
        g.setColor(5, 96, 5);
        g.fillRect(0, 0, width, height);
        try {
            if (imgLogo == null) {
                imgLogo = Image.createImage("/logo.png");
            }
            g.drawImage(imgLogo, (width >> 1) - 62, (height >> 1) - 20, 0);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Zeichnet alle beweglichen Objekte und prueft Kollisionen
    private static final void drawItems() {
        // Walks movers backwards, 8 ints per entry, advancing, drawing and testing each entry
        // against the player. run calls it once per play frame, so the animation counters and
        // offsets also advance here.
        int[] moverTupel = movers;
        int sgfxFrame = 0;
        for (int i = moverTupel.length - 8; i >= 0; i -= 8) {
            int offset = moverTupel[i + 5];
            // Moving objects step 4 pixels per frame and reverse at the ends: with range 32 the
            // offset goes 0, 4, ..., 32, 28, ... and back to 0.
            if (moverTupel[i + 2] != 0) {
                if (moverTupel[i + 3] == 1 && moverTupel[i + 5] >= moverTupel[i + 4]
                        || moverTupel[i + 3] == -1 && moverTupel[i + 5] <= 0) {
                    moverTupel[i + 3] = -moverTupel[i + 3];
                }
                offset += moverTupel[i + 3] << 2;
            }
            moverTupel[i + 5] = offset;
            // The screen position follows the path type; see the movers field for the four hook
            // paths.
            drawX = moverTupel[i] + TileMap.origX + offset;
            drawY = moverTupel[i + 1] + TileMap.origY;
            if (moverTupel[i + 6] == 5) {
                drawY += offset;
            } else if (moverTupel[i + 6] == 6) {
                drawY -= offset;
            } else if (moverTupel[i + 6] == 7) {
                drawY -= offset;
                drawX = moverTupel[i] + TileMap.origX;
            }
            itemSgfx.setPosition(drawX, drawY);
            // Hooks are caught only while airborne (state 2), when the hook lies within 26 pixels
            // across and 16 pixels down from the sprite's top-left corner. A parked direction in
            // [7] is restored so the hook moves again.
            if (moverTupel[i + 6] > 3) {
                // Haken
                itemSgfx.setFrame(9);
                itemSgfx.draw(g);
                if (worldStateStore == 2 && drawX > playerX - positionX - 2 && drawX < playerX - positionX + 24
                        && drawY > playerY - positionY && drawY < playerY - positionY + 16) {
                    worldStateStore = 3;
                    playerSgfx.setSequence(playerFrameJump);
                    hookIndex = i;
                    if (moverTupel[i + 7] != 0) {
                        moverTupel[i + 3] = moverTupel[i + 7];
                    }
                }
            } else if (moverTupel[i + 6] == 0 && moverTupel[i + 2] > 0) {
                // Stein
                if (moverTupel[i + 2] == 1) {
                    // Stones flip [2] between 1 and 2 to alternate frames 10 and 11, two frames
                    // further on when moving right.
                    moverTupel[i + 2] = 2;
                    sgfxFrame = 10;
                } else if (moverTupel[i + 2] == 2) {
                    moverTupel[i + 2] = 1;
                    sgfxFrame = 11;
                }
                if (moverTupel[i + 3] > 0) {
                    sgfxFrame += 2;
                }
                itemSgfx.setFrame(sgfxFrame);
                itemSgfx.draw(g);
                // Touching a stone adds a brightness step to its colour channel, removes the stone
                // and starts a burst from the first particle entry at its position.
                if (drawX > playerX - positionX && drawX < playerX - positionX + 20 && drawY > playerY - positionY
                        && drawY < playerY - positionY + 28) {
                    switch (moverTupel[i + 7]) {
                    case 0:
                        progressbarColorOffsetRed++;
                        break;
                    case 1:
                        progressbarColorOffsetGreen++;
                        break;
                    case 2:
                        progressbarColorOffsetBlue++;
                        break;
                    default:
                        break;
                    }
                    addColor();
                    moverTupel[i + 2] = 0;
                    particles[0] = moverTupel[i] + offset;
                    particles[1] = moverTupel[i + 1] + 10;
                    particles[2] = 1;
                    particles[3] = 4;
                    particles[4] = moverTupel[i + 7];
                    particles[5] = 0;
                    particles[6] = 8;
                }
            } else if (moverTupel[i + 6] == 1 && moverTupel[i + 2] > 0) {
                // Maus
                drawX = moverTupel[i] + TileMap.origX + offset / 5;
                itemSgfx.setPosition(drawX, drawY);
                if (moverTupel[i + 2] <= 3) {
                    moverTupel[i + 2]++;
                    sgfxFrame = 23;
                } else {
                    moverTupel[i + 2]++;
                    if (moverTupel[i + 2] > 5) {
                        moverTupel[i + 2] = 1;
                    }
                    sgfxFrame = 24;
                }
                itemSgfx.setFrame(sgfxFrame);
                itemSgfx.draw(g);
                if (drawX > playerX - positionX && drawX < playerX - positionX + 20 && drawY > playerY - positionY
                        && drawY < playerY - positionY + 28) {
                    switch (moverTupel[i + 7]) {
                    case 0:
                        progressbarColorOffsetRed++;
                        break;
                    case 1:
                        progressbarColorOffsetGreen++;
                        break;
                    case 2:
                        progressbarColorOffsetBlue++;
                        break;
                    default:
                        break;
                    }
                    addColor();
                    moverTupel[i + 2] = 0;
                    particles[0] = moverTupel[i] + offset / 5;
                    particles[1] = moverTupel[i + 1] + 10;
                    particles[2] = 1;
                    particles[3] = 4;
                    particles[4] = moverTupel[i + 7];
                    particles[5] = 0;
                    particles[6] = 8;
                }
            } else if (moverTupel[i + 6] == 2 && moverTupel[i + 2] > 0) {
                // Pacman leert den Eimer
                if (moverTupel[i + 2] <= 3) {
                    moverTupel[i + 2]++;
                    sgfxFrame = 21;
                } else {
                    moverTupel[i + 2]++;
                    if (moverTupel[i + 2] > 6) {
                        moverTupel[i + 2] = 1;
                    }
                    sgfxFrame = 22;
                }
                if (moverTupel[i + 3] > 0) {
                    sgfxFrame -= 2;
                }
                itemSgfx.setFrame(sgfxFrame);
                itemSgfx.draw(g);
                if (drawX > playerX - positionX && drawX < playerX - positionX + 20 && drawY > playerY - positionY
                        && drawY < playerY - positionY + 28) {
                    // Clearing slots, channels and offsets and then calling addColor resets the
                    // colour to palette index 0 and fillHeight to its minimum of 1; boost steps
                    // still apply.
                    filledSlots = 0;
                    playerColorRed = 0;
                    playerColorGreen = 0;
                    playerColorBlue = 0;
                    progressbarColorOffsetRed = 0;
                    progressbarColorOffsetGreen = 0;
                    progressbarColorOffsetBlue = 0;
                    colorSlots[0] = 0;
                    colorSlots[1] = 0;
                    colorSlots[2] = 0;
                    addColor();
                    moverTupel[i + 2] = 0;
                    particles[0] = moverTupel[i] + offset;
                    particles[1] = moverTupel[i + 1] + 10;
                    particles[2] = 1;
                    particles[3] = 4;
                    particles[4] = 3;
                    particles[5] = 0;
                    particles[6] = 8;
                }
            } else if (moverTupel[i + 6] == 3) {
                // Eimer
                drawX = moverTupel[i] + TileMap.origX;
                itemSgfx.setPosition(drawX, drawY);
                if (moverTupel[i + 2] == 0) {
                    itemSgfx.setFrame(15);
                    itemSgfx.draw(g);
                    itemSgfx.setPosition(drawX - 5, drawY + 6);
                    switch (moverTupel[i + 7]) {
                    case 0:
                        itemSgfx.setFrame(16);
                        break;
                    case 1:
                        itemSgfx.setFrame(17);
                        break;
                    case 2:
                        itemSgfx.setFrame(18);
                        break;
                    default:
                        break;
                    }
                    itemSgfx.draw(g);
                } else {
                    switch (moverTupel[i + 7]) {
                    case 0:
                        g.setColor(255, 0, 0);
                        break;
                    case 1:
                        g.setColor(255, 255, 0);
                        break;
                    case 2:
                        g.setColor(0, 0, 255);
                        break;
                    default:
                        break;
                    }
                    g.fillRect(drawX + 4, drawY + 4, 8, 4);
                    itemSgfx.setFrame(14);
                    itemSgfx.draw(g);
                    if (drawX > playerX - positionX - 4 && drawX < playerX - positionX + 20
                            && drawY > playerY - positionY && drawY < playerY - positionY + 24) {
                        moverTupel[i + 2] = 0;
                        switch (moverTupel[i + 7]) {
                        case 0:
                            progressbarColorOffsetRed++;
                            break;
                        case 1:
                            progressbarColorOffsetGreen++;
                            break;
                        case 2:
                            progressbarColorOffsetBlue++;
                            break;
                        default:
                            break;
                        }
                        addColor();
                    }
                }
            }
        }
    }

    // Zeichnet die Farbfontaenen und prueft, ob der Eimer sie auffaengt
    private static final void drawParticles() {
        int[] parts = particles;
        // Walks the fountain table backwards, 7 ints per entry. The current frame indexes
        // fountainHeights; frames below 4 are a pause with nothing drawn, which also keeps the
        // trailing indices frame - 1 to frame - 3 valid.
        for (int i = parts.length - 7; i >= 0; i -= 7) {
            int frame = parts[i + 6];
            if (parts[i + 2] > 0) {
                itemParticSgfx.setFrame(parts[i + 4]);
                if (parts[i + 6] >= 4) {
                    // At the end of the height curve, a burst (pattern 4) is switched off and any
                    // other fountain restarts at its restart frame.
                    if (frame >= fountainHeights.length) {
                        if (parts[i + 3] == 4) {
                            parts[i + 2] = 0;
                        } else {
                            parts[i + 6] = parts[i + 5];
                        }
                    } else {
                        // Each pattern draws a head puff at the current height and trailing puffs
                        // at the three earlier heights. Patterns 0 and 1 travel right by 4 or 2
                        // pixels per frame, 5 and 6 travel left the same way, 2 and 4 rise in
                        // place, and 3 falls 2 pixels per frame as a drop. drawY ends at the head
                        // or drop for the catch test.
                        drawY = parts[i + 1] + TileMap.origY;
                        switch (parts[i + 3]) {
                        case 0:
                            drawX = (frame << 2) + parts[i] + TileMap.origX;
                            if (fountainHeights[frame] > 0) {
                                itemParticSgfx.setPosition(drawX, drawY - fountainHeights[frame]);
                                itemParticSgfx.draw(g);
                            }
                            if (fountainHeights[frame - 1] > 0) {
                                itemParticSgfx.setPosition(drawX - 4, drawY - fountainHeights[frame - 1] + 1);
                                itemParticSgfx.draw(g);
                            }
                            if (fountainHeights[frame - 2] > 0) {
                                itemParticSgfx.setPosition(drawX - 8, drawY - fountainHeights[frame - 2] - 1);
                                itemParticSgfx.draw(g);
                            }
                            if (fountainHeights[frame - 3] > 0) {
                                itemParticSgfx.setPosition(drawX - 12, drawY - fountainHeights[frame - 3] - 2);
                                itemParticSgfx.draw(g);
                            }
                            if (fountainHeights[frame - 3] > 0) {
                                itemParticSgfx.setPosition(drawX - 10, drawY - fountainHeights[frame - 3] + 2);
                                itemParticSgfx.draw(g);
                            }
                            drawY = parts[i + 1] + TileMap.origY - fountainHeights[frame];
                            break;
                        case 1:
                            drawX = (frame << 1) + parts[i] + TileMap.origX;
                            if (fountainHeights[frame] > 0) {
                                itemParticSgfx.setPosition(drawX, drawY - fountainHeights[frame]);
                                itemParticSgfx.draw(g);
                            }
                            if (fountainHeights[frame - 1] > 0) {
                                itemParticSgfx.setPosition(drawX - 2, drawY - fountainHeights[frame - 1] + 1);
                                itemParticSgfx.draw(g);
                            }
                            if (fountainHeights[frame - 2] > 0) {
                                itemParticSgfx.setPosition(drawX - 4, drawY - fountainHeights[frame - 2] - 1);
                                itemParticSgfx.draw(g);
                            }
                            if (fountainHeights[frame - 3] > 0) {
                                itemParticSgfx.setPosition(drawX - 5, drawY - fountainHeights[frame - 3] - 2);
                                itemParticSgfx.draw(g);
                            }
                            if (fountainHeights[frame - 3] > 0) {
                                itemParticSgfx.setPosition(drawX - 6, drawY - fountainHeights[frame - 3] + 2);
                                itemParticSgfx.draw(g);
                            }
                            drawY = parts[i + 1] + TileMap.origY - fountainHeights[frame];
                            break;
                        case 2:
                            drawX = parts[i] + TileMap.origX;
                            if (fountainHeights[frame] > 0) {
                                itemParticSgfx.setPosition(drawX, drawY - fountainHeights[frame]);
                                itemParticSgfx.draw(g);
                            }
                            if (fountainHeights[frame - 1] > 0) {
                                itemParticSgfx.setPosition(drawX - 2, drawY - fountainHeights[frame - 1]);
                                itemParticSgfx.draw(g);
                            }
                            if (fountainHeights[frame - 1] > 0) {
                                itemParticSgfx.setPosition(drawX + 2, drawY - fountainHeights[frame - 1]);
                                itemParticSgfx.draw(g);
                            }
                            if (fountainHeights[frame - 2] > 0) {
                                itemParticSgfx.setPosition(drawX + 4, drawY - fountainHeights[frame - 2]);
                                itemParticSgfx.draw(g);
                            }
                            if (fountainHeights[frame - 3] > 0) {
                                itemParticSgfx.setPosition(drawX - 4, drawY - fountainHeights[frame - 3]);
                                itemParticSgfx.draw(g);
                            }
                            drawY = parts[i + 1] + TileMap.origY - fountainHeights[frame];
                            break;
                        case 3:
                            drawX = parts[i] + TileMap.origX;
                            drawY = parts[i + 1] + TileMap.origY + (frame << 1);
                            itemParticSgfx.setPosition(drawX, drawY);
                            itemParticSgfx.draw(g);
                            break;
                        case 4:
                            {
                                // With colour 3, each puff is drawn with a random frame 0 to 2.
                                Random rnd = new Random();
                                drawX = parts[i] + TileMap.origX;
                                if (fountainHeights[frame] > 0) {
                                    itemParticSgfx.setPosition(drawX, drawY - fountainHeights[frame]);
                                    if (parts[i + 4] == 3) {
                                        itemParticSgfx.setFrame(Math.abs(rnd.nextInt() % 3));
                                    }
                                    itemParticSgfx.draw(g);
                                }
                                if (fountainHeights[frame - 1] > 0) {
                                    itemParticSgfx.setPosition(drawX - 2, drawY - fountainHeights[frame - 1]);
                                    if (parts[i + 4] == 3) {
                                        itemParticSgfx.setFrame(Math.abs(rnd.nextInt() % 3));
                                    }
                                    itemParticSgfx.draw(g);
                                }
                                if (fountainHeights[frame - 1] > 0) {
                                    itemParticSgfx.setPosition(drawX + 2, drawY - fountainHeights[frame - 1]);
                                    if (parts[i + 4] == 3) {
                                        itemParticSgfx.setFrame(Math.abs(rnd.nextInt() % 3));
                                    }
                                    itemParticSgfx.draw(g);
                                }
                                if (fountainHeights[frame - 2] > 0) {
                                    itemParticSgfx.setPosition(drawX + 4, drawY - fountainHeights[frame - 2]);
                                    if (parts[i + 4] == 3) {
                                        itemParticSgfx.setFrame(Math.abs(rnd.nextInt() % 3));
                                    }
                                    itemParticSgfx.draw(g);
                                }
                                if (fountainHeights[frame - 3] > 0) {
                                    itemParticSgfx.setPosition(drawX - 4, drawY - fountainHeights[frame - 3]);
                                    if (parts[i + 4] == 3) {
                                        itemParticSgfx.setFrame(Math.abs(rnd.nextInt() % 3));
                                    }
                                    itemParticSgfx.draw(g);
                                }
                                drawY = parts[i + 1] + TileMap.origY - fountainHeights[frame];
                                break;
                            }
                        case 5:
                            drawX = (-frame << 2) + parts[i] + TileMap.origX;
                            if (fountainHeights[frame] > 0) {
                                itemParticSgfx.setPosition(drawX, drawY - fountainHeights[frame]);
                                itemParticSgfx.draw(g);
                            }
                            if (fountainHeights[frame - 1] > 0) {
                                itemParticSgfx.setPosition(drawX + 4, drawY - fountainHeights[frame - 1] + 1);
                                itemParticSgfx.draw(g);
                            }
                            if (fountainHeights[frame - 2] > 0) {
                                itemParticSgfx.setPosition(drawX + 8, drawY - fountainHeights[frame - 2] - 1);
                                itemParticSgfx.draw(g);
                            }
                            if (fountainHeights[frame - 3] > 0) {
                                itemParticSgfx.setPosition(drawX + 12, drawY - fountainHeights[frame - 3] - 2);
                                itemParticSgfx.draw(g);
                            }
                            drawY = parts[i + 1] + TileMap.origY - fountainHeights[frame];
                            break;
                        case 6:
                            drawX = (-frame << 1) + parts[i] + TileMap.origX;
                            if (fountainHeights[frame] > 0) {
                                itemParticSgfx.setPosition(drawX, drawY - fountainHeights[frame]);
                                itemParticSgfx.draw(g);
                            }
                            if (fountainHeights[frame - 1] > 0) {
                                itemParticSgfx.setPosition(drawX + 2, drawY - fountainHeights[frame - 1] + 1);
                                itemParticSgfx.draw(g);
                            }
                            if (fountainHeights[frame - 2] > 0) {
                                itemParticSgfx.setPosition(drawX + 4, drawY - fountainHeights[frame - 2] - 1);
                                itemParticSgfx.draw(g);
                            }
                            if (fountainHeights[frame - 3] > 0) {
                                itemParticSgfx.setPosition(drawX + 6, drawY - fountainHeights[frame - 3] + 2);
                                itemParticSgfx.draw(g);
                            }
                            drawY = parts[i + 1] + TileMap.origY - fountainHeights[frame];
                            break;
                        default:
                            break;
                        }
                        // The bucket catches a visible puff whose head lies 4 to 23 pixels right
                        // of and 0 to 20 pixels below the sprite's corner.
                        if (fountainHeights[frame] > 0 && drawX > playerX - positionX + 4
                                && drawX < playerX - positionX + 23 && drawY > playerY - positionY
                                && drawY < playerY - positionY + 20) {
                            // Rising puffs count only on the way down, from frame 11. Before that
                            // they just advance an extra frame, and the return ends the whole
                            // pass, so entries at lower indices are not drawn in this frame.
                            if (parts[i + 3] != 3 && frame < fountainHeights.length >> 1) {
                                parts[i + 6]++;
                                return;
                            }
                            switch (parts[i + 4]) {
                            case 0:
                                if (parts[i + 3] == 3) {
                                    progressbarColorOffsetRed++;
                                    break;
                                }
                                // A fountain colour fills the next free slot of colorSlots. When the
                                // slots are full, it only adds a brightness step, like falling
                                // drops (type 3) do.
                                if (filledSlots < bucketMax) {
                                    colorSlots[filledSlots] = 1;
                                    filledSlots++;
                                    break;
                                }
                                progressbarColorOffsetRed++;
                                break;
                            case 1:
                                if (parts[i + 3] == 3) {
                                    progressbarColorOffsetGreen++;
                                    break;
                                }
                                if (filledSlots < bucketMax) {
                                    colorSlots[filledSlots] = 2;
                                    filledSlots++;
                                    break;
                                }
                                progressbarColorOffsetGreen++;
                                break;
                            case 2:
                                // Blue takes a slot only from a fountain and only while a slot is
                                // free; otherwise it adds a brightness step.
                                if (parts[i + 3] != 3 && filledSlots < bucketMax) {
                                    colorSlots[filledSlots] = 3;
                                    filledSlots++;
                                    break;
                                }
                                progressbarColorOffsetBlue++;
                                break;
                            default:
                                break;
                            }
                            // After a catch, a one-shot entry is removed and a repeating one
                            // restarts.
                            addColor();
                            if (parts[i + 2] == 1) {
                                parts[i + 2] = 0;
                            } else {
                                parts[i + 6] = parts[i + 5];
                            }
                        }
                    }
                }
                // Each active entry advances by one frame.
                parts[i + 6]++;
            }
        }
    }

    // Berechnet die Farbe im Eimer neu
    private static final void addColor() {
        // Builds the palette index from the filled slots: slot 1 adds 1 + (s - 1) * 13, slot 2
        // adds (s - 1) * 4 + 1, and slot 3 adds s. A later slot counts only when the earlier ones
        // are filled.
        int c = 0;
        if (colorSlots[0] > 0) {
            c = 1 + (colorSlots[0] - 1) * 13;
            if (colorSlots[1] > 0) {
                c += (colorSlots[1] - 1 << 2) + 1;
                if (colorSlots[2] > 0) {
                    c += colorSlots[2];
                }
            }
        }
        // Grundfarben aus der Palette laden
        playerColorRed = colorSet[c][0];
        playerColorGreen = colorSet[c][1];
        playerColorBlue = colorSet[c][2];
        // Brightness steps: each red step adds 64 to red, each green step adds 32 to both red and
        // green, and each blue step adds 64 to blue.
        playerColorRed += (progressbarColorOffsetRed << 6) + (progressbarColorOffsetGreen << 5);
        playerColorGreen += progressbarColorOffsetGreen << 5;
        playerColorBlue += progressbarColorOffsetBlue << 6;
        // Farbkorrektur in Richtung der Zielfarbe
        if (boostCounter > 0) {
            if (bucketBlue > playerColorBlue) {
                playerColorBlue += 64 * boostCounter;
            }
            if (bucketGreen > playerColorGreen) {
                playerColorGreen += 64 * boostCounter;
            }
            if (bucketRed > playerColorRed) {
                playerColorRed += 64 * boostCounter;
            }
            if (bucketBlue < playerColorBlue) {
                playerColorBlue -= 64 * boostCounter;
            }
            if (bucketGreen < playerColorGreen) {
                playerColorGreen -= 64 * boostCounter;
            }
            if (bucketRed < playerColorRed) {
                playerColorRed -= 64 * boostCounter;
            }
        }
        // A channel above 255 is capped, and half the excess is taken from the other two: red 319
        // gives a carry of 32, so green and blue lose 32 each.
        if (playerColorRed > 255) {
            int carry = playerColorRed - 255 >> 1;
            playerColorRed = 255;
            playerColorGreen -= carry;
            playerColorBlue -= carry;
        }
        if (playerColorGreen > 255) {
            int carry = playerColorGreen - 255 >> 1;
            playerColorGreen = 255;
            playerColorRed -= carry;
            playerColorBlue -= carry;
        }
        if (playerColorBlue > 255) {
            int carry = playerColorBlue - 255 >> 1;
            playerColorBlue = 255;
            playerColorRed -= carry;
            playerColorGreen -= carry;
        }
        if (playerColorRed < 0) {
            playerColorRed = 0;
        }
        if (playerColorGreen < 0) {
            playerColorGreen = 0;
        }
        if (playerColorBlue < 0) {
            playerColorBlue = 0;
        }
        // fillHeight is 6 / bucketMax per filled slot, which is 3 per slot with bucketMax 2 and 2
        // with bucketMax 3; the minimum of 1 shows a thin line in an empty bucket.
        if ((fillHeight = 6 / bucketMax * filledSlots) < 1) {
            fillHeight = 1;
        }
        // The HUD buffer is redrawn because it shows this colour.
        drawHUD();
    }

    // Boni sollen auf statischen Positionen erscheinen
    private static final void drawBonis() {
        // Vertical offset for the bobbing. bobCounter values 0 to 5 are used as they are and later
        // values count back, giving 0, 1, 2, 3, 4, 5, 3, 2, 1, 0, -1 before the cycle repeats.
        int bob = bobCounter;
        if (bobCounter++ > 5) {
            bob = 10 - bobCounter;
            if (bobCounter > 10) {
                bobCounter = 0;
            }
        }
        int[] items = bonusItems;
        // Checks each visible item against an area 20 pixels wide and 32 pixels tall from the
        // sprite's corner; a collected item stays hidden.
        for (int i = items.length - 4; i >= 0; i -= 4) {
            if (items[i + 3] == 1) {
                itemSgfx.setFrame(items[i + 2]);
                drawX = items[i] + TileMap.origX;
                drawY = items[i + 1] + TileMap.origY + bob;
                itemSgfx.setPosition(drawX, drawY);
                itemSgfx.draw(g);
                if (drawX > playerX - positionX && drawX < playerX - positionX + 20 && drawY > playerY - positionY
                        && drawY < playerY - positionY + 32) {
                    // The current play state is saved first, so the order screen can return to it.
                    saveGamestate = worldStateStore;
                    items[i + 3] = 0;
                    // Frames 0 to 5 are stones and update the counter; frame 6 is the order and
                    // opens the order screen and the HUD counters; frame 7 adds a colour boost;
                    // frame 8 adds 10 to the remaining time.
                    if (items[i + 2] < 6) {
                        collected++;
                        stoneCounterText = collected + "-" + stoneCountTarget;
                        drawHUD();
                    } else if (items[i + 2] == 6) {
                        // Auftrag anzeigen
                        worldStateStore = 6;
                        showInfoBar = true;
                        drawHUD();
                    } else if (items[i + 2] == 7) {
                        boostCounter++;
                        addColor();
                    } else if (items[i + 2] == 8) {
                        timeLeft += 10;
                    }
                }
            }
        }
    }

    // Zeigt die Online-Highscores an
    private void drawOnlineScores() {
        // Draws up to five rows from ScoreSubmitter.message, read as alternating score and name
        // fields separated by ';', as in "S1;N1;S2;N2;". The message is parsed again every frame,
        // drawing stops when no further separator follows, and a parsing exception ends the
        // drawing without a notice.
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, width, height);
        clearScreen();
        text = "ONLINE BUCKETS";
        fontLarge.draw(g, text, width - fontLarge.stringWidth(text) >> 1, 0, fontLarge.stringWidth(text), fontLargeH,
                8);
        if (height > 128) {
            String back = "lBACK";
            fontSmall.draw(g, back, width - fontSmall.stringWidth(back) >> 1, height - fontSmallH,
                    fontSmall.stringWidth(back), fontSmallH, 8);
        }
        int top = fontLargeH + 20;
        try {
            // Antwort: Eintraege durch ';' getrennt
            int start = 0;
            int sep = ScoreSubmitter.message.indexOf(";", 0);
            for (int row = 0; row < 5; row++) {
                onlineScore = ScoreSubmitter.message.substring(start, sep);
                start = ScoreSubmitter.message.indexOf(";", sep + 1);
                onlineName = ScoreSubmitter.message.substring(sep + 1, start);
                sep = ScoreSubmitter.message.indexOf(";", start + 1);
                start++;
                // Names are upper-cased because the fonts contain only capitals.
                onlineName = onlineName.toUpperCase();
                fontSmall.draw(g, onlineName, 1, top + row * fontLargeH, fontSmall.stringWidth(onlineName), fontSmallH,
                        8);
                fontSmall.draw(g, onlineScore, width - fontSmall.stringWidth(onlineScore), top + row * fontLargeH,
                        fontSmall.stringWidth(onlineScore), fontSmallH, 8);
                if (sep < 0) {
                    return;
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Zeichnet die Infoleiste in den Puffer
    public static final void drawHUD() {
        (gHud = hudBuffer.getGraphics()).setColor(40, 40, 40);
        // Redraws the 20-pixel HUD strip: a bevelled frame, the icons and the gauge box, and, once
        // the order is known, the stone counter, a strip of the target colour and the bucket
        // colour filled fillHeight * 2 pixels from the bottom (6 pixels for fillHeight 3). run
        // copies the strip to the top of the screen in each play frame.
        gHud.fillRect(1, 0, width - 1, 20);
        gHud.setColor(60, 60, 60);
        gHud.drawLine(0, 0, width - 1, 0);
        gHud.drawLine(width - 1, 0, width - 1, 20);
        gHud.setColor(20, 20, 20);
        gHud.drawLine(0, 20, width - 1, 20);
        gHud.drawLine(0, 0, 0, 20);
        itemSgfx.setPosition(5, 2);
        itemSgfx.setFrame(7);
        itemSgfx.draw(gHud);
        stoneTextW = fontMedium.stringWidth(stoneCounterText);
        itemSgfx.setFrame(0);
        itemSgfx.setPosition(stoneTextX - 18, 2);
        itemSgfx.draw(gHud);
        // The time icon is left out on screens 140 pixels wide or less.
        if (width > 140) {
            itemSgfx.setPosition(timeTextX - 20, 2);
            itemSgfx.setFrame(8);
            itemSgfx.draw(gHud);
        }
        gHud.setColor(50, 50, 50);
        gHud.fillRect(24, 5, 14, 12);
        if (showInfoBar) {
            fontMedium.draw(gHud, stoneCounterText, stoneTextX, 2, stoneTextW, fontMediumH, 8);
            gHud.setColor(bucketRed, bucketGreen, bucketBlue);
            gHud.fillRect(31, 5, 6, 12);
            gHud.setColor(playerColorRed, playerColorGreen, playerColorBlue);
            gHud.fillRect(24, 5 + (12 - (fillHeight << 1)), 6, fillHeight << 1);
        }
        // The Graphics reference is cleared after drawing.
        gHud = null;
    }

    // Eingabemaske fuer den Namen
    private void drawNameInput() {
        // Name entry: the characters run left to right, and the selected one is drawn large with a
        // wheel of neighbours above it.
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, width, height);
        clearScreen();
        text = "ENTER NAME";
        fontMedium.draw(g, text, width - fontMedium.stringWidth(text) >> 1, 0, fontMedium.stringWidth(text),
                fontMediumH, 8);
        text = "SCORE " + level + " - " + rating + "%";
        fontSmall.draw(g, text, width - fontSmall.stringWidth(text) >> 1, widthHalf - (fontSmallH << 1) - 30,
                fontSmall.stringWidth(text), fontSmallH, 8);
        char[] chars = myHiName.toString().toCharArray();
        for (int j = 0; j < chars.length; j++) {
            String letter;
            if ((letter = String.valueOf(chars[j])).equals("_")) {
                letter = " ";
            }
            if (j == myHiNamePos) {
                fontLarge.draw(g, letter, 20 + j * 15, height / 2, fontLarge.stringWidth(letter), fontLargeH, 8);
                // Nachbarzeichen als Auswahlrad anzeigen
                char prev = prevChar(prevChar(prevChar(prevChar(chars[j]))));
                // Starting four steps back and moving forward three times draws c - 3, c - 2 and c
                // - 1 to the left, and the loop below continues with c + 1 to c + 3. The heights
                // drop by 3 pixels towards the selected character, so the nearest neighbours sit
                // lowest.
                for (int k = 0; k < 3; k++) {
                    String s = String.valueOf(prev = nextChar(prev));
                    fontSmall.draw(g, s, -9 + j * 15 + k * 10, height / 2 - fontSmallH - (3 - k * 3),
                            fontSmall.stringWidth(s), fontSmall.getCharHeight(), 8);
                }
                char next = nextChar(prev);
                for (int k = 1; k < 4; k++) {
                    String s = String.valueOf(next = nextChar(next));
                    fontSmall.draw(g, s, 20 + j * 15 + k * 10, height / 2 - fontSmallH - (k - 2) * 3,
                            fontSmall.stringWidth(s), fontSmall.getCharHeight(), 8);
                }
            } else {
                // Unselected characters use the medium font with a 14-pixel step.
                fontMedium.draw(g, letter, 20 + j * 14, height / 2, fontLarge.stringWidth(letter), fontMediumH, 8);
            }
        }
        String finish = "cFINISH";
        fontSmall.draw(g, finish, width - fontSmall.stringWidth(finish) >> 1, height - 20,
                fontSmall.stringWidth(finish), fontSmallH, 8);
    }

    // Setzt einen Nachrichtentext seitenweise in den Puffer;
    // liefert den Start der naechsten Seite oder -1
    private static int layoutMessage(int nextMessage) {
        // Lays out one page of info[nextMessage], starting at messageStart, into messageBuffer,
        // and returns the start of the next page or -1 when the text ends on this page. The
        // returned offset is the start of the page's second line unless a '%' ends the page, so
        // DOWN usually scrolls by one line.
        int nextMessageStart = 0;
        (gMessage = messageBuffer.getGraphics()).setColor(0, 0, 0);
        gMessage.fillRect(0, 0, width, height);
        int xOfs;
        int xPos = xOfs = marginW;
        int last = info[nextMessage].length() - 1;
        char[] chars = new char[32];
        int start;
        int wordStart = start = messageStart;
        boolean pageDone = false;
        boolean heading = false;
        // A page that begins right after a '%' gets its first word in the medium font as a
        // heading.
        if (start - 1 > 0 && info[nextMessage].charAt(start - 1) == '%') {
            heading = true;
        }
        int top;
        // A leading "#n" draws boss face n from playerFrameBoss with a caption, and on the first
        // page its three characters are skipped. This replaces the player sprite's sequence, which
        // is why returning to play sets a player sequence again.
        if (info[nextMessage].charAt(0) == '#') {
            int bossFrame = info[nextMessage].charAt(1) - 48;
            playerSgfx.setSequence(playerFrameBoss);
            playerSgfx.setFrame(bossFrame);
            playerSgfx.setPosition(marginW, marginH);
            playerSgfx.draw(gMessage);
            if (bossFrame == 5) {
                fontMedium.draw(gMessage, "OUCH!!!", marginW + 20, marginH + 20, fontMedium.stringWidth("OUCH!!!"),
                        fontMediumH, 8);
            } else {
                fontMedium.draw(gMessage, "THE BOSS", marginW + 20, marginH + 20, fontMedium.stringWidth("THE BOSS"),
                        fontMediumH, 8);
            }
            if (start == 0) {
                start += 3;
                wordStart += 3;
            }
            top = marginH + 38;
        } else {
            top = marginH;
        }
        // The text height leaves 30 pixels at the bottom for the key prompt.
        int textH = height - (top + 30);
        int yPos = top;
        while (!pageDone) {
            // Scans to the end of the word: a space, ';', '%' or the last character.
            for (; start < last && info[nextMessage].charAt(start) != ' ' && info[nextMessage].charAt(start) != ';'
                    && info[nextMessage].charAt(start) != '%'; start++) {
            }
            // The trailing space stays part of the word, so word widths include the gap; ';' and
            // '%' are left for the checks below.
            if (info[nextMessage].charAt(start) != ';' && info[nextMessage].charAt(start) != '%' && start <= last) {
                start++;
            }
            // Copies the word into the 32-character buffer; only its first two characters are read
            // for the symbol test.
            info[nextMessage].getChars(wordStart, start, chars, 0);
            if (chars[0] == '#') {
                // Symbol statt Text
                int markFrame = chars[1] - 48;
                // A "#n" word draws frame n of itemFrameMark and advances 18 pixels. It leaves
                // that sequence on itemSgfx, which the callers clear before play.
                itemSgfx.setSequence(itemFrameMark);
                itemSgfx.setFrame(markFrame);
                itemSgfx.setPosition(xPos, yPos - 2);
                itemSgfx.draw(gMessage);
                xPos += 18;
            } else {
                String word = new String(chars, 0, start - wordStart);
                if (xPos + fontSmall.stringWidth(word) > width - xOfs) {
                    yPos += 14;
                    xPos = xOfs;
                    if (nextMessageStart == 0) {
                        nextMessageStart = wordStart;
                    }
                }
                // A word that no longer fits vertically ends the page; start moves back before the
                // word, so the word is not counted as finished.
                if (yPos + fontSmall.getCharHeight() <= top + textH) {
                    if (heading) {
                        fontMedium.draw(gMessage, word, xPos, yPos, fontMedium.stringWidth(word), fontMediumH, 8);
                        heading = false;
                    } else {
                        fontSmall.draw(gMessage, word, xPos, yPos, fontSmall.stringWidth(word), fontSmallH, 8);
                    }
                    xPos += fontSmall.stringWidth(word);
                } else {
                    start = wordStart - 1;
                    pageDone = true;
                }
            }
            // ";" erzeugt eine neue Zeile
            if (start < last && info[nextMessage].charAt(start) == ';') {
                xPos = xOfs;
                yPos += 14;
                if (start < last) {
                    start++;
                }
                if (nextMessageStart == 0) {
                    nextMessageStart = start;
                }
            }
            // "%" erzwingt eine neue Seite
            if (start < last && info[nextMessage].charAt(start) == '%') {
                if (start < last) {
                    start++;
                }
                nextMessageStart = start;
                pageDone = true;
            }
            // The page also ends when the next line would not fit or the text is used up.
            if (yPos + fontSmall.getCharHeight() > top + textH || start >= last) {
                pageDone = true;
            }
            wordStart = start;
        }
        // The text ended on this page: OK prompt, and -1 is returned.
        if (start >= last) {
            textW = fontSmall.stringWidth("cOK");
            fontSmall.draw(gMessage, "cOK", width - fontSmall.stringWidth("cOK") >> 1, height - 20, textW, fontSmallH,
                    8);
            gMessage = null;
            return -1;
        }
        // More text follows: DOWN prompt.
        textW = fontSmall.stringWidth("dMORE");
        fontSmall.draw(gMessage, "dMORE", width - fontSmall.stringWidth("dMORE") >> 1, height - 20, textW, fontSmallH,
                8);
        gMessage = null;
        return nextMessageStart;
    }

    /**
     * The selected entry is drawn large. The other entries of the current level (menuLevel to
     * menuLevel + 8) are drawn small and counted for the menu navigation.
     */
    private final void drawMenu() {
        // The splash image sits above the menu if there is room. The tile map origin is then moved
        // to draw the stage loader's tile grid behind the menu, which is why the play origin is
        // saved before the menu opens.
        if (menuPosY - 56 > 0) {
            g.drawImage(imgSplash, (width >> 1) - 64, menuPosY - 56, 0);
        }
        TileMap.setOrigin((width >> 1) - 72, menuPosY - 52);
        StageLoader.tileGrid.draw(g);
        // menuCount also serves as the row number of the next entry drawn.
        menuCount = 0;
        for (int i = 0; i < menuText.length; i++) {
            if (menuItem[i] == menuItemCurrent + 1) {
                fontLarge.draw(g, menuText[i], width - fontLarge.stringWidth(menuText[i]) >> 1,
                        menuPosY + menuCount * fontLargeH + menuItemSpacing, fontLarge.stringWidth(menuText[i]),
                        fontLargeH, 8);
                menuCount++;
            } else if (menuItem[i] < menuLevel + 9 && menuItem[i] >= menuLevel) {
                fontSmall.draw(g, menuText[i], (width - fontSmall.stringWidth(menuText[i])) / 2,
                        menuPosY + menuCount * fontLargeH + menuItemSpacing, fontSmall.stringWidth(menuText[i]),
                        fontSmall.getCharHeight(), 8);
                menuCount++;
            }
        }
        if (height > 128) {
            // Inside a submenu (menuLevel 10 or more) the prompt is BACK; at the top level it is
            // SELECT.
            if (menuLevel >= 9) {
                String back = "lBACK";
                fontSmall.draw(g, back, width - fontSmall.stringWidth(back) >> 1, height - 20,
                        fontSmall.stringWidth(back), fontSmallH, 8);
                return;
            }
            String select = "cSELECT";
            fontSmall.draw(g, select, width - fontSmall.stringWidth(select) >> 1, height - 20,
                    fontSmall.stringWidth(select), fontSmallH, 8);
        }
    }

    // Farbvorhang beim Levelende; false wenn fertig
    private static final boolean drawTransition() {
        // On the first call, every 4-pixel column starts empty and one of three colours is chosen.
        if (transitionFrame == 0) {
            transitionColumns = new int[(width >> 2) + 2];
            transitionColor = Math.abs(random.nextInt() % 3);
        }
        // 49 frames of growth: each column grows by 2 to height / 16 + 1 pixels (2 to 11 on a
        // 160-pixel screen), up to the screen height, with a drop drawn at its tip. The 50th call
        // resets the counter and returns false.
        if (++transitionFrame < 50) {
            switch (transitionColor) {
            case 0:
                g.setColor(255, 0, 0);
                itemParticSgfx.setFrame(0);
                break;
            case 1:
                g.setColor(255, 255, 0);
                itemParticSgfx.setFrame(1);
                break;
            case 2:
                g.setColor(0, 0, 255);
                itemParticSgfx.setFrame(2);
                break;
            default:
                break;
            }
            for (int i = 0; i < transitionColumns.length; i++) {
                transitionColumns[i] += Math.abs(random.nextInt() % (height / 16)) + 2;
                if (transitionColumns[i] > height) {
                    transitionColumns[i] = height;
                }
                g.fillRect(i << 2, 0, 4, transitionColumns[i]);
                itemParticSgfx.setPosition((i << 2) - 2, transitionColumns[i] - 2);
                itemParticSgfx.draw(g);
            }
            return true;
        }
        transitionFrame = 0;
        return false;
    }

    private final void drawIntro() {
        // About screen: the splash, the word BY and the logo below it, reloaded if it was dropped;
        // if loading fails, a text stands in.
        g.drawImage(imgSplash, (width >> 1) - 64, (height >> 1) - 50, 0);
        text = "BY";
        fontLarge.draw(g, text, widthHalf - (fontLarge.stringWidth(text) >> 1), (height >> 1) - 18,
                fontLarge.stringWidth(text), fontLargeH, 8);
        try {
            if (imgLogo == null) {
                imgLogo = Image.createImage("/logo.png");
            }
            g.drawImage(imgLogo, widthHalf - 62, height >> 1, 0);
            return;
        } catch (Exception e) {
            // Ersatz, falls das Logo nicht geladen werden kann
            text = "PIXEL FORGE";
            fontLarge.draw(g, text, width - fontLarge.stringWidth(text) >> 1, height >> 1,
                    fontLarge.stringWidth(text), fontLargeH, 8);
            return;
        }
    }

    // Zeige Liste der Highscores an.
    private final void drawHighScores() {
        // Shows the first three local entries, each as a name and its decoded score: 40087 becomes
        // "4 - 87%".
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, width, height);
        clearScreen();
        text = "BEST BUCKETS";
        fontLarge.draw(g, text, width - fontLarge.stringWidth(text) >> 1, 0, fontLarge.stringWidth(text), fontLargeH,
                8);
        String[] names = hiNames;
        // The list height counts two large lines per entry for every stored name and centres the
        // block vertically.
        int listH = (fontLargeH * names.length << 1) + ((names.length << 1) - 2) * menuItemSpacing;
        int top = (getHeight() - listH) / 2 + 15;
        for (int i = 0; i < 3; i++) {
            fontMedium.draw(g, names[i], (width - fontMedium.stringWidth(names[i])) / 2,
                    top + (i * fontLargeH << 1), fontMedium.stringWidth(names[i]), fontLargeH, 8);
            String scoreText = (hiValues[i] / 10000) + " - " + (hiValues[i] % 10000) + "%";
            fontSmall.draw(g, scoreText, (width - fontSmall.stringWidth(scoreText)) / 2,
                    top + (i * fontLargeH << 1) + fontLargeH, fontSmall.stringWidth(scoreText), fontSmallH, 8);
        }
        if (height > 128) {
            String back = "lBACK";
            fontSmall.draw(g, back, width - fontSmall.stringWidth(back) >> 1, height - 20,
                    fontSmall.stringWidth(back), fontSmallH, 8);
        }
    }
}
