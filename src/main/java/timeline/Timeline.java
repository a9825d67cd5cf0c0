package timeline;

import app.audio.AudioManager;
import app.bundle.BfcReader;
import app.graphics.SpriteManager;
import app.math.TrigTable;

public final class Timeline {
    private short[] activeSlots;
    private int cursor;
    private int elapsed;
    private int frame;
    private int frameCount;
    private boolean looping;
    private int loopStart;
    private short[] script;
    private Sprite[] sprites;
    private short[] spriteOrder;
    private int[] spriteIndex;
    private int timeScale;

    public static Timeline load(short tlFileId) {
        BfcReader.openFile(tlFileId);
        Timeline script = new Timeline();
        // The first short is the frame count; timeScale holds the same length in ticks, since one
        // frame is 10 ticks.
        script.frameCount = BfcReader.readShort();
        script.timeScale = script.frameCount * 10;
        script.looping = (BfcReader.readUnsignedByte() & 1) > 0;
        int spriteCount = BfcReader.readUnsignedByte();
        script.spriteOrder = new short[spriteCount];
        script.spriteIndex = new int[spriteCount];
        script.sprites = new Sprite[spriteCount];
        for (int i = 0; i < spriteCount; i++) {
            script.sprites[i] = new Sprite();
            script.spriteOrder[i] = (short)i;
        }

        if (script.looping)
            script.loopStart = (short)BfcReader.readUnsignedShort2() * 10;

        // Sizes the table of timed ops that can run at once; a new timed op finds no slot and is
        // never updated after its first frame once all slots are taken.
        script.activeSlots = new short[BfcReader.readShort()];
        script.script = new short[BfcReader.readShort()];
        for (int i = 0; i < script.script.length; i++)
            script.script[i] = BfcReader.readShort();

        script.elapsed = 0;
        script.frame = 0;
        script.cursor = 0;
        for (int i = 0; i < script.activeSlots.length; i++)
            script.activeSlots[i] = -1;

        int i = 0;
        // Ops are 3 words when instant (op, time, value) and 5 when timed (op, start, from, end,
        // to); the stride must match this or every later op is misread.
        while (i < script.script.length) {
            // op word: bits 8..15 select the target (0xFF: global), bits 4..7 the easing (0xF: instant set),
            // bits 0..3 the property; the sample of every instant global op with property 0 is loaded here
            if (((script.script[i + 0] & 0xF0) >> 4) == 0xF) {
                if (((script.script[i + 0] & 0xFF00) >> 8) == 0xFF && (((script.script[i + 0] & 0xF) >> 0) == 0))
                    AudioManager.loadSample(script.script[i + 2]);
                i += 3;
            }
            else
                i += 5;
        }

        // Rewinding to 0 runs every op scheduled at frame 0, so the sprites hold their first state
        // before the first advance call.
        script.rewind(0);

        return script;
    }

    // applies an op on the global (0xFF) target to the audio manager
    private static void applyCameraOp(int opCode, int param) {
        switch (opCode) {
            case 0: // play sample
                AudioManager.playFullVolume(param);
                break;
            case 1: // stop sample
                AudioManager.stopAllOf(param);
                break;
            default:
                break;
        }
    }

    // walks the op script once and either unloads or preloads the sprite
    // of every instant property-0 op on a sprite target (`unload` selects which).
    private void runCameraOps(boolean unload) {
        // Uses the same 3/5-word stride as load; targets 255 (global) and 254 (no-op) carry no
        // sprite.
        int i = 0;
        while (i < script.length) {
            if (((script[i + 0] & 0xF0) >> 4) == 0xF) {
                if (((script[i + 0] & 0xF) >> 0) == 0) {
                    int target = (script[i + 0] & 0xFF00) >> 8;
                    if (target != 255 && target != 254) {
                        if (unload)
                            SpriteManager.unloadSprite(script[i + 2]);
                        else
                            SpriteManager.preloadSprite(script[i + 2]);
                    }
                }
                i += 3;
            }
            else
                i += 5;
        }
    }

    // resets all sprites and ops, then advances to a given time
    private void rewind(int time) {
        elapsed = 0;
        frame = 0;
        cursor = 0;

        for (int i = 0; i < sprites.length; i++) {
            sprites[i].reset();
            spriteOrder[i] = (short)i;
        }
        for (int i = 0; i < activeSlots.length; i++)
            activeSlots[i] = -1;

        // The modulo keeps a start time beyond the length inside one cycle, so a looping resume
        // lands inside the timeline; timeScale is zero when frameCount is zero, and then this
        // divides by zero.
        advance(time % timeScale);
    }

    // executes the script op at the given offset.
    // Returns true for a timed op (5 words), false for an instant op (3 words).
    private boolean executeEvent(int changeOffset) {
        // parse a single command line
        int target = (script[changeOffset + 0] & 0xFF00) >> 8; // 0xFF == global target
        int ease = (script[changeOffset + 0] & 0xF0) >> 4;
        int property = (script[changeOffset + 0] & 0xF) >> 0;
        boolean moveFive;
        if (ease == 0xF) { // instant property set
            if (target == 255) // global command
                applyCameraOp(property, script[changeOffset + 2]);
            else if (target != 254) { // 0xfe = nop
                if (property == 7) { // "depth" property
                    short i = script[changeOffset + 2];
                    // find the current position of the target sprite in spriteOrder (0 if absent)
                    int j = 0;
                    for (; j < spriteOrder.length; j++) {
                        if (spriteOrder[j] == target)
                            break;
                    }
                    // A target missing from spriteOrder is treated as sitting at position 0.
                    if (j >= spriteOrder.length)
                        j = 0;
                    // The value is a relative move in the draw order; for example a sprite at
                    // position 2 with value -2 ends at 0 and the two sprites before it shift up
                    // one place. k is not clamped, so a move past either end goes out of bounds.
                    int k = j + i; // target depth
                    // shift the sprites in between, then place the target
                    if (i < 0) {
                        for (int i1 = j; i1 > k; i1--)
                            spriteOrder[i1] = spriteOrder[i1 - 1];
                    }
                    if (i > 0) {
                        for (int i1 = j; i1 < k; i1++)
                            spriteOrder[i1] = spriteOrder[i1 + 1];
                    }
                    spriteOrder[k] = (short)target;
                }
                else
                    sprites[target].setProperty(property, script[changeOffset + 2]);
            }

            moveFive = false;
        }
        else { // timed transition with easing
            // t and tn are in frames; tn must be positive, since the division below is reached
            // only when 0 < t < tn.
            int t = frame - script[changeOffset + 1];  // time elapsed from start of event
            int tn = script[changeOffset + 3]-script[changeOffset + 1]; // total duration
            int a = (int)script[changeOffset + 2];
            int b = (int)script[changeOffset + 4];
            // Scale values above 0x7FFF would read as negative shorts, so they are widened as
            // unsigned before interpolating.
            if (property == 3 || property == 9 || property == 10) {
                // unsigned scale properties
                a &= 0xFFFF;
                b &= 0xFFFF;
            }
            int val;
            if (t >= tn)
                val = b;
            else if (t <= 0)
                val = a;
            else { // apply easing
                switch (ease) {
                    default:
                        val = -1;
                        break;
                    case 1:
                        // The trig table returns values scaled by 65536; with t halfway the angle
                        // is 45 degrees, so the result goes from a at t=0 to b at t=tn along a
                        // sine curve.
                        val = ((65536-TrigTable.getSin(90*t/tn))*(b-a)>>16) + a;
                        break;
                    case 2:
                        val = ((TrigTable.getCos(90*t/tn))*(b-a)>>16) + a;
                        break;
                    case 3:
                        // The eased curve is split at 90 degrees so each half stays in the
                        // 0..65536 range of the table.
                        if ((180*t/tn) < 90)
                            val = ((TrigTable.getCos(180*t/tn)/2)*(b-a)>>16) + a;
                        else
                            val = ((65536-TrigTable.getCos(180*t/tn)/2)*(b-a)>>16) + a;
                        break;
                    case 4:
                        val = ((32768-TrigTable.getCos(90+180*t/tn)/2)*(b-a)>>16) + a;
                        break;
                    case 0: // linear
                        val = ((b-a)*t/tn) + a;
                        break;
                };
            }
            if (target == 255) {
                applyCameraOp(property, val);
            }
            else if (target != 254) {
                sprites[target].setProperty(property, (short)val);
            }

            moveFive = true;
        }

        return moveFive;
    }

    public final void centerSprites() {
        for (int i = 0; i < spriteIndex.length; i++)
            sprites[spriteIndex[i]].draw(400, 240);
    }

    // advance the animation by a specified number of ticks.
    // return true if animation finished
    public final boolean advance(int ticks) {
        boolean finished;
        if (frame >= frameCount)
            finished = true;
        else {
            // advance time by the provided amount
            elapsed += ticks;
            frame = elapsed / 10;
            if (looping && (frame >= frameCount)) { // at the end of a looping animation, restart from the loop point
                // Carries the ticks past the end into the restart; for example with a 100-frame
                // length, loop point 20 frames and elapsed 1005, play resumes at tick
                // 200+1005-1000 = 205.
                rewind(loopStart+elapsed-this.timeScale);
                finished = false;
            }
            else {
                // sync `spriteIndex` with updated `spriteOrder` array
                for (int i = 0; i < spriteIndex.length; i++)
                    spriteIndex[i] = spriteOrder[i];

                // update all active timed ops
                for (int i = 0; i < activeSlots.length; i++) {
                    if (activeSlots[i] >= 0) {
                        executeEvent(activeSlots[i]);

                        // An op is dropped from its slot once its end frame is reached, after it
                        // has written its final value.
                        if (frame >= script[activeSlots[i] + 3])
                            activeSlots[i] = -1;
                    }
                }

                // process new ops under the keyframe marker
                while (cursor < script.length && frame >= script[cursor + 1]) {
                    if (executeEvent(cursor)) {
                        // if op last several frames, activate it
                        if (frame < script[cursor + 3]) {
                            // push into first available activeSlots slot (marks as active)
                            for (int i = 0; i < activeSlots.length; i++) {
                                if (activeSlots[i] == -1) {
                                    activeSlots[i] = (short)cursor;
                                    break;
                                }
                            }
                        }

                        cursor += 5;
                    }
                    else
                        cursor += 3;
                }

                finished = frame >= frameCount;
            }
        }

        return finished;
    }

    // returns true once the timeline has reached its end
    public final boolean isFinished() {
        return frame >= frameCount;
    }

    // Unloads the sprites used by the script.
    public final void applyCameraPixels() {
        runCameraOps(true);
    }

    // Preloads the sprites used by the script.
    public final void applyCameraFixed() {
        runCameraOps(false);
    }
}
