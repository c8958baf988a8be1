// Stand-in for Minecraft's ParticleTypes; not the real class. Only the two types the mod names.
package net.minecraft.core.particles;

public final class ParticleTypes {
    private ParticleTypes() {}

    /** smoke used where napalm is quenched */
    public static final SimpleParticleType f_123796_ = new SimpleParticleType(false);
    /** used by the satellite beam client effect */
    public static final SimpleParticleType f_123810_ = new SimpleParticleType(false);
}
