/*
 * Item that starts satellite targeting on use and passes the hold and release steps to
 * SatelliteSupport. Its tooltip describes the profile stored on the stack.
 */
package mivitec.firesupport.common.satellite;

import mivitec.firesupport.client.equipment.EquipmentPoses;
import mivitec.firesupport.common.targeting.RequestEnvironment;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class SatelliteItem extends Item {
    public SatelliteItem() {
        super(new Item.Properties().m_41487_(1));
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new EquipmentPoses());
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Refuses use from the off hand. When level.f_46443_ is set, it also refuses if a
        // dimension problem is reported. For a ServerPlayer, begin runs only after the earlier
        // checks pass, and its failure refuses the use.
        if (hand != InteractionHand.MAIN_HAND || !player.m_6084_() || player.m_5833_()
                || (level.f_46443_ && !RequestEnvironment.dimensionProblem(level).isEmpty())
                || (player instanceof ServerPlayer serverPlayer && !SatelliteSupport.begin(serverPlayer))) {
            return InteractionResultHolder.m_19100_(stack);
        }
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 72000;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.NONE;
    }

    @Override
    public void m_5929_(Level level, LivingEntity entity, ItemStack stack, int remaining) {
        // Only a ServerPlayer is aimed, so the same call on any other entity does nothing.
        if (entity instanceof ServerPlayer player) {
            SatelliteSupport.aim(player);
        }
    }

    @Override
    public void m_5551_(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        // Release is likewise handled only for a ServerPlayer.
        if (entity instanceof ServerPlayer player) {
            SatelliteSupport.release(player);
        }
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines,
                                TooltipFlag flag) {
        // With no level, the server map is read.
        SatelliteProfile profile = SatelliteCatalog.selected(stack, level != null && level.f_46443_);
        lines.add(Component.m_237115_(profile.nameKey())
                .m_130940_(ChatFormatting.AQUA));
        lines.add(Component.m_237115_("tooltip.firesupport.satellite")
                .m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237115_("tooltip.firesupport.satellite_detach")
                .m_130940_(ChatFormatting.GRAY));
        if (profile.guided()) {
            lines.add(Component.m_237115_("tooltip.firesupport.satellite_guide")
                    .m_130940_(ChatFormatting.GOLD));
        }
        // The cooldown is divided by 20, so a cooldown of 100 shows as 5.0.
        lines.add(Component.m_237110_(
                "tooltip.firesupport.pattern_reload", profile.cooldown() / 20D)
                .m_130940_(ChatFormatting.GRAY));
        // The cost line appears only for a positive cost.
        if (profile.cost() > 0) {
            lines.add(Component.m_237110_(
                    "tooltip.firesupport.cost", profile.cost()).m_130940_(ChatFormatting.RED));
        }
    }
}
