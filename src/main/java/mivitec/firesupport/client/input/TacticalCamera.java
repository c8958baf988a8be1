package mivitec.firesupport.client.input;

import mivitec.firesupport.common.strike.CameraFraming;

import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Smoothed tactical camera placement. The ground query is the local level's
 * motion-blocking heightmap, cached per block column for the current frame.
 */
final class TacticalCamera {
    private static final Long2DoubleOpenHashMap samples = new Long2DoubleOpenHashMap();
    private static CameraFraming motion = new CameraFraming();
    private static long updated;

    static {
        // NaN means no known ground, the same value terrain returns for a missing level or an
        // unloaded column.
        samples.defaultReturnValue(Double.NaN);
    }

    /** A fresh camera for a fresh tactical session. */
    static void reset() {
        motion = new CameraFraming();
        updated = 0;
    }

    /** Camera position and the point it looks at. */
    record View(Vec3 position, Vec3 focus) {
    }

    static View frame(Vec3 anchor, double backwardX, double backwardZ, double backward) {
        // Heights are cached for one frame only, so a column that changes is re-read on the next
        // frame.
        samples.clear();
        var now = System.nanoTime();
        // The first frame after reset steps with dt 0, and long gaps are capped: a 250 ms stall
        // advances the motion by only 0.1 s.
        double dt = updated == 0 ? 0 : Math.min(0.1, (now - updated) / 1e9);
        updated = now;
        var position = motion.step(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_, backwardX, backwardZ, backward, dt,
                TacticalCamera::terrain);
        var focus = motion.focus();
        return new View(new Vec3(position.x(), position.y(), position.z()),
                new Vec3(focus.x(), focus.y(), focus.z()));
    }

    private static double terrain(double x, double z) {
        var level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return Double.NaN;
        }
        int blockX = (int) Math.floor(x);
        int blockZ = (int) Math.floor(z);
        // Packed from block coordinates, not chunk coordinates, so each key is one block column.
        long key = ChunkPos.m_45589_(blockX, blockZ);
        if (samples.containsKey(key)) {
            return samples.get(key);
        }
        // A null column yields NaN, and that NaN is cached for the rest of the frame.
        var column = level.m_7726_().m_7131_(blockX >> 4, blockZ >> 4);
        double surface = column == null ? Double.NaN
                : column.m_5885_(Heightmap.Types.MOTION_BLOCKING, blockX, blockZ) + 1;
        samples.put(key, surface);
        return surface;
    }

    /** While blending, lifts the eye up to 12 blocks above the ground so the transition does not clip into terrain. */
    static Vec3 clearTransition(Vec3 camera, double blend) {
        // Below 1% blend no lift is applied, which also skips the ground lookup.
        if (blend < 0.01) {
            return camera;
        }
        double ground = terrain(camera.f_82479_, camera.f_82481_);
        if (!Double.isFinite(ground)) {
            return camera;
        }
        // Only ever raises the eye. With ground 64 and blend 0.5, the eye sits at y 70 or higher.
        return new Vec3(camera.f_82479_, Math.max(camera.f_82480_, ground + 12.0 * blend), camera.f_82481_);
    }

    private TacticalCamera() {
    }
}
