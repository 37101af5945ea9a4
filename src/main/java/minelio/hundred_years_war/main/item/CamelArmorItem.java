/*
 * Camel armour item that uses the equestrian body type and derives one texture path from the
 * material name, returned for both the base and overlay textures.
 */
package minelio.hundred_years_war.main.item;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.AnimalArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;

public class CamelArmorItem extends AnimalArmorItem {
    private final ResourceLocation texture;

    public CamelArmorItem(Holder<ArmorMaterial> material, String materialName, boolean hasOverlay, Properties properties) {
        super(material, AnimalArmorItem.BodyType.EQUESTRIAN, hasOverlay, properties);
        // Example: material name "gold" gives "textures/entity/camel/armor/camel_armor_gold.png"
        // in the hundred_years_war namespace.
        this.texture = ResourceLocation.fromNamespaceAndPath(
            "hundred_years_war",
            "textures/entity/camel/armor/camel_armor_" + materialName + ".png"
        );
    }

    @Override
    public ResourceLocation getTexture() {
        return this.texture;
    }

    public ResourceLocation getOverlayTexture() {
        return this.texture;
    }
}
