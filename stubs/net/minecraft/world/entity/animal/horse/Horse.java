// Stand-in for net.minecraft.world.entity.animal.horse.Horse: a horse with a coat variant and markings.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Horse extends AbstractHorse {
    /**
     * Every horse starts white with no markings here. The game's horse picks a random coat and
     * markings when it spawns.
     */
    private Variant variant = Variant.WHITE;
    private Markings markings = Markings.NONE;

    public Horse(EntityType<? extends Horse> type, Level level) {
        super(type, level);
    }

    public void setVariant(Variant variant) { this.variant = variant; }

    private void setVariantAndMarkings(Variant variant, Markings markings) {
        this.variant = variant;
        this.markings = markings;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Variant", variant.ordinal() | markings.ordinal() << 8);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        int v = tag.getInt("Variant");
        variant = Variant.values()[Math.floorMod(v & 255, Variant.values().length)];
        markings = Markings.values()[Math.floorMod((v >> 8) & 255, Markings.values().length)];
    }
}
