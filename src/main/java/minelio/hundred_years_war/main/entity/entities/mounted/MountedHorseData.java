/*
 * Restores a saved mount's NBT onto a freshly created mount while keeping that mount's current
 * place and motion, so stats and equipment come back but the mount stays where it was spawned.
 */
package minelio.hundred_years_war.main.entity.entities.mounted;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class MountedHorseData {
    private MountedHorseData() {
    }

    public static void restore(LivingEntity mount, CompoundTag savedData) {
        // Works on a copy, so the caller's saved tag is left unchanged.
        CompoundTag data = savedData.copy();
        Vec3 movement = mount.getDeltaMovement();

        // Overwrites position, motion, rotation, fall distance and ground state with the live
        // mount's values, so load cannot move it to where it stood when saved.
        data.put("Pos", doubles(mount.getX(), mount.getY(), mount.getZ()));
        data.put("Motion", doubles(movement.x, movement.y, movement.z));
        data.put("Rotation", floats(mount.getYRot(), mount.getXRot()));
        data.putFloat("FallDistance", mount.fallDistance);
        data.putBoolean("OnGround", mount.onGround());

        mount.load(data);
    }

    private static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double value : values) {
            list.add(DoubleTag.valueOf(value));
        }
        return list;
    }

    private static ListTag floats(float... values) {
        ListTag list = new ListTag();
        for (float value : values) {
            list.add(FloatTag.valueOf(value));
        }
        return list;
    }
}
