// Stand-in for net.minecraft.core.Registry: an id <-> value registry (see MappedRegistry for the in-memory implementation).
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends IdMap<T> {
    ResourceLocation ROOT_REGISTRY_NAME = ResourceLocation.withDefaultNamespace("root");

    ResourceKey<? extends Registry<T>> key();
    ResourceLocation getKey(T value);
    Optional<ResourceKey<T>> getResourceKey(T value);
    T get(ResourceKey<T> key);
    T get(ResourceLocation id);
    Optional<Holder.Reference<T>> getHolder(int id);
    Optional<Holder.Reference<T>> getHolder(ResourceLocation id);
    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);
    Holder<T> wrapAsHolder(T value);
    Stream<Holder.Reference<T>> holders();
    Set<ResourceLocation> keySet();
    Set<ResourceKey<T>> registryKeySet();
    Set<Map.Entry<ResourceKey<T>, T>> entrySet();
    boolean containsKey(ResourceLocation id);
    boolean containsKey(ResourceKey<T> key);
    HolderLookup.RegistryLookup<T> asLookup();

    default Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(get(id)); }
    default Optional<T> getOptional(ResourceKey<T> key) { return Optional.ofNullable(get(key)); }
    default T getOrThrow(ResourceKey<T> key) {
        T value = get(key);
        if (value == null) throw new IllegalStateException("Missing key in " + key() + ": " + key);
        return value;
    }
    default Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing key in " + key() + ": " + key));
    }
    default Stream<T> stream() { return StreamSupport.stream(spliterator(), false); }

    /**
     * The encoder passes getKey's result straight to the string codec, so a value without a key
     * gets no error result here. Vanilla encodes through a reference holder and returns a
     * DataResult error for an unregistered value.
     */
    default Codec<T> byNameCodec() {
        return ResourceLocationCodec.INSTANCE.comapFlatMap(
            id -> getOptional(id).map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Unknown registry key in " + key() + ": " + id)),
            value -> getKey(value));
    }
    /**
     * Encoding a holder that has no key throws IllegalStateException from the encoder in this
     * stub. Vanilla returns a DataResult error ("Unregistered holder") instead.
     */
    default Codec<Holder<T>> holderByNameCodec() {
        return ResourceLocationCodec.INSTANCE.comapFlatMap(
            id -> getHolder(id).<DataResult<Holder<T>>>map(h -> DataResult.success(h)).orElseGet(() -> DataResult.error(() -> "Unknown registry key in " + key() + ": " + id)),
            holder -> holder.unwrapKey().map(ResourceKey::location).orElseThrow(() -> new IllegalStateException("Unregistered holder in " + key() + ": " + holder)));
    }
    default IdMap<Holder<T>> asHolderIdMap() {
        Registry<T> self = this;
        return new IdMap<>() {
            @Override public int getId(Holder<T> holder) { return self.getId(holder.value()); }
            @Override public Holder<T> byId(int id) { return self.getHolder(id).orElse(null); }
            @Override public int size() { return self.size(); }
            @Override public java.util.Iterator<Holder<T>> iterator() { return self.holders().<Holder<T>>map(h -> h).iterator(); }
        };
    }

    static <T> T register(Registry<? super T> registry, String id, T value) { return register(registry, ResourceLocation.parse(id), value); }
    @SuppressWarnings("unchecked")
    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        return register(registry, ResourceKey.create((ResourceKey<? extends Registry<V>>) registry.key(), id), value);
    }
    /**
     * This method and registerForHolder work only on a MappedRegistry here; any other Registry
     * fails the cast with ClassCastException. Vanilla casts to WritableRegistry and registers with
     * built-in registration info.
     */
    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        ((MappedRegistry<V>) registry).register(key, value);
        return value;
    }
    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceKey<T> key, T value) {
        return ((MappedRegistry<T>) registry).register(key, value);
    }
    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation id, T value) {
        return registerForHolder(registry, ResourceKey.create(registry.key(), id), value);
    }

    /** The string codec for resource locations used by byNameCodec/holderByNameCodec. */
    final class ResourceLocationCodec {
        static final Codec<ResourceLocation> INSTANCE = Codec.STRING.comapFlatMap(
            s -> {
                ResourceLocation id = ResourceLocation.tryParse(s);
                return id != null ? DataResult.success(id) : DataResult.error(() -> "Not a valid resource location: " + s);
            },
            ResourceLocation::toString);
        private ResourceLocationCodec() {}
    }
}
