// Stand-in for io.redspace.ironsspellbooks.api.spells.SpellContainer (Iron's Spells 'n Spellbooks): a fixed number of spell slots with the wheel and must-equip flags, saved with the item through its codec.
package io.redspace.ironsspellbooks.api.spells;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;

public class SpellContainer implements ISpellContainerMutable {
    /** {maxSpells, spellWheel, mustEquip, data: [{id, level, locked, index}]}. */
    public static final Codec<ISpellContainer> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ISpellContainer input) {
            SpellContainer container = (SpellContainer) input;
            List<T> data = new ArrayList<>();
            for (SpellSlot slot : container.getActiveSpells()) {
                Map<String, T> entry = new LinkedHashMap<>();
                entry.put("id", ops.createString(slot.getSpell().getSpellId()));
                entry.put("level", ops.createInt(slot.getLevel()));
                entry.put("locked", ops.createBoolean(slot.spellData().isLocked()));
                entry.put("index", ops.createInt(slot.index()));
                data.add(ops.createMap(entry));
            }
            Map<String, T> map = new LinkedHashMap<>();
            map.put("maxSpells", ops.createInt(container.slots.length));
            map.put("spellWheel", ops.createBoolean(container.spellWheel));
            map.put("mustEquip", ops.createBoolean(container.mustEquip));
            map.put("data", ops.createList(data));
            return DataResult.success(ops.createMap(map));
        }

        @Override
        public <T> DataResult<ISpellContainer> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).map(map -> {
                SpellContainer container = new SpellContainer(number(ops, map.get("maxSpells")),
                        number(ops, map.get("spellWheel")) != 0, number(ops, map.get("mustEquip")) != 0);
                for (T value : ops.getList(map.get("data")).result().orElse(List.of())) {
                    Map<String, T> entry = ops.getMap(value).result().orElse(Map.of());
                    container.addSpellAtIndex(SpellRegistry.getSpell(ops.getStringValue(entry.get("id")).result().orElse("")),
                            number(ops, entry.get("level")), number(ops, entry.get("index")), number(ops, entry.get("locked")) != 0);
                }
                return container;
            });
        }

        private <T> int number(DynamicOps<T> ops, T value) {
            return value == null ? 0 : ops.getNumberValue(value).result().map(Number::intValue).orElse(0);
        }
    };

    private final SpellData[] slots;
    private final boolean spellWheel;
    private final boolean mustEquip;

    public SpellContainer(int maxSpells, boolean spellWheel, boolean mustEquip) {
        this.slots = new SpellData[Math.max(0, maxSpells)];
        java.util.Arrays.fill(slots, SpellData.EMPTY);
        this.spellWheel = spellWheel;
        this.mustEquip = mustEquip;
    }

    @Override
    public List<SpellSlot> getActiveSpells() {
        List<SpellSlot> active = new ArrayList<>();
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != SpellData.EMPTY) active.add(new SpellSlot(slots[i], i));
        }
        return active;
    }

    @Override
    public SpellData getSpellAtIndex(int index) {
        return index >= 0 && index < slots.length ? slots[index] : SpellData.EMPTY;
    }

    @Override
    public int getMaxSpellCount() {
        return slots.length;
    }

    @Override
    public ISpellContainerMutable mutableCopy() {
        SpellContainer copy = new SpellContainer(slots.length, spellWheel, mustEquip);
        System.arraycopy(slots, 0, copy.slots, 0, slots.length);
        return copy;
    }

    @Override
    public boolean addSpellAtIndex(AbstractSpell spell, int level, int index, boolean locked) {
        if (index < 0 || index >= slots.length || spell == SpellRegistry.none()) return false;
        slots[index] = new SpellData(spell, level, locked);
        return true;
    }

    @Override
    public ISpellContainer toImmutable() {
        return mutableCopy();
    }
}
