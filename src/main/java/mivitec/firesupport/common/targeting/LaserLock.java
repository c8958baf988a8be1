/*
 * Counts charge toward a laser lock, one tick call at a time. Each call takes the current aim
 * point, a validity flag, a drift radius and optionally a target entity id, and returns the
 * whole-number charge. Valid, steady aim adds one per tick up to maxTicks. Losing the aim beyond
 * the grace count, or moving the point or switching target, drains charge until the aim holds
 * steady for SETTLE_TICKS ticks. reset returns every field to the pending start.
 */
package mivitec.firesupport.common.targeting;

import mivitec.firesupport.common.strike.StrikeMath;

/** Debounced charge toward a laser lock on a point or entity. */
public final class LaserLock {
    private static final int SETTLE_TICKS = 6;

    private StrikeMath.V anchor;
    private StrikeMath.V previous;
    private double charge;
    private int targetId = -1;
    private int lostTicks;
    private int settled;
    private int phase;
    private boolean unstable;

    /**
     * Defaults are targetId -1 (a point lock compared by distance), grace 0 and maxTicks 100.
     */
    public int tick(StrikeMath.V point, boolean valid, double radius) {
        return tick(point, valid, radius, -1, 0, 100);
    }

    public int tick(StrikeMath.V point, boolean valid, double radius, int targetId, int grace) {
        return tick(point, valid, radius, targetId, grace, 100);
    }

    public int tick(StrikeMath.V point, boolean valid, double radius, int targetId, int grace, int maxTicks) {
        if (maxTicks < 1 || !Double.isFinite(radius) || radius <= 0)
            throw new IllegalArgumentException("Invalid acquisition limits");
        valid = valid && point != null && StrikeMath.finite(point.x(), point.y(), point.z(), 0.0);
        if (!valid) {
            if (anchor == null) {
                phase = 0;
                return progress();
            }
            // With grace 2, the first two invalid ticks hold in phase 4 without losing charge, and
            // the third starts draining.
            if (++lostTicks > grace) {
                unstable = true;
                settled = 0;
                drain(maxTicks);
                phase = 2;
            } else phase = 4;
            return progress();
        }

        lostTicks = 0;
        phase = 1;
        if (anchor == null) {
            unstable = false;
            settled = 0;
            previous = point;
            anchor = point;
            this.targetId = targetId;
            charge = Math.min(maxTicks, charge + 1);
            return progress();
        }

        boolean changed = targetId != this.targetId
                || (targetId < 0 && distanceSquared(point, anchor) > radius * radius);
        if (changed && !unstable) {
            unstable = true;
            settled = 0;
        }
        if (unstable) {
            boolean steady = targetId == this.targetId && (targetId >= 0
                    || distanceSquared(point, previous) <= radius * radius / 64.0);
            settled = steady ? settled + 1 : 0;
            anchor = point;
            this.targetId = targetId;
            previous = point;
            if (settled < SETTLE_TICKS) {
                phase = steady ? 3 : 2;
                drain(maxTicks);
                return progress();
            }
            unstable = false;
            settled = 0;
        }
        previous = point;
        charge = Math.min(maxTicks, charge + 1);
        return progress();
    }

    private static double distanceSquared(StrikeMath.V a, StrikeMath.V b) {
        StrikeMath.V delta = a.plus(b.times(-1.0));
        return delta.dot(delta);
    }

    private void drain(int maxTicks) {
        // Each drain removes maxTicks/100, so at the default of 100 one point is lost per tick.
        charge = Math.max(0.0, charge - maxTicks / 100.0);
    }

    public int progress() {
        // The small epsilon keeps a charge such as 2.9999999, left by fractional drains, from
        // reading as 2.
        return (int) Math.floor(charge + 1.0E-8);
    }

    public int lostTicks() {
        return lostTicks;
    }

    /** 0 pending, 1 acquiring, 2 decaying, 3 settling, 4 grace hold. */
    public int phase() {
        return phase;
    }

    public void reset() {
        previous = null;
        anchor = null;
        charge = 0.0;
        targetId = -1;
        phase = 0;
        settled = 0;
        lostTicks = 0;
        unstable = false;
    }
}
