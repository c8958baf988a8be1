/*
 * Tests the laser designator's lock and its guided missile, using the HUD text to read the lock.
 * designator places a pig a given distance ahead and turns the player's view onto it; holding use
 * builds the lock; a static RenderGuiEvent.Post listener collects each frame's GuiGraphics into
 * FRAMES, hud joins the text of the last frame, and lockPercent parses the percentage. The first
 * test follows the missile to its hit on a target that moves; the second checks that an early
 * release resets the lock and that a pig out of range never locks.
 */
package mivitec.firesupport.strike;

import host.Game;
import host.StartExample;
import mivitec.firesupport.FireSupport;
import mivitec.firesupport.common.strike.MissionManager;
import mivitec.firesupport.common.strike.SupportProjectile;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** J06: the laser designator locks onto what it points at and guides missiles there (tm_1: lock 100 ticks, range 128). */
class MissileTest {
    /**
     * Filled by the listener below, which is registered once when the class loads; hud clears the
     * list before each render so it reads only frames from that render.
     */
    private static final List<GuiGraphics> FRAMES = new ArrayList<>();
    static {
        MinecraftForge.EVENT_BUS.addListener((RenderGuiEvent.Post e) -> FRAMES.add(e.getGuiGraphics()));
    }

    @TempDir
    Path world;

    @Test
    void aLockedDesignatorGuidesAMissileOntoAMovingTarget() {
        try (Game game = StartExample.start(world)) {
            Pig pig = designator(game, 24);
            game.client.f_91067_.m_91530_(0, 1, 1, 0);
            // After 50 of the 100 lock ticks the bar should be near half, so any value from 30 to
            // 60 is accepted.
            game.tick(50);
            int lock = lockPercent(game);
            assertTrue(lock >= 30 && lock <= 60, "the HUD shows the lock growing: " + lock + "%");
            // 95 ticks held so far, just short of the 100; after 10 more, 105, the mission must be
            // scheduled.
            game.tick(45);
            assertFalse(MissionManager.hasMissile(game.player), "nothing before full lock");
            game.tick(10);
            assertTrue(MissionManager.hasMissile(game.player), "full lock schedules the mission");

            SupportProjectile missile = null;
            // Polls up to 200 ticks for the first missile in the level.
            for (int i = 0; i < 200 && missile == null; i++) {
                game.tick(1);
                missile = game.level.allEntities().stream().filter(e -> e instanceof SupportProjectile p
                        && p.kind() == SupportProjectile.MISSILE).map(e -> (SupportProjectile) e).findFirst().orElse(null);
            }
            assertNotNull(missile, "a missile launches");
            assertTrue(missile.m_20189_() < -200 && missile.m_20186_() > 150, "from high behind the player: " + missile.m_20182_());
            game.tick(4);
            assertTrue(hud(game).contains("Guiding missile"), "the HUD reports the guided missile");

            // the pig moves ten blocks aside and the player keeps it under the laser
            pig.m_146884_(new Vec3(10.5, 64, 24.5));
            // Turns the view by atan2(10, 24), about 22.6 degrees, toward the pig's new spot 10
            // blocks aside and 24 ahead.
            game.client.f_91074_.m_146922_((float) -Math.toDegrees(Math.atan2(10, 24)));
            game.tick(3);
            // Three ticks after the turn, the missile's designation must already hold the pig's
            // new first coordinate, 10.5.
            assertEquals(10.5, missile.designation().f_82479_, 1e-6, "the missile steers to the moved target");
            for (int i = 0; i < 400 && !missile.m_213877_(); i++) game.tick(1);
            assertTrue(missile.m_213877_(), "it detonated");
            // The detonation point must lie within 3 blocks of the pig.
            assertTrue(missile.m_20182_().m_82554_(pig.m_20182_()) < 3, "on arrival at the target: " + missile.m_20182_());
            assertTrue(pig.m_21223_() < 10, "the blast hurts the target");
        }
    }

    @Test
    void anEarlyReleaseDropsTheLockAndATargetOutOfRangeNeverLocks() {
        try (Game game = StartExample.start(world)) {
            designator(game, 24);
            game.client.f_91067_.m_91530_(0, 1, 1, 0);
            game.tick(60);
            game.client.f_91067_.m_91530_(0, 1, 0, 0);
            // Two ticks released between the two 60-tick holds are enough to drop the lock.
            game.tick(2);
            game.client.f_91067_.m_91530_(0, 1, 1, 0);
            game.tick(60);
            assertFalse(MissionManager.hasMissile(game.player), "120 ticks held in two goes make no lock of 100");
            int lock = lockPercent(game);
            // The second hold of 60 ticks alone gives a value between 40 and 70, which shows the
            // count started again from zero.
            assertTrue(lock > 40 && lock < 70, "the lock started again: " + lock + "%");
            game.client.f_91067_.m_91530_(0, 1, 0, 0);
            game.tick(2);

            // A second pig 140 blocks ahead, past the 128-block range; the 130-tick hold is longer
            // than the 100-tick lock, yet no missile comes and the bar stays at 0.
            designator(game, 140);
            game.client.f_91067_.m_91530_(0, 1, 1, 0);
            game.tick(130);
            assertFalse(MissionManager.hasMissile(game.player), "a pig at 140 blocks is out of the laser's 128");
            assertEquals(0, lockPercent(game));
            game.client.f_91067_.m_91530_(0, 1, 0, 0);
            game.tick(2);
        }
    }

    /** A laser designator in hand, pointed at a pig standing that far ahead. */
    private static Pig designator(Game game, double distance) {
        game.player.m_150109_().m_6836_(0, new ItemStack(FireSupport.MISSILE.get()));
        Pig pig = new Pig(EntityType.PIG, game.level);
        pig.m_146884_(new Vec3(0.5, 64, 0.5 + distance));
        game.level.m_7967_(pig);
        game.client.f_91074_.m_146922_(0F);
        // The pitch is taken from the height difference between the value from m_146892_ and
        // 64.45, over the given distance, so the view points at the pig from any range.
        game.client.f_91074_.m_146926_((float) Math.toDegrees(Math.atan2(game.player.m_146892_().f_82480_ - 64.45, distance)));
        game.tick(5);
        return pig;
    }

    /** The lock bar's percentage on the HUD, 0 when it is not shown. */
    private static int lockPercent(Game game) {
        // No match, which means the bar is not drawn, gives 0.
        Matcher m = Pattern.compile("Lock(\\d+)%").matcher(hud(game));
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    /** The strings the HUD draws in one frame, joined. */
    private static String hud(Game game) {
        FRAMES.clear();
        game.client.renderFrame(0F);
        return FRAMES.isEmpty() ? "" : String.join("", FRAMES.get(FRAMES.size() - 1).text());
    }
}
