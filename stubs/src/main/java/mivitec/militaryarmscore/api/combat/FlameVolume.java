// Replacement for military-arms-core's FlameVolume, written from its callers in this mod; not the real class.
package mivitec.militaryarmscore.api.combat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import mivitec.militaryarmscore.common.combat.FlameConeMath;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

// A flame cone from `from` to `end` (block-clipped), radius near at the muzzle growing to width at the end.
public record FlameVolume(Vec3 from, Vec3 end, Vec3 direction, double near, double width, double reach) {
    public static FlameVolume trace(ServerLevel level, Entity craft, Vec3 from, Vec3 target, double reach, double nearRadius, double width) {
        Vec3 direction = target == null ? Vec3.f_82478_ : target.m_82546_(from);
        direction = direction.m_82556_() < 1.0E-8 ? craft.m_20154_().m_82541_() : direction.m_82541_();
        Vec3 nominal = from.m_82549_(direction.m_82490_(reach));
        BlockHitResult hit = level.m_45547_(new ClipContext(from, nominal, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, craft));
        Vec3 end = hit.m_6662_() == HitResult.Type.MISS ? nominal : hit.m_82450_();
        double length = from.m_82554_(end);
        double endWidth = reach > 0 ? nearRadius + (width - nearRadius) * Math.min(1, length / reach) : nearRadius;
        return new FlameVolume(from, end, direction, nearRadius, endWidth, reach);
    }

    public boolean contains(Vec3 point, double pad) {
        Vec3 v = point.m_82546_(from);
        return FlameConeMath.contains(v.f_82479_, v.f_82480_, v.f_82481_, direction.f_82479_, direction.f_82480_,
                direction.f_82481_, from.m_82554_(end), near, width, pad);
    }

    // Living entities inside the cone with a clear line from the muzzle.
    public Iterable<LivingEntity> visibleTargets(ServerLevel level, Entity craft, Predicate<LivingEntity> filter) {
        List<LivingEntity> out = new ArrayList<>();
        if (from.m_82554_(end) < 1.0E-3) return out;
        AABB box = new AABB(from, end).m_82400_(Math.max(near, width) + 1.0);
        for (LivingEntity e : level.m_6443_(LivingEntity.class, box, e -> e != craft && e.m_6084_() && (filter == null || filter.test(e)))) {
            AABB b = e.m_20191_();
            Vec3 c = b.m_82399_();
            if (!contains(c, Math.max(b.m_82362_(), b.m_82385_()) / 2)) continue;
            if (level.m_45547_(new ClipContext(from, c, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, craft)).m_6662_() != HitResult.Type.MISS) continue;
            out.add(e);
        }
        out.sort((a, b) -> Double.compare(a.m_20182_().m_82557_(from), b.m_20182_().m_82557_(from)));
        return out;
    }
}
