/*
 * Sizes range overlays. extent adds spread to radius, treating negatives as zero; detail picks 0,
 * 1 or 2 by distance; and each detail step halves the segment count (never below 16) and doubles
 * the ring spacing.
 */
package mivitec.firesupport.common.targeting;

/** Presentation math for range overlays. */
public final class RangeMath {
    public static double extent(double spread, double radius) {
        return Math.max(0.0, spread) + Math.max(0.0, radius);
    }

    public static int detail(double distance) {
        return distance < 80.0 ? 0 : distance < 160.0 ? 1 : 2;
    }

    public static int segments(double radius, int detail) {
        int nearby = Math.max(24, Math.min(128, (int) Math.ceil(radius * Math.PI / 2.0)));
        return Math.max(16, nearby >> detail);
    }

    public static int rings(double radius, int detail) {
        return Math.max(1, (int) Math.ceil(radius / (4 * (1 << detail))));
    }

    private RangeMath() {}
}
