// Stand-in for net.minecraft.client.sounds.SoundManager: the sound events it knows (each registered one, with one sample of its own name: no sounds.json or sound files ship) and the engine that plays them.
package net.minecraft.client.sounds;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;

public class SoundManager {
    public static final Sound EMPTY_SOUND = new Sound(ResourceLocation.withDefaultNamespace("empty"), 1.0F, 1.0F, 1, 16);
    public static final Sound INTENTIONALLY_EMPTY_SOUND = new Sound(ResourceLocation.withDefaultNamespace("intentionally_empty"), 1.0F, 1.0F, 1, 16);
    private final Map<ResourceLocation, WeighedSoundEvents> registry = new HashMap<>();
    private final SoundEngine soundEngine = new SoundEngine(this);

    public WeighedSoundEvents getSoundEvent(ResourceLocation location) {
        // Events are built on first lookup rather than loaded up front, so an id missing from the
        // sound event registry stays null.
        if (!registry.containsKey(location) && BuiltInRegistries.SOUND_EVENT.containsKey(location)) {
            WeighedSoundEvents events = new WeighedSoundEvents();
            events.addSound(new Sound(location, 1.0F, 1.0F, 1, 16));
            registry.put(location, events);
        }
        return registry.get(location);
    }

    public void tick(boolean paused) {
        soundEngine.tick(paused);
    }

    public void updateSource(Camera camera) {
        soundEngine.updateSource(camera);
    }

    public void play(SoundInstance sound) {
        soundEngine.play(sound);
    }

    public void stop(SoundInstance sound) {
        soundEngine.stop(sound);
    }

    public boolean isActive(SoundInstance sound) {
        return soundEngine.isActive(sound);
    }
}
