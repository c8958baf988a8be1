// Stand-in for Minecraft's WorldBorder: a square around a centre; not the real class.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    private double centerX, centerZ, size = 59999968;

    /** isWithinBounds */
    public boolean m_61937_(BlockPos pos) {
        double h = size / 2;
        return pos.m_123341_() + 1 > centerX - h && pos.m_123341_() < centerX + h && pos.m_123343_() + 1 > centerZ - h && pos.m_123343_() < centerZ + h;
    }
}
