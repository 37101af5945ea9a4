// Stand-in for com.tacz.guns.client.resource.pojo.display.gun.MuzzleFlash (TaCZ): a gun's muzzle-flash display settings (only passed through).
package com.tacz.guns.client.resource.pojo.display.gun;

public class MuzzleFlash {
}
