/*
 * Gives ChunkAccess the extension method that drops the pending block-entity tag stored for one
 * position, by working directly on the shadowed pendingBlockEntities map.
 */
package minelio.hundred_years_war.main.mixins;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

import minelio.hundred_years_war.main.extensions.LevelChunkBlockEntityExtension;

@Mixin(ChunkAccess.class)
public abstract class ChunkAccessBlockEntityMixin implements LevelChunkBlockEntityExtension {

    @Shadow
    @Final
    protected Map<BlockPos, CompoundTag> pendingBlockEntities;

    @Override
    public void hyw$discardPendingBlockEntity(BlockPos pos) {
        // A position with no pending entry leaves the map unchanged.
        pendingBlockEntities.remove(pos);
    }
}
