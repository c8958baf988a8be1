/*
 * Covers paying for a gunship beacon request. use presses use once and returns the text the HUD
 * then draws, so each refusal is read as on-screen text; beacons counts placed beacons. One
 * account is walked through locked, short of SP, paid, busy and cancelled, with the beacon count
 * and points checked after each step.
 */
package mivitec.firesupport.logistics;

import host.Game;
import host.StartExample;
import mivitec.firesupport.FireSupport;
import mivitec.firesupport.common.beacon.BeaconCatalog;
import mivitec.firesupport.common.beacon.BeaconEntity;
import mivitec.firesupport.common.config.SupportConfig;
import mivitec.firesupport.common.logistics.LogisticsService;
import java.nio.file.Path;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** J13: weapon gating and payment on a request (the gunship beacon gun). */
class GatingTest {
    @TempDir
    Path world;

    /** The player presses use once; returns what the HUD then draws (a refusal shows as its status or radio notice). */
    static String use(Game game) {
        game.client.f_91072_.m_233721_(game.client.f_91074_, InteractionHand.MAIN_HAND);
        game.tick(2);
        // A fresh GuiGraphics collects what the HUD render event draws; its text is joined with
        // spaces.
        GuiGraphics g = new GuiGraphics(game.client);
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(g, 0F));
        return String.join(" ", g.text());
    }

    static long beacons(Game game) {
        return game.level.allEntities().stream().filter(e -> e instanceof BeaconEntity b && b.kind() == 0 && !b.m_213877_()).count();
    }

    @Test
    void lockedShortPaidBusyAndRefunded() {
        try (Game game = StartExample.start(world)) {
            var cannon = new ResourceLocation("firesupport:gunship/180mm_cannon");
            // Cost is read from the catalog so the checks follow the bundled value.
            int cost = BeaconCatalog.definition(cannon).cost();
            ItemStack gun = new ItemStack(FireSupport.BEACON_GUN.get());
            BeaconCatalog.store(gun, cannon);
            game.player.m_150109_().m_6836_(0, gun);
            game.client.f_91074_.m_146926_(70F);
            game.tick(2);
            var account = LogisticsService.account(game.player);

            assertTrue(use(game).contains("This weapon has not been developed yet."));
            account.unlock(cannon.toString());
            account.grant(cost - 1);
            LogisticsService.changed(game.player);
            assertTrue(use(game).contains("Not enough SP."));
            assertEquals(0, beacons(game));
            assertEquals(cost - 1, account.points(), "refusals cost nothing");

            // cost - 1 + 1 + cost = 2 × cost; paying cost leaves cost, as checked below.
            account.grant(1 + cost);
            game.tick(75); // the notice fades
            assertFalse(use(game).contains("Radio"), "no notice");
            assertEquals(1, beacons(game), "the request is accepted");
            assertEquals(cost, account.points(), "its cost is collected");

            int max = SupportConfig.MAX_MISSIONS.get();
            // One mission is allowed and the accepted beacon already holds it; the shared setting
            // is restored in finally.
            SupportConfig.MAX_MISSIONS.set(1);
            try {
                game.tick(20);
                assertTrue(use(game).contains("All support assets are busy."));
                assertEquals(cost, account.points());
                assertEquals(1, beacons(game));
            } finally {
                SupportConfig.MAX_MISSIONS.set(max);
            }

            // cancelled before its first round: the cost comes back
            game.player.setGameMode(GameType.SPECTATOR);
            game.tick(2);
            assertEquals(0, beacons(game));
            // The cost left plus the cost refunded.
            assertEquals(2 * cost, account.points());
        }
    }
}
