// Replacement for military-arms-core's AreaVolume, written from its callers in this mod; not the real class.
package mivitec.militaryarmscore.common.combat;

import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

// A ground-hugging cylinder: horizontal radius around center, from 2 below to 4 above it.
public final class AreaVolume {
    public static final double BELOW = 2.0, ABOVE = 4.0;

    public static boolean covers(ServerLevel level, Entity area, Vec3 center, double radius, LivingEntity target,
                                 Predicate<LivingEntity> filter) {
        if (target == null || target == area || !target.m_6084_() || target.m_9236_() != level) return false;
        if (filter != null && !filter.test(target)) return false;
        AABB b = target.m_20191_();
        if (b.f_82292_ < center.f_82480_ - BELOW || b.f_82289_ > center.f_82480_ + ABOVE) return false;
        double x = Math.max(b.f_82288_, Math.min(center.f_82479_, b.f_82291_)), z = Math.max(b.f_82290_, Math.min(center.f_82481_, b.f_82293_));
        return Math.hypot(x - center.f_82479_, z - center.f_82481_) <= radius;
    }

    public static AABB bounds(Vec3 center, double radius) {
        return new AABB(center.f_82479_ - radius, center.f_82480_ - BELOW, center.f_82481_ - radius,
                center.f_82479_ + radius, center.f_82480_ + ABOVE, center.f_82481_ + radius);
    }

    private AreaVolume() {}
}
