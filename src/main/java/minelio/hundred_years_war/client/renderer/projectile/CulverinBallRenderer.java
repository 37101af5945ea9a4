/*
 * Draws the culverin ball: the cannonball drawing at 0.7 times size, with its own texture.
 */
package minelio.hundred_years_war.client.renderer.projectile;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class CulverinBallRenderer extends CannonballRenderer {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/entity/culverin_ball.png");

    public CulverinBallRenderer(EntityRendererProvider.Context context) {
        super(context, TEXTURE, 0.7F);
    }
}
