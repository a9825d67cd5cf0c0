/*
 * Builds a SpriteWorld from a sectioned binary file, read strictly in order through AssetArchive.
 * Each section opens with a type int and a second, skipped int. Type 0 checks a format value, 1
 * creates the world, 2 reads creatures, 3 reads effect modifiers and attaches each to a creature,
 * and 4 ends parsing. Sections 2 and 3 need the world from section 1, and section 3 looks up
 * creatures added by section 2, so the file must keep that order.
 */
package app.effect2;

import app.sound.ParticleEmitter;
import app.sound.ParticleSystem;
import d.a.a.a.storage.AssetArchive;
import game.progress.TileMap;

public final class WorldLoader {

    /**
     * Sum of the second int of every creature record in this load. loadWorld resets it, and it is
     * passed to EffectModifier.initPool; for example, records holding 2, 0 and 5 give 7.
     */
    private static int tickAccum = 0;

    /**
     * Returns null when openFile fails. Otherwise the loop stops once section 4 sets done or a
     * failed check clears valid.
     */
    public static SpriteWorld loadWorld(short fileId) {
        tickAccum = 0;
        SpriteWorld world = null;

        if (AssetArchive.openFile(fileId)) {
            boolean valid = true;
            boolean done = false;

            parse:
            while (valid && !done) {
                // A type with no case below reads only these two ints. The loop then continues,
                // taking the next int as the next section type.
                int sectionType = AssetArchive.readInt();
                AssetArchive.readInt();

                switch (sectionType) {
                    // header section
                    case 0:
                        // Any other value clears valid and ends the loop before later sections are
                        // read.
                        valid = (AssetArchive.readInt() == 0x10000);
                        break;

                    // scene section
                    case 1: {
                        // Positions are whole units stored as 16.16 fixed point, so initX 12
                        // becomes 786432.
                        int initX = AssetArchive.readInt();
                        int initY = AssetArchive.readInt();
                        AssetArchive.readInt();             // unused
                        int budget = AssetArchive.readInt();
                        // The world receives whatever TileMap.getCurrentLayer() returns at this
                        // moment.
                        world = new SpriteWorld(initX << 16, initY << 16,
                                                TileMap.getCurrentLayer(), budget);
                        // Kept enabled while loading, so EffectController's event entry points
                        // return immediately until loadWorld finishes.
                        world.setEnabled(true);
                        break;
                    }

                    // creature list
                    case 2: {
                        // Each record is an id, nine common fields, then id-specific fields,
                        // ending at id -1. The record layout must match these reads exactly: one
                        // extra or missing field shifts every later value.
                        for (;;) {
                            int creatureId = AssetArchive.readInt();
                            if (creatureId == -1) {
                                break;
                            }

                            int subtype = AssetArchive.readInt();
                            boolean visible = (AssetArchive.readByte() != 0);
                            int layer = AssetArchive.readInt();
                            int flags = AssetArchive.readInt();
                            boolean flipped = (AssetArchive.readByte() != 0);
                            int posX = AssetArchive.readInt();
                            int posY = AssetArchive.readInt();
                            int boundsX = AssetArchive.readInt();
                            int boundsY = AssetArchive.readInt();

                            // Added before the id is validated, so an unknown record's value is
                            // still counted.
                            tickAccum += subtype;

                            Creature creature = new Creature(creatureId);
                            creature.setLayer(subtype);
                            creature.setAnimFrame(layer);
                            creature.setDirectionValue(flags);
                            creature.setFlipped(flipped);
                            // Whole units are converted to 16.16 with <<16, so values must stay
                            // within ±32767 to avoid overflow.
                            creature.setPosition(posX << 16, posY << 16);
                            creature.setBounds(boundsX << 16, boundsY << 16);
                            // Runs before the id-specific setters below, so those take precedence
                            // over anything initialize sets for the same property.
                            creature.initialize();

                            switch (creatureId) {
                                case 0: {
                                    boolean boolAttr = (AssetArchive.readByte() != 0);
                                    int spriteId = AssetArchive.readInt();
                                    int spriteVariant = AssetArchive.readInt();
                                    int animSpeed = AssetArchive.readInt();
                                    int altField = AssetArchive.readInt();
                                    int rateVal = AssetArchive.readInt();
                                    int stateVal = AssetArchive.readInt();

                                    creature.setLocked(boolAttr);
                                    creature.setSpriteId(spriteId);
                                    creature.setVariant(spriteVariant);
                                    creature.setSpeed(animSpeed << 16);
                                    // Converts degrees to 65536 per turn: 90 gives 16384 and 360
                                    // gives 65536. The same conversion is used for every heading
                                    // and for emitter origin and size fields.
                                    creature.setHeading((altField << 16) / 360);
                                    creature.setOffsetX(rateVal);
                                    creature.setOffsetY(stateVal);

                                    // applyDefaults runs only when spriteId is 0 and the world's
                                    // base limit is 0, and only after the fields above have been
                                    // set.
                                    if (spriteId == 0 && world.getBaseLimit() == 0) {
                                        creature.applyDefaults();
                                    }

                                    // Every handled id ends with setVisible, so the common
                                    // record's visibility is applied last.
                                    creature.setVisible(visible);
                                    break;
                                }

                                case 1: {
                                    int angelSpeedField = AssetArchive.readInt();
                                    creature.setHeading((angelSpeedField << 16) / 360);
                                    creature.setVisible(visible);
                                    break;
                                }

                                case 2: {
                                    int spriteData = AssetArchive.readInt();
                                    int dataVal = AssetArchive.readInt();

                                    creature.setVariant(spriteData);
                                    creature.setHeading((dataVal << 16) / 360);
                                    creature.setVisible(visible);
                                    break;
                                }

                                case 3:
                                    // Id 3 reads no extra fields. With subtype 0, it gets an
                                    // emitter from system slot 4, started at the creature's
                                    // position. speedX is span × 3/8: a span of 1024 gives 384.
                                    if (creature.getSubtype() == 0) {
                                        ParticleEmitter emitter = new ParticleEmitter(
                                            ParticleSystem.getEmitter(4), 2, 200);
                                        emitter.setSpeedX(creature.getSpan() * 192 >> 9);
                                        emitter.setScale(8192, 4096, 0);
                                        emitter.setSize(0, 0x10000, -32, 64);
                                        emitter.start(-1, creature.getPosX(), creature.getPosY(), 0, 0, 0);
                                        creature.attachEmitter(emitter);
                                    }
                                    creature.setVisible(visible);
                                    break;

                                case 4: {
                                    int animSpeed = AssetArchive.readInt();
                                    creature.setSpeed(animSpeed << 16);
                                    creature.setVisible(visible);
                                    break;
                                }

                                case 5:
                                case 16: {
                                    int pathIndex = AssetArchive.readInt();
                                    int pathAngle = AssetArchive.readInt();
                                    int pathSpeed = AssetArchive.readInt();

                                    creature.setPathIndex(pathIndex);
                                    creature.setHeading((pathAngle << 16) / 360);
                                    creature.setPathSpeed(pathSpeed);
                                    creature.setVisible(visible);
                                    break;
                                }

                                case 11:
                                case 12:
                                case 6: {
                                    creature.setVisible(visible);
                                    break;
                                }

                                case 7: {
                                    // particle emitter read from the file
                                    int emitterKind = AssetArchive.readInt();
                                    int emitterAnim = AssetArchive.readInt();
                                    int linkTarget = AssetArchive.readInt();
                                    int maxCount = AssetArchive.readInt();
                                    int duration = AssetArchive.readInt();
                                    int fxParam = AssetArchive.readInt();
                                    // Origin and size values use the degree conversion, while
                                    // radial push uses <<16.
                                    int originX = (AssetArchive.readInt() << 16) / 360;
                                    int originY = (AssetArchive.readInt() << 16) / 360;
                                    int pushX = AssetArchive.readInt();
                                    int pushY = AssetArchive.readInt();
                                    int scale0 = AssetArchive.readInt();
                                    int scale1 = AssetArchive.readInt();
                                    int scale2 = AssetArchive.readInt();
                                    int scale3 = AssetArchive.readInt();
                                    int size0 = (AssetArchive.readInt() << 16) / 360;
                                    int size1 = (AssetArchive.readInt() << 16) / 360;
                                    int size2 = (AssetArchive.readInt() << 16) / 360;
                                    int size3 = (AssetArchive.readInt() << 16) / 360;
                                    int fade0 = AssetArchive.readInt();
                                    int fade1 = AssetArchive.readInt();
                                    int fade2 = AssetArchive.readInt();
                                    int fade3 = AssetArchive.readInt();
                                    int emitX = AssetArchive.readInt();
                                    int emitY = AssetArchive.readInt();
                                    int direction = AssetArchive.readInt();

                                    ParticleEmitter emitter = new ParticleEmitter(
                                        ParticleSystem.getEmitter(emitterAnim),
                                        emitterKind, maxCount);

                                    // Velocity comes from the creature's span fields, not from the
                                    // record.
                                    emitter.setVelocity(creature.getSpan(), creature.getSpanHeight());
                                    emitter.setOrbit(duration << 16, fxParam);
                                    emitter.setOrigin(originX, originY);
                                    emitter.setRadialPush(pushX << 16, pushY << 16);

                                    // Each group of four is applied only when at least one value
                                    // is nonzero, so an all-zero group keeps the emitter's own
                                    // values. setScale receives only the first three; scale3
                                    // counts only in the check.
                                    if (scale0 != 0 || scale1 != 0 || scale2 != 0 || scale3 != 0) {
                                        emitter.setScale(scale0, scale1, scale2);
                                    }
                                    if (size0 != 0 || size1 != 0 || size2 != 0 || size3 != 0) {
                                        emitter.setSize(size0, size1, size2, size3);
                                    }
                                    if (fade0 != 0 || fade1 != 0 || fade2 != 0 || fade3 != 0) {
                                        emitter.setFade(fade0, fade1, fade2, fade3);
                                    }

                                    emitter.setEmitPosition(emitX, emitY);
                                    emitter.setDirection(direction);

                                    creature.attachEmitter(emitter);
                                    creature.setChildIndex(linkTarget);
                                    creature.setVisible(visible);
                                    break;
                                }

                                case 8: {
                                    int rotAngleField = AssetArchive.readInt();
                                    int angelSpeedField = AssetArchive.readInt();
                                    int rotSpeed = AssetArchive.readInt();

                                    creature.setHeading((rotAngleField << 16) / 360);
                                    creature.setSpin(angelSpeedField << 16);
                                    creature.setSpinDelay(rotSpeed);
                                    // Half the span, e.g. a span of 0x20000 gives speed 0x10000.
                                    creature.setSpeed(creature.getSpan() >> 1);
                                    creature.setVisible(visible);
                                    break;
                                }

                                case 9: {
                                    int speedVal = AssetArchive.readInt();
                                    int directionVal = AssetArchive.readInt();
                                    int flipVal = AssetArchive.readInt();

                                    creature.setSpeed(speedVal << 16);
                                    creature.setHeading((directionVal << 16) / 360);
                                    creature.setRotation(flipVal);
                                    creature.setVisible(visible);
                                    break;
                                }

                                case 10: {
                                    int pivotXVal = AssetArchive.readInt();
                                    int pivotYVal = AssetArchive.readInt();

                                    creature.setPivotX(pivotXVal);
                                    creature.setPivotY(pivotYVal);
                                    creature.setVisible(visible);
                                    break;
                                }

                                case 13: {
                                    int tileIndex = AssetArchive.readInt();
                                    int tileSubtype = AssetArchive.readInt();
                                    boolean undoFlag = (AssetArchive.readByte() != 0);

                                    creature.setSpanX(tileIndex);
                                    creature.setSpanY(tileSubtype);
                                    creature.setRepeat(undoFlag);
                                    creature.setVisible(visible);
                                    break;
                                }

                                case 14: {
                                    int span = AssetArchive.readInt();
                                    creature.setSpanHeight(span);
                                    creature.setVisible(visible);
                                    break;
                                }

                                case 15: {
                                    int baseAngle = AssetArchive.readInt();
                                    int turnVal = AssetArchive.readInt();

                                    creature.setHeading((baseAngle << 16) / 360);
                                    creature.setTurnRate(turnVal);
                                    creature.setVisible(visible);
                                    break;
                                }

                                default: {
                                    // Unknown creature type
                                    creature = null;
                                    break;
                                }
                            }

                            if (creature == null) {
                                valid = false;
                                // Jumps to the outer loop condition, which now fails because valid
                                // is false.
                                continue parse;
                            }

                            // Decides the container: kinds 5 and 16 become decorations, 13 becomes
                            // debris, and every other kind becomes a sprite.
                            switch (creature.getKind()) {
                                case 5:
                                case 16:
                                    world.addDecoration(creature);
                                    break;
                                case 13:
                                    world.addDebris(creature);
                                    break;
                                default:
                                    world.addSprite(creature);
                                    break;
                            }
                        }

                        // Runs after the -1 terminator. tickAccum is not reset between creature
                        // sections, so a later section passes the running total.
                        EffectModifier.initPool(tickAccum);
                        valid = true;
                        break;
                    }

                    // area module section
                    case 3: {
                        for (;;) {
                            // Each modifier is a type, the owner creature's id, an enabled byte, a
                            // channel and a tag, then type-specific fields. The list ends at type
                            // -1.
                            int moduleType = AssetArchive.readInt();
                            if (moduleType == -1) {
                                break;
                            }

                            int output = AssetArchive.readInt();
                            boolean visible = (AssetArchive.readByte() != 0);
                            int channel = AssetArchive.readInt();
                            int tag = AssetArchive.readInt();

                            EffectModifier modifier = new EffectModifier(moduleType);
                            modifier.setOutput(output);
                            modifier.setEnabled(visible);
                            modifier.setChannel(channel);
                            modifier.setTag(tag);

                            switch (moduleType) {
                                case 0: {
                                    int pad = AssetArchive.readInt();
                                    int mainVal = AssetArchive.readInt();
                                    modifier.setTargetValue(pad);
                                    modifier.setRate(mainVal);
                                    // Every case registers its modifier here, before the owner
                                    // lookup further down.
                                    EffectModifier.register(modifier);
                                    break;
                                }

                                case 1: {
                                    int leftVal = AssetArchive.readInt();
                                    boolean boolAttr = (AssetArchive.readByte() != 0);
                                    modifier.setGroup(leftVal);
                                    modifier.setFlagValue(boolAttr);
                                    EffectModifier.register(modifier);
                                    break;
                                }

                                case 2: {
                                    int psx = AssetArchive.readInt();
                                    int psy = AssetArchive.readInt();
                                    int psa0 = AssetArchive.readInt();
                                    int psa1 = AssetArchive.readInt();
                                    int psv0 = AssetArchive.readInt();

                                    // Offsets in whole units become 16.16, and psa0 goes through
                                    // the degree conversion.
                                    modifier.setOffsetX(psx << 16);
                                    modifier.setOffsetY(psy << 16);
                                    modifier.setOffsetZ((psa0 << 16) / 360);
                                    modifier.setSpeed(psa1);
                                    modifier.setEasing(psv0);
                                    EffectModifier.register(modifier);
                                    break;
                                }

                                case 3: {
                                    int accum = AssetArchive.readInt();
                                    boolean accumFlag = (AssetArchive.readByte() != 0);
                                    // Searches only creatures already loaded, which is why section
                                    // 2 must come first.
                                    Creature target = world.findSpriteById(accum);
                                    modifier.setTargetObject(target);
                                    modifier.setLocked(accumFlag);
                                    EffectModifier.register(modifier);
                                    break;
                                }

                                case 4: {
                                    int group = AssetArchive.readInt();
                                    int groupValue = AssetArchive.readInt();
                                    modifier.setGroup(group);
                                    modifier.setGroupValue(groupValue);
                                    EffectModifier.register(modifier);
                                    break;
                                }

                                case 5: {
                                    int anchorId = AssetArchive.readInt();
                                    Creature anchor = world.findSpriteById(anchorId);
                                    // A missing anchor leaves the modifier unregistered, and the
                                    // null check below ends parsing.
                                    if (anchor == null) {
                                        modifier = null;
                                        break;
                                    }
                                    modifier.setAnchorObject(anchor);
                                    EffectModifier.register(modifier);
                                    break;
                                }

                                case 6: {
                                    int baseX = AssetArchive.readInt();
                                    int baseY = AssetArchive.readInt();
                                    // dispatchEvent later reads these for event 4099: baseX 1 adds
                                    // baseY to the budget, and baseX 2 launches the fixed sprites.
                                    modifier.setBaseX(baseX);
                                    modifier.setBaseY(baseY);
                                    EffectModifier.register(modifier);
                                    break;
                                }

                                default: {
                                    // An unknown type reads nothing further, and parsing ends
                                    // below.
                                    modifier = null;
                                    break;
                                }
                            }

                            if (modifier == null) {
                                valid = false;
                                continue parse;
                            }

                            // The output field holds the owner's id. A missing owner stops
                            // parsing, although the modifier was already registered in its case.
                            Creature owner = world.findSpriteById(modifier.getOutput());
                            if (owner == null) {
                                valid = false;
                                continue parse;
                            }
                            owner.applyModifier(modifier);
                        }
                        valid = true;
                        break;
                    }

                    // end of parse
                    case 4:
                        // Nothing more is read from the file after this.
                        done = true;
                        break;
                }
            }

            // Clearing the enabled flag lets EffectController act on events again; the world is
            // then marked active.
            world.setEnabled(false);
            world.setActive(true);

        } else {
            // Nothing was read, so the caller gets null.
            world = null;
        }

        return world;
    }
}
