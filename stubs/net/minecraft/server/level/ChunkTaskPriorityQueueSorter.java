// Stand-in for net.minecraft.server.level.ChunkTaskPriorityQueueSorter: wraps a chunk task with its position and priority.
package net.minecraft.server.level;

import java.util.function.IntSupplier;

public class ChunkTaskPriorityQueueSorter {
    public static Message<Runnable> message(Runnable task, long pos, IntSupplier level) { return new Message<>(task, pos, level); }

    public static Message<Runnable> message(GenerationChunkHolder holder, Runnable task) {
        return message(task, holder.getPos().toLong(), holder::getQueueLevel);
    }

    public record Message<T>(T task, long pos, IntSupplier level) {}
}
