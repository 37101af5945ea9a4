// Stand-in for com.mojang.serialization.MapCodec: a codec for a value stored as a map of fields.
package com.mojang.serialization;

import java.util.Map;
import java.util.function.Supplier;

public abstract class MapCodec<A> {
    public abstract Codec<A> codec();

    /** A codec with no fields that always decodes to the supplied value. */
    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            @Override public Codec<A> codec() {
                return new Codec<>() {
                    @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) { return DataResult.success(ops.createMap(Map.of())); }
                    @Override public <T> DataResult<A> parse(DynamicOps<T> ops, T input) { return DataResult.success(value.get()); }
                };
            }
        };
    }
    public static <A> MapCodec<A> unit(A value) { return unit(() -> value); }
}
