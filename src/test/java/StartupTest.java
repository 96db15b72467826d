/*
 * Drives the game through the Phone harness under JUnit. Each test builds a fresh Phone, either
 * started cold or taken straight to the main menu. It then presses keys, waits for screen or state
 * numbers, and reads game fields and saved settings by class and field name. The open helper
 * steers the nine-item main menu, and the @After hook shuts down whatever phone a test left
 * behind. Persistence tests stop one phone and start another on the same stores, so the second run
 * reads what the first one saved.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

/** Jobs 1-8, 22-25, 27 and 30: start-up, menus, options, help, about, pause, exit, settings kept. */
public class StartupTest
{
    // Main menu items, left to right (GameScreen.showMainMenu)
    static final int STORY = 0, CHALLENGE = 1, TUTORIAL = 2, OPTIONS = 3, SCORES = 4, HELP = 5, ABOUT = 6, MORE_GAMES = 7, EXIT = 8;

    /**
     * Assigned by every test and shut down by stop() after it.
     */
    Phone phone;

    @After
    public void stop()
    {
        // Stays null when a test fails before building its phone.
        if (phone != null) phone.stop();
    }

    /** Moves the main menu's selection to the item at {@code index} and opens it. */
    void open(int index)
    {
        int items = Phone.length(phone.get("GameScreen", "menuTexts"));
        // Counts the RIGHT presses needed, wrapped modulo the item count so the selection only
        // moves forward. For example, with 9 items, going from 7 to 2 gives (2 - 7 + 9) % 9 = 4
        // presses: 7, 8, 0, 1, 2.
        phone.press(Phone.RIGHT, (index - phone.getInt("GameScreen", "menuSelected") + items) % items);
        // Confirms the selection landed on the wanted item before opening it.
        assertEquals(index, phone.getInt("GameScreen", "menuSelected"));
        phone.press(Phone.SOFT_LEFT);
    }

    @Test
    public void startsThroughLoadingAndSplashToTheSoundQuestion()
    {
        phone = new Phone().start();
        Set<Integer> seen = new HashSet<Integer>();
        // Polls every 5 ms for up to 15 seconds and records each screen passed on the way to 80.
        // The asserts below check that the splash, 76, was visited and the language choice, 78,
        // was skipped.
        long end = System.currentTimeMillis() + 15000;
        while (phone.screen() != 80 && System.currentTimeMillis() < end) {
            seen.add(phone.screen());
            Phone.sleep(5);
        }
        assertEquals(80, phone.screen());
        assertTrue("splash shown", seen.contains(76));
        assertFalse("no language choice with one language", seen.contains(78));
        assertNotNull("fonts loaded", phone.get("Game", "fontSmall"));
        assertEquals(208, Phone.length(phone.get("GameDataLoader", "textTables")));
        // SOFT_LEFT answers the sound question with yes, stored as 1. The title test answers with
        // SOFT_RIGHT and gets -1.
        phone.press(Phone.SOFT_LEFT);
        phone.waitScreen(77);
        assertEquals(1, phone.setting("sound"));
    }

    @Test
    public void spriteSheetsLoadAlsoFromAStreamThatHandsOverAFewBytesAtATime() throws Throwable
    {
        phone = new Phone().start();
        phone.waitScreen(80);
        // The path is relative, so the test must run from the project root.
        byte[] data = Files.readAllBytes(Paths.get("src/main/resources/res/std_res.dat"));
        Object[] whole = frames(new ByteArrayInputStream(data));
        // Caps every read at 7 bytes, so the loader gets its data in short pieces. Matching frame
        // counts and widths against the one-shot read show the sheet is still read in full.
        Object[] trickled = frames(new ByteArrayInputStream(data) {
            public synchronized int read(byte[] b, int off, int len) { return super.read(b, off, Math.min(len, 7)); }
        });
        assertEquals(whole.length, trickled.length);
        for (int i = 0; i < whole.length; i++) {
            assertEquals(Phone.invoke(whole[i].getClass(), whole[i], "getWidth"), Phone.invoke(trickled[i].getClass(), trickled[i], "getWidth"));
        }
    }

    /** The frame images of the first sprite sheet in a stream. */
    Object[] frames(InputStream in) throws Throwable
    {
        Class<?> sheet = phone.cls("SpriteSheet");
        // Calls the (InputStream, int) constructor reflectively with 0, because the class comes
        // from the phone's class loader.
        Object s = MethodHandles.lookup().unreflectConstructor(sheet.getConstructor(InputStream.class, int.class)).invokeWithArguments(in, 0);
        return (Object[]) sheet.getField("frames").get(s);
    }

    @Test
    public void titleLeadsToTheMenuByItself()
    {
        phone = new Phone().start();
        phone.waitScreen(80);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitScreen(77);
        assertEquals(-1, phone.setting("sound"));
        phone.waitScreen(50);
    }

    @Test
    public void mainMenuOpensHelpAboutScoresAndOptions()
    {
        phone = new Phone().menu(false);
        assertEquals(9, Phone.length(phone.get("GameScreen", "menuTexts")));
        open(HELP);
        phone.waitScreen(3);
        // A scrollMax above zero means the help text is taller than one screen.
        assertTrue("help text laid out to scroll", phone.getInt("GameScreen", "scrollMax") > 0);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitScreen(50);
        open(ABOUT);
        phone.waitScreen(4);
        // Printing the text as the assert message shows the whole text when the version suffix is
        // missing.
        assertTrue(phone.text(4), phone.text(4).endsWith("\n\n1.0.0"));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitScreen(50);
        open(SCORES);
        phone.waitScreen(5);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitScreen(50);
        open(OPTIONS);
        phone.waitScreen(2);
    }

    @Test
    public void storyOffersTheTutorialThenAsksTheDifficulty()
    {
        phone = new Phone().menu(false);
        open(STORY);
        phone.waitScreen(16);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitScreen(20);
        assertEquals(1, phone.setting("tutdec"));
        // UP moves the difficulty choice to 0, which confirming saves as dif 0.
        phone.press(Phone.UP);
        assertEquals(0, phone.getInt("GameScreen", "difficulty"));
        phone.press(Phone.SOFT_LEFT);
        phone.waitScreen(11); // the first level's unlock screen
        assertEquals("easy", 0, phone.setting("dif"));
    }

    @Test
    public void storyWithASavedGameOffersToContinue()
    {
        phone = new Phone().menu(false);
        // A saved game at level 3 plus tutdec 2 skips the tutorial offer, 16, so story opens the
        // continue question, 13.
        phone.call("SaveStore", "putInt", "sgv", 3);
        phone.call("SaveStore", "putInt", "tutdec", 2);
        open(STORY);
        phone.waitScreen(13);
        phone.press(Phone.SOFT_LEFT);
        phone.waitScreen(0);
        assertEquals(3, phone.getInt("Game", "levelIndex"));
    }

    @Test
    public void optionsToggleAndAreSavedOnLeaving()
    {
        phone = new Phone().menu(false);
        open(OPTIONS);
        phone.waitScreen(2);
        // FIRE toggles the highlighted first option, sound.
        phone.press(Phone.FIRE);
        assertEquals(1, phone.setting("sound"));
        // Moves down to vibration. The first RIGHT turns it off and the second turns it back on.
        phone.press(Phone.DOWN);
        phone.press(Phone.RIGHT);
        assertEquals(-1, phone.setting("vibra"));
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.setting("vibra"));
        // A lastVibrateTime above 5 shows that switching vibration on made the phone vibrate.
        assertTrue("turning vibration on vibrates", phone.getInt("GameDataLoader", "lastVibrateTime") > 5);
        phone.press(Phone.DOWN, 2); // past the language
        phone.press(Phone.LEFT);
        assertEquals(-1, phone.setting("com"));
        // Leaving options with SOFT_RIGHT is what saves them, which the restart below checks.
        phone.press(Phone.SOFT_RIGHT);
        phone.waitScreen(50);
        phone.stop();
        // Reuses the first phone's record stores, so this start reads the saved options.
        phone = new Phone(phone.stores).start();
        phone.waitScreen(80);
        assertEquals(1, phone.setting("sound"));
        assertEquals(-1, phone.setting("com"));
    }

    @Test
    public void pauseMenuResumesAndQuitsToTheMenu()
    {
        phone = new Phone().menu(false);
        open(TUTORIAL);
        phone.waitState(104);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitScreen(54);
        assertTrue(((Boolean)phone.get("Game", "paused")).booleanValue());
        phone.press(Phone.SOFT_LEFT); // resume
        phone.waitFor(() -> !((Boolean)phone.get("Game", "paused")).booleanValue(), 5000, "resume");
        // Hiding the MIDlet while the game runs must bring back the pause screen, 54.
        phone.midletHidden();
        phone.waitScreen(54);
        // Moves from resume to quit.
        phone.press(Phone.RIGHT);
        phone.press(Phone.SOFT_LEFT); // quit
        phone.waitState(107);
        phone.press(Phone.SOFT_LEFT); // confirm
        phone.waitScreen(50);
        assertEquals(50, phone.state());
    }

    @Test
    public void moreGamesHandsThePortalToThePlatform()
    {
        phone = new Phone().menu(false);
        open(MORE_GAMES);
        assertEquals(18, phone.screen());
        phone.press(Phone.SOFT_LEFT);
        // The phone records each platformRequest URL, and this is the first one.
        assertEquals("http://localhost/games", phone.platformRequests.get(0));
        Phone.waitFor(() -> phone.destroyed(), 5000, "the MIDlet to close for the browser");
    }

    @Test
    public void exitAsksThenDestroysTheMidlet()
    {
        phone = new Phone().menu(false);
        open(EXIT);
        assertEquals(14, phone.screen());
        // SOFT_RIGHT cancels the exit question and returns to the menu. SOFT_LEFT then reopens it
        // and confirms.
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(50, phone.screen());
        phone.press(Phone.SOFT_LEFT);
        assertEquals(14, phone.screen());
        phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> phone.destroyed(), 5000, "the MIDlet to be destroyed");
    }

    // ---- SaveStore, the settings store the jobs above rest on ----

    @Test
    public void savedIntsCarryACheckByteAndKeysIgnoreCase()
    {
        phone = new Phone().menu(false);
        phone.call("SaveStore", "putInt", "Sound", -1);
        assertEquals(-1, phone.setting("SOUND"));
        byte[] stored = (byte[])phone.call("SaveStore", "getBytes", "sound");
        // Four value bytes plus one check byte.
        assertEquals(5, stored.length);
        // Flips a bit in the array returned by getBytes, after which the read gives 0. That means
        // the store reads this same array.
        stored[3] ^= 1; // a changed value no longer matches its check byte
        assertEquals(0, phone.setting("sound"));
        // A value that uses all four bytes comes back unchanged.
        phone.call("SaveStore", "putInt", "big", 0x12345678);
        assertEquals(0x12345678, phone.setting("big"));
    }

    @Test
    public void updateRecordWritesOneKeyAndTheNextStartReadsIt()
    {
        phone = new Phone().menu(false);
        byte[][] first = phone.records("BDaai");
        // The thirteenth record holds the key sgv.
        assertEquals("sgv", new String(first[12]));
        phone.call("SaveStore", "putInt", "sgv", 7);
        phone.call("SaveStore", "putInt", "dif", 0);
        // updateRecord writes only the named key's record. dif changes in memory but is never
        // written, so the next start reads its first saved value, 1.
        phone.call("SaveStore", "updateRecord", "sgv");
        phone.call("SaveStore", "putInt", "com", -1);
        phone.call("SaveStore", "updateRecord", "COM");
        phone.stop();
        phone = new Phone(phone.stores).start();
        phone.waitScreen(80);
        assertEquals(7, phone.setting("sgv"));
        assertEquals("a key in capitals writes the same record", -1, phone.setting("com"));
        assertEquals("not updated, still as first saved", 1, phone.setting("dif"));
        // Updating rewrites the existing records in place and adds none.
        assertEquals(first.length, phone.records("BDaai").length);
    }
}
