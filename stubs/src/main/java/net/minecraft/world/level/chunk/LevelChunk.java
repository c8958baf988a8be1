// Stand-in for Minecraft's LevelChunk: a 16x16 view onto its level's blocks; not the real class.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk {
    private final Level level;
    private final int x, z;

    public LevelChunk(Level level, int x, int z) { this.level = level; this.x = x; this.z = z; }

    /** getHeight: the y of the top block of the column (one below the level's height). */
    public int m_5885_(Heightmap.Types type, int blockX, int blockZ) {
        return level.m_6924_(type, (x << 4) + (blockX & 15), (z << 4) + (blockZ & 15)) - 1;
    }
}
