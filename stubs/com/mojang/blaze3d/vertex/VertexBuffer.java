// Stand-in for com.mojang.blaze3d.vertex.VertexBuffer: the host type the mod compiles and runs against.
package com.mojang.blaze3d.vertex;

public class VertexBuffer {
}
