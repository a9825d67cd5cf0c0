/*
 * Builds a playable level from an archive entry by reading a stream of records, each opened by a
 * command int and a second int that is read and discarded. Command 1 creates the PhysicsWorld,
 * command 2 reads a list of actors, command 3 reads a list of event triggers that refer back to
 * those actors, and command 4 ends the read. Commands 2 and 3 use the world from command 1, and
 * triggers look up actors by id, so records must come in that order. The static tick counter sums
 * every actor delay and becomes the trigger capacity. The world stays enabled while loading and is
 * switched to running at the end.
 */
package app.actor;

import app.game.progress.TileMap;
import app.leaderboard.Emitter;
import app.leaderboard.ParticleEmitter;
import app.storage2.AssetArchive;

public final class SongLoader {
    /**
     * Sum of all actor delays read during the current load; reset at the start of each call and
     * passed to EventTrigger.setCapacity after an actor list ends.
     */
    private static int elapsedTicks;

    /**
     * Loads a level from the archive entry with the given id, creating its
     * actors and event triggers. Returns null if the entry can't be selected.
     */
    public static PhysicsWorld loadSong(short id) {
        // Cleared here so the capacity reflects only this load, because the counter is static and
        // would otherwise carry totals over from earlier levels.
        SongLoader.elapsedTicks = 0;
        // Nothing is created when selection fails, so callers must handle a null world.
        if (!AssetArchive.select(id)) {
            return null;
        }
        PhysicsWorld tileLayer = null;
        boolean loop = true;
        boolean finished = false;

        outer:
        while (loop && !finished) {
            int cmd = AssetArchive.readInt();
            // Read and discarded so that the next read starts on the record's payload; every
            // record, including ignored commands, consumes these two header ints.
            AssetArchive.readInt();
            switch (cmd) {
                case 0:
                     // Reading continues only when this value is exactly 65536; any other value
                     // clears loop and ends the read after this record.
                     loop = AssetArchive.readInt() == 65536;
                    break;
                case 1: {
                    int width = AssetArchive.readInt();
                    int height = AssetArchive.readInt();
                    AssetArchive.readInt();
                    int flags = AssetArchive.readInt();
                    // Width and height are whole units shifted into 16.16 fixed point, for example
                    // 20 becomes 1310720.
                    tileLayer = new PhysicsWorld(width << 16, height << 16, TileMap.getCurrentIndex(), flags);
                    // The world is kept enabled for the whole load; SoundManager's handlers return
                    // early while their world reports isEnabled, so no sound effects fire during
                    // loading.
                    tileLayer.setEnabled(true);
                }
                break;
                case 2:
                    while (true) {
                        // An id of -1 ends the actor list; any other value is the actor type and
                        // is followed by a fixed block of common fields.
                        int id2 = AssetArchive.readInt();
                        if (id2 == -1) {
                            break;
                        }
                        int delay = AssetArchive.readInt();
                        // Flags are stored as single bytes, and any nonzero byte counts as true.
                        boolean isEventObject = AssetArchive.readByte() != 0;
                        int spriteId = AssetArchive.readInt();
                        int state = AssetArchive.readInt();
                        boolean enabled = AssetArchive.readByte() != 0;
                        int x = AssetArchive.readInt();
                        int y = AssetArchive.readInt();
                        int width = AssetArchive.readInt();
                        int height = AssetArchive.readInt();
                        // Accumulates across every actor in every actor list of this load; for
                        // example, delays of 10, 0 and 25 leave the counter at 35.
                        elapsedTicks += delay;
                        Actor actor = new Actor(id2);
                        actor.setDelay(delay);
                        actor.setSprite(spriteId);
                        actor.setFrame(state);
                        actor.setFlipped(enabled);
                        actor.setPosition(x << 16, y << 16);
                        // The stored width and height are handed to setVelocity in 16.16 form, the
                        // same shift used for the position above.
                        actor.setVelocity(width << 16, height << 16);
                        // init runs after the common fields are set and before the type-specific
                        // fields are read and applied.
                        actor.init();
                        // Each type reads its own extra fields from the stream; the number and
                        // order of reads here must match the archive exactly, or every later
                        // record is read from the wrong offset.
                        switch (id2) {
                            case 0: {
                                boolean collidable = AssetArchive.readByte() != 0;
                                int depth = AssetArchive.readInt();
                                int slot = AssetArchive.readInt();
                                int collider = AssetArchive.readInt();
                                int colId = AssetArchive.readInt();
                                int layer = AssetArchive.readInt();
                                int mask = AssetArchive.readInt();
                                actor.setActive(collidable);
                                actor.setGroup(depth);
                                actor.setPriority(slot);
                                actor.setOffset(collider << 16);
                                // Degrees become a fraction of a full turn in 16.16, where 65536
                                // is one turn; 90 gives 5898240 / 360 = 16384, a quarter turn.
                                actor.setHeading((colId << 16) / 360);
                                actor.setX(layer);
                                actor.setY(mask);
                                // This depends on the world created by an earlier command-1
                                // record; the timer is reset only for group 0 when the world's
                                // initial limit is zero.
                                if (depth == 0 && tileLayer.getInitialLimit() == 0) {
                                    actor.resetTimer();
                                }
                                // Every recognised type ends by copying the event-object byte into
                                // the actor's flag.
                                actor.setFlag(isEventObject);
                            }
                            break;
                            case 1: {
                                int angle = AssetArchive.readInt();
                                actor.setHeading((angle << 16) / 360);
                                actor.setFlag(isEventObject);
                                break;
                            }
                            case 2: {
                                int priority = AssetArchive.readInt();
                                int angle = AssetArchive.readInt();
                                actor.setPriority(priority);
                                actor.setHeading((angle << 16) / 360);
                                actor.setFlag(isEventObject);
                                break;
                            }
                            case 3:
                                // Only actors whose state is 0 get this emitter; its settings are
                                // fixed rather than read from the stream.
                                if (actor.getState() == 0) {
                                    Emitter emitter = new Emitter(ParticleEmitter.getEmitter(4), 2, 200);
                                    // Spread is 3/8 of the actor width, since 192 / 512 = 0.375; a
                                    // width of 8 units gives a spread of 3 units.
                                    emitter.setSpread(actor.getWidth() * 192 >> 9);
                                    emitter.setVelocity(8192, 4096, 0);
                                    emitter.setScale(0, 65536, -32, 64);
                                    // The emitter is anchored at the actor's current position,
                                    // with -1 as the first bounds argument.
                                    emitter.setBounds(-1, actor.getX(), actor.getY(), 0, 0, 0);
                                    actor.setEmitter(emitter);
                                }
                                actor.setFlag(isEventObject);
                                break;
                            case 4:
                                actor.setOffset(AssetArchive.readInt() << 16);
                                actor.setFlag(isEventObject);
                                break;
                            case 5:
                            case 16: {
                                int cameraMode = AssetArchive.readInt();
                                int scaleX = AssetArchive.readInt();
                                int scaleY = AssetArchive.readInt();
                                actor.setFrameCount(cameraMode);
                                actor.setHeading((scaleX << 16) / 360);
                                actor.setLoopCount(scaleY);
                                actor.setFlag(isEventObject);
                                break;
                            }
                            case 6:
                            case 11:
                            case 12:
                                actor.setFlag(isEventObject);
                                break;
                            case 7: {
                                int mode = AssetArchive.readInt();
                                int emitterId = AssetArchive.readInt();
                                int frames = AssetArchive.readInt();
                                int count = AssetArchive.readInt();
                                int spinJitter = AssetArchive.readInt();
                                int spinJitterRange = AssetArchive.readInt();
                                // Both rotation limits use the same degrees-to-turn conversion as
                                // headings.
                                int rotationMin = (AssetArchive.readInt() << 16) / 360;
                                int rotationMax = (AssetArchive.readInt() << 16) / 360;
                                int alphaStart = AssetArchive.readInt();
                                int alphaEnd = AssetArchive.readInt();
                                int velocity0 = AssetArchive.readInt();
                                int velocity1 = AssetArchive.readInt();
                                int velocity2 = AssetArchive.readInt();
                                int velocity3 = AssetArchive.readInt();
                                // The four scale values are converted with the same formula: the
                                // raw value shifted into 16.16, then divided by 360.
                                int scale0 = (AssetArchive.readInt() << 16) / 360;
                                int scale1 = (AssetArchive.readInt() << 16) / 360;
                                int scale2 = (AssetArchive.readInt() << 16) / 360;
                                int scale3 = (AssetArchive.readInt() << 16) / 360;
                                int color0 = AssetArchive.readInt();
                                int color1 = AssetArchive.readInt();
                                int color2 = AssetArchive.readInt();
                                int color3 = AssetArchive.readInt();
                                int gravityX = AssetArchive.readInt();
                                int gravityY = AssetArchive.readInt();
                                int headingStep = AssetArchive.readInt();
                                // The emitter template is chosen by the stored id, and mode and
                                // count come from this record.
                                Emitter parent = new Emitter(ParticleEmitter.getEmitter(emitterId), mode, count);
                                parent.setSpin(actor.getWidth(), actor.getHeight());
                                parent.setSpinJitter(spinJitter << 16, spinJitterRange);
                                parent.setRotationJitter(rotationMin, rotationMax);
                                parent.setAlpha(alphaStart << 16, alphaEnd << 16);
                                // Velocity is applied only when at least one of the four values is
                                // nonzero; only the first three values are passed to setVelocity.
                                if (velocity0 != 0 || velocity1 != 0 || velocity2 != 0 || velocity3 != 0) {
                                    parent.setVelocity(velocity0, velocity1, velocity2);
                                }
                                // Scale and colour follow the same rule, so an all-zero group
                                // leaves the emitter's own settings unchanged.
                                if (scale0 != 0 || scale1 != 0 || scale2 != 0 || scale3 != 0) {
                                    parent.setScale(scale0, scale1, scale2, scale3);
                                }
                                if (color0 != 0 || color1 != 0 || color2 != 0 || color3 != 0) {
                                    parent.setColor(color0, color1, color2, color3);
                                }
                                parent.setGravity(gravityX, gravityY);
                                parent.setHeadingStep(headingStep);
                                actor.setEmitter(parent);
                                actor.setFrames(frames);
                                actor.setFlag(isEventObject);
                                break;
                            }
                            case 8: {
                                int angle = AssetArchive.readInt();
                                int heightOffset = AssetArchive.readInt();
                                int range = AssetArchive.readInt();
                                actor.setHeading((angle << 16) / 360);
                                actor.setHeightOffset(heightOffset << 16);
                                actor.setRange(range);
                                // The offset is half of the actor width that was already set, not
                                // a value from the stream.
                                actor.setOffset(actor.getWidth() >> 1);
                                actor.setFlag(isEventObject);
                                break;
                            }
                            case 9: {
                                int offset = AssetArchive.readInt();
                                int angle = AssetArchive.readInt();
                                int weight = AssetArchive.readInt();
                                actor.setOffset(offset << 16);
                                actor.setHeading((angle << 16) / 360);
                                actor.setWeightValue(weight);
                                actor.setFlag(isEventObject);
                                break;
                            }
                            case 10: {
                                int start = AssetArchive.readInt();
                                int end = AssetArchive.readInt();
                                actor.setStartValue(start);
                                actor.setEndValue(end);
                                actor.setFlag(isEventObject);
                                break;
                            }
                            case 13: {
                                int actorWidth = AssetArchive.readInt();
                                int radius = AssetArchive.readInt();
                                boolean visible = AssetArchive.readByte() != 0;
                                actor.setWidth(actorWidth);
                                actor.setRadius(radius);
                                actor.setVisible(visible);
                                actor.setFlag(isEventObject);
                                break;
                            }
                            case 14:
                                actor.setHeight(AssetArchive.readInt());
                                actor.setFlag(isEventObject);
                                break;
                            case 15: {
                                int angle = AssetArchive.readInt();
                                int speed = AssetArchive.readInt();
                                actor.setHeading((angle << 16) / 360);
                                actor.setSpeedValue(speed);
                                actor.setFlag(isEventObject);
                            }
                            break;
                            default:
                                // An unknown type cannot be parsed further, because its field
                                // layout is unknown, so the actor is dropped.
                                actor = null;
                                break;
                        }
                        if (actor == null) {
                            // unknown actor type: stop loading, skipping the capacity update
                            loop = false;
                            continue outer;
                        }
                        // Types 5 and 16 go to the fixed-sprite list, type 13 goes to the overlay
                        // list, and every other type becomes a normal sprite.
                        switch (actor.getType()) {
                            case 5:
                            case 16:
                                tileLayer.addFixedSprite(actor);
                                break;
                            case 13:
                                tileLayer.addOverlay(actor);
                                break;
                            default:
                                tileLayer.addSprite(actor);
                                break;
                        }
                    }
                    // Runs once the -1 terminator is reached, and sets capacity to the running
                    // delay total for this load so far.
                    EventTrigger.setCapacity(elapsedTicks);
                    loop = true;
                    break;
                case 3:
                    while (true) {
                        // As with actors, -1 ends the trigger list; otherwise the value selects
                        // the trigger type, and the common fields follow.
                        int triggerType = AssetArchive.readInt();
                        if (triggerType == -1) {
                            break;
                        }
                        int result = AssetArchive.readInt();
                        boolean enabled = AssetArchive.readByte() != 0;
                        int group = AssetArchive.readInt();
                        int delay = AssetArchive.readInt();
                        // The common fields are set before the type-specific reads; the fourth
                        // value goes to setType.
                        EventTrigger trigger = new EventTrigger(triggerType);
                        trigger.setResult(result);
                        trigger.setEnabled(enabled);
                        trigger.setGroup(group);
                        trigger.setType(delay);
                        // Each known type reads its extra fields and registers the trigger with
                        // EventTrigger before the owning actor is looked up.
                        switch (triggerType) {
                            case 0: {
                                int cmdType = AssetArchive.readInt();
                                int cmdParam = AssetArchive.readInt();
                                trigger.setY(cmdType);
                                trigger.setZ(cmdParam);
                                EventTrigger.register(trigger);
                            }
                            break;
                            case 1: {
                                int amt = AssetArchive.readInt();
                                boolean add = AssetArchive.readByte() != 0;
                                trigger.setLevel(amt);
                                trigger.setGroupFlag(add);
                                EventTrigger.register(trigger);
                            }
                            break;
                            case 2: {
                                int offset = AssetArchive.readInt();
                                int phase = AssetArchive.readInt();
                                int amount = AssetArchive.readInt();
                                int range = AssetArchive.readInt();
                                int style = AssetArchive.readInt();
                                trigger.setOffset(offset << 16);
                                trigger.setPhase(phase << 16);
                                // The amount uses the degrees-to-turn conversion, while the offset
                                // and phase are only shifted into 16.16.
                                trigger.setAmount((amount << 16) / 360);
                                trigger.setRange(range);
                                trigger.setStyle(style);
                                EventTrigger.register(trigger);
                                break;
                            }
                            case 3: {
                                int targetId = AssetArchive.readInt();
                                boolean flag = AssetArchive.readByte() != 0;
                                // The target id is resolved through the world's findSpriteById, so
                                // the actor list must already have been loaded.
                                trigger.setTarget(tileLayer.findSpriteById(targetId));
                                trigger.setFlag(flag);
                                EventTrigger.register(trigger);
                                break;
                            }
                            case 4: {
                                int velX = AssetArchive.readInt();
                                int velY = AssetArchive.readInt();
                                trigger.setLevel(velX);
                                trigger.setWidth(velY);
                                EventTrigger.register(trigger);
                                break;
                            }
                            case 5: {
                                Actor target = tileLayer.findSpriteById(AssetArchive.readInt());
                                // If the referenced actor is missing, the trigger is discarded
                                // without being registered, and the check below stops the load.
                                if (target == null) {
                                    trigger = null;
                                    break;
                                }
                                trigger.setTargetObject(target);
                                EventTrigger.register(trigger);
                                break;
                            }
                            case 6: {
                                int value = AssetArchive.readInt();
                                int scale = AssetArchive.readInt();
                                trigger.setTargetValue(value);
                                trigger.setSpeed(scale);
                                EventTrigger.register(trigger);
                            }
                            break;
                            default:
                                trigger = null;
                                break;
                        }
                        // An unknown trigger type or a missing type-5 target ends loading; the
                        // world is still returned with the records read so far.
                        if (trigger == null) {
                            loop = false;
                            continue outer;
                        }
                        // The trigger's result value names the actor it attaches to; if no such
                        // sprite exists, loading stops, even though the trigger was already
                        // registered.
                        Actor actor = tileLayer.findSpriteById(trigger.getResult());
                        if (actor == null) {
                            loop = false;
                            continue outer;
                        }
                        actor.setTrigger(trigger);
                    }
                    loop = true;
                    break;
                case 4:
                    // Command 4 ends the read normally.
                    finished = true;
                    break;
                // Other commands are skipped, having consumed only their two header ints.
                default:
                    break;
            }
        }
        // Loading is done: the world is disabled, which lets sound handlers react again, and is
        // set running before being handed to the caller.
        tileLayer.setEnabled(false);
        tileLayer.setRunning(true);
        return tileLayer;
    }
}
