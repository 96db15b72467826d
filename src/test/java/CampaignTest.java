/*
 * Plays the story campaign end to end through simulated key presses on a fresh Phone per test,
 * checking screens, game fields and saved settings along the way. Each test calls menu() to start
 * a phone at the main menu and wrap it in a Campaign, and the @After method stops whichever phone
 * the test left. Campaign bundles the moves a player repeats: starting the story, jumping to a
 * saved level, entering a level, opening the build menu and picking an option. It also holds
 * reflection helpers that read tables, call methods, build creeps and set fields by name. Screens
 * and states are waited for by number before the next key, so each key sequence works only in the
 * order the game moves through them.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.invoke.MethodHandles;

import org.junit.After;
import org.junit.Test;

/** Jobs 9-16, 28 and 29: the story campaign, played with the phone's keys from the main menu. */
public class CampaignTest
{
    /**
     * One phone per test, unlike the shared one in CampaignRulesTest; null until menu() runs.
     */
    Phone phone;
    Campaign c;

    @After
    public void stop()
    {
        // The null check covers a test that fails before menu() has run.
        if (phone != null) phone.stop();
    }

    void menu()
    {
        phone = new Phone().menu(true);
        c = new Campaign(phone);
    }

    @Test
    public void unlockScreensShowThePortraitAndTheHeroText()
    {
        menu();
        c.story();
        phone.waitScreen(20);
        phone.press(Phone.SOFT_LEFT);
        phone.waitScreen(11);                        // a new story: the laser's hero
        assertEquals(1, phone.getInt("GameScreen", "unlockType"));
        assertNotNull(phone.get("GameScreen", "portraitPanel"));
        // assertSame checks that the unlock screen shows the very array text(151) returns, not
        // just equal content.
        assertSame(c.text(151), phone.get("Game", "textSource"));
        phone.press(Phone.SOFT_LEFT);
        phone.waitScreen(0);
        // SOFT_RIGHT from screen 0 goes back to screen 50, from which continueAt can start the
        // story again.
        phone.press(Phone.SOFT_RIGHT);
        phone.waitScreen(50);
        c.continueAt(2);                             // won level 3: the shock mortar (109) comes with level 4
        c.enterLevel();
        // The key sequence *####** wins the level at once, as keySequencesAddMoneyAndWinTheLevel
        // shows.
        phone.type("*####**");
        phone.waitState(102);
        phone.press(Phone.SOFT_LEFT);
        phone.waitScreen(11);
        assertEquals(2, phone.getInt("GameScreen", "unlockType"));
        assertTrue((Boolean) phone.get("GameScreen", "unlockBanner"));     // the banner first
        assertNotNull(phone.get("GameScreen", "portraitPanel"));
        phone.press(Phone.SOFT_LEFT);
        assertFalse((Boolean) phone.get("GameScreen", "unlockBanner"));    // then the hero speaks
        assertSame(c.text(152), phone.get("Game", "textSource"));
        phone.press(Phone.SOFT_LEFT);
        phone.waitScreen(8);
        // saved("ult") holds one byte per tower type counted from 105, so index 4 is the 109.
        assertEquals(1, c.saved("ult")[109 - 105]);
    }

    @Test
    public void towerSelectionAndIntroShowTheLevelsTowersZonesAndNewCreep()
    {
        menu();
        c.continueAt(1);                             // level 2
        // Tower selection rows are three ints long, so every(..., 3) picks each row's id.
        assertArrayEquals(new int[] {105, 106}, Campaign.every((int[]) phone.get("GameScreen", "smallTowerSlots"), 3));
        assertArrayEquals(new int[] {107}, Campaign.every((int[]) phone.get("GameScreen", "largeTowerSlots"), 3));
        // Zone rows are four ints long; the fourth value is how many of that zone can be placed.
        assertArrayEquals(new int[] {1}, Campaign.every((int[]) phone.get("GameScreen", "zoneSlots"), 4));
        assertEquals(2, ((int[]) phone.get("GameScreen", "zoneSlots"))[3]);    // two slow zones to place
        phone.press(Phone.SOFT_LEFT);
        phone.waitScreen(15);
        assertEquals(3, phone.getInt("GameScreen", "slotCount"));              // creep 3, tower 106, slow zone
        // RIGHT moves through slots 1 and 2, then wraps back to 0; LEFT from 0 wraps to 2.
        for (int slot : new int[] {1, 2, 0}) {
            phone.press(Phone.RIGHT);
            assertEquals(slot, phone.getInt("GameScreen", "selectedSlot"));
        }
        phone.press(Phone.LEFT);
        assertEquals(2, phone.getInt("GameScreen", "selectedSlot"));
        phone.press(Phone.SOFT_LEFT);
        phone.waitState(105);
        // levelIndex is 0-based, so 1 is level 2.
        assertEquals(1, phone.getInt("Game", "levelIndex"));
    }

    @Test
    public void playingBuildsSellsPlacesZonesStartsTheWavesAndSpeedsUp()
    {
        menu();
        c.continueAt(1);
        c.enterLevel();                              // level 2: 600 money, two slow zones
        phone.moveTo(5, 10);
        // cameraY is the centre pixel of the cursor's row: (10 << 4) + 8 = 168.
        assertEquals((10 << 4) + 8, phone.getInt("Game", "cameraY"));          // the camera follows the cursor
        phone.moveTo(5, 4);
        // 600 - 100 = 500.
        c.pick(105);
        assertEquals(500, phone.getInt("Game", "budget"));
        assertEquals(105, c.overlay(5, 4));
        c.pick(105);                                 // SEL on the tower sells it for half
        // Half of 100 comes back: 550.
        assertEquals(550, phone.getInt("Game", "budget"));
        assertEquals(0, c.overlay(5, 4));
        phone.moveTo(6, 4);
        c.pick(107);
        // The large 107 costs 300: 550 - 300 = 250.
        assertEquals(250, phone.getInt("Game", "budget"));
        phone.moveTo(9, 4);
        c.menu();                                    // one heavy laser only
        int k = c.option(107);
        // option finds 107's index in menuOptions; its enabled flag is off while one 107 already
        // stands.
        assertFalse(((boolean[]) phone.get("Game", "optionEnabled"))[k]);
        assertTrue(((boolean[]) phone.get("Game", "optionEnabled"))[c.option(105)]);
        // SOFT_RIGHT closes the menu without building, back to state 104.
        phone.press(Phone.SOFT_RIGHT);
        phone.waitState(104);
        phone.moveTo(5, 3);                              // a path slot
        // Option 1 is the slow zone, and zoneCounts records one placed.
        c.pick(1);
        assertEquals(1, c.overlay(5, 3));
        assertEquals(1, ((int[]) phone.get("Game", "zoneCounts"))[1]);
        phone.moveTo(5, 2);
        // Option -2 starts the waves: the game moves to state 100 with the first wave's 8 creeps.
        c.pick(-2);                                  // start
        assertEquals(100, phone.state());
        assertEquals(8, phone.getInt("Game", "creepCount"));
        phone.press('0');                            // fast: three ticks a frame
        assertTrue((Boolean) phone.get("Game", "fastForward"));
        int f = phone.getInt("Game", "frameNo"), t = phone.getInt("Game", "tick");
        Phone.sleep(600);
        // Over 0.6 s, ticks must grow by more than twice the frames, which three ticks a frame
        // satisfies.
        assertTrue(phone.getInt("Game", "tick") - t > 2 * (phone.getInt("Game", "frameNo") - f));
        phone.press('0');
        assertFalse((Boolean) phone.get("Game", "fastForward"));
    }

    @Test
    public void towersShootTheCreepsAndKillsPayGroupAndWaveBonuses()
    {
        menu();
        c.story();
        phone.waitScreen(20);
        phone.press(Phone.SOFT_LEFT);
        phone.waitScreen(11);
        phone.press(Phone.SOFT_LEFT);
        phone.waitScreen(0);
        c.enterLevel();                              // level 1: 500 money; waves of 6, 8, 10, 10 basic creeps
        // Four 105 lasers at x = 2, 4, 6 and 8 on row 4, beside path row 3, cost 400 of the 500.
        for (int x = 2; x <= 8; x += 2) {
            phone.moveTo(x, 4);
            c.pick(105);
        }
        assertEquals(100, phone.getInt("Game", "budget"));
        c.pick(-2);
        phone.press('0');
        // Slot kind 3 is the laser beam, as in eachTowerFiresItsShot.
        c.waitFor(() -> { for (int[] s : (int[][]) phone.get("Projectiles", "slots")) if (s[0] == 3) return true; return false; }, 20000, "a laser beam");
        c.waitFor(() -> phone.getInt("Game", "waveIndex") == 1, 40000, "the second wave");
        assertEquals(6, ((short[]) phone.get("Game", "deathCounts"))[4]);
        assertEquals(100 + 14 + 46 + 14, phone.getInt("Game", "budget"));     // half the group, the rest, the wave
        int bonus = phone.getInt("Game", "killBonusTotal");
        assertTrue(bonus > 0 && bonus <= 600);       // each kill's bonus: up to 100 for an early kill
        // budgetText holds one value per digit, and 174 has three.
        assertEquals(3, ((int[]) phone.get("Game", "budgetText")).length);       // HUD: the money
        // statusText is text 77 plus two more values.
        assertEquals(c.text(77).length + 2, ((int[]) phone.get("Game", "statusText")).length);   // "enemy level 1"
    }

    @Test
    public void levelDialogsShowTheSpeakerAndCommentsOffHidesTheHints()
    {
        menu();
        phone.press(Phone.RIGHT, 3);                 // options: comments off
        phone.press(Phone.SOFT_LEFT);
        phone.waitScreen(2);
        c.toggleComments();
        // The com setting reads -1 once comments are off.
        assertEquals(-1, c.setting("com"));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitScreen(50);
        // Three LEFT presses undo the earlier three RIGHT presses, so continueAt's story press
        // hits the same item as in the other tests.
        phone.press(Phone.LEFT, 3);
        c.continueAt(1);
        phone.press(Phone.SOFT_LEFT);
        phone.waitScreen(15);
        phone.press(Phone.SOFT_LEFT);
        phone.waitState(105);                        // the intro is always shown, with its speaker
        // Level 2's intro is text 171 + 2, shown with speaker frame 1.
        assertSame(c.text(171 + 2), phone.get("Game", "textSource"));
        assertEquals(1, phone.getInt("Game", "dialogFrame"));
        phone.press(Phone.SOFT_LEFT);
        phone.waitState(104);
        phone.moveTo(5, 4);
        c.pick(107);
        int t = phone.getInt("Game", "tick");
        // Waiting 40 ticks gives a hint time to open, and with comments off it must stay closed.
        c.waitFor(() -> phone.getInt("Game", "tick") > t + 40, 10000, "40 ticks");
        assertFalse((Boolean) phone.get("Game", "dialogOpen"));    // no hint
        phone.press(Phone.SOFT_RIGHT);               // pause, options: comments on, resume
        phone.waitScreen(54);
        phone.press(Phone.RIGHT, 2);
        phone.press(Phone.SOFT_LEFT);
        phone.waitScreen(2);
        c.toggleComments();
        phone.press(Phone.SOFT_RIGHT);
        phone.waitScreen(54);
        while (((int[]) c.call("GameScreen", "getMenuIds"))[phone.getInt("GameScreen", "menuSelected")] != 10) phone.press(Phone.LEFT);
        // The loop stops on the entry whose menu id is 10; SOFT_LEFT takes it and screen 9
        // follows.
        phone.press(Phone.SOFT_LEFT);
        phone.waitScreen(9);
        c.pick(107);                                 // sell the heavy laser and build it again
        c.pick(107);
        // With comments on again, rebuilding the 107 opens hint text 166 with frame 0.
        c.waitFor(() -> Boolean.TRUE.equals(phone.get("Game", "dialogOpen")), 10000, "the hint");
        assertSame(c.text(166), phone.get("Game", "textSource"));
        assertEquals(0, phone.getInt("Game", "dialogFrame"));
    }

    @Test
    public void aWonLevelShowsTheResultSavesProgressAndLeadsOn()
    {
        menu();
        c.continueAt(1);
        c.enterLevel();
        for (int x = 1; x <= 7; x += 2) {
            phone.moveTo(x, 4);
            c.pick(105);
        }
        c.pick(-2);
        phone.press('0');
        // Two kills give the result screen a nonzero count to divide the bonus by.
        c.waitFor(() -> ((short[]) phone.get("Game", "deathCounts"))[4] >= 2, 20000, "two kills");
        phone.type("*####**");
        phone.waitState(102);
        assertSame(c.text(172 + 2), phone.get("Game", "textSource"));        // level 2's outro, bionicle 2
        assertEquals(2, phone.getInt("Game", "dialogFrame"));
        phone.press(Phone.SOFT_LEFT);
        phone.waitScreen(8);
        int kills = phone.getInt("Game", "creepsKilled");
        assertEquals(kills, ((short[]) phone.get("Game", "deathCounts"))[4]);
        int rating = phone.getInt("Game", "killBonusTotal") / kills;
        assertTrue(rating >= 0 && rating <= 100);
        // The result text is 118 plus rating / 21, so for example a rating of 63 picks text 121
        // and 100 picks 122.
        assertSame(c.text(118 + rating / 21), phone.get("Game", "textSource"));
        // Winning level 2 unlocks tower 108, byte 3 of ult.
        assertEquals(1, c.saved("ult")[108 - 105]);
        phone.press(Phone.SOFT_LEFT);
        phone.waitScreen(0);
        assertEquals(2, phone.getInt("Game", "levelIndex"));
        // sgv now holds the next level, 2, which is level 3.
        assertEquals(2, c.setting("sgv"));
        phone.stop();
        // A new phone on the same stores checks that the unlock and the progress survive a
        // restart.
        phone = new Phone(phone.stores).menu(true);
        c = new Campaign(phone);
        assertEquals(1, c.saved("ult")[108 - 105]);
        c.story();
        // With progress saved, story leads to screen 13 instead of starting at level 1.
        phone.waitScreen(13);
        phone.press(Phone.SOFT_LEFT);
        phone.waitScreen(0);
        assertEquals(2, phone.getInt("Game", "levelIndex"));
    }

    @Test
    public void aLostLevelOffersARetryOrTheMenu()
    {
        menu();
        c.continueAt(10);
        c.enterLevel();                              // level 11: its creeps leave the map soonest
        for (int round = 0; round < 2; round++) {
            c.pick(-2);
            phone.press('0');
            // State 103 follows when a creep leaves the map, showing loss text 117.
            c.waitFor(() -> phone.state() == 103, 40000, "a creep to leave the map");
            assertSame(c.text(117), phone.get("Game", "textSource"));
            phone.press(Phone.SOFT_LEFT);
            phone.waitState(106);
            // The dialog after the loss shows text 142, with retry and menu choices.
            assertSame(c.text(142), phone.get("GameScreen", "dialogText"));
            if (round == 1) break;
            phone.press(Phone.SOFT_LEFT);            // retry: the level from its start
            phone.waitState(105);
            // A retry starts level 11 again with no creeps and its full 1500 budget.
            assertEquals(0, phone.getInt("Game", "creepCount"));
            assertEquals(1500, phone.getInt("Game", "budget"));
            phone.press(Phone.SOFT_LEFT);
            phone.waitState(104);
        }
        // In the second round SOFT_RIGHT picks the menu, ending at screen and state 50.
        phone.press(Phone.SOFT_RIGHT);
        phone.waitScreen(50);
        assertEquals(50, phone.state());
    }

    @Test
    public void theEndingFollowsLevelSixteen()
    {
        menu();
        c.continueAt(15);
        c.enterLevel();
        phone.type("*####**");
        phone.waitState(102);
        phone.press(Phone.SOFT_LEFT);
        phone.waitScreen(11);
        assertEquals(6, phone.getInt("GameScreen", "unlockType"));             // the mask of life
        phone.press(Phone.SOFT_LEFT);
        // Two presses take the unlock past its banner and then its text, as in the unlock test.
        phone.press(Phone.SOFT_LEFT);
        phone.waitScreen(8);
        // 116 - 105 = 11, the byte for the last unlock.
        assertEquals(1, c.saved("ult")[116 - 105]);
        phone.press(Phone.SOFT_LEFT);
        phone.waitScreen(19);
        assertEquals(7, phone.getInt("GameScreen", "unlockType"));
        assertNotNull(phone.get("GameScreen", "portraitPanel"));
        assertSame(c.text(157), phone.get("Game", "textSource"));
        assertEquals(0, c.setting("sgv"));           // the story starts over
        phone.press(Phone.SOFT_LEFT);
        phone.waitScreen(50);
    }

    @Test
    public void keySequencesAddMoneyAndWinTheLevel()
    {
        menu();
        c.continueAt(3);
        c.enterLevel();                              // level 4: 800 money
        // Three sevens add nothing; four add 5000, from 800 to 5800.
        phone.type("*777**");
        assertEquals(800, phone.getInt("Game", "budget"));
        phone.type("*7777**");
        assertEquals(5800, phone.getInt("Game", "budget"));
        // Three hashes do not win: the state stays at 104.
        phone.type("*###**");
        assertEquals(104, phone.state());
        phone.type("*####**");
        phone.waitState(102);
    }

    @Test
    public void soundsPlayAndThePhoneVibratesWhereTheGameAsks()
    {
        menu();
        // Player 0 is the title music.
        Object title = ((Object[]) phone.get("Sound", "players"))[0];
        assertSame(title, phone.get("Sound", "currentPlayer"));                // the title music in the menus
        assertEquals(400, c.on(title, "getState"));                            // STARTED
        phone.press(Phone.RIGHT, 3);                 // options: vibration off and on again
        phone.press(Phone.SOFT_LEFT);
        phone.waitScreen(2);
        // DOWN moves to vibration; the first RIGHT turns it off and the second turns it on, which
        // vibrates the phone.
        phone.press(Phone.DOWN);
        phone.press(Phone.RIGHT);
        int before = phone.getInt("GameDataLoader", "lastVibrateTime");
        phone.press(Phone.RIGHT);
        assertTrue(phone.getInt("GameDataLoader", "lastVibrateTime") > before);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitScreen(50);
        phone.press(Phone.LEFT, 3);
        c.continueAt(8);                             // level 9: doors and the shock mortar
        int[] vibrated = new int[1];
        // Everything printed while the level runs is captured, including the traces Sound prints.
        String printed = Campaign.console(() -> {
            c.enterLevel();
            phone.moveTo(2, 9);
            c.pick(6);                               // a door on the path
            phone.moveTo(4, 10);
            c.pick(109);
            c.pick(-2);
            phone.press('0');
            vibrated[0] = phone.getInt("GameDataLoader", "lastVibrateTime");
            c.waitFor(() -> c.overlay(2, 9) == 0, 30000, "the door to break");
        });
        assertNotEquals(400, c.on(title, "getState"));                         // no title music in the level
        assertTrue(phone.getInt("GameDataLoader", "lastVibrateTime") > vibrated[0]);
        // Each caller must appear directly below Sound.play in a printed trace, which shows that
        // this path asked for a sound.
        for (String caller : new String[] {"Game.openDialog", "Game.tryBuild", "Projectiles.updateSlots", "Creep.breakDoor"})
            assertTrue(caller, printed.matches("(?s).*at Sound\\.play\\([^)]*\\)\\s+at " + caller.replace(".", "\\.") + "\\(.*"));
    }
}

/** A player's ways through the campaign, and the game's own members reached through the MIDlet's class loader. */
final class Campaign
{
    /**
     * Every helper works through this phone; when a test replaces the phone, it builds a new
     * Campaign for it.
     */
    final Phone phone;

    Campaign(Phone phone)
    {
        this.phone = phone;
    }

    /** Main menu: story, and no thanks to the tutorial when it is offered. */
    void story()
    {
        phone.press(Phone.SOFT_LEFT);
        // Only screen 16 gets the extra SOFT_RIGHT; any other screen is left for the caller to
        // wait on.
        if (phone.screen() == 16) phone.press(Phone.SOFT_RIGHT);
    }

    /** Saved progress at a level (0-based), then story, continue: that level's tower selection. */
    void continueAt(int level)
    {
        // Writing sgv before story makes the game offer to continue from that level.
        call("SaveStore", "putInt", "sgv", level);
        story();
        phone.waitScreen(13);
        phone.press(Phone.SOFT_LEFT);
        phone.waitScreen(0);
    }

    /** From the tower selection through the level intro into the level, past its intro dialog. */
    void enterLevel()
    {
        // Each SOFT_LEFT waits for the next stop: screen 15, then state 105, then state 104.
        phone.press(Phone.SOFT_LEFT);
        phone.waitScreen(15);
        phone.press(Phone.SOFT_LEFT);
        phone.waitState(105);
        phone.press(Phone.SOFT_LEFT);
        phone.waitState(104);
    }

    /** SEL at the cursor: the build menu (an open dialog takes a first SEL). */
    void menu()
    {
        // At most three FIRE presses, stopping once state 101 appears; waitState then fails the
        // test if it never does.
        for (int i = 0; i < 3 && phone.state() != 101; i++) phone.press(Phone.FIRE);
        phone.waitState(101);
    }

    int option(int id)
    {
        int[] options = (int[]) phone.get("Game", "menuOptions");
        // Returns the first match; the index is also how many RIGHT presses pick needs from the
        // first option.
        for (int k = 0; k < options.length; k++) if (options[k] == id) return k;
        throw new AssertionError("no option " + id);
    }

    /** Opens the build menu, moves right to the option and takes it. */
    void pick(int id)
    {
        menu();
        // Relies on the menu opening on its first option.
        phone.press(Phone.RIGHT, option(id));
        phone.press(Phone.FIRE);
        // Waits for the game to leave state 101 before the next key is pressed.
        waitFor(() -> phone.state() != 101, 5000, "the menu to close");
    }

    /** The tower or zone standing on a tile. */
    int overlay(int x, int y)
    {
        // Bits 8 to 15 of the tile word; the tests read 0 where nothing stands.
        return (((int[]) phone.get("Game", "tiles"))[y * phone.getInt("Game", "mapWidth") + x] & 0xffff) >> 8;
    }

    /** On the options screen: to "comments" and switch it. */
    void toggleComments()
    {
        while (phone.getInt("GameScreen", "optionIndex") != 3) phone.press(Phone.DOWN);
        // Stops on option index 3, and one RIGHT there switches the setting, once per call.
        phone.press(Phone.RIGHT);
    }

    int[] text(int id)
    {
        // Returns the game's own table, so tests can compare it by identity with assertSame.
        return ((int[][]) phone.get("GameDataLoader", "textTables"))[id];
    }

    int setting(String key)
    {
        return (Integer) call("SaveStore", "getInt", key);
    }

    byte[] saved(String key)
    {
        return (byte[]) call("SaveStore", "getBytes", key);
    }

    /** Every n-th value from offset n - 1: the ids in the tower selection's (x, y, id[, count]) rows. */
    static int[] every(int[] rows, int n)
    {
        int[] ids = new int[rows.length / n];
        // Takes the value at index 2 of each n-long row: rows of 3 give ids at 2, 5 and 8, and
        // integer division drops a partial row.
        for (int i = 0; i < ids.length; i++) ids[i] = rows[i * n + 2];
        return ids;
    }

    void waitFor(Phone.Condition condition, long millis, String what)
    {
        Phone.waitFor(condition, millis, what);
    }

    Object call(String cls, String name, Object... args)
    {
        return phone.call(cls, name, args);
    }

    /** An instance method of a game object. */
    Object on(Object target, String name, Object... args)
    {
        // Looks the method up on the object's runtime class, so methods of game classes from the
        // phone's loader can be reached.
        return Phone.invoke(target.getClass(), target, name, args);
    }

    /** A creep of a type and level, as a wave spawns it. */
    Object creep(int type, int level, int slot)
    {
        try {
            // The Creep class comes from phone.cls, so the constructor belongs to the game's
            // loader; invokeWithArguments unboxes the three ints.
            return MethodHandles.lookup().unreflectConstructor(phone.cls("Creep").getConstructor(int.class, int.class, int.class))
                    .invokeWithArguments(type, level, slot);
        } catch (Throwable e) {
            // Any failure, including one thrown by the constructor, fails the test.
            throw new AssertionError(e);
        }
    }

    static int get(Object o, String field)
    {
        try {
            // getField finds only public fields, and any Number is narrowed to an int.
            return ((Number) o.getClass().getField(field).get(o)).intValue();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object o, String field, Object value)
    {
        try {
            // The value must fit the field's type after unboxing, for example an Integer for an
            // int field.
            o.getClass().getField(field).set(o, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** What the game prints while r runs: Sound's own catch prints a trace where a clip could not play. */
    static String console(Runnable r)
    {
        // Both streams go to one buffer, so traces and ordinary output keep their order.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream both = new PrintStream(bytes, true);
        System.setOut(both);
        System.setErr(both);
        try {
            r.run();
        } finally {
            // The finally restores the real streams even when r throws, for example on a failed
            // waitFor.
            System.setOut(out);
            System.setErr(err);
        }
        return bytes.toString();
    }
}
