/*
 * Checks that the X key recalls a dispatched drone and ends an air terminal's aim. The drone part
 * fires a beacon at a pig ahead, then presses X while the call is still preparing. It checks that
 * the call turns to returning, the beacon is removed, the client is told, and the drone rejoins
 * the formation without firing. The terminal part starts an aim in third person, cancels it, and
 * checks that the previous camera type comes back.
 */
package mivitec.firesupport.client.input;

import host.Game;
import host.StartExample;
import mivitec.firesupport.FireSupport;
import mivitec.firesupport.client.beacon.BeaconClient;
import mivitec.firesupport.common.beacon.BeaconEntity;
import mivitec.firesupport.common.beacon.BeaconSupport;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.CameraType;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import static org.junit.jupiter.api.Assertions.*;

/** J10: the cancel key (X) recalls drones while a drone gun is held and ends an air-terminal aim. */
class CancelKeyTest {
    @TempDir
    Path world;

    /**
     * A press then a release, both sent through the client's key handler as a player's key would
     * be.
     */
    static void pressCancel(Game game) {
        game.client.f_91068_.m_90893_(0, GLFW.GLFW_KEY_X, 0, 1, 0);
        game.client.f_91068_.m_90893_(0, GLFW.GLFW_KEY_X, 0, 0, 0);
    }

    @Test
    void cancelRecallsDronesAndEndsTheAim() {
        try (Game game = StartExample.start(world)) {
            var p = game.player;
            p.m_150109_().m_6836_(0, new ItemStack(FireSupport.DRONE_GUN.get()));
            game.tick(20);
            // Twenty ticks after the drone gun is placed, the formation has deployed, and its
            // first idle drone is the one followed below.
            BeaconEntity drone = BeaconSupport.idleDrones(p).get(0);
            Pig pig = new Pig(EntityType.PIG, game.level);
            pig.m_6034_(p.m_20185_(), 64, p.m_20189_() + 40);
            game.level.m_7967_(pig);
            // The pitch points the view at the pig's middle, 40 blocks ahead: atan((eye y − 64.45)
            // / 40) in degrees. Positive pitch looks down.
            game.client.f_91074_.m_146926_((float) Math.toDegrees(Math.atan((p.m_146892_().f_82480_ - 64.45) / 40)));
            game.tick(2);
            game.client.f_91072_.m_233721_(game.client.f_91074_, InteractionHand.MAIN_HAND);
            // Twenty-five ticks after use the drone has left but has not reached the beacon, so
            // the call is still preparing.
            game.tick(25);
            BeaconSupport.Call call = BeaconSupport.calls(game.level).get(0);
            assertEquals(BeaconSupport.Phase.PREPARING, call.phase, "the drone is on its way to the beacon");
            // The drone's distance from the player at this moment, used later to show that it
            // heads back.
            double out = drone.m_20182_().m_82554_(p.m_20182_());

            pressCancel(game);
            game.tick(2);
            assertEquals(BeaconSupport.Phase.RETURNING, call.phase, "Recall turns the drone back at once");
            assertTrue(call.beacon.m_213877_(), "the beacon is taken down");
            game.tick(4);
            assertEquals("returning", BeaconClient.currentState().phase(), "the client is told");
            assertTrue(drone.m_20182_().m_82554_(p.m_20182_()) < out, "the drone heads back");
            // The loop waits at most 200 ticks for every call to finish, so a call that never ends
            // fails the test instead of hanging it.
            for (int i = 0; i < 200 && !BeaconSupport.calls(game.level).isEmpty(); i++) game.tick(1);
            assertEquals(List.of(drone), BeaconSupport.idleDrones(p), "and rejoins the formation");
            // The pig still has its full 10 health, so no round reached it.
            assertEquals(10F, pig.m_21223_(), "no round was fired");

            // Aiming an air terminal: the same key ends the aim and the camera returns.
            p.m_150109_().m_6836_(1, new ItemStack(FireSupport.BOMBING.get()));
            // The client selects slot 1, and the server learns of the change through the ticks
            // that follow.
            game.client.f_91074_.m_150109_().f_35977_ = 1;
            game.tick(3);
            // The camera type before the aim is saved so it can be compared after cancelling.
            CameraType camera = game.client.f_91066_.m_92176_();
            game.client.f_91072_.m_233721_(game.client.f_91074_, InteractionHand.MAIN_HAND);
            game.tick(2);
            assertTrue(ClientController.aiming(), "the terminal starts aiming");
            assertEquals(CameraType.THIRD_PERSON_BACK, game.client.f_91066_.m_92176_());
            pressCancel(game);
            game.tick(1);
            assertFalse(ClientController.aiming(), "cancel ends the aim");
            // Ten ticks give the tactical view time to end and the camera time to switch back.
            game.tick(10);
            assertFalse(ClientController.tacticalView());
            assertEquals(camera, game.client.f_91066_.m_92176_(), "the camera is restored");
        }
    }
}
