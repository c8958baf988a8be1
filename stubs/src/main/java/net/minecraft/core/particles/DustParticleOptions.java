// Stand-in for Minecraft's DustParticleOptions; not the real class.
package net.minecraft.core.particles;

import org.joml.Vector3f;

/**
 * Scale is stored unclamped here; Minecraft clamps it.
 */
public class DustParticleOptions implements ParticleOptions {
    public static final ParticleType<DustParticleOptions> TYPE = new ParticleType<>(false) {};
    private final Vector3f color;
    private final float scale;

    public DustParticleOptions(Vector3f color, float scale) {
        this.color = new Vector3f(color);
        this.scale = scale;
    }

    @Override public ParticleType<?> m_6012_() { return TYPE; }
}
