// Stand-in for net.minecraft.world.level.chunk.status.ChunkPyramid: the step that reaches each status.
package net.minecraft.world.level.chunk.status;

import java.util.ArrayList;
import java.util.List;

public record ChunkPyramid(List<ChunkStep> steps) {
    public static final ChunkPyramid GENERATION_PYRAMID = build();

    /**
     * Steps here carry no generation task, unlike vanilla's.
     */
    private static ChunkPyramid build() {
        List<ChunkStep> steps = new ArrayList<>();
        for (ChunkStatus status : ChunkStatus.getStatusList()) steps.add(ChunkStep.of(status));
        return new ChunkPyramid(List.copyOf(steps));
    }

    public ChunkStep getStepTo(ChunkStatus status) { return steps.get(status.getIndex()); }
}
