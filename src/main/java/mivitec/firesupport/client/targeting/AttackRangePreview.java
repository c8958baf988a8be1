/*
 * Collects and draws range rings around the held weapon's aim point and around ranges reported by
 * the server. receive stores each snapshot entry in ACTIVE with a start point for smooth movement,
 * collect turns the held item's preview plus the tracked entries into an Area list, and render
 * turns each Area into a cached vertex Mesh written to a BufferBuilder as quads. All state is
 * static and shared, and check clears it whenever the client's level object changes. render
 * expects the list that collect produced for the same frame.
 */
package mivitec.firesupport.client.targeting;

import com.mojang.blaze3d.vertex.BufferBuilder;

import mivitec.firesupport.common.beacon.BeaconCatalog;
import mivitec.firesupport.common.beacon.BeaconEntity;
import mivitec.firesupport.common.beacon.BeaconGunItem;
import mivitec.firesupport.common.beacon.BeaconProfile;
import mivitec.firesupport.common.satellite.SatelliteCatalog;
import mivitec.firesupport.common.satellite.SatelliteItem;
import mivitec.firesupport.common.satellite.SatelliteProfile;
import mivitec.firesupport.common.strike.SupportNetwork;
import mivitec.firesupport.common.targeting.AimTrace;
import mivitec.firesupport.common.targeting.RangeMath;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Client presentation of aim previews and active attack range rings. */
public final class AttackRangePreview {
    /**
     * radius is the scatter or spread, and hit is the inner effect radius. active areas are drawn
     * at 0.8 alpha. satellite raises the terrain ceiling. anchored reduces the mesh to one flat
     * hit ring.
     */
    public record Area(UUID id, Vec3 center, double radius, double hit, int red, int green,
                       int blue, boolean active, boolean satellite, boolean anchored) {
        /**
         * Leaves anchored false, and collect only uses this form.
         */
        public Area(UUID id, Vec3 center, double radius, double hit, int red, int green, int blue,
                    boolean active, boolean satellite) {
            this(id, center, radius, hit, red, green, blue, active, satellite, false);
        }
        /**
         * Serves as the radius of the dashed outer ring and feeds the segment count in build.
         */
        public double extent() { return RangeMath.extent(radius, hit); }
    }

    private static final Minecraft MC = Minecraft.m_91087_();
    /**
     * Fixed ids let the aim previews reuse their cached meshes from frame to frame, and their
     * distinct values keep the two previews' meshes apart.
     */
    private static final UUID PREVIEW = new UUID(0L, 1L);
    private static final UUID SATELLITE_PREVIEW = new UUID(0L, 2L);
    private static final Map<UUID, Tracked> ACTIVE = new LinkedHashMap<>();
    /**
     * old is where interpolation starts, and received is the now value when the packet arrived.
     */
    private record Tracked(SupportNetwork.ActiveRange packet, Vec3 old, long received) {}
    /**
     * Access order, the true argument, puts the least recently used id first, which the 64-entry
     * eviction in render relies on.
     */
    private static final Map<UUID, Mesh> MESHES =
            new LinkedHashMap<>(32, 0.75F, true);
    /**
     * previewAim and previewEye, together with aimTick, aimYaw, aimPitch and aimRange, memoise the
     * last AimTrace result.
     */
    private static AimTrace.Designation previewAim;
    private static Vec3 previewEye;
    private record Vertex(Vec3 point, int layer, int alpha, boolean floating) {}
    private record Mesh(Vec3 center, double radius, double hit, boolean satellite,
            boolean anchored, int detail, long built, List<Vertex> vertices) {}
    private static int aimTick = -1;
    private static float aimYaw, aimPitch;
    private static double aimRange;
    private static ClientLevel world;
    private static int renderedVertices, buildsThisFrame, floatingVertices;
    /**
     * purged holds the last now/10 bucket that was swept, and -1 forces a sweep on the first
     * render.
     */
    private static long meshBuilds, meshHits, purged = -1;

    public static int renderedVertices() { return renderedVertices; }
    public static int floatingVertices() { return floatingVertices; }

    public static String diagnostics() {
        return "meshBuilds=" + meshBuilds + " meshHits=" + meshHits
                + " terrainQueries=" + TerrainProjection.queries()
                + " terrainHits=" + TerrainProjection.hits()
                + " vertices=" + renderedVertices
                + " cached=" + MESHES.size();
    }
    public static long meshBuilds() { return meshBuilds; }
    public static long meshHits() { return meshHits; }

    /**
     * Also records the current level as the owner of the caches, so check will not fire again
     * until that level changes.
     */
    public static void reset() {
        ACTIVE.clear();
        MESHES.clear();
        world = MC.f_91073_;
        renderedVertices = 0;
        meshBuilds = meshHits = 0;
        purged = -1;
        TerrainProjection.reset();
        previewAim = null;
        previewEye = null;
        aimTick = -1;
    }

    private static void check() {
        // The comparison is by reference, so any change of the level object, including to or from
        // null, drops every cache.
        if (world != MC.f_91073_) reset();
    }

    /**
     * A snapshot is the complete set for one dimension, so ids missing from it are dropped by
     * retainAll. The whole snapshot is ignored when there is no level or its dimension does not
     * match.
     */
    public static void receive(SupportNetwork.ActiveRanges snapshot) {
        check();
        if (MC.f_91073_ == null
                || !MC.f_91073_.m_46472_().m_135782_().equals(snapshot.dimension())) return;
        long now = MC.f_91073_.m_46467_();
        HashSet<UUID> present = new HashSet<>();
        for (SupportNetwork.ActiveRange p : snapshot.entries()) {
            // Summing the values yields a non-finite result if any one of them is non-finite.
            // Accepted entries need scatter in 0..64, hit in 0..32 and style 0 or 1. A rejected
            // entry never reaches present, so an id that was already tracked is removed.
            if (!Double.isFinite(p.center().f_82479_ + p.center().f_82480_ + p.center().f_82481_
                    + p.scatter() + p.hit()) || p.scatter() < 0 || p.scatter() > 64
                    || p.hit() < 0 || p.hit() > 32 || p.style() < 0
                    || p.style() > 1) continue;
            Tracked old = ACTIVE.get(p.id());
            // The new movement starts from where the previous one currently is, so a moved center
            // glides instead of jumping.
            Vec3 from = old == null ? p.center() : interpolate(old, now, 0);
            ACTIVE.put(p.id(), new Tracked(p, from, now));
            present.add(p.id());
        }
        ACTIVE.keySet().retainAll(present);
    }

    /**
     * The fraction is clamped to 0..1 and reaches 1 four units after receipt. For example,
     * received=100, now=102 and partial=0.5 give 2.5/4=0.625.
     */
    private static Vec3 interpolate(Tracked t, long now, float partial) {
        return t.old.m_165921_(t.packet.center(), Math.max(0, Math.min(1,
                (now - t.received + partial) / 4.0)));
    }

    /**
     * The trace is redone only when the tick, range, yaw, pitch or eye position differs from the
     * memoised inputs.
     */
    private static AimTrace.Designation designate(double range) {
        Vec3 eye = MC.f_91074_.m_146892_();
        int tick = MC.f_91074_.f_19797_;
        float yaw = MC.f_91074_.m_146908_(), pitch = MC.f_91074_.m_146909_();
        if (previewAim == null || tick != aimTick || range != aimRange
                || yaw != aimYaw || pitch != aimPitch || !eye.equals(previewEye)) {
            previewAim = AimTrace.designate(MC.f_91074_, range);
            previewEye = eye;
            aimTick = tick;
            aimRange = range;
            aimYaw = yaw;
            aimPitch = pitch;
        }
        return previewAim;
    }

    public static List<Area> collect(float partial) {
        check();
        // Returns an empty list when f_91073_ or f_91074_ is null, f_91080_ is set, or m_5833_ is
        // true.
        if (MC.f_91073_ == null || MC.f_91074_ == null || MC.f_91080_ != null
                || MC.f_91074_.m_5833_()) return List.of();
        ArrayList<Area> result = new ArrayList<>();
        ItemStack stack = MC.f_91074_.m_21205_();
        long now = MC.f_91073_.m_46467_();
        // Drone guns get no preview. The inner ring uses the larger of hitRadius and blast.
        if (stack.m_41720_() instanceof BeaconGunItem gun && !gun.drone) {
            BeaconProfile p = BeaconCatalog.selected(stack, false, true);
            AimTrace.Designation aim = designate(p.range());
            if (aim.hit()) result.add(new Area(PREVIEW, aim.point(), p.spread(),
                    Math.max(p.hitRadius(), p.blast()), 255, 100, 65, false, false));
        }
        // The satellite preview also requires m_6117_ to be true.
        if (stack.m_41720_() instanceof SatelliteItem && MC.f_91074_.m_6117_()) {
            SatelliteProfile p = SatelliteCatalog.selected(stack, true);
            AimTrace.Designation aim = designate(p.range());
            if (aim.hit()) result.add(new Area(SATELLITE_PREVIEW, aim.point(), p.spread(),
                    p.radius(), 180, 125, 255, false, true));
        }
        // Entries not refreshed by a snapshot within 40 units expire here, even if no new snapshot
        // arrives.
        ACTIVE.values().removeIf(entry -> now - entry.received > 40);
        for (Tracked t : ACTIVE.values()) {
            SupportNetwork.ActiveRange p = t.packet;
            Vec3 at = interpolate(t, now, partial);
            Entity entity = MC.f_91073_.m_6815_(p.beaconId());
            // The ring follows the beacon's attachment point only for a stuck beacon that this
            // player owns and whose mission is this range's id.
            if (entity instanceof BeaconEntity b && b.stuck()
                    && MC.f_91074_.m_20148_().equals(b.owner)
                    && p.id().equals(b.mission)) at = b.attachmentPoint(partial);
            // Style 0 gives colour 255,160,65. Style 1 gives 180,125,255 and is treated as a
            // satellite.
            result.add(new Area(p.id(), at, p.scatter(), p.hit(),
                    p.style() == 0 ? 255 : 180,
                    p.style() == 0 ? 160 : 125,
                    p.style() == 0 ? 65 : 255, true, p.style() == 1));
        }
        return result;
    }

    /**
     * Expects a non-null f_91073_, which holds whenever collect returned areas. The per-frame
     * counters restart here.
     */
    public static void render(BufferBuilder b, Matrix4f m, List<Area> areas) {
        floatingVertices = 0;
        renderedVertices = 0;
        buildsThisFrame = 0;
        long now = MC.f_91073_.m_46467_();
        Vec3 camera = MC.f_91063_.m_109153_().m_90583_();
        // The sweep runs at most once per ten-unit bucket of now and drops meshes built more than
        // 40 units ago.
        if (now / 10 != purged) {
            purged = now / 10;
            MESHES.values().removeIf(entry -> now - entry.built > 40);
        }
        for (Area a : areas) {
            double distance = camera.m_82554_(a.center);
            // Areas more than 256 blocks from the camera are not drawn and do not touch the cache.
            if (distance > 256) continue;
            int detail = RangeMath.detail(distance);
            Mesh mesh = MESHES.get(a.id);
            // A mesh is rebuilt when any shape input differs, when its center comparison exceeds
            // 0.25, or when its age reaches 10.
            boolean invalid = mesh == null
                    || mesh.radius != a.radius
                    || mesh.hit != a.hit
                    || mesh.detail != detail
                    || mesh.satellite != a.satellite
                    || mesh.anchored != a.anchored
                    || mesh.center.m_82557_(a.center) > 0.25
                    || now - mesh.built >= 10;
            // At most four builds happen per frame. An invalid mesh beyond that limit is still
            // drawn stale, and an area with no mesh at all is skipped.
            if (invalid && buildsThisFrame < 4) {
                mesh = build(a, detail, now);
                MESHES.put(a.id, mesh);
                meshBuilds++;
                buildsThisFrame++;
                // Because MESHES is access-ordered and get counts as an access, the first key is
                // the least recently used id.
                while (MESHES.size() > 64)
                    MESHES.remove(MESHES.keySet().iterator().next());
            } else if (!invalid) meshHits++;
            if (mesh == null) continue;
            // A stale mesh is moved by the center difference. Terrain-draped vertices keep their
            // height, and only floating vertices shift vertically.
            Vec3 shift = a.center.m_82546_(mesh.center);
            // Opacity is full within 208 and fades linearly to zero at 256. For example, a
            // distance of 232 gives 24/48=0.5.
            double fade = Math.min(1, Math.max(0, (256 - distance) / 48));
            for (Vertex v : mesh.vertices) {
                double x = v.point.f_82479_ + shift.f_82479_;
                double y = v.point.f_82480_ + (v.floating ? shift.f_82480_ : 0);
                double z = v.point.f_82481_ + shift.f_82481_;
                // Layer 1 always uses colour 105,225,255, whatever the area's own colour is.
                int r = v.layer == 1 ? 105 : a.red;
                int g = v.layer == 1 ? 225 : a.green;
                int blue = v.layer == 1 ? 255 : a.blue;
                // For example, alpha 220 with fade 0.5 on an active area gives 220*0.5*0.8=88.
                int alpha = (int) (v.alpha * fade * (a.active ? 0.8 : 1.0));
                b.m_252986_(m, (float) x, (float) y, (float) z)
                        .m_6122_(r, g, blue, alpha).m_5752_();
                renderedVertices++;
                if (v.floating) floatingVertices++;
            }
        }
    }

    private static Mesh build(Area a, int detail, long now) {
        ArrayList<Vertex> out = new ArrayList<>();
        // An anchored mesh is one 32-segment hit ring at the center's height, flagged floating.
        if (a.anchored) {
            ring(out, a, a.hit, 32, a.center.f_82480_, true, 1, 220, false);
            return new Mesh(a.center, a.radius, a.hit, a.satellite, true,
                    detail, now, List.copyOf(out));
        }
        // Sets the height passed to TerrainProjection.collision: m_151558_()+160 for satellites,
        // and 2 above the center otherwise.
        double ceiling = a.satellite
                ? MC.f_91073_.m_151558_() + 160
                : a.center.f_82480_ + 2;
        double ground = TerrainProjection.collision(a.center.f_82479_, a.center.f_82481_, ceiling);
        // For example, a center at y 70 over ground at 64 is 6 above it, which is more than 3, so
        // the mesh is airborne. An airborne mesh gets a fainter fill (9 instead of 23) plus
        // floating rings and a marker.
        boolean airborne = !a.satellite && Double.isFinite(ground)
                && a.center.f_82480_ - ground > 3;
        // When radius is zero, hit is used instead, so the hit area is still filled.
        double fillRadius = a.radius > 0 ? a.radius : a.hit;
        int segments = RangeMath.segments(Math.max(fillRadius, a.extent()), detail);
        int rings = RangeMath.rings(fillRadius, detail);
        // The disc is filled with rings×segments quads. For example, fillRadius 8 with 4 rings
        // makes ring j=1 run from radius 2 to 4.
        for (int j = 0; j < rings; j++) for (int i = 0; i < segments; i++) {
            double t = i * Math.PI * 2 / segments, u = (i + 1) * Math.PI * 2 / segments;
            double lo = fillRadius * j / rings, hi = fillRadius * (j + 1) / rings;
            quad(out, point(a, lo, t, ceiling, false), point(a, hi, t, ceiling, false),
                    point(a, hi, u, ceiling, false), point(a, lo, u, ceiling, false),
                    0, airborne ? 9 : 23);
        }
        if (a.radius > 0) ring(out, a, a.radius, segments, ceiling, false, 0, 205, false);
        ring(out, a, a.hit, Math.max(24, segments), ceiling, false, 1, 220, false);
        // The dashed extent ring is added only when both a scatter radius and a hit of more than
        // 0.25 exist.
        if (a.radius > 0 && a.hit > 0.25)
            ring(out, a, a.extent(), segments, ceiling, false, 0, 100, true);
        // The rings are repeated flat at the center's height, and two crossed 0.08-wide quads run
        // from ground+0.12 up to 0.1 above the center as a vertical marker.
        if (airborne) {
            if (a.radius > 0) ring(out, a, a.radius, segments, ceiling, true, 0, 180, false);
            ring(out, a, a.hit, Math.max(24, segments), ceiling, true, 1, 220, false);
            double y = ground + 0.12;
            quad(out, new Vec3(a.center.f_82479_ - 0.04, y, a.center.f_82481_),
                    new Vec3(a.center.f_82479_ + 0.04, y, a.center.f_82481_),
                    a.center.m_82520_(0.04, 0.1, 0), a.center.m_82520_(-0.04, 0.1, 0),
                    1, 150);
            quad(out, new Vec3(a.center.f_82479_, y, a.center.f_82481_ - 0.04),
                    new Vec3(a.center.f_82479_, y, a.center.f_82481_ + 0.04),
                    a.center.m_82520_(0, 0.1, 0.04), a.center.m_82520_(0, 0.1, -0.04),
                    1, 150);
        }
        return new Mesh(a.center, a.radius, a.hit, a.satellite, false, detail,
                now, List.copyOf(out));
    }

    /**
     * Returns null when terrain gives no finite height, which makes quad drop that piece. Every
     * point is lifted 0.12 above the surface.
     */
    private static Vec3 point(Area a, double radius, double angle, double ceiling,
                              boolean plane) {
        double x = a.center.f_82479_ + Math.cos(angle) * radius;
        double z = a.center.f_82481_ + Math.sin(angle) * radius;
        double y = plane
                ? a.center.f_82480_ : TerrainProjection.collision(x, z, ceiling);
        return Double.isFinite(y) ? new Vec3(x, y + 0.12, z) : null;
    }

    /**
     * The band is ±0.065 for layer 1 and ±0.11 otherwise, with the inner edge clamped at 0. dashed
     * skips every odd segment, so half of the ring is drawn.
     */
    private static void ring(List<Vertex> out, Area a, double radius, int n,
                             double ceiling, boolean plane, int layer, int alpha,
                             boolean dashed) {
        if (radius <= 0) return;
        double width = layer == 1 ? 0.065 : 0.11;
        for (int i = 0; i < n; i++) {
            if (dashed && i % 2 == 1) continue;
            double t = i * Math.PI * 2 / n, u = (i + 1) * Math.PI * 2 / n;
            quad(out, point(a, Math.max(0, radius - width), t, ceiling, plane),
                    point(a, radius + width, t, ceiling, plane),
                    point(a, radius + width, u, ceiling, plane),
                    point(a, Math.max(0, radius - width), u, ceiling, plane),
                    layer, alpha, plane);
        }
    }

    /**
     * Adds a non-floating quad, so its height never follows the shift in render.
     */
    private static void quad(List<Vertex> out, Vec3 p, Vec3 q, Vec3 r, Vec3 s,
                             int layer, int alpha) {
        quad(out, p, q, r, s, layer, alpha, false);
    }

    /**
     * Vertices are appended in p,q,r,s order. If any corner is null the whole quad is skipped,
     * leaving a gap over missing terrain.
     */
    private static void quad(List<Vertex> out, Vec3 p, Vec3 q, Vec3 r, Vec3 s,
                             int layer, int alpha, boolean floating) {
        if (p == null || q == null || r == null || s == null) return;
        out.add(new Vertex(p, layer, alpha, floating));
        out.add(new Vertex(q, layer, alpha, floating));
        out.add(new Vertex(r, layer, alpha, floating));
        out.add(new Vertex(s, layer, alpha, floating));
    }

    private AttackRangePreview() {}
}
