// Stand-in for Minecraft's Heightmap; not the real class.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE, MOTION_BLOCKING, OCEAN_FLOOR;

        /** Whether a block counts as the top of the column for this map. */
        public boolean counts(BlockState state) {
            return switch (this) {
                case WORLD_SURFACE -> !state.m_60795_();
                case OCEAN_FLOOR -> !state.m_60812_(null, null).m_83281_();
                default -> !state.m_60812_(null, null).m_83281_() || !state.m_60819_().m_76178_();
            };
        }
    }
}
