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

    public static <T> Codec<PalettedContainer<T>> codecRW(IdMap<T> registry, Codec<T> codec, Strategy strategy, T initial) { return null; }

    public static <T> Codec<PalettedContainerRO<T>> codecRO(IdMap<T> registry, Codec<T> codec, Strategy strategy, T initial) { return null; }

    private int index(int x, int y, int z) { return strategy.getIndex(x, y, z); }

    @SuppressWarnings("unchecked")
    @Override
    public T get(int x, int y, int z) { return values == null ? initial : (T) values[index(x, y, z)]; }

    public T getAndSet(int x, int y, int z, T value) {
        T old = get(x, y, z);
        set(x, y, z, value);
        return old;
    }

    public T getAndSetUnchecked(int x, int y, int z, T value) { return getAndSet(x, y, z, value); }

    public void set(int x, int y, int z, T value) {
        if (values == null) {
            if (value == initial) return;
            values = new Object[strategy.size()];
            Arrays.fill(values, initial);
        }
        values[index(x, y, z)] = value;
    }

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
