// Stand-in for com.mojang.blaze3d.shaders.AbstractUniform: a shader uniform; setting values does nothing.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class AbstractUniform {
    public void set(float x, float y, float z, float w) {
    }

    public void set(int x, int y) {
    }

    public void set(Matrix4f matrix) {
    }

    public void set(Matrix3f matrix) {
    }
}
