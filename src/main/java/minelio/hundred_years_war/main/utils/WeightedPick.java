/*
 * The weighted draw the equipment pools share (item_pool, gun_pool, attachment and spell pools):
 * each entry's chance is its weight over the sum of all weights, which need not add up to one.
 */
package minelio.hundred_years_war.main.utils;

import java.util.List;
import java.util.function.ToDoubleFunction;

import net.minecraft.util.RandomSource;

public final class WeightedPick {
    private WeightedPick() {
    }

    /** Null for no entries; with every weight zero the last entry is taken. */
    public static <T> T pick(List<T> entries, ToDoubleFunction<T> weight, RandomSource random) {
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        double roll = random.nextDouble() * entries.stream().mapToDouble(weight).sum();
        for (T entry : entries) {
            roll -= weight.applyAsDouble(entry);
            if (roll < 0.0D) {
                return entry;
            }
        }
        return entries.get(entries.size() - 1);
    }
}
