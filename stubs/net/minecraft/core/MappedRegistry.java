// Stand-in for net.minecraft.core.MappedRegistry: an in-memory registry (insertion-ordered ids); DeferredRegister fills it.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<T, Integer> toId = new IdentityHashMap<>();
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<ResourceKey<T>, Holder.Reference<T>> byKey = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    /** Adds an entry; a second value under the same id replaces the first one's value (as a re-registration). */
    public synchronized Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        // No frozen check is made, so entries can be added at any time, unlike vanilla, where
        // registering into a frozen registry throws an IllegalStateException.
        if (value == null) throw new NullPointerException("Null value for " + entryKey);
        Holder.Reference<T> ref = byKey.get(entryKey);
        if (ref != null) {
            if (ref.isBound()) throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry " + key.location());
            ref.bindValue(value);
        } else {
            ref = new Holder.Reference<>(entryKey, value);
            byKey.put(entryKey, ref);
            byLocation.put(entryKey.location(), ref);
        }
        if (byValue.containsKey(value)) throw new IllegalStateException("Adding duplicate value '" + value + "' to registry " + key.location());
        byValue.put(value, ref);
        toId.put(value, byId.size());
        byId.add(ref);
        return ref;
    }
    public Holder.Reference<T> register(ResourceLocation id, T value) { return register(ResourceKey.create(key, id), value); }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }
    @Override public ResourceLocation getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().location();
    }
    @Override public Optional<ResourceKey<T>> getResourceKey(T value) { return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key); }
    @Override public int getId(T value) { return toId.getOrDefault(value, IdMap.DEFAULT); }
    @Override public T byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id).value() : null; }
    @Override public int size() { return byValue.size(); }
    @Override public T get(ResourceKey<T> k) { return value(byKey.get(k)); }
    @Override public T get(ResourceLocation id) { return value(byLocation.get(id)); }
    private T value(Holder.Reference<T> ref) { return ref == null || !ref.isBound() ? null : ref.value(); }
    @Override public Optional<Holder.Reference<T>> getHolder(int id) { return id >= 0 && id < byId.size() ? Optional.of(byId.get(id)) : Optional.empty(); }
    @Override public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) { return Optional.ofNullable(byLocation.get(id)).filter(Holder::isBound); }
    @Override public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> k) { return Optional.ofNullable(byKey.get(k)).filter(Holder::isBound); }
    @Override public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
    }
    @Override public Stream<Holder.Reference<T>> holders() { return byId.stream(); }
    @Override public Set<ResourceLocation> keySet() { return byLocation.entrySet().stream().filter(e -> e.getValue().isBound()).map(Map.Entry::getKey).collect(Collectors.toUnmodifiableSet()); }
    @Override public Set<ResourceKey<T>> registryKeySet() { return byId.stream().map(Holder.Reference::key).collect(Collectors.toUnmodifiableSet()); }
    @Override public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        return byId.stream().map(r -> Map.entry(r.key(), r.value())).collect(Collectors.toUnmodifiableSet());
    }
    @Override public boolean containsKey(ResourceLocation id) { return getHolder(id).isPresent(); }
    @Override public boolean containsKey(ResourceKey<T> k) { return getHolder(k).isPresent(); }
    @Override public Iterator<T> iterator() { return byId.stream().map(Holder.Reference::value).iterator(); }
    @Override public HolderLookup.RegistryLookup<T> asLookup() {
        return new HolderLookup.RegistryLookup<>() {
            @Override public ResourceKey<? extends Registry<? extends T>> key() { return key; }
            @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> k) { return getHolder(k); }
            @Override public Stream<Holder.Reference<T>> listElements() { return holders(); }
        };
    }
    @Override public String toString() { return "Registry[" + key.location() + "]"; }
}
