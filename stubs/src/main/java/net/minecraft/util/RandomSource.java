// Stand-in for Minecraft's RandomSource; not the real class.
package net.minecraft.util;

import java.util.Random;

/**
 * Wraps java.util.Random; the real RandomSource is an interface.
 */
public class RandomSource {
    private final Random random;

    private RandomSource(long seed) { random = new Random(seed); }

    public static RandomSource m_216327_() { return new RandomSource(System.nanoTime() ^ 0x5DEECE66DL * Thread.currentThread().getId()); }

    /** nextInt(bound), nextLong, nextDouble, nextFloat */
    public int m_188503_(int bound) { return random.nextInt(bound); }
    public long m_188505_() { return random.nextLong(); }
    public double m_188500_() { return random.nextDouble(); }
    public float m_188501_() { return random.nextFloat(); }
}
