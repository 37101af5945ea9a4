/*
 * Builds one row of a relation list for a player or team: an icon, the name tinted by the other
 * side's relation toward us, and a right-aligned button showing our own relation plus a point
 * value from RelationSystem.fixedPoints. Each click on the button moves the UI RelationType to the
 * next of its four values. If the entry has a UUID and a callback, the new value is converted to
 * RelationSystem.RelationType and passed to the callback; otherwise a chat line is shown. The
 * button lives in the children list, which is how clicks and narration reach it. render moves,
 * resizes and relabels the button every frame.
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
 * 队伍关系列表项 - 用于显示和设置特定队伍的关系
 */
public class TeamRelationListEntry extends ContainerObjectSelectionList.Entry<TeamRelationListEntry> {
    // Entry类型枚举 (PERSONAL表示人际关系；TEAM表示党队关系)
    public enum EntryType {
        /**
         * The entry type only decides which icon render draws; PERSONAL is the default and uses
         * the personal icon.
         */
        PERSONAL,  // 人际关系
        TEAM       // 党队关系
    }
    
    // 保存玩家名称和显示组件
    private final String playerName; // 玩家名称
    private final ContainerObjectSelectionList<?> parent; // 父容器
    /**
     * Holds the single relation button; mouseClicked, children() and narratables() all read this
     * list, and setButtonClickHandler swaps the button in place at the same index.
     */
    private final List<GuiEventListener> children = new ArrayList<>(); // 子组件
    private final Minecraft minecraft; // 游戏实例
    
    /**
     * Null only until the constructor's updateRelationButton call creates it.
     */
    private CustomButton relationButton; // 关系按钮

    // 条目类型图标
    private static final ResourceLocation PERSONAL_ICON = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/gui/personal.png");
    private static final ResourceLocation TEAM_ICON = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/gui/team.png");
    /**
     * Used both as the drawn size and as the texture size in blit, so the whole texture is drawn
     * at 16x16.
     */
    private static final int ICON_SIZE = 16; // 图标尺寸
    
    // 关系类型枚举
    public enum RelationType {
        /**
         * Each id must equal the constant's position, because next() indexes values() by id;
         * reordering constants or changing ids would break the cycle. The colours match
         * getColorForRelationType, so the button colour and the name tint agree for the same
         * relation.
         */
        HOSTILE(0, "relation.type.hostile", 0xFF5555),  // 红色
        NEUTRAL(1, "relation.type.neutral", 0xFFFFFF),  // 白色
        FRIENDLY(2, "relation.type.friendly", 0xFFFF55), // 黄色
        SHARED_CONTROL(3, "relation.type.control", 0x55FF55); // 绿色
        
        private final int id;
        private final String translationKey;
        private final int color;
        
        RelationType(int id, String translationKey, int color) {
            this.id = id;
            this.translationKey = translationKey;
            this.color = color;
        }
        
        /**
         * Wraps at the end: SHARED_CONTROL has id 3, (3 + 1) % 4 = 0, giving HOSTILE, so clicks
         * cycle HOSTILE, NEUTRAL, FRIENDLY, SHARED_CONTROL and back.
         */
        public RelationType next() {
            RelationType[] values = values();
            return values[(this.id + 1) % values.length];
        }
        
        public String getTranslationKey() {
            return translationKey;
        }
        
        public int getColor() {
            return color;
        }
    }

    // 当前关系状态
    protected RelationType currentRelation = RelationType.NEUTRAL;
    
    // 与UI组件关联的玩家UUID和回调
    private UUID playerUUID;
    /**
     * Receives the player UUID and the new system relation, and is called only from
     * onRelationToggle when both it and playerUUID are non-null.
     */
    private BiConsumer<UUID, RelationSystem.RelationType> relationChangeCallback;
    
    // 渲染名称颜色 (根据对方关系设置)
    private int nameColor = 0xFFFFFF;
    
    // Entry类型
    private EntryType entryType = EntryType.PERSONAL;
    
    /**
     * 创建一个新的队伍关系列表项
     * @param playerName 玩家名称
     * @param parent 父容器
     */
    public TeamRelationListEntry(String playerName, ContainerObjectSelectionList<?> parent) {
        this.playerName = playerName;
        this.parent = parent;
        // The Minecraft instance is cached so render and onRelationToggle can reach the font and
        // chat without looking it up again.
        this.minecraft = Minecraft.getInstance();
        
        // 创建关系按钮
        updateRelationButton();
    }
    
    /**
     * 创建用于关系UI的列表项
     * @param playerName 玩家名称
     * @param playerUUID 玩家UUID
     * @param myRelation 我方对该玩家的关系
     * @param theirRelation 该玩家对我方的关系(仅用于颜色显示)
     * @param parent 父容器
     * @param callback 关系变更回调
     * @return 创建的列表项
     */
    public static TeamRelationListEntry createForRelationUI(
            String playerName, 
            java.util.UUID playerUUID,
            RelationSystem.RelationType myRelation,
            RelationSystem.RelationType theirRelation,
            ContainerObjectSelectionList<?> parent,
            java.util.function.BiConsumer<java.util.UUID, RelationSystem.RelationType> callback) {
        
        // 调用带EntryType参数的重载方法
        return createForRelationUI(playerName, playerUUID, myRelation, theirRelation, parent, callback, EntryType.PERSONAL);
    }
    
    /**
     * 创建用于关系UI的列表项(带Entry类型)
     * @param playerName 玩家名称
     * @param playerUUID 玩家UUID
     * @param myRelation 我方对该玩家的关系
     * @param theirRelation 该玩家对我方的关系(仅用于颜色显示)
     * @param parent 父容器
     * @param callback 关系变更回调
     * @param entryType 条目类型(PERSONAL或TEAM)
     * @return 创建的列表项
     */
    public static TeamRelationListEntry createForRelationUI(
            String playerName, 
            java.util.UUID playerUUID,
            RelationSystem.RelationType myRelation,
            RelationSystem.RelationType theirRelation,
            ContainerObjectSelectionList<?> parent,
            java.util.function.BiConsumer<java.util.UUID, RelationSystem.RelationType> callback,
            EntryType entryType) {
        
        // The constructor first labels the button NEUTRAL, the default. setRelation is called last
        // so that the label is rebuilt with myRelation; setting up the entry never fires the
        // callback.
        TeamRelationListEntry entry = new TeamRelationListEntry(playerName, parent);
        // 记录玩家UUID，用于回调
        entry.playerUUID = playerUUID;
        // 设置关系变更回调
        entry.relationChangeCallback = callback;
        // 设置Entry类型
        entry.entryType = entryType;
        // 设置名称颜色为对方关系颜色
        entry.nameColor = getColorForRelationType(theirRelation);
        // 设置我方关系
        entry.setRelation(convertFromSystemRelation(myRelation));
        
        return entry;
    }
    
    /**
     * 设置关系类型
     * @param relationType 关系类型
     */
    public void setRelation(RelationType relationType) {
        // Only relabels the button; unlike a click, it never notifies the callback or writes to
        // chat.
        this.currentRelation = relationType;
        updateRelationButton();
    }
    
    /**
     * 设置条目类型（用于区分人际关系和党队关系）
     * @param entryType Entry类型
     */
    public void setEntryType(EntryType entryType) {
        // Read only by render, so the icon changes on the next frame.
        this.entryType = entryType;
    }
    
    /**
     * 获取条目类型
     * @return Entry类型
     */
    public EntryType getEntryType() {
        return this.entryType;
    }
    
    /**
     * 获取玩家UUID
     * @return 玩家UUID (可能为null)
     */
    public UUID getPlayerUUID() {
        return this.playerUUID;
    }
    
    /**
     * 将系统关系类型转换为UI关系类型
     * @param systemRelationType 系统关系类型
     * @return UI关系类型
     */
    public static RelationType convertFromSystemRelation(RelationSystem.RelationType systemRelationType) {
        // Any other system constant falls back to NEUTRAL. A null argument throws
        // NullPointerException, as with any switch on an enum.
        return switch (systemRelationType) {
            case HOSTILE -> RelationType.HOSTILE;
            case NEUTRAL -> RelationType.NEUTRAL;
            case FRIENDLY -> RelationType.FRIENDLY;
            case CONTROL -> RelationType.SHARED_CONTROL; // 注意命名不同
            default -> RelationType.NEUTRAL;
        };
    }
    
    /**
     * 将UI关系类型转换为系统关系类型
     * @param uiRelationType UI关系类型
     * @return 系统关系类型
     */
    public static RelationSystem.RelationType convertToSystemRelation(RelationType uiRelationType) {
        // Has no default branch because it covers all four UI constants; for the four named values
        // it is the exact inverse of convertFromSystemRelation.
        return switch (uiRelationType) {
            case HOSTILE -> RelationSystem.RelationType.HOSTILE;
            case NEUTRAL -> RelationSystem.RelationType.NEUTRAL;
            case FRIENDLY -> RelationSystem.RelationType.FRIENDLY;
            case SHARED_CONTROL -> RelationSystem.RelationType.CONTROL;
        };
    }
    
    /**
     * 根据关系类型获取颜色
     * @param relationType 关系类型
     * @return RGB颜色值
     */
    public static int getColorForRelationType(RelationSystem.RelationType relationType) {
        // Used for the name tint from the other side's relation, and unknown constants are drawn
        // white like NEUTRAL.
        return switch (relationType) {
            case HOSTILE -> 0xFF5555; // 红色 - 敌对
            case NEUTRAL -> 0xFFFFFF; // 白色 - 中立
            case FRIENDLY -> 0xFFFF55; // 黄色 - 友好
            case CONTROL -> 0x55FF55; // 绿色 - 联合管控
            default -> 0xFFFFFF;
        };
    }
    
    /**
     * 更新关系按钮显示
     */
    private void updateRelationButton() {
        // On the first call the button is made at 0,0 with size 100x18; render sets its real
        // position each frame. The label is the translated relation name followed by the fixed
        // points in parentheses, coloured by the relation.
        if (relationButton == null) {
            // 创建新按钮
            relationButton = new CustomButton(
                0, 0, 100, 18,
                Component.translatable(currentRelation.getTranslationKey())
                    .append(" ("+RelationSystem.fixedPoints(convertToSystemRelation(currentRelation))+")")
                    .withStyle(style -> style.withColor(currentRelation.getColor())),
                button -> onRelationToggle()
            );
            // 添加到子组件
            children.add(relationButton);
        } else {
            // 更新现有按钮
            relationButton.setMessage(
                Component.translatable(currentRelation.getTranslationKey())
                    .append(" ("+RelationSystem.fixedPoints(convertToSystemRelation(currentRelation))+")")
                    .withStyle(style -> style.withColor(currentRelation.getColor()))
            );
        }
    }
    
    /**
     * 点击关系按钮时的行为 - 切换关系类型
     */
    protected void onRelationToggle() {
        // 循环切换到下一个关系类型
        currentRelation = currentRelation.next();
        // The label is updated before anyone is notified, so the button already shows the new
        // relation when the callback or chat message runs.
        updateRelationButton();
        
        // 处理通过回调设置关系
        if (relationChangeCallback != null && playerUUID != null) {
            // 使用回调通知关系变更
            RelationSystem.RelationType systemRelationType = convertToSystemRelation(currentRelation);
            // The callback gets the system enum, so SHARED_CONTROL arrives as CONTROL.
            relationChangeCallback.accept(playerUUID, systemRelationType);
        } else {
            // 如果没有回调或无有效UUID，则在聊天框显示消息
            minecraft.gui.getChat().addMessage(Component.literal(
                "设置与 " + playerName + " 的关系为: " + 
                Component.translatable(currentRelation.getTranslationKey())
                    .append(" ("+RelationSystem.fixedPoints(convertToSystemRelation(currentRelation))+")")
                    .getString()));
        }
    }
    
    // 渲染条目
    @Override
    public void render(GuiGraphics guiGraphics, int index, int top, int left, int width, int height, 
                     int mouseX, int mouseY, boolean isHovered, float partialTick) {
        // 绘制条目背景
        if (isHovered) {
            // The hover highlight is inset by 2 pixels on each side and 1 pixel top and bottom;
            // alpha 0x30 makes it a faint translucent white.
            guiGraphics.fill(left + 2, top + 1, left + width - 2, top + height - 1, 0x30FFFFFF);
        }
        
        // 计算按钮位置，右对齐
        int buttonY = top + (height - relationButton.getHeight()) / 2;
        int buttonWidth = 100;
        // The button is 100 wide and ends 10 pixels before the row's right edge; for left 0 and
        // width 300, buttonsLeft is 190.
        int buttonsLeft = left + width - buttonWidth - 10;
        
        // 绘制关系类型头像 (根据条目类型选择不同图标)
        ResourceLocation iconResource = (this.entryType == EntryType.TEAM) ? TEAM_ICON : PERSONAL_ICON;
        // Centres the icon vertically; with a row height of 24 it is drawn at top + 4.
        int defaultIconY = top + (height - ICON_SIZE) / 2;
        
        // 渲染关系图标，距离左边5像素
        guiGraphics.blit(
            iconResource, 
            left + 5,
            defaultIconY, 
            0, 0, 
            ICON_SIZE, ICON_SIZE, 
            ICON_SIZE, ICON_SIZE
        );
        
        // 计算文本区域，在头像右侧开始
        int textX = left + 6 + ICON_SIZE;
        // The name area runs from just right of the icon to 8 pixels before the button. With left
        // 0 and width 300 that gives textX 22 and a width of 190 - 22 - 8 = 160. It is clamped to
        // at least 1 so a narrow row never gives a zero or negative width.
        int textWidthMax = Math.max(1, buttonsLeft - textX - 8);
        // The text is drawn at 0.85 scale, so the height used for centring is scaled as well; a
        // line height of 9 gives round(7.65) = 8.
        int textHeight = Math.round(minecraft.font.lineHeight * 0.85F);
        int textY = top + (height - textHeight) / 2;
        
        // 绘制玩家名称 - 左对齐带滚动
        UIStyle.drawScrollingClippedString(guiGraphics, minecraft.font, Component.literal(playerName), 
                textX, textY, 
                textWidthMax, nameColor, 0.85F);
        
        // 渲染关系按钮
        relationButton.setX(buttonsLeft);
        relationButton.setY(buttonY);
        relationButton.setWidth(buttonWidth);
        // The label is rebuilt from currentRelation on every frame, so text set through
        // setButtonText is replaced at the next render.
        relationButton.setMessage(Component.translatable(currentRelation.getTranslationKey())
                    .append(" ("+RelationSystem.fixedPoints(convertToSystemRelation(currentRelation))+")")
                    .withStyle(style -> style.withColor(currentRelation.getColor())));
        relationButton.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    // 处理鼠标点击事件 - 直接处理按钮点击
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // 直接将点击事件传递给所有子组件
        for (GuiEventListener child : children) {
            // Only children under the cursor are offered the click, and the first one that handles
            // it stops the loop and reports true.
            if (child.isMouseOver(mouseX, mouseY)) {
                if (child.mouseClicked(mouseX, mouseY, button)) {
                    return true;
                }
            }
        }
        return false;
    }

    // 获取所有子组件
    @NotNull
    @Override
    public List<? extends GuiEventListener> children() {
        // Returns the live list rather than a copy.
        return children;
    }
    
    // 获取可朗读组件
    @NotNull
    @Override
    public List<? extends NarratableEntry> narratables() {
        // Keeps only the children that are NarratableEntry and collects them into a new ArrayList.
        return children.stream()
                .filter(child -> child instanceof NarratableEntry)
                .map(child -> (NarratableEntry) child)
                .collect(ArrayList::new, ArrayList::add, ArrayList::addAll);
    }

    /**
     * 设置按钮文本
     * @param text 新按钮文本
     */
    public void setButtonText(Component text) {
        if (relationButton != null) {
            relationButton.setMessage(text);
        }
    }
    
    /**
     * 设置按钮点击行为
     * @param handler 点击处理器
     */
    public void setButtonClickHandler(Runnable handler) {
        if (relationButton != null) {
            // 重新创建按钮以使用新的点击行为
            CustomButton oldButton = relationButton;
            // The new button keeps the old position, size and label, but its action is the given
            // handler. A click then no longer cycles the relation or fires the relation callback.
            relationButton = new CustomButton(
                relationButton.getX(), relationButton.getY(), relationButton.getWidth(), relationButton.getHeight(),
                relationButton.getMessage(), 
                button -> handler.run()
            );
            // 替换子组件中的旧按钮，使点击事件传递到新按钮
            int index = children.indexOf(oldButton);
            // The old button is replaced only if it is still in the list, so the new button
            // receives clicks through mouseClicked.
            if (index >= 0) {
                children.set(index, relationButton);
            }
        }
    }
}
