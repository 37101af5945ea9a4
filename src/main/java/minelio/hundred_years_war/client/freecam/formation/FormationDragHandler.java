/*
 * Tracks a freecam click-and-drag that sends selected combat units into a formation laid out
 * between two ground blocks. begin() picks the start block and fixes whether a combined formation
 * is being moved. updatePreview(), called repeatedly while dragging, follows the cursor for the
 * end block, rebuilds the layout when its inputs change and finds a standing height for each slot
 * for rendering. finish() decides whether the drag counts and sends one packet with both
 * endpoints. All state is static and shared: begin must come first, and clear() wipes everything
 * after finish, cancel or any failed step.
 */
package minelio.hundred_years_war.client.freecam.formation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import minelio.hundred_years_war.client.freecam.Freecam;
import minelio.hundred_years_war.client.freecam.selection.SelectionHandler;
import minelio.hundred_years_war.client.freecam.ui.wheel.CommandWheelHandler;
import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.client.utils.CommandPickSanitizer;
import minelio.hundred_years_war.client.utils.GroundMarkerSurface;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.puppets.IPuppet;
import minelio.hundred_years_war.main.entity.utils.DraggedFormationLayout;
import minelio.hundred_years_war.main.entity.utils.FormationManager;
import minelio.hundred_years_war.main.utils.BlockTargetingHelper;
import minelio.hundred_years_war.main.utils.HywLogger;

public final class FormationDragHandler {
	/**
	 * Number of blocks findSurface searches above and below the start height for each slot.
	 */
	private static final int SURFACE_SEARCH_DISTANCE = 10;
	/**
	 * Distance the slot box is lowered to check that something solid lies under it.
	 */
	private static final double SUPPORT_PROBE_DEPTH = 0.2D;
	/**
	 * 200,000,000 ns, so the button must be held 0.2 s before a preview appears or a formation is
	 * sent.
	 */
	private static final long MIN_DRAG_HOLD_NANOS = 200_000_000L;

	private static boolean dragging;
	private static long dragStartedAtNanos;
	private static BlockPos start;
	private static BlockPos end;

	/**
	 * Key of the preview cache: the end block, the selection hash and the game tick of the last
	 * rebuild.
	 */
	private static BlockPos cachedEnd;
	private static int cachedSelectionHash;
	private static long cachedPreviewTick = Long.MIN_VALUE;
	private static DraggedFormationLayout.Layout cachedLayout;
	/**
	 * Never null; always an empty or unmodifiable list, so renderers can read it without copying.
	 */
	private static List<PreviewSlot> previewSlots = Collections.emptyList();
	/**
	 * Fixed at begin; while dragging it also decides whether puppets stay in the selection.
	 */
	private static boolean preserveCombinedLayout;
	private static float combinedLayoutSourceFacingYaw;
	/**
	 * Long.MIN_VALUE means no combined shape has been logged in this drag yet.
	 */
	private static long lastCombinedPreviewShapeFingerprint = Long.MIN_VALUE;

	private FormationDragHandler() {
	}

	/**
	 * Returns false and resets all state when freecam is off, no living combat unit is selected,
	 * or the camera pick hits no block.
	 */
	public static boolean begin() {
		List<BaseCombatEntity> selectedEntities = getSelectedCombatEntities();
		if (!Freecam.isEnabled() || selectedEntities.isEmpty()) {
			clear();
			return false;
		}
		BlockPos target = pickGroundTarget();
		if (target == null) {
			clear();
			return false;
		}

		dragging = true;
		dragStartedAtNanos = System.nanoTime();
		start = target;
		end = target;
		// If any selected unit belongs to a combined formation, the whole drag keeps relative
		// positions instead of a fresh spaced layout.
		preserveCombinedLayout = selectedEntities.stream().anyMatch(BaseCombatEntity::hasCombinedFormation);
		combinedLayoutSourceFacingYaw = preserveCombinedLayout ? resolveCombinedLayoutSourceFacingYaw(selectedEntities) : 0.0F;
		FormationManager.logCombinedFormationDebugSnapshot(
				"client_drag_begin sourceYaw=" + combinedLayoutSourceFacingYaw,
				selectedEntities);
		// Drops any cache left from an earlier drag so the first update always rebuilds.
		invalidatePreview();
		return true;
	}

	public static boolean finish() {
		if (!dragging) {
			return false;
		}
		// Moves end to the current cursor first; if this clears state because a screen is open,
		// start and end become null and the drag is dropped.
		updatePreview();
		// Copied to locals because clear() below wipes the fields before the packet is built.
		BlockPos finalStart = start;
		BlockPos finalEnd = end;
		boolean finalPreserveCombinedLayout = preserveCombinedLayout;
		float finalSourceFacingYaw = combinedLayoutSourceFacingYaw;
		// Both the hold time and the distance must pass: start (0,64,0) to end (1,64,1) gives
		// 1+1=2 < 4 and is ignored, while end (2,64,0) gives 4 and counts.
		boolean shouldCreate = hasMetHoldThreshold() && isAboveThreshold(finalStart, finalEnd);
		if (finalPreserveCombinedLayout) {
			FormationManager.logCombinedFormationDebugSnapshot(
					"client_drag_finish sourceYaw=" + finalSourceFacingYaw + " start=" + finalStart + " end=" + finalEnd,
					getSelectedCombatEntities());
		}
		clear();

		if (!shouldCreate) {
			return false;
		}

		SelectionHandler.ClearAllRendering();
		int spacingMultiplier = CommandWheelHandler.getInstance().getFormationSpacingMultiplier();
		ClientPacketHandler.sendDraggedFormationPacket(finalStart, finalEnd, spacingMultiplier,
				finalPreserveCombinedLayout, finalSourceFacingYaw);
		return true;
	}

	public static void cancel() {
		clear();
	}

	public static boolean isDragging() {
		return dragging;
	}

	public static List<PreviewSlot> getPreviewSlots() {
		return previewSlots;
	}

	public static void updatePreview() {
		if (!dragging) {
			return;
		}
		Minecraft minecraft = Minecraft.getInstance();
		// An open screen ends the drag, because the cursor no longer aims into the world.
		if (!Freecam.isEnabled() || minecraft.level == null || minecraft.screen != null) {
			clear();
			return;
		}

		BlockPos target = pickGroundTarget();
		// A missed pick keeps the last valid end instead of resetting it.
		if (target != null) {
			end = target;
		}

		// End keeps tracking during the hold period, but nothing is shown yet.
		if (!hasMetHoldThreshold()) {
			previewSlots = Collections.emptyList();
			return;
		}

		List<BaseCombatEntity> entities = getSelectedCombatEntities();
		if (preserveCombinedLayout) {
			// Refreshed on every call because the units' facing can change during the drag.
			float refreshedSourceFacingYaw = resolveCombinedLayoutSourceFacingYaw(entities);
			if (HywLogger.ENABLE_COMBINED_FORMATION_DEBUG && Math.abs(refreshedSourceFacingYaw - combinedLayoutSourceFacingYaw) > 0.001F) {
				HywLogger.combinedFormationInfo(
						HywLogger.LOGGER,
						"CombinedFormationDebug | event=client_drag_source_yaw_refreshed oldYaw={} newYaw={}",
						combinedLayoutSourceFacingYaw,
						refreshedSourceFacingYaw);
			}
			combinedLayoutSourceFacingYaw = refreshedSourceFacingYaw;
		}
		// Spacing, mode and yaw are mixed into the key so a change to any of them forces a
		// rebuild.
		int selectionHash = calculateSelectionHash(entities);
		selectionHash = 31 * selectionHash + CommandWheelHandler.getInstance().getFormationSpacingMultiplier();
		selectionHash = 31 * selectionHash + Boolean.hashCode(preserveCombinedLayout);
		selectionHash = 31 * selectionHash + Float.hashCode(combinedLayoutSourceFacingYaw);
		long previewTick = minecraft.level.getGameTime();
		boolean sameLayout = end != null && end.equals(cachedEnd) && selectionHash == cachedSelectionHash;
		// Unchanged inputs: recompute the preview at most every 5 game ticks
		if (sameLayout && previewTick >= cachedPreviewTick && (previewTick - cachedPreviewTick) < 5L) {
			return;
		}
		// Key is stored before the distance check, so short drags are throttled too.
		cachedEnd = end;
		cachedSelectionHash = selectionHash;
		cachedPreviewTick = previewTick;

		if (!isAboveThreshold(start, end) || entities.isEmpty()) {
			previewSlots = Collections.emptyList();
			return;
		}

		DraggedFormationLayout.Layout layout = cachedLayout;
		// With unchanged inputs the layout is reused; only surface heights are recomputed, since
		// blocks may have changed.
		if (!sameLayout || layout == null) {
			layout = preserveCombinedLayout
					? DraggedFormationLayout.createPreservingRelativePositions(
					entities,
					Vec3.atCenterOf(start),
					Vec3.atCenterOf(end),
					combinedLayoutSourceFacingYaw)
					: DraggedFormationLayout.create(
					entities,
					Vec3.atCenterOf(start),
					Vec3.atCenterOf(end),
					CommandWheelHandler.getInstance().getFormationSpacingMultiplier());
			cachedLayout = layout;
		}
		if (layout.isEmpty()) {
			previewSlots = Collections.emptyList();
			return;
		}

		// Logs only when the rigid shape's fingerprint changes, not on every rebuild.
		if (preserveCombinedLayout && HywLogger.ENABLE_COMBINED_FORMATION_DEBUG) {
			long shapeFingerprint = DraggedFormationLayout.calculateRigidShapeFingerprint(layout);
			if (shapeFingerprint != lastCombinedPreviewShapeFingerprint) {
				HywLogger.combinedFormationInfo(
						HywLogger.LOGGER,
						"CombinedFormationDebug | event=client_drag_preview_shape_changed oldShape={} newShape={} sourceYaw={} start={} end={}",
						lastCombinedPreviewShapeFingerprint == Long.MIN_VALUE
								? "none"
								: Long.toUnsignedString(lastCombinedPreviewShapeFingerprint, 16),
						Long.toUnsignedString(shapeFingerprint, 16),
						combinedLayoutSourceFacingYaw,
						start,
						end);
				FormationManager.logCombinedFormationDebugSnapshot("client_drag_preview_shape_changed", entities);
				FormationManager.logCombinedFormationDebugLayout("client_drag_preview_shape_changed", entities, layout);
				lastCombinedPreviewShapeFingerprint = shapeFingerprint;
			}
		}
		Map<UUID, BaseCombatEntity> entitiesById = new HashMap<>();
		for (BaseCombatEntity entity : entities) {
			entitiesById.put(entity.getUUID(), entity);
		}
		List<PreviewSlot> resolved = new ArrayList<>(layout.slots().size());
		for (DraggedFormationLayout.Slot slot : layout.slots()) {
			// May be null if a slot's id is not in the current selection; findSurface then checks
			// collisions without an entity.
			BaseCombatEntity entity = entitiesById.get(slot.entityId());
			// Every slot searches vertically from the start block's height, not the end's.
			double surfaceY = findSurface(minecraft.level, entity, slot, start.getY());
			// Slots with no safe surface within range are left out, so the preview can hold fewer
			// slots than the layout.
			if (!Double.isNaN(surfaceY)) {
				resolved.add(new PreviewSlot(slot, surfaceY));
			}
		}
		previewSlots = List.copyOf(resolved);
	}

	/**
	 * Reach is 200 blocks; entity hits and misses give null, so only a block can anchor a drag.
	 */
	private static BlockPos pickGroundTarget() {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.level == null || Freecam.getFreeCamera() == null) {
			return null;
		}
		HitResult result = Freecam.getFreeCamera().camPick(200.0, 0.0F, true, false);
		result = CommandPickSanitizer.sanitizeCommandHitResult(result, 200.0);
		if (!(result instanceof BlockHitResult blockHitResult)) {
			return null;
		}
		return BlockTargetingHelper.resolveCommandTargetPos(minecraft.level, blockHitResult);
	}

	/**
	 * Keeps only living combat entities from the selection, in the selection's order.
	 */
	private static List<BaseCombatEntity> getSelectedCombatEntities() {
		List<BaseCombatEntity> entities = new ArrayList<>();
		for (Entity entity : SelectionHandler.getInstance().getSelectedEntities()) {
			if (entity instanceof BaseCombatEntity combatEntity && combatEntity.isAlive()) {
				entities.add(combatEntity);
			}
		}
		// During a drag the flag fixed at begin is used, so the set of units cannot switch modes
		// partway.
		boolean combined = dragging ? preserveCombinedLayout : entities.stream().anyMatch(BaseCombatEntity::hasCombinedFormation);
		// Puppets only take part when a combined formation is being moved
		if (!combined) {
			entities.removeIf(entity -> entity instanceof IPuppet);
		}
		return entities;
	}

	private static float resolveCombinedLayoutSourceFacingYaw(List<BaseCombatEntity> entities) {
		return DraggedFormationLayout.resolvePreservedSourceFacingYaw(entities);
	}

	/**
	 * Depends on order and mixes in each combined unit's logical x/z and yaw, so moving or turning
	 * a combined formation triggers a rebuild; y is ignored.
	 */
	private static int calculateSelectionHash(List<BaseCombatEntity> entities) {
		int hash = 1;
		for (BaseCombatEntity entity : entities) {
			hash = 31 * hash + entity.getUUID().hashCode();
			if (entity.hasCombinedFormation()) {
				Vec3 logicalPosition = entity.getCombinedFormationLogicalWorldPosition();
				Vec3 logicalCenter = entity.getCombinedFormationLogicalWorldCenter();
				if (logicalPosition != null) {
					hash = 31 * hash + Double.hashCode(logicalPosition.x);
					hash = 31 * hash + Double.hashCode(logicalPosition.z);
					hash = 31 * hash + Float.hashCode(entity.getCombinedFormationLogicalFacingYaw());
				}
				if (logicalCenter != null) {
					hash = 31 * hash + Double.hashCode(logicalCenter.x);
					hash = 31 * hash + Double.hashCode(logicalCenter.z);
				}
			}
		}
		return hash;
	}

	/**
	 * Horizontal distance only; the ends must be at least 2 blocks apart, whatever their heights.
	 */
	private static boolean isAboveThreshold(BlockPos first, BlockPos second) {
		if (first == null || second == null) {
			return false;
		}
		double dx = second.getX() - first.getX();
		double dz = second.getZ() - first.getZ();
		return dx * dx + dz * dz >= 4.0D;
	}

	/**
	 * A start time of 0 means no drag is running, since clear() sets it to 0.
	 */
	private static boolean hasMetHoldThreshold() {
		return dragStartedAtNanos > 0L && System.nanoTime() - dragStartedAtNanos >= MIN_DRAG_HOLD_NANOS;
	}

	// Searches outward from baseY, alternating above and below, for a safe standing surface
	private static double findSurface(ClientLevel level, BaseCombatEntity entity, DraggedFormationLayout.Slot slot, int baseY) {
		// Floor of 0.1 keeps the box from becoming a point when the slot width is zero.
		double halfWidth = Math.max(0.1D, slot.width() / 2.0D);
		// A mounted unit is tested with its vehicle's collision, since the vehicle is what stands
		// on the ground.
		Entity collisionEntity = entity == null ? null : entity.getVehicle() != null ? entity.getVehicle() : entity;
		// With baseY 64 the order is the window 63–64, then 64–65, 62–63, 65–66, 61–62, and so on
		// up to offset 10; the first safe height wins and NaN means none.
		for (int offset = 0; offset <= SURFACE_SEARCH_DISTANCE; offset++) {
			double above = GroundMarkerSurface.findStandingHeight(level, collisionEntity, slot.x(), slot.z(), halfWidth, baseY + offset - 1.0D, baseY + offset);
			if (!Double.isNaN(above) && isSafe(level, entity, slot, above)) {
				return GroundMarkerSurface.getPreviewHeight(level, slot.x(), slot.z(), halfWidth, above);
			}
			if (offset > 0) {
				double below = GroundMarkerSurface.findStandingHeight(level, collisionEntity, slot.x(), slot.z(), halfWidth, baseY - offset - 1.0D, baseY - offset);
				if (!Double.isNaN(below) && isSafe(level, entity, slot, below)) {
					return GroundMarkerSurface.getPreviewHeight(level, slot.x(), slot.z(), halfWidth, below);
				}
			}
		}
		return Double.NaN;
	}

	// Safe means the slot's box is free of blocks and has solid support just below it
	private static boolean isSafe(ClientLevel level, BaseCombatEntity entity, DraggedFormationLayout.Slot slot, double surfaceY) {
		// The box spans the slot's width and at least 0.1 of height, starting at the candidate
		// surface.
		double halfWidth = Math.max(0.1D, slot.width() / 2.0D);
		AABB box = new AABB(slot.x() - halfWidth, surfaceY, slot.z() - halfWidth,
				slot.x() + halfWidth, surfaceY + Math.max(0.1D, slot.height()), slot.z() + halfWidth);
		Entity collisionEntity = entity == null ? null : entity.getVehicle() != null ? entity.getVehicle() : entity;
		// Passes only when the box overlaps no block and the same box moved 0.2 down does, which
		// rejects floating and buried positions.
		return !hasBlockCollision(level, collisionEntity, box)
				&& hasBlockCollision(level, collisionEntity, box.move(0.0D, -SUPPORT_PROBE_DEPTH, 0.0D));
	}

	private static boolean hasBlockCollision(ClientLevel level, Entity entity, AABB box) {
		// Any non-empty shape counts, so partial blocks such as slabs give support too.
		for (VoxelShape shape : level.getBlockCollisions(entity, box)) {
			if (!shape.isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Resets only the cache and preview; the drag itself keeps running.
	 */
	private static void invalidatePreview() {
		cachedEnd = null;
		cachedSelectionHash = 0;
		cachedPreviewTick = Long.MIN_VALUE;
		cachedLayout = null;
		previewSlots = Collections.emptyList();
	}

	private static void clear() {
		dragging = false;
		dragStartedAtNanos = 0L;
		start = null;
		end = null;
		preserveCombinedLayout = false;
		combinedLayoutSourceFacingYaw = 0.0F;
		// Reset so the next combined drag logs its first shape again.
		lastCombinedPreviewShapeFingerprint = Long.MIN_VALUE;
		invalidatePreview();
	}

	/**
	 * One slot of the layout with the height where its marker is drawn.
	 */
	public record PreviewSlot(DraggedFormationLayout.Slot slot, double y) {
	}
}
