/*
 * Adds structure-loot rules to every randomizable container block entity. Through the
 * StructureLootContainer interface it reports whether a loot table key is still set. It also makes
 * canOpen return false whenever StructureLootAccess.canAccess denies the player at this
 * container's position.
 */
package minelio.hundred_years_war.main.mixins;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.storage.loot.LootTable;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.main.template.capture.StructureLootAccess;
import minelio.hundred_years_war.main.template.capture.StructureLootContainer;

@Mixin(RandomizableContainerBlockEntity.class)
public abstract class StructureLootContainerMixin implements StructureLootContainer {
    @Shadow
    protected ResourceKey<LootTable> lootTable;

    /**
     * True only while the shadowed vanilla lootTable key is non-null; a container with no table,
     * or whose key was cleared, reports false.
     */
    @Override
    public boolean hyw$hasStructureLootTable() {
        return lootTable != null;
    }

    @Inject(method = "canOpen(Lnet/minecraft/world/entity/player/Player;)Z", at = @At("HEAD"), cancellable = true)
    private void hyw$requireOwnership(Player player, CallbackInfoReturnable<Boolean> cir) {
        BlockEntity container = (BlockEntity) (Object) this;
        // A denial sets the result and cancels vanilla's canOpen. An allowance returns without a
        // value, so vanilla's own check still decides.
        if (!StructureLootAccess.canAccess(container.getLevel(), container.getBlockPos(), player, true)) {
            cir.setReturnValue(false);
        }
    }
}
