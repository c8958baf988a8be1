// Stand-in for Forge's ForgeRegistry; not the real class. An id <-> value map in registration
// order, with an optional default id (air: what unknown ids look up to) and aliases left by
// remapped missing mappings. getKey of an unregistered value is null.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceKey<Registry<V>> key;
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, V> byId = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> byValue = new IdentityHashMap<>();
    private final Map<ResourceLocation, ResourceLocation> aliases = new LinkedHashMap<>();

    ForgeRegistry(ResourceKey<Registry<V>> key, ResourceLocation defaultKey) {
        this.key = key;
        this.defaultKey = defaultKey;
    }

    @Override
    public ResourceKey<Registry<V>> getRegistryKey() {
        return key;
    }

    @Override
    public ResourceLocation getRegistryName() {
        return key.m_135782_();
    }

    @Override
    public synchronized void register(ResourceLocation id, V value) {
        if (value == null) throw new IllegalArgumentException("Null value for " + id + " in " + getRegistryName());
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate id " + id + " in " + getRegistryName());
        if (byValue.containsKey(value)) {
            throw new IllegalStateException("Value of " + id + " already registered as " + byValue.get(value));
        }
        byId.put(id, value);
        byValue.put(value, id);
    }

    public synchronized void addAlias(ResourceLocation from, ResourceLocation to) {
        aliases.put(from, to);
    }

    private ResourceLocation resolve(ResourceLocation id) {
        for (int i = 0; i < 8 && !byId.containsKey(id) && aliases.containsKey(id); i++) id = aliases.get(id);
        return id;
    }

    @Override
    public synchronized boolean containsKey(ResourceLocation id) {
        return id != null && byId.containsKey(resolve(id));
    }

    @Override
    public synchronized boolean containsValue(V value) {
        return byValue.containsKey(value);
    }

    @Override
    public synchronized V getValue(ResourceLocation id) {
        V value = id == null ? null : byId.get(resolve(id));
        return value != null || defaultKey == null ? value : byId.get(defaultKey);
    }

    @Override
    public synchronized ResourceLocation getKey(V value) {
        // An unregistered value gives null here, while Forge's ForgeRegistry gives the registry's
        // default key when it has one.
        return byValue.get(value);
    }

    @Override
    public synchronized Set<ResourceLocation> getKeys() {
        // A copy of the ids at call time, where Forge returns an unmodifiable live view of its
        // keys.
        return Set.copyOf(byId.keySet());
    }

    @Override
    public synchronized Collection<V> getValues() {
        return List.copyOf(byId.values());
    }

    @Override
    public Iterator<V> iterator() {
        return getValues().iterator();
    }

    @Override
    public String toString() {
        return "ForgeRegistry[" + getRegistryName() + ", " + byId.size() + " entries]";
    }
}
