// Stand-in for Minecraft's KeyMapping (with Forge's getKey); not the real class. Presses and clicks are counted for real.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;

/**
 * Each new mapping is appended to one shared list, so same-named mappings are all kept, unlike
 * Minecraft's registry keyed by name; the key is fixed once built, with no setKey to rebind it.
 */
public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private final String name;
    private final String category;
    private final InputConstants.Key key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.key = type.m_84895_(keyCode);
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    /** A press of the given key: every mapping bound to it counts one click. */
    public static void m_90835_(InputConstants.Key key) {
        for (KeyMapping mapping : all()) if (mapping.key.equals(key)) mapping.clickCount++;
    }

    /** Sets the held state of every mapping bound to the given key. */
    public static void m_90837_(InputConstants.Key key, boolean held) {
        for (KeyMapping mapping : all()) if (mapping.key.equals(key)) mapping.m_7249_(held);
    }

    public static void m_90867_() {
        for (KeyMapping mapping : all()) {
            mapping.down = false;
            mapping.clickCount = 0;
        }
    }

    private static List<KeyMapping> all() {
        synchronized (ALL) {
            return List.copyOf(ALL);
        }
    }

    public boolean m_90857_() {
        return down;
    }

    public void m_7249_(boolean held) {
        down = held;
    }

    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public String m_90860_() {
        return name;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public boolean m_90832_(int keyCode, int scanCode) {
        return keyCode == -1
                ? key.m_84868_() == InputConstants.Type.SCANCODE && key.m_84873_() == scanCode
                : key.m_84868_() == InputConstants.Type.KEYSYM && key.m_84873_() == keyCode;
    }

    public boolean m_90830_(int button) {
        return key.m_84868_() == InputConstants.Type.MOUSE && key.m_84873_() == button;
    }

    public Component m_90863_() {
        return key.m_84875_();
    }

    @Override
    public String toString() {
        return name + "=" + key;
    }
}
