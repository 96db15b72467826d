/*
 * Runs the front end of a tower, creep and zone game: menus, info screens, the level intro, tower
 * selection, level results, unlock and ending panels, name entry, the startup intro and a signed
 * high-score URL. All of it is static state shared with Game, GameDataLoader and BarrakiCanvas,
 * and screenState chooses what paint draws and what handleInput reacts to. A screen change goes
 * through startTransition, which arms a 20-frame wipe. update then drives updateTransition each
 * frame, and at frame 10, while the screen is covered, it prepares what transitionMode needs,
 * tears down the old screen and swaps screenState. Layout methods write rectangles, grids, slot
 * heights and scrollMax into shared arrays that the draw methods read, and boxes queued by addBox
 * grow toward their target size in updateBoxes. Before the main loop, loadResources and runIntro
 * handle the language choice, the splash images and the sound question.
 */
import com.nokia.mid.ui.DirectUtils;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
{
   /**
    * When true, init adds option id 2, the language row, so the options screen gets four rows
    * instead of three.
    */
   public static boolean languageOption = true;
   /**
    * Chooses textTables[5] over textTables[4] as the about text, both when updateTransition lays
    * it out and when drawAbout draws it.
    */
   public static boolean useAltImage = false;
   /**
    * Frame number at which the splash sequence began. Splash timing counts from it, and runIntro
    * reloads the text tables on exactly that frame.
    */
   public static int startFrame = 0;
   /**
    * Frames each splash image stays up. drawSplash shades its border by the frame's place in one
    * period, and runIntro moves to the next image at each multiple of it.
    */
   public static int animPeriod = 40;
   /**
    * Id of the current screen, which paint, handleInput and updateTransition all switch on. It
    * starts at 79, which paint draws as the loading ring, and ids of 75 and above skip the
    * background, header and footer.
    */
   public static int screenState = 79;
   /**
    * Integer ids of the items in the header carousel. setMenu turns them into glyph arrays and
    * widths, and handleInput reads them back through getMenuIds.
    */
   public static Vector menuItems = new Vector();
   /**
    * Width of each carousel item, capped at menuBarWidth and rounded down to an even number so
    * that halving it is exact.
    */
   public static int[] menuWidths;
   /**
    * Sum of every item width plus a 30 pixel gap per item, which is the length of one full cycle
    * of the carousel.
    */
   public static int menuTotalWidth = 0;
   public static int menuSelected = 0;
   /**
    * Glyph arrays of the carousel items, parallel to menuWidths.
    */
   public static int[][] menuTexts;
   public static Sprite mainPanel;
   public static Sprite menuPortrait;
   public static Sprite headerPanel;
   public static Sprite footerPanel;
   public static Sprite softKeyPanel;
   public static Sprite arrowPanel;
   public static Sprite portraitPanel;
   public static Sprite cursorPanel;
   /**
    * One grey level per sinTable entry, set in init as (s + 255) >> 1. The highlight line under a
    * selected row cycles through these levels.
    */
   public static short[] shimmerColors = new short[Game.sinTable.length];
   /**
    * When set, the closing half of the wipe prints textTables[35] once the arc is complete. It is
    * cleared whenever a transition ends.
    */
   public static boolean portraitShown = false;
   /**
    * Ten {x, y, width, height} rectangles. layoutScreens fills the ones at layoutIndex (the
    * content area), layoutSoft and layoutDialog (the two dialog sizes) and layoutPanel (the unlock
    * text panel).
    */
   public static int[][] layoutRects = new int[10][4];
   public static int layoutIndex = 0;
   public static int layoutSoft = 1;
   public static int layoutList = 3;
   public static int layoutPanel = 4;
   public static int layoutDialog = 5;
   /**
    * Widest a carousel item may be. layoutScreens recomputes it as the canvas width less 20 and
    * less two arrow widths.
    */
   public static int menuBarWidth = 140;
   /**
    * Row centre lines for menus of one to four rows, filled by layoutScreens as percentages of the
    * content height: 50 for one row, 33 and 66 for two, 25, 50 and 75 for rowYTriple, and 20, 40,
    * 60 and 80 for four. Menus keep references to these arrays, so a later layoutScreens call
    * moves their rows too.
    */
   public static int[] rowYSingle = new int[1];
   public static int[] rowYTriple = new int[3];
   public static int[] rowYDouble = new int[2];
   public static int[] rowYQuad = new int[4];
   /**
    * Half the content width less 12. drawOptions clips both the label and the value to this width.
    */
   public static int textPadX = 0;
   /**
    * The rectangle that is currently scrollable. Its height, [3], is what scrollMax is compared
    * against.
    */
   public static int[] scrollArea;
   /**
    * Height of the scrollable content and the current vertical offset into it. updateScrollKeys
    * keeps the offset between 0 and scrollMax minus the area height.
    */
   public static int scrollMax = 0;
   public static int scrollOffset = 0;
   /**
    * Eight-step bob cycle for arrows, indexed by frameNo modulo its length, so an arrow moves out
    * 0 to 2 pixels and back.
    */
   public static byte[] bobOffsets = new byte[]{0, 0, 1, 1, 2, 1, 1, 0};
   /**
    * Wipe state. transitionStart is the frame the wipe began, transitionMode is the screen it
    * leads to, previousState is the screen before the last swap, and lastTransitionEnd is the
    * frame the last wipe finished; box delays and the unlock slide are counted from that last
    * frame.
    */
   public static boolean transitionActive = false;
   public static int transitionStart;
   public static int lastTransitionEnd;
   public static int transitionMode;
   public static int previousState;
   /**
    * Up to 30 animated boxes of nine ints each: [0],[1] anchor x and y, [2],[3] current width and
    * height, [4],[5] target width and height, [6] start delay in frames after lastTransitionEnd or
    * -1 when unused, and [7],[8] the previous width and height steps.
    */
   public static int[][] boxes = new int[30][9];
   /**
    * Next free slot for addBox. Only clearBoxes resets it, so at most 30 boxes may be added
    * between two clearBoxes calls.
    */
   public static int boxCount = 0;
   /**
    * When true, drawBoxes shifts boxes up by scrollOffset so they scroll with the content.
    */
   public static boolean clipScroll = false;
   /**
    * Option ids in display order, the highlighted row, and the row centre array matching their
    * count, all set in init.
    */
   public static int[] optionIds;
   public static int optionIndex = 0;
   public static int[] optionRows;
   /**
    * The same three values for the difficulty screen. difficulty is both the highlighted row and
    * the value saved under "dif".
    */
   public static int[] difficultyIds;
   public static int difficulty = 0;
   public static int[] difficultyRows;
   /**
    * Continue menu state. selectedRow toggles between 0 and 1, and confirm compares it with
    * secondaryRow (0, load the save) and rowMax (1, open the confirmation dialog).
    */
   public static int selectedRow = 0;
   public static int secondaryRow = 0;
   public static int rowMax = 1;
   /**
    * Code, name and label glyphs for each language. languageIndex picks the active one, and its
    * code names the text file lan__<code>.txt_conv.
    */
   public static String[] languageCodes;
   public static String[] languageNames;
   public static int[][] languageLabels;
   /**
    * Indexes into languageCodes of the languages whose text file loadResources found.
    */
   public static int[] availableLanguages = new int[0];
   public static short languageIndex = 0;
   /**
    * Optional URLs and demo text. A null portalUrl drops menu id 7, a null highscoreUrl skips
    * online submission, and a null buyUrl hides the demo screen's left soft key and disables its
    * confirm.
    */
   public static String portalUrl = null;
   public static String highscoreUrl = null;
   public static int[] demoText = null;
   public static String buyUrl;
   /**
    * One flag per unlock screen, indexed by unlockType - 1, so each of the six unlock screens is
    * shown at most once while its flag stays set.
    */
   public static final boolean[] unlockedFlags = new boolean[6];
   /**
    * Which unlock panel is shown: 1 to 6 come from startTransition and 7 is the ending. It selects
    * textTables[151 + type - 1] and the sprite set WHITE_FONT_INDEX + type - 1.
    */
   public static int unlockType = 0;
   /**
    * unlockBanner shows the sliding banner before the panel text. unlockPending stops
    * startTransition from granting a new unlock while one is on screen. unlockText is the banner's
    * second line.
    */
   public static boolean unlockBanner = false;
   public static boolean unlockPending = false;
   public static int[] unlockText = null;
   /**
    * Dialog state. While inputDialogActive is set, the carousel ignores left and right, and
    * confirm and back act on the dialog. dialogButtonType picks the rectangle: dialogOkType uses
    * layoutSoft and dialogCancelType uses layoutDialog.
    */
   public static boolean inputDialogActive;
   public static boolean dialogHasLeft = false;
   public static boolean dialogHasRight = false;
   public static int[] dialogText = null;
   public static byte dialogOkType = 0;
   public static byte dialogCancelType = 1;
   public static byte dialogButtonType = dialogOkType;
   /**
    * Header, footer and bottom bar heights. The defaults hold until initGraphics sets them from
    * the font and soft key sizes.
    */
   public static int headerHeight = 0;
   public static int footerHeight = 14;
   public static int bottomBarHeight = 14;
   /**
    * Time of the latest fresh left or right press, so that a held key only repeats after
    * Game.holdRepeatMs.
    */
   private static long lastKeyTime;
   /**
    * ARGB pixels of the menu portrait frame, plus a mask of the same length. drawLightning reads
    * the low byte of each mask entry.
    */
   public static int[] portraitPixels;
   public static int[] portraitMask;
   public static int portraitWidth;
   public static int portraitHeight;
   /**
    * Counts of small towers, large towers and zones the grids have room for. Each grid holds {x,
    * y, id} triples for every entry in towerOrder or zoneOrder. The slot arrays hold the same
    * triples for only the ids on show, and zoneSlots adds a fourth value taken from
    * Game.zoneCounts.
    */
   public static int smallTowerCount = 6;
   public static int largeTowerCount = 6;
   public static int zoneCount = 6;
   public static int[] smallTowerGrid = new int[smallTowerCount * 3];
   public static int[] largeTowerGrid = new int[largeTowerCount * 3];
   public static int[] zoneGrid = new int[zoneCount * 3];
   public static int[] smallTowerSlots = new int[smallTowerCount * 3];
   public static int[] largeTowerSlots = new int[largeTowerCount * 3];
   public static int[] zoneSlots = new int[zoneCount * 4];
   /**
    * Fixed display order of tower and zone ids, set in init. Towers are filed into the small or
    * large grid by GameEntities.sizes[id - 101].
    */
   public static int[] towerOrder = new int[smallTowerCount + largeTowerCount];
   public static int[] zoneOrder = new int[zoneCount];
   /**
    * Ids on show this time: the level's own lists in mode 0, and Game's full lists otherwise.
    */
   public static int[] shownTowers = new int[smallTowerCount + largeTowerCount];
   public static int[] shownZones = new int[zoneCount];
   public static int maxScroll;
   /**
    * Corners of a 100 by 100 square around the origin, stored as x,y pairs. rotateCorners writes
    * their rotated copies into cornerPoints.
    */
   public static int[] cornerOffsets = new int[]{-50, -50, 50, -50, 50, 50, -50, 50};
   public static int[] cornerPoints = new int[cornerOffsets.length];
   /**
    * Corners of the whole canvas, used as the polygon for the alpha fade in drawTransition.
    */
   public static int[] polyX;
   public static int[] polyY;
   /**
    * Line-break data (up to 70 shorts) and total height for each of up to five level intro slots.
    * slotCount is how many slots are in use and selectedSlot is the one shown.
    */
   public static short[][] slotLines = new short[5][70];
   public static int[] slotHeights = new int[5];
   public static int slotCount = 0;
   public static int selectedSlot = 0;
   /**
    * Top of the kill percentage label and bar on the level result screen, and the top of that
    * screen's heading line.
    */
   public static int sliderY = 0;
   public static int listTopY = 0;
   /**
    * {x, y, width, height} of the level result table.
    */
   public static int[] statBox = new int[4];
   /**
    * Up to eight name glyphs, with -1 marking empty places, and the count of filled places.
    */
   public static int[] nameChars = new int[8];
   public static int nameLength = 0;
   /**
    * Horizontal carousel scroll. handleInput moves scrollTarget in whole item steps, and
    * updateMenuScroll eases scrollCurrent toward it.
    */
   public static int scrollTarget = 0;
   public static int scrollCurrent = 0;
   /**
    * Current splash frame size, which runIntro grows by 2 pixels a frame.
    */
   private static int[] splashSize = new int[2];
   /**
    * Random tip number from 0 to 5, displayed as tip + 1.
    */
   public static int tipIndex = 0;
   /**
    * runIntro loops while this is true, and handleIntroInput clears it after the sound question is
    * answered.
    */
   public static boolean running = true;
   public static Image[] splashImages;
   public static int splashIndex;
   /**
    * Alignment values for drawSoftKey, and soft key icon numbers, which are frame indexes into
    * softKeyPanel.
    */
   public static int alignLeft = 0;
   public static int alignCenter = 1;
   public static int alignRight = 2;
   public static short iconLeft = 0;
   public static short iconRight = 1;
   public static short iconCenter = 2;
   public static short iconBack = 3;
   /**
    * Banner size. bannerImage is four times this size in each dimension.
    */
   public static int bannerW = 44;
   public static int bannerH = 15;
   public static Image bannerImage = Image.createImage(bannerW << 2, bannerH << 2);

   static {
      bannerImage.getGraphics();
   }

   /**
    * Four rows of 176 entries each; initBitmapIndex stores the column number in every entry.
    */
   public static int bitmapWidth = 176;
   public static int bitmapRows = 4;
   public static int[] bitmapIndex = new int[bitmapWidth * bitmapRows];
   /**
    * Frame of the last menu input, starting far in the past. The title screen times out 127 frames
    * after it, and drawLightning measures its sweep from it.
    */
   public static int lastInputFrame = -100000;
   /**
    * Average position, relative to the portrait, of the pixels drawLightning lit this frame and
    * the frame before.
    */
   public static int lightCenterX = 0;
   public static int lightCenterY = 0;
   public static int prevCenterX = 0;
   public static int prevCenterY = 0;
   /**
    * Parts of the 32-digit hex id sent with a high score: the first launch value (16 digits), then
    * the first pressed key and a random value (8 digits each).
    */
   public static long guidFirstLaunch = 0L;
   public static int guidRandomValue = 0;
   public static int guidFirstPressedKey = 0;
   /**
    * State of the small generator behind computeChecksum. seedRandom sets it and nextRandom steps
    * it.
    */
   private static int randSeed = 0;
   private static int randAdd = 0;
   private static int randMul = 0;

    /**
     * Loads the menu sprite set, then replaces the background panel's first frame with a mutable
     * copy drawn from it. The copy is needed because drawLightning later draws into that frame
     * through getGraphics, which MIDP allows only on mutable images. The footer, header and
     * portrait sprites come from the same set.
     */
    public static final void loadMenuGraphics() {
       GameDataLoader.loadSprites(GameDataLoader.MENU_INDEX);
       mainPanel = GameDataLoader.getSprite(GameDataLoader.MENU_BACKGROUND);
       Image image = Image.createImage(mainPanel.frameWidth, mainPanel.frameHeight);
       mainPanel.draw(image.getGraphics());
       // Clearing the loaded frame and collecting before storing the copy lets the loaded image be
       // reclaimed before the copy takes its place.
       mainPanel.def.frames[0] = null;
       System.gc();
       mainPanel.def.frames[0] = image;
       footerPanel = GameDataLoader.getSprite(GameDataLoader.MENU_FOOTER);
       headerPanel = GameDataLoader.getSprite(GameDataLoader.MENU_HEADER);
       menuPortrait = GameDataLoader.getSprite(GameDataLoader.MENU_PORTRAIT);
    }

    /**
     * Sets up the menu graphics and the sizes derived from them. The header, footer and bottom bar
     * heights come from the fonts and the soft key sprite, so loadFonts must have run first. It
     * copies the portrait's pixels into portraitPixels and allocates portraitMask. When asked, it
     * also draws one lightning frame straight onto the baked background.
     */
    public static final void initGraphics(boolean drawLightning) {
       loadMenuGraphics();
       headerHeight = Game.fontLarge.frameHeight + 14;
       footerHeight = softKeyPanel.frameHeight + 4;
       bottomBarHeight = Game.fontSmall.frameHeight + 4;
       portraitWidth = menuPortrait.def.frames[0].getWidth();
       portraitHeight = menuPortrait.def.frames[0].getHeight();
       portraitPixels = new int[portraitWidth * portraitHeight];
       portraitMask = new int[portraitPixels.length];
       menuPortrait.def.frames[0].getRGB(portraitPixels, 0, portraitWidth, 0, 0, portraitWidth, portraitHeight);
       GameDataLoader.loadMaskTable();
       if(drawLightning) {
          drawLightning(mainPanel.def.frames[0].getGraphics(), 0, 12, false);
       }

    }

    /**
     * Clears every background frame and the sprite itself. Until loadMenuGraphics runs again,
     * drawBackground, drawTitleScreen and the title-screen step in update must not be reached,
     * because they use mainPanel.
     */
    public static final void releaseMainPanel() {
       for(int frame = 0; frame < mainPanel.frameCount; ++frame) {
          mainPanel.def.frames[frame] = null;
       }

       mainPanel = null;
       System.gc();
    }

    /**
     * Rotates the four square corners about the origin by 4 degrees per frame. At frame 100, for
     * example, the angle is 400 % 360 = 40.
     */
    public static final void rotateCorners() {
       for(int i = 0; i < cornerOffsets.length; i += 2) {
          int[] point = Game.rotatePoint(0, 0, cornerOffsets[i], cornerOffsets[i + 1], Game.frameNo * 4 % 360);
          cornerPoints[i] = point[0];
          cornerPoints[i + 1] = point[1];
       }

    }

    /**
     * Builds one intro slot for each creep, tower and zone that is new in the current level,
     * reading each list up to its end or its first -1. A slot's height is a small-font heading
     * plus 6, then the wrapped description, then the picture plus 6; the descriptions' line breaks
     * go into slotLines. drawLevelIntro walks the same three lists in the same order, so the slot
     * numbers match. At most five slots fit the arrays, and the scroll range starts as the first
     * slot's height.
     */
    public static final void layoutLevelIntro(boolean withBoxes) {
       selectedSlot = 0;
       slotCount = 0;

       for(int i = 0; i < Game.newCreepsPerLevel[Game.levelIndex].length && Game.newCreepsPerLevel[Game.levelIndex][i] != -1; ++i) {
          slotHeights[slotCount] = Game.fontSmall.frameHeight + 6;
          slotHeights[slotCount] += Game.layoutTextLines(GameDataLoader.textTables[110 + Game.newCreepsPerLevel[Game.levelIndex][i]], 0, layoutIndex, slotLines[slotCount]);
          slotHeights[slotCount] += Game.creepSprites[Game.newCreepsPerLevel[Game.levelIndex][i]].frameHeight + 6;
          ++slotCount;
       }

       for(int i = 0; i < Game.newTowersPerLevel[Game.levelIndex].length && Game.newTowersPerLevel[Game.levelIndex][i] != -1; ++i) {
          slotHeights[slotCount] = Game.fontSmall.frameHeight + 6;
          // Tower ids are offset by 105 in the text tables and by 101 in GameEntities.sizes; zone
          // ids are offset by 1.
          slotHeights[slotCount] += Game.layoutTextLines(GameDataLoader.textTables[87 + Game.newTowersPerLevel[Game.levelIndex][i] - 105], 0, layoutIndex, slotLines[slotCount]);
          slotHeights[slotCount] += GameEntities.sizes[Game.newTowersPerLevel[Game.levelIndex][i] - 101] + 6;
          ++slotCount;
       }

       for(int i = 0; i < Game.newZonesPerLevel[Game.levelIndex].length && Game.newZonesPerLevel[Game.levelIndex][i] != -1; ++i) {
          slotHeights[slotCount] = Game.fontSmall.frameHeight + 6;
          slotHeights[slotCount] += Game.layoutTextLines(GameDataLoader.textTables[104 + Game.newZonesPerLevel[Game.levelIndex][i] - 1], 0, layoutIndex, slotLines[slotCount]);
          slotHeights[slotCount] += Game.zoneSprite.frameHeight + 6;
          ++slotCount;
       }

       scrollMax = slotHeights[0];
       scrollOffset = 0;
    }

    /**
     * Places every tower and zone from towerOrder and zoneOrder in three stacked sections: small
     * towers, then zones, then large towers. Positions go into the grid arrays for all ids first.
     * The slot arrays then copy the positions of just the ids on show, so missing ones leave gaps
     * instead of closing up. Rows wrap before the canvas edge, and each finished row is centred in
     * the content width. scrollMax ends at the bottom of the large-tower section. With withBoxes
     * set, the existing boxes are moved to the new grid positions.
     */
    public static final void layoutTowerSelection(boolean withBoxes) {
       int rowWidth = 0;
       // The first row starts below the section heading, 1.5 small-font heights down.
       int y = Game.fontSmall.frameHeight + (Game.fontSmall.frameHeight >> 1);
       if(Game.mode == 0) {
          shownTowers = Game.towerIds[Game.levelIndex];
       } else {
          shownTowers = Game.allTowers;
       }

       int smallCount = 0;
       int largeCount = 0;

       // Counts how many of the shown ids are small and how many are large, to size the slot
       // arrays.
       for(int i = 0; i < shownTowers.length; ++i) {
          if(GameEntities.sizes[shownTowers[i] - 101] == GameEntities.SIZE_SMALL) {
             ++smallCount;
          } else {
             ++largeCount;
          }
       }

       smallTowerSlots = new int[smallCount * 3];
       largeTowerSlots = new int[largeCount * 3];
       int x = 6;
       int count = 0;
       int rowStart = 0;

       // Only small ids are placed in this pass. smallTowerGrid has room for smallTowerCount of
       // them, so towerOrder must not hold more small ids than that.
       for(int i = 0; i < towerOrder.length; ++i) {
          if(GameEntities.sizes[towerOrder[i] - 101] == GameEntities.SIZE_SMALL) {
             smallTowerGrid[count * 3] = x;
             smallTowerGrid[count * 3 + 1] = y;
             smallTowerGrid[count * 3 + 2] = towerOrder[i];
             // a new row has begun: center the finished one
             if(x == 6 && count != 0) {
                for(int j = rowStart; j < count; ++j) {
                   // The shift is half the unused width. With a 158 pixel area and three 24 pixel
                   // towers, rowWidth is 90, space is 158 - 96 = 62, and each tower moves right by
                   // 31.
                   int space = layoutRects[layoutIndex][2] - (rowWidth + 6);
                   smallTowerGrid[j * 3] += space >> 1;
                }

                rowStart = count;
                rowWidth = 0;
             }

             x += 6 + GameEntities.SIZE_SMALL;
             rowWidth += 6 + GameEntities.SIZE_SMALL;
             // Wraps once the next item would come within 6 pixels of the canvas edge. The test is
             // skipped after the last possible item, so y never advances onto an empty row.
             if(x + 6 + GameEntities.SIZE_SMALL >= Barraki.canvasWidth - 6 && count < smallTowerCount - 1) {
                x = 6;
                y += 6 + GameEntities.SIZE_SMALL;
             }

             ++count;
          }
       }

       // Centres the last row, which no following item triggered.
       for(int j = rowStart; j < count; ++j) {
          int space = layoutRects[layoutIndex][2] - (rowWidth + 6);
          smallTowerGrid[j * 3] += space >> 1;
       }

       x = 6;
       // The next section starts one small row plus one heading line below the last small row.
       y = y + (GameEntities.SIZE_SMALL + 6) + Game.fontSmall.frameHeight + (Game.fontSmall.frameHeight >> 1);
       if(Game.mode == 0) {
          shownZones = Game.zoneIds[Game.levelIndex];
       } else {
          shownZones = Game.allZones;
       }

       // Every zoneOrder entry gets a grid place, indexed directly by its position in the order.
       zoneSlots = new int[shownZones.length * 4];
       count = 0;
       rowStart = 0;
       rowWidth = 0;

       for(int i = 0; i < zoneOrder.length; ++i) {
          zoneGrid[i * 3] = x;
          zoneGrid[i * 3 + 1] = y;
          zoneGrid[i * 3 + 2] = zoneOrder[i];
          if(x == 6 && count != 0) {
             for(int j = rowStart; j < count; ++j) {
                int space = layoutRects[layoutIndex][2] - (rowWidth + 6);
                zoneGrid[j * 3] += space >> 1;
             }

             rowStart = count;
             rowWidth = 0;
          }

          x += 6 + Game.tileHeight;
          rowWidth += 6 + Game.tileHeight;
          if(x + 6 + Game.tileHeight >= Barraki.canvasWidth - 6 && count < zoneCount - 1) {
             x = 6;
             y += 6 + Game.tileHeight;
             // In mode 0 each zone row also reserves a second tile height for the number
             // drawTowerSelection prints under each zone.
             if(Game.mode == 0) {
                y += Game.tileHeight + 6;
             }
          }

          ++count;
       }

       for(int j = rowStart; j < count; ++j) {
          int space = layoutRects[layoutIndex][2] - (rowWidth + 6);
          zoneGrid[j * 3] += space >> 1;
       }

       // The last zone row gets the same extra space in mode 0.
       if(Game.mode == 0) {
          y += Game.tileHeight + 6;
       }

       x = 6;
       y = y + (Game.tileHeight + 6) + Game.fontSmall.frameHeight + (Game.fontSmall.frameHeight >> 1);
       count = 0;
       rowStart = 0;
       rowWidth = 0;

       for(int i = 0; i < towerOrder.length; ++i) {
          if(GameEntities.sizes[towerOrder[i] - 101] == GameEntities.SIZE_LARGE) {
             largeTowerGrid[count * 3] = x;
             largeTowerGrid[count * 3 + 1] = y;
             largeTowerGrid[count * 3 + 2] = towerOrder[i];
             if(x == 6 && count != 0) {
                for(int j = rowStart; j < count; ++j) {
                   int space = layoutRects[layoutIndex][2] - (rowWidth + 6);
                   largeTowerGrid[j * 3] += space >> 1;
                }

                rowWidth = 0;
                rowStart = count;
             }

             // Here x is advanced inside the test and rowWidth is added afterwards, which gives
             // the same row sums as the other two sections.
             if((x += 6 + GameEntities.SIZE_LARGE) + 6 + GameEntities.SIZE_LARGE >= Barraki.canvasWidth - 6 && count < largeTowerCount - 1) {
                x = 6;
                y += 6 + GameEntities.SIZE_LARGE;
             }

             rowWidth += 6 + GameEntities.SIZE_LARGE;
             ++count;
          }
       }

       for(int j = rowStart; j < count; ++j) {
          int space = layoutRects[layoutIndex][2] - (rowWidth + 6);
          largeTowerGrid[j * 3] += space >> 1;
       }

       // Content height for scrolling is the top of the last large row plus one large tower.
       scrollMax = y + GameEntities.SIZE_LARGE;
       scrollOffset = 0;
       int largeIndex = 0;
       int smallIndex = 0;
       int smallItems = 0;
       int largeItems = 0;

       // Walks towerOrder with a separate index into each grid. Each index advances for every id
       // of its size, whether or not that id is shown, and the position of each shown id is copied
       // into the next slot.
       for(int i = 0; i < towerOrder.length; ++i) {
          for(int j = 0; j < shownTowers.length; ++j) {
             if(shownTowers[j] == towerOrder[i]) {
                if(GameEntities.sizes[shownTowers[j] - 101] == GameEntities.SIZE_LARGE) {
                   largeTowerSlots[largeItems * 3] = largeTowerGrid[largeIndex * 3];
                   largeTowerSlots[largeItems * 3 + 1] = largeTowerGrid[largeIndex * 3 + 1];
                   largeTowerSlots[largeItems * 3 + 2] = largeTowerGrid[largeIndex * 3 + 2];
                   ++largeItems;
                } else {
                   smallTowerSlots[smallItems * 3] = smallTowerGrid[smallIndex * 3];
                   smallTowerSlots[smallItems * 3 + 1] = smallTowerGrid[smallIndex * 3 + 1];
                   smallTowerSlots[smallItems * 3 + 2] = smallTowerGrid[smallIndex * 3 + 2];
                   ++smallItems;
                }
             }
          }

          if(GameEntities.sizes[towerOrder[i] - 101] == GameEntities.SIZE_LARGE) {
             ++largeIndex;
          } else {
             ++smallIndex;
          }
       }

       int zoneItems = 0;

       // Grid place i matches zoneOrder[i]. The fourth slot value is Game.zoneCounts for that zone
       // id.
       for(int i = 0; i < zoneOrder.length; ++i) {
          for(int j = 0; j < shownZones.length; ++j) {
             if(shownZones[j] == zoneOrder[i]) {
                zoneSlots[zoneItems * 4] = zoneGrid[i * 3];
                zoneSlots[zoneItems * 4 + 1] = zoneGrid[i * 3 + 1];
                zoneSlots[zoneItems * 4 + 2] = zoneGrid[i * 3 + 2];
                zoneSlots[zoneItems * 4 + 3] = Game.zoneCounts[zoneGrid[i * 3 + 2]];
                ++zoneItems;
             }
          }
       }

       // Re-anchors existing boxes in the order updateTransition added them (small, large, zones),
       // so box numbers stay tied to grid places. Sizes and animation state are left alone.
       if(withBoxes) {
          int[] area = layoutRects[layoutIndex];
          int box = 0;

          for(int i = 0; i < smallTowerGrid.length; i += 3) {
             boxes[box][0] = area[0] + smallTowerGrid[i];
             boxes[box][1] = area[1] + smallTowerGrid[i + 1];
             ++box;
          }

          for(int i = 0; i < largeTowerGrid.length; i += 3) {
             boxes[box][0] = area[0] + largeTowerGrid[i];
             boxes[box][1] = area[1] + largeTowerGrid[i + 1];
             ++box;
          }

          for(int i = 0; i < zoneGrid.length; i += 3) {
             boxes[box][0] = area[0] + zoneGrid[i];
             boxes[box][1] = area[1] + zoneGrid[i + 1];
             ++box;
          }
       }
    }

    /**
     * Sizes the result table and the text under it. The table has a 2 pixel margin plus one row
     * per creep type with a nonzero death count, plus a total row in mode 1. It is 48 plus two
     * creep widths wide, with four more small-font widths in mode 1, and it is centred. In mode 0
     * a label, a bar and a verdict text chosen by the kill percentage follow the table. scrollMax
     * is set to the bottom of what was laid out.
     */
    public static final void layoutLevelResult(boolean withBoxes) {
       int rowHeight = Game.creepSprites[0].frameHeight + 2;
       int boxHeight = 2;

       for(int i = 0; i < Game.deathCounts.length; ++i) {
          if(Game.deathCounts[i] > 0) {
             boxHeight += rowHeight;
          }
       }

       if(Game.mode == 1) {
          boxHeight += rowHeight;
       }

       int y;
       listTopY = y = layoutRects[layoutIndex][1];
       y += Game.fontSmall.frameHeight + 2;
       statBox[2] = 48 + Game.creepSprites[0].frameWidth * 2;
       if(Game.mode == 1) {
          statBox[2] += Game.fontSmall.frameWidth * 4;
       }

       statBox[3] = boxHeight;
       statBox[0] = (Barraki.canvasWidth >> 1) - (statBox[2] >> 1);
       statBox[1] = y;
       if(Game.mode == 0) {
          int sliderTop;
          sliderY = sliderTop = y + (boxHeight + 3);
          // Forcing creepsKilled to 1 avoids a division by zero. It changes Game's own value,
          // which drawLevelResult also divides by.
          if(Game.creepsKilled == 0) {
             Game.creepsKilled = 1;
          }

          int percent = Game.killBonusTotal / Game.creepsKilled;
          // The verdict text steps every 21 percent: 0 to 20 selects table 118, 42 selects 120,
          // and 100 selects 122.
          int textIndex = 118 + percent / 21;
          sliderTop += 6;
          slotHeights[0] = Game.layoutTextLines(GameDataLoader.textTables[textIndex], 0, layoutIndex, slotLines[0]);
          y = sliderTop + slotHeights[0];
       }

       scrollMax = y;
       scrollOffset = 0;
       if(withBoxes) {
          boxes[0][0] = statBox[0];
          boxes[0][1] = statBox[1];
       }

    }

    /**
     * Computes every screen rectangle from the canvas, header and footer sizes, re-lays out the
     * screen in view so its boxes follow, and refreshes the row centre arrays. It needs arrowPanel
     * and the fonts to be loaded.
     */
    public static final void layoutScreens(boolean withBoxes) {
       // The content area sits 9 pixels in from each side and 6 pixels below the header, with 18
       // pixels of margin taken off the height.
       layoutRects[layoutIndex] = new int[]{9, headerHeight + 6, Barraki.canvasWidth - 18, Barraki.canvasHeight - 18 - headerHeight - footerHeight};
       int panelHeight = 7 * Game.fontSmall.frameHeight;
       // The unlock text panel is seven small-font lines tall and sits 6 pixels above the footer.
       layoutRects[layoutPanel] = new int[]{6, Barraki.canvasHeight - footerHeight - 6 - panelHeight, Barraki.canvasWidth - 12, panelHeight};
       menuBarWidth = Barraki.canvasWidth - 20 - arrowPanel.frameWidth * 2;
       // Dialog sizes are rounded down to multiples of 4. With a 10 pixel font, 13 lines give 130,
       // which is stored as 128; a 176 pixel wide canvas gives a width of 152.
       int dialogHeight = 13 * Game.fontSmall.frameHeight >> 2 << 2;
       int dialogWidth = Barraki.canvasWidth - 24 >> 2 << 2;
       layoutRects[layoutSoft] = new int[]{(Barraki.canvasWidth >> 1) - (dialogWidth >> 1), (Barraki.canvasHeight >> 1) - (dialogHeight >> 1), dialogWidth, dialogHeight};
       // The other dialog is half the canvas height, also rounded down to a multiple of 4. Both
       // dialogs are centred on the canvas.
       int halfHeight = (Barraki.canvasHeight >> 1) >> 2 << 2;
       layoutRects[layoutDialog] = new int[]{(Barraki.canvasWidth >> 1) - (dialogWidth >> 1), (Barraki.canvasHeight >> 1) - (halfHeight >> 1), dialogWidth, halfHeight};
       // Re-runs the layout of the screen in view with withBoxes set, so its existing boxes move
       // with the new rectangles.
       if(screenState == 0) {
          layoutTowerSelection(true);
       }

       if(screenState == 15) {
          layoutLevelIntro(true);
       }

       if(screenState == 8) {
          layoutLevelResult(true);
       }

       // The unlock panel's box is 2 pixels larger than the panel on each side; only its anchor
       // and target size change here.
       if(screenState == 11) {
          boxes[0][0] = layoutRects[layoutPanel][0] - 2;
          boxes[0][1] = layoutRects[layoutPanel][1] - 2;
          boxes[0][4] = layoutRects[layoutPanel][2] + 4;
          boxes[0][5] = layoutRects[layoutPanel][3] + 4;
       }

       if(screenState == 5) {
          layoutHighScores();
       }

       for(int i = 0; i < rowYTriple.length; ++i) {
          rowYTriple[i] = layoutRects[layoutIndex][1] + Game.scaleByPercent(layoutRects[layoutIndex][3], (i + 1) * 25);
       }

       for(int i = 0; i < rowYDouble.length; ++i) {
          rowYDouble[i] = layoutRects[layoutIndex][1] + Game.scaleByPercent(layoutRects[layoutIndex][3], (i + 1) * 33);
       }

       for(int i = 0; i < rowYQuad.length; ++i) {
          rowYQuad[i] = layoutRects[layoutIndex][1] + Game.scaleByPercent(layoutRects[layoutIndex][3], (i + 1) * 20);
       }

       rowYSingle[0] = layoutRects[layoutIndex][1] + Game.scaleByPercent(layoutRects[layoutIndex][3], 50);
       textPadX = (layoutRects[layoutIndex][2] >> 1) - 12;
    }

    /**
     * One-time setup after the fonts are loaded: entity tables, the fixed tower and zone order,
     * the canvas polygon, menu graphics, the stored first key, the shimmer greys and the option
     * and difficulty lists. It ends with an empty box list and the first layout. layoutScreens
     * runs last because it needs the arrow sprite and the header and footer heights that
     * initGraphics sets.
     */
    public static final void init() {
       GameEntities.initTables();
       towerOrder[0] = 105;
       towerOrder[1] = 108;
       towerOrder[2] = 106;
       towerOrder[3] = 110;
       towerOrder[4] = 114;
       towerOrder[5] = 112;
       towerOrder[6] = 107;
       towerOrder[7] = 109;
       towerOrder[8] = 111;
       towerOrder[9] = 113;
       towerOrder[10] = 115;
       towerOrder[11] = 116;
       zoneOrder[0] = 1;
       zoneOrder[1] = 6;
       zoneOrder[2] = 5;
       zoneOrder[3] = 2;
       zoneOrder[4] = 3;
       zoneOrder[5] = 4;
       polyX = new int[]{0, Barraki.canvasWidth, Barraki.canvasWidth, 0};
       polyY = new int[]{0, 0, Barraki.canvasHeight, Barraki.canvasHeight};
       initGraphics(false);
       // When "olhsid" holds a single space, the first pressed key is stored under "olhsfk" and
       // saved.
       if(SaveStore.getString("olhsid").equals(" ")) {
          SaveStore.putString("olhsfk", "" + guidFirstPressedKey);
          SaveStore.saveAll();
       }

       initBitmapIndex();

       for(int i = 0; i < shimmerColors.length; ++i) {
          shimmerColors[i] = (short)(Game.sinTable[i] + 255 >> 1);
       }

       // The option ids are 0, 1, an optional 2, and 3. Their count chooses which row centre array
       // the options use.
       Vector options;
       (options = new Vector()).addElement(new Integer(0));
       options.addElement(new Integer(1));
       if(languageOption) {
          options.addElement(new Integer(2));
       }

       options.addElement(new Integer(3));
       optionIds = new int[options.size()];

       for(int i = 0; i < optionIds.length; ++i) {
          optionIds[i] = ((Integer)options.elementAt(i)).intValue();
       }

       switch(optionIds.length) {
       case 1:
          optionRows = rowYSingle;
          break;
       case 2:
          optionRows = rowYDouble;
          break;
       case 3:
          optionRows = rowYTriple;
          break;
       case 4:
          optionRows = rowYQuad;
       }

       // The difficulty screen has ids 0 and 1, so it uses the two-row centres.
       options.removeAllElements();
       options.addElement(new Integer(0));
       options.addElement(new Integer(1));
       difficultyIds = new int[options.size()];

       for(int i = 0; i < difficultyIds.length; ++i) {
          difficultyIds[i] = ((Integer)options.elementAt(i)).intValue();
       }

       switch(difficultyIds.length) {
       case 1:
          difficultyRows = rowYSingle;
          break;
       case 2:
          difficultyRows = rowYDouble;
          break;
       case 3:
          difficultyRows = rowYTriple;
          break;
       case 4:
          difficultyRows = rowYQuad;
       }

       options.removeAllElements();
       clearBoxes();
       layoutScreens(false);
    }

    /**
     * Animates each active box once its delay has passed since the last transition ended. Width
     * and height each move by half the remaining gap plus half the previous step, so a box
     * overshoots and then settles. Growing from 0 toward a target of 24, for example, the width
     * goes to 12 and then to 12 + 6 + 12 = 30. The steps are kept in [7] and [8].
     */
    public static final void updateBoxes() {
       int deltaW = 0;
       int deltaH = 0;

       for(int i = 0; i < boxes.length; ++i) {
          int[] box;
          if((box = boxes[i])[6] != -1 && Game.frameNo - lastTransitionEnd > box[6]) {
             if(box[2] != box[4]) {
                deltaW = box[4] - box[2];
                box[2] += (deltaW >> 1) + (box[7] >> 1);
             }

             if(box[3] != box[5]) {
                deltaH = box[5] - box[3];
                box[3] += (deltaH >> 1) + (box[8] >> 1);
             }

             box[7] = deltaW;
             box[8] = deltaH;
          }
       }

    }

    /**
     * Draws each active box with a positive current size as a filled, outlined rectangle. The left
     * edge is x + (target - current) / 2, so a growing box stays centred on its target area.
     */
    public static final void drawBoxes(Graphics graphics) {
       int offset = 0;
       if(clipScroll) {
          offset = scrollOffset;
       }

       for(int i = 0; i < boxes.length; ++i) {
          int[] box;
          if((box = boxes[i])[6] != -1 && box[2] > 0 && box[3] > 0) {
             graphics.setColor(9800);
             graphics.fillRect(box[0] - (box[2] >> 1) + (box[4] >> 1), box[1] - (box[3] >> 1) + (box[5] >> 1) - offset, box[2], box[3]);
             graphics.setColor(0);
             graphics.drawRect(box[0] - (box[2] >> 1) + (box[4] >> 1), box[1] - (box[3] >> 1) + (box[5] >> 1) - offset, box[2], box[3]);
          }
       }

    }

    /**
     * Queues a box that starts at zero size and grows to width by height once delay frames have
     * passed after the current transition ends.
     */
    public static final void addBox(int x, int y, int width, int height, int delay) {
       boxes[boxCount][6] = delay;
       boxes[boxCount][0] = x;
       boxes[boxCount][1] = y;
       boxes[boxCount][4] = width;
       boxes[boxCount][5] = height;
       boxes[boxCount][2] = 0;
       boxes[boxCount][3] = 0;
       boxes[boxCount][7] = 0;
       boxes[boxCount][8] = 0;
       ++boxCount;
    }

    /**
     * Marks every box unused and restarts numbering. The other fields keep their old values until
     * addBox overwrites them.
     */
    public static final void clearBoxes() {
       boxCount = 0;

       for(int i = 0; i < boxes.length; ++i) {
          boxes[i][6] = -1;
       }

    }

    /**
     * Draws four concentric rings with radii from 60 down to 30, each made of 12 arcs of 20
     * degrees spaced 30 degrees apart. Alternate rings turn in opposite directions by one degree
     * per frame. paint centres them on the canvas's bottom right corner.
     */
    public static final void drawRings(Graphics graphics, int x, int y) {
       graphics.setColor(3653595);

       for(int i = 0; i < 12; ++i) {
          graphics.drawArc(x - 60, y - 60, 120, 120, (i * 30 + Game.frameNo) % 360, 20);
          graphics.drawArc(x - 50, y - 50, 100, 100, 360 - (i * 30 + Game.frameNo) % 360, 20);
          graphics.drawArc(x - 40, y - 40, 80, 80, (i * 30 + Game.frameNo) % 360, 20);
          graphics.drawArc(x - 30, y - 30, 60, 60, 360 - (i * 30 + Game.frameNo) % 360, 20);
       }

    }

    /**
     * Draws one frame. Screens below id 75 get the background, the rings and the footer unless
     * they are 54 or 12, plus a header, and then the screen's own content. The wipe is drawn over
     * everything. The loading ring for id 12 is drawn again after the wipe, so load progress stays
     * visible during a transition.
     */
    public static final void paint(Graphics graphics) {
       graphics.setClip(0, 0, Barraki.canvasWidth, Barraki.canvasHeight);
       if(screenState != 9) {
          if(screenState < 75) {
             if(screenState != 54 && screenState != 9 && screenState != 12) {
                drawBackground(graphics);
                drawRings(graphics, Barraki.canvasWidth, Barraki.canvasHeight);
             }

             // While Game.state is 102 no menu header is drawn. Name entry gets a header without
             // the carousel here, because drawNameEntry draws the carousel itself.
             if(Game.state != 102 && screenState != 17) {
                drawHeader(graphics, 0, true);
             }

             if(screenState == 17) {
                drawHeader(graphics, 0, false);
             }

             if(screenState != 54 && screenState != 9 && screenState != 12) {
                drawFooter(graphics, 0);
             }
          }

          switch(screenState) {
          case 0:
             drawTowerSelection(graphics, false);
             break;
          case 1:
             drawTowerOverview(graphics);
             break;
          case 2:
             drawOptions(graphics);
             break;
          case 3:
             drawHelp(graphics);
             break;
          case 4:
             drawAbout(graphics);
             break;
          case 5:
             drawHighScores(graphics);
             break;
          case 8:
             drawLevelResult(graphics);
             break;
          case 10:
             drawDemoScreen(graphics);
             break;
          case 11:
             drawUnlock(graphics, false);
             break;
          case 12:
          case 75:
          case 79:
             drawLoading(graphics);
             break;
          case 13:
             drawContinueMenu(graphics);
             break;
          case 15:
             drawLevelIntro(graphics);
             break;
          case 17:
             drawNameEntry(graphics);
             break;
          case 19:
             drawEnding(graphics);
             break;
          case 20:
             drawDifficultyMenu(graphics);
             break;
          case 21:
             drawTip(graphics);
             break;
          case 50:
             drawSoftKey(graphics, iconLeft, alignLeft);
             break;
          case 76:
             drawSplash(graphics);
             break;
          case 77:
             drawTitleScreen(graphics);
             break;
          case 78:
             drawLanguageSelect(graphics);
             break;
          case 80:
             drawSoundQuestion(graphics);
          }
       }

       if(transitionActive) {
          drawTransition(graphics);
       }

       if(screenState == 12) {
          drawLoading(graphics);
       }

    }

    /**
     * Draws the footer strip offset pixels below its resting place, clipped to its band. The tiles
     * cover the width with one to spare, and the sprite's own frame is drawn on top. A positive
     * offset is how the title transition slides the footer in.
     */
    public static final void drawFooter(Graphics graphics, int offset) {
       graphics.setClip(0, Barraki.canvasHeight - footerHeight + offset, Barraki.canvasWidth, footerHeight);
       footerPanel.setPosition(0, Barraki.canvasHeight - footerHeight + offset);
       footerPanel.drawTiled(graphics, 0, Barraki.canvasHeight - footerHeight + offset, 0, Barraki.canvasWidth / footerPanel.frameWidth + 1, 1);
       footerPanel.draw(graphics);
       graphics.setClip(0, 0, Barraki.canvasWidth, Barraki.canvasHeight);
    }

    /**
     * Draws the overlay for the current transition in one of three styles. Usually it is a disc of
     * radius (w + h) / 2, which is at least half the screen diagonal and so reaches every corner.
     * The disc is drawn as an arc whose angle follows the frames elapsed in the first 10 frames
     * and the frames left in the last 10, with the swap happening at frame 10. While on the title
     * screen (77), or when leaving it for the main menu, only the header and footer slide in.
     * Transitions into or out of id 75, except those to the main menu, fade the whole screen
     * instead.
     */
    private static void drawTransition(Graphics graphics) {
       int elapsed = Game.frameNo - transitionStart;
       if(screenState != 75 && previousState != 75 || transitionMode == 50) {
          if(screenState != 77 && (previousState != 77 || transitionMode != 50)) {
             graphics.setColor(9800);
             int radius = Barraki.canvasWidth + Barraki.canvasHeight >> 1;
             // First half: the arc angle is derived from the frames elapsed, out of 10.
             if(Game.frameNo - transitionStart < 10) {
                int progress = Game.inversePercent(10, Game.frameNo - transitionStart);
                graphics.fillArc((Barraki.canvasWidth >> 1) - radius, (Barraki.canvasHeight >> 1) - radius, radius << 1, radius << 1, 360 - Game.scaleByPercent(360, progress), Game.scaleByPercent(360, progress));
                return;
             }

             int remaining;
             // Second half: the angle follows the frames left until 20, and a 0 is raised to 1
             // before it is passed to Game.inversePercent.
             if((remaining = 20 - elapsed) == 0) {
                remaining = 1;
             }

             int progress = Game.inversePercent(10, remaining);
             graphics.fillArc((Barraki.canvasWidth >> 1) - radius, (Barraki.canvasHeight >> 1) - radius, radius << 1, radius << 1, 0, Game.scaleByPercent(360, progress));
             if(progress >= 100 && portraitShown) {
                Game.drawTextCentered(graphics, (Barraki.canvasHeight >> 1) - (Game.fontSmall.frameHeight >> 1), GameDataLoader.textTables[35], 0);
             }
          } else if(elapsed <= 10 && screenState == 77) {
             drawHeader(graphics, -headerHeight + Game.scaleByPercent(headerHeight, Game.inversePercent(10, elapsed)), true);
             drawFooter(graphics, footerHeight - Game.scaleByPercent(footerHeight, Game.inversePercent(10, elapsed)));
             return;
          }

          return;
       }

       // Fade: alpha is derived from the elapsed frames in the first 10 frames when entering 75,
       // and from the frames past 10 when leaving it. It is clamped to 0..255 so it fits the top
       // byte of the ARGB colour.
       int alpha = 0;
       if(elapsed <= 10 && screenState == 75) {
          alpha = Game.scaleByPercent(255, Game.inversePercent(10, elapsed));
       } else if(elapsed >= 10 && previousState == 75) {
          alpha = 255 - Game.scaleByPercent(255, Game.inversePercent(10, elapsed - 10));
       }

       if(alpha > 255) {
          alpha = 255;
       }

       if(alpha < 0) {
          alpha = 0;
       }

       // Colour 0 with alpha in the top byte is black at that opacity. DirectGraphics.fillPolygon
       // blends it over the whole canvas.
       DirectUtils.getDirectGraphics(graphics).fillPolygon(polyX, 0, polyY, 0, 4, 0 + (alpha << 24));
    }

    /**
     * Centres the background panel between header and footer. The main menu and its dialogs (50,
     * 14, 16, 18) get one fill colour, a band of another behind the panel, and panel frame 0, plus
     * a label in demo mode. Other ids below 50 get a full fill and frame 1, and higher ids get no
     * panel. Bubbles are always drawn; particles are drawn only while the game is not paused.
     */
    private static void drawBackground(Graphics graphics) {
       mainPanel.setPosition((Barraki.canvasWidth >> 1) - (mainPanel.frameWidth >> 1), headerHeight + (Barraki.canvasHeight - headerHeight - footerHeight >> 1) - (mainPanel.frameHeight >> 1));
       if(screenState != 50 && screenState != 14 && screenState != 18 && screenState != 16) {
          if(screenState < 50) {
             graphics.setColor(96942);
             graphics.fillRect(0, 0, Barraki.canvasWidth, Barraki.canvasHeight);
             mainPanel.frameOffset = 1;
             mainPanel.draw(graphics);
          }
       } else {
          graphics.setColor(595772);
          graphics.fillRect(0, 0, Barraki.canvasWidth, Barraki.canvasHeight);
          graphics.setColor(96942);
          graphics.fillRect(0, mainPanel.posY, Barraki.canvasWidth, mainPanel.frameHeight);
          mainPanel.frameOffset = 0;
          mainPanel.draw(graphics);
          if(Barraki.demoMode) {
             Game.drawTextCentered(graphics, 5 + mainPanel.posY + mainPanel.def.framePairs[0][1], GameDataLoader.encodeText("DEMO", false), 1);
          }
       }

       BattleEffects.drawBubbles(graphics);
       if(!Game.paused) {
          BattleEffects.drawParticles(graphics);
       }

    }

    /**
     * Centres text in the header band, clipped 10 pixels short of the canvas width.
     */
    public static final void drawTitle(Graphics graphics, int[] text) {
       Game.drawTextCenteredClip(graphics, (headerHeight >> 1) - (Game.fontLarge.frameHeight >> 1), text, 1, Barraki.canvasWidth - 10);
    }

    /**
     * Tiles the header strip at top. The carousel is drawn only when showMenu is set and the
     * screen is 50 or above, or is one of 14, 16, 17 and 18. The item list is drawn repeats times
     * side by side, starting a third of the copies to the left, so the strip looks endless
     * whichever way it scrolls. Item 0 sits centred when scrollCurrent is 0. Unselected items are
     * overlaid with the strip sprite, and the selected one gets bobbing arrows on either side.
     */
    public static final void drawHeader(Graphics graphics, int top, boolean showMenu) {
       graphics.setClip(0, top, Barraki.canvasWidth, headerHeight);
       headerPanel.setPosition(0, top - (headerPanel.frameHeight - headerHeight));
       headerPanel.drawTiled(graphics, 0, top, 0, Barraki.canvasWidth / headerPanel.frameWidth + 1, 1);
       graphics.setClip(0, 0, Barraki.canvasWidth, Barraki.canvasHeight);
       if(screenState < 50 && screenState != 14 && screenState != 16 && screenState != 18 && screenState != 17 || !showMenu) {
          return;
       }

       int textY = top + (headerHeight >> 1) - (Game.fontLarge.frameHeight >> 1);
       int centerX = (Barraki.canvasWidth >> 1) - scrollCurrent;
       // For example, a 176 pixel canvas and a 400 pixel cycle give (0 + 2) * 3 = 6 copies, the
       // first one at -2 * 400.
       int repeats = (Barraki.canvasWidth / menuTotalWidth + 2) * 3;
       // Once the scroll passes a full cycle in either direction, both scroll values are reduced
       // modulo the cycle, which keeps them small.
       if(scrollCurrent > menuTotalWidth) {
          scrollCurrent %= menuTotalWidth;
          scrollTarget %= menuTotalWidth;
       } else if(scrollCurrent < -menuTotalWidth) {
          scrollCurrent %= menuTotalWidth;
          scrollTarget %= menuTotalWidth;
       }

       for(int repeat = 0; repeat < repeats; ++repeat) {
          int offset = (repeat - repeats / 3) * menuTotalWidth;

          for(int item = 0; item < menuTexts.length; ++item) {
             int x;
             // Only items that overlap the canvas are drawn.
             if((x = centerX - (menuWidths[0] >> 1) + offset) > -menuWidths[item] && x <= Barraki.canvasWidth) {
                // On name entry, items 0 to 25 are single letter glyphs, and items 26 and 27 are
                // icons from cursorPanel frames 0 and 1, which handleInput treats as finish and
                // delete.
                if(screenState != 17) {
                   Game.drawTextClipped(graphics, x, textY, menuTexts[item], 1, menuBarWidth);
                } else if(item < 26) {
                   Game.drawTextRow(graphics, x, textY, menuTexts[item], 1);
                } else if(item == 26) {
                   cursorPanel.frameOffset = 0;
                   cursorPanel.setPosition(x, textY + (Game.fontLarge.frameHeight >> 1) - (cursorPanel.frameHeight >> 1));
                   cursorPanel.draw(graphics);
                } else if(item == 27) {
                   cursorPanel.frameOffset = 1;
                   cursorPanel.setPosition(x, textY + (Game.fontLarge.frameHeight >> 1) - (cursorPanel.frameHeight >> 1));
                   cursorPanel.draw(graphics);
                }

                if(item != menuSelected) {
                   int beadX = 0;
                   graphics.setClip(x, textY, menuWidths[item] + 1, Game.fontLarge.frameHeight);
                   Game.stripSprite.frameOffset = 1;

                   for(; beadX < menuWidths[item]; beadX += Game.stripSprite.frameWidth) {
                      Game.stripSprite.setPosition(x + beadX, top);
                      Game.stripSprite.draw(graphics);
                   }

                   graphics.setClip(0, 0, Barraki.canvasWidth, Barraki.canvasHeight);
                } else {
                   arrowPanel.frameOffset = 0;
                   arrowPanel.setPosition(x - arrowPanel.frameWidth - bobOffsets[Game.frameNo % bobOffsets.length] - 5, textY + (Game.fontLarge.frameHeight >> 1) - (arrowPanel.frameHeight >> 1) + 1);
                   arrowPanel.draw(graphics);
                   arrowPanel.frameOffset = 1;
                   arrowPanel.setPosition(x + menuWidths[item] + bobOffsets[Game.frameNo % bobOffsets.length] + 7, textY + (Game.fontLarge.frameHeight >> 1) - (arrowPanel.frameHeight >> 1) + 1);
                   arrowPanel.draw(graphics);
                }
             }

             // Advances by the item width plus the same 30 pixel gap counted in menuTotalWidth.
             offset += menuWidths[item] + 30;
          }
       }

    }

    /**
     * Fills the carousel with the main menu ids, adding 7 only when a portal URL is known. It then
     * resets the selection to the first item and plays sound 0.
     */
    public static final void showMainMenu() {
       menuItems.removeAllElements();
       menuItems.addElement(new Integer(0));
       menuItems.addElement(new Integer(1));
       menuItems.addElement(new Integer(11));
       menuItems.addElement(new Integer(2));
       menuItems.addElement(new Integer(5));
       menuItems.addElement(new Integer(3));
       menuItems.addElement(new Integer(4));
       if(portalUrl != null) {
          menuItems.addElement(new Integer(7));
       }

       menuItems.addElement(new Integer(6));
       setMenu(false, true);
       Sound.play(0);
    }

    /**
     * Fills the carousel with the pause menu ids and shows it as screen 54.
     */
    public static final void showPauseMenu() {
       menuItems.removeAllElements();
       menuItems.addElement(new Integer(10));
       menuItems.addElement(new Integer(9));
       menuItems.addElement(new Integer(2));
       menuItems.addElement(new Integer(3));
       setMenu(false, true);
       screenState = 54;
    }

    /**
     * Starts name entry by clearing the name and filling the carousel with 28 raw glyph items: the
     * letters A to Z as font codes, plus two 0 placeholders for the finish and delete icons. The
     * screen is set to 54, and the transition that called this then switches to 17.
     */
    public static final void showNameEntry() {
       for(int i = 0; i < nameChars.length; ++i) {
          nameChars[i] = -1;
       }

       GameDataLoader.applyFontOffsets(nameChars, 0);
       menuItems.removeAllElements();
       nameLength = 0;

       for(int i = 0; i < 28; ++i) {
          if(i <= 25) {
             menuItems.addElement(new Integer(GameDataLoader.charCode("" + (char)(65 + i), 0)));
          } else {
             menuItems.addElement(new Integer(0));
          }
       }

       setMenu(true, true);
       screenState = 54;
    }

    /**
     * A negative glyph deletes the last character, and a non-negative one is appended while fewer
     * than eight are typed; other presses are ignored. With 3 characters typed, for example, -1
     * clears nameChars[2] and leaves 2.
     */
    public static final void typeCharacter(int glyph) {
       if(glyph < 0 && nameLength > 0) {
          --nameLength;
          nameChars[nameLength] = -1;
       } else if(glyph >= 0 && nameLength < nameChars.length) {
          nameChars[nameLength] = glyph;
          ++nameLength;
       }

       GameDataLoader.applyFontOffsets(nameChars, 0);
    }

    /**
     * Rebuilds carousel texts and widths from menuItems. With rawGlyphs set, each id is itself a
     * glyph; otherwise it maps to a text table, and id 8 maps to a fixed label. With
     * resetSelection false, the selection is kept and scrollTarget is rebuilt as the sum of the
     * steps up to it, each step being 30 plus half of both neighbouring widths. Widths 40 and 60
     * with item 1 selected give 30 + 30 + 20 = 80. menuSelected must still be a valid index in the
     * new list.
     */
    public static final void setMenu(boolean rawGlyphs, boolean resetSelection) {
       int[] ids = getMenuIds();
       menuTotalWidth = 0;
       menuWidths = new int[ids.length];
       menuTexts = new int[ids.length][];

       for(int i = 0; i < ids.length; ++i) {
          if(rawGlyphs) {
             menuTexts[i] = new int[]{ids[i]};
          } else {
             switch(ids[i]) {
             case 0:
                menuTexts[i] = GameDataLoader.textTables[0];
                break;
             case 1:
                menuTexts[i] = GameDataLoader.textTables[1];
                break;
             case 2:
                menuTexts[i] = GameDataLoader.textTables[21];
                break;
             case 3:
                menuTexts[i] = GameDataLoader.textTables[8];
                break;
             case 4:
                menuTexts[i] = GameDataLoader.textTables[3];
                break;
             case 5:
                menuTexts[i] = GameDataLoader.textTables[7];
                break;
             case 6:
                menuTexts[i] = GameDataLoader.textTables[2];
                break;
             case 7:
                menuTexts[i] = GameDataLoader.textTables[28];
                break;
             case 8:
                menuTexts[i] = GameDataLoader.encodeText("!TEST!", true);
                break;
             case 9:
                menuTexts[i] = GameDataLoader.textTables[10];
                break;
             case 10:
                menuTexts[i] = GameDataLoader.textTables[11];
                break;
             case 11:
                menuTexts[i] = GameDataLoader.textTables[9];
             }
          }

          GameDataLoader.applyFontOffsets(menuTexts[i], 1);
          int width = Math.min(menuBarWidth, Game.textWidth(menuTexts[i], 1));
          menuWidths[i] = width >> 1 << 1;
          menuTotalWidth += menuWidths[i] + 30;
       }

       scrollTarget = 0;
       if(resetSelection) {
          menuSelected = 0;
       } else {
          for(int i = 0; i < menuSelected; ++i) {
             scrollTarget += 30 + (menuWidths[i + 1] >> 1) + (menuWidths[i] >> 1);
          }
       }

       scrollCurrent = scrollTarget;
    }

    /**
     * Copies the Integer ids in menuItems into an int array.
     */
    public static final int[] getMenuIds() {
       int[] ids = new int[menuItems.size()];

       for(int i = 0; i < ids.length; ++i) {
          ids[i] = ((Integer)menuItems.elementAt(i)).intValue();
       }

       return ids;
    }

    /**
     * Eases scrollCurrent a quarter of the gap per frame, so at 40 pixels away it moves 10. Under
     * 2 pixels it snaps to the target, and under 4 it takes an extra half step.
     */
    private static void updateMenuScroll() {
       if(scrollTarget != scrollCurrent) {
          scrollCurrent += scrollTarget - scrollCurrent >> 2;
          if(Math.abs(scrollTarget - scrollCurrent) < 2) {
             scrollCurrent = scrollTarget;
          }

          if(Math.abs(scrollTarget - scrollCurrent) < 4) {
             scrollCurrent += scrollTarget - scrollCurrent >> 1;
          }
       }

    }

    /**
     * Scrolls the current area 6 pixels per frame while up or down is pressed or held. Down works
     * only when a scroll area exists and the content is taller than it, and it stops at scrollMax
     * minus the area height; up stops at 0. Nothing scrolls while the unlock banner is up.
     */
    public static final void updateScrollKeys() {
       if(unlockBanner) {
          return;
       }

       if((BarrakiCanvas.keySnapshot[BarrakiCanvas.K_MOVE_DOWN] || BarrakiCanvas.keyHeld[BarrakiCanvas.K_MOVE_DOWN]) && scrollArea != null && scrollMax > scrollArea[3]) {
          scrollOffset += 6;
          if(scrollOffset > scrollMax - scrollArea[3]) {
             scrollOffset = scrollMax - scrollArea[3];
          }
       }

       if(BarrakiCanvas.keySnapshot[BarrakiCanvas.K_MOVE_UP] || BarrakiCanvas.keyHeld[BarrakiCanvas.K_MOVE_UP]) {
          scrollOffset -= 6;
          if(scrollOffset < 0) {
             scrollOffset = 0;
          }
       }

    }

    /**
     * Help screen: the title, the wrapped help text in the content area, and the right soft key.
     */
    public static final void drawHelp(Graphics graphics) {
       drawTitle(graphics, GameDataLoader.textTables[8]);
       Game.drawTextLinesDefault(GameDataLoader.textTables[12], graphics, layoutRects[layoutIndex], 0, 0, 0, 0, false);
       drawSoftKey(graphics, iconCenter, alignRight);
    }

    /**
     * About screen, in the same layout as help, using the text useAltImage selects.
     */
    public static final void drawAbout(Graphics graphics) {
       drawTitle(graphics, GameDataLoader.textTables[3]);
       Game.drawTextLinesDefault(useAltImage?GameDataLoader.textTables[5]:GameDataLoader.textTables[4], graphics, layoutRects[layoutIndex], 0, 0, 0, 0, false);
       drawSoftKey(graphics, iconCenter, alignRight);
    }

    /**
     * The ending reuses the unlock panel, with its title always shown.
     */
    public static final void drawEnding(Graphics graphics) {
       drawUnlock(graphics, true);
    }

    /**
     * Name entry draws a second copy of the header at mid-screen, so the letter carousel sits in
     * the middle, with the prompt above it and the typed name below.
     */
    public static final void drawNameEntry(Graphics graphics) {
       drawTitle(graphics, GameDataLoader.textTables[7]);
       drawHeader(graphics, Barraki.canvasHeight >> 1, true);
       Game.drawTextCenteredClip(graphics, (Barraki.canvasHeight >> 1) - 6 - Game.fontSmall.frameHeight, GameDataLoader.textTables[116], 0, layoutRects[layoutIndex][2]);
       Game.drawTextCenteredClip(graphics, (Barraki.canvasHeight >> 1) + headerHeight + 6, nameChars, 0, layoutRects[layoutIndex][2]);
       drawSoftKey(graphics, iconLeft, alignLeft);
    }

    /**
     * Lists high scores two small-font lines apart, with the name on the left and the score
     * right-aligned. Each is clipped to half the width less 5 and shifted by scrollOffset, and the
     * clip keeps rows inside the content area.
     */
    public static final void drawHighScores(Graphics graphics) {
       drawTitle(graphics, GameDataLoader.textTables[7]);
       scrollArea = layoutRects[layoutIndex];
       graphics.setClip(layoutRects[layoutIndex][0], layoutRects[layoutIndex][1], layoutRects[layoutIndex][2], layoutRects[layoutIndex][3]);
       int columnWidth = (layoutRects[layoutIndex][2] >> 1) - 5;

       for(int i = 0; i < HighScoreTable.names.length; ++i) {
          GameDataLoader.applyFontOffsets(HighScoreTable.names[i], 0);
          Game.drawTextClipped(graphics, layoutRects[layoutIndex][0], layoutRects[layoutIndex][1] + (i << 1) * Game.fontSmall.frameHeight - scrollOffset, HighScoreTable.names[i], 0, columnWidth);
          int[] score = GameDataLoader.encodeText(HighScoreTable.scores[i], true);
          Game.drawTextClipped(graphics, layoutRects[layoutIndex][0] + layoutRects[layoutIndex][2] - Math.min(Game.textWidth(score, 0), columnWidth), layoutRects[layoutIndex][1] + (i << 1) * Game.fontSmall.frameHeight - scrollOffset, score, 0, columnWidth);
       }

       graphics.setClip(0, 0, Barraki.canvasWidth, Barraki.canvasHeight);
       drawScrollArrows(graphics, scrollArea[0] + (scrollArea[2] >> 1) - 2, scrollArea[1] + scrollArea[3] + 3);
       drawSoftKey(graphics, iconCenter, alignRight);
    }

    /**
     * Draws the result table inside the clipped content area. Each creep type with deaths gets its
     * sprite plus, right-aligned, its death count in mode 0 or its score in mode 1; mode 1 also
     * adds a total row. Mode 0 adds the kill percentage label, a bar out of 100 and the verdict
     * text below it. Row order and sizes must match layoutLevelResult.
     */
    public static final void drawLevelResult(Graphics graphics) {
       scrollArea = layoutRects[layoutIndex];
       GameDataLoader.applyFontOffsets(GameDataLoader.textTables[29], 1);
       drawTitle(graphics, GameDataLoader.textTables[29]);
       graphics.setClip(layoutRects[layoutIndex][0], layoutRects[layoutIndex][1], layoutRects[layoutIndex][2], layoutRects[layoutIndex][3]);
       clipScroll = true;
       drawBoxes(graphics);
       clipScroll = false;
       if(Game.mode == 0) {
          Game.drawTextCenteredClip(graphics, listTopY - scrollOffset, GameDataLoader.textTables[79], 0, layoutRects[layoutIndex][2]);
       } else {
          Game.drawTextCenteredClip(graphics, listTopY - scrollOffset, GameDataLoader.textTables[80], 0, layoutRects[layoutIndex][2]);
       }

       int rowHeight = Game.creepSprites[0].frameHeight + 2;
       int y = statBox[1] + 2;
       int total = 0;

       for(int i = 0; i < Game.deathCounts.length; ++i) {
          if(Game.deathCounts[i] > 0) {
             int[] countText = Game.textToGlyphs("" + Game.deathCounts[i]);
             int[] valueText = Game.textToGlyphs("" + Game.scoreParts[i]);
             Game.creepSprites[i].setPosition(statBox[0] + 2, y - scrollOffset);
             Game.creepSprites[i].draw(graphics);
             total += Game.scoreParts[i];
             if(Game.mode == 0) {
                Game.drawTextRow(graphics, statBox[0] + statBox[2] - 2 - Game.textWidth(countText, 0), y - scrollOffset, countText, 0);
             }

             if(Game.mode == 1) {
                Game.drawTextRow(graphics, statBox[0] + statBox[2] - 2 - Game.textWidth(valueText, 0), y - scrollOffset, valueText, 0);
             }

             y += rowHeight;
          }
       }

       if(Game.mode == 1) {
          int[] totalText = Game.textToGlyphs("" + total);
          Game.drawTextRow(graphics, statBox[0] + statBox[2] - 2 - Game.textWidth(totalText, 0), y - scrollOffset, totalText, 0);
          Game.drawTextRow(graphics, statBox[0] + 2, y - scrollOffset, GameDataLoader.textTables[72], 0);
       }

       if(Game.mode == 0) {
          if(Game.creepsKilled == 0) {
             Game.creepsKilled = 1;
          }

          int percent = Game.killBonusTotal / Game.creepsKilled;
          int[] percentText = GameDataLoader.encodeText("" + percent + "%", true);
          int[] label = GameDataLoader.concatText(GameDataLoader.textTables[81], percentText, 1, 0);
          int textIndex = 118 + percent / 21;
          Game.drawTextCenteredClip(graphics, sliderY - scrollOffset, label, 0, layoutRects[layoutIndex][2]);
          Game.drawProgressBar(graphics, layoutRects[layoutIndex][0] + 1, sliderY + Game.fontSmall.frameHeight + 3 - scrollOffset, layoutRects[layoutIndex][2] - 2, 15, percent, 100L, 0, 16777215);
          // drawTextLines takes the top relative to the area, so the area's own y is subtracted.
          int textTop = sliderY + Game.fontSmall.frameHeight + 6 + 15 - layoutRects[layoutIndex][1];
          graphics.setClip(layoutRects[layoutIndex][0], layoutRects[layoutIndex][1], layoutRects[layoutIndex][2], layoutRects[layoutIndex][3]);
          Game.drawTextLines(GameDataLoader.textTables[textIndex], graphics, layoutRects[layoutIndex], 0, 0, 0, textTop, false, slotLines[0], false, true, false);
       }

       graphics.setClip(0, 0, Barraki.canvasWidth, Barraki.canvasHeight);
       drawScrollArrows(graphics, scrollArea[0] + (scrollArea[2] >> 1) - 2, scrollArea[1] + scrollArea[3] + 3);
       drawSoftKey(graphics, iconLeft, alignLeft);
    }

    /**
     * Language chooser: the current label in the middle, clipped to leave room for the two arrows
     * that bob on either side of it.
     */
    public static final void drawLanguageSelect(Graphics graphics) {
       graphics.setColor(0);
       graphics.fillRect(0, 0, Barraki.canvasWidth, Barraki.canvasHeight);
       int maxWidth = Barraki.canvasWidth - arrowPanel.frameWidth * 4;
       int centerY = Barraki.canvasHeight >> 1;
       Game.drawTextCenteredClip(graphics, centerY - (Game.fontSmall.frameHeight >> 1), languageLabels[languageIndex], 0, maxWidth);
       int textWidth = Game.textWidth(languageLabels[languageIndex], 0);
       arrowPanel.setPosition((Barraki.canvasWidth >> 1) - (Math.min(textWidth, maxWidth) >> 1) - arrowPanel.frameWidth - 5 - bobOffsets[Game.frameNo % bobOffsets.length], centerY - (arrowPanel.frameHeight >> 1));
       arrowPanel.frameOffset = 0;
       arrowPanel.draw(graphics);
       arrowPanel.setPosition((Barraki.canvasWidth >> 1) + (Math.min(textWidth, maxWidth) >> 1) + 5 + bobOffsets[Game.frameNo % bobOffsets.length], centerY - (arrowPanel.frameHeight >> 1));
       arrowPanel.frameOffset = 1;
       arrowPanel.draw(graphics);
       drawSoftKey(graphics, iconLeft, alignLeft);
    }

    /**
     * Sound question, with left and right soft keys matching confirm and back in handleIntroInput.
     */
    public static final void drawSoundQuestion(Graphics graphics) {
       graphics.setColor(0);
       graphics.fillRect(0, 0, Barraki.canvasWidth, Barraki.canvasHeight);
       int maxWidth = Barraki.canvasWidth - arrowPanel.frameWidth * 4;
       Game.drawTextCenteredClip(graphics, (Barraki.canvasHeight >> 1) - (Game.fontSmall.frameHeight >> 1), GameDataLoader.textTables[23], 0, maxWidth);
       drawSoftKey(graphics, iconLeft, alignLeft);
       drawSoftKey(graphics, iconRight, alignRight);
    }

    /**
     * Draws the current splash image inside a rounded frame over a black inset 2 pixels wide. The
     * frame's border shade depends on the frame's place within animPeriod. The frame size comes
     * from splashSize, which runIntro grows each frame.
     */
    public static final void drawSplash(Graphics graphics) {
       graphics.setColor(0);
       graphics.fillRect(0, 0, Barraki.gameCanvas.getWidth(), Barraki.gameCanvas.getHeight());
       int fade = Game.scaleByPercent(255, Game.inversePercent(animPeriod, (Game.frameNo - startFrame) % animPeriod));
       graphics.setColor(255 - fade, 255 - fade, 255 - fade);
       fillRoundRect(graphics, (Barraki.canvasWidth >> 1) - (splashSize[0] >> 1), (Barraki.canvasHeight >> 1) - (splashSize[1] >> 1), splashSize[0], splashSize[1]);
       graphics.setColor(0);
       fillRoundRect(graphics, (Barraki.canvasWidth >> 1) - (splashSize[0] >> 1) + 2, (Barraki.canvasHeight >> 1) - (splashSize[1] >> 1) + 2, splashSize[0] - 4, splashSize[1] - 4);
       graphics.drawImage(splashImages[splashIndex], (Barraki.canvasWidth >> 1) - (splashImages[splashIndex].getWidth() >> 1), (Barraki.canvasHeight >> 1) - (splashImages[splashIndex].getHeight() >> 1), 0);
    }

    /**
     * Fills a rectangle with one-pixel cut corners: two overlapping inner rectangles form a cross,
     * and drawRoundRect adds the outline. Sizes of 1 or less draw nothing.
     */
    public static final void fillRoundRect(Graphics graphics, int x, int y, int width, int height) {
       if(width > 1 && height > 1) {
          --width;
          --height;
          graphics.fillRect(x + 2, y + 1, width - 3, height - 1);
          graphics.fillRect(x + 1, y + 2, width - 1, height - 3);
          ++width;
          ++height;
          drawRoundRect(graphics, x, y, width, height);
       }

    }

    /**
     * Outlines a rectangle with each straight edge shortened by two pixels at each end, and a
     * single pixel set diagonally inward at each corner.
     */
    public static final void drawRoundRect(Graphics graphics, int x, int y, int width, int height) {
       if(width > 1 && height > 1) {
          --width;
          --height;
          graphics.drawLine(x + 2, y, x + 2 + width - 4, y);
          graphics.drawLine(x + 2, y + height, x + 2 + width - 4, y + height);
          graphics.drawLine(x, y + 2, x, y + 2 + height - 4);
          graphics.drawLine(x + width, y + 2, x + width, y + 2 + height - 4);
          graphics.drawLine(x + 1, y + 1, x + 1, y + 1);
          graphics.drawLine(x + 1 + width - 2, y + 1, x + 1 + width - 2, y + 1);
          graphics.drawLine(x + 1, y + 1 + height - 2, x + 1, y + 1 + height - 2);
          graphics.drawLine(x + 1 + width - 2, y + 1 + height - 2, x + 1 + width - 2, y + 1 + height - 2);
       }

    }

    /**
     * Loading ring: 36 grey segments of 8 degrees every 10 degrees, then one coloured segment per
     * 10 degrees of progress, then a black disc 5 pixels smaller that hollows the segments into a
     * ring. The progress angle comes from loadedCount over loadTotal, and a finished load is
     * forced to a full 360.
     */
    public static final void drawLoading(Graphics graphics) {
       graphics.setColor(0);
       graphics.fillRect(0, 0, Barraki.canvasWidth, Barraki.canvasHeight);
       int centerX = Barraki.canvasWidth >> 1;
       int centerY = Barraki.canvasHeight >> 1;
       int outer;
       int inner = (outer = Math.min(centerX, centerY) - 12) - 5;
       int angle = Game.scaleByPercent(360, Game.inversePercent(Barraki.loadTotal, Barraki.loadedCount));
       if(Barraki.loadTotal == Barraki.loadedCount) {
          angle = 360;
       }

       graphics.setColor(3355443);

       for(int i = 0; i < 36; ++i) {
          graphics.fillArc(centerX - outer, centerY - outer, outer << 1, outer << 1, 360 - i * 10, 8);
       }

       graphics.setColor(7980556);

       for(int i = 0; i < angle / 10; ++i) {
          graphics.fillArc(centerX - outer, centerY - outer, outer << 1, outer << 1, 360 - i * 10, 8);
       }

       graphics.setColor(0);
       graphics.fillArc(centerX - inner, centerY - inner, inner << 1, inner << 1, 0, 360);
    }

    /**
     * Title screen: the same fill and band as the main menu, panel frame 0 centred between header
     * and footer, and particles. paint skips the header and footer for ids from 75 up, and 77 is
     * one of them.
     */
    public static final void drawTitleScreen(Graphics graphics) {
       graphics.setColor(595772);
       graphics.fillRect(0, 0, Barraki.canvasWidth, Barraki.canvasHeight);
       graphics.setColor(96942);
       graphics.fillRect(0, mainPanel.posY, Barraki.canvasWidth, mainPanel.frameHeight);
       mainPanel.frameOffset = 0;
       mainPanel.setPosition((Barraki.canvasWidth >> 1) - (mainPanel.frameWidth >> 1), headerHeight + (Barraki.canvasHeight - headerHeight - footerHeight >> 1) - (mainPanel.frameHeight >> 1));
       mainPanel.draw(graphics);
       BattleEffects.drawParticles(graphics);
    }

    /**
     * Continue menu: two rows placed at rowYDouble, with the selected one underlined by the
     * shimmering grey line. The soft keys are hidden while its dialog is open.
     */
    public static final void drawContinueMenu(Graphics graphics) {
       drawTitle(graphics, GameDataLoader.textTables[0]);
       int[] rows = rowYDouble;

       for(int i = 0; i < rows.length; ++i) {
          switch(i) {
          case 0:
             Game.drawTextCenteredClip(graphics, rows[i] - (Game.fontSmall.frameHeight >> 1), GameDataLoader.textTables[149], 0, layoutRects[layoutIndex][2]);
             break;
          case 1:
             Game.drawTextCenteredClip(graphics, rows[i] - (Game.fontSmall.frameHeight >> 1), GameDataLoader.textTables[150], 0, layoutRects[layoutIndex][2]);
          }

          if(i == selectedRow) {
             // The index frameNo * 16 wraps around shimmerColors, so the grey cycles quickly.
             short shade = shimmerColors[(Game.frameNo << 4) % shimmerColors.length];
             graphics.setColor(shade, shade, shade);
             graphics.drawLine(layoutRects[layoutIndex][0], rows[i] + (Game.fontSmall.frameHeight >> 1), layoutRects[layoutIndex][0] + layoutRects[layoutIndex][2], rows[i] + (Game.fontSmall.frameHeight >> 1));
          }
       }

       if(!inputDialogActive) {
          drawSoftKey(graphics, iconLeft, alignLeft);
          drawSoftKey(graphics, iconCenter, alignRight);
       }

    }

    /**
     * Difficulty menu in the same style, underlining the row at index difficulty.
     */
    public static final void drawDifficultyMenu(Graphics graphics) {
       GameDataLoader.applyFontOffsets(GameDataLoader.textTables[31], 1);
       drawTitle(graphics, GameDataLoader.textTables[31]);
       int[] rows = difficultyRows;
       int[] label = new int[1];

       for(int i = 0; i < difficultyIds.length; ++i) {
          switch(difficultyIds[i]) {
          case 0:
             label = GameDataLoader.textTables[32];
             break;
          case 1:
             label = GameDataLoader.textTables[33];
             break;
          case 2:
             label = GameDataLoader.textTables[34];
          }

          Game.drawTextCenteredClip(graphics, rows[i] - (Game.fontSmall.frameHeight >> 1), label, 0, layoutRects[layoutIndex][2]);
          if(i == difficulty) {
             short shade = shimmerColors[(Game.frameNo << 4) % shimmerColors.length];
             graphics.setColor(shade, shade, shade);
             graphics.drawLine(layoutRects[layoutIndex][0], rows[i] + (Game.fontSmall.frameHeight >> 1), layoutRects[layoutIndex][0] + layoutRects[layoutIndex][2], rows[i] + (Game.fontSmall.frameHeight >> 1));
          }
       }

       drawSoftKey(graphics, iconLeft, alignLeft);
       drawSoftKey(graphics, iconCenter, alignRight);
    }

    /**
     * Options screen. Each row shows a label on the left and the current value on the right, both
     * clipped to textPadX. On/off rows show the on text when SaveStore holds 1 and the off text
     * for anything else. The selected row is underlined and its value framed by bobbing arrows,
     * with 5 pixels and an arrow width kept free at the right edge.
     */
    public static final void drawOptions(Graphics graphics) {
       drawTitle(graphics, GameDataLoader.textTables[21]);
       int[] rows = optionRows;

       for(int i = 0; i < optionIds.length; ++i) {
          int[] label = new int[1];
          int[] value = new int[1];
          switch(optionIds[i]) {
          case 0:
             label = GameDataLoader.textTables[22];
             if(SaveStore.getInt("sound") == 1) {
                value = GameDataLoader.textTables[24];
             } else {
                value = GameDataLoader.textTables[25];
             }
             break;
          case 1:
             label = GameDataLoader.textTables[26];
             if(SaveStore.getInt("vibra") == 1) {
                value = GameDataLoader.textTables[24];
             } else {
                value = GameDataLoader.textTables[25];
             }
             break;
          case 2:
             label = GameDataLoader.textTables[27];
             value = languageLabels[languageIndex];
             break;
          case 3:
             label = GameDataLoader.textTables[30];
             if(SaveStore.getInt("com") == 1) {
                value = GameDataLoader.textTables[24];
             } else {
                value = GameDataLoader.textTables[25];
             }
          }

          int valueWidth = Game.textWidth(value, 0);
          int valueX = layoutRects[layoutIndex][0] + layoutRects[layoutIndex][2] - Math.min(valueWidth, textPadX) - 5 - arrowPanel.frameWidth;
          Game.drawTextClipped(graphics, layoutRects[layoutIndex][0], rows[i] - (Game.fontSmall.frameHeight >> 1), label, 0, textPadX);
          Game.drawTextClipped(graphics, valueX, rows[i] - (Game.fontSmall.frameHeight >> 1), value, 0, textPadX);
          if(i == optionIndex) {
             short shade = shimmerColors[(Game.frameNo << 4) % shimmerColors.length];
             graphics.setColor(shade, shade, shade);
             graphics.drawLine(layoutRects[layoutIndex][0], rows[i] + (Game.fontSmall.frameHeight >> 1), layoutRects[layoutIndex][0] + layoutRects[layoutIndex][2], rows[i] + (Game.fontSmall.frameHeight >> 1));
             arrowPanel.setPosition(valueX - arrowPanel.frameWidth - 5 - bobOffsets[Game.frameNo % bobOffsets.length], rows[i] - (arrowPanel.frameHeight >> 1));
             arrowPanel.frameOffset = 0;
             arrowPanel.draw(graphics);
             arrowPanel.setPosition(valueX + Math.min(valueWidth, textPadX) + 5 + bobOffsets[Game.frameNo % bobOffsets.length], rows[i] - (arrowPanel.frameHeight >> 1));
             arrowPanel.frameOffset = 1;
             arrowPanel.draw(graphics);
          }
       }

       drawSoftKey(graphics, iconCenter, alignRight);
    }

    /**
     * Demo screen text, with a left soft key only when a buy URL exists, matching handleInput.
     */
    public static final void drawDemoScreen(Graphics graphics) {
       Game.drawTextLinesDefault(demoText, graphics, layoutRects[layoutIndex], 0, 0, 0, 0, false);
       if(buyUrl != null) {
          drawSoftKey(graphics, iconLeft, alignLeft);
       }

       drawSoftKey(graphics, iconCenter, alignRight);
    }

    /**
     * Shows only selectedSlot. It walks the creep, tower and zone lists with one running slot
     * number, as layoutLevelIntro did, and draws the matching entry's name, picture and wrapped
     * description. A slot shorter than the area is centred vertically. Side arrows appear when
     * there is more than one slot, and the right soft key appears only on level 0, where back
     * returns to tower selection.
     */
    public static final void drawLevelIntro(Graphics graphics) {
       clipScroll = true;
       drawTitle(graphics, GameDataLoader.concatText(GameDataLoader.textTables[83], GameDataLoader.encodeText((selectedSlot + 1) + "/" + slotCount, false), 1, 1));
       int y = layoutRects[layoutIndex][1];
       int textTop = 0;
       int slot = 0;
       if(slotHeights[selectedSlot] < layoutRects[layoutIndex][3]) {
          y = y + (layoutRects[layoutIndex][3] >> 1) - (slotHeights[selectedSlot] >> 1);
          textTop = (layoutRects[layoutIndex][3] >> 1) - (slotHeights[selectedSlot] >> 1);
       }

       int iconsWidth = 5 * (Game.creepSprites[0].frameWidth + 3) - 3;

       for(int i = 0; i < Game.newCreepsPerLevel[Game.levelIndex].length && Game.newCreepsPerLevel[Game.levelIndex][i] != -1; ++i) {
          if(slot == selectedSlot) {
             graphics.setClip(layoutRects[layoutIndex][0], layoutRects[layoutIndex][1], layoutRects[layoutIndex][2], layoutRects[layoutIndex][3]);
             Game.drawTextCenteredClip(graphics, y - scrollOffset, GameDataLoader.textTables[55 + Game.newCreepsPerLevel[Game.levelIndex][i]], 0, layoutRects[layoutIndex][2]);
             y += Game.fontSmall.frameHeight + 6;
             textTop += Game.fontSmall.frameHeight + 6;

             // Draws five copies of the creep, each with its animation offset by its x position so
             // they move out of step.
             for(int icon = 0; icon < 5; ++icon) {
                Game.creepSprites[Game.newCreepsPerLevel[Game.levelIndex][i]].setPosition((Barraki.canvasWidth >> 1) - (iconsWidth >> 1) + icon * (Game.creepSprites[0].frameWidth + 3), y - scrollOffset);
                Game.creepSprites[Game.newCreepsPerLevel[Game.levelIndex][i]].frameOffset = ((Game.frameNo >> 2) + Game.creepSprites[Game.newCreepsPerLevel[Game.levelIndex][i]].posX) % Game.creepSprites[Game.newCreepsPerLevel[Game.levelIndex][i]].frameCount;
                Game.creepSprites[Game.newCreepsPerLevel[Game.levelIndex][i]].draw(graphics);
             }

             y += Game.creepSprites[Game.newCreepsPerLevel[Game.levelIndex][i]].frameHeight + 6;
             textTop += Game.creepSprites[Game.newCreepsPerLevel[Game.levelIndex][i]].frameHeight + 6;
             Game.drawTextLines(GameDataLoader.textTables[110 + Game.newCreepsPerLevel[Game.levelIndex][i]], graphics, layoutRects[layoutIndex], 0, 0, 0, textTop, false, slotLines[slot], false, false, true);
          }

          ++slot;
       }

       for(int i = 0; i < Game.newTowersPerLevel[Game.levelIndex].length && Game.newTowersPerLevel[Game.levelIndex][i] != -1; ++i) {
          if(slot == selectedSlot) {
             graphics.setClip(layoutRects[layoutIndex][0], layoutRects[layoutIndex][1], layoutRects[layoutIndex][2], layoutRects[layoutIndex][3]);
             Game.drawTextCenteredClip(graphics, y - scrollOffset, GameDataLoader.textTables[37 + Game.newTowersPerLevel[Game.levelIndex][i] - 105], 0, layoutRects[layoutIndex][2]);
             y += Game.fontSmall.frameHeight + 6;
             textTop += Game.fontSmall.frameHeight + 6;
             GameEntities.drawEntity(graphics, -1, (Barraki.canvasWidth >> 1) - (GameEntities.sizes[Game.newTowersPerLevel[Game.levelIndex][i] - 101] >> 1), y - scrollOffset, Game.newTowersPerLevel[Game.levelIndex][i]);
             y += GameEntities.sizes[Game.newTowersPerLevel[Game.levelIndex][i] - 101] + 6;
             textTop += GameEntities.sizes[Game.newTowersPerLevel[Game.levelIndex][i] - 101] + 6;
             Game.drawTextLines(GameDataLoader.textTables[87 + Game.newTowersPerLevel[Game.levelIndex][i] - 105], graphics, layoutRects[layoutIndex], 0, 0, 0, textTop, false, slotLines[slot], false, false, true);
          }

          ++slot;
       }

       for(int i = 0; i < Game.newZonesPerLevel[Game.levelIndex].length && Game.newZonesPerLevel[Game.levelIndex][i] != -1; ++i) {
          if(slot == selectedSlot) {
             graphics.setClip(layoutRects[layoutIndex][0], layoutRects[layoutIndex][1], layoutRects[layoutIndex][2], layoutRects[layoutIndex][3]);
             Game.drawTextCenteredClip(graphics, y - scrollOffset, GameDataLoader.textTables[49 + Game.newZonesPerLevel[Game.levelIndex][i] - 1], 0, layoutRects[layoutIndex][2]);
             y += Game.fontSmall.frameHeight + 6;
             textTop += Game.fontSmall.frameHeight + 6;
             Game.drawZoneIcon(graphics, (Barraki.canvasWidth >> 1) - (Game.zoneSprite.frameWidth >> 1), y - scrollOffset, Game.newZonesPerLevel[Game.levelIndex][i], 255);
             y += Game.zoneSprite.frameHeight + 6;
             textTop += Game.zoneSprite.frameHeight + 6;
             Game.drawTextLines(GameDataLoader.textTables[104 + Game.newZonesPerLevel[Game.levelIndex][i] - 1], graphics, layoutRects[layoutIndex], 0, 0, 0, textTop, false, slotLines[slot], false, false, true);
          }

          ++slot;
       }

       graphics.setClip(0, 0, Barraki.canvasWidth, Barraki.canvasHeight);
       if(slotCount > 1) {
          arrowPanel.frameOffset = 0;
          arrowPanel.setPosition(layoutRects[layoutIndex][0] - bobOffsets[Game.frameNo % bobOffsets.length] - arrowPanel.frameWidth, layoutRects[layoutIndex][1] + (layoutRects[layoutIndex][3] >> 1) - (arrowPanel.frameHeight >> 1));
          arrowPanel.draw(graphics);
          arrowPanel.frameOffset = 1;
          arrowPanel.setPosition(layoutRects[layoutIndex][0] + layoutRects[layoutIndex][2] + bobOffsets[Game.frameNo % bobOffsets.length], layoutRects[layoutIndex][1] + (layoutRects[layoutIndex][3] >> 1) - (arrowPanel.frameHeight >> 1));
          arrowPanel.draw(graphics);
       }

       drawScrollArrows(graphics, scrollArea[0] + (scrollArea[2] >> 1) - 2, scrollArea[1] + scrollArea[3] + 3);
       drawSoftKey(graphics, iconLeft, alignLeft);
       if(Game.levelIndex == 0) {
          drawSoftKey(graphics, iconCenter, alignRight);
       }

    }

    /**
     * Draws the tower and zone picker from the slot arrays laid out by layoutTowerSelection,
     * inside the clipped scrolling area. Each icon appears only once its box has grown to exactly
     * the icon size, so icons pop in as the box animation lands. Each section heading sits below
     * the last grid row of the section above it. overview only swaps the title for the menu label.
     */
    public static final void drawTowerSelection(Graphics graphics, boolean overview) {
       scrollArea = layoutRects[layoutIndex];
       clipScroll = true;
       int[] title;
       if(!overview) {
          title = GameDataLoader.concatText(GameDataLoader.textTables[82], Game.textToGlyphs("" + (Game.levelIndex + 1)), 1, 1);
       } else {
          title = GameDataLoader.textTables[1];
       }

       drawTitle(graphics, title);
       graphics.setClip(layoutRects[layoutIndex][0], layoutRects[layoutIndex][1], layoutRects[layoutIndex][2], layoutRects[layoutIndex][3]);
       Game.drawTextCenteredClip(graphics, layoutRects[layoutIndex][1] - scrollOffset, GameDataLoader.textTables[139], 0, layoutRects[layoutIndex][2]);
       drawBoxes(graphics);
       int[] area = layoutRects[layoutIndex];

       for(int i = 0; i < smallTowerSlots.length; i += 3) {
          if(boxes[i / 3][2] == GameEntities.SIZE_SMALL) {
             GameEntities.drawEntity(graphics, -1, area[0] + smallTowerSlots[i], area[1] + smallTowerSlots[i + 1] - scrollOffset, smallTowerSlots[i + 2]);
          }
       }

       // Index length - 2 is the y of the last small grid entry.
       int sectionY = smallTowerGrid[smallTowerGrid.length - 2] + GameEntities.SIZE_SMALL;
       sectionY += 6;
       Game.drawTextCenteredClip(graphics, layoutRects[layoutIndex][1] + sectionY - scrollOffset, GameDataLoader.textTables[140], 0, layoutRects[layoutIndex][2]);

       for(int i = 0; i < zoneSlots.length; i += 4) {
          // Zone boxes come after all small and large tower boxes, in the order updateTransition
          // added them.
          int box = i / 4 + (smallTowerGrid.length + largeTowerGrid.length) / 3;
          if(boxes[box][2] == Game.tileSizeAlt) {
             Game.drawZoneIcon(graphics, area[0] + zoneSlots[i], area[1] + zoneSlots[i + 1] - scrollOffset, zoneSlots[i + 2], 255);
             int[] cost = Game.textToGlyphs("" + zoneSlots[i + 3]);
             int costX = (Game.tileSizeAlt >> 1) - (Game.textWidth(cost, 0) >> 1);
             if(Game.mode == 0) {
                Game.drawTextRow(graphics, area[0] + zoneSlots[i] + costX, area[1] + zoneSlots[i + 1] + Game.tileHeight + 6 - scrollOffset, cost, 0);
             }
          }
       }

       int zoneBottom = zoneGrid[zoneGrid.length - 2] + Game.tileHeight + 6;
       // In mode 0 the zone numbers sit under the icons, so the next heading moves down by one
       // font line plus 12 pixels.
       int costSpace = Game.mode == 0 ? Game.fontSmall.frameHeight + 12 : 0;
       Game.drawTextCenteredClip(graphics, layoutRects[layoutIndex][1] + (zoneBottom + costSpace) - scrollOffset, GameDataLoader.textTables[141], 0, layoutRects[layoutIndex][2]);

       for(int i = smallTowerGrid.length; i < largeTowerSlots.length + smallTowerGrid.length; i += 3) {
          if(boxes[i / 3][2] == GameEntities.SIZE_LARGE) {
             int item = i - smallTowerGrid.length;
             GameEntities.drawEntity(graphics, -1, area[0] + largeTowerSlots[item], area[1] + largeTowerSlots[item + 1] - scrollOffset, largeTowerSlots[item + 2]);
          }
       }

       graphics.setClip(0, 0, Barraki.canvasWidth, Barraki.canvasHeight);
       drawScrollArrows(graphics, scrollArea[0] + (scrollArea[2] >> 1) - 2, scrollArea[1] + scrollArea[3] + 3);
       drawSoftKey(graphics, iconLeft, alignLeft);
       if(Game.levelIndex == 0 || Game.mode == 1) {
          drawSoftKey(graphics, iconCenter, alignRight);
       }

    }

    public static final void drawTowerOverview(Graphics graphics) {
       drawTowerSelection(graphics, true);
    }

    /**
     * Unlock and ending panel. The portrait sits above the text panel, and the panel text appears
     * only once box 0 has reached its full size. With the banner up, a strip between two white
     * lines carries the title sliding in from the left and the unlock text sliding in from the
     * right; they meet in the middle after 15 frames. The text waits until the wipe is over.
     */
    public static final void drawUnlock(Graphics graphics, boolean alwaysTitle) {
       scrollArea = layoutRects[layoutPanel];
       GameDataLoader.applyFontOffsets(GameDataLoader.textTables[164], 1);
       if(alwaysTitle) {
          drawTitle(graphics, GameDataLoader.textTables[164]);
       } else if(Game.levelIndex > 0) {
          drawTitle(graphics, GameDataLoader.textTables[164]);
       }

       int elapsed = Game.frameNo - lastTransitionEnd;
       int progress = Game.inversePercent(15, Math.min(elapsed, 15));
       int slideX = Game.scaleByPercent(Barraki.canvasWidth >> 1, progress);
       clipScroll = false;
       portraitPanel.setPosition((Barraki.canvasWidth >> 1) - (portraitPanel.frameWidth >> 1), layoutRects[layoutPanel][1] - portraitPanel.frameHeight);
       portraitPanel.draw(graphics);
       drawBoxes(graphics);
       if(boxes[0][2] == boxes[0][4] && boxes[0][3] == boxes[0][5] && boxes[0][3] > 0 && boxes[0][6] != -1) {
          Game.drawTextLinesDefault(GameDataLoader.textTables[151 + unlockType - 1], graphics, layoutRects[layoutPanel], 0, 0, 0, 0, false);
       }

       if(unlockBanner) {
          int bannerHeight = Game.fontLarge.frameHeight * 2 + 12;
          graphics.setClip(0, (Barraki.canvasHeight >> 1) - (bannerHeight >> 1) + 1, Barraki.canvasWidth, bannerHeight - 2);
          Game.stripSprite.drawTiled(graphics, 0, (Barraki.canvasHeight >> 1) - (bannerHeight >> 1) + 1, 0, Barraki.canvasWidth / Game.stripSprite.frameWidth + 1, 2);
          graphics.setClip(0, 0, Barraki.canvasWidth, Barraki.canvasHeight);
          graphics.setColor(16777215);
          graphics.drawLine(0, (Barraki.canvasHeight >> 1) - (bannerHeight >> 1), Barraki.canvasWidth, (Barraki.canvasHeight >> 1) - (bannerHeight >> 1));
          graphics.drawLine(0, (Barraki.canvasHeight >> 1) + (bannerHeight >> 1), Barraki.canvasWidth, (Barraki.canvasHeight >> 1) + (bannerHeight >> 1));
          if(!transitionActive) {
             Game.drawTextClipped(graphics, slideX - (Math.min(Game.textWidth(GameDataLoader.textTables[164], 1), Barraki.canvasWidth - 12) >> 1), (Barraki.canvasHeight >> 1) - (bannerHeight >> 1) + 6, GameDataLoader.textTables[164], 1, Barraki.canvasWidth - 12);
             Game.drawTextClipped(graphics, Barraki.canvasWidth - slideX - (Math.min(Game.textWidth(unlockText, 1), Barraki.canvasWidth - 12) >> 1), (Barraki.canvasHeight >> 1) - (bannerHeight >> 1) + 6 + Game.fontLarge.frameHeight, unlockText, 1, Barraki.canvasWidth - 12);
          }
       } else if(unlockType == 1) {
          drawSoftKey(graphics, iconCenter, alignRight);
       }

       drawSoftKey(graphics, iconLeft, alignLeft);
    }

    /**
     * Bobbing scroll arrows at half the bob speed: frame 2 above when the content is scrolled
     * down, and frame 3 below when the content extends past the area.
     */
    public static final void drawScrollArrows(Graphics graphics, int x, int y) {
       arrowPanel.frameOffset = 0;
       if(scrollOffset > 0) {
          arrowPanel.frameOffset = 2;
          arrowPanel.setPosition(x - 3 + arrowPanel.frameWidth + 2, y - bobOffsets[(Game.frameNo >> 1) % bobOffsets.length]);
          arrowPanel.draw(graphics);
       }

       if(scrollOffset + scrollArea[3] < scrollMax) {
          arrowPanel.frameOffset = 3;
          arrowPanel.setPosition(x - 6, y + bobOffsets[(Game.frameNo >> 1) % bobOffsets.length]);
          arrowPanel.draw(graphics);
       }

    }

    /**
     * Tip screen: black, with the tip number drawn at y 100.
     */
    public static final void drawTip(Graphics graphics) {
       graphics.setColor(0);
       graphics.fillRect(0, 0, Barraki.canvasWidth, Barraki.canvasHeight);
       Game.drawTextCentered(graphics, 100, Game.textToGlyphs("" + (tipIndex + 1)), 1);
    }

    /**
     * Starts a 20-frame transition to target. When the target is the result screen (8) or the
     * first tower selection (0), it also decides whether an unlock screen (11) must come first.
     * Reaching the result screen marks every zone and tower of the next level as unlocked in the
     * saved byte arrays "ulz" (index id - 1) and "ult" (index id - 105); these are stored only in
     * mode 0. While unlockPending is set no new unlock is granted, which stops the transition from
     * 11 back to 8 from granting the same unlock again.
     */
    public static final void startTransition(int target) {
       scrollMax = 0;
       transitionStart = Game.frameNo;
       transitionMode = target;
       transitionActive = true;
       if(target == 8) {
          byte[] towers = SaveStore.getBytes("ult");
          byte[] zones = SaveStore.getBytes("ulz");
          if(Game.levelIndex < 15 && !unlockPending) {
             for(int i = 0; i < Game.zoneIds[Game.levelIndex + 1].length; ++i) {
                int zone = Game.zoneIds[Game.levelIndex + 1][i] - 1;
                if(zones[zone] == 0) {
                   zones[zone] = 1;
                   System.out.println("saving zone " + Game.zoneIds[Game.levelIndex + 1][i] + " to rms");
                }
             }

             for(int i = 0; i < Game.towerIds[Game.levelIndex + 1].length; ++i) {
                int tower = Game.towerIds[Game.levelIndex + 1][i] - 105;
                System.out.println("arrayPos: " + tower);
                if(towers[tower] == 0) {
                   towers[tower] = 1;
                   System.out.println("saving tower " + Game.towerIds[Game.levelIndex + 1][i] + " to rms");
                }

                // Tower ids 109, 111, 113 and 115 each open their unlock screen once, redirecting
                // the wipe to 11. If several appear in one level, all their flags are set but the
                // last one found decides the screen.
                switch(Game.towerIds[Game.levelIndex + 1][i]) {
                case 109:
                   if(!unlockedFlags[1]) {
                      unlockType = 2;
                      unlockPending = true;
                      transitionMode = 11;
                      unlockText = GameDataLoader.concatText(GameDataLoader.textTables[165], GameDataLoader.textTables[158 + unlockType - 1], 1, 1);
                      unlockedFlags[unlockType - 1] = true;
                   }
                   break;
                case 111:
                   if(!unlockedFlags[2]) {
                      unlockType = 3;
                      System.out.println("--------------------------> lightning");
                      unlockPending = true;
                      transitionMode = 11;
                      unlockText = GameDataLoader.concatText(GameDataLoader.textTables[165], GameDataLoader.textTables[158 + unlockType - 1], 1, 1);
                      unlockedFlags[unlockType - 1] = true;
                   }
                   break;
                case 113:
                   if(!unlockedFlags[3]) {
                      unlockType = 4;
                      System.out.println("--------------------------> air");
                      unlockPending = true;
                      transitionMode = 11;
                      unlockText = GameDataLoader.concatText(GameDataLoader.textTables[165], GameDataLoader.textTables[158 + unlockType - 1], 1, 1);
                      unlockedFlags[unlockType - 1] = true;
                   }
                   break;
                case 115:
                   if(!unlockedFlags[4]) {
                      unlockType = 5;
                      System.out.println("--------------------------> ice");
                      unlockPending = true;
                      transitionMode = 11;
                      unlockText = GameDataLoader.concatText(GameDataLoader.textTables[165], GameDataLoader.textTables[158 + unlockType - 1], 1, 1);
                      unlockedFlags[unlockType - 1] = true;
                   }
                }
             }
          } else if(Game.levelIndex == 15 && !unlockPending && !unlockedFlags[5]) {
             // Finishing level 15 grants the sixth unlock and sets the last saved tower entry.
             unlockType = 6;
             System.out.println("--------------------------> mask of life");
             unlockPending = true;
             transitionMode = 11;
             unlockText = GameDataLoader.concatText(GameDataLoader.textTables[165], GameDataLoader.textTables[158 + unlockType - 1], 1, 1);
             unlockedFlags[unlockType - 1] = true;
             towers[towers.length - 1] = 1;
          }

          if(Game.mode == 0) {
             SaveStore.putBytes("ult", towers);
             SaveStore.putBytes("ulz", zones);
          }

       } else if(target == 0 && Game.levelIndex == 0 && !unlockedFlags[0]) {
          // The first visit to tower selection on level 0 shows unlock 1 before it.
          unlockType = 1;
          System.out.println("--------------------------> laser");
          unlockPending = true;
          transitionMode = 11;
          unlockText = GameDataLoader.concatText(GameDataLoader.textTables[165], GameDataLoader.textTables[158 + unlockType - 1], 1, 1);
          unlockedFlags[unlockType - 1] = true;
       }
    }

    /**
     * Advances the running transition and relies on being called every frame. At exactly frame 10,
     * while the screen is covered, it prepares the screen named by transitionMode, tears down the
     * outgoing screenState, then swaps the two and resets the scroll. At frame 20 it ends the
     * transition.
     */
    public static final void updateTransition() {
       if(!transitionActive) {
          return;
       } else {
          if(Game.frameNo - transitionStart == 10) {
             int[] area;
             int savedState;
             switch(transitionMode) {
             // To tower selection. Coming from results raises and saves the level, coming from
             // difficulty clears the unlocks, and coming from an unlock panel frees the portrait.
             // Levels 0 to 15 then start in mode 0, with one box per grid place, staggered by grid
             // index so the boxes grow in turn.
             case 0:
                if(screenState == 8) {
                   ++Game.levelIndex;
                   System.out.println("LEVEL INCREASE: " + Game.levelIndex);
                   saveProgress();
                } else if(screenState == 20) {
                   Game.clearUnlockFlags();
                }

                if(screenState == 11) {
                   System.out.println("UNLOAD PORTRAIT");
                   portraitPanel = null;
                   System.gc();
                }

                if(Game.levelIndex < 16) {
                   Game.startLevel(0);
                   layoutTowerSelection(false);
                   clearBoxes();
                   area = layoutRects[layoutIndex];

                   for(int i = 0; i < smallTowerGrid.length; i += 3) {
                      // The delay i steps by 3 per box, so each box starts growing 3 frames after
                      // the one before it.
                      addBox(area[0] + smallTowerGrid[i], area[1] + smallTowerGrid[i + 1], GameEntities.SIZE_SMALL, GameEntities.SIZE_SMALL, i);
                   }

                   for(int i = 0; i < largeTowerGrid.length; i += 3) {
                      addBox(area[0] + largeTowerGrid[i], area[1] + largeTowerGrid[i + 1], GameEntities.SIZE_LARGE, GameEntities.SIZE_LARGE, i);
                   }

                   for(int i = 0; i < zoneGrid.length; i += 3) {
                      addBox(area[0] + zoneGrid[i], area[1] + zoneGrid[i + 1], Game.tileWidth, Game.tileHeight, i);
                   }

                   if(maxScroll > layoutRects[layoutIndex][3]) {
                      scrollOffset = 0;
                      scrollMax = maxScroll;
                      scrollArea = layoutRects[layoutIndex];
                   }

                   scrollArea = layoutRects[layoutIndex];
                }
                break;
             // Mode 1 tower selection: the same setup as above, after a fresh layoutScreens.
             case 1:
                saveTutorialDeclines();
                layoutScreens(true);
                Game.startLevel(1);
                layoutTowerSelection(false);
                clearBoxes();
                area = layoutRects[layoutIndex];

                for(int i = 0; i < smallTowerGrid.length; i += 3) {
                   addBox(area[0] + smallTowerGrid[i], area[1] + smallTowerGrid[i + 1], GameEntities.SIZE_SMALL, GameEntities.SIZE_SMALL, i);
                }

                for(int i = 0; i < largeTowerGrid.length; i += 3) {
                   addBox(area[0] + largeTowerGrid[i], area[1] + largeTowerGrid[i + 1], GameEntities.SIZE_LARGE, GameEntities.SIZE_LARGE, i);
                }

                for(int i = 0; i < zoneGrid.length; i += 3) {
                   addBox(area[0] + zoneGrid[i], area[1] + zoneGrid[i + 1], Game.tileSizeAlt, Game.tileHeight, i);
                }

                if(maxScroll > layoutRects[layoutIndex][3]) {
                   scrollOffset = 0;
                   scrollMax = maxScroll;
                   scrollArea = layoutRects[layoutIndex];
                }

                scrollArea = layoutRects[layoutIndex];
                break;
             case 3:
                Game.layoutText(GameDataLoader.textTables[12], 0, layoutIndex);
                break;
             case 4:
                Game.layoutText(useAltImage?GameDataLoader.textTables[5]:GameDataLoader.textTables[4], 0, layoutIndex);
                break;
             case 5:
                layoutHighScores();
                break;
             // Results: commit the unlock records in mode 0, lay out the table, and add its single
             // box.
             case 8:
                if(Game.mode == 0) {
                   SaveStore.updateRecord("ult");
                   SaveStore.updateRecord("ulz");
                }

                layoutLevelResult(false);
                clearBoxes();
                addBox(statBox[0], statBox[1], statBox[2], statBox[3], 0);
                if(screenState == 11) {
                   System.out.println("UNLOAD PORTRAIT");
                   portraitPanel = null;
                   System.gc();
                }
                break;
             // Into play. The menu panel is freed, then the HUD loads with screenState temporarily
             // set to 12, so any repaint during the load draws the loading ring from loadedCount
             // and loadTotal. Level 0 also saves progress.
             case 9:
                releaseMainPanel();
                savedState = screenState;
                screenState = 12;
                Barraki.loadedCount = 0;
                Barraki.loadTotal = GameDataLoader.setD.length;
                Game.loadHudImages();
                screenState = savedState;
                Game.setState(104);
                if(Game.levelIndex == 0) {
                   saveProgress();
                }

                Game.updateScroll();
                break;
             case 10:
                showMainMenu();
                Game.layoutText(demoText, 0, layoutIndex);
                break;
             // Unlock panel. Type 1 skips the banner and opens the panel box at once; the other
             // types show the banner first and add the box on confirm. The panel text and this
             // type's portrait sprite set load under screen 12, as above.
             case 11:
                clearBoxes();
                unlockBanner = true;
                if(unlockType == 1) {
                   unlockBanner = false;
                   addBox(layoutRects[layoutPanel][0] - 2, layoutRects[layoutPanel][1] - 2, layoutRects[layoutPanel][2] + 4, layoutRects[layoutPanel][3] + 4, 0);
                }

                savedState = screenState;
                Barraki.loadedCount = 0;
                Barraki.loadTotal = GameDataLoader.setH.length;
                screenState = 12;
                Game.layoutText(GameDataLoader.textTables[151 + unlockType - 1], 0, layoutPanel);
                GameDataLoader.loadSprites(GameDataLoader.WHITE_FONT_INDEX + unlockType - 1);
                portraitPanel = GameDataLoader.getSprite(GameDataLoader.PORTRAIT);
                screenState = savedState;
                break;
             case 13:
                saveTutorialDeclines();
                break;
             case 15:
                layoutLevelIntro(false);
                break;
             case 17:
                showNameEntry();
                break;
             // Ending: the type 7 panel, after which progress is saved with levelIndex briefly set
             // to 0, so the save starts over.
             case 19:
                unlockType = 7;
                unlockBanner = false;
                clearBoxes();
                addBox(layoutRects[layoutPanel][0] - 2, layoutRects[layoutPanel][1] - 2, layoutRects[layoutPanel][2] + 4, layoutRects[layoutPanel][3] + 4, 0);
                Game.layoutText(GameDataLoader.textTables[151 + unlockType - 1], 0, layoutPanel);
                GameDataLoader.loadSprites(GameDataLoader.WHITE_FONT_INDEX + unlockType - 1);
                portraitPanel = GameDataLoader.getSprite(GameDataLoader.PORTRAIT);
                int level = Game.levelIndex;
                Game.levelIndex = 0;
                saveProgress();
                Game.levelIndex = level;
                break;
             case 20:
                difficulty = SaveStore.getInt("dif");
                saveTutorialDeclines();
                break;
             case 22:
                Barraki.exitGame();
                break;
             // Back to the main menu, handled by the screen being left. Leaving play in mode 2
             // sets "tutp" to 1, which stops the tutorial offer. Leaving results in mode 1 with a
             // score that makes the table redirects the wipe to name entry. Leaving name entry
             // stores the score.
             case 50:
                if(screenState == 9) {
                   if(Game.mode == 2) {
                      SaveStore.putInt("tutp", 1);
                      SaveStore.updateRecord("tutp");
                   }

                   Game.clearUnlockFlags();
                   showMainMenu();
                } else if(screenState == 54) {
                   Game.clearUnlockFlags();
                   showMainMenu();
                } else if(screenState == 8) {
                   if(Game.mode == 1 && Barraki.highScores.isHighScore(Game.totalScore)) {
                      transitionMode = 17;
                      showNameEntry();
                   }
                } else if(screenState == 17) {
                   Barraki.highScores.insertScore(nameChars, Game.totalScore);
                   Barraki.highScores.saveScores();
                   showMainMenu();
                } else if(screenState == 19) {
                   showMainMenu();
                } else if(screenState == 8) {
                   showMainMenu();
                }
                break;
             // Into the pause menu: unless previousState is 9, the HUD images are reloaded under
             // screen 12.
             case 54:
                if(previousState != 9) {
                   releaseMainPanel();
                   savedState = screenState;
                   screenState = 12;
                   Barraki.loadedCount = 0;
                   Barraki.loadTotal = GameDataLoader.setD.length;
                   Game.loadHudImages();
                   screenState = savedState;
                }
             }

             // Teardown for the screen being left: options save their settings, play unloads the
             // HUD and reloads the menu graphics, and difficulty saves its choice.
             switch(screenState) {
             case 2:
                SaveStore.putInt("lang", languageIndex);
                SaveStore.updateRecord("com");
                SaveStore.updateRecord("sound");
                SaveStore.updateRecord("vibra");
                SaveStore.updateRecord("lang");
                break;
             case 9:
                Game.unloadHudImages();
                savedState = screenState;
                screenState = 12;
                Barraki.loadedCount = 0;
                Barraki.loadTotal = GameDataLoader.setE.length;
                loadMenuGraphics();
                screenState = savedState;
                if(!Game.paused) {
                   BattleEffects.clearAll();
                }
                break;
             case 20:
                SaveStore.putInt("dif", difficulty);
                SaveStore.updateRecord("dif");
             }

             // Sound stops when entering play or the pause menu.
             if(transitionMode == 9 || transitionMode == 54) {
                Sound.stopAll();
             }

             // Leaving the pause menu for anything but play swaps the HUD back for the menu
             // graphics.
             if(screenState == 54 && transitionMode != 9) {
                Game.unloadHudImages();
                savedState = screenState;
                screenState = 12;
                Barraki.loadedCount = 0;
                Barraki.loadTotal = GameDataLoader.setE.length;
                loadMenuGraphics();
                screenState = savedState;
             }

             previousState = screenState;
             screenState = transitionMode;
             scrollOffset = 0;
          }

          // A transition that ends on the title screen restarts its idle timer.
          if(Game.frameNo - transitionStart >= 20) {
             portraitShown = false;
             lastTransitionEnd = Game.frameNo;
             transitionActive = false;
             if(screenState == 77) {
                lastInputFrame = Game.frameNo;
             }
          }

       }
    }

    /**
     * Saves the in-memory tutorial decline count, but only while it is below 4.
     */
    private static void saveTutorialDeclines() {
       if(SaveStore.getInt("tutdec") < 4) {
          SaveStore.updateRecord("tutdec");
       }

    }

    /**
     * Two lines per entry, less one trailing gap; for example, 10 entries with a 10 pixel font
     * give 190.
     */
    private static void layoutHighScores() {
       scrollMax = HighScoreTable.names.length * Game.fontSmall.frameHeight * 2 - Game.fontSmall.frameHeight;
       scrollOffset = 0;
    }

    /**
     * Stores the level to resume from; any level past 15 is saved as 0.
     */
    private static void saveProgress() {
       System.out.println("------------------------------SAVING PROGRESS level: " + Game.levelIndex);
       if(Game.levelIndex < 16) {
          SaveStore.putInt("sgv", Game.levelIndex);
       } else {
          SaveStore.putInt("sgv", 0);
       }

       SaveStore.updateRecord("sgv");
    }

    /**
     * Per-frame menu update. While a transition is active it runs instead of the scroll and box
     * animation. The title screen draws lightning into the background each frame and moves to the
     * main menu after 127 idle frames. Name entry and the ending spawn random bursts in the top
     * half of the screen, and bubbles and effects advance unless the game is paused. Menu sound is
     * retriggered every 10 frames on screens up to 50.
     */
    public static final void update() {
       if(transitionActive) {
          updateTransition();
       } else {
          updateMenuScroll();
          updateBoxes();
       }

       if(screenState == 77 && !transitionActive) {
          drawLightning(mainPanel.def.frames[0].getGraphics(), 0, 12, false);
          previousState = 50;
          if(Game.frameNo - lastInputFrame > 127 && !transitionActive) {
             startTransition(50);
          }
       }

       if(screenState == 17 || screenState == 19) {
          if(Game.frameNo % 50 == 0) {
             BattleEffects.spawnBurst(19, Math.abs(Barraki.random.nextInt()) % Barraki.canvasWidth, Math.abs(Barraki.random.nextInt()) % (Barraki.canvasHeight >> 1));
          }

          if(Game.frameNo % 17 == 0) {
             BattleEffects.spawnBurst(21, Math.abs(Barraki.random.nextInt()) % Barraki.canvasWidth, Math.abs(Barraki.random.nextInt()) % (Barraki.canvasHeight >> 1));
          }
       }

       // Bubbles stop only when the game is paused on the pause menu; other effects stop whenever
       // it is paused.
       if(!Game.paused || screenState != 54) {
          BattleEffects.updateBubbles();
          if(!Game.paused) {
             BattleEffects.updateAll();
          }
       }

       rotateCorners();
       if(screenState <= 50 && Game.frameNo % 10 == 0 && transitionMode != 9 && screenState != 9) {
          Sound.play(0);
       }

    }

    /**
     * Handles one frame of menu keys for the current screen, reading BarrakiCanvas.keySnapshot for
     * presses and keyHeld for holds. No keys are handled during a transition.
     */
    public static final void handleInput() {
       if(transitionActive) {
          return;
       }

       switch(screenState) {
       case 0:
          // Back is accepted only on level 0: it goes to the main menu when there is no save, and
          // to the continue menu otherwise.
          if(BarrakiCanvas.keySnapshot[BarrakiCanvas.K_BACK] && Game.levelIndex == 0) {
             if(SaveStore.getInt("sgv") == 0) {
                startTransition(50);
             } else {
                startTransition(13);
             }
          }

          if(BarrakiCanvas.keySnapshot[BarrakiCanvas.K_CONFIRM]) {
             startTransition(15);
          }
          break;
       case 1:
          if(BarrakiCanvas.keySnapshot[BarrakiCanvas.K_BACK]) {
             Game.clearUnlockFlags();
             startTransition(50);
          }

          if(BarrakiCanvas.keySnapshot[BarrakiCanvas.K_CONFIRM]) {
             startTransition(9);
          }
          break;
       case 2:
          if(BarrakiCanvas.keySnapshot[BarrakiCanvas.K_BACK]) {
             if(Game.paused) {
                startTransition(54);
             } else {
                startTransition(50);
             }
          } else if(BarrakiCanvas.keySnapshot[BarrakiCanvas.K_MOVE_DOWN]) {
             // Up and down wrap through the rows and spawn ten particles along the new row.
             ++optionIndex;
             optionIndex %= optionIds.length;

             for(int i = 0; i < 10; ++i) {
                BattleEffects.spawn(7, (Barraki.canvasWidth >> 1) + Barraki.random.nextInt() % (Barraki.canvasWidth >> 2), optionRows[optionIndex] + (Game.fontSmall.frameHeight >> 1), 600, false, -1, -1);
             }
          } else if(BarrakiCanvas.keySnapshot[BarrakiCanvas.K_MOVE_UP]) {
             --optionIndex;
             if(optionIndex < 0) {
                optionIndex += optionIds.length;
             }

             for(int i = 0; i < 10; ++i) {
                BattleEffects.spawn(7, (Barraki.canvasWidth >> 1) + Barraki.random.nextInt() % (Barraki.canvasWidth >> 2), optionRows[optionIndex] + (Game.fontSmall.frameHeight >> 1), 600, false, -1, -1);
             }
          } else if(BarrakiCanvas.keySnapshot[BarrakiCanvas.K_MOVE_LEFT] || BarrakiCanvas.keySnapshot[BarrakiCanvas.K_MOVE_RIGHT] || BarrakiCanvas.keySnapshot[BarrakiCanvas.K_OK]) {
             // Left moves back one language, and right or OK moves forward. The on/off rows flip
             // their saved value by multiplying it by -1, so they must hold 1 or -1.
             int direction = BarrakiCanvas.keySnapshot[BarrakiCanvas.K_MOVE_LEFT]?-1:1;
             switch(optionIds[optionIndex]) {
             case 0:
                SaveStore.putInt("sound", SaveStore.getInt("sound") * -1);
                if(SaveStore.getInt("sound") == -1) {
                   Sound.stopAll();
                } else {
                   Sound.play(0);
                }
                break;
             case 1:
                SaveStore.putInt("vibra", SaveStore.getInt("vibra") * -1);
                if(SaveStore.getInt("vibra") == 1) {
                   GameDataLoader.vibrate(200);
                }
                break;
             case 2:
                languageIndex = (short)(languageIndex + direction);
                // Adding the length before the modulo keeps the result non-negative: with 5
                // languages, index 0 moving left becomes 4.
                languageIndex = (short)((languageNames.length + languageIndex) % languageNames.length);
                reloadLanguage();
                break;
             case 3:
                SaveStore.putInt("com", SaveStore.getInt("com") * -1);
             }
          }
          break;
       case 3:
          if(BarrakiCanvas.keySnapshot[BarrakiCanvas.K_BACK]) {
             if(Game.paused) {
                startTransition(54);
             } else {
                startTransition(50);
             }
          }
          break;
       case 4:
          if(BarrakiCanvas.keySnapshot[BarrakiCanvas.K_BACK]) {
             startTransition(50);
          }
          break;
       case 5:
          if(BarrakiCanvas.keySnapshot[BarrakiCanvas.K_BACK]) {
             startTransition(50);
          }
          break;
       // Confirm on results: in mode 0 it goes to the next tower selection, or to the ending after
       // level 15; other modes return to the menu.
       case 8:
          if(BarrakiCanvas.keySnapshot[BarrakiCanvas.K_CONFIRM]) {
             if(Game.mode == 0) {
                if(Game.levelIndex < 15) {
                   startTransition(0);
                } else {
                   startTransition(19);
                }
             } else {
                startTransition(50);
             }
          }
          break;
       case 10:
          if(BarrakiCanvas.keySnapshot[BarrakiCanvas.K_BACK]) {
             startTransition(50);
          } else if(BarrakiCanvas.keySnapshot[BarrakiCanvas.K_CONFIRM] && buyUrl != null) {
             platformOpenUrl(buyUrl, true);
          }
          break;
       // The first confirm drops the banner and grows the text panel. The next one leaves, either
       // to results or, for unlock 1, to tower selection. unlockPending is cleared after
       // startTransition, so that call cannot grant another unlock.
       case 11:
          if(BarrakiCanvas.keySnapshot[BarrakiCanvas.K_CONFIRM]) {
             if(unlockBanner) {
                unlockBanner = false;
                addBox(layoutRects[layoutPanel][0] - 2, layoutRects[layoutPanel][1] - 2, layoutRects[layoutPanel][2] + 4, layoutRects[layoutPanel][3] + 4, 0);
             } else {
                if(unlockType != 1) {
                   startTransition(8);
                } else {
                   startTransition(0);
                }

                unlockPending = false;
             }
          } else if(BarrakiCanvas.keySnapshot[BarrakiCanvas.K_BACK] && unlockType == 1) {
             startTransition(50);
          }
          break;
       case 13:
          // Continue menu: up or down toggles the row, and confirm either loads the save or asks
          // to start again. With the dialog open, confirm clears the unlocks and goes to
          // difficulty, and back closes the dialog.
          if(!inputDialogActive) {
             if(!BarrakiCanvas.keySnapshot[BarrakiCanvas.K_MOVE_DOWN] && !BarrakiCanvas.keySnapshot[BarrakiCanvas.K_MOVE_UP]) {
                if(BarrakiCanvas.keySnapshot[BarrakiCanvas.K_CONFIRM]) {
                   if(selectedRow == secondaryRow) {
                      Game.levelIndex = SaveStore.getInt("sgv");
                      Game.markUnlockFlags(Game.levelIndex);
                      difficulty = SaveStore.getInt("dif");
                      startTransition(0);
                   } else if(selectedRow == rowMax) {
                      showDialog(GameDataLoader.textTables[145], true, true, dialogOkType, false);
                   }
                } else if(BarrakiCanvas.keySnapshot[BarrakiCanvas.K_BACK]) {
                   startTransition(50);
                }
             } else {
                ++selectedRow;
                selectedRow %= 2;

                for(int i = 0; i < 10; ++i) {
                   BattleEffects.spawn(7, (Barraki.canvasWidth >> 1) + Barraki.random.nextInt() % (Barraki.canvasWidth >> 2), rowYDouble[selectedRow] + (Game.fontSmall.frameHeight >> 1), 600, false, -1, -1);
                }
             }
          } else if(BarrakiCanvas.keySnapshot[BarrakiCanvas.K_CONFIRM]) {
             Game.clearUnlockFlags();
             startTransition(20);
             hideDialog();
          } else if(BarrakiCanvas.keySnapshot[BarrakiCanvas.K_BACK]) {
             hideDialog();
          }
          break;
       case 14:
          if(BarrakiCanvas.keySnapshot[BarrakiCanvas.K_CONFIRM]) {
             startTransition(22);
             hideDialog();
          } else if(BarrakiCanvas.keySnapshot[BarrakiCanvas.K_BACK]) {
             screenState = 50;
             hideDialog();
          }
          break;
       case 15:
          if(BarrakiCanvas.keySnapshot[BarrakiCanvas.K_BACK]) {
             if(Game.levelIndex == 0) {
                startTransition(0);
             }
          } else if(BarrakiCanvas.keySnapshot[BarrakiCanvas.K_CONFIRM]) {
             startTransition(9);
          } else if(BarrakiCanvas.keySnapshot[BarrakiCanvas.K_MOVE_RIGHT]) {
             // Left and right cycle through the slots; left adds slotCount - 1 instead of
             // subtracting 1 to stay non-negative. The scroll range follows the new slot.
             ++selectedSlot;
             selectedSlot %= slotCount;
             scrollMax = slotHeights[selectedSlot];
             scrollOffset = 0;
          } else if(BarrakiCanvas.keySnapshot[BarrakiCanvas.K_MOVE_LEFT]) {
             selectedSlot += slotCount - 1;
             selectedSlot %= slotCount;
             scrollMax = slotHeights[selectedSlot];
             scrollOffset = 0;
          }
          break;
       // Tutorial offer dialog: confirm starts mode 2 play, while back counts a decline and
       // continues to what the chosen menu item would have done.
       case 16:
          if(BarrakiCanvas.keySnapshot[BarrakiCanvas.K_CONFIRM]) {
             Game.startLevel(2);
             startTransition(9);
             hideDialog();
          } else if(BarrakiCanvas.keySnapshot[BarrakiCanvas.K_BACK]) {
             SaveStore.putInt("tutdec", SaveStore.getInt("tutdec") + 1);
             hideDialog();
             if(menuSelected == 0) {
                if(SaveStore.getInt("sgv") == 0) {
                   startTransition(20);
                } else {
                   System.out.println("-------------------------------> LEVEL SAVED: " + SaveStore.getInt("sgv"));
                   startTransition(13);
                }
             } else if(menuSelected == 1) {
                startTransition(1);
             }
          }
          break;
       case 17:
       case 50:
       case 54:
          // A fresh press restarts the repeat timer. A held key repeats every second frame once it
          // has been held longer than Game.holdRepeatMs.
          if(BarrakiCanvas.keySnapshot[BarrakiCanvas.K_MOVE_LEFT] || BarrakiCanvas.keySnapshot[BarrakiCanvas.K_MOVE_RIGHT]) {
             lastKeyTime = System.currentTimeMillis();
          }

          long heldTime = System.currentTimeMillis() - lastKeyTime;
          if((BarrakiCanvas.keySnapshot[BarrakiCanvas.K_MOVE_LEFT] || BarrakiCanvas.keyHeld[BarrakiCanvas.K_MOVE_LEFT] && heldTime > Game.holdRepeatMs && Game.frameNo % 2 == 0) && !inputDialogActive) {
             lastInputFrame = Game.frameNo;
             int previous = menuSelected;
             --menuSelected;
             menuSelected = (menuTexts.length + menuSelected) % menuTexts.length;
             // The target shifts by the distance between the two item centres: half of each width
             // plus the gap.
             scrollTarget -= 30 + (menuWidths[menuSelected] >> 1) + (menuWidths[previous] >> 1);
          } else if((BarrakiCanvas.keySnapshot[BarrakiCanvas.K_MOVE_RIGHT] || BarrakiCanvas.keyHeld[BarrakiCanvas.K_MOVE_RIGHT] && heldTime > Game.holdRepeatMs && Game.frameNo % 2 == 0) && !inputDialogActive) {
             int previous = menuSelected;
             ++menuSelected;
             menuSelected %= menuTexts.length;
             scrollTarget += 30 + (menuWidths[menuSelected] >> 1) + (menuWidths[previous] >> 1);
          } else {
             if(BarrakiCanvas.keySnapshot[BarrakiCanvas.K_BACK]) {
                if(screenState == 17 && inputDialogActive) {
                   hideDialog();
                   if(nameChars[0] < 0) {
                      nameChars = GameDataLoader.encodeText("JOHN DOE", true);
                   }

                   startTransition(50);
                }
                break;
             }

             if(BarrakiCanvas.keySnapshot[BarrakiCanvas.K_CONFIRM]) {
                int[] ids = getMenuIds();
                scrollCurrent = scrollTarget;
                if(screenState == 17) {
                   // Item 27 deletes, item 26 finishes, and any other item types its glyph.
                   if(menuSelected == 27) {
                      typeCharacter(-1);
                   } else if(menuSelected == 26) {
                      // With a high-score URL, the first finish asks for confirmation. Finishing
                      // with that dialog open, or with no URL at all, submits.
                      if(!inputDialogActive && highscoreUrl != null) {
                         showDialog(GameDataLoader.textTables[206], true, true, dialogOkType, false);
                      } else {
                         String name = "";

                         // Builds a plain name from the glyphs whose low byte is below the small
                         // font's frame count, turning each into 'A' plus that value. An empty
                         // name gets a default.
                         for(int i = 0; i < nameChars.length; ++i) {
                            if((nameChars[i] & 255) < Game.fontSmall.frameCount) {
                               name = name + (char)(65 + (nameChars[i] & 255));
                            }
                         }

                         if(nameChars[0] < 0) {
                            name = "JOHN DOE";
                            nameChars = GameDataLoader.encodeText("JOHN DOE", true);
                         }

                         if(highscoreUrl != null) {
                            String url = buildHighscoreUrl(highscoreUrl, Game.totalScore, languageCodes[languageIndex], name);
                            // If the browser request fails, the screen returns to the menu; on
                            // success, platformOpenUrl has already stored the score.
                            if(!platformOpenUrl(url, false)) {
                               startTransition(50);
                            }
                         } else {
                            startTransition(50);
                         }
                      }
                   } else {
                      typeCharacter(ids[menuSelected]);
                   }
                } else {
                   // Ids 0 and 1 start play, routed through the demo limit and then the tutorial
                   // offer (shown while "tutp" is -1 and fewer than two declines are saved); id 0
                   // then goes to difficulty or continue depending on the save. Ids 2 to 5 open
                   // the screen with the same number, 6 and 7 open the quit and portal dialogs,
                   // and 9 to 11 are the pause and tutorial actions.
                   switch(ids[menuSelected]) {
                   case 0:
                      if(Barraki.demoMode && Barraki.remainingSeconds <= 0) {
                         startTransition(10);
                      } else if(SaveStore.getInt("tutp") == -1 && SaveStore.getInt("tutdec") < 2) {
                         showDialog(GameDataLoader.textTables[146], true, true, dialogOkType, false);
                         screenState = 16;
                      } else if(SaveStore.getInt("sgv") == 0) {
                         Game.clearUnlockFlags();
                         startTransition(20);
                      } else {
                         startTransition(13);
                      }
                      break;
                   case 1:
                      if(Barraki.demoMode && Barraki.remainingSeconds <= 0) {
                         startTransition(10);
                      } else if(SaveStore.getInt("tutp") == -1 && SaveStore.getInt("tutdec") < 2) {
                         showDialog(GameDataLoader.textTables[146], true, true, dialogOkType, false);
                         screenState = 16;
                      } else {
                         startTransition(1);
                      }
                      break;
                   case 2:
                      startTransition(2);
                      break;
                   case 3:
                      startTransition(3);
                      break;
                   case 4:
                      startTransition(4);
                      break;
                   case 5:
                      startTransition(5);
                      break;
                   case 6:
                      screenState = 14;
                      showDialog(GameDataLoader.textTables[143], true, true, dialogOkType, false);
                      break;
                   case 7:
                      if(!inputDialogActive) {
                         screenState = 18;
                         showDialog(GameDataLoader.textTables[207], true, true, dialogOkType, false);
                      }
                      break;
                   case 8:
                      startTransition(17);
                      break;
                   // Sets Game state 107 and asks for confirmation with a text chosen by mode and
                   // level: 144 in mode 0 after level 0, 148 in mode 2 after level 0, and 147 in
                   // mode 1 or on level 0.
                   case 9:
                      Game.setState(107);
                      if(Game.mode == 0 && Game.levelIndex > 0) {
                         showDialog(GameDataLoader.textTables[144], true, true, dialogOkType, false);
                      } else if(Game.mode != 1 && Game.levelIndex != 0) {
                         if(Game.mode == 2) {
                            showDialog(GameDataLoader.textTables[148], true, true, dialogOkType, false);
                         }
                      } else {
                         showDialog(GameDataLoader.textTables[147], true, true, dialogOkType, false);
                      }
                      break;
                   case 10:
                      Game.setPaused(false);
                      break;
                   case 11:
                      Game.startLevel(2);
                      startTransition(9);
                   }
                }
             }
          }
          break;
       // Portal dialog: confirm opens the portal URL and returns to the menu, while back just
       // closes the dialog.
       case 18:
          if(BarrakiCanvas.keySnapshot[BarrakiCanvas.K_CONFIRM]) {
             platformOpenUrl(portalUrl, false);
             screenState = 50;
          } else if(BarrakiCanvas.keySnapshot[BarrakiCanvas.K_BACK]) {
             screenState = 50;
             hideDialog();
          }
          break;
       case 19:
          if(BarrakiCanvas.keySnapshot[BarrakiCanvas.K_CONFIRM]) {
             startTransition(50);
          }
          break;
       case 20:
          if(BarrakiCanvas.keySnapshot[BarrakiCanvas.K_BACK]) {
             startTransition(50);
          } else if(BarrakiCanvas.keySnapshot[BarrakiCanvas.K_CONFIRM]) {
             startTransition(0);
          } else if(BarrakiCanvas.keySnapshot[BarrakiCanvas.K_MOVE_DOWN]) {
             ++difficulty;
             difficulty %= difficultyIds.length;

             for(int i = 0; i < 10; ++i) {
                BattleEffects.spawn(7, (Barraki.canvasWidth >> 1) + Barraki.random.nextInt() % (Barraki.canvasWidth >> 2), difficultyRows[difficulty] + (Game.fontSmall.frameHeight >> 1), 600, false, -1, -1);
             }
          } else if(BarrakiCanvas.keySnapshot[BarrakiCanvas.K_MOVE_UP]) {
             --difficulty;
             if(difficulty < 0) {
                difficulty += difficultyIds.length;
             }

             for(int i = 0; i < 10; ++i) {
                BattleEffects.spawn(7, (Barraki.canvasWidth >> 1) + Barraki.random.nextInt() % (Barraki.canvasWidth >> 2), difficultyRows[difficulty] + (Game.fontSmall.frameHeight >> 1), 600, false, -1, -1);
             }
          }
          break;
       case 21:
          if(BarrakiCanvas.keySnapshot[BarrakiCanvas.K_CONFIRM]) {
             startTransition(21);
             // Picks a random tip from 0 to 5 for the next tip screen.
             tipIndex = Math.abs(Barraki.random.nextInt()) % 6;
          }
          break;
       // Confirm on the title screen lights the whole portrait at once and jumps to the main menu
       // without a wipe.
       case 77:
          if(BarrakiCanvas.keySnapshot[BarrakiCanvas.K_CONFIRM]) {
             drawLightning(mainPanel.def.frames[0].getGraphics(), 0, 12, true);
             BattleEffects.clearAll();
             screenState = 50;
          }
       }

    }

    /**
     * Loads the chosen language's texts and the URLs that depend on them, then rebuilds the
     * carousel keeping the current item, because the item widths change with the text.
     */
    private static void reloadLanguage() {
       GameDataLoader.loadTextTables("lan__" + languageCodes[languageIndex] + ".txt_conv");
       if(Barraki.demoMode) {
          GameDataLoader.loadDemoText();
       }

       GameDataLoader.loadPortalUrl();
       GameDataLoader.loadCommunityUrl();
       setMenu(false, false);
    }

    /**
     * Hands url to the MIDlet's platformRequest. On success it stores a pending high score when on
     * name entry, then mutes sound and stops the game loop. On any exception it closes the dialog
     * and returns false.
     */
    private static boolean platformOpenUrl(String url, boolean fromCredits) {
       boolean failed = false;

       try {
          GameDataLoader.midlet.platformRequest(url);
       } catch (Exception e) {
          failed = true;
       }

       boolean opened = true;
       if(!failed) {
          if(screenState == 17) {
             Barraki.highScores.insertScore(nameChars, Game.totalScore);
             Barraki.highScores.saveScores();
          }

          afterPlatformRequest();
       } else {
          opened = false;
          hideDialog();
       }

       return opened;
    }

    private static void afterPlatformRequest() {
       Sound.mute();
       Game.loopActive = false;
    }

    /**
     * Intro loop run before the game starts. Each frame it sleeps for frameDelay, handles the
     * chooser and sound question, clears all key state so a press acts only once, grows the splash
     * frame, requests a repaint and counts the frame. It ends when handleIntroInput clears
     * running, and exceptions are swallowed so one bad frame does not stop the intro.
     */
    public static final void runIntro() {
       while(running) {
          try {
             Thread.sleep((long)Game.frameDelay);
             handleIntroInput();
             // startFrame equals frameNo on the frame the language is confirmed, so the chosen
             // language's texts load before the splash shows.
             if(startFrame == Game.frameNo) {
                GameDataLoader.loadTextTables("lan__" + languageCodes[languageIndex] + ".txt_conv");
             }

             BarrakiCanvas.clearSnapshot();
             BarrakiCanvas.clearHeld();
             if(screenState == 76) {
                splashSize[0] += 2;
                splashSize[1] += 2;
                // Every animPeriod frames the next splash image shows, in a frame 12 pixels larger
                // than the image. After the last image, the images are freed and the sound
                // question (80) follows.
                if((Game.frameNo - startFrame) % animPeriod == 0 && Game.frameNo - startFrame > 0) {
                   if(splashIndex < splashImages.length - 1) {
                      ++splashIndex;
                      splashSize[0] = splashImages[splashIndex].getWidth() + 12;
                      splashSize[1] = splashImages[splashIndex].getHeight() + 12;
                   } else {
                      releaseSplashImages();
                      screenState = 80;
                   }
                }
             }

             Barraki.gameCanvas.requestRepaint();
             ++Game.frameNo;
          } catch (Exception e) {
             ;
          }
       }

    }

    /**
     * Keys for the chooser and the sound question. Confirming a language saves it along with
     * "selected" = 1, so later launches skip the chooser, and starts the splash at the first
     * image's size. Either answer to the sound question stores 1 or -1 under "sound", moves to 75
     * and stops runIntro.
     */
    public static final void handleIntroInput() {
       switch(screenState) {
       case 78:
          if(BarrakiCanvas.keySnapshot[BarrakiCanvas.K_CONFIRM]) {
             SaveStore.putInt("lang", languageIndex);
             SaveStore.putInt("selected", 1);
             SaveStore.updateRecord("lang");
             SaveStore.updateRecord("selected");
             screenState = 76;
             splashIndex = 0;
             splashSize[0] = splashImages[splashIndex].getWidth();
             splashSize[1] = splashImages[splashIndex].getHeight();
             startFrame = Game.frameNo;
          } else if(BarrakiCanvas.keySnapshot[BarrakiCanvas.K_MOVE_RIGHT]) {
             ++languageIndex;
             languageIndex = (short)(languageIndex % languageCodes.length);
          } else if(BarrakiCanvas.keySnapshot[BarrakiCanvas.K_MOVE_LEFT]) {
             --languageIndex;
             if(languageIndex < 0) {
                languageIndex = (short)(languageCodes.length - 1);
             }
          }
          break;
       case 80:
          if(BarrakiCanvas.keySnapshot[BarrakiCanvas.K_CONFIRM]) {
             SaveStore.putInt("sound", 1);
             SaveStore.updateRecord("sound");
             screenState = 75;
             running = false;
             return;
          }

          if(BarrakiCanvas.keySnapshot[BarrakiCanvas.K_BACK]) {
             SaveStore.putInt("sound", -1);
             SaveStore.updateRecord("sound");
             screenState = 75;
             running = false;
          }
       }

    }

    /**
     * Startup loading with progress counters. Fonts come first, then the language list, a probe
     * for each language's text file, the URLs and demo text, and the splash images. The chooser
     * (78) is shown only when no language was ever selected and more than one text file exists;
     * otherwise the current language loads and the splash (76) starts.
     */
    public static final void loadResources() {
       Barraki.loadedCount = 0;
       Barraki.loadTotal = GameDataLoader.setA.length;
       loadFonts();
       Barraki.loadedCount = 0;
       Barraki.loadTotal = GameDataLoader.setB.length + GameDataLoader.setC.length + GameDataLoader.setF.length + GameDataLoader.setE.length + GameDataLoader.setG.length;
       int found = 0;

       try {
          GameDataLoader.loadLanguages("lang.txt");
       } catch (Exception e) {
          ("" + e.getClass() + " - " + e.getMessage()).toString();
          e.printStackTrace();
       }

       boolean[] present = new boolean[languageCodes.length];

       // A language counts as present when checkResource on its text file does not throw.
       for(int i = 0; i < languageCodes.length; ++i) {
          try {
             System.out.println("code: " + languageCodes[i]);
             GameDataLoader.checkResource("lan__" + languageCodes[i] + ".txt_conv");
             ++found;
             present[i] = true;
          } catch (Exception e) {
             ("" + e.getClass() + " - " + e.getMessage()).toString();
             present[i] = false;
          }
       }

       if(SaveStore.getInt("selected") == 0 && found > 1) {
          screenState = 78;
       }

       int slot = 0;
       availableLanguages = new int[found];

       for(int i = 0; i < present.length; ++i) {
          if(present[i]) {
             availableLanguages[slot] = i;
             ++slot;
          }
       }

       GameDataLoader.loadPortalUrl();
       GameDataLoader.loadCommunityUrl();
       GameDataLoader.loadDemoText();
       int splashCount = 0;

       try {
          // count splash images until the next one is missing
          while(true) {
             GameDataLoader.checkResource("splash" + (splashCount + 1) + ".png");
             ++splashCount;
          }
       } catch (Exception e) {
          ("" + e.getClass() + " - " + e.getMessage()).toString();
          // Counting ends only through the exception for the first missing file, so all the later
          // setup lives in this catch; with three files present, splashCount is 3.
          splashImages = new Image[splashCount];

          try {
             for(int i = 0; i < splashImages.length; ++i) {
                splashImages[i] = Image.createImage("/res/splash" + (i + 1) + ".png");
             }

             splashSize[0] = splashImages[splashIndex].getWidth();
             splashSize[1] = splashImages[splashIndex].getHeight();
          } catch (Exception imageError) {
             ;
          }

          if(SaveStore.getInt("selected") != 0 || found < 2) {
             GameDataLoader.loadTextTables("lan__" + languageCodes[languageIndex] + ".txt_conv");
             screenState = 76;
          }

       }
    }

    /**
     * Clears the splash image references so the images can be collected; the array keeps its
     * length.
     */
    public static final void releaseSplashImages() {
       for(int i = 0; i < splashImages.length; ++i) {
          splashImages[i] = null;
       }

       System.gc();
    }

    /**
     * Loads the standard sprite set and takes the two fonts, the soft keys, the arrows and the
     * cursor from it. initGraphics and layoutScreens depend on these.
     */
    public static final void loadFonts() {
       GameDataLoader.loadSprites(GameDataLoader.STD_RES_INDEX);
       Game.fontSmall = GameDataLoader.getSprite(GameDataLoader.SMALL_FONT);
       Game.fontLarge = GameDataLoader.getSprite(GameDataLoader.LARGE_FONT);
       softKeyPanel = GameDataLoader.getSprite(GameDataLoader.SOFT_KEYS);
       arrowPanel = GameDataLoader.getSprite(GameDataLoader.ARROWS);
       cursorPanel = GameDataLoader.getSprite(GameDataLoader.CURSOR);
    }

    /**
     * Shows a dialog: stores its text and which soft keys to show, and lays the text out for the
     * rectangle matching buttonType. While inputDialogActive is set, handleInput routes confirm
     * and back to the dialog.
     */
    public static final void showDialog(int[] text, boolean hasLeft, boolean hasRight, byte buttonType, boolean unused) {
       dialogText = text;
       dialogHasLeft = hasLeft;
       dialogHasRight = hasRight;
       dialogButtonType = buttonType;
       if(buttonType == dialogOkType) {
          Game.layoutText(text, 0, layoutSoft);
       } else {
          Game.layoutText(text, 0, layoutDialog);
       }

       inputDialogActive = true;
    }

    public static final void hideDialog() {
       inputDialogActive = false;
       dialogText = null;
    }

    /**
     * Draws the dialog text in the same rectangle showDialog laid it out for, with the left and
     * right soft key icons in its bottom corners. Button types other than OK and cancel draw no
     * text.
     */
    public static final void drawDialog(Graphics graphics) {
       int[] rect = layoutRects[layoutSoft];
       if(dialogButtonType == dialogCancelType) {
          rect = layoutRects[layoutDialog];
       }

       if(dialogButtonType == dialogOkType) {
          Game.drawTextLinesDefault(dialogText, graphics, rect, 0, 6, 0, 0, false);
       } else if(dialogButtonType == dialogCancelType) {
          Game.drawTextLinesDefault(dialogText, graphics, rect, 0, 5, 0, 0, false);
       }

       if(dialogHasLeft) {
          softKeyPanel.frameOffset = iconLeft;
          softKeyPanel.setPosition(rect[0] + 1, rect[1] + rect[3] - softKeyPanel.frameHeight - 1 + 2);
          softKeyPanel.draw(graphics);
       }

       if(dialogHasRight) {
          softKeyPanel.frameOffset = iconRight;
          softKeyPanel.setPosition(rect[0] + rect[2] - softKeyPanel.frameWidth - 1, rect[1] + rect[3] - softKeyPanel.frameHeight - 1 + 2);
          softKeyPanel.draw(graphics);
       }

    }

    /**
     * Draws the soft key icon (a softKeyPanel frame) at the left, middle or right, vertically
     * centred in the footer.
     */
    public static final void drawSoftKey(Graphics graphics, int icon, int align) {
       softKeyPanel.frameOffset = icon;
       if(align == alignLeft) {
          softKeyPanel.setPosition(2, Barraki.canvasHeight - (footerHeight >> 1) - (softKeyPanel.frameHeight >> 1) - 1);
       }

       if(align == alignCenter) {
          softKeyPanel.setPosition((Barraki.canvasWidth >> 1) - (softKeyPanel.frameWidth >> 1), Barraki.canvasHeight - (footerHeight >> 1) - (softKeyPanel.frameHeight >> 1) - 1);
       }

       if(align == alignRight) {
          softKeyPanel.setPosition(Barraki.canvasWidth - softKeyPanel.frameWidth - 2, Barraki.canvasHeight - (footerHeight >> 1) - (softKeyPanel.frameHeight >> 1) - 1);
       }

       softKeyPanel.draw(graphics);
    }

    /**
     * Lightning sweep over the portrait mask, drawn in white into graphics 24 pixels below the
     * mask's own coordinates; the scan skips row 0. A pixel lights when its nonzero mask value is
     * within 2 of a threshold that falls by 2 per frame since lastInputFrame. Ten frames after
     * input, for example, the threshold is 235 and values 234 to 236 light. With full set the
     * tolerance is 255, which lights almost every masked pixel.
     */
    public static final void drawLightning(Graphics graphics, int offsetX, int offsetY, boolean full) {
       int count = 0;
       prevCenterX = lightCenterX;
       prevCenterY = lightCenterY;
       lightCenterX = 0;
       lightCenterY = 0;

       for(int x = portraitWidth - 1; x >= 0; --x) {
          for(int y = portraitHeight - 1; y > 0; --y) {
             int index = y * portraitWidth + x;
             if(Math.abs((portraitMask[index] & 255) - (255 - (Game.frameNo - lastInputFrame << 1))) < (full?255:2) && (portraitMask[index] & 255) > 0) {
                graphics.setColor(16777215);
                graphics.drawLine(x + 0, y + 24, x + 0, y + 24);
                lightCenterX += x;
                lightCenterY += y;
                ++count;
             }
          }
       }

       // In the per-frame mode, ten particles spawn at the average of the lit pixels, in screen
       // space. A frame with no lit pixels reuses the previous frame's centre.
       if(!full) {
          if(count != 0) {
             // (sum << 8) / count >> 8 gives the integer mean; for example, an x sum of 300 over 4
             // pixels gives 75.
             lightCenterX = (lightCenterX << 8) / count >> 8;
             lightCenterY = (lightCenterY << 8) / count >> 8;
          } else {
             lightCenterX = prevCenterX;
             lightCenterY = prevCenterY;
          }

          for(int i = 0; i < 10; ++i) {
             BattleEffects.spawn(4, lightCenterX + mainPanel.posX + 0, lightCenterY + 24 + mainPanel.posY, 1400, false, -1, -1);
          }
       }

    }

    /**
     * Fills each of the four rows with the column numbers 0 to 175.
     */
    public static final void initBitmapIndex() {
       for(int x = 0; x < bitmapWidth; ++x) {
          for(int row = 0; row < bitmapRows; ++row) {
             bitmapIndex[row * bitmapWidth + x] = x;
          }
       }

    }

    /**
     * Builds the high-score submission URL: the base URL, then "=" and the 32-digit id, the
     * language code, a signature and the name. The signature mixes the score with a checksum
     * seeded from the id and stepped as many times as the GID value in the base URL.
     */
    public static final String buildHighscoreUrl(String baseUrl, int score, String language, String name) {
       System.out.println("guidFirstLaunch = " + guidFirstLaunch);
       System.out.println("guidRandomValue = " + guidRandomValue);
       System.out.println("guidFirstPressedKey = " + guidFirstPressedKey);
       String guid = buildGuid();
       String signature = hashHex(score, computeChecksum(guid, parseGid(baseUrl)));
       String url = baseUrl + "=" + guid + "&l=" + language + "&s=" + signature + "&n=" + name;
       return url;
    }

    /**
     * Joins 16 hex digits of guidFirstLaunch with 8 digits each of guidFirstPressedKey and
     * guidRandomValue, most significant digit first.
     */
    public static final String buildGuid() {
       char[] chars = new char[32];
       writeHex(chars, 0, 16, guidFirstLaunch);
       writeHex(chars, 16, 8, guidFirstPressedKey);
       writeHex(chars, 24, 8, guidRandomValue);
       return new String(chars);
    }

    /**
     * Packs up to the first 16 hex digits of text into a long: each digit is ORed into the low
     * four bits, then the value shifts left by 4. A character outside the hex alphabet counts as
     * 15, because -1 & 15 is 15. The generator is then seeded and its rounds-th value is returned;
     * a rounds of 1 or less still returns the first value.
     */
    private static int computeChecksum(String text, int rounds) {
       long value = 0L;

       for(int i = 0; i < text.length() && i < 16; ++i) {
          value = (value | 15 & "0123456789abcdef".indexOf(text.charAt(i))) << 4;
       }

       seedRandom(value);

       for(int i = 0; i < rounds - 1; ++i) {
          nextRandom();
       }

       return nextRandom();
    }

    /**
     * Returns a check byte followed by first XOR second in hex. The check byte makes the four
     * bytes of the XOR plus itself sum to 0 modulo 256, and it is padded to two digits. For
     * example, an XOR of 0x102 has a byte sum of 3, so the check is 253 and the result is "fd102".
     */
    private static String hashHex(int first, int second) {
       int mixed = first ^ second;
       int check = 256 - ((mixed & 255) + (mixed >> 8 & 255) + (mixed >> 16 & 255) + (mixed >> 24 & 255) & 255) & 255;
       StringBuffer buffer = new StringBuffer();
       String hex;
       if((hex = Integer.toHexString(check)).length() != 2) {
          buffer.append('0');
       }

       buffer.append(hex);
       buffer.append(Integer.toHexString(mixed));
       return buffer.toString();
    }

    /**
     * Seeds the generator with the seed truncated to 32 bits plus a fixed offset, using the offset
     * alone if that sum is zero. The multiplier and increment are both derived from the seed.
     */
    private static void seedRandom(long seed) {
       randSeed = (int)seed + 19760418;
       if(0 == randSeed) {
          randSeed = 19760418;
       }

       randMul = randSeed * randSeed * 3 + randSeed;
       randAdd = randSeed * randSeed * 7 + randSeed;
    }

    /**
     * One step: multiply, add, then shift right arithmetically by 4, all wrapping in 32 bits. The
     * shifted value is both the new state and the result.
     */
    private static int nextRandom() {
       randSeed *= randMul;
       randSeed += randAdd;
       randSeed >>= 4;
       return randSeed;
    }

    /**
     * Reads the number after "GID=" up to the next '&' or the end of the string, so
     * "...GID=42&x=1" gives 42. A missing GID gives 0, and a non-numeric value makes
     * Integer.parseInt throw NumberFormatException.
     */
    private static int parseGid(String url) {
       int start;
       if((start = url.indexOf("GID=")) < 0) {
          return 0;
       } else {
          start += 4;
          int end;
          if((end = url.indexOf("&", start)) < 0) {
             end = url.length();
          }

          return Integer.parseInt(url.substring(start, end));
       }
    }

    /**
     * Writes the low digits nibbles of value as lowercase hex, most significant first; for
     * example, value 0x1A with 4 digits writes "001a". Int arguments widen to long, so only their
     * low digits nibbles appear.
     */
    private static void writeHex(char[] chars, int offset, int digits, long value) {
       for(int i = digits - 1; i >= 0; --i) {
          chars[offset++] = "0123456789abcdef".charAt((int)(value >>> 4 * i) & 15);
       }

    }
}
