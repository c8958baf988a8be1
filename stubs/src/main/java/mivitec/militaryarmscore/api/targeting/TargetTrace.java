// Replacement for military-arms-core's TargetTrace, written from its callers in this mod; not the real class.
package mivitec.militaryarmscore.api.targeting;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class TargetTrace {
    private static final int NONE = 0, BLOCK = 1, ENTITY = 2;

    public record Hit(Vec3 point, int type, int entityId, String name) {}

    // Eye ray along the look direction: nearest of block and entity (boxes inflated by margin).
    public static Hit designate(LivingEntity user, double range, double entityMargin, Predicate<Entity> filter) {
        Level level = user.m_9236_();
        Vec3 eye = user.m_146892_(), end = eye.m_82549_(user.m_20154_().m_82490_(range));
        BlockHitResult block = level.m_45547_(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, user));
        boolean blocked = block.m_6662_() != HitResult.Type.MISS;
        Vec3 limit = blocked ? block.m_82450_() : end;
        Entity best = null;
        Vec3 bestPoint = null;
        double bestDistance = eye.m_82557_(limit);
        AABB area = new AABB(eye, limit).m_82400_(1.0 + entityMargin);
        for (Entity e : level.m_6249_(user, area, e -> e != user && !e.m_213877_() && e.m_6087_() && !e.m_5833_() && (filter == null || filter.test(e)))) {
            AABB box = e.m_20191_().m_82400_(entityMargin);
            Optional<Vec3> at = box.m_82390_(eye) ? Optional.of(eye) : box.m_82371_(eye, limit);
            if (at.isEmpty()) continue;
            double d = eye.m_82557_(at.get());
            if (d <= bestDistance) { bestDistance = d; best = e; bestPoint = at.get(); }
        }
        if (best != null) return new Hit(bestPoint, ENTITY, best.m_19879_(), name(best));
        if (blocked) return new Hit(limit, BLOCK, -1, "");
        return new Hit(end, NONE, -1, "");
    }

    // The entity of an entity hit is still under the user's aim within range.
    public static boolean frameAligned(LivingEntity user, Hit hit, double range, double entityMargin, double frameScale) {
        if (hit == null || hit.type() != ENTITY) return hit != null;
        Entity e = user.m_9236_().m_6815_(hit.entityId());
        if (e == null || e.m_213877_()) return false;
        Vec3 eye = user.m_146892_(), end = eye.m_82549_(user.m_20154_().m_82490_(range));
        AABB b = e.m_20191_();
        Vec3 c = b.m_82399_();
        double hx = b.m_82362_() * frameScale / 2 + entityMargin, hy = b.m_82376_() * frameScale / 2 + entityMargin,
                hz = b.m_82385_() * frameScale / 2 + entityMargin;
        AABB frame = new AABB(c.f_82479_ - hx, c.f_82480_ - hy, c.f_82481_ - hz, c.f_82479_ + hx, c.f_82480_ + hy, c.f_82481_ + hz);
        return frame.m_82390_(eye) || frame.m_82371_(eye, end).isPresent();
    }

    public static boolean loaded(Level level, Vec3 point) {
        return loaded(level, (int) Math.floor(point.f_82479_), (int) Math.floor(point.f_82481_));
    }

    public static boolean loaded(Level level, int x, int z) {
        return level != null && level.m_7726_().m_7131_(x >> 4, z >> 4) != null;
    }

    private static String name(Entity e) {
        return e instanceof Player player ? player.m_7755_().getString() : String.valueOf(e.m_6095_());
    }

    private TargetTrace() {}
}
