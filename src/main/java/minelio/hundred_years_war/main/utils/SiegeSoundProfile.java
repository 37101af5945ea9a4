/*
 * Describes each siege sound as a set of fixed values: event name, audible range, clip length, a
 * looping flag, base pitch and pitch spread. It turns these into playback values: distanceGain and
 * distantMix give loudness and far-mix weight from a listener distance, and randomPitch combines a
 * stable per-entity pitch with random jitter. playShot runs only on the server and passes the
 * chosen pitch and a slightly jittered volume to ServerPacketHandler.sendGunpowderSound. Gunpowder
 * entries have their pitch and volume randomness halved.
 */
package minelio.hundred_years_war.main.utils;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.network.ServerPacketHandler;

public enum SiegeSoundProfile {
    /**
     * Constructor arguments, in order: path, range (in the same units as the distance given to
     * distanceGain), default clip seconds, looping flag, base pitch and pitch variation.
     */
    MATCHLOCK("matchlock", 192.0F, 1.065F, false, 1.10F, 0.28F),
    HANDGONNE("handgonne", 224.0F, 1.065F, false, 1.02F, 0.26F),
    LIGHT_CANNON("light_cannon", 384.0F, 1.065F, false, 1.00F, 0.25F),
    CULVERIN("culverin", 448.0F, 1.065F, false, 0.94F, 0.24F),
    ORGAN_GUN("organ_gun", 320.0F, 0.550F, false, 1.05F, 0.32F),
    NAVAL_CANNON("naval_cannon", 640.0F, 4.400F, false, 0.96F, 0.24F),
    CANNON("cannon", 640.0F, 4.400F, false, 1.00F, 0.25F),
    BOMBARD("bombard", 768.0F, 4.400F, false, 0.91F, 0.23F),
    GREAT_BOMBARD("great_bombard", 1024.0F, 6.400F, false, 0.94F, 0.19F),

    MANGONEL_LAUNCH("mangonel_launch", 48.0F, 1.142F, false, 1.00F, 0.25F),
    TREBUCHET_LAUNCH("trebuchet_launch", 64.0F, 1.159F, false, 1.00F, 0.20F),
    TREBUCHET_SWING("trebuchet_swing", 32.0F, 7.350F, false, 1.00F, 0.08F),
    RAM_WINDUP("ram_windup", 24.0F, 1.600F, false, 1.00F, 0.12F),
    RAM_IMPACT("ram_impact", 48.0F, 1.220F, false, 1.00F, 0.20F),
    SPRINGALD_RELOAD("springald_reload", 24.0F, 2.250F, false, 1.00F, 0.10F),

    MOVE_LIGHT("move_light", 24.0F, 7.280F, true, 1.00F, 0.12F),
    MOVE_MEDIUM("move_medium", 28.0F, 7.280F, true, 1.00F, 0.10F),
    MOVE_HEAVY("move_heavy", 32.0F, 7.280F, true, 1.00F, 0.08F),
    WINCH_LIGHT("winch_light", 24.0F, 3.780F, true, 1.00F, 0.12F),
    WINCH_HEAVY("winch_heavy", 28.0F, 3.780F, true, 1.00F, 0.10F),
    WINCH_TOWER("winch_tower", 32.0F, 3.780F, true, 1.00F, 0.10F);

    /**
     * shotSeconds treats variant 0 as the default clip and any other value as the alternate clip.
     */
    public static final int GUNPOWDER_VARIANT_COUNT = 2;
    /**
     * Halves the random pitch deviation in randomPitch for gunpowder entries and halves the volume
     * jitter in playShot.
     */
    private static final float GUNPOWDER_RANDOMNESS_SCALE = 0.50F;

    public final String path;
    public final float range;
    public final float seconds;
    public final boolean looping;
    private final float basePitch;
    private final float variation;

    SiegeSoundProfile(final String path, final float range, final float seconds, final boolean looping, final float basePitch, final float variation) {
        this.path = path;
        this.range = range;
        this.seconds = seconds;
        this.looping = looping;
        this.basePitch = basePitch;
        this.variation = variation;
    }

    public String eventPath() {
        return "siege_" + this.path;
    }

    public boolean isGunpowder() {
        return switch (this) {
            case MATCHLOCK, HANDGONNE, LIGHT_CANNON, CULVERIN, ORGAN_GUN, NAVAL_CANNON, CANNON, BOMBARD, GREAT_BOMBARD -> true;
            default -> false;
        };
    }

    /** Length of the clip for each variant. Variant 0 uses the default
     *  `seconds`; other variants of the guns have their own lengths.
     */
    public float shotSeconds(final int variant) {
        // Any nonzero variant, including a negative or out-of-count one, takes the alternate
        // length; for CANNON both variants happen to be 4.40 seconds.
        if (variant == 0) return this.seconds;
        return switch (this) {
            case MATCHLOCK, HANDGONNE, LIGHT_CANNON, CULVERIN -> 1.303F;
            case ORGAN_GUN -> 0.55F;
            case NAVAL_CANNON, CANNON, BOMBARD -> 4.40F;
            case GREAT_BOMBARD -> 6.40F;
            default -> this.seconds;
        };
    }

    public float distanceGain(final double distance) {
        // Full gain up to distance 16, then falloff scaled to the range; with CANNON (range 640)
        // at distance 73.6, nearFalloff is 57.6/57.6 = 1 and gain is 1/(1+1) = 0.5, while
        // rangeCutoff fades from 1 at 480 to 0 at 640.
        final double nearFalloff = Math.max(0.0, distance - 16.0) / (this.range * 0.09);
        final double rangeCutoff = 1.0 - smoothstep(this.range * 0.75, this.range, distance);
        return (float) (rangeCutoff / (1.0 + Math.pow(nearFalloff, 1.25)));
    }

    public float distantMix(final double distance) {
        // For ranges above 80 this rises from 0 at distance 32 to 1 at min(192, 0.4 ×
        // range); for CANNON the far edge is 192, so distance 112 gives 0.5. Otherwise it stays 0.
        final double farEdge = Math.min(192.0, this.range * 0.4);
        return farEdge <= 32.0 ? 0.0F : (float) smoothstep(32.0, farEdge, distance);
    }

    private static double smoothstep(final double edge0, final double edge1, final double value) {
        // Clamps the normalised position to [0, 1] before the cubic 3x² − 2x³, so the result is
        // flat outside the edges; x = 0.5 gives 0.5.
        final double x = Math.max(0.0, Math.min(1.0, (value - edge0) / (edge1 - edge0)));
        return x * x * (3.0 - 2.0 * x);
    }

    public static float identityPitch(final Entity entity) {
        // The low 8 bits of the UUID hash (0–255) map to a pitch factor between 0.97 and 1.03, so
        // the same entity always gets the same factor.
        return 0.97F + (entity.getUUID().hashCode() & 255) / 255.0F * 0.06F;
    }

    public float randomPitch(final Entity entity) {
        // Base pitch times the entity factor, plus uniform jitter between −variation and
        // +variation.
        final float pitch = this.basePitch * identityPitch(entity)
            + (ThreadLocalRandom.current().nextFloat() * 2.0F - 1.0F) * this.variation;
        // For gunpowder the deviation from base pitch is halved; CANNON (base 1.0) with a raw
        // pitch of 1.2 ends at 1.1.
        return this.isGunpowder() ? this.basePitch + (pitch - this.basePitch) * GUNPOWDER_RANDOMNESS_SCALE : pitch;
    }

    public void playShot(final Entity entity, final Vec3 pos) {
        // Plays nothing on the client side or for a silent entity, so the sound is sent only from
        // the server.
        if (entity.level().isClientSide || entity.isSilent()) {
            return;
        }
        final var random = ThreadLocalRandom.current();
        final float pitch = this.randomPitch(entity);
        // The jitter term is at most ±0.5 × 0.075 × 0.5 = ±0.01875, so the volume stays between
        // 0.94375 and 0.98125.
        final float volume = 0.9625F + (random.nextFloat() - 0.5F) * 0.075F * GUNPOWDER_RANDOMNESS_SCALE;
        ServerPacketHandler.sendGunpowderSound(entity.level(), this, pos, entity.getSoundSource(), volume, pitch);
    }
}
