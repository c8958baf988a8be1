// Stand-in for Minecraft's PlayerList: logged-in players, operators, login/logout and player data files; not the real class.
package net.minecraft.server.players;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * Operator levels live only in memory and are never written to disk, unlike the real class, which
 * keeps them in an ops file; login takes a callback for the connection instead of a network
 * connection.
 */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, Integer> ops = new ConcurrentHashMap<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public List<ServerPlayer> m_11314_() { return players; }
    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer p : players) if (p.m_20148_().equals(id)) return p;
        return null;
    }

    /** Gives a player an operator level (0 removes it). */
    public void op(UUID id, int level) { if (level <= 0) ops.remove(id); else ops.put(id, level); }
    public int opLevel(UUID id) { return ops.getOrDefault(id, 0); }

    private File dataFile(UUID id) { return server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(id + ".dat").toFile(); }

    /**
     * Logs a player in: a fresh ServerPlayer in the overworld, its saved data read back, its connection made
     * (the host's connect, before the player enters the level), then PlayerLoggedInEvent and a data pack sync.
     */
    public ServerPlayer login(UUID id, String name, java.util.function.Consumer<ServerPlayer> connect) {
        ServerLevel level = server.m_129783_();
        ServerPlayer player = new ServerPlayer(server, level, id, name);
        File file = dataFile(id);
        if (file.isFile()) {
            try { player.load(NbtIo.readCompressed(file)); } catch (IOException e) { throw new IllegalStateException("Bad player data " + file, e); }
        } else {
            // A player without saved data lands atop column 0,0; the real class uses the level's
            // shared spawn.
            int top = level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, 0, 0);
            player.m_7678_(0.5, top, 0.5, 0, 0);
        }
        connect.accept(player);
        players.add(player);
        level.m_7967_(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(this, player));
        return player;
    }

    /** Logs a player out: PlayerLoggedOutEvent, data saved, entity removed. */
    public void logout(ServerPlayer player) {
        if (!players.contains(player)) return;
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        player.m_142687_(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
    }

    public void save(ServerPlayer player) {
        CompoundTag tag = player.saveWithoutId(new CompoundTag());
        File file = dataFile(player.m_20148_());
        try {
            file.getParentFile().mkdirs();
            NbtIo.writeCompressed(tag, file);
        } catch (IOException e) {
            throw new IllegalStateException("Could not save player " + player.name(), e);
        }
    }
    public void saveAll() { for (ServerPlayer p : players) save(p); }
    public void logoutAll() { for (ServerPlayer p : new ArrayList<>(players)) logout(p); }
}
