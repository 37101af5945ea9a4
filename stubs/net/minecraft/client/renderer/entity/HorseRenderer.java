// Stand-in for net.minecraft.client.renderer.entity.HorseRenderer: the host type the mod compiles and runs against.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.HorseModel;
import net.minecraft.world.entity.animal.horse.Horse;

public class HorseRenderer extends AbstractHorseRenderer<net.minecraft.world.entity.animal.horse.Horse, net.minecraft.client.model.HorseModel<net.minecraft.world.entity.animal.horse.Horse>> {
}
