/*
 * Gives the offsets of a formation of one to five drones around a leader, and the per-tick easing
 * used to steer them toward those offsets. slots picks a fixed set of offsets for the drone count.
 * position turns one of those offsets by the leader's yaw into a world destination. turn,
 * verticalLimit, followHeight and followSpeed are stateless functions the caller applies each
 * tick. verticalLimit feeds both followHeight and, through its result, followSpeed.
 */
package mivitec.firesupport.common.drone;

import java.util.List;

public final class DroneFormation {
    public record Offset(double right, double height, double behind) {}
    private static final Offset RIGHT_LOW = new Offset(1.35D, 1.90D, 0.40D);
    private static final Offset LEFT_LOW = new Offset(-1.35D, 1.90D, 0.40D);
    private static final Offset RIGHT_HIGH = new Offset(0.75D, 2.60D, 0.40D);
    private static final Offset LEFT_HIGH = new Offset(-0.75D, 2.60D, 0.40D);
    private static final Offset TOP = new Offset(0.0D, 3.30D, 0.40D);

    /**
     * Any count outside 1..5 throws; with three drones the low pair is left out and the high pair
     * plus TOP is used instead.
     */
    public static List<Offset> slots(int count) {
        return switch (count) {
            case 1 -> List.of(RIGHT_LOW);
            case 2 -> List.of(RIGHT_LOW, LEFT_LOW);
            case 3 -> List.of(RIGHT_HIGH, LEFT_HIGH, TOP);
            case 4 -> List.of(RIGHT_LOW, LEFT_LOW, RIGHT_HIGH, LEFT_HIGH);
            case 5 -> List.of(RIGHT_LOW, LEFT_LOW, RIGHT_HIGH, LEFT_HIGH, TOP);
            default -> throw new IllegalArgumentException("Drone count must be 1..5");
        };
    }

    /** World-space destination for a slot. */
    public static double[] position(int count, int slot, double x, double y, double z, double yaw) {
        // slot must lie in 0..count-1 or List.get throws IndexOutOfBoundsException.
        Offset offset = slots(count).get(slot);
        double radians = Math.toRadians(yaw);
        double sin = Math.sin(radians);
        double cos = Math.cos(radians);
        // Worked case: yaw 0 gives sin 0 and cos 1, so RIGHT_LOW from (x, y, z) lands at (x -
        // 1.35, y + 1.90, z - 0.40).
        return new double[]{
                x - cos * offset.right + sin * offset.behind,
                y + offset.height,
                z - sin * offset.right - cos * offset.behind
        };
    }

    public static double turn(double current, double target) {
        // Wraps the gap into -180..180 so the turn takes the short way: current 350, target 10
        // gives -340, then 200, then 20, and 20 * 0.12 = 2.4 stays under the 3-degree cap.
        double difference = ((target - current) % 360.0D + 540.0D) % 360.0D - 180.0D;
        return current + Math.max(-3.0D, Math.min(3.0D, difference * 0.12D));
    }

    /**
     * Per-tick vertical step limit; grows with the height gap, from 0.12 up to 3.0.
     */
    public static double verticalLimit(double y, double targetY) {
        // A gap of 1.5 or less gives 0.12 and a gap of 8 or more gives 3.0; a gap of 4.75 gives
        // factor 0.5 and a limit of 1.56.
        double factor = Math.max(0.0D, Math.min(1.0D, (Math.abs(targetY - y) - 1.5D) / 6.5D));
        return 0.12D + factor * 2.88D;
    }

    /** Eases toward the target height, clamped by {@link #verticalLimit}. */
    public static double followHeight(double y, double targetY) {
        double error = targetY - y;
        // The gain rises from 0.08 to 0.35 as the error grows from 1.5 to 3.5; an error of 10
        // gives a step of 3.5, which verticalLimit caps at 3.0.
        double factor = Math.max(0.0D, Math.min(1.0D, (Math.abs(error) - 1.5D) / 2.0D));
        double step = error * (0.08D + factor * 0.27D);
        double limit = verticalLimit(y, targetY);
        return y + Math.max(-limit, Math.min(limit, step));
    }

    public static double followSpeed(double verticalLimit) {
        // Never below 0.8; a vertical limit of 3.0 gives 3.45.
        return Math.max(0.8D, verticalLimit * 1.15D);
    }

    private DroneFormation() {}
}
