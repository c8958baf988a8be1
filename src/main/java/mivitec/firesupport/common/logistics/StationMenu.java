/*
 * A menu with no item slots of its own, used to carry logistics actions for the station block at
 * pos. The menu stays valid only while m_38889_ accepts the player for that block, and it tracks
 * the last accepted action sequence so stale or repeated actions are rejected.
 */
package mivitec.firesupport.common.logistics;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;

public final class StationMenu extends AbstractContainerMenu {
    private final ContainerLevelAccess access;
    public final BlockPos pos;
    private int lastSequence;

    public StationMenu(int id, Inventory inventory, BlockPos pos) {
        super(LogisticsContent.MENU.get(), id);
        this.pos = pos.m_7949_();
        access = ContainerLevelAccess.m_39289_(inventory.f_35978_.m_9236_(), pos);
    }

    public boolean acceptSequence(int sequence) {
        // Sequences must rise strictly from 1: after 5, both 5 and 3 are refused, while 6 or 9 are
        // accepted.
        if (sequence <= lastSequence || sequence < 1) {
            return false;
        }

        lastSequence = sequence;
        return true;
    }

    @Override
    public boolean m_6875_(Player p) {
        return m_38889_(access, p, LogisticsContent.STATION.get());
    }

    @Override
    public ItemStack m_7648_(Player p, int i) {
        // Returns ItemStack.f_41583_ for every slot, and no transfer is performed.
        return ItemStack.f_41583_;
    }
}
