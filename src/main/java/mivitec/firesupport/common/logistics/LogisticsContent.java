/*
 * Registers the logistics station block, its block item, the military supplies item and the
 * station menu type through deferred registers. Blocks and menus use the registers declared here,
 * which register(bus) attaches to the mod event bus; the items go on FireSupport.ITEMS, which is
 * attached elsewhere.
 */
package mivitec.firesupport.common.logistics;

import mivitec.firesupport.FireSupport;

import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class LogisticsContent {

    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "firesupport");
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "firesupport");

    public static final RegistryObject<Block> STATION = BLOCKS.register("logistics_station",
            () -> new LogisticsStationBlock(BlockBehaviour.Properties.m_284310_()
                    .m_60913_(4f, 10f).m_60918_(SoundType.f_56743_).m_60955_()));
    public static final RegistryObject<Item> SUPPLIES = FireSupport.ITEMS.register("military_supplies",
            () -> new Item(new Item.Properties()));
    /**
     * STATION.get() runs inside the supplier, so the block is looked up only when items register,
     * not when this class loads.
     */
    public static final RegistryObject<Item> STATION_ITEM = FireSupport.ITEMS.register("logistics_station",
            () -> new BlockItem(STATION.get(), new Item.Properties()));
    /**
     * The client-side factory passes one value read from the menu's extra data buffer to
     * StationMenu, so opening the menu on the server must write that value.
     */
    public static final RegistryObject<MenuType<StationMenu>> MENU = MENUS.register("logistics_station",
            () -> IForgeMenuType.create((id, inventory, data) -> new StationMenu(id, inventory, data.m_130135_())));

    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        MENUS.register(bus);
    }

    private LogisticsContent() {}
}
