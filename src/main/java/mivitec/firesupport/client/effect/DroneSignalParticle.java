/*
 * Defines a client-side spark particle. The constructor takes its position and velocity from two
 * vectors and fixes its colour, size and sprite. Each tick it recomputes f_107230_ and f_107663_
 * from the ratio of f_107224_ to f_107225_. Its brightness, group and render type stay constant.
 */
package mivitec.firesupport.client.effect;

import mivitec.militaryarmscore.client.effect.PlumeParticle;
import mivitec.militaryarmscore.client.effect.PlumeRenderType;

import java.util.Optional;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.ParticleGroup;
import net.minecraft.world.phys.Vec3;

/** Short-lived cyan spark that fades out and shrinks over its lifetime. */
public final class DroneSignalParticle extends TextureSheetParticle {

    /**
     * One group object is shared by every instance, so all of these particles report the same
     * group, built with 192.
     */
    private static final ParticleGroup GROUP = new ParticleGroup(192);

    public DroneSignalParticle(ClientLevel level, Vec3 origin, Vec3 velocity) {
        super(level, origin.f_82479_, origin.f_82480_, origin.f_82481_);
        this.f_107215_ = velocity.f_82479_;
        this.f_107216_ = velocity.f_82480_;
        this.f_107217_ = velocity.f_82481_;
        this.f_107225_ = 12;
        this.f_172258_ = 0.94F;
        this.f_107219_ = false;
        this.f_107663_ = 0.07F;
        this.m_107253_(0.18F, 0.85F, 1.0F);
        this.m_108337_(PlumeParticle.sparkSprite());
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // For example, with f_107225_ = 12 and f_107224_ = 6, t = 0.5, so f_107230_ becomes 0.25
        // and f_107663_ becomes 0.056.
        float t = (float) this.f_107224_ / this.f_107225_;
        // Squaring makes the fade quadratic: it falls from 1 at t = 0 to 0 at t = 1 and drops
        // fastest early.
        this.f_107230_ = (1.0F - t) * (1.0F - t);
        // Shrinks linearly from 0.07 at t = 0 to 0.042 (60 percent) at t = 1.
        this.f_107663_ = 0.07F * (1.0F - 0.4F * t);
    }

    /** Always rendered at full brightness. */
    @Override
    public int m_6355_(float partialTick) {
        return 0xF000F0;
    }

    @Override
    public Optional<ParticleGroup> m_142654_() {
        return Optional.of(GROUP);
    }

    @Override
    public ParticleRenderType m_7556_() {
        return PlumeRenderType.INSTANCE;
    }
}
