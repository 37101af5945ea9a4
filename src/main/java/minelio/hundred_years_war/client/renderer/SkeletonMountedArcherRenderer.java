/*
 * Renders the skeleton mounted archer exactly as HywSkeletonRenderer draws the skeleton units: the
 * skeleton model with the vanilla skeleton texture, skeleton-proportioned armour, and the item
 * carried on the back.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

public class SkeletonMountedArcherRenderer extends HywSkeletonRenderer {
    public SkeletonMountedArcherRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
}
