/*
 * Decides whether a request point is usable: it rejects two dimensions outright, then runs
 * RequestClearance over this level's terrain, where a block counts as cover by its tag and
 * collision shape. The public problem methods turn results into message keys, with an empty key
 * meaning no problem, and check the caller before the target. Only previewProblem goes through the
 * short-lived cache.
 */
package mivitec.firesupport.common.targeting;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Firesupport terrain policy plus a short per-dimension result cache.
 */
public final class RequestEnvironment {
    /**
     * One cache entry: the level time when the result was computed, used to expire it.
     */
    private record Cached(long tick, RequestClearance.Result result) {}

    /** Blocks that never count as cover. */
    public static final TagKey<Block> TRANSPARENT =
        TagKey.m_203882_(Registries.f_256747_,
            new ResourceLocation("firesupport", "request_transparent"));

    public static boolean countsAsCover(Level level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        // The tag overrides shape, so a tagged block is never cover even if it is fully solid.
        if (state.m_204336_(TRANSPARENT)) return false;
        VoxelShape shape = state.m_60812_(level, pos);
        if (!shape.m_83281_()) {
            // A passing state check on this position makes it cover before any volume is summed.
            if (state.m_60838_(level, pos)) return true;
            double volume = 0;
            for (AABB box : shape.m_83299_()) {
                volume += box.m_82362_() * box.m_82376_() * box.m_82385_();
                // Collision box volumes add up until they exceed a quarter block, and the tiny
                // margin keeps exactly 0.25 out: two 1×0.125×1 boxes sum to 0.25 and are not
                // cover, while one 1×0.5×1 box is.
                if (volume > 0.2500001) return true;
            }
        }
        return false;
    }

    /**
     * Weak keys let a discarded level's entries be collected. The inner maps are plain HashMaps,
     * so every access holds the lock on this map.
     */
    private static final Map<Level, Map<BlockPos, Cached>> CACHE = new WeakHashMap<>();

    public static RequestClearance.Result check(Level level, Vec3 point) {
        if (level == null || point == null) return RequestClearance.Result.UNLOADED;
        // Adapts the level to RequestClearance's terrain view: height bounds, chunk loading via
        // AimTrace, the motion-blocking heightmap top, and countsAsCover for solidity.
        return RequestClearance.check(new RequestClearance.Terrain() {
            @Override public int minY() { return level.m_141937_(); }
            @Override public int maxY() { return level.m_151558_(); }
            @Override public boolean loaded(int x, int z) { return AimTrace.loaded(level, x, z); }
            @Override public int top(int x, int z) { return level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z); }
            @Override public boolean solid(int x, int y, int z) { return countsAsCover(level, new BlockPos(x, y, z)); }
        }, point.f_82479_, point.f_82480_, point.f_82481_);
    }

    private static RequestClearance.Result cached(Level level, Vec3 point) {
        if (level == null || point == null) return RequestClearance.Result.UNLOADED;
        // Results are cached per block, so any point inside the same block reuses one entry.
        BlockPos key = BlockPos.m_274446_(point);
        long now = level.m_46467_();
        synchronized (CACHE) {
            Cached cached = CACHE.getOrDefault(level, Map.of()).get(key);
            // An entry is reused for only four ticks: one stored at 100 serves 100 through 103,
            // and a time earlier than the stored one forces a recompute.
            if (cached != null && now >= cached.tick && now - cached.tick < 4) return cached.result;
        }
        // Computed outside the lock, so concurrent callers may each compute the result and the
        // last write wins.
        RequestClearance.Result result = check(level, point);
        synchronized (CACHE) {
            Map<BlockPos, Cached> dimension = CACHE.computeIfAbsent(level, l -> new HashMap<>());
            // At 256 entries the whole dimension map is cleared rather than single entries
            // evicted, which bounds its size.
            if (dimension.size() >= 256) dimension.clear();
            dimension.put(key, new Cached(now, result));
        }
        return result;
    }

    private static String message(RequestClearance.Result result, boolean caller) {
        // Callers treat an empty string as no problem and test it with isEmpty.
        if (result == RequestClearance.Result.CLEAR) return "";
        if (result == RequestClearance.Result.UNLOADED) return "message.firesupport.out_of_range";
        return caller ? "message.firesupport.request_caller_covered"
            : "message.firesupport.request_target_covered";
    }

    public static String dimensionProblem(Level level) {
        // A null level yields no dimension problem and falls through to the clearance check, which
        // reports UNLOADED.
        return level != null && (Level.f_46429_.equals(level.m_46472_()) || Level.f_46430_.equals(level.m_46472_()))
            ? "message.firesupport.request_dimension_blocked" : "";
    }

    public static String callerProblem(Level level, Vec3 caller) {
        String dimension = dimensionProblem(level);
        return dimension.isEmpty() ? message(check(level, caller), true) : dimension;
    }

    public static String problem(Level level, Vec3 caller, Vec3 target) {
        String own = callerProblem(level, caller);
        // Caller problems win, and the target is only checked once the caller is clear.
        return own.isEmpty() ? targetProblem(level, target) : own;
    }

    public static String targetProblem(Level level, Vec3 target) {
        String dimension = dimensionProblem(level);
        return dimension.isEmpty() ? message(check(level, target), false) : dimension;
    }

    public static String previewProblem(Level level, Vec3 caller, Vec3 target) {
        String dimension = dimensionProblem(level);
        if (!dimension.isEmpty()) return dimension;
        // Same order as problem but with cached results, so repeated preview calls within four
        // ticks skip the terrain scan.
        String own = message(cached(level, caller), true);
        return own.isEmpty() ? message(cached(level, target), false) : own;
    }

    private RequestEnvironment() {}
}
