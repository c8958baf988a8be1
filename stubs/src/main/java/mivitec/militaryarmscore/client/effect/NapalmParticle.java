// Replacement for military-arms-core's NapalmParticle, written from its callers in this mod; not the real class.
package mivitec.militaryarmscore.client.effect;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.world.phys.Vec3;

// A burning patch resting on the ground.
public class NapalmParticle extends TextureSheetParticle {
    private static SpriteSet sprites;

    public NapalmParticle(ClientLevel level, Vec3 position, float scale, int lifetime) {
        super(level, position.f_82479_, position.f_82480_, position.f_82481_);
        this.f_107225_ = Math.max(1, lifetime);
        this.f_107663_ = 0.25F * scale;
    }

    @Override public ParticleRenderType m_7556_() { return PlumeRenderType.INSTANCE; }

    public static void sprites(SpriteSet set) { sprites = set; }
}
