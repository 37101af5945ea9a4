// Stand-in for net.minecraft.world.item.TieredItem: an item made of a tool tier, which sets its durability.
package net.minecraft.world.item;

public class TieredItem extends Item {
    private final Tier tier;

    public TieredItem(Tier tier, Properties properties) {
        super(withDurability(tier, properties));
        this.tier = tier;
    }

    private static Properties withDurability(Tier tier, Properties properties) {
        return properties.components.containsKey(net.minecraft.core.component.DataComponents.MAX_DAMAGE) ? properties : properties.durability(tier.getUses());
    }

    @Override
    public int getEnchantmentValue() { return tier.getEnchantmentValue(); }
}
