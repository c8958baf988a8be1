// Stand-in for Minecraft's GuiGraphics; not the real class. Draws nothing; it keeps a pose stack and scissor
// stack and records the text it was asked to draw (text()), so what a screen or HUD shows can be read back.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource buffers = MultiBufferSource.m_109898_(new com.mojang.blaze3d.vertex.BufferBuilder(256));
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final List<String> text = new ArrayList<>();
    private int fills;

    public GuiGraphics(Minecraft minecraft) {
    }

    /** Every string drawn through this object, in order. */
    public List<String> text() {
        return text;
    }

    public PoseStack m_280168_() {
        return pose;
    }

    public MultiBufferSource.BufferSource m_280091_() {
        return buffers;
    }

    public void m_280262_() {
        buffers.m_109911_();
    }

    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        fills++;
    }

    public void m_280024_(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
        fills++;
    }

    public void m_280637_(int x, int y, int width, int height, int color) {
        m_280509_(x, y, x + width, y + 1, color);
        m_280509_(x, y + height - 1, x + width, y + height, color);
        m_280509_(x, y + 1, x + 1, y + height - 1, color);
        m_280509_(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    private int draw(Font font, String value, int x) {
        text.add(value);
        return x + font.m_92895_(value);
    }

    public int m_280056_(Font font, String value, int x, int y, int color, boolean shadow) {
        return value == null ? 0 : draw(font, value, x);
    }

    public int m_280614_(Font font, Component value, int x, int y, int color, boolean shadow) {
        return draw(font, value.getString(), x);
    }

    public int m_280649_(Font font, FormattedCharSequence value, int x, int y, int color, boolean shadow) {
        return draw(font, value.text(), x);
    }

    public int m_280488_(Font font, String value, int x, int y, int color) {
        return m_280056_(font, value, x, y, color, true);
    }

    public int m_280430_(Font font, Component value, int x, int y, int color) {
        return m_280614_(font, value, x, y, color, true);
    }

    public void m_280137_(Font font, String value, int x, int y, int color) {
        m_280488_(font, value, x - font.m_92895_(value) / 2, y, color);
    }

    public void m_280653_(Font font, Component value, int x, int y, int color) {
        m_280430_(font, value, x - font.m_92852_(value) / 2, y, color);
    }

    /**
     * This only records the tooltip text; Minecraft's renderTooltip draws a framed box next to x,
     * y.
     */
    public void m_280557_(Font font, Component value, int x, int y) {
        text.add(value.getString());
    }

    public void m_280588_(int x1, int y1, int x2, int y2) {
        // Nothing is clipped, and a nested area is not intersected with the enclosing one as in
        // Minecraft's scissor stack, so text outside it is still recorded.
        scissors.push(new int[] {x1, y1, x2, y2});
    }

    public void m_280618_() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
    }

    /**
     * The item is neither drawn nor recorded.
     */
    public void m_280480_(ItemStack stack, int x, int y) {
    }
}
