/*
 * Shows a centered window where the player filters the teams the server reported and sends a join
 * request for one of them. Team data arrives through onTeamListUpdate, which rebuilds allTeams.
 * updateFilteredTeams narrows that list into filteredTeams using a case-insensitive substring of
 * the search box, and updateTeamList then rebuilds the widget rows, each wired to joinTeam. The
 * widgets exist only after init, so the update methods check for null before touching them. init
 * itself re-requests the list, reuses any cached response and falls back to addMockTeams when no
 * teams are known; both joining and closing return to the parent screen.
 */
package minelio.hundred_years_war.client.freecam.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.client.screen.HywScreen;
import minelio.hundred_years_war.main.network.packets.TeamListResponsePacket;
import minelio.hundred_years_war.main.utils.RelationSystem;

public class TeamJoinUI extends HywScreen {

    // 窗口尺寸常量
    private static final int WINDOW_WIDTH = 240;
    private static final int WINDOW_HEIGHT = 250;

    // 控件尺寸常量
    private static final int SEARCH_BOX_HEIGHT = 20;
    /**
     * Row height handed to the list widget, and also the floor for the list height so at least one
     * row always fits.
     */
    private static final int TEAM_ITEM_HEIGHT = 24;
    private static final int TEAM_LIST_HEIGHT = 150;

    /**
     * Screen restored by onClose and after a join request has been sent.
     */
    private final Screen parentScreen;

    // 窗口位置
    private int leftPos;
    /**
     * Set in init and read again in render; both stay zero until init has run.
     */
    private int topPos;

    // UI控件
    private EditBox searchBox;
    private TeamListWidget teamListWidget;
    private CustomButton cancelButton;

    // 错误消息
    private String errorMessage = "";

    // 搜索文本
    private String searchText = "";

    // 所有团队数据和过滤后的团队数据
    private List<TeamInfo> allTeams = new ArrayList<>();
    /**
     * allTeams holds every team from the last update; filteredTeams is the subset currently shown,
     * and render checks it to decide whether to draw the empty-list hint.
     */
    private List<TeamInfo> filteredTeams = new ArrayList<>();

    // 团队信息类
    public static class TeamInfo {
        /**
         * Client-side copy of one packet entry, keyed by the UUID that was the entry's map key.
         */
        private final UUID teamUUID;
        private final String teamName;
        private final int memberCount;
        private final String ownerName;
        private final RelationSystem.RelationType relation;

        public TeamInfo(UUID teamUUID, String teamName, int memberCount, String ownerName, RelationSystem.RelationType relation) {
            this.teamUUID = teamUUID;
            this.teamName = teamName;
            this.memberCount = memberCount;
            this.ownerName = ownerName;
            this.relation = relation;
        }

        public UUID getTeamUUID() {
            return teamUUID;
        }

        public String getTeamName() {
            return teamName;
        }

        public int getMemberCount() {
            return memberCount;
        }

        public String getOwnerName() {
            return ownerName;
        }

        public RelationSystem.RelationType getRelation() {
            return relation;
        }
    }

    public TeamJoinUI(Screen parentScreen) {
        super(Component.translatable("ui.hundred_years_war.team_join_ui"));
        // A list request is sent here as well as in init; the answer is picked up either through
        // onTeamListUpdate or through the cached packet read in init.
        this.parentScreen = parentScreen;
        // 在构造函数中请求团队列表
        ClientPacketHandler.requestTeamList();
    }

    // 设置团队列表数据
    public void onTeamListUpdate(TeamListResponsePacket packet) {
        // Replaces allTeams rather than merging into it; rows follow the iteration order of the
        // packet's map.
        System.out.println("TeamJoinUI收到团队列表数据包，团队数量: " + packet.getTeams().size());

        // 清空现有数据
        allTeams.clear();

        // 转换数据包中的团队信息到客户端使用的格式
        for (Map.Entry<UUID, TeamListResponsePacket.TeamInfo> entry : packet.getTeams().entrySet()) {
            UUID teamUUID = entry.getKey();
            TeamListResponsePacket.TeamInfo teamInfo = entry.getValue();

            allTeams.add(new TeamInfo(
                    teamUUID,
                    teamInfo.getTeamName(),
                    teamInfo.getMemberCount(),
                    teamInfo.getOwnerName(),
                    teamInfo.getRelation()
            ));
        }

        // 如果UI已初始化，更新过滤后的团队列表
        if (searchBox != null && teamListWidget != null) {
            // Before init this guard fails and only allTeams is filled, but init clears allTeams
            // and reloads it from the cached packet.
            updateFilteredTeams();
            teamListWidget.setScrollAmount(0.0f); // 重置滚动条位置
        }
    }

    // 过滤团队列表
    private void updateFilteredTeams() {
        if (searchBox == null) {
            // 防止在init()完成前调用
            System.out.println("警告: updateFilteredTeams() 被调用但searchBox为空");
            return;
        }

        // Both sides are lower-cased, so a team named "Knight" matches the search "kni". This
        // local shadows the searchText field.
        String searchText = searchBox.getValue().toLowerCase();
        System.out.println("更新过滤团队列表: 搜索文本=" + searchText + ", 当前所有团队数量=" + allTeams.size());

        filteredTeams.clear();

        // 如果搜索框为空，显示所有团队
        if (searchText.isEmpty()) {
            // An empty search shows every team in allTeams order.
            filteredTeams.addAll(allTeams);
        } else {
            // 否则过滤出名称包含搜索文本的团队
            for (TeamInfo team : allTeams) {
                if (team.teamName.toLowerCase().contains(searchText)) {
                    filteredTeams.add(team);
                }
            }
        }

        System.out.println("过滤后团队数量: " + filteredTeams.size());

        // 更新列表
        updateTeamList();
    }

    // 更新团队列表
    private void updateTeamList() {
        if (teamListWidget == null) return;

        // Rows are rebuilt from scratch on every filter change, so each row's button handler
        // always matches the current filteredTeams.
        teamListWidget.clearEntries();

        for (TeamInfo team : filteredTeams) {
            TeamListEntry entry = new TeamListEntry(team.teamName, team.teamUUID, teamListWidget);
            // setButtonClickHandler rebuilds the button and copies its current message, so the
            // label set here is kept.
            entry.setButtonText(Component.translatable("button.hundred_years_war.join"));
            // The lambda captures this row's team, so each button requests its own team's UUID.
            entry.setButtonClickHandler(() -> joinTeam(team.teamUUID));
            teamListWidget.addEntry(entry);
        }

        // 重置滚动条位置
        teamListWidget.setScrollAmount(0.0f);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Characters go to the search box before anything else. A consumed character triggers a
        // refilter and stops further handling; searchBox is set only in init, so this depends on
        // init having run.
        if (searchBox.charTyped(codePoint, modifiers)) {
            updateFilteredTeams();
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The search box gets each key first, so keys it consumes never reach the Esc check below.
        if (searchBox.keyPressed(keyCode, scanCode, modifiers)) {
            updateFilteredTeams();
            return true;
        }

        // ESC键关闭当前ui
        if (keyCode == 256) {
            onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    protected void init() {
        // Runs on first open and again on every resize, so widgets, lists and the request are all
        // rebuilt each time; the search text survives through the searchText field.
        super.init();

        // 计算居中位置
        this.leftPos = (this.width - WINDOW_WIDTH) / 2;
        // Integer centering: a 427x240 GUI gives leftPos (427-240)/2 = 93 and topPos (240-250)/2 =
        // -5, so the window can start above the top edge.
        this.topPos = (this.height - WINDOW_HEIGHT) / 2;

        // 计算布局位置和列表高度
        int contentLeft = UIStyle.getContentLeft(this.leftPos);
        int contentRight = UIStyle.getContentRight(this.leftPos, WINDOW_WIDTH);
        int contentTop = UIStyle.getContentTop(this.topPos);
        int bottomY = UIStyle.getBottomButtonY(this.topPos, WINDOW_HEIGHT);
        // The error line sits one text line plus 4 px above the bottom buttons, and the list ends
        // 6 px above that line.
        int errorY = bottomY - this.font.lineHeight - 4;
        int searchY = contentTop + 12;
        int listTop = searchY + SEARCH_BOX_HEIGHT + 6;
        // Math.max keeps the list at least one row tall. render repeats this same arithmetic, so
        // the two must stay in step.
        int availableHeight = Math.max(TEAM_ITEM_HEIGHT, errorY - 6 - listTop);

        // 搜索框
        this.searchBox = new EditBox(
                this.font,
                contentLeft,
                searchY,
                contentRight - contentLeft,
                SEARCH_BOX_HEIGHT,
                Component.translatable("ui.hundred_years_war.search")
        );

        this.searchBox.setMaxLength(50);
        this.searchBox.setBordered(true);
        this.searchBox.setVisible(true);
        this.searchBox.setTextColor(0xFFFFFF);
        // Restores the earlier text after a resize. The responder is attached only on the next
        // line, so this does not trigger a refilter.
        this.searchBox.setValue(searchText);
        // From here on, every change to the box's value calls onSearchTextChanged, which stores
        // the text and refilters.
        this.searchBox.setResponder(this::onSearchTextChanged);
        this.addRenderableWidget(this.searchBox);

        // 创建团队列表组件
        this.teamListWidget = new TeamListWidget(
                this.minecraft,
                contentRight - contentLeft,
                availableHeight,
                listTop, // 顶部位置
                listTop + availableHeight, // 底部位置
                TEAM_ITEM_HEIGHT
        );
        // The constructor fixes only the Y range, so the X origin is set separately.
        this.teamListWidget.setLeftPos(contentLeft); // 设置左边界
        // Added with addWidget rather than addRenderableWidget, so the screen routes input to it
        // while render draws it explicitly.
        this.addWidget(teamListWidget);

        // 取消按钮
        this.cancelButton = new CustomButton(
                contentRight - 80,
                bottomY,
                80,
                20,
                Component.translatable("button.hundred_years_war.cancel"),
                button -> onClose()
        );
        this.addRenderableWidget(cancelButton);

        // 初始化数据
        allTeams.clear();
        // Both lists are emptied so that a resize keeps no stale rows; data then comes only from
        // the cache or the fallback below.
        filteredTeams.clear();

        // 请求团队列表数据
        ClientPacketHandler.requestTeamList();
        System.out.println("TeamJoinUI.init: 请求团队列表数据");

        // 立即检查是否有可用的团队列表数据
        TeamListResponsePacket latestData = ClientPacketHandler.getLatestTeamListData();
        // A response may already be cached from an earlier request, and using it fills the list
        // without waiting for a new packet.
        if (latestData != null) {
            System.out.println("TeamJoinUI.init: 使用已有的团队列表数据");
            onTeamListUpdate(latestData);
        }

        // 如果没有团队数据，立即添加一些测试数据
        if (allTeams.isEmpty()) {
            System.out.println("TeamJoinUI.init: 添加模拟数据");
            // When neither the cache nor an earlier update supplied teams, addMockTeams fills in
            // five fixed entries.
            addMockTeams();
        }

        // 确保初始过滤正确
        if (!allTeams.isEmpty()) {
            // The current search text is applied to all teams, so a non-matching search shows
            // no rows.
            updateFilteredTeams();
        }
    }

    // 搜索文本变化处理方法
    private void onSearchTextChanged(String text) {
        // Receives the box's full new value from the responder.
        this.searchText = text;
        updateFilteredTeams();
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Draw order: background, window frame, label, error line and empty hint, then the list,
        // then super.render so the search box and cancel button end up on top.
        this.renderBackground(guiGraphics, mouseX, mouseY, partialTick);

        // 绘制主窗口背景
        UIStyle.drawStandardWindow(
                guiGraphics,
                this.font,
                this.title,
                this.leftPos,
                this.topPos,
                WINDOW_WIDTH,
                WINDOW_HEIGHT
        );

        // 渲染搜索提示文本
        int contentLeft = UIStyle.getContentLeft(this.leftPos);
        int contentRight = UIStyle.getContentRight(this.leftPos, WINDOW_WIDTH);
        int contentTop = UIStyle.getContentTop(this.topPos);
        int bottomY = UIStyle.getBottomButtonY(this.topPos, WINDOW_HEIGHT);
        int errorY = bottomY - this.font.lineHeight - 4;
        int searchY = contentTop + 12;
        int listTop = searchY + SEARCH_BOX_HEIGHT + 6;
        // Same layout arithmetic as init; if the two drift apart, the hint and the error line no
        // longer line up with the widgets.
        int availableHeight = Math.max(TEAM_ITEM_HEIGHT, errorY - 6 - listTop);

        UIStyle.drawString(
                guiGraphics,
                this.font,
                Component.translatable("ui.hundred_years_war.search_team"),
                contentLeft,
                contentTop,
                0xFFF0F0F0
        );

        // 渲染错误消息
        if (!errorMessage.isEmpty()) {
            // Only joinTeam sets errorMessage, and only when sending the request throws.
            UIStyle.drawScrollingClippedString(
                    guiGraphics,
                    this.font,
                    Component.literal(errorMessage),
                    contentLeft,
                    errorY,
                    contentRight - contentLeft,
                    0xFF5555,
                    0.85F
            );
        }

        // 如果过滤后的列表为空，显示提示文本
        if (filteredTeams.isEmpty()) {
            // Centered horizontally on the window and vertically within the list area.
            guiGraphics.drawCenteredString(
                    this.font,
                    Component.translatable("ui.hundred_years_war.no_teams_found"),
                    this.leftPos + WINDOW_WIDTH / 2,
                    listTop + availableHeight / 2,
                    0xBBBBBB
            );
        }

        // 渲染团队列表
        teamListWidget.render(guiGraphics, mouseX, mouseY, partialTick);

        // 渲染其他控件
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    private void joinTeam(UUID teamUUID) {
        // On success the screen is left at once, so the error text can only appear when
        // requestJoinTeam throws; the message includes the exception's text.
        try {
            // 发送加入团队请求数据包
            ClientPacketHandler.requestJoinTeam(teamUUID);
            // 发送请求后返回上级界面
            Minecraft.getInstance().setScreen(parentScreen);
        } catch (Exception e) {
            this.errorMessage = "无法发送团队加入请求: " + e.getMessage();
        }
    }

    @Override
    public void onClose() {
        // Returns to the parent screen instead of closing all screens; both Esc and the cancel
        // button end up here.
        Minecraft.getInstance().setScreen(parentScreen);
    }

    private void addMockTeams() {
        // Appends five fixed teams with fresh random UUIDs. Both lists are then set to all teams,
        // ignoring any search text.
        System.out.println("添加模拟团队数据");

        allTeams.add(new TeamInfo(UUID.randomUUID(), "[模拟]英格兰骑士团", 5, "国王亨利五世", RelationSystem.RelationType.NEUTRAL));
        allTeams.add(new TeamInfo(UUID.randomUUID(), "[模拟]法国禁卫军", 7, "国王查理六世", RelationSystem.RelationType.HOSTILE));
        allTeams.add(new TeamInfo(UUID.randomUUID(), "[模拟]苏格兰高地军", 3, "罗伯特一世", RelationSystem.RelationType.FRIENDLY));
        allTeams.add(new TeamInfo(UUID.randomUUID(), "[模拟]勃艮第雇佣兵", 9, "勇敢的查理", RelationSystem.RelationType.NEUTRAL));
        allTeams.add(new TeamInfo(UUID.randomUUID(), "[模拟]意大利弓箭手", 6, "神圣罗马皇帝", RelationSystem.RelationType.NEUTRAL));

        // 更新过滤后的列表
        filteredTeams.clear();
        filteredTeams.addAll(allTeams);

        // 如果UI控件已初始化，更新列表
        if (searchBox != null && teamListWidget != null) {
            // Skipped when called before the widgets exist.
            updateTeamList();
        }

        System.out.println("添加完模拟数据后，团队总数: " + allTeams.size());
    }
}
