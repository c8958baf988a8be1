/*
 * Draws BeaconEntity instances of the beacon, drone, gunship and round kinds through the shared
 * fading model renderer, picking the model asset by kind and profile. m_7392_ first asks showModel
 * whether anything is drawn, then adjusts the pose by kind inside a push and pop pair. Drones are
 * shrunk, beacons get a rebuilt light value and are shifted onto their attachment point when
 * stuck, and some rounds are scaled from the profile's flight radius. The base renderer calls back
 * into applyRotations and modelOpacity for orientation and fading.
 */
package mivitec.firesupport.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import mivitec.firesupport.client.effect.ClientTracers;
import mivitec.firesupport.common.beacon.BeaconEntity;
import mivitec.militaryarmscore.client.model.FadingModelRenderer;
import mivitec.militaryarmscore.client.model.MilitaryGeoModel;
import mivitec.militaryarmscore.client.model.MilitaryModels;
import mivitec.militaryarmscore.client.model.ModelTransforms;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class BeaconRenderer extends FadingModelRenderer<BeaconEntity> {
    public BeaconRenderer(EntityRendererProvider.Context context) {
        super(context, new Model());
        f_114477_ = 0f;
    }

    @Override
    protected void applyRotations(BeaconEntity entity, PoseStack pose, float animationTime, float yaw,
                                  float partialTick) {
        // A stuck BEACON faces its surface normal; everything else faces along its
        // interpolated flight yaw and pitch.
        if (entity.kind() == BeaconEntity.BEACON && entity.stuck()) {
            ModelTransforms.direction(pose, entity.worldNormal(partialTick));
        } else {
            ModelTransforms.flight(pose, Mth.m_14189_(partialTick, entity.f_19859_, entity.m_146908_()),
                Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_()));
        }
    }

    /**
     * Without a profile nothing is drawn, and kinds other than ROUND always show. A round shows
     * only when ClientTracers has no flight for its id and it is not a small inert round:
     * hitRadius 0.3 with blast 0 is hidden, while hitRadius 0.3 with blast 2, or hitRadius 0.5, is
     * shown.
     */
    public static boolean showModel(BeaconEntity entity) {
        return entity.profile != null && (entity.kind() != BeaconEntity.ROUND || (!ClientTracers.hasFlight(entity.m_19879_())
            && (!(entity.profile.hitRadius() < 0.4) || entity.profile.blast() != 0)));
    }

    @Override
    public void m_7392_(BeaconEntity entity, float entityYaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight) {
        if (!showModel(entity)) return;
        Minecraft mc = Minecraft.m_91087_();
        // Skip the owner's own loose beacon when it sits right at the first-person camera.
        if (entity.kind() == BeaconEntity.BEACON && !entity.stuck() && mc.f_91074_ != null
            && mc.f_91074_.m_20148_().equals(entity.owner) && mc.m_91288_() == mc.f_91074_
            && mc.f_91066_.m_92176_().m_90612_()) {
            // The squared distance is compared with 0.35 squared, so the beacon is skipped when
            // its position at this partialTick lies within 0.35 of the camera position.
            Vec3 center = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
                Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
                Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
            if (center.m_82557_(mc.f_91063_.m_109153_().m_90583_()) < 0.35D * 0.35D) return;
        }
        // The early returns above come before this push, and every push is matched by the pop
        // after super's call, so the scale and offset apply only to this entity.
        pose.m_85836_();
        if (entity.kind() == BeaconEntity.DRONE) pose.m_85841_(0.72F, 0.72F, 0.72F);
        if (entity.kind() == BeaconEntity.BEACON) {
            // packedLight is rebuilt with 12 as one component and the other taken from the
            // incoming value.
            packedLight = LightTexture.m_109885_(12, LightTexture.m_109894_(packedLight));
            if (entity.stuck() && entity.attachedId() != null) {
                Vec3 target = entity.attachmentPoint(partialTick);
                // The offset is the attachment point minus the entity's own position at this
                // partialTick, so the model is drawn where it is attached rather than where the
                // entity sits.
                pose.m_85837_(target.f_82479_ - Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
                    target.f_82480_ - Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
                    target.f_82481_ - Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
            }
        } else if (entity.kind() == BeaconEntity.ROUND
            && (entity.profile.blast() == 0 || entity.profile.kineticVisual())) {
            // With kineticVisual, flightRadius 0.1875 gives a scale of 1.0; without it,
            // flightRadius 0.5 gives 1.1. Kinetic visuals also replace the light with the fixed
            // value 15728880.
            float scale = (float) (entity.profile.flightRadius()
                * (entity.profile.kineticVisual() ? 1.0D / 0.1875D : 2.2D));
            pose.m_85841_(scale, scale, scale);
            if (entity.profile.kineticVisual()) packedLight = 15728880;
        }
        super.m_7392_(entity, entityYaw, partialTick, pose, buffers, packedLight);
        pose.m_85849_();
    }

    @Override
    protected float modelOpacity(BeaconEntity entity, float partialTick) {
        // Only drones fade; every other kind is drawn fully opaque.
        return entity.kind() == BeaconEntity.DRONE ? entity.droneOpacity(partialTick) : 1F;
    }

    private static final class Model extends MilitaryGeoModel<BeaconEntity> {
        Model() {
            super(entity -> MilitaryModels.asset(name(entity)));
        }

        private static String name(BeaconEntity entity) {
            return switch (entity.kind()) {
                // A gunship uses the heavy model only when its carrier string equals HEAVY; with
                // no profile it gets the light model.
                case BeaconEntity.GUNSHIP -> entity.profile != null
                    && entity.profile.carrier().equals("HEAVY") ? "gunship_heavy" : "gunship_light";
                case BeaconEntity.DRONE -> "support_drone";
                // Rounds given the missile asset never enter the flight-radius scaling in m_7392_,
                // since that branch needs blast 0 or kineticVisual.
                case BeaconEntity.ROUND -> entity.profile != null && entity.profile.blast() > 0
                    && !entity.profile.kineticVisual() ? "missile" : "shell";
                // Covers BEACON and any unlisted kind.
                default -> "sticky_beacon";
            };
        }
    }
}
