// Stand-in for com.mojang.blaze3d.platform.TextureUtil: texture allocation does nothing.
package com.mojang.blaze3d.platform;

public class TextureUtil {
    public static void prepareImage(int id, int width, int height) {
    }
}
