// Stand-in for Minecraft's BlockItem; not the real class. Places its block where it is used.
package net.minecraft.world.item;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    private static final Map<Block, Item> BY_BLOCK = new ConcurrentHashMap<>();
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    /** The item of a block (air when it has none). */
    public static Item byBlock(Block block) { return BY_BLOCK.getOrDefault(block, Items.f_41852_); }

    @Override protected String kind() { return "block"; }

    /** useOn: places the block at the clicked face (or in a replaceable clicked block) */
    @Override public InteractionResult m_6225_(UseOnContext context) {
        BlockPlaceContext place = new BlockPlaceContext(context);
        Level level = place.m_43725_();
        BlockPos pos = place.m_8083_();
        if (!level.m_8055_(pos).replaceable()) return InteractionResult.FAIL;
        BlockState state = block.m_5573_(place);
        if (state == null) return InteractionResult.FAIL;
        if (level.f_46443_) return InteractionResult.SUCCESS; // the client level shows the server's blocks: the server places
        if (!level.m_7731_(pos, state, 11)) return InteractionResult.FAIL;
        Player player = place.m_43723_();
        if (player == null || !player.m_7500_()) place.m_43722_().m_41774_(1);
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
