// Stand-in for net.minecraft.world.level.chunk.PalettedContainer: a 16x16x16 (blocks) or 4x4x4 (biomes) array of values with a shared default.
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.Predicate;
import com.mojang.serialization.Codec;
import net.minecraft.core.IdMap;

public class PalettedContainer<T> implements PalettedContainerRO<T> {
    private final Object registry;
    private final Strategy strategy;
    private final T initial;
    private Object[] values;

    public PalettedContainer(Object registry, T initial, Strategy strategy) {
        this.registry = registry; this.initial = initial; this.strategy = strategy;
    }

    private PalettedContainer(PalettedContainer<T> other) {
        this(other.registry, other.initial, other.strategy);
        this.values = other.values == null ? null : other.values.clone();
    }

    /** {palette:[values...], data:[palette index per cell]} (data left out when the palette has one value). */
    public static <T> Codec<PalettedContainer<T>> codecRW(IdMap<T> registry, Codec<T> codec, Strategy strategy, T initial) {
        Codec<PalettedContainerRO<T>> ro = codecRO(registry, codec, strategy, initial);
        return new Codec<>() {
            @Override public <O> com.mojang.serialization.DataResult<O> encodeStart(com.mojang.serialization.DynamicOps<O> ops, PalettedContainer<T> input) { return ro.encodeStart(ops, input); }
            @Override public <O> com.mojang.serialization.DataResult<PalettedContainer<T>> parse(com.mojang.serialization.DynamicOps<O> ops, O input) { return ro.parse(ops, input).map(c -> (PalettedContainer<T>) c); }
        };
    }

    public static <T> Codec<PalettedContainerRO<T>> codecRO(IdMap<T> registry, Codec<T> codec, Strategy strategy, T initial) {
        return new Codec<>() {
            @Override public <O> com.mojang.serialization.DataResult<O> encodeStart(com.mojang.serialization.DynamicOps<O> ops, PalettedContainerRO<T> input) {
                java.util.Map<T, Integer> palette = new java.util.LinkedHashMap<>();
                java.util.List<O> data = new java.util.ArrayList<>();
                input.getAll(v -> data.add(ops.createInt(palette.computeIfAbsent(v, k -> palette.size()))));
                java.util.List<O> entries = new java.util.ArrayList<>();
                for (T value : palette.keySet()) {
                    var encoded = codec.encodeStart(ops, value);
                    if (encoded.isError()) return com.mojang.serialization.DataResult.error(() -> "Cannot encode palette entry " + value);
                    entries.add(encoded.getOrThrow());
                }
                java.util.Map<String, O> map = new java.util.LinkedHashMap<>();
                map.put("palette", ops.createList(entries));
                if (palette.size() > 1) map.put("data", ops.createList(data));
                return com.mojang.serialization.DataResult.success(ops.createMap(map));
            }
            @Override public <O> com.mojang.serialization.DataResult<PalettedContainerRO<T>> parse(com.mojang.serialization.DynamicOps<O> ops, O input) {
                return ops.getMap(input).flatMap(map -> {
                    java.util.List<T> palette = new java.util.ArrayList<>();
                    for (O entry : ops.getList(map.get("palette")).result().orElse(java.util.List.of())) {
                        var parsed = codec.parse(ops, entry);
                        if (parsed.isError()) return com.mojang.serialization.DataResult.error(() -> "Bad palette entry " + entry);
                        palette.add(parsed.getOrThrow());
                    }
                    if (palette.isEmpty()) return com.mojang.serialization.DataResult.error(() -> "Empty palette: " + input);
                    PalettedContainer<T> container = new PalettedContainer<>(registry, initial, strategy);
                    java.util.List<O> data = map.containsKey("data") ? ops.getList(map.get("data")).result().orElse(java.util.List.of()) : java.util.List.of();
                    if (data.isEmpty()) {
                        if (palette.get(0) != initial) { container.values = new Object[strategy.size()]; Arrays.fill(container.values, palette.get(0)); }
                    } else {
                        if (data.size() != strategy.size()) return com.mojang.serialization.DataResult.error(() -> "Wrong data size " + data.size());
                        container.values = new Object[strategy.size()];
                        for (int i = 0; i < data.size(); i++) container.values[i] = palette.get(ops.getNumberValue(data.get(i)).result().orElse(0).intValue());
                    }
                    return com.mojang.serialization.DataResult.success(container);
                });
            }
        };
    }

    private int index(int x, int y, int z) { return strategy.getIndex(x, y, z); }

    @SuppressWarnings("unchecked")
    @Override
    public T get(int x, int y, int z) { return values == null ? initial : (T) values[index(x, y, z)]; }

    public T getAndSet(int x, int y, int z, T value) {
        T old = get(x, y, z);
        set(x, y, z, value);
        return old;
    }

    public void set(int x, int y, int z, T value) {
        if (values == null) {
            if (value == initial) return;
            values = new Object[strategy.size()];
            Arrays.fill(values, initial);
        }
        values[index(x, y, z)] = value;
    }

    /**
     * This and release do nothing here, while Minecraft's container uses them to detect concurrent
     * access.
     */
    public void acquire() {}

    public void release() {}

    @SuppressWarnings("unchecked")
    @Override
    public boolean maybeHas(Predicate<T> predicate) {
        if (values == null) return predicate.test(initial);
        for (Object v : values) if (predicate.test((T) v)) return true;
        return false;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void getAll(Consumer<T> consumer) {
        if (values == null) { consumer.accept(initial); return; }
        for (Object v : values) consumer.accept((T) v);
    }

    @SuppressWarnings("unchecked")
    public void count(CountConsumer<T> counter) {
        if (values == null) { counter.accept(initial, strategy.size()); return; }
        java.util.Map<T, Integer> counts = new java.util.LinkedHashMap<>();
        for (Object v : values) counts.merge((T) v, 1, Integer::sum);
        counts.forEach(counter::accept);
    }

    /** For the chunk packet: whether a cell differs from the default, then each cell's registry id. */
    @SuppressWarnings("unchecked")
    public void write(net.minecraft.network.FriendlyByteBuf buf) {
        boolean uniform = values == null || Arrays.stream(values).allMatch(v -> v == initial);
        buf.writeBoolean(!uniform);
        if (!uniform) for (Object v : values) buf.writeVarInt(((IdMap<T>) registry).getId((T) v));
    }

    @SuppressWarnings("unchecked")
    public void read(net.minecraft.network.FriendlyByteBuf buf) {
        values = buf.readBoolean() ? new Object[strategy.size()] : null;
        if (values != null) for (int i = 0; i < values.length; i++) values[i] = ((IdMap<T>) registry).byId(buf.readVarInt());
    }

    public PalettedContainer<T> copy() { return new PalettedContainer<>(this); }

    @Override
    public PalettedContainer<T> recreate() { return new PalettedContainer<>(registry, initial, strategy); }

    @FunctionalInterface
    public interface CountConsumer<T> {
        void accept(T value, int count);
    }

    public abstract static class Strategy {
        public static final Strategy SECTION_STATES = new Strategy(4) {};
        public static final Strategy SECTION_BIOMES = new Strategy(2) {};
        private final int sizeBits;

        Strategy(int sizeBits) { this.sizeBits = sizeBits; }

        public int size() { return 1 << sizeBits * 3; }

        public int getIndex(int x, int y, int z) { return (y << sizeBits | z) << sizeBits | x; }
    }
}
