/*
 * Tracks keys as bit masks in two sets, a normal set and a special set chosen by IDENTIFIER_BIT,
 * and turns down and up events into per-frame held, pressed and released answers. Event handlers
 * OR bits into pending pressed and released masks. advanceFrame, called once per frame, moves
 * those bits into the held masks that isHeld, isPressed and isReleased compare. A key pressed and
 * released within one frame is still reported as held for that frame.
 */
package input;

import android.view.KeyEvent;

public final class KeyInput {
      private static int      heldKeys                     = 0;
      private static int      previousHeldKeys             = 0;
      public static int       pressedKeys                  = 0;
      public static int       releasedKeys                 = 0;
      private static int      heldSpecialKeys              = 0;
      private static int      previousHeldSpecialKeys      = 0;
      private static int      pressedSpecialKeys           = 0;
      private static int      releasedSpecialKeys          = 0;
      /**
       * Any mask with this bit set addresses the special set, and the bit is removed before the
       * mask is used.
       */
      public static final int IDENTIFIER_BIT               = 0x80000000;

      /**
       * Pending pressed bits become held, and released bits are then removed from pressed for the
       * next frame. For example, a down and an up of bit 1 in the same frame leave pressed=1 and
       * released=1, so held becomes 1 and isPressed(1) is true. Pressed then drops to 0, and the
       * following frame reports the release.
       */
      public static synchronized void advanceFrame() {
            previousHeldKeys = heldKeys;
            heldKeys = pressedKeys;
            pressedKeys &= ~releasedKeys;
            releasedKeys = 0;
            previousHeldSpecialKeys = heldSpecialKeys;
            heldSpecialKeys = pressedSpecialKeys;
            pressedSpecialKeys &= ~releasedSpecialKeys;
            releasedSpecialKeys = 0;
      }

      public static void pressKeys(final int keys) {
            if ((keys & IDENTIFIER_BIT) != 0x0) {
                  pressedSpecialKeys |= (keys & ~IDENTIFIER_BIT);
            }
            else {
                  pressedKeys |= keys;
            }
      }

      // Unmapped keys give 1073741824 and are reported as not handled
      public static synchronized boolean handleKeyDown(final KeyEvent event) {
            // Writes straight into the normal set; the special set can be reached only through
            // pressKeys and releaseKeys.
            final int keyCode = keyCodeToMask(event.getKeyCode());
            KeyInput.pressedKeys |= keyCode;
            return keyCode != 1073741824;
      }

      public static synchronized void resetKeys() {
            heldKeys = 0;
            previousHeldKeys = 0;
            pressedKeys = 0;
            releasedKeys = 0;
            heldSpecialKeys = 0;
            previousHeldSpecialKeys = 0;
            pressedSpecialKeys = 0;
            releasedSpecialKeys = 0;
      }

      public static synchronized void releaseKeys(final int keys) {
            if ((keys & IDENTIFIER_BIT) != 0x0) {
                  releasedSpecialKeys |= (keys & ~IDENTIFIER_BIT);
            }
            else {
                  releasedKeys |= keys;
            }
      }

      public static synchronized boolean handleKeyUp(final KeyEvent event) {
            final int keyCode = keyCodeToMask(event.getKeyCode());
            // The released bits take effect only at the next advanceFrame, so the key stays held
            // until then.
            KeyInput.releasedKeys |= keyCode;
            return keyCode != 1073741824;
      }

      public static boolean isHeld(final int keys) {
            // Removing IDENTIFIER_BIT leaves a non-negative value, so > 0 acts like != 0. A mask
            // of several keys counts as held if any one of them is held.
            return ((keys & IDENTIFIER_BIT) != 0x0) ? ((keys & ~IDENTIFIER_BIT & heldSpecialKeys) > 0) : ((heldKeys & keys) != 0x0);
      }

      public static boolean isPressed(final int keys) {
            boolean keysPressed = false;
            if ((keys & IDENTIFIER_BIT) != 0x0) {
                  final int key = keys & ~IDENTIFIER_BIT;
                  keysPressed = ((heldSpecialKeys & key) != 0x0 && (key & previousHeldSpecialKeys) == 0x0);
            }
            else {
                  // True on the first frame that any key of the mask is held, but only if none of
                  // them was held the frame before.
                  keysPressed = ((heldKeys & keys) != 0x0 && (previousHeldKeys & keys) == 0x0);
            }
            return keysPressed;
      }

      public static boolean isReleased(final int keys) {
            boolean keysReleased = false;
            if ((keys & IDENTIFIER_BIT) != 0x0) {
                  final int key = keys & ~IDENTIFIER_BIT;
                  keysReleased = ((previousHeldSpecialKeys & key) != 0x0 && (key & heldSpecialKeys) == 0x0);
            }
            else {
                  // True on the first frame in which no key of the mask is held after at least one
                  // was held in the frame before.
                  keysReleased = ((previousHeldKeys & keys) != 0x0 && (heldKeys & keys) == 0x0);
            }
            return keysReleased;
      }

      private static int keyCodeToMask(final int code) {
            // Several key codes share one mask, so DPAD center, A, Space and Enter all act as bit
            // 1.
            switch (code) {
                  case KeyEvent.KEYCODE_DPAD_CENTER:
                  case KeyEvent.KEYCODE_A:
                  case KeyEvent.KEYCODE_SPACE:
                  case KeyEvent.KEYCODE_ENTER: {
                        return 1;
                  }
                  case KeyEvent.KEYCODE_S:
                  case KeyEvent.KEYCODE_BUTTON_X: {
                        return 2;
                  }
                  case KeyEvent.KEYCODE_BACK: {
                        return 4;
                  }
                  case KeyEvent.KEYCODE_DPAD_LEFT: {
                        return 8;
                  }
                  case KeyEvent.KEYCODE_DPAD_RIGHT: {
                        return 16;
                  }
                  case KeyEvent.KEYCODE_DPAD_UP: {
                        return 32;
                  }
                  case KeyEvent.KEYCODE_DPAD_DOWN: {
                        return 64;
                  }
                  case KeyEvent.KEYCODE_BUTTON_Y: {
                        return 65536;
                  }
                  case KeyEvent.KEYCODE_BUTTON_L1: {
                        return 16384;
                  }
                  case KeyEvent.KEYCODE_BUTTON_R1: {
                        return 32768;
                  }
                  default: {
                        return 1073741824;
                  }
            }
      }
}
