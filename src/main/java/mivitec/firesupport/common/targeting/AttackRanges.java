/*
 * Builds and sends each player's list of active attack ranges. forPlayer collects unfinished
 * beacon calls the player owns, skipping drone profiles and calls in the FLYING phase, plus the
 * player's unfinished satellite calls from the same level, as ActiveRange entries. sync sends that
 * list through SupportNetwork. The SENT set is shared by sync and both event handlers: it records
 * who last received a non-empty list so that one empty list follows when their ranges run out, and
 * it is cleared on logout and on server stop.
 */
package mivitec.firesupport.common.targeting;

import mivitec.firesupport.common.beacon.BeaconSupport;
import mivitec.firesupport.common.satellite.SatelliteSupport;
import mivitec.firesupport.common.strike.SupportNetwork;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "firesupport")
public final class AttackRanges {
    /** UUIDs that received a non-empty snapshot and still owe the empty update. */
    private static final Set<UUID> SENT = new HashSet<>();

    public static List<SupportNetwork.ActiveRange> forPlayer(ServerPlayer player) {
        ArrayList<SupportNetwork.ActiveRange> out = new ArrayList<>();
        for (BeaconSupport.Call call : BeaconSupport.calls(player.m_284548_()))
            if (!call.done && !call.profile.drone() && call.owner.equals(player.m_20148_())
                    && call.phase != BeaconSupport.Phase.FLYING)
                out.add(new SupportNetwork.ActiveRange(call.id,
                        call.beacon.m_213877_() ? -1 : call.beacon.m_19879_(), 0,
                        call.last, call.profile.spread(), Math.max(call.profile.hitRadius(), call.profile.blast())));
        for (SatelliteSupport.Call call : SatelliteSupport.calls(player.m_284548_()))
            if (call.owner.equals(player.m_20148_()) && !call.done)
                out.add(new SupportNetwork.ActiveRange(call.id, -1, 1,
                        call.target, call.profile.spread(), call.profile.radius()));
        return List.copyOf(out);
    }

    /** Pushes a player's ranges while any are active, then one empty snapshot
     *  so an expired range clears on the client. */
    public static void sync(ServerPlayer player) {
        List<SupportNetwork.ActiveRange> ranges = forPlayer(player);
        // An empty list is sent only if the player was in SENT, and the remove also clears that
        // flag, so a player with no ranges gets one empty snapshot and then nothing until ranges
        // reappear.
        if (ranges.isEmpty() && !SENT.remove(player.m_20148_())) return;
        SupportNetwork.toPlayer(player,
                new SupportNetwork.ActiveRanges(player.m_9236_().m_46472_().m_135782_(), ranges));
        if (!ranges.isEmpty()) SENT.add(player.m_20148_());
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { SENT.remove(event.getEntity().m_20148_()); }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) { SENT.clear(); }

    private AttackRanges() {}
}
