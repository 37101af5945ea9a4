/*
 * Draws the great cannon ball of the great bombard: the cannonball drawing at 1.8 times size, with its own texture.
 */
package minelio.hundred_years_war.client.renderer.projectile;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class GreatCannonBallRenderer extends CannonballRenderer {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/entity/great_cannonball.png");

    public GreatCannonBallRenderer(EntityRendererProvider.Context context) {
        super(context, TEXTURE, 1.8F);
    }
}
