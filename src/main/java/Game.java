/*
 * Runs one level of a tile-based tower defence game on a MIDP canvas, with all state kept in
 * static fields that every method and the other game classes share. The constructor loads data and
 * sprites once, and startLevel resets and loads a level. After that, runLoop repeats per frame:
 * updateInput, then updateTick, which drives spawning, creep movement, projectiles and tutorial or
 * hint dialogs through updateLevelTick, then a repaint that reaches paintLevel. Map cells are
 * packed ints in tiles, drawn into a wrap-around back buffer by updateScroll and drawTileBuffer. A
 * build carousel, a sliding footer dialog and glyph-based text layout and drawing routines render
 * the interface on top, and fixed-point helpers supply angles, roots, percentages and colour
 * blends.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game {

    /**
     * Selects the game flow: 0 plays scripted waves from levelData[levelIndex], 1 generates random
     * waves with a growing waveNumber, and 2 runs tutorialWaves under the tutorialStage script.
     * Demo-time accounting and most dialogs branch on it.
     */
    public static int mode = 0;

    /**
     * Row used for every per-level table (levelData, towerIds, levelBudgets, levelCounts,
     * palettes). startLevel replaces it with 98 in mode 1 and 97 in mode 2 before loading, so code
     * indexing the 16-row tables checks for mode 0 first, as updateGradient does.
     */
    public static int levelIndex;

    /**
     * One tile wide and as tall as the map; fillBackgroundRows paints a vertical gradient into it,
     * and drawTile blits the slice matching each cell's row behind that cell.
     */
    public static Image levelImage;
    public static Graphics levelGraphics;
    /**
     * Summed into totalScore when mode 1 enters state 103; startLevel clears both for mode 1.
     */
    public static int scoreParts[] = new int[5];
    public static int totalScore = 0;
    /**
     * Recreated by initLevelView from the canvas size; updateCamera halves its posX and posY to
     * turn the camera centre into viewOffsetX and viewOffsetY.
     */
    public static Point viewport = new Point(0, 0, 0, 0);
    /**
     * Camera centre target in world pixels, always clamped to the min/max limits by
     * setCameraTarget; curX and curY below chase it through approach.
     */
    public static int cameraX = 0;
    public static int cameraY = 0;
    /**
     * Pixels the eased camera moved during the last updateCamera call; a move of a whole tile or
     * more makes updateScroll repaint the entire back buffer.
     */
    public static int scrollDx = 0;
    public static int scrollDy = 0;
    public static int curX = 0;
    public static int curY = 0;
    /**
     * Limits for the camera centre, set in initLevelView so the view stays over the map, except
     * that minCameraY lets it rise by GameScreen.bottomBarHeight. openDialog and closeDialog raise
     * and lower maxCameraY by dialogPanelHeight.
     */
    public static int minCameraX;
    public static int maxCameraX;
    public static int maxCameraY;
    public static int minCameraY;
    /**
     * Sign (-1, 0 or 1) of the last camera move on each axis; updateScroll uses it to decide
     * whether the newly exposed column or row is on the left/top or the right/bottom.
     */
    public static int scrollDirY = 0;
    public static int scrollDirX = 0;
    /**
     * World pixel shown at the screen's top-left corner; every world-space draw subtracts it.
     */
    public static int viewOffsetX = 0;
    public static int viewOffsetY = 0;
    /**
     * Game clock in frames. paintLevel advances it once per painted frame while state >= 100 and
     * not paused, and updateTick adds two more in fast-forward. Spawn windows, dialog timeouts and
     * blinking all compare against it.
     */
    public static int tick = 1;
    /**
     * Counts painted frames outside screen state 12; runLoop re-reads the canvas size whenever it
     * is a multiple of 10.
     */
    public static int frameNo = 1;
    public static boolean loopActive = false;
    /**
     * Target frame period in milliseconds for runLoop's sleep.
     */
    public static int frameDelay = 45;
    private static long frameStartMillis, frameEndMillis;
    private static long frameElapsed;
    /**
     * Tile and spawn geometry in pixels. tileShift must stay log2(tileWidth) because tile-to-pixel
     * conversions shift by it; the constructor recomputes it from tileWidth, so 16 gives 4.
     */
    public static int tileSizeAlt = 16;
    public static int spawnTileSize = 16;
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    public static int tileShiftAlt = 4;
    public static int tileShift = 4;
    /**
     * Map size in tiles; tiles below holds mapWidth * mapHeight cells.
     */
    public static int mapWidth = 1;
    public static int mapHeight = 1;

    /**
     * Packed cell values at index y * mapWidth + x: bits 0-7 are the terrain marker frame, bits
     * 8-15 the placed zone or entity type, and bits 16-23 a door's state.
     */
    public static int tiles[] = new int[mapWidth * mapHeight];

    /**
     * Two creep routes as Vectors of int[] cells. spawnGroup alternates creeps between them by
     * slot parity, and the last cell of paths[0] anchors spawn positions, the start cursor and the
     * periodic effect.
     */
    public static Vector paths[] = new Vector[2];

    public static int levelEntries[] = null;

    /**
     * Ring of 60 reusable creep objects. nextCreepSlot is the next slot spawnGroup writes,
     * wrapping modulo 60. creepCount rises with each spawn and is read as zero when no creeps
     * remain.
     */
    public static Creep[] creeps = new Creep[60];
    public static int creepCount = 0;
    public static int creepsKilled = 0;
    public static int nextCreepSlot = 0;
    /**
     * Accumulates during a wave. When the wave clears, updateLevelTick pays a quarter of it as a
     * bonus (except after the last scripted wave) and resets it.
     */
    public static int totalReward = 0;
    /**
     * Slot of a creep that emits three effect-5 spawns per tick, or -1 for none.
     */
    public static int focusCreep = -1;

    /**
     * Ticks that must pass after lastSpawnTick before the next group spawns; spawnGroup recomputes
     * it from the group's size and speed.
     */
    public static int spawnWindow = 200;

    /**
     * Integer.MAX_VALUE means no wave is pending. Otherwise it holds the tick at which the current
     * gap between waves began, and the next wave starts 10 ticks later.
     */
    public static int nextWaveTick = Integer.MAX_VALUE;
    /**
     * Starting at -1000 makes the first comparisons against tick count as long elapsed.
     */
    public static int lastSpawnTick = -1000;
    public static int lastWaveTick = -1000;

    /**
     * Scripted waves per level: levelData[level][wave] is a list of groups, each group three bytes
     * {creep type, count, level} passed straight to spawnGroup.
     */
    public static byte levelData[][][][] = new byte[16][][][];
    /**
     * waveCounter counts waves begun. updateSpawning copies it into waveIndex when a wave's first
     * group spawns, and the HUD shows waveIndex + 1.
     */
    public static int waveCounter = 0;
    public static int waveIndex = 0;

    /**
     * Group rows of the wave being spawned, in the same layout as levelData's groups. groupIndex
     * is the next row to spawn, and waveSpawning stays true until the last row has spawned.
     */
    public static byte[][] currentWave = new byte[0][0];
    public static byte[] waveBuffer = null;
    public static int groupIndex = 0;
    public static boolean waveSpawning = true;
    /**
     * Creeps of each of up to three groups of the current wave. updateSpawning pre-sizes each list
     * to its group's count, so the progress bar treats groups that have not spawned yet as whole.
     * groupActive flags each group in use.
     */
    public static final Vector waveLists[] = new Vector[3];
    public static final boolean groupActive[] = new boolean[3];

    /**
     * groupCount is the number of groups in the current wave. activeGroups rises with each spawned
     * group, and updateSpawning refuses to spawn while it is 2 or more.
     */
    public static int groupCount = 0;
    public static int activeGroups = 0;

    /**
     * Glyph array drawn centred in the HUD; rebuilt each tick while creeps exist.
     */
    public static int statusText[] = new int[0];

    /**
     * Mode 1 wave counter; waveNumber - 1, capped at 9, selects the row of the random wave and
     * reward tables.
     */
    public static int waveNumber = 0;

    /**
     * Tutorial progress. tutorialStage runs 0 to 7 via advanceTutorial, and stepCounter counts
     * cursor moves in stage 1. The counters below record entities of types 105 and 107 built,
     * entities sold and doors placed; these gate spawning and menu access.
     */
    public static boolean[] tutorialDone = new boolean[8];
    public static int tutorialStage = 0;
    public static int stepCounter = 0;
    public static int tower105Count = 0;
    public static int towersSold = 0;

    public static int tower107Count = 0;
    public static int doorsPlaced = 0;
    /**
     * Tick at which tutorial stage 2 saw its entity; stages advance one tick after it.
     */
    public static int stageStartTick = -1000;
    /**
     * Twelve triples {x, y, value} filled by initSpawnTable.
     */
    public static int spawnTable[] = new int[36];

    /**
     * Tutorial waves, one group each, in the {type, count, level} layout of levelData.
     */
    public static final byte[][][] tutorialWaves =
        {
            {{4, 1, 1}},

            {{4, 10, 2}},

            {{3, 3, 1}},

            {{3, 6, 2}}
        };

    /**
     * Tutorial target cells as {x, y}. Entry 0 is the only cell allowed in stage 2, entries 1 to 4
     * are allowed in stage 4, and all of them in stage 6; drawWorld outlines the active ones.
     */
    public static final byte[][] tutorialCells = {
        {9, 10}, {8, 10}, {8, 8}, {9, 8}, {11, 11}
    };

    /**
     * Only cell allowed in tutorial stage 5; tutorialCellB is the top-left corner of the 2x2 area
     * outlined in stage 6.
     */
    public static final byte[] tutorialCell = {10, 9};
    public static final byte[] tutorialCellB = {11, 10};

    /**
     * Per-level lists of the entity type ids (101 and up) and zone ids offered in mode 0;
     * startLevel points allTowers and allZones at the row for levelIndex.
     */
    public static int[][] towerIds = new int[16][20];

    public static int[][] zoneIds = new int[16][20];

    /**
     * Entity types and zones the build menu currently offers. Entity ids index GameEntities tables
     * as id - 101; zone ids index zoneCounts directly.
     */
    public static int[] allTowers = new int[20];
    public static int[] allZones = new int[20];
    /**
     * Per-level lists of newly introduced entities, zones and creep types, where -1 marks an empty
     * entry; the constructor fills them.
     */
    public static int[][] newTowersPerLevel = new int[16][4];
    public static int[][] newZonesPerLevel = new int[16][4];
    public static int[][] newCreepsPerLevel = new int[16][4];

    /**
     * Footer dialog state. dialogOpen tracks whether openDialog has slid the panel in, and
     * dialogIsText selects the between-wave texts in drawFooter. Dialogs opened with autoClose
     * false close themselves dialogTimeout ticks after dialogOpenTick.
     */
    public static boolean dialogOpen = false;
    public static boolean dialogAutoClose = true;
    public static boolean dialogIsText = false;
    public static int dialogTimeout = 50;
    public static int dialogOpenTick = -1000;
    /**
     * Tick at which checkWaveProgress shows the level's intro dialog; startLevel sets it to 11,
     * and it moves 40 ticks later when another dialog is already open.
     */
    public static int introTick = 0;

    /**
     * Frame of speakerSprite shown beside the dialog text.
     */
    public static int dialogFrame = 0;
    /**
     * Line-start table used when drawTextLines is called with useDefault; restoreTextBuffer copies
     * textBackup into it.
     */
    public static short textBuffer[] = new short[250];
    /**
     * Glyph text drawn by non-text footer dialogs; restoreTextBuffer sets it to the last laid-out
     * text.
     */
    public static int[] activeText = null;
    /**
     * Rows looked up by openDialog: element 0 is matched against (textId - 171) / 2, and element 2
     * supplies the speaker frame.
     */
    public static int[][] dialogEntries = {
        null
    };

    /**
     * Build cursor cell {x, y} in tiles; the camera follows it each tick.
     */
    public static int playerPos[] = {0, 0};
    public static int escapePos[] = {0, 0};
    /**
     * True when a 2x2 entity fits at the cursor; drawWorld only shows playerSprite then.
     */
    public static boolean canPlaceHere = false;
    /**
     * Time of the last fresh direction key press. A held direction repeats every frame once
     * holdRepeatMs has passed since that press.
     */
    public static long lastInputMillis = 0;
    public static int holdRepeatMs = 300;

    /**
     * Tick of a select press that opened no menu; drawWorld flashes placeCursor for 4 ticks after
     * it.
     */
    public static int lastPlaceTick = -1000;
    /**
     * Heights of the pause banner and the footer dialog panel, derived from speakerSprite in
     * initLevelView; panelMargin pads both.
     */
    public static int panelHeight = 36;
    public static int dialogPanelHeight = 66;
    public static int panelMargin = 2;

    /**
     * Parallel per-option arrays of the build carousel, built by prepareBuildMenu. menuOptions
     * holds entity ids (above 100), zone ids (1 to 6) or the control codes -1, -2 and -3, drawn
     * with the back, start-wave and speed sprites.
     */
    public static int[] menuOptions;
    public static boolean[] optionEnabled;
    public static boolean[] optionAffordable;
    public static int[] optionWidths;
    public static int totalOptionWidth;
    public static int selectedOption = 0;

    /**
     * Height in pixels the footer panel currently shows. It eases toward footerTarget, which
     * openDialog and closeDialog change by dialogPanelHeight.
     */
    public static int footerSlide = 0;
    public static int footerTarget = 0;
    /**
     * Height of the carousel row: the widest option plus 4, set by prepareBuildMenu.
     */
    public static int optionRowHeight = 16;

    /**
     * Indexed by entity id - 101. tryBuild clears the flag after building a larger entity, so each
     * such type can be built once per level; startLevel sets every flag back to true.
     */
    public static boolean[] towerBuildable = new boolean[16];
    public static int lastBuiltType = 0;
    /**
     * Tick of the last larger build, which triggers the hint 30 ticks later. Starting at
     * Integer.MIN_VALUE + 1 makes tick - lastBuildTick overflow to a negative value for ordinary
     * ticks (tick 100 gives -2147483549), so no hint fires before the first build.
     */
    public static int lastBuildTick = Integer.MIN_VALUE + 1;
    /**
     * What the carousel offers: 0 entities for an empty buildable cell, 1 the selected entity for
     * selling, 2 zones for an empty cell with terrain 9 or less, 3 controls only.
     */
    public static int optionKind = 0;
    /**
     * When true, updateTick runs three logic ticks per frame.
     */
    public static boolean fastForward = false;
    /**
     * True until the start-wave option is chosen; no spawning or wave bookkeeping runs before
     * then.
     */
    public static boolean waveNotStarted = true;

    /**
     * Screen state. Values below 100 are handled by GameScreen; values of 100 and up are in-level.
     * Of those, 100 is play after the wave start, 101 the build carousel, 104 before the first
     * wave, 105 waiting on a dialog, and 102 follows the last scripted wave. 103, 106 and 107 are
     * confirm prompts handled in handleKeys.
     */
    public static int state = 50;

    /**
     * State before the last setState; the carousel and dialogs return to it.
     */
    public static int previousState = -1;
    /**
     * paused freezes tick and logic; pauseRedraw asks paintLevel to let GameScreen paint over the
     * world.
     */
    public static boolean paused = false;
    public static boolean pauseRedraw = false;
    /**
     * Bitmap fonts whose frame index is a glyph's low byte; fontSmall is font 0 and fontLarge is
     * font 1 in the text routines.
     */
    public static Sprite fontSmall;
    public static Sprite fontLarge;
    public static Sprite placeCursor;
    public static Sprite fillTile;
    public static Sprite stripSprite;
    public static Sprite tileSprite;
    public static Sprite creepSprite2;
    public static Sprite creepSprite0;
    public static Sprite creepSprite1;
    public static Sprite creepSprite3;
    public static Sprite creepSprite4;
    public static Sprite tower107Sprite;
    public static Sprite tower109Sprite;
    public static Sprite tower111Sprite;
    public static Sprite tower113Sprite;
    public static Sprite tower115Sprite;
    public static Sprite smallTowerSprite;
    public static Sprite towerBaseSprite;
    public static Sprite tower116Sprite;
    public static Sprite zoneSprite;
    public static Sprite doorSprite;
    public static Sprite speakerSprite;
    public static Sprite highlightSprite;
    public static Sprite playerSprite;
    public static Sprite startWaveSprite;
    public static Sprite backOptionSprite;
    public static Sprite normalSpeedSprite;
    public static Sprite fastSpeedSprite;
    public static Sprite coinSprite;

    /**
     * Creep sprites indexed by creep type 0 to 4; creepAltSprites holds the alternates that
     * setGroupAltSprites switches a group to.
     */
    public static Sprite[] creepSprites = new Sprite[5];
    public static Sprite[] creepAltSprites = new Sprite[5];
    /**
     * 32 direction vectors about 11.25 degrees apart, scaled to a length of about 255; built by
     * the constructor and searched by directionIndex.
     */
    public static short directionX[] = new short[32];
    public static short directionY[] = new short[32];
    /**
     * Marquee offsets for drawTextClipped. runLoop resets scrollIndex each frame, and every
     * overflowing drawTextClipped call takes the next slot in call order. The same texts must
     * therefore be drawn in the same order each frame, and at most 10 such calls fit in one frame.
     */
    private static int[] scrollOffsets = new int[10];
    public static int scrollIndex = 0;
    /**
     * Starting zone counts per level; zoneCounts holds the current stock, indexed by zone id.
     */
    public static int[][] levelCounts = new int[16][10];
    public static int[] zoneCounts = new int[10];
    /**
     * Ring of {tile index, tick of last pass} for up to 20 doors, written by markTile and read by
     * canPassDoor.
     */
    public static int[][] doorPassTicks = new int[20][2];
    public static int doorPassIndex = 0;
    /**
     * Money available for building; budgetText holds it as glyphs for the HUD.
     */
    public static int budget = 5000;
    public static int[] budgetText = {0};

    public static int[] levelBudgets = new int[16];
    /**
     * Numerator and denominator of the HUD progress bar, set each tick from the leading wave
     * group.
     */
    public static int progressMax = 0;
    public static int progressValue = 0;
    /**
     * Tick of the last bonus; the progress bar blinks for flashDuration ticks after it.
     */
    public static int lastBonusTick = 0;
    public static int flashDuration = 40;
    /**
     * Wall-clock start of the current timed play span in demo mode.
     */
    public static long startMillis = 0;
    public static short[] deathCounts = new short[5];
    public static int killBonusTotal = 0;

    /**
     * Min/max pairs of random group sizes. Wave level L draws a size from groupSizeRanges[2L] to
     * groupSizeRanges[2L+1] inclusive, so level 3 yields 6 to 12.
     */
    private static int[] groupSizeRanges = {
        3, 5, 5, 7, 5, 10, 6, 12, 12, 14, 12, 16, 16, 18,
        18, 20, 12, 20, 15, 20
    };

    /**
     * For each wave level 0 to 9 and each of the three groups, the creep types from which one is
     * picked uniformly.
     */
    private static int[][][] creepTypeChoices = {
        {{4}, {4}, {4, 0, 1, 2}},
        {{4}, {4, 0, 1, 2}, {4, 0, 1, 2, 3}},
        {{4, 0, 1, 2}, {0, 1, 2}, {0, 1, 2, 3}},
        {{4, 0, 1, 2, 3}, {0, 1, 2}, {3}},
        {{0, 1, 2}, {0, 1, 2}, {0, 1, 2}},
        {{0, 1, 2}, {0, 1, 2}, {3}},
        {{0, 1, 2}, {4, 0, 1, 2, 3}, {3}},
        {{4, 0, 1, 2}, {4, 0, 1, 2}, {4, 0, 1, 2, 3}},
        {{0, 1, 2}, {0, 1, 2}, {3}},
        {{0, 1, 2, 3}, {4, 0, 1, 2, 3}, {3}}
    };

    /**
     * Reward zone choices per wave level
     */
    private static int[][][] rewardZoneChoices = {
        {{2}},
        {{1}, {3, 2, 6, 4, 5, 1}},
        {{6}, {3, 2, 6, 4, 5, 1}},
        {{5}, {3, 2, 6, 4, 5, 1}},
        {{4}, {3, 2, 6, 4, 5, 1}},
        {{3}, {3, 2, 6, 4, 5, 1}, {3, 2, 6, 4, 5, 1}},
        {{5}, {3, 2, 6, 4, 5, 1}, {3, 2, 6, 4, 5, 1}},
        {{4}, {3, 2, 6, 4, 5, 1}, {3, 2, 6, 4, 5, 1}, {3, 2, 6, 4, 5, 1}},
        {{3, 2, 6, 4, 5, 1}, {3, 2, 6, 4, 5, 1}, {3, 2, 6, 4, 5, 1},
            {3, 2, 6, 4, 5, 1}},
        {{6}}
    };
    /**
     * Zones granted after the last mode 1 wave, with -1 where the rolled zone is not unlocked.
     * rewardZoneCount counts the granted ones, and hasRewardZones is true when any was granted.
     */
    public int[] rewardZones;
    public boolean hasRewardZones = false;
    public int rewardZoneCount = 0;
    /**
     * Next row of levelImage that fillBackgroundRows paints; it wraps and then advances
     * gradientIndex.
     */
    public static int fillRow = 0;
    /**
     * Per-palette endpoint colours as 0xRRGGBB ints, indexed by levelIndex or by 0.
     */
    public static int[] topColorA = new int[16], topColorB = new int[16];
    public static int[] bottomColorA = new int[16], bottomColorB = new int[16];
    /**
     * 100-step gradient tables built by updateGradient: entries 0 to 49 run from A to B, and
     * entries 50 to 99 run back from B to A.
     */
    public static int topColors[] = new int[100];
    public static int bottomColors[] = new int[100];
    public static int gradientIndex = 0;
    public static int optionScrollTarget = 0;
    public static int optionScrollPos = 0;
    /**
     * Wrap-around tile buffer of viewCols x viewRows tiles. Map column c and row r always live at
     * buffer slot (c % viewCols, r % viewRows).
     */
    public static Image backBuffer = null;
    public static Graphics backGraphics = null;
    public static int bufferWidth = 0, bufferHeight = 0;
    public static int viewCols = 0, viewRows = 0;
    /**
     * {first visible column, column past the far edge, first visible row, row past the far edge},
     * computed by updateScroll.
     */
    public static int[] viewRange = new int[4];
    /**
     * Spare tiles beyond the screen in the buffer, which give room for the incoming row or column.
     */
    private static int extraRows = 3;
    private static int extraCols = 3;
    /**
     * Buffer slot that scrolling last targeted, the previous slot, and the map column or row drawn
     * into it; an edge is painted only when the slot changes.
     */
    public static int tileColIndex = 0, tileRowIndex = 0;
    public static int lastTileCol = 0, lastTileRow = 0;
    public static int newTileCol = 0, newTileRow = 0;
    /**
     * Screen position where the back buffer is drawn; drawTileBuffer also draws it one buffer
     * width to the left and one height up.
     */
    public static int bufferOffX = 0, bufferOffY = 0;
    /**
     * Forces updateScroll to repaint every visible cell; set on level start, on zone placement and
     * on large camera jumps.
     */
    public static boolean redrawAll = true;
    /**
     * Ring of up to 40 door cells stored as byte pairs {x, y}, with -1 when empty; drawTileBuffer
     * draws doors from it each frame.
     */
    public static byte[] doorTiles;
    public static int doorTileCursor = 0;
    /**
     * Line-start table filled by layoutText; lineIndex counts entries during layout.
     */
    private static short[] textBackup = new short[250];
    private static int lineIndex;
    /**
     * Last arguments to layoutTextLines, kept so redrawTextCache can lay out the same text again.
     */
    public static int[] textSource = null;
    public static int textKeyA = -1;
    public static int textLayout = -1;
    /**
     * Iteration cap and shift for sqrtNewton.
     */
    private static int sqrtIterations = 16;
    private static int sqrtShift = 32;

    /**
     * Sine per whole degree (index 0 to 359), scaled so that 1.0 is about 255; rotatePoint reads
     * the cosine as the entry 90 degrees on.
     */
    public static short[] sinTable = {0, 4, 8, 13, 17, 22, 26, 31, 35, 39, 44, 48, 53, 57,
        61, 65, 70, 74, 78, 83, 87, 91, 95, 99, 103, 107, 111, 115, 119, 123,
        127, 131, 135, 138, 142, 146, 149, 153, 156, 160, 163, 167, 170, 173,
        177, 180, 183, 186, 189, 192, 195, 198, 200, 203, 206, 208, 211, 213,
        216, 218, 220, 223, 225, 227, 229, 231, 232, 234, 236, 238, 239, 241,
        242, 243, 245, 246, 247, 248, 249, 250, 251, 251, 252, 253, 253, 254,
        254, 254, 254, 254, 255, 254, 254, 254, 254, 254, 253, 253, 252, 251,
        251, 250, 249, 248, 247, 246, 245, 243, 242, 241, 239, 238, 236, 234,
        232, 231, 229, 227, 225, 223, 220, 218, 216, 213, 211, 208, 206, 203,
        200, 198, 195, 192, 189, 186, 183, 180, 177, 173, 170, 167, 163, 160,
        156, 153, 149, 146, 142, 138, 135, 131, 127, 123, 119, 115, 111, 107,
        103, 99, 95, 91, 87, 83, 78, 74, 70, 65, 61, 57, 53, 48, 44, 39, 35, 31,
        26, 22, 17, 13, 8, 4, 0, -4, -8, -13, -17, -22, -26, -31, -35, -39, -44,
        -48, -53, -57, -61, -65, -70, -74, -78, -83, -87, -91, -95, -99, -103,
        -107, -111, -115, -119, -123, -127, -131, -135, -138, -142, -146, -149,
        -153, -156, -160, -163, -167, -170, -173, -177, -180, -183, -186, -189,
        -192, -195, -198, -200, -203, -206, -208, -211, -213, -216, -218, -220,
        -223, -225, -227, -229, -231, -232, -234, -236, -238, -239, -241, -242,
        -243, -245, -246, -247, -248, -249, -250, -251, -251, -252, -253, -253,
        -254, -254, -254, -254, -254, -255, -254, -254, -254, -254, -254, -253,
        -253, -252, -251, -251, -250, -249, -248, -247, -246, -245, -243, -242,
        -241, -239, -238, -236, -234, -232, -231, -229, -227, -225, -223, -220,
        -218, -216, -213, -211, -208, -206, -203, -200, -198, -195, -192, -189,
        -186, -183, -180, -177, -173, -170, -167, -163, -160, -156, -153, -149,
        -146, -142, -138, -135, -131, -127, -123, -119, -115, -111, -107, -103,
        -99, -95, -91, -87, -83, -78, -74, -70, -65, -61, -57, -53, -48, -44,
        -39, -35, -31, -26, -22, -17, -13, -8, -4};

    /**
     * Runs once. It resets the per-level tables, loads sounds, configs, texts and sprite sets,
     * builds the direction table and the lookup tables of other classes, then opens the main menu.
     * Sprites are fetched from each set right after that set's loadSprites call.
     */
    public Game() {
        // Every entry starts at -1 (none); the lines after the loop put a creep type into slot 0
        // of a few levels.
        for (int row = 0; row < newCreepsPerLevel.length; row++) {
            for (int col = 0; col < newCreepsPerLevel[row].length; col++) {
                newCreepsPerLevel[row][col] = -1;
                newTowersPerLevel[row][col] = -1;
                newZonesPerLevel[row][col] = -1;
            }
        }
        newCreepsPerLevel[0][0] = 4;
        newCreepsPerLevel[1][0] = 3;
        newCreepsPerLevel[3][0] = 0;
        newCreepsPerLevel[5][0] = 2;
        newCreepsPerLevel[9][0] = 1;
        Sound.loadClips();
        waveLists[0] = new Vector();
        waveLists[1] = new Vector();
        waveLists[2] = new Vector();
        GameDataLoader.loadTowerConfig();
        GameDataLoader.loadLevelConfig();
        GameDataLoader.loadTexts();
        paths[0] = new Vector();
        paths[1] = new Vector();
        // Builds 32 directions. angle counts hundredths of a degree in steps of 1125, so entry k
        // points at k * 1125 / 100 whole degrees (entry 1 at 11). Rotating (0, 100) gives a point
        // about 100 long, and scaleByPercent(256, p) turns each coordinate into roughly 256 * p /
        // 100, so entry 0 becomes (0, 253).
        int angle = 0;
        for (int idx = 0; idx < directionX.length; idx++) {
            int pos[] = rotatePoint(0, 0, 0, 100, angle / 100);
            directionX[idx] = (short) scaleByPercent(256, pos[0]);
            directionY[idx] = (short) scaleByPercent(256, pos[1]);
            angle += 1125;
        }
        // Room for 40 door coordinate pairs.
        doorTiles = new byte[80];

        doorTileCursor = 0;
        GameScreen.init();
        BattleEffects.loadSprites();
        GameDataLoader.loadSprites(GameDataLoader.INGAME_INDEX);
        stripSprite = GameDataLoader.getSprite(
                (int) GameDataLoader.SET_B_0);
        creepSprite2 = GameDataLoader.getSprite((int) GameDataLoader.SET_B_1);
        creepSprite0 = GameDataLoader.getSprite((int) GameDataLoader.SET_B_2);
        creepSprite1 = GameDataLoader.getSprite((int) GameDataLoader.SET_B_3);
        creepSprite3 = GameDataLoader.getSprite((int) GameDataLoader.SET_B_4);
        creepSprite4 = GameDataLoader.getSprite((int) GameDataLoader.SET_B_5);
        creepSprites[4] = creepSprite4;
        creepSprites[0] = creepSprite0;
        creepSprites[1] = creepSprite1;
        creepSprites[2] = creepSprite2;
        creepSprites[3] = creepSprite3;
        tower107Sprite = GameDataLoader.getSprite((int) GameDataLoader.SET_B_6);
        tower109Sprite = GameDataLoader.getSprite((int) GameDataLoader.SET_B_7);
        tower111Sprite = GameDataLoader.getSprite((int) GameDataLoader.SET_B_8);
        tower113Sprite = GameDataLoader.getSprite((int) GameDataLoader.SET_B_9);
        tower115Sprite = GameDataLoader.getSprite((int) GameDataLoader.SET_B_10);
        GameDataLoader.loadSprites(GameDataLoader.INGAME2_INDEX);
        creepAltSprites[4] = GameDataLoader.getSprite((int) GameDataLoader.SET_C_5);
        creepAltSprites[0] = GameDataLoader.getSprite(
                (int) GameDataLoader.SET_C_7);
        creepAltSprites[1] = GameDataLoader.getSprite(
                (int) GameDataLoader.SET_C_8);
        creepAltSprites[2] = GameDataLoader.getSprite(
                (int) GameDataLoader.SET_C_9);
        creepAltSprites[3] = GameDataLoader.getSprite(
                (int) GameDataLoader.SET_C_6);
        smallTowerSprite = GameDataLoader.getSprite((int) GameDataLoader.SET_C_0);
        towerBaseSprite = GameDataLoader.getSprite((int) GameDataLoader.SET_C_1);
        tower116Sprite = GameDataLoader.getSprite((int) GameDataLoader.SET_C_4);
        zoneSprite = GameDataLoader.getSprite((int) GameDataLoader.SET_C_3);
        doorSprite = GameDataLoader.getSprite((int) GameDataLoader.SET_C_2);
        fillTile = GameDataLoader.getSprite((int) GameDataLoader.SET_C_10);
        GameDataLoader.loadSprites(GameDataLoader.BIONICLES_INDEX);
        speakerSprite = GameDataLoader.getSprite(
                (int) GameDataLoader.SET_G_0);
        // Pause banner height follows the speaker portrait height plus 4 px; initLevelView later
        // recomputes it with panelMargin.
        panelHeight = speakerSprite.frameHeight + 4;
        // Derives tileShift as log2(tileWidth): 16 halves four times to reach 1, giving 4.
        int shift = 0;
        int size = tileWidth;
        while (size > 1) {
            size >>= 1;
            shift++;
        }
        tileShift = shift;
        Creep.initTables();
        BattleEffects.init();
        Projectiles.randomizeColors();
        GameScreen.showMainMenu();
        GameScreen.startTransition(77);
    }

    /**
     * Loads the in-level HUD sprite set, each sprite fetched after the set is loaded.
     * unloadHudImages drops the same nine references so they can be collected, and both methods
     * finish with System.gc.
     */
    public static final void loadHudImages() {
        GameDataLoader.loadSprites(GameDataLoader.INGAME_U_INDEX);
        tileSprite = GameDataLoader.getSprite((int) GameDataLoader.SET_D_0);
        highlightSprite = GameDataLoader.getSprite((int) GameDataLoader.SET_D_1);
        playerSprite = GameDataLoader.getSprite((int) GameDataLoader.SET_D_2);
        startWaveSprite = GameDataLoader.getSprite((int) GameDataLoader.SET_D_3);
        backOptionSprite = GameDataLoader.getSprite((int) GameDataLoader.SET_D_4);
        normalSpeedSprite = GameDataLoader.getSprite((int) GameDataLoader.SET_D_8);
        fastSpeedSprite = GameDataLoader.getSprite(
                (int) GameDataLoader.SET_D_9);
        coinSprite = GameDataLoader.getSprite((int) GameDataLoader.SET_D_5);
        placeCursor = GameDataLoader.getSprite((int) GameDataLoader.SET_D_10);
        System.gc();
    }

    public static final void unloadHudImages() {
        tileSprite = null;
        highlightSprite = null;
        playerSprite = null;
        backOptionSprite = null;
        normalSpeedSprite = null;
        fastSpeedSprite = null;
        startWaveSprite = null;
        coinSprite = null;
        placeCursor = null;
        System.gc();
    }

    /**
     * Orders entity ids in place. A first bubble pass sorts by template cost and a second by size.
     * Bubble sort only swaps strictly greater neighbours, so the second pass keeps cost order
     * among equal sizes, giving size ascending, then cost ascending. Ids must be 101 or more
     * because the tables are indexed by id - 101.
     */
    public static final void sortZonesByPriority(int[] zones) {
        int swapped;
        do {
            swapped = 0;
            for (int i = 0; i < zones.length - 1; i++) {
                if (GameEntities.templates[zones[i] - 101][GameEntities.TEMPLATE_COST] > GameEntities.templates[zones[i + 1]
                        - 101][GameEntities.TEMPLATE_COST]) {
                    int tmp = zones[i];
                    zones[i] = zones[i + 1];
                    zones[i + 1] = tmp;
                    swapped = 1;
                }
            }
        } while (swapped != 0);

        int swappedSize;
        do {
            swappedSize = 0;
            for (int i = 0; i < zones.length - 1; i++) {
                if (GameEntities.sizes[zones[i] - 101]
                        > GameEntities.sizes[zones[i + 1] - 101]) {
                    int tmp = zones[i];
                    zones[i] = zones[i + 1];
                    zones[i + 1] = tmp;
                    swappedSize = 1;
                }
            }
        } while (swappedSize != 0);
    }

    /**
     * Sets the sprite choice on every element of one group's list.
     */
    public static final void setGroupAltSprites(int group, boolean alt) {
        for (int i = 0; i < waveLists[group].size(); i++) {
            ((Creep) waveLists[group].elementAt(i)).useAltSprites = alt;
        }
    }

    /**
     * Prepares view state for the loaded map. It reuses the back buffer unless reset is true, sets
     * camera limits, centres on the cursor without easing, rebuilds the gradient image and lays
     * out the dialog text rectangle. It reads mapWidth, mapHeight and playerPos, so the level must
     * be loaded first.
     */
    public static final void initLevelView(boolean reset) {
        ensureBuffer(reset);
        viewport = new Point(Barraki.canvasWidth, Barraki.canvasHeight);
        minCameraX = Barraki.canvasWidth >> 1;
        minCameraY = (Barraki.canvasHeight >> 1) - GameScreen.bottomBarHeight;
        // The camera centre stays half a screen from the far edges; with a 240 px canvas and a
        // 30-tile map, the x range is 120 to 360.
        maxCameraX = mapWidth * tileWidth - (Barraki.canvasWidth >> 1);
        maxCameraY = mapHeight * tileHeight - (Barraki.canvasHeight >> 1);
        setCameraTarget((playerPos[0] << tileShift) + (tileWidth >> 1), (playerPos[1] << tileShift));
        // Copying the target into the eased position jumps the camera there instead of scrolling
        // in.
        curX = cameraX;
        curY = cameraY;
        // A one-tile-wide column as tall as the map; drawTile clips to one tile, so this narrow
        // image is enough.
        levelImage = Image.createImage(tileWidth,
                tileWidth * mapHeight);
        levelGraphics = levelImage.getGraphics();
        updateGradient();
        // Each fillBackgroundRows call paints 32 rows, so this loop covers the whole image; a 320
        // px map takes 10 calls.
        for (int row = 0; row < levelImage.getHeight(); row += 32) {
            fillBackgroundRows();
        }
        // In-level states need the tile buffer repainted against the new gradient.
        if (state >= 100) {
            redrawAll = true;
        }
        panelHeight = speakerSprite.frameHeight + 2 * panelMargin;
        dialogPanelHeight = speakerSprite.frameHeight + 2 * panelMargin + GameScreen.softKeyPanel.frameHeight + 1;
        // Dialog text rectangle {x, y, w, h}: right of the speaker portrait, inside the footer
        // panel at the bottom of the screen.
        GameScreen.layoutRects[GameScreen.layoutList] = new int[]{
            panelMargin + speakerSprite.frameWidth + panelMargin,
            Barraki.canvasHeight - dialogPanelHeight + panelMargin,
            Barraki.canvasWidth - 3 * panelMargin - speakerSprite.frameWidth,
            dialogPanelHeight - 2 * panelMargin
        };
    }

    /**
     * Clears every GameScreen unlock flag and returns levelIndex to 0.
     */
    public static final void clearUnlockFlags() {
        levelIndex = 0;
        for (int i = 0; i < GameScreen.unlockedFlags.length; i++) {
            GameScreen.unlockedFlags[i] = false;
        }
    }

    /**
     * Sets GameScreen.unlockedFlags 0 to 5 for entity types 107, 109, 111, 113, 115 and 116, in
     * that order, when they appear in the level's entity list; other types set nothing.
     */
    public static final void markUnlockFlags(int level) {
        for (int i = 0; i < GameScreen.unlockedFlags.length; i++) {
            GameScreen.unlockedFlags[i] = false;
        }
        for (int i = 0; i < towerIds[level].length; i++) {
            switch (towerIds[levelIndex][i]) {
                case 107:
                    GameScreen.unlockedFlags[0] = true;
                    break;
                case 109:
                    GameScreen.unlockedFlags[1] = true;
                    break;
                case 111:
                    GameScreen.unlockedFlags[2] = true;
                    break;
                case 113:
                    GameScreen.unlockedFlags[3] = true;
                    break;
                case 115:
                    GameScreen.unlockedFlags[4] = true;
                    break;
                case 116:
                    GameScreen.unlockedFlags[5] = true;
                    break;
            }
        }
    }

    /**
     * Resets all per-level state for the given mode and loads the level. loadExpLevel must run
     * before the cursor position is taken from paths[0] and before initLevelView reads the map
     * size. Mode-specific budgets and menus follow, then the camera is snapped to the cursor.
     */
    public static final void startLevel(int startMode) {
        // -1 marks empty door slots, which drawTileBuffer skips.
        for (int i = 0; i < doorTiles.length; i += 2) {
            doorTiles[i] = -1;
            doorTiles[i + 1] = -1;
        }
        doorTileCursor = 0;
        redrawAll = true;
        for (int i = 0; i < deathCounts.length; i++) {
            deathCounts[i] = 0;
        }
        killBonusTotal = 0;
        lastBuildTick = Integer.MIN_VALUE + 1;
        mode = startMode;
        if (startMode == 1) {
            levelIndex = 98;
        } else if (startMode == 2) {
            levelIndex = 97;
        }
        introTick = 11;
        closeDialog();
        for (int i = 0; i < towerBuildable.length; i++) {
            towerBuildable[i] = true;
        }
        // Dead creeps are skipped by move and findCreepAt, and spawnGroup reuses their objects.
        for (int i = 0; i < creeps.length; i++) {
            if (creeps[i] != null) {
                creeps[i].dead = true;
            }
        }
        for (int i = 0; i < waveLists.length; i++) {
            waveLists[i].removeAllElements();
        }
        for (int i = 0; i < doorPassTicks.length; i++) {
            doorPassTicks[i][0] = 0;
            doorPassTicks[i][1] = 0;
        }
        doorPassIndex = 0;
        lastSpawnTick = -1000;
        nextWaveTick = Integer.MAX_VALUE;
        lastWaveTick = -1000;
        lastPlaceTick = -1000;
        lastBonusTick = -1000;
        fastForward = false;
        creepCount = 0;
        creepsKilled = 0;
        nextCreepSlot = 0;
        totalReward = 0;
        focusCreep = -1;
        groupCount = 0;
        activeGroups = 0;
        waveCounter = 0;
        waveIndex = 0;
        currentWave = new byte[0][0];
        groupIndex = 0;
        waveSpawning = true;
        progressValue = 0;
        progressMax = 0;
        tick = 0;
        waveNotStarted = true;
        GameEntities.resetEntities();
        Projectiles.clearSlots();
        GameDataLoader.loadExpLevel(levelIndex);
        // The cursor starts at the last cell of paths[0], moved right by half a screen width in
        // tiles; a 240 px canvas with 16 px tiles moves it 7 cells.
        playerPos[0] = ((int[]) paths[0].elementAt(paths[0].size() - 1))[0]
                + (Barraki.canvasWidth >> 1 >> tileShift);
        playerPos[1] = ((int[]) paths[0].elementAt(paths[0].size() - 1))[1];
        initLevelView(false);
        BattleEffects.clearBubbles();
        BattleEffects.spawnBubbles(true);
        BattleEffects.clearAll();
        BattleEffects.clearArcs();
        if (startMode == 0) {
            // Mode 0 copies the level's zone stock and budget. allTowers and allZones share the
            // towerIds and zoneIds rows, so the sort at the end of this method reorders that row
            // in place.
            for (int i = 0; i < zoneCounts.length; i++) {
                zoneCounts[i] = levelCounts[levelIndex][i];
            }
            budget = levelBudgets[levelIndex];
            allTowers = towerIds[levelIndex];
            allZones = zoneIds[levelIndex];
        } else if (startMode == 1) {
            waveNumber = 0;
            loadWaveLists();
            zoneCounts = new int[zoneCounts.length];
            budget = 1000;
            for (int i = 0; i < scoreParts.length; i++) {
                scoreParts[i] = 0;
            }
            totalScore = 0;
        } else if (startMode == 2) {
            tutorialStage = 0;
            stepCounter = 0;
            tower105Count = 0;
            towersSold = 0;
            tower107Count = 0;
            doorsPlaced = 0;
            stageStartTick = -1000;
            for (int i = 0; i < tutorialDone.length; i++) {
                tutorialDone[i] = false;
            }
            budget = 1400;
            allTowers = new int[0];
            allZones = new int[0];
        }
        initSpawnTable();
        footerSlide = 0;
        statusText = new int[0];
        // Digits of the budget as glyphs for the HUD.
        budgetText = budgetText = textToGlyphs(
                new StringBuffer().append("").append(budget).toString());
        setCameraTarget((playerPos[0] << tileShift) + (tileWidth >> 1), (playerPos[1] << tileShift));
        curX = cameraX;
        curY = cameraY;
        updateCamera();
        sortZonesByPriority(allTowers);
    }

    /**
     * Fills spawnTable with 12 triples. Entries 0-3, 4-7 and 8-11 each share one of three random x
     * origins across the map width. Each x is jittered by -19 to 19 px and raised by 20 if not
     * positive. y is the map's bottom edge in pixels, and the third value is 52 plus -19 to 19.
     */
    private static void initSpawnTable() {
        int range = mapWidth << tileShift;
        int[] starts = new int[3];
        starts[0] = Math.abs(
                Barraki.random.nextInt()) % range;
        starts[1] = Math.abs(
                Barraki.random.nextInt()) % range;
        starts[2] = Math.abs(
                Barraki.random.nextInt()) % range;
        for (int i = 0; i < 12; i++) {
            spawnTable[i * 3] = starts[i / (starts.length + 1)]
                    + Barraki.random.nextInt() % 20;
            if (spawnTable[i * 3] <= 0) {
                spawnTable[i * 3] += 20;
            }
            spawnTable[i * 3 + 1] = mapHeight << tileShift;
            spawnTable[i * 3 + 2] = 52
                    + Barraki.random.nextInt() % 20;
        }
    }

    /**
     * Builds the mode 1 menus from saved unlock flags: each byte equal to 1 at index i in "ult"
     * offers entity id i + 105, and in "ulz" zone id i + 1. A first pass counts the flags to size
     * each array.
     */
    public static final void loadWaveLists() {
        byte[] ultFlags = SaveStore.getBytes("ult");
        int count = 0;
        for (int i = 0; i < ultFlags.length; i++) {
            if (ultFlags[i] == 1) {
                count++;
            }
        }
        allTowers = new int[count];
        int idx = 0;
        for (int i = 0; i < ultFlags.length; i++) {
            if (ultFlags[i] == 1) {
                allTowers[idx] = i + 105;
                idx++;
            }
        }
        byte[] ulzFlags = SaveStore.getBytes("ulz");
        int count2 = 0;
        for (int i = 0; i < ulzFlags.length; i++) {
            if (ulzFlags[i] == 1) {
                count2++;
            }
        }
        allZones = new int[count2];
        int idx2 = 0;
        for (int i = 0; i < ulzFlags.length; i++) {
            if (ulzFlags[i] == 1) {
                allZones[idx2] = i + 1;
                idx2++;
            }
        }
    }

    /**
     * Enters pause only from a state other than 50, 102, 103, 106 or 107, and only when not
     * already paused. In demo mode outside the tutorial, pausing charges the elapsed play seconds
     * and resuming restarts the clock, so paused time is not charged.
     */
    public static final void setPaused(boolean pause) {
        if (state != 50 && state != 103 && state != 102 && state != 106 && state != 107 && !paused) {
            if (pause) {
                paused = true;
                pauseRedraw = true;
                GameScreen.showPauseMenu();
                if (Barraki.demoMode && mode != 2) {
                    Barraki
                            .deductSeconds(
                            (int) ((System
                            .currentTimeMillis() - startMillis)
                            / 1000L));
                }
            }
        }
        if (paused && !pause) {
            paused = false;
            pauseRedraw = false;
            // Screen state 9 is one of the two states in which paintLevel draws the world.
            GameScreen.screenState = 9;
            if (Barraki.demoMode && mode != 2) {
                startMillis = System.currentTimeMillis();
            }
        }
    }

    /**
     * Lets a creep through a registered door at most once every 20 ticks. The first ring entry for
     * the tile decides, and a granted pass stamps the current tick; tiles not in the ring return
     * false.
     */
    public static final boolean canPassDoor(int tile) {
        for (int i = 0; i < doorPassTicks.length; i++) {
            if (doorPassTicks[i][0] == tile) {
                if (tick - doorPassTicks[i][1] >= 20) {
                    doorPassTicks[i][1] = tick;
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Writes a placed type into bits 8-15 of a cell only when that field is empty, so a cell never
     * takes a second type. A door (type 6) also gets 255 in bits 16-23 via 0xFF0000 (16711680) and
     * is added to the doorPassTicks and doorTiles rings, overwriting the oldest entries once each
     * ring wraps.
     */
    public static final void markTile(int type, int x, int y) {
        int index = y * mapWidth + x;
        if ((tiles[index] & 0xffff) >> 8 <= 0) {
            tiles[index] += type << 8;
            if (type == 6) {
                tiles[index] += 16711680;
                doorPassTicks[doorPassIndex][0] = index;
                doorPassTicks[doorPassIndex][1] = 0;
                doorPassIndex++;
                doorPassIndex %= doorPassTicks.length;
                // Coordinates are stored as bytes, so door cells need x and y below 128.
                doorTiles[doorTileCursor << 1] = (byte) x;
                doorTiles[(doorTileCursor << 1) + 1] = (byte) y;
                doorTileCursor++;
                doorTileCursor %= doorTiles.length >> 1;
                if (mode == 2) {
                    doorsPlaced++;
                    return;
                }
            }
        }
    }

    /**
     * Places a zone at a cell. pay takes one from zoneCounts[type], and redrawAll lets the next
     * updateScroll paint the icon into the tile buffer.
     */
    public static final void placeZone(int x, int y, int type, boolean pay) {
        if (pay) {
            zoneCounts[type]--;
        }
        markTile(type, x, y);
        redrawAll = true;
    }

    /**
     * Zone types 1 to 5 draw zoneSprite frame type - 1. Door type 6 maps alpha to a frame counted
     * back from the last one: with 4 frames, 255 / 4 = 63, so alpha 255 gives 4, clamped to 3,
     * which is frame 0, while alpha 0 gives frame 3. Other types, such as entity ids stored in
     * cells, draw nothing.
     */
    public static final void drawZoneIcon(
            Graphics graphics, int x, int y, int type, int alpha) {
        if (type >= 0) {
            if (type < 6) {
                zoneSprite.frameOffset = type - 1;
                zoneSprite.setPosition(x, y);
                zoneSprite.draw(graphics);
                return;
            } else if (type == 6) {
                int scaled;
                doorSprite.setPosition(x, y);

                if ((scaled = alpha
                        / (255 / doorSprite.frameCount)) > doorSprite.frameCount - 1) {
                    scaled = doorSprite.frameCount - 1;
                }
                doorSprite.frameOffset = doorSprite.frameCount - 1 - scaled;
                doorSprite.draw(graphics);
            }
        }
    }

    /**
     * Spawns count creeps of the given type and level into the ring from nextCreepSlot, reusing
     * objects, and records them in waveLists[groupIndex]. Creeps alternate between paths 0 and 1
     * by slot parity and wait in a row to the left of the last cell of paths[0], one spawnTileSize
     * apart. Positions are fixed point with 8 fraction bits.
     */
    public static final void spawnGroup(int type, int count, int level) {
        activeGroups++;
        int startSlot = nextCreepSlot;
        waveLists[groupIndex].setSize(0);
        for (int slot = startSlot; slot < startSlot + count; slot++) {
            int offset = slot - startSlot;
            if (creeps[nextCreepSlot] == null) {
                creeps[nextCreepSlot] = new Creep(type, level, nextCreepSlot);
            } else {
                creeps[nextCreepSlot].setup(type, level, nextCreepSlot);
            }
            creeps[nextCreepSlot].path = paths[slot % 2];

            // The whole pixel sum is shifted by 8 because << binds looser than + and -: for cell x
            // 0 and offset 0 with 16 px tiles, the pixel is 0 + 8 - 16 = -8, stored as -2048.
            creeps[nextCreepSlot].fixedX
                    = (((int[]) paths[0]
                    .elementAt(paths[0].size() - 1))[0] * spawnTileSize)
                    + (spawnTileSize >> 1) - (((offset + 1) * spawnTileSize)) << 8;

            creeps[nextCreepSlot].fixedY
                    = (((int[]) paths[0]
                    .elementAt(paths[0].size() - 1))[1] * spawnTileSize)
                    + (spawnTileSize >> 1) << 8;

            waveLists[groupIndex].addElement(creeps[nextCreepSlot]);
            nextCreepSlot++;
            nextCreepSlot %= creeps.length;
            creepCount++;
        }
        lastSpawnTick = tick;
        // The gap before the next group grows with group size and shrinks with speed. For 5 creeps
        // with a speed entry of 256: (80 << 16) / 65536 = 80, / 10 = 8, >> 1 = 4, plus 100 gives
        // 104 ticks.
        spawnWindow = (count * 16 << 16)
                / (Creep.unitStats[type][Creep.speedColumn] << 8)
                / 10 >> 1;
        spawnWindow += 100;
    }

    /**
     * Spawns the next group of the current wave, starting a new wave when groupIndex is 0. It does
     * nothing in state 102 or while two groups are active. Groups spawn only once spawnWindow
     * ticks have passed since the last group: modes 0 and 2 read scripted waves, and mode 1 builds
     * a random wave.
     */
    public static final void updateSpawning() {
        if (state == 102) {
            return;
        }
        if (activeGroups >= 2) {
            return;
        }
        // This branch acts only for mode 1 once the window has passed; the else branch covers
        // modes 0 and 2 with the window passed.
        if (mode != 0 && mode != 2 || tick - lastSpawnTick <= spawnWindow) {
            if (mode == 1 && tick - lastSpawnTick > spawnWindow) {
                if (groupIndex == 0) {
                    waveNumber++;
                    int waveLevel;
                    // The wave level is waveNumber - 1 capped at 9, so wave 1 uses row 0 and waves
                    // 10 onward reuse row 9.
                    if ((waveLevel = waveNumber - 1) > 9) {
                        waveLevel = 9;
                    }
                    // One creep type per group, each drawn uniformly from that group's candidate
                    // list.
                    int[] choices
                            = {creepTypeChoices[waveLevel][0][Math.abs(
                                Barraki.random.nextInt()
                                % creepTypeChoices[waveLevel][0].length)], creepTypeChoices[waveLevel][1][Math.abs(
                                Barraki.random.nextInt()
                                % creepTypeChoices[waveLevel][1].length)], creepTypeChoices[waveLevel][2][Math.abs(
                                Barraki.random.nextInt()
                                % creepTypeChoices[waveLevel][2].length)]};
                    // Inclusive size range: wave 1 has min 3 and max 5, a spread of 3, so each
                    // size is 3 plus 0 to 2.
                    int spread = groupSizeRanges[waveLevel * 2 + 1]
                            - groupSizeRanges[waveLevel * 2] + 1;
                    currentWave
                            = new byte[][]{{(byte) choices[0], (byte) (groupSizeRanges[waveLevel * 2] + Math.abs(
                                Barraki.random.nextInt()) % spread), (byte) waveNumber}, {(byte) choices[1], (byte) (groupSizeRanges[waveLevel * 2] + Math.abs(
                                Barraki.random.nextInt()) % spread), (byte) waveNumber}, {(byte) choices[2], (byte) (groupSizeRanges[waveLevel * 2] + Math.abs(
                                Barraki.random.nextInt()) % spread), (byte) waveNumber}};
                    // Ten random pair swaps; each roll picks one of the three pairs with 25%
                    // chance each, or no swap, which shuffles the group order.
                    for (int shuffle = 0; shuffle < 10; shuffle++) {
                        int roll;
                        if ((roll = Math.abs(
                                Barraki.random.nextInt()) % 100) < 25) {
                            byte[] tmp = currentWave[0];
                            currentWave[0] = currentWave[1];
                            currentWave[1] = tmp;
                        }
                        if (roll >= 25 && roll < 50) {
                            byte[] tmp = currentWave[0];
                            currentWave[0] = currentWave[2];
                            currentWave[2] = tmp;
                        }
                        if (roll >= 50 && roll < 75) {
                            byte[] tmp = currentWave[1];
                            currentWave[1] = currentWave[2];
                            currentWave[2] = tmp;
                        }
                    }
                    // Pre-sizes each group's list to its creep count before any group spawns.
                    groupCount = 0;
                    for (int group = 0; group < currentWave.length; group++) {
                        groupActive[group] = true;
                        waveLists[group].removeAllElements();
                        waveLists[group].setSize(currentWave[group][1]);
                        groupCount++;
                    }
                }
                spawnGroup(currentWave[groupIndex][0],
                        currentWave[groupIndex][1],
                        currentWave[groupIndex][2]);
                groupIndex++;
                // Generated waves always have three groups.
                if (groupIndex >= 3) {
                    groupIndex = 0;
                    waveSpawning = false;
                }
            }
        } else {
            // A new scripted wave starts and waveIndex catches up with waveCounter; past the last
            // tutorial wave, nothing spawns.
            if (groupIndex == 0) {
                waveIndex = waveCounter;
                if (mode == 0) {
                    currentWave = levelData[levelIndex][waveIndex];
                } else if (waveIndex < tutorialWaves.length) {
                    currentWave = tutorialWaves[waveIndex];
                } else {
                    return;
                }
                groupCount = 0;
                for (int group = 0; group < currentWave.length; group++) {
                    groupActive[group] = true;
                    waveLists[group].removeAllElements();
                    waveLists[group].setSize(currentWave[group][1]);
                    groupCount++;
                }
                // Marks the wave start; drawHud blinks the wave counter for 40 ticks after it.
                lastWaveTick = tick;
            }
            spawnGroup(currentWave[groupIndex][0],
                    currentWave[groupIndex][1],
                    currentWave[groupIndex][2]);
            groupIndex++;
            // After the last group, waveCounter moves on, so the next call starts the following
            // wave.
            if (groupIndex >= currentWave.length) {
                waveCounter++;
                groupIndex = 0;
                waveSpawning = false;
            }
        }
    }

    /**
     * Rolls mode 1 reward zones after a wave. For each slot of the wave level's row, one zone id
     * is picked at random and granted (zoneCounts[id]++) only if allZones contains it; otherwise
     * the slot holds -1. Wave 1 has a single slot that always rolls zone 2.
     */
    private void rollRewardZones() {
        rewardZoneCount = 0;
        int level;
        if ((level = waveNumber - 1) > 9) {
            level = 9;
        }
        hasRewardZones = false;
        rewardZones = new int[rewardZoneChoices[level].length];
        for (int idx = 0; idx < rewardZoneChoices[level].length; idx++) {
            int choice = Math.abs(
                    Barraki.random.nextInt())
                    % rewardZoneChoices[level][idx].length;
            int value = rewardZoneChoices[level][idx][choice];
            int found = 0;
            for (int j = 0; j < allZones.length; j++) {
                if (allZones[j] == value) {
                    found = 1;
                }
            }
            if (found != 0) {
                rewardZones[idx] = value;
                zoneCounts[value]++;
                hasRewardZones = true;
                rewardZoneCount++;
            } else {
                rewardZones[idx] = -1;
            }
        }
    }

    /**
     * Switches screen state and runs entry actions; previousState keeps the old value so callers
     * can return to it. In demo mode outside the tutorial, leaving menu state 50 for a level state
     * starts the clock, and returning to 50 charges the elapsed seconds.
     */
    public static final void setState(int newState) {
        if (Barraki.demoMode && mode != 2) {
            if (newState >= 100 && state == 50) {
                startMillis = System.currentTimeMillis();
                System.out
                        .println(new StringBuffer()
                        .append("start time set: ")
                        .append(startMillis).toString());
            } else if (newState == 50) {
                Barraki
                        .deductSeconds(
                        (int) ((System.currentTimeMillis() - startMillis)
                        / 1000L));
            }
        }
        // State 102 shows text 172 + 2 * levelIndex, the entry after the level's intro text, 171 +
        // 2 * levelIndex.
        if (newState == 102) {
            openDialog(172 + levelIndex * 2,
                    1, false, false, true, true);
        } else if (newState == 103) {
            // Mode 1 adds each score part to totalScore, then picks one of two texts depending on
            // Barraki.highScores.isHighScore.
            if (mode == 1) {
                for (int i = 0; i < scoreParts.length; i++) {
                    totalScore += scoreParts[i];
                }
                if (Barraki.highScores.isHighScore(totalScore)) {
                    openDialog(204, 0, false, false,
                            true, true);
                } else {
                    openDialog(205, 0, false, false,
                            true, true);
                }
            } else {
                openDialog(117, 0, false, false, true, true);
            }
        } else if (newState == 50) {
            GameScreen.showMainMenu();
            BattleEffects.clearBubbles();
            BattleEffects.spawnBubbles(false);
        } else if (newState == 101) {
            layoutText(GameDataLoader.textTables[100], 0,
                    GameScreen.layoutList);
            restoreTextBuffer();
        }
        previousState = state;
        state = newState;
        System.out
                .println(new StringBuffer().append("changed state to: ")
                .append(state).toString());
    }

    /**
     * Removes the selected entity and refunds half its cost
     */
    public static final void sellSelected() {
        // Nothing happens without a selection. removeSelected returns the removed id, which is
        // used to look up the template cost: a cost of 150 returns 75 to the budget. towersSold
        // feeds the tutorial's stage 6 checks.
        if (GameEntities.selectedIndex != -1) {
            int selected = GameEntities.removeSelected();
            budget += GameEntities.templates[selected
                    - 101][GameEntities.TEMPLATE_COST] >> 1;
            towersSold++;
        }
    }

    /**
     * Decides whether the carousel can open at the cursor and builds its options. Tutorial stages
     * first restrict which cells are allowed, then the cell's packed value picks optionKind, and
     * finally controls and items are laid out with widths and enabled and affordable flags.
     * Returns false when nothing may open there.
     */
    public static final boolean prepareBuildMenu() {
        int index = playerPos[1] * mapWidth + playerPos[0];
        // Stages 0 and 1 never open the menu. Stage 2 needs tutorialCells[0] and no 105 built yet,
        // stage 5 needs tutorialCell, stage 4 needs one of tutorialCells 1-4, and stage 6 needs
        // any target cell or tutorialCellB.
        if (mode == 2) {
            if (tutorialStage == 0 || tutorialStage == 1) {
                return false;
            } else if (tutorialStage == 2) {
                if (playerPos[0] == tutorialCells[0][0]
                        && playerPos[1] == tutorialCells[0][1]
                        && tower105Count <= 0) {
                } else {
                    return false;
                }
            } else if (tutorialStage == 5) {
                if (playerPos[0] == tutorialCell[0]
                        && playerPos[1] == tutorialCell[1]) {
                } else {
                    return false;
                }
            } else if (tutorialStage == 4) {
                int found = 0;
                for (int j = 1; j < tutorialCells.length; j++) {
                    if (playerPos[0] == tutorialCells[j][0]
                            && playerPos[1] == tutorialCells[j][1]) {
                        found = 1;
                    }
                }
                if (found == 0) {
                    return false;
                }
            } else if (tutorialStage == 6) {
                int found = 0;
                for (int j = 0; j < tutorialCells.length; j++) {
                    if (playerPos[0] == tutorialCells[j][0]
                            && playerPos[1] == tutorialCells[j][1]) {
                        found = 1;
                    }
                }
                if (playerPos[0] == tutorialCellB[0]
                        && playerPos[1] == tutorialCellB[1]) {
                    found = 1;
                }
                if (found == 0) {
                    return false;
                }
            }
        }
        optionRowHeight = 0;
        // Terrain byte 9 or less offers zones, but only on an empty cell. 10 to 26 offers
        // entities, or the sell option when the cell is occupied. Anything above 26 offers only
        // controls.
        if ((tiles[index] & 0xff) <= 9) {
            optionKind = 2;
            if ((tiles[index] & 0xffff) >> 8 != 0) {
                return false;
            }
        } else if ((tiles[index] & 0xff) <= 26
                && (tiles[index] & 0xff) > 9) {
            if ((tiles[index] & 0xffff) >> 8 != 0) {
                optionKind = 1;
            } else {
                optionKind = 0;
            }
        } else {
            optionKind = 3;
        }
        // Tutorial overrides: stage 3 shows controls only, and stage 4 needs an empty cell. Stage
        // 6 allows tutorialCells[4] only before a sale and tutorialCellB only after one, and
        // refuses once a 107 exists.
        if (mode == 2) {
            if (tutorialStage == 3) {
                optionKind = 3;
            } else if (tutorialStage == 4) {
                if ((tiles[index] & 0xffff) >> 8 != 0) {
                    return false;
                }
            } else if (tutorialStage == 6) {
                if (playerPos[0] == tutorialCells[4][0]
                        && playerPos[1] == tutorialCells[4][1]
                        || towersSold != 0) {
                } else {
                    return false;
                }
                if (playerPos[0] == tutorialCellB[0]
                        && playerPos[1] == tutorialCellB[1]
                        || towersSold <= 0) {
                } else {
                    return false;
                }
                if (tower107Count > 0) {
                    return false;
                }
            }
        }
        optionScrollPos = 0;
        optionScrollTarget = 0;
        selectedOption = 0;
        // Item count plus one for the back control; kind 1 has back plus the selected entity, and
        // kind 3 has only back.
        int count = allTowers.length + 1;
        if (optionKind == 0) {
            count = allTowers.length + 1;
        } else if (optionKind == 2) {
            count = allZones.length + 1;
        } else if (optionKind == 1) {
            count = 2;
        } else if (optionKind == 3) {
            count = 1;
        }
        // Start-wave (-2) appears in state 104, outside the tutorial or in tutorial stage 3, and
        // the speed toggle (-3) appears outside the tutorial. Controls fill the first rowCount
        // slots in the order -1, -3, -2, so state 104 with three entity types gives [-1, -3, -2,
        // t0, t1, t2] and rowCount 3.
        int hasPause = 0;
        int hasExit = 0;
        if (state == 104 && (tutorialStage == 3 || mode != 2)) {
            hasPause = 1;
            count++;
        }
        if (mode != 2) {
            hasExit = 1;
            count++;
        }
        menuOptions = new int[count];
        optionEnabled = new boolean[count];
        optionAffordable = new boolean[count];
        optionWidths = new int[count];
        totalOptionWidth = 0;
        int rowCount = hasPause != 0 ? 2 : 1;
        if (hasExit != 0) {
            rowCount++;
        }
        menuOptions[0] = -1;
        if (hasExit != 0) {
            menuOptions[1] = -3;
        } else if (hasExit == 0 && hasPause != 0) {
            menuOptions[1] = -2;
        }
        if (hasExit != 0 && hasPause != 0) {
            menuOptions[2] = -2;
        }
        for (int k = 0; k < rowCount; k++) {
            optionEnabled[k] = true;
            optionAffordable[k] = true;
        }
        if (optionKind == 0) {
            for (int k = 0; k < allTowers.length; k++) {
                menuOptions[rowCount + k] = allTowers[k];
            }
            // Entity options are enabled by budget and towerBuildable, and marked affordable
            // further down by whether they fit at the cursor.
            updateOptionEnabled(rowCount);
        } else if (optionKind == 2) {
            if (allZones.length > 0) {
                System.out
                        .println("test 4");
                for (int k = 0; k < allZones.length; k++) {
                    System.out
                            .println(new StringBuffer()
                            .append("i: ").append(k)
                            .toString());
                    menuOptions[rowCount + k] = allZones[k];
                }
            }
            for (int k = rowCount; k < menuOptions.length; k++) {
                System.out
                        .println(new StringBuffer().append("ZONES ")
                        .append(menuOptions[k]).append(": ")
                        .append(zoneCounts[menuOptions[k]])
                        .toString());
                System.out
                        .println(new StringBuffer().append("2 ZONES ")
                        .append(menuOptions[k]).append(": ")
                        .append(zoneCounts[menuOptions[k] - 1])
                        .toString());
                // A zone is enabled while its stock in zoneCounts is above zero.
                optionEnabled[k] = zoneCounts[menuOptions[k]] > 0;
            }
        } else if (optionKind == 1) {
            // Selling offers the selected entity's type after the controls.
            menuOptions[rowCount] = GameEntities.entities[GameEntities.selectedIndex][GameEntities.FIELD_TYPE];
            for (int k = 0; k < menuOptions.length; k++) {
                optionEnabled[k] = true;
            }
        }
        // Entities take their width from GameEntities.sizes, controls use the back sprite width
        // and zones the zone sprite width. An entity's fit is checked as 2x2 when its size equals
        // SIZE_LARGE. Each option adds 5 px of spacing to totalOptionWidth, and the row is 4 px
        // taller than the widest option.
        for (int k = 0; k < menuOptions.length; k++) {
            if (menuOptions[k] > 0 && optionKind != 2) {
                totalOptionWidth += optionWidths[k]
                        = GameEntities.sizes[menuOptions[k]
                        - 101];
                if (optionKind == 0) {
                    optionAffordable[k]
                            = canBuildAt(playerPos[0],
                                    playerPos[1], GameEntities.sizes[menuOptions[k]
                            - 101] == GameEntities.SIZE_LARGE);
                } else {
                    optionAffordable[k] = true;
                }
            } else if (menuOptions[k] < 0) {
                totalOptionWidth += optionWidths[k] = backOptionSprite.frameWidth;
                optionAffordable[k] = true;
            } else {
                totalOptionWidth += optionWidths[k] = zoneSprite.frameWidth;
                optionAffordable[k] = true;
            }
            optionRowHeight = Math.max(optionWidths[k], optionRowHeight);
        }
        totalOptionWidth += menuOptions.length * 5;
        optionRowHeight += 4;
        return true;
    }

    /**
     * Enables each entity option from index start onward when the budget covers its template cost
     * and its type is still buildable.
     */
    private static void updateOptionEnabled(int start) {
        for (int k = start; k < menuOptions.length; k++) {
            System.out
                    .println(new StringBuffer().append("pos: ")
                    .append(k).append(" - length: ")
                    .append(optionEnabled.length)
                    .toString());
            optionEnabled[k] = budget >= GameEntities.templates[menuOptions[k]
                    - 101][GameEntities.TEMPLATE_COST]
                    && towerBuildable[menuOptions[k] - 101];
        }
    }

    /**
     * True when every cell of the 1x1 or 2x2 footprint, extending right and down, lies on the map
     * and has a whole packed value of 10 to 26; that range also rules out any placed type or door
     * state.
     */
    public static final boolean canBuildAt(int x, int y, boolean large) {
        int size = 1;
        if (large) {
            size = 2;
        }
        for (int cellX = x; cellX < x + size; cellX++) {
            for (int cellY = y; cellY < y + size; cellY++) {
                if (cellX >= mapWidth || cellY >= mapHeight) {
                    return false;
                }
                int level = (tiles[cellY * mapWidth + cellX] & 0xffff) >> 8;
                if (tiles[cellY * mapWidth + cellX] > 26
                        || tiles[cellY * mapWidth + cellX] <= 9
                        || level != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Builds the 100-entry gradient tables from palette levelIndex, or palette 0 in modes 1 and 2,
     * whose levelIndex exceeds the 16 palettes. inversePercent(50, step) equals 2 * step, so entry
     * 25 sits 50% of the way from A to B and entry 75 50% of the way back from B to A.
     */
    public static final void updateGradient() {
        int palette = levelIndex;
        if (mode == 1 || mode == 2) {
            palette = 0;
        }
        for (int step = 0; step < topColors.length >> 1; step++) {
            topColors[step]
                    = blendColor(topColorA[palette],
                            topColorB[palette], inversePercent(
                            topColors.length >> 1, step));
            bottomColors[step]
                    = blendColor(bottomColorA[palette],
                            bottomColorB[palette], inversePercent(
                            bottomColors.length >> 1, step));
        }
        for (int step = topColors.length >> 1;
                step < topColors.length; step++) {
            topColors[step]
                    = blendColor(topColorB[palette], topColorA[palette],
                            inversePercent(topColors.length >> 1, step
                                    - (topColors.length >> 1)));
            bottomColors[step]
                    = blendColor(bottomColorB[palette], bottomColorA[palette],
                            inversePercent(bottomColors.length >> 1, step
                                    - (topColors.length >> 1)));
        }
    }

    /**
     * Paints 32 rows of levelImage from fillRow on, each a blend between topColors and
     * bottomColors at gradientIndex by the row's percentage of the image height. When fillRow
     * passes the height, it wraps and gradientIndex moves on.
     */
    public static final void fillBackgroundRows() {
        int startRow;
        for (int row = startRow = fillRow; row < startRow + 32; row++) {
            levelGraphics.setColor(
                    blendColor(topColors[gradientIndex],
                            bottomColors[gradientIndex], inversePercent(
                            levelImage.getHeight(), fillRow)));
            levelGraphics.drawLine(
                    0, fillRow, levelImage.getWidth(),
                    fillRow);
            fillRow++;
            if (fillRow > levelImage.getHeight()) {
                fillRow %= levelImage.getHeight();
                gradientIndex++;
                gradientIndex %= topColors.length;
            }
        }
    }

    /**
     * Returns the slot of the first live creep near (x, y), or -1; none is found in state 104. The
     * search starts at the slot spawnGroup writes next and runs once round the ring. A creep
     * counts when its distance is under radius plus its baseSpeed: radius 10, baseSpeed 2 and an
     * offset of (6, 8) pass the box test and 144 > 100.
     */
    public static final int findCreepAt(int x, int y, int radius) {
        if (state == 104) {
            return -1;
        }
        for (int n = 0; n < creeps.length; n++) {
            int slot = (n + nextCreepSlot + creeps.length)
                    % creeps.length;
            if (creeps[slot] != null && !creeps[slot].dead) {
                int abs = Math.abs(creeps[slot].pixelX - x);
                int abs1 = Math.abs(creeps[slot].pixelY - y);
                int reach = radius + creeps[slot].baseSpeed;
                if (abs < reach && abs1 < reach && reach * reach > abs * abs + abs1 * abs1) {
                    return slot;
                }
            }
        }
        return -1;
    }

    /**
     * Builds an entity when GameEntities.spawnEntity accepts it: marks its cell, or all four cells
     * of a larger entity, deducts the template cost and plays sound 1. Larger entities also become
     * unbuildable and start the hint timer. Type 116 updates boosts around it, and the tutorial
     * counts types 105 and 107.
     */
    public final void tryBuild(int type, int x, int y) {
        if (GameEntities.spawnEntity(type, x, y)) {
            markTile(type, x, y);
            if (GameEntities.sizes[type - 101] > GameEntities.SIZE_SMALL) {
                markTile(type, x + 1, y);
                markTile(type, x, y + 1);
                markTile(type, x + 1, y + 1);
                towerBuildable[type - 101] = false;
                lastBuiltType = type;
                lastBuildTick = tick;
            }
            budget -= GameEntities.templates[type
                    - 101][GameEntities.TEMPLATE_COST];
            if (type == 116) {
                GameEntities.updateAllBoosts(x, y, true);
            }
            if (mode == 2) {
                if (type == 105) {
                    tower105Count++;
                } else if (type == 107) {
                    tower107Count++;
                }
            }
            Sound.play(1);
        }
    }

    /**
     * Filled box with an outline; drawRect covers w + 1 by h + 1 pixels, so the outline reaches
     * one pixel past the fill on the right and bottom.
     */
    public static final void drawPanelBox(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(5404794);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(16777215);
        graphics.drawRect(x, y, w, h);
    }

    /**
     * A 31x7 black box with up to five 5x5 white squares at 6 px steps;
     * GameEntities.animationFrames for the type sets how many are filled.
     */
    public static final void drawPips(
            Graphics graphics, int x, int y, int type) {
        int frames = GameEntities.animationFrames[type
                - 101];
        graphics.setColor(0);
        graphics.fillRect(x, y, 31, 7);
        graphics.setColor(16777215);
        for (int i = 0; i < 5; i++) {
            if (i + 1 <= frames) {
                graphics.fillRect(x + i * 6 + 1, y + 1, 5, 5);
            }
        }
    }

    /**
     * Draws the build carousel and the info panels under it. The option strip repeats every
     * totalOptionWidth pixels so scrolling wraps without gaps; with fewer than four options only
     * one copy is drawn. Disabled or unaffordable options are covered with stripSprite, and the
     * selected one blinks a double outline. The panels show the title, then either a pip row, cost
     * or refund and creep icons for entities, or the stock left for zones.
     */
    public final void drawDialogOptions(Graphics graphics) {
        // baseX centres option 0 when optionScrollPos is 0; a growing scroll position moves the
        // strip left.
        int baseX = (Barraki.canvasWidth >> 1) - optionScrollPos;
        int visible = (Barraki.canvasWidth / totalOptionWidth + 1) * 3;
        int firstIdx = -1;
        if (menuOptions.length < 4) {
            visible = 1;
            firstIdx = 0;
        }
        int rowY = (Barraki.canvasHeight >> 1) - (panelHeight >> 1) - 20;
        // Position and target are reduced modulo the strip width together, which keeps their
        // difference.
        if (optionScrollPos > totalOptionWidth) {
            optionScrollPos %= totalOptionWidth;
            optionScrollTarget %= totalOptionWidth;
        } else if (optionScrollPos < -totalOptionWidth) {
            optionScrollPos %= totalOptionWidth;
            optionScrollTarget %= totalOptionWidth;
        }
        graphics.setClip(0, rowY + 1, Barraki.canvasWidth, optionRowHeight - 1);
        stripSprite.drawTiled(
                graphics, 0, rowY + 1, 0, Barraki.canvasWidth / stripSprite.frameWidth + 1, 2);
        graphics.setClip(0, 0, Barraki.canvasWidth, Barraki.canvasHeight);
        graphics.setColor(16777215);
        graphics.drawRect(-1, rowY, Barraki.canvasWidth + 1, optionRowHeight - 1);
        int centerX = Barraki.canvasWidth >> 1;
        for (; firstIdx < visible; firstIdx++) {
            // Copy firstIdx starts visible / 3 strips to the left of centre, and offX then grows
            // by each option's width plus 5.
            int offX = (firstIdx - visible / 3) * totalOptionWidth;
            for (int k = 0; k < menuOptions.length; k++) {
                int opt = menuOptions[k];
                int x = baseX - (optionWidths[0] >> 1) + offX;
                int selX = baseX - (optionWidths[selectedOption] >> 1) + offX;
                if (x > -40 && x <= Barraki.canvasWidth) {
                    int iconY;
                    if (menuOptions[k] >= 0) {
                        if (optionKind != 0 && optionKind != 1) {
                            iconY = rowY + (optionRowHeight >> 1)
                                    - (zoneSprite.frameHeight >> 1);
                            drawZoneIcon(graphics, x, iconY, opt, 0xff);
                        } else {
                            iconY = rowY + (optionRowHeight >> 1)
                                    - (GameEntities.sizes[opt
                                    - 101] >> 1);
                            GameEntities.drawEntity(graphics, -1, x, iconY, opt);
                        }
                    } else {
                        iconY = rowY + (optionRowHeight >> 1)
                                - (backOptionSprite.frameHeight >> 1);
                        if (menuOptions[k] == -1) {
                            backOptionSprite.frameOffset = (tick >> 1)
                                    % backOptionSprite.frameCount;
                            backOptionSprite.setPosition(x, iconY);
                            backOptionSprite.draw(graphics);
                        } else if (menuOptions[k] == -2) {
                            startWaveSprite.frameOffset = (tick >> 1)
                                    % startWaveSprite.frameCount;
                            startWaveSprite.setPosition(x, iconY);
                            startWaveSprite.draw(graphics);
                        } else if (menuOptions[k] == -3) {
                            if (fastForward) {
                                fastSpeedSprite.frameOffset = (tick >> 1)
                                        % fastSpeedSprite.frameCount;
                                fastSpeedSprite.setPosition(x, iconY);
                                fastSpeedSprite.draw(graphics);
                            } else {
                                normalSpeedSprite.frameOffset = (tick >> 1)
                                        % normalSpeedSprite.frameCount;
                                normalSpeedSprite.setPosition(x, iconY);
                                normalSpeedSprite.draw(graphics);
                            }
                        }
                    }
                    if (!optionEnabled[k] || !optionAffordable[k]) {
                        graphics.setClip(x, iconY, optionWidths[k], optionWidths[k]);
                        stripSprite.frameOffset = 0;
                        stripSprite.setPosition(x, iconY);
                        stripSprite.draw(graphics);
                        graphics.setClip(0, 0, Barraki.canvasWidth, Barraki.canvasHeight);
                    }
                    if (k == selectedOption && tick % 10 > 4) {
                        int markX = selX + optionWidths[selectedOption] - 12;
                        if (optionScrollTarget - optionScrollPos == markX - centerX) {
                            graphics.setColor(16777215);
                            graphics
                                    .drawRect(x, iconY, optionWidths[k] - 1,
                                            optionWidths[k] - 1);
                            graphics
                                    .drawRect(x - 1, iconY - 1,
                                            optionWidths[k] - 1 + 2,
                                            optionWidths[k] - 1 + 2);
                        }
                    }
                }
                offX += optionWidths[k] + 5;
            }
        }
        int infoY = rowY + optionRowHeight + 2;
        int infoW = Barraki.canvasWidth - 48 + 4;
        int infoH = fontSmall.frameHeight + 4;
        int[] title = null;
        // Title text: control codes have fixed texts, with the speed control switching between
        // two. Entity ids above 101 use text 37 + (id - 105) in the build menu and text 60 when
        // selling; zones 1 to 6 use text 49 + id - 1.
        if (menuOptions[selectedOption] == -1) {
            title = GameDataLoader.textTables[63];
        } else if (menuOptions[selectedOption] == -2) {
            title = GameDataLoader.textTables[64];
        } else if (menuOptions[selectedOption] == -3) {
            if (fastForward) {
                title = GameDataLoader.textTables[66];
            } else {
                title = GameDataLoader.textTables[65];
            }
        } else if (menuOptions[selectedOption] > 101) {
            if (optionKind == 0) {
                title = GameDataLoader.textTables[36
                        + (menuOptions[selectedOption]
                        - 105) + 1];
            } else {
                title = GameDataLoader.textTables[60];
            }
        } else if (menuOptions[selectedOption] > 0
                && menuOptions[selectedOption] <= 6) {
            title = GameDataLoader.textTables[49 + menuOptions[selectedOption] - 1];
        }
        drawPanelBox(graphics, -1, infoY - 3, Barraki.canvasWidth + 3, fontSmall.frameHeight + 4);
        drawTextCenteredClip(graphics, infoY, title, 0, Barraki.canvasWidth - 12);
        if (menuOptions[selectedOption] >= 0 && (optionKind == 0 || optionKind == 1)) {
            int rowA = infoY + (fontSmall.frameHeight + 3);
            drawPanelBox(graphics, (Barraki.canvasWidth >> 1) - (infoW >> 1),
                    rowA, infoW, infoH);
            drawTextRow(graphics, 24, rowA + 2, GameDataLoader.textTables[67], 0);
            drawPips(graphics, Barraki.canvasWidth - 24 - 30,
                    rowA + (infoH >> 1) - 3, menuOptions[selectedOption]);
            int rowB = rowA + (infoH + 2);
            drawPanelBox(graphics, (Barraki.canvasWidth >> 1) - (infoW >> 1),
                    rowB, infoW, infoH);
            // The default value is half the cost, the refund shown when selling; the build menu
            // replaces it with the precomputed cost text.
            int[] valueText
                    = textToGlyphs(new StringBuffer().append("").append(
                                    GameEntities.templates[menuOptions[selectedOption]
                                    - 101][GameEntities.TEMPLATE_COST] >> 1)
                    .toString());
            if (optionKind == 0) {
                valueText = GameEntities.costTexts[menuOptions[selectedOption]
                        - 101];
                drawTextRow(graphics, 24, rowB + 2,
                        GameDataLoader.textTables[115],
                        0);
            } else if (optionKind == 1) {
                drawTextRow(graphics, 24, rowB + 2,
                        GameDataLoader.textTables[71],
                        0);
            }
            drawTextRow(graphics, Barraki.canvasWidth
                    - 24 - textWidth(valueText, 0) - 2
                    - coinSprite.frameWidth,
                    rowB + 2, valueText, 0);
            coinSprite.setPosition(Barraki.canvasWidth
                    - 24 - coinSprite.frameWidth,
                    rowB + (infoH >> 1) - (coinSprite.frameHeight >> 1));
            coinSprite.draw(graphics);
            int rowC = rowB + (infoH + 2);
            if (optionKind == 0) {
                drawPanelBox(graphics, (Barraki.canvasWidth >> 1) - (infoW >> 1),
                        rowC, infoW, infoH);
                drawTextRow(graphics, 24, rowC + 2,
                        GameDataLoader.textTables[69],
                        0);
                // Creep icons by entity id range: 105 to 109 show two icons, 110 to 115 show one,
                // and other ids show none.
                Sprite icon = null;
                Sprite upgradeIcon = null;
                if (menuOptions[selectedOption] >= 105
                        && menuOptions[selectedOption] <= 107) {
                    icon = creepSprite4;
                    upgradeIcon = creepSprite3;
                } else if (menuOptions[selectedOption] >= 108
                        && menuOptions[selectedOption] <= 109) {
                    icon = creepSprite4;
                    upgradeIcon = creepSprite3;
                } else if (menuOptions[selectedOption] >= 112
                        && menuOptions[selectedOption] <= 113) {
                    icon = creepSprite0;
                } else if (menuOptions[selectedOption] >= 114
                        && menuOptions[selectedOption] <= 115) {
                    icon = creepSprite1;
                } else if (menuOptions[selectedOption] >= 110
                        && menuOptions[selectedOption] <= 111) {
                    icon = creepSprite2;
                }
                if (icon != null) {
                    icon.setPosition(
                            Barraki.canvasWidth - 24 - icon.frameWidth,
                            rowC + (infoH >> 1) - (icon.frameHeight >> 1));
                    icon.frameOffset = 0;
                    icon.draw(graphics);
                }
                if (upgradeIcon != null) {
                    upgradeIcon
                            .setPosition(
                            Barraki.canvasWidth - 24 - upgradeIcon.frameWidth
                            * 2 - 2,
                            rowC + (infoH >> 1) - (upgradeIcon.frameHeight
                            >> 1));
                    upgradeIcon.frameOffset = 0;
                    upgradeIcon.draw(graphics);
                }
            }
            return;
        }
        // The zone menu shows the remaining stock of the selected zone.
        if (optionKind == 2) {
            int rowA = rowY + optionRowHeight + 2;
            int rowB = rowA + (fontSmall.frameHeight + 3);
            if (menuOptions[selectedOption] >= 0) {
                int[] valueText = GameDataLoader.encodeText(
                        new StringBuffer().append("").append(
                                zoneCounts[menuOptions[selectedOption]]).toString(),
                        true);
                drawPanelBox(graphics, (Barraki.canvasWidth >> 1) - (infoW >> 1),
                        rowB, infoW, infoH);
                drawTextRow(graphics, 24, rowB + 2,
                        GameDataLoader.textTables[84],
                        0);
                drawTextRow(graphics, Barraki.canvasWidth
                        - 24 - textWidth(valueText, 0), rowB + 2,
                        valueText, 0);
            }
        }
    }

    /**
     * Eases optionScrollPos toward its target by a quarter of the gap each tick. A quarter of a
     * gap under 4 rounds to 0, so small gaps are halved or snapped instead: closing a gap of 40
     * from 0 takes 13 ticks and ends at 38, 39, 40.
     */
    private static void easeOptionScroll() {
        if (optionScrollTarget != optionScrollPos) {
            optionScrollPos
                    += optionScrollTarget - optionScrollPos >> 2;
            if (Math.abs(optionScrollTarget - optionScrollPos) < 2) {
                optionScrollPos = optionScrollTarget;
            }
            if (Math.abs(optionScrollTarget - optionScrollPos) < 4) {
                optionScrollPos
                        += optionScrollTarget - optionScrollPos >> 1;
            }
        }
    }

    /**
     * Frame loop until loopActive is cleared: input, then logic, then a repaint whose duration is
     * subtracted from frameDelay. A 30 ms repaint sleeps 15 ms; anything leaving 5 ms or less
     * still sleeps 5 ms. Exceptions from painting or sleeping are swallowed so the loop keeps
     * running.
     */
    public final void runLoop() {
        loopActive = true;
        while (loopActive) {
            if (frameNo % 10 == 0) {
                Barraki.gameCanvas.updateSize();
            }
            // Marquee slots restart each frame; see scrollOffsets.
            scrollIndex = 0;
            GameScreen.updateScrollKeys();
            updateInput();
            updateTick();
            try {
                frameStartMillis = System.currentTimeMillis();
                Barraki.gameCanvas.requestRepaint();
                frameEndMillis = System.currentTimeMillis();
                frameElapsed = frameEndMillis - frameStartMillis;
                if (frameDelay - frameElapsed > 5) {
                    Thread.sleep(frameDelay - frameElapsed);
                } else {
                    Thread.sleep(5);
                }
            } catch (Exception ex) {
                ex.getMessage();
            }
        }
    }

    /**
     * Sets the camera centre, clamping each axis to the min and max limits from initLevelView and
     * the dialog adjustments.
     */
    public static final void setCameraTarget(int targetX, int targetY) {
        cameraX = targetX;
        cameraY = targetY;
        if (targetX < minCameraX) {
            cameraX = minCameraX;
        }
        if (targetX > maxCameraX) {
            cameraX = maxCameraX;
        }
        if (targetY < minCameraY) {
            cameraY = minCameraY;
        }
        if (targetY > maxCameraY) {
            cameraY = maxCameraY;
        }
    }

    /**
     * Moves the eased camera a quarter of the way to its target, at most one tile per axis per
     * call, and records the step and its direction for updateScroll.
     */
    private static void updateCamera() {
        int oldX = curX;
        int oldY = curY;
        curX = approach(curX, cameraX, tileWidth);
        curY = approach(curY, cameraY, tileHeight);
        scrollDx = curX - oldX;
        scrollDy = curY - oldY;
        if (curX > oldX) {
            scrollDirX = 1;
        } else if (curX < oldX) {
            scrollDirX = -1;
        } else {
            scrollDirX = 0;
        }
        if (curY > oldY) {
            scrollDirY = 1;
        } else if (curY < oldY) {
            scrollDirY = -1;
        } else {
            scrollDirY = 0;
        }
        viewOffsetX = curX - (viewport.posX >> 1);
        viewOffsetY = curY - (viewport.posY >> 1);
    }

    /**
     * Keeps the wrap-around back buffer in step with the camera. Because map column c lives in
     * buffer column c % viewCols, scrolling only repaints the newly exposed column or row into the
     * slot it wraps onto. A full repaint happens when redrawAll is set or the camera jumped a tile
     * or more. With a 288 px buffer of 18 columns and viewOffsetX 40, bufferOffX is 248,
     * viewRange[0] is 2, and scrolling right draws map column 18 into slot (2 + 16) % 18 = 0.
     */
    public static final void updateScroll() {
        if (Math.abs(scrollDx) >= tileWidth
                || Math.abs(scrollDy) >= tileHeight) {
            redrawAll = true;
        }
        int negX = viewOffsetX * -1;
        int negY = viewOffsetY * -1;
        bufferOffX = negX % bufferWidth;
        bufferOffY = negY % bufferHeight;
        // Adding the buffer size keeps the offset positive when the remainder is negative.
        bufferOffX = bufferWidth + negX % bufferWidth;
        bufferOffY = bufferHeight + negY % bufferHeight;
        viewRange[0] = -1 * negX / tileWidth;
        viewRange[1] = -1 * negX / tileWidth
                + (viewCols - (extraCols - 1));

        viewRange[2] = -1 * negY / tileHeight;
        viewRange[3] = -1 * negY / tileHeight
                + (viewRows - (extraRows - 1));
        if (scrollDirX == -1) {
            tileColIndex = (bufferWidth - bufferOffX) / tileWidth % viewCols;
            newTileCol = viewRange[0];
        } else if (scrollDirX == 1) {
            tileColIndex = ((bufferWidth - bufferOffX) / tileWidth
                    + (viewCols - (extraCols - 1))) % viewCols;
            newTileCol = viewRange[1];
        }
        if (scrollDirY == -1) {
            tileRowIndex = (bufferHeight - bufferOffY) / tileHeight % viewRows;
            newTileRow = viewRange[2];
        } else if (scrollDirY == 1) {
            tileRowIndex = ((bufferHeight - bufferOffY) / tileHeight
                    + (viewRows - (extraRows - 1))) % viewRows;
            newTileRow = viewRange[3];
        }
        // An edge is painted only when the target slot changed since the last frame and the new
        // row or column lies on the map.
        if (tileRowIndex != lastTileRow
                && !redrawAll
                && newTileRow < mapHeight) {
            for (int col = viewRange[0]; col < viewRange[0] + viewCols
                    && col < mapWidth; col++) {
                int index = newTileRow * mapWidth + col;
                int lvl = tiles[index] & 0xff;
                int type = (tiles[index] & 0xffff) >> 8;
                drawTile(col % viewCols << tileShift, tileRowIndex << tileShift,
                        false,
                        backGraphics, lvl, type, col << tileShift, newTileRow << tileShift);
            }
        }
        if (tileColIndex != lastTileCol && !redrawAll
                && newTileCol < mapWidth) {
            for (int row = viewRange[2]; row < viewRange[2] + viewRows
                    && row < mapHeight; row++) {
                int index = row * mapWidth + newTileCol;
                int lvl = tiles[index] & 0xff;
                int type = (tiles[index] & 0xffff) >> 8;
                drawTile(tileColIndex << tileShift, row % viewRows << tileShift, false,
                        backGraphics,
                        lvl, type, newTileCol << tileShift, row << tileShift);
            }
        }
        if (redrawAll) {
            for (int col = viewRange[0]; col < viewRange[0] + viewCols
                    && col < mapWidth; col++) {
                for (int row = viewRange[2]; row < viewRange[2] + viewRows
                        && row < mapHeight; row++) {
                    int index = row * mapWidth + col;
                    int lvl = tiles[index] & 0xff;
                    int type = (tiles[index] & 0xffff) >> 8;
                    drawTile(col % viewCols << tileShift, row % viewRows << tileShift,
                            false, backGraphics,
                            lvl, type, col << tileShift, row << tileShift);
                }
            }
            redrawAll = false;
        }
        lastTileCol = tileColIndex;
        lastTileRow = tileRowIndex;
    }

    /**
     * Draws the back buffer at its offset, again one buffer width to the left, one height up, and
     * both, so the wrapped parts line up to fill the screen. Each registered door is then drawn on
     * top using its cell's bits 16-23.
     */
    public final void drawTileBuffer(Graphics graphics) {
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                graphics.drawImage(backBuffer,
                        bufferOffX + i * -bufferWidth,
                        bufferOffY + j * -bufferHeight, 0);
            }
        }
        for (int i = 0; i < doorTiles.length; i += 2) {
            byte hitX = doorTiles[i];
            byte hitY = doorTiles[i + 1];
            if (hitX != -1 && hitY != -1) {
                int idx = hitY * mapWidth + hitX;
                // A door slot is drawn only while its cell still holds type 6.
                if ((tiles[idx] & 0xffff) >> 8 == 6) {
                    int color = (tiles[idx] & 0xffffff) >> 16;
                    drawZoneIcon(graphics, (hitX << tileShift) - viewOffsetX,
                            (hitY << tileShift) - viewOffsetY,
                            6,
                            color);
                }
            }
        }
    }

    /**
     * Draws one cell into graphics: first the gradient slice for its map row (levelImage shifted
     * up by srcY and clipped to the tile), then the terrain marker frame when the low byte is 0 to
     * 99, then a zone icon. Doors are left out here because drawTileBuffer draws them each frame.
     * relative subtracts the view offset to get screen coordinates.
     */
    private static void drawTile(
            int x, int y, boolean relative, Graphics graphics, int markerIndex,
            int tileType, int srcX, int srcY) {
        if (relative) {
            x -= viewOffsetX;
            y -= viewOffsetY;
        }
        graphics.setClip(x, y, tileWidth, tileHeight);
        graphics.drawImage(levelImage, x, y - srcY, 0);
        if (markerIndex >= 0 && markerIndex < 100) {
            tileSprite.setPosition(x, y);
            tileSprite.frameOffset = markerIndex;
            tileSprite.draw(graphics);
        }
        if (tileType != 0) {
            int tileCol = srcX >> tileShift;
            int tileRow = srcY >> tileShift;
            int tileColor = (tiles[tileRow * mapWidth + tileCol] & 0xffffff) >> 16;
            if (tileType != 6) {
                drawZoneIcon(graphics, x, y, tileType, tileColor);
            }
        }
    }

    /**
     * Creates the back buffer on first use or when forced, sized to the canvas in tiles plus the
     * spare columns and rows. A 240x320 canvas with 16 px tiles gives 18 by 23 tiles, 288 by 368
     * px.
     */
    private static void ensureBuffer(boolean force) {
        if (backBuffer == null || force) {
            viewCols = Barraki.canvasWidth / tileWidth + extraCols;
            viewRows = Barraki.canvasHeight / tileHeight + extraRows;
            bufferWidth = tileWidth * viewCols;
            bufferHeight = tileHeight * viewRows;
            backBuffer = Image.createImage(bufferWidth, bufferHeight);
            backGraphics = backBuffer.getGraphics();
        }
    }

    /**
     * Paint entry. It advances frameNo and, in level states when not paused, the game tick, and
     * draws the world in screen states 9 and 54. GameScreen then paints menus, transitions and the
     * pause overlay on top, and finally any input dialog is drawn.
     */
    public final void paintLevel(Graphics graphics) {
        if (GameScreen.screenState != 12) {
            frameNo++;
        }
        if (state >= 100) {
            if (!paused) {
                tick++;
            }
            if ((GameScreen.screenState == 9
                    || GameScreen.screenState == 54)
                    && GameScreen.screenState != 12) {
                drawWorld(graphics);
            }
        }
        if (state < 100 || GameScreen.transitionActive || pauseRedraw) {
            GameScreen.paint(graphics);
        }
        if (GameScreen.inputDialogActive) {
            GameScreen.drawDialog(graphics);
        }
    }

    /**
     * Pause banner: a stripSprite band panelHeight tall centred on the screen, a white outline,
     * and text 78 centred in the large font after its glyph widths are set.
     */
    private static void drawDialogPanel(Graphics graphics) {
        graphics.setClip(
                0, (Barraki.canvasHeight >> 1) - (panelHeight >> 1) + 1, Barraki.canvasWidth, panelHeight - 1);
        stripSprite.drawTiled(
                graphics, 0, (Barraki.canvasHeight >> 1) - (panelHeight >> 1) + 1, 0, Barraki.canvasWidth / stripSprite.frameWidth + 1, 2);
        graphics.setClip(0, 0, Barraki.canvasWidth, Barraki.canvasHeight);
        graphics.setColor(16777215);
        graphics
                .drawRect(
                -1, (Barraki.canvasHeight >> 1) - (panelHeight >> 1),
                Barraki.canvasWidth + 1, panelHeight - 1);
        GameDataLoader.applyFontOffsets(GameDataLoader.textTables[78], 1);

        drawTextCentered(
                graphics, (Barraki.canvasHeight >> 1) - (fontLarge.frameHeight >> 1),
                GameDataLoader.textTables[78], 1);
    }

    /**
     * Draws one level frame back to front: tiles and doors, background effects (not in state 106),
     * entities, tutorial cell outlines, creeps, projectiles, particles and arcs. Then come the
     * cursor, the placement preview, the HUD, carousel and footer dialog, the pause banner and the
     * soft keys. The tutorial outlines shimmer by indexing GameScreen.shimmerColors with tick <<
     * 5.
     */
    private void drawWorld(Graphics graphics) {
        graphics.setClip(0, 0, Barraki.canvasWidth, Barraki.canvasHeight);
        drawTileBuffer(graphics);
        if (state != 106) {
            BattleEffects.drawEffects(graphics);
        }
        GameEntities.drawAll(graphics);
        if (mode == 2) {
            short s1 = GameScreen.shimmerColors[(tick << 5)
                    % GameScreen.shimmerColors.length];
            graphics.setColor(s1, s1, s1);
            if (tutorialStage == 2) {
                graphics.drawRect(
                        (tutorialCells[0][0] << tileShift) - viewOffsetX,
                        (tutorialCells[0][1] << tileShift) - viewOffsetY,
                        1 << tileShift, 1 << tileShift);
            } else if (tutorialStage == 4) {
                for (int i = 1; i < tutorialCells.length; i++) {
                    graphics.drawRect(
                            (tutorialCells[i][0] << tileShift) - viewOffsetX,
                            (tutorialCells[i][1] << tileShift) - viewOffsetY,
                            1 << tileShift, 1 << tileShift);
                }
            } else if (tutorialStage == 5) {
                graphics.drawRect(
                        (tutorialCell[0] << tileShift) - viewOffsetX,
                        (tutorialCell[1] << tileShift) - viewOffsetY,
                        1 << tileShift, 1 << tileShift);
            } else if (tutorialStage == 6) {
                graphics.drawRect(
                        (tutorialCellB[0] << tileShift) - viewOffsetX,
                        (tutorialCellB[1] << tileShift) - viewOffsetY,
                        2 << tileShift, 2 << tileShift);
            }
        }
        for (int i = 0; i < creeps.length; i++) {
            if (creeps[i] != null) {
                creeps[i].draw(graphics);
            }
        }
        Projectiles.drawAll(graphics);
        BattleEffects.drawParticles(graphics);
        BattleEffects.drawArcs(graphics);
        // The cursor is hidden in state 105. playerSprite shows only when a 2x2 entity fits, while
        // the highlight advances a frame every second tick.
        if (state != 105) {
            playerSprite.setPosition(
                    playerPos[0] * tileWidth - viewOffsetX,
                    playerPos[1] * tileHeight - viewOffsetY);
            if (canPlaceHere) {
                playerSprite.draw(graphics);
            }
            highlightSprite
                    .setPosition(playerSprite.posX, playerSprite.posY);
            highlightSprite.frameOffset = (tick >> 1)
                    % highlightSprite.frameCount;
            highlightSprite.draw(graphics);
            if (tick - lastPlaceTick <= 4) {
                placeCursor.setPosition(
                        highlightSprite.posX, highlightSprite.posY);
                placeCursor.draw(graphics);
            }
        }
        // Placement preview, shown only for an affordable entity option in the build menu.
        if (state == 101 && optionKind == 0
                && menuOptions[selectedOption] >= 101
                && optionAffordable[selectedOption]) {
            GameEntities.drawSelection(graphics, true);
        }
        drawHud(graphics);
        if (state == 101) {
            drawDialogOptions(graphics);
        }
        drawFooter(graphics);
        if (paused) {
            drawDialogPanel(graphics);
            if (!GameScreen.inputDialogActive) {
                GameScreen.drawSoftKey(
                        graphics, GameScreen.iconLeft, GameScreen.alignLeft);
            }
        } else if ((state == 104 || state == 100)
                && !GameScreen.inputDialogActive) {
            GameScreen.drawSoftKey(
                    graphics, GameScreen.iconBack, GameScreen.alignRight);
        }
        if (state == 105 || dialogOpen) {
            GameScreen.drawSoftKey(
                    graphics, GameScreen.iconLeft, GameScreen.alignLeft);
        }
        if (state == 101) {
            GameScreen.drawSoftKey(
                    graphics, GameScreen.iconRight, GameScreen.alignRight);
        }
    }

    /**
     * Top bar: budget and coin right-aligned and the wave counter on the left, both centred in the
     * first bottomBarHeight pixels, the status text centred, and a progress bar along the bar's
     * lower edge.
     */
    private void drawHud(Graphics graphics) {
        GameScreen.drawFooter(
                graphics, -(Barraki.canvasHeight - GameScreen.bottomBarHeight));
        coinSprite.setPosition(Barraki.canvasWidth
                - 2 - coinSprite.frameWidth,
                (GameScreen.bottomBarHeight >> 1)
                - (coinSprite.frameHeight >> 1));
        coinSprite.draw(graphics);
        drawTextRow(
                graphics, Barraki.canvasWidth
                - textWidth(budgetText, 0) - 2 - coinSprite.frameWidth - 2,
                (GameScreen.bottomBarHeight >> 1)
                - (fontSmall.frameHeight >> 1),
                budgetText, 0);
        // The wave counter and status text blink (shown when tick % 10 is above 4) for 40 ticks
        // after a wave starts, then stay on. The counter reads n/total for scripted waves and n/4
        // in the tutorial.
        if (tick - lastWaveTick < 40 && tick % 10 > 4
                || tick - lastWaveTick >= 40) {
            if (mode == 0) {
                drawTextRow(
                        graphics, 2, (GameScreen.bottomBarHeight >> 1)
                        - (fontSmall.frameHeight >> 1),
                        GameDataLoader.encodeText(new StringBuffer()
                        .append("")
                        .append(waveIndex + 1)
                        .append("/")
                        .append(levelData[levelIndex].length)
                        .toString(), true), 0);
            } else if (mode == 2) {
                drawTextRow(
                        graphics, 2, (GameScreen.bottomBarHeight >> 1)
                        - (fontSmall.frameHeight >> 1),
                        GameDataLoader.encodeText(new StringBuffer()
                        .append("").append(waveIndex + 1).append("/")
                        .append(tutorialWaves.length).toString(),
                        true), 0);
            }
            drawTextCentered(graphics, (GameScreen.bottomBarHeight >> 1)
                    - (fontSmall.frameHeight >> 1), statusText, 0);
        }
        // The progress bar blinks the same way for flashDuration ticks after lastBonusTick.
        if (tick - lastBonusTick > flashDuration || tick
                - lastBonusTick <= flashDuration && tick % 10 > 4) {
            drawProgressBarOutlined(graphics, 1, GameScreen.bottomBarHeight, Barraki.canvasWidth - 2, 4,
                    progressValue, progressMax,
                    0, 16759867, 1516345);
        }
    }

    /**
     * Footer dialog sliding in from the bottom by footerSlide pixels; slide is how far the
     * contents still lag behind a fully open panel, 0 once footerSlide reaches dialogPanelHeight.
     * Mode 1 between-wave text dialogs also show the reward zones. Then come the speaker portrait
     * and one text: the laid-out activeText for other dialogs, or text 85 or 86, where 86 appears
     * only in mode 1 with rewards.
     */
    private void drawFooter(Graphics graphics) {
        if (footerSlide > 0) {
            int slide = dialogPanelHeight - footerSlide;
            graphics.setColor(1385005);
            graphics
                    .fillRect(0, Barraki.canvasHeight - footerSlide,
                    Barraki.canvasWidth, footerSlide);
            GameScreen.footerPanel
                    .setPosition(0, Barraki.canvasHeight - footerSlide);
            GameScreen.footerPanel.draw(graphics);
            int[] plus = GameDataLoader.encodeText("+", true);
            if (dialogIsText && mode == 1) {
                if (hasRewardZones) {
                    graphics.setColor(5404794);
                    graphics
                            .fillRect(
                            0,
                            GameScreen.layoutRects[GameScreen.layoutList][1]
                            + slide
                            + fontSmall.frameHeight + 2, Barraki.canvasWidth,
                            zoneSprite.frameHeight + 4);
                }
                // When the "+icon" items are wider than the text area, they move right by 2 px per
                // tick. Each item is drawn twice, the second copy one totalWidth to the left, so
                // the strip wraps without a gap.
                int scrollPx = 0;
                int totalWidth;
                if ((totalWidth = rewardZoneCount
                        * (zoneSprite.frameWidth + 2
                        + textWidth(plus, 0))) > GameScreen.layoutRects[GameScreen.layoutList][2]) {
                    scrollPx += tick << 1;
                }
                graphics
                        .setClip(GameScreen.layoutRects[GameScreen.layoutList][0],
                        GameScreen.layoutRects[GameScreen.layoutList][1],
                        GameScreen.layoutRects[GameScreen.layoutList][2], GameScreen.layoutRects[GameScreen.layoutList][3]);
                for (int i = 0; i < rewardZones.length; i++) {
                    if (rewardZones[i] > 0) {
                        if (totalWidth > GameScreen.layoutRects[GameScreen.layoutList][2]) {
                            scrollPx %= totalWidth;
                        }
                        drawTextRow(
                                graphics, scrollPx
                                + GameScreen.layoutRects[GameScreen.layoutList][0],
                                1 + GameScreen.layoutRects[GameScreen.layoutList][1] + slide
                                + fontSmall.frameHeight + 2 + 1
                                + (zoneSprite.frameHeight >> 1)
                                - (fontSmall.frameHeight >> 1),
                                plus, 0);
                        drawZoneIcon(
                                graphics, scrollPx
                                + textWidth(plus, 0) + GameScreen.layoutRects[GameScreen.layoutList][0],
                                1 + GameScreen.layoutRects[GameScreen.layoutList][1] + slide
                                + fontSmall.frameHeight + 2,
                                rewardZones[i], 0xff);
                        drawTextRow(
                                graphics,
                                scrollPx
                                + GameScreen.layoutRects[GameScreen.layoutList][0]
                                - totalWidth,
                                1 + GameScreen.layoutRects[GameScreen.layoutList][1] + slide
                                + fontSmall.frameHeight + 2 + 1
                                + (zoneSprite.frameHeight >> 1)
                                - (fontSmall.frameHeight >> 1),
                                plus, 0);
                        drawZoneIcon(
                                graphics,
                                scrollPx
                                + textWidth(plus, 0)
                                + GameScreen.layoutRects[GameScreen.layoutList][0]
                                - totalWidth,
                                1 + GameScreen.layoutRects[GameScreen.layoutList][1] + slide
                                + fontSmall.frameHeight + 2,
                                rewardZones[i], 0xff);
                        scrollPx += zoneSprite.frameWidth + 2
                                + textWidth(plus, 0);
                    }
                }
                graphics.setClip(0, 0, Barraki.canvasWidth, Barraki.canvasHeight);
            }
            speakerSprite.frameOffset = dialogFrame;
            speakerSprite
                    .setPosition(panelMargin, (Barraki.canvasHeight - footerSlide) + 2);
            speakerSprite.draw(graphics);
            if (!dialogIsText) {
                drawTextLinesDefault(activeText, graphics,
                        GameScreen.layoutRects[GameScreen.layoutList], 0, 0, 0, slide, true);
                return;
            }
            if (mode != 1) {
                drawTextClipped(
                        graphics, GameScreen.layoutRects[GameScreen.layoutList][0], GameScreen.layoutRects[GameScreen.layoutList][1]
                        + slide,
                        GameDataLoader.textTables[85], 0,
                        GameScreen.layoutRects[GameScreen.layoutList][2]);
                return;
            }
            if (rewardZoneCount > 0) {
                drawTextClipped(
                        graphics, GameScreen.layoutRects[GameScreen.layoutList][0], GameScreen.layoutRects[GameScreen.layoutList][1]
                        + slide,
                        GameDataLoader.textTables[86], 0,
                        GameScreen.layoutRects[GameScreen.layoutList][2]);
                return;
            }
            drawTextClipped(
                    graphics, GameScreen.layoutRects[GameScreen.layoutList][0], GameScreen.layoutRects[GameScreen.layoutList][1]
                    + slide,
                    GameDataLoader.textTables[85], 0,
                    GameScreen.layoutRects[GameScreen.layoutList][2]);
        }
    }

    /**
     * Runs level logic when in a level state, with no transition and not paused; otherwise
     * GameScreen updates the menus.
     */
    private void updateTick() {
        if (state >= 100 && !GameScreen.transitionActive && !paused) {
            updateLevelTick();
            // fast-forward runs two extra ticks per frame
            if (fastForward) {
                tick++;
                updateLevelTick();
                tick++;
                updateLevelTick();
            }
            return;
        }
        GameScreen.update();
    }

    /**
     * One logic tick: eases the footer and camera and scrolls the tile buffer. Unless paused or in
     * state 106, it also refreshes HUD texts, updates effects, runs the wave machine, moves creeps
     * and projectiles, closes timed dialogs, checks tutorial and hint triggers, and sets the
     * progress bar.
     */
    private void updateLevelTick() {
        footerSlide = approach(footerSlide, footerTarget,
                -1);
        // The camera centres on the middle of the cursor cell.
        setCameraTarget((playerPos[0] << tileShift) + (tileWidth >> 1),
                (playerPos[1] << tileShift) + (tileHeight >> 1));
        updateCamera();
        updateScroll();
        if (!paused && state != 106) {
            canPlaceHere = canBuildAt(
                    playerPos[0], playerPos[1], true);
            budgetText = textToGlyphs(new StringBuffer()
                    .append("").append(budget).toString());
            if (creepCount > 0) {
                // The status text is text 77 followed by the digits of the first group's level
                // byte.
                statusText = GameDataLoader.concatText(
                        GameDataLoader.textTables[77],
                        textToGlyphs(new StringBuffer().append("")
                                .append(currentWave[0][2])
                                .toString()), 1, 0);
            }
            BattleEffects.updateAll();
            BattleEffects.updateArcs();
            if (focusCreep != -1 && creeps[focusCreep] != null) {
                for (int i = 0; i < 3; i++) {
                    BattleEffects.spawn(
                            5, creeps[focusCreep].pixelX, creeps[focusCreep].pixelY, focusCreep, false, -1, -1);
                }
            }
            // Every 10 ticks, an effect of kind 8 starts at x 0 on the row of the last cell of
            // paths[0].
            if (tick % 10 == 0) {
                BattleEffects.spawn(8, 0,
                        ((int[]) paths[0]
                        .elementAt(paths[0].size() - 1))[1]
                        * spawnTileSize
                        + (spawnTileSize >> 1), -1, true, -1,
                        -1);
            }
            if (!waveNotStarted) {
                int canSpawn = 1;
                // The tutorial holds spawning until stage 4 has five 105s, stage 6 one 107 and
                // stage 5 one door.
                if (mode == 2
                        && (tower105Count < 5
                        && tutorialStage == 4 || tutorialStage == 6
                        && tower107Count < 1 || tutorialStage == 5 && doorsPlaced < 1)) {
                    canSpawn = 0;
                }
                if (canSpawn != 0) {
                    // Three cases. Spawn the next group once its window has passed. When the wave
                    // is fully spawned and cleared, pay the bonus and open the gap to the next
                    // wave. 10 ticks into that gap, start the next wave in states 100, 101 or 105.
                    if (tick - lastSpawnTick > spawnWindow
                            && waveSpawning) {
                        updateSpawning();
                    } else if (creepCount <= 0
                            && nextWaveTick == Integer.MAX_VALUE
                            && !waveSpawning) {
                        if (mode != 0
                                || waveIndex != levelData[levelIndex].length
                                - 1) {
                            // A quarter of the wave's reward is paid as a bonus: totalReward 400
                            // gives (102400 / 100) * 25 >> 8 = 100.
                            addBudget(
                                    scaleByPercent(totalReward, 25));
                        }
                        totalReward = 0;
                        if (mode == 0) {
                            // The last scripted wave ends the level through state 102; earlier
                            // waves show the between-wave dialog.
                            if (waveIndex == levelData[levelIndex].length - 1) {
                                setState(102);
                            } else {
                                openDialog(-1, 0, false, true, false,
                                        false);
                            }
                        }
                        nextWaveTick = tick;
                        if (mode == 1) {
                            rollRewardZones();
                            openDialog(-1, 0, false, true, false,
                                    false);
                        }
                    } else if (tick - nextWaveTick >= 10
                            && (state == 100 || state == 101
                            || state == 105)) {
                        waveSpawning = true;
                        updateSpawning();
                        nextWaveTick = Integer.MAX_VALUE;
                    }
                }
            }
            if (state == 101) {
                easeOptionScroll();
            }
            // State 103 freezes creeps, projectiles and entities.
            if (state != 103) {
                for (int i = 0; i < creeps.length; i++) {
                    if (creeps[i] != null && !creeps[i].dead) {
                        creeps[i].move();
                    }
                }
            }
            if (state != 103) {
                Projectiles.updateSlots();
                GameEntities.updateEntities();
            }
            if (dialogOpen && !dialogAutoClose
                    && tick - dialogOpenTick > dialogTimeout) {
                closeDialog();
            }
            checkWaveProgress();
            // The bar tracks the first group whose list is not empty, measuring how far the list
            // has shrunk: through its first half, then through its second. A group of 10 with 7
            // left shows 3 of 5, and with 4 left shows 1 of 5. Without creeps, or while the bonus
            // flash runs, the bar is full.
            for (int i = 0; i < groupCount; i++) {
                if (creepCount > 0
                        && tick - lastBonusTick > flashDuration) {
                    if (waveLists[i].size() > 0) {
                        if (waveLists[i].size() > currentWave[i][1] >> 1) {
                            progressValue = currentWave[i][1]
                                    - waveLists[i].size();
                            progressMax = currentWave[i][1]
                                    - (currentWave[i][1] >> 1);
                            break;
                        }
                        progressValue = (currentWave[i][1] >> 1)
                                - waveLists[i].size();
                        progressMax = currentWave[i][1] >> 1;
                        break;
                    }
                } else {
                    progressValue = 100;
                    progressMax = 100;
                }
            }
            // Demo mode charges the seconds elapsed since startMillis each tick.
            if (Barraki.demoMode && mode != 2) {
                Barraki.trySpendTime((int) ((System
                        .currentTimeMillis()
                        - startMillis) / 1000));
            }
        }
    }

    /**
     * Dialog triggers per tick. In the tutorial, the current stage text shows at introTick; stage
     * 1 advances after 15 cursor steps, stage 2 one tick after the first 105 is built, and stages
     * 3 to 6 one tick after stageStartTick. In other modes, the level or mode 1 intro shows at
     * introTick, and a hint for the built type shows 30 ticks after a larger build.
     */
    private static void checkWaveProgress() {
        if (mode == 2) {
            if (tick == introTick) {
                GameScreen.showDialog(GameDataLoader.textTables[131
                        + tutorialStage],
                        true, false,
                        GameScreen.dialogCancelType, false);
                return;
            }
            if (tutorialStage == 1 && stepCounter >= 15) {
                advanceTutorial();
                return;
            }
            if (tutorialStage == 2 && tower105Count == 1) {
                if (stageStartTick < 0) {
                    stageStartTick = tick;
                    return;
                }
                if (tick - stageStartTick == 1) {
                    advanceTutorial();
                    return;
                }
            } else if (tutorialStage == 3) {
                if (tick - stageStartTick == 1) {
                    advanceTutorial();
                    return;
                }
            } else if (tutorialStage == 4) {
                if (tick - stageStartTick == 1) {
                    advanceTutorial();
                    return;
                }
            } else if (tutorialStage == 5) {
                if (tick - stageStartTick == 1) {
                    advanceTutorial();
                    return;
                }
            } else if (tutorialStage == 6 && tick - stageStartTick == 1) {
                advanceTutorial();
                return;
            }
        } else {
            if (tick == introTick) {
                if (mode == 0 && !dialogOpen) {
                    openDialog(171 + levelIndex * 2,
                            2, true, false, true,
                            true);
                } else if (mode == 1 && !dialogOpen) {
                    openDialog(203, 0, true, false, true,
                            true);
                } else {
                    // A blocked intro retries 40 ticks later.
                    introTick += 40;
                }
            }
            if (tick - lastBuildTick == 30) {
                if (mode == 0 && !dialogOpen) {
                    int hint = 0;
                    // The hint number for the built type picks text 165 + hint and speaker frame
                    // hint - 1.
                    if (lastBuiltType == 113) {
                        hint = 4;
                    } else if (lastBuiltType == 115) {
                        hint = 5;
                    } else if (lastBuiltType == 107) {
                        hint = 1;
                    } else if (lastBuiltType == 109) {
                        hint = 2;
                    } else if (lastBuiltType == 111) {
                        hint = 3;
                    }
                    openDialog(166 + hint - 1, hint - 1,
                            false, false, false, false);
                    return;
                }
                // Reached when the hint could not open, so it retries 40 ticks later.
                lastBuildTick += 40;
            }
        }
    }

    /**
     * Level states handle keys here and menus in GameScreen; the key snapshot is cleared each
     * frame afterwards, so a press acts once.
     */
    private void updateInput() {
        if (state >= 100) {
            handleKeys();
        } else {
            GameScreen.handleInput();
        }
        BarrakiCanvas.clearSnapshot();
    }

    /**
     * Dispatches at most one key action per frame, by state. Tutorial dialogs and pause take input
     * first. In states 100 and 104 the cursor moves on a press, or every frame while a direction
     * is held longer than holdRepeatMs, and select opens the carousel. In state 101 left and right
     * step through options and select applies one, and the remaining states answer confirm or back
     * on their prompts.
     */
    private void handleKeys() {
        // A tutorial dialog takes all input; confirm closes it and either begins stage 1 from
        // stage 0 or returns to the menu after stage 7.
        if (mode == 2 && !paused && GameScreen.inputDialogActive) {
            if (BarrakiCanvas.keySnapshot[BarrakiCanvas.K_CONFIRM]) {
                GameScreen.hideDialog();
                if (tutorialStage == 0) {
                    advanceTutorial();
                    return;
                }
                if (tutorialStage == 7) {
                    GameScreen.startTransition(50);
                    setState(50);
                }
            }
            return;
        }
        // While paused, GameScreen's pause menu takes input, except in state 107, whose confirm
        // and back are handled below.
        if (paused && state != 107) {
            GameScreen.handleInput();
            return;
        }
        if ((state == 100 || state == 104)
                && BarrakiCanvas.keySnapshot[BarrakiCanvas.K_BACK]
                && !paused) {
            setPaused(true);
            return;
        }
        if (BarrakiCanvas.keySnapshot[BarrakiCanvas.K_MOVE_LEFT]
                || BarrakiCanvas.keySnapshot[BarrakiCanvas.K_MOVE_RIGHT]
                || BarrakiCanvas.keySnapshot[BarrakiCanvas.K_MOVE_UP]
                || BarrakiCanvas.keySnapshot[BarrakiCanvas.K_MOVE_DOWN]) {
            lastInputMillis = System.currentTimeMillis();
        }
        // held measures the time since the last fresh press of any direction, so repeats start 300
        // ms after it.
        long held = System.currentTimeMillis() - lastInputMillis;
        if (state == 100 || state == 104) {
            if (BarrakiCanvas.keySnapshot[BarrakiCanvas.K_MOVE_LEFT]
                    || BarrakiCanvas.keyHeld[BarrakiCanvas.K_MOVE_LEFT]
                    && held > holdRepeatMs) {
                if (playerPos[0] > 0) {
                    playerPos[0]--;
                    stepCounter += mode == 2 && tutorialStage == 1 ? 1 : 0;
                }
                return;
            }
            if (BarrakiCanvas.keySnapshot[BarrakiCanvas.K_MOVE_RIGHT]
                    || BarrakiCanvas.keyHeld[BarrakiCanvas.K_MOVE_RIGHT]
                    && held > holdRepeatMs) {
                if (playerPos[0] < mapWidth - 1) {
                    playerPos[0]++;
                    stepCounter += mode == 2 && tutorialStage == 1 ? 1 : 0;
                }
                return;
            }
            if (BarrakiCanvas.keySnapshot[BarrakiCanvas.K_MOVE_UP]
                    || BarrakiCanvas.keyHeld[BarrakiCanvas.K_MOVE_UP]
                    && held > holdRepeatMs) {
                if (playerPos[1] > 0) {
                    playerPos[1]--;
                    stepCounter += mode == 2 && tutorialStage == 1 ? 1 : 0;
                }
                return;
            }
            if (BarrakiCanvas.keySnapshot[BarrakiCanvas.K_MOVE_DOWN]
                    || BarrakiCanvas.keyHeld[BarrakiCanvas.K_MOVE_DOWN]
                    && held > holdRepeatMs) {
                if (playerPos[1] < mapHeight - 1) {
                    playerPos[1]++;
                    stepCounter += mode == 2 && tutorialStage == 1 ? 1 : 0;
                }
                return;
            }
            if (BarrakiCanvas.keySnapshot[BarrakiCanvas.K_SPEED]) {
                fastForward = !fastForward;
                return;
            }
            if (BarrakiCanvas.keySnapshot[BarrakiCanvas.K_SELECT]) {
                if (dialogOpen) {
                    closeDialog();
                    return;
                }
                // A refused menu flashes placeCursor for 4 ticks instead.
                if (prepareBuildMenu()) {
                    setState(101);
                    openDialog(-1, 0, false, false, false,
                            true);
                    return;
                }
                lastPlaceTick = tick;
                return;
            }
            return;
        }
        if (state == 101) {
            if (BarrakiCanvas.keySnapshot[BarrakiCanvas.K_MOVE_LEFT]) {
                int prevOption = selectedOption;
                // More than three options wrap around; with fewer, the selection stops at the
                // ends.
                if (menuOptions.length > 3) {
                    selectedOption--;
                    selectedOption = (menuOptions.length + selectedOption)
                            % menuOptions.length;
                } else if (selectedOption > 0) {
                    selectedOption--;
                }
                if (prevOption != selectedOption) {
                    // Scrolls by half of each neighbour's width plus the 5 px gap: moving from a
                    // 32 px option to a 16 px one shifts 5 + 8 + 16 = 29 px.
                    optionScrollTarget
                            -= 5 + (optionWidths[selectedOption]
                            >> 1) + (optionWidths[prevOption] >> 1);
                }
            } else if (BarrakiCanvas.keySnapshot[BarrakiCanvas.K_MOVE_RIGHT]) {
                int prevOption = selectedOption;
                if (menuOptions.length > 3) {
                    selectedOption++;
                    selectedOption %= menuOptions.length;
                } else if (selectedOption < menuOptions.length - 1) {
                    selectedOption++;
                }
                if (prevOption != selectedOption) {
                    optionScrollTarget
                            += 5 + (optionWidths[selectedOption]
                            >> 1) + (optionWidths[prevOption] >> 1);
                }
            } else if (BarrakiCanvas.keySnapshot[BarrakiCanvas.K_SELECT]) {
                // Disabled or unaffordable options ignore select. Items act and then return to the
                // previous state, -2 spawns the first group at once and moves to state 100, -1
                // only returns, and -3 toggles speed.
                if (optionEnabled[selectedOption]
                        && optionAffordable[selectedOption]) {
                    if (menuOptions[selectedOption] > 0) {
                        if (optionKind == 0) {
                            tryBuild(menuOptions[selectedOption],
                                    playerPos[0],
                                    playerPos[1]);
                        } else if (optionKind == 2) {
                            placeZone(playerPos[0], playerPos[1],
                                    menuOptions[selectedOption], true);
                        } else if (optionKind == 1) {
                            sellSelected();
                        }
                        setState(previousState);
                    } else if (menuOptions[selectedOption] == -2) {
                        updateSpawning();
                        waveNotStarted = false;
                        setState(100);
                    } else if (menuOptions[selectedOption] == -1) {
                        setState(previousState);
                    } else if (menuOptions[selectedOption] == -3) {
                        fastForward = !fastForward;
                        setState(previousState);
                    }
                    closeDialog();
                }
            } else if (BarrakiCanvas.keySnapshot[BarrakiCanvas.K_BACK]) {
                if (!paused) {
                    setState(previousState);
                    closeDialog();
                }
            }
            // After moving, the help text for the newly selected option is laid out in the dialog
            // area: entities use 87 + (id - 105) and zones 104 + id - 1. Controls use 100, 99, and
            // 101 or 102 depending on speed.
            if (BarrakiCanvas.keySnapshot[BarrakiCanvas.K_MOVE_LEFT]
                    || BarrakiCanvas.keySnapshot[BarrakiCanvas.K_MOVE_RIGHT]) {
                if (menuOptions[selectedOption] > 0) {
                    if (optionKind == 0 || optionKind == 1) {
                        int textIdx = menuOptions[selectedOption]
                                - 105;
                        layoutText(
                                GameDataLoader.textTables[87 + textIdx],
                                0, GameScreen.layoutList);
                    } else if (optionKind == 2) {
                        layoutText(
                                GameDataLoader.textTables[104
                                + menuOptions[selectedOption] - 1],
                                0, GameScreen.layoutList);
                    }
                } else if (menuOptions[selectedOption] == -1) {
                    layoutText(GameDataLoader.textTables[100], 0,
                            GameScreen.layoutList);
                } else if (menuOptions[selectedOption] == -2) {
                    layoutText(GameDataLoader.textTables[99], 0,
                            GameScreen.layoutList);
                } else if (menuOptions[selectedOption] == -3) {
                    if (fastForward) {
                        layoutText(GameDataLoader.textTables[102], 0,
                                GameScreen.layoutList);
                    } else {
                        layoutText(GameDataLoader.textTables[101], 0,
                                GameScreen.layoutList);
                    }
                }
                restoreTextBuffer();
                return;
            }
            return;
        }
        if (state == 105) {
            if (BarrakiCanvas.keySnapshot[BarrakiCanvas.K_CONFIRM]) {
                closeDialog();
                setState(previousState);
                return;
            }
            return;
        }
        if (state == 102) {
            if (BarrakiCanvas.keySnapshot[BarrakiCanvas.K_CONFIRM]) {
                setState(50);
                GameScreen.startTransition(8);
                return;
            }
            return;
        }
        if (state == 103) {
            if (BarrakiCanvas.keySnapshot[BarrakiCanvas.K_CONFIRM]) {
                // In mode 0, confirm shows text 142 and waits in state 106 for restart or back;
                // other modes go to state 50.
                if (mode == 0) {
                    GameScreen.showDialog(GameDataLoader.textTables[142], true, true,
                            GameScreen.dialogOkType, false);
                    closeDialog();
                    setState(106);
                    return;
                }
                setState(50);
                GameScreen.startTransition(8);
                return;
            }
            return;
        }
        // Confirm restarts the same mode in state 104; back leaves for the menu.
        if (state == 106) {
            if (BarrakiCanvas.keySnapshot[BarrakiCanvas.K_CONFIRM]) {
                startLevel(mode);
                setState(104);
                GameScreen.hideDialog();
                return;
            }
            if (BarrakiCanvas.keySnapshot[BarrakiCanvas.K_BACK]) {
                setState(50);
                GameScreen.startTransition(50);
                GameScreen.hideDialog();
                return;
            }
            return;
        }
        // Confirm unpauses and quits to the menu; back returns to previousState.
        if (state == 107) {
            if (BarrakiCanvas.keySnapshot[BarrakiCanvas.K_CONFIRM]) {
                setPaused(false);
                GameScreen.startTransition(50);
                setState(50);
                GameScreen.hideDialog();
                return;
            }
            if (BarrakiCanvas.keySnapshot[BarrakiCanvas.K_BACK]) {
                setState(previousState);
                GameScreen.hideDialog();
                return;
            }
        }
    }

    /**
     * Moves the tutorial to its next stage, sets what the menu offers for it and shows text 131 +
     * stage. Stages 2 and 4 offer entity 105, stage 5 only a door zone with one in stock, stage 6
     * entity 107, and stages 3 and 7 nothing. Past stage 7 nothing changes.
     */
    private static void advanceTutorial() {
        tutorialStage++;
        if (tutorialStage == 1) {
            GameScreen.showDialog(GameDataLoader.textTables[131
                    + tutorialStage],
                    true, false, GameScreen.dialogCancelType, false);
            return;
        } else if (tutorialStage == 2) {
            allTowers = new int[]{105};
            GameScreen.showDialog(GameDataLoader.textTables[131
                    + tutorialStage],
                    true, false, GameScreen.dialogCancelType, false);
            return;
        } else if (tutorialStage == 3) {
            allTowers = new int[0];
            GameScreen.showDialog(GameDataLoader.textTables[131
                    + tutorialStage],
                    true, false, GameScreen.dialogCancelType, false);
            return;
        } else if (tutorialStage == 4) {
            allTowers = new int[]{105};
            GameScreen.showDialog(GameDataLoader.textTables[131
                    + tutorialStage],
                    true, false, GameScreen.dialogCancelType, false);
            return;
        } else if (tutorialStage == 5) {
            allTowers = new int[0];
            allZones = new int[]{6};
            zoneCounts[6] = 1;
            GameScreen.showDialog(GameDataLoader.textTables[131
                    + tutorialStage],
                    true, false, GameScreen.dialogCancelType, false);
            return;
        } else if (tutorialStage == 6) {
            allTowers = new int[]{107};
            allZones = new int[0];
            GameScreen.showDialog(GameDataLoader.textTables[131
                    + tutorialStage],
                    true, false, GameScreen.dialogCancelType, false);
            return;
        } else if (tutorialStage == 7) {
            allTowers = new int[0];
            GameScreen.showDialog(GameDataLoader.textTables[131
                    + tutorialStage],
                    true, false, GameScreen.dialogCancelType, false);
            return;
        } else {
            return;
        }
    }

    /**
     * Makes the last laid-out text current: activeText becomes textSource, and textBackup's line
     * table is copied into textBuffer.
     */
    private static void restoreTextBuffer() {
        activeText = textSource;
        System.arraycopy(textBackup, 0, textBuffer, 0, textBackup.length);
    }

    /**
     * Undoes openDialog's camera limit and footer target changes once; an already closed dialog is
     * left alone.
     */
    private static void closeDialog() {
        if (dialogOpen) {
            maxCameraY -= dialogPanelHeight;
            footerTarget -= dialogPanelHeight;
            dialogOpen = false;
        }
    }

    /**
     * Opens the footer dialog; unforced dialogs are dropped unless SaveStore's "com" value is 1,
     * and also while another dialog is open. A textId of -1 keeps the current text; otherwise the
     * text is laid out and made current. The first open raises maxCameraY and footerTarget by the
     * panel height and pulls the camera down when there is room, so lower map rows can still
     * scroll into view above the panel. pushState enters state 105.
     */
    private static void openDialog(
            int textId, int iconIndex, boolean pushState, boolean isText,
            boolean force, boolean autoClose) {
        if (SaveStore.getInt("com") != 1 && !force) {
            return;
        }
        if (dialogOpen && !force) {
            return;
        }
        if (state != 101) {
            Sound.play(3);
        }
        if (textId != -1) {
            layoutText(GameDataLoader.textTables[textId], 0,
                    GameScreen.layoutList);
            restoreTextBuffer();
        }
        if (!dialogOpen) {
            maxCameraY += dialogPanelHeight;
            footerTarget += dialogPanelHeight;
            if (viewOffsetY > dialogPanelHeight) {
                setCameraTarget(cameraX, cameraY + dialogPanelHeight);
            }
            dialogOpen = true;
        }
        if (pushState) {
            setState(105);
        }
        dialogFrame = iconIndex;
        // Level texts from 171 on take their speaker frame from dialogEntries: from the row whose
        // first element is (textId - 171) / 2, element 2 of that row for even offsets and of the
        // next row for odd ones. Text 173 matches element 1 and uses that row's frame.
        if (textId != -1) {
            for (int i = 0; i < dialogEntries.length; i++) {
                int entryId = textId - 171;
                if (dialogEntries[i][0] == entryId
                        / 2 && entryId >= 0) {
                    if (entryId % 2 == 0) {
                        dialogFrame
                                = dialogEntries[i][2];
                        break;
                    }
                    dialogFrame
                            = dialogEntries[i + 1][2];
                    break;
                }
            }
        }
        dialogAutoClose = autoClose;
        dialogOpenTick = tick;
        dialogIsText = isText;
    }

    /**
     * Draws laid-out text inside area {x, y, w, h}, shifted by offX and offY. Styles 3 to 6 first
     * draw a background, and style 5 also a title panel with text 123 + tutorialStage. lines holds
     * line starts ending with -32768, and a line that opens with code 252 skips that glyph. Only
     * lines within 30 px of the area after GameScreen.scrollOffset are drawn, left-aligned or
     * centred; showNav adds scroll arrows near the bottom.
     */
    public static final void drawTextLines(
            int[] text, Graphics graphics, int[] area, int unusedArg,
            int style, int offX, int offY, boolean useDefault, short[] lines,
            boolean clip, boolean showNav, boolean centered) {
        if (clip) {
            graphics.setClip(
                    area[0] + offX, area[1] + offY, area[2], area[3]);
        }
        if (style != 0) {
            switch (style) {
                case 3:
                    graphics
                            .setClip(area[0] + offX - 2, area[1]
                            + offY - 2, area[2] + 4,
                            area[3] + 4);
                    graphics.setColor(1385005);
                    graphics
                            .fillRect(
                            area[0] + offX - 2,
                            area[1] + offY - 2,
                            area[2] + 4,
                            area[3] + 4);
                    break;
                case 4:
                    graphics.setColor(255);
                    graphics
                            .fillRect(area[0] + offX, area[1] + offY,
                            area[2], area[3]);
                    break;
                case 5: {
                    graphics
                            .setClip(area[0] + offX - 2, area[1]
                            + offY - 2, area[2] + 4,
                            area[3] + 4);
                    fillTile.drawTiled(
                            graphics, area[0] - 2,
                            area[1] - 2,
                            0,
                            (area[2] + 4)
                            / fillTile.frameWidth + 1,
                            (area[3] + 4)
                            / fillTile.frameHeight + 1);
                    graphics.setClip(0, 0, Barraki.canvasWidth, Barraki.canvasHeight);
                    int headH = fontSmall.frameHeight + 4;
                    drawPanelBox(graphics,
                            area[0] - 2,
                            area[1] - headH - 2,
                            area[2] + 4, headH);
                    drawTextCenteredClip(
                            graphics, (area[1]
                            - (headH >> 1)
                            - (fontSmall.frameHeight >> 1)) - 1,
                            GameDataLoader.textTables[123
                            + tutorialStage], 0,
                            area[2] - 4);
                    graphics.setColor(16777215);
                    graphics
                            .drawRect(area[0] + offX - 2, area[1] + offY
                            - 2, area[2] + 4,
                            area[3] + 4);
                    break;
                }
                case 6:
                    graphics.setClip(area[0] + offX - 2, area[1]
                            + offY - 2, area[2] + 4,
                            area[3] + 4);
                    fillTile.drawTiled(
                            graphics, area[0] - 2,
                            area[1] - 2,
                            0,
                            (area[2] + 4)
                            / fillTile.frameWidth + 1,
                            (area[3] + 4)
                            / fillTile.frameHeight + 1);
                    graphics.setClip(0, 0, Barraki.canvasWidth, Barraki.canvasHeight);
                    graphics.setColor(16777215);
                    graphics
                            .drawRect(area[0] + offX - 2, area[1] + offY
                            - 2, area[2] + 4,
                            area[3] + 4);
                    break;
            }
        }
        // useDefault ignores the lines argument and uses textBuffer.
        if (useDefault) {
            lines = textBuffer;
        }
        // The text clip is 10 px shorter than the area.
        if (clip) {
            graphics.setClip(
                    area[0] + offX, area[1] + offY, area[2], area[3] - 10);
        }
        int lineHeight = fontSmall.frameHeight
                + 1;
        // Line n spans lines[n] to lines[n + 1]. The loop stops when the entry after next is the
        // sentinel, so the final entry (the text length) only closes the last line.
        for (int line = 0; lines[line + 1] != -32768; line++) {
            if ((text[lines[line]] & 0xff) == 252) {
                int lineY;
                if ((lineY
                        = area[1] + offY
                        + line * lineHeight
                        - GameScreen.scrollOffset + 0) > area[1]
                        - 30 && lineY < area[1]
                        + area[3] + 30) {
                    if (centered) {
                        drawTextRangeCentered(
                                graphics,
                                area[0] + offX,
                                area[1] + offY
                                + line
                                * lineHeight
                                - GameScreen.scrollOffset + 0,
                                text,
                                0, lines[line] + 1,
                                lines[line + 1],
                                area[2]);
                    } else {
                        drawTextRange(
                                graphics,
                                area[0] + offX,
                                area[1] + offY
                                + line
                                * lineHeight
                                - GameScreen.scrollOffset + 0,
                                text,
                                0, lines[line] + 1,
                                lines[line + 1]);
                    }
                }
            } else {
                int lineY;
                if ((lineY
                        = area[1] + offY
                        + line * lineHeight
                        - GameScreen.scrollOffset + 0) > area[1]
                        - 30 && lineY < area[1]
                        + area[3] + 30) {
                    if (centered) {
                        drawTextRangeCentered(
                                graphics,
                                area[0] + offX,
                                area[1] + offY
                                + line
                                * lineHeight
                                - GameScreen.scrollOffset + 0,
                                text,
                                0, lines[line],
                                lines[line + 1],
                                area[2]);
                    } else {
                        drawTextRange(
                                graphics,
                                area[0] + offX,
                                area[1] + offY
                                + line
                                * lineHeight
                                - GameScreen.scrollOffset + 0,
                                text,
                                0, lines[line],
                                lines[line + 1]);
                    }
                }
            }
        }
        graphics.setClip(0, 0, Barraki.canvasWidth, Barraki.canvasHeight);
        if (showNav) {
            GameScreen.drawScrollArrows(
                    graphics,
                    area[0] + offX
                    + (area[2]
                    >> 1) - 2, area[1]
                    + offY + area[3]
                    - 6);
        }
    }

    /**
     * Draws with textBackup as the line table, with clipping, scroll arrows and left alignment.
     */
    public static final void drawTextLinesDefault(
            int[] text, Graphics graphics, int[] area, int unusedArg, int style,
            int offX, int offY, boolean useDefault) {
        drawTextLines(text, graphics, area, unusedArg, style, offX, offY, useDefault,
                textBackup, true, true, false);
    }

    /**
     * Lays out the last text again with its stored layout, which also resets the scroll.
     */
    public static final void redrawTextCache() {
        if (textSource != null) {
            layoutText(textSource, textKeyA, textLayout);
        }
    }

    /**
     * Greedy word wrap of glyph text into lineStarts for the width of layoutRects[layout], storing
     * its arguments for redrawTextCache and resetting GameScreen's scroll. Code 254 separates
     * words, 252 forces a break, and 250 and 251 mark break points inside words. A line that
     * reaches the width breaks at the last word start, or after the last 250 or 251 when the line
     * has no earlier word. Returns the total height of the lines and adds that height plus 10 to
     * scrollMax.
     */
    public static final int layoutTextLines(
            int[] text, int keyA, int layout, short[] lineStarts) {
        textKeyA = keyA;
        textSource = text;
        textLayout = layout;
        GameScreen.scrollOffset = 0;
        GameScreen.scrollArea = GameScreen.layoutRects[layout];
        GameScreen.scrollMax = 0;
        lineIndex = 1;
        for (int i = 0; i < lineStarts.length; i++) {
            lineStarts[i] = -1;
        }
        lineStarts[0] = 0;
        int lineStart = 0;
        int lastBreak = 0;
        int wordCount = 0;
        int lastSpace = -1;
        int lineHeight = fontSmall.frameHeight
                + 1;
        // Each glyph's low byte is its code or font frame, and bits 16-23 are its advance width.
        for (int pos = 0; pos < text.length; pos++) {
            if (pos != 0 && (text[pos] & 0xff) != 252
                    && (text[pos] & 0xff) != 254
                    && (text[pos - 1] & 0xff) == 254) {
                lineStart = pos;
                wordCount++;
            }
            if ((text[pos] & 0xff) == 252) {
                lineStarts[lineIndex] = (short) pos;
                lineIndex++;
                wordCount = 0;
            }
            if ((text[pos] & 0xff) != 251 && (text[pos] & 0xff) != 250) {
                if (lineStarts[lineIndex - 1] + 1 <= pos
                        && textWidthRange(text,
                                lineStarts[lineIndex
                                - 1],
                                Math.min(pos + 1,
                                        text.length - 1)) >= GameScreen.layoutRects[layout][2]) {
                    // Rewinding pos to the word start measures that word again on the new line.
                    if (wordCount > 0) {
                        lineStarts[lineIndex] = (short) lineStart;
                        pos = lineStart;
                        lineIndex++;
                        wordCount = 0;
                    } else {
                        lineStarts[lineIndex]
                                = (short) (lastSpace + 1);
                        System.out
                                .println("If this fails, you should probably add possible linebreaks in the source-text");
                        System.out.println(
                                new StringBuffer().append("TEST: ")
                                .append(
                                text[lastSpace]
                                + 1)
                                .toString());
                        // The break glyph becomes code 250, unless preceded by 251, and its
                        // advance is replaced from the font's frame rectangle, so the break point
                        // is drawn.
                        if (text[lastSpace - 1]
                                != 251) {
                            text[lastSpace] = 250;
                        }
                        int advance = (text[lastSpace] & 0xffffff) >> 16;
                        text[lastSpace] -= advance << 16;
                        if (text[lastSpace]
                                + 1 <= fontSmall.def.frameCount) {
                            text[lastSpace]
                                    += fontSmall.def
                                    .getFrameRect(text[lastSpace]
                                    + 1)[2]
                                    << 16;
                        }
                        pos = lineStarts[lineIndex] + 1;
                        lineIndex++;
                        wordCount = 0;
                    }
                }
            } else {
                lastSpace = pos;
            }
        }
        // For three lines, lineIndex is 4 after the length entry, so the result is 4 * h - h,
        // three lines of height h.
        lineStarts[lineIndex] = (short) text.length;
        lineIndex++;
        lineStarts[lineIndex] = -32768;
        int lineCount = lineIndex * lineHeight
                - lineHeight;
        GameScreen.scrollMax += lineIndex * lineHeight;
        GameScreen.scrollMax -= lineHeight;
        GameScreen.scrollMax += 10;
        return lineCount;
    }

    /**
     * Lays text out into textBackup; restoreTextBuffer then makes it current.
     */
    public static final void layoutText(int[] text, int keyA, int keyB) {
        layoutTextLines(text, keyA, keyB, textBackup);
    }

    /**
     * Draws a glyph array left to right. Low bytes under 250 are font frames, 250 draws frame 82,
     * and codes from 251 up draw nothing. Every glyph except 251 advances the pen by its bits
     * 16-23.
     */
    public static final void drawTextRow(
            Graphics graphics, int x, int y, int[] text, int fontId) {
        Sprite font
                = fontSmall;
        if (fontId == 1) {
            font = fontLarge;
        }
        int penX = x;
        for (int idx = 0; idx < text.length; idx++) {
            if ((text[idx] & 0xff) < 0xfa) {
                font.frameOffset = text[idx] & 0xff;
                font.setPosition(penX, y);
                font.draw(graphics);
            } else if ((text[idx] & 0xff) == 250) {
                font.frameOffset = 82;
                font.setPosition(penX, y);
                font.draw(graphics);
            }
            if ((text[idx] & 0xff) != 251) {
                penX += (text[idx] & 0xffffff) >> 16;
            }
        }
    }

    /**
     * Draws text normally when it fits; otherwise it runs as a marquee in a clip maxWidth wide
     * starting at x. The text is drawn twice, scrollWidth apart (its width plus one font frame),
     * shifting left one pixel per frame through this call's scrollOffsets slot, and the caller's
     * clip is restored afterwards. Text 150 px wide in a font whose frame is 8 px wide cycles its
     * offset from 0 to 157.
     */
    public static final void drawTextClipped(
            Graphics graphics, int x, int y, int[] text, int fontId,
            int maxWidth) {
        int fullWidth;
        if ((fullWidth = textWidth(text, fontId)) > maxWidth) {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            int clipLeft = x;
            int clipTop = 0;
            int clipW = maxWidth;
            int clipH = Barraki.canvasHeight;

            // The clip is moved in to the caller's clip where that starts further right or lower,
            // and cut at the caller's bottom when the text starts inside it.
            if (clipX > x) {
                clipLeft = clipX;
                clipW = x + maxWidth - clipX;
            }
            if (clipY > y) {
                clipTop = clipY;
                clipH = y + Barraki.canvasHeight - clipY;
            }
            if (clipY < y) {
                clipTop = y;
                clipH = (clipY + clipHeight) - y;
            }

            int scrollWidth = fullWidth
                    + (fontId == 0 ? fontSmall : fontLarge).frameWidth
                    * 1;
            graphics.setClip(clipLeft, clipTop, clipW, clipH);
            drawTextRow(graphics, -currentScrollOffset() + x, y,
                    text, fontId);
            drawTextRow(graphics,
                    -currentScrollOffset() + x + scrollWidth, y,
                    text, fontId);
            advanceScroll(scrollWidth);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            return;
        }
        drawTextRow(graphics, x, y, text, fontId);
    }

    /**
     * Marquee offset for the slot of the current call.
     */
    private static int currentScrollOffset() {
        return scrollOffsets[scrollIndex];
    }

    /**
     * Advances this call's offset by one pixel, wrapping at width, and moves on to the slot for
     * the next call in the frame.
     */
    private static void advanceScroll(int width) {
        scrollOffsets[scrollIndex]++;
        scrollOffsets[scrollIndex] %= width;
        scrollIndex++;
    }

    /**
     * Same drawing as drawTextRow, over text[start] up to text[end - 1].
     */
    public static final void drawTextRange(
            Graphics graphics, int x, int y, int[] text, int fontId,
            int start, int end) {
        Sprite font
                = fontSmall;
        if (fontId == 1) {
            font = fontLarge;
        }
        int penX = x;
        for (int idx = start; idx < end; idx++) {
            if ((text[idx] & 0xff) < 0xfa) {
                font.frameOffset = text[idx] & 0xff;
                font.setPosition(penX, y);
                font.draw(graphics);
            } else if ((text[idx] & 0xff) == 250) {
                font.frameOffset = 82;
                font.setPosition(penX, y);
                font.draw(graphics);
            }
            if ((text[idx] & 0xff) != 251) {
                penX += (text[idx] & 0xffffff) >> 16;
            }
        }
    }

    /**
     * Centres the range in width by starting at x + width/2 - rangeWidth/2 + 2, then draws like
     * drawTextRange.
     */
    public static final void drawTextRangeCentered(
            Graphics graphics, int x, int y, int[] text, int fontId,
            int start, int end, int width) {
        int textW
                = textWidthRange(text, start, end);
        Sprite font
                = fontSmall;
        if (fontId == 1) {
            font = fontLarge;
        }
        int penX = x + (width >> 1) - (textW >> 1) + 2;
        for (int idx = start; idx < end; idx++) {
            if ((text[idx] & 0xff) < 0xfa) {
                font.frameOffset = text[idx] & 0xff;
                font.setPosition(penX, y);
                font.draw(graphics);
            } else if ((text[idx] & 0xff) == 250) {
                font.frameOffset = 82;
                font.setPosition(penX, y);
                font.draw(graphics);
            }
            if ((text[idx] & 0xff) != 251) {
                penX += (text[idx] & 0xffffff) >> 16;
            }
        }
    }

    /**
     * Centres text across the canvas width.
     */
    public static final void drawTextCentered(
            Graphics graphics, int y, int[] text, int fontId) {
        drawTextRow(graphics, (Barraki.canvasWidth >> 1)
                - (textWidth(text, fontId) >> 1), y, text, fontId);
    }

    /**
     * Centres the visible width (the text width capped at maxWidth) and runs text that is too wide
     * as a marquee.
     */
    public static final void drawTextCenteredClip(
            Graphics graphics, int y, int[] text, int fontId, int maxWidth) {
        int min = Math.min(textWidth(text, fontId),
                maxWidth);
        drawTextClipped(graphics, (Barraki.canvasWidth >> 1) - (min >> 1), y,
                text, fontId, maxWidth);
    }

    /**
     * Sums bits 16-23 of every glyph, including 251 codes, which textWidthRange leaves out.
     */
    public static final int textWidth(int[] text, int fontId) {
        int total = 0;
        for (int i = 0; i < text.length; i++) {
            total += (text[i] & 0xffffff) >> 16;
        }
        return total;
    }

    public static final int textWidthRange(int[] text, int start, int end) {
        int total = 0;
        for (int idx = start; idx < end; idx++) {
            if ((text[idx] & 0xff) != 251) {
                total += (text[idx] & 0xffffff) >> 16;
            }
        }
        return total;
    }

    /**
     * Maps a vector to one of 32 directions. The vector is normalised to a length of about 256 and
     * compared against the table from the last entry down; the first entry within 32 on both axes
     * gives (32 - idx) % 32, so entry 0 gives 0 and entry 31 gives 1. No match returns 0.
     */
    public static final int directionIndex(int x, int y) {
        int[] vec = normalizeVector(x, y);
        for (int idx = directionX.length - 1; idx >= 0; idx--) {
            if (Math.abs(directionX[idx] - vec[0]) < 32 && Math.abs(
                    directionY[idx] - vec[1]) < 32) {
                return (31 - idx + 1) % 32;
            }
        }
        return 0;
    }

    /**
     * Converts a string of decimal digits to glyphs: each char c becomes 26 + (c - '0'), so "120"
     * gives 27, 28, 26, and applyFontOffsets then fills in widths for font 0.
     */
    public static final int[] textToGlyphs(String s) {
        int[] glyphs = new int[s.length()];
        for (int i = 0; i < glyphs.length; i++) {
            glyphs[i]
                    = 26 + (s.charAt(i) - 48);
        }
        GameDataLoader.applyFontOffsets(glyphs, 0);
        return glyphs;
    }

    /**
     * Fills a bar of width w in proportion to value/max using 16.16 fixed point: value 3, max 5
     * and w 100 give (3 << 16) / ((5 << 16) / 100) = 196608 / 3276 = 60. Values above max fill the
     * bar, and zero or negative values draw only the background. (max << 16) / w must be non-zero.
     */
    public static final void drawProgressBar(
            Graphics graphics, int x, int y, int w, int h, long value,
            long max, int bgColor, int fgColor) {
        if (value > max) {
            value = max;
        }
        int fill;
        if (value != 0) {
            fill = (int) ((value << 16) / ((max << 16) / w));
        } else {
            fill = 2;
        }
        graphics.setColor(bgColor);
        graphics.fillRect(x - 1, y, w + 2, h);
        if (value > 0) {
            graphics.setColor(fgColor);
            graphics.fillRect(x, y + 1, fill, h - 2);
        }
    }

    /**
     * Like drawProgressBar, with an extra frameColor strip inside the background behind the fill.
     */
    public static final void drawProgressBarOutlined(
            Graphics graphics, int x, int y, int w, int h, long value, long max, int bgColor, int fgColor, int frameColor) {
        if (value > max) {
            value = max;
        }
        int fill;
        if (value != 0) {
            fill = (int) ((value << 16) / ((max << 16) / w));
        } else {
            fill = 2;
        }
        graphics.setColor(bgColor);
        graphics.fillRect(x - 1, y, w + 2, h);
        graphics.setColor(frameColor);
        graphics.fillRect(x, y + 1, w, h - 2);
        if (value > 0) {
            graphics.setColor(fgColor);
            graphics.fillRect(x, y + 1, fill, h - 2);
        }
    }

    /**
     * Steps current a quarter of the way to target, by at least 1 while they differ; limit, unless
     * it is -1, caps the step size and keeps its sign. From 0 toward 100 with limit 16, the step
     * of 25 becomes 16; from 98 toward 100, the step of 0 becomes 1.
     */
    public static final int approach(int current, int target, int limit) {
        int diff;
        int step;
        if ((step = (diff = target - current) >> 2)
                == 0
                && current != target) {
            step = diff / Math.abs(diff);
        }
        if (limit != -1 && Math.abs(step) > limit) {
            step = limit * (step / step) * (diff < 0
                    ? -1 : 1);
        }
        return current + step;
    }

    /**
     * value * percent / 100 in 8.8 fixed point: (256 << 8) / 100 = 655, times 99 = 64845, >> 8 =
     * 253.
     */
    public static final int scaleByPercent(int value, int percent) {
        return (value << 8) / 100 * percent >> 8;
    }

    /**
     * value as a percentage of base: (25 << 8) / ((50 << 8) / 100) = 6400 / 128 = 50. base must be
     * at least 1 so the divisor is non-zero.
     */
    public static final int inversePercent(int base, int value) {
        return (value << 8)
                / ((base << 8) / 100);
    }

    /**
     * Rotates (x, y) by a whole-degree angle and adds the base. Sine and cosine come from sinTable
     * scaled by 256 (about 65280 for 1.0), and the products are shifted down 16 bits, so rotating
     * (0, 100) by 0 gives (0, 99). Angles must be non-negative because % keeps the sign.
     */
    public static final int[] rotatePoint(
            int baseX, int baseY, int x, int y, int angle) {
        int[] out = new int[2];
        int sin = sinTable[angle % 360] << 8;
        int cos = sinTable[(angle + 90) % 360] << 8;
        out[0] = ((x * cos - y * sin) >> 16) + baseX;
        out[1] = ((y * cos + x * sin) >> 16) + baseY;
        return out;
    }

    /**
     * Signed distance of (px, py) from the line through the two points: the cross product divided
     * by isqrtLong of the segment's squared length. For the line (0,0)-(10,0) and point (5,3), it
     * is (0*5 - 10*3) / 10 = -3. Equal endpoints use a (16, 16) direction instead of dividing by
     * zero.
     */
    public static final int perpDistance(
            int px, int py, int x1, int y1, int x2, int y2) {
        long dx = y2 - y1;
        long dy = x2 - x1;
        if (dx == 0 && dy == 0) {
            dx = 16;
            dy = 16;
        }
        return (int) ((dx
                * (px - x1)
                - dy
                * (py - y1)) / isqrtLong(dy * dy
                        + dx * dx));
    }

    /**
     * Bitwise integer square root, rounded down, exact for values below 2^32. For 25, the root
     * becomes 16 at bit 16, halves to 8 when bit 4 is rejected, and ends at 5 when bit 1 is
     * accepted.
     */
    public static final long isqrtLong(long value) {
        long root = 0;
        for (long bit
                = (long) 1 << 30; bit != 0;
                bit >>= 2) {
            long trial = root + bit;
            root >>= 1;
            if (trial <= value) {
                value -= trial;
                root += bit;
            }
        }
        return root;
    }

    /**
     * Newton iteration root = (root + value / root) / 2, starting from value / 2, for at most
     * sqrtIterations steps and stopping at a zero root. Java masks long shift distances to six
     * bits, so value << (sqrtShift << 1) shifts by 64 & 63 = 0 and value is used as is.
     */
    public static final long sqrtNewton(long value) {
        long root = value >> 1;
        int i = 0;
        while (i < sqrtIterations && root != 0) {
            root = (root + (value << (sqrtShift << 1)) / root)
                    >> 1;
            i++;
        }
        return root;
    }

    /**
     * Scales (x, y) to a length of about 256 and returns it with the scale: (3, 4) becomes (768,
     * 1024), whose length 1280 >> 8 = 5 gives (153, 204, 5). A zero length scales by 1.
     */
    public static final int[] normalizeVector(long x, long y) {
        int[] out = new int[3];
        long sx = x << 8;
        long sy = y << 8;
        long scale;
        if ((scale = vectorLength(sx, sy) >> 8) == 0) {
            scale = 1;
        }
        out[0] = (int) (sx / scale);
        out[1] = (int) (sy / scale);
        out[2] = (int) scale;
        return out;
    }

    /**
     * Square root of x² + y² through sqrtNewton, truncated to int.
     */
    public static final int vectorLength(long x, long y) {
        return (int) sqrtNewton(x * x + y * y);
    }

    /**
     * Blends c1 toward c2 by t percent per channel in 8.8 fixed point, clamping each channel to
     * 0..255. A red channel going from 0 to 200 at t 50 gives (200 << 8) / 100 * 50 = 25600, and
     * 25600 >> 8 = 100.
     */
    public static final int blendColor(int c1, int c2, int t) {
        int r1 = extractColorChannel(c1, 0);
        int g1 = extractColorChannel(c1, 1);
        int b1 = extractColorChannel(c1, 2);
        int r2 = extractColorChannel(c2, 0);
        int g2 = extractColorChannel(c2, 1);
        int b2 = extractColorChannel(c2, 2);
        int dr = (r2 - r1 << 8) / 100 * t;
        int dg = (g2 - g1 << 8) / 100 * t;
        int db = (b2 - b1 << 8) / 100 * t;
        int rr = (r1 << 8) + dr >> 8;
        int gg = (g1 << 8) + dg >> 8;
        int bb = (b1 << 8) + db >> 8;
        if (rr > 255) {
            rr = 255;
        }
        if (gg > 255) {
            gg = 255;
        }
        if (bb > 255) {
            bb = 255;
        }
        if (rr < 0) {
            rr = 0;
        }
        if (gg < 0) {
            gg = 0;
        }
        if (bb < 0) {
            bb = 0;
        }
        return (rr << 16) + (gg << 8) + bb;
    }

    /**
     * Channel 0 is bits 16-23, channel 1 bits 8-15 and channel 2 bits 0-7; any other channel
     * returns -1.
     */
    public static final int extractColorChannel(int color, int channel) {
        int value = -1;
        switch (channel) {
            case 0:
                value = (color & 0xff0000) >> 16;
                break;
            case 1:
                value = (color & 0xff00) >> 8;
                break;
            case 2:
                value = color & 0xff;
                break;
        }
        return value;
    }

    /**
     * Draws the line five times, shifted one pixel right, down, left and up, for a thicker stroke.
     */
    public static final void drawThickLine(
            Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
        graphics.drawLine(x1 + 1, y1, x2
                + 1, y2);
        graphics.drawLine(x1, y1 + 1, x2, y2 + 1);
        graphics.drawLine(x1 - 1, y1, x2 - 1, y2);
        graphics.drawLine(x1, y1 - 1, x2, y2 - 1);
    }

    /**
     * Adds money and, while the entity carousel is open, re-evaluates optionEnabled from index 2.
     */
    public static final void addBudget(int amount) {
        budget += amount;
        if (state == 101 && optionKind == 0) {
            updateOptionEnabled(state == 104 ? 3 : 2);
        }
    }

    /**
     * Ends a mode 0 level at once through state 102.
     */
    public static final void cheatWinLevel() {
        if (mode == 0) {
            setState(102);
        }
    }

    /**
     * Adds 5000 to the budget; the HUD text catches up on the next tick.
     */
    public static final void cheatAddMoney() {
        budget += 5000;
    }
}
