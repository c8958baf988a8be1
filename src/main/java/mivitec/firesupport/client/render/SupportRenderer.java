/*
 * Draws SupportProjectile entities with the shared fading model renderer, choosing the model by
 * kind. m_7392_ skips bullets entirely and aircraft that have faded out, scales the rest by
 * visualScale inside a push and pop pair, and lets the base renderer call back into
 * applyRotations, modelOpacity and translucent. Markers get their own orientation: laid onto their
 * surface normal once landed and spun while airborne, while every other kind follows its flight
 * yaw and pitch.
 */
package mivitec.firesupport.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import mivitec.firesupport.common.strike.SupportProjectile;
import mivitec.militaryarmscore.client.model.FadingModelRenderer;
import mivitec.militaryarmscore.client.model.MilitaryGeoModel;
import mivitec.militaryarmscore.client.model.MilitaryModels;
import mivitec.militaryarmscore.client.model.ModelTransforms;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;

public final class SupportRenderer extends FadingModelRenderer<SupportProjectile> {
    public SupportRenderer(EntityRendererProvider.Context context) {
        super(context, new Model());
        f_114477_ = 0.25F;
    }

    @Override
    protected void applyRotations(SupportProjectile entity, PoseStack pose, float animationTime, float yaw,
                                  float partialTick) {
        if (entity.kind() == SupportProjectile.MARKER) {
            if (entity.landed()) {
                ModelTransforms.surface(pose, entity.markerNormal(), 0.28D);
            } else {
                // Tumble the marker while it is still in the air.
                pose.m_252781_(Axis.f_252436_.m_252977_(180
                    - Mth.m_14189_(partialTick, entity.f_19859_, entity.m_146908_())));
                // The angle is 25 minus 18 times the sum of f_19797_ and partialTick; at a sum of
                // 2.5 it is 25 - 45 = -20 degrees.
                pose.m_252781_(Axis.f_252529_.m_252977_(25 - (entity.f_19797_ + partialTick) * 18));
            }
            // Returning here keeps markers out of the flight rotation below.
            return;
        }
        float apparentYaw = Mth.m_14189_(partialTick, entity.f_19859_, entity.m_146908_());
        float apparentPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
        ModelTransforms.flight(pose, apparentYaw, apparentPitch);
    }

    @Override
    public void m_7392_(SupportProjectile entity, float entityYaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight) {
        if (entity.kind() == SupportProjectile.BULLET) return;
        // Written as a negated comparison, so aircraft with an opacity of 0, below 0 or NaN are
        // skipped.
        if (entity.kind() == SupportProjectile.AIRCRAFT && !(entity.aircraftOpacity(partialTick) > 0.0F)) return;
        pose.m_85836_();
        float scale = (float) entity.visualScale();
        pose.m_85841_(scale, scale, scale);
        super.m_7392_(entity, entityYaw, partialTick, pose, buffers, packedLight);
        pose.m_85849_();
    }

    @Override
    protected float modelOpacity(SupportProjectile entity, float partialTick) {
        // The value is taken for every kind; translucent below forces translucent drawing only for
        // aircraft, and other kinds follow the base class.
        return entity.aircraftOpacity(partialTick);
    }

    @Override
    protected boolean translucent(SupportProjectile entity, float partialTick) {
        return entity.kind() == SupportProjectile.AIRCRAFT || super.translucent(entity, partialTick);
    }

    private static class Model extends MilitaryGeoModel<SupportProjectile> {
        Model() {
            super(entity -> MilitaryModels.asset(name(entity)));
        }

        private static String name(SupportProjectile entity) {
            return switch (entity.kind()) {
                case SupportProjectile.MISSILE -> entity.heavyMissile() ? "heavy_missile" : "missile";
                // Bullets share the shell asset, though m_7392_ never draws them.
                case SupportProjectile.SHELL, SupportProjectile.BULLET -> "shell";
                case SupportProjectile.AIRCRAFT -> "aircraft";
                case SupportProjectile.MARKER -> "marker";
                default -> "bomb";
            };
        }
    }
}
