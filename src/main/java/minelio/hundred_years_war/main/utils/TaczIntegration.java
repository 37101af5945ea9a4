/*
 * The mod's side of the optional TaCZ gun mod, which HYW gun units (BaseTaczCombatEntity) fire
 * through. Whether TaCZ is present is asked once through ModList. Without it no item is a gun, no
 * gun stack can be made, the gun-unit hooks do nothing and an attack is reported as not handled,
 * so those units fall back to their base behaviour and the scroll tooltip shows no gun lines. With
 * TaCZ loaded, a TaCZ item that carries a gun id is a gun, and the rest goes through TaCZ's API in
 * the nested Api class, which is only touched behind LOADED so that no TaCZ class loads without
 * the mod.
 */
package minelio.hundred_years_war.main.utils;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.api.item.builder.GunItemBuilder;
import com.tacz.guns.api.item.gun.FireMode;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.pojo.data.gun.GunData;
import com.tacz.guns.resource.pojo.data.gun.InaccuracyType;
import com.tacz.guns.util.AttachmentDataUtils;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

import minelio.hundred_years_war.main.entity.entities.BaseTaczCombatEntity;
import minelio.hundred_years_war.main.entity.utils.json.EquipmentOption;
import minelio.hundred_years_war.main.entity.utils.json.EquipmentTaczGunData;
import minelio.hundred_years_war.main.entity.utils.json.EquipmentWeightedAttachmentData;

public final class TaczIntegration {
    private static final String MOD_ID = "tacz";
    private static final boolean LOADED = ModList.get().isLoaded(MOD_ID);
    /** Reach in blocks of a held gun whose data is unknown, used for target and approach ranges. */
    private static final float GUN_ATTACK_REACH = 32.0F;

    private TaczIntegration() {
    }

    /**
     * handled false leaves the unit's burst state untouched; otherwise cooldownTicks is the wait
     * before the next try and shotFired whether a round left the barrel.
     */
    public record AttackResult(boolean handled, int cooldownTicks, boolean shotFired) {
        public static final AttackResult NOT_HANDLED = new AttackResult(false, 0, false);
    }

    public static boolean isModLoaded() {
        return LOADED;
    }

    public static boolean isGunItem(ItemStack stack) {
        if (!LOADED || stack == null || stack.isEmpty()
                || !MOD_ID.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace())) {
            return false;
        }
        CompoundTag tag = ItemStackNbtCompat.getTag(stack);
        return tag != null && tag.contains("GunId");
    }

    public static float getAttackReach(ItemStack stack) {
        return LOADED ? Api.getAttackReach(stack, GUN_ATTACK_REACH) : GUN_ATTACK_REACH;
    }

    /** Blank for anything that is not a gun, so swapping between non-guns changes nothing. */
    public static String getGunTrackingKey(ItemStack stack) {
        if (!isGunItem(stack)) {
            return "";
        }
        return BuiltInRegistries.ITEM.getKey(stack.getItem()) + "#" + ItemStackNbtCompat.getTag(stack).getString("GunId");
    }

    /** A gun without a fire mode takes the first one its data allows. */
    public static void prepareNpcGunStack(ItemStack stack) {
        if (isGunItem(stack)) {
            Api.prepareGunStack(stack);
        }
    }

    public static void setNpcAiming(BaseTaczCombatEntity shooter, boolean aiming) {
        if (LOADED) {
            Api.setAiming(shooter, aiming);
        }
    }

    /** The unit's own spread, or the shotgun multiplier for a gun that fires several pellets. */
    public static float resolveNpcSpreadMultiplier(ItemStack stack, float unitSpreadMultiplier, float shotgunSpreadMultiplier) {
        return isGunItem(stack) && Api.isShotgun(stack) ? shotgunSpreadMultiplier : unitSpreadMultiplier;
    }

    /**
     * Fires the main-hand gun at the target's body. The spread multiplier widens the gun's aimed
     * spread: TaCZ applies that spread once, and the rest is jitter on the shot's direction.
     */
    public static AttackResult performNpcGunAttack(BaseTaczCombatEntity shooter, LivingEntity target,
                                                   float spreadMultiplier, boolean needsGunSetup) {
        if (!isGunItem(shooter.getMainHandItem())) {
            return AttackResult.NOT_HANDLED;
        }
        return Api.attack(shooter, target, spreadMultiplier, needsGunSetup);
    }

    /** HYW gun units carry no reserve ammunition, so TaCZ must not look for it on them. */
    public static boolean shouldBypassReserveAmmoChecks(LivingEntity shooter) {
        return shooter instanceof BaseTaczCombatEntity;
    }

    /** EMPTY for an id no gun pack knows; the gun takes the first fire mode its data allows. */
    public static ItemStack createGunItemStack(String gunId, int ammoCount, boolean ammoInBarrel) {
        ResourceLocation id = ResourceLocation.tryParse(gunId);
        return LOADED && id != null ? Api.createGun(id, ammoCount, ammoInBarrel) : ItemStack.EMPTY;
    }

    /**
     * The gun of an equipment option with builder tacz_gun: a weighted pick from its gun_pool, whose
     * set values override the option's own, else the option's id. EMPTY as createGunItemStack.
     */
    public static ItemStack createEquipmentGunItemStack(EquipmentOption option, RandomSource random) {
        return LOADED ? Api.createEquipmentGun(option, random) : ItemStack.EMPTY;
    }

    /** The main-hand gun saved with the unit: its name and rounds as current/max. */
    public static List<Component> buildRecalledScrollGunTooltipLines(CompoundTag entityData) {
        if (!LOADED) {
            return List.of();
        }
        ListTag hands = entityData.getList("HandItems", Tag.TAG_COMPOUND);
        if (hands.isEmpty()) {
            return List.of();
        }
        ItemStack gun = ItemStack.parseOptional(ServerManager.getRegistries(), hands.getCompound(0));
        return isGunItem(gun) ? Api.tooltipLines(gun) : List.of();
    }

    /** Every use of TaCZ's own types; loaded only through the guarded calls above. */
    private static final class Api {
        /** Ticks to wait before trying again while the gun is busy. */
        private static final int RETRY_TICKS = 5;

        private static Optional<CommonGunIndex> index(ItemStack stack) {
            IGun gun = IGun.getIGunOrNull(stack);
            return gun == null ? Optional.empty() : TimelessAPI.getCommonGunIndex(gun.getGunId(stack));
        }

        /** How far a bullet flies in its life: speed in blocks per second times its life in seconds. */
        static float getAttackReach(ItemStack stack, float fallback) {
            return index(stack).map(CommonGunIndex::getBulletData)
                    .map(bullet -> bullet.getSpeed() * bullet.getLifeSecond())
                    .filter(reach -> reach > 0.0F)
                    .orElse(fallback);
        }

        static void prepareGunStack(ItemStack stack) {
            IGun gun = IGun.getIGunOrNull(stack);
            if (gun == null || gun.getFireMode(stack) != FireMode.UNKNOWN) {
                return;
            }
            index(stack).map(index -> index.getGunData().getFireModeSet())
                    .filter(modes -> !modes.isEmpty())
                    .ifPresent(modes -> gun.setFireMode(stack, modes.get(0)));
        }

        static void setAiming(LivingEntity shooter, boolean aiming) {
            IGunOperator operator = IGunOperator.fromLivingEntity(shooter);
            if (operator.getSynIsAiming() != aiming) {
                operator.aim(aiming);
            }
        }

        static boolean isShotgun(ItemStack stack) {
            return index(stack).map(index -> index.getBulletData().getBulletAmount() > 1).orElse(false);
        }

        static AttackResult attack(LivingEntity shooter, LivingEntity target, float spreadMultiplier, boolean needsGunSetup) {
            ItemStack gun = shooter.getMainHandItem();
            Optional<CommonGunIndex> index = index(gun);
            if (index.isEmpty()) {
                return AttackResult.NOT_HANDLED;
            }
            GunData data = index.get().getGunData();
            IGunOperator operator = IGunOperator.fromLivingEntity(shooter);
            Supplier<ItemStack> mainHand = shooter::getMainHandItem;
            if (needsGunSetup) {
                operator.initialData();
                operator.draw(mainHand);
            }
            double dx = target.getX() - shooter.getX();
            double dy = target.getY(0.5) - shooter.getEyeY();
            double dz = target.getZ() - shooter.getZ();
            double jitter = data.getInaccuracy(InaccuracyType.AIM) * Math.max(0.0F, spreadMultiplier - 1.0F);
            RandomSource random = shooter.getRandom();
            float pitch = (float) (-Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))) + random.triangle(0.0, jitter));
            float yaw = (float) (Math.toDegrees(Math.atan2(-dx, dz)) + random.triangle(0.0, jitter));
            return switch (operator.shoot(() -> pitch, () -> yaw)) {
                case SUCCESS -> new AttackResult(true,
                        millisToTicks(data.getShootInterval(shooter, IGun.getIGunOrNull(gun).getFireMode(gun), gun)), true);
                case NO_AMMO -> {
                    operator.reload();
                    yield waiting(RETRY_TICKS);
                }
                case NEED_BOLT -> {
                    operator.bolt();
                    yield waiting(Math.round(data.getBoltActionTime() * 20.0F));
                }
                case NOT_DRAW -> {
                    operator.initialData();
                    operator.draw(mainHand);
                    yield waiting(Math.round(data.getDrawTime() * 20.0F));
                }
                case IS_DRAWING -> waiting(millisToTicks(operator.getSynDrawCoolDown()));
                case COOL_DOWN -> waiting(millisToTicks(operator.getSynShootCoolDown()));
                case NOT_GUN, ID_NOT_EXIST -> AttackResult.NOT_HANDLED;
                default -> waiting(RETRY_TICKS);
            };
        }

        private static AttackResult waiting(int ticks) {
            return new AttackResult(true, ticks, false);
        }

        private static int millisToTicks(long millis) {
            return (int) Math.ceil(millis / 50.0);
        }

        static ItemStack createGun(ResourceLocation id, int ammoCount, boolean ammoInBarrel) {
            return gunBuilder(id, ammoCount, ammoInBarrel).build(ServerManager.getRegistries());
        }

        private static GunItemBuilder gunBuilder(ResourceLocation id, int ammoCount, boolean ammoInBarrel) {
            List<FireMode> modes = TimelessAPI.getCommonGunIndex(id)
                    .map(index -> index.getGunData().getFireModeSet()).orElse(List.of());
            return GunItemBuilder.create()
                    .setId(id)
                    .setAmmoCount(ammoCount)
                    .setAmmoInBarrel(ammoInBarrel)
                    .setFireMode(modes.isEmpty() ? FireMode.UNKNOWN : modes.get(0));
        }

        /**
         * Fixed attachments first; each attachment pool then fits its weighted pick to its slot (an
         * empty pick fits nothing). A fire mode left unset or unknown is the first the gun's data
         * allows.
         */
        static ItemStack createEquipmentGun(EquipmentOption option, RandomSource random) {
            EquipmentTaczGunData pick = WeightedPick.pick(option.getGunPool(), EquipmentTaczGunData::getWeight, random);
            String gunId = pick != null ? pick.getId() : option.getResolvedItemId();
            ResourceLocation id = gunId == null ? null : ResourceLocation.tryParse(gunId);
            if (id == null) {
                return ItemStack.EMPTY;
            }
            GunItemBuilder builder = gunBuilder(id, override(pick, EquipmentTaczGunData::getAmmoCount, option.getAmmoCount()),
                    override(pick, EquipmentTaczGunData::getAmmoInBarrel, option.isAmmoInBarrel()))
                    .setCount(override(pick, EquipmentTaczGunData::getCount, option.getCount()));
            String fireMode = override(pick, EquipmentTaczGunData::getFireMode, option.getFireMode());
            for (FireMode mode : FireMode.values()) {
                if (mode.name().equals(fireMode)) {
                    builder.setFireMode(mode);
                }
            }
            var attachments = override(pick, EquipmentTaczGunData::getAttachments, option.getAttachments());
            if (attachments != null) {
                attachments.forEach((slot, attachment) -> attach(builder, slot, attachment));
            }
            var pools = override(pick, EquipmentTaczGunData::getAttachmentPools, option.getAttachmentPools());
            if (pools != null) {
                pools.forEach((slot, pool) -> {
                    EquipmentWeightedAttachmentData choice = WeightedPick.pick(pool, EquipmentWeightedAttachmentData::getWeight, random);
                    attach(builder, slot, choice == null ? null : choice.getId());
                });
            }
            return builder.build(ServerManager.getRegistries());
        }

        /** The pool entry's value where it sets one, else the option's. */
        private static <T> T override(EquipmentTaczGunData pick, Function<EquipmentTaczGunData, T> value, T optionValue) {
            T set = pick == null ? null : value.apply(pick);
            return set != null ? set : optionValue;
        }

        /** A slot named as TaCZ's attachment type (scope, muzzle, …), case aside. */
        private static void attach(GunItemBuilder builder, String slot, String attachment) {
            ResourceLocation id = attachment == null || attachment.isBlank() ? null : ResourceLocation.tryParse(attachment);
            for (AttachmentType type : AttachmentType.values()) {
                if (id != null && type.name().equalsIgnoreCase(slot)) {
                    builder.putAttachment(type, id);
                }
            }
        }

        /** A chambered round counts on both sides, as only a closed bolt chambers one. */
        static List<Component> tooltipLines(ItemStack stack) {
            IGun gun = IGun.getIGunOrNull(stack);
            return index(stack).<List<Component>>map(index -> {
                int chambered = gun.hasBulletInBarrel(stack) ? 1 : 0;
                int current = gun.getCurrentAmmoCount(stack) + chambered;
                int max = AttachmentDataUtils.getAmmoCountWithAttachment(stack, index.getGunData()) + chambered;
                return List.of(Component.translatable(index.getPojo().getName()).append(" " + current + "/" + max));
            }).orElse(List.of());
        }
    }
}
