package app.physics.sim;

import gl.texture.TextureCache;

/**
 * Pool of 16 digit-sprite number popups.
 *
 * <p>Each voice shows a number of up to five digits at a world position,
 * drawn from consecutive digit frames starting at 346. The scale
 * ({@code gain}) starts at 0.5 and grows by 200 every update; {@code volume}
 * is used as the opacity.
 *
 * <p>Animation state machine:
 * <ul>
 *   <li>State 1 (fade-in): volume rises by 2000 per update up to 65536.</li>
 *   <li>State 2 (hold): sustain timer starts at 500 and drops by 4 per update.</li>
 *   <li>State 3 (fade-out): volume falls by 600 per update; at 0 the voice is freed.</li>
 * </ul>
 */
public final class DigitVoice {

	/**
	 * This holds up to five decimal digits, lowest first. Higher digits of larger values are
	 * dropped.
	 */
	private byte[] digits = new byte[5];
	private int digitCount = 0;
	private int gain;
	private int volume;
	private int state; // 0=inactive, 1=fade-in, 2=hold, 3=fade-out
	private int basePosition;
	private int sampleIndex;
	private int sustainTimer; // counts down during hold
	private static DigitVoice[] voices;

	/**
	 * Create 16 inactive digit voices.
	 */
	public static void initVoices() {
		voices = new DigitVoice[16];
		for (int i = 0; i < 16; i++)
			voices[i] = new DigitVoice();
	}

	/**
	 * The dt argument is not used, so timing is measured in update calls. Fade-in takes 33 updates
	 * (65536 / 2000), hold takes 125 (500 / 4), and fade-out takes 110 (65536 / 600).
	 */
	public static void updateVoices(int dt) {
		for (int i = 0; i < 16; i++) {
			if (voices[i].state == 0) continue;
			DigitVoice s = voices[i];
			// The gain grows by 200 in every state. After the roughly 268 updates of a full cycle
			// it has gone from 32768 to about 86000, which is around 1.3x.
			s.gain += 200;
			switch (s.state) {
				case 1: // Fade-in
					s.volume += 2000;
					if (s.volume >= 65536) {
						s.volume = 65536;
						s.state = 2;
						s.sustainTimer = 500;
					}
					break;
				case 3: // Fade-out
					s.volume -= 600;
					if (s.volume <= 0) {
						s.volume = 0;
						s.state = 0;
					}
					break;
				case 2: // Hold
					s.sustainTimer -= 4;
					if (s.sustainTimer <= 0) {
						s.sustainTimer = 0;
						s.state = 3;
					}
					break;
			}
		}
	}

	/**
	 * Start a digit voice at a world position displaying a numeric value.
	 *
	 * @param px    world X
	 * @param py    world Y
	 * @param value the number to display (up to five digits)
	 */
	public static void startVoice(int px, int py, int value) {
		for (int i = 0; i < 16; i++) {
			if (voices[i].state == 0) {
				DigitVoice s = voices[i];
				s.volume = 0;
				s.state = 1;
				s.basePosition = px;
				s.sampleIndex = py;

				// Decompose number into individual digit bytes
				s.digitCount = 0;

				s.gain = 32768;

				for (int j = 0; j < 5; j++) {
					s.digitCount++;
					s.digits[j] = (byte) (value % 10);
					value /= 10;
					// Stopping at the first zero quotient means 0 shows as one digit, and 105
					// shows as three digits with its middle zero.
					if (value == 0) return;
				}
				return;
			}
		}
		// No free slot — the value is not shown.
	}

	/**
	 * Render all active digit voices at their position.
	 * Each digit rendered from sprite frame [346+digitValue].
	 * Numbers center-aligned on the position, spaced by frameWidth * gain / 65536.
	 */
	public static void renderVoices(Camera cam) {
		for (int i = 0; i < 16; i++) {
			if (voices[i].state == 0) continue;
			DigitVoice s = voices[i];
			if (s.state == 0 || s.digitCount <= 0) continue;
			// Spacing scales with gain
			int spacing = TextureCache.getFrameWidth(346) * s.gain >> 16;
			// Start half the run's width right of the anchor so the digits are centred on it;
			// the lowest digit is drawn first, moving left.
			int frameWidthRight = (((s.digitCount - 1) * spacing) >> 1) + cam.toScreenX(s.basePosition);
			int baseScreenY = cam.toScreenY(s.sampleIndex);
			// This maps a volume of 0..65536 to an opacity of 0..255. For example, 65536 gives
			// 255.
			int opacity = s.volume * 255 >> 16;
			for (int d = 0; d < s.digitCount; d++) {
				TextureCache.draw(346 + s.digits[d], frameWidthRight, baseScreenY, 0, opacity, s.gain);
				frameWidthRight -= spacing;
			}
		}
	}

	/**
	 * Release all 16 voices.
	 */
	public static void releaseVoices() {
		for (int i = 0; i < 16; i++)
			voices[i] = null;
		// After this, every method except initVoices would dereference null until initVoices runs
		// again.
		voices = null;
	}

	/**
	 * Stop all active digit voices (deactivate them).
	 */
	public static void stopAll() {
		for (int i = 0; i < 16; i++) {
			// Voices are reset immediately, with no fade-out. startVoice re-initialises all of
			// their fields.
			voices[i].state = 0;
		}
	}
}
