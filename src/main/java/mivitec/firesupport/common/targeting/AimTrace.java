/*
 * Wraps the shared TargetTrace designator for this package. designate traces from a living entity
 * with a fixed entity margin, never picks a SupportProjectile, and repackages the hit as a local
 * Designation record. frameAligned turns a Designation back into a TargetTrace.Hit so an earlier
 * aim can be rechecked against the user's current view, and laser and loaded simply pass through.
 */
package mivitec.firesupport.common.targeting;

import mivitec.firesupport.common.strike.SupportProjectile;
import mivitec.militaryarmscore.api.targeting.TargetTrace;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class AimTrace {
    /**
     * hit() counts any type other than NONE as a designation, so both BLOCK and ENTITY results
     * qualify.
     */
    public record Designation(Vec3 point, int type, int entityId, String name) {
        public boolean hit() { return type != NONE; }
    }

    private static final double ENTITY_MARGIN = 0.15;
    private static final double FRAME_SCALE = 0.95;

    public static final int NONE = 0;
    public static final int BLOCK = 1;
    public static final int ENTITY = 2;

    public static Designation designate(LivingEntity user, double range) {
        // The predicate rejects SupportProjectile entities, so they are never returned as the
        // designated entity.
        TargetTrace.Hit hit = TargetTrace.designate(
                user,
                range,
                ENTITY_MARGIN,
                entity -> !(entity instanceof SupportProjectile)
        );
        return new Designation(hit.point(), hit.type(), hit.entityId(), hit.name());
    }

    public static boolean frameAligned(LivingEntity user, Designation aim, double range) {
        return TargetTrace.frameAligned(
                user,
                new TargetTrace.Hit(aim.point(), aim.type(), aim.entityId(), aim.name()),
                range,
                ENTITY_MARGIN,
                FRAME_SCALE
        );
    }

    public static Vec3 laser(LivingEntity user, double range) {
        return designate(user, range).point();
    }

    public static boolean loaded(Level level, Vec3 point) {
        return TargetTrace.loaded(level, point);
    }

    public static boolean loaded(Level level, int x, int z) {
        return TargetTrace.loaded(level, x, z);
    }

    private AimTrace() {}
}
