// Stand-in for Forge's internal game-bus handler; not the real class. Ties the host's events to
// Forge's own state: SERVER configs load when a server loads its data (or starts) and unload when
// it has stopped; ServerLifecycleHooks knows the running server; the in-memory connection's
// inboxes are processed at the start of each server and client tick.
package net.minecraftforge.common;

import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.network.LocalConnection;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class ForgeInternalHandler {
    private ForgeInternalHandler() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void reload(AddReloadListenerEvent event) {
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.SERVER);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void starting(ServerStartingEvent event) {
        ServerLifecycleHooks.handleServerAboutToStart(event.getServer());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void stopped(ServerStoppedEvent event) {
        ConfigTracker.INSTANCE.unloadConfigs(ModConfig.Type.SERVER);
        ServerLifecycleHooks.clearCurrentServer();
        LocalConnection.disconnect();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() == LocalConnection.player()) LocalConnection.disconnect();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void serverTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.START) LocalConnection.processServerInbox();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void clientTick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.START) LocalConnection.processClientInbox();
    }
}
