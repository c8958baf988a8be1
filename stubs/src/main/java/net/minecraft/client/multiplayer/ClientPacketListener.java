// Stand-in for Minecraft's ClientPacketListener; not the real class. Vanilla packets from the client go in memory
// to the server-side listener the host wires in.
package net.minecraft.client.multiplayer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ServerGamePacketListener;

public class ClientPacketListener implements ClientGamePacketListener {
    private final ServerGamePacketListener server;

    public ClientPacketListener(ServerGamePacketListener server) {
        this.server = server;
    }

    @SuppressWarnings("unchecked")
    public void m_104955_(Packet<?> packet) {
        if (server != null) ((Packet<ServerGamePacketListener>) packet).m_5797_(server);
    }
}
