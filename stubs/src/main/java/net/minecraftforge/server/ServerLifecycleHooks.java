// Stand-in for Forge's ServerLifecycleHooks; not the real class. Knows the running server: set when
// the server starts (ServerStartingEvent, or earlier through handleServerAboutToStart, which also
// loads the SERVER configs), cleared after ServerStoppedEvent (see ForgeInternalHandler).
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;

public final class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    private ServerLifecycleHooks() {
    }

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    public static void handleServerAboutToStart(MinecraftServer server) {
        currentServer = server;
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.SERVER);
    }

    public static void clearCurrentServer() {
        currentServer = null;
    }
}
