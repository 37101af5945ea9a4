/*
 * Lets the player browse structure templates as a folder tree or through a flat search, pick one,
 * and then either store it with its placement options on the building tool item or, in overwrite
 * mode, send an overwrite request for it. The selection, the folder path and all placement options
 * live in static fields, so they survive while this screen is swapped for the options, properties
 * or group screens and rebuilt on return. The public static update/getCached pairs are how other
 * screens read and change those options. init builds the widgets, restores the cached path, marks
 * templates as loading and sends a list request; onTemplateListUpdated then clears the loading
 * flag and rebuilds the list. refreshTemplates derives folders from each template's directory
 * string, and filterTemplates chooses between that folder view and a flat search result.
 */
package minelio.hundred_years_war.client.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import minelio.hundred_years_war.client.freecam.ui.UIStyle;
import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.client.screen.HywScreen;
import minelio.hundred_years_war.main.generation.group.StructureGroupDefinition;
import minelio.hundred_years_war.main.generation.group.StructureGroupTool;
import minelio.hundred_years_war.main.item.BuildingToolItem;
import minelio.hundred_years_war.main.template.TemplateManager;
import minelio.hundred_years_war.main.template.TemplateMetadata;

public class BuildingPlaceScreen extends HywScreen {
    private static final Logger LOGGER = LoggerFactory.getLogger(BuildingPlaceScreen.class);
    /**
     * Item whose stored selection string is parsed by the constructor and rewritten by
     * confirmSelection; in overwrite mode its save state is reset on confirm and again on close.
     */
    private final ItemStack toolStack;
    /**
     * Fixed for the screen's lifetime. It changes the title and confirm label, hides the rotation
     * and more-options buttons, skips resource templates, uses its own cached id and path, and
     * makes confirm send an overwrite request instead of storing a selection.
     */
    private final boolean overwriteMode;
    
    private EditBox searchBox;
    private Button confirmButton;
    private Button cancelButton;
    private Button refreshButton;
    private Button backButton;
    private TemplateListWidget templateList;
    /**
     * Folder view of currentPath, with folders first and then templates. refreshTemplates rebuilds
     * it, and it is shown only while the search box is empty.
     */
    private List<FileSystemEntry> currentEntries = new ArrayList<>();
    
    /**
     * Kept in step with the list by TemplateListWidget.setSelected, where a folder row or no row
     * means null. restoreCachedSelection and onTemplateListUpdated also assign it directly.
     */
    private TemplateMetadata selectedTemplate = null;
    /**
     * True from requestTemplateMetadata until onTemplateListUpdated. While it is set, the list is
     * kept empty, confirm and more-options are disabled, and the search box is not editable.
     */
    private boolean templatesLoading = false;
    // 当前目录路径
    private String currentPath = "";
    /**
     * Parent paths, with the top being the path navigateBack returns to. The back button is
     * enabled only while it is non-empty and no search is active.
     */
    private Stack<String> pathStack = new Stack<>();
    
    private CycleButton<Integer> rotationButton;
    private Button moreOptionsButton;
    
    // 缓存：打开其它 Screen 时保留选择和属性
    private static String cachedTemplateId = null;           // 当前选中的模板ID
    /**
     * Placement and overwrite mode keep separate id and path caches, so browsing in one mode does
     * not move the other. The option fields that follow are written into the tool's selection
     * string by confirmSelection, in the same order the constructor reads them back.
     */
    private static String cachedCurrentPath = "";            // 记录上次浏览到的目录
    private static String cachedOverwriteTemplateId = null;  // 覆盖模式下选择的模板ID
    private static String cachedOverwriteCurrentPath = "";   // 覆盖模式下记录的目录
    private static int cachedRotation = 0;                   // 缓存旋转角度
    private static long cachedBuildTime = 0L;                // 缓存建造时间
    private static boolean cachedGenerateConnectionLayer = false; // 缓存连接通道开关
    private static boolean cachedTerrainCheck = false;       // 缓存地形检查开关
    private static boolean cachedPauseAllSpawnPoints = false; // 缓存暂停所有刷怪点开关
    private static boolean cachedPreserveAllPlaceholders = false; // 缓存全部占位符功能开关
    private static boolean cachedUseTemplateBuildTime = false; // 缓存是否使用模板预设建造时间
    private static boolean cachedGenerateRoads = false; // 缓存道路生成开关
    private static boolean cachedEnableBuildTime = false; // 缓存建造时间开关
    private static boolean cachedPlacementDebug = false; // 缓存调试模式开关

    private static final int WINDOW_WIDTH = 320;
    private static final int WINDOW_HEIGHT = 240;

    /**
     * Opens in placement mode.
     */
    public BuildingPlaceScreen(ItemStack toolStack) {
        this(toolStack, false);
    }

    public BuildingPlaceScreen(ItemStack toolStack, boolean overwriteMode) {
        super(Component.translatable(overwriteMode
            ? "gui.hundred_years_war.building_save_mode.select_template"
            : "gui.hundred_years_war.building_place_title"));
        this.toolStack = toolStack;
        this.overwriteMode = overwriteMode;
        // Only placement mode reads the tool's stored selection. Its format is
        // id|rotation|buildTime followed by the eight flags in field order. For example,
        // "house|90|200|true" gives id house, rotation 90, build time 200 and connection layer on,
        // with every other flag false. If the tool holds nothing, the static caches keep whatever
        // the last screen left.
        String selectedTemplate = overwriteMode ? null : BuildingToolItem.getSelectedTemplate(toolStack);
        if (selectedTemplate != null && !selectedTemplate.isEmpty()) {
            // String.split takes a regex, so the pipe must be escaped to split on a literal bar.
            String[] parts = selectedTemplate.split("\\|");
            cachedTemplateId = parts[0];
            // Only rotation and build time can throw, because parseBoolean treats any text other
            // than "true" as false. On failure every option is reset, but the template id assigned
            // above is kept.
            try {
                cachedRotation = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
                cachedBuildTime = parts.length > 2 ? Long.parseLong(parts[2]) : 0L;
                cachedGenerateConnectionLayer = parts.length > 3 && Boolean.parseBoolean(parts[3]);
                cachedTerrainCheck = parts.length > 4 && Boolean.parseBoolean(parts[4]);
                cachedPauseAllSpawnPoints = parts.length > 5 && Boolean.parseBoolean(parts[5]);
                cachedPreserveAllPlaceholders = parts.length > 6 && Boolean.parseBoolean(parts[6]);
                cachedUseTemplateBuildTime = parts.length > 7 && Boolean.parseBoolean(parts[7]);
                cachedGenerateRoads = parts.length > 8 && Boolean.parseBoolean(parts[8]);
                cachedEnableBuildTime = parts.length > 9 && Boolean.parseBoolean(parts[9]);
                cachedPlacementDebug = parts.length > 10 && Boolean.parseBoolean(parts[10]);
            } catch (NumberFormatException e) {
                cachedRotation = 0;
                cachedBuildTime = 0L;
                cachedGenerateConnectionLayer = false;
                cachedTerrainCheck = false;
                cachedPauseAllSpawnPoints = false;
                cachedPreserveAllPlaceholders = false;
                cachedUseTemplateBuildTime = false;
                cachedGenerateRoads = false;
                cachedEnableBuildTime = false;
                cachedPlacementDebug = false;
            }
        }
    }

    @Override
    protected void init() {
        super.init();
        // This must run before the back button is built, because that button's initial state reads
        // pathStack.
        applyCachedPath();
        // Centres the fixed 320x240 window; integer division can leave it one pixel left or up of
        // true centre.
        int startX = (this.width - WINDOW_WIDTH) / 2;
        int startY = (this.height - WINDOW_HEIGHT) / 2;

        // 搜索框
        int searchY = startY + 25;
        searchBox = new EditBox(this.font, startX + 10, searchY, 150, 20, Component.translatable("gui.hundred_years_war.common.search"));
        searchBox.setMaxLength(50);
        searchBox.setHint(Component.translatable("gui.hundred_years_war.building_place.search_hint"));
        // The responder fires on every edit, so each keystroke re-filters the list and resets its
        // scroll.
        searchBox.setResponder(this::onSearchChanged);
        addRenderableWidget(searchBox);
        
        // 返回按钮
        backButton = Button.builder(Component.translatable("gui.hundred_years_war.common.back"), button -> navigateBack())
                .pos(startX + 165, searchY).size(60, 20).build();
        backButton.active = !pathStack.isEmpty();
        addRenderableWidget(backButton);
        
        // 刷新按钮
        refreshButton = Button.builder(Component.translatable("gui.hundred_years_war.common.refresh"),
                button -> requestTemplateMetadata())
                .pos(startX + 230, searchY).size(60, 20).build();
        addRenderableWidget(refreshButton);
        
        // 模板列表
        int listY = startY + 55;
        // The list is 300 wide and 115 tall. It is registered with addWidget rather than
        // addRenderableWidget, so super.render never draws it; render draws it inside a scissor
        // rectangle instead.
        templateList = new TemplateListWidget(minecraft, WINDOW_WIDTH - 20, WINDOW_HEIGHT - 125, startX + 10, listY);
        addWidget(templateList);
        
        // In overwrite mode these two buttons stay null. updateConfirmButtonState null-checks
        // them, and confirmSelection returns before it reaches rotationButton.
        if (!overwriteMode) {
            // 旋转按钮
            rotationButton = CycleButton.builder((Integer value) -> Component.translatable("gui.hundred_years_war.building_place.rotation", value))
                .withValues(0, 90, 180, 270)
                .withInitialValue(cachedRotation)
                .create(startX + 10, startY + 175, 100, 20, 
                    Component.translatable("gui.hundred_years_war.building_place.rotation_button"));
            addRenderableWidget(rotationButton);
            
            // 更多选项按钮
            moreOptionsButton = Button.builder(Component.translatable("gui.hundred_years_war.building_place.more_options"), button -> openMoreOptions())
                .pos(startX + WINDOW_WIDTH - 70, startY + 175).size(60, 20).build();
            addRenderableWidget(moreOptionsButton);
        }
        
        // 底部按钮
        confirmButton = Button.builder(Component.translatable(overwriteMode
                        ? "gui.hundred_years_war.building_save_mode.overwrite"
                        : "gui.hundred_years_war.common.confirm"), button -> confirmSelection())
                .pos(overwriteMode ? startX + 145 : startX + WINDOW_WIDTH - 115, startY + WINDOW_HEIGHT - 30)
            .size(overwriteMode ? 110 : 50, 20).build();
        // confirmButton must already be assigned here, because updateConfirmButtonState returns
        // without doing anything while it is null.
        updateConfirmButtonState();
        addRenderableWidget(confirmButton);
        
        cancelButton = Button.builder(Component.translatable("gui.hundred_years_war.common.cancel"), button -> onClose())
                .pos(startX + WINDOW_WIDTH - 60, startY + WINDOW_HEIGHT - 30).size(50, 20).build();
        addRenderableWidget(cancelButton);
        
        // 先发送请求，再恢复缓存的选择，避免被请求重置为空选
        requestTemplateMetadata();
        restoreCachedSelection();
    }
    
    /**
     * The result list changes length, so the scroll is reset to the top to keep rows from being
     * scrolled out of view.
     */
    private void onSearchChanged(String searchTerm) {
        filterTemplates();
        if (templateList != null) {
            templateList.setScrollAmount(0.0D);
        }
        // 在全局搜索状态下禁用返回按钮
        if (!searchTerm.isEmpty()) {
            // Search results are flat across all folders, so going back has no meaning. Folder
            // rows also ignore clicks while a search is active.
            backButton.active = false;
        } else {
            backButton.active = !pathStack.isEmpty();
        }
    }
    
    /**
     * Pops the parent path, rebuilds the view and caches the new path so a reopened screen starts
     * here.
     */
    private void navigateBack() {
        if (!pathStack.isEmpty()) {
            currentPath = pathStack.pop();
            refreshTemplates();
            updateCachedPathState();
        }
        backButton.active = !pathStack.isEmpty();
    }
    
    /**
     * Uses the same current-template choice as updateConfirmButtonState: the selected row first,
     * otherwise the cached id looked up again. It passes this screen as the parent plus whether
     * that template is a group.
     */
    private void openMoreOptions() {
        if (minecraft != null) {
            TemplateMetadata current = selectedTemplate != null
                ? selectedTemplate
                : (getCachedTemplateId() == null ? null : StructureGroupScreen.find(getCachedTemplateId()));
            minecraft.setScreen(new BuildingMoreOptionsScreen(this, StructureGroupTool.isGroup(current)));
        }
    }
    
    /**
     * 供子界面更新连接通道设置
     */
    public static void updateConnectionLayer(boolean generateConnectionLayer) {
        // These static setters write straight into the cache without validation. confirmSelection
        // reads the cache on its next run, both for this instance and for any later one.
        cachedGenerateConnectionLayer = generateConnectionLayer;
    }
    
    /**
     * 获取缓存的连接通道设置
     */
    public static boolean getCachedConnectionLayer() {
        return cachedGenerateConnectionLayer;
    }
    
    /**
     * 供子界面更新建造时间
     */
    public static void updateBuildTime(long buildTime) {
        // Stored as given and written as the third field of the selection string.
        cachedBuildTime = buildTime;
    }
    
    /**
     * 获取缓存的建造时间
     */
    public static long getCachedBuildTime() {
        return cachedBuildTime;
    }
    
    /**
     * 供子界面更新地形检查设置
     */
    public static void updateTerrainCheck(boolean terrainCheck) {
        cachedTerrainCheck = terrainCheck;
    }
    
    /**
     * 获取缓存的地形检查设置
     */
    public static boolean getCachedTerrainCheck() {
        return cachedTerrainCheck;
    }
    
    /**
     * 供子界面更新暂停所有刷怪点设置
     */
    public static void updatePauseAllSpawnPoints(boolean pauseAllSpawnPoints) {
        cachedPauseAllSpawnPoints = pauseAllSpawnPoints;
    }
    
    /**
     * 获取缓存的暂停所有刷怪点设置
     */
    public static boolean getCachedPauseAllSpawnPoints() {
        return cachedPauseAllSpawnPoints;
    }
    
    /**
     * 供子界面更新全部占位符功能设置
     */
    public static void updatePreserveAllPlaceholders(boolean preserveAllPlaceholders) {
        cachedPreserveAllPlaceholders = preserveAllPlaceholders;
    }
    
    /**
     * 获取缓存的全部占位符功能设置
     */
    public static boolean getCachedPreserveAllPlaceholders() {
        return cachedPreserveAllPlaceholders;
    }
    
    /**
     * 供子界面更新是否使用模板预设建造时间
     */
    public static void updateUseTemplateBuildTime(boolean useTemplateBuildTime) {
        cachedUseTemplateBuildTime = useTemplateBuildTime;
    }
    
    /**
     * 获取缓存的模板预设建造时间设置
     */
    public static boolean getCachedUseTemplateBuildTime() {
        return cachedUseTemplateBuildTime;
    }
    
    /**
     * 供子界面更新建造时间开关
     */
    public static void updateEnableBuildTime(boolean enableBuildTime) {
        cachedEnableBuildTime = enableBuildTime;
    }
    
    /**
     * 获取缓存的建造时间开关
     */
    public static boolean getCachedEnableBuildTime() {
        return cachedEnableBuildTime;
    }
    
    /**
     * 供子界面更新调试模式开关
     */
    public static void updatePlacementDebug(boolean enabled) {
        cachedPlacementDebug = enabled;
    }
    
    /**
     * 获取缓存的调试模式开关
     */
    public static boolean getCachedPlacementDebug() {
        return cachedPlacementDebug;
    }
    
    /**
     * 供子界面更新道路生成开关
     */
    public static void updateGenerateRoads(boolean generateRoads) {
        cachedGenerateRoads = generateRoads;
    }
    
    /**
     * 获取缓存的道路生成开关
     */
    public static boolean getCachedGenerateRoads() {
        return cachedGenerateRoads;
    }
    
    /**
     * Pushes the current path, then appends one segment. For example, from "castles", clicking
     * "towers" leaves "castles" on the stack and makes the path "castles/towers".
     */
    private void navigateToFolder(String folderName) {
        pathStack.push(currentPath);
        currentPath = currentPath.isEmpty() ? folderName : currentPath + "/" + folderName;
        refreshTemplates();
        backButton.active = true;
        updateCachedPathState();
    }
    
    /**
     * With an empty term this shows the folder view. Otherwise it does a case-insensitive
     * substring match over every template's id, name, description and category, and folders never
     * appear in the results. Name, description and category are dereferenced without null checks.
     */
    private void filterTemplates() {
        String searchTerm = searchBox.getValue().toLowerCase();
        
        // 若模板列表仍在加载，直接渲染空集合，避免残留旧结果
        if (templatesLoading) {
            templateList.updateEntries(Collections.emptyList());
            return;
        }
        
        if (searchTerm.isEmpty()) {
            // 显示当前目录内容
            templateList.updateEntries(currentEntries);
        } else {
            // 全局搜索：搜索所有模板
            List<FileSystemEntry> allTemplates = new ArrayList<>();
            // Without a TemplateManager instance, a search shows an empty list.
            if (TemplateManager.getInstance() != null) {
                for (TemplateMetadata template : StructureGroupScreen.entries(overwriteMode)) {
                    // Resource templates are left out in overwrite mode, which matches
                    // confirmSelection's refusal to overwrite them.
                    if (overwriteMode && template.isResourceTemplate()) {
                        continue;
                    }
                    if ((template.getTemplateId() != null && template.getTemplateId().toLowerCase().contains(searchTerm)) ||
                        template.getName().toLowerCase().contains(searchTerm) ||
                        template.getDescription().toLowerCase().contains(searchTerm) ||
                        template.getCategory().toLowerCase().contains(searchTerm)) {
                        allTemplates.add(new TemplateEntry(template));
                    }
                }
            }
            templateList.updateEntries(allTemplates);
        }
    }
    
    /**
     * The entries are cleared first, so that while loading or without a manager the folder view
     * ends up empty.
     */
    private void refreshTemplates() {
        currentEntries.clear();
        if (templatesLoading) {
            templateList.updateEntries(Collections.emptyList());
            updateConfirmButtonState();
            return;
        }
        
        if (TemplateManager.getInstance() != null) {
            // 获取当前路径下的文件夹和模板
            Map<String, Set<String>> folderStructure = new HashMap<>();
            List<TemplateMetadata> templatesInCurrentPath = new ArrayList<>();
            
            // 分析所有模板的路径结构
            for (TemplateMetadata template : StructureGroupScreen.entries(overwriteMode)) {
                if (overwriteMode && template.isResourceTemplate()) {
                    continue;
                }
                String templatePath = template.getTemplateDirectory();
                
                // 处理路径为null、空字符串的情况
                if (templatePath == null || templatePath.isEmpty()) {
                    // 只在根目录显示
                    if (currentPath.isEmpty()) {
                        templatesInCurrentPath.add(template);
                    }
                    continue;
                }
                
                // 分解路径层级
                String[] pathParts = templatePath.split("/");
                String currentBuilder = "";
                
                for (String part : pathParts) {
                    String prevPath = currentBuilder;
                    currentBuilder = currentBuilder.isEmpty() ? part : currentBuilder + "/" + part;
                    
                    // 为每一级添加子文件夹关系
                    folderStructure.computeIfAbsent(prevPath, k -> new HashSet<>()).add(part);
                }
                
                // 检查模板是否直接在当前路径
                if (templatePath.equals(currentPath)) {
                    templatesInCurrentPath.add(template);
                }
            }
            
            // 添加当前路径下的子文件夹
            Set<String> subFolders = folderStructure.get(currentPath);
            if (subFolders != null) {
                for (String folderName : subFolders) {
                    currentEntries.add(new FolderEntry(folderName));
                }
            }
            
            // 添加当前路径下的模板
            for (TemplateMetadata template : templatesInCurrentPath) {
                currentEntries.add(new TemplateEntry(template));
            }
            
            // 排序：文件夹在前，然后按名称排序
            currentEntries.sort((a, b) -> {
                if (a.isFolder() != b.isFolder()) {
                    return a.isFolder() ? -1 : 1;
                }
                return a.getName().compareTo(b.getName());
            });
            
            LOGGER.debug("Current path: '{}', Found {} folders and {} templates", 
                currentPath, subFolders != null ? subFolders.size() : 0, templatesInCurrentPath.size());
        }
        
        // Always finishes through the filter, so an active search overrides the freshly built
        // folder view.
        filterTemplates();
    }

    
    /**
     * Takes the id from the selected row or the cached id, looks up its metadata, and then either
     * sends an overwrite request, opens the group screen, or stores the selection string. It does
     * nothing if either the id or the metadata is missing.
     */
    private void confirmSelection() {
        String templateId = resolveTemplateIdForConfirm();
        if (templateId == null) {
            return;
        }

        TemplateMetadata template = selectedTemplate;
        // With no selected row, the metadata is looked up again from the cached id.
        if (template == null && TemplateManager.getInstance() != null) {
            template = StructureGroupScreen.find(templateId);
        }
        if (template == null) {
            return;
        }

        // Overwrite sends the request, caches the id and resets the tool's save state. It then
        // shows a message and closes; onClose resets the save state a second time in this mode.
        if (overwriteMode) {
            if (template.isResourceTemplate()) {
                return;
            }
            ClientPacketHandler.sendBuildingToolOverwriteBuilding(templateId);
            cachedOverwriteTemplateId = templateId;
            BuildingToolItem.resetSaveState(toolStack);
            if (minecraft != null && minecraft.player != null) {
                minecraft.player.displayClientMessage(Component.translatable(
                    "message.hundred_years_war.building_overwrite_started",
                    template.getName()
                ).withStyle(ChatFormatting.GREEN), true);
            }
            onClose();
            return;
        }

        // Groups are not stored directly. The id is cached first so that returning to this screen
        // restores it. This path passes false to StructureGroupScreen, whereas the row's "..."
        // button passes true.
        if (StructureGroupTool.isGroup(template)) {
            setCachedTemplateId(templateId);
            minecraft.setScreen(new StructureGroupScreen(this, toolStack, template, false));
            return;
        }

        // Builds the string in the exact field order the constructor parses. Rotation comes from
        // the button, and the other fields come from the static caches, e.g.
        // "house|90|0|false|false|false|false|false|false|false|false".
        String selectedData = templateId + "|" + rotationButton.getValue() + "|" + cachedBuildTime + "|" +
            cachedGenerateConnectionLayer + "|" + cachedTerrainCheck + "|" + cachedPauseAllSpawnPoints + "|" +
            cachedPreserveAllPlaceholders + "|" + cachedUseTemplateBuildTime + "|" + cachedGenerateRoads + "|" +
            cachedEnableBuildTime + "|" + cachedPlacementDebug;
        BuildingToolItem.setSelectedTemplate(toolStack, selectedData);
        setCachedTemplateId(templateId);
        // Rotation is written to the cache only here, after a placement is confirmed.
        cachedRotation = rotationButton.getValue();
        if (minecraft != null && minecraft.player != null) {
            String displayName = template != null ? template.getName() : templateId;
            minecraft.player.displayClientMessage(
                Component.translatable("gui.hundred_years_war.building_place.template_selected")
                    .withStyle(ChatFormatting.GREEN)
                    .append(Component.literal(displayName).withStyle(ChatFormatting.GOLD)),
                true
            );
        }
        onClose();
    }

    @Override
    public void render(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Draws the window frame and title, then the clipped list and its status text, then the
        // selection details. super.render comes last so the buttons and search box paint on top.
        this.renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        
        // 主窗口背景
        int startX = (this.width - WINDOW_WIDTH) / 2;
        int startY = (this.height - WINDOW_HEIGHT) / 2;
        
        // 边框
        guiGraphics.fill(startX - 2, startY - 2, startX + WINDOW_WIDTH + 2, startY + WINDOW_HEIGHT + 2, -16777216);
        guiGraphics.fill(startX, startY, startX + WINDOW_WIDTH, startY + WINDOW_HEIGHT, -3750202);
        
        // 标题栏
        guiGraphics.fill(startX + 2, startY + 2, startX + WINDOW_WIDTH - 2, startY + 20, -11908534);
        guiGraphics.drawCenteredString(this.font, Component.translatable(overwriteMode
            ? "gui.hundred_years_war.building_save_mode.select_template"
            : "gui.hundred_years_war.building_place.select_template"), this.width / 2, startY + 7, -986896);
        
        // 搜索标签
        if (!searchBox.getValue().isEmpty()) {
            guiGraphics.drawString(this.font,
                Component.translatable("gui.hundred_years_war.building_place.global_search", searchBox.getValue()),
                startX + 10, startY + 50, -10444704);
        }
        
        // 模板列表边框
        guiGraphics.fill(startX + 8, startY + 53, startX + WINDOW_WIDTH - 8, startY + WINDOW_HEIGHT - 68, -1);
        guiGraphics.fill(startX + 9, startY + 54, startX + WINDOW_WIDTH - 9, startY + WINDOW_HEIGHT - 69, -16777216);
        guiGraphics.fill(startX + 10, startY + 55, startX + WINDOW_WIDTH - 10, startY + WINDOW_HEIGHT - 70, -2039584);
        
    // 模板列表
        if (templateList != null) {
            // 使用scissor剪裁，确保列表内容不越界
            guiGraphics.enableScissor(startX + 10, startY + 55, 
                startX + WINDOW_WIDTH - 10, startY + WINDOW_HEIGHT - 70);
            // The scissor keeps rows that are scrolled partly out of view from drawing over the
            // frame.
            templateList.render(guiGraphics, mouseX, mouseY, partialTick);
            guiGraphics.disableScissor();
            
            // The loading text takes priority over the empty text, because the list is always
            // empty while loading.
            if (templatesLoading) {
                guiGraphics.drawCenteredString(this.font, Component.literal("Loading templates..."), 
                    startX + WINDOW_WIDTH / 2, startY + WINDOW_HEIGHT / 2 - 5, -10461088);
            } else if (templateList.isEmpty()) {
                guiGraphics.drawCenteredString(this.font, Component.literal("No templates available"), 
                    startX + WINDOW_WIDTH / 2, startY + WINDOW_HEIGHT / 2 - 5, -10461088);
            }

        }
        
        // 显示选中模板信息
        if (selectedTemplate != null) {
            int infoY = startY + WINDOW_HEIGHT - 40;
            UIStyle.drawScrollingClippedString(guiGraphics, this.font, Component.translatable("gui.hundred_years_war.building_place.selected", selectedTemplate.getName()),
                startX + 10, infoY, WINDOW_WIDTH - 20, -986896, 1.0f);
            // For a group, this shows the template count and the min/max distance. The width of
            // WINDOW_WIDTH-135, which is 185 px, stops the text before the confirm button at
            // startX+205.
            if (StructureGroupTool.isGroup(selectedTemplate)) {
                StructureGroupDefinition definition = StructureGroupTool.definition(selectedTemplate);
                UIStyle.drawScrollingClippedString(guiGraphics, this.font, Component.translatable("gui.hundred_years_war.group.summary",
                    definition.templates().size(), definition.minDistance(), definition.maxDistance()), startX + 10, infoY + 10,
                    WINDOW_WIDTH - 135, -986896, 1.0f);
            } else {
                // For a single template, this shows its size and total block count side by side,
                // with the count at a fixed 90 px offset.
                guiGraphics.drawString(this.font,
                    Component.translatable("gui.hundred_years_war.building_place.size", selectedTemplate.getSize().toShortString()),
                    startX + 10, infoY + 10, -986896);
                guiGraphics.drawString(this.font,
                    Component.translatable("gui.hundred_years_war.building_place.block_count", selectedTemplate.getTotalBlocks()),
                    startX + 100, infoY + 10, -986896);
            }
        }

        
        // 渲染组件
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }


    @Override
    public boolean isPauseScreen() {
        // Keeps a singleplayer game running while the screen is open.
        return false;
    }

    @Override
    public void onClose() {
        // In overwrite mode, closing clears the tool's save state whether or not anything was
        // confirmed.
        if (overwriteMode) {
            BuildingToolItem.resetSaveState(toolStack);
        }
        super.onClose();
    }
    
    /**
     * The row model shared by folder and template rows; isFolder decides which subclass a row may
     * be cast to.
     */
    private abstract static class FileSystemEntry {
        abstract String getName();
        abstract boolean isFolder();
        abstract boolean matchesSearch(String search);
    }
    
    /**
     * The name holds one path segment, not a full path; navigateToFolder appends it to
     * currentPath.
     */
    private static class FolderEntry extends FileSystemEntry {
        private final String name;
        
        FolderEntry(String name) {
            this.name = name;
        }
        
        @Override
        String getName() {
            return name;
        }
        
        @Override
        boolean isFolder() {
            return true;
        }
        
        @Override
        boolean matchesSearch(String search) {
            // The search text is expected in lower case, since only the name side is lowercased.
            return search.isEmpty() || name.toLowerCase().contains(search);
        }
    }
    
    private static class TemplateEntry extends FileSystemEntry {
        private final TemplateMetadata template;
        
        TemplateEntry(TemplateMetadata template) {
            this.template = template;
        }
        
        @Override
        String getName() {
            return template.getName();
        }
        
        @Override
        boolean isFolder() {
            return false;
        }
        
        @Override
        boolean matchesSearch(String search) {
            // Uses the same fields and null handling as the inline match in filterTemplates.
            return search.isEmpty() || 
                   (template.getTemplateId() != null && template.getTemplateId().toLowerCase().contains(search)) ||
                   template.getName().toLowerCase().contains(search) ||
                   template.getDescription().toLowerCase().contains(search) ||
                   template.getCategory().toLowerCase().contains(search);
        }
        
        TemplateMetadata getTemplate() {
            return template;
        }
    }
    
    /**
     * An inner class, so selection changes write the outer selectedTemplate and refresh the outer
     * confirm button. Every row is 20 px tall.
     */
    private class TemplateListWidget extends AbstractSelectionList<TemplateListWidget.EntryWidget> {
        
        public TemplateListWidget(Minecraft minecraft, int width, int height, int x, int y) {
            // The superclass takes y and the row height but no x, so x is set afterwards.
            super(minecraft, width, height, y, 20);
            this.setX(x);
        }
        
        @Override
        protected int getScrollbarPosition() {
            // Places the scrollbar 6 px in from the list's right edge.
            return this.getX() + this.width - 6;
        }
        
        @Override
        public int getRowWidth() {
            // Rows are 15 px narrower than the list, which leaves room for the scrollbar.
            return this.width - 15;
        }
        
        @Override
        protected void updateWidgetNarration(@NotNull NarrationElementOutput narrationElementOutput) {
            if (this.getSelected() != null) {
                narrationElementOutput.add(NarratedElementType.TITLE, Component.literal("Selected: " + this.getSelected().entry.getName()));
            }
        }
        
    /**
     * Replaces every row with a new widget per entry, which also drops the cached button
     * coordinates of the old rows.
     */
    public void updateEntries(List<FileSystemEntry> entries) {
        this.clearEntries();
            for (FileSystemEntry entry : entries) {
            this.addEntry(new EntryWidget(entry));
            }
    }
    
        public int getEntryCount() {
            return children().size();
        }
        
        public boolean isEmpty() {
            return children().isEmpty();
        }

        /**
         * A null id or one with no matching template row ends in setSelected(null), which also
         * clears selectedTemplate. A match is scrolled into view.
         */
        public void selectTemplateById(String templateId) {
            if (templateId == null) {
        this.setSelected(null);
                return;
            }
            for (EntryWidget widget : children()) {
                if (!widget.entry.isFolder()) {
                    TemplateEntry templateEntry = (TemplateEntry) widget.entry;
                    if (templateId.equals(templateEntry.getTemplate().getTemplateId())) {
                        this.setSelected(widget);
                        ensureVisible(widget);
                        return;
                    }
                }
            }
            this.setSelected(null);
        }

        @Override
        public void setSelected(EntryWidget entry) {
            super.setSelected(entry);
            if (entry != null && !entry.entry.isFolder()) {
                selectedTemplate = ((TemplateEntry) entry.entry).getTemplate();
            } else {
                selectedTemplate = null;
            }
            updateConfirmButtonState();
        }
    
        /**
         * Each row keeps the "..." button rectangle from its last render, so clicks test the same
         * area that was drawn. A value of -1 means the row has not been rendered yet.
         */
        public class EntryWidget extends AbstractSelectionList.Entry<EntryWidget> {
        private final FileSystemEntry entry;
        private int cachedButtonX = -1;
        private int cachedButtonY = -1;
        private int cachedButtonWidth = 20;
        private int cachedButtonHeight = 12;
        
        public EntryWidget(FileSystemEntry entry) {
                this.entry = entry;
        }
        
        @Override
            public void render(@NotNull GuiGraphics guiGraphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean isHovered, float partialTick) {
            // 按钮区域检测
            boolean buttonHovered = false;
            if (!entry.isFolder() && !overwriteMode) {
                // 鼠标悬停在按钮上时不高亮整行
                int buttonX = left + width - cachedButtonWidth - 15;
                int buttonY = top + 2;
                // 更新缓存坐标，供点击使用（与渲染一致）
                cachedButtonX = buttonX;
                cachedButtonY = buttonY;
                buttonHovered = mouseX >= buttonX && mouseX <= buttonX + cachedButtonWidth &&
                               mouseY >= buttonY && mouseY <= buttonY + cachedButtonHeight;
            }
            
            // 背景 - 悬停时显示半透明高亮
            if (isHovered && !buttonHovered) {
                // The row highlight is skipped while the pointer is on the button, and stops 10 px
                // short of the right edge.
                guiGraphics.fill(left, top, left + width - 10, top + height, 0x40FFFFFF);
            }
            
            if (entry.isFolder()) {
                // 文件夹显示
                guiGraphics.drawString(font, Component.translatable("gui.hundred_years_war.building_place.folder_prefix", entry.getName()), left + 5, top + 5, 0xFF0066CC);
            } else {
                // 模板显示 - 两行布局为按钮留空间
                TemplateEntry templateEntry = (TemplateEntry) entry;
                TemplateMetadata template = templateEntry.getTemplate();
                
                // 第一行:模板名称
                Component nameText = StructureGroupTool.isGroup(template)
                    ? Component.translatable("gui.hundred_years_war.group.entry", template.getName())
                    : Component.literal(template.getName());
                // Both text lines are clipped to width-55, so they never run under the button.
                UIStyle.drawScrollingClippedString(guiGraphics, font, nameText, left + 5, top + 2, width - 55, -986896, 1.0f);
                
                // 第二行:详细信息(小字)
                String infoText = StructureGroupTool.isGroup(template)
                    ? template.getDescription()
                    : Component.translatable("gui.hundred_years_war.building_place.template_info",
                        template.getSize().toShortString(),
                        template.getTotalBlocks()).getString();
                UIStyle.drawScrollingClippedString(guiGraphics, font, Component.literal(infoText), left + 5, top + 11, width - 55, -6250336, 1.0f);
                
                // The coordinates were refreshed earlier in this same call, so the hover test
                // matches the drawn rectangle.
                if (!overwriteMode) {
                    // 渲染"..."按钮（统一使用缓存坐标，避免点击与渲染不一致）
                    buttonHovered = mouseX >= cachedButtonX && mouseX <= cachedButtonX + cachedButtonWidth &&
                                   mouseY >= cachedButtonY && mouseY <= cachedButtonY + cachedButtonHeight;
                    
                    // 按钮背景
                    guiGraphics.fill(cachedButtonX, cachedButtonY, 
                                   cachedButtonX + cachedButtonWidth, 
                                   cachedButtonY + cachedButtonHeight,
                                   buttonHovered ? UIStyle.LIST_BUTTON_COLOR_HOVER : -12566464);
                    guiGraphics.fill(cachedButtonX + 1, cachedButtonY + 1, 
                                   cachedButtonX + cachedButtonWidth - 1, 
                                   cachedButtonY + cachedButtonHeight - 1,
                                   buttonHovered ? -8355712 : -10461088);
                    
                    // 按钮文字
                    guiGraphics.drawCenteredString(font, "...", 
                                                 cachedButtonX + cachedButtonWidth / 2, 
                                                 cachedButtonY + 2, 
                                                 -986896);
                }
            }
            
            // The selected row is marked with a 2 px stripe on its left edge.
            if (TemplateListWidget.this.getSelected() == this) {
                    guiGraphics.fill(left, top, left + 2, top + height, -16744193);
            }
        }
        
        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            // Only the left button is handled; any other button returns false.
            if (button == 0) {
                if (!entry.isFolder()) {
                        TemplateEntry templateEntry = (TemplateEntry) entry;
                        TemplateMetadata template = templateEntry.getTemplate();

                        // Overwrite rows have no button, so any click on one simply selects it.
                        if (overwriteMode) {
                            TemplateListWidget.this.setSelected(this);
                            return true;
                        }
                        
                        // 即使按钮未渲染，也确保坐标有效
                        if (cachedButtonX < 0 || cachedButtonY < 0) {
                            // 计算按钮位置（模仿渲染逻辑）
                            int entryIndex = children().indexOf(this);
                            int entryTop = TemplateListWidget.this.getRowTop(entryIndex);
                            int entryLeft = TemplateListWidget.this.getX();
                            int entryWidth = TemplateListWidget.this.getRowWidth();
                            cachedButtonX = entryLeft + entryWidth - cachedButtonWidth - 15;
                            cachedButtonY = entryTop + 2;
                        }
                        
                        // 检查按钮区域（使用更大的点击范围）
                        boolean clickedButton = mouseX >= cachedButtonX - 2 && 
                                              mouseX <= cachedButtonX + cachedButtonWidth + 2 &&
                                              mouseY >= cachedButtonY - 2 && 
                                              mouseY <= cachedButtonY + cachedButtonHeight + 2;
                        
                        // The hit area is 2 px larger than the drawn button on every side, so a
                        // 20x12 button accepts clicks over 24x16.
                        if (clickedButton) {
                            // 打开模板属性或结构组界面
                            if (minecraft != null) {
                                // The row is selected and its id cached before leaving, so
                                // returning rebuilds the screen with the same choice.
                                TemplateListWidget.this.setSelected(this);
                                setCachedTemplateId(template.getTemplateId());
                                if (StructureGroupTool.isGroup(template)) {
                                    minecraft.setScreen(new StructureGroupScreen(BuildingPlaceScreen.this,
                                        toolStack, template, true));
                                } else {
                                    minecraft.setScreen(new TemplatePropertiesScreen(BuildingPlaceScreen.this, template.getTemplateId()));
                                }
                            }
                            return true;
                    } else {
                        // 选择模板
                            TemplateListWidget.this.setSelected(this);
                        return true;
                    }
                } else if (entry.isFolder()) {
                    // 进入文件夹（仅在非搜索状态下）
                        if (searchBox.getValue().isEmpty()) {
                            // Outside a search, clicking a folder enters it. During a search the
                            // click is still consumed but nothing happens.
                            navigateToFolder(entry.getName());
                    }
                        return true;
                }
            }
            return false;
        }
            
            /**
             * The row's x is the list's x, and its y is the row top found from its index.
             */
            private int getX() {
                return TemplateListWidget.this.getX();
            }
            
            private int getY() {
                return TemplateListWidget.this.getRowTop(TemplateListWidget.this.children().indexOf(this));
            }
        
        @Override
        @NotNull
        public Component getNarration() {
                return Component.literal(entry.getName());
            }
        }
    }

    /**
     * Locks the refresh, search and back controls and clears the selection. It empties the list
     * through refreshTemplates and then sends the request. templatesLoading is set first so every
     * step here sees the loading state.
     */
    private void requestTemplateMetadata() {
        templatesLoading = true;
        updateConfirmButtonState();
        if (refreshButton != null) {
            refreshButton.active = false;
        }
        if (searchBox != null) {
            searchBox.setEditable(false);
        }
        if (backButton != null) {
            backButton.active = false;
        }
        TemplateManager manager = TemplateManager.getInstance();
        // Client-side metadata is cleared only when there is no integrated server; in singleplayer
        // the existing metadata is kept.
        if (manager != null && (minecraft == null || !minecraft.hasSingleplayerServer())) {
            manager.clearClientMetadata();
        }
        if (templateList != null) {
            // This clears selectedTemplate but not the cached id, so a later list update can
            // restore the choice.
            templateList.setSelected(null);
        }
        refreshTemplates();
        ClientPacketHandler.sendTemplateListRequest();
    }

    /**
     * 根据缓存的模板ID恢复选择
     */
    private void restoreCachedSelection() {
        // The cached template is re-selected only if it still exists and, in overwrite mode, is
        // not a resource template.
        String cachedId = getCachedTemplateId();
        if (cachedId != null && TemplateManager.getInstance() != null && templateList != null) {
            TemplateMetadata metadata = StructureGroupScreen.find(cachedId);
            if (metadata != null && !(overwriteMode && metadata.isResourceTemplate())) {
                selectedTemplate = metadata;
                // If no row in the current view has this id, this call clears selectedTemplate
                // again. Confirm and more-options then fall back to looking up the cached id.
                templateList.selectTemplateById(cachedId);
            }
        }
        updateConfirmButtonState();
    }

    public void onTemplateListUpdated() {
        onTemplateListUpdated("");
    }

    /**
     * Chooses what to select in order: the id passed in, then the previously selected template's
     * id, then the cached id. For example, a call with "" right after a request, when
     * selectedTemplate is null, restores the cached id.
     */
    public void onTemplateListUpdated(String selectedTemplateId) {
        templatesLoading = false;
        if (refreshButton != null) {
            refreshButton.active = true;
        }
        if (searchBox != null) {
            searchBox.setEditable(true);
        }
        TemplateManager manager = TemplateManager.getInstance();
        TemplateMetadata targetSelection = null;
        if (manager != null) {
            // A passed id replaces the cached id only when it resolves to a template.
            if (selectedTemplateId != null && !selectedTemplateId.isEmpty()) {
                targetSelection = StructureGroupScreen.find(selectedTemplateId);
                if (targetSelection != null) {
                    setCachedTemplateId(selectedTemplateId);
                }
            }
            if (targetSelection == null && selectedTemplate != null) {
                targetSelection = StructureGroupScreen.find(selectedTemplate.getTemplateId());
            }
            String cachedId = getCachedTemplateId();
            if (targetSelection == null && cachedId != null) {
                targetSelection = StructureGroupScreen.find(cachedId);
            }
        }
        // A resource template cannot be a target in overwrite mode, so it leaves nothing selected.
        if (overwriteMode && targetSelection != null && targetSelection.isResourceTemplate()) {
            targetSelection = null;
        }
        // The selection is set before the list is rebuilt, then matched to a row. If the template
        // sits in a different folder, the match fails and selectedTemplate is cleared, while the
        // cached id stays.
        selectedTemplate = targetSelection;
        updateConfirmButtonState();
        refreshTemplates();
        if (selectedTemplate != null && templateList != null) {
            templateList.selectTemplateById(selectedTemplate.getTemplateId());
        }
        if (backButton != null) {
            // Back is re-enabled only here, after loading ends, based on whether there is a parent
            // path and no search is active.
            backButton.active = !pathStack.isEmpty() && (searchBox == null || searchBox.getValue().isEmpty());
        }
    }

    @Override
    public void removed() {
        // Saves the path whenever the screen is replaced or closed, so the next instance opens in
        // the same folder.
        updateCachedPathState();
        super.removed();
    }

    /**
     * Rebuilds pathStack from the cached path so that back climbs one level at a time. For
     * example, "a/b/c" pushes "", then "a", then "a/b", and the first back returns to "a/b".
     */
    private void applyCachedPath() {
        String cachedPath = overwriteMode ? cachedOverwriteCurrentPath : cachedCurrentPath;
        currentPath = cachedPath == null ? "" : cachedPath;
        pathStack.clear();
        if (currentPath.isEmpty()) {
            return;
        }
        String[] parts = currentPath.split("/");
        // A single segment has only the root as its parent.
        if (parts.length == 1) {
            pathStack.push("");
            return;
        }
        String current = "";
        for (int i = 0; i < parts.length - 1; i++) {
            pathStack.push(current);
            current = current.isEmpty() ? parts[i] : current + "/" + parts[i];
        }
        pathStack.push(current);
    }

    private void updateCachedPathState() {
        if (overwriteMode) {
            cachedOverwriteCurrentPath = currentPath == null ? "" : currentPath;
        } else {
            cachedCurrentPath = currentPath == null ? "" : currentPath;
        }
    }

    /**
     * Confirm is enabled when nothing is loading and a template is current. In overwrite mode that
     * template must also be neither a group nor a resource template. Rotation is disabled for
     * groups, and more-options is disabled while loading.
     */
    private void updateConfirmButtonState() {
        if (confirmButton == null) {
            return;
        }
        TemplateMetadata current = selectedTemplate != null
            ? selectedTemplate
            : (getCachedTemplateId() == null ? null : StructureGroupScreen.find(getCachedTemplateId()));
        boolean group = StructureGroupTool.isGroup(current);
        confirmButton.active = !templatesLoading && current != null && (!overwriteMode || (!group && !current.isResourceTemplate()));
        if (rotationButton != null) {
            rotationButton.active = !group;
        }
        if (moreOptionsButton != null) {
            moreOptionsButton.active = !templatesLoading;
        }
    }

    /**
     * A selected row takes precedence over the cached id, which covers a template chosen earlier
     * but not shown in the current view.
     */
    private String resolveTemplateIdForConfirm() {
        if (selectedTemplate != null) {
            return selectedTemplate.getTemplateId();
        }
        return getCachedTemplateId();
    }

    /**
     * Each mode reads its own cache, so an id chosen in one mode never preselects a template in
     * the other.
     */
    private String getCachedTemplateId() {
        return overwriteMode ? cachedOverwriteTemplateId : cachedTemplateId;
    }

    private void setCachedTemplateId(String templateId) {
        if (overwriteMode) {
            cachedOverwriteTemplateId = templateId;
        } else {
            cachedTemplateId = templateId;
        }
    }
}
