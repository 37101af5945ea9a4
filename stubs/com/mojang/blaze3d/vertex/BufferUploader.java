// Stand-in for com.mojang.blaze3d.vertex.BufferUploader: the host type the mod compiles and runs against.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
}
