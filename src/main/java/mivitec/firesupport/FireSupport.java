/*
 * Registers this mod's particle types, items, entity types, sound events and creative tab through
 * Forge deferred registers, then wires them to the mod event bus when Forge constructs the class.
 * Each static field is created during class initialization, which runs in the order the fields are
 * written. So every DeferredRegister must be declared above the fields that register into it,
 * directly or through the item and sound helpers. The constructor then hands each register to the
 * bus, registers the server and client configs, and queues chunk setup for common setup. It also
 * registers four network channels and initializes GeckoLib.
 */
package mivitec.firesupport;

import mivitec.firesupport.common.audio.AttackSounds;
import mivitec.firesupport.common.pattern.SupportKind;
import mivitec.firesupport.common.satellite.SatelliteItem;
import mivitec.firesupport.common.strike.MissionChunks;
import mivitec.firesupport.common.strike.SupportItem;

import net.minecraftforge.fml.common.Mod;

/**
 * Registry and setup for the support mod. Common registries (items, entities,
 * sounds, particles) and the networks are set up here.
 */
@Mod("firesupport")
public final class FireSupport {

    public static final String ID = "firesupport";

    // ---- Impact-effect particles (military-arms-core renders them) ------------
    public static final net.minecraftforge.registries.DeferredRegister<
            net.minecraft.core.particles.ParticleType<?>> PARTICLES =
            net.minecraftforge.registries.DeferredRegister.create(
                    net.minecraftforge.registries.ForgeRegistries.PARTICLE_TYPES, ID);

    /**
     * The registry path, not the field name, becomes the id: this field is
     * firesupport:impact_smoke. All five particle types pass the same false flag to
     * SimpleParticleType and differ only in path.
     */
    public static final net.minecraftforge.registries.RegistryObject<
            net.minecraft.core.particles.SimpleParticleType> PLUME =
            PARTICLES.register("impact_smoke", () -> new net.minecraft.core.particles.SimpleParticleType(false));
    public static final net.minecraftforge.registries.RegistryObject<
            net.minecraft.core.particles.SimpleParticleType> FIREBALL =
            PARTICLES.register("impact_fireball", () -> new net.minecraft.core.particles.SimpleParticleType(false));
    public static final net.minecraftforge.registries.RegistryObject<
            net.minecraft.core.particles.SimpleParticleType> DUST =
            PARTICLES.register("impact_dust", () -> new net.minecraft.core.particles.SimpleParticleType(false));
    public static final net.minecraftforge.registries.RegistryObject<
            net.minecraft.core.particles.SimpleParticleType> NAPALM =
            PARTICLES.register("napalm_flame", () -> new net.minecraft.core.particles.SimpleParticleType(false));
    public static final net.minecraftforge.registries.RegistryObject<
            net.minecraft.core.particles.SimpleParticleType> FLAME_JET =
            PARTICLES.register("flame_jet", () -> new net.minecraft.core.particles.SimpleParticleType(false));

    // ---- Items -----------------------------------------------------------
    public static final net.minecraftforge.registries.DeferredRegister<net.minecraft.world.item.Item> ITEMS =
            net.minecraftforge.registries.DeferredRegister.create(net.minecraftforge.registries.ForgeRegistries.ITEMS, ID);

    /**
     * Goes through the item helper, which calls ITEMS.register during static initialization, so
     * ITEMS must keep its place above this field or the call would hit a null register.
     */
    public static final net.minecraftforge.registries.RegistryObject<net.minecraft.world.item.Item> BOMBING =
            item("bombing_terminal", SupportKind.BOMBING);
    public static final net.minecraftforge.registries.RegistryObject<net.minecraft.world.item.Item> STRAFING =
            item("strafing_terminal", SupportKind.STRAFING);
    public static final net.minecraftforge.registries.RegistryObject<net.minecraft.world.item.Item> ARTILLERY =
            item("artillery_marker", SupportKind.ARTILLERY);
    public static final net.minecraftforge.registries.RegistryObject<net.minecraft.world.item.Item> MISSILE =
            item("laser_designator", SupportKind.MISSILE);
    /**
     * Unlike the four terminals above, this item is built by its own class's no-argument
     * constructor and takes no SupportKind.
     */
    public static final net.minecraftforge.registries.RegistryObject<net.minecraft.world.item.Item> SATELLITE =
            ITEMS.register("satellite_designator", SatelliteItem::new);

    /**
     * Both beacon guns are the same item class and differ only in the boolean passed to its
     * constructor; DRONE_GUN passes true.
     */
    public static final net.minecraftforge.registries.RegistryObject<net.minecraft.world.item.Item> BEACON_GUN =
            ITEMS.register("beacon_gun", () -> new mivitec.firesupport.common.beacon.BeaconGunItem(false));
    public static final net.minecraftforge.registries.RegistryObject<net.minecraft.world.item.Item> DRONE_GUN =
            ITEMS.register("drone_beacon_gun", () -> new mivitec.firesupport.common.beacon.BeaconGunItem(true));

    // ---- Entities --------------------------------------------------------
    public static final net.minecraftforge.registries.DeferredRegister<net.minecraft.world.entity.EntityType<?>> ENTITIES =
            net.minecraftforge.registries.DeferredRegister.create(
                    net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES, ID);

    /**
     * Every entity type here is built with the same builder chain. The final call repeats the full
     * id as a string, and that string must stay in step with the registry path passed to
     * ENTITIES.register.
     */
    public static final net.minecraftforge.registries.RegistryObject<net.minecraft.world.entity.EntityType<mivitec.firesupport.common.beacon.BeaconEntity>> BEACON =
            ENTITIES.register("sticky_beacon",
                    () -> net.minecraft.world.entity.EntityType.Builder
                    .<mivitec.firesupport.common.beacon.BeaconEntity>m_20704_(
                            mivitec.firesupport.common.beacon.BeaconEntity::new,
                            net.minecraft.world.entity.MobCategory.MISC)
                    .m_20699_(0.08f, 0.08f).m_20702_(64).m_20717_(1)
                    .m_20712_("firesupport:sticky_beacon"));

    /**
     * Uses the same BeaconEntity constructor as the sticky beacon. It differs only in the numeric
     * builder arguments and the id, so code that needs to tell these types apart must compare the
     * EntityType, not the Java class.
     */
    public static final net.minecraftforge.registries.RegistryObject<
            net.minecraft.world.entity.EntityType<mivitec.firesupport.common.beacon.BeaconEntity>> GUNSHIP =
            ENTITIES.register("gunship",
                    () -> net.minecraft.world.entity.EntityType.Builder
                            .<mivitec.firesupport.common.beacon.BeaconEntity>m_20704_(
                                    mivitec.firesupport.common.beacon.BeaconEntity::new,
                                    net.minecraft.world.entity.MobCategory.MISC)
                            .m_20699_(8.0f, 3.0f).m_20702_(128).m_20717_(1)
                            .m_20712_("firesupport:gunship"));

    /**
     * Third type on the BeaconEntity class; apart from the id, its numbers differ from the sticky
     * beacon's only in the first two arguments.
     */
    public static final net.minecraftforge.registries.RegistryObject<
            net.minecraft.world.entity.EntityType<mivitec.firesupport.common.beacon.BeaconEntity>> DRONE =
            ENTITIES.register("support_drone",
                    () -> net.minecraft.world.entity.EntityType.Builder
                            .<mivitec.firesupport.common.beacon.BeaconEntity>m_20704_(
                                    mivitec.firesupport.common.beacon.BeaconEntity::new,
                                    net.minecraft.world.entity.MobCategory.MISC)
                            .m_20699_(0.8f, 0.5f).m_20702_(64).m_20717_(1)
                            .m_20712_("firesupport:support_drone"));

    /** The round a gunship or drone fires. */
    public static final net.minecraftforge.registries.RegistryObject<
            net.minecraft.world.entity.EntityType<mivitec.firesupport.common.beacon.BeaconEntity>> BEACON_ROUND =
            ENTITIES.register("gunship_round",
                    () -> net.minecraft.world.entity.EntityType.Builder
                            .<mivitec.firesupport.common.beacon.BeaconEntity>m_20704_(
                                    mivitec.firesupport.common.beacon.BeaconEntity::new,
                                    net.minecraft.world.entity.MobCategory.MISC)
                            .m_20699_(0.15f, 0.15f).m_20702_(128).m_20717_(1)
                            .m_20712_("firesupport:gunship_round"));

    /**
     * The only entity here built from SupportProjectile; its last builder argument is 2, where the
     * BeaconEntity types pass 1.
     */
    public static final net.minecraftforge.registries.RegistryObject<
            net.minecraft.world.entity.EntityType<mivitec.firesupport.common.strike.SupportProjectile>> PROJECTILE =
            ENTITIES.register("support_projectile",
                    () -> net.minecraft.world.entity.EntityType.Builder
                            .<mivitec.firesupport.common.strike.SupportProjectile>m_20704_(
                                    mivitec.firesupport.common.strike.SupportProjectile::new,
                                    net.minecraft.world.entity.MobCategory.MISC)
                            .m_20699_(0.65f, 0.65f).m_20702_(192).m_20717_(2)
                            .m_20712_("firesupport:support_projectile"));

    /** Carrier entity for a placed field's effect. */
    public static final net.minecraftforge.registries.RegistryObject<
            net.minecraft.world.entity.EntityType<mivitec.firesupport.common.field.SupportField>> FIELD =
            ENTITIES.register("support_field",
                    () -> net.minecraft.world.entity.EntityType.Builder
                            .<mivitec.firesupport.common.field.SupportField>m_20704_(
                                    mivitec.firesupport.common.field.SupportField::new,
                                    net.minecraft.world.entity.MobCategory.MISC)
                            .m_20699_(0.5f, 0.1f).m_20702_(32).m_20717_(40)
                            .m_20712_("firesupport:support_field"));

    // ---- Sounds ----------------------------------------------------------
    public static final net.minecraftforge.registries.DeferredRegister<net.minecraft.sounds.SoundEvent> SOUNDS =
            net.minecraftforge.registries.DeferredRegister.create(
                    net.minecraftforge.registries.ForgeRegistries.SOUND_EVENTS, ID);

    /**
     * Created through the sound helper during static initialization, so SOUNDS must stay declared
     * above this block.
     */
    public static final net.minecraftforge.registries.RegistryObject<net.minecraft.sounds.SoundEvent> RADIO =
            sound("radio");
    public static final net.minecraftforge.registries.RegistryObject<net.minecraft.sounds.SoundEvent> ENGINE =
            sound("engine");
    public static final net.minecraftforge.registries.RegistryObject<net.minecraft.sounds.SoundEvent> IMPACT =
            sound("impact");
    public static final net.minecraftforge.registries.RegistryObject<net.minecraft.sounds.SoundEvent> BOMB_BLAST =
            sound("bomb_blast");
    public static final net.minecraftforge.registries.RegistryObject<net.minecraft.sounds.SoundEvent> SHELL_BLAST =
            sound("shell_blast");
    public static final net.minecraftforge.registries.RegistryObject<
            net.minecraft.sounds.SoundEvent> MISSILE_BLAST = sound("missile_blast");
    public static final net.minecraftforge.registries.RegistryObject<
            net.minecraft.sounds.SoundEvent> MISSILE_ENGINE = sound("missile_engine");
    public static final net.minecraftforge.registries.RegistryObject<
            net.minecraft.sounds.SoundEvent> GUNFIRE = sound("gunfire");
    public static final net.minecraftforge.registries.RegistryObject<
            net.minecraft.sounds.SoundEvent> HELIOS_LASER_LOOP = sound("helios_laser_loop");
    public static final net.minecraftforge.registries.RegistryObject<
            net.minecraft.sounds.SoundEvent> WHISTLE = sound("whistle");

    /**
     * Registers the event under the given path and builds its ResourceLocation from the same name
     * in this mod's namespace, so the path and the sound id always match. For example,
     * sound("bomb_blast") yields firesupport:bomb_blast. The SoundEvent itself is made only when
     * the supplier runs during registration.
     */
    private static net.minecraftforge.registries.RegistryObject<net.minecraft.sounds.SoundEvent> sound(
            String name) {
        return SOUNDS.register(name,
                () -> net.minecraft.sounds.SoundEvent.m_262824_(
                        new net.minecraft.resources.ResourceLocation(ID, name)));
    }

    /**
     * Unlike the other registers, this one is keyed by a vanilla registry key rather than a
     * ForgeRegistries entry.
     */
    public static final net.minecraftforge.registries.DeferredRegister<net.minecraft.world.item.CreativeModeTab> TABS =
            net.minecraftforge.registries.DeferredRegister.create(
                    net.minecraft.core.registries.Registries.f_279569_, ID);

    /** Every registered item in one creative tab. */
    public static final net.minecraftforge.registries.RegistryObject<net.minecraft.world.item.CreativeModeTab> TAB =
            TABS.register("support", () -> net.minecraft.world.item.CreativeModeTab.builder()
                    .m_257941_(net.minecraft.network.chat.Component.m_237115_("itemGroup.firesupport"))
                    .m_257737_(() -> BOMBING.get().m_7968_())
                    .m_257501_((parameters, output) ->
                            ITEMS.getEntries().forEach(entry -> output.m_246326_(entry.get())))
                    .m_257652_());

    /** Registers a support terminal item for the given kind. */
    private static net.minecraftforge.registries.RegistryObject<net.minecraft.world.item.Item> item(
            String name, SupportKind kind) {
        // The kind is captured by the supplier, so each terminal item gets its SupportKind at
        // construction when the registry event runs, not when this helper is called.
        return ITEMS.register(name, () -> new SupportItem(kind));
    }

    public FireSupport() {
        // All deferred registers, the logistics content and the setup listener attach to this mod
        // bus, not the global Forge bus.
        var bus = net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext.get().getModEventBus();
        mivitec.firesupport.common.logistics.LogisticsContent.register(bus);
        // Attaching the register makes Forge run the suppliers during its registry event; until
        // then the RegistryObject fields above are unfilled, and calling get on them fails.
        ITEMS.register(bus);
        ENTITIES.register(bus);
        SOUNDS.register(bus);
        AttackSounds.register(bus);
        // The tab's icon and item list are lambdas, so BOMBING and the ITEMS entries are read only
        // when the tab is built or shown, after items exist. Any item registered through ITEMS
        // lands in the tab without being listed here.
        TABS.register(bus);
        PARTICLES.register(bus);
        // The server spec and the client spec are registered as separate config types, so they are
        // loaded on different sides.
        net.minecraftforge.fml.ModLoadingContext.get().registerConfig(
                net.minecraftforge.fml.config.ModConfig.Type.SERVER,
                mivitec.firesupport.common.config.SupportConfig.SPEC);
        net.minecraftforge.fml.ModLoadingContext.get().registerConfig(
                net.minecraftforge.fml.config.ModConfig.Type.CLIENT,
                mivitec.firesupport.common.config.ClientPreferences.SPEC);
        // enqueueWork defers MissionChunks registration to the main thread after the parallel
        // setup phase rather than running it on a loading worker thread.
        bus.addListener((net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent e) ->
                e.enqueueWork(MissionChunks::register));
        // The four network channels are registered directly in the constructor rather than in a
        // setup event.
        mivitec.firesupport.common.strike.SupportNetwork.register();
        mivitec.firesupport.common.beacon.BeaconNetwork.register();
        mivitec.firesupport.common.satellite.SatelliteNetwork.register();
        mivitec.firesupport.common.logistics.LogisticsNetwork.register();
        // GeckoLib is initialized last, after every register is attached to the bus.
        software.bernie.geckolib.GeckoLib.initialize();
    }
}
