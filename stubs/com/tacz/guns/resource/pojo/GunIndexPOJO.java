// Stand-in for com.tacz.guns.resource.pojo.GunIndexPOJO (TaCZ): a gun's index entry in its gun pack.
package com.tacz.guns.resource.pojo;

public abstract class GunIndexPOJO {
    /** Translation key of the gun's name. */
    public abstract String getName();
}
