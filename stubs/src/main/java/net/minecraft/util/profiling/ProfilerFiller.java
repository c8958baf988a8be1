// Stand-in for Minecraft's ProfilerFiller; not the real class. Profiling is not done here.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    ProfilerFiller EMPTY = new ProfilerFiller() {};
}
