// Start example for the stand-in host: a running world (integrated server, its overworld, one logged-in player and
// the client joined to it) and the in-memory link that carries what a real connection would; not part of the mod.
package host;

import io.netty.buffer.Unpooled;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.LocalConnection;

public final class Game implements AutoCloseable {
    public final MinecraftServer server;
    public final ServerLevel level;
    public final ServerPlayer player;
    public final Minecraft client;
    private final Tracker tracker = new Tracker();
    private boolean closed;

    Game(Path worldDir, UUID id, String name) {
        client = Minecraft.m_91087_();
        server = new MinecraftServer(worldDir);
        server.start();
        level = server.m_129783_();
        level.addListener(tracker);
        LocalConnection.setServer(sender -> new ServerGamePacketListener() {
            @Override public void m_7185_(ServerboundMovePlayerPacket p) {
                tracker.moved = new double[] {p.x, p.y, p.z, p.yRot, p.xRot};
                sender.m_6034_(p.x, p.y, p.z);
                sender.m_146922_(p.yRot);
                sender.m_146926_(p.xRot);
            }
            @Override public void handleChatCommand(ServerboundChatCommandPacket p) { server.performCommand(sender, p.command()); }
        });
        player = server.m_6846_().login(id, name, this::join);
        tracker.ticked(level);
        LocalConnection.flush();
    }

    /** The client side of the login: its level and player mirror the server's, then the connection is made. */
    private void join(ServerPlayer sp) {
        ClientLevel clientLevel = new ClientLevel(level.m_46472_(), server.m_206579_(), level);
        clientLevel.setGameTime(level.m_46467_());
        LocalPlayer local = new LocalPlayer(clientLevel, sp.m_20148_(), sp.name());
        client.m_91156_(clientLevel);
        client.f_91074_ = local;
        clientLevel.m_104630_(sp.m_19879_(), local);
        client.f_91072_ = new MultiPlayerGameMode(hand -> LocalConnection.serverTask(p -> p.useItem(hand)),
                () -> LocalConnection.serverTask(p -> p.m_21253_()), (hand, hit) -> LocalConnection.serverTask(p -> p.useItemOn(hand, hit)));
        client.setConnection(new ClientPacketListener(LocalConnection::sendToServer));
        sp.f_8906_.setSink(p -> LocalConnection.sendToClient(sp, p));
        LocalConnection.connect(sp, new LocalConnection.ClientEndpoint() {
            @Override public Player player() { return client.f_91074_; }
            @Override public ClientGamePacketListener listener() { return client.m_91403_(); }
            @Override public void addEntity(Entity e) { if (client.f_91073_ != null) client.f_91073_.m_104739_(e.m_19879_(), e); }
            @Override public void openMenu(AbstractContainerMenu menu, Component title) { MenuScreens.open(menu, client, title); }
        });
        tracker.pending.addAll(level.allEntities());
    }

    /** n game ticks: each a server tick then a client tick, each side first handling what the other sent. */
    public void tick(int n) {
        // The server and the client take turns on one thread here, where the game runs its
        // integrated server on a thread of its own.
        for (int i = 0; i < n; i++) {
            LocalConnection.processServerInbox();
            server.tickServer();
            LocalConnection.processClientInbox();
            client.m_91398_();
            tracker.clientMoved();
        }
    }

    /** Leaves the world as a player quitting single player: the client disconnects, the server stops and saves. */
    @Override
    public void close() {
        if (closed) return;
        closed = true;
        client.disconnect();
        LocalConnection.disconnect();
        server.stop();
        level.removeListener(tracker);
        LocalConnection.setServer(null);
    }

    /**
     * What the server tells the client after each level tick: spawns (spawn packet, then all synched data), moves
     * and changed data of the spawned entities, removals, the player's inventory slots, selected slot, position,
     * game mode and permission level. The player's position and selected slot go the other way when the client
     * changes them; a side's change wins until the other side changes it again.
     */
    private final class Tracker implements ServerLevel.Listener {
        final List<Entity> pending = new ArrayList<>();
        final Set<Integer> spawned = new HashSet<>();
        final ItemStack[] sentSlots = new ItemStack[Inventory.SIZE];
        double[] moved;
        int slot = -1;
        String status = "";

        @Override public void entityAdded(ServerLevel l, Entity e) { pending.add(e); }

        @Override public void entityRemoved(ServerLevel l, Entity e) {
            pending.remove(e);
            int id = e.m_19879_();
            if (spawned.remove(id) && LocalConnection.player() != null) LocalConnection.clientTask(LocalConnection.player(), () -> {
                if (client.f_91073_ != null) client.f_91073_.m_171642_(id, Entity.RemovalReason.DISCARDED);
            });
        }

        @Override public void ticked(ServerLevel l) {
            ServerPlayer sp = LocalConnection.player();
            if (sp == null || sp.m_9236_() != l) return;
            // Every entity in the level is sent, whatever its distance, while the game's server
            // tracks only entities within each type's range of the player.
            for (Entity e : pending) {
                Packet<ClientGamePacketListener> spawn = e == sp || e.m_213877_() ? null : e.m_5654_();
                if (spawn == null) continue;
                sp.f_8906_.m_9829_(spawn);
                spawned.add(e.m_19879_());
                e.entityData().packDirty();
                update(sp, e, e.entityData().getAll());
            }
            pending.clear();
            // Position, rotation and motion of every spawned entity go to the client on each tick,
            // changed or not; the game sends moves only when an entity changes.
            for (int id : spawned) {
                Entity e = l.m_6815_(id);
                if (e != null) update(sp, e, e.entityData().packDirty());
            }
            Inventory inv = sp.m_150109_();
            for (int i = 0; i < Inventory.SIZE; i++) {
                ItemStack now = inv.m_8020_(i);
                if (sentSlots[i] != null && ItemStack.m_41728_(now, sentSlots[i])) continue;
                sentSlots[i] = now.m_41777_();
                sp.f_8906_.m_9829_(new ClientboundContainerSetSlotPacket(-2, 0, i, now));
            }
            int selected = inv.f_35977_;
            double[] at = state(sp);
            String st = sp.gameMode() + "/" + sp.permissionLevel();
            boolean slotChanged = selected != slot, posChanged = !Arrays.equals(at, moved), statusChanged = !st.equals(status);
            slot = selected;
            moved = at;
            status = st;
            if (!slotChanged && !posChanged && !statusChanged) return;
            var mode = sp.gameMode();
            int permission = sp.permissionLevel();
            LocalConnection.clientTask(sp, () -> {
                LocalPlayer local = client.f_91074_;
                if (local == null) return;
                if (slotChanged) local.m_150109_().f_35977_ = selected;
                if (posChanged) local.m_7678_(at[0], at[1], at[2], (float) at[3], (float) at[4]);
                local.setGameMode(mode);
                local.setPermissionLevel(permission);
            });
        }

        /** After each client tick: the client's own moves and slot changes go to the server. */
        void clientMoved() {
            LocalPlayer local = client.f_91074_;
            if (local == null || client.m_91403_() == null) return;
            double[] at = state(local);
            if (!Arrays.equals(at, moved)) {
                moved = at;
                client.m_91403_().m_104955_(new ServerboundMovePlayerPacket.PosRot(at[0], at[1], at[2], (float) at[3],
                        (float) at[4], local.m_20096_()));
            }
            int selected = local.m_150109_().f_35977_;
            if (selected != slot) {
                slot = selected;
                LocalConnection.serverTask(p -> p.m_150109_().f_35977_ = selected);
            }
        }

        private void update(ServerPlayer sp, Entity e, List<SynchedEntityData.DataItem<?>> data) {
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            buf.writeDouble(e.m_20185_()).writeDouble(e.m_20186_()).writeDouble(e.m_20189_());
            buf.writeFloat(e.m_146908_()).writeFloat(e.m_146909_());
            buf.writeDouble(e.m_20184_().f_82479_).writeDouble(e.m_20184_().f_82480_).writeDouble(e.m_20184_().f_82481_);
            buf.writeBoolean(data != null);
            if (data != null) SynchedEntityData.write(data, buf);
            int id = e.m_19879_();
            LocalConnection.clientTask(sp, () -> {
                Entity copy = client.f_91073_ == null ? null : client.f_91073_.m_6815_(id);
                if (copy == null) return;
                copy.m_6453_(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readFloat(), 3, false);
                copy.lerpMotion(buf.readDouble(), buf.readDouble(), buf.readDouble());
                if (buf.readBoolean()) copy.entityData().assignValues(SynchedEntityData.read(buf));
            });
        }

        private static double[] state(Entity e) {
            return new double[] {e.m_20185_(), e.m_20186_(), e.m_20189_(), e.m_146908_(), e.m_146909_()};
        }
    }
}
