/*
 * One row of a relation list: a personal or team icon, a scrolling name coloured by the other
 * side's relation toward us, and a button showing our relation toward them with its fixed point
 * value. Clicking the button cycles HOSTILE → NEUTRAL → FRIENDLY → SHARED_CONTROL → HOSTILE and
 * relabels it. It then passes the mapped RelationSystem value and UUID to the callback, or posts a
 * chat line when either is missing. createForRelationUI fills the UUID, callback and colours that
 * the bare constructor leaves unset. render repositions and relabels the button every frame, and
 * mouseClicked forwards clicks through children.
 */
package minelio.hundred_years_war.client.freecam.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.main.utils.RelationSystem;

/**
 * 玩家关系列表项，代表列表中的单个条目
 */
public class PlayerRelationListEntry extends ContainerObjectSelectionList.Entry<PlayerRelationListEntry> {
    
    // 条目类型
    public enum EntryType {
        PERSONAL,  // 个人
        TEAM       // 团队
    }
    
    // 关系类型
    public enum RelationType {
        /**
         * Each id must equal the constant's position, because next() indexes values() by id.
         */
        HOSTILE(0, "relation.type.hostile", 0xFF5555),
        NEUTRAL(1, "relation.type.neutral", 0xFFFFFF),
        FRIENDLY(2, "relation.type.friendly", 0xFFFF55),
        SHARED_CONTROL(3, "relation.type.control", 0x55FF55);
        
        private final int id;
        private final String translationKey;
        private final int color;
        
        RelationType(int id, String translationKey, int color) {
            this.id = id;
            this.translationKey = translationKey;
            this.color = color;
        }
        
        public RelationType next() {
            RelationType[] values = values();
            // The modulo wraps the last constant: (3 + 1) % 4 = 0, so SHARED_CONTROL is followed
            // by HOSTILE.
            return values[(id + 1) % values.length];
        }
        
        public String getTranslationKey() {
            return translationKey;
        }
        
        public int getColor() {
            return color;
        }
    }

    
    /**
     * Starts as NEUTRAL because the constructor builds the button label from this before any
     * setRelation call.
     */
    protected RelationType currentRelation = RelationType.NEUTRAL;
    private final String playerName;
    private final PlayerRelationListWidget parent;
    /**
     * Holds at most one button; updateRelationButton adds it once, and setButtonClickHandler
     * removes the old one before adding its replacement. Both clicks and narration read from this
     * list.
     */
    private final List<GuiEventListener> children = new ArrayList<>();
    private final Minecraft minecraft;
    /**
     * Not final, because setButtonClickHandler swaps in a new instance.
     */
    private CustomButton relationButton;
    
    // 个人和团队图标资源
    private static final ResourceLocation PERSONAL_ICON = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/gui/personal.png");
    private static final ResourceLocation TEAM_ICON = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/gui/team.png");
    /**
     * Used both as the drawn size and as the texture size in blit, so the whole image is drawn at
     * 16 × 16 without scaling.
     */
    private static final int ICON_SIZE = 16; // 图标大小
    
    // 玩家UUID，用于关系变化回调
    private UUID playerUUID;
    
    // 关系变化回调
    private BiConsumer<UUID, RelationSystem.RelationType> relationChangeCallback;
    
    // 名称颜色（根据关系类型）
    private int nameColor = 0xFFFFFF;
    // 条目类型
    private EntryType entryType = EntryType.PERSONAL;
    
    /**
     * Builds the button at once, so relationButton is never null for render, setButtonText or
     * setButtonClickHandler.
     */
    public PlayerRelationListEntry(String playerName, PlayerRelationListWidget parent) {
        this.playerName = playerName;
        this.parent = parent;
        this.minecraft = Minecraft.getInstance();
        
        // 初始化关系按钮
        updateRelationButton();
    }
    
    /**
     * 创建用于关系界面的列表条目
     * @param playerName 玩家名称
     * @param playerUUID 玩家UUID
     * @param myRelation 我对玩家的关系
     * @param theirRelation 玩家对我的关系（用于名字颜色）
     * @param parent 父组件
     * @param callback 关系变化回调
     * @return 列表条目
     */
    public static PlayerRelationListEntry createForRelationUI(String playerName, UUID playerUUID, 
                                                             RelationSystem.RelationType myRelation,
                                                             RelationSystem.RelationType theirRelation,
                                                             PlayerRelationListWidget parent,
                                                             BiConsumer<UUID, RelationSystem.RelationType> callback) {
        // Defaults the entry type to PERSONAL.
        return createForRelationUI(playerName, playerUUID, myRelation, theirRelation, parent, callback, EntryType.PERSONAL);
    }
    
    /**
     * 创建用于关系界面的列表条目（带类型）
     * @param playerName 名称
     * @param playerUUID 玩家UUID
     * @param myRelation 我对该实体的关系
     * @param theirRelation 该实体对我的关系（用于名字颜色）
     * @param parent 父组件
     * @param callback 关系变化回调
     * @param type 条目类型
     * @return 列表条目
     */
    public static PlayerRelationListEntry createForRelationUI(String playerName, UUID playerUUID, 
                                                             RelationSystem.RelationType myRelation,
                                                             RelationSystem.RelationType theirRelation,
                                                             PlayerRelationListWidget parent,
                                                             BiConsumer<UUID, RelationSystem.RelationType> callback,
                                                             EntryType type) {
        PlayerRelationListEntry entry = new PlayerRelationListEntry(playerName, parent);
        // Fields are assigned directly after construction. Name colour and button state come from
        // the two separate relation directions.
        entry.playerUUID = playerUUID;
        entry.relationChangeCallback = callback;
        entry.entryType = type;
        
        // 设置名称颜色（基于对方对我的关系）
        entry.nameColor = getColorForRelationType(theirRelation);
        
        // 设置按钮文本和状态（基于我对对方的关系）
        RelationType relation = convertFromSystemRelation(myRelation);
        // Only relabels the button; the callback is not invoked when an entry is created.
        entry.setRelation(relation);
        
        return entry;
    }
    
    /**
     * 设置关系类型
     */
    public void setRelation(RelationType relation) {
        this.currentRelation = relation;
        updateRelationButton();
    }
    
    /**
     * 设置条目类型
     */
    public void setEntryType(EntryType type) {
        this.entryType = type;
    }

    /**
     * 获取条目类型
     */
    public EntryType getEntryType() {
        return entryType;
    }

    /**
     * 获取玩家UUID
     */
    public UUID getPlayerUUID() {
        return playerUUID;
    }
    
    /**
     * 将RelationSystem.RelationType转换为RelationType
     */
    public static RelationType convertFromSystemRelation(RelationSystem.RelationType relationType) {
        // As a switch on an enum, a null argument throws NullPointerException. The default branch
        // maps any other constant to NEUTRAL.
        return switch (relationType) {
            case HOSTILE -> RelationType.HOSTILE;
            case NEUTRAL -> RelationType.NEUTRAL;
            case FRIENDLY -> RelationType.FRIENDLY;
            case CONTROL -> RelationType.SHARED_CONTROL;
            default -> RelationType.NEUTRAL;
        };
    }
    
    /**
     * 将RelationType转换为RelationSystem.RelationType
     */
    public static RelationSystem.RelationType convertToSystemRelation(RelationType relationType) {
        // Mirrors convertFromSystemRelation, so converting there and back returns the original
        // value for the four shared constants.
        return switch (relationType) {
            case HOSTILE -> RelationSystem.RelationType.HOSTILE;
            case NEUTRAL -> RelationSystem.RelationType.NEUTRAL;
            case FRIENDLY -> RelationSystem.RelationType.FRIENDLY;
            case SHARED_CONTROL -> RelationSystem.RelationType.CONTROL;
            default -> RelationSystem.RelationType.NEUTRAL;
        };
    }
    
    /**
     * 获取关系类型对应的颜色
     */
    public static int getColorForRelationType(RelationSystem.RelationType relationType) {
        // Returns the same colours as the RelationType constants, so names and buttons match for
        // the same relation.
        return switch (relationType) {
            case HOSTILE -> 0xFF5555;
            case NEUTRAL -> 0xFFFFFF;
            case FRIENDLY -> 0xFFFF55;
            case CONTROL -> 0x55FF55;
            default -> 0xFFFFFF;
        };
    }
    
    /**
     * 更新关系按钮状态
     */
    private void updateRelationButton() {
        // The first call creates the 100 × 18 button at 0,0 and registers it; later calls only
        // relabel it, so no duplicate is added this way.
        if (relationButton == null) {
            relationButton = new CustomButton(
                0, 0, 100, 18,
                Component.translatable(currentRelation.getTranslationKey())
                    .append(" (" + RelationSystem.fixedPoints(convertToSystemRelation(currentRelation)) + ")")
                    .withStyle(style -> style.withColor(currentRelation.getColor())),
                button -> onRelationToggle()
            );
            children.add(relationButton);
        } else {
            relationButton.setMessage(
                Component.translatable(currentRelation.getTranslationKey())
                    .append(" (" + RelationSystem.fixedPoints(convertToSystemRelation(currentRelation)) + ")")
                    .withStyle(style -> style.withColor(currentRelation.getColor()))
            );
        }
    }
    
    /**
     * 关系类型切换回调
     */
    protected void onRelationToggle() {
        // 循环到下一个关系状态
        currentRelation = currentRelation.next();
        // The label is updated before the callback runs, so the button already shows the new
        // state.
        updateRelationButton();
        
        // 如果有回调，调用回调
        if (relationChangeCallback != null && playerUUID != null) {
            RelationSystem.RelationType systemRelation = convertToSystemRelation(currentRelation);
            relationChangeCallback.accept(playerUUID, systemRelation);
        } else {
            // 向游戏聊天栏发送调试消息
            minecraft.gui.getChat().addMessage(
                Component.literal("设置与 " + playerName + " 的关系为: " +
                    Component.translatable(currentRelation.getTranslationKey())
                    .append(" (" + RelationSystem.fixedPoints(convertToSystemRelation(currentRelation)) + ")")
                    .getString())
            );
        }
    }
    
    @Override
    public void render(@NotNull GuiGraphics guiGraphics, int index, int top, int left, int width, int height, 
                      int mouseX, int mouseY, boolean isHovered, float partialTick) {
        // 如果当前项被悬停，添加特殊效果
        if (isHovered) {
            // 添加半透明背景示意可点击
            guiGraphics.fill(left + 2, top + 1, left + width - 2, top + height - 1, 0x30FFFFFF);
        }
        
        // 计算垂直中心位置
        int buttonY = top + (height - relationButton.getHeight()) / 2;
        
        // 设置按钮宽度和位置，向右靠近
        int buttonWidth = 100;
        // Puts the button 10 px from the right edge; with left 0 and width 300 its x is 190.
        int buttonRight = left + width - buttonWidth - 10;
        
        // 绘制类型图标（个人或团队）
        ResourceLocation iconResource = (entryType == EntryType.TEAM) ? TEAM_ICON : PERSONAL_ICON;
        int iconY = top + (height - ICON_SIZE) / 2;
        guiGraphics.blit(iconResource, left + 5, iconY, 0, 0, ICON_SIZE, ICON_SIZE, ICON_SIZE, ICON_SIZE);

        int labelLeft = left + 6 + ICON_SIZE;
        // The name fills the gap between the icon and 8 px before the button, with a floor of 1
        // for narrow rows. With left 0 and width 300 that is 190 − 22 − 8 = 160.
        int labelWidth = Math.max(1, buttonRight - labelLeft - 8);
        // Uses the same 0.85 factor passed to the scrolling draw, so centring uses the scaled
        // height: a line height of 9 gives round(7.65) = 8.
        int scaledFontHeight = Math.round(minecraft.font.lineHeight * 0.85f);
        int labelY = top + (height - scaledFontHeight) / 2;
        UIStyle.drawScrollingClippedString(guiGraphics, minecraft.font,
                Component.literal(playerName), labelLeft, labelY, labelWidth, nameColor, 0.85f);
        
        // 更新按钮位置
        relationButton.setX(buttonRight);
        relationButton.setY(buttonY);
        // Position, width and label are reset every frame from currentRelation, so text set
        // through setButtonText lasts only until the next render.
        relationButton.setWidth(buttonWidth);
        // 更新按钮文字，包含权重值
        relationButton.setMessage(
            Component.translatable(currentRelation.getTranslationKey())
                .append(" (" + RelationSystem.fixedPoints(convertToSystemRelation(currentRelation)) + ")")
                .withStyle(style -> style.withColor(currentRelation.getColor()))
        );
        
        // 渲染按钮
        relationButton.render(guiGraphics, mouseX, mouseY, partialTick);
    }
    
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // 将点击传递给子组件
        for (GuiEventListener child : new ArrayList<>(children)) {
            // Iterates a copy so a child handler that changes the list cannot disturb the loop;
            // the first child that accepts the click ends it.
            if (child.mouseClicked(mouseX, mouseY, button)) {
                return true;
            }
        }
        return false;
    }
    
    @NotNull
    public List<? extends GuiEventListener> children() {
        // Returns the live list rather than a copy.
        return children;
    }
    
    @Override
    @NotNull
    public List<? extends NarratableEntry> narratables() {
        List<NarratableEntry> result = new ArrayList<>();
        for (GuiEventListener child : children) {
            if (child instanceof NarratableEntry) {
                result.add((NarratableEntry) child);
            }
        }
        return result;
    }
    
    /**
     * 隐藏关系按钮
     */
    public void hideRelationButton() {
        if (relationButton != null) {
            // render still positions, relabels and calls render on the hidden button.
            relationButton.visible = false;
        }
    }
    
    /**
     * 设置按钮文本
     */
    public void setButtonText(Component text) {
        // Overwritten by the next render, which rebuilds the label from currentRelation.
        this.relationButton.setMessage(text);
    }
    
    /**
     * 设置按钮点击处理
     */
    public void setButtonClickHandler(Runnable handler) {
        // 创建一个新按钮替换现有的按钮
        CustomButton newButton = new CustomButton(
            this.relationButton.getX(), 
            this.relationButton.getY(), 
            this.relationButton.getWidth(), 
            this.relationButton.getHeight(),
            this.relationButton.getMessage(), 
            button -> handler.run()
        );
        
        // 从children中移除旧按钮
        this.children.remove(this.relationButton);
        
        // 设置新按钮并添加到children
        this.relationButton = newButton;
        // The replacement copies the old position, size and message but drops onRelationToggle, so
        // clicks no longer cycle the relation or fire the callback.
        this.children.add(this.relationButton);
    }
}
