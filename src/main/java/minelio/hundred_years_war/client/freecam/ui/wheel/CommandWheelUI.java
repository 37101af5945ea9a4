/*
 * Builds a radial command menu screen over a menu tree. Each init rebuilds ten wedge buttons for
 * one page of the tree's current level, plus paging arrows, a side column of shortcut buttons and
 * a campaign quest tracker. Clicking a wedge runs its node's action and then, depending on the
 * node's title key, leaves the screen as it is, rebuilds it, or closes the wheel. Each tick the
 * tree updates its dynamic nodes, and the screen rebuilds only when the visible dynamic states
 * change. The mouse position recorded in render and mouseMoved lets a trigger release activate the
 * hovered wedge, and hovered wedges drive a selection preview through the shared
 * CommandWheelHandler.
 */
package minelio.hundred_years_war.client.freecam.ui.wheel;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.army.ArmyClientState;
import minelio.hundred_years_war.client.army.CampaignClientState;
import minelio.hundred_years_war.client.freecam.selection.SelectionHandler;
import minelio.hundred_years_war.client.freecam.ui.CustomButton;
import minelio.hundred_years_war.client.freecam.ui.CustomUI;
import minelio.hundred_years_war.client.freecam.ui.UIStyle;
import minelio.hundred_years_war.client.screen.CampaignQuestList;
import minelio.hundred_years_war.client.screen.HywScreen;
import minelio.hundred_years_war.client.screen.PlayerOverviewScreen;

public class CommandWheelUI extends HywScreen {

    /**
     * Set in init on every rebuild and null before the first init; the mouse and scroll handlers
     * give it first claim on input.
     */
    private CampaignQuestList questTracker;
    /**
     * All ten wedges of the current page in creation order, filler wedges included; each init
     * clears and refills it.
     */
    private final List<TrapezoidButton> buttons = new ArrayList<>();
    /**
     * Only wedges that carry a node are keys here. A wedge missing from this map is a filler,
     * which is how isMouseOverEmptySegment and releaseHoveredOption tell the two kinds apart.
     */
    private final Map<TrapezoidButton, CommandWheelNode> buttonNodes = new HashMap<>(); // 存储按钮与节点的映射
    /**
     * Subset of buttonNodes whose nodes the tree reports as supporting a selection preview;
     * scanned on every render.
     */
    private final Map<TrapezoidButton, CommandWheelNode> previewButtons = new HashMap<>();
    private final CommandWheelTree tree = new CommandWheelTree(); // 动态菜单树
    /**
     * Last value of buildVisibleDynamicStateSignature, taken at the end of init and compared in
     * tick to decide whether a rebuild is needed.
     */
    private String lastVisibleDynamicStateSignature = "";
    /**
     * Kept across rebuilds and clamped in init, so returning to a level with fewer pages cannot
     * leave it past the last page.
     */
    private int currentPage = 0; // 当前页码
    /**
     * -1 means no position has been seen yet; releaseHoveredOption ignores negative coordinates.
     */
    private double lastMouseX = -1;
    private double lastMouseY = -1;

    private static final int SEGMENT = 10;
    private static final int ITEMS_PER_PAGE = 10; // 每页显示10个选项
    private static final float INNER = 40f;
    /**
     * Recomputed in init from the screen width and kept between 76 and 120.
     */
    private float outerRadius = 120f;

    /**
     * 属性按钮文本颜色（黄色），用于区分属性按钮和其他按钮
     */
    private static final int ATTACK_STRATEGY_TEXT_COLOR = 0xFFFFFF55;

    private static final float PAGINATION_BUTTON_INNER_RADIUS = 5f;
    private static final float PAGINATION_BUTTON_OUTER_RADIUS = 20f;
    private static final float PAGINATION_BUTTON_ANGLE_SPAN = 40f;    // 角度跨度
    private static final float PAGINATION_BUTTON_Y_OFFSET = 15f;       // 略微显示在轮盘中心下方
    private static final float PAGINATION_TEXT_Y_OFFSET = 15f;
    private static final int PAGINATION_TEXT_COLOR = 0xFFF0F0F0;
    private static final int PAGINATION_CUSTOM_BUTTON_WIDTH = 15;
    private static final int PAGINATION_CUSTOM_BUTTON_HEIGHT = 10;

    /**
     * 翻页按钮间距
     */
    private static final int PAGINATION_BUTTON_SPACING = 15;

    private static final int PAGINATION_TEXT_HORIZONTAL_OFFSET = 0;

    /**
     * 已选单位数量文本的垂直偏移（负值向上）
     */
    private static final int SELECTED_COUNT_Y_OFFSET = -12;

    /**
     * Opens at whatever level the tree starts on.
     */
    public CommandWheelUI() {
        this(false);
    }

    /**
     * The formation menu is opened on the tree here, before the first init, so the first layout
     * already shows its children.
     */
    public CommandWheelUI(boolean openFormationMenu) {
        super(Component.empty());
        if (openFormationMenu) {
            this.tree.openFormationMenu();
        }
    }

    /**
     * Returns the wheel's horizontal center. It is pulled left of the screen middle when needed so
     * the side column (60 wide, plus margins of 6 and 12) fits to the right of the wheel, but it
     * never comes closer than outerRadius + 2 to the left edge. Example: width 300 gives radius 76
     * and maxX = 300 - 78 - 76 = 146, so min(150, max(78, 146)) = 146; at width 480 the radius is
     * 120 and the center stays at 240.
     */
    private int wheelCenterX() {
        int minX = (int) this.outerRadius + 2;
        int maxX = this.width - 6 - 60 - 12 - (int) this.outerRadius;
        return Math.min(this.width / 2, Math.max(minX, maxX));
    }

    @Override
    protected void init() {
        // Clearing every widget and map first makes init a full rebuild, which refreshUI,
        // changePage and tick rely on; any stale preview is dropped too.
        this.clearWidgets();
        this.buttons.clear();
        this.buttonNodes.clear();
        this.previewButtons.clear();
        CommandWheelHandler.getInstance().clearSelectionPreview();

        // Example: width 480 gives (480 - 180) / 2 = 150, which is capped to 120; width 300 gives
        // 60, which is raised to 76.
        this.outerRadius = Math.min(120f, Math.max(76f, (this.width - 180) / 2f));
        int cx = wheelCenterX();
        int cy = this.height / 2;
        float segDeg = 360f / SEGMENT;

        // 更新动态节点内容
        this.tree.updateDynamicNodes();

        // 获取当前层级的所有节点
        List<CommandWheelNode> allNodesInCurrentLevel = this.tree.getCurrentNode().getChildren();
        int totalNodes = allNodesInCurrentLevel.size();
        // Read after updateDynamicNodes, so the page count reflects the refreshed children.
        int totalPages = this.tree.getTotalPages(ITEMS_PER_PAGE);

        // 确保当前页码有效
        if (this.currentPage >= totalPages && totalPages > 0) {
            // With zero pages the index stays 0, and the loop below draws only filler wedges.
            this.currentPage = totalPages - 1;
        }
        if (this.currentPage < 0) {
            this.currentPage = 0;
        }

        // 获取当前页要显示的节点
        List<CommandWheelNode> nodesToShow = this.tree.getCurrentPageNodes(this.currentPage, ITEMS_PER_PAGE);
        int emptyButtonsNeeded = ITEMS_PER_PAGE - nodesToShow.size();

        // 创建10个扇形按钮
        for (int i = 0; i < SEGMENT; i++) {
            // Each wedge spans 36 degrees, offset by -90 and wrapped into the range 0 to 360.
            // Example: i = 0 gives 270 to 306, and i = 3 gives 18 to 54. For i = 2 the span is 342
            // to 378, and the end wraps to 18, so a wedge's end angle can be smaller than its
            // start.
            float startAngle = (i * segDeg) - 90f;
            if (startAngle < 0) {
                startAngle += 360f;
            }
            float endAngle = startAngle + segDeg;
            if (endAngle >= 360) {
                endAngle -= 360f;
            }

            // 确定按钮文本和动作
            if (i < nodesToShow.size()) {
                // 有节点的按钮
                CommandWheelNode node = nodesToShow.get(i);
                Component label;
                String titleKey = node.getTitleKey();

                // The branches below are tried in order and the first match wins. The generic
                // dynamic branch must stay last, or it would swallow these special cases. The
                // recruitment config label embeds its translated state only at the root level; at
                // other levels this node falls through to the later branches.
                if ("wheel.hundred_years_war.recruitment_config".equals(titleKey)
                        && this.tree.getCurrentNode() == this.tree.getRoot()
                        && node.isDynamic() && node.getState() != null) {
                    Component stateComponent = Component.translatable(node.getState());
                    label = Component.translatable("wheel.hundred_years_war.recruitment_config", stateComponent.getString());
                }
                // 特殊处理招募界面的文本（包含单位名称和经验花费）
                else if (titleKey.startsWith("army.hundred_years_war.")
                        && node.isDynamic() && node.getState() != null) {
                    String baseText = Component.translatable(titleKey).getString();
                    // For unit nodes the state string holds the experience cost. The cost line is
                    // green when the player's total experience covers it and red otherwise, and
                    // the formatting is reset after it.
                    int expCost = Integer.parseInt(node.getState());
                    int playerExp = getTotalExperience();

                    // 确定经验花费的颜色
                    String costColor = (playerExp >= expCost) ? "§a" : "§c"; // 绿色或红色
                    String costText = Component.translatable("wheel.hundred_years_war.cost", expCost).getString();

                    // The label is built as one literal with a line break, so baseText and the
                    // cost text are first resolved to plain strings.
                    label = Component.literal(baseText + "\n" + costColor + costText + "§r");
                }
                // 特殊处理小队编号：显示名称和队伍人数
                else if (titleKey.startsWith("wheel.hundred_years_war.squad_number.")
                        && node.isDynamic() && node.getState() != null) {
                    String baseText = Component.translatable(titleKey).getString();
                    // The squad state is the member count; a non-numeric state shows as 0 instead
                    // of throwing.
                    int squadSize = parseIntOrDefault(node.getState(), 0);
                    String teamSizeText = Component.translatable(
                            "wheel.hundred_years_war.team_size", squadSize).getString();
                    label = Component.literal(baseText + "\n" + teamSizeText);
                }
                // Team color mode state is shown green when on, red otherwise.
                else if ("wheel.hundred_years_war.team_color_mode".equals(titleKey)
                        && node.isDynamic() && node.getState() != null) {
                    // Example: state "on" gives the key
                    // wheel.hundred_years_war.team_color_mode.state.on, shown in green; any other
                    // state, such as "off", gets its own key and is shown in red.
                    String stateKey = titleKey + ".state." + node.getState();
                    ChatFormatting color = "on".equals(node.getState()) ? ChatFormatting.GREEN : ChatFormatting.RED;
                    Component stateText = Component.translatable(stateKey).withStyle(color);
                    label = Component.translatable("wheel.hundred_years_war.team_color_mode.format", stateText);
                }
                // 如果节点有动态状态，合并显示
                else if (node.isDynamic() && node.getState() != null) {
                    // Generic dynamic node: the state is appended to the title key after a dot,
                    // which selects a per-state translation.
                    String stateKey = titleKey + "." + node.getState();
                    label = Component.translatable(stateKey);
                } else {
                    label = Component.translatable(node.getTitleKey());
                }

                final CommandWheelNode finalNode = node;
                TrapezoidButton btn = new TrapezoidButton(cx, cy, INNER, outerRadius, startAngle, endAngle,
                        label, () -> {
                            // The current node is captured before the action runs, so navigation
                            // can be detected afterwards by comparing identity.
                            final CommandWheelNode previousNode = this.tree.getCurrentNode();
                            finalNode.executeAction();
                            final boolean navigatedToAnotherNode = this.tree.getCurrentNode() != previousNode;
                            final String nodeTitleKey = finalNode.getTitleKey();
                            // Commands that open a submenu or refresh editable state should keep the panel alive.
                            final boolean isFormationSelection = "wheel.hundred_years_war.formation".equals(nodeTitleKey);
                            final boolean isAttackStrategySelection = "wheel.hundred_years_war.attack_strategy".equals(nodeTitleKey);
                            final boolean isFollow = "wheel.hundred_years_war.follow".equals(nodeTitleKey);
                            final boolean isBack = "wheel.hundred_years_war.back".equals(nodeTitleKey);
                            final boolean isFormationOption = nodeTitleKey.startsWith("wheel.hundred_years_war.formation.");
                            final boolean isFormationDissolve = "wheel.hundred_years_war.formation.none".equals(nodeTitleKey);
                            final boolean isCreateSquad = "wheel.hundred_years_war.create_squad".equals(nodeTitleKey);
                            final boolean isSelectSquad = "wheel.hundred_years_war.select_squad".equals(nodeTitleKey);
                            final boolean isTeamColorMode = "wheel.hundred_years_war.team_color_mode".equals(nodeTitleKey);
                            final boolean isRecruitment = "wheel.hundred_years_war.recruitment".equals(nodeTitleKey);
                            final boolean isRecruitmentConfig = "wheel.hundred_years_war.recruitment_config".equals(nodeTitleKey);
                            final boolean isOpenHywMenu = "wheel.hundred_years_war.open_hyw_menu".equals(nodeTitleKey);
                            final boolean isRecruitmentCategory = nodeTitleKey.startsWith("recruitment.hundred_years_war.category.");
                            final boolean isRecruitmentUnit = nodeTitleKey.startsWith("recruitment.hundred_years_war.unit.");
                            final boolean isLoading = "wheel.hundred_years_war.loading".equals(nodeTitleKey);

                            // For these keys the callback returns at once; no page reset, rebuild
                            // or close happens here.
                            if (isFollow || isRecruitment || isOpenHywMenu || isFormationDissolve) {
                                return;
                            }

                            if (isFormationSelection || isAttackStrategySelection
                                    || isBack
                                    || isFormationOption
                                    || isCreateSquad
                                    || isSelectSquad || isTeamColorMode
                                    || isRecruitmentConfig
                                    || isRecruitmentCategory || isRecruitmentUnit || isLoading) {
                                // The page resets only when the action moved to another level.
                                // Toggling a state on the second page keeps that page, while
                                // entering a submenu starts on the first.
                                if (navigatedToAnotherNode) {
                                    this.currentPage = 0;
                                }
                                // Rebuilding here shows the new labels and states at once rather
                                // than waiting for the tick signature check.
                                this.refreshUI();
                                return;
                            }

                            // 有子菜单且有动作的节点不关闭
                            if (!finalNode.hasChildren() || finalNode.getAction() == null) {
                                this.close();
                            }
                        });


                // 设置属性按钮（攻击策略）的文字颜色为黄色
                if ("wheel.hundred_years_war.attack_strategy".equals(titleKey)) {
                    btn.setTextColor(ATTACK_STRATEGY_TEXT_COLOR);
                }
                // A node's border color replaces the wedge's default only when one is set.
                if (node.getBorderColor() != null) {
                    btn.setBorderColor(node.getBorderColor());
                }
                addRenderableWidget(btn);
                this.buttons.add(btn);
                this.buttonNodes.put(btn, node);
                // Only wedges whose node the tree accepts get hover previews.
                if (this.tree.supportsSelectionPreview(node)) {
                    this.previewButtons.put(btn, node);
                }
            } else {
                // 空按钮（用于补足10个）
                TrapezoidButton emptyBtn = new TrapezoidButton(cx, cy, INNER, outerRadius, startAngle, endAngle,
                        Component.empty(), () -> {
                        });
                emptyBtn.setAlpha(0.3f); // 设置空按钮为半透明
                addRenderableWidget(emptyBtn);
                this.buttons.add(emptyBtn);
            }
        }

        // 添加翻页按钮（仅当有多页时显示）
        if (totalPages > 1) {
            // 上一页按钮（自定义按钮）
            CustomButton prevPageButton = new CustomButton(
                    cx - PAGINATION_CUSTOM_BUTTON_WIDTH - PAGINATION_BUTTON_SPACING,
                    (int) (cy + PAGINATION_BUTTON_Y_OFFSET - PAGINATION_CUSTOM_BUTTON_HEIGHT / 2f),
                    PAGINATION_CUSTOM_BUTTON_WIDTH,
                    PAGINATION_CUSTOM_BUTTON_HEIGHT,
                    Component.literal("<"),
                    button -> changePage(-1)
            );
            // Arrows at either end are still drawn but are inactive; changePage also clamps the
            // page.
            prevPageButton.active = this.currentPage > 0;
            addRenderableWidget(prevPageButton);

            // 下一页按钮（自定义按钮）
            CustomButton nextPageButton = new CustomButton(
                    cx + PAGINATION_BUTTON_SPACING,
                    (int) (cy + PAGINATION_BUTTON_Y_OFFSET - PAGINATION_CUSTOM_BUTTON_HEIGHT / 2f),
                    PAGINATION_CUSTOM_BUTTON_WIDTH,
                    PAGINATION_CUSTOM_BUTTON_HEIGHT,
                    Component.literal(">"),
                    button -> changePage(1)
            );
            nextPageButton.active = this.currentPage < totalPages - 1;
            addRenderableWidget(nextPageButton);
        }

        addRenderableWidget(
                Button.builder(Component.translatable("ui.hundred_years_war.open"), b -> {
                            // 打开自定义UI前关闭指令轮
                            CommandWheelHandler.getInstance().closeCommandWheel();
                            // 确保退出框选状态
                            SelectionHandler selection = SelectionHandler.getInstance();
                            if (selection != null && selection.isSelecting()) {
                                selection.endSelection();
                            }
                            this.minecraft.setScreen(new CustomUI());
                        })
                        .bounds(this.width - 60 - 10, 8, 60, 20)
                        .build()
        );

        int sideWidth = 60;
        // Example: width 480 gives cx 240, and 240 + 120 + 12 = 372 is under the limit 480 - 66 =
        // 414, so the column starts at 372. On narrow screens the limit keeps the column 6 from
        // the right edge.
        int sideX = Math.min(this.width - sideWidth - 6, cx + (int) this.outerRadius + 12);
        // Four buttons 20 high and 24 apart, starting at cy - 46, end at cy + 46, so the column is
        // centered on the wheel vertically.
        int sideTop = cy - 46;
        int sideStep = 24;
        CustomButton overviewButton = new CustomButton(sideX, sideTop, sideWidth, 20,
                Component.translatable("recruitment.hundred_years_war.overview"),
                b -> {
                    CommandWheelHandler.getInstance().closeCommandWheel();
                    this.minecraft.setScreen(new PlayerOverviewScreen());
                });
        overviewButton.setColor(0x80202020, 0xB0505050, 0xFF404040);
        addRenderableWidget(overviewButton);

        CustomButton armyButton = new CustomButton(sideX, sideTop + sideStep, sideWidth, 20,
                ArmyClientState.text("army_short"), button -> ArmyClientState.openManagement(null));
        armyButton.setTooltip(Tooltip.create(ArmyClientState.text("management")));
        armyButton.setColor(0x80202020, 0xB0505050, 0xFF404040);
        addRenderableWidget(armyButton);
        CustomButton mapButton = new CustomButton(sideX, sideTop + sideStep * 2, sideWidth, 20, ArmyClientState.text("map_short"), button -> ArmyClientState.openMap());
        mapButton.setTooltip(Tooltip.create(ArmyClientState.text("map")));
        mapButton.setColor(0x80202020, 0xB0505050, 0xFF404040);
        addRenderableWidget(mapButton);
        CustomButton taskButton = new CustomButton(sideX, sideTop + sideStep * 3, sideWidth, 20,
                CampaignClientState.text("tasks"), b -> CampaignClientState.open());
        taskButton.setColor(0x80202020, 0xB0505050, 0xFF404040);
        addRenderableWidget(taskButton);
        // The tracker is 56 high on screens narrower than 480; otherwise it is 120 high, or height
        // - 24 if that is smaller.
        this.questTracker = addRenderableWidget(CampaignQuestList.tracker(8, 8, CampaignQuestList.trackerWidth(this.width),
                this.width < 480 ? 56 : Math.min(120, this.height - 24)));

        // Taken after the rebuild, so the next tick triggers another rebuild only when a visible
        // dynamic state actually changes.
        this.lastVisibleDynamicStateSignature = buildVisibleDynamicStateSignature();
    }

    /**
     * Public entry for a full rebuild. It keeps currentPage, which init then clamps.
     */
    public void refreshUI() {
        this.init();
    }


    /**
     * 翻页功能
     */
    private boolean changePage(int delta) {
        int totalPages = this.tree.getTotalPages(ITEMS_PER_PAGE);
        if (totalPages <= 1 || delta == 0) {
            return false;
        }
        int nextPage = Math.max(0, Math.min(this.currentPage + delta, totalPages - 1));
        if (nextPage == this.currentPage) {
            return false;
        }
        this.currentPage = nextPage;
        refreshUI();
        return true;
    }

    @Override
    public void tick() {
        super.tick();
        // Nodes are updated before the signature is read, so changes made this tick are seen in
        // the same tick. Only the dynamic nodes on the current page count, so changes on other
        // pages cause no rebuild.
        this.tree.updateNodesOnTick();
        String currentSignature = buildVisibleDynamicStateSignature();
        if (!currentSignature.equals(this.lastVisibleDynamicStateSignature)) {
            // Stored before rebuilding; init then stores the signature again from the rebuilt
            // state.
            this.lastVisibleDynamicStateSignature = currentSignature;
            this.refreshUI();
        }
    }

    /**
     * Clears the screen first, then tells the handler that the wheel is closed.
     */
    private void close() {
        this.minecraft.setScreen(null);
        CommandWheelHandler.getInstance().closeCommandWheel();
    }

    /**
     * Activates the wedge under the last recorded mouse position, for use when the held trigger is
     * released. The submenu flag is read before the click because the action may change the tree.
     * Returns true only when a wedge with children was hit and this screen is still shown, so the
     * wheel stays open. Every other path closes the wheel, if this screen is still current, and
     * returns false.
     */
    public boolean releaseHoveredOption() {
        if (this.lastMouseX >= 0 && this.lastMouseY >= 0) {
            for (TrapezoidButton button : this.buttons) {
                CommandWheelNode node = this.buttonNodes.get(button);
                if (node != null && button.isMouseOver(this.lastMouseX, this.lastMouseY)) {
                    boolean entersSubmenu = node.hasChildren();
                    button.onClick(this.lastMouseX, this.lastMouseY);
                    if (entersSubmenu && this.minecraft.screen == this) {
                        return true;
                    }
                    if (this.minecraft.screen == this) {
                        CommandWheelHandler.getInstance().closeCommandWheel();
                    }
                    return false;
                }
            }
        }
        if (this.minecraft.screen == this) {
            CommandWheelHandler.getInstance().closeCommandWheel();
        }
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The handler sees the key first. When it consumes the key as a browsing trigger, normal
        // screen key handling, including Escape, is skipped.
        InputConstants.Key inputKey = InputConstants.getKey(keyCode, scanCode);
        if (CommandWheelHandler.getInstance().handleBrowsingTriggerPress(inputKey)) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        InputConstants.Key inputKey = InputConstants.getKey(keyCode, scanCode);
        // Releases go to the handler first, matching keyPressed.
        if (CommandWheelHandler.getInstance().handleBrowsingTriggerRelease(inputKey)) {
            return true;
        }
        return super.keyReleased(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The tracker gets clicks inside its bounds before any wheel logic, and takes focus.
        if (this.questTracker != null && this.questTracker.isMouseOver(mouseX, mouseY)) {
            setFocused(this.questTracker);
            return this.questTracker.mouseClicked(mouseX, mouseY, button);
        }
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        boolean browsingAfterRelease = handler.isBrowsingAfterRelease();
        // These extra rules apply only while browsing after the trigger was released. A right
        // click closes the wheel, a mouse button that acts as a trigger is routed to the handler,
        // and a left click on a filler wedge closes the wheel.
        if (browsingAfterRelease) {
            if (button == 1) {
                handler.closeCommandWheel();
                return true;
            }
            InputConstants.Key inputKey = InputConstants.Type.MOUSE.getOrCreate(button);
            if (handler.handleBrowsingTriggerPress(inputKey)) {
                return true;
            }
            if (button == 0 && isMouseOverEmptySegment(mouseX, mouseY)) {
                handler.closeCommandWheel();
                return true;
            }
        }
        // 先让按钮处理点击事件（如上下页按钮）
        boolean handled = super.mouseClicked(mouseX, mouseY, button);
        // If the player misses every segment, the command wheel should not remain open.
        if (browsingAfterRelease && button == 0 && !handled && this.minecraft.screen == this) {
            handler.closeCommandWheel();
            return true;
        }
        return handled;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Mouse buttons can act as triggers too, so releases go to the handler before the widgets.
        InputConstants.Key inputKey = InputConstants.Type.MOUSE.getOrCreate(button);
        if (CommandWheelHandler.getInstance().handleBrowsingTriggerRelease(inputKey)) {
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * True when the point lies over a filler wedge, that is, one with no entry in buttonNodes.
     */
    private boolean isMouseOverEmptySegment(double mouseX, double mouseY) {
        for (TrapezoidButton button : this.buttons) {
            if (!this.buttonNodes.containsKey(button) && button.isMouseOver(mouseX, mouseY)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        // 记录鼠标位置，用于松开时确定悬停的选项
        this.lastMouseX = mouseX;
        this.lastMouseY = mouseY;

        // 调用 super 让按钮等组件正常更新
        super.mouseMoved(mouseX, mouseY);

    }

    @Override
    public boolean mouseScrolled(double dMouseX, double dMouseY, double horizontalAmount, double delta) {
        // The tracker consumes any scrolling it can use. Otherwise, with several pages, each wheel
        // step turns the page, with a positive delta going backwards. The scroll is reported as
        // handled even at the first or last page.
        if (this.questTracker != null && this.questTracker.scroll(dMouseX, dMouseY, delta)) {
            return true;
        }
        int totalPages = this.tree.getTotalPages(ITEMS_PER_PAGE);
        if (totalPages > 1) {
            if (delta > 0) {
                changePage(-1);
                return true;
            } else if (delta < 0) {
                changePage(1);
                return true;
            }
        }
        return super.mouseScrolled(dMouseX, dMouseY, horizontalAmount, delta);
    }

    /**
     * 获取命令轮树
     */
    public CommandWheelTree getCommandWheelTree() {
        return this.tree;
    }

    /**
     * 获取玩家当前总经验值
     */
    private int getTotalExperience() {
        // With no player the total is 0, so every cost line shows red unless the cost is 0 or
        // less.
        if (this.minecraft.player == null) return 0;
        // Adds the experience within the current level to the total needed to reach that level;
        // the partial amount is truncated. Example: at level 10 with half of a 27-point bar, this
        // gives 13 + 160 = 173.
        int currentExp = (int) (this.minecraft.player.experienceProgress *
                this.minecraft.player.getXpNeededForNextLevel()) +
                getTotalExperienceForLevel(this.minecraft.player.experienceLevel);
        return currentExp;
    }

    /**
     * 计算到达指定等级所需的总经验
     */
    private int getTotalExperienceForLevel(int level) {
        // Uses three quadratic bands: levels 0 to 16, 17 to 31, and above. Examples: level 10
        // gives 100 + 60 = 160, level 20 gives 1000 - 810 + 360 = 550, and level 32 gives 4608 -
        // 5200 + 2220 = 1628.
        if (level < 0) return 0;
        if (level <= 16) {
            return level * level + 6 * level;
        } else if (level <= 31) {
            return (int) (2.5 * level * level - 40.5 * level + 360.0);
        } else {
            return (int) (4.5 * level * level - 162.5 * level + 2220.0);
        }
    }

    /**
     * Any parse failure, including a null value, returns the default.
     */
    private int parseIntOrDefault(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * 检查是否在招募等级选择界面
     */
    private boolean isInRecruitmentLevelSelection() {
        // True when the current level's children are all unit nodes (the army prefix) or back
        // entries, and at least one unit node exists. Example: a unit plus back gives true, back
        // alone gives false, and any other key returns false at once.
        CommandWheelNode currentNode = this.tree.getCurrentNode();
        if (currentNode == null || currentNode.getChildren().isEmpty()) {
            return false;
        }

        boolean hasLevelNodes = false;
        for (CommandWheelNode child : currentNode.getChildren()) {
            String titleKey = child.getTitleKey();
            if (titleKey.startsWith("army.hundred_years_war.")) {
                hasLevelNodes = true;
            } else if (!"wheel.hundred_years_war.back".equals(titleKey)) {
                return false;
            }
        }

        return hasLevelNodes;
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the wheel is open.
        return false;
    }

    @Override
    public void onClose() {
        // Closing, such as with Escape, goes through the handler rather than the base screen
        // behavior.
        CommandWheelHandler.getInstance().closeCommandWheel();
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        if (this.questTracker != null) {
            this.questTracker.refresh();
        }
        // Recording the position here keeps it current even without mouseMoved events, which
        // releaseHoveredOption relies on.
        this.lastMouseX = mouseX;
        this.lastMouseY = mouseY;
        // The preview is updated before the widgets are drawn in the same frame.
        updateSelectionPreview(mouseX, mouseY);
        super.render(guiGraphics, mouseX, mouseY, partialTicks);

        // 渲染已选数量和页码
        int totalPages = this.tree.getTotalPages(ITEMS_PER_PAGE);
        // Drawn after super.render so the text lies on top of the wedges.
        renderSelectedCount(guiGraphics, totalPages > 1);
        if (totalPages > 1) {
            String pageText = (this.currentPage + 1) + " / " + totalPages;
            int textWidth = this.minecraft.font.width(pageText);
            // Centered with the same wheelCenterX that init used, so the text lines up with the
            // wheel and the arrows.
            int textX = wheelCenterX() - textWidth / 2 + PAGINATION_TEXT_HORIZONTAL_OFFSET;
            int textY = this.height / 2 + (int) PAGINATION_TEXT_Y_OFFSET - this.minecraft.font.lineHeight / 2;
            UIStyle.drawString(guiGraphics, this.minecraft.font, pageText, textX, textY, PAGINATION_TEXT_COLOR);
        }
        if (this.questTracker != null) {
            this.questTracker.renderTooltip(guiGraphics, mouseX, mouseY);
        }
    }

    /**
     * Counts the selected entities and draws the translated label centered on the wheel; each line
     * of a multi-line translation is centered separately. The block is centered vertically on the
     * screen middle and then raised by 12. Example: one line with line height 9 gives textY =
     * height / 2 - 4 - 12.
     */
    private void renderSelectedCount(GuiGraphics guiGraphics, boolean hasPagination) {
        int selectedCount = SelectionHandler.getInstance().getSelectedEntities().size();
        Component countLabel = Component.translatable("wheel.hundred_years_war.selected_count", selectedCount);
        String text = countLabel.getString();
        // A limit of -1 keeps trailing empty lines, so the block height matches the text.
        String[] lines = text.split("\n", -1);
        int lineHeight = this.minecraft.font.lineHeight;
        int totalHeight = lines.length * lineHeight;
        int textY = this.height / 2 - totalHeight / 2 + SELECTED_COUNT_Y_OFFSET;
        for (String line : lines) {
            int textWidth = this.minecraft.font.width(line);
            int textX = wheelCenterX() - textWidth / 2;
            UIStyle.drawString(guiGraphics, this.minecraft.font, line, textX, textY, PAGINATION_TEXT_COLOR);
            textY += lineHeight;
        }
    }

    /**
     * Clears the preview while the pointer is over the tracker or over no preview wedge. Otherwise
     * it shows the entities the tree reports for the hovered preview wedge.
     */
    private void updateSelectionPreview(int mouseX, int mouseY) {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        if (this.questTracker != null && this.questTracker.isMouseOver(mouseX, mouseY)) {
            handler.clearSelectionPreview();
            return;
        }
        CommandWheelNode hoveredPreviewNode = null;
        // The first hovered entry found wins; the iteration order of the map is not fixed.
        for (Map.Entry<TrapezoidButton, CommandWheelNode> entry : this.previewButtons.entrySet()) {
            if (entry.getKey().isMouseOver(mouseX, mouseY)) {
                hoveredPreviewNode = entry.getValue();
                break;
            }
        }
        if (hoveredPreviewNode == null) {
            handler.clearSelectionPreview();
            return;
        }

        handler.setSelectionPreview(this.tree.getSelectionPreviewEntities(hoveredPreviewNode));
    }

    /**
     * Appends "titleKey=state;" for each dynamic node on the current page, in page order. Static
     * nodes are skipped, and a null state appears as "null". An empty result means no dynamic node
     * is visible.
     */
    private String buildVisibleDynamicStateSignature() {
        StringBuilder signature = new StringBuilder();
        for (CommandWheelNode node : this.tree.getCurrentPageNodes(this.currentPage, ITEMS_PER_PAGE)) {
            if (!node.isDynamic()) {
                continue;
            }
            signature.append(node.getTitleKey()).append('=').append(node.getState()).append(';');
        }
        return signature.toString();
    }
}
