// Stand-in for Minecraft's RenderType; not the real class. A named render state.
package net.minecraft.client.renderer;

public class RenderType {
    private static final RenderType GUI = new RenderType("gui");
    private final String name;

    public RenderType(String name) {
        this.name = name;
    }

    public static RenderType m_285907_() {
        return GUI;
    }

    @Override
    public String toString() {
        return "RenderType[" + name + "]";
    }
}
