// Stand-in for Minecraft's ServerPlayer; not the real class.
package net.minecraft.server.level;

import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    public ServerGamePacketListenerImpl f_8906_;

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID id, String name) {
        super(level, id, name);
        this.f_8924_ = server;
        new ServerGamePacketListenerImpl(this, null);
    }

    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }
    @Override public MinecraftServer m_20194_() { return f_8924_; }
    @Override public int permissionLevel() { return Math.max(super.permissionLevel(), f_8924_.m_6846_().opLevel(m_20148_())); }
    @Override public boolean m_20310_(int level) { return permissionLevel() >= level; }

    /** A chat line to this player's client. */
    public void sendSystemMessage(Component message) { f_8906_.m_9829_(new ClientboundSystemChatPacket(message, false)); }

    /** The server side of a right click with the item in that hand: runs the item's use and puts back its result. */
    public InteractionResultHolder<ItemStack> useItem(InteractionHand hand) {
        ItemStack stack = m_21120_(hand);
        if (stack.m_41619_() || m_36335_().m_41519_(stack.m_41720_())) return InteractionResultHolder.m_19098_(stack);
        InteractionResultHolder<ItemStack> result = stack.m_41720_().m_7203_(m_9236_(), this, hand);
        ItemStack after = result.m_19095_();
        if (after != stack) m_21008_(hand, after);
        return result;
    }
}
