/*
 * Turns building-tool input on the client into server packets, choosing the action from the mode
 * stored on the held stack (SAVE, PLACE, FILL). Right-clicks go through handleRightClick and
 * tool-key presses through handleKeyPress, while BuildingToolTickHandler calls handleKeyPress and
 * switchMode. Save mode is a state machine, NONE → FIRST_POS → SECOND_POS → READY_TO_SAVE:
 * right-clicks move it forward and the key steps it back. Area fill uses a similar NONE →
 * FIRST_POS → SECOND_POS chain. Most handlers send the packet first and then write the same change
 * to the local stack, so client and server keep matching positions and states. Screens are opened
 * through Minecraft.execute so they are set on the client thread.
 */
package minelio.hundred_years_war.client.handler;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import minelio.hundred_years_war.client.gui.BuildingPlaceScreen;
import minelio.hundred_years_war.client.gui.BuildingSaveModeScreen;
import minelio.hundred_years_war.client.gui.PlaceholderFillScreen;
import minelio.hundred_years_war.client.gui.StructureGroupScreen;
import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.client.utils.TraceHelper;
import minelio.hundred_years_war.main.item.BuildingToolItem;
import minelio.hundred_years_war.main.network.packets.BuildingToolActionPacket;

/**
 * 建筑工具客户端处理器
 * 处理右键点击和工具按键的客户端逻辑
 */
public class BuildingToolClientHandler {

    /**
     * 处理右键点击（方块选点/预览建筑）
     * 根据当前模式执行不同的操作
     *
     * @param stack 手持的物品堆
     */
    public static void handleRightClick(ItemStack stack) {
        // Only the item type is checked. An empty stack holds air, which fails this test, so it
        // returns here too.
        if (!(stack.getItem() instanceof BuildingToolItem)) {
            return;
        }

        // A mode other than the three below falls through every branch and the click does nothing.
        BuildingToolItem.Mode mode = BuildingToolItem.getMode(stack);
        if (mode == BuildingToolItem.Mode.SAVE) {
            handleSaveMode(stack);
        } else if (mode == BuildingToolItem.Mode.PLACE) {
            handlePlaceMode(stack);
        } else if (mode == BuildingToolItem.Mode.FILL) {
            handleFillUse(stack);
        }
    }

    /**
     * 切换模式，同时通知服务端
     *
     * @param stack 手持的物品堆
     */
    public static void switchMode(ItemStack stack) {
        // 检查物品是否为空
        if (stack.isEmpty() || !(stack.getItem() instanceof BuildingToolItem)) {
            return;
        }

        // 退出结构组选点模式（若激活）
        StructureGroupScreen.cancelPicking();

        // 发送模式切换包到服务端
        ClientPacketHandler.sendBuildingToolSwitchMode();

        // 切换模式
        BuildingToolItem.switchMode(stack);
        // The switch packet carries no target mode, so the new mode is read back from the stack
        // after the local toggle rather than worked out here.
        BuildingToolItem.Mode newMode = BuildingToolItem.getMode(stack);

        // 显示模式切换消息
        Player player = Minecraft.getInstance().player;
        if (player != null) {
            // Passing true shows the text above the hotbar instead of in chat, so frequent mode
            // switches do not fill the chat log.
            player.displayClientMessage(
                Component.translatable("message.hundred_years_war.building_tool.mode_switched")
                    .withStyle(ChatFormatting.YELLOW)
                    .append(newMode.getDisplayName().withStyle(newMode.getColor())),
                true
            );
        }
    }

    /**
     * 处理工具按键点击
     * - 保存模式：撤销最后一次定点
     * - 放置模式：打开建筑选择界面
     * - 填充模式：打开填充界面
     *
     * @param stack 手持的物品堆
     */
    public static void handleKeyPress(ItemStack stack) {
        // 检查物品是否为空
        if (stack.isEmpty() || !(stack.getItem() instanceof BuildingToolItem)) {
            return;
        }

        // This is the key-press counterpart of handleRightClick. In SAVE mode the key undoes the
        // last point instead of opening a screen.
        BuildingToolItem.Mode mode = BuildingToolItem.getMode(stack);
        if (mode == BuildingToolItem.Mode.SAVE) {
            handleSaveUndo(stack);
        } else if (mode == BuildingToolItem.Mode.PLACE) {
            openBuildingSelectionUI(stack);
        } else if (mode == BuildingToolItem.Mode.FILL) {
            openFillUI(stack);
        }
    }

    /**
     * 处理保存模式的右键点击
     * 第一次点击设置第一个位置，第二次点击设置第二个位置，第三次点击设置入口位置
     * 三个位置都设置完成后，进入准备保存状态
     */
    private static void handleSaveMode(ItemStack stack) {
        Player player = Minecraft.getInstance().player;
        if (player == null) return;

        BuildingToolItem.SaveState state = BuildingToolItem.getSaveState(stack);

        // 射线投射获取目标位置
        HitResult hitResult = player.pick(5.0D, 0.0F, false);
        // The pick reaches 5 blocks with partial tick 0 and ignores fluids. Only BLOCK and MISS
        // results produce a target; any other hit type leaves this null and the click is dropped.
        BlockPos targetPos = null;

        if (hitResult.getType() == HitResult.Type.BLOCK) {
            BlockHitResult blockHit = (BlockHitResult) hitResult;
            targetPos = blockHit.getBlockPos();
        } else if (hitResult.getType() == HitResult.Type.MISS) {
            // On a miss the location is the far end of the 5-block ray, so the air block there is
            // chosen. Flooring before the int cast rounds negatives down: an end point of (10.7,
            // 64.2, -3.4) gives (10, 64, -4), whereas a bare cast would give -3 for z.
            targetPos = new BlockPos((int) Math.floor(hitResult.getLocation().x), (int) Math.floor(hitResult.getLocation().y), (int) Math.floor(hitResult.getLocation().z));
        }

        if (targetPos == null) return;

        // Each state stores one position and moves to the next state, so consecutive clicks fill
        // the first corner, the second corner and the entrance in that order. READY_TO_SAVE stores
        // nothing and only opens the save screen.
        switch (state) {
            case NONE:
                // 第一次点击：设置第一个位置
                // 发送包到服务端
                ClientPacketHandler.sendBuildingToolSetPos(BuildingToolActionPacket.Action.SET_FIRST_POS, targetPos);
                // 同时本地更新
                BuildingToolItem.setFirstPos(stack, targetPos);
                // Without this state step, the next click would overwrite the first corner instead
                // of setting the second.
                BuildingToolItem.setSaveState(stack, BuildingToolItem.SaveState.FIRST_POS);
                player.displayClientMessage(
                    Component.translatable("message.hundred_years_war.building_tool.set_first_pos", targetPos.toShortString())
                        .withStyle(ChatFormatting.GREEN),
                    true
                );
                break;
                
            case FIRST_POS:
                // 第二次点击：设置第二个位置
                ClientPacketHandler.sendBuildingToolSetPos(BuildingToolActionPacket.Action.SET_SECOND_POS, targetPos);
                BuildingToolItem.setSecondPos(stack, targetPos);
                BuildingToolItem.setSaveState(stack, BuildingToolItem.SaveState.SECOND_POS);
                player.displayClientMessage(
                    Component.translatable("message.hundred_years_war.building_tool.set_second_pos", targetPos.toShortString())
                        .withStyle(ChatFormatting.RED),
                    true
                );
                break;
                
            case SECOND_POS:
                // 第三次点击：设置入口位置
                ClientPacketHandler.sendBuildingToolSetPos(BuildingToolActionPacket.Action.SET_ENTRANCE_POS, targetPos);
                BuildingToolItem.setEntrancePos(stack, targetPos);
                // From here on, right-clicks no longer take positions. Only handleSaveUndo can
                // move the state back to SECOND_POS.
                BuildingToolItem.setSaveState(stack, BuildingToolItem.SaveState.READY_TO_SAVE);
                player.displayClientMessage(
                    Component.translatable("message.hundred_years_war.building_tool.set_entrance_pos", targetPos.toShortString())
                        .withStyle(ChatFormatting.BLUE),
                    true
                );
                break;
                
            case READY_TO_SAVE:
                // 第四次点击：打开保存UI
                openSaveUI(stack);
                break;
        }
    }

    /**
     * 处理填充模式的右键点击
     * 根据子模式选择不同的操作逻辑
     */
    private static void handleFillUse(ItemStack stack) {
        BuildingToolItem.FillMode fillMode = BuildingToolItem.getFillMode(stack);
        // Any fill mode other than AREA, including a future one, is handled as shape fill.
        if (fillMode == BuildingToolItem.FillMode.AREA) {
            handleFillAreaUse(stack);
        } else {
            handleFillShapeUse(stack);
        }
    }

    /**
     * 区域填充模式的右键点击逻辑
     * 第一次点击：选择第一个角点
     * 第二次点击：选择第二个角点，进入就绪状态
     * 之后的点击：重新选择第二个角点
     */
    private static void handleFillAreaUse(ItemStack stack) {
        Player player = Minecraft.getInstance().player;
        if (player == null) return;

        BuildingToolItem.FillState state = BuildingToolItem.getFillState(stack);

        // 射线投射获取目标位置
        HitResult hitResult = player.pick(5.0D, 0.0F, false);
        BlockPos targetPos = null;

        if (hitResult.getType() == HitResult.Type.BLOCK) {
            BlockHitResult blockHit = (BlockHitResult) hitResult;
            targetPos = blockHit.getBlockPos();
        } else if (hitResult.getType() == HitResult.Type.MISS) {
            // This uses the same miss fallback as save mode: the floored end point of the 5-block
            // ray.
            targetPos = new BlockPos(
                    (int) Math.floor(hitResult.getLocation().x),
                    (int) Math.floor(hitResult.getLocation().y),
                    (int) Math.floor(hitResult.getLocation().z)
            );
        }

        if (targetPos == null) return;

        switch (state) {
            case NONE:
                // 第一次点击：设置第一个角点，清除第二个角点
                ClientPacketHandler.sendBuildingToolSetPos(BuildingToolActionPacket.Action.SET_FILL_FIRST_POS, targetPos);
                BuildingToolItem.setFillFirstPos(stack, targetPos);
                // Starting again from NONE clears the old second corner, so the area from the
                // previous selection does not linger after a new first corner is picked.
                BuildingToolItem.setFillSecondPos(stack, null);
                BuildingToolItem.setFillState(stack, BuildingToolItem.FillState.FIRST_POS);
                player.displayClientMessage(
                        Component.translatable("message.hundred_years_war.building_tool.fill_set_first_pos", targetPos.toShortString())
                                .withStyle(ChatFormatting.GOLD),
                        true
                );
                break;

            case FIRST_POS:
                // 第二次点击：设置第二个角点
                ClientPacketHandler.sendBuildingToolSetPos(BuildingToolActionPacket.Action.SET_FILL_SECOND_POS, targetPos);
                BuildingToolItem.setFillSecondPos(stack, targetPos);
                BuildingToolItem.setFillState(stack, BuildingToolItem.FillState.SECOND_POS);
                player.displayClientMessage(
                        Component.translatable("message.hundred_years_war.building_tool.fill_set_second_pos", targetPos.toShortString())
                                .withStyle(ChatFormatting.GOLD),
                        true
                );
                break;

            // No branch in this method goes back to NONE. Once both corners are set, every later
            // click only moves the second corner and keeps the first one.
            case SECOND_POS:
                // 第三次点击：重新选择第二个角点（直接覆盖，不发送新的first包）
                ClientPacketHandler.sendBuildingToolSetPos(BuildingToolActionPacket.Action.SET_FILL_SECOND_POS, targetPos);
                BuildingToolItem.setFillSecondPos(stack, targetPos);
                BuildingToolItem.setFillState(stack, BuildingToolItem.FillState.SECOND_POS);
                player.displayClientMessage(
                        Component.translatable("message.hundred_years_war.building_tool.fill_set_second_pos", targetPos.toShortString())
                                .withStyle(ChatFormatting.GOLD),
                        true
                );
                break;
        }
    }

    /**
     * 形状填充模式的右键点击逻辑
     * 根据是否识别已有占位块和填充/清除子模式，执行填充或清除操作
     * 发送填充操作包到服务端
     */
    private static void handleFillShapeUse(ItemStack stack) {
        Player player = Minecraft.getInstance().player;
        if (player == null) return;

        boolean recognizeExisting = BuildingToolItem.shouldRecognizeExistingPlaceholders(stack);
        boolean isClear = BuildingToolItem.isShapeClearMode(stack);

        // 射线投射获取目标方块位置
        HitResult hitResult = TraceHelper.blockRayTraceNonAir(200.0, !recognizeExisting);
        // Shape fill traces up to 200 blocks instead of 5, and passes the inverse of the
        // recognize-existing setting as the trace flag. Misses are ignored because there is no
        // fallback position here.
        if (hitResult.getType() != HitResult.Type.BLOCK) return;

        // Unlike area fill, nothing is written to the stack. The packet flag is the inverse of
        // clear mode: true asks for a fill, false for a clear.
        BlockPos targetPos = ((BlockHitResult) hitResult).getBlockPos();

        // 发送操作包到服务端执行
        ClientPacketHandler.sendBuildingToolPlaceholderOperation(targetPos, !isClear);
    }

    /**
     * 处理保存模式的按键点击（撤销）
     * 根据当前状态撤销对应的操作，并通知服务端
     */
    private static void handleSaveUndo(ItemStack stack) {
        Player player = Minecraft.getInstance().player;
        if (player == null) return;

        // Each case reverses one step of handleSaveMode. It sends the matching undo packet, clears
        // the position stored last and drops back one state. For example, READY_TO_SAVE loses the
        // entrance and returns to SECOND_POS.
        BuildingToolItem.SaveState state = BuildingToolItem.getSaveState(stack);
        
        switch (state) {
            // With nothing stored, only a message is shown and no packet is sent.
            case NONE:
                player.displayClientMessage(
                    Component.translatable("message.hundred_years_war.building_tool.nothing_to_undo")
                        .withStyle(ChatFormatting.YELLOW),
                    true
                );
                break;
                
            case FIRST_POS:
                ClientPacketHandler.sendBuildingToolUndo(BuildingToolActionPacket.Action.UNDO_FIRST_POS);
                BuildingToolItem.setFirstPos(stack, null);
                BuildingToolItem.setSaveState(stack, BuildingToolItem.SaveState.NONE);
                player.displayClientMessage(
                    Component.translatable("message.hundred_years_war.building_tool.undo_first_pos")
                        .withStyle(ChatFormatting.YELLOW),
                    true
                );
                break;
                
            case SECOND_POS:
                ClientPacketHandler.sendBuildingToolUndo(BuildingToolActionPacket.Action.UNDO_SECOND_POS);
                BuildingToolItem.setSecondPos(stack, null);
                BuildingToolItem.setSaveState(stack, BuildingToolItem.SaveState.FIRST_POS);
                player.displayClientMessage(
                    Component.translatable("message.hundred_years_war.building_tool.undo_second_pos")
                        .withStyle(ChatFormatting.YELLOW),
                    true
                );
                break;
                
            case READY_TO_SAVE:
                ClientPacketHandler.sendBuildingToolUndo(BuildingToolActionPacket.Action.UNDO_ENTRANCE_POS);
                BuildingToolItem.setEntrancePos(stack, null);
                BuildingToolItem.setSaveState(stack, BuildingToolItem.SaveState.SECOND_POS);
                player.displayClientMessage(
                    Component.translatable("message.hundred_years_war.building_tool.undo_entrance_pos")
                        .withStyle(ChatFormatting.YELLOW),
                    true
                );
                break;
        }
    }

    /**
     * 处理放置模式的右键点击
     * 射线投射获取目标方块，发送建筑摆放请求到服务端
     */
    private static void handlePlaceMode(ItemStack stack) {
        Player player = Minecraft.getInstance().player;
        if (player == null) return;

        // 检查是否选择了模板
        String selectedData = BuildingToolItem.getSelectedTemplate(stack);
        if (selectedData == null || selectedData.isEmpty()) {
            player.displayClientMessage(
                Component.translatable("message.hundred_years_war.building_tool.no_template_selected")
                    .withStyle(ChatFormatting.RED),
                true
            );
            return;
        }

        // 解析存储的数据
        String[] parts = selectedData.split("\\|");
        // The stored selection is pipe-separated: name, rotation, build time, then eight booleans
        // in the order declared below. For example, "tower|90|1200|true" gives rotation 90, build
        // time 1200, needConnectionLayer true, and false for every later flag. Missing fields keep
        // the defaults set here.
        String templateName = parts[0];
        int yRotation = 0;
        long buildTime = 0;
        boolean needConnectionLayer = false;
        boolean isFlat = false;
        boolean suppressPlaceholderSpawn = false;
        boolean keepPlaceholderBlocks = false;
        boolean useOriginalConfig = false;
        boolean isFootWalk = false;
        boolean isTimerEnabled = false;
        boolean isDirectBuild = false;

        // Only the two numeric fields can throw, because Boolean.parseBoolean returns false for
        // anything other than "true". A bad number stops parsing at that point: "tower|90|x|true"
        // keeps rotation 90 but leaves build time 0 and all flags false.
        try {
            yRotation = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            buildTime = parts.length > 2 ? Long.parseLong(parts[2]) : 0;
            needConnectionLayer = parts.length > 3 && Boolean.parseBoolean(parts[3]);
            isFlat = parts.length > 4 && Boolean.parseBoolean(parts[4]);
            suppressPlaceholderSpawn = parts.length > 5 && Boolean.parseBoolean(parts[5]);
            keepPlaceholderBlocks = parts.length > 6 && Boolean.parseBoolean(parts[6]);
            useOriginalConfig = parts.length > 7 && Boolean.parseBoolean(parts[7]);
            isFootWalk = parts.length > 8 && Boolean.parseBoolean(parts[8]);
            isTimerEnabled = parts.length > 9 && Boolean.parseBoolean(parts[9]);
            isDirectBuild = parts.length > 10 && Boolean.parseBoolean(parts[10]);
        } catch (NumberFormatException e) {
            // 解析失败使用默认值
        }

        // 射线投射获取目标位置
        HitResult hitResult = TraceHelper.blockRayTraceSolid(200.0);
        // Placement uses a 200-block trace against solid blocks. A miss returns silently, without
        // the no-template message.
        if (hitResult.getType() != HitResult.Type.BLOCK) {
            return;
        }

        // Group capture is tried before the plain preview request, so while a group is being
        // picked the clicked block becomes a member instead of a placement.
        BlockPos targetPos = ((BlockHitResult) hitResult).getBlockPos();

        // 如果正在选择组模式，将右键作为组成员记录，不触发预览
        if (StructureGroupScreen.capture(stack, targetPos, yRotation)) {
            return;
        }
        // 组选择模式但暂无组成员：忽略本次右键，不走普通预览流程
        if (selectedData.contains("|group_pick_")) {
            // The marker is searched in the raw stored string, so it is detected no matter which
            // field contains it.
            return;
        }

        // 发送建筑摆放请求到服务端
        ClientPacketHandler.sendBuildingToolPlaceBuilding(targetPos, templateName, yRotation, buildTime, needConnectionLayer, isFlat, suppressPlaceholderSpawn, keepPlaceholderBlocks, useOriginalConfig, isFootWalk, isTimerEnabled, isDirectBuild);

        // This message only confirms that the request was sent. Whether the server accepts it is
        // not reported here.
        player.displayClientMessage(
            Component.translatable("message.hundred_years_war.building_tool.placing_template", templateName)
                .withStyle(ChatFormatting.GREEN),
            true
        );
    }

    /**
     * 打开建筑选择界面
     */
    private static void openBuildingSelectionUI(ItemStack stack) {
        // 组选择模式中：按键恢复原有界面
        if (StructureGroupScreen.resume(stack)) {
            // When group picking is active, the key brings back the group screen instead of
            // opening the template list.
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // The screen is set through execute so that it opens on the client thread.
        mc.execute(() -> {
            mc.setScreen(new BuildingPlaceScreen(stack));
        });
    }

    /**
     * 打开保存模式UI
     */
    private static void openSaveUI(ItemStack stack) {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            mc.setScreen(new BuildingSaveModeScreen(stack));
        });
    }

    /**
     * 打开填充模式UI
     */
    private static void openFillUI(ItemStack stack) {
        Minecraft mc = Minecraft.getInstance();
        // If the fill screen is already showing, another key press does nothing, so the open
        // screen is not replaced by a fresh instance.
        if (mc != null && !(mc.screen instanceof PlaceholderFillScreen)) {
            mc.execute(() -> {
                mc.setScreen(new PlaceholderFillScreen(stack));
            });
        }
    }

}
