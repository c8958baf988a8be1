// Stand-in for Forge's SimpleChannel; not the real class. A message is really encoded (a
// discriminator byte, then the message's encoder) into a FriendlyByteBuf, carried in memory by
// LocalConnection, decoded on the receiving side and handed to its consumer.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.LocalConnection;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private record Message<M>(int id, Class<M> type, NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
    }

    private final ResourceLocation name;
    private final String version;
    private final Predicate<String> clientAccepts;
    private final Predicate<String> serverAccepts;
    private final Map<Integer, Message<?>> byId = new HashMap<>();
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();

    public SimpleChannel(ResourceLocation name, String version, Predicate<String> clientAccepts,
                         Predicate<String> serverAccepts) {
        this.name = name;
        this.version = version;
        this.clientAccepts = clientAccepts;
        this.serverAccepts = serverAccepts;
    }

    public ResourceLocation getName() {
        return name;
    }

    /** Both sides run this code: the connection holds when each side accepts the other's version. */
    public boolean acceptsVersions() {
        // Both predicates test this channel's own version string; in Forge each side tests the
        // version the other side reports, so a client and server on different versions can be
        // refused there but never here.
        return clientAccepts.test(version) && serverAccepts.test(version);
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(type, id, direction);
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        byte[] data = encode(message, NetworkDirection.PLAY_TO_CLIENT);
        for (ServerPlayer player : target.players()) {
            LocalConnection.clientTask(player, () -> receive(data, NetworkDirection.PLAY_TO_CLIENT, null));
        }
    }

    public <M> void sendToServer(M message) {
        byte[] data = encode(message, NetworkDirection.PLAY_TO_SERVER);
        LocalConnection.serverTask(sender -> receive(data, NetworkDirection.PLAY_TO_SERVER, sender));
    }

    @SuppressWarnings("unchecked")
    public <M> byte[] encode(M message, NetworkDirection direction) {
        Message<M> m = (Message<M>) byType.get(message.getClass());
        if (m == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + name);
        if (m.direction != direction) {
            throw new IllegalStateException("Message " + m.type.getSimpleName() + " is " + m.direction + ", not " + direction);
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeByte(m.id);
        m.encoder.accept(message, buf);
        byte[] data = new byte[buf.readableBytes()];
        buf.getBytes(buf.readerIndex(), data);
        return data;
    }

    /** Decodes a message on its receiving side and runs its consumer; returns the decoded message. */
    public Object receive(byte[] data, NetworkDirection direction, ServerPlayer sender) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(data));
        Message<?> m = byId.get(buf.readUnsignedByte() & 0xFF);
        if (m == null || m.direction != direction) throw new IllegalStateException("Unknown message on " + name + " " + direction);
        return handle(m, buf, new NetworkEvent.Context(direction, sender));
    }

    private static <M> M handle(Message<M> m, FriendlyByteBuf buf, NetworkEvent.Context context) {
        M message = m.decoder.apply(buf);
        if (m.consumer != null) m.consumer.accept(message, () -> context);
        return message;
    }

    public final class MessageBuilder<M> {
        private final Class<M> type;
        private final int id;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(Class<M> type, int id, NetworkDirection direction) {
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        /** The consumer runs on the receiving side's main thread and the message counts as handled. */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.consumer = (message, context) -> {
                context.get().enqueueWork(() -> handler.accept(message, context));
                context.get().setPacketHandled(true);
            };
            return this;
        }

        public void add() {
            if (id < 0 || id > 255) throw new IllegalArgumentException("Discriminator out of range: " + id);
            // Forge lets a message leave out its encoder or its decoder; this stub rejects a
            // message that lacks either.
            if (encoder == null || decoder == null) throw new IllegalStateException("Message " + type + " lacks encoder or decoder");
            if (byId.containsKey(id) || byType.containsKey(type)) {
                throw new IllegalArgumentException("Duplicate message " + id + " / " + type.getName() + " on " + name);
            }
            Message<M> m = new Message<>(id, type, direction, encoder, decoder, consumer);
            byId.put(id, m);
            byType.put(type, m);
        }
    }
}
