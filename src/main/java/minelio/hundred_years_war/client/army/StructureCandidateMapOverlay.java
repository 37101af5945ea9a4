/*
 * Draws a debug overlay of structure placement candidates, wall sources and zone wall lines onto a
 * map widget. Caller-supplied functions convert world X and Z to screen pixels. Candidates and
 * sources build up across zone snapshots: each new snapshot keeps only the ids it still lists,
 * merges in the entries it carries, and clears everything when the session or view string changes.
 * render resets and sets the hover fields that renderTooltip reads, so it must run first in a
 * frame. fill clips all drawing to the map rectangle.
 */
package minelio.hundred_years_war.client.army;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.DoubleToIntFunction;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class StructureCandidateMapOverlay {
    /**
     * Keyed by Id and kept in insertion order, so draw order is stable; replacing an entry under
     * an existing key keeps its original position.
     */
    private final Map<String, CompoundTag> candidates = new LinkedHashMap<>();
    private final Map<String, CompoundTag> wallSources = new LinkedHashMap<>();
    /**
     * The last zone tag merged. It is compared by identity, so the merge runs only when a new tag
     * object arrives, not on every frame.
     */
    private CompoundTag snapshot;
    private CompoundTag hovered;
    private CompoundTag hoveredSource;
    private String hoveredWall;
    /**
     * session and view identify the debug stream; when either changes, the accumulated maps are
     * emptied.
     */
    private String session = "";
    private String view = "";
    private boolean enabled;

    public boolean enabled() {
        return enabled;
    }

    public void render(
            GuiGraphics graphics,
            CompoundTag zone,
            String dimension,
            DoubleToIntFunction mapX,
            DoubleToIntFunction mapZ,
            int left,
            int top,
            int width,
            int height,
            int mouseX,
            int mouseY) {
        // Hover state is cleared each frame and rebuilt by the drawing passes below.
        hoveredSource = null;
        hovered = null;
        hoveredWall = null;
        // The overlay is enabled only when the zone enables debug candidates and the map shows the
        // zone's dimension.
        enabled = zone.getBoolean("DebugCandidatesEnabled")
                && dimension != null
                && dimension.equals(zone.getString("Dimension"));
        // When disabled, all accumulated state is dropped, so enabling it again starts from an
        // empty overlay.
        if (!enabled) {
            candidates.clear();
            wallSources.clear();
            snapshot = null;
            view = "";
            session = "";
            return;
        }
        if (snapshot != zone) {
            snapshot = zone;
            String nextSession = zone.getString("DebugCandidateSession");
            String nextView = zone.getString("DebugCandidateView");
            if (!session.equals(nextSession) || !view.equals(nextView)) {
                candidates.clear();
                wallSources.clear();
            }
            session = nextSession;
            view = nextView;
            Set<String> ids = new HashSet<>();
            // List type 8 is the NBT string tag type.
            for (Tag tag : zone.getList("DebugCandidateIds", Tag.TAG_STRING)) {
                ids.add(tag.getAsString());
            }
            // The id list decides which existing entries survive, while the DebugCandidates list
            // adds entries or replaces them by Id. A candidate absent from the id list but present
            // in the list is still added.
            candidates.keySet().retainAll(ids);
            for (CompoundTag candidate : ArmyClientState.list(zone, "DebugCandidates")) {
                candidates.put(candidate.getString("Id"), candidate);
            }
            Set<String> sourceIds = new HashSet<>();
            for (Tag tag : zone.getList("DebugWallSourceIds", Tag.TAG_STRING)) {
                sourceIds.add(tag.getAsString());
            }
            wallSources.keySet().retainAll(sourceIds);
            for (CompoundTag source : ArmyClientState.list(zone, "DebugWallSources")) {
                wallSources.put(source.getString("Id"), source);
            }
        }
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        Set<String> wallCandidates = new HashSet<>();
        for (Tag tag : zone.getList("DebugWallCandidateIds", Tag.TAG_STRING)) {
            wallCandidates.add(tag.getAsString());
        }
        // Non-wall candidates are drawn first so wall-forming ones end up on top.
        for (int layer = 0; layer < 2; layer++) {
            // nearest restarts for each layer. A wall-forming candidate under the mouse therefore
            // replaces a hover found in the first layer, whatever the distances.
            double nearest = Double.POSITIVE_INFINITY;
            for (CompoundTag candidate : candidates.values()) {
                boolean wallForming = wallCandidates.contains(candidate.getString("Id"));
                if (wallForming != (layer == 1)) continue;
                int minX = mapX.applyAsInt(candidate.getInt("MinX"));
                // Adding one block takes in the far edge of the last block, so MinX 10 and MaxX 10
                // span world x 10 to 11.
                int maxX = mapX.applyAsInt(candidate.getInt("MaxX") + 1.0);
                int minZ = mapZ.applyAsInt(candidate.getInt("MinZ"));
                int maxZ = mapZ.applyAsInt(candidate.getInt("MaxZ") + 1.0);
                // Candidates entirely outside the map rectangle are skipped, so they cannot be
                // hovered.
                if (maxX < left || minX >= left + width || maxZ < top || minZ >= top + height) continue;
                // Forces at least one pixel in each direction when the map is zoomed far out.
                maxX = Math.max(minX + 1, maxX);
                maxZ = Math.max(minZ + 1, maxZ);
                // Wall-forming candidates are blue with a 2-pixel outline, the rest yellow with 1
                // pixel. Alpha 0x30 gives a faint fill and 0xD0 a strong outline.
                int accent = wallForming ? 0x408CFF : 0xFFE04D;
                int outlineWidth = wallForming ? 2 : 1;
                fill(graphics, minX, minZ, maxX, maxZ, left, top, width, height, 0x30000000 | accent);
                // The four edge strips are each clamped to the rectangle, so a rectangle narrower
                // than the outline is filled rather than overdrawn.
                fill(graphics, minX, minZ, maxX, Math.min(maxZ, minZ + outlineWidth), left, top, width, height,
                        0xD0000000 | accent);
                fill(graphics, minX, Math.max(minZ, maxZ - outlineWidth), maxX, maxZ, left, top, width, height,
                        0xD0000000 | accent);
                fill(graphics, minX, minZ, Math.min(maxX, minX + outlineWidth), maxZ, left, top, width, height,
                        0xD0000000 | accent);
                fill(graphics, Math.max(minX, maxX - outlineWidth), minZ, maxX, maxZ, left, top, width, height,
                        0xD0000000 | accent);
                int anchorX = mapX.applyAsInt(candidate.getInt("X"));
                int anchorZ = mapZ.applyAsInt(candidate.getInt("Z"));
                // A plus marker with 2-pixel arms on each side marks the anchor point.
                fill(graphics, anchorX - 2, anchorZ, anchorX + 3, anchorZ + 1, left, top, width, height, 0xFF000000 | accent);
                fill(graphics, anchorX, anchorZ - 2, anchorX + 1, anchorZ + 3, left, top, width, height, 0xFF000000 | accent);
                // The hover test uses the unclipped rectangle. Among overlapping candidates, the
                // one whose anchor is nearest the mouse wins.
                if (mouseX >= minX && mouseX < maxX && mouseY >= minZ && mouseY < maxZ) {
                    double distance = Math.hypot(mouseX - (double) anchorX, mouseY - (double) anchorZ);
                    if (distance < nearest) {
                        nearest = distance;
                        hovered = candidate;
                    }
                }
            }
        }
        // Wall sources use a fixed blue with a 2-pixel outline and no off-map skip, since fill
        // clips them. The hover test is clipped to the map, and a later source in map order
        // overrides an earlier one.
        for (CompoundTag source : wallSources.values()) {
            int minX = mapX.applyAsInt(source.getInt("MinX"));
            int maxX = mapX.applyAsInt(source.getInt("MaxX") + 1.0);
            int minZ = mapZ.applyAsInt(source.getInt("MinZ"));
            int maxZ = mapZ.applyAsInt(source.getInt("MaxZ") + 1.0);
            maxX = Math.max(minX + 1, maxX);
            maxZ = Math.max(minZ + 1, maxZ);
            fill(graphics, minX, minZ, maxX, maxZ, left, top, width, height, 0x18408CFF);
            fill(graphics, minX, minZ, maxX, Math.min(maxZ, minZ + 2), left, top, width, height, 0xFF408CFF);
            fill(graphics, minX, Math.max(minZ, maxZ - 2), maxX, maxZ, left, top, width, height, 0xFF408CFF);
            fill(graphics, minX, minZ, Math.min(maxX, minX + 2), maxZ, left, top, width, height, 0xFF408CFF);
            fill(graphics, Math.max(minX, maxX - 2), minZ, maxX, maxZ, left, top, width, height, 0xFF408CFF);
            if (mouseX >= Math.max(minX, left) && mouseX < Math.min(maxX, left + width)
                    && mouseY >= Math.max(minZ, top) && mouseY < Math.min(maxZ, top + height)) {
                hoveredSource = source;
            }
        }
        CompoundTag walls = zone.getCompound("DebugWalls");
        // Wall values are multiplied by 16 to get block coordinates; a missing side falls back to
        // that edge of the map.
        int minX = walls.contains("West") ? mapX.applyAsInt(walls.getInt("West") * 16.0) : left;
        int maxX = walls.contains("East") ? mapX.applyAsInt(walls.getInt("East") * 16.0) : left + width;
        int minZ = walls.contains("North") ? mapZ.applyAsInt(walls.getInt("North") * 16.0) : top;
        int maxZ = walls.contains("South") ? mapZ.applyAsInt(walls.getInt("South") * 16.0) : top + height;
        String[] sides = {"West", "East", "North", "South"};
        for (int side = 0; side < sides.length; side++) {
            if (!walls.contains(sides[side])) continue;
            // Bit i of DiscoverySides and BuildingSides refers to sides[i]: West 1, East 2, North
            // 4, South 8.
            boolean discovery = (walls.getInt("DiscoverySides") & (1 << side)) != 0;
            boolean building = (walls.getInt("BuildingSides") & (1 << side)) != 0;
            int color = building ? 0xFF408CFF : 0xFFFFA84D;
            // West and East become 2-pixel vertical strips at minX or maxX reaching from minZ to
            // maxZ+2. North and South become horizontal strips at minZ or maxZ reaching from minX
            // to maxX+2.
            int sideLeft = side == 1 ? maxX : minX;
            int sideTop = side == 3 ? maxZ : minZ;
            int sideRight = side < 2 ? sideLeft + 2 : maxX + 2;
            int sideBottom = side < 2 ? maxZ + 2 : sideTop + 2;
            fill(graphics, sideLeft, sideTop, sideRight, sideBottom, left, top, width, height, color);
            // A side with both flags keeps a 1-pixel blue edge, and the rest of the strip is
            // painted orange.
            if (discovery && building) {
                if (side < 2) fill(graphics, sideLeft + 1, sideTop, sideRight, sideBottom, left, top, width, height, 0xFFFFA84D);
                else fill(graphics, sideLeft, sideTop + 1, sideRight, sideBottom, left, top, width, height, 0xFFFFA84D);
            }
            // Hovering counts within 2 pixels around the strip, clipped to the map, and a later
            // side overrides an earlier one.
            if (mouseX >= Math.max(left, sideLeft - 2) && mouseX < Math.min(left + width, sideRight + 2)
                    && mouseY >= Math.max(top, sideTop - 2) && mouseY < Math.min(top + height, sideBottom + 2)) {
                hoveredWall = discovery && building ? "mixed_wall" : building ? "building_wall" : "discovery_wall";
            }
        }
        RenderSystem.disableBlend();
    }

    /**
     * Clips the rectangle to the map area and draws nothing when the clipped area is empty.
     */
    private static void fill(GuiGraphics graphics, int left, int top, int right, int bottom,
            int mapLeft, int mapTop, int width, int height, int color) {
        left = Math.max(mapLeft, left);
        right = Math.min(mapLeft + width, right);
        top = Math.max(mapTop, top);
        bottom = Math.min(mapTop + height, bottom);
        if (left < right && top < bottom) {
            graphics.fill(left, top, right, bottom, color);
        }
    }

    /**
     * Tooltip priority is wall, then source, then candidate. The width is clamped to 80 to 320, so
     * a 200-pixel screen gives 180.
     */
    public void renderTooltip(GuiGraphics graphics, Font font, int mouseX, int mouseY, int screenWidth) {
        if (hovered == null && hoveredSource == null && hoveredWall == null) return;
        ArrayList<FormattedCharSequence> lines = new ArrayList<>();
        int tooltipWidth = Math.max(80, Math.min(320, screenWidth - 20));
        if (hoveredWall != null) {
            lines.addAll(font.split(Component.translatable(
                    "gui.hundred_years_war.structure_debug." + hoveredWall), tooltipWidth));
        } else if (hoveredSource != null) {
            lines.addAll(font.split(Component.translatable("gui.hundred_years_war.structure_debug.source"), tooltipWidth));
            String member = hoveredSource.getString("Member");
            // Member and Reason lines are added only when non-empty.
            if (!member.isEmpty()) lines.addAll(font.split(Component.literal(member), tooltipWidth));
            lines.addAll(font.split(Component.translatable(
                    "gui.hundred_years_war.structure_debug.source_bounds",
                    hoveredSource.getInt("MinX"), hoveredSource.getInt("MinZ"),
                    hoveredSource.getInt("MaxX"), hoveredSource.getInt("MaxZ")), tooltipWidth));
            String reason = hoveredSource.getString("Reason");
            if (!reason.isEmpty()) lines.addAll(font.split(Component.literal(reason), tooltipWidth));
        } else {
            lines.addAll(font.split(Component.translatable(
                    "gui.hundred_years_war.structure_debug.candidate",
                    hovered.getString("Template")), tooltipWidth));
            lines.addAll(font.split(Component.translatable(
                    "gui.hundred_years_war.structure_debug.position",
                    hovered.getInt("X"), hovered.getInt("Z"), hovered.getInt("Rotation")), tooltipWidth));
            lines.addAll(font.split(Component.translatable(
                    "gui.hundred_years_war.structure_debug.state",
                    hovered.getString("State")), tooltipWidth));
            String reason = hovered.getString("Reason");
            if (!reason.isEmpty()) lines.addAll(font.split(Component.literal(reason), tooltipWidth));
        }
        graphics.renderTooltip(font, lines, mouseX, mouseY);
    }
}
