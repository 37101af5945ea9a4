// Stand-in for net.minecraft.client.model.geom.builders.CubeListBuilder: collects the boxes of one model part.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;

public class CubeListBuilder {
    private final List<CubeDefinition> cubes = new ArrayList<>();
    private int xTexOffs;
    private int yTexOffs;
    private boolean mirror;

    public static CubeListBuilder create() {
        return new CubeListBuilder();
    }

    public CubeListBuilder texOffs(int u, int v) {
        xTexOffs = u;
        yTexOffs = v;
        return this;
    }

    public CubeListBuilder mirror() {
        return mirror(true);
    }

    public CubeListBuilder mirror(boolean mirror) {
        this.mirror = mirror;
        return this;
    }

    public CubeListBuilder addBox(String comment, float x, float y, float z, int width, int height, int depth,
            CubeDeformation grow, int texU, int texV) {
        texOffs(texU, texV);
        return add(comment, x, y, z, width, height, depth, grow, 1.0F, 1.0F);
    }

    public CubeListBuilder addBox(String comment, float x, float y, float z, int width, int height, int depth, int texU, int texV) {
        texOffs(texU, texV);
        return add(comment, x, y, z, width, height, depth, CubeDeformation.NONE, 1.0F, 1.0F);
    }

    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth) {
        return add(null, x, y, z, width, height, depth, CubeDeformation.NONE, 1.0F, 1.0F);
    }

    public CubeListBuilder addBox(String comment, float x, float y, float z, float width, float height, float depth) {
        return add(comment, x, y, z, width, height, depth, CubeDeformation.NONE, 1.0F, 1.0F);
    }

    public CubeListBuilder addBox(String comment, float x, float y, float z, float width, float height, float depth, CubeDeformation grow) {
        return add(comment, x, y, z, width, height, depth, grow, 1.0F, 1.0F);
    }

    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth, boolean mirror) {
        cubes.add(new CubeDefinition(null, xTexOffs, yTexOffs, x, y, z, width, height, depth, CubeDeformation.NONE, mirror, 1.0F, 1.0F));
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth, CubeDeformation grow,
            float texScaleU, float texScaleV) {
        return add(null, x, y, z, width, height, depth, grow, texScaleU, texScaleV);
    }

    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth, CubeDeformation grow) {
        return add(null, x, y, z, width, height, depth, grow, 1.0F, 1.0F);
    }

    public List<CubeDefinition> getCubes() {
        return List.copyOf(cubes);
    }

    /**
     * This stub has no addBox overload taking visible directions, unlike the real builder, so
     * every box it adds bakes with all six faces.
     */
    private CubeListBuilder add(String comment, float x, float y, float z, float width, float height, float depth,
            CubeDeformation grow, float texScaleU, float texScaleV) {
        cubes.add(new CubeDefinition(comment, xTexOffs, yTexOffs, x, y, z, width, height, depth, grow, mirror, texScaleU, texScaleV));
        return this;
    }
}
