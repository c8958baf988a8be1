// Replacement for military-arms-core's EntityIgnition, written from its callers in this mod; not the real class.
package mivitec.militaryarmscore.api.combat;

import net.minecraft.world.entity.LivingEntity;

public final class EntityIgnition {
    private static final int MAX_SECONDS = 60;

    // Sets the entity on fire for the given seconds (0 does nothing).
    public static void apply(LivingEntity target, int seconds) {
        validateSeconds(seconds);
        if (target != null && seconds > 0 && target.m_6084_()) target.m_20254_(seconds);
    }

    public static void validateSeconds(int seconds) {
        if (seconds < 0 || seconds > MAX_SECONDS)
            throw new IllegalArgumentException("burn_seconds must be 0.." + MAX_SECONDS);
    }

    private EntityIgnition() {}
}
