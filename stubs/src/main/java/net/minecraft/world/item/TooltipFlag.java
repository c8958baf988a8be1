// Stand-in for Minecraft's TooltipFlag; not the real class.
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag NORMAL = () -> false;

    /** isAdvanced */
    boolean m_7050_();
}
