// Stand-in for net.minecraft.SharedConstants: game-wide constants and the current version (Minecraft 1.21.1).
package net.minecraft;

public class SharedConstants {
    public static final int TICKS_PER_SECOND = 20;
    /**
     * The version is fixed here, while the game reads its version from data bundled with it.
     */
    private static final WorldVersion CURRENT = new WorldVersion() {
        private final DataVersion dataVersion = new DataVersion(3955, "main");
        @Override public String getId() { return "1.21.1"; }
        @Override public String getName() { return "1.21.1"; }
        @Override public DataVersion getDataVersion() { return dataVersion; }
        @Override public int getProtocolVersion() { return 767; }
        @Override public boolean isStable() { return true; }
    };

    public static WorldVersion getCurrentVersion() { return CURRENT; }
    public static int getProtocolVersion() { return CURRENT.getProtocolVersion(); }
}
