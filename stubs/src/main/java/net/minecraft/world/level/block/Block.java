// Stand-in for Minecraft's Block; not the real class.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements net.minecraft.world.level.ItemLike {
    private static final List<BlockState> STATES = new ArrayList<>();
    static { Blocks.init(); } // vanilla states take the first ids, so saved ids stay stable
    protected final StateDefinition<Block, BlockState> f_49792_;
    private BlockState defaultState;
    ResourceLocation id;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        m_7926_(builder);
        f_49792_ = builder.create(BlockState::new);
        m_49959_(f_49792_.m_61090_());
    }

    /** asItem: the block's BlockItem, or air (added by mc-core) */
    @Override public net.minecraft.world.item.Item m_5456_() { return net.minecraft.world.item.BlockItem.byBlock(this); }

    public static synchronized int register(BlockState state) { STATES.add(state); return STATES.size() - 1; }
    public static int m_49956_(BlockState state) { return state == null ? 0 : state.stateId(); }
    public static synchronized BlockState m_49803_(int id) { return id >= 0 && id < STATES.size() ? STATES.get(id) : Blocks.AIR.m_49966_(); }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {}
    protected final void m_49959_(BlockState state) { defaultState = state; }
    public final BlockState m_49966_() { return defaultState; }
    public StateDefinition<Block, BlockState> m_49965_() { return f_49792_; }
    public BlockState m_5573_(BlockPlaceContext context) { return m_49966_(); }
    /**
     * Collision is either empty for noCollision blocks or a full cube here, whereas Minecraft
     * blocks can give partial, per-state shapes such as slabs.
     */
    public VoxelShape collisionShape(BlockState state) { return properties.noCollision ? Shapes.m_83040_() : Shapes.m_83144_(); }
    /** Registry id, when known (vanilla blocks, or set by the registry). */
    public ResourceLocation id() { return id; }
    public void setId(ResourceLocation id) { this.id = id; }

    @Override public String toString() { return id == null ? getClass().getSimpleName() : id.toString(); }
}
