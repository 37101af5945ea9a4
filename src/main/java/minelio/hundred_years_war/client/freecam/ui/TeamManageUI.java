/*
 * Shows a centered team management menu with the team name as a heading and three buttons leading
 * to the relations, members and applications screens. The team data given to the constructor is
 * kept as received and passed on to those sub-screens. Each sub-screen receives this screen as its
 * parent, so backing out returns here, while the back button and Esc return to the screen that
 * opened this one. init computes the button layout from leftPos and topPos, and render draws the
 * window frame from the same values.
 */
package minelio.hundred_years_war.client.freecam.ui;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.screen.HywScreen;

public class TeamManageUI extends HywScreen {

    // 窗口尺寸常量
    private static final int WINDOW_WIDTH = 240;
    private static final int WINDOW_HEIGHT = 250;
    
    /**
     * Target of onClose; sub-screens receive this screen instead.
     */
    private final Screen parentScreen;
    private final UUID teamUUID;
    private final String teamName;
    private final String teamOwnerName;
    /**
     * The member and admin lists are held by reference as received and handed on to TeamMembersUI.
     */
    private final List<String> teamMembers;
    private final List<String> teamAdmins;

    // 窗口位置
    private int leftPos;
    private int topPos;

    // UI控件
    private CustomButton teamRelationsButton;
    private CustomButton membersTabButton;
    private CustomButton applicationsTabButton;
    private CustomButton backButton;
    
    public TeamManageUI(Screen parentScreen, UUID teamUUID, String teamName, String teamOwnerName, 
                       List<String> teamMembers, List<String> teamAdmins, List<String> pendingApplications) {
        super(Component.translatable("ui.hundred_years_war.team_manage_ui"));
        this.parentScreen = parentScreen;
        this.teamUUID = teamUUID;
        this.teamName = teamName;
        this.teamOwnerName = teamOwnerName;
        this.teamMembers = teamMembers;
        this.teamAdmins = teamAdmins;
        // pendingApplications 参数未使用
    }

    @Override
    protected void init() {
        // Runs again on every resize, so the buttons are recreated from the new size each time.
        super.init();

        // 计算居中位置
        this.leftPos = (this.width - WINDOW_WIDTH) / 2;
        this.topPos = (this.height - WINDOW_HEIGHT) / 2;
        int contentRight = UIStyle.getContentRight(this.leftPos, WINDOW_WIDTH);
        int contentTop = UIStyle.getContentTop(this.topPos);
        int bottomButtonY = UIStyle.getBottomButtonY(this.topPos, WINDOW_HEIGHT);

        // 定义按钮尺寸
        int buttonWidth = 120;
        int buttonHeight = 20;
        int buttonSpacing = 8;
        // Centered column: with leftPos 93, buttonX = 93 + 120 - 60 = 153, and the three buttons
        // are placed 28 px apart (20 height + 8 spacing) starting at contentTop + 18.
        int buttonX = this.leftPos + WINDOW_WIDTH / 2 - buttonWidth / 2;
        int buttonYStart = contentTop + 18;

        // 团队关系按钮
        this.teamRelationsButton = new CustomButton(
                buttonX,
                buttonYStart,
                buttonWidth,
                buttonHeight,
                Component.translatable("ui.hundred_years_war.team_relations"),
                button -> openTeamRelationsUI()
        );
        this.addRenderableWidget(teamRelationsButton);

        // 团队成员按钮
        this.membersTabButton = new CustomButton(
                buttonX,
                buttonYStart + buttonHeight + buttonSpacing,
                buttonWidth,
                buttonHeight,
                Component.translatable("ui.hundred_years_war.team_members"),
                button -> openMembersList()
        );
        this.addRenderableWidget(membersTabButton);

        // 团队申请按钮
        this.applicationsTabButton = new CustomButton(
                buttonX,
                buttonYStart + (buttonHeight + buttonSpacing) * 2,
                buttonWidth,
                buttonHeight,
                Component.translatable("ui.hundred_years_war.team_applications"),
                button -> openApplicationsUI()
        );
        this.addRenderableWidget(applicationsTabButton);

        // Right-aligned at the bottom of the content area, 60 px wide.
        this.backButton = new CustomButton(
                contentRight - 60,
                bottomButtonY,
                60,
                20,
                Component.translatable("ui.hundred_years_war.back"),
                button -> this.onClose()
        );
        this.addRenderableWidget(backButton);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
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

        int contentLeft = UIStyle.getContentLeft(this.leftPos);
        int contentRight = UIStyle.getContentRight(this.leftPos, WINDOW_WIDTH);
        int contentTop = UIStyle.getContentTop(this.topPos);

        // The team name is centered on the window, clipped to the content width and scrolled when
        // it is longer.
        UIStyle.drawScrollingClippedCenteredString(
                guiGraphics,
                this.font,
                Component.literal(teamName),
                this.leftPos + WINDOW_WIDTH / 2,
                contentTop,
                contentRight - contentLeft,
                0xFFF0F0F0,
                0.85F
        );

        // Buttons are drawn by super.render after the frame, so they appear on top of it.
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }
    
    private UUID getUUIDFromUsername(String username) {
        // 根据用户名生成UUID（简单模拟）
        return UUID.nameUUIDFromBytes(username.getBytes());
    }
    
    // ESC键关闭当前ui
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Esc is checked before super, so it always goes through onClose back to the parent
        // screen.
        if (keyCode == 256) {
            onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        // Restores the parent screen instead of closing all screens.
        Minecraft.getInstance().setScreen(parentScreen);
    }
    
    /**
     * Passes this screen as the parent so the members screen can return here, along with the full
     * team data.
     */
    private void openMembersList() {
        // 打开团队成员列表页面
        Minecraft.getInstance().setScreen(new TeamMembersUI(
                this, teamUUID, teamName, teamOwnerName, teamMembers, teamAdmins));
    }
    
    /**
     * Receives only the parent; no team data is passed.
     */
    private void openApplicationsUI() {
        // 打开申请列表页面
        Minecraft.getInstance().setScreen(new TeamApplicationsUI(
                this));
    }
    
    /**
     * Passes only the team's id and name along with the parent.
     */
    private void openTeamRelationsUI() {
        // 打开团队关系页面
        Minecraft.getInstance().setScreen(new TeamRelationUI(
                this, teamUUID, teamName));
    }

}
