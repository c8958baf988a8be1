// Stand-in for Minecraft's ServerLevel: ticks its entities, keeps saved data and its entities on disk, and tells
// registered listeners (the host's client link) about entities; not the real class.
package net.minecraft.server.level;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final File folder;
    private final DimensionDataStorage dataStorage;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /** What the host's client link hears from a level. */
    public interface Listener {
        default void entityAdded(ServerLevel level, Entity entity) {}
        default void entityRemoved(ServerLevel level, Entity entity) {}
        /** After every level tick (entities moved, synched data changed). */
        default void ticked(ServerLevel level) {}
    }

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, File folder) {
        super(dimension, false, server.m_206579_());
        this.server = server;
        this.folder = folder;
        this.dataStorage = new DimensionDataStorage(new File(folder, "data"));
        load();
    }

    @Override public MinecraftServer m_7654_() { return server; }
    public DimensionDataStorage m_8895_() { return dataStorage; }
    @Override public List<ServerPlayer> m_6907_() { return players; }
    public void addListener(Listener l) { listeners.add(l); }
    public void removeListener(Listener l) { listeners.remove(l); }

    /** getEntity by UUID */
    public Entity m_8791_(UUID id) { return id == null ? null : entityByUuid(id); }

    @Override protected void entityAdded(Entity e) {
        if (e instanceof ServerPlayer p && !players.contains(p)) players.add(p);
        for (Listener l : listeners) l.entityAdded(this, e);
    }
    @Override protected void entityLeft(Entity e) {
        if (e instanceof ServerPlayer p) players.remove(p);
        for (Listener l : listeners) l.entityRemoved(this, e);
    }

    /** sendParticles: nothing is drawn; answers how many would be sent. */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // Returns the particle count whenever any player is present, while the real method sends
        // packets and returns how many players received them.
        return players.isEmpty() ? 0 : count;
    }

    /** One game tick: time advances and every entity ticks once. */
    public void tick() {
        // A tick here only advances game time and ticks entities; the real level's weather,
        // scheduled block ticks, random ticks and chunk work do not happen.
        gameTime++;
        for (Entity e : allEntities()) tickEntity(e);
        for (Listener l : listeners) l.ticked(this);
    }

    // ---- disk ----
    private File entitiesFile() { return new File(folder, "entities.dat"); }
    private File levelFile() { return new File(folder, "level.dat"); }

    /** Saves the game time, changed blocks, saved data and the non-player entities. */
    public void save() {
        try {
            folder.mkdirs();
            CompoundTag level = new CompoundTag();
            level.m_128356_("Time", gameTime);
            List<Long> keys = new ArrayList<>(changed.keySet());
            long[] pos = new long[keys.size()];
            int[] states = new int[keys.size()];
            for (int i = 0; i < pos.length; i++) { pos[i] = keys.get(i); states[i] = Block.m_49956_(changed.get(keys.get(i))); }
            level.m_128388_("BlockPos", pos);
            level.m_128385_("BlockState", states);
            NbtIo.writeCompressed(level, levelFile());
            ListTag list = new ListTag();
            for (Entity e : allEntities()) {
                if (e instanceof ServerPlayer) continue;
                CompoundTag t = new CompoundTag();
                if (e.save(t)) list.add(t);
            }
            CompoundTag root = new CompoundTag();
            root.m_128365_("Entities", list);
            NbtIo.writeCompressed(root, entitiesFile());
        } catch (IOException ex) {
            throw new IllegalStateException("Could not save " + this, ex);
        }
        dataStorage.m_78151_();
    }

    private void load() {
        try {
            if (levelFile().isFile()) {
                CompoundTag level = NbtIo.readCompressed(levelFile());
                gameTime = level.m_128454_("Time");
                long[] pos = level.m_128467_("BlockPos");
                int[] states = level.m_128465_("BlockState");
                // Saved blocks are replayed through setBlock with flags 3 while the level is being
                // built, unlike the real level, which reads chunk sections from region files
                // without block updates.
                for (int i = 0; i < Math.min(pos.length, states.length); i++)
                    m_7731_(BlockPos.m_122022_(pos[i]), Block.m_49803_(states[i]), 3);
            }
        } catch (IOException ex) {
            throw new IllegalStateException("Could not read " + levelFile(), ex);
        }
    }

    /** Reads back the entities saved by the last run (their types must be registered by then). */
    public void loadEntities() {
        if (!entitiesFile().isFile()) return;
        try {
            for (Tag t : NbtIo.readCompressed(entitiesFile()).m_128437_("Entities", 10)) {
                CompoundTag c = (CompoundTag) t;
                EntityType<?> type = EntityType.byId(c.m_128461_("id"));
                Entity e = type == null ? null : type.m_20615_(this);
                if (e == null) continue;
                e.load(c);
                if (!e.m_213877_()) addLoadedEntity(e);
            }
        } catch (IOException ex) {
            throw new IllegalStateException("Could not read " + entitiesFile(), ex);
        }
    }
}
