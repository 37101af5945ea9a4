/*
 * Converts spawn point block entities to and from a compact settings tag for the attribute tool.
 * snapshot reads the current values, merge validates a client patch on top of a snapshot, and
 * apply pushes the merged tag back into the block entity. FIELDS drives both reading and
 * validation: it gives each numeric key its allowed range, whether it is a yes/no toggle and
 * whether it must be a whole number. Invalid input is reported as an IllegalArgumentException with
 * a short key.
 */
package minelio.hundred_years_war.main.attribute;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.main.army.CampaignContacts;
import minelio.hundred_years_war.main.spawn.SpawnPointBlockEntity;
import minelio.hundred_years_war.main.utils.NpcFaction;

public final class SpawnPointSettings {
    /**
     * Bounds are inclusive; toggle fields accept only 0 or 1 and are stored as booleans, and
     * integer fields must hold whole numbers.
     */
    public record Field(String key, boolean toggle, double min, double max, boolean integer) {}
    public static final List<Field> FIELDS = List.of(
            new Field("ActivationDistance", false, 0, 256, false),
            new Field("MinimumActivationDuration", false, 0, 72000, true),
            new Field("HorizontalRange", false, 0, 128, false),
            new Field("VerticalRange", false, -128, 128, false),
            new Field("PerSpawn", false, 1, 256, true),
            new Field("Remaining", false, 0, 1000000, true),
            new Field("MinInterval", false, 0, 72000000, true),
            new Field("MaxInterval", false, 0, 72000000, true),
            new Field("MaxActive", false, 0, 1000000, true),
            new Field("ResetInterval", false, 0, 72000000, true),
            new Field("ExtraFacingOffset", false, -360, 360, false),
            new Field("Infinite", true, 0, 1, true),
            new Field("ShowActivationRange", true, 0, 1, true),
            new Field("Paused", true, 0, 1, true),
            new Field("PeriodicReset", true, 0, 1, true),
            new Field("SurvivalOrAdventureOnly", true, 0, 1, true),
            new Field("UseFacing", true, 0, 1, true),
            new Field("RemoveWhenExhausted", true, 0, 1, true));

    private SpawnPointSettings() {}
    public static CompoundTag snapshot(SpawnPointBlockEntity point) {
        // Reads the block's full saved form and copies only the FIELDS keys it contains, so
        // settings missing from the save are also missing from the snapshot.
        CompoundTag full = point.saveWithoutMetadata(point.getLevel().registryAccess());
        CompoundTag result = new CompoundTag();
        for (Field field : FIELDS) if (full.contains(field.key())) result.put(field.key(), full.get(field.key()).copy());
        // Faction, contact and overrides come from the block's getters rather than from the saved
        // form; spawn entries are copied from the saved list.
        result.putString("NpcFaction", point.getNpcFactionId()); result.putString("CampaignContact", point.getCampaignContact());
        result.put("AttributeOverrides", point.getAttributeOverrides()); result.put("SpawnEntries", full.getList("SpawnEntries", Tag.TAG_COMPOUND).copy());
        return result;
    }

    public static CompoundTag merge(CompoundTag base, CompoundTag patch, boolean replaceAttributes) {
        CompoundTag result = base.copy();
        for (Field field : FIELDS) {
            String key = field.key();
            // Keys absent from the patch keep the base value. A present key that is non-numeric,
            // non-finite, out of range or fractional for an integer field rejects the whole patch.
            // Example: PerSpawn 2.5 and PerSpawn 0 both fail, while PerSpawn 3 is stored as the
            // int 3.
            if (!patch.contains(key)) continue;
            double value = patch.getDouble(key);
            if (!patch.contains(key, Tag.TAG_ANY_NUMERIC) || !Double.isFinite(value) || value < field.min() || value > field.max() || (field.integer() && value != Math.rint(value))) throw new IllegalArgumentException("invalid_value");
            // The storage type follows the field: toggles become booleans, ResetInterval a long,
            // other integer fields ints, and the rest doubles.
            if (field.toggle()) result.putBoolean(key, value != 0);
            else if (key.equals("ResetInterval")) result.putLong(key, (long) value);
            else if (field.integer()) result.putInt(key, (int) value);
            else result.putDouble(key, value);
        }
        if (patch.contains("CampaignContact")) {
            String contact = patch.getString("CampaignContact");
            // An empty contact is accepted alongside france and england.
            if (!patch.contains("CampaignContact", Tag.TAG_STRING) || (!contact.isEmpty() && !contact.equals("france") && !contact.equals("england"))) throw new IllegalArgumentException("invalid_value");
            result.putString("CampaignContact", contact);
        }
        if (patch.contains("NpcFaction")) {
            String faction = patch.getString("NpcFaction");
            // Empty, none and hostile are accepted in addition to any id that NpcFaction.byId
            // recognises.
            if (!faction.isEmpty() && !faction.equals("none") && !faction.equals("hostile") && NpcFaction.byId(faction) == null) throw new IllegalArgumentException("invalid_faction");
            result.putString("NpcFaction", faction);
        }
        // With replace, the old overrides are discarded. Otherwise the RemovedAttributes keys are
        // deleted from a copy first and the validated patch overrides are merged over it, so a key
        // that is both removed and patched ends up with the patched value.
        CompoundTag attributes = replaceAttributes ? new CompoundTag() : result.getCompound("AttributeOverrides").copy();
        ListTag removed = patch.getList("RemovedAttributes", Tag.TAG_STRING);
        for (int i = 0; i < removed.size(); i++) attributes.remove(removed.getString(i));
        if (patch.contains("AttributeOverrides")) attributes.merge(UnitAttributeEditor.validate(patch.getCompound("AttributeOverrides")));
        result.put("AttributeOverrides", attributes);
        if (patch.contains("SpawnEntries")) {
            ListTag entries = patch.getList("SpawnEntries", Tag.TAG_COMPOUND);
            // Each entry is checked but stored as sent. Its id must be a registered entity type or
            // give a non-negative CampaignContacts.entrySide, its level must be 1 to 1000 and its
            // weight 1 to 1000000, and SpawnEntry.fromTag must parse it.
            if (entries.size() > 256) throw new IllegalArgumentException("too_many_entries");
            for (int i = 0; i < entries.size(); i++) {
                CompoundTag entry = entries.getCompound(i);
                ResourceLocation entityId = ResourceLocation.tryParse(entry.getString("id"));
                if (entityId == null || (!BuiltInRegistries.ENTITY_TYPE.containsKey(entityId) && CampaignContacts.entrySide(entityId) < 0) || entry.getInt("level") < 1 || entry.getInt("level") > 1000 || entry.getInt("weight") < 1 || entry.getInt("weight") > 1000000 || SpawnPointBlockEntity.SpawnEntry.fromTag(entry) == null) throw new IllegalArgumentException("invalid_entry");
            }
            result.put("SpawnEntries", entries.copy());
        }
        // Checked on the merged result, so a patch that changes only one bound can still fail.
        // Example: a base MaxInterval of 100 with a patched MinInterval of 200 gives
        // invalid_interval.
        if (result.getInt("MaxInterval") < result.getInt("MinInterval")) throw new IllegalArgumentException("invalid_interval");
        return result;
    }

    public static void apply(SpawnPointBlockEntity point, CompoundTag data) {
        List<SpawnPointBlockEntity.SpawnEntry> entries = new ArrayList<>();
        ListTag list = data.getList("SpawnEntries", Tag.TAG_COMPOUND);
        // Entries that fromTag cannot parse are dropped rather than failing the apply.
        for (int i = 0; i < list.size(); i++) { SpawnPointBlockEntity.SpawnEntry entry = SpawnPointBlockEntity.SpawnEntry.fromTag(list.getCompound(i)); if (entry != null) entries.add(entry); }
        point.setExtraOptions(data.getString("NpcFaction"), data.getBoolean("RemoveWhenExhausted"), data.getCompound("AttributeOverrides"));
        // The current interval and reset cooldown come from the point itself rather than from
        // data, so running timers are passed back as they were. Keys missing from data read as
        // zero or false.
        point.applyConfiguration(data.getDouble("ActivationDistance"), data.getInt("MinimumActivationDuration"), data.getDouble("HorizontalRange"), data.getDouble("VerticalRange"), data.getInt("PerSpawn"), data.getInt("Remaining"), data.getInt("MinInterval"), data.getInt("MaxInterval"), point.getCurrentInterval(), data.getInt("MaxActive"), data.getBoolean("Infinite"), data.getBoolean("ShowActivationRange"), data.getBoolean("Paused"), data.getBoolean("PeriodicReset"), data.getBoolean("SurvivalOrAdventureOnly"), data.getBoolean("UseFacing"), data.getDouble("ExtraFacingOffset"), data.getLong("ResetInterval"), point.getCurrentResetCooldown(), entries);
        point.setCampaignContact(data.getString("CampaignContact"));
    }
}
