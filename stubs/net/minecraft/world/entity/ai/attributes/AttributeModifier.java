// Stand-in for net.minecraft.world.entity.ai.attributes.AttributeModifier: an id, an amount and how it is applied; saved to NBT.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public record AttributeModifier(ResourceLocation id, double amount, Operation operation) {
    public boolean is(ResourceLocation other) { return other.equals(id); }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", id.toString());
        tag.putDouble("amount", amount);
        tag.putString("operation", operation.getSerializedName());
        return tag;
    }

    public static AttributeModifier load(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        Operation operation = Operation.byName(tag.getString("operation"));
        // Here a missing amount reads as 0.0, and a bad id or operation gives null with no
        // message. Vanilla decodes through its codec, so it rejects a missing amount and logs a
        // warning.
        if (id == null || operation == null) return null;
        return new AttributeModifier(id, tag.getDouble("amount"), operation);
    }

    public enum Operation {
        ADD_VALUE("add_value", 0),
        ADD_MULTIPLIED_BASE("add_multiplied_base", 1),
        ADD_MULTIPLIED_TOTAL("add_multiplied_total", 2);

        private final String name;
        private final int id;

        Operation(String name, int id) {
            this.name = name;
            this.id = id;
        }

        public int id() { return id; }
        public String getSerializedName() { return name; }

        public static Operation byName(String name) {
            for (Operation op : values()) if (op.name.equals(name)) return op;
            return null;
        }
    }
}
