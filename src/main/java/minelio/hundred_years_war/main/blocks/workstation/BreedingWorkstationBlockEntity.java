/*
 * Breeding workstation: the pen reaches from the block's own row forward and three layers up from
 * the block's layer; limits 0..8 to the sides, 0..16 forward and an animal limit of 0..50
 * (default 10), the bounds of the range screen. Each triggerWork picks up what lies in the pen
 * (eggs, wool, drops) and, while fewer animals than the limit live there, feeds two grown animals
 * of the same kind that are ready to breed with food they accept from the store, so they mate.
 */
package minelio.hundred_years_war.main.blocks.workstation;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.block.state.BlockState;

import minelio.hundred_years_war.main.blocks.ModBlockEntities;

public class BreedingWorkstationBlockEntity extends WorkstationBlockEntity {
    private int maxAnimals = 10;

    public BreedingWorkstationBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.BREEDING_WORKSTATION_BLOCK_ENTITY.get(), pos, state, 0);
    }

    @Override protected int maxSideRange() { return 8; }
    @Override protected int maxForwardRange() { return 16; }
    @Override protected int bottomOffset() { return 0; }
    @Override protected int topOffset() { return 2; }

    public int getMaxAnimals() {
        return maxAnimals;
    }

    public void setMaxAnimals(int maxAnimals) {
        this.maxAnimals = Mth.clamp(maxAnimals, 0, 50);
        sync();
    }

    @Override
    public void triggerWork() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        collectDroppedItems();
        List<Animal> animals = serverLevel.getEntitiesOfClass(Animal.class, getWorkArea(), Animal::isAlive);
        if (animals.size() >= maxAnimals) {
            return;
        }
        for (Animal first : animals) {
            if (!readyToBreed(first)) {
                continue;
            }
            int food = findSlot(first::isFood);
            if (food < 0) {
                continue;
            }
            for (Animal second : animals) {
                if (second != first && second.getType() == first.getType() && readyToBreed(second)
                        && second.isFood(items.get(food)) && items.get(food).getCount() >= 2) {
                    items.get(food).shrink(2);
                    first.setInLove(null);
                    second.setInLove(null);
                    setChanged();
                    return;
                }
            }
        }
    }

    private static boolean readyToBreed(Animal animal) {
        return animal.getAge() == 0 && !animal.isInLove() && animal.canFallInLove();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("MaxAnimals", maxAnimals);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.contains("MaxAnimals")) {
            maxAnimals = Mth.clamp(tag.getInt("MaxAnimals"), 0, 50);
        }
    }
}
