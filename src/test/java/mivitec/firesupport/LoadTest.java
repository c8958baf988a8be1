/*
 * Starts a game on a temporary world and checks that each deferred register of the mod holds
 * exactly or at least the expected ids, each resolving to the same object in its Forge registry.
 * It then checks the client side of loading: entity renderers, particle providers, the plume
 * shader, the creative tab, both config specs, the order of the network channels, key mappings and
 * the config screen. Last, it puts a bombing terminal into the player's inventory, ticks twenty
 * times and checks that client and server stay in step. The names helper asserts as it collects,
 * so each call to it is itself a check.
 */
package mivitec.firesupport;

import host.Game;
import host.StartExample;
import mivitec.firesupport.client.ClientSetup;
import mivitec.firesupport.client.screen.SupportOptionsScreen;
import mivitec.firesupport.common.beacon.BeaconEntity;
import mivitec.firesupport.common.beacon.BeaconGunItem;
import mivitec.firesupport.common.config.ClientPreferences;
import mivitec.firesupport.common.config.SupportConfig;
import mivitec.firesupport.common.field.SupportField;
import mivitec.firesupport.common.logistics.LogisticsContent;
import mivitec.firesupport.common.logistics.LogisticsStationBlock;
import mivitec.firesupport.common.satellite.SatelliteItem;
import mivitec.firesupport.common.strike.SupportItem;
import mivitec.firesupport.common.strike.SupportProjectile;
import mivitec.militaryarmscore.client.effect.PlumeRenderType;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** J01: Forge's load of the mod registers everything it declares, resolvable by id, and a world runs with it. */
class LoadTest {
    /**
     * A fresh directory per test serves as the world folder, so no saved world data carries over
     * between runs.
     */
    @TempDir
    Path world;

    @Test
    void theModLoadsAndTheWorldTicks() {
        // Try-with-resources closes the game even when an assertion throws, so a failed check does
        // not leave the game running.
        try (Game game = StartExample.start(world)) {
            // Keys are the expected item ids, values the class each item must be an instance of;
            // Object.class accepts any item, so military_supplies and logistics_station are
            // checked only for being present.
            Map<String, Class<?>> items = Map.of("bombing_terminal", SupportItem.class, "strafing_terminal", SupportItem.class,
                    "artillery_marker", SupportItem.class, "laser_designator", SupportItem.class,
                    "satellite_designator", SatelliteItem.class, "beacon_gun", BeaconGunItem.class,
                    "drone_beacon_gun", BeaconGunItem.class, "military_supplies", Object.class, "logistics_station", Object.class);
            // Comparing whole sets fails on an extra registration as well as on a missing one.
            assertEquals(items.keySet(), names(FireSupport.ITEMS));
            // This runs after the set check, so items.get finds a class for every registered path.
            FireSupport.ITEMS.getEntries().forEach(item -> assertInstanceOf(items.get(item.getId().m_135815_()), item.get()));
            assertEquals(List.of("logistics_station"), List.copyOf(names(LogisticsContent.BLOCKS)));
            assertInstanceOf(LogisticsStationBlock.class, LogisticsContent.STATION.get());
            assertEquals(List.of("logistics_station"), List.copyOf(names(LogisticsContent.MENUS)));
            assertNotNull(MenuScreens.factory(LogisticsContent.MENU.get()), "menu screen");

            Map<String, Class<?>> entities = Map.of("sticky_beacon", BeaconEntity.class, "gunship", BeaconEntity.class,
                    "support_drone", BeaconEntity.class, "gunship_round", BeaconEntity.class,
                    "support_projectile", SupportProjectile.class, "support_field", SupportField.class);
            assertEquals(entities.keySet(), names(FireSupport.ENTITIES));
            for (var type : FireSupport.ENTITIES.getEntries()) {
                // Every entity type must build, in the test level, an instance of its mapped
                // class; four types share BeaconEntity.class, which subclasses also pass.
                assertInstanceOf(entities.get(type.getId().m_135815_()), type.get().m_20615_(game.level));
                assertNotNull(EntityRenderers.provider(type.get()), "renderer of " + type.getId());
            }
            // containsAll lets the sound and particle registers hold more ids than the ones
            // listed.
            assertTrue(names(FireSupport.SOUNDS).containsAll(List.of("radio", "engine", "bomb_blast", "whistle")));
            assertTrue(names(FireSupport.PARTICLES).containsAll(List.of("impact_smoke", "napalm_flame", "flame_jet")));
            // Unlike the id check above, this covers every registered particle, not just the three
            // named.
            FireSupport.PARTICLES.getEntries().forEach(p -> assertTrue(game.client.f_91061_.hasProvider(p.get()), p.getId() + " provider"));
            assertNotNull(PlumeRenderType.shader(), "plume shader");
            // The tab object must be the very instance the Forge registry returns for its id.
            assertSame(FireSupport.TAB.get(), ForgeRegistries.get(Registries.f_279569_).getValue(FireSupport.TAB.getId()));
            // One displayed entry per registered item: with nine item ids the tab must show nine
            // stacks.
            assertEquals(FireSupport.ITEMS.getEntries().size(), FireSupport.TAB.get().displayItems().size());

            assertTrue(SupportConfig.SPEC.isLoaded() && ClientPreferences.SPEC.isLoaded(), "server and client config");
            // toList keeps the channel order, so the four channels must also register in this
            // order.
            assertEquals(List.of("firesupport:main", "firesupport:beacon", "firesupport:satellite", "firesupport:logistics"),
                    NetworkRegistry.channels().stream().map(c -> c.getName().toString()).toList());
            assertTrue(Arrays.asList(game.client.f_91066_.f_92059_).containsAll(
                    List.of(ClientSetup.PATTERNS, ClientSetup.OPTIONS, ClientSetup.CANCEL)), "key mappings");
            assertInstanceOf(SupportOptionsScreen.class, ConfigScreenHandler.getScreenFactoryFor(ModLoadingContext.get())
                    .orElseThrow().apply(game.client, null), "config button");

            // Slot 0 gets the stack on the server player; the last check below reads it back on
            // the client.
            game.player.m_150109_().m_6836_(0, new ItemStack(FireSupport.BOMBING.get()));
            long time = game.level.m_46467_();
            game.tick(20);
            // The server level's clock must advance by exactly the twenty ticks run.
            assertEquals(time + 20, game.level.m_46467_());
            assertEquals(game.level.m_46467_(), game.client.f_91073_.m_46467_());
            assertSame(FireSupport.BOMBING.get(), game.client.f_91074_.m_21205_().m_41720_(), "the client sees the server's inventory");
        }
    }

    /** The ids a register holds, each checked to resolve to its entry in the registry it feeds. */
    private static <T> Set<String> names(DeferredRegister<T> register) {
        Set<String> names = new HashSet<>();
        for (RegistryObject<T> entry : register.getEntries()) {
            assertSame(entry.get(), ForgeRegistries.get(register.getRegistryKey()).getValue(entry.getId()), entry.getId() + " resolves");
            names.add(entry.getId().m_135815_());
        }
        return names;
    }
}
