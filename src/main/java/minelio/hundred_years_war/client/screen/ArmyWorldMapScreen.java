/*
 * Shows an interactive world map for armies: the player pans and zooms it, sees terrain, a grid,
 * army and player markers, campaign offers and the tracked quest, picks an army or themselves,
 * plans a waypoint route by clicking, and sends march, halt or deploy commands. The center
 * coordinates and zoom feed scale(), screenX() and screenZ(), which every drawing and hit-test
 * method uses. query() only raises a flag, and tick() turns it into at most one MAP request every
 * four ticks, never while dragging. drawTerrain() rebuilds its tile caches when the shared map
 * data, its generation or the detail revision changes, and removed() releases them. init() must
 * run before render, ticks or input, because it creates the buttons and quest tracker that the
 * other methods use.
 */
package minelio.hundred_years_war.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import minelio.hundred_years_war.client.army.ArmyClientState;
import minelio.hundred_years_war.client.army.ArmyMapAtlasRenderer;
import minelio.hundred_years_war.client.army.ArmyMapCache;
import minelio.hundred_years_war.client.army.ArmyMapTiles;
import minelio.hundred_years_war.client.army.CampaignClientState;
import minelio.hundred_years_war.client.army.StructureCandidateMapOverlay;
import minelio.hundred_years_war.main.army.map.MapTileStorage;
import minelio.hundred_years_war.main.network.packets.ArmyActionPacket;

public class ArmyWorldMapScreen extends HywScreen {

    /**
     * Zoom runs from 0 to this value, and at zoom z the longer side of the map spans 128 * 2^z
     * blocks, so zoom 3 shows 1024 blocks and zoom 9 shows 65536.
     */
    private static final int MAX_ZOOM = 9;

    /**
     * Holds either an army id or the local player's own UUID (see playerSelected); cycling
     * dimension sets it to null.
     */
    private UUID selected;
    private CampaignQuestList questTracker;
    /**
     * Full dimension id; dimensionLabel shows only the part after the first colon.
     */
    private String dimension;
    /**
     * World X and Z at the middle of the map; screenX and screenZ measure every position from
     * here.
     */
    private double centerX;
    private double centerZ;
    private int zoom = 3;
    private int mapX;
    private int mapY;
    private int mapWidth;
    private int mapHeight;
    private int detailX;
    private int detailWidth;
    /**
     * Last point added to the planned route; it enables the flag button and is drawn as a
     * crosshair when nothing is selected.
     */
    private net.minecraft.core.BlockPos target;
    /**
     * Ordered waypoints awaiting a march; planTarget drops a point equal to the previous one and
     * stops at 257 points.
     */
    private final List<net.minecraft.core.BlockPos> plannedRoute = new ArrayList<>();
    /**
     * Fixed by the first point of a route: when true the route is drawn after the army's current
     * destination and sendMarch is told to append.
     */
    private boolean appendPlannedRoute;
    private int ticks;
    /**
     * Earliest tick at which refresh may send again; starting at 4 delays the first MAP request
     * until the fourth tick.
     */
    private int nextQueryTick = 4;
    private boolean refreshRequested;
    private int listScroll;
    private boolean dragging;
    /**
     * Set once a drag has covered more than 2 pixels, so mouseReleased treats the gesture as a pan
     * rather than a click.
     */
    private boolean moved;
    private double dragDistance;
    private Button march;
    private Button flag;
    private Button halt;
    private Button manage;
    private Button recruit;
    private Button dimensionButton;
    private boolean showArmies;
    private boolean showActions;
    private int armyListWidth;

    /**
     * The coarse tiles are built from the map packet data, and the detail tiles from
     * ArmyClientState.cachedDetails, which is used only when no atlas is active.
     */
    private final ArmyMapTiles coarseTiles = new ArmyMapTiles("CoarseTiles", 16);
    private final StructureCandidateMapOverlay structureDebug = new StructureCandidateMapOverlay();
    private final ArmyMapAtlasRenderer atlasRenderer = new ArmyMapAtlasRenderer();

    private String detailDimension;
    private final ArmyMapTiles detailTiles = new ArmyMapTiles();

    public ArmyWorldMapScreen(UUID selected) { super(ArmyClientState.text("map")); this.selected = selected; }

    /**
     * Because this sets dimension to a non-null value, a later init keeps the quest position
     * instead of recentring on the player; the +.5 centers the view on the middle of the block.
     */
    public void focusQuest(CompoundTag quest) {
        BlockPos position = BlockPos.of(quest.getLong("Position"));
        dimension = quest.getString("Dimension");
        centerX = position.getX() + .5D;
        centerZ = position.getZ() + .5D;
    }

    /**
     * Runs on open and on every resize, so the layout is recomputed from width and height. The
     * defaults from the player or the selected army apply only while dimension is still null, and
     * clearWidgets keeps buttons from being added twice.
     */
    @Override protected void init() {
        ArmyClientState.ensureConnection();
        CampaignClientState.query();
        mapX = 0; mapY = 0; mapWidth = width; mapHeight = height;
        // The panel is at most 184 pixels wide, otherwise half the width left after 24 pixels of
        // margins, e.g. width 300 gives (300 - 24) / 2 = 138.
        detailWidth = Math.min(184, (width - 24) / 2);
        detailX = width - detailWidth - 8;
        armyListWidth = Math.min(184, (width - 24) / 2);
        if (dimension == null && minecraft.player != null) {
            dimension = minecraft.player.level().dimension().location().toString();
            centerX = minecraft.player.getX(); centerZ = minecraft.player.getZ();
            ArmyClientState.list(ArmyClientState.roster, "Armies").stream()
                .filter(army -> army.getUUID("Id").equals(selected)).findFirst().ifPresent(army -> {
                    centerX = army.getDouble("X"); centerZ = army.getDouble("Z"); dimension = army.getString("Dimension");
                });
        }
        clearWidgets();
        questTracker = addRenderableWidget(CampaignQuestList.tracker(8, 26,
            CampaignQuestList.trackerWidth(width), Math.min(120, Math.max(56, height / 3))));
        // A lower zoom index covers fewer blocks, so "+" steps down and "−" steps up.
        button(8, 8, 20, "+", () -> changeZoom(-1), "zoom_in_hint");
        button(30, 8, 20, "−", () -> changeZoom(1), "zoom_out_hint");
        button(52, 8, 42, ArmyClientState.text("center").getString(), this::center, "center_hint");
        button(98, 8, 42, ArmyClientState.text("armies").getString(), () -> showArmies = !showArmies, "map_armies_hint");
        button(144, 8, 42, ArmyClientState.text("map_actions").getString(), () -> {
            showActions = !showActions; updateActions();
        }, "map_actions_hint");
        dimensionButton = button(190, 8, Math.max(30, width - 232), dimensionLabel(), this::cycleDimension, "dimension_hint");
        button(width - 34, 8, 26, "×", this::onClose, "close_hint");
        // March and halt share one row with a 4 pixel gap: detailWidth 184 gives half 84, so march
        // spans detailX+6 to +90 and halt spans +94 to +178.
        int half = (detailWidth - 16) / 2;
        march = button(detailX + 6, 77, half, ArmyClientState.text("march").getString(),
            () -> send(ArmyActionPacket.Action.MARCH), "march_hint");
        halt = button(detailX + 10 + half, 77, half, ArmyClientState.text("halt").getString(),
            () -> send(ArmyActionPacket.Action.HALT), "halt_hint");
        flag = button(detailX + 6, 95, detailWidth - 12, ArmyClientState.text("flag_here").getString(),
            () -> send(ArmyActionPacket.Action.DEPLOY), "flag_here_hint");
        manage = button(detailX + 6, 113, detailWidth - 12, ArmyClientState.text("manage").getString(),
            () -> minecraft.setScreen(new ArmyManagementScreen(selected)), "manage_hint");
        // army() is evaluated when clicked, so a fleet at that moment opens the cart screen and
        // anything else opens the destination screen.
        recruit = button(detailX + 6, 131, detailWidth - 12,
            Component.translatable("recruitment.hundred_years_war.recruit").getString(),
            () -> minecraft.setScreen(army() != null && army().getBoolean("Fleet")
                ? new RecruitmentCartScreen(this, selected, false, true)
                : new RecruitmentDestinationScreen(this, selected)),
            "recruit_hint");
        // updateActions needs the buttons above to exist; query only flags a refresh for the next
        // eligible tick.
        updateActions(); query();
    }

    /**
     * Makes a 14 pixel high button with a tooltip: the background shows inactive, hovered or
     * normal state, a 1 pixel rule lines the bottom, and the label scrolls or clips within width
     * minus 6 at 0.8 scale.
     */
    private Button button(int x, int y, int width, String label, Runnable callback, String tooltip) {
        Button button = new Button(x, y, width, 14, Component.literal(label), b -> callback.run(), supplier -> supplier.get()) {
            @Override public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
                int background = !active ? 0x4420201D : isHoveredOrFocused() ? 0xAA66583E : 0x70332E24;
                graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), background);
                graphics.fill(getX(), getY() + getHeight() - 1, getX() + getWidth(), getY() + getHeight(), 0x709B8354);
                EntityControlUiHelper.drawScrollingClippedCenteredString(graphics, font, getMessage(),
                    getX() + getWidth() / 2, getY() + 3, getWidth() - 6,
                    active ? 0xFFE5D4AE : 0xFFA09A89, .8F);
            }
        };
        button.setTooltip(Tooltip.create(ArmyClientState.text(tooltip)));
        return addRenderableWidget(button);
    }

    private String dimensionLabel() {
        // A dimension without a colon gives indexOf -1, so substring starts at 0 and the whole
        // string shows.
        return dimension == null ? "?" : dimension.substring(dimension.indexOf(':') + 1);
    }

    /**
     * Builds an ordered set of unique dimensions from the player's, the map's Dimensions string
     * list (tag type 8) and each roster army's, then moves to the one after the current. With
     * [overworld, nether] and nether current, (1 + 1) % 2 picks overworld; a current value missing
     * from the set gives index -1 + 1 = 0.
     */
    private void cycleDimension() {
        LinkedHashSet<String> dimensions = new LinkedHashSet<>();
        if (minecraft.player != null) {
            dimensions.add(minecraft.player.level().dimension().location().toString());
        }
        ArmyClientState.map.getList("Dimensions", Tag.TAG_STRING).forEach(tag -> dimensions.add(tag.getAsString()));
        ArmyClientState.list(ArmyClientState.roster, "Armies").forEach(army -> dimensions.add(army.getString("Dimension")));
        List<String> list = List.copyOf(dimensions);
        if (list.isEmpty()) return;
        dimension = list.get((list.indexOf(dimension) + 1) % list.size());
        dimensionButton.setMessage(Component.literal(dimensionLabel()));
        // Route, selection, action panel and list scroll belong to the old dimension, so they are
        // reset before fetching new map data.
        clearPlannedRoute(); selected = null; showActions = false; listScroll = 0; query();
    }

    /**
     * Centers on the selected army only when it appears in the current map listing. Otherwise it
     * centers on the player and switches to the player's dimension, updating the button label.
     */
    private void center() {
        CompoundTag army = army();
        if (army != null) { centerX = army.getDouble("X"); centerZ = army.getDouble("Z"); }
        else if (minecraft.player != null) {
            centerX = minecraft.player.getX(); centerZ = minecraft.player.getZ();
            dimension = minecraft.player.level().dimension().location().toString();
            dimensionButton.setMessage(Component.literal(dimensionLabel()));
        }
        query();
    }

    private void changeZoom(int delta) { zoom = Mth.clamp(zoom + delta, 0, MAX_ZOOM); query(); }
    private void query() { refreshRequested = true; }

    /**
     * Sends the view center as a block position at Y 0 with the current zoom, and pushes
     * nextQueryTick four ticks ahead so repeated requests are throttled.
     */
    private void refresh() {
        if (dimension == null) return;
        nextQueryTick = ticks + 4;
        refreshRequested = false;
        ArmyClientState.send(ArmyActionPacket.Action.MAP, selected, List.of(), dimension,
            BlockPos.containing(centerX, 0, centerZ), zoom);
    }

    private boolean playerSelected() {
        return minecraft.player != null && minecraft.player.getUUID().equals(selected);
    }

    private boolean playerVisible() {
        return minecraft.player != null && dimension != null
            && dimension.equals(minecraft.player.level().dimension().location().toString());
    }

    private void clearPlannedRoute() {
        plannedRoute.clear();
        appendPlannedRoute = false;
        target = null;
    }

    /**
     * A click without append starts a new route, and only the first point decides
     * appendPlannedRoute. Example: click A, then shift-click B twice, gives [A, B] with append
     * false. At the 257 point cap neither the route nor target changes.
     */
    private void planTarget(net.minecraft.core.BlockPos position, boolean append) {
        if (!append) clearPlannedRoute();
        if (plannedRoute.isEmpty()) appendPlannedRoute = append;
        // Planned routes are capped at 257 points.
        if (plannedRoute.size() >= 257) return;
        if (plannedRoute.isEmpty() || !plannedRoute.get(plannedRoute.size() - 1).equals(position)) {
            plannedRoute.add(position);
        }
        target = position;
    }

    /**
     * MARCH sends the whole planned route, with a null army id when the player is selected, and
     * then clears it. For the player, only HALT goes out, as PLAYER_HALT. Armies get the action
     * with the target and an empty dimension string. HALT also discards the planned route.
     */
    private void send(ArmyActionPacket.Action action) {
        if (action == ArmyActionPacket.Action.MARCH) {
            if (plannedRoute.isEmpty()) return;
            ArmyClientState.sendMarch(playerSelected() ? null : selected, dimension, plannedRoute, appendPlannedRoute);
            clearPlannedRoute();
        } else {
            if (playerSelected()) {
                if (action != ArmyActionPacket.Action.HALT) return;
                ArmyClientState.send(ArmyActionPacket.Action.PLAYER_HALT, null, List.of(), dimension, null, 0);
            } else {
                ArmyClientState.send(action, selected, List.of(), "", target, 0);
            }
            if (action == ArmyActionPacket.Action.HALT) clearPlannedRoute();
        }
        query(); updateActions();
    }

    /**
     * Returns nothing unless the map data is for the viewed dimension. The order is by distance to
     * the player, then by id, which keeps armyAt's indices matching the rows drawLArmyList draws.
     */
    private List<CompoundTag> armies() {
        if (dimension == null || !dimension.equals(ArmyClientState.map.getString("Dimension"))) return List.of();
        return ArmyClientState.list(ArmyClientState.map, "Armies").stream()
            .sorted(Comparator.comparingDouble(this::distanceSquared).thenComparing(value -> value.getUUID("Id")))
            .toList();
    }

    /**
     * Armies outside the player's dimension, or any army when there is no player, get
     * Double.MAX_VALUE and sort last.
     */
    private double distanceSquared(CompoundTag army) {
        if (minecraft.player == null || !army.getString("Dimension")
            .equals(minecraft.player.level().dimension().location().toString())) return Double.MAX_VALUE;
        double x = army.getDouble("X") - minecraft.player.getX();
        double y = army.getDouble("Y") - minecraft.player.getY();
        double z = army.getDouble("Z") - minecraft.player.getZ();
        return x * x + y * y + z * z;
    }

    /**
     * Finds the selected army only among armies() for the viewed dimension, so this is null for a
     * player selection or for an army elsewhere.
     */
    private CompoundTag army() {
        return armies().stream().filter(value -> value.getUUID("Id").equals(selected)).findFirst().orElse(null);
    }

    /**
     * Every 40 ticks it requests fresh map and campaign data unless a drag is in progress; a
     * pending refresh also waits until the drag ends and the throttle tick is reached.
     */
    @Override public void tick() {
        super.tick();
        if (++ticks % 40 == 0 && !dragging) { query(); CampaignClientState.query(); }
        if (refreshRequested && !dragging && ticks >= nextQueryTick) refresh();
        updateActions();
    }

    /**
     * owner requires the army's Owner to be this player. idle also requires a General and
     * Deployment "IDLE". Because owner is true only when army is non-null, the Fleet check in
     * recruit cannot reach a null army. For a selected player, march and halt work only while the
     * map shows the player's own dimension. All action buttons stay hidden unless the panel is
     * open.
     */
    private void updateActions() {
        CompoundTag army = army();
        boolean owner = army != null && minecraft.player != null
            && army.getUUID("Owner").equals(minecraft.player.getUUID());
        boolean idle = owner && army.hasUUID("General") && "IDLE".equals(army.getString("Deployment"));
        march.active = (idle || (playerSelected() && playerVisible())) && !plannedRoute.isEmpty();
        halt.active = idle || (playerSelected() && playerVisible());
        recruit.active = owner && (!army.getBoolean("Fleet") || idle);
        flag.active = idle && target != null;
        flag.setMessage(ArmyClientState.text(army != null && army.getBoolean("Fleet") ? "fleet_flag_here" : "flag_here"));
        flag.setTooltip(Tooltip.create(ArmyClientState.text(army != null && army.getBoolean("Fleet") ? "fleet_flag_here_hint" : "flag_here_hint")));
        march.setTooltip(Tooltip.create(ArmyClientState.kindText(army, "march_hint")));
        halt.setTooltip(Tooltip.create(ArmyClientState.kindText(army, "halt_hint")));
        manage.setTooltip(Tooltip.create(ArmyClientState.kindText(army, "manage_hint")));
        recruit.setTooltip(Tooltip.create(ArmyClientState.kindText(army, "recruit_hint")));
        manage.active = owner;
        march.visible = halt.visible = flag.visible = manage.visible = recruit.visible = showActions;
    }

    /**
     * Draws back to front: the background, then the scissored map layers (terrain, grid, structure
     * overlay, route, markers, offers, quest, bare target crosshair), then unclipped panels and
     * the footer, then the widgets via super, and tooltips last so they sit on top.
     */
    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        questTracker.refresh();
        graphics.fill(0, 0, width, height, 0xFF292C28);
        graphics.enableScissor(mapX, mapY, mapX + mapWidth, mapY + mapHeight);
        drawTerrain(graphics);
        drawGrid(graphics);
        structureDebug.render(graphics, ArmyClientState.map, dimension, this::screenX, this::screenZ, mapX, mapY,
            mapWidth, mapHeight, mouseX, mouseY);
        drawSelectedArmyRoute(graphics);
        for (CompoundTag army : armies()) drawArmyMarker(graphics, army);
        if (playerVisible()) drawPlayerMarker(graphics);
        for (CompoundTag offer : CampaignClientState.offers()) {
            if (!dimension.equals(offer.getString("Dimension"))) continue;
            BlockPos position = BlockPos.of(offer.getLong("Position"));
            int x = screenX(position.getX() + .5D), z = screenZ(position.getZ() + .5D);
            graphics.fill(x - 6, z - 8, x + 7, z + 7, 0x78241F18);
            graphics.drawCenteredString(font, "!", x, z - 5, 0xFFCFAD6C);
        }
        CompoundTag quest = CampaignClientState.tracked();
        if (quest != null && dimension.equals(quest.getString("Dimension")) && CampaignClientState.hasObjective(quest)) {
            BlockPos position = BlockPos.of(quest.getLong("Position"));
            int x = screenX(position.getX() + .5D), z = screenZ(position.getZ() + .5D);
            // The quest marker is drawn only below the 48 pixel top strip and above the footer,
            // with 4 pixel side margins.
            if (x >= 4 && x < width - 4 && z >= 48 && z < height - 20) {
                graphics.fill(x - 4, z - 4, x + 5, z + 5, 0xFFDBB34D);
                graphics.drawCenteredString(font, "!", x, z - 15, 0xFFFFDD77);
            }
        }
        // When an army or the player is selected, the target is shown as a numbered point of the
        // route instead, so the crosshair appears only without a selection.
        if (target != null && army() == null && !playerSelected()) {
            int x = screenX(target.getX()), z = screenZ(target.getZ());
            graphics.fill(x - 5, z, x + 6, z + 1, 0xFFFFCE67);
            graphics.fill(x, z - 5, x + 1, z + 6, 0xFFFFCE67);
        }
        graphics.disableScissor();
        graphics.drawString(font, "N ↑", width / 2 - 10, 30, 0xFFE5D5B1);
        if (showArmies) drawArmyList(graphics);
        if (showActions) {
            graphics.fill(detailX, 30, detailX + detailWidth, 150, 0x78241F18);
            CompoundTag army = army();
            clipped(graphics, playerSelected() ? minecraft.player.getDisplayName() : army == null
                ? ArmyClientState.text("choose_army") : Component.literal(army.getString("Name")),
                detailX + 6, 36, detailWidth - 12, 0xE4C689);
            if (army != null) clipped(graphics, ArmyClientState.kindText(army, "march_" + army.getString("MarchStatus")),
                detailX + 6, 49, detailWidth - 12, 0xC4BBA4);
            if (target != null) clipped(graphics, ArmyClientState.text("target", target.getX(), target.getZ()),
                detailX + 6, 63, detailWidth - 12, 0xD3C291);
        }
        graphics.fill(6, height - 18, width - 6, height - 4, 0x50241F18);
        // Without a notice, the footer shows the blocks across the map width, mapWidth / scale();
        // for 854x480 at zoom 3 the scale is 854/1024 ≈ 0.834, which gives 1024.
        Component footer = ArmyClientState.notice().getString().isEmpty()
            ? ArmyClientState.text("map_scale", (int) (mapWidth / scale())) : ArmyClientState.notice();
        if (army() != null || playerSelected()) footer = footer.copy().append(" · ")
            .append(ArmyClientState.text("map_queue_hint"));
        if (structureDebug.enabled()) footer = footer.copy().append(" · ")
            .append(Component.translatable("gui.hundred_years_war.structure_debug.legend"));
        clipped(graphics, footer, 10, height - 15, width - 20, 0xDACBAD);
        super.render(graphics, mouseX, mouseY, partialTick);
        // Structure tooltips only over the open map, not over panels or offer markers.
        if (mouseY > 48 && mouseY < height - 20 && !questTracker.isMouseOver(mouseX, mouseY)
                && (!showArmies || mouseX >= armyListWidth + 12) && (!showActions || mouseX < detailX || mouseY >= 150)
                && offerAt(mouseX, mouseY) == null) {
            // The conditions above keep structure tooltips off the top strip, footer, quest
            // tracker, open army list, action panel and offer markers.
            structureDebug.renderTooltip(graphics, font, mouseX, mouseY, width);
        }
        questTracker.renderTooltip(graphics, mouseX, mouseY);
        CompoundTag offer = offerAt(mouseX, mouseY);
        if (offer != null && !questTracker.isMouseOver(mouseX, mouseY)) {
            graphics.renderTooltip(font, CampaignClientState.text("map_offer",
                Component.translatable("relation.npc." + offer.getString("Side"))), mouseX, mouseY);
        }
        // A non-empty notice can be clipped in the footer, so hovering the footer shows it in
        // full, wrapped to at most 300 pixels.
        if (!ArmyClientState.notice().getString().isEmpty() && mouseY >= height - 18) {
            graphics.renderTooltip(font, font.split(ArmyClientState.notice(), Math.min(300, width - 20)), mouseX, mouseY);
        }
    }

    /**
     * -1 never equals a real generation, so the first drawTerrain resets all tile state.
     */
    private long mapGeneration = -1L;

    /**
     * A new map generation closes every tile cache and clears the snapshots, so everything
     * rebuilds from fresh data. Coarse tiles draw only when the map data is for this dimension. An
     * active atlas replaces the detail tiles, and blending is on so translucent tiles mix with the
     * layers below.
     */
    private void drawTerrain(GuiGraphics graphics) {
        ArmyClientState.ensureConnection();
        if (mapGeneration != ArmyClientState.mapGeneration) {
            coarseTiles.close();
            detailTiles.close();
            atlasRenderer.close();
            textureSnapshot = null;
            detailSnapshot = -1L;
            detailDimension = null;
            mapGeneration = ArmyClientState.mapGeneration;
        }
        CompoundTag data = ArmyClientState.map;
        if (dimension == null) return;

        // This compares references: coarse tiles are rebuilt only when ArmyClientState.map holds a
        // different tag object than last time.
        if (dimension.equals(data.getString("Dimension")) && textureSnapshot != data) {
            coarseTiles.update(data);
            textureSnapshot = data;
        }

        if (!dimension.equals(detailDimension) || detailSnapshot != ArmyClientState.detailRevision) {
            // Within the same dimension the previous revision is passed, so only newer detail data
            // is requested; after a dimension switch -1 asks for all of it.
            detailTiles.update(ArmyClientState.cachedDetails(dimension, dimension.equals(detailDimension) ? detailSnapshot : -1L));
            detailDimension = dimension;
            detailSnapshot = ArmyClientState.detailRevision;
        }

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        if (dimension.equals(data.getString("Dimension"))) {
            coarseTiles.render(graphics, this::screenX, this::screenZ, mapX, mapY, mapWidth, mapHeight);
        }
        ArmyMapCache atlas = ArmyMapCache.active();
        if (atlas != null) {
            // The visible area is given in blocks, as screen size divided by pixels per block.
            List<MapTileStorage.Snapshot> visible = atlas.view(dimension, zoom, centerX, centerZ, mapWidth / scale(), mapHeight / scale());
            atlasRenderer.render(graphics, atlas, visible, this::screenX, this::screenZ);
        } else {
            detailTiles.render(graphics, this::screenX, this::screenZ, mapX, mapY, mapWidth, mapHeight);
        }
        RenderSystem.disableBlend();
    }

    private long detailSnapshot = -1L;
    private CompoundTag textureSnapshot;

    /**
     * Lines fall every 16 * 2^zoom blocks, starting from the multiple of step below the left and
     * top edge of a 128 * 2^zoom block span. At zoom 3 with centerX 500, step is 128 and
     * floor((500 - 512) / 128) = -1, so lines run from -128 through 1024 in ten steps.
     */
    private void drawGrid(GuiGraphics graphics) {
        int step = 16 << zoom;
        double span = (1 << zoom) * 128.0;
        int startX = (int) Math.floor((centerX - span / 2) / step) * step;
        int startZ = (int) Math.floor((centerZ - span / 2) / step) * step;
        for (int i = 0; i <= 9; i++) {
            int x = screenX(startX + (double) i * step), z = screenZ(startZ + (double) i * step);
            graphics.fill(x, mapY, x + 1, mapY + mapHeight, 0x335A5843);
            graphics.fill(mapX, z, mapX + mapWidth, z + 1, 0x335A5843);
        }
    }

    /**
     * Starts at the army, or at the player when only the player is selected (the early return
     * guarantees a player exists then). The army's server-side Destination and MarchWaypoints come
     * first unless a fresh route replaces them, and planned points follow. Lines are drawn first
     * and numbered markers after; markers more than 24 or 16 pixels outside the map are skipped,
     * and the first marker uses a brighter color.
     */
    private void drawSelectedArmyRoute(GuiGraphics graphics) {
        CompoundTag army = army();
        if (army == null && (!playerSelected() || !playerVisible())) return;
        List<BlockPos> route = new ArrayList<>();
        if ((plannedRoute.isEmpty() || appendPlannedRoute) && army != null && army.contains("Destination")) {
            route.add(BlockPos.of(army.getLong("Destination")));
            for (long point : army.getLongArray("MarchWaypoints")) route.add(BlockPos.of(point));
        }
        route.addAll(plannedRoute);
        int previousX = screenX(army == null ? minecraft.player.getX() : army.getDouble("X"));
        int previousZ = screenZ(army == null ? minecraft.player.getZ() : army.getDouble("Z"));
        for (BlockPos point : route) {
            int x = screenX(point.getX() + .5D), z = screenZ(point.getZ() + .5D);
            drawRouteLine(graphics, previousX, previousZ, x, z);
            previousX = x; previousZ = z;
        }
        for (int i = 0; i < route.size(); i++) {
            BlockPos point = route.get(i);
            int x = screenX(point.getX() + .5D), z = screenZ(point.getZ() + .5D);
            if (x < mapX - 24 || x > mapX + mapWidth + 24 || z < mapY - 16 || z > mapY + mapHeight + 16) continue;
            int color = i == 0 ? 0xFFCFAD6C : 0xFFBBA985;
            graphics.fill(x - 3, z - 3, x + 4, z + 4, 0x78241F18);
            graphics.fill(x - 2, z - 2, x + 3, z + 3, color);
            String number = Integer.toString(i + 1);
            int halfWidth = font.width(number) / 2 + 2;
            graphics.fill(x - halfWidth, z - 15, x + halfWidth + 1, z - 4, 0x78241F18);
            graphics.drawCenteredString(font, number, x, z - 14, 0xFFE5D4AE);
        }
    }

    /**
     * Clips the segment parametrically: start and end are fractions along it, and each map edge
     * raises start when the segment enters through it or lowers end when it leaves. Example: x1 =
     * -50, x2 = 50 and mapX = 0 give fraction -50 / -100 = 0.5 on the left edge, so drawing begins
     * halfway. A segment parallel to an edge and outside it, or one with start past end, is not
     * drawn.
     */
    private void drawRouteLine(GuiGraphics graphics, int x1, int y1, int x2, int y2) {
        double dx = (double) x2 - x1, dy = (double) y2 - y1;
        if (dx == 0 && dy == 0) return;
        // Clip the segment to the map area, then draw it as a rotated rectangle.
        double start = 0, end = 1;
        double[] directions = {-dx, dx, -dy, dy};
        double[] distances = {(double) x1 - mapX, (double) mapX + mapWidth - x1, (double) y1 - mapY,
            (double) mapY + mapHeight - y1};
        for (int edge = 0; edge < 4; edge++) {
            if (directions[edge] == 0) {
                if (distances[edge] < 0) return;
                continue;
            }
            double fraction = distances[edge] / directions[edge];
            if (directions[edge] < 0) start = Math.max(start, fraction);
            else end = Math.min(end, fraction);
            if (start > end) return;
        }
        // The clipped length is rounded up and drawn as a 2 pixel thick bar along the rotated x
        // axis from the clipped starting point.
        int length = (int) Math.ceil(Math.hypot(dx, dy) * (end - start));
        if (length <= 0) return;
        graphics.pose().pushPose();
        graphics.pose().translate(x1 + dx * start, y1 + dy * start, 0);
        graphics.pose().mulPose(Axis.ZP.rotation((float) Math.atan2(dy, dx)));
        graphics.fill(0, -1, length, 1, 0xFFCFAD6C);
        graphics.pose().popPose();
    }

    /**
     * Draws a flag with a 13-dot facing line. With Minecraft's yaw, 0 faces +Z (down on this map)
     * and the direction is (-sin yaw, cos yaw).
     */
    private void drawPlayerMarker(GuiGraphics graphics) {
        int x = screenX(minecraft.player.getX()), z = screenZ(minecraft.player.getZ());
        if (playerSelected()) graphics.fill(x - 6, z - 8, x + 9, z + 8, 0x88FAD185);
        graphics.fill(x, z - 6, x + 1, z + 5, 0xFFEEE1B9);
        graphics.fill(x + 1, z - 6, x + 7, z - 1, 0xFFFFFFFF);
        double yaw = Math.toRadians(minecraft.player.getYRot());
        for (int i = 0; i <= 12; i++) {
            int dx = (int) Math.round(-Math.sin(yaw) * i), dz = (int) Math.round(Math.cos(yaw) * i);
            graphics.fill(x + dx, z + 5 + dz, x + dx + 2, z + 7 + dz, 0xFF409DFF);
        }
        // Names appear at zoom 5 or below, or for the selected marker.
        if (zoom <= 5 || playerSelected()) clipped(graphics, minecraft.player.getDisplayName(), x + 10, z - 4, 100, 0xF0DFC3);
    }

    /**
     * Grey marks an army with no General, green one owned by this player, orange any other. Fleets
     * are drawn as a hull shape and land armies as a flag.
     */
    private void drawArmyMarker(GuiGraphics graphics, CompoundTag army) {
        int x = screenX(army.getDouble("X")), z = screenZ(army.getDouble("Z"));
        boolean own = minecraft.player != null && minecraft.player.getUUID().equals(army.getUUID("Owner"));
        int color = !army.hasUUID("General") ? 0xFFAAA69E : own ? 0xFF7CCC9A : 0xFFE29171;
        if (army.getUUID("Id").equals(selected)) graphics.fill(x - 6, z - 8, x + 9, z + 7, 0x88FAD185);
        if (army.getBoolean("Fleet")) {
            graphics.fill(x, z - 6, x + 1, z + 2, 0xFFEEE1B9); graphics.fill(x + 1, z - 5, x + 6, z, color);
            graphics.fill(x - 4, z + 2, x + 7, z + 4, color); graphics.fill(x - 2, z + 4, x + 5, z + 6, color);
        } else {
            graphics.fill(x, z - 6, x + 1, z + 5, 0xFFEEE1B9); graphics.fill(x + 1, z - 6, x + 7, z - 1, color);
        }
        if (zoom <= 5 || army.getUUID("Id").equals(selected))
            clipped(graphics, Component.literal(army.getString("Name")), x + 10, z - 4, 100, 0xF0DFC3);
    }

    /**
     * The army list sits 6 pixels below the quest tracker, whose height init derives from the
     * screen height.
     */
    private int armyListTop() {
        return questTracker.getY() + questTracker.getHeight() + 6;
    }

    /**
     * Rows are 27 pixels, from 1 to 8 of them. For height 480 the tracker is 120 high, so the top
     * is 152 and (480 - 152 - 36) / 27 = 10 is capped to 8.
     */
    private int armyRows() { return Math.max(1, Math.min(8, (height - armyListTop() - 36) / 27)); }

    private void drawArmyList(GuiGraphics graphics) {
        int rows = armyRows();
        graphics.fill(8, armyListTop(), 8 + armyListWidth, armyListTop() + 16 + rows * 27, 0x78241F18);
        clipped(graphics, ArmyClientState.text("armies"), 14, armyListTop() + 5, armyListWidth - 12, 0xDCC598);
        List<CompoundTag> armies = armies();
        // Clamps the scroll so the last page is full; 10 armies in 8 rows allow at most 2.
        listScroll = Math.max(0, Math.min(listScroll, Math.max(0, armies.size() - rows)));
        for (int i = listScroll; i < Math.min(armies.size(), listScroll + rows); i++) {
            CompoundTag army = armies.get(i); int y = armyListTop() + 17 + (i - listScroll) * 27;
            if (army.getUUID("Id").equals(selected)) graphics.fill(10, y, 6 + armyListWidth, y + 25, 0x706D5231);
            clipped(graphics, ArmyClientState.forceName(army), 14, y + 3, armyListWidth - 12, 0xE3D8BE);
            clipped(graphics, army.getBoolean("Preparing")
                ? Component.translatable("army.hundred_years_war.preparing_deployment")
                : ArmyClientState.distance(army), 14, y + 14, armyListWidth - 12, 0xBFB59E);
        }
    }

    private void clipped(GuiGraphics graphics, Component value, int x, int y, int maxWidth, int color) {
        EntityControlUiHelper.drawScrollingClippedString(graphics, font, value, x, y, maxWidth, color, 1F);
    }

    /**
     * Pixels per block: the longer screen side spans 128 * 2^zoom blocks. screenX and screenZ
     * offset from the map middle by the block distance times this, rounded to the nearest pixel.
     */
    private double scale() { return Math.max(mapWidth, mapHeight) / (128.0 * (1 << zoom)); }
    private int screenX(double x) { return (int) Math.round(mapX + mapWidth / 2D + (x - centerX) * scale()); }
    private int screenZ(double z) { return (int) Math.round(mapY + mapHeight / 2D + (z - centerZ) * scale()); }
    private boolean inside(double x, double y) { return x >= mapX && x < mapX + mapWidth && y >= mapY && y < mapY + mapHeight; }
    /**
     * Uses the same geometry as drawArmyList, so a hit returns the index into armies(); it returns
     * -1 when the list is hidden, outside the rows, or past the last army.
     */
    private int armyAt(double x, double y) {
        if (!showArmies || x < 8 || x >= 8 + armyListWidth || y < armyListTop() + 17
            || y >= armyListTop() + 17 + armyRows() * 27) return -1;
        int index = listScroll + (int) (y - armyListTop() - 17) / 27;
        return index < armies().size() ? index : -1;
    }
    /**
     * Selecting an army discards any route planned for the previous one and swaps the army list
     * for the action panel.
     */
    private void select(CompoundTag army) {
        selected = army.getUUID("Id");
        clearPlannedRoute();
        showActions = true;
        showArmies = false;
        updateActions();
    }

    public boolean isPauseScreen() { return false; }

    /**
     * Matches the first offer in this dimension within 8 pixels horizontally and 9 vertically of
     * its drawn box, and only inside the map area.
     */
    private CompoundTag offerAt(double x, double y) {
        if (!inside(x, y)) return null;
        return CampaignClientState.offers().stream()
            .filter(offer -> dimension.equals(offer.getString("Dimension")))
            .filter(offer -> { BlockPos position = BlockPos.of(offer.getLong("Position"));
                return Math.abs(screenX(position.getX() + .5D) - x) <= 8
                    && Math.abs(screenZ(position.getZ() + .5D) - y) <= 9; })
            .findFirst().orElse(null);
    }

    /**
     * updateActions runs first so button states are current when super dispatches. A visible but
     * inactive button does not take the click in super, so the loop still swallows it, and it
     * never falls through to the map. After that come offers, army list rows, and finally the
     * start of a pan with the left or right button.
     */
    @Override public boolean mouseClicked(double x, double y, int button) {
        updateActions();
        if (super.mouseClicked(x, y, button)) return true;
        for (var child : children()) {
            if (child instanceof Button widget && widget.visible && x >= widget.getX()
                    && x < widget.getX() + widget.getWidth() && y >= widget.getY()
                    && y < widget.getY() + widget.getHeight()) return true;
        }
        CompoundTag offer = offerAt(x, y);
        if (offer != null && button == 0) {
            minecraft.setScreen(new CampaignOfferScreen(this, offer));
            return true;
        }
        int index = armyAt(x, y);
        if (index >= 0 && button == 0) { select(armies().get(index)); return true; }
        if (inside(x, y) && (button == 0 || button == 1)) { dragging = true; moved = false; dragDistance = 0; return true; }
        return false;
    }

    /**
     * Sums the absolute movement; past 2 pixels the gesture counts as a pan. The center moves
     * opposite to the mouse, converted to blocks by scale() and clamped to ±2.9999E07.
     */
    @Override public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        if (!dragging) return super.mouseDragged(x, y, button, dx, dy);
        dragDistance += Math.abs(dx) + Math.abs(dy);
        moved |= dragDistance > 2;
        centerX = Mth.clamp(centerX - dx / scale(), -2.9999E07, 2.9999E07);
        centerZ = Mth.clamp(centerZ - dy / scale(), -2.9999E07, 2.9999E07);
        return true;
    }

    /**
     * A release without a pan counts as a click. The left button on the player marker selects the
     * player, and on an army marker selects that army. Otherwise it plans a waypoint at the
     * clicked world point, with shift appending; a right click also marches at once if march is
     * active. Every release flags a refresh, because refreshes are held back during a drag.
     */
    @Override public boolean mouseReleased(double x, double y, int button) {
        if (!dragging) return super.mouseReleased(x, y, button);
        dragging = false;
        if (!moved && inside(x, y)) {
            CompoundTag hit = armies().stream().filter(army -> Math.abs(screenX(army.getDouble("X")) - x) <= 8
                && Math.abs(screenZ(army.getDouble("Z")) - y) <= 8).findFirst().orElse(null);
            if (button == 0 && playerVisible() && Math.abs(screenX(minecraft.player.getX()) - x) <= 8
                    && Math.abs(screenZ(minecraft.player.getZ()) - y) <= 8) {
                selected = minecraft.player.getUUID(); clearPlannedRoute();
                showActions = true; showArmies = false; updateActions();
            }
            else if (button == 0 && hit != null) select(hit);
            else {
                CompoundTag army = army();
                // The waypoint takes its Y from the selected army, or from the player when no army
                // is selected.
                double height = army == null ? minecraft.player.getY() : army.getDouble("Y");
                // Inverts screenX and screenZ: the pixel offset from the map middle divided by
                // scale() gives blocks from the center.
                BlockPos position = BlockPos.containing(centerX + (x - mapX - mapWidth / 2D) / scale(), height,
                    centerZ + (y - mapY - mapHeight / 2D) / scale());
                planTarget(position, hasShiftDown());
                if (army != null || playerSelected()) showActions = true;
                updateActions();
                if (button == 1 && march.active) send(ArmyActionPacket.Action.MARCH);
            }
        }
        query(); return true;
    }

    /**
     * A horizontal-only wheel is used when there is no vertical amount. The quest tracker gets
     * first chance. Over the army list one notch scrolls one row; over the map, scrolling up zooms
     * in. The event is always consumed.
     */
    @Override public boolean mouseScrolled(double x, double y, double horizontal, double amount) {
        if (amount == 0) amount = -horizontal;
        if (questTracker.scroll(x, y, amount)) return true;
        if (armyAt(x, y) >= 0) listScroll = Math.max(0, Math.min(Math.max(0, armies().size() - armyRows()), listScroll - (int) Math.signum(amount)));
        else if (inside(x, y) && amount != 0) changeZoom(amount > 0 ? -1 : 1);
        return true;
    }

    /**
     * Frees the tile textures, unloads the active atlas and resets the snapshots, so a reopened
     * map rebuilds everything.
     */
    @Override public void removed() {
        super.removed();
        atlasRenderer.close();
        ArmyMapCache atlas = ArmyMapCache.active();
        if (atlas != null) atlas.unload();
        coarseTiles.close();
        textureSnapshot = null;
        detailTiles.close();
        detailSnapshot = -1L; detailDimension = null;
    }
}
