// Stand-in for Minecraft's EntityHitResult; not the real class.
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

public class EntityHitResult extends HitResult {
    private final Entity entity;

    public EntityHitResult(Entity entity, Vec3 at) { super(at); this.entity = entity; }

    @Override public Type m_6662_() { return Type.ENTITY; }
}
