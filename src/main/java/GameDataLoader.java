/*
 * Loads the game's resources and configuration and writes the results into static fields of Game,
 * GameEntities, Creep, GameScreen and this class. Sprite sets come from packed resource files
 * chosen by index. Level, tower, creep and dialog settings come from tagged text files read into a
 * 10000-byte buffer, tile maps and paths from binary .exp files, and UI strings from a binary
 * table file and lang.txt. Text is kept as int arrays of glyph codes from charCode, with each
 * glyph's advance width packed into bits 16 to 23 by applyFontOffsets, so Game.fontSmall and
 * Game.fontLarge must be loaded before text gets real widths. loadLanguages must run before
 * loadDemoText and loadTextTables, which read GameScreen.languageCodes, and loadDemoText sets
 * Barraki.demoMode, which loadTextTables reads.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;

/**
 * Every member is static, so all loaded data is shared program-wide and a later load of the same
 * kind overwrites the earlier result.
 */
public final class GameDataLoader {
    /**
     * Must be assigned before loadTextTables, which reads its MIDlet-Version property, and before
     * vibrate, which needs it to get the Display; in both places a null value ends in a caught
     * exception.
     */
    public static Barraki midlet;
    /**
     * Resource indices 0 to 13; when passed to loadSprites, each selects both a file name in
     * resourceNames and a row of setTable. The rows are not in index order, so MENU_INDEX (3)
     * picks setE and INGAME_U_INDEX (13) picks setD.
     */
    public static byte STD_RES_INDEX = 0;
    public static byte INGAME_INDEX = 1;
    public static byte INGAME2_INDEX = 2;
    public static byte MENU_INDEX = 3;
    public static byte PARTICLES_INDEX = 4;
    public static byte BIONICLES_INDEX = 5;
    public static byte WHITE_FONT_INDEX = 6;
    public static byte BLACK_FONT_INDEX = 7;
    public static byte YELLOW_FONT_INDEX = 8;
    public static byte GREEN_FONT_INDEX = 9;
    public static byte BLUE_FONT_INDEX = 10;
    public static byte RED_FONT_INDEX = 11;
    public static byte MASK_FONT_INDEX = 12;
    public static byte INGAME_U_INDEX = 13;
    /**
     * Slot numbers inside a loaded sprite set. Each group restarts at 0 and every value equals its
     * position in its set array, so the n-th sheet of a file lands in sprites[n].
     */
    public static byte SMALL_FONT = 0;
    public static byte LARGE_FONT = 1;
    public static byte SOFT_KEYS = 2;
    public static byte ARROWS = 3;
    public static byte CURSOR = 4;
    public static byte SET_B_0 = 0;
    public static byte SET_B_1 = 1;
    public static byte SET_B_2 = 2;
    public static byte SET_B_3 = 3;
    public static byte SET_B_4 = 4;
    public static byte SET_B_5 = 5;
    public static byte SET_B_6 = 6;
    public static byte SET_B_7 = 7;
    public static byte SET_B_8 = 8;
    public static byte SET_B_9 = 9;
    public static byte SET_B_10 = 10;
    public static byte SET_C_0 = 0;
    public static byte SET_C_1 = 1;
    public static byte SET_C_2 = 2;
    public static byte SET_C_3 = 3;
    public static byte SET_C_4 = 4;
    public static byte SET_C_5 = 5;
    public static byte SET_C_6 = 6;
    public static byte SET_C_7 = 7;
    public static byte SET_C_8 = 8;
    public static byte SET_C_9 = 9;
    public static byte SET_C_10 = 10;
    public static byte SET_D_0 = 0;
    public static byte SET_D_1 = 1;
    public static byte SET_D_2 = 2;
    public static byte SET_D_3 = 3;
    public static byte SET_D_4 = 4;
    public static byte SET_D_5 = 5;
    public static byte SET_D_6 = 6;
    public static byte SET_D_7 = 7;
    public static byte SET_D_8 = 8;
    public static byte SET_D_9 = 9;
    public static byte SET_D_10 = 10;
    /**
     * Slots of the four-entry set setE, which loadSprites(MENU_INDEX) fills.
     */
    public static byte MENU_BACKGROUND = 0;
    public static byte MENU_FOOTER = 1;
    public static byte MENU_HEADER = 2;
    public static byte MENU_PORTRAIT = 3;
    public static byte SET_F_0 = 0;
    public static byte SET_F_1 = 1;
    public static byte SET_F_2 = 2;
    public static byte SET_F_3 = 3;
    public static byte SET_F_4 = 4;
    public static byte SET_F_5 = 5;
    public static byte SET_F_6 = 6;
    public static byte SET_F_7 = 7;
    public static byte SET_F_8 = 8;
    public static byte SET_F_9 = 9;
    public static byte SET_F_10 = 10;
    public static byte SET_F_11 = 11;
    public static byte SET_G_0 = 0;
    /**
     * Single slot shared by the one-entry sets setH to setN, so loading any of them reads exactly
     * one sheet.
     */
    public static byte PORTRAIT = 0;
    /**
     * Each set array lists, in file order, the sprite slot for each sheet of one resource file;
     * its length is the number of sheets loadSprites builds.
     */
    public static int[] setA = new int[]{
        SMALL_FONT, LARGE_FONT, SOFT_KEYS, ARROWS, CURSOR
    };
    public static int[] setB = new int[]{
        SET_B_0, SET_B_1, SET_B_2, SET_B_3, SET_B_4, SET_B_5, SET_B_6, SET_B_7, SET_B_8, SET_B_9, SET_B_10
    };
    public static int[] setC = new int[]{
        SET_C_0, SET_C_1, SET_C_2, SET_C_3, SET_C_4, SET_C_5, SET_C_6, SET_C_7, SET_C_8, SET_C_9, SET_C_10
    };
    public static int[] setD = new int[]{
        SET_D_0, SET_D_1, SET_D_2, SET_D_3, SET_D_4, SET_D_5, SET_D_6, SET_D_7, SET_D_8, SET_D_9, SET_D_10
    };
    public static int[] setE = new int[]{
        MENU_BACKGROUND, MENU_FOOTER, MENU_HEADER, MENU_PORTRAIT
    };
    public static int[] setF = new int[]{
        SET_F_0, SET_F_1, SET_F_2, SET_F_3, SET_F_4, SET_F_5, SET_F_6, SET_F_7, SET_F_8, SET_F_9, SET_F_10, SET_F_11
    };
    public static int[] setG = new int[]{SET_G_0};
    public static int[] setH = new int[]{PORTRAIT};
    public static int[] setI = new int[]{PORTRAIT};
    public static int[] setJ = new int[]{PORTRAIT};
    public static int[] setK = new int[]{PORTRAIT};
    public static int[] setL = new int[]{PORTRAIT};
    public static int[] setM = new int[]{PORTRAIT};
    public static int[] setN = new int[]{PORTRAIT};
    /**
     * Row r is the slot list for resource index r. Row 3 is setE and row 13 is setD, so this order
     * must stay in step with the index constants and resourceNames; rows 5 to 12 hold one slot
     * each.
     */
    public static int[][] setTable = new int[][]{
        setA, setB, setC, setE, setF,
        setG, setH, setI, setJ, setK,
        setL, setM, setN, setD
    };
    /**
     * Holds only the most recently loaded set; loadSprites replaces the whole array, so slots from
     * an earlier set are gone after the next load.
     */
    public static Sprite[] sprites;
    /**
     * Filled by the static initializer at the end of the class, one name per resource index.
     */
    private static String[] resourceNames = new String[14];
    /**
     * Game.frameNo of the last vibration; starting at 5 means vibrate does nothing until frame 14.
     */
    private static int lastVibrateTime = 5;
    /**
     * Extra pixels added to every glyph width when applyFontOffsets measures with font 1
     * (Game.fontLarge).
     */
    public static int secondFontOffset = 1;
    /**
     * 208 encoded strings filled by loadTextTables; after loading, entry 12 holds the joined
     * contents of entries 12 to 20.
     */
    public static int[][] textTables = new int[208][];

    /**
     * Indexes the current set only, so the same slot number refers to a different sheet after
     * another loadSprites call; a slot whose sheet failed to load holds null.
     */
    public static final Sprite getSprite(int i) {
        return sprites[i];
    }

    /**
     * Builds setTable[i].length sprites, each from a SpriteSheet constructed on the same open
     * stream, so sheets are taken in file order. After each one Barraki.loadedCount is incremented
     * and a repaint is requested on the game canvas. A failing sheet is logged and skipped,
     * leaving its slot null, and the loop goes on with the next one.
     */
    public static final void loadSprites(int i) {
        sprites = new Sprite[setTable[i].length];
        DataInputStream dis = GameDataLoader.openResource(resourceNames[i]);
        for (int ii = 0; ii < sprites.length; ++ii) {
            try {
                // The sheet goes to the slot named in setTable rather than to slot ii; with the
                // identity tables these are the same.
                sprites[GameDataLoader.setTable[i][ii]] = new Sprite(new SpriteSheet(dis, 0));
                ++Barraki.loadedCount;
                Barraki.gameCanvas.requestRepaint();
            }
            catch (Exception e) {
                System.out.println(new StringBuffer().append("ERROR during loading: ").append(e.getMessage()).toString());
            }
        }
        // Closing a stream that wraps a missing resource throws; that is swallowed here.
        try {
            dis.close();
        }
        catch (Exception e) {
            // empty catch block
        }
        // Asks for a collection now that the previous sprite array, replaced at the start, is no
        // longer referenced.
        System.gc();
    }

    /**
     * Reads level_cfg.txt and, from the LEVELS marker on, parses one block per [levelnumber] tag
     * into Game.levelBudgets, background colours, tower and zone unlocks, wave data and
     * Game.levelCounts. Each tag is searched from the end of the previous value, so tags must
     * appear in this order within a block. Any exception stops the parse, keeping the levels
     * already stored.
     */
    public static final void loadLevelConfig() {
        int tempPosA;
        int tempPosB;
        String nlString = new String(new char[]{'\n'});
        DataInputStream dis = GameDataLoader.openResource("level_cfg.txt");
        byte[] data = new byte[10000];
        try {
            // One read of at most 10000 bytes; anything past the buffer is ignored and unused
            // bytes stay zero.
            dis.read(data);
            dis.close();
        }
        catch (Exception iOException) {
            // empty catch block
        }
        try {
            String temp;
            int currentPos = (temp = new String(data, "UTF-8")).indexOf("LEVELS", 0);
            int next;
            while ((next = temp.indexOf("[levelnumber]", currentPos)) >= currentPos) {
                // Value rule used throughout: tempPosA is the start of the line after the tag and
                // tempPosB is one before the next newline, so the character before the newline is
                // dropped. For [credits]\r\n250\r\n the substring is 250; with bare \n line
                // endings the last digit would be cut off instead.
                tempPosA = temp.indexOf(nlString, next) + 1;
                tempPosB = temp.indexOf(nlString, tempPosA + 1) - 1;
                // Level numbers in the file are 1-based; level 1 is stored at index 0.
                int level = Integer.parseInt(temp.substring(tempPosA, tempPosB)) - 1;
                tempPosA = temp.indexOf(nlString, temp.indexOf("[credits]", tempPosB)) + 1;
                tempPosB = temp.indexOf(nlString, tempPosA + 1) - 1;
                Game.levelBudgets[level] = Integer.parseInt(temp.substring(tempPosA, tempPosB));
                tempPosA = temp.indexOf(nlString, temp.indexOf("[bgcolors]", tempPosB)) + 1;
                // The colour block ends one character before [/bgcolors], which with \r\n endings
                // drops the newline before the closing tag and leaves the last colour line ending
                // in \r for parseBgColors to remove.
                tempPosB = temp.indexOf("[/bgcolors]", tempPosA + 1) - 1;
                GameDataLoader.parseBgColors(temp.substring(tempPosA, tempPosB), level);
                tempPosA = temp.indexOf(nlString, temp.indexOf("[ULtowers]", tempPosB)) + 1;
                tempPosB = temp.indexOf(nlString, tempPosA + 1) - 1;
                GameDataLoader.parseUlTowers(level, temp.substring(tempPosA, tempPosB));
                tempPosA = temp.indexOf(nlString, temp.indexOf("[ULzones]", tempPosB)) + 1;
                tempPosB = temp.indexOf(nlString, tempPosA + 1) - 1;
                GameDataLoader.parseZones(level, temp.substring(tempPosA, tempPosB));
                tempPosA = temp.indexOf(nlString, temp.indexOf("[waves]", tempPosB)) + 1;
                tempPosB = temp.indexOf("[/waves]", tempPosA + 1) - 1;
                // The wave lines are wrapped in a leading and a trailing newline so that
                // parseWaves can treat every entry as text between two newlines.
                GameDataLoader.parseWaves(level, new StringBuffer().append(nlString).append(temp.substring(tempPosA, tempPosB)).append(nlString).toString());
                tempPosA = temp.indexOf(nlString, temp.indexOf("[zAir]", tempPosB)) + 1;
                tempPosB = temp.indexOf(nlString, tempPosA + 1) - 1;
                // Column order in levelCounts differs from the tag order in the file: zSlow is 1,
                // zArmour 2, zAir 3, zIce 4, zLightning 5 and zDoor 6.
                Game.levelCounts[level][3] = Integer.parseInt(temp.substring(tempPosA, tempPosB));
                tempPosA = temp.indexOf(nlString, temp.indexOf("[zLightning]", tempPosB)) + 1;
                tempPosB = temp.indexOf(nlString, tempPosA + 1) - 1;
                Game.levelCounts[level][5] = Integer.parseInt(temp.substring(tempPosA, tempPosB));
                tempPosA = temp.indexOf(nlString, temp.indexOf("[zIce]", tempPosB)) + 1;
                tempPosB = temp.indexOf(nlString, tempPosA + 1) - 1;
                Game.levelCounts[level][4] = Integer.parseInt(temp.substring(tempPosA, tempPosB));
                tempPosA = temp.indexOf(nlString, temp.indexOf("[zArmour]", tempPosB)) + 1;
                tempPosB = temp.indexOf(nlString, tempPosA + 1) - 1;
                Game.levelCounts[level][2] = Integer.parseInt(temp.substring(tempPosA, tempPosB));
                tempPosA = temp.indexOf(nlString, temp.indexOf("[zSlow]", tempPosB)) + 1;
                tempPosB = temp.indexOf(nlString, tempPosA + 1) - 1;
                Game.levelCounts[level][1] = Integer.parseInt(temp.substring(tempPosA, tempPosB));
                tempPosA = temp.indexOf(nlString, temp.indexOf("[zDoor]", tempPosB)) + 1;
                // currentPos moves to the end of the zDoor value, so the next [levelnumber] search
                // starts after this block and the loop ends when none follows and indexOf returns
                // -1.
                tempPosB = currentPos = temp.indexOf(nlString, tempPosA + 1) - 1;
                Game.levelCounts[level][6] = Integer.parseInt(temp.substring(tempPosA, tempPosB));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            System.out.println(new StringBuffer().append("").append(e.getMessage()).toString());
        }
    }

    /**
     * Reads an int count, then that many bytes into GameScreen.portraitMask; a read error stops
     * the copy and leaves the remaining entries as they were.
     */
    public static final void loadMaskTable() {
        int i;
        DataInputStream dis = GameDataLoader.openResource("01_Barraki_mask.png.mask");
        try {
            i = dis.readInt();
            for (int ii = 0; ii < i; ++ii) {
                GameScreen.portraitMask[ii] = dis.readByte();
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    /**
     * Builds Game.towerIds[level] as the previous level's towers followed by this level's new
     * ones, and records only the new ones in Game.newTowersPerLevel[level]; an entry of x adds
     * nothing. Levels must be parsed in ascending order, since level - 1 must already be set.
     * Example: level 0 with 1,2 gives {1,2}; level 1 with 3 gives {1,2,3}.
     */
    private static void parseUlTowers(int level, String page) {
        System.out.println("UL towers-----------------------------");
        System.out.println(new StringBuffer().append("").append(page).toString());
        System.out.println(new StringBuffer().append("level: ").append(level).toString());
        if (page.startsWith("x")) {
            if (level == 0) {
                Game.towerIds[level] = new int[0];
            } else {
                Game.towerIds[level] = new int[Game.towerIds[level - 1].length];
                System.arraycopy(Game.towerIds[level - 1], 0, Game.towerIds[level], 0, Game.towerIds[level - 1].length);
            }
            return;
        }
        // Count is commas plus one, so 4, 7 yields two ids; each is trimmed and parsed as a byte,
        // range -128 to 127.
        int count = 1;
        for (int i = 0; i < page.length(); ++i) {
            if (page.charAt(i) != ',') continue;
            ++count;
        }
        if (level == 0) {
            Game.towerIds[0] = new int[count];
        } else {
            Game.towerIds[level] = new int[Game.towerIds[level - 1].length + count];
            System.arraycopy(Game.towerIds[level - 1], 0, Game.towerIds[level], 0, Game.towerIds[level - 1].length);
        }
        int olderFrom = 0;
        for (int i = 0; i < count; ++i) {
            // All but the last item end at the next comma; the last runs to the end of the line.
            String s = i < count - 1 ? page.substring(olderFrom, page.indexOf(",", olderFrom)).trim() : page.substring(olderFrom, page.length()).trim();
            byte type = Byte.parseByte(s);
            // Game.newTowersPerLevel[level] is not allocated here; it must already have room for
            // count entries.
            Game.newTowersPerLevel[level][i] = type;
            if (level == 0) {
                Game.towerIds[level][i] = type;
            } else {
                Game.towerIds[level][i + Game.towerIds[level - 1].length] = type;
            }
            olderFrom = page.indexOf(",", olderFrom) + 1;
        }
    }

    /**
     * Same scheme as parseUlTowers applied to zones: Game.zoneIds[level] accumulates the zone
     * types of all levels so far, Game.newZonesPerLevel[level] gets only this level's, and x
     * copies the previous level's list unchanged.
     */
    private static void parseZones(int level, String page) {
        System.out.println(new StringBuffer().append("TEST: ").append(page).toString());
        if (page.startsWith("x")) {
            if (level == 0) {
                Game.zoneIds[level] = new int[0];
            } else {
                Game.zoneIds[level] = new int[Game.zoneIds[level - 1].length];
                System.arraycopy(Game.zoneIds[level - 1], 0, Game.zoneIds[level], 0, Game.zoneIds[level - 1].length);
            }
            return;
        }
        int count = 1;
        for (int i = 0; i < page.length(); ++i) {
            if (page.charAt(i) != ',') continue;
            ++count;
        }
        System.out.println(new StringBuffer().append("AMOUNT: ").append(count).toString());
        if (level == 0) {
            Game.zoneIds[0] = new int[count];
        } else {
            Game.zoneIds[level] = new int[Game.zoneIds[level - 1].length + count];
            System.arraycopy(Game.zoneIds[level - 1], 0, Game.zoneIds[level], 0, Game.zoneIds[level - 1].length);
        }
        int olderFrom = 0;
        for (int i = 0; i < count; ++i) {
            String s = i < count - 1 ? page.substring(olderFrom, page.indexOf(",", olderFrom)).trim() : page.substring(olderFrom, page.length()).trim();
            byte type = Byte.parseByte(s);
            System.out.println(new StringBuffer().append("ZONETYPE: ").append(type).toString());
            Game.newZonesPerLevel[level][i] = type;
            if (level == 0) {
                Game.zoneIds[level][i] = type;
            } else {
                Game.zoneIds[level][i + Game.zoneIds[level - 1].length] = type;
            }
            olderFrom = page.indexOf(",", olderFrom) + 1;
        }
    }

    /**
     * Reads four hex colour lines in the order top A, top B, bottom A, bottom B. Each line ends
     * one character before its newline, and the last line, which has none, ends one before the end
     * of the page; both cases drop a trailing \r. Example: 1A2B3C\r parses as 0x1A2B3C.
     */
    private static void parseBgColors(String page, int level) {
        String nlString = new String(new char[]{'\n'});
        int naf = 0;
        for (int i = 0; i < 4; ++i) {
            int tempPosA = naf;
            int tempPosB = page.indexOf(nlString, tempPosA) - 1;
            if (tempPosB < 0) {
                tempPosB = page.length() - 1;
            }
            // Skips the dropped character and the newline to reach the start of the next line.
            naf = tempPosB + 2;
            switch (i) {
                case 0: {
                    System.out.println(new StringBuffer().append("t1: ").append(page.substring(tempPosA, tempPosB)).toString());
                    Game.topColorA[level] = Integer.parseInt(page.substring(tempPosA, tempPosB), 16);
                    break;
                }
                case 1: {
                    System.out.println(new StringBuffer().append("t2: ").append(page.substring(tempPosA, tempPosB)).toString());
                    Game.topColorB[level] = Integer.parseInt(page.substring(tempPosA, tempPosB), 16);
                    break;
                }
                case 2: {
                    System.out.println(new StringBuffer().append("b1: ").append(page.substring(tempPosA, tempPosB)).toString());
                    Game.bottomColorA[level] = Integer.parseInt(page.substring(tempPosA, tempPosB), 16);
                    break;
                }
                case 3: {
                    System.out.println(new StringBuffer().append("b2: ").append(page.substring(tempPosA, tempPosB)).toString());
                    Game.bottomColorB[level] = Integer.parseInt(page.substring(tempPosA, tempPosB), 16);
                }
            }
        }
    }

    /**
     * Splits the newline-wrapped wave text into one trimmed entry per line and hands each to
     * parseWaveEntry, sizing Game.levelData[level] to the number of entries. Each wave line must
     * contain a '|', or parseWaveEntry throws and the exception reaches loadLevelConfig's handler.
     */
    private static void parseWaves(int level, String page) {
        Vector waveEntries = new Vector();
        String nlString = new String(new char[]{'\n'});
        int naf = 0;
        try {
            int entry = 0;
            // Each pass starts at the newline before an entry and ends one character before the
            // following newline, storing that end in naf. After the last entry no further newline
            // exists, tempPosB becomes -2, substring throws and the empty catch ends the loop with
            // the entries collected so far.
            while ((entry = page.indexOf(nlString, naf)) >= naf) {
                int tempPosA = page.indexOf(nlString, entry) + 1;
                int tempPosB = naf = page.indexOf(nlString, tempPosA + 1) - 1;
                waveEntries.addElement(page.substring(tempPosA, tempPosB).trim());
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
        Game.levelData[level] = new byte[waveEntries.size()][][];
        for (int w = 0; w < waveEntries.size(); ++w) {
            String entry = (String)waveEntries.elementAt(w);
            GameDataLoader.parseWaveEntry(entry, level, w);
        }
    }

    /**
     * Parses reward|type,count|type,count into one row {type, count, reward} per group, all
     * sharing the leading reward. Example: 5|2,10|3,4 gives rows {2,10,5} and {3,4,5}. Every
     * number must fit in a byte.
     */
    private static void parseWaveEntry(String entry, int level, int w) {
        entry.trim();
        int amount = 1;
        for (int i = 0; i < entry.length(); ++i) {
            if (entry.charAt(i) != '|') continue;
            ++amount;
        }
        // Pipes plus one, minus one for the reward field, equals the number of type,count groups.
        Game.levelData[level][w] = new byte[--amount][3];
        String s = entry.substring(0, entry.indexOf("|")).trim();
        byte reward = Byte.parseByte(s);
        int olderFrom = entry.indexOf("|", 0) + 1;
        for (int k = 0; k < amount; ++k) {
            String tempS = entry.substring(olderFrom, entry.indexOf(",", olderFrom)).trim();
            byte type = Byte.parseByte(tempS);
            byte count = 0;
            // The count ends at the next '|', except in the last group, where it runs to the end
            // of the entry.
            tempS = k < amount - 1 ? entry.substring(entry.indexOf(",", olderFrom) + 1, entry.indexOf("|", olderFrom)).trim() : entry.substring(entry.indexOf(",", olderFrom) + 1, entry.length()).trim();
            count = Byte.parseByte(tempS);
            // Moves past the next '|' to the start of the following group.
            olderFrom = entry.indexOf("|", olderFrom) + 1;
            Game.levelData[level][w][k][0] = type;
            Game.levelData[level][w][k][1] = count;
            Game.levelData[level][w][k][2] = reward;
        }
    }

    /**
     * Reads tower_cfg.txt in three passes: [type] blocks fill GameEntities.templates with range,
     * cooldown, power and cost; [creepType] blocks after the CREEPS marker fill Creep.unitStats;
     * [startlevel] blocks after GENERAL set the start level and creep growth values. Values follow
     * the same line rule as loadLevelConfig, and an exception stops all remaining parsing.
     */
    public static final void loadTowerConfig() {
        int typeID;
        String nlString = new String(new char[]{'\n'});
        DataInputStream dis = GameDataLoader.openResource("tower_cfg.txt");
        byte[] data = new byte[10000];
        try {
            dis.read(data);
            dis.close();
        }
        catch (Exception iOException) {
            // empty catch block
        }
        try {
            String temp = new String(data, "UTF-8");
            int currentPos = 0;
            int next = 0;
            while ((next = temp.indexOf("[type]", currentPos)) >= currentPos) {
                int tempPosA = temp.indexOf(nlString, next) + 1;
                int tempPosB = temp.indexOf(nlString, tempPosA + 1) - 1;
                System.out.println(new StringBuffer().append("type: ").append(temp.substring(tempPosA, tempPosB)).toString());
                // Tower ids in the file start at 101, so type 101 fills templates row 0.
                typeID = Integer.parseInt(temp.substring(tempPosA, tempPosB)) - 101;
                tempPosA = temp.indexOf(nlString, temp.indexOf("[range]", tempPosB)) + 1;
                tempPosB = temp.indexOf(nlString, tempPosA + 1) - 1;
                System.out.println(new StringBuffer().append("range: ").append(temp.substring(tempPosA, tempPosB)).toString());
                GameEntities.templates[typeID][GameEntities.TEMPLATE_RANGE] = Integer.parseInt(temp.substring(tempPosA, tempPosB));
                tempPosA = temp.indexOf(nlString, temp.indexOf("[latency]", tempPosB)) + 1;
                tempPosB = temp.indexOf(nlString, tempPosA + 1) - 1;
                System.out.println(new StringBuffer().append("latency: ").append(temp.substring(tempPosA, tempPosB)).toString());
                GameEntities.templates[typeID][GameEntities.TEMPLATE_COOLDOWN] = Integer.parseInt(temp.substring(tempPosA, tempPosB));
                tempPosA = temp.indexOf(nlString, temp.indexOf("[damage]", tempPosB)) + 1;
                tempPosB = temp.indexOf(nlString, tempPosA + 1) - 1;
                System.out.println(new StringBuffer().append("damage: ").append(temp.substring(tempPosA, tempPosB)).toString());
                GameEntities.templates[typeID][GameEntities.TEMPLATE_POWER] = Integer.parseInt(temp.substring(tempPosA, tempPosB));
                tempPosA = temp.indexOf(nlString, temp.indexOf("[cost]", tempPosB)) + 1;
                tempPosB = currentPos = temp.indexOf(nlString, tempPosA + 1) - 1;
                System.out.println(new StringBuffer().append("cost: ").append(temp.substring(tempPosA, tempPosB)).toString());
                GameEntities.templates[typeID][GameEntities.TEMPLATE_COST] = Integer.parseInt(temp.substring(tempPosA, tempPosB));
                System.out.println(new StringBuffer().append("currentPos: ").append(currentPos).toString());
            }
            System.out.println("BREAK");
            currentPos = temp.indexOf("CREEPS", currentPos);
            System.out.println(new StringBuffer().append("currentPos: ").append(currentPos).toString());
            while (true) {
                next = temp.indexOf("[creepType]", currentPos);
                System.out.println(new StringBuffer().append("next: ").append(next).toString());
                // indexOf returns -1 when no [creepType] is left, which is below currentPos and
                // ends the loop.
                if (next < currentPos) break;
                int tempPosA = temp.indexOf(nlString, next) + 1;
                int tempPosB = temp.indexOf(nlString, tempPosA + 1) - 1;
                System.out.println(new StringBuffer().append("type: ").append(temp.substring(tempPosA, tempPosB)).toString());
                // Creep type ids are used as given, with no offset.
                typeID = Integer.parseInt(temp.substring(tempPosA, tempPosB));
                tempPosA = temp.indexOf(nlString, temp.indexOf("[speed]", tempPosB)) + 1;
                tempPosB = temp.indexOf(nlString, tempPosA + 1) - 1;
                System.out.println(new StringBuffer().append("speed: ").append(temp.substring(tempPosA, tempPosB)).toString());
                Creep.unitStats[typeID][Creep.speedColumn] = Integer.parseInt(temp.substring(tempPosA, tempPosB));
                tempPosA = temp.indexOf(nlString, temp.indexOf("[hitpoints]", tempPosB)) + 1;
                tempPosB = temp.indexOf(nlString, tempPosA + 1) - 1;
                System.out.println(new StringBuffer().append("hitpoints: ").append(temp.substring(tempPosA, tempPosB)).toString());
                Creep.unitStats[typeID][Creep.hpColumn] = Integer.parseInt(temp.substring(tempPosA, tempPosB));
                tempPosA = temp.indexOf(nlString, temp.indexOf("[value]", tempPosB)) + 1;
                tempPosB = temp.indexOf(nlString, tempPosA + 1) - 1;
                System.out.println(new StringBuffer().append("value: ").append(temp.substring(tempPosA, tempPosB)).toString());
                Creep.unitStats[typeID][Creep.rewardColumn] = Integer.parseInt(temp.substring(tempPosA, tempPosB));
                tempPosA = temp.indexOf(nlString, temp.indexOf("[gDamage]", tempPosB)) + 1;
                tempPosB = temp.indexOf(nlString, tempPosA + 1) - 1;
                System.out.println(new StringBuffer().append("value: ").append(temp.substring(tempPosA, tempPosB)).toString());
                Creep.unitStats[typeID][Creep.poisonColumn] = Integer.parseInt(temp.substring(tempPosA, tempPosB));
                tempPosA = temp.indexOf(nlString, temp.indexOf("[aDamage]", tempPosB)) + 1;
                tempPosB = temp.indexOf(nlString, tempPosA + 1) - 1;
                System.out.println(new StringBuffer().append("value: ").append(temp.substring(tempPosA, tempPosB)).toString());
                Creep.unitStats[typeID][Creep.airColumn] = Integer.parseInt(temp.substring(tempPosA, tempPosB));
                tempPosA = temp.indexOf(nlString, temp.indexOf("[iDamage]", tempPosB)) + 1;
                tempPosB = temp.indexOf(nlString, tempPosA + 1) - 1;
                System.out.println(new StringBuffer().append("value: ").append(temp.substring(tempPosA, tempPosB)).toString());
                Creep.unitStats[typeID][Creep.iceColumn] = Integer.parseInt(temp.substring(tempPosA, tempPosB));
                tempPosA = temp.indexOf(nlString, temp.indexOf("[lDamage]", tempPosB)) + 1;
                tempPosB = currentPos = temp.indexOf(nlString, tempPosA + 1) - 1;
                System.out.println(new StringBuffer().append("value: ").append(temp.substring(tempPosA, tempPosB)).toString());
                Creep.unitStats[typeID][Creep.lightningColumn] = Integer.parseInt(temp.substring(tempPosA, tempPosB));
            }
            // Searched from the start of the text, not from the end of the creep section.
            currentPos = temp.indexOf("GENERAL");
            while ((next = temp.indexOf("[startlevel]", currentPos)) >= currentPos) {
                int tempPosA = temp.indexOf(nlString, next) + 1;
                int tempPosB = temp.indexOf(nlString, tempPosA + 1) - 1;
                // Start level is 1-based in the file and stored 0-based.
                Game.levelIndex = Integer.parseInt(temp.substring(tempPosA, tempPosB)) - 1;
                tempPosA = temp.indexOf(nlString, temp.indexOf("[hpIncreaseNormal]", tempPosB)) + 1;
                tempPosB = temp.indexOf(nlString, tempPosA + 1) - 1;
                Creep.growthBase = Integer.parseInt(temp.substring(tempPosA, tempPosB));
                tempPosA = temp.indexOf(nlString, temp.indexOf("[valueIncrease]", tempPosB)) + 1;
                tempPosB = currentPos = temp.indexOf(nlString, tempPosA + 1) - 1;
                Creep.rewardStep = Integer.parseInt(temp.substring(tempPosA, tempPosB));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            System.out.println(new StringBuffer().append("").append(e.getMessage()).toString());
        }
    }

    /**
     * Parses the lines between [texts] and [/texts] of text_cfg.txt, each of the form
     * level,textType,barrakiType, into Game.dialogEntries as rows of three ints with level made
     * 0-based. If either tag is missing, the loop stops at once and dialogEntries becomes empty;
     * on a parse error it is left unassigned.
     */
    public static final void loadTexts() {
        String nlString = new String(new char[]{'\n'});
        DataInputStream dis = GameDataLoader.openResource("text_cfg.txt");
        byte[] data = new byte[10000];
        try {
            dis.read(data);
            dis.close();
        }
        catch (Exception iOException) {
            // empty catch block
        }
        try {
            String temp;
            int currentPos = 0;
            int next = (temp = new String(data, "UTF-8")).indexOf("[texts]", 0);
            int textsEnd = temp.indexOf("[/texts]", 0);
            Vector entries = new Vector();
            while (true) {
                System.out.println(new StringBuffer().append("next: ").append(next).toString());
                // next holds the newline that ended the previous line, or at first the [texts]
                // position; the loop stops once it is the newline directly before [/texts].
                if (next < currentPos || next + 1 >= textsEnd) break;
                int tempPosA = temp.indexOf(nlString, next) + 1;
                int tempPosB = currentPos = temp.indexOf(",", tempPosA + 1);
                int level = Integer.parseInt(temp.substring(tempPosA, tempPosB).trim()) - 1;
                System.out.println(new StringBuffer().append("level: ").append(level).toString());
                tempPosA = tempPosB + 1;
                tempPosB = temp.indexOf(",", tempPosA);
                int textType = Integer.parseInt(temp.substring(tempPosA, tempPosB).trim());
                System.out.println(new StringBuffer().append("textType: ").append(textType).toString());
                tempPosA = tempPosB + 1;
                // The last field runs to the newline, and trim removes any \r.
                tempPosB = temp.indexOf(nlString, tempPosA);
                int barrakiType = Integer.parseInt(temp.substring(tempPosA, tempPosB).trim());
                System.out.println(new StringBuffer().append("barrakiType: ").append(barrakiType).toString());
                next = tempPosB;
                entries.addElement(new int[]{level, textType, barrakiType});
            }
            Game.dialogEntries = new int[entries.size()][3];
            for (int i = 0; i < entries.size(); ++i) {
                int[] entry = (int[])entries.elementAt(i);
                Game.dialogEntries[i][0] = entry[0];
                Game.dialogEntries[i][1] = entry[1];
                Game.dialogEntries[i][2] = entry[2];
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    /**
     * Level i loads resource l<i+1>.exp, so level 0 reads l1.exp.
     */
    public static final void loadExpLevel(int i) {
        GameDataLoader.loadMap(GameDataLoader.openResource(new StringBuffer().append("l").append(i + 1).append(".exp").toString()));
    }

    /**
     * With three layers, reading starts at layer type 1 and skips the entry layer type 0; any
     * other count reads types 0, 1, 2, 3 in order.
     */
    public static final void loadMap(DataInputStream dis) {
        int numLayers = GameDataLoader.readMapHeader(dis);
        int layerCounter = 0;
        if (numLayers == 3) {
            layerCounter = 1;
        }
        for (int i = 0; i < numLayers; ++i) {
            GameDataLoader.readLayer(i + layerCounter, dis);
        }
    }

    /**
     * Skips two shorts, then reads tile width and height, map width and height in tiles, and the
     * layer count, all as big-endian shorts. The tile grid is allocated as width times height, and
     * every cell is set to -1 - 65280 = -65281 before layers fill it.
     */
    private static int readMapHeader(DataInputStream dis) {
        GameDataLoader.readShort(dis);
        GameDataLoader.readShort(dis);
        short s = GameDataLoader.readShort(dis);
        System.out.println(new StringBuffer().append("tileWidth: ").append(s).toString());
        Game.tileWidth = s;
        s = GameDataLoader.readShort(dis);
        System.out.println(new StringBuffer().append("tileHeight: ").append(s).toString());
        Game.tileHeight = s;
        short worldWidthTiles = GameDataLoader.readShort(dis);
        System.out.println(new StringBuffer().append("worldWidthTiles: ").append(worldWidthTiles).toString());
        Game.mapWidth = worldWidthTiles;
        short worldHeightTiles = GameDataLoader.readShort(dis);
        System.out.println(new StringBuffer().append("worldHeightTiles: ").append(worldHeightTiles).toString());
        Game.mapHeight = worldHeightTiles;
        Game.tiles = new int[worldWidthTiles * worldHeightTiles];
        for (int i = 0; i < Game.tiles.length; ++i) {
            Game.tiles[i] = -1;
            int[] nArray = Game.tiles;
            int n = i;
            nArray[n] = nArray[n] - 65280;
        }
        short numLayers = GameDataLoader.readShort(dis);
        return numLayers;
    }

    /**
     * Reads one layer: a short that is 1 for indexed tiles, whose offsets are given in tiles, and
     * anything else for pixel positions, then a short item count and the type-specific items.
     * Types 1 and 2 are run-length coded as a short run length and a byte tile over row-major cell
     * index i + j; type 0 is a list of entries; type 3 holds path points.
     */
    public static final void readLayer(int layerType, DataInputStream dis) {
        int j;
        int i;
        short tempCount;
        boolean indexedTiles;
        short tileOffsetValue = GameDataLoader.readShort(dis);
        if (tileOffsetValue == 1) {
            indexedTiles = true;
            System.out.println("    THIS LAYER HAS INDEXED TILES");
        } else {
            indexedTiles = false;
            System.out.println("    THIS LAYER HAS PIXEL POSITION TILES");
        }
        short numDataItems = GameDataLoader.readShort(dis);
        if (layerType == 1) {
            for (i = 0; i < numDataItems; i += tempCount) {
                tempCount = GameDataLoader.readShort(dis);
                byte tmpTile = GameDataLoader.readByte(dis);
                byte groundTile = tmpTile;
                // Tile -1 marks an empty run, which still advances i by its length and leaves its
                // cells at their initial value.
                if (tmpTile == -1) continue;
                for (j = 0; j < tempCount; ++j) {
                    int row = (i + j) / Game.mapWidth;
                    int col = (i + j) % Game.mapWidth;
                    // row * mapWidth + col is the cell i + j again, so a run can wrap across the
                    // end of a row.
                    Game.tiles[row * Game.mapWidth + col] = groundTile;
                }
            }
        } else if (layerType == 2) {
            for (i = 0; i < numDataItems; i += tempCount) {
                tempCount = GameDataLoader.readShort(dis);
                byte tmpTile = GameDataLoader.readByte(dis);
                byte groundTile = tmpTile;
                if (tmpTile == -1) continue;
                // In this layer only tile values 88 and 89 have an effect: 88 places zone type 6
                // on each cell of the run and 89 writes tile 48; other values are ignored.
                if (groundTile == 88) {
                    for (j = 0; j < tempCount; ++j) {
                        int row = (i + j) / Game.mapWidth;
                        int col = (i + j) % Game.mapWidth;
                        Game.placeZone(col, row, 6, false);
                    }
                }
                if (groundTile != 89) continue;
                for (j = 0; j < tempCount; ++j) {
                    int row = (i + j) / Game.mapWidth;
                    int col = (i + j) % Game.mapWidth;
                    Game.tiles[row * Game.mapWidth + col] = 48;
                }
            }
        } else if (layerType == 0) {
            // Each entry is three shorts stored flat, so entry k occupies levelEntries[3k] to [3k
            // + 2].
            Game.levelEntries = new int[numDataItems * 3];
            for (i = 0; i < numDataItems; ++i) {
                short entryType = GameDataLoader.readShort(dis);
                short entryXPos = GameDataLoader.readShort(dis);
                short entryYPos = GameDataLoader.readShort(dis);
                Game.levelEntries[i * 3] = entryType;
                Game.levelEntries[i * 3 + 1] = entryXPos;
                Game.levelEntries[i * 3 + 2] = entryYPos;
            }
        } else if (layerType == 3) {
            // Both path vectors are sized to the full item count and filled by slot, so slots not
            // written stay null.
            Game.paths[0].setSize(numDataItems);
            Game.paths[1].setSize(numDataItems);
            for (i = 0; i < numDataItems; ++i) {
                boolean hasOffset = false;
                int offsetX = 0;
                int offsetY = 0;
                short tileID = GameDataLoader.readShort(dis);
                short x1 = GameDataLoader.readShort(dis);
                short y1 = GameDataLoader.readShort(dis);
                // -128 marks an entry that carries an extra offset pair
                if (x1 == -128) {
                    hasOffset = true;
                }
                if (hasOffset) {
                    // After the marker, the next short is the real x and one more short is read
                    // for y.
                    x1 = y1;
                    y1 = GameDataLoader.readShort(dis);
                }
                if (hasOffset) {
                    offsetX = GameDataLoader.readShort(dis);
                    offsetY = GameDataLoader.readShort(dis);
                    // For indexed layers the offsets are tile counts and become pixels here; with
                    // tileWidth 16, an offsetX of 2 becomes 32 and then 2 again after the shift by
                    // 4 below.
                    if (indexedTiles) {
                        offsetX *= Game.tileWidth;
                        offsetY *= Game.tileHeight;
                    }
                }
                System.out.println(new StringBuffer().append("TILE ID: ").append(tileID).toString());
                // Ids below 20 go to path 0 and the rest to path 1 using tileID - 20. Point t is
                // stored at numDataItems - (2t - 1) and its offset at numDataItems - 2t, so with 6
                // items id 1 fills slots 5 and 4 and id 3 fills slots 1 and 0. Coordinates are
                // shifted right by 4, dividing by 16 and rounding down; entries without a marker
                // store an offset of {0,0}.
                if (tileID < 20) {
                    Game.paths[0].setElementAt(new int[]{x1 >> 4, y1 >> 4}, numDataItems - (tileID * 2 - 1));
                    Game.paths[0].setElementAt(new int[]{offsetX >> 4, offsetY >> 4}, numDataItems - tileID * 2);
                    continue;
                }
                Game.paths[1].setElementAt(new int[]{x1 >> 4, y1 >> 4}, numDataItems - ((tileID - 20) * 2 - 1));
                Game.paths[1].setElementAt(new int[]{offsetX >> 4, offsetY >> 4}, numDataItems - (tileID - 20) * 2);
            }
        }
    }

    /**
     * Returns -1 on any read error, including end of stream, which callers cannot tell apart from
     * a stored -1.
     */
    private static short readShort(DataInputStream dis) {
        try {
            return dis.readShort();
        }
        catch (Exception exception) {
            return -1;
        }
    }

    /**
     * Same as readShort for one byte; readLayer treats the resulting -1 as an empty run.
     */
    private static byte readByte(DataInputStream dis) {
        try {
            return dis.readByte();
        }
        catch (Exception exception) {
            return -1;
        }
    }

    /**
     * Resolves fileName under /res/ from the jar root. getResourceAsStream returns null for a
     * missing file and the wrapper is still created, so the failure shows up on the first read
     * rather than as a null return.
     */
    public static final DataInputStream openResource(String fileName) {
        try {
            String tempString = "";
            InputStream is = tempString.getClass().getResourceAsStream(new StringBuffer().append("/res/").append(fileName).toString());
            return new DataInputStream(is);
        }
        catch (Exception exception) {
            return null;
        }
    }

    /**
     * Packs each glyph's advance width into bits 16 to 23, leaving the glyph code in the low bits.
     * Any old width is removed first, so calling this again on the same array, as concatText does,
     * gives the same result. Negative entries and codes 251 to 253 get no width, code 254 gets 4,
     * and other glyphs get the width of frame code + 1, plus secondFontOffset for font 1. Example:
     * code 0 with frame width 7 on font 1 becomes 0 + (8 << 16) = 524288.
     */
    public static final void applyFontOffsets(int[] textArray, int fontId) {
        // Without both fonts the array is left as it is, so text encoded before the fonts load has
        // no widths.
        if (Game.fontSmall == null || Game.fontLarge == null) {
            System.out.println("ERROR: font not loaded yet.");
            return;
        }
        int offset = 0;
        Sprite font = Game.fontSmall;
        if (fontId == 1) {
            font = Game.fontLarge;
            offset = GameDataLoader.secondFontOffset;
        }
        for (int i = 0; i < textArray.length; ++i) {
            // Extracts bits 16 to 23; for code 254 carrying width 4 (262144 + 254), this gives 4,
            // which is then subtracted back out.
            int oldWidth = (textArray[i] & 0xFFFFFF) >> 16;
            int n = i;
            textArray[n] = textArray[n] - (oldWidth << 16);
            if (textArray[i] < 0) continue;
            if (textArray[i] == 254) {
                textArray[i] = textArray[i] + 262144;
                continue;
            }
            if (textArray[i] >= 251) continue;
            textArray[i] = textArray[i] + (font.def.getFrameRect(textArray[i] + 1)[2] + offset << 16);
        }
    }

    /**
     * Fills indices with one unsigned byte each, 0 to 255; a read error stops early and leaves the
     * remaining entries as they were.
     */
    public static final void readTextIndices(DataInputStream dis, int[] indices) {
        try {
            for (int i = 0; i < indices.length; ++i) {
                indices[i] = GameDataLoader.unsignedByte(dis.readByte());
            }
        }
        catch (Exception e) {
            System.out.println("Error during reading text");
        }
    }

    /**
     * Reads 208 tables, each an int count followed by that many glyph-code bytes. Tables 4 and 5
     * get a DEMO prefix plus one space when Barraki.demoMode is set, and always a suffix of two
     * line breaks and the MIDlet-Version property. A table that fails is logged and the loop
     * continues. Afterwards tables 12 to 20 are joined into table 12, with table 19 only when more
     * than one language is available.
     */
    public static final void loadTextTables(String fileName) {
        DataInputStream dis = GameDataLoader.openResource(fileName);
        for (int i = 0; i < textTables.length; ++i) {
            try {
                int numIDs = dis.readInt();
                GameDataLoader.textTables[i] = new int[numIDs];
                GameDataLoader.readTextIndices(dis, GameDataLoader.textTables[i]);
                if (i == 4 || i == 5) {
                    if (Barraki.demoMode) {
                        GameDataLoader.textTables[i] = GameDataLoader.concatText(GameDataLoader.encodeText("DEMO", true), GameDataLoader.textTables[i], 1, 0);
                    }
                    // The string holds backslash-n pairs, which encodeText turns into the
                    // line-break code 252 followed by -1.
                    int[] tailString = GameDataLoader.encodeText(new StringBuffer().append("\\n\\n").append(midlet.getAppProperty("MIDlet-Version")).toString(), true);
                    GameDataLoader.textTables[i] = GameDataLoader.concatText(GameDataLoader.textTables[i], tailString, 0, 0);
                }
                GameDataLoader.applyFontOffsets(GameDataLoader.textTables[i], 0);
            }
            catch (Exception e) {
                e.printStackTrace();
                System.out.println(new StringBuffer().append("Error during reading ").append(fileName).append(" in line: ").append(i).toString());
            }
        }
        try {
            dis.close();
        }
        catch (Exception e) {
            // empty catch block
        }
        int[] temp = GameDataLoader.concatText(GameDataLoader.textTables[12], GameDataLoader.textTables[13], 0, 0);
        temp = GameDataLoader.concatText(temp, GameDataLoader.textTables[14], 0, 0);
        temp = GameDataLoader.concatText(temp, GameDataLoader.textTables[15], 0, 0);
        temp = GameDataLoader.concatText(temp, GameDataLoader.textTables[16], 0, 0);
        temp = GameDataLoader.concatText(temp, GameDataLoader.textTables[17], 0, 0);
        temp = GameDataLoader.concatText(temp, GameDataLoader.textTables[18], 0, 0);
        // GameScreen.languageCodes must already be set by loadLanguages, or this throws.
        if (GameScreen.languageCodes.length > 1) {
            temp = GameDataLoader.concatText(temp, GameDataLoader.textTables[19], 0, 0);
        }
        temp = GameDataLoader.concatText(temp, GameDataLoader.textTables[20], 0, 0);
        GameDataLoader.textTables[12] = temp;
        GameDataLoader.applyFontOffsets(GameDataLoader.textTables[12], 0);
    }

    /**
     * Maps each character to a glyph code with charCode, keeping one array slot per character. A
     * backslash-n pair becomes 252 followed by -1 in the slot of the n; for example, the
     * characters A, backslash, n, B encode as 0, 252, -1, 1. A string ending in a backslash
     * throws, since charCode looks one character past it. small selects font 0 for widths,
     * otherwise font 1.
     */
    public static final int[] encodeText(String text, boolean small) {
        int[] result = new int[text.length()];
        for (int i = 0; i < result.length; ++i) {
            result[i] = GameDataLoader.charCode(text, i);
            if (result[i] != 252) continue;
            result[++i] = -1;
        }
        if (small) {
            GameDataLoader.applyFontOffsets(result, 0);
        } else {
            GameDataLoader.applyFontOffsets(result, 1);
        }
        return result;
    }

    /**
     * Joins two encoded arrays with spacer space glyphs between them and re-measures the result
     * with fontId. A space encodes as 254, so each spacer gets width 4. Example: lengths 4 and 10
     * with spacer 1 give 15 entries, with the space at index 4.
     */
    public static final int[] concatText(int[] textIDsLeft, int[] textIDsRight, int spacer, int fontId) {
        int[] temp = new int[textIDsLeft.length + textIDsRight.length + spacer];
        System.arraycopy(textIDsLeft, 0, temp, 0, textIDsLeft.length);
        System.arraycopy(textIDsRight, 0, temp, textIDsLeft.length + spacer, textIDsRight.length);
        for (int i = 0; i < spacer; ++i) {
            temp[textIDsLeft.length + i] = GameDataLoader.encodeText(" ", true)[0];
        }
        GameDataLoader.applyFontOffsets(temp, fontId);
        return temp;
    }

    /**
     * Maps -128..-1 to 128..255; for example, -1 becomes 255.
     */
    public static final int unsignedByte(byte i) {
        if (i < 0) {
            return i + 256;
        }
        return i;
    }

    /**
     * Returns the glyph code for the character at i after upper-casing it. A to Z give 0 to 25,
     * digits 26 to 35, and the listed punctuation and accented letters fixed codes; anything
     * unmatched, including space, gives 254. Special codes are 251 for '~', 252 for a backslash
     * followed by n or N, and 253 for a newline character.
     */
    public static final int charCode(String s, int i) {
        int result;
        char c = s.charAt(i);
        char chw = c = Character.toUpperCase(c);
        result = 254;
        if (chw >= 'A' && chw <= 'Z') {
            result = (byte)(chw - 65);
        } else if (chw > '\u040f' && chw <= '\u042f') {
            // Cyrillic capitals U+0410 to U+042F map to 90 to 121, moved up by one from 96 on so
            // that 96 stays free for U+0401; U+0410 gives 90, U+0416 gives 97 and U+042F gives
            // 122.
            if ((result = (byte)(chw - 1039 + 90 - 1)) >= 96) {
                ++result;
            }
        } else if (chw == '\u0401') {
            result = 96;
        } else if (chw > '\u042f' && chw <= '\u044f') {
            if ((result = (byte)(chw - 1071 + 90 - 1)) >= 96) {
                ++result;
            }
        } else if (chw >= 'a' && chw <= 'z') {
            result = (byte)(chw - 97);
        } else if (chw >= '0' && chw <= '9') {
            // '0' gives 26 and '9' gives 35.
            result = (byte)(26 + (chw - 48));
        } else if (chw == ',') {
            result = 36;
        } else if (chw == '\\') {
            // The character after a backslash is read too, so a backslash must not be the last
            // character of the string.
            result = s.charAt(i + 1) == 'n' || s.charAt(i + 1) == 'N' ? 252 : 254;
        } else if (chw == '.') {
            result = 37;
        } else if (chw == '\u010c') {
            result = 123;
        } else if (chw == '\u010e') {
            result = 124;
        } else if (chw == '\u011a') {
            result = 125;
        } else if (chw == '\u0147') {
            result = 126;
        } else if (chw == '\u0158') {
            result = 127;
        } else if (chw == '\u0160') {
            result = 128;
        } else if (chw == '\u0164') {
            result = 129;
        } else if (chw == '\u016e') {
            result = 130;
        } else if (chw == '\u017d') {
            result = 131;
        } else if (chw == '\u00df') {
            result = 64;
        } else if (chw == '\u0104') {
            result = 132;
        } else if (chw == '\u0106') {
            result = 133;
        } else if (chw == '\u0118') {
            result = 134;
        } else if (chw == '\u0141') {
            result = 135;
        } else if (chw == '\u0143') {
            result = 136;
        } else if (chw == '\u015a') {
            result = 137;
        } else if (chw == '\u0179') {
            result = 138;
        } else if (chw == '\u017b') {
            result = 139;
        } else if (chw == ':') {
            result = 38;
        } else if (chw == '\"') {
            result = 39;
        } else if (chw == '/') {
            result = 40;
        } else if (chw == '?') {
            result = 41;
        } else if (chw == '!') {
            result = 42;
        } else if (chw == '\'' || chw == '\u00b4' || chw == '`') {
            result = 43;
        } else if (chw == '(') {
            result = 44;
        } else if (chw == ')') {
            result = 45;
        } else if (chw == '$') {
            result = 80;
        } else if (chw == '~') {
            result = 251;
        } else if (chw == '#') {
            result = 81;
        } else if (chw == '-') {
            result = 82;
        } else if (chw == '+') {
            result = 83;
        } else if (chw == '%') {
            result = 84;
        } else if (chw == '*') {
            result = 85;
        } else if (chw == '@') {
            result = 87;
        } else if (chw == '\u00a9') {
            result = 86;
        } else if (chw == '&') {
            result = 88;
        } else if (chw == '\u009c') {
            result = 89;
        } else if (chw == '\u00a1') {
            result = 46;
        } else if (chw >= '\u00bf' && chw < '\u00df') {
            // U+00BF to U+00DE map to 47 to 78; U+00C0 gives 48.
            result = (byte)(47 + chw - 191);
        } else if (chw == '\n') {
            result = 253;
        }
        return result;
    }

    /**
     * Decodes UTF-8 by hand: bytes below 0x80 are copied, a lead byte below 0xE0 starts a two-byte
     * sequence and any higher lead byte a three-byte one, and U+FEFF is dropped. Example: C3 A9
     * gives (3 << 6) | 41 = 233, U+00E9. Zero bytes in an unfilled buffer come through as U+0000
     * characters, and a sequence cut off at the end of the array throws.
     */
    public static final String decodeUtf8(byte[] utf8Text) {
        int c;
        int length = utf8Text.length;
        char[] textChars = new char[length];
        int textCh = 0;
        for (int i = 0; i < length; ++i) {
            c = utf8Text[i] & 255;
            if (c >= 128) {
                if (c < 224) {
                    c = (c & 31) << 6;
                    c |= utf8Text[++i] & 63;
                } else {
                    c = (c & 15) << 12;
                    c |= (utf8Text[++i] & 63) << 6;
                    if ((c |= utf8Text[++i] & 63) == 65279) continue;
                }
            }
            textChars[textCh++] = (char)c;
        }
        return new String(textChars, 0, textCh);
    }

    /**
     * Reads /fileName from the jar root, not /res/, and from the line after [lang] takes one
     * language per line as code,Name: the first two characters are the code, and the text after
     * the first comma, minus its last character, is the name. For de,Deutsch\r this gives de and
     * DEUTSCH. Parsing stops at the first line of one character or less, or when no newline
     * follows; an unreadable file leaves all three arrays empty.
     */
    public static final void loadLanguages(String fileName) throws Exception {
        Vector languages = new Vector();
        Vector names = new Vector();
        String nlString = new String(new char[]{'\n'});
        String tempString = "";
        InputStream is = tempString.getClass().getResourceAsStream(new StringBuffer().append("/").append(fileName).toString());
        DataInputStream dis = new DataInputStream(is);
        byte[] data = new byte[10000];
        try {
            dis.read(data);
            dis.close();
        }
        catch (Exception exception) {
            // empty catch block
        }
        int tempPosA = (tempString = GameDataLoader.decodeUtf8(data)).indexOf("[lang]");
        // Without [lang], tempPosA is -1 and the newline search starts at 0, so lines from the
        // second one on are read as languages.
        int tempPosB = tempString.indexOf(nlString, tempPosA);
        boolean done = false;
        while (!done) {
            tempPosA = tempPosB + 1;
            tempPosB = tempString.indexOf(nlString, tempPosA);
            if (tempPosA > 0 && tempPosB > 0) {
                String line = tempString.substring(tempPosA, tempPosB);
                if (line.length() > 1) {
                    languages.addElement(line.substring(0, 2));
                    names.addElement(line.substring(line.indexOf(",") + 1, line.length() - 1));
                    continue;
                }
            }
            done = true;
        }
        GameScreen.languageCodes = new String[languages.size()];
        GameScreen.languageNames = new String[names.size()];
        GameScreen.languageLabels = new int[names.size()][];
        for (int i = 0; i < GameScreen.languageCodes.length; ++i) {
            GameScreen.languageCodes[i] = (String)languages.elementAt(i);
            GameScreen.languageNames[i] = ((String)names.elementAt(i)).toUpperCase();
            // Labels are encoded for font 0, so their widths depend on the fonts being loaded by
            // now.
            GameScreen.languageLabels[i] = GameDataLoader.encodeText(GameScreen.languageNames[i], true);
        }
    }

    /**
     * Opens /res/path and reads one byte; a missing or unreadable resource makes read or close
     * throw, and the exception is passed to the caller.
     */
    public static final void checkResource(String path) throws Exception {
        String tempString = "";
        InputStream is = tempString.getClass().getResourceAsStream(new StringBuffer().append("/res/").append(path).toString());
        DataInputStream dis = new DataInputStream(is);
        dis.read();
        dis.close();
    }

    /**
     * Takes the value after portal= in the [urls] section of /lang.txt, dropping the character
     * before the newline, into GameScreen.portalUrl. It is null when [urls] is absent, sits at the
     * very start of the file, or has no portal= after it. If lang.txt cannot be read, temp stays
     * null and indexOf throws out of this method.
     */
    public static final void loadPortalUrl() {
        String tempString = "";
        InputStream is = tempString.getClass().getResourceAsStream("/lang.txt");
        byte[] data = new byte[10000];
        String temp = null;
        try {
            is.read(data);
            is.close();
            temp = GameDataLoader.decodeUtf8(data);
        }
        catch (Exception exception) {
            // empty catch block
        }
        int next = 0;
        if ((next = temp.indexOf("[urls]")) > 0 && (next = temp.indexOf("portal=", next)) >= 0) {
            int tempPosA = next + "portal=".length();
            int tempPosB = temp.indexOf(new String(new char[]{'\n'}), tempPosA);
            GameScreen.portalUrl = temp.substring(tempPosA, tempPosB - 1);
        } else {
            GameScreen.portalUrl = null;
        }
    }

    /**
     * Same lookup as loadPortalUrl, for the community= key, stored in GameScreen.highscoreUrl.
     */
    public static final void loadCommunityUrl() {
        String tempString = "";
        InputStream is = tempString.getClass().getResourceAsStream("/lang.txt");
        byte[] data = new byte[10000];
        String temp = null;
        try {
            is.read(data);
            is.close();
            temp = GameDataLoader.decodeUtf8(data);
        }
        catch (Exception exception) {
            // empty catch block
        }
        int next = 0;
        if ((next = temp.indexOf("[urls]")) > 0 && (next = temp.indexOf("community=", next)) > 0) {
            int tempPosA = next + "community=".length();
            int tempPosB = temp.indexOf(new String(new char[]{'\n'}), tempPosA);
            GameScreen.highscoreUrl = temp.substring(tempPosA, tempPosB - 1);
        } else {
            GameScreen.highscoreUrl = null;
        }
    }

    /**
     * Clears demoText and buyUrl, then, if lang.txt has a [demo] section, turns on
     * Barraki.demoMode and reads the msg__<code>= and url__<code>= values for the current language
     * after it, for example msg__en= for code en. The message is encoded for font 0, and a missing
     * url key leaves buyUrl null. GameScreen.languageCodes and languageIndex must be set first.
     */
    public static final void loadDemoText() {
        int tempPosA;
        int demoPos;
        GameScreen.demoText = new int[0];
        GameScreen.buyUrl = null;
        String tempString = "";
        InputStream is = tempString.getClass().getResourceAsStream("/lang.txt");
        byte[] data = new byte[10000];
        String temp = null;
        try {
            is.read(data);
            is.close();
            temp = GameDataLoader.decodeUtf8(data);
        }
        catch (Exception exception) {
            // empty catch block
        }
        // As in the URL lookups, a [demo] tag at index 0 counts as absent, which sets demoMode
        // false.
        if ((demoPos = temp.indexOf("[demo]")) > 0) {
            Barraki.demoMode = true;
            tempPosA = temp.indexOf(new StringBuffer().append("msg__").append(GameScreen.languageCodes[GameScreen.languageIndex]).append("=").toString(), demoPos) + new StringBuffer().append("msg__").append(GameScreen.languageCodes[GameScreen.languageIndex]).append("=").toString().length();
            int tempPosB = temp.indexOf(new String(new char[]{'\n'}), tempPosA);
            GameScreen.demoText = GameDataLoader.encodeText(temp.substring(tempPosA, tempPosB - 1), true);
            try {
                tempPosA = temp.indexOf(new StringBuffer().append("url__").append(GameScreen.languageCodes[GameScreen.languageIndex]).append("=").toString(), demoPos);
                tempPosB = temp.indexOf(new String(new char[]{'\n'}), tempPosA);
                if (tempPosA >= 0) {
                    GameScreen.buyUrl = temp.substring(tempPosA + new StringBuffer().append("url__").append(GameScreen.languageCodes[GameScreen.languageIndex]).append("=").toString().length(), tempPosB - 1);
                } else {
                    GameScreen.buyUrl = null;
                }
            }
            catch (Exception exception) {
                GameScreen.buyUrl = null;
                System.out.println("Error during reading demo url in lang.txt");
                exception.printStackTrace();
            }
        } else {
            Barraki.demoMode = false;
        }
    }

    /**
     * Does nothing when the saved vibra setting is -1; otherwise it vibrates at most once every 9
     * frames, so after a vibration at frame 100 the next is allowed at frame 109. Errors from the
     * display call are swallowed.
     */
    public static final void vibrate(int millisec) {
        if (SaveStore.getInt("vibra") != -1) {
            try {
                if (Game.frameNo - lastVibrateTime > 8) {
                    Display.getDisplay(midlet).vibrate(millisec);
                    lastVibrateTime = Game.frameNo;
                }
            }
            catch (Exception exception) {
                // empty catch block
            }
        }
    }

    static {
        // Each name is stored at its resource index, so the index constants, this table and the
        // rows of setTable must stay in step.
        GameDataLoader.resourceNames[STD_RES_INDEX] = "std_res.dat";
        GameDataLoader.resourceNames[INGAME_INDEX] = "ingame.dat";
        GameDataLoader.resourceNames[INGAME2_INDEX] = "ingame2.dat";
        GameDataLoader.resourceNames[MENU_INDEX] = "menu.dat";
        GameDataLoader.resourceNames[PARTICLES_INDEX] = "particles.dat";
        GameDataLoader.resourceNames[BIONICLES_INDEX] = "bionicles.dat";
        GameDataLoader.resourceNames[WHITE_FONT_INDEX] = "01_white.s2";
        GameDataLoader.resourceNames[BLACK_FONT_INDEX] = "02_black.s2";
        GameDataLoader.resourceNames[YELLOW_FONT_INDEX] = "03_yellow.s2";
        GameDataLoader.resourceNames[GREEN_FONT_INDEX] = "04_green.s2";
        GameDataLoader.resourceNames[BLUE_FONT_INDEX] = "05_blue.s2";
        GameDataLoader.resourceNames[RED_FONT_INDEX] = "06_red.s2";
        GameDataLoader.resourceNames[MASK_FONT_INDEX] = "07_mask.s2";
        GameDataLoader.resourceNames[INGAME_U_INDEX] = "ingameU.dat";
    }
}
