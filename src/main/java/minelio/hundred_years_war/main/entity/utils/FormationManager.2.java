/*
 * Dispatches move and turn commands for combat units. moveByFormationGroups records each entity's
 * queued goals, then hands off to the dispatcher. The dispatcher first sends moored galleys
 * through plain move. It then sends combined-formation members through a per-component two-stage
 * plan and regular formation groups through formMove with parallel offsets. Any other unit gets an
 * individual move. Only goals that appeared during the call are then tagged with the original
 * command position. faceCombinedFormationByYaw turns a combined formation in place, issuing one
 * formation per component, and all components share one completion tracker.
 */
package minelio.hundred_years_war.main.entity.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.goals.FormMoveGoal;
import minelio.hundred_years_war.main.entity.goals.MoveToBlockGoal;
import minelio.hundred_years_war.main.utils.FormationTypes;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

/**
 * Stateless apart from the static lastPos, so calls from any caller share that one field.
 */
public class FormationManager {
	/**
	 * 最近一次组合编队转向时的编队中心位置
	 */
	private static BlockPos lastPos;

	/** 一个组合编队在本次移动命令中的目标、第一阶段中心和朝向。 */
	private record CombinedFormationMovePlan(List<BaseCombatEntity> entities,
			Map<UUID, List<BaseCombatEntity>> components, BlockPos targetPos, Vec3 targetWorld,
			Vec3 stageOneWorldCenter, float facingYaw) {}

	/**
	 * 将实体按编队 ID 分组后分别执行移动逻辑，未编队实体，或者没有形成有效编队（实体少于2）的实体单独执行移动逻辑
	 *
	 * @param entities 需要按编队规则移动的实体列表
	 * @param targetPos 目标位置
	 * @param priority 命令优先级
	 * @param queueMode 是否追加到命令队列
	 */
	public static void moveByFormationGroups(List<BaseCombatEntity> entities, BlockPos targetPos, int priority, boolean queueMode) {
		// A null or empty list, or a missing target, leaves every entity's goal queue untouched.
		if (entities == null || entities.isEmpty() || targetPos == null) {
			return;
		}

		// An identity-based set compares goals by reference, so a new goal is detected even if it
		// equals an older one.
		Set<Goal> previousGoals = Collections.newSetFromMap(new IdentityHashMap<>());
		for (BaseCombatEntity entity : entities) {
			if (entity == null) {
				continue;
			}
			// The snapshot must be taken before dispatching, because dispatch appends to or
			// replaces these same queues.
			entity.getGoalQueue().forEach(command -> previousGoals.add(command.goal));
		}

		dispatchMoveByFormationGroups(entities, targetPos, priority, queueMode);

		// 只给本次命令新加入的移动目标记录原始命令位置
		for (BaseCombatEntity entity : entities) {
			if (entity == null) {
				continue;
			}
			entity.getGoalQueue().forEach(command -> {
				// Goals that existed before this call keep whatever command position they were
				// given earlier.
				if (previousGoals.contains(command.goal)) {
					return;
				}
				// Every new move goal records the shared targetPos, not the per-group offset
				// target that formMove received.
				if (command.goal instanceof MoveToBlockGoal move) {
					move.setRequestedCommandPosition(targetPos);
				} else if (command.goal instanceof FormMoveGoal move) {
					move.setRequestedCommandPosition(targetPos);
				}
			});
		}
	}

	private static void dispatchMoveByFormationGroups(List<BaseCombatEntity> entities, BlockPos targetPos, int priority, boolean queueMode) {
		if (entities == null || entities.isEmpty() || targetPos == null) {
			return;
		}

		// Moored galleys are moved individually and removed; the returned list comes from
		// Stream.toList and is only read afterwards.
		entities = moveConnectedHulls(entities, targetPos, priority, queueMode);
		if (entities.isEmpty()) {
			return;
		}

		Map<UUID, List<BaseCombatEntity>> combinedFormationGroups = new LinkedHashMap<>();
		List<BaseCombatEntity> regularEntities = new ArrayList<>();

		for (BaseCombatEntity entity : entities) {
			// Null entries are dropped here, so every later list holds only non-null entities.
			UUID combinedFormationId = entity == null ? null : entity.getCombinedFormationId();
			if (combinedFormationId != null) {
				// LinkedHashMap keeps groups in first-seen order, so combined groups are planned
				// in input order.
				combinedFormationGroups.computeIfAbsent(combinedFormationId, ignored -> new ArrayList<>()).add(entity);
				continue;
			}
			if (entity != null) {
				regularEntities.add(entity);
			}
		}

		if (!combinedFormationGroups.isEmpty()) {
			moveCombinedFormationGroups(new ArrayList<>(combinedFormationGroups.values()), targetPos, priority, queueMode);
		}

		if (regularEntities.isEmpty()) {
			return;
		}
		entities = regularEntities;

		Map<UUID, List<BaseCombatEntity>> formationGroups = new LinkedHashMap<>();
		List<BaseCombatEntity> ungrouped = new ArrayList<>();

		for (BaseCombatEntity entity : entities) {
			UUID formationGroupId = entity.getFormationGroupId();
			String formationType = entity.getFormationType();
			// An entity without a group id, or whose formation type is not active, is moved
			// individually.
			if (formationGroupId == null || !FormationTypes.isActive(formationType)) {
				ungrouped.add(entity);
				continue;
			}
			formationGroups.computeIfAbsent(formationGroupId, key -> new ArrayList<>()).add(entity);
		}

		List<List<BaseCombatEntity>> activeGroups = new ArrayList<>();
		for (List<BaseCombatEntity> group : formationGroups.values()) {
			// A one-member group falls back to individual move unless its type is "dragged".
			// get(0) is safe because every group list was created with one entity.
			if (group.size() <= 1 && !"dragged".equals(group.get(0).getFormationType())) {
				ungrouped.addAll(group);
				continue;
			}
			activeGroups.add(group);
		}
		// Targets are keyed by list identity; with fewer than two groups the map is empty and
		// getOrDefault falls back to targetPos.
		Map<List<BaseCombatEntity>, BlockPos> groupTargets = calculateParallelFormationTargets(activeGroups, targetPos, queueMode);
		// A shared batch is created only when several groups move together; a single group gets
		// null.
		FormationMoveBatch movementBatch = activeGroups.size() > 1 ? new FormationMoveBatch(activeGroups.size()) : null;
		for (List<BaseCombatEntity> group : activeGroups) {
			String formationType = group.get(0).getFormationType();
			formMove(group, groupTargets.getOrDefault(group, targetPos), priority, queueMode, formationType, movementBatch);
		}

		if (!ungrouped.isEmpty()) {
			move(ungrouped, targetPos, priority, queueMode);
		}
	}

	/**
	 * Selects galleys that are navy-moored and moves them with move. contains is a linear scan, so
	 * the filter costs one pass over connected per entity.
	 */
	private static List<BaseCombatEntity> moveConnectedHulls(List<BaseCombatEntity> entities, BlockPos targetPos, int priority, boolean queueMode) {
		List<BaseCombatEntity> connected = entities.stream()
				.filter(entity -> entity instanceof AbstractGalleyEntity ship && ship.isNavyMoored())
				.toList();
		if (connected.isEmpty()) {
			return entities;
		}
		move(connected, targetPos, priority, queueMode);
		return entities.stream().filter(entity -> !connected.contains(entity)).toList();
	}

	private static void moveCombinedFormationGroups(List<List<BaseCombatEntity>> combinedGroups, BlockPos targetPos, int priority, boolean queueMode) {
		// Each combined group is reduced to its active entities, and groups left empty are skipped
		// entirely.
		List<List<BaseCombatEntity>> activeGroups = combinedGroups.stream()
				.map(FormationManager::sanitizeActiveEntities)
				.filter(group -> !group.isEmpty())
				.toList();
		if (activeGroups.isEmpty()) {
			return;
		}

		Map<List<BaseCombatEntity>, BlockPos> groupTargets = calculateParallelCombinedFormationTargets(activeGroups, targetPos, queueMode);
		// One shared heading is used when several combined groups move together. It is null if
		// their common center is already on the target, and each group then falls back to its own
		// heading.
		Float parallelFacingYaw = activeGroups.size() > 1
				? calculateParallelCombinedFormationFacingYaw(activeGroups, targetPos, queueMode)
				: null;
		List<CombinedFormationMovePlan> plans = new ArrayList<>();
		int componentCount = 0;

		for (List<BaseCombatEntity> group : activeGroups) {
			logCombinedFormationDebugSnapshot("server_combined_move_before target=" + targetPos + " queue=" + queueMode, group);
			BlockPos groupTarget = groupTargets.getOrDefault(group, targetPos);
			Vec3 currentCenterWorld = getCombinedFormationWorldCenterForCommand(group, queueMode);
			Vec3 targetWorld = SableEntityRotationCompat.projectCommandPositionToWorld(
					group.get(0).level(),
					Vec3.atCenterOf(groupTarget)
			);
			Vec3 movementDirection = new Vec3(
					targetWorld.x - currentCenterWorld.x,
					0.0D,
					targetWorld.z - currentCenterWorld.z
			);
			// The heading is chosen in order: the shared parallel yaw, then the current formation
			// facing if the horizontal move is under 0.001 blocks (squared length below 1e-6),
			// otherwise the travel direction. Example: a center at x0 z0 and a target at x3 z4
			// gives the yaw of direction (3, 0, 4).
			float targetFacingYaw = parallelFacingYaw != null
					? parallelFacingYaw.floatValue()
					: movementDirection.lengthSqr() < 1.0E-6D
					? getCombinedFormationFacingYaw(group, queueMode)
					: SableEntityRotationCompat.horizontalDirectionToYaw(movementDirection);
			Vec3 stageOneWorldCenter = adjustFirstStageWorldCenterTowardTarget(currentCenterWorld, targetWorld);
			Map<UUID, List<BaseCombatEntity>> components = collectCombinedFormationComponents(group);
			// Components are counted across all plans so the single batch below covers every
			// formMove in this command.
			componentCount += components.size();
			plans.add(new CombinedFormationMovePlan(group, components, groupTarget, targetWorld, stageOneWorldCenter, targetFacingYaw));
		}

		// Math.max keeps the batch size at least 1 even when no components were collected.
		FormationMoveBatch movementBatch = new FormationMoveBatch(Math.max(1, componentCount));
		for (CombinedFormationMovePlan plan : plans) {
			// The envelope and completion are created per plan and shared only by that plan's
			// components.
			CombinedFormationStageOneEnvelope stageOneEnvelope = new CombinedFormationStageOneEnvelope(plan.components().size());
			CombinedFormationMoveCompletion completion = new CombinedFormationMoveCompletion(
					plan.entities(),
					plan.components().size(),
					plan.targetWorld(),
					plan.facingYaw()
			);
			// The coordinate space is resolved once per plan from its first entity's level and
			// target block.
			Object targetCoordinateSpace = SableEntityRotationCompat.getCoordinateSpace(plan.entities().get(0).level(), plan.targetPos());
			for (List<BaseCombatEntity> component : plan.components().values()) {
				BaseCombatEntity componentReference = component.get(0);
				// The same yaw-rotated offset is added to both the final center and the stage-one
				// center, so a component keeps its place in the combined shape at both stages.
				Vec3 componentTargetWorld = plan.targetWorld().add(resolveCombinedComponentWorldOffset(
						componentReference,
						plan.facingYaw()
				));
				Vec3 componentStageOneWorld = plan.stageOneWorldCenter().add(resolveCombinedComponentWorldOffset(
						componentReference,
						plan.facingYaw()
				));
				Vec3 componentTarget = SableEntityRotationCompat.mapWorldPositionToCoordinateSpace(
						targetCoordinateSpace,
						componentTargetWorld
				);
				// The component heading is the group yaw plus its stored relative yaw, wrapped to
				// the range -180 to 180. Example: 170 + 30 = 200, which wraps to -160.
				float componentFacingYaw = Mth.wrapDegrees(
						plan.facingYaw() + componentReference.getCombinedFormationRelativeFacingYaw()
				);
				// Components without an active formation of their own move in "tight" formation.
				String formationType = componentReference.getFormationGroupId() != null
						&& FormationTypes.isActive(componentReference.getFormationType())
						? componentReference.getFormationType()
						: "tight";
				FormationStatus status = formMove(
						component,
						BlockPos.containing(componentTarget),
						priority,
						queueMode,
						formationType,
						movementBatch,
						componentFacingYaw,
						componentStageOneWorld,
						stageOneEnvelope
				);
				// Completion tracking and logical slots are attached only when formMove returns a
				// status.
				if (status != null) {
					status.attachCombinedMoveCompletion(completion);
					updateCombinedFormationLogicalSlots(status, component, plan.targetWorld(), plan.facingYaw());
				}
			}
			// The queued combined state is set once per plan, after all of its components have
			// been dispatched.
			setQueuedCombinedFormationState(plan.entities(), plan.targetWorld(), plan.facingYaw());
			logCombinedFormationDebugSnapshot(
					"server_combined_move_dispatched target=" + plan.targetWorld() + " facing=" + plan.facingYaw(),
					plan.entities()
			);
		}
	}

	/**
	 * Each combined group keeps its horizontal offset from the average of all group centers, and
	 * that offset is applied around the target. Example: centers at x0 and x10 average to x5, so
	 * with a target at x100 the groups aim at x95 and x105. Fewer than two groups give an empty
	 * map.
	 */
	private static Map<List<BaseCombatEntity>, BlockPos> calculateParallelCombinedFormationTargets(
			List<List<BaseCombatEntity>> combinedGroups,
			BlockPos targetPos,
			boolean queueMode
	) {
		Map<List<BaseCombatEntity>, BlockPos> targets = new IdentityHashMap<>();
		if (combinedGroups.size() < 2) {
			return targets;
		}
		// Groups here were already sanitized to non-empty, so the first entity of the first group
		// serves as the level reference.
		BaseCombatEntity reference = combinedGroups.get(0).get(0);
		Map<List<BaseCombatEntity>, Vec3> centers = new IdentityHashMap<>();
		Vec3 averageCenter = Vec3.ZERO;
		for (List<BaseCombatEntity> group : combinedGroups) {
			Vec3 center = getCombinedFormationWorldCenterForCommand(group, queueMode);
			centers.put(group, center);
			averageCenter = averageCenter.add(center);
		}
		averageCenter = averageCenter.scale(1.0D / combinedGroups.size());
		Vec3 targetWorld = SableEntityRotationCompat.projectCommandPositionToWorld(
				reference.level(),
				Vec3.atCenterOf(targetPos)
		);
		Object targetCoordinateSpace = SableEntityRotationCompat.getCoordinateSpace(reference.level(), targetPos);
		for (List<BaseCombatEntity> group : combinedGroups) {
			Vec3 center = centers.get(group);
			// The Y offset is zero, so every group target takes the projected target's height.
			Vec3 groupTargetWorld = targetWorld.add(
					center.x - averageCenter.x,
					0.0D,
					center.z - averageCenter.z
			);
			Vec3 groupTarget = SableEntityRotationCompat.mapWorldPositionToCoordinateSpace(
					targetCoordinateSpace,
					groupTargetWorld
			);
			targets.put(group, BlockPos.containing(groupTarget));
		}
		return targets;
	}

	/** 多个编队保持各自相对共同中心的水平偏移，一起移动到目标点周围。 */
	private static Map<List<BaseCombatEntity>, BlockPos> calculateParallelFormationTargets(
			List<List<BaseCombatEntity>> formationGroups,
			BlockPos targetPos,
			boolean queueMode
	) {
		// Works like the combined variant, but uses regular formation centers. It returns an empty
		// map when there are fewer than two groups or no live entity.
		Map<List<BaseCombatEntity>, BlockPos> targets = new IdentityHashMap<>();
		if (formationGroups == null || formationGroups.size() < 2 || targetPos == null) {
			return targets;
		}

		BaseCombatEntity reference = formationGroups.stream()
				.flatMap(Collection::stream)
				.filter(entity -> entity != null && entity.isAlive())
				.findFirst()
				.orElse(null);
		if (reference == null) {
			return targets;
		}

		Map<List<BaseCombatEntity>, Vec3> groupCenters = new IdentityHashMap<>();
		Vec3 combinedCenter = Vec3.ZERO;
		int validGroupCount = 0;
		for (List<BaseCombatEntity> group : formationGroups) {
			// Each group center is computed in world space, using queued centers when queueMode is
			// set.
			Vec3 center = getFormationWorldCenterForCommand(group, false, queueMode);
			groupCenters.put(group, center);
			combinedCenter = combinedCenter.add(center);
			validGroupCount++;
		}
		if (validGroupCount < 2) {
			return targets;
		}
		combinedCenter = combinedCenter.scale(1.0D / validGroupCount);

		Level level = reference.level();
		Vec3 targetWorld = SableEntityRotationCompat.projectCommandPositionToWorld(level, Vec3.atCenterOf(targetPos));
		Object targetCoordinateSpace = SableEntityRotationCompat.getCoordinateSpace(level, targetPos);
		for (List<BaseCombatEntity> group : formationGroups) {
			Vec3 center = groupCenters.get(group);
			// Only X and Z carry the group's offset; Y always comes from the projected target.
			Vec3 groupTargetWorld = new Vec3(
					targetWorld.x + center.x - combinedCenter.x,
					targetWorld.y,
					targetWorld.z + center.z - combinedCenter.z
			);
			Vec3 groupTarget = SableEntityRotationCompat.mapWorldPositionToCoordinateSpace(targetCoordinateSpace, groupTargetWorld);
			targets.put(group, BlockPos.containing(groupTarget));
		}
		return targets;
	}

	/**
	 * 计算多个编队的共同中心指向 targetPos 的朝向；中心与目标水平距离过近时返回 null。
	 */
	public static Float calculateParallelFormationFacingYaw(
			Collection<List<BaseCombatEntity>> formationGroups,
			BlockPos targetPos,
			boolean queueMode
	) {
		// A null or empty collection, or a null target, yields no heading.
		if (formationGroups == null || formationGroups.isEmpty() || targetPos == null) {
			return null;
		}

		Vec3 combinedCenter = Vec3.ZERO;
		int validGroupCount = 0;
		BaseCombatEntity reference = null;
		for (List<BaseCombatEntity> group : formationGroups) {
			if (group == null || group.isEmpty()) {
				continue;
			}
			if (reference == null) {
				// The reference is the first live entity found in any non-empty group and supplies
				// the level for projection.
				reference = group.stream().filter(entity -> entity != null && entity.isAlive()).findFirst().orElse(null);
			}
			combinedCenter = combinedCenter.add(getFormationWorldCenterForCommand(group, false, queueMode));
			validGroupCount++;
		}

		if (reference == null || validGroupCount == 0) {
			return null;
		}

		combinedCenter = combinedCenter.scale(1.0D / validGroupCount);
		Vec3 targetWorld = SableEntityRotationCompat.projectCommandPositionToWorld(reference.level(), Vec3.atCenterOf(targetPos));
		Vec3 direction = new Vec3(targetWorld.x - combinedCenter.x, 0.0D, targetWorld.z - combinedCenter.z);
		// A horizontal distance under 0.001 blocks gives no usable direction, so the caller must
		// handle null.
		if (direction.lengthSqr() < 1.0E-6D) {
			return null;
		}
		return SableEntityRotationCompat.horizontalDirectionToYaw(direction);
	}

	/** 计算多个组合编队的共同中心指向 targetPos 的朝向；中心与目标水平距离过近时返回 null。 */
	public static Float calculateParallelCombinedFormationFacingYaw(
			Collection<List<BaseCombatEntity>> combinedGroups,
			BlockPos targetPos,
			boolean queueMode
	) {
		if (combinedGroups == null || combinedGroups.isEmpty() || targetPos == null) {
			return null;
		}

		Vec3 center = Vec3.ZERO;
		int count = 0;
		BaseCombatEntity reference = null;
		for (List<BaseCombatEntity> group : combinedGroups) {
			// Groups are sanitized first, so groups with no active entities neither count nor
			// shift the center.
			List<BaseCombatEntity> activeGroup = sanitizeActiveEntities(group);
			if (activeGroup.isEmpty()) {
				continue;
			}
			if (reference == null) {
				reference = activeGroup.get(0);
			}
			center = center.add(getCombinedFormationWorldCenterForCommand(activeGroup, queueMode));
			count++;
		}

		if (reference == null || count == 0) {
			return null;
		}

		center = center.scale(1.0D / count);
		Vec3 targetWorld = SableEntityRotationCompat.projectCommandPositionToWorld(reference.level(), Vec3.atCenterOf(targetPos));
		Vec3 direction = new Vec3(targetWorld.x - center.x, 0.0D, targetWorld.z - center.z);
		if (direction.lengthSqr() < 1.0E-6D) {
			return null;
		}
		return SableEntityRotationCompat.horizontalDirectionToYaw(direction);
	}

	/**
	 * Derives a yaw from the formation center toward the target and delegates to
	 * faceCombinedFormationByYaw. A target at the center changes nothing.
	 */
	public static void faceCombinedFormationByTarget(List<BaseCombatEntity> entities, BlockPos targetPos, boolean queueMode) {
		List<BaseCombatEntity> activeEntities = sanitizeActiveEntities(entities);
		if (activeEntities.isEmpty() || targetPos == null) {
			return;
		}
		Vec3 centerWorld = getCombinedFormationWorldCenterForCommand(activeEntities, queueMode);
		Vec3 targetWorld = SableEntityRotationCompat.projectCommandPositionToWorld(
				activeEntities.get(0).level(),
				Vec3.atCenterOf(targetPos)
		);
		Vec3 direction = new Vec3(targetWorld.x - centerWorld.x, 0.0D, targetWorld.z - centerWorld.z);
		if (direction.lengthSqr() < 1.0E-6D) {
			return;
		}
		faceCombinedFormationByYaw(
				activeEntities,
				SableEntityRotationCompat.horizontalDirectionToYaw(direction),
				queueMode
		);
	}

	public static void faceCombinedFormationByYaw(List<BaseCombatEntity> entities, float facingYaw, boolean queueMode) {
		List<BaseCombatEntity> activeEntities = sanitizeActiveEntities(entities);
		if (activeEntities.isEmpty()) {
			return;
		}
		logCombinedFormationDebugSnapshot("server_face_combined_before targetYaw=" + facingYaw + " queue=" + queueMode, activeEntities);
		Vec3 centerWorld = getCombinedFormationWorldCenterForCommand(activeEntities, queueMode);
		// The current logical facing is the source angle, so the preserved layout is rotated from
		// it to the requested yaw.
		float sourceFacingYaw = resolveCombinedLogicalFacingYaw(activeEntities, queueMode);
		DraggedFormationLayout.Layout layout = createPreservedCombinedLayoutAtFacing(
				activeEntities,
				centerWorld,
				sourceFacingYaw,
				facingYaw
		);
		if (layout.isEmpty()) {
			return;
		}
		logCombinedFormationDebugLayout("server_face_combined_layout targetYaw=" + facingYaw, activeEntities, layout);
		// Layout positions are resolved in the level, using the center block's Y as the base
		// height.
		List<BlockPos> resolvedPositions = resolveDraggedLayoutPositions(
				layout,
				activeEntities,
				activeEntities.get(0).level(),
				BlockPos.containing(centerWorld).getY()
		);
		Map<UUID, BlockPos> targetPositions = mapLayoutTargetPositions(layout, resolvedPositions);
		// If any entity lacks a resolved position, the method returns before changing any entity
		// state.
		if (targetPositions.size() != activeEntities.size()) {
			return;
		}

		Map<UUID, List<BaseCombatEntity>> components = collectCombinedFormationComponents(activeEntities);
		CombinedFormationMoveCompletion completion = new CombinedFormationMoveCompletion(
				activeEntities,
				components.size(),
				centerWorld,
				facingYaw
		);
		for (Map.Entry<UUID, List<BaseCombatEntity>> entry : components.entrySet()) {
			List<BaseCombatEntity> component = entry.getValue();
			// Falls back to the component's first entity when no anchor is found or the anchor has
			// no target.
			BaseCombatEntity anchor = resolveFormationCenterAnchor(component, null, false);
			if (anchor == null || !targetPositions.containsKey(anchor.getUUID())) {
				anchor = component.get(0);
			}
			BlockPos anchorTarget = targetPositions.get(anchor.getUUID());
			// Returning here stops the loop, and components handled in earlier iterations keep
			// their new orders.
			if (anchorTarget == null) {
				return;
			}
			// The anchor's target is converted into the anchor's entity space, and every member
			// stores it as both the current and the queued center.
			Vec3 componentLogicalCenter = mapWorldPositionToEntitySpace(anchor, Vec3.atCenterOf(anchorTarget));
			float componentFacingYaw = Mth.wrapDegrees(facingYaw + component.get(0).getCombinedFormationRelativeFacingYaw());
			for (BaseCombatEntity entity : component) {
				Vec3 logicalTarget = layout.logicalPosition(entity.getUUID());
				BlockPos resolvedTarget = targetPositions.get(entity.getUUID());
				// Entities missing from the logical layout use the block center of their resolved
				// target instead.
				if (logicalTarget == null && resolvedTarget != null) {
					logicalTarget = Vec3.atCenterOf(resolvedTarget);
				}
				if (logicalTarget != null) {
					entity.setCombinedFormationLogicalSlot(logicalTarget, centerWorld, facingYaw);
				}
				entity.setFormationCenterAnchorId(anchor.getUUID());
				entity.setFormationCenter(componentLogicalCenter);
				entity.setQueuedFormationCenter(componentLogicalCenter);
				// Queue mode is raised only for the duration of moveEntitiesToFormation and is
				// cleared again after the move.
				if (queueMode) {
					entity.setQueueMode(true);
				}
			}

			List<BaseCombatEntity> orderedEntities = new ArrayList<>(component);
			// Sorting with the layout's comparator keeps componentPositions aligned
			// index-for-index with orderedEntities.
			orderedEntities.sort(DraggedFormationLayout::compareEntities);
			List<BlockPos> componentPositions = orderedEntities.stream()
					.map(entity -> targetPositions.get(entity.getUUID()))
					.toList();
			// Each component gets its own new formation, and its status is configured before the
			// move is issued.
			UUID movementFormationId = createNewFormation(orderedEntities, false, false);
			FormationStatus status = getFormationStatus(movementFormationId);
			if (status != null) {
				status.setDebugSource("setFacingCombined");
				status.setAlignSlotsToCenterAnchor(false);
				status.setHoldAfterArrival(true);
				status.setCenterAnchorEntityId(anchor.getUUID());
				status.setFormDirection(getFormationForwardDirection(componentFacingYaw));
				// A forward distance of zero with both stage centers on the anchor target makes
				// the turn a single in-place stage that holds position after arrival.
				status.setFormDistance(0.0D);
				status.setStageCenters(anchorTarget, anchorTarget);
				status.setPersistentFormationCenterTarget(Vec3.atCenterOf(anchorTarget));
				status.attachCombinedMoveCompletion(completion);
			}
			// A mutable copy is passed because Stream.toList yields an unmodifiable list.
			moveEntitiesToFormation(
					orderedEntities,
					new ArrayList<>(componentPositions),
					1,
					movementFormationId,
					"dragged"
			);
			// Clearing queue mode and arrival distance undoes the temporary settings made for this
			// dispatch.
			for (BaseCombatEntity entity : orderedEntities) {
				entity.setQueueMode(false);
				entity.resetArrivalDistance();
			}
		}
		// The combined state records the unchanged center with the new yaw once every component
		// has been dispatched.
		setQueuedCombinedFormationState(activeEntities, centerWorld, facingYaw);
		lastPos = BlockPos.containing(centerWorld);
		logCombinedFormationDebugSnapshot("server_face_combined_dispatched targetYaw=" + facingYaw + " queue=" + queueMode, activeEntities);
	}
}
