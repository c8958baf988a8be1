// Stand-in for Minecraft's Items; not the real class. The few vanilla items the mod names.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    private Items() {}

    /** Vanilla items by id, for the host to put in the item registry. */
    public static final Map<ResourceLocation, Item> VANILLA = new LinkedHashMap<>();

    /** AIR, GUNPOWDER, IRON_INGOT, GOLD_INGOT, COPPER_INGOT */
    public static final Item f_41852_ = vanilla("air");
    public static final Item f_42403_ = vanilla("gunpowder");
    public static final Item f_42416_ = vanilla("iron_ingot");
    public static final Item f_42417_ = vanilla("gold_ingot");
    public static final Item f_151052_ = vanilla("copper_ingot");

    private static Item vanilla(String name) {
        Item item = new Item(new Item.Properties());
        item.descriptionId = "item.minecraft." + name;
        VANILLA.put(new ResourceLocation(name), item);
        return item;
    }
}
