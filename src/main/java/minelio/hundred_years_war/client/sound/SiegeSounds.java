/*
 * Plays siege engine sounds driven by server packets, keyed by entity UUID and lane so one entity
 * can carry several sounds at once. handle first runs tick; an UPDATE for an existing sound then
 * retargets it in place. Otherwise any existing sound for the key moves to a fading list, and a
 * new EngineSound starts unless the packet is STOP or an UPDATE for a non-looping profile. Each
 * EngineSound follows its entity when it can find it and eases toward the latest volume and pitch.
 * It fades out when updates stop, its time runs out or the entity goes away.
 */
package minelio.hundred_years_war.client.sound;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import minelio.hundred_years_war.main.network.packets.SiegeSoundPacket;
import minelio.hundred_years_war.main.registry.HywSoundRegistry;

public final class SiegeSounds {
    private record Key(UUID entity, int lane) {}

    /**
     * Insertion ordered, so the oldest key is evicted and cancelled once more than 512 are
     * tracked.
     */
    private static final Map<Key, EngineSound> ACTIVE = new LinkedHashMap<>();
    private static final List<EngineSound> FADING = new ArrayList<>();
    private static WeakReference<ClientLevel> currentLevel = new WeakReference<>(null);

    private SiegeSounds() {
    }

    public static void handle(final SiegeSoundPacket packet) {
        final var minecraft = Minecraft.getInstance();
        tick(minecraft);
        if (minecraft.level == null
                || !minecraft.level.dimension().location().equals(packet.dimension())) return;

        final var key = new Key(packet.entityUuid(), packet.lane());
        final var previous = ACTIVE.get(key);
        // The playing instance is kept; only its position and targets change, and tick smooths the
        // move toward them.
        if (packet.action() == SiegeSoundPacket.Action.UPDATE && previous != null) {
            previous.update(packet);
            return;
        }
        if (previous != null) {
            ACTIVE.remove(key);
            previous.fadeOut();
            FADING.add(previous);
        }
        // An UPDATE that finds no sound starts one for a looping profile, so a missed start packet
        // is recovered; for a non-looping profile it starts nothing.
        if (packet.action() == SiegeSoundPacket.Action.STOP
                || (packet.action() == SiegeSoundPacket.Action.UPDATE
                && !packet.profile().looping)) return;
        final var sound = new EngineSound(minecraft.level, packet);
        minecraft.getSoundManager().play(sound);
        ACTIVE.put(key, sound);
        if (ACTIVE.size() > 512) ACTIVE.remove(ACTIVE.keySet().iterator().next()).cancel();
    }

    public static void tick(final Minecraft minecraft) {
        if (currentLevel.get() != minecraft.level) {
            clear();
            currentLevel = new WeakReference<>(minecraft.level);
        }
        // Drops any sound the manager no longer reports active, including ones that cancelled
        // themselves after fading.
        ACTIVE.values().removeIf(sound -> !minecraft.getSoundManager().isActive(sound));
        FADING.removeIf(sound -> !minecraft.getSoundManager().isActive(sound));
    }

    public static void clear() {
        ACTIVE.values().forEach(EngineSound::cancel);
        FADING.forEach(EngineSound::cancel);
        ACTIVE.clear();
        FADING.clear();
        currentLevel.clear();
    }

    private static final class EngineSound extends AbstractTickableSoundInstance {
        private final WeakReference<ClientLevel> level;
        private final UUID entityUuid;
        /**
         * The entity is looked up by this network id and followed only if its UUID matches, so an
         * id reused by another entity is ignored.
         */
        private final int entityId;
        private final int maximumAge;
        private float targetVolume;
        private float targetPitch;
        private int age;
        private int lastUpdate;
        private int fadeTicks = -1;
        private float fadeVolume;

        EngineSound(final ClientLevel level, final SiegeSoundPacket packet) {
            super(HywSoundRegistry.siege(packet.profile()), packet.source(), RandomSource.create());
            this.level = new WeakReference<>(level);
            entityUuid = packet.entityUuid();
            entityId = packet.entityId();
            looping = packet.profile().looping;
            delay = 0;
            // Time limit for one-shot sounds in ticks; a 3-second profile at pitch 1.5 gives
            // ceil(40)+20 = 60 ticks.
            maximumAge = (int) Math.ceil(packet.profile().seconds * 20 / packet.pitch()) + 20;
            update(packet);
            // Looping sounds start near silent and ramp up in tick; one-shot sounds start straight
            // at their target volume.
            volume = looping ? .01F : targetVolume;
            pitch = targetPitch;
        }

        void update(final SiegeSoundPacket packet) {
            x = packet.position().x;
            y = packet.position().y;
            z = packet.position().z;
            targetVolume = packet.volume();
            targetPitch = packet.pitch();
            // Records the age of the last packet; a looping sound fades out once more than 35
            // ticks pass without another.
            lastUpdate = age;
        }

        void fadeOut() {
            if (fadeTicks < 0) {
                fadeTicks = 0;
                fadeVolume = volume;
            }
        }

        void cancel() {
            stop();
            Minecraft.getInstance().getSoundManager().stop(this);
        }

        @Override
        public void tick() {
            final var currentLevel = level.get();
            if (currentLevel == null || Minecraft.getInstance().level != currentLevel) {
                cancel();
                return;
            }
            ++age;
            if (looping ? age - lastUpdate > 35 : age > maximumAge) fadeOut();
            final Entity entity = currentLevel.getEntity(entityId);
            if (entity != null && entity.getUUID().equals(entityUuid)) {
                // A removed, silent or dead entity starts the fade, but its position is still
                // copied this tick.
                if (entity.isRemoved() || entity.isSilent()
                        || entity instanceof LivingEntity living
                        && !living.isAlive()) {
                    fadeOut();
                }
                x = entity.getX();
                y = entity.getY();
                z = entity.getZ();
            }
            if (fadeTicks >= 0) {
                // Linear fade over four ticks, giving 3/4, 1/2, 1/4 and then 0 of the starting
                // volume, after which the sound cancels itself.
                volume = fadeVolume * Math.max(0F, 1F - ++fadeTicks / 4F);
                if (fadeTicks >= 4) cancel();
            } else {
                // Volume closes 35% of the gap each tick; from 0.01 toward 1 it reaches about 0.36
                // after one tick.
                volume += (targetVolume - volume) * .35F;
            }
            // Pitch eases 20% of the way toward its target each tick, even while fading.
            pitch += (targetPitch - pitch) * .2F;
        }
    }
}
