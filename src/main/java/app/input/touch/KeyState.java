/*
 * Keeps frame-stable key state in two bit sets: plain key bits, and motion bits chosen by setting
 * bit 31 of the argument. Events and touch regions OR bits into the pending masks at any time.
 * nextFrame copies those masks into the current/previous pair that isDown, isJustPressed and
 * isJustReleased read, so all queries within one frame agree.
 */
package app.input.touch;

import android.view.KeyEvent;

public final class KeyState {
  private static int downNow = 0;
  private static int downPrev = 0;
  public static int downMask = 0;
  public static int pressMask = 0;
  private static int motionDownNow = 0;
  private static int motionDownPrev = 0;
  private static int motionDownMask = 0;
  private static int motionPressMask = 0;

  /**
   * Bits in pressMask are cleared from downMask only after downNow has taken them. A bit set down
   * and then pressed within one frame still reads as down for one frame, then as just released on
   * the next.
   */
  public static synchronized void nextFrame() {
    downPrev = downNow;
    downNow = downMask;
    downMask &= ~pressMask;
    pressMask = 0;
    motionDownPrev = motionDownNow;
    motionDownNow = motionDownMask;
    motionDownMask &= ~motionPressMask;
    motionPressMask = 0;
  }

  /**
   * Example: markDown(0x80000004) sets bit 4 of the motion mask, while markDown(4) sets bit 4 of
   * the key mask.
   */
  public static void markDown(int i) {
    if ((0x80000000 & i) != 0)
      KeyState.motionDownMask |= 0x7FFFFFFF & i;
    else
      KeyState.downMask |= i;
  }

  public static synchronized boolean onKeyDown(KeyEvent event) {
    int mask = keyCodeToMask(event.getKeyCode());
    downMask |= mask;
    // Returns false for key codes that keyCodeToMask leaves unmapped; their default bit is still
    // ORed into downMask.
    return mask != 1073741824;
  }

  public static synchronized void reset() {
    downNow = 0;
    downPrev = 0;
    downMask = 0;
    pressMask = 0;
    motionDownNow = 0;
    motionDownPrev = 0;
    motionDownMask = 0;
    motionPressMask = 0;
  }

  public static synchronized void markPressed(int i) {
    if ((0x80000000 & i) != 0)
      KeyState.motionPressMask |= 0x7FFFFFFF & i;
    else
      KeyState.pressMask |= i;
  }

  public static synchronized boolean onKeyPressed(KeyEvent event) {
    int mask = keyCodeToMask(event.getKeyCode());
    pressMask |= mask;
    return mask != 1073741824;
  }

  public static boolean isDown(int i) {
    boolean result = true;
    if ((0x80000000 & i) != 0) {
      // The low 31 bits can never be negative, so the > 0 test matches a != 0 test here.
      result = (0x7FFFFFFF & i & motionDownNow) > 0;
    }
    else {
      result = (downNow & i) != 0;
    }
    return result;
  }

  public static boolean isJustPressed(int i) {
    boolean result = true;
    if ((0x80000000 & i) != 0) {
      int bit = 0x7FFFFFFF & i;
      result = (motionDownNow & bit) != 0 && (bit & motionDownPrev) == 0;
    }
    else {
      result = (downNow & i) != 0 && (downPrev & i) == 0;
    }
    return result;
  }

  public static boolean isJustReleased(int i) {
    boolean result = true;
    if ((0x80000000 & i) != 0) {
      int bit = 0x7FFFFFFF & i;
      result = (motionDownPrev & bit) != 0 && (bit & motionDownNow) == 0;
    }
    else {
      result = (downPrev & i) != 0 && (downNow & i) == 0;
    }
    return result;
  }

  /**
   * Maps key codes to key bits, with several codes sharing one bit; any code not listed gets
   * 1073741824.
   */
  private static int keyCodeToMask(int i) {
    int mask;
    switch (i) {
      case 21:
        mask = 8;
        break;
      case 22:
        mask = 16;
        break;
      case 19:
        mask = 32;
        break;
      case 20:
        mask = 64;
        break;
      case 47:
      case 99:
        mask = 2;
        break;
      case 23:
      case 29:
      case 62:
      case 66:
        mask = 1;
        break;
      case 4:
        mask = 4;
        break;
      case 103:
        mask = 32768;
        break;
      case 102:
        mask = 16384;
        break;
      case 100:
        mask = 65536;
        break;
      default:
        mask = 1073741824;
    }
    return mask;
  }
}
