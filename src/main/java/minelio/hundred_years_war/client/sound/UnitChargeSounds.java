/*
 * Plays one charge cry per unit, started and stopped by server packets. handle ignores packets for
 * another dimension, prunes inactive sounds and cancels any sound the same unit already has. It
 * starts a new one when the packet says the unit is playing. Each ChargeSound follows its unit
 * while it can be found. It cancels itself after 200 ticks, on a level change, or when the unit is
 * removed, silent or dead.
 */
package minelio.hundred_years_war.client.sound;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import minelio.hundred_years_war.main.network.packets.UnitChargeSoundPacket;
import minelio.hundred_years_war.main.registry.HywSoundRegistry;

public final class UnitChargeSounds {
    /**
     * One entry per unit UUID; insertion order makes the first key the oldest for the 512-entry
     * cap in handle.
     */
    private static final Map<UUID, ChargeSound> ACTIVE = new LinkedHashMap<>();

    private UnitChargeSounds() {}

    public static void handle(final UnitChargeSoundPacket packet) {
        final var minecraft = Minecraft.getInstance();
        final var level = minecraft.level;
        if (level == null
                || !level.dimension().location().equals(packet.dimension())) return;

        // Pruning first means the cap below counts only sounds that are still playing.
        ACTIVE.entrySet().removeIf(entry -> !minecraft.getSoundManager().isActive(entry.getValue()));
        final var previous = ACTIVE.remove(packet.entityUuid());
        // A second start packet for the same unit restarts the cry instead of layering it; a
        // packet with playing false only cancels.
        if (previous != null) previous.cancel();
        if (!packet.playing()) return;
        final var sound = new ChargeSound(level, packet);
        minecraft.getSoundManager().play(sound);
        // Tracked only if the manager accepted the sound, so a rejected cry leaves no entry.
        if (minecraft.getSoundManager().isActive(sound)) ACTIVE.put(packet.entityUuid(), sound);
        // Bound the number of tracked sounds by dropping the oldest one.
        if (ACTIVE.size() > 512) {
            final var oldest = ACTIVE.keySet().iterator().next();
            ACTIVE.remove(oldest).cancel();
        }
    }

    public static void clear() {
        ACTIVE.values().forEach(ChargeSound::cancel);
        ACTIVE.clear();
    }

    private static final class ChargeSound extends AbstractTickableSoundInstance {
        /**
         * Weak, so the sound does not keep a level alive; tick cancels once the level is gone or
         * differs from the client's.
         */
        private final WeakReference<ClientLevel> level;
        private final UUID entityUuid;
        private final int entityId;
        private int age;

        private ChargeSound(final ClientLevel level, final UnitChargeSoundPacket packet) {
            super(HywSoundRegistry.unitCharge(packet.female()), packet.source(), RandomSource.create());
            this.level = new WeakReference<>(level);
            entityUuid = packet.entityUuid();
            entityId = packet.entityId();
            volume = packet.volume();
            pitch = packet.pitch();
            x = packet.position().x;
            y = packet.position().y;
            z = packet.position().z;
        }

        private void cancel() {
            stop();
            Minecraft.getInstance().getSoundManager().stop(this);
        }

        @Override
        public void tick() {
            final var currentLevel = level.get();
            if (currentLevel == null || Minecraft.getInstance().level != currentLevel
                    // Stop the sound after at most 200 ticks.
                    || ++age > 200) {
                cancel();
                return;
            }
            final Entity entity = currentLevel.getEntity(entityId);
            // If the id is missing or now belongs to another entity, the sound stays at its last
            // position and plays on until the age limit.
            if (entity == null || !entity.getUUID().equals(entityUuid)) return;
            if (entity.isRemoved() || entity.isSilent()
                    || entity instanceof LivingEntity living
                    && !living.isAlive()) {
                cancel();
                return;
            }
            x = entity.getX();
            y = entity.getY();
            z = entity.getZ();
        }
    }
}
