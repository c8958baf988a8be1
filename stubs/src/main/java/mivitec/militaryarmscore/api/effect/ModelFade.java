// Replacement for military-arms-core's ModelFade, written from its callers in this mod; not the real class.
package mivitec.militaryarmscore.api.effect;

public final class ModelFade {
    // 0 -> 1 over the first fade ticks, 1 -> 0 over the last fade ticks.
    public static float inOut(double ageTicks, int durationTicks, double fadeTicks) {
        if (fadeTicks <= 0) return ageTicks >= 0 && ageTicks <= durationTicks ? 1F : 0F;
        double v = Math.min(ageTicks / fadeTicks, (durationTicks - ageTicks) / fadeTicks);
        return (float) Math.max(0, Math.min(1, v));
    }

    // Linear from -> to over durationTicks.
    public static float transition(double ageTicks, int durationTicks, float from, float to) {
        double t = durationTicks <= 0 ? 1 : Math.max(0, Math.min(1, ageTicks / durationTicks));
        return (float) (from + (to - from) * t);
    }

    private ModelFade() {}
}
