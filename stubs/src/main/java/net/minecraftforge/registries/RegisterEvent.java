// Stand-in for Forge's RegisterEvent; not the real class. Posted on the mod bus once per registry;
// DeferredRegisters attached to that bus fill the registry and bind their RegistryObjects.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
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

    /** Fires one RegisterEvent per known registry on the bus, blocks first, as mod loading does. */
    public static void fireAll(IEventBus modBus) {
        for (ForgeRegistry<?> registry : ForgeRegistries.all()) modBus.post(new RegisterEvent(registry));
    }
}
