/*
 * Drives a running game through the beacon gun. start makes the player an operator, unlocks every
 * weapon, puts the gun in the first slot and sets the view pitch. use fires once from the client
 * side, and live lists the beacon entities of one kind that are not removed. The first test
 * follows a sticky beacon through all of its volleys and checks three things against each other:
 * the round ids seen on the server, the tracers seen on the client, and the damage taken by a grid
 * of pigs. The second test empties a one-shot magazine and walks it through reloading.
 */
package mivitec.firesupport.common.beacon;

import host.Game;
import host.StartExample;
import mivitec.firesupport.FireSupport;
import mivitec.firesupport.client.beacon.BeaconClient;
import mivitec.firesupport.client.effect.ClientTracers;
import mivitec.firesupport.common.logistics.LogisticsService;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** J08: the gunship beacon gun throws a sticky beacon and the gunship's volleys come down around it. */
class GunshipBeaconTest {
    @TempDir
    Path world;

    /**
     * The player gets op level 2 before the unlock command, which is then run as that same player.
     * The two closing ticks let the new slot item and the pitch take effect before the first use.
     */
    static Game start(Path world) throws Exception {
        Game game = StartExample.start(world);
        game.server.m_6846_().op(game.player.m_20148_(), 2);
        game.server.runCommand(game.player, "/firesupport sp unlock_all");
        game.player.m_150109_().m_6836_(0, new ItemStack(FireSupport.BEACON_GUN.get()));
        game.client.f_91074_.m_146926_(7.7F); // the ground about 12 blocks ahead
        game.tick(2);
        return game;
    }

    static void use(Game game) {
        // A single tick after the use is enough for the shot to show up in live and in the client
        // HUD state, as the tests read both straight afterwards.
        game.client.f_91072_.m_233721_(game.client.f_91074_, InteractionHand.MAIN_HAND);
        game.tick(1);
    }

    /**
     * The pattern match in the filter already proves each entity is a BeaconEntity, so the cast in
     * map cannot fail. Removed entities are dropped, so a beacon whose call has ended no longer
     * appears.
     */
    static List<BeaconEntity> live(Game game, int kind) {
        return game.level.allEntities().stream().filter(e -> e instanceof BeaconEntity b && b.kind() == kind && !b.m_213877_())
                .map(e -> (BeaconEntity) e).toList();
    }

    @Test
    void theBeaconSticksAndTheVolleysHitAroundIt() throws Exception {
        try (Game game = start(world)) {
            use(game);
            // get(0) expects the single use to have thrown exactly one beacon; an empty list
            // throws here.
            BeaconEntity beacon = live(game, BeaconEntity.BEACON).get(0);
            game.tick(10);
            assertTrue(beacon.stuck(), "the beacon sticks to the ground it hits");
            // The stuck beacon's coordinate must match a fixed value for this start world to
            // within 1e-6.
            assertEquals(64.035, beacon.m_20186_(), 1e-6);
            // Two shots remain after one use, so the default gun starts this test with three.
            assertEquals(2, BeaconClient.currentState().ammo(), "one shot of the magazine is spent");
            // a herd over the whole spread of the volleys
            List<Pig> pigs = new ArrayList<>();
            BlockPos at = beacon.m_20183_();
            // dx and dz each run from -4 to 4, giving a 9 by 9 grid of 81 pigs on block centres
            // around the beacon. Each pig has 1000 health, so the summed loss equals the summed
            // damage as long as no pig dies.
            for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++) {
                Pig pig = EntityType.PIG.m_20615_(game.level);
                pig.setMaxHealth(1000);
                pig.m_21153_(1000);
                pig.m_146884_(new Vec3(at.m_123341_() + .5 + dx, 64, at.m_123343_() + .5 + dz));
                game.level.m_7967_(pig);
                pigs.add(pig);
            }
            // The sets hold entity ids, so a round that stays alive for many ticks is counted
            // once. Insertion order is kept, but only membership is compared.
            Set<Integer> rounds = new LinkedHashSet<>(), traced = new LinkedHashSet<>();
            // Polls for at most 300 ticks and stops as soon as the beacon is removed. Rounds are
            // collected on every tick because a round may exist for only a few ticks.
            for (int i = 0; i < 300 && !beacon.m_213877_(); i++) {
                game.tick(1);
                for (BeaconEntity round : live(game, BeaconEntity.ROUND)) {
                    rounds.add(round.m_19879_());
                    if (ClientTracers.hasFlight(round.m_19879_())) traced.add(round.m_19879_());
                }
            }
            BeaconProfile profile = BeaconCatalog.definition(new ResourceLocation("firesupport:gunship/prototype_80mm_auto_cannon"));
            assertTrue(beacon.m_213877_(), "the call ends after its volleys");
            // For example, 3 volleys of 2 pellets must produce exactly 6 distinct round ids.
            assertEquals(profile.volleys() * profile.pellets(), rounds.size(), "every volley comes down");
            // The two sets must be equal, so every server round must have been seen in flight on
            // the client on at least one tick.
            assertEquals(rounds, traced, "each round's Shot reaches the client");
            assertTrue(rounds.stream().noneMatch(ClientTracers::hasFlight), "each round's KineticHit ends its tracer");
            double lost = pigs.stream().mapToDouble(p -> 1000 - p.m_21223_()).sum();
            // Every round must deal exactly the profile's damage to some pig, so a miss or a
            // doubled hit breaks the equality; the 1e-3 tolerance only absorbs floating-point
            // error in the sum.
            assertEquals(rounds.size() * profile.damage(), lost, 1e-3, "every round hits a living target");
        }
    }

    @Test
    void anEmptyMagazineRefusesUntilReloadedAndBlastRoundsBreakTerrain() throws Exception {
        try (Game game = start(world)) {
            LogisticsService.account(game.player).grant(1000);
            var id = new ResourceLocation("firesupport:gunship/240mm_cannon");
            // The selection travels through the network channel, so two ticks pass before the
            // profile is read and the gun is used.
            BeaconNetwork.CHANNEL.sendToServer(new BeaconNetwork.Select(0, id));
            game.tick(2);
            BeaconProfile profile = BeaconCatalog.definition(id);
            // With a magazine of one, the first use empties the gun and the second use must be
            // refused.
            assertEquals(1, profile.magazine());
            use(game);
            BeaconEntity beacon = live(game, BeaconEntity.BEACON).get(0);
            // Waiting past the trigger interval means the refusal can only come from the empty
            // magazine, not from the gap between shots.
            game.tick(profile.triggerInterval() + 10);
            use(game);
            assertEquals(List.of(beacon), live(game, BeaconEntity.BEACON), "an empty magazine fires nothing");
            BlockPos ground = beacon.m_20183_().m_7495_();
            int air = 0;
            // Waits up to 400 ticks for the HUD to report reloading, which also gives the blast
            // rounds time to land before the terrain is checked.
            for (int i = 0; i < 400 && !BeaconClient.currentState().phase().equals("reloading"); i++) game.tick(1);
            // Scans a 5 by 5 box, 3 layers deep with dy from -2 to 0, starting at the ground
            // block. One cell that passes the check is enough.
            for (int dx = -2; dx <= 2; dx++) for (int dy = -2; dy <= 0; dy++) for (int dz = -2; dz <= 2; dz++)
                if (game.level.m_8055_(new BlockPos(ground.m_123341_() + dx, ground.m_123342_() + dy, ground.m_123343_() + dz)).m_60795_()) air++;
            assertTrue(air > 0, "blast rounds break the terrain");
            assertEquals("reloading", BeaconClient.currentState().phase());
            use(game);
            assertTrue(live(game, BeaconEntity.BEACON).isEmpty(), "no beacon while reloading");
            // The magazine must be full again after exactly the profile's reload ticks.
            game.tick(profile.reload());
            assertEquals(1, BeaconClient.currentState().ammo(), "the magazine reloads");
            use(game);
            assertEquals(1, live(game, BeaconEntity.BEACON).size(), "a reloaded gun fires again");
        }
    }
}
