/*
 * Turns Android touch events into game input. handleTouch records pointers into TouchSlots under
 * the class lock; update, once per frame, commits them and runs each slot's press, move or release
 * through the layout set by setLayout. Regions either press and release KeyState keys, fire a
 * one-frame key, or pass region-relative coordinates to MapScene or GameLoop according to
 * GameController.currentState.
 */
package app.input;

import app.engine.GameController;
import app.game.FixedMath;
import app.game.loop.GameLoop;
import app.game.loop.MapScene;

import android.view.MotionEvent;

import dk.torlatro.android.PMOS;
import dk.torlatro.android.PMVersionWrap;

public final class TouchInput {

    // 7 ints per region: type, x, y, width, height, key mask, ...
    private static int[] regions;

    /**
     * Per region index and slot, 1 while that slot is pressed in the region and 0 otherwise; sized
     * for at most 20 regions and 5 slots.
     */
    private static int[][] regionState;
    
    private static int layoutId = -1;
    
    private static int apiLevel = PMOS.API_LEVEL;

    public static int offsetX = 0;
    public static int offsetY = 0;
    
    /**
     * Slot id for single-pointer API levels; it advances after each release so a new tap does not
     * reuse the id of a released slot not yet committed, which pressSlot would ignore as already
     * present.
     */
    private static int activeSlot = 0;
    
    public static synchronized void resetSlots() {
        TouchSlots.createSlots();
    }
    
    // posType: 0 = press, 1 = release, 2 = move
    private static void dispatchRegions(int real_x, int real_y, int posType, int slotIndex) {
        int regtype, x2, y2, n;
        if (slotIndex < 0 || slotIndex >= 5 || regions == null)
            return;
        
        if (posType == 0 || posType == 2 || posType == 1) {
            // Scales screen coordinates from an 800 by 480 space to 0..65536 on each axis, the
            // space region bounds use; for example x = 400 becomes 32768.
            real_x = real_x * 65536 / 800;
            real_y = real_y * 65536 / 480;
            for (int i = 0; i < regions.length; i += 7) {
                regtype = regions[i + 0];
                switch (regtype) {
                    case 0:
                        n = i / 7;
                        // Type 0 acts as a button: sliding into it presses the key too, and
                        // leaving it or lifting queues the release, each once per slot thanks to
                        // regionState.
                        if (posType == 1 || !inRegion(real_x, real_y, i)) {
                            if (regionState[n][slotIndex] == 0)
                                break;
                            KeyState.queueRelease(regions[i + 5]);
                            regionState[n][slotIndex] = 0;
                        } else if (regionState[n][slotIndex] == 0) {
                            KeyState.queuePress(regions[i + 5]);
                            regionState[n][slotIndex] = 1;
                        }
                        break;
                        
                    case 2:
                        n = i / 7;

                        int type = posType;
                        // Leaving a pressed type 2 region counts as a release at the outside
                        // point; an unpressed slot ignores moves and releases, and only a press
                        // inside starts one.
                        if (!inRegion(real_x, real_y, i)) {
                            if (regionState[n][slotIndex] == 0)
                                break;
                            type = 1;
                        }
                        
                        // Offsets from the region's left and top are divided by its width and
                        // height with FixedMath.divideFixed before being passed on.
                        x2 = FixedMath.divideFixed(real_x - regions[i + 1], regions[i + 3]);
                        y2 = FixedMath.divideFixed(real_y - regions[i + 2], regions[i + 4]);
                        if (regionState[n][slotIndex] == 0) {
                            if (type == 0) {
                                if (GameController.currentState == 0)
                                    MapScene.onTouchDown(x2, y2, slotIndex);

                                if (GameController.currentState == 2)
                                    GameLoop.pressAt(x2, y2, slotIndex);

                                regionState[n][slotIndex] = 1;
                            }
                        } else if (type == 2) {
                            if (GameController.currentState == 0) {
                                MapScene.onTouchMove(x2, y2, slotIndex);
                            }

                            if (GameController.currentState == 2)
                                GameLoop.hoverAt(x2, y2, slotIndex);
                        } else if (type == 1 && regionState[n][slotIndex] == 1) {
                            if (GameController.currentState == 0)
                                MapScene.onTouchUp(x2, y2, slotIndex);

                            if (GameController.currentState == 2)
                                GameLoop.releaseAt(x2, y2, slotIndex);

                            regionState[n][slotIndex] = 0;
                        }
                        break;
                        
                    case 3:
                        // Setting the bit in both masks gives a one-frame key: the next
                        // KeyState.endFrame copies it into the held mask, then clears it from the
                        // pressed mask.
                        if (posType == 0 && inRegion(real_x, real_y, i)) {
                            KeyState.pressedMask |= regions[i + 5];
                            KeyState.releasedMask |= regions[i + 5];
                        }
                        
                        break;
                }
            }
        }
    }
    
    
    /**
     * Regions and slot states change only when the id changes, so a new array under the same id
     * has no effect; a changed non-null layout clears every pressed state.
     */
    public static void setLayout(int layoutId, int[] regions) {
        if (regionState == null) {
            regionState = new int[20][5];
        }
        if (TouchInput.layoutId != layoutId) {
            TouchInput.regions  = regions;
            TouchInput.layoutId = layoutId;
            if (TouchInput.regions != null) {
                for (int i = 0; i < 20; i++) {
                    for (int j = 0; j < 5; j++)
                        regionState[i][j] = 0;
                }
            }
        }
    }
    
    public static synchronized void handleTouch(MotionEvent event) {
        int posX;
        int posY;
        int action;
        int ptrId;
        int pointerId;
        int i;
		if (TouchInput.apiLevel < 5) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					posX = (int) event.getX() - offsetX;
					posY = (int) event.getY() - offsetY;
					TouchSlots.pressSlot( activeSlot, posX, posY );
					break;
				case MotionEvent.ACTION_MOVE:
					posX = (int) event.getX() - offsetX;
					posY = (int) event.getY() - offsetY;
					TouchSlots.moveSlot( activeSlot, posX, posY );
					break;
				case MotionEvent.ACTION_UP:
					posX = (int) event.getX() - offsetX;
					posY = (int) event.getY() - offsetY;
					TouchSlots.releaseSlot( activeSlot, posX, posY );
					activeSlot = (activeSlot + 1) % 5;
					break;
			}
		} else {
			action = event.getAction();
			ptrId = PMVersionWrap.getPointerIndex( action );
			pointerId = PMVersionWrap.getPointerId( event, ptrId );
			// Pointer ids, not indexes, become slot ids, so a pointer keeps its slot while others
			// lift; a press finding no free slot among the five is dropped.
			switch (action & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					posX = PMVersionWrap.getPointerX( event, ptrId ) - offsetX;
					posY = PMVersionWrap.getPointerY( event, ptrId ) - offsetY;
					TouchSlots.pressSlot( pointerId, posX, posY );
					break;
				case MotionEvent.ACTION_MOVE:
					for (i = 0; i < PMVersionWrap.getPointerCount( event ); i++) {
						posX = PMVersionWrap.getPointerX( event, i ) - offsetX;
						posY = PMVersionWrap.getPointerY( event, i ) - offsetY;
						TouchSlots.moveSlot( PMVersionWrap.getPointerId( event, i ), posX, posY );
					}
					break;
				case MotionEvent.ACTION_UP:
					posX = PMVersionWrap.getPointerX( event, ptrId ) - offsetX;
					posY = PMVersionWrap.getPointerY( event, ptrId ) - offsetY;
					TouchSlots.releaseSlot( pointerId, posX, posY );
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					posX = PMVersionWrap.getPointerX( event, ptrId ) - offsetX;
					posY = PMVersionWrap.getPointerY( event, ptrId ) - offsetY;
					TouchSlots.pressSlot( pointerId, posX, posY );
					break;
				case MotionEvent.ACTION_POINTER_UP:
					posX = PMVersionWrap.getPointerX( event, ptrId ) - offsetX;
					posY = PMVersionWrap.getPointerY( event, ptrId ) - offsetY;
					TouchSlots.releaseSlot( pointerId, posX, posY );
					break;
				case MotionEvent.ACTION_CANCEL:
					// A cancelled gesture ends every pointer it carries.
					for (i = 0; i < PMVersionWrap.getPointerCount( event ); i++) {
						posX = PMVersionWrap.getPointerX( event, i ) - offsetX;
						posY = PMVersionWrap.getPointerY( event, i ) - offsetY;
						TouchSlots.releaseSlot( PMVersionWrap.getPointerId( event, i ), posX, posY );
					}
					break;
			}
		}
    }
    
    /**
     * Edges are inclusive, so a point exactly width or height past the origin still counts as
     * inside.
     */
    private static boolean inRegion(int real_x, int real_y, int startIndex) {
        int x = real_x - regions[startIndex + 1];
        int y = real_y - regions[startIndex + 2];
        return x >= 0 && y >= 0 && x <= regions[startIndex + 3] && y <= regions[startIndex + 4];
    }
    
    public static void update() {
        // Slots pressed and released before the previous commit got their press at the end of the
        // previous update, so their release is sent here, before commitSlots frees them, keeping
        // the press visible for one frame.
        for (int i = 0; i < TouchSlots.snapshotSlots.length; i++) {
            TouchSlot slot = TouchSlots.snapshotSlots[i];
            switch (slot.state) {
                case 4:
                    dispatchRegions(slot.posX, slot.posY, 1, i);
                    break;
            }
        }
        
        // The commit runs under the lock handleTouch holds, so events cannot change slots
        // mid-copy.
        commitSlots();
        
        for (int i = 0; i < TouchSlots.snapshotSlots.length; i++) {
            TouchSlot slot = TouchSlots.snapshotSlots[i];
            switch (slot.state) {
                case 1:
                case 4:
                    dispatchRegions(slot.posX, slot.posY, 0, i);
                    break;
              
                // Held slots report a move only when they moved since the last commit.
                case 2:
                    if (slot.deltaX != 0 || slot.deltaY != 0)
                        dispatchRegions(slot.posX, slot.posY, 2, i);
                    break;
            
                case 3:
                    dispatchRegions(slot.posX, slot.posY, 1, i);
                    break;
            }
            
        }
    }
    
    
    private static synchronized void commitSlots() {
        TouchSlots.commitSlots();
    }
}
