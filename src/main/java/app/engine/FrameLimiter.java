package app.engine;

import android.os.SystemClock;
import app.audio.AudioManager;
import app.graphics.GlGraphics;
import app.input.KeyState;

/** Limits the frame rate to about 60 FPS and runs the per-frame audio, input, graphics and timer updates. */
public final class FrameLimiter  {
	private static long lastFrameTime;

	public static void limitFrameRate() {
		AudioManager.updateAudio();
		KeyState.endFrame();
		
		// Sleep in 1 ms steps until 16 ms have passed since the last frame.
		long now = GameTimer.now();
		// With 16 ms per frame the rate is about 62 FPS; frames that already took 16 ms or more
		// are not delayed.
		if (now - lastFrameTime < 16) {
			long wait = 16 - (now - lastFrameTime);
			long t = GameTimer.now();
			long target = wait + t;
			
			// Stops one millisecond early, so the sleep granularity never overshoots the target by
			// a full step.
			while (t + 1 < target) {
				SystemClock.sleep(1);
				t = GameTimer.now();
			}
		}
		
		// Measured before flush and tick, so their cost counts towards the next frame's budget.
		lastFrameTime = GameTimer.now();
	GlGraphics.flush();
	GameTimer.tick();
	
	}

	
}
