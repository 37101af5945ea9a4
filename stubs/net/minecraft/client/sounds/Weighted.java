// Stand-in for net.minecraft.client.sounds.Weighted: a weighted choice that yields a value.
package net.minecraft.client.sounds;

import net.minecraft.util.RandomSource;

public interface Weighted<T> {
    int getWeight();

    T getSound(RandomSource random);
}
