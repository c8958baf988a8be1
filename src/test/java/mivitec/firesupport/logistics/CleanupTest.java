/*
 * Runs a world three times on one temporary directory. The first run pays for a gunship beacon
 * request with drones around the player, logs the player out and expects beacon, drones and chunk
 * leases gone and the unstarted request refunded. The second run starts a satellite strike and
 * ends while it waits its delay; the third run reads the same world back and expects that stop to
 * have refunded the cost and cleared the reload.
 */
package mivitec.firesupport.logistics;

import host.Game;
import host.StartExample;
import mivitec.firesupport.FireSupport;
import mivitec.firesupport.common.beacon.BeaconCatalog;
import mivitec.firesupport.common.beacon.BeaconEntity;
import mivitec.firesupport.common.beacon.BeaconSupport;
import mivitec.firesupport.common.logistics.LogisticsService;
import mivitec.firesupport.common.satellite.SatelliteCatalog;
import mivitec.firesupport.common.satellite.SatelliteSupport;
import mivitec.firesupport.common.strike.MissionChunks;
import java.nio.file.Path;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** J22: logout ends a player's requests, drones and chunk leases; a server stop refunds requests that had not started. */
class CleanupTest {
    @TempDir
    Path world;

    /**
     * Counts BeaconEntity instances of the given kind for which m_213877_ is false; the test reads
     * kind 2 as drones and kind 0 as the beacon.
     */
    static long crafts(Game game, int kind) {
        return game.level.allEntities().stream().filter(e -> e instanceof BeaconEntity b && b.kind() == kind && !b.m_213877_()).count();
    }

    @Test
    void logoutAndServerStopEndEverythingAndRefund() {
        var cannon = new ResourceLocation("firesupport:gunship/180mm_cannon");
        var rain = new ResourceLocation("firesupport:luminous_rain");
        try (Game game = StartExample.start(world)) {
            var p = game.player;
            var account = LogisticsService.account(p);
            account.unlock(cannon.toString());
            account.unlock(rain.toString());
            account.grant(1000);
            game.client.f_91074_.m_146926_(70F);
            p.m_150109_().m_6836_(0, new ItemStack(FireSupport.DRONE_GUN.get()));
            p.m_150109_().m_6836_(1, new ItemStack(FireSupport.BEACON_GUN.get()));
            BeaconCatalog.store(p.m_150109_().m_8020_(1), cannon);
            game.tick(20);
            assertTrue(crafts(game, 2) > 0, "drones deployed around the player");
            game.client.f_91074_.m_150109_().f_35977_ = 1;
            game.tick(2);
            assertFalse(GatingTest.use(game).contains("Radio"), "no notice");
            assertEquals(1, BeaconSupport.activeCount(game.level));
            assertTrue(MissionChunks.leaseCount(game.level) > 0);
            // 920 is 80 below the 1000 granted: the request's cost has been collected.
            assertEquals(920, account.points());

            game.server.m_6846_().logout(p);
            assertEquals(0, BeaconSupport.activeCount(game.level));
            assertEquals(0, crafts(game, 0) + crafts(game, 2), "beacon and drones gone");
            assertEquals(0, MissionChunks.leaseCount(game.level), "chunk leases released");
            assertEquals(1000, account.points(), "the unstarted request is refunded");
        }
        // Read between runs; only its lock time is used, to hold the use key long enough for the
        // strike to lock on.
        var profile = SatelliteCatalog.get(rain, false);
        try (Game game = StartExample.start(world)) {
            var p = game.player;
            p.m_150109_().m_6836_(0, new ItemStack(FireSupport.SATELLITE.get()));
            SatelliteCatalog.store(p.m_150109_().m_8020_(0), rain);
            game.client.f_91074_.m_150109_().f_35977_ = 0;
            game.client.f_91074_.m_146926_(70F);
            game.tick(2);
            // Use key held for the lock time plus 3 ticks, then released, as in StationTest's
            // rightClick.
            game.client.f_91067_.m_91530_(0, 1, 1, 0);
            game.tick(profile.lock() + 3);
            game.client.f_91067_.m_91530_(0, 1, 0, 0);
            game.tick(1);
            assertEquals(1, SatelliteSupport.activeCount(game.level), "the strike is accepted and waits its delay");
            // 200 collected from the 1000 the first run left in the account.
            assertEquals(800, LogisticsService.account(p).points());
        }
        try (Game game = StartExample.start(world)) {
            assertEquals(1000, LogisticsService.account(game.player).points(), "the server stop refunded it");
            assertEquals(0, SatelliteSupport.cooldown(game.player, profile), "and cleared its reload");
        }
    }
}
