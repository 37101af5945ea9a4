// Stand-in for net.minecraft.core.component.DataComponentType: the key of one typed item data component.
package net.minecraft.core.component;

public interface DataComponentType<T> {
    default boolean isTransient() { return false; }

    static <T> Builder<T> builder() { return new Builder<>(); }

    class Builder<T> {
        private boolean transientValue;

        public Builder<T> persistent(Object codec) { return this; }
        public DataComponentType<T> build() { return new Simple<>(transientValue); }
    }

    final class Simple<T> implements DataComponentType<T> {
        private final boolean transientValue;
        Simple(boolean transientValue) { this.transientValue = transientValue; }
        @Override public boolean isTransient() { return transientValue; }
        @Override public String toString() {
            net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this);
            return id == null ? "DataComponentType[unregistered]" : id.toString();
        }
    }
}
