/*
 * Resolves kart contacts against round actors and against rotated rectangular barriers, in 16.16
 * fixed point. Each resolution pushes the kart out of the overlap through its physics
 * accumulator's offset, adds an impulse along the contact normal, fires event 0 on both actors and
 * asks EffectController for a movement sound scaled by the contact speed. For rectangles, resolve
 * finds the nearest edge or corner. The slide variant then accounts for the barrier's own spin
 * through applyContact, while the plain variant uses only the relative velocity through
 * applyRepulsion.
 */
package app.game.effects;

import app.game.FixedMath;
import app.math.TrigTable;
import app.render.Painter;

public final class KartCollision {

    /**
     * The impulse is twice the relative normal speed, since multiplying by 256 and shifting right
     * by 23 is a net shift of 15 on a 16.16 normal: nx 65536 with relVelDot 1000 gives 2000. The
     * signed relVelDot is returned as the sound speed.
     */
    private static int applyRepulsion(Actor actor, Actor other, int nx, int ny) {
        int relVelDot = Painter.dotProduct(actor.getVelX() - other.getVelX(),
                actor.getVelY() - other.getVelY(), nx, ny);
        int impulseX = (int)((nx * ((long)Math.abs(relVelDot)) * 256L) >> 23);
        int impulseY = (int)((ny * ((long)Math.abs(relVelDot)) * 256L) >> 23);
        actor.getPhysics().accumulate(impulseX, impulseY, other.getType());
        actor.triggerEvent(0);
        other.triggerEvent(0);
        return relVelDot;
    }

    /**
     * Treats the barrier as spinning about its center. The surface velocity at the contact is the
     * radius turned a quarter turn times the angular rate, and its normal part angImpulse is
     * combined with the kart's velocity to give the normal impulse. Returns the larger of the two
     * magnitudes as the contact speed.
     */
    private static int applyContact(Actor kart, Actor barrier, int nx, int ny, int contactX, int contactY) {
        int dx = contactX - barrier.getX();
        int dy = contactY - barrier.getY();

        int dist = FixedMath.hypotFixed(dx, dy);
        int result = 0;
        // A contact exactly at the barrier center has no lever arm, so no impulse is applied and 0
        // is returned.
        if (dist > 0) {
            int perpX = (int)(((long)dx << 16) / dist);
            int perpY = (int)(((long)dy << 16) / dist);

            int angVel = (int)(((barrier.getTurnRate() * 415870L) >> 16));

            long angImpulse = Painter.dotProductWide(
                    (int)((dy * (long)angVel) >> 16),
                    (int)((-dx * (long)angVel) >> 16),
                    nx, ny);
            long normalImpulse = Math.abs(Painter.dotProductWide(
                    (int)((nx * angImpulse) >> 16) - kart.getVelX(),
                    (int)((ny * angImpulse) >> 16) - kart.getVelY(),
                    nx, ny));
            // crossCheck is the normal's component across the radius; the factor 122880 -
            // |crossCheck| runs from 1.875 down to 0.875 in 16.16.
            int crossCheck = Painter.dotProduct(nx, ny, perpY, -perpX);
            int frictionReduction = 122880 - Math.abs(crossCheck);
            int impulseX = (int)(((normalImpulse * nx) * frictionReduction) >> 32);
            int impulseY = (int)(((normalImpulse * ny) * frictionReduction) >> 32);
            kart.getPhysics().accumulate(impulseX, impulseY, barrier.getType());
            // The same cross component, divided by the lever arm dist, becomes a turn amount in
            // the barrier's accumulator.
            int turnAmount = (int)(((normalImpulse * crossCheck * 57344L) / dist) / 415870L);
            barrier.getPhysics().addSample(true);
            barrier.getPhysics().addTime(turnAmount);
            long maxImpulse = Math.abs(angImpulse);
            if (maxImpulse > Math.abs(normalImpulse)) maxImpulse = Math.abs((int)angImpulse);
            else maxImpulse = Math.abs((int)normalImpulse);
            result = (int)maxImpulse;
        }
        return result;
    }

    /**
     * dist must be nonzero, since it divides. The actor moves back by the full overlap, opposite
     * to (dx, dy); widths 10 and 12 at dist 18 move it 4. The impulse is the normal speed times (1
     * + bounce), so bounce 32768 gives 1.5 times, plus drag times the velocity.
     */
    public static void resolveCircleOverlap(Actor actor, Actor other, int dx, int dy, int dist, int bounce, int drag) {
        int overlap = actor.getWidth() + other.getWidth() - dist;
        int nx = (int)(((long)dx << 16) / dist);
        int ny = (int)(((long)dy << 16) / dist);
        actor.getPhysics().addSample(false);
        actor.getPhysics().addOffset(-(int)(((long)nx * overlap) >> 16), -(int)(((long)ny * overlap) >> 16));
        int speed = Math.abs(Painter.dotProduct(actor.getVelX(), actor.getVelY(), nx, ny));
        int impulseX = (int)(((long)nx * speed * (65536 + bounce)) >> 32);
        int impulseY = (int)(((long)ny * speed * (65536 + bounce)) >> 32);
        if (drag != 0) {
            impulseX += (int)(((long)actor.getVelX() * drag) >> 16);
            impulseY += (int)(((long)drag * actor.getVelY()) >> 16);
        }
        actor.getPhysics().accumulate(-impulseX, -impulseY, other.getType());
        actor.triggerEvent(0);
        other.triggerEvent(0);
        EffectController.playMovementSound(actor, other, speed);
    }

    public final void resolvePlain(Actor a, Actor b) {
        resolve(a, b, false);
    }

    public final void resolveSlide(Actor a, Actor b) {
        resolve(a, b, true);
    }

    private static void resolve(Actor kart, Actor barrier, boolean directional) {
        // Maps the 16-bit barrier angle to 0..359 for the trig table.
        int angleDeg = (((barrier.getAngle() & 0xFFFF) * 360) >> 16);
        int halfWidth = barrier.getRadiusX() >> 1;
        int halfHeight = barrier.getRadiusY() >> 1;

        int kartX = kart.getX();
        int kartY = kart.getY();

        int cosA = TrigTable.getCos(angleDeg);
        int sinA = TrigTable.getSin(angleDeg);
        // Half extents along the barrier's width and height axes, rotated by its angle; adding
        // them to and subtracting them from the center gives the four edge midpoints.
        int rightOffX = (int)(((long)sinA * halfWidth) >> 16);
        int rightOffY = (int)(((long)cosA * halfWidth) >> 16);
        int downOffX = (int)(((long)(-cosA) * halfHeight) >> 16);
        int downOffY = (int)(((long)sinA * halfHeight) >> 16);

        int rightX = barrier.getX() + rightOffX;
        int rightY = barrier.getY() + rightOffY;
        int leftX  = barrier.getX() - rightOffX;
        int leftY  = barrier.getY() - rightOffY;
        int topX   = barrier.getX() + downOffX;
        int topY   = barrier.getY() + downOffY;
        int botX   = barrier.getX() - downOffX;
        int botY   = barrier.getY() - downOffY;

        // projectOntoSegment returns the 16.16 position along the segment and leaves the delta,
        // nearest point and distance in Painter's static fields, so each result is copied before
        // the second call overwrites them.
        int horizT = Painter.projectOntoSegment(kart.getX(), kart.getY(), topX, topY, botX, botY);
        int horizDX = Painter.deltaX;
        int horizDY = Painter.deltaY;
        int horizEdgeX = Painter.nearestX;
        int horizEdgeY = Painter.nearestY;
        int horizEdgeDist = Painter.nearestAngle;

        int vertT = Painter.projectOntoSegment(kart.getX(), kart.getY(), rightX, rightY, leftX, leftY);
        int vertDX = Painter.deltaX;
        int vertDY = Painter.deltaY;
        int vertEdgeX = Painter.nearestX;
        int vertEdgeY = Painter.nearestY;
        int vertEdgeDist = Painter.nearestAngle;

        // A t in 0..65536 means the kart lies beside that axis segment rather than past one of its
        // ends.
        boolean onHorizEdge = horizT >= 0 && horizT <= 65536;
        boolean onVertEdge = vertT >= 0 && vertT <= 65536;

        // Past the ends of both axes, a t below 32768 picks the segment's first endpoint, e.g.
        // vertT 70000 takes the left side and horizT -5000 the top.
        if (!onHorizEdge && !onVertEdge) {
            // nearest corner of the rotated box
            int cornerX = barrier.getX();
            int cornerY = barrier.getY();
            if (vertT < 32768) {
                cornerX += rightOffX;
                cornerY += rightOffY;
            } else {
                cornerX -= rightOffX;
                cornerY -= rightOffY;
            }

            if (horizT < 32768) {
                cornerY += downOffY;
                cornerX += downOffX;
            } else {
                cornerY -= downOffY;
                cornerX -= downOffX;
            }

            int dx = kartX - cornerX;
            int dy = kartY - cornerY;

            int dist = FixedMath.hypotFixed(dx, dy);
            // Only a corner closer than the kart's width counts; depth pushes the kart out along
            // the corner-to-kart normal.
            if (dist > 0 && dist < kart.getWidth()) {
                int nx = (int)(((long)dx << 16) / dist);
                int ny = (int)(((long)dy << 16) / dist);
                int depth = kart.getWidth() - dist;
                kart.getPhysics().addSample(true);
                kart.getPhysics().addOffset(
                        (int)((nx * (long)depth) >> 16) + 0,
                        (int)((ny * (long)depth) >> 16) + 0);
                int speed;
                if (directional) {
                    speed = applyContact(kart, barrier, nx, ny, cornerX, cornerY);
                } else {
                    speed = applyRepulsion(kart, barrier, nx, ny);
                }
                kart.triggerEvent(0);
                barrier.triggerEvent(0);
                EffectController.playMovementSound(kart, barrier, speed);
            }
        } else if (onHorizEdge && horizEdgeDist < kart.getWidth() + halfWidth && horizEdgeDist > 0) {
            int nx = (int)(((long)horizDX << 16) / horizEdgeDist);
            int ny = (int)(((long)horizDY << 16) / horizEdgeDist);
            int projectedX = (int)((nx * ((long)(kart.getWidth() + halfWidth))) >> 16) + horizEdgeX - kartX;
            int projectedY = (int)((ny * ((long)(kart.getWidth() + halfWidth))) >> 16) + horizEdgeY - kartY;
            kart.getPhysics().addSample(true);
            kart.getPhysics().addOffset(projectedX, projectedY);
            int speed;
            if (directional) {
                speed = applyContact(kart, barrier, nx, ny,
                        horizEdgeX + (int)(((long)nx * halfWidth) >> 16),
                        horizEdgeY + (int)(((long)ny * halfWidth) >> 16));
            } else {
                speed = applyRepulsion(kart, barrier, nx, ny);
            }
            kart.triggerEvent(0);
            barrier.triggerEvent(0);
            EffectController.playMovementSound(kart, barrier, speed);
        } else if (onVertEdge && vertEdgeDist < kart.getWidth() + halfHeight && vertEdgeDist > 0) {
            int nx = (int)(((long)vertDX << 16) / vertEdgeDist);
            int ny = (int)(((long)vertDY << 16) / vertEdgeDist);
            int projectedX = (int)((nx * ((long)(kart.getWidth() + halfHeight))) >> 16) + vertEdgeX - kartX;
            int projectedY = (int)(((kart.getWidth() + halfHeight) * (long)ny) >> 16) + vertEdgeY - kartY;
            kart.getPhysics().addSample(true);
            kart.getPhysics().addOffset(projectedX, projectedY);
            int speed;
            if (directional) {
                speed = applyContact(kart, barrier, nx, ny,
                        vertEdgeX + (int)(((long)nx * halfHeight) >> 16),
                        vertEdgeY + (int)(((long)ny * halfHeight) >> 16));
            } else {
                speed = applyRepulsion(kart, barrier, nx, ny);
            }
            kart.triggerEvent(0);
            barrier.triggerEvent(0);
            EffectController.playMovementSound(kart, barrier, speed);
        }
    }
}
