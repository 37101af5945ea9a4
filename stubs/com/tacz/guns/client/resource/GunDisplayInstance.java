// Stand-in for com.tacz.guns.client.resource.GunDisplayInstance (TaCZ): a gun's client display data (only named by the mod).
package com.tacz.guns.client.resource;

public class GunDisplayInstance {
}
