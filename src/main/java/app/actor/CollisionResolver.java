/*
 * Resolves overlap between a circular dynamic actor and a target that is either another circle
 * (applyImpact) or a rotated box (collide and collideWithOffset, both through resolveContact).
 * Each path builds a unit contact normal in 16.16 fixed point and pushes the dynamic actor out of
 * the overlap with addOffset on its motion accumulator. It then adds a velocity impulse with
 * accumulateSample, tagged with the target's type. The offset variant also gives the target a
 * torque through addTurn, using the contact point's distance from the target centre as the lever
 * arm. Every resolved contact sets both actors' contact state to 0 and passes an impact magnitude
 * to SoundManager.updateCameraSound.
 */
package app.actor;

import app.social.LeaderboardFetchTask;
import app.leaderboard.PageLayout;
import app.tables2.TrigTable;

public final class CollisionResolver {
    /**
     * Impulse without rotation: the dynamic actor is pushed along the normal by the relative
     * normal speed, and the signed value from PageLayout.weightedSum is returned for the caller to
     * use as the impact strength.
     */
    private static int applyCollision(Actor dynamic, Actor target, int normalX, int normalY) {
        int relativeVelX = dynamic.getVelX() - target.getVelX();
        int relativeVelY = dynamic.getVelY() - target.getVelY();
        int dotProduct = PageLayout.weightedSum(relativeVelX, relativeVelY, normalX, normalY);
        // The factor 256 with a shift of 23 is a net shift of 15, twice the 16.16 product: normalX
        // 65536 with |dotProduct| 100 gives 65536*100*256 >> 23 = 200. The absolute value makes
        // the impulse follow +normal whatever the sign of approach.
        int impulseX = (int) ((long) normalX * Math.abs(dotProduct) * 256L >> 23);
        int impulseY = (int) ((long) normalY * Math.abs(dotProduct) * 256L >> 23);
        dynamic.getMotion().accumulateSample(impulseX, impulseY, target.getType());
        dynamic.setContactState(0);
        target.setContactState(0);
        return dotProduct;
    }

    /**
     * Impulse that also spins the target: the contact point is taken relative to the target
     * centre, and the larger of the point and total velocity magnitudes is returned as the impact
     * strength. The result is 0 when the contact point lies on the target centre.
     */
    private static int applyCollisionWithOffset(Actor dynamic, Actor target, int normalX, int normalY, int contactPointX, int contactPointY) {
        int offsetX = contactPointX - target.getX();
        int offsetY = contactPointY - target.getY();
        int distance = LeaderboardFetchTask.lengthFixed(offsetX, offsetY);
        int angularSpeed = 0;

        // A zero distance would divide by zero in the tangent and torque terms, so that case
        // applies nothing and returns 0.
        if (distance > 0) {
            int tangentX = (int) (((long) offsetX << 16) / distance);
            int tangentY = (int) (((long) offsetY << 16) / distance);

            // The target's weight is scaled by a fixed factor to give angularVel; the torque below
            // divides by the same factor.
            int angularVel = (int) (target.getWeight() * 415870L >> 16);

            // The offset is turned a quarter turn to (offsetY, -offsetX) and scaled by angularVel,
            // then combined with the normal by weightedSumLong.
            long pointVelocity = PageLayout.weightedSumLong((int) ((long) offsetY * angularVel >> 16), (int) ((long) -offsetX * angularVel >> 16), normalX, normalY);
            long totalVelocity = Math.abs(PageLayout.weightedSumLong((int) (normalX * pointVelocity >> 16) - dynamic.getVelX(), (int) (normalY * pointVelocity >> 16) - dynamic.getVelY(), normalX, normalY));

            // alignment compares the normal with the perpendicular of the lever arm (tangentY,
            // -tangentX); its magnitude sets how much of the contact goes into torque rather than
            // linear push.
            int alignment = PageLayout.weightedSum(normalX, normalY, tangentY, -tangentX);
            // 122880 is 1.875 in 16.16, so the linear impulse scales by 1.875 - |alignment|. For
            // example, alignment 0 keeps factor 122880 and alignment 65536 leaves 57344. The shift
            // of 32 removes the two 16.16 factors.
            int impulseX = (int) (normalX * totalVelocity * (122880 - Math.abs(alignment)) >> 32);
            int impulseY = (int) (normalY * totalVelocity * (122880 - Math.abs(alignment)) >> 32);
            dynamic.getMotion().accumulateSample(impulseX, impulseY, target.getType());

            // 57344 is 0.875 in 16.16. Dividing by distance and by the 415870 weight factor turns
            // the normal velocity into a turn amount for the target.
            int torque = (int) (alignment * totalVelocity * 57344L / distance / 415870L);
            // The target is also counted as sampled and flagged, so its averages include this
            // contact.
            target.getMotion().recordSample(true);
            target.getMotion().addTurn(torque);

            // The values are cast to int before Math.abs, so only their low 32 bits count in the
            // comparison result.
            angularSpeed = Math.abs(pointVelocity) > Math.abs(totalVelocity)
                ? Math.abs((int) pointVelocity)
                : Math.abs((int) totalVelocity);
        }
        return angularSpeed;
    }

    /**
     * Circle-against-circle response. (normalX, normalY) is divided by distance, so distance must
     * be non-zero or the division throws ArithmeticException. Example: radii 10 and 8 at distance
     * 15 give a penetration depth of 3, and the dynamic actor is moved 3 units against the normal.
     */
    public static void applyImpact(Actor dynamic, Actor target, int normalX, int normalY, int distance, int bounceFactor, int friction) {
        int penetrationDepth = dynamic.getRadius() + target.getRadius() - distance;
        int unitNormalX = (int) (((long) normalX << 16) / distance);
        int unitNormalY = (int) (((long) normalY << 16) / distance);
        
        // Unlike the box paths, this counts a sample without setting the accumulator's flag.
        dynamic.getMotion().recordSample(false);
        dynamic.getMotion().addOffset(-(int) ((long) unitNormalX * penetrationDepth >> 16), -(int) ((long) unitNormalY * penetrationDepth >> 16));
        
        int dotProduct = PageLayout.weightedSum(dynamic.getVelX(), dynamic.getVelY(), unitNormalX, unitNormalY);
        int speed = Math.abs(dotProduct);
        
        // bounceFactor is a 16.16 fraction added to 1, so bounceFactor 32768 gives a bounce of 1.5
        // times the normal speed. The shift of 32 removes the unit-normal and scale factors.
        int bounceX = (int) ((long) unitNormalX * speed * (65536 + bounceFactor) >> 32);
        int bounceY = (int) ((long) unitNormalY * speed * (65536 + bounceFactor) >> 32);
        
        // Because the bounce is later subtracted, a positive friction also removes that 16.16
        // fraction of the full velocity; for example, friction 16384 removes a quarter.
        if (friction != 0) {
            bounceX += (int) ((long) dynamic.getVelX() * friction >> 16);
            bounceY += (int) ((long) friction * dynamic.getVelY() >> 16);
        }
        
        dynamic.getMotion().accumulateSample(-bounceX, -bounceY, target.getType());
        dynamic.setContactState(0);
        target.setContactState(0);
        // The unsigned normal speed, not the bounce, is what the sound update receives.
        SoundManager.updateCameraSound(dynamic, target, speed);
    }

    /**
     * Box collision: two segments through the target centre, scaled by half the width and half the
     * height, are built from the target's rotation. The dynamic centre is projected onto each
     * segment. If either projection falls inside its segment, the contact is against that side;
     * otherwise it is against the nearest corner. withOffset chooses the spinning impulse over the
     * plain one.
     */
    private static void resolveContact(Actor dynamic, Actor target, boolean withOffset) {
        int halfWidth = target.getWidth() >> 1;
        int halfHeight = target.getHeight() >> 1;
        int dynamicX = dynamic.getX();
        int dynamicY = dynamic.getY();

        // 16-bit angle converted to degrees for the trig table
        int rotation = (target.getAngle() & 0xFFFF) * 360 >> 16;
        // For example, angle 0x4000 gives 0x4000*360 >> 16 = 90.
        int cosAngle = TrigTable.getCos(rotation);
        int sinAngle = TrigTable.getSin(rotation);
        
        // widthVec is half the width along (sin, cos); heightVec is half the height along (-cos,
        // sin), at right angles to it.
        int widthVecX = (int) ((long) sinAngle * halfWidth >> 16);
        int widthVecY = (int) ((long) cosAngle * halfWidth >> 16);
        int heightVecX = (int) ((long) -cosAngle * halfHeight >> 16);
        int heightVecY = (int) ((long) sinAngle * halfHeight >> 16);
        
        // Whatever their names, these four points are the ends of the two centre segments, not
        // corners of the box.
        int topLeftX = target.getX() + widthVecX;
        int topLeftY = target.getY() + widthVecY;
        int bottomLeftX = target.getX() - widthVecX;
        int bottomLeftY = target.getY() - widthVecY;
        int topRightX = target.getX() + heightVecX;
        int topRightY = target.getY() + heightVecY;
        int bottomRightX = target.getX() - heightVecX;
        int bottomRightY = target.getY() - heightVecY;

        // The return value is the 16.16 position along the segment. The offset, closest point and
        // distance are left in PageLayout static fields and must be copied here, because the
        // second projection overwrites them.
        int heightProjection = PageLayout.projectOntoSegment(dynamic.getX(), dynamic.getY(), topRightX, topRightY, bottomRightX, bottomRightY);
        int heightNormalX = PageLayout.offsetX;
        int heightNormalY = PageLayout.offsetY;
        int heightContactX = PageLayout.pointX;
        int heightContactY = PageLayout.pointY;
        int heightDistance = PageLayout.distance;

        int widthProjection = PageLayout.projectOntoSegment(dynamic.getX(), dynamic.getY(), topLeftX, topLeftY, bottomLeftX, bottomLeftY);
        int widthNormalX = PageLayout.offsetX;
        int widthNormalY = PageLayout.offsetY;
        int widthContactX = PageLayout.pointX;
        int widthContactY = PageLayout.pointY;
        int widthDistance = PageLayout.distance;

        // a projection within [0, 1] means the point lies alongside that segment
        boolean heightProjectionValid = heightProjection >= 0 && heightProjection <= 65536;
        boolean widthProjectionValid = widthProjection >= 0 && widthProjection <= 65536;

        if (heightProjectionValid || widthProjectionValid) {
            // Distance from the height axis to the facing side is halfWidth, so overlap means a
            // distance below radius + halfWidth. This branch is tested first, so when both
            // projections are valid the height axis wins. A distance of 0 is excluded so the
            // normal division stays defined.
            if (heightProjectionValid && heightDistance < dynamic.getRadius() + halfWidth && heightDistance > 0) {
                int normalX = (int) (((long) heightNormalX << 16) / heightDistance);
                int normalY = (int) (((long) heightNormalY << 16) / heightDistance);
                // The target spot is the closest point plus the normal times (radius + halfWidth),
                // and the offset moves the actor there. For example, radius 10, halfWidth 20 and
                // distance 25 move it 5 units outward.
                int penetrationX = (int) ((long) normalX * (dynamic.getRadius() + halfWidth) >> 16) + heightContactX - dynamicX;
                int penetrationY = (int) ((long) normalY * (dynamic.getRadius() + halfWidth) >> 16) + heightContactY - dynamicY;

                dynamic.getMotion().recordSample(true);
                dynamic.getMotion().addOffset(penetrationX, penetrationY);
                
                int impactEffect;
                if (withOffset) {
                    // The contact point is moved from the axis out to the side face, giving the
                    // torque a lever arm at the surface.
                    int offsetX = heightContactX + (int) ((long) normalX * halfWidth >> 16);
                    int offsetY = heightContactY + (int) ((long) normalY * halfWidth >> 16);
                    impactEffect = applyCollisionWithOffset(dynamic, target, normalX, normalY, offsetX, offsetY);
                } else {
                    impactEffect = applyCollision(dynamic, target, normalX, normalY);
                }
                
                dynamic.setContactState(0);
                target.setContactState(0);
                SoundManager.updateCameraSound(dynamic, target, impactEffect);
            } else if (widthProjectionValid && widthDistance < dynamic.getRadius() + halfHeight && widthDistance > 0) {
                int normalX = (int) (((long) widthNormalX << 16) / widthDistance);
                int normalY = (int) (((long) widthNormalY << 16) / widthDistance);
                int penetrationX = (int) ((long) normalX * (dynamic.getRadius() + halfHeight) >> 16) + widthContactX - dynamicX;
                int penetrationY = (int) ((long) (dynamic.getRadius() + halfHeight) * normalY >> 16) + widthContactY - dynamicY;

                dynamic.getMotion().recordSample(true);
                dynamic.getMotion().addOffset(penetrationX, penetrationY);
                
                int impactEffect;
                if (withOffset) {
                    int offsetX = widthContactX + (int) ((long) normalX * halfHeight >> 16);
                    int offsetY = widthContactY + (int) ((long) normalY * halfHeight >> 16);
                    impactEffect = applyCollisionWithOffset(dynamic, target, normalX, normalY, offsetX, offsetY);
                } else {
                    impactEffect = applyCollision(dynamic, target, normalX, normalY);
                }
                
                dynamic.setContactState(0);
                target.setContactState(0);
                SoundManager.updateCameraSound(dynamic, target, impactEffect);
            }
        } else {
            // nearest corner of the box
            int contactX = target.getX();
            int contactY = target.getY();
            
            // Here both projections lie outside [0, 1]. A projection below 0.5 (32768) picks the
            // segment end at centre + vec, otherwise centre - vec. For example, widthProjection
            // -0.2 and heightProjection 1.3 give the corner centre + widthVec - heightVec.
            if (widthProjection < 32768) {
                contactX += widthVecX;
                contactY += widthVecY;
            } else {
                contactX -= widthVecX;
                contactY -= widthVecY;
            }
            
            if (heightProjection < 32768) {
                contactX += heightVecX;
                contactY += heightVecY;
            } else {
                contactX -= heightVecX;
                contactY -= heightVecY;
            }
            
            int distance = LeaderboardFetchTask.lengthFixed(dynamicX - contactX, dynamicY - contactY);
            
            // The corner must lie inside the circle but not at its centre, where the normal would
            // be undefined.
            if (distance > 0 && distance < dynamic.getRadius()) {
                int offsetX = dynamicX - contactX;
                int offsetY = dynamicY - contactY;
                
                // The normal points from the corner to the dynamic centre, and the push is radius
                // - distance: radius 10 at distance 6 moves the actor 4 units.
                int normalX = (int) (((long) offsetX << 16) / distance);
                int normalY = (int) (((long) offsetY << 16) / distance);
                int penetrationDepth = dynamic.getRadius() - distance;
                offsetX = (int) ((long) normalX * penetrationDepth >> 16);
                offsetY = (int) ((long) normalY * penetrationDepth >> 16);
                
                dynamic.getMotion().recordSample(true);
                dynamic.getMotion().addOffset(offsetX + 0, offsetY + 0);
                
                int impactEffect;
                if (withOffset) {
                    impactEffect = applyCollisionWithOffset(dynamic, target, normalX, normalY, contactX, contactY);
                } else {
                    impactEffect = applyCollision(dynamic, target, normalX, normalY);
                }
                
                dynamic.setContactState(0);
                target.setContactState(0);
                SoundManager.updateCameraSound(dynamic, target, impactEffect);
            }
        }
    }

    /**
     * Box contact without spinning the target.
     */
    public final void collide(Actor dynamic, Actor target) {
        resolveContact(dynamic, target, false);
    }

    /**
     * Box contact that also applies torque to the target through applyCollisionWithOffset.
     */
    public final void collideWithOffset(Actor dynamic, Actor target) {
        resolveContact(dynamic, target, true);
    }
}
