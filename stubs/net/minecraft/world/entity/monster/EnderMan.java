// Stand-in for net.minecraft.world.entity.monster.EnderMan: a vanilla neutral monster.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.level.Level;

/**
 * There is no teleporting or block carrying here, unlike Minecraft's enderman.
 */
public class EnderMan extends Monster implements NeutralMob {
    public EnderMan(EntityType<? extends EnderMan> type, Level level) {
        super(type, level);
    }
}
