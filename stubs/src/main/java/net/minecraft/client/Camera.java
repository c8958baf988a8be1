// Stand-in for Minecraft's Camera; not the real class. Position and rotation with their direction vectors.
// setPosition/setRotation are public here, as the mod's access transformer makes them.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private Vec3 position = Vec3.f_82478_;
    private float yRot;
    private float xRot;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0F, 0F, 1F);
    private final Vector3f up = new Vector3f(0F, 1F, 0F);
    private final Vector3f left = new Vector3f(1F, 0F, 0F);

    /** setup: at the viewer's eyes, looking its way; detached views sit 4 blocks behind. */
    public void m_90575_(BlockGetter level, Entity viewer, boolean detached, boolean mirrored, float partial) {
        m_90572_(viewer.m_146908_() + (mirrored ? 180F : 0F), mirrored ? -viewer.m_146909_() : viewer.m_146909_());
        Vec3 eye = viewer.m_20299_(partial);
        double back = detached ? 4D : 0D;
        m_90584_(eye.f_82479_ - forwards.x() * back, eye.f_82480_ - forwards.y() * back, eye.f_82481_ - forwards.z() * back);
    }

    public void m_90584_(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public void m_90572_(float yaw, float pitch) {
        this.yRot = yaw;
        this.xRot = pitch;
        rotation.rotationYXZ(-yaw * ((float) Math.PI / 180F), pitch * ((float) Math.PI / 180F), 0F);
        forwards.set(0F, 0F, 1F).rotate(rotation);
        up.set(0F, 1F, 0F).rotate(rotation);
        left.set(1F, 0F, 0F).rotate(rotation);
    }

    public Vec3 m_90583_() {
        return position;
    }

    public float m_90589_() {
        return yRot;
    }

    public float m_90590_() {
        return xRot;
    }

    public Vector3f m_253028_() {
        return up;
    }

    public Vector3f m_252775_() {
        return left;
    }
}
