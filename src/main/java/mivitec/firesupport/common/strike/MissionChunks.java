/*
 * Tracks force-load leases for support missions and support fields on top of one ChunkLeases
 * ticket family. Planners build chunk sets with footprint, fieldFootprint and line; acquire opens
 * a lease and records a Lease in LEASES; extend, prepareNext and prepareSegment grow it; retain
 * narrows it. A release, or the ticket callback, removes the record again. The level tick closes
 * leases whose owner is invalid, whose field is removed, or whose dispatched flights are all gone.
 * With FORCE_CHUNKS off, most queries answer true and the tick releases every lease.
 */
package mivitec.firesupport.common.strike;

import com.mojang.logging.LogUtils;

import mivitec.firesupport.common.config.SupportConfig;
import mivitec.firesupport.common.field.SupportField;
import mivitec.firesupport.common.field.SupportFields;
import mivitec.firesupport.common.pattern.SupportPattern;
import mivitec.militaryarmscore.api.chunk.ChunkFootprint;
import mivitec.militaryarmscore.api.chunk.ChunkLeases;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps the chunks along a support mission's flight paths force-loaded on the
 * server while the mission or support field is active, and releases them when
 * it ends or is cancelled.
 */
@Mod.EventBusSubscriber(modid = "firesupport")
public final class MissionChunks {
    /** One ticket family for this mod's missions. */
    private static final ChunkLeases TICKETS = ChunkLeases.forMod("firesupport");

    /**
     * Lease records keyed by level identity, then by mission UUID. An inner map is created on the
     * first acquire and removed when its last lease goes, so empty inner maps are not kept.
     */
    private static final Map<ServerLevel, Map<UUID, Lease>> LEASES =
            new IdentityHashMap<>();

    /**
     * Local bookkeeping beside the ticket held in TICKETS under the same id: the owner checked
     * each tick, the flights to discard on cancellation, and whether the projectiles have been
     * dispatched.
     */
    private static final class Lease {
        final UUID id;
        final UUID owner;
        /** Entities in flight for this mission. */
        final Set<Entity> flights = Collections.newSetFromMap(new IdentityHashMap<>());
        /** Non-null when the lease belongs to a support field. */
        final SupportField field;
        /**
         * Until dispatched() sets this, an empty flights set does not end a mission lease, so the
         * time between acquire and launch is not taken as completion.
         */
        boolean dispatched;

        Lease(UUID id, UUID owner, SupportField field) {
            this.id = id;
            this.owner = owner;
            this.field = field;
        }
    }

    // ---- Chunk-set planning --------------------------------------------

    /** Registers the transient ticket type. */
    public static void register() {
        TICKETS.registerTransientTickets();
    }

    private static ChunkLeases.Limits limits() {
        // Read on every call, so the per-mission and per-dimension caps follow the current config
        // values.
        return new ChunkLeases.Limits(SupportConfig.MISSION_CHUNKS.get(), SupportConfig.DIMENSION_CHUNKS.get());
    }

    /**
     * Every chunk a strike plan travels through.
     */
    public static Set<Long> footprint(
            AirPatternPlan air,
            RemoteLaunchPlan.Missile missile,
            RemoteLaunchPlan.Artillery ballistic,
            List<Vec3> points,
            Vec3 target,
            SupportPattern.Profile profile
    ) {
        // Starts with a 32-block disk at the target. Each air route's aircraft path over
        // aircraftTicks + 2 ticks gets an 8-block margin, and each shot gets impact reach plus 2.
        // The missile corridor also adds 2 per projectile plus 4, so reach 6 with count 4 gives
        // 18. A null plan is skipped.
        LinkedHashSet<Long> chunks = new LinkedHashSet<>();
        disk(chunks, target, 32.0);
        if (air != null) for (AirStrikePlan route : air.routes) {
            line(chunks, route.planeStart(),
                    route.planeStart().m_82549_(route.planeVelocity()
                            .m_82490_(route.aircraftTicks + 2)), 8.0);
            for (AirStrikePlan.Shot shot : route.shots)
                line(chunks, shot.start(), shot.target(), profile.impactReach() + 2.0);
        }
        if (missile != null) {
            line(chunks, missile.start(), target,
                    profile.impactReach() + profile.count() * 2 + 4.0);
        }
        if (ballistic != null) for (Vec3 point : points)
            line(chunks, ballistic.shotStart(point), point, profile.impactReach() + 2.0);
        return chunks;
    }

    /** A disk around the field's position, slightly wider than its radius. */
    public static Set<Long> fieldFootprint(SupportField f) {
        LinkedHashSet<Long> chunks = new LinkedHashSet<>();
        disk(chunks, f.m_20182_(), f.radius() + 2.0);
        return chunks;
    }

    public static void line(Set<Long> out, Vec3 a, Vec3 b, double margin) {
        ChunkFootprint.line(out, a, b, margin);
    }

    private static void disk(Set<Long> out, Vec3 center, double margin) {
        ChunkFootprint.disk(out, center, margin);
    }

    // ---- Lifecycle ------------------------------------------------------

    /** Partial retention is not acceptable: the caller owns the fallback. */
    public static boolean acquire(
            ServerLevel level,
            UUID mission,
            UUID owner,
            Set<Long> chunks,
            long flightTicks
    ) {
        // Mission leases pass no field, so their hold is capped by CHUNK_HOLD below.
        return acquire(level, mission, owner, chunks, flightTicks, null);
    }

    private static boolean acquire(
            ServerLevel level,
            UUID mission,
            UUID owner,
            Set<Long> chunks,
            long flightTicks,
            SupportField field
    ) {
        // With forcing off nothing is recorded, so later track and dispatched calls find no Lease.
        if (!SupportConfig.FORCE_CHUNKS.get()) return true;
        Map<UUID, Lease> byLevel = LEASES.computeIfAbsent(level, ignored -> new HashMap<>());
        // A repeated acquire keeps the first lease and reports success, ignoring the new owner,
        // chunks and hold.
        if (byLevel.containsKey(mission)) return true;
        Lease lease = new Lease(mission, owner, field);
        // The record is stored before the ticket is requested, so both the failure path and the
        // release callback find it through released().
        byLevel.put(mission, lease);
        // Missions hold at least 20 ticks and at most CHUNK_HOLD: with CHUNK_HOLD 200, flightTicks
        // 260 gives 200 and flightTicks 5 gives 20. Field leases are not capped.
        long fallbackHold = field == null
                ? Math.min(SupportConfig.CHUNK_HOLD.get(), Math.max(20, flightTicks))
                : Math.max(20, flightTicks);
        try {
            // When ChunkLeases reports that the lease ended, the callback drops the record and
            // destroys flights only for a cancellation.
            if (TICKETS.acquire(level, mission, chunks, fallbackHold, limits(),
                    reason -> released(level, mission, reason.cancelled())))
                return true;
        } catch (RuntimeException error) {
            LogUtils.getLogger().warn("Unable to prepare support chunks", error);
        }
        // A refusal or an exception releases the ticket and the record without destroying flights,
        // so false leaves nothing held.
        release(level, mission, false);
        return false;
    }

    private static boolean add(ServerLevel level, Lease lease, Set<Long> chunks) {
        return TICKETS.extend(level, lease.id, chunks, limits());
    }

    /** Adds chunks to an existing lease; always succeeds when forcing is off. */
    public static boolean extend(ServerLevel level, UUID mission, Set<Long> chunks) {
        return !SupportConfig.FORCE_CHUNKS.get() || TICKETS.extend(level, mission, chunks, limits());
    }

    /** Renews the lease hold, capped by the configured chunk hold. */
    public static void renew(ServerLevel level, UUID mission, long remainingTicks) {
        TICKETS.renew(level, mission,
                Math.min(SupportConfig.CHUNK_HOLD.get(), Math.max(20, remainingTicks)));
    }

    public static int readyCount(ServerLevel level, UUID mission) {
        return TICKETS.readyCount(level, mission);
    }

    public static boolean ready(ServerLevel level, UUID mission) {
        return !SupportConfig.FORCE_CHUNKS.get() || TICKETS.ready(level, mission);
    }

    /**
     * With forcing off there is no ticket to ask, so readiness means the chunks are loaded right
     * now.
     */
    public static boolean ready(ServerLevel level, UUID mission, Set<Long> chunks) {
        return SupportConfig.FORCE_CHUNKS.get()
                ? TICKETS.ready(level, mission, chunks)
                : ChunkLeases.loaded(level, chunks);
    }

    /** Narrows the lease to the given chunks. */
    public static boolean retain(ServerLevel level, UUID mission, Set<Long> chunks) {
        return !SupportConfig.FORCE_CHUNKS.get() || TICKETS.retain(level, mission, chunks, limits());
    }

    /** Keep the next segment loaded before a projectile enters it. */
    public static boolean prepareNext(SupportProjectile rocket, Vec3 target) {
        // Client levels, projectiles with no mission and disabled forcing need no preparation; a
        // mission whose lease is gone returns false.
        if (!(rocket.m_9236_() instanceof ServerLevel level)
                || rocket.missionId() == null || !SupportConfig.FORCE_CHUNKS.get()) return true;
        Lease lease = get(level, rocket.missionId());
        if (lease == null) return false;
        long targetChunk = new ChunkPos(
                BlockPos.m_274446_(target)).m_45588_();
        // Missiles always check the whole segment; others stop
        // once the target chunk is already held.
        if (TICKETS.contains(level, rocket.missionId(), targetChunk)
                && rocket.kind() != SupportProjectile.MISSILE) return true;
        LinkedHashSet<Long> nextSegment = new LinkedHashSet<>();
        // The margin is the pattern's impact reach, or the blast radius when there is no pattern,
        // plus 2, but never under 8: reach 10 gives 12 and reach 3 gives 8.
        line(nextSegment, rocket.m_20182_(), target,
                Math.max(8.0, (rocket.pattern() == null
                        ? rocket.blastRadius() : rocket.pattern().impactReach()) + 2.0));
        // TICKETS is asked to extend only when some chunk of the segment is not yet held.
        if (TICKETS.containsAll(level, rocket.missionId(), nextSegment)) return true;
        return add(level, lease, nextSegment);
    }

    /** Adds the chunks along a segment to the lease if they are not held yet. */
    public static boolean prepareSegment(ServerLevel level, UUID mission, Vec3 from, Vec3 to, double radius) {
        if (!SupportConfig.FORCE_CHUNKS.get()) return true;
        Lease lease = get(level, mission);
        if (lease == null) return false;
        LinkedHashSet<Long> nextSegment = new LinkedHashSet<>();
        line(nextSegment, from, to, radius);
        return TICKETS.containsAll(level, mission, nextSegment) || add(level, lease, nextSegment);
    }

    /**
     * Entities registered here are discarded if the mission is cancelled; an id with no lease is
     * ignored.
     */
    public static void track(ServerLevel level, UUID mission, Entity missile) {
        Lease lease = get(level, mission);
        if (lease != null) lease.flights.add(missile);
    }

    public static void untrack(ServerLevel level, UUID mission, Entity missile) {
        Lease lease = get(level, mission);
        if (lease != null) lease.flights.remove(missile);
    }

    private static Lease get(ServerLevel level, UUID mission) {
        return LEASES.getOrDefault(level, Map.of()).get(mission);
    }

    public static String diagnostics(ServerLevel level, UUID mission) {
        return TICKETS.diagnostics(level, mission);
    }

    public static int leaseCount(ServerLevel level) { return TICKETS.leaseCount(level); }
    public static Set<Long> chunks(ServerLevel level, UUID mission) { return TICKETS.chunks(level, mission); }

    public static void dispatched(ServerLevel level, UUID mission) {
        Lease lease = get(level, mission);
        if (lease != null) lease.dispatched = true;
    }

    public static void cancel(ServerLevel level, UUID mission) {
        release(level, mission, true);
    }

    public static void cancelOwner(ServerLevel level, UUID owner) {
        // The values are copied because release removes entries from the map being iterated.
        for (Lease lease : List.copyOf(LEASES.getOrDefault(level, Map.of()).values())) {
            // Field leases are left alone; only this owner's mission leases are cancelled.
            if (lease.field == null && owner.equals(lease.owner))
                release(level, lease.id, true);
        }
    }

    /**
     * Ends the ticket, then the local record. If ChunkLeases calls back into released, the second
     * call finds no entry and does nothing.
     */
    private static void release(ServerLevel level, UUID mission, boolean destroyFlights) {
        TICKETS.release(level, mission, destroyFlights
                ? ChunkLeases.ReleaseReason.CANCELLED
                : ChunkLeases.ReleaseReason.RELEASED);
        released(level, mission, destroyFlights);
    }

    private static void released(ServerLevel level, UUID mission, boolean destroyFlights) {
        Map<UUID, Lease> byLevel = LEASES.get(level);
        if (byLevel == null) return;
        Lease lease = byLevel.remove(mission);
        if (lease == null) return;
        // Iterates over a copy and skips entities that are already removed.
        if (destroyFlights) for (Entity missile : List.copyOf(lease.flights))
            if (!missile.m_213877_()) missile.m_146870_();
        // Drops the level's map once it is empty, so LEASES holds no level without leases.
        if (byLevel.isEmpty()) LEASES.remove(level);
    }

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level
                && event.getEntity() instanceof SupportProjectile rocket
                && rocket.missionId() != null) {
            Lease lease = get(level, rocket.missionId());
            if (lease != null) lease.flights.add(rocket);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || !(event.level instanceof ServerLevel level)) return;

        // Support fields have no mission lease of their own, so they acquire
        // one for their remaining time.
        for (SupportField field : SupportFields.active(level)) {
            if (field.m_213877_()) continue;
            // An expired field is discarded here, and its lease ends once the field reports
            // removed in the check below.
            if (field.remaining() == 0) {
                field.m_146870_();
                continue;
            }
            // The hold is remaining + 20 with no cap, so 400 remaining gives 420. A failed acquire
            // leaves no record, so the next tick tries again.
            if (get(level, field.m_20148_()) == null && SupportConfig.FORCE_CHUNKS.get())
                acquire(level, field.m_20148_(), field.ownerId(),
                        fieldFootprint(field), field.remaining() + 20, field);
        }
        for (Lease lease : List.copyOf(LEASES.getOrDefault(level, Map.of()).values())) {
            // Removed flights are pruned first, so a mission whose last projectile vanished this
            // tick counts as finished.
            lease.flights.removeIf(Entity::m_213877_);
            // Mission leases whose owner is gone, dead or elsewhere are cancelled.
            ServerPlayer owner = lease.owner == null ? null
                    : level.m_7654_().m_6846_().m_11259_(lease.owner);
            // Field leases ignore their owner; a mission lease with a null owner id counts as
            // invalid.
            boolean invalidOwner = lease.field == null
                    && (owner == null || !owner.m_6084_() || owner.m_284548_() != level);
            boolean finished = !SupportConfig.FORCE_CHUNKS.get()
                    || invalidOwner
                    || (lease.field != null && lease.field.m_213877_())
                    || (lease.field == null && lease.dispatched && lease.flights.isEmpty());
            // Only an invalid owner cancels the lease and destroys its flights; other endings
            // release it normally.
            if (finished) release(level, lease.id, invalidOwner);
        }
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        // Both key sets are copied because release removes inner entries and whole level maps
        // while the loop runs.
        for (ServerLevel level : List.copyOf(LEASES.keySet()))
            for (UUID mission : List.copyOf(LEASES.get(level).keySet()))
                release(level, mission, true);
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Cancels the unloading level's leases and flights so no record outlives the level it is
        // keyed by.
        if (event.getLevel() instanceof ServerLevel level)
            for (UUID mission : List.copyOf(LEASES.getOrDefault(level, Map.of()).keySet()))
                release(level, mission, true);
    }

    private MissionChunks() {}
}
