/*
 * Shows a window explaining that skin editing needs supporter permission, with buttons that open
 * external pages and a refresh button that asks EntitySkinPermissionClientManager to recheck
 * permission. Every tick the refresh button's state is synced with the manager's cooldown and
 * pending request. As soon as the manager reports permission, this screen replaces itself with
 * EntitySkinEditScreen for the same entity and parent. Widget positions and drawn areas both come
 * from createLayout, which grows the window to fit the wrapped hint text, so init and render agree
 * while the font and screen size are unchanged.
 */
package minelio.hundred_years_war.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.client.skin.EntitySkinPermissionClientManager;

public class SupporterSkinScreen extends HywScreen {
    private static final int WINDOW_WIDTH = 230;
    private static final int MIN_WINDOW_HEIGHT = 180;
    /**
     * Added on top of the content height to give the window height; the content area starts 26
     * pixels below the window top.
     */
    private static final int WINDOW_CHROME_HEIGHT = 34;
    private static final int SUPPORT_BUTTON_WIDTH = 92;
    private static final int BUTTON_GAP = 10;
    /**
     * 92 * 2 + 10 = 194, so the single website button spans exactly the width of the pair of
     * support buttons below it.
     */
    private static final int WEBSITE_BUTTON_WIDTH = SUPPORT_BUTTON_WIDTH * 2 + BUTTON_GAP;
    private static final int BUTTON_HEIGHT = 20;
    private static final int BACK_BUTTON_WIDTH = 60;
    private static final int BACK_BUTTON_HEIGHT = 18;
    private static final int BUTTON_ICON_SIZE = 14;
    private static final String AFDIAN_URL = "https://afdian.example/a/example_maker";
    private static final String PATREON_URL = "https://patreon.example/c/example_project";
    private static final String WEBSITE_URL = "https://mod-site.example";
    private static final ResourceLocation AFDIAN_ICON = ResourceLocation.fromNamespaceAndPath(
            "hundred_years_war",
            "textures/gui/afdian_icon.png"
    );
    private static final ResourceLocation PATREON_ICON = ResourceLocation.fromNamespaceAndPath(
            "hundred_years_war",
            "textures/gui/patreon_icon.png"
    );
    private static final ResourceLocation WEBSITE_ICON = ResourceLocation.fromNamespaceAndPath(
            "hundred_years_war",
            "textures/gui/title_small.png"
    );

    private final Screen parent;
    /**
     * Not used on this screen; it is passed on to EntitySkinEditScreen once permission arrives.
     */
    private final int entityId;
    /**
     * Kept so its label and enabled state can be changed after creation; it is null until init
     * runs, and updateRefreshButton checks for that.
     */
    private EntityControlUiHelper.CompactButton refreshButton;

    public SupporterSkinScreen(Screen parent, int entityId) {
        super(Component.translatable("gui.hundred_years_war.entity_control.skin_supporter_title"));
        this.parent = parent;
        this.entityId = entityId;
    }

    @Override
    protected void init() {
        super.init();

        // Support buttons sit on the upper row (supportButtonsY), with the website button one row
        // below them and back/refresh at the bottom.
        Layout layout = createLayout();
        this.addRenderableWidget(new EntityControlUiHelper.CompactButton(
                layout.websiteButtonX(),
                layout.websiteButtonY(),
                WEBSITE_BUTTON_WIDTH,
                BUTTON_HEIGHT,
                Component.translatable("gui.hundred_years_war.entity_control.website"),
                button -> openSupportLink(WEBSITE_URL),
                WEBSITE_ICON,
                BUTTON_ICON_SIZE
        ));

        this.addRenderableWidget(new EntityControlUiHelper.CompactButton(
                layout.leftSupportButtonX(),
                layout.supportButtonsY(),
                SUPPORT_BUTTON_WIDTH,
                BUTTON_HEIGHT,
                Component.translatable("gui.hundred_years_war.entity_control.afdian"),
                button -> openSupportLink(AFDIAN_URL),
                AFDIAN_ICON,
                BUTTON_ICON_SIZE
        ));

        this.addRenderableWidget(new EntityControlUiHelper.CompactButton(
                layout.rightSupportButtonX(),
                layout.supportButtonsY(),
                SUPPORT_BUTTON_WIDTH,
                BUTTON_HEIGHT,
                Component.translatable("gui.hundred_years_war.entity_control.patreon"),
                button -> openSupportLink(PATREON_URL),
                PATREON_ICON,
                BUTTON_ICON_SIZE
        ));

        // Placed right of the back button, at backButtonX + 60 + 10, so the two share the centered
        // pair width computed in createLayout.
        this.refreshButton = this.addRenderableWidget(new EntityControlUiHelper.CompactButton(
                layout.backButtonX() + BACK_BUTTON_WIDTH + BUTTON_GAP,
                layout.backButtonY(),
                BACK_BUTTON_WIDTH,
                BACK_BUTTON_HEIGHT,
                Component.translatable("gui.hundred_years_war.entity_control.skin_refresh"),
                button -> {
                    // Updated straight away, so the button disables for the pending request
                    // without waiting for the next tick.
                    EntitySkinPermissionClientManager.requestRefresh();
                    this.updateRefreshButton();
                }
        ));
        // Called after the button exists, so a cooldown already running shows on the first frame.
        this.updateRefreshButton();
        this.addRenderableWidget(new EntityControlUiHelper.CompactButton(
                layout.backButtonX(),
                layout.backButtonY(),
                BACK_BUTTON_WIDTH,
                BACK_BUTTON_HEIGHT,
                CommonComponents.GUI_BACK,
                button -> this.onClose()
        ));
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(guiGraphics, mouseX, mouseY, partialTick);

        // Recomputed every frame rather than stored, so it follows the current screen size and
        // font.
        Layout layout = createLayout();
        EntityControlUiHelper.drawWindowFrame(guiGraphics, layout.left(), layout.top(), WINDOW_WIDTH, layout.windowHeight());
        EntityControlUiHelper.drawTitleBar(guiGraphics, this.font, this.title, layout.left(), layout.top(), WINDOW_WIDTH);
        EntityControlUiHelper.drawTexturedPanel(guiGraphics, layout.contentX(), layout.contentY(), layout.contentWidth(), layout.contentHeight());

        EntityControlUiHelper.drawScaledString(
                guiGraphics,
                this.font,
                Component.translatable("gui.hundred_years_war.entity_control.support_hint"),
                layout.textX(),
                layout.headerY(),
                0xFFF0F0F0,
                0.85F
        );

        // Wraps at the same textWidth that createLayout split the text with, so the drawn lines
        // fit the height reserved for the body.
        guiGraphics.drawWordWrap(
                this.font,
                Component.translatable("gui.hundred_years_war.entity_control.skin_hint"),
                layout.textX(),
                layout.bodyY(),
                layout.textWidth(),
                0xFFF0F0F0
        );

        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void tick() {
        super.tick();
        // Refreshed every tick because the cooldown seconds count down and the pending flag
        // changes outside this screen.
        this.updateRefreshButton();
        // The edit screen receives this screen's parent, not this screen, so leaving the editor
        // skips the supporter screen.
        if (this.minecraft != null && EntitySkinPermissionClientManager.hasSkinPermission()) {
            this.minecraft.setScreen(new EntitySkinEditScreen(this.parent, this.entityId));
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        if (this.minecraft != null) {
            this.minecraft.setScreen(this.parent);
        }
    }

    private void openSupportLink(String url) {
        if (this.minecraft != null) {
            // confirmLinkNow asks the player for confirmation before the page opens and returns to
            // this screen afterwards.
            ConfirmLinkScreen.confirmLinkNow(this, url, true);
        }
    }

    private void updateRefreshButton() {
        if (this.refreshButton == null) {
            return;
        }

        int cooldownSeconds = EntitySkinPermissionClientManager.getRefreshCooldownSeconds();
        boolean requestInFlight = EntitySkinPermissionClientManager.isRequestInFlight();
        // Clickable only when no cooldown remains and no request is pending.
        this.refreshButton.active = cooldownSeconds == 0 && !requestInFlight;
        // Label priority is cooldown countdown first, then pending, then the plain refresh text.
        this.refreshButton.setMessage(
                cooldownSeconds > 0
                        ? Component.translatable(
                        "gui.hundred_years_war.entity_control.skin_refresh_cooldown",
                        cooldownSeconds
                )
                        : Component.translatable(
                        requestInFlight
                                ? "gui.hundred_years_war.entity_control.skin_refresh_pending"
                                : "gui.hundred_years_war.entity_control.skin_refresh"
                )
        );
    }

    private Layout createLayout() {
        int contentPaddingX = 8;
        int contentPaddingY = 10;
        int contentInnerPadding = 12;
        int minContentHeight = 146;

        // 230 - 16 = 214 wide content; the text is 214 - 24 = 190 wide.
        int contentWidth = WINDOW_WIDTH - (contentPaddingX * 2);
        int textWidth = contentWidth - (contentInnerPadding * 2);
        int headerY = contentPaddingY + 2;
        int bodyY = headerY + 12;
        // Falls back to 9-pixel lines and 4 wrapped lines while font is still null, before the
        // screen is initialised.
        int lineHeight = this.font != null ? this.font.lineHeight : 9;
        int wrappedLineCount = this.font != null
                ? Math.max(
                1,
                this.font.split(Component.translatable("gui.hundred_years_war.entity_control.skin_hint"), textWidth).size()
        )
                : 4;
        int bodyMinHeight = lineHeight * 3;
        // The body reserves at least three lines. For example, with 9-pixel lines, 5 wrapped lines
        // need 45 and 2 lines still get 27.
        int bodyContentHeight = Math.max(bodyMinHeight, wrappedLineCount * lineHeight);
        int buttonsY = bodyY + bodyContentHeight + 8;
        int websiteButtonY = buttonsY + BUTTON_HEIGHT + 8;
        int backButtonY = websiteButtonY + BUTTON_HEIGHT + 10;

        // Worked through for 4 lines of 9 pixels: bodyY 24, body height 36, buttonsY 68,
        // websiteButtonY 96, backButtonY 126. The natural height is 126 + 18 + 12 = 156, which
        // beats the 146 minimum, so the window is 156 + 34 = 190 tall.
        int contentNaturalHeight = backButtonY + BACK_BUTTON_HEIGHT + contentInnerPadding;
        int contentHeight = Math.max(minContentHeight, contentNaturalHeight);
        int windowHeight = contentHeight + WINDOW_CHROME_HEIGHT;
        int left = (this.width - WINDOW_WIDTH) / 2;
        // Centered using the window height just derived, so a taller body pushes the top upward.
        int top = (this.height - windowHeight) / 2;
        int contentX = left + contentPaddingX;
        // 内容区位于标题栏下方
        int contentY = top + 26;

        int textX = contentX + contentInnerPadding;

        // The offsets above are relative to the content area; these make them absolute screen
        // positions for the widgets and drawing calls.
        int headerAbsoluteY = contentY + headerY;
        int bodyAbsoluteY = contentY + bodyY;
        int buttonsAbsoluteY = contentY + buttonsY;
        int websiteButtonAbsoluteY = contentY + websiteButtonY;
        int backAbsoluteY = contentY + backButtonY;
        // Centered in the content area: (214 - 194) / 2 = 10 pixels in from contentX.
        int websiteButtonX = contentX + (contentWidth - WEBSITE_BUTTON_WIDTH) / 2;
        int totalSupportButtonWidth = (SUPPORT_BUTTON_WIDTH * 2) + BUTTON_GAP;
        int leftSupportButtonX = contentX + (contentWidth - totalSupportButtonWidth) / 2;
        int rightSupportButtonX = leftSupportButtonX + SUPPORT_BUTTON_WIDTH + BUTTON_GAP;
        int totalButtonWidth = (BACK_BUTTON_WIDTH * 2) + BUTTON_GAP;
        // The back/refresh pair is 60 * 2 + 10 = 130 wide, so it starts (214 - 130) / 2 = 42
        // pixels in.
        int backButtonX = contentX + (contentWidth - totalButtonWidth) / 2;

        return new Layout(
                left,
                top,
                windowHeight,
                contentX,
                contentY,
                contentWidth,
                contentHeight,
                textX,
                textWidth,
                headerAbsoluteY,
                bodyAbsoluteY,
                websiteButtonX,
                websiteButtonAbsoluteY,
                leftSupportButtonX,
                rightSupportButtonX,
                buttonsAbsoluteY,
                backButtonX,
                backAbsoluteY
        );
    }

    /**
     * Holds absolute screen positions plus the widths and heights that init and render both need
     * from one calculation.
     */
    private record Layout(
            int left,
            int top,
            int windowHeight,
            int contentX,
            int contentY,
            int contentWidth,
            int contentHeight,
            int textX,
            int textWidth,
            int headerY,
            int bodyY,
            int websiteButtonX,
            int websiteButtonY,
            int leftSupportButtonX,
            int rightSupportButtonX,
            int supportButtonsY,
            int backButtonX,
            int backButtonY
    ) {
    }
}
