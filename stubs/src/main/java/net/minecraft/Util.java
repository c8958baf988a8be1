// Stand-in for Minecraft's Util; not the real class.
package net.minecraft;

public final class Util {
    private Util() {}

    /** getMillis: monotonic milliseconds */
    public static long m_137550_() { return System.nanoTime() / 1_000_000L; }
}
