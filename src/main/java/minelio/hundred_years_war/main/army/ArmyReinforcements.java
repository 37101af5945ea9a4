/*
 * Holds an army's reinforcement settings: rules per unit type and equipment tier, an ordered list
 * of waves that give counts to those type keys, and a cursor into the waves. load and save move
 * this state to and from NBT, and load clamps every value it reads. handle serves the client
 * screen: for an edit it checks that the army is idle, has no pending wave and that the player has
 * no roster draft open. It then runs apply, resets the cursor to zero and marks the data dirty. It
 * always replies with the saved state, the army's limits and a catalogue of unit types with their
 * effective rules.
 */
package minelio.hundred_years_war.main.army;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.network.packets.ArmyActionPacket;
import minelio.hundred_years_war.main.network.packets.ArmyStatePacket;

public final class ArmyReinforcements {
    /**
     * Priority is clamped to -100..100 and weight to 1..1000 everywhere rules are loaded or
     * edited.
     */
    public record Rule(int priority, int weight) {}

    public static final class Wave {
        public final UUID id;
        /**
         * Maps a type key to the number of units given to this wave; insertion order is kept, so
         * save writes entries in the order they were added.
         */
        public final Map<String, Integer> entries = new LinkedHashMap<>();

        Wave(UUID id) { this.id = id; }
    }

    public final Map<String, Rule> rules = new LinkedHashMap<>();
    public final List<Wave> waves = new ArrayList<>();
    /**
     * Index into waves, clamped on load to 0..waves.size(); every accepted edit sets it back to 0.
     */
    public int cursor;

    /**
     * Joins type and tier with '#', so a type "archer" at tier 2 gives "archer#2"; types() splits
     * on the last '#', so a type that contains '#' still parses.
     */
    public static String key(ArmyData.Unit unit) { return unit.type + "#" + unit.equipmentTier; }
    /**
     * Types without a stored rule get priority 0 and weight 1, the lowest weight allowed.
     */
    public Rule rule(String key) { return rules.getOrDefault(key, new Rule(0, 1)); }

    /**
     * Replaces the whole state from a tag; fieldLimit caps the sum of counts inside each wave.
     */
    public void load(CompoundTag tag, int fieldLimit) {
        rules.clear();
        waves.clear();
        for (Tag value : tag.getList("Rules", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) value;
            // At most 1024 rules, the same cap apply enforces when a new rule key is added.
            if (rules.size() >= 1024) break;
            rules.put(entry.getString("Key"), new Rule(Math.max(-100, Math.min(100, entry.getInt("Priority"))), Math.max(1, Math.min(1000, entry.getInt("Weight")))));
        }
        for (Tag value : tag.getList("Waves", Tag.TAG_COMPOUND)) {
            if (waves.size() >= 128) break;
            CompoundTag entry = (CompoundTag) value;
            // Waves without an Id are dropped, since apply finds waves by id.
            if (!entry.hasUUID("Id")) continue;
            Wave wave = new Wave(entry.getUUID("Id"));
            // Each wave has its own budget: with fieldLimit 10 and stored counts 6 then 7, the
            // first keeps 6 and the second is cut to 4. Later entries get 0 and are skipped, and
            // negative counts clamp to 0, so zero counts are never stored.
            int remaining = fieldLimit;
            for (Tag item : entry.getList("Entries", Tag.TAG_COMPOUND)) {
                CompoundTag allocation = (CompoundTag) item;
                int count = Math.min(remaining, Math.max(0, allocation.getInt("Count")));
                if (count > 0) {
                    wave.entries.put(allocation.getString("Key"), count);
                    remaining -= count;
                }
            }
            waves.add(wave);
        }
        // Clamped after the waves are loaded, so the cursor can sit one past the last wave but
        // never further.
        cursor = Math.max(0, Math.min(waves.size(), tag.getInt("Cursor")));
    }

    /**
     * Writes rules, waves and cursor in the layout load reads; values are written as held, without
     * clamping.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag rulesTag = new ListTag(), wavesTag = new ListTag();
        rules.forEach((key, rule) -> {
            CompoundTag item = new CompoundTag();
            item.putString("Key", key);
            item.putInt("Priority", rule.priority());
            item.putInt("Weight", rule.weight());
            rulesTag.add(item);
        });
        for (Wave wave : waves) {
            CompoundTag item = new CompoundTag();
            item.putUUID("Id", wave.id);
            ListTag entries = new ListTag();
            wave.entries.forEach((key, count) -> {
                CompoundTag allocation = new CompoundTag();
                allocation.putString("Key", key);
                allocation.putInt("Count", count);
                entries.add(allocation);
            });
            item.put("Entries", entries);
            wavesTag.add(item);
        }
        tag.put("Rules", rulesTag);
        tag.put("Waves", wavesTag);
        tag.putInt("Cursor", cursor);
        return tag;
    }

    /**
     * Builds the sorted catalogue of type keys the screen can edit. It first counts current
     * members the army accepts, with a separate count of those stored as reserves, then adds keys
     * that appear only in rules or waves.
     */
    private static Map<String, CompoundTag> types(ArmyManager manager, ArmyData.Army army) {
        Map<String, CompoundTag> types = new TreeMap<>();
        for (ArmyData.Unit unit : manager.members(army)) {
            if (!army.accepts(unit)) continue;
            CompoundTag tag = types.computeIfAbsent(key(unit), ignored -> {
                CompoundTag value = new CompoundTag();
                value.putString("Key", key(unit));
                value.putString("Type", unit.type);
                value.putInt("EquipmentTier", unit.equipmentTier);
                return value;
            });
            tag.putInt("Count", tag.getInt("Count") + 1);
            if (unit.role == ArmyData.Role.RESERVE && unit.presence == ArmyData.Presence.STORED) tag.putInt("Reserve", tag.getInt("Reserve") + 1);
        }
        // Keys named by rules or waves but with no current member still get an entry, without a
        // Count, so they stay editable after their units leave.
        Set<String> keys = new TreeSet<>(army.reinforcements.rules.keySet());
        army.reinforcements.waves.forEach(wave -> keys.addAll(wave.entries.keySet()));
        for (String key : keys) {
            if (types.containsKey(key)) continue;
            int separator = key.lastIndexOf('#');
            // Skips keys with nothing before '#' and keys whose naval status doesn't match the
            // army, so a fleet lists only naval types and a land army only land types.
            if (separator < 1 || army.isFleet() != ArmyData.isNavalType(key.substring(0, separator))) continue;
            try {
                CompoundTag tag = new CompoundTag();
                tag.putString("Key", key);
                tag.putString("Type", key.substring(0, separator));
                // A tier that isn't an integer throws, and the key is left out without an error.
                tag.putInt("EquipmentTier", Integer.parseInt(key.substring(separator + 1)));
                types.put(key, tag);
            } catch (NumberFormatException ignored) {}
        }
        return types;
    }

    /**
     * Replies with a state packet for every action, not only edits, so this also serves plain
     * refreshes; the requested page is echoed back as Request.
     */
    public static void handle(ArmyManager manager, ServerPlayer player, ArmyData.Army army, ArmyActionPacket packet) {
        String error = "";
        if (packet.action() == ArmyActionPacket.Action.REINFORCEMENT_EDIT) {
            // Edits are refused as "locked" when the army is deployed, has a pending wave, or the
            // player has a roster draft open; the Editable flag below uses the same three
            // conditions.
            if (army.deployment != ArmyData.Deployment.IDLE || !army.pendingWave.isEmpty() || manager.hasRosterDraft(player)) error = "locked";
            else try {
                // apply reports every rejection as IllegalArgumentException, which becomes
                // "invalid"; the cursor reset and setDirty run only after it succeeds.
                apply(manager, army, packet);
                army.reinforcements.cursor = 0;
                manager.data.setDirty();
            } catch (IllegalArgumentException failure) { error = "invalid"; }
        }
        CompoundTag tag = army.reinforcements.save();
        tag.putInt("Request", packet.page());
        tag.putBoolean("Edited", packet.action() == ArmyActionPacket.Action.REINFORCEMENT_EDIT);
        tag.putString("Kind", "reinforcements");
        tag.putUUID("Army", army.id);
        tag.putInt("ResidentLimit", army.residentLimit);
        tag.putInt("ReserveLimit", army.reserveLimit());
        tag.putBoolean("Fleet", army.isFleet());
        tag.putInt("MinResidentLimit", army.minResidentLimit());
        tag.putInt("MaxResidentLimit", army.maxResidentLimit());
        tag.putInt("MaxFieldLimit", army.maxFieldLimit());
        tag.putInt("ReserveMultiplier", army.reserveMultiplier());
        tag.putInt("BattleRadius", army.battleRadius());
        tag.putString("Name", army.name);
        tag.putInt("FieldLimit", army.fieldLimit);
        tag.putInt("WaveSize", army.waveSize);
        tag.putBoolean("Editable", army.deployment == ArmyData.Deployment.IDLE && army.pendingWave.isEmpty() && !manager.hasRosterDraft(player));
        tag.putString("Error", error);
        ListTag typesTag = new ListTag();
        // Each catalogue entry gets its effective rule, so types without a stored rule show the
        // default 0 and 1.
        types(manager, army).forEach((key, value) -> {
            Rule rule = army.reinforcements.rule(key);
            value.putInt("Priority", rule.priority());
            value.putInt("Weight", rule.weight());
            typesTag.add(value);
        });
        tag.put("Types", typesTag);
        ServerPacketHandler.sendArmyState(player, new ArmyStatePacket(tag));
    }

    /**
     * Parses a decimal argument and rejects it outside min..max inclusive; a non-numeric string
     * throws NumberFormatException, itself an IllegalArgumentException, so both end as "invalid".
     */
    private static int number(String value, int min, int max) {
        int result = Integer.parseInt(value);
        if (result < min || result > max) throw new IllegalArgumentException();
        return result;
    }

    /**
     * The text is a verb followed by space-separated arguments, such as "rule archer#2 5 10" or
     * "limits 20 5 8"; verbs that target a wave take its id as the packet's single unit id.
     */
    private static void apply(ArmyManager manager, ArmyData.Army army, ArmyActionPacket packet) {
        String[] args = packet.text().split(" ");
        if (args.length == 0) throw new IllegalArgumentException();
        ArmyReinforcements config = army.reinforcements;
        switch (args[0]) {
            case "limits" -> {
                if (args.length != 4) throw new IllegalArgumentException();
                // Wave size may not exceed the new field cap, and the resident limit must lie
                // within the army's minimum and maximum.
                int cap = number(args[1], 1, army.maxFieldLimit()), size = number(args[2], 1, cap), residents = number(args[3], army.minResidentLimit(), army.maxResidentLimit());
                // A new resident limit is refused when recruitment's reserved resident count
                // exceeds it, or when its reserved reserve count exceeds the reserve limit derived
                // from that new value.
                if (residents != army.residentLimit && (manager.recruitment.reserved(army, ArmyData.Role.RESIDENT) > residents || manager.recruitment.reserved(army, ArmyData.Role.RESERVE) > army.reserveLimitForResidents(residents))) throw new IllegalArgumentException();
                // Lowering the field cap below any wave's current total is refused, which keeps
                // the per-wave sum rule that load also enforces.
                if (config.waves.stream().anyMatch(wave -> wave.entries.values().stream().mapToInt(Integer::intValue).sum() > cap)) throw new IllegalArgumentException();
                army.residentLimit = residents;
                army.fieldLimit = cap;
                army.waveSize = size;
            }
            case "rule" -> {
                // Rules may only name keys the catalogue lists; a 1025th distinct key is refused,
                // but overwriting an existing key is allowed.
                if (args.length != 4 || !types(manager, army).containsKey(args[1]) || config.rules.size() >= 1024 && !config.rules.containsKey(args[1])) throw new IllegalArgumentException();
                config.rules.put(args[1], new Rule(number(args[2], -100, 100), number(args[3], 1, 1000)));
            }
            case "add" -> {
                // At most 128 waves, matching load's cap; a new wave starts empty with a random
                // id.
                if (config.waves.size() >= 128) throw new IllegalArgumentException();
                config.waves.add(new Wave(UUID.randomUUID()));
            }
            case "delete", "move", "allocation" -> {
                if (packet.units().size() != 1) throw new IllegalArgumentException();
                // An id that matches no wave is rejected.
                Wave wave = config.waves.stream().filter(value -> value.id.equals(packet.units().get(0))).findFirst().orElseThrow(IllegalArgumentException::new);
                if (args[0].equals("delete")) config.waves.remove(wave);
                else if (args[0].equals("move")) {
                    if (args.length != 2) throw new IllegalArgumentException();
                    int index = config.waves.indexOf(wave);
                    // The step is -1, 0 or 1; a move past either end leaves the order unchanged
                    // without reporting an error.
                    int next = index + number(args[1], -1, 1);
                    if (next >= 0 && next < config.waves.size()) Collections.swap(config.waves, index, next);
                } else {
                    if (args.length != 3 || !types(manager, army).containsKey(args[1])) throw new IllegalArgumentException();
                    // The total is the wave's sum with this key's old count replaced. With {a:3,
                    // b:4} and field limit 10, "allocation b 6" gives 7 - 4 + 6 = 9 and is
                    // accepted, while "b 8" gives 11 and is rejected.
                    int count = number(args[2], 0, army.fieldLimit), total = wave.entries.values().stream().mapToInt(Integer::intValue).sum() - wave.entries.getOrDefault(args[1], 0) + count;
                    if (total > army.fieldLimit) throw new IllegalArgumentException();
                    // A zero count removes the entry, so waves never hold zeros.
                    if (count == 0) wave.entries.remove(args[1]);
                    else wave.entries.put(args[1], count);
                }
            }
            // Unknown verbs are rejected; empty text splits to a single empty verb and ends here
            // too.
            default -> throw new IllegalArgumentException();
        }
    }
}
