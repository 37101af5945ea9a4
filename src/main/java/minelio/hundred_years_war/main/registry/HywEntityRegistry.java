/*
 * Declares the entity types of the hundred_years_war namespace on one NeoForge DeferredRegister
 * and supplies attribute sets for them when the game collects attributes. Each public static field
 * holds the Supplier returned by ENTITY_TYPES.register. Its lambda builds the EntityType, with
 * hitbox size, tracking range and update interval, only when the entity registry is filled, so the
 * fields are empty handles until then. Three compile-time flags decide whether the boss, East
 * Asian and naval entries are registered at all, and a skipped entry's field is null.
 * isDisabledContent lets callers ask, by id string, whether an entity belongs to one of those
 * skipped groups. registerAttributes runs later on the mod bus and resolves the holders with get()
 * to pair each type with its attributes.
 */
package minelio.hundred_years_war.main.registry;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

import minelio.hundred_years_war.main.entity.entities.ArcherEntity;
import minelio.hundred_years_war.main.entity.entities.BreederEntity;
import minelio.hundred_years_war.main.entity.entities.CraftsmanEntity;
import minelio.hundred_years_war.main.entity.entities.CrossbowmanEntity;
import minelio.hundred_years_war.main.entity.entities.FarmerEntity;
import minelio.hundred_years_war.main.entity.entities.FisherEntity;
import minelio.hundred_years_war.main.entity.entities.HandgonneManEntity;
import minelio.hundred_years_war.main.entity.entities.HywCamelEntity;
import minelio.hundred_years_war.main.entity.entities.HywFastZombieEntity;
import minelio.hundred_years_war.main.entity.entities.HywGiantEntity;
import minelio.hundred_years_war.main.entity.entities.HywHorseEntity;
import minelio.hundred_years_war.main.entity.entities.HywSkeletonArcherEntity;
import minelio.hundred_years_war.main.entity.entities.HywSkeletonEntity;
import minelio.hundred_years_war.main.entity.entities.HywSkeletonHorseEntity;
import minelio.hundred_years_war.main.entity.entities.HywSkeletonLightCavalryEntity;
import minelio.hundred_years_war.main.entity.entities.HywSkeletonMountedArcherEntity;
import minelio.hundred_years_war.main.entity.entities.HywSkeletonSiegeEngineerEntity;
import minelio.hundred_years_war.main.entity.entities.HywWitherSkeletonEntity;
import minelio.hundred_years_war.main.entity.entities.HywZombieEntity;
import minelio.hundred_years_war.main.entity.entities.LumberjackEntity;
import minelio.hundred_years_war.main.entity.entities.MatchlockManEntity;
import minelio.hundred_years_war.main.entity.entities.MilitiaEntity;
import minelio.hundred_years_war.main.entity.entities.MinerEntity;
import minelio.hundred_years_war.main.entity.entities.PorterEntity;
import minelio.hundred_years_war.main.entity.entities.PriestEntity;
import minelio.hundred_years_war.main.entity.entities.RecruitmentFlagEntity;
import minelio.hundred_years_war.main.entity.entities.ShieldmanEntity;
import minelio.hundred_years_war.main.entity.entities.SiegeEngineerEntity;
import minelio.hundred_years_war.main.entity.entities.SpearManEntity;
import minelio.hundred_years_war.main.entity.entities.WarriorEntity;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditArcherEntity;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditBeastlordEntity;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditBeastmasterEntity;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditBrownBearEntity;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditCavalryEntity;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditCrossbowmanEntity;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditDemolitionistEntity;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditExecutionerEntity;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditHandgonneManEntity;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditKnifeThrowerEntity;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditMatchlockManEntity;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditMountedArcherEntity;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditRaiderEntity;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditShieldAxemanEntity;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditSiegeEngineerEntity;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditSoldierEliteEntity;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditSoldierEntity;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditWarHoundEntity;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderArcherEntity;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderAssassinChiefEntity;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderAssassinEntity;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderBossEntity;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderCamelArcherEntity;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderCamelLancerEntity;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderCommanderEntity;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderCrossbowmanEntity;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderEntity;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderGoldenCavalryEntity;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderHandgonneManEntity;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderHeavyCamelCavalryEntity;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderMatchlockManEntity;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderSandDancerEntity;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderShieldmanEntity;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderSiegeEngineerEntity;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderSoldierEntity;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderSpearManEntity;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderWarriorEntity;
import minelio.hundred_years_war.main.entity.entities.eastasia.ChineseArcherEntity;
import minelio.hundred_years_war.main.entity.entities.eastasia.ChineseCrossbowmanEntity;
import minelio.hundred_years_war.main.entity.entities.eastasia.ChineseFireLancerEntity;
import minelio.hundred_years_war.main.entity.entities.eastasia.ChineseGrenadeEntity;
import minelio.hundred_years_war.main.entity.entities.eastasia.ChineseGrenadierEntity;
import minelio.hundred_years_war.main.entity.entities.eastasia.ChineseHandgonneManEntity;
import minelio.hundred_years_war.main.entity.entities.eastasia.ChineseImperialOfficialEntity;
import minelio.hundred_years_war.main.entity.entities.eastasia.ChineseLancerEntity;
import minelio.hundred_years_war.main.entity.entities.eastasia.ChineseLightCavalryEntity;
import minelio.hundred_years_war.main.entity.entities.eastasia.ChinesePalaceGuardEntity;
import minelio.hundred_years_war.main.entity.entities.eastasia.ChineseSpearManEntity;
import minelio.hundred_years_war.main.entity.entities.eastasia.ChineseZhugeCrossbowmanEntity;
import minelio.hundred_years_war.main.entity.entities.eastasia.JapaneseBuddhistMonkEntity;
import minelio.hundred_years_war.main.entity.entities.eastasia.JapaneseHandcannoneerEntity;
import minelio.hundred_years_war.main.entity.entities.eastasia.JapaneseHorsemanEntity;
import minelio.hundred_years_war.main.entity.entities.eastasia.JapaneseKatanaBannermanEntity;
import minelio.hundred_years_war.main.entity.entities.eastasia.JapaneseMountedSamuraiEntity;
import minelio.hundred_years_war.main.entity.entities.eastasia.JapaneseOnnaBugeishaEntity;
import minelio.hundred_years_war.main.entity.entities.eastasia.JapaneseOnnaMushaEntity;
import minelio.hundred_years_war.main.entity.entities.eastasia.JapaneseOzutsuEntity;
import minelio.hundred_years_war.main.entity.entities.eastasia.JapaneseSamuraiEntity;
import minelio.hundred_years_war.main.entity.entities.eastasia.JapaneseShinobiEntity;
import minelio.hundred_years_war.main.entity.entities.eastasia.JapaneseShintoPriestEntity;
import minelio.hundred_years_war.main.entity.entities.eastasia.JapaneseSpearManEntity;
import minelio.hundred_years_war.main.entity.entities.eastasia.JapaneseUmaBannermanEntity;
import minelio.hundred_years_war.main.entity.entities.eastasia.JapaneseYumiAshigaruEntity;
import minelio.hundred_years_war.main.entity.entities.eastasia.JapaneseYumiBannermanEntity;
import minelio.hundred_years_war.main.entity.entities.english.EnglishArcherEntity;
import minelio.hundred_years_war.main.entity.entities.english.EnglishArmoredKnightEntity;
import minelio.hundred_years_war.main.entity.entities.english.EnglishCrossbowmanEntity;
import minelio.hundred_years_war.main.entity.entities.english.EnglishHandgonneManEntity;
import minelio.hundred_years_war.main.entity.entities.english.EnglishLightCavalryEntity;
import minelio.hundred_years_war.main.entity.entities.english.EnglishLongbowmanEntity;
import minelio.hundred_years_war.main.entity.entities.english.EnglishMonkEntity;
import minelio.hundred_years_war.main.entity.entities.english.EnglishShieldmanEntity;
import minelio.hundred_years_war.main.entity.entities.english.EnglishSiegeEngineerEntity;
import minelio.hundred_years_war.main.entity.entities.english.EnglishSpearManEntity;
import minelio.hundred_years_war.main.entity.entities.english.EnglishWynguardRangerEntity;
import minelio.hundred_years_war.main.entity.entities.french.FrenchArcherEntity;
import minelio.hundred_years_war.main.entity.entities.french.FrenchCrossbowmanEntity;
import minelio.hundred_years_war.main.entity.entities.french.FrenchHandgonneManEntity;
import minelio.hundred_years_war.main.entity.entities.french.FrenchLightCavalryEntity;
import minelio.hundred_years_war.main.entity.entities.french.FrenchMatchlockManEntity;
import minelio.hundred_years_war.main.entity.entities.french.FrenchMonkEntity;
import minelio.hundred_years_war.main.entity.entities.french.FrenchRoyalKnightEntity;
import minelio.hundred_years_war.main.entity.entities.french.FrenchShieldCrossbowmanEntity;
import minelio.hundred_years_war.main.entity.entities.french.FrenchShieldmanEntity;
import minelio.hundred_years_war.main.entity.entities.french.FrenchSiegeEngineerEntity;
import minelio.hundred_years_war.main.entity.entities.french.FrenchSpearManEntity;
import minelio.hundred_years_war.main.entity.entities.gate.CastleGateEntity;
import minelio.hundred_years_war.main.entity.entities.mounted.MountedArcherRiderEntity;
import minelio.hundred_years_war.main.entity.entities.mounted.MountedLancerRiderEntity;
import minelio.hundred_years_war.main.entity.entities.mounted.MountedLightLancerRiderEntity;
import minelio.hundred_years_war.main.entity.entities.mounted.MountedMatchlockManEntity;
import minelio.hundred_years_war.main.entity.entities.navy.ChineseBaochuanEntity;
import minelio.hundred_years_war.main.entity.entities.navy.ChineseJunkEntity;
import minelio.hundred_years_war.main.entity.entities.navy.ChineseTransportShipEntity;
import minelio.hundred_years_war.main.entity.entities.navy.ChineseWarJunkEntity;
import minelio.hundred_years_war.main.entity.entities.navy.EnglishCarrackEntity;
import minelio.hundred_years_war.main.entity.entities.navy.EnglishGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.EnglishHulkEntity;
import minelio.hundred_years_war.main.entity.entities.navy.EnglishTransportShipEntity;
import minelio.hundred_years_war.main.entity.entities.navy.FrenchCarrackEntity;
import minelio.hundred_years_war.main.entity.entities.navy.FrenchGalleassEntity;
import minelio.hundred_years_war.main.entity.entities.navy.FrenchGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.FrenchTransportShipEntity;
import minelio.hundred_years_war.main.entity.entities.navy.FrenchWarCogEntity;
import minelio.hundred_years_war.main.entity.entities.navy.GalleyLayout;
import minelio.hundred_years_war.main.entity.entities.navy.JapaneseAtakebuneEntity;
import minelio.hundred_years_war.main.entity.entities.navy.JapaneseJunkEntity;
import minelio.hundred_years_war.main.entity.entities.navy.JapaneseTransportShipEntity;
import minelio.hundred_years_war.main.entity.entities.navy.JapaneseWarJunkEntity;
import minelio.hundred_years_war.main.entity.entities.pavise.PaviseEntity;
import minelio.hundred_years_war.main.entity.entities.projectile.BulletEntity;
import minelio.hundred_years_war.main.entity.entities.projectile.CannonballEntity;
import minelio.hundred_years_war.main.entity.entities.projectile.CulverinBallEntity;
import minelio.hundred_years_war.main.entity.entities.projectile.FixedBallistaBoltEntity;
import minelio.hundred_years_war.main.entity.entities.projectile.GreatCannonBallEntity;
import minelio.hundred_years_war.main.entity.entities.projectile.MangonelsBulletEntity;
import minelio.hundred_years_war.main.entity.entities.projectile.RocketEntity;
import minelio.hundred_years_war.main.entity.entities.projectile.SoulCoffinBoltEntity;
import minelio.hundred_years_war.main.entity.entities.projectile.SpringaldBulletEntity;
import minelio.hundred_years_war.main.entity.entities.projectile.ThrowingKnifeEntity;
import minelio.hundred_years_war.main.entity.entities.projectile.TrebuchetsBulletEntity;
import minelio.hundred_years_war.main.entity.entities.puppets.BowPuppetEntity;
import minelio.hundred_years_war.main.entity.entities.puppets.CrossbowPuppetEntity;
import minelio.hundred_years_war.main.entity.entities.puppets.MeleePuppetEntity;
import minelio.hundred_years_war.main.entity.entities.siege.BatteringRamEntity;
import minelio.hundred_years_war.main.entity.entities.siege.BombardEntity;
import minelio.hundred_years_war.main.entity.entities.siege.CannonEntity;
import minelio.hundred_years_war.main.entity.entities.siege.CulverinEntity;
import minelio.hundred_years_war.main.entity.entities.siege.FixedBallistaEntity;
import minelio.hundred_years_war.main.entity.entities.siege.GreatBombardEntity;
import minelio.hundred_years_war.main.entity.entities.siege.LightCannonEntity;
import minelio.hundred_years_war.main.entity.entities.siege.MangonelsEntity;
import minelio.hundred_years_war.main.entity.entities.siege.NestOfBeesEntity;
import minelio.hundred_years_war.main.entity.entities.siege.RibauldequinEntity;
import minelio.hundred_years_war.main.entity.entities.siege.SiegeTowerEntity;
import minelio.hundred_years_war.main.entity.entities.siege.SoulCoffinEntity;
import minelio.hundred_years_war.main.entity.entities.siege.SpringaldEntity;
import minelio.hundred_years_war.main.entity.entities.siege.TrebuchetsEntity;
import minelio.hundred_years_war.main.entity.entities.undead.UndeadLordEntity;
import minelio.hundred_years_war.main.entity.entities.woodelf.WoodElfArcherEntity;
import minelio.hundred_years_war.main.entity.entities.woodelf.WoodElfSiegeEngineerEntity;
import minelio.hundred_years_war.main.entity.entities.woodelf.WoodElfWarriorEntity;

@EventBusSubscriber(modid = "hundred_years_war", bus = EventBusSubscriber.Bus.MOD)
public class HywEntityRegistry {
    // Content behind a disabled flag is not registered and its holder stays null.
    public static final boolean REGISTER_NEW_BOSS_CONTENT = false;
    /**
     * This is a compile-time constant like the boss flag above. While it is false, every ternary
     * guarded by it yields null and its register call never runs. So ROCKET, NEST_OF_BEES,
     * CHINESE_GRENADE_PROJECTILE and the non-ship CHINESE_ and JAPANESE_ fields hold null, and
     * their ids are absent from the entity registry.
     */
    public static final boolean REGISTER_EAST_ASIAN_CONTENT = false;
    /**
     * Guards the seventeen ship entries. Those are the same ids that the switch in
     * isDisabledContent reports as disabled. Each ship reads its hitbox from GalleyLayout inside
     * its lambda, so while this is false those lambdas never run and every ship field stays null.
     */
    public static final boolean REGISTER_NAVAL_CONTENT = false;
    /**
     * Every holder below calls register on this field during static initialization. That runs in
     * textual order, so this declaration must stay above them; placed lower, it would still be
     * null at the first register call and class loading would fail. The namespace given here
     * prefixes each registered name, giving ids such as hundred_years_war:pavise. Passing the same
     * name to register twice throws, which also aborts class initialization.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "hundred_years_war");

    /**
     * MISC category with a one-block cube hitbox. A tracking range of 16 chunks reaches about 256
     * blocks at full entity distance. updateInterval(1) sends position updates every tick instead
     * of the builder's default of every third tick. fireImmune keeps fire and lava damage from
     * hurting it. registerAttributes has no line for this type. Calling get() on this or any
     * holder before the entity registry has been populated fails, because the holder is not yet
     * bound.
     */
    public static final Supplier<EntityType<CastleGateEntity>> CASTLE_GATE = ENTITY_TYPES.register("castle_gate",
            () -> EntityType.Builder.of(CastleGateEntity::new, MobCategory.MISC)
                    .sized(1.0F, 1.0F)
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .fireImmune()
                    .build("hundred_years_war:castle_gate"));

    /**
     * The box is 0.875 wide and 1.375 tall, so it covers 0.875 by 0.875 blocks of ground, and the
     * default eye height of 85% of the height puts its eyes near 1.17. updateInterval(20) sends
     * movement once per second, the least frequent rate in this class. Its attributes are the only
     * ones built directly with build() instead of going through
     * HywAttributes.buildBaseCombatAttributes.
     */
    public static final Supplier<EntityType<PaviseEntity>> PAVISE = ENTITY_TYPES.register("pavise",
            () -> EntityType.Builder.of(PaviseEntity::new, MobCategory.MISC)
                    .sized(0.875F, 1.375F)
                    .clientTrackingRange(10)
                    .updateInterval(20)
                    .build("hundred_years_war:pavise"));

    /**
     * Although it is in the MISC category, registerAttributes still gives it attributes from
     * createRecruitmentFlagAttributes. The category only groups the type for vanilla spawning
     * rules and does not decide whether attributes are needed. No updateInterval call is made, so
     * it keeps the default.
     */
    public static final Supplier<EntityType<RecruitmentFlagEntity>> RECRUITMENT_FLAG = ENTITY_TYPES.register("recruitment_flag",
            () -> EntityType.Builder.of(RecruitmentFlagEntity::new, MobCategory.MISC)
                    .sized(0.9F, 1.65F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:recruitment_flag"));

    /**
     * The registry name is hyw_horse, not horse. Saved entities and commands use that name, while
     * code uses the field name HORSE. The 1.39648439 by 1.6 box matches the vanilla horse's size,
     * and HYW_SKELETON_HORSE further down reuses exactly these numbers.
     */
    public static final Supplier<EntityType<HywHorseEntity>> HORSE = ENTITY_TYPES.register("hyw_horse",
            () -> EntityType.Builder.of(HywHorseEntity::new, MobCategory.CREATURE)
                    .sized(1.39648439F, 1.6F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:hyw_horse"));

    /**
     * Registered as hyw_camel, with a box 1.7 wide and 2.375 tall; at 85% of the height its eyes
     * sit near 2.02. Tracking and update settings are left at the common values used by the
     * creatures here.
     */
    public static final Supplier<EntityType<HywCamelEntity>> CAMEL = ENTITY_TYPES.register("hyw_camel",
            () -> EntityType.Builder.of(HywCamelEntity::new, MobCategory.CREATURE)
                    .sized(1.7F, 2.375F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:hyw_camel"));

    /**
     * The first of many entries sized 0.6 by 1.8. That is also the size EntityType.Builder starts
     * with, so for these entries sized() restates the default, and the default eye height works
     * out to 1.8 × 0.85 = 1.53. CREATURE is the vanilla category used for passive-animal spawn
     * limits; on its own it does not make a mob hostile or friendly.
     */
    public static final Supplier<EntityType<SiegeEngineerEntity>> SIEGE_ENGINEER = ENTITY_TYPES.register("siege_engineer",
            () -> EntityType.Builder.of(SiegeEngineerEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:siege_engineer"));

    /**
     * A tracking range of 10 chunks reaches about 160 blocks at full entity distance. With no
     * updateInterval call, movement goes out every third tick, about 6.7 times a second. Most
     * CREATURE entries below share exactly these two settings.
     */
    public static final Supplier<EntityType<BanditSoldierEntity>> BANDIT_SOLDIER = ENTITY_TYPES.register("bandit_soldier",
            () -> EntityType.Builder.of(BanditSoldierEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:bandit_soldier"));

    /**
     * register stores this lambda without running it. The EntityType is built once, when the
     * entity registry is populated, and the holder then returns that same instance on every get().
     * Changing sizes or ranges here therefore only takes effect at registration, not on any later
     * call.
     */
    public static final Supplier<EntityType<BanditSiegeEngineerEntity>> BANDIT_SIEGE_ENGINEER = ENTITY_TYPES.register("bandit_siege_engineer",
            () -> EntityType.Builder.of(BanditSiegeEngineerEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:bandit_siege_engineer"));

    /**
     * The field name and the registry name put their words in a different order. Code refers to
     * ELITE_BANDIT_SOLDIER, while saves and commands use hundred_years_war:bandit_soldier_elite.
     * Renaming the string passed to register would change the id that existing worlds have stored
     * this entity under.
     */
    public static final Supplier<EntityType<BanditSoldierEliteEntity>> ELITE_BANDIT_SOLDIER = ENTITY_TYPES.register("bandit_soldier_elite",
            () -> EntityType.Builder.of(BanditSoldierEliteEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:bandit_soldier_elite"));

    /**
     * Ranged bandit units such as this archer get the same box, category and tracking as the melee
     * ones. Nothing in these entries separates ranged from melee behaviour; that difference comes
     * from the entity classes and their attribute factories.
     */
    public static final Supplier<EntityType<BanditArcherEntity>> BANDIT_ARCHER = ENTITY_TYPES.register("bandit_archer",
            () -> EntityType.Builder.of(BanditArcherEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:bandit_archer"));

    /**
     * EntityType.Builder.of takes a constructor reference. Whenever this type is spawned or loaded
     * from a save, the game calls BanditCrossbowmanEntity::new with the EntityType and the Level,
     * so the class must keep a constructor with those two parameters.
     */
    public static final Supplier<EntityType<BanditCrossbowmanEntity>> BANDIT_CROSSBOWMAN = ENTITY_TYPES.register("bandit_crossbowman",
            () -> EntityType.Builder.of(BanditCrossbowmanEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:bandit_crossbowman"));

    public static final Supplier<EntityType<BanditHandgonneManEntity>> BANDIT_HANDGONNE_MAN = ENTITY_TYPES.register("bandit_handgonne_man",
            () -> EntityType.Builder.of(BanditHandgonneManEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:bandit_handgonne_man"));

    public static final Supplier<EntityType<BanditMatchlockManEntity>> BANDIT_MATCHLOCK_MAN = ENTITY_TYPES.register("bandit_matchlock_man",
            () -> EntityType.Builder.of(BanditMatchlockManEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:bandit_matchlock_man"));

    public static final Supplier<EntityType<BanditRaiderEntity>> BANDIT_RAIDER = ENTITY_TYPES.register("bandit_raider",
            () -> EntityType.Builder.of(BanditRaiderEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:bandit_raider"));

    public static final Supplier<EntityType<BanditExecutionerEntity>> BANDIT_EXECUTIONER = ENTITY_TYPES.register("bandit_executioner",
            () -> EntityType.Builder.of(BanditExecutionerEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:bandit_executioner"));

    /**
     * Registered as bandit_shield_axeman. Its attribute factory in registerAttributes is named
     * createShieldAxemanAttributes and drops the Bandit prefix that most other bandit factories
     * carry.
     */
    public static final Supplier<EntityType<BanditShieldAxemanEntity>> BANDIT_SHIELD_AXEMAN = ENTITY_TYPES.register("bandit_shield_axeman",
            () -> EntityType.Builder.of(BanditShieldAxemanEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:bandit_shield_axeman"));

    public static final Supplier<EntityType<BanditKnifeThrowerEntity>> BANDIT_KNIFE_THROWER = ENTITY_TYPES.register("bandit_knife_thrower",
            () -> EntityType.Builder.of(BanditKnifeThrowerEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:bandit_knife_thrower"));

    /**
     * The last unflagged bandit foot entry before the five boss-flagged entries. After those come
     * the war hound, beastmaster, cavalry and mounted archer, which are registered
     * unconditionally.
     */
    public static final Supplier<EntityType<BanditDemolitionistEntity>> BANDIT_DEMOLITIONIST = ENTITY_TYPES.register("bandit_demolitionist",
            () -> EntityType.Builder.of(BanditDemolitionistEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:bandit_demolitionist"));

    /**
     * Guarded by REGISTER_NEW_BOSS_CONTENT, which is false, so the ternary picks null and the
     * register call never runs; calling BANDIT_BEASTLORD.get() would throw NullPointerException.
     * If it were enabled, its box would be 1.05 by 3.15, exactly 1.75 times the 0.6 by 1.8
     * humanoid box in each dimension, with updates every tick.
     */
    public static final Supplier<EntityType<BanditBeastlordEntity>> BANDIT_BEASTLORD = REGISTER_NEW_BOSS_CONTENT ? ENTITY_TYPES.register("bandit_beastlord",
            () -> EntityType.Builder.of(BanditBeastlordEntity::new, MobCategory.CREATURE)
                    .sized(1.05F, 3.15F)
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .build("hundred_years_war:bandit_beastlord")) : null;

    /**
     * A cube 1.68 blocks on every side, so its footprint is 1.68 × 1.68 ≈ 2.82 square blocks. Like
     * the other boss-flagged entries it would send updates every tick. Its id appears in
     * isDisabledBossContent, so that method answers true for it.
     */
    public static final Supplier<EntityType<BanditBrownBearEntity>> BANDIT_BROWN_BEAR = REGISTER_NEW_BOSS_CONTENT ? ENTITY_TYPES.register("bandit_brown_bear",
            () -> EntityType.Builder.of(BanditBrownBearEntity::new, MobCategory.CREATURE)
                    .sized(1.68F, 1.68F)
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .build("hundred_years_war:bandit_brown_bear")) : null;

    /**
     * Would measure 1.15 by 3.55, with eyes near 3.02 at 85% of the height. It is guarded by the
     * boss flag even though its class sits in a different package from the bandit bosses.
     */
    public static final Supplier<EntityType<UndeadLordEntity>> UNDEAD_LORD = REGISTER_NEW_BOSS_CONTENT ? ENTITY_TYPES.register("undead_lord",
            () -> EntityType.Builder.of(UndeadLordEntity::new, MobCategory.CREATURE)
                    .sized(1.15F, 3.55F)
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .build("hundred_years_war:undead_lord")) : null;

    /**
     * The largest boss-flagged box, at 4.2 wide and 4.6 tall. It would be tracked out to 16
     * chunks, about 256 blocks, with per-tick updates, and it would be a CREATURE like the other
     * siege engines in this class.
     */
    public static final Supplier<EntityType<SoulCoffinEntity>> SOUL_COFFIN = REGISTER_NEW_BOSS_CONTENT ? ENTITY_TYPES.register("soul_coffin",
            () -> EntityType.Builder.of(SoulCoffinEntity::new, MobCategory.CREATURE)
                    .sized(4.2F, 4.6F)
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .build("hundred_years_war:soul_coffin")) : null;

    /**
     * The only MISC entry under the boss flag. It is a 0.5 cube with 16-chunk tracking and
     * per-tick updates, and, like the other MISC projectiles, it has no line in
     * registerAttributes.
     */
    public static final Supplier<EntityType<SoulCoffinBoltEntity>> SOUL_COFFIN_BOLT = REGISTER_NEW_BOSS_CONTENT ? ENTITY_TYPES.register("soul_coffin_bolt",
            () -> EntityType.Builder.of(SoulCoffinBoltEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F)
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .build("hundred_years_war:soul_coffin_bolt")) : null;

    /**
     * 0.6 wide but only 0.85 tall, so the default eye height works out to 0.85 × 0.85 ≈ 0.72. It
     * is registered unconditionally, unlike the boss entries just above it.
     */
    public static final Supplier<EntityType<BanditWarHoundEntity>> BANDIT_WAR_HOUND = ENTITY_TYPES.register("bandit_war_hound",
            () -> EntityType.Builder.of(BanditWarHoundEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 0.85F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:bandit_war_hound"));

    public static final Supplier<EntityType<BanditBeastmasterEntity>> BANDIT_BEASTMASTER = ENTITY_TYPES.register("bandit_beastmaster",
            () -> EntityType.Builder.of(BanditBeastmasterEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:bandit_beastmaster"));

    /**
     * The cavalry unit's own box is the plain humanoid size. Nothing in this entry sizes it
     * together with a mount, so any mount is a separate entity with its own type.
     */
    public static final Supplier<EntityType<BanditCavalryEntity>> BANDIT_CAVALRY = ENTITY_TYPES.register("bandit_cavalry",
            () -> EntityType.Builder.of(BanditCavalryEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:bandit_cavalry"));

    public static final Supplier<EntityType<BanditMountedArcherEntity>> BANDIT_MOUNTED_ARCHER = ENTITY_TYPES.register("bandit_mounted_archer",
            () -> EntityType.Builder.of(BanditMountedArcherEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:bandit_mounted_archer"));

    /**
     * The desert raider entries that follow all use the 0.6 by 1.8 box, CREATURE category and
     * 10-chunk tracking, except DESERT_RAIDER_BOSS, which is larger. None of them is behind a
     * flag.
     */
    public static final Supplier<EntityType<DesertRaiderSoldierEntity>> DESERT_RAIDER_SOLDIER = ENTITY_TYPES.register("desert_raider_soldier",
            () -> EntityType.Builder.of(DesertRaiderSoldierEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:desert_raider_soldier"));

    public static final Supplier<EntityType<DesertRaiderSiegeEngineerEntity>> DESERT_RAIDER_SIEGE_ENGINEER = ENTITY_TYPES.register("desert_raider_siege_engineer",
            () -> EntityType.Builder.of(DesertRaiderSiegeEngineerEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:desert_raider_siege_engineer"));

    public static final Supplier<EntityType<DesertRaiderShieldmanEntity>> DESERT_RAIDER_SHIELDMAN = ENTITY_TYPES.register("desert_raider_shieldman",
            () -> EntityType.Builder.of(DesertRaiderShieldmanEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:desert_raider_shieldman"));

    /**
     * Registered as desert_raider_spear_man. registerAttributes fills it from
     * DesertRaiderSpearManEntity.createSpearManAttributes, a static method on this class that
     * shares its name with SpearManEntity's factory.
     */
    public static final Supplier<EntityType<DesertRaiderSpearManEntity>> DESERT_RAIDER_SPEAR_MAN = ENTITY_TYPES.register("desert_raider_spear_man",
            () -> EntityType.Builder.of(DesertRaiderSpearManEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:desert_raider_spear_man"));

    public static final Supplier<EntityType<DesertRaiderArcherEntity>> DESERT_RAIDER_ARCHER = ENTITY_TYPES.register("desert_raider_archer",
            () -> EntityType.Builder.of(DesertRaiderArcherEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:desert_raider_archer"));

    public static final Supplier<EntityType<DesertRaiderCrossbowmanEntity>> DESERT_RAIDER_CROSSBOWMAN = ENTITY_TYPES.register("desert_raider_crossbowman",
            () -> EntityType.Builder.of(DesertRaiderCrossbowmanEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:desert_raider_crossbowman"));

    public static final Supplier<EntityType<DesertRaiderHandgonneManEntity>> DESERT_RAIDER_HANDGONNE_MAN = ENTITY_TYPES.register("desert_raider_handgonne_man",
            () -> EntityType.Builder.of(DesertRaiderHandgonneManEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:desert_raider_handgonne_man"));

    public static final Supplier<EntityType<DesertRaiderMatchlockManEntity>> DESERT_RAIDER_MATCHLOCK_MAN = ENTITY_TYPES.register("desert_raider_matchlock_man",
            () -> EntityType.Builder.of(DesertRaiderMatchlockManEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:desert_raider_matchlock_man"));

    /**
     * The id is the bare desert_raider, with no role suffix. It is also a prefix of every other
     * desert raider id, so code that tests ids with startsWith rather than equals would match all
     * of them.
     */
    public static final Supplier<EntityType<DesertRaiderEntity>> DESERT_RAIDER = ENTITY_TYPES.register("desert_raider",
            () -> EntityType.Builder.of(DesertRaiderEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:desert_raider"));

    /**
     * A camel-themed unit whose own box is still the humanoid size. The separately registered
     * camel type, hyw_camel, has the 1.7 by 2.375 box.
     */
    public static final Supplier<EntityType<DesertRaiderCamelLancerEntity>> DESERT_RAIDER_CAMEL_LANCER = ENTITY_TYPES.register("desert_raider_camel_lancer",
            () -> EntityType.Builder.of(DesertRaiderCamelLancerEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:desert_raider_camel_lancer"));

    public static final Supplier<EntityType<DesertRaiderCamelArcherEntity>> DESERT_RAIDER_CAMEL_ARCHER = ENTITY_TYPES.register("desert_raider_camel_archer",
            () -> EntityType.Builder.of(DesertRaiderCamelArcherEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:desert_raider_camel_archer"));

    public static final Supplier<EntityType<DesertRaiderHeavyCamelCavalryEntity>> DESERT_RAIDER_HEAVY_CAMEL_CAVALRY = ENTITY_TYPES.register("desert_raider_heavy_camel_cavalry",
            () -> EntityType.Builder.of(DesertRaiderHeavyCamelCavalryEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:desert_raider_heavy_camel_cavalry"));

    public static final Supplier<EntityType<DesertRaiderSandDancerEntity>> DESERT_RAIDER_SAND_DANCER = ENTITY_TYPES.register("desert_raider_sand_dancer",
            () -> EntityType.Builder.of(DesertRaiderSandDancerEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:desert_raider_sand_dancer"));

    public static final Supplier<EntityType<DesertRaiderAssassinEntity>> DESERT_RAIDER_ASSASSIN = ENTITY_TYPES.register("desert_raider_assassin",
            () -> EntityType.Builder.of(DesertRaiderAssassinEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:desert_raider_assassin"));

    public static final Supplier<EntityType<DesertRaiderWarriorEntity>> DESERT_RAIDER_WARRIOR = ENTITY_TYPES.register("desert_raider_warrior",
            () -> EntityType.Builder.of(DesertRaiderWarriorEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:desert_raider_warrior"));

    public static final Supplier<EntityType<DesertRaiderCommanderEntity>> DESERT_RAIDER_COMMANDER = ENTITY_TYPES.register("desert_raider_commander",
            () -> EntityType.Builder.of(DesertRaiderCommanderEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:desert_raider_commander"));

    public static final Supplier<EntityType<DesertRaiderAssassinChiefEntity>> DESERT_RAIDER_ASSASSIN_CHIEF = ENTITY_TYPES.register("desert_raider_assassin_chief",
            () -> EntityType.Builder.of(DesertRaiderAssassinChiefEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:desert_raider_assassin_chief"));

    /**
     * Registered without any flag, and its id is not among those tested by isDisabledBossContent.
     * The 0.9 by 2.7 box is 1.5 times the humanoid size in both dimensions, with eyes near 2.30,
     * while tracking and update interval stay at the common values.
     */
    public static final Supplier<EntityType<DesertRaiderBossEntity>> DESERT_RAIDER_BOSS = ENTITY_TYPES.register("desert_raider_boss",
            () -> EntityType.Builder.of(DesertRaiderBossEntity::new, MobCategory.CREATURE)
                    .sized(0.9F, 2.7F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:desert_raider_boss"));

    public static final Supplier<EntityType<DesertRaiderGoldenCavalryEntity>> DESERT_RAIDER_GOLDEN_CAVALRY = ENTITY_TYPES.register("desert_raider_golden_cavalry",
            () -> EntityType.Builder.of(DesertRaiderGoldenCavalryEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:desert_raider_golden_cavalry"));

    /**
     * The generic shieldman and the units that follow, up to WARRIOR, are unflagged and use the
     * humanoid box. They differ only in class and attribute factory.
     */
    public static final Supplier<EntityType<ShieldmanEntity>> SHIELDMAN = ENTITY_TYPES.register("shieldman",
            () -> EntityType.Builder.of(ShieldmanEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:shieldman"));

    public static final Supplier<EntityType<MilitiaEntity>> MILITIA = ENTITY_TYPES.register("militia",
            () -> EntityType.Builder.of(MilitiaEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:militia"));

    /**
     * The three puppet types, for melee, bow and crossbow, are CREATURE entries that each get
     * their own attribute set from a matching factory in registerAttributes.
     */
    public static final Supplier<EntityType<MeleePuppetEntity>> MELEE_PUPPET = ENTITY_TYPES.register("melee_puppet",
            () -> EntityType.Builder.of(MeleePuppetEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:melee_puppet"));

    public static final Supplier<EntityType<BowPuppetEntity>> BOW_PUPPET = ENTITY_TYPES.register("bow_puppet",
            () -> EntityType.Builder.of(BowPuppetEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:bow_puppet"));

    public static final Supplier<EntityType<CrossbowPuppetEntity>> CROSSBOW_PUPPET = ENTITY_TYPES.register("crossbow_puppet",
            () -> EntityType.Builder.of(CrossbowPuppetEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:crossbow_puppet"));

    public static final Supplier<EntityType<ArcherEntity>> ARCHER = ENTITY_TYPES.register("archer",
            () -> EntityType.Builder.of(ArcherEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:archer"));

    /**
     * Registered as priest. Its attributes come from createPriestAttributes and pass through the
     * same HywAttributes wrapper as the combat units.
     */
    public static final Supplier<EntityType<PriestEntity>> PRIEST = ENTITY_TYPES.register("priest",
            () -> EntityType.Builder.of(PriestEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:priest"));

    public static final Supplier<EntityType<CrossbowmanEntity>> CROSSBOWMAN = ENTITY_TYPES.register("crossbowman",
            () -> EntityType.Builder.of(CrossbowmanEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:crossbowman"));

    public static final Supplier<EntityType<HandgonneManEntity>> HANDGONNE_MAN = ENTITY_TYPES.register("handgonne_man",
            () -> EntityType.Builder.of(HandgonneManEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:handgonne_man"));

    public static final Supplier<EntityType<MatchlockManEntity>> MATCHLOCK_MAN = ENTITY_TYPES.register("matchlock_man",
            () -> EntityType.Builder.of(MatchlockManEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:matchlock_man"));

    public static final Supplier<EntityType<SpearManEntity>> SPEAR_MAN = ENTITY_TYPES.register("spear_man",
            () -> EntityType.Builder.of(SpearManEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:spear_man"));

    /**
     * The English roster starts here. In registerAttributes every English and French unit calls a
     * factory simply named createAttributes, defined separately on each class.
     */
    public static final Supplier<EntityType<EnglishSpearManEntity>> ENGLISH_SPEAR_MAN = ENTITY_TYPES.register("english_spear_man",
            () -> EntityType.Builder.of(EnglishSpearManEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:english_spear_man"));

    public static final Supplier<EntityType<EnglishShieldmanEntity>> ENGLISH_SHIELDMAN = ENTITY_TYPES.register("english_shieldman",
            () -> EntityType.Builder.of(EnglishShieldmanEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:english_shieldman"));

    public static final Supplier<EntityType<EnglishArcherEntity>> ENGLISH_ARCHER = ENTITY_TYPES.register("english_archer",
            () -> EntityType.Builder.of(EnglishArcherEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:english_archer"));

    public static final Supplier<EntityType<EnglishSiegeEngineerEntity>> ENGLISH_SIEGE_ENGINEER = ENTITY_TYPES.register("english_siege_engineer",
            () -> EntityType.Builder.of(EnglishSiegeEngineerEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:english_siege_engineer"));

    public static final Supplier<EntityType<EnglishCrossbowmanEntity>> ENGLISH_CROSSBOWMAN = ENTITY_TYPES.register("english_crossbowman",
            () -> EntityType.Builder.of(EnglishCrossbowmanEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:english_crossbowman"));

    public static final Supplier<EntityType<EnglishHandgonneManEntity>> ENGLISH_HANDGONNE_MAN = ENTITY_TYPES.register("english_handgonne_man",
            () -> EntityType.Builder.of(EnglishHandgonneManEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:english_handgonne_man"));

    public static final Supplier<EntityType<EnglishLongbowmanEntity>> ENGLISH_LONGBOWMAN = ENTITY_TYPES.register("english_longbowman",
            () -> EntityType.Builder.of(EnglishLongbowmanEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:english_longbowman"));

    public static final Supplier<EntityType<EnglishWynguardRangerEntity>> ENGLISH_WYNGUARD_RANGER = ENTITY_TYPES.register("english_wynguard_ranger",
            () -> EntityType.Builder.of(EnglishWynguardRangerEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:english_wynguard_ranger"));

    /**
     * ENGLISH_MONK and FRENCH_MONK are declared next to each other. FRENCH_MONK sits among the
     * English entries, but the position has no effect because each entry is registered under its
     * own name.
     */
    public static final Supplier<EntityType<EnglishMonkEntity>> ENGLISH_MONK = ENTITY_TYPES.register("english_monk",
            () -> EntityType.Builder.of(EnglishMonkEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:english_monk"));

    public static final Supplier<EntityType<FrenchMonkEntity>> FRENCH_MONK = ENTITY_TYPES.register("french_monk",
            () -> EntityType.Builder.of(FrenchMonkEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:french_monk"));

    public static final Supplier<EntityType<EnglishLightCavalryEntity>> ENGLISH_LIGHT_CAVALRY = ENTITY_TYPES.register("english_light_cavalry",
            () -> EntityType.Builder.of(EnglishLightCavalryEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:english_light_cavalry"));

    public static final Supplier<EntityType<EnglishArmoredKnightEntity>> ENGLISH_ARMORED_KNIGHT = ENTITY_TYPES.register("english_armored_knight",
            () -> EntityType.Builder.of(EnglishArmoredKnightEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:english_armored_knight"));

    /**
     * The first entry guarded by REGISTER_EAST_ASIAN_CONTENT. Its path begins with chinese_, which
     * is the prefix that makes isDisabledContent report it as disabled.
     */
    public static final Supplier<EntityType<ChinesePalaceGuardEntity>> CHINESE_PALACE_GUARD = REGISTER_EAST_ASIAN_CONTENT ? ENTITY_TYPES.register("chinese_palace_guard",
            () -> EntityType.Builder.of(ChinesePalaceGuardEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:chinese_palace_guard")) : null;

    public static final Supplier<EntityType<ChineseSpearManEntity>> CHINESE_SPEAR_MAN = REGISTER_EAST_ASIAN_CONTENT ? ENTITY_TYPES.register("chinese_spear_man",
            () -> EntityType.Builder.of(ChineseSpearManEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:chinese_spear_man")) : null;

    public static final Supplier<EntityType<ChineseArcherEntity>> CHINESE_ARCHER = REGISTER_EAST_ASIAN_CONTENT ? ENTITY_TYPES.register("chinese_archer",
            () -> EntityType.Builder.of(ChineseArcherEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:chinese_archer")) : null;

    public static final Supplier<EntityType<ChineseCrossbowmanEntity>> CHINESE_CROSSBOWMAN = REGISTER_EAST_ASIAN_CONTENT ? ENTITY_TYPES.register("chinese_crossbowman",
            () -> EntityType.Builder.of(ChineseCrossbowmanEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:chinese_crossbowman")) : null;

    /**
     * Registered as chinese_zhuge_crossbowman. It shares the humanoid box with the other Chinese
     * entries and, like them, is null while the East Asian flag is false.
     */
    public static final Supplier<EntityType<ChineseZhugeCrossbowmanEntity>> CHINESE_ZHUGE_CROSSBOWMAN = REGISTER_EAST_ASIAN_CONTENT ? ENTITY_TYPES.register("chinese_zhuge_crossbowman",
            () -> EntityType.Builder.of(ChineseZhugeCrossbowmanEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:chinese_zhuge_crossbowman")) : null;

    public static final Supplier<EntityType<ChineseLightCavalryEntity>> CHINESE_LIGHT_CAVALRY = REGISTER_EAST_ASIAN_CONTENT ? ENTITY_TYPES.register("chinese_light_cavalry",
            () -> EntityType.Builder.of(ChineseLightCavalryEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:chinese_light_cavalry")) : null;

    public static final Supplier<EntityType<ChineseLancerEntity>> CHINESE_LANCER = REGISTER_EAST_ASIAN_CONTENT ? ENTITY_TYPES.register("chinese_lancer",
            () -> EntityType.Builder.of(ChineseLancerEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:chinese_lancer")) : null;

    public static final Supplier<EntityType<ChineseFireLancerEntity>> CHINESE_FIRE_LANCER = REGISTER_EAST_ASIAN_CONTENT ? ENTITY_TYPES.register("chinese_fire_lancer",
            () -> EntityType.Builder.of(ChineseFireLancerEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:chinese_fire_lancer")) : null;

    public static final Supplier<EntityType<ChineseHandgonneManEntity>> CHINESE_HANDGONNE_MAN = REGISTER_EAST_ASIAN_CONTENT ? ENTITY_TYPES.register("chinese_handgonne_man",
            () -> EntityType.Builder.of(ChineseHandgonneManEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:chinese_handgonne_man")) : null;

    public static final Supplier<EntityType<ChineseGrenadierEntity>> CHINESE_GRENADIER = REGISTER_EAST_ASIAN_CONTENT ? ENTITY_TYPES.register("chinese_grenadier",
            () -> EntityType.Builder.of(ChineseGrenadierEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:chinese_grenadier")) : null;

    public static final Supplier<EntityType<ChineseImperialOfficialEntity>> CHINESE_IMPERIAL_OFFICIAL = REGISTER_EAST_ASIAN_CONTENT ? ENTITY_TYPES.register("chinese_imperial_official",
            () -> EntityType.Builder.of(ChineseImperialOfficialEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:chinese_imperial_official")) : null;

    /**
     * The first Japanese entry. Each JAPANESE_ field from here to JAPANESE_YUMI_BANNERMAN follows
     * the same ternary pattern and is matched by the japanese_ prefix test in isDisabledContent.
     */
    public static final Supplier<EntityType<JapaneseSpearManEntity>> JAPANESE_SPEAR_MAN = REGISTER_EAST_ASIAN_CONTENT ? ENTITY_TYPES.register("japanese_spear_man",
            () -> EntityType.Builder.of(JapaneseSpearManEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:japanese_spear_man")) : null;

    public static final Supplier<EntityType<JapaneseYumiAshigaruEntity>> JAPANESE_YUMI_ASHIGARU = REGISTER_EAST_ASIAN_CONTENT ? ENTITY_TYPES.register("japanese_yumi_ashigaru",
            () -> EntityType.Builder.of(JapaneseYumiAshigaruEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:japanese_yumi_ashigaru")) : null;

    public static final Supplier<EntityType<JapaneseHorsemanEntity>> JAPANESE_HORSEMAN = REGISTER_EAST_ASIAN_CONTENT ? ENTITY_TYPES.register("japanese_horseman",
            () -> EntityType.Builder.of(JapaneseHorsemanEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:japanese_horseman")) : null;

    public static final Supplier<EntityType<JapaneseShinobiEntity>> JAPANESE_SHINOBI = REGISTER_EAST_ASIAN_CONTENT ? ENTITY_TYPES.register("japanese_shinobi",
            () -> EntityType.Builder.of(JapaneseShinobiEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:japanese_shinobi")) : null;

    public static final Supplier<EntityType<JapaneseBuddhistMonkEntity>> JAPANESE_BUDDHIST_MONK = REGISTER_EAST_ASIAN_CONTENT ? ENTITY_TYPES.register("japanese_buddhist_monk",
            () -> EntityType.Builder.of(JapaneseBuddhistMonkEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:japanese_buddhist_monk")) : null;

    public static final Supplier<EntityType<JapaneseShintoPriestEntity>> JAPANESE_SHINTO_PRIEST = REGISTER_EAST_ASIAN_CONTENT ? ENTITY_TYPES.register("japanese_shinto_priest",
            () -> EntityType.Builder.of(JapaneseShintoPriestEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:japanese_shinto_priest")) : null;

    public static final Supplier<EntityType<JapaneseHandcannoneerEntity>> JAPANESE_HANDCANNONEER = REGISTER_EAST_ASIAN_CONTENT ? ENTITY_TYPES.register("japanese_handcannoneer",
            () -> EntityType.Builder.of(JapaneseHandcannoneerEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:japanese_handcannoneer")) : null;

    public static final Supplier<EntityType<JapaneseOzutsuEntity>> JAPANESE_OZUTSU = REGISTER_EAST_ASIAN_CONTENT ? ENTITY_TYPES.register("japanese_ozutsu",
            () -> EntityType.Builder.of(JapaneseOzutsuEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:japanese_ozutsu")) : null;

    public static final Supplier<EntityType<JapaneseSamuraiEntity>> JAPANESE_SAMURAI = REGISTER_EAST_ASIAN_CONTENT ? ENTITY_TYPES.register("japanese_samurai",
            () -> EntityType.Builder.of(JapaneseSamuraiEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:japanese_samurai")) : null;

    /**
     * Mounted in name only as far as this entry goes: the box is the plain humanoid one, the same
     * as the foot samurai above.
     */
    public static final Supplier<EntityType<JapaneseMountedSamuraiEntity>> JAPANESE_MOUNTED_SAMURAI = REGISTER_EAST_ASIAN_CONTENT ? ENTITY_TYPES.register("japanese_mounted_samurai",
            () -> EntityType.Builder.of(JapaneseMountedSamuraiEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:japanese_mounted_samurai")) : null;

    public static final Supplier<EntityType<JapaneseOnnaBugeishaEntity>> JAPANESE_ONNA_BUGEISHA = REGISTER_EAST_ASIAN_CONTENT ? ENTITY_TYPES.register("japanese_onna_bugeisha",
            () -> EntityType.Builder.of(JapaneseOnnaBugeishaEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:japanese_onna_bugeisha")) : null;

    public static final Supplier<EntityType<JapaneseOnnaMushaEntity>> JAPANESE_ONNA_MUSHA = REGISTER_EAST_ASIAN_CONTENT ? ENTITY_TYPES.register("japanese_onna_musha",
            () -> EntityType.Builder.of(JapaneseOnnaMushaEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:japanese_onna_musha")) : null;

    public static final Supplier<EntityType<JapaneseKatanaBannermanEntity>> JAPANESE_KATANA_BANNERMAN = REGISTER_EAST_ASIAN_CONTENT ? ENTITY_TYPES.register("japanese_katana_bannerman",
            () -> EntityType.Builder.of(JapaneseKatanaBannermanEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:japanese_katana_bannerman")) : null;

    public static final Supplier<EntityType<JapaneseUmaBannermanEntity>> JAPANESE_UMA_BANNERMAN = REGISTER_EAST_ASIAN_CONTENT ? ENTITY_TYPES.register("japanese_uma_bannerman",
            () -> EntityType.Builder.of(JapaneseUmaBannermanEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:japanese_uma_bannerman")) : null;

    public static final Supplier<EntityType<JapaneseYumiBannermanEntity>> JAPANESE_YUMI_BANNERMAN = REGISTER_EAST_ASIAN_CONTENT ? ENTITY_TYPES.register("japanese_yumi_bannerman",
            () -> EntityType.Builder.of(JapaneseYumiBannermanEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:japanese_yumi_bannerman")) : null;

    /**
     * A MISC projectile under the East Asian flag. It is a 0.25 cube, tracked out to 8 chunks
     * (about 128 blocks) and updated every tick. Its id chinese_grenade_projectile is caught by
     * the chinese_ prefix test even though it is not a unit.
     */
    public static final Supplier<EntityType<ChineseGrenadeEntity>> CHINESE_GRENADE_PROJECTILE = REGISTER_EAST_ASIAN_CONTENT ? ENTITY_TYPES.register("chinese_grenade_projectile",
            () -> EntityType.Builder.of(ChineseGrenadeEntity::new, MobCategory.MISC)
                    .sized(0.25F, 0.25F)
                    .clientTrackingRange(8)
                    .updateInterval(1)
                    .build("hundred_years_war:chinese_grenade_projectile")) : null;

    /**
     * The French roster, registered unconditionally. Its fields are read in registerAttributes in
     * the same order as the English ones.
     */
    public static final Supplier<EntityType<FrenchSpearManEntity>> FRENCH_SPEAR_MAN = ENTITY_TYPES.register("french_spear_man",
            () -> EntityType.Builder.of(FrenchSpearManEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:french_spear_man"));

    public static final Supplier<EntityType<FrenchShieldmanEntity>> FRENCH_SHIELDMAN = ENTITY_TYPES.register("french_shieldman",
            () -> EntityType.Builder.of(FrenchShieldmanEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:french_shieldman"));

    public static final Supplier<EntityType<FrenchArcherEntity>> FRENCH_ARCHER = ENTITY_TYPES.register("french_archer",
            () -> EntityType.Builder.of(FrenchArcherEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:french_archer"));

    public static final Supplier<EntityType<FrenchSiegeEngineerEntity>> FRENCH_SIEGE_ENGINEER = ENTITY_TYPES.register("french_siege_engineer",
            () -> EntityType.Builder.of(FrenchSiegeEngineerEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:french_siege_engineer"));

    public static final Supplier<EntityType<FrenchCrossbowmanEntity>> FRENCH_CROSSBOWMAN = ENTITY_TYPES.register("french_crossbowman",
            () -> EntityType.Builder.of(FrenchCrossbowmanEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:french_crossbowman"));

    public static final Supplier<EntityType<FrenchHandgonneManEntity>> FRENCH_HANDGONNE_MAN = ENTITY_TYPES.register("french_handgonne_man",
            () -> EntityType.Builder.of(FrenchHandgonneManEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:french_handgonne_man"));

    public static final Supplier<EntityType<FrenchMatchlockManEntity>> FRENCH_MATCHLOCK_MAN = ENTITY_TYPES.register("french_matchlock_man",
            () -> EntityType.Builder.of(FrenchMatchlockManEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:french_matchlock_man"));

    public static final Supplier<EntityType<FrenchLightCavalryEntity>> FRENCH_LIGHT_CAVALRY = ENTITY_TYPES.register("french_light_cavalry",
            () -> EntityType.Builder.of(FrenchLightCavalryEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:french_light_cavalry"));

    public static final Supplier<EntityType<FrenchRoyalKnightEntity>> FRENCH_ROYAL_KNIGHT = ENTITY_TYPES.register("french_royal_knight",
            () -> EntityType.Builder.of(FrenchRoyalKnightEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:french_royal_knight"));

    public static final Supplier<EntityType<FrenchShieldCrossbowmanEntity>> FRENCH_SHIELD_CROSSBOWMAN = ENTITY_TYPES.register("french_shield_crossbowman",
            () -> EntityType.Builder.of(FrenchShieldCrossbowmanEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:french_shield_crossbowman"));

    /**
     * The last standalone humanoid before the siege weapons. Its attributes come from
     * createWarriorAttributes rather than a generic createAttributes.
     */
    public static final Supplier<EntityType<WarriorEntity>> WARRIOR = ENTITY_TYPES.register("warrior",
            () -> EntityType.Builder.of(WarriorEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:warrior"));

    /**
     * The siege weapons are CREATURE entries, not MISC, and each gets a combat attribute set in
     * registerAttributes. The cannon is a 2.5 cube with a footprint of 6.25 square blocks.
     */
    public static final Supplier<EntityType<CannonEntity>> CANNON = ENTITY_TYPES.register("cannon",
            () -> EntityType.Builder.of(CannonEntity::new, MobCategory.CREATURE)
                    .sized(2.5F, 2.5F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:cannon"));

    public static final Supplier<EntityType<BombardEntity>> BOMBARD = ENTITY_TYPES.register("bombard",
            () -> EntityType.Builder.of(BombardEntity::new, MobCategory.CREATURE)
                    .sized(2.5F, 2.5F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:bombard"));

    /**
     * A 3.5 cube, with a footprint of 3.5 × 3.5 = 12.25 square blocks, nearly double the 2.5-wide
     * cannon and bombard.
     */
    public static final Supplier<EntityType<GreatBombardEntity>> GREAT_BOMBARD = ENTITY_TYPES.register("great_bombard",
            () -> EntityType.Builder.of(GreatBombardEntity::new, MobCategory.CREATURE)
                    .sized(3.5F, 3.5F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:great_bombard"));

    public static final Supplier<EntityType<CulverinEntity>> CULVERIN = ENTITY_TYPES.register("culverin",
            () -> EntityType.Builder.of(CulverinEntity::new, MobCategory.CREATURE)
                    .sized(2.5F, 2.5F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:culverin"));

    /**
     * The only siege weapon here that is wider than it is tall, at 1.75 wide by 1.5 high.
     */
    public static final Supplier<EntityType<LightCannonEntity>> LIGHT_CANNON = ENTITY_TYPES.register("light_cannon",
            () -> EntityType.Builder.of(LightCannonEntity::new, MobCategory.CREATURE)
                    .sized(1.75F, 1.5F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:light_cannon"));

    /**
     * The first MISC projectile in the unflagged group. It is a 0.5 cube with the common 10-chunk
     * tracking, and registerAttributes has no line for it.
     */
    public static final Supplier<EntityType<CannonballEntity>> CANNONBALL = ENTITY_TYPES.register("cannonball",
            () -> EntityType.Builder.of(CannonballEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:cannonball"));

    /**
     * Registered as culverinball, written as one word, unlike great_cannonball below. The 0.29
     * cube makes it smaller than the 0.5 cannonball.
     */
    public static final Supplier<EntityType<CulverinBallEntity>> CULVERINBALL = ENTITY_TYPES.register("culverinball",
            () -> EntityType.Builder.of(CulverinBallEntity::new, MobCategory.MISC)
                    .sized(0.29F, 0.29F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:culverinball"));

    /**
     * A 1.5 cube, three times the side of the ordinary cannonball. It keeps the default update
     * interval, while the boss-flagged soul_coffin_bolt updates every tick.
     */
    public static final Supplier<EntityType<GreatCannonBallEntity>> GREAT_CANNONBALL = ENTITY_TYPES.register("great_cannonball",
            () -> EntityType.Builder.of(GreatCannonBallEntity::new, MobCategory.MISC)
                    .sized(1.5F, 1.5F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:great_cannonball"));

    /**
     * Tracked out to only 4 chunks, about 64 blocks at full entity distance, the shortest range in
     * this class. It is a 0.25 cube.
     */
    public static final Supplier<EntityType<ThrowingKnifeEntity>> THROWING_KNIFE_PROJECTILE = ENTITY_TYPES.register("throwing_knife_projectile",
            () -> EntityType.Builder.of(ThrowingKnifeEntity::new, MobCategory.MISC)
                    .sized(0.25F, 0.25F)
                    .clientTrackingRange(4)
                    .build("hundred_years_war:throwing_knife_projectile"));

    /**
     * The four mounted rider entries use the humanoid box and get attributes from factories named
     * after their classes in registerAttributes.
     */
    public static final Supplier<EntityType<MountedArcherRiderEntity>> MOUNTED_ARCHER_RIDER = ENTITY_TYPES.register("mounted_archer_rider",
            () -> EntityType.Builder.of(MountedArcherRiderEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:mounted_archer_rider"));

    public static final Supplier<EntityType<MountedLancerRiderEntity>> MOUNTED_LANCER_RIDER = ENTITY_TYPES.register("mounted_lancer_rider",
            () -> EntityType.Builder.of(MountedLancerRiderEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:mounted_lancer_rider"));

    public static final Supplier<EntityType<MountedLightLancerRiderEntity>> MOUNTED_LIGHT_LANCER_RIDER = ENTITY_TYPES.register("mounted_light_lancer_rider",
            () -> EntityType.Builder.of(MountedLightLancerRiderEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:mounted_light_lancer_rider"));

    public static final Supplier<EntityType<MountedMatchlockManEntity>> MOUNTED_MATCHLOCK_MAN = ENTITY_TYPES.register("mounted_matchlock_man",
            () -> EntityType.Builder.of(MountedMatchlockManEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:mounted_matchlock_man"));

    /**
     * Registered as mangonels, in the plural, a 2.5 cube like the cannon. Its projectile type
     * follows directly below.
     */
    public static final Supplier<EntityType<MangonelsEntity>> MANGONELS = ENTITY_TYPES.register("mangonels",
            () -> EntityType.Builder.of(MangonelsEntity::new, MobCategory.CREATURE)
                    .sized(2.5F, 2.5F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:mangonels"));

    /**
     * The field ends in _ENTITY but the registry name is mangonels_bullet. It is a 0.4 cube in the
     * MISC category.
     */
    public static final Supplier<EntityType<MangonelsBulletEntity>> MANGONELS_BULLET_ENTITY = ENTITY_TYPES.register("mangonels_bullet",
            () -> EntityType.Builder.of(MangonelsBulletEntity::new, MobCategory.MISC)
                    .sized(0.4F, 0.4F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:mangonels_bullet"));

    /**
     * Registered as trebuchets, a 3.5 cube matching GREAT_BOMBARD.
     */
    public static final Supplier<EntityType<TrebuchetsEntity>> TREBUCHETS = ENTITY_TYPES.register("trebuchets",
            () -> EntityType.Builder.of(TrebuchetsEntity::new, MobCategory.CREATURE)
                    .sized(3.5F, 3.5F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:trebuchets"));

    /**
     * Registry name trebuchets_bullet. At 0.75 per side it is larger than the mangonel projectile
     * but smaller than the great cannonball.
     */
    public static final Supplier<EntityType<TrebuchetsBulletEntity>> TREBUCHETS_BULLET_ENTITY = ENTITY_TYPES.register("trebuchets_bullet",
            () -> EntityType.Builder.of(TrebuchetsBulletEntity::new, MobCategory.MISC)
                    .sized(0.75F, 0.75F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:trebuchets_bullet"));

    /**
     * At 0.1 per side, the smallest box in this class. It keeps the common 10-chunk tracking and
     * default interval.
     */
    public static final Supplier<EntityType<BulletEntity>> BULLET = ENTITY_TYPES.register("bullet",
            () -> EntityType.Builder.of(BulletEntity::new, MobCategory.MISC)
                    .sized(0.1F, 0.1F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:bullet"));

    /**
     * A projectile placed under REGISTER_EAST_ASIAN_CONTENT. Because its id carries no chinese_ or
     * japanese_ prefix, isDisabledContent names rocket explicitly.
     */
    public static final Supplier<EntityType<RocketEntity>> ROCKET = REGISTER_EAST_ASIAN_CONTENT ? ENTITY_TYPES.register("rocket",
            () -> EntityType.Builder.of(RocketEntity::new, MobCategory.MISC)
                    .sized(0.2F, 0.2F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:rocket")) : null;

    /**
     * 1.25 wide and 1.75 tall, taller than it is wide. Its bolt type is SPRINGALD_BULLET_ENTITY
     * below.
     */
    public static final Supplier<EntityType<SpringaldEntity>> SPRINGALD = ENTITY_TYPES.register("springald",
            () -> EntityType.Builder.of(SpringaldEntity::new, MobCategory.CREATURE)
                    .sized(1.25F, 1.75F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:springald"));

    /**
     * 0.95 by 1.4, the smallest of the unflagged siege weapons in footprint, at about 0.90 square
     * blocks.
     */
    public static final Supplier<EntityType<FixedBallistaEntity>> FIXED_BALLISTA = ENTITY_TYPES.register("fixed_ballista",
            () -> EntityType.Builder.of(FixedBallistaEntity::new, MobCategory.CREATURE)
                    .sized(0.95F, 1.4F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:fixed_ballista"));

    /**
     * This is the one registry name here that itself ends in _entity (springald_bullet_entity), so
     * the id does not follow the mangonels_bullet pattern.
     */
    public static final Supplier<EntityType<SpringaldBulletEntity>> SPRINGALD_BULLET_ENTITY = ENTITY_TYPES.register("springald_bullet_entity",
            () -> EntityType.Builder.of(SpringaldBulletEntity::new, MobCategory.MISC)
                    .sized(0.25F, 0.25F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:springald_bullet_entity"));

    /**
     * A 0.23 cube, slightly smaller than the springald projectile's 0.25.
     */
    public static final Supplier<EntityType<FixedBallistaBoltEntity>> FIXED_BALLISTA_BOLT = ENTITY_TYPES.register("fixed_ballista_bolt",
            () -> EntityType.Builder.of(FixedBallistaBoltEntity::new, MobCategory.MISC)
                    .sized(0.23F, 0.23F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:fixed_ballista_bolt"));

    /**
     * The first ship entry. Width and height come from GalleyLayout.navigationWidth() and
     * navigationHeight() for the matching layout constant rather than from literals, and ships
     * update every tick. The layout is read only inside the lambda, so it is consulted only if
     * this entry is actually registered.
     */
    public static final Supplier<EntityType<EnglishTransportShipEntity>> ENGLISH_TRANSPORT_SHIP = REGISTER_NAVAL_CONTENT ? ENTITY_TYPES.register("english_transport_ship",
            () -> EntityType.Builder.of(EnglishTransportShipEntity::new, MobCategory.CREATURE)
                    .sized(GalleyLayout.ENGLISH_TRANSPORT_SHIP.navigationWidth(), GalleyLayout.ENGLISH_TRANSPORT_SHIP.navigationHeight())
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .build("hundred_years_war:english_transport_ship")) : null;

    /**
     * Takes its size from GalleyLayout.ENGLISH_HULK. Changing that layout's navigation dimensions
     * changes this hitbox, and nothing here needs editing.
     */
    public static final Supplier<EntityType<EnglishHulkEntity>> ENGLISH_HULK = REGISTER_NAVAL_CONTENT ? ENTITY_TYPES.register("english_hulk",
            () -> EntityType.Builder.of(EnglishHulkEntity::new, MobCategory.CREATURE)
                    .sized(GalleyLayout.ENGLISH_HULK.navigationWidth(), GalleyLayout.ENGLISH_HULK.navigationHeight())
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .build("hundred_years_war:english_hulk")) : null;

    /**
     * English carrack, sized from GalleyLayout.ENGLISH_CARRACK, with the same tracking and
     * per-tick update settings as every other ship.
     */
    public static final Supplier<EntityType<EnglishCarrackEntity>> ENGLISH_CARRACK = REGISTER_NAVAL_CONTENT ? ENTITY_TYPES.register("english_carrack",
            () -> EntityType.Builder.of(EnglishCarrackEntity::new, MobCategory.CREATURE)
                    .sized(GalleyLayout.ENGLISH_CARRACK.navigationWidth(), GalleyLayout.ENGLISH_CARRACK.navigationHeight())
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .build("hundred_years_war:english_carrack")) : null;

    /**
     * The first Chinese ship. Its id also starts with chinese_, so isDisabledContent reports it
     * disabled through the prefix test before the ship switch is reached.
     */
    public static final Supplier<EntityType<ChineseTransportShipEntity>> CHINESE_TRANSPORT_SHIP = REGISTER_NAVAL_CONTENT ? ENTITY_TYPES.register("chinese_transport_ship",
            () -> EntityType.Builder.of(ChineseTransportShipEntity::new, MobCategory.CREATURE)
                    .sized(GalleyLayout.CHINESE_TRANSPORT_SHIP.navigationWidth(), GalleyLayout.CHINESE_TRANSPORT_SHIP.navigationHeight())
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .build("hundred_years_war:chinese_transport_ship")) : null;

    public static final Supplier<EntityType<ChineseJunkEntity>> CHINESE_JUNK = REGISTER_NAVAL_CONTENT ? ENTITY_TYPES.register("chinese_junk",
            () -> EntityType.Builder.of(ChineseJunkEntity::new, MobCategory.CREATURE)
                    .sized(GalleyLayout.CHINESE_JUNK.navigationWidth(), GalleyLayout.CHINESE_JUNK.navigationHeight())
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .build("hundred_years_war:chinese_junk")) : null;

    public static final Supplier<EntityType<ChineseWarJunkEntity>> CHINESE_WAR_JUNK = REGISTER_NAVAL_CONTENT ? ENTITY_TYPES.register("chinese_war_junk",
            () -> EntityType.Builder.of(ChineseWarJunkEntity::new, MobCategory.CREATURE)
                    .sized(GalleyLayout.CHINESE_WAR_JUNK.navigationWidth(), GalleyLayout.CHINESE_WAR_JUNK.navigationHeight())
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .build("hundred_years_war:chinese_war_junk")) : null;

    /**
     * Registered as chinese_baochuan and sized from GalleyLayout.CHINESE_BAOCHUAN.
     */
    public static final Supplier<EntityType<ChineseBaochuanEntity>> CHINESE_BAOCHUAN = REGISTER_NAVAL_CONTENT ? ENTITY_TYPES.register("chinese_baochuan",
            () -> EntityType.Builder.of(ChineseBaochuanEntity::new, MobCategory.CREATURE)
                    .sized(GalleyLayout.CHINESE_BAOCHUAN.navigationWidth(), GalleyLayout.CHINESE_BAOCHUAN.navigationHeight())
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .build("hundred_years_war:chinese_baochuan")) : null;

    /**
     * Japanese ships follow the same pattern and are also caught by the japanese_ prefix in
     * isDisabledContent.
     */
    public static final Supplier<EntityType<JapaneseTransportShipEntity>> JAPANESE_TRANSPORT_SHIP = REGISTER_NAVAL_CONTENT ? ENTITY_TYPES.register("japanese_transport_ship",
            () -> EntityType.Builder.of(JapaneseTransportShipEntity::new, MobCategory.CREATURE)
                    .sized(GalleyLayout.JAPANESE_TRANSPORT_SHIP.navigationWidth(), GalleyLayout.JAPANESE_TRANSPORT_SHIP.navigationHeight())
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .build("hundred_years_war:japanese_transport_ship")) : null;

    public static final Supplier<EntityType<JapaneseJunkEntity>> JAPANESE_JUNK = REGISTER_NAVAL_CONTENT ? ENTITY_TYPES.register("japanese_junk",
            () -> EntityType.Builder.of(JapaneseJunkEntity::new, MobCategory.CREATURE)
                    .sized(GalleyLayout.JAPANESE_JUNK.navigationWidth(), GalleyLayout.JAPANESE_JUNK.navigationHeight())
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .build("hundred_years_war:japanese_junk")) : null;

    public static final Supplier<EntityType<JapaneseWarJunkEntity>> JAPANESE_WAR_JUNK = REGISTER_NAVAL_CONTENT ? ENTITY_TYPES.register("japanese_war_junk",
            () -> EntityType.Builder.of(JapaneseWarJunkEntity::new, MobCategory.CREATURE)
                    .sized(GalleyLayout.JAPANESE_WAR_JUNK.navigationWidth(), GalleyLayout.JAPANESE_WAR_JUNK.navigationHeight())
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .build("hundred_years_war:japanese_war_junk")) : null;

    /**
     * Sized from GalleyLayout.JAPANESE_ATAKEBUNE, the last Japanese ship.
     */
    public static final Supplier<EntityType<JapaneseAtakebuneEntity>> JAPANESE_ATAKEBUNE = REGISTER_NAVAL_CONTENT ? ENTITY_TYPES.register("japanese_atakebune",
            () -> EntityType.Builder.of(JapaneseAtakebuneEntity::new, MobCategory.CREATURE)
                    .sized(GalleyLayout.JAPANESE_ATAKEBUNE.navigationWidth(), GalleyLayout.JAPANESE_ATAKEBUNE.navigationHeight())
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .build("hundred_years_war:japanese_atakebune")) : null;

    /**
     * The French ships begin. Their ids have no country prefix that isDisabledContent tests, so
     * only the switch there marks them disabled.
     */
    public static final Supplier<EntityType<FrenchTransportShipEntity>> FRENCH_TRANSPORT_SHIP = REGISTER_NAVAL_CONTENT ? ENTITY_TYPES.register("french_transport_ship",
            () -> EntityType.Builder.of(FrenchTransportShipEntity::new, MobCategory.CREATURE)
                    .sized(GalleyLayout.FRENCH_TRANSPORT_SHIP.navigationWidth(), GalleyLayout.FRENCH_TRANSPORT_SHIP.navigationHeight())
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .build("hundred_years_war:french_transport_ship")) : null;

    public static final Supplier<EntityType<FrenchWarCogEntity>> FRENCH_WAR_COG = REGISTER_NAVAL_CONTENT ? ENTITY_TYPES.register("french_war_cog",
            () -> EntityType.Builder.of(FrenchWarCogEntity::new, MobCategory.CREATURE)
                    .sized(GalleyLayout.FRENCH_WAR_COG.navigationWidth(), GalleyLayout.FRENCH_WAR_COG.navigationHeight())
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .build("hundred_years_war:french_war_cog")) : null;

    public static final Supplier<EntityType<FrenchGalleassEntity>> FRENCH_GALLEASS = REGISTER_NAVAL_CONTENT ? ENTITY_TYPES.register("french_galleass",
            () -> EntityType.Builder.of(FrenchGalleassEntity::new, MobCategory.CREATURE)
                    .sized(GalleyLayout.FRENCH_GALLEASS.navigationWidth(), GalleyLayout.FRENCH_GALLEASS.navigationHeight())
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .build("hundred_years_war:french_galleass")) : null;

    public static final Supplier<EntityType<FrenchCarrackEntity>> FRENCH_CARRACK = REGISTER_NAVAL_CONTENT ? ENTITY_TYPES.register("french_carrack",
            () -> EntityType.Builder.of(FrenchCarrackEntity::new, MobCategory.CREATURE)
                    .sized(GalleyLayout.FRENCH_CARRACK.navigationWidth(), GalleyLayout.FRENCH_CARRACK.navigationHeight())
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .build("hundred_years_war:french_carrack")) : null;

    /**
     * The layout constant used here is GalleyLayout.FRENCH, not a FRENCH_GALLEY constant. The ids
     * french_galley and english_galley are the only ships whose layout name differs from the
     * entity name.
     */
    public static final Supplier<EntityType<FrenchGalleyEntity>> FRENCH_GALLEY = REGISTER_NAVAL_CONTENT ? ENTITY_TYPES.register("french_galley",
            () -> EntityType.Builder.of(FrenchGalleyEntity::new, MobCategory.CREATURE)
                    .sized(GalleyLayout.FRENCH.navigationWidth(), GalleyLayout.FRENCH.navigationHeight())
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .build("hundred_years_war:french_galley")) : null;

    /**
     * Sized from GalleyLayout.ENGLISH. It is the last ship entry and the last one guarded by
     * REGISTER_NAVAL_CONTENT.
     */
    public static final Supplier<EntityType<EnglishGalleyEntity>> ENGLISH_GALLEY = REGISTER_NAVAL_CONTENT ? ENTITY_TYPES.register("english_galley",
            () -> EntityType.Builder.of(EnglishGalleyEntity::new, MobCategory.CREATURE)
                    .sized(GalleyLayout.ENGLISH.navigationWidth(), GalleyLayout.ENGLISH.navigationHeight())
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .build("hundred_years_war:english_galley")) : null;

    /**
     * A 1.25 cube, registered unconditionally, unlike the flagged NEST_OF_BEES just below.
     */
    public static final Supplier<EntityType<RibauldequinEntity>> RIBAULDEQUIN = ENTITY_TYPES.register("ribauldequin",
            () -> EntityType.Builder.of(RibauldequinEntity::new, MobCategory.CREATURE)
                    .sized(1.25F, 1.25F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:ribauldequin"));

    /**
     * East Asian flagged. Because nest_of_bees carries no country prefix, isDisabledContent lists
     * it by exact name.
     */
    public static final Supplier<EntityType<NestOfBeesEntity>> NEST_OF_BEES = REGISTER_EAST_ASIAN_CONTENT ? ENTITY_TYPES.register("nest_of_bees",
            () -> EntityType.Builder.of(NestOfBeesEntity::new, MobCategory.CREATURE)
                    .sized(1.5F, 1.5F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:nest_of_bees")) : null;

    /**
     * A 2.5 cube, the same size as the cannon, with attributes from createBatteringRamAttributes.
     */
    public static final Supplier<EntityType<BatteringRamEntity>> BATTERING_RAM = ENTITY_TYPES.register("battering_ram",
            () -> EntityType.Builder.of(BatteringRamEntity::new, MobCategory.CREATURE)
                    .sized(2.5F, 2.5F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:battering_ram"));

    /**
     * 2.5 wide and 12 tall, so the default eye height lands at 12 × 0.85 = 10.2. It shares the
     * greatest height in this class with HYW_GIANT.
     */
    public static final Supplier<EntityType<SiegeTowerEntity>> SIEGE_TOWER = ENTITY_TYPES.register("siege_tower",
            () -> EntityType.Builder.of(SiegeTowerEntity::new, MobCategory.CREATURE)
                    .sized(2.5F, 12.0F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:siege_tower"));

    /**
     * Uses the same 1.39648439 by 1.6 box as HORSE. In registerAttributes its put is placed among
     * the siege weapons, which has no effect on the result.
     */
    public static final Supplier<EntityType<HywSkeletonHorseEntity>> HYW_SKELETON_HORSE = ENTITY_TYPES.register("hyw_skeleton_horse",
            () -> EntityType.Builder.of(HywSkeletonHorseEntity::new, MobCategory.CREATURE)
                    .sized(1.39648439F, 1.6F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:hyw_skeleton_horse"));

    /**
     * The skeleton entries that follow are unflagged CREATURE types and each has a matching put in
     * registerAttributes.
     */
    public static final Supplier<EntityType<HywSkeletonArcherEntity>> HYW_SKELETON_ARCHER = ENTITY_TYPES.register("hyw_skeleton_archer",
            () -> EntityType.Builder.of(HywSkeletonArcherEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:hyw_skeleton_archer"));

    public static final Supplier<EntityType<HywSkeletonMountedArcherEntity>> HYW_SKELETON_MOUNTED_ARCHER = ENTITY_TYPES.register("hyw_skeleton_mounted_archer",
            () -> EntityType.Builder.of(HywSkeletonMountedArcherEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:hyw_skeleton_mounted_archer"));

    public static final Supplier<EntityType<HywSkeletonLightCavalryEntity>> HYW_SKELETON_LIGHT_CAVALRY = ENTITY_TYPES.register("hyw_skeleton_light_cavalry",
            () -> EntityType.Builder.of(HywSkeletonLightCavalryEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:hyw_skeleton_light_cavalry"));

    public static final Supplier<EntityType<HywSkeletonEntity>> HYW_SKELETON = ENTITY_TYPES.register("hyw_skeleton",
            () -> EntityType.Builder.of(HywSkeletonEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:hyw_skeleton"));

    public static final Supplier<EntityType<HywSkeletonSiegeEngineerEntity>> HYW_SKELETON_SIEGE_ENGINEER = ENTITY_TYPES.register("hyw_skeleton_siege_engineer",
            () -> EntityType.Builder.of(HywSkeletonSiegeEngineerEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:hyw_skeleton_siege_engineer"));

    /**
     * The only humanoid here taller than 1.8, at 2.4, with eyes near 2.04. Like CASTLE_GATE, it is
     * marked fireImmune.
     */
    public static final Supplier<EntityType<HywWitherSkeletonEntity>> HYW_WITHER_SKELETON = ENTITY_TYPES.register("hyw_wither_skeleton",
            () -> EntityType.Builder.of(HywWitherSkeletonEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 2.4F)
                    .clientTrackingRange(10)
                    .fireImmune()
                    .build("hundred_years_war:hyw_wither_skeleton"));

    public static final Supplier<EntityType<HywZombieEntity>> HYW_ZOMBIE = ENTITY_TYPES.register("hyw_zombie",
            () -> EntityType.Builder.of(HywZombieEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:hyw_zombie"));

    public static final Supplier<EntityType<HywFastZombieEntity>> HYW_FAST_ZOMBIE = ENTITY_TYPES.register("hyw_fast_zombie",
            () -> EntityType.Builder.of(HywFastZombieEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:hyw_fast_zombie"));

    /**
     * 3.6 wide and 12 tall, the same size as the vanilla giant. Its footprint of 12.96 square
     * blocks is the largest of any literal size in this class.
     */
    public static final Supplier<EntityType<HywGiantEntity>> HYW_GIANT = ENTITY_TYPES.register("hyw_giant",
            () -> EntityType.Builder.of(HywGiantEntity::new, MobCategory.CREATURE)
                    .sized(3.6F, 12.0F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:hyw_giant"));

    /**
     * The worker entries, lumberjack through craftsman, use the humanoid box and get attributes
     * through the same HywAttributes wrapper as the soldiers.
     */
    public static final Supplier<EntityType<LumberjackEntity>> LUMBERJACK = ENTITY_TYPES.register("lumberjack",
            () -> EntityType.Builder.of(LumberjackEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:lumberjack"));

    /**
     * The wood elf entries sit between the lumberjack and the farmer in declaration order, but as
     * with every entry here that order does not affect lookup.
     */
    public static final Supplier<EntityType<WoodElfWarriorEntity>> WOOD_ELF_WARRIOR = ENTITY_TYPES.register("wood_elf_warrior",
            () -> EntityType.Builder.of(WoodElfWarriorEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:wood_elf_warrior"));

    public static final Supplier<EntityType<WoodElfSiegeEngineerEntity>> WOOD_ELF_SIEGE_ENGINEER = ENTITY_TYPES.register("wood_elf_siege_engineer",
            () -> EntityType.Builder.of(WoodElfSiegeEngineerEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:wood_elf_siege_engineer"));

    public static final Supplier<EntityType<WoodElfArcherEntity>> WOOD_ELF_ARCHER = ENTITY_TYPES.register("wood_elf_archer",
            () -> EntityType.Builder.of(WoodElfArcherEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:wood_elf_archer"));

    public static final Supplier<EntityType<FarmerEntity>> FARMER = ENTITY_TYPES.register("farmer",
            () -> EntityType.Builder.of(FarmerEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:farmer"));

    public static final Supplier<EntityType<BreederEntity>> BREEDER = ENTITY_TYPES.register("breeder",
            () -> EntityType.Builder.of(BreederEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:breeder"));

    public static final Supplier<EntityType<MinerEntity>> MINER = ENTITY_TYPES.register("miner",
            () -> EntityType.Builder.of(MinerEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:miner"));

    public static final Supplier<EntityType<FisherEntity>> FISHER = ENTITY_TYPES.register("fisher",
            () -> EntityType.Builder.of(FisherEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:fisher"));

    /**
     * Registered as porter. registerAttributes fills it from createTransportWorkerAttributes,
     * whose name does not follow the porter naming.
     */
    public static final Supplier<EntityType<PorterEntity>> PORTER = ENTITY_TYPES.register("porter",
            () -> EntityType.Builder.of(PorterEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:porter"));

    public static final Supplier<EntityType<CraftsmanEntity>> CRAFTSMAN = ENTITY_TYPES.register("craftsman",
            () -> EntityType.Builder.of(CraftsmanEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("hundred_years_war:craftsman"));

    /**
     * Reports whether an id is one of the five entries guarded by REGISTER_NEW_BOSS_CONTENT. It
     * compares fixed strings and never reads the flag, so it returns true for these ids whatever
     * the flag's value.
     */
    public static boolean isDisabledBossContent(String entityId) {
        // Calling equals on the literals makes a null id return false instead of throwing.
        // Matching is exact and case-sensitive, so a bare undead_lord without the namespace, or
        // any other spelling, returns false.
        return "hundred_years_war:bandit_beastlord".equals(entityId)
                || "hundred_years_war:bandit_brown_bear".equals(entityId)
                || "hundred_years_war:undead_lord".equals(entityId)
                || "hundred_years_war:soul_coffin".equals(entityId)
                || "hundred_years_war:soul_coffin_bolt".equals(entityId);
    }

    /**
     * Answers for the whole namespaced id: boss entries, anything Chinese or Japanese, rocket,
     * nest_of_bees and the seventeen ships all count as disabled. It reads none of the REGISTER_
     * flags, so its answers come only from these string tests.
     */
    public static boolean isDisabledContent(String entityId) {
        // None of the five boss ids begins with chinese_ or japanese_ or appears in the ship
        // switch. Without this first test they would fall through to false.
        if (isDisabledBossContent(entityId)) {
            return true;
        }
        // Null ids and ids from other namespaces, such as minecraft:zombie, are never reported as
        // disabled. The null test has to come before startsWith, which would otherwise throw on
        // null.
        if (entityId == null || !entityId.startsWith("hundred_years_war:")) {
            return false;
        }
        // Strips the namespace and its colon. hundred_years_war has 17 characters, so
        // substring(18) turns hundred_years_war:chinese_archer into chinese_archer.
        String path = entityId.substring("hundred_years_war".length() + 1);
        // Any path beginning with chinese_ or japanese_ counts as disabled. That covers the East
        // Asian units, the Chinese and Japanese ships, and chinese_grenade_projectile, and it
        // would also cover any future entity given such a name, even one registered without a
        // flag. nest_of_bees and rocket have no country prefix, so they are matched exactly.
        if (path.startsWith("chinese_") || path.startsWith("japanese_") || path.equals("nest_of_bees") || path.equals("rocket")) {
            return true;
        }
        // Remaining paths are checked against the ship names guarded by REGISTER_NAVAL_CONTENT.
        // For example, french_war_cog returns true here, while english_archer reaches default and
        // returns false.
        return switch (path) {
            case "english_transport_ship",
                    "english_hulk",
                    "english_carrack",
                    "chinese_transport_ship",
                    "chinese_junk",
                    "chinese_war_junk",
                    "chinese_baochuan",
                    "japanese_transport_ship",
                    "japanese_junk",
                    "japanese_war_junk",
                    "japanese_atakebune",
                    "french_transport_ship",
                    "french_war_cog",
                    "french_galleass",
                    "french_carrack",
                    "french_galley",
                    "english_galley" -> true;
            // Every other id in the namespace, including DESERT_RAIDER_BOSS and all unflagged
            // units, weapons and projectiles, is reported as enabled.
            default -> false;
        };
    }

    /**
     * NeoForge calls this on the mod bus while attributes are collected, after the entity registry
     * has been filled, so every get() below returns a built EntityType. Each put pairs one type
     * with the finished attribute set from its class's factory. A type registered above but absent
     * here gets nothing from this method. None of the flag-guarded fields is read here, so their
     * null values are never dereferenced.
     */
    @SubscribeEvent
    public static void registerAttributes(EntityAttributeCreationEvent event) {
        // The only put that builds its attribute set directly with build(). Every other line hands
        // its builder to HywAttributes.buildBaseCombatAttributes, which returns the finished set
        // that put accepts.
        event.put(PAVISE.get(), PaviseEntity.createAttributes().build());
        // RECRUITMENT_FLAG is a MISC type but still receives attributes, through the same wrapper
        // as the soldiers.
        event.put(RECRUITMENT_FLAG.get(), HywAttributes.buildBaseCombatAttributes(RecruitmentFlagEntity.createRecruitmentFlagAttributes()));
        // The event keys its stored attribute sets by entity type, so the order of these put calls
        // does not change the result.
        event.put(HORSE.get(), HywAttributes.buildBaseCombatAttributes(HywHorseEntity.createHorseAttributes()));
        event.put(CAMEL.get(), HywAttributes.buildBaseCombatAttributes(HywCamelEntity.createCamelAttributes()));
        event.put(SHIELDMAN.get(), HywAttributes.buildBaseCombatAttributes(ShieldmanEntity.createShieldmanAttributes()));
        event.put(MILITIA.get(), HywAttributes.buildBaseCombatAttributes(MilitiaEntity.createMilitiaAttributes()));
        event.put(SIEGE_ENGINEER.get(), HywAttributes.buildBaseCombatAttributes(SiegeEngineerEntity.createSiegeEngineerAttributes()));
        event.put(MELEE_PUPPET.get(), HywAttributes.buildBaseCombatAttributes(MeleePuppetEntity.createMeleePuppetAttributes()));
        event.put(BOW_PUPPET.get(), HywAttributes.buildBaseCombatAttributes(BowPuppetEntity.createBowPuppetAttributes()));
        event.put(CROSSBOW_PUPPET.get(), HywAttributes.buildBaseCombatAttributes(CrossbowPuppetEntity.createCrossbowPuppetAttributes()));
        event.put(ARCHER.get(), HywAttributes.buildBaseCombatAttributes(ArcherEntity.createArcherAttributes()));
        event.put(PRIEST.get(), HywAttributes.buildBaseCombatAttributes(PriestEntity.createPriestAttributes()));
        event.put(CROSSBOWMAN.get(), HywAttributes.buildBaseCombatAttributes(CrossbowmanEntity.createCrossbowmanAttributes()));
        event.put(BANDIT_SOLDIER.get(), HywAttributes.buildBaseCombatAttributes(BanditSoldierEntity.createBanditSoldierAttributes()));
        event.put(BANDIT_SIEGE_ENGINEER.get(), HywAttributes.buildBaseCombatAttributes(BanditSiegeEngineerEntity.createBanditSiegeEngineerAttributes()));
        // The factory createEliteBanditSoldierAttributes follows the field name
        // ELITE_BANDIT_SOLDIER, not the registry name bandit_soldier_elite.
        event.put(ELITE_BANDIT_SOLDIER.get(), HywAttributes.buildBaseCombatAttributes(BanditSoldierEliteEntity.createEliteBanditSoldierAttributes()));
        event.put(BANDIT_ARCHER.get(), HywAttributes.buildBaseCombatAttributes(BanditArcherEntity.createBanditArcherAttributes()));
        event.put(BANDIT_CROSSBOWMAN.get(), HywAttributes.buildBaseCombatAttributes(BanditCrossbowmanEntity.createBanditCrossbowmanAttributes()));
        event.put(BANDIT_HANDGONNE_MAN.get(), HywAttributes.buildBaseCombatAttributes(BanditHandgonneManEntity.createBanditHandgonneManAttributes()));
        event.put(BANDIT_MATCHLOCK_MAN.get(), HywAttributes.buildBaseCombatAttributes(BanditMatchlockManEntity.createBanditMatchlockManAttributes()));
        event.put(BANDIT_RAIDER.get(), HywAttributes.buildBaseCombatAttributes(BanditRaiderEntity.createBanditRaiderAttributes()));
        event.put(BANDIT_EXECUTIONER.get(), HywAttributes.buildBaseCombatAttributes(BanditExecutionerEntity.createBanditExecutionerAttributes()));
        // The factory name drops the Bandit prefix that the neighbouring bandit factories use.
        event.put(BANDIT_SHIELD_AXEMAN.get(), HywAttributes.buildBaseCombatAttributes(BanditShieldAxemanEntity.createShieldAxemanAttributes()));
        // Like the shield axeman line above, this factory is named without the Bandit prefix.
        event.put(BANDIT_KNIFE_THROWER.get(), HywAttributes.buildBaseCombatAttributes(BanditKnifeThrowerEntity.createKnifeThrowerAttributes()));
        event.put(BANDIT_DEMOLITIONIST.get(), HywAttributes.buildBaseCombatAttributes(BanditDemolitionistEntity.createBanditDemolitionistAttributes()));
        // The war hound, with its 0.85-tall box, is wrapped by the same base-combat helper as the
        // full-size units.
        event.put(BANDIT_WAR_HOUND.get(), HywAttributes.buildBaseCombatAttributes(BanditWarHoundEntity.createBanditWarHoundAttributes()));
        event.put(BANDIT_BEASTMASTER.get(), HywAttributes.buildBaseCombatAttributes(BanditBeastmasterEntity.createBanditBeastmasterAttributes()));
        event.put(BANDIT_CAVALRY.get(), HywAttributes.buildBaseCombatAttributes(BanditCavalryEntity.createBanditCavalryAttributes()));
        event.put(BANDIT_MOUNTED_ARCHER.get(), HywAttributes.buildBaseCombatAttributes(BanditMountedArcherEntity.createBanditMountedArcherAttributes()));
        event.put(DESERT_RAIDER_SOLDIER.get(), HywAttributes.buildBaseCombatAttributes(DesertRaiderSoldierEntity.createDesertRaiderSoldierAttributes()));
        event.put(DESERT_RAIDER_SIEGE_ENGINEER.get(), HywAttributes.buildBaseCombatAttributes(DesertRaiderSiegeEngineerEntity.createDesertRaiderSiegeEngineerAttributes()));
        event.put(DESERT_RAIDER_SHIELDMAN.get(), HywAttributes.buildBaseCombatAttributes(DesertRaiderShieldmanEntity.createDesertRaiderShieldmanAttributes()));
        // Calls the createSpearManAttributes defined on DesertRaiderSpearManEntity. It is a
        // separate static method from the SpearManEntity one used for SPEAR_MAN below.
        event.put(DESERT_RAIDER_SPEAR_MAN.get(), HywAttributes.buildBaseCombatAttributes(DesertRaiderSpearManEntity.createSpearManAttributes()));
        event.put(DESERT_RAIDER_ARCHER.get(), HywAttributes.buildBaseCombatAttributes(DesertRaiderArcherEntity.createDesertRaiderArcherAttributes()));
        event.put(DESERT_RAIDER_CROSSBOWMAN.get(), HywAttributes.buildBaseCombatAttributes(DesertRaiderCrossbowmanEntity.createDesertRaiderCrossbowmanAttributes()));
        event.put(DESERT_RAIDER_HANDGONNE_MAN.get(), HywAttributes.buildBaseCombatAttributes(DesertRaiderHandgonneManEntity.createDesertRaiderHandgonneManAttributes()));
        event.put(DESERT_RAIDER_MATCHLOCK_MAN.get(), HywAttributes.buildBaseCombatAttributes(DesertRaiderMatchlockManEntity.createDesertRaiderMatchlockManAttributes()));
        event.put(DESERT_RAIDER.get(), HywAttributes.buildBaseCombatAttributes(DesertRaiderEntity.createDesertRaiderAttributes()));
        event.put(DESERT_RAIDER_CAMEL_LANCER.get(), HywAttributes.buildBaseCombatAttributes(DesertRaiderCamelLancerEntity.createDesertRaiderCamelLancerAttributes()));
        event.put(DESERT_RAIDER_CAMEL_ARCHER.get(), HywAttributes.buildBaseCombatAttributes(DesertRaiderCamelArcherEntity.createDesertRaiderCamelArcherAttributes()));
        event.put(DESERT_RAIDER_HEAVY_CAMEL_CAVALRY.get(), HywAttributes.buildBaseCombatAttributes(DesertRaiderHeavyCamelCavalryEntity.createDesertRaiderHeavyCamelCavalryAttributes()));
        event.put(DESERT_RAIDER_SAND_DANCER.get(), HywAttributes.buildBaseCombatAttributes(DesertRaiderSandDancerEntity.createDesertRaiderSandDancerAttributes()));
        event.put(DESERT_RAIDER_ASSASSIN.get(), HywAttributes.buildBaseCombatAttributes(DesertRaiderAssassinEntity.createDesertRaiderAssassinAttributes()));
        event.put(DESERT_RAIDER_WARRIOR.get(), HywAttributes.buildBaseCombatAttributes(DesertRaiderWarriorEntity.createDesertRaiderWarriorAttributes()));
        event.put(DESERT_RAIDER_COMMANDER.get(), HywAttributes.buildBaseCombatAttributes(DesertRaiderCommanderEntity.createDesertRaiderCommanderAttributes()));
        event.put(DESERT_RAIDER_ASSASSIN_CHIEF.get(), HywAttributes.buildBaseCombatAttributes(DesertRaiderAssassinChiefEntity.createDesertRaiderAssassinChiefAttributes()));
        // The desert raider boss gets its attributes here like any other unit, since it is not
        // behind REGISTER_NEW_BOSS_CONTENT.
        event.put(DESERT_RAIDER_BOSS.get(), HywAttributes.buildBaseCombatAttributes(DesertRaiderBossEntity.createDesertRaiderBossAttributes()));
        event.put(DESERT_RAIDER_GOLDEN_CAVALRY.get(), HywAttributes.buildBaseCombatAttributes(DesertRaiderGoldenCavalryEntity.createDesertRaiderGoldenCavalryAttributes()));
        event.put(HANDGONNE_MAN.get(), HywAttributes.buildBaseCombatAttributes(HandgonneManEntity.createHandgonneManAttributes()));
        event.put(MATCHLOCK_MAN.get(), HywAttributes.buildBaseCombatAttributes(MatchlockManEntity.createMatchlockManAttributes()));
        event.put(SPEAR_MAN.get(), HywAttributes.buildBaseCombatAttributes(SpearManEntity.createSpearManAttributes()));
        // From here through FRENCH_SHIELD_CROSSBOWMAN every factory is called createAttributes.
        // Each call is resolved on its own class, so each line still gets that class's own
        // attribute set.
        event.put(ENGLISH_SPEAR_MAN.get(), HywAttributes.buildBaseCombatAttributes(EnglishSpearManEntity.createAttributes()));
        event.put(ENGLISH_SHIELDMAN.get(), HywAttributes.buildBaseCombatAttributes(EnglishShieldmanEntity.createAttributes()));
        event.put(ENGLISH_ARCHER.get(), HywAttributes.buildBaseCombatAttributes(EnglishArcherEntity.createAttributes()));
        event.put(ENGLISH_SIEGE_ENGINEER.get(), HywAttributes.buildBaseCombatAttributes(EnglishSiegeEngineerEntity.createAttributes()));
        event.put(ENGLISH_CROSSBOWMAN.get(), HywAttributes.buildBaseCombatAttributes(EnglishCrossbowmanEntity.createAttributes()));
        event.put(ENGLISH_HANDGONNE_MAN.get(), HywAttributes.buildBaseCombatAttributes(EnglishHandgonneManEntity.createAttributes()));
        event.put(ENGLISH_LONGBOWMAN.get(), HywAttributes.buildBaseCombatAttributes(EnglishLongbowmanEntity.createAttributes()));
        event.put(ENGLISH_WYNGUARD_RANGER.get(), HywAttributes.buildBaseCombatAttributes(EnglishWynguardRangerEntity.createAttributes()));
        event.put(ENGLISH_MONK.get(), HywAttributes.buildBaseCombatAttributes(EnglishMonkEntity.createAttributes()));
        // The French monk's put sits among the English lines, matching its declaration position
        // above; the order has no effect.
        event.put(FRENCH_MONK.get(), HywAttributes.buildBaseCombatAttributes(FrenchMonkEntity.createAttributes()));
        event.put(ENGLISH_LIGHT_CAVALRY.get(), HywAttributes.buildBaseCombatAttributes(EnglishLightCavalryEntity.createAttributes()));
        event.put(ENGLISH_ARMORED_KNIGHT.get(), HywAttributes.buildBaseCombatAttributes(EnglishArmoredKnightEntity.createAttributes()));
        event.put(FRENCH_SPEAR_MAN.get(), HywAttributes.buildBaseCombatAttributes(FrenchSpearManEntity.createAttributes()));
        event.put(FRENCH_SHIELDMAN.get(), HywAttributes.buildBaseCombatAttributes(FrenchShieldmanEntity.createAttributes()));
        event.put(FRENCH_ARCHER.get(), HywAttributes.buildBaseCombatAttributes(FrenchArcherEntity.createAttributes()));
        event.put(FRENCH_SIEGE_ENGINEER.get(), HywAttributes.buildBaseCombatAttributes(FrenchSiegeEngineerEntity.createAttributes()));
        event.put(FRENCH_CROSSBOWMAN.get(), HywAttributes.buildBaseCombatAttributes(FrenchCrossbowmanEntity.createAttributes()));
        event.put(FRENCH_HANDGONNE_MAN.get(), HywAttributes.buildBaseCombatAttributes(FrenchHandgonneManEntity.createAttributes()));
        event.put(FRENCH_MATCHLOCK_MAN.get(), HywAttributes.buildBaseCombatAttributes(FrenchMatchlockManEntity.createAttributes()));
        event.put(FRENCH_LIGHT_CAVALRY.get(), HywAttributes.buildBaseCombatAttributes(FrenchLightCavalryEntity.createAttributes()));
        event.put(FRENCH_ROYAL_KNIGHT.get(), HywAttributes.buildBaseCombatAttributes(FrenchRoyalKnightEntity.createAttributes()));
        event.put(FRENCH_SHIELD_CROSSBOWMAN.get(), HywAttributes.buildBaseCombatAttributes(FrenchShieldCrossbowmanEntity.createAttributes()));
        event.put(WARRIOR.get(), HywAttributes.buildBaseCombatAttributes(WarriorEntity.createWarriorAttributes()));
        // Siege weapons receive combat attribute sets just like soldiers do, starting with the
        // cannon.
        event.put(CANNON.get(), HywAttributes.buildBaseCombatAttributes(CannonEntity.createCannonAttributes()));
        event.put(BOMBARD.get(), HywAttributes.buildBaseCombatAttributes(BombardEntity.createBombardAttributes()));
        event.put(GREAT_BOMBARD.get(), HywAttributes.buildBaseCombatAttributes(GreatBombardEntity.createGreatBombardAttributes()));
        event.put(CULVERIN.get(), HywAttributes.buildBaseCombatAttributes(CulverinEntity.createCulverinAttributes()));
        event.put(LIGHT_CANNON.get(), HywAttributes.buildBaseCombatAttributes(LightCannonEntity.createLightCannonAttributes()));
        // The four mounted rider types each use a factory named after their own class.
        event.put(MOUNTED_ARCHER_RIDER.get(), HywAttributes.buildBaseCombatAttributes(MountedArcherRiderEntity.createMountedArcherRiderAttributes()));
        event.put(MOUNTED_LANCER_RIDER.get(), HywAttributes.buildBaseCombatAttributes(MountedLancerRiderEntity.createMountedLancerRiderAttributes()));
        event.put(MOUNTED_LIGHT_LANCER_RIDER.get(), HywAttributes.buildBaseCombatAttributes(MountedLightLancerRiderEntity.createMountedLightLancerRiderAttributes()));
        event.put(MOUNTED_MATCHLOCK_MAN.get(), HywAttributes.buildBaseCombatAttributes(MountedMatchlockManEntity.createMountedMatchlockManAttributes()));
        // The skeleton horse's put is placed between the riders and the mangonel, far from the
        // other skeleton lines.
        event.put(HYW_SKELETON_HORSE.get(), HywAttributes.buildBaseCombatAttributes(HywSkeletonHorseEntity.createSkeletonHorseAttributes()));
        event.put(MANGONELS.get(), HywAttributes.buildBaseCombatAttributes(MangonelsEntity.createMangonelsAttributes()));
        event.put(TREBUCHETS.get(), HywAttributes.buildBaseCombatAttributes(TrebuchetsEntity.createTrebuchetsAttributes()));
        event.put(SPRINGALD.get(), HywAttributes.buildBaseCombatAttributes(SpringaldEntity.createSpringaldAttributes()));
        event.put(FIXED_BALLISTA.get(), HywAttributes.buildBaseCombatAttributes(FixedBallistaEntity.createFixedBallistaAttributes()));
        event.put(RIBAULDEQUIN.get(), HywAttributes.buildBaseCombatAttributes(RibauldequinEntity.createRibauldequinAttributes()));
        event.put(BATTERING_RAM.get(), HywAttributes.buildBaseCombatAttributes(BatteringRamEntity.createBatteringRamAttributes()));
        // The siege tower, 12 blocks tall, gets its attributes from createSiegeTowerAttributes,
        // the last siege weapon here.
        event.put(SIEGE_TOWER.get(), HywAttributes.buildBaseCombatAttributes(SiegeTowerEntity.createSiegeTowerAttributes()));
        event.put(HYW_SKELETON_MOUNTED_ARCHER.get(), HywAttributes.buildBaseCombatAttributes(HywSkeletonMountedArcherEntity.createSkeletonMountedArcherAttributes()));
        event.put(HYW_SKELETON_LIGHT_CAVALRY.get(), HywAttributes.buildBaseCombatAttributes(HywSkeletonLightCavalryEntity.createSkeletonLightCavalryAttributes()));
        event.put(HYW_SKELETON_ARCHER.get(), HywAttributes.buildBaseCombatAttributes(HywSkeletonArcherEntity.createHywSkeletonArcherAttributes()));
        event.put(HYW_SKELETON.get(), HywAttributes.buildBaseCombatAttributes(HywSkeletonEntity.createHywSkeletonAttributes()));
        event.put(HYW_SKELETON_SIEGE_ENGINEER.get(), HywAttributes.buildBaseCombatAttributes(HywSkeletonSiegeEngineerEntity.createHywSkeletonSiegeEngineerAttributes()));
        // The fire-immune wither skeleton's attributes come from its own factory, and the
        // fireImmune flag on its type is separate from anything set here.
        event.put(HYW_WITHER_SKELETON.get(), HywAttributes.buildBaseCombatAttributes(HywWitherSkeletonEntity.createHywWitherSkeletonAttributes()));
        event.put(HYW_ZOMBIE.get(), HywAttributes.buildBaseCombatAttributes(HywZombieEntity.createHywZombieAttributes()));
        event.put(HYW_FAST_ZOMBIE.get(), HywAttributes.buildBaseCombatAttributes(HywFastZombieEntity.createHywFastZombieAttributes()));
        // The giant, sized 3.6 by 12, uses the same wrapper as every other unit.
        event.put(HYW_GIANT.get(), HywAttributes.buildBaseCombatAttributes(HywGiantEntity.createHywGiantAttributes()));
        event.put(WOOD_ELF_WARRIOR.get(), HywAttributes.buildBaseCombatAttributes(WoodElfWarriorEntity.createWoodElfWarriorAttributes()));
        event.put(WOOD_ELF_SIEGE_ENGINEER.get(), HywAttributes.buildBaseCombatAttributes(WoodElfSiegeEngineerEntity.createWoodElfSiegeEngineerAttributes()));
        event.put(WOOD_ELF_ARCHER.get(), HywAttributes.buildBaseCombatAttributes(WoodElfArcherEntity.createWoodElfArcherAttributes()));
        event.put(LUMBERJACK.get(), HywAttributes.buildBaseCombatAttributes(LumberjackEntity.createLumberjackAttributes()));
        event.put(FARMER.get(), HywAttributes.buildBaseCombatAttributes(FarmerEntity.createFarmerAttributes()));
        event.put(BREEDER.get(), HywAttributes.buildBaseCombatAttributes(BreederEntity.createBreederAttributes()));
        event.put(MINER.get(), HywAttributes.buildBaseCombatAttributes(MinerEntity.createMinerAttributes()));
        event.put(FISHER.get(), HywAttributes.buildBaseCombatAttributes(FisherEntity.createFisherAttributes()));
        // The porter's factory is createTransportWorkerAttributes, which does not match the porter
        // name used for its field and registry id.
        event.put(PORTER.get(), HywAttributes.buildBaseCombatAttributes(PorterEntity.createTransportWorkerAttributes()));
        // The final put. Every unflagged living type declared above has a line in this method,
        // while the MISC projectiles and CASTLE_GATE have none.
        event.put(CRAFTSMAN.get(), HywAttributes.buildBaseCombatAttributes(CraftsmanEntity.createCraftsmanAttributes()));
    }
}
