// Stand-in for Minecraft's KeyboardHandler; not the real class. A key event goes to the open screen, or
// presses/releases the bound key mappings, then Forge's InputEvent.Key fires.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;

public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** action: 0 release, 1 press, 2 repeat (GLFW). */
    public void m_90893_(long window, int key, int scanCode, int action, int modifiers) {
        var screen = minecraft.f_91080_;
        if (screen != null) {
            if (action != 0) {
                screen.m_7933_(key, scanCode, modifiers);
            } else {
                screen.m_7920_(key, scanCode, modifiers);
            }
        } else {
            InputConstants.Key input = InputConstants.m_84827_(key, scanCode);
            if (action == 0) {
                KeyMapping.m_90837_(input, false);
            } else {
                KeyMapping.m_90837_(input, true);
                if (action == 1) KeyMapping.m_90835_(input);
            }
        }
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(key, scanCode, action));
    }

    public void m_90889_(long window, int codePoint, int modifiers) {
        var screen = minecraft.f_91080_;
        if (screen != null && Character.isBmpCodePoint(codePoint)) screen.m_5534_((char) codePoint, modifiers);
    }
}
