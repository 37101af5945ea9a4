// Stand-in for net.minecraft.WorldVersion: the game version record (1.21.1, data version 3955).
package net.minecraft;

public interface WorldVersion {
    String getId();
    String getName();
    DataVersion getDataVersion();
    int getProtocolVersion();
    boolean isStable();

    record DataVersion(int version, String series) {
        public int getVersion() { return version; }
    }
}
