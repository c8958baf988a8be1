// Replacement for military-arms-core's FieldEffects, written from its callers in this mod; not the real class.
package mivitec.militaryarmscore.client.effect;

import com.mojang.blaze3d.vertex.PoseStack;

import mivitec.militaryarmscore.api.combat.DamageArea;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;

// Smoke and napalm field visuals; the renderer checks the field and draws nothing.
public class FieldEffects {
    protected FieldEffects() {}

    public static class Renderer<T extends Entity> extends EntityRenderer<T> {

        public Renderer(EntityRendererProvider.Context context) {
            super(context);
            this.f_114477_ = 0.0F;
        }

        @Override
        public void m_7392_(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
            if (!(entity instanceof DamageArea area) || area.effectPayload() == null) return;
            super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
        }
    }
}
