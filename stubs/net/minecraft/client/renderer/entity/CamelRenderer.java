// Stand-in for net.minecraft.client.renderer.entity.CamelRenderer: the host type the mod compiles and runs against.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.world.entity.animal.camel.Camel;

public class CamelRenderer extends MobRenderer<net.minecraft.world.entity.animal.camel.Camel, net.minecraft.client.model.EntityModel<net.minecraft.world.entity.animal.camel.Camel>> {
}
