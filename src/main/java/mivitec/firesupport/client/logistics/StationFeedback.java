/*
 * Shows a short completion notice, with a sound, on the station screens. complete() records the
 * start time, the kind ("crafted" for equipment, otherwise "unlocked") and the name, and plays the
 * matching sound. kind() reports that kind only within DURATION of the start, and render() draws
 * nothing outside that window. Fade, slide-in and the progress bar are all computed from the
 * elapsed time. Each instance holds one notice, and a new complete() replaces the previous one.
 */
package mivitec.firesupport.client.logistics;

import mivitec.firesupport.common.audio.AttackSounds;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;

/** Short completion notice, with sound, for development and manufacturing. */
public final class StationFeedback {
    /**
     * Lifetime of a notice, in the units of differences of Util.m_137550_.
     */
    private static final long DURATION = 1_500;
    private long started;
    /**
     * Empty until complete() is first called, which keeps kind() empty on a fresh instance.
     */
    private String kind = "";
    private Component name = Component.m_237119_();

    public void complete(boolean equipment, Component name) {
        this.name = name.m_6881_();
        kind = equipment ? "crafted" : "unlocked";
        // The start time that the fade, slide and bar are all measured from.
        started = Util.m_137550_();
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                (equipment ? AttackSounds.STATION_MANUFACTURE_COMPLETE : AttackSounds.STATION_DEVELOP_COMPLETE).get(),
                1.0F, 0.45F));
    }

    public String kind() {
        // Returns an empty string once the notice has expired, and render uses that as its gate.
        return !kind.isEmpty() && Util.m_137550_() - started < DURATION ? kind : "";
    }

    private static int tint(int rgb, double alpha) {
        // Clamps alpha to 0–1, scales it to 0–255 and places it in the top byte; alpha 0.5 gives
        // 127, so 0x0B2029 becomes 0x7F0B2029. rgb must fit in the low 24 bits.
        return (int) (Math.max(0, Math.min(1, alpha)) * 255) << 24 | rgb;
    }

    /** Draws the notice panel near the bottom of the area, fading in and out
     * over its lifetime, with a check mark and a sweeping bar. */
    public void render(GuiGraphics graphics, int left, int top, int width, int height) {
        if (kind().isEmpty()) {
            return;
        }
        double age = Util.m_137550_() - started;
        // Fades in over the first 130 units and out over the last 350: at age 65 alpha is 0.5, and
        // at age 1325 it is (1500 − 1325) / 350 = 0.5.
        double alpha = Math.min(1, Math.min(age / 130.0, (DURATION - age) / 350.0));
        // Skips frames where the panel would be practically invisible.
        if (alpha < 0.02) {
            return;
        }

        // At most 310 wide, and narrower areas keep a 12-pixel margin on each side.
        int panelWidth = Math.min(310, width - 24);
        int panelHeight = 45;
        int x = left + (width - panelWidth) / 2;
        // Sits 95 above the bottom edge and starts up to 5 lower, rising over the first 180 units;
        // at age 90 the offset is round(2.5) = 3.
        int y = top + height - 95
                + (int) Math.round(5 * (1 - Math.min(1, age / 180.0)));
        int accent = kind.equals("crafted") ? 0xFFCE7B : 0x76E1D1;
        Font font = Minecraft.m_91087_().f_91062_;

        graphics.m_280168_().m_85836_();
        // The z shift of 400 applies only to the panel's drawing and is undone by the m_85849_
        // call at the end.
        graphics.m_280168_().m_252880_(0.0F, 0.0F, 400.0F);
        graphics.m_280509_(x, y, x + panelWidth, y + panelHeight, tint(0x0B2029, alpha));
        graphics.m_280637_(x, y, panelWidth, panelHeight, tint(accent, alpha * 0.8));
        graphics.m_280509_(x, y, x + 3, y + panelHeight, tint(accent, alpha));

        // Draws the check mark as 2×2 squares: a 4-step stroke going down, then an 8-step stroke
        // going up.
        for (int i = 0; i < 4; i++) {
            graphics.m_280509_(x + 12 + i, y + 20 + i, x + 14 + i, y + 22 + i, tint(accent, alpha));
        }
        for (int i = 0; i < 8; i++) {
            graphics.m_280509_(x + 16 + i, y + 23 - i, x + 18 + i, y + 25 - i, tint(accent, alpha));
        }

        graphics.m_280614_(font, StationScreen.tr("result." + kind), x + 33, y + 8,
                tint(accent, alpha), false);
        // The name is cut to fit the space right of the 33-pixel text inset, less a margin.
        String label = font.m_92834_(name.getString(), panelWidth - 44);
        graphics.m_280056_(font, label, x + 33, y + 22, tint(0xE0EEF1, alpha), false);

        // The bar grows across the panel over the first 500 units; at width 310 and age 250 it is
        // (306 × 0.5) = 153 wide.
        int reveal = (int) ((panelWidth - 4) * Math.min(1, age / 500.0));
        graphics.m_280509_(x + 2, y + panelHeight - 3, x + 2 + reveal, y + panelHeight - 2,
                tint(accent, alpha * 0.65));
        graphics.m_280168_().m_85849_();
    }
}
