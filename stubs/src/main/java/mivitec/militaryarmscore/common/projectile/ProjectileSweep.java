// Replacement for military-arms-core's ProjectileSweep, written from its callers in this mod; not the real class.
package mivitec.militaryarmscore.common.projectile;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

// Swept segment tests for projectiles against blocks and entity boxes.
public final class ProjectileSweep {
    private static final double ENTITY_MARGIN = 0.3;

    public record Hit(Entity target, Vec3 point, double distance) {}

    // wall: the block hit point or null; hits: entities along the segment before the wall, nearest first.
    public record Sweep(Vec3 wall, List<Hit> hits) {}

    // One tick of motion: position -> position + delta movement; nearest entity or block, MISS when clear.
    public static HitResult simple(Entity projectile, Predicate<Entity> filter) {
        Vec3 start = projectile.m_20182_(), end = start.m_82549_(projectile.m_20184_());
        BlockHitResult block = clip(projectile, start, end);
        Vec3 limit = block.m_6662_() == HitResult.Type.MISS ? end : block.m_82450_();
        List<Hit> hits = entities(projectile, start, limit, ENTITY_MARGIN, filter, Set.of());
        if (!hits.isEmpty()) return new EntityHitResult(hits.get(0).target(), hits.get(0).point());
        return block;
    }

    public static Sweep scan(Entity shot, Vec3 end, double radius, Predicate<Entity> filter, Set<UUID> already) {
        Vec3 start = shot.m_20182_();
        BlockHitResult block = clip(shot, start, end);
        Vec3 wall = block.m_6662_() == HitResult.Type.MISS ? null : block.m_82450_();
        return new Sweep(wall, entities(shot, start, wall == null ? end : wall, Math.max(0, radius), filter, already));
    }

    private static BlockHitResult clip(Entity e, Vec3 start, Vec3 end) {
        return e.m_9236_().m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e));
    }

    private static List<Hit> entities(Entity shot, Vec3 start, Vec3 end, double radius, Predicate<Entity> filter, Set<UUID> already) {
        Level level = shot.m_9236_();
        List<Hit> out = new ArrayList<>();
        AABB area = new AABB(start, end).m_82400_(radius + 1.0);
        for (Entity e : level.m_6249_(shot, area, e -> e != shot && !e.m_213877_() && e.m_6087_() && !e.m_5833_() && (filter == null || filter.test(e))
                && (already == null || !already.contains(e.m_20148_())))) {
            AABB box = e.m_20191_().m_82400_(radius);
            Optional<Vec3> at = box.m_82390_(start) ? Optional.of(start) : box.m_82371_(start, end);
            at.ifPresent(p -> out.add(new Hit(e, p, start.m_82554_(p))));
        }
        out.sort((a, b) -> Double.compare(a.distance(), b.distance()));
        return out;
    }

    private ProjectileSweep() {}
}
