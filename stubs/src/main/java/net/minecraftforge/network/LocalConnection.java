// Host infrastructure of the Forge stand-in, not a Forge class: the in-memory link between the
// server of this JVM and its one client. The host connects the client's player with connect(...)
// after login and disconnects it at logout. Messages and packets wait in two inboxes: the server
// runs processServerInbox() at the start of each server tick, the client processClientInbox() at
// the start of each client tick (flush() drains both, for tests). Vanilla packets: the server side
// sends with sendToClient(player, packet), the client side with sendToServer(packet).
package net.minecraftforge.network;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.simple.SimpleChannel;

public final class LocalConnection {
    /** What the client of this JVM gives the connection (written by the client host). */
    public interface ClientEndpoint {
        /** The client's own player (its inventory builds client-side menus). */
        Player player();

        /** Handles vanilla clientbound packets. */
        ClientGamePacketListener listener();

        /** Adds an entity built from a spawn packet to the client level. */
        void addEntity(Entity entity);

        /** Makes the menu the player's open menu and shows its screen. */
        void openMenu(AbstractContainerMenu menu, Component title);
    }

    /** What the server of this JVM gives the connection: handles the connected player's packets. */
    public interface ServerEndpoint {
        ServerGamePacketListener listener(ServerPlayer player);
    }

    private static ServerPlayer player;
    private static ClientEndpoint client;
    private static ServerEndpoint server;
    private static final Deque<Runnable> SERVER_INBOX = new ArrayDeque<>();
    private static final Deque<Runnable> CLIENT_INBOX = new ArrayDeque<>();

    private LocalConnection() {
    }

    public static synchronized void setServer(ServerEndpoint endpoint) {
        server = endpoint;
    }

    /** Joins the client as that server player; refused when a channel's versions do not match. */
    public static synchronized void connect(ServerPlayer serverPlayer, ClientEndpoint endpoint) {
        for (SimpleChannel channel : NetworkRegistry.channels()) {
            if (!channel.acceptsVersions()) throw new IllegalStateException("Channel " + channel.getName() + " refused the connection");
        }
        player = serverPlayer;
        client = endpoint;
    }

    public static synchronized void disconnect() {
        player = null;
        client = null;
        SERVER_INBOX.clear();
        CLIENT_INBOX.clear();
    }

    public static synchronized ServerPlayer player() {
        return player;
    }

    public static synchronized ClientEndpoint client() {
        return client;
    }

    public static synchronized boolean isConnected(ServerPlayer serverPlayer) {
        return serverPlayer != null && serverPlayer == player;
    }

    /** The server players that have a client here. */
    public static synchronized List<ServerPlayer> players() {
        return player == null ? List.of() : List.of(player);
    }

    /** Queues work for the client when that player is the connected one (else it is dropped). */
    public static synchronized void clientTask(ServerPlayer target, Runnable task) {
        if (isConnected(target)) CLIENT_INBOX.add(task);
    }

    /** Queues work for the server, given the connected player as sender. */
    public static synchronized void serverTask(Consumer<ServerPlayer> task) {
        ServerPlayer sender = player;
        if (sender != null) SERVER_INBOX.add(() -> task.accept(sender));
    }

    @SuppressWarnings("unchecked")
    public static void sendToClient(ServerPlayer target, Packet<?> packet) {
        clientTask(target, () -> {
            ClientEndpoint endpoint = client();
            if (endpoint != null) ((Packet<ClientGamePacketListener>) packet).m_5797_(endpoint.listener());
        });
    }

    @SuppressWarnings("unchecked")
    public static void sendToServer(Packet<?> packet) {
        serverTask(sender -> {
            ServerEndpoint endpoint;
            synchronized (LocalConnection.class) {
                endpoint = server;
            }
            if (endpoint != null) ((Packet<ServerGamePacketListener>) packet).m_5797_(endpoint.listener(sender));
        });
    }

    public static int processServerInbox() {
        return drain(SERVER_INBOX);
    }

    public static int processClientInbox() {
        return drain(CLIENT_INBOX);
    }

    /** Drains both inboxes until neither has work (replies included). */
    public static void flush() {
        for (int i = 0; i < 64 && processServerInbox() + processClientInbox() > 0; i++) {
            // repeat until quiet
        }
    }

    private static int drain(Deque<Runnable> inbox) {
        int done = 0;
        while (true) {
            Runnable task;
            synchronized (LocalConnection.class) {
                task = inbox.poll();
            }
            if (task == null) return done;
            task.run();
            done++;
        }
    }
}
