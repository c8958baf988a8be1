// Stand-in for Minecraft's ItemTransform; not the real class. Only the identity transform exists here.
package net.minecraft.client.renderer.block.model;

import com.mojang.blaze3d.vertex.PoseStack;

public class ItemTransform {
    public static final ItemTransform f_111754_ = new ItemTransform();

    public void m_111763_(boolean leftHand, PoseStack pose) {
    }
}
