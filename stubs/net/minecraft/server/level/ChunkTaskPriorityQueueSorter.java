// Stand-in for net.minecraft.server.level.ChunkTaskPriorityQueueSorter: the host type the mod compiles and runs against.
package net.minecraft.server.level;

public class ChunkTaskPriorityQueueSorter {
}
