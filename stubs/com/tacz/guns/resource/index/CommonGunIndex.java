// Stand-in for com.tacz.guns.resource.index.CommonGunIndex (TaCZ): one gun of a gun pack, with its data and index entry.
package com.tacz.guns.resource.index;

import com.tacz.guns.resource.pojo.GunIndexPOJO;
import com.tacz.guns.resource.pojo.data.gun.BulletData;
import com.tacz.guns.resource.pojo.data.gun.GunData;

public record CommonGunIndex(GunData getGunData, BulletData getBulletData, GunIndexPOJO getPojo) {
}
