// Stand-in for Minecraft's Registry; not the real class. A plain id -> value map.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> entries = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    public synchronized Holder.Reference<T> register(ResourceLocation id, T value) {
        Holder.Reference<T> ref = new Holder.Reference<>(ResourceKey.m_135785_(key, id), value);
        // A repeated id replaces the earlier entry, unlike Minecraft, which throws on duplicate
        // keys.
        entries.put(id, ref);
        return ref;
    }

    public synchronized T get(ResourceLocation id) {
        Holder.Reference<T> ref = entries.get(id);
        return ref == null ? null : ref.m_203334_();
    }

    /** getHolderOrThrow */
    public synchronized Holder.Reference<T> m_246971_(ResourceKey<T> id) {
        Holder.Reference<T> ref = entries.get(id.m_135782_());
        if (ref == null) throw new IllegalStateException("Missing key in " + key.m_135782_() + ": " + id.m_135782_());
        return ref;
    }
}
