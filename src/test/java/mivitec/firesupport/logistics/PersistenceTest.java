/*
 * Runs a world twice on one temporary directory. The first run grants SP by command, writes a
 * bombing cooldown into the saved data, fires a gunship beacon and a satellite strike, and spawns
 * a support projectile; the second run checks that points, both reloads and the beacon magazine
 * carried over and that the projectile is gone. Reloads are compared as absolute ticks, remaining
 * time plus the level's tick, because remaining time is relative to when it is read.
 */
package mivitec.firesupport.logistics;

import host.Game;
import host.StartExample;
import mivitec.firesupport.FireSupport;
import mivitec.firesupport.client.logistics.LogisticsClient;
import mivitec.firesupport.common.beacon.BeaconCatalog;
import mivitec.firesupport.common.beacon.BeaconSupport;
import mivitec.firesupport.common.logistics.LogisticsService;
import mivitec.firesupport.common.satellite.SatelliteCatalog;
import mivitec.firesupport.common.satellite.SatelliteSupport;
import mivitec.firesupport.common.strike.MissionManager;
import mivitec.firesupport.common.strike.SupportProjectile;
import mivitec.firesupport.common.strike.SupportSavedData;
import java.nio.file.Path;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** J20: cooldowns, beacon magazines, accounts and satellite reloads survive a restart; old projectiles are discarded. */
class PersistenceTest {
    @TempDir
    Path world;

    @Test
    void stateSurvivesAServerRestart() throws Exception {
        var tb1 = new ResourceLocation("firesupport:bombing/tb_1");
        var gunship = BeaconCatalog.get(new ResourceLocation("firesupport:gunship/prototype_80mm_auto_cannon"), false, false);
        var helios = SatelliteCatalog.get(new ResourceLocation("firesupport:helios_laser"), false);
        // Absolute expiry ticks from the first run: remaining time plus the level's tick at
        // reading.
        int cooldown, satellite;
        try (Game game = StartExample.start(world)) {
            var p = game.player;
            // Operator level 2 lets the player run the sp command.
            game.server.m_6846_().op(p.m_20148_(), 2);
            game.server.runCommand(p, "/firesupport sp grant 1234");
            var data = SupportSavedData.get(game.server);
            // Deadline 3000 ticks past the level's current tick, written straight into the saved
            // cooldowns.
            data.cooldowns.set(p.m_20148_(), tb1.toString(), game.level.m_46467_() + 3000);
            data.m_77762_();
            cooldown = MissionManager.cooldown(p, tb1) + (int) game.level.m_46467_();

            // a gunship beacon whose attack has begun, and a satellite strike held until it fires
            game.client.f_91074_.m_146926_(10F);
            p.m_150109_().m_6836_(0, new ItemStack(FireSupport.BEACON_GUN.get()));
            game.tick(2);
            game.client.f_91072_.m_233721_(game.client.f_91074_, InteractionHand.MAIN_HAND);
            // 80 ticks let the beacon's attack begin, which the magazine check below relies on.
            game.tick(80);
            p.m_150109_().m_6836_(0, new ItemStack(FireSupport.SATELLITE.get()));
            game.tick(2);
            game.client.f_91067_.m_91530_(0, 1, 1, 0);
            // Use held through lock and delay plus 20 ticks, so the strike has fired before
            // release.
            game.tick(helios.lock() + helios.delay() + 20);
            game.client.f_91067_.m_91530_(0, 1, 0, 0);
            game.tick(1);
            assertTrue(SatelliteSupport.cooldown(p, helios) > 0, "the satellite strike was made");
            satellite = SatelliteSupport.cooldown(p, helios) + (int) game.level.m_46467_();
            assertTrue(BeaconSupport.magazine(p, gunship).ammo < gunship.capacity(), "the beacon was fired");

            // A projectile 40 blocks above the player falling 0.01 per tick, still in flight when
            // the first run ends.
            var shell = SupportProjectile.create(game.level, 2, p.m_20182_().m_82520_(0, 40, 0), new Vec3(0, -0.01, 0), p.m_20148_(), p.m_20182_());
            assertTrue(game.level.m_7967_(shell));
        }
        try (Game game = StartExample.start(world)) {
            var p = game.player;
            // Two ticks let the join-time sync reach the client.
            game.tick(2);
            assertEquals(1234, LogisticsService.account(p).points());
            assertEquals(1234, LogisticsClient.points(), "the account is synced on join");
            assertEquals(cooldown, MissionManager.cooldown(p, tb1) + game.level.m_46467_(), "cooldown kept");
            assertEquals(satellite, SatelliteSupport.cooldown(p, helios) + game.level.m_46467_(), "satellite reload kept");
            assertTrue(BeaconSupport.magazine(p, gunship).ammo < gunship.capacity(), "magazine kept");
            assertTrue(game.level.allEntities().stream().noneMatch(e -> e instanceof SupportProjectile), "old projectile discarded");
        }
    }
}
