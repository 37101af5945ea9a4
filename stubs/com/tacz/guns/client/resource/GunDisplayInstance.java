// Stand-in for com.tacz.guns.client.resource.GunDisplayInstance: the host type the mod compiles and runs against.
package com.tacz.guns.client.resource;

public class GunDisplayInstance {
}
