// Stand-in for Minecraft's AbstractSoundInstance; not the real class. Plain sound parameters.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected final ResourceLocation f_119570_;
    protected final SoundSource f_119571_;
    protected float f_119573_ = 1F;
    protected float f_119574_ = 1F;
    protected double f_119575_;
    protected double f_119576_;
    protected double f_119577_;
    protected boolean f_119578_;
    protected int f_119579_;

    /**
     * The random source is ignored here, whereas Minecraft keeps it to choose among the event's
     * sound variants.
     */
    protected AbstractSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
        this.f_119570_ = sound.m_11660_();
        this.f_119571_ = source;
    }

    @Override
    public boolean m_7775_() {
        return f_119578_;
    }

    @Override
    public double m_7772_() {
        return f_119575_;
    }

    @Override
    public double m_7780_() {
        return f_119576_;
    }

    @Override
    public double m_7778_() {
        return f_119577_;
    }
}
