// Stand-in for net.minecraft.server.level.ServerLevel: the host type the mod compiles and runs against.
package net.minecraft.server.level;

import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    // ---- placeholders appended by the entity helper (vanilla signatures) until the ServerLevel owner lands the real ones ----
    public net.minecraft.world.entity.Entity getEntity(java.util.UUID id) { return null; }
    public net.minecraft.core.BlockPos getSharedSpawnPos() { return net.minecraft.core.BlockPos.ZERO; }
    public float getSharedSpawnAngle() { return 0.0F; }
}
