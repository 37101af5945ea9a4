/*
 * Exposes AbstractArrow's setPierceLevel so other code can set an arrow's pierce level through
 * this interface.
 */
package minelio.hundred_years_war.main.mixins;

import net.minecraft.world.entity.projectile.AbstractArrow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(AbstractArrow.class)
public interface AbstractArrowAccessor {
    @Invoker("setPierceLevel")
    void hyw$setPierceLevel(byte pierceLevel);
}
