// Stand-in for Minecraft's UseOnContext; not the real class.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class UseOnContext {
    private final Level level;
    private final Player player;
    private final InteractionHand hand;
    private final ItemStack stack;
    private final BlockHitResult hit;

    public UseOnContext(Level level, Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        this.level = level;
        this.player = player;
        this.hand = hand;
        this.stack = stack;
        this.hit = hit;
    }

    /** getLevel, getPlayer, getHand, getItemInHand, getClickedPos, getClickedFace */
    public Level m_43725_() { return level; }
    public Player m_43723_() { return player; }
    public InteractionHand m_43724_() { return hand; }
    public ItemStack m_43722_() { return stack; }
    public BlockPos m_8083_() { return hit.m_82425_(); }
    public Direction m_43719_() { return hit.m_82434_(); }
    protected BlockHitResult hit() { return hit; }

    /** getHorizontalDirection: the way the player faces (north when there is no player) */
    public Direction m_8125_() {
        if (player == null) return Direction.NORTH;
        int i = (int) Math.floor(player.m_146908_() / 90.0 + 0.5) & 3;
        return new Direction[] {Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST}[i];
    }
}
