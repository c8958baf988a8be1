// Replacement for military-arms-core's PlumeRenderType, written from its callers in this mod; not the real class.
package mivitec.militaryarmscore.client.effect;

import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.ShaderInstance;

// Translucent particle sheet drawn with the plume shader once it is loaded.
public final class PlumeRenderType implements ParticleRenderType {
    public static final PlumeRenderType INSTANCE = new PlumeRenderType();
    private static volatile ShaderInstance shader;

    public static void shader(ShaderInstance loaded) { shader = loaded; }

    public static ShaderInstance shader() { return shader; }

    @Override public String toString() { return "military_arms_core:plume"; }

    private PlumeRenderType() {}
}
