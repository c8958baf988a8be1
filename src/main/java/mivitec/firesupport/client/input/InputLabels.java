package mivitec.firesupport.client.input;

import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;

/** Human-readable labels for the tactical-view hints. */
public final class InputLabels {
    private InputLabels() {
    }

    /** A key mapping's label, naming the right mouse button legibly. */
    public static Component key(KeyMapping binding) {
        // Only the right mouse button gets the custom label; every other binding keeps its own
        // display name.
        return binding.getKey().m_84874_().equals("key.mouse.right")
                ? Component.m_237115_("input.firesupport.right_click")
                : binding.m_90863_();
    }
}
