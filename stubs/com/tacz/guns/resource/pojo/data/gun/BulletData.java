// Stand-in for com.tacz.guns.resource.pojo.data.gun.BulletData (TaCZ): what a gun's shot fires.
package com.tacz.guns.resource.pojo.data.gun;

/**
 * @param getBulletAmount pellets per shot, above 1 for shotguns
 * @param getSpeed        blocks per second
 * @param getLifeSecond   seconds a bullet flies
 */
public record BulletData(int getBulletAmount, float getDamageAmount, float getSpeed, float getLifeSecond) {
}
