// Stand-in for Minecraft's BlockState; not the real class.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;
    private final int id;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
        this.id = Block.register(this);
    }

    public int stateId() { return id; }
    public boolean m_60713_(Block b) { return block == b; }
    public boolean m_60795_() { return block.properties().air; }
    public boolean m_204336_(TagKey<Block> tag) { return Blocks.inTag(block, tag); }
    public FluidState m_60819_() { return block.properties().water ? FluidState.WATER : FluidState.EMPTY; }
    /**
     * Level and position are ignored here, so the shape comes from the block and state alone,
     * unlike Minecraft, which passes them on to the block.
     */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return block.collisionShape(this); }
    public boolean m_60838_(BlockGetter level, BlockPos pos) {
        var boxes = m_60812_(level, pos).m_83299_();
        // Several boxes that together fill the cube count as not full here, unlike Minecraft,
        // which compares the merged shape with a full block.
        if (boxes.size() != 1) return false;
        var b = boxes.get(0);
        return b.f_82288_ <= 0 && b.f_82289_ <= 0 && b.f_82290_ <= 0 && b.f_82291_ >= 1 && b.f_82292_ >= 1 && b.f_82293_ >= 1;
    }
    public float m_60800_(BlockGetter level, BlockPos pos) { return block.properties().destroyTime; }
    public float explosionResistance() { return block.properties().explosionResistance; }
    /** use: the block's answer to a right click on it. */
    public InteractionResult m_60664_(Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return block.m_6227_(this, level, hit.m_82425_(), player, hand, hit);
    }
    public boolean replaceable() { return block.properties().replaceable || m_60795_(); }

    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> p, V value) {
        if (!values.containsKey(p)) throw new IllegalArgumentException("No property " + p + " on " + block);
        Map<Property<?>, Comparable<?>> next = new HashMap<>(values);
        next.put(p, value);
        BlockState s = block.m_49965_().with(Map.copyOf(next));
        if (s == null) throw new IllegalArgumentException("Bad value " + value + " for " + p);
        return s;
    }

    @Override public String toString() { return "Block{" + block + "}" + (values.isEmpty() ? "" : values); }
}
