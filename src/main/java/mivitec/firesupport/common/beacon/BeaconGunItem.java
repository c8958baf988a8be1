/*
 * Item that fires a beacon or launches drones when used in the main hand, and builds its tooltip
 * from the profile that BeaconCatalog currently selects for the stack. The drone flag is fixed at
 * construction and changes both paths. Drone guns skip the client-side dimension check, and their
 * tooltip shows range, cost, drone count and attack style. Beacon guns show magazine size, reload
 * seconds and range. On the server, whether a use succeeds depends on BeaconSupport.fire.
 */
package mivitec.firesupport.common.beacon;

import mivitec.firesupport.client.equipment.EquipmentPoses;
import mivitec.firesupport.common.targeting.RequestEnvironment;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class BeaconGunItem extends Item {
    /**
     * Chooses between the drone variant and the beacon variant; read by the use handler and the
     * tooltip.
     */
    public final boolean drone;

    public BeaconGunItem(boolean drone) {
        super(new Properties().m_41487_(1));
        this.drone = drone;
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new EquipmentPoses());
    }

    /**
     * The use handler returns the held stack in every branch; only the result kind differs between
     * rejection and success.
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack item = player.m_21120_(hand);
        // Off-hand use, and use by a player who fails either of the two player-state checks, is
        // rejected before any side-specific logic runs.
        if (hand != InteractionHand.MAIN_HAND || !player.m_6084_() || player.m_5833_()) return InteractionResultHolder.m_19100_(item);
        // On the client side only, a beacon gun stops early when RequestEnvironment reports any
        // dimension problem (a non-empty result); drone guns never take this branch.
        if (level.f_46443_ && !drone && !RequestEnvironment.dimensionProblem(level).isEmpty()) return InteractionResultHolder.m_19100_(item);
        // Only a server player reaches BeaconSupport.fire, and a false result turns the use into a
        // rejection; client-side calls skip this line.
        if (player instanceof ServerPlayer serverPlayer && !BeaconSupport.fire(serverPlayer)) return InteractionResultHolder.m_19100_(item);
        // The level's side flag is passed as the second argument, so the success result depends on
        // which side produced it.
        return InteractionResultHolder.m_19092_(item, level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack item, Level level, List<Component> lines, TooltipFlag flag) {
        BeaconProfile profile = BeaconCatalog.selected(item, drone, true);
        lines.add(Component.m_237115_(profile.nameKey()));
        lines.add(drone
                ? Component.m_237110_("tooltip.firesupport.drone_range", profile.range(), profile.cost())
                : Component.m_237110_("tooltip.firesupport.beacon", profile.magazine(), profile.reload() / 20.0D, profile.range()));
        lines.add(Component.m_237115_("tooltip.firesupport.beacon_select"));
        if (drone) {
            lines.add(Component.m_237110_("tooltip.firesupport.drone_count", profile.droneCount()));
            lines.add(Component.m_237115_(profile.individual() ? "tooltip.firesupport.drone_single" : "tooltip.firesupport.drone_all"));
            lines.add(Component.m_237115_("tooltip.firesupport.drone_return"));
        }
    }
}
