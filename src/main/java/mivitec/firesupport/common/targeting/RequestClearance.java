/*
 * Decides whether a strike point is sheltered, using only the Terrain interface. check rejects bad
 * or unloaded input. cover then scores the point by an overhead column count and eight compass
 * probes: buried neighbours, horizontal walls and upward-slanted roof rays. A non-CLEAR result
 * becomes CLEAR if nearbyOpening finds a clear path to an open 3x3 patch within 12 blocks. column,
 * ray and clearLine sample the block grid; ray reports -1 and clearLine false when they reach
 * unloaded columns.
 */
package mivitec.firesupport.common.targeting;

/** Pure shelter evaluator for a requested strike point. */
public final class RequestClearance {
    public enum Result { CLEAR, UNLOADED, OVERHEAD, UNDERGROUND, ENCLOSED }
    public interface Terrain {
        int minY();
        int maxY();
        boolean loaded(int x, int z);
        int top(int x, int z);
        boolean solid(int x, int y, int z);
    }

    public static final int MAX_OVERHEAD = 20;
    public static final int DIRECTIONS = 8;
    public static final int NEAR_RADIUS = 8;
    public static final int BURIED_DEPTH = 8;
    public static final int THICKNESS = 4;
    public static final int OPENING_RADIUS = 12;
    public static final int SHALLOW_RISE = 4;

    public static Result check(Terrain terrain, double x, double y, double z) {
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                || Math.abs(x) > 30_000_000 || Math.abs(z) > 30_000_000) return Result.UNLOADED;
        if (y < terrain.minY()) return Result.UNLOADED;
        // The 0.01 nudge lets a point a hair below a block face count as the block above; y 63.995
        // floors to 64.
        int bx = floor(x), by = floor(y + 0.01), bz = floor(z);
        if (!terrain.loaded(bx, bz)) return Result.UNLOADED;
        // At or above the build limit nothing can cover the point.
        if (by >= terrain.maxY()) return Result.CLEAR;

        Result enclosed = cover(terrain, x, y, z, bx, by, bz);
        // Any non-CLEAR result from cover, UNLOADED included, becomes CLEAR when nearbyOpening
        // succeeds.
        return enclosed != Result.CLEAR && nearbyOpening(terrain, x, y, z) ? Result.CLEAR : enclosed;
    }

    private static Result cover(Terrain terrain, double x, double y, double z, int bx, int by, int bz) {
        // Twenty solid blocks between the point and the column top mean OVERHEAD; column stops
        // counting at 20.
        if (column(terrain, bx, by, bz, MAX_OVERHEAD) >= MAX_OVERHEAD) return Result.OVERHEAD;
        int buried = 0;
        int walls = 0;
        int cage = 0;
        int thickCage = 0;
        for (int i = 0; i < DIRECTIONS; i++) {
            // pi*i/4 gives eight directions 45 degrees apart, with i=0 along +x and i=2 along +z.
            double angle = Math.PI * i / (DIRECTIONS / 2d);
            double dx = Math.cos(angle), dz = Math.sin(angle);
            int nx = floor(x + dx * NEAR_RADIUS), nz = floor(z + dz * NEAR_RADIUS);
            if (!terrain.loaded(nx, nz)) return Result.UNLOADED;
            // A neighbour 8 blocks out counts as buried when its top is at least 8 above y and it
            // has 4 solid blocks from by upward.
            if (terrain.top(nx, nz) - y >= BURIED_DEPTH && column(terrain, nx, by, nz, THICKNESS) >= THICKNESS) buried++;

            // side probes 16 blocks horizontally; roof probes 24 out and 32 up, both from a
            // quarter block above the point.
            int side = ray(terrain, x, y + 0.25, z, dx * 16, 0, dz * 16);
            int roof = ray(terrain, x, y + 0.25, z, dx * 24, 32, dz * 24);
            if (side < 0 || roof < 0) return Result.UNLOADED;
            if (side >= THICKNESS) walls++;
            if (roof > 0) cage++;
            if (roof >= THICKNESS) thickCage++;
        }
        // UNDERGROUND needs 6 of the 8 neighbours buried or 6 thick roof rays; ENCLOSED needs 5
        // thick walls and 6 roof rays that touch anything.
        if (buried >= 6 || thickCage >= 6) return Result.UNDERGROUND;
        if (walls >= 5 && cage >= 6) return Result.ENCLOSED;
        return Result.CLEAR;
    }

    private static boolean nearbyOpening(Terrain terrain, double x, double y, double z) {
        double launch = y + 0.25;
        // Tries eye heights 0, 2 and 4 above the launch point; if the vertical line up to a height
        // is blocked, the search fails without trying higher ones.
        for (int rise = 0; rise <= SHALLOW_RISE; rise += 2) {
            if (!clearLine(terrain, x, launch, z, x, launch + rise, z)) return false;
            double eye = launch + rise;
            // Sixteen directions 22.5 degrees apart, each walked in 4-block legs out to 12 blocks;
            // a blocked leg ends that direction.
            for (int direction = 0; direction < DIRECTIONS * 2; direction++) {
                double angle = Math.PI * direction / DIRECTIONS;
                double dx = Math.cos(angle), dz = Math.sin(angle);
                double lastX = x, lastZ = z;
                for (int range = 4; range <= OPENING_RADIUS; range += 4) {
                    double nextX = x + dx * range, nextZ = z + dz * range;
                    if (!clearLine(terrain, lastX, eye, lastZ, nextX, eye, nextZ)) break;
                    if (openPatch(terrain, floor(nextX), floor(eye), floor(nextZ))) return true;
                    lastX = nextX; lastZ = nextZ;
                }
            }
        }
        return false;
    }

    private static boolean openPatch(Terrain terrain, int x, int y, int z) {
        // Open means all nine columns are loaded and none has a solid block from y up to its top.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            if (!terrain.loaded(x + dx, z + dz)
                    || column(terrain, x + dx, y, z + dz, 1) > 0) return false;
        }
        return true;
    }

    private static boolean clearLine(Terrain terrain, double x1, double y1, double z1,
            double x2, double y2, double z2) {
        double dx = x2 - x1, dy = y2 - y1, dz = z2 - z1;
        // Two samples per block of length plus both endpoints, so a 4-block leg checks 9 points.
        int steps = Math.max(1, (int)Math.ceil(Math.sqrt(dx * dx + dy * dy + dz * dz) * 2));
        for (int step = 0; step <= steps; step++) {
            double f = step / (double)steps;
            int x = floor(x1 + dx * f), y = floor(y1 + dy * f), z = floor(z1 + dz * f);
            if (!terrain.loaded(x, z) || y < terrain.minY()) return false;
            if (y < terrain.maxY() && terrain.solid(x, y, z)) return false;
        }
        return true;
    }

    private static int column(Terrain terrain, int x, int startY, int z, int stopAt) {
        int found = 0;
        // Scans from startY (not below minY) up to the lower of maxY and top, exclusive, and stops
        // once stopAt solid blocks are found.
        for (int y = Math.max(startY, terrain.minY()), top = Math.min(terrain.maxY(), terrain.top(x, z));
             y < top; y++) if (terrain.solid(x, y, z) && ++found >= stopAt) break;
        return found;
    }

    private static int ray(Terrain terrain, double x, double y, double z, double dx, double dy, double dz) {
        int steps = (int)Math.ceil(Math.sqrt(dx * dx + dy * dy + dz * dz) * 2);
        int px = Integer.MIN_VALUE, py = Integer.MIN_VALUE, pz = Integer.MIN_VALUE;
        int found = 0;
        // Sampling starts at step 1, so the origin's own block is never counted.
        for (int step = 1; step <= steps; step++) {
            double f = step / (double)steps;
            int bx = floor(x + dx * f), by = floor(y + dy * f), bz = floor(z + dz * f);
            // Nothing above the build limit can block.
            if (by >= terrain.maxY()) break;
            // A cell sampled twice in a row is skipped, so one block adds to the count only once.
            if (bx == px && by == py && bz == pz) continue;
            px = bx; py = by; pz = bz;
            if (!terrain.loaded(bx, bz)) return -1;
            if (by >= terrain.minY() && terrain.solid(bx, by, bz) && ++found >= THICKNESS) return found;
        }
        return found;
    }

    private static int floor(double value) { return (int)Math.floor(value); }

    private RequestClearance() {}
}
