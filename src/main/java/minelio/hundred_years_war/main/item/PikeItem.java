/*
 * A sword-based pike that also carries its own attack reach and a table of charge damage by
 * equipment level. Its attribute modifiers are built from the tier together with the given attack
 * damage and speed.
 */
package minelio.hundred_years_war.main.item;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;

public class PikeItem extends SwordItem implements ChargeDamageProvider {

    /**
     * Stored per instance and read only through getAttackReach; nothing in this class applies it.
     */
    private final float attackReach;

    // 1. 各装备等级对应的冲锋伤害
    private static final float[] CHARGE_DAMAGE_BY_LEVEL = {6.0f, 8.0f, 10.0f, 12.0f};


    public PikeItem(Tier tier, int attackDamage, float attackSpeed, float attackReach, Properties properties) {
        super(tier, properties.attributes(SwordItem.createAttributes(tier, attackDamage, attackSpeed)));
        this.attackReach = attackReach;
    }

    public float getAttackReach() {
        return attackReach;
    }

    // 2. 按装备等级返回冲锋伤害，等级超出范围时取边界值
    @Override
    public float getChargeDamage(int equipmentLevel) {
        // For example, level 5 clamps to 3 and gives 12.0, while level 1 gives 8.0.
        int clamped = Math.min(Math.max(equipmentLevel, 0), CHARGE_DAMAGE_BY_LEVEL.length - 1);
        return CHARGE_DAMAGE_BY_LEVEL[clamped];
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltipComponents,
            TooltipFlag isAdvanced) {
        // Adds nothing beyond the inherited tooltip.
        super.appendHoverText(stack, context, tooltipComponents, isAdvanced);
    }
}
