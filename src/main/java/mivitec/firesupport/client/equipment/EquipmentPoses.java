/*
 * Supplies third-person arm poses and first-person hand transforms for support equipment. kind()
 * sorts each item into one of four categories, and getArmPose picks a pose from that category and
 * from whether the item is held two-handed. The two-handed poses call off(), which works out where
 * the held item's grip lands in model space and turns the other arm toward it.
 * applyForgeHandTransform builds a low first-person stance, adds aiming offsets for designators
 * and the artillery marker, and draws the designation laser last.
 */
package mivitec.firesupport.client.equipment;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import mivitec.firesupport.FireSupport;
import mivitec.firesupport.client.targeting.DesignationLaser;
import mivitec.firesupport.common.beacon.BeaconGunItem;
import mivitec.firesupport.common.pattern.SupportKind;
import mivitec.firesupport.common.satellite.SatelliteItem;
import mivitec.firesupport.common.strike.SupportItem;
import mivitec.firesupport.common.targeting.MarkerThrowMath;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import org.joml.Vector3f;

public final class EquipmentPoses implements IClientItemExtensions {
    private enum Kind { GUN, DESIGNATOR, TERMINAL, MARKER }
    /**
     * Artillery support items become markers, air strikes become terminals, and any other support
     * item counts as a designator. Every other item throws, so both overrides fail for items
     * outside these classes.
     */
    private static Kind kind(ItemStack stack) {
        if (stack.m_41720_() instanceof BeaconGunItem) return Kind.GUN;
        if (stack.m_41720_() instanceof SatelliteItem) return Kind.DESIGNATOR;
        if (stack.m_41720_() instanceof SupportItem support) {
            if (support.kind.isAirStrike()) return Kind.TERMINAL;
            return support.kind == SupportKind.ARTILLERY ? Kind.MARKER : Kind.DESIGNATOR;
        }
        throw new IllegalArgumentException("Not support equipment");
    }

    // Custom arm poses; the two-handed variants also turn the off arm toward the held item's grip.
    private static final HumanoidModel.ArmPose AIM = HumanoidModel.ArmPose.create("FIRE_SUPPORT_AIM",
            false, (model,entity,arm)->aim(model,arm,null));
    /**
     * GUN and TERMINAL_SUPPORTED are flagged two-handed and pass the main-hand item, so off() can
     * aim the other arm at its grip.
     */
    private static final HumanoidModel.ArmPose GUN = HumanoidModel.ArmPose.create("FIRE_SUPPORT_GUN",
            true, (model,entity,arm)->aim(model,arm,entity.m_21205_()));
    private static final HumanoidModel.ArmPose TERMINAL = HumanoidModel.ArmPose.create(
            "FIRE_SUPPORT_TERMINAL", false,
            (model,entity,arm)->tablet(model,arm,null));
    private static final HumanoidModel.ArmPose TERMINAL_SUPPORTED = HumanoidModel.ArmPose.create(
            "FIRE_SUPPORT_TERMINAL_SUPPORTED", true,
            (model,entity,arm)->tablet(model,arm,entity.m_21205_()));
    private static final HumanoidModel.ArmPose MARKER = HumanoidModel.ArmPose.create(
            "FIRE_SUPPORT_MARKER", false, (model,entity,arm) -> {
                ModelPart hand = arm == HumanoidArm.RIGHT ? model.f_102811_ : model.f_102812_;
                int side = arm == HumanoidArm.RIGHT ? 1 : -1;
                // While the artillery marker is charging in this arm, raise it further as the charge builds.
                boolean charging = entity.m_6117_()
                        && entity.m_21211_().m_41720_() == FireSupport.ARTILLERY.get()
                        && (entity.m_7655_() == InteractionHand.MAIN_HAND
                        ? entity.m_5737_() : entity.m_5737_().m_20828_()) == arm;
                float charge = charging ? (float) MarkerThrowMath.fraction(entity.m_21252_()) : 0F;
                // At half charge the arm pitch is -1.05 - 0.35 = -1.40 rad; without a charge it
                // rests at -0.75.
                hand.f_104203_ = charging ? -1.05F - charge * 0.7F : -0.75F;
                hand.f_104204_ = charging ? model.f_102808_.f_104204_ : -side * 0.08F;
                hand.f_104205_ = side * (charging ? -0.08F : 0.03F);
            });

    private static void aim(HumanoidModel<?> model, HumanoidArm arm, ItemStack heldItem) {
        boolean both = heldItem != null;
        ModelPart primary = arm == HumanoidArm.RIGHT ? model.f_102811_ : model.f_102812_;
        ModelPart off = arm == HumanoidArm.RIGHT ? model.f_102812_ : model.f_102811_;
        int side = arm == HumanoidArm.RIGHT ? 1 : -1;
        // The aiming arm follows the head's pitch and yaw, turned inward by 0.42 rad when
        // two-handed or 0.10 rad when one-handed.
        primary.f_104203_ = -1.22F + model.f_102808_.f_104203_;
        primary.f_104204_ = model.f_102808_.f_104204_ - side * (both ? 0.42F : 0.10F);
        primary.f_104205_ = 0F;
        // Grip coordinates are in item-model pixels, 16 to a block.
        if (both) off(model, arm, heldItem, new Vec3(6.5,6.8,9.0));
    }

    private static void tablet(HumanoidModel<?> model, HumanoidArm arm, ItemStack heldItem) {
        boolean both = heldItem != null;
        ModelPart primary = arm == HumanoidArm.RIGHT ? model.f_102811_ : model.f_102812_;
        ModelPart off = arm == HumanoidArm.RIGHT ? model.f_102812_ : model.f_102811_;
        int side = arm == HumanoidArm.RIGHT ? 1 : -1;
        // Unlike aim(), the tablet pose ignores the head and keeps a fixed pitch and yaw.
        primary.f_104203_ = -1.05F;
        primary.f_104204_ = -side * 0.28F;
        primary.f_104205_ = 0F;
        if (both) off(model, arm, heldItem, new Vec3(4.5,3.8,11.5));
    }

    /**
     * Repeats the render chain that places a held item: the arm transform, two rotations, a hand
     * offset, the baked model's third-person display transform, then a shift to the model's
     * corner. It then carries the grip point through that chain into model space.
     */
    private static void off(HumanoidModel<?> model, HumanoidArm arm, ItemStack heldItem, Vec3 grip) {
        ModelPart off = arm == HumanoidArm.RIGHT ? model.f_102812_ : model.f_102811_;
        PoseStack pose = new PoseStack();
        model.m_6002_(arm, pose);
        pose.m_252781_(Axis.f_252529_.m_252977_(-90F));
        pose.m_252781_(Axis.f_252436_.m_252977_(180F));
        pose.m_85837_(arm == HumanoidArm.RIGHT ? 0.0625 : -0.0625, 0.125, -0.625);
        ItemDisplayContext context = arm == HumanoidArm.RIGHT
                ? ItemDisplayContext.THIRD_PERSON_RIGHT_HAND : ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
        // The baked model for the exact stack is needed so its own display transform matches where
        // the item is drawn.
        BakedModel nested = Minecraft.m_91087_().m_91291_().m_174264_(heldItem, null, null, 0);
        nested.m_7442_().m_269404_(context).m_111763_(arm == HumanoidArm.LEFT, pose);
        pose.m_85837_(-0.5, -0.5, -0.5);
        // Left arms mirror the grip along X, so a grip at x 6.5 becomes 9.5, and each pixel value
        // is divided by 16.
        Vector3f attach = new Vector3f((float)(arm == HumanoidArm.LEFT ? 16 - grip.f_82479_ : grip.f_82479_) / 16F,
                (float)grip.f_82480_ / 16F, (float)grip.f_82481_ / 16F).mulPosition(pose.m_85850_().m_252922_());
        // Part pivots are stored in pixels, so they are divided by 16 to match the transformed
        // point.
        double dx = attach.x - off.f_104200_ / 16.0, dy = attach.y - off.f_104201_ / 16.0, dz = attach.z - off.f_104202_ / 16.0;
        // Pitch comes from the angle between the Y axis and the offset, and yaw from the offset's
        // horizontal heading, so the off arm points along the offset.
        off.f_104203_ = (float)-Math.atan2(Math.hypot(dx, dz), dy);
        off.f_104204_ = (float)Math.atan2(-dx, -dz);
        off.f_104205_ = 0F;
    }

    @Override public HumanoidModel.ArmPose getArmPose(LivingEntity entity, InteractionHand hand, ItemStack item) {
        // Two-handed only when used in the main hand with an empty offhand; offhand use always
        // gets the one-handed pose.
        boolean both = hand == InteractionHand.MAIN_HAND && entity.m_21206_().m_41619_();
        return switch (kind(item)) {
            case GUN -> both ? GUN : AIM;
            case DESIGNATOR -> AIM;
            case TERMINAL -> both ? TERMINAL_SUPPORTED : TERMINAL;
            case MARKER -> MARKER;
        };
    }

    @Override public boolean applyForgeHandTransform(PoseStack pose, LocalPlayer player,
            HumanoidArm arm, ItemStack stack, float partial, float pitch, float swing) {
        int side = arm == HumanoidArm.RIGHT ? 1 : -1;
        Kind kind = kind(stack);
        // sw is sin(sqrt(swing) * pi): 0 at rest and at the end of a swing, and 1 at swing 0.25.
        float sw = Mth.m_14031_(Mth.m_14116_(swing) * (float)Math.PI);
        // Low first-person stance with a small, uniform swing offset.
        pose.m_85837_(side * (0.56 - 0.045 * sw), -0.52 - 0.6 * pitch + 0.035 * sw,
                -0.72 + 0.025 * sw);
        pose.m_252781_(Axis.f_252436_.m_252977_(side * -7 * sw));
        pose.m_252781_(Axis.f_252529_.m_252977_(-9F * sw));
        boolean aiming = DesignationLaser.using(player, arm, stack);
        // Offset and cant the designator slightly while aiming.
        if (aiming && kind == Kind.DESIGNATOR) {
            pose.m_85837_(-side * 0.035, 0.025, -0.025);
            pose.m_252781_(Axis.f_252529_.m_252977_(-2F));
        }
        if (aiming && kind == Kind.MARKER) {
            // Adding the partial tick to the use ticks makes the raise smooth between ticks.
            float charge = (float) MarkerThrowMath.fraction(player.m_21252_() + partial);
            pose.m_85837_(side * 0.025 * charge, 0.06 * charge, 0.02 * charge);
            pose.m_252781_(Axis.f_252529_.m_252977_(-10F * charge));
        }
        // The laser is drawn after every transform, so it starts from the designator's final
        // position.
        if (kind == Kind.DESIGNATOR && aiming) DesignationLaser.firstPerson(pose, player, arm, stack, partial);
        // Returning true tells Forge to skip the vanilla hand transform, so only this stance
        // applies.
        return true;
    }
}
