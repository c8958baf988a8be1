// Stand-in for Minecraft's ItemRenderer; not the real class. Every item has the plain model.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemRenderer {
    private static final BakedModel PLAIN = new BakedModel() {
    };

    public BakedModel m_174264_(ItemStack stack, Level level, LivingEntity entity, int seed) {
        return PLAIN;
    }
}
