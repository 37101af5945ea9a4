// Stand-in for TaCZ's modern-kinetic gun item (tacz:modern_kinetic_gun): a gun whose id, magazine, chambered round, fire mode and attachments live in the stack's custom data.
package com.tacz.guns.item;

import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.gun.FireMode;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public class ModernKineticGunItem extends Item implements IGun {
    /** A stack without a gun id carries this one. */
    private static final ResourceLocation EMPTY_GUN_ID = ResourceLocation.fromNamespaceAndPath("tacz", "empty");

    public ModernKineticGunItem() {
        super(new Item.Properties().stacksTo(1));
    }

    private static CompoundTag data(ItemStack gun) {
        return gun.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    @Override
    public ResourceLocation getGunId(ItemStack gun) {
        ResourceLocation id = ResourceLocation.tryParse(data(gun).getString("GunId"));
        return id == null ? EMPTY_GUN_ID : id;
    }

    @Override
    public FireMode getFireMode(ItemStack gun) {
        String mode = data(gun).getString("GunFireMode");
        return mode.isEmpty() ? FireMode.UNKNOWN : FireMode.valueOf(mode);
    }

    @Override
    public void setFireMode(ItemStack gun, FireMode fireMode) {
        CustomData.update(DataComponents.CUSTOM_DATA, gun, tag -> tag.putString("GunFireMode", (fireMode == null ? FireMode.UNKNOWN : fireMode).name()));
    }

    @Override
    public int getCurrentAmmoCount(ItemStack gun) {
        return data(gun).getInt("GunCurrentAmmoCount");
    }

    @Override
    public void setCurrentAmmoCount(ItemStack gun, int ammoCount) {
        CustomData.update(DataComponents.CUSTOM_DATA, gun, tag -> tag.putInt("GunCurrentAmmoCount", Math.max(0, ammoCount)));
    }

    @Override
    public boolean hasBulletInBarrel(ItemStack gun) {
        return data(gun).getBoolean("HasBulletInBarrel");
    }

    @Override
    public void setBulletInBarrel(ItemStack gun, boolean bulletInBarrel) {
        CustomData.update(DataComponents.CUSTOM_DATA, gun, tag -> tag.putBoolean("HasBulletInBarrel", bulletInBarrel));
    }
}
