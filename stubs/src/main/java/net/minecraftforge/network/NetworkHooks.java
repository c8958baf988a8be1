// Stand-in for Forge's NetworkHooks; not the real class. Spawn packets of modded entities, and
// menus opened on the server whose client copy is built from extra data sent to the client.
package net.minecraftforge.network;

import io.netty.buffer.Unpooled;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;

public final class NetworkHooks {
    private static int windowId;

    private NetworkHooks() {
    }

    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) {
        return new PlayMessages.SpawnEntity(entity);
    }

    public static void openScreen(ServerPlayer player, MenuProvider provider, BlockPos pos) {
        openScreen(player, provider, buf -> buf.m_130064_(pos));
    }

    /** Opens the menu on the server player now; its client has it built and shown on its next inbox run. */
    public static void openScreen(ServerPlayer player, MenuProvider provider, Consumer<FriendlyByteBuf> extraData) {
        if (player.m_9236_().f_46443_) return;
        int id = nextWindowId();
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        extraData.accept(buf);
        byte[] data = new byte[buf.readableBytes()];
        buf.getBytes(buf.readerIndex(), data);
        AbstractContainerMenu menu = provider.m_7208_(id, player.m_150109_(), player);
        if (menu == null) return;
        player.f_36096_ = menu;
        MenuType<?> type = menu.m_6772_();
        Component title = provider.m_5446_();
        LocalConnection.clientTask(player, () -> {
            LocalConnection.ClientEndpoint client = LocalConnection.client();
            if (client == null) return;
            Player local = client.player();
            AbstractContainerMenu copy = type instanceof IForgeMenuType<?> forge
                    ? forge.create(id, local.m_150109_(), new FriendlyByteBuf(Unpooled.wrappedBuffer(data)))
                    : type.m_39985_(id, local.m_150109_());
            client.openMenu(copy, title);
        });
    }

    private static synchronized int nextWindowId() {
        windowId = windowId % 100 + 1;
        return windowId;
    }
}
