// Stand-in for Minecraft's EntityDimensions; not the real class.
package net.minecraft.world.entity;

public record EntityDimensions(float width, float height) {}
