// Replacement for military-arms-core's PlumeParticle, written from its callers in this mod; not the real class.
package mivitec.militaryarmscore.client.effect;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.phys.Vec3;

// Smoke, fire and dust plumes: drift, slow down, grow and fade over their lifetime.
public class PlumeParticle extends TextureSheetParticle {
    public enum Style { SMOKE, FIRE, DUST }

    private static SpriteSet smoke, fire, dust;
    private final Style style;
    private final Vec3 drift;
    private final float scale;

    public PlumeParticle(ClientLevel level, Vec3 position, Vec3 velocity, float scale, int lifetime, Style style, Vec3 drift) {
        super(level, position.f_82479_, position.f_82480_, position.f_82481_);
        this.f_107215_ = velocity.f_82479_;
        this.f_107216_ = velocity.f_82480_;
        this.f_107217_ = velocity.f_82481_;
        this.f_107225_ = Math.max(1, lifetime);
        this.f_107663_ = 0.2F * scale;
        this.style = style;
        this.drift = drift == null ? Vec3.f_82478_ : drift;
        this.scale = scale;
    }

    @Override public void m_5989_() {
        super.m_5989_();
        this.f_107215_ = this.f_107215_ * 0.92 + drift.f_82479_ * 0.01;
        this.f_107216_ = this.f_107216_ * 0.92 + drift.f_82480_ * 0.01 + (style == Style.DUST ? -0.002 : 0.004);
        this.f_107217_ = this.f_107217_ * 0.92 + drift.f_82481_ * 0.01;
        float t = (float) this.f_107224_ / this.f_107225_;
        this.f_107663_ = 0.2F * scale * (1 + t);
        this.f_107230_ = 1 - t;
    }

    @Override public ParticleRenderType m_7556_() { return PlumeRenderType.INSTANCE; }

    public static void sprites(SpriteSet sprites) { smoke = sprites; }
    public static void fireSprites(SpriteSet sprites) { fire = sprites; }
    public static void dustSprites(SpriteSet sprites) { dust = sprites; }

    public static boolean ready() { return smoke != null; }

    // The stand-in atlas holds no images, so there is no sprite to hand out.
    public static TextureAtlasSprite sparkSprite() { return null; }
}
