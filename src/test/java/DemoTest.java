/*
 * Checks the demo's play allowance of 120 seconds: it runs down only while a level is on, is saved
 * as setting dt, survives a restart, and once spent sends story and challenge to the buy screen
 * (10). The helpers enter a level from the main menu, build a laser, start waves, pause and quit
 * by key presses, waiting on screen and state numbers between steps. The first test spends part of
 * the allowance in story and the rest in challenge, then follows the buy link. The second test
 * checks the remainder after a restart on the same record stores.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job 26: the demo limit, used up by playing; its remainder kept across starts. */
public class DemoTest
{
    Phone phone;

    @After
    public void stop()
    {
        if (phone != null) phone.stop();
    }

    int remaining()
    {
        return phone.getInt("Barraki", "remainingSeconds");
    }

    boolean settled()
    {
        // A missing flag (null) counts as settled, just like FALSE.
        return !Boolean.TRUE.equals(phone.get("GameScreen", "transitionActive"));
    }

    /** From the main menu item (0 story, 1 challenge): declines the tutorial offer, confirms the screens up to the level; when it began. */
    long enterLevel(int item)
    {
        phone.waitScreen(50);
        phone.press(Phone.RIGHT, item);
        phone.press(Phone.SOFT_LEFT);
        // Makes at most twelve confirmations. The tutorial offer (screen 16) is declined with the
        // right soft key and every other screen is confirmed with the left; a state of 100 or more
        // means a level is running.
        for (int i = 0; i < 12; i++) {
            Phone.waitFor(this::settled, 5000, "a transition");
            if (phone.state() >= 100) break;
            phone.press(phone.screen() == 16 ? Phone.SOFT_RIGHT : Phone.SOFT_LEFT);
            Phone.sleep(300);
        }
        phone.waitState(104);
        // The clock starts at build mode (104), so the menus before it do not count.
        long began = System.currentTimeMillis();
        Phone.waitFor(this::settled, 5000, "the level");
        return began;
    }

    static long since(long millis)
    {
        // Gives whole seconds, rounded down: 2999 ms gives 2.
        return (System.currentTimeMillis() - millis) / 1000;
    }

    int[] options()
    {
        return (int[])phone.get("Game", "menuOptions");
    }

    /** In the build menu: moves to the option (a tower type, -2 = start wave) and fires; false if it is not offered. */
    boolean choose(int option)
    {
        // Steps through the options at most once, firing when the selected option matches. If none
        // matches, the right soft key closes the menu.
        for (int i = 0; i < options().length; i++) {
            if (options()[phone.getInt("Game", "selectedOption")] == option) {
                phone.press(Phone.FIRE);
                return true;
            }
            phone.press(Phone.RIGHT);
        }
        phone.press(Phone.SOFT_RIGHT);
        return false;
    }

    /** The level's opening text comes a moment after the start; fire closes it. */
    void closeIntro()
    {
        Phone.sleep(1500);
        if (phone.state() == 105) phone.press(Phone.FIRE);
        phone.waitState(104);
    }

    /** Closes the level's opening text, builds a laser near the cursor and, if asked, starts the waves. */
    void play(boolean waves)
    {
        closeIntro();
        // Moves the cursor down one cell at a time until a cell's menu offers the laser (105).
        do {
            phone.press(Phone.DOWN);
            phone.press(Phone.FIRE);
            phone.waitState(101);
        } while (!choose(105));
        phone.waitState(104);
        if (!waves) return;
        // The menu on the new laser's cell offers -2, which starts the waves.
        phone.press(Phone.FIRE);
        phone.waitState(101);
        assertTrue(choose(-2));
        phone.waitState(100);
    }

    void pause()
    {
        phone.press(Phone.SOFT_RIGHT);
        // Screen 54 is the pause menu.
        phone.waitScreen(54);
    }

    /** From the pause menu: the quit item, confirm: the main menu. */
    void quit()
    {
        phone.press(Phone.RIGHT);
        phone.press(Phone.SOFT_LEFT);
        // State 107 asks to confirm the quit.
        phone.waitState(107);
        phone.press(Phone.SOFT_LEFT);
        phone.waitScreen(50);
    }

    @Test
    public void playingUsesUpTheAllowanceThenStoryAndChallengeLeadToTheBuyScreen()
    {
        phone = new Phone().menu(false);
        assertTrue(Boolean.TRUE.equals(phone.get("Barraki", "demoMode")));
        int[][] texts = (int[][])phone.get("GameDataLoader", "textTables");
        assertEquals("DEMO on the About text", "DEMO", text(texts[4], 4));
        assertEquals(120, remaining());
        assertEquals(120, phone.setting("dt"));
        // Two seconds in the main menu, which must not count.
        Phone.sleep(2000);
        long began = enterLevel(0);
        play(true);
        Phone.sleep(30000);
        pause();
        int left = remaining();
        // The seconds spent must match the time in the level to within 2 s.
        assertEquals("the seconds in the level, not the menus before", since(began), 120 - left, 2);
        // Pausing saves the remainder.
        assertEquals(left, phone.setting("dt"));
        Phone.sleep(3000);
        assertEquals("the pause is free", left, remaining());
        quit();
        // Allows one more second to be booked on the way out.
        assertTrue(remaining() >= left - 1);
        left = remaining();
        Phone.sleep(2000);

        began = enterLevel(1);
        play(false);                            // building up before the first wave
        int[] last = {0};
        // Keeps the last state other than 50, which shows what the game was doing when the time
        // ran out.
        Phone.waitFor(() -> {
            if (phone.state() != 50) last[0] = phone.state();
            return phone.screen() == 10;
        }, (left + 15) * 1000L, "the allowance to run out");
        assertEquals("the level was on until the end", 104, last[0]);
        // The level ran for the remaining seconds, to within 3 s.
        assertEquals("the level ends when the rest is used up", left, since(began), 3);
        assertEquals(50, phone.state());
        assertEquals(0, remaining());
        assertEquals(0, phone.setting("dt"));
        assertEquals("the demo text of lang.txt", "THE", text((int[])phone.get("GameScreen", "demoText"), 3));

        phone.waitScreen(10);
        // After the right soft key on the buy screen, story and then challenge both lead straight
        // back to it.
        phone.press(Phone.SOFT_RIGHT);
        phone.waitScreen(50);
        phone.press(Phone.SOFT_LEFT);           // story
        phone.waitScreen(10);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitScreen(50);
        phone.press(Phone.RIGHT);               // challenge
        phone.press(Phone.SOFT_LEFT);
        phone.waitScreen(10);
        phone.press(Phone.SOFT_LEFT);           // buy
        Phone.waitFor(() -> !phone.platformRequests.isEmpty(), 3000, "the buy link");
        assertEquals("http://localhost/buy", phone.platformRequests.get(0));
    }

    static String text(int[] glyphs, int n)
    {
        StringBuilder s = new StringBuilder();
        // Maps each low byte to a letter counted from A, so only letter glyphs read correctly.
        for (int i = 0; i < n; i++) s.append((char)('A' + (glyphs[i] & 0xFF)));
        return s.toString();
    }

    @Test
    public void theRemainderSurvivesARestart()
    {
        phone = new Phone().menu(false);
        enterLevel(1);
        closeIntro();
        // About 4.5 s in the level, so the remainder must fall between 100 and 120.
        Phone.sleep(3000);
        pause();
        quit();
        int left = phone.setting("dt");
        assertTrue("played " + (120 - left) + " s", left < 120 && left > 100);
        assertEquals(left, remaining());
        Object before = phone.cls("Barraki");
        phone.stop();
        phone = new Phone(phone.stores).menu(false);
        // A new class object shows the game was loaded afresh, so the remainder must come from the
        // stores.
        assertNotSame(before, phone.cls("Barraki"));
        assertEquals(left, remaining());
        assertEquals(left, phone.setting("dt"));
    }
}
