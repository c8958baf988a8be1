// Stand-in for Minecraft's HumanoidModel (with Forge's ArmPose.create); not the real class.
package net.minecraft.client.model;

import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.client.IArmPoseTransformer;

/**
 * Only the head and arms are looked up and nothing is animated; the game's model also needs hat,
 * body and legs parts, and its ArmPose is an enum that Forge's create extends.
 */
public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> implements ArmedModel {
    public final ModelPart f_102808_;
    public final ModelPart f_102811_;
    public final ModelPart f_102812_;

    public HumanoidModel(ModelPart root) {
        f_102808_ = root.m_171324_("head");
        f_102811_ = root.m_171324_("right_arm");
        f_102812_ = root.m_171324_("left_arm");
    }

    /** A root with the head and arms at their usual pivots (stand-in helper). */
    public static ModelPart standardRoot() {
        return new ModelPart(Map.of("head", part(0F, 0F), "right_arm", part(-5F, 2F), "left_arm", part(5F, 2F)));
    }

    private static ModelPart part(float x, float y) {
        ModelPart part = new ModelPart(Map.of());
        part.f_104200_ = x;
        part.f_104201_ = y;
        return part;
    }

    @Override
    public void m_6002_(HumanoidArm arm, PoseStack pose) {
        (arm == HumanoidArm.LEFT ? f_102812_ : f_102811_).m_104299_(pose);
    }

    public static final class ArmPose {
        private final String name;
        private final boolean twoHanded;
        private final IArmPoseTransformer transformer;

        private ArmPose(String name, boolean twoHanded, IArmPoseTransformer transformer) {
            this.name = name;
            this.twoHanded = twoHanded;
            this.transformer = transformer;
        }

        public static ArmPose create(String name, boolean twoHanded, IArmPoseTransformer transformer) {
            return new ArmPose(name, twoHanded, transformer);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
