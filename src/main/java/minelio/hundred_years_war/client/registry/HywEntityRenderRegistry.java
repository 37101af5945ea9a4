/*
 * Tells the client, once at startup and through NeoForge's mod event bus, which renderer draws
 * each of the mod's entity types and which geometry backs each model layer. registerRenderers
 * pairs every entity type held in HywEntityRegistry with a factory that takes an
 * EntityRendererProvider.Context. The game calls those factories later, when it builds its
 * renderers, so no renderer exists while the event runs. registerLayerDefinitions pairs each
 * ModelLayerLocation with the static method that builds its LayerDefinition, and any renderer that
 * bakes a location through its context depends on the matching entry there. The private static
 * methods at the end each build an EastAsianUnitRenderer fixed to one EastAsianUnitAppearance
 * constant, and the methods share no field or other state.
 */
package minelio.hundred_years_war.client.registry;

import java.util.function.Supplier;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.CamelRenderer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HorseRenderer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import minelio.hundred_years_war.client.models.ArcherModel;
import minelio.hundred_years_war.client.models.BanditArcherModel;
import minelio.hundred_years_war.client.models.BanditBeastmasterModel;
import minelio.hundred_years_war.client.models.BanditCrossbowmanModel;
import minelio.hundred_years_war.client.models.BanditDemolitionistModel;
import minelio.hundred_years_war.client.models.BanditExecutionerModel;
import minelio.hundred_years_war.client.models.BanditHandgonneManModel;
import minelio.hundred_years_war.client.models.BanditMageModel;
import minelio.hundred_years_war.client.models.BanditMatchlockManModel;
import minelio.hundred_years_war.client.models.BanditMountedArcherModel;
import minelio.hundred_years_war.client.models.BanditShieldAxemanModel;
import minelio.hundred_years_war.client.models.BanditSoldierModel;
import minelio.hundred_years_war.client.models.BreederModel;
import minelio.hundred_years_war.client.models.CraftsmanModel;
import minelio.hundred_years_war.client.models.CrossbowmanModel;
import minelio.hundred_years_war.client.models.DesertRaiderArcherModel;
import minelio.hundred_years_war.client.models.DesertRaiderAssassinChiefModel;
import minelio.hundred_years_war.client.models.DesertRaiderAssassinModel;
import minelio.hundred_years_war.client.models.DesertRaiderBossModel;
import minelio.hundred_years_war.client.models.DesertRaiderCamelArcherModel;
import minelio.hundred_years_war.client.models.DesertRaiderCommanderModel;
import minelio.hundred_years_war.client.models.DesertRaiderCrossbowmanModel;
import minelio.hundred_years_war.client.models.DesertRaiderHandgonneManModel;
import minelio.hundred_years_war.client.models.DesertRaiderMatchlockManModel;
import minelio.hundred_years_war.client.models.DesertRaiderModel;
import minelio.hundred_years_war.client.models.DesertRaiderSandDancerModel;
import minelio.hundred_years_war.client.models.DesertRaiderShieldmanModel;
import minelio.hundred_years_war.client.models.DesertRaiderSoldierModel;
import minelio.hundred_years_war.client.models.DesertRaiderSpearManModel;
import minelio.hundred_years_war.client.models.DesertRaiderWarriorModel;
import minelio.hundred_years_war.client.models.EliteBanditSoldierModel;
import minelio.hundred_years_war.client.models.FarmerModel;
import minelio.hundred_years_war.client.models.FisherModel;
import minelio.hundred_years_war.client.models.HandgonneManModel;
import minelio.hundred_years_war.client.models.HywGiantModel;
import minelio.hundred_years_war.client.models.HywHumanoidModel;
import minelio.hundred_years_war.client.models.HywSkeletonModel;
import minelio.hundred_years_war.client.models.HywSkeletonSiegeEngineerModel;
import minelio.hundred_years_war.client.models.HywZombieModel;
import minelio.hundred_years_war.client.models.IronMageModel;
import minelio.hundred_years_war.client.models.KnifeThrowerModel;
import minelio.hundred_years_war.client.models.LumberjackModel;
import minelio.hundred_years_war.client.models.MatchlockManModel;
import minelio.hundred_years_war.client.models.MilitiaModel;
import minelio.hundred_years_war.client.models.MinerModel;
import minelio.hundred_years_war.client.models.PriestModel;
import minelio.hundred_years_war.client.models.RaiderModel;
import minelio.hundred_years_war.client.models.ShieldmanModel;
import minelio.hundred_years_war.client.models.SpearManModel;
import minelio.hundred_years_war.client.models.TaczCtModel;
import minelio.hundred_years_war.client.models.TaczMercenaryModel;
import minelio.hundred_years_war.client.models.TaczSecurityGuardModel;
import minelio.hundred_years_war.client.models.TaczTModel;
import minelio.hundred_years_war.client.models.TransportWorkerModel;
import minelio.hundred_years_war.client.models.TrebuchetsModel;
import minelio.hundred_years_war.client.models.WarHoundModel;
import minelio.hundred_years_war.client.models.WarriorModel;
import minelio.hundred_years_war.client.models.WoodElfMageModel;
import minelio.hundred_years_war.client.models.eastasia.EastAsianUnitAppearance;
import minelio.hundred_years_war.client.models.english.EnglishArmoredKnightModel;
import minelio.hundred_years_war.client.models.french.FrenchRoyalKnightModel;
import minelio.hundred_years_war.client.models.french.FrenchShieldCrossbowmanModel;
import minelio.hundred_years_war.client.models.french.FrenchShieldmanModel;
import minelio.hundred_years_war.client.models.mounted.BanditCavalryModel;
import minelio.hundred_years_war.client.models.mounted.DesertRaiderCamelLancerModel;
import minelio.hundred_years_war.client.models.mounted.DesertRaiderHeavyCamelCavalryModel;
import minelio.hundred_years_war.client.models.mounted.MountedLancerRiderModel;
import minelio.hundred_years_war.client.models.projectile.BulletModel;
import minelio.hundred_years_war.client.models.projectile.CannonballModel;
import minelio.hundred_years_war.client.models.projectile.FixedBallistaBoltModel;
import minelio.hundred_years_war.client.models.projectile.MangonelsBulletModel;
import minelio.hundred_years_war.client.models.projectile.SpringaldBulletModel;
import minelio.hundred_years_war.client.models.projectile.TrebuchetsBulletModel;
import minelio.hundred_years_war.client.models.siege.BatteringRamModel;
import minelio.hundred_years_war.client.models.siege.BombardCartModel;
import minelio.hundred_years_war.client.models.siege.BombardModel;
import minelio.hundred_years_war.client.models.siege.CannonModel;
import minelio.hundred_years_war.client.models.siege.CulverinModel;
import minelio.hundred_years_war.client.models.siege.FixedBallistaModel;
import minelio.hundred_years_war.client.models.siege.GreatBombardCartModel;
import minelio.hundred_years_war.client.models.siege.GreatBombardModel;
import minelio.hundred_years_war.client.models.siege.LightCannonModel;
import minelio.hundred_years_war.client.models.siege.MangonelsCartModel;
import minelio.hundred_years_war.client.models.siege.MangonelsModel;
import minelio.hundred_years_war.client.models.siege.RibauldequinModel;
import minelio.hundred_years_war.client.models.siege.SiegeTowerModel;
import minelio.hundred_years_war.client.models.siege.SpringaldModel;
import minelio.hundred_years_war.client.models.siege.TrebuchetsCartModel;
import minelio.hundred_years_war.client.renderer.ArcherRenderer;
import minelio.hundred_years_war.client.renderer.BanditArcherRenderer;
import minelio.hundred_years_war.client.renderer.BanditBeastmasterRenderer;
import minelio.hundred_years_war.client.renderer.BanditCrossbowmanRenderer;
import minelio.hundred_years_war.client.renderer.BanditDemolitionistRenderer;
import minelio.hundred_years_war.client.renderer.BanditExecutionerRenderer;
import minelio.hundred_years_war.client.renderer.BanditHandgonneManRenderer;
import minelio.hundred_years_war.client.renderer.BanditMatchlockManRenderer;
import minelio.hundred_years_war.client.renderer.BanditMountedArcherRenderer;
import minelio.hundred_years_war.client.renderer.BanditRaiderRenderer;
import minelio.hundred_years_war.client.renderer.BanditShieldAxemanRenderer;
import minelio.hundred_years_war.client.renderer.BanditSiegeEngineerRenderer;
import minelio.hundred_years_war.client.renderer.BanditSoldierRenderer;
import minelio.hundred_years_war.client.renderer.BanditWarHoundRenderer;
import minelio.hundred_years_war.client.renderer.BreederRenderer;
import minelio.hundred_years_war.client.renderer.CastleGateRenderer;
import minelio.hundred_years_war.client.renderer.CraftsmanRenderer;
import minelio.hundred_years_war.client.renderer.CrossbowmanRenderer;
import minelio.hundred_years_war.client.renderer.DesertRaiderArcherRenderer;
import minelio.hundred_years_war.client.renderer.DesertRaiderAssassinChiefRenderer;
import minelio.hundred_years_war.client.renderer.DesertRaiderAssassinRenderer;
import minelio.hundred_years_war.client.renderer.DesertRaiderBossRenderer;
import minelio.hundred_years_war.client.renderer.DesertRaiderCamelArcherRenderer;
import minelio.hundred_years_war.client.renderer.DesertRaiderCommanderRenderer;
import minelio.hundred_years_war.client.renderer.DesertRaiderCrossbowmanRenderer;
import minelio.hundred_years_war.client.renderer.DesertRaiderGoldenCavalryRenderer;
import minelio.hundred_years_war.client.renderer.DesertRaiderHandgonneManRenderer;
import minelio.hundred_years_war.client.renderer.DesertRaiderMatchlockManRenderer;
import minelio.hundred_years_war.client.renderer.DesertRaiderRenderer;
import minelio.hundred_years_war.client.renderer.DesertRaiderSandDancerRenderer;
import minelio.hundred_years_war.client.renderer.DesertRaiderShieldmanRenderer;
import minelio.hundred_years_war.client.renderer.DesertRaiderSiegeEngineerRenderer;
import minelio.hundred_years_war.client.renderer.DesertRaiderSoldierRenderer;
import minelio.hundred_years_war.client.renderer.DesertRaiderSpearManRenderer;
import minelio.hundred_years_war.client.renderer.DesertRaiderWarriorRenderer;
import minelio.hundred_years_war.client.renderer.EliteBanditSoldierRenderer;
import minelio.hundred_years_war.client.renderer.FarmerRenderer;
import minelio.hundred_years_war.client.renderer.FisherRenderer;
import minelio.hundred_years_war.client.renderer.HandgonneManRenderer;
import minelio.hundred_years_war.client.renderer.HywFastZombieRenderer;
import minelio.hundred_years_war.client.renderer.HywGiantRenderer;
import minelio.hundred_years_war.client.renderer.HywSkeletonHorseRenderer;
import minelio.hundred_years_war.client.renderer.HywSkeletonRenderer;
import minelio.hundred_years_war.client.renderer.HywSkeletonSiegeEngineerRenderer;
import minelio.hundred_years_war.client.renderer.HywWitherSkeletonRenderer;
import minelio.hundred_years_war.client.renderer.HywZombieRenderer;
import minelio.hundred_years_war.client.renderer.KnifeThrowerRenderer;
import minelio.hundred_years_war.client.renderer.LumberjackRenderer;
import minelio.hundred_years_war.client.renderer.MatchlockManRenderer;
import minelio.hundred_years_war.client.renderer.MilitiaRenderer;
import minelio.hundred_years_war.client.renderer.MinerRenderer;
import minelio.hundred_years_war.client.renderer.PaviseEntityRenderer;
import minelio.hundred_years_war.client.renderer.PriestRenderer;
import minelio.hundred_years_war.client.renderer.RecruitmentFlagRenderer;
import minelio.hundred_years_war.client.renderer.ShieldmanRenderer;
import minelio.hundred_years_war.client.renderer.SiegeEngineerRenderer;
import minelio.hundred_years_war.client.renderer.SkeletonMountedArcherRenderer;
import minelio.hundred_years_war.client.renderer.SpearManRenderer;
import minelio.hundred_years_war.client.renderer.TransportWorkerRenderer;
import minelio.hundred_years_war.client.renderer.WarriorRenderer;
import minelio.hundred_years_war.client.renderer.WoodElfArcherRenderer;
import minelio.hundred_years_war.client.renderer.WoodElfSiegeEngineerRenderer;
import minelio.hundred_years_war.client.renderer.WoodElfWarriorRenderer;
import minelio.hundred_years_war.client.renderer.eastasia.EastAsianUnitRenderer;
import minelio.hundred_years_war.client.renderer.english.EnglishArmoredKnightRenderer;
import minelio.hundred_years_war.client.renderer.french.FrenchRoyalKnightRenderer;
import minelio.hundred_years_war.client.renderer.french.FrenchShieldCrossbowmanRenderer;
import minelio.hundred_years_war.client.renderer.french.FrenchShieldmanRenderer;
import minelio.hundred_years_war.client.renderer.mounted.BanditCavalryRenderer;
import minelio.hundred_years_war.client.renderer.mounted.DesertRaiderCamelLancerRenderer;
import minelio.hundred_years_war.client.renderer.mounted.DesertRaiderHeavyCamelCavalryRenderer;
import minelio.hundred_years_war.client.renderer.mounted.MountedLancerRiderRenderer;
import minelio.hundred_years_war.client.renderer.mounted.MountedLightLancerRiderRenderer;
import minelio.hundred_years_war.client.renderer.mounted.SkeletonLightCavalryRenderer;
import minelio.hundred_years_war.client.renderer.projectile.BulletRenderer;
import minelio.hundred_years_war.client.renderer.projectile.CannonballRenderer;
import minelio.hundred_years_war.client.renderer.projectile.CulverinBallRenderer;
import minelio.hundred_years_war.client.renderer.projectile.FixedBallistaBoltRenderer;
import minelio.hundred_years_war.client.renderer.projectile.GreatCannonBallRenderer;
import minelio.hundred_years_war.client.renderer.projectile.MangonelsBulletRenderer;
import minelio.hundred_years_war.client.renderer.projectile.SpringaldBulletRenderer;
import minelio.hundred_years_war.client.renderer.projectile.ThrowingKnifeRenderer;
import minelio.hundred_years_war.client.renderer.projectile.TrebuchetsBulletRenderer;
import minelio.hundred_years_war.client.renderer.puppets.BowPuppetRenderer;
import minelio.hundred_years_war.client.renderer.puppets.CrossbowPuppetRenderer;
import minelio.hundred_years_war.client.renderer.puppets.MeleePuppetRenderer;
import minelio.hundred_years_war.client.renderer.siege.BatteringRamRenderer;
import minelio.hundred_years_war.client.renderer.siege.BombardRenderer;
import minelio.hundred_years_war.client.renderer.siege.CannonRenderer;
import minelio.hundred_years_war.client.renderer.siege.CulverinRenderer;
import minelio.hundred_years_war.client.renderer.siege.FixedBallistaRenderer;
import minelio.hundred_years_war.client.renderer.siege.GreatBombardRenderer;
import minelio.hundred_years_war.client.renderer.siege.LightCannonRenderer;
import minelio.hundred_years_war.client.renderer.siege.MangonelsRenderer;
import minelio.hundred_years_war.client.renderer.siege.RibauldequinRenderer;
import minelio.hundred_years_war.client.renderer.siege.SiegeTowerRenderer;
import minelio.hundred_years_war.client.renderer.siege.SpringaldRenderer;
import minelio.hundred_years_war.client.renderer.siege.TrebuchetsRenderer;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;

@EventBusSubscriber(modid = "hundred_years_war", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public class HywEntityRenderRegistry {
    /**
     * 注册实体渲染器
     */
    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // ========== 系统实体 ==========
        event.registerEntityRenderer(HywEntityRegistry.CASTLE_GATE.get(), CastleGateRenderer::new);
        // Each call maps an entity type to a renderer factory, taking the type from its registry
        // holder with get(). The holder must already be bound to a registered type when this event
        // fires, or get() fails. Constructor references such as PaviseEntityRenderer::new fit the
        // factory shape because each of these constructors takes only the Context.
        event.registerEntityRenderer(HywEntityRegistry.PAVISE.get(), PaviseEntityRenderer::new);
        // The recruitment flag, like the gate and pavise, is not a unit, yet it goes through the
        // same factory mapping; nothing in this method treats these system entities differently
        // from soldiers.
        event.registerEntityRenderer(HywEntityRegistry.RECRUITMENT_FLAG.get(), RecruitmentFlagRenderer::new);
        // The game's own HorseRenderer is reused unchanged for the mod's horse type, so that horse
        // looks like the vanilla horse model and textures. This compiles only while the mod
        // horse's entity type fits the generic bound that HorseRenderer declares.
        event.registerEntityRenderer(HywEntityRegistry.HORSE.get(), HorseRenderer::new);
        // CamelRenderer needs a second argument naming its model layer, so a lambda replaces the
        // constructor reference and passes the vanilla ModelLayers.CAMEL layer. The game registers
        // that layer itself, so it has no entry in registerLayerDefinitions. The cast to raw
        // EntityRenderer drops the renderer's generic entity type so the factory is accepted for
        // this registry's camel type.
        event.registerEntityRenderer(HywEntityRegistry.CAMEL.get(), ctx -> (EntityRenderer) new CamelRenderer(ctx, ModelLayers.CAMEL));

        // ========== 王国单位 ==========
        event.registerEntityRenderer(HywEntityRegistry.SHIELDMAN.get(), ShieldmanRenderer::new);
        // Each entity type keeps one factory entry, and registering the same type a second time
        // replaces the earlier factory rather than adding another, so each type should appear only
        // once in this method.
        event.registerEntityRenderer(HywEntityRegistry.MILITIA.get(), MilitiaRenderer::new);
        // SiegeEngineerRenderer serves this kingdom type and is registered again for the English
        // and French siege engineers. The bandit, desert raider, skeleton and wood elf engineers
        // each have a class of their own.
        event.registerEntityRenderer(HywEntityRegistry.SIEGE_ENGINEER.get(), SiegeEngineerRenderer::new);
        // The three puppet types each get a dedicated renderer class from the puppets package.
        event.registerEntityRenderer(HywEntityRegistry.MELEE_PUPPET.get(), MeleePuppetRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.BOW_PUPPET.get(), BowPuppetRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.CROSSBOW_PUPPET.get(), CrossbowPuppetRenderer::new);
        // ArcherRenderer is registered again further down for the English and French archers, the
        // longbowman, the ranger and the mounted archer rider. Every factory call creates a
        // separate renderer instance, so those types share code but not renderer state.
        event.registerEntityRenderer(HywEntityRegistry.ARCHER.get(), ArcherRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.PRIEST.get(), PriestRenderer::new);
        // The English and French sections below reuse these kingdom classes for their crossbowmen,
        // and also for the shieldman, siege engineer and priest-type units.
        event.registerEntityRenderer(HywEntityRegistry.CROSSBOWMAN.get(), CrossbowmanRenderer::new);

        // ========== 土匪单位 ==========
        event.registerEntityRenderer(HywEntityRegistry.BANDIT_SOLDIER.get(), BanditSoldierRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.BANDIT_SIEGE_ENGINEER.get(), BanditSiegeEngineerRenderer::new);
        // The elite bandit soldier has both its own renderer and its own EliteBanditSoldierModel
        // layer, kept apart from the plain BanditSoldierModel.
        event.registerEntityRenderer(HywEntityRegistry.ELITE_BANDIT_SOLDIER.get(), EliteBanditSoldierRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.BANDIT_ARCHER.get(), BanditArcherRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.BANDIT_CROSSBOWMAN.get(), BanditCrossbowmanRenderer::new);
        // Bandit gunners use bandit-specific renderers rather than the HandgonneManRenderer and
        // MatchlockManRenderer shared by the kingdom, English and French gunners.
        event.registerEntityRenderer(HywEntityRegistry.BANDIT_HANDGONNE_MAN.get(), BanditHandgonneManRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.BANDIT_MATCHLOCK_MAN.get(), BanditMatchlockManRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.BANDIT_RAIDER.get(), BanditRaiderRenderer::new);  // 使用专用渲染器
        event.registerEntityRenderer(HywEntityRegistry.BANDIT_EXECUTIONER.get(), BanditExecutionerRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.BANDIT_SHIELD_AXEMAN.get(), BanditShieldAxemanRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.BANDIT_KNIFE_THROWER.get(), KnifeThrowerRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.BANDIT_DEMOLITIONIST.get(), BanditDemolitionistRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.BANDIT_WAR_HOUND.get(), BanditWarHoundRenderer::new);  // 军犬专用渲染器
        // The beastmaster is registered right after the war hound, but each type keeps its own
        // entry, so removing one leaves the other drawn as before.
        event.registerEntityRenderer(HywEntityRegistry.BANDIT_BEASTMASTER.get(), BanditBeastmasterRenderer::new);

        // ========== 土匪骑兵 ==========
        event.registerEntityRenderer(HywEntityRegistry.BANDIT_CAVALRY.get(), BanditCavalryRenderer::new);
        // Each mounted bandit type has its own renderer: the cavalry's comes from the mounted
        // package, while the mounted archer's sits with the foot units' renderers.
        event.registerEntityRenderer(HywEntityRegistry.BANDIT_MOUNTED_ARCHER.get(), BanditMountedArcherRenderer::new);

        // ========== 沙漠掠夺者单位 ==========
        event.registerEntityRenderer(HywEntityRegistry.DESERT_RAIDER_SOLDIER.get(), DesertRaiderSoldierRenderer::new);
        // In the desert raider groups, every entity type uses a renderer class of its own, unlike
        // the English and French sections, which reuse shared classes.
        event.registerEntityRenderer(HywEntityRegistry.DESERT_RAIDER_SIEGE_ENGINEER.get(), DesertRaiderSiegeEngineerRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.DESERT_RAIDER_SHIELDMAN.get(), DesertRaiderShieldmanRenderer::new);
        // The desert spear man uses DesertRaiderSpearManRenderer, not the SpearManRenderer shared
        // by the kingdom, English and French spear men.
        event.registerEntityRenderer(HywEntityRegistry.DESERT_RAIDER_SPEAR_MAN.get(), DesertRaiderSpearManRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.DESERT_RAIDER_ARCHER.get(), DesertRaiderArcherRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.DESERT_RAIDER_CROSSBOWMAN.get(), DesertRaiderCrossbowmanRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.DESERT_RAIDER_HANDGONNE_MAN.get(), DesertRaiderHandgonneManRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.DESERT_RAIDER_MATCHLOCK_MAN.get(), DesertRaiderMatchlockManRenderer::new);
        // DESERT_RAIDER, the type with no role suffix, comes last in this group. Order inside the
        // method has no effect, because each entry is keyed by its own entity type.
        event.registerEntityRenderer(HywEntityRegistry.DESERT_RAIDER.get(), DesertRaiderRenderer::new);

        // ========== 沙漠掠夺者骆驼兵 ==========
        event.registerEntityRenderer(HywEntityRegistry.DESERT_RAIDER_CAMEL_LANCER.get(), DesertRaiderCamelLancerRenderer::new);
        // The camel riders use dedicated renderers. The lancer's and heavy cavalry's like-named
        // models come from the mounted models package and are registered in the camel group of
        // registerLayerDefinitions.
        event.registerEntityRenderer(HywEntityRegistry.DESERT_RAIDER_CAMEL_ARCHER.get(), DesertRaiderCamelArcherRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.DESERT_RAIDER_HEAVY_CAMEL_CAVALRY.get(), DesertRaiderHeavyCamelCavalryRenderer::new);

        // ========== 沙漠掠夺者精英单位 ==========
        event.registerEntityRenderer(HywEntityRegistry.DESERT_RAIDER_SAND_DANCER.get(), DesertRaiderSandDancerRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.DESERT_RAIDER_ASSASSIN.get(), DesertRaiderAssassinRenderer::new);
        // The elite group ends with the desert warrior, whose renderer is a different class from
        // the kingdom WarriorRenderer registered in the kingdom special-unit group.
        event.registerEntityRenderer(HywEntityRegistry.DESERT_RAIDER_WARRIOR.get(), DesertRaiderWarriorRenderer::new);

        // ========== 沙漠掠夺者指挥官单位 ==========
        event.registerEntityRenderer(HywEntityRegistry.DESERT_RAIDER_COMMANDER.get(), DesertRaiderCommanderRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.DESERT_RAIDER_ASSASSIN_CHIEF.get(), DesertRaiderAssassinChiefRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.DESERT_RAIDER_BOSS.get(), DesertRaiderBossRenderer::new);
        // The golden cavalry is the one commander-group type with no like-named model layer in
        // registerLayerDefinitions.
        event.registerEntityRenderer(HywEntityRegistry.DESERT_RAIDER_GOLDEN_CAVALRY.get(), DesertRaiderGoldenCavalryRenderer::new);

        // ========== 王国特色单位 ==========
        event.registerEntityRenderer(HywEntityRegistry.WARRIOR.get(), WarriorRenderer::new);

        // ========== 枪炮类单位和弹丸 ==========
        event.registerEntityRenderer(HywEntityRegistry.CANNON.get(), context -> new CannonRenderer(context));
        // The artillery pieces use explicit lambdas instead of constructor references. context ->
        // new BombardRenderer(context) behaves the same as BombardRenderer::new, calling the
        // one-argument constructor each time the game runs the factory.
        event.registerEntityRenderer(HywEntityRegistry.BOMBARD.get(), context -> new BombardRenderer(context));
        event.registerEntityRenderer(HywEntityRegistry.GREAT_BOMBARD.get(), context -> new GreatBombardRenderer(context));
        // Each gun and each ball it might fire, such as CULVERIN and CULVERINBALL, is registered
        // with its own renderer class; nothing here ties a gun to a projectile type.
        event.registerEntityRenderer(HywEntityRegistry.CULVERIN.get(), context -> new CulverinRenderer(context));
        event.registerEntityRenderer(HywEntityRegistry.LIGHT_CANNON.get(), context -> new LightCannonRenderer(context));
        // Of the three ball types registered here, only CannonballModel has a layer of its own in
        // registerLayerDefinitions.
        event.registerEntityRenderer(HywEntityRegistry.CANNONBALL.get(), CannonballRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.CULVERINBALL.get(), CulverinBallRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.GREAT_CANNONBALL.get(), GreatCannonBallRenderer::new);
        // HandgonneManRenderer and MatchlockManRenderer are each registered again below for the
        // faction variants, and the matchlock one also for the mounted matchlock man.
        event.registerEntityRenderer(HywEntityRegistry.HANDGONNE_MAN.get(), HandgonneManRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.MATCHLOCK_MAN.get(), MatchlockManRenderer::new);

        // ========== 英格兰阵营单位 ==========
        event.registerEntityRenderer(HywEntityRegistry.SPEAR_MAN.get(), SpearManRenderer::new);
        // The plain SPEAR_MAN and the English and French spear men all share SpearManRenderer, so
        // a change to that class changes all three types.
        event.registerEntityRenderer(HywEntityRegistry.ENGLISH_SPEAR_MAN.get(), SpearManRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.ENGLISH_SHIELDMAN.get(), ShieldmanRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.ENGLISH_ARCHER.get(), ArcherRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.ENGLISH_SIEGE_ENGINEER.get(), SiegeEngineerRenderer::new);
        // English crossbowmen and handgonne men reuse the kingdom classes. The English section
        // registers no matchlock man, unlike the French section below.
        event.registerEntityRenderer(HywEntityRegistry.ENGLISH_CROSSBOWMAN.get(), CrossbowmanRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.ENGLISH_HANDGONNE_MAN.get(), HandgonneManRenderer::new);
        // The longbowman and the ranger reuse ArcherRenderer, and the factory passes nothing but
        // the Context. Any difference in how they look must therefore be decided inside
        // ArcherRenderer or come from the entity's own data.
        event.registerEntityRenderer(HywEntityRegistry.ENGLISH_LONGBOWMAN.get(), ArcherRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.ENGLISH_WYNGUARD_RANGER.get(), ArcherRenderer::new);
        // The monks of both factions reuse PriestRenderer, the same class as the kingdom priest.
        event.registerEntityRenderer(HywEntityRegistry.ENGLISH_MONK.get(), PriestRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.FRENCH_MONK.get(), PriestRenderer::new);
        // Light cavalry of both factions shares MountedLightLancerRiderRenderer with
        // MOUNTED_LIGHT_LANCER_RIDER in the cavalry group.
        event.registerEntityRenderer(HywEntityRegistry.ENGLISH_LIGHT_CAVALRY.get(), MountedLightLancerRiderRenderer::new);
        // The English armored knight has a dedicated renderer, and its model has two layers,
        // LAYER_LOCATION and PLAIN_LAYER_LOCATION, both registered in registerLayerDefinitions, so
        // either can be baked.
        event.registerEntityRenderer(HywEntityRegistry.ENGLISH_ARMORED_KNIGHT.get(), EnglishArmoredKnightRenderer::new);

        // ========== 法国阵营单位 ==========
        event.registerEntityRenderer(HywEntityRegistry.FRENCH_SPEAR_MAN.get(), SpearManRenderer::new);
        // French shieldmen get FrenchShieldmanRenderer instead of the ShieldmanRenderer used for
        // the kingdom and English shieldmen. FrenchShieldmanModel registers both a plumed layer
        // and a tier-3 plumed layer.
        event.registerEntityRenderer(HywEntityRegistry.FRENCH_SHIELDMAN.get(), FrenchShieldmanRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.FRENCH_ARCHER.get(), ArcherRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.FRENCH_SIEGE_ENGINEER.get(), SiegeEngineerRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.FRENCH_CROSSBOWMAN.get(), CrossbowmanRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.FRENCH_HANDGONNE_MAN.get(), HandgonneManRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.FRENCH_MATCHLOCK_MAN.get(), MatchlockManRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.FRENCH_LIGHT_CAVALRY.get(), MountedLightLancerRiderRenderer::new);
        // FrenchRoyalKnightModel's tier-12 and tier-3 layers are registered in two separate groups
        // of registerLayerDefinitions rather than side by side, so both places must be kept when
        // editing.
        event.registerEntityRenderer(HywEntityRegistry.FRENCH_ROYAL_KNIGHT.get(), FrenchRoyalKnightRenderer::new);
        // FrenchShieldCrossbowmanModel has only its STANDARD_LAYER registered.
        event.registerEntityRenderer(HywEntityRegistry.FRENCH_SHIELD_CROSSBOWMAN.get(), FrenchShieldCrossbowmanRenderer::new);

        // ========== 骑兵单位 ==========
        event.registerEntityRenderer(HywEntityRegistry.MOUNTED_ARCHER_RIDER.get(), ArcherRenderer::new);
        // The mounted archer rider reuses the foot ArcherRenderer, while the lancer riders use
        // classes from the mounted package.
        event.registerEntityRenderer(HywEntityRegistry.MOUNTED_LANCER_RIDER.get(), MountedLancerRiderRenderer::new);
        // This class also draws the light cavalry of both factions, so three entity types share
        // MountedLightLancerRiderRenderer.
        event.registerEntityRenderer(HywEntityRegistry.MOUNTED_LIGHT_LANCER_RIDER.get(), MountedLightLancerRiderRenderer::new);
        // MOUNTED_MATCHLOCK_MAN reuses MatchlockManRenderer, making it the third type to do so,
        // after the kingdom and French matchlock men.
        event.registerEntityRenderer(HywEntityRegistry.MOUNTED_MATCHLOCK_MAN.get(), MatchlockManRenderer::new);

        // ========== 攻城器械 ==========
        event.registerEntityRenderer(HywEntityRegistry.MANGONELS.get(), MangonelsRenderer::new);
        // Most engines in this group are followed by the renderer for their projectile type:
        // mangonel and bullet, trebuchet and bullet, springald and bullet, ballista and bolt. The
        // plain BULLET type is registered here too.
        event.registerEntityRenderer(HywEntityRegistry.MANGONELS_BULLET_ENTITY.get(), MangonelsBulletRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.TREBUCHETS.get(), TrebuchetsRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.TREBUCHETS_BULLET_ENTITY.get(), TrebuchetsBulletRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.BULLET.get(), BulletRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.SPRINGALD.get(), SpringaldRenderer::new);
        // The springald and the fixed ballista are separate engines with separate renderers, and
        // each has a separately registered projectile type.
        event.registerEntityRenderer(HywEntityRegistry.FIXED_BALLISTA.get(), FixedBallistaRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.SPRINGALD_BULLET_ENTITY.get(), SpringaldBulletRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.FIXED_BALLISTA_BOLT.get(), FixedBallistaBoltRenderer::new);
        // The ribauldequin, battering ram and siege tower each get a renderer from the siege
        // package, and each has a like-named model layer in registerLayerDefinitions.
        event.registerEntityRenderer(HywEntityRegistry.RIBAULDEQUIN.get(), RibauldequinRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.BATTERING_RAM.get(), BatteringRamRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.SIEGE_TOWER.get(), SiegeTowerRenderer::new);

        // ========== 骷髅单位 ==========
        event.registerEntityRenderer(HywEntityRegistry.HYW_SKELETON_HORSE.get(), HywSkeletonHorseRenderer::new);
        // The skeleton cavalry types get their own renderers, while the skeleton archer and the
        // plain skeleton below share one class.
        event.registerEntityRenderer(HywEntityRegistry.HYW_SKELETON_MOUNTED_ARCHER.get(), SkeletonMountedArcherRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.HYW_SKELETON_LIGHT_CAVALRY.get(), SkeletonLightCavalryRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.HYW_SKELETON_ARCHER.get(), HywSkeletonRenderer::new);
        // HYW_SKELETON_ARCHER and HYW_SKELETON both map to HywSkeletonRenderer, so any visual
        // difference between them must be handled inside that class or come from the entities'
        // data.
        event.registerEntityRenderer(HywEntityRegistry.HYW_SKELETON.get(), HywSkeletonRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.HYW_SKELETON_SIEGE_ENGINEER.get(), HywSkeletonSiegeEngineerRenderer::new);
        // The wither skeleton has a dedicated renderer but no like-named model layer in
        // registerLayerDefinitions.
        event.registerEntityRenderer(HywEntityRegistry.HYW_WITHER_SKELETON.get(), HywWitherSkeletonRenderer::new);

        // ========== 僵尸单位 ==========
        event.registerEntityRenderer(HywEntityRegistry.HYW_ZOMBIE.get(), HywZombieRenderer::new);
        // The fast zombie and the giant each have their own renderer. Of the three, only the plain
        // zombie and the giant have model layers registered here.
        event.registerEntityRenderer(HywEntityRegistry.HYW_FAST_ZOMBIE.get(), HywFastZombieRenderer::new);
        // HywGiantRenderer is registered separately from HywZombieRenderer, even though the
        // giant's model layer is built from the zombie's body definition.
        event.registerEntityRenderer(HywEntityRegistry.HYW_GIANT.get(), HywGiantRenderer::new);

        // ========== 木精灵单位 ==========
        event.registerEntityRenderer(HywEntityRegistry.WOOD_ELF_WARRIOR.get(), WoodElfWarriorRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.WOOD_ELF_SIEGE_ENGINEER.get(), WoodElfSiegeEngineerRenderer::new);
        // The wood elf archer has its own renderer rather than the shared ArcherRenderer.
        event.registerEntityRenderer(HywEntityRegistry.WOOD_ELF_ARCHER.get(), WoodElfArcherRenderer::new);

        // ========== 投射物 ==========
        event.registerEntityRenderer(HywEntityRegistry.THROWING_KNIFE_PROJECTILE.get(), ThrowingKnifeRenderer::new);

        // ========== 和平生产单位 ==========
        event.registerEntityRenderer(HywEntityRegistry.LUMBERJACK.get(), LumberjackRenderer::new);
        // Each civilian worker has a renderer of its own and a like-named model layer in the last
        // group of registerLayerDefinitions.
        event.registerEntityRenderer(HywEntityRegistry.FARMER.get(), FarmerRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.BREEDER.get(), BreederRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.MINER.get(), MinerRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.FISHER.get(), FisherRenderer::new);
        // The PORTER type is drawn by TransportWorkerRenderer, and its model is
        // TransportWorkerModel; the names differ, so search for TransportWorker when looking for
        // this type's renderer or model.
        event.registerEntityRenderer(HywEntityRegistry.PORTER.get(), TransportWorkerRenderer::new);
        // The craftsman is the only worker whose model also registers a slim layer.
        event.registerEntityRenderer(HywEntityRegistry.CRAFTSMAN.get(), CraftsmanRenderer::new);
    }

    /**
     * Handles the layer-definition event on the same mod bus. Each call pairs a ModelLayerLocation
     * with a supplier, and the game calls the supplier to get the LayerDefinition when it collects
     * layer definitions. Renderers later bake those locations through their Context. The locations
     * are static constants on the model classes, and each appears only once in this method.
     */
    @SubscribeEvent
    public static void registerLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // ========== 人形模型层 ==========
        event.registerLayerDefinition(HywHumanoidModel.LAYER_LOCATION, HywHumanoidModel::createBodyLayer);
        // The slim variant is a separate location with its own builder. A model that offers both
        // shapes registers both, as several below do, so a renderer can bake either one.
        event.registerLayerDefinition(HywHumanoidModel.SLIM_LAYER_LOCATION, HywHumanoidModel::createSlimBodyLayer);

        // ========== 王国单位模型层 ==========
        event.registerLayerDefinition(ShieldmanModel.LAYER_LOCATION, ShieldmanModel::createBodyLayer);
        // The archer, priest and the three mage models each register a standard and a slim layer;
        // the shieldman, crossbowman, warrior and militia models register only the standard one.
        event.registerLayerDefinition(ArcherModel.LAYER_LOCATION, ArcherModel::createBodyLayer);
        // The slim archer layer comes from a separate createSlimBodyLayer method, so the two
        // shapes can change independently under their own locations.
        event.registerLayerDefinition(ArcherModel.SLIM_LAYER_LOCATION, ArcherModel::createSlimBodyLayer);
        event.registerLayerDefinition(PriestModel.LAYER_LOCATION, PriestModel::createBodyLayer);
        event.registerLayerDefinition(PriestModel.SLIM_LAYER_LOCATION, PriestModel::createSlimBodyLayer);
        // The bandit and wood elf mage models sit here beside IronMageModel and follow the same
        // two-layer pattern.
        event.registerLayerDefinition(IronMageModel.LAYER_LOCATION, IronMageModel::createBodyLayer);
        event.registerLayerDefinition(IronMageModel.SLIM_LAYER_LOCATION, IronMageModel::createSlimBodyLayer);
        event.registerLayerDefinition(BanditMageModel.LAYER_LOCATION, BanditMageModel::createBodyLayer);
        event.registerLayerDefinition(BanditMageModel.SLIM_LAYER_LOCATION, BanditMageModel::createSlimBodyLayer);
        event.registerLayerDefinition(WoodElfMageModel.LAYER_LOCATION, WoodElfMageModel::createBodyLayer);
        event.registerLayerDefinition(WoodElfMageModel.SLIM_LAYER_LOCATION, WoodElfMageModel::createSlimBodyLayer);
        event.registerLayerDefinition(CrossbowmanModel.LAYER_LOCATION, CrossbowmanModel::createBodyLayer);
        event.registerLayerDefinition(WarriorModel.LAYER_LOCATION, WarriorModel::createBodyLayer);
        event.registerLayerDefinition(MilitiaModel.LAYER_LOCATION, MilitiaModel::createBodyLayer);

        // ========== 土匪单位模型层 ==========
        event.registerLayerDefinition(BanditSoldierModel.LAYER_LOCATION, BanditSoldierModel::createBodyLayer);
        // Bandit models register one layer each through createBodyLayer. RaiderModel,
        // KnifeThrowerModel and WarHoundModel lack the Bandit prefix but are listed in this group
        // as well.
        event.registerLayerDefinition(EliteBanditSoldierModel.LAYER_LOCATION, EliteBanditSoldierModel::createBodyLayer);
        event.registerLayerDefinition(BanditArcherModel.LAYER_LOCATION, BanditArcherModel::createBodyLayer);
        event.registerLayerDefinition(BanditCrossbowmanModel.LAYER_LOCATION, BanditCrossbowmanModel::createBodyLayer);
        event.registerLayerDefinition(BanditHandgonneManModel.LAYER_LOCATION, BanditHandgonneManModel::createBodyLayer);
        event.registerLayerDefinition(BanditMatchlockManModel.LAYER_LOCATION, BanditMatchlockManModel::createBodyLayer);
        // The mounted archer's model is registered with the foot bandits, while BanditCavalryModel
        // opens the next group.
        event.registerLayerDefinition(BanditMountedArcherModel.LAYER_LOCATION, BanditMountedArcherModel::createBodyLayer);
        event.registerLayerDefinition(RaiderModel.LAYER_LOCATION, RaiderModel::createBodyLayer);
        event.registerLayerDefinition(BanditShieldAxemanModel.LAYER_LOCATION, BanditShieldAxemanModel::createBodyLayer);
        event.registerLayerDefinition(BanditDemolitionistModel.LAYER_LOCATION, BanditDemolitionistModel::createBodyLayer);
        event.registerLayerDefinition(BanditExecutionerModel.LAYER_LOCATION, BanditExecutionerModel::createBodyLayer);
        event.registerLayerDefinition(BanditBeastmasterModel.LAYER_LOCATION, BanditBeastmasterModel::createBodyLayer);
        event.registerLayerDefinition(KnifeThrowerModel.LAYER_LOCATION, KnifeThrowerModel::createBodyLayer);
        event.registerLayerDefinition(WarHoundModel.LAYER_LOCATION, WarHoundModel::createBodyLayer);

        // ========== 土匪骑兵及沙漠掠夺者单位模型层 ==========
        event.registerLayerDefinition(BanditCavalryModel.LAYER_LOCATION, BanditCavalryModel::createBodyLayer);
        // BanditCavalryModel comes from the mounted models package. The desert raider foot models
        // follow in the same order as their renderers above, with no model registered for the
        // desert siege engineer.
        event.registerLayerDefinition(DesertRaiderSoldierModel.LAYER_LOCATION, DesertRaiderSoldierModel::createBodyLayer);
        event.registerLayerDefinition(DesertRaiderShieldmanModel.LAYER_LOCATION, DesertRaiderShieldmanModel::createBodyLayer);
        event.registerLayerDefinition(DesertRaiderSpearManModel.LAYER_LOCATION, DesertRaiderSpearManModel::createBodyLayer);
        event.registerLayerDefinition(DesertRaiderArcherModel.LAYER_LOCATION, DesertRaiderArcherModel::createBodyLayer);
        event.registerLayerDefinition(DesertRaiderCrossbowmanModel.LAYER_LOCATION, DesertRaiderCrossbowmanModel::createBodyLayer);
        event.registerLayerDefinition(DesertRaiderHandgonneManModel.LAYER_LOCATION, DesertRaiderHandgonneManModel::createBodyLayer);
        event.registerLayerDefinition(DesertRaiderMatchlockManModel.LAYER_LOCATION, DesertRaiderMatchlockManModel::createBodyLayer);
        event.registerLayerDefinition(DesertRaiderModel.LAYER_LOCATION, DesertRaiderModel::createBodyLayer);

        // ========== 沙漠掠夺者骆驼兵模型层 ==========
        event.registerLayerDefinition(DesertRaiderCamelLancerModel.LAYER_LOCATION, DesertRaiderCamelLancerModel::createBodyLayer);
        event.registerLayerDefinition(DesertRaiderCamelArcherModel.LAYER_LOCATION, DesertRaiderCamelArcherModel::createBodyLayer);
        // The heavy camel cavalry model, like the lancer's, comes from the mounted models package,
        // while the camel archer's model sits with the foot models.
        event.registerLayerDefinition(DesertRaiderHeavyCamelCavalryModel.LAYER_LOCATION, DesertRaiderHeavyCamelCavalryModel::createBodyLayer);

        // ========== 沙漠掠夺者精英单位模型层 ==========
        event.registerLayerDefinition(DesertRaiderSandDancerModel.LAYER_LOCATION, DesertRaiderSandDancerModel::createBodyLayer);
        event.registerLayerDefinition(DesertRaiderAssassinModel.LAYER_LOCATION, DesertRaiderAssassinModel::createBodyLayer);
        // The three elite desert models each register one layer, matching the three elite
        // renderers in registerRenderers.
        event.registerLayerDefinition(DesertRaiderWarriorModel.LAYER_LOCATION, DesertRaiderWarriorModel::createBodyLayer);

        // ========== 沙漠掠夺者指挥官模型层 ==========
        event.registerLayerDefinition(DesertRaiderCommanderModel.LAYER_LOCATION, DesertRaiderCommanderModel::createBodyLayer);
        // The commander, assassin chief and boss models each register one layer, and the golden
        // cavalry has none here.
        event.registerLayerDefinition(DesertRaiderAssassinChiefModel.LAYER_LOCATION, DesertRaiderAssassinChiefModel::createBodyLayer);
        event.registerLayerDefinition(DesertRaiderBossModel.LAYER_LOCATION, DesertRaiderBossModel::createBodyLayer);

        // ========== 枪炮类模型层 ==========
        event.registerLayerDefinition(CannonModel.LAYER_LOCATION, CannonModel::createBodyLayer);
        // The bombard and the great bombard each register a cart layer separate from the gun
        // layer, while the cannon, culverin and light cannon register a single layer each.
        event.registerLayerDefinition(BombardModel.LAYER_LOCATION, BombardModel::createBodyLayer);
        event.registerLayerDefinition(BombardCartModel.LAYER_LOCATION, BombardCartModel::createBodyLayer);
        event.registerLayerDefinition(GreatBombardModel.LAYER_LOCATION, GreatBombardModel::createBodyLayer);
        // GreatBombardCartModel has its own location apart from GreatBombardModel, so the cart and
        // the gun are baked as two independent model parts.
        event.registerLayerDefinition(GreatBombardCartModel.LAYER_LOCATION, GreatBombardCartModel::createBodyLayer);
        event.registerLayerDefinition(CulverinModel.LAYER_LOCATION, CulverinModel::createBodyLayer);
        event.registerLayerDefinition(LightCannonModel.LAYER_LOCATION, LightCannonModel::createBodyLayer);
        // The cannonball is the only projectile layer in this group.
        event.registerLayerDefinition(CannonballModel.LAYER_LOCATION, CannonballModel::createBodyLayer);

        // ========== 骑兵模型层 ==========
        event.registerLayerDefinition(MountedLancerRiderModel.LAYER_LOCATION, MountedLancerRiderModel::createBodyLayer);

        // ========== 法国阵营模型层 ==========
        event.registerLayerDefinition(FrenchRoyalKnightModel.TIER_12_LAYER, FrenchRoyalKnightModel::createTier12BodyLayer);
        // FrenchShieldmanModel's standard location is the constant named LAYER, and both of its
        // layers come from plumed builders; the tier-3 variant has a location of its own.
        event.registerLayerDefinition(FrenchShieldmanModel.LAYER, FrenchShieldmanModel::createPlumedLayer);
        event.registerLayerDefinition(FrenchShieldmanModel.TIER_3_LAYER, FrenchShieldmanModel::createTier3PlumedLayer);

        // ========== 英格兰及法国阵营模型层 ==========
        event.registerLayerDefinition(EnglishArmoredKnightModel.LAYER_LOCATION, EnglishArmoredKnightModel::createBodyLayer);
        // The English knight registers two shapes of one model class under two locations, each
        // built by its own method.
        event.registerLayerDefinition(EnglishArmoredKnightModel.PLAIN_LAYER_LOCATION, EnglishArmoredKnightModel::createPlainBodyLayer);
        // This tier-3 royal knight layer completes the pair begun by the tier-12 entry in the
        // French group above.
        event.registerLayerDefinition(FrenchRoyalKnightModel.TIER_3_LAYER, FrenchRoyalKnightModel::createTier3BodyLayer);
        // FrenchShieldCrossbowmanModel registers only the STANDARD_LAYER location, built by
        // createStandardBodyLayer.
        event.registerLayerDefinition(FrenchShieldCrossbowmanModel.STANDARD_LAYER, FrenchShieldCrossbowmanModel::createStandardBodyLayer);

        // ========== 攻城器械模型层 ==========
        event.registerLayerDefinition(MangonelsModel.LAYER_LOCATION, MangonelsModel::createBodyLayer);
        // The mangonel and the trebuchet each register three separate layers: engine, cart and
        // projectile. BulletModel follows them.
        event.registerLayerDefinition(MangonelsCartModel.LAYER_LOCATION, MangonelsCartModel::createBodyLayer);
        event.registerLayerDefinition(MangonelsBulletModel.LAYER_LOCATION, MangonelsBulletModel::createBodyLayer);
        event.registerLayerDefinition(TrebuchetsModel.LAYER_LOCATION, TrebuchetsModel::createBodyLayer);
        event.registerLayerDefinition(TrebuchetsCartModel.LAYER_LOCATION, TrebuchetsCartModel::createBodyLayer);
        event.registerLayerDefinition(TrebuchetsBulletModel.LAYER_LOCATION, TrebuchetsBulletModel::createBodyLayer);
        event.registerLayerDefinition(BulletModel.LAYER_LOCATION, BulletModel::createBodyLayer);

        // ========== 枪手模型 ==========
        event.registerLayerDefinition(HandgonneManModel.LAYER_LOCATION, HandgonneManModel::createBodyLayer);

        // ========== TaCZ 保安模型层 ==========
        event.registerLayerDefinition(TaczSecurityGuardModel.LAYER_LOCATION, TaczSecurityGuardModel::createBodyLayer);
        // Each TaCZ model registers a standard and a slim layer, the same pattern as
        // HywHumanoidModel at the top of this method.
        event.registerLayerDefinition(TaczSecurityGuardModel.SLIM_LAYER_LOCATION, TaczSecurityGuardModel::createSlimBodyLayer);

        // ========== TaCZ 佣兵模型层 ==========
        event.registerLayerDefinition(TaczMercenaryModel.LAYER_LOCATION, TaczMercenaryModel::createBodyLayer);
        event.registerLayerDefinition(TaczMercenaryModel.SLIM_LAYER_LOCATION, TaczMercenaryModel::createSlimBodyLayer);

        // ========== TaCZ 反恐精英（CT）模型层 ==========
        event.registerLayerDefinition(TaczCtModel.LAYER_LOCATION, TaczCtModel::createBodyLayer);
        event.registerLayerDefinition(TaczCtModel.SLIM_LAYER_LOCATION, TaczCtModel::createSlimBodyLayer);

        // ========== TaCZ 恐怖分子（T）模型层 ==========
        event.registerLayerDefinition(TaczTModel.LAYER_LOCATION, TaczTModel::createBodyLayer);
        event.registerLayerDefinition(TaczTModel.SLIM_LAYER_LOCATION, TaczTModel::createSlimBodyLayer);

        // ========== 火绳枪手模型层 ==========
        event.registerLayerDefinition(MatchlockManModel.LAYER_LOCATION, MatchlockManModel::createBodyLayer);

        // ========== 长矛兵模型层 ==========
        event.registerLayerDefinition(SpearManModel.LAYER_LOCATION, SpearManModel::createBodyLayer);

        // ========== 弩炮及其他攻城器械模型层 ==========
        event.registerLayerDefinition(SpringaldModel.LAYER_LOCATION, SpringaldModel::createBodyLayer);
        // The springald and the ballista each register an engine and a projectile layer, and the
        // remaining siege models register one layer each.
        event.registerLayerDefinition(SpringaldBulletModel.LAYER_LOCATION, SpringaldBulletModel::createBodyLayer);
        event.registerLayerDefinition(FixedBallistaModel.LAYER_LOCATION, FixedBallistaModel::createBodyLayer);
        event.registerLayerDefinition(FixedBallistaBoltModel.LAYER_LOCATION, FixedBallistaBoltModel::createBodyLayer);
        event.registerLayerDefinition(RibauldequinModel.LAYER_LOCATION, RibauldequinModel::createBodyLayer);
        event.registerLayerDefinition(BatteringRamModel.LAYER_LOCATION, BatteringRamModel::createBodyLayer);
        event.registerLayerDefinition(SiegeTowerModel.LAYER_LOCATION, SiegeTowerModel::createBodyLayer);

        // ========== 怪物模型层 ==========
        event.registerLayerDefinition(HywGiantModel.LAYER_LOCATION, HywZombieModel::createBodyLayer);
        // The skeleton models follow the giant entry above, whose layer is built by
        // HywZombieModel.createBodyLayer rather than by a method of HywGiantModel.
        event.registerLayerDefinition(HywSkeletonModel.LAYER_LOCATION, HywSkeletonModel::createBodyLayer);
        event.registerLayerDefinition(HywSkeletonSiegeEngineerModel.LAYER_LOCATION, HywSkeletonSiegeEngineerModel::createBodyLayer);
        // HywZombieModel.createBodyLayer feeds both this layer and the giant layer, so changing
        // its geometry changes both. They remain separate locations, so each can still be baked on
        // its own.
        event.registerLayerDefinition(HywZombieModel.LAYER_LOCATION, HywZombieModel::createBodyLayer);

        // ========== 和平生产单位模型层 ==========
        event.registerLayerDefinition(LumberjackModel.LAYER_LOCATION, LumberjackModel::createBodyLayer);
        event.registerLayerDefinition(FarmerModel.LAYER_LOCATION, FarmerModel::createBodyLayer);
        event.registerLayerDefinition(BreederModel.LAYER_LOCATION, BreederModel::createBodyLayer);
        event.registerLayerDefinition(MinerModel.LAYER_LOCATION, MinerModel::createBodyLayer);
        event.registerLayerDefinition(FisherModel.LAYER_LOCATION, FisherModel::createBodyLayer);
        event.registerLayerDefinition(TransportWorkerModel.LAYER_LOCATION, TransportWorkerModel::createBodyLayer);
        event.registerLayerDefinition(CraftsmanModel.LAYER_LOCATION, CraftsmanModel::createBodyLayer);
        // The craftsman is the only worker model with a slim layer, matching the renderer list
        // where it is also the last worker.
        event.registerLayerDefinition(CraftsmanModel.SLIM_LAYER_LOCATION, CraftsmanModel::createSlimBodyLayer);
    }

    /**
     * 注册模型层定义（辅助方法）
     */
    private static void registerLayerDefinition(EntityRenderersEvent.RegisterLayerDefinitions event, ModelLayerLocation layerLocation, Supplier<LayerDefinition> provider) {
        // Forwards its arguments unchanged to the event, so calling it has the same effect as
        // calling event.registerLayerDefinition directly, as the handler above does. It adds no
        // check for a null or repeated location.
        event.registerLayerDefinition(layerLocation, provider);
    }

    // ==================== 中国 ====================

    private static EntityRenderer createChinesePalaceGuardRenderer(EntityRendererProvider.Context context) {
        // Each of these factories has the Context -> EntityRenderer shape that
        // EntityRendererProvider expects, so it can be passed as a method reference to
        // registerEntityRenderer. The raw return type accepts the diamond-typed
        // EastAsianUnitRenderer whatever entity type it is parameterized with. All of them build
        // the same class and differ only in the appearance constant.
        return new EastAsianUnitRenderer<>(context, EastAsianUnitAppearance.CHINESE_PALACE_GUARD);
    }

    private static EntityRenderer createChineseSpearManRenderer(EntityRendererProvider.Context context) {
        return new EastAsianUnitRenderer<>(context, EastAsianUnitAppearance.CHINESE_SPEAR_MAN);
    }

    private static EntityRenderer createChineseArcherRenderer(EntityRendererProvider.Context context) {
        return new EastAsianUnitRenderer<>(context, EastAsianUnitAppearance.CHINESE_ARCHER);
    }

    private static EntityRenderer createChineseCrossbowmanRenderer(EntityRendererProvider.Context context) {
        return new EastAsianUnitRenderer<>(context, EastAsianUnitAppearance.CHINESE_CROSSBOWMAN);
    }

    private static EntityRenderer createChineseZhugeCrossbowmanRenderer(EntityRendererProvider.Context context) {
        return new EastAsianUnitRenderer<>(context, EastAsianUnitAppearance.CHINESE_ZHUGE_CROSSBOWMAN);
    }

    /**
     * The lancer and the light cavalry get separate appearance constants, though both build the
     * same renderer class.
     */
    private static EntityRenderer createChineseLancerRenderer(EntityRendererProvider.Context context) {
        return new EastAsianUnitRenderer<>(context, EastAsianUnitAppearance.CHINESE_LANCER);
    }

    private static EntityRenderer createChineseLightCavalryRenderer(EntityRendererProvider.Context context) {
        return new EastAsianUnitRenderer<>(context, EastAsianUnitAppearance.CHINESE_LIGHT_CAVALRY);
    }

    private static EntityRenderer createChineseFireLancerRenderer(EntityRendererProvider.Context context) {
        return new EastAsianUnitRenderer<>(context, EastAsianUnitAppearance.CHINESE_FIRE_LANCER);
    }

    private static EntityRenderer createChineseHandgonneManRenderer(EntityRendererProvider.Context context) {
        return new EastAsianUnitRenderer<>(context, EastAsianUnitAppearance.CHINESE_HANDGONNE_MAN);
    }

    private static EntityRenderer createChineseGrenadierRenderer(EntityRendererProvider.Context context) {
        return new EastAsianUnitRenderer<>(context, EastAsianUnitAppearance.CHINESE_GRENADIER);
    }

    /**
     * The imperial official closes the Chinese set. Like the rest, it passes the Context straight
     * through with no extra setup.
     */
    private static EntityRenderer createChineseImperialOfficialRenderer(EntityRendererProvider.Context context) {
        return new EastAsianUnitRenderer<>(context, EastAsianUnitAppearance.CHINESE_IMPERIAL_OFFICIAL);
    }

    // ==================== 日本 ====================

    private static EntityRenderer createJapaneseSpearManRenderer(EntityRendererProvider.Context context) {
        // The Japanese factories follow the same one-line pattern, so everything that tells one
        // unit from another is held in its EastAsianUnitAppearance constant.
        return new EastAsianUnitRenderer<>(context, EastAsianUnitAppearance.JAPANESE_SPEAR_MAN);
    }

    private static EntityRenderer createJapaneseYumiAshigaruRenderer(EntityRendererProvider.Context context) {
        return new EastAsianUnitRenderer<>(context, EastAsianUnitAppearance.JAPANESE_YUMI_ASHIGARU);
    }

    private static EntityRenderer createJapaneseHorsemanRenderer(EntityRendererProvider.Context context) {
        return new EastAsianUnitRenderer<>(context, EastAsianUnitAppearance.JAPANESE_HORSEMAN);
    }

    private static EntityRenderer createJapaneseShinobiRenderer(EntityRendererProvider.Context context) {
        return new EastAsianUnitRenderer<>(context, EastAsianUnitAppearance.JAPANESE_SHINOBI);
    }

    private static EntityRenderer createJapaneseBuddhistMonkRenderer(EntityRendererProvider.Context context) {
        return new EastAsianUnitRenderer<>(context, EastAsianUnitAppearance.JAPANESE_BUDDHIST_MONK);
    }

    private static EntityRenderer createJapaneseShintoPriestRenderer(EntityRendererProvider.Context context) {
        return new EastAsianUnitRenderer<>(context, EastAsianUnitAppearance.JAPANESE_SHINTO_PRIEST);
    }

    private static EntityRenderer createJapaneseHandcannoneerRenderer(EntityRendererProvider.Context context) {
        return new EastAsianUnitRenderer<>(context, EastAsianUnitAppearance.JAPANESE_HANDCANNONEER);
    }

    private static EntityRenderer createJapaneseOzutsuRenderer(EntityRendererProvider.Context context) {
        return new EastAsianUnitRenderer<>(context, EastAsianUnitAppearance.JAPANESE_OZUTSU);
    }

    private static EntityRenderer createJapaneseSamuraiRenderer(EntityRendererProvider.Context context) {
        return new EastAsianUnitRenderer<>(context, EastAsianUnitAppearance.JAPANESE_SAMURAI);
    }

    /**
     * The mounted samurai uses the same renderer class as the foot samurai above, and only the
     * appearance constant tells them apart.
     */
    private static EntityRenderer createJapaneseMountedSamuraiRenderer(EntityRendererProvider.Context context) {
        return new EastAsianUnitRenderer<>(context, EastAsianUnitAppearance.JAPANESE_MOUNTED_SAMURAI);
    }

    private static EntityRenderer createJapaneseOnnaBugeishaRenderer(EntityRendererProvider.Context context) {
        return new EastAsianUnitRenderer<>(context, EastAsianUnitAppearance.JAPANESE_ONNA_BUGEISHA);
    }

    private static EntityRenderer createJapaneseOnnaMushaRenderer(EntityRendererProvider.Context context) {
        return new EastAsianUnitRenderer<>(context, EastAsianUnitAppearance.JAPANESE_ONNA_MUSHA);
    }

    /**
     * The three bannerman factories differ only in the constant they pass: katana, uma and yumi.
     */
    private static EntityRenderer createJapaneseKatanaBannermanRenderer(EntityRendererProvider.Context context) {
        return new EastAsianUnitRenderer<>(context, EastAsianUnitAppearance.JAPANESE_KATANA_BANNERMAN);
    }

    private static EntityRenderer createJapaneseUmaBannermanRenderer(EntityRendererProvider.Context context) {
        return new EastAsianUnitRenderer<>(context, EastAsianUnitAppearance.JAPANESE_UMA_BANNERMAN);
    }

    /**
     * The last factory, like the others, builds a new renderer on every call, so instances are
     * never shared between calls.
     */
    private static EntityRenderer createJapaneseYumiBannermanRenderer(EntityRendererProvider.Context context) {
        return new EastAsianUnitRenderer<>(context, EastAsianUnitAppearance.JAPANESE_YUMI_BANNERMAN);
    }

}
