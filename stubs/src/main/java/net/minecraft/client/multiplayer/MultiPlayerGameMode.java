// Stand-in for Minecraft's MultiPlayerGameMode; not the real class. Using an item, or an item on a block, runs the
// use on the client and hands the same use to the server side through the hooks the host wires in.
package net.minecraft.client.multiplayer;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;

public class MultiPlayerGameMode {
    private final Consumer<InteractionHand> serverUse;
    private final Runnable serverRelease;
    private final BiConsumer<InteractionHand, BlockHitResult> serverUseOn;

    public MultiPlayerGameMode(Consumer<InteractionHand> serverUse, Runnable serverRelease, BiConsumer<InteractionHand, BlockHitResult> serverUseOn) {
        this.serverUse = serverUse;
        this.serverRelease = serverRelease;
        this.serverUseOn = serverUseOn;
    }

    /** useItemOn: a right click on that block. */
    public InteractionResult useItemOn(Player player, InteractionHand hand, BlockHitResult hit) {
        if (serverUseOn != null) serverUseOn.accept(hand, hit);
        return player.useItemOn(hand, hit);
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
