// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection; packets go to whatever sink the
// host's in-memory network put there (dropped when none); not the real class.
package net.minecraft.server.network;

import java.util.function.Consumer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer f_9743_;
    private volatile Consumer<Packet<?>> sink;

    public ServerGamePacketListenerImpl(ServerPlayer player, Consumer<Packet<?>> sink) {
        this.f_9743_ = player;
        this.sink = sink;
        player.f_8906_ = this;
    }

    public void setSink(Consumer<Packet<?>> sink) { this.sink = sink; }
    /** send */
    public void m_9829_(Packet<?> packet) {
        Consumer<Packet<?>> s = sink;
        if (s != null && packet != null) s.accept(packet);
    }
}
