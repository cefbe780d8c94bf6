/*
 * Full-screen game canvas that turns key events into a shared bit mask of held directions and
 * buttons, and can run a game thread. keyPressed sets bits from the numeric keypad or, failing
 * that, from the key's game action. keyReleased clears the same bits, and keyRepeated only counts.
 * The state is static, so all instances share it and each constructor resets it. Subclasses supply
 * run(), which startThread launches.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public abstract class GameScreen extends GameCanvas implements Runnable
{
    /**
     * Keypad codes by position: 0 to 8 are keys 1 to 9, then '*', '0' and '#'. The handlers name
     * keys by these indices.
     */
    public int[] keyCodes;

    // Bit mask of held keys: 1 up, 2 down, 4 left, 8 right, 16 fire,
    // 32 '*', 64 '0', 128 '#', 256 and 512 the soft keys -6 and -7.
    public static int keyState;

    /**
     * Counts presses and repeats since no key was held; keyReleased resets it once keyState
     * reaches zero.
     */
    public static int keyEventCount;

    public static int lastKeyCode;

    public static int lastGameAction;

    public Thread gameThread;

    public GameScreen()
    {
        // false keeps key events flowing to keyPressed and keyReleased instead of suppressing
        // them.
        super(false);
        keyCodes = new int[] { KEY_NUM1, KEY_NUM2, KEY_NUM3, KEY_NUM4, KEY_NUM5, KEY_NUM6,
                KEY_NUM7, KEY_NUM8, KEY_NUM9, KEY_STAR, KEY_NUM0, KEY_POUND };

        gameThread = null;
        keyState = 0;
        keyEventCount = 0;
        lastKeyCode = 0;
        lastGameAction = 0;
        setFullScreenMode(true);
    }
    
    public void run()
    {
    }
    
    public final synchronized void startThread()
    {
        gameThread = new Thread(this);
        gameThread.start();
    }

    public final synchronized void stopThread()
    {
        // Only drops the reference; the running thread is neither interrupted nor stopped here.
        gameThread = null;
    }

    public final void showNotify()
    {
        
    }

    public void hideNotify()
    {
    }
    
    /**
     * Fills a four-point shape as two triangles sharing the diagonal from point 1 to point 3. That
     * covers a convex quad whose points run in order around it, and both arrays need at least four
     * entries.
     */
    public static void fillPolygon(Graphics g, int[] xPoints, int[] yPoints,
            int color)
    {
        g.setColor(color);

        g.fillTriangle(xPoints[0], yPoints[0], xPoints[1], yPoints[1],
                xPoints[3], yPoints[3]);
        g.fillTriangle(xPoints[1], yPoints[1], xPoints[2], yPoints[2],
                xPoints[3], yPoints[3]);
    }

    public final void keyPressed(int keyCode)
    {
        lastKeyCode = keyCode;

        // Code 0 is ignored entirely and does not count as an event.
        if (lastKeyCode == 0)
        {
            return;
        }

        lastGameAction = 0;

        // getGameAction may throw for a code with no mapping; the action then stays 0, and only
        // the keypad checks apply.
        try
        {
            lastGameAction = getGameAction(keyCode);
        }
        catch (IllegalArgumentException iae)
        {
        }

        if (lastKeyCode == keyCodes[4])
        {
            keyState |= 16;
        }
        else if (lastKeyCode == keyCodes[9])
        {
            keyState |= 32;
        }
        else if (lastKeyCode == keyCodes[10])
        {
            keyState |= 64;
        }
        else if (lastKeyCode == keyCodes[11])
        {
            keyState |= 128;
        }
        else if (lastKeyCode == keyCodes[1])
        {
            // Each direction clears its opposite before setting itself. 65533 is every low-16 bit
            // but 2, so pressing up drops a held down.
            keyState &= 65533;
            keyState |= 1;
        }
        else if (lastKeyCode == keyCodes[7])
        {
            keyState &= 65534;
            keyState |= 2;
        }
        else if (lastKeyCode == keyCodes[3])
        {
            keyState &= 65527;
            keyState |= 4;
        }
        else if (lastKeyCode == keyCodes[5])
        {
            keyState &= 65531;
            keyState |= 8;
        }
        else if (lastKeyCode == keyCodes[0])
        {
            // Diagonal keys set two directions and clear both opposites. Key 1 masks with 65525
            // (all but 2 and 8) and sets 5, up plus left.
            keyState &= 65525;
            keyState |= 5;
        }
        else if (lastKeyCode == keyCodes[2])
        {
            keyState &= 65529;
            keyState |= 9;
        }
        else if (lastKeyCode == keyCodes[6])
        {
            keyState &= 65526;
            keyState |= 6;
        }
        else if (lastKeyCode == keyCodes[8])
        {
            keyState &= 65530;
            keyState |= 10;
        }
        else
        {
            // Any other key falls back to its game action, with the same opposite-clearing rule.
            if (lastGameAction == Canvas.LEFT)
            {
                keyState &= 65527;
                keyState |= 4;
            }
            else if (lastGameAction == Canvas.FIRE)
            {
                keyState |= 16;
            }
            else if (lastGameAction == Canvas.RIGHT)
            {
                keyState &= 65531;
                keyState |= 8;
            }
            else if (lastGameAction == Canvas.DOWN)
            {
                keyState &= 65534;
                keyState |= 2;
            }
            else if (lastGameAction == Canvas.UP)
            {
                keyState &= 65533;
                keyState |= 1;
            }
        }

        // Soft keys replace the whole mask rather than adding a bit, so they drop every other held
        // key.
        if (lastKeyCode == -6)
        {
            keyState = 256;
        }
        else if (lastKeyCode == -7)
        {
            keyState = 512;
        }

        keyEventCount++;

        if (keyEventCount > Integer.MAX_VALUE)
        {
            keyEventCount = Integer.MAX_VALUE;
        }
    }

    public final void keyRepeated(int keyCode)
    {
        keyEventCount++;

        if (keyEventCount > Integer.MAX_VALUE)
        {
            keyEventCount = Integer.MAX_VALUE;
        }
    }

    public final void keyReleased(int keyCode)
    {
        lastGameAction = 0;

        try
        {
            lastGameAction = getGameAction(keyCode);
        }
        catch (IllegalArgumentException iae)
        {
        }

        // Each mask is the 16-bit complement of what keyPressed set. Key 5 clears 16 with 65519,
        // and diagonal key 1 clears 5 with 65530.
        if (keyCode == keyCodes[4])
        {
            keyState &= 65519;
        }
        else if (keyCode == keyCodes[9])
        {
            keyState &= 65503;
        }
        else if (keyCode == keyCodes[10])
        {
            keyState &= 65471;
        }
        else if (keyCode == keyCodes[11])
        {
            keyState &= 65407;
        }
        else if (keyCode == keyCodes[1])
        {
            keyState &= 65534;
        }
        else if (keyCode == keyCodes[7])
        {
            keyState &= 65533;
        }
        else if (keyCode == keyCodes[3])
        {
            keyState &= 65531;
        }
        else if (keyCode == keyCodes[5])
        {
            keyState &= 65527;
        }
        else if (keyCode == keyCodes[0])
        {
            keyState &= 65530;
        }
        else if (keyCode == keyCodes[2])
        {
            keyState &= 65526;
        }
        else if (keyCode == keyCodes[6])
        {
            keyState &= 65529;
        }
        else if (keyCode == keyCodes[8])
        {
            keyState &= 65525;
        }
        else
        {
            if (lastGameAction == Canvas.LEFT)
            {
                keyState &= 65531;
            }
            else if (lastGameAction == Canvas.FIRE)
            {
                keyState &= 65519;
            }
            else if (lastGameAction == Canvas.RIGHT)
            {
                keyState &= 65527;
            }
            else if (lastGameAction == Canvas.DOWN)
            {
                keyState &= 65533;
            }
            else if (lastGameAction == Canvas.UP)
            {
                keyState &= 65534;
            }
        }

        if (keyCode == -6)
        {
            keyState &= 65279;
        }
        else if (keyCode == -7)
        {
            keyState &= 65023;
        }

        // Release forgets the last key even while others are still held.
        lastKeyCode = 0;
        lastGameAction = 0;

        if (keyState == 0)
        {
            keyEventCount = 0;
        }
    }
}
