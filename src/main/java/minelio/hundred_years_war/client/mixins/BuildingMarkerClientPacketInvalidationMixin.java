/*
 * Tracks single-block and multi-block update packets on the client and invalidates building-marker
 * and shape-preview caches for sections where a placeholder block appeared or disappeared. The
 * HEAD injections compare the block already in the level with the incoming state and record
 * affected section keys in fields. The RETURN injections use those keys once the vanilla handler
 * has applied the change, and then clear them. HEAD must run first, because after the handler runs
 * the level already holds the new state.
 */
package minelio.hundred_years_war.client.mixins;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.client.render.BuildingMarkerVboRenderer;
import minelio.hundred_years_war.client.render.BuildingToolShapePreviewVboRenderer;
import minelio.hundred_years_war.main.blocks.ModBlocks;

@Mixin(ClientPacketListener.class)
public abstract class BuildingMarkerClientPacketInvalidationMixin {
    @Shadow
    private ClientLevel level;
    /**
     * Section key for the block update in progress, or null when it does not involve a
     * placeholder.
     */
    @Unique
    private Long hyw$placeholderBlockUpdateSection;
    /**
     * Section keys for the multi-block update in progress; left null rather than empty when none
     * matched.
     */
    @Unique
    private Set<Long> hyw$placeholderSectionUpdateSections;

    @Inject(method = "handleBlockUpdate(Lnet/minecraft/network/protocol/game/ClientboundBlockUpdatePacket;)V",
            at = @At("HEAD"))
    private void hyw$capturePlaceholderBlockUpdate(ClientboundBlockUpdatePacket packet, CallbackInfo callback) {
        if (this.level == null || !Minecraft.getInstance().isSameThread()) {
            return;
        }
        BlockPos pos = packet.getPos();
        // Read before vanilla writes the packet's state; at RETURN this would already equal
        // newState.
        BlockState previousState = this.level.getBlockState(pos);
        BlockState newState = packet.getBlockState();
        // Checking both sides covers placing, removing and replacing a placeholder.
        if (previousState.is(ModBlocks.PLACEHOLDER_BLOCK.get()) || newState.is(ModBlocks.PLACEHOLDER_BLOCK.get())) {
            hyw$placeholderBlockUpdateSection = toSectionKey(pos);
        }
    }

    @Inject(method = "handleBlockUpdate(Lnet/minecraft/network/protocol/game/ClientboundBlockUpdatePacket;)V",
            at = @At("RETURN"))
    private void hyw$invalidatePlaceholderBlockUpdate(ClientboundBlockUpdatePacket packet, CallbackInfo callback) {
        try {
            if (hyw$placeholderBlockUpdateSection != null) {
                BuildingMarkerVboRenderer.invalidatePlaceholderSection(hyw$placeholderBlockUpdateSection);
                BuildingToolShapePreviewVboRenderer.invalidateIfAffectedSection(hyw$placeholderBlockUpdateSection);
            }
        } finally {
            // Cleared in finally so one packet's key is never reused by the next.
            hyw$placeholderBlockUpdateSection = null;
        }
    }

    @Inject(method = "handleChunkBlocksUpdate(Lnet/minecraft/network/protocol/game/ClientboundSectionBlocksUpdatePacket;)V",
            at = @At("HEAD"))
    private void hyw$capturePlaceholderSectionUpdate(ClientboundSectionBlocksUpdatePacket packet, CallbackInfo callback) {
        if (this.level == null || !Minecraft.getInstance().isSameThread()) {
            return;
        }
        Set<Long> sections = new HashSet<>();
        // Checks each changed block against the level before the update applies it. The set merges
        // many blocks in one section into a single key.
        packet.runUpdates((pos, newState) -> {
            BlockState previousState = this.level.getBlockState(pos);
            if (previousState.is(ModBlocks.PLACEHOLDER_BLOCK.get()) || newState.is(ModBlocks.PLACEHOLDER_BLOCK.get())) {
                sections.add(toSectionKey(pos));
            }
        });
        // Leaving the field null when no placeholder changed lets the RETURN step skip the loop.
        if (!sections.isEmpty()) {
            hyw$placeholderSectionUpdateSections = sections;
        }
    }

    @Inject(method = "handleChunkBlocksUpdate(Lnet/minecraft/network/protocol/game/ClientboundSectionBlocksUpdatePacket;)V",
            at = @At("RETURN"))
    private void hyw$invalidatePlaceholderSectionUpdate(ClientboundSectionBlocksUpdatePacket packet, CallbackInfo callback) {
        try {
            if (hyw$placeholderSectionUpdateSections != null) {
                for (long sectionKey : hyw$placeholderSectionUpdateSections) {
                    BuildingMarkerVboRenderer.invalidatePlaceholderSection(sectionKey);
                    BuildingToolShapePreviewVboRenderer.invalidateIfAffectedSection(sectionKey);
                }
            }
        } finally {
            // Always reset, even if invalidation throws.
            hyw$placeholderSectionUpdateSections = null;
        }
    }

    @Unique
    private static long toSectionKey(BlockPos pos) {
        // Converts block coordinates to section coordinates by flooring division by 16: x=17 gives
        // 1, x=-1 gives -1.
        return SectionPos.asLong(
                SectionPos.blockToSectionCoord(pos.getX()),
                SectionPos.blockToSectionCoord(pos.getY()),
                SectionPos.blockToSectionCoord(pos.getZ())
        );
    }
}
