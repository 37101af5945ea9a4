/*
 * Per-level saved data that maps an owner, formation id and combined flag to a Decision holding a
 * strategy and whether campaign units may take it. On load, entries from the "Decisions" list are
 * checked for shape and for a strategy id that maps back to itself. Entries that fail are kept as
 * copies and written back unchanged on save, ahead of the entries that were recognised. Lookups,
 * updates and saving are synchronized on the instance.
 */
package minelio.hundred_years_war.main.entity.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * 按所有者、编队 ID 与是否合编保存编队攻击策略；无法识别的条目原样保留。
 */
public final class FormationCombatStrategyData extends SavedData {

    private static final String DATA_NAME = "hundred_years_war_formation_strategies";

    /**
     * Owner may be null, and such keys are saved without an Owner tag.
     */
    private record Key(@Nullable UUID owner, UUID formation, boolean combined) {
        @Nullable
        public UUID owner() {
            return owner;
        }
    }

    public record Decision(AttackStrategy strategy, boolean allowCampaign) {
    }

    private final Map<Key, Decision> decisions = new HashMap<>();
    private final ListTag unrecognized = new ListTag();

    public FormationCombatStrategyData() {
    }

    public FormationCombatStrategyData(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = tag.getList("Decisions", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            // Owner and AllowCampaign are optional but must have the right type when present. A
            // missing AllowCampaign reads back as false.
            if (!entry.hasUUID("Formation")
                    || (entry.contains("Owner") && !entry.hasUUID("Owner"))
                    || !entry.contains("Combined", Tag.TAG_BYTE) || !entry.contains("Strategy", Tag.TAG_STRING)
                    || (entry.contains("AllowCampaign") && !entry.contains("AllowCampaign", Tag.TAG_BYTE))) {
                unrecognized.add(entry.copy());
                continue;
            }
            String rawStrategy = entry.getString("Strategy");
            AttackStrategy strategy = AttackStrategy.fromId(rawStrategy);
            // An entry is accepted only if the strategy resolved from its id reports exactly that
            // id; otherwise the raw entry is kept.
            if (strategy.getId().equals(rawStrategy)) {
                UUID owner = entry.hasUUID("Owner") ? entry.getUUID("Owner") : null;
                decisions.put(new Key(owner, entry.getUUID("Formation"), entry.getBoolean("Combined")),
                        new Decision(strategy, entry.getBoolean("AllowCampaign")));
            } else {
                unrecognized.add(entry.copy());
            }
        }
    }

    public static FormationCombatStrategyData get(ServerLevel level) {
        // Loads the saved data for this level, or creates it empty, under DATA_NAME. Repeated
        // calls for the same level return the same instance.
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(FormationCombatStrategyData::new, FormationCombatStrategyData::new, null),
                DATA_NAME);
    }

    @Nullable
    public synchronized Decision get(@Nullable UUID owner, UUID formation, boolean combined) {
        return decisions.get(new Key(owner, formation, combined));
    }

    public synchronized void remember(@Nullable UUID owner, UUID formation, boolean combined, AttackStrategy strategy,
            boolean allowCampaign) {
        Key key = new Key(owner, formation, combined);
        Decision decision = new Decision(strategy, allowCampaign);
        // put returns the previous value, so data is marked dirty only when the decision actually
        // changes, and repeated identical calls cause no save.
        if (!decision.equals(decisions.put(key, decision))) {
            setDirty();
        }
    }

    @Override
    public synchronized CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // A copy is used so that adding the recognised entries does not grow the stored
        // unrecognised list.
        ListTag list = unrecognized.copy();
        decisions.forEach((key, decision) -> {
            CompoundTag entry = new CompoundTag();
            if (key.owner != null) {
                entry.putUUID("Owner", key.owner);
            }
            entry.putUUID("Formation", key.formation);
            entry.putBoolean("Combined", key.combined);
            entry.putString("Strategy", decision.strategy.getId());
            entry.putBoolean("AllowCampaign", decision.allowCampaign);
            list.add(entry);
        });
        tag.put("Decisions", list);
        return tag;
    }
}
