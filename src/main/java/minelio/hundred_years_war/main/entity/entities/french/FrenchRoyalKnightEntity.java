/*
 * French royal knight built on the mounted lancer rider base. Besides the equipment id, level
 * scrolls and false armor hooks, it grants a timed attack bonus. A charge hit starts a 200-tick
 * countdown and adds a +4 attack damage modifier. The server-side tick counts down and removes the
 * modifier at zero, and save and load carry the remaining ticks so the bonus survives a reload.
 */
package minelio.hundred_years_war.main.entity.entities.french;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;

import minelio.hundred_years_war.main.entity.entities.mounted.MountedLancerRiderEntity;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class FrenchRoyalKnightEntity extends MountedLancerRiderEntity implements FrenchUnit {
    public FrenchRoyalKnightEntity(EntityType<? extends PathfinderMob> entityType,
                                   net.minecraft.world.level.Level level) {
        super(entityType, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return MountedLancerRiderEntity.createMountedLancerRiderAttributes();
    }

    @Override
    public String getFrenchEquipmentId() {
        // The id matches the base lancer's folder name, so this knight resolves equipment under
        // hyw/npc/mounted_lancer_rider/.
        return "mounted_lancer_rider";
    }

    @Override
    public net.minecraft.world.item.Item getScrollType() {
        // Levels 0 to 3 each have their own scroll, and any other value returns null.
        return switch (getEquipmentLevel()) {
            case 0 -> HywItemRegistry.SCROLL_FRENCH_ROYAL_KNIGHT_0.get();
            case 1 -> HywItemRegistry.SCROLL_FRENCH_ROYAL_KNIGHT_1.get();
            case 2 -> HywItemRegistry.SCROLL_FRENCH_ROYAL_KNIGHT_2.get();
            case 3 -> HywItemRegistry.SCROLL_FRENCH_ROYAL_KNIGHT_3.get();
            default -> null;
        };
    }

    @Override
    protected boolean showIntrinsicArmorByDefault() {
        return false;
    }

    @Override
    protected boolean allowArmorReplacement() {
        return false;
    }

    @Override
    protected boolean allowArmorVisibilityToggle() {
        return false;
    }

    /**
     * The fixed UUID becomes the modifier id through AttributeModifierIdUtil. Add, lookup and
     * removal all use this same id, which is what lets the bonus be found and removed later.
     */
    private static final java.util.UUID ROYAL_CHARGE_BONUS = java.util.UUID.fromString("b861e17c-33c4-4fb9-a8ac-b866b9d2766e");

    /**
     * Remaining ticks of the charge bonus, from 0 to 200. The modifier is present only while this
     * is above zero.
     */
    private int royalChargeBonusTicks;

    @Override
    protected void onChargeAttackHit(LivingEntity target) {
        super.onChargeAttackHit(target);
        // A second hit while the bonus is active resets the timer to 200 (10 seconds at 20 ticks
        // per second) instead of stacking damage.
        royalChargeBonusTicks = 200;
        updateRoyalChargeBonus();
    }

    private void updateRoyalChargeBonus() {
        var damage = getAttribute(Attributes.ATTACK_DAMAGE);
        if (damage == null) return;
        if (royalChargeBonusTicks > 0) {
            // The presence check means repeat hits never add a second copy of the +4 modifier.
            if (damage.getModifier(minelio.hundred_years_war.main.utils.AttributeModifierIdUtil.id(ROYAL_CHARGE_BONUS)) == null) {
                // ADD_VALUE adds a flat 4, so a base damage of 6 becomes 10 while the bonus lasts.
                damage.addTransientModifier(new AttributeModifier(minelio.hundred_years_war.main.utils.AttributeModifierIdUtil.id(ROYAL_CHARGE_BONUS), 4.0, AttributeModifier.Operation.ADD_VALUE));
            }
        } else {
            damage.removeModifier(minelio.hundred_years_war.main.utils.AttributeModifierIdUtil.id(ROYAL_CHARGE_BONUS));
        }
    }

    @Override
    public void tick() {
        // While recall-frozen the countdown is skipped, so the bonus and its remaining ticks are
        // held until the unit is unfrozen.
        if (isArmyRecallFrozen()) {
            super.tick();
            return;
        }
        // The pre-decrement makes removal happen exactly once: at 1 the count drops to 0 and the
        // modifier is removed, and at 0 the check stops early. Doing this before super.tick means
        // that tick already uses the base damage.
        if (!this.level().isClientSide && royalChargeBonusTicks > 0 && --royalChargeBonusTicks == 0) {
            updateRoyalChargeBonus();
        }
        super.tick();
    }

    @Override
    public void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Transient modifiers are not written to saves, so the remaining ticks are stored in their
        // place.
        tag.putInt("RoyalChargeBonusTicks", royalChargeBonusTicks);
    }

    @Override
    public void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // The stored value is clamped to 0 to 200. For example, 150 restores the bonus with 150
        // ticks left, while -5 becomes 0 and removes it.
        royalChargeBonusTicks = Math.max(0, Math.min(200, tag.getInt("RoyalChargeBonusTicks")));
        if (!this.level().isClientSide) {
            updateRoyalChargeBonus();
        }
    }
}
