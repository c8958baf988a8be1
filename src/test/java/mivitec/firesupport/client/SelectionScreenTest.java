/*
 * Checks the selection screens that the R key opens for a held support item. Each test holds an
 * item with one entry unlocked, presses R, checks which screen opens, and picks an entry by
 * search, by click or by `choose`. It then applies with the Apply button or Enter and reads the
 * choice back from both the server player's stack and the client player's stack. `hold` is shared
 * with the other client tests: it selects slot 0, unlocks an entry on the account and syncs it
 * before the screen is opened.
 */
package mivitec.firesupport.client;

import static org.junit.jupiter.api.Assertions.*;

import host.Game;
import host.StartExample;
import java.nio.file.Path;
import mivitec.firesupport.FireSupport;
import mivitec.firesupport.client.screen.BeaconSelectionScreen;
import mivitec.firesupport.client.screen.PatternSelectionScreen;
import mivitec.firesupport.client.screen.SatelliteSelectionScreen;
import mivitec.firesupport.common.beacon.BeaconCatalog;
import mivitec.firesupport.common.logistics.LogisticsService;
import mivitec.firesupport.common.pattern.PatternCatalog;
import mivitec.firesupport.common.pattern.SupportKind;
import mivitec.firesupport.common.satellite.SatelliteCatalog;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** J14: the R key opens the selector of the held item; Apply names the chosen entry in the item's tag. */
class SelectionScreenTest {
    /**
     * JUnit supplies a fresh temporary directory per test, so each started game gets its own
     * world.
     */
    @TempDir
    Path world;

    @Test
    void theTerminalSelectorSearchesShowsDetailsAndApplies() {
        // The game is closed by try-with-resources even when an assertion fails.
        try (Game game = StartExample.start(world)) {
            // Only astor_plan_x is developed, so it is the entry the item starts with and whose
            // details the screen shows first.
            hold(game, FireSupport.BOMBING.get(), "firesupport:bombing/astor_plan_x");
            Ui.press(game, GLFW.GLFW_KEY_R);
            // R opens the screen that matches the held item's kind, and `assertInstanceOf` returns
            // it already cast.
            var screen = assertInstanceOf(PatternSelectionScreen.class, game.client.f_91080_);
            String shown = Ui.drawn(game);
            assertTrue(shown.contains("TB-1"), "details of the equipped entry");
            // Nine bombing patterns are listed before any search text, which shows the list is
            // limited to the item's kind.
            assertEquals(9, screen.filteredCount(), "bombing patterns only");

            // The search field is the first `EditBox` among the screen's children, and the test
            // fails at once if there is none.
            EditBox search = (EditBox) screen.m_6702_().stream().filter(EditBox.class::isInstance).findFirst().orElseThrow();
            Ui.click(game, search);
            Ui.type(game, "astor plan");
            assertEquals(3, screen.filteredCount(), "astor_plan_f, _x, _w3");
            // The second row of the filtered list.
            Ui.click(game, search.m_252754_() + 30, search.m_252907_() + 35 + 22 + 10);
            ResourceLocation chosen = new ResourceLocation("firesupport", "bombing/astor_plan_x");
            assertEquals(chosen, screen.selectedId());
            shown = Ui.drawn(game);
            assertTrue(shown.contains("Astor Plan X") && shown.contains("Bomb columns: "), shown);

            // One tick passes so the screen can refresh the Apply button's state for the new
            // selection before it is clicked.
            game.tick(1);
            Ui.click(game, Ui.widget(screen, "screen.firesupport.terminal_apply"));
            assertNull(game.client.f_91080_, "Apply closes the selector");
            game.tick(2);
            // Two ticks later the choice is stored on the server player's stack as a string tag,
            // so the packet has arrived.
            assertEquals(chosen.toString(), game.player.m_21205_().m_41783_().m_128461_("FireSupportPattern"));
            // The client player's stack must also report the chosen pattern once the change has
            // synced back.
            assertEquals(chosen, PatternCatalog.selected(game.client.f_91074_.m_21205_(), SupportKind.BOMBING, true).id());

            // A locked entry cannot be applied, neither by Apply nor by Enter; Cancel leaves the item as it was.
            Ui.press(game, GLFW.GLFW_KEY_R);
            screen = assertInstanceOf(PatternSelectionScreen.class, game.client.f_91080_);
            // raven was never unlocked, so choosing it selects a locked entry.
            screen.choose(new ResourceLocation("firesupport", "bombing/raven"));
            game.tick(1);
            AbstractWidget apply = Ui.widget(screen, "screen.firesupport.terminal_apply");
            assertFalse(apply.f_93623_, "Apply is disabled for a locked entry");
            assertTrue(Ui.drawn(game).contains("Locked: develop it"));
            Ui.click(game, apply);
            Ui.key(game, GLFW.GLFW_KEY_ENTER);
            // Neither the click nor Enter closed the screen, so it is still the same instance.
            assertSame(screen, game.client.f_91080_);
            Ui.click(game, Ui.widget(screen, "gui.cancel"));
            assertNull(game.client.f_91080_);
            game.tick(2);
            // After Cancel the stored tag still names astor_plan_x, so the locked raven was never
            // written.
            assertEquals(chosen.toString(), game.player.m_21205_().m_41783_().m_128461_("FireSupportPattern"));
        }
    }

    @Test
    void beaconAndSatelliteSelectorsApplyTheirEntries() {
        try (Game game = StartExample.start(world)) {
            hold(game, FireSupport.DRONE_GUN.get(), "firesupport:drone/td_1s");
            Ui.press(game, GLFW.GLFW_KEY_R);
            var beacon = assertInstanceOf(BeaconSelectionScreen.class, game.client.f_91080_);
            // Six drone profiles are listed for the drone gun.
            assertEquals(6, beacon.filteredCount(), "the six drone profiles");
            ResourceLocation drone = new ResourceLocation("firesupport", "drone/td_1s");
            beacon.choose(drone);
            game.tick(1);
            assertTrue(Ui.drawn(game).contains("Drones: "));
            // Enter applies the selection just as the Apply button does.
            Ui.key(game, GLFW.GLFW_KEY_ENTER);
            game.tick(2);
            // The same id is checked with the server player's stack and then with the client
            // player's stack, which differ only in the last flag.
            assertEquals(drone, BeaconCatalog.selected(game.player.m_21205_(), true, false).id());
            assertEquals(drone, BeaconCatalog.selected(game.client.f_91074_.m_21205_(), true, true).id());

            ResourceLocation sat = new ResourceLocation("firesupport", "orion_strike");
            // Holding the satellite designator replaces the drone gun in slot 0 and unlocks
            // orion_strike.
            hold(game, FireSupport.SATELLITE.get(), sat.toString());
            Ui.press(game, GLFW.GLFW_KEY_R);
            var satellite = assertInstanceOf(SatelliteSelectionScreen.class, game.client.f_91080_);
            satellite.choose(sat);
            game.tick(1);
            Ui.click(game, Ui.widget(satellite, "screen.firesupport.terminal_apply"));
            game.tick(2);
            assertEquals(sat, SatelliteCatalog.selected(game.player.m_21205_(), false).id());
            assertEquals(sat, SatelliteCatalog.selected(game.client.f_91074_.m_21205_(), true).id());
        }
    }

    /** The item in slot 0 (selected) of a survival player who has developed the given entry. */
    static void hold(Game game, Item item, String unlock) {
        // Slot 0 becomes the selected hotbar slot, so the item placed there is the held one.
        game.player.m_150109_().f_35977_ = 0;
        game.player.m_150109_().m_6836_(0, new ItemStack(item));
        // The unlock goes into the server-side account, and `sync` then sends it to the client.
        // The two ticks let the client receive it before a screen reads it.
        LogisticsService.account(game.player).unlock(unlock);
        LogisticsService.sync(game.player);
        game.tick(2);
    }
}
