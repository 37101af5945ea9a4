// Stand-in for com.mojang.blaze3d.platform.TextureUtil: the host type the mod compiles and runs against.
package com.mojang.blaze3d.platform;

public class TextureUtil {
}
