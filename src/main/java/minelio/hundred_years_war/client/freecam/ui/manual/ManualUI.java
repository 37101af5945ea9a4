/*
 * Runs the in-game manual screen: a searchable, collapsible index on the left, the selected
 * article on the right, a breadcrumb heading above the article and four footer buttons. All
 * lasting state (current node, query, text size, expansions, per-node scroll fractions) lives in
 * fields, because init is re-run on every resize and text-size change and recreates every widget
 * from that state. Typing in the search box recomputes the match sets and then rebuilds the index
 * entries. Navigating always saves the old node's scroll fraction first, swaps the article, and
 * then asks the index to reveal the node.
 */
package minelio.hundred_years_war.client.freecam.ui.manual;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.freecam.ui.CustomButton;
import minelio.hundred_years_war.client.freecam.ui.CustomUI;
import minelio.hundred_years_war.client.freecam.ui.UIStyle;
import minelio.hundred_years_war.client.screen.HywScreen;

/**
 * 本地游戏说明书。索引宽度随窗口变化并有上下限，正文占据主要空间；搜索不进行网络
 * 检索，只在本地树中查找文本，并把仍有命中的分支临时固定为展开状态。字号调整只
 * 影响排版尺寸，正文原文不会被修改。
 */
public class ManualUI extends HywScreen {
    /**
     * TEXT_SCALES and TEXT_LABELS are parallel arrays indexed by textSize, so both must keep the
     * same length and order.
     */
    private static final float[] TEXT_SCALES = {0.85F, 1.00F, 1.25F};
    private static final String[] TEXT_LABELS = {"text_small", "text_normal", "text_large"};
    private static final int FOOTER_HEIGHT = 20;
    private static final int HEADING_HEIGHT = 20;
    private static final int HEADING_COLOR = 0xFFFFAA00;

    private final ManualTree manualTree = new ManualTree();
    /**
     * Scroll position of each article as a fraction of its length, so it still makes sense after a
     * text-size change reflows the text.
     */
    private final Map<ManualNode, Double> readingPositions = new HashMap<>();
    private final Set<ManualNode> expandedNodes = new HashSet<>();
    /**
     * Expansion state used only while a query is active; keeping it apart from expandedNodes means
     * a search never disturbs the user's own expanded branches.
     */
    private final Set<ManualNode> searchExpandedNodes = new HashSet<>();
    private final Set<ManualNode> searchNodes = new HashSet<>();

    private ManualNode currentNode = manualTree.getRoot();
    private TableOfContentsWidget tocWidget;
    private ManualContentWidget contentWidget;
    private ManualSearchBox searchBox;
    private CustomButton textSizeButton;
    /**
     * Set by the text-size button and consumed on the next tick, after the rebuild has replaced
     * that button.
     */
    private boolean restoreTextSizeFocus;

    private int leftPos;
    private int topPos;
    private int windowWidth;
    private int windowHeight;
    /**
     * Index into TEXT_SCALES; 1 selects the 1.00 scale.
     */
    private int textSize = 1;
    private String query = "";
    private boolean searching;

    public ManualUI() {
        super(Component.translatable("ui.hundred_years_war.manual.title"));
    }

    @Override
    protected void init() {
        // Runs before the old widgets are discarded so the current article and index scroll
        // survive a rebuild; on the first call the widgets are still null and nothing is saved.
        saveReadingPosition();
        double horizontalScroll = tocWidget == null ? 0D : tocWidget.getHorizontalScroll();
        double verticalScroll = tocWidget == null ? 0D : tocWidget.getScrollAmount();

        // The window is capped at 960x640 and keeps an 8-pixel margin; for a 1000-wide screen the
        // width is min(960, 984) = 960 and leftPos is (1000 - 960) / 2 = 20.
        windowWidth = Math.min(960, this.width - 16);
        windowHeight = Math.min(640, this.height - 16);
        leftPos = (this.width - windowWidth) / 2;
        topPos = (this.height - windowHeight) / 2;

        int left = UIStyle.getContentLeft(leftPos);
        int right = UIStyle.getContentRight(leftPos, windowWidth);
        int top = UIStyle.getContentTop(topPos);
        int footerY = UIStyle.getContentBottom(topPos, windowHeight) - FOOTER_HEIGHT;
        int innerWidth = right - left;
        int bodyTop = top + HEADING_HEIGHT + 4;
        int bodyBottom = footerY - 6;
        // A quarter of the inner width, clamped to 96..200: 600 gives 150, 300 gives 75 raised to
        // 96, and 1000 gives 250 lowered to 200.
        int tocWidth = Math.min(200, Math.max(96, innerWidth / 4));
        int articleLeft = left + tocWidth + 10;

        // The content widget is created before updateContent, which dereferences it.
        contentWidget = new ManualContentWidget(articleLeft, bodyTop, right - articleLeft,
                Math.max(14, bodyBottom - bodyTop), Component.translatable(currentNode.getTitleKey()));
        this.addRenderableWidget(contentWidget);
        updateContent();

        searchBox = new ManualSearchBox(this.font, left + 1, top + 1, tocWidth - 2, 18,
                label("search"));
        searchBox.setMaxLength(100);
        // The responder is attached after the value is restored, so restoring the query does not
        // trigger a search refresh that would use the old index widget.
        searchBox.setValue(query);
        searchBox.setResponder(value -> {
            query = value;
            updateSearch();
            updateTableOfContents();
            // Scrolls back to the top, since the filtered list has a different length.
            tocWidget.setScroll(0D, 0D);
        });
        this.addRenderableWidget(searchBox);

        tocWidget = new TableOfContentsWidget(left, bodyTop, tocWidth,
                Math.max(20, bodyBottom - bodyTop), TEXT_SCALES[textSize],
                () -> currentNode, this::navigateTo, this::setExpanded);
        // Entries are filled before the old scroll is applied, so the index has content to scroll
        // through.
        updateTableOfContents();
        tocWidget.setScroll(horizontalScroll, verticalScroll);
        this.addRenderableWidget(tocWidget);

        int gap = 4;
        // Four equal buttons with three 4-pixel gaps: an inner width of 600 gives (600 - 12) / 4 =
        // 147 pixels each.
        int buttonWidth = (innerWidth - gap * 3) / 4;
        this.addRenderableWidget(new CustomButton(left, footerY, buttonWidth, 20, label("back"),
                button -> navigateBack()));
        this.addRenderableWidget(new CustomButton(left + buttonWidth + gap, footerY, buttonWidth, 20,
                label("home"), button -> navigateFromToolbar(manualTree.getRoot())));
        textSizeButton = this.addRenderableWidget(new CustomButton(left + (buttonWidth + gap) * 2, footerY, buttonWidth, 20,
                label(TEXT_LABELS[textSize]), button -> {
            // Cycles 0, 1, 2, 0 through the scales.
            textSize = (textSize + 1) % TEXT_SCALES.length;
            // Recreates all widgets at the new scale via init; that replaces textSizeButton, so
            // focus is restored on the next tick rather than here.
            rebuildWidgets();
            tocWidget.reveal(currentNode);
            restoreTextSizeFocus = true;
        }));
        this.addRenderableWidget(new CustomButton(left + (buttonWidth + gap) * 3, footerY, buttonWidth, 20,
                Component.translatable("ui.hundred_years_war.close"), button -> onClose()));
    }

    private static Component label(String key) {
        return Component.translatable("ui.hundred_years_war.manual." + key);
    }

    private Set<ManualNode> activeExpandedNodes() {
        return searching ? searchExpandedNodes : expandedNodes;
    }

    private void updateSearch() {
        // An empty or whitespace-only query ends search mode; matching ignores case and
        // surrounding spaces.
        String needle = query.strip().toLowerCase(Locale.ROOT);
        searching = !needle.isEmpty();
        searchNodes.clear();
        searchExpandedNodes.clear();
        if (searching) {
            collectSearchMatches(manualTree.getRoot(), needle);
        }
    }

    private void collectSearchMatches(ManualNode node, String needle) {
        // Matches against the localized title and the resolved body, so results follow the current
        // language rather than the keys.
        String title = Component.translatable(node.getTitleKey()).getString();
        String body = ManualDynamicTextResolver.resolve(
                Component.translatable(node.getContentKey()).getString());
        if ((title + "\n" + body).toLowerCase(Locale.ROOT).contains(needle)) {
            searchNodes.add(node);
            // Every ancestor of a hit is kept visible and expanded so the hit can be reached; the
            // hit itself is not expanded unless one of its own descendants also matches.
            ManualNode parent = node.getParent();
            while (parent != null) {
                searchNodes.add(parent);
                searchExpandedNodes.add(parent);
                parent = parent.getParent();
            }
        }
        // Recurses into every child whether or not this node matched, so matches deep in a branch
        // are found too.
        for (ManualNode child : node.getChildren()) {
            collectSearchMatches(child, needle);
        }
    }

    private void updateTableOfContents() {
        if (tocWidget == null) {
            return;
        }
        List<ManualTableOfContentsEntry> entries = new ArrayList<>();
        ManualNode root = manualTree.getRoot();
        // The root is always listed first at depth 0 with no toggle, and its children are also
        // listed at depth 0, so the top sections sit beside the root instead of under it.
        if (!searching || searchNodes.contains(root)) {
            entries.add(new ManualTableOfContentsEntry(root,
                    Component.translatable(root.getTitleKey()), 0, false, false));
        }
        for (ManualNode child : root.getChildren()) {
            appendVisible(entries, child, 0);
        }
        tocWidget.setEntries(entries);
    }

    private void appendVisible(List<ManualTableOfContentsEntry> entries, ManualNode node, int depth) {
        if (searching && !searchNodes.contains(node)) {
            return;
        }
        // During a search, a node whose children were all filtered out is shown as a leaf with no
        // expand toggle.
        boolean hasChildren = node.getChildren().stream()
                .anyMatch(child -> !searching || searchNodes.contains(child));
        boolean expanded = hasChildren && activeExpandedNodes().contains(node);
        entries.add(new ManualTableOfContentsEntry(node, Component.translatable(node.getTitleKey()),
                depth, hasChildren, expanded));
        if (expanded) {
            for (ManualNode child : node.getChildren()) {
                appendVisible(entries, child, depth + 1);
            }
        }
    }

    /**
     * Toggling a branch also opens that node's article, so the index and the article stay in step.
     */
    private void setExpanded(ManualNode node, boolean expanded) {
        if (expanded) {
            activeExpandedNodes().add(node);
        } else {
            activeExpandedNodes().remove(node);
        }
        updateTableOfContents();
        navigateTo(node);
    }

    private void saveReadingPosition() {
        if (contentWidget != null) {
            // Stored under the node being left, so it must run before currentNode changes.
            readingPositions.put(currentNode, contentWidget.getScrollFraction());
        }
    }

    private void updateContent() {
        contentWidget.setContent(Component.translatable(currentNode.getTitleKey()),
                Component.translatable(currentNode.getContentKey()), TEXT_SCALES[textSize]);
        // Nodes never visited start at the top.
        contentWidget.setScrollFraction(readingPositions.getOrDefault(currentNode, 0D));
    }

    private void navigateTo(ManualNode node) {
        // Order matters: the old node's position is saved before currentNode is replaced, and the
        // new node's position is restored inside updateContent.
        saveReadingPosition();
        currentNode = node;
        updateContent();
        tocWidget.reveal(node);
    }

    private void navigateFromToolbar(ManualNode node) {
        // 工具栏按钮表示“离开搜索，回到目录”。清空查询会触发索引刷新，同时当前
        // 点击的按钮不会被搜索框响应器替换。
        searchBox.setValue("");
        // Ancestors go into the normal expansion set, because the query was just cleared and
        // search mode is off.
        ManualNode parent = node.getParent();
        while (parent != null) {
            expandedNodes.add(parent);
            parent = parent.getParent();
        }
        updateTableOfContents();
        navigateTo(node);
    }

    /**
     * At a top-level section Back goes to the root; at the root it leaves the manual and opens the
     * main custom screen.
     */
    private void navigateBack() {
        if (currentNode.hasParent()) {
            navigateFromToolbar(currentNode.getParent());
        } else {
            Minecraft.getInstance().setScreen(new CustomUI());
        }
    }

    @Override
    public void tick() {
        super.tick();
        // 点击字号按钮后界面会重建；在下一 tick 把焦点恢复到新的字号按钮，以保留键盘操作。
        if (restoreTextSizeFocus) {
            this.setFocused(textSizeButton);
            restoreTextSizeFocus = false;
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Drawn in back-to-front order: background, window frame and heading box first, then
        // super.render draws the widgets on top.
        this.renderBackground(graphics, mouseX, mouseY, partialTick);
        UIStyle.drawStandardWindow(graphics, this.font, this.title, leftPos, topPos, windowWidth, windowHeight);

        int headingLeft = contentWidget.getX();
        int headingTop = UIStyle.getContentTop(topPos);
        UIStyle.drawInsetBox(graphics, headingLeft, headingTop, contentWidget.getWidth(), HEADING_HEIGHT);
        UIStyle.drawScrollingClippedString(graphics, this.font, breadcrumb(), headingLeft + 8,
                headingTop + 6, contentWidget.getWidth() - 16, HEADING_COLOR, 1.0F);

        super.render(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Builds the path without the root, for example a subsection under a section shows "Section /
     * Subsection"; on the root or a top-level section only that node's own title is shown.
     */
    private Component breadcrumb() {
        Component title = Component.translatable(currentNode.getTitleKey());
        ManualNode parent = currentNode.getParent();
        while (parent != null && parent != manualTree.getRoot()) {
            title = Component.translatable(parent.getTitleKey()).append(" / ").append(title);
            parent = parent.getParent();
        }
        return title;
    }

    @Override
    public void onClose() {
        // Closing returns straight to the game, not to the screen that opened the manual.
        Minecraft.getInstance().setScreen(null);
    }
}
