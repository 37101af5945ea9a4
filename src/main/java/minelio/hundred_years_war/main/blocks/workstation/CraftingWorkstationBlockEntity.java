/*
 * Crafting workstation: a 3x3 recipe template of one-item stacks and the output it was matched to
 * on the client (CraftingWorkstationScreen cycles the vanilla recipes that fit the grid), plus the
 * 27-slot store holding materials and products. Each triggerWork crafts the template once when the
 * store holds every ingredient and has room for the output: the ingredients and any crafting
 * remainders are settled in the store. Template and output are saved as "RecipeTemplate" and
 * "ExpectedOutput" and reach the client in the update tag, where the recipe menu reads them.
 */
package minelio.hundred_years_war.main.blocks.workstation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import minelio.hundred_years_war.main.blocks.ModBlockEntities;

public class CraftingWorkstationBlockEntity extends WorkstationBlockEntity {
    private final ItemStack[] recipeTemplate = new ItemStack[9];
    private ItemStack expectedOutput = ItemStack.EMPTY;

    public CraftingWorkstationBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CRAFTING_WORKSTATION.get(), pos, state, 0);
        java.util.Arrays.fill(recipeTemplate, ItemStack.EMPTY);
    }

    @Override protected int maxSideRange() { return 0; }
    @Override protected int maxForwardRange() { return 0; }
    @Override protected int bottomOffset() { return 0; }
    @Override protected int topOffset() { return 0; }

    /** Slot 0..8, row-major; the stack is kept as a one-item copy. */
    public void setRecipeTemplateSlot(int slot, ItemStack stack) {
        if (slot < 0 || slot >= recipeTemplate.length) {
            return;
        }
        recipeTemplate[slot] = stack == null || stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1);
        setChanged();
    }

    public void setExpectedOutput(ItemStack stack) {
        expectedOutput = stack == null ? ItemStack.EMPTY : stack.copy();
        sync();
    }

    /** A copy of the template, nine entries, never null. */
    public ItemStack[] getRecipeTemplate() {
        ItemStack[] copy = new ItemStack[recipeTemplate.length];
        for (int i = 0; i < copy.length; i++) {
            copy[i] = recipeTemplate[i].copy();
        }
        return copy;
    }

    public ItemStack getExpectedOutput() {
        return expectedOutput.copy();
    }

    @Override
    public void triggerWork() {
        if (level == null || level.isClientSide || expectedOutput.isEmpty() || !canFit(expectedOutput.copy())) {
            return;
        }
        List<ItemStack> needed = new ArrayList<>();
        for (ItemStack ingredient : recipeTemplate) {
            if (!ingredient.isEmpty()) {
                needed.add(ingredient);
            }
        }
        if (needed.isEmpty()) {
            return;
        }
        // Counts every ingredient against the store before anything is taken, so a missing one
        // leaves the store untouched.
        for (ItemStack ingredient : needed) {
            int required = 0;
            for (ItemStack other : needed) {
                if (ItemStack.isSameItemSameComponents(other, ingredient)) {
                    required++;
                }
            }
            int available = 0;
            for (ItemStack stored : items) {
                if (ItemStack.isSameItemSameComponents(stored, ingredient)) {
                    available += stored.getCount();
                }
            }
            if (available < required) {
                return;
            }
        }
        List<ItemStack> remainders = new ArrayList<>();
        for (ItemStack ingredient : needed) {
            int slot = findSlot(stored -> ItemStack.isSameItemSameComponents(stored, ingredient));
            ItemStack taken = items.get(slot).split(1);
            if (taken.getItem().hasCraftingRemainingItem()) {
                remainders.add(new ItemStack(taken.getItem().getCraftingRemainingItem()));
            }
        }
        insertItem(expectedOutput.copy());
        for (ItemStack remainder : remainders) {
            insertItem(remainder);
        }
        setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ListTag template = new ListTag();
        for (int i = 0; i < recipeTemplate.length; i++) {
            if (!recipeTemplate[i].isEmpty()) {
                CompoundTag entry = new CompoundTag();
                entry.putByte("Slot", (byte) i);
                template.add(recipeTemplate[i].save(registries, entry));
            }
        }
        tag.put("RecipeTemplate", template);
        if (!expectedOutput.isEmpty()) {
            tag.put("ExpectedOutput", expectedOutput.save(registries));
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        java.util.Arrays.fill(recipeTemplate, ItemStack.EMPTY);
        ListTag template = tag.getList("RecipeTemplate", Tag.TAG_COMPOUND);
        for (int i = 0; i < template.size(); i++) {
            CompoundTag entry = template.getCompound(i);
            int slot = entry.getByte("Slot") & 255;
            if (slot < recipeTemplate.length) {
                recipeTemplate[slot] = ItemStack.parseOptional(registries, entry);
            }
        }
        expectedOutput = ItemStack.parseOptional(registries, tag.getCompound("ExpectedOutput"));
    }
}
