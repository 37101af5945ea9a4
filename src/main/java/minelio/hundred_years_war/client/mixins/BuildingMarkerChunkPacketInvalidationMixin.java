/*
 * Watches full chunk data packets on the client and works out which 16x16x16 sections gained, lost
 * or moved placeholder blocks, so only those sections' building-marker render caches are rebuilt.
 * At HEAD it snapshots each section's placeholder positions as a BitSet, and at RETURN it compares
 * that snapshot with the new contents. The snapshot field links the two injections and lives only
 * for one replaceWithPacketData call. The shape preview renderer is told about every section of
 * the chunk, whether or not placeholders changed.
 */
package minelio.hundred_years_war.client.mixins;

import java.util.BitSet;
import java.util.function.Consumer;

import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.client.render.BuildingMarkerVboRenderer;
import minelio.hundred_years_war.client.render.BuildingToolShapePreviewVboRenderer;
import minelio.hundred_years_war.main.blocks.ModBlocks;

@Mixin(LevelChunk.class)
public abstract class BuildingMarkerChunkPacketInvalidationMixin {
    /**
     * Per-section snapshot indexed like getSections(); a null entry means the section had no
     * placeholders. It is non-null only between HEAD and RETURN of one call.
     */
    @Unique
    private BitSet[] hyw$placeholderLayoutsBefore;

    @Inject(method = "replaceWithPacketData(Lnet/minecraft/network/FriendlyByteBuf;Lnet/minecraft/nbt/CompoundTag;Ljava/util/function/Consumer;)V",
            at = @At("HEAD"))
    private void hyw$capturePlaceholderSections(
            FriendlyByteBuf buffer,
            CompoundTag heightmaps,
            Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> blockEntityTagOutput,
            CallbackInfo callback
    ) {
        LevelChunk self = (LevelChunk) (Object) this;
        // Server-side chunks are skipped, so the snapshot stays null and the RETURN step also
        // returns early.
        if (!self.getLevel().isClientSide) {
            return;
        }
        LevelChunkSection[] sections = self.getSections();
        BitSet[] placeholderLayouts = new BitSet[sections.length];
        for (int sectionIndex = 0; sectionIndex < sections.length; sectionIndex++) {
            placeholderLayouts[sectionIndex] = createPlaceholderLayout(sections[sectionIndex]);
        }
        hyw$placeholderLayoutsBefore = placeholderLayouts;
    }

    @Inject(method = "replaceWithPacketData(Lnet/minecraft/network/FriendlyByteBuf;Lnet/minecraft/nbt/CompoundTag;Ljava/util/function/Consumer;)V",
            at = @At("RETURN"))
    private void hyw$invalidatePlaceholderSectionChanges(
            FriendlyByteBuf buffer,
            CompoundTag heightmaps,
            Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> blockEntityTagOutput,
            CallbackInfo callback
    ) {
        try {
            LevelChunk self = (LevelChunk) (Object) this;
            if (!self.getLevel().isClientSide) {
                return;
            }
            ChunkPos chunkPos = self.getPos();
            LevelChunkSection[] sections = self.getSections();
            for (int sectionIndex = 0; sectionIndex < sections.length; sectionIndex++) {
                // The array index is not the section Y; the chunk maps index to world section Y
                // (negative near the world bottom).
                int sectionY = self.getSectionYFromSectionIndex(sectionIndex);
                long sectionKey = SectionPos.asLong(chunkPos.x, sectionY, chunkPos.z);
                BuildingToolShapePreviewVboRenderer.invalidateIfAffectedSection(sectionKey);
                // If no snapshot was taken, every section is treated as having had no placeholders
                // before.
                BitSet beforeLayout = hyw$placeholderLayoutsBefore != null ? hyw$placeholderLayoutsBefore[sectionIndex] : null;
                BitSet afterLayout = createPlaceholderLayout(sections[sectionIndex]);
                // Null and empty layouts are distinct: before {291}, after {291} gives no
                // invalidation; before null, after {291} invalidates; before {291}, after null
                // invalidates because equals(null) is false; null to null does nothing.
                if (beforeLayout == null ? afterLayout != null : !beforeLayout.equals(afterLayout)) {
                    BuildingMarkerVboRenderer.invalidatePlaceholderSection(sectionKey);
                }
            }
        } finally {
            // Cleared in finally so a thrown exception cannot leave a stale snapshot that the next
            // packet would compare against.
            hyw$placeholderLayoutsBefore = null;
        }
    }

    private static BitSet createPlaceholderLayout(LevelChunkSection section) {
        // maybeHas is a cheap palette check; a false result skips the 4096-block scan, and a true
        // one still needs the scan to confirm.
        if (section == null || !section.maybeHas(state -> state.is(ModBlocks.PLACEHOLDER_BLOCK.get()))) {
            return null;
        }
        BitSet layout = new BitSet(4096);
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    if (section.getBlockState(x, y, z).is(ModBlocks.PLACEHOLDER_BLOCK.get())) {
                        // Packs the local position into 12 bits as y, z, x: x=3, z=2, y=1 gives
                        // 256 + 32 + 3 = 291; the largest index, 4095, fits the 4096-bit set.
                        layout.set((y << 8) | (z << 4) | x);
                    }
                }
            }
        }
        return layout;
    }
}
