/*
 * Runs the drone beacon gun in a started game. Holding it deploys a drone formation. Using it
 * aimed at a pig fires a beacon, and a server-side call sends ready drones that attack and then
 * return. The tests follow that call's phase tick by tick and check damage, return, slot reload
 * and stowing. A second test checks that a locked drone profile is refused in survival and
 * accepted in creative. The static helpers `holdDroneGun`, `pigAhead` and `use` are also called
 * from other tests.
 */
package mivitec.firesupport.common.beacon;

import host.Game;
import host.StartExample;
import mivitec.firesupport.FireSupport;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** J09: the drone beacon gun: formation, fire at the beacon, return, reload, stow. */
class DroneBeaconGunTest {
    @TempDir
    Path world;

    /** Holds the drone gun in slot 0 and lets the formation deploy. */
    static void holdDroneGun(Game game) {
        game.player.m_150109_().m_6836_(0, new ItemStack(FireSupport.DRONE_GUN.get()));
        // Twenty ticks are enough for the formation to deploy beside the player.
        game.tick(20);
    }

    /** A pig `distance` blocks ahead of the player (who looks along +z), and the client's aim at its middle. */
    static Pig pigAhead(Game game, double distance) {
        Pig pig = new Pig(EntityType.PIG, game.level);
        // The pig stands at y 64, straight along +z from the player.
        pig.m_6034_(game.player.m_20185_(), 64, game.player.m_20189_() + distance);
        game.level.m_7967_(pig);
        game.client.f_91074_.m_146922_(0);
        // Yaw 0 faces +z. The pitch is atan((eye y − 64.45) / distance) in degrees, down toward
        // the pig's middle; for example, an eye 2 blocks higher at distance 20 gives atan(0.1),
        // about 5.7 degrees.
        game.client.f_91074_.m_146926_((float) Math.toDegrees(Math.atan((game.player.m_146892_().f_82480_ - 64.45) / distance)));
        game.tick(2);
        return pig;
    }

    static void use(Game game) {
        game.client.f_91072_.m_233721_(game.client.f_91074_, InteractionHand.MAIN_HAND);
        game.tick(1);
    }

    @Test
    void dronesDeployFireAtTheBeaconReturnReloadAndStow() {
        try (Game game = StartExample.start(world)) {
            var p = game.player;
            holdDroneGun(game);
            List<BeaconEntity> idle = BeaconSupport.idleDrones(p);
            assertEquals(1, idle.size(), "td_1a deploys one drone");
            BeaconEntity drone = idle.get(0);
            assertEquals(2, drone.kind());
            // Formation station 1, 0 is computed from the player, and the drone must be within
            // 0.55 blocks of it.
            assertTrue(drone.m_20182_().m_82554_(BeaconSupport.home(p, 1, 0)) < .55, "at its formation station");
            assertInstanceOf(BeaconEntity.class, game.client.f_91073_.m_6815_(drone.m_19879_()), "the client holds the drone");

            Pig pig = pigAhead(game, 20);
            use(game);
            assertEquals(1, BeaconSupport.calls(game.level).size(), "the beacon is fired");
            BeaconSupport.Call call = BeaconSupport.calls(game.level).get(0);
            assertSame(drone, call.drones.get(0).craft, "the ready drone is dispatched");
            assertTrue(BeaconSupport.idleDrones(p).isEmpty());
            boolean attacked = false, returned = false;
            double nearest = Double.MAX_VALUE;
            // The loop runs at most 300 ticks and stops as soon as the call ends. It records
            // whether each phase was ever seen and how close the drone came to the beacon.
            for (int i = 0; i < 300 && !BeaconSupport.calls(game.level).isEmpty(); i++) {
                game.tick(1);
                attacked |= call.phase == BeaconSupport.Phase.ATTACKING;
                returned |= call.phase == BeaconSupport.Phase.RETURNING;
                nearest = Math.min(nearest, drone.m_20182_().m_82554_(call.last));
            }
            assertTrue(attacked && returned, "attacked, then returned");
            // `nearest` must not exceed the profile's attack distance, with 1e-6 allowed for
            // floating-point error.
            assertTrue(nearest <= call.profile.attackDistance() + 1e-6, "flew within attack distance of the beacon");
            assertTrue(pig.m_21223_() < 10, "the rounds hit the beaconed pig");
            assertEquals(List.of(drone), BeaconSupport.idleDrones(p), "the drone rejoins the formation");
            BeaconProfile profile = BeaconCatalog.selected(p.m_21205_(), true, false);
            // After the return, the launched drone's slot 0 still has reload time left at the
            // current game time.
            assertTrue(BeaconSupport.magazine(p, profile).slots.reloadRemaining(game.level.m_46467_(), 0) > 0, "its slot reloads");

            use(game);
            // A second use while slot 0 reloads starts no call.
            assertTrue(BeaconSupport.calls(game.level).isEmpty(), "no launch while the slot reloads");

            // Moving the client to slot 1 puts the gun away, which makes the deployed drone stow.
            game.client.f_91074_.m_150109_().f_35977_ = 1;
            game.tick(2);
            assertTrue(drone.stowing() && BeaconSupport.idleDrones(p).isEmpty(), "putting the gun away stows the drone");
            // Twelve more ticks let the stowing drone be removed on the server and then on the
            // client.
            game.tick(12);
            assertTrue(drone.m_213877_());
            assertNull(game.client.f_91073_.m_6815_(drone.m_19879_()), "and the client drops it");
        }
    }

    @Test
    void flameDronesBurnWhatIsInTheirCone() {
        try (Game game = StartExample.start(world)) {
            var p = game.player;
            holdDroneGun(game);
            ResourceLocation ignis = new ResourceLocation("firesupport", "drone/ignis_f1");
            // In survival the select packet for ignis is refused because ignis is not developed,
            // so the stack keeps td_1a.
            BeaconNetwork.CHANNEL.sendToServer(new BeaconNetwork.Select(0, ignis));
            game.tick(5);
            assertEquals(BeaconCatalog.get(new ResourceLocation("firesupport", "drone/td_1a"), true, false),
                    BeaconCatalog.selected(p.m_21205_(), true, false), "a locked weapon is refused");

            // Creative mode lets the same packet through. After 30 ticks the stack names ignis and
            // the formation has been rebuilt with two drones.
            p.setGameMode(GameType.CREATIVE);
            BeaconNetwork.CHANNEL.sendToServer(new BeaconNetwork.Select(0, ignis));
            game.tick(30);
            assertEquals(ignis, BeaconCatalog.selected(game.client.f_91074_.m_21205_(), true, true).id(), "the client's stack names it");
            assertEquals(2, BeaconSupport.idleDrones(p).size(), "the formation is rebuilt for ignis");

            Pig pig = pigAhead(game, 20);
            use(game);
            BeaconSupport.Call call = BeaconSupport.calls(game.level).get(0);
            // ignis launches both of its drones in one call.
            assertEquals(2, call.drones.size(), "a group profile launches all drones");
            boolean burned = false;
            for (int i = 0; i < 300 && !BeaconSupport.calls(game.level).isEmpty(); i++) {
                game.tick(1);
                // Burning is recorded in any tick, since the fire may have gone out by the time
                // the call ends.
                burned |= pig.m_6060_();
            }
            assertTrue(burned, "the pig was set on fire");
            assertTrue(pig.m_21223_() < 10, "and lost health");
            assertEquals(2, BeaconSupport.idleDrones(p).size(), "both drones are back");
        }
    }
}
