/*
 * Client-only setup on the mod bus: registers the three key mappings, the entity renderers, a
 * render layer on each player skin renderer, the plume shader and the five particle providers.
 * During client setup it points the shared effect preferences at this mod's client config and
 * hooks camera shake. It also binds the logistics menu to its screen and exposes the options
 * screen as the config screen. Each handler is a static method picked up through the class
 * annotation, so nothing calls them directly.
 */
package mivitec.firesupport.client;

import mivitec.firesupport.FireSupport;
import mivitec.firesupport.client.effect.FieldEffects;
import mivitec.firesupport.client.input.ClientController;
import mivitec.firesupport.client.logistics.StationScreen;
import mivitec.firesupport.client.render.BeaconRenderer;
import mivitec.firesupport.client.render.SupportRenderer;
import mivitec.firesupport.client.screen.SupportOptionsScreen;
import mivitec.firesupport.client.targeting.DesignationLaser;
import mivitec.firesupport.common.config.ClientPreferences;
import mivitec.militaryarmscore.client.effect.FlameJetParticle;
import mivitec.militaryarmscore.client.effect.NapalmParticle;
import mivitec.militaryarmscore.client.effect.PlumeParticle;
import mivitec.militaryarmscore.client.effect.PlumeRenderType;

import java.io.IOException;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = FireSupport.ID, bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class ClientSetup {

    /** Key for the support patterns (default R). */
    public static final net.minecraft.client.KeyMapping PATTERNS = new net.minecraft.client.KeyMapping(
            "key.firesupport.patterns", 82,
            "key.categories.firesupport");

    /** Key for the options (default O). */
    public static final net.minecraft.client.KeyMapping OPTIONS = new net.minecraft.client.KeyMapping(
            "key.firesupport.options", 79,
            "key.categories.firesupport");

    /** Key to cancel (default X). */
    public static final net.minecraft.client.KeyMapping CANCEL = new net.minecraft.client.KeyMapping(
            "key.firesupport.cancel", 88,
            "key.categories.firesupport");

    /**
     * Only static event handlers and constants live here, so the class is never instantiated.
     */
    private ClientSetup() {
    }

    /**
     * The KeyMapping fields are created when the class loads, but they appear in the controls menu
     * and receive input only after being registered in this event.
     */
    @SubscribeEvent
    public static void keys(net.minecraftforge.client.event.RegisterKeyMappingsEvent e) {
        e.register(CANCEL);
        e.register(OPTIONS);
        e.register(PATTERNS);
    }

    @SubscribeEvent
    public static void renderers(net.minecraftforge.client.event.EntityRenderersEvent.RegisterRenderers e) {
        // Projectiles and field carriers each get their own renderer; the field renderer is a
        // nested class of FieldEffects.
        e.registerEntityRenderer(FireSupport.PROJECTILE.get(), SupportRenderer::new);
        e.registerEntityRenderer(FireSupport.FIELD.get(), FieldEffects.Renderer::new);
        // All four types are built from the BeaconEntity constructor, so one renderer class serves
        // them. Adding a BeaconEntity-based type without listing it here leaves it with no
        // renderer.
        for (var beacon : java.util.List.of(
                FireSupport.BEACON, FireSupport.GUNSHIP, FireSupport.DRONE, FireSupport.BEACON_ROUND)) {
            e.registerEntityRenderer(beacon.get(), BeaconRenderer::new);
        }
    }

    @SubscribeEvent
    public static void layers(net.minecraftforge.client.event.EntityRenderersEvent.AddLayers e) {
        // Adds the designation lens layer to every player skin renderer.
        for (var skin : e.getSkins()) {
            var renderer = e.getSkin(skin);
            // Renderers for skins that are not PlayerRenderer are skipped, so the lens layer is
            // added only where the pattern match succeeds.
            if (renderer instanceof net.minecraft.client.renderer.entity.player.PlayerRenderer player) {
                player.m_115326_(new DesignationLaser.LensLayer(player));
            }
        }
    }

    /** Registers the plume shader from military-arms-core. */
    @SubscribeEvent
    public static void shaders(
            net.minecraftforge.client.event.RegisterShadersEvent e) throws IOException {
        // The shader is loaded from military_arms_core's namespace, not this mod's. The second
        // argument is called back with the loaded instance, and a missing or broken shader file
        // surfaces as the IOException thrown out of this handler.
        e.registerShader(
                new net.minecraft.client.renderer.ShaderInstance(
                        e.getResourceProvider(),
                        new net.minecraft.resources.ResourceLocation(
                                "military_arms_core", "plume"),
                        com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85813_),
                PlumeRenderType::shader);
    }

    /** Impact-smoke particles — the plume effect (from military-arms-core). */
    @SubscribeEvent
    public static void particles(net.minecraftforge.client.event.RegisterParticleProvidersEvent e) {
        // Each registration hands the sprite set to a static method on the particle class before
        // returning the provider. The sprites are stored there rather than in the provider, which
        // ignores its type argument.
        e.registerSpriteSet(FireSupport.PLUME.get(), sprites -> {
            PlumeParticle.sprites(sprites);
            return (type, level, x, y, z, vx, vy, vz) -> new PlumeParticle(
                    level, new net.minecraft.world.phys.Vec3(x, y, z),
                    new net.minecraft.world.phys.Vec3(vx, vy, vz), 0.5f, 60,
                    PlumeParticle.Style.SMOKE, net.minecraft.world.phys.Vec3.f_82478_);
        });
        // Fireball plume.
        e.registerSpriteSet(FireSupport.FIREBALL.get(), sprites -> {
            PlumeParticle.fireSprites(sprites);
            // Fireball uses the same particle class as smoke, but with the FIRE style, 1.0f
            // instead of 0.5f, and 38 instead of 60.
            return (type, level, x, y, z, vx, vy, vz) -> new PlumeParticle(
                    level, new net.minecraft.world.phys.Vec3(x, y, z),
                    new net.minecraft.world.phys.Vec3(vx, vy, vz), 1.0f, 38,
                    PlumeParticle.Style.FIRE, net.minecraft.world.phys.Vec3.f_82478_);
        });
        // Flame jet aimed eight velocity lengths ahead of its origin.
        e.registerSpriteSet(FireSupport.FLAME_JET.get(), sprites -> {
            FlameJetParticle.sprites(sprites);
            // The velocity is used only to build the end point. For example, spawning at (10, 64,
            // 10) with velocity (0.5, 0, 0) gives an end point of (14, 64, 10).
            return (type, level, x, y, z, vx, vy, vz) -> new FlameJetParticle(
                    level, new net.minecraft.world.phys.Vec3(x, y, z),
                    new net.minecraft.world.phys.Vec3(x + vx * 8.0, y + vy * 8.0, z + vz * 8.0),
                    0.0, 0.12, 1.0, 1.0, 0.0);
        });
        // Napalm flame patch.
        e.registerSpriteSet(FireSupport.NAPALM.get(), sprites -> {
            NapalmParticle.sprites(sprites);
            // Napalm drops the velocity arguments entirely; only the spawn position reaches the
            // particle.
            return (type, level, x, y, z, vx, vy, vz) -> new NapalmParticle(
                    level, new net.minecraft.world.phys.Vec3(x, y, z), 1.5f, 20);
        });
        // Dust plume.
        e.registerSpriteSet(FireSupport.DUST.get(), sprites -> {
            PlumeParticle.dustSprites(sprites);
            // Dust shares the fireball's 1.0f, but with the DUST style and 40 in place of 38.
            return (type, level, x, y, z, vx, vy, vz) -> new PlumeParticle(
                    level, new net.minecraft.world.phys.Vec3(x, y, z),
                    new net.minecraft.world.phys.Vec3(vx, vy, vz), 1.0f, 40,
                    PlumeParticle.Style.DUST, net.minecraft.world.phys.Vec3.f_82478_);
        });
    }

    /**
     * Runs once on the client after registration, so the config values and menu types referenced
     * here already exist.
     */
    @SubscribeEvent
    public static void setup(net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent e) {
        // Camera shake goes through the shared rendering hook.
        mivitec.militaryarmscore.client.effect.RenderingHooks.camera(ClientController::shake);
        // Every tunable effect reads its forge-config value live.
        mivitec.militaryarmscore.client.effect.EffectPreferences.EFFECT_DENSITY.source(
                ClientPreferences.EFFECT_DENSITY::get);
        // The sources are method references on the config values, not values read now, so changes
        // to the client config take effect without re-running this setup.
        mivitec.militaryarmscore.client.effect.EffectPreferences.EFFECT_DISTANCE.source(
                ClientPreferences.EFFECT_DISTANCE::get);
        mivitec.militaryarmscore.client.effect.EffectPreferences.PARTICLE_LIMIT.source(
                ClientPreferences.PARTICLE_LIMIT::get);
        mivitec.militaryarmscore.client.effect.EffectPreferences.SMOKE_TIME.source(
                ClientPreferences.SMOKE_TIME::get);
        mivitec.militaryarmscore.client.effect.EffectPreferences.SOUND_SPEED.source(
                ClientPreferences.SOUND_SPEED::get);
        mivitec.militaryarmscore.client.effect.EffectPreferences.DELAYED_BLAST.source(
                ClientPreferences.DELAYED_BLAST::get);
        // Binding a menu type to its screen is deferred to the main thread through enqueueWork,
        // since the event itself may run off the main thread.
        e.enqueueWork(() -> net.minecraft.client.gui.screens.MenuScreens.m_96206_(
                mivitec.firesupport.common.logistics.LogisticsContent.MENU.get(),
                (menu, inventory, title) -> new StationScreen(
                        menu, inventory, title)));
        // Registering this factory lets the mod list open SupportOptionsScreen, passing the screen
        // to return to as its parent.
        net.minecraftforge.fml.ModLoadingContext.get().registerExtensionPoint(
                net.minecraftforge.client.ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new net.minecraftforge.client.ConfigScreenHandler.ConfigScreenFactory(
                        (mc, parent) -> new SupportOptionsScreen(parent)));
    }
}
