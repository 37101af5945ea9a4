// Stand-in for com.tacz.guns.resource.pojo.data.gun.InaccuracyType (TaCZ): the shooter states a gun's spread is given for.
package com.tacz.guns.resource.pojo.data.gun;

public enum InaccuracyType {
    STAND, MOVE, SNEAK, LIE, AIM
}
