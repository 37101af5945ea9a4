package minelio.hundred_years_war.main.extensions;

import java.util.concurrent.CompletableFuture;

/**
 * Extension interface for ThreadedLevelLightEngine to expose waitForPendingTasks and section block checks.
 */
public interface ThreadedLevelLightEngineExtension {
    /**
     * Waits for all pending lighting tasks for the specified chunk to complete.
     *
     * @param chunkX The X coordinate of the chunk
     * @param chunkZ The Z coordinate of the chunk
     * @return A CompletableFuture that completes when all pending tasks are done
     */
    CompletableFuture<Void> hyw$waitForPendingTasks(int chunkX, int chunkZ);

    /**
     * Updates lighting for the blocks in a section after block states have been modified directly.
     *
     * @param chunkX The X coordinate of the chunk
     * @param sectionY The section Y coordinate
     * @param chunkZ The Z coordinate of the chunk
     * @param blockIds Block IDs of the section
     */
    void hyw$checkSectionBlocks(int chunkX, int sectionY, int chunkZ, short[] blockIds);
}
