/*
 * Renderer of the bow puppet (bow draw pose); everything else is PuppetRenderer's.
 */
package minelio.hundred_years_war.client.renderer.puppets;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import minelio.hundred_years_war.main.entity.entities.puppets.BowPuppetEntity;

public class BowPuppetRenderer extends PuppetRenderer<BowPuppetEntity> {
    public BowPuppetRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
}
