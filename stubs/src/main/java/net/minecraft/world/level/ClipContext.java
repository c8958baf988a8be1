// Stand-in for Minecraft's ClipContext; not the real class.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    private final Vec3 from, to;
    private final Block block;
    private final Fluid fluid;
    private final Entity entity;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from; this.to = to; this.block = block; this.fluid = fluid; this.entity = entity;
    }

    public Vec3 m_45702_() { return from; }
    public Vec3 m_45693_() { return to; }
    public Block block() { return block; }
    public Fluid fluid() { return fluid; }

    /** Which block shapes stop the ray (all full-cube or empty in this stand-in). */
    public enum Block {
        COLLIDER;

        /**
         * The shape lookup gets no level, position or entity here, whereas Minecraft's COLLIDER
         * passes the level, the position and the entity's collision context.
         */
        public boolean stops(BlockState state) { return !state.m_60812_(null, null).m_83281_(); }
    }

    public enum Fluid {
        NONE, ANY;

        public boolean stops(FluidState state) { return this != NONE && !state.m_76178_(); }
    }
}
