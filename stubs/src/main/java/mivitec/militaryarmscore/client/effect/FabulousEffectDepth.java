// Replacement for military-arms-core's FabulousEffectDepth, written from its callers in this mod; not the real class.
package mivitec.militaryarmscore.client.effect;

import com.mojang.blaze3d.vertex.VertexBuffer;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

// Queues meshes for re-composition in Fabulous mode; the stand-in renderer has no such pass.
public final class FabulousEffectDepth {
    public static void queue(VertexBuffer mesh, Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {}

    private FabulousEffectDepth() {}
}
