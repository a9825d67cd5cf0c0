/*
 * Plays a keyframed animation read from an asset file as a stream of shorts holding instant
 * commands (3 shorts) and tweens (5 shorts). Each command's first short packs a target in the high
 * byte, an easing variant in bits 4-7 (15 means instant) and an attribute in the low nibble.
 * Target 255 drives sound, 254 has no effect, and any other value indexes a SpriteState. advance
 * turns elapsed ticks into frames at 10 ticks per frame, replays running tweens from activeSlots
 * and consumes new commands with a cursor. reset rewinds all of this for seeking and looping.
 */
package app.anim2;

import audio.SoundManager;
import app.storage3.AssetFileCache;
import app.util.tables.AngleTable;
import gl.texture.TextureCache;

public final class Timeline {
    private int duration;
    private int ticksPerFrame;
    private boolean looping;
    private int loopStart;
    private SpriteState[] sprites;
    private short[] order;
    private int[] zIndex;
    private short[] activeSlots;
    private short[] commands;
    private int elapsed;
    private int frame;
    private int cursor;

    public static Timeline load(short fileId) {
        AssetFileCache.openFile(fileId);
        Timeline timeline = new Timeline();
        timeline.duration = AssetFileCache.readShort();
        // Total length in ticks, since advance counts 10 ticks per frame; reset seeks modulo this
        // value.
        timeline.ticksPerFrame = timeline.duration * 10;
        timeline.looping = (AssetFileCache.readUnsignedByte() & 1) > 0;
        int spriteCount = AssetFileCache.readUnsignedByte();
        timeline.order = new short[spriteCount];
        timeline.zIndex = new int[spriteCount];
        timeline.sprites = new SpriteState[spriteCount];
        for (int i = 0; i < spriteCount; i++) {
            timeline.sprites[i] = new SpriteState();
            timeline.order[i] = (short) i;
        }
        if (timeline.looping) {
            // The loop start is stored in frames and scaled to ticks here.
            timeline.loopStart = (short) AssetFileCache.readUnsignedShort5() * 10;
        }
        timeline.activeSlots = new short[AssetFileCache.readShort()];
        timeline.commands = new short[AssetFileCache.readShort()];
        for (int i = 0; i < timeline.commands.length; i++) {
            timeline.commands[i] = AssetFileCache.readShort();
        }
        timeline.elapsed = 0;
        timeline.frame = 0;
        timeline.cursor = 0;
        for (int i = 0; i < timeline.activeSlots.length; i++) {
            timeline.activeSlots[i] = -1;
        }
        // Preload the sounds used by global commands; instant commands take 3 shorts, tweens take 5
        for (int i = 0; i < timeline.commands.length; ) {
            // Only global commands (target 255) with attribute 0 play a sound, so only those sound
            // ids are loaded ahead of time.
            if ((timeline.commands[i + 0] & 0xf0) >> 4 == 15) {
                if (((timeline.commands[i + 0] & 0xff00) >> 8) == 255 && ((timeline.commands[i + 0] & 0xf) >> 0) == 0) {
                    SoundManager.loadSound(timeline.commands[i + 2]);
                }
                i += 3;
            } else {
                i += 5;
            }
        }
        // reset(0) runs advance(0), so every command with start frame 0 is applied before load
        // returns.
        timeline.reset(0);
        return timeline;
    }

    private static void applyGlobal(int type, int value) {
        if(type == 0) { // SOUND_DEFAULT
            SoundManager.playSoundDefault(value);
        } else if(type == 1) { // SOUND_STOP
            SoundManager.stopAllOf(value);
        }
    }

    private void applyCamera(boolean unload) {
        for (int i = 0; i < commands.length; ) {
            if ((commands[i + 0] & 0xf0) >> 4 == 15) {
                // Instant attribute-0 commands aimed at a sprite carry a texture frame id in their
                // third short, and that id is loaded or unloaded here.
                if ((commands[i + 0] & 0xf) >> 0 == 0) {
                    int target = (commands[i + 0] & 0xff00) >> 8;
                    if (target != 255 && target != 254) {
                        if (unload) TextureCache.unloadFrame(commands[i + 2]);
                        else TextureCache.loadFrame(commands[i + 2]);
                    }
                }
                i += 3;
            } else {
                i += 5;
            }
        }
    }

    private void reset(int seekTime) {
        elapsed = 0;
        frame = 0;
        cursor = 0;
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].reset();
            order[i] = (short) i;
        }
        for (int target = 0; target < activeSlots.length; target++) {
            activeSlots[target] = -1;
        }
        // elapsed starts at zero, so advance replays every command up to the seek point, reduced
        // modulo the total length.
        advance(seekTime % ticksPerFrame);
    }

    private boolean runCommand(int slot) {
        // Tween layout: slot+1 start frame, slot+2 start value, slot+3 end frame, slot+4 end
        // value. Instant commands keep their value in slot+2.
        int target = (commands[slot + 0] & 0xff00) >> 8;
        int variant = (commands[slot + 0] & 0xf0) >> 4;
        int attr = (commands[slot + 0] & 0xf) >> 0;
        boolean animate;
        if (variant == 15) {
            animate = false;
            if (target == 255) {
                applyGlobal(attr, commands[slot + 2]);
            } else if (target != 254) {
                if (attr == 7) {
                    short delta = commands[slot + 2];
                    int pos = 0;
                    for (int i = 0; i < order.length; i++) {
                        if (order[i] == target) {
                            pos = i;
                            break;
                        }
                    }
                    // Attribute 7 moves the target within the draw order by delta places, shifting
                    // the entries in between. E.g. order [0,1,2,3], target 3, delta -2 gives pos
                    // 3, newPos 1 and [0,3,1,2]. A target absent from order is treated as position
                    // 0.
                    int newPos = pos + delta;
                    if (delta < 0) {
                        for (int i = pos; i > newPos; i--) {
                            order[i] = order[i - 1];
                        }
                    }
                    if (delta > 0) {
                        for (int i = pos; i < newPos; i++) {
                            order[i] = order[i + 1];
                        }
                    }
                    order[newPos] = (short) target;
                } else {
                    sprites[target].setAttribute(attr, commands[slot + 2]);
                }
            }
        } else {
            animate = true;
            // Progress is counted in frames since the tween's start. Once ticks reaches duration
            // the end value is used unchanged, and ticks of zero or less yield the start value.
            int ticks = frame - commands[slot + 1];
            int duration = commands[slot + 3] - commands[slot + 1];
            int start = commands[slot + 2];
            int end = commands[slot + 4];
            if (attr == 3 || attr == 9 || attr == 10) {
                // Scale attributes are unsigned 16-bit, so both ends are masked before
                // interpolating to keep values above 32767 from turning negative.
                start = start & 0xffff;
                end = end & 0xffff;
            }
            if (ticks < duration) {
                if (ticks > 0) {
                    if (variant == 0) {
                        // Linear: start 0, end 100, duration 10, ticks 3 gives 100 * 3 / 10 + 0 =
                        // 30.
                        end = (end - start) * ticks / duration + start;
                    } else if (variant == 1) {
                        // Variants 1 to 4 map progress onto an AngleTable index range (0..90, or
                        // 0..180 for variants 3 and 4) and treat the result as a fraction, with 16
                        // fractional bits, of end - start.
                        end = ((65536 - AngleTable.getSine(ticks * 90 / duration)) * (end - start) >> 16) + start;
                    } else if (variant == 2) {
                        end = (AngleTable.getCosine(ticks * 90 / duration) * (end - start) >> 16) + start;
                    } else if (variant == 3) {
                        int cos = ticks * 180 / duration;
                        if (cos < 90) {
                            end = (AngleTable.getCosine(cos) / 2 * (end - start) >> 16) + start;
                        } else {
                            end = ((65536 - (AngleTable.getCosine(cos) / 2)) * (end - start) >> 16) + start;
                        }
                    } else if (variant == 4) {
                        end = ((32768 - (AngleTable.getCosine(ticks * 180 / duration + 90) / 2)) * (end - start) >> 16) + start;
                    } else {
                        end = -1;
                    }
                } else {
                    end = start;
                }
            }
            if (target == 255) {
                applyGlobal(attr, end);
            } else if (target != 254) {
                sprites[target].setAttribute(attr, (short) end);
            }
        }
        // Tells advance whether this was a 5-short tween, which decides both the cursor step and
        // whether an active slot is taken.
        return animate;
    }

    public void centerSprites() {
        for (int i = 0; i < zIndex.length; i++) {
            sprites[zIndex[i]].draw(640, 376);
        }
    }

    public boolean advance(int deltaTicks) {
        boolean done = false;
        // Once the last frame is reached, a non-looping timeline ignores further ticks and keeps
        // reporting done.
        if (frame >= duration) done = true;
        else {
            elapsed += deltaTicks;
            frame = elapsed / 10;
            if (looping && frame >= duration) {
                // Overshoot carries into the next loop. Duration 50 gives 500 total ticks, so
                // elapsed 505 with loopStart 100 seeks to 100 + 505 - 500 = 105, which is frame
                // 10. This call then returns false.
                reset(loopStart + elapsed - ticksPerFrame);
            } else {
                for (int i = 0; i < zIndex.length; i++) {
                    // Copies order each step, so reordering from earlier frames is reflected in
                    // the draw order.
                    zIndex[i] = order[i];
                }
                // Running tweens are re-evaluated before new commands so that a tween started in
                // this step is not applied twice. Each slot is freed once frame passes the tween's
                // end frame, after its final value has been set.
                for (int i = 0; i < activeSlots.length; i++) {
                    if (activeSlots[i] >= 0) {
                        runCommand(activeSlots[i]);
                        if (frame >= commands[activeSlots[i] + 3]) {
                            activeSlots[i] = -1;
                        }
                    }
                }
                while (cursor < commands.length) {
                    // The cursor stops at the first command whose start frame is still ahead, so
                    // the stream must be sorted by start frame.
                    if (frame >= commands[cursor + 1]) {
                        if (runCommand(cursor)) {
                            if (frame < commands[cursor + 3]) { // curFrame < endFrame
                                // If every slot is taken, the tween is applied once at its current
                                // value and then dropped.
                                for (int i = 0; i < activeSlots.length; i++) {
                                    if (activeSlots[i] == -1) {
                                        activeSlots[i] = (short) cursor;
                                        break;
                                    }
                                }
                            }
                            cursor += 5;
                        } else {
                            cursor += 3;
                        }
                    } else {
                        break;
                    }
                }
                if (frame >= duration) {
                    done = true;
                }
            }
        }
        return done;
    }

    public boolean isFinished() {
        return frame >= duration;
    }

    public void activateCamera() {
        // Unloads the texture frames named by sprite attribute-0 commands.
        applyCamera(true);
    }

    public void deactivateCamera() {
        // Loads those same frames.
        applyCamera(false);
    }
}
