// Stand-in for Forge's RegisterEvent; not the real class. Posted on the mod bus once per registry;
// DeferredRegisters attached to that bus fill the registry and bind their RegistryObjects.
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;

public class RegisterEvent extends Event {
    private final ForgeRegistry<?> registry;

    public RegisterEvent(ForgeRegistry<?> registry) {
        this.registry = registry;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registry.getRegistryKey();
    }

    @SuppressWarnings("unchecked")
    public <T> IForgeRegistry<T> getForgeRegistry() {
        return (IForgeRegistry<T>) registry;
    }

    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> key, ResourceLocation name, Supplier<T> value) {
        if (key.m_135782_().equals(registry.getRegistryName())) ((ForgeRegistry<T>) registry).register(name, value.get());
    }

    /** Fires one RegisterEvent per known registry on the bus, blocks first, as mod loading does. */
    public static void fireAll(IEventBus modBus) {
        for (ForgeRegistry<?> registry : ForgeRegistries.all()) modBus.post(new RegisterEvent(registry));
    }
}
