/*
 * Lets the player set up a workstation's recipe template on the client: a 3x3 grid of one-item
 * copies plus the expected result. Every grid edit reruns updateExpectedOutput, which matches the
 * grid against all crafting recipes, picks an output, and re-runs init so the cycling buttons
 * match the number of matching recipes. Nothing is sent to the server until Apply, which sends the
 * block position, template and output in one packet and closes the screen. Grid cells are indexed
 * row-major, row*3+col, and every drawing and hit test uses the same 18 px cell layout.
 */
package minelio.hundred_years_war.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.blocks.workstation.CraftingWorkstationScreenHandler;

public class CraftingWorkstationScreen extends AbstractContainerScreen<CraftingWorkstationScreenHandler> {
    /**
     * The vanilla crafting table background is blitted as the base, and the grid and output cells
     * are painted over it.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/gui/container/crafting_table.png");
    
    // Local working copy of the recipe - this is what we edit
    private ItemStack[] localRecipeTemplate = new ItemStack[9];
    // Local working copy of expected output - this is what we edit
    private ItemStack localExpectedOutput = ItemStack.EMPTY;
    
    /**
     * Every crafting recipe that matched the current grid, in recipe manager order; it is rebuilt
     * from scratch on each edit.
     */
    private List<RecipeHolder<CraftingRecipe>> matchingRecipes = new ArrayList<>();
    /**
     * Position in matchingRecipes shown by the cycling buttons and the "n/m" counter. It is reset
     * to 0 whenever the grid changes.
     */
    private int currentRecipeIndex = 0;
    // Set when the saved template needs matching once the client is available in init.
    private boolean initialMatchPending = false;
    
    public CraftingWorkstationScreen(CraftingWorkstationScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title);
        this.imageWidth = 176;
        this.imageHeight = 166;

        // Initialize local recipe template from server
        ItemStack[] serverTemplate = handler.getRecipeTemplate();
        // Each server stack is copied, so editing the local grid never mutates the handler's
        // array. Missing arrays or null entries become EMPTY.
        for (int i = 0; i < 9; i++) {
            if (serverTemplate != null && serverTemplate[i] != null) {
                localRecipeTemplate[i] = serverTemplate[i].copy();
            } else {
                localRecipeTemplate[i] = ItemStack.EMPTY;
            }
        }

        // Initialize local expected output from server
        ItemStack serverOutput = handler.getExpectedOutput();
        if (serverOutput != null) {
            localExpectedOutput = serverOutput.copy();
        } else {
            localExpectedOutput = ItemStack.EMPTY;
        }
        
        // If we have a recipe template, search for matching recipes
        boolean hasRecipe = false;
        for (int i = 0; i < 9; i++) {
            if (localRecipeTemplate[i] != null && !localRecipeTemplate[i].isEmpty()) {
                hasRecipe = true;
                break;
            }
        }
        
        // Only a non-empty grid is re-matched, on the first init, once the client is available.
        initialMatchPending = hasRecipe;
    }

    @Override
    protected void init() {
        super.init();
        
        // 添加"库存"按钮在右上方（在标题右边，靠顶部）
        this.addRenderableWidget(
            Button.builder(Component.translatable("gui.hundred_years_war.inventory"), 
                button -> openInventory())
                .pos(this.leftPos + this.imageWidth - 57, this.topPos + 3)
                .size(50, 13)
                .build()
        );
        
        // 添加"应用"按钮在中间偏下
        this.addRenderableWidget(
            Button.builder(Component.translatable("gui.apply"), 
                button -> applyRecipe())
                .pos(this.leftPos + 124, this.topPos + 62)
                .size(46, 20)
                .build()
        );
        
        // 添加配方切换按钮 (如果有多个匹配配方)
        if (matchingRecipes.size() > 1) {
            // The previous and next buttons only exist while more than one recipe matches. They
            // appear and disappear because updateExpectedOutput re-runs init after each edit.
            this.addRenderableWidget(
                Button.builder(Component.literal("<"), 
                    button -> previousRecipe())
                    .pos(this.leftPos + 110, this.topPos + 35)
                    .size(12, 16)
                    .build()
            );
            
            this.addRenderableWidget(
                Button.builder(Component.literal(">"), 
                    button -> nextRecipe())
                    .pos(this.leftPos + 142, this.topPos + 35)
                    .size(12, 16)
                    .build()
            );
        }
        
        if (initialMatchPending) {
            initialMatchPending = false;
            updateExpectedOutput();
        }
    }
    
    /**
     * 请求服务器打开该工作台的库存界面
     */
    private void openInventory() {
        if (this.minecraft != null && this.minecraft.player != null) {
            // 通过网络数据包请求服务器打开库存界面
            ClientPacketHandler.sendOpenCraftingInventory(
                this.menu.getBlockEntity().getBlockPos()
            );
        }
    }
    
    /**
     * Apply the current recipe - send it to the server and close the screen.
     */
    private void applyRecipe() {
        // Sends the locally edited template and output as they stand, even if the output is empty.
        ClientPacketHandler.sendCraftingRecipeUpdate(
            this.menu.getBlockEntity().getBlockPos(),
            this.localRecipeTemplate,
            this.localExpectedOutput
        );
        if (this.minecraft != null) {
            this.onClose();
        }
    }
    
    /**
     * 切换到上一个配方
     */
    private void previousRecipe() {
        if (matchingRecipes.size() > 1) {
            // Adding size before the modulo keeps the result non-negative: with 3 matches, index 0
            // wraps to (0-1+3)%3 = 2.
            currentRecipeIndex = (currentRecipeIndex - 1 + matchingRecipes.size()) % matchingRecipes.size();
            // 更新预期产物
            updateOutputFromCurrentRecipe();
        }
    }
    
    /**
     * 切换到下一个配方
     */
    private void nextRecipe() {
        if (matchingRecipes.size() > 1) {
            currentRecipeIndex = (currentRecipeIndex + 1) % matchingRecipes.size();
            // 更新预期产物
            updateOutputFromCurrentRecipe();
        }
    }
    
    /**
     * 从当前配方更新预期产物
     */
    private void updateOutputFromCurrentRecipe() {
        // The range check guards against an empty or shrunken match list. A recipe that throws
        // while assembling shows an empty output instead of crashing the screen.
        if (this.minecraft != null && this.minecraft.level != null && 
            currentRecipeIndex >= 0 && currentRecipeIndex < matchingRecipes.size()) {
            
            CraftingInput craftingInput = createCraftingContainer();
            
            // 使用当前选定的配方
            try {
                RecipeHolder<CraftingRecipe> holder = matchingRecipes.get(currentRecipeIndex);
                localExpectedOutput = holder.value().assemble(craftingInput, this.minecraft.level.registryAccess());
            } catch (RuntimeException e) {
                localExpectedOutput = ItemStack.EMPTY;
            }
        }
    }
    
    /**
     * Create a Container from the current recipe template
     */
    private CraftingInput createCraftingContainer() {
        List<ItemStack> items = new ArrayList<>(9);
        for (int i = 0; i < 9; i++) {
            // Assembly gets copies, so a recipe that changes its input cannot alter the stored
            // template.
            items.add(localRecipeTemplate[i] != null ? localRecipeTemplate[i].copy() : ItemStack.EMPTY);
        }
        return CraftingInput.of(3, 3, items);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        super.render(graphics, mouseX, mouseY, delta);
        this.renderTooltip(graphics, mouseX, mouseY);
    }

    private void drawRecipeSlotBackgrounds(GuiGraphics graphics) {
        final int border = 0xFF8B8B8B;
        final int inner = 0xFF373737;
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 3; ++col) {
                // Cell (row, col) sits at leftPos+30+col*18, topPos+17+row*18. For example, row 1
                // col 2 is at (66, 35). The same formula is repeated in renderRecipeItems,
                // mouseClicked and mouseReleased, so they must change together.
                int x = this.leftPos + 30 + col * 18;
                int y = this.topPos + 17 + row * 18;
                // An 18 px border square is drawn first, then the 16 px inner fill, which leaves a
                // one-pixel frame around each cell.
                graphics.fill(x - 1, y - 1, x + 17, y + 17, border);
                graphics.fill(x, y, x + 16, y + 16, inner);
            }
        }
        // The output cell is at (124, 35), on the same row as the grid's middle row.
        int outputX = this.leftPos + 124;
        int outputY = this.topPos + 35;
        graphics.fill(outputX - 1, outputY - 1, outputX + 17, outputY + 17, border);
        graphics.fill(outputX, outputY, outputX + 16, outputY + 16, inner);
    }

    private void renderRecipeItems(GuiGraphics graphics) {
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 3; ++col) {
                int index = row * 3 + col;
                int x = this.leftPos + 30 + col * 18;
                int y = this.topPos + 17 + row * 18;
                if (localRecipeTemplate[index] != null && !localRecipeTemplate[index].isEmpty()) {
                    graphics.renderItem(localRecipeTemplate[index], x, y);
                }
            }
        }
        int outputX = this.leftPos + 124;
        int outputY = this.topPos + 35;
        // Only the output gets item decorations, so a multi-item result shows its count. Grid
        // cells always hold count 1 and show none.
        if (localExpectedOutput != null && !localExpectedOutput.isEmpty()) {
            graphics.renderItem(localExpectedOutput, outputX, outputY);
            graphics.renderItemDecorations(this.font, localExpectedOutput, outputX, outputY);
        }
    }

    private void renderRecipeIndex(GuiGraphics graphics) {
        if (matchingRecipes.size() > 1) {
            // The counter is one-based, so index 1 of 3 shows "2/3". It is centred under the
            // output cell.
            String recipeInfo = (currentRecipeIndex + 1) + "/" + matchingRecipes.size();
            graphics.drawCenteredString(this.font, recipeInfo, this.leftPos + 133, this.topPos + 55, 0x404040);
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float delta, int mouseX, int mouseY) {
        // Order matters: texture, then cell fills over it, then the arrow, then items on top of
        // the fills, then the counter.
        graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        graphics.blit(TEXTURE, this.leftPos, this.topPos, 0, 0, this.imageWidth, this.imageHeight);
        drawRecipeSlotBackgrounds(graphics);
        // Copies the 22x15 arrow from the texture region at (176, 0) between the grid and the
        // output.
        graphics.blit(TEXTURE, this.leftPos + 90, this.topPos + 35, 176, 0, 22, 15);
        renderRecipeItems(graphics);
        renderRecipeIndex(graphics);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // 只渲染标题和玩家物品栏标签
        graphics.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, 0x404040, false);
        graphics.drawString(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, 0x404040, false);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The normal container click runs first, so picking up or placing items in real slots
        // still works. The grid then only records copies.
        super.mouseClicked(mouseX, mouseY, button);
        
        if (this.minecraft == null || this.minecraft.player == null) {
            return false;
        }
        
        // Check if clicking on recipe slots
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 3; ++col) {
                int i = row * 3 + col;
                int x = this.leftPos + 30 + col * 18;
                int y = this.topPos + 17 + row * 18;
                
                // The hit area is the 16 px interior, not the one-pixel frame.
                if (mouseX >= x && mouseX < x + 16 && mouseY >= y && mouseY < y + 16) {
                    if (button == 0) { // Left click - place/replace item
                        // The carried stack takes priority. If nothing is carried, the main-hand
                        // item is used. In both cases only a one-item copy is stored, and the
                        // player's own stack is not changed.
                        ItemStack carried = this.minecraft.player.containerMenu.getCarried();
                        if (!carried.isEmpty()) {
                            // Place the carried item in the slot
                            localRecipeTemplate[i] = carried.copy();
                            localRecipeTemplate[i].setCount(1);
                            updateExpectedOutput();
                            return true;
                        } else {
                            // If no carried item, copy from main hand
                            ItemStack mainHand = this.minecraft.player.getMainHandItem();
                            if (!mainHand.isEmpty()) {
                                localRecipeTemplate[i] = mainHand.copy();
                                localRecipeTemplate[i].setCount(1);
                                updateExpectedOutput();
                                return true;
                            }
                        }
                    } else if (button == 1) { // Right click - remove item
                        // Right click clears the cell and re-matches, which can empty the output
                        // and remove the cycling buttons.
                        localRecipeTemplate[i] = ItemStack.EMPTY;
                        updateExpectedOutput();
                        return true;
                    }
                }
            }
        }
        
        int outputX = this.leftPos + 124;
        int outputY = this.topPos + 35;
        // Clicks outside the grid report false here even when the container click above handled
        // them.
        return false;
    }
    
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Check if dragging item from player inventory to recipe slot
        // Left button only: a right click on a cell has just cleared it in mouseClicked.
        if (button == 0 && !this.menu.getCarried().isEmpty()) {
            // Try to get the item being carried from the slot
            ItemStack slotItem = this.menu.getCarried();
            if (!slotItem.isEmpty()) {
                // Check if mouse is over a recipe slot
                for (int row = 0; row < 3; ++row) {
                    for (int col = 0; col < 3; ++col) {
                        int i = row * 3 + col;
                        int x = this.leftPos + 30 + col * 18;
                        int y = this.topPos + 17 + row * 18;
                        
                        // Copies an item only when an item is carried and the release point
                        // also falls inside a grid cell. Otherwise the normal
                        // release handling runs.
                        if (mouseX >= x && mouseX < x + 16 && mouseY >= y && mouseY < y + 16) {
                            // Place item in recipe slot
                            localRecipeTemplate[i] = slotItem.copy();
                            localRecipeTemplate[i].setCount(1);
                            updateExpectedOutput();
                            return true;
                        }
                    }
                }
            }
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }
    
    /**
     * Update expected output based on recipe template
     */
    @SuppressWarnings("unchecked")
    private void updateExpectedOutput() {
        if (this.minecraft == null || this.minecraft.level == null) {
            return;
        }
        
        CraftingInput craftingInput = createCraftingContainer();
        
        // 清除之前的匹配配方列表
        matchingRecipes.clear();
        // Changing the grid invalidates the old list, so cycling restarts at the first match.
        currentRecipeIndex = 0;
        
        // 查找所有匹配的配方
        RecipeManager recipeManager = this.minecraft.level.getRecipeManager();
        for (RecipeHolder<?> holder : recipeManager.getAllRecipesFor(RecipeType.CRAFTING)) {
            // Recipes returned for the crafting type are handled as crafting recipes; the cast
            // only narrows the loop's wildcard type.
            RecipeHolder<CraftingRecipe> recipeHolder = (RecipeHolder<CraftingRecipe>) holder;
            try {
                // A recipe that throws while matching is treated as not matching, so one broken
                // recipe cannot stop the search.
                if (recipeHolder.value().matches(craftingInput, this.minecraft.level)) {
                    matchingRecipes.add(recipeHolder);
                }
            } catch (RuntimeException e) {
                // Ignore recipes that fail to match
            }
        }
        
        // 找到第一个成功组装出非空结果的配方
        localExpectedOutput = ItemStack.EMPTY;
        // The output comes from the first match that assembles to a non-empty stack, skipping any
        // that throw. That recipe is not necessarily the one at currentRecipeIndex 0.
        for (RecipeHolder<CraftingRecipe> holder : matchingRecipes) {
            try {
                ItemStack assembled = holder.value().assemble(craftingInput, this.minecraft.level.registryAccess());
                if (!assembled.isEmpty()) {
                    localExpectedOutput = assembled;
                    break;
                }
            } catch (RuntimeException e) {
                // 跳过无法组装的配方
            }
        }
        if (matchingRecipes.isEmpty()) {
            localExpectedOutput = ItemStack.EMPTY;
        }
        
        // Recreate the screen to update buttons
        this.clearWidgets();
        // Widgets are cleared and init is run again so the Inventory and Apply buttons are
        // recreated once and the cycling buttons reflect the new match count.
        this.init();
    }
}
