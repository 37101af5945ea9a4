/*
 * Renderer of the crossbow puppet (crossbow charge and hold poses); everything else is PuppetRenderer's.
 */
package minelio.hundred_years_war.client.renderer.puppets;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import minelio.hundred_years_war.main.entity.entities.puppets.CrossbowPuppetEntity;

public class CrossbowPuppetRenderer extends PuppetRenderer<CrossbowPuppetEntity> {
    public CrossbowPuppetRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
}
