/*
 * Intercepts Minecraft's mouse handling at the start of button presses, scrolling, mouse grabbing
 * and player turning, and routes it to the mod's free-camera RTS controls. Each button event goes
 * through a fixed chain of checks: compat choice prompts, captured shared toggles, hotkey routing,
 * camera control, on-screen buttons, navy controls, the attribute tool and the command wheel. The
 * first check that reports it handled the event cancels vanilla handling and stops the chain. In
 * free-camera mode, whatever is left goes to the selection and command logic, and vanilla handling
 * is always cancelled. Commands aim with the free camera's ray picks, send packets through
 * ClientPacketHandler and show a short action-bar message. The instance fields carry double-click
 * state from one click to the next.
 */
package minelio.hundred_years_war.client.freecam.mixins;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.client.freecam.Freecam;
import minelio.hundred_years_war.client.freecam.compat.OriginalFreecamCompat;
import minelio.hundred_years_war.client.freecam.config.keys.HotKeyManager;
import minelio.hundred_years_war.client.freecam.config.keys.HywInputRouter;
import minelio.hundred_years_war.client.freecam.formation.FormationDragHandler;
import minelio.hundred_years_war.client.freecam.selection.SelectionHandler;
import minelio.hundred_years_war.client.freecam.ui.BuildModeHUD;
import minelio.hundred_years_war.client.freecam.ui.UIButtonOverlay;
import minelio.hundred_years_war.client.freecam.ui.wheel.CommandWheelHandler;
import minelio.hundred_years_war.client.handler.AttributeToolClientHandler;
import minelio.hundred_years_war.client.navy.NavyBoardingControlClient;
import minelio.hundred_years_war.client.navy.NavySailControlClient;
import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.client.render.PlacedBuildingRenderer;
import minelio.hundred_years_war.client.utils.CommandPickSanitizer;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.network.packets.PlacedBuildingSyncPacket;
import minelio.hundred_years_war.main.utils.HywLogger;

@Mixin(MouseHandler.class)
public class MouseHandlerMixin {
    /**
     * Every handler compares the event's window handle with this client's window, so events from
     * any other window fall through to vanilla unchanged.
     */
    @Shadow
    @Final
    private Minecraft minecraft;
    @Shadow
    private boolean mouseGrabbed;

    // 双击选择相关的变量
    @Unique
    private UUID lastClickEntity; // 存储上一次点击的实体ID
    /**
     * Drags and additive clicks reset this to 0. The next click then measures its gap from the
     * epoch, which is far above the threshold, so it can never count as a double click.
     */
    @Unique
    private long lastClickTime = 0; // 存储上一次点击的时间
    /**
     * A repeat click on the same unit counts as a double click only when the gap is in [0, 200).
     * For example, clicks at 1000 and 1150 ms give 150 and select every unit of that type, while
     * 1000 and 1200 give 200 and do not.
     */
    @Unique
    private static final long DOUBLE_CLICK_THRESHOLD = 200; // 双击阈值(毫秒)
    /**
     * Ray length for target picks in the selection, patrol, move, attack, bombard, unload,
     * formation facing and building picking paths.
     */
    @Unique
    private final int pickRange = 200; // 设置比较大的拾取范围

    /**
     * 拦截并处理鼠标按键事件。
     * 将控制权分发给不同的专属处理方法。
     */
    @Inject(method = "onPress(JIII)V", at = @At("HEAD"), cancellable = true)
    private void onCustomPress(long window, int button, int action, int mods, CallbackInfo ci) {
        // Button codes are wrapped as MOUSE-type keys so they can be compared against configured
        // hotkeys, which may be bound to mouse buttons.
        InputConstants.Key inputKey = InputConstants.Type.MOUSE.getOrCreate(button);

        if (window == this.minecraft.getWindow().getWindow()) {
            // This runs before any of the early returns below, so the router sees every press and
            // release in the game window, even one a later handler consumes.
            HywInputRouter.trackPhysicalEvent(inputKey, action);
        }

        // Pending compat choices are answered by mouse only while no screen is open. A handled
        // press is hidden from vanilla.
        if (window == this.minecraft.getWindow().getWindow()
                && this.minecraft.screen == null
                && OriginalFreecamCompat.handlePendingChoiceMousePress(button, action)) {
            ci.cancel();
            return;
        }

        // No screen check applies here. Once a shared toggle key is captured, both its press and
        // its release are consumed, and the release also frees the capture.
        if (window == this.minecraft.getWindow().getWindow()
                && OriginalFreecamCompat.shouldConsumeCapturedSharedToggle(inputKey)) {
            if (action == GLFW.GLFW_RELEASE) {
                OriginalFreecamCompat.releaseCapturedSharedToggle(inputKey);
            }
            ci.cancel();
            return;
        }

        // Only a press can start a shared toggle, and only with no screen open. Releases and
        // repeats fall through.
        if (window == this.minecraft.getWindow().getWindow()
                && action == GLFW.GLFW_PRESS
                && this.minecraft.screen == null
                && OriginalFreecamCompat.handleSharedTogglePress(inputKey)) {
            ci.cancel();
            return;
        }

        // Only translate HYW-owned buttons here.
        if (window == this.minecraft.getWindow().getWindow()) {
            // The fourth argument says whether gameplay input is live, meaning no screen and no
            // overlay. The last argument passes the camera control key only when this input is
            // one. The return value is ignored, so routing alone never cancels the event.
            HywInputRouter.routeOwnedEvent(
                    inputKey,
                    action,
                    mods,
                    this.minecraft.screen == null && this.minecraft.getOverlay() == null,
                    Freecam.isCameraControlInput(inputKey) ? HotKeyManager.getCameraControlKey() : null
            );

            // Camera control is checked before UI clicks, so a camera control binding on the left
            // button takes effect even over the on-screen buttons.
            if (Freecam.handleCameraControlInput(inputKey, action)) {
                ci.cancel();
                return;
            }

            // UI 点击检测
            if (this.minecraft.screen == null && Freecam.isEnabled() && button == GLFW.GLFW_MOUSE_BUTTON_LEFT
                    && action == GLFW.GLFW_PRESS) {
                // Only a left press in free-camera mode with no screen can hit the overlay
                // buttons. The raw cursor position from this client's mouse handler is used for
                // the hit test.
                if (UIButtonOverlay.handleClick(this.minecraft.mouseHandler.xpos(), this.minecraft.mouseHandler.ypos())) {
                    ci.cancel();
                    return;
                }
            }

            // Because of the short-circuit, sail control is not asked once boarding control has
            // consumed the event.
            if (NavyBoardingControlClient.handleInput(this.minecraft, inputKey, action)
                    || NavySailControlClient.handleInput(this.minecraft, inputKey, action)) {
                ci.cancel();
                return;
            }

        }

        if (window == this.minecraft.getWindow().getWindow()
                && AttributeToolClientHandler.mouse(button, action)) {
            ci.cancel();
            return;
        }

        // Only the configured command wheel key reaches here. A release is cancelled only when
        // releaseCommandWheel reports true. A press opens the wheel only outside build mode, with
        // no screen and with a player present. Anything else falls through to the free-camera
        // handling below.
        if (window == this.minecraft.getWindow().getWindow()
                && HywInputRouter.isActiveEvent(HotKeyManager.getCommandWheelKey(), inputKey, action)) {
            if (action == GLFW.GLFW_RELEASE
                    && CommandWheelHandler.getInstance()
                    .releaseCommandWheel(CommandWheelHandler.OpenTrigger.COMMAND_WHEEL)) {
                ci.cancel();
                return;
            }
            if (action == GLFW.GLFW_PRESS
                    && !HotKeyManager.isBuildModeEnabled()
                    && this.minecraft.screen == null
                    && this.minecraft.player != null) {
                CommandWheelHandler.getInstance().openCommandWheel();
                ci.cancel();
                return;
            }
        }

        // 自由相机模式下，由选择与移动指令逻辑处理鼠标事件并拦截原版处理
        if (this.minecraft.getWindow().getWindow() == window && this.minecraft.screen == null && Freecam.isEnabled()) {
            // Selection runs before move handling, and both see the same event. If both keys share
            // a button, both handlers act on it.
            this.handleSelectAndConfirmAction(action, button, ci);
            this.handleMoveAndCancelAction(action, button);

            // This cancel is unconditional, so in free-camera mode vanilla attack and use never
            // fire from the mouse, even when neither handler matched the button.
            ci.cancel();
        }
    }

    /**
     * 处理鼠标滚轮事件，专门用于调整Freecam的移动速度。
     */
    @Inject(method = "onScroll(JDD)V", at = @At("HEAD"), cancellable = true)
    private void onCustomScroll(long window, double xoffset, double yoffset, CallbackInfo ci) {
        // 检查窗口句柄是否正确，并且我们是否处于自由相机模式
        if (window == this.minecraft.getWindow().getWindow() && Freecam.isEnabled() && this.minecraft.screen == null) {
            // Returning here without cancelling leaves the scroll to vanilla handling while the
            // command wheel is open.
            if (CommandWheelHandler.getInstance().isWheelOpen()) return;
            // Each wheel notch changes the multiplier by 0.1, clamped to [0.1, 5.0]. For example,
            // 1.0 scrolled up once gives 1.1. At 4.95, one notch up gives 5.05, which clamps to
            // 5.0 and displays as 500.
            double speedMultiplier = Freecam.getSpeedMultiplier();
            // 根据滚轮输入（yoffset）调整速度
            speedMultiplier += yoffset * 0.1;

            // 速度调整范围 0.1x 到 5.0x
            double minSpeed = 0.1;
            double maxSpeed = 5.0;
            speedMultiplier = Math.max(minSpeed, Math.min(speedMultiplier, maxSpeed));

            // 更新摄像机的速度倍率
            Freecam.setSpeedMultiplier(speedMultiplier);

            // 显示速度变化提示
            if (this.minecraft.player != null) {
                // The true flag puts the speed message on the action bar instead of the chat log.
                this.minecraft.player.displayClientMessage(
                        Component.translatable(
                                "msg.hyw.rts_freecam.speed",
                                Math.round(speedMultiplier * 100)
                        ),
                        true);
            }

            ci.cancel();
        }
    }

    /**
     * The injection point is just before the LocalPlayer.turn call. Cancelling there skips the
     * rest of turnPlayer, so the view does not rotate while a compat mouse choice is pending.
     */
    @Inject(method = "turnPlayer(D)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;turn(DD)V"), cancellable = true)
    private void freezeLookDuringPendingChoice(CallbackInfo ci) {
        if (OriginalFreecamCompat.isPendingMouseChoice()) {
            ci.cancel();
        }
    }

    /**
     * 处理移动和取消指令。
     */
    @Unique
    private void handleMoveAndCancelAction(int action, int button) {
        // This check is fixed to a right-button release and ignores the configured move key. The
        // formation drag is cancelled rather than finished, so no move command is sent for this
        // release.
        if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT && action == GLFW.GLFW_RELEASE
                && OriginalFreecamCompat.consumeSuppressNextMoveCommandOnRtsRightRelease()) {
            FormationDragHandler.cancel();
            return;
        }

        InputConstants.Key inputKey = InputConstants.Type.MOUSE.getOrCreate(button);
        // Everything below applies only to events the router maps to the configured move command
        // key.
        if (!HywInputRouter.isActiveEvent(HotKeyManager.getMoveCommandKey(), inputKey, action)) {
            return;
        }

        if (action == GLFW.GLFW_PRESS) {
            // An empty current-active string means no command is armed. A drag starts only when no
            // command is armed and build mode is off.
            if (!HotKeyManager.isBuildModeEnabled() && Objects.equals(HotKeyManager.getCurrentActive(), "")) {
                FormationDragHandler.begin();
            }
            return;
        }

        // On release, a drag that finish() handles takes priority. Otherwise build mode or an
        // armed command is simply cleared. Only a plain click with nothing armed sends a move
        // command.
        if (action == GLFW.GLFW_RELEASE) {
            if (FormationDragHandler.finish()) {
                return;
            }
            if (HotKeyManager.isBuildModeEnabled()) {
                HotKeyManager.setCurrentActive("");
                return;
            }
            if (!Objects.equals(HotKeyManager.getCurrentActive(), "")) {
                HotKeyManager.setCurrentActive("");
            } else {
                this.sendMoveCommand();
            }
        }
    }

    /**
     * 处理选择和确认指令。
     */
    @Unique
    private void handleSelectAndConfirmAction(int action, int button, CallbackInfo ci) {
        InputConstants.Key inputKey = InputConstants.Type.MOUSE.getOrCreate(button);
        // Everything below applies only to events the router maps to the configured select command
        // key.
        if (!HywInputRouter.isActiveEvent(HotKeyManager.getSelectCommandKey(), inputKey, action)) {
            return;
        }

        // Cursor coordinates are read once and shared by the build-mode HUD test, the selection
        // box and its final update.
        double mouseX = Freecam.MC.mouseHandler.xpos();
        double mouseY = Freecam.MC.mouseHandler.ypos();

        SelectionHandler selectionHandler = SelectionHandler.getInstance();
        // --- 逻辑分支 1: 当处于建筑放置模式时 ---
        if (HotKeyManager.isBuildModeEnabled()) {
            // In build mode, a press over a HUD icon is left alone and any other press picks a
            // building. Releases do nothing, so no selection box is ever started here.
            if (action == GLFW.GLFW_PRESS) {
                // 如果点击在按钮上，不处理
                if (BuildModeHUD.isMouseOverIcon(mouseX, mouseY)) {
                    return;
                }
                // 否则，执行选择建筑的逻辑
                this.selectBuildingUnderCursor();
                return; // 事件已处理，直接返回
            }
            return; // 在放置模式下，忽略所有其他操作
        }

        // --- 逻辑分支 2: 当不处于放置模式时 ---
        // 处理左键按下（开始选择或执行指令）
        if (action == GLFW.GLFW_PRESS) {
            // An armed command runs only when units are selected. With nothing selected, the press
            // starts a new selection instead, even while a command is armed.
            if (selectionHandler.hasSelectedEntities() && !Objects.equals(HotKeyManager.getCurrentActive(), "")) {
                // --- 执行已选中的指令 ---
                boolean isFormationFacing = Objects.equals(HotKeyManager.getCurrentActive(), "formation_facing");
                if (Objects.equals(HotKeyManager.getCurrentActive(), "attack")) {
                    this.sendMoveAttackCommand();
                } else if (Objects.equals(HotKeyManager.getCurrentActive(), "patrol")) {
                    this.sendPatrolPointCommand();
                } else if (Objects.equals(HotKeyManager.getCurrentActive(), "bombard")) {
                    this.sendBombardCommand();
                } else if (Objects.equals(HotKeyManager.getCurrentActive(), "unload")) {
                    this.sendUnloadCommand();
                } else if (Objects.equals(HotKeyManager.getCurrentActive(), "formation_facing")) {
                    this.sendFormationFacingCommand();
                }

                // 阵型转向或非队列模式时，重置指令状态
                if (isFormationFacing || !HotKeyManager.getQueueMode()) {
                    // In queue mode other commands stay armed, so each further click issues the
                    // same command again. Formation facing is always cleared after one use.
                    HotKeyManager.setCurrentActive("");
                }
            } else {
                // --- 准备开始新的拖动选择 ---
                selectionHandler.startSelection(mouseX, mouseY);

                if (!selectionHandler.isSelectionAdditive()) {
                    for (BlockEntity blockEntity : SelectionHandler.getInstance().getSelectedBlockEntities()) {
                    }
                    // A non-additive press clears both selected block entities and selected
                    // entities right away, so a plain click on empty ground ends with nothing
                    // selected.
                    SelectionHandler.getInstance().getSelectedBlockEntities().clear();
                    SelectionHandler.getInstance().getSelectedEntities().clear();
                }

                ci.cancel();
            }
            return;
        }

        // 处理左键释放（结束选择）
        if (action == GLFW.GLFW_RELEASE && selectionHandler.isSelecting()) {
            selectionHandler.updateSelection(mouseX, mouseY); // 最后更新一次位置
            // A box drag clears double-click tracking, so a click just after a box select is never
            // treated as a double click.
            if (selectionHandler.isDraggingSelection()) {
                // 框选后重置双击状态
                this.lastClickEntity = null;
                this.lastClickTime = 0;
            } else {
                // 执行单击/双击选择逻辑
                this.handleSingleSelection();
            }
            // endSelection runs last on both paths, after any single-click change to the selection
            // has been applied.
            selectionHandler.endSelection(); // 结束并处理选择逻辑
            ci.cancel();
        }
    }

    /**
     * 发送巡逻点指令到服务器。
     */
    @Unique
    private void sendPatrolPointCommand() {
        // deferFeedback is decided from the raw pick before sanitizing. Navy patrol handling takes
        // precedence, and when it accepts the hit nothing else is sent. A null result from the
        // sanitizer ends the command with no packet and no message.
        HitResult hit = Freecam.getFreeCamera().camPick(pickRange, 0, true,false);
        boolean deferFeedback = ClientPacketHandler.usesSurfaceCommandAdmission(hit);
        if (NavyBoardingControlClient.tryPatrol(hit, HotKeyManager.isQueueMode())) {
            return;
        }
        hit = CommandPickSanitizer.sanitizeCommandHitResult(hit, pickRange);
        if (hit == null) return;

        if (hit instanceof BlockHitResult blockHitResult) {
            // Only block hits produce a patrol packet. The queue flag lets the server append the
            // point instead of replacing earlier ones.
            ClientPacketHandler.sendPatrolPointPacket(blockHitResult, HotKeyManager.isQueueMode());
        }
        assert Minecraft.getInstance().player != null;

        MutableComponent defaultPart1 = Component.translatable("msg.hyw.set");
        MutableComponent greenPart = Component.translatable("msg.hyw.patrol").withStyle(ChatFormatting.BLUE);
        MutableComponent defaultPart2 = Component.translatable("msg.hyw.point");

        // 使用 .append() 方法按顺序合并它们
        MutableComponent finalMessage = defaultPart1
                .append(greenPart)
                .append(defaultPart2);

        if (!deferFeedback) {
            Minecraft.getInstance().player.displayClientMessage(finalMessage, true);
        }
    }

    /**
     * 发送移动指令到服务器。
     */
    @Unique
    private void sendMoveCommand() {

        // 首先尝试忽略 puppet 实体进行精确拾取
        HitResult hitResult = Freecam.getFreeCamera().camPickIgnorePuppetIncludingNonLiving(pickRange,0);
        // The first pick ignores puppets and includes non-living entities. Its result decides both
        // the feedback deferral and the navy check, where the false argument marks a plain move.
        boolean deferFeedback = ClientPacketHandler.usesSurfaceCommandAdmission(hitResult);
        if (NavyBoardingControlClient.tryMove(hitResult, HotKeyManager.isQueueMode(), false)) {
            HotKeyManager.setCurrentActive("");
            return;
        }

        // 直接对 hitResult 进行类型判断
        if (hitResult instanceof EntityHitResult) {
            // Hitting an entity turns the move into a follow order on that entity. This method
            // clears the armed command itself on every path.
            ClientPacketHandler.sendFollowTargetPacket((EntityHitResult) hitResult , HotKeyManager.isQueueMode());
            HotKeyManager.setCurrentActive("");

            MutableComponent message = Component.translatable("msg.hyw.send")
                    .append(Component.translatable("msg.hyw.followTarget").withStyle(ChatFormatting.GREEN))
                    .append(Component.translatable("msg.hyw.command"));

            assert Minecraft.getInstance().player != null;
            if (!deferFeedback) {
                Minecraft.getInstance().player.displayClientMessage(message, true);
            }
        } else {
            // 未命中实体时，重新拾取目标位置
            HitResult fallbackHitResult = Freecam.getFreeCamera().camPick(pickRange,0, true,false);
            ClientPacketHandler.sendMoveCommandPacket(fallbackHitResult, HotKeyManager.isQueueMode());
            // 发送指令后重置状态
            HotKeyManager.setCurrentActive("");

            assert Minecraft.getInstance().player != null;

            MutableComponent defaultPart1 = Component.translatable("msg.hyw.send");
            MutableComponent greenPart = Component.translatable("msg.hyw.move").withStyle(ChatFormatting.GREEN);
            MutableComponent defaultPart2 = Component.translatable("msg.hyw.command");

            // 使用 .append() 方法按顺序合并它们
            MutableComponent finalMessage = defaultPart1
                    .append(greenPart)
                    .append(defaultPart2);

            if (!deferFeedback) {
                Minecraft.getInstance().player.displayClientMessage(finalMessage, true);
            }
        }

    }

    /**
     * 发送移动攻击指令到服务器。
     */
    @Unique
    private void sendMoveAttackCommand() {
        // ignorePreview is passed unchanged to both picks. Unlike sendMoveCommand, this method
        // leaves the armed command for its caller to clear according to queue mode.
        boolean ignorePreview = false;
        // 首先尝试忽略 puppet 实体进行精确拾取
        HitResult hitResult =Freecam.getFreeCamera().camPickIgnorePuppet(pickRange,0,ignorePreview);
        boolean deferFeedback = ClientPacketHandler.usesSurfaceCommandAdmission(hitResult);
        // The true argument marks this navy move as an attack-move. When navy handling accepts the
        // hit, no packet or message follows.
        if (NavyBoardingControlClient.tryMove(hitResult, HotKeyManager.isQueueMode(), true)) {
            return;
        }

        // 直接对 hitResult 进行类型判断
        if (hitResult instanceof EntityHitResult) {
            // Any entity hit becomes an attack target, and the whole hit result is sent. Anything
            // else falls through to an attack-move toward the second pick's location.
            ClientPacketHandler.sendTargetUpdatePacket(hitResult, HotKeyManager.isQueueMode());

            MutableComponent message = Component.translatable("msg.hyw.send")
                    .append(Component.translatable("msg.hyw.attackTarget").withStyle(ChatFormatting.RED))
                    .append(Component.translatable("msg.hyw.command"));

            assert Minecraft.getInstance().player != null;
            if (!deferFeedback) {
                Minecraft.getInstance().player.displayClientMessage(message, true);
            }
        } else {
            // 未命中实体时，重新拾取目标位置
            HitResult fallbackHitResult =Freecam.getFreeCamera().camPick(pickRange,0,true,false,ignorePreview);
            ClientPacketHandler.sendMoveAttackCommandPacket(fallbackHitResult, HotKeyManager.isQueueMode());
            MutableComponent message = Component.translatable("msg.hyw.send")
                    .append(Component.translatable("msg.hyw.moveAttack").withStyle(ChatFormatting.RED))
                    .append(Component.translatable("msg.hyw.command"));

            assert Minecraft.getInstance().player != null;
            if (!deferFeedback) {
                Minecraft.getInstance().player.displayClientMessage(message, true);
            }
        }

    }

    /**
     * 阻止在自由相机模式下主动抓取鼠标。
     */
    @Inject(method = "grabMouse()V", at = @At("HEAD"), cancellable = true)
    private void injectGrabMouse(CallbackInfo ci) {
        // In free-camera mode, vanilla mouse capture is skipped unless Freecam asks for it, so the
        // cursor stays free for box selection and on-screen buttons.
        if (Freecam.isEnabled() && !Freecam.getShouldGrabMouse()) {
            ci.cancel();
        }
    }

    /**
     * 处理单击和双击逻辑。
     */
    @Unique
    private void handleSingleSelection() {
        long currentTime = System.currentTimeMillis();
        // The gap is checked for being non-negative below, so a system clock that moved backwards
        // cannot produce a double click.
        long timeSinceLastClick = currentTime - this.lastClickTime;
        UUID clickedEntity = null;
        // This pick prefers puppets, unlike the command picks, so clicking a unit selects it even
        // when something else lies close along the ray.
        HitResult hitResult = Freecam.getFreeCamera().camPickPrioritizePuppet(this.pickRange, 0);
        SelectionHandler selectionHandler = SelectionHandler.getInstance();
        boolean additiveSelection = selectionHandler.isSelectionAdditive();
        Entity rawHit = hitResult instanceof EntityHitResult entityHitResult
                ? entityHitResult.getEntity()
                : null;
        // The navy debug log is built only when the debug flag is on and a galley was clicked or
        // is already selected. The selection is snapshotted beforehand so the log can show the
        // before and after lists.
        boolean debugNavySelection = HywLogger.ENABLE_NAVY_DEBUG
                && (rawHit instanceof AbstractGalleyEntity
                || selectionHandler.getSelectedEntities().stream().anyMatch(AbstractGalleyEntity.class::isInstance));
        List<UUID> selectionBefore = debugNavySelection
                ? selectionHandler.getSelectedEntities().stream().map(Entity::getUUID).toList()
                : List.of();

        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            if (hitResult.getType() == HitResult.Type.ENTITY) {
                EntityHitResult entityHitResult = (EntityHitResult) hitResult;
                Entity hitEntity = entityHitResult.getEntity();
                Entity entityToSelect = null; // 将要被实际选中的实体

                // 1. 战斗实体：若其载具也是战斗实体则选择载具，否则选择实体本身
                if (hitEntity instanceof BaseCombatEntity) {
                    if (hitEntity.getVehicle() != null && hitEntity.getVehicle() instanceof BaseCombatEntity vehicle) {
                        entityToSelect = vehicle;
                    } else {
                        entityToSelect = hitEntity;
                    }
                } else if (hitEntity instanceof AbstractHorse horseEntity) {
                    // 2. 马匹：选择骑乘它的战斗实体
                    Entity passenger = horseEntity.getFirstPassenger();
                    if (passenger instanceof BaseCombatEntity) {
                        entityToSelect = passenger;
                    }
                }
                // 3. 处理最终选定的实体
                if (entityToSelect != null) {
                    if (entityToSelect instanceof BaseCombatEntity combatEntity) {
                        clickedEntity = combatEntity.getUUID();

                        // In additive mode, clicking an already selected unit toggles it off.
                        // Otherwise the unit is added together with its formation.
                        if (additiveSelection && selectionHandler.getSelectedEntities().contains(entityToSelect)) {
                            selectionHandler.removeEntityWithFormation(combatEntity);
                        } else {
                            selectionHandler.addEntityWithFormation(combatEntity);
                        }

                        // Ctrl mode expands every click to all units of the same type. Without it,
                        // expansion needs a non-additive repeat click on the same unit inside the
                        // threshold.
                        if (HotKeyManager.isCtrlMode() || (
                                !additiveSelection
                                        && clickedEntity.equals(this.lastClickEntity)
                                        && timeSinceLastClick >= 0
                                        && timeSinceLastClick < DOUBLE_CLICK_THRESHOLD)) {
                            SelectionHandler.getInstance().selectAllEntitiesOfSameType(entityToSelect);
                        }
                    }
                }
            }
        }
        if (debugNavySelection) {
            HywLogger.LOGGER.info(
                    "[NavySelection] click additive={} hitType={} raw={} resolved={} connections={} before={} after={}",
                    additiveSelection,
                    hitResult.getType(),
                    rawHit == null ? null : rawHit.getId() + "/" + rawHit.getUUID(),
                    clickedEntity,
                    rawHit instanceof AbstractGalleyEntity ship ? ship.getNavyConnections().size() : 0,
                    selectionBefore,
                    selectionHandler.getSelectedEntities().stream().map(Entity::getUUID).toList()
            );
        }

        // Additive clicks reset tracking, so a chain of additive clicks never becomes a double
        // click. A non-additive click on nothing selectable stores null, so clicking the ground
        // and then a unit is never a double click.
        this.lastClickEntity = additiveSelection ? null : clickedEntity;
        this.lastClickTime = additiveSelection ? 0 : currentTime;
    }

    @Unique
    private void selectBuildingUnderCursor() {
        // 获取渲染器和相机信息
        PlacedBuildingRenderer renderer = PlacedBuildingRenderer.getInstance();
        // The ray starts at the render camera's position and points through the cursor via
        // screenToWorld, with a length of 200.
        Vec3 cameraPos = Freecam.MC.gameRenderer.getMainCamera().getPosition();
        Vec3 mouseRay = SelectionHandler.getInstance().screenToWorld(Freecam.MC.mouseHandler.xpos(), Freecam.MC.mouseHandler.ypos(), Freecam.MC);
        // 使用射线拾取
        PlacedBuildingSyncPacket.BuildingData selectedBuilding =
                renderer.getBuildingAlongRay(cameraPos, mouseRay, pickRange);

        // 更新选中状态
        renderer.setSelectedBuildingId(
                selectedBuilding != null ? selectedBuilding.buildingId : null
        );

        // 发送数据同步请求
        if (selectedBuilding != null) {
            ClientPacketHandler.sendBuildingStatusRequest(selectedBuilding.buildingId);
        }
    }

    /**
     * 发送定点轰炸炮击指令
     */
    @Unique
    private void sendBombardCommand() {
        // After sanitizing, a non-miss block hit snaps to the block centre. For example, block
        // (10, 64, -3) becomes (10.5, 64.5, -2.5), while other hits use their exact location. This
        // packet carries no queue flag, and the message is always shown.
        HitResult hitResult = Freecam.getFreeCamera().camPick(pickRange,0, true, false);
        hitResult = CommandPickSanitizer.sanitizeCommandHitResult(hitResult, pickRange);
        if (hitResult == null) return;

        // 如果点击到方块，进行靶点修正到方块中心
        Vec3 targetPos;
        if (hitResult instanceof BlockHitResult blockHitResult && blockHitResult.getType() != HitResult.Type.MISS) {
            BlockPos hitBlockPos = blockHitResult.getBlockPos();
            // 修正到方块的正中心
            targetPos = new Vec3(hitBlockPos.getX() + 0.5, hitBlockPos.getY() + 0.5, hitBlockPos.getZ() + 0.5);
        } else {
            // 未点击到方块，则直接使用命中位置
            targetPos = hitResult.getLocation();
        }

        // 发送定点轰炸数据包
        ClientPacketHandler.sendBombardPositionPacket(targetPos);

        // 显示反馈信息
        MutableComponent message = Component.translatable("msg.hyw.send")
                .append(Component.translatable("msg.hyw.bombard").withStyle(ChatFormatting.RED))
                .append(Component.translatable("msg.hyw.command"));

        assert Minecraft.getInstance().player != null;
        Minecraft.getInstance().player.displayClientMessage(message, true);

    }

    /**
     * 发送一键下船指令
     */
    @Unique
    private void sendUnloadCommand() {
        // The same sanitize-and-snap rule as bombardment decides where passengers are unloaded. A
        // null from the sanitizer ends the command silently.
        HitResult hitResult = Freecam.getFreeCamera().camPick(pickRange,0, true, false);
        hitResult = CommandPickSanitizer.sanitizeCommandHitResult(hitResult, pickRange);

        if (hitResult == null) return;
        // 如果点击到方块，进行靶点修正到方块中心
        Vec3 targetPos;
        if (hitResult instanceof BlockHitResult blockHitResult && blockHitResult.getType() != HitResult.Type.MISS) {
            BlockPos hitBlockPos = blockHitResult.getBlockPos();
            targetPos = new Vec3(hitBlockPos.getX() + 0.5, hitBlockPos.getY() + 0.5, hitBlockPos.getZ() + 0.5);
        } else {
            targetPos = hitResult.getLocation();
        }

        // 发送一键下船数据包
        ClientPacketHandler.sendUnloadPassengersPacket(targetPos);

        // 显示反馈信息
        MutableComponent message = Component.translatable("msg.hyw.send")
                .append(Component.translatable("msg.hyw.unloadpassengers").withStyle(ChatFormatting.YELLOW))
                .append(Component.translatable("msg.hyw.command"));

        assert Minecraft.getInstance().player != null;
        Minecraft.getInstance().player.displayClientMessage(message, true);
    }

    /**
     * 发送阵型转向指令
     */
    @Unique
    private void sendFormationFacingCommand() {
        // This pick is not sanitized. A miss still yields a target at the pick's reported
        // location, so facing works even when aiming at the sky. Block hits snap to the block
        // centre the same way as bombardment.
        HitResult hitResult = Freecam.getFreeCamera().camPick(pickRange, 0, true, false);

        // 阵型转向时，我们只需要一个目标点，如果没点中方块也没关系，用视线尽头的坐标
        Vec3 targetPos;
        if (hitResult instanceof BlockHitResult blockHitResult && blockHitResult.getType() != HitResult.Type.MISS) {
            BlockPos hitBlockPos = blockHitResult.getBlockPos();
            targetPos = new Vec3(hitBlockPos.getX() + 0.5, hitBlockPos.getY() + 0.5, hitBlockPos.getZ() + 0.5);
        } else {
            // 如果瞄准天空或远方，使用命中点的位置
            targetPos = hitResult.getLocation();
        }

        // 发送阵型转向指令
        ClientPacketHandler.sendFormationFacingUpdatePacket(targetPos, HotKeyManager.isQueueMode());

        // 显示反馈信息
        MutableComponent message = Component.translatable("msg.hyw.send")
                .append(Component.translatable("msg.hyw.formationFacing").withStyle(ChatFormatting.YELLOW))
                .append(Component.translatable("msg.hyw.command"));

        assert Minecraft.getInstance().player != null;
        Minecraft.getInstance().player.displayClientMessage(message, true);
    }

}
