/*
 * Applies server-sent Better Combat events on the client. Each public handler first resolves the
 * entity id in the current client level, and it drops the event when there is no level or no
 * matching entity. It then plays or stops an attack animation, plays a swing sound scaled by the
 * client's volume setting, stores a combo count, or spawns slash particles. Particle spawning
 * reaches the particle add-on only through class names and reflection: it reads per-animation
 * settings from the add-on's loader singleton and builds one slash effect per setting, placed in
 * front of the attacker. The handlers keep no state of their own, and every call reads Minecraft's
 * current level.
 */
package minelio.hundred_years_war.client.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

import net.bettercombat.client.BetterCombatClientMod;
import net.bettercombat.client.animation.PlayerAttackAnimatable;
import net.bettercombat.logic.AnimatedHand;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

public final class BetterCombatClientCompatBridge {
    /**
     * Fully qualified add-on type names are resolved with Class.forName on every particle event,
     * not linked at compile time. A missing add-on therefore surfaces as ClassNotFoundException
     * inside handleAttackParticle, where it is caught.
     */
    private static final String BC_PARTICLE_SETTINGS_LOADER_CLASS =
            "malfu.bc_particle.config.ParticleSettingsLoader";
    private static final String BC_PARTICLE_MOD_PARTICLES_CLASS =
            "malfu.bc_particle.particle.ModParticles";
    private static final String BC_PARTICLE_SLASH_EFFECT_CLASS =
            "malfu.bc_particle.particle.parameters.SlashParticleEffect";

    private BetterCombatClientCompatBridge() {
    }

    /**
     * Only entities implementing PlayerAttackAnimatable react, and others are skipped silently.
     * When stop is true, only length is passed on, and the name, hand and upswing are ignored.
     */
    public static void handleAttackAnimation(int entityId,
                                             boolean stop,
                                             int animatedHandId,
                                             String animationName,
                                             float length,
                                             float upswing) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        Entity entity = level.getEntity(entityId);
        if (entity instanceof PlayerAttackAnimatable animatable) {
            if (stop) {
                animatable.stopAttackAnimation(length);
            } else {
                // The hand id goes through resolveAnimatedHand, so an unknown id plays on the main
                // hand.
                animatable.playAttackAnimation(animationName, resolveAnimatedHand(animatedHandId), length, upswing);
            }
        }
    }

    /**
     * The sound plays at the given coordinates, not at the entity's position. The entity must
     * still exist on the client because it supplies the sound source category.
     */
    public static void handleAttackSound(int entityId,
                                         double x,
                                         double y,
                                         double z,
                                         String soundId,
                                         float volume,
                                         float pitch,
                                         long seed) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        // A configured swing volume of 0 mutes these sounds before any id parsing or registry
        // lookup.
        if (level == null || BetterCombatClientMod.config.weaponSwingSoundVolume == 0) {
            return;
        }

        Entity entity = level.getEntity(entityId);
        if (entity == null) {
            return;
        }

        // tryParse returns null for a malformed id, and then nothing plays.
        ResourceLocation soundLocation = ResourceLocation.tryParse(soundId);
        if (soundLocation == null) {
            return;
        }

        SoundEvent soundEvent = BuiltInRegistries.SOUND_EVENT.get(soundLocation);
        if (soundEvent == null) {
            return;
        }
        int configVolume = BetterCombatClientMod.config.weaponSwingSoundVolume;
        // The config value is a percentage, clamped to 0..100 and applied as a factor. For
        // example, volume 0.8 with config 50 gives 0.8 * 0.5 = 0.4, while config 150 is treated as
        // 100 and keeps 0.8.
        float finalVolume = volume * (Math.min(Math.max(configVolume, 0), 100) / 100.0F);
        // The final true is playLocalSound's distance-delay flag, so distant listeners hear the
        // swing later.
        level.playLocalSound(x, y, z, soundEvent, entity.getSoundSource(), finalVolume, pitch, true);
    }

    /**
     * Ids that resolve to anything other than a BaseCombatEntity are ignored, so the count is
     * dropped.
     */
    public static void handleComboSync(int entityId, int comboCount) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        Entity entity = level.getEntity(entityId);
        if (entity instanceof BaseCombatEntity baseCombatEntity) {
            baseCombatEntity.setComboCount(comboCount);
        }
    }

    /**
     * Spawns every particle configured for animationName around a BaseCombatEntity. Any
     * reflective, runtime or linkage failure, including an absent add-on, ends the call quietly,
     * possibly after some particles of the list were already added.
     */
    public static void handleAttackParticle(int entityId,
                                            int animatedHandId,
                                            String animationName,
                                            float weaponRange,
                                            boolean light,
                                            String colorHex,
                                            String colorHexSec) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        Entity entity = level.getEntity(entityId);
        if (!(entity instanceof BaseCombatEntity baseCombatEntity)) {
            return;
        }

        try {
            List<?> settings = getParticleSettings(animationName);
            if (settings == null || settings.isEmpty()) {
                return;
            }

            // applyVisualRotationForRender runs with this frame's partial tick before any spawn,
            // and the finally block makes restoreVisualRotationAfterRender run even if a spawn
            // throws. The yaw and pitch read in spawnAttackParticle are those in effect between
            // the two calls.
            float partialTick = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
            baseCombatEntity.applyVisualRotationForRender(partialTick);
            try {
                for (Object setting : settings) {
                    // Id 1 means off hand, as in resolveAnimatedHand; two-handed (2) is handled
                    // like the main hand here.
                    spawnAttackParticle(level, baseCombatEntity, setting,
                            animatedHandId == 1, weaponRange, light, colorHex, colorHexSec);
                }
            } finally {
                baseCombatEntity.restoreVisualRotationAfterRender();
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            // Particle compatibility is optional; failures are ignored.
        }
    }

    /**
     * Wire id mapping: 1 is off hand, 2 is two-handed, and every other value, including 0 and
     * negatives, is main hand.
     */
    private static AnimatedHand resolveAnimatedHand(int animatedHandId) {
        return switch (animatedHandId) {
            case 1 -> AnimatedHand.OFF_HAND;
            case 2 -> AnimatedHand.TWO_HANDED;
            default -> AnimatedHand.MAIN_HAND;
        };
    }

    /**
     * Reads the loader's static INSTANCE field and calls getSettings(String) on it; both members
     * are made accessible so non-public ones also work. A result that is not a List becomes null,
     * which the caller treats like an empty list.
     */
    private static List<?> getParticleSettings(String animationName) throws ReflectiveOperationException {
        Class<?> loaderClass = Class.forName(BC_PARTICLE_SETTINGS_LOADER_CLASS);
        Field instanceField = loaderClass.getDeclaredField("INSTANCE");
        instanceField.setAccessible(true);
        Object loader = instanceField.get(null);
        Method getSettings = loaderClass.getDeclaredMethod("getSettings", String.class);
        getSettings.setAccessible(true);
        Object settings = getSettings.invoke(loader, animationName);
        return settings instanceof List<?> list ? list : null;
    }

    /**
     * Builds and adds one slash effect from a single setting object, whose values are read through
     * no-argument methods looked up by name. The effect is placed ahead of the entity by half the
     * weapon range (at least 0.35) plus zAddition, shifted sideways by xAddition, and raised to
     * 60% of the entity's height plus yAddition.
     */
    private static void spawnAttackParticle(ClientLevel level,
                                            BaseCombatEntity entity,
                                            Object setting,
                                            boolean offhand,
                                            float weaponRange,
                                            boolean light,
                                            String colorHex,
                                            String colorHexSec) throws ReflectiveOperationException {
        // A non-String result comes back as an empty string, which getParticleType turns into
        // null, so this setting is skipped.
        String particleName = getString(setting, "particleType");
        ParticleType<?> particleType = getParticleType(particleName);
        if (particleType == null) {
            return;
        }

        float zAddition = getFloat(setting, "zAddition");
        float xAddition = getFloat(setting, "xAddition");
        float yAddition = getFloat(setting, "yAddition");
        float localYaw = getFloat(setting, "localYaw");
        float pitchAddition = getFloat(setting, "pitchAddition");
        float rollSet = getFloat(setting, "rollSet");

        float visualYaw = entity.getYRot();
        float visualPitch = entity.getXRot();
        Vec3 forward = forwardFromYaw(visualYaw);
        // Near-zero vectors fall back to +Z, so the normalize and the sideways vector below never
        // work from a degenerate direction.
        if (forward.lengthSqr() < 0.0001D) {
            forward = new Vec3(0, 0, 1);
        }
        Vec3 horizontalForward = new Vec3(forward.x, 0, forward.z).normalize();
        if (horizontalForward.lengthSqr() < 0.0001D) {
            horizontalForward = new Vec3(0, 0, 1);
        }
        // right is the horizontal forward turned 90 degrees about Y; forward (0,0,1) gives right
        // (-1,0,0). The off hand mirrors it, so xAddition shifts toward the other side.
        Vec3 right = new Vec3(-horizontalForward.z, 0, horizontalForward.x);
        if (offhand) {
            right = right.scale(-1.0D);
        }

        // Worked example: weaponRange 3 gives max(0.35, 1.5) = 1.5, and zAddition 0.2 then makes
        // 1.7 blocks ahead. weaponRange 0.5 gives max(0.35, 0.25) = 0.35.
        double forwardDistance = Math.max(0.35F, weaponRange * 0.5F) + zAddition;
        double x = entity.getX() + horizontalForward.x * forwardDistance + right.x * xAddition;
        double y = entity.getY(0.6D) + yAddition;
        double z = entity.getZ() + horizontalForward.z * forwardDistance + right.z * xAddition;

        Class<?> effectClass = Class.forName(BC_PARTICLE_SLASH_EFFECT_CLASS);
        // The constructor is matched by this exact parameter list. Any difference throws
        // NoSuchMethodException, which ends the whole particle event.
        Constructor<?> constructor = effectClass.getConstructor(
                ParticleType.class,
                float.class,
                float.class,
                float.class,
                float.class,
                float.class,
                boolean.class,
                String.class
        );
        // Particle names starting with "bot", in any letter case, take the secondary colour, and
        // all others take the primary.
        String color = particleName.toLowerCase(Locale.ROOT).startsWith("bot") ? colorHexSec : colorHex;
        // Arguments in constructor order are: visual pitch plus pitchAddition, visual yaw, the
        // setting's local yaw, roll, weapon range clamped to at least 0.5, the light flag, and the
        // chosen colour.
        Object effect = constructor.newInstance(
                particleType,
                visualPitch + pitchAddition,
                visualYaw,
                localYaw,
                rollSet,
                Math.max(0.5F, weaponRange),
                light,
                color
        );
        // The particle is added with zero velocity. If the effect is not a ParticleOptions, the
        // cast throws ClassCastException, which the outer catch absorbs.
        level.addParticle((ParticleOptions) effect, x, y, z, 0.0D, 0.0D, 0.0D);
    }

    /**
     * Converts a yaw in degrees to a horizontal unit vector: yaw 0 gives (0,0,1) and yaw 90 gives
     * (-1,0,0).
     */
    private static Vec3 forwardFromYaw(float yaw) {
        double yawRadians = Math.toRadians(yaw);
        return new Vec3(-Math.sin(yawRadians), 0.0D, Math.cos(yawRadians));
    }

    /**
     * Maps a particle name to a static field of the add-on's particle class by removing spaces,
     * underscores and hyphens and upper-casing the rest, so "a-b c_d" becomes "ABCD". A blank name
     * or a value that is not a ParticleType yields null, while an unknown field throws
     * NoSuchFieldException.
     */
    private static ParticleType<?> getParticleType(String particleName) throws ReflectiveOperationException {
        if (particleName == null || particleName.isBlank()) {
            return null;
        }
        String fieldName = particleName
                .replace(" ", "")
                .replace("_", "")
                .replace("-", "")
                .toUpperCase(Locale.ROOT);
        Field field = Class.forName(BC_PARTICLE_MOD_PARTICLES_CLASS).getDeclaredField(fieldName);
        field.setAccessible(true);
        Object value = field.get(null);
        return value instanceof ParticleType<?> particleType ? particleType : null;
    }

    /**
     * getDeclaredMethod only finds methods declared on the setting's own class, not inherited
     * ones. A result that is not a String, including null, reads as an empty string.
     */
    private static String getString(Object target, String methodName) throws ReflectiveOperationException {
        Method method = target.getClass().getDeclaredMethod(methodName);
        method.setAccessible(true);
        Object value = method.invoke(target);
        return value instanceof String string ? string : "";
    }

    /**
     * Uses the same lookup as getString. Any Number is converted to float, and anything else,
     * including null, reads as 0.
     */
    private static float getFloat(Object target, String methodName) throws ReflectiveOperationException {
        Method method = target.getClass().getDeclaredMethod(methodName);
        method.setAccessible(true);
        Object value = method.invoke(target);
        return value instanceof Number number ? number.floatValue() : 0.0F;
    }
}
