/*
 * Resolves contacts between two actors and records the response in the first actor's motion
 * accumulator instead of changing its position or velocity directly. collide treats both actors as
 * circles, using a centre delta and distance that the caller supplies. resolveContact treats the
 * other actor as an oriented rectangle and chooses a corner, front/back edge or side edge contact.
 * Each path pushes the actor out of overlap with addOffset and adds a velocity change with
 * addContact, tagged with the other actor's type. It then fires event 0 on both actors and passes
 * a speed to EffectController.updateEffects.
 */
package app.entity;

import app.game.engine.LayoutUtils;
import app.leaderboard.service.ScoreSubmitter;
import app.tables.AngleTable;

public final class CollisionResolver {

    /** Apply push. */
    private static int applyBounce(Actor actor, Actor other, int normX, int normY) {
        // Relative velocity of the two actors along the contact normal. It is returned with its
        // sign, while the impulse below uses its absolute value.
        int speed = LayoutUtils.dotProduct(actor.getAuxA() - other.getAuxA(), actor.getAuxB() - other.getAuxB(),
                normX, normY);
        // Multiplying by 256 and then shifting by 23 is a net shift of 15, which gives twice
        // normal × |speed| with the 16.16 normal scale removed. For a normal of 0x10000 and
        // |speed| 1000 the impulse is 2000.
        int impulseX = (int) ((((long) normX) * Math.abs(speed) * 256) >> 23);
        int impulseY = (int) ((((long) normY) * Math.abs(speed) * 256) >> 23);
        actor.getMotion().addContact(impulseX, impulseY, other.getType());
        actor.triggerEvent(0);
        other.triggerEvent(0);
        return speed;
    }

    /** Apply slide. */
    private static int computeSlide(Actor actor, Actor other, int n, int perpY,
                                    int perpX2, int perpY2) {
        // Compute arm vector from other's center to the contact point
        int armX = perpX2 - other.getPosX(), armY = perpY2 - other.getPosY();
        // Distance from the other actor's centre to the contact point. When it is zero the tangent
        // cannot be normalised, so no impulse or spin is applied and 0 is returned.
        int armLen = ScoreSubmitter.magnitudeFixed(armX, armY);
        int result = 0;
        if (armLen > 0) {
            // Tangent direction
            int tangX = (int) (((long) armX << 16) / armLen), tangY = (int) (((long) armY << 16) / armLen);

            // Angular velocity contribution (scaled)
            int omega = (int) ((other.getSpin() * 415870L) >> 16);
            // Point velocity from the other actor's spin: omega times the arm turned a quarter
            // turn, (armY, -armX), with each product shifted back by 16.
            int spinX = (int) (((long) armY * omega) >> 16), spinY = (int) (((long) -armX * omega) >> 16);

            // Spin velocity component along the normal, then the relative velocity along it
            long spinAlong = LayoutUtils.dotProductLong(spinX, spinY, n, perpY);
            // Projects the spin velocity onto the normal, rebuilds it as a vector and subtracts
            // the actor's velocity (getAuxA, getAuxB). The absolute normal component of that
            // difference is the closing speed vel.
            long vel = Math.abs(LayoutUtils.dotProductLong((int) ((n * spinAlong) >> 16) - actor.getAuxA(),
                    (int) ((perpY * spinAlong) >> 16) - actor.getAuxB(), n, perpY));

            // Angular impulse to redistribute spin
            int dotT = LayoutUtils.dotProduct(n, perpY, tangY, -tangX);
            // dotT compares the normal with the arm's perpendicular (tangY, -tangX) and is 0 when
            // the normal runs along the arm. The factor 122880 - |dotT| is 1.875 in 16.16 in that
            // case and shrinks as |dotT| grows. The >> 32 removes the scale of both n and that
            // factor.
            int angImpX = (int) ((n * vel * (122880 - Math.abs(dotT))) >> 32);
            int angImpY = (int) ((perpY * vel * (122880 - Math.abs(dotT))) >> 32);

            actor.getMotion().addContact(angImpX, angImpY, other.getType());

            // The rest of the impulse turns the other actor. It is proportional to dotT and vel,
            // scaled by 57344 (0.875 in 16.16), and divided by the arm length and by the same
            // 415870 that scaled spin into omega.
            int angImp = (int) (((((long) dotT * (long) vel) * 57344) / armLen) / 415870);
            // A flagged sample is added alongside the spin so the other actor's sample count is
            // non-zero when its averages divide by it.
            other.getMotion().addSample(true);
            other.getMotion().addSpin(angImp);

            // Reports whichever is larger in magnitude, the spin's normal component or the closing
            // speed, as an absolute value, unlike applyBounce's signed speed.
            result = Math.abs(spinAlong) > Math.abs(vel) ? Math.abs((int) spinAlong)
                    : Math.abs((int) vel);
        }
        return result;
    }

    /** Collide. */
    public static void collide(Actor actor, Actor other, int dx, int dy, int dist,
                               int restitution, int damping) {
        // Overlap depth is the sum of the radii minus the centre distance. dist must be non-zero,
        // because both normal components below divide by it.
        int penetration = actor.getRadius() + other.getRadius() - dist;
        int nx = (int) (((long) dx << 16) / dist), ny = (int) (((long) dy << 16) / dist);

        actor.getMotion().addSample(false);
        // Moves the actor along -n by the overlap, so the push separates the actors only when dx,
        // dy point from the actor towards the other.
        actor.getMotion().addOffset(-(int) ((((long) nx * penetration)) >> 16),
                -(int) ((((long) ny * penetration)) >> 16));

        // Reflect velocity by (1 + restitution)
        int speed = Math.abs(LayoutUtils.dotProduct(actor.getAuxA(), actor.getAuxB(), nx, ny));
        // Removes (1 + restitution) times the normal speed along n. With restitution 0x8000 the
        // factor is 0x18000, or 1.5 times the speed, and >> 32 removes the scale of nx and of the
        // factor.
        int deltaVx = (int) ((((long) nx * speed * (0x10000 + restitution))) >> 32);
        int deltaVy = (int) ((((long) ny * speed * (0x10000 + restitution))) >> 32);

        // Add a damping share of the current velocity
        if (damping != 0) {
            // damping is 16.16, so 0x1000 adds 1/16 of the current velocity to the change that is
            // negated below.
            deltaVx += (int) ((((long) actor.getAuxA() * (long) damping)) >> 16);
            deltaVy += (int) ((((long) actor.getAuxB() * (long) damping)) >> 16);
        }

        // Negated so the change points back along -n, and tagged with the other actor's type for
        // the tracker's force weighting.
        actor.getMotion().addContact(-deltaVx, -deltaVy, other.getType());

        actor.triggerEvent(0);
        other.triggerEvent(0);

        // The unsigned normal speed drives the effects.
        EffectController.updateEffects(actor, other, speed);
    }

    /** Common contact handler: bounce or slide. */
    private static void resolveContact(Actor actor, Actor other, boolean slide) {
        // Maps the 16-bit heading to whole degrees for AngleTable: 0x4000 becomes 90 and 0x8000
        // becomes 180.
        int angleOther = (other.getHeadingRaw() & 0xFFFF) * 360 >> 16;
        int extX = other.getRadiusX() >> 1, extY = other.getRadiusY() >> 1;
        int px = actor.getPosX(), py = actor.getPosY();

        int cosA = AngleTable.cosine(angleOther), sinA = AngleTable.sine(angleOther);
        // start and end are perpendicular half-axes, (sin, cos)·extX and (-cos, sin)·extY, whose
        // dot product is zero.
        int startX = (int) (((long) sinA * (long) extX) >> 16), startY = (int) (((long) cosA * (long) extX) >> 16);
        int endX = (int) (((long) (-cosA) * (long) extY) >> 16), endY = (int) (((long) sinA * (long) extY) >> 16);

        // Ends of the box's two centre lines: wx0–wx1 spans the start axis and wx2–wx3 the end
        // axis.
        int wx0 = other.getPosX() + startX, wy0 = other.getPosY() + startY;
        int wx1 = other.getPosX() - startX, wy1 = other.getPosY() - startY;
        int wx2 = other.getPosX() + endX, wy2 = other.getPosY() + endY;
        int wx3 = other.getPosX() - endX, wy3 = other.getPosY() - endY;

        int edgeAT = LayoutUtils.projectPointOntoLine(actor.getPosX(), actor.getPosY(), wx2, wy2, wx3, wy3);
        // projectPointOntoLine reports through LayoutUtils static fields, so each result must be
        // copied before the next call overwrites it. The T values belong to the end-axis line and
        // the R values to the start-axis line.
        int oxT = LayoutUtils.offsetX, oyT = LayoutUtils.offsetY, nxT = LayoutUtils.nearestX, nyT = LayoutUtils.nearestY,
                dT = LayoutUtils.distance;
        int edgeAR = LayoutUtils.projectPointOntoLine(actor.getPosX(), actor.getPosY(), wx0, wy0, wx1, wy1);
        int ox = LayoutUtils.offsetX, oy = LayoutUtils.offsetY, nx = LayoutUtils.nearestX, ny = LayoutUtils.nearestY,
                dR = LayoutUtils.distance;

        int result = 0;
        // A projection inside 0..0x10000 counts as lying alongside that line. When neither
        // projection is inside, the actor is treated as past a corner.
        boolean inT = edgeAT >= 0 && edgeAT <= 0x10000, inR = edgeAR >= 0 && edgeAR <= 0x10000;
        if (!inT && !inR) {
            // Corner collision
            int cx = other.getPosX(), cy = other.getPosY();
            // Each projection picks one end of its line. Below 32768 (halfway) the corner takes
            // +start or +end, otherwise the minus side, which gives the nearest of the four
            // corners.
            if (edgeAR < 32768) {
                cx += startX;
                cy += startY;
            } else {
                cx -= startX;
                cy -= startY;
            }
            if (edgeAT < 32768) {
                cx += endX;
                cy += endY;
            } else {
                cx -= endX;
                cy -= endY;
            }
            int nxD = px - cx, nyD = py - cy;
            int dist = ScoreSubmitter.magnitudeFixed(nxD, nyD);
            // Only a corner closer than the actor's radius, and not exactly at its centre, is
            // resolved; otherwise nothing is recorded.
            if (dist > 0 && dist < actor.getRadius()) {
                int n2x = (int) (((long) nxD << 16) / dist), n2y = (int) (((long) nyD << 16) / dist);
                // Pushes the actor out along the corner-to-actor direction by radius - dist, so
                // afterwards its edge just touches the corner.
                int pen = actor.getRadius() - dist;
                actor.getMotion().addSample(true);
                actor.getMotion().addOffset((int) ((((long) n2x * (long) pen)) >> 16),
                        (int) ((((long) n2y * (long) pen)) >> 16));
                result = slide ? computeSlide(actor, other, n2x, n2y, cx, cy) : applyBounce(actor, other, n2x, n2y);
                actor.triggerEvent(0);
                other.triggerEvent(0);
                EffectController.updateEffects(actor, other, result);
            }
        } else if (inT && dT < actor.getRadius() + extX && dT > 0) {
            // Front/back edge hit
            int n2x = (int) (((long) oxT << 16) / dT), n2y = (int) (((long) oyT << 16) / dT);
            // Target is the nearest point on the end-axis line moved (radius + extX) along n2,
            // which leaves the actor touching the face. The offset is that target minus the
            // current position.
            int offX = (int) (((long) n2x * (long) (actor.getRadius() + extX)) >> 16) + nxT - px;
            int offY = (int) (((long) n2y * (long) (actor.getRadius() + extX)) >> 16) + nyT - py;
            actor.getMotion().addSample(true);
            actor.getMotion().addOffset(offX, offY);
            // For sliding, the contact point is on the face: the nearest line point moved extX
            // along n2.
            result = slide
                    ? computeSlide(actor, other, n2x, n2y, nxT + (int) (((long) n2x * (long) extX) >> 16),
                    nyT + (int) (((long) n2y * (long) extX) >> 16))
                    : applyBounce(actor, other, n2x, n2y);
            actor.triggerEvent(0);
            other.triggerEvent(0);
            EffectController.updateEffects(actor, other, result);
        } else if (inR && dR < actor.getRadius() + extY && dR > 0) {
            // Side edge hit
            int n2x = (int) (((long) ox << 16) / dR), n2y = (int) (((long) oy << 16) / dR);
            // This branch mirrors the edge above with extY and the start-axis line. It is reached
            // only when the end-axis test fails, so a point alongside both lines is tested against
            // extX first.
            int offX = (int) (((long) n2x * (long) (actor.getRadius() + extY)) >> 16) + nx - px;
            int offY = (int) (((long) (actor.getRadius() + extY) * (long) n2y) >> 16) + ny - py;
            actor.getMotion().addSample(true);
            actor.getMotion().addOffset(offX, offY);
            result = slide
                    ? computeSlide(actor, other, n2x, n2y, nx + (int) (((long) n2x * (long) extY) >> 16),
                    ny + (int) (((long) n2y * (long) extY) >> 16))
                    : applyBounce(actor, other, n2x, n2y);
            actor.triggerEvent(0);
            other.triggerEvent(0);
            EffectController.updateEffects(actor, other, result);
        }
    }

    /**
     * Bounce response through applyBounce.
     */
    public final void handleCollision(Actor actor, Actor other) {
        resolveContact(actor, other, false);
    }

    /**
     * Sliding response through computeSlide, which also adds spin to the other actor.
     */
    public final void collideAndDeflect(Actor actor, Actor other) {
        resolveContact(actor, other, true);
    }
}
