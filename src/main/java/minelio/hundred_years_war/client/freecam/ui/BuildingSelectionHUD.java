/*
 * Draws a three-line text overlay in the top-left corner for the building currently selected in
 * the placed-building renderer: its template name, completion percentage and status. It draws
 * nothing unless freecam and build mode are both on and the selected id resolves to known building
 * data. Each draw also sends the server a status request for that building, at most once per
 * second per id. The values shown are whatever completion and status the renderer holds at that
 * moment.
 */
package minelio.hundred_years_war.client.freecam.ui;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.freecam.Freecam;
import minelio.hundred_years_war.client.freecam.config.keys.HotKeyManager;
import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.client.render.PlacedBuildingRenderer;
import minelio.hundred_years_war.main.network.packets.BuildingStatusSyncPacket;
import minelio.hundred_years_war.main.network.packets.PlacedBuildingSyncPacket;

public class BuildingSelectionHUD {
    private static final int MARGIN_LEFT = 5;
    private static final int MARGIN_TOP = 5;
    private static final int LINE_HEIGHT = 10;
    private static final long STATUS_REQUEST_INTERVAL_MS = 1000L;
    /**
     * Time of the last status request for each building id. A missing id defaults to 0, so the
     * first render of a newly selected building always sends a request.
     */
    private static final Map<UUID, Long> LAST_STATUS_REQUEST = new HashMap<>();

    public static void render(GuiGraphics guiGraphics) {
        if (!Freecam.isEnabled() || !HotKeyManager.isBuildModeEnabled()) {
            return;
        }

        PlacedBuildingRenderer renderer = PlacedBuildingRenderer.getInstance();
        UUID selectedId = renderer.getSelectedBuildingId();
        if (selectedId == null) {
            return;
        }
        PlacedBuildingSyncPacket.BuildingData building = renderer.getBuilding(selectedId);
        if (building == null) {
            return;
        }

        // Either value can be null before any data for this building has arrived, and each has its
        // own "unknown" line below.
        Float completion = renderer.getBuildingCompletion(selectedId);
        BuildingStatusSyncPacket.Status status = renderer.getBuildingStatus(selectedId);

        // Throttle status requests to the server per building
        long now = System.currentTimeMillis();
        long lastRequest = LAST_STATUS_REQUEST.getOrDefault(selectedId, 0L);
        // Render runs every frame, so this check limits the traffic. Example: a request sent at
        // t=5000 blocks any further request for that id until t=6000.
        if (now - lastRequest >= STATUS_REQUEST_INTERVAL_MS) {
            ClientPacketHandler.sendBuildingStatusRequest(selectedId);
            LAST_STATUS_REQUEST.put(selectedId, now);
        }

        // y grows by LINE_HEIGHT after each line, so name, completion and status sit at y=5, 15
        // and 25.
        int y = MARGIN_TOP;

        Component nameText = Component.translatable(
                "hud.hundred_years_war.building_name",
                building.templateName
        );

        UIStyle.drawString(guiGraphics, Minecraft.getInstance().font,
                nameText, MARGIN_LEFT, y, 0xFFFFFF);
        y += LINE_HEIGHT;

        Component completionText;
        if (completion != null) {
            // The value is clamped to [0,1] before scaling, so 0.456 shows as 46 and an
            // out-of-range 1.3 shows as 100 rather than 130.
            int percent = Math.round(Math.max(0f, Math.min(1f, completion)) * 100f);
            completionText = Component.translatable(
                    "hud.hundred_years_war.building_completeness",
                    percent
            );
        } else {
            completionText = Component.translatable("hud.hundred_years_war.building_completeness_unknown");
        }
        UIStyle.drawString(guiGraphics, Minecraft.getInstance().font,
                completionText, MARGIN_LEFT, y, 0xFFFFFF);
        y += LINE_HEIGHT;

        Component statusLabel;
        if (status == null) {
            statusLabel = Component.translatable("hud.hundred_years_war.building_status_unknown");
        } else {
            // This switch expression has no default and covers all four Status constants. Adding a
            // constant means adding a case here, or this stops compiling.
            statusLabel = switch (status) {
                case NORMAL -> Component.translatable("hud.hundred_years_war.building_status.normal");
                case DAMAGED -> Component.translatable("hud.hundred_years_war.building_status.damaged");
                case REPAIRING -> Component.translatable("hud.hundred_years_war.building_status.repairing");
                case BUILDING -> Component.translatable("hud.hundred_years_war.building_status.building");
            };
        }
        // The state label is passed as an argument to the wrapper translation. The wrapper key
        // supplies the surrounding text and the label supplies the state word.
        Component statusText = Component.translatable(
                "hud.hundred_years_war.building_status",
                statusLabel
        );
        UIStyle.drawString(guiGraphics, Minecraft.getInstance().font,
                statusText, MARGIN_LEFT, y, 0xFFFFFF);
    }
}
