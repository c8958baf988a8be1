// Replacement for military-arms-core's ChunkFootprint, written from its callers in this mod; not the real class.
package mivitec.militaryarmscore.api.chunk;

import java.util.Set;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

// Chunk sets (ChunkPos longs) covered by a segment or a disk, measured horizontally.
public final class ChunkFootprint {
    private static final int MAX_CHUNKS = 4096;

    public static void line(Set<Long> out, Vec3 a, Vec3 b, double margin) {
        check(a); check(b);
        double m = Math.max(0, margin);
        int x0 = floor(Math.min(a.f_82479_, b.f_82479_) - m), x1 = floor(Math.max(a.f_82479_, b.f_82479_) + m);
        int z0 = floor(Math.min(a.f_82481_, b.f_82481_) - m), z1 = floor(Math.max(a.f_82481_, b.f_82481_) + m);
        area(x0, x1, z0, z1);
        for (int cx = x0; cx <= x1; cx++) for (int cz = z0; cz <= z1; cz++)
            if (squareToSegment(cx, cz, a, b) <= m) add(out, cx, cz);
    }

    public static void disk(Set<Long> out, Vec3 center, double radius) {
        check(center);
        double r = Math.max(0, radius);
        int x0 = floor(center.f_82479_ - r), x1 = floor(center.f_82479_ + r), z0 = floor(center.f_82481_ - r), z1 = floor(center.f_82481_ + r);
        area(x0, x1, z0, z1);
        for (int cx = x0; cx <= x1; cx++) for (int cz = z0; cz <= z1; cz++)
            if (squareToPoint(cx, cz, center.f_82479_, center.f_82481_) <= r) add(out, cx, cz);
    }

    private static void add(Set<Long> out, int cx, int cz) {
        out.add(ChunkPos.m_45589_(cx, cz));
        if (out.size() > MAX_CHUNKS) throw new IllegalArgumentException("Chunk footprint too large");
    }

    private static void area(int x0, int x1, int z0, int z1) {
        if (((long) x1 - x0 + 1) * ((long) z1 - z0 + 1) > MAX_CHUNKS * 4L) throw new IllegalArgumentException("Chunk footprint too large");
    }

    private static void check(Vec3 v) {
        if (!Double.isFinite(v.f_82479_) || !Double.isFinite(v.f_82481_)) throw new IllegalArgumentException("Non-finite footprint point");
    }

    private static int floor(double blockCoordinate) { return (int) Math.floor(blockCoordinate / 16.0); }

    private static double squareToPoint(int cx, int cz, double x, double z) {
        double nx = Math.max(cx * 16.0, Math.min(x, cx * 16.0 + 16)), nz = Math.max(cz * 16.0, Math.min(z, cz * 16.0 + 16));
        return Math.hypot(x - nx, z - nz);
    }

    // Distance between the chunk square and the horizontal segment a-b.
    private static double squareToSegment(int cx, int cz, Vec3 a, Vec3 b) {
        double ax = a.f_82479_, az = a.f_82481_, dx = b.f_82479_ - ax, dz = b.f_82481_ - az;
        double x0 = cx * 16.0, z0 = cz * 16.0, x1 = x0 + 16, z1 = z0 + 16;
        // segment crossing the square
        double t0 = 0, t1 = 1;
        double[] p = {-dx, dx, -dz, dz}, q = {ax - x0, x1 - ax, az - z0, z1 - az};
        boolean inside = true;
        for (int i = 0; i < 4 && inside; i++) {
            if (Math.abs(p[i]) < 1e-12) { if (q[i] < 0) inside = false; }
            else { double t = q[i] / p[i]; if (p[i] < 0) t0 = Math.max(t0, t); else t1 = Math.min(t1, t); if (t0 > t1) inside = false; }
        }
        if (inside) return 0;
        double best = Math.min(squareToPoint(cx, cz, ax, az), squareToPoint(cx, cz, b.f_82479_, b.f_82481_));
        double len = dx * dx + dz * dz;
        double[][] corners = {{x0, z0}, {x1, z0}, {x0, z1}, {x1, z1}};
        for (double[] c : corners) {
            double t = len < 1e-12 ? 0 : Math.max(0, Math.min(1, ((c[0] - ax) * dx + (c[1] - az) * dz) / len));
            best = Math.min(best, Math.hypot(ax + dx * t - c[0], az + dz * t - c[1]));
        }
        return best;
    }

    private ChunkFootprint() {}
}
