package mivitec.firesupport.common.targeting;

import mivitec.militaryarmscore.api.targeting.SurfaceProjection;

import net.minecraft.world.level.Level;

/**
 * Terrain height lookup for surface aiming, delegated to the core projection.
 */
public final class SurfaceTargeting {
    public static double top(Level level, double x, double z) {
        // Kept as a local entry point; the height logic lives in SurfaceProjection.
        return SurfaceProjection.top(level, x, z);
    }

    private SurfaceTargeting() {}
}
