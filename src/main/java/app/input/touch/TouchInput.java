/*
 * Turns motion events into per-frame touch actions on screen regions. onTouchEvent feeds presses,
 * moves and releases into TouchSlots, shifted by offsetX/offsetY. update, run once per frame,
 * advances the slot snapshot and sends each slot's state to dispatchRegion. Regions installed by
 * setRegions either set KeyState bits or forward touches to GameDirector or MainScene, depending
 * on GameLoop.currentState. init must run before the first event so the slot objects exist.
 */
package app.input.touch;

import app.social.LeaderboardFetchTask;
import app.loop.GameLoop;
import app.scene.GameDirector;
import app.scene.MainScene;

import android.view.MotionEvent;

import dk.torlatro.android.PMOS;
import dk.torlatro.android.PMVersionWrap;

public final class TouchInput {
	/**
	 * Id of the installed region table; setRegions replaces the table and clears hold flags only
	 * when this changes.
	 */
	private static int regionsId = -1;
	/**
	 * Seven ints per region: type, x, y, width, height and key at offsets 0 to 5, with positions
	 * and sizes compared against 16.16 fractions of the 480x320 layout.
	 */
	private static int[] regions;
	/**
	 * Hold flag per region and slot, sized for at most 20 regions and 5 slots.
	 */
	private static int[][] regionStates;
	
	private static final int REGION_BUTTON_KEYCHECK = 0;
	private static final int REGION_KEYCHECK = 1;
	private static final int REGION_TOUCHCONTROL = 2;
	private static final int REGION_TOUCHBUTTON = 3;
	
	private static final int REGION_TYPE = 0;
	private static final int REGION_X = 1;
	private static final int REGION_Y = 2;
	private static final int REGION_WIDTH = 3;
	private static final int REGION_HEIGHT = 4;
	private static final int REGION_KEY = 5;

	private static int apiLevel = PMOS.API_LEVEL;
	public static int offsetX = 0;
	public static int offsetY = 0;
	private static int activeSlot = 0;
	
	public static synchronized void init() {
		TouchSlots.init();
	}
	
	/**
	 * update passes mode 0 for a slot pressed or tapped this frame, 1 for a release, and 2 for a
	 * held slot that moved.
	 */
	private static void dispatchRegion(int x, int y, int mode, int slot) {
		if (slot < 0 || slot >= 5) return;
		if (regions == null) return;
		if (mode != REGION_KEYCHECK && mode != REGION_TOUCHCONTROL && mode != REGION_BUTTON_KEYCHECK) return;
		
		// scale screen coordinates of the 480x320 layout to 16.16 fractions
		x = (x << 16) / 480;
		// Example: x = 240 becomes (240 << 16) / 480 = 32768, half the layout width.
		y = (y << 16) / 320;
		
		int regionIndex;
		int state;
		int finger;
		int touchX;
		int touchY;
		for (int i=0;i<regions.length;i += 7) {
			switch (regions[i + REGION_TYPE]) {
			case REGION_BUTTON_KEYCHECK:
				regionIndex = i / 7;
				// The key stays held while the slot is inside and the mode is not a release.
				// Sliding out or releasing marks the key pressed and clears the hold.
				if (mode != REGION_KEYCHECK && isInRegion(x,y,i)) {
					if (regionStates[regionIndex][slot] == 0) {
						KeyState.markDown(regions[i + REGION_KEY]);
						regionStates[regionIndex][slot] = 1;
					}
				}
				else {
					if (regionStates[regionIndex][slot] == 1) {
						KeyState.markPressed(regions[i + REGION_KEY]);
						regionStates[regionIndex][slot] = 0;
					}
				}
				break;
			case REGION_TOUCHBUTTON:
				if (mode == REGION_BUTTON_KEYCHECK && isInRegion(x,y,i)) {
					// Setting both masks makes the key read as down for exactly one frame after
					// KeyState.nextFrame.
					KeyState.downMask |= regions[i + REGION_KEY];
					KeyState.pressMask |= regions[i + REGION_KEY];
				}
				break;
			case REGION_TOUCHCONTROL:
				regionIndex = i / 7;
				state = mode;
				// Leaving the region ends an existing hold as if the slot were released; a slot
				// that holds nothing there is skipped.
				if (!isInRegion(x,y,i)) {
					if (regionStates[regionIndex][slot] == 0) break;
					state = REGION_KEYCHECK;
				}
				finger = slot;
				touchX = LeaderboardFetchTask.divideFixed(x - regions[i + REGION_X],regions[i + REGION_WIDTH]);	
				touchY = LeaderboardFetchTask.divideFixed(y - regions[i + REGION_Y],regions[i + REGION_HEIGHT]);
				if (regionStates[regionIndex][finger] == 0) {
					if (state == 0) {
						if (GameLoop.currentState == 0) GameDirector.onTouchDown(touchX,touchY,finger);
						if (GameLoop.currentState == 2) MainScene.pressAt(touchX,touchY,finger);
						regionStates[regionIndex][finger] = 1;
					}
				}
				else {
					// While held, mode 2 calls the up handlers and keeps the hold, and mode 1
					// calls the move handlers and clears it.
					if (state == 2) {
						if (GameLoop.currentState == 0) GameDirector.onTouchUp(touchX,touchY,finger);
						if (GameLoop.currentState == 2) MainScene.releaseAt(touchX,touchY,finger);
					}
					else if (state == 1) {
						if (regionStates[regionIndex][finger] == 1) {
							if (GameLoop.currentState == 0) GameDirector.onTouchMove(touchX,touchY,finger);
							if (GameLoop.currentState == 2) MainScene.moveAt(touchX,touchY,finger);
							regionStates[regionIndex][finger] = 0;
						}
					}
				}
				break;
			}
		}
	}
	
	public static void setRegions(int handicap, int[] newRegions) {
		if (regionStates == null) regionStates = new int[20][5];
		if (regionsId != handicap) {
			regions = newRegions;
			regionsId = handicap;
			if (regions == null) return;
			for (int i = 0; i < 20; i++)
				for (int j = 0; j < 5; j++)
					regionStates[i][j] = 0;
		}
	}
	
	public static synchronized void onTouchEvent(MotionEvent event) {
		int index, id;
		if (apiLevel < 5) {//API_LEVEL_5
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				TouchSlots.press(activeSlot, (int)event.getX() - TouchInput.offsetX, (int)event.getY() - TouchInput.offsetY);
				break;
			case MotionEvent.ACTION_MOVE:
				TouchSlots.move(activeSlot, (int)event.getX() - TouchInput.offsetX, (int)event.getY() - TouchInput.offsetY);
				break;
			case MotionEvent.ACTION_UP:
				TouchSlots.release(activeSlot, (int)event.getX() - TouchInput.offsetX, (int)event.getY() - TouchInput.offsetY);
				// Without pointer ids, each finished touch moves on to the next of five slot ids,
				// so the next touch gets a different id from the one just released.
				activeSlot = ++activeSlot % 5;
				break;
			}
		}
		else {
			int action = event.getAction();
			index = PMVersionWrap.getPointerIndex(action);
			id = PMVersionWrap.getPointerId(event,index);
			// action codes: 0 down, 1 up, 2 move, 3 cancel, 5 pointer down, 6 pointer up
			switch (action & 0xff) {
			case 0:
			case 5:
				TouchSlots.press(id, PMVersionWrap.getPointerX(event,index) - TouchInput.offsetX, PMVersionWrap.getPointerY(event,index) - TouchInput.offsetY);

				break;
			case 2:
				// A move event carries every pointer, so all of them are updated.
				for (int i=0; i < PMVersionWrap.getPointerCount(event); i++) {
					id = PMVersionWrap.getPointerId(event, i);
					TouchSlots.move(id, PMVersionWrap.getPointerX(event,i) - TouchInput.offsetX, PMVersionWrap.getPointerY(event,i) - TouchInput.offsetY);
				}
				break;
			case 1:
			case 6:
				TouchSlots.release(id, PMVersionWrap.getPointerX(event,index) - TouchInput.offsetX, PMVersionWrap.getPointerY(event,index) - TouchInput.offsetY);
				break;
			case 3:
				// A cancel releases every pointer still in the event.
				for (int i=0; i < PMVersionWrap.getPointerCount(event); i++) {
					id = PMVersionWrap.getPointerId(event, i);
					TouchSlots.release(id, PMVersionWrap.getPointerX(event,i) - TouchInput.offsetX, PMVersionWrap.getPointerY(event,i) - TouchInput.offsetY);
				}
				break;
			}
		}
	}
	
	private static boolean isInRegion(int x, int y, int i) {
		x -= regions[i + REGION_X];
		y -= regions[i + REGION_Y];
		// Bounds are inclusive on all four edges.
		return (x >= 0 && y >= 0 && x <= regions[i + REGION_WIDTH] && y <= regions[i + REGION_HEIGHT]);
	}
	
	public static void update() {
		PointerState slot;
		
		for (int i=0; i < 5; i++) {
			// This pass reads last frame's snapshot. A slot pressed and released before one
			// snapshot (state 4) had its press sent last frame and now gets its release.
			slot = TouchSlots.snapshot[i];
			
			switch(slot.state) {
			case 4:
				dispatchRegion(slot.x, slot.y, REGION_KEYCHECK, i);
				continue;
			}
		}
		
		advanceSlots();
		
		// The snapshot now holds the states set by events since the previous frame.
		for (int i=0; i < 5; i++) {
			slot = TouchSlots.snapshot[i];
			
			switch(slot.state) {
			case 1:
			case 4:
				dispatchRegion(slot.x, slot.y, REGION_BUTTON_KEYCHECK, i);
				continue;
			case 3:
				dispatchRegion(slot.x, slot.y, REGION_KEYCHECK, i);
				continue;
			case 2:
				// Held slots dispatch only when they moved since the last snapshot.
				if (slot.deltaX != 0 || slot.deltaY != 0) {
					dispatchRegion(slot.x, slot.y, REGION_TOUCHCONTROL, i);
				}
				continue;
			}
		}
	}
	
	/**
	 * Shares the class lock with onTouchEvent, so the copy cannot interleave with event updates to
	 * the slots.
	 */
	private static synchronized void advanceSlots() {
		TouchSlots.advance();
	}
}
