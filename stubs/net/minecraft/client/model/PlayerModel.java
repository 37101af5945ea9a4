// Stand-in for net.minecraft.client.model.PlayerModel: the host type the mod compiles and runs against.
package net.minecraft.client.model;

import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
}
