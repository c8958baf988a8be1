// Replacement for military-arms-core's BlockIgnition, written from its callers in this mod; not the real class.
package mivitec.militaryarmscore.common.combat;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class BlockIgnition {
    // Places fire at pos when it is free air standing on a full block and can be seen from `from`.
    public static boolean igniteVisible(ServerLevel level, Entity source, UUID owner, Vec3 from, BlockPos pos, boolean enabled) {
        if (!enabled || level == null || pos == null || !IgnitionScanner.enabled(level)) return false;
        if (!level.m_8055_(pos).m_60795_() || !level.m_6425_(pos).m_76178_()) return false;
        BlockPos below = pos.m_7495_();
        if (!level.m_8055_(below).m_60838_(level, below)) return false;
        Vec3 center = Vec3.m_82512_(pos);
        BlockHitResult hit = level.m_45547_(new ClipContext(from, center, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, source));
        if (hit.m_6662_() != HitResult.Type.MISS && !hit.m_82425_().equals(pos)) return false;
        if (!IgnitionScanner.take(level)) return false;
        return level.m_7731_(pos, Blocks.FIRE.m_49966_(), 11);
    }

    private BlockIgnition() {}
}
