// Stand-in for Forge's ConfigTracker; not the real class. Loads the registered configs of a type
// (values in memory: the last saved ones, else the defaults) and tells the mod bus.
package net.minecraftforge.fml.config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.fml.event.config.ModConfigEvent;

public final class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();
    private final List<ModConfig> configs = new CopyOnWriteArrayList<>();

    private ConfigTracker() {
    }

    public void track(ModConfig config) {
        configs.add(config);
    }

    public List<ModConfig> configs() {
        return List.copyOf(configs);
    }

    /** CLIENT and COMMON at client start, SERVER when a server starts; loaded ones are left as they are. */
    public void loadConfigs(ModConfig.Type type) {
        for (ModConfig c : configs) {
            if (c.getType() != type || c.getSpec().isLoaded()) continue;
            c.getSpec().load();
            c.getModBus().post(new ModConfigEvent.Loading(c));
        }
    }

    public void unloadConfigs(ModConfig.Type type) {
        for (ModConfig c : configs) {
            if (c.getType() != type || !c.getSpec().isLoaded()) continue;
            c.getModBus().post(new ModConfigEvent.Unloading(c));
            c.getSpec().unload();
        }
    }
}
