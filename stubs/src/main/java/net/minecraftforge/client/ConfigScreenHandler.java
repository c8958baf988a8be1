// Stand-in for Forge's ConfigScreenHandler; not the real class.
package net.minecraftforge.client;

import java.util.Optional;
import java.util.function.BiFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.fml.ModLoadingContext;

public final class ConfigScreenHandler {
    public record ConfigScreenFactory(BiFunction<Minecraft, Screen, Screen> screenFunction) {
    }

    /** The config screen a mod registered (what the mods list's Config button opens). */
    public static Optional<BiFunction<Minecraft, Screen, Screen>> getScreenFactoryFor(ModLoadingContext context) {
        return context.getExtensionPoint(ConfigScreenFactory.class).map(ConfigScreenFactory::screenFunction);
    }

    private ConfigScreenHandler() {
    }
}
