// Stand-in for Forge's DeferredRegister; not the real class. Entries are kept until the mod bus
// fires the RegisterEvent of this register's registry; then each supplier runs once and its
// RegistryObject is bound.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final String modid;
    private final Map<RegistryObject<? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean attached;
    private boolean fired;

    private DeferredRegister(ResourceKey<? extends Registry<T>> key, String modid) {
        this.key = key;
        this.modid = modid;
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modid) {
        return new DeferredRegister<>(registry.getRegistryKey(), modid);
    }

    public static <B> DeferredRegister<B> create(ResourceKey<? extends Registry<B>> key, String modid) {
        return new DeferredRegister<>(key, modid);
    }

    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        if (fired) throw new IllegalStateException("Cannot register new entries after the RegisterEvent of " + key.m_135782_());
        RegistryObject<I> object = new RegistryObject<>(new ResourceLocation(modid, name), key);
        for (RegistryObject<? extends T> existing : entries.keySet()) {
            if (existing.getId().equals(object.getId())) throw new IllegalArgumentException("Duplicate registration " + name);
        }
        entries.put(object, supplier);
        return object;
    }

    public void register(IEventBus bus) {
        if (attached) throw new IllegalStateException("Already attached to an event bus: " + key.m_135782_());
        attached = true;
        bus.addListener(this::onRegister);
        ForgeRegistries.get(key);
    }

    @SuppressWarnings("unchecked")
    private void onRegister(RegisterEvent event) {
        if (!event.getRegistryKey().m_135782_().equals(key.m_135782_())) return;
        fired = true;
        ForgeRegistry<T> registry = ForgeRegistries.get(key);
        for (Map.Entry<RegistryObject<? extends T>, Supplier<? extends T>> e : entries.entrySet()) {
            T value = e.getValue().get();
            registry.register(e.getKey().getId(), value);
            ((RegistryObject<T>) e.getKey()).bind(value);
        }
    }

    public Collection<RegistryObject<T>> getEntries() {
        List<RegistryObject<T>> list = new ArrayList<>();
        for (RegistryObject<? extends T> o : entries.keySet()) {
            @SuppressWarnings("unchecked") RegistryObject<T> t = (RegistryObject<T>) o;
            list.add(t);
        }
        // Returns a copy fixed at the time of the call, while Forge's getEntries is an
        // unmodifiable live view that also shows entries registered afterwards.
        return List.copyOf(list);
    }

    public ResourceKey<? extends Registry<T>> getRegistryKey() {
        return key;
    }
}
