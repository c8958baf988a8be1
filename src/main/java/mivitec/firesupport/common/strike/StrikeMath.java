/*
 * Vector and planar geometry helpers for strike placement: a small immutable 3D vector record,
 * yaw-relative offsets in the horizontal plane, evenly spaced radial angles, a
 * square-versus-rotated-rectangle overlap test and a per-tick fall simulation. The rectangle test
 * builds its axes from offset, so both use the same yaw convention.
 */
package mivitec.firesupport.common.strike;

import mivitec.militaryarmscore.common.projectile.BallisticMotion;

import net.minecraft.world.phys.Vec3;

/** Small vector, geometry and fall-simulation helpers. */
public final class StrikeMath {
    public record V(double x, double y, double z) {
        public V plus(V o) { return new V(x + o.x, y + o.y, z + o.z); }
        public V times(double s) { return new V(x * s, y * s, z * s); }
        public double dot(V o) { return x * o.x + y * o.y + z * o.z; }
        public double length() { return Math.sqrt(dot(this)); }
        /**
         * A vector shorter than 1e-9 yields (0, 0, 1) instead of dividing by almost zero, so the
         * result is always a finite unit vector.
         */
        public V unit() { double l = length(); return l < 1.0e-9 ? new V(0, 0, 1) : times(1 / l); }
    }

    /**
     * Result y is always 0. At yaw 0, forward is +z and right is +x; at yaw 90, forward 1 gives
     * (-1, 0, 0) and right 1 gives (0, 0, 1).
     */
    public static V offset(double yaw, double forward, double right) {
        double a = Math.toRadians(yaw);
        return new V(-Math.sin(a) * forward + Math.cos(a) * right,
                0,
                Math.cos(a) * forward + Math.sin(a) * right);
    }

    /**
     * For an even count, the second half is shifted by half a step. With count 4, indices 0 and 1
     * give 0 and 90, while indices 2 and 3 give 225 and 315 instead of 180 and 270.
     */
    public static float radialAngle(int index, int radialCount) {
        float angle = 360.0F * index / radialCount;
        return radialCount % 2 == 0 && index >= radialCount / 2 ? angle + 180.0F / radialCount : angle;
    }

    public static boolean finite(double x, double y, double z, double yaw) {
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z) && Double.isFinite(yaw);
    }

    public static V turnTowards(V current, V target, double maximumAngle) {
        Vec3 turned = BallisticMotion.turnTowards(
                new Vec3(current.x, current.y, current.z),
                new Vec3(target.x, target.y, target.z),
                maximumAngle);
        // Components are read back in the same x, y, z order they were passed in.
        return new V(turned.f_82479_, turned.f_82480_, turned.f_82481_);
    }

    /**
     * (dx, dz) is the offset of a square with half-size q from the rectangle centre. The rectangle
     * is tested against the world x and z axes and the yaw's forward and right axes, and the
     * method returns false on the first separating axis. At yaw 0 the first two tests reduce to
     * |dx| > q + halfWidth and |dz| > q + halfLength.
     */
    public static boolean intersectsRectangle(double dx, double dz, double q, double yaw,
                                              double halfLength, double halfWidth) {
        V forward = offset(yaw, 1.0, 0.0);
        V right = offset(yaw, 0.0, 1.0);
        if (Math.abs(dx) > q + Math.abs(forward.x()) * halfLength + Math.abs(right.x()) * halfWidth) return false;
        if (Math.abs(dz) > q + Math.abs(forward.z()) * halfLength + Math.abs(right.z()) * halfWidth) return false;
        double alongCenter = Math.abs(dx * forward.x() + dz * forward.z());
        if (alongCenter > halfLength + q * (Math.abs(forward.x()) + Math.abs(forward.z()))) return false;
        double sideCenter = Math.abs(dx * right.x() + dz * right.z());
        return sideCenter <= halfWidth + q * (Math.abs(right.x()) + Math.abs(right.z()));
    }

    /**
     * Velocity is updated before position on each tick. With y 10, velocity 0 and gravity 1, y
     * goes 9, 7, 4, 0, so the result is 4. If y never reaches 0, for example with zero gravity,
     * the result is the 600 cap.
     */
    public static int fallTicks(double initialY, double initialVelocity, double gravity) {
        double y = initialY;
        double v = initialVelocity;
        for (int tick = 1; tick <= 600; tick++) {
            v -= gravity;
            y += v;
            if (y <= 0.0) return tick;
        }
        return 600;
    }

    private StrikeMath() { }
}
