// Stand-in for Mojang's PoseStack; not the real class. Matrix math is real (JOML).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.add(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void m_85837_(double x, double y, double z) {
        m_252880_((float) x, (float) y, (float) z);
    }

    public void m_252880_(float x, float y, float z) {
        stack.getLast().pose.translate(x, y, z);
    }

    public void m_85841_(float x, float y, float z) {
        Pose last = stack.getLast();
        last.pose.scale(x, y, z);
        if (x == y && y == z) {
            if (x < 0) last.normal.scale(-1);
            return;
        }
        float ix = 1F / x, iy = 1F / y, iz = 1F / z;
        float k = (float) Math.cbrt(ix * iy * iz);
        last.normal.scale(k * ix, k * iy, k * iz);
    }

    public void m_252781_(Quaternionf rotation) {
        Pose last = stack.getLast();
        last.pose.rotate(rotation);
        last.normal.rotate(rotation);
    }

    public void m_252931_(Matrix4f matrix) {
        Pose last = stack.getLast();
        last.pose.mul(matrix);
        // The normal matrix is updated here too, by the inverse transpose; the game's method
        // changes only the pose matrix.
        last.normal.mul(new Matrix3f(matrix).invert().transpose());
    }

    public void m_85836_() {
        Pose last = stack.getLast();
        stack.addLast(new Pose(new Matrix4f(last.pose), new Matrix3f(last.normal)));
    }

    public void m_85849_() {
        // Throws here once only the base pose is left, where the game removes the pose without a
        // check.
        if (stack.size() <= 1) throw new IllegalStateException("Pose stack underflow");
        stack.removeLast();
    }

    public Pose m_85850_() {
        return stack.getLast();
    }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f m_252922_() {
            return pose;
        }

    }
}
