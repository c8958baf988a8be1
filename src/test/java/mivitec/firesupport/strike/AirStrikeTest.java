/*
 * Plays whole bombing and strafing strikes through simulated client input and then checks server
 * state, client state and HUD text. Each test starts a Game on the temporary world and closes it
 * through try-with-resources, so the game is shut down even when an assertion fails. The order
 * matters: hold puts the item in the first slot, AirPlay.aim opens the aim and waits for
 * previewProblem to go empty, pig places a target at the aim centre, and the attack click confirms
 * the strike. The refusal test sends AirRequest packets directly and writes a cooldown into
 * SupportSavedData, which reaches server refusals that the click flow alone does not.
 */
package mivitec.firesupport.strike;

import host.Game;
import host.StartExample;
import mivitec.firesupport.FireSupport;
import mivitec.firesupport.client.input.ClientController;
import mivitec.firesupport.common.pattern.PatternCatalog;
import mivitec.firesupport.common.pattern.SupportKind;
import mivitec.firesupport.common.strike.MissionManager;
import mivitec.firesupport.common.strike.SupportNetwork;
import mivitec.firesupport.common.strike.SupportProjectile;
import mivitec.firesupport.common.strike.SupportSavedData;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** J02 bombing and J03 strafing air strikes, played through the terminal, tactical aim and attack click. */
class AirStrikeTest {
    /**
     * JUnit fills this per test, so each game starts on an empty world with no saved cooldowns
     * left over from another test.
     */
    @TempDir
    Path world;

    /**
     * The height argument is fixed at 64 whatever the given point holds, so the pig stands at the
     * same height as the other tests' targets; the later checks compare its health with 10, the
     * health a pig starts with.
     */
    private static Pig pig(Game game, Vec3 at) {
        Pig pig = new Pig(EntityType.PIG, game.level);
        pig.m_146884_(new Vec3(at.f_82479_, 64, at.f_82481_));
        game.level.m_7967_(pig);
        return pig;
    }

    /**
     * Five ticks give the new stack time to reach the client before aim or PatternCatalog.selected
     * reads the held item.
     */
    private static void hold(Game game, Item item) {
        game.player.m_150109_().m_6836_(0, new ItemStack(item));
        game.tick(5);
    }

    @Test
    void bombingStrikeFromTheStart() {
        try (Game game = StartExample.start(world)) {
            hold(game, FireSupport.BOMBING.get());
            AirPlay.aim(game);
            assertTrue(ClientController.aiming(), "the terminal opens the tactical aim");
            // pan with the mouse, rotate with the strafe-right key, zoom in with the wheel
            Vec3 first = ClientController.aimCenter();
            // The aim centre must end up more than 3 blocks from where it was before the pointer
            // moved.
            game.client.f_91067_.m_91561_(0, 100, 40);
            game.tick(1);
            assertTrue(ClientController.aimCenter().m_82546_(first).m_165924_() > 3, "pointer motion pans the aim");
            float yaw = ClientController.aimYaw();
            // The key is pressed, held for five ticks and released, and the heading must then
            // differ by more than 0.5 from the earlier value.
            game.client.f_91068_.m_90893_(0, 68, 0, 1, 0);
            game.tick(5);
            game.client.f_91068_.m_90893_(0, 68, 0, 0, 0);
            assertNotEquals(yaw, ClientController.aimYaw(), 0.5F, "the right key rotates the strike heading");
            game.tick(15);
            double high = AirPlay.cameraHeight(game);
            // The height is measured before and after the wheel call, and the second reading must
            // be at least 8 below the first.
            game.client.f_91067_.m_91526_(0, 0, 3);
            game.tick(15);
            assertTrue(AirPlay.cameraHeight(game) < high - 8, "the wheel lowers the tactical camera");
            // Panning and rotating change the aim, so the loop waits up to 60 more ticks for the
            // route to be prepared again before confirming.
            for (int i = 0; i < 60 && !ClientController.previewProblem().isEmpty(); i++) game.tick(1);
            assertEquals("", ClientController.previewProblem(), "AirReady came back with the route prepared");

            Vec3 center = ClientController.aimCenter();
            // The pig is placed at the final aim centre before the click, so it stands inside the
            // strike zone.
            Pig pig = pig(game, center);
            AirPlay.click(game, 0);
            assertFalse(ClientController.aiming(), "the attack click confirms and ends the aim");
            assertTrue(AirPlay.hud(game).contains("Bombing run"));
            assertEquals(1, ClientController.zoneCount(), "the zone reaches the client");
            // The tolerance of 2 covers the ticks between the server accepting the strike and this
            // read.
            assertEquals(300, MissionManager.cooldown(game.player, SupportKind.BOMBING), 2, "tb_1 reloads 300 ticks");
            game.tick(4);
            // Four ticks let the reload reach the client, and more than 250 of the 300 must still
            // be left.
            assertTrue(ClientController.cooldown(PatternCatalog.selected(game.client.f_91074_.m_21205_(), SupportKind.BOMBING, true)) > 250,
                    "the client knows the reload");

            Set<Integer> kinds = new HashSet<>();
            // 300 ticks cover the whole run, and kinds are collected after every tick, so a
            // projectile present for only a few ticks still counts.
            AirPlay.watch(game, 300, kinds);
            assertTrue(kinds.containsAll(Set.of(SupportProjectile.AIRCRAFT, SupportProjectile.BOMB)), "aircraft and bombs reach the client: " + kinds);
            assertTrue(pig.m_21223_() < 10, "the pig in the zone lost health");
            int broken = 0;
            // Scans a 61 by 61 square at height 63 around the floored aim centre; a single
            // position that passes the check is enough.
            for (int x = -30; x <= 30; x++)
                for (int z = -30; z <= 30; z++)
                    if (game.level.m_8055_(new BlockPos((int) Math.floor(center.f_82479_) + x, 63, (int) Math.floor(center.f_82481_) + z)).m_60795_()) broken++;
            assertTrue(broken > 0, "bombs break the ground of the zone");
        }
    }

    @Test
    void strafingStrikeFromTheStart() {
        try (Game game = StartExample.start(world)) {
            hold(game, FireSupport.STRAFING.get());
            AirPlay.aim(game);
            // AirPlay.aim returns once the problem text is empty or after 60 ticks, so this check
            // tells a prepared route apart from a timeout.
            assertEquals("", ClientController.previewProblem(), "AirReady came back with the route prepared");
            // ts_1 fires two lanes 2 blocks either side of the centre line, along the player's heading (+z)
            Vec3 center = ClientController.aimCenter();
            Pig left = pig(game, center.m_82520_(-2, 0, 0)), right = pig(game, center.m_82520_(2, 0, 0));
            AirPlay.click(game, 0);
            assertTrue(AirPlay.hud(game).contains("Strafing run"));
            assertTrue(MissionManager.cooldown(game.player, SupportKind.STRAFING) > 0);
            Set<Integer> kinds = new HashSet<>();
            AirPlay.watch(game, 300, kinds);
            assertTrue(kinds.containsAll(Set.of(SupportProjectile.AIRCRAFT, SupportProjectile.BULLET)), "aircraft and bullets reach the client: " + kinds);
            assertTrue(left.m_21223_() < 10 && right.m_21223_() < 10, "pigs on both lanes lost health");
        }
    }

    /** Requests the server refuses are radioed to the player and start nothing: out of range, still reloading. */
    @Test
    void refusedRequestsStartNothing() {
        try (Game game = StartExample.start(world)) {
            hold(game, FireSupport.BOMBING.get());
            var tb1 = PatternCatalog.defaultId(SupportKind.BOMBING);
            AirPlay.aim(game);
            // A point 600 blocks away goes straight to the server without the aim; the server has
            // to refuse it with the range notice.
            SupportNetwork.CHANNEL.sendToServer(new SupportNetwork.AirRequest(SupportKind.BOMBING, new Vec3(600.5, 64, 0.5), 0F, tb1));
            AirPlay.click(game, 1); // ends the aim
            assertTrue(AirPlay.hud(game).contains("Target out of range."));
            // A cooldown of 0 shows that a refused request starts no reload.
            assertEquals(0, MissionManager.cooldown(game.player, SupportKind.BOMBING), "no reload for a refused request");

            // The expiry is written as the level time from m_46467_ plus 200, under the player's
            // id and tb1's string form, the same key the reload check uses.
            SupportSavedData.get(game.server).cooldowns.set(game.player.m_20148_(), tb1.toString(), game.level.m_46467_() + 200);
            game.tick(8);
            AirPlay.click(game, 1);
            assertFalse(ClientController.aiming(), "no aim while reloading");
            assertTrue(AirPlay.hud(game).contains("Reloading."));
            game.tick(80);
            assertFalse(AirPlay.hud(game).contains("Reloading."), "the notice has faded");
            // This point is only 30 blocks out, so the only ground left for refusing it is the
            // reload.
            SupportNetwork.CHANNEL.sendToServer(new SupportNetwork.AirRequest(SupportKind.BOMBING, new Vec3(0.5, 64, 30.5), 0F, tb1));
            game.tick(1);
            assertTrue(AirPlay.hud(game).contains("Reloading."));

            // From the cooldown write, 8 + 2 + 80 + 1 + 100 = 191 ticks pass, which is still short
            // of the 200, so the strike is still refused and no zone or aircraft may exist.
            game.tick(100);
            assertEquals(0, ClientController.zoneCount(), "no zone");
            assertTrue(game.level.allEntities().stream().noneMatch(e -> e instanceof SupportProjectile), "no aircraft");
        }
    }
}
