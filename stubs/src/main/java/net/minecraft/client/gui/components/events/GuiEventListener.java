// Stand-in for Minecraft's GuiEventListener; not the real class.
package net.minecraft.client.gui.components.events;

/**
 * The game's interface also has a mouse-move callback and focus-navigation methods, which this
 * stub lacks.
 */
public interface GuiEventListener {

    default boolean m_6375_(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean m_6348_(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return false;
    }

    default boolean m_6050_(double mouseX, double mouseY, double delta) {
        return false;
    }

    default boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    default boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    default boolean m_5534_(char codePoint, int modifiers) {
        return false;
    }

    default boolean m_5953_(double mouseX, double mouseY) {
        return false;
    }

    void m_93692_(boolean focused);

    boolean m_93696_();
}
