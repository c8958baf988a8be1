// Replacement for military-arms-core's AreaDamageSystem, written from its callers in this mod; not the real class.
package mivitec.militaryarmscore.common.combat;

import java.util.Map;
import java.util.WeakHashMap;

import mivitec.militaryarmscore.api.combat.DamageArea;
import mivitec.militaryarmscore.api.combat.EntityIgnition;
import mivitec.militaryarmscore.api.combat.HitHandling;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

// Every damage area of a level hurts and ignites what it covers once per damageInterval ticks.
public final class AreaDamageSystem {
    private static final Map<Entity, Long> LAST = new WeakHashMap<>();
    private static final AABB WORLD = new AABB(-3.0E7, -4096, -3.0E7, 3.0E7, 4096, 3.0E7);

    public static void pulse(ServerLevel level) {
        long now = level.m_46467_();
        for (Entity e : level.m_6249_(null, WORLD, x -> x instanceof DamageArea && !x.m_213877_())) {
            DamageArea area = (DamageArea) e;
            if (!area.activeForDamage()) continue;
            int interval = Math.max(1, area.damageInterval());
            Long last;
            synchronized (LAST) { last = LAST.get(e); }
            if (last != null && now - last < interval) continue;
            synchronized (LAST) { LAST.put(e, now); }
            hurt(level, area);
            if (area.ignitionEnabled()) ignite(level, area, now);
        }
    }

    private static void hurt(ServerLevel level, DamageArea area) {
        Entity self = area.asEntity();
        double radius = Math.max(0.5, area.radius());
        for (LivingEntity target : level.m_6443_(LivingEntity.class, AreaVolume.bounds(self.m_20182_(), radius + 1), area::covers)) {
            if (CombatDamage.direct(target, area.damageSource(), area.damagePerPulse(), HitHandling.INDEPENDENT_HIT))
                EntityIgnition.apply(target, area.entityBurnSeconds());
        }
    }

    // Tries a few surface spots in the disk, spread by a golden-angle walk over time.
    private static void ignite(ServerLevel level, DamageArea area, long now) {
        Entity self = area.asEntity();
        Vec3 c = self.m_20182_();
        double radius = Math.max(0.5, area.radius());
        for (int i = 0; i < 4; i++) {
            long n = now * 4 + i + self.m_19879_();
            double angle = n * 2.399963, dist = radius * Math.sqrt(((n * 0.618034) % 1.0 + 1.0) % 1.0);
            int x = (int) Math.floor(c.f_82479_ + Math.cos(angle) * dist), z = (int) Math.floor(c.f_82481_ + Math.sin(angle) * dist);
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
            if (Math.abs(y - c.f_82480_) > AreaVolume.ABOVE + 2) continue;
            BlockPos pos = new BlockPos(x, y, z);
            BlockIgnition.igniteVisible(level, self, null, new Vec3(x + 0.5, Math.max(y, c.f_82480_) + 1.5, z + 0.5), pos, true);
        }
    }

    static void clear() {
        synchronized (LAST) { LAST.clear(); }
    }

    private AreaDamageSystem() {}
}
