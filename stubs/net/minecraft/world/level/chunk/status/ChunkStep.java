// Stand-in for net.minecraft.world.level.chunk.status.ChunkStep: one generation step; here it only marks the chunk with its target status.
package net.minecraft.world.level.chunk.status;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;

public record ChunkStep(ChunkStatus targetStatus, ChunkDependencies directDependencies, ChunkDependencies accumulatedDependencies, int blockStateWriteRadius) {
    public int getAccumulatedRadiusOf(ChunkStatus status) {
        return status == targetStatus ? 0 : accumulatedDependencies.getRadiusOf(status);
    }

    public CompletableFuture<ChunkAccess> apply(WorldGenContext context, StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk) {
        if (chunk instanceof ProtoChunk proto && !proto.getPersistedStatus().isOrAfter(targetStatus)) proto.setPersistedStatus(targetStatus);
        return CompletableFuture.completedFuture(chunk);
    }

    static ChunkStep of(ChunkStatus status) {
        // Both lists hold just the parent at radius 0; vanilla steps such as features also depend
        // on neighbour chunks.
        ChunkDependencies none = new ChunkDependencies(List.of(status.getParent()));
        return new ChunkStep(status, none, none, -1);
    }
}
