// Stand-in for net.minecraft.client.model.HumanoidModel: the host type the mod compiles and runs against.
package net.minecraft.client.model;

import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> implements ArmedModel, HeadedModel {
}
