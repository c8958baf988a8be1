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
    static final String P = "hud.firesupport.panel_";
    @TempDir
    Path world;

    @Test
    void theHeldItemsPanelIsDrawnEachFrame() {
        try (Game game = StartExample.start(world)) {
            SelectionScreenTest.hold(game, FireSupport.BOMBING.get(), "firesupport:bombing/tb_1");
            String hud = hud(game);
            for (String part : new String[] {P + "category_air", "pattern.firesupport.bombing.tb_1", P + "badge_ready",
                    P + "air_ready_compact", P + "cost", P + "sp_cost", P + "supply", "0 SP", P + "support_keys_compact"})
                assertTrue(hud.contains(part), part + " in " + hud);

            // A pattern the account has not developed, then one it cannot pay for, then the points to pay.
            store(game, "bombing/astor");
            hud = hud(game);
            assertTrue(hud.contains(P + "badge_unavailable") && hud.contains("message.firesupport.weapon_locked"), hud);
            LogisticsService.account(game.player).unlock("firesupport:bombing/veil_napalm");
            LogisticsService.sync(game.player);
            store(game, "bombing/veil_napalm");
            hud = hud(game);
            assertTrue(hud.contains("message.firesupport.no_resource"), hud);
            LogisticsService.account(game.player).grant(500);
            LogisticsService.sync(game.player);
            game.tick(2);
            hud = hud(game);
            assertTrue(hud.contains("500 SP") && hud.contains(P + "badge_ready") && !hud.contains("message.firesupport"), hud);

            // The artillery marker's throw charges while the use key is held: status and charge bar.
            SelectionScreenTest.hold(game, FireSupport.ARTILLERY.get(), "firesupport:artillery/ar_01");
            game.client.f_91067_.m_91530_(0, 1, 1, 0);
            game.tick(10);
            hud = hud(game);
            game.client.f_91067_.m_91530_(0, 1, 0, 0);
            assertTrue(hud.contains(P + "charging_throw_compact") && hud.contains(P + "charge"), hud);
            assertTrue(hud.matches(".*" + P + "charge[1-9][0-9]?%.*"), "a partial charge: " + hud);

            // Beacon and satellite panels come from their State packets.
            SelectionScreenTest.hold(game, FireSupport.BEACON_GUN.get(), "firesupport:gunship/prototype_80mm_auto_cannon");
            game.tick(4);
            hud = hud(game);
            assertTrue(hud.contains(P + "category_gunship") && hud.contains(P + "ammo_compact") && hud.contains(P + "badge_ready"), hud);
            assertFalse(hud.contains(P + "syncing"));
            // Looking at the sky the satellite has no target; at the ground it is ready.
            SelectionScreenTest.hold(game, FireSupport.SATELLITE.get(), "firesupport:helios_laser");
            assertTrue(hud(game).contains("message.firesupport.no_target"));
            game.client.f_91074_.m_146926_(50F);
            game.tick(5);
            hud = hud(game);
            assertTrue(hud.contains(P + "category_satellite") && hud.contains("hud.firesupport.satellite_ready")
                    && hud.contains(P + "badge_ready"), hud);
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
