// Stand-in for Forge's FMLJavaModLoadingContext; not the real class. One context (and one mod
// bus) per mod id; get() answers for the mod being loaded (see ModLoadingContext).
package net.minecraftforge.fml.javafmlmod;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;

public final class FMLJavaModLoadingContext {
    private static final Map<String, FMLJavaModLoadingContext> CONTEXTS = new ConcurrentHashMap<>();
    private final String modId;
    private final IEventBus modBus = new EventBus();

    private FMLJavaModLoadingContext(String modId) {
        this.modId = modId;
    }

    public static FMLJavaModLoadingContext get() {
        return forMod(ModLoadingContext.get().getActiveNamespace());
    }

    public static FMLJavaModLoadingContext forMod(String modId) {
        return CONTEXTS.computeIfAbsent(modId, FMLJavaModLoadingContext::new);
    }

    public IEventBus getModEventBus() {
        return modBus;
    }
}
