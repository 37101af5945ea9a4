// Stand-in for com.tacz.guns.resource.pojo.GunIndexPOJO (TaCZ): a gun's index entry in its gun pack.
package com.tacz.guns.resource.pojo;

/**
 * @param getName translation key of the gun's name
 */
public record GunIndexPOJO(String getName) {
}
