// Stand-in for net.minecraft.client.model.HumanoidArmorModel: the host type the mod compiles and runs against.
package net.minecraft.client.model;

import net.minecraft.world.entity.LivingEntity;

public class HumanoidArmorModel<T extends LivingEntity> extends HumanoidModel<T> {
}
