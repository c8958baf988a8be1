// Stand-in for Minecraft's Explosion: breaks weak enough blocks in its radius and hurts entities near it, by how
// much of each the blast can see; not the real class.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ExplosionEvent;

public class Explosion {
    private final Level level;
    private final Entity source;
    private final DamageSource damageSource;
    private final double x, y, z;
    private final float radius;
    private final boolean breakBlocks;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, Entity source, DamageSource damageSource, double x, double y, double z, float radius, boolean breakBlocks) {
        this.level = level; this.source = source; this.x = x; this.y = y; this.z = z; this.radius = radius;
        this.breakBlocks = breakBlocks;
        this.damageSource = damageSource != null ? damageSource : level.m_269111_().m_269036_(source, null);
    }

    /** getDirectSourceEntity */
    public Entity m_253049_() { return source; }

    /** Picks the blocks to break, posts ExplosionEvent.Detonate, then hurts the entities left in its list. */
    public void explode() {
        int r = (int) Math.ceil(radius);
        for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (d > radius) continue;
            BlockPos pos = new BlockPos((int) Math.floor(x) + dx, (int) Math.floor(y) + dy, (int) Math.floor(z) + dz);
            BlockState state = level.m_8055_(pos);
            if (state.m_60795_() || state.m_60800_(level, pos) < 0) continue;
            double power = radius * (1 - d / radius) * (0.7 + level.f_46441_.m_188500_() * 0.6);
            if (power > (state.explosionResistance() + 0.3) * 0.3) toBlow.add(pos);
        }
        double reach = radius * 2;
        List<Entity> hit = new ArrayList<>(level.m_45933_(source, new AABB(x - reach, y - reach, z - reach, x + reach, y + reach, z + reach)));
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, this, hit));
        for (Entity e : hit) {
            double dist = Math.sqrt(e.m_20182_().m_82531_(x, y, z)) / reach;
            if (dist > 1) continue;
            double impact = (1 - dist) * seen(e);
            if (impact <= 0) continue;
            e.m_6469_(damageSource, (float) ((impact * impact + impact) / 2 * 7 * reach + 1));
            Vec3 push = e.m_20182_().m_82492_(x, y, z).m_82541_().m_82490_(impact);
            e.m_20256_(e.m_20184_().m_82549_(push));
        }
    }

    /** The share of the entity's box the blast sees: rays from its 27 points (a 3x3x3 grid) to the centre, stopped by solid blocks. */
    private double seen(Entity e) {
        AABB b = e.m_20191_();
        Vec3 centre = new Vec3(x, y, z);
        int clear = 0;
        for (double fx = 0; fx <= 1; fx += 0.5) for (double fy = 0; fy <= 1; fy += 0.5) for (double fz = 0; fz <= 1; fz += 0.5) {
            Vec3 p = new Vec3(Mth.m_14139_(fx, b.f_82288_, b.f_82291_), Mth.m_14139_(fy, b.f_82289_, b.f_82292_), Mth.m_14139_(fz, b.f_82290_, b.f_82293_));
            if (level.m_45547_(new ClipContext(p, centre, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e)).m_6662_() == HitResult.Type.MISS) clear++;
        }
        return clear / 27.0;
    }

    /** Removes the picked blocks when the explosion breaks blocks. */
    public void finalizeExplosion() {
        if (breakBlocks) for (BlockPos pos : toBlow) level.m_7471_(pos, false);
    }
}
