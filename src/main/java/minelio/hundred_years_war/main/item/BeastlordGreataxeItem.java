/*
 * The bandit Beastlord's greataxe, a netherite-tier axe that hits hard and slowly; it brings its
 * own properties (one per stack, fire resistant). Registered only with the boss content.
 */
package minelio.hundred_years_war.main.item;

import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Tiers;

public class BeastlordGreataxeItem extends AxeItem {
    public BeastlordGreataxeItem() {
        super(Tiers.NETHERITE, new Properties().stacksTo(1).fireResistant()
                .attributes(AxeItem.createAttributes(Tiers.NETHERITE, 9.0F, -3.2F)));
    }
}
