// Stand-in for Minecraft's SoundInstance; not the real class.
package net.minecraft.client.resources.sounds;

import net.minecraft.util.RandomSource;

public interface SoundInstance {
    static RandomSource m_235150_() {
        return RandomSource.m_216327_();
    }

    boolean m_7775_();

    double m_7772_();

    double m_7780_();

    double m_7778_();

    default boolean m_7784_() {
        return false;
    }
}
