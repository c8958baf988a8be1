// Stand-in for Minecraft's AbstractContainerMenu; not the real class. No slots: the mod's menu has none.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public abstract class AbstractContainerMenu {
    private final MenuType<?> menuType;
    /** containerId */
    public final int f_38840_;
    private int broadcasts;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.f_38840_ = containerId;
    }

    /** getType */
    public MenuType<?> m_6772_() { return menuType; }
    /** stillValid, quickMoveStack */
    public abstract boolean m_6875_(Player player);
    public abstract ItemStack m_7648_(Player player, int slot);
    /** broadcastChanges */
    public void m_38946_() { broadcasts++; }

    /** stillValid: the block is still there and the player within 8 blocks of its centre */
    protected static boolean m_38889_(ContainerLevelAccess access, Player player, Block block) {
        return access.m_39299_((level, pos) -> {
            if (!level.m_8055_(pos).m_60713_(block)) return false;
            double dx = player.m_20185_() - (pos.m_123341_() + 0.5), dy = player.m_20186_() - (pos.m_123342_() + 0.5), dz = player.m_20189_() - (pos.m_123343_() + 0.5);
            return dx * dx + dy * dy + dz * dz <= 64.0;
        }, true);
    }
}
