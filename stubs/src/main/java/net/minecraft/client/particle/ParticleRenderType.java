// Stand-in for Minecraft's ParticleRenderType; not the real class. Particles only name their sheet here.
package net.minecraft.client.particle;

public interface ParticleRenderType {
    ParticleRenderType f_107430_ = new Plain("PARTICLE_SHEET_OPAQUE");
    ParticleRenderType f_107431_ = new Plain("PARTICLE_SHEET_TRANSLUCENT");

    record Plain(String name) implements ParticleRenderType {
    }
}
