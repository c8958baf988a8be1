// Stand-in for Minecraft's PreparableReloadListener, reduced to one synchronous step; not the real interface.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    /** Reads what it needs from the data of the selected packs and applies it. */
    void reload(ResourceManager manager);
}
