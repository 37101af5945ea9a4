/*
 * Throttles repeats of the mod's unit combat sounds per sample file. select picks a weighted
 * random sample from an event, skipping samples under cooldown or reserved. reserve then claims
 * the chosen sample for one sound instance, and finish releases that claim and, when a channel was
 * actually allocated, starts a cooldown for the sample. All three share two maps and are
 * synchronized on the class, and each successful reserve is released by a matching finish.
 */
package minelio.hundred_years_war.client.sound;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.client.sounds.Weighted;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

import minelio.hundred_years_war.client.config.ClientModConfig;
import minelio.hundred_years_war.client.mixins.CombatSoundEventsAccessor;

public final class CombatSoundCooldowns {
    private static final java.util.Set<String> EVENTS = java.util.Set.of(
            "unit_charge_male", "unit_charge_female", "unit_hurt_male", "unit_hurt_female",
            "unit_war_cry_male", "unit_war_cry_female", "unit_weapon_slash", "unit_weapon_clash");
    /**
     * Cooldown end time in milliseconds per sample; insertion order lets finish evict the oldest
     * entry once the map holds more than 1,024.
     */
    private static final Map<ResourceLocation, Long> NEXT_ALLOWED = new LinkedHashMap<>();
    /**
     * Identity map, so two equal but distinct instances each hold their own reservation.
     */
    private static final Map<SoundInstance, ResourceLocation> PENDING = new IdentityHashMap<>();

    private CombatSoundCooldowns() {}

    public static boolean manages(final ResourceLocation event) {
        return "hundred_years_war".equals(event.getNamespace()) && EVENTS.contains(event.getPath());
    }

    public static synchronized Sound select(
            final WeighedSoundEvents event, final RandomSource random) {
        final long now = Util.getMillis();
        Sound selected = SoundManager.INTENTIONALLY_EMPTY_SOUND;
        double totalWeight = 0;
        // Single-pass weighted pick: after each eligible entry the running total grows and that
        // entry replaces the choice with probability weight/total. With weights 1 and 3, the
        // second replaces the first with probability 3/4, giving final odds of 1/4 and 3/4. If
        // nothing is eligible, the intentionally empty sound is returned.
        for (Weighted<Sound> entry : ((CombatSoundEventsAccessor) event).hyw$getSoundEntries()) {
            final Sound candidate = entry.getSound(random);
            final int weight = entry.getWeight();
            if (weight <= 0 || candidate == SoundManager.EMPTY_SOUND
                    || candidate == SoundManager.INTENTIONALLY_EMPTY_SOUND
                    || !available(candidate.getLocation(), now)) {
                continue;
            }
            totalWeight += weight;
            if (random.nextDouble() * totalWeight < weight) {
                selected = candidate;
            }
        }
        return selected;
    }

    private static boolean available(final ResourceLocation sample, final long now) {
        // containsValue scans every reservation, so a sample claimed by any pending instance is
        // unavailable even before its cooldown starts.
        return now >= NEXT_ALLOWED.getOrDefault(sample, 0L) && !PENDING.containsValue(sample);
    }

    public static synchronized boolean reserve(final SoundInstance instance) {
        final var sample = instance.getSound().getLocation();
        if (!available(sample, Util.getMillis())) return false;
        PENDING.put(instance, sample);
        return true;
    }

    public static synchronized void finish(
            final SoundInstance instance, final boolean channelAllocated) {
        final var sample = PENDING.remove(instance);
        // A reservation whose sound got no channel is released without a cooldown, so the sample
        // can be picked again at once.
        if (sample == null || !channelAllocated) return;
        final boolean charge = instance.getLocation().getPath().startsWith("unit_charge_");
        double seconds = charge
                ? ClientModConfig.INSTANCE.unitChargeSoundCooldownSeconds
                : ClientModConfig.INSTANCE.unitSoundCooldownSeconds;
        // Non-finite config values fall back to 60 seconds for charge sounds and 1 second
        // otherwise; the value is then clamped to 0..3600, so 2.5 gives now plus 2500 ms and a
        // negative value gives no cooldown.
        if (!Double.isFinite(seconds)) seconds = charge ? 60D : 1D;
        final long now = Util.getMillis();
        // Expired entries are pruned before each insert to keep the map small.
        NEXT_ALLOWED.entrySet().removeIf(entry -> entry.getValue() <= now);
        NEXT_ALLOWED.put(sample, now + (long) (Math.max(0D, Math.min(3_600D, seconds)) * 1_000D));
        if (NEXT_ALLOWED.size() > 1_024) NEXT_ALLOWED.remove(NEXT_ALLOWED.keySet().iterator().next());
    }

    public static synchronized void clear() {
        NEXT_ALLOWED.clear();
        PENDING.clear();
    }
}
