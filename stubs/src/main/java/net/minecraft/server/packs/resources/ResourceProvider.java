// Stand-in for Minecraft's ResourceProvider (where shaders read their files); not the real interface.
// Created by the client helper for RegisterShadersEvent; nothing is read through it here.
package net.minecraft.server.packs.resources;

public interface ResourceProvider {
    ResourceProvider EMPTY = new ResourceProvider() {
    };
}
