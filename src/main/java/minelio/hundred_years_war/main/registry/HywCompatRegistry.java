/*
 * Entity types that exist only beside an optional mod: the spell-casting mages with Iron's
 * Spellbooks, the gunmen with TACZ. Each type is registered in the hundred_years_war namespace
 * only when its mod is loaded (checked once, when this class is first used during mod
 * construction), and the getters return null otherwise, which the client renderer registration
 * and the scroll and unit-description code test for. register attaches the entity register and the
 * attribute listener for whichever types were registered.
 */
package minelio.hundred_years_war.main.registry;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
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

/**
 * Mod-optional entity types are worked out while the class initializes. Fields initialize top to
 * bottom, so the two load flags are read before any supplier field, and each supplier either adds
 * an entry to ENTITY_TYPES or stays null. Class initialization happens at the latest when register
 * first reads ENTITY_TYPES, so every conditional entry is already added before the register is
 * attached to the bus. The attribute listener and the getters check the same flags, or the same
 * nulls, that decided each registration.
 */
public class HywCompatRegistry {
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(Registries.ENTITY_TYPE, "hundred_years_war");

    /**
     * These flags must stay above the supplier fields. Placed below them, they would still hold
     * their default false while the supplier initializers test them, so no optional type would
     * ever register.
     */
    private static final boolean IRONS_SPELLBOOKS = IronsSpellbooksIntegration.isModLoaded();
    private static final boolean TACZ = TaczIntegration.isModLoaded();

    /**
     * The builder lambda is stored by the deferred register and only runs when the entity-type
     * registry is filled, not during this field's initialization. The field is null when Iron's
     * Spellbooks is absent.
     */
    private static final Supplier<EntityType<IronMageEntity>> IRON_MAGE = !IRONS_SPELLBOOKS ? null
            : ENTITY_TYPES.register("iron_mage", () -> humanoid(EntityType.Builder.of(IronMageEntity::new, MobCategory.CREATURE), "iron_mage"));
    private static final Supplier<EntityType<HywSkeletonMageEntity>> HYW_SKELETON_MAGE = !IRONS_SPELLBOOKS ? null
            : ENTITY_TYPES.register("hyw_skeleton_mage", () -> humanoid(EntityType.Builder.of(HywSkeletonMageEntity::new, MobCategory.CREATURE), "hyw_skeleton_mage"));
    /**
     * This is the only type here that skips humanoid. It is 0.7 wide and 2.4 tall and fire-immune,
     * and its full id string is built by hand.
     */
    private static final Supplier<EntityType<HywWitherSkeletonMageEntity>> HYW_WITHER_SKELETON_MAGE = !IRONS_SPELLBOOKS ? null
            : ENTITY_TYPES.register("hyw_wither_skeleton_mage", () -> EntityType.Builder.of(HywWitherSkeletonMageEntity::new, MobCategory.CREATURE)
                    .sized(0.7F, 2.4F).fireImmune().clientTrackingRange(10).build("hundred_years_war:hyw_wither_skeleton_mage"));
    private static final Supplier<EntityType<BanditMageEntity>> BANDIT_MAGE = !IRONS_SPELLBOOKS ? null
            : ENTITY_TYPES.register("bandit_mage", () -> humanoid(EntityType.Builder.of(BanditMageEntity::new, MobCategory.CREATURE), "bandit_mage"));
    private static final Supplier<EntityType<WoodElfMageEntity>> WOOD_ELF_MAGE = !IRONS_SPELLBOOKS ? null
            : ENTITY_TYPES.register("wood_elf_mage", () -> humanoid(EntityType.Builder.of(WoodElfMageEntity::new, MobCategory.CREATURE), "wood_elf_mage"));

    /**
     * The four TACZ fields follow the same pattern under the TACZ flag. They are null without that
     * mod and register lazily with it.
     */
    private static final Supplier<EntityType<TaczSecurityGuardEntity>> TACZ_SECURITY_GUARD = !TACZ ? null
            : ENTITY_TYPES.register("tacz_security_guard", () -> humanoid(EntityType.Builder.of(TaczSecurityGuardEntity::new, MobCategory.CREATURE), "tacz_security_guard"));
    private static final Supplier<EntityType<TaczMercenaryEntity>> TACZ_MERCENARY = !TACZ ? null
            : ENTITY_TYPES.register("tacz_mercenary", () -> humanoid(EntityType.Builder.of(TaczMercenaryEntity::new, MobCategory.CREATURE), "tacz_mercenary"));
    private static final Supplier<EntityType<TaczCtEntity>> TACZ_CT = !TACZ ? null
            : ENTITY_TYPES.register("tacz_ct", () -> humanoid(EntityType.Builder.of(TaczCtEntity::new, MobCategory.CREATURE), "tacz_ct"));
    private static final Supplier<EntityType<TaczTEntity>> TACZ_T = !TACZ ? null
            : ENTITY_TYPES.register("tacz_t", () -> humanoid(EntityType.Builder.of(TaczTEntity::new, MobCategory.CREATURE), "tacz_t"));

    /** Player-sized, tracked like the mod's other units. */
    private static <T extends net.minecraft.world.entity.Entity> EntityType<T> humanoid(EntityType.Builder<T> builder, String id) {
        // All of them share the same hitbox, 0.6 wide by 1.8 tall, and a client tracking range of
        // 10 chunks. The id is prefixed with the namespace, so "iron_mage" builds as
        // "hundred_years_war:iron_mage".
        return builder.sized(0.6F, 1.8F).clientTrackingRange(10).build("hundred_years_war:" + id);
    }

    /**
     * Expects the mod event bus, once, during mod construction. A second call would attach the
     * same register and listener again.
     */
    public static void register(IEventBus eventBus) {
        ENTITY_TYPES.register(eventBus);
        eventBus.addListener(EntityAttributeCreationEvent.class, HywCompatRegistry::registerAttributes);
    }

    /**
     * Each put sits under the same flag that made its supplier non-null, so get() is never called
     * on a null field. The event fires after entity types are registered, so the holders resolve
     * here. Each type's own attribute set is passed through the shared base combat builder before
     * being stored.
     */
    private static void registerAttributes(EntityAttributeCreationEvent event) {
        if (IRONS_SPELLBOOKS) {
            event.put(IRON_MAGE.get(), HywAttributes.buildBaseCombatAttributes(IronMageEntity.createIronMageAttributes()));
            event.put(HYW_SKELETON_MAGE.get(), HywAttributes.buildBaseCombatAttributes(HywSkeletonMageEntity.createHywSkeletonMageAttributes()));
            event.put(HYW_WITHER_SKELETON_MAGE.get(), HywAttributes.buildBaseCombatAttributes(HywWitherSkeletonMageEntity.createHywWitherSkeletonMageAttributes()));
            event.put(BANDIT_MAGE.get(), HywAttributes.buildBaseCombatAttributes(BanditMageEntity.createBanditMageAttributes()));
            event.put(WOOD_ELF_MAGE.get(), HywAttributes.buildBaseCombatAttributes(WoodElfMageEntity.createWoodElfMageAttributes()));
        }
        if (TACZ) {
            // All four TACZ units get identical attributes from the shared humanoid builder, so a
            // change there affects every one of them.
            event.put(TACZ_SECURITY_GUARD.get(), HywAttributes.buildBaseCombatAttributes(AbstractTaczHumanoidEntity.createTaczHumanoidAttributes()));
            event.put(TACZ_MERCENARY.get(), HywAttributes.buildBaseCombatAttributes(AbstractTaczHumanoidEntity.createTaczHumanoidAttributes()));
            event.put(TACZ_CT.get(), HywAttributes.buildBaseCombatAttributes(AbstractTaczHumanoidEntity.createTaczHumanoidAttributes()));
            event.put(TACZ_T.get(), HywAttributes.buildBaseCombatAttributes(AbstractTaczHumanoidEntity.createTaczHumanoidAttributes()));
        }
    }

    /**
     * Unwraps a supplier that may be null. It returns null whenever the owning mod flag was false
     * at class initialization.
     */
    private static <T> T get(Supplier<T> holder) {
        return holder == null ? null : holder.get();
    }

    /**
     * Every getter may return null, so callers such as renderer registration must check the result
     * before using it.
     */
    public static EntityType<IronMageEntity> getIronMageEntityType() { return get(IRON_MAGE); }
    public static EntityType<HywSkeletonMageEntity> getHywSkeletonMageEntityType() { return get(HYW_SKELETON_MAGE); }
    public static EntityType<HywWitherSkeletonMageEntity> getHywWitherSkeletonMageEntityType() { return get(HYW_WITHER_SKELETON_MAGE); }
    public static EntityType<BanditMageEntity> getBanditMageEntityType() { return get(BANDIT_MAGE); }
    public static EntityType<WoodElfMageEntity> getWoodElfMageEntityType() { return get(WOOD_ELF_MAGE); }
    public static EntityType<TaczSecurityGuardEntity> getTaczSecurityGuardEntityType() { return get(TACZ_SECURITY_GUARD); }
    public static EntityType<TaczMercenaryEntity> getTaczMercenaryEntityType() { return get(TACZ_MERCENARY); }
    public static EntityType<TaczCtEntity> getTaczCtEntityType() { return get(TACZ_CT); }
    public static EntityType<TaczTEntity> getTaczTEntityType() { return get(TACZ_T); }
}
