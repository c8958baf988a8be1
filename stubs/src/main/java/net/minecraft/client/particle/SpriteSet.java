// Stand-in for Minecraft's SpriteSet; not the real class.
package net.minecraft.client.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

@FunctionalInterface
public interface SpriteSet {
    TextureAtlasSprite m_5819_(int age, int lifetime);
}
