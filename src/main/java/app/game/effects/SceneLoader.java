/*
 * Builds a PhysicsWorld from a stream of typed records read through BfcReader: world setup, a
 * sprite list, an event list and an end marker. Each record opens with a type and a size, and the
 * type alone decides how the body is parsed. The world is created muted so that EffectController
 * ignores events while sprites and commands are wired up, and it is unmuted and activated on
 * return. The setup record has to come before the sprite list, and the sprite list before the
 * events, because later records use the world and look up sprites by id. spriteCount carries the
 * summed listener counts from the sprite list into EffectParameter.initRegistry.
 */
package app.game.effects;

import a.a.a.b.flags.ResearchState;
import app.bundle.BfcReader;
import app.render.ParticleEmitter;
import app.render.ParticleSystem;

/**
 * Loads world sprites and events from the packaged sprite container bundle.
 */
public final class SceneLoader {

    /**
     * Running total of per-sprite listener counts, reset at the start of each load.
     */
    private static int spriteCount;

    /**
     * Returns null when the bundle cannot be opened. Certain input stops reading early: an unknown
     * sprite or event type, a missing source sprite, or an event whose target sprite is not found.
     * In those cases the world built so far is still unmuted and returned.
     */
    public static PhysicsWorld loadScene(short bundleIndex) {
        spriteCount = 0;
        PhysicsWorld world = null;
        boolean running = true;
        if (!BfcReader.openFile(bundleIndex)) return null;
        while (running) {
            int type = BfcReader.readInt();
            // The size is read with the header, but the body is parsed field by field according to
            // the type.
            int size = BfcReader.readInt();
            switch (type) {
                case 0: // continue only while the value is 65536
                    // Any value other than 65536 ends the load after this record.
                    running = (BfcReader.readInt() == 65536);
                    break;

                case 1: { // world setup
                    int wx = BfcReader.readInt();
                    int wy = BfcReader.readInt();
                    int zoom = BfcReader.readInt();
                    int maxCount = BfcReader.readInt();
                    // World dimensions are shifted left 16, so 320 becomes 0x1400000.
                    world = new PhysicsWorld(wx << 16, wy << 16,
                            ResearchState.getCurrent(), maxCount);
                    world.setMuted(true);
                    break;
                }

                case 2: { // sprite list
                    int spriteId;
                    // The list ends at a sprite id of -1. Each entry has a common header read in
                    // fixed order, followed by fields that depend on the id.
                    while ((spriteId = BfcReader.readInt()) != -1) {
                        int inc = BfcReader.readInt();
                        boolean active = (BfcReader.readByte() != 0);
                        int team = BfcReader.readInt();
                        int kind = BfcReader.readInt();
                        boolean contact = (BfcReader.readByte() != 0);
                        int x = BfcReader.readInt();
                        int y = BfcReader.readInt();
                        int w = BfcReader.readInt();
                        int h = BfcReader.readInt();
                        // inc is added to the running total and also set as the sprite's listener
                        // count.
                        spriteCount += inc;

                        Actor sprite = new Actor(spriteId);
                        sprite.setListenerCount(inc);
                        sprite.setTeam(team);
                        sprite.setKind(kind);
                        sprite.setSolid(contact);
                        // Positions and sizes are shifted left 16, so an x of 10 becomes 655360.
                        sprite.setPosition(x << 16, y << 16);
                        sprite.setSize(w << 16, h << 16);
                        sprite.spawnOverlays();

                        switch (spriteId) {
                            case 0: {
                                boolean attacking = (BfcReader.readByte() != 0);
                                int spawnMode = BfcReader.readInt();
                                int rank = BfcReader.readInt();
                                int density = BfcReader.readInt();
                                int angle = BfcReader.readInt();
                                int pending = BfcReader.readInt();
                                int wait = BfcReader.readInt();
                                sprite.setAttacking(attacking);
                                sprite.setMode(spawnMode);
                                sprite.setRank(rank);
                                sprite.setSizeScale(density << 16);
                                // Degrees are mapped so that a full turn is 65536: 90 becomes
                                // 90*65536/360 = 16384. The same conversion is used for every
                                // angle below.
                                sprite.setDirection((angle << 16) / 360);
                                sprite.setPending(pending);
                                sprite.setWait(wait);
                                // This check reads the world, so it relies on the setup record
                                // having been read already.
                                if (spawnMode == 0 && world.getMaxCount() == 0) {
                                    sprite.markPhase();
                                }
                                sprite.setActive(active);
                                break;
                            }

                            case 1: {
                                int angle = BfcReader.readInt();
                                sprite.setDirection((angle << 16) / 360);
                                sprite.setActive(active);
                                break;
                            }

                            case 2: {
                                int trapMode = BfcReader.readInt();
                                int fireAngle = BfcReader.readInt();
                                sprite.setRank(trapMode);
                                sprite.setDirection((fireAngle << 16) / 360);
                                sprite.setActive(active);
                                break;
                            }

                            case 6:
                            case 11:
                            case 12:
                                sprite.setActive(active);
                                break;

                            case 5:
                            case 16: {
                                int patrolMode = BfcReader.readInt();
                                int phaseA = BfcReader.readInt();
                                int phaseB = BfcReader.readInt();
                                sprite.setTurnSpeed(patrolMode);
                                sprite.setDirection((phaseA << 16) / 360);
                                sprite.setFrameOffset(phaseB);
                                sprite.setActive(active);
                                break;
                            }

                            case 3:
                                if (sprite.getKind() == 0) {
                                    // Only kind-0 sprites get this emitter. Its x offset is
                                    // radiusX*192>>9, three eighths of the radius, so a radius of
                                    // 0x100000 gives 0x60000.
                                    ParticleEmitter em = new ParticleEmitter(ParticleSystem.get(4), 2, 200);
                                    em.setOffsetX(sprite.getRadiusX() * 192 >> 9);
                                    em.setScale(8192, 4096, 0);
                                    em.setColor(0, 65536, -32, 64);
                                    em.startEmitter(-1, sprite.getX(), sprite.getY(), 0, 0, 0);
                                    sprite.setOverlayA(em);
                                }
                                sprite.setActive(active);
                                break;

                            case 4: {
                                int arcAngle = BfcReader.readInt();
                                sprite.setSizeScale(arcAngle << 16);
                                sprite.setActive(active);
                                break;
                            }

                            case 7: { // sprite carrying a configurable particle emitter
                                int emitterMode = BfcReader.readInt();
                                int systemId = BfcReader.readInt();
                                int interval = BfcReader.readInt();
                                int capacity = BfcReader.readInt();
                                int rotation = BfcReader.readInt();
                                int rotationStep = BfcReader.readInt();
                                // Angle limits and the four colour values get the degree
                                // conversion; speeds are shifted left 16 when applied.
                                int angleMin = (BfcReader.readInt() << 16) / 360;
                                int angleMax = (BfcReader.readInt() << 16) / 360;
                                int speedMin = BfcReader.readInt();
                                int speedMax = BfcReader.readInt();
                                int scale0 = BfcReader.readInt();
                                int scale1 = BfcReader.readInt();
                                int scale2 = BfcReader.readInt();
                                int scale3 = BfcReader.readInt();
                                int color0 = (BfcReader.readInt() << 16) / 360;
                                int color1 = (BfcReader.readInt() << 16) / 360;
                                int color2 = (BfcReader.readInt() << 16) / 360;
                                int color3 = (BfcReader.readInt() << 16) / 360;
                                int fade0 = BfcReader.readInt();
                                int fade1 = BfcReader.readInt();
                                int fade2 = BfcReader.readInt();
                                int fade3 = BfcReader.readInt();
                                int lifeMin = BfcReader.readInt();
                                int lifeMax = BfcReader.readInt();
                                int emitMode = BfcReader.readInt();
                                ParticleEmitter em = new ParticleEmitter(ParticleSystem.get(systemId), emitterMode, capacity);
                                em.setOffset(sprite.getRadiusX(), sprite.getRadiusY());
                                em.setEndOffset(rotation << 16, rotationStep);
                                em.setAngleRange(angleMin, angleMax);
                                em.setSpeed(speedMin << 16, speedMax << 16);
                                // Each group of four values is applied only if at least one is
                                // non-zero, so an all-zero group skips its setter. setScale
                                // receives the first three scale values.
                                if (scale0 != 0 || scale1 != 0 || scale2 != 0 || scale3 != 0) {
                                    em.setScale(scale0, scale1, scale2);
                                }
                                if (color0 != 0 || color1 != 0 || color2 != 0 || color3 != 0) {
                                    em.setColor(color0, color1, color2, color3);
                                }
                                if (fade0 != 0 || fade1 != 0 || fade2 != 0 || fade3 != 0) {
                                    em.setTint(fade0, fade1, fade2, fade3);
                                }
                                em.setBaseLife(lifeMin, lifeMax);
                                em.setAngularSpeed(emitMode);
                                sprite.setOverlayA(em);
                                // The interval field is stored as the sprite's layer.
                                sprite.setLayer(interval);
                                sprite.setActive(active);
                                break;
                            }

                            case 8: {
                                int angle = BfcReader.readInt();
                                int speed = BfcReader.readInt();
                                int gap = BfcReader.readInt();
                                sprite.setDirection((angle << 16) / 360);
                                sprite.setAnimFrame(speed << 16);
                                sprite.setAnchorX(gap);
                                // Size scale is half of radiusX, read after setSize has run.
                                sprite.setSizeScale(sprite.getRadiusX() >> 1);
                                sprite.setActive(active);
                                break;
                            }

                            case 9: {
                                int bounces = BfcReader.readInt();
                                int spawnAngle = BfcReader.readInt();
                                int spawnSpeed = BfcReader.readInt();
                                sprite.setSizeScale(bounces << 16);
                                sprite.setDirection((spawnAngle << 16) / 360);
                                sprite.setAnchorY(spawnSpeed);
                                sprite.setActive(active);
                                break;
                            }

                            case 10: {
                                int targetMode = BfcReader.readInt();
                                int fireDelay = BfcReader.readInt();
                                sprite.setAnchorZ(targetMode);
                                sprite.setMaxTargets(fireDelay);
                                sprite.setActive(active);
                                break;
                            }

                            case 13: {
                                int delay = BfcReader.readInt();
                                int autoDelay = BfcReader.readInt();
                                boolean flag = (BfcReader.readByte() != 0);
                                sprite.setStartDelay(delay);
                                sprite.setEventTick(autoDelay);
                                sprite.setLooping(flag);
                                sprite.setActive(active);
                                break;
                            }

                            case 14: {
                                int itemCount = BfcReader.readInt();
                                sprite.setEnergy(itemCount);
                                sprite.setActive(active);
                                break;
                            }

                            case 15: {
                                int angle = BfcReader.readInt();
                                int density = BfcReader.readInt();
                                sprite.setDirection((angle << 16) / 360);
                                sprite.setLevel(density);
                                sprite.setActive(active);
                                break;
                            }

                            default:
                                // An unrecognised id nulls the sprite, which ends both the list
                                // and the load below.
                                sprite = null;
                                break;
                        }

                        if (sprite == null) {
                            running = false;
                            // This break leaves the sprite-list loop, and with running false the
                            // outer record loop stops too.
                            break;
                        }

                        // Type 5 and 16 sprites go to the background, type 13 sprites to the
                        // overlays, and every other type to the sprite list.
                        switch (sprite.getType()) {
                            case 5:
                            case 16:
                                world.addBackground(sprite);
                                break;

                            case 13:
                                world.addOverlay(sprite);
                                break;

                            default:
                                world.addSprite(sprite);
                                break;
                        }
                    }
                    // an unknown sprite type aborts loading without registering
                    if (running) {
                        // The registry is sized from the summed listener counts, and only when the
                        // whole list was read.
                        EffectParameter.initRegistry(spriteCount);
                    }
                    break;
                }

                case 3: { // event list
                    int typeCode;
                    // Event entries end at a typeCode of -1. Each has a common header followed by
                    // fields that depend on the type.
                    while ((typeCode = BfcReader.readInt()) != -1) {
                        int propertyId = BfcReader.readInt();
                        boolean active = (BfcReader.readByte() != 0);
                        int channel = BfcReader.readInt();
                        int value = BfcReader.readInt();
                        EffectParameter cmd = new EffectParameter(typeCode);
                        // propertyId becomes the command's value, which is later used as the id of
                        // the sprite that gets the command as a listener.
                        cmd.setValue(propertyId);
                        cmd.setActive(active);
                        cmd.setChannel(channel);
                        cmd.setTag(value);
                        switch (typeCode) {
                            case 0: {
                                int a = BfcReader.readInt();
                                int b = BfcReader.readInt();
                                cmd.setTarget(a);
                                cmd.setStep(b);
                                EffectParameter.register(cmd);
                                break;
                            }

                            case 1: {
                                int group = BfcReader.readInt();
                                boolean arg3 = (BfcReader.readByte() != 0);
                                cmd.setGroup(group);
                                cmd.setLooping(arg3);
                                EffectParameter.register(cmd);
                                break;
                            }

                            case 2: {
                                int dx = BfcReader.readInt();
                                int dy = BfcReader.readInt();
                                int dz = BfcReader.readInt();
                                int a = BfcReader.readInt();
                                int b = BfcReader.readInt();
                                cmd.setOffsetX(dx << 16);
                                cmd.setOffsetY(dy << 16);
                                // dz gets the degree conversion, while dx and dy get only the
                                // 16-bit shift.
                                cmd.setOffsetZ((dz << 16) / 360);
                                cmd.setRate(a);
                                cmd.setCurve(b);
                                EffectParameter.register(cmd);
                                break;
                            }

                            case 3: {
                                int targetId = BfcReader.readInt();
                                boolean arg3 = (BfcReader.readByte() != 0);
                                // Type 3 stores the lookup result as it is, whereas type 5 below
                                // ends the load when its source sprite is missing.
                                Actor related = world.findSpriteById(targetId);
                                cmd.setListener(related);
                                cmd.setFlag(arg3);
                                EffectParameter.register(cmd);
                                break;
                            }

                            case 4: {
                                int a = BfcReader.readInt();
                                int b = BfcReader.readInt();
                                cmd.setGroup(a);
                                cmd.setDelay(b);
                                EffectParameter.register(cmd);
                                break;
                            }

                            case 5: {
                                int srcId = BfcReader.readInt();
                                Actor source = world.findSpriteById(srcId);
                                if (source == null) {
                                    cmd = null;
                                    break;
                                }
                                cmd.setSource(source);
                                EffectParameter.register(cmd);
                                break;
                            }

                            case 6: {
                                int a = BfcReader.readInt();
                                int b = BfcReader.readInt();
                                // These pivot values drive EffectController.handleCommand for
                                // event 0x1003: 1 adds pivot Y to the world budget, and 2 triggers
                                // all.
                                cmd.setPivotX(a);
                                cmd.setPivotY(b);
                                EffectParameter.register(cmd);
                                break;
                            }

                            default:
                                cmd = null;
                                break;
                        }
                        if (cmd == null) {
                            running = false;
                            break;
                        }
                        // The command is attached to the sprite named by its value, and a missing
                        // sprite stops loading.
                        Actor target = world.findSpriteById(cmd.getValue());
                        if (target == null) {
                            running = false;
                            break;
                        }
                        target.addListener(cmd);
                    }
                    break;
                }

                case 4: // end of scene
                    running = false;
                    break;

                default:
                    break;
            }
        }
        // Unmuting and activation run on every path after a successful open, including an early
        // stop.
        world.setMuted(false);
        world.setActive(true);
        return world;
    }
}
