// Stand-in for Minecraft's Mth; not the real class.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    /** floor, ceil */
    public static int m_14107_(double v) { int i = (int) v; return v < i ? i - 1 : i; }
    public static int m_14143_(float v) { int i = (int) v; return v < i ? i - 1 : i; }
    public static int m_14165_(double v) { int i = (int) v; return v > i ? i + 1 : i; }
    /** clamp for double, float, int */
    public static double m_14008_(double v, double min, double max) { return v < min ? min : Math.min(v, max); }
    public static float m_14036_(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    public static int m_14045_(int v, int min, int max) { return Math.min(Math.max(v, min), max); }
    /** sin, sqrt */
    public static float m_14031_(float v) { return (float) Math.sin(v); }
    public static float m_14116_(float v) { return (float) Math.sqrt(v); }
    /** lerp (double, float) */
    public static double m_14139_(double t, double a, double b) { return a + t * (b - a); }
    public static float m_14179_(float t, float a, float b) { return a + t * (b - a); }
    /** wrapDegrees to [-180, 180) */
    public static float m_14177_(float deg) {
        float w = deg % 360F;
        if (w >= 180F) w -= 360F;
        if (w < -180F) w += 360F;
        return w;
    }
    /** rotLerp: lerp along the shorter way round */
    public static float m_14189_(float t, float a, float b) { return a + t * m_14177_(b - a); }
}
