/*
 * Spawns client-side smoke, flame and explosion particles for gunpowder shots described by
 * incoming packets. handle emits the first frame (age 0) at once and queues a Discharge. tick then
 * emits each later game-tick age until that discharge's last emission age, or drops it early once
 * it goes out of view. All state is static and shared: the queue, the level it belongs to, and a
 * per-game-tick particle budget that every spawn draws from through createParticle. Naval cannon
 * shots follow the ship's live cannon pose, while other profiles combine a plume with a fixed
 * legacy burst.
 */
package minelio.hundred_years_war.client.particle;

import java.util.ArrayDeque;
import java.util.Iterator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.NavyCannonAnimation;
import minelio.hundred_years_war.main.network.packets.GunpowderMuzzlePacket;
import minelio.hundred_years_war.main.utils.GunpowderMuzzleProfile;

public final class GunpowderMuzzleEffects {
    /**
     * Queue cap: when the queue is full the oldest discharge is dropped before the new one is
     * added, so a flood of packets keeps at most 128 effects running.
     */
    private static final int MAX_PENDING = 128;
    /**
     * Budget shared by all discharges within one game tick; once it reaches zero every emit loop
     * stops early.
     */
    private static final int MAX_PARTICLES_PER_TICK = 1024;
    /**
     * GREAT_BOMBARD spawns explosion particles for ages 0 through 7, passing age/8 as the
     * explosion parameter.
     */
    private static final int LEGACY_EXPLOSION_TICKS = 8;
    /**
     * Arguments in order: smoke count, flame count, large smoke count, gaussian speed for smoke
     * and flame, and gaussian speed for large smoke.
     */
    private static final LegacyBurst LIGHT_BLAST = new LegacyBurst(25, 13, 8, 0.2D, 0.075D);
    private static final LegacyBurst MEDIUM_BLAST = new LegacyBurst(50, 25, 13, 0.25D, 0.1D);
    private static final LegacyBurst HEAVY_BLAST = new LegacyBurst(200, 100, 50, 0.5D, 0.3D);

    private static final ArrayDeque<Discharge> PENDING = new ArrayDeque<>();
    /**
     * Level that owns the queue and budget; a different level instance resets both.
     */
    private static ClientLevel currentLevel;
    /**
     * Game time at which remainingParticles was last refilled; MIN_VALUE forces a refill on the
     * first emit.
     */
    private static long budgetTick = Long.MIN_VALUE;
    private static int remainingParticles;

    private GunpowderMuzzleEffects() {
    }

    /**
     * Packets for another dimension, shots beyond view range, or a client set to minimal particles
     * are ignored outright and never queued.
     */
    public static void handle(GunpowderMuzzlePacket packet) {
        Minecraft client = Minecraft.getInstance();
        // Runs before the dimension check so a queue left from a previous world is cleared first.
        useLevel(client.level);
        if (currentLevel == null ||
                !currentLevel.dimension().location().equals(packet.dimension()) ||
                !visible(client, packet.muzzle())) {
            return;
        }

        Discharge discharge = new Discharge(packet, currentLevel.getGameTime());
        // Age 0 is emitted here and lastAge starts at 0, so tick never repeats the flash.
        emit(client, discharge, 0);
        if (PENDING.size() == MAX_PENDING) {
            PENDING.removeFirst();
        }
        PENDING.addLast(discharge);
    }

    public static void tick(Minecraft client) {
        useLevel(client.level);
        if (currentLevel == null || client.isPaused()) {
            return;
        }

        long now = currentLevel.getGameTime();
        Iterator<Discharge> iterator = PENDING.iterator();
        while (iterator.hasNext()) {
            Discharge discharge = iterator.next();
            // Age comes from game time, not client frames. A negative age (time went backwards) or
            // one past lastEmissionAge removes the entry. Visibility is rechecked at the current
            // emission position, so a ship sailing out of range ends its effect.
            long age = now - discharge.started;
            if (age > discharge.lastEmissionAge || age < 0L
                    || !visible(client, emissionPosition(client, discharge, (int) age))) {
                iterator.remove();
                continue;
            }
            // Keeps several client frames in one game tick from emitting twice. Example: started
            // 100, now 103, lastAge 1 emits age 3 only, skipping age 2.
            if (age > discharge.lastAge) {
                emit(client, discharge, (int) age);
                discharge.lastAge = (int) age;
            }
        }
    }

    private static void useLevel(ClientLevel level) {
        // Compared by reference, so any new ClientLevel instance counts as a change.
        if (currentLevel != level) {
            currentLevel = level;
            PENDING.clear();
            budgetTick = Long.MIN_VALUE;
            remainingParticles = 0;
        }
    }

    private static boolean visible(Minecraft client, Vec3 muzzle) {
        return client.options.particles().get() != ParticleStatus.MINIMAL
                && client.gameRenderer.getMainCamera().getPosition().distanceToSqr(muzzle) <= 9216.0D;
    }

    private static void emit(Minecraft client, Discharge discharge, int age) {
        ClientLevel level = currentLevel;
        // The budget refills once per game tick, the first time any discharge emits in that tick.
        if (budgetTick != level.getGameTime()) {
            budgetTick = level.getGameTime();
            remainingParticles = MAX_PARTICLES_PER_TICK;
        }

        // Naval shots take their own path and never reach the legacy burst.
        if (discharge.packet.profile() == GunpowderMuzzleProfile.NAVAL_CANNON) {
            emitNavalPlume(client, discharge, age);
            return;
        }
        // Plume frames stop after tailTicks; the legacy burst chooses its own ages.
        if (age <= discharge.packet.profile().tailTicks) {
            emitPlume(client, discharge, age);
        }
        emitLegacyBurst(client, discharge, age);
    }

    /**
     * Naval muzzles move with the ship and its recoil, so their position is recomputed for each
     * age.
     */
    private static Vec3 emissionPosition(Minecraft client, Discharge discharge, int age) {
        return discharge.packet.profile() == GunpowderMuzzleProfile.NAVAL_CANNON
                ? navalPose(client, discharge, age).muzzle()
                : discharge.packet.muzzle();
    }

    private static AbstractGalleyEntity.CannonParticlePose navalPose(Minecraft client, Discharge discharge, int age) {
        GunpowderMuzzlePacket.NavalSource source = discharge.packet.navalSource();
        // The UUID check keeps a reused entity id from attaching the effect to a different entity.
        if (client.level.getEntity(source.entityId()) instanceof AbstractGalleyEntity ship
                && ship.getUUID().equals(source.entityUuid())) {
            AbstractGalleyEntity.CannonParticlePose pose = ship.getCannonParticlePose(source.mountIndex(), age);
            if (pose != null) {
                return pose;
            }
        }
        // Fallback: the packet muzzle pulled back along the shot direction by the recoil for this
        // age, with the packet's up vector normalized.
        Vec3 muzzle = discharge.packet.muzzle()
                .subtract(discharge.direction.scale(NavyCannonAnimation.recoil(age)));
        return new AbstractGalleyEntity.CannonParticlePose(muzzle, discharge.direction, source.up().normalize());
    }

    private static void emitNavalPlume(Minecraft client, Discharge discharge, int age) {
        GunpowderMuzzleProfile profile = discharge.packet.profile();
        if (age > profile.tailTicks) {
            return;
        }
        AbstractGalleyEntity.CannonParticlePose pose = navalPose(client, discharge, age);
        if (!visible(client, pose.muzzle())) {
            return;
        }
        Vec3 direction = pose.direction();
        Vec3 side = direction.cross(pose.up()).normalize();
        boolean flash = age == 0;
        int count = flash ? profile.burstCount : profile.tailCount;
        // DECREASED halves counts, rounding up: 5 becomes 3 and 1 stays 1.
        if (client.options.particles().get() == ParticleStatus.DECREASED) {
            count = (count + 1) / 2;
        }

        for (int i = 0; i < count && remainingParticles > 0; i++) {
            // The same t sets ring radius, distance along the barrel and speed, so outer, farther
            // particles move slower. At the flash, t=0 gives a forward speed of 0.51 and t near 1
            // gives 0.28.
            double t = currentLevel.random.nextDouble();
            double radius = profile.muzzleRadius + profile.spread * t;
            double angle = currentLevel.random.nextDouble() * Math.PI * 2.0D;
            // Random point on a ring in the plane spanned by side and up, perpendicular to the
            // shot.
            Vec3 spread = side.scale(Math.cos(angle) * radius).add(pose.up().scale(Math.sin(angle) * radius));
            Vec3 pos = pose.muzzle().add(direction.scale(0.08D + t * profile.length)).add(spread);
            Vec3 velocity = direction.scale((flash ? 0.28D : 0.12D) + 0.23D * (1.0D - t))
                    .add(spread.scale(0.35D)).add(0.0D, 0.025D, 0.0D);
            createParticle(client, ParticleTypes.CLOUD, pos, velocity);
        }

        if (flash) {
            int sparks = profile.sparkCount;
            if (client.options.particles().get() == ParticleStatus.DECREASED) {
                sparks = (sparks + 1) / 2;
            }
            for (int i = 0; i < sparks && remainingParticles > 0; i++) {
                Vec3 velocity = direction.scale(0.15D + currentLevel.random.nextDouble() * 0.35D)
                        .add(side.scale((currentLevel.random.nextDouble() - 0.5D) * 0.14D))
                        .add(pose.up().scale((currentLevel.random.nextDouble() - 0.5D) * 0.14D));
                createParticle(client, ParticleTypes.FLAME, pose.muzzle(), velocity);
            }
        }
    }

    private static void emitPlume(Minecraft client, Discharge discharge, int age) {
        ClientLevel level = currentLevel;
        GunpowderMuzzleProfile profile = discharge.packet.profile();
        Vec3 muzzle = discharge.packet.muzzle();
        boolean flash = age == 0;
        // Strength is 1 at the flash and falls linearly to 0.35 at age == tailTicks. With
        // tailTicks 10 and age 5 it is 0.675. When tailTicks is 0 only the flash runs, so there is
        // no division by zero.
        double strength = flash ? 1.0D : 1.0D - 0.65D * age / profile.tailTicks;
        // Tail count scales with strength and never drops below one: tailCount 8 at strength 0.675
        // gives ceil(5.4) = 6.
        int count = flash ? profile.burstCount : Math.max(1, (int) Math.ceil(profile.tailCount * strength));
        if (client.options.particles().get() == ParticleStatus.DECREASED) {
            count = (count + 1) / 2;
        }

        for (int i = 0; i < count && remainingParticles > 0; i++) {
            double t = level.random.nextDouble();
            double radius = profile.muzzleRadius + profile.spread * t;
            double angle = level.random.nextDouble() * Math.PI * 2.0D;
            Vec3 spread = discharge.side.scale(Math.cos(angle) * radius)
                    .add(discharge.up.scale(Math.sin(angle) * radius));
            // Distance along the barrel and speed both shrink with strength, so later frames stay
            // closer to the muzzle.
            Vec3 position = muzzle.add(discharge.direction.scale(0.04D + t * profile.length * strength)).add(spread);
            Vec3 velocity = discharge.direction.scale(((flash ? 0.28D : 0.12D) + 0.23D * (1.0D - t))
                            * profile.speed * strength)
                    .add(spread.scale(0.35D))
                    .add(0.0D, 0.025D, 0.0D);
            addParticle(client, ParticleTypes.CLOUD, position, velocity, profile.particleScale);
        }

        if (flash) {
            int sparks = profile.sparkCount;
            if (client.options.particles().get() == ParticleStatus.DECREASED) {
                sparks = (sparks + 1) / 2;
            }
            for (int i = 0; i < sparks && remainingParticles > 0; i++) {
                Vec3 velocity = discharge.direction.scale((0.15D + level.random.nextDouble() * 0.35D) * profile.speed)
                        .add(discharge.side.scale((level.random.nextDouble() - 0.5D) * profile.spread * 0.5D))
                        .add(discharge.up.scale((level.random.nextDouble() - 0.5D) * profile.spread * 0.5D));
                // Sparks use the plume scale but capped at 1.2.
                addParticle(client, ParticleTypes.FLAME, muzzle, velocity,
                        Math.min(1.2F, profile.particleScale));
            }
        }
    }

    private static void emitLegacyBurst(Minecraft client, Discharge discharge, int age) {
        LegacyBurst burst = discharge.legacyBurst;
        if (burst == null) {
            return;
        }
        Vec3 muzzle = discharge.packet.muzzle();

        // GREAT_BOMBARD spawns explosions on every frame for eight ticks. Each axis offset is the
        // difference of two uniforms times 4, so it falls within ±4 and clusters near the muzzle.
        if (discharge.packet.profile() == GunpowderMuzzleProfile.GREAT_BOMBARD) {
            if (age < LEGACY_EXPLOSION_TICKS) {
                int count = client.options.particles().get() == ParticleStatus.DECREASED ? 2 : 3;
                for (int i = 0; i < count && remainingParticles > 0; i++) {
                    Vec3 position = muzzle.add(
                            (currentLevel.random.nextDouble() - currentLevel.random.nextDouble()) * 4.0D,
                            (currentLevel.random.nextDouble() - currentLevel.random.nextDouble()) * 4.0D,
                            (currentLevel.random.nextDouble() - currentLevel.random.nextDouble()) * 4.0D);
                    createParticle(client, ParticleTypes.EXPLOSION, position,
                            new Vec3(age / (double) LEGACY_EXPLOSION_TICKS, 0.0D, 0.0D));
                }
            }
        } else if (age == 0) {
            createParticle(client, ParticleTypes.EXPLOSION, muzzle, Vec3.ZERO);
        }
        // Smoke, flame and large smoke come only on the flash frame, drawing from whatever budget
        // the explosions left.
        if (age == 0) {
            emitLegacyParticles(client, ParticleTypes.SMOKE, muzzle,
                    burst.smokeCount, burst.speed);
            emitLegacyParticles(client, ParticleTypes.FLAME, muzzle,
                    burst.flameCount, burst.speed);
            emitLegacyParticles(client, ParticleTypes.LARGE_SMOKE, muzzle,
                    burst.largeSmokeCount, burst.largeSmokeSpeed);
        }
    }

    private static void emitLegacyParticles(Minecraft client, SimpleParticleType type, Vec3 muzzle,
                                            int count, double speed) {
        if (client.options.particles().get() == ParticleStatus.DECREASED) {
            count = (count + 1) / 2;
        }
        for (int i = 0; i < count && remainingParticles > 0; i++) {
            Vec3 velocity = new Vec3(
                    currentLevel.random.nextGaussian() * speed,
                    currentLevel.random.nextGaussian() * speed,
                    currentLevel.random.nextGaussian() * speed);
            Particle particle = createParticle(client, type, muzzle, velocity);
            // Smoke is tinted white; the particle is null when the budget ran out or the engine
            // created none.
            if (particle != null && (type == ParticleTypes.SMOKE || type == ParticleTypes.LARGE_SMOKE)) {
                particle.setColor(1.0f, 1.0f, 1.0f);
            }
        }
    }

    private static Particle createParticle(Minecraft client, SimpleParticleType type, Vec3 position, Vec3 parameters) {
        // The budget is decremented before the engine call, so a null result still uses up one
        // slot.
        if (remainingParticles <= 0) {
            return null;
        }
        remainingParticles--;
        return client.particleEngine.createParticle(type, position.x, position.y, position.z,
                parameters.x, parameters.y, parameters.z);
    }

    private static void addParticle(Minecraft client, SimpleParticleType type, Vec3 position, Vec3 velocity,
                                    float scale) {
        Particle particle = createParticle(client, type, position, velocity);
        if (particle != null) {
            particle.scale(scale);
            // Re-applies the computed velocity after creation, so the particle moves with this
            // velocity whatever its own setup did with the creation arguments.
            particle.setParticleSpeed(velocity.x, velocity.y, velocity.z);
        }
    }

    /**
     * Per-shot state: the packet, start time, burst and a fixed orthonormal basis computed once
     * from the packet's direction.
     */
    private static final class Discharge {
        private final GunpowderMuzzlePacket packet;
        private final long started;
        private final LegacyBurst legacyBurst;
        /**
         * Last age tick will emit; for GREAT_BOMBARD it is at least 7, so all eight explosion
         * frames run even when the tail is shorter.
         */
        private final int lastEmissionAge;
        private final Vec3 direction;
        private final Vec3 side;
        private final Vec3 up;
        /**
         * Last age already emitted; only tick mutates it.
         */
        private int lastAge;

        private Discharge(GunpowderMuzzlePacket packet, long started) {
            this.packet = packet;
            this.started = started;
            // NAVAL_CANNON and any unlisted profile get no legacy burst, which emitLegacyBurst
            // treats as nothing to spawn.
            this.legacyBurst = switch (packet.profile()) {
                case LIGHT_CANNON, CULVERIN -> LIGHT_BLAST;
                case CANNON, BOMBARD -> MEDIUM_BLAST;
                case GREAT_BOMBARD -> HEAVY_BLAST;
                default -> null;
            };
            this.lastEmissionAge = packet.profile() == GunpowderMuzzleProfile.GREAT_BOMBARD
                    ? Math.max(packet.profile().tailTicks, LEGACY_EXPLOSION_TICKS - 1)
                    : packet.profile().tailTicks;
            this.direction = packet.direction().normalize();
            // Near-vertical shots use the x axis as reference, since crossing with world up would
            // give an almost zero side vector.
            Vec3 referenceUp = Math.abs(direction.y) > 0.95D ? new Vec3(1.0D, 0.0D, 0.0D) : new Vec3(0.0D, 1.0D, 0.0D);
            this.side = direction.cross(referenceUp).normalize();
            // Completes the basis, so side, up and direction are mutually perpendicular unit
            // vectors.
            this.up = side.cross(direction).normalize();
        }
    }

    /**
     * Fixed particle counts and gaussian speeds for one legacy blast tier.
     */
    private record LegacyBurst(int smokeCount, int flameCount, int largeSmokeCount,
                               double speed, double largeSmokeSpeed) {
    }
}
