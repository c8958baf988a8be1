// Stand-in for Minecraft's LevelResource (named folders of a world); not the real class.
package net.minecraft.world.level.storage;

public final class LevelResource {
    public static final LevelResource DATAPACK_DIR = new LevelResource("datapacks");
    public static final LevelResource PLAYER_DATA_DIR = new LevelResource("playerdata");

    private final String id;

    public LevelResource(String id) { this.id = id; }

    public String m_78187_() { return id; }
}
