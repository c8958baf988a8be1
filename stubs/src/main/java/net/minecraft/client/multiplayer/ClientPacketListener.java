// Stand-in for Minecraft's ClientPacketListener; not the real class. Vanilla packets from the client go in memory
// to the sink the host wires in.
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;

public class ClientPacketListener implements ClientGamePacketListener {
    private final Consumer<Packet<?>> server;

    public ClientPacketListener(Consumer<Packet<?>> server) {
        this.server = server;
    }

    /** handleContainerSetSlot: container -2 is the player's own inventory, by inventory slot. */
    @Override
    public void m_5735_(ClientboundContainerSetSlotPacket packet) {
        var player = net.minecraft.client.Minecraft.m_91087_().f_91074_;
        if (player != null && packet.getContainerId() == -2) player.m_150109_().m_6836_(packet.getSlot(), packet.getItem().m_41777_());
    }

    /** A system message: the player's chat line (or action bar). */
    @Override
    public void handleSystemChat(ClientboundSystemChatPacket packet) {
        var player = net.minecraft.client.Minecraft.m_91087_().f_91074_;
        if (player != null) player.m_5661_(packet.content(), packet.overlay());
    }

    /** A command line the chat screen sends, without its slash. */
    public void sendCommand(String command) {
        m_104955_(new ServerboundChatCommandPacket(command));
    }

    public void m_104955_(Packet<?> packet) {
        if (server != null) server.accept(packet);
    }
}
