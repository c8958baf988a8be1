// Replacement for military-arms-core's EnergyBeamRenderer, written from its callers in this mod; not the real class.
package mivitec.militaryarmscore.client.effect;

import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

// Appends a vertical glowing column (POSITION_COLOR quads, camera-relative) to the caller's builder.
public final class EnergyBeamRenderer {
    private static final int SIDES = 8;

    public static void column(BufferBuilder builder, Matrix4f matrix, Vec3 top, Vec3 bottom, double radius,
                              int red, int green, double opacity, float time) {
        Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        int alpha = (int) Math.round(255 * Math.max(0, Math.min(1, opacity)));
        if (alpha == 0 || !(radius > 0)) return;
        double x = bottom.f_82479_ - camera.f_82479_, z = bottom.f_82481_ - camera.f_82481_;
        float y0 = (float) (bottom.f_82480_ - camera.f_82480_), y1 = (float) (top.f_82480_ - camera.f_82480_);
        for (int i = 0; i < SIDES; i++) {
            double a = (i + time * 0.05) * Math.PI * 2 / SIDES, b = (i + 1 + time * 0.05) * Math.PI * 2 / SIDES;
            float ax = (float) (x + Math.cos(a) * radius), az = (float) (z + Math.sin(a) * radius);
            float bx = (float) (x + Math.cos(b) * radius), bz = (float) (z + Math.sin(b) * radius);
            builder.m_252986_(matrix, ax, y0, az).m_6122_(red, green, 0xFF, alpha).m_5752_();
            builder.m_252986_(matrix, bx, y0, bz).m_6122_(red, green, 0xFF, alpha).m_5752_();
            builder.m_252986_(matrix, bx, y1, bz).m_6122_(red, green, 0xFF, alpha / 3).m_5752_();
            builder.m_252986_(matrix, ax, y1, az).m_6122_(red, green, 0xFF, alpha / 3).m_5752_();
        }
    }

    private EnergyBeamRenderer() {}
}
