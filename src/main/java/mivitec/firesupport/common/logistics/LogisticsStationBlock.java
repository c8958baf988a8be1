/*
 * A block that stores a horizontal facing and opens the logistics station menu when used. On the
 * server it first sends the catalog and account state, then opens a StationMenu bound to this
 * block's position, and the position is also passed into openScreen for the client side. The
 * facing defaults to NORTH and, on placement, comes from the placement context's direction with
 * m_122424_ applied.
 */
package mivitec.firesupport.common.logistics;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

public final class LogisticsStationBlock extends HorizontalDirectionalBlock {
    public LogisticsStationBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Registers the facing property so the default and placement states above can set it.
        builder.m_61104_(f_54117_);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        return m_49966_().m_61124_(f_54117_, context.m_8125_().m_122424_());
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Only the server opens the menu. The catalog and state packets are sent before the
        // screen-open packet.
        if (!level.f_46443_ && player instanceof ServerPlayer p) {
            LogisticsService.syncCatalog(p);
            NetworkHooks.openScreen(p, new SimpleMenuProvider((i, inv, who) -> new StationMenu(i, inv, pos), Component.m_237115_("block.firesupport.logistics_station")), pos);
        }

        // The result depends only on f_46443_, so both sides report the use without further
        // checks.
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
