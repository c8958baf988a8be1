// Replacement for military-arms-core's SmokeMath, written from its callers in this mod; not the real class.
package mivitec.militaryarmscore.common.effect;

// A smoke cloud: a disc of the field radius rising to height(radius), fading in and out over time.
public final class SmokeMath {
    public static double height(double radius) {
        return Math.max(4.0, radius * 0.6);
    }

    public static float opacity(double horizontalDistance, double relativeHeight, double radius, int remaining, int duration) {
        double h = height(radius);
        if (radius <= 0 || duration <= 0 || remaining <= 0 || horizontalDistance > radius || relativeHeight < -1 || relativeHeight > h) return 0F;
        double radial = 1 - Math.pow(horizontalDistance / radius, 2);
        double vertical = relativeHeight <= 0 ? 1 : 1 - Math.pow(relativeHeight / h, 2);
        double elapsed = duration - remaining;
        double time = Math.min(Math.min(1, elapsed / 40.0 + 0.25), Math.min(1, remaining / 100.0));
        return (float) Math.max(0, Math.min(1, 0.95 * radial * vertical * time));
    }

    private SmokeMath() {}
}
