// Stand-in for com.mojang.blaze3d.vertex.PoseStack: the host type the mod compiles and runs against.
package com.mojang.blaze3d.vertex;

public class PoseStack {
}
