package mivitec.firesupport.common.satellite;

import mivitec.firesupport.common.strike.StrikeMath;

/** Accelerated motion of a beam toward its target point. */
public final class BeamMotion {
    public static final int ACCELERATION_TICKS = 60;
    public static final double MAX_SPEED = 0.6D;
    public static final double ACCELERATION = 0.01D;

    public record Step(StrikeMath.V point, double speed) {
    }

    public static Step advance(StrikeMath.V at, StrikeMath.V goal, double speed) {
        double dx = goal.x() - at.x();
        double dz = goal.z() - at.z();
        // Distance is horizontal only, and y follows the same fraction. A goal straight above or
        // below counts as already reached.
        double distance = Math.hypot(dx, dz);
        if (distance < .00000001D) {
            return new Step(goal, 0D);
        }
        // Speed grows by 0.01 per step up to 0.6, so from rest it takes 60 steps, matching
        // ACCELERATION_TICKS.
        double next = Math.min(MAX_SPEED, Math.max(0D, speed) + ACCELERATION);
        // Cap the speed so the motion can decelerate to rest at the target.
        next = Math.min(next, Math.sqrt(2D * ACCELERATION * distance));
        double used = Math.min(distance, next);
        double fraction = used / distance;
        StrikeMath.V point = new StrikeMath.V(at.x() + dx * fraction,
                at.y() + (goal.y() - at.y()) * fraction, at.z() + dz * fraction);
        // A step that reaches the target leaves the motion at rest.
        return new Step(point, used >= distance ? 0D : next);
    }

    private BeamMotion() {
    }
}
