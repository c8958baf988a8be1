/*
 * Smooths a follow camera toward a target each frame and keeps it clear of terrain through a
 * caller-supplied solid-height function. Each step asks TacticalMath for a safe back distance and
 * eye height, and moving targets also check predicted future positions. It steps six damped
 * position channels, three for the eye and three for the focus point. The first call snaps every
 * channel to its goal; later calls smooth using the stored previous target and a filtered velocity
 * estimate. pitch and focus read the state left by the latest step, and the static yaw helper
 * turns a heading toward a point.
 */
package mivitec.firesupport.common.strike;

import java.util.function.DoubleBinaryOperator;

/** Smoothed camera framing state; it has no Minecraft dependency. */
public final class CameraFraming {
    private static final double RESPONSE = 10.0D;
    private static final double LOOK_AHEAD = 0.4D;
    private static final double PREVIEW_DISTANCE = 12.0D;

    public record Position(double x, double y, double z) {}

    private static final class Motion {
        double value;
        double velocity;

        void set(double value) {
            this.value = value;
            velocity = 0.0D;
        }

        /**
         * Exact critically damped spring solution over dt, with velocity carried between calls.
         */
        void step(double target, double dt) {
            double error = value - target;
            double c = velocity + RESPONSE * error;
            double decay = Math.exp(-RESPONSE * dt);
            double next = target + (error + c * dt) * decay;
            // If the error changed sign, the step would overshoot, so the channel stops on the
            // target with zero velocity.
            if (error * (next - target) < 0.0D) {
                set(target);
            } else {
                value = next;
                velocity = (velocity - RESPONSE * c * dt) * decay;
            }
        }

        /**
         * Pushes the value up and drops any downward velocity, so the next step does not pull it
         * back under the floor at once.
         */
        void lift(double amount) {
            value += amount;
            velocity = Math.max(0.0D, velocity);
        }
    }

    private final Motion x = new Motion();
    private final Motion y = new Motion();
    private final Motion z = new Motion();
    private final Motion fx = new Motion();
    private final Motion fy = new Motion();
    private final Motion fz = new Motion();
    private boolean initialized;
    private double ax;
    private double az;
    private double vx;
    private double vz;

    public Position step(double targetX, double targetY, double targetZ,
                         double backX, double backZ, double requestedBack, double dt,
                         DoubleBinaryOperator solidHeight) {
        // Clamps dt to 0..0.1 so a long frame cannot make one big jump; a zero dt skips the
        // look-ahead and leaves every channel in place.
        dt = Math.max(0.0D, Math.min(0.1D, dt));
        var anchor = TacticalMath.safePlacement(targetY, requestedBack, backX, backZ,
                (px, pz) -> solidHeight.applyAsDouble(targetX + px, targetZ + pz));
        double back = anchor.backScale();
        double eye = targetY + anchor.height();
        if (initialized && dt > 0.0D) {
            double smoothing = 1.0D - Math.exp(-RESPONSE * dt);
            // Filters the target's speed from its movement since the previous call, clamped to
            // ±128 per axis.
            vx += (Math.max(-128.0D, Math.min(128.0D, (targetX - ax) / dt)) - vx) * smoothing;
            vz += (Math.max(-128.0D, Math.min(128.0D, (targetZ - az) / dt)) - vz) * smoothing;
            double speed = Math.hypot(vx, vz);
            double scale = speed * LOOK_AHEAD;
            // Shortens the look-ahead time so the predicted point stays within 12 blocks; e.g.
            // speed 60 gives scale 24, so look-ahead becomes 0.4 * 12 / 24 = 0.2 s, which is
            // exactly 12 blocks.
            double activeLookAhead = scale > PREVIEW_DISTANCE ? LOOK_AHEAD * PREVIEW_DISTANCE / scale : LOOK_AHEAD;
            // Across four predicted points, the camera keeps the shortest safe back distance and
            // the highest eye.
            for (int sample = 1; sample <= 4; sample++) {
                double futureX = targetX + vx * activeLookAhead * sample / 4.0D;
                double futureZ = targetZ + vz * activeLookAhead * sample / 4.0D;
                var future = TacticalMath.safePlacement(targetY, requestedBack, backX, backZ,
                        (px, pz) -> solidHeight.applyAsDouble(futureX + px, futureZ + pz));
                back = Math.min(back, future.backScale());
                eye = Math.max(eye, targetY + future.height());
            }
        }
        ax = targetX;
        az = targetZ;
        double goalX = targetX + backX * back;
        double goalZ = targetZ + backZ * back;
        if (!initialized) {
            initialized = true;
            x.set(goalX); y.set(eye); z.set(goalZ);
            fx.set(targetX); fy.set(targetY); fz.set(targetZ);
        } else {
            double deltaX = goalX - x.value;
            double deltaZ = goalZ - z.value;
            // Scales the path to the goal down to at most 12 blocks and samples it, so the eye
            // rises at least 2 above any floor it is about to cross.
            double lengthT = Math.min(1.0D, PREVIEW_DISTANCE / Math.max(0.001D, Math.hypot(deltaX, deltaZ)));
            for (int sample = 1; sample <= 4; sample++) {
                double futureX = x.value + deltaX * lengthT * sample / 4.0D;
                double futureZ = z.value + deltaZ * lengthT * sample / 4.0D;
                double floor = TacticalMath.cameraFloor(futureX, futureZ, solidHeight);
                if (Double.isFinite(floor)) eye = Math.max(eye, floor + 2.0D);
            }
            x.step(goalX, dt); y.step(eye, dt); z.step(goalZ, dt);
            fx.step(targetX, dt); fy.step(targetY, dt); fz.step(targetZ, dt);
        }
        // A final floor check lifts eye and focus by the same amount, which keeps the pitch
        // unchanged.
        double floor = TacticalMath.cameraFloor(x.value, z.value, solidHeight);
        if (Double.isFinite(floor) && y.value < floor) {
            double amount = floor - y.value;
            y.lift(amount);
            fy.lift(amount);
        }
        return new Position(x.value, y.value, z.value);
    }

    public Position focus() { return new Position(fx.value, fy.value, fz.value); }
    public double pitch() {
        return Math.toDegrees(Math.atan2(y.value - fy.value,
                Math.hypot(x.value - fx.value, z.value - fz.value)));
    }

    public static double yaw(double currentYaw, double towardX, double towardZ) {
        double distance = Math.hypot(towardX, towardZ);
        // Within 3 blocks, the direction is unreliable, so the yaw is left as it is.
        if (distance <= 3.0D) return currentYaw;
        double target = Math.toDegrees(Math.atan2(-towardX, towardZ));
        // Wraps the difference into -180..180; e.g. current 170 and target -170 gives 20, a short
        // turn.
        double difference = ((target - currentYaw) % 360.0D + 540.0D) % 360.0D - 180.0D;
        // Turn strength ramps from 0 at distance 3 to full at distance 15.
        double amount = Math.max(0.0D, Math.min(1.0D, (distance - 3.0D) / 12.0D));
        return currentYaw + difference * amount;
    }
}
