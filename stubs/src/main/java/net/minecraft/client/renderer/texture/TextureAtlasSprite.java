// Stand-in for Minecraft's TextureAtlasSprite; not the real class (the stand-in atlas holds no images).
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
}
