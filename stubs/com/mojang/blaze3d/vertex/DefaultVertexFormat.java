// Stand-in for com.mojang.blaze3d.vertex.DefaultVertexFormat: the host type the mod compiles and runs against.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
}
