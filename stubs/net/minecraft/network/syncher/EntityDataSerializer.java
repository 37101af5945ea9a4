// Stand-in for net.minecraft.network.syncher.EntityDataSerializer: how one kind of synched value is copied.
package net.minecraft.network.syncher;

import java.util.function.UnaryOperator;

public interface EntityDataSerializer<T> {
    default T copy(T value) { return value; }

    default EntityDataAccessor<T> createAccessor(int id) { return new EntityDataAccessor<>(id, this); }

    /**
     * Takes no codec, unlike the real factory, which requires one.
     */
    static <T> EntityDataSerializer<T> forValueType() { return new EntityDataSerializer<>() {}; }
    static <T> EntityDataSerializer<T> withCopy(UnaryOperator<T> copier) {
        return new EntityDataSerializer<>() {
            @Override public T copy(T value) { return copier.apply(value); }
        };
    }
}
