// Stand-in for net.minecraft.core.component.DataComponentType: the key of one typed item data component.
package net.minecraft.core.component;

public interface DataComponentType<T> {
    default boolean isTransient() { return false; }

    /** The codec a persistent component is saved with; null for the ones the stack encodes itself. */
    default com.mojang.serialization.Codec<T> codec() { return null; }

    static <T> Builder<T> builder() { return new Builder<>(); }

    class Builder<T> {
        private boolean transientValue;
        private com.mojang.serialization.Codec<T> codec;

        public Builder<T> persistent(com.mojang.serialization.Codec<T> codec) { this.codec = codec; return this; }
        public DataComponentType<T> build() { return new Simple<>(transientValue, codec); }
    }

    final class Simple<T> implements DataComponentType<T> {
        private final boolean transientValue;
        private final com.mojang.serialization.Codec<T> codec;
        Simple(boolean transientValue, com.mojang.serialization.Codec<T> codec) { this.transientValue = transientValue; this.codec = codec; }
        /**
         * Builder never sets transientValue, so this is false even when codec() is null, unlike
         * vanilla, where a type with no codec counts as transient.
         */
        @Override public boolean isTransient() { return transientValue; }
        @Override public com.mojang.serialization.Codec<T> codec() { return codec; }
        @Override public String toString() {
            net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this);
            return id == null ? "DataComponentType[unregistered]" : id.toString();
        }
    }
}
