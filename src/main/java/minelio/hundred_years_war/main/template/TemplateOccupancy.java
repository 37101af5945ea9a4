/*
 * Exact block-level overlap tests between a placed template and a box, used to tell whether a
 * vanilla structure piece really collides with a template's blocks or only with its air. The
 * placement follows BuildTemplateService: the entrance lands on the world position and every block
 * is turned by whole quarter turns inside the template's size.
 */
package minelio.hundred_years_war.main.template;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import minelio.hundred_years_war.main.generation.StructurePlacementHelper;

/** Non-air overlap of a rotated template with a box. */
public final class TemplateOccupancy {
    private TemplateOccupancy() {
    }

    /** Extra rotation plus the saved yaw relative to the current yaw, snapped to quarter turns. */
    public static int resolveTotalRotation(HywStructureTemplate template, int rotation, float currentPlayerYaw) {
        return StructurePlacementHelper.computeTotalRotation(template.getPlayerYaw() - currentPlayerYaw, rotation);
    }

    /** True when any non-air template block placed at the entrance falls inside the box. */
    public static boolean intersectsNonAir(HywStructureTemplate template, BlockPos entrancePos, int totalRotation,
                                           BoundingBox box) {
        if (template == null || entrancePos == null || box == null || template.getSize() == null) {
            return false;
        }
        BlockPos size = template.getSize();
        BlockPos entrance = template.getEntrance() == null ? BlockPos.ZERO : template.getEntrance();
        BlockPos origin = entrancePos.subtract(StructurePlacementHelper.rotatePosition(entrance, size, totalRotation));
        for (Map.Entry<HywStructureTemplate.ChunkPos, HywStructureTemplate.TemplateChunk> entry
                : template.getChunks().entrySet()) {
            HywStructureTemplate.TemplateChunk chunk = entry.getValue();
            if (chunk == null || chunk.isEmpty()) continue;
            HywStructureTemplate.ChunkPos section = entry.getKey();
            // Whole sections outside the box are skipped with one test of their rotated corners.
            BlockPos a = origin.offset(StructurePlacementHelper.rotatePosition(
                    new BlockPos(section.x * 16, section.y * 16, section.z * 16), size, totalRotation));
            BlockPos b = origin.offset(StructurePlacementHelper.rotatePosition(
                    new BlockPos(section.x * 16 + 15, section.y * 16 + 15, section.z * 16 + 15), size, totalRotation));
            if (!box.intersects(BoundingBox.fromCorners(a, b))) continue;
            for (int index = 0; index < 4096; index++) {
                BlockState state = chunk.getBlock(index);
                if (state == null || state.isAir()) continue;
                BlockPos relative = new BlockPos(section.x * 16 + (index & 15), section.y * 16 + ((index >> 8) & 15),
                        section.z * 16 + ((index >> 4) & 15));
                if (box.isInside(origin.offset(StructurePlacementHelper.rotatePosition(relative, size, totalRotation)))) {
                    return true;
                }
            }
        }
        return false;
    }
}
