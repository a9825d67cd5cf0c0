/*
 * Turns Android touch events into game input through a set of up to 20 rectangular regions. Event
 * callbacks only record pointer positions in TouchSlots; dispatchFrame, run once per frame,
 * commits those slots and replays each as a down, move or up action against the active regions. A
 * region acts as a key held through KeyState, as a one-frame key tap, or forwards pointer
 * positions to GameScene or GameScreen depending on GameLoop.currentState. initialize must run
 * before any event arrives, and regions respond only after setRegions.
 */
package app.input2;

import app.game2.GameScene;
import app.game2.GameScreen;
import app.leaderboard.service.ScoreSubmitter;
import app.timing.GameLoop;

import android.view.MotionEvent;

import dk.torlatro.android.PMOS;
import dk.torlatro.android.PMVersionWrap;

import java.lang.reflect.Array;

public final class TouchInput
{
    /**
     * Seven ints per region: type, left, top, width, height and a key mask at offset 5, with
     * positions scaled so 854 horizontal and 480 vertical input units span 65536; offset 6 is not
     * read here.
     */
    private static int[] regions;
    /**
     * Per region and per pointer, 1 while that pointer counts as pressed on the region.
     */
    private static int[][] regionStates;
    /**
     * Starts at -1, so the first setRegions call always installs its data.
     */
    private static int regionSetId;
    private static int apiLevel;
    public static int offsetX;
    public static int offsetY;
    /**
     * Pointer number for the single-pointer path, advanced through 0 to 4 after each up.
     */
    private static int activePointer;

    static
    {
        TouchInput.regionSetId = -1;
        TouchInput.apiLevel = PMOS.API_LEVEL;
        TouchInput.offsetX = 0;
        TouchInput.offsetY = 0;
        TouchInput.activePointer = 0;
    }

    public static synchronized void initialize()
    {
        TouchSlots.initSlots();
    }

    /**
     * Only down (0), move (2) and up (1) actions and pointer numbers 0 to 4 are handled, and
     * nothing at all before regions are set.
     */
    private static void updateRegions(final int posX, final int posY, final int action, final int pointerId)
    {
        if (pointerId < 0 || pointerId >= 5 || TouchInput.regions == null)
        {
            return;
        }
        if (action != 0 && action != 2 && action != 1)
        {
            return;
        }
        // Example: x 427 gives (427 << 16) / 854 = 32768, half of the 65536 range.
        final int scaledX = (posX << 16) / 854;
        final int scaledY = (posY << 16) / 480;
        int i = 0;
        while (i < TouchInput.regions.length)
        {
            switch (TouchInput.regions[i + 0])
            {
                case 0:
                {
                    // The region number comes from the seven-int group offset and selects the row
                    // in regionStates.
                    final int rIndex = i / 7;
                    boolean includeA;
                    // Type 0 acts as a key: an up always counts as outside, so the key is
                    // released; entering presses it once and leaving while pressed releases it.
                    if (action == 1)
                    {
                        includeA = false;
                    }
                    else
                    {
                        includeA = isInRegion(scaledX, scaledY, i);
                    }
                    if (includeA)
                    {
                        if (TouchInput.regionStates[rIndex][pointerId] == 0)
                        {
                            KeyState.press(TouchInput.regions[i + 5]);
                            TouchInput.regionStates[rIndex][pointerId] = 1;
                        }
                        break;
                    }
                    if (TouchInput.regionStates[rIndex][pointerId] == 1)
                    {
                        KeyState.release(TouchInput.regions[i + 5]);
                        TouchInput.regionStates[rIndex][pointerId] = 0;
                        break;
                    }
                    break;
                }
                case 2:
                {
                    final int rIndex2 = i / 7;
                    // Type 2 forwards the pointer; leaving the region while pressed is treated as
                    // an up, and an outside pointer that never pressed here is ignored.
                    boolean includeA2 = isInRegion(scaledX, scaledY, i);
                    int actionA = action;
                    if (!includeA2 && TouchInput.regionStates[rIndex2][pointerId] == 0)
                    {
                        break;
                    }
                    if (!includeA2)
                    {
                        actionA = 1;
                    }
                    // Position relative to the region's left and top edges, passed through
                    // divideFixed with the region's width and height.
                    final int relX = ScoreSubmitter.divideFixed(scaledX - TouchInput.regions[i + 1], TouchInput.regions[i + 3]);
                    final int relY = ScoreSubmitter.divideFixed(scaledY - TouchInput.regions[i + 2], TouchInput.regions[i + 4]);
                    // A down on an unpressed region calls GameScene.onTouchPressed or
                    // GameScreen.handleTap and marks it pressed; a move while pressed calls
                    // GameScene.onTouchReleased or GameScreen.handleRelease; an up while pressed
                    // calls GameScene.onTouchDragged or GameScreen.handleDrag and clears the mark.
                    // Other GameLoop.currentState values only update the mark.
                    if (TouchInput.regionStates[rIndex2][pointerId] == 0)
                    {
                        if (actionA == 0)
                        {
                            if (GameLoop.currentState == 0)
                            {
                                GameScene.onTouchPressed(relX, relY, pointerId);
                            }
                            if (GameLoop.currentState == 2)
                            {
                                GameScreen.handleTap(relX, relY, pointerId);
                            }
                            TouchInput.regionStates[rIndex2][pointerId] = 1;
                            break;
                        }
                        break;
                    }
                    else if (actionA == 2)
                    {
                        if (GameLoop.currentState == 0)
                        {
                            GameScene.onTouchReleased(relX, relY, pointerId);
                        }
                        if (GameLoop.currentState == 2)
                        {
                            GameScreen.handleRelease(relX, relY, pointerId);
                            break;
                        }
                        break;
                    }
                    else
                    {
                        if (actionA != 1 || TouchInput.regionStates[rIndex2][pointerId] != 1)
                        {
                            break;
                        }
                        if (GameLoop.currentState == 0)
                        {
                            GameScene.onTouchDragged(relX, relY, pointerId);
                        }
                        if (GameLoop.currentState == 2)
                        {
                            GameScreen.handleDrag(relX, relY, pointerId);
                        }
                        TouchInput.regionStates[rIndex2][pointerId] = 0;
                        break;
                    }
                }
                case 3:
                {
                    // Type 3 is a tap: a down inside sets the bits in both held and released, so
                    // the next advanceFrame shows the key for one frame and the one after clears
                    // it.
                    if (action == 0 && isInRegion(scaledX, scaledY, i))
                    {
                        KeyState.heldKeys |= TouchInput.regions[i + 5];
                        KeyState.releasedKeys |= TouchInput.regions[i + 5];
                        break;
                    }
                    break;
                }
            }
            i += 7;
        }
    }

    /**
     * Regions reset only when setId changes; a repeat call with the same id keeps the old array
     * and pressed states even if regionData differs, and installing null leaves the states as they
     * were.
     */
    public static void setRegions(final int setId, final int[] regionData)
    {
        if (TouchInput.regionStates == null)
        {
            final int[] dimensions = { 20, 5 };
            // Same as new int[20][5], so a region array may hold at most 20 regions.
            TouchInput.regionStates = (int[][])Array.newInstance(Integer.TYPE, dimensions);
        }
        if (TouchInput.regionSetId != setId)
        {
            TouchInput.regions = regionData;
            TouchInput.regionSetId = setId;
            if (TouchInput.regions != null)
            {
                for (int r = 0; r < 20; ++r)
                {
                    for (int p = 0; p < 5; ++p)
                    {
                        TouchInput.regionStates[r][p] = 0;
                    }
                }
            }
        }
    }

    public static synchronized void onTouchEvent(final MotionEvent event)
    {
        // Before API level 5 each event carries one pointer, so the number rotates through 0 to 4
        // after every up and each new touch lands in the next slot.
        if (TouchInput.apiLevel < 5)
        {
            switch (event.getAction())
            {
                case 1:
                {
                    // Positions have offsetX and offsetY subtracted before they reach the slots.
                    TouchSlots.releaseSlot(TouchInput.activePointer, (int)event.getX() - TouchInput.offsetX, (int)event.getY() - TouchInput.offsetY);
                    ++TouchInput.activePointer;
                    TouchInput.activePointer %= 5;
                    break;
                }
                case 0:
                {
                    TouchSlots.pressSlot(TouchInput.activePointer, (int)event.getX() - TouchInput.offsetX, (int)event.getY() - TouchInput.offsetY);
                    break;
                }
                case 2:
                {
                    TouchSlots.moveSlot(TouchInput.activePointer, (int)event.getX() - TouchInput.offsetX, (int)event.getY() - TouchInput.offsetY);
                    break;
                }
            }
        }
        else
        {
            // The low byte of the action selects the kind; 5 and 6 are handled like 0 and 1 for
            // the pointer at the index taken from the action.
            final int action = event.getAction();
            final int pointerIndex = PMVersionWrap.getPointerIndex(action);
            final int pointerId = PMVersionWrap.getPointerId(event, pointerIndex);
            switch (action & 0xFF)
            {
                case 6:
                case 1:
                {
                    TouchSlots.releaseSlot(pointerId, PMVersionWrap.getPointerX(event, pointerIndex) - TouchInput.offsetX, PMVersionWrap.getPointerY(event, pointerIndex) - TouchInput.offsetY);
                    break;
                }
                case 5:
                case 0:
                {
                    TouchSlots.pressSlot(pointerId, PMVersionWrap.getPointerX(event, pointerIndex) - TouchInput.offsetX, PMVersionWrap.getPointerY(event, pointerIndex) - TouchInput.offsetY);
                    break;
                }
                case 2:
                {
                    // A move event carries every active pointer, so each one is updated, not only
                    // the indexed one.
                    for (int p = 0; p < PMVersionWrap.getPointerCount(event); ++p)
                    {
                        TouchSlots.moveSlot(PMVersionWrap.getPointerId(event, p), PMVersionWrap.getPointerX(event, p) - TouchInput.offsetX, PMVersionWrap.getPointerY(event, p) - TouchInput.offsetY);
                    }
                    break;
                }
                case 3:
                {
                    // A cancelled gesture ends every pointer it carries.
                    for (int p = 0; p < PMVersionWrap.getPointerCount(event); ++p)
                    {
                        TouchSlots.releaseSlot(PMVersionWrap.getPointerId(event, p), PMVersionWrap.getPointerX(event, p) - TouchInput.offsetX, PMVersionWrap.getPointerY(event, p) - TouchInput.offsetY);
                    }
                    break;
                }
            }
        }
    }

    private static boolean isInRegion(final int x, final int y, final int regionIndex)
    {
        final int relX = x - TouchInput.regions[regionIndex + 1];
        final int relY = y - TouchInput.regions[regionIndex + 2];
        return relX >= 0 && relY >= 0 && relX <= TouchInput.regions[regionIndex + 3] && relY <= TouchInput.regions[regionIndex + 4];
    }

    /**
     * Must run once per frame. Slots published as 4 last frame (pressed and released before being
     * seen) had only their down sent, so their up goes first, before commitSlots replaces the
     * published states.
     */
    public static void dispatchFrame()
    {
        for (int i = 0; i < 5; ++i)
        {
            switch (TouchSlots.publishedSlots[i].state)
            {
                case 4:
                {
                    updateRegions(TouchSlots.publishedSlots[i].x, TouchSlots.publishedSlots[i].y, 1, i);
                    break;
                }
            }
        }
        commitSlots();
        // Replay: 1 and 4 send a down, 3 sends an up, and 2 sends a move only if the pointer moved
        // since the last commit; the slot index, not the platform pointer id, is passed on as the
        // pointer number.
        for (int i = 0; i < 5; ++i)
        {
            switch (TouchSlots.publishedSlots[i].state)
            {
                case 1:
                case 4:
                {
                    updateRegions(TouchSlots.publishedSlots[i].x, TouchSlots.publishedSlots[i].y, 0, i);
                    break;
                }
                case 3:
                {
                    updateRegions(TouchSlots.publishedSlots[i].x, TouchSlots.publishedSlots[i].y, 1, i);
                    break;
                }
                case 2:
                {
                    if (TouchSlots.publishedSlots[i].deltaX == 0 && TouchSlots.publishedSlots[i].deltaY == 0)
                    {
                        break;
                    }
                    updateRegions(TouchSlots.publishedSlots[i].x, TouchSlots.publishedSlots[i].y, 2, i);
                    break;
                }
            }
        }
    }

    /**
     * Shares the TouchInput class lock with onTouchEvent, so a commit never interleaves with an
     * event writing the working slots.
     */
    private static synchronized void commitSlots()
    {
        TouchSlots.commitFrame();
    }
}
