// Stand-in for com.tacz.guns.client.resource.pojo.display.gun.MuzzleFlash: the host type the mod compiles and runs against.
package com.tacz.guns.client.resource.pojo.display.gun;

public class MuzzleFlash {
}
