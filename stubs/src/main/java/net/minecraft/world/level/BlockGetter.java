// Stand-in for Minecraft's BlockGetter; not the real class.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;

public interface BlockGetter {
    BlockState m_8055_(BlockPos pos);
    FluidState m_6425_(BlockPos pos);
    /**
     * Abstract here, so every level must trace its own rays. In Minecraft, clip is a default
     * method of BlockGetter.
     */
    BlockHitResult m_45547_(ClipContext context);
}
