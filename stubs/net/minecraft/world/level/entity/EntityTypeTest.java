// Stand-in for net.minecraft.world.level.entity.EntityTypeTest: a cast-or-null test used by entity queries.
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> clazz) {
        return new EntityTypeTest<>() {
            public T tryCast(B value) { return clazz.isInstance(value) ? clazz.cast(value) : null; }
            public Class<? extends B> getBaseClass() { return clazz; }
        };
    }

    T tryCast(B value);

    Class<? extends B> getBaseClass();
}
