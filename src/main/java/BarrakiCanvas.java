/*
 * Full-screen game canvas that turns raw key codes into held flags for logical keys. It keeps a
 * short history of recent key codes to spot two fixed sequences, and passes paint, resize and
 * visibility events on to Barraki, Game, GameScreen and Sound. A key press updates lastKey, then
 * the history, then keyHeld and then keySnapshot, in that order; a release clears only keyHeld.
 * Painting goes through requestRepaint, which sets the repaint flag, draws into the off-screen
 * buffer with the shared static Graphics g and then flushes it to the display.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class BarrakiCanvas extends GameCanvas
{
    public static Graphics g;
    
    /**
     * Set by requestRepaint. paintGame clears it only after drawing the level while
     * Game.loopActive is true, so it stays set after a GameScreen paint or while the loop is
     * inactive.
     */
    public boolean repaint;
    
    public final static int K_OK          = 0;
    public final static int K_CONFIRM     = 1;
    public final static int K_BACK        = 2;
    public final static int K_MOVE_LEFT   = 3;
    public final static int K_MOVE_RIGHT  = 4;
    public final static int K_MOVE_UP     = 5;
    public final static int K_MOVE_DOWN   = 6;
    public final static int K_POUND       = 7;
    public final static int K_STAR        = 8;
    public final static int K_LEFT        = 9;
    public final static int K_RIGHT       = 10;
    public final static int K_SELECT      = 11;
    public final static int K_SPEED       = 12;
    
    public static int lastKey = 0;
    
    /**
     * Indexed by the K_ constants, which run from 0 to 12, so three of the 16 slots are never set
     * by key events. One key code can set several slots, because each key list is checked on its
     * own.
     */
    public static boolean[] keyHeld     = { false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false };
    /**
     * Copy of keyHeld taken on every press. keyReleased does not touch it, so a press stays
     * visible here after the key is released, until clearSnapshot runs.
     */
    public static boolean[] keySnapshot = { false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false };
    
    public static int[] winSequence = new int[]{ 42, 35, 35, 35, 35, 42, 42 };
    public static int[] moneySequence = new int[]{ 42, 55, 55, 55, 55, 42, 42 };
    
    /**
     * The last 10 key codes, oldest first; keyHistoryNew is only scratch space for pushKey.
     */
    public static int[] keyHistory = new int[10];
    public static int[] keyHistoryNew = new int[10];
    public final static boolean historyEndsWith(final int[] seq)
    {
        // Offset of the tail to compare. seq must be no longer than keyHistory, or o goes negative
        // and the index fails. For the two 7-code sequences, o = 10 - 7 = 3, so keyHistory[3..9]
        // is compared with seq[0..6].
        final int o = keyHistory.length-seq.length;
        for (int i=0; i<seq.length; i++)
        {
            if (keyHistory[i+o] != seq[i]) return false;
        }
        
        return true;
    }
    public final static void pushKey()
    {
        // Shifts the history left by one into the scratch array, dropping the oldest code. It then
        // puts lastKey in the freed last slot and copies the result back.
        System.arraycopy(keyHistory, 1, keyHistoryNew, 0, keyHistory.length-1);
        keyHistoryNew[keyHistory.length-1] = lastKey;
        System.arraycopy(keyHistoryNew, 0, keyHistory, 0, keyHistory.length);
    }
    
    public static boolean visible = true;
    
    public BarrakiCanvas()
    {
        // GameCanvas(false) keeps key events flowing to keyPressed and keyReleased.
        super(false);
        
        repaint = false;
        
        this.setFullScreenMode(true);
    }
    
    public final void fillBackground()
    {
        g = getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        
        // Also refreshes the stored canvas size, which may trigger a relayout.
        updateSize();
    }
    
    public final void hideNotify()
    {
        // Before a stage exists nothing is paused. visible only becomes false when a running game
        // loop is paused here.
        if (Barraki.stage == null) return;
        
        if (Game.loopActive)
        {
            Game.setPaused(true);
            
            Sound.pause();
            
            visible = false;
        }
    }
    
    public final void showNotify()
    {
        visible = true;
        
        if (Barraki.stage == null) return;
        
        if (Game.loopActive)
        {
            // Clears held flags so no key stays marked as held from before the canvas was hidden.
            // The game itself is left paused; only sound resumes here.
            clearHeld();
            Sound.resume();
        }
    }
    
    public final void updateSize()
    {
        try{
        // The previous size is saved before the new one is read, so a change can be detected. A
        // relayout happens only when a stage exists and the width or height really changed.
        // Exceptions from the relayout are swallowed, and the new size stays stored.
        Barraki.lastCanvasWidth = Barraki.canvasWidth;
        Barraki.lastCanvasHeight = Barraki.canvasHeight;
        
        Barraki.canvasWidth = getWidth();
        Barraki.canvasHeight = getHeight();
        
        if (Barraki.stage != null)
        {
            if (Barraki.canvasWidth != Barraki.lastCanvasWidth || Barraki.canvasHeight != Barraki.lastCanvasHeight)
            {
                Game.initLevelView(true);
                GameScreen.layoutScreens(false);
                Game.redrawTextCache();
            }
        }
        }catch(Exception ex){
        }
    }
    
    public final void paintGame(final Graphics g)
    {
        // Returns at once unless requestRepaint has set the flag.
        if (!repaint) return;
        
        try
        {
            if (Barraki.stage != null)
            {
                if (Game.loopActive)
                {
                    Barraki.stage.paintLevel(g);
                    
                    g.setColor(0xFFFFFF);
                    
                    repaint = false;
                }
            }
            else
            {
                // Without a stage the screen layer paints instead. Any exception is printed, and
                // the flag is left set.
                GameScreen.paint(g);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    public final void requestRepaint()
    {
        repaint = true;
        // Graphics is fetched lazily once and then reused. flushGraphics copies the buffer region
        // given by Barraki's stored canvas size.
        if (g == null) g = getGraphics();
        if (g != null)
        {
            paintGame(g);
            flushGraphics(0, 0, Barraki.canvasWidth, Barraki.canvasHeight);
        }
    }
    
    public final void keyPressed(int keyCode)
    {
        if (GameScreen.guidFirstPressedKey == 0)
        {
            // Records the time of the first key press once; it is only set while the field is
            // still 0.
            GameScreen.guidFirstPressedKey = Math.abs((int)System.currentTimeMillis());
        }
        
        // The history is updated before the sequence checks, so the current key counts as the last
        // entry. At most one of the two actions fires per press, and the win check takes
        // precedence.
        lastKey = keyCode;
        pushKey();
        
        if (historyEndsWith(winSequence))
        {
            Game.cheatWinLevel();
        }
        else if (historyEndsWith(moneySequence))
        {
            Game.cheatAddMoney();
        }
        
        if (Barraki.contains(keyCode, Barraki.okKeys))          keyHeld[K_OK]          = true;
        if (Barraki.contains(keyCode, Barraki.confirmKeys))     keyHeld[K_CONFIRM]     = true;
        if (Barraki.contains(keyCode, Barraki.backKeys))        keyHeld[K_BACK]        = true;
        if (Barraki.contains(keyCode, Barraki.moveLeftKeys))    keyHeld[K_MOVE_LEFT]   = true;
        if (Barraki.contains(keyCode, Barraki.moveRightKeys))   keyHeld[K_MOVE_RIGHT]  = true;
        if (Barraki.contains(keyCode, Barraki.moveUpKeys))      keyHeld[K_MOVE_UP]     = true;
        if (Barraki.contains(keyCode, Barraki.moveDownKeys))    keyHeld[K_MOVE_DOWN]   = true;
        if (Barraki.contains(keyCode, Barraki.poundKeys))       keyHeld[K_POUND]       = true;
        if (Barraki.contains(keyCode, Barraki.starKeys))        keyHeld[K_STAR]        = true;
        if (Barraki.contains(keyCode, Barraki.leftKeys))        keyHeld[K_LEFT]        = true;
        if (Barraki.contains(keyCode, Barraki.rightKeys))       keyHeld[K_RIGHT]       = true;
        if (Barraki.contains(keyCode, Barraki.selectKeys))      keyHeld[K_SELECT]      = true;
        if (Barraki.contains(keyCode, Barraki.speedKeys))       keyHeld[K_SPEED]       = true;
        
        // The snapshot is refreshed only on presses, after all flags for this key code are set.
        for (int i=0; i<keyHeld.length; i++)
        {
            keySnapshot[i] = keyHeld[i];
        }
    }
    
    public final void keyReleased(int keyCode)
    {
        if (Barraki.contains(keyCode, Barraki.okKeys))          keyHeld[K_OK]          = false;
        if (Barraki.contains(keyCode, Barraki.confirmKeys))     keyHeld[K_CONFIRM]     = false;
        if (Barraki.contains(keyCode, Barraki.backKeys))        keyHeld[K_BACK]        = false;
        if (Barraki.contains(keyCode, Barraki.moveLeftKeys))    keyHeld[K_MOVE_LEFT]   = false;
        if (Barraki.contains(keyCode, Barraki.moveRightKeys))   keyHeld[K_MOVE_RIGHT]  = false;
        if (Barraki.contains(keyCode, Barraki.moveUpKeys))      keyHeld[K_MOVE_UP]     = false;
        if (Barraki.contains(keyCode, Barraki.moveDownKeys))    keyHeld[K_MOVE_DOWN]   = false;
        if (Barraki.contains(keyCode, Barraki.poundKeys))       keyHeld[K_POUND]       = false;
        if (Barraki.contains(keyCode, Barraki.starKeys))        keyHeld[K_STAR]        = false;
        if (Barraki.contains(keyCode, Barraki.leftKeys))        keyHeld[K_LEFT]        = false;
        if (Barraki.contains(keyCode, Barraki.rightKeys))       keyHeld[K_RIGHT]       = false;
        if (Barraki.contains(keyCode, Barraki.selectKeys))      keyHeld[K_SELECT]      = false;
        if (Barraki.contains(keyCode, Barraki.speedKeys))       keyHeld[K_SPEED]       = false;
    }
    
    public static final void clearSnapshot()
    {
        // Resets only the snapshot; keys that are still held remain set in keyHeld.
        for (int i=0; i<keySnapshot.length; i++)
        {
            keySnapshot[i] = false;
        }
    }
    
    public static final void clearHeld()
    {
        for (int i=0; i<keyHeld.length; i++)
        {
            keyHeld[i] = false;
        }
    }
}
