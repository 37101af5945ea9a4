// Stand-in for net.minecraft.world.item.ArmorMaterials: the vanilla armour materials with their vanilla numbers.
package net.minecraft.world.item;

import java.util.Map;
import net.minecraft.core.Holder;

public class ArmorMaterials {
    public static final Holder<ArmorMaterial> LEATHER = of(1, 2, 3, 1, 3, 15, 0.0F, 0.0F);
    public static final Holder<ArmorMaterial> CHAIN = of(1, 4, 5, 2, 4, 12, 0.0F, 0.0F);
    public static final Holder<ArmorMaterial> IRON = of(2, 5, 6, 2, 5, 9, 0.0F, 0.0F);
    public static final Holder<ArmorMaterial> GOLD = of(1, 3, 5, 2, 7, 25, 0.0F, 0.0F);
    public static final Holder<ArmorMaterial> DIAMOND = of(3, 6, 8, 3, 11, 10, 2.0F, 0.0F);
    public static final Holder<ArmorMaterial> NETHERITE = of(3, 6, 8, 3, 19, 15, 3.0F, 0.1F);

    /**
     * These are direct holders without a registry key, unlike Minecraft's registered materials,
     * and they carry no equip sound or repair ingredient.
     */
    private static Holder<ArmorMaterial> of(int boots, int legs, int chest, int helmet, int body, int ench, float toughness, float kb) {
        return Holder.direct(new ArmorMaterial(Map.of(ArmorItem.Type.BOOTS, boots, ArmorItem.Type.LEGGINGS, legs, ArmorItem.Type.CHESTPLATE, chest,
                ArmorItem.Type.HELMET, helmet, ArmorItem.Type.BODY, body), ench, toughness, kb));
    }
}
