// Stand-in for Minecraft's LightTexture packing helpers; not the real class.
package net.minecraft.client.renderer;

public final class LightTexture {
    public static int m_109885_(int block, int sky) {
        return block << 4 | sky << 20;
    }

    public static int m_109894_(int packed) {
        return packed >> 20 & 0xFFFF;
    }

    private LightTexture() {
    }
}
