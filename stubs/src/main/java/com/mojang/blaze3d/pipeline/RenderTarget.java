// Stand-in for Mojang's RenderTarget; not the real class.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public void m_83947_(boolean setViewport) {
    }
}
