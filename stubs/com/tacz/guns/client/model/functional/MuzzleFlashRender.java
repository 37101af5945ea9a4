// Stand-in for com.tacz.guns.client.model.functional.MuzzleFlashRender: the host type the mod compiles and runs against.
package com.tacz.guns.client.model.functional;

public class MuzzleFlashRender {
}
