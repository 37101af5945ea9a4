// Stand-in for net.minecraft.client.resources.sounds.Sound: one sample of a sound event, with its volume, pitch, weight and range.
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.Weighted;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/**
 * Volume and pitch are fixed floats, not ranges sampled per play, and the stream, preload and type
 * flags are absent.
 */
public class Sound implements Weighted<Sound> {
    private final ResourceLocation location;
    private final float volume;
    private final float pitch;
    private final int weight;
    private final int attenuationDistance;

    public Sound(ResourceLocation location, float volume, float pitch, int weight, int attenuationDistance) {
        this.location = location;
        this.volume = volume;
        this.pitch = pitch;
        this.weight = weight;
        this.attenuationDistance = attenuationDistance;
    }

    public ResourceLocation getLocation() {
        return location;
    }

    public float getVolume() {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }

    @Override
    public int getWeight() {
        return weight;
    }

    @Override
    public Sound getSound(RandomSource random) {
        return this;
    }

    public int getAttenuationDistance() {
        return attenuationDistance;
    }
}
