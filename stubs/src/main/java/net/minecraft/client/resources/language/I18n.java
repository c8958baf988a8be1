// Stand-in for Minecraft's I18n; not the real class. Uses the translations in Component.LANG.
package net.minecraft.client.resources.language;

import net.minecraft.network.chat.Component;

public final class I18n {
    public static boolean m_118936_(String key) {
        return Component.LANG.containsKey(key);
    }

    private I18n() {
    }
}
