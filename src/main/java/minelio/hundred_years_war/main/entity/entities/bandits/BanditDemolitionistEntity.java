/*
 * Bandit demolitionist: carries a powder barrel in both arms and throws lit TNT at targets between
 * 4 and 16 blocks away, breaking walls and formations alike. It never closes in to melee and
 * throws only every five to seven seconds.
 */
package minelio.hundred_years_war.main.entity.entities.bandits;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.tags.CounterSiege;
import minelio.hundred_years_war.main.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.PuppetUtils;

public class BanditDemolitionistEntity extends BaseCombatEntity implements RangedAttackMob, LightUnit, CounterSiege {
    public BanditDemolitionistEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    public static AttributeSupplier.Builder createBanditDemolitionistAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 24.0)
                .add(Attributes.MOVEMENT_SPEED, 0.26)
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.MAX_HEALTH, 24.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(HywAttributes.ATTACK_REACH, 16.0);
    }

    @Override
    protected void setDefaultEquipment() {
        this.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
    }

    /**
     * Throws a lit TNT charge on a lobbed arc that lands at the target; the fuse is timed to the
     * flight, so it goes off about where it lands.
     */
    @Override
    public void performRangedAttack(LivingEntity target, float pullProgress) {
        if (target == null || !PuppetUtils.mayAttack(this)) {
            return;
        }
        PrimedTnt tnt = new PrimedTnt(this.level(), this.getX(), this.getEyeY(), this.getZ(), this);
        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        double dy = target.getY() - tnt.getY();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // A throw of about one block per tick horizontally, with the vertical speed that lands
        // the arc on the target under TNT gravity (0.04 per tick).
        int flightTicks = Math.max(10, (int) Math.ceil(horizontal / 0.9));
        double vy = dy / flightTicks + 0.5 * 0.04 * flightTicks;
        tnt.setDeltaMovement(dx / flightTicks, vy, dz / flightTicks);
        tnt.setFuse(flightTicks + 10);
        this.swing(InteractionHand.MAIN_HAND);
        this.playSound(SoundEvents.TNT_PRIMED, 1.0F, 1.0F);
        this.level().addFreshEntity(tnt);
    }

    @Override
    public boolean canFireAtTarget(LivingEntity target) {
        return super.canFireAtTarget(target) && this.distanceTo(target) >= 4.0F;
    }

    @Override
    public int getBaseAttackAnimationTime() {
        return 20;
    }

    @Override
    public int getAttackDamageTickDelay() {
        return 12;
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        return 100 + getRandom().nextInt(40);
    }

    @Override
    public Item getScrollType() {
        return HywItemRegistry.SCROLL_BANDIT_DEMOLITIONIST_2.get();
    }

    @Override
    public int getSkinCounts() {
        return 1;
    }

    @Override
    protected boolean allowEquipmentReplacement() {
        return false;
    }

    @Override
    protected boolean showIntrinsicArmorByDefault() {
        return false;
    }

    @Override
    protected boolean allowArmorReplacement() {
        return true;
    }
}
