// Stand-in for Minecraft's chat Component; not the real class. Literal text or a translation key
// with arguments; getString gives the literal, or the key (formatted from LANG when it is filled).
package net.minecraft.network.chat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public interface Component {
    /** Optional translations (key -> format) a host may load from a lang file; empty by default. */
    Map<String, String> LANG = new ConcurrentHashMap<>();

    String getString();

    /** copy */
    MutableComponent m_6881_();

    /** literal */
    static MutableComponent m_237113_(String text) { return new MutableComponent(text, null, new Object[0]); }
    /** translatable */
    static MutableComponent m_237115_(String key) { return new MutableComponent(null, key, new Object[0]); }
    static MutableComponent m_237110_(String key, Object... args) { return new MutableComponent(null, key, args.clone()); }
    /** empty */
    static MutableComponent m_237119_() { return m_237113_(""); }
}
