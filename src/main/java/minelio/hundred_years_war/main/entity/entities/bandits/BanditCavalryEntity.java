/*
 * Configures a bandit variant of the mounted light lancer rider with its own attribute values and
 * a fixed loadout. The loadout is a main weapon, an iron pike kept as the charge weapon, and a
 * shield. It also supplies its recruitment scroll and the number of skins to pick from.
 */
package minelio.hundred_years_war.main.entity.entities.bandits;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.mounted.MountedLightLancerRiderEntity;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class BanditCavalryEntity extends MountedLightLancerRiderEntity {

    private static final float ATTACK_REACH = 3.0F;
    private static final float MOVEMENT_SPEED = 0.35F;

    public BanditCavalryEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    public static AttributeSupplier.Builder createBanditCavalryAttributes() {
        // Gives a fast, fragile rider: 30 health, no armor or knockback resistance, and 2.5 melee
        // damage. Speed comes from MOVEMENT_SPEED (0.35), while reach uses the literal 3.0.
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 30)                             //跟踪范围
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)      //移动速度
                .add(Attributes.ATTACK_DAMAGE, 2.5)                      //攻击
                .add(Attributes.ARMOR, 0)                                //护甲
                .add(Attributes.MAX_HEALTH, 30)                          //最大生命值
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)                       //抗击打
                .add(HywAttributes.ATTACK_REACH,  3.0);                        //攻击距离
    }

    @Override
    protected void setDefaultEquipment() {
        // The main weapon is set first and setUsingChargeWeapon(false) keeps it active at spawn;
        // the pike is only stored as the charge weapon.
        this.setMainWeapon(getDefaultMainWeapon());
        this.setChargeWeapon(getDefaultChargeWeapon());
        this.setUsingChargeWeapon(false);
        this.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
    }

    @Override
    protected ItemStack getDefaultChargeWeapon() {
        return new ItemStack(HywItemRegistry.IRON_PIKE.get());
    }

    @Override
    public Item getScrollType() {
        return HywItemRegistry.SCROLL_BANDIT_CAVALRY_1.get();
    }

    @Override
    public int getSkinCounts() {
        return 7;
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
