/*
 * Plays a looping laser sound at a point that follow can move, fading in after creation and fading
 * out once release is called, then stopping itself. It also stops as soon as the client's level is
 * no longer the one it was made for. dispose stops it at once without waiting for the fade.
 */
package mivitec.firesupport.client.satellite;

import mivitec.firesupport.FireSupport;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

final class HeliosLoopSound extends AbstractTickableSoundInstance {
    private final ClientLevel world;
    private boolean ending;
    private int age;

    HeliosLoopSound(ClientLevel world, Vec3 at) {
        super(FireSupport.HELIOS_LASER_LOOP.get(), SoundSource.PLAYERS, SoundInstance.m_235150_());
        this.world = world;
        this.f_119578_ = true;
        this.f_119579_ = 0;
        this.f_119573_ = 0.01F;
        this.f_119574_ = 1F;
        follow(at);
    }

    void follow(Vec3 at) {
        f_119575_ = at.f_82479_;
        f_119576_ = at.f_82480_;
        f_119577_ = at.f_82481_;
    }

    void release() { ending = true; }
    void dispose() {
        m_119609_();
        Minecraft.m_91087_().m_91106_().m_120399_(this);
    }

    @Override public boolean m_7784_() { return true; }
    @Override
    public void m_7788_() {
        if (Minecraft.m_91087_().f_91073_ != world) { m_119609_(); return; }
        // Fade in while active, fade out after release, with a slight pitch wobble.
        f_119573_ = ending ? Math.max(0F, f_119573_ - 0.10F) : Math.min(0.80F, f_119573_ + 0.08F);
        // Pitch swings 0.008 either side of 1.0, with a period of 2π / 0.12, about 52 ticks.
        f_119574_ = 1F + 0.008F * (float) Math.sin(++age * 0.12);
        if (ending && f_119573_ <= 0) m_119609_();
    }
}
