/*
 * Plays server-side combat audio for one combat unit: war cries, charge shouts, hurt and death
 * voices, and weapon slash, clash, spear and lance sounds. The owning entity calls tick every game
 * tick and calls the event hooks (charge start, melee attack, hurt, death, lance hit) as they
 * happen. Each hook checks the config, silence and life, then rolls a configured chance.
 * Per-instance tick counters space out voices and attacks, while a budget shared per level caps
 * how many voices and weapon sounds one 16-block cell can emit in 20 ticks. Charge shouts go out
 * as start and stop packets so they can be cut off; every other sound goes through
 * entity.playSound.
 */
package minelio.hundred_years_war.main.entity.utils;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.SpearManEntity;
import minelio.hundred_years_war.main.entity.entities.tags.NonCombatUnit;
import minelio.hundred_years_war.main.entity.entities.tags.RangedUnit;
import minelio.hundred_years_war.main.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.main.entity.skin.EntitySkinCatalog;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.registry.HywSoundRegistry;
import minelio.hundred_years_war.main.utils.EpicFightIntegration;
import minelio.hundred_years_war.main.utils.WeaponTypeHelper;

public final class UnitCombatSounds {
    /**
     * Entity-type tag for voiced units; only types in it get voice lines, while weapon, spear and
     * lance sounds ignore it.
     */
    private static final TagKey<EntityType<?>> HUMAN_VOICES = TagKey.create(
            Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("hundred_years_war", "human_combat_voices"));
    /**
     * Matches a digit, then m or f, an optional underscore suffix and ".png" at the end; group 1
     * picks the voice, e.g. "knight_3f_red.png" gives f.
     */
    private static final Pattern VOICE_MARKER = Pattern.compile("\\d([mf])(?:_[a-z0-9_]+)?\\.png$");
    /**
     * Keyed weakly by level, so a level's budgets can be collected with it; each inner map is
     * access-ordered so its first key is the least recently used cell.
     */
    private static final Map<Level, LinkedHashMap<Long, CellBudget>> BUDGETS = new WeakHashMap<>();

    private final BaseCombatEntity entity;
    /**
     * Earliest game tick another voice may start; playVoice and playReactionVoice only ever raise
     * it.
     */
    private long nextVoiceTick;
    /**
     * Tick until which the current voice counts as still playing; stopChargeVoice resets it to 0.
     */
    private long voiceBusyUntil;
    /**
     * Throttles melee sounds to one per 6 ticks.
     */
    private long nextAttackTick;
    /**
     * Set 6 ticks past a charge attack so the ordinary war cry in onMeleeAttack cannot follow the
     * charge reaction.
     */
    private long normalWarCryBlockedUntil;
    /**
     * -1 means no charge shout is scheduled; otherwise it holds the tick at which tick() tries to
     * play one.
     */
    private long pendingChargeTick = -1L;
    /**
     * Attack state from the previous tick, used to detect the moment an attack begins.
     */
    private boolean epicFightAttacking;
    /**
     * Stops onDeath from playing twice; every living tick clears it.
     */
    private boolean deathPlayed;
    private boolean chargeAttackPending;
    private boolean chargeVoiceActive;
    /**
     * The same set is passed to both the start and the stop charge packets.
     */
    private final Set<UUID> chargeListeners = new HashSet<>();

    public UnitCombatSounds(BaseCombatEntity entity) {
        this.entity = entity;
    }

    public boolean hasHumanVoice() {
        return entity.getType().is(HUMAN_VOICES);
    }

    private boolean enabled() {
        return !entity.level().isClientSide && !entity.isSilent() && ServerModConfig.INSTANCE.enableUnitCombatSounds;
    }

    /**
     * When disabled or dead, any charge voice is stopped before returning.
     */
    public void tick() {
        if (!enabled() || !entity.isAlive()) {
            onChargeEnded();
            return;
        }
        deathPlayed = false;
        if (!isCharging()) onChargeEnded();
        // The shout fires once it is due, but charging is checked again because the charge may
        // have ended during the delay.
        if (pendingChargeTick >= 0L && entity.level().getGameTime() >= pendingChargeTick) {
            pendingChargeTick = -1L;
            if (isCharging()) playVoice(HywSoundRegistry.unitCharge(isFemaleVoice()), 64, 140);
        }
        boolean attacking = entity.usingEpicFight() && EpicFightIntegration.isAttackingForGenericCharge(entity);
        // Only the false-to-true change calls onMeleeAttack, so an attack that lasts several ticks
        // makes one sound.
        if (attacking && !epicFightAttacking) onMeleeAttack(InteractionHand.MAIN_HAND);
        epicFightAttacking = attacking;
    }

    public void onChargeStarted() {
        if (!enabled() || !entity.isAlive() || !hasHumanVoice()) return;
        chargeAttackPending = true;
        // Schedules only when nothing is pending and the voice cooldown has passed; nextInt(9)
        // gives a delay of 0 to 8 ticks.
        if (pendingChargeTick < 0L && entity.level().getGameTime() >= nextVoiceTick
                && entity.getRandom().nextFloat()
                < probability(ServerModConfig.INSTANCE.unitChargeSoundChance, 0.15F)) {
            // Small random delay so units charging together don't shout in unison
            pendingChargeTick = entity.level().getGameTime() + entity.getRandom().nextInt(9);
        }
    }
    private boolean isCharging(){return entity.isGenericCharging()||entity instanceof Chargeable c&&c.isCharging();}
    public void onChargeEnded(){chargeAttackPending=false;stopChargeVoice();}
    /**
     * Clears any scheduled shout; if a start packet was sent, it sends the stop packet and frees
     * voiceBusyUntil so another voice can start at once.
     */
    private void stopChargeVoice(){pendingChargeTick=-1L;if(chargeVoiceActive){ServerPacketHandler.sendUnitChargeSound(entity,false,false,0F,1F,chargeListeners);chargeVoiceActive=false;voiceBusyUntil=0L;}}
    /**
     * Reacts only to the first melee hit after onChargeStarted, and only in melee mode.
     */
    public void onChargeAttack(){
        if(!enabled()||!entity.isAlive()||!chargeAttackPending||!isMeleeMode())return;
        chargeAttackPending=false;
        stopChargeVoice();
        normalWarCryBlockedUntil=entity.level().getGameTime()+6L;
        if(entity.getRandom().nextFloat()<probability(ServerModConfig.INSTANCE.unitWarCryChance,0.15F)){
            playReactionVoice(HywSoundRegistry.unitWarCry(isFemaleVoice()),56,120);
        }
    }

    /**
     * Unlike playVoice, ignores voiceBusyUntil, nextVoiceTick and the cell budget so hurt cries
     * and charge war cries can cut in, yet still pushes both cooldowns forward.
     */
    private void playReactionVoice(SoundEvent sound,int duration,int cooldown){
        float volume=volume(ServerModConfig.INSTANCE.unitVoiceVolume,0.65F);
        if(!enabled()||!hasHumanVoice()||volume<=0.0F)return;
        entity.playSound(sound,Math.min(1.0F,volume*randomVolume()),voicePitch());
        long now=entity.level().getGameTime();
        voiceBusyUntil=now+duration;
        nextVoiceTick=Math.max(nextVoiceTick,now+cooldown);
    }

    public void onMeleeAttack(InteractionHand hand) {
        if (!enabled() || !entity.isAlive() || entity instanceof NonCombatUnit || !isMeleeMode()) return;
        // Runs before the 6-tick throttle so a pending charge reaction is never skipped.
        onChargeAttack();

        long now = entity.level().getGameTime();
        if (now < nextAttackTick) return;
        nextAttackTick = now + 6L;

        ItemStack weapon = entity.getItemInHand(hand);
        // Spearmen holding a melee weapon play a thrust instead of a slash or clash.
        if (entity instanceof SpearManEntity && isMeleeWeapon(weapon)) {
            onSpearThrust(false);
        } else if (isMeleeWeapon(weapon)) {
            LivingEntity target = entity.getHywTarget();
            // Clashes need a living target that is not a ranged or siege unit.
            boolean canClash = target != null && target.isAlive()
                    && !(target instanceof RangedAttackMob) && !(target instanceof RangedUnit)
                    && !(target instanceof SiegeUnit);
            float slashChance = probability(ServerModConfig.INSTANCE.unitWeaponSlashChance, 0.15F);
            float clashChance = canClash ? probability(ServerModConfig.INSTANCE.unitWeaponClashChance, 0.15F) : 0.0F;
            // Scales the chances only when they sum past 1: slash 0.8 and clash 0.6 become about
            // 0.571 and 0.429. With 0.15 each, a roll below 0.15 slashes, 0.15 to 0.3 clashes, and
            // anything higher stays silent.
            float chanceScale = Math.max(1.0F, slashChance + clashChance);
            slashChance /= chanceScale;
            clashChance /= chanceScale;
            float weaponRoll = entity.getRandom().nextFloat();
            boolean clash = weaponRoll >= slashChance;
            float volume = clash
                    ? volume(ServerModConfig.INSTANCE.unitWeaponClashVolume, 1.0F)
                    : volume(ServerModConfig.INSTANCE.unitWeaponVolume, 1.0F);
            // claimBudget comes last so missed rolls or zero volume never use the cell's weapon
            // allowance.
            if (weaponRoll < slashChance + clashChance && volume > 0.0F && claimBudget(false)) {
                entity.playSound(clash ? HywSoundRegistry.unitWeaponClash() : HywSoundRegistry.unitWeaponSlash(),
                        Math.min(1.0F, volume * randomVolume()), 0.8F + entity.getRandom().nextFloat() * 0.4F);
            }
        }

        // No ordinary war cry while a charge shout is scheduled or just after a charge attack.
        if (pendingChargeTick < 0L && now >= normalWarCryBlockedUntil
                && entity.getRandom().nextFloat() < probability(ServerModConfig.INSTANCE.unitWarCryChance, 0.15F)) {
            playVoice(HywSoundRegistry.unitWarCry(isFemaleVoice()), 56, 120);
        }
    }

    public void onHurt() {
        if (!enabled() || !entity.isAlive() || !hasHumanVoice()) return;
        // A hit cancels any charge shout before the hurt cry is rolled.
        stopChargeVoice();
        if (entity.getRandom().nextFloat()<probability(ServerModConfig.INSTANCE.unitHurtSoundChance,0.15F)){
            playReactionVoice(HywSoundRegistry.unitHurt(isFemaleVoice()),30,50);
        }
    }
    public void onDeath() {
        // Runs even when sounds are disabled, so a charge voice still stops; the death cry reuses
        // the hurt sound and skips all cooldowns and budgets.
        onChargeEnded();
        if (deathPlayed||!enabled()||!hasHumanVoice()) return;
        deathPlayed = true;
        entity.playSound(HywSoundRegistry.unitHurt(isFemaleVoice()),
                Math.min(1.0F, volume(ServerModConfig.INSTANCE.unitVoiceVolume, 0.65F) * randomVolume()),
                voicePitch());
    }

    public void onLanceHit() {
        if (!enabled() || !entity.isAlive()) return;
        float volume = volume(ServerModConfig.INSTANCE.unitLanceHitVolume, 1.0F);
        if (volume <= 0.0F) return;
        entity.playSound(HywSoundRegistry.unitLanceHit(), Math.min(1.0F, volume * randomVolume()),
                0.8F + entity.getRandom().nextFloat() * 0.4F);
    }

    /**
     * cavalryCharge selects the light cavalry impact sound instead of the thrust.
     */
    public void onSpearThrust(boolean cavalryCharge) {
        if (!enabled() || !entity.isAlive()) return;
        float volume = volume(ServerModConfig.INSTANCE.unitSpearThrustVolume, 1.0F);
        if (volume <= 0.0F) return;
        entity.playSound(cavalryCharge?HywSoundRegistry.unitLightCavalryImpact():HywSoundRegistry.unitSpearThrust(), Math.min(1.0F, volume * randomVolume()),
                0.8F + entity.getRandom().nextFloat() * 0.4F);
    }

    private boolean isMeleeMode() {
        // Non-ranged entities are always in melee mode; ranged ones only when they can switch and
        // are not using ranged attacks.
        return !(entity instanceof RangedAttackMob)
                || (entity instanceof MeleeCapableRangedAttacker melee && !melee.isUsingRanged());
    }

    private static boolean isMeleeWeapon(ItemStack stack) {
        // Bows, crossbows and shields are excluded even if another check would class them as
        // melee.
        return !stack.isEmpty()
                && !WeaponTypeHelper.isBowLikeWeapon(stack)
                && !WeaponTypeHelper.isCrossbowLikeWeapon(stack)
                && !WeaponTypeHelper.isShieldLikeItem(stack)
                && (WeaponTypeHelper.isSingleHandedMeleeWeapon(stack)
                || WeaponTypeHelper.isTwoHandedWeapon(stack)
                || WeaponTypeHelper.isLanceLikeWeapon(stack));
    }

    private void playVoice(SoundEvent sound, int duration, int cooldown) {
        long now = entity.level().getGameTime();
        float volume = volume(ServerModConfig.INSTANCE.unitVoiceVolume, 0.65F);
        // The budget is claimed last, so a voice blocked by busy time or cooldown does not use the
        // cell's allowance.
        if (!enabled() || !hasHumanVoice() || volume <= 0.0F || now < voiceBusyUntil || now < nextVoiceTick || !claimBudget(true)) return;
        // Compared by reference against the charge sound for the same voice; only the charge shout
        // goes by packet so that it can be stopped.
        if(sound==HywSoundRegistry.unitCharge(isFemaleVoice())){
            ServerPacketHandler.sendUnitChargeSound(entity,true,isFemaleVoice(),Math.min(1F,volume*randomVolume()),voicePitch(),chargeListeners);
            chargeVoiceActive=true;
        } else entity.playSound(sound, Math.min(1.0F, volume * randomVolume()), voicePitch());
        voiceBusyUntil = now + duration;
        // Adds 0 to 40 random ticks, so a war cry with cooldown 120 delays the next voice by 120
        // to 160 ticks.
        nextVoiceTick = Math.max(nextVoiceTick, now + cooldown + entity.getRandom().nextInt(41));
    }

    /**
     * Checks the chosen skin path first, then the default texture path; with no marker in either,
     * the voice is female only for defaults under the wood-elf archer folder.
     */
    private boolean isFemaleVoice() {
        String selected = entity.hasCustomSkin() ? entity.getCustomSkinId() : entity.getAssignedPackSkinId();
        String selectedPath = EntitySkinCatalog.parseSkinId(selected).map(EntitySkinCatalog.ParsedSkinId::relativePath).orElse("");
        Matcher selectedMarker = VOICE_MARKER.matcher(selectedPath);
        if (selectedMarker.find()) return "f".equals(selectedMarker.group(1));
        String defaultPath = EntitySkinCatalog.getDefaultTextureRelativePath(entity);
        Matcher defaultMarker = VOICE_MARKER.matcher(defaultPath);
        if (defaultMarker.find()) return "f".equals(defaultMarker.group(1));
        return defaultPath.startsWith("wood_elf/wood_elf_archer/");
    }

    private float voicePitch() {
        // Stable per-entity base pitch derived from the UUID, plus slight random jitter
        float identity = (entity.getUUID().hashCode() & 1023) / 1023.0F;
        // hashCode & 1023 gives 0 to 1023, so the base is 0.88 to 1.12 and the jitter is plus or
        // minus 0.05.
        return 0.88F + identity * 0.24F + (entity.getRandom().nextFloat() - 0.5F) * 0.1F;
    }

    private float randomVolume() {
        // Gives 0.775 to 1.075; callers clamp the product to 1.
        return 0.775F + entity.getRandom().nextFloat() * 0.3F;
    }

    private static float volume(double value, float fallback) {
        // Clamps finite values to 0 to 1, e.g. 1.5 becomes 1.0; NaN or infinity falls back.
        return Double.isFinite(value) ? (float) Math.max(0.0D, Math.min(1.0D, value)) : fallback;
    }

    private static float probability(double value, float fallback) {
        return volume(value, fallback);
    }

    // Caps voices and weapon sounds per 16x16 block cell within a 20-tick window
    private boolean claimBudget(boolean voice) {
        // Cells are 16 blocks wide: block (-20, 35) lies in cell (-2, 2) because the shift rounds
        // down.
        long now = entity.level().getGameTime();
        int cellX = entity.blockPosition().getX() >> 4;
        int cellZ = entity.blockPosition().getZ() >> 4;
        // cellX fills the high 32 bits and cellZ is masked to the low 32, so a negative Z cannot
        // sign-extend over X.
        long key = (((long) cellX) << 32) ^ (cellZ & 0xFFFFFFFFL);
        LinkedHashMap<Long, CellBudget> cells = BUDGETS.computeIfAbsent(entity.level(),
                ignored -> new LinkedHashMap<>(64, 0.75F, true));
        CellBudget budget = cells.computeIfAbsent(key, ignored -> new CellBudget());
        // Lookup counts as access, so the current cell is newest and eviction removes the least
        // recently used one once the map passes 512 cells.
        if (cells.size() > 512) cells.remove(cells.keySet().iterator().next());
        // Starts a new window after 20 ticks, or when the game time is earlier than the window
        // start.
        if (now < budget.windowStart || now - budget.windowStart >= 20L) {
            budget.windowStart = now;
            budget.voices = 0;
            budget.weapons = 0;
        }
        // Post-increment allows 2 voices and 12 weapon sounds per window; denied claims still
        // raise the counter.
        if (voice) return budget.voices++ < 2;
        return budget.weapons++ < 12;
    }

    /**
     * Window start and counts for one cell, reset together when the window expires.
     */
    private static final class CellBudget {
        private long windowStart;
        private int voices;
        private int weapons;
    }
}
