/*
 * Defines the logistics channel and its four packets: unlock state, catalogue JSON and replies go
 * from server to client, and station actions go from client to server. Actions are handed to
 * LogisticsService.action, and client-bound packets reach LogisticsClient only on the client dist.
 * Decoders bound sizes before building values, and send addresses a single player.
 */
package mivitec.firesupport.common.logistics;

import mivitec.firesupport.client.logistics.LogisticsClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** Versioned, size-bounded logistics packets. All authority is server-owned. */
public final class LogisticsNetwork {

    /**
     * Both sides accept only a peer reporting exactly this version, so a changed packet layout
     * needs a new value here, or mismatched peers would still connect.
     */
    private static final String VERSION = "2";
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("firesupport", "logistics"), () -> VERSION,
            VERSION::equals, VERSION::equals);

    /** Complete unlock snapshot: current SP and every unlocked id. */
    public record State(int points, List<ResourceLocation> unlocked) {
        /**
         * Copies the list and rejects points outside 0..SupplyAccount.MAX_POINTS or more than 4096
         * ids; the decoder relies on this for its points check.
         */
        public State {
            unlocked = List.copyOf(unlocked);
            if (points < 0 || points > SupplyAccount.MAX_POINTS || unlocked.size() > 4096) {
                throw new IllegalArgumentException("Invalid SP state");
            }
        }
    }

    public record Catalog(String json) {}
    public record Action(int menu, int sequence, boolean deposit, ResourceLocation recipe, int count) {}
    public record Reply(int sequence, String message) {}

    public static void register() {
        CHANNEL.messageBuilder(State.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((packet, buf) -> {
                    buf.m_130130_(packet.points);
                    buf.m_130130_(packet.unlocked.size());
                    for (ResourceLocation id : packet.unlocked) buf.m_130085_(id);
                }).decoder(buf -> {
                    int points = buf.m_130242_(), count = buf.m_130242_();
                    // Rejects a negative or oversized count before reading, so a malformed packet
                    // cannot drive the loop past 4096 reads.
                    if (count < 0 || count > 4096) throw new IllegalArgumentException("Unlock snapshot");
                    ArrayList<ResourceLocation> ids = new ArrayList<>();
                    for (int i = 0; i < count; i++) ids.add(buf.m_130281_());
                    return new State(points, ids);
                }).consumerMainThread((packet, context) -> {
                    // The nested supplier keeps LogisticsClient from loading on a dedicated
                    // server.
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> LogisticsClient.receive(packet));
                    context.get().setPacketHandled(true);
                }).add();
        // The catalogue JSON is limited to 128 * 1024 characters on both encode and decode.
        CHANNEL.messageBuilder(Catalog.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((packet, buf) -> buf.m_130072_(packet.json, 128 * 1024))
                .decoder(buf -> new Catalog(buf.m_130136_(128 * 1024)))
                .consumerMainThread((packet, context) -> {
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> LogisticsClient.catalog(packet.json));
                    context.get().setPacketHandled(true);
                }).add();
        // The decoder reads menu, sequence, deposit, recipe and count in the order the encoder
        // writes them; Java evaluates constructor arguments left to right, which keeps the two
        // aligned.
        CHANNEL.messageBuilder(Action.class, 2, NetworkDirection.PLAY_TO_SERVER)
                .encoder((packet, buf) -> {
                    buf.m_130130_(packet.menu); buf.m_130130_(packet.sequence);
                    buf.writeBoolean(packet.deposit); buf.m_130085_(packet.recipe); buf.m_130130_(packet.count);
                }).decoder(buf -> new Action(buf.m_130242_(), buf.m_130242_(), buf.readBoolean(),
                        buf.m_130281_(), buf.m_130242_()))
                .consumerMainThread((packet, context) -> {
                    ServerPlayer player = context.get().getSender();
                    // Packets with no sending player are dropped; validating the request is left
                    // to LogisticsService.action.
                    if (player != null) LogisticsService.action(player, packet);
                    context.get().setPacketHandled(true);
                }).add();
        // Reply messages are limited to 128 characters on both encode and decode.
        CHANNEL.messageBuilder(Reply.class, 3, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((packet, buf) -> { buf.m_130130_(packet.sequence); buf.m_130072_(packet.message, 128); })
                .decoder(buf -> new Reply(buf.m_130242_(), buf.m_130136_(128)))
                .consumerMainThread((packet, context) -> {
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> LogisticsClient.reply(packet));
                    context.get().setPacketHandled(true);
                }).add();
    }

    /**
     * Sends any registered packet record to that one player.
     */
    public static void send(ServerPlayer player, Object packet) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    private LogisticsNetwork() {}
}
