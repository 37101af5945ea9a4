// Stand-in for net.minecraft.core.IdMapper: a two-way map between objects and consecutive int ids.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IdMapper<T> implements IdMap<T> {
    private final Map<T, Integer> tToId = new IdentityHashMap<>();
    private final List<T> idToT = new ArrayList<>();

    public void add(T value) { addMapping(value, idToT.size()); }

    public void addMapping(T value, int id) {
        tToId.put(value, id);
        while (idToT.size() <= id) idToT.add(null);
        idToT.set(id, value);
    }

    public int getId(T value) { Integer id = tToId.get(value); return id == null ? -1 : id; }

    public T byId(int id) { return id >= 0 && id < idToT.size() ? idToT.get(id) : null; }

    public boolean contains(int id) { return byId(id) != null; }

    public int size() { return tToId.size(); }

    @Override public Iterator<T> iterator() { return idToT.stream().filter(java.util.Objects::nonNull).iterator(); }
}
