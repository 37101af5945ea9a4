// Stand-in for com.mojang.blaze3d.systems.RenderSystem: the host type the mod compiles and runs against.
package com.mojang.blaze3d.systems;

public class RenderSystem {
}
