// Stand-in for Mojang's RenderSystem; not the real class. Accepts state calls and keeps the few values read back.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

public final class RenderSystem {
    private static Supplier<ShaderInstance> shader = () -> null;
    private static final Matrix4f projection = new Matrix4f();
    private static final Matrix4f modelView = new Matrix4f();

    /**
     * These state calls change nothing here; the game passes them on to OpenGL.
     */
    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void blendFunc(int source, int destination) {
    }

    public static void enableCull() {
    }

    public static void disableCull() {
    }

    public static void enableDepthTest() {
    }

    public static void depthFunc(int function) {
    }

    public static void depthMask(boolean mask) {
    }

    public static void colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier;
    }

    /**
     * The supplier runs on every read here; the game runs it once, when the shader is set.
     */
    public static ShaderInstance getShader() {
        return shader.get();
    }

    public static Matrix4f getProjectionMatrix() {
        return projection;
    }

    public static Matrix4f getModelViewMatrix() {
        return modelView;
    }

    public static void setProjectionMatrix(Matrix4f matrix) {
        projection.set(matrix);
    }

    private RenderSystem() {
    }
}
