// Replacement for military-arms-core's CombatDamage, written from its callers in this mod; not the real class.
package mivitec.militaryarmscore.common.combat;

import java.util.UUID;
import java.util.function.Predicate;

import mivitec.militaryarmscore.api.combat.HitHandling;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class CombatDamage {
    // The owner itself only with selfDamage; other players only with friendlyFire.
    public static boolean canHit(LivingEntity victim, UUID owner, boolean selfDamage, boolean friendlyFire) {
        if (victim == null || !victim.m_6084_()) return false;
        if (owner == null) return true;
        if (owner.equals(victim.m_20148_())) return selfDamage;
        if (victim instanceof Player) return friendlyFire;
        return true;
    }

    // Applies the damage; INDEPENDENT_HIT ignores the hurt-invulnerability window. True when it landed.
    public static boolean direct(Entity target, DamageSource source, double damage, HitHandling handling) {
        if (target == null || target.m_213877_() || !(damage > 0)) return false;
        if (handling == HitHandling.INDEPENDENT_HIT) target.f_19802_ = 0;
        return target.m_6469_(source, (float) damage);
    }

    // Area damage around center: falls off with distance to each box, needs a clear line from losOrigin.
    public static void blast(ServerLevel level, Entity source, Vec3 center, Vec3 losOrigin, double radius, double damage,
                             DamageSource damageSource, Predicate<LivingEntity> filter, HitHandling handling, boolean knockback) {
        if (!(radius > 0) || !(damage > 0)) return;
        AABB area = new AABB(center, center).m_82400_(radius);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, area, t -> t != source && t.m_6084_() && !t.m_5833_() && (filter == null || filter.test(t)))) {
            AABB b = target.m_20191_();
            Vec3 near = new Vec3(clamp(center.f_82479_, b.f_82288_, b.f_82291_), clamp(center.f_82480_, b.f_82289_, b.f_82292_),
                    clamp(center.f_82481_, b.f_82290_, b.f_82293_));
            double distance = center.m_82554_(near);
            if (distance > radius || !visible(level, source, losOrigin, b)) continue;
            double factor = 1.0 - 0.6 * distance / radius;
            if (direct(target, damageSource, damage * factor, handling) && knockback) {
                Vec3 push = b.m_82399_().m_82546_(center).m_82541_().m_82490_(0.6 * factor);
                target.m_20256_(target.m_20184_().m_82520_(push.f_82479_, push.f_82480_ + 0.2 * factor, push.f_82481_));
            }
        }
    }

    // Breaks terrain with an explosion of the given strength caused by source; the mod drops its entity hits.
    public static void terrain(ServerLevel level, Entity source, Vec3 at, float strength) {
        if (!(strength > 0)) return;
        level.explode(source, null, at.f_82479_, at.f_82480_, at.f_82481_, strength, true);
    }

    static boolean visible(ServerLevel level, Entity source, Vec3 from, AABB box) {
        Vec3 c = box.m_82399_();
        Vec3[] points = {c, new Vec3(c.f_82479_, box.f_82292_ - 0.1, c.f_82481_), new Vec3(c.f_82479_, box.f_82289_ + 0.1, c.f_82481_)};
        for (Vec3 p : points)
            if (level.m_45547_(new ClipContext(from, p, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source)).m_6662_() == HitResult.Type.MISS)
                return true;
        return false;
    }

    private static double clamp(double v, double lo, double hi) { return v < lo ? lo : Math.min(v, hi); }

    private CombatDamage() {}
}
