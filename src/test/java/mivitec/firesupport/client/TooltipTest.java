/*
 * Checks that each support item's tooltip describes the entry stored on its stack. A fresh stack
 * is made per item, the entry is stored with that kind's catalog `store`, and the client-side
 * tooltip is built. Each line is flattened to "key[args]" so the test compares translation keys
 * and arguments, not translated text. Expected numbers are recomputed from the catalog profile
 * where the test reads them from it.
 */
package mivitec.firesupport.client;

import static org.junit.jupiter.api.Assertions.*;

import host.Game;
import host.StartExample;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import mivitec.firesupport.FireSupport;
import mivitec.firesupport.common.beacon.BeaconCatalog;
import mivitec.firesupport.common.pattern.PatternCatalog;
import mivitec.firesupport.common.pattern.SupportKind;
import mivitec.firesupport.common.pattern.SupportPattern;
import mivitec.firesupport.common.satellite.SatelliteCatalog;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J18: the tooltips of terminals, satellite designator and beacon guns describe the selected entry. */
class TooltipTest {
    @TempDir
    Path world;

    @Test
    void tooltipsListTheSelectedEntry() {
        try (Game game = StartExample.start(world)) {
            // The profile is read from the catalog so the range and reload lines below match the
            // data, not fixed numbers.
            SupportPattern.Profile napalm = PatternCatalog.get(id("bombing/veil_napalm"), SupportKind.BOMBING, true);
            // Range is formatted with no decimals and reload is cooldown / 20 with one decimal.
            // For example, a cooldown of 600 would read "30.0". `Locale.ROOT` keeps the decimal
            // point a dot whatever the machine's locale.
            assertEquals(List.of("tooltip.firesupport.pattern[pattern.firesupport.bombing.veil_napalm]", "tooltip.firesupport.bombing[]",
                    "screen.firesupport.weapon_range[" + String.format(Locale.ROOT, "%.0f", napalm.range()) + "]",
                    "screen.firesupport.payload_duration[30.0]",
                    "tooltip.firesupport.pattern_reload[" + String.format(Locale.ROOT, "%.1f", napalm.cooldown() / 20.0) + "]",
                    "tooltip.firesupport.cost[120]"),
                    tooltip(game, FireSupport.BOMBING.get(), napalm.id(), PatternCatalog::store));

            SupportPattern.Profile wolf = PatternCatalog.get(id("missile/wolf_r4"), SupportKind.MISSILE, true);
            List<String> missile = tooltip(game, FireSupport.MISSILE.get(), wolf.id(), PatternCatalog::store);
            assertEquals("tooltip.firesupport.pattern[pattern.firesupport.missile.wolf_r4]", missile.get(0));
            // The second missile line carries the lock time in ticks / 20 with one decimal. The
            // cost is checked on the last line so the lines in between can vary.
            assertEquals("tooltip.firesupport.missile[" + String.format(Locale.ROOT, "%.1f", wolf.lock() / 20.0) + "]", missile.get(1));
            assertEquals("tooltip.firesupport.cost[60]", missile.get(missile.size() - 1));
            // The third line of an artillery tooltip uses the horizontal-range key, not the plain
            // range key.
            assertTrue(tooltip(game, FireSupport.ARTILLERY.get(), id("artillery/ar_02"), PatternCatalog::store).get(2)
                    .startsWith("screen.firesupport.weapon_horizontal_range["), "artillery gives its horizontal range");

            // The satellite tooltip has five fixed lines, ending with a reload of 60.0.
            assertEquals(List.of("satellite.firesupport.helios_laser[]", "tooltip.firesupport.satellite[]",
                    "tooltip.firesupport.satellite_detach[]", "tooltip.firesupport.satellite_guide[]", "tooltip.firesupport.pattern_reload[60.0]"),
                    tooltip(game, FireSupport.SATELLITE.get(), id("helios_laser"), SatelliteCatalog::store));
            assertEquals(List.of("beacon.firesupport.gunship.180mm_cannon[]", "tooltip.firesupport.beacon[2, 20.0, 80.0]",
                    "tooltip.firesupport.beacon_select[]"),
                    tooltip(game, FireSupport.BEACON_GUN.get(), id("gunship/180mm_cannon"), BeaconCatalog::store));
            // The drone profile adds count, single and return lines after the select hint that the
            // gunship beacon ends with.
            assertEquals(List.of("beacon.firesupport.drone.td_1s[]", "tooltip.firesupport.drone_range[64.0, 10]",
                    "tooltip.firesupport.beacon_select[]", "tooltip.firesupport.drone_count[3]", "tooltip.firesupport.drone_single[]",
                    "tooltip.firesupport.drone_return[]"),
                    tooltip(game, FireSupport.DRONE_GUN.get(), id("drone/td_1s"), BeaconCatalog::store));
        }
    }

    private static ResourceLocation id(String path) {
        return new ResourceLocation("firesupport", path);
    }

    /** The tooltip the client shows for the item with that entry selected, as "key[args]" per line. */
    private static List<String> tooltip(Game game, Item item, ResourceLocation selected, BiConsumer<ItemStack, ResourceLocation> store) {
        ItemStack stack = new ItemStack(item);
        // The entry is written to the stack before the tooltip is built, so the tooltip reads that
        // entry.
        store.accept(stack, selected);
        List<Component> lines = new ArrayList<>();
        // Tooltip lines are built against the client's level with the normal, non-advanced flag.
        item.m_7373_(stack, game.client.f_91073_, lines, TooltipFlag.NORMAL);
        return lines.stream().map(TooltipTest::describe).toList();
    }

    private static String describe(Component line) {
        MutableComponent c = (MutableComponent) line;
        // The result is the line's key followed by the `toString` of a list of its arguments.
        // Arguments that are components are reduced to their own keys, and the rest go through
        // `String.valueOf`. For example, arguments 2, 20.0 and 80.0 give
        // "tooltip.firesupport.beacon[2, 20.0, 80.0]". A line that is not a `MutableComponent`
        // fails the cast.
        return c.getKey() + Arrays.stream(c.getArgs()).map(a -> a instanceof MutableComponent m ? m.getKey() : String.valueOf(a)).toList();
    }
}
