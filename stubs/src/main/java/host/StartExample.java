// Start example for the stand-in host: does Forge's part (loads the mod) and runs a world; not part of the mod.
package host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import mivitec.firesupport.FireSupport;
import mivitec.firesupport.common.logistics.LogisticsContent;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;

public final class StartExample {
    public static final String PLAYER_NAME = "Dev";
    public static final UUID PLAYER_ID = UUID.nameUUIDFromBytes(("OfflinePlayer:" + PLAYER_NAME).getBytes(StandardCharsets.UTF_8));
    private static boolean loaded;

    private StartExample() {
    }

    public static void main(String[] args) throws IOException {
        try (Game game = start(Files.createTempDirectory("firesupport-world"))) {
            Minecraft mc = game.client;
            for (ForgeRegistry<?> registry : ForgeRegistries.all()) {
                var ids = registry.getKeys().stream().filter(id -> id.m_135827_().equals(FireSupport.ID))
                        .map(ResourceLocation::m_135815_).sorted().toList();
                if (!ids.isEmpty()) System.out.println(registry.getRegistryName() + " " + ids);
            }
            ConfigTracker.INSTANCE.configs().forEach(c -> System.out.println("config " + c.getType() + " "
                    + c.getFileName() + (c.getSpec().isLoaded() ? " loaded" : " NOT loaded")));
            System.out.println("channels " + NetworkRegistry.channels().stream().map(c -> c.getName().toString()).toList());
            System.out.println("key mappings " + Arrays.stream(mc.f_91066_.f_92059_).map(k -> k.m_90860_())
                    .filter(n -> n.startsWith("key." + FireSupport.ID)).toList());
            EntityRenderers.m_174049_(new EntityRendererProvider.Context()).entrySet().stream()
                    .map(e -> "renderer " + ForgeRegistries.ENTITY_TYPES.getKey(e.getKey()) + " -> "
                            + e.getValue().getClass().getName().substring(e.getValue().getClass().getPackageName().length() + 1))
                    .sorted().forEach(System.out::println);
            System.out.println("menu screen " + (MenuScreens.factory(LogisticsContent.MENU.get()) != null ? "registered" : "MISSING"));
            System.out.println("config button " + ConfigScreenHandler.getScreenFactoryFor(ModLoadingContext.get())
                    .map(f -> f.apply(mc, null).getClass().getSimpleName()).orElse("MISSING"));
            long before = game.level.m_46467_();
            game.tick(40);
            System.out.println("world ticked: game time " + before + " -> " + game.level.m_46467_()
                    + " (client " + mc.f_91073_.m_46467_() + "), player " + game.player.name() + " at " + game.player.m_20182_());
        }
        System.out.println("stopped cleanly");
    }

    /** Loads the mod (once per JVM), starts the world in worldDir with one player and the client joined to it. */
    public static synchronized Game start(Path worldDir) {
        if (!loaded) load();
        return new Game(worldDir, PLAYER_ID, PLAYER_NAME);
    }

    /** Forge's part on a client (integrated server in the same JVM): the mod's load, then the client registrations. */
    private static void load() {
        FMLEnvironment.dist = Dist.CLIENT;
        ModLoader.load(FireSupport.class);
        Minecraft mc = Minecraft.m_91087_();
        IEventBus bus = FMLJavaModLoadingContext.forMod(FireSupport.ID).getModEventBus();
        bus.post(new RegisterKeyMappingsEvent(mc.f_91066_));
        bus.post(new RegisterParticleProvidersEvent(mc.f_91061_));
        bus.post(new RegisterShadersEvent(ResourceProvider.EMPTY));
        bus.post(new EntityRenderersEvent.RegisterRenderers());
        var context = new EntityRendererProvider.Context();
        Map<String, EntityRenderer<? extends Player>> skins = Map.of(
                "default", new PlayerRenderer(context, false), "slim", new PlayerRenderer(context, true));
        bus.post(new EntityRenderersEvent.AddLayers(skins));
        mc.setEntityRenderers(EntityRenderers.m_174049_(context), skins);
        loaded = true;
    }
}
