// Stand-in for Forge's MinecraftForge; not the real class.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public final class MinecraftForge {
    /** The game bus: ticks, players, levels, server lifecycle, data packs, commands. */
    public static final IEventBus EVENT_BUS = new EventBus();

    static {
        EVENT_BUS.register(ForgeInternalHandler.class);
    }

    private MinecraftForge() {
    }
}
