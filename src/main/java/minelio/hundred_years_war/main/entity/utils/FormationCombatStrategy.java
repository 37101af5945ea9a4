/*
 * Keeps the attack strategy the same across all members of a formation and records it per level so
 * units can pick it up again later. A member's formation is a Group taken from its combined
 * formation id if it has one, or else from its formation group id while its formation type is
 * active. The player and command paths take a selection and widen it to every live, controllable
 * unit in the level that shares a selected unit's Group. They set the strategy on all of these and
 * then record it in FormationCombatStrategyData, which synchronize later reads back onto a single
 * unit. Grouping sets every living member to the majority strategy.
 */
package minelio.hundred_years_war.main.entity.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.army.BattleCampaigns;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.utils.CreativeModeSettings;
import minelio.hundred_years_war.main.utils.FormationTypes;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

/**
 * 按编队记录攻击策略，并把它作用于编队的现有成员。
 */
public final class FormationCombatStrategy {

    /**
     * Equality uses all three parts, so the same formation id under two owners, or as combined
     * versus plain, counts as two different formations.
     */
    private record Group(UUID id, UUID owner, boolean combined) {
    }

    private FormationCombatStrategy() {
    }

    public static boolean sameFormation(BaseCombatEntity first, BaseCombatEntity second) {
        // Units in different levels never share a formation, even when their ids match.
        if (first == null || second == null || first.level() != second.level()) {
            return false;
        }
        Group firstGroup = groupOf(first);
        // A unit with no formation matches nothing, not even another unit with no formation.
        return firstGroup != null && firstGroup.equals(groupOf(second));
    }

    public static AttackStrategy normalizeAtGrouping(Collection<BaseCombatEntity> members) {
        return normalizeAtGrouping(members, null);
    }

    public static AttackStrategy normalizeAtGrouping(Collection<BaseCombatEntity> members,
            @Nullable AttackStrategy existingStrategy) {
        // distinct stops a unit listed twice from casting two votes.
        List<BaseCombatEntity> livingMembers = members.stream()
                .filter(Objects::nonNull)
                .filter(BaseCombatEntity::isAlive)
                .distinct()
                .toList();
        // Example: member strategies A, A, B with existing strategy B gives A two votes against
        // one, so A wins and is applied to all three.
        AttackStrategy strategy = majorityStrategy(livingMembers.stream()
                .map(BaseCombatEntity::getAttackStrategy)
                .toList(), existingStrategy);
        for (BaseCombatEntity member : livingMembers) {
            apply(member, strategy);
        }
        return strategy;
    }

    /** 票数并列时保留已建编队的战术；否则选择并列者中 ID 排序最靠前者。 */
    public static AttackStrategy majorityStrategy(Collection<AttackStrategy> strategies,
            @Nullable AttackStrategy existingStrategy) {
        Map<AttackStrategy, Integer> votes = new EnumMap<>(AttackStrategy.class);
        for (AttackStrategy strategy : strategies) {
            // A null strategy counts as a FREE_FIGHT vote.
            votes.merge(strategy == null ? AttackStrategy.FREE_FIGHT : strategy, 1, Integer::sum);
        }
        // With no votes at all, bestVotes is 0, so a non-null existing strategy is returned
        // because its count of 0 ties. Otherwise the empty stream falls back to FREE_FIGHT.
        int bestVotes = votes.values().stream().mapToInt(Integer::intValue).max().orElse(0);
        if (existingStrategy != null && votes.getOrDefault(existingStrategy, 0) == bestVotes) {
            return existingStrategy;
        }
        // Among tied strategies, the one whose id sorts first is chosen, so the result is
        // deterministic whatever the input order.
        return votes.entrySet().stream()
                .filter(entry -> entry.getValue() == bestVotes)
                .map(Map.Entry::getKey)
                .min(Comparator.comparing(AttackStrategy::getId))
                .orElse(AttackStrategy.FREE_FIGHT);
    }

    public static int applyToFormationForPlayer(ServerPlayer player, Collection<BaseCombatEntity> selection,
            AttackStrategy strategy) {
        // Only units the player controls take part, and campaign units are recorded only if
        // creative settings let this player control all units.
        return applyToFormation(player.serverLevel(), selection, strategy,
                member -> ServerRelationHelper.hasControlOver(player, member),
                CreativeModeSettings.canControlAllUnits(player));
    }

    /** 无玩家权限检查的服务器命令专用入口，允许战役控制单位参与编队策略。 */
    public static int applyToFormationForCommand(Collection<BaseCombatEntity> selection, AttackStrategy strategy) {
        // Units not on a server level are dropped, and the levels are handled in the order they
        // were first seen.
        Map<ServerLevel, List<BaseCombatEntity>> byLevel = new LinkedHashMap<>();
        for (BaseCombatEntity member : selection) {
            if (member != null && member.level() instanceof ServerLevel level) {
                byLevel.computeIfAbsent(level, ignored -> new ArrayList<>()).add(member);
            }
        }
        int applied = 0;
        for (Map.Entry<ServerLevel, List<BaseCombatEntity>> entry : byLevel.entrySet()) {
            // Commands treat every unit as controllable and always allow recording campaign units.
            applied += applyToFormation(entry.getKey(), entry.getValue(), strategy, member -> true, true);
        }
        return applied;
    }

    private static int applyToFormation(ServerLevel level, Collection<BaseCombatEntity> selection,
            AttackStrategy strategy, Predicate<BaseCombatEntity> canControl, boolean allowCampaign) {
        // The insertion-ordered set keeps the selection order and stops a unit that is found both
        // in the selection and in the level scan from being counted twice.
        Set<BaseCombatEntity> result = new LinkedHashSet<>();
        Set<Group> groups = new HashSet<>();
        for (BaseCombatEntity member : selection) {
            if (member == null || !member.isAlive() || member.level() != level || !canControl.test(member)) {
                continue;
            }
            result.add(member);
            Group group = groupOf(member);
            if (group != null) {
                groups.add(group);
            }
        }
        // The level scan runs only when at least one selected unit is in a formation. It walks
        // every entity in the level, so its cost grows with the entity count.
        if (!groups.isEmpty()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof BaseCombatEntity member && member.isAlive()
                        && groups.contains(groupOf(member)) && canControl.test(member)) {
                    result.add(member);
                }
            }
        }
        for (BaseCombatEntity member : result) {
            apply(member, strategy);
        }
        // The strategy is recorded after it is applied, so each formation's members agree and the
        // record is not dropped as a conflict.
        rememberFormation(result, allowCampaign);
        // The count includes formation mates found by the scan as well as the units that were
        // selected.
        return result.size();
    }

    /** 记录各编队成员一致的策略，不含战役控制的单位。 */
    public static void rememberFormation(Collection<BaseCombatEntity> members) {
        rememberFormation(members, false);
    }

    /** 只记录与玩家处于同一维度且受其控制的单位。 */
    public static void rememberFormationForPlayer(ServerPlayer player, Collection<BaseCombatEntity> members) {
        // Units in other dimensions or outside the player's control are removed before recording.
        rememberFormation(members.stream()
                .filter(member -> member != null && member.level() == player.level())
                .filter(member -> ServerRelationHelper.hasControlOver(player, member))
                .toList(), CreativeModeSettings.canControlAllUnits(player));
    }

    public static void rememberFormation(Collection<BaseCombatEntity> members, boolean allowCampaign) {
        // The key includes the level because each level keeps its own saved data, so the same
        // Group in two levels is recorded separately.
        record Identity(ServerLevel level, Group group) {
        }
        Map<Identity, AttackStrategy> remembered = new LinkedHashMap<>();
        Set<Identity> conflicting = new HashSet<>();
        for (BaseCombatEntity member : members) {
            if (member == null || !member.isAlive() || member.isRemoved() || !(member.level() instanceof ServerLevel level)) {
                continue;
            }
            Group group = groupOf(member);
            if (group == null) {
                continue;
            }
            // When campaign units are not allowed, they neither vote nor cause conflicts.
            if (!allowCampaign && BattleCampaigns.isControlledByCampaign(member)) {
                continue; // 战役控制的单位仅在允许时记录
            }
            Identity identity = new Identity(level, group);
            // putIfAbsent keeps the first member's strategy. Example: members with A, A, B mark
            // the formation as conflicting, and nothing is recorded for it.
            AttackStrategy previous = remembered.putIfAbsent(identity, member.getAttackStrategy());
            if (previous != null && previous != member.getAttackStrategy()) {
                conflicting.add(identity);
            }
        }
        // For a conflicting formation, whatever was recorded before stays as it was.
        remembered.forEach((identity, strategy) -> {
            if (!conflicting.contains(identity)) {
                Group group = identity.group;
                FormationCombatStrategyData.get(identity.level).remember(group.owner, group.id, group.combined, strategy,
                        allowCampaign);
            }
        });
    }

    /** 把已记录的编队策略应用到该单位。 */
    public static void synchronize(BaseCombatEntity member) {
        if (!(member.level() instanceof ServerLevel level)) {
            return;
        }
        Group group = groupOf(member);
        if (group == null) {
            return;
        }
        FormationCombatStrategyData.Decision decision = FormationCombatStrategyData.get(level)
                .get(group.owner, group.id, group.combined);
        // Nothing changes if there is no record, or if the record was made without campaign
        // permission and this unit is under campaign control.
        if (decision == null
                || (!decision.allowCampaign() && BattleCampaigns.isControlledByCampaign(member))) {
            return;
        }
        apply(member, decision.strategy());
    }

    @Nullable
    private static Group groupOf(BaseCombatEntity member) {
        // A combined formation id takes precedence over the group id and does not depend on the
        // formation type.
        if (member.getCombinedFormationId() != null) {
            return new Group(member.getCombinedFormationId(), member.getOwnerUUID(), true);
        }
        UUID id = member.getFormationGroupId();
        return id == null || !FormationTypes.isActive(member.getFormationType())
                ? null
                : new Group(id, member.getOwnerUUID(), false);
    }

    private static void apply(BaseCombatEntity member, AttackStrategy strategy) {
        // The setter is called only when the strategy actually changes.
        if (member.getAttackStrategy() != strategy) {
            member.setAttackStrategy(strategy);
        }
    }
}
