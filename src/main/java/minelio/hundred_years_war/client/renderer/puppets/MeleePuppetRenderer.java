/*
 * Renderer of the melee puppet (shield block pose while using an item); everything else is PuppetRenderer's.
 */
package minelio.hundred_years_war.client.renderer.puppets;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import minelio.hundred_years_war.main.entity.entities.puppets.MeleePuppetEntity;

public class MeleePuppetRenderer extends PuppetRenderer<MeleePuppetEntity> {
    public MeleePuppetRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
}
