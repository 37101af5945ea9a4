/*
 * Rewrites entity NBT for template use. A castle gate's Outside direction is turned by the
 * placement rotation, and runtime identity is stripped recursively through the passenger tree:
 * UUID keys and hyw_structure_group_ tags.
 */
package minelio.hundred_years_war.main.template;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.Rotation;

final class TemplateEntityNbtHelper {
    private TemplateEntityNbtHelper() {
    }

    static boolean isCastleGate(String entityType) {
        return "hundred_years_war:castle_gate".equals(entityType);
    }

    static void rotateCastleGate(CompoundTag entityTag, Rotation rotation) {
        if (!isCastleGate(entityTag.getString("id"))) {
            return;
        }
        // A missing Outside key reads as 0, which is DOWN. Vertical values fall back to SOUTH
        // before rotating, so the stored result is always horizontal.
        Direction direction = Direction.from3DDataValue(entityTag.getInt("Outside"));
        if (!direction.getAxis().isHorizontal()) {
            direction = Direction.SOUTH;
        }
        entityTag.putInt("Outside", rotation.rotate(direction).get3DDataValue());
    }

    static void removeRuntimeUuids(CompoundTag entityTag) {
        if (entityTag == null) return;
        // 清理运行期结构组标签
        if (entityTag.contains("Tags", Tag.TAG_LIST)) {
            ListTag tags = entityTag.getList("Tags", Tag.TAG_STRING);
            // Iterates backwards so that removing an entry does not shift tags that have not been
            // visited yet.
            for (int i = tags.size() - 1; i >= 0; i--) {
                if (tags.getString(i).startsWith("hyw_structure_group_")) {
                    tags.remove(i);
                }
            }
        }
        entityTag.remove("UUID");
        entityTag.remove("UUIDMost");
        entityTag.remove("UUIDLeast");
        if (!entityTag.contains("Passengers", Tag.TAG_LIST)) {
            return;
        }
        // NBT type ids used here: 9 is a list, 8 is a string and 10 is a compound.
        ListTag passengers = entityTag.getList("Passengers", Tag.TAG_COMPOUND);
        for (int i = 0; i < passengers.size(); i++) {
            removeRuntimeUuids(passengers.getCompound(i));
        }
    }
}
