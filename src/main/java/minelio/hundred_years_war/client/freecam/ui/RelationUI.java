/*
 * Shows the player's relation to every other player and team and lets them change and submit those
 * relations. The constructor asks the server for relation data. The data arrives either through
 * onRelationDataUpdate or from the cache that init reads, and applyRelationData rebuilds
 * playerInfoList from it. updateFilteredPlayerList groups and filters that list into display
 * order, and updatePlayerList turns the result into list-widget entries; the search box reruns
 * both. Edits go through onRelationChanged, which marks rows changed and sets hasChanges.
 * applyChanges sends only the changed rows. While hasChanges is set, incoming server data is
 * ignored so local edits survive.
 */
package minelio.hundred_years_war.client.freecam.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.client.screen.HywScreen;
import minelio.hundred_years_war.main.network.packets.RelationResponsePacket;
import minelio.hundred_years_war.main.network.packets.RelationUpdatePacket;
import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.RelationSystem;

/**
 * 关系设置界面
 * 允许玩家设置与其他玩家的关系
 */
public class RelationUI extends HywScreen {
    /**
     * Fixed window size in pixels; init centers the window on the current screen size and fits the
     * list between the search box and the bottom buttons.
     */
    private static final int WINDOW_WIDTH = 300;
    private static final int WINDOW_HEIGHT = 250;
    private static final int SEARCH_BOX_HEIGHT = 20;
    private static final int PLAYER_ITEM_HEIGHT = 24;
    private static final int PLAYER_LIST_HEIGHT = 150;

    /**
     * Top-left corner of the centered window, computed in init and read again by render, so both
     * always draw from the same origin after a resize.
     */
    private int leftPos;
    private int topPos;

    private EditBox searchBox;
    private PlayerRelationListWidget playerListWidget;
    private String searchText = "";
    /**
     * Full, unfiltered rows (personal, team and self) rebuilt by applyRelationData;
     * onRelationChanged edits these rows and applyChanges reads them, so an edit survives even
     * when its row is hidden by the search.
     */
    private List<PlayerRelationInfo> playerInfoList = new ArrayList<>();
    /**
     * Display order produced by updateFilteredPlayerList; updatePlayerList adds one widget entry
     * per element in this order, so a position here equals that entry's widget index.
     */
    private List<PlayerRelationInfo> filteredPlayerInfoList = new ArrayList<>();

    // 应用按钮
    private CustomButton applyButton;
    /**
     * Set by every relation edit and cleared only when fresh data is applied; while true it blocks
     * server data in onRelationDataUpdate and init, and makes onClose ask before discarding.
     */
    private boolean hasChanges = false;

    /**
     * 玩家关系信息类
     */
    public static class PlayerRelationInfo {
        /**
         * For TEAM rows this field holds the team's UUID, which is how team rows are matched
         * against the packet's team map keys.
         */
        private final UUID playerUUID;
        private final String playerName;
        private RelationSystem.RelationType myRelation;
        private final RelationSystem.RelationType theirRelation;
        /**
         * Records whether myRelation was changed through setMyRelation since the last reset;
         * applyChanges sends only rows with this flag set.
         */
        private boolean hasChanged = false;
        private final PlayerRelationListEntry.EntryType entryType;

        public PlayerRelationInfo(UUID playerUUID, String playerName,
                                 RelationSystem.RelationType myRelation,
                                 RelationSystem.RelationType theirRelation) {
            // Rows built without an explicit type are personal player rows.
            this(playerUUID, playerName, myRelation, theirRelation, PlayerRelationListEntry.EntryType.PERSONAL);
        }

        public PlayerRelationInfo(UUID playerUUID, String playerName,
                                 RelationSystem.RelationType myRelation,
                                 RelationSystem.RelationType theirRelation,
                                 PlayerRelationListEntry.EntryType entryType) {
            this.playerUUID = playerUUID;
            this.playerName = playerName;
            this.myRelation = myRelation;
            this.theirRelation = theirRelation;
            this.entryType = entryType;
        }

        public UUID getPlayerUUID() {
            return playerUUID;
        }

        public String getPlayerName() {
            return playerName;
        }

        public RelationSystem.RelationType getMyRelation() {
            return myRelation;
        }

        /**
         * Setting the value a row already has is a no-op: for example, CONTROL to CONTROL leaves
         * hasChanged as it was, so the row is not sent.
         */
        public void setMyRelation(RelationSystem.RelationType relation) {
            if (this.myRelation != relation) {
                this.myRelation = relation;
                this.hasChanged = true;
            }
        }

        public RelationSystem.RelationType getTheirRelation() {
            return theirRelation;
        }

        public boolean hasChanged() {
            return hasChanged;
        }

        public void resetChanged() {
            this.hasChanged = false;
        }

        public PlayerRelationListEntry.EntryType getEntryType() {
            return entryType;
        }
    }

    /**
     * The request goes out before init runs. The reply either reaches onRelationDataUpdate later
     * or is already cached when init calls getLatestRelationData.
     */
    public RelationUI() {
        super(Component.translatable("ui.hundred_years_war.relation_ui"));
        HywLogger.relationUiInfo(HywLogger.LOGGER, "RelationUI requesting relation data");
        ClientPacketHandler.requestRelationData();
    }

    /**
     * 接收到关系数据时的回调方法
     */
    public void onRelationDataUpdate(RelationResponsePacket packet) {
        // Server data is dropped while the user has unsent edits, so a refresh cannot overwrite
        // their choices before they apply or discard them.
        if (this.hasChanges) {
            return;
        }
        this.applyRelationData(packet, false);
    }

    /**
     * 应用关系数据
     */
    private void applyRelationData(RelationResponsePacket packet, boolean showAppliedMessage) {
        // 清空旧数据
        playerInfoList.clear();

        // Replaces the whole list: first personal rows from the relation map, then team rows from
        // the team map, then a self row if needed; every row starts unchanged. This reads
        // Minecraft.getInstance().player, so it expects a local player to exist.
        String currentPlayerName = Minecraft.getInstance().player.getName().getString();
        UUID currentPlayerUUID = Minecraft.getInstance().player.getUUID();

        HywLogger.relationUiInfo(HywLogger.LOGGER, "RelationUI applying relation data: players={}, teams={}, currentPlayer={}",
                packet.getRelationInfoMap().size(), packet.getTeamInfoMap().size(), currentPlayerName);

        // 添加玩家
        for (java.util.Map.Entry<UUID, RelationResponsePacket.RelationInfo> entry : packet.getRelationInfoMap().entrySet()) {
            RelationResponsePacket.RelationInfo info = entry.getValue();
            // Each personal row uses the relation map key as its UUID and keeps both directions of
            // the relation; only myRelation can be edited later.
            PlayerRelationInfo playerInfo = new PlayerRelationInfo(
                entry.getKey(),
                info.getPlayerName(),
                info.getMyRelation(),
                info.getTheirRelation(),
                PlayerRelationListEntry.EntryType.PERSONAL
            );
            playerInfo.resetChanged();
            playerInfoList.add(playerInfo);
        }

        // 添加团队信息
        for (java.util.Map.Entry<UUID, RelationResponsePacket.TeamInfo> entry : packet.getTeamInfoMap().entrySet()) {
            RelationResponsePacket.TeamInfo info = entry.getValue();

            RelationSystem.RelationType theirRelation = info.getTheirRelation();

            // Team rows go into the same list as players, marked TEAM, with the team UUID in the
            // player UUID slot.
            PlayerRelationInfo teamInfo = new PlayerRelationInfo(
                entry.getKey(),
                info.getTeamName(),
                info.getMyRelation(),
                theirRelation,
                PlayerRelationListEntry.EntryType.TEAM
            );
            teamInfo.resetChanged();
            playerInfoList.add(teamInfo);
        }

        // 添加玩家自己
        boolean selfExists = false;
        // The self row is detected by display name among personal rows, not by UUID.
        for (PlayerRelationInfo info : playerInfoList) {
            if (info.getEntryType() == PlayerRelationListEntry.EntryType.PERSONAL &&
                info.getPlayerName().equals(currentPlayerName)) {
                selfExists = true;
                break;
            }
        }
        if (!selfExists) {
            // If the server did not list the current player, they are added with CONTROL in both
            // directions so they always appear in the list.
            PlayerRelationInfo selfInfo = new PlayerRelationInfo(
                currentPlayerUUID,
                currentPlayerName,
                RelationSystem.RelationType.CONTROL,
                RelationSystem.RelationType.CONTROL,
                PlayerRelationListEntry.EntryType.PERSONAL
            );
            selfInfo.resetChanged();
            playerInfoList.add(selfInfo);
        }

        // 更新过滤列表并刷新UI
        updateFilteredPlayerList();
        // Data can arrive before init has created the widget; in that case only the filtered list
        // is prepared, and init builds the entries from it later.
        if (playerListWidget != null) {
            updatePlayerList();
        }

        // The rows were all just rebuilt as unchanged, so the screen-level flag is cleared to
        // match.
        this.hasChanges = false;
        updateApplyButton();

        // Both callers in this class pass false, so the chat message is not shown on these paths.
        if (showAppliedMessage) {
            this.minecraft.gui.getChat().addMessage(Component.translatable("message.hundred_years_war.relation_settings_updated"));
        }
    }

    @Override
    protected void init() {
        super.init();

        // Centers the window on the screen; for example, a width of 854 gives (854 - 300) / 2 =
        // 277.
        this.leftPos = (this.width - WINDOW_WIDTH) / 2;
        this.topPos = (this.height - WINDOW_HEIGHT) / 2;

        int contentLeft = UIStyle.getContentLeft(this.leftPos);
        int contentRight = UIStyle.getContentRight(this.leftPos, WINDOW_WIDTH);
        int contentTop = UIStyle.getContentTop(this.topPos);
        int buttonY = UIStyle.getBottomButtonY(this.topPos, WINDOW_HEIGHT);

        // The NPC relations button sits at the top right of the content area and opens
        // NpcRelationsScreen with this screen as its parent.
        this.addRenderableWidget(new CustomButton(
            contentRight - 76, contentTop - 4, 76, 16,
            Component.translatable("relation.npc.title"),
            button -> this.minecraft.setScreen(new NpcRelationsScreen(this))
        ));
        int searchBoxY = contentTop + 16;
        int playerListTop = searchBoxY + SEARCH_BOX_HEIGHT + 6;
        // The list fills the space between the search box and the bottom buttons, with a floor of
        // one row; if that space works out to 10 pixels, the height becomes 24.
        int playerListHeight = Math.max(PLAYER_ITEM_HEIGHT, buttonY - 6 - playerListTop);

        // 搜索框
        this.searchBox = new EditBox(this.font, contentLeft, searchBoxY,
            contentRight - contentLeft, SEARCH_BOX_HEIGHT, Component.translatable("ui.hundred_years_war.search"));
        this.searchBox.setMaxLength(50);
        this.searchBox.setBordered(true);
        this.searchBox.setVisible(true);
        this.searchBox.setTextColor(0xFFFFFF);
        // The previous search text is restored so a re-init after a resize keeps the filter. It is
        // set before the responder is attached, so restoring it does not run the search callback.
        this.searchBox.setValue(this.searchText);
        this.searchBox.setResponder(this::onSearchTextChanged);
        this.addRenderableWidget(searchBox);

        // 玩家列表
        this.playerListWidget = new PlayerRelationListWidget(this.minecraft,
            contentRight - contentLeft, playerListHeight,
            playerListTop, playerListTop + playerListHeight, PLAYER_ITEM_HEIGHT);
        this.playerListWidget.setLeftPos(contentLeft);
        // Builds entries from whatever playerInfoList already holds; this may be empty if no data
        // has arrived yet.
        updateFilteredPlayerList();
        updatePlayerList();
        // The list is registered only for input; render draws it explicitly before super.render,
        // so it is not drawn a second time.
        this.addWidget(playerListWidget);

        // 应用按钮
        this.applyButton = new CustomButton(contentLeft, buttonY, 60, 20,
            Component.translatable("ui.hundred_years_war.apply"), button -> applyChanges());
        // The apply button starts active, and updateApplyButton only ever sets it active, so it
        // can be pressed with no edits and then sends an update with no entries.
        this.applyButton.active = true;
        this.addRenderableWidget(this.applyButton);

        // 返回按钮
        this.addRenderableWidget(new CustomButton(contentRight - 60, buttonY, 60, 20,
            Component.translatable("ui.hundred_years_war.back"), button -> {
                this.onClose();
            }));

        // Cached data is applied only when there are no local edits. init also runs again when
        // this screen is shown after the confirm dialog or an NPC screen, and this check keeps the
        // edits from being overwritten then.
        RelationResponsePacket cachedRelationData = ClientPacketHandler.getLatestRelationData();
        if (cachedRelationData != null && !this.hasChanges) {
            HywLogger.relationUiInfo(HywLogger.LOGGER, "RelationUI init consuming cached relation data: players={}, teams={}",
                    cachedRelationData.getRelationInfoMap().size(), cachedRelationData.getTeamInfoMap().size());
            this.applyRelationData(cachedRelationData, false);
        } else {
            HywLogger.relationUiInfo(HywLogger.LOGGER, "RelationUI init has no cached relation data yet");
        }
    }

    /**
     * 更新应用按钮的状态
     */
    private void updateApplyButton() {
        // Only ever sets the button active and never disables it; the null check covers calls made
        // before init has created the button.
        if (applyButton != null) {
            applyButton.active = true;
        }
    }

    /**
     * 应用更改
     */
    private void applyChanges() {
        // 创建关系更新包
        RelationUpdatePacket updatePacket = new RelationUpdatePacket();

        // Only rows flagged as changed are sent. Team rows go out under their team UUID, and
        // members changed through a team edit go out individually. After sending, the screen
        // switches straight to CustomUI, bypassing onClose, so no unsaved-changes prompt appears.
        for (PlayerRelationInfo info : playerInfoList) {
            if (info.hasChanged()) {
                updatePacket.addRelationUpdate(info.getPlayerUUID(), info.getMyRelation());
            }
        }

        // 发送到服务器
        ClientPacketHandler.sendRelationUpdate(updatePacket);

        // 显示正在应用的消息
        this.minecraft.gui.getChat().addMessage(Component.translatable("message.hundred_years_war.applying_relation_settings"));

        // 关闭界面
        this.minecraft.setScreen(new CustomUI());
    }

    /**
     * 更新过滤后的玩家列表
     * 团队成员显示在团队下方
     */
    private void updateFilteredPlayerList() {
        // 按类型分组：团队信息、团队成员、个人
        java.util.Map<UUID, PlayerRelationInfo> teamInfoMap = new java.util.HashMap<>();
        // Three buckets: team rows keyed by team UUID, member lists per team, and players in no
        // team. Team membership comes from the cached packet's team member maps, not from
        // playerInfoList.
        java.util.Map<UUID, List<PlayerRelationInfo>> teamMembersMap = new java.util.HashMap<>();
        List<PlayerRelationInfo> soloPlayers = new ArrayList<>();

        // With no cached packet, no membership can be found, so every personal row lands in
        // soloPlayers.
        RelationResponsePacket relationData = ClientPacketHandler.getLatestRelationData();
        Minecraft.getInstance().player.getName().getString();

        // 第一遍：识别团队信息
        for (PlayerRelationInfo info : playerInfoList) {
            if (info.getEntryType() == PlayerRelationListEntry.EntryType.TEAM) {
                teamInfoMap.put(info.getPlayerUUID(), info);
                // Every team gets a member list, possibly empty, so the build step can always look
                // one up.
                teamMembersMap.computeIfAbsent(info.getPlayerUUID(), k -> new ArrayList<>());
            } else {
                // 检查该玩家是否属于某个团队
                boolean belongsToTeam = false;

                if (relationData != null) {
                    for (java.util.Map.Entry<UUID, RelationResponsePacket.TeamInfo> teamEntry : relationData.getTeamInfoMap().entrySet()) {
                        UUID teamUUID = teamEntry.getKey();
                        RelationResponsePacket.TeamInfo teamInfo = teamEntry.getValue();

                        // 检查该玩家是否是团队成员
                        if (teamInfo.getMembers().containsKey(info.getPlayerUUID())) {
                            // 添加到对应团队的成员列表
                            teamMembersMap.computeIfAbsent(teamUUID, k -> new ArrayList<>()).add(info);
                            // The first team found in the map's iteration order claims the player,
                            // and the search stops, so a player listed in several teams appears
                            // only once.
                            belongsToTeam = true;
                            break;
                        }
                    }
                }

                if (!belongsToTeam) {
                    soloPlayers.add(info);
                }
            }
        }

        // 应用搜索过滤
        if (!searchText.isEmpty()) {
            // Matching is a case-insensitive substring test. Locale.ROOT keeps the lowercasing
            // independent of the user's locale, which matters for letters such as the Turkish
            // dotted i.
            String searchLower = searchText.toLowerCase(java.util.Locale.ROOT);

            // 过滤单个玩家
            List<PlayerRelationInfo> filteredSoloPlayers = soloPlayers.stream()
                .filter(info -> info.getPlayerName().toLowerCase(java.util.Locale.ROOT).contains(searchLower))
                .collect(java.util.stream.Collectors.toList());

            // 过滤团队（搜索团队名或团队成员名）
            java.util.Set<UUID> teamsWithMatchingMembers = new java.util.HashSet<>();
            java.util.Map<UUID, List<PlayerRelationInfo>> filteredTeamMembersMap = new java.util.HashMap<>();

            for (java.util.Map.Entry<UUID, List<PlayerRelationInfo>> entry : teamMembersMap.entrySet()) {
                UUID teamUUID = entry.getKey();
                List<PlayerRelationInfo> members = entry.getValue();

                // 过滤团队成员
                List<PlayerRelationInfo> filteredMembers = members.stream()
                    .filter(info -> info.getPlayerName().toLowerCase(java.util.Locale.ROOT).contains(searchLower))
                    .collect(java.util.stream.Collectors.toList());

                // Teams with no matching members are left out of the filtered member map. A team
                // whose name matches but whose members don't is therefore shown alone: searching
                // "red" shows team "Red" but hides its member "Bob".
                if (!filteredMembers.isEmpty()) {
                    filteredTeamMembersMap.put(teamUUID, filteredMembers);
                    teamsWithMatchingMembers.add(teamUUID);
                }
            }

            // 团队显示条件：团队名匹配 或 有匹配的成员
            java.util.Map<UUID, PlayerRelationInfo> filteredTeamInfoMap = teamInfoMap.entrySet().stream()
                .filter(entry -> {
                    PlayerRelationInfo info = entry.getValue();
                    UUID teamUUID = entry.getKey();
                    return info.getPlayerName().toLowerCase(java.util.Locale.ROOT).contains(searchLower) ||
                           teamsWithMatchingMembers.contains(teamUUID);
                })
                .collect(java.util.stream.Collectors.toMap(
                    java.util.Map.Entry::getKey,
                    java.util.Map.Entry::getValue
                ));

            // The buckets are replaced by their filtered forms so the build step below serves both
            // the searched and unsearched cases.
            soloPlayers = filteredSoloPlayers;
            teamInfoMap = filteredTeamInfoMap;
            teamMembersMap = filteredTeamMembersMap;
        }

        // 构建最终列表：个人 -> (团队 -> 成员)
        filteredPlayerInfoList = new ArrayList<>();

        // 添加单个玩家
        filteredPlayerInfoList.addAll(soloPlayers);

        // 添加团队和成员
        for (java.util.Map.Entry<UUID, PlayerRelationInfo> teamEntry : teamInfoMap.entrySet()) {
            UUID teamUUID = teamEntry.getKey();
            PlayerRelationInfo teamInfo = teamEntry.getValue();

            // Solo players come first, in playerInfoList order, then each team row followed
            // directly by its members. Team order follows hash-map iteration, so it need not match
            // the packet's order.
            filteredPlayerInfoList.add(teamInfo);

            // 添加该团队的成员
            if (teamMembersMap.containsKey(teamUUID)) {
                filteredPlayerInfoList.addAll(teamMembersMap.get(teamUUID));
            }
        }

        HywLogger.relationUiInfo(HywLogger.LOGGER, "RelationUI filtered relation list: source={}, filtered={}, solo={}, teams={}, search='{}'",
                playerInfoList.size(), filteredPlayerInfoList.size(), soloPlayers.size(), teamInfoMap.size(), searchText);
    }

    /**
     * 更新玩家列表
     */
    private void updatePlayerList() {
        // Rebuilds every widget entry from filteredPlayerInfoList, then a second pass tells the
        // widget which entry indices belong to each team. Does nothing before init has created the
        // widget.
        if (playerListWidget != null) {
            playerListWidget.clearEntries();

            String currentPlayerName = Minecraft.getInstance().player.getName().getString();

            // 请求最新的团队数据
            ClientPacketHandler.requestTeamData();

            // 获取当前玩家的团队UUID
            UUID currentPlayerTeamUUID = null;
            // A team-data request goes out on every rebuild, including each search keystroke. The
            // own-team check uses whatever team data is already cached, so a reply only affects
            // later rebuilds.
            if (ClientPacketHandler.getLatestTeamData() != null) {
                currentPlayerTeamUUID = ClientPacketHandler.getLatestTeamData().getTeamUUID();
            }

            // 记录每个团队条目的索引，用于设置成员关系
            java.util.Map<UUID, Integer> teamIndexMap = new java.util.HashMap<>();
            java.util.Map<UUID, List<Integer>> teamMembersMap = new java.util.HashMap<>();

            // 添加所有条目（团队和个人）
            for (int i = 0; i < filteredPlayerInfoList.size(); i++) {
                PlayerRelationInfo info = filteredPlayerInfoList.get(i);

                // 检查是否需要隐藏按钮（与自己或自己团队）
                boolean isSelf = info.getEntryType() == PlayerRelationListEntry.EntryType.PERSONAL &&
                                info.getPlayerName().equals(currentPlayerName);

                // Your own team is recognised by UUID against the cached team data; with no team
                // data cached, no team row counts as your own.
                boolean isOwnTeam = info.getEntryType() == PlayerRelationListEntry.EntryType.TEAM &&
                                   currentPlayerTeamUUID != null &&
                                   info.getPlayerUUID().equals(currentPlayerTeamUUID);

                PlayerRelationListEntry entry = PlayerRelationListEntry.createForRelationUI(
                    info.getPlayerName(),
                    info.getPlayerUUID(),
                    info.getMyRelation(),
                    info.getTheirRelation(),
                    playerListWidget,
                    this::onRelationChanged,
                    info.getEntryType()
                );

                // 如果是自己或自己团队，隐藏按钮
                if (isSelf || isOwnTeam) {
                    // The relation button is hidden on your own row and your own team's row, so
                    // those relations cannot be edited here.
                    entry.hideRelationButton();
                }

                // Entries were cleared and are added one per row in list order, so the index
                // returned here equals i. The member pass below relies on that when it stores i.
                int entryIndex = playerListWidget.addEntry(entry);

                // 如果是团队条目，记录其索引
                if (info.getEntryType() == PlayerRelationListEntry.EntryType.TEAM) {
                    teamIndexMap.put(info.getPlayerUUID(), entryIndex);
                    teamMembersMap.put(info.getPlayerUUID(), new ArrayList<>());
                }
            }

            // 第二遍：建立团队成员关系
            RelationResponsePacket relationData = ClientPacketHandler.getLatestRelationData();
            if (relationData != null) {
                // 遍历所有玩家条目，找出属于哪个团队
                for (int i = 0; i < filteredPlayerInfoList.size(); i++) {
                    PlayerRelationInfo info = filteredPlayerInfoList.get(i);

                    // 只处理个人条目
                    if (info.getEntryType() == PlayerRelationListEntry.EntryType.PERSONAL) {
                        // 查找该玩家所属的团队
                        for (java.util.Map.Entry<UUID, RelationResponsePacket.TeamInfo> teamEntry : relationData.getTeamInfoMap().entrySet()) {
                            UUID teamUUID = teamEntry.getKey();
                            RelationResponsePacket.TeamInfo teamInfo = teamEntry.getValue();

                            // 检查该玩家是否是团队成员
                            if (teamInfo.getMembers().containsKey(info.getPlayerUUID())) {
                                // 记录这个成员属于该团队
                                if (teamIndexMap.containsKey(teamUUID)) {
                                    // Member indices are recorded only for teams that have a
                                    // displayed row; a member whose team row is filtered out gets
                                    // no team link.
                                    teamMembersMap.get(teamUUID).add(i);
                                }
                                // The first team found wins, the same rule
                                // updateFilteredPlayerList uses, so grouping and member links
                                // agree.
                                break;
                            }
                        }
                    }
                }

                // 设置所有团队的成员列表
                for (java.util.Map.Entry<UUID, List<Integer>> entry : teamMembersMap.entrySet()) {
                    UUID teamUUID = entry.getKey();
                    List<Integer> memberIndices = entry.getValue();
                    // Every displayed team receives a list, empty if none of its members are
                    // shown. When no relation data is cached, no team membership is set.
                    playerListWidget.setTeamMembers(teamUUID, memberIndices);
                }
            }

            HywLogger.relationUiInfo(HywLogger.LOGGER, "RelationUI rebuilt list widget: entries={}, filtered={}, teams={}, relationDataPresent={}",
                    playerListWidget.children().size(), filteredPlayerInfoList.size(), teamIndexMap.size(), relationData != null);
        }
    }

    /**
     * 关系改变回调
     * 当修改团队的关系时，同步更新该团队所有成员的关系
     */
    private void onRelationChanged(UUID playerUUID, RelationSystem.RelationType newRelation) {
        // 找到对应的条目
        for (PlayerRelationInfo info : playerInfoList) {
            // Called by list entries when the user picks a relation. The first row with this UUID
            // is updated. For a team row, the same relation is copied to every member row and to
            // its visible entry, because member entries are separate widgets that would otherwise
            // keep showing the old value.
            if (info.getPlayerUUID().equals(playerUUID)) {
                // 更新该条目的关系
                info.setMyRelation(newRelation);

                // 如果是团队条目，同步更新该团队所有成员的关系
                if (info.getEntryType() == PlayerRelationListEntry.EntryType.TEAM) {
                    RelationResponsePacket relationData = ClientPacketHandler.getLatestRelationData();

                    // 找到该团队的所有成员
                    if (relationData != null && relationData.getTeamInfoMap().containsKey(playerUUID)) {
                        RelationResponsePacket.TeamInfo teamInfo = relationData.getTeamInfoMap().get(playerUUID);

                        // 更新所有成员的关系
                        for (UUID memberUUID : teamInfo.getMembers().keySet()) {
                            // Members not present in playerInfoList are skipped. Members hidden by
                            // the search are still updated in the data, and
                            // updateMemberEntryRelation simply finds no entry for them.
                            for (PlayerRelationInfo memberInfo : playerInfoList) {
                                if (memberInfo.getPlayerUUID().equals(memberUUID)) {
                                    memberInfo.setMyRelation(newRelation);
                                    // 同时更新UI中的条目
                                    updateMemberEntryRelation(memberUUID, newRelation);
                                    break;
                                }
                            }
                        }
                    }
                }
                break;
            }
        }

        // The flag is set even if no row matched or the relation was unchanged, so closing will
        // still prompt.
        this.hasChanges = true;
        updateApplyButton();
    }

    /**
     * 更新团队成员条目的关系显示
     */
    private void updateMemberEntryRelation(UUID memberUUID, RelationSystem.RelationType newRelation) {
        // Linear search by UUID over the current entries; the first match gets the value converted
        // into the entry's own relation type.
        for (PlayerRelationListEntry entry : playerListWidget.children()) {
            if (entry.getPlayerUUID().equals(memberUUID)) {
                entry.setRelation(PlayerRelationListEntry.convertFromSystemRelation(newRelation));
                break;
            }
        }
    }

    /**
     * 搜索框文本改变回调
     */
    private void onSearchTextChanged(String text) {
        // Each keystroke rebuilds both lists and scrolls back to the top, so a shorter result is
        // not left scrolled out of view.
        this.searchText = text;
        updateFilteredPlayerList();
        updatePlayerList();
        if (playerListWidget != null) {
            playerListWidget.setScrollAmount(0.0);
        }
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Drawing order is background, window frame, search label, list, then super.render for the
        // registered widgets, so the buttons and search box appear above the list.
        this.renderBackground(guiGraphics, mouseX, mouseY, partialTick);

        // 渲染窗口背景
        UIStyle.drawStandardWindow(guiGraphics, this.font, this.title, this.leftPos, this.topPos, WINDOW_WIDTH, WINDOW_HEIGHT);
        int contentLeft = UIStyle.getContentLeft(this.leftPos);
        int contentTop = UIStyle.getContentTop(this.topPos);

        // Reuses the search translation as a heading with any "..." removed.
        UIStyle.drawString(guiGraphics, this.font,
            Component.literal(Component.translatable("ui.hundred_years_war.search").getString().replace("...", "")),
            contentLeft, contentTop, 0xFFF0F0F0);

        // 渲染列表
        if (playerListWidget != null) {
            playerListWidget.render(guiGraphics, mouseX, mouseY, partialTick);
        }

        // 渲染按钮
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // ESC键关闭
        if (keyCode == 256) { // GLFW_KEY_ESCAPE
            // Escape goes through onClose, so it gets the same unsaved-changes prompt as the back
            // button.
            this.onClose();
            return true;
        }

        // 搜索框获得焦点时处理
        if (searchBox.isFocused()) {
            // While the search box has focus, every key goes only to it and its result is returned
            // even when false, so the screen's own key handling is skipped. searchBox is created
            // in init, so this handler assumes init has run.
            return searchBox.keyPressed(keyCode, scanCode, modifiers);
        }

        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (searchBox.isFocused()) {
            // Typed characters go only to the focused search box; otherwise the screen's default
            // handling applies.
            return searchBox.charTyped(codePoint, modifiers);
        }
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public void onClose() {
        // 如果有未保存的更改，询问是否放弃更改
        if (hasChanges) {
            // The confirm screen gets this screen as its parent. Cancelling shows this screen
            // again, which reruns init, where hasChanges keeps cached data from replacing the
            // edits. Confirming switches to CustomUI without sending anything, so the edits are
            // lost.
            this.minecraft.setScreen(new CustomConfirmScreen(
                this,
                Component.translatable("ui.hundred_years_war.confirm"),
                Component.translatable("ui.hundred_years_war.unsaved_changes_confirm"),
                (confirmed) -> {
                    if (confirmed) {
                        // 丢弃更改
                        Minecraft.getInstance().setScreen(new CustomUI());
                    } else {
                        // 返回界面
                        Minecraft.getInstance().setScreen(this);
                    }
                }
            ));
        } else {
            // 直接关闭
            Minecraft.getInstance().setScreen(new CustomUI());
        }
    }
}
