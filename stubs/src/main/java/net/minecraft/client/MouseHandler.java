// Stand-in for Minecraft's MouseHandler; not the real class. Positions are in window pixels and reach screens
// in GUI coordinates; button and scroll events go through Forge's cancelable InputEvents.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private int activeButton = -1;
    private boolean grabbed;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    private double scale() {
        return minecraft.m_91268_().m_85449_();
    }

    /** action: 0 release, 1 press (GLFW). */
    public void m_91530_(long window, int button, int action, int modifiers) {
        boolean press = action == 1;
        // No InputEvent.MouseButton.Post is fired afterwards, unlike Forge.
        if (MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, action))) return;
        var screen = minecraft.f_91080_;
        double x = guiX(), y = guiY();
        if (screen != null) {
            if (press) {
                activeButton = button;
                screen.m_6375_(x, y, button);
            } else {
                activeButton = -1;
                screen.m_6348_(x, y, button);
            }
        } else {
            InputConstants.Key key = InputConstants.Type.MOUSE.m_84895_(button);
            KeyMapping.m_90837_(key, press);
            if (press) KeyMapping.m_90835_(key);
        }
    }

    public void m_91526_(long window, double xOffset, double yOffset) {
        double delta = yOffset;
        var screen = minecraft.f_91080_;
        if (screen != null) {
            screen.m_6050_(guiX(), guiY(), delta);
            return;
        }
        if (minecraft.f_91074_ == null) return;
        // Nothing happens after the event, so the hotbar slot never changes.
        MinecraftForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(delta));
    }

    public void m_91561_(long window, double x, double y) {
        double dx = x - xpos, dy = y - ypos;
        xpos = x;
        ypos = y;
        var screen = minecraft.f_91080_;
        if (screen != null) {
            if (activeButton != -1) screen.m_7979_(guiX(), guiY(), activeButton, dx / scale(), dy / scale());
        } else if (grabbed && minecraft.f_91074_ != null) {
            var player = minecraft.f_91074_;
            // This uses a fixed 0.15 per pixel, ignoring the mouse sensitivity and smoothing
            // options.
            player.m_146922_(player.m_146908_() + (float) dx * 0.15F);
            player.m_146926_(Math.max(-90F, Math.min(90F, player.m_146909_() + (float) dy * 0.15F)));
        }
    }

    /** Mouse x in GUI coordinates. */
    public double guiX() {
        return xpos / scale();
    }

    /** Mouse y in GUI coordinates. */
    public double guiY() {
        return ypos / scale();
    }

    public void m_91601_() {
        grabbed = true;
    }

    public void m_91602_() {
        grabbed = false;
    }
}
