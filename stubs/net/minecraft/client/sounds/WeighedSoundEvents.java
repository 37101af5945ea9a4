// Stand-in for net.minecraft.client.sounds.WeighedSoundEvents: the samples of one sound event; picks one by weight.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.util.RandomSource;

public class WeighedSoundEvents implements Weighted<Sound> {
    private final List<Weighted<Sound>> list = new ArrayList<>();

    public void addSound(Weighted<Sound> sound) {
        list.add(sound);
    }

    @Override
    public int getWeight() {
        int total = 0;
        for (Weighted<Sound> entry : list) total += entry.getWeight();
        return total;
    }

    @Override
    public Sound getSound(RandomSource random) {
        int total = getWeight();
        if (list.isEmpty() || total == 0) return SoundManager.EMPTY_SOUND;
        int pick = random.nextInt(total);
        for (Weighted<Sound> entry : list) {
            pick -= entry.getWeight();
            if (pick < 0) return entry.getSound(random);
        }
        return SoundManager.EMPTY_SOUND;
    }
}
