package mivitec.firesupport.strike;

import host.Game;
import mivitec.firesupport.client.input.ClientController;
import mivitec.firesupport.common.strike.SupportProjectile;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;

/** What a player does with keyboard and mouse, and what the HUD and client world show, for the air strike tests. */
final class AirPlay {
    private static final List<GuiGraphics> FRAMES = new ArrayList<>();
    static {
        MinecraftForge.EVENT_BUS.addListener((RenderGuiEvent.Post e) -> FRAMES.add(e.getGuiGraphics()));
    }

    /** Mouse button (0 attack, 1 use) pressed, a tick, released, a tick. */
    static void click(Game game, int button) {
        game.client.f_91067_.m_91530_(0, button, 1, 0);
        game.tick(1);
        game.client.f_91067_.m_91530_(0, button, 0, 0);
        game.tick(1);
    }

    /** Use click with the held terminal, then waits until the server reports the route prepared. */
    static void aim(Game game) {
        game.client.f_91067_.m_91601_();
        click(game, 1);
        for (int i = 0; i < 60 && !ClientController.previewProblem().isEmpty(); i++) game.tick(1);
    }

    /** The text the HUD draws in one frame (wrapped pieces joined). */
    static String hud(Game game) {
        FRAMES.clear();
        game.client.renderFrame(0F);
        return FRAMES.isEmpty() ? "" : String.join("", FRAMES.get(FRAMES.size() - 1).text());
    }

    /** Height of the tactical camera above the aim centre, after frames spread over 0.6 s let its spring settle. */
    static double cameraHeight(Game game) {
        for (int i = 0; i < 12; i++) {
            game.client.renderFrame(0F);
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
        return game.client.f_91063_.m_109153_().m_90583_().f_82480_ - ClientController.aimCenter().f_82480_;
    }

    /** Ticks n times, adding the kinds of support projectiles the client world holds after each tick. */
    static void watch(Game game, int n, Set<Integer> clientKinds) {
        for (int i = 0; i < n; i++) {
            game.tick(1);
            for (Entity e : game.client.f_91073_.m_104735_())
                if (e instanceof SupportProjectile p) clientKinds.add(p.kind());
        }
    }

    private AirPlay() {}
}
