/*
 * Plays a keyframed animation read from an archive file, where instant commands and interpolated
 * property changes drive a set of Sprite objects, sounds and a draw order. load builds the
 * sprites, preloads sounds and replays time 0; loadTextures must run before draw so the texture
 * ids named by events are present. Each update advances the clock, reapplies running
 * interpolations, consumes newly started events through a cursor, and restarts from the loop
 * offset when a looping timeline runs past its end. draw renders sprites in the order snapshotted
 * into slots.
 */
package app.timeline;

import d.a.a.a.audio.AudioPlayer;
import d.a.a.a.graphics.TextureManager;
import d.a.a.a.storage.AssetArchive;
import app.util2.SinTable;

public final class Timeline {

    // Each event starts with a header short: high byte is the target sprite
    // (255 = audio, 254 = none), bits 4-7 the curve (15 = instant command of
    // 3 shorts, otherwise an interpolation of 5 shorts), low 4 bits the property.

    private Sprite sprites[];
    private int slots[];
    private short order[];
    private int cursor;
    private int elapsed;
    private int time;
    private int duration;
    private int loopLength;
    private short events[];
    private short activeEvents[];
    private boolean looping;
    private int loopOffset;

    public static Timeline load(short id) {
        AssetArchive.openFile(id);
        Timeline tl = new Timeline();

        tl.duration = AssetArchive.readShort();
        // Event times and duration count units of 10 elapsed ticks, since update derives time as
        // elapsed/10; loopLength is the duration in elapsed ticks.
        tl.loopLength = tl.duration * 10;
        tl.looping = (AssetArchive.readByte() & 1) > 0;
        int count = AssetArchive.readByte();
        tl.order = new short[count];
        tl.slots = new int[count];
        tl.sprites = new Sprite[count];

        for (int i = 0; i < count; i++) {
            tl.sprites[i] = new Sprite();
            tl.order[i] = (short) i;
        }

        if (tl.looping) {
            // The int is narrowed to a signed short before being scaled by 10.
            tl.loopOffset = (short) AssetArchive.readInt() * 10;
        }

        tl.activeEvents = new short[AssetArchive.readShort()];
        tl.events = new short[AssetArchive.readShort()];

        for (int i = 0; i < tl.events.length; i++)
            tl.events[i] = AssetArchive.readShort();

        tl.elapsed = 0;
        tl.time = 0;
        tl.cursor = 0;
        for (int i = 0; i < tl.activeEvents.length; i++)
            tl.activeEvents[i] = -1;
        // Instant events take 3 shorts (header, time, value) and interpolations take 5 (header,
        // start time, start value, end time, end value); only play commands on the audio target
        // have their sound preloaded.
        int pos = 0;
        while (pos < tl.events.length) {
            if ((tl.events[pos + 0] & 0x00F0) >> 4 == 0x000F) {
                if (((tl.events[pos + 0] & 0xFF00) >> 8) == 0x00FF &&
                    ((tl.events[pos + 0] & 0x000F) >> 0) == 0x0000) {
                    AudioPlayer.loadSound(tl.events[pos + 2]);
                }
                pos += 3;
            } else {
                pos += 5;
            }
        }
        tl.reset(0);

        return tl;
    }

    private static void audioEvent(int action, int sound) {
        if (action == 0) {
            AudioPlayer.playSound(sound);
        } else if (action == 1) {
            AudioPlayer.stopSound(sound);
        }
    }

    private void updateTextures(boolean load) {
        int pos = 0;
        while (pos < events.length) {
            // This walk uses the same 3/5 stride as load and touches only texture commands
            // (property 0) on sprite targets, so interpolations and audio events load nothing.
            if ((events[pos + 0] & 0x00F0) >> 4 == 0x000F) {
                if ((events[pos + 0] & 0x000F) >> 0 == 0x0000) {
                    int target = (events[pos + 0] & 0xFF00) >> 8;
                    if (target != 0x00FF && target != 0x00FE) {
                        if (load) {
                            TextureManager.loadTexture(events[pos + 2]);
                        } else {
                            TextureManager.unloadTexture(events[pos + 2]);
                        }
                    }
                }
                pos += 3;
            } else {
                pos += 5;
            }
        }
    }

    private void reset(int offset) {
        elapsed = 0;
        time = 0;
        cursor = 0;
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].reset();
            order[i] = (short) i;
        }
        for (int i = 0; i < activeEvents.length; i++)
            activeEvents[i] = -1;
        // Replays the timeline from its start up to offset, so restarting a loop reapplies every
        // earlier event and leaves the sprites as they would be at that point.
        update(offset % loopLength);
    }

    private boolean applyEvent(int index) {
        boolean interpolated;
        int target = (events[index + 0] & 0xFF00) >> 8;
        int curve = (events[index + 0] & 0x00F0) >> 4;
        int property = (events[index + 0] & 0x000F) >> 0;

        if (curve == 0x000F) {
            if (target == 0x00FF) {
                audioEvent(property, events[index + 2]);
            } else if (target != 0x00FE) {
                if (property == 0x0007) {
                    // move the sprite within the draw order
                    int shift = events[index + 2];
                    // from stays 0 if the sprite is not found. Entries between from and to slide
                    // one place toward from, and the target lands at to: order [0,1,2,3] with
                    // target 2 and shift -2 becomes [2,0,1,3].
                    int from = 0;
                    for (int i = 0; i < order.length; i++) {
                        if (order[i] == target) {
                            from = i;
                            break;
                        }
                    }
                    int to = from + shift;
                    if (shift < 0) {
                        for (int i = from; i > to; i--) {
                            order[i] = order[i - 1];
                        }
                    }
                    if (shift > 0) {
                        for (int i = from; i < to; i++) {
                            order[i] = order[i + 1];
                        }
                    }
                    order[to] = (short) target;
                } else {
                    sprites[target].setProperty(property, events[index + 2]);
                }
            }
            interpolated = false;
        } else {
            int progress = time - events[index + 1];
            int length = events[index + 3] - events[index + 1];
            int start = events[index + 2];
            int value = events[index + 4];
            // Scale properties are unsigned, matching the masking in Sprite, so values above 32767
            // interpolate without a sign flip.
            if (property == 0x0003 || property == 0x0009 || property == 0x000A) {
                start &= 0xFFFF;
                value &= 0xFFFF;
            }
            // At or past the end time, value keeps the end value, and before the start it takes
            // the start value. Linear example: start 0, end 100, progress 25 of length 100 gives
            // 25.
            if (progress < length) {
                if (progress <= 0) {
                    value = start;
                } else {
                    switch (curve) {
                        case 0:
                            value = start + (value - start) * progress / length;
                            break;
                        case 1:
                            // Ease-in over a quarter turn, with sin/cos scaled by 65536. Halfway gives
                            // an angle of 45.
                            value = start + ((65536 - SinTable.sin(90 * progress / length)) * (value - start) >> 16);
                            break;
                        case 2:
                            value = start + (SinTable.cos(90 * progress / length) * (value - start) >> 16);
                            break;
                        case 3:
                            // The first half climbs with sin/2 to half the change at 90 degrees,
                            // and the second continues from half to the whole change, giving a
                            // smooth start and finish.
                            int angle = 180 * progress / length;
                            if (angle < 90) {
                                value = start + (SinTable.sin(angle) / 2 * (value - start) >> 16);
                            } else {
                                value = start + ((65536 - SinTable.sin(angle) / 2) * (value - start) >> 16);
                            }
                            break;
                        case 4:
                            // This equals 32768 minus half the cosine of the angle, so progress 0
                            // gives 0, half gives 32768 and the end gives 65536 of the change.
                            value = start + ((32768 - SinTable.sin(180 * progress / length + 90) / 2) * (value - start) >> 16);
                            break;
                        default: value = -1; break;
                    }
                }
            }
            if (target == 0x00FF) {
                audioEvent(property, value);
            } else if (target != 0x00FE) {
                sprites[target].setProperty(property, (short) value);
            }
            interpolated = true;
        }

        return interpolated;
    }

    public final void draw() {
        // slots is used rather than order, so a draw-order change made during an update shows only
        // after the next update copies order.
        for (int i = 0; i < slots.length; i++) {
            sprites[slots[i]].draw(480, 270);
        }
    }

    public final boolean update(int delta) {
        boolean finished = false;

        // Once time reaches duration the clock stops, and update returns true without applying
        // anything.
        if (time >= duration) {
            finished = true;
        } else {
            elapsed += delta;
            time = elapsed / 10;

            // The overshoot past the end carries into the restart: duration 100 (loopLength 1000),
            // loopOffset 200 and elapsed 1005 call reset(205), which replays up to time 20. This
            // branch returns false.
            if (looping && time >= duration) {
                reset(loopOffset + elapsed - loopLength);
            } else {
                // Copies order into slots before applying events.
                for (int i = 0; i < slots.length; i++)
                    slots[i] = order[i];

                // Running interpolations are applied once more before being cleared, so they
                // finish exactly on their end value.
                for (int i = 0; i < activeEvents.length; i++) {
                    if (activeEvents[i] >= 0) {
                        applyEvent(activeEvents[i]);
                        if (time >= events[activeEvents[i] + 0x0003])
                            activeEvents[i] = -1;
                    }
                }

                // Events must be sorted by start time, because the loop stops at the first later
                // one; the cursor moves back only through reset.
                while (cursor < events.length && time >= events[cursor + 0x0001]) {
                    boolean interpolated = applyEvent(cursor);
                    if (!interpolated) {
                        cursor += 3;
                    } else {
                        if (time < events[cursor + 0x0003]) {
                            // An interpolation still running is parked in the first free slot; if
                            // no slot is free, it is applied only this once.
                            for (int j = 0; j < activeEvents.length; j++) {
                                if (activeEvents[j] == -1) {
                                    activeEvents[j] = (short) cursor;
                                    break;
                                }
                            }
                        }
                        cursor += 5;
                    }
                }

                finished = time >= duration;
            }
        }

        return finished;
    }

    public final boolean isFinished() {
        return time >= duration;
    }

    public final void loadTextures() {
        updateTextures(true);
    }

    public final void unloadTextures() {
        updateTextures(false);
    }
}
