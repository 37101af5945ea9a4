// Stand-in for net.minecraft.server.level.ThreadedLevelLightEngine: the server light engine (no light is computed).
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ThreadedLevelLightEngine extends LevelLightEngine {
    public void tryScheduleUpdate() {}

    @Override
    public void checkBlock(net.minecraft.core.BlockPos pos) {}

    /** Completes once the light work already queued for the chunk has run (at once here: none is queued). */
    public CompletableFuture<?> waitForPendingTasks(int chunkX, int chunkZ) { return CompletableFuture.completedFuture(null); }

    @Override
    public void updateSectionStatus(SectionPos pos, boolean empty) {}

}
