// Stand-in for Mojang's InputConstants; not the real class. Keys are named like the game names them.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

/**
 * Scan codes get this letter and digit naming here as well, while the game names scan code 65
 * scancode.65.
 */
public final class InputConstants {
    public static Key m_84827_(int keyCode, int scanCode) {
        return keyCode == -1 ? Type.SCANCODE.m_84895_(scanCode) : Type.KEYSYM.m_84895_(keyCode);
    }

    public enum Type {
        KEYSYM("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        public Key m_84895_(int value) {
            return keys.computeIfAbsent(value, v -> new Key(this, v, name(v)));
        }

        private String name(int value) {
            if (this == MOUSE) {
                return switch (value) {
                    case 0 -> "key.mouse.left";
                    case 1 -> "key.mouse.right";
                    case 2 -> "key.mouse.middle";
                    default -> "key.mouse." + (value + 1);
                };
            }
            if (value == -1) return "key.keyboard.unknown";
            if (value >= 65 && value <= 90) return prefix + "." + (char) (value + 32);
            if (value >= 48 && value <= 57) return prefix + "." + (char) value;
            // Any other code is named by its number here, so key code 32 gives key.keyboard.32,
            // where the game calls it key.keyboard.space.
            return prefix + "." + value;
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;
        private final String name;

        Key(Type type, int value, String name) {
            this.type = type;
            this.value = value;
            this.name = name;
        }

        public Type m_84868_() {
            return type;
        }

        public int m_84873_() {
            return value;
        }

        public String m_84874_() {
            return name;
        }

        /** Display name: letters and digits as the key shows them, other keys by their translation key. */
        public net.minecraft.network.chat.Component m_84875_() {
            boolean printable = type == Type.KEYSYM && (value >= 65 && value <= 90 || value >= 48 && value <= 57);
            return printable ? net.minecraft.network.chat.Component.m_237113_(String.valueOf((char) value))
                    : net.minecraft.network.chat.Component.m_237115_(name);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private InputConstants() {
    }
}
