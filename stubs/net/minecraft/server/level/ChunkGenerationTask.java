// Stand-in for net.minecraft.server.level.ChunkGenerationTask: the work of generating one chunk, the task's centre.
package net.minecraft.server.level;

public class ChunkGenerationTask {
    private final GenerationChunkHolder center;
    private final Runnable work;

    ChunkGenerationTask(GenerationChunkHolder center, Runnable work) {
        this.center = center;
        this.work = work;
    }

    public GenerationChunkHolder getCenter() { return center; }

    void runUntilWait() { work.run(); }
}
