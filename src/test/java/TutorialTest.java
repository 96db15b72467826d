import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job 21: the tutorial on map l98, played through the running game; the offer before story and challenge. */
public class TutorialTest
{
    Phone phone;

    @After
    public void stop()
    {
        if (phone != null) phone.stop();
    }

    /** Waits for step n: its text in the dialog (the heading, text 123 + n, is drawn from the step). */
    void step(int n)
    {
        // Allows 60 s, since steps wait on the running game. The step number alone is not enough:
        // its dialog must also be open before fire is pressed.
        Phone.waitFor(() -> phone.getInt("Game", "tutorialStage") == n && Boolean.TRUE.equals(phone.get("GameScreen", "inputDialogActive")),
            60000, "tutorial step " + n + " (now " + phone.getInt("Game", "tutorialStage") + ")");
        // Checks identity, not equal content: step n shows text table 131 + n, for example 131 for
        // step 0.
        assertSame(((int[][])phone.get("GameDataLoader", "textTables"))[131 + n], phone.get("GameScreen", "dialogText"));
        phone.press(Phone.FIRE);
    }

    /** Fire on the cell opens the build menu; picks the option (a tower, 6 = door, -2 = start wave) and fires. */
    void pick(int x, int y, int option)
    {
        phone.moveTo(x, y);
        phone.press(Phone.FIRE);
        phone.waitState(101);
        int[] options = (int[])phone.get("Game", "menuOptions");
        // Bounded by the number of options, so an option that never appears ends in the failed
        // assert below instead of a loop.
        for (int i = 0; i < options.length && options[phone.getInt("Game", "selectedOption")] != option; i++) phone.press(Phone.RIGHT);
        assertEquals(option, options[phone.getInt("Game", "selectedOption")]);
        phone.press(Phone.FIRE);
    }

    /** Story from the main menu: the tutorial offer (16) while the tutorial is not done. */
    void story()
    {
        phone.waitScreen(50);
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor(() -> phone.screen() != 50, 5000, "story to open");
    }

    @Test
    public void playsTheOfferedTutorialToTheMainMenu()
    {
        phone = new Phone().menu(false);
        story();
        assertEquals(16, phone.screen());
        phone.press(Phone.SOFT_LEFT);
        phone.waitState(104);
        assertEquals(2, phone.getInt("Game", "mode"));
        step(0);
        step(1);
        phone.press(Phone.RIGHT, 8);
        phone.press(Phone.LEFT, 8);
        step(2);
        pick(9, 10, 105);
        step(3);
        pick(9, 10, -2);
        phone.type("0");                        // fast speed for the waves
        step(4);
        pick(8, 10, 105);
        pick(8, 8, 105);
        pick(9, 8, 105);
        pick(11, 11, 105);
        step(5);
        pick(10, 9, 6);
        step(6);
        pick(11, 11, 105);                      // sells it
        pick(11, 10, 107);
        step(7);
        phone.waitScreen(50);
        assertEquals(1, phone.setting("tutp"));
        // The demo clock still shows its full 120 seconds after the whole tutorial.
        assertEquals("the tutorial is free of the demo clock", 120, phone.getInt("Barraki", "remainingSeconds"));
        story();
        phone.waitScreen(20);                   // no offer any more: the difficulty
    }

    @Test
    public void decliningTheOfferTwiceStopsIt()
    {
        phone = new Phone().menu(false);
        story();
        assertEquals(16, phone.screen());
        phone.press(Phone.SOFT_RIGHT);          // declined once: the difficulty
        phone.waitScreen(20);
        // Backing out of the difficulty returns to the main menu, which story() waits for.
        phone.press(Phone.SOFT_RIGHT);
        story();
        assertEquals(16, phone.screen());
        phone.press(Phone.SOFT_RIGHT);
        phone.waitScreen(20);
        // Counts declines. At 2 the offer is no longer made.
        assertEquals(2, phone.setting("tutdec"));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitScreen(50);
        phone.press(Phone.RIGHT);               // challenge: no offer either
        phone.press(Phone.SOFT_LEFT);
        phone.waitScreen(1);
        phone.stop();
        phone = new Phone(phone.stores).menu(false);
        story();
        phone.waitScreen(20);
        // Declining does not mark the tutorial as played.
        assertEquals(-1, phone.setting("tutp"));
    }
}
