/*
 * Mirrors ten input keys into local pressed flags once per poll and forwards each key's press and
 * release edges to the active screen. Index i in the local arrays always stands for keyCodes[i].
 * On an edge, GameController.currentState picks the receiver: state 0 sends the index to MapScene,
 * and state 2 sends it to GameLoop's volume setters. init must run before poll or clearAll,
 * because the arrays are allocated there.
 */
package app.render;

import app.engine.GameController;
import app.game.loop.GameLoop;
import app.game.loop.MapScene;

public final class KeyState
{
  /**
   * Its ten entries match the size of 10 used in init and clearAll, so an index from poll is
   * always valid in pressed and previous.
   */
  private static final int[] keyCodes = { 8, 16, 32, 64, 1, 4, 16384, 32768, 2048, -2147483647 };
  
  private static boolean[] pressed;
  
  private static boolean[] previous;
  
  public static void init()
  {
    pressed = new boolean[10];
    previous = new boolean[10];
    clearAll();
  }
  
  public static boolean isPressed(int idx)
  {
    return pressed[idx];
  }
  
  public static void clearAll()
  {
    for (int i = 0; i < 10; i++) {
      pressed[i] = false;
      previous[i] = false;
    }
  }
  
  public static void poll()
  {
    for (int i = 0; i < keyCodes.length; i++)
    {
      // The old value is saved before this poll changes pressed.
      previous[i] = pressed[i];
      // Keys that are no longer held are cleared first. A press seen on the same poll sets the
      // flag again, and a release handled after that clears it, so the release wins when both are
      // reported.
      if (!app.input.KeyState.isHeld(keyCodes[i])) {
        pressed[i] = false;
      }
      if (app.input.KeyState.isPressed(keyCodes[i]))
      {
        if (GameController.currentState == 0) {
          MapScene.onKeyDown(i);
        }
        if (GameController.currentState == 2) {
          GameLoop.setMusicVolume(i);
        }
        pressed[i] = true;
      }
      if (app.input.KeyState.isReleased(keyCodes[i]))
      {
        if (GameController.currentState == 0) {
          MapScene.onKeyUp(i);
        }
        if (GameController.currentState == 2) {
          GameLoop.setSoundVolume(i);
        }
        pressed[i] = false;
      }
    }
  }
}
