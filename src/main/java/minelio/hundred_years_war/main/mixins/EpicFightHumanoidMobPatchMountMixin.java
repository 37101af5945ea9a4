/*
 * Stops Epic Fight's humanoid mob patch from running its onMount logic when the patched entity is
 * a BaseCombatEntity boarding a MultiSeatVehicle that is not a horse. The target class is named
 * only as a string, and the injection allows zero matches, so loading does not fail when Epic
 * Fight is absent. The patched entity is read by reflection from a field named "original". That
 * field is looked up once and cached in static fields shared by every patch instance, so the class
 * of the first instance to call decides the lookup.
 */
package minelio.hundred_years_war.main.mixins;

import java.lang.reflect.Field;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

import org.spongepowered.asm.mixin.Dynamic;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.utils.MultiSeatVehicle;
import minelio.hundred_years_war.main.utils.EpicFightIntegration;

@Pseudo
@Mixin(targets = "yesman/epicfight/world/capabilities/entitypatch/HumanoidMobPatch", remap = false)
public abstract class EpicFightHumanoidMobPatchMountMixin {

    @Unique
    private static Field hyw$originalField;

    /**
     * Set before the search starts, so a failed search is never retried, and every later call sees
     * a null field and returns null.
     */
    @Unique
    private static boolean hyw$originalFieldResolved;

    @Inject(method = "onMount(ZLnet/minecraft/world/entity/Entity;)V", at = @At("HEAD"), cancellable = true, require = 0, expect = 0)
    @Dynamic("Target method belongs to optional Epic Fight dependency")
    private void hyw$skipEpicFightAiRebuildForHywMultiSeatVehicles(boolean mounting, Entity ridingEntity, CallbackInfo ci) {
        if (!EpicFightIntegration.isActivated()) {
            return;
        }

        // A null result fails the instanceof test below, so an unresolved field leaves Epic
        // Fight's onMount untouched.
        Entity original = this.hyw$getOriginalEntity();
        if (!(original instanceof BaseCombatEntity)) {
            return;
        }

        // Horses are excluded even if they also implement MultiSeatVehicle, so mounting a horse
        // still runs the full Epic Fight handling.
        if (ridingEntity instanceof MultiSeatVehicle && !(ridingEntity instanceof AbstractHorse)) {
            ci.cancel();
        }
    }

    /**
     * Looks up the patch's "original" field once via reflection, walking up the class hierarchy,
     * and returns its value if it is an entity.
     */
    @Unique
    private Entity hyw$getOriginalEntity() {
        try {
            if (!hyw$originalFieldResolved) {
                hyw$originalFieldResolved = true;
                Class<?> current = this.getClass();
                while (current != null) {
                    try {
                        Field field = current.getDeclaredField("original");
                        field.setAccessible(true);
                        hyw$originalField = field;
                        break;
                    } catch (NoSuchFieldException ignored) {
                        current = current.getSuperclass();
                    }
                }
            }

            if (hyw$originalField == null) {
                return null;
            }

            Object original = hyw$originalField.get(this);
            return original instanceof Entity entity ? entity : null;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
