/*
 * Plays the artillery marker from charge to salvo and checks where the marker lands, where each
 * shell starts and aims, the timing between shells and the SP charged. arm unlocks a pattern,
 * grants SP, notifies the client and puts a marker item set to that pattern in the first slot;
 * hold presses use for a charge; projectiles scans the server level for live projectiles of one
 * kind. The second test writes a data-pack pattern into the temporary world before the game
 * starts, so the server loads it, and checks that a pending marker blocks a second throw.
 */
package mivitec.firesupport.strike;

import host.Game;
import host.StartExample;
import mivitec.firesupport.FireSupport;
import mivitec.firesupport.common.logistics.LogisticsService;
import mivitec.firesupport.common.logistics.SupplyAccount;
import mivitec.firesupport.common.pattern.PatternCatalog;
import mivitec.firesupport.common.pattern.SupportKind;
import mivitec.firesupport.common.strike.MissionManager;
import mivitec.firesupport.common.strike.SupportProjectile;
import mivitec.firesupport.common.targeting.MarkerThrowMath;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** J05: the artillery marker is charged, thrown, lands, and calls a salvo of shells onto the pattern around it. */
class ArtilleryTest {
    @TempDir
    Path world;

    @Test
    void aChargedMarkerCallsASalvoAroundWhereItLands() {
        try (Game game = StartExample.start(world)) {
            // focus pattern: 8 rounds within 4 blocks of the marker, one every 5 ticks, 30 SP
            SupplyAccount account = arm(game, new ResourceLocation("firesupport:artillery/ar_01_plan_f"), 100);
            Vec3 from = game.player.m_20182_();
            // A 31-tick hold is expected to throw at the speed MarkerThrowMath gives for a charge
            // of 30.
            hold(game, 31);
            SupportProjectile marker = only(projectiles(game, SupportProjectile.MARKER));
            Vec3 v = marker.m_20184_();
            // Only the first and third velocity components enter the speed, and the match must be
            // exact to 1e-6.
            assertEquals(MarkerThrowMath.speed(30), Math.hypot(v.f_82479_, v.f_82481_), 1e-6, "thrown at full charge");
            assertTrue(MissionManager.cooldown(game.player, SupportKind.ARTILLERY) > 0, "the reload runs from the throw");

            // Up to 60 ticks are allowed for the landing.
            for (int i = 0; i < 60 && !marker.landed(); i++) game.tick(1);
            assertTrue(marker.landed(), "the marker lands");
            Vec3 landed = marker.m_20182_();
            assertEquals(64.0, landed.f_82480_, 1e-6, "on top of the ground");
            assertTrue(landed.f_82481_ - from.f_82481_ > 20, "flew ahead of the thrower: " + landed);
            // The pig stands on the landing point so the blasts around the marker reach it.
            Pig pig = new Pig(EntityType.PIG, game.level);
            pig.m_146884_(landed);
            game.level.m_7967_(pig);

            // The map keeps the order in which shells are first seen, so its values come out in
            // launch order; each shell is stored once, with the level time of the tick it first
            // showed up.
            Map<SupportProjectile, Long> shells = new LinkedHashMap<>();
            for (int i = 0; i < 400; i++) {
                game.tick(1);
                for (SupportProjectile shell : projectiles(game, SupportProjectile.SHELL)) {
                    if (shells.containsKey(shell)) continue;
                    shells.put(shell, game.level.m_46467_());
                    assertTrue(shell.m_20186_() > 100 && shell.m_20189_() < from.f_82481_ - 40,
                            "launched from high behind the throw point: " + shell.m_20182_());
                    Vec3 aim = shell.designation();
                    // Only the first and third coordinates are compared, and the 1e-6 allows for
                    // rounding at the 4-block edge of the pattern.
                    assertTrue(Math.hypot(aim.f_82479_ - landed.f_82479_, aim.f_82481_ - landed.f_82481_) <= 4 + 1e-6,
                            "aimed inside the pattern around the marker: " + aim);
                }
            }
            assertEquals(8, shells.size(), "one shell per round");
            List<Long> times = new ArrayList<>(shells.values());
            // Eight shells give seven gaps of 5 ticks, so 35 ticks pass from the first launch to
            // the last.
            for (int i = 1; i < times.size(); i++) assertEquals(5, times.get(i) - times.get(i - 1), "one shell per interval");
            // projectiles skips removed entities, so an empty list after 400 ticks means every
            // shell has come down.
            assertTrue(projectiles(game, SupportProjectile.SHELL).isEmpty(), "every shell came down");
            assertTrue(pig.m_21223_() < 10, "the blasts hurt what stands at the marker");
            assertEquals(70, account.points(), "the salvo's cost is charged");
        }
    }

    @Test
    void aSecondMarkerWhileOneIsPendingIsRefused() throws IOException {
        // a data-pack pattern without reload, so only the pending marker stands in the way of a second throw
        Path file = world.resolve("datapacks/quick/data/firesupport/support_patterns/artillery/quick.json");
        Files.createDirectories(file.getParent());
        // Two rounds at 20 SP with a cooldown of 0, so no reload can be what stops a second throw.
        Files.writeString(file, "{\"format\":2,\"kind\":\"artillery\",\"layout\":\"focus\",\"planes\":1,\"rounds\":2,"
                + "\"width\":6,\"interval\":5,\"cost\":20,\"cooldown\":0}");
        try (Game game = StartExample.start(world)) {
            // 30 SP is enough for this pattern's 20 SP cost.
            arm(game, new ResourceLocation("firesupport:artillery/quick"), 30);
            hold(game, 10);
            SupportProjectile first = only(projectiles(game, SupportProjectile.MARKER));
            // A cooldown of 0 right after the throw confirms that the data-pack pattern took
            // effect.
            assertEquals(0, MissionManager.cooldown(game.player, SupportKind.ARTILLERY));

            game.client.f_91067_.m_91530_(0, 1, 1, 0);
            game.tick(3);
            // After three ticks of holding, the charge must still not have started.
            assertFalse(game.player.m_6117_(), "no charge starts while a marker is pending");
            game.client.f_91067_.m_91530_(0, 1, 0, 0);
            game.tick(1);
            // Comparing whole lists checks that the first marker is still the only one.
            assertEquals(List.of(first), projectiles(game, SupportProjectile.MARKER), "marker_pending: no second marker");
        }
    }

    /** The player holds an artillery marker set to that pattern, unlocked, with that many SP. */
    private static SupplyAccount arm(Game game, ResourceLocation pattern, int points) {
        // The order matters: unlock and grant change the account, and changed is called only after
        // both so that both changes are sent.
        SupplyAccount account = LogisticsService.account(game.player);
        account.unlock(pattern.toString());
        account.grant(points);
        LogisticsService.changed(game.player);
        ItemStack stack = new ItemStack(FireSupport.ARTILLERY.get());
        // The pattern is written on the stack before it goes into the slot, so the item arrives
        // already set.
        PatternCatalog.store(stack, pattern);
        game.player.m_150109_().m_6836_(0, stack);
        game.tick(5);
        // After five ticks the held item must resolve to this pattern, which stops the tests from
        // running with a default pattern by mistake.
        assertEquals(pattern, PatternCatalog.selected(game.player.m_21205_(), SupportKind.ARTILLERY, false).id());
        return account;
    }

    /** The use button held for that many ticks, then released (the server hears of the release a tick later). */
    private static void hold(Game game, int ticks) {
        game.client.f_91067_.m_91530_(0, 1, 1, 0);
        game.tick(ticks);
        game.client.f_91067_.m_91530_(0, 1, 0, 0);
        game.tick(2);
    }

    private static List<SupportProjectile> projectiles(Game game, int kind) {
        // Entities for which m_213877_ is true are dropped, so removed projectiles never count.
        return game.level.allEntities().stream().filter(e -> e instanceof SupportProjectile p && p.kind() == kind && !e.m_213877_())
                .map(e -> (SupportProjectile) e).toList();
    }

    private static SupportProjectile only(List<SupportProjectile> list) {
        // Fails with the whole list in the message unless it has exactly one entry.
        assertEquals(1, list.size(), "projectiles " + list);
        return list.get(0);
    }
}
