// Replacement for military-arms-core's FlightCollision, written from its callers in this mod; not the real class.
package mivitec.militaryarmscore.api.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

// Swept bounding-box test of an entity (feet position) from start to end against block collision shapes.
public final class FlightCollision {
    public static boolean clear(Entity entity, Vec3 start, Vec3 end, boolean fluidsBlock) {
        Level level = entity.m_9236_();
        double w = entity.m_20205_() / 2.0, h = entity.m_20206_();
        double distance = start.m_82554_(end);
        int steps = Math.max(1, (int) Math.ceil(distance / 0.25));
        for (int i = 0; i <= steps; i++) {
            Vec3 p = start.m_165921_(end, (double) i / steps);
            if (p.f_82480_ < level.m_141937_() || p.f_82480_ + h > level.m_151558_()) return false;
            if (blocked(level, new AABB(p.f_82479_ - w, p.f_82480_, p.f_82481_ - w, p.f_82479_ + w, p.f_82480_ + h, p.f_82481_ + w), fluidsBlock))
                return false;
        }
        return true;
    }

    static boolean blocked(Level level, AABB box, boolean fluidsBlock) {
        int x0 = (int) Math.floor(box.f_82288_), y0 = (int) Math.floor(box.f_82289_), z0 = (int) Math.floor(box.f_82290_);
        int x1 = (int) Math.floor(box.f_82291_ - 1e-7), y1 = (int) Math.floor(box.f_82292_ - 1e-7), z1 = (int) Math.floor(box.f_82293_ - 1e-7);
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) {
            BlockPos pos = new BlockPos(x, y, z);
            if (fluidsBlock && !level.m_6425_(pos).m_76178_()) return true;
            BlockState state = level.m_8055_(pos);
            if (state.m_60795_()) continue;
            for (AABB part : state.m_60812_(level, pos).m_83299_())
                if (part.m_82386_(x, y, z).m_82381_(box)) return true;
        }
        return false;
    }

    private FlightCollision() {}
}
