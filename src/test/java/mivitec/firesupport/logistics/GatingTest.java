package mivitec.firesupport.logistics;

import host.Game;
import host.StartExample;
import mivitec.firesupport.FireSupport;
import mivitec.firesupport.client.input.ClientController;
import mivitec.firesupport.common.beacon.BeaconCatalog;
import mivitec.firesupport.common.beacon.BeaconEntity;
import mivitec.firesupport.common.config.SupportConfig;
import mivitec.firesupport.common.logistics.LogisticsService;
import java.nio.file.Path;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** J13: weapon gating and payment on a request (the gunship beacon gun). */
class GatingTest {
    @TempDir
    Path world;

    /** The player presses use once; returns the last radio notice the client received from the server. */
    static String use(Game game) {
        game.client.f_91072_.m_233721_(game.client.f_91074_, InteractionHand.MAIN_HAND);
        game.tick(2);
        try {
            var radio = ClientController.class.getDeclaredField("radio");
            radio.setAccessible(true);
            String key = (String) radio.get(null);
            radio.set(null, "");
            return key.replace("message.firesupport.", "");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static long beacons(Game game) {
        return game.level.allEntities().stream().filter(e -> e instanceof BeaconEntity b && b.kind() == 0 && !b.m_213877_()).count();
    }

    @Test
    void lockedShortPaidBusyAndRefunded() {
        try (Game game = StartExample.start(world)) {
            var cannon = new ResourceLocation("firesupport:gunship/180mm_cannon");
            int cost = BeaconCatalog.definition(cannon).cost();
            ItemStack gun = new ItemStack(FireSupport.BEACON_GUN.get());
            BeaconCatalog.store(gun, cannon);
            game.player.m_150109_().m_6836_(0, gun);
            game.client.f_91074_.m_146926_(70F);
            game.tick(2);
            var account = LogisticsService.account(game.player);

            assertEquals("weapon_locked", use(game));
            account.unlock(cannon.toString());
            account.grant(cost - 1);
            LogisticsService.changed(game.player);
            assertEquals("no_resource", use(game));
            assertEquals(0, beacons(game));
            assertEquals(cost - 1, account.points(), "refusals cost nothing");

            account.grant(1 + cost);
            assertEquals("", use(game));
            assertEquals(1, beacons(game), "the request is accepted");
            assertEquals(cost, account.points(), "its cost is collected");

            int max = SupportConfig.MAX_MISSIONS.get();
            SupportConfig.MAX_MISSIONS.set(1);
            try {
                game.tick(20);
                assertEquals("busy", use(game));
                assertEquals(cost, account.points());
                assertEquals(1, beacons(game));
            } finally {
                SupportConfig.MAX_MISSIONS.set(max);
            }

            // cancelled before its first round: the cost comes back
            game.player.setGameMode(GameType.SPECTATOR);
            game.tick(2);
            assertEquals(0, beacons(game));
            assertEquals(2 * cost, account.points());
        }
    }
}
