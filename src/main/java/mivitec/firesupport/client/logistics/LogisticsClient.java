/*
 * Holds the client's mirror of the player's logistics state, filled from the network. receive
 * stores points and the unlocked ids, catalog decodes the catalog JSON, and reply keeps the latest
 * server message and its sequence. The readers (unlocked, developed, maxPoints, heldWeapon,
 * heldCost) serve the UI from these static fields. nextSequence numbers outgoing actions so they
 * can be compared with replySequence, and logout puts every field back to its initial value for
 * the next session.
 */
package mivitec.firesupport.client.logistics;

import mivitec.firesupport.common.beacon.BeaconCatalog;
import mivitec.firesupport.common.beacon.BeaconGunItem;
import mivitec.firesupport.common.beacon.BeaconProfile;
import mivitec.firesupport.common.logistics.LogisticsCatalog;
import mivitec.firesupport.common.logistics.LogisticsNetwork;
import mivitec.firesupport.common.logistics.LogisticsService;
import mivitec.firesupport.common.logistics.SupplyAccount;
import mivitec.firesupport.common.pattern.PatternCatalog;
import mivitec.firesupport.common.satellite.SatelliteCatalog;
import mivitec.firesupport.common.satellite.SatelliteItem;
import mivitec.firesupport.common.strike.SupportItem;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** The client's copy of the player's logistics points, unlocks and catalog. */
@Mod.EventBusSubscriber(modid = "firesupport", value = Dist.CLIENT)
public final class LogisticsClient {
    /**
     * Empty until the first state arrives; the whole set is replaced on each update and never
     * modified in place.
     */
    private static Set<ResourceLocation> unlocked = Set.of();
    private static int points;
    /**
     * False until the first receive and again after logout; while false, no id counts as
     * developed.
     */
    private static boolean synced;
    /**
     * Null before the catalog arrives and after logout, so callers of catalog() must handle null.
     */
    private static LogisticsCatalog.Catalog catalog;
    /**
     * Public and mutable; written by reply and cleared by logout.
     */
    public static String message = "";
    public static int replySequence;
    private static int actionSequence;

    public static void receive(LogisticsNetwork.State state) {
        points = state.points();
        // Copied into an unmodifiable set so later changes to the state's collection do not show
        // through here.
        unlocked = Set.copyOf(state.unlocked());
        synced = true;
    }

    public static void catalog(String json) {
        // Each call replaces the previous catalog with a freshly decoded one.
        catalog = LogisticsCatalog.Catalog.decode(json);
    }

    public static LogisticsCatalog.Catalog catalog() {
        return catalog;
    }

    /** The point cap from the synchronized catalog, or a default before it arrives. */
    public static int maxPoints() {
        // Before the catalog syncs this returns SupplyAccount.LIMIT, so the UI has a cap from the
        // first frame.
        return catalog == null ? SupplyAccount.LIMIT : catalog.maxPoints();
    }

    public static int points() {
        return points;
    }

    public static boolean synced() {
        return synced;
    }

    public static boolean unlocked(ResourceLocation id) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Unlike developed, this also returns true on the player's m_7500_ check even before sync;
        // with no player it is always false.
        return player != null
                && (player.m_7500_() || synced && unlocked.contains(id));
    }

    /** Whether the id has been developed, regardless of creative mode. */
    public static boolean developed(ResourceLocation id) {
        return synced && unlocked.contains(id);
    }

    public static int nextSequence() {
        // Pre-increment, so the first action of a session is numbered 1; logout resets the counter
        // to zero.
        return ++actionSequence;
    }

    public static void reply(LogisticsNetwork.Reply reply) {
        message = reply.message();
        replySequence = reply.sequence();
    }

    /** The id of the profile selected on the main-hand item, or null. */
    public static ResourceLocation heldWeapon() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return null;
        }
        ItemStack item = player.m_21205_();
        // Checks the three supported item types in turn and reports the profile selected on the
        // stack; any other item yields null.
        if (item.m_41720_() instanceof SupportItem weapon) {
            return PatternCatalog.selected(item, weapon.kind, true).id();
        }
        if (item.m_41720_() instanceof BeaconGunItem beacon) {
            return BeaconCatalog.selected(item, beacon.drone, true).id();
        }
        if (item.m_41720_() instanceof SatelliteItem) {
            return SatelliteCatalog.selected(item, true).id();
        }
        return null;
    }

    public static int heldCost() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return 0;
        }
        ItemStack item = player.m_21205_();
        if (item.m_41720_() instanceof SupportItem weapon) {
            return PatternCatalog.selected(item, weapon.kind, true).cost();
        }
        if (item.m_41720_() instanceof BeaconGunItem beacon) {
            BeaconProfile profile = BeaconCatalog.selected(item, beacon.drone, true);
            // A drone profile that is not individual is charged for its whole droneCount, anything
            // else for one: a non-individual drone profile with droneCount 3 calls
            // requestCost(profile, 3).
            return LogisticsService.requestCost(profile,
                    profile.drone() && !profile.individual() ? profile.droneCount() : 1);
        }
        if (item.m_41720_() instanceof SatelliteItem) {
            return SatelliteCatalog.selected(item, true).cost();
        }
        return 0;
    }

    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Resets everything so the next server session starts unsynced with no catalog and
        // sequences from zero.
        points = 0;
        unlocked = Set.of();
        synced = false;
        catalog = null;
        message = "";
        actionSequence = 0;
        replySequence = 0;
    }

    private LogisticsClient() {}
}
