// Stand-in for net.minecraft.client.model.geom.builders.CubeDefinition: one box of a part, baked into a ModelPart.Cube.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

public final class CubeDefinition {
    private final String comment;
    private final float x, y, z, width, height, depth;
    private final CubeDeformation grow;
    private final boolean mirror;
    private final float texU, texV, texScaleU, texScaleV;

    CubeDefinition(String comment, float texU, float texV, float x, float y, float z, float width, float height, float depth,
            CubeDeformation grow, boolean mirror, float texScaleU, float texScaleV) {
        this.comment = comment;
        this.texU = texU;
        this.texV = texV;
        this.x = x;
        this.y = y;
        this.z = z;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.grow = grow;
        this.mirror = mirror;
        this.texScaleU = texScaleU;
        this.texScaleV = texScaleV;
    }

    /**
     * Unlike the real CubeDefinition, this stub keeps no visible-face set, so each baked cube gets
     * all six faces.
     */
    public ModelPart.Cube bake(int texWidth, int texHeight) {
        return new ModelPart.Cube((int) texU, (int) texV, x, y, z, width, height, depth, grow.growX, grow.growY, grow.growZ,
                mirror, texWidth * texScaleU, texHeight * texScaleV);
    }
}
