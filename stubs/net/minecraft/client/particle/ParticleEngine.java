// Stand-in for net.minecraft.client.particle.ParticleEngine: providers by particle type; keeps and ticks live particles, draws nothing.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public class ParticleEngine {
    private static final TextureAtlasSprite BLANK = new TextureAtlasSprite(ResourceLocation.withDefaultNamespace("textures/atlas/particles.png"),
            ResourceLocation.withDefaultNamespace("missingno"), 0.0F, 1.0F, 0.0F, 1.0F);
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final List<Particle> particles = new ArrayList<>();
    private ClientLevel level;

    public void setLevel(ClientLevel level) {
        this.level = level;
        particles.clear();
    }

    /** Registers a provider made from the type's sprites (the stand-in's sprite set is one blank sprite). */
    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        SpriteSet sprites = new SpriteSet() {
            @Override
            public TextureAtlasSprite get(int age, int lifetime) {
                return BLANK;
            }

            @Override
            public TextureAtlasSprite get(RandomSource random) {
                return BLANK;
            }
        };
        providers.put(type, registration.create(sprites));
    }

    /**
     * Gives null when no level is set as well as when the type has no provider; Minecraft's engine
     * checks only for the provider and hands its level on.
     */
    @SuppressWarnings("unchecked")
    public Particle createParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        ParticleProvider<ParticleOptions> provider = (ParticleProvider<ParticleOptions>) providers.get(options.getType());
        if (provider == null || level == null) return null;
        Particle particle = provider.createParticle(options, level, x, y, z, xd, yd, zd);
        if (particle != null) add(particle);
        return particle;
    }

    /**
     * Minecraft's engine queues the particle and skips it once its ParticleGroup limit is full;
     * this stub appends it at once, with no limit.
     */
    public void add(Particle particle) {
        particles.add(particle);
    }

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }
}
