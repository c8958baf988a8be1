// Stand-in for Minecraft's ParticleGroup; not the real class.
package net.minecraft.core.particles;

public class ParticleGroup {
    private final int limit;

    public ParticleGroup(int limit) { this.limit = limit; }

    /** getLimit */
    public int m_175819_() { return limit; }
}
