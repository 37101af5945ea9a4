/*
 * Builds the freecam command wheel as a tree of CommandWheelNode objects and moves a cursor
 * through it. Leaf actions send a packet through ClientPacketHandler, show an action-bar message,
 * and then record the command time and close the wheel through the CommandWheelHandler singleton.
 * The currentNode field is the shared cursor: submenu nodes move it with navigateTo, and paging
 * and dynamic-state refresh both read the children of whatever node it points at. Dynamic nodes
 * hold a state string that updateDynamicNodes recomputes from ray traces, hotkey settings and
 * cached squad counts, and some of those states choose the node's behaviour or selection preview.
 * Every selection change is merged with the current selection, expanded by formation, and sent to
 * the server as a list of UUIDs.
 */
package minelio.hundred_years_war.client.freecam.ui.wheel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.client.freecam.config.HywFreecamConfig;
import minelio.hundred_years_war.client.freecam.config.keys.HotKeyManager;
import minelio.hundred_years_war.client.freecam.selection.SelectionHandler;
import minelio.hundred_years_war.client.freecam.ui.CustomUI;
import minelio.hundred_years_war.client.navy.NavyBoardingControlClient;
import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.client.utils.ClientCreativeModeSettings;
import minelio.hundred_years_war.client.utils.TraceHelper;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.utils.AttackStrategy;
import minelio.hundred_years_war.main.network.packets.RecruitmentDataResponsePacket;
import minelio.hundred_years_war.main.recruitment.PlayerRecruitmentData;
import minelio.hundred_years_war.main.recruitment.data.RecruitmentConfig;

/**
 * Holds only node references and the cursor; every action reaches game state through singletons,
 * so the actions keep working after the tree is built.
 */
public class CommandWheelTree {
    
    /**
     * Fixed top of the tree; every first-level back button navigates here.
     */
    private final CommandWheelNode root;
    /**
     * The node whose children are shown and paged. It starts at root and moves through navigateTo,
     * navigateBack and openFormationMenu.
     */
    private CommandWheelNode currentNode;
    /**
     * Kept so openFormationMenu can jump straight into the formation submenu, and so the spacing
     * submenu's back button can return to it.
     */
    private CommandWheelNode formationNode;
    /**
     * The three spacing choices are kept as fields so their borders can be recoloured after any of
     * them is clicked.
     */
    private CommandWheelNode formationSpacingOneNode;
    private CommandWheelNode formationSpacingTwoNode;
    private CommandWheelNode formationSpacingFourNode;
    /**
     * Border colour given to the spacing node whose multiplier matches the handler's stored value;
     * the other spacing nodes get a null border.
     */
    private static final int SELECTED_FORMATION_SPACING_BORDER_COLOR = 0xFF55FF55;
    private CommandWheelNode followNode;
    /**
     * Returned by getAttackNode; its state switches between "attack" and "attack_entity" on each
     * refresh.
     */
    private CommandWheelNode attackNode;
    /**
     * Its state decides whether clicking selects the single looked-at unit or every controllable
     * unit near the look point.
     */
    private CommandWheelNode selectLookNearbyNode;
    private CommandWheelNode attackStrategyNode;

    /**
     * Shows "on" or "off" from HotKeyManager and is refreshed while the root page is current.
     */
    private CommandWheelNode teamColorModeNode;
    
    /**
     * Squad buttons run 1 to MAX_SQUAD_NUMBER and are followed by 0, so each squad submenu gets
     * ten numbered buttons.
     */
    private static final int MAX_SQUAD_NUMBER = 9;
    /**
     * Half-width of the cube searched around the look point: 5 gives a 10-block-wide box.
     */
    private static final int LOOK_NEARBY_SELECTION_RADIUS = 5;
    /**
     * Shared between building the squad nodes and parsing them back. For example, the key for
     * squad 7 ends in "squad_number.7", and parseSquadNumber turns that back into 7.
     */
    private static final String SQUAD_NUMBER_PREFIX = "wheel.hundred_years_war.squad_number.";
    
    /**
     * root is assigned and set as the cursor before initCommands runs, because the nodes built
     * there are attached to root and their back buttons navigate to it.
     */
    public CommandWheelTree() {
        this.root = new CommandWheelNode("wheel.hundred_years_war.root");
        this.currentNode = root;
        initCommands();
    }

    /**
     * Does not check the field; it relies on the constructor's initCommands call having assigned
     * formationNode.
     */
    public void openFormationMenu() {
        this.currentNode = formationNode;
    }
    
    /**
     * The order of addChild calls fixes the slot order of every page. Each submenu adds its back
     * button first, so that button always sits at index 0 of page 0.
     */
    private void initCommands() {
        CommandWheelNode moveNode = new CommandWheelNode("wheel.hundred_years_war.move", 
            node -> executeMove());
        root.addChild(moveNode);
        
        attackNode = new CommandWheelNode("wheel.hundred_years_war.attack",
            node -> executeAttack());
        // Dynamic nodes are refreshed by updateDynamicNodeState. "attack" is only the starting
        // label, and determineAttackState replaces it on the first refresh.
        attackNode.setDynamic(true);
        attackNode.setState("attack");
        root.addChild(attackNode);
        
        CommandWheelNode cancelNode = new CommandWheelNode("wheel.hundred_years_war.cancel",
            node -> executeCancel());
        root.addChild(cancelNode);
        
        CommandWheelNode holdNode = new CommandWheelNode("wheel.hundred_years_war.hold",
            node -> executeHold());
        root.addChild(holdNode);
        
        // Makes the selected units follow the player, not a traced target; see executeFollow.
        CommandWheelNode followNode = new CommandWheelNode("wheel.hundred_years_war.follow",
            node -> executeFollow());
        root.addChild(followNode);
        
        // 创建攻击策略菜单
        this.attackStrategyNode = new CommandWheelNode("wheel.hundred_years_war.attack_strategy",
            node -> navigateTo(node));
        // The strategy submenu's action navigates into the clicked node itself, so its children
        // become the current page.
        root.addChild(attackStrategyNode);
        
        // 返回按钮
        CommandWheelNode attackStrategyBack = new CommandWheelNode("wheel.hundred_years_war.back",
            node -> navigateTo(root));
        attackStrategyNode.addChild(attackStrategyBack);
        
        // 添加所有攻击策略选项
        for (AttackStrategy strategy : AttackStrategy.values()) {
            // One node per AttackStrategy constant, in enum order. Each lambda captures that
            // iteration's strategy, so every button applies its own strategy.
            CommandWheelNode strategyNode = new CommandWheelNode(strategy.getTranslationKey(),
                node -> applyAttackStrategy(strategy));
            attackStrategyNode.addChild(strategyNode);
        }

        // this::navigateTo receives the clicked node itself, so clicking opens the formation
        // submenu.
        this.formationNode = new CommandWheelNode("wheel.hundred_years_war.formation", this::navigateTo);
        root.addChild(this.formationNode);
        this.formationNode.addChild(new CommandWheelNode("wheel.hundred_years_war.back",
            node -> navigateTo(root)));
        // The "none" entry dissolves the selected formations instead of choosing a new shape.
        this.formationNode.addChild(new CommandWheelNode("wheel.hundred_years_war.formation.none",
            node -> executeFormationDissolve()));
        // Nested one level below formation; its back button returns to formationNode rather than
        // to root.
        CommandWheelNode formationSpacingNode = new CommandWheelNode("wheel.hundred_years_war.formation.spacing",
            this::navigateTo);
        this.formationNode.addChild(formationSpacingNode);
        this.formationNode.addChild(new CommandWheelNode("wheel.hundred_years_war.formation.combine",
            node -> executeCombinedFormationCreate()));
        this.formationNode.addChild(new CommandWheelNode("wheel.hundred_years_war.formation.uncombine",
            node -> executeCombinedFormationDissolve()));
        this.formationNode.addChild(new CommandWheelNode("wheel.hundred_years_war.formation.tight",
            node -> executeFormationChange("tight")));
        this.formationNode.addChild(new CommandWheelNode("wheel.hundred_years_war.formation.line",
            node -> executeFormationChange("line")));
        this.formationNode.addChild(new CommandWheelNode("wheel.hundred_years_war.march",
            node -> executeMarch()));
                formationSpacingNode.addChild(new CommandWheelNode("wheel.hundred_years_war.back",
                node -> navigateTo(this.formationNode)));
        // Builds keys ending in ".1", ".2" and ".4"; the same multiplier is passed to the handler
        // when the node is clicked.
        this.formationSpacingOneNode = createFormationSpacingNode(1);
        this.formationSpacingTwoNode = createFormationSpacingNode(2);
        this.formationSpacingFourNode = createFormationSpacingNode(4);
        formationSpacingNode.addChild(this.formationSpacingOneNode);
        formationSpacingNode.addChild(this.formationSpacingTwoNode);
        formationSpacingNode.addChild(this.formationSpacingFourNode);
        // Syncs the highlight once at construction, so the multiplier already stored in the
        // handler is marked before any click.
        updateFormationSpacingNodeBorders();
        
        // 实体管理节点
        CommandWheelNode entityManageNode = new CommandWheelNode("wheel.hundred_years_war.entity_manage",
            node -> executeEntityManagement());
        // determineEntityManagementState always returns "add_nearby", so this node always previews
        // and runs the nearby-selection branch.
        entityManageNode.setDynamic(true);
        String initialState = determineEntityManagementState();
        entityManageNode.setState(initialState);
        root.addChild(entityManageNode);
        
        // 注视点附近选中实体节点
        selectLookNearbyNode = new CommandWheelNode("wheel.hundred_years_war.select_look_nearby",
            node -> {
                // Reads the state set by the last refresh, so the click does what the label and
                // preview showed, even if the looked-at unit moved since.
                String nodeState = node.getState();
                if ("select_entity".equals(nodeState)) {
                    executeSelectLookedEntity();
                } else {
                    executeSelectLookNearbyEntities();
                }
            });
        selectLookNearbyNode.setDynamic(true);
        // Runs a wheel ray trace while the tree is being built, so the first label already matches
        // what the camera looks at.
        selectLookNearbyNode.setState(determineLookNearbySelectionState());
        root.addChild(selectLookNearbyNode);
        
        // 解散部队节点
        CommandWheelNode dismissNode = new CommandWheelNode("wheel.hundred_years_war.dismiss",
            node -> executeDismiss());
        root.addChild(dismissNode);
        
        // 选择队列二级菜单
        CommandWheelNode selectSquadRootNode = new CommandWheelNode("wheel.hundred_years_war.select_squad");
        // Created without an action; the action is attached afterwards because it must navigate to
        // this same node.
        root.addChild(selectSquadRootNode);
        // 进入时请求服务器同步各队伍单位数量（全局模式）
        selectSquadRootNode.setAction(node -> {
            // The count request is sent before navigating, so the counts can arrive while the
            // submenu is open and are then shown by the per-tick refresh of the squad nodes.
            ClientPacketHandler.sendSquadCountRequestPacket();
            navigateTo(node);
        });
        // 返回按钮
        CommandWheelNode backFromSelectSquad = new CommandWheelNode("wheel.hundred_years_war.back",
            node -> navigateTo(root));
        // Passing false makes every number button select an existing squad instead of creating
        // one.
        selectSquadRootNode.addChild(backFromSelectSquad);
        // 添加 1-9 和 0 的队伍编号节点
        addSquadNumberNodes(selectSquadRootNode, false);
        
        // 创建队伍二级菜单
        CommandWheelNode createSquadRootNode = new CommandWheelNode("wheel.hundred_years_war.create_squad");
        root.addChild(createSquadRootNode);
        // 进入时请求服务器同步各队伍单位数量（全局模式）
        createSquadRootNode.setAction(node -> {
            ClientPacketHandler.sendSquadCountRequestPacket();
            navigateTo(node);
        });
        // 返回按钮
        CommandWheelNode backFromCreateSquad = new CommandWheelNode("wheel.hundred_years_war.back",
            node -> navigateTo(root));
        createSquadRootNode.addChild(backFromCreateSquad);
        // 添加 1-9 和 0 的队伍编号节点
        addSquadNumberNodes(createSquadRootNode, true);

        // Opens the supply screen through the server and closes the wheel in the same click.
        CommandWheelNode playerSupplyNode = new CommandWheelNode("wheel.hundred_years_war.player_supply", node -> {
            ClientPacketHandler.sendOpenPlayerSupplyPacket();
            CommandWheelHandler.getInstance().recordCommandTime();
            CommandWheelHandler.getInstance().closeCommandWheel();
        });
        root.addChild(playerSupplyNode);

        // Asks the server to open recruitment, then closes the wheel.
        CommandWheelNode recruitmentConfigNode = new CommandWheelNode("wheel.hundred_years_war.recruitment",
            node -> {
                ClientPacketHandler.requestOpenRecruitment();
                CommandWheelHandler.getInstance().closeCommandWheel();
            });
        root.addChild(recruitmentConfigNode);

        // Toggles the team colour mode but keeps the wheel open; the "on"/"off" label updates on
        // the next refresh.
        teamColorModeNode = new CommandWheelNode("wheel.hundred_years_war.team_color_mode", node -> {
            HotKeyManager.toggleTeamColorMode();
            CommandWheelHandler.getInstance().recordCommandTime();
        });
        teamColorModeNode.setDynamic(true);
        teamColorModeNode.setState(getTeamColorModeState());
        root.addChild(teamColorModeNode);

        // Selects every controlled unit of the same type as the one under the crosshair; see
        // executeSelectSameTypeEntities.
        CommandWheelNode selectSameTypeNode = new CommandWheelNode("wheel.hundred_years_war.select_same_type",
            node -> executeSelectSameTypeEntities());
        root.addChild(selectSameTypeNode);

        // Turns the selected formations toward the current camera yaw.
        CommandWheelNode formationFacingNode = new CommandWheelNode("wheel.hundred_years_war.formation_facing",
                node -> executeFormationFacing());
        root.addChild(formationFacingNode);

        CommandWheelNode openMenuNode = new CommandWheelNode("wheel.hundred_years_war.open_hyw_menu",
            node -> executeOpenHywMenu());
        root.addChild(openMenuNode);

        CommandWheelNode followTargetNode = new CommandWheelNode("wheel.hundred_years_war.follow_target",
            node -> executeFollowTarget());
        root.addChild(followTargetNode);

        CommandWheelNode dismountNode = new CommandWheelNode("wheel.hundred_years_war.dismount",
            node -> executeDismountSelected());
        root.addChild(dismountNode);

        }

    /**
     * Clicking stores the multiplier in the handler and re-runs the border sync, so the highlight
     * moves at once. The wheel stays open so another formation choice can follow.
     */
    private CommandWheelNode createFormationSpacingNode(int spacingMultiplier) {
        return new CommandWheelNode("wheel.hundred_years_war.formation.spacing." + spacingMultiplier,
            node -> {
                CommandWheelHandler.getInstance().selectFormationSpacingMultiplier(spacingMultiplier);
                updateFormationSpacingNodeBorders();
            });
    }

    /**
     * Compares each node with the stored multiplier. For example, a stored 2 colours only the
     * two-node; a value other than 1, 2 or 4 clears all three.
     */
    private void updateFormationSpacingNodeBorders() {
        int selectedMultiplier = CommandWheelHandler.getInstance().getFormationSpacingMultiplier();
        updateFormationSpacingNodeBorder(this.formationSpacingOneNode, selectedMultiplier == 1);
        updateFormationSpacingNodeBorder(this.formationSpacingTwoNode, selectedMultiplier == 2);
        updateFormationSpacingNodeBorder(this.formationSpacingFourNode, selectedMultiplier == 4);
    }

    /**
     * Skips null so a spacing field that is not assigned yet is ignored; a null colour removes the
     * border.
     */
    private void updateFormationSpacingNodeBorder(CommandWheelNode node, boolean selected) {
        if (node != null) {
            node.setBorderColor(selected ? SELECTED_FORMATION_SPACING_BORDER_COLOR : null);
        }
    }
    
    /**
     * 添加队伍编号节点（1-9和0）
     * @param rootNode 父节点
     * @param createMode true=创建队伍模式，false=选择队伍模式
     */
    private void addSquadNumberNodes(CommandWheelNode rootNode, boolean createMode) {
        // 添加 1-9 的队伍编号节点
        for (int i = 1; i <= MAX_SQUAD_NUMBER; i++) {
            // With the back button already added, the submenu ends up as back, 1 to 9, then 0:
            // eleven children in total.
            CommandWheelNode squadNode = createSquadNumberNode(i, createMode);
            rootNode.addChild(squadNode);
        }
        
        // 添加 0 的队伍编号节点（对应键盘上的"0"键）
        CommandWheelNode zeroNode = createSquadNumberNode(0, createMode);
        // Squad 0 is appended after 9, so it takes the last slot instead of the first.
        rootNode.addChild(zeroNode);
    }
    
    /**
     * 创建队伍编号节点
     * @param squadNum 队伍编号
     * @param createMode true=创建队伍，false=选择队伍
     * @return 队伍编号命令节点
     */
    private CommandWheelNode createSquadNumberNode(int squadNum, boolean createMode) {
        // The lambda captures squadNum and createMode. Create mode sends a create packet and
        // select mode sends a select packet; both then record the time and close the wheel.
        CommandWheelNode squadNode = new CommandWheelNode(
            SQUAD_NUMBER_PREFIX + squadNum,
            node -> {
                if (createMode) {
                    ClientPacketHandler.sendSquadCreatePacket(squadNum);
                } else {
                    ClientPacketHandler.sendSelectSquadPacket(squadNum);
                }
                CommandWheelHandler.getInstance().recordCommandTime();
                CommandWheelHandler.getInstance().closeCommandWheel();
            }
        );
        squadNode.setDynamic(true);
        // The state is the cached unit count as text. It is read from ClientPacketHandler when the
        // node is built and again on each refresh while its submenu is current.
        squadNode.setState(String.valueOf(getSquadUnitCount(squadNum)));
        return squadNode;
    }
    
    public CommandWheelNode getRoot() {
        return root;
    }
    
    public CommandWheelNode getCurrentNode() {
        return currentNode;
    }
    
    /**
     * Accepts any node without checking that it is in this tree; the node's children become the
     * current page.
     */
    public void navigateTo(CommandWheelNode node) {
        this.currentNode = node;
    }
    
    /**
     * Returns false at the top, where there is no parent, which lets the caller decide whether to
     * close the wheel instead.
     */
    public boolean navigateBack() {
        if (currentNode.hasParent()) {
            currentNode = currentNode.getParent();
            return true;
        }
        return false;
    }
    
    /**
     * Slices the current node's children into a page. For example, 22 children with pageSize 8:
     * page 2 covers indices 16 to 22 and gives 6 nodes, while page 3 starts at 24, which is at
     * least 22, and gives an empty list.
     */
    public List<CommandWheelNode> getCurrentPageNodes(int pageIndex, int pageSize) {
        List<CommandWheelNode> allNodes = currentNode.getChildren();
        int startIndex = pageIndex * pageSize;
        int endIndex = Math.min(startIndex + pageSize, allNodes.size());
        
        if (startIndex >= allNodes.size()) {
            return new ArrayList<>();
        }
        
        // subList returns a view of the children list rather than a separate copy.
        return allNodes.subList(startIndex, endIndex);
    }
    
    public int getTotalPages(int pageSize) {
        int totalNodes = currentNode.getChildren().size();
        // Rounds up so a partial last page counts. For example, 22 children with pageSize 8 gives
        // 2.75, so 3 pages; no children gives 0 pages.
        return (int) Math.ceil((double) totalNodes / pageSize);
    }
    
    /**
     * Uses the hit result cached by the handler instead of tracing again. The wheel closes even
     * when there is no hit, but then no packet is sent and no command time is recorded.
     */
    private void executeMove() {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        HitResult hitResult = handler.getLastHitResult();
        
        // An entity hit is replaced by TraceHelper.blockRayTrace(200), so a move order aims at the
        // block behind the entity rather than at the entity itself.
        if (hitResult != null && hitResult.getType() == HitResult.Type.ENTITY) {
            hitResult = TraceHelper.blockRayTrace(200);
        }
        
        if (hitResult != null) {
            // Queue mode comes from the hotkey state and is sent along with the order.
            boolean queueMode = HotKeyManager.isQueueMode();
            ClientPacketHandler.sendMoveCommandPacket(hitResult, queueMode);
            showSendCommandMessage("msg.hyw.move", ChatFormatting.GREEN);
            handler.recordCommandTime();
        }
        handler.closeCommandWheel();
    }
    
    /**
     * Traces again with the same settings as determineAttackState, so the action matches the label
     * the player saw.
     */
    private void executeAttack() {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        Minecraft mc = Minecraft.getInstance();
        
        // 执行射线追踪，使用统一的参数配置
        boolean ignoreControlledEntities = mc.player != null && 
            (!mc.player.isCreative() || !ClientCreativeModeSettings.canControlAllUnits());
        // ignoreControlledEntities is true when a player exists and is either not in creative or
        // cannot control all units. For example: survival gives true; creative with control-all
        // gives false; no player gives false.
        HitResult hitResult = handler.performWheelRayTrace(ignoreControlledEntities, false, true);
        
        if (hitResult != null) {
            boolean queueMode = HotKeyManager.isQueueMode();
            // Naval boarding gets the first chance at the order. When tryMove returns true,
            // neither a target packet nor a move-attack packet is sent.
            if (NavyBoardingControlClient.tryMove(hitResult, queueMode, true)) {
                showSendCommandMessage("msg.hyw.moveAttack", ChatFormatting.RED);
            } else if (hitResult.getType() == HitResult.Type.ENTITY) {
                ClientPacketHandler.sendTargetUpdatePacket(hitResult, queueMode);
                showSendCommandMessage("msg.hyw.attackTarget", ChatFormatting.RED);
            } else {
                ClientPacketHandler.sendMoveAttackCommandPacket(hitResult, queueMode);
                showSendCommandMessage("msg.hyw.moveAttack", ChatFormatting.RED);
            }
            handler.recordCommandTime();
        }
        handler.closeCommandWheel();
    }
    
    /**
     * Cancel also clears the active hotkey and all selection rendering on the client, and uses its
     * own "action" message in place of showSendCommandMessage.
     */
    private void executeCancel() {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        HotKeyManager.setCurrentActive("");
        // The false argument matches the one used by the hold and march packets.
        ClientPacketHandler.sendCommandPacket("cancel", false);
        SelectionHandler.ClearAllRendering();
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            mc.player.displayClientMessage(Component.translatable("msg.hyw.action")
                .append(Component.translatable("msg.hyw.cancel").withStyle(ChatFormatting.GRAY)), true);
        }
        handler.recordCommandTime();
        handler.closeCommandWheel();
    }
    
    private void executeHold() {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        ClientPacketHandler.sendCommandPacket("hold", false);
        showSendCommandMessage("msg.hyw.hold", ChatFormatting.BLUE);
        handler.recordCommandTime();
        handler.closeCommandWheel();
    }
    
    /**
     * Builds an EntityHitResult on the player at the player's position, so the normal
     * follow-target packet makes units follow the player. Without a player, nothing is sent and no
     * time is recorded.
     */
    private void executeFollow() {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        Minecraft mc = Minecraft.getInstance();
        
        if (mc.player != null) {
            EntityHitResult selfHitResult = new EntityHitResult(mc.player, mc.player.position());
            
            boolean queueMode = HotKeyManager.isQueueMode();
            ClientPacketHandler.sendFollowTargetPacket(selfHitResult, queueMode);
            showSendCommandMessage("msg.hyw.followTarget", ChatFormatting.GREEN);
            // Sets the handler's following flag only after the packet is sent.
            handler.setFollowing(true);
            handler.recordCommandTime();
        }
        handler.closeCommandWheel();
    }
    
    private void executeMarch() {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        ClientPacketHandler.sendCommandPacket("march", false);
        handler.recordCommandTime();
        handler.closeCommandWheel();
    }
    

    private void executeFollowTarget() {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        
        // 执行射线追踪，使用统一的参数配置
        HitResult hitResult = handler.performWheelRayTrace(false, true, false);
        
        // Only an entity hit is acted on; block hits and misses just close the wheel. Queue mode
        // is always false here, unlike the follow-self order.
        if (hitResult instanceof EntityHitResult entityHitResult) {
            ClientPacketHandler.sendFollowTargetPacket(entityHitResult, false);
            showSendCommandMessage("msg.hyw.followTarget", ChatFormatting.GREEN);
            handler.setFollowing(true);
            handler.recordCommandTime();
        }
        handler.closeCommandWheel();
    }
    
    private void executeDismountSelected() {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        ClientPacketHandler.sendDismountSelectedPacket();
        showSendCommandMessage("msg.hyw.dismount", ChatFormatting.YELLOW);
        handler.recordCommandTime();
        handler.closeCommandWheel();
    }
    
    
    /**
     * The formation is applied by the handler, whose boolean reports whether anything was
     * selected. formationType doubles as the translation suffix, so "tight" names the node
     * "formation.tight" in the message. The wheel closes but no command time is recorded.
     */
    private void executeFormationChange(String formationType) {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        boolean hasSelection = handler.selectFormation(formationType);
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            if (hasSelection) {
                mc.player.displayClientMessage(
                    Component.translatable(
                        "msg.hyw.formation_created",
                        Component.translatable("wheel.hundred_years_war.formation." + formationType)
                    ),
                    true
                );
            } else {
                mc.player.displayClientMessage(
                    Component.translatable("msg.hyw.no_units_selected"),
                    true
                );
            }
        }
        handler.closeCommandWheel();
    }

    /**
     * The handler's boolean chooses between the success message and the nothing-selected message.
     */
    private void executeFormationDissolve() {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        boolean dissolved = handler.dissolveSelectedFormations();
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            mc.player.displayClientMessage(
                Component.translatable(dissolved ? "msg.hyw.formation_dissolved" : "msg.hyw.no_formation_selected"),
                true
            );
        }
        handler.closeCommandWheel();
    }

    /**
     * A false result is reported with the message that combining needs several components.
     */
    private void executeCombinedFormationCreate() {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        boolean created = handler.createCombinedFormationForSelection();
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            mc.player.displayClientMessage(
                Component.translatable(created ? "msg.hyw.combined_formation_created" : "msg.hyw.combined_formation_requires_multiple_components"),
                true
            );
        }
        handler.closeCommandWheel();
    }

    /**
     * Same pattern as dissolving a single formation, but for combined formations.
     */
    private void executeCombinedFormationDissolve() {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        boolean dissolved = handler.dissolveCombinedFormationsForSelection();
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            mc.player.displayClientMessage(
                Component.translatable(dissolved ? "msg.hyw.combined_formation_dissolved" : "msg.hyw.no_combined_formation_selected"),
                true
            );
        }
        handler.closeCommandWheel();
    }

    
    /**
     * Nothing is sent unless at least one selected unit is a live BaseCombatEntity and a camera
     * yaw can be read.
     */
    private void executeFormationFacing() {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        
        if (hasFacingSupport()) {
            Float currentYaw = getCurrentCameraYaw();
            if (currentYaw != null) {
                // Sends the camera yaw, not the player's yaw, so the facing follows the freecam
                // view.
                ClientPacketHandler.sendFormationFacingUpdatePacket(currentYaw, false);
                Minecraft mc = Minecraft.getInstance();
                if (mc.player != null) {
                    mc.player.displayClientMessage(
                        Component.translatable("msg.hyw.action")
                            .append(Component.translatable("msg.hyw.formationFacing").withStyle(ChatFormatting.GOLD)),
                        true
                    );
                }
                handler.recordCommandTime();
            }
        }
        handler.closeCommandWheel();
    }
    
    private void executeSelectSameTypeEntities() {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        
        // 执行射线追踪，使用统一的参数配置
        HitResult hitResult = handler.performWheelRayTrace();
        
        // Always uses a fresh trace. resolveReferenceEntity maps riders to their vehicles and
        // horses to their riders before the control check.
        BaseCombatEntity referenceEntity = resolveReferenceEntity(hitResult);
        if (referenceEntity != null && SelectionHandler.getInstance().hasControl(referenceEntity)) {
            SelectionHandler selectionHandler = SelectionHandler.getInstance();
            selectionHandler.selectAllEntitiesOfSameType(referenceEntity, false);
            // The sync runs after the local selection changes, so the server receives the new set,
            // limited to controlled units.
            syncSelectionToServer(selectionHandler);
            showSelectionCount(selectionHandler.getSelectedEntities().size());
            handler.recordCommandTime();
        }
        handler.closeCommandWheel();
    }

    private void executeSelectLookNearbyEntities() {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        // Prefers the handler's cached hit, like the preview, and traces again only when there is
        // none.
        HitResult hitResult = handler.getLastHitResult();
        if (hitResult == null) {
            hitResult = handler.performWheelRayTrace();
        }

        if (hitResult != null) {
            // Selects controllable units in a cube around the hit location. The count shown is the
            // size after formation expansion, not the number of units found.
            int count = selectEntitiesNearPosition(hitResult.getLocation(), LOOK_NEARBY_SELECTION_RADIUS);
            showSelectionCount(count);
            handler.recordCommandTime();
        }
        handler.closeCommandWheel();
    }

    /**
     * Adds a single unit, not a group; its formation members join through formation expansion.
     */
    private void executeSelectLookedEntity() {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        HitResult hitResult = handler.getLastHitResult();
        if (hitResult == null) {
            hitResult = handler.performWheelRayTrace();
        }

        BaseCombatEntity referenceEntity = resolveReferenceEntity(hitResult);
        if (referenceEntity != null && SelectionHandler.getInstance().hasControl(referenceEntity)) {
            SelectionHandler selectionHandler = SelectionHandler.getInstance();
            // Copies the current selection before adding to it, then gives the expanded list to
            // setSelectedEntities.
            List<Entity> nextSelection = new ArrayList<>(selectionHandler.getSelectedEntities());
            nextSelection.add(referenceEntity);
            // If the unit is already selected, the expansion step decides whether a duplicate
            // remains.
            selectionHandler.setSelectedEntities(selectionHandler.collectSelectionExpandedByFormation(nextSelection));
            syncSelectionToServer(selectionHandler);
            showSelectionCount(selectionHandler.getSelectedEntities().size());
            handler.recordCommandTime();
        }
        handler.closeCommandWheel();
    }
    
    
    private void applyAttackStrategy(AttackStrategy strategy) {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();

        
        // 发送攻击策略更新数据包
        ClientPacketHandler.sendAttackStrategyUpdate(strategy);
        // Command time is recorded and the wheel closed before the confirmation is shown; the
        // message uses the strategy's own translated name.
        handler.recordCommandTime();
        handler.closeCommandWheel();
        
        // 显示消息
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            Component strategyName = Component.translatable(strategy.getTranslationKey())
                .withStyle(ChatFormatting.YELLOW);
            mc.player.displayClientMessage(
                Component.translatable("msg.hyw.attack_strategy_updated").append(strategyName),
                true
            );
        }
    }

    /**
     * Opens CustomUI, then closes the wheel.
     */
    private void executeOpenHywMenu() {
        Minecraft.getInstance().setScreen(new CustomUI());
        CommandWheelHandler.getInstance().closeCommandWheel();
    }
    
    /**
     * Always returns "add_nearby", so the "add_entity" and "remove_entity" branches of
     * executeEntityManagement never run from this state.
     */
    private String determineEntityManagementState() {
        return "add_nearby";
    }

    /**
     * Uses the same cached-then-fresh hit and reference resolution as executeSelectLookedEntity.
     * The result is "select_entity" when a controlled unit is resolved, and "nearby" otherwise,
     * including when nothing is hit.
     */
    private String determineLookNearbySelectionState() {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        HitResult hitResult = handler.getLastHitResult();
        if (hitResult == null) {
            hitResult = handler.performWheelRayTrace();
        }

        BaseCombatEntity referenceEntity = resolveReferenceEntity(hitResult);
        if (referenceEntity != null && SelectionHandler.getInstance().hasControl(referenceEntity)) {
            return "select_entity";
        }

        return "nearby";
    }
    
    /**
     * Recomputes the state at click time instead of reading the node's state, then branches on it.
     * Command time is recorded in every branch, even when nothing changed.
     */
    private void executeEntityManagement() {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        String state = determineEntityManagementState();

        if ("add_nearby".equals(state)) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null) {
                // Centres on the player's block position with radius 20, the same values that
                // previewNearbySelection uses.
                addNearbyEntities(mc.player.blockPosition(), 20);
            }
        } else if ("add_entity".equals(state)) {
            // 执行射线追踪，使用统一的参数配置
            HitResult hitResult = handler.performWheelRayTrace();
            
            if (hitResult != null && hitResult.getType() == HitResult.Type.ENTITY) {
                Entity entity = ((EntityHitResult) hitResult).getEntity();
                // Only controlled combat units that are not riding another combat unit can be
                // added.
                if (entity instanceof BaseCombatEntity && SelectionHandler.getInstance().hasControl(entity) && !isEntityOnBaseCombatEntityVehicle(entity)) {
                    SelectionHandler selectionHandler = SelectionHandler.getInstance();
                    List<Entity> selectedEntities = selectionHandler.getSelectedEntities();
                    // Checks for duplicates so a unit already selected is not added twice.
                    if (!selectedEntities.contains(entity)) {
                        selectionHandler.addEntityWithFormation((BaseCombatEntity) entity);
                        // 发送选择数据包到服务端
                        List<UUID> selectedEntityIds = selectedEntities.stream()
                            .map(Entity::getUUID)
                            .collect(Collectors.toList());
                        // The UUIDs come from the list fetched before the add; whether it includes
                        // the new unit depends on what getSelectedEntities returns.
                        ClientPacketHandler.sendSelectionPacket(selectedEntityIds);
                    }
                }
            }
        } else if ("remove_entity".equals(state)) {
            // 执行射线追踪，使用统一的参数配置
            HitResult hitResult = handler.performWheelRayTrace();
            
            if (hitResult != null && hitResult.getType() == HitResult.Type.ENTITY) {
                Entity entity = ((EntityHitResult) hitResult).getEntity();
                SelectionHandler selectionHandler = SelectionHandler.getInstance();
                List<Entity> selectedEntities = selectionHandler.getSelectedEntities();
                if (selectedEntities.contains(entity)) {
                    // When the config allows it, a combat unit's whole formation leaves the
                    // selection; otherwise only that unit is taken out of the list.
                    if (entity instanceof BaseCombatEntity combatEntity && shouldRemoveEntityWithFormation()) {
                        selectionHandler.removeEntityWithFormation(combatEntity);
                    } else {
                        selectedEntities.remove(entity);
                    }
                    // 发送选择数据包到服务端
                    List<UUID> selectedEntityIds = selectedEntities.stream()
                        .map(Entity::getUUID)
                        .collect(Collectors.toList());
                    ClientPacketHandler.sendSelectionPacket(selectedEntityIds);
                }
            }
        }
        handler.recordCommandTime();
        handler.closeCommandWheel();
    }

    /**
     * True when the entity rides a BaseCombatEntity. Area selection and click-adding skip such
     * riders.
     */
    private boolean isEntityOnBaseCombatEntityVehicle(Entity entity) {
        Entity vehicle = entity.getVehicle();
        return vehicle instanceof BaseCombatEntity;
    }

    /**
     * Reads the freecam config on every call, so a config change applies at the next removal.
     */
    private boolean shouldRemoveEntityWithFormation() {
        return HywFreecamConfig.shouldWheelRemoveEntityWithFormation();
    }
    
    /**
     * Returns early, without syncing, when there is no level or player or no unit is in range.
     */
    private void addNearbyEntities(BlockPos centerPos, int radius) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return;
        }
        
        SelectionHandler selectionHandler = SelectionHandler.getInstance();

        // The block position becomes a Vec3 at the block's corner, not its centre. For example,
        // (10, 64, -3) becomes (10.0, 64.0, -3.0), and radius 20 gives a 40-block-wide cube around
        // it.
        List<BaseCombatEntity> entitiesInRange = getControllableEntitiesInRange(
            new Vec3(centerPos.getX(), centerPos.getY(), centerPos.getZ()),
            radius
        );

        if (entitiesInRange.isEmpty()) {
            return;
        }

        List<Entity> nextSelection = new ArrayList<>(selectionHandler.getSelectedEntities());
        nextSelection.addAll(entitiesInRange);
        // Merges the units found with the current selection and expands by formation, so existing
        // picks are kept.
        selectionHandler.setSelectedEntities(selectionHandler.collectSelectionExpandedByFormation(nextSelection));
        syncSelectionToServer(selectionHandler);
    }

    /**
     * Unlike addNearbyEntities, this syncs and returns a count even when nothing is in range. It
     * returns 0 only when there is no level.
     */
    private int selectEntitiesNearPosition(Vec3 centerPos, int radius) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return 0;
        }

        SelectionHandler selectionHandler = SelectionHandler.getInstance();
        List<BaseCombatEntity> entitiesInRange = getControllableEntitiesInRange(centerPos, radius);
        List<Entity> nextSelection = new ArrayList<>(selectionHandler.getSelectedEntities());
        nextSelection.addAll(entitiesInRange);
        selectionHandler.setSelectedEntities(selectionHandler.collectSelectionExpandedByFormation(nextSelection));
        syncSelectionToServer(selectionHandler);
        // The returned size counts formation-expanded and previously selected units, not just the
        // new ones.
        return selectionHandler.getSelectedEntities().size();
    }

    /**
     * Works out what a node would select without changing the selection, by dispatching on the
     * title key and state the same way the actions do. Unknown nodes and null give an empty list.
     */
    public List<Entity> getSelectionPreviewEntities(CommandWheelNode node) {
        if (node == null) return List.of();

        String titleKey = node.getTitleKey();
        if ("wheel.hundred_years_war.entity_manage".equals(titleKey)) {
            // Only the "add_nearby" state has a preview; any other entity-management state
            // previews nothing.
            return "add_nearby".equals(node.getState()) ? previewNearbySelection() : List.of();
        }
        if ("wheel.hundred_years_war.select_look_nearby".equals(titleKey)) {
            // The node's current state picks between the single-unit and area previews, matching
            // the branch its action takes.
            return "select_entity".equals(node.getState()) ? previewLookedEntitySelection() : previewLookNearbySelection();
        }
        if ("wheel.hundred_years_war.select_same_type".equals(titleKey)) {
            return previewSameTypeSelection();
        }
        return List.of();
    }

    /**
     * Must agree with getSelectionPreviewEntities: entity management only in "add_nearby", and the
     * two selection nodes in any state.
     */
    public boolean supportsSelectionPreview(CommandWheelNode node) {
        if (node == null) {
            return false;
        }

        String titleKey = node.getTitleKey();
        if ("wheel.hundred_years_war.entity_manage".equals(titleKey)) {
            return "add_nearby".equals(node.getState());
        }
        return "wheel.hundred_years_war.select_look_nearby".equals(titleKey)
            || "wheel.hundred_years_war.select_same_type".equals(titleKey);
    }

    /**
     * Uses the same centre and radius 20 as the "add_nearby" action, so the preview matches what a
     * click would add.
     */
    private List<Entity> previewNearbySelection() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return List.of();
        }

        List<BaseCombatEntity> nearbyEntities = getControllableEntitiesInRange(
            new Vec3(mc.player.blockPosition().getX(), mc.player.blockPosition().getY(), mc.player.blockPosition().getZ()),
            20.0
        );
        return mergeSelectionResult(nearbyEntities, true, true);
    }

    /**
     * Uses the cached hit first and traces again only without one, like
     * executeSelectLookNearbyEntities.
     */
    private List<Entity> previewLookNearbySelection() {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        HitResult hitResult = handler.getLastHitResult();
        if (hitResult == null) {
            hitResult = handler.performWheelRayTrace();
        }
        if (hitResult == null) {
            return List.of();
        }

        // Same 5-block half-width cube as the action, merged with the current selection and
        // expanded by formation.
        List<BaseCombatEntity> nearbyEntities = getControllableEntitiesInRange(hitResult.getLocation(), LOOK_NEARBY_SELECTION_RADIUS);
        return mergeSelectionResult(nearbyEntities, true, true);
    }

    /**
     * Mirrors executeSelectLookedEntity: the current selection plus the resolved unit, expanded by
     * formation.
     */
    private List<Entity> previewLookedEntitySelection() {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        HitResult hitResult = handler.getLastHitResult();
        if (hitResult == null) {
            hitResult = handler.performWheelRayTrace();
        }

        BaseCombatEntity referenceEntity = resolveReferenceEntity(hitResult);
        if (referenceEntity != null && SelectionHandler.getInstance().hasControl(referenceEntity)) {
            return mergeSelectionResult(List.of(referenceEntity), true, true);
        }
        return List.of();
    }

    /**
     * Always traces again, like the action. Its preview is not expanded by formation; only
     * duplicates are removed.
     */
    private List<Entity> previewSameTypeSelection() {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        BaseCombatEntity referenceEntity = resolveReferenceEntity(handler.performWheelRayTrace());
        if (referenceEntity != null && SelectionHandler.getInstance().hasControl(referenceEntity)) {
            List<Entity> sameTypeEntities = SelectionHandler.getInstance().collectEntitiesOfSameType(referenceEntity, false);
            return mergeSelectionResult(sameTypeEntities, true, false);
        }
        return List.of();
    }

    /**
     * Puts the current selection first, then the additional units. With expansion, the result is
     * whatever the SelectionHandler expansion returns.
     */
    private List<Entity> mergeSelectionResult(List<? extends Entity> additionalEntities, boolean includeCurrentSelection, boolean expandByFormation) {
        SelectionHandler selectionHandler = SelectionHandler.getInstance();
        List<Entity> mergedSelection = new ArrayList<>();
        if (includeCurrentSelection) {
            mergedSelection.addAll(selectionHandler.getSelectedEntities());
        }
        mergedSelection.addAll(additionalEntities);

        if (expandByFormation) {
            return selectionHandler.collectSelectionExpandedByFormation(mergedSelection);
        }

        // Without expansion, units are de-duplicated by UUID in first-seen order, and null or dead
        // entities are dropped. For example, selection [A, B] plus [B, C] gives [A, B, C].
        LinkedHashMap<UUID, Entity> uniqueSelection = new LinkedHashMap<>();
        for (Entity entity : mergedSelection) {
            if (entity != null && entity.isAlive()) {
                uniqueSelection.putIfAbsent(entity.getUUID(), entity);
            }
        }
        return new ArrayList<>(uniqueSelection.values());
    }

    /**
     * Searches an axis-aligned cube, not a sphere, so a corner match can be up to radius × √3 from
     * the centre. Without a level it returns an empty list.
     */
    private List<BaseCombatEntity> getControllableEntitiesInRange(Vec3 centerPos, double radius) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return List.of();
        }

        SelectionHandler selectionHandler = SelectionHandler.getInstance();
        AABB box = new AABB(
            centerPos.x - radius, centerPos.y - radius, centerPos.z - radius,
            centerPos.x + radius, centerPos.y + radius, centerPos.z + radius
        );
        // Keeps only live, controlled combat units that are not riding another combat unit.
        return mc.level.getEntitiesOfClass(
            BaseCombatEntity.class,
            box,
            entity -> entity.isAlive() && selectionHandler.hasControl(entity) && !isEntityOnBaseCombatEntityVehicle(entity)
        );
    }

    /**
     * Maps a hit to the unit that stands for it. A combat unit riding a combat vehicle resolves to
     * the vehicle; a horse resolves to its first passenger if that is a combat unit. Anything
     * else, including a null or block hit, gives null.
     */
    private BaseCombatEntity resolveReferenceEntity(HitResult hitResult) {
        if (hitResult instanceof EntityHitResult entityHitResult) {
            Entity hitEntity = entityHitResult.getEntity();
            if (hitEntity instanceof BaseCombatEntity combatEntity) {
                // The vehicle check comes before returning the hit unit, so looking at a rider
                // selects or previews its mount.
                if (hitEntity.getVehicle() instanceof BaseCombatEntity vehicleEntity) {
                    return vehicleEntity;
                }
                return combatEntity;
            }
            if (hitEntity instanceof AbstractHorse horseEntity) {
                Entity passenger = horseEntity.getFirstPassenger();
                if (passenger instanceof BaseCombatEntity combatPassenger) {
                    return combatPassenger;
                }
            }
        }
        return null;
    }

    /**
     * Sends only the controlled units of the local selection, so the server list can be shorter
     * than the client list.
     */
    private void syncSelectionToServer(SelectionHandler selectionHandler) {
        List<UUID> selectedEntityIds = selectionHandler.getSelectedEntities().stream()
            .filter(selectionHandler::hasControl)
            .map(Entity::getUUID)
            .collect(Collectors.toList());
        ClientPacketHandler.sendSelectionPacket(selectedEntityIds);
    }

    /**
     * The count is passed as a translation argument of the select-all message and shown on the
     * action bar.
     */
    private void showSelectionCount(int count) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            mc.player.displayClientMessage(
                Component.translatable("message.hundred_years_war.selection.select_all", count),
                true
            );
        }
    }

    /**
     * Builds the message as "send" prefix, the coloured action name, then the "command" suffix.
     * Nothing is shown without a player.
     */
    private void showSendCommandMessage(String actionKey, ChatFormatting actionColor) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            mc.player.displayClientMessage(
                Component.translatable("msg.hyw.send")
                    .append(Component.translatable(actionKey).withStyle(actionColor))
                    .append(Component.translatable("msg.hyw.command")),
                true
            );
        }
    }
    
    /**
     * Returns true at the first live combat unit found; an empty selection returns false at once.
     */
    private boolean hasFacingSupport() {
        if (!SelectionHandler.getInstance().hasSelectedEntities()) {
            return false;
        }
        
        for (Entity entity : SelectionHandler.getInstance().getSelectedEntities()) {
            if (entity instanceof BaseCombatEntity combatEntity && combatEntity.isAlive()) {
                return true;
            }
        }
        
        return false;
    }
    
    
    /**
     * Returns a boxed Float so that null can mean there is no renderer or camera;
     * executeFormationFacing then skips sending.
     */
    private Float getCurrentCameraYaw() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.gameRenderer == null) {
            return null;
        }
        
        Camera camera = mc.gameRenderer.getMainCamera();
        if (camera == null) {
            return null;
        }
        
        return camera.getYRot();
    }
    
    
    /**
     * Clears the local selection and sends an empty list, so the server's selection for this
     * player is emptied as well.
     */
    private void executeDismiss() {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        SelectionHandler selectionHandler = SelectionHandler.getInstance();
        
        selectionHandler.getSelectedEntities().size();
        
        // 清空选择
        selectionHandler.setSelectedEntities(new ArrayList<>());
        ClientPacketHandler.sendSelectionPacket(new ArrayList<>());
        
        handler.recordCommandTime();
        handler.closeCommandWheel();
    }
    
    /**
     * Only the current page's parent is scanned. Dynamic nodes in other menus keep their last
     * state until their menu becomes current. Each refresh can run a ray trace per dynamic child.
     */
    public void updateDynamicNodes() {
        for (CommandWheelNode node : currentNode.getChildren()) {
            if (node.isDynamic()) {
                updateDynamicNodeState(node);
            }
        }
    }
    
    /**
     * Dispatches on the title key. Dynamic nodes whose key matches no branch, such as recruitment
     * level nodes, keep the state they were given.
     */
    private void updateDynamicNodeState(CommandWheelNode node) {
        String titleKey = node.getTitleKey();
        
        if ("wheel.hundred_years_war.entity_manage".equals(titleKey)) {
            String state = determineEntityManagementState();
            node.setState(state);
        } else if ("wheel.hundred_years_war.select_look_nearby".equals(titleKey)) {
            node.setState(determineLookNearbySelectionState());
        } else if ("wheel.hundred_years_war.attack".equals(titleKey)) {
            String state = determineAttackState();
            node.setState(state);
        } else if ("wheel.hundred_years_war.recruitment_config".equals(titleKey)) {
            // 更新招募配置节点状态为当前选择的录入信息
            String currentDisplayKey = getCurrentRecruitmentDisplayKey();
            node.setState(currentDisplayKey);
        } else if ("wheel.hundred_years_war.team_color_mode".equals(titleKey)) {
            node.setState(getTeamColorModeState());
        } else if (titleKey.startsWith(SQUAD_NUMBER_PREFIX)) {
            // 更新队伍编号节点的单位数量
            int squadNumber = parseSquadNumber(titleKey);
            // A failed parse gives -1, which is skipped so the node keeps its previous count.
            if (squadNumber >= 0) {
                node.setState(String.valueOf(getSquadUnitCount(squadNumber)));
            }
        }
    }

    /**
     * Maps the HotKeyManager flag to the "on"/"off" state.
     */
    private String getTeamColorModeState() {
        return HotKeyManager.getTeamColorMode() ? "on" : "off";
    }

    private int parseSquadNumber(String titleKey) {
        try {
            // Strips the prefix and parses the rest. For example, "squad_number.0" gives 0; a
            // non-numeric suffix throws and is caught as -1.
            return Integer.parseInt(titleKey.substring(SQUAD_NUMBER_PREFIX.length()));
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Reads counts cached in ClientPacketHandler, which are filled in by the count requests sent
     * on entering a squad submenu.
     */
    private int getSquadUnitCount(int squadNumber) {
        return ClientPacketHandler.getSquadUnitCount(squadNumber);
    }
    
    private String determineAttackState() {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        Minecraft mc = Minecraft.getInstance();
        
        // 执行射线追踪检测目标，使用统一的参数配置
        boolean ignoreControlledEntities = mc.player != null && 
            (!mc.player.isCreative() || !ClientCreativeModeSettings.canControlAllUnits());
        // Uses the same controlled-entity rule and trace flags as executeAttack, so the label
        // matches the order a click would send.
        HitResult hitResult = handler.performWheelRayTrace(ignoreControlledEntities, false, true);
        
        // 如果检测到实体（非友军），显示"攻击实体"
        if (hitResult != null && hitResult.getType() == HitResult.Type.ENTITY) {
            // Any entity hit, other than controlled units the trace skipped, becomes
            // "attack_entity"; everything else, including a miss, keeps "attack".
            return "attack_entity";
        }
        
        return "attack"; // 默认显示"攻击"
    }
    
    public CommandWheelNode getAttackNode() {
        return attackNode;
    }
    
    /**
     * Called each tick; the per-tick cost is the ray traces inside updateDynamicNodes.
     */
    public void updateNodesOnTick() {
        // 更新动态节点状态
        updateDynamicNodes();
    }
    
    /**
     * 获取当前招募配置的显示文本key
     */
    private String getCurrentRecruitmentDisplayKey() {
        // Supplies the display key for the recruitment state; both the no-player case and a failed
        // lookup fall back to the same default.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            try {
                PlayerRecruitmentData.RecruitmentSelection selection =
                    PlayerRecruitmentData.getPlayerSelection(mc.player);
                return selection.getDisplayTranslationKey();
            } catch (Exception e) {
                return "militia_i"; // 如果出错，返回默认的民兵I
            }
        }
        return "militia_i"; // 默认显示民兵I
    }
    
    /**
     * 构建兵种类别菜单
     */
    private void buildRecruitmentCategoryMenu(CommandWheelNode recruitmentNode) {
        // 返回按钮
        CommandWheelNode backFromRecruitment = new CommandWheelNode("wheel.hundred_years_war.back",
            node -> navigateTo(root));
        // The category submenu's back button returns to root rather than to recruitmentNode's
        // parent.
        recruitmentNode.addChild(backFromRecruitment);
        
        // 步兵（近战）
        CommandWheelNode meleeInfantryNode = new CommandWheelNode("recruitment.hundred_years_war.category.melee_infantry",
            node -> {
                ClientPacketHandler.requestRecruitmentData("melee_infantry");
                navigateTo(node);
            });
        recruitmentNode.addChild(meleeInfantryNode);
        // Each category node asks the server for its data before opening. Its children start as
        // back plus a loading placeholder, and updateRecruitmentCategoryMenu replaces them later.
        buildEmptyRecruitmentSubMenu(meleeInfantryNode, "melee_infantry", recruitmentNode);
        
        // 骑兵（近战）
        CommandWheelNode meleeCavalryNode = new CommandWheelNode("recruitment.hundred_years_war.category.melee_cavalry",
            node -> {
                ClientPacketHandler.requestRecruitmentData("melee_cavalry");
                navigateTo(node);
            });
        recruitmentNode.addChild(meleeCavalryNode);
        buildEmptyRecruitmentSubMenu(meleeCavalryNode, "melee_cavalry", recruitmentNode);

        CommandWheelNode rangedInfantryNode = new CommandWheelNode("recruitment.hundred_years_war.category.ranged_infantry",
            node -> {
                ClientPacketHandler.requestRecruitmentData("ranged_infantry");
                navigateTo(node);
            });
        recruitmentNode.addChild(rangedInfantryNode);
        buildEmptyRecruitmentSubMenu(rangedInfantryNode, "ranged_infantry", recruitmentNode);
        
        // 弓骑兵（远程）
        CommandWheelNode rangedCavalryNode = new CommandWheelNode("recruitment.hundred_years_war.category.ranged_cavalry",
            node -> {
                ClientPacketHandler.requestRecruitmentData("ranged_cavalry");
                navigateTo(node);
            });
        recruitmentNode.addChild(rangedCavalryNode);
        buildEmptyRecruitmentSubMenu(rangedCavalryNode, "ranged_cavalry", recruitmentNode);

        CommandWheelNode siegeNode = new CommandWheelNode("recruitment.hundred_years_war.category.siege",
            node -> {
                ClientPacketHandler.requestRecruitmentData("siege");
                navigateTo(node);
            });
        recruitmentNode.addChild(siegeNode);
        buildEmptyRecruitmentSubMenu(siegeNode, "siege", recruitmentNode);
        
        // 工人（后勤）
        CommandWheelNode workerNode = new CommandWheelNode("recruitment.hundred_years_war.category.worker",
            node -> {
                ClientPacketHandler.requestRecruitmentData("worker");
                navigateTo(node);
            });
        recruitmentNode.addChild(workerNode);
        buildEmptyRecruitmentSubMenu(workerNode, "worker", recruitmentNode);
        
        // 特种部队
        CommandWheelNode specialNode = new CommandWheelNode("recruitment.hundred_years_war.category.special",
            node -> {
                ClientPacketHandler.requestRecruitmentData("special");
                navigateTo(node);
            });
        recruitmentNode.addChild(specialNode);
        buildEmptyRecruitmentSubMenu(specialNode, "special", recruitmentNode);
    }
    
    /**
     * 构建空的兵种子菜单（用于第一次显示）
     */
    private void buildEmptyRecruitmentSubMenu(CommandWheelNode categoryNode, String categoryId, CommandWheelNode parentNode) {
        // 返回按钮
        CommandWheelNode backToCategory = new CommandWheelNode("wheel.hundred_years_war.back",
            node -> navigateTo(parentNode));
        // The back button returns to the node passed as parentNode, not to the category's own
        // parent field.
        categoryNode.addChild(backToCategory);
        
        // Clicking the placeholder sends the data request again, so a lost reply can be retried
        // from the wheel.
        CommandWheelNode loadingNode = new CommandWheelNode("wheel.hundred_years_war.loading",
            node -> ClientPacketHandler.requestRecruitmentData(categoryId));
        categoryNode.addChild(loadingNode);
    }
    
    /**
     * 刷新招募兵种菜单
     */
    public void refreshRecruitmentMenu(String categoryId) {
        // 找到对应的类别节点
        CommandWheelNode categoryNode = findRecruitmentCategoryNode(categoryId);
        // Does nothing when the recruitment node or the category is not found in the tree.
        if (categoryNode != null) {
            updateRecruitmentCategoryMenu(categoryNode, categoryId);
        }
    }
    
    /**
     * 查找招募类别节点
     */
    private CommandWheelNode findRecruitmentCategoryNode(String categoryId) {
        // 从招募配置节点开始查找
        CommandWheelNode recruitmentNode = getRecruitmentConfigNode();
        if (recruitmentNode != null) {
            // 构造对应的翻译键
            String translationKey = "recruitment.hundred_years_war.category." + categoryId;
            
            // Matches children on "recruitment.hundred_years_war.category." plus the id; for
            // example, "siege" looks for the key ending in "category.siege", and the first match
            // wins.
            for (CommandWheelNode child : recruitmentNode.getChildren()) {
                if (translationKey.equals(child.getTitleKey())) {
                    return child;
                }
            }
        }
        return null;
    }
    
    /**
     * 获取招募配置节点
     */
    public CommandWheelNode getRecruitmentConfigNode() {
        // Only root's direct children are searched; null is returned when none has the
        // recruitment-config key.
        for (CommandWheelNode child : root.getChildren()) {
            if ("wheel.hundred_years_war.recruitment_config".equals(child.getTitleKey())) {
                return child;
            }
        }
        return null;
    }
    
    /**
     * 更新兵种类别菜单的具体内容
     */
    public void updateRecruitmentCategoryMenu(CommandWheelNode categoryNode, String categoryId) {
        // Rebuilds the category from nothing each time, so repeated replies do not stack duplicate
        // children.
        categoryNode.getChildren().clear();
        
        // 返回按钮
        CommandWheelNode backToRecruitment = new CommandWheelNode("wheel.hundred_years_war.back",
            node -> navigateTo(categoryNode.getParent()));
        // The parent is looked up when the button is clicked, not when it is built.
        categoryNode.addChild(backToRecruitment);
        
        // 从ClientPacketHandler获取服务端的配置数据
        Map<String, RecruitmentDataResponsePacket> allData = 
            ClientPacketHandler.getAllRecruitmentData();
        
        // A missing entry means no reply has arrived for this category yet. That case gets a new
        // loading placeholder instead of an empty submenu.
        RecruitmentDataResponsePacket data = allData.get(categoryId);
        if (data != null) {
            System.out.println("收到招募类别数据，类别：" + categoryId + ", 兵种数量：" + data.getUnitTypes().size());
            
            if (!data.getUnitTypes().isEmpty()) {
                // 添加兵种选项
                for (RecruitmentConfig.UnitTypeConfig unitType : data.getUnitTypes()) {
                    // Clicking a unit type opens its own submenu of levels built by
                    // buildUnitTypeMenu.
                    CommandWheelNode unitTypeNode = new CommandWheelNode(unitType.getTranslationKey(),
                        node -> navigateTo(node));
                    categoryNode.addChild(unitTypeNode);
                    
                    // 为每个兵种添加等级选项
                    buildUnitTypeMenu(unitTypeNode, categoryId, unitType);
                    
                    System.out.println("构建兵种菜单: " + unitType.getTranslationKey() + ", 等级数量: " + unitType.getLevels().size());
                }
            } else {
                // 如果没有兵种可选，显示提示信息
                CommandWheelNode noUnitsNode = new CommandWheelNode("ui.hundred_years_war.no_units_available",
                    node -> {});
                // Its action does nothing, so it only tells the player that no unit types are
                // available.
                categoryNode.addChild(noUnitsNode);
                
                System.out.println("类别 " + categoryId + " 没有可用兵种");
            }
        } else {
            // 如果数据未到达，显示加载中
            CommandWheelNode loadingNode = new CommandWheelNode("wheel.hundred_years_war.loading",
                node -> ClientPacketHandler.requestRecruitmentData(categoryId));
            // Same retry placeholder as buildEmptyRecruitmentSubMenu, so clicking requests the
            // data again.
            categoryNode.addChild(loadingNode);
            System.out.println("类别 " + categoryId + " 数据未到达，显示加载中");
        }
    }
    
    /**
     * 构建兵种等级菜单
     */
    private void buildUnitTypeMenu(CommandWheelNode unitTypeNode, String categoryId, RecruitmentConfig.UnitTypeConfig unitType) {
        // 返回按钮  
        CommandWheelNode backToCategory = new CommandWheelNode("wheel.hundred_years_war.back",
            node -> navigateTo(unitTypeNode.getParent()));
        // Returns to the unit type's parent, which is the category node.
        unitTypeNode.addChild(backToCategory);
        
        // 添加等级选项
        for (RecruitmentConfig.ArmyLevelConfig level : unitType.getLevels()) {
            // One node per level, in the order the server sent them. For example, a level costing
            // 30 experience shows the state "30".
            CommandWheelNode levelNode = new CommandWheelNode(level.getTranslationKey(),
                node -> {
                    // Applies the choice and then resets the cursor to root, so the wheel opens at
                    // the top next time; selectRecruitmentConfig also closes the wheel.
                    selectRecruitmentConfig(categoryId, unitType.getId(), level.getLevel());
                    navigateTo(root);

                });
            levelNode.setDynamic(true);
            levelNode.setState(String.valueOf(level.getExpCost())); // 设置为动态节点，状态为经验花费
            unitTypeNode.addChild(levelNode);
        }
    }
    
    /**
     * 选择招募配置
     */
    private void selectRecruitmentConfig(String categoryId, String unitTypeId, int level) {
        // 发送数据包到服务器
        ClientPacketHandler.sendRecruitmentConfigUpdate(categoryId, unitTypeId, level);
        
        // 在客户端也更新PlayerRecruitmentData以保持同步
        Minecraft mc = Minecraft.getInstance();
        // The local copy is written only when a player exists, but the packet is sent either way.
        if (mc.player != null) {
            PlayerRecruitmentData.RecruitmentSelection selection = new PlayerRecruitmentData.RecruitmentSelection();
            selection.setCategoryId(categoryId);
            selection.setUnitTypeId(unitTypeId);
            selection.setLevel(level);
            // After writing the local copy, the display refresh reads it back through
            // getCurrentRecruitmentDisplayKey.
            PlayerRecruitmentData.setPlayerSelection(mc.player, selection);
            
            // 更新招募配置节点的状态
            updateRecruitmentConfigNodeDisplay();
        }
        
        // 关闭命令轮盘
        CommandWheelHandler.getInstance().closeCommandWheel();
    }
    
    /**
     * 更新招募配置节点的显示状态
     */
    private void updateRecruitmentConfigNodeDisplay() {
        // 查找招募配置节点
        for (CommandWheelNode child : root.getChildren()) {
            // Updates only the first root child with the recruitment-config key, then stops.
            if ("wheel.hundred_years_war.recruitment_config".equals(child.getTitleKey())) {
                // 更新显示状态
                String currentDisplayKey = getCurrentRecruitmentDisplayKey();
                child.setState(currentDisplayKey);
                break;
            }
        }
    }
}
