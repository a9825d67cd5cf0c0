/*
 * Resolves kart contacts by pushing actor A out of overlap and recording the correction and
 * impulses in its MotionAccumulator, instead of setting its position directly. collide handles two
 * circles. bump and bumpWithSlide treat actor B as a rotated box and differ only in whether B is
 * also spun. Each resolved contact resets both actors' rest timers and passes a strength value to
 * EffectController.spawnSmoke.
 */
package app.effect2;

import app.achievement.FixedMath;
import app.sound.SliderLayout;
import app.util2.SinTable;

public final class KartCollision {

    private static int applyImpulse(Actor actorA, Actor actorB, int nx, int ny) {
        // Relative velocity of A against B, projected on the unit normal (65536 is one).
        int dot = SliderLayout.dotProduct(actorA.getVelocityX() - actorB.getVelocityX(), actorA.getVelocityY() - actorB.getVelocityY(), nx, ny);
        // The impulse always points along +n whatever the sign of dot. Multiplying by 256 and
        // shifting by 23 is a net shift of 15, twice n*|dot| >> 16.
        int impulseX = (int) ((long) nx * Math.abs(dot) * 256L >> 23);
        int impulseY = (int) ((long) ny * Math.abs(dot) * 256L >> 23);
        actorA.getMotion().addSample(impulseX, impulseY, actorB.getCollisionType());
        actorA.setRestTimer(0);
        actorB.setRestTimer(0);
        return dot;
    }

    private static int resolveEdgeContact(Actor actorA, Actor actorB, int contactNX, int contactNY, int contactX, int contactY) {
        int dx = contactX - actorB.getX();
        int dy = contactY - actorB.getY();
        int len = FixedMath.length(dx, dy);
        int result;
        if (len > 0) {
            int ux = (int) (((long) dx << 16) / len);
            int uy = (int) (((long) dy << 16) / len);
            // B's spin becomes the velocity of the contact point, perpendicular to the lever arm
            // from B's centre, and dot is its component along the normal.
            int speedBias = (int)(actorB.getSpin() * 415870L >> 16);
            long dot = SliderLayout.dotProductLong(
                    (int)((long) dy * speedBias >> 16),
                    (int)((long) -dx * speedBias >> 16),
                    contactNX, contactNY);
            // absDot is the normal speed of A relative to that moving contact point.
            long absDot = Math.abs(SliderLayout.dotProductLong(
                    (int) (contactNX * dot >> 16) - actorA.getVelocityX(),
                    (int) (contactNY * dot >> 16) - actorA.getVelocityY(),
                    contactNX, contactNY));
            int angularDot = SliderLayout.dotProduct(contactNX, contactNY, uy, -ux);
            // The scale falls from 122880 to 57344 as the normal lines up with the arm's
            // perpendicular. So the more the contact can turn B, the less push A receives.
            int impulseScale = 122880 - Math.abs(angularDot);
            int impulseX = (int) (contactNX * absDot * impulseScale >> 32);
            int impulseY = (int) (contactNY * absDot * impulseScale >> 32);
            actorA.getMotion().addSample(impulseX, impulseY, actorB.getCollisionType());
            int angImpulse = (int) (angularDot * absDot * 57344L / len / 415870L);
            actorB.getMotion().recordFlag(true);
            actorB.getMotion().addRotation(angImpulse);
            // Returns the larger of the two normal speeds as smoke strength. A contact at B's
            // exact centre gives 0 and applies nothing.
            result = Math.abs(dot) > Math.abs(absDot) ? Math.abs((int) dot) : Math.abs((int) absDot);
        } else {
            result = 0;
        }
        return result;
    }

    public static void collide(Actor actorA, Actor actorB, int dx, int dy, int dist, int phase, int damping) {
        int penetration = actorA.getRadius() + actorB.getRadius() - dist;
        // dx and dy point from A toward B, and dist must be non-zero because it divides. A is
        // moved back by the whole penetration.
        int ux = (int) (((long) dx << 16) / dist);
        int uy = (int) (((long) dy << 16) / dist);
        actorA.getMotion().recordFlag(false);
        actorA.getMotion().addOffset(
                -((int)((long) ux * penetration >> 16)),
                -((int)((long) uy * penetration >> 16)));
        int dot = Math.abs(SliderLayout.dotProduct(actorA.getVelocityX(), actorA.getVelocityY(), ux, uy));
        // phase acts as restitution in 16.16: 0 removes |dot| along u and 65536 removes twice
        // that. Because |dot| is used, the push is always away from B.
        int impulseX = (int)((long) ux * dot * (65536 + phase) >> 32);
        int impulseY = (int)((long) uy * dot * (65536 + phase) >> 32);
        if (damping != 0) {
            // damping also removes damping/65536 of A's whole velocity; for example, 6554 takes
            // off about a tenth.
            impulseX += (int)((long) actorA.getVelocityX() * damping >> 16);
            impulseY += (int)((long) damping * actorA.getVelocityY() >> 16);
        }
        actorA.getMotion().addSample(-impulseX, -impulseY, actorB.getCollisionType());
        actorA.setRestTimer(0);
        actorB.setRestTimer(0);
        EffectController.spawnSmoke(actorA, actorB, dot);
    }

    // Pushes the round actorA out of the rotated box actorB (sides, then corners).
    private static void resolveCollision(Actor actorA, Actor actorB, boolean slide) {
        // The 16-bit angle is scaled to 0..359 for SinTable. e is the half-width axis and f the
        // half-height axis, and p1-p2 and p3-p4 are the segments through B's centre along them.
        int angle = (actorB.getAngle() & 0xFFFF) * 360 >> 16;
        int halfW = actorB.getWidth() >> 1;
        int halfH = actorB.getHeight() >> 1;
        int ax = actorA.getX();
        int ay = actorA.getY();
        int cosA = SinTable.cos(angle);
        int sinA = SinTable.sin(angle);
        int ex = (int)((long) sinA * halfW >> 16);
        int ey = (int)((long) cosA * halfW >> 16);
        int fx = (int)((long) -cosA * halfH >> 16);
        int fy = (int)((long) sinA * halfH >> 16);
        int p1x = actorB.getX() + ex, p1y = actorB.getY() + ey;
        int p2x = actorB.getX() - ex, p2y = actorB.getY() - ey;
        int p3x = actorB.getX() + fx, p3y = actorB.getY() + fy;
        int p4x = actorB.getX() - fx, p4y = actorB.getY() - fy;
        int t0 = SliderLayout.projectPoint(actorA.getX(), actorA.getY(), p3x, p3y, p4x, p4y);
        // projectPoint reports through SliderLayout's static fields, so each result is copied out
        // before the next call overwrites them. t is the 0..65536 position along the segment, and
        // angle is used as the distance from it.
        int ox0 = SliderLayout.offsetX, oy0 = SliderLayout.offsetY, px0 = SliderLayout.pointX, py0 = SliderLayout.pointY, fr0 = SliderLayout.angle;
        int t1 = SliderLayout.projectPoint(actorA.getX(), actorA.getY(), p1x, p1y, p2x, p2y);
        int ox1 = SliderLayout.offsetX, oy1 = SliderLayout.offsetY, px1 = SliderLayout.pointX, py1 = SliderLayout.pointY, fr1 = SliderLayout.angle;
        boolean hit0 = (t0 >= 0 && t0 <= 65536) != false;
        boolean hit1 = (t1 >= 0 && t1 <= 65536) != false;
        int impulse;
        // A projects onto neither segment, so the nearest corner is tested. Each t below the
        // midpoint picks the plus end; for example, t1 10000 and t0 50000 give corner B + e - f.
        if (!hit0 && !hit1) {
            int bx = actorB.getX(), by = actorB.getY();
            int contactX, contactY;
            if (t1 < 32768) {
                contactX = bx + ex;
                contactY = by + ey;
            } else {
                contactX = bx - ex;
                contactY = by - ey;
            }
            if (t0 < 32768) {
                contactY += fy;
                contactX += fx;
            } else {
                contactY -= fy;
                contactX -= fx;
            }
            int dx = ax - contactX;
            int dy = ay - contactY;
            int dist = FixedMath.length(dx, dy);
            // Only a true overlap with the corner is pushed out, by the remaining gap along the
            // corner-to-A direction; zero distance is skipped.
            if (dist > 0 && dist < actorA.getRadius()) {
                int nx = (int)(((long)dx << 16) / dist);
                int ny = (int)(((long)dy << 16) / dist);
                int overlap = actorA.getRadius() - dist;
                actorA.getMotion().recordFlag(true);
                actorA.getMotion().addOffset(
                        (int)((long) nx * overlap >> 16) + 0,
                        (int)((long) ny * overlap >> 16) + 0);
                impulse = slide
                        ? resolveEdgeContact(actorA, actorB, nx, ny, contactX, contactY)
                        : applyImpulse(actorA, actorB, nx, ny);
                actorA.setRestTimer(0);
                actorB.setRestTimer(0);
                EffectController.spawnSmoke(actorA, actorB, impulse);
            }
        } else if (hit0 && fr0 < actorA.getRadius() + halfW && fr0 > 0) {
            int nx = (int)(((long) ox0 << 16) / fr0);
            int ny = (int)(((long) oy0 << 16) / fr0);
            int rx = (int)((long) nx * (actorA.getRadius() + halfW) >> 16) + px0 - ax;
            int ry = (int)((long) ny * (actorA.getRadius() + halfW) >> 16) + py0 - ay;
            actorA.getMotion().recordFlag(true);
            actorA.getMotion().addOffset(rx, ry);
            impulse = slide
                    ? resolveEdgeContact(actorA, actorB, nx, ny, px0 + (int)((long)nx * halfW >> 16), py0 + (int)((long)ny * halfW >> 16))
                    : applyImpulse(actorA, actorB, nx, ny);
            actorA.setRestTimer(0);
            actorB.setRestTimer(0);
            EffectController.spawnSmoke(actorA, actorB, impulse);
        } else if (hit1 && fr1 < actorA.getRadius() + halfH && fr1 > 0) {
            int nx = (int)(((long) ox1 << 16) / fr1);
            int ny = (int)(((long) oy1 << 16) / fr1);
            int rx = (int)((long) nx * (actorA.getRadius() + halfH) >> 16) + px1 - ax;
            int ry = (int)((long)(actorA.getRadius() + halfH) * ny >> 16) + py1 - ay;
            actorA.getMotion().recordFlag(true);
            actorA.getMotion().addOffset(rx, ry);
            impulse = slide
                    ? resolveEdgeContact(actorA, actorB, nx, ny, px1 + (int)((long)nx * halfH >> 16), py1 + (int)((long)ny * halfH >> 16))
                    : applyImpulse(actorA, actorB, nx, ny);
            actorA.setRestTimer(0);
            actorB.setRestTimer(0);
            EffectController.spawnSmoke(actorA, actorB, impulse);
        }
    }

    public final void bump(Actor actorA, Actor actorB) {
        resolveCollision(actorA, actorB, false);
    }

    public final void bumpWithSlide(Actor actorA, Actor actorB) {
        resolveCollision(actorA, actorB, true);
    }
}
