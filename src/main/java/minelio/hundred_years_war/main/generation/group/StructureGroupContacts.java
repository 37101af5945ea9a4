/*
 * Finds the campaign contact marker of a template: a spawn point block whose stored data holds
 * exactly one spawn entry for the French (side 0) or English (side 1) envoy, or an older block
 * that still names its contact as "france" or "england". The marker keeps the block's
 * template-relative position, and worldPosition places it the same way a build places the block,
 * so the group can spawn and find the envoy at the right spot.
 */
package minelio.hundred_years_war.main.generation.group;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

import minelio.hundred_years_war.main.army.CampaignContacts;
import minelio.hundred_years_war.main.generation.StructurePlacementHelper;
import minelio.hundred_years_war.main.spawn.SpawnPointBlock;
import minelio.hundred_years_war.main.spawn.SpawnPointBlockEntity;
import minelio.hundred_years_war.main.template.HywStructureTemplate;

/** Contact markers inside group templates. */
public final class StructureGroupContacts {
    private StructureGroupContacts() {
    }

    /** A contact spawn point: its side and its position relative to the template origin. */
    public record Marker(int side, BlockPos relativePos) {
        /** World position of the marker for a template placed by entrance and rotation. */
        public BlockPos worldPosition(HywStructureTemplate template, BlockPos entrancePos, int rotation) {
            int totalRotation = StructurePlacementHelper.computeTotalRotation(template, rotation);
            BlockPos size = template.getSize();
            BlockPos entrance = template.getEntrance() == null ? BlockPos.ZERO : template.getEntrance();
            BlockPos origin = entrancePos.subtract(StructurePlacementHelper.rotatePosition(entrance, size, totalRotation));
            return origin.offset(StructurePlacementHelper.rotatePosition(relativePos, size, totalRotation));
        }
    }

    /** The first contact marker found in section order, or null when the template has none. */
    public static Marker find(HywStructureTemplate template) {
        if (template == null) {
            return null;
        }
        for (Map.Entry<HywStructureTemplate.ChunkPos, HywStructureTemplate.TemplateChunk> entry
                : template.getChunks().entrySet()) {
            HywStructureTemplate.ChunkPos section = entry.getKey();
            HywStructureTemplate.TemplateChunk chunk = entry.getValue();
            if (chunk == null || chunk.isEmpty()) continue;
            for (int index = 0; index < 4096; index++) {
                BlockState state = chunk.getBlock(index);
                if (state == null || !(state.getBlock() instanceof SpawnPointBlock)) continue;
                int side = contactSide(chunk.getTileData(index));
                if (side < 0) continue;
                return new Marker(side, new BlockPos(
                        section.x * 16 + (index & 15),
                        section.y * 16 + ((index >> 8) & 15),
                        section.z * 16 + ((index >> 4) & 15)));
            }
        }
        return null;
    }

    /** 0 or 1 for a contact spawn point's data, -1 otherwise. */
    private static int contactSide(CompoundTag data) {
        if (data == null) return -1;
        String legacy = data.getString("CampaignContact");
        if (legacy.equals("france")) return 0;
        if (legacy.equals("england")) return 1;
        ListTag entries = data.getList(SpawnPointBlockEntity.TAG_SPAWN_ENTRIES, Tag.TAG_COMPOUND);
        if (entries.size() != 1) return -1;
        ResourceLocation id = ResourceLocation.tryParse(entries.getCompound(0).getString("id"));
        return CampaignContacts.entrySide(id);
    }
}
