/*
 * Tracks keyboard and on-screen key state as bit masks: key events and touch regions OR bits into
 * pending pressed and released masks, endFrame turns them into held masks for the current and
 * previous frame, and isHeld, isPressed and isReleased compare those two. A key with bit 31 set
 * addresses a separate set of soft masks using its low 31 bits.
 */
package app.input;

import android.view.KeyEvent;

public final class KeyState {

    private static int heldMask         = 0;
    private static int prevHeldMask     = 0;
    public static int pressedMask      = 0;
    public static int releasedMask     = 0;
	
    private static int softHeldMask     = 0;
    private static int prevSoftHeldMask = 0;
    private static int softPressedMask  = 0;
    private static int softReleasedMask = 0;
    
    /**
     * A key pressed and released within one frame still shows as held for that frame, because
     * pressedMask is copied into heldMask before the released bits are cleared from it.
     */
    public static synchronized void endFrame() {
        prevHeldMask     = heldMask;
        heldMask         = pressedMask;
        pressedMask     &= ~releasedMask;
        releasedMask     = 0;
        
        prevSoftHeldMask = softHeldMask;
        softHeldMask     = softPressedMask;
        softPressedMask &= ~softReleasedMask;
        softReleasedMask = 0;
    }
    
    // Keys with the top bit set go to the soft key masks
    public static void queuePress(int key) {
        if ((key & 0x80000000) != 0)
            softPressedMask |= key & 0x7fffffff;
        else
            pressedMask |= key;
    }
    
    public static synchronized boolean handleKeyDown(KeyEvent event) {
        // Unmapped keys give 0x40000000, which is still ORed into pressedMask; the return value is
        // false only for them.
        int keyMask = keyCodeToMask(event.getKeyCode());
        pressedMask |= keyMask;
        return keyMask != 0x40000000;
    }
    
    public static synchronized void reset() {
        heldMask         = 0;
        prevHeldMask     = 0;
        pressedMask      = 0;
        releasedMask     = 0;
        softHeldMask     = 0;
        prevSoftHeldMask = 0;
        softPressedMask  = 0;
        softReleasedMask = 0;
    }
    
    public static synchronized void queueRelease(int key) {
        if ((key & 0x80000000) != 0)
            softReleasedMask |= key & 0x7fffffff;
        else
            releasedMask |= key;
    }
    
    public static synchronized boolean handleKeyUp(KeyEvent event) {
        int keyMask = keyCodeToMask(event.getKeyCode());
        releasedMask |= keyMask;
        return keyMask != 0x40000000;
    }
    
    /**
     * Masking with 0x7fffffff keeps the soft result non-negative, so > 0 here means any bit
     * matched.
     */
    public static boolean isHeld(int key) {
        if ((key & 0x80000000) != 0)
            return (key & 0x7fffffff & softHeldMask) > 0;
        else
            return (heldMask & key) != 0;
    }
    
    /**
     * True only on the first frame a key is held, since it was not held in the frame before.
     */
    public static boolean isPressed(int key) {
        if ((key & 0x80000000) != 0) {
            key &= 0x7fffffff;
            return (softHeldMask & key) != 0 && (key & prevSoftHeldMask) == 0;
        } else
            return (heldMask & key) != 0 && (prevHeldMask & key) == 0;
    }
    
    /**
     * True on the first frame after a held key stops being held.
     */
    public static boolean isReleased(int key) {
        if ((key & 0x80000000) != 0) {
            key &= 0x7fffffff;
            return (prevSoftHeldMask & key) != 0 && (key & softHeldMask) == 0;
        } else
            return (prevHeldMask & key) != 0 && (heldMask & key) == 0;
    }

    // Returns 0x40000000 for keys the game does not handle
    private static int keyCodeToMask(int keyCode) {
        // Several key codes share a bit, such as center, A, Enter and Space all giving 1, so
        // checks cannot tell them apart.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER: return 0x00000001;
            case KeyEvent.KEYCODE_A: return 0x00000001;
            case KeyEvent.KEYCODE_ENTER: return 0x00000001;
            case KeyEvent.KEYCODE_SPACE: return 0x00000001;
            case KeyEvent.KEYCODE_S: return 0x00000002;
            case KeyEvent.KEYCODE_BUTTON_X: return 0x00000002;
            case KeyEvent.KEYCODE_BACK: return 0x00000004;
            case KeyEvent.KEYCODE_DPAD_LEFT: return 0x00000008;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return 0x00000010;
            case KeyEvent.KEYCODE_DPAD_UP: return 0x00000020;
            case KeyEvent.KEYCODE_DPAD_DOWN: return 0x00000040;
            case KeyEvent.KEYCODE_BUTTON_L1: return 0x00004000;
            case KeyEvent.KEYCODE_BUTTON_R1: return 0x00008000;
            case KeyEvent.KEYCODE_BUTTON_Y: return 0x00010000;
        }
        return 0x40000000;
    }
}
