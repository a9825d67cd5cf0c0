/*
 * Shows short on-screen notices from a fixed ring of ten reusable objects. add claims the slot at
 * tail and queues it, update animates only the notice at head through slide-in, hold and
 * slide-out, and draw paints every active slot. head and tail are shared static indices that wrap
 * at poolSize. initPool must run before update, draw or add, since each of them indexes the pool.
 */
package app.game.effects;

import a.a.a.b.flags.Unlocks;
import app.graphics.BitmapFont;
import app.graphics.GlGraphics;
import app.math.TrigTable;
import app.render.Painter;
import app.render.SoundGroups;

public final class Notice {

	/**
	 * Animation phase: 0 idle, 1 sliding in, 2 holding, 3 sliding out; any non-zero value counts
	 * as active.
	 */
	private int state = 0;
	/**
	 * Slide amount in 16.16 fixed point, kept between 0 and 65536.
	 */
	private int progress;
	private int timer = 0;
	private int x;
	private int y;
	private String text = null;
	/**
	 * Set by add so the sound plays once, on the first update after this notice reaches head.
	 */
	private boolean pending;
	private int icon;
	private int align;
	private int soundId;
	
	private static int poolSize;
	private static Notice[] pool;
	private static int head;
	private static int tail;
	
	private Notice() {}
	
	private boolean isActive() {
		return this.state != 0;
	}
	
	public static void initPool() {
		Notice.poolSize = 10;
		Notice.pool = new Notice[Notice.poolSize];
		Notice.tail = 0;
		Notice.head = 0;
		
		for (int i = 0; i < Notice.poolSize; ++i) {
			Notice.pool[i] = new Notice();
		}
	}
	
	public static void clearPool() {
		Notice.pool = null;
	}
	
	public static void update(int delta) {
		// Runs only when something is queued; head equal to tail with that slot idle means the
		// queue is empty.
		if (Notice.head != Notice.tail || Notice.pool[Notice.head].isActive()) {
			Notice notice = Notice.pool[Notice.head];
			
			if(notice.pending) {
				notice.pending = false;
				if (notice.soundId >= 0) {
					SoundGroups.play(notice.soundId);
				}
			}
			
			switch (notice.state) {
			case 1:
				// With delta 16 this adds 2080 per call, so a full slide of 65536 takes about 32
				// calls.
				notice.progress += delta * 130;
				if (notice.progress >= 65536) {
					notice.progress = 65536;
					notice.state = 2;
				}
				break;
			
			case 2:
				// The hold lasts until the 2000 delta units set in add have passed.
				notice.timer -= delta;
				if (notice.timer < 0) {
					notice.timer = 0;
					notice.state = 3;
				}
				break;
			
			case 3:
				notice.progress -= delta * 130;
				if (notice.progress <= 0) {
					notice.progress = 0;
					notice.state = 0;
				}
				break;
			}
			
			// Moves on to the next queued notice only after this one has returned to idle,
			// wrapping at poolSize.
			if (!Notice.pool[Notice.head].isActive() && ++Notice.head >= Notice.poolSize) {
				Notice.head = 0;
			}
		}
	}
	
	public static void draw() {
		for (int i = 0; i < Notice.poolSize; ++i) {
			Notice notice = Notice.pool[i];
			// Idle slots and slots without text are skipped. The slide angle is 90 - ((progress *
			// 90) >> 16), so progress 0 gives 90, 32768 gives 45 and 65536 gives 0.
			if (notice.isActive() && notice.text != null) {
				// slide in from below or above, depending on the target position
				int y = 
					(notice.y > 240) ?
						(720 + (TrigTable.getSin(90 - ((notice.progress * 90) >> 16)) * (notice.y - 720) >> 16) - BitmapFont.lineHeight[1]) :
						-240 + (TrigTable.getSin(90 - ((notice.progress * 90) >> 16)) * (notice.y - -240) >> 16); 
				// Font 1 is used both to measure and to draw, so the panel width matches the text.
				int textWidth = BitmapFont.textWidth(notice.text, 1);
				int h = BitmapFont.lineHeight[1];
				int w = 0;
				
				// align 0 sizes the panel to the text. 1 and 2 widen it to at least 496 and draw
				// an icon at its left edge, a fixed one for 1 and one taken from Unlocks for 2.
				// Any other value draws the text with no panel.
				switch(notice.align) {
				case 0:
					w = notice.x - (Painter.alignWidth(textWidth) >> 1);
					Painter.drawGrid(1, w, y + (h - Painter.alignWidthAlt(h) >> 1), Painter.alignWidth(textWidth), Painter.alignWidthAlt(h));					
					break;

				case 1:
					w = notice.x - (Painter.alignWidth(textWidth < 496 ? 496 : textWidth) >> 1);
					Painter.drawGrid(1, w, y + (h - Painter.alignWidthAlt(h) >> 1), Painter.alignWidth(textWidth < 496 ? 496 : textWidth), Painter.alignWidthAlt(h));
					Painter.drawCentered(w, y + (h >> 1), 4, 0);
					break;

				case 2:
					w = notice.x - (Painter.alignWidth(textWidth < 496 ? 496 : textWidth) >> 1);
					Painter.drawGrid(1, w, y + (h - Painter.alignWidthAlt(h) >> 1), Painter.alignWidth(textWidth < 496 ? 496 : textWidth), Painter.alignWidthAlt(h));
					Painter.drawCentered(w, y + (h >> 1), Unlocks.getGroup(notice.icon), Unlocks.getSlot(notice.icon));
					break;
				}
				
				// Text stays centred on x whatever the panel width.
				GlGraphics.drawText(notice.x - (textWidth >> 1), y, notice.text, 1);
			}
		}
	}
	
	public static boolean add(String text, int align, int icon, int soundId) {
		// Fails when the tail slot is still active, meaning all ten slots are queued or showing;
		// the caller gets false and the notice is not shown.
		if (!Notice.pool[Notice.tail].isActive()) {
			Notice notice = Notice.pool[Notice.tail++];
			notice.text = text;
			notice.pending = true;
			notice.align = align;
			notice.state = 1;
			notice.timer = 2000;
			notice.icon = icon;
			notice.soundId = soundId;
			notice.x = 400;
			// 448 is above 240, so draw always takes its first branch, the one based on 720, for
			// notices added here.
			notice.y = 240 + 208;
			if (Notice.tail >= Notice.poolSize) {
				Notice.tail = 0;
			}
			
			return true;
		}
		
		return false;
	}

}
