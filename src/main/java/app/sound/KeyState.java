/*
 * Holds ten logical keys as per-frame booleans. updateKeys polls KeyInput once per frame and sends
 * press and release edges to Game when GameLoop.currentScreen is 0, or to OptionsMenu when it is
 * 2. init must run first, because it allocates the arrays that every other method reads or writes.
 */
package app.sound;

import app.loop2.Game;
import app.loop2.OptionsMenu;
import app.timing2.GameLoop;
import input.KeyInput;

public final class KeyState
{

	  /**
	   * Each index in this table is the logical key number that callers use, and both state arrays
	   * use the same index.
	   */
	  private static final int[] keyCodes = { 8, 16, 32, 64, 1, 4, 16384, 32768, 2048, -2147483647 };
	  private static boolean[] currentKeys;
	  private static boolean[] previousKeys;

	  public static void init()
	  {
	    currentKeys = new boolean[10];
	    previousKeys = new boolean[10];
	    clearKeys();
	  }

	  public static boolean isKeyDown(int paramInt)
	  {
	    return currentKeys[paramInt];
	  }


	  public static void clearKeys()
	  {
	    for (int i = 0; i < 10; i++) {
	      currentKeys[i] = false;
	      previousKeys[i] = false;
	    }
	  }

	  public static void updateKeys()
	  {
	    for (int i = 0; i < keyCodes.length; i++) {
	      // The old state is copied before any change, so previousKeys always holds the value from
	      // the last frame.
	      previousKeys[i] = currentKeys[i];
	      if (!KeyInput.isHeld(keyCodes[i]))
	        currentKeys[i] = false;
	      if (KeyInput.isPressed(keyCodes[i])) {
	        if (GameLoop.currentScreen == 0)
	          Game.keyPressed(i);
	        if (GameLoop.currentScreen == 2)
	          OptionsMenu.setSoundLevel(i);
	        currentKeys[i] = true;
	      }
	      if (KeyInput.isReleased(keyCodes[i])) {
	        if (GameLoop.currentScreen == 0)
	          Game.keyReleased(i);
	        if (GameLoop.currentScreen == 2)
	          OptionsMenu.setMusicLevel(i);
	        currentKeys[i] = false;
	      }
	    }
	  }

}
