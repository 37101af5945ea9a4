/*
 * Declares the entity types that exist only with an optional mod: the five spell-casting mages
 * when Iron's Spells 'n Spellbooks is loaded and the four gun units when TaCZ is loaded. They sit
 * on their own DeferredRegister in the hundred_years_war namespace, with the ids the scrolls and
 * unit descriptions already name, and get their attributes when the game collects attributes.
 * A type whose mod is absent is never registered and its getter returns null, so the client
 * registers no renderer for it; with neither mod loaded, register puts nothing on the mod bus.
 */
package minelio.hundred_years_war.main.registry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

import minelio.hundred_years_war.main.entity.entities.AbstractTaczHumanoidEntity;
import minelio.hundred_years_war.main.entity.entities.HywSkeletonMageEntity;
import minelio.hundred_years_war.main.entity.entities.HywWitherSkeletonMageEntity;
import minelio.hundred_years_war.main.entity.entities.IronMageEntity;
import minelio.hundred_years_war.main.entity.entities.TaczCtEntity;
import minelio.hundred_years_war.main.entity.entities.TaczMercenaryEntity;
import minelio.hundred_years_war.main.entity.entities.TaczSecurityGuardEntity;
import minelio.hundred_years_war.main.entity.entities.TaczTEntity;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditMageEntity;
import minelio.hundred_years_war.main.entity.entities.woodelf.WoodElfMageEntity;
import minelio.hundred_years_war.main.utils.IronsSpellbooksIntegration;
import minelio.hundred_years_war.main.utils.TaczIntegration;

public final class HywCompatRegistry {
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "hundred_years_war");

    private static Supplier<EntityType<IronMageEntity>> ironMage;
    private static Supplier<EntityType<HywSkeletonMageEntity>> hywSkeletonMage;
    private static Supplier<EntityType<HywWitherSkeletonMageEntity>> hywWitherSkeletonMage;
    private static Supplier<EntityType<BanditMageEntity>> banditMage;
    private static Supplier<EntityType<WoodElfMageEntity>> woodElfMage;
    private static Supplier<EntityType<TaczSecurityGuardEntity>> taczSecurityGuard;
    private static Supplier<EntityType<TaczMercenaryEntity>> taczMercenary;
    private static Supplier<EntityType<TaczCtEntity>> taczCt;
    private static Supplier<EntityType<TaczTEntity>> taczT;

    /** One entry per registered type, putting its attributes; filled by register. */
    private static final List<Consumer<EntityAttributeCreationEvent>> ATTRIBUTE_PAIRS = new ArrayList<>();

    private HywCompatRegistry() {
    }

    public static void register(IEventBus modEventBus) {
        if (IronsSpellbooksIntegration.isModLoaded()) {
            ironMage = humanoid("iron_mage", IronMageEntity::new, 1.8F, false);
            hywSkeletonMage = humanoid("hyw_skeleton_mage", HywSkeletonMageEntity::new, 1.8F, false);
            // Like the wither skeleton soldier: 2.4 blocks tall and immune to fire.
            hywWitherSkeletonMage = humanoid("hyw_wither_skeleton_mage", HywWitherSkeletonMageEntity::new, 2.4F, true);
            banditMage = humanoid("bandit_mage", BanditMageEntity::new, 1.8F, false);
            woodElfMage = humanoid("wood_elf_mage", WoodElfMageEntity::new, 1.8F, false);
            attributes(ironMage, IronMageEntity::createIronMageAttributes);
            attributes(hywSkeletonMage, HywSkeletonMageEntity::createHywSkeletonMageAttributes);
            attributes(hywWitherSkeletonMage, HywWitherSkeletonMageEntity::createHywWitherSkeletonMageAttributes);
            attributes(banditMage, BanditMageEntity::createBanditMageAttributes);
            attributes(woodElfMage, WoodElfMageEntity::createWoodElfMageAttributes);
        }
        if (TaczIntegration.isModLoaded()) {
            taczSecurityGuard = humanoid("tacz_security_guard", TaczSecurityGuardEntity::new, 1.8F, false);
            taczMercenary = humanoid("tacz_mercenary", TaczMercenaryEntity::new, 1.8F, false);
            taczCt = humanoid("tacz_ct", TaczCtEntity::new, 1.8F, false);
            taczT = humanoid("tacz_t", TaczTEntity::new, 1.8F, false);
            attributes(taczSecurityGuard, AbstractTaczHumanoidEntity::createTaczHumanoidAttributes);
            attributes(taczMercenary, AbstractTaczHumanoidEntity::createTaczHumanoidAttributes);
            attributes(taczCt, AbstractTaczHumanoidEntity::createTaczHumanoidAttributes);
            attributes(taczT, AbstractTaczHumanoidEntity::createTaczHumanoidAttributes);
        }
        if (!ATTRIBUTE_PAIRS.isEmpty()) {
            ENTITY_TYPES.register(modEventBus);
            modEventBus.addListener(HywCompatRegistry::registerAttributes);
        }
    }

    public static EntityType<IronMageEntity> getIronMageEntityType() { return get(ironMage); }
    public static EntityType<HywSkeletonMageEntity> getHywSkeletonMageEntityType() { return get(hywSkeletonMage); }
    public static EntityType<HywWitherSkeletonMageEntity> getHywWitherSkeletonMageEntityType() { return get(hywWitherSkeletonMage); }
    public static EntityType<BanditMageEntity> getBanditMageEntityType() { return get(banditMage); }
    public static EntityType<WoodElfMageEntity> getWoodElfMageEntityType() { return get(woodElfMage); }
    public static EntityType<TaczSecurityGuardEntity> getTaczSecurityGuardEntityType() { return get(taczSecurityGuard); }
    public static EntityType<TaczMercenaryEntity> getTaczMercenaryEntityType() { return get(taczMercenary); }
    public static EntityType<TaczCtEntity> getTaczCtEntityType() { return get(taczCt); }
    public static EntityType<TaczTEntity> getTaczTEntityType() { return get(taczT); }

    private static <T> T get(Supplier<T> holder) {
        return holder == null ? null : holder.get();
    }

    /** The same builder settings as the mod's other soldiers: 0.6 wide, tracked 10 chunks out. */
    private static <T extends net.minecraft.world.entity.Entity> Supplier<EntityType<T>> humanoid(
            String id, EntityType.EntityFactory<T> factory, float height, boolean fireImmune) {
        return ENTITY_TYPES.register(id, () -> {
            EntityType.Builder<T> builder = EntityType.Builder.of(factory, MobCategory.CREATURE)
                    .sized(0.6F, height)
                    .clientTrackingRange(10);
            if (fireImmune) {
                builder = builder.fireImmune();
            }
            return builder.build("hundred_years_war:" + id);
        });
    }

    /** The builder is made only when attributes are collected, after the attributes exist. */
    private static <T extends net.minecraft.world.entity.LivingEntity> void attributes(
            Supplier<EntityType<T>> holder, Supplier<AttributeSupplier.Builder> builder) {
        ATTRIBUTE_PAIRS.add(event -> event.put(holder.get(), HywAttributes.buildBaseCombatAttributes(builder.get())));
    }

    private static void registerAttributes(EntityAttributeCreationEvent event) {
        ATTRIBUTE_PAIRS.forEach(pair -> pair.accept(event));
    }
}
