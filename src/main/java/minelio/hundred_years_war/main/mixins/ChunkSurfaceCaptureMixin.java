/*
 * Extends the chunk generation step that targets SURFACE so that a natural-terrain snapshot is
 * captured before the chunk moves on. The future returned by ChunkStep.apply is replaced with one
 * that completes only after NaturalTerrainCaptureService.captureSurface finishes, and then yields
 * the same chunk. Because the capture is chained with thenCompose, anything waiting on this step's
 * future also waits for the capture. Steps with any other target keep their futures unchanged.
 */
package minelio.hundred_years_war.main.mixins;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;

import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.chunk.status.WorldGenContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.main.generation.probe.NaturalTerrainCaptureService;

@Mixin(ChunkStep.class)
public abstract class ChunkSurfaceCaptureMixin {

    @Inject(
            method = "apply(" +
                    "Lnet/minecraft/world/level/chunk/status/WorldGenContext;" +
                    "Lnet/minecraft/util/StaticCache2D;" +
                    "Lnet/minecraft/world/level/chunk/ChunkAccess;)" +
                    "Ljava/util/concurrent/CompletableFuture;",
            at = @At("RETURN"),
            cancellable = true
    )
    private void hyw$captureSurface(
            WorldGenContext context,
            StaticCache2D<GenerationChunkHolder> dependencies,
            ChunkAccess original,
            CallbackInfoReturnable<CompletableFuture<ChunkAccess>> cir
    ) {
        // Only the step whose target is SURFACE is wrapped.
        if (((ChunkStep) (Object) this).targetStatus() != ChunkStatus.SURFACE) {
            return;
        }
        // The raw casts let thenCompose take a lambda returning CompletionStage while the return
        // value keeps its declared CompletableFuture of ChunkAccess type.
        cir.setReturnValue(((CompletableFuture) cir.getReturnValue())
                .thenCompose((Function<ChunkAccess, CompletionStage>) chunk -> {
            // A chunk from this step whose persisted status is not SURFACE passes straight through
            // without a capture.
            if (chunk.getPersistedStatus() != ChunkStatus.SURFACE) {
                return CompletableFuture.completedFuture(chunk);
            }
            return NaturalTerrainCaptureService
                    .captureSurface(context.level(), chunk)
                    .thenApply(owned -> chunk);
        }));
    }
}
