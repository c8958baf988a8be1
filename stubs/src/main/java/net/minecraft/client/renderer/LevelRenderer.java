// Stand-in for Minecraft's LevelRenderer; not the real class.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

public class LevelRenderer {
    private final RenderTarget translucent = new RenderTarget();

    public RenderTarget m_109830_() {
        return translucent;
    }
}
