/*
 * Holds one animated sprite's drawable state, which Animation's commands change by setting number
 * through setProperty and reset restores to defaults. draw scales the position by a shared
 * fixed-point factor, offsets it by a fixed screen point and passes it to TextureStore.
 */
package app.anim;

import app.leaderboard.service.ScoreSubmitter;

import app.graphics2.TextureStore;

public final class Sprite {
	private static int reciprocalScale = ScoreSubmitter.divideFixed(65536, 2796203);
	private short imageId;
	private short positionX;
	private short positionY;
	private int size;
	private int width;
	private int height;
	private short rotation;
	private boolean flipped;
	private boolean visible;
	private short opacity;
	
	public Sprite() {
		reset();
	}
	
	public final void reset() {
		imageId = 0;
		positionX = 0;
		positionY = 0;
		size = 4096;
		width = size;
		height = size;
		rotation = 0;
		flipped = false;
		visible = true;
		opacity = 255;
	}
	
	public final void draw(int screenX, int screenY) {
		if (visible == false)
			return;
		int scaledX = reciprocalScale * positionX;
		int scaledY = reciprocalScale * positionY;
		int scaledW = width << 4;
		int scaledH = height << 4;
		TextureStore.drawSpriteFull(imageId, (scaledX >> 16) + 427, (scaledY >> 16) + 240, flipped, rotation, opacity, scaledW, scaledH);
	}
	
	public final void setProperty(int setting, short value) {
		switch (setting) {
		case 0: // Image ID
			imageId = value;
			break;
		case 1: // Position X
			positionX = value;
			break;
		case 2: // Position Y
			positionY = value;
			break;
		case 3: // Scaling
			// Masking keeps scale unsigned, so values above 32767 stay positive.
			size = value & 0xffff;
			width = size;
			height = size;
			break;
		case 4: // Rotation
			// Rotation is brought into the range 0 to 359; for example -90 gives 270 and 450 gives
			// 90.
			rotation = value < 360 && value >= 0 ? value : (short)((36000 + value) % 360);
			break;
		case 5: // Flip (0|1)
			// Any value other than exactly 1 clears the flag.
			flipped = value == 1;
			break;
		case 6: // Visible (0|1)
			visible = value == 1;
			break;
		case 8: // Opacity
			opacity = value;
			break;
		case 9: // Scaling X
			width = value & 0xffff;
			break;
		case 10: // Scaling Y
			height = value & 0xffff;
			break;
		default:
			break;
		}
	}
}
