// Stand-in for Forge's MissingMappingsEvent; not the real class. Posted on the game bus with ids
// that saved data names but no registry holds; a mapping remapped by a listener becomes an alias
// in the registry, so lookups of the old id find the new value.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;

public class MissingMappingsEvent extends Event {
    public enum Action { DEFAULT, REMAP }

    private final ForgeRegistry<?> registry;
    private final List<Mapping<?>> mappings = new ArrayList<>();

    public <T> MissingMappingsEvent(ForgeRegistry<T> registry, Collection<ResourceLocation> missing) {
        this.registry = registry;
        for (ResourceLocation id : missing) mappings.add(new Mapping<>(registry, id));
    }

    /** Posts the event for the missing ids of a registry and applies the remaps; returns the event. */
    public static <T> MissingMappingsEvent fire(ResourceKey<? extends Registry<T>> key, Collection<ResourceLocation> missing) {
        ForgeRegistry<T> registry = ForgeRegistries.get(key);
        MissingMappingsEvent event = new MissingMappingsEvent(registry, missing);
        MinecraftForge.EVENT_BUS.post(event);
        for (Mapping<?> m : event.mappings) alias(registry, m);
        return event;
    }

    @SuppressWarnings("unchecked")
    private static <T> void alias(ForgeRegistry<T> registry, Mapping<?> m) {
        if (m.action == Action.REMAP) registry.addAlias(m.key, registry.getKey((T) m.target));
    }

    @SuppressWarnings("unchecked")
    public <T> List<Mapping<T>> getMappings(ResourceKey<? extends Registry<T>> key, String namespace) {
        if (!key.m_135782_().equals(registry.getRegistryName())) return List.of();
        List<Mapping<T>> out = new ArrayList<>();
        for (Mapping<?> m : mappings) if (m.key.m_135827_().equals(namespace)) out.add((Mapping<T>) m);
        return out;
    }

    public static class Mapping<T> {
        private final IForgeRegistry<T> registry;
        private final ResourceLocation key;
        private Action action = Action.DEFAULT;
        private T target;

        Mapping(IForgeRegistry<T> registry, ResourceLocation key) {
            this.registry = registry;
            this.key = key;
        }

        public ResourceLocation getKey() {
            return key;
        }

        public void remap(T target) {
            if (target == null || !registry.containsValue(target)) {
                throw new IllegalArgumentException("Remap target of " + key + " is not registered");
            }
            this.target = target;
            action = Action.REMAP;
        }

    }
}
