/*
 * Turns LaserLock progress into a smoothed 0 to 1 gauge. target sets the goal fraction, each tick
 * moves the value 40% of the remaining gap, and sample interpolates between the last two ticks by
 * partial. statusKey maps phases to label keys, with phases 0 and 1 both reading as acquiring.
 */
package mivitec.firesupport.common.targeting;

/** Smoothing and phase labels for {@link LaserLock}. */
public final class LockGauge {
    private float old;
    private float value;
    private float target;

    public void target(int progress, int max) {
        target = Math.max(0f, Math.min(1f, progress / (float) Math.max(1, max)));
    }

    public void tick() {
        old = value;
        value += (target - value) * 0.4f;
    }

    public float sample(float partial) {
        return old + (value - old) * Math.max(0f, Math.min(1f, partial));
    }

    public void reset() {
        target = value = old = 0f;
    }

    public static String statusKey(int phase) {
        return switch (phase) {
            case 2 -> "lock_decaying";
            case 3 -> "lock_settling";
            case 4 -> "lock_hold";
            default -> "lock_acquiring";
        };
    }
}
