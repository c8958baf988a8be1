// Stand-in for Minecraft's ServerboundChatCommandPacket; not the real class. A command line the player typed
// (without its slash), for the server to run as that player.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundChatCommandPacket(String command) implements Packet<ServerGamePacketListener> {
    @Override public void m_5797_(ServerGamePacketListener listener) { listener.handleChatCommand(this); }
}
