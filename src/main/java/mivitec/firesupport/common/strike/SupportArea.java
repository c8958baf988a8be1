/*
 * Decides whether the world is ready for a strike at a target. loaded dispatches by kind: air
 * strikes need an AirStrikePlan, artillery needs a non-negative RemoteLaunchPlan distance, and
 * other kinds need every chunk under a padded square footprint. rectangleLoaded maps a yaw-rotated
 * rectangle onto the chunk grid and can also collect the chunk keys. clearAbove and openSky run
 * vertical ClipContext ray tests, and artilleryClearance defers to RequestEnvironment.
 */
package mivitec.firesupport.common.strike;

import mivitec.firesupport.common.pattern.SupportKind;
import mivitec.firesupport.common.targeting.AimTrace;
import mivitec.firesupport.common.targeting.RequestClearance;
import mivitec.firesupport.common.targeting.RequestEnvironment;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Loading and clearance checks for strike areas. */
public final class SupportArea {
    public static boolean loaded(Level level, Vec3 target, float yaw, SupportKind kind) {
        // Non-finite coordinates or yaw are rejected before any plan is built.
        if (!StrikeMath.finite(target.f_82479_, target.f_82480_, target.f_82481_, yaw)) return false;
        if (kind.isAirStrike()) return AirStrikePlan.create(level, target, yaw, kind) != null;
        if (kind == SupportKind.ARTILLERY) {
            return RemoteLaunchPlan.artilleryDistance(level, target, yaw, kind.areaWidth()) >= 0.0;
        }
        // For areaWidth 20, half is 10, giving a square that reaches 15 behind, 15 ahead and 15 to
        // each side, which is a 5-block margin. rectangleLoaded then adds 4 more to the length.
        double half = kind.areaWidth() / 2.0;
        return rectangleLoaded(level, target, yaw, -half - 5.0, half + 5.0, half + 5.0);
    }

    /** Whether every chunk crossed by the rectangle footprint (plus a small margin) is loaded. */
    public static boolean rectangleLoaded(Level level, Vec3 center, float yaw,
                                          double backDistance, double frontDistance, double halfWidth) {
        return rectangleLoaded(level, center, yaw, backDistance, frontDistance, halfWidth, null);
    }

    /** Same as above, also collecting the crossed chunk positions into the given set when present. */
    public static boolean rectangleLoaded(Level level, Vec3 center, float yaw,
                                          double backDistance, double frontDistance, double halfWidth,
                                          Set<Long> collectedChunks) {
        // A null level or a non-finite centre or yaw gives false before any chunk is examined.
        if (level == null || !StrikeMath.finite(center.f_82479_, center.f_82480_, center.f_82481_, yaw)) return false;
        // The centre is shifted by AirStrikePlan.offset using the mean of the back and front
        // distances; with back -15 and front 15 the shift is 0.
        center = center.m_82549_(AirStrikePlan.offset(yaw, (backDistance + frontDistance) / 2.0, 0));
        // With a span of 30, halfLength is 15 + 4 = 19. The width gets no extra margin here.
        double halfLength = (frontDistance - backDistance) / 2.0 + 4.0;
        StrikeMath.V forward = StrikeMath.offset(yaw, 1, 0);
        StrikeMath.V right = StrikeMath.offset(yaw, 0, 1);
        // These are the half-extents of the rotated rectangle's axis-aligned bounds. Flooring and
        // then shifting right by 4 gives chunk indices, and this also works for negatives:
        // floor(-1) >> 4 is -1.
        double envelopeX = Math.abs(forward.x()) * halfLength + Math.abs(right.x()) * halfWidth;
        double envelopeZ = Math.abs(forward.z()) * halfLength + Math.abs(right.z()) * halfWidth;
        int minChunkX = Mth.m_14107_(center.f_82479_ - envelopeX) >> 4;
        int maxChunkX = Mth.m_14107_(center.f_82479_ + envelopeX) >> 4;
        int minChunkZ = Mth.m_14107_(center.f_82481_ - envelopeZ) >> 4;
        int maxChunkZ = Mth.m_14107_(center.f_82481_ + envelopeZ) >> 4;
        // The product is computed as a long so a huge span cannot overflow int. Above 16384 grid
        // cells the method throws before querying the level, so callers must expect
        // IllegalArgumentException.
        long chunks = (long) (maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1);
        if (chunks > 16384) throw new IllegalArgumentException("Corridor too large");
        boolean ready = true;
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                // Each chunk is treated as a square of half-size 8 centred on its middle, relative
                // to the footprint centre, so chunks that are only inside the bounding box are
                // skipped.
                double chunkCenterX = chunkX * 16 + 8 - center.f_82479_;
                double chunkCenterZ = chunkZ * 16 + 8 - center.f_82481_;
                if (!StrikeMath.intersectsRectangle(
                        chunkCenterX, chunkCenterZ, 8.0, yaw, halfLength, halfWidth)) continue;
                // The set removes duplicates, so keys already present from earlier calls count
                // once. Passing 4096 entries throws in the middle of the loop and leaves the set
                // partly filled.
                if (collectedChunks != null) {
                    collectedChunks.add(ChunkPos.m_45589_(chunkX, chunkZ));
                    if (collectedChunks.size() > 4096) {
                        throw new IllegalArgumentException("Corridor too large");
                    }
                }
                // A failing chunk clears ready, but the loop keeps going so every crossing chunk
                // is still collected. The probe is taken at the chunk's minimum x/z corner, at the
                // y from m_141937_.
                if (!level.m_46805_(new BlockPos(chunkX * 16, level.m_141937_(), chunkZ * 16))) ready = false;
            }
        }
        return ready;
    }


    /** True when no block collider lies on the vertical segment above the point. */
    public static boolean clearAbove(Level level, Vec3 point, double distance) {
        // A null level or point, a point rejected by AimTrace.loaded, or a non-finite or
        // non-positive distance all give false.
        if (level == null || point == null || !AimTrace.loaded(level, point)
                || !Double.isFinite(distance) || distance <= 0.0) return false;
        // The ray starts 0.01 above the point. It tests block colliders only, ignores fluids and
        // passes no entity. Only a MISS counts as clear.
        Vec3 start = point.m_82520_(0.0, 0.01, 0.0);
        Vec3 end = point.m_82520_(0.0, distance, 0.0);
        HitResult hit = level.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, null));
        return hit.m_6662_() == HitResult.Type.MISS;
    }

    /** Checks the column above the point up to the top of the build height. */
    public static boolean openSky(Level level, Vec3 point) {
        if (level == null) return false;
        // The distance reaches one block past m_151558_, with a minimum of 1. For example, if that
        // value is 320 and y is 64, the distance is 257. A point above that level is tested over
        // distance 1.
        double distance = Math.max(1.0, level.m_151558_() + 1 - point.f_82480_);
        return clearAbove(level, point, distance);
    }

    /** Whether the target passes the request environment check. */
    public static boolean artilleryClearance(Level level, Vec3 target) {
        return RequestEnvironment.check(level, target) == RequestClearance.Result.CLEAR;
    }

    private SupportArea() { }
}
