// Stand-in for Minecraft's DimensionDataStorage: SavedData kept as <world>/data/<name>.dat; not the real class.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final File folder;
    private final Map<String, SavedData> cache = new ConcurrentHashMap<>();

    public DimensionDataStorage(File folder) { this.folder = folder; }

    private File file(String name) { return new File(folder, name + ".dat"); }

    /** computeIfAbsent: cached, else read from disk, else created new. */
    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        T data = m_164858_(load, name);
        if (data != null) return data;
        data = create.get();
        cache.put(name, data);
        return data;
    }

    /** get: cached or read from disk, else null. */
    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T m_164858_(Function<CompoundTag, T> load, String name) {
        SavedData cached = cache.get(name);
        if (cached != null) return (T) cached;
        File f = file(name);
        if (!f.isFile()) return null;
        try {
            CompoundTag root = NbtIo.readCompressed(f);
            T data = load.apply(root.m_128469_("data"));
            if (data != null) cache.put(name, data);
            return data;
        } catch (IOException e) {
            // An unreadable file throws here, unlike Minecraft, which logs the error and returns
            // null.
            throw new IllegalStateException("Could not read saved data " + f, e);
        }
    }


    /** Writes every dirty entry. */
    public synchronized void m_78151_() { cache.forEach((name, data) -> data.m_77757_(file(name))); }
}
