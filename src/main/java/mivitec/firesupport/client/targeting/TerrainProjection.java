/*
 * Answers terrain height queries for a block column in the client level. Each query returns either
 * the top surface from SurfaceTargeting or the first collision surface hit by a ray cast straight
 * down from a ceiling. Results go in a shared static map keyed by column, ceiling and mode, which
 * check rebinds to the current level and time window before each sample. queries counts cache
 * misses and hits counts reuses.
 */
package mivitec.firesupport.client.targeting;

import mivitec.firesupport.common.targeting.SurfaceTargeting;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class TerrainProjection {
    private record Key(int x, int z, int ceiling, boolean collision) {}
    /**
     * The chunk is kept so a cached height is reused only while that same loaded chunk object is
     * present.
     */
    private record Sample(Object chunk, double height) {}
    private static final Map<Key, Sample> HEIGHTS = new HashMap<>();
    private static ClientLevel world;
    private static long epoch = -1L;
    private static long queries;
    private static long hits;
    private TerrainProjection() {}
    public static void reset() {
        HEIGHTS.clear();
        world = null;
        epoch = -1L;
        hits = queries = 0L;
    }
    public static long queries() {return queries;}
    public static long hits() {return hits;}
    // the cache is dropped on level change and every 10 game ticks
    private static void check() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Ten-tick windows: game times 20 to 29 all map to epoch 2, and no level maps to -1.
        long time = level == null ? -1L : level.m_46467_() / 10L;
        if (level != world || time != epoch) {
            HEIGHTS.clear();
            world = level;
            epoch = time;
        }
    }
    public static double top(double x, double z) {
        return sample(x, z, 0, false);
    }
    public static double collision(double x, double z, double ceiling) {
        // Ceiling is rounded up, so 70.2 and 70.9 both sample from 71 and share a cache key.
        return sample(x, z, (int) Math.ceil(ceiling), true);
    }
    private static double sample(double x, double z, int ceiling, boolean collision) {
        check();
        // NaN means no height: no level, non-finite coordinates, or an unloaded chunk.
        if (world == null || !Double.isFinite(x) || !Double.isFinite(z)) {
            return Double.NaN;
        }
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        LevelChunk chunk =
                world.m_7726_().m_7131_(bx >> 4, bz >> 4);
        if (chunk == null) {
            return Double.NaN;
        }
        Key key = new Key(bx, bz, ceiling, collision);
        Sample old = HEIGHTS.get(key);
        if (old != null && old.chunk == chunk) {
            hits++;
            return old.height;
        }
        queries++;
        double height;
        if (!collision) {
            height = SurfaceTargeting.top(world, bx, bz);
        } else {
            Vec3 start = new Vec3(bx + 0.5, ceiling, bz + 0.5);
            // The ray runs from the block centre at the ceiling to one below the level's lowest y,
            // stopping on collision shapes and ignoring fluids; a miss gives NaN, which is cached
            // too.
            Vec3 end = new Vec3(bx + 0.5, world.m_141937_() - 1,
                    bz + 0.5);
            BlockHitResult hit = world.m_45547_(new ClipContext(start, end,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                    Minecraft.m_91087_().f_91074_));
            height = hit.m_6662_() == HitResult.Type.MISS
                    ? Double.NaN : hit.m_82450_().f_82480_;
        }
        // Once 16,384 entries exist, new heights are still returned but not stored until the next
        // clear.
        if (HEIGHTS.size() < 16_384) {
            HEIGHTS.put(key, new Sample(chunk, height));
        }
        return height;
    }
}
