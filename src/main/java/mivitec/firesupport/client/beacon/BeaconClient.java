/*
 * Keeps the last beacon network state received on the client, stamped with the local player's tick
 * count and dimension at arrival, and turns it into a HUD panel for the held beacon gun. state()
 * records a snapshot and panel() reads it, trusting it only briefly and only for the selected
 * profile in the same dimension; otherwise the panel shows syncing placeholders. Logging out drops
 * the snapshot and resets the beacon catalog, so stale data never carries into another session.
 */
package mivitec.firesupport.client.beacon;

import mivitec.firesupport.client.ClientSetup;
import mivitec.firesupport.client.hud.SupportHud;
import mivitec.firesupport.client.input.InputLabels;
import mivitec.firesupport.common.beacon.BeaconCatalog;
import mivitec.firesupport.common.beacon.BeaconGunItem;
import mivitec.firesupport.common.beacon.BeaconNetwork;
import mivitec.firesupport.common.beacon.BeaconProfile;

import java.util.Locale;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "firesupport", value = Dist.CLIENT)
public final class BeaconClient {
    private static BeaconNetwork.State state;
    /**
     * Player tick count when the state arrived; panel() subtracts it from the current tick to get
     * the snapshot's age and to count reloads down locally.
     */
    private static int tick;
    private static ResourceKey<Level> dim;

    public static void state(BeaconNetwork.State value) {
        state = value;
        Minecraft mc = Minecraft.m_91087_();
        tick = mc.f_91074_ == null ? 0 : mc.f_91074_.f_19797_;
        dim = mc.f_91073_ == null ? null : mc.f_91073_.m_46472_();
    }

    public static BeaconNetwork.State currentState() {
        return state;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        state = null;
        dim = null;
        BeaconCatalog.reset();
    }

    public static SupportHud.Panel panel(BeaconGunItem gun) {
        Minecraft mc = Minecraft.m_91087_();
        BeaconProfile profile = BeaconCatalog.selected(mc.f_91074_.m_21205_(), gun.drone, true);
        // The snapshot counts only if it matches the selected profile and dimension and is 0 to 39
        // ticks old; a negative age also fails, so a reset tick counter cannot make an old state
        // look fresh.
        boolean ok = state != null && dim == mc.f_91073_.m_46472_() && state.id().equals(profile.id())
                && mc.f_91074_.f_19797_ >= tick && mc.f_91074_.f_19797_ - tick < 40;
        int ammo = ok ? state.ammo() : 0;
        // Reload is extrapolated from the snapshot's age: a server reload of 100 ticks in a state
        // 30 ticks old shows 70, clamped at 0.
        int reload = ok ? Math.max(0, state.reload() - (mc.f_91074_.f_19797_ - tick)) : 0;
        var p = new SupportHud.Panel();
        p.category = SupportHud.t(gun.drone ? "category_drone" : "category_gunship");
        p.title = Component.m_237115_(profile.nameKey());
        String phase = ok ? state.phase() : "syncing";
        p.badge = SupportHud.t("badge_" + phase);
        // Any phase not listed, including the placeholder "syncing", falls through to cyan.
        p.color = phase.equals("ready") ? SupportHud.GREEN : phase.equals("attacking") ? SupportHud.AMBER
                : phase.equals("recovering") ? SupportHud.RED : phase.equals("reloading") ? SupportHud.AMBER : SupportHud.CYAN;
        if (gun.drone) {
            int ready = ok ? state.readyDrones() : 0;
            int out = ok ? state.drones() : 0;
            // Individual profiles can launch as soon as one drone is ready; otherwise every drone
            // in the profile must be ready.
            boolean launch = profile.individual() ? ready > 0 : ready == profile.droneCount();
            p.status = SupportHud.t(!ok ? "syncing" : phase.equals("positioning") ? "positioning"
                    : launch ? "launch_ready" : phase.equals("returning") ? "returning"
                    : phase.equals("recovering") ? "recovering" : "drone_busy");
            p.summary = SupportHud.t("fleet_compact", ready, profile.droneCount(), out,
                    SupportHud.t(profile.individual() ? "single_compact" : "all_compact"));
            // Once synced, the drone HUD clears the status row; it stays visible while syncing.
            if (ok) p.status = Component.m_237119_();
            // Unsynced panels still show one WAITING slot per profile drone, so the layout keeps
            // its size.
            p.drones = ok ? state.slots().stream().map(s -> new BeaconNetwork.DroneStatus(s.slot(),
                    s.phase(), Math.max(0, s.reload() - (mc.f_91074_.f_19797_ - tick)), s.total())).toList()
                    : IntStream.range(0, profile.droneCount()).mapToObj(i -> new BeaconNetwork.DroneStatus(i,
                    BeaconNetwork.DronePhase.WAITING)).toList();
            p.keys = SupportHud.t("drone_keys_compact", InputLabels.key(mc.f_91066_.f_92095_),
                    InputLabels.key(ClientSetup.PATTERNS), InputLabels.key(ClientSetup.CANCEL));
        } else {
            p.status = ok ? Component.m_237115_("hud.firesupport.beacon_" + phase) : SupportHud.t("syncing");
            p.summary = SupportHud.t("ammo_compact", ammo, profile.capacity());
            if (ok && state.active() > 0) {
                p.summary = p.summary.m_6881_().m_130946_(" / ").m_7220_(SupportHud.t("requests_compact", state.active()));
            }
            // Ready gunships clear the status row.
            if (ok && phase.equals("ready")) p.status = Component.m_237119_();
            // When the status row was cleared (a ready phase with no ammo), the generic reloading
            // message is used as the reason instead of an empty text.
            if (ok && ammo <= 0) p.unavailableReason = p.status.getString().isEmpty()
                    ? Component.m_237115_("message.firesupport.reloading") : p.status;
            if (reload > 0) {
                // Ticks become seconds at 20 per second: 30 ticks shows "1.5", and the bar fills
                // as 1 minus remaining over total, so 30 of 120 gives 0.75.
                p.row("reload", SupportHud.t("seconds", String.format(Locale.ROOT, "%.1f", reload / 20.0)));
                p.bar("reload", 1F - reload / (float) profile.reload());
            }
            p.keys = SupportHud.t("beacon_keys_compact", InputLabels.key(mc.f_91066_.f_92095_),
                    InputLabels.key(ClientSetup.PATTERNS));
        }
        return p;
    }
}
