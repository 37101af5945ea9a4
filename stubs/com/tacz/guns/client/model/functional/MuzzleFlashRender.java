// Stand-in for com.tacz.guns.client.model.functional.MuzzleFlashRender (TaCZ): draws a gun's muzzle flash; draws nothing here.
package com.tacz.guns.client.model.functional;

import com.tacz.guns.client.resource.pojo.display.gun.MuzzleFlash;
import net.minecraft.client.renderer.MultiBufferSource;

public class MuzzleFlashRender {
    public static void doRender(int light, int overlay, MuzzleFlash muzzleFlash, long shootTime) {
    }

    public static void doRender(int light, int overlay, MuzzleFlash muzzleFlash, long shootTime, MultiBufferSource buffer) {
    }
}
