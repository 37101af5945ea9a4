// Stand-in for net.minecraft.stats.Stat: one statistic (a type and a value, e.g. an item used).
package net.minecraft.stats;

public class Stat<T> {
    private final StatType<T> type;
    private final T value;

    public Stat(StatType<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    public StatType<T> getType() { return type; }
    public T getValue() { return value; }

    @Override
    public boolean equals(Object o) { return this == o || o instanceof Stat<?> s && type == s.type && java.util.Objects.equals(value, s.value); }

    @Override
    public int hashCode() { return 31 * type.hashCode() + java.util.Objects.hashCode(value); }
}
