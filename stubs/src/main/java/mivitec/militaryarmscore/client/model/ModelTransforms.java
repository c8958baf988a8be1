// Replacement for military-arms-core's ModelTransforms, written from its callers in this mod; not the real class.
package mivitec.militaryarmscore.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

// Orientation helpers for models whose forward axis is +Z and up axis is +Y.
public final class ModelTransforms {
    // Turns the model to fly along yaw/pitch (degrees, entity convention).
    public static void flight(PoseStack pose, float yaw, float pitch) {
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - yaw));
        pose.m_252781_(Axis.f_252529_.m_252977_(pitch));
    }

    // Points the model's up axis along the normal.
    public static void direction(PoseStack pose, Vec3 normal) {
        if (normal == null || normal.m_82556_() < 1.0E-8) return;
        Vector3f n = normal.m_82541_().m_252839_();
        pose.m_252781_(new Quaternionf().rotationTo(new Vector3f(0, 1, 0), n));
    }

    // Lays the model on a surface with the given normal, lifted by offset along it.
    public static void surface(PoseStack pose, Vec3 normal, double offset) {
        if (normal == null || normal.m_82556_() < 1.0E-8) return;
        Vec3 n = normal.m_82541_();
        pose.m_85837_(n.f_82479_ * offset, n.f_82480_ * offset, n.f_82481_ * offset);
        direction(pose, n);
    }

    private ModelTransforms() {}
}
