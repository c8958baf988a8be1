// Stand-in for Minecraft's ChunkSource: every chunk of the flat world is there; not the real class.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;

public class ChunkSource {
    private final Level level;

    public ChunkSource(Level level) { this.level = level; }

    /** getChunkNow */
    public LevelChunk m_7131_(int chunkX, int chunkZ) { return new LevelChunk(level, chunkX, chunkZ); }
}
