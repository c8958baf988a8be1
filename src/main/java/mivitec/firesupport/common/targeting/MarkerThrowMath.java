/*
 * Pure throw math for marker projectiles, working on StrikeMath.V. Charge ticks map linearly to a
 * launch speed; velocity aims along the look direction with a fixed upward kick; nextVelocity
 * applies per-tick gravity; and preview steps that same motion to build a trajectory polyline of
 * capped length. withinRange compares horizontal distance only.
 */
package mivitec.firesupport.common.targeting;

import mivitec.firesupport.common.strike.StrikeMath;

import java.util.ArrayList;
import java.util.List;

public final class MarkerThrowMath {
    public static final int CHARGE_TICKS = 30;
    public static final double MIN_SPEED = 0.55;
    public static final double MAX_SPEED = 2.4;
    public static final double GRAVITY = 0.045;
    public static final double PREVIEW_LENGTH = 6.0;

    public static double fraction(double ticks) {
        // Non-finite ticks give 0 and the result is clamped, so 15 ticks gives 0.5 and 45 ticks
        // gives 1.
        return Double.isFinite(ticks) ? Math.max(0.0, Math.min(1.0, ticks / CHARGE_TICKS)) : 0.0;
    }

    public static double speed(double ticks) {
        // At 15 ticks the speed is 0.55 + 1.85 * 0.5 = 1.475.
        return MIN_SPEED + (MAX_SPEED - MIN_SPEED) * fraction(ticks);
    }

    public static StrikeMath.V start(StrikeMath.V eye) {
        return new StrikeMath.V(eye.x(), eye.y() - 0.15, eye.z());
    }

    public static StrikeMath.V velocity(StrikeMath.V look, double ticks) {
        StrikeMath.V launch = look.unit().times(speed(ticks));
        return new StrikeMath.V(launch.x(), launch.y() + 0.18, launch.z());
    }

    public static boolean withinRange(StrikeMath.V origin, StrikeMath.V target, double range) {
        if (origin == null || target == null || !Double.isFinite(range) || range <= 0.0
                || !StrikeMath.finite(origin.x(), origin.y(), origin.z(), 0.0)
                || !StrikeMath.finite(target.x(), target.y(), target.z(), 0.0)) return false;
        double x = target.x() - origin.x();
        double z = target.z() - origin.z();
        // Height is ignored; the x/z distance is compared in squared form, so no square root is
        // needed.
        return x * x + z * z <= range * range;
    }

    public static StrikeMath.V nextVelocity(StrikeMath.V velocity) {
        return new StrikeMath.V(velocity.x(), velocity.y() - GRAVITY, velocity.z());
    }

    public static List<StrikeMath.V> preview(StrikeMath.V start, StrikeMath.V velocity) {
        ArrayList<StrikeMath.V> out = new ArrayList<>();
        out.add(start);
        double length = 0.0;
        StrikeMath.V position = start;
        StrikeMath.V current = velocity;
        // Gravity is applied before each step, and the last step is shortened to end exactly at
        // PREVIEW_LENGTH along the path; a zero-speed tick adds no point, and 80 ticks bounds the
        // loop.
        for (int tick = 0; tick < 80 && length < PREVIEW_LENGTH; tick++) {
            current = nextVelocity(current);
            double speed = current.length();
            if (speed < 1.0E-9) continue;
            double used = Math.min(speed, PREVIEW_LENGTH - length);
            position = position.plus(current.times(used / speed));
            out.add(position);
            length += used;
        }
        return List.copyOf(out);
    }

    private MarkerThrowMath() {}
}
