// Stand-in for Minecraft's Blocks: the few vanilla blocks the flat test world uses, plus block tags; not the real class.
package net.minecraft.world.level.block;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;

public final class Blocks {
    private static final Map<ResourceLocation, Block> BY_ID = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, Set<ResourceLocation>> TAGS = new ConcurrentHashMap<>();

    public static final Block AIR = register("air", new Block(Properties.m_284310_().air()));
    public static final Block STONE = register("stone", new Block(Properties.m_284310_().m_60913_(1.5F, 6F)));
    public static final Block DIRT = register("dirt", new Block(Properties.m_284310_().m_60978_(0.5F)));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.m_284310_().m_60978_(0.6F)));
    public static final Block BEDROCK = register("bedrock", new Block(Properties.m_284310_().m_60913_(-1F, 3600000F)));
    /**
     * WATER and FIRE are plain Blocks here, unlike Minecraft, where they are a LiquidBlock and a
     * FireBlock with their own state properties and behaviour.
     */
    public static final Block WATER = register("water", new Block(Properties.m_284310_().water()));
    public static final Block FIRE = register("fire", new Block(Properties.m_284310_().m_60910_().replaceable()));

    private static Block register(String name, Block block) {
        block.setId(new ResourceLocation("minecraft", name));
        BY_ID.put(block.id(), block);
        return block;
    }

    static void init() {}
    /** Replaces the members of a block tag (filled from data/<ns>/tags/blocks on server start). */
    public static void setTag(ResourceLocation tag, Set<ResourceLocation> members) { TAGS.put(tag, Set.copyOf(members)); }
    public static boolean inTag(Block block, TagKey<Block> tag) {
        Set<ResourceLocation> members = TAGS.get(tag.location());
        return members != null && block.id() != null && members.contains(block.id());
    }

    private Blocks() {}
}
