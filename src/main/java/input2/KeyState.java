/*
 * Tracks game keys as bitmasks, with a second mask set for pad buttons that is chosen by setting
 * the top bit of a key code. Event handlers OR bits into pending press and release masks;
 * endFrame, called once per frame, moves the pending presses into the current mask and keeps the
 * previous one, so isDown, isPressed and isReleased answer for the frame just closed.
 */
package input2;

import android.view.KeyEvent;

public final class KeyState {
	private static int downCurrent = 0;

	private static int downPrevious = 0;

	public static int pressedEvents = 0;

	public static int releasedEvents = 0;

	private static int padDown = 0;

	private static int padDownPrevious = 0;

	private static int padPressed = 0;

	private static int padReleased = 0;

	/**
	 * A key pressed and released within one frame still counts as down for that frame, because
	 * downCurrent takes every pending press before the released bits are cleared.
	 */
	public static synchronized void endFrame() {
		downPrevious = downCurrent;
		downCurrent = pressedEvents;
		pressedEvents &= (releasedEvents ^ 0xFFFFFFFF);
		releasedEvents = 0;
		padDownPrevious = padDown;
		padDown = padPressed;
		padPressed &= (padReleased ^ 0xFFFFFFFF);
		padReleased = 0;
	}

	public static void queuePress(int paramInt) {
		if ((paramInt & 0x80000000) != 0) // pad button
			padPressed |= paramInt & 0x7FFFFFFF;
		else
			// Normal button
			pressedEvents |= paramInt;
	}

	public static synchronized boolean handleKeyDown(KeyEvent ke) {
		int keys = mapKeyCode(ke.getKeyCode());
		pressedEvents |= keys;
		// Returns false only for key codes mapKeyCode doesn't know, which come back as bit 30.
		return keys != 1073741824;
	}

	public static synchronized void reset() {
		downPrevious = (downCurrent = 0);
		padDownPrevious = (padDown = 0);
		pressedEvents = (releasedEvents = 0);
		padPressed = (padReleased = 0);
	}

	public static synchronized void queueRelease(int paramInt) {
		if ((paramInt & 0x80000000) != 0)
			padReleased |= paramInt & 0x7FFFFFFF;
		else
			releasedEvents |= paramInt;
	}

	public static synchronized boolean handleKeyUp(KeyEvent ke) {
		int keys = mapKeyCode(ke.getKeyCode());
		releasedEvents |= keys;
		return keys != 1073741824;
	}

	public static boolean isDown(int paramInt) {
		if ((paramInt & 0x80000000) != 0) {
			return ((paramInt & 0x7FFFFFFF) & padDown) > 0;
		}
		return (downCurrent & paramInt) != 0;
	}

	/**
	 * True only on the first frame a key is down: down now and up in the previous frame.
	 */
	public static boolean isPressed(int paramInt) {
		boolean result = false;
		if ((paramInt & 0x80000000) != 0) {
			paramInt &= 0x7FFFFFFF;
			result = ((padDown & paramInt) != 0) && ((paramInt & padDownPrevious) == 0);
		} else {
			result = ((downCurrent & paramInt) != 0) && ((downPrevious & paramInt) == 0);
		}
		return result;
	}

	public static boolean isReleased(int paramInt) {
		boolean result = false;
		if ((paramInt & 0x80000000) != 0) {
			paramInt &= 0x7FFFFFFF;
			result = ((padDownPrevious & paramInt) != 0) && ((paramInt & padDown) == 0);
		} else {
			result = ((downPrevious & paramInt) != 0) && ((downCurrent & paramInt) == 0);
		}
		return result;
	}

	/**
	 * Maps Android key codes to game bits: 19 to 22 are the directional pad, 4 is Back, and 23,
	 * 29, 62 and 66 share bit 1.
	 */
	private static int mapKeyCode(int paramInt) {
		int i;
		switch (paramInt) {
		case 23:
		case 29:
		case 62:
		case 66:
			i = 1;
			break;
		case 19:
			i = 32;
			break;
		case 20:
			i = 64;
			break;
		case 21:
			i = 8;
			break;
		case 22:
			i = 16;
			break;
		case 47:
		case 99:
			i = 2;
			break;
		case 100:
			i = 65536;
			break;
		case 103:
			i = 32768;
			break;
		case 102:
			i = 16384;
			break;
		case 4:
			i = 4;
			break;
		default:
			i = 1073741824;
		}
		return i;
	}

}
