// Stand-in for Forge's ModLoadingContext; not the real class. Keeps the active mod id, the configs
// registered with their type (see ConfigTracker) and the extension points.
package net.minecraftforge.fml;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public final class ModLoadingContext {
    /**
     * One context is shared by all threads in this stub, while Forge keeps one per thread.
     */
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private volatile String activeNamespace = "minecraft";
    private final Map<Class<?>, Supplier<?>> extensions = new ConcurrentHashMap<>();

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public String getActiveNamespace() {
        return activeNamespace;
    }

    public void setActiveNamespace(String modId) {
        activeNamespace = modId;
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        registerConfig(type, spec, activeNamespace + "-" + type.extension() + ".toml");
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        ConfigTracker.INSTANCE.track(new ModConfig(type, spec, activeNamespace, fileName,
                FMLJavaModLoadingContext.forMod(activeNamespace).getModEventBus()));
    }

    public <T> void registerExtensionPoint(Class<? extends T> point, Supplier<T> extension) {
        extensions.put(point, extension);
    }

    @SuppressWarnings("unchecked")
    public <T> Optional<T> getExtensionPoint(Class<T> point) {
        Supplier<?> s = extensions.get(point);
        return s == null ? Optional.empty() : Optional.of((T) s.get());
    }
}
