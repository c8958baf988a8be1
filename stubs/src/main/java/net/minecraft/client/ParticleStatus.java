// Stand-in for Minecraft's ParticleStatus; not the real class.
package net.minecraft.client;

public enum ParticleStatus {
    ALL, MINIMAL
}
