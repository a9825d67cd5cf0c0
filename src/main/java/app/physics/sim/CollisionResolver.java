/*
 * Pushes a round actor out of overlap with another round actor (collide) or with a rotated
 * rectangle (collideFast, collideExact), and records each correction on the actors' motion
 * records. Each resolution adds a positional offset and a sample to a's record. It also adds a
 * velocity change through accumulate, keyed by b's type, plays action 0 on both actors and emits
 * dust scaled by the contact strength. The rectangle path finds the nearest face or corner with
 * two segment projections. It then hands the impulse to pushSprite in fast mode, or to
 * measureContact in exact mode, which also gives b a spin from the lever arm.
 */
package app.physics.sim;

import app.effects.LayoutUtil;
import app.leaderboard.service.FriendsCallback;
import app.util.tables.AngleTable;

public final class CollisionResolver {
    /**
     * Impulse along the unit normal (tx, ty), taken from the velocity of a relative to b.
     * Multiplying by 256 and shifting by 23 equals a shift by 15. So a unit normal of 65536 with
     * |bounce| 1000 gives an impulse of 2000, twice the closing speed. Returns the signed closing
     * speed, which callers pass on as dust strength.
     */
    private static int pushSprite(Actor a, Actor b, int tx, int ty) {
        int bounce = LayoutUtil.dotScaled(a.getVelX() - b.getVelX(), a.getVelY() - b.getVelY(), tx, ty);
        int impx = (int) ((long) tx * (long) Math.abs(bounce) * 256 >> 23);
        int impy = (int) ((long) ty * (long) Math.abs(bounce) * 256 >> 23);

        a.getMotion().accumulate(impx, impy, b.getType());
        a.playAction(0);
        b.playAction(0);

        return bounce;
    }

    /**
     * (cx, cy) is the contact point on b. When it coincides with b's centre, rdist is 0, nothing
     * is applied and 0 is returned.
     */
    private static int measureContact(Actor a, Actor b, int tx, int ty, int cx, int cy) {
        int rdx = cx - b.getX();
        int rdy = cy - b.getY();
        int rdist = FriendsCallback.fixedMagnitude(rdx, rdy);
        int out = 0;

        if (rdist > 0) {
            // Unit radius from b's centre to the contact, with 65536 meaning length one.
            int nx = (int) (((long) rdx << 16) / rdist);
            int ny = (int) (((long) rdy << 16) / rdist);
            int spin = (int) ((long) b.getSpin() * 415870 >> 16);
            // Speed that b's own spin gives the contact point along the normal, from the radius
            // turned a quarter and scaled by spin.
            long faceCheck = LayoutUtil.dotProductLong((int) ((long) rdy * (long) spin >> 16),
                    (int) ((long) -rdx * (long) spin >> 16), tx, ty);
            // Closing speed of a along the normal relative to the moving surface. It is taken as a
            // magnitude so the impulse always points along (tx, ty).
            long raw = Math.abs(LayoutUtil.dotProductLong((int) ((long) tx * faceCheck >> 16) - a.getVelX(),
                    (int) ((long) ty * faceCheck >> 16) - a.getVelY(), tx, ty));

            // Lever arm: the normal's component across the radius. A normal lying along the radius
            // gives 0, so the full factor 122880 applies to the impulse and no torque results.
            int side = LayoutUtil.dotScaled(tx, ty, ny, -nx);
            int flow = (int) ((long) tx * raw * (122880 - Math.abs(side)) >> 32);
            int fly = (int) ((long) ty * raw * (122880 - Math.abs(side)) >> 32);

            a.getMotion().accumulate(flow, fly, b.getType());

            // Torque grows with the lever arm and shrinks with distance from b's centre. b also
            // gets a flagged sample so its record counts this hit.
            int torque = (int) ((long) side * raw * 57344L / rdist / 415870L);
            b.getMotion().addSample(true);
            b.getMotion().addRotation(torque);

            // Dust strength is the larger of the surface speed and the closing speed.
            out = Math.abs(faceCheck) > Math.abs(raw) ? Math.abs((int) faceCheck) : Math.abs((int) raw);
        }

        return out;
    }

    /**
     * dx, dy point from a to b, and dist must be non-zero because it divides. getBaseWidth acts as
     * a radius here, so overlap is how deep the two circles intersect.
     */
    public static void collide(Actor a, Actor b, int dx, int dy, int dist, int shove, int slide) {
        int overlap = a.getBaseWidth() + b.getBaseWidth() - dist;
        int snx = (int) (((long) dx << 16) / dist);
        int sny = (int) (((long) dy << 16) / dist);

        // Unflagged sample: it counts toward averaging without marking a hit.
        a.getMotion().addSample(false);
        // Moves a back against the normal by the overlap, so the circles just touch.
        a.getMotion().addOffset(-(int) ((long) snx * (long) overlap >> 16),
                -(int) ((long) sny * (long) overlap >> 16));

        int bounce = Math.abs(LayoutUtil.dotScaled(a.getVelX(), a.getVelY(), snx, sny));
        // shove is an extra 16.16 fraction of the rebound. With a unit normal and bounce 500,
        // shove 0 gives 500 and shove 32768 gives 750.
        int sx = (int) ((long) snx * (long) bounce * (long) (65536 + shove) >> 32);
        int sy = (int) ((long) sny * (long) bounce * (long) (65536 + shove) >> 32);

        if (slide != 0) {
            // slide adds a 16.16 fraction of a's own velocity, independent of the normal.
            sx += (int) ((long) a.getVelX() * (long) slide >> 16);
            sy += (int) ((long) slide * (long) a.getVelY() >> 16);
        }

        a.getMotion().accumulate(-sx, -sy, b.getType());

        a.playAction(0);
        b.playAction(0);

        EffectManager.emitMovementDust(a, b, bounce);
    }

    private static void resolveContact(Actor a, Actor b, boolean exact) {
        // Maps b's 16-bit angle onto 0..359 for the sine and cosine table.
        int ang = (b.getAngle() & 65535) * 360 >> 16;
        int hw = b.getWidth() >> 1;
        int hh = b.getHeight() >> 1;
        int fullX = a.getX();
        int fullY = a.getY();
        int cs = AngleTable.getCosine(ang);
        int sn = AngleTable.getSine(ang);
        // Two half-extent vectors: (snX, csX) of length hw along one axis, and (csY, snY) of
        // length hh across it.
        int snX = (int) ((long) sn * (long) hw >> 16);
        int csX = (int) ((long) cs * (long) hw >> 16);
        int csY = (int) ((long) -cs * (long) hh >> 16);
        int snY = (int) ((long) sn * (long) hh >> 16);

        // These points are the midpoints of the rectangle's four sides. tl–br spans the rectangle
        // along the hw axis, and tr–bl spans it along the hh axis.
        int tlx = b.getX() + snX;
        int tly = b.getY() + csX;
        int brx = b.getX() - snX;
        int bry = b.getY() - csX;
        int trx = b.getX() + csY;
        int trry = b.getY() + snY;
        int blx = b.getX() - csY;
        int blry = b.getY() - snY;

        // projectOntoSegment leaves its offset, nearest point and distance in LayoutUtil's static
        // fields. So each result is copied into locals before the second call.
        int d_lR = LayoutUtil.projectOntoSegment(fullX, fullY, trx, trry, blx, blry);
        int lpx = LayoutUtil.dx;
        int lpy = LayoutUtil.dy;
        int lspx = LayoutUtil.pointX;
        int lspy = LayoutUtil.pointY;
        int ld = LayoutUtil.distance;

        int d_TR = LayoutUtil.projectOntoSegment(fullX, fullY, tlx, tly, brx, bry);
        int tpx = LayoutUtil.dx;
        int tpy = LayoutUtil.dy;
        int tspx = LayoutUtil.pointX;
        int tspy = LayoutUtil.pointY;
        int td = LayoutUtil.distance;

        // A projection parameter within 0..0x10000 means a's centre lies across that axis's span.
        boolean leftBit = d_lR >= 0 && d_lR <= 0x10000;
        boolean topBit = d_TR >= 0 && d_TR <= 0x10000;

        if (!leftBit && !topBit) {
            // Outside both edge spans: resolve against the nearest corner
            int ex = b.getX();
            int ey = b.getY();

            // Picks the corner from the half of each axis the projection fell in. Example: d_TR
            // 0x12000 and d_lR -0x1000 choose the centre minus (snX, csX) plus (csY, snY).
            if (d_TR < 0x8000) {
                ex += snX;
                ey += csX;
            } else {
                ex -= snX;
                ey -= csX;
            }

            if (d_lR < 32768L) {
                ey += snY;
                ex += csY;
            } else {
                ey -= snY;
                ex -= csY;
            }

            int ix = fullX - ex;
            int iy = fullY - ey;
            int id = FriendsCallback.fixedMagnitude(ix, iy);

            // Only a positive distance below the radius is resolved. A centre exactly on the
            // corner is skipped because it gives no push direction.
            if (id > 0 && id < a.getBaseWidth()) {
                int inx = (int) (((long) ix << 16) / id);
                int iny = (int) (((long) iy << 16) / id);
                // depth is how far a must move so it rests one radius from the corner.
                int depth = a.getBaseWidth() - id;

                a.getMotion().addSample(true);
                a.getMotion().addOffset((int) ((long) inx * (long) depth >> 16) + 0,
                        (int) ((long) iny * (long) depth >> 16) + 0);

                int out = exact ? measureContact(a, b, inx, iny, ex, ey) : pushSprite(a, b, inx, iny);

                a.playAction(0);
                b.playAction(0);

                EffectManager.emitMovementDust(a, b, out);
            }
        } else if (leftBit && ld < a.getBaseWidth() + hw && ld > 0) {
            int snx = (int) (((long) lpx << 16) / ld);
            int sny = (int) (((long) lpy << 16) / ld);

            // Offset that places a's centre the radius plus hw from the axis, along the outward
            // normal.
            int ix = (int) ((long) snx * (long) (a.getBaseWidth() + hw) >> 16) + lspx - fullX;
            int iy = (int) ((long) sny * (long) (a.getBaseWidth() + hw) >> 16) + lspy - fullY;

            a.getMotion().addSample(true);
            a.getMotion().addOffset(ix, iy);

            // The contact point handed to measureContact is the face point, hw out from the axis.
            int out = exact
                    ? measureContact(a, b, snx, sny, lspx + (int) ((long) snx * (long) hw >> 16),
                            lspy + (int) ((long) sny * (long) hw >> 16))
                    : pushSprite(a, b, snx, sny);

            a.playAction(0);
            b.playAction(0);

            EffectManager.emitMovementDust(a, b, out);
        } else if (topBit && td < a.getBaseWidth() + hh && td > 0) {
            int snx = (int) (((long) tpx << 16) / td);
            int sny = (int) (((long) tpy << 16) / td);

            int ix = (int) ((long) snx * (long) (a.getBaseWidth() + hh) >> 16) + tspx - fullX;
            int iy = (int) ((long) (a.getBaseWidth() + hh) * (long) sny >> 16) + tspy - fullY;

            a.getMotion().addSample(true);
            a.getMotion().addOffset(ix, iy);

            int out = exact
                    ? measureContact(a, b, snx, sny, tspx + (int) ((long) snx * (long) hh >> 16),
                            tspy + (int) ((long) sny * (long) hh >> 16))
                    : pushSprite(a, b, snx, sny);

            a.playAction(0);
            b.playAction(0);

            EffectManager.emitMovementDust(a, b, out);
        }
    }

    /**
     * Fast resolution: the impulse comes from relative velocity only, with no spin involved.
     */
    public final void collideFast(Actor a, Actor b) {
        resolveContact(a, b, false);
    }

    /**
     * Exact resolution: includes b's spin and applies torque back to b.
     */
    public final void collideExact(Actor a, Actor b) {
        resolveContact(a, b, true);
    }
}
