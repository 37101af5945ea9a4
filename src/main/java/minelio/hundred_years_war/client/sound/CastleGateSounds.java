/*
 * Starts and tracks one looping movement sound per castle gate near the camera. Each client tick,
 * tick first drops tracked sounds that can no longer play or that the sound manager reports
 * inactive. It then queries gates in a box around the camera and starts a sound for each moving,
 * non-silent gate that has none yet and lies within 32 blocks. The opening or closing sample is
 * chosen from the sign of the gate's motion when the sound is made. The sound ends itself once
 * that motion changes, so a reversed gate gets a new sound on a later tick.
 */
package minelio.hundred_years_war.client.sound;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.gate.CastleGateEntity;
import minelio.hundred_years_war.main.entity.entities.gate.GateIndex;
import minelio.hundred_years_war.main.registry.HywSoundRegistry;

public final class CastleGateSounds {
    private static final double RANGE = 32.0;
    /**
     * Keyed by gate UUID, so a gate holds at most one tracked sound; entries are added only from
     * tick.
     */
    private static final Map<UUID, MovementSound> ACTIVE = new HashMap<>();

    private CastleGateSounds() {
    }

    public static void tick(final Minecraft client) {
        // Pruning runs before the level and pause checks, so stale sounds are cancelled even with
        // no level loaded or while the game is paused.
        ACTIVE.values().removeIf(sound -> {
            if (sound.canPlaySound() && client.getSoundManager().isActive(sound)) {
                return false;
            }
            sound.cancel();
            return true;
        });
        if (client.level == null || client.isPaused()) {
            return;
        }

        final Vec3 listener = client.gameRenderer.getMainCamera().getPosition();
        // The box is a cube of side 64 around the camera; the squared-distance test below trims it
        // to a sphere, so a gate near a corner, about 55 blocks away, is skipped.
        final var nearby = new AABB(listener.x - RANGE, listener.y - RANGE, listener.z - RANGE,
                listener.x + RANGE, listener.y + RANGE, listener.z + RANGE);
        for (final var gate : GateIndex.query(client.level, nearby)) {
            if (gate.getMotion() != 0 && !gate.isSilent() && !ACTIVE.containsKey(gate.getUUID())
                    && gate.soundPosition().distanceToSqr(listener) < RANGE * RANGE) {
                final var sound = new MovementSound(gate);
                client.getSoundManager().play(sound);
                // The sound is tracked only if the manager accepted it; otherwise the gate has no
                // entry and a later tick tries again.
                if (client.getSoundManager().isActive(sound)) {
                    ACTIVE.put(gate.getUUID(), sound);
                }
            }
        }
    }

    private static final class MovementSound extends AbstractTickableSoundInstance {
        private final CastleGateEntity gate;
        /**
         * Motion value captured at creation; canPlaySound compares the gate's current motion
         * against it, so a gate going from opening (positive) to closing (negative) or stopping
         * (zero) ends this sound.
         */
        private final int motion;

        private MovementSound(final CastleGateEntity gate) {
            super(gate.getMotion() > 0
                            ? HywSoundRegistry.castleGateOpening()
                            : HywSoundRegistry.castleGateClosing(),
                    SoundSource.BLOCKS, RandomSource.create());
            this.gate = gate;
            this.motion = gate.getMotion();
            // Looping keeps the sample repeating for as long as the gate moves; tick and the
            // pruning in the outer tick are what end it.
            this.looping = true;
            this.delay = 0;
            this.volume = 1f;
            this.pitch = 1f;
            updatePosition();
        }

        @Override
        public boolean canPlaySound() {
            return Minecraft.getInstance().level == gate.level()
                    && !gate.isRemoved() && !gate.isSilent()
                    && motion != 0 && gate.getMotion() == motion;
        }

        private void updatePosition() {
            final Vec3 position = gate.soundPosition();
            this.x = position.x;
            this.y = position.y;
            this.z = position.z;
        }

        /**
         * Marks the instance stopped and also asks the manager to stop it, so the sound ends at
         * once.
         */
        private void cancel() {
            stop();
            Minecraft.getInstance().getSoundManager().stop(this);
        }

        @Override
        public void tick() {
            if (!canPlaySound()) {
                cancel();
                return;
            }
            updatePosition();
        }
    }
}
