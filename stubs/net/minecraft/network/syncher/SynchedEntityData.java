// Stand-in for net.minecraft.network.syncher.SynchedEntityData: the keyed store of an entity's synched values (ids per class hierarchy, dirty flags).
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SynchedEntityData {
    private static final int MAX_ID_VALUE = 254;
    private static final Map<Class<?>, Integer> ID_REGISTRY = new HashMap<>();
    private final Object entity;
    private final DataItem<?>[] itemsById;
    private boolean isDirty;

    SynchedEntityData(Object entity, DataItem<?>[] itemsById) { this.entity = entity; this.itemsById = itemsById; }

    /** Gives the next free id of clazz (after every id its superclasses took), as vanilla does. */
    public static <T> EntityDataAccessor<T> defineId(Class<?> clazz, EntityDataSerializer<T> serializer) {
        synchronized (ID_REGISTRY) {
            int id;
            if (ID_REGISTRY.containsKey(clazz)) {
                id = ID_REGISTRY.get(clazz) + 1;
            } else {
                int last = 0;
                for (Class<?> c = clazz; c != Object.class && c != null; ) {
                    c = c.getSuperclass();
                    if (ID_REGISTRY.containsKey(c)) { last = ID_REGISTRY.get(c) + 1; break; }
                }
                id = last;
            }
            if (id > MAX_ID_VALUE) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is " + MAX_ID_VALUE + ")");
            ID_REGISTRY.put(clazz, id);
            return serializer.createAccessor(id);
        }
    }

    private <T> DataItem<T> getItem(EntityDataAccessor<T> key) {
        int id = key.id();
        @SuppressWarnings("unchecked")
        DataItem<T> item = id >= 0 && id < itemsById.length ? (DataItem<T>) itemsById[id] : null;
        if (item == null) throw new IllegalArgumentException("Entity " + entity.getClass() + " has no synched data value with id " + id);
        return item;
    }

    public boolean hasItem(EntityDataAccessor<?> key) { int id = key.id(); return id >= 0 && id < itemsById.length && itemsById[id] != null; }
    public <T> T get(EntityDataAccessor<T> key) { return getItem(key).value; }
    public <T> void set(EntityDataAccessor<T> key, T value) { set(key, value, false); }
    public <T> void set(EntityDataAccessor<T> key, T value, boolean force) {
        DataItem<T> item = getItem(key);
        if (force || !Objects.equals(value, item.value)) {
            item.value = value;
            item.dirty = true;
            isDirty = true;
            if (entity instanceof SyncedDataHolder holder) holder.onSyncedDataUpdated(key);
        }
    }
    public boolean isDirty() { return isDirty; }

    /** Every value that differs from its initial value (what a newly tracking client gets). */
    public List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> out = null;
        for (DataItem<?> item : itemsById) {
            if (item != null && !item.isSetToDefault()) {
                if (out == null) out = new ArrayList<>();
                out.add(item.value());
            }
        }
        return out;
    }
    /** The values set since the last call, their flags cleared (what a tick's entity data packet carries); null if none. */
    public List<DataValue<?>> packDirty() {
        if (!isDirty) return null;
        isDirty = false;
        List<DataValue<?>> out = new ArrayList<>();
        for (DataItem<?> item : itemsById) {
            if (item != null && item.dirty) {
                item.dirty = false;
                out.add(item.value());
            }
        }
        return out;
    }
    public void assignValues(List<DataValue<?>> values) {
        for (DataValue<?> v : values) assign(v);
    }
    @SuppressWarnings("unchecked")
    private <T> void assign(DataValue<T> v) {
        // No check that the value's serializer matches the item's; the real class throws
        // IllegalStateException on a mismatch.
        DataItem<T> item = (DataItem<T>) itemsById[v.id()];
        item.value = v.value();
        if (entity instanceof SyncedDataHolder holder) holder.onSyncedDataUpdated(item.accessor);
    }

    public static class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        T value;
        private final T initialValue;
        private boolean dirty;

        public DataItem(EntityDataAccessor<T> accessor, T value) { this.accessor = accessor; this.value = value; this.initialValue = value; }

        public T getValue() { return value; }
        public void setValue(T v) { value = v; }
        public boolean isDirty() { return dirty; }
        public void setDirty(boolean d) { dirty = d; }
        public boolean isSetToDefault() { return Objects.equals(initialValue, value); }
        public DataValue<T> value() { return new DataValue<>(accessor.id(), accessor.serializer(), accessor.serializer().copy(value)); }
    }

    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {}

    public static class Builder {
        private final Object entity;
        private DataItem<?>[] items;

        public Builder(Object entity) {
            this.entity = entity;
            Integer max;
            synchronized (ID_REGISTRY) { max = ID_REGISTRY.get(entity.getClass()); }
            this.items = new DataItem<?>[max == null ? 0 : max + 1];
        }

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            int id = key.id();
            // An id past the array's end grows it here, where the real builder rejects it.
            if (id >= items.length) items = java.util.Arrays.copyOf(items, id + 1);
            if (items[id] != null) throw new IllegalArgumentException("Duplicate id value for " + id + "!");
            items[id] = new DataItem<>(key, value);
            return this;
        }

        /**
         * Undefined ids stay null here; the real build throws IllegalStateException when any id up
         * to the class's last was not defined.
         */
        public SynchedEntityData build() { return new SynchedEntityData(entity, items); }
    }
}
