/*
 * Lets a rider re-link the mount that a building template placed together with it, instead of
 * spawning a second one; the template code calls it once both entities are loaded.
 */
package minelio.hundred_years_war.main.entity.utils;

import net.minecraft.world.entity.Entity;

public interface TemplateVehicleAware {
    void restoreTemplateVehicle(Entity vehicle);
}
