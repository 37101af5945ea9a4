// Stand-in for net.minecraft.world.level.storage.LevelResource: the host type the mod compiles and runs against.
package net.minecraft.world.level.storage;

public class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");
    public static final LevelResource PLAYER_DATA_DIR = new LevelResource("playerdata");

    private final String id;

    public LevelResource(String id) { this.id = id; }

    /** The path of this resource relative to the world folder. */
    public String getId() { return id; }

    @Override
    public String toString() { return "/" + id; }
}
