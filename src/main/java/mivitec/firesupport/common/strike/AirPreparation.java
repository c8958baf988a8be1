/*
 * Keeps at most one pending air-strike preparation per player, keyed by player UUID, so the plan
 * and its chunk lease can be ready before the strike is confirmed. preview handles client packets:
 * it validates the request, then refreshes a matching preparation's heartbeat or replaces it. The
 * level tick moves each preparation forward every fifth tick, replanning and reserving chunks
 * under the preparation's lease, and sends status and chunk progress. take hands a ready
 * preparation over after rebuilding its plan for the exact request. The tick, logout, unload and
 * stop handlers cancel entries and release their leases.
 */
package mivitec.firesupport.common.strike;

import mivitec.firesupport.common.beacon.BeaconSupport;
import mivitec.firesupport.common.config.SupportConfig;
import mivitec.firesupport.common.logistics.LogisticsService;
import mivitec.firesupport.common.pattern.SupportPattern;
import mivitec.firesupport.common.satellite.SatelliteSupport;
import mivitec.firesupport.common.targeting.AimTrace;
import mivitec.firesupport.common.targeting.RequestEnvironment;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// Prepares air routes before the warning starts and clears them automatically when idle
@Mod.EventBusSubscriber(modid = "firesupport")
public final class AirPreparation
{
    /**
     * One player's pending request: a fixed target, heading, checked profile and client token,
     * plus a changing plan and status. An empty status means ready; any other value is a message
     * key.
     */
    public static final class Preparation
    {
        /**
         * Each preparation gets a fresh lease, under which MissionChunks holds its chunks.
         */
        public final UUID lease = UUID.randomUUID();
        public final ServerLevel level;
        public final Vec3 center;
        public final float yaw;
        public final SupportPattern.Profile profile;
        public final int token;
        public final long created;
        /**
         * Drawn once, so the replanning in advance and the rebuild in take scatter the same way.
         */
        public final long scatterSeed;
        /**
         * Game time of the last matching preview; tick cancels the preparation once it is more
         * than 40 ticks old.
         */
        private long heartbeat;
        public AirPatternPlan plan;
        private String status = "message.firesupport.preparing";

        Preparation(ServerPlayer player, SupportNetwork.AirPreview packet, SupportPattern.Profile checkedProfile)
        {
            this.level = player.m_284548_();
            this.scatterSeed = level.f_46441_.m_188505_();
            // matches compares only x and z against this adjusted center, so a change in height
            // alone does not stop a match.
            this.center = MissionManager.surface(level, packet.center());
            this.yaw = packet.yaw();
            this.profile = checkedProfile;
            this.token = packet.token();
            // Start of the 200-tick preparation timeout.
            this.created = level.m_46467_();
            this.heartbeat = created;
        }
    }

    private static final Map<UUID, Preparation> PREPARATIONS = new HashMap<>();

    public static Preparation current(ServerPlayer player)
    {
        return PREPARATIONS.get(player.m_20148_());
    }

    /**
     * Needs an empty status, a plan and every leased chunk ready.
     */
    public static boolean ready(ServerPlayer player)
    {
        Preparation prepared = current(player);
        return prepared != null
            && prepared.status.isEmpty()
            && prepared.plan != null
            && MissionChunks.ready(prepared.level, prepared.lease);
    }

    public static String status(ServerPlayer player)
    {
        Preparation prepared = current(player);
        // Reports "missing" when the player has no preparation.
        return prepared == null ? "missing" : prepared.status;
    }

    /**
     * Removes the entry and releases its lease; does nothing when there is none.
     */
    public static void cancel(ServerPlayer player)
    {
        Preparation removed = PREPARATIONS.remove(player.m_20148_());
        if (removed != null)
        {
            MissionChunks.cancel(removed.level, removed.lease);
        }
    }

    /**
     * A null preparation never matches. The center check uses horizontal distance only, and both
     * yaw and center allow a tolerance of 0.001.
     */
    private static boolean matches(Preparation prepared, Vec3 requestedCenter, float requestedYaw, SupportPattern.Profile requestedProfile)
    {
        return prepared != null
            && prepared.profile.equals(requestedProfile)
            && Math.abs(Mth.m_14177_(prepared.yaw - requestedYaw)) < 0.001
            && Math.hypot(prepared.center.f_82479_ - requestedCenter.f_82479_, prepared.center.f_82481_ - requestedCenter.f_82481_) < 0.001;
    }

    /**
     * Checks, in a fixed order, each condition that would stop the strike, so the first failure
     * picks the message; an empty string means none applies.
     */
    private static String problem(ServerPlayer player, Preparation prepared)
    {
        if (!player.m_6084_()
            || player.m_5833_()
            || prepared.level != player.m_284548_()
            || !(player.m_21205_().m_41720_() instanceof SupportItem item)
            || item.kind != prepared.profile.kind())
        {
            return "message.firesupport.out_of_range";
        }

        // The player's selected air pattern changed after the preparation was made.
        if (!MissionManager.airSelection(player, item.kind).equals(prepared.profile))
        {
            return "message.firesupport.pattern_rejected";
        }

        if (!AimTrace.loaded(player.m_9236_(), prepared.center)
            || prepared.center.m_82546_(player.m_20182_()).m_165924_() > prepared.profile.range())
        {
            return "message.firesupport.out_of_range";
        }

        String environmentProblem = RequestEnvironment.previewProblem(
            player.m_9236_(), player.m_146892_(), prepared.center);
        if (!environmentProblem.isEmpty())
        {
            return environmentProblem;
        }

        if (MissionManager.cooldown(player, prepared.profile) > 0)
        {
            return "message.firesupport.reloading";
        }

        if (!LogisticsService.unlocked(player, prepared.profile.id()))
        {
            return "message.firesupport.weapon_locked";
        }

        if (!MissionManager.canAfford(player, prepared.profile))
        {
            return "message.firesupport.no_resource";
        }

        // Missions from all three support systems in this level count against one shared cap.
        if (MissionManager.activeCount(prepared.level)
            + BeaconSupport.activeCount(prepared.level)
            + SatelliteSupport.activeCount(prepared.level)
            >= SupportConfig.MAX_MISSIONS.get())
        {
            return "message.firesupport.busy";
        }

        return "";
    }

    public static void preview(ServerPlayer player, SupportNetwork.AirPreview packet)
    {
        // A cancel packet only removes a preparation with the same or an older token, so a stale
        // cancel cannot drop a newer preparation.
        if (!packet.active())
        {
            Preparation prepared = current(player);
            if (prepared != null && prepared.token <= packet.token())
            {
                cancel(player);
            }

            return;
        }

        // Invalid packets are dropped without any reply.
        if (packet.token() < 1
            || !packet.kind().isAirStrike()
            || !StrikeMath.finite(packet.center().f_82479_, packet.center().f_82480_,
                packet.center().f_82481_, packet.yaw())
            || !(player.m_21205_().m_41720_() instanceof SupportItem item)
            || item.kind != packet.kind()
            || !player.m_6084_()
            || player.m_5833_())
        {
            return;
        }

        SupportPattern.Profile profile = MissionManager.airSelection(player, item.kind);
        // The packet must name the pattern the server has selected for this item.
        if (!profile.id().equals(packet.pattern())
            || !AimTrace.loaded(player.m_9236_(), packet.center())
            || packet.center().m_82546_(player.m_20182_()).m_165924_() > profile.range())
        {
            return;
        }

        Preparation existing = current(player);
        long gameTime = player.m_9236_().m_46467_();
        if (existing != null && packet.token() < existing.token)
        {
            return;
        }

        // Same token and the same target: keep the preparation alive and resend its status.
        if (existing != null
            && existing.token == packet.token()
            && matches(existing, packet.center(), packet.yaw(), profile))
        {
            existing.heartbeat = gameTime;
            reply(player, existing);
            return;
        }

        // A different request is refused while the heartbeat is under 4 ticks old. With a
        // heartbeat at 100, a request at 103 is dropped and one at 104 replaces it.
        if (existing != null && gameTime - existing.heartbeat < 4)
        {
            return;
        }

        // The old lease is released before the new preparation is stored.
        cancel(player);
        Preparation created = new Preparation(player, packet, profile);
        PREPARATIONS.put(player.m_20148_(), created);
        advance(player, created);
        reply(player, created);
    }

    /**
     * One step of the preparation: revalidate, keep terminal failures, finish when chunks are
     * ready, fail after 200 ticks, and otherwise replan and reserve chunks.
     */
    private static void advance(ServerPlayer player, Preparation prepared)
    {
        String problem = problem(player, prepared);
        if (!problem.isEmpty())
        {
            fail(prepared, problem);
            return;
        }

        if (prepared.status.equals("message.firesupport.chunk_limit")
            || prepared.status.equals("message.firesupport.prepare_timeout")
            || prepared.status.equals("message.firesupport.unloaded"))
        {
            // A terminal failure stays until the preparation is replaced
            return;
        }

        // A passing problem check resets an earlier non-terminal message, such as reloading, to
        // preparing. fail already cleared the plan, so the plan is rebuilt.
        if (!prepared.status.isEmpty())
        {
            prepared.status = "message.firesupport.preparing";
        }

        if (prepared.plan != null && MissionChunks.ready(prepared.level, prepared.lease))
        {
            prepared.status = "";
            MissionChunks.renew(prepared.level, prepared.lease, 100);
            return;
        }

        // Created at 1000 and not ready by 1201, the preparation fails for good.
        if (prepared.level.m_46467_() - prepared.created > 200)
        {
            fail(prepared, "message.firesupport.prepare_timeout");
            return;
        }

        try
        {
            // Keeps the order in which chunks are added and drops duplicates.
            LinkedHashSet<Long> required = new LinkedHashSet<>();
            AirPatternPlan multiPlan = AirPatternPlan.create(
                prepared.level, prepared.center, prepared.yaw, prepared.profile,
                required, prepared.scatterSeed);

            if (multiPlan != null)
            {
                required.addAll(MissionChunks.footprint(multiPlan, null, null,
                    java.util.List.of(), prepared.center, prepared.profile));
            }

            // The first reservation acquires the lease for the player with 240; later passes only
            // extend it.
            boolean reserved = MissionChunks.chunks(prepared.level, prepared.lease).isEmpty()
                ? MissionChunks.acquire(prepared.level, prepared.lease,
                    player.m_20148_(), required, 240)
                : MissionChunks.extend(prepared.level, prepared.lease, required);

            if (!reserved)
            {
                fail(prepared, "message.firesupport.chunk_limit");
                return;
            }

            // Without forced chunk loading, a plan that cannot be built fails as unloaded. With
            // forcing, the status stays preparing and a later pass replans once the reserved
            // chunks can load.
            if (!SupportConfig.FORCE_CHUNKS.get() && multiPlan == null)
            {
                fail(prepared, "message.firesupport.unloaded");
                return;
            }

            prepared.plan = multiPlan;
            prepared.status = multiPlan != null
                && MissionChunks.ready(prepared.level, prepared.lease)
                    ? "" : "message.firesupport.preparing";

            if (prepared.status.isEmpty())
            {
                MissionChunks.renew(prepared.level, prepared.lease, 100);
            }
        }
        catch (IllegalArgumentException exception)
        {
            // An IllegalArgumentException thrown while planning or reserving is reported as the
            // chunk limit.
            fail(prepared, "message.firesupport.chunk_limit");
        }
    }

    /**
     * Clears the plan and releases the chunks but keeps the entry, so the status still reaches the
     * client.
     */
    private static void fail(Preparation prepared, String status)
    {
        prepared.status = status;
        prepared.plan = null;
        MissionChunks.cancel(prepared.level, prepared.lease);
    }

    private static void reply(ServerPlayer player, Preparation prepared)
    {
        // The estimate never ends less than 5 ticks after the first arrival. With arrivalTicks 100
        // and firstArrival 30 it gives 70 + 30 = 100; with firstArrival 98 it gives 5 + 98 = 103.
        int completion = prepared.plan == null
            ? prepared.profile.arrivalTicks()
            : Math.max(5, prepared.profile.arrivalTicks() - prepared.plan.firstArrival) + prepared.plan.firstArrival;

        SupportNetwork.toPlayer(player, new SupportNetwork.AirReady(
            prepared.token, prepared.status, completion,
            MissionChunks.readyCount(prepared.level, prepared.lease),
            MissionChunks.chunks(prepared.level, prepared.lease).size()));
    }

    /**
     * Returns null, leaving the preparation in place, unless it matches the request, is ready and
     * still passes every problem check.
     */
    public static Preparation take(ServerPlayer player, Vec3 center, float yaw, SupportPattern.Profile profile)
    {
        Preparation prepared = current(player);
        if (!matches(prepared, center, yaw, profile)
            || !prepared.status.isEmpty()
            || !problem(player, prepared).isEmpty()
            || !MissionChunks.ready(prepared.level, prepared.lease))
        {
            return null;
        }

        // Rebuild the plan for the exact request and reserve its footprint
        LinkedHashSet<Long> required = new LinkedHashSet<>();
        // Built from the request's own center and yaw, not the stored center, with the same
        // scatter seed.
        AirPatternPlan authoritative = AirPatternPlan.create(
            prepared.level, center, yaw, profile, required, prepared.scatterSeed);

        if (authoritative == null)
        {
            return null;
        }

        required.addAll(MissionChunks.footprint(authoritative, null, null,
            java.util.List.of(), center, profile));

        // The rebuilt plan may need chunks beyond the lease, and they must already be loaded.
        if (!MissionChunks.extend(prepared.level, prepared.lease, required)
            || !MissionChunks.ready(prepared.level, prepared.lease))
        {
            return null;
        }

        prepared.plan = authoritative;
        // Removes the entry without releasing its lease, so the lease goes with the returned
        // preparation to the caller.
        PREPARATIONS.remove(player.m_20148_());
        return prepared;
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event)
    {
        if (event.phase != TickEvent.Phase.END
            || !(event.level instanceof ServerLevel level))
        {
            return;
        }

        // Loops over a copy because cancel and remove change the map during the loop.
        for (Map.Entry<UUID, Preparation> entry : List.copyOf(PREPARATIONS.entrySet()))
        {
            Preparation prepared = entry.getValue();
            if (prepared.level != level)
            {
                continue;
            }

            // A player who is no longer online has the lease released and the entry dropped.
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(entry.getKey());
            if (player == null)
            {
                MissionChunks.cancel(level, prepared.lease);
                PREPARATIONS.remove(entry.getKey());
                continue;
            }

            if (player.m_284548_() != level
                || !player.m_6084_()
                || player.m_5833_()
                || !(player.m_21205_().m_41720_() instanceof SupportItem item)
                || item.kind != prepared.profile.kind()
                || level.m_46467_() - prepared.heartbeat > 40)
            {
                cancel(player);
                continue;
            }

            // advance and reply run only on game times divisible by 5, such as 100, 105 and 110.
            if (level.m_46467_() % 5 == 0)
            {
                advance(player, prepared);
                reply(player, prepared);
            }
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event)
    {
        if (event.getEntity() instanceof ServerPlayer player)
        {
            cancel(player);
        }
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event)
    {
        // Only preparations in the unloading level are released; the copy allows removal during
        // the loop.
        for (Map.Entry<UUID, Preparation> entry : List.copyOf(PREPARATIONS.entrySet()))
        {
            if (entry.getValue().level == event.getLevel())
            {
                MissionChunks.cancel(entry.getValue().level, entry.getValue().lease);
                PREPARATIONS.remove(entry.getKey());
            }
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event)
    {
        // cancel here does not touch the map, so the values can be looped over directly and the
        // map cleared afterwards.
        for (Preparation prepared : PREPARATIONS.values())
        {
            MissionChunks.cancel(prepared.level, prepared.lease);
        }

        PREPARATIONS.clear();
    }

    private AirPreparation()
    {
    }
}
