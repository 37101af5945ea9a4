/*
 * Gives every entity the relation identity marker of RelationOwnerMarkedEntity, so an entity whose
 * owner was taken from another (a summon, a projectile) keeps answering relation checks after that
 * source is gone. The marker is saved with the entity as "HywRelationMarker" (Known flag plus an
 * optional Owner UUID) and read back on load.
 */
package minelio.hundred_years_war.main.mixins;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.main.utils.RelationOwnerMarkedEntity;

@Mixin(Entity.class)
public abstract class EntityRelationIdentityMarkerMixin implements RelationOwnerMarkedEntity {
    @Unique
    private boolean hyw$relationMarked;
    @Unique
    private UUID hyw$relationOwner;

    @Override
    public boolean hyw$hasRelationIdentityMarker() {
        return hyw$relationMarked;
    }

    @Override
    public UUID hyw$getMarkedRelationOwnerUUID() {
        return hyw$relationOwner;
    }

    @Override
    public boolean hyw$isKnownNullRelationOwner() {
        return hyw$relationMarked && hyw$relationOwner == null;
    }

    @Override
    public void hyw$markRelationOwnerUUID(UUID ownerUUID) {
        hyw$relationMarked = true;
        hyw$relationOwner = ownerUUID;
    }

    @Override
    public void hyw$markKnownNullRelationOwner() {
        hyw$relationMarked = true;
        hyw$relationOwner = null;
    }

    @Override
    public void hyw$clearRelationIdentityMarker() {
        hyw$relationMarked = false;
        hyw$relationOwner = null;
    }

    @Inject(method = "saveWithoutId", at = @At("RETURN"))
    private void hyw$saveRelationMarker(CompoundTag tag, CallbackInfoReturnable<CompoundTag> cir) {
        if (!hyw$relationMarked) return;
        CompoundTag marker = new CompoundTag();
        marker.putBoolean("Known", true);
        if (hyw$relationOwner != null) marker.putUUID("Owner", hyw$relationOwner);
        tag.put("HywRelationMarker", marker);
    }

    @Inject(method = "load", at = @At("RETURN"))
    private void hyw$loadRelationMarker(CompoundTag tag, CallbackInfo ci) {
        CompoundTag marker = tag.getCompound("HywRelationMarker");
        hyw$relationMarked = marker.getBoolean("Known");
        hyw$relationOwner = hyw$relationMarked && marker.hasUUID("Owner") ? marker.getUUID("Owner") : null;
    }
}
