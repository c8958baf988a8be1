/*
 * Turns a seed and a bomb index into a repeatable horizontal offset spread evenly over a disc.
 */
package mivitec.firesupport.common.strike;

import java.util.SplittableRandom;

/** Deterministic per-bomb scatter within a disc of {@link #RADIUS}. */
public final class BombingDispersion {
    public static final double RADIUS = 1.5D;

    public static StrikeMath.V offset(long seed, int sequence) {
        SplittableRandom random = new SplittableRandom(seed + 0x9E3779B97F4A7C15L * (sequence + 1L));
        double angle = random.nextDouble() * Math.PI * 2.0D;
        // Taking the square root of a uniform draw spreads points evenly by area instead of
        // bunching them at the centre.
        double radius = Math.sqrt(random.nextDouble()) * RADIUS;
        return new StrikeMath.V(Math.cos(angle) * radius, 0.0D,
                Math.sin(angle) * radius);
    }

    private BombingDispersion() {}
}
