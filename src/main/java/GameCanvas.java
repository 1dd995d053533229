/*
 * Runs a whole MIDP game on one canvas. A background thread in run() updates the current state
 * about every 50 ms and then calls repaint(); paint() draws by the same state byte, and
 * keyPressed/keyReleased send keys to a handler for each state. Most game data sits in static
 * parallel arrays for enemies, items, shots, blasts, fireballs, floors and particles, each paired
 * with a count. Removing an entry copies the last slot over it, so any loop that removes steps its
 * index back. levelMode picks one of three play rules per level: platform, auto runner, or a
 * scrolling floor mode with fireballs. Levels load in steps over several ticks before
 * showLevelHelp starts play, and high scores and the unlocked level are kept in a record store
 * named "Game".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {
    /**
     * Raw key codes compared with keyCode before any getGameAction mapping. The left one confirms
     * on most screens and opens the pause menu during play; the right one goes back from
     * sub-screens.
     */
    private static final int softLeftKey = -6;
    private static final int softRightKey = -7;
    /**
     * When true, drawSoftKeys hands over to drawSoftKeysMirrored, which swaps the corners where
     * the left and right labels appear.
     */
    private static boolean mirrorSoftKeys = false;
    static final boolean testBuild = false;
    /**
     * Layouts use this fixed 176 by 220 size rather than getWidth()/getHeight() (drawBackground is
     * the exception). That is why 88 and 110, its halves, appear throughout as center coordinates.
     */
    static final int screenWidth = 176;
    static final int screenHeight = 220;
    /**
     * Besides leaving sounds 1 to 4 uncreated, this flag skips the pass and star images in load
     * step 7. drawGameEnd and drawPassScreen then show checkered text boxes in their place.
     */
    static boolean audioDisabled = false;
    /**
     * When set, level select stops at level 2 and the About row of the pause menu does nothing.
     * drawGameFrame also overlays a DEMO tag and the role's movement values.
     */
    private static boolean demoMode = false;
    private GameMIDlet midlet;
    private static MidiPlayer[] sounds;
    /**
     * Built from the three entered letters when the name is confirmed in onNameKey, then inserted
     * into the high scores.
     */
    static String playerName = "";
    static int spareIntA;
    static int spareIntB;
    static int fontHeight;
    static int charWidth;
    static int textCharsPerLine;
    static int textLineCount;
    /**
     * Starting character index for drawTextBlock; showLevelHelp resets it together with
     * textBlockPos when a level begins.
     */
    static int textScrollPos = 0;
    static int textBlockPos = 0;
    /**
     * Clip rectangle for drawTextBlock. Lines are drawn from textClipX and textClipY downwards in
     * fontHeight steps and wrap at textClipWidth.
     */
    static int textClipX;
    static int textClipY;
    static int textClipWidth;
    static int textClipHeight;
    private static Font font = null;
    private static Thread gameThread = null;
    private static boolean spareFlagA = false;
    /**
     * Read by playSound. It is toggled both from the settings screen and from pause menu row 2,
     * and each toggle also stops any playing sound.
     */
    private static boolean soundOn = true;
    /**
     * Flipped by the settings screen when settingsIndex is 1.
     */
    private static boolean secondOptionOn = true;
    private static boolean spareFlagB = false;
    /**
     * Diagonal shift of the checkerboard drawn by drawBackground. It drops by one per paint and
     * wraps at -32, one full period of the 32-pixel pattern, so the scroll never shows a jump.
     */
    private static int checkerOffset = 0;
    /**
     * Current screen of the state machine; run() updates, paint() draws and keyPressed routes keys
     * according to it. pausedState holds the screen to resume after hideNotify. previousState is
     * where help, scores, settings, about and level select return on the right soft key.
     */
    private static byte state = 0;
    private static byte pausedState = 0;
    private static byte previousState = -1;
    private static final byte STATE_LOGO = 0;
    private static final byte STATE_LOADING = 1;
    private static final byte STATE_MENU = 2;
    private static final byte STATE_PLAY = 3;
    private static final byte STATE_HELP = 4;
    private static final byte STATE_SETTINGS = 5;
    private static final byte STATE_ABOUT = 6;
    private static final byte STATE_PAUSE_MENU = 7;
    private static final byte STATE_SCORES = 8;
    private static final byte STATE_EXIT = 9;
    private static final byte STATE_DIALOG = 10;
    private static final byte STATE_STORY = 11;
    private static final byte STATE_GAME_END = 12;
    private static final byte STATE_RESULT = 13;
    private static final byte STATE_LEVEL_SELECT = 14;
    private static final byte STATE_CREDITS = 15;
    private static final byte STATE_DEMO_OVER = 16;
    private static final byte STATE_INTERRUPTED = 20;
    /**
     * Becomes true only after every cover and menu image has loaded. The splash ignores keys until
     * then, and run() retries loadCoverImages on every logo tick while it is false.
     */
    private static boolean coverLoaded = false;
    private static final int frameSkip = 3;
    /**
     * Counts STATE_LOADING ticks. run() calls loadNextStep with values 0 to 10, and steps 1 to 9
     * do the work. When the increment reaches loadSteps + 1 it returns to 0 and showLevelHelp
     * starts the level, so a load takes eleven ticks.
     */
    private static int loadStep = 0;
    private static final int loadSteps = 10;
    private static boolean spareFlagC = true;
    private static Image logoExtraA = null;
    private static Image logo0Image = null;
    private static Image logo1Image = null;
    private static Image logoExtraB = null;
    private static int spareIntC;
    private static int spareIntD;
    private static Image spareImageA = null;
    private static boolean showingResult = true;
    /**
     * Counts splash ticks up to logoDuration, which the constructor sets to 40. drawSplash shows
     * the first logo below 20, the second logo below 40 and the welcome screen after that; each
     * stage lasts about one second at the 50 ms tick.
     */
    private static byte logoTimer = 0;
    private static byte logoDuration = 0;
    private boolean instanceFlag;
    private static Image welcomeImage = null;
    private static byte menuAnimFrame = 0;
    /**
     * run() cycles menuAnimFrame through these indices while the main menu is shown.
     */
    private static byte[] menuAnimFrames = {0, 1, 2};
    private static Image menuImage = null;
    public static Image softKeyImage = null;
    static final int panelRightX = 189;
    static final int gridPad = 15;
    static final int slideLimit = 150;
    private static Image prevNextImage = null;
    public static byte softKeyWidth = 0;
    public static byte softKeyHeight = 0;
    private static Image arrowImage = null;
    private static Image buttonImage = null;
    private static byte buttonWidth;
    private static byte buttonHeight;
    private static Image spareImageB = null;
    private static Image spareImageC = null;
    /**
     * menu.png is cut into this many equal horizontal strips, one label per entry, so its height
     * divided by 7 gives menuItemHeight.
     */
    private static final byte MENU_ITEM_COUNT = 7;
    private static final byte MENU_START = 0;
    private static final byte MENU_SELECT = 1;
    private static final byte MENU_HELP = 2;
    private static final byte MENU_SETTINGS = 3;
    private static final byte MENU_SCORES = 4;
    private static final byte MENU_ABOUT = 5;
    private static final byte MENU_EXIT = 6;
    private static byte menuWidth = 0;
    private static byte menuItemHeight = 0;
    private static byte arrowWidth = 0;
    private static byte arrowHeight = 0;
    private static Image handImage;
    private static byte handWidth;
    private static byte handHeight;
    /**
     * drawMainMenu uses this to decide when its four-row window starts to scroll.
     */
    private static final int MENU_SCROLL_MARGIN = 2;
    private static byte menuIndex = 0;
    /**
     * Number of high-score entries, stored as records 1 to 5 of the Game record store; record 6
     * holds the unlocked level.
     */
    private static final int SCORE_COUNT = 5;
    private static String[] scoreNames;
    private static int[] scoreValues;
    private static int[] scoreExtra;
    /**
     * Set to 6 in the constructor; it sizes scoreDigitValues.
     */
    private final int scoreDigits;
    /**
     * The three letters of a high-score name. On every paint, drawNameEntry writes currentLetter
     * into the letter at nameCursor. onNameKey keeps currentLetter between the character codes 65
     * and 90, and cursorBlink flips each paint so that letter flashes.
     */
    private char nameChar0;
    private char nameChar1;
    private char nameChar2;
    private int nameCursor;
    private int currentLetter;
    private boolean cursorBlink;
    /**
     * Set when a final score beats some table entry. It decides whether the result and end screens
     * go on to name entry.
     */
    private static boolean enteringName;
    private static boolean roleFlag;
    /**
     * One-based page shown by drawHelpScreen, kept between 1 and helpPageCount by onHelpKey.
     */
    private static int helpPage = 1;
    private static int[] levelProgress;
    static int helpPageCount = 3;
    private static int spareIntE = 3;
    /**
     * Set to 1 by a page change and cleared by the next paint that draws the arrow, so the arrow
     * shows its pressed frame for a single frame.
     */
    private static int nextArrowFlash = 0;
    private static int prevArrowFlash = 0;
    private static int settingsIndex = 0;
    private static int pauseMenuIndex = 0;
    private static int aboutPage = 1;
    static int aboutPageCount = 3;
    /**
     * Flipped each tick in the play, loading and dialog states. Many animations advance only when
     * it is true, which halves their rate, and drawRole uses it to blink the role while hurt.
     */
    public static boolean animTick;
    /**
     * Cycles 0 to 3 in updateGame. Background 2 toggles its cloud shift when it is 0, which
     * happens once every four ticks.
     */
    private static byte backgroundTick;
    /**
     * Pixels the story text has moved up. scrollStory adds 2 per tick while storyScrolling is set,
     * and drawStory clears that flag once the last line is on screen.
     */
    private static short storyScroll = 0;
    private static boolean storyScrolling = true;
    private static short spareShort = 0;
    private static boolean spareFlagD = true;
    /**
     * drawSettings shows entry 2 when sound is on and entry 7 when it is off.
     */
    private static String[] settingsLabels = {"继  续", "帮  助", "声音～开", "排行榜",
            "关  于", "回主菜单", "退出游戏", "声音～关"};
    private static Image spareImageD = null;
    private static byte spareByteA;
    private static byte spareByteB;
    /**
     * Pause menu captions, in eight strips each cmdItemHeight tall. The selected row comes from
     * cmdFrontImage and other rows from cmdBackImage; strip 7 is the sound-off caption that
     * replaces strip 2.
     */
    private static Image cmdFrontImage;
    private static byte cmdItemHeight;
    private static byte cmdWidth;
    private static Image cmdBackImage;
    private static Image spareImageE = null;
    private static byte spareByteC;
    private static byte spareByteD;
    /**
     * Tile sheet for fillCheckerBox: a three-by-three grid of 12-pixel pieces for the corners,
     * edges and fill.
     */
    private static Image dialogBgImage;
    private static Image spareImageF;
    /**
     * Three strips stacked vertically, each passOverHeight tall. drawPassScreen shows the first
     * strip after a passed level and the third after a failure; drawGameEnd shows the second.
     */
    private static Image passOverImage;
    private static byte passOverWidth;
    private static byte passOverHeight;
    private static Image starImage;
    private static int starWidth;
    private static byte starHeight;
    /**
     * showLevelHelp copies carriedScore into this when a level begins; resetGame clears both.
     */
    private static int levelStartScore = 0;
    private static int carriedScore = 0;
    private static int spareIntF = 0;
    private static int spareIntG = 18;
    private static Image levelImage;
    private static byte levelImageWidth;
    private static byte levelImageHeight;
    /**
     * Paints left for the level-number banner. resetLevel sets it to 20 and drawLevelBanner counts
     * it down.
     */
    private static byte levelBannerTimer = 20;
    /**
     * Shared countdown whose meaning depends on the phase: the rise and fall while dying, the
     * fireworks delay after passLevel, and the result-screen delay set by gameOver. paint shows
     * the pass screen once it is 0 while levelPassed is set.
     */
    private static byte stateTimer = 20;
    /**
     * Digit sheets for drawNumber, each with ten digits side by side. Load step 6 fills index 0
     * from num.png.
     */
    private static Image[] digitImages;
    private static byte[] digitWidths;
    private static byte[] digitHeights;
    /**
     * Decimal digits of the score, ones first. splitScore and refreshScoreDigits fill slots 0 to
     * 4.
     */
    private static byte[] scoreDigitValues;
    private static boolean roleDying = false;
    private static boolean levelPassed = false;
    private static boolean showLevelBanner = false;
    private static int score = 0;
    private static int spareIntH = 0;
    private static int unlockedLevel = 1;
    private static byte selectedLevel = 1;
    private static byte level = 1;
    private static byte lives = 3;
    /**
     * Two frames side by side, so blockWidth is half the image width; drawBlock picks the frame
     * with itemFrameStep.
     */
    public static Image blockImage;
    public static byte blockWidth;
    public static byte blockHeight;
    /**
     * Each row holds type, x, y, frame step and current frame. At most MAX_BLASTS run at once, and
     * addBlast drops any extra.
     */
    private static int[][] blasts;
    private static final byte MAX_BLASTS = 10;
    private static byte blastCount;
    private static AnimationSprite blastSprite;
    /**
     * Besides enemy shots, this sprite supplies the fireball animation (id 2) and frame 4, the
     * ammo icon in the status bar.
     */
    private static AnimationSprite shotSprite;
    private static final byte MAX_SHOTS = 10;
    private static byte shotCount;
    /**
     * Enemy projectiles. Each row holds type, x, y, frame step, frame, x speed, y speed, and the
     * frame's half width and half height used for collision.
     */
    private static int[][] shots;
    private static Image infoImage;
    private static Image headImage;
    private static byte headWidth;
    private static byte headHeight;
    private static Image lifeImage;
    /**
     * Enemy spawn points. The first four shorts of a row hold type, tile column, tile row and a
     * spawned flag. A flag of 1 keeps spawnEnemies from creating that enemy again until
     * setSpawnState or resetSpawns clears it.
     */
    private static short[][] spawnPoints;
    private static final byte MAX_SPAWNS = 40;
    private static byte spawnCount = 0;
    /**
     * Camera target x in floor mode. advanceAutoScroll adds scrollSpeed to it each tick, and the
     * role dies if it falls behind the camera's left edge.
     */
    private static int autoScrollX;
    /**
     * Top-left of the view in world pixels, copied from TileMap after the role moves. Every draw
     * subtracts it to get screen positions.
     */
    private static int cameraX;
    private static int cameraY;
    private static int roleX;
    private static int roleY;
    private static byte roleHealth;
    private static byte[] itemCounts;
    /**
     * Proposed role position for this tick. The updaters compute it, collideRole corrects it
     * against the map, and applyRoleMove commits it and moves the old position into lastX and
     * lastY.
     */
    private static int nextX;
    private static int nextY;
    private static int lastX;
    private static int lastY;
    /**
     * World position set by setStartTile; resetLevel puts the role here.
     */
    private static int startX;
    private static int startY;
    /**
     * Collision extents read from the bounds of the current role frame, refreshed by setRoleAction
     * and animateRole.
     */
    private static byte roleHalfWidth;
    private static byte roleHeight;
    private static boolean holdingEnemy;
    private static byte roleFrameStep;
    private static int roleAnimId;
    private static int roleAction;
    private static int previousAction;
    private static byte roleFrame;
    /**
     * Direction codes used for the role: 1 left, 2 right, 3 up, 0 down, -1 none. roleKeyWay is the
     * held key, roleJumpWay the direction of the current jump and roleLastWay the facing.
     */
    private static int keyDirection = -1;
    private static int roleKeyWay = -1;
    private static int roleJumpWay = 0;
    private static int roleLastWay = 2;
    private static final byte DEFAULT_SPEED = 3;
    /**
     * Horizontal step per tick in platform mode. collideRole sets it to 2 going up a slope, 4
     * going down and DEFAULT_SPEED otherwise.
     */
    private static byte roleSpeed = 0;
    /**
     * Pixels per tick of the floor-mode scroll; it is also added to a fireball's x speed.
     */
    private static byte scrollSpeed = 3;
    private static int roleSpeedX;
    private static int roleSpeedY;
    /**
     * What the role stands on, taken from TileMap.lastBias when it lands; 0 means airborne. The
     * code hurts the role on 102, gives stronger jumps on 103 and 104, and chooses runner actions
     * by ranges of this value.
     */
    private static int groundType = 0;
    /**
     * Reset to -1 by resetLevel, bounceOnEnemy and updateSpringEnemy.
     */
    private static byte grabbedIndex = -1;
    /**
     * Ticks left in a glide. A ground jump sets it to 20, and it is counted down only while
     * gliding. Because endGlide zeroes it, a jump allows one glide.
     */
    private static byte actionTimer = 0;
    private static final byte MAX_EFFECTS = 20;
    private static Image[] floorImages;
    private static byte[] floorWidths;
    private static short[] floorHeights;
    /**
     * Floating floors of floor mode. Each row holds image type, left x, top y, a seen flag that
     * becomes 1 once on screen, and a value set to 400 that is cleared to 0 when the floor is
     * seen.
     */
    private static int[][] floors;
    private static final byte MAX_FLOORS = 10;
    private static byte floorCount = 0;
    // 各类敌人的属性表，下标为敌人类型
    private static final byte[] enemyHealth = {3, 1, 1, 2, 2, 2, 10, 15, 1, 1};
    /**
     * Ticks between direction reversals; turnEnemy reloads enemyTimer from this table.
     */
    private static final short[] enemyTurnTime = {0, 25, 0, 20, 30, 20, 120, 120, 0, 0};
    private static final byte[] enemyCooldown = {10, 10, 10, 10, 10, 20, 10, 10, 0, 0};
    /**
     * Added to the animation id when a horizontal mover turns, which selects its second animation
     * set. Entry 0 is also the roleAnimBase used when the role faces right.
     */
    private static final byte[] enemyActionOffset = {16, 4, 1, 2, 4, 2, 0, 0, 0, 0};
    /**
     * Decides whether addEnemy puts the table speed into x or into y, and whether turnEnemy
     * reverses x or y. The witch (6) and the boss (7) move vertically.
     */
    private static final boolean[] enemyMovesHorizontally = {true, true, true, true, true, true, false, false, true,
            true};
    /**
     * addEnemy starts each enemy at the negative of this value. Positive entries therefore start
     * moving left or up, and the boss's -3 starts it moving down.
     */
    private static final byte[] enemySpeed = {6, 2, 1, 2, 2, 2, 3, -3, 0, 0};
    private static final byte MAX_ENEMIES = 30;
    /**
     * Per-enemy parallel arrays. Only slots 0 to enemyCount - 1 are live, and removeEnemy keeps
     * them packed by moving the last slot into the removed one.
     */
    private static boolean[] enemyVisible;
    private static int[] enemyLastX;
    private static int[] enemyLastY;
    private static int[] enemyX;
    private static int[] enemyY;
    private static int[] enemyNextX;
    private static int[] enemyNextY;
    private static int[] enemyTimer;
    /**
     * Ticks an enemy of type below 6 may stay off screen before updateEnemies removes it; reset to
     * 200 whenever it is visible.
     */
    private static short[] enemyOffscreenTimer;
    private static byte[] enemyCooldownTimer;
    private static byte[] enemyType;
    private static byte[] enemyFrameStep;
    private static byte[] enemySpawnIndex;
    private static byte[] enemyState;
    private static byte[] enemyFacing;
    private static byte[] enemyFrame;
    private static byte[] enemySpeedX;
    private static byte[] enemySpeedY;
    private static byte[] enemyHalfWidth;
    private static byte[] enemyHeight;
    private static byte[] enemyLife;
    private static byte[] enemyHurtTimer;
    private static byte[] enemyAnimOffset;
    /**
     * Item types 0 to 3 index itemCounts and itemTargets. updateItems treats type 4 as a growing
     * block column and type 5 as the level goal.
     */
    public static final byte ITEM_LIFE = 3;
    public static final byte ITEM_AMMO = 0;
    public static final byte ITEM_GEM = 1;
    public static final byte ITEM_COIN = 2;
    private static final byte MAX_ITEMS = 20;
    private static byte itemCount = 0;
    private static AnimationSprite itemSprite;
    private static int[][] fireballs;
    private static final byte MAX_FIREBALLS = 5;
    private static byte fireballCount;
    private static int[] itemX;
    private static int[] itemY;
    /**
     * Height in pixels of a type-4 block column. updateBlock grows it while below 256 and shrinks
     * it no lower than blockMinHeight.
     */
    private static int[] itemExtent;
    private static byte[] itemType;
    private static byte[] itemFrameStep;
    private static byte[] itemSpareA;
    private static byte[] itemSpareB;
    /**
     * Before pickup, the ticks an off-screen item survives: 88 at creation and 600 once it has
     * been seen. After pickup, the ticks left in its flight to the status bar.
     */
    private static int[] itemTimer;
    private static byte[] itemFrame;
    /**
     * Set to 1 on pickup; from then on the item's x and y are screen coordinates.
     */
    private static byte[] itemCollected;
    // 拾取的道具飞向状态栏的位置
    private static final int[][] itemTargets = {{160, 10}, {80, 10}, {160, 10}, {40, 10}};
    /**
     * Half width used for block-column collision and drawing; blockMinHeight is the column's
     * resting height.
     */
    private static byte blockHalfWidth = 10;
    private static byte blockMinHeight = 54;
    /**
     * Help trigger points. Each row holds x, y, text id, a shown flag and the text id to chain
     * afterwards.
     */
    private static int[][] hints;
    /**
     * Text id that onDialogKey shows after the current dialog ends; -1 means none.
     */
    private static byte pendingHelp = 0;
    private static final byte HINT_SIZE = 8;
    private static byte hintCount;
    /**
     * Stored by paint from TextPanel.drawText. onDialogKey pages the dialog forward while it is
     * positive.
     */
    private static int dialogRemaining;
    private static TextPanel textPanel;
    private static boolean[] itemVisible;
    /**
     * Weather particles. Each row holds kind, x, y, x speed and y speed, and particleCount of them
     * are live.
     */
    private static int[][] particles;
    private static int particleCount;
    private static byte enemyCount = 0;
    private static byte spareByteE = 20;
    private static TileMap tileMap;
    /**
     * Per-level tables indexed by level - 1. levelBackground picks the bk images and skyColors.
     * levelMode picks the role rules: 0 platform, 1 auto runner, 2 scrolling floor mode.
     */
    private static final byte[] levelBackground = {2, 1, 1, 2, 3, 2, 2, 2, 1, 1, 3, 2, 2, 2, 2};
    private static final byte[] levelMode = {0, 0, 1, 0, 2, 1, 0, 0, 1, 0, 2, 1, 0, 0, 2};
    /**
     * Start tile column and row per level; loadLevel adds 5 to the row before calling
     * setStartTile.
     */
    private static final byte[][] levelStart = {{1, 11}, {1, 12}, {1, 11}, {1, 9}, {1, 3}, {1, 9}, {1, 11},
            {1, 27}, {1, 6}, {1, 117}, {1, 5}, {1, 2}, {1, 36}, {1, 27}};
    public static boolean floorMode;
    /**
     * Resource base names by sprite index. Enemy types share these indices, so
     * sprites[enemyType[i]] draws enemy i, and index 0 is the role.
     */
    private static String[] spriteNames = {"role", "e", "e2", "ciwei", "xueguai", "lo", "wupo", "boss", "boy",
            "girl"};
    /**
     * Sprite indices to load in step 3, filled through registerSprite without duplicates.
     */
    private static byte[] levelSprites;
    private static byte levelSpriteCount;
    private static Image backImage0;
    private static short backWidth0;
    private static short backHeight0;
    private static int cloudX = 0;
    private static int backOffset = 0;
    /**
     * Fill color for each background set, indexed by background - 1.
     */
    private static int[] skyColors = {3197176, 3661549, 4892053};
    private static Image backImage1;
    private static short backWidth1;
    private static short backHeight1;
    private static Image backImage2;
    private static AnimationSprite[] sprites;
    /**
     * Set by updateBlock while the role stands on a block and cleared at the end of each platform
     * update, so climbing stops one tick after the role leaves the block.
     */
    private static boolean blockTouched;
    /**
     * Offset added to roleAction to get the role's animation id: 0 when facing left, and
     * enemyActionOffset[0], which is 16, when facing right.
     */
    private static byte roleAnimBase = 11;
    /**
     * Values of roleAction; other code uses the bare numbers.
     */
    private static final byte ROLE_IDLE = 0;
    private static final byte ROLE_RUN = 1;
    private static final byte ROLE_CARRY = 2;
    private static final byte ROLE_FALL = 3;
    private static final byte ROLE_JUMP = 4;
    private static final byte ROLE_LEAP = 5;
    private static final byte ROLE_AIR = 6;
    private static final byte ROLE_DIVE = 7;
    private static final byte ROLE_GLIDE = 8;
    private static final byte ROLE_CLIMB = 14;
    private static final byte ROLE_GLIDE_END = 9;
    private static final byte ROLE_HURT = 10;
    private static final byte ROLE_DIE = 11;
    private static final byte ROLE_DIE_FLOOR = 12;
    private static final byte ROLE_FIRE = 15;
    /**
     * Ticks of invulnerability after a hit. hurtRole ignores damage while it is above 0, and
     * drawRole blinks the role.
     */
    private static byte hurtTimer = 0;
    /**
     * landRole ends airborne actions numbered above this. resetLevel sets it to 5 in platform and
     * floor mode and to 4 in runner mode.
     */
    private static byte landingAction = 0;
    private static final byte SPRITE_ROLE = 0;
    private static final byte SPRITE_E = 1;
    private static final byte SPRITE_E2 = 2;
    private static final byte SPRITE_HEDGEHOG = 3;
    private static final byte SPRITE_SNOW = 4;
    private static final byte SPRITE_LO = 5;
    private static final byte SPRITE_WITCH = 6;
    /**
     * Allocated in the constructor, where helpPageCount and aboutPageCount are set to 1.
     */
    public static int[][] helpPageStarts;
    public static int[][] aboutPageStarts;
    private static final byte SPRITE_BOSS = 7;

    /**
     * Allocates every fixed-size pool, measures the font, loads the logos and saved records, then
     * creates the text panel and the sounds. startThread comes last, so the game loop cannot run
     * before the arrays it reads exist.
     */
    public GameCanvas(GameMIDlet midlet) {
        scoreDigits = 6;
        helpPageStarts = new int[8][2];
        helpPageCount = 1;
        aboutPageStarts = new int[3][2];
        aboutPageCount = 1;
        instanceFlag = false;
        scoreNames = new String[SCORE_COUNT];
        scoreValues = new int[SCORE_COUNT];
        scoreExtra = new int[SCORE_COUNT];
        enteringName = false;
        itemCounts = new byte[4];
        this.midlet = midlet;
        sprites = new AnimationSprite[10];
        spawnPoints = new short[MAX_SPAWNS][5];
        fireballs = new int[MAX_FIREBALLS][8];
        digitImages = new Image[4];
        digitWidths = new byte[4];
        digitHeights = new byte[4];
        floors = new int[MAX_FLOORS][5];
        levelSprites = new byte[9];
        scoreDigitValues = new byte[scoreDigits];
        storyScroll = 0;
        // charWidth is the width of one wide CJK character; drawWrappedLine divides by it to make
        // its first guess of characters per line.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        charWidth = font.stringWidth("啊");
        fontHeight = font.getHeight();
        unlockedLevel = 1;
        blasts = new int[MAX_BLASTS][5];
        shots = new int[MAX_SHOTS][9];
        hints = new int[10][5];
        levelProgress = new int[5];
        levelProgress[0] = 0;
        logoDuration = 40;
        coverLoaded = false;
        loadLogoImages();
        state = STATE_LOGO;
        loadStep = 0;
        // loadRecords fills scoreValues and scoreNames, which are allocated above.
        loadRecords();
        enemyVisible = new boolean[MAX_ENEMIES];
        enemyX = new int[MAX_ENEMIES];
        enemyY = new int[MAX_ENEMIES];
        enemyNextX = new int[MAX_ENEMIES];
        enemyNextY = new int[MAX_ENEMIES];
        enemyLastX = new int[MAX_ENEMIES];
        enemyLastY = new int[MAX_ENEMIES];
        enemyType = new byte[MAX_ENEMIES];
        enemySpawnIndex = new byte[MAX_ENEMIES];
        enemyFrame = new byte[MAX_ENEMIES];
        enemyFrameStep = new byte[MAX_ENEMIES];
        enemyState = new byte[MAX_ENEMIES];
        enemyAnimOffset = new byte[MAX_ENEMIES];
        enemyFacing = new byte[MAX_ENEMIES];
        enemySpeedX = new byte[MAX_ENEMIES];
        enemySpeedY = new byte[MAX_ENEMIES];
        enemyHalfWidth = new byte[MAX_ENEMIES];
        enemyHeight = new byte[MAX_ENEMIES];
        enemyLife = new byte[MAX_ENEMIES];
        enemyHurtTimer = new byte[MAX_ENEMIES];
        enemyTimer = new int[MAX_ENEMIES];
        enemyCooldownTimer = new byte[MAX_ENEMIES];
        enemyOffscreenTimer = new short[MAX_ENEMIES];
        floorImages = new Image[3];
        floorWidths = new byte[3];
        floorHeights = new short[3];
        itemX = new int[MAX_ITEMS];
        itemY = new int[MAX_ITEMS];
        itemExtent = new int[MAX_ITEMS];
        itemType = new byte[MAX_ITEMS];
        itemCollected = new byte[MAX_ITEMS];
        itemTimer = new int[MAX_ITEMS];
        itemFrameStep = new byte[MAX_ITEMS];
        itemSpareA = new byte[MAX_ITEMS];
        itemSpareB = new byte[MAX_ITEMS];
        itemFrame = new byte[MAX_ITEMS];
        itemVisible = new boolean[MAX_ITEMS];
        particles = new int[20][5];
        try {
            // Failure to build the text panel is only logged; dialogs and the help and about pages
            // depend on it.
            textPanel = new TextPanel(font);
            textPanel.setPanel(20, 15, true);
        } catch (Exception e) {
            System.out.println("create dialog error " + e);
        }
        try {
            // Slot 0 is created whatever audioDisabled says; slots 1 to 4 stay null when it is
            // set. Each sound helper checks its slot for null before use.
            sounds = new MidiPlayer[5];
            sounds[0] = new MidiPlayer("pick");
            if (!audioDisabled) {
                sounds[1] = new MidiPlayer("1up");
                sounds[2] = new MidiPlayer("fire");
                sounds[3] = new MidiPlayer("pass");
                sounds[4] = new MidiPlayer("lost");
            }
        } catch (Exception e) {
            System.out.println("create sound error " + e);
        }
        startThread();
    }

    public void startThread() {
        // gameThread is static, so further calls start no second loop while one exists.
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * The progress bar fills 52 * loadStep / loadSteps pixels: 26 at step 5 and the full 52 at
     * step 10.
     */
    private void drawLoading(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(24172);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(16777215);
        g.setColor(4759487);
        g.fillRect(58, 106, 60, 8);
        g.setColor(5271719);
        g.fillRect(60, 107, 56, 6);
        g.setColor(13098991);
        g.fillRect(62, 109, 52 * loadStep / loadSteps, 2);
        g.setColor(16777215);
    }

    /**
     * 加载 logo 图片资源
     */
    private void loadLogoImages() {
        // A failed load leaves the remaining images null and is only logged.
        try {
            logo0Image = Image.createImage("/logo0.png");
            logo1Image = Image.createImage("/logo1.png");
            welcomeImage = Image.createImage("/wel.png");
        } catch (Exception e) {
            System.out.println("loadlogoRes Error " + e);
        }
    }

    /** 释放 logo 图片资源 */
    private void releaseLogoImages() {
        // welcomeImage is kept because the main menu draws it.
        logoExtraA = null;
        logo1Image = null;
        logo0Image = null;
        logoExtraB = null;
    }

    /**
     * 绘制启动画面
     *
     * @param g 屏幕绘图的图形上下文
     */
    private void drawSplash(Graphics g) {
        // Anchor 3 centers each image on the screen middle at (88, 110). The key prompt appears
        // only in the final stage, the same stage in which onSplashKey accepts a key.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(16777215);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (logoTimer < 20) {
            g.drawImage(logo0Image, 88, 110, 3);
        } else if (logoTimer < logoDuration) {
            g.drawImage(logo1Image, 88, 110, 3);
        } else {
            g.drawImage(welcomeImage, 88, 110, 3);
            drawOutlinedText(g, "按任意键继续", 13953408, 1595909, 88, 180, 17);
        }
    }

    /**
     * 处理启动页的按键逻辑
     *
     * @param keyCode 按下的键码
     */
    private void onSplashKey(int keyCode) {
        // Any key works, but only once the cover images are loaded and the splash timer has
        // reached logoDuration.
        if (coverLoaded && logoTimer == logoDuration) {
            state = STATE_MENU;
            releaseLogoImages();
        }
    }

    /** 加载封面及菜单图片资源 */
    private void loadCoverImages() {
        // Images kept from earlier calls are reused; arrow and hand are reloaded on each call.
        // Frame sizes come from the sheet layouts: bs.png has three frames across, button, arrow
        // and hand have two, menu.png has seven strips down and cmdfront.png eight. coverLoaded is
        // set only if every load succeeds.
        try {
            if (welcomeImage == null) {
                welcomeImage = Image.createImage("/wel.png");
            }
            if (prevNextImage == null) {
                prevNextImage = Image.createImage("/prenext.png");
            }
            if (softKeyImage == null) {
                softKeyImage = Image.createImage("/bs.png");
            }
            // The byte casts hold frame sizes correctly only up to 127 pixels.
            softKeyWidth = (byte) (softKeyImage.getWidth() / 3);
            softKeyHeight = (byte) softKeyImage.getHeight();
            if (menuImage == null) {
                menuImage = Image.createImage("/menu.png");
            }
            menuWidth = (byte) menuImage.getWidth();
            menuItemHeight = (byte) (menuImage.getHeight() / MENU_ITEM_COUNT);
            if (buttonImage == null) {
                buttonImage = Image.createImage("/button.png");
            }
            buttonWidth = (byte) (buttonImage.getWidth() / 2);
            buttonHeight = (byte) buttonImage.getHeight();
            if (cmdFrontImage == null) {
                cmdFrontImage = Image.createImage("/cmdfront.png");
            }
            cmdWidth = (byte) cmdFrontImage.getWidth();
            cmdItemHeight = (byte) (cmdFrontImage.getHeight() / 8);
            if (dialogBgImage == null) {
                dialogBgImage = Image.createImage("/diabg.png");
            }
            arrowImage = Image.createImage("/arrow.png");
            arrowWidth = (byte) (arrowImage.getWidth() / 2);
            arrowHeight = (byte) arrowImage.getHeight();
            handImage = Image.createImage("/hand.png");
            handWidth = (byte) (handImage.getWidth() / 2);
            handHeight = (byte) handImage.getHeight();
            coverLoaded = true;
        } catch (Exception e) {
            System.out.println("loadCoverRes " + e);
            coverLoaded = false;
        }
    }

    /** 释放封面图资源 */
    private void releaseCoverImages() {
        // loadCoverImages brings these back when the game returns to the menu.
        welcomeImage = null;
        menuImage = null;
        buttonImage = null;
        handImage = null;
    }

    /**
     * 绘制全部菜单项的封面选择界面
     *
     * @param g 屏幕绘图的图形上下文
     */
    private void drawFullMenu(Graphics g) {
        // The selected button shows the second half of button.png by drawing the sheet one frame
        // width to the left inside its clip. Each label shows its own strip of menu.png by
        // shifting the sheet up by i strips.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(welcomeImage, 0, 0, 20);
        int boxX = 25;
        int boxY = 30;
        fillCheckerBox(g, boxX, boxY, screenWidth - 2 * boxX, screenHeight - 2 * boxY);
        int left = 35;
        int top = 40;
        int labelX = left + 35;
        int labelY = top + 10;
        int buttonX = labelX - 10;
        int buttonY = labelY - 2;
        int itemH = 20;
        int cursorX = left + 6;
        int cursorY = top + 8 + menuIndex * itemH;
        g.setClip(cursorX, cursorY, arrowWidth, arrowHeight);
        g.drawImage(arrowImage, cursorX, cursorY, 20);
        for (int i = 0; i < MENU_ITEM_COUNT; i++) {
            g.setClip(buttonX, buttonY + i * itemH, buttonWidth, buttonHeight);
            if (i != menuIndex) {
                g.drawImage(buttonImage, buttonX, buttonY + i * itemH, 20);
            } else {
                g.drawImage(buttonImage, buttonX - buttonWidth, buttonY + i * itemH, 20);
            }
            g.setClip(labelX, labelY + i * itemH, menuWidth, menuItemHeight);
            g.drawImage(menuImage, labelX, labelY + i * itemH - i * menuItemHeight, 20);
        }
    }

    /**
     * 绘制主菜单，一次显示四项并随选择项滚动
     *
     * @param g 屏幕绘图的图形上下文
     */
    private void drawMainMenu(Graphics g) {
        // Draws four of the seven entries over the welcome image. Rows are buttonHeight + 6 apart,
        // and the arrow sits 5 pixels left of the selected button.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(welcomeImage, 88, 110, 3);
        int boxX = 18;
        int boxY = 30;
        fillCheckerBox(g, boxX, boxY, screenWidth - 2 * boxX, screenHeight - 2 * boxY);
        int buttonX = (screenWidth - buttonWidth) / 2;
        int buttonTop = boxY + 30;
        int labelX = (screenWidth - menuWidth) / 2;
        int labelTop = buttonTop + 2;
        int itemH = buttonHeight + 6;
        int margin = MENU_SCROLL_MARGIN;
        int visible = 4;
        int first;
        // Picks the first of the four visible rows. Indices 0 and 1 show rows 0 to 3, indices 5
        // and 6 show rows 3 to 6, and in between first is menuIndex - 1; for example, index 3
        // shows rows 2 to 5.
        if (menuIndex < margin) {
            first = 0;
        } else if (menuIndex >= MENU_ITEM_COUNT - visible + margin) {
            first = MENU_ITEM_COUNT - visible;
        } else {
            first = menuIndex - margin + 1;
        }
        for (int i = first; i < first + visible; i++) {
            int y = buttonTop + (i - first) * itemH;
            int fy = labelTop + (i - first) * itemH;
            g.setClip(buttonX, y, buttonWidth, buttonHeight);//选择项背景
            int index = i;
            if (index == menuIndex) {
                g.drawImage(buttonImage, buttonX - buttonWidth, y, 20);
                g.setClip(buttonX - 5 - arrowWidth, fy, arrowWidth, arrowHeight);//选择箭头
                g.drawImage(arrowImage, buttonX - 5 - arrowWidth, fy, 20);
            } else {
                g.drawImage(buttonImage, buttonX, y, 20);
            }
            g.setClip(labelX, fy, menuWidth, menuItemHeight);//菜单
            // Shifting menu.png up by index strips puts that entry's label inside the clip.
            g.drawImage(menuImage, labelX, fy - index * menuItemHeight, 20);
        }
    }

    /**
     * 主菜单按键逻辑处理
     *
     * @param keyCode 按下的键码
     */
    private void onMenuKey(int keyCode) {
        int action;
        // The left soft key counts as FIRE. Up/left and down/right move the selection and stop at
        // the ends rather than wrapping.
        if (keyCode == softLeftKey) {
            action = FIRE;
        } else {
            action = getGameAction(keyCode);
        }
        if ((action == LEFT || action == UP) && --menuIndex < 0) {
            menuIndex = 0;
        }
        if ((action == RIGHT || action == DOWN) && ++menuIndex > MENU_ITEM_COUNT - 1) {
            menuIndex = MENU_ITEM_COUNT - 1;
        }
        if (action == FIRE) {
            switch (menuIndex) {
                case MENU_START:
                    // startLevel resets lives and score before loading level 1.
                    startLevel(1);
                    break;
                case MENU_SELECT:
                    // Each sub-screen records the menu as previousState, so its back key returns
                    // here.
                    previousState = state;
                    state = STATE_LEVEL_SELECT;
                    break;
                case MENU_HELP:
                    previousState = state;
                    state = STATE_HELP;
                    break;
                case MENU_SETTINGS:
                    previousState = state;
                    state = STATE_SETTINGS;
                    break;
                case MENU_SCORES:
                    previousState = state;
                    state = STATE_SCORES;
                    break;
                case MENU_ABOUT:
                    previousState = state;
                    state = STATE_ABOUT;
                    break;
                case MENU_EXIT:
                    exitGame();
                    break;
                default:
                    break;
            }
        }
    }

    /** 释放关卡资源并回到主菜单 */
    private void returnToMenu() {
        // Level sprites and tiles are released before the cover images reload, and the images are
        // ready before the state changes to the menu that draws them.
        releaseExtras();
        releaseLevel();
        loadCoverImages();
        stopAllSounds();
        state = STATE_MENU;
        menuIndex = 0;
        System.gc();
    }

    /**
     * prevNextImage holds arrow frames 12 pixels apart, and each 6 by 11 clip shows one of them.
     * The flash flags draw the neighbouring frame for one paint after a page turn.
     */
    private void drawHelpScreen(Graphics g) {
        drawBackground(g);
        TextPanel.drawHelpPage(g, helpPage);
        if (helpPage < helpPageCount) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setClip(170, 105, 6, 11);
            if (nextArrowFlash == 1) {
                g.drawImage(prevNextImage, 152, 105, 20);
                nextArrowFlash = 0;
            } else {
                g.drawImage(prevNextImage, 164, 105, 20);
            }
        }
        if (helpPage > 1) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.clipRect(0, 105, 6, 11);
            if (prevArrowFlash == 1) {
                g.drawImage(prevNextImage, -12, 105, 20);
                prevArrowFlash = 0;
            } else {
                g.drawImage(prevNextImage, 0, 105, 20);
            }
        }
        drawSoftKeys(g, false, true);
    }

    /**
     * 帮助页按键逻辑处理
     *
     * @param keyCode 按下的键码
     */
    private void onHelpKey(int keyCode) {
        // The right soft key goes back to previousState and resets to page 1. Left and right
        // change the page within 1 to helpPageCount and set a flash flag only when the page
        // actually changed.
        if (keyCode == softRightKey) {
            helpPage = 1;
            state = previousState;
            menuIndex = 0;
        }
        int action = getGameAction(keyCode);
        if (action == LEFT) {
            if (--helpPage < 1) {
                helpPage = 1;
            } else {
                prevArrowFlash = 1;
            }
        }
        if (action == RIGHT) {
            if (++helpPage > helpPageCount) {
                helpPage = helpPageCount;
            } else {
                nextArrowFlash = 1;
            }
        }
    }

    /**
     * Resets the clip to the full screen first, because sprite and tile drawing leave small clips
     * behind.
     */
    private static final void fillRoundPanel(Graphics g, int x, int y, int width, int height, int arcSize, int color) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(color);
        g.fillRoundRect(x, y, width, height, arcSize, arcSize);
    }

    /**
     * Draws the string four times, shifted one pixel each way, in the edge color, then once on top
     * in the fill color, which gives a one-pixel outline. The clip is reset for the same reason as
     * in fillRoundPanel.
     */
    public static final void drawOutlinedText(Graphics g, String s, int edgeColor, int fillColor, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(edgeColor);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(fillColor);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Reads high scores and the unlocked level from the Game store, or creates the store with
     * defaults when it is empty.
     */
    private void loadRecords() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("Game", true);
            // An existing store is read as five score records, each an int score followed by a UTF
            // name, and then record 6, the unlocked level.
            if (rs.getNumRecords() > 0) {
                for (int i = 0; i < SCORE_COUNT; i++) {
                    byte[] data = rs.getRecord(1 + i);
                    DataInputStream is = new DataInputStream(new ByteArrayInputStream(data, 0, data.length));
                    scoreValues[i] = is.readInt();
                    scoreNames[i] = is.readUTF();
                }
                byte[] data = rs.getRecord(6);//第六条记录保存已经解锁的关卡数
                unlockedLevel = new DataInputStream(new ByteArrayInputStream(data, 0, data.length)).readInt();
            } else {
                // On first run the defaults are written on the adding path, so the new records get
                // ids 1 to 5 for scores and 6 for the level, matching the ids read above.
                for (int i = 0; i < SCORE_COUNT; i++) {
                    scoreValues[i] = 0;
                    scoreNames[i] = "N/A";
                }
                saveHiScores(true);
                saveUnlockedLevel(true);
            }
        } catch (Exception e) {
            // Any read failure closes and deletes the whole store so the next start recreates it
            // with defaults; values already read stay in memory.
            System.out.println("create score error " + e);
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
                RecordStore.deleteRecordStore("Game");
            } catch (Exception e1) {
                System.out.println("rs close error " + e1);
            }
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Inserts at the first entry the score equals or beats, shifting lower entries down and
     * dropping the last. For example, with [500, 300, 300, 100, 0] a new 300 goes in at index 1,
     * giving [500, 300 (new), 300, 300, 100]. It then saves. A score below every entry changes
     * nothing.
     */
    private void insertHiScore(int score, String name) {
        for (int i = 0; i < SCORE_COUNT; i++) {
            if (score >= scoreValues[i]) {
                for (int j = 4; j > i; j--) {
                    scoreValues[j] = scoreValues[j - 1];
                    scoreNames[j] = scoreNames[j - 1];
                }
                scoreValues[i] = score;
                scoreNames[i] = name;
                saveHiScores(false);
                return;
            }
        }
    }

    /**
     * With init, the five records are appended in order; otherwise records 1 to 5 are overwritten
     * in place. Write failures are silently swallowed.
     */
    private void saveHiScores(boolean init) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("Game", true);
            for (int i = 0; i < SCORE_COUNT; i++) {
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                final DataOutputStream os = new DataOutputStream(baos);
                os.writeInt(scoreValues[i]);
                os.writeUTF(scoreNames[i]);
                os.flush();
                os.close();

                final byte[] data = baos.toByteArray();
                if (init) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1 + i, data, 0, data.length);
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * With init, unlockedLevel is reset to 1 and appended, landing after the five score records as
     * record 6; otherwise record 6 is overwritten.
     */
    private static void saveUnlockedLevel(boolean init) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("Game", true);
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final DataOutputStream os = new DataOutputStream(baos);
            if (init) {
                unlockedLevel = 1;
            }
            os.writeInt(unlockedLevel);
            os.flush();
            os.close();

            final byte[] data = baos.toByteArray();
            if (init) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(6, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * 判断玩家是否有资格进入排行榜
     *
     * @param score 玩家的分数
     * @return true 有资格
     */
    private static boolean qualifiesForRank(int score) {
        // Requires strictly beating some entry, while insertHiScore inserts at the first entry the
        // score equals; a score equal to the lowest entry does not open name entry.
        for (int i = 0; i < SCORE_COUNT; i++) {
            if (score > scoreValues[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * 绘制玩家的输入名称
     *
     * @param g 屏幕绘图的图形上下文
     */
    private void drawNameEntry(Graphics g) {
        // Flipping cursorBlink on each paint makes the letter under the cursor flash at half the
        // paint rate.
        cursorBlink = !cursorBlink;
        fillCheckerBox(g, 20, 10, 136, 200);
        g.setClip(0, 0, screenWidth, screenHeight);
        int nameX = 68;
        int centerY = 110;
        g.setColor(0);
        g.setFont(font);
        g.drawString("进入排行榜", 88, centerY - 40, 17);
        g.drawString("请输入名字:", 88, centerY - 20, 17);
        g.drawString("左右键更改姓名", 88, centerY + 20, 17);
        g.drawString("按左软键保存", 88, centerY + 35, 17);
        g.setColor(16711680);
        // The letter at nameCursor is set from currentLetter here and blinks; the other two are
        // drawn steadily. The three slots sit 10, 20 and 30 pixels right of nameX.
        switch (nameCursor) {
            case 0:
                nameChar0 = (char) currentLetter;
                if (cursorBlink) {
                    g.drawString("" + nameChar0, nameX + 10, centerY, 20);
                }
                g.drawString("" + nameChar1, nameX + 10 + 10, centerY, 20);
                g.drawString("" + nameChar2, nameX + 20 + 10, centerY, 20);
                break;
            case 1:
                nameChar1 = (char) currentLetter;
                if (cursorBlink) {
                    g.drawString("" + nameChar1, nameX + 10 + 10, centerY, 20);
                }
                g.drawString("" + nameChar0, nameX + 10, centerY, 20);
                g.drawString("" + nameChar2, nameX + 20 + 10, centerY, 20);
                break;
            default:
                nameChar2 = (char) currentLetter;
                if (cursorBlink) {
                    g.drawString("" + nameChar2, nameX + 20 + 10, centerY, 20);
                }
                g.drawString("" + nameChar1, nameX + 10 + 10, centerY, 20);
                g.drawString("" + nameChar0, nameX + 10, centerY, 20);
                break;
        }
        drawSoftKeys(g, true, false);
    }

    /**
     * 格式化分数字符串
     *
     * @param val 分数
     * @param pad 位数
     * @return 补零后的分数，位数不够时全部为 9
     */
    private String padScore(int val, int pad) {
        // Left-pads with zeros to pad digits; a value with more digits than pad becomes all nines.
        // For example, 42 with pad 6 gives "000042" and 1234567 gives "999999".
        String res = "";
        final int zeros = pad - String.valueOf(val).length();
        if (zeros < 0) {
            for (int i = 0; i < pad; i++) {
                res += "9";
            }
            return res;
        }
        for (int i = 0; i < zeros; i++) {
            res += "0";
        }
        return res + val;
    }

    /**
     * 处理排行榜的按键
     *
     * @param keyCode 按下的键码
     */
    private void onScoresKey(int keyCode) {
        // Only the right soft key acts; it returns to the menu or to the pause menu, whichever
        // opened the table.
        if (keyCode == softRightKey) {
            state = previousState;
        }
    }

    /**
     * 绘制排行榜
     *
     * @param g        屏幕绘图的图形上下文
     * @param textFont 字体
     */
    private void drawScores(Graphics g, Font textFont) {
        // Draws the five entries as name, dots and a six-digit padded score, one row every
        // lineHeight + 8 pixels.
        drawBackground(g);
        int boxX = 15;
        int boxY = 10;
        fillCheckerBox(g, boxX, boxY, screenWidth - 2 * boxX, screenHeight - 2 * boxY);
        g.setFont(font);
        g.setColor(16777215);
        int lineHeight = textFont.getHeight();
        // The shift binds after the subtraction, so this is half the space left by six rows of
        // font height plus 5. With a 14-pixel font that is (220 - 114) / 2 = 53.
        int y = screenHeight - (font.getHeight() + 5) * 6 >> 1;
        drawOutlinedText(g, "排行榜", 16766440, 6751562, 88, y - 8, 17);
        for (int i = 0; i < SCORE_COUNT; i++) {
            y += lineHeight + 8;
            g.setColor(6751562);
            drawOutlinedText(g, scoreNames[i], 16766440, 6751562, boxX + 15, y, 20);
            drawOutlinedText(g, "...", 13953408, 6751562, 78, y - 3, 17);
            drawOutlinedText(g, padScore(scoreValues[i], 6), 13953408, 1595909, 98, y, 20);
        }
        drawSoftKeys(g, false, true);
    }

    /**
     * 测试版结束画面
     *
     * @param g 屏幕绘图的图形上下文
     */
    private void drawDemoOver(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(16777215);
        g.setFont(Font.getDefaultFont());
        g.drawString("测试版结束", 88, 30, 17);
        g.drawString("任意键返回主菜单", 88, 60, 17);
        g.drawString("DEMO VERSION OVER", 88, 110, 17);
        g.drawString("RETURN TO MENU", 88, 140, 17);
    }

    /**
     * Shows selectedLevel, which onLevelSelectKey keeps between 1 and unlockedLevel.
     */
    private void drawLevelSelect(Graphics g) {
        drawBackground(g);
        int x = 20;
        int y = 10;
        fillCheckerBox(g, x, y, screenWidth - 2 * x, screenHeight - 2 * y);
        g.setFont(font);
        drawOutlinedText(g, "选择继续关卡", 0, 65535, 88, 30, 17);
        drawOutlinedText(g, "第 " + selectedLevel + " 关", 0, 65535, 88, 50, 17);
        drawOutlinedText(g, "左右键选择", 0, 65535, 88, 70, 17);
        drawSoftKeys(g, true, true);
    }

    /**
     * 绘制游戏设置
     *
     * @param g 屏幕绘图的图形上下文
     */
    private void drawSettings(Graphics g) {
        // Shows only the sound row and its current caption inside a checkered box.
        drawBackground(g);
        int boxX = 20;
        int boxY = 55;
        fillCheckerBox(g, boxX, boxY, screenWidth - 2 * boxX, screenHeight - 2 * boxY);
        drawSoftKeys(g, true, true);
        g.setClip(0, 0, screenWidth, screenHeight);
        int left = 43;
        int labelX = left + 30;
        int cursorX = left + 5;
        // Drawing the sheet one frame to the left puts the second frame of arrow.png inside the
        // clip.
        g.setClip(cursorX, 100, arrowWidth, arrowHeight);
        g.drawImage(arrowImage, cursorX - arrowWidth, 100, 20);
        int labelIndex;
        if (soundOn) {
            labelIndex = 2;
        } else {
            labelIndex = 7;
        }
        drawOutlinedText(g, settingsLabels[labelIndex], 13953408, 1595909, labelX, 98, 20);
    }

    /**
     * 处理设置界面的按键逻辑
     *
     * @param keyCode 按下的键码
     */
    private void onSettingsKey(int keyCode) {
        // With settingsIndex at 0, the left soft key toggles sound and stops any playing sound.
        // The right soft key goes back and resets both menuIndex and settingsIndex.
        if (keyCode == softLeftKey) {
            switch (settingsIndex) {
                case 0:
                    soundOn = !soundOn;
                    stopAllSounds();
                    break;
                case 1:
                    secondOptionOn = !secondOptionOn;
                    break;
                default:
                    break;
            }
        }
        if (keyCode == softRightKey) {
            state = previousState;
            menuIndex = 0;
            settingsIndex = 0;
        }
    }

    /**
     * 选关界面按键逻辑处理
     *
     * @param key 按下的键码
     */
    private void onLevelSelectKey(int key) {
        // The soft keys are matched first, so they never reach getGameAction. Right and left move
        // selectedLevel, which stays within 1 to unlockedLevel, and within 1 to 2 in demo mode.
        switch (key) {
            case softRightKey:
                menuIndex = 0;
                state = previousState;
                return;
            case softLeftKey:
                startLevel(selectedLevel);
                return;
            default: {
                int action = getGameAction(key);
                if (action == LEFT) {
                    selectedLevel--;
                    if (selectedLevel < 1) {
                        selectedLevel = 1;
                    }
                }
                if (action == RIGHT) {
                    selectedLevel++;
                    if (selectedLevel > unlockedLevel) {
                        selectedLevel = (byte) unlockedLevel;
                    }
                    if (demoMode && selectedLevel > 2) {
                        selectedLevel = 2;
                    }
                }
                return;
            }
        }
    }

    /**
     * Same layout and arrow flashing as drawHelpScreen, for the about pages.
     */
    private void drawAboutScreen(Graphics g) {
        drawBackground(g);
        TextPanel.drawAboutPage(g, aboutPage);
        if (aboutPage < aboutPageCount) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setClip(170, 105, 6, 11);
            if (nextArrowFlash == 1) {
                g.drawImage(prevNextImage, 152, 105, 20);
                nextArrowFlash = 0;
            } else {
                g.drawImage(prevNextImage, 164, 105, 20);
            }
        }
        if (aboutPage > 1) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.clipRect(0, 105, 6, 11);
            if (prevArrowFlash == 1) {
                g.drawImage(prevNextImage, -12, 105, 20);
                prevArrowFlash = 0;
            } else {
                g.drawImage(prevNextImage, 0, 105, 20);
            }
        }
        drawSoftKeys(g, false, true);
    }

    /**
     * 关于页按键逻辑处理
     *
     * @param keyCode 按下的键码
     */
    private void onAboutKey(int keyCode) {
        // Same paging rules as onHelpKey, applied to aboutPage and aboutPageCount.
        if (keyCode == softRightKey) {
            aboutPage = 1;
            state = previousState;
            menuIndex = 0;
        }
        int action = getGameAction(keyCode);
        if (action == LEFT) {
            if (--aboutPage < 1) {
                aboutPage = 1;
            } else {
                prevArrowFlash = 1;
            }
        }
        if (action == RIGHT) {
            if (++aboutPage > aboutPageCount) {
                aboutPage = aboutPageCount;
            } else {
                nextArrowFlash = 1;
            }
        }
    }

    /**
     * 绘制游戏中的暂停菜单，第三项为声音开关
     *
     * @param g 屏幕绘图的图形上下文
     */
    private void drawPauseMenu(Graphics g) {
        // Seven rows 16 pixels apart over a checkered box, with the arrow at the selected row.
        int left = 43;
        int top = 40;
        int labelX = left + 28;
        int labelY = top + 10;
        int itemH = 16;
        int cursorX = left + 6;
        int cursorY = top + 8 + pauseMenuIndex * itemH;
        int boxX = left - 15;
        int boxY = top - 15;
        fillCheckerBox(g, boxX, boxY, screenWidth - 2 * boxX, screenHeight - 2 * boxY);
        g.setClip(cursorX, cursorY, arrowWidth, arrowHeight);
        g.drawImage(arrowImage, cursorX - arrowWidth, cursorY, 20);
        // Unselected rows show strip i of cmdBackImage. Row 2 is skipped here because its strip
        // depends on soundOn.
        for (int i = 0; i < 7; i++) {
            g.setClip(labelX, labelY + i * itemH, cmdWidth, cmdItemHeight);
            if (i != 2 && i != pauseMenuIndex) {
                g.drawImage(cmdBackImage, labelX, labelY + i * itemH - i * cmdItemHeight, 20);
            }
        }
        // The selected row comes from cmdFrontImage. Row 2, the sound toggle, uses strip 2 when
        // sound is on and strip 7 when off, taken from the front image when selected and from the
        // back image otherwise.
        g.setClip(labelX, labelY + pauseMenuIndex * itemH, cmdWidth, cmdItemHeight);
        if (pauseMenuIndex != 2) {
            g.drawImage(cmdFrontImage, labelX, labelY + pauseMenuIndex * itemH - pauseMenuIndex * cmdItemHeight, 20);
            g.setClip(labelX, labelY + 2 * itemH, cmdWidth, cmdItemHeight);
            if (!soundOn) {
                g.drawImage(cmdBackImage, labelX, labelY + 2 * itemH - 7 * cmdItemHeight, 20);
            } else {
                g.drawImage(cmdBackImage, labelX, labelY + 2 * itemH - 2 * cmdItemHeight, 20);
            }
        } else if (!soundOn) {
            g.drawImage(cmdFrontImage, labelX, labelY + 2 * itemH - 7 * cmdItemHeight, 20);
        } else {
            g.drawImage(cmdFrontImage, labelX, labelY + 2 * itemH - 2 * cmdItemHeight, 20);
        }
        drawSoftKeys(g, true, true);
    }

    /**
     * 处理暂停菜单的按键
     *
     * @param keyCode 按下的键码
     */
    private void onPauseMenuKey(int keyCode) {
        // Row actions: resume, help, sound toggle, scores, about (not in demo mode), back to menu,
        // exit. The right soft key resumes play from any row.
        if (keyCode == softLeftKey) {
            switch (pauseMenuIndex) {
                case 0:
                    state = STATE_PLAY;
                    break;
                case 1:
                    previousState = state;
                    state = STATE_HELP;
                    break;
                case 2:
                    soundOn = !soundOn;
                    stopAllSounds();
                    break;
                case 3:
                    previousState = state;
                    state = STATE_SCORES;
                    break;
                case 4:
                    if (!demoMode) {
                        previousState = state;
                        state = STATE_ABOUT;
                    }
                    break;
                case 5:
                    returnToMenu();
                    break;
                case 6:
                    exitGame();
                    break;
                default:
                    break;
            }
        }
        if (keyCode == softRightKey) {
            state = STATE_PLAY;
            System.gc();
            pauseMenuIndex = 0;
        }
        int action = getGameAction(keyCode);
        // Up and down wrap around the seven rows, unlike the main menu, which stops at its ends.
        if (action == UP && --pauseMenuIndex < 0) {
            pauseMenuIndex = 6;
        }
        if (action == DOWN && ++pauseMenuIndex > 6) {
            pauseMenuIndex = 0;
        }
    }

    private void drawPausedNotice(Graphics g) {
        // Shown while STATE_INTERRUPTED; keyPressed resumes pausedState when the star key is
        // pressed.
        g.setColor(0);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(10, 10, 156, 200);
        g.setColor(16777215);
        g.drawRect(10, 10, 156, 200);
        g.drawRect(12, 12, 152, 196);
        g.setFont(font);
        g.drawString("游戏中断中...", 88, 40, 17);
        g.drawString("按'*'键返回", 110, 80, 17);
    }

    /** 绘制向上滚动的故事背景文字 */
    private void drawStory(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(6710886);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setFont(font);
        String story = "\u5728\u57ce\u5e02\u8fb9\u7f18\u6d41\u4f20\u7740\u8fd9\u6837\u7684\u4f20\u8bf4\uff1a\u5348\u591c\u65f6\u5206\uff0c\u516c\u8def\u4e0a\u4f1a\u51fa\u73b0\u795e\u79d8\u7684\u91d1\u5361\uff0c\u6536\u96c6\u9f50\u6240\u6709\u91d1\u5361\u8005\u5c06\u4f1a\u88ab\u9009\u4e2d\u6210\u4e3a\u6076\u9b54\u7684\u4ee3\u7406\uff0c\u4eab\u6709\u4e0d\u8001\u4e0d\u6b7b\u7684\u8eaf\u4f53\u548c\u65e0\u5c3d\u7684\u8363\u534e\u5bcc\u8d35\u3002\u6492\u65e6\u7684\u4fe1\u5f92\u4eec\uff0c\u884c\u52a8\u8d77\u6765\u5427\uff0c\u4f60\u5c06\u6210\u4e3a\u4f20\u8bf4\u4e2d\u7684\u201c\u516c\u8def\u602a\u7537\u201d\uff01";
        // The whole text is laid out again on every paint, starting 210 pixels down and shifted up
        // by storyScroll.
        int pos = 0;
        int lineHeight = g.getFont().getHeight() + 3;
        int baseY = 210;
        int line = 0;
        // drawWrappedLine returns the next start index, or -1 after the last line, which ends the
        // loop; line then holds the number of lines drawn.
        while (pos >= 0) {
            pos = drawWrappedLine(g, story, pos, 15, baseY + line * lineHeight - storyScroll, 2377229, 16776960);
            line++;
        }
        // Once the bottom of the text plus 15 pixels is above the screen bottom, scrolling stops
        // and the left soft key is drawn. onStoryKey starts play on that key.
        if (baseY + line * lineHeight - storyScroll + 15 < screenHeight) {
            storyScrolling = false;
            drawSoftKeys(g, true, false);
        }
    }

    private void drawRole(Graphics g) {
        // Converts the world position to screen space with the camera offset.
        int x = roleX - cameraX;
        int y = roleY - cameraY;
        // 受伤时闪烁
        if (hurtTimer == 0 || animTick) {
            sprites[SPRITE_ROLE].drawFrame(g, x, y, false, false, roleFrame);
        }
    }

    private void drawExtraLayer(Graphics g) {}

    /**
     * Draws each visible enemy with its type's sprite. Enemies hurt within the last 20 ticks also
     * get a health bar 10 pixels above their head.
     */
    private void drawEnemies(Graphics g) {
        for (int i = 0; i < enemyCount; i++) {
            if (enemyVisible[i]) {
                sprites[enemyType[i]].drawFrame(g, enemyX[i] - cameraX, enemyY[i] - cameraY, false, false,
                        enemyFrame[i]);
                if (enemyHurtTimer[i] > 0) {
                    // 血条
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(10824234);
                    // Bar width is life * (2 * halfWidth) / maxHealth. For example, a boss with 9
                    // of 15 lives and half width 20 fills 9 * 40 / 15 = 24 of 40 pixels.
                    g.fillRect(enemyX[i] - cameraX - enemyHalfWidth[i], enemyY[i] - cameraY - enemyHeight[i] - 10,
                            enemyLife[i] * (enemyHalfWidth[i] << 1) / enemyHealth[enemyType[i]], 3);
                    g.setColor(16711680);
                    g.drawRect(enemyX[i] - cameraX - enemyHalfWidth[i], enemyY[i] - cameraY - enemyHeight[i] - 10,
                            enemyHalfWidth[i] << 1, 3);
                }
            }
        }
    }

    /**
     * Uncollected items are drawn in world space only while visible. Collected items are already
     * in screen coordinates and are drawn as they fly to the status bar.
     */
    private static void drawItems(Graphics g) {
        for (int i = 0; i < itemCount; i++) {
            if (itemCollected[i] == 0) {
                if (itemVisible[i]) {
                    if (itemType[i] != 4) {
                        itemSprite.drawFrame(g, itemX[i] - cameraX, itemY[i] - cameraY, false, false, itemFrame[i]);
                    } else {
                        // Type 4 items are block columns, drawn from blockImage rather than the
                        // item sprite.
                        drawBlock(g, i);
                    }
                }
            } else {
                // 已拾取的道具使用屏幕坐标
                itemSprite.drawFrame(g, itemX[i], itemY[i], false, false, itemFrame[i]);
            }
        }
    }

    /**
     * Pass-screen summary: item sprite frames 6, 10 and 8 as icons, each followed by a two-digit
     * count of ammo, gems or coins, on rows 20 pixels apart.
     */
    private static void drawItemSummary(Graphics g, int x, int y) {
        fillCheckerBox(g, x, y, screenWidth - 2 * x, 75);
        int iconX = x + 30;
        int rowY = y + 20;
        itemSprite.drawFrame(g, iconX, rowY, false, false, 6);
        int numberX = x + 80;
        drawNumber(g, 0, 2, itemCounts[ITEM_AMMO], numberX, rowY - 5, 0);
        rowY += 20;
        itemSprite.drawFrame(g, iconX, rowY, false, false, 10);
        drawNumber(g, 0, 2, itemCounts[ITEM_GEM], numberX, rowY - 5, 0);
        rowY += 20;
        itemSprite.drawFrame(g, iconX, rowY, false, false, 8);
        drawNumber(g, 0, 2, itemCounts[ITEM_COIN], numberX, rowY - 5, 0);
    }

    private static void drawFireballs(Graphics g) {
        // Only fireballs flagged on screen by checkFireballView, where column 4 is 0, are drawn.
        for (int i = 0; i < fireballCount; i++) {
            if (fireballs[i][4] == 0) {
                shotSprite.drawFrame(g, fireballs[i][0] - cameraX, fireballs[i][1] - cameraY, false, false,
                        fireballs[i][7]);
            }
        }
    }

    /** 将可伸缩的方块柱按方块高度逐段绘制 */
    private static void drawBlock(Graphics g, int index) {
        // Draws the column from its top down in slices of blockHeight, clipping the last slice to
        // what is left. For example, an extent of 54 with blockHeight 20 draws 20, 20 and 14.
        // itemFrameStep picks which half of the sheet is shown.
        int x = itemX[index] - cameraX - blockHalfWidth;
        int y = itemY[index] - cameraY - itemExtent[index];
        int remaining = itemExtent[index];
        while (remaining > 0) {
            if (remaining > blockHeight) {
                g.setClip(x, y, blockWidth, blockHeight);
                g.drawImage(blockImage, x - itemFrameStep[index] * blockWidth, y, 20);
                remaining -= blockHeight;
                y += blockHeight;
                continue;
            }
            g.setClip(x, y, blockWidth, remaining);
            g.drawImage(blockImage, x - itemFrameStep[index] * blockWidth, y, 20);
            remaining = 0;
        }
    }

    private static void scrollStory() {
        // Moves the story up 2 pixels per tick until drawStory clears storyScrolling.
        if (storyScrolling) {
            storyScroll += 2;
        }
    }

    /**
     * The first box is centered at (x1, y1) with half extents w1 and h1. The second is given by
     * its top-left corner (x2, y2) and its full size, so it is first moved to its center. Edges
     * that only touch do not count, because both tests are strict.
     */
    private static boolean overlapsBox(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        boolean hit = false;
        int halfW = w2 >> 1;
        int halfH = h2 >> 1;
        if (Math.abs(x2 + halfW - x1) < w1 + halfW && Math.abs(y2 + halfH - y1) < h1 + halfH) {
            hit = true;
        }
        return hit;
    }

    /**
     * Both boxes are centered, with half extents. For example, centers 10 apart on x with half
     * widths 6 and 6 overlap on x because 10 < 12.
     */
    private static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        boolean hit = false;
        if (Math.abs(x2 - x1) < w1 + w2 && Math.abs(y2 - y1) < h1 + h2) {
            hit = true;
        }
        return hit;
    }

    /**
     * Updates every item once per tick, whether still lying in the world or already picked up and
     * flying to the status bar.
     */
    private static void updateItems() {
        for (int i = 0; i < itemCount; i++) {
            if (itemCollected[i] == 0) {
                if (itemType[i] != 4) {
                    // Block columns use their own view test because their height changes.
                    itemVisible[i] = itemInView(i);
                } else {
                    itemVisible[i] = blockInView(i);
                }
                if (!itemVisible[i]) {
                    // Off screen, items of types 0 to 3 lose one timer tick per tick, so an item
                    // never seen is dropped after 89 ticks. In runner and floor mode, any
                    // off-screen item already left behind the role is dropped at once.
                    if (itemType[i] < 4) {
                        itemTimer[i]--;
                    }
                    if (itemTimer[i] < 0) {
                        removeItem(i);
                        // removeItem moved the last item into slot i, so i-- makes the loop
                        // process that slot again.
                        i--;
                    } else if (levelMode[level - 1] != 0 && itemX[i] < roleX) {
                        removeItem(i);
                        i--;
                    }
                } else {
                    // Being on screen refills the grace period to 600 ticks.
                    itemTimer[i] = 600;
                    if (itemType[i] == 5) {
                        // The goal item ends the level on touch only in platform mode.
                        if (levelMode[level - 1] == 0 && itemTouchesRole(i)) {
                            passLevel(0);
                        }
                    } else if (itemType[i] != 4) {
                        // Picking up an item counts it, shows a blast and switches it to screen
                        // coordinates, so its 16-tick flight to the status bar ignores camera
                        // movement.
                        if (itemTouchesRole(i)) {
                            collectItem(itemType[i]);
                            itemCollected[i] = 1;
                            addBlast(3, itemX[i], itemY[i], false);
                            itemX[i] = itemX[i] - cameraX;
                            itemY[i] = itemY[i] - cameraY;
                            itemTimer[i] = 16;
                        }
                        if (animTick) {
                            // Item animations loop: getFrame returns a negative value past the
                            // last step, which restarts the animation at step 0.
                            itemFrameStep[i]++;
                            itemFrame[i] = itemSprite.getFrame(itemType[i], itemFrameStep[i]);
                            if (itemFrame[i] < 0) {
                                itemFrameStep[i] = 0;
                                itemFrame[i] = itemSprite.getFrame(itemType[i], itemFrameStep[i]);
                            }
                        }
                    } else {
                        updateBlock(i);
                    }
                }
            } else {
                // 拾取后飞向状态栏
                itemX[i] = itemX[i] + (itemTargets[itemType[i]][0] - itemX[i] >> 3);
                // Each tick covers an eighth of the remaining distance to the target. For example,
                // from x 80 towards 160 it moves to 90, then to 98.
                itemY[i] = itemY[i] + (itemTargets[itemType[i]][1] - itemY[i] >> 3);
                if (animTick) {
                    itemFrameStep[i]++;
                    itemFrame[i] = itemSprite.getFrame(itemType[i], itemFrameStep[i]);
                    if (itemFrame[i] < 0) {
                        itemFrameStep[i] = 0;
                        itemFrame[i] = itemSprite.getFrame(itemType[i], itemFrameStep[i]);
                    }
                }
                itemTimer[i]--;
                if (itemTimer[i] == 0) {
                    removeItem(i);
                    i--;
                }
            }
        }
    }

    private static boolean hitByFireball(int index) {
        // Tests the enemy against each fireball as a 4 by 4 box. The first hit shows a blast,
        // scores 100, removes that fireball and returns true.
        for (int j = 0; j < fireballCount; j++) {
            if (overlaps(enemyX[index], enemyY[index], enemyHalfWidth[index], enemyHeight[index], fireballs[j][0],
                    fireballs[j][1], 4, 4)) {
                addBlast(3, enemyX[index], enemyY[index], false);
                addScore(100);
                removeFireball(j);
                return true;
            }
        }
        return false;
    }

    /** 角色站上方块时方块升高，否则回落 */
    private static void updateBlock(int index) {
        // While the role stands on the column, it is pushed up at speed -5 in the climb action 14
        // and the column grows 5 pixels per tick while below 256.
        if (itemTouchesRole(index)) {
            if (roleAction != 14) {
                setRoleAction(14);
            }
            blockTouched = true;
            roleSpeedY = -5;
            if (itemExtent[index] < 256) {
                itemExtent[index] = itemExtent[index] + 5;
            }
            // Keeps the column's top at or below the map top by capping the extent at the base y.
            if (itemY[index] - itemExtent[index] < 0) {
                itemExtent[index] = itemY[index];
            }
        } else {
            // Without the role on it, the column shrinks 5 pixels per tick, down to blockMinHeight
            // (54).
            itemExtent[index] = itemExtent[index] - 5;
            if (itemExtent[index] < blockMinHeight) {
                itemExtent[index] = blockMinHeight;
            }
        }
        // Alternates the two block frames on animation ticks.
        if (animTick) {
            if (itemFrameStep[index] == 0) {
                itemFrameStep[index] = 1;
            } else {
                itemFrameStep[index] = 0;
            }
        }
    }

    /**
     * Creates an enemy at a tile from the static tables. Its collision box comes from
     * setEnemyState, and enemyVisible is computed at once so the first update already knows
     * whether it is on screen.
     */
    public static boolean addEnemy(int type, int spawnIndex, int col, int row) {
        // Returns false when all MAX_ENEMIES slots are used. spawnEnemies then leaves the spawn
        // point unflagged, so it is tried again next tick.
        if (enemyCount < MAX_ENEMIES) {
            enemyType[enemyCount] = (byte) type;
            enemySpawnIndex[enemyCount] = (byte) spawnIndex;
            enemyX[enemyCount] = TileMap.colToScreenX(col);
            // Types 2 and 4 are placed with their base on the bottom edge of the tile row below;
            // other types are placed at the tile's own screen position.
            if (type != 4 && type != 2) {
                enemyY[enemyCount] = TileMap.rowToScreenY(row);
            } else {
                enemyY[enemyCount] = TileMap.rowToBottomY(row + 1);
            }
            enemyLastX[enemyCount] = enemyX[enemyCount];
            enemyLastY[enemyCount] = enemyY[enemyCount];
            enemyNextX[enemyCount] = enemyX[enemyCount];
            enemyNextY[enemyCount] = enemyY[enemyCount];
            enemyLife[enemyCount] = enemyHealth[type];
            enemyHurtTimer[enemyCount] = 0;
            enemyFacing[enemyCount] = 1;
            enemySpeedX[enemyCount] = 0;
            enemySpeedY[enemyCount] = 0;
            // The table speed is negated. Horizontal movers start with x speed -speed under facing
            // 1, and vertical movers move by -speed in y.
            if (enemyMovesHorizontally[type]) {
                enemySpeedX[enemyCount] = (byte) -enemySpeed[type];
            } else {
                enemySpeedY[enemyCount] = (byte) -enemySpeed[type];
            }
            enemyAnimOffset[enemyCount] = 0;
            // setEnemyState reads sprites[enemyType] and enemyAnimOffset, so both must be set
            // before this call.
            setEnemyState(0, enemyCount);
            enemyTimer[enemyCount] = enemyTurnTime[type];
            enemyCooldownTimer[enemyCount] = enemyCooldown[type];
            enemyVisible[enemyCount] = spriteInView(enemyType[enemyCount], enemyX[enemyCount], enemyY[enemyCount]);
            enemyOffscreenTimer[enemyCount] = 200;
            enemyCount++;
            return true;
        }
        return false;
    }

    private static void turnEnemy(int index) {
        // Facing toggles between 1 and 2 because 3 - 1 = 2 and 3 - 2 = 1. Horizontal movers also
        // reverse x speed and swap between their two animation sets; vertical movers reverse y
        // speed. The animation restarts and the turn timer reloads from enemyTurnTime.
        enemyFacing[index] = (byte) (3 - enemyFacing[index]);
        if (enemyMovesHorizontally[enemyType[index]]) {
            enemySpeedX[index] = (byte) -enemySpeedX[index];
            if (enemyAnimOffset[index] == 0) {
                enemyAnimOffset[index] = enemyActionOffset[enemyType[index]];
            } else {
                enemyAnimOffset[index] = 0;
            }
        } else {
            enemySpeedY[index] = (byte) -enemySpeedY[index];
        }
        enemyFrameStep[index] = 0;
        enemyFrame[index] = sprites[enemyType[index]].getFrame(enemyState[index] + enemyAnimOffset[index],
                enemyFrameStep[index]);
        enemyTimer[index] = enemyTurnTime[enemyType[index]];
    }

    private static void updateEnemies() {
        // Runs each live enemy's behaviour by type, then removes enemies that have stayed off
        // screen too long.
        for (int i = 0; i < enemyCount; i++) {
            if (enemyHurtTimer[i] > 0) {
                enemyHurtTimer[i]--;
            }
            enemyLastX[i] = enemyX[i];
            enemyLastY[i] = enemyY[i];
            // Types above 7 (8 and 9) are updated even off screen; others only while visible.
            if (enemyVisible[i] || enemyType[i] > 7) {
                switch (enemyType[i]) {
                    case 1:
                        // A true return means the updater removed the enemy in slot i; i-- makes
                        // the loop revisit slot i, which now holds the former last enemy.
                        if (updateWalker(i)) {
                            i--;
                            continue;
                        }
                        break;
                    case 2:
                        updateSpringEnemy(i);
                        break;
                    case 3:
                        if (updateHedgehog(i)) {
                            i--;
                            continue;
                        }
                        break;
                    case 4:
                        if (updateSnowMonster(i)) {
                            i--;
                            continue;
                        }
                        break;
                    case 5:
                        if (updateShooter(i)) {
                            i--;
                            continue;
                        }
                        break;
                    case 6:
                        if (updateWitch(i)) {
                            i--;
                            continue;
                        }
                        break;
                    case 7:
                        if (updateBoss(i)) {
                            i--;
                            continue;
                        }
                        break;
                    case 8:
                    case 9:
                        if (updateCompanion(i)) {
                            i--;
                            continue;
                        }
                        break;
                    default:
                        break;
                }
            }
            enemyVisible[i] = spriteInView(enemyType[i], enemyX[i], enemyY[i]);
            // Only types 0 to 5 can be removed for being off screen. A walker already dropped or
            // thrown (state above 1) goes at once; a held walker (state 1) is kept visible. Every
            // other case waits out the 200-tick grace, and the spawn flag is cleared so the enemy
            // can spawn again.
            if (!enemyVisible[i] && enemyType[i] < 6) {
                if (enemyType[i] == 1) {
                    if (enemyState[i] > 1) {
                        setSpawnState(enemySpawnIndex[i], 0);
                        removeEnemy(i);
                        i--;
                    } else if (enemyState[i] == 1) {
                        enemyVisible[i] = true;
                    } else if (enemyOffscreenTimer[i] > 0) {
                        enemyOffscreenTimer[i]--;
                    } else {
                        setSpawnState(enemySpawnIndex[i], 0);
                        removeEnemy(i);
                        i--;
                    }
                } else if (enemyType[i] == 2) {
                    if (enemyOffscreenTimer[i] > 0) {
                        enemyOffscreenTimer[i]--;
                    } else {
                        setSpawnState(enemySpawnIndex[i], 0);
                        removeEnemy(i);
                        i--;
                    }
                } else if (enemyOffscreenTimer[i] > 0) {
                    enemyOffscreenTimer[i]--;
                } else {
                    setSpawnState(enemySpawnIndex[i], 0);
                    removeEnemy(i);
                    i--;
                }
            } else {
                enemyOffscreenTimer[i] = 200;
            }
        }
    }

    /**
     * 按地图碰撞修正敌人的下一位置
     *
     * @return 600 掉入陷阱，300 碰到障碍，0 无碰撞
     */
    private static int moveEnemyWithMap(int index) {
        // Checks the tile at the feet when moving down and at the head when moving up. Then it
        // snaps to a slope surface given by calcPathDelta. Last it checks the leading side at feet
        // and head height, and clamps the next position against the blocking tile edge.
        int result = 0;
        if (enemyNextY[index] > enemyY[index]) {
            int tile = TileMap.tileCost(enemyX[index], enemyNextY[index] + enemyHeight[index] - 1);
            if (tile == 600) {
                return 600;
            }
            if (tile >= 300) {
                // Snaps the feet to the top of the blocking row and stops vertical speed.
                enemyNextY[index] = TileMap.snapRowY(enemyNextY[index] + enemyHeight[index] - 1) - enemyHeight[index];
                enemySpeedY[index] = 0;
                result = 300;
            }
        } else if (enemyNextY[index] < enemyY[index]
                && TileMap.tileCost(enemyX[index], enemyNextY[index] - enemyHeight[index]) >= 300) {
            enemyNextY[index] = TileMap.rowBottomY(enemyNextY[index] - enemyHeight[index]) + enemyHeight[index];
            result = 300;
        }
        int slopeY = TileMap.calcPathDelta(enemyNextX[index], enemyNextY[index] + enemyHeight[index] - 1);
        // A positive value is a surface y at the feet; an enemy whose next y is at or below
        // surface minus height is lifted onto it.
        if (slopeY > 0) {
            int top = slopeY - enemyHeight[index];
            if (enemyNextY[index] >= top) {
                enemyNextY[index] = top;
                result = 300;
                enemySpeedY[index] = 0;
            }
        }
        if (enemyNextX[index] > enemyX[index]) {
            // The costs of the side tiles at feet and head height are added and compared with 300;
            // when the sum reaches it, the enemy stops at the column edge.
            if (TileMap.tileCost(enemyNextX[index] + enemyHalfWidth[index] - 1, enemyNextY[index])
                    + TileMap.tileCost(enemyNextX[index] + enemyHalfWidth[index] - 1,
                            enemyNextY[index] - enemyHeight[index]) >= 300) {
                enemyNextX[index] = TileMap.colLeftX(enemyNextX[index] + enemyHalfWidth[index] - 1)
                        - enemyHalfWidth[index];
                result = 300;
            }
        } else if (enemyNextX[index] < enemyX[index]
                && TileMap.tileCost(enemyNextX[index] - enemyHalfWidth[index], enemyNextY[index])
                        + TileMap.tileCost(enemyNextX[index] - enemyHalfWidth[index],
                                enemyNextY[index] - enemyHeight[index]) >= 300) {
            enemyNextX[index] = TileMap.colRightX(enemyNextX[index] - enemyHalfWidth[index]) + enemyHalfWidth[index];
            result = 300;
        }
        return result;
    }

    private static void releaseHeldEnemy() {
        // Drops the first held walker, the type-1 enemy in state 1, straight down at speed 6 as
        // state 2.
        for (int i = 0; i < enemyCount; i++) {
            if (enemyType[i] == 1 && enemyState[i] == 1) {
                setEnemyState(2, i);
                enemySpeedX[i] = 0;
                enemySpeedY[i] = 6;
                return;
            }
        }
    }

    private static void throwHeldEnemy() {
        // Turns the held walker into a thrown one (state 3), moving 6 pixels per tick on the side
        // the role faces (roleAnimBase 0 faces left). It starts at the role's edge and height, and
        // the role goes to action 3.
        if (!holdingEnemy) {
            return;
        }
        holdingEnemy = false;
        setRoleAction(3);
        for (int i = 0; i < enemyCount; i++) {
            if (enemyType[i] == 1 && enemyState[i] == 1) {
                setEnemyState(3, i);
                if (roleAnimBase == 0) {
                    enemySpeedX[i] = -6;
                    enemyX[i] = roleX - roleHalfWidth;
                } else {
                    enemySpeedX[i] = 6;
                    enemyX[i] = roleX + roleHalfWidth;
                }
                enemyY[i] = roleY;
                enemySpeedY[i] = 0;
                return;
            }
        }
    }

    private static boolean updateSnowMonster(int index) {
        // State 0 waits until the role is within 60 pixels horizontally. State 1 rises 1 pixel per
        // tick for 10 ticks. It then leaps at the role as state 3 with x speed 4 and y speed -6.
        if (enemyState[index] == 0) {
            if (Math.abs(enemyX[index] - roleX) < 60) {
                setEnemyState(1, index);
                enemyTimer[index] = 10;
            }
        } else if (enemyState[index] == 1) {
            enemyY[index]--;
            if (enemyTimer[index] > 0) {
                enemyTimer[index]--;
            } else {
                setEnemyState(3, index);
                faceRole(index, 4);
                enemySpeedY[index] = -6;
            }
        } else if (enemyState[index] > 1) {
            enemyNextX[index] = enemyX[index] + enemySpeedX[index];
            enemyNextY[index] = enemyY[index] + enemySpeedY[index];
            // Gravity adds 1 per tick until the fall speed reaches 4.
            if (enemySpeedY[index] < 4) {
                enemySpeedY[index]++;
            }
            int hit = moveEnemyWithMap(index);
            if (hit == 600) {
                addBlast(2, enemyX[index], enemyY[index], false);
                removeEnemy(index);
                return true;
            }
            // A leap ends on any collision. The enemy walks as state 2 at its table speed, 2, set
            // by facing; turnEnemy then reverses it. For example, facing 2 gives +2, which becomes
            // -2 with facing 1.
            if (enemyState[index] == 3 && hit > 0) {
                setEnemyState(2, index);
                if (enemyFacing[index] == 2) {
                    enemySpeedX[index] = enemySpeed[enemyType[index]];
                } else {
                    enemySpeedX[index] = (byte) -enemySpeed[enemyType[index]];
                }
                turnEnemy(index);
            }
            if (enemyState[index] == 2) {
                enemyTimer[index]--;
                if (enemyTimer[index] < 0) {
                    turnEnemy(index);
                }
            }
            int thrown = hitByThrownEnemy(index);
            if (thrown >= 0) {
                // hitByThrownEnemy removed the walker that was thrown, which may have moved this
                // enemy out of the last slot; remapIndex finds its slot before it is blasted and
                // removed.
                int target = remapIndex(index, thrown);
                addBlast(2, enemyX[target], enemyY[target], false);
                removeEnemy(target);
                return true;
            }
            if (touchesRole(index)) {
                hurtRole(20);
            }
            enemyX[index] = enemyNextX[index];
            enemyY[index] = enemyNextY[index];
        }
        if (animTick) {
            animateEnemy(index);
        }
        return false;
    }

    private static void hurtRole(int invincibleTime) {
        // Ignored while invulnerable. Above 1 health point the role loses one and gets
        // invincibleTime ticks of invulnerability, plus the hurt action in platform mode; on the
        // last point killRole runs instead.
        if (hurtTimer == 0) {
            if (roleHealth > 1) {
                roleHealth--;
                hurtTimer = (byte) invincibleTime;
                if (levelMode[level - 1] == 0) {
                    setRoleAction(10);
                }
            } else {
                killRole();
            }
        }
    }

    private static void addHealth(int amount) {
        // Caps health at 3.
        roleHealth += amount;
        if (roleHealth > 3) {
            roleHealth = 3;
        }
    }

    private static void faceRole(int index, int speed) {
        // Turns the enemy only when it faces away from the role, then sets the x speed towards the
        // role with the given size.
        if (enemyX[index] > roleX) {
            if (enemyFacing[index] == 2) {
                turnEnemy(index);
            }
            enemySpeedX[index] = (byte) -speed;
        } else {
            if (enemyFacing[index] == 1) {
                turnEnemy(index);
            }
            enemySpeedX[index] = (byte) speed;
        }
    }

    private static void updateSpringEnemy(int index) {
        // The spring stays in place. After its compressed animation (state 1) finishes a loop it
        // returns to state 0, and touching the role starts bounceOnEnemy in the direction of the
        // held key.
        boolean looped = false;
        if (animTick) {
            looped = animateEnemy(index);
        }
        if (looped && enemyState[index] == 1) {
            setEnemyState(0, index);
        }
        if (touchesRole(index)) {
            bounceOnEnemy(roleKeyWay, index);
        } else {
            grabbedIndex = -1;
        }
    }

    private static boolean updateCompanion(int index) {
        // In state 0 a fireball hit moves the enemy to state 1. If its left edge falls behind the
        // camera first, the role takes a hit with 5 ticks of invulnerability and the enemy moves
        // to state 2. It is never removed here, so it always returns false.
        if (animTick) {
            animateEnemy(index);
        }
        if (enemyState[index] == 0) {
            if (hitByFireball(index)) {
                setEnemyState(1, index);
            }
            if (enemyX[index] - enemyHalfWidth[index] < cameraX) {
                hurtRole(5);
                setEnemyState(2, index);
            }
        }
        return false;
    }

    private static boolean updateWitch(int index) {
        // Patrols vertically. Each time its cooldown has run out and it is within 20 pixels of the
        // role's height, it fires shot type 0 leftwards at speed 5. Only thrown walkers hurt it:
        // hits at life 10 down to 2 cost one life, and the tenth hit kills it.
        boolean looped = false;
        if (enemyCooldownTimer[index] > 0) {
            enemyCooldownTimer[index]--;
        }
        if (animTick) {
            looped = animateEnemy(index);
        }
        int thrown = hitByThrownEnemy(index);
        if (thrown >= 0) {
            index = remapIndex(index, thrown);
            if (enemyLife[index] <= 1) {
                addBlast(0, enemyX[index], enemyY[index], false);
                removeEnemy(index);
                // A delay of 15 gives 15 ticks of single blasts in updatePassed before the pass
                // screen appears.
                passLevel(15);
                return true;
            }
            enemyLife[index]--;
            enemyHurtTimer[index] = 20;
            setEnemyState(2, index);
            looped = false;
        }
        if (enemyState[index] == 0) {
            enemyX[index] = enemyX[index] + enemySpeedX[index];
            enemyY[index] = enemyY[index] + enemySpeedY[index];
            if (enemyCooldownTimer[index] == 0 && Math.abs(enemyY[index] - roleY) < 20) {
                setEnemyState(1, index);
                enemyCooldownTimer[index] = enemyCooldown[enemyType[index]];
                addShot(0, enemyX[index], enemyY[index], -5, 0);
            }
            enemyTimer[index]--;
            if (enemyTimer[index] < 0) {
                turnEnemy(index);
            }
        } else if (looped) {
            setEnemyState(0, index);
        }
        if (touchesRole(index)) {
            hurtRole(20);
        }
        return false;
    }

    private static boolean updateBoss(int index) {
        // Same pattern as updateWitch, with 15 lives, shot type 3 at speed 7 and a 20-tick
        // fireworks delay when it dies.
        boolean looped = false;
        if (enemyCooldownTimer[index] > 0) {
            enemyCooldownTimer[index]--;
        }
        if (animTick) {
            looped = animateEnemy(index);
        }
        int thrown = hitByThrownEnemy(index);
        if (thrown >= 0) {
            index = remapIndex(index, thrown);
            if (enemyLife[index] <= 1) {
                addBlast(0, enemyX[index], enemyY[index], false);
                removeEnemy(index);
                passLevel(20);
                return true;
            }
            enemyLife[index]--;
            enemyHurtTimer[index] = 20;
            setEnemyState(2, index);
            looped = false;
        }
        if (enemyState[index] == 0) {
            enemyX[index] = enemyX[index] + enemySpeedX[index];
            enemyY[index] = enemyY[index] + enemySpeedY[index];
            if (enemyCooldownTimer[index] == 0 && Math.abs(enemyY[index] - roleY) < 20) {
                setEnemyState(1, index);
                enemyCooldownTimer[index] = enemyCooldown[enemyType[index]];
                addShot(3, enemyX[index], enemyY[index], -7, 0);
            }
            enemyTimer[index]--;
            if (enemyTimer[index] < 0) {
                turnEnemy(index);
            }
        } else if (looped) {
            setEnemyState(0, index);
        }
        if (touchesRole(index)) {
            hurtRole(20);
        }
        return false;
    }

    private static boolean updateShooter(int index) {
        // Patrols the ground. When the role is within 20 pixels horizontally it drops shot type 1
        // straight down at speed 3, then waits out its 20-tick cooldown in state 1 before it can
        // fire again.
        enemyNextX[index] = enemyX[index] + enemySpeedX[index];
        enemyNextY[index] = enemyY[index] + enemySpeedY[index];
        moveEnemyWithMap(index);
        int thrown = hitByThrownEnemy(index);
        if (thrown >= 0) {
            int target = remapIndex(index, thrown);
            addBlast(2, enemyX[target], enemyY[target], false);
            removeEnemy(target);
            return true;
        }
        if (enemyState[index] == 0) {
            if (Math.abs(enemyX[index] - roleX) < 20) {
                setEnemyState(1, index);
                enemyCooldownTimer[index] = enemyCooldown[enemyType[index]];
                addShot(1, enemyX[index], enemyY[index], 0, 3);
            }
        } else if (enemyState[index] == 1) {
            if (enemyCooldownTimer[index] > 0) {
                enemyCooldownTimer[index]--;
            } else {
                setEnemyState(0, index);
            }
        }
        enemyTimer[index]--;
        if (enemyTimer[index] < 0) {
            turnEnemy(index);
        }
        if (touchesRole(index)) {
            hurtRole(20);
        }
        enemyX[index] = enemyNextX[index];
        enemyY[index] = enemyNextY[index];
        if (animTick) {
            animateEnemy(index);
        }
        return false;
    }

    private static boolean updateHedgehog(int index) {
        // Walks with gravity up to 6. When the role comes within 50 pixels it charges at speed 4
        // for 20 ticks in state 1, then turns to the role again at its table speed, 2.
        enemyNextX[index] = enemyX[index] + enemySpeedX[index];
        enemyNextY[index] = enemyY[index] + enemySpeedY[index];
        if (enemySpeedY[index] < 6) {
            enemySpeedY[index]++;
        }
        if (moveEnemyWithMap(index) == 600) {
            addBlast(2, enemyX[index], enemyY[index], false);
            removeEnemy(index);
            return true;
        }
        if (enemyState[index] == 0) {
            enemyTimer[index]--;
            if (enemyTimer[index] < 0) {
                turnEnemy(index);
            }
            if (Math.abs(enemyX[index] - roleX) < 50) {
                faceRole(index, 4);
                setEnemyState(1, index);
                enemyTimer[index] = 20;
            }
        } else if (enemyState[index] == 1) {
            enemyTimer[index]--;
            if (enemyTimer[index] < 0) {
                setEnemyState(0, index);
                faceRole(index, enemySpeed[enemyType[index]]);
            }
        }
        int thrown = hitByThrownEnemy(index);
        if (thrown >= 0) {
            int target = remapIndex(index, thrown);
            addBlast(2, enemyX[target], enemyY[target], false);
            removeEnemy(target);
            return true;
        }
        if (touchesRole(index)) {
            hurtRole(20);
        }
        enemyX[index] = enemyNextX[index];
        enemyY[index] = enemyNextY[index];
        if (animTick) {
            animateEnemy(index);
        }
        return false;
    }

    /** 删除敌人时末尾元素会移到被删位置，此时返回它的新下标 */
    private static int remapIndex(int index, int removed) {
        // Example: with enemyCount 5, the update of slot 4 removes thrown enemy 1. Slot 4 is
        // copied into slot 1 and the count becomes 4, so index 4 equals enemyCount and the enemy
        // now lives at 1.
        if (index == enemyCount) {
            return removed;
        }
        return index;
    }

    /**
     * 检查是否被抛出的敌人击中，击中时移除抛出的敌人
     *
     * @return 被移除的敌人下标，-1 表示没有
     */
    private static int hitByThrownEnemy(int index) {
        // Looks for a walker that has been dropped or thrown (type 1, state above 1) overlapping
        // this enemy at last-tick positions. On a hit it removes only the walker, with a blast, a
        // re-armed spawn and 100 points, and returns its old slot; the caller decides what happens
        // to the target.
        for (int j = 0; j < enemyCount; j++) {
            if (enemyType[j] == 1 && enemyState[j] > 1 && overlaps(enemyLastX[j], enemyLastY[j],
                    enemyHalfWidth[index], enemyHeight[index], enemyLastX[index], enemyLastY[index],
                    enemyHalfWidth[index], enemyHeight[index])) {
                addBlast(2, enemyX[j], enemyY[j], false);
                setSpawnState(enemySpawnIndex[j], 0);
                addScore(100);
                removeEnemy(j);
                return j;
            }
        }
        return -1;
    }

    private static boolean updateWalker(int index) {
        // States 0, 2 and 3 move with the map. Falling into a trap destroys the walker in any of
        // these states, and states 2 and 3 are also destroyed by any collision.
        if (enemyState[index] != 1) {
            enemyNextX[index] = enemyX[index] + enemySpeedX[index];
            enemyNextY[index] = enemyY[index] + enemySpeedY[index];
            int hit = moveEnemyWithMap(index);
            if (hit == 600) {
                addBlast(2, enemyX[index], enemyY[index], false);
                setSpawnState(enemySpawnIndex[index], 0);
                removeEnemy(index);
                return true;
            }
            if (enemyState[index] != 0 && hit > 0) {
                addBlast(2, enemyX[index], enemyY[index], false);
                setSpawnState(enemySpawnIndex[index], 0);
                removeEnemy(index);
                return true;
            }
        } else {
            // 被角色举在头顶
            enemyNextX[index] = roleX;
            // Keeps the held walker 10 pixels above the role's head.
            enemyNextY[index] = roleY - roleHeight - enemyHeight[index] - 10;
        }
        if (enemyState[index] == 0) {
            enemyTimer[index]--;
            if (enemyTimer[index] < 0) {
                turnEnemy(index);
            }
            if (enemySpeedY[index] < 4) {
                enemySpeedY[index]++;
            }
            if (!holdingEnemy && touchesRole(index)) {
                // Outside runner mode a touching walker is picked up. In runner mode it is kicked
                // away as a thrown walker at speed 20 and upward speed 3, so its next collision
                // destroys it.
                if (levelMode[level - 1] != 1) {
                    holdingEnemy = true;
                    enemyAnimOffset[index] = 0;
                    setRoleAction(2);
                    setEnemyState(1, index);
                } else {
                    setEnemyState(3, index);
                    enemySpeedX[index] = 20;
                    enemySpeedY[index] = -3;
                }
                // Returning here skips the position copy, so the enemy stays put for this tick;
                // the held position applies from the next update.
                return false;
            }
        }
        enemyX[index] = enemyNextX[index];
        enemyY[index] = enemyNextY[index];
        if (animTick) {
            animateEnemy(index);
        }
        return false;
    }

    private static void setEnemyState(int newState, int index) {
        enemyState[index] = (byte) newState;
        enemyFrameStep[index] = 0;
        enemyFrame[index] = sprites[enemyType[index]].getFrame(enemyState[index] + enemyAnimOffset[index],
                enemyFrameStep[index]);
        // Sprite frameBounds hold four bytes per frame, read as left, top, right and bottom offsets. The
        // right and bottom values serve as half width and half height for collision, so frame and
        // extents must be refreshed together on every state change.
        enemyHalfWidth[index] = sprites[enemyType[index]].frameBounds[enemyFrame[index] * 4 + 2];
        enemyHeight[index] = sprites[enemyType[index]].frameBounds[enemyFrame[index] * 4 + 3];
    }

    /**
     * Uses the enemy's position from before this tick's move.
     */
    private static boolean touchesRole(int index) {
        return overlaps(roleX, roleY, roleHalfWidth, roleHeight, enemyLastX[index], enemyLastY[index],
                enemyHalfWidth[index], enemyHeight[index]);
    }

    private static boolean itemTouchesRole(int index) {
        // Normal items use 6-pixel half extents. A block column's center sits half its extent
        // above its base, with blockHalfWidth and half the extent as its half extents.
        if (itemType[index] != 4) {
            return overlaps(roleX, roleY, roleHalfWidth, roleHeight, itemX[index], itemY[index], 6, 6);
        }
        return overlaps(roleX, roleY, roleHalfWidth, roleHeight, itemX[index], itemY[index] - (itemExtent[index] >> 1),
                blockHalfWidth, itemExtent[index] >> 1);
    }

    /**
     * 推进敌人动画一帧
     *
     * @return true 动画已播完一轮
     */
    private static boolean animateEnemy(int index) {
        // getFrame returns a negative value past the end of an animation; the step then restarts
        // at 0 and the method returns true so callers can react to a finished loop. Collision
        // extents follow the new frame.
        boolean looped = false;
        enemyFrameStep[index]++;
        enemyFrame[index] = sprites[enemyType[index]].getFrame(enemyState[index] + enemyAnimOffset[index],
                enemyFrameStep[index]);
        if (enemyFrame[index] < 0) {
            looped = true;
            enemyFrameStep[index] = 0;
            enemyFrame[index] = sprites[enemyType[index]].getFrame(enemyState[index] + enemyAnimOffset[index],
                    enemyFrameStep[index]);
        }
        enemyHalfWidth[index] = sprites[enemyType[index]].frameBounds[enemyFrame[index] * 4 + 2];
        enemyHeight[index] = sprites[enemyType[index]].frameBounds[enemyFrame[index] * 4 + 3];
        return looped;
    }

    private static void scrollBackground() {
        // Backgrounds 1 and 3 move the cloud layer left 1 pixel per tick and wrap it to the right
        // edge once it is fully off screen. Background 2 toggles cloudX between 0 and 1 every
        // fourth tick; drawScenery uses it as a 16-pixel shift.
        switch (levelBackground[level - 1]) {
            case 1:
            case 3:
                if (cloudX < -backWidth1) {
                    cloudX = screenWidth;
                    break;
                }
                cloudX--;
                break;
            case 2:
                if (backgroundTick == 0) {
                    if (cloudX == 0) {
                        cloudX = 1;
                        break;
                    }
                    cloudX = 0;
                }
                break;
            default:
                break;
        }
        // Far layer parallax at one third of the camera speed, wrapped by the image width. For
        // example, cameraX 300 with width 176 gives -(100 % 176) = -100.
        backOffset = -(cameraX / 3) % backWidth0;
    }

    /** 自动奔跑模式下的角色更新 */
    private static void updateRoleRunner() {
        // The runner keeps the x speed of 6 set in resetLevel and only jumps. Gravity adds 1 per
        // tick up to 6.
        if (hurtTimer > 0) {
            hurtTimer--;
        } else {
            hurtTimer = 0;
        }
        if (roleSpeedY < 6) {
            roleSpeedY++;
        }
        nextX = roleX + roleSpeedX;
        nextY = roleY + roleSpeedY;
        collideRole();
        // The ground type picks the action. Airborne from idle or run starts the leap action 5;
        // negative values give action 3, values 1 to 9 action 2, and 100 the run action 1.
        if (groundType == 0) {
            if (roleAction == 0 || roleAction == 1) {
                setRoleAction(5);
            }
        } else if (groundType < 0 && roleAction != 3) {
            setRoleAction(3);
        } else if (groundType > 0 && groundType < 10 && roleAction != 2) {
            setRoleAction(2);
        } else if (groundType == 100 && roleAction != 1) {
            setRoleAction(1);
        }
        // The level is passed when the role's left edge is more than 5 pixels past the map's right
        // end; the platform and floor updaters use the same test.
        if (roleX - roleHalfWidth - 5 > TileMap.getPixelWidth()) {
            passLevel(0);
        }
        applyRoleMove();
    }

    /** 卷轴飞行模式下的角色更新 */
    private static void updateRoleFloor() {
        // In floor mode the role moves scrollSpeed pixels right each tick and 3 pixels up or down
        // while a direction is held, with no map collision.
        nextX = roleX + scrollSpeed;
        if (roleKeyWay == 3) {
            nextY = roleY - 3;
        } else if (roleKeyWay == 0) {
            nextY = roleY + 3;
        }
        if (hurtTimer > 0) {
            hurtTimer--;
        } else {
            hurtTimer = 0;
        }
        // Keeps the role's head inside the screen top.
        if (nextY - roleHeight < 0) {
            nextY = roleHeight;
        }
        // Touching a floor that has been seen cancels the move and pushes the role 2 pixels up
        // from where it was.
        for (int i = 0; i < floorCount; i++) {
            if (floors[i][3] == 1 && overlapsBox(nextX, nextY, roleHalfWidth, roleHeight, floors[i][1], floors[i][2],
                    floorWidths[floors[i][0]], floorHeights[floors[i][0]])) {
                nextX = roleX;
                nextY = roleY - 2;
                roleSpeedY = 0;
            }
        }
        roleX = nextX;
        roleY = nextY;
        // Falling behind the auto-scrolled view kills the role.
        if (roleX - roleHalfWidth < cameraX) {
            killRole();
        }
        if (roleX - roleHalfWidth - 5 > TileMap.getPixelWidth()) {
            passLevel(0);
        }
        if (animTick) {
            animateRole();
        }
    }

    /** 平台模式下的角色更新 */
    private static void updateRolePlatform() {
        // Platform update: direction input, gravity or glide timing, map collision, then the move.
        if (hurtTimer > 0) {
            hurtTimer--;
        } else {
            hurtTimer = 0;
        }
        // A held direction wins over the jump direction. A jump started with key 1 or 3 keeps
        // drifting after release until landing sets roleJumpWay to -1.
        if (roleKeyWay == 1) {
            roleSpeedX = -roleSpeed;
        } else if (roleKeyWay == 2) {
            roleSpeedX = roleSpeed;
        } else if (roleJumpWay == 1) {
            roleSpeedX = -roleSpeed;
        } else if (roleJumpWay == 2) {
            roleSpeedX = roleSpeed;
        } else {
            roleSpeedX = 0;
        }
        // Gravity adds 1 per tick up to 6, except while gliding (actions 8 and 9). Then
        // actionTimer counts down instead, and endGlide runs when it reaches 0.
        if (roleAction != 8 && roleAction != 9) {
            if (roleSpeedY < 6) {
                roleSpeedY++;
            }
        } else if (actionTimer > 0) {
            actionTimer--;
        } else {
            endGlide();
        }
        // Climbing ends the tick after no block was touched. The role drops into the air action
        // with a fresh 20-tick glide window.
        if (roleAction == 14 && !blockTouched) {
            setRoleAction(6);
            actionTimer = 20;
        }
        nextX = roleX + roleSpeedX;
        nextY = roleY + roleSpeedY;
        collideRole();
        // Walking off an edge turns idle or run into the air action 6.
        if (groundType == 0 && (roleAction == 0 || roleAction == 1)) {
            setRoleAction(6);
        }
        if (roleX - roleHalfWidth - 5 > TileMap.getPixelWidth()) {
            passLevel(0);
        }
        applyRoleMove();
        // Cleared after the move, so updateBlock must set it again on the next tick.
        blockTouched = false;
    }

    /** 按地图碰撞修正角色的下一位置 */
    private static void collideRole() {
        // Moving down, the tile at the feet decides the outcome: a trap (600) kills, a blocking
        // tile (300 and up) lands the role and resets its speed, and anything else makes it
        // airborne.
        if (nextY > roleY) {
            int tile = TileMap.tileCost(roleX, nextY + roleHeight - 1);
            if (tile == 600) {
                killRole();
            } else if (tile >= 300) {
                // 下砸可以打碎 400 类型的地块
                if (tile == 400 && roleAction == 7) {
                    int col = TileMap.pixelToCol(roleX);
                    int row = TileMap.pixelToRow(nextY + roleHeight - 1);
                    TileMap.setTileAt(col, row, 0, true);
                    addBlast(5, col, row, true);
                }
                // Snaps the feet to the top of the row that was hit.
                nextY = TileMap.snapRowY(nextY + roleHeight - 1) - roleHeight;
                landRole();
                roleSpeed = DEFAULT_SPEED;
            } else {
                groundType = 0;
            }
            // Slope snapping is skipped while roleAction equals landingAction. lastY above nextY
            // means the role is rising, so its speed drops to 2; descending gives 4.
            if (roleAction != landingAction) {
                int slopeY = TileMap.calcPathDelta(nextX, nextY + roleHeight - 1);
                if (slopeY > 0) {
                    nextY = slopeY - roleHeight;
                    if (lastY > nextY) {
                        roleSpeed = 2;
                    } else if (lastY < nextY) {
                        roleSpeed = 4;
                    } else {
                        roleSpeed = DEFAULT_SPEED;
                    }
                    landRole();
                }
            }
        } else if (nextY < roleY) {
            // Moving up into a blocking tile puts the head just under it and stops the rise.
            if (TileMap.tileCost(roleX, nextY - roleHeight) >= 300) {
                nextY = TileMap.rowBottomY(nextY - roleHeight) + roleHeight;
                roleSpeedY = 0;
            }
            groundType = 0;
        }
        // The costs of the tiles at the leading side, at feet and head height, are added and
        // compared with 300; when the sum reaches it, the role is clamped to the column edge.
        if (nextX > roleX) {
            if (TileMap.tileCost(nextX + roleHalfWidth - 1, nextY)
                    + TileMap.tileCost(nextX + roleHalfWidth - 1, nextY - roleHeight) >= 300) {
                nextX = TileMap.colLeftX(nextX + roleHalfWidth - 1) - roleHalfWidth;
            }
        } else if (nextX < roleX && TileMap.tileCost(nextX - roleHalfWidth, nextY)
                + TileMap.tileCost(nextX - roleHalfWidth, nextY - roleHeight) >= 300) {
            nextX = TileMap.colRightX(nextX - roleHalfWidth) + roleHalfWidth;
        }
    }

    private static void landRole() {
        // Only actions numbered above landingAction are ended. Platform mode returns to action 4
        // and runner mode to run; floor mode keeps its action.
        roleSpeedY = 0;
        roleJumpWay = -1;
        if (roleAction > landingAction) {
            switch (levelMode[level - 1]) {
                case 0:
                    setRoleAction(4);
                    break;
                case 1:
                    setRoleAction(1);
                    break;
                default:
                    break;
            }
        }
        // groundType records the tile's bias value; 102 costs health on landing.
        groundType = TileMap.lastBias();
        if (groundType == 102) {
            hurtRole(20);
        }
    }

    private static void animateRole() {
        // When an animation ends, a follow-up action is chosen. In platform and floor mode, hurt
        // returns to the previous action, leap goes to air, glide and fire go to glide end, and
        // actions 2, 3 and 4 settle to idle; others loop. In runner mode action 4 goes to 5 and
        // others loop. Extents are refreshed from the final frame.
        roleFrameStep++;
        roleFrame = sprites[SPRITE_ROLE].getFrame(roleAnimId, roleFrameStep);
        if (roleFrame < 0) {
            switch (levelMode[level - 1]) {
                case 0:
                case 2:
                    if (roleAction == 10) {
                        setRoleAction(previousAction);
                    }
                    if (roleAction == 5) {
                        setRoleAction(6);
                        break;
                    }
                    if (roleAction == 8) {
                        setRoleAction(9);
                        break;
                    }
                    if (roleAction != 4 && roleAction != 2 && roleAction != 3) {
                        if (roleAction == 15) {
                            setRoleAction(9);
                            break;
                        }
                        roleFrameStep = 0;
                        roleFrame = sprites[SPRITE_ROLE].getFrame(roleAnimId, 0);
                        break;
                    }
                    setRoleAction(0);
                    break;
                case 1:
                    if (roleAction == 4) {
                        setRoleAction(5);
                        break;
                    }
                    roleFrameStep = 0;
                    roleFrame = sprites[SPRITE_ROLE].getFrame(roleAnimId, 0);
                    break;
                default:
                    break;
            }
        }
        roleHalfWidth = sprites[SPRITE_ROLE].frameBounds[roleFrame * 4 + 2];
        roleHeight = sprites[SPRITE_ROLE].frameBounds[roleFrame * 4 + 3];
    }

    private static void applyRoleMove() {
        // Commits the corrected move. Standing still for two ticks while in run switches to idle;
        // any move from idle switches to run. lastX and lastY then hold the position from before
        // this tick.
        int oldX = roleX;
        int oldY = roleY;
        if (nextX == roleX && nextY == roleY) {
            if (roleAction == 1 && lastX == roleX && lastY == roleY) {
                setRoleAction(0);
            }
        } else {
            roleX = nextX;
            roleY = nextY;
            if (roleAction == 0) {
                setRoleAction(1);
            }
        }
        if (animTick) {
            animateRole();
        }
        lastX = oldX;
        lastY = oldY;
    }

    /** 用末尾的敌人覆盖被删除的敌人 */
    private static void removeEnemy(int index) {
        // Order is not kept: the last enemy moves into the freed slot. Removing the last slot only
        // lowers the count, and a negative index still lowers it when enemies remain.
        if (index >= 0 && enemyCount - 1 != index && enemyCount > 0) {
            int last = enemyCount - 1;
            enemyX[index] = enemyX[last];
            enemyY[index] = enemyY[last];
            enemyNextX[index] = enemyNextX[last];
            enemyNextY[index] = enemyNextY[last];
            enemyLastX[index] = enemyLastX[last];
            enemyLastY[index] = enemyLastY[last];
            enemyType[index] = enemyType[last];
            enemyVisible[index] = enemyVisible[last];
            enemyFrameStep[index] = enemyFrameStep[last];
            enemyFrame[index] = enemyFrame[last];
            enemySpawnIndex[index] = enemySpawnIndex[last];
            enemyState[index] = enemyState[last];
            enemyAnimOffset[index] = enemyAnimOffset[last];
            enemyFacing[index] = enemyFacing[last];
            enemySpeedX[index] = enemySpeedX[last];
            enemySpeedY[index] = enemySpeedY[last];
            enemyHalfWidth[index] = enemyHalfWidth[last];
            enemyHeight[index] = enemyHeight[last];
            enemyLife[index] = enemyLife[last];
            enemyHurtTimer[index] = enemyHurtTimer[last];
            enemyTimer[index] = enemyTimer[last];
            enemyCooldownTimer[index] = enemyCooldownTimer[last];
            enemyOffscreenTimer[index] = enemyOffscreenTimer[last];
        }
        if (enemyCount > 0) {
            enemyCount--;
        }
    }

    /** 绘制通关画面或名字输入 */
    private void drawGameEnd(Graphics g) {
        // Shows the completion result until showingResult clears, then name entry if the score
        // qualifies.
        if (showingResult) {
            drawGameFrame(g);
            if (!audioDisabled) {
                int passX = (screenWidth - passOverWidth) / 2;
                int top = 40;
                int starX = (screenWidth - starWidth) / 2;
                g.setClip(starX, top, starWidth, starHeight);
                g.drawImage(starImage, starX, top, 20);
                int passY = top + 32;
                g.setClip(passX, passY, passOverWidth, passOverHeight);
                g.drawImage(passOverImage, passX, passY - passOverHeight, 20);
            } else {
                fillCheckerBox(g, 40, 90, 96, 40);
                drawOutlinedText(g, "游戏通关", 0, 65535, 88, 100, 17);
            }
        } else if (enteringName) {
            drawNameEntry(g);
        }
        drawSoftKeys(g, true, false);
    }

    private void updateGameEnd() {}

    /**
     * 故事画面按键逻辑处理
     *
     * @param keyCode 按下的键
     */
    private void onStoryKey(int keyCode) {
        if (keyCode == softLeftKey) {
            // Starts play and resets the scroll so the story replays from the bottom next time.
            state = STATE_PLAY;
            storyScroll = 0;
            storyScrolling = true;
        }
    }

    /**
     * 结算画面和名字输入的按键逻辑处理
     *
     * @param keyCode    按下的键
     * @param fromResult 是否来自失败结算画面
     */
    private void onNameKey(int keyCode, boolean fromResult) {
        // fromResult is true on the failure screen, where keys reach name entry even while the
        // result is shown. On the game-end screen the first key only hides the result.
        if (fromResult || !showingResult) {
            if (enteringName) {
                if (keyCode == softLeftKey) {
                    // The left soft key moves to the next letter; the third press confirms the
                    // name.
                    if (nameCursor < 2) {
                        nameCursor++;
                        return;
                    }
                    nameCursor++;
                    // On the third confirm the name is stored and level data is released, with the
                    // cover images reloaded. The score table opens with the menu as its back
                    // target.
                    playerName = "" + nameChar0 + nameChar1 + nameChar2;
                    insertHiScore(score, playerName);
                    releaseExtras();
                    releaseLevel();
                    loadCoverImages();
                    previousState = STATE_MENU;
                    nameCursor = 0;
                    releaseExtras();
                    releaseLevel();
                    loadCoverImages();
                    state = STATE_SCORES;
                    enteringName = false;
                    currentLetter = 65;
                    return;
                }
                int action = getGameAction(keyCode);
                // Left and right step through the capitals and wrap; for example, from 65, the
                // letter A, left goes to 90, Z.
                if (action == LEFT) {
                    if (currentLetter > 65) {
                        currentLetter--;
                    } else {
                        currentLetter = 90;
                    }
                    return;
                }
                if (action == RIGHT) {
                    if (currentLetter < 90) {
                        currentLetter++;
                    } else {
                        currentLetter = 65;
                    }
                    return;
                }
            } else {
                // When the score does not qualify, any key returns to the menu.
                returnToMenu();
            }
            return;
        }
        showingResult = false;
    }

    /**
     * Game loop for all states. Each pass updates the current state, sleeps out the rest of a 50
     * ms tick and requests a paint; the loop does not return, and the game ends through
     * midlet.exitApp.
     */
    public void run() {
        while (true) {
            long startTime = System.currentTimeMillis();
            switch (state) {
                case STATE_LOGO:
                    // Cover images load from the tenth splash tick on and are retried while
                    // loading fails.
                    if (logoTimer >= 10 && !coverLoaded) {
                        loadCoverImages();
                    }
                    if (logoTimer < logoDuration) {
                        logoTimer++;
                    }
                    break;
                case STATE_LOADING:
                    loadNextStep();
                    animTick = !animTick;
                    if (++loadStep != loadSteps + 1) {
                        break;
                    }
                    loadStep = 0;
                    showLevelHelp();
                    break;
                case STATE_MENU:
                    if (menuAnimFrame < menuAnimFrames.length - 1) {
                        menuAnimFrame++;
                        break;
                    }
                    menuAnimFrame = 0;
                    break;
                case STATE_PLAY:
                    animTick = !animTick;
                    // While dying, or after the level is passed, only the dying or fireworks logic
                    // runs in place of the normal update.
                    if (roleDying) {
                        updateDying();
                        break;
                    }
                    if (levelPassed) {
                        updatePassed();
                        break;
                    }
                    updateGame();
                    break;
                case STATE_EXIT:
                    exitGame();
                    break;
                case STATE_DIALOG:
                    animTick = !animTick;
                    TextPanel.updateFrame();
                    break;
                case STATE_STORY:
                    scrollStory();
                    break;
                case STATE_GAME_END:
                    updateGameEnd();
                    break;
                case STATE_RESULT:
                    updateResult();
                    break;
                default:
                    break;
            }
            // Frame pacing: the sleep fills each tick to 50 ms. For example, a 12 ms update sleeps
            // 38 ms; an overrun sleeps 0.
            long delay = 50L - (System.currentTimeMillis() - startTime);
            if (delay < 0L) {
                delay = 0L;
            }
            try {
                Thread.sleep(delay);
            } catch (Exception e) {
                System.out.println("sleep error" + e);
            }
            // repaint only asks for a paint; paint reads the same static fields from the UI
            // thread.
            repaint();
        }
    }

    protected void keyPressed(int keyCode) {
        // Sends each key to the handler for the current screen. In STATE_DEMO_OVER any key returns
        // to the menu.
        switch (state) {
            case STATE_LOGO:
                onSplashKey(keyCode);
                break;
            case STATE_MENU:
                onMenuKey(keyCode);
                break;
            case STATE_PLAY:
                onPlayKey(keyCode);
                break;
            case STATE_LEVEL_SELECT:
                onLevelSelectKey(keyCode);
                break;
            case STATE_HELP:
                onHelpKey(keyCode);
                break;
            case STATE_SETTINGS:
                onSettingsKey(keyCode);
                break;
            case STATE_ABOUT:
                onAboutKey(keyCode);
                break;
            case STATE_PAUSE_MENU:
                onPauseMenuKey(keyCode);
                break;
            case STATE_SCORES:
                onScoresKey(keyCode);
                break;
            case STATE_DIALOG:
                onDialogKey(keyCode);
                break;
            case STATE_STORY:
                onStoryKey(keyCode);
                break;
            case STATE_GAME_END:
                onNameKey(keyCode, false);
                break;
            case STATE_RESULT:
                onNameKey(keyCode, true);
                break;
            case STATE_DEMO_OVER:
                returnToMenu();
                break;
            case STATE_INTERRUPTED:
                // Only the star key leaves the interrupted notice, returning to the screen that
                // hideNotify saved.
                if (keyCode == KEY_STAR) {
                    state = pausedState;
                }
                break;
            default:
                break;
        }
    }

    protected void keyReleased(int keyCode) {
        // Releases matter only during play, where they end glides and stop held movement.
        switch (state) {
            case STATE_PLAY:
                onPlayKeyRelease(keyCode);
                break;
            default:
                break;
        }
    }

    /**
     * 处理帮助对话框上的按键
     *
     * @param keyCode 按下的键码
     */
    private void onDialogKey(int keyCode) {
        // While text remains, a key advances the panel to the offset stored at the last paint.
        // After that, a pending help text is shown once, and the key after it resumes play.
        if (dialogRemaining > 0) {
            TextPanel.setCharOffset(dialogRemaining);
        } else if (pendingHelp >= 0) {
            TextPanel.setText(pendingHelp, "帮助:", true);
            pendingHelp = -1;
        } else {
            state = STATE_PLAY;
        }
    }

    /**
     * Draws the current state. Overlay screens such as the pause menu and dialogs first draw the
     * game frame under themselves.
     */
    public void paint(Graphics g) {
        switch (state) {
            case STATE_LOGO:
                drawSplash(g);
                break;
            case STATE_LOADING:
                drawLoading(g);
                break;
            case STATE_MENU:
                drawMainMenu(g);
                break;
            case STATE_PLAY:
                if (levelPassed) {
                    if (stateTimer == 0) {
                        drawPassScreen(g, true);
                        break;
                    }
                    drawGameFrame(g);
                    break;
                }
                drawGameFrame(g);
                break;
            case STATE_HELP:
                drawHelpScreen(g);
                break;
            case STATE_SETTINGS:
                drawSettings(g);
                break;
            case STATE_ABOUT:
                drawAboutScreen(g);
                break;
            case STATE_PAUSE_MENU:
                drawGameFrame(g);
                drawPauseMenu(g);
                break;
            case STATE_SCORES:
                drawScores(g, font);
                break;
            case STATE_DIALOG:
                drawGameFrame(g);
                // onDialogKey reads the value returned here to decide whether the dialog has more
                // text.
                dialogRemaining = TextPanel.drawText(g, 16777215, 0, 16711680);
                break;
            case STATE_STORY:
                drawStory(g);
                break;
            case STATE_GAME_END:
                drawGameEnd(g);
                break;
            case STATE_RESULT:
                drawResultScreen(g);
                break;
            case STATE_LEVEL_SELECT:
                drawLevelSelect(g);
                break;
            case STATE_DEMO_OVER:
                drawDemoOver(g);
                break;
            case STATE_INTERRUPTED:
                drawPausedNotice(g);
                break;
            default:
                break;
        }
    }

    private void exitGame() {
        // Requests garbage collection, then leaves through the MIDlet.
        System.gc();
        midlet.exitApp();
    }

    protected void hideNotify() {
        // Called when the canvas is hidden. pausedState is kept when already interrupted, so a
        // second hide does not overwrite the screen to resume with STATE_INTERRUPTED.
        stopAllSounds();
        if (state != STATE_INTERRUPTED) {
            pausedState = state;
        }
        state = STATE_INTERRUPTED;
        System.gc();
    }

    /**
     * Stops every other sound first, so one plays at a time. If playLoops reports failure, the
     * player is realized again and tried once more. Exceptions are only logged.
     */
    private static void playSound(int soundNum, int loopCount) {
        try {
            if (soundOn) {
                stopAllSounds();
                if (sounds[soundNum] != null && !sounds[soundNum].playLoops(loopCount)) {
                    initSound(soundNum);
                    sounds[soundNum].playLoops(loopCount);
                }
            }
        } catch (Exception e) {
            System.out.println(e + "play " + soundNum);
        }
    }

    private static void closeSound(int soundNum) {
        // Frees and closes one player when it exists; errors are logged.
        try {
            if (sounds[soundNum] != null) {
                sounds[soundNum].free();
                sounds[soundNum].close();
            }
        } catch (Exception e) {
            System.out.println(e + "play " + soundNum);
        }
    }

    private static void initSound(int soundNum) {
        // Stops all sounds and realizes one player ahead of use; load step 9 calls it for every
        // slot.
        try {
            stopAllSounds();
            if (sounds[soundNum] != null) {
                sounds[soundNum].realize();
            }
        } catch (Exception e) {
            System.out.println(e + "init " + soundNum);
        }
    }

    private static void stopAllSounds() {
        // An exception from one player ends the loop, leaving later players unstopped; i names the
        // failing slot in the log.
        int i = 0;
        try {
            for (i = 0; i < sounds.length; i++) {
                if (sounds[i] != null) {
                    sounds[i].stop();
                }
            }
        } catch (Exception e) {
            System.out.println(e + "stop Player " + i);
        }
    }

    /**
     * Reads through GameMIDlet's class resources and returns what a single read call delivers, at
     * most 1024 bytes.
     */
    public byte[] loadResource(String s) throws Exception {
        DataInputStream dataInputStream = new DataInputStream(Class.forName("GameMIDlet").getResourceAsStream(s));
        byte[] buffer = new byte[1024];
        byte[] data = new byte[dataInputStream.read(buffer)];
        System.arraycopy(buffer, 0, data, 0, data.length);
        dataInputStream.close();
        return data;
    }

    /** 分步加载关卡资源，每帧执行一步 */
    private void loadNextStep() {
        // One loading step per tick, keyed by loadStep. Failures are logged with the step number
        // and loading carries on.
        try {
            // Step 1 frees the previous level and the cover images before loading anything new,
            // then creates the item sprite once.
            if (loadStep == 1) {
                releaseLevel();
                releaseCoverImages();
                System.gc();
                textPanel.showPage(2);
                if (itemSprite == null) {
                    itemSprite = new AnimationSprite("/tool.bin", "/tool.png");
                }
            }
            // Step 2 builds the tile map once, loads the level and picks the role sprite by mode.
            // The runner uses its own sheet, and floor mode also loads the three floor images.
            if (loadStep == 2) {
                if (tileMap == null) {
                    tileMap = new TileMap(screenWidth, screenHeight, 58, 110, 18, 18);
                }
                loadLevel(level);
                if (levelMode[level - 1] == 0) {
                    loadSprite(SPRITE_ROLE, "/role.png", "/role.bin");
                } else if (levelMode[level - 1] == 1) {
                    loadSprite(SPRITE_ROLE, "/caishen.png", "/caishen.bin");
                } else if (levelMode[level - 1] == 2) {
                    loadSprite(SPRITE_ROLE, "/role.png", "/role.bin");
                    loadFloorImage(0, "/floor_0.png");
                    loadFloorImage(1, "/floor_1.png");
                    loadFloorImage(2, "/floor_2.png");
                }
            }
            // Step 3 loads each sprite in levelSprites. loadLevel resets that list in step 2
            // before the map loads, so it holds only this level's entries.
            if (loadStep == 3) {
                for (int i = 0; i < levelSpriteCount; i++) {
                    loadSprite(levelSprites[i], "/" + spriteNames[levelSprites[i]] + ".png",
                            "/" + spriteNames[levelSprites[i]] + ".bin");
                }
            }
            // Step 4 creates the shot sprite once and reloads the two-frame block image.
            if (loadStep == 4) {
                if (shotSprite == null) {
                    shotSprite = new AnimationSprite("/shot.bin", "/shot.png");
                }
                blockImage = Image.createImage("/block.png");
                blockWidth = (byte) (blockImage.getWidth() / 2);
                blockHeight = (byte) blockImage.getHeight();
            }
            if (loadStep == 5 && blastSprite == null) {
                blastSprite = new AnimationSprite("/blast.bin", "/blast.png");
            }
            // Step 6 loads the status-bar images: head has two frames and num.png ten digits
            // across. cmdBackImage is needed before step 8 measures it.
            if (loadStep == 6) {
                infoImage = Image.createImage("/info.png");
                headImage = Image.createImage("/head.png");
                headWidth = (byte) (headImage.getWidth() / 2);
                headHeight = (byte) headImage.getHeight();
                lifeImage = Image.createImage("/life.png");
                digitImages[0] = Image.createImage("/num.png");
                digitWidths[0] = (byte) (digitImages[0].getWidth() / 10);
                digitHeights[0] = (byte) digitImages[0].getHeight();
                if (softKeyImage == null) {
                    softKeyImage = Image.createImage("/bs.png");
                }
                cmdBackImage = Image.createImage("/cmdback.png");
            }
            if (loadStep == 7 && !audioDisabled) {
                passOverImage = Image.createImage("/passover.png");
                passOverWidth = (byte) passOverImage.getWidth();
                passOverHeight = (byte) (passOverImage.getHeight() / 3);
                starImage = Image.createImage("/star.png");
                starWidth = starImage.getWidth();
                starHeight = (byte) starImage.getHeight();
            }
            // Step 8 loads the level banner sheet of two frames and ensures the pause menu and
            // dialog images exist.
            if (loadStep == 8) {
                if (levelImage == null) {
                    levelImage = Image.createImage("/level.png");
                }
                levelImageWidth = (byte) (levelImage.getWidth() / 2);
                levelImageHeight = (byte) levelImage.getHeight();
                if (cmdFrontImage == null) {
                    cmdFrontImage = Image.createImage("/cmdfront.png");
                }
                // Pause menu strip sizes come from cmdBackImage, loaded in step 6, which holds
                // eight strips.
                cmdWidth = (byte) cmdBackImage.getWidth();
                cmdItemHeight = (byte) (cmdBackImage.getHeight() / 8);
                if (dialogBgImage == null) {
                    dialogBgImage = Image.createImage("/diabg.png");
                }
            }
            // Step 9 realizes every sound player; step 10 does nothing before play starts.
            if (loadStep == 9) {
                for (int i = 0; i < sounds.length; i++) {
                    initSound(i);
                }
                System.gc();
                return;
            }
        } catch (Exception e) {
            System.out.println(e + "  step=" + loadStep);
        }
    }

    /** 登记本关要加载的精灵 */
    public static void registerSprite(int spriteId) {
        // Adds a sprite index to this level's load list unless it is already there.
        for (int i = 0; i < levelSpriteCount; i++) {
            if (levelSprites[i] == spriteId) {
                return;
            }
        }
        levelSprites[levelSpriteCount] = (byte) spriteId;
        levelSpriteCount++;
    }

    private static void loadFloorImage(int index, String path) {
        // Records each floor image's size for drawing and collision; a failure is logged and
        // leaves that slot unset.
        try {
            floorImages[index] = Image.createImage(path);
            floorWidths[index] = (byte) floorImages[index].getWidth();
            floorHeights[index] = (short) floorImages[index].getHeight();
        } catch (Exception e) {
            System.out.println(e + "init floor id=" + index);
        }
    }

    private static void loadSprite(int index, String pngPath, String binPath) {
        // Keeps an already loaded sprite, so releaseLevel must null the slots before a new level
        // can load different sheets.
        if (sprites[index] == null) {
            sprites[index] = new AnimationSprite(binPath, pngPath);
        }
    }

    private static void loadLevel(int levelNumber) {
        // Reads the static level and clears hints, spawns, items, registered sprites and enemies
        // before the tile map is loaded.
        try {
            hintCount = 0;
            spawnCount = 0;
            itemCount = 0;
            levelSpriteCount = 0;
            enemyCount = 0;
            // Floor mode draws floating floors in place of the tile map, and TileMap is told which
            // mode applies.
            if (levelMode[level - 1] != 2) {
                floorMode = false;
            } else {
                floorMode = true;
            }
            tileMap.loadLevel(level, levelBackground[level - 1], floorMode);
            backImage0 = Image.createImage("/bk" + levelBackground[level - 1] + "_0.png");
            backWidth0 = (short) backImage0.getWidth();
            backHeight0 = (short) backImage0.getHeight();
            backImage1 = Image.createImage("/bk" + levelBackground[level - 1] + "_1.png");
            backWidth1 = (short) backImage1.getWidth();
            backHeight1 = (short) backImage1.getHeight();
            if (levelBackground[level - 1] == 3) {
                backImage2 = Image.createImage("/bk" + levelBackground[level - 1] + "_2.png");
            }
            cloudX = 0;
            // Start position is the levelStart tile with 5 added to the row.
            setStartTile(levelStart[level - 1][0], levelStart[level - 1][1] + 5);
            // Backgrounds 2 and 3 get the full 20 weather particles; background 1 gets none.
            if (levelBackground[level - 1] > 1) {
                initParticles(particles.length);
            } else {
                initParticles(0);
            }
        } catch (Exception e) {
            System.out.println("create level res error " + e + " level=" + level);
        }
    }

    private static void releaseLevel() {
        // Clears tile images and every sprite slot so loadSprite loads them again.
        TileMap.clearTileImage();
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = null;
        }
        System.gc();
    }

    private static void onGameComplete() {}

    private void releaseExtras() {}

    private void onRunnerKey(int keyCode) {
        // The runner has a single input: FIRE jumps.
        switch (getGameAction(keyCode)) {
            case FIRE:
                roleJump();
                break;
            default:
                break;
        }
    }

    private static void roleJump() {
        // Jumps only from idle, run, carry or fall. Ground types 103 and 104 launch at -11 and
        // -13; any other ground launches at -9.
        if (roleAction < 4) {
            if (groundType == 103) {
                roleSpeedY = -11;
            } else if (groundType == 104) {
                roleSpeedY = -13;
            } else {
                roleSpeedY = -9;
            }
            setRoleAction(4);
            groundType = 0;
        }
    }

    private void onFloorKey(int keyCode) {
        switch (getGameAction(keyCode)) {
            // Up and down set roleKeyWay, which updateRoleFloor applies every tick until
            // onPlayKeyRelease clears it.
            case UP:
                roleKeyWay = 3;
                break;
            case DOWN:
                roleKeyWay = 0;
                break;
            case FIRE:
                // Needs ammo in itemCounts[ITEM_AMMO]. The fireball gets the role speed plus the
                // scroll speed, so it keeps ahead of the moving view.
                if (itemCounts[ITEM_AMMO] > 0) {
                    fireBall(roleX, roleY, roleSpeedX + scrollSpeed, roleSpeedY);
                }
                break;
            default:
                break;
        }
    }

    private void onPlatformKey(int keyCode) {
        // Keys 1 and 3 jump left and right, up jumps in place, down dives and FIRE throws a held
        // enemy. keyDirection is cleared on each press, so only left and right change roleKeyWay
        // and the facing.
        keyDirection = -1;
        if (keyCode == KEY_NUM1) {
            jumpRole(1);
            return;
        }
        if (keyCode == KEY_NUM3) {
            jumpRole(2);
            return;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                jumpRole(-1);
                break;
            case LEFT:
                keyDirection = 1;
                break;
            case RIGHT:
                keyDirection = 2;
                break;
            case DOWN:
                startDive();
                break;
            case FIRE:
                throwHeldEnemy();
                break;
            default:
                break;
        }
        if (keyDirection >= 0) {
            roleKeyWay = keyDirection;
            turnRole(roleKeyWay);
        }
    }

    /** 改变角色朝向，1 向左，2 向右 */
    private static void turnRole(int way) {
        // Changes facing only when it differs. Right selects animation base 16 and TileMap target
        // x 58; left selects base 0 and target x 117. Re-applying the current action reloads its
        // frame with the new base.
        if (roleLastWay != way) {
            roleLastWay = way;
            if (way == 2) {
                roleAnimBase = enemyActionOffset[0];
                TileMap.setTargetX(58);
            } else if (way == 1) {
                roleAnimBase = 0;
                TileMap.setTargetX(117);
            }
            setRoleAction(roleAction);
        }
    }

    private void onPlayKeyRelease(int keyCode) {
        // Platform mode: releasing up, 1 or 3 ends a glide, and releasing left or right stops
        // movement only when that was the held direction. Runner mode ignores releases; floor mode
        // stops vertical movement.
        switch (levelMode[level - 1]) {
            case 0:
                if (keyCode != KEY_NUM1 && keyCode != KEY_NUM3) {
                    switch (getGameAction(keyCode)) {
                        case UP:
                            endGlide();
                            break;
                        case LEFT:
                            if (roleKeyWay == 1) {
                                roleKeyWay = -1;
                                roleJumpWay = -1;
                            }
                            break;
                        case RIGHT:
                            if (roleKeyWay == 2) {
                                roleKeyWay = -1;
                                roleJumpWay = -1;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                endGlide();
                return;
            case 1:
                return;
            case 2:
                switch (getGameAction(keyCode)) {
                    case UP:
                    case DOWN:
                        roleKeyWay = -1;
                        break;
                    default:
                        break;
                }
                return;
            default:
                return;
        }
    }

    private void onPlayKey(int keyCode) {
        // After a level is passed, any key goes on to the next level, even during the fireworks.
        if (levelPassed) {
            nextLevel();
            return;
        }
        if (keyCode == softLeftKey) {
            state = STATE_PAUSE_MENU;
            pauseMenuIndex = 0;
            stopAllSounds();
            return;
        }
        switch (levelMode[level - 1]) {
            case 0:
                onPlatformKey(keyCode);
                break;
            case 1:
                onRunnerKey(keyCode);
                break;
            case 2:
                onFloorKey(keyCode);
                break;
            default:
                break;
        }
    }

    private static void endGlide() {
        // Ends a glide or glide-end, zeroing actionTimer so no further glide happens before the
        // next ground jump.
        if (roleAction == 8 || roleAction == 9) {
            actionTimer = 0;
            setRoleAction(6);
        }
    }

    private static void startDive() {
        // A dive starts only from the air action, and any upward speed is cancelled. In
        // collideRole a dive breaks tiles of cost 400.
        if (roleAction == 6) {
            if (roleSpeedY < 0) {
                roleSpeedY = 0;
            }
            setRoleAction(7);
        }
    }

    private static void bounceOnEnemy(int jumpWay, int index) {
        // Works only from idle or run. It launches at -17, stronger than the normal -10, and
        // compresses the spring to state 1.
        if (roleAction == 0 || roleAction == 1) {
            roleJumpWay = jumpWay;
            roleSpeedY = -17;
            setEnemyState(1, index);
            grabbedIndex = -1;
            roleSpeed = DEFAULT_SPEED;
            actionTimer = 20;
            setRoleAction(5);
        }
    }

    /**
     * 角色跳跃，空中再按为滑翔
     *
     * @param jumpWay 跳跃方向: 1 向左, 2 向右, -1 原地
     */
    private static void jumpRole(int jumpWay) {
        // On the ground this is a normal jump at -10 with a 20-tick glide window. In the air, a
        // held enemy is dropped for a second jump at -8; otherwise a glide starts at fall speed 1
        // while actionTimer is above 0.
        roleJumpWay = jumpWay;
        if (roleAction != 0 && roleAction != 1) {
            if (roleAction == 6) {
                if (holdingEnemy) {
                    holdingEnemy = false;
                    releaseHeldEnemy();
                    roleSpeedY = -8;
                    actionTimer = 20;
                    setRoleAction(5);
                } else if (actionTimer > 0) {
                    roleSpeedY = 1;
                    setRoleAction(8);
                }
            }
        } else {
            roleSpeedY = -10;
            roleSpeed = DEFAULT_SPEED;
            actionTimer = 20;
            setRoleAction(5);
        }
        // A jump of -1 keeps the facing; 1 and 2 turn the role first.
        if (roleJumpWay >= 0) {
            turnRole(roleJumpWay);
        }
    }

    public static void addSpawn(int type, int col, int row) {
        // At most MAX_SPAWNS points. [3] is the spawned flag.
        if (spawnCount < MAX_SPAWNS) {
            spawnPoints[spawnCount][0] = (short) type;
            spawnPoints[spawnCount][1] = (short) col;
            spawnPoints[spawnCount][2] = (short) row;
            spawnPoints[spawnCount][3] = 0;
            spawnCount++;
        }
    }

    private static void spawnEnemies() {
        // Spawns each unflagged point once its tile comes into view, flagging it only if addEnemy
        // found a free slot. Walker spawns also show a blast at the tile.
        for (int i = 0; i < spawnCount; i++) {
            if (spawnPoints[i][3] == 0 && TileMap.isInView(spawnPoints[i][1], spawnPoints[i][2])
                    && addEnemy(spawnPoints[i][0], i, spawnPoints[i][1], spawnPoints[i][2])) {
                spawnPoints[i][3] = 1;
                if (spawnPoints[i][0] == 1) {
                    addBlast(1, spawnPoints[i][1], spawnPoints[i][2], true);
                }
            }
        }
    }

    private static void advanceAutoScroll() {
        // The floor-mode view advances at scrollSpeed pixels per tick.
        autoScrollX += scrollSpeed;
    }

    private static void resetSpawns() {
        // Re-arms every spawn point so resetLevel brings the level's enemies back.
        for (int i = 0; i < spawnCount; i++) {
            spawnPoints[i][3] = 0;
        }
    }

    private static void setSpawnState(int index, int value) {
        // Re-arming takes effect only in platform mode and ignores indices outside 0 to spawnCount
        // - 1.
        if (levelMode[level - 1] == 0 && index < spawnCount && index >= 0) {
            spawnPoints[index][3] = (short) (byte) value;
        }
    }

    private static void addBlast(int type, int x, int y, boolean tileCoords) {
        // Adds a blast from the blast sprite's animation for type, starting at frame step 0; it is
        // dropped when all ten slots are used.
        if (blastCount < MAX_BLASTS) {
            blasts[blastCount][0] = type;
            blasts[blastCount][3] = 0;
            blasts[blastCount][4] = blastSprite.getFrame(type, 0);
            if (!tileCoords) {
                blasts[blastCount][1] = x;
                blasts[blastCount][2] = y;
            } else {
                blasts[blastCount][1] = TileMap.colToScreenX(x);
                blasts[blastCount][2] = TileMap.colToScreenX(y);
            }
            blastCount++;
        }
    }

    private static void addShot(int type, int x, int y, int speedX, int speedY) {
        // Adds an enemy shot with a constant speed. The collision half extents are cached from its
        // first frame and refreshed by updateShots as it animates.
        if (shotCount < MAX_SHOTS) {
            shots[shotCount][0] = type;
            shots[shotCount][3] = 0;
            shots[shotCount][4] = shotSprite.getFrame(type, 0);
            shots[shotCount][1] = x;
            shots[shotCount][2] = y;
            shots[shotCount][5] = speedX;
            shots[shotCount][6] = speedY;
            shots[shotCount][7] = shotSprite.frameBounds[4 * shots[shotCount][4] + 2];
            shots[shotCount][8] = shotSprite.frameBounds[4 * shots[shotCount][4] + 3];
            shotCount++;
        }
    }

    public static void addFloor(int type, int col, int row) {
        // Registers a floating floor and runs floorOffscreen at once, so a floor already on screen
        // is marked seen before the first update.
        if (floorCount < MAX_FLOORS) {
            floors[floorCount][0] = type;
            floors[floorCount][1] = TileMap.colToPixel(col);
            floors[floorCount][2] = TileMap.rowToBottomY(row);
            floors[floorCount][3] = 0;
            floors[floorCount][4] = 400;
            floorOffscreen(floorCount);
            floorCount++;
        }
    }

    /**
     * The fire action and sound start even when five fireballs are active; ammo is spent only when
     * a slot is free. Column 5 is a lifetime counter that starts at 50.
     */
    private static void fireBall(int x, int y, int speedX, int speedY) {
        setRoleAction(15);
        playSound(2, 1);
        if (fireballCount < MAX_FIREBALLS) {
            itemCounts[ITEM_AMMO]--;
            fireballs[fireballCount][0] = x;
            fireballs[fireballCount][1] = y;
            fireballs[fireballCount][2] = speedX;
            fireballs[fireballCount][3] = speedY;
            fireballs[fireballCount][5] = 50;
            fireballs[fireballCount][6] = 0;
            fireballs[fireballCount][7] = shotSprite.getFrame(2, fireballs[fireballCount][6]);
            checkFireballView(fireballCount);
            fireballCount++;
        }
    }

    private static void updateFireballs() {
        // Gravity adds 1 per tick up to 6. On screen the lifetime is held at 20 and the animation
        // runs; off screen it counts down, so a fireball that has left the screen is removed after
        // 21 more ticks.
        for (int i = 0; i < fireballCount; i++) {
            if (fireballs[i][3] < 6) {
                fireballs[i][3]++;
            }
            fireballs[i][0] = fireballs[i][0] + fireballs[i][2];
            fireballs[i][1] = fireballs[i][1] + fireballs[i][3];
            checkFireballView(i);
            if (fireballs[i][4] == 1) {
                fireballs[i][5]--;
                if (fireballs[i][5] < 0) {
                    removeFireball(i);
                    i--;
                }
            } else {
                fireballs[i][5] = 20;
                fireballs[i][6]++;
                fireballs[i][7] = shotSprite.getFrame(2, fireballs[i][6]);
                if (fireballs[i][7] < 0) {
                    fireballs[i][6] = 0;
                    fireballs[i][7] = shotSprite.getFrame(2, fireballs[i][6]);
                }
            }
        }
    }

    private static void removeFireball(int index) {
        // Same swap-with-last removal as removeEnemy, copying the whole row.
        if (index >= 0 && fireballCount - 1 != index && fireballCount > 0) {
            for (int i = 0; i < fireballs[index].length; i++) {
                fireballs[index][i] = fireballs[fireballCount - 1][i];
            }
        }
        if (fireballCount > 0) {
            fireballCount--;
        }
    }

    private static void updateFloors() {
        // Drops floors once they have passed fully off the left side; floorOffscreen also marks
        // floors seen as a side effect.
        for (int i = 0; i < floorCount; i++) {
            if (floorOffscreen(i)) {
                removeFloor(i);
                i--;
            }
        }
    }

    private static void removeFloor(int index) {
        // Same swap-with-last removal as removeFireball.
        if (index >= 0 && floorCount - 1 != index && floorCount > 0) {
            for (int i = 0; i < floors[index].length; i++) {
                floors[index][i] = floors[floorCount - 1][i];
            }
        }
        if (floorCount > 0) {
            floorCount--;
        }
    }

    private static void removeBlast(int index) {
        // Same swap-with-last removal as removeFireball.
        if (index >= 0 && blastCount - 1 != index && blastCount > 0) {
            for (int i = 0; i < blasts[index].length; i++) {
                blasts[index][i] = blasts[blastCount - 1][i];
            }
        }
        if (blastCount > 0) {
            blastCount--;
        }
    }

    private static void removeShot(int index) {
        // Same swap-with-last removal as removeFireball.
        if (index >= 0 && shotCount - 1 != index && shotCount > 0) {
            for (int i = 0; i < shots[index].length; i++) {
                shots[index][i] = shots[shotCount - 1][i];
            }
        }
        if (shotCount > 0) {
            shotCount--;
        }
    }

    private static void updateShots() {
        // Shots leave when off screen. A shot touching the role is removed and hurts it with 20
        // ticks of invulnerability; otherwise it moves, loops its animation and refreshes its
        // extents.
        for (int i = 0; i < shotCount; i++) {
            if (!boxInView(shots[i][1], shots[i][2], shots[i][7], shots[i][8])) {
                removeShot(i);
                i--;
            } else if (overlaps(roleX, roleY, roleHalfWidth, roleHeight, shots[i][1], shots[i][2], shots[i][7],
                    shots[i][8])) {
                removeShot(i);
                i--;
                hurtRole(20);
            } else {
                shots[i][1] = shots[i][1] + shots[i][5];
                shots[i][2] = shots[i][2] + shots[i][6];
                shots[i][3]++;
                shots[i][4] = shotSprite.getFrame(shots[i][0], shots[i][3]);
                if (shots[i][4] < 0) {
                    shots[i][3] = 0;
                    shots[i][4] = shotSprite.getFrame(shots[i][0], shots[i][3]);
                }
                shots[i][7] = shotSprite.frameBounds[4 * shots[i][4] + 2];
                shots[i][8] = shotSprite.frameBounds[4 * shots[i][4] + 3];
            }
        }
    }

    private static void updateBlasts() {
        // Blasts advance on animation ticks only, every other tick, and are removed once getFrame
        // goes past the last frame.
        for (int i = 0; i < blastCount; i++) {
            if (animTick) {
                blasts[i][3]++;
                blasts[i][4] = blastSprite.getFrame(blasts[i][0], blasts[i][3]);
            }
            if (blasts[i][4] < 0) {
                removeBlast(i);
                i--;
            }
        }
    }

    private static void killRole() {
        // Runs once per death, guarded by roleDying. Lives start at 2 in resetGame, so with no
        // extra lives the third death calls gameOver, which sets the result state so run stops the
        // dying update.
        if (!roleDying) {
            roleHealth = 0;
            stateTimer = 10;
            if (lives > 0) {
                lives--;
            } else {
                gameOver();
            }
            if (levelMode[level - 1] == 0) {
                setRoleAction(11);
            } else if (levelMode[level - 1] == 1) {
                setRoleAction(7);
            } else if (levelMode[level - 1] == 2) {
                setRoleAction(12);
            }
            roleDying = true;
            playSound(4, 1);
        }
    }

    private static void gameOver() {
        // Saves a higher unlocked level, then shows the failure screen for 30 ticks before name
        // entry.
        if (qualifiesForRank(score)) {
            enteringName = true;
        }
        if (level > unlockedLevel) {
            unlockedLevel = level;
            saveUnlockedLevel(false);
        }
        showingResult = true;
        stateTimer = 30;
        state = STATE_RESULT;
    }

    /** 死亡时角色先上升再下落，之后重新开始本关 */
    private void updateDying() {
        // With stateTimer starting at 10, the role rises 10, 9, ... 1 pixels (55 in all), pauses,
        // then falls 1 more pixel each tick. When stateTimer reaches -12, resetLevel restarts the
        // level at its start, about 23 ticks after death.
        nextY = roleY - stateTimer;
        if (stateTimer > -12) {
            stateTimer--;
        } else {
            resetLevel();
        }
        applyRoleMove();
    }

    private void updateResult() {
        // After 30 ticks the failure screen gives way to name entry or the return prompt.
        if (stateTimer > 0) {
            stateTimer--;
        } else {
            showingResult = false;
        }
    }

    /** 过关时在屏幕上随机放出烟花 */
    private void updatePassed() {
        // While stateTimer counts down, one blast is added per tick at a random screen spot. Once
        // it reaches 0 the pass screen is drawn and two blasts per tick continue behind it.
        updateBlasts();
        if (stateTimer <= 0) {
            for (int i = 0; i < 2; i++) {
                addBlast(3, cameraX + TrigMath.randomAbs(screenWidth), cameraY + TrigMath.randomAbs(screenHeight),
                        false);
            }
            return;
        }
        stateTimer--;
        addBlast(0, cameraX + TrigMath.randomAbs(screenWidth), cameraY + TrigMath.randomAbs(screenHeight), false);
    }

    private void updateGame() {
        // The role moves first and the camera follows. Everything after uses the new camera,
        // including spawning, items, enemies, hints and effects.
        TileMap.animateScroll();
        if (backgroundTick < 3) {
            backgroundTick++;
        } else {
            backgroundTick = 0;
        }
        switch (levelMode[level - 1]) {
            case 0:
                updateRolePlatform();
                TileMap.centerOnPlayer();
                break;
            case 1:
                updateRoleRunner();
                TileMap.centerOnPlayer();
                break;
            case 2:
                advanceAutoScroll();
                updateRoleFloor();
                TileMap.centerOn(autoScrollX, roleY);
                updateFireballs();
                break;
            default:
                break;
        }
        cameraX = TileMap.getCursorX();
        cameraY = TileMap.getCursorY();
        scrollBackground();
        updateFloors();
        spawnEnemies();
        updateItems();
        updateEnemies();
        checkHints();
        updateBlasts();
        updateShots();
        updateParticles();
    }

    private void startLevel(int levelNumber) {
        // A new game starts at the given level with lives and score reset.
        level = (byte) levelNumber;
        resetGame();
        refreshScoreDigits(score);
        releaseCoverImages();
        state = STATE_LOADING;
    }

    /** 加载完成后按关卡显示帮助对话框 */
    private void showLevelHelp() {
        // Carries the score into the level, restarts the level, and opens a help dialog on levels
        // 1, 3, 5, 6, 8, 9, 12, 13 and 14. On levels 1, 8 and 14 pendingHelp chains a second text;
        // other levels go straight to play.
        levelStartScore = carriedScore;
        storyScroll = 0;
        stateTimer = 0;
        spareShort = 0;
        textScrollPos = 0;
        textBlockPos = 0;
        resetLevel();
        switch (level) {
            case 1:
                state = STATE_DIALOG;
                pendingHelp = 7;
                TextPanel.setText(17, "帮助:", true);
                break;
            case 3:
                state = STATE_DIALOG;
                pendingHelp = -1;
                TextPanel.setText(8, "帮助:", true);
                break;
            case 5:
                state = STATE_DIALOG;
                pendingHelp = -1;
                TextPanel.setText(6, "帮助:", true);
                break;
            case 6:
                state = STATE_DIALOG;
                pendingHelp = -1;
                TextPanel.setText(9, "帮助:", true);
                break;
            case 8:
                state = STATE_DIALOG;
                pendingHelp = 11;
                TextPanel.setText(10, "帮助:", true);
                break;
            case 9:
                state = STATE_DIALOG;
                pendingHelp = -1;
                TextPanel.setText(12, "帮助:", true);
                break;
            case 12:
                state = STATE_DIALOG;
                pendingHelp = -1;
                TextPanel.setText(13, "帮助:", true);
                break;
            case 13:
                state = STATE_DIALOG;
                pendingHelp = -1;
                TextPanel.setText(14, "帮助:", true);
                break;
            case 14:
                state = STATE_DIALOG;
                pendingHelp = 16;
                TextPanel.setText(15, "帮助:", true);
                break;
            default:
                state = STATE_PLAY;
                break;
        }
    }

    private void resetGame() {
        // Fresh-game values: two lives, zero score, name letters back to A and name entry off.
        enteringName = false;
        nameChar2 = 'A';
        nameChar1 = 'A';
        nameChar0 = 'A';
        currentLetter = 65;
        nameCursor = 0;
        lives = 2;
        score = 0;
        levelStartScore = 0;
        carriedScore = 0;
        showingResult = false;
    }

    private static void setRoleAction(int action) {
        // Needs the role sprite loaded, because it reads sprites[0]. It restarts the animation and
        // reloads the collision extents.
        previousAction = roleAction;
        roleAction = action;
        roleAnimId = roleAction + roleAnimBase;
        roleFrameStep = 0;
        roleFrame = sprites[SPRITE_ROLE].getFrame(roleAnimId, 0);
        roleHalfWidth = sprites[SPRITE_ROLE].frameBounds[roleFrame * 4 + 2];
        roleHeight = sprites[SPRITE_ROLE].frameBounds[roleFrame * 4 + 3];
    }

    private static void resetLevel() {
        // Restarts the current level from its start tile. Effects, items and floors are cleared,
        // spawns re-armed, health restored to 3 and ammo emptied. roleAction is -1 before
        // setRoleAction so the starting action is applied from scratch.
        levelPassed = false;
        roleDying = false;
        grabbedIndex = -1;
        roleFlag = false;
        hurtTimer = 0;
        blastCount = 0;
        shotCount = 0;
        fireballCount = 0;
        itemCount = 0;
        floorCount = 0;
        TileMap.resetVisited();
        roleAction = -1;
        roleSpeed = DEFAULT_SPEED;
        roleHealth = 3;
        blockTouched = false;
        holdingEnemy = false;
        roleX = startX;
        roleY = startY;
        actionTimer = 20;
        nextX = roleX;
        nextY = roleY;
        lastX = roleX;
        lastY = roleY;
        keyDirection = -1;
        roleJumpWay = -1;
        for (int i = 0; i < itemCounts.length; i++) {
            itemCounts[i] = 0;
        }
        roleKeyWay = -1;
        roleLastWay = 2;
        enemyCount = 0;
        resetSpawns();
        // Mode setup: platform faces right and stands; the runner faces left and runs at 6; floor
        // mode gets 3 ammo, starts in the glide-end action and centers the scrolling camera on the
        // start.
        switch (levelMode[level - 1]) {
            case 0:
                roleAnimBase = enemyActionOffset[0];
                setRoleAction(0);
                roleSpeedX = 0;
                roleSpeedY = 0;
                landingAction = 5;
                TileMap.setTargetX(58);
                TileMap.centerOnPlayer();
                break;
            case 1:
                roleAnimBase = 0;
                setRoleAction(1);
                roleSpeedX = 6;
                roleSpeedY = 0;
                landingAction = 4;
                TileMap.centerOnPlayer();
                break;
            case 2:
                scrollSpeed = 3;
                itemCounts[ITEM_AMMO] = 3;
                roleAnimBase = enemyActionOffset[0];
                setRoleAction(9);
                autoScrollX = roleX;
                roleSpeedX = 0;
                roleSpeedY = 0;
                landingAction = 5;
                cameraX = 0;
                TileMap.centerOn(autoScrollX, roleY);
                break;
            default:
                break;
        }
        cameraX = TileMap.getCursorX();
        cameraY = TileMap.getCursorY();
        roleFrameStep = 0;
        levelBannerTimer = 20;
        showLevelBanner = true;
        System.gc();
    }

    public static boolean isTileCenter(int x, int y) {
        // Checks the center of a 16-pixel cell; for example, (24, 40) gives 24 % 16 = 8 and 40 %
        // 16 = 8, so true.
        if (x % 16 == 8 && y % 16 == 8) {
            return true;
        }
        return false;
    }

    public static void setStartTile(int col, int row) {
        // Converts the tile to world pixels for resetLevel.
        startX = TileMap.colToScreenX(col);
        startY = TileMap.rowToScreenY(row);
    }

    public static int getRoleX() {
        return roleX;
    }

    public static int getRoleY() {
        return roleY;
    }

    public static void notifyMap() {}

    public static void addHint(int col, int row, int textId, int nextHelp) {
        // Adds a help point at a tile position; at most ten fit.
        if (hintCount < hints.length) {
            hints[hintCount][0] = TileMap.colToScreenX(col);
            hints[hintCount][1] = TileMap.rowToScreenY(row);
            hints[hintCount][2] = textId;
            hints[hintCount][3] = 0;
            hints[hintCount][4] = nextHelp;
            hintCount++;
        }
    }

    /** 角色经过提示点时弹出帮助对话框 */
    private static void checkHints() {
        // Tests each hint against the role's previous position. A hint fires once, and resetLevel
        // does not clear its flag. Firing stops held movement and opens the dialog.
        for (int i = 0; i < hintCount; i++) {
            if (hints[i][3] == 0 && overlaps(lastX, lastY, roleHalfWidth, roleHeight, hints[i][0], hints[i][1], 8, 8)) {
                TextPanel.setText(hints[i][2], "帮助:", false);
                hints[i][3] = 1;
                roleKeyWay = -1;
                roleJumpWay = -1;
                pendingHelp = (byte) hints[i][4];
                state = STATE_DIALOG;
            }
        }
    }

    private static void collectItem(int type) {
        // Counts the item and applies its reward. Coins give 50 points, and every tenth coin
        // resets the count and restores one health point up to 3. A life item adds a life.
        itemCounts[type]++;
        switch (type) {
            case ITEM_AMMO:
                addScore(100);
                playSound(0, 1);
                break;
            case ITEM_GEM:
                addScore(100);
                break;
            case ITEM_COIN:
                addScore(50);
                // 每十个换一点生命值
                if (itemCounts[ITEM_COIN] > 9) {
                    itemCounts[ITEM_COIN] = 0;
                    addHealth(1);
                }
                break;
            case ITEM_LIFE:
                lives++;
                playSound(1, 1);
                break;
            default:
                break;
        }
    }

    public static void addItem(int type, int col, int row) {
        // New items start with 88 ticks of off-screen grace. Block columns stand on the bottom of
        // the row below at minimum height, and goal items in floor mode sit 5 pixels lower.
        if (itemCount < MAX_ITEMS) {
            itemCollected[itemCount] = 0;
            itemFrameStep[itemCount] = 0;
            itemType[itemCount] = (byte) type;
            itemTimer[itemCount] = 88;
            itemFrame[itemCount] = itemSprite.getFrame(type, 0);
            if (type != 4) {
                itemX[itemCount] = TileMap.colToScreenX(col);
                itemY[itemCount] = TileMap.rowToScreenY(row);
                itemVisible[itemCount] = itemInView(itemCount);
            } else {
                itemX[itemCount] = TileMap.colToScreenX(col);
                itemY[itemCount] = TileMap.rowToBottomY(row + 1);
                itemExtent[itemCount] = blockMinHeight;
                itemVisible[itemCount] = blockInView(itemCount);
            }
            if (type == 5 && levelMode[level - 1] == 2) {
                itemY[itemCount] = itemY[itemCount] + 5;
            }
            itemCount++;
        }
    }

    private static void removeItem(int index) {
        // Same swap-with-last removal as removeEnemy.
        if (index >= 0 && itemCount - 1 != index && itemCount > 0) {
            int last = itemCount - 1;
            itemX[index] = itemX[last];
            itemY[index] = itemY[last];
            itemExtent[index] = itemExtent[last];
            itemFrameStep[index] = itemFrameStep[last];
            itemSpareA[index] = itemSpareA[last];
            itemSpareB[index] = itemSpareB[last];
            itemType[index] = itemType[last];
            itemCollected[index] = itemCollected[last];
            itemTimer[index] = itemTimer[last];
            itemFrame[index] = itemFrame[last];
            itemVisible[index] = itemVisible[last];
        }
        if (itemCount > 0) {
            itemCount--;
        }
    }

    private static void passLevel(int delay) {
        // delay sets how many fireworks ticks pass before the pass screen; 0 shows it immediately.
        stateTimer = (byte) delay;
        levelPassed = true;
        playSound(3, 1);
    }

    private static void nextLevel() {
        // Up to level 14 the next level loads and a higher unlocked level is saved. Past 14 the
        // game-end screen opens, with name entry if the score qualifies.
        if (level < 14) {
            stopAllSounds();
            level++;
            selectedLevel = level;
            if (level > unlockedLevel) {
                unlockedLevel = level;
                saveUnlockedLevel(false);
            }
            state = STATE_LOADING;
        } else {
            if (qualifiesForRank(score)) {
                enteringName = true;
            }
            stopAllSounds();
            onGameComplete();
            state = STATE_GAME_END;
            showingResult = true;
            levelPassed = false;
            roleDying = false;
        }
    }

    public static void addScore(int points) {
        // Points may be negative, but the score stops at 0.
        score += points;
        if (score < 0) {
            score = 0;
        }
    }

    private static void splitScore() {
        // Splits the score into five digits, ones first; for example, 12345 gives [5, 4, 3, 2, 1].
        scoreDigitValues[0] = (byte) (score % 10);
        scoreDigitValues[1] = (byte) (score / 10 % 10);
        scoreDigitValues[2] = (byte) (score / 100 % 10);
        scoreDigitValues[3] = (byte) (score / 1000 % 10);
        scoreDigitValues[4] = (byte) (score / 10000 % 10);
    }

    /** 在指定位上加值，溢出时向高位进一 */
    private static void addDigit(int position, int value) {
        // Adds a single digit at a position and carries 1 upwards when it passes 9; for example, 9
        // plus 1 at position 0 becomes 0 with 1 added at position 1. A carry beyond position 4 is
        // dropped.
        if (value < 10 && position < 5 && position >= 0) {
            scoreDigitValues[position] = (byte) (scoreDigitValues[position] + value);
            if (scoreDigitValues[position] > 9) {
                scoreDigitValues[position] = (byte) (scoreDigitValues[position] - 10);
                addDigit(position + 1, 1);
            }
        }
    }

    private void refreshScoreDigits(int value) {
        // Fills the five digits from the score field.
        scoreDigitValues[4] = (byte) (score / 10000 % 10);
        scoreDigitValues[3] = (byte) (score / 1000 % 10);
        scoreDigitValues[2] = (byte) (score / 100 % 10);
        scoreDigitValues[1] = (byte) (score / 10 % 10);
        scoreDigitValues[0] = (byte) (score % 10);
    }

    private void drawGameFrame(Graphics g) {
        // Layer order is sky, map or floors, items, enemies, role, fireballs, banner, blasts,
        // shots, weather and status bar, so later layers cover earlier ones.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawScenery(g);
        if (!floorMode) {
            TileMap.paintMap(g);
        } else {
            drawFloors(g);
        }
        drawItems(g);
        drawEnemies(g);
        drawRole(g);
        drawFireballs(g);
        if (showLevelBanner) {
            drawLevelBanner(g);
        }
        if (roleDying) {
            drawDyingOverlay(g);
        }
        drawBlasts(g);
        drawShots(g);
        drawParticles(g);
        drawStatus(g);
        if (demoMode) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            g.drawString("DEMO", 10, 10, 20);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(16711680);
            g.drawString("rolekeyway=" + roleKeyWay, 10, 25, 20);
            g.drawString("rolejumpway=" + roleJumpWay, 10, 40, 20);
            g.drawString("rolelastway=" + roleLastWay, 10, 55, 20);
            g.drawString("roleaction=" + roleAction, 10, 70, 20);
            g.drawString("roleid=" + roleFrame, 10, 85, 20);
        }
    }

    /** 绘制天空和远景 */
    private static void drawScenery(Graphics g) {
        // Anchor 36 places the hills by their bottom-left corner. Each set tiles its far layer
        // from backOffset across the screen width and then adds its cloud or near layer.
        byte background = levelBackground[level - 1];
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(skyColors[background - 1]);
        g.fillRect(0, 0, screenWidth, screenHeight);
        switch (background) {
            case 1:
                for (int x = backOffset; x < screenWidth; x += backWidth0) {
                    g.drawImage(backImage0, x, screenHeight, 36);
                }
                g.drawImage(backImage1, cloudX, 40, 20);
                break;
            case 2: {
                int groundY = 180;
                g.setColor(3249134);
                g.fillRect(0, groundY, screenWidth, screenHeight - groundY);
                for (int x = backOffset; x < screenWidth; x += backWidth0) {
                    g.drawImage(backImage0, x, groundY, 36);
                }
                for (int x = -16 * cloudX; x < screenWidth; x += backWidth1) {
                    g.drawImage(backImage1, x, groundY - 4, 20);
                }
                break;
            }
            case 3:
                for (int x = 0; x < screenWidth; x += backWidth0) {
                    g.drawImage(backImage0, x, 0, 20);
                }
                g.drawImage(backImage2, 80, 20, 20);
                g.drawImage(backImage1, cloudX, 60, 20);
                break;
            default:
                break;
        }
    }

    private void drawBlasts(Graphics g) {
        // Converts each blast's world position to screen space with the camera.
        for (int i = 0; i < blastCount; i++) {
            int sx = blasts[i][1] - cameraX;
            int sy = blasts[i][2] - cameraY;
            blastSprite.drawFrame(g, sx, sy, false, false, blasts[i][4]);
        }
    }

    private void drawShots(Graphics g) {
        // Converts each shot's world position to screen space with the camera.
        for (int i = 0; i < shotCount; i++) {
            int sx = shots[i][1] - cameraX;
            int sy = shots[i][2] - cameraY;
            shotSprite.drawFrame(g, sx, sy, false, false, shots[i][4]);
        }
    }

    private void drawFloors(Graphics g) {
        // Only floors that have been on screen are drawn, each by its top-left corner.
        g.setClip(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < floorCount; i++) {
            if (floors[i][3] != 0) {
                int sx = floors[i][1] - cameraX;
                int sy = floors[i][2] - cameraY;
                g.drawImage(floorImages[floors[i][0]], sx, sy, 20);
            }
        }
    }

    private void drawDyingOverlay(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private void drawPassScreen(Graphics g, boolean passed) {
        // Passing shows the item summary, star and first strip; failure shows the third strip at y
        // 90. Without the images, a text box says passed or failed.
        drawGameFrame(g);
        if (!audioDisabled) {
            int passX = (screenWidth - passOverWidth) / 2;
            int top = 40;
            if (passed) {
                drawItemSummary(g, 38, top + starHeight);
                int starX = (screenWidth - starWidth) / 2;
                g.setClip(starX, top, starWidth, starHeight);
                g.drawImage(starImage, starX, top, 20);
                int passY = top + 32;
                g.setClip(passX, passY, passOverWidth, passOverHeight);
                g.drawImage(passOverImage, passX, passY, 20);
            } else {
                int passY = 90;
                g.setClip(passX, passY, passOverWidth, passOverHeight);
                g.drawImage(passOverImage, passX, passY - 2 * passOverHeight, 20);
            }
        } else if (passed) {
            fillCheckerBox(g, 40, 90, 96, 40);
            drawOutlinedText(g, "游戏过关", 0, 65535, 88, 100, 17);
        } else {
            fillCheckerBox(g, 40, 90, 96, 40);
            drawOutlinedText(g, "游戏失败", 0, 65535, 88, 100, 17);
        }
    }

    /**
     * 绘制失败画面或名字输入
     *
     * @param g 屏幕绘图的图形上下文
     */
    private void drawResultScreen(Graphics g) {
        // Shows the failure screen until updateResult clears showingResult, then name entry if the
        // score qualifies.
        if (showingResult) {
            drawPassScreen(g, false);
        } else if (enteringName) {
            drawNameEntry(g);
        }
    }

    /** 关卡开始时显示关卡号 */
    private void drawLevelBanner(Graphics g) {
        // Draws the level image on both sides of the number: one digit below level 10, two from
        // level 10 on. The banner hides after levelBannerTimer runs down from 20.
        int y = 110;
        int digitSet = 0;
        if (level < 10) {
            int leftX = (screenWidth - digitWidths[digitSet]) / 2 - 10 - levelImageWidth;
            g.setClip(leftX, y, levelImageWidth, levelImageHeight);
            g.drawImage(levelImage, leftX, y, 20);
            int rightX = (screenWidth + digitWidths[digitSet]) / 2 + 10;
            g.setClip(rightX, y, levelImageWidth, levelImageHeight);
            g.drawImage(levelImage, rightX - levelImageWidth, y, 20);
            int numberX = (screenWidth + digitWidths[digitSet]) / 2 + 1;
            drawNumber(g, digitSet, 1, level, numberX, y + 7, 0);
        } else {
            int leftX = 88 - digitWidths[digitSet] - 10 - levelImageWidth;
            g.setClip(leftX, y, levelImageWidth, levelImageHeight);
            g.drawImage(levelImage, leftX, y, 20);
            int rightX = 88 + digitWidths[digitSet] + 10;
            g.setClip(rightX, y, levelImageWidth, levelImageHeight);
            g.drawImage(levelImage, rightX - levelImageWidth, y, 20);
            int numberX = 88 + digitWidths[digitSet] + 2;
            drawNumber(g, digitSet, 2, level, numberX, y + 7, 0);
        }
        if (levelBannerTimer > 0) {
            levelBannerTimer--;
        } else {
            showLevelBanner = false;
        }
    }

    /**
     * 用 12x12 的对话框底图平铺出一个对话框
     *
     * @param g 屏幕绘图的图形上下文
     * @param x 左上角的 x 坐标
     * @param y 左上角的 y 坐标
     * @param w 对话框的宽度
     * @param h 对话框的高度
     */
    public static void fillCheckerBox(Graphics g, int x, int y, int w, int h) {
        // Draws the box in 12-pixel tiles. The first row and column use the top and left pieces,
        // the last row and column the bottom and right pieces, and the inside the middle piece.
        // For example, x 20 and width 136 draw tiles at 20, 32 ... 140 plus the right edge at 144,
        // which overlaps the last middle tile when the width is not a multiple of 12.
        int tile = 12;
        int tx = x;
        int ty = y;
        while (ty < y + h - tile) {
            int row;
            if (ty == y) {
                row = 0;
            } else {
                row = 1;
            }
            for (; tx < x + w - tile; tx += tile) {
                int col;
                if (tx == x) {
                    col = 0;
                } else {
                    col = 1;
                }
                g.setClip(tx, ty, tile, tile);
                g.drawImage(dialogBgImage, tx - col * tile, ty - row * tile, 20);
            }
            g.setClip(x + w - tile, ty, tile, tile);
            g.drawImage(dialogBgImage, x + w - tile - 2 * tile, ty - row * tile, 20);
            ty += tile;
            tx = x;
        }
        for (; tx < x + w - tile; tx += tile) {
            int col;
            if (tx == x) {
                col = 0;
            } else {
                col = 1;
            }
            g.setClip(tx, y + h - tile, tile, tile);
            g.drawImage(dialogBgImage, tx - col * tile, y + h - tile - 2 * tile, 20);
        }
        g.setClip(x + w - tile, y + h - tile, tile, tile);
        g.drawImage(dialogBgImage, x + w - tile - 2 * tile, y + h - tile - 2 * tile, 20);
    }

    /**
     * Alternate status layout with health icons, head, lives, and either the ammo row in floor
     * mode or the coin count.
     */
    private void drawStatusCompact(Graphics g) {
        g.setFont(font);
        g.setClip(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < roleHealth; i++) {
            g.drawImage(lifeImage, 5 + i * 12, 30, 20);
        }
        g.setClip(2, 2, headWidth, headHeight);
        g.drawImage(headImage, 2, 2, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(16773120);
        g.drawString("x", 40, 8, 20);
        drawNumber(g, 0, 1, lives, 60, 8, 0);
        if (floorMode) {
            for (int i = 0; i < itemCounts[ITEM_AMMO]; i++) {
                shotSprite.drawFrame(g, 98 + i * 4, 10, false, false, 4);
            }
            return;
        }
        itemSprite.drawFrame(g, 98, 10, false, false, 8);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(16773120);
        g.drawString("x", 113, 8, 20);
        drawNumber(g, 0, 1, itemCounts[ITEM_COIN], 133, 8, 0);
    }

    private void drawStatus(Graphics g) {
        // Draws the status bar: health icons 18 pixels apart, head, lives, and either one ammo
        // icon per shot in floor mode or a coin icon with its count.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(infoImage, 0, 0, 20);
        for (int i = 0; i < roleHealth; i++) {
            g.drawImage(lifeImage, 70 + i * 18, 7, 20);
        }
        g.setClip(4, 3, headWidth, headHeight);
        g.drawImage(headImage, 4, 3, 20);
        drawNumber(g, 0, 1, lives, 60, 8, 0);
        if (floorMode) {
            for (int i = 0; i < itemCounts[ITEM_AMMO]; i++) {
                shotSprite.drawFrame(g, 135 + i * 4, 15, false, false, 4);
            }
            return;
        }
        itemSprite.drawFrame(g, 140, 15, false, false, 8);
        drawNumber(g, 0, 1, itemCounts[ITEM_COIN], 165, 8, 0);
    }

    /**
     * 用数字图片右对齐绘制数字，高位的 0 不画
     *
     * @param digitSet 数字图片的下标
     * @param digits   最多显示的位数
     * @param value    数值
     * @param x        右边界的 x 坐标
     * @param y        y 坐标
     * @param offset   高位额外的左移量
     */
    private static void drawNumber(Graphics g, int digitSet, int digits, int value, int x, int y, int offset) {
        // Right-aligns the number so the ones digit ends at x, with each digit w + 1 pixels
        // further left. Leading zeros are left out, and each digit is chosen by shifting the sheet
        // left by digit * w. For example, 305 with three digits draws 3, 0 and 5, while 7 draws
        // only the ones.
        int hundredThousands = 0;
        int tenThousands = 0;
        int thousands = 0;
        int hundreds = 0;
        int tens = 0;
        int ones = 0;
        if (digits >= 6) {
            hundredThousands = value / 100000;
        }
        if (digits >= 5) {
            tenThousands = value / 10000 % 10;
        }
        if (digits >= 4) {
            thousands = value / 1000 % 10;
        }
        if (digits >= 3) {
            hundreds = value / 100 % 10;
        }
        if (digits >= 2) {
            tens = value / 10 % 10;
        }
        if (digits >= 1) {
            ones = value % 10;
        }
        int w = digitWidths[digitSet];
        int h = digitHeights[digitSet];
        g.setClip(0, 0, screenWidth, screenHeight);
        if (hundredThousands != 0) {
            g.setClip(x - 6 * (w + 1) - offset, y, w, h);
            g.drawImage(digitImages[digitSet], x - 6 * (w + 1) - offset - hundredThousands * w, y - digitSet * h, 20);
        }
        if (hundredThousands != 0 || tenThousands != 0) {
            g.setClip(x - 5 * (w + 1) - offset, y, w, h);
            g.drawImage(digitImages[digitSet], x - 5 * (w + 1) - offset - tenThousands * w, y - h, 20);
        }
        if (hundredThousands != 0 || tenThousands != 0 || thousands != 0) {
            g.setClip(x - 4 * (w + 1) - offset, y, w, h);
            g.drawImage(digitImages[digitSet], x - 4 * (w + 1) - offset - thousands * w, y, 20);
        }
        if (hundredThousands != 0 || tenThousands != 0 || thousands != 0 || hundreds != 0) {
            g.setClip(x - 3 * (w + 1) - offset, y, w, h);
            g.drawImage(digitImages[digitSet], x - 3 * (w + 1) - offset - hundreds * w, y, 20);
        }
        if (hundredThousands != 0 || tenThousands != 0 || thousands != 0 || hundreds != 0 || tens != 0) {
            g.setClip(x - 2 * (w + 1) - offset, y, w, h);
            g.drawImage(digitImages[digitSet], x - 2 * (w + 1) - offset - tens * w, y, 20);
        }
        g.setClip(x - (w + 1), y, w, h);
        g.drawImage(digitImages[digitSet], x - (w + 1) - ones * w, y, 20);
    }

    /** 绘制滚动的棋盘格背景 */
    private void drawBackground(Graphics g) {
        // Paints a two-tone checkerboard of 16-pixel squares over the full canvas, shifted by
        // checkerOffset, which drifts diagonally each paint.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(3197176);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(10152702);
        for (int row = 0; row < getHeight() / 32 + 2; row++) {
            for (int col = 0; col < getWidth() / 32 + 2; col++) {
                g.fillRect(col * 32 + checkerOffset, row * 32 + checkerOffset, 16, 16);
                g.fillRect(16 + col * 32 + checkerOffset, 16 + row * 32 + checkerOffset, 16, 16);
            }
        }
        checkerOffset--;
        if (checkerOffset == -32) {
            checkerOffset = 0;
        }
    }

    private void drawSoftKeys(Graphics g, boolean left, boolean right) {
        // bs.png has three frames. The left label shows frame 0 at the bottom-left corner, and the
        // right label shows frame 1 at the bottom-right by shifting the sheet one frame left.
        if (mirrorSoftKeys) {
            drawSoftKeysMirrored(g, left, right);
        } else {
            if (left) {
                g.setClip(5, screenHeight - softKeyHeight - 5, softKeyWidth, softKeyHeight);
                g.drawImage(softKeyImage, 5, screenHeight - softKeyHeight - 5, 20);
            }
            if (right) {
                g.setClip(171 - softKeyWidth, screenHeight - softKeyHeight - 5, softKeyWidth, softKeyHeight);
                g.drawImage(softKeyImage, 171 - softKeyWidth - softKeyWidth, screenHeight - softKeyHeight - 5, 20);
            }
        }
    }

    private void drawSoftKeysMirrored(Graphics g, boolean left, boolean right) {
        // Mirror of drawSoftKeys: the left label's frame goes to the right corner and the right
        // label's frame to the left corner.
        if (left) {
            g.setClip(171 - softKeyWidth, screenHeight - softKeyHeight - 5, softKeyWidth, softKeyHeight);
            g.drawImage(softKeyImage, 171 - softKeyWidth, screenHeight - softKeyHeight - 5, 20);
        }
        if (right) {
            g.setClip(5, screenHeight - softKeyHeight - 5, softKeyWidth, softKeyHeight);
            g.drawImage(softKeyImage, 5 - softKeyWidth, screenHeight - softKeyHeight - 5, 20);
        }
    }

    /**
     * 从指定位置起绘制一行能放下的文字
     *
     * @return 下一行的开始位置，-1 表示已经画完
     */
    public int drawWrappedLine(Graphics g, String text, int start, int margin, int y, int edgeColor, int fillColor) {
        // Starts from a guess of maxWidth / charWidth characters and grows it while one more
        // character still fits and text remains. For example, margin 15 gives maxWidth 146, so
        // with charWidth 12 the guess is 12. The last line draws the rest and returns -1.
        int pos = start;
        int maxWidth = screenWidth - 2 * margin;
        g.setClip(0, 0, screenWidth, screenHeight);
        int count = maxWidth / charWidth;
        int remaining = text.length() - (pos + count);
        for (; remaining > 0 && font.stringWidth(text.substring(pos, pos + count + 1)) < maxWidth;
                count++, remaining = text.length() - (pos + count)) {
        }
        if (remaining > 0) {
            drawOutlinedSubstring(g, text, pos, count, edgeColor, fillColor, margin, y, 20);
        } else {
            drawOutlinedSubstring(g, text, pos, remaining + count, edgeColor, fillColor, margin, y, 20);
        }
        int next = pos + count;
        if (remaining > 0) {
            return next;
        }
        return -1;
    }

    /**
     * 在文字区域内从 {@link #textScrollPos} 起绘制多行文字
     *
     * @return 未画完时的下一位置，-1 表示已经画完
     */
    public int drawTextBlock(Graphics g, String text, int start, int edgeColor, int fillColor) {
        // Draws up to textLineCount lines from textScrollPos inside the text clip, each wrapped
        // like drawWrappedLine. It returns where the next page would start, or -1 once the text
        // ends.
        int pos = textScrollPos;
        g.setClip(textClipX, textClipY, textClipWidth, textClipHeight);
        int count = textCharsPerLine;
        int remaining = 0;
        for (int line = 0; line < textLineCount; line++) {
            int lineY = textClipY + line * fontHeight;
            remaining = text.length() - (pos + count);
            for (; remaining > 0 && font.stringWidth(text.substring(pos, pos + count + 1)) < textClipWidth;
                    count++, remaining = text.length() - (pos + count)) {
            }
            if (remaining <= 0) {
                drawOutlinedSubstring(g, text, pos, remaining + count, edgeColor, fillColor, textClipX, lineY, 20);
                break;
            }
            drawOutlinedSubstring(g, text, pos, count, edgeColor, fillColor, textClipX, lineY, 20);
            pos += count;
        }
        if (remaining > 0) {
            return pos;
        }
        return -1;
    }

    public static final void drawOutlinedSubstring(Graphics g, String s, int offset, int length, int edgeColor,
            int fillColor, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(edgeColor);
        g.drawSubstring(s, offset, length, x - 1, y, anchor);
        g.drawSubstring(s, offset, length, x + 1, y, anchor);
        g.drawSubstring(s, offset, length, x, y - 1, anchor);
        g.drawSubstring(s, offset, length, x, y + 1, anchor);
        g.setColor(fillColor);
        g.drawSubstring(s, offset, length, x, y, anchor);
    }

    private static boolean spriteInView(int spriteIndex, int x, int y) {
        // Uses the bounds of the sprite's first frame as offsets around the position. It is true
        // when any part of that box is on screen.
        int sx = x - cameraX;
        int sy = y - cameraY;
        byte left = sprites[spriteIndex].frameBounds[0];
        byte top = sprites[spriteIndex].frameBounds[1];
        byte right = sprites[spriteIndex].frameBounds[2];
        byte bottom = sprites[spriteIndex].frameBounds[3];
        if (sx + right > 0 && sx + left < screenWidth && sy + bottom > 0 && sy + top < screenHeight) {
            return true;
        }
        return false;
    }

    private static boolean boxInView(int x, int y, int halfWidth, int halfHeight) {
        // Box given by center and half extents, tested against the screen after the camera offset.
        int sx = x - cameraX;
        int sy = y - cameraY;
        if (sx + halfWidth > 0 && sx - halfWidth < screenWidth && sy + halfHeight > 0
                && sy - halfHeight < screenHeight) {
            return true;
        }
        return false;
    }

    /**
     * 更新浮台的可见状态
     *
     * @return true 浮台已移出屏幕左侧
     */
    private static boolean floorOffscreen(int index) {
        // An on-screen floor is marked seen and its column 4 is cleared. The method returns true
        // only once the floor's right edge is left of the screen, which is when updateFloors drops
        // it.
        int sx = floors[index][1] - cameraX;
        int sy = floors[index][2] - cameraY;
        int type = floors[index][0];
        if (sx + floorWidths[type] > 0 && sx < screenWidth && sy + floorHeights[type] > 0 && sy < screenHeight) {
            floors[index][3] = 1;
            floors[index][4] = 0;
        } else if (sx + floorWidths[type] < 0) {
            return true;
        }
        return false;
    }

    private static boolean blockInView(int index) {
        // The column spans from its base up by its extent. It counts as visible when the base is
        // below the screen top and the top is above the screen bottom.
        int sx = itemX[index] - cameraX;
        int sy = itemY[index] - cameraY;
        int left = -blockHalfWidth;
        byte right = blockHalfWidth;
        int top = -itemExtent[index];
        if (sx + right > 0 && sx + left < screenWidth && sy + 0 > 0 && sy + top < screenHeight) {
            return true;
        }
        return false;
    }

    private static boolean itemInView(int index) {
        // Uses the bounds of the item's current frame as offsets around its position.
        int sx = itemX[index] - cameraX;
        int sy = itemY[index] - cameraY;
        byte left = itemSprite.frameBounds[4 * itemFrame[index] + 0];
        byte right = itemSprite.frameBounds[4 * itemFrame[index] + 2];
        byte top = itemSprite.frameBounds[4 * itemFrame[index] + 1];
        byte bottom = itemSprite.frameBounds[4 * itemFrame[index] + 3];
        if (sx + right > 0 && sx + left < screenWidth && sy + bottom > 0 && sy + top < screenHeight) {
            return true;
        }
        return false;
    }

    private static void checkFireballView(int index) {
        // Sets column 4 to 0 when any part of the current frame is on screen and to 1 otherwise;
        // drawing and the lifetime countdown read that flag.
        int sx = fireballs[index][0] - cameraX;
        int sy = fireballs[index][1] - cameraY;
        byte left = shotSprite.frameBounds[4 * fireballs[index][7] + 0];
        byte right = shotSprite.frameBounds[4 * fireballs[index][7] + 2];
        byte top = shotSprite.frameBounds[4 * fireballs[index][7] + 1];
        byte bottom = shotSprite.frameBounds[4 * fireballs[index][7] + 3];
        if (sx + right > 0 && sx + left < screenWidth && sy + bottom > 0 && sy + top < screenHeight) {
            fireballs[index][4] = 0;
        } else {
            fireballs[index][4] = 1;
        }
    }

    /** 雪花和雨滴下落，出屏后从顶部重新落下 */
    private static void updateParticles() {
        // Particles move only vertically here. Once one leaves the screen, resetParticle puts it
        // back at the top with a new x and new speeds, keeping its kind.
        for (int i = 0; i < particleCount; i++) {
            particles[i][2] = particles[i][2] + particles[i][4];
            if (particles[i][1] < 0 || particles[i][1] > screenWidth || particles[i][2] < 0
                    || particles[i][2] > screenHeight) {
                resetParticle(i, particles[i][0], false);
            }
        }
    }

    private static void initParticles(int count) {
        // Caps the count at 20; the first half become kind 0 and the rest kind 1, scattered over
        // the whole screen.
        if (count > particles.length) {
            count = particles.length;
        }
        int half = count / 2;
        particleCount = 0;
        for (int i = 0; i < half; i++) {
            resetParticle(i, 0, true);
        }
        for (int i = half; i < count; i++) {
            resetParticle(i, 1, true);
        }
        particleCount = count;
    }

    private static void resetParticle(int index, int kind, boolean anywhere) {
        // Ignores out-of-range indices. Kind 1 gets a base speed one higher than kind 0, plus the
        // random part from TrigMath.randomAbs.
        if (index < particles.length) {
            particles[index][0] = kind;
            if (anywhere) {
                particles[index][1] = TrigMath.randomAbs(screenWidth);
                particles[index][2] = TrigMath.randomAbs(screenHeight);
            } else {
                particles[index][1] = TrigMath.randomAbs(screenWidth);
                particles[index][2] = 0;
            }
            if (kind == 0) {
                particles[index][3] = -(1 + TrigMath.randomAbs(10) / 10);
                particles[index][4] = 1 + TrigMath.randomAbs(20) / 10;
            } else {
                particles[index][3] = -(2 + TrigMath.randomAbs(20) / 10);
                particles[index][4] = 2 + TrigMath.randomAbs(20) / 10;
            }
        }
    }

    private static void drawParticles(Graphics g) {
        // Kind 0 is a 2 by 2 dot with a brighter top-left pixel; kind 1 is a 5 by 5 ring of four
        // short lines around a filled center.
        g.setClip(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < particleCount; i++) {
            if (particles[i][0] == 0) {
                g.setColor(13434872);
                g.fillRect(particles[i][1], particles[i][2], 2, 2);
                g.setColor(16777215);
                g.fillRect(particles[i][1], particles[i][2], 1, 1);
            } else {
                g.setColor(9895927);
                g.drawLine(particles[i][1] + 1, particles[i][2], particles[i][1] + 3, particles[i][2]);
                g.drawLine(particles[i][1] + 1, particles[i][2] + 4, particles[i][1] + 3, particles[i][2] + 4);
                g.drawLine(particles[i][1], particles[i][2] + 1, particles[i][1], particles[i][2] + 3);
                g.drawLine(particles[i][1] + 4, particles[i][2] + 1, particles[i][1] + 4, particles[i][2] + 3);
                g.setColor(13434872);
                g.fillRect(particles[i][1] + 1, particles[i][2] + 1, 3, 3);
                g.setColor(16777215);
                g.fillRect(particles[i][1] + 1, particles[i][2] + 1, 2, 2);
            }
        }
    }
}
