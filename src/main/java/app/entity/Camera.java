/*
 * Keeps a clamped camera position in fixed-point world units over a map of the given size and
 * converts between world and screen coordinates. moveTo either jumps to a target or records it for
 * panTowards, which eases toward it on each call or follows an entity instead. setPosition is
 * where every position change is applied, and it refreshes the cached screen-unit offsets used by
 * fixedToScreenX and fixedToScreenY.
 */
package app.entity;

public final class Camera {	
	private int cameraX;
	private int cameraY;
	private int scaledX;
	private int scaledY;
	private boolean deferred;
	private int targetX;
	private int targetY;
	private int mapWidth;
	private int mapHeight;
	private int viewWidth;
	private int viewHeight;
	private int marginX;
	private int marginY;
	
	public Camera(int mWidth, int mHeight) {
		mapWidth = mWidth;
		mapHeight = mHeight;
		viewWidth = 69959413;
		viewHeight = 39321450;
		// When the map plus the default margins is narrower than the view, the margin is half the
		// spare width, which pins the camera so the map sits centered; otherwise a fixed margin
		// lets the camera run past each edge.
		if (mapWidth + 27262976 < viewWidth)
			marginX = viewWidth - mapWidth >> 1;
		else
			marginX = 13631488;
		if (mapHeight + 18874368 < viewHeight)
			marginY = viewHeight - mapHeight >> 1;
		else
			marginY = 9437184;
	}
	
	/**
	 * Multiplies in 64 bits before shifting so large values do not overflow; pixelsToFixed divides
	 * by the same factor, so the two undo each other up to truncation.
	 */
	public static int fixedToPixels(int fixedPoint) {
		return (int)((long)fixedPoint * 52429L >> 32);
	}
	
	public static int fixedToPixelsAlt(int fixedPoint) {
		return (int)((long)fixedPoint * 52429L >> 32);
	}
	
	public static int pixelsToFixed(int screenPoint) {
		return (int)(((long)screenPoint << 32) / 52429L);
	}
	
	public static int pixelsToFixedAlt(int screenPoint) {
		return (int)(((long)screenPoint << 32) / 52429L);
	}
	
	private int clampX(int value) {
		// Keeps the view's left edge at or above -marginX and its right edge at or below mapWidth
		// + marginX; the lower bound is tested first, so it wins when the two conflict.
		return value < -marginX ? -marginX : viewWidth + value > mapWidth + marginX ? mapWidth + marginX - viewWidth : value;
	}
	
	private int clampY(int value) {
		return value < -marginY ? -marginY : viewHeight + value > mapHeight + marginY ? mapHeight + marginY - viewHeight : value;
	}
	
	public final int getCenterX() {
		return cameraX + (viewWidth >> 1);
	}	
	
	public final void setPosition(int targetX, int targetY) {
		cameraX = clampX(targetX);
		cameraY = clampY(targetY);
		// Caches the camera offset in screen units so each screen conversion needs only one
		// subtraction.
		scaledX = (int)((long)cameraX * 52429L >> 32);
		scaledY = (int)((long)cameraY * 52429L >> 32);
	}
	
	public final void moveTo(int centerX, int centerY, boolean immediate) {
		targetX = clampX(centerX - (viewWidth >> 1));
		targetY = clampY(centerY - (viewHeight >> 1));
		if (immediate == false)
			deferred = true;
		else
			setPosition(targetX, targetY);
	}
	
	/**
	 * Each call moves the camera by the remaining distance times speed * multiplier / 65536. With
	 * speed 16 it closes 1/16 of the gap when following an entity and 1/8 when heading for a
	 * moveTo target, and a followed entity takes priority over that target.
	 */
	public final void panTowards(int speed, Entity follow) {
		if (follow != null || deferred == true) {
			int angle;
			int offsetX;
			int offsetY;
			if (follow == null) {
				offsetY = targetX - cameraX;
				angle = targetY - cameraY;
				offsetX = 256 << 1;
			} else {
				offsetY = clampX(follow.getPosX() - (viewWidth >> 1)) - cameraX;
				angle = clampY(follow.getPosY() - (viewHeight >> 1)) - cameraY;
				offsetX = 256;
			}
			speed *= offsetX;
			setPosition(cameraX + (int)((long)offsetY * speed >> 16), cameraY + (int)((long)angle * speed >> 16));
		}
	}
	
	public final int getCenterY() {
		return cameraY + (viewHeight >> 1);
	}
	
	public final int getCameraX() {
		return cameraX;
	}
	
	public final int getCameraY() {
		return cameraY;
	}
	
	public final int fixedToScreenX(int fixedPoint) {
		return (int)((long)fixedPoint * 52429L >> 32) - scaledX;
	}
	
	public final int fixedToScreenY(int fixedPoint) {
		return (int)((long)fixedPoint * 52429L >> 32) - scaledY;
	}
	
	public final int screenToFixedX(int screenPoint) {
		return (int)(((long)screenPoint << 32) / 52429L) + cameraX;
	}

	public final int screenToFixedY(int screenPoint) {
		return (int)(((long)screenPoint << 32) / 52429L) + cameraY;
	}
}
