/*
 * Caches vertex lists made by caller-supplied builders, keyed by any object and timed by the
 * client level's game time. get purges idle meshes periodically, then returns a mesh that is fresh
 * enough or runs the builder through a Sink that records vertices into an immutable list. The
 * map's access order drives least-recently-used eviction, and cachedVertices tracks the total so a
 * vertex budget can be kept. get reads the level's time, so it must only be called while a client
 * level exists.
 */
package mivitec.firesupport.client.targeting;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/** Short-lived cache of preview meshes, keyed by objects chosen by the caller. */
public final class PreviewGeometryCache {
    public record Vertex(Vec3 point, int red, int green, int blue, int alpha) {
    }

    public interface Sink {
        void vertex(Vec3 point, int red, int green, int blue, int alpha);
        /**
         * A line is stored as two consecutive vertices with the same color.
         */
        default void line(Vec3 start, Vec3 end, int red, int green, int blue, int alpha) {
            vertex(start, red, green, blue, alpha);
            vertex(end, red, green, blue, alpha);
        }
    }

    private static final class Mesh {
        final long built;
        long used;
        final List<Vertex> vertices;
        /**
         * used starts equal to built and is advanced on each cache hit.
         */
        Mesh(long built, List<Vertex> vertices) { this.used = this.built = built; this.vertices = vertices; }
    }

    /**
     * The third argument makes the map access-ordered, so iteration starts at the least recently
     * fetched key, which the eviction loop removes first.
     */
    private static final Map<Object, Mesh> CACHE = new LinkedHashMap<>(32, 0.75F, true);
    /**
     * purged holds the last 10-tick window that was purged, and -1 forces a purge on the first
     * call.
     */
    private static long hits, builds, purged = -1;
    private static int cachedVertices;
    private static final int MAX_VERTICES = 262_144;

    public static void reset() {
        CACHE.clear();
        hits = builds = 0L;
        cachedVertices = 0;
        purged = -1L;
    }

    public static String diagnostics() {
        return "zoneBuilds=" + builds + " zoneHits=" + hits + " zoneMeshes="
            + CACHE.size() + " zoneVertices=" + cachedVertices;
    }

    /** Returns the mesh for the key, rebuilding it once it is 10 ticks old. Meshes unused
     *  for more than 40 ticks are dropped. */
    public static List<Vertex> get(Object key, Consumer<Sink> builder) {
        long time = Minecraft.m_91087_().f_91073_.m_46467_();
        // Purges at most once per 10-tick window. For example, times 120 to 129 share window 12.
        if (time / 10L != purged) {
            purged = time / 10L;
            Iterator<Mesh> it = CACHE.values().iterator();
            while (it.hasNext()) {
                Mesh mesh = it.next();
                // Drops meshes that have gone more than 40 ticks without a hit.
                if (time - mesh.used > 40L) {
                    cachedVertices -= mesh.vertices.size();
                    it.remove();
                }
            }
        }
        Mesh mesh = CACHE.get(key);
        // A mesh is served only if it was built under 10 ticks ago. Older meshes are rebuilt even
        // when they are in constant use.
        if (mesh != null && time - mesh.built < 10L) {
            hits++;
            mesh.used = time;
            return mesh.vertices;
        }
        List<Vertex> vertices = new ArrayList<>();
        builder.accept((point, red, green, blue, alpha) ->
            vertices.add(new Vertex(point, red, green, blue, alpha)));
        // Subtracts the replaced mesh's count so cachedVertices stays equal to the sum over the
        // map.
        if (mesh != null) {
            cachedVertices -= mesh.vertices.size();
        }
        mesh = new Mesh(time, List.copyOf(vertices));
        CACHE.put(key, mesh);
        cachedVertices += mesh.vertices.size();
        builds++;
        // Evict least recently used meshes beyond 64 meshes or the vertex budget.
        while (CACHE.size() > 64 || cachedVertices > MAX_VERTICES) {
            Object oldest = CACHE.keySet().iterator().next();
            cachedVertices -= CACHE.remove(oldest).vertices.size();
        }
        return mesh.vertices;
    }

    private PreviewGeometryCache() {}
}
