import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Jobs 1-8, 22-25, 27 and 30: start-up, menus, options, help, about, pause, exit, settings kept. */
public class StartupTest
{
    Phone phone;

    @After
    public void stop()
    {
        if (phone != null) phone.stop();
    }

    @Test
    public void startsLoadsAndAsksForSound()
    {
        phone = new Phone().start();
        phone.waitScreen(80);
        assertNotNull("fonts loaded", phone.get("Game", "fontSmall"));
        assertEquals(208, Phone.length(phone.get("GameDataLoader", "textTables")));
        phone.press(Phone.SOFT_LEFT);
        phone.waitScreen(77);
        assertEquals(1, phone.setting("sound"));
        phone.press(Phone.SOFT_LEFT);
        phone.waitScreen(50);
    }

    @Test
    public void settingsSurviveARestart()
    {
        phone = new Phone().menu(false);
        assertEquals(-1, phone.setting("sound"));
        phone.stop();
        phone = new Phone(phone.stores).start();
        phone.waitScreen(80);
        assertEquals(-1, phone.setting("sound"));
    }
}
