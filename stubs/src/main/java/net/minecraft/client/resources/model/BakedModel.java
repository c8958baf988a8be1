// Stand-in for Minecraft's BakedModel; not the real class.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.model.ItemTransforms;

public interface BakedModel {
    default ItemTransforms m_7442_() {
        return ItemTransforms.f_111786_;
    }
}
