/*
 * Holds an attribute edit in progress on the client. snapshot is the state as received, and patch
 * collects edits under AttributeOverrides, for set values, and RemovedAttributes, for cleared
 * keys, which only spawn drafts record. Lookups resolve a key by taking the patch override first,
 * then the snapshot value unless the key was removed, then a fallback. Static helpers map registry
 * keys to Attribute objects, display names, faction names and compact number text.
 */
package minelio.hundred_years_war.client.screen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;

import minelio.hundred_years_war.main.attribute.UnitAttributeEditor;
import minelio.hundred_years_war.main.utils.NpcFaction;

public final class AttributeEditDraft {
    /**
     * Decides whether remove() records removals, and whether unset keys display as "default" or
     * "unsupported".
     */
    public final boolean spawn;
    public CompoundTag snapshot = new CompoundTag();
    public CompoundTag patch = new CompoundTag();

    public AttributeEditDraft(boolean spawn) { this.spawn = spawn; }

    public static Component tr(String key, Object... args) { return AttributeEditorScreen.tr(key, args); }

    public static Attribute attribute(String key) {
        ResourceLocation id = ResourceLocation.tryParse(key);
        // An unparseable key or an id with no registered attribute yields null.
        return id == null ? null : BuiltInRegistries.ATTRIBUTE.getOptional(id).orElse(null);
    }

    public static Component name(String key) {
        Attribute attribute = attribute(key);
        if (attribute == null) return Component.literal(key);
        // Uses the raw key text when the attribute has no translation in the current language.
        return I18n.exists(attribute.getDescriptionId())
                ? Component.translatable(attribute.getDescriptionId())
                : Component.literal(key);
    }

    public static List<String> attributeKeys() {
        List<String> keys = new ArrayList<>();
        for (Attribute attribute : BuiltInRegistries.ATTRIBUTE) keys.add(BuiltInRegistries.ATTRIBUTE.getKey(attribute).toString());
        // Keys are sorted by their displayed name in the current language, not by id.
        keys.sort(Comparator.comparing(key -> name(key).getString()));
        return keys;
    }

    public static Component factionName(String id) {
        NpcFaction faction = NpcFaction.byId(id);
        // An unknown faction id falls back to the tool's own faction.<id> key, and an empty id
        // falls back to faction.default.
        return faction != null ? Component.translatable(faction.translationKey()) : tr("faction." + (id.isEmpty() ? "default" : id));
    }

    public static String number(double value) {
        // Whole values below 1e15 print without a fraction, so 2.0 gives "2" and -3.0 gives "-3";
        // 2.5 or 1e16 use Double.toString, giving "2.5" and "1.0E16".
        return value == Math.rint(value) && Math.abs(value) < 1.0E15 ? Long.toString((long) value) : Double.toString(value);
    }

    public boolean removed(String key) {
        // A missing list reads as empty, so nothing counts as removed until remove() stores the
        // list.
        ListTag removed = patch.getList("RemovedAttributes", Tag.TAG_STRING);
        for (int i = 0; i < removed.size(); i++) if (key.equals(removed.getString(i))) return true;
        return false;
    }

    public boolean changed(String key) { return patch.getCompound("AttributeOverrides").contains(key) || removed(key); }

    public Component value(String key) {
        CompoundTag overrides = patch.getCompound("AttributeOverrides"), base = snapshot.getCompound("AttributeOverrides");
        // Precedence: a patch override wins; otherwise the snapshot value applies unless the key
        // was removed; otherwise a fallback label is shown.
        if (overrides.contains(key)) return Component.literal(number(overrides.getDouble(key)));
        if (!removed(key) && base.contains(key)) {
            // A key flagged in MixedAttributes shows "mixed" instead of the snapshot's number.
            return snapshot.getCompound("MixedAttributes").getBoolean(key) ? tr("mixed") : Component.literal(number(base.getDouble(key)));
        }
        return tr(spawn ? "default" : "unsupported");
    }

    public double numericValue(String key) {
        CompoundTag overrides = patch.getCompound("AttributeOverrides"), base = snapshot.getCompound("AttributeOverrides");
        if (overrides.contains(key)) return overrides.getDouble(key);
        if (!removed(key) && base.contains(key)) return base.getDouble(key);
        return attribute(key).getDefaultValue();
    }

    public void set(String key, double value) {
        // Edits a copy and stores it only after validate returns, so the stored overrides are
        // never half-updated.
        CompoundTag overrides = patch.getCompound("AttributeOverrides").copy();
        overrides.putDouble(key, value);
        UnitAttributeEditor.validate(overrides);
        patch.put("AttributeOverrides", overrides);
        ListTag removed = patch.getList("RemovedAttributes", Tag.TAG_STRING);
        // Setting a value cancels an earlier removal of the same key, and an emptied removal list
        // is dropped from the patch.
        removed.removeIf(tag -> key.equals(tag.getAsString()));
        if (removed.isEmpty()) patch.remove("RemovedAttributes");
    }

    public void remove(String key) {
        CompoundTag overrides = patch.getCompound("AttributeOverrides");
        // The stored compound is edited in place, and an empty compound is then removed so the
        // patch carries no empty entries.
        overrides.remove(key);
        if (overrides.isEmpty()) patch.remove("AttributeOverrides");
        // Non-spawn drafts only drop the override; spawn drafts also record the key once, with
        // duplicates skipped.
        if (!spawn || removed(key)) return;
        ListTag removed = patch.getList("RemovedAttributes", Tag.TAG_STRING);
        removed.add(StringTag.valueOf(key));
        // The list is put back because getList returns a detached empty list when the key is
        // absent.
        patch.put("RemovedAttributes", removed);
    }
}
