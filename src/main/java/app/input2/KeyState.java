/*
 * Tracks keys and touch buttons as bit masks, where bit 31 of a mask selects the touch set and the
 * remaining bits name buttons. Event handlers OR bits into a held mask and a pending-release mask;
 * advanceFrame, called once per frame, snapshots held into current, keeps the prior snapshot, and
 * only then clears the released bits. Queries compare the two snapshots, so their answers stay
 * fixed between advances.
 */
package app.input2;

import android.view.KeyEvent;

public final class KeyState
{
    private static int currentState;
    private static int previousState;
    public static int heldKeys;
    /**
     * Releases wait here until advanceFrame, so a press and a release within one frame still show
     * as held for that frame.
     */
    public static int releasedKeys;
    private static int touchCurrent;
    private static int touchPrevious;
    private static int touchHeld;
    private static int touchReleased;

    public static synchronized void advanceFrame()
    {
        KeyState.previousState = KeyState.currentState;
        // Snapshot before clearing: if bit 1 was pressed and released since the last advance,
        // current shows it now and previous shows it at the next advance, so the press and the
        // release are each reported for exactly one frame.
        KeyState.currentState = KeyState.heldKeys;
        KeyState.heldKeys &= ~KeyState.releasedKeys;
        KeyState.releasedKeys = 0;
        KeyState.touchPrevious = KeyState.touchCurrent;
        KeyState.touchCurrent = KeyState.touchHeld;
        KeyState.touchHeld &= ~KeyState.touchReleased;
        KeyState.touchReleased = 0;
    }

    /**
     * A touch mask has bit 31 removed before it is stored in the touch set.
     */
    public static void press(final int keyMask)
    {
        if ((keyMask & Integer.MIN_VALUE) != 0x0)
        {
            KeyState.touchHeld |= Integer.MAX_VALUE & keyMask;
        }
        else
        {
            KeyState.heldKeys |= keyMask;
        }
    }

    public static synchronized boolean onKeyDown(final KeyEvent event)
    {
        // An unmapped key still sets bit 30 in heldKeys, but the method returns false for it.
        final int mask = keyCodeToMask(event.getKeyCode());
        KeyState.heldKeys |= mask;
        return mask != 1073741824;
    }

    public static synchronized void reset()
    {
        final int n = 0;
        final int currentState = n;
        KeyState.releasedKeys = currentState;
        KeyState.heldKeys = currentState;
        KeyState.previousState = currentState;
        KeyState.currentState = currentState;
        KeyState.touchReleased = n;
        KeyState.touchHeld = n;
        KeyState.touchPrevious = n;
        KeyState.touchCurrent = n;
    }

    public static synchronized void release(final int keyMask)
    {
        if ((keyMask & Integer.MIN_VALUE) != 0x0)
        {
            KeyState.touchReleased |= Integer.MAX_VALUE & keyMask;
        }
        else
        {
            KeyState.releasedKeys |= keyMask;
        }
    }

    public static synchronized boolean onKeyUp(final KeyEvent event)
    {
        final int mask = keyCodeToMask(event.getKeyCode());
        KeyState.releasedKeys |= mask;
        return mask != 1073741824;
    }

    public static boolean isHeld(final int keyMask)
    {
        boolean flag;
        if ((keyMask & Integer.MIN_VALUE) != 0x0)
        {
            // After bit 31 is cleared the AND can never be negative, so > 0 means some requested
            // touch bit is down.
            flag = ((Integer.MAX_VALUE & keyMask) & KeyState.touchCurrent) > 0;
        }
        else
        {
            flag = ((KeyState.currentState & keyMask) != 0x0);
        }
        return flag;
    }

    /**
     * True when some bit of the mask is in current and none of its bits were in previous.
     */
    public static boolean isPressedThisFrame(final int keyMask)
    {
        boolean flag;
        if ((keyMask & Integer.MIN_VALUE) != 0x0)
        {
            final int maskedVal = Integer.MAX_VALUE & keyMask;
            flag = ((maskedVal & KeyState.touchCurrent) != 0x0 && (maskedVal & KeyState.touchPrevious) == 0x0);
        }
        else
        {
            flag = ((KeyState.currentState & keyMask) != 0x0 && (KeyState.previousState & keyMask) == 0x0);
        }
        return flag;
    }

    /**
     * Mirror of isPressedThisFrame: some bit of the mask was in previous and none is in current.
     */
    public static boolean isReleasedThisFrame(final int keyMask)
    {
        boolean flag;
        if ((keyMask & Integer.MIN_VALUE) != 0x0)
        {
            final int maskedVal = Integer.MAX_VALUE & keyMask;
            flag = ((maskedVal & KeyState.touchPrevious) != 0x0 && (maskedVal & KeyState.touchCurrent) == 0x0);
        }
        else
        {
            flag = ((KeyState.previousState & keyMask) != 0x0 && (KeyState.currentState & keyMask) == 0x0);
        }
        return flag;
    }

    /**
     * Several key codes share mask 1, and 47 and 99 share mask 2; any unmapped code gives bit 30,
     * which onKeyDown and onKeyUp answer with false.
     */
    private static int keyCodeToMask(final int keyCode)
    {
        int mask;
        switch (keyCode)
        {
            case 23:
            case 62:
            case 66:
            {
                mask = 1;
                break;
            }
            case 29:
            {
                mask = 1;
                break;
            }
            case 47:
            {
                mask = 2;
                break;
            }
            case 4:
            {
                mask = 4;
                break;
            }
            case 21:
            {
                mask = 8;
                break;
            }
            case 22:
            {
                mask = 16;
                break;
            }
            case 19:
            {
                mask = 32;
                break;
            }
            case 20:
            {
                mask = 64;
                break;
            }
            case 102:
            {
                mask = 16384;
                break;
            }
            case 103:
            {
                mask = 32768;
                break;
            }
            case 100:
            {
                mask = 65536;
                break;
            }
            case 99:
            {
                mask = 2;
                break;
            }
            default:
            {
                mask = 1073741824;
                break;
            }
        }
        return mask;
    }

    static
    {
        KeyState.previousState = 0;
        KeyState.currentState = 0;
        KeyState.heldKeys = 0;
        KeyState.releasedKeys = 0;
        KeyState.touchPrevious = 0;
        KeyState.touchCurrent = 0;
        KeyState.touchHeld = 0;
        KeyState.touchReleased = 0;
    }
}
