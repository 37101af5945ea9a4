// Stand-in for com.mojang.blaze3d.platform.GlStateManager: the host type the mod compiles and runs against.
package com.mojang.blaze3d.platform;

public class GlStateManager {
}
