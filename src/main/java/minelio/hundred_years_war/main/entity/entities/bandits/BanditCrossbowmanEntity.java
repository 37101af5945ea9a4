/*
 * Configures a bandit variant of the crossbowman: its own stats, a crossbow-only loadout, its
 * recruitment scroll and seven skins.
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

import minelio.hundred_years_war.main.entity.entities.CrossbowmanEntity;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class BanditCrossbowmanEntity extends CrossbowmanEntity {

    private static final float ATTACK_REACH = 80.0F;
    private static final float MOVEMENT_SPEED = 0.28F;
    /**
     * Feeds the RANGED_ATTACK_DAMAGE attribute below; melee ATTACK_DAMAGE is only 1, so ranged
     * shots carry most of its damage.
     */
    private static final double BASE_RANGED_ATTACK_DAMAGE = 3;


    public BanditCrossbowmanEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    public static AttributeSupplier.Builder createBanditCrossbowmanAttributes() {
        // Follow range and reach are both 80, so it can shoot at anything it tracks; it has 20
        // health and no armor.
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 80.0)                      //跟踪范围
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)      //移动速度
                .add(Attributes.ATTACK_DAMAGE, 1)                        //攻击
                .add(Attributes.ARMOR, 0)                                //护甲
                .add(Attributes.MAX_HEALTH, 20)                          //最大生命值
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)                       //抗击打
                .add(HywAttributes.ATTACK_REACH, 80.0)    // 远程攻击距离
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, BASE_RANGED_ATTACK_DAMAGE);  // 远程攻击伤害

    }

    @Override
    protected void setDefaultEquipment() {
        // Clears the offhand so nothing sits beside the crossbow at spawn.
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.CROSSBOW));
        this.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
    }

    @Override
    public Item getScrollType() {
        return HywItemRegistry.SCROLL_BANDIT_CROSSBOWMAN.get();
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
