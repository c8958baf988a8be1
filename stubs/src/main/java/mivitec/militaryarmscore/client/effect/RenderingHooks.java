// Replacement for military-arms-core's RenderingHooks, written from its callers in this mod; not the real class.
package mivitec.militaryarmscore.client.effect;

import java.util.function.BiConsumer;

import net.minecraft.world.phys.Vec3;

// Sinks the host mod plugs in; impacts report camera shake (position, strength) through camera.
public final class RenderingHooks {
    private static volatile BiConsumer<Vec3, Float> camera = (at, strength) -> {};

    public static void camera(BiConsumer<Vec3, Float> hook) { camera = hook == null ? (at, strength) -> {} : hook; }

    static void shake(Vec3 at, float strength) { camera.accept(at, strength); }

    private RenderingHooks() {}
}
