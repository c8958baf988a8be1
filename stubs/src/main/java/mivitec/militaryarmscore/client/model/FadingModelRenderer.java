// Replacement for military-arms-core's FadingModelRenderer, written from its callers in this mod; not the real class.
package mivitec.militaryarmscore.client.model;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;

// Model renderer with an opacity fade: it poses the model through applyRotations and skips it
// when fully faded. No geometry is drawn on the stand-in renderer.
public class FadingModelRenderer<T extends Entity> extends EntityRenderer<T> {
    private final MilitaryGeoModel<T> model;

    public FadingModelRenderer(EntityRendererProvider.Context context, MilitaryGeoModel<T> model) {
        super(context);
        this.model = model;
    }

    protected void applyRotations(T entity, PoseStack pose, float ageInTicks, float yaw, float partialTick) {}

    protected float modelOpacity(T entity, float partialTick) { return 1.0F; }

    protected boolean translucent(T entity, float partialTick) { return modelOpacity(entity, partialTick) < 1.0F; }

    @Override
    public void m_7392_(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        float opacity = modelOpacity(entity, partialTick);
        if (!(opacity > 0.0F)) return;
        pose.m_85836_();
        applyRotations(entity, pose, entity.f_19797_ + partialTick, yaw, partialTick);
        model.asset(entity);
        translucent(entity, partialTick);
        pose.m_85849_();
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
    }
}
