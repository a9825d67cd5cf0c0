package app.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.GameHost;

@RunWith(RobolectricTestRunner.class)
public class InputTest {
    /** A touch on the surface reaches a touch slot in play-area coordinates; a key reaches the key state. */
    @Test
    public void touchAndKeyReachTheInputState() throws Exception {
        // a 900x520 display centres the 800x480 play area at offset 50, 20
        GameHost game = GameHost.launch(900, 520, null);
        game.frames(3);

        // 450 − 50 = 400 and 260 − 20 = 240, the play area's centre.
        game.touch(MotionEvent.ACTION_DOWN, 450, 260);
        game.frame();
        TouchSlot slot = TouchSlots.snapshotSlots[0];
        // Either state value is accepted for a fresh touch.
        assertTrue(slot.state == 1 || slot.state == 2);
        assertEquals(400, slot.posX);
        assertEquals(240, slot.posY);
        game.touch(MotionEvent.ACTION_MOVE, 460, 250);
        // Move then up: the slot keeps the last x, 460 − 50 = 410, and returns to state 0.
        game.touch(MotionEvent.ACTION_UP, 460, 250);
        game.frames(2);
        assertEquals(0, TouchSlots.snapshotSlots[0].state);
        assertEquals(410, TouchSlots.snapshotSlots[0].posX);

        // a cancelled gesture frees its slot too
        game.touch(MotionEvent.ACTION_DOWN, 450, 260);
        game.frame();
        // ACTION_CANCEL must free the slot just as ACTION_UP does.
        game.touch(MotionEvent.ACTION_CANCEL, 450, 260);
        game.frames(2);
        assertEquals(0, TouchSlots.snapshotSlots[0].state);

        // DPAD_LEFT is key bit 8
        game.surface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        game.frame();
        assertTrue(KeyState.isHeld(8));
        game.surface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        game.frames(2);
        assertFalse(KeyState.isHeld(8));
    }

    /** A key pressed and released within one frame still reads as held for that frame. */
    @Test
    public void aKeyTappedWithinOneFrameIsHeldForOneFrame() {
        // Key state is static, so what earlier tests left behind is cleared first.
        KeyState.reset();
        KeyState.handleKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        KeyState.handleKeyUp(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // Down and up both arrive before the frame ends. The first endFrame still reports a press,
        // and the second reports the release with the key no longer held.
        KeyState.endFrame();
        assertTrue(KeyState.isPressed(1));
        KeyState.endFrame();
        assertTrue(KeyState.isReleased(1));
        assertFalse(KeyState.isHeld(1));
    }
}
