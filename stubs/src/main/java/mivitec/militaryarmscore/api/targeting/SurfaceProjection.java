// Replacement for military-arms-core's SurfaceProjection, written from its callers in this mod; not the real class.
package mivitec.militaryarmscore.api.targeting;

import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class SurfaceProjection {
    // Top of the terrain (or fluid surface) of the column holding x, z.
    public static double top(Level level, double x, double z) {
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        int height = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, bx, bz);
        // refine with the collision shape of the top block (slabs, paths...)
        Vec3 from = new Vec3(bx + 0.5, height, bz + 0.5), to = new Vec3(bx + 0.5, height - 1.0, bz + 0.5);
        BlockHitResult hit = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null));
        return hit.m_6662_() == HitResult.Type.MISS ? height : hit.m_82450_().f_82480_;
    }

    private SurfaceProjection() {}
}
