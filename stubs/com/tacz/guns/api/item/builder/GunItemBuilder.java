// Stand-in for com.tacz.guns.api.item.builder.GunItemBuilder (TaCZ): builds a stack of the gun item carrying the gun id, ammo, chambered round, fire mode and attachments in its custom data; an id the gun index does not know gives EMPTY.
package com.tacz.guns.api.item.builder;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import com.tacz.guns.GunMod;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.api.item.gun.FireMode;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class GunItemBuilder {
    private ResourceLocation gunId;
    private int count = 1;
    private int ammoCount;
    private boolean ammoInBarrel;
    private FireMode fireMode = FireMode.UNKNOWN;
    private final Map<AttachmentType, ResourceLocation> attachments = new EnumMap<>(AttachmentType.class);

    private GunItemBuilder() {
    }

    public static GunItemBuilder create() {
        return new GunItemBuilder();
    }

    public GunItemBuilder setId(ResourceLocation gunId) {
        this.gunId = gunId;
        return this;
    }

    public GunItemBuilder setCount(int count) {
        this.count = count;
        return this;
    }

    public GunItemBuilder setAmmoCount(int ammoCount) {
        this.ammoCount = Math.max(0, ammoCount);
        return this;
    }

    public GunItemBuilder setAmmoInBarrel(boolean ammoInBarrel) {
        this.ammoInBarrel = ammoInBarrel;
        return this;
    }

    public GunItemBuilder setFireMode(FireMode fireMode) {
        this.fireMode = fireMode;
        return this;
    }

    public GunItemBuilder putAttachment(AttachmentType type, ResourceLocation attachmentId) {
        this.attachments.put(type, attachmentId);
        return this;
    }

    public ItemStack build(HolderLookup.Provider registries) {
        if (gunId == null || TimelessAPI.getCommonGunIndex(gunId).isEmpty()) {
            return ItemStack.EMPTY;
        }
        CompoundTag tag = new CompoundTag();
        tag.putString("GunId", gunId.toString());
        tag.putInt("GunCurrentAmmoCount", ammoCount);
        tag.putBoolean("HasBulletInBarrel", ammoInBarrel);
        tag.putString("GunFireMode", fireMode.name());
        CompoundTag fitted = new CompoundTag();
        attachments.forEach((type, id) -> fitted.putString(type.name().toLowerCase(Locale.ROOT), id.toString()));
        if (!fitted.isEmpty()) {
            tag.put("GunAttachments", fitted);
        }
        ItemStack stack = new ItemStack(GunMod.MODERN_KINETIC_GUN.get(), count);
        CustomData.set(DataComponents.CUSTOM_DATA, stack, tag);
        return stack;
    }
}
