// Stand-in for com.tacz.guns.api.event.common.GunFireEvent: the host type the mod compiles and runs against.
package com.tacz.guns.api.event.common;

public class GunFireEvent {
}
