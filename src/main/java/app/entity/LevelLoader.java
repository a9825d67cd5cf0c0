/*
 * Builds a SpriteWorld from a level file read through BfcFileReader, or returns null when the file
 * cannot be opened. The file is a series of sections, each starting with an int type and an int
 * length. Type 0 is a header checked against 65536, 1 creates the world, 2 lists actors, 3 lists
 * triggers and 4 ends the file. Actor and trigger records form lists ended by -1, and each
 * record's fields must be read in exactly the order they were written, since nothing realigns the
 * stream. Loading stops early on a failed header, an unknown actor or trigger kind, a missing
 * anchor, or a trigger whose owning actor cannot be found. After the loop the world is disabled
 * and input is enabled.
 */
package app.entity;

import app.game.engine.ParticleEmitter;
import app.game.engine.ParticlePool;
import app.storage.BfcFileReader;
import game.minesweeper.BoardState;

public final class LevelLoader {
    /**
     * Sum of the handler counts of all actors read. It is reset on each call and used to size the
     * Trigger registry once the actor list ends.
     */
    private static int totalItems;

    public static SpriteWorld loadLevel(short index) {
        totalItems = 0;
        SpriteWorld world;
        if (BfcFileReader.openFile(index)) {
            world = null;
            boolean cont = true;
            boolean endFound = false;
            // This label lets an unknown actor category leave both loops at once: cont is cleared
            // and the outer condition then fails.
            sections:
            while (cont && !endFound) {
                int t = BfcFileReader.readInt();
                // section length, not used
                BfcFileReader.readInt();
                switch (t) {
                    case 0:
                        // The header value must equal 65536, or the loop ends after this section.
                        cont = BfcFileReader.readInt() == 65536;
                        break;
                    case 1:
                        int width = BfcFileReader.readInt();
                        int height = BfcFileReader.readInt();
                        BfcFileReader.readInt();
                        int config = BfcFileReader.readInt();
                        // Width and height are stored in 16.16 fixed point, so 20 becomes 1310720;
                        // the third int of this section is skipped.
                        world = new SpriteWorld(width << 16, height << 16, BoardState.getCurrentRow(), config);
                        // The world stays enabled while it is filled, which keeps the
                        // EffectController handlers inactive. It is disabled only after the loop.
                        world.setEnabled(true);
                        break;
                    case 2:
                        while (true) {
                            // Each record starts with a category, and -1 ends the list. Actor and
                            // trigger sections dereference world, so a type 1 section must come
                            // earlier in the file.
                            int cat = BfcFileReader.readInt();
                            if (cat == -1) {
                                break;
                            }
                            int count = BfcFileReader.readInt();
                            // Bytes are read as booleans, so any nonzero value counts as true.
                            boolean enabled = BfcFileReader.readByte() != 0;
                            int start = BfcFileReader.readInt();
                            int end = BfcFileReader.readInt();
                            boolean circle = BfcFileReader.readByte() != 0;
                            int startX = BfcFileReader.readInt();
                            int startY = BfcFileReader.readInt();
                            int radiusX = BfcFileReader.readInt();
                            int radiusY = BfcFileReader.readInt();
                            totalItems += count;
                            Actor actor = new Actor(cat);
                            actor.setHandlerCount(count);
                            actor.setAlpha(start);
                            // end is stored with setKind, and case 3 below reads it back through
                            // getKind().
                            actor.setKind(end);
                            actor.setHighlighted(circle);
                            // Position and radii become 16.16 fixed point here, so later calls to
                            // getRadiusX and getRadiusY return scaled values.
                            actor.setStartPos(startX << 16, startY << 16);
                            actor.setRadius(radiusX << 16, radiusY << 16);
                            actor.activate();
                            // Each category reads its own extra fields and calls setEnabled only
                            // after them, so the actor is fully configured before being switched
                            // on.
                            switch (cat) {
                                case 0: {
                                    boolean isTurning = BfcFileReader.readByte() != 0;
                                    int speed = BfcFileReader.readInt();
                                    int tint = BfcFileReader.readInt();
                                    int radius = BfcFileReader.readInt();
                                    int angle = BfcFileReader.readInt();
                                    int targetIndex = BfcFileReader.readInt();
                                    int shotCount = BfcFileReader.readInt();
                                    actor.setTurning(isTurning);
                                    actor.setMode2(speed);
                                    actor.setTint(tint);
                                    actor.setRadiusAll(radius << 16);
                                    // Headings convert degrees into a 65536-per-turn unit: 90
                                    // degrees gives 90 * 65536 / 360 = 16384. The shift comes
                                    // first, so the degree value must stay below 32768 to fit in
                                    // an int.
                                    actor.setHeading((angle << 16) / 360);
                                    actor.setTargetIndex(targetIndex);
                                    actor.setShotCount(shotCount);
                                    // An actor with speed 0 is locked only when the world's limit
                                    // is also zero.
                                    if (speed == 0) {
                                        if (world.getLimit() == 0) {
                                            actor.lock();
                                        }
                                    }
                                    actor.setEnabled(enabled);
                                    break;
                                }
                                // Categories 5 and 16 share one record layout: scale, angle, then
                                // group id.
                                case 5:
                                case 16: {
                                    int scale = BfcFileReader.readInt();
                                    int angle = BfcFileReader.readInt();
                                    int groupId = BfcFileReader.readInt();
                                    actor.setScale(scale);
                                    actor.setHeading((angle << 16) / 360);
                                    actor.setGroupId(groupId);
                                    actor.setEnabled(enabled);
                                    break;
                                }
                                case 2: {
                                    int tint = BfcFileReader.readInt();
                                    int angle = BfcFileReader.readInt();
                                    actor.setTint(tint);
                                    actor.setHeading((angle << 16) / 360);
                                    actor.setEnabled(enabled);
                                    break;
                                }
                                case 1: {
                                    int angle = BfcFileReader.readInt();
                                    actor.setHeading((angle << 16) / 360);
                                    actor.setEnabled(enabled);
                                    break;
                                }
                                // Category 8 reads angle, layer (stored in 16.16) and sizeX. A
                                // sizeX of -1 is the value that
                                // EffectController.updateHealthDisplay skips.
                                case 8: {
                                    int angle = BfcFileReader.readInt();
                                    int layer = BfcFileReader.readInt();
                                    int sizeX = BfcFileReader.readInt();
                                    actor.setHeading((angle << 16) / 360);
                                    actor.setLayer(layer << 16);
                                    actor.setSizeX(sizeX);
                                    // radiusX is already fixed point, so this halves it: a radius
                                    // of 10 reads as 655360 and gives a radiusAll of 327680.
                                    actor.setRadiusAll(actor.getRadiusX() >> 1);
                                    actor.setEnabled(enabled);
                                    break;
                                }
                                // Category 9 reads radius (stored in 16.16), angle and sizeY, in
                                // that order.
                                case 9: {
                                    int radius = BfcFileReader.readInt();
                                    int angle = BfcFileReader.readInt();
                                    int sizeY = BfcFileReader.readInt();
                                    actor.setRadiusAll(radius << 16);
                                    actor.setHeading((angle << 16) / 360);
                                    actor.setSizeY(sizeY);
                                    actor.setEnabled(enabled);
                                    break;
                                }
                                // Category 4 reads a single radius and stores it in 16.16.
                                case 4:
                                    actor.setRadiusAll(BfcFileReader.readInt() << 16);
                                    actor.setEnabled(enabled);
                                    break;
                                // Categories 6, 12 and 11 carry no extra fields.
                                case 6:
                                case 12:
                                    actor.setEnabled(enabled);
                                    break;
                                // Category 10 reads sizeZ, then maxShots.
                                case 10: {
                                    int sizeZ = BfcFileReader.readInt();
                                    int maxShots = BfcFileReader.readInt();
                                    actor.setSizeZ(sizeZ);
                                    actor.setMaxShots(maxShots);
                                    actor.setEnabled(enabled);
                                    break;
                                }
                                case 11:
                                    actor.setEnabled(enabled);
                                    break;
                                // Category 14 reads one damage bonus.
                                case 14: {
                                    int damageBonus = BfcFileReader.readInt();
                                    actor.setDamageBonus(damageBonus);
                                    actor.setEnabled(enabled);
                                    break;
                                }
                                // Category 13 reads two ints and then a byte flag.
                                case 13: {
                                    int reloadTime = BfcFileReader.readInt();
                                    int reloadDelay = BfcFileReader.readInt();
                                    boolean autoClose = BfcFileReader.readByte() != 0;
                                    actor.setReloadTime(reloadTime);
                                    actor.setReloadDelay(reloadDelay);
                                    actor.setAutoClose(autoClose);
                                    actor.setEnabled(enabled);
                                    break;
                                }
                                // Category 15 reads an angle, then a score bonus.
                                case 15: {
                                    int angle = BfcFileReader.readInt();
                                    int scoreBonus = BfcFileReader.readInt();
                                    actor.setHeading((angle << 16) / 360);
                                    actor.setScoreBonus(scoreBonus);
                                    actor.setEnabled(enabled);
                                    break;
                                }
                                case 3:
                                    // Category 3 reads no extra fields. Only an actor whose kind
                                    // (the end field) is 0 gets an emitter, started at once at the
                                    // actor's position.
                                    if (actor.getKind() == 0) {
                                        ParticleEmitter emitter = new ParticleEmitter(ParticlePool.getInstance(4), 2, 200);
                                        // The speed is 192/512 of radiusX: a radius of 10 units
                                        // (655360) gives 245760, which is 3.75 units.
                                        emitter.setSpeed(actor.getRadiusX() * 192 >> 9);
                                        emitter.setScale(8192, 4096, 0);
                                        emitter.setSize(0, 65536, -32, 64);
                                        emitter.start(-1, actor.getPosX(), actor.getPosY(), 0, 0, 0);
                                        actor.setHeadEmitter(emitter);
                                    }
                                    actor.setEnabled(enabled);
                                    break;
                                case 7: {
                                    // Twenty-five ints follow in a fixed order. The angle and size
                                    // values are converted from degrees like headings, spins are
                                    // shifted into 16.16, and accel is shifted while accelRate is
                                    // not.
                                    int emitterMode = BfcFileReader.readInt();
                                    int poolIndex = BfcFileReader.readInt();
                                    int emitterId = BfcFileReader.readInt();
                                    int capacity = BfcFileReader.readInt();
                                    int accel = BfcFileReader.readInt();
                                    int accelRate = BfcFileReader.readInt();
                                    int angleMin = (BfcFileReader.readInt() << 16) / 360;
                                    int angleMax = (BfcFileReader.readInt() << 16) / 360;
                                    int spinMin = BfcFileReader.readInt();
                                    int spinMax = BfcFileReader.readInt();
                                    int scale1 = BfcFileReader.readInt();
                                    int scale2 = BfcFileReader.readInt();
                                    int scale3 = BfcFileReader.readInt();
                                    int scale4 = BfcFileReader.readInt();
                                    int size1 = (BfcFileReader.readInt() << 16) / 360;
                                    int size2 = (BfcFileReader.readInt() << 16) / 360;
                                    int size3 = (BfcFileReader.readInt() << 16) / 360;
                                    int size4 = (BfcFileReader.readInt() << 16) / 360;

                                    int color1 = BfcFileReader.readInt();
                                    int color2 = BfcFileReader.readInt();
                                    int color3 = BfcFileReader.readInt();
                                    int color4 = BfcFileReader.readInt();

                                    int depth1 = BfcFileReader.readInt();
                                    int depth2 = BfcFileReader.readInt();

                                    int angularSpeed = BfcFileReader.readInt();

                                    ParticleEmitter emitter = new ParticleEmitter(ParticlePool.getInstance(poolIndex), emitterMode, capacity);
                                    // The velocity range comes from the actor's fixed-point radii,
                                    // not from the record.
                                    emitter.setVelocity(actor.getRadiusX(), actor.getRadiusY());
                                    emitter.setAccel(accel << 16, accelRate);
                                    emitter.setAngle(angleMin, angleMax);
                                    emitter.setSpin(spinMin << 16, spinMax << 16);
                                    // Scale, size and colour are applied only when at least one of
                                    // their four values is nonzero, so an all-zero group leaves
                                    // the emitter's own settings in place.
                                    if (scale1 != 0 || scale2 != 0 || scale3 != 0 || scale4 != 0) {
                                        emitter.setScale(scale1, scale2, scale3);
                                    }
                                    if (size1 != 0 || size2 != 0 || size3 != 0 || size4 != 0) {
                                        emitter.setSize(size1, size2, size3, size4);
                                    }
                                    if (color1 != 0 || color2 != 0 || color3 != 0 || color4 != 0) {
                                        emitter.setColor(color1, color2, color3, color4);
                                    }
                                    emitter.setDepth(depth1, depth2);
                                    emitter.setAngularSpeed(angularSpeed);
                                    actor.setHeadEmitter(emitter);
                                    actor.setEmitterId(emitterId);
                                    actor.setEnabled(enabled);
                                    break;
                                }
                                default:
                                    // An unknown category ends loading: the null actor clears
                                    // cont, and continue sections re-tests the outer loop
                                    // condition, which then fails.
                                    actor = null;
                                    break;
                            }
                            if (actor == null) {
                                cont = false;
                                continue sections;
                            }
                            // Types 5 and 16 go to the overlay list, type 13 to the background,
                            // and every other type to the sprite list.
                            switch (actor.getType()) {
                                case 5:
                                case 16:
                                    world.addOverlay(actor);
                                    break;
                                case 13:
                                    world.addBackground(actor);
                                    break;
                                default:
                                    world.addSprite(actor);
                                    break;
                            }
                        }
                        // The registry is sized from the handler counts summed above, so the
                        // trigger section must come after the actors. cont is set again so the
                        // outer loop goes on to the next section.
                        Trigger.initRegistry(totalItems);
                        cont = true;
                        break;
                    case 3:
                        while (true) {
                            // Each trigger has five common fields: kind, value, an enabled byte,
                            // group, and an int stored with setId. Kind-specific fields follow.
                            int kind = BfcFileReader.readInt();
                            if (kind == -1) {
                                break;
                            }
                            int value = BfcFileReader.readInt();
                            boolean enabled = BfcFileReader.readByte() != 0;
                            int group = BfcFileReader.readInt();
                            int type = BfcFileReader.readInt();
                            Trigger trigger = new Trigger(kind);
                            trigger.setValue(value);
                            trigger.setEnabled(enabled);
                            trigger.setGroup(group);
                            trigger.setId(type);
                            switch (kind) {
                                case 0: {
                                    int targetValue = BfcFileReader.readInt();
                                    int stepSize = BfcFileReader.readInt();
                                    trigger.setTargetValue(targetValue);
                                    trigger.setStepSize(stepSize);
                                    // Each trigger is registered as soon as its fields are read,
                                    // before its owning actor is looked up below.
                                    Trigger.register(trigger);
                                    break;
                                }
                                case 3: {
                                    int offset = BfcFileReader.readInt();
                                    boolean flag = BfcFileReader.readByte() != 0;
                                    // child may be null if no sprite matches that id; it is stored
                                    // anyway, whereas kind 5 treats a missing anchor as an error.
                                    trigger.setChild(world.findSpriteById(offset));
                                    trigger.setChildFlag(flag);
                                    Trigger.register(trigger);
                                    break;
                                }
                                case 6: {
                                    // baseX and baseY are what EffectController.handleCommand
                                    // reads to pick and parameterize its action for code 4099.
                                    int baseX = BfcFileReader.readInt();
                                    int baseY = BfcFileReader.readInt();
                                    trigger.setBaseX(baseX);
                                    trigger.setBaseY(baseY);
                                    Trigger.register(trigger);
                                    break;
                                }
                                case 2: {
                                    int offsetX = BfcFileReader.readInt();
                                    int offsetY = BfcFileReader.readInt();
                                    int angle = BfcFileReader.readInt();
                                    int rate = BfcFileReader.readInt();
                                    int curveShape = BfcFileReader.readInt();
                                    // Offsets are stored in 16.16 and the angle in 65536-per-turn
                                    // units, so 180 degrees becomes 32768.
                                    trigger.setOffsetX(offsetX << 16);
                                    trigger.setOffsetY(offsetY << 16);
                                    trigger.setOffsetZ((angle << 16) / 360);
                                    trigger.setRate(rate);
                                    trigger.setCurveShape(curveShape);
                                    Trigger.register(trigger);
                                    break;
                                }
                                case 1: {
                                    // Kind 1 reads a filter id and a byte flag; kind 4 below reads
                                    // a filter id and a child param.
                                    int filterId = BfcFileReader.readInt();
                                    boolean flag = BfcFileReader.readByte() != 0;
                                    trigger.setFilterId(filterId);
                                    trigger.setFlag(flag);
                                    Trigger.register(trigger);
                                    break;
                                }
                                case 5: {
                                    int anchorId = BfcFileReader.readInt();
                                    Actor anchor = world.findSpriteById(anchorId);
                                    if (anchor == null) {
                                        // Without its anchor, a kind 5 trigger is neither
                                        // registered nor attached, and loading stops.
                                        trigger = null;
                                    } else {
                                        trigger.setAnchor(anchor);
                                        Trigger.register(trigger);
                                    }
                                    break;
                                }
                                case 4: {
                                    int filterId = BfcFileReader.readInt();
                                    int childParam = BfcFileReader.readInt();
                                    trigger.setFilterId(filterId);
                                    trigger.setChildParam(childParam);
                                    Trigger.register(trigger);
                                    break;
                                }
                                default:
                                    trigger = null;
                                    break;
                            }
                            // This break leaves only the trigger list; with cont false the outer
                            // loop then ends as well.
                            if (trigger == null) {
                                cont = false;
                                break;
                            }
                            // value is the id of the owning actor. A value of 3 adds this trigger
                            // as a handler of the sprite found for id 3, and an unknown id stops
                            // loading.
                            Actor actor1 = world.findSpriteById(trigger.getValue());
                            if (actor1 == null) {
                                cont = false;
                                break;
                            }
                            actor1.addHandler(trigger);
                        }
                        break;
                    case 4://end of level
                        // Section 4 ends the loop, so any sections after it are never read.
                        endFound = true;
                        break;
                }
            }
            // Only now, with every section read, does the world become disabled, which lets the
            // EffectController handlers act on it.
            world.setEnabled(false);
            world.setInputEnabled(true);
        } else {
            // A file that cannot be opened yields null.
            world = null;
        }
        return world;
    }
}
