// Stand-in for Minecraft's ClientGamePacketListener; not the real class.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
    /** handleContainerSetSlot */
    default void m_5735_(ClientboundContainerSetSlotPacket packet) {}
    default void handleSystemChat(ClientboundSystemChatPacket packet) {}
}
