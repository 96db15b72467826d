/*
 * Runs the MIDlet lifecycle and holds game-wide state: canvas size, key-code lists, the shared
 * random source and a timed demo allowance. The first startApp loads or creates the saved
 * settings, then starts a thread whose run builds the canvas, loads resources, plays the intro and
 * runs the Game loop, destroying the app when that loop ends. Later startApp and pauseApp calls
 * only switch visibility, pause state and sound. Remaining demo seconds live in the save store
 * under "dt" and are reformatted as M:SS text whenever they change.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public class Barraki
    extends MIDlet
    implements Runnable {

  public static int canvasWidth = 176;
  public static int canvasHeight = 208;
  public static int lastCanvasWidth = 176;
  public static int lastCanvasHeight = 208;
  public static HighScoreTable highScores;
  public static Game stage;
  public static BarrakiCanvas gameCanvas;
  static {
    // Font lookups whose results are not kept
    Font.getFont(0, 0, Font.SIZE_SMALL);
    Font.getFont(0, 1, Font.SIZE_SMALL);
    Font.getFont(0, 1, Font.SIZE_LARGE);
  }
  /**
   * Each list holds every key code that counts as one action, and a code may sit in several lists,
   * so callers test membership with contains.
   */
  public static int[] moveLeftKeys = { 52, 2, -3 };
  public static int[] moveRightKeys = { 54, 5, -4 };
  public static int[] moveUpKeys = { 50, 1, -1 };
  public static int[]moveDownKeys = {
      56, 6, -2};
  public static int[] poundKeys = { 35};
  public static int[]starKeys = {
      42};
  public static int[] leftKeys = {
      52, -3};
  public static int[] rightKeys = {
      54, -4};
  public static int[] selectKeys = { 53, -5, -6};
  public static int[] speedKeys = { 48};
  public static int[]okKeys = {
      53, -5};
  public static int[] backKeys = {
      -7};
  public static int[]confirmKeys = {
      -6, -5, 53};
  public static int loadedCount = 0;
  public static int loadTotal = 0;


  /**
   * Linear scan; an empty array always gives false.
   */
  public static final boolean contains(int key, int[]keys) {
    for (int idx = 0; idx < keys.length; idx++) {
      if (keys[idx] == key) {
        return true;
      }
    }
    return false;
  }

  public final void destroyApp(boolean unconditional) {
    Display.getDisplay(this).setCurrent(null);
    notifyDestroyed();
  }

  /**
   * Before run has created the Game there is nothing to pause, so only notifyPaused runs.
   */
  public final void pauseApp() {
    if (stage != null) {
      Game.setPaused(true);
      Sound.pause();
      BarrakiCanvas.visible = false;
    }
    notifyPaused();
  }

  public static Random random = new Random();




  public static boolean demoMode = false;
  public static int timeLimitMinutes = 1;
  /**
   * Starts at 60 seconds; loadOrInitSave replaces it with 120 for a fresh save or with the stored
   * "dt" value.
   */
  public static int remainingSeconds = timeLimitMinutes * 60;
  public static String remainingTimeText = "";

  /**
   * Ends play only when the cost would use up the allowance: with 30 seconds left, a cost of 30
   * gives 0 <= 0, so the time is deducted, a transition starts, state 50 is set and false is
   * returned. Otherwise nothing is deducted and true is returned, so the caller must charge the
   * time itself.
   */
  public static final boolean trySpendTime(int seconds) {
    if (remainingSeconds - seconds <= 0) {
        deductSeconds(seconds);
      GameScreen.startTransition(10);
      Game.setState(50);
      return false;
    }
    return true;
  }

  /**
   * Clamps at zero, stores the value and rebuilds remainingTimeText; 125 seconds gives 2 minutes
   * and 5 seconds, padded to "2:05".
   */
  public static final void deductSeconds(int seconds) {
    System.out.println("seconds used: " + seconds);
    remainingSeconds -= seconds;
    if (remainingSeconds < 0) {
      remainingSeconds = 0;
    }
    SaveStore.putInt("dt", remainingSeconds);
    int secs = remainingSeconds % 60;
String secText = (new StringBuffer()).append("").append(secs).toString();

    if (secs < 10) {
      secText = (new StringBuffer()).append("0").append(secText).toString();
    }
    remainingTimeText = (new StringBuffer())
        .append("")
        .append(remainingSeconds / 60)
        .append(":")
        .append(secText)
        .toString();
    System.out.println("REMAINING TIME: " + remainingTimeText);
    SaveStore.updateRecord("dt");
  }

    /**
     * When SaveStore.loadAll reports no save, writes a full default record set with a two-minute
     * allowance and saves it; otherwise restores the time, language and the identifiers kept as
     * strings. Any exception is printed and swallowed, so the steps after it, including creating
     * highScores, are skipped.
     */
    private void loadOrInitSave() {
    try {
     GameDataLoader.midlet = this;
      GameScreen.guidFirstLaunch = System.currentTimeMillis();
      GameScreen.guidRandomValue = Math.abs(random.nextInt());
      if (!SaveStore.loadAll()) {
        timeLimitMinutes = 2;
        remainingSeconds = timeLimitMinutes * 60;
        SaveStore.putInt("sound", 1);
        SaveStore.putInt("vibra", 1);
        SaveStore.putInt("com", 1);
        SaveStore.putInt("lang", 0);
        SaveStore.putInt("selected", 0);
        SaveStore.putInt("dif", 1);
        SaveStore.putInt("sgv", 0);
        SaveStore.putString("olhsid", " ");
        SaveStore.putString("olhsfl",
                    (new StringBuffer()).append("").append(GameScreen.
            guidFirstLaunch).toString());
        SaveStore.putString("olhsfk", "0");
        SaveStore.putString("olhsra",
                    (new StringBuffer()).append("").append(GameScreen.guidRandomValue).
                    toString());
        SaveStore.putInt("tutp", -1);
        SaveStore.putInt("tutdec", 0);
        SaveStore.putBytes("ult",
                   new byte[] {
                   (byte) 1, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0,
                   (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0});
        SaveStore.putBytes("ulz",
                   new byte[] {
                   (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0});
        SaveStore.putInt("dt", remainingSeconds);
        SaveStore.saveAll();
      }
      else {
        remainingSeconds = SaveStore.getInt("dt");
        System.out.println("-----> DEMO_TIME_LEFT_SECONDS: " + remainingSeconds);
          GameScreen.languageIndex = (short)SaveStore.getInt("lang");
          System.out.println("-----> LANG: " + GameScreen.languageIndex);
          GameScreen.guidFirstLaunch = Long.parseLong(SaveStore.getString("olhsfl"));
          System.out.println("RMS_ONLINE_HS_FK: " + SaveStore.getString("olhsfk"));
          System.out.println("RMS_ONLINE_HS_RAND: " + SaveStore.getString("olhsra"));
           GameScreen.guidFirstPressedKey = Integer.parseInt(SaveStore.getString("olhsfk"));
          GameScreen.guidRandomValue = Integer.parseInt(SaveStore.getString("olhsra"));
      }
      // Deducting zero only refreshes the stored value and the M:SS text.
      deductSeconds(0);
           highScores = new HighScoreTable();
    }
    catch (Exception ex) {
      ex.printStackTrace();
      ex.getMessage();
    }
    System.gc();
  }

  public final void startApp() {
    try {
      // gameCanvas is null only before the first run, so the first call loads the save and starts
      // the game thread, and later calls resume a paused app.
      if (gameCanvas == null) {
        loadOrInitSave();
        (new Thread(this)).start();
      }
      else {
        BarrakiCanvas.visible = true;
        BarrakiCanvas.clearHeld();
          Sound.resume();
      }

    }
    catch (Exception ex) {
      ex.printStackTrace();
      ex.getMessage();
    }
  }

  /**
   * Runs on its own thread. The canvas is shown before resources load, and the Game exists only
   * after the intro. Whether runLoop returns or throws, destroyApp then ends the MIDlet.
   */
  public final void run() {
    try {
      gameCanvas = new BarrakiCanvas();
          Display.getDisplay(GameDataLoader.midlet).setCurrent(gameCanvas);
          gameCanvas.fillBackground();
          GameScreen.loadResources();
          System.gc();
      GameScreen.runIntro();
        stage = new Game();
      stage.runLoop();
    }
    catch (Exception ex) {
      ex.printStackTrace();
      (new StringBuffer()).append(ex.getClass()).append(" - ").append(ex.
          getMessage()).toString();
    }
    GameDataLoader.midlet.destroyApp(true);
  }

  /**
   * Stops every clip and clears Game.loopActive; run destroys the MIDlet once stage.runLoop
   * returns.
   */
  public static final void exitGame() {
    Sound.stopAll();
      Game.loopActive = false;
  }

}
