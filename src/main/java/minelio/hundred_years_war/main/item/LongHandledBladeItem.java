/*
 * Long-handled blade: a sword whose attack damage and speed are given at registration and added
 * to the tier's, as SwordItem.createAttributes builds them.
 */
package minelio.hundred_years_war.main.item;

import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;

public class LongHandledBladeItem extends SwordItem {
    public LongHandledBladeItem(Tier tier, int attackDamage, float attackSpeed, Properties properties) {
        super(tier, properties.attributes(SwordItem.createAttributes(tier, attackDamage, attackSpeed)));
    }
}
