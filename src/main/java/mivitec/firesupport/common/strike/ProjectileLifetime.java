package mivitec.firesupport.common.strike;

/** Explicit lifetimes for deliberately long-flight entities. */
public final class ProjectileLifetime {
    public static final int MAX_TICKS = 12_000;
    public static final int MARKER_FLIGHT_TICKS = 240;
    public static final int MARKER_LANDED_TICKS = 180;

    /**
     * Keeps any lifetime within 1 to 12000 ticks.
     */
    public static int clamp(int ticks) {
        return Math.max(1, Math.min(MAX_TICKS, ticks));
    }

    /** Flight time with a 1.5x margin plus slack, at least 300 ticks. */
    public static int missile(double distance, double speed) {
        if (!Double.isFinite(distance) || !Double.isFinite(speed)
                || distance < 0 || speed <= 0)
            throw new IllegalArgumentException("Invalid missile flight distance/speed");
        // For example, 600 blocks at speed 4 gives ceil(150 × 1.5) + 200 = 425 ticks.
        double flight = Math.ceil(distance / speed * 1.5) + 200;
        return clamp((int)Math.min(MAX_TICKS, Math.max(300, flight)));
    }

    /** Grace above the nominal artillery flight time, at least 240 ticks. */
    public static int ordnance(int flightTicks) {
        // For example, 150 ticks gives 240, and 300 ticks gives 340.
        return clamp(Math.max(240, flightTicks + 40));
    }

    private ProjectileLifetime() {}
}
