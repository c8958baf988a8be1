// Host infrastructure of the Forge stand-in (loosely after FML's loader; not the real class). Loads
// a mod as Forge does: constructs the @Mod class with its mod bus active, registers the
// @Mod.EventBusSubscriber classes found in the mod's package for this dist, fires the registry
// events, loads COMMON (and on the client CLIENT) configs, then common and client setup; on the client the
// language manager's part too: the mod's en_us translations go into Component.LANG.
package net.minecraftforge.fml;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.RegisterEvent;

public final class ModLoader {
    private static final List<Class<?>> LOADED = new ArrayList<>();

    private ModLoader() {
    }

    /** Constructs the mod and registers its subscribers; returns the mod instance (once per class). */
    public static synchronized Object construct(Class<?> modClass) {
        Mod mod = modClass.getAnnotation(Mod.class);
        if (mod == null) throw new IllegalArgumentException(modClass + " has no @Mod");
        if (LOADED.contains(modClass)) throw new IllegalStateException(mod.value() + " is already loaded");
        ModLoadingContext.get().setActiveNamespace(mod.value());
        Object instance;
        try {
            instance = modClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct mod " + mod.value(), e.getCause() != null ? e.getCause() : e);
        }
        for (Class<?> subscriber : subscribers(modClass, mod.value())) {
            Mod.EventBusSubscriber sub = subscriber.getAnnotation(Mod.EventBusSubscriber.class);
            if (Arrays.asList(sub.value()).contains(FMLEnvironment.dist)) sub.bus().bus().get().register(subscriber);
        }
        LOADED.add(modClass);
        return instance;
    }

    /** The whole load: construct, registries, configs, common setup and (on the client) client setup. */
    public static synchronized Object load(Class<?> modClass) {
        Object instance = construct(modClass);
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
        RegisterEvent.fireAll(bus);
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON);
        if (FMLEnvironment.dist.isClient()) ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.CLIENT);
        bus.post(new FMLCommonSetupEvent());
        if (FMLEnvironment.dist.isClient()) {
            bus.post(new FMLClientSetupEvent());
            loadLanguage(modClass, modClass.getAnnotation(Mod.class).value());
        }
        return instance;
    }

    /** The language manager's load of assets/<namespace>/lang/en_us.json into Component.LANG. */
    private static void loadLanguage(Class<?> modClass, String namespace) {
        try (InputStream in = modClass.getResourceAsStream("/assets/" + namespace + "/lang/en_us.json")) {
            if (in == null) return;
            JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()
                    .forEach(e -> Component.LANG.put(e.getKey(), e.getValue().getAsString()));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the translations of " + namespace, e);
        }
    }

    /** Classes of the mod's package (and below) with @Mod.EventBusSubscriber for this mod id. */
    public static List<Class<?>> subscribers(Class<?> modClass, String modId) {
        List<Class<?>> found = new ArrayList<>();
        String pkg = modClass.getPackageName();
        for (String name : classNames(modClass, pkg.replace('.', '/'))) {
            Class<?> c;
            try {
                c = Class.forName(name, false, modClass.getClassLoader());
            } catch (ClassNotFoundException | LinkageError e) {
                continue;
            }
            Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
            if (sub != null && (sub.modid().isEmpty() || sub.modid().equals(modId))) found.add(c);
        }
        return found;
    }

    private static List<String> classNames(Class<?> modClass, String dir) {
        try {
            Path root = Path.of(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (Files.isDirectory(root)) {
                try (Stream<Path> files = Files.walk(root.resolve(dir))) {
                    return files.map(p -> root.relativize(p).toString().replace('\\', '/'))
                            .filter(n -> n.endsWith(".class")).map(ModLoader::className).sorted().toList();
                }
            }
            try (JarFile jar = new JarFile(root.toFile())) {
                return jar.stream().map(e -> e.getName()).filter(n -> n.startsWith(dir + "/") && n.endsWith(".class"))
                        .map(ModLoader::className).sorted().toList();
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot scan the classes of " + modClass, e);
        }
    }

    private static String className(String file) {
        return file.substring(0, file.length() - ".class".length()).replace('/', '.');
    }
}
