// Stand-in for net.minecraft.client.particle.TextureSheetParticle: a camera-facing quad particle with a sprite from the particle atlas.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public abstract class TextureSheetParticle extends Particle {
    protected float quadSize = 0.1F * (random.nextFloat() * 0.5F + 0.5F) * 2.0F;
    protected TextureAtlasSprite sprite;

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
    }

    @Override
    public Particle scale(float scale) {
        quadSize *= scale;
        return super.scale(scale);
    }

    /**
     * Empty in this stub; Minecraft's TextureSheetParticle writes a camera-facing quad with the
     * sprite's UVs here.
     */
    @Override
    public void render(VertexConsumer consumer, Camera camera, float partialTick) {
    }

    protected void setSprite(TextureAtlasSprite sprite) {
        this.sprite = sprite;
    }

    public void pickSprite(SpriteSet sprites) {
        setSprite(sprites.get(random));
    }

    protected float getU0() {
        return sprite == null ? 0.0F : sprite.getU0();
    }

    protected float getU1() {
        return sprite == null ? 1.0F : sprite.getU1();
    }

    protected float getV0() {
        return sprite == null ? 0.0F : sprite.getV0();
    }

    protected float getV1() {
        return sprite == null ? 1.0F : sprite.getV1();
    }
}
