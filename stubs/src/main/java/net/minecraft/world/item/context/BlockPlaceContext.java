// Stand-in for Minecraft's BlockPlaceContext; not the real class.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos pos;

    public BlockPlaceContext(UseOnContext c) {
        super(c.m_43725_(), c.m_43723_(), c.m_43724_(), c.m_43722_(), c.hit());
        BlockPos clicked = c.m_8083_();
        pos = c.m_43725_().m_8055_(clicked).replaceable() ? clicked : clicked.m_121945_(c.m_43719_());
    }

    /** getClickedPos: where the block goes */
    @Override public BlockPos m_8083_() { return pos; }
}
