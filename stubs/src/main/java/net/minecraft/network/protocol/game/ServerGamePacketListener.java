// Stand-in for Minecraft's ServerGamePacketListener; not the real class.
package net.minecraft.network.protocol.game;

public interface ServerGamePacketListener {
    /** handleMovePlayer */
    default void m_7185_(ServerboundMovePlayerPacket packet) {}
    default void handleChatCommand(ServerboundChatCommandPacket packet) {}
}
