// Stand-in for com.mojang.blaze3d.platform.NativeImage: the host type the mod compiles and runs against.
package com.mojang.blaze3d.platform;

public class NativeImage {
}
