/*
 * Turns Android touch events into game input. onTouchEvent, which shares a lock with
 * commitPointers, feeds pointer downs, moves and ups to PointerTracker; update, run once per
 * frame, commits them and passes each slot's phase to dispatchRegions. That method tests the point
 * against the region table set by setRegions and either sets KeyState bits or forwards
 * region-relative positions to GameEngine or PlayScene, depending on FrameController.state.
 */
package input2;

import android.view.MotionEvent;

import app.leaderboard.service.FriendsCallback;
import app.scene2.GameEngine;
import app.scene2.PlayScene;
import e.a.a.a.timing.FrameController;

import dk.torlatro.android.PMOS;
import dk.torlatro.android.PMVersionWrap;

import java.lang.reflect.Array;

public final class TouchInput {
	private static int[] regions;

	/**
	 * Indexed [region][pointer slot], with 20 regions and 5 slots; 1 means that slot's pointer is
	 * tracked in that region, so region number k/7 must stay below 20.
	 */
	private static int[][] regionState;

	private static int regionSetId = -1;

	private static int apiLevel = PMOS.API_LEVEL;

	public static int offsetX = 0;

	public static int offsetY = 0;

	private static int activePointer = 0;

	public static synchronized void init() {
		PointerTracker.init();
	}

	private static void dispatchRegions(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
		if ((paramInt4 < 0) || (paramInt4 >= 5) || (regions == null)) {
			return;
		}
		if ((paramInt3 != 0) && (paramInt3 != 2) && (paramInt3 != 1)) {
			return;
		}
		// Maps screen pixels to a 16.16 fraction of a 1280 by 752 area: x 640 gives (640 << 16) /
		// 1280 = 32768, one half.
		paramInt1 = (paramInt1 << 16) / 1280;
		paramInt2 = (paramInt2 << 16) / 752;
		// Each region is seven ints: type, left, top, width and height in the same fraction units,
		// and a key mask at offset 5; offset 6 is not read here.
		for (int k = 0; k < regions.length; k += 7) {
			switch (regions[(k + 0)]) {
			case 3: // tap button
				if ((paramInt3 == 0) && (hitRegion(paramInt1, paramInt2, k))) {
					// Setting both bits makes the next endFrame count the key as down for one
					// frame and then clear it.
					KeyState.pressedEvents |= regions[(k + 5)];
					KeyState.releasedEvents |= regions[(k + 5)];
				}
				break;
			case 0: // held key
				int m = k / 7;
				// A down or drag inside presses once; an up, or a pointer outside the region,
				// releases.
				if ((paramInt3 != 1) && (hitRegion(paramInt1, paramInt2, k))) {
					if (regionState[m][paramInt4] == 0) {
						KeyState.queuePress(regions[(k + 5)]);
						regionState[m][paramInt4] = 1;
					}
				} else if (regionState[m][paramInt4] == 1) {
					KeyState.queueRelease(regions[(k + 5)]);
					regionState[m][paramInt4] = 0;
				}
				break;
			case 2: // touch zone
				int n = k / 7;
				int i2;
				// Leaving the zone while tracked counts as a release; a pointer that drags in
				// without a down there is ignored.
				if (!hitRegion(paramInt1, paramInt2, k)) {
					if (regionState[n][paramInt4] == 0) {
						break;
					}
					i2 = 1;
				} else {
					i2 = paramInt3;
				}
				// Position relative to the zone's corner, divided by the zone's size through
				// FriendsCallback.fixedDivide.
				int i3 = FriendsCallback.fixedDivide(paramInt1 - regions[(k + 1)], regions[(k + 3)]);
				int i4 = FriendsCallback.fixedDivide(paramInt2 - regions[(k + 2)], regions[(k + 4)]);
				if (regionState[n][paramInt4] == 0) {
					if (i2 == 0) {
						if (FrameController.state == 0)
							GameEngine.onPointerPress(i3, i4, paramInt4);
						if (FrameController.state == 2)
							PlayScene.pressAt(i3, i4, paramInt4);
						regionState[n][paramInt4] = 1;
					}
					break;
				}
				if (i2 == 2) {
					if (FrameController.state == 0)
						GameEngine.onPointerDrag(i3, i4, paramInt4);
					if (FrameController.state != 2)
						break;
					PlayScene.moveAt(i3, i4, paramInt4);
					break;
				}
				if (i2 != 1)
					break;
				if (regionState[n][paramInt4] != 1)
					break;
				if (FrameController.state == 0)
					GameEngine.onPointerRelease(i3, i4, paramInt4);
				if (FrameController.state == 2)
					PlayScene.releaseAt(i3, i4, paramInt4);
				regionState[n][paramInt4] = 0;
				break;
			default:
				break;
			}
		}
	}

	public static void setRegions(int paramInt, int[] paramArrayOfInt) {
		if (regionState == null) {
			int[] dimens = {20, 5};
			regionState = (int[][]) Array.newInstance(Integer.TYPE, dimens);
		}
		// Tracking is reset only when the set id changes and the new table isn't null; passing the
		// same id again keeps the old table.
		if (regionSetId != paramInt) {
			regions = paramArrayOfInt;
			regionSetId = paramInt;
			if (regions != null)
				for (int i = 0; i < 20; i++)
					for (int j = 0; j < 5; j++)
						regionState[i][j] = 0;
		}
	}

	public static synchronized void onTouchEvent(MotionEvent event) {
		// Before API level 5 there is one pointer, and each lift moves to the next id in 0..4, so
		// a new touch doesn't collide with a lifted one that PointerTracker still holds.
		if (apiLevel < 5) {
			switch (event.getAction()) {
			case 0:
				PointerTracker.pointerDown(activePointer, (int) event.getX() - offsetX, (int) event.getY() - offsetY);
				break;
			case 1:
				PointerTracker.pointerUp(activePointer, (int) event.getX() - offsetX, (int) event.getY() - offsetY);
				activePointer = (++activePointer % 5);
				break;
			case 2:
				PointerTracker.pointerMove(activePointer, (int) event.getX() - offsetX, (int) event.getY() - offsetY);
			}
		} else {
			int i = event.getAction();
			int j = PMVersionWrap.getPointerIndex(i);
			int k = PMVersionWrap.getPointerId(event, j);
			// The masked action codes are MotionEvent's DOWN 0, UP 1, MOVE 2, CANCEL 3,
			// POINTER_DOWN 5 and POINTER_UP 6.
			switch (i & 0xFF) {
			case 0:
			case 5:
				PointerTracker.pointerDown(k, PMVersionWrap.getPointerX(event, j) - offsetX, PMVersionWrap.getPointerY(event, j) - offsetY);
				break;
			case 2:
				for (int l = 0; l < PMVersionWrap.getPointerCount(event); l++)
					PointerTracker.pointerMove(PMVersionWrap.getPointerId(event, l), PMVersionWrap.getPointerX(event, l) - offsetX, PMVersionWrap.getPointerY(event, l) - offsetY);
				break;
			case 1:
			case 6:
				PointerTracker.pointerUp(k, PMVersionWrap.getPointerX(event, j) - offsetX, PMVersionWrap.getPointerY(event, j) - offsetY);
				break;
			case 3: // cancel: every pointer is lifted
				for (int l = 0; l < PMVersionWrap.getPointerCount(event); l++)
					PointerTracker.pointerUp(PMVersionWrap.getPointerId(event, l), PMVersionWrap.getPointerX(event, l) - offsetX, PMVersionWrap.getPointerY(event, l) - offsetY);
				break;
			}
		}
	}

	/**
	 * Bounds are inclusive on all four edges.
	 */
	private static boolean hitRegion(int paramInt1, int paramInt2, int paramInt3) {
		int x = paramInt1 - regions[(paramInt3 + 1)];
		int y = paramInt2 - regions[(paramInt3 + 2)];
		return (x >= 0) && (y >= 0) && (x <= regions[(paramInt3 + 3)]) && (y <= regions[(paramInt3 + 4)]);
	}

	public static void update() {
		// A tap's up is sent one frame after its down: phase 4 is first dispatched as a down after
		// one commit, and this loop sends its up before the next commit returns the slot to idle.
		for (int i = 0; i < 5; i++){
			PointerState localPointerState1 = PointerTracker.snapshotPointers[i];
			switch (localPointerState1.state) {
			case 4: // down and up in the same frame
				dispatchRegions(localPointerState1.x, localPointerState1.y, 1, i); // Action UP
				break;
			}
		}
		commitPointers();
		for (int i = 0; i < 5; i++)
		{
			PointerState localPointerState2 = PointerTracker.snapshotPointers[i];
			switch (localPointerState2.state) {
			case 1: // down
			case 4: // down and up in the same frame
				dispatchRegions(localPointerState2.x, localPointerState2.y, 0, i); // Action DOWN
				break;
			case 2: // held
				if (localPointerState2.dx == 0 && localPointerState2.dy == 0)
					break;
				dispatchRegions(localPointerState2.x, localPointerState2.y, 2, i); // Action DRAG
				break;
			case 3: // up
				dispatchRegions(localPointerState2.x, localPointerState2.y, 1, i); // Action UP
			}
		}
	}

	private static synchronized void commitPointers() {
		PointerTracker.commit();
	}
}
