/*
 * Wraps configuration and multi-touch MotionEvent calls behind static methods in one class.
 * Several of the getters return constants and ignore their event argument.
 */
package dk.torlatro.android;

import android.content.res.Configuration;
import android.view.MotionEvent;

public class PMVersionWrap {
	
	public static boolean navigationHidden(Configuration conf) {
		return conf.navigationHidden == Configuration.NAVIGATIONHIDDEN_YES;
	}
	
	public static int getActionMask(MotionEvent event) {
		return MotionEvent.ACTION_MASK;
	}
	
	public static int getActionPointerDown(MotionEvent event) {
		return MotionEvent.ACTION_POINTER_DOWN;
	}
	
	public static int getActionPointerIdShift(MotionEvent event) {
		return MotionEvent.ACTION_POINTER_ID_SHIFT;
	}
	
	public static int getActionPointerUp(MotionEvent event) {
		return MotionEvent.ACTION_POINTER_UP;
	}
	
	public static int getPointerCount(MotionEvent event) {
		return event.getPointerCount();
	}
	
	public static int getPointerId(MotionEvent event, int index) {
		return event.getPointerId(index);
	}
	
	/**
	 * Extracts the pointer index from a packed action. For example, 0x0105 (pointer down for index
	 * 1) gives (0x0105 & 0xff00) >> 8 = 1.
	 */
	public static int getPointerIndex(int action) {
		return (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
	}
	
	/**
	 * Coordinates are truncated toward zero to whole pixels.
	 */
	public static int getPointerX(MotionEvent event, int index) {
		return (int) event.getX(index);
	}
	
	public static int getPointerY(MotionEvent event, int index) {
		return (int) event.getY(index);
	}

}
