/*
 * Registers three blood particle types, kept in small, medium, large index order, and maps a size
 * number to one of them. register must attach PARTICLES to the mod event bus before blood() is
 * called, because the suppliers resolve only after registration.
 */
package minelio.hundred_years_war.main.registry;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class HywParticleRegistry {
    private static final DeferredRegister<ParticleType<?>> PARTICLES = DeferredRegister.create(Registries.PARTICLE_TYPE, "hundred_years_war");
    private static final List<Supplier<SimpleParticleType>> BLOOD = List.of(
            PARTICLES.register("blood_small", () -> new SimpleParticleType(false)),
            PARTICLES.register("blood_medium", () -> new SimpleParticleType(false)),
            PARTICLES.register("blood_large", () -> new SimpleParticleType(false))
    );

    private HywParticleRegistry() {
    }

    public static SimpleParticleType blood(int size) {
        // Clamps size into 0..2, so -1 gives small and 5 gives large, and no index can fall out of
        // range.
        return BLOOD.get(Math.max(0, Math.min(2, size))).get();
    }

    public static void register(IEventBus eventBus) {
        PARTICLES.register(eventBus);
    }
}
