// Stand-in for net.minecraft.world.entity.animal.Animal: a breedable creature with an age and a love timer; two in love have a young one.
package net.minecraft.world.entity.animal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Animal extends PathfinderMob {
    private int age;
    private int inLove;

    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    public int getAge() { return age; }
    public void setAge(int age) { this.age = age; }
    public boolean isBaby() { return age < 0; }
    public boolean isFood(ItemStack stack) { return false; }
    public boolean canFallInLove() { return inLove <= 0; }
    public void setInLove(Player player) { inLove = 600; }
    public boolean isInLove() { return inLove > 0; }

    /** The young one of this animal and its partner; null for a kind that has none. */
    public Animal getBreedOffspring(ServerLevel level, Animal partner) { return null; }

    public boolean canMate(Animal other) { return other != this && other.getClass() == getClass() && isInLove() && other.isInLove(); }

    /** Both parents leave love and wait 6000 ticks before breeding again; the young one is born where this parent stands and grows up in 24000 ticks. */
    public void spawnChildFromBreeding(ServerLevel level, Animal partner) {
        Animal child = getBreedOffspring(level, partner);
        if (child == null) return;
        for (Animal parent : new Animal[] {this, partner}) {
            parent.setAge(6000);
            parent.inLove = 0;
        }
        child.setAge(-24000);
        child.moveTo(getX(), getY(), getZ(), 0.0F, 0.0F);
        level.addFreshEntityWithPassengers(child);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (age < 0) age++; else if (age > 0) age--;
        if (inLove > 0) inLove--;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Age", age);
        tag.putInt("InLove", inLove);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        age = tag.getInt("Age");
        inLove = tag.getInt("InLove");
    }
}
