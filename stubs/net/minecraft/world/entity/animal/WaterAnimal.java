// Stand-in for net.minecraft.world.entity.animal.WaterAnimal: a creature living in water.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public abstract class WaterAnimal extends PathfinderMob {
    protected WaterAnimal(EntityType<? extends WaterAnimal> type, Level level) {
        super(type, level);
    }

    /**
     * This stub takes no harm out of water, unlike Minecraft's water animals.
     */
    @Override
    public boolean canBreatheUnderwater() { return true; }
}
