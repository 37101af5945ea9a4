// Stand-in for com.tacz.guns.util.AttachmentDataUtils (TaCZ): gun values with attachments applied; no attachments exist here, so the magazine is the gun's own.
package com.tacz.guns.util;

import com.tacz.guns.resource.pojo.data.gun.GunData;
import net.minecraft.world.item.ItemStack;

public final class AttachmentDataUtils {
    private AttachmentDataUtils() {
    }

    public static int getAmmoCountWithAttachment(ItemStack gun, GunData gunData) {
        return gunData.getAmmoAmount();
    }
}
