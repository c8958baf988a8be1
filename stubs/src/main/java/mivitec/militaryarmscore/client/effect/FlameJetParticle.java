// Replacement for military-arms-core's FlameJetParticle, written from its callers in this mod; not the real class.
package mivitec.militaryarmscore.client.effect;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.world.phys.Vec3;

// A flame puff travelling from `from` toward `to` over its short life.
public class FlameJetParticle extends TextureSheetParticle {
    private static SpriteSet sprites;

    public FlameJetParticle(ClientLevel level, Vec3 from, Vec3 to, double near, double width, double speed, double opacity, double spin) {
        super(level, from.f_82479_, from.f_82480_, from.f_82481_);
        this.f_107225_ = 8;
        Vec3 step = to.m_82546_(from).m_82490_(1.0 / this.f_107225_);
        this.f_107215_ = step.f_82479_;
        this.f_107216_ = step.f_82480_;
        this.f_107217_ = step.f_82481_;
        this.f_107663_ = (float) Math.max(0.05, Math.max(near, width) * 0.5);
    }

    @Override public ParticleRenderType m_7556_() { return PlumeRenderType.INSTANCE; }

    public static void sprites(SpriteSet set) { sprites = set; }
}
