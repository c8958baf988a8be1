// Stand-in for Minecraft's SoundManager; not the real class. Keeps the playing sounds, ticks the tickable ones
// and drops stopped ones; nothing is heard. A one-shot sound counts as playing for the tick it starts.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();
    private long started;

    public void m_120367_(SoundInstance sound) {
        if (sound instanceof TickableSoundInstance tickable && tickable.m_7801_()) return;
        if (!playing.contains(sound)) playing.add(sound);
        started++;
    }

    public void m_120399_(SoundInstance sound) {
        playing.remove(sound);
    }

    public boolean m_120403_(SoundInstance sound) {
        return playing.contains(sound);
    }

    public void m_120389_() {
        for (SoundInstance sound : List.copyOf(playing)) {
            if (sound instanceof TickableSoundInstance tickable) {
                tickable.m_7788_();
                if (tickable.m_7801_()) playing.remove(sound);
            } else if (!sound.m_7775_()) {
                playing.remove(sound);
            }
        }
    }

}
