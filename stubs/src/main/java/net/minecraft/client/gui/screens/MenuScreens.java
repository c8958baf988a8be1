// Stand-in for Minecraft's MenuScreens; not the real class. Screen factories by menu type; create() opens one.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public final class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    public static <M extends AbstractContainerMenu, U extends Screen> void m_96206_(
            MenuType<? extends M> type, ScreenConstructor<M, U> factory) {
        if (SCREENS.put(type, factory) != null) throw new IllegalStateException("Duplicate registration for " + type);
    }

    /** Shows the screen of a menu the server opened (its client copy built already); false when none is registered. */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> boolean open(T menu, Minecraft minecraft, Component title) {
        ScreenConstructor<T, ?> factory = (ScreenConstructor<T, ?>) SCREENS.get(menu.m_6772_());
        if (factory == null) return false;
        Screen screen = factory.m_96209_(menu, minecraft.f_91074_.m_150109_(), title);
        minecraft.f_91074_.f_36096_ = menu;
        minecraft.m_91152_(screen);
        return true;
    }

    public static ScreenConstructor<?, ?> factory(MenuType<?> type) {
        return SCREENS.get(type);
    }

    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {

        U m_96209_(T menu, Inventory inventory, Component title);
    }

    private MenuScreens() {
    }
}
