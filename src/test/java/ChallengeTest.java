/*
 * Drives the built game in an emulated phone to check challenge mode, high-score name entry, the
 * online score link and the high-score table. Each test starts a fresh Phone at the main menu,
 * steps through screens by pressing keys, and waits on the game's static screen and state numbers
 * between steps. It reads and writes the game's static fields by reflection. The helpers chain
 * together: openChallenge reaches the tower overview, startWaves builds towers and starts the
 * waves, and reachNameEntry forces a known score and walks on to name entry (screen 17). The rule
 * tests call the high-score table and URL builder directly instead of playing.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/** Jobs 17-20: challenge mode, name entry, online score submit, high-score table; their rules. */
public class ChallengeTest
{
    /**
     * The running game of the current test; null until a test starts one.
     */
    Phone phone;

    @After
    public void stop()
    {
        // Stops the game loop after every test so that a running game does not keep playing into
        // the next one; the null check covers a test that failed before starting a Phone.
        if (phone != null) phone.stop();
    }

    // ---- through the running game ----

    @Test
    public void challengeShowsTheOverviewPlaysEndlessWavesAndScoresPerCreepType()
    {
        phone = new Phone().menu(false);
        openChallenge();
        assertEquals(1, phone.getInt("Game", "mode"));
        assertEquals("map l99", 98, phone.getInt("Game", "levelIndex"));
        assertArrayEquals("the unlocked towers (ult: 105, 107)", new int[] {105, 107}, (int[])phone.get("Game", "allTowers"));
        // Leaves the tower overview for the level itself.
        phone.press(Phone.SOFT_LEFT);
        // a big tower and four lasers hold the first wave; then the player sells them and the
        // second wave gets through: the challenge ends well inside the demo's 120 s of play
        startWaves(new int[] {4, 9}, 5, 4, 9, 4, 5, 15, 13, 15);
        // Also accepts the end state (103), so a lost first wave fails on the next assertion
        // instead of timing out here.
        Phone.waitFor(() -> phone.getInt("Game", "waveNumber") > 1 || phone.state() == 103, 60000, "the second wave");
        assertTrue("the waves go on after the first", phone.getInt("Game", "waveNumber") > 1);
        int[][] towers = {{4, 9}, {5, 4}, {9, 4}, {5, 15}, {13, 15}};
        // Selling all five towers built above leaves nothing to stop the second wave, so a creep
        // soon leaves the map.
        for (int[] t : towers) sell(t[0], t[1]);
        waitForTheEnd();
        int[] parts = (int[])phone.get("Game", "scoreParts");
        short[] kills = (short[])phone.get("Game", "deathCounts");
        int sum = 0;
        // A creep type's score part must be positive exactly when at least one creep of that type
        // died, and the parts must add up to the total score.
        for (int i = 0; i < parts.length; i++) {
            assertEquals("creep type " + i + " scores when killed", kills[i] > 0, parts[i] > 0);
            sum += parts[i];
        }
        assertTrue("the towers killed", sum > 0);
        assertEquals(sum, phone.getInt("Game", "totalScore"));
        assertTrue("the end dialog", (Boolean)phone.get("Game", "dialogOpen"));
        // Confirming the end dialog leads to screen 8, and confirming again leads to name entry,
        // screen 17.
        phone.press(Phone.SOFT_LEFT);
        phone.waitScreen(8);
        phone.press(Phone.SOFT_LEFT);
        phone.waitScreen(17);
    }

    @Test
    public void nameEntryTypesDeletesAndSavesTheScoreInOrder()
    {
        phone = new Phone().menu(false);
        // 75 ranks fourth in the default table, which runs from 100 down to 10.
        reachNameEntry(75);
        // The letter cursor starts on A (glyph 0), so one step right selects B (glyph 1) and
        // thirteen more reach O (glyph 14).
        phone.press(Phone.RIGHT);
        phone.press(Phone.SOFT_LEFT);                  // B
        phone.press(Phone.RIGHT, 13);
        phone.press(Phone.SOFT_LEFT);                  // O
        // Thirteen steps on from O reach delete, which removes the O and leaves only B.
        phone.press(Phone.RIGHT, 13);
        phone.press(Phone.SOFT_LEFT);                  // delete
        // Name positions that hold no letter contain 255.
        assertArrayEquals(new int[] {1, 255, 255, 255, 255, 255, 255, 255}, glyphs((int[])phone.get("GameScreen", "nameChars")));
        // One step back from delete selects done.
        phone.press(Phone.LEFT);
        phone.press(Phone.SOFT_LEFT);                  // done: offers the online submit
        assertTrue((Boolean)phone.get("GameScreen", "inputDialogActive"));
        phone.press(Phone.SOFT_RIGHT);                 // no thanks
        phone.waitScreen(50);
        // Declining the offer must send no platform request.
        assertEquals(0, phone.platformRequests.size());
        byte[][] rows = phone.records("BDHab");
        assertEquals(10, rows.length);
        // The fourth record holds B, the 255 fill bytes (-1 as signed bytes), and then the score
        // 75 as the digits 0, 0, 0, 7, 5.
        assertArrayEquals(new byte[] {1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 7, 5}, rows[3]);
        int last = Integer.MAX_VALUE;
        for (byte[] row : rows) {
            assertEquals(13, row.length);
            // Rebuilds the score from its five decimal digits, most significant first: 0, 0, 0, 7,
            // 5 gives 75.
            int score = ((((row[8] * 10 + row[9]) * 10 + row[10]) * 10) + row[11]) * 10 + row[12];
            assertTrue("in order", score <= last);
            last = score;
        }
        // The old last score of 10 has been pushed out, so 20 is now the last place.
        assertEquals("JULIET 10 fell off", 20, last);
    }

    @Test
    public void doneSubmitsTheScoreOnlineUnderTheDefaultName() throws Exception
    {
        phone = new Phone().menu(false);
        // The submit address loaded by the game must match the community line of lang.txt.
        assertEquals(communityUrl(), phone.get("GameScreen", "highscoreUrl"));
        reachNameEntry(75);
        // Two steps left from the start reach done without typing any letter.
        phone.press(Phone.LEFT, 2);
        phone.press(Phone.SOFT_LEFT);                  // done with no letters
        assertTrue("offers to submit", (Boolean)phone.get("GameScreen", "inputDialogActive"));
        phone.press(Phone.SOFT_LEFT);
        // The emulator stores each platformRequest URL in platformRequests instead of opening a
        // browser.
        Phone.waitFor(() -> phone.platformRequests.size() == 1, 5000, "the platform request");
        String url = phone.platformRequests.get(0);
        String guid = (String)phone.call("GameScreen", "buildGuid");
        Map<String, String> q = query(url);
        assertTrue(url, url.startsWith(communityUrl()));
        assertEquals("1", q.get("GID"));
        // The GUID must appear as a whole parameter value, not merged into another parameter.
        assertTrue("the GUID is a parameter of its own: " + url, q.containsValue(guid));
        assertEquals("en", q.get("l"));
        assertEquals("JOHN DOE", q.get("n"));
        assertEquals(phone.call("GameScreen", "buildHighscoreUrl", communityUrl(), 75, "en", "JOHN DOE"), url);
        // The default name is stored as J, O, H, N, the space glyph 254 (-2 as a signed byte), D,
        // O, E, followed by the digits of 75.
        assertArrayEquals("saved under the default name", new byte[] {9, 14, 7, 13, -2, 3, 14, 4, 0, 0, 0, 7, 5}, phone.records("BDHab")[3]);
        // After the request, the game loop stops.
        Phone.waitFor(() -> Boolean.FALSE.equals(phone.get("Game", "loopActive")), 5000, "the game to leave for the browser");
    }

    @Test
    public void theTableShowsTheNewScoreAfterARestart()
    {
        phone = new Phone().menu(false);
        reachNameEntry(75);
        phone.press(Phone.LEFT, 2);
        phone.press(Phone.SOFT_LEFT);
        phone.press(Phone.SOFT_RIGHT);                 // no submit: the default name
        phone.waitScreen(50);
        phone.stop();
        // The restart reuses the record stores, so the new game reads the table saved above.
        phone = new Phone(phone.stores).menu(false);
        // Finds where menu id 5, the high-score table, sits in the menu, rather than assuming its
        // position.
        int[] ids = (int[])phone.call("GameScreen", "getMenuIds");
        int item = 0;
        while (ids[item] != 5) item++;
        phone.press(Phone.RIGHT, item);
        phone.press(Phone.SOFT_LEFT);
        phone.waitScreen(5);
        String[] scores = (String[])phone.get("HighScoreTable", "scores");
        // 75 sits fourth, between 80 and 70, and the old last score of 10 is gone.
        assertArrayEquals(new String[] {"100", "90", "80", "75", "70", "60", "50", "40", "30", "20"}, scores);
        int[] name = ((int[][])phone.get("HighScoreTable", "names"))[3];
        assertArrayEquals("JOHN DOE", new int[] {9, 14, 7, 13, 254, 3, 14, 4}, glyphs(name));
        // The name rebuilt from the store must measure as wide as JOHN DOE freshly encoded.
        assertEquals("drawn as wide as before, with its space", phone.call("Game", "textWidth", phone.call("GameDataLoader", "encodeText", "JOHN DOE", true), 0),
            phone.call("Game", "textWidth", name, 0));
        int[] area = (int[])phone.get("GameScreen", "scrollArea");
        int max = phone.getInt("GameScreen", "scrollMax");
        // The table is taller than its visible area (area[3]), so it has to scroll.
        assertTrue("ten rows do not fit", max > area[3]);
        // Thirty presses go past the last row, so the offset must stop at scrollMax minus the
        // visible height.
        phone.press(Phone.DOWN, 30);
        assertEquals("scrolled to the last row", max - area[3], phone.getInt("GameScreen", "scrollOffset"));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitScreen(50);
    }

    // ---- the rules ----

    @Test
    public void aScoreMakesTheTableFromTheLastPlaceAndGoesInOrder()
    {
        phone = new Phone().menu(false);
        Object table = phone.get("Barraki", "highScores");
        // The last default place is 10: a score equal to it still qualifies, and one below it does
        // not.
        assertTrue((Boolean)invoke(table, "isHighScore", 10));
        assertFalse((Boolean)invoke(table, "isHighScore", 9));
        int[] name = (int[])phone.call("GameDataLoader", "encodeText", "ZED", true);
        // The new 90 goes below the existing 90, at index 2. This pushes Charlie to index 3 and
        // drops the last name.
        invoke(table, "insertScore", name, 90);
        assertArrayEquals("in at the last place, up to below the tie",
            new String[] {"100", "90", "90", "80", "70", "60", "50", "40", "30", "20"}, (String[])phone.get("HighScoreTable", "scores"));
        int[][] names = (int[][])phone.get("HighScoreTable", "names");
        // ZED as glyphs: Z is 25, E is 4, D is 3.
        assertArrayEquals(new int[] {25, 4, 3}, glyphs(names[2]));
        assertArrayEquals(glyphs((int[])phone.call("GameDataLoader", "encodeText", "Charlie", true)), glyphs(names[3]));
        assertArrayEquals("JULIET fell off", glyphs((int[])phone.call("GameDataLoader", "encodeText", "India", true)), glyphs(names[9]));
        // With 20 now in last place, 19 no longer qualifies but 20 does.
        assertFalse((Boolean)invoke(table, "isHighScore", 19));
        assertTrue((Boolean)invoke(table, "isHighScore", 20));
    }

    @Test
    public void theTableRoundTripsThroughThirteenByteRecords() throws Exception
    {
        phone = new Phone().menu(false);
        Object table = phone.get("Barraki", "highScores");
        // 12345 is the highest score, so it takes index 0 and is cut to eight letters.
        invoke(table, "insertScore", phone.call("GameDataLoader", "encodeText", "Gregorian", true), 12345);
        assertTrue((Boolean)invoke(table, "saveScores"));
        byte[][] rows = phone.records("BDHab");
        assertEquals(10, rows.length);
        assertArrayEquals("8 name bytes, then the score's five digits",
            new byte[] {6, 17, 4, 6, 14, 17, 8, 0, 1, 2, 3, 4, 5}, rows[0]);
        String[] scores = (String[])phone.get("HighScoreTable", "scores");
        String[] saved = scores.clone();
        // Overwrites the static scores array in place. Constructing a HighScoreTable must then
        // refill that same array from the saved records.
        java.util.Arrays.fill(scores, "0");
        phone.cls("HighScoreTable").getDeclaredConstructor().newInstance();
        assertArrayEquals(saved, scores);
        int[][] names = (int[][])phone.get("HighScoreTable", "names");
        assertArrayEquals("cut to eight letters", new int[] {6, 17, 4, 6, 14, 17, 8, 0}, glyphs(names[0]));
        // A shorter name keeps 255 in its unused positions.
        assertArrayEquals(new int[] {0, 11, 15, 7, 0, 255, 255, 255}, glyphs(names[1]));
    }

    @Test
    public void theSubmitUrlCarriesAGuidAndASignatureOfTheScore()
    {
        phone = new Phone().menu(false);
        // Fixing all three GUID inputs makes the GUID and the URL predictable.
        phone.set("GameScreen", "guidFirstLaunch", 0x0123456789abcdefL);
        phone.set("GameScreen", "guidFirstPressedKey", 0x1234abcd);
        phone.set("GameScreen", "guidRandomValue", 0x0badf00d);
        // The GUID is the three values in hex, padded to 16, 8 and 8 digits.
        String guid = String.format("%016x%08x%08x", 0x0123456789abcdefL, 0x1234abcd, 0x0badf00d);
        assertEquals(guid, phone.call("GameScreen", "buildGuid"));
        // The base ends in "guid", so the builder's "=" plus the GUID completes that parameter.
        String base = "http://localhost/hs?GID=7&guid";
        String url = url(base, 4711, "JOHN");
        assertEquals(base + "=" + guid + "&l=en&s=" + query(url).get("s") + "&n=JOHN", url);
        assertEquals("the same inputs, the same URL", url, url(base, 4711, "JOHN"));
        String s = query(url).get("s");
        assertEquals("the name is not signed", s, query(url(base, 4711, "ANNA")).get("s"));
        // The signature is a two-digit hex check byte followed by the hex of the mixed score.
        long mixed = Long.parseLong(s.substring(2), 16);
        int check = Integer.parseInt(s.substring(0, 2), 16);
        // The check byte plus the four low bytes of the mixed value must equal 0 modulo 256. For
        // example, bytes that add up to 0x1F3 need a check byte of 0x0D.
        assertEquals("the check byte evens out the four bytes", 0,
            (check + (mixed & 255) + (mixed >> 8 & 255) + (mixed >> 16 & 255) + (mixed >> 24 & 255)) & 255);
        // XORing two mixed values that differ only in their score cancels the key: for 4711 and 0
        // the result is 4711. So the key does not depend on the score.
        for (int other : new int[] {0, 1, 4712, 99999}) {
            long m = Long.parseLong(query(url(base, other, "JOHN")).get("s").substring(2), 16);
            assertEquals("the score is XORed with a key of GUID and GID", 4711 ^ other, (int)(mixed ^ m));
        }
        assertNotEquals("the key depends on the GID", s, query(url("http://localhost/hs?GID=8&guid", 4711, "JOHN")).get("s"));
        // Changes only the last hex digit of the first-launch value.
        phone.set("GameScreen", "guidFirstLaunch", 0x0123456789abcdeeL);
        assertNotEquals("...and on the GUID", s, query(url(base, 4711, "JOHN")).get("s"));
    }

    // ---- helpers ----

    /** Main menu -> challenge -> decline the tutorial -> the tower overview (screen 1). */
    void openChallenge()
    {
        // Position 1 of the main menu is challenge.
        phone.press(Phone.RIGHT);
        phone.press(Phone.SOFT_LEFT);
        phone.waitScreen(16);
        // Screen 16 offers the tutorial, and the right soft key declines it.
        phone.press(Phone.SOFT_RIGHT);
        phone.waitScreen(1);
    }

    /** In the level: close the intro, build the big tower (107) at big[0..1] and lasers (105) on the cells, start the waves at fast speed. */
    void startWaves(int[] big, int... lasers)
    {
        // The level opens with its intro in state 105; once the intro is closed, state 104 is
        // build mode.
        phone.waitState(105);
        phone.press(Phone.SOFT_LEFT);
        phone.waitState(104);
        if (big != null) build(107, big[0], big[1]);
        for (int i = 0; i < lasers.length; i += 2) build(105, lasers[i], lasers[i + 1]);
        // The third option of the menu opened on this cell starts the waves, and state 100 means
        // they are running.
        phone.moveTo(4, 3);
        phone.press(Phone.FIRE);
        phone.waitState(101);
        phone.press(Phone.RIGHT, 2);
        phone.press(Phone.FIRE);
        phone.waitState(100);
        phone.type("0");
    }

    void build(int tower, int x, int y)
    {
        phone.moveTo(x, y);
        phone.press(Phone.FIRE);
        phone.waitState(101);
        // From the first option, three steps right select the laser and four select the big tower.
        // The assertion catches a menu in a different order before anything is built.
        phone.press(Phone.RIGHT, tower == 105 ? 3 : 4);
        assertEquals(tower, ((int[])phone.get("Game", "menuOptions"))[phone.getInt("Game", "selectedOption")]);
        phone.press(Phone.FIRE);
        phone.waitState(104);
    }

    /** Sells the tower at (x, y) for half its cost, while the waves run. */
    void sell(int x, int y)
    {
        phone.moveTo(x, y);
        // Presses fire at most twice while the waves run, because the first press may only close a
        // wave dialog.
        for (int i = 0; i < 2 && phone.state() == 100; i++) phone.press(Phone.FIRE);  // the first may close the wave's dialog
        // If no menu opened, for example because the game has already ended, the sell is skipped.
        if (phone.state() != 101) return;
        phone.press(Phone.RIGHT, 2);
        assertTrue(((int[])phone.get("Game", "menuOptions"))[2] > 100);
        phone.press(Phone.FIRE);
    }

    void waitForTheEnd()
    {
        // Waits up to 90 s for state 103, the end of the challenge.
        Phone.waitFor(() -> phone.state() == 103, 90000, "a creep to leave the map");
    }

    /**
     * A challenge with no towers that ends with the given score: the kills are booked as a
     * dying creep books them (Creep: scoreParts[type] += reward * level, deathCounts[type]++).
     */
    void reachNameEntry(int score)
    {
        openChallenge();
        phone.press(Phone.SOFT_LEFT);
        // No towers are built, so the first creeps reach the exit and end the game.
        startWaves(null);
        ((int[])phone.get("Game", "scoreParts"))[2] = score;
        ((short[])phone.get("Game", "deathCounts"))[2] = 3;
        // The writes above book the score under creep type 2 with three kills, so the scored and
        // killed types still match.
        waitForTheEnd();
        // The total is built from scoreParts, so it equals the forced score.
        assertEquals(score, phone.getInt("Game", "totalScore"));
        phone.press(Phone.SOFT_LEFT);
        phone.waitScreen(8);
        phone.press(Phone.SOFT_LEFT);
        phone.waitScreen(17);
    }

    String url(String base, int score, String name)
    {
        return (String)phone.call("GameScreen", "buildHighscoreUrl", base, score, "en", name);
    }

    static Map<String, String> query(String url)
    {
        Map<String, String> q = new HashMap<String, String>();
        // Takes the text after the first '?', splits it at each '&', and splits each pair at its
        // first '='. A repeated key keeps its later value.
        for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
            q.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        return q;
    }

    /** The community URL as lang.txt gives it. */
    static String communityUrl() throws Exception
    {
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream("src/main/resources/lang.txt"), "UTF-8"));
        try {
            for (String line; (line = in.readLine()) != null; ) {
                // The first line that starts with community= wins, and the rest of that line is
                // the URL.
                if (line.startsWith("community=")) return line.substring("community=".length());
            }
        } finally {
            in.close();
        }
        throw new AssertionError("no community URL");
    }

    /** Glyph codes without the width the font adds. */
    static int[] glyphs(int[] text)
    {
        int[] out = new int[text.length];
        // Keeps only the low byte: a glyph of 0x0801 becomes 1.
        for (int i = 0; i < text.length; i++) out[i] = text[i] & 255;
        return out;
    }

    static Object invoke(Object target, String method, Object... args)
    {
        // Searches the object's runtime class and its superclasses for a method with this name and
        // argument count.
        return Phone.invoke(target.getClass(), target, method, args);
    }
}
