/*
 * Finds where a held drone-mode beacon gun is aiming and draws a flat ring with a center cross
 * there. target returns null whenever nothing should be shown, and render draws nothing for null,
 * so the two can be chained every frame. Entity hits give a point that follows the entity between
 * ticks. Block hits come from a second, block-only ray that supplies the hit face's normal.
 */
package mivitec.firesupport.client.targeting;

import com.mojang.blaze3d.vertex.BufferBuilder;

import mivitec.firesupport.common.beacon.BeaconCatalog;
import mivitec.firesupport.common.beacon.BeaconGunItem;
import mivitec.firesupport.common.targeting.AimTrace;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** The impact ring shown where a free-aim drone beacon gun is pointing. */
public final class DroneAimIndicator {
    private static final Minecraft MC = Minecraft.m_91087_();
    /** Radius of the ring. */
    public static final double RADIUS = 0.2;

    /**
     * normal orients the ring, and entityId is -1 for block hits.
     */
    public record Target(Vec3 point, Vec3 normal, int type, int entityId) {
    }

    public static Target target(float partial) {
        // No level, no player, an open screen or spectator mode each hide the indicator.
        if (MC.f_91073_ == null || MC.f_91074_ == null || MC.f_91080_ != null || MC.f_91074_.m_5833_()) {
            return null;
        }
        ItemStack stack = MC.f_91074_.m_21205_();
        if (!(stack.m_41720_() instanceof BeaconGunItem gun) || !gun.drone) {
            return null;
        }
        // Range comes from the gun's selected beacon entry.
        double range = BeaconCatalog.selected(stack, true, true).range();
        AimTrace.Designation t = AimTrace.designate(MC.f_91074_, range);
        if (!t.hit()) {
            return null;
        }
        // Type 2 is an entity hit: follow the entity's interpolated position.
        if (t.type() == AimTrace.ENTITY) {
            Entity entity = MC.f_91073_.m_6815_(t.entityId());
            if (entity != null) {
                // Lerps from the previous-tick position to the current one by partial, so the ring
                // moves smoothly between ticks.
                return new Target(new Vec3(
                        Mth.m_14139_(partial, entity.f_19790_, entity.m_20185_()),
                        Mth.m_14139_(partial, entity.f_19791_, entity.m_20186_()),
                        Mth.m_14139_(partial, entity.f_19792_, entity.m_20189_())),
                        new Vec3(0.0D, 1.0D, 0.0D), t.type(), t.entityId());
            }
            // Falls back to the traced point when the entity is not found client-side.
            return new Target(t.point(), new Vec3(0.0D, 1.0D, 0.0D), t.type(), t.entityId());
        }
        // Casts a ray along the look vector over the full range, against block colliders with
        // fluids ignored. If it misses even though the designation hit, nothing is shown.
        Vec3 start = MC.f_91074_.m_146892_();
        Vec3 end = start.m_82549_(MC.f_91074_.m_20154_().m_82490_(range));
        BlockHitResult clip = MC.f_91073_.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, MC.f_91074_));
        if (clip.m_6662_() == HitResult.Type.MISS) {
            return null;
        }
        // The normal is the unit vector of the face that was hit.
        return new Target(clip.m_82450_(), Vec3.m_82528_(clip.m_82434_().m_122436_()),
                AimTrace.BLOCK, -1);
    }

    public static void render(BufferBuilder builder, Matrix4f pose, Target t) {
        if (t == null) {
            return;
        }
        Vec3 n = t.normal();
        // Lifting the center 0.025 along the normal keeps the ring from lying exactly on the
        // surface.
        Vec3 center = t.point().m_82549_(n.m_82490_(0.025D));
        // Uses a helper axis that is not nearly parallel to the normal, then two cross products
        // give unit vectors a and b spanning the ring's plane. On a floor, n=(0,1,0) picks x, so
        // a=(0,0,1) and b=(1,0,0).
        Vec3 a = Math.abs(n.f_82480_) > 0.95D ? new Vec3(1.0D, 0.0D, 0.0D)
                : new Vec3(0.0D, 1.0D, 0.0D);
        a = a.m_82537_(n).m_82541_();
        Vec3 b = n.m_82537_(a).m_82541_();
        double radius = RADIUS;
        int segments = 48;
        // Draws 48 quads, each spanning 7.5° (2π/48), between radii 0.182 and 0.218 for a RADIUS
        // of 0.2.
        for (int i = 0; i < segments; i++) {
            double a0 = i * Math.PI / (segments / 2.0D);
            double a1 = (i + 1) * Math.PI / (segments / 2.0D);
            vertex(builder, pose, point(center, a, b, radius * 0.91D, a0));
            vertex(builder, pose, point(center, a, b, radius * 1.09D, a0));
            vertex(builder, pose, point(center, a, b, radius * 1.09D, a1));
            vertex(builder, pose, point(center, a, b, radius * 0.91D, a1));
        }
        // Two crossing bars, each 0.11 by 0.018 at a RADIUS of 0.2, form the cross.
        rectangle(builder, pose, center, a, b, radius * 0.275D, radius * 0.045D);
        rectangle(builder, pose, center, a, b, radius * 0.045D, radius * 0.275D);
    }

    private static Vec3 point(Vec3 center, Vec3 x, Vec3 y, double radius, double angle) {
        return center.m_82549_(x.m_82490_(Math.cos(angle) * radius))
                .m_82549_(y.m_82490_(Math.sin(angle) * radius));
    }

    private static void rectangle(BufferBuilder builder, Matrix4f pose, Vec3 center, Vec3 x,
                                  Vec3 y, double halfX, double halfY) {
        for (int[] corner : new int[][] {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}}) {
            vertex(builder, pose, center.m_82549_(x.m_82490_(halfX * corner[0]))
                    .m_82549_(y.m_82490_(halfY * corner[1])));
        }
    }

    private static void vertex(BufferBuilder builder, Matrix4f pose, Vec3 point) {
        // Every vertex gets the same fixed light-blue color.
        builder.m_252986_(pose, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_6122_(105, 225, 255, 235).m_5752_();
    }

    private DroneAimIndicator() {
    }
}
