// Stand-in for Minecraft's GameRenderer; not the real class. Owns the main camera; shaders are plain handles.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

import org.joml.Matrix4f;

public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color");
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Camera m_109153_() {
        return mainCamera;
    }

    public static ShaderInstance m_172811_() {
        return POSITION_COLOR;
    }

    public Matrix4f m_253088_(double fov) {
        var window = minecraft.m_91268_();
        // The far plane is fixed at 1024, unlike Minecraft, which derives it from render distance.
        return new Matrix4f().perspective((float) Math.toRadians(fov),
                (float) window.m_85441_() / Math.max(1, window.m_85442_()), 0.05F, 1024F);
    }
}
