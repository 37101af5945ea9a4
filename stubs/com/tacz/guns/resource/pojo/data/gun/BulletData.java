// Stand-in for com.tacz.guns.resource.pojo.data.gun.BulletData (TaCZ): what a gun's shot fires.
package com.tacz.guns.resource.pojo.data.gun;

public abstract class BulletData {
    /** Pellets per shot, above 1 for shotguns. */
    public abstract int getBulletAmount();

    public abstract float getSpeed();

    public abstract float getLifeSecond();
}
