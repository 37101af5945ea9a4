/*
 * Plays gunpowder shot sounds sent by the server, each as a pair of near and distant layers
 * crossfaded by distance. handle first runs tick, then drops packets from another dimension or
 * beyond the profile's range. When 64 shots are already playing, it fades out the quietest one to
 * make room, or discards the new shot if it would be quieter or eight shots are already fading.
 * tick resets all state when the client level changes and drops shots whose layers have both
 * finished. Each ShotSound follows the listener's distance every tick and fades itself out once
 * its expected length has passed.
 */
package minelio.hundred_years_war.client.sound;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.network.packets.GunpowderSoundPacket;
import minelio.hundred_years_war.main.registry.HywSoundRegistry;
import minelio.hundred_years_war.main.utils.SiegeSoundProfile;

public final class GunpowderSounds {
    private static final int MAX_SHOTS = 64;
    private static final int MAX_FADING_SHOTS = 8;
    private static final Deque<Shot> ACTIVE = new ArrayDeque<>();
    private static final Deque<Shot> FADING = new ArrayDeque<>();
    /**
     * Weak, so a level left behind is not kept alive; tick compares it with the current level to
     * detect a change.
     */
    private static WeakReference<ClientLevel> currentLevel = new WeakReference<>(null);

    private GunpowderSounds() {
    }

    public static void handle(final GunpowderSoundPacket packet) {
        final var minecraft = Minecraft.getInstance();
        // Running tick first clears state from a previous level and frees finished slots before
        // ACTIVE is counted.
        tick(minecraft);
        if (minecraft.level == null
                || !minecraft.level.dimension().location().equals(packet.dimension())) {
            return;
        }
        final double distance = listenerPosition().distanceTo(packet.position());
        if (distance >= packet.profile().range) return;
        if (ACTIVE.size() >= MAX_SHOTS) {
            Shot quietest = null;
            var quietestVolume = Float.POSITIVE_INFINITY;
            // Layers that are stopped or no longer active count as zero volume, so a shot that has
            // ended but not yet been pruned is the first one replaced.
            for (final var candidate : ACTIVE) {
                final var volume = candidate.audibility(minecraft);
                if (volume < quietestVolume) {
                    quietest = candidate;
                    quietestVolume = volume;
                }
            }
            final var incomingVolume = packet.volume() * packet.profile().distanceGain(distance);
            // Replace the quietest shot only if the new one is at least as loud and a fade slot is free.
            if (quietest == null || FADING.size() >= MAX_FADING_SHOTS || incomingVolume < quietestVolume) {
                return;
            }
            // The replaced shot moves to FADING, where it finishes its fade and is pruned, and no
            // longer counts toward the 64 active shots.
            ACTIVE.remove(quietest);
            quietest.fadeOut();
            FADING.addLast(quietest);
        }
        final var shot = new Shot(
                new ShotSound(minecraft.level, packet, false),
                new ShotSound(minecraft.level, packet, true));
        minecraft.getSoundManager().play(shot.near());
        minecraft.getSoundManager().play(shot.distant());
        ACTIVE.addLast(shot);
    }

    public static void tick(final Minecraft minecraft) {
        if (currentLevel.get() != minecraft.level) {
            clear();
            currentLevel = new WeakReference<>(minecraft.level);
        }
        ACTIVE.removeIf(shot -> shot.finished(minecraft));
        FADING.removeIf(shot -> shot.finished(minecraft));
    }

    public static void clear() {
        ACTIVE.forEach(Shot::cancel);
        FADING.forEach(Shot::cancel);
        ACTIVE.clear();
        FADING.clear();
        // After a call from outside tick the reference is empty, so the next tick with a level
        // loaded clears again and records that level.
        currentLevel.clear();
    }

    private static Vec3 listenerPosition() {
        return Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
    }

    private record Shot(ShotSound near, ShotSound distant) {
        boolean finished(final Minecraft minecraft) {
            // A shot is finished only when each layer is either stopped or no longer active in the
            // manager.
            return (near.isStopped() || !minecraft.getSoundManager().isActive(near))
                    && (distant.isStopped() || !minecraft.getSoundManager().isActive(distant));
        }

        float audibility(final Minecraft minecraft) {
            return near.audibility(minecraft) + distant.audibility(minecraft);
        }

        void fadeOut() {
            near.fadeOut();
            distant.fadeOut();
        }

        void cancel() {
            near.cancel();
            distant.cancel();
        }
    }

    private static final class ShotSound extends AbstractTickableSoundInstance {
        private final WeakReference<ClientLevel> level;
        private final SiegeSoundProfile profile;
        private final boolean distant;
        private final float gain;
        private final int maximumAge;
        private int age;
        private int fadeTicks = -1;
        private float fadeVolume;

        ShotSound(final ClientLevel level,
                  final GunpowderSoundPacket packet,
                  final boolean distant) {
            super(HywSoundRegistry.gunpowder(
                            packet.profile(), packet.variant(), distant),
                    packet.source(), RandomSource.create());
            this.level = new WeakReference<>(level);
            this.profile = packet.profile();
            this.distant = distant;
            this.gain = packet.volume();
            this.pitch = packet.pitch();
            this.x = packet.position().x;
            this.y = packet.position().y;
            this.z = packet.position().z;
            // With attenuation off the manager applies no distance falloff of its own;
            // distanceVolume supplies it from the profile.
            this.attenuation = SoundInstance.Attenuation.NONE;
            this.relative = false;
            // Expected length in ticks: sample seconds plus 0.6, times 20, divided by pitch, plus
            // 20 ticks of slack. A 2-second shot at pitch 1 gives ceil(52)+20 = 72 ticks; at pitch
            // 2 it gives 26+20 = 46.
            this.maximumAge = (int) Math.ceil((profile.shotSeconds(packet.variant()) + .6F) * 20 / pitch) + 20;
            volume = distanceVolume();
        }

        private float distanceVolume() {
            final double distance = listenerPosition().distanceTo(new Vec3(x, y, z));
            final var mix = profile.distantMix(distance);
            // The profile's distant mix splits the gain: the distant layer gets mix and the near
            // layer 1 − mix, so the two layers together carry gain times the distance gain.
            return gain * profile.distanceGain(distance) * (distant ? mix : 1 - mix);
        }

        @Override
        public boolean canStartSilent() {
            // Lets a layer start at zero volume, such as the near layer of a far shot, so it still
            // plays and can rise as the listener approaches.
            return true;
        }

        private float audibility(final Minecraft minecraft) {
            return !isStopped() && minecraft.getSoundManager().isActive(this) ? volume : 0;
        }

        private void fadeOut() {
            // Only the first call latches the starting volume, so repeated calls do not restart a
            // fade in progress.
            if (fadeTicks < 0) {
                fadeTicks = 0;
                fadeVolume = volume;
            }
        }

        private void cancel() {
            stop();
            Minecraft.getInstance().getSoundManager().stop(this);
        }

        @Override
        public void tick() {
            if (level.get() == null || Minecraft.getInstance().level != level.get()) {
                cancel();
                return;
            }
            if (++age > maximumAge) fadeOut();
            if (fadeTicks >= 0) {
                // Over six ticks progress runs 5/6, 4/6, down to 0, and volume follows the
                // smoothstep p²(3−2p); at the third tick p is 0.5 and volume is half of
                // fadeVolume. The sound is cancelled on the sixth tick.
                final var progress = Math.max(0F, 1F - ++fadeTicks / 6F);
                volume = fadeVolume * progress * progress * (3F - 2F * progress);
                if (fadeTicks >= 6) cancel();
                return;
            }
            // Otherwise volume moves 45% of the way toward the distance-based target each tick, so
            // listener movement does not cause jumps.
            volume += (distanceVolume() - volume) * .45F;
        }
    }
}
