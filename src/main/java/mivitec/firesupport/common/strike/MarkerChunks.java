/*
 * Keeps a marker projectile's chunks force-loaded through a lease opened under the marker's own
 * UUID. prepare opens that lease over a 20-tick ballistic forecast, beforeMove keeps extending it
 * ahead of the marker, prepareArtillery and artilleryReady add and check the shell corridor, and
 * landed shrinks the lease to the landing spot. Every later call uses the mission id that prepare
 * assigns.
 */
package mivitec.firesupport.common.strike;

import mivitec.firesupport.common.targeting.MarkerBallistics;
import mivitec.militaryarmscore.api.chunk.ChunkFootprint;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public final class MarkerChunks {
    /** Ballistic frames forecast ahead of the marker. */
    private static final int LOOK_AHEAD_TICKS = 20;

    /**
     * READY means the chunks of the next move are loaded. WAIT means some are not loaded yet.
     * FAILED means there is no landing point or the lease could not grow.
     */
    public enum Step { READY, WAIT, FAILED }

    /** Load the current and predicted marker corridor before emitting the first arc. */
    public static boolean prepare(SupportProjectile marker) {
        ServerLevel level = (ServerLevel)marker.m_9236_();
        // The lifetime is set first because the hold passed to acquire is computed from
        // remainingLifetime().
        marker.setLifetime(ProjectileLifetime.MARKER_FLIGHT_TICKS);
        // One marker maps to one mission id, so calling prepare again finds the existing lease
        // rather than opening a second one.
        marker.setMissionId(marker.m_20148_());
        return MissionChunks.acquire(level, marker.missionId(), marker.ownerId(),
                forecast(marker), marker.remainingLifetime() + LOOK_AHEAD_TICKS);
    }

    /**
     * Steps the velocity through MarkerBallistics for up to 20 ticks and adds the chunks within a
     * 1-block margin of each step. It stops after the first step below the world, so a falling
     * marker forecasts fewer steps.
     */
    private static Set<Long> forecast(SupportProjectile marker) {
        LinkedHashSet<Long> chunks = new LinkedHashSet<>();
        Vec3 at = marker.m_20182_(), vel = marker.m_20184_();
        for (int i=0; i<LOOK_AHEAD_TICKS; i++) {
            vel = MarkerBallistics.nextVelocity(vel);
            Vec3 next = at.m_82549_(vel);
            MissionChunks.line(chunks, at, next, 1.0);
            at = next;
            if (at.f_82480_ < marker.m_9236_().m_141937_()) break;
        }
        return chunks;
    }

    public static Step beforeMove(SupportProjectile marker, Vec3 next) {
        ServerLevel level = (ServerLevel)marker.m_9236_();
        // Below the world or past the world border there is no landing point.
        if (marker.m_20186_() < level.m_141937_()
                || !level.m_6857_().m_61937_(BlockPos.m_274446_(next)))
            return Step.FAILED;
        // The forecast is rebuilt from the current state on every move, so the held corridor stays
        // ahead of the marker; if it cannot be extended, the marker fails.
        if (!MissionChunks.extend(level, marker.missionId(), forecast(marker)))
            return Step.FAILED;
        // Only the segment to next decides between READY and WAIT; forecast chunks may still be
        // loading.
        LinkedHashSet<Long> segment = new LinkedHashSet<>();
        MissionChunks.line(segment, marker.m_20182_(), next, 1.0);
        return MissionChunks.ready(level, marker.missionId(), segment) ? Step.READY : Step.WAIT;
    }

    /**
     * Holds a 32-block disk around the marker plus a rectangle from SHELL_DISTANCE behind the
     * launch origin to the marker. The rectangle is widened by half the artillery diameter plus 5,
     * so a diameter of 20 gives 15.
     */
    private static Set<Long> artilleryArea(SupportProjectile marker) {
        LinkedHashSet<Long> chunks = new LinkedHashSet<>();
        ChunkFootprint.disk(chunks, marker.m_20182_(), 32.0);
        Vec3 from = marker.launchOrigin().behind(FlightMath.SHELL_DISTANCE);
        Vec3 delta = marker.m_20182_().m_82546_(from);
        float yaw = (float)Math.toDegrees(Math.atan2(-delta.f_82479_, delta.f_82481_));
        double radius = marker.pattern().artilleryDiameter() / 2.0 + 5.0;
        SupportArea.rectangleLoaded(marker.m_9236_(), from, yaw,
                -radius, delta.m_165924_() + radius, radius, chunks);
        return chunks;
    }

    /** Load the remaining ladder only after the marker reveals the target zone. */
    public static boolean prepareArtillery(SupportProjectile marker) {
        return MissionChunks.extend((ServerLevel)marker.m_9236_(), marker.missionId(),
                artilleryArea(marker));
    }

    public static boolean artilleryReady(SupportProjectile marker) {
        return MissionChunks.ready((ServerLevel)marker.m_9236_(), marker.missionId(),
                artilleryArea(marker));
    }

    /** Turn the predictive ladder into a short observation window after landing. */
    public static void landed(SupportProjectile marker) {
        ServerLevel level = (ServerLevel)marker.m_9236_();
        LinkedHashSet<Long> chunks = new LinkedHashSet<>();
        // A zero-length line keeps only the chunks near the landing point, and retain drops the
        // rest of the forecast.
        MissionChunks.line(chunks, marker.m_20182_(), marker.m_20182_(), 1.0);
        MissionChunks.retain(level, marker.missionId(), chunks);
        MissionChunks.renew(level, marker.missionId(), marker.remainingLifetime() + LOOK_AHEAD_TICKS);
    }

    private MarkerChunks() {}
}
