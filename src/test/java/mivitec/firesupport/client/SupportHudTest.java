package mivitec.firesupport.client;

import static org.junit.jupiter.api.Assertions.*;

import host.Game;
import host.StartExample;
import java.nio.file.Path;
import mivitec.firesupport.FireSupport;
import mivitec.firesupport.common.logistics.LogisticsService;
import mivitec.firesupport.common.pattern.PatternCatalog;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J17: each frame the HUD panel of the held item shows its status, bars, rows, keys, cost, supply and why it is unavailable. */
class SupportHudTest {
    @TempDir
    Path world;

    @Test
    void theHeldItemsPanelIsDrawnEachFrame() {
        try (Game game = StartExample.start(world)) {
            SelectionScreenTest.hold(game, FireSupport.BOMBING.get(), "firesupport:bombing/tb_1");
            String hud = hud(game);
            for (String part : new String[] {"AIR SUPPORT", "TB-1", "READY", "Press Right Click to open",
                    "Cost", "Supply", "0 SP", "R: weapons  O: options"})
                assertTrue(hud.contains(part), part + " in " + hud);

            // A pattern the account has not developed, then one it cannot pay for, then the points to pay.
            store(game, "bombing/astor");
            hud = hud(game);
            assertTrue(hud.contains("UNAVAILABLE") && hud.contains("This weapon has not been"), hud);
            LogisticsService.account(game.player).unlock("firesupport:bombing/veil_napalm");
            LogisticsService.sync(game.player);
            store(game, "bombing/veil_napalm");
            hud = hud(game);
            assertTrue(hud.contains("Not enough SP."), hud);
            LogisticsService.account(game.player).grant(500);
            LogisticsService.sync(game.player);
            game.tick(2);
            hud = hud(game);
            assertTrue(hud.contains("500 SP") && hud.contains("READY") && !hud.contains("Not enough SP."), hud);

            // The artillery marker's throw charges while the use key is held: status and charge bar.
            SelectionScreenTest.hold(game, FireSupport.ARTILLERY.get(), "firesupport:artillery/ar_01");
            game.client.f_91067_.m_91530_(0, 1, 1, 0);
            game.tick(10);
            hud = hud(game);
            game.client.f_91067_.m_91530_(0, 1, 0, 0);
            assertTrue(hud.contains("Charging throw"), hud);
            assertTrue(hud.matches(".*Charge[1-9][0-9]?%.*"), "a partial charge: " + hud);

            // Beacon and satellite panels come from their State packets.
            SelectionScreenTest.hold(game, FireSupport.BEACON_GUN.get(), "firesupport:gunship/prototype_80mm_auto_cannon");
            game.tick(4);
            hud = hud(game);
            assertTrue(hud.contains("GUNSHIP") && hud.contains("Ammo ") && hud.contains("READY"), hud);
            assertFalse(hud.contains("Syncing..."));
            // Looking at the sky the satellite has no target; at the ground it is ready.
            SelectionScreenTest.hold(game, FireSupport.SATELLITE.get(), "firesupport:helios_laser");
            assertTrue(hud(game).contains("No target."));
            game.client.f_91074_.m_146926_(50F);
            game.tick(5);
            hud = hud(game);
            assertTrue(hud.contains("SATELLITE") && hud.contains("Ready") && hud.contains("READY"), hud);
        }
    }

    private static void store(Game game, String pattern) {
        PatternCatalog.store(game.player.m_21205_(), new ResourceLocation("firesupport", pattern));
        game.tick(2);
    }

    /** Everything the HUD draws in one frame. */
    static String hud(Game game) {
        GuiGraphics graphics = new GuiGraphics(game.client);
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, 0F));
        return String.join("", graphics.text());
    }
}
