// Stand-in for Minecraft's MultiPlayerGameMode; not the real class. Using an item runs the item's use on the
// client and hands the same use to the server side through the hook the host wires in.
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class MultiPlayerGameMode {
    private final Consumer<InteractionHand> serverUse;
    private final Runnable serverRelease;

    public MultiPlayerGameMode(Consumer<InteractionHand> serverUse, Runnable serverRelease) {
        this.serverUse = serverUse;
        this.serverRelease = serverRelease;
    }

    public InteractionResult m_233721_(Player player, InteractionHand hand) {
        if (player.m_5833_()) return InteractionResult.PASS;
        if (serverUse != null) serverUse.accept(hand);
        ItemStack stack = player.m_21120_(hand);
        if (player.m_36335_().m_41519_(stack.m_41720_())) return InteractionResult.PASS;
        InteractionResultHolder<ItemStack> result = stack.m_41720_().m_7203_(player.m_9236_(), player, hand);
        if (result.m_19095_() != stack) player.m_21008_(hand, result.m_19095_());
        return result.m_19089_();
    }

    public void m_105277_(Player player) {
        if (serverRelease != null) serverRelease.run();
        player.m_21253_();
    }
}
