import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: the phone. Starts the built MIDlet jar in MicroEmulator as its
 * headless launcher does (no window, record stores in memory), presses the
 * phone's keys on the game's canvas, and reads the game's static state
 * through the MIDlet's own class loader. A restart keeps the record stores.
 */
final class Phone
{
    /**
     * Key codes as the emulator hands them to the canvas; STAR and POUND are the character codes
     * of '*' and '#'.
     */
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5;
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, STAR = 42, POUND = 35;

    final RecordStoreManager stores;
    final List<String> platformRequests = new ArrayList<String>();
    MIDlet midlet;

    Phone()
    {
        this(new MemoryRecordStoreManager());
    }

    Phone(RecordStoreManager stores)
    {
        this.stores = stores;
    }

    static java.io.PrintStream log;

    /** Starts the MIDlet in the emulator; what the emulator and the game print goes to target/phone.log. */
    Phone start()
    {
        // One log per JVM, shared by every Phone. The appenders are replaced only on the first
        // start.
        if (log == null) {
            try {
                log = new java.io.PrintStream(new java.io.FileOutputStream("target/phone.log"), true);
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
            Logger.removeAllAppenders();
            Logger.addAppender(new LoggerAppender() {
                public void append(LoggingEvent event) {
                    log.println(event.getMessage());
                    if (event.getThrowable() != null) event.getThrowable().printStackTrace(log);
                }
            });
        }
        final DisplayComponent display = new NoUiDisplayComponent();
        final InputMethod input = new J2SEInputMethod();
        final FontManager fonts = new J2SEFontManager();
        EmulatorContext context = new EmulatorContext() {
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public java.io.InputStream getResourceAsStream(String name) {
                // Resources resolve through the running MIDlet's class, which means inside the
                // game jar.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) {
                // The game adds to this list from its own thread.
                synchronized (platformRequests) { platformRequests.add(url); }
                // The URL is only recorded; nothing is opened.
                return false;
            }
        };
        Common emulator = new Common(context);
        List<String> params = new ArrayList<String>();
        params.add("target/barraki.jar");
        emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // Every start uses the same store manager, so records persist across restarts of one
        // Phone's stores.
        stores.init(emulator);
        emulator.setRecordStoreManager(stores);
        // A previous run's MIDlet may still be current, so the wait is for a different one.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        emulator.initMIDlet(true);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != before, 10000, "the MIDlet to start");
        midlet = MIDletBridge.getCurrentMIDlet();
        return this;
    }

    /** Starts the game, answers the sound question and leaves the title: the main menu (screen 50). */
    Phone menu(boolean sound)
    {
        start();
        // 80 is the sound question, 77 the title.
        waitScreen(80);
        press(sound ? SOFT_LEFT : SOFT_RIGHT);
        waitScreen(77);
        press(SOFT_LEFT);
        waitScreen(50);
        return this;
    }

    /** Quits the running MIDlet as the host does; a new Phone on the same stores starts it again. */
    void stop()
    {
        set("Game", "loopActive", false);
        set("GameScreen", "running", false);
        // Done once the MIDlet is destroyed or its loop reports that it stopped. The short sleep
        // then lets the game thread finish.
        waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null || Boolean.FALSE.equals(get("Game", "loopActive")), 5000, "the loop to stop");
        sleep(200);
    }

    // ---- keys, as the host hands them to the canvas ----

    void press(int key)
    {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
        // The key is held for 60 ms, then released, with 120 ms for the game to react.
        sleep(60);
        if (destroyed()) return; // the key ended the MIDlet
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
        sleep(120);
    }

    void press(int key, int times)
    {
        for (int i = 0; i < times; i++) press(key);
    }

    /** Types a digit, '*' or '#' as its key code. */
    void type(String keys)
    {
        // Each character is pressed as its char code, e.g. '0' as 48.
        for (int i = 0; i < keys.length(); i++) press(keys.charAt(i));
    }

    /** The host tells the canvas it is hidden (a call comes in). */
    void midletHidden()
    {
        Object canvas = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrent();
        try {
            canvas.getClass().getMethod("hideNotify").invoke(canvas);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The MIDlet has called notifyDestroyed. */
    boolean destroyed()
    {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    /** In a level: moves the cursor (Game.playerPos) tile by tile to (x, y). */
    void moveTo(int x, int y)
    {
        // At most 40 steps, x first, then y.
        for (int i = 0; i < 40 && (cursor()[0] != x || cursor()[1] != y); i++) {
            press(cursor()[0] < x ? RIGHT : cursor()[0] > x ? LEFT : cursor()[1] < y ? DOWN : UP);
        }
        if (cursor()[0] != x || cursor()[1] != y) throw new AssertionError("cursor at " + cursor()[0] + "," + cursor()[1] + ", not " + x + "," + y);
    }

    int[] cursor()
    {
        return (int[])get("Game", "playerPos");
    }

    // ---- the game's state ----

    Class<?> cls(String name)
    {
        try {
            // Loads the class through the MIDlet's loader, so each restart sees its own copy of
            // the game's static state.
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    Object get(String cls, String field)
    {
        try {
            Field f = cls(cls).getDeclaredField(field);
            f.setAccessible(true);
            // Static fields only: the target is null.
            return f.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    int getInt(String cls, String field)
    {
        // Accepts any Number, e.g. the short or byte fields as well as int.
        return ((Number)get(cls, field)).intValue();
    }

    void set(String cls, String field, Object value)
    {
        try {
            Field f = cls(cls).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A static method of the game. */
    Object call(String cls, String method, Object... args)
    {
        return invoke(cls(cls), null, method, args);
    }

    /**
     * A method of a game class or object, through a method handle: Method.invoke
     * fails after a few calls under the MIDlet's class loader (the JDK's generated
     * accessors cannot see its own classes from there).
     */
    static Object invoke(Class<?> cls, Object target, String name, Object... args)
    {
        for (Class<?> k = cls; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                // Matches by name and argument count only; the first such method found is taken,
                // even among overloads.
                if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
                try {
                    m.setAccessible(true);
                    MethodHandle h = MethodHandles.lookup().unreflect(m);
                    // Static methods run unbound, instance methods bound to the target.
                    return (target == null ? h : h.bindTo(target)).invokeWithArguments(args);
                } catch (Throwable e) {
                    throw new AssertionError(name, e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    int screen()
    {
        return getInt("GameScreen", "screenState");
    }

    int state()
    {
        return getInt("Game", "state");
    }

    /** A saved setting, as SaveStore holds it. */
    int setting(String key)
    {
        return ((Integer)call("SaveStore", "getInt", key)).intValue();
    }

    /** Records of a record store, straight from the host's stores. */
    byte[][] records(String store)
    {
        try {
            javax.microedition.rms.RecordStore rs = stores.openRecordStore(store, false);
            byte[][] out = new byte[rs.getNumRecords()][];
            // Record ids start at 1.
            for (int i = 0; i < out.length; i++) out[i] = rs.getRecord(i + 1);
            return out;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A text as the game holds it (glyph codes, widths in the high bits), read back as letters. */
    static String text(int[] glyphs)
    {
        StringBuilder out = new StringBuilder();
        for (int g : glyphs) {
            int c = g & 0xFF;
            // A value of 0xFF is skipped.
            if (c == 0xFF) continue; // the hidden half of a "\\n"
            // 0-25 are A-Z, 26-35 are 0-9, 36 is ',' and 37 is '.', 252 is a line break, 254 is a
            // space; anything else shows as '~'.
            out.append(c < 26 ? (char)('A' + c) : c < 36 ? (char)('0' + c - 26) : c == 36 ? ',' : c == 37 ? '.'
                    : c == 252 ? '\n' : c == 254 ? ' ' : '~');
        }
        return out.toString();
    }

    /** Text number {@code i} of the loaded language. */
    String text(int i)
    {
        return text(((int[][])get("GameDataLoader", "textTables"))[i]);
    }

    static int length(Object array)
    {
        return Array.getLength(array);
    }

    // ---- waiting ----

    interface Condition { boolean holds(); }

    static void waitFor(Condition c, long millis, String what)
    {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before the deadline, so one that already holds never fails.
        // Polls every 20 ms.
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            sleep(20);
        }
    }

    void waitScreen(int screen)
    {
        // The screen counts as reached only after its transition has finished.
        waitFor(() -> screen() == screen && !Boolean.TRUE.equals(get("GameScreen", "transitionActive")), 15000, "screen " + screen + " (now " + screen() + ")");
    }

    void waitState(int state)
    {
        waitFor(() -> state() == state, 15000, "state " + state + " (now " + state() + ")");
    }

    static void sleep(long millis)
    {
        try { Thread.sleep(millis); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
}
