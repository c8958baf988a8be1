/*
 * Runs the satellite designator in a live game, with the player made an operator, every weapon
 * unlocked and the designator in the first slot. The helpers spawn high-health pigs, pitch the
 * view at a ground distance, hold or release the input, tick until the HUD reaches a phase, render
 * the HUD to search its text, and read the beam count from the client diagnostics. The first test
 * takes the default laser through lock, cooldown, firing and aim tracking. The second pays for a
 * shower and then a single strike, and checks beam counts, points, cover and terrain.
 */
package mivitec.firesupport.common.satellite;

import host.Game;
import host.StartExample;
import mivitec.firesupport.FireSupport;
import mivitec.firesupport.client.satellite.SatelliteClient;
import mivitec.firesupport.common.logistics.LogisticsService;
import java.nio.file.Path;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** J07: the satellite designator locks a target, the strike is accepted with a cooldown, and its beams hit. */
class SatelliteStrikeTest {
    @TempDir
    Path world;

    static Game start(Path world) throws Exception {
        Game game = StartExample.start(world);
        game.server.m_6846_().op(game.player.m_20148_(), 2);
        game.server.runCommand(game.player, "/firesupport sp unlock_all");
        game.player.m_150109_().m_6836_(0, new ItemStack(FireSupport.SATELLITE.get()));
        return game;
    }

    static Pig pig(Game game, double x, double z) {
        Pig pig = EntityType.PIG.m_20615_(game.level);
        pig.setMaxHealth(1000);
        pig.m_21153_(1000);
        pig.m_20242_(true);
        pig.m_146884_(new Vec3(x, 64, z));
        game.level.m_7967_(pig);
        return pig;
    }

    /** Aims at the ground this far ahead of the player, who stands at x 0.5 facing +z. */
    static void aim(Game game, double z) {
        // The pitch is atan(1.62 / (z - 0.5)) in degrees. For example, z 10 gives atan(1.62 /
        // 9.5), about 9.68°, and z 20 gives about 4.75°.
        game.client.f_91074_.m_146926_((float) Math.toDegrees(Math.atan(1.62 / (z - 0.5))));
        game.tick(1);
    }

    static void hold(Game game, boolean down) { game.client.f_91067_.m_91530_(0, 1, down ? 1 : 0, 0); }

    /** Ticks until the HUD state shows the phase (at most limit ticks). */
    static void until(Game game, String phase, int limit) {
        // The null check covers the ticks before the client has any state. The loop stops as soon
        // as the phase matches, and the assert reports the actual phase if the limit runs out
        // first.
        for (int i = 0; i < limit && (SatelliteClient.currentState() == null || !SatelliteClient.currentState().phase().equals(phase)); i++) game.tick(1);
        assertEquals(phase, SatelliteClient.currentState().phase());
    }

    static boolean radio(Game game, String notice) {
        GuiGraphics g = new GuiGraphics(game.client);
        // A fresh GuiGraphics receives everything drawn during the post-render event, and its text
        // is joined so that a notice can be found by substring.
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(g, 0));
        return String.join("", g.text()).contains(notice);
    }

    static int receivedBeams() {
        // The whole-string pattern replaces the diagnostics with just the digits after received=.
        // If that field is absent, the string is left as it was and parseInt throws.
        return Integer.parseInt(SatelliteClient.diagnostics().replaceAll(".*received=(\\d+).*", "$1"));
    }

    @Test
    void heliosLaserLocksFiresAndFollowsTheAim() throws Exception {
        try (Game game = start(world)) {
            // Both pigs stand at x 2.7, one at z 10 and one at z 20, so aiming at 10 should burn
            // only the first until the aim moves to 20.
            Pig first = pig(game, 2.7, 10), second = pig(game, 2.7, 20);
            aim(game, 10);
            hold(game, true);
            until(game, "pending", 60);
            // While the lock is pending, the cooldown deadline is already stored in the player's
            // persistent data under the weapon id, and it lies more than 1100 ticks past the
            // current game time.
            long deadline = game.player.getPersistentData().m_128469_("FireSupportSatelliteReloads").m_128454_("firesupport:helios_laser");
            assertTrue(deadline > game.level.m_46467_() + 1100, "the cooldown is written into the player's data: " + deadline);
            until(game, "firing", 60);
            game.tick(20);
            assertTrue(first.m_21223_() < 1000, "the beam burns what stands in its radius");
            assertTrue(SatelliteClient.activeBeams() > 0 && SatelliteClient.soundsStarted() > 0, "the beam reaches the client");
            assertEquals(1000, second.m_21223_());
            // Moving the aim during firing and waiting 90 ticks must bring the beam onto the
            // second pig.
            aim(game, 20);
            game.tick(90);
            assertTrue(second.m_21223_() < 1000, "the continuous beam follows the aim");
            until(game, "ready", 150);
            hold(game, false);
            game.tick(2);
            // Releasing and then using the item while the weapon is on cooldown must start no use
            // and must show the Reloading notice.
            game.client.f_91072_.m_233721_(game.client.f_91074_, InteractionHand.MAIN_HAND);
            game.tick(2);
            assertFalse(game.player.m_6117_(), "no new lock while reloading");
            assertTrue(radio(game, "Reloading."));
        }
    }

    @Test
    void showerAndSingleStrikesPayDropTheirBeamsAndSpareCoveredTargets() throws Exception {
        try (Game game = start(world)) {
            var account = LogisticsService.account(game.player);
            account.grant(1000);
            SatelliteNetwork.CHANNEL.sendToServer(new SatelliteNetwork.Select(0, new ResourceLocation("firesupport:luminous_rain")));
            aim(game, 12);
            // Beam counts are measured as differences in the received total, so beams from the
            // earlier test phases do not count.
            int before = receivedBeams();
            hold(game, true);
            until(game, "pending", 60);
            hold(game, false);
            until(game, "ready", 150);
            // The 1000 points granted minus the shower's 200 leaves 800.
            assertEquals(800, account.points(), "the shower's cost is collected");
            assertEquals(12, receivedBeams() - before, "the shower drops its count of beams");

            SatelliteNetwork.CHANNEL.sendToServer(new SatelliteNetwork.Select(0, new ResourceLocation("firesupport:orion_strike")));
            // The two pigs stand on either side of the aim line at x 0.5: the open pig 3 blocks
            // toward +x, the covered pig 5 blocks toward -x under the roof at x -5.
            Pig open = pig(game, 3.5, 12), covered = pig(game, -4.5, 12);
            // a roof over the covered pig, and a low wall toward the impact so the strike's terrain blast does not see it
            game.level.m_46597_(new BlockPos(-5, 66, 11), Blocks.STONE.m_49966_());
            game.level.m_46597_(new BlockPos(-5, 66, 12), Blocks.STONE.m_49966_());
            game.level.m_46597_(new BlockPos(-3, 64, 11), Blocks.STONE.m_49966_());
            game.level.m_46597_(new BlockPos(-3, 64, 12), Blocks.STONE.m_49966_());
            aim(game, 12);
            before = receivedBeams();
            hold(game, true);
            until(game, "pending", 80);
            hold(game, false);
            until(game, "ready", 100);
            assertEquals(1, receivedBeams() - before, "a single strike drops one beam");
            // The single strike takes another 300, from 800 down to 500.
            assertEquals(500, account.points());
            assertTrue(open.m_21223_() < 1000, "open sky: hit");
            assertEquals(1000, covered.m_21223_(), "covered from the sky: spared");
            // The block just below ground at the aim point must have been broken.
            assertTrue(game.level.m_8055_(new BlockPos(0, 63, 11)).m_60795_(), "terrain breaks by the strike's strength");
        }
    }
}
