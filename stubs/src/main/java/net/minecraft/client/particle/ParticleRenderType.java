// Stand-in for Minecraft's ParticleRenderType; not the real class. Particles only name their sheet here.
package net.minecraft.client.particle;

public interface ParticleRenderType {
}
