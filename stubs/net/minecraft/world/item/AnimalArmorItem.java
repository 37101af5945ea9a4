// Stand-in for net.minecraft.world.item.AnimalArmorItem: body armour for horses and wolves.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public class AnimalArmorItem extends ArmorItem {
    private final BodyType bodyType;
    private final ResourceLocation textureLocation;
    private final ResourceLocation overlayTextureLocation;

    public AnimalArmorItem(Holder<ArmorMaterial> material, BodyType bodyType, boolean hasOverlay, Properties properties) {
        super(material, Type.BODY, properties);
        this.bodyType = bodyType;
        // Every material and body type gets this one horse texture here, unlike Minecraft, which
        // derives the path from both.
        this.textureLocation = ResourceLocation.withDefaultNamespace("textures/entity/horse/armor/horse_armor.png");
        this.overlayTextureLocation = hasOverlay ? ResourceLocation.withDefaultNamespace("textures/entity/horse/armor/horse_armor_overlay.png") : null;
    }

    public ResourceLocation getTexture() { return textureLocation; }

    public ResourceLocation getOverlayTexture() { return overlayTextureLocation; }

    public BodyType getBodyType() { return bodyType; }

    public enum BodyType { EQUESTRIAN, CANINE }
}
