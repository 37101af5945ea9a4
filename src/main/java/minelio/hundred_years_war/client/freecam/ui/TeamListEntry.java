/*
 * One row of the team list: an icon, the team name clipped to the space left of a button, and a
 * right-aligned button whose click action the owner supplies. The button sits in the children
 * list, so ContainerObjectSelectionList routes clicks to it. render repositions the button on
 * every frame from the row geometry, so its stored position holds only after the row has been
 * drawn once. setButtonClickHandler swaps in a new button object and keeps children in step.
 */
package minelio.hundred_years_war.client.freecam.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public class TeamListEntry extends ContainerObjectSelectionList.Entry<TeamListEntry> {
    private final String teamName;
    private final TeamListWidget parent;
    /**
     * Holds only the current button; the list widget forwards mouse events to whatever this list
     * contains.
     */
    private final List<GuiEventListener> children = new ArrayList<>();
    private final Minecraft minecraft;
    /**
     * setButtonClickHandler replaces this button, so a reference kept to an earlier instance stops
     * receiving events.
     */
    private CustomButton joinButton;
    private final UUID teamUUID;

    // 团队图标样式
    private static final ResourceLocation TEAM_ICON = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/gui/team.png");
    private static final int ICON_SIZE = 16;

    private int nameColor = 0xFFFFFF;

    public TeamListEntry(String teamName, UUID teamUUID, TeamListWidget parent) {
        this.teamName = teamName;
        this.teamUUID = teamUUID;
        this.parent = parent;
        this.minecraft = Minecraft.getInstance();
        
        // Created at 0,0; render sets the real position on every frame.
        this.joinButton = new CustomButton(
                0, 0, 
                60, 16,
                Component.translatable("button.hundred_years_war.join"),
                button -> onJoinTeam()
        );
        
        this.children.add(joinButton);
    }

    // 设置按钮文本
    public void setButtonText(Component text) {
        this.joinButton.setMessage(text);
    }
    
    // 设置按钮点击处理
    public void setButtonClickHandler(Runnable handler) {
        // The handler is attached by building a new button with the old one's bounds and label.
        // The old button is removed from children first so that clicks reach only the new one.
        this.children.remove(this.joinButton);
        this.joinButton = new CustomButton(
                this.joinButton.getX(), this.joinButton.getY(),
                this.joinButton.getWidth(), this.joinButton.getHeight(),
                this.joinButton.getMessage(),
                button -> handler.run()
        );
        this.children.add(this.joinButton);
    }

    public void setNameColor(int color) {
        this.nameColor = color;
    }

    public UUID getTeamUUID() {
        return teamUUID;
    }
    
    public String getTeamName() {
        return teamName;
    }

    protected void onJoinTeam() {

    }

    @Override
    public void render(GuiGraphics guiGraphics, int index, int top, int left, int width, int height, 
                       int mouseX, int mouseY, boolean isHovered, float partialTick) {

        // 如果鼠标悬浮，绘制整个条目的高亮背景
        if (isHovered) {
            // 半透明白色高亮
            guiGraphics.fill(left + 2, top + 1, left + width - 2, top + height - 1, 0x30FFFFFF);
        }

        // 按钮在右侧
        int buttonWidth = 60;
        int buttonHeight = 16;
        // The button is right-aligned with a 5 px margin and centered vertically; in a 24 px row,
        // buttonY = top + (24-16)/2 = top + 4.
        int buttonX = left + width - buttonWidth - 5;
        int buttonY = top + (height - buttonHeight) / 2;
        
        // Draws the whole 16x16 texture at its full size, 5 px in from the left and 4 px down.
        guiGraphics.blit(TEAM_ICON, left + 5, top + 4, 0, 0, ICON_SIZE, ICON_SIZE, ICON_SIZE, ICON_SIZE);

        // 团队名称
        int textX = left + ICON_SIZE + 10; // 跳过团队图标

        // 计算可用的文本宽度，确保不会与按钮重叠
        int availableWidth = buttonX - textX - 6;

        // The name space runs from textX to 6 px before the button. For width 220 at left 0:
        // buttonX 155, textX 26, giving 123 px. Clamped to 1 so a narrow row never passes a zero
        // or negative width.
        int availableTextWidth = Math.max(1, availableWidth);
        UIStyle.drawScrollingClippedString(
                guiGraphics,
                this.minecraft.font,
                Component.literal(teamName),
                textX,
                top + 6,
                availableTextWidth,
                nameColor,
                0.85F
        );
        
        // 更新按钮位置
        joinButton.setX(buttonX);
        // The position is stored before drawing, so click hit-tests use where the button was last
        // drawn.
        joinButton.setY(buttonY);
        
        // 渲染按钮
        joinButton.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    @NotNull
    @Override
    public List<? extends GuiEventListener> children() {
        return children;
    }

    @NotNull
    @Override
    public List<? extends NarratableEntry> narratables() {
        // Exposes only the children that support narration, taken from the same list used for
        // input.
        return children.stream()
                .filter(child -> child instanceof NarratableEntry)
                .map(child -> (NarratableEntry) child)
                .collect(Collectors.toList());
    }
}
